package mellano.epi.datamanager;

/**
 * Common interface for all intermediate objects.
 */
public interface Intermediate {
	
	/**
	 * The object's load time as a long; implementations define its unit.
	 */
	public long getLoadTime();
}
