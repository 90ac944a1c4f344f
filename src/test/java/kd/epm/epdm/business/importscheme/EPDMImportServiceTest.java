/*
 * Tests importing CSV and Excel files into a data model's table through an import scheme.
 * seedModel creates t_imp_acct holding one row, A01, and registers its four fields. scheme()
 * records the attachment and maps fnumber, fname and famount to file columns, with fnumber as the
 * candidate key. runImport writes a log, starts the import, and polls until the log stops running,
 * then returns its process and result. rows() reads the table back sorted by fnumber, so each test
 * can compare contents after a NEW_ADD, OVERRIDE or OVERRIDE_NEW run.
 */
package kd.epm.epdm.business.importscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.common.constant.EPDMImportLogConstant.ImportTypeEnum;

/** Importing a CSV or Excel file into a data model's table with a scheme's column mapping. */
class EPDMImportServiceTest extends HostTest {

    /**
     * Data model that the next scheme() call binds to; one test swaps it to target another table.
     */
    private DynamicObject model;

    @BeforeEach
    void seedModel() {
        save("isc_database_link", "number", "epdm_epml", "name", "EPDM", "database_type", "self");
        sql("epm.epdm", "create table t_imp_acct (fid bigint primary key, fnumber varchar(20), fname varchar(50), famount decimal(18,2))",
                "insert into t_imp_acct values (1, 'A01', 'Cash', 10.00)");
        // The model's number is the name of the table it imports into.
        model = save("epdm_dm", "number", "t_imp_acct", "name", "Accounts", "type", "1");
        // Each entry is field, data type and primary flag; fid is the only primary field and is
        // never mapped from the file.
        Object[][] fields = {{"fid", "bigint", true}, {"fnumber", "varchar", false}, {"fname", "varchar", false}, {"famount", "decimal", false}};
        for (Object[] f : fields) {
            save("epdm_dm_preset", "datamodel", model.getPkValue(), "field", f[0], "datatype", f[1], "isprimary", f[2]);
        }
    }

    /** A scheme mapping number (candidate key), name and a required amount to columns of a file of the given type. */
    private DynamicObject scheme(String type, String path, String... cols) {
        DynamicObject file = save("bd_attachment", "name", path, "type", type, "url", path);
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("epdm_importscheme");
        scheme.set("number", "IMP01");
        // Only the sheet named "data" is read from Excel files; the header line is not imported,
        // and error messages count file lines from 1, header included.
        scheme.set("sheet", "data");
        scheme.set("startrow", 1);
        scheme.set("datamodel", model);
        DynamicObjectCollection att = scheme.getDynamicObjectCollection("attachment");
        att.addNew().set("fbasedataid", file);
        String[] names = {"fnumber", "fname", "famount"};
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < names.length; i++) {
            DynamicObject e = entries.addNew();
            e.set("fieldname", names[i]);
            e.set("colname", cols[i]);
            // Only fnumber is a candidate key and only famount is required.
            e.set("iscandidatekey", i == 0);
            e.set("isrequired", i == 2);
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        return scheme;
    }

    private DynamicObject runImport(DynamicObject scheme, String path, ImportTypeEnum type) throws InterruptedException {
        // The log is created first; its id ties the run to the log row read at the end.
        long logId = EPDMImportLogHelper.insertNewLog((Long) scheme.getPkValue(), type, null);
        EPDMImportServiceFactory.buildEPDMImportService(null, scheme.getPkValue(), path, logId).doImport(path, type.getNumber());
        // Polls for up to 200 × 50 ms = 10 s; the log is read afterwards whether or not the run
        // has ended.
        for (int i = 0; i < 200 && EPDMImportLogHelper.isRunning(logId); i++) {
            Thread.sleep(50);
        }
        return QueryServiceHelper.queryOne("epdm_importlog", "process,result", new QFilter("id", "=", logId).toArray());
    }

