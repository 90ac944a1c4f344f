// Stand-in for the EPBS save request of a business model's data: rows of field values, with trace info.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;

public class BizDataModelCUDRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long bizModelId;
    private final List<Row> rows = new ArrayList<>();
    private final List<Map<String, Object>> values = new ArrayList<>();
    private TraceInfoParam traceInfo;

    public BizDataModelCUDRequest(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    /** Adds a row of field values (by field number). */
    public void add(Map<String, Object> row) {
        Map<String, Object> copy = new LinkedHashMap<>(row);
        values.add(copy);
        Field[] fields = new Field[copy.size()];
        int i = 0;
        for (Map.Entry<String, Object> e : copy.entrySet()) {
            fields[i++] = new Field(e.getKey(), DataType.of(e.getValue() == null ? null : e.getValue().getClass()));
        }
        rows.add(new AbstractRow.ValuesRow(new RowMeta(fields), copy.values().toArray()));
    }

    public List<Row> getRows() {
        return rows;
    }

    public List<Map<String, Object>> getValues() {
        return values;
    }

    public TraceInfoParam getTraceInfo() {
        return traceInfo;
    }

    public void setTraceInfo(TraceInfoParam traceInfo) {
        this.traceInfo = traceInfo;
    }
}
