package mellano.epi.management;

/**
 * The callback to be executed during abnormal shutdown.
 *
 *
 */
public interface ShutDownCallback {
	/**
	 * The execution may abort on any exception here.
	 */
	void execute();
}
