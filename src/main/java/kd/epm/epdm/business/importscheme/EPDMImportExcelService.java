/*
 * Streams an Excel attachment through the platform ExcelReader, using an anonymous SheetHandler
 * that forwards rows of the requested sheet only. Each forwarded row carries the row number
 * reported by the parser and its column-index-to-text map. Rows with empty data are dropped, so
 * row indexes can have gaps. Failures are wrapped in KDBizException as in the CSV service.
 */
package kd.epm.epdm.business.importscheme;

import java.io.InputStream;
import java.util.Map;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;

/**
 * @Description Excel导入
 */
public class EPDMImportExcelService extends EPDMAbstractImportService{

    public EPDMImportExcelService(IAppCache appCache, Object importSchemeId, long importLogId) {
        super(appCache, importSchemeId, importLogId);
    }

    @Override
    public void resolveFile(String filePath, String sheet, Consumer<EPDMImportData> consumerRow) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader reader = new ExcelReader();
        try (InputStream inputStream = service.getInputStream(filePath)) {
            SheetHandler sheetHandler = new SheetHandler() {
                @Override
                public void handleRow(ParsedRow parsedRow) {
                    // 先判断sheet，跳过不需要的sheet
                    String sheetName = parsedRow.getSheetName();
                    // Rows from every other sheet return without reaching the consumer.
                    if (!sheetName.equals(sheet)) {
                        return;
                    }
                    // Row number as the parser reports it, under the setReadOriginalNum setting
                    // applied before reading.
                    int rowNum = parsedRow.getRowNum();
                    Map<Integer, String> data = parsedRow.getData();
                    // Empty rows are skipped, so the consumer may see row 3 followed by row 5.
                    if (MapUtils.isNotEmpty(data)) {
                        EPDMImportData importData = new EPDMImportData();
                        importData.setRowIndex(rowNum);
                        importData.setData(data);
                        consumerRow.accept(importData);
                    }
                }
                @Override
                public boolean isInterrupt() {
                    // Returns true whenever the handler's current sheet, from the inherited
                    // getSheetName, equals the requested sheet.
                    return getSheetName().equals(sheet);
                }
            };
            // Set before read so it applies to every row the reader parses.
            sheetHandler.setReadOriginalNum(Boolean.TRUE);
            reader.read(inputStream, sheetHandler);
        } catch (Exception ex) {
            if (ex instanceof NotOfficeXmlFileException) {
                // Same expired-cache message as the CSV service, with its own resource key.
                throw new KDBizException(ResManager.loadKDString("文件缓存已过期，请重新上传使用。", "EPDMImportExcelService_1", "epm-epml-business"));
            }
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
        }
    }

}
