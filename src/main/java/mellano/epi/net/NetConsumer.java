package mellano.epi.net;

/**
 * This interface should be implemented by any object which have
 * net configuration.
 */
public interface NetConsumer
{
	/**
	 * This method should return the net config ID of any
	 * object which implements this interface
	 * @return the net config ID.
	 */
	public String getNetConfigId();
}
