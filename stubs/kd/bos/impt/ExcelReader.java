// Stand-in for the Cosmic platform's ExcelReader: reads an Excel workbook with POI and hands each row to a SheetHandler.
package kd.bos.impt;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelReader {

    private final DataFormatter formatter = new DataFormatter();

    /** Reads every sheet in order, row by row; stops after a sheet when the handler asks to. */
    public void read(InputStream inputStream, SheetHandler handler) throws IOException {
        InputStream in = FileMagic.prepareToCheckMagic(inputStream);
        try (Workbook workbook = FileMagic.valueOf(in) == FileMagic.OLE2 ? new HSSFWorkbook(in) : new XSSFWorkbook(in)) {
            for (Sheet sheet : workbook) {
                handler.setSheetName(sheet.getSheetName());
                for (Row row : sheet) {
                    handler.handleRow(new SheetHandler.ParsedRow(sheet.getSheetName(), row.getRowNum(),
                            readRow(row, handler.isReadOriginalNum())));
                }
                if (handler.isInterrupt()) {
                    break;
                }
            }
        }
    }

    private Map<Integer, String> readRow(Row row, boolean originalNum) {
        Map<Integer, String> data = new LinkedHashMap<>();
        for (Cell cell : row) {
            String text = cellText(cell, originalNum);
            if (text != null && !text.isEmpty()) {
                data.put(cell.getColumnIndex(), text);
            }
        }
        return data;
    }

    private String cellText(Cell cell, boolean originalNum) {
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case BLANK:
            case ERROR:
                return null;
            case STRING:
                return cell.getStringCellValue();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue()).toUpperCase();
            case NUMERIC:
                if (originalNum && !DateUtil.isCellDateFormatted(cell)) {
                    return new BigDecimal(String.valueOf(cell.getNumericCellValue())).stripTrailingZeros().toPlainString();
                }
                return cell.getCellType() == CellType.FORMULA
                        ? formatter.formatRawCellContents(cell.getNumericCellValue(), cell.getCellStyle().getDataFormat(),
                        cell.getCellStyle().getDataFormatString())
                        : formatter.formatCellValue(cell);
            default:
                return formatter.formatCellValue(cell);
        }
    }
}
