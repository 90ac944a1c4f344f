/*
 * Picks the import service from the file path's ending: paths ending in xls or xlsx get the Excel
 * service, and any other path gets the CSV service.
 */
package kd.epm.epdm.business.importscheme;

import kd.bos.entity.cache.IAppCache;

public class EPDMImportServiceFactory {


    public static EPDMAbstractImportService buildEPDMImportService(IAppCache appCache, Object schemeId, String filePath,
                                                                   long logId) {
        if (!filePath.endsWith(EPDMImportSchemeHelper.XLS) && !filePath.endsWith(EPDMImportSchemeHelper.XLSX)) {
            return new EPDMImportCSVService(appCache, schemeId, logId);
        }
        return new EPDMImportExcelService(appCache, schemeId, logId);
    }
}
