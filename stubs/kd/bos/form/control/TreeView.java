// Stand-in for the Cosmic platform's TreeView control: keeps the nodes added to it and its focus/expand state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> expandedNodes = new LinkedHashSet<>();
    private final TreeState treeState = new TreeState();
    private boolean rootVisible = true;
    private boolean multi;

    public List<TreeNode> getNodes() {
        return nodes;
    }

    /**
     * Here this only changes the kept list; on the platform it also updates the tree shown on the
     * page.
     */
    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void expand(String nodeId) {
        expandedNodes.add(nodeId);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public static class TreeState {

        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
