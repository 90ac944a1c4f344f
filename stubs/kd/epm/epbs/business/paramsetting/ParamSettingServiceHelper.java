// Stand-in for the EPBS parameter settings: values by parameter number from the store (entity epbs_paramsetting: model, number,
// value; model 0 holds the global value, a model's own row wins).
package kd.epm.epbs.business.paramsetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamSettingServiceHelper {

    public static final String ENTITY = "epbs_paramsetting";

    /** The parameter's text; null when it is not set. */
    public static String getString(Long modelId, String number) {
        long model = modelId == null ? 0L : modelId;
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "model,number,value",
                new QFilter[]{new QFilter("number", "=", number)});
        String global = null;
        for (DynamicObject row : rows) {
            long m = row.getLong("model");
            if (m == model && model != 0L) {
                return row.getString("value");
            }
            if (m == 0L) {
                global = row.getString("value");
            }
        }
        return global;
    }

    /** Whether the parameter is on ("1", "true"); false when it is not set. */
    public static boolean getBoolean(Long modelId, String number) {
        String v = getString(modelId, number);
        return v != null && ("1".equals(v.trim()) || "true".equalsIgnoreCase(v.trim()));
    }

    /** The parameter as a whole number; null when it is not set or not a number. */
    public static Long getInt(Long modelId, String number) {
        String v = getString(modelId, number);
        try {
            return v == null || v.trim().isEmpty() ? null : Long.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