    private static List<String> rows() {
        // Sorted by fnumber so expectations don't depend on insert order; an amount of 3 stored as
        // decimal(18,2) prints as "3.00".
        return DB.query(DBRoute.of("epm.epdm"), "select fnumber, fname, famount from t_imp_acct order by fnumber", null, rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                out.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getBigDecimal(3).toPlainString());
            }
            return out;
        });
    }

    private static void upload(String path, byte[] content) {
        // Stores the bytes at the path the attachment's url names, which is where the import reads
        // the file.
        FileServiceFactory.getAttachmentFileService().upload(path, new ByteArrayInputStream(content));
    }

    @Test
    void csvOverrideNewUpdatesByCandidateKeyInsertsTheRestAndReportsBadRows() throws Exception {
        // File lines: 1 header, 2 A01 (exists), 3 A02 (new), 4 A03 with amount "abc" (type error),
        // 5 A02 again (duplicate key).
        upload("epdm/imp/acct.csv", ("number,name,amount\nA01,Cash at bank,12.50\nA02,Stock,3\nA03,Loan,abc\nA02,Again,4\n")
                .getBytes(StandardCharsets.UTF_8));
        DynamicObject scheme = scheme("csv", "epdm/imp/acct.csv", "1", "2", "3");
        // For a CSV the sheet is null and columns are numbered; asking from column "2" yields
        // columns 2 and 3.
        assertEquals(List.of("2", "3"), new EPDMImportSchemeAttService(scheme.getDynamicObjectCollection("attachment"))
                .analyzeColNameComboItems(null, "2", 1).stream().map(ComboItem::getValue).toList());

        DynamicObject log = runImport(scheme, "epdm/imp/acct.csv", ImportTypeEnum.OVERRIDE_NEW);

        // A01 is updated and A02 inserted with 3.00; the bad line and the duplicate add nothing.
        assertEquals(List.of("A01|Cash at bank|12.50", "A02|Stock|3.00"), rows());
        // "3" is the process value both finished runs in these tests report.
        assertEquals("3", log.getString("process"));
        String result = log.getString("result");
        assertTrue(result.startsWith("导入成功2条数据，失败2数据"), result);
        assertTrue(result.contains("第4行  方案列映射famount对应文件中第3列（列名amount）“值abc”与数据表字段类型不一致"), result);
        assertTrue(result.contains("第5行  候选键与第3行相同，已忽略。"), result);
        // fid 1 is kept, so A01 was updated in place rather than replaced.
        assertEquals(1L, (long) DB.query(DBRoute.of("epm.epdm"), "select fid from t_imp_acct where fnumber = 'A01'", null,
                rs -> rs.next() ? rs.getLong(1) : 0L));
    }

    @Test
    void excelNewAddRefusesExistingKeysAndOverrideRefusesMissingOnes() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            // A sheet placed before "data" checks that the scheme picks its sheet by name, not by
            // position.
            wb.createSheet("other").createRow(0).createCell(0).setCellValue("ignored");
            Sheet sheet = wb.createSheet("data");
            // Cells are written from column B (c + 1), so the scheme maps B, C and D.
            Object[][] cells = {{"number", "name", "amount"}, {"A01", "Cash", 5.5}, {"B01", "Bonds", 7}};
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < 3; c++) {
                    if (cells[r][c] instanceof String) {
                        row.createCell(c + 1).setCellValue((String) cells[r][c]);
                    } else {
                        row.createCell(c + 1).setCellValue(((Number) cells[r][c]).doubleValue());
                    }
                }
            }
            wb.write(out);
        }
        upload("epdm/imp/acct.xlsx", out.toByteArray());
        DynamicObject scheme = scheme("xlsx", "epdm/imp/acct.xlsx", "B", "C", "D");
        List<ComboItem> sheets = new EPDMImportSchemeAttService(scheme.getDynamicObjectCollection("attachment")).analyzeSheetComboItems();
        assertEquals(List.of("other", "data"), sheets.stream().map(ComboItem::getValue).toList());
        // From column C with header row 1, each caption pairs the letter with its header text.
        assertEquals(List.of("C name", "D amount"), new EPDMImportSchemeAttService(scheme.getDynamicObjectCollection("attachment"))
                .analyzeColNameComboItems("data", "C", 1).stream().map(c -> c.getCaption().getLocaleValue()).toList());

        DynamicObject added = runImport(scheme, "epdm/imp/acct.xlsx", ImportTypeEnum.NEW_ADD);
        assertEquals(List.of("A01|Cash|10.00", "B01|Bonds|7.00"), rows());
        assertTrue(added.getString("result").contains("第2行  存在满足候选键的数据，新增失败。"), added.getString("result"));

        sql("epm.epdm", "delete from t_imp_acct where fnumber = 'B01'");
        DynamicObject overridden = runImport(scheme, "epdm/imp/acct.xlsx", ImportTypeEnum.OVERRIDE);
        // OVERRIDE updates A01 to 5.50 and inserts nothing, so B01 stays absent.
        assertEquals(List.of("A01|Cash|5.50"), rows());
        assertEquals("3", overridden.getString("process"));
        assertTrue(overridden.getString("result").contains("第3行  不存在满足候选键的数据，覆盖失败。"), overridden.getString("result"));
    }

    @Test
    void withoutCandidateKeysEveryRowIsStoredWithOrWithoutAPrimaryKey() throws Exception {
        upload("epdm/imp/plain.csv", "number,name,amount\nB01,Bonds,7\nB02,Notes,8\n".getBytes(StandardCharsets.UTF_8));
        runImport(schemeWithoutCandidateKeys(), "epdm/imp/plain.csv", ImportTypeEnum.NEW_ADD);
        // Without a candidate key every line is added: A01 stays, and B01 and B02 are stored even
        // though the file has no fid column for the primary key.
        assertEquals(List.of("A01|Cash|10.00", "B01|Bonds|7.00", "B02|Notes|8.00"), rows());

        sql("epm.epdm", "create table t_imp_plain (fnumber varchar(20), fname varchar(50), famount decimal(18,2))");
        // Reassigning model makes the next scheme() bind to t_imp_plain, whose fields include no
        // primary key.
        model = save("epdm_dm", "number", "t_imp_plain", "name", "Plain", "type", "1");
        for (String f : new String[]{"fnumber", "fname", "famount"}) {
            save("epdm_dm_preset", "datamodel", model.getPkValue(), "field", f, "datatype", "famount".equals(f) ? "decimal" : "varchar");
        }
        runImport(schemeWithoutCandidateKeys(), "epdm/imp/plain.csv", ImportTypeEnum.NEW_ADD);
        // Both lines land in the table that has no primary key.
        assertEquals(2L, (long) DB.query(DBRoute.of("epm.epdm"), "select count(*) from t_imp_plain", null, rs -> rs.next() ? rs.getLong(1) : 0L));
    }

    private DynamicObject schemeWithoutCandidateKeys() {
        DynamicObject scheme = scheme("csv", "epdm/imp/plain.csv", "1", "2", "3");
        // Clears the key flag on all three mappings and saves the scheme a second time.
        scheme.getDynamicObjectCollection("entryentity").forEach(e -> e.set("iscandidatekey", false));
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        return scheme;
    }

    @Test
    void aFileThatCannotBeReadFailsTheImportAndEndsTheImportThread() throws Exception {
        // Nothing was uploaded to this path, so reading the file fails.
        DynamicObject log = runImport(scheme("csv", "epdm/imp/missing.csv", "1", "2", "3"), "epdm/imp/missing.csv", ImportTypeEnum.NEW_ADD);

        // Process "4" marks the failed run; the message shows the result if the check fails.
        assertEquals("4", log.getString("process"), log.getString("result"));
        // Waits up to 100 × 50 ms = 5 s for the import thread to leave EPDMAbstractImportService.
        for (int i = 0; i < 100 && importServiceStillRuns(); i++) {
            Thread.sleep(50);
        }
        assertFalse(importServiceStillRuns());
    }

    private static boolean importServiceStillRuns() {
        // Matches any frame, in any live thread, whose method is declared in
        // EPDMAbstractImportService itself; frames of methods a subclass declares carry the
        // subclass name.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(f -> f.getClassName().equals(EPDMAbstractImportService.class.getName()));
    }
}
