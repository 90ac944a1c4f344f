/*
 * Saves the integration's value rows as one business model CUD request through
 * BizModelSaveServiceHelper, inside a transaction. Every value item's property map is added to the
 * request, and the save runs and logs the response code and message. The insert count and OLAP
 * time are written back to the context only after the transaction block completes.
 */
package kd.epm.epdm.business.di.output;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.ValueItem;
import kd.epm.epdm.business.di.ctx.ValueList;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 自由表或字段扩展数据集成
 */
public class DIExIntegrateOutPut extends AbstractDIOutput {
    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, DIExIntegrateOutPut.class);

    public DIExIntegrateOutPut(DIIIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    public void doOutput() {

        ValueList valueList = _ctx.getValueList();
        log.startWatch();
        String message = (String) _ctx.getCustomParam("spendTimeMessage");
        StringBuilder logMsg = new StringBuilder(StringUtils.isEmpty(message) ? "" : message);
        StopWatch sw = new StopWatch();
        sw.start();
        // An empty or missing value list returns before any request is built.
        if (null == valueList || valueList.isEmpty()) {
            return;
        }

        BizDataModelCUDRequest saveComInfo = new BizDataModelCUDRequest((Long) _ctx.getModel().p1, (Long) _ctx.getBusModel().p1);
        // The request is tagged with trace info of event type I2.
        saveComInfo.setTraceInfo(new TraceInfoParam(EventTypeEnum.I2, null));
        List<Row> rdRows = saveComInfo.getRows();
        valueList.getValueList().forEach(valueItem -> {
            ValueItem valueItemImpl = (ValueItem) valueItem;
            Map<String, Object> properties = valueItemImpl.getProperties();
            saveComInfo.add(properties);
        });

        int insertOlapCount = 0;
        Long countTime = D.l(_ctx.getCustomParam(DIContextParam.OLAP_TIME));

        // The save runs in a transaction; on any exception the transaction is marked for rollback
        // and the error is rethrown as a KDBizException built from the first cause's message.
        try (TXHandle tx = TX.required()){
            try {
                // The row count is read from the request's row list after every item has been
                // added.
                insertOlapCount = rdRows.size();
                Long startTime = System.currentTimeMillis();
                BizDataModelCUDResponse response = BizModelSaveServiceHelper.save(saveComInfo);
                // This save's elapsed milliseconds are added to the value derived from the
                // context's OLAP_TIME.
                countTime +=  (System.currentTimeMillis() - startTime);
                sw.stop();
                _ctx.putCustomParam("spendTimeMessage", logMsg.toString());
                log.info(String.format("DIExIntegrateOutPut.doOutput code:%s, msg:%s", response.getCode(), response.getMessage()));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            }
        }

        try {
            // Reached only when the save did not throw; the count adds to any earlier
            // INSERTOLAP_COUNT.
            int oldCount = 0;
            Integer oldCountO = (Integer) _ctx.getCustomParam(DIContextParam.INSERTOLAP_COUNT);
            if (null != oldCountO) {
                oldCount = oldCountO;
            }
            _ctx.putCustomParam(DIContextParam.INSERTOLAP_COUNT, oldCount + insertOlapCount);
            _ctx.putCustomParam(DIContextParam.OLAP_TIME, countTime);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
    }

    /**
     * 是否合并
     */
    @Override
    public boolean isMerge() {
        // This output never merges, and getIdNews gives no id list.
        return false;
    }

    @Override
    public List<String> getIdNews() {
        return null;
    }
}
