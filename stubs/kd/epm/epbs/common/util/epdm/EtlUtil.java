// Stand-in for the EPBS base module's EtlUtil: small helpers of the ETL screens (durations, JSON, key fields).
package kd.epm.epbs.common.util.epdm;

import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class EtlUtil {

    private EtlUtil() {
    }

    /** A duration in milliseconds as text, e.g. "1小时2分3秒" (seconds with milliseconds below one minute). */
    public static String formatDuring(long millis) {
        long ms = Math.max(millis, 0L);
        long hours = ms / 3_600_000L;
        long minutes = ms % 3_600_000L / 60_000L;
        long seconds = ms % 60_000L / 1000L;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append("小时");
        }
        if (hours > 0 || minutes > 0) {
            sb.append(minutes).append("分").append(seconds).append("秒");
        } else {
            sb.append(String.format("%.3f", ms / 1000.0)).append("秒");
        }
        return sb.toString();
    }

    public static JSONObject toJSONObject(String json) {
        return JSON.parseObject(json);
    }

    public static JSONArray toJSONArray(String json) {
        return JSON.parseArray(json);
    }

    /** Names of the model fields flagged as primary key (isprimary). */
    public static Set<String> getPkFields(DynamicObjectCollection fields) {
        Set<String> pk = new LinkedHashSet<>();
        if (fields != null) {
            for (DynamicObject field : fields) {
                if (field.getBoolean("isprimary")) {
                    pk.add(field.getString("field"));
                }
            }
        }
        return pk;
    }
}
