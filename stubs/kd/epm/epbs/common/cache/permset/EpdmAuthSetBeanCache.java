// Stand-in for the EPM base module's EpdmAuthSetBeanCache: EPDM's permission sets, plus the grants on data models (epbs_refmodelperm: refmodel, users, enable, entry "items" with fields (comma-separated), filterfield, filtercp, filtervalue).
package kd.epm.epbs.common.cache.permset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.cache.permset.bean.RefModelItem;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermValItem;

public class EpdmAuthSetBeanCache extends AuthSetBeanCache {

    public EpdmAuthSetBeanCache(Long modelId) {
        super(modelId);
    }

    /** The enabled grants on these data models that apply to the current user. */
    public List<RefModelItem> getRefModelItems(Collection<?> refModelIds) {
        List<RefModelItem> items = new ArrayList<>();
        if (refModelIds == null || refModelIds.isEmpty()) {
            return items;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("epbs_refmodelperm", "id,refmodel,users,enable,items",
                new QFilter[]{new QFilter("refmodel", "in", refModelIds)});
        for (DynamicObject row : rows) {
            if (!row.getBoolean("enable") || !appliesToCurrentUser(row.getString("users"))) {
                continue;
            }
            RefModelItem item = new RefModelItem(row.getLong("refmodel"));
            for (DynamicObject entry : row.getDynamicObjectCollection("items")) {
                RefModelPermValItem val = new RefModelPermValItem();
                long pos = 0;
                for (String field : split(entry.getString("fields"))) {
                    val.getFields().put(pos++, field);
                }
                String filterField = entry.getString("filterfield");
                if (!filterField.isEmpty()) {
                    val.setQf(new QFilter(filterField, entry.getString("filtercp"), entry.get("filtervalue")));
                }
                item.getValItems().add(val);
            }
            items.add(item);
        }
        return items;
    }
}
