package mellano.epi.jms;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Define message types enumeration.
 */

public final class MessageType
    implements Serializable, LocalizedEnum
{
static final long serialVersionUID = 1L;
/**  int value of this object   */
public final int value;
private final String name;

private MessageType(String name,  int value)
{
   this.value = value;
   this.name = name;
}

public String toString()
{
   return name;
}

/**
 * Return the localized name of this enumeration value.
 */
public String toString( Locale l ) {
   // Localize resource file may define different package name than value class
   // and the key used to look up a value may not be the same a the internal name.
   String packageName = "mellano.epi.jms";
   String key = "MessageType_" + name;
   String retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);

   if (retval == null || retval.equals("")) {
      if ( System.getProperty( "mellano.epi.DEVEL" ) != null ) {
         System.out.println( "Failed to localize " + packageName + ":" + key + " in Locale " + l );
      }
      retval = toString();
   }
   return retval;
}

/**
 * Return the MessageType corresponding to the string value. This is the
 * inverse of toString().
 * @see #toString()
 */
public static MessageType valueOf(String s) {
   int num = objects.length;
   for( int i=0; i < num; i++) {
      if (objects[i].name.equals(s)) {
         return objects[i];
      }
   }
   throw new NoSuchElementException( "MessageType.valueOf " + s );
}

/**
 * Return the MessageType corresponding to the localized string value. This is the
 * inverse of toString(Locale l).
 * @see #toString(Locale l)
 */
public static MessageType valueOf(String s, Locale l) {
   int num = objects.length;
   for( int i=0; i < num; i++) {
      if (objects[i].toString(l).equals(s)) {
         return objects[i];
      }
   }
   throw new NoSuchElementException( "MessageType.valueOf " + s );
}

/** Return the MessageType corresponding to the int value. This is the
 * inverse of getValue.
 * @see #getValue()
 */
public static MessageType valueOf(int val) {
   MessageType retVal;
   switch (val) {
      case genericEnumValCN:
         retVal = genericCN;
         break;
      case byteEnumValCN:
         retVal = byteCN;
         break;
      case mapEnumValCN:
         retVal = mapCN;
         break;
      case objectEnumValCN:
         retVal = objectCN;
         break;
      case streamEnumValCN:
         retVal = streamCN;
         break;
      case textEnumValCN:
         retVal = textCN;
         break;
      default:
         throw new NoSuchElementException( "MessageType.valueOf " + val );
   }
   return retVal;
}

/**  This is a generic message type  */
public static final MessageType genericCN = new MessageType("generic", 0);
public static final int genericEnumValCN = 0;
/**  Bytes Message   */
public static final MessageType byteCN    = new MessageType("byte", 1);
public static final int byteEnumValCN = 1;
/**  Map Message used for name pair values  */
public static final MessageType mapCN     = new MessageType("map", 2);
public static final int mapEnumValCN = 2;
/**  Object Message   */
public static final MessageType objectCN  = new MessageType("object", 3);
public static final int objectEnumValCN = 3;
/**  Stream Message   */
public static final MessageType streamCN  = new MessageType("stream", 4);
public static final int streamEnumValCN = 4;
/**  Text Message used for text string   */
public static final MessageType textCN    = new MessageType("text", 5);
public static final int textEnumValCN = 5;
/**  objects helps in the valueOf methods  */

private static final MessageType[] objects = new MessageType[6];
/**  static initialization   */
static {init();};
private static void init() {
   int i=-1;
   objects[++i] = genericCN;
   objects[++i] = byteCN;
   objects[++i] = mapCN;
   objects[++i] = objectCN;
   objects[++i] = streamCN;
   objects[++i] = textCN;
}

public static final MessageType[] getObjects() {
   MessageType[] retVal = new MessageType[objects.length];
   for (int i=0; i<objects.length; i++) {
      retVal[i] = objects[i];
   }
   return retVal;
}

public int getValue(){
   return value;
}

private Object readResolve() throws ObjectStreamException {
    return valueOf(value);
}

} //- MessageType
