/*
 * Exports the map seeded by MemberMapSeed, loaded as its form loads it, with range text and model
 * fields filled in. The template workbook has one sheet named after the source range. It has two
 * header rows, target columns from 2 and source columns from 4, and no data rows. The data
 * workbook has a sheet named "S|" plus the range name, whose row 2 holds the seeded rule.
 */
package kd.epm.epdm.business.di.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.di.MemberMapSeed;
import kd.epm.epdm.business.di.membermap.model.MemberMap;
import kd.epm.epdm.business.di.membermap.model.SrcRange;

class DIMemberMapExportImpTest extends HostTest {

    @Test
    void exportsTemplateAndRulesOfASourceRange() {
        SrcRange range = MemberMapSeed.saveSimpleMap();
        MemberMap map = MemberMapSeed.loadForForm();

        XSSFWorkbook template = new DIMemberMapExportImp().exportTemplate(map);
        XSSFSheet t = template.getSheet("科目");
        assertEquals("目标系统", t.getRow(0).getCell(2).getStringCellValue());
        assertEquals("报表项目成员编码", t.getRow(1).getCell(2).getStringCellValue());
        assertEquals("源系统", t.getRow(0).getCell(4).getStringCellValue());
        assertEquals("科目成员名称", t.getRow(1).getCell(5).getStringCellValue());
        // The template has only the two header rows.
        assertNull(t.getRow(2));

        // Only the rules under the given range ids are exported.
        XSSFWorkbook data = new DIMemberMapExportImp().exportData(map, List.of(range.getId()));
        XSSFSheet sheet = data.getSheet("S|科目");
        assertEquals("优先级", sheet.getRow(0).getCell(0).getStringCellValue());
        XSSFRow row = sheet.getRow(2);
        // Level 1000 and order 1 come from the seeded rule, followed by the target and then the
        // source member number and name.
        assertEquals(1000d, row.getCell(0).getNumericCellValue());
        assertEquals(1d, row.getCell(1).getNumericCellValue());
        assertEquals("6001", row.getCell(2).getStringCellValue());
        assertEquals("收入", row.getCell(3).getStringCellValue());
        assertEquals("1001", row.getCell(4).getStringCellValue());
        assertEquals("现金", row.getCell(5).getStringCellValue());
    }
}
