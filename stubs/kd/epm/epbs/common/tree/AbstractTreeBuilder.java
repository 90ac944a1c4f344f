// Stand-in for the EPBS base module's AbstractTreeBuilder: builds a TreeNode tree into a TreeView and caches its root.
package kd.epm.epbs.common.tree;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public abstract class AbstractTreeBuilder {

    private static final Map<TreeView, TreeNode> ROOTS = Collections.synchronizedMap(new WeakHashMap<>());

    protected TreeNode root;

    /** Builds the nodes of the tree; returns the root. */
    protected abstract TreeNode createRoot();

    /** Builds the tree, shows it in the view (replacing its nodes) and caches the root for the view. */
    public AbstractTreeBuilder buildTree(TreeView treeView) {
        root = createRoot();
        if (treeView != null) {
            treeView.deleteAllNodes();
            if (root != null) {
                treeView.addNode(root);
            }
            cacheNode(treeView, root);
        }
        return this;
    }

    public TreeNode getRoot() {
        return root;
    }

    public static void cacheNode(TreeView treeView, TreeNode root) {
        if (root == null) {
            ROOTS.remove(treeView);
        } else {
            ROOTS.put(treeView, root);
        }
    }

    /** The root last built or cached for the view, or null. */
    public static TreeNode getRootWithCache(TreeView treeView) {
        return ROOTS.get(treeView);
    }
}
