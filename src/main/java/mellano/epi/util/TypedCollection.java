package mellano.epi.util;

import java.util.Collection;

/**
 * A Collection that also reports the common class of its members.
 */
public interface TypedCollection
  extends Collection
        , Duplicatable
{
  /**
   * Return the most concrete class from which all members of this collection extend
   * (this is useful if the collection was initially empty).
   */
  Class getContentType();

}
