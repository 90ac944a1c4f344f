/*
 * Tests the background query export by dispatching its handler as a scheduled job against a saved
 * sales query design, then reading back the produced file and the analysis log. The export helper
 * builds the job parameters and returns the task record. These parameters are a page size of 2
 * against a total of 3, a serialized filter, and a log configuration carrying the output format
 * and the #0.00 precision. The test runs a CSV export first and then an xlsx export of the same
 * analysis. The second run's log assertions therefore count on the entry left by the first.
 */
package kd.epm.epdm.business.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.trace.TraceDataHelperTest;

/** The schedule runs the background export of a saved query, page by page, into a CSV or Excel file. */
class QueryRealTimeExportHandlerTest extends HostTest {

    /**
     * A page size of 2 with a total of 3 makes the handler fetch two pages, so the three expected
     * rows show that paging neither drops nor repeats the last row. The filter forg != B is
     * serialized into qfilter_key, so only A and C rows may appear.
     */
    private static TaskInfo export(long analysis, String format) {
        JobInfo job = new JobInfo();
        job.setTaskClassname("kd.epm.epdm.business.analytics.QueryRealTimeExportHandler");
        job.setParams(map("pageId", "page1", "analysis", analysis, "number", "Q_SALES", "name", "销售查询",
                "pageSize", 2, "total", 3,
                "qfilter_key", QueryDesignerControlHelper.getQFiltersToSeria(new QFilter[]{new QFilter("forg", "!=", "B")}),
                "logCfg", map("session", "page1", "creatorid", 1L, "analysis", analysis, "format", format, "precision", "#0.00")));
        // The task is read straight after dispatch, so the assertions below expect the job to have
        // finished by the time queryTask returns.
        return JobClient.queryTask(JobClient.dispatch(job));
    }

    @Test
    void backgroundExportWritesTheQueryRowsAndFeedsBackTheFile() throws Exception {
        // The draft is built from the sales model seeded by QueryDesignerControlHelperTest;
        // number, name and status are set before saving because the result file name is expected
        // to start with the number.
        DynamicObject analysis = QueryDesignerControlHelper.saveDraft(
                QueryDesignerControlHelperTest.salesDesign(QueryDesignerControlHelperTest.seedSalesModel()), 0L, false, false);
        analysis.set("number", "Q_SALES");
        analysis.set("name", "销售查询");
        analysis.set("status", "1");
        SaveServiceHelper.save(new DynamicObject[]{analysis});
        long id = analysis.getLong("id");

        TaskInfo csv = export(id, "csv");
        // The failure message is passed as the assertion message so that a failed job shows its
        // error.
        assertEquals(TaskInfo.COMPLETED, csv.getStatus(), csv.getFailureMessage());
        assertEquals(100, csv.getProgress());
        String csvUrl = (String) csv.getCustomData().get("fileUrl");
        // The expected CSV starts with a UTF-8 byte order mark, ends each line with CRLF and
        // prints amounts with two decimals as the #0.00 precision asks.
        assertEquals("\uFEFF组织,金额\r\nA,100.00\r\nA,20.00\r\nC,5.00\r\n",
                new String(QueryAnalysisExportHelperTest.read(csvUrl), StandardCharsets.UTF_8));
        DynamicObject log = QueryServiceHelper.queryOne("epdm_analysis_log", "exportstatus,isexport,resfile",
                new QFilter("analysis", "=", id).toArray());
        // Export status 2 and isexport mark the log as done; resfile holds name|url entries whose
        // name starts with the query number.
        assertEquals("2", log.getString("exportstatus"));
        assertTrue(log.getBoolean("isexport"));
        assertTrue(log.getString("resfile").startsWith("Q_SALES_") && log.getString("resfile").endsWith("|" + csvUrl));

        TaskInfo excel = export(id, "xlsx");
        assertEquals(TaskInfo.COMPLETED, excel.getStatus(), excel.getFailureMessage());
        List<List<String>> sheet = TraceDataHelperTest.readSheet((String) excel.getCustomData().get("fileUrl"));
        // The sheet may hold rows above the header, so the data is compared from the row after the
        // header to the end.
        int header = sheet.indexOf(List.of("组织", "金额"));
        assertEquals(List.of(List.of("A", "100.00"), List.of("A", "20.00"), List.of("C", "5.00")), sheet.subList(header + 1, sheet.size()));
        String excelUrl = (String) excel.getCustomData().get("fileUrl");
        // After the second export the log's resfile lists both files, comma separated, newest
        // first: the xlsx entry, then the earlier csv entry.
        String[] files = QueryServiceHelper.queryOne("epdm_analysis_log", "resfile",
                new QFilter("analysis", "=", id).toArray()).getString("resfile").split(",");
        assertEquals(2, files.length);
        assertTrue(files[0].endsWith("|" + excelUrl) && files[1].endsWith("|" + csvUrl));
    }
}
