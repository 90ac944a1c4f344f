/*
 * Template base for data-integration outputs: output() runs beforeOutput, the subclass's doOutput,
 * then afterOutput, in that order. beforeOutput loads the business model's dimension codes and
 * indexes them by position. Subclasses can therefore rely on dimNumbers and getDimIndex only
 * inside doOutput or later.
 */
package kd.epm.epdm.business.di.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

public abstract class AbstractDIOutput implements DIIOutput {

    protected DIIIntegrateContext _ctx;

    // 业务模型下的维度编码集合和index
    protected List<String> dimNumbers;

    protected Map<String,Integer> dimIndexMap ;
    protected boolean isOpenTrace;

    /**
     * Stays null until a subclass computes and caches its merge decision here.
     */
    protected Boolean isMerge = null;

    public AbstractDIOutput(DIIIntegrateContext ctx) {
        this._ctx = ctx;
        this.isOpenTrace = ParamSettingServiceHelper.getBoolean(0L, "DIisOpenDataTrace");
    }

    @Override
    public void output() {
        this.beforeOutput();
        this.doOutput();
        this.afterOutput();
    }

    protected void beforeOutput() {
        this.dimNumbers = new ArrayList<>( DIIntegrationUtil.getAllDim(_ctx.getApp(),(Long) _ctx.getModel().p1, (Long) _ctx.getBusModel().p1));
        dimIndexMap = new HashMap<>(dimNumbers.size());
        for (int i = 0; i < dimNumbers.size(); i++) {
            dimIndexMap.put(dimNumbers.get(i),i);
        }
    }

    protected abstract void doOutput();

    protected void afterOutput() {
    }

    /**
     * The number must be a code loaded by beforeOutput; an unknown code yields null, which fails
     * on unboxing.
     */
    protected int getDimIndex(String number) {
        return dimIndexMap.get(number);
    }


}
