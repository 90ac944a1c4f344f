/*
 * Covers the voucher helpers against the voucher table declared by VoucherFixture. saveNew stores
 * a voucher page as one table row per line, and saving the same number again replaces its lines.
 * changeStatus moves vouchers between bill statuses, each voucher found by number, period, org and
 * booked date. A template copy takes the next free copy number. The collect-back service fills in
 * the collector and collect time on rows whose batch matches an ETL run.
 */
package kd.epm.epdm.business.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPMDVoucherDescConstant.BillStatus;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.HostTest;

/** Vouchers are saved as rows of the voucher table, change status, get copied numbers and their collector filled back. */
class EPMDVoucherHelperTest extends HostTest {

    /**
     * Builds a page with a fixed period, org, booked date, status A and the given source type, and
     * one row per line given as account, debit and credit, numbered from 1. It saves the page
     * through saveNew and returns the first saved object.
     */
    private static DynamicObject voucher(String number, String source, Object[]... lines) {
        DynamicObject page = BusinessDataServiceHelper.newDynamicObject("epdm_voucher");
        page.set("number", number);
        page.set("period", "202401");
        page.set("org", "ORG1");
        page.set("bookeddate", D.toDate("2024-01-31"));
        page.set("billstatus", "A");
        page.set("sourcestype", source);
        DynamicObjectCollection rows = page.getDynamicObjectCollection("voucherrows");
        int seq = 0;
        for (Object[] line : lines) {
            DynamicObject row = rows.addNew();
            row.set("seq", ++seq);
            row.set("account", line[0]);
            row.set("currencystr", "CNY");
            row.set("debitlocal", new BigDecimal(line[1].toString()));
            row.set("creditlocal", new BigDecimal(line[2].toString()));
        }
        return EPMDVoucherHelper.saveNew(page, null)[0];
    }

