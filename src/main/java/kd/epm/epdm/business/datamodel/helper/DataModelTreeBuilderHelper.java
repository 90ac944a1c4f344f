/*
 * A static wrapper: tree building is delegated to SimpleDynamicTreeBuilder with the given context,
 * and node caching to AbstractTreeBuilder.
 */
package kd.epm.epdm.business.datamodel.helper;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;

public class DataModelTreeBuilderHelper {

	public static AbstractTreeBuilder buildTree(DynamicTreeContext context, TreeView treeView) {
		// A new builder is created on each call, so no builder state is shared between trees.
		AbstractTreeBuilder treeBuilder = new SimpleDynamicTreeBuilder(context);
		return treeBuilder.buildTree(treeView);
	}

	public static void cacheNode(TreeView treeView, TreeNode root){
		AbstractTreeBuilder.cacheNode(treeView, root);
	}

}
