// Stand-in for the EPBS business administrator helper: who administers which models of an app (epbs_model_admin: model, user,
// usertype, appnums ",app,"). With no administrator data at all, the stand-in's one user administers everything.
package kd.epm.epbs.business.permission.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;

public class BizAdminHelper {

    public static final String ENTITY = "epbs_model_admin";

    /** The models the current user administers in the app; null when no administrators are recorded (no restriction). */
    public static Collection<Long> getAdminIds(AppTypeAdminContext context) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "model,user,usertype,appnums", new QFilter[0]);
        if (rows.isEmpty()) {
            return null;
        }
        Collection<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : mine(rows, context.getAppType())) {
            ids.add(row.getLong("model"));
        }
        return ids;
    }

    /** Whether the current user administers the app (always, while no administrators are recorded). */
    public static boolean isAdmin(AppTypeEnum app) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "model,user,usertype,appnums", new QFilter[0]);
        return rows.isEmpty() || !mine(rows, app).isEmpty();
    }

    private static List<DynamicObject> mine(DynamicObjectCollection rows, AppTypeEnum app) {
        long user = RequestContext.get().getCurrUserId();
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            String type = row.getString("usertype");
            boolean isUser = type == null || type.isEmpty() || ModelUserTypeEnum.USER.getType().equals(type);
            String apps = row.getString("appnums");
            boolean forApp = app == null || apps == null || apps.isEmpty() || apps.contains("," + app.getAppNum() + ",");
            if (isUser && forApp && row.getLong("user") == user) {
                list.add(row);
            }
        }
        return list;
    }
}
