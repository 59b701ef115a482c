package mellano.epi.management;

/**
 * The interface for special classes aimed to decide whether the current usage / configuration of EPI service conainter
 * is good for startup
 *
 *
 */
public interface StartupAbortDecider {
	/**
	 * No exception but 'true' value should cause EPI to abort normal startup sequence,
	 * e.g. to let do an application-defined toolkit-style option. However,
	 * the default implementation may well return 'false'.
	 * @return decision on whether to abort or not
	 * @throws Exception
	 */
	boolean shouldAbort() throws Exception;
}
