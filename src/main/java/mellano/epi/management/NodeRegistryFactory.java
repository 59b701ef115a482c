package mellano.epi.management;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

/**
 * factory to hold the NodeRegistry singleton.
 *
 */
public class NodeRegistryFactory {

	/**
	 * Get the instance of the registry.
	 * 
	 * @return NodeRegistry the registry instance
	 * @throws SingletonNotSetException
	 */
	public static NodeRegistry get() throws SingletonNotSetException {
		// Throws rather than returning null, so callers never receive an unset registry.
		if(nodeRegistry == null) {
			throw new  SingletonNotSetException(
				Msg.def.get(
					Msg.expNullArgCN, 
					"NodeRegistryFactory.nodeRegistry"));
		}
		return nodeRegistry;
	}
	
	/**
	 * set this as the node-registry
	 * @param registry NodeRegistry singleton.
	 */
	public static void set(NodeRegistry registry) throws SingletonAlreadySetException {
		// The first non-null value wins, and any later call throws. Passing null leaves the
		// registry unset, so set may be called again.
		if (nodeRegistry == null) { // first time
			nodeRegistry = registry;
		} else {
			throw new SingletonAlreadySetException(
				Msg.def.get(
					Msg.expImmutableArgCN, 
					"NodeRegistryFactory.nodeRegistry"));
		}
	}
	
	private static NodeRegistry nodeRegistry = null;// the singleton

}
