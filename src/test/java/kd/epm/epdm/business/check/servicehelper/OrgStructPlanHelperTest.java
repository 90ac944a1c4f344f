/*
 * Builds two CM models, two currencies and a member tree: G at the root, A and B under G, A1 under
 * A, and X in the second model. A plan over CM01 must then resolve through OrgStructPlanHelper
 * with its app and cube. Its effective members must exclude the other model's member, and
 * OrgTreeNodeHelper must turn them into a tree whose texts carry name, currency and child count.
 * An unknown plan id must return the shared EMPTY_DATA instance.
 */
package kd.epm.epdm.business.check.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.HostStore;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.check.model.orgstruct.MemberTreeNode;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;

/** An org structure plan over a CM model, its effective members and their tree. */
class OrgStructPlanHelperTest extends HostTest {

    @Test
    void planMembersAndTree() {
        // Declares the model fields as references to epbs_model, so the saved ids resolve as base
        // data.
        HostStore.reference("epml_effarc_plan", "model", "epbs_model");
        HostStore.reference(CM_ENTITY, "model", "epbs_model");
        long cm01 = save("epbs_model", "number", "CM01", "shownumber", "CM01", "srcappnum", "cm").getLong("id");
        long cm02 = save("epbs_model", "number", "CM02", "shownumber", "CM02", "srcappnum", "cm").getLong("id");
        DynamicObject cny = save("bd_currency", "number", "CNY", "name", "人民币");
        DynamicObject usd = save("bd_currency", "number", "USD", "name", "美元");
        // A parent of 0 marks a root member.
        long group = member("G", "集团", 0L, cm01, cny);
        long a = member("A", "甲公司", group, cm01, cny);
        member("B", "乙公司", group, cm01, usd);
        member("A1", "甲一厂", a, cm01, cny);
        // X belongs to CM02, so it must be missing from the CM01 plan's members.
        member("X", "其他", 0L, cm02, cny);
        long planId = save("epml_effarc_plan", "number", "P1", "name", "合并架构", "app", "cm",
                "tarmodeltype", "epdm_ds_multi", "model", cm01, "orgdim", "Entity", "orgscheme", "S", "scenario", "Actual")
                .getLong("id");

        OrgStructPlan plan = OrgStructPlanHelper.getOrgStruct(planId);
        assertEquals("P1", plan.getNumber());
        assertEquals(AppTypeEnum.CM, plan.getAppType());
        assertEquals("CM01", plan.getCubeNumber());
        assertEquals("cm", plan.getTarModel().getMdModel().getApp());
        // The same instance, not just an equal one, is expected for an id with no plan.
        assertSame(OrgStructPlan.EMPTY_DATA, OrgStructPlanHelper.getOrgStruct(-1L));

        Map<Long, MemberTreeNode> members = OrgStructPlanHelper.queryEffectiveMembers(plan, "FY2024", "M02",
                OrgStructPlanHelper.PERM_TYPE_R);
        assertEquals(Set.of("G", "A", "B", "A1"), members.values().stream().map(MemberTreeNode::getNumber).collect(Collectors.toSet()));
        assertEquals(group, members.get(a).getParentId());
        assertEquals("CNY", members.get(a).getData().get("currency"));

        TreeNode root = OrgTreeNodeHelper.buildTreeNode(members, ShowTypeEnum.NAME);
        assertEquals(String.valueOf(group), root.getId());
        // The text is name, a space, the currency name and, for nodes with children, the direct
        // child count in parentheses: G has A and B, giving (2). The long text puts the number in
        // front.
        assertEquals("集团 人民币(2)", root.getText());
        assertEquals("G 集团 人民币", root.getLongText());
        List<TreeNode> children = root.getChildren();
        // Keyed by node data, which holds the member number.
        Map<Object, TreeNode> byNumber = children.stream().collect(Collectors.toMap(TreeNode::getData, n -> n));
        assertEquals(Set.of("A", "B"), byNumber.keySet());
        assertEquals("甲公司 人民币(1)", byNumber.get("A").getText());
        // B has no children, so its text has no count suffix.
        assertEquals("乙公司 美元", byNumber.get("B").getText());
        assertEquals("A1", byNumber.get("A").getChildren().get(0).getData());
        assertEquals(root.getId(), byNumber.get("A").getParentid());

        // With NUMBER display, the leaf shows only its number.
        assertEquals("A1", OrgTreeNodeHelper.buildTreeNode(members, ShowTypeEnum.NUMBER)
                .getChildren().stream().filter(n -> "A".equals(n.getData())).findFirst().get().getChildren().get(0).getText());
    }

    private static final String CM_ENTITY = "bcm_entitymembertree";

    private static long member(String number, String name, long parent, long model, DynamicObject currency) {
        return save(CM_ENTITY, "number", number, "name", name, "parent", parent, "model", model, "currency", currency).getLong("id");
    }
}
