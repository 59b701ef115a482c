/*
 * Keeps children ordered by name: each addition re-sorts the list, so done() emits them
 * alphabetically.
 */
package mellano.epi.datamanager;

import java.util.Collections;
import java.util.List;

public class SortedTraceNode extends TraceNode {
	public SortedTraceNode(TraceNode rootNode, String name) {
			super(rootNode, name);
	}
	public void addSubNode(TraceNode node) {
		super.addSubNode(node);
		Collections.sort((List)subNodes);
	}
}
