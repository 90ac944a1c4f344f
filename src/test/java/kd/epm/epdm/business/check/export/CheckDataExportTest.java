/*
 * Exports check reports of a seeded scene to Excel and reads each file back to compare its cells.
 * The first test saves summary, detail, balance and elimination records. For each ReportType it
 * builds a CheckQueryParam whose export fields fix the column order, narrowed by a filter or by
 * selected ids. export runs the service, requires exactly one URL, loads that file from the temp
 * file cache and turns its single sheet into lists of display strings. The second test saves
 * 50,001 elimination entries under one record and checks that every exported entry still carries
 * the account name.
 */
package kd.epm.epdm.business.check.export;

import static kd.epm.epdm.business.check.CheckScene.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.check.CheckScene;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.common.check.enums.ReportType;

/** Each check report of a scene exported to an .xlsx whose sheet holds the report's rows, names filled in. */
class CheckDataExportTest extends HostTest {

    @Test
    void reportsExportToExcel() throws Exception {
        CheckScene scene = CheckScene.intr(true);
        long model = save("epbs_model", "number", "CM01").getLong("id");
        save("bcm_entitymembertree", "number", "A", "name", "甲公司", "model", model);
        save("bcm_entitymembertree", "number", "B", "name", "乙公司", "model", model);
        save("epml_account", "number", "1122", "name", "应收账款", "catalog", scene.accountTableId);
        // The plan ties the model holding organisations A and B to the check scenario through its
        // tarmodelplan field.
        long plan = save("epml_effarc_plan", "number", "P", "app", "cm", "tarmodeltype", "epdm_ds_multi", "model", model).getLong("id");
        DynamicObject scenario = BusinessDataServiceHelper.loadSingle(scene.sceneId, "epml_checkscenario");
        scenario.set("tarmodelplan", plan);
        SaveServiceHelper.save(new DynamicObject[]{scenario});
        // Clears the cached scene info after the scenario change so the export reads the new plan.
        CheckSceneServiceHelper.clearSceneInfoCache(scene.sceneId);
        long elimPlan = save("epml_elinplan", "number", "E1", "name", "往来抵销").getLong("id");

        // R1 (period 2024-02, status "2") is the summary the filter keeps; R2 in 2024-01 is there
        // only to be dropped.
        long sum = save(CheckScene.SUM, "billno", "R1", "checktmpl", scene.tmplId, "fperiod", "2024-02", "fentity", "A", "flcp", "B",
                "faccount", "1122", "checkstatus", "2", "myamount", new BigDecimal("150"), "diffamount", new BigDecimal("20")).getLong("id");
        save(CheckScene.SUM, "billno", "R2", "checktmpl", scene.tmplId, "fperiod", "2024-01", "fentity", "B", "flcp", "A",
                "faccount", "1122", "checkstatus", "0");
        // The dseq 2 line is saved first, yet the export lists dseq 1 first, so detail rows follow
        // dseq rather than save order.
        save(CheckScene.DETAIL, "mainrecord", sum, "dseq", 2, "fentity", "B", "faccount", "1122", "fdebitlocal", new BigDecimal("-130"), "checkstatus", "0");
        save(CheckScene.DETAIL, "mainrecord", sum, "dseq", 1, "fentity", "A", "faccount", "1122", "fdebitlocal", new BigDecimal("150"), "checkstatus", "1");
        long bal = save(CheckScene.BALANCE, "checktmpl", scene.tmplId, "fentity", "A", "flcp", "B", "faccount", "1122",
                "fendingbalance_s", new BigDecimal("88.5")).getLong("id");
        // EL1 is the elimination header; EL1-1 and EL1-2 point to it through mainrecord and use
        // account 1122, which has a name, and 2202, which has none.
        long elim = save(CheckScene.ELIM, "number", "EL1", "elimtmpl", elimPlan, "belongorg", "G", "pushstatus", "2",
                "debit", new BigDecimal("20")).getLong("id");
        save(CheckScene.ELIM, "number", "EL1-1", "mainrecord", elim, "faccount", "1122", "debit", new BigDecimal("12"));
        save(CheckScene.ELIM, "number", "EL1-2", "mainrecord", elim, "faccount", "2202", "debit", new BigDecimal("8"));

        CheckQueryParam sumParam = param(scene, ReportType.checkSumReport, "billno", "checktmpl", "fentity", "faccount", "checkstatus", "myamount");
        sumParam.setFilter(new QFilter("fperiod", "=", "2024-02"));
        List<List<String>> sums = export(sumParam);   // below the title: field numbers, groups, names, then the rows
        // Row 0 is the title, so row 1 holds the export field numbers in the order passed to
        // param.
        assertEquals(List.of("billno", "checktmpl", "fentity", "faccount", "checkstatus", "myamount"), sums.get(1));
        // Base data shows as "number|name" and status "2" as its caption; only R1 is left after
        // the period filter.
        assertEquals(List.of(List.of("R1", "CT1|往来核对", "A|甲公司", "1122|应收账款", "部分确认", "150")), sums.subList(4, sums.size()));

        CheckQueryParam detailParam = param(scene, ReportType.checkDetailReport, "billno", "d_dseq", "d_fentity", "d_fdebitlocal", "d_checkstatus");
        // This report and the ones below export only the records whose ids are selected.
        detailParam.getSelectedIds().add(sum);
        List<List<String>> detail = export(detailParam);
        // The detail sheet has its column names at row 2 and data from row 3, one header row fewer
        // than the summary sheet.
        assertEquals(List.of("编码", "序号", "核算组织", "借方金额", "对账状态"), detail.get(2));
        // The parent's billno appears only on the first detail row and is blank on the second;
        // status "1" reads 已确认 and "0" reads 未确认.
        assertEquals(List.of(List.of("R1", "1", "A|甲公司", "150", "已确认"), List.of("", "2", "B|乙公司", "-130", "未确认")),
                detail.subList(3, 5));

        // Although the field is checktmpl.name, its cell still renders as number|name under the
        // caption 对账方案.
        CheckQueryParam balanceParam = param(scene, ReportType.balanceReport, "checktmpl.name", "flcp", "fendingbalance_s");
        balanceParam.getSelectedIds().add(bal);
        assertEquals(List.of(List.of("对账方案", "往来单位", "期末余额合计"), List.of("CT1|往来核对", "B|乙公司", "88.5")),
                export(balanceParam).subList(2, 4));

        CheckQueryParam elimParam = param(scene, ReportType.elimReport, "number", "elimtmpl", "belongorg", "pushstatus", "debit");
        elimParam.getSelectedIds().add(elim);
        // belongorg "G" matches no saved organisation and is written as is; pushstatus "2" becomes
        // its caption.
        assertEquals(List.of("EL1", "E1|往来抵销", "G", "已推送", "20"), export(elimParam).get(3));

        CheckQueryParam elimDetailParam = param(scene, ReportType.elimDetailReport, "number", "d_number", "d_faccount", "d_debit");
        elimDetailParam.getSelectedIds().add(elim);
        // Account 2202 has no account record, so it stays a bare number while 1122 gains its name;
        // the expected order puts EL1-2 before EL1-1.
        assertEquals(List.of(List.of("EL1", "EL1-2", "2202", "8"), List.of("", "EL1-1", "1122|应收账款", "12")),
                export(elimDetailParam).subList(3, 5));
    }

