package mellano.epi.configuration.processor;

/**
	 * <p>This is a common access point useful to manage various state variables that related to the running<br>
	 * EPI based application and its unique configuration position inside the entire config-tree. <br>
	 * The current concrete usage is restricted to be related to the APM-node.
	 *
	 */

public class ApmConfigManagerFactory
{
	/**
	 * Currently allowing just the default ApmMgr
	 * @return The single instance of APM configuration manager.
	 */
	public static ApmConfigManager get()
	{
		return apmConfigManager;
	}

	/**
	 * Prohibits creation.
	 */
	private ApmConfigManagerFactory()
	{
     // Prohibit creation
	}

	/**
	 * Created once when the class loads. Every get call returns this same instance, so all callers
	 * share its context.
	 */
	private static final ApmConfigManager apmConfigManager = new ApmConfigManagerCls();

}
