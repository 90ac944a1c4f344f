// Stand-in for the EPBS base module's AppUtils: numbers of the business apps deployed on this host.
package kd.epm.epbs.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AppUtils {

    public static final String APP_ENTITY = "bos_devportal_bizapp";

    private AppUtils() {
    }

    /** Numbers of the deployed apps, read from the app registry entity. */
    public static Set<String> getAppNumsCache() {
        Set<String> nums = new LinkedHashSet<>();
        for (DynamicObject app : QueryServiceHelper.query(APP_ENTITY, "number", new QFilter[0])) {
            String number = app.getString("number");
            if (number != null) {
                nums.add(number);
            }
        }
        return nums;
    }
}
