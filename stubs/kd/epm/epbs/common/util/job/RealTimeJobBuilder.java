// Stand-in for the EPBS base module's RealTimeJobBuilder: builds a real-time job with its progress page, and reads a real-time job's context and fed-back result.
package kd.epm.epbs.common.util.job;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.JobFormInfo;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.UserUtils;

public final class RealTimeJobBuilder {

    /** Form showing the progress of a real-time job. */
    public static final String PROGRESS_FORM = "sch_taskprogress";

    /** Job parameter holding the serialised context (see ObjectSerialUtil.toByteSerialized). */
    public static final String PARAM_CTX = "PARAM_CTX";
    /** Key of the task's fed-back custom data holding its result. */
    public static final String RESULT = "result";
    public static final String STATUS_COMPLETED = "COMPLETED";

    private String jobTitle = "";
    private boolean showClose;
    private boolean canStop = true;
    private boolean canBackground = true;
    private String taskClassName;
    private Object context;
    private int timeOut = 3600;
    private final Map<String, Object> customParams = new HashMap<>();

    public RealTimeJobBuilder() {
    }

    public RealTimeJobBuilder setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
        return this;
    }

    public RealTimeJobBuilder setShowClose(boolean showClose) {
        this.showClose = showClose;
        return this;
    }

    public RealTimeJobBuilder setCanStop(boolean canStop) {
        this.canStop = canStop;
        return this;
    }

    public RealTimeJobBuilder setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
        return this;
    }

    public RealTimeJobBuilder setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
        return this;
    }

    /** The (Serializable) context the task reads with {@link #getContext(Map)}. */
    public RealTimeJobBuilder setContext(Object context) {
        this.context = context;
        return this;
    }

    public RealTimeJobBuilder addCustomParams(String key, Object value) {
        customParams.put(key, value);
        return this;
    }

    /** Seconds the progress page waits for the job. */
    public RealTimeJobBuilder setTimeOut(int timeOut) {
        this.timeOut = timeOut;
        return this;
    }

    /** The job to run: the task class with the serialised context and the custom parameters. */
    public JobInfo buildJobInfo(String appId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setName(jobTitle);
        Map<String, Object> params = new HashMap<>(customParams);
        if (context != null) {
            params.put(PARAM_CTX, ObjectSerialUtil.toByteSerialized(context));
        }
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        return jobInfo;
    }

    /**
     * Starts the job and opens its progress page from the plugin's view; the page carries the job
     * ("sch_clientjobinfo") and the task id ("taskid"), and calls back when closed.
     */
    public String showForm(AbstractFormPlugin plugin, CloseCallBack closeCallBack) {
        IFormView view = plugin.getView();
        JobInfo jobInfo = buildJobInfo(view.getFormShowParameter().getServiceAppId());
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        formInfo.setCaption(jobTitle);
        formInfo.setCloseCallBack(closeCallBack);
        formInfo.setCanBackground(canBackground);
        formInfo.setCanStop(canStop);
        formInfo.setTimeout(timeOut);
        formInfo.setParentPageId(view.getPageId());
        formInfo.setRootPageId(view.getFormShowParameter().getRootPageId());

        String taskId = JobClient.dispatch(jobInfo);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PROGRESS_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(jobTitle);
        parameter.getCustomParams().putAll(customParams);
        parameter.setCustomParam("sch_clientjobinfo", formInfo);
        parameter.setCustomParam("taskid", taskId);
        parameter.setCustomParam("showclose", showClose);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
        return taskId;
    }

    /** The context object the job was started with. */
    public static Object getContext(Map<String, Object> jobParams) {
        Object ctx = jobParams == null ? null : jobParams.get(PARAM_CTX);
        return ctx instanceof String ? ObjectSerialUtil.deSerializedBytes((String) ctx) : ctx;
    }

    public static boolean isCompleted(TaskInfo taskInfo) {
        return taskInfo != null && STATUS_COMPLETED.equalsIgnoreCase(String.valueOf(taskInfo.getStatus()));
    }

    /** The "result" entry of the custom data the task fed back. */
    public static Object getResultData(TaskInfo taskInfo) {
        return taskInfo == null ? null : resultOf(taskInfo.getData());
    }

    /** The "result" entry from the data returned when the task's progress page closes. */
    public static Object getResultData(Map<String, Object> returnData) {
        if (returnData == null) {
            return null;
        }
        if (returnData.containsKey(RESULT)) {
            return returnData.get(RESULT);
        }
        Object taskInfo = returnData.get("taskinfo");
        if (taskInfo instanceof TaskInfo) {
            return getResultData((TaskInfo) taskInfo);
        }
        if (taskInfo instanceof String) {
            Map<?, ?> info = JSON.parseObject((String) taskInfo, Map.class);
            return info == null ? null : resultOf(info.get("data"));
        }
        return resultOf(returnData.get("data"));
    }

    private static Object resultOf(Object data) {
        Object parsed = data instanceof String ? JSON.parse((String) data) : data;
        return parsed instanceof Map ? ((Map<?, ?>) parsed).get(RESULT) : null;
    }
}
