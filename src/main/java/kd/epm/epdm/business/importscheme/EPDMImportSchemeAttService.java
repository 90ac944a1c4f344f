/*
 * Reads the first attachment of an import scheme and turns its contents into dropdown options: one
 * per sheet for Excel files, or one per title-row cell for Excel and comma-separated text files.
 * Both public methods open the file from the attachment file service through
 * EPDMImportSchemeHelper and read it in place. They return an empty list when there is no
 * attachment or when certain inputs are missing or unusable. Read and parse failures are rethrown
 * as KDBizException, with a dedicated message when the stream is not an Office XML file.
 */
package kd.epm.epdm.business.importscheme;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.field.ComboItem;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class EPDMImportSchemeAttService {

    /**
     * Only element 0 is ever read, and its file record is expected under "fbasedataid".
     */
    private final DynamicObjectCollection attachment;

    public EPDMImportSchemeAttService(DynamicObjectCollection attachment) {
        this.attachment = attachment;
    }

    /**
     * Each sheet becomes one combo item whose caption and value are both the sheet name. Types
     * other than "xls" and "xlsx" yield an empty list.
     */
    public List<ComboItem> analyzeSheetComboItems() {
        List<ComboItem> comboItems = Lists.newArrayList();
        if (CollectionUtils.isEmpty(attachment)) {
            return comboItems;
        }
        DynamicObject dynamicObject = attachment.get(0);

        DynamicObject baseData = dynamicObject.getDynamicObject("fbasedataid");
        if (null == baseData) {
            return comboItems;
        }

        String type = baseData.getString("type");

        // 获取构建工作簿的方法
        Function<InputStream, Workbook> buildWorkBookAction;
        // The comparison is case-sensitive, so "XLS" falls through to the empty result.
        if ("xls".equals(type)) {
            buildWorkBookAction = this::getHSSFWorkbook;
        } else if ("xlsx".equals(type)) {
            buildWorkBookAction = this::getXSSFWorkbook;
        } else {
            return comboItems;
        }

        String url = baseData.getString("url");

        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = EPDMImportSchemeHelper.fileInputStream(url, service);
             Workbook workBook = buildWorkBookAction.apply(inputStream)) {
            Iterator<Sheet> sheetIterator = workBook.sheetIterator();
            sheetIterator.forEachRemaining(sheet -> {
                String sheetName = sheet.getSheetName();
                comboItems.add(new ComboItem(new LocaleString(sheetName), sheetName));
            });
        } catch (Exception ex) {
            // EPDMImportException messages are passed through unchanged. Every other exception is
            // reduced to a first-cause summary built with the argument 30.
            if (ex instanceof NotOfficeXmlFileException) {
                throw new KDBizException(
                        ResManager.loadKDString("文件缓存已过期，请重新上传使用。",
                                "EPDMImportSchemeAttService_1",
                                "epm-epml-business"));
            } else if (ex instanceof EPDMImportException) {
                throw new KDBizException(ex.getMessage());
            }
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
        }
        return comboItems;
    }

    /**
     * startRow is 1-based. startCol is written in the file's own column notation and is validated
     * and parsed by the helper according to the file type. A blank startCol or an invalid startCol
     * gives an empty list.
     */
    public List<ComboItem> analyzeColNameComboItems(String sheetName, String startCol, int startRow) {
        List<ComboItem> comboItems = Lists.newArrayList();
        if (CollectionUtils.isEmpty(attachment)) {
            return comboItems;
        }
        if (StringUtils.isEmpty(startCol)) {
            return comboItems;
        }


        DynamicObject dynamicObject = attachment.get(0);
        DynamicObject baseData = dynamicObject.getDynamicObject("fbasedataid");
        String type = baseData.getString("type");
        String url = baseData.getString("url");

        // 判断开始列入参是否规范
        if (!EPDMImportSchemeHelper.startColCheck(startCol, type)) {
            return comboItems;
        }

        int IntStartCol = EPDMImportSchemeHelper.parseIntCol(startCol, type);

        // 索引从0开始
        int titleRow = startRow - 1;
        int titleStartCol = IntStartCol - 1;

        // xls、xlsx 与 csv 获取列名方式不一样
        FileService service = FileServiceFactory.getAttachmentFileService();
        if ("xls".equals(type) || "xlsx".equals(type)) {
            // 未指定sheet时不解析
            if (null == sheetName) {
                return comboItems;
            }
            try (InputStream inputStream = EPDMImportSchemeHelper.fileInputStream(url, service)) {
                ExcelReader reader = new ExcelReader();
                SheetHandler sheetHandler = new SheetHandler() {
                    @Override
                    public void handleRow(ParsedRow parsedRow) {
                        // Only the requested sheet's title row contributes items. Rows from other
                        // sheets and other rows are ignored.
                        if (parsedRow.getSheetName().equals(sheetName) && titleRow == parsedRow.getRowNum()) {
                            Map<Integer, String> data = parsedRow.getData();
                            data.forEach((col, cellValue) -> {
                                // Cells to the left of the start column are skipped. A cell at
                                // zero-based column 2 is named from 3, so its value is that column
                                // name and its caption is the name followed by the cell text.
                                if (titleStartCol > col) {
                                    return;
                                }
                                String colName = EPDMImportSchemeHelper.convertToExcelColumnName(col + 1);
                                comboItems.add(new ComboItem(new LocaleString(colName + " " + cellValue), colName));
                            });
                        }
                    }

                    @Override
                    public boolean isInterrupt() {
                        return getSheetName().equals(sheetName);
                    }

                };
                sheetHandler.setReadOriginalNum(Boolean.TRUE);
                reader.read(inputStream, sheetHandler);
            } catch (Exception ex) {
                if (ex instanceof NotOfficeXmlFileException) {
                    throw new KDBizException(
                            ResManager.loadKDString("文件缓存已过期，请重新上传使用。",
                                    "EPDMImportSchemeAttService_1",
                                    "epm-epml-business"));
                }
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
            }
        } else {
            // Any type other than xls or xlsx is read as UTF-8 text and split on every comma.
            try (InputStream inputStream = EPDMImportSchemeHelper.fileInputStream(url, service)) {
                BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                String line = null;
                int i = 0;

                // The loop reads titleRow + 1 lines, so line ends up holding the title row. For
                // example, startRow 2 reads two lines and keeps the second. A shorter file leaves
                // line null and yields an empty list.
                while (i <= titleRow) {
                    line = bf.readLine();
                    i++;
                    if (line == null) {
                        break;
                    }
                }

                if (line == null) {
                    return comboItems;
                }
                String[] split = line.split(",");
                // Values here are 1-based column numbers rather than letters. For example,
                // titleStartCol 1 over "a,b,c" gives captions "2 b" and "3 c" with values "2" and
                // "3".
                for (i = titleStartCol; i < split.length; i++) {
                    int colName = i + 1;
                    comboItems.add(new ComboItem(new LocaleString(colName + " " + split[i]), colName + ""));
                }
            } catch (Exception ex) {
                if (ex instanceof NotOfficeXmlFileException) {
                    throw new KDBizException(
                            ResManager.loadKDString("文件缓存已过期，请重新上传使用。",
                                    "EPDMImportSchemeAttService_1",
                                    "epm-epml-business"));
                }
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
            }
        }
        return comboItems;
    }

    /**
     * Wraps the checked IOException so this method can serve as a Function, which cannot throw
     * checked exceptions.
     */
    private Workbook getHSSFWorkbook(InputStream inputStream) {
        try {
            return new HSSFWorkbook(inputStream);
        } catch (IOException e) {
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    /**
     * This is the same wrapping as for HSSF, but for the xlsx format.
     */
    private Workbook getXSSFWorkbook(InputStream inputStream) {
        try {
            return new XSSFWorkbook(inputStream);
        } catch (IOException e) {
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }
}
