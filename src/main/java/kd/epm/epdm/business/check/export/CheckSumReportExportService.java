/*
 * Exports the check summary report from the CHECKSUM head model with no entry model, and replaces
 * the header layout with four rows: a title, the field codes, a group row naming the own-side and
 * counter-side amount blocks, and the localized field names.
 */
package kd.epm.epdm.business.check.export;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * @Description 对账报告--导出服务
 */
public class CheckSumReportExportService extends AbstractCheckExportService {

    public CheckSumReportExportService(CheckQueryParam queryParam) {
        super(queryParam);
    }

    @Override
    protected CheckMainModelTypeEnum getHeadModelType() {
        return CheckMainModelTypeEnum.CHECKSUM;
    }

    @Override
    protected CheckMainModelTypeEnum getEntryModelType() {
        return null;
    }

    @Override
    protected String getExportExcelName() {
        return ResManager.loadKDString("对账报告", "CheckSumReportExportService_1", "epm-epml-business", new Object[0]);
    }

    /**
     * Writes rows 0 through 3 and returns 4, one past the last header row. The integer key of
     * fieldMap is used directly as the column index.
     */
    @Override
    protected int setHeader(SXSSFSheet sheet, Map<String, XSSFCellStyle> allCellStyle) {
        SXSSFRow row0 = getOrCreateRow(sheet, 0);
        // Row 0 holds only the sheet title, in its first cell and without a style.
        getCell(row0, 0, null).setCellValue(getSheetTitleName());
        SXSSFRow headNumRow = getOrCreateRow(sheet, 1);
        SXSSFRow headNameGroupRow = getOrCreateRow(sheet, 2);
        SXSSFRow headNameRow = getOrCreateRow(sheet, 3);
        fieldMap.forEach((i, field) -> {
            // POI measures width in units of 1/256 of a character, so 3840 makes each column 15
            // characters wide.
            sheet.setColumnWidth(i, 3840);
            SXSSFCell cellNum = getCell(headNumRow, i, null);
            cellNum.setCellValue(field.getFieldNumber());
            // Only the myconfamount and opconfamount columns get a group label: 本方 for one's own
            // side, 对方 for the counter side.
            if ("myconfamount".equals(field.getFieldNumber()) || "opconfamount".equals(field.getFieldNumber())) {
                SXSSFCell cellGroupName = getCell(headNameGroupRow, i, null);
                cellGroupName.setCellStyle(allCellStyle.get("headCellStyle"));
                cellGroupName.setCellValue("myconfamount".equals(field.getFieldNumber()) ?
                        ResManager.loadKDString("本方", "CheckSumReportExportService_2", "epm-epml-business", new Object[0]) :
                        ResManager.loadKDString("对方", "CheckSumReportExportService_3", "epm-epml-business", new Object[0]));
                // The group label is merged across row 2 from this column through the next two, so
                // a column at index 5 spans 5 to 7. addMergedRegionUnsafe skips POI's overlap
                // check, so these three-column blocks must not overlap.
                sheet.addMergedRegionUnsafe(new CellRangeAddress(2, 2, i, i+2));
            }
            SXSSFCell cellName = getCell(headNameRow, i, null);
            cellName.setCellStyle(allCellStyle.get("headCellStyle"));
            cellName.setCellValue(field.getFieldName());
        });
        // Four header rows were written: the title, the codes, the group labels and the names.
        return 4;
    }
}
