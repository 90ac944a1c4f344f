/*
 * Writes integrated values into an OLAP cube and can record data-trace entries for them. doOutput
 * turns each item of the context's value list into one cell of a single-measure CellSet addressed
 * by dimNumbers. As it goes, buildDataTraceInfo stages a trace record for each cell. The whole
 * CellSet is then saved in one transaction, and the staged traces are made permanent when tracing
 * is on. Timing and a running count of inserted cells are written back to the shared context for
 * later steps.
 */
package kd.epm.epdm.business.di.output;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.relation.RdServiceFactory;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.ValueItem;
import kd.epm.epdm.business.di.ctx.ValueList;
import kd.epm.epdm.business.di.datatrace.DataTrace2FromService;
import kd.epm.epdm.business.di.datatrace.DataTraceFrom;
import kd.epm.epdm.business.di.enums.DataTraceSourceEnum;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

import org.apache.commons.lang3.time.StopWatch;

public class DIIntegrateOutPut extends AbstractDIOutput {
    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, DIIntegrateOutPut.class);

    /**
     * Built from the context's model id, business model id and app. buildDataTraceInfo stages rows
     * into it, and doOutput persists them after the cube save.
     */
    private DataTrace2FromService dataTraceService;

    public DIIntegrateOutPut(DIIIntegrateContext ctx) {
        super(ctx);
        dataTraceService = new DataTrace2FromService((Long) ctx.getModel().p1, (Long) ctx.getBusModel().p1, ctx.getApp());
    }

    @Override
    public void doOutput() {
        ValueList valueList = _ctx.getValueList();
        log.startWatch();
        String message = (String) _ctx.getCustomParam("spendTimeMessage");
        StringBuilder logMsg = new StringBuilder(StringUtils.isEmpty(message) ? "" : message);
        StopWatch sw = new StopWatch();
        sw.start();
        // A null or empty value list writes nothing and leaves the context's counters and timing
        // unchanged.
        if (valueList == null || valueList.isEmpty()) {
            return;
        }
        log.info("DIIntegrateOutPut.doOutput valueList size:" + valueList.getValueList().size());
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        // 创建一张表
        CellSet cellSets = new CellSet(dimNumbers.toArray(new String[0]), new String[]{measure});
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{measure});
        info.setDimensions(dimNumbers);
        valueList.getValueList().forEach(valueItem -> {
            String[] allDims = new String[dimNumbers.size()];
            Map<String, Object> properties = ((ValueItem) valueItem).getProperties();
            // Each item must carry an idnew entry. It is taken out so that only dimension members
            // remain, and it then tags the trace record.
            long idnew = (long) properties.remove("idnew");
            Map<String, String> dimensions = new HashMap<>(properties.size());
            // Each remaining key is a dimension number, and its member goes into the slot that
            // getDimIndex returns. For example, with dimNumbers [Entity, Account] and properties
            // {Account=A1, Entity=E1}, the cell address is [E1, A1] whatever the map order.
            properties.forEach((k, v) -> {
                int index = getDimIndex(k);
                allDims[index] = (String) v;
                // 便于数据追溯
                dimensions.put(k, (String) v);
            });
            cellSets.set(allDims, measure, valueItem.getValue());
            if (valueItem.getValue() == null || StringUtils.isEmpty(D.s(valueItem.getValue()))) {
                log.warn("DIIntegrateOutPut.doOutput value is empty:" + JSONUtils.toString(valueItem));
            }
            buildDataTraceInfo(idnew, dimensions, valueItem.getValue());
        });

        log.info("DIIntegrateOutPut.doOutput cellSets size:" + cellSets.getCount());
        int insertOlapCount = 0;
        Long countTime = 0L;
        // The cube save, the trace persistence and the context updates share one required
        // transaction. Any failure marks it for rollback and is rethrown as a business exception
        // built from the cause messages.
        try (TXHandle tx = TX.required()) {
            try {
                insertOlapCount = cellSets.getCount();
                Long startTime = System.currentTimeMillis();
                Pair<String, String> modelPair =
                        DIIntegrationUtil.getModelById(_ctx.getApp(), (Long) _ctx.getModel().p1, (Long) _ctx.getBusModel().p1);
                TraceInfoParam tInfo = new TraceInfoParam(EventTypeEnum.I2);
                // Only the EMR app uses the schema's second value as the operation description.
                if (AppTypeEnum.EMR.getAppNum().equals(_ctx.getApp())) {
                    tInfo.setOpDesc(_ctx.getSchema().p2);
                }
                tInfo.setSourceId((Long) _ctx.getCustomParam(DIContextParam.EXEID));
                RdServiceFactory.olapSave(OlapSaveParameter.of(modelPair.p2, (Long) _ctx.getModel().p1, info,
                        cellSets, true, true, tInfo));
                countTime = System.currentTimeMillis() - startTime;
                sw.stop();
                // Traces staged per cell are made permanent only after the cube save succeeded in
                // this same transaction.
                if (isOpenTrace) {
                    dataTraceService.saveCellDataPremanent("fromType_bus");
                }
                _ctx.putCustomParam("spendTimeMessage", logMsg.toString());
                _ctx.putCustomParam(DIContextParam.OLAP_TIME, countTime);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            }
        }
        // This runs after the transaction closes. It adds this call's cell count to any total
        // already in the context, so repeated outputs accumulate; for example, an earlier 100 plus
        // 40 cells now gives 140.
        try {
            int oldCount = 0;
            Integer oldCountO = (Integer) _ctx.getCustomParam(DIContextParam.INSERTOLAP_COUNT);
            if (oldCountO != null) {
                oldCount = oldCountO;
            }
            _ctx.putCustomParam(DIContextParam.INSERTOLAP_COUNT, oldCount + insertOlapCount);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
    }

    /**
     * Does nothing unless tracing is on, and skips null values, so a null cell gets no trace
     * record.
     */
    private void buildDataTraceInfo(long id, Map<String, String> dimension, Object value) {
        if (isOpenTrace) {
            if (value != null) {
                DataTraceFrom dataTraceFrom = new DataTraceFrom();
                // toPlainString keeps a BigDecimal such as 1E+3 as 1000 rather than in exponent
                // form.
                String m = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
                dataTraceFrom.setM(m);
                dataTraceFrom.setF(DataTraceSourceEnum.DI_OUTPUT.getCode());
                dataTraceFrom.setFi(id);
                // The year and period custom params hold dimension numbers. Looking them up in
                // this cell's dimensions gives its year and period members, or null if the cell
                // lacks that dimension.
                dataTraceFrom.setFy(dimension.get(_ctx.getCustomParam("year")));
                dataTraceFrom.setPd(dimension.get(_ctx.getCustomParam("period")));
                dataTraceFrom.setMdi((Long) _ctx.getModel().p1);
                dataTraceFrom.setMi(RequestContext.get().getCurrUserId());
                dataTraceFrom.setUd(new Date());
                dataTraceFrom.setSi((Long) _ctx.getSchema().p1);
                dataTraceFrom.setEi((Long) _ctx.getCustomParam(DIContextParam.EXEID));
                dataTraceService.saveCellDataTemp(dimension, dataTraceFrom);
            }
        }
    }

    @Override
    public boolean isMerge() {
        return false;
    }

    @Override
    public List<String> getIdNews() {
        return null;
    }
}
