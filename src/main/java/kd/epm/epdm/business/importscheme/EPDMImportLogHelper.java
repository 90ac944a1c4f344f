/*
 * Static helpers for the epdm_importlog entity. They create a log in RUNNING state, update its
 * process and one result field, check whether it is still running, and read its scheme or result
 * fields. Two further helpers open the log-detail and importing forms. The id returned by
 * insertNewLog is the logId the other helpers accept; openImportLogInfo resolves the scheme
 * through queryScheme before showing its form.
 */
package kd.epm.epdm.business.importscheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.common.constant.EPDMImportLogConstant;
import kd.epm.epdm.common.enums.ImportDBTypeEnum;

public class EPDMImportLogHelper {

    /**
     * Custom-parameter key under which the scheme id is passed to the log-detail form.
     */
    public final static String IMPORT_SCHEME = "importscheme";

    /**
     * 添加新的导入日志
     *
     * @return {@code long } 日志ID
     */
    public static long insertNewLog(long schemeId, EPDMImportLogConstant.ImportTypeEnum importType, List<ImportDBTypeEnum> dbTypes) {
        // Builds the log from the entity's metadata and saves it once, then reads its id after the
        // save.
        DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("epdm_importlog"));
        dynamicObject.set("scheme", schemeId);
        dynamicObject.set("type", importType.getNumber());
        dynamicObject.set("process", EPDMImportLogConstant.ProcessEnum.RUNNING.getNumber());
        // The creator is the user of the current request context.
        dynamicObject.set("creater", RequestContext.get().getCurrUserId());
        if (CollectionUtils.isNotEmpty(dbTypes)) {
            // Database types are stored as a JSON string only when the list is non-empty;
            // otherwise the field stays unset.
            dynamicObject.set("databaselinktype", JSONUtils.toString(dbTypes));
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return dynamicObject.getLong("id");
    }

    /**
     * 更新导入日志进度
     */
    public static void updateLogProcess(long logId, EPDMImportLogConstant.ProcessEnum process, String resultKey, String result) {
        // Loads the full log object so that only process and, optionally, one result field change
        // before it is saved again.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(logId, "epdm_importlog");
        dynamicObject.set("process", process.getNumber());
        // A null or empty result leaves whatever the field named by resultKey already held.
        if (StringUtils.isNotEmpty(result)) {
            dynamicObject.set(resultKey, result);
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    public static boolean isRunning(Object id) {
        // True only when a log with this id exists and its process is still RUNNING, so an unknown
        // id also gives false.
        QFBuilder qfBuilder = new QFBuilder("id", "=", id).and("process", "=", EPDMImportLogConstant.ProcessEnum.RUNNING.getNumber());
        return QueryServiceHelper.exists("epdm_importlog", qfBuilder.toArray());
    }


    /**
     * 查询导入方案
     *
     * @return {@code long }
     */
    public static long queryScheme(Object logId) {
        // logId is converted to long with IDUtils before filtering, so string or numeric ids both
        // work.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_importlog", "scheme", new QFilter[]{
                new QFilter("id", "=", IDUtils.toLong(logId))
        });
        return dynamicObject.getLong("scheme");
    }

    public static DynamicObject getLogInfo(Object logId) {
        // Copies the shared RESULTS constant so that adding databaselinktype does not alter it.
        List<String> selects = new ArrayList<>(EPDMImportLogConstant.RESULTS);
        selects.add("databaselinktype");
        // Unlike queryScheme, this filters on logId exactly as passed.
        DynamicObject info = QueryServiceHelper.queryOne("epdm_importlog", String.join(",", selects), new QFilter("id", "=", logId).toArray());
        return info;
    }

    public static void openImportLogInfo(IFormView formView, Object logId) {
        long schemeId = EPDMImportLogHelper.queryScheme(logId);
        Map<String, Object> map = new HashMap<>(1);
        map.put(IMPORT_SCHEME, schemeId);
        // The log id is passed as a string, while the scheme id stays a long.
        map.put("logId", String.valueOf(logId));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epdm_importloginfo");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(map);
        formView.showForm(showParameter);
    }

    public static void openImporting(IFormView formView, Map<String, Object> params){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epdm_importing");
        // The importing form replaces the current form in place. It takes over the current form's
        // parent page and close callback, so results return to the caller of the current form.
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        FormShowParameter showParam = formView.getFormShowParameter();
        showParameter.setParentPageId(showParam.getParentPageId());
        showParameter.setCloseCallBack(showParam.getCloseCallBack());
        showParameter.setCustomParams(params);
        formView.showForm(showParameter);
    }
}
