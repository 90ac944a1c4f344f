/*
 * Tests the difference-processing steps that follow an automatic check: un-matching, re-matching
 * automatically from the check page, and saving a manual match entered on the page. Each test
 * first runs a full check so a summary and its details exist. Each step is then checked by reading
 * the summary's status, confirm type and amounts and the details' statuses and match numbers. The
 * steps run in sequence on the same data, so each one starts from the state the previous one left.
 */
package kd.epm.epdm.business.check.servicehelper;

import static kd.epm.epdm.business.check.servicehelper.CheckRecordHelperTest.assertAmount;
import static kd.epm.epdm.business.check.CheckScene.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.check.CheckScene;
import kd.epm.epdm.business.check.model.record.CheckContext;
import kd.epm.epdm.business.check.model.record.EntityKey;

class CheckDiffProcessHelperTest extends HostTest {

    /**
     * Reads the single summary record. The tests create only one entity pair, so queryOne finds
     * that pair's summary.
     */
    private static DynamicObject sum() {
        return QueryServiceHelper.queryOne(CheckScene.SUM, "id,myamount,opamount,diffamount,myconfamount,opconfamount,"
                + "checkstatus,confirmtype", null);
    }

    /**
     * Keys each detail by entity plus the integer of debit + credit, for example A with a debit of
     * 100 gives "A100" and B with a credit of 30 gives "B30". Collectors.toMap throws on a
     * duplicate key, so an entity must not have two details with the same amount.
     */
    private static Map<String, DynamicObject> details() {
        return QueryServiceHelper.query(CheckScene.DETAIL, "id,fentity,fdebitlocal,fcreditlocal,checkstatus,confirmtype,"
                + "chknumber,diff", null).stream().collect(Collectors.toMap(
                d -> d.getString("fentity") + d.getBigDecimal("fdebitlocal").add(d.getBigDecimal("fcreditlocal")).intValue(), d -> d));
    }

