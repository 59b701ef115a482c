package mellano.epi.reflect;

import java.io.Serializable;

/**
 * This is a class of compound primary key.  It is comprised of an 
 * <code>int</code> attribute and a <code>String</code> attribute.
 * PK classes must implement <code>valueOf()</code>, <code>toString()</code>,
 * <code>hashCode()</code> and <code>equals()</code> methods.
 */
public class ExamplePrimaryKey implements Serializable {
   /**
    * Serial version UID.
    */
    static final long serialVersionUID = 672224173554878191L;

   /**
    * Integer attribute.  This is considered as primary key part.
    */
   private int i;

   /**
    * String attribute.  This is considered as primary key part.
    */
   private String s;

   /**
    * Constructs new primary key from the specified values of
    * the key attributes.  Note that it is not required to construct
    * key from existing persistent object.
    * @param i integer part of the key
    * @param s string part of the key
    */
   public ExamplePrimaryKey(int i, String s) {
      this.i = i;
      this.s = s;
   }

   /**
    * Accessor for <code>s</code> attribute.  
    * @return the string part of the key
    */
   public String getStringVal() {
      return s;
   }
    
    
   /**
    * Accessor for <code>i</code> attribute.  
    * @return the integer part of the key
    */
   public int getIntVal() {
      return i;
   }
    
    
   /**
    * From <code>java.lang.Object</code>.
    */
   @Override
   public int hashCode() {
      // s must be non-null, since hashCode and equals dereference it. Example: i=1, s="a" gives 97
      // + 37*18 = 763.
      return s.hashCode() + 37*(17+i);
   }

   /**
    * From <code>java.lang.Object</code>.
    */
   @Override
   public boolean equals(Object o) {
      if (!(o instanceof ExamplePrimaryKey)) {
         return false;
      }
      ExamplePrimaryKey other = (ExamplePrimaryKey) o;
      // Equality uses the same two fields as hashCode, so equal keys hash equally.
      return i == other.getIntVal() && s.equals(other.getStringVal());
   }

   /**
    * From <code>java.lang.Object</code>.
    */
   @Override
   public String toString() {
      return "ExamplePK[" + i + "," + s + "]";
   }

   /**
    * Parses a key from the form produced by <code>toString()</code>.
    */
   public static ExamplePrimaryKey valueOf(String value) {
      // Parses the toString form. For "ExamplePK[5,abc]" the int is taken between '[' and the
      // first ',', giving 5. The string runs from that comma up to, but not including, the last
      // character, giving "abc". Commas may appear in the string part only.
      int istart = value.indexOf('[');
      int iend = value.indexOf(',');
      int i = Integer.parseInt(value.substring(istart + 1, iend));
      String s = value.substring(value.indexOf(',') + 1, 
                                 value.length() - 1);
      return new ExamplePrimaryKey(i, s);
   }

}
