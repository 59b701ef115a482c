/*
 * Builds a tree whose root has a child and a grandchild down its left side and one node on its
 * right. A filter answers quitCN for the grandchild and continueCN for every other object. The
 * test then checks that quitting below the root stops the whole traversal.
 */
package mellano.epi.reflect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TraversalTest {

    public static class Node {
        private Node left;
        private Node right;

        public Node getLeft() { return left; }

        public void setLeft(Node left) { this.left = left; }

        public Node getRight() { return right; }

        public void setRight(Node right) { this.right = right; }
    }

    @Test
    public void quitBelowTheRootEndsTheWholeTraversal() {
        final Node root = new Node();
        final Node child = new Node();
        final Node grandChild = new Node();
        Node other = new Node();
        root.setLeft(child);
        child.setLeft(grandChild);
        root.setRight(other);

        Traversal traversal = new Traversal();
        // The schema is null. The filter looks only at the object's identity.
        traversal.traverse(root, null, new Filter() {
            public FilterAction newObjectCb(Traversal t, Schema schema, Object obj) {
                return obj == grandChild ? FilterAction.quitCN : FilterAction.continueCN;
            }
        });
        // The child was visited before the quit, so it stays recorded.
        assertTrue(traversal.contains(child));
        // The right node was never reached. This holds only if the left branch is walked before
        // the right.
        assertFalse(traversal.contains(other));
    }
}