    /** A row of the manual check page: the prefixed detail fields. */
    private static void pageRow(DynamicObjectCollection entry, String prefix, Object... keyValues) {
        DynamicObject row = entry.addNew();
        // keyValues alternate field name and value, so an odd-length array throws on the last
        // index.
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set(prefix + keyValues[i], keyValues[i + 1]);
        }
    }

    @Test
    void unMatchAutoMatchAndManualMatchOnTheCheckPage() {
        CheckScene scene = CheckScene.intr(true);
        scene.voucher("A", "B", "1122", "100", "0");
        scene.voucher("A", "B", "1122", "50", "0");
        scene.voucher("B", "A", "2202", "0", "100");
        scene.voucher("B", "A", "2202", "0", "30");
        assertTrue(CheckRecordHelper.doCheck(scene.param("A", "B")).isSuccess());
        // Makes sure the preset difference types exist so the rateDiff id can be looked up.
        CheckRecordHelper.initDiffType();
        long rateDiff = QueryServiceHelper.queryOne("epml_checkdifftype", "id", new kd.bos.orm.query.QFilter("number", "=", "rateDiff")
                .toArray()).getLong("id");
        long sumId = sum().getLong("id");
        CheckContext ctx = new CheckContext(scene.param("A", "B"), EntityKey.genKey("A", "B"));

        // un-match the automatic pair
        String autoNumber = details().get("A100").getString("chknumber");
        // Un-matching the one automatic match number resets all four details to status "0" with an
        // empty match number. It also clears the summary status, confirm type and confirmed amount
        // to zero.
        CheckDiffProcessHelper.doUnAudit(sumId, Set.of(autoNumber), ctx);
        assertTrue(details().values().stream().allMatch(d -> "0".equals(d.getString("checkstatus")) && d.getString("chknumber").isEmpty()));
        assertEquals("0|0", sum().getString("checkstatus") + "|" + sum().getString("confirmtype"));
        assertAmount("0", sum(), "myconfamount");

        // match again on the page: only 100 against 100 matches
        assertTrue(CheckDiffProcessHelper.doAutoDiffForPage(sumId, ctx));
        Map<String, DynamicObject> details = details();
        assertEquals("1", details.get("B100").getString("checkstatus"));
        assertEquals("0", details.get("A50").getString("checkstatus"));
        assertEquals("2|1", sum().getString("checkstatus") + "|" + sum().getString("confirmtype"));
        assertFalse(CheckDiffProcessHelper.doAutoDiffForPage(sumId, ctx));

        // manual match of the open lines on the page: 50 against 30 plus a new adjusting line of 20 with a rate difference
        DynamicObjectType pageType = new DynamicObjectType("page");
        DynamicObjectCollection my = new DynamicObjectCollection(pageType, null);
        DynamicObjectCollection op = new DynamicObjectCollection(pageType, null);
        // The open A50 goes to the "my_" side and B30 to the "op_" side. Both carry the shared
        // match number M1.
        for (String open : new String[]{"A50", "B30"}) {
            DynamicObject d = details.get(open);
            pageRow(open.startsWith("A") ? my : op, open.startsWith("A") ? "my_" : "op_", "id", d.getLong("id"),
                    "checkstatus", "已确认", "confirmtype", "手工核对", "chknumber", "M1", "fdebitlocal", d.getBigDecimal("fdebitlocal"),
                    "fcreditlocal", d.getBigDecimal("fcreditlocal"), "diff", 0L, "diffetc", "");
        }
        // A new line, with id 0, adds a 20 credit for B. It is tagged with the rate-difference
        // type, which closes the 50 against 30 gap.
        pageRow(op, "op_", "id", 0L, "checkstatus", "已确认", "chknumber", "M1", "fentity", "B", "fperiod", "2024-02",
                "faccount", "2202", "flcp", "A", "fcurrency", "CNY", "fdebitlocal", java.math.BigDecimal.ZERO,
                "fcreditlocal", new java.math.BigDecimal("20"), "diff", rateDiff);
        CheckDiffProcessHelper.saveCheckRecordForPage(sumId, my, op, ctx);

        DynamicObject sum = sum();
        // After the manual save the summary is fully confirmed ("1") with confirm type "2".
        // opamount is -100 - 30 - 20 = -150, so diffamount is 150 - 150 = 0.
        assertEquals("1|2", sum.getString("checkstatus") + "|" + sum.getString("confirmtype"));
        assertAmount("-150", sum, "opamount");
        assertAmount("0", sum, "diffamount");
        details = details();
        // Five details: the original four plus the new 20 line, which keeps its difference type.
        assertEquals(5, details.size());
        assertEquals(rateDiff, details.get("B20").getLong("diff"));
        assertEquals("M1", details.get("A50").getString("chknumber"));
        assertEquals("2", details.get("B30").getString("confirmtype"));
    }

    /** Batch un-match and page matching on the data model tables (CHECK_DB_ORM off). */
    @Test
    void unMatchInBatchAndMatchAgainOnTheDataModelTables() {
        // Same flow with the scene's data in plain tables. The vouchers are A 100 debit and B 100
        // and 30 credits, so the check confirms the 100 pair and leaves the 30 open.
        CheckScene scene = CheckScene.intr(false);
        sql("epm.epdm", "insert into t_epm_vo1 (fid, fentity, flcp, fperiod, faccount, fcurrency, fdebitlocal, fcreditlocal) values "
                + "(1, 'A', 'B', '2024-02', '1122', 'CNY', 100, 0), (2, 'B', 'A', '2024-02', '2202', 'CNY', 0, 100), "
                + "(3, 'B', 'A', '2024-02', '2202', 'CNY', 0, 30)");
        assertTrue(CheckRecordHelper.doCheck(scene.param("A", "B")).isSuccess());
        long sumId = (Long) rows("select fid from t_epm_chs1").get(0).get("fid");
        String status = "select fcheckstatus, count(*) n from t_epm_chd1 group by fcheckstatus order by fcheckstatus";
        assertEquals("[{fcheckstatus=0, n=1}, {fcheckstatus=1, n=2}]", rows(status).toString());

        // Batch un-match by summary id sets all three details back to status 0. The summary's
        // opposite unconfirmed amount returns to -100 - 30 = -130.
        CheckDiffProcessHelper.doUnAuditBatch(Set.of(sumId), CheckSceneServiceHelper.loadSceneInfo(scene.sceneId));
        assertEquals("[{fcheckstatus=0, n=3}]", rows(status).toString());
        assertEquals("[{fcheckstatus=0, fconfirmtype=0, fmyconfamount=0E-10, fopunconfamount=-130.0000000000}]",
                rows("select fcheckstatus, fconfirmtype, fmyconfamount, fopunconfamount from t_epm_chs1").toString());

        // Matching from the page again restores the 100 pair and the summary's partly-confirmed,
        // automatic state.
        assertTrue(CheckDiffProcessHelper.doAutoDiffForPage(sumId, new CheckContext(scene.param("A", "B"), EntityKey.genKey("A", "B"))));
        assertEquals("[{fcheckstatus=0, n=1}, {fcheckstatus=1, n=2}]", rows(status).toString());
        assertEquals("[{fcheckstatus=2, fconfirmtype=1}]", rows("select fcheckstatus, fconfirmtype from t_epm_chs1").toString());
    }
}
