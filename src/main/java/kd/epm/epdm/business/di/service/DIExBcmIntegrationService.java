/*
 * Extends DIExIntegrationService with the BCM output. The constructor splits the inherited
 * dimension attribute map into unique, dimension and extension field sets, and keeps sorted copies
 * of them and of the metric set. It stores those lists and the execute id in the context before
 * getOutput can build DIExBcmIntegrateOutPut from it.
 */
package kd.epm.epdm.business.di.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.output.DIExBcmIntegrateOutPut;
import kd.epm.epdm.business.di.output.DIIOutput;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

public class DIExBcmIntegrationService extends DIExIntegrationService{
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true,DIExBcmIntegrationService.class);

    /**
     * 维度字段的set、list
     */
    protected Set<String> dimFieldSet;
    protected List<String> dimFieldList;

    /**
     * 拓展字段的set、list
     */
    protected Set<String> extendFieldSet;
    protected List<String> extendFieldList;

    /**
     * metric的list
     */
    protected List<String> metricList;

    public DIExBcmIntegrationService(DIIIntegrateContext ctx) {
        super(ctx);
        Map<String, Set<String>> dimAndExtendAttr = DIIntegrationUtil.getDimAndExtendAttr(allDimAttrMap);
        dimAndExtendFieldSet = dimAndExtendAttr.get("uniqueSet");
        dimFieldSet = dimAndExtendAttr.get("dimFieldSet");
        extendFieldSet = dimAndExtendAttr.get("extendFieldSet");
        // Sorting gives each list a fixed alphabetical order regardless of how the sets iterate.
        this.dimAndExtendFieldList = dimAndExtendFieldSet.stream().sorted().collect(Collectors.toList());
        this.dimFieldList = dimFieldSet.stream().sorted().collect(Collectors.toList());
        this.extendFieldList = extendFieldSet.stream().sorted().collect(Collectors.toList());
        this.metricList = metricSet.stream().sorted().collect(Collectors.toList());
        // Stored under DIContextParam keys so code given the same context can read these lists
        // instead of rebuilding them.
        _ctx.putCustomParam(DIContextParam.DIM_FIELD_LIST,this.dimFieldList);
        _ctx.putCustomParam(DIContextParam.EXTEND_FIELD_LIST,this.extendFieldList);
        _ctx.putCustomParam(DIContextParam.METRIC_LIST,this.metricList);
        _ctx.putCustomParam(DIContextParam.EXEID,ctx.getCustomParam(DIContextParam.EXEID));
    }

    @Override
    protected DIIOutput getOutput() {
        return new DIExBcmIntegrateOutPut(_ctx);
    }
}
