/*
 * Runs as a background task that exports query results to a CSV or Excel file and reports the file
 * location back as custom data. execute reads paging, analysis and serialised filter values from
 * the task map, then passes itself to the file builder so the export can report progress and check
 * whether it has been stopped.
 */
package kd.epm.epdm.business.analytics;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.util.D;

public class QueryRealTimeExportHandler extends AbstractTask {

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        String pageId = D.s(map.get("pageId"));
        String number = D.s(map.get("number"));
        String name = D.s(map.get("name"));
        long analysis = D.l(map.get("analysis"));
        int pageSize = D.i(map.get("pageSize"));
        int total = D.i(map.get("total"));
        //查询参数
        String qfilterSeria=(String)map.get("qfilter_key");
        QFilter[] qFilters=QueryDesignerControlHelper.getQFiltersDeSeria(qfilterSeria);
        //log配置
        Map<String,Object> logCfg=null;
        if (map.get("logCfg") instanceof Map) {
            logCfg =(Map) map.get("logCfg");
        }
        // The format is null when logCfg is missing or is not a Map, and that case falls through
        // to the Excel branch.
        String format=null!=logCfg?D.s(logCfg.get("format")):null;

        Map<String,Object> customData=new HashMap<>(4);
        if ("csv".equalsIgnoreCase(format)){
            customData.put("fileUrl",QueryResultHelper.buildCsvFile(pageId,analysis,number,pageSize,total,this, qFilters,logCfg));
        }else {
            customData.put("fileUrl",QueryResultHelper.buildExcelSheet(pageId,analysis,number,name, pageSize,total,this, qFilters,logCfg));
        }

        feedbackCustomdata(customData);
    }

    /**
     * Exposed so the file builders holding this task can report progress.
     */
    public void progress(int progress) {
        this.feedbackProgress(progress);
    }

    /**
     * Lets the builders check whether the task has been stopped.
     */
    public boolean stoped() {
        return this.isStop();
    }
}
