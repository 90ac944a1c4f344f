/*
 * Fills a tree view with every web API record whose source_app is "epm", listed under a single
 * root node with id "0". getAllEpmWebApi supplies the id and name of each record. initWebApiTree
 * clears the view, adds the root and its children, then caches the root through
 * AbstractTreeBuilder.
 */
package kd.epm.epdm.business.etl.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.StringUtils;

public class EtlWebApiHelper {

    /**
     * 初始化WebApi树
     */
    public static void initWebApiTree(TreeView treeView, String rootName) {
        TreeNode root = new TreeNode();
        root.setId("0");
        // A blank root name falls back to "root".
        root.setText(StringUtils.isNotEmpty(rootName) ? rootName : "root");
        root.setParentid("");
        root.setIsOpened(true);
        DynamicObjectCollection webApis = getAllEpmWebApi();
        if (webApis != null && webApis.size() > 0) {
            for (DynamicObject webApi : webApis) {
                // Each child uses the API record id as its node id and "0" as its parent id.
                TreeNode node = new TreeNode("0", webApi.getString("id"), webApi.getString("name"));
                root.addChild(node);
            }
        }
        // The view is cleared first, so repeated calls replace the tree rather than append to it.
        treeView.deleteAllNodes();
        treeView.addNode(root);
        AbstractTreeBuilder.cacheNode(treeView, root);
    }


    /**
     * 查询系统所有webApi信息
     */
    public static DynamicObjectCollection getAllEpmWebApi() {
        QFilter sourceFilter = new QFilter("source_app", "=", "epm");
        DynamicObjectCollection webApis = QueryServiceHelper.query("isc_apic_webapi", "id,name",
                new QFilter[]{sourceFilter});
        return webApis;
    }


}
