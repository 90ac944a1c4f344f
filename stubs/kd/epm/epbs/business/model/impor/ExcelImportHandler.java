// Stand-in for the EPBS Excel import handler: writes the template of its context, reads an uploaded workbook into rows by field
// key (columns found by their shown names in the header row), lets the subclass check and convert them, then saves them.
package kd.epm.epbs.business.model.impor;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

public abstract class ExcelImportHandler<C extends ImportContext<T>, T> {

    private final C context;

    protected ExcelImportHandler(C context) {
        this.context = context;
    }

    public C getContext() {
        return context;
    }

    /** Checks and converts the rows read; problems go into the result (by row number). */
    protected abstract List<T> transDataList(WorkBookData workBookData, ValidResult<String> importResult);

    public abstract void save(List<T> list);

    /** The template workbook: title, notes, header row and drop-downs. */
    public Workbook createTemplate() {
        Workbook workbook = new XSSFWorkbook();
        new FileImportUtils(context.templateData(false)).createImportSheetIndex(workbook, 0);
        return workbook;
    }

    /** Reads the first sheet, converts and checks its rows, saves the good ones; returns the check result. */
    public ValidResult<String> importData(InputStream in) {
        ValidResult<String> result = new ValidResult<>();
        try (Workbook workbook = WorkbookFactory.create(in)) {
            WorkBookData data = read(workbook.getSheetAt(0), context.templateData(true));
            save(transDataList(data, result));
        } catch (IOException e) {
            throw new KDBizException("cannot read the workbook: " + e.getMessage());
        }
        return result;
    }

    private WorkBookData read(Sheet sheet, ImportEntity layout) {
        Map<String, String> keyByName = new HashMap<>();
        List<String> keysInOrder = new ArrayList<>();
        for (Header h : layout.getSheetHeaderMap().values()) {
            keyByName.put(normalize(h.getName()), h.getColumnNum());
            keysInOrder.add(h.getColumnNum());
        }
        int headerRow = context.getHeaderRowIndex();
        Row header = sheet.getRow(headerRow);
        List<String> columns = new ArrayList<>();
        for (int c = 0; header != null && c < header.getLastCellNum(); c++) {
            String name = normalize(text(header.getCell(c)));
            String key = keyByName.get(name);
            columns.add(key != null ? key : c < keysInOrder.size() ? keysInOrder.get(c) : null);
        }
        WorkBookData data = new WorkBookData(sheet.getSheetName());
        for (int r = headerRow + 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            Map<String, Object> values = new LinkedHashMap<>();
            for (int c = 0; row != null && c < columns.size(); c++) {
                String v = text(row.getCell(c));
                if (columns.get(c) != null && !v.isEmpty()) {
                    values.put(columns.get(c), v);
                }
            }
            data.getFieldDataList().add(values);
        }
        while (!data.getFieldDataList().isEmpty() && data.getFieldDataList().get(data.getFieldDataList().size() - 1).isEmpty()) {
            data.getFieldDataList().remove(data.getFieldDataList().size() - 1);
        }
        return data;
    }

    private static String normalize(String name) {
        return name == null ? "" : name.trim();
    }

    private static String text(Cell cell) {
        if (cell == null) {
            return "";
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cell.getDateCellValue());
                }
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case STRING:
                return cell.getStringCellValue().trim();
            default:
                return "";
        }
    }
}
