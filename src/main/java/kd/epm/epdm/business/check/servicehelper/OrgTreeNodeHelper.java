/*
 * Turns a flat map of organization members into a TreeNode hierarchy for display. buildTreeNode
 * groups members by parent id, picks the root and fills in its fields. createNode then walks the
 * groups with an explicit stack to attach each level and adds a child count to the text of every
 * expanded node. getDisplayName supplies each node's label from the chosen show type, while the
 * long text always uses the number-name form.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.business.check.model.orgstruct.MemberTreeNode;

/**
 * @Description 组织树节点工具类
 */
public class OrgTreeNodeHelper {

    /**
     * 构建树节点：组织范围 builtInTree使用
     *
     * @param dataMap   数据
     * @param typeEnum  编码名称组合类型： 名称、编码 名称、编码
     * @return TreeNode
     */
    public static TreeNode buildTreeNode(Map<Long, MemberTreeNode> dataMap, ShowTypeEnum typeEnum) {
        // Groups members by parent id; this grouping is the only child lookup createNode uses.
        Map<Long, List<MemberTreeNode>> parentNodeMap = new HashMap<>(16);
        for (MemberTreeNode node : dataMap.values()) {
            Long parentId = node.getParentId();
            List<MemberTreeNode> list = parentNodeMap.get(parentId);
            if (list == null) {
                list = new ArrayList<>(10);
                parentNodeMap.put(parentId, list);
            }
            list.add(node);
        }
        MemberTreeNode rootNode = null;
        // The root comes from a group whose parent id is not itself a member id. Only the first
        // node of that group is used, and if several groups qualify, the one visited last in hash
        // order wins. For {1: parent 0, 2: parent 1, 3: parent 1}, the groups are 0:[1] and 1:[2,
        // 3], and node 1 becomes the root.
        for (Map.Entry<Long, List<MemberTreeNode>> entry : parentNodeMap.entrySet()) {
            if (!dataMap.containsKey(entry.getKey())) {
                rootNode = entry.getValue().get(0);
            }
        }
        // Empty input, or members whose parent ids all point inside the map, leave no root and
        // give null.
        if (rootNode == null) {
            return null;
        }
        // id parentid text longText data
        TreeNode rootTreeNode = new TreeNode();
        rootTreeNode.setParentid("");
        String text = getDisplayName(typeEnum, rootNode);
        rootTreeNode.setText(text == null ? "" : text);
        String longText = getDisplayName(ShowTypeEnum.NUMNAME, rootNode);
        rootTreeNode.setLongText(longText == null ? "" : longText);
        rootTreeNode.setId(rootNode.getId() + "");
        rootTreeNode.setData(rootNode.getNumber());
        createNode(rootTreeNode, parentNodeMap, typeEnum);
        return rootTreeNode;
    }

    /**
     * 构建树形结构数据
     */
    private static void createNode(TreeNode parentNode, Map<Long, List<MemberTreeNode>> parentNodeMap
            , ShowTypeEnum typeEnum) {
        // Iterative depth-first walk, so deep hierarchies do not grow the call stack. Children are
        // found by parsing the node's string id back to a Long.
        Deque<TreeNode> stack = new ArrayDeque<>();
        stack.push(parentNode);
        while (!stack.isEmpty()) {
            TreeNode parent = stack.pop();
            List<MemberTreeNode> childrenList = parentNodeMap.get(IDUtils.toLong2(parent.getId()));
            if (childrenList != null) {
                for (MemberTreeNode child : childrenList) {
                    TreeNode childNode = new TreeNode();
                    childNode.setParentid(parent.getId());
                    String text = getDisplayName(typeEnum, child);
                    childNode.setText(text == null ? "" : text);
                    String longText = getDisplayName(ShowTypeEnum.NUMNAME, child);
                    childNode.setLongText(longText == null ? "" : longText);
                    // id parentid text longText data
                    childNode.setId(child.getId() + "");
                    childNode.setData(child.getNumber());
                    parent.addChild(childNode);
                    // Only nodes with children of their own are pushed, so leaves are never popped
                    // and keep their plain text.
                    if (parentNodeMap.containsKey(child.getId())) {
                        stack.push(childNode);
                    }
                }
            }
            // Runs after all children are attached and appends their count; in the example above,
            // the root's text gains (2).
            parent.setText(parent.getText() + "(" + parent.getChildren().size() + ")");
        }
    }

    // 当前始终返回空集合
    public static List<Long> getOrgIdsByScope(TreeNode treeNode, Long selectId, RangeEnum rangeEnum) {
        // None of the arguments is read; each call returns a new mutable list.
        return new ArrayList<>(16);
    }

    // 编码 / 名称 币种 / 编码 名称 币种 / 名称
    public static String getDisplayName(ShowTypeEnum typeEnum, MemberTreeNode node) {
        // Null or any other show type falls through to the plain name. The currency comes from the
        // node's data map under currencyname; with NUMNAME, number A01, name Sales and currency
        // CNY give A01 Sales CNY.
        if (typeEnum == ShowTypeEnum.NUMBER) {
            return node.getNumber();
        } else if (typeEnum == ShowTypeEnum.NAME) {
            return node.getName() + " " + node.getData().get("currencyname");
        } else if (typeEnum == ShowTypeEnum.NUMNAME) {
            return node.getNumber() + " " + node.getName() + " " + node.getData().get("currencyname");
        } else {
            return node.getName();
        }
    }

}
