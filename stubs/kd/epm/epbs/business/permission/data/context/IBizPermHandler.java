// Host-internal part of the EPBS permission stand-in: what a business data permission handler answers for its context.
package kd.epm.epbs.business.permission.data.context;

import java.util.Collection;

import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.bean.PermQfilterResult;

public interface IBizPermHandler {

    void init(BizPermContext context);

    /** The permitted ids of the context's business entity (among ids when given). */
    PermCollectionResult getBizIds(Collection<Long> ids);

    /** The filter on the context's business entity that lets through what is permitted. */
    PermQfilterResult getQfilter(Object srcCols);
}
