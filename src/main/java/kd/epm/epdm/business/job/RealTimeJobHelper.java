/*
 * Builds a real-time scheduler job from a form plugin's context and opens a modal progress form
 * that runs it. Both createTask overloads end in the map-based one. That overload reads optional
 * settings from the config map (ctx, jobTitle, callBack, background, stop, timeout, formId). It
 * fills a JobInfo with job parameters and the current user, language and org, wraps it in a
 * JobFormInfo and hands it to dispatch. dispatch writes that JobFormInfo as JSON into the form's
 * custom parameters and attaches the plugin's close callback, so the plugin hears back when the
 * progress form closes.
 */
package kd.epm.epdm.business.job;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * 实时任务
 *
 */
public class RealTimeJobHelper {

    /**
     * Job parameter key that holds the byte-serialized "ctx" value taken from the config map.
     */
    public static final String PARAM_CTX = "PARAM_CTX";

    /**
     * 调度任务进度条表单
     */
    public final static String FormId = "sch_taskprogress";

    /**
     * Map-based entry point. config may be null, and then every setting takes its default: empty
     * title and callback, background and stop allowed, timeout 3600 and form sch_taskprogress.
     * customParams may also be null; when given, they are copied into both the job parameters and
     * the progress form's parameters.
     */
    public static void createTask(AbstractFormPlugin plugin, Map<String, Object> config, String taskClassName,
                                  Map<String, Object> customParams){

        JobInfo jobInfo = new JobInfo();

        IFormView view = plugin.getView();
        jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        // A fresh random id is drawn on each call, so repeated calls create separate jobs.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskClassName);
        String jobTitle="";
        if (null != config && !StringUtils.isEmpty(D.s(config.get("jobTitle")))) {
        	jobTitle = D.s(config.get("jobTitle"));
        }
        jobInfo.setName(jobTitle);

        Map<String, Object> params = new HashMap<>();

        // ctx is included only when its key is present, and it is serialized to bytes before being
        // stored under PARAM_CTX.
        if (null != config && config.containsKey("ctx")) {
            Object remoteCtx = config.get("ctx");
            params.put(PARAM_CTX, ObjectSerialUtil.toByteSerialized(remoteCtx));
        }
        // Custom parameters are added after PARAM_CTX, so a custom entry with that key replaces
        // the serialized context.
        if (null != customParams) {
            params.putAll(customParams);
        }
        // Client and IP are written last, so they override any custom parameters with the same
        // names.
        params.put("loginClient", RequestContext.get().getClient());
        params.put("loginClientIP", RequestContext.get().getLoginIP());

        jobInfo.setParams(params);
        
        //设置语言
        jobInfo.setRunByLang(Lang.get());
        //设置用户
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        //设置组织id
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);

        // CloseCallBack
		String callBack="";
		if (null != config && !StringUtils.isEmpty(D.s(config.get("callBack")))) {
			callBack = D.s(config.get("callBack"));
		}
        // With no callBack configured, the callback is registered with an empty action id.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, callBack);
        clientJobInfo.setCloseCallBack(closeCallBack);

        //canbackground
        if (null != config && config.containsKey("background")) {
            clientJobInfo.setCanBackground(D.x(config.get("background")));
        } else {
            clientJobInfo.setCanBackground(true);
        }

        //canstop
        if (null != config && config.containsKey("stop")) {
            clientJobInfo.setCanStop(D.x(config.get("stop")));
        } else {
            clientJobInfo.setCanStop(true);
        }

        //timeout
        int timeOut = 60 * 60;
        // A configured timeout replaces the default 60 * 60 = 3600 only when the value read from
        // it is above zero. For example, 0 or -5 keep 3600, while 1800 gives 1800.
        if (null != config && config.containsKey("timeout")) {
            timeOut = D.i(config.get("timeout")) > 0 ? D.i(config.get("timeout")) : timeOut;
        }
        clientJobInfo.setTimeout(timeOut);

        //page ID
        clientJobInfo.setParentPageId(view.getPageId());

        // A non-empty formId opens that form instead of the default progress form
        // sch_taskprogress.
        if (null != config && !StringUtils.isEmpty(D.s(config.get("formId")))) {
        	dispatch(clientJobInfo, view, customParams,D.s(config.get("formId")));
        }else{
            dispatch(clientJobInfo, view, customParams,FormId);
        }

    }

    /**
     * 异步任务，关闭后回调，默认参数准备
     *
     * @param plugin 表单插件,必填
     * @param ctx    远程任务数据,必填
     * @param jobTitle    进度条界面显示的任务标题。
     * @param taskClassName  异步任务的类name,必填
     * @param callBack  进度条界面关闭后的回调标识
     * @param customParams  任务需要的自定义参数
     * @param formId  进度条界面的formId，为空时使用默认界面
     */
    public static void createTask(AbstractFormPlugin plugin, Object ctx, String jobTitle, String taskClassName,
    		String callBack,Map<String, Object> customParams, String formId) {
    	// Packs the positional arguments into a config map with four keys. background, stop and
    	// timeout are absent, so the map-based overload applies their defaults.
    	Map<String, Object> config=new HashMap<String, Object>(4);
        config.put("ctx", ctx);
        config.put("jobTitle", jobTitle);
        config.put("callBack", callBack);
        config.put("formId", formId);
        createTask(plugin, config, taskClassName, customParams);
    }
    
	
	/**
	 * Opens formId modally as the progress view for jobFormInfo. The root and parent page ids come
	 * from the calling view, so the form is nested under it.
	 */
	public static void dispatch(JobFormInfo jobFormInfo, IFormView view, Map<String, Object> customParams,String formId) {

        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        jobFormInfo.setParentPageId(view.getPageId());

        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The caption comes first from an explicit caption on jobFormInfo, then from the job name;
        // with neither, the form keeps its own caption.
        if (StringUtils.isNotBlank(jobFormInfo.getCaption())) {
            showParameter.setCaption(jobFormInfo.getCaption());
        } else if (StringUtils.isNotBlank(jobFormInfo.getJobInfo().getName())) {
            showParameter.setCaption(jobFormInfo.getJobInfo().getName());
        }

        if (MapUtils.isNotEmpty(customParams)) {
            showParameter.getCustomParams().putAll(customParams);
        }
        // ServiceAppId is put after the custom parameters, so it overrides a custom entry with
        // that key.
        showParameter.getCustomParams().put("ServiceAppId", view.getFormShowParameter().getServiceAppId());

        //job info
        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        // The whole JobFormInfo travels to the progress form as JSON under the key
        // sch_clientjobinfo.
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);

        // Attaching the close callback carried by jobFormInfo is what routes the form's closing
        // back to the plugin.
        showParameter.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(showParameter);
    }
}
