package mellano.epi.util;

import java.util.Map;

/**
 * CanHoldMap is implemented by objects which contain either JavaBeans or MapBeans.
 */
public interface CanHoldMap
{
	/**
	 * Returns the individual Bean wrapped in a Map.
	 *
	 */
	public Map getMap();
}
