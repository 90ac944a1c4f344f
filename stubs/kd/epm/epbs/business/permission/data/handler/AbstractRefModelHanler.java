// Stand-in for the EPBS base of referenced-model permission handlers: keeps the context, the model, the fields result and the filter.
package kd.epm.epbs.business.permission.data.handler;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermValItem;

public abstract class AbstractRefModelHanler<R> implements IRefModelHandler<R> {

    protected IPermContext _ctx;
    protected Long refModelId;
    protected R fields;
    protected QFilter qf;

    @Override
    public void init(IPermContext context, Long refModelId) {
        this._ctx = context;
        this.refModelId = refModelId;
        this.fields = null;
        this.qf = null;
    }

    @Override
    public abstract void handle(RefModelPermValItem item);

    @Override
    public R getFields() {
        return fields;
    }

    @Override
    public QFilter getQFilter() {
        return qf;
    }
}
