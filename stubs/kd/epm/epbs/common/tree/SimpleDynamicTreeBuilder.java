// Stand-in for the EPBS base module's SimpleDynamicTreeBuilder: a tree of an entity's records linked by "parent".
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.D;

public class SimpleDynamicTreeBuilder extends AbstractTreeBuilder {

    private final DynamicTreeContext context;

    public SimpleDynamicTreeBuilder(DynamicTreeContext context) {
        this.context = context;
    }

    /**
     * Queries the records (id, name, parent, and long_number/type when selected) and links them by parent.
     * A single top record is the root; several are put under a virtual root "0". The path to the focus node is opened.
     */
    @Override
    protected TreeNode createRoot() {
        DynamicObjectCollection rows = QueryServiceHelper.query(context.getEntityName(), context.getSelectFields(),
                context.getqFilters(), context.getOrderby());
        Map<String, TreeNode> nodes = new LinkedHashMap<>(rows.size());
        Map<String, String> parents = new LinkedHashMap<>(rows.size());
        String fields = "," + context.getSelectFields().replace(" ", "") + ",";
        for (DynamicObject row : rows) {
            String id = D.s(row.get("id"));
            String parent = fields.contains(",parent,") ? D.s(row.get("parent")) : null;
            TreeNode node = new TreeNode(parent == null ? "" : parent, id, row.getString("name"));
            if (fields.contains(",long_number,")) {
                node.setLongNumber(row.getString("long_number"));
            }
            if (fields.contains(",type,")) {
                node.setType(row.getString("type"));
            }
            nodes.put(id, node);
            parents.put(id, parent);
        }
        List<TreeNode> tops = new ArrayList<>();
        for (Map.Entry<String, TreeNode> e : nodes.entrySet()) {
            TreeNode parentNode = nodes.get(parents.get(e.getKey()));
            if (parentNode != null && parentNode != e.getValue()) {
                parentNode.addChild(e.getValue());
            } else {
                tops.add(e.getValue());
            }
        }
        TreeNode top;
        if (tops.size() == 1) {
            top = tops.get(0);
        } else {
            top = new TreeNode("", "0", "root");
            tops.forEach(top::addChild);
        }
        top.setIsOpened(true);
        String focus = context.getFocusTreeId();
        for (String id = focus; id != null && nodes.containsKey(id); id = parents.get(id)) {
            nodes.get(id).setIsOpened(true);
            if (id.equals(parents.get(id))) {
                break;
            }
        }
        return top;
    }
}
