// Stand-in for the EPBS business data permission helper: asks the context's handler for permitted ids or filters.
package kd.epm.epbs.business.permission.data.helper;

import java.util.Collection;

import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.bean.PermQfilterResult;
import kd.epm.epbs.business.permission.data.context.BizCataLogBillListPermHandler;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.context.IBizPermContext;
import kd.epm.epbs.business.permission.data.context.IBizPermHandler;

public class BizDataPermHelper {

    /** The permitted ids of the context's business entity, among ids when given. */
    public static PermCollectionResult getBizIds(IBizPermContext context, Collection<Long> ids) {
        return context.getBizHandler().getBizIds(ids);
    }

    /** The filter on the context's business entity; srcCols (ids) narrows it. */
    public static PermQfilterResult getSingleBizQfilter(IBizPermContext context, Object srcCols) {
        return context.getBizHandler().getQfilter(srcCols);
    }

    /** The bills of the catalogs the user may see; null when every bill is permitted. */
    public static Collection<Long> getRightListsWithCatalog(BizTreeListPermContext context, Collection<Long> catalogIds) {
        IBizPermHandler handler = context.getBizHandler();
        PermCollectionResult result = handler instanceof BizCataLogBillListPermHandler
                ? ((BizCataLogBillListPermHandler<?>) handler).templateList(catalogIds) : handler.getBizIds(null);
        return result.getCollection();
    }
}
