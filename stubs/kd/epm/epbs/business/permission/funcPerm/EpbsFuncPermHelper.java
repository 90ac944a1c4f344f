// Stand-in for the EPBS function permission helper: grants an app's permission items to a role (perm_permitem: number, bizapp;
// perm_rolepermitem: role, bizapp, permitem), adding only the missing grants.
package kd.epm.epbs.business.permission.funcPerm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class EpbsFuncPermHelper {

    public static final String ITEM_ENTITY = "perm_permitem";
    public static final String GRANT_ENTITY = "perm_rolepermitem";

    /** Grants the role every permission item of the app it lacks; returns the number added. */
    public static int upgradeModelRolePermItem(AppTypeEnum app, String roleId) {
        Set<String> granted = new HashSet<>();
        QueryServiceHelper.query(GRANT_ENTITY, "permitem", new QFilter[]{new QFilter("role", "=", roleId)
                .and(new QFilter("bizapp", "=", app.getAppNum()))}).forEach(r -> granted.add(r.getString("permitem")));
        List<DynamicObject> adds = new ArrayList<>();
        for (DynamicObject item : QueryServiceHelper.query(ITEM_ENTITY, "id,number",
                new QFilter[]{new QFilter("bizapp", "=", app.getAppNum())})) {
            String itemId = item.getString("id");
            if (granted.add(itemId)) {
                DynamicObject grant = BusinessDataServiceHelper.newDynamicObject(GRANT_ENTITY);
                grant.set("role", roleId);
                grant.set("bizapp", app.getAppNum());
                grant.set("permitem", itemId);
                adds.add(grant);
            }
        }
        if (!adds.isEmpty()) {
            SaveServiceHelper.save(adds.toArray(new DynamicObject[0]));
        }
        return adds.size();
    }

    /** Grants the role EPBS's (base service's) permission items. */
    public static int appendEbpsPermItem2FuncRole(String roleId) {
        return upgradeModelRolePermItem(AppTypeEnum.EPBS, roleId);
    }
}
