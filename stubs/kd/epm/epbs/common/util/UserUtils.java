// Stand-in for the EPBS base module's UserUtils: the current user and user names from the user entity.
package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class UserUtils {

    private UserUtils() {
    }

    public static Long getUserId() {
        return D.l(RequestContext.get().getUserId());
    }

    /** Name of the user (bos_user); the context's user name for the current user when no record exists. */
    public static String getUserName(Long userId) {
        if (userId == null) {
            return null;
        }
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name", new QFilter("id", "=", userId).toArray());
        if (user != null) {
            return user.getString("name");
        }
        return userId.equals(getUserId()) ? RequestContext.get().getUserName() : null;
    }
}
