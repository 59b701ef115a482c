package mellano.epi.datamanager;

/**
 * Performs the value transfers of a ValueMap, dispatched by method index.
 */
public interface ValueMapApplier
{
	/**
	 * Invokes the applier method with the given index; toObj is null when
	 * the method is to create and return the target object.
	 */
	public Object apply(
		int methodIndex, Object fromObj, Object toObj
	) throws Exception;

	/**
	 * @param dir the mapping direction
	 */
	public int getPageSize(Direction dir) throws Exception;

	/**
	 * @param dir the mapping direction
	 */
	public int getPageNumber(Direction dir) throws Exception;

	/**
	 * @param fromObj the object to check
	 * @param dir the mapping direction
	 *
	 * @return true if fromObj meets the page condition
	 */
	public boolean isPageConditionMet(Object fromObj, Direction dir) throws Exception;
}
