package mellano.epi.reflect;

/**
 * Interface indicates that a class is an enumerated type.
 */
public interface Enum {
   /**
    * Return integer representation of an enumerated symbolic
    * constant.
    * @return integer representation of the symbolic constant.
    */
   public int getValue();

   /**
    * Return string representation of an enumerated symbolic
    * constant.
    * @return string representatin of the symbolic constant.
    */
   @Override
   public String toString();
}
