/*
 * Buffers per-cell source records for one model and business model in memory and writes them to
 * the data trace entity in batches. saveCellDataTemp stores a cloned record under a key built from
 * the cell's dimension members and flushes itself once 10000 are buffered. Records still buffered
 * are written only when saveCellDataPremanent is called with a type other than "fromType_inner",
 * which a caller must do when output ends. A flush first deletes stored rows with the same model,
 * business model and keys, then saves the new rows.
 */
package kd.epm.epdm.business.di.datatrace;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

import org.apache.commons.lang.SerializationUtils;

/**
 * 多维模型单元格的数据来源记录：集成输出时按维度成员组合暂存，批量写入数据追溯实体
 */
public class DataTrace2FromService {

    private static final Log log = LogFactory.getLog(DataTrace2FromService.class);

    private static final String ENTITY = "epdm_didatatracefrom";
    private static final int SAVE_SIZE = 10000;

    private final Long modelId;
    private final Long busModelId;
    private final String app;
    /**
     * Insertion-ordered buffer keyed by search key, so a cell appears at most once per batch.
     */
    private final Map<String, DataTraceInfo> dataFromMap = new LinkedHashMap<>(16);

    public DataTrace2FromService(Long modelId, Long busModelId, String app) {
        this.modelId = modelId;
        this.busModelId = busModelId;
        this.app = app;
    }

    /**
     * 暂存一个单元格的数据来源，同一单元格以最后一次为准
     */
    public boolean saveCellDataTemp(Map<String, String> dimMemberMap, DataTraceFrom dataFrom) {
        DataTraceInfo dti = new DataTraceInfo();
        dti.setModelId(modelId);
        dti.setSearchKey(getSearchKey(dimMemberMap));
        dti.setYear(dataFrom.getFy());
        dti.setPeriod(dataFrom.getPd());
        dti.setUpdateDate(new Date());
        dti.setModifierId(RequestContext.get().getCurrUserId());
        // A deep copy through serialization, so later changes by the caller to the same
        // DataTraceFrom object do not alter the buffered record.
        dti.setDtf((DataTraceFrom) SerializationUtils.clone(dataFrom));
        // A repeat cell replaces the buffered record; LinkedHashMap keeps the first insertion
        // position for that key.
        dataFromMap.put(dti.getSearchKey(), dti);
        if (dataFromMap.size() >= SAVE_SIZE) {
            saveCellDataPremanent("fromType_inner");
        }
        return true;
    }

    /**
     * 暂存数据写入数据追溯实体
     *
     * @param fromType fromType_inner：暂存数量达到批量时才写入；其他：直接写入
     */
    public boolean saveCellDataPremanent(String fromType) {
        // The inner call writes nothing below the batch size and returns false; any other
        // fromType, including null, writes whatever is buffered.
        if ("fromType_inner".equals(fromType) && dataFromMap.size() < SAVE_SIZE) {
            return false;
        }
        if (dataFromMap.isEmpty()) {
            return true;
        }
        List<DataTraceInfo> values = new ArrayList<>(dataFromMap.values());
        // The buffer is emptied before the database calls, so those records are no longer held if
        // the delete or save below throws.
        dataFromMap.clear();
        log.info("DataTrace2FromService save: model=" + modelId + ", size=" + values.size());

        List<String> searchKeys = new ArrayList<>(values.size());
        List<DynamicObject> dataEntities = new ArrayList<>(values.size());
        for (DataTraceInfo info : values) {
            searchKeys.add(info.getSearchKey());
            DataTraceFrom dtf = info.getDtf();
            DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            dataEntity.set("model", modelId);
            dataEntity.set("busmodel", busModelId);
            dataEntity.set("app", app);
            dataEntity.set("scheme", dtf.getSi());
            dataEntity.set("exeid", dtf.getEi());
            dataEntity.set("yearnumber", info.getYear());
            dataEntity.set("periodnumber", info.getPeriod());
            dataEntity.set("searchkey", info.getSearchKey());
            dataEntity.set("modifier", info.getModifierId());
            dataEntity.set("modifydate", info.getUpdateDate());
            dataEntity.set("datafrom", JSONUtils.toJson(dtf));
            dataEntities.add(dataEntity);
        }
        // 同一单元格只保留最新来源
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("busmodel", "=", busModelId));
        filter.and(new QFilter("searchkey", "in", searchKeys));
        DeleteServiceHelper.delete(ENTITY, filter.toArray());
        SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
        return true;
    }

    /**
     * 检索键：按维度编码排序后的成员组合取 hash 与 md5
     */
    private String getSearchKey(Map<String, String> dimMemberMap) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap orders entries by dimension code, so the key does not depend on the caller's
        // map order: {Entity=E1, Account=A1} gives "Account=A1;Entity=E1;". TreeMap throws
        // NullPointerException on a null dimension code.
        new TreeMap<>(dimMemberMap).forEach((dim, member) -> sb.append(dim).append('=').append(member).append(';'));
        String key = sb.toString();
        // The String hash is written in decimal and may be negative, so a key can begin with '-';
        // the MD5 text follows it directly.
        return key.hashCode() + StringUtils.stringToMD5(key);
    }
}
