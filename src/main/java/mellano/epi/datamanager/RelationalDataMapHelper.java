package mellano.epi.datamanager;

/**
 * This interface should be implmented by classes that serve as helper in key mapping
 * of relational maps
 */
public interface RelationalDataMapHelper {
	/**
	 * should map the key attribute of src to trg.
	 * @throws Exception
	 */
	public void mapKeyAttribute(Intermediate src, Intermediate trg) throws Exception;
}
