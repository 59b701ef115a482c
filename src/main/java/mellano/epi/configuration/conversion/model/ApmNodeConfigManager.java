package mellano.epi.configuration.conversion.model;

import com.mellano.config.CNode;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.TreeContext;
import com.mellano.config.core.model.jdomhelpers.NodeFactory;

import java.util.HashMap;

/**
 * Client specific implementation of MutableConfigManager is required to create a
 * ApmNodeFactory instance.
 */
public class ApmNodeConfigManager extends MutableConfigManager {

	/**
	 * Singleton.
	 */
	static ApmNodeConfigManager getMyInstance() {
		return getMyInstance("");
	}

	/**
	 *
	 * Provides an instance of the class.
	 *
	 * @return ApmNodeConfigManager
	 */
	static ApmNodeConfigManager getMyInstance(String context) {
		ApmNodeConfigManager aConfigManager = null;
		if (instancesMap.isEmpty()) {
			instancesMap = new HashMap();
		}
		if (!instancesMap.containsKey(context)) {
			aConfigManager = new ApmNodeConfigManager();
			aConfigManager.setContext(context);
			instancesMap.put(context, aConfigManager);
		} else {
			aConfigManager = (ApmNodeConfigManager) instancesMap.get(context);
		}
		return aConfigManager;
	}

	/**
	 *
	 * Create an independent instance. This instance does not share any data with
	 * other members of its class.
	 */
	static ApmNodeConfigManager getMyIndependentInstance(CNode root) {
		ApmNodeConfigManager aConfigManager = new ApmNodeConfigManager();
		aConfigManager.setRoot(root);
		return aConfigManager;
	}

	/**
	 *
	 * This factory creates a node factory of the right type.
	 *
	 * @param treeContext
	 *            TreeContext
	 * @return NodeFactory
	 */
	public NodeFactory getFactory(final TreeContext treeContext) {
		return new ApmNodeFactory(treeContext);
	}

	public MutableConfigManager getSimilarInstance(CNode root) {
		return ApmNodeConfigManager.getMyIndependentInstance(root);
	}
}
