// Stand-in for the EPBS base module's ScheduleUtil: schedule plans (sch_schedule) of schedule jobs (sch_job).
package kd.epm.epbs.common.util;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public final class ScheduleUtil {

    public static final String SCHEDULE_ENTITY = "sch_schedule";
    public static final String JOB_ENTITY = "sch_job";

    private ScheduleUtil() {
    }

    /** Id of the schedule plan whose job has the number, or null. */
    public static String getScheduleIdByJobNumber(String jobNumber) {
        DynamicObject job = QueryServiceHelper.queryOne(JOB_ENTITY, "id", new QFilter("number", "=", jobNumber).toArray());
        if (job == null) {
            return null;
        }
        DynamicObject schedule = QueryServiceHelper.queryOne(SCHEDULE_ENTITY, "id",
                new QFilter("job", "=", job.get("id")).toArray());
        return schedule == null ? null : D.s(schedule.get("id"));
    }

    /** Parameter opening the schedule plan form: the existing plan, or a new plan for the job. */
    public static BillShowParameter openSchedulePage(Object scheduleId, String scheduleName, JobInfo jobInfo, CloseCallBack closeCallBack) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(SCHEDULE_ENTITY);
        parameter.setCaption(scheduleName);
        if (scheduleId != null) {
            parameter.setPkId(scheduleId);
            parameter.setStatus(OperationStatus.EDIT);
        } else {
            parameter.setStatus(OperationStatus.ADDNEW);
        }
        if (jobInfo != null) {
            parameter.setCustomParam("jobinfo", jobInfo);
        }
        if (scheduleName != null) {
            parameter.setCustomParam("schedulename", scheduleName);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        return parameter;
    }

    public static void deleteSchedule(List<String> scheduleIds) {
        if (CollectionUtils.isNotEmpty(scheduleIds)) {
            DeleteServiceHelper.delete(SCHEDULE_ENTITY, new QFilter("id", "in", scheduleIds).toArray());
        }
    }
}
