/*
 * Checks that RealTimeJobHelper.createTask opens a progress page carrying a serialized job
 * description, and that the described job can be dispatched and completed. The first call uses the
 * argument-list overload and its defaults. The second call passes a config map that overrides the
 * timeout, the stop and background flags and the page form id. Both calls show pages on the same
 * view.
 */
package kd.epm.epdm.business.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.JobFormInfo;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.balance.RealTimeJobBalanceComputePlanHandler;

class RealTimeJobHelperTest extends HostTest {

    @Test
    void createTaskOpensTheProgressPageWithARunnableJob() {
        FormShowParameter own = new FormShowParameter();
        own.setServiceAppId("epdm");
        // The view is built over a show parameter whose service app id is epdm, and both the
        // page's ServiceAppId parameter and the job's app id are expected to carry that value.
        FormView view = new FormView(own, null);
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        plugin.setView(view);
        // An empty context must still come back equal after being packed into the job parameters
        // and read out again by RealTimeJobBuilder.getContext.
        LinkedHashMap<Long, List<Object>> ctx = new LinkedHashMap<>();

        RealTimeJobHelper.createTask(plugin, ctx, "余额计算进度", RealTimeJobBalanceComputePlanHandler.class.getName(),
                "CB_BALANCE", map("progress", 9L), null);

        FormShowParameter page = view.getShownForms().get(0);
        assertEquals("sch_taskprogress", page.getFormId());
        assertEquals("余额计算进度", page.getCaption());
        assertEquals(ShowType.Modal, page.getOpenStyle().getShowType());
        assertEquals("CB_BALANCE", page.getCloseCallBack().getActionId());
        assertEquals("epdm", page.getCustomParams().get("ServiceAppId"));
        assertEquals(9L, page.getCustomParams().get("progress"));
        JobFormInfo info = SerializationUtils.fromJsonString((String) page.getCustomParams().get("sch_clientjobinfo"), JobFormInfo.class);
        // 3600 is the timeout when none is given, and stopping and running in the background are
        // both allowed by default.
        assertEquals(3600, info.getTimeout());
        assertTrue(info.isCanStop() && info.isCanBackground());
        assertEquals(view.getPageId(), info.getParentPageId());
        JobInfo job = info.getJobInfo();
        assertEquals("epdm", job.getAppId());
        assertEquals(ctx, RealTimeJobBuilder.getContext(job.getParams()));

        // The job is dispatched and its task queried straight away, and the task is expected to be
        // completed already; for this empty context the handler reports an empty result map.
        TaskInfo task = JobClient.queryTask(JobClient.dispatch(job));
        assertEquals(TaskInfo.COMPLETED, task.getStatus());
        assertEquals(Map.of(), RealTimeJobBuilder.getResultData(task));

        Map<String, Object> config = map("ctx", ctx, "jobTitle", "导出", "timeout", 120, "stop", false, "background", false,
                "formId", "epdm_progress");
        RealTimeJobHelper.createTask(plugin, config, RealTimeJobBalanceComputePlanHandler.class.getName(), null);
        // The view keeps the earlier page, so the page from this second call sits at index 1.
        page = view.getShownForms().get(1);
        assertEquals("epdm_progress", page.getFormId());
        info = SerializationUtils.fromJsonString((String) page.getCustomParams().get("sch_clientjobinfo"), JobFormInfo.class);
        assertEquals(120, info.getTimeout());
        assertFalse(info.isCanStop() || info.isCanBackground());
    }
}
