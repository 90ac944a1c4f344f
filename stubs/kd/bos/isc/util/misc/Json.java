// Stand-in for the ISC utility Json: text to maps/lists/values and back, with fastjson.
package kd.bos.isc.util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class Json {

    private Json() {
    }

    /** Parses JSON text into Map / List / String / Number / Boolean (null for empty text). */
    public static Object toObject(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return JSON.parse(text);
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue);
    }
}
