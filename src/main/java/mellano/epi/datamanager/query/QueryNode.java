package mellano.epi.datamanager.query;

/**
 * This class is the container for the <code>ExpressionInfo</code> object.
 * This class is used to construct a tree, representing the ExpressionInfo objects,
 * stored within it, allowing easy traversal during query evaluation.
 * 
 * @see ExpressionInfo
 */
public class QueryNode {
	
	/**
	 * Children are linked in order: left subtree, then this node, then right subtree. getFirstNode
	 * and getNextNode walk the tree in that order.
	 */
	public QueryNode getLeftNode() { return leftNode; }
	public QueryNode getRightNode() { return rightNode; }

	/**
	 * Return the ExpressionInfo object contained by this node.
	 * @return The ExpressionInfo object contained by this node.
	 */	
	public ExpressionInfo getExprInfo() { return exprInfo; }

	/**
	 * Constructor for this class that create the object required
	 * by this class's functionality.
	 */	
	QueryNode(ExpressionInfo exprType) {
		exprInfo = exprType; 
	}

	/**
	 * Copy constructor; copies the children and the parenthesized flag only if bRecursive is set.
	 */	
	QueryNode(QueryNode node, boolean bRecursive) {
		// The copy gets its own ExpressionInfo built from the source's. A non-recursive copy has
		// no parent and no children, and is not parenthesized.
		exprInfo = new ExpressionInfo(node.exprInfo);
		if (bRecursive) {
			if (node.leftNode != null) {
				leftNode = new QueryNode(node.leftNode, true);
				// Only the copied children get a parent link; the parent of the top copy stays
				// null.
				leftNode.parentNode = this;
			}
			if (node.rightNode != null) {
				rightNode = new QueryNode(node.rightNode, true);
				rightNode.parentNode = this;
			}
			isParenthesized = node.isParenthesized;
		}
	}	
	
	/**
	 * Determine the parent of this Node.
	 * @return The parent node of this node, if it has one, otherwise NULL.
	 */	
	QueryNode getParentNode() { return parentNode; }

	/**
	 * Determine the sibling node for this node. If this node has a parent,
	 * return the sibling of this node if it exists, else return NULL.
	 * @return The sibling node of this node.
	 */	
	QueryNode getSibling() {
		if (parentNode == null)
			return null;
		// For a right child, or for a child whose parent has only one child, the other slot is
		// returned, and it may be null.
		if (parentNode.leftNode == this)
			return parentNode.rightNode; 
		return parentNode.leftNode; 
	}
	
	/**
	 * A convenient method to retrieve the first node in the tree at the node == this or lower.
	 * @return The first node in the tree at the node == this or lower.
	 */	
    QueryNode  getFirstNode() {
        QueryNode curNode = this;

        while (curNode.leftNode != null) {
            curNode = curNode.getLeftNode();
        }

        return curNode;
    }

	/**
	 * A convenient method to retrieve the next logical node in the tree, given this node.
	 * @return The next logical node, in this tree, following this node.
	 */	
	QueryNode getNextNode() {
		// With a right subtree, the next node is the leftmost node of that subtree.
		if (rightNode != null)
			return rightNode.getFirstNode();
		
		if (parentNode == null)
			return null;
		
		if (parentNode.leftNode == this)
			return parentNode;
		
		// This node is a right child, so climb until an ancestor is not a right child; that
		// ancestor's parent comes next. Reaching the root means this was the last node.
		QueryNode tempNode = parentNode;
		while (tempNode != null) {
			if ((tempNode.parentNode != null) && (tempNode.parentNode.rightNode != tempNode))
				return tempNode.parentNode;
			tempNode = tempNode.parentNode;
		}
		
		return null;
	}


	/**
	 * Insert the input newParent node as the parent of this node.
	 */	
	void insertAsParent(QueryNode newParent) {
		// The setter also makes this node the left child of newParent and sets its parent. The
		// assignments below repeat that so the root case works too.
		if (parentNode != null) {
			if (parentNode.leftNode == this)
				parentNode.setLeftNode(newParent);
			else
				parentNode.setRightNode(newParent);
		}
		
		// Any left child newParent already had is replaced by this node.
		newParent.leftNode = this;
		parentNode = newParent;
	}
	
	/**
	 * Set the left child node of this node.
	 * NOTE: if this node already has a left child, that left 
	 *       child becomes the left child of the new input node.
	 */	
	void setLeftNode(QueryNode node) {
		if (node == null) {
			leftNode = null;
		}
		else {
			// The displaced child becomes the new node's left child and replaces any left child
			// the new node had.
			if (leftNode != null) {
				node.leftNode = leftNode;
				node.leftNode.parentNode = node;
			}
			leftNode = node;
			node.parentNode = this;
		}
	}

	/**
	 * Set the right child node of this node.
	 * NOTE: if this node already has a right child, that
	 *       right child becomes the left child of the
	 *       new input node.
	 */	
	void setRightNode(QueryNode node) {
		if (node == null) {
			rightNode = null;
		}
		else {
			if (rightNode != null) {
				// As in setLeftNode, the old right child moves under the new node's left,
				// replacing its left child.
				node.leftNode = rightNode;
				node.leftNode.parentNode = node;
			}
			rightNode = node;
			node.parentNode = this;
		}
	}
	
	/**
	 * Recursively detach this node's subtree, clearing the parent and child references.
	 */	
	void remove() {
		// Clears the subtree bottom-up. The parent keeps its own reference to this node.
		if (leftNode != null)
			leftNode.remove();
		if (rightNode != null)
			rightNode.remove();
		parentNode = null;
		leftNode = null;
		rightNode = null;
	}

	void setExprInfo(ExpressionInfo exprInfo) { this.exprInfo = exprInfo; }
	
	boolean isParenthesized() { return isParenthesized; }
	void setParenthesized(boolean isParenthesized) { this.isParenthesized = isParenthesized; }

	/**
	 * Counts direct children only, so the result is 0, 1 or 2.
	 */
	int getLeafCount() {
		int count = 0;
		
		if (leftNode != null)
			count++;
		
		if (rightNode != null)
			count++;
		
		return count;
	}

	private ExpressionInfo exprInfo = null;
	private QueryNode leftNode = null;
	private QueryNode rightNode = null;
	private QueryNode parentNode = null;
	private boolean isParenthesized = false;
}
