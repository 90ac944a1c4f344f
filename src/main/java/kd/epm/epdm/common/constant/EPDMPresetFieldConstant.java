/*
 * Defines read-only descriptors for system columns of preset model tables: the primary key fid,
 * the voucher row key and the balance currency key. All three are of long type.
 */
package kd.epm.epdm.common.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 预置模型表的系统字段定义
 */
public class EPDMPresetFieldConstant {

    public static final Map<String, Object> FID = field("fid", "主键", true);

    public static final Map<String, Object> VOUCHER_FPKEYID = field("fpkeyid", "凭证行主键", false);

    public static final Map<String, Object> BALANCE_FCURRENCYID = field("fcurrencyid", "币别主键", false);

    private EPDMPresetFieldConstant() {
    }

    private static Map<String, Object> field(String field, String label, boolean primary) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("field", field);
        map.put("label", label);
        map.put("data_type", "long");
        map.put("is_primary_key", primary);
        // The required flag follows the primary flag, so only fid is both a key and required; none
        // of the fields is private.
        map.put("is_required", primary);
        map.put("is_private", false);
        return Collections.unmodifiableMap(map);
    }
}
