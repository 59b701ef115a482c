package mellano.epi.datamanager.jdbc;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Enumeration of operations to be done on a JDBCObject. The values are:
 * <pre>
 *   <b>Value        Description</b>
 *   insert      Save a new object to the data store
 *   update      Update a previously stored object in the data store
 *   delete      Remove a stored object from the data store
 * </pre>
 */
final class OperationType
    implements Serializable, LocalizedEnum {

  /**
   * A fixed ID keeps previously serialized instances readable.
   */
  static final long serialVersionUID = -1910644887446003156L;

   /** The integral value of this OperationType     */
   public final int value;

   /** The name of this OperationType     */
   private final String name;

   /**
    * Each value must equal its EnumValCN constant, its index in objects and its case in
    * valueOf(int).
    */
   public static final OperationType insertCN =
      new OperationType("insert", 0);
   public static final OperationType updateCN =
      new OperationType("update", 1);
   public static final OperationType deleteCN =
      new OperationType("delete", 2);

   public static final int insertEnumValCN = 0;
   public static final int updateEnumValCN = 1;
   public static final int deleteEnumValCN = 2;

   /**
    * This private, internal array of OperationTypes, which holds every
    * OperationType object, in the order of their values. It is filled by
    * the static class initialization block <code>init()</code>.
    */
   private static final OperationType [] objects;
   static {
      // This block must stay below the constant declarations. Static initializers run in textual
      // order, and moving it up would fill objects with nulls.
      objects = new OperationType[3];
      init();
   }

   private static void init() {
      // Starting at -1 with pre-increment fills indexes 0, 1, 2 in value order.
      int i = -1;
      objects[++i] = insertCN;
      objects[++i] = updateCN;
      objects[++i] = deleteCN;
   }

   /**
    * Private constructor used to construct the public OperationType enumeration
    * types.
    *
    * @param s The public name of the OperationType
    * @param i The integral value of the OperationType
    */
   private OperationType( final String s, final int i ){
      value = i;
      name = s;
   }

   /**
    * Get the public point of view of the OperationType as a String object.
    *
    * @return name - The name of the OperationType
    */
   @Override
   public String toString(){
      return name;
   }

   /**
    * Get the OperationType for the given Locale.
    *
    * @param l The Locale to take into account
    *
    * @return s - The localized name of the OperationType
    */
   @Override
   public String toString(Locale l){
       String packageName = "mellano.epi.datamanager.jdbc";
       // For example "OperationType_insert". A missing or empty translation falls back to the
       // plain name, and the diagnostic is printed only when mellano.epi.DEVEL is set.
       String key = "OperationType_" + name;
       String retval =
           LocalizedStringMap.findString (l, packageName, key, ArrayUtil.emptyStringArrayCN); 
       if (retval == null || retval.equals (""))  {
           if (System.getProperty("mellano.epi.DEVEL") != null)
               System.out.println ("Failed to localize " + packageName + ":" + key + " in Locale " + l);
           retval = this.toString ();
       }
       return retval;
    }

   /**
    * Get an OperationType corresponding to a String.
    *
    * @param s The String to use for the search
    *
    * @return the found OperationType
    */
   public static OperationType valueOf(String s)
      throws NoSuchElementException{
         OperationType ret=null;
         int num = objects.length;
         // Names are distinct, so at most one element matches. No match throws rather than
         // returning null.
         for(int i=0;i<num;i++)
            if(objects[i].name.equals(s))
               ret = objects[i];
         if(ret == null)
            throw new NoSuchElementException("OperationType.valueOf " + s);
         return ret;
   }

   /**
    * Get an OperationType corresponding to a String.
    *
    * @param s The String to use for the search
    * @param l The Locale to take into account
    *
    * @return the found OperationType
    */
   public static OperationType valueOf(String s, Locale l)
      throws NoSuchElementException{
         OperationType ret=null;
         int num = objects.length;
         // Each candidate does its own localized lookup, so s must match the translated name for
         // l.
         for(int i=0;i<num;i++)
            if(objects[i].toString(l).equals(s))
               ret = objects[i];
         if(ret == null)
            throw new NoSuchElementException("OperationType.valueOf " + s);
         return ret;
   }

   /**
    * Get an OperationType corresponding to an int.
    *
    * @param val The int to use for the search
    *
    * @return pod - The OperationType found
    */
   public static OperationType valueOf(int val)
      throws NoSuchElementException{
         switch(val){
            case insertEnumValCN: return insertCN;
            case updateEnumValCN: return updateCN;
            case deleteEnumValCN: return deleteCN;
         }
         throw new NoSuchElementException("OperationType.valueOf " + val );
   }

   /**
    * Get all the possible OperationTypes available in this class
    *
    * @return objects - The array of all possible OperationTypes
    */
   public final static OperationType [] getObjects(){
      // A copy, so callers cannot alter the internal table.
      OperationType [] retVal = new OperationType[objects.length];
      for (int i=0; i < objects.length; i++) {
         retVal[i] = objects[i];
      }
      return retVal;
   }

   /**
    * Get the integral value of this OperationType.
    *
    * @return pod - The value
    */
   @Override
   public int  getValue(){
      return value;
   }

   /**
    * Reads the OperationType value
    *
    * @throws ObjectStreamException
    *
    * @return pod - The value
    */
   private Object readResolve() throws ObjectStreamException {
      // Deserialization yields the shared constants, which keeps == comparisons between
      // OperationType values valid.
      return valueOf(value);
   }

}
