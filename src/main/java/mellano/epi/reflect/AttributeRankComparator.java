package mellano.epi.reflect;

import mellano.epi.error.EpiIllegalArgumentException;

import java.util.Comparator;

/**
 * Implementation of the Comparator interface for comparing indexed fields according to 
 * their rank value.
 *
 * @see java.util.Comparator
 * @see mellano.epi.reflect.Index
 * @see mellano.epi.reflect.Attribute#getRank()
 */
public final class AttributeRankComparator implements Comparator {
  /**
   * Default c'tor
   */
  public AttributeRankComparator() {
  }
  
  /**
   * Compares the rank of o1 and o2
   * 
   * @param o1 - left compared object
   * @param o2 - right compared object
   * @return the differance of rank between o1 and o2
   */
  public int compare(Object o1, Object o2) {
    // Any argument that is not an Attribute, including null, throws EpiIllegalArgumentException
    // instead of a ClassCastException.
    if ((o1 instanceof Attribute) && (o2 instanceof Attribute)){
      // Sign follows rank order: ranks 2 and 5 give -3, so o1 sorts first; equal ranks give zero.
      return ((Attribute)o1).getRank() - ((Attribute)o2).getRank() ;
    }
    else throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvalidArgsCN, "o1, o2")) ;
  }
  
  /**
   * Indicates if an object is equal to this object.
   * Any AttributeRankComparator is equal to any other AttributeRankComparator.
   * 
   * @param obj - tested object
   * @return <code>true</code> if obj is an istance of this class or <code>false</code> otherwise. 
   */
  public boolean equals(Object obj) {
    if (obj instanceof AttributeRankComparator) return true ;
    else return false ;
  }
  
  /**
   * @return zero
   */
  public int hashCode() {
    // All instances are equal, so a constant hash keeps hashCode consistent with equals.
    return 0 ;
  }
}
