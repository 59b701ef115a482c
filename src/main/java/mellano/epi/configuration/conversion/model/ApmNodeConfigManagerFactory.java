/*
 * Static front for ApmNodeConfigManager: getInstance returns one cached manager per context (the
 * empty string when omitted), while getIndependentInstance builds an uncached manager around the
 * given root.
 */
package mellano.epi.configuration.conversion.model;

import com.mellano.config.CNode;

public class ApmNodeConfigManagerFactory {

	public static ApmNodeConfigManager getInstance() {
		return ApmNodeConfigManager.getMyInstance();
	}

	public static ApmNodeConfigManager getInstance(final String context) {
		return ApmNodeConfigManager.getMyInstance(context);
	}

	public static ApmNodeConfigManager getIndependentInstance(CNode root) {
		return ApmNodeConfigManager.getMyIndependentInstance(root);
	}
}
