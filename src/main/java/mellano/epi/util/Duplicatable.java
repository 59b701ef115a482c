package mellano.epi.util;

/**
 * For interfaces which can be duplicated.
 * <p>
 * It's a hassle to find a good word for this interface:
 * <ul>
 * <li> Duplicatable. Like newspapers are either legibly or readably, objects are duplicatably.</li>
 * <li>Clon[e]eable. This is mentally more associated with java.lang.Cloneable
 *     and can be confused.</li>
 * <li>Copyable</li>
 * <li>Replicatable</li>
 * <li>Reproducable</li>
 * </ul>
 */
public interface Duplicatable
{
	/**
	 * Duplicate with children by preference.
	 * For fast copying,
	 * beware of java.lang.Cloneable, especially when you are not able to
	 * disown all of the immediate children (normally final members)
	 * having an unclonable one will interrupt a chain of recursive calls
	 * to clone() and cause a runtime exception clone() gets called
	 * all over the place and it's (subtlely) easy to not notice
	 * after you clone an object once,...
	 */
	public Object duplicate();

	/**
	 * Get a copy of the bean WITHOUT its children.
	 * @see java.lang.Cloneable
	 */
	public Object duplicateEmpty();
}
