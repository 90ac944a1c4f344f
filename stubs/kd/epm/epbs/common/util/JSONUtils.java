// Stand-in for the EPBS base module's JSONUtils: JSON text to and from beans (fastjson 1.x).
package kd.epm.epbs.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

public final class JSONUtils {

    private JSONUtils() {
    }

    public static String toString(Object o) {
        return o == null ? null : JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static String toJson(Object o) {
        return toString(o);
    }

    public static <T> T parse(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    public static <T> List<T> parseArray(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseArray(json, clazz);
    }
}