    @Test
    void aSheetLongerThanTheStreamingWindowStillGetsItsNames() throws Exception {
        CheckScene scene = CheckScene.intr(true);
        save("epml_account", "number", "1122", "name", "应收账款", "catalog", scene.accountTableId);
        long elim = save(CheckScene.ELIM, "number", "EL1", "debit", new BigDecimal("1")).getLong("id");
        // 50,001 entries, one more than 50,000, make the sheet longer than the window named in the
        // test, so the name lookup has to reach rows beyond it.
        DynamicObject[] entries = new DynamicObject[50_001];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = BusinessDataServiceHelper.newDynamicObject(CheckScene.ELIM);
            entries[i].set("number", "E" + i);
            entries[i].set("mainrecord", elim);
            entries[i].set("faccount", "1122");
        }
        SaveServiceHelper.save(entries);
        CheckQueryParam param = param(scene, ReportType.elimDetailReport, "number", "d_number", "d_faccount");
        param.getSelectedIds().add(elim);
        List<List<String>> rows = export(param);
        // Skips the three header rows and counts rows whose account cell carries the name; every
        // entry must have it.
        assertEquals(entries.length, rows.subList(3, rows.size()).stream().filter(r -> "1122|应收账款".equals(r.get(2))).count());
    }

    private static CheckQueryParam param(CheckScene scene, ReportType type, String... fields) {
        // The scene id, its period id and the report type pick the export service; export fields
        // are appended afterwards.
        CheckQueryParam param = new CheckQueryParam(scene.sceneId, scene.period.getLong("id"), type);
        param.getExportFields().addAll(List.of(fields));
        return param;
    }

    /** Exports and reads the one sheet of the one file back, row by row. */
    private static List<List<String>> export(CheckQueryParam param) throws Exception {
        // Each export must produce exactly one file URL.
        List<String> urls = CheckDataExportServiceFactory.getCheckDataExportService(param).exportExcel();
        assertEquals(1, urls.size());
        // The temp file id is everything after "id=" in the URL.
        String id = urls.get(0).substring(urls.get(0).indexOf("id=") + 3);
        TempFileCacheDownloadable files = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<List<String>> rows = new ArrayList<>();
        try (InputStream in = files.get("tempfile", id).getInputStream(); XSSFWorkbook book = new XSSFWorkbook(in)) {
            assertEquals(1, book.getNumberOfSheets());
            DataFormatter fmt = new DataFormatter();
            for (Row r : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                // getLastCellNum is one past the last cell index; null cells become "" so later
                // columns keep their positions, and DataFormatter renders each value as Excel
                // displays it.
                for (int i = 0; i < r.getLastCellNum(); i++) {
                    cells.add(r.getCell(i) == null ? "" : fmt.formatCellValue(r.getCell(i)));
                }
                rows.add(cells);
            }
        }
        return rows;
    }
}
