/*
 * Exports a data-analysis query result as a downloadable file or as a background job, depending on
 * the requested row count. normalExport reads the analysis number, name and id, and takes the list
 * filters from the parent view's page cache. Up to 25000 rows, it queries once and downloads a CSV
 * or Excel file built from the result. Above that, syncExport packs the same inputs into job
 * parameters and starts a real-time task run by QueryRealTimeExportHandler. Both paths build a log
 * config holding the export session, the current user, the analysis, the format and an optional
 * precision. validitySetting checks the export form's settings beforehand.
 */
package kd.epm.epdm.business.analytics;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epdm.business.integratedmode.DataQueryIMUtils;
import kd.epm.epdm.business.job.RealTimeJobHelper;
import kd.epm.epdm.common.entity.FormValidEntity;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;

/**
 * 数据分析设计器 导出
 */
public class QueryAnalysisExportHelper {
    /**
     * 根据分录行数判断导出方式，不超过25000直接导出，否则创建后台任务导出
     *
     * @param iForm
     * @param view
     * @param analysis
     * @param format 导出格式
     */
    public static void normalExport(AbstractFormPlugin iForm, IFormView view, String pageId, DynamicObject analysis, int limit, String precision, String format) {
        // 25000 is both the cutoff for a direct export and the page size handed on to the CSV
        // builder or the background job.
        int pageSize = 25000;

        String number = EpdmAnalysisEnum.number.getString(analysis);
        String name = EpdmAnalysisEnum.name.getString(analysis);
        Long analysisId = EpdmAnalysisEnum.id.getLong(analysis);
        // The view must have a parent view, because the list filters are stored in the parent's
        // page cache.
        QFilter[] filters = QueryDesignerControlHelper.getListQFilters(view.getParentView().getPageCache());

        // Example: a limit of 20000 is exported directly, while a limit of 30000 goes to the
        // background job.
        if (limit <= pageSize) {
            LinkedList<String> headers = new LinkedList<>();
            // Asks for page 1 with both the page size and the total set to limit, so one call
            // covers every requested row; the same headers list is passed on to the Excel builder.
            List<Map<String, Object>> rows = queryData(pageId, filters, analysis, headers, 1, limit, limit, false);
            // An empty or null result downloads nothing and shows no message; this check also
            // gates the CSV path.
            if (null != rows && !rows.isEmpty()) {
                Map<String, Object> logCfg = new HashMap<>();
                logCfg.put("session", QueryDesignerControlHelper.getExportSession(pageId));
                logCfg.put("creatorid", UserUtils.getUserId());
                logCfg.put("analysis", analysisId);
                logCfg.put("format", format);
                if (!StringUtils.isEmpty(precision)) {
                    logCfg.put("precision", precision);
                }
                // The CSV path does not reuse the rows just fetched: it passes the filters, page
                // size and limit so the CSV builder reads the data itself.
                if ("csv".equalsIgnoreCase(format)) {
                    POIUtils.downloadFile(view, QueryResultHelper.buildCsvFile(pageId, analysisId, number, pageSize, limit, null, filters, logCfg));
                } else {
                    POIUtils.downloadFile(view, QueryResultHelper.buildExcelSheet(headers, rows, number, name, new LinkedList<>(), logCfg));
                }
            }
        } else {
            // "export" becomes the job's callBack key.
            syncExport(iForm, pageId, analysisId, filters, "export", number, name, pageSize, limit, precision, format);
        }
    }

    /**
     * 验证字段是否配置
     *
     * @param model
     * @return
     */
    public static FormValidEntity validitySetting(IDataModel model, Long modelId) {
        // The result is marked valid only if every check passes; the first failing check appends
        // its message and returns at once.
        FormValidEntity validEntity = new FormValidEntity();

        DynamicObjectCollection orders = model.getEntryEntity("orders");
        // Sort fields are required only when the model is not a structured one.
        if (!DataQueryIMUtils.isStruct(modelId)) {
            if (orders.isEmpty()) {
                validEntity.append(ResManager.loadKDString("请配置排序字段。", "QueryAnalysisExportHelper_2", "epm-epml-business"));
                return validEntity;
            }
            // A 1-based row counter for the message; for example, an empty second row reports row
            // 2.
            int i = 0;
            for (DynamicObject dy : orders) {
                i++;
                if (StringUtils.isEmpty(dy.getString("order_field"))) {
                    validEntity.append(String.format(ResManager.loadKDString("第%s行排序字段未配置。", "QueryAnalysisExportHelper_3", "epm-epml-business"), i));
                    return validEntity;
                }
            }
        }

        if (StringUtils.isEmpty(D.s(model.getValue("format")))) {
            validEntity.append(ResManager.loadKDString("请配置文件导出格式。", "QueryAnalysisExportHelper_1", "epm-epml-business"));
            return validEntity;
        }
        validEntity.setTrue(true);

        return validEntity;
    }

    /**
     * Adds only session and creator to the log config, without analysis or format, and leaves the
     * query itself to QueryDesignerControlHelper.
     */
    private static List<Map<String, Object>> queryData(String pageId, QFilter[] filters, DynamicObject dy, LinkedList<String> headers, int page, int size, int total, boolean widthDef) {
        long id = EpdmAnalysisEnum.id.getLong(dy);

        Map<String, Object> logCfg = new HashMap<>();
        logCfg.put("session", QueryDesignerControlHelper.getExportSession(pageId));
        logCfg.put("creatorid", UserUtils.getUserId());

        return QueryDesignerControlHelper.queryData(dy, id, pageId, headers, page, size, total, widthDef, filters, logCfg);
    }

    /**
     * 生成异步任务导出结果文件
     *
     * @param opKey
     */
    private static void syncExport(AbstractFormPlugin iForm, String pageId, Long analysisId, QFilter[] filters, String opKey, String number, String name, int pageSize, int total, String precision, String format) {
        // Totals above 100000 use 50000-row pages; totals from 25001 to 100000 keep the 25000
        // passed in.
        if (total > 100000) {
            pageSize = 50000;
        }
        String title = ResManager.loadKDString("数据导出", "EpdmQueryAnalysisPlugin_6", "epm-epml-formplugin");
        Map<String, Object> config = new HashMap<>(4);
        config.put("background", true);
        config.put("jobTitle", title);
        config.put("callBack", opKey);
        // A fresh id is generated for each job and passed in the parameters as "progress".
        Long progress = ID.genLongId();

        Map<String, Object> params = new HashMap<>(2);
        params.put("progress", progress);
        params.put("pageId", pageId);
        params.put("analysis", analysisId);
        params.put("number", number);
        params.put("name", name);
        params.put("pageSize", pageSize);
        params.put("total", total);
        // Filters are serialized so they can be carried inside the job parameters.
        params.put("qfilter_key", QueryDesignerControlHelper.getQFiltersToSeria(filters));
        Map<String, Object> logCfg = new HashMap<>();
        logCfg.put("session", QueryDesignerControlHelper.getExportSession(pageId));
        logCfg.put("creatorid", UserUtils.getUserId());
        logCfg.put("analysis", analysisId);
        logCfg.put("format", format);
        if (!StringUtils.isEmpty(precision)) {
            logCfg.put("precision", precision);
        }
        params.put("logCfg", logCfg);
        RealTimeJobHelper.createTask(iForm, config, QueryRealTimeExportHandler.class.getName(), params);
    }
}
