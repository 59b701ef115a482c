package mellano.epi.reflect;

public class AttributeIncrementUtil {

  /**
   * src must be non-empty and sorted by rank; an empty array throws. A rank outside the
   * first-to-last range returns -1 without scanning.
   */
  public static int findMatchingAtrIndex(Attribute trg, Attribute[] src) {

    /**
     * Check if trg attribute is within list src, is so return its position
     */

     if (!(trg.getRank() <= src[src.length - 1].getRank() &&
       trg.getRank() >= src[0].getRank())) {
       return -1;
     }

     for (int i = 0; i < src.length; i++){
       if (trg.getRank() == src[i].getRank()) { return i; }
     }

     return -1;
  }

}