    /**
     * Each result row is joined with "|", and BigDecimal values are written with toPlainString, so
     * 100.00 keeps its two decimals.
     */
    private static List<String> rows(String sql) {
        return DB.query(DBRoute.of("epm.epdm"), sql, null, rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    sb.append(i > 1 ? "|" : "").append(rs.getObject(i) instanceof BigDecimal ? rs.getBigDecimal(i).toPlainString() : rs.getString(i));
                }
                out.add(sb.toString());
            }
            return out;
        });
    }

    /**
     * Filter map that names one voucher by number, period, org and booked date, under the row
     * field names that changeStatus reads.
     */
    private static Map<String, String> key(String number) {
        return Map.of("numberrow", number, "periodrow", "202401", "orgrow", "ORG1", "bookeddaterow", "2024-01-31");
    }

    @Test
    void vouchersAreSavedAsRowsAndChangeStatusUnlessCollected() {
        VoucherFixture.declare();
        // An empty number must be replaced by a generated "EPDM_VOUCHER-" plus six digits.
        String number = voucher("", "B", new Object[]{"1001", 100, 0}, new Object[]{"2001", 0, 100}).getString("number");
        assertTrue(number.matches("EPDM_VOUCHER-\\d{6}"), number);
        assertEquals(List.of(number + "|1|1001|100.00|0.00|ORG1|202401|A|B", number + "|2|2001|0.00|100.00|ORG1|202401|A|B"),
                rows("select fnumber, frownum, faccount, fdebitlocal, fcreditlocal, forg, fperiod, fbillstatus, fsourcetype from t_epm_voucher order by frownum"));
        // Saving the same number again must replace its two lines with the single 1002 line; V2 is
        // added with source type A.
        voucher(number, "B", new Object[]{"1002", 50, 50});
        voucher("V2", "A", new Object[]{"1001", 1, 1});
        assertEquals(List.of(number + "|1002", "V2|1001"), rows("select fnumber, faccount from t_epm_voucher order by fnumber"));

        // Submitting from A to B counts V2 as failed, because its source type is voucher
        // collection. With the last argument false, the expected table still shows both vouchers
        // at A, including the one counted as a success.
        List<String> refused = EPMDVoucherHelper.changeStatus(List.of(key(number), key("V2")), BillStatus.A, BillStatus.B, false);
        assertEquals(List.of("共执行记录2条，成功1条，失败1条。", "凭证：V2来源类型为凭证采集，不能执行提交操作。"), refused);
        assertEquals(List.of("A", "A"), rows("select fbillstatus from t_epm_voucher order by fnumber"));

        ThreadCache.clear();
        // With the last argument true, the generated voucher moves to B with modifier 1 and a
        // modify time, while V2 stays at A with neither.
        EPMDVoucherHelper.changeStatus(List.of(key(number), key("V2")), BillStatus.A, BillStatus.B, true);
        assertEquals(List.of(number + "|B|1|TRUE", "V2|A|0|FALSE"),
                rows("select fnumber, fbillstatus, fmodifierid, fmodifytime is not null from t_epm_voucher order by fnumber"));
        ThreadCache.clear();
        // The generated voucher is now at B, so a request that requires status C fails with the
        // "not audited" message.
        assertEquals(List.of("共执行记录1条，成功0条，失败1条。", "凭证：" + number + "非已审核状态，不能执行审核操作。"),
                EPMDVoucherHelper.changeStatus(List.of(key(number)), BillStatus.C, BillStatus.C, false));
        ThreadCache.clear();
        // Booked date 2024-02-01 matches no voucher, so no messages come back and both statuses
        // stay as they were.
        assertEquals(List.of(), EPMDVoucherHelper.changeStatus(List.of(Map.of("numberrow", number, "periodrow", "202401",
                "orgrow", "ORG1", "bookeddaterow", "2024-02-01")), BillStatus.B, BillStatus.C, false));
        assertEquals(List.of("B", "A"), rows("select fbillstatus from t_epm_voucher order by fnumber"));
    }

    @Test
    void changeStatusOnAnIdWithoutBookedDateChangesOnlyTheUndatedVoucher() {
        VoucherFixture.declare();
        sql("epm.epdm", "insert into t_epm_voucher (fid, fnumber, fperiod, forg, fbookeddate, fbillstatus, fsourcetype) values"
                + " (1, 'V1', '202401', 'ORG1', null, 'A', 'B'), (2, 'V1', '202401', 'ORG1', '2024-01-31', 'A', 'B')");
        // The id joins number, period, org and booked date with the full-width ＆, and a blank
        // booked date is written as one space. Only the row with a null booked date must change.
        EPMDVoucherHelper.changeStatus(List.of(EPMDVoucherHelper.idToFilterMap("V1＆202401＆ORG1＆ ")), BillStatus.A, BillStatus.B, false);
        assertEquals(List.of("1|B", "2|A"), rows("select fid, fbillstatus from t_epm_voucher order by fid"));
    }

    @Test
    void templatesAreCopiedWithTheNextCopyNumber() {
        // T1_copy and T1_copy1 already exist, so the copy must be numbered T1_copy2. Its name gets
        // "_复制" appended, and both dates are passed through unchanged.
        DynamicObject tpl = save("epdm_vouchertpl", "number", "T1", "name", "Rent", "bizdate", D.toDate("2024-01-02"), "bookeddate", D.toDate("2024-01-03"));
        save("epdm_vouchertpl", "number", "T1_copy", "name", "x");
        save("epdm_vouchertpl", "number", "T1_copy1", "name", "y");
        List<Object> copied = new ArrayList<>();
        EPDMVoucherTemplateHelper.afterCopy(MetadataServiceHelper.getDataEntityType("epdm_vouchertpl"), tpl.getPkValue(),
                (biz, booked, newNumber, newName) -> copied.addAll(List.of(biz, booked, newNumber, newName)));
        assertEquals(List.of(D.toDate("2024-01-02"), D.toDate("2024-01-03"), "T1_copy2", "Rent_复制"), copied);
    }

    @Test
    void collectedVoucherRowsGetTheirCollectorFromTheEtlRun() throws InterruptedException {
        VoucherFixture.declare();
        // The run record has deploy id 555, creator 7 and a create time. Rows 1 and 2 carry batch
        // 555 and must get that collector and time, while batch 556 has no run and row 4 has a
        // blank batch, so both keep 0 and null.
        save("epdm_etl_running_status", "deployid", "555", "creater", 7L, "createtime", D.toDate("2024-03-01"));
        sql("epm.epdm", "insert into t_epm_voucher (fid, fnumber, fbatchno) values (1, 'C1', '555'), (2, 'C1', '555'), (3, 'C2', '556'), (4, 'M1', ' ')");

        new EPMDVoucherCollectBackService().afterCollect();
        // Polls up to 100 times, 50 ms apart (about five seconds), until row 1 has a collect time,
        // and only then checks the rows.
        for (int i = 0; i < 100 && !rows("select fid from t_epm_voucher where fid = 1 and fcollecttime is null").isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of("1|7|2024-03-01 00:00:00", "2|7|2024-03-01 00:00:00", "3|0|null", "4|0|null"),
                rows("select fid, fcollectorid, formatdatetime(fcollecttime, 'yyyy-MM-dd HH:mm:ss') from t_epm_voucher order by fid"));
    }
}
