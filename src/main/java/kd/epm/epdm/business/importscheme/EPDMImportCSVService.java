/*
 * Reads a stored attachment as UTF-8 text line by line, splits each line on commas into a
 * zero-based column map, and passes each row to the caller's consumer in file order.
 */
package kd.epm.epdm.business.importscheme;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.epm.epbs.common.util.ThrowableHelper;

import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;

/**
 * @Description CSV导入
 */
public class EPDMImportCSVService extends EPDMAbstractImportService{

    public EPDMImportCSVService(IAppCache appCache, Object importSchemeId, long importLogId) {
        super(appCache, importSchemeId, importLogId);
    }

    @Override
    public void resolveFile(String filePath, String sheet, Consumer<EPDMImportData> consumerRow) {
        // Zero-based count over every line read, so a header line, if present, is row 0.
        int row = 0;
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (
            InputStream inputStream = service.getInputStream(filePath);
            InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader bf = new BufferedReader(reader);
        ) {
            String line;
            // 按行读取字符串
            while ((line = bf.readLine()) != null) {
                // String.split drops trailing empty fields, so "a,b,," gives two entries, while an
                // empty line gives one empty entry.
                String[] rowData = line.split(",");
                Map<Integer, String> colValueMap = new HashMap<>(rowData.length);
                for (int i = 0; i < rowData.length; i++) {
                    colValueMap.put(i, rowData[i]);
                }

                EPDMImportData importData = new EPDMImportData();
                importData.setRowIndex(row);
                importData.setData(colValueMap);

                // The consumer runs before the next line is read, and anything it throws ends the
                // loop and is wrapped below.
                consumerRow.accept(importData);
                row++;
            }
        } catch (Exception ex) {
            // This exception type is reported as an expired file cache to re-upload; other
            // failures become a message built from their cause.
            if (ex instanceof NotOfficeXmlFileException) {
                throw new KDBizException(ResManager.loadKDString("文件缓存已过期，请重新上传使用。", "EPDMImportCSVService_1", "epm-epml-business"));
            }
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
        }
    }

}
