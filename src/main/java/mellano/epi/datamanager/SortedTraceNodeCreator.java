/*
 * Factory for name-sorted trace nodes; children come out alphabetically instead of by creation
 * order.
 */
package mellano.epi.datamanager;

public class SortedTraceNodeCreator extends TraceNodeCreator {
	public SortedTraceNodeCreator() {
		super();
	}
	public TraceNode create(TraceNode rootNode, String nodeName) {
			return new SortedTraceNode(rootNode, nodeName);
	}
}
