/*
 * Runs voucher tracing end to end against the host database. Setup registers a voucher data model
 * with five preset fields, an ETL task mapping three columns, and a voucher table with four rows.
 * The test opens the trace page from a balance row, then passes the values the page received to a
 * paged data query, then exports the same selection to a workbook held in the temp-file cache, and
 * finally checks that an empty filter is refused. readSheet reads that cached workbook back as
 * text rows so the export can be compared cell by cell.
 */
package kd.epm.epdm.business.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epdm.business.HostTest;

public class TraceDataHelperTest extends HostTest {

    /**
     * Id of the voucher data model, reused as the main model of each preset, as the model id
     * expected on the trace page, and as the key for loading the model before export.
     */
    static final long VOUCHER = 1900000000000000101L;

    @Test
    void balanceIsTracedToItsVouchersAndExported() throws Exception {
        DynamicObject model = save("epdm_dm", "id", VOUCHER, "number", "epdm_voucher", "name", "凭证", "table", "t_epm_voucher");
        String[][] fields = {{"fvoucherno", "凭证号", "varchar"}, {"forg", "组织", "varchar"},
                {"faccount", "科目", "varchar"}, {"fperiod", "期间", "varchar"}, {"famount", "金额", "decimal"}};
        // One preset per field, holding its column, its caption and its data type; the captions
        // come back later as the export's headers.
        for (String[] f : fields) {
            save("epdm_dm_preset", "mainmodel", VOUCHER, "datamodel", VOUCHER, "field", f[0], "content", f[1], "datatype", f[2]);
        }
        DynamicObject link = save("isc_database_link", "number", "epdm_epml", "database_type", "self");
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task");
        task.set("number", "bal_collect");
        task.set("datamodesrc", model);
        task.set("linksrc", link);
        // Only organisation, account and period are mapped between source and target; the amount
        // is left unmapped, so the trace is expected to drop it.
        for (String col : new String[]{"forg", "faccount", "fperiod"}) {
            DynamicObject m = task.getDynamicObjectCollection("mapping_entries").addNew();
            m.set("tar_column", col);
            m.set("src_column", col);
        }
        SaveServiceHelper.save(new DynamicObject[]{task});
        // Only V001 and V002 match O1/1001/202401, since V003 differs in account and V004 in
        // period, so the traced vouchers should sum to 100.00 + 200.50 = 300.50.
        sql("epm.epdm", "create table t_epm_voucher (fid bigint, fvoucherno varchar(20), forg varchar(20), "
                        + "faccount varchar(20), fperiod varchar(6), famount decimal(18,2))",
                "insert into t_epm_voucher values (1, 'V001', 'O1', '1001', '202401', 100.00),"
                        + " (2, 'V002', 'O1', '1001', '202401', 200.50), (3, 'V003', 'O1', '2001', '202401', 9),"
                        + " (4, 'V004', 'O1', '1001', '202402', 7)");

        // the balance row (its amount is not a mapped column) opens the voucher trace page with the source values
        FormView view = new FormView(new FormShowParameter(), null);
        view.addControl("labeltitle", new Label());
        Container filters = view.addControl("flexpanelap_filter", new Container());
        filters.getItems().add(new Control());
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(view);
        // The row goes in as a mutable HashMap with famount 300, but the expected custom parameter
        // holds only the three mapped keys, so the unmapped amount must not reach the trace page.
        TraceDataHelper.openTracePage(plugin, null, "bal_collect", null,
                new java.util.HashMap<>(map("forg", "O1", "faccount", "1001", "fperiod", "202401", "famount", 300)));
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("epdm_vouchertrace", shown.getFormId());
        assertEquals("凭证追溯页面", shown.getCaption());
        Map<String, Object> values = shown.getCustomParam(TraceDataHelper.EPDM_DATAMODEL_FIELDVALUE);
        assertEquals(map("forg", "O1", "faccount", "1001", "fperiod", "202401"), values);
        assertEquals(VOUCHER, (Long) shown.getCustomParam(TraceDataHelper.EPDM_DATAMODEL_ID));
        assertFalse(view.isVisible("labelap1"));

        // the traced values select the vouchers of the balance
        List<Map<String, Object>> rows = TraceDataHelper.getDataModelData(VOUCHER, "epdm_epml", values, 0, 20).getData();
        assertEquals(List.of("V001", "V002"), rows.stream().map(r -> r.get("fvoucherno")).sorted().toList());
        assertEquals(new BigDecimal("300.50"), rows.stream().map(r -> (BigDecimal) r.get("famount")).reduce(BigDecimal::add).get());

        // the export writes them with the model's field names as headers
        TraceDataHelper.exportData(view, BusinessDataServiceHelper.loadSingle(VOUCHER, "epdm_dm"), "epdm_epml", values, 2);
        List<List<String>> sheet = readSheet(view.getPageCache().get(POIUtils.DOWNLOAD_URL_KEY));
        // The header is located by its caption rather than by position, since other rows may come
        // before it; the column indexes are then taken from it, so the field order is free.
        List<String> header = sheet.stream().filter(r -> r.contains("凭证号")).findFirst().get();
        int no = header.indexOf("凭证号");
        int amount = header.indexOf("金额");
        // Amounts are compared after stripTrailingZeros, so 100.00 and 200.50 become "100" and
        // "200.5" whatever the cell format.
        assertEquals(List.of("V001:100", "V002:200.5"), sheet.subList(sheet.indexOf(header) + 1, sheet.size()).stream()
                .map(r -> r.get(no) + ":" + new BigDecimal(r.get(amount)).stripTrailingZeros().toPlainString()).sorted().toList());

        // a whole-table trace is refused
        assertThrows(KDBizException.class, () -> TraceDataHelper.getDataModelData(VOUCHER, "epdm_epml", Map.of(), 0, 20));
    }

    /** The rows of the first sheet of the xlsx file at the url, as text. */
    public static List<List<String>> readSheet(String url) throws Exception {
        // The cache key is all text after the first "id=" in the url.
        String id = url.substring(url.indexOf("id=") + 3);
        TempFileCacheDownloadable files = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<List<String>> rows = new ArrayList<>();
        try (InputStream in = files.get("tempfile", id).getInputStream(); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            DataFormatter fmt = new DataFormatter();
            for (Row r : sheet) {
                List<String> cells = new ArrayList<>();
                // getLastCellNum is one past the last cell index. Missing cells become empty
                // strings, so the column indexes stay aligned with the header.
                for (int i = 0; i < r.getLastCellNum(); i++) {
                    cells.add(r.getCell(i) == null ? "" : fmt.formatCellValue(r.getCell(i)));
                }
                rows.add(cells);
            }
        }
        return rows;
    }
}
