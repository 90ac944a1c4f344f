// Stand-in for the EPBS OLAP save parameter: the model, what to save (command info and cells), merge/trace switches and trace info.
package kd.epm.epbs.business.aspectservice.model;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;

public class OlapSaveParameter {

    private String modelNumber;
    private Long modelId;
    private SaveCommandInfo info;
    private CellSet cellSet;
    private boolean merge;
    private boolean trace;
    private TraceInfoParam traceInfo;

    public static OlapSaveParameter of(String modelNumber, Long modelId, SaveCommandInfo info, CellSet cellSet,
                                       boolean merge, boolean trace, TraceInfoParam traceInfo) {
        OlapSaveParameter p = new OlapSaveParameter();
        p.modelNumber = modelNumber;
        p.modelId = modelId;
        p.info = info;
        p.cellSet = cellSet;
        p.merge = merge;
        p.trace = trace;
        p.traceInfo = traceInfo;
        return p;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public Long getModelId() {
        return modelId;
    }

    public SaveCommandInfo getInfo() {
        return info;
    }

    public CellSet getCellSet() {
        return cellSet;
    }

    public boolean isMerge() {
        return merge;
    }

    public boolean isTrace() {
        return trace;
    }

    public TraceInfoParam getTraceInfo() {
        return traceInfo;
    }
}
