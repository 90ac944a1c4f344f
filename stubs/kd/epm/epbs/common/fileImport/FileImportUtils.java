// Stand-in for the EPBS base module's FileImportUtils: writes import/export Excel sheets laid out by an ImportEntity. Layout: row 0 title, row 1 notes, row 2 column names; data from row 3.
package kd.epm.epbs.common.fileImport;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;

import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

public class FileImportUtils {

    public static final int TITLE_ROW = 0;
    public static final int NOTES_ROW = 1;
    public static final int HEADER_ROW = 2;
    public static final int FIRST_DATA_ROW = 3;

    private final ImportEntity entity;

    public FileImportUtils(ImportEntity entity) {
        this.entity = entity;
    }

    /** Creates the sheet at the position with title, notes, header row (with hints) and drop-downs. */
    public Sheet createImportSheetIndex(Workbook workbook, int index) {
        String name = entity.getSheetName() == null || entity.getSheetName().isEmpty() ? "Sheet" + (index + 1) : entity.getSheetName();
        Sheet sheet = workbook.createSheet(name);
        if (index < workbook.getNumberOfSheets() - 1) {
            workbook.setSheetOrder(name, index);
        }
        List<Header> headers = new ArrayList<>(entity.getSheetHeaderMap().values());
        int lastCol = Math.max(headers.size() - 1, 0);
        getCell(getRow(sheet, TITLE_ROW), 0).setCellValue(entity.getSheetTitle() == null ? "" : entity.getSheetTitle());
        getCell(getRow(sheet, NOTES_ROW), 0).setCellValue(entity.getSheetNotes() == null ? "" : entity.getSheetNotes());
        if (lastCol > 0) {
            sheet.addMergedRegion(new CellRangeAddress(TITLE_ROW, TITLE_ROW, 0, lastCol));
            sheet.addMergedRegion(new CellRangeAddress(NOTES_ROW, NOTES_ROW, 0, lastCol));
        }
        Row headerRow = getRow(sheet, HEADER_ROW);
        Drawing<?> drawing = null;
        for (int i = 0; i < headers.size(); i++) {
            Header h = headers.get(i);
            Cell cell = getCell(headerRow, i);
            cell.setCellValue(h.getName() == null ? h.getColumnNum() : h.getName());
            if (h.getComment() != null && !h.getComment().isEmpty()) {
                if (drawing == null) {
                    drawing = sheet.createDrawingPatriarch();
                }
                ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
                anchor.setCol1(i);
                anchor.setCol2(i + 2);
                anchor.setRow1(HEADER_ROW);
                anchor.setRow2(HEADER_ROW + 3);
                Comment comment = drawing.createCellComment(anchor);
                comment.setString(workbook.getCreationHelper().createRichTextString(h.getComment()));
                cell.setCellComment(comment);
            }
        }
        DataValidationHelper helper = sheet.getDataValidationHelper();
        for (Map.Entry<Integer, String[]> combo : entity.getComboBoxList().entrySet()) {
            if (combo.getValue() == null || combo.getValue().length == 0) {
                continue;
            }
            CellRangeAddressList range = new CellRangeAddressList(FIRST_DATA_ROW, 65535, combo.getKey(), combo.getKey());
            DataValidation validation = helper.createValidation(helper.createExplicitListConstraint(combo.getValue()), range);
            validation.setShowErrorBox(true);
            sheet.addValidationData(validation);
        }
        return sheet;
    }

    public Row getRow(Sheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        return row != null ? row : sheet.createRow(rowIndex);
    }

    public Cell getCell(Row row, int colIndex) {
        Cell cell = row.getCell(colIndex);
        return cell != null ? cell : row.createCell(colIndex);
    }

    /** Writes the value with its natural cell type (number, boolean, date or text) and the style when given. */
    public void setCellObjValue(Cell cell, Object value, org.apache.poi.ss.usermodel.CellStyle style) {
        if (value == null) {
            cell.setBlank();
        } else if (value instanceof BigDecimal) {
            cell.setCellValue(((BigDecimal) value).doubleValue());
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
        } else {
            cell.setCellValue(value.toString());
        }
        if (style != null) {
            cell.setCellStyle(style);
        }
    }

    /** Stores the workbook as a temporary file and returns its download url. */
    public String saveFileAsUrl(Workbook workbook, String fileName, int timeoutSeconds) throws IOException {
        return POIUtils.writeFile(workbook, fileName, timeoutSeconds);
    }
}
