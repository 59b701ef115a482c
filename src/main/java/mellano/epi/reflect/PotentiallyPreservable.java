package mellano.epi.reflect;

import java.util.List;

/**
 * An interface proposing a method to prune dependencies so the object can be
 * preserved for a longer period.
 */

public interface PotentiallyPreservable  {

  /**
	 * Prune the object and return a list of its loaded attributes.
	 */
   public List prune () throws Exception;
}
