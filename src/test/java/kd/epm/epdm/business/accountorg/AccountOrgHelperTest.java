/*
 * Checks tree upkeep and reference checks for accounting organizations. The first test builds
 * roots A and B with children and checks the range queries. It then moves A1 under B1 through
 * save, leaf, parent and sequence calls and compares a snapshot of every node. The second test
 * records a reference table and period settings that point at some orgs, then collects delete and
 * disable messages by org number.
 */
package kd.epm.epdm.business.accountorg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epdm.business.HostTest;

class AccountOrgHelperTest extends HostTest {

    /**
     * Saves an enabled org; a null parent makes it a root.
     */
    private static DynamicObject org(String number, DynamicObject parent, int level, boolean leaf, int seq) {
        return save("epml_accountorg", "number", number, "enable", "1", "parent", parent, "level", level, "isleaf", leaf, "sequence", seq);
    }

    /**
     * Snapshot keyed by number, each value shaped parent/level/leaf-or-node/sequence; roots give
     * an empty parent part, as the expected "/1/..." entries show.
     */
    private static Map<String, String> tree() {
        Map<String, String> tree = new TreeMap<>();
        QueryServiceHelper.query("epml_accountorg", "number,parent.number,level,isleaf,sequence", null)
                .forEach(o -> tree.put(o.getString("number"), o.getString("parent.number") + "/" + o.getInt("level") + "/"
                        + (o.getBoolean("isleaf") ? "leaf" : "node") + "/" + o.getInt("sequence")));
        return tree;
    }

    @Test
    void movingAnOrgShiftsItsSubtreeAndKeepsLeafFlags() {
        DynamicObject a = org("A", null, 1, false, 0);
        DynamicObject a1 = org("A1", a, 2, false, 0);
        DynamicObject a11 = org("A11", a1, 3, true, 0);
        DynamicObject b = org("B", null, 1, false, 1);
        DynamicObject b1 = org("B1", b, 2, true, 0);
        DynamicObject b2 = org("B2", b, 2, true, 1);
        AccountOrgHelper helper = AccountOrgHelper.get();
        // ALL from A1 yields A1 and its descendant A11, while DIRECTSUB from B yields B and its
        // two children.
        assertEquals(List.of("A1", "A11"), numbers(helper.queryByRange(List.of(a1.getLong("id")), RangeEnum.ALL)));
        assertEquals(List.of("B", "B1", "B2"), numbers(helper.queryByRange(List.of(b.getLong("id")), RangeEnum.DIRECTSUB)));

        a1.set("parent", b1);
        // Level 3 is one below B1; the final snapshot expects A1 at sequence 0 under B1.
        a1.set("level", 3);
        a1.set("sequence", helper.getCurrentSequence("epml_accountorg", b1.getLong("id")));
        SaveServiceHelper.save(new DynamicObject[]{a1});
        // B1 now has a child, so it is flagged as not a leaf.
        helper.updateParentIsLeaf("epml_accountorg", new ArrayList<>(List.of(b1.getLong("id"))), false);
        // After this call, A11 is expected one level deeper (4), and A, left without children,
        // becomes a leaf.
        helper.updateOrgParent(a1.getLong("id"), a.getLong("id"), b1.getLong("id"), 1);
        // Exchanges the sequences of B1 and B2: B1 goes from 0 to 1 and B2 from 1 to 0.
        helper.swapSeq("epml_accountorg", b1.getLong("id"), b2.getLong("id"), List.of());

        assertEquals(Map.of("A", "/1/leaf/0", "A1", "B1/3/node/0", "A11", "A1/4/leaf/0",
                "B", "/1/node/1", "B1", "B/2/node/1", "B2", "B/2/leaf/0"), tree());
        // A11's parent is still A1 after the move.
        assertEquals(Map.of(a11.getLong("id"), a1.getLong("id")), helper.getIdParentIds("epml_accountorg", List.of(a11.getLong("id"))));
    }

    @Test
    void orgsInUseByPeriodSettingsCannotBeDeletedOrDisabled() {
        DynamicObject used = org("U", null, 1, true, 0);
        DynamicObject free = org("F", null, 1, true, 1);
        DynamicObject off = save("epml_accountorg", "number", "D", "enable", "0");
        // Lists which tables and columns refer to epml_accountorg; both period settings and
        // vouchers are listed, but only period settings are saved below.
        sql("meta", "create table t_meta_objecttyperef (FObjectTypeId varchar(50), FTableName varchar(50), FFieldName varchar(50), FRefObjectTypeId varchar(50))",
                "insert into t_meta_objecttyperef values ('epml_periodsetting', 't_epml_periodsetting', 'faccountorgid', 'epml_accountorg'), "
                        + "('epml_voucher', 't_epml_voucher', 'forgid', 'epml_accountorg')");
        // U is referenced by a setting with datastatus 1, disabled D by one with datastatus 0, and
        // F by none.
        save("epml_periodsetting", "accountorg", used, "datastatus", "1");
        save("epml_periodsetting", "accountorg", off, "datastatus", "0");

        AbstractValidator validator = new AbstractValidator() {
            @Override
            public void validate() {
            }
        };
        // The validator only carries the three data entities into the helper calls.
        validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(used), new ExtendedDataEntity(free),
                new ExtendedDataEntity(off)});
        Map<String, String> deletes = new TreeMap<>();
        // Delete messages are keyed by org number; unreferenced F gets none.
        AccountOrgOpValidateHelper.get().deleteValidate(validator).forEach((e, m) -> deletes.put(e.getDataEntity().getString("number"), m));
        assertEquals(Map.of("U", "“期间管理”引用了此数据，不能被删除。", "D", "“期间管理”引用了此数据，不能被删除。"), deletes);
        Map<String, String> disables = new TreeMap<>();
        AccountOrgOpValidateHelper.get().disableValidate(validator).forEach((e, m) -> disables.put(e.getDataEntity().getString("number"), m));
        // D is reported for delete but not for disable.
        assertEquals(Map.of("U", "“期间管理”引用了此数据，不能被禁用。"), disables);
    }

    private static List<String> numbers(Iterable<DynamicObject> orgs) {
        List<String> list = new ArrayList<>();
        orgs.forEach(o -> list.add(o.getString("number")));
        // Sorted so the assertions ignore query order.
        list.sort(null);
        return list;
    }
}
