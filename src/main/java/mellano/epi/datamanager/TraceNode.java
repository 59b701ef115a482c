/*
 * Builds indented, tree-shaped trace text. A node built with a parent registers itself there and
 * indents three spaces deeper. done() appends each child's buffer to its own, then drops the
 * children, so children must finish writing first.
 */
package mellano.epi.datamanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class TraceNode implements Comparable {
	//	 traces are built as xml-like structure of nested nodes
	protected Collection subNodes = null;
	// trace string builder
	protected final StringBuffer xmlContent = new StringBuffer();
	protected final String name;
	protected final String indentation;
	protected final TraceNode root;
	protected boolean isDone = false;

	public static final String indentationCN = "   ";

	/**
	 * name is set before registering because a sorting parent compares children by name inside
	 * addSubNode.
	 */
	public TraceNode(TraceNode rootNode, String name) {
		this.name = name;
		this.root = rootNode;
		// A null parent makes a top-level node with no indentation.
		if (root != null) {
			indentation = root.indentation + indentationCN;
			root.addSubNode(this);
		} else {
			indentation = "";
		}
	}

	/**
	 * Orders by name only; a non-TraceNode argument throws ClassCastException.
	 */
	public int compareTo(Object o) {
		return name.compareTo(((TraceNode)o).name);
	}

	public boolean isDone() {
		return isDone;
	}

	public TraceNode getRootNode() {
		return root;
	}
	public StringBuffer getContent() {
		return xmlContent;
	}
	public void addSubNode(TraceNode node) {
		if (subNodes == null) {
			subNodes = new ArrayList();
		}
		subNodes.add(node);
	}
	public void addLine() {
		xmlContent.append('\n').append(indentation);
	}
	public void done() {
		if (subNodes != null) {
			Iterator it = subNodes.iterator();
			while (it.hasNext()) {
				TraceNode node = (TraceNode)it.next();
				xmlContent.append(node.getContent().toString());
			}
			// After done() a later addSubNode starts a fresh list.
			subNodes.clear();
			subNodes = null;
		}
		isDone = true;
	}
}
