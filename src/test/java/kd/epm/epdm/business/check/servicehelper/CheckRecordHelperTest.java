/*
 * Tests the automatic check that builds, for an entity pair and period, a summary of both sides'
 * amounts and the matching detail lines, pairing equal and opposite amounts automatically. One
 * test uses the scene's records and one uses the scene's plain tables. A third shows that
 * confirmed differences carried from another pair stay out. Results are read back from the summary
 * and detail records or tables and compared amount by amount.
 */
package kd.epm.epdm.business.check.servicehelper;

import static kd.epm.epdm.business.check.CheckScene.rows;
import static kd.epm.epdm.business.check.CheckScene.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.check.CheckScene;
import kd.epm.epdm.common.check.model.CheckResult;

class CheckRecordHelperTest extends HostTest {

    /**
     * compareTo ignores scale, so a stored 100.0000000000 equals the expected "100".
     */
    static void assertAmount(String expected, DynamicObject row, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field + " of " + row);
    }

    @Test
    void doCheckWritesSumAndDetailsWithAutoMatchedDifferences() {
        CheckScene scene = CheckScene.intr(true);
        scene.voucher("A", "B", "1122", "100", "0");
        scene.voucher("A", "B", "1122", "50", "0");
        scene.voucher("B", "A", "2202", "0", "100");
        scene.voucher("B", "A", "2202", "0", "30");
        // The check covers only the pair A and B. The A-to-A voucher and the A-to-C voucher must
        // not reach the summary or details.
        scene.voucher("A", "A", "1122", "7", "0");      // own organisation: left out
        scene.voucher("A", "C", "1122", "9", "0");      // C is not checked

        CheckResult result = CheckRecordHelper.doCheck(scene.param("A", "B"));
        assertTrue(result.isSuccess(), result.getMessageText());

        DynamicObjectCollection sums = QueryServiceHelper.query(CheckScene.SUM, "id,fentity,flcp,fcurrency,fperiod,myamount,"
                + "opamount,diffamount,myconfamount,opconfamount,myunconfamount,opunconfamount,checkstatus,confirmtype,billno", null);
        assertEquals(1, sums.size());
        DynamicObject sum = sums.get(0);
        assertEquals("A|B|CNY|2024-02", String.join("|", sum.getString("fentity"), sum.getString("flcp"),
                sum.getString("fcurrency"), sum.getString("fperiod")));
        // My side is 100 + 50 = 150 and the opposite side is -100 - 30 = -130, so the difference
        // is 20. The 100 pair is confirmed, and 50 and -30 remain unconfirmed.
        assertAmount("150", sum, "myamount");
        assertAmount("-130", sum, "opamount");
        assertAmount("20", sum, "diffamount");
        assertAmount("100", sum, "myconfamount");
        assertAmount("-100", sum, "opconfamount");
        assertAmount("50", sum, "myunconfamount");
        assertAmount("-30", sum, "opunconfamount");
        assertEquals("2", sum.getString("checkstatus"));    // partly confirmed
        assertEquals("1", sum.getString("confirmtype"));    // matched automatically
        assertTrue(sum.getString("billno").startsWith("EPML_CHECKTMPL-"));

        DynamicObjectCollection details = QueryServiceHelper.query(CheckScene.DETAIL,
                "fentity,fdebitlocal,fcreditlocal,checkstatus,chknumber,dseq,mainrecord", null);
        // Four details, one per voucher of the pair. The two vouchers outside the pair are not
        // counted.
        assertEquals(4, details.size());
        // The confirmed pair is sorted by dseq. The 100 debit comes first, then the 100 credit,
        // and both share one match number.
        List<DynamicObject> confirmed = details.stream().filter(d -> "1".equals(d.getString("checkstatus")))
                .sorted((a, b) -> a.getInt("dseq") - b.getInt("dseq")).collect(Collectors.toList());
        assertEquals(2, confirmed.size());
        assertEquals(confirmed.get(0).getString("chknumber"), confirmed.get(1).getString("chknumber"));
        assertAmount("100", confirmed.get(0), "fdebitlocal");
        assertAmount("100", confirmed.get(1), "fcreditlocal");
        // Each detail points to the single summary through mainrecord.
        assertTrue(details.stream().allMatch(d -> d.getLong("mainrecord") == sum.getLong("id")));
    }

    /** The same check with the scene's data in its data model tables (CHECK_DB_ORM off): read and written through the data model services. */
    @Test
    void doCheckOnTheDataModelTables() {
        CheckScene scene = CheckScene.intr(false);
        // The B credit of 30 is posted in 2024-01, so it falls outside the checked period.
        sql("epm.epdm", "insert into t_epm_vo1 (fid, fentity, flcp, fperiod, faccount, fcurrency, fdebitlocal, fcreditlocal) values "
                + "(1, 'A', 'B', '2024-02', '1122', 'CNY', 100, 0), (2, 'A', 'B', '2024-02', '1122', 'CNY', 50, 0), "
                + "(3, 'B', 'A', '2024-02', '2202', 'CNY', 0, 100), (4, 'B', 'A', '2024-01', '2202', 'CNY', 0, 30)");

        assertTrue(CheckRecordHelper.doCheck(scene.param("A", "B")).isSuccess());

        List<Map<String, Object>> sums = rows("select fentity, flcp, fmyamount, fopamount, fdiffamount, fcheckstatus, fconfirmtype from t_epm_chs1");
        assertEquals(1, sums.size());
        // Only 100 - 100 is matched, giving a difference of 150 - 100 = 50. stripTrailingZeros
        // makes the comparison independent of the stored decimal scale.
        assertEquals("A|B|150|-100|50|2|1", sums.get(0).values().stream().map(v -> v instanceof BigDecimal
                ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v)).collect(Collectors.joining("|")));
        // Three details joined to the summary. The prior-period 30 is not among them.
        assertEquals(List.of(Map.of("n", 3L)), rows("select count(*) n from t_epm_chd1 d join t_epm_chs1 s on s.fid = d.fmainrecordid"));
    }

    /** The last period's confirmed differences of another pair stay out of this pair's check. */
    @Test
    void doCheckCarriesOnlyThisPairsConfirmedDifferences() {
        CheckScene scene = CheckScene.intr(true);
        scene.voucher("A", "B", "1122", "100", "0");
        scene.voucher("B", "A", "2202", "0", "100");
        // A confirmed 2024-01 difference of 9 for the pair A and C, with its own summary.
        long other = save(CheckScene.SUM, "billno", "R0", "scene", scene.sceneId, "checktmpl", scene.tmplId, "fperiod", "2024-01",
                "fentity", "A", "flcp", "C", "fcurrency", "CNY", "checkstatus", "1").getLong("id");
        save(CheckScene.DETAIL, "mainrecord", other, "fentity", "A", "flcp", "C", "faccount", "1122", "fcurrency", "CNY",
                "fperiod", "2024-01", "diff", 5L, "checkstatus", "1", "checktmpl", scene.tmplId,
                "fdebitlocal", new BigDecimal("9"), "fsummarylocal", new BigDecimal("9"));

        // Checking A and B for 2024-02 must not create a summary for A and C from that carried
        // difference.
        assertTrue(CheckRecordHelper.doCheck(scene.param("A", "B")).isSuccess());

        assertEquals(List.of("A|B"), QueryServiceHelper.query(CheckScene.SUM, "fentity,flcp",
                        new QFilter("fperiod", "=", "2024-02").toArray()).stream()
                .map(s -> s.getString("fentity") + "|" + s.getString("flcp")).collect(Collectors.toList()));
    }
}
