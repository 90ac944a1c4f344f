// Stand-in for the EPBS handler of permissions on a referenced model (e.g. a data model): folds each grant into fields and a filter.
package kd.epm.epbs.business.permission.data.handler;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermValItem;

public interface IRefModelHandler<R> {

    void init(IPermContext context, Long refModelId);

    void handle(RefModelPermValItem item);

    /** The field result of the grants handled. */
    R getFields();

    /** The filter of the records the grants let through; null when unrestricted. */
    QFilter getQFilter();
}
