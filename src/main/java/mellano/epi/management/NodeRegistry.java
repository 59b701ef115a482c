package mellano.epi.management;

/**
 * This interface composes the concepts of a NodeInfo and a server. Such a server so composed will be
 * able to hand out the requested registry information.
 *
 */
public interface NodeRegistry  extends Configurable {


	/** Get a list of all nodes, with full info, i.e. including sessions, for each. */
	public NodeInfo[] getNodes() throws ManagementException;

	/** Get a list of all nodes. <p>
	 *	If parameter is 'true', then include full info, i.e. including sessions, for each node. 
 	*/
	public NodeInfo[] getNodes(boolean bGetSessions) throws ManagementException;   

}
