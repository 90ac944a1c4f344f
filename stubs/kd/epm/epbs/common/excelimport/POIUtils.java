// Stand-in for the EPBS base module's POIUtils: saves workbooks as temporary files and hands their url to the page.
package kd.epm.epbs.common.excelimport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IFormView;

public final class POIUtils {

    /** Page cache key under which downloadFile leaves the url for the page to fetch. */
    public static final String DOWNLOAD_URL_KEY = "epbs_download_url";

    private POIUtils() {
    }

    /** Writes the workbook (xlsx) to the temporary file cache and returns the download url. */
    public static String writeFile(Workbook workbook, String fileName, int timeoutSeconds) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            workbook.write(out);
        } finally {
            if (workbook instanceof SXSSFWorkbook) {
                ((SXSSFWorkbook) workbook).dispose();
            }
            workbook.close();
        }
        String name = fileName.toLowerCase().endsWith(".xlsx") ? fileName : fileName + ".xlsx";
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, out.toByteArray(), timeoutSeconds);
    }

    /** Asks the page to download the file at the url (kept in the page cache under {@link #DOWNLOAD_URL_KEY}). */
    public static void downloadFile(IFormView view, String url) {
        if (view != null && url != null) {
            view.getPageCache().put(DOWNLOAD_URL_KEY, url);
        }
    }
}
