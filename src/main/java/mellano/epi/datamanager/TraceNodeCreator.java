/*
 * Factory for plain trace nodes, which keep children in insertion order.
 */
package mellano.epi.datamanager;

public class TraceNodeCreator {
	public TraceNodeCreator() {
		super();
	}
	public TraceNode create(TraceNode rootNode, String nodeName) {
			return new TraceNode(rootNode, nodeName);
	}
}
