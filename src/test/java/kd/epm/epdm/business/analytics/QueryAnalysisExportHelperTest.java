/*
 * Exports a saved sales query through normalExport and reads back what it produced. The first test
 * checks a CSV with a number pattern, the export log, and an xlsx without a pattern. It also
 * checks that a large row count is handed to a background job instead of producing a file. The
 * second test checks that digit-only text codes keep their leading zeros. Each export's file is
 * found through the download URL placed in the page cache.
 */
package kd.epm.epdm.business.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.trace.TraceDataHelperTest;

class QueryAnalysisExportHelperTest extends HostTest {

    @Test
    void queryRowsAreExportedToCsvAndExcel() throws Exception {
        // The draft becomes a published analysis with a number, which later prefixes the result
        // file name.
        DynamicObject analysis = QueryDesignerControlHelper.saveDraft(
                QueryDesignerControlHelperTest.salesDesign(QueryDesignerControlHelperTest.seedSalesModel()), 0L, false, false);
        analysis.set("number", "Q_SALES");
        analysis.set("name", "销售查询");
        analysis.set("status", "1");
        SaveServiceHelper.save(new DynamicObject[]{analysis});
        FormView list = new FormView(new FormShowParameter(), null);
        FormView view = new FormView(new FormShowParameter(), null, list);
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(view);

        // Row count 4 and pattern "#0.00": the whole result fits in one file, and amounts get two
        // decimals.
        QueryAnalysisExportHelper.normalExport(plugin, view, view.getPageId(), analysis, 4, "#0.00", "csv");
        String csv = new String(read(view.getPageCache().get(POIUtils.DOWNLOAD_URL_KEY)), StandardCharsets.UTF_8);
        // A UTF-8 byte order mark precedes the header and lines end with CRLF. Account 1002 is
        // filtered out, leaving four rows by amount descending.
        assertEquals("\uFEFF组织,金额\r\nA,100.00\r\nB,30.00\r\nA,20.00\r\nC,5.00\r\n", csv);
        DynamicObject log = QueryServiceHelper.queryOne("epdm_analysis_log", "exportstatus,isexport,resfile,anumber",
                new QFilter("analysis", "=", analysis.getLong("id")).toArray());
        // The log records export status "2" and a file name that begins with the analysis number.
        assertEquals("2", log.getString("exportstatus"));
        assertTrue(log.getString("resfile").startsWith("Q_SALES_"));

        // With no pattern, the xlsx keeps ten decimal places, as the amount column shows.
        QueryAnalysisExportHelper.normalExport(plugin, view, view.getPageId(), analysis, 4, null, "xlsx");
        List<List<String>> sheet = TraceDataHelperTest.readSheet(view.getPageCache().get(POIUtils.DOWNLOAD_URL_KEY));
        // The header row is found by its content because the sheet may hold rows above it.
        int header = sheet.indexOf(List.of("组织", "金额"));
        assertEquals(List.of("A", "B", "A", "C"), sheet.subList(header + 1, sheet.size()).stream().map(r -> r.get(0)).toList());
        assertEquals(List.of("100.0000000000", "30.0000000000"), sheet.subList(header + 1, header + 3).stream()
                .map(r -> r.get(1)).toList());

        // more rows than a page: handed to the background export task, in pages of 50000 beyond 100000 rows
        QueryAnalysisExportHelper.normalExport(plugin, view, view.getPageId(), analysis, 120000, null, "csv");
        // The last shown form is the progress form, whose custom parameter carries the scheduled
        // job.
        FormShowParameter progress = view.getShownForms().get(view.getShownForms().size() - 1);
        JobFormInfo job = SerializationUtils.fromJsonString(progress.getCustomParam("sch_clientjobinfo"), JobFormInfo.class);
        assertEquals(QueryRealTimeExportHandler.class.getName(), job.getJobInfo().getTaskClassname());
        // 120000 rows are split into pages of 50000 for the job, and the total is passed along.
        assertEquals(50000, ((Number) job.getJobInfo().getParams().get("pageSize")).intValue());
        assertEquals(120000, ((Number) job.getJobInfo().getParams().get("total")).intValue());
    }

    @Test
    void numericLookingTextCodesKeepTheirLeadingZerosInCsv() throws Exception {
        DynamicObject analysis = QueryDesignerControlHelper.saveDraft(
                QueryDesignerControlHelperTest.salesDesign(QueryDesignerControlHelperTest.seedSalesModel()), 0L, false, false);
        analysis.set("status", "1");
        SaveServiceHelper.save(new DynamicObject[]{analysis});
        // Org C becomes the digit string "007" directly in the table.
        sql("epm.epdm", "update t_sales set forg = '007' where forg = 'C'");
        FormView view = new FormView(new FormShowParameter(), null, new FormView(new FormShowParameter(), null));
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(view);

        QueryAnalysisExportHelper.normalExport(plugin, view, view.getPageId(), analysis, 4, "#0.00", "csv");

        String csv = new String(read(view.getPageCache().get(POIUtils.DOWNLOAD_URL_KEY)), StandardCharsets.UTF_8);
        // 007 is written as is, not turned into 7.
        assertEquals("\uFEFF组织,金额\r\nA,100.00\r\nB,30.00\r\nA,20.00\r\n007,5.00\r\n", csv);
    }

    /**
     * Takes the key after the first "id=" in the URL and reads that file from the temp file cache
     * in full.
     */
    static byte[] read(String url) throws Exception {
        TempFileCacheDownloadable files = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream in = files.get("tempfile", url.substring(url.indexOf("id=") + 3)).getInputStream()) {
            return in.readAllBytes();
        }
    }
}
