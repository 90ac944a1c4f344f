/*
 * Checks that rules exported from a member map, edited in the workbook and uploaded again are read
 * back by DIMemberMapImportImp for the same source range. The seed saves one range, and the export
 * fills a workbook. Three rows are then changed or added, and the bytes go through the attachment
 * file service. The returned URL feeds importData, after which the counts, the failed row and the
 * reloaded rules are asserted.
 */
package kd.epm.epdm.business.di.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.di.MemberMapSeed;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.ImportFailData;
import kd.epm.epdm.business.di.membermap.model.MemberMap;
import kd.epm.epdm.business.di.membermap.model.SrcRange;

class DIMemberMapImportImpTest extends HostTest {

    @Test
    void importsEditedRulesReplacingTheRangeAndReportsBadRows() throws Exception {
        SrcRange range = MemberMapSeed.saveSimpleMap();
        MemberMap map = MemberMapSeed.loadForForm();
        // the user exports the rules, edits them and imports the file again
        XSSFWorkbook book = new DIMemberMapExportImp().exportData(map, List.of(range.getId()));
        XSSFSheet sheet = book.getSheet("S|科目");
        // Overwrites the target of the first exported rule at row index 2, so the reload can show
        // that the imported value, not the stored one, is kept.
        sheet.getRow(2).getCell(2).setCellValue("6002");
        // Adds a rule with order 2 whose source cell holds an in(...) expression; the assertions
        // expect it split into two source members, 1002 and 1003, with scope "4" and level 2000.
        row(sheet, 3, 2, "6003", "in(1002,1003)");
        // Row with an empty target cell; it is the one expected to fail, and sheet index 4 is
        // reported as row number 5.
        row(sheet, 4, 3, "", "1004");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        String url = FileServiceFactory.getAttachmentFileService().upload("di/membermap-import.xlsx", new ByteArrayInputStream(out.toByteArray()));

        DIMemberMapImportImp imp = new DIMemberMapImportImp();
        // Imports against the same range id that was exported; the success count and error list
        // are read from this instance afterward.
        imp.importData(url, map, List.of(range.getId()), true);

        assertEquals(2, imp.getSuccessCount());
        List<Object> errors = imp.getErrorMsgs();
        assertEquals(1, errors.size());
        assertEquals(5, ((ImportFailData) errors.get(0)).getRowNum());
        List<DynamicObject> rules = DIMemberMapHelper.get().loadGroupmap(List.of(range.getId()));
        assertEquals(2, rules.size());
        assertEquals("6002", rules.get(0).getDynamicObjectCollection("isgrouptargmapentry").get(0).getString("tarmembnumber"));
        assertEquals(1000, rules.get(0).getInt("level"));
        DynamicObject second = rules.get(1);
        assertEquals("6003", second.getDynamicObjectCollection("isgrouptargmapentry").get(0).getString("tarmembnumber"));
        assertEquals(List.of("1002", "1003"), second.getDynamicObjectCollection("isgroupsrcmapentry").stream()
                .map(e -> e.getString("srcmembnumber")).collect(Collectors.toList()));
        assertEquals("4", second.getDynamicObjectCollection("isgroupsrcmapentry").get(0).getString("scope"));
        assertEquals(2000, second.getInt("level"));
    }

    /**
     * Writes a fresh sheet row: column 1 holds the order, column 2 the target number and column 4
     * the source expression, while column 3 stays empty.
     */
    private static void row(XSSFSheet sheet, int index, int order, String target, String source) {
        XSSFRow row = sheet.createRow(index);
        row.createCell(1).setCellValue(order);
        row.createCell(2).setCellValue(target);
        row.createCell(4).setCellValue(source);
    }
}
