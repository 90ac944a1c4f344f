// Stand-in for the EPBS base module's ObjectSerialUtil: Java serialisation to Base64 text, and nested-generic JSON (Jackson, honouring the types' Jackson annotations).
package kd.epm.epbs.common.util;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

public final class ObjectSerialUtil {

    private ObjectSerialUtil() {
    }

    /** Serialises the (Serializable) object graph and returns it as Base64 text. */
    public static String toByteSerialized(Object o) {
        if (o == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new IllegalStateException("serialize failed: " + e.getMessage(), e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** Reverse of {@link #toByteSerialized(Object)}. */
    public static Object deSerializedBytes(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        byte[] data = Base64.getDecoder().decode(text);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        }) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("deserialize failed: " + e.getMessage(), e);
        }
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        return json == null ? null : JSON.parseObject(json, clazz);
    }

    /** Parses JSON into a generic type, e.g. (List.class, Item.class) for List&lt;Item&gt;. */
    public static <T> T parseObject4Nested(String json, Class<?> rawType, Class<?>... typeArguments) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, javaType(rawType, typeArguments));
        } catch (IOException e) {
            throw new IllegalStateException("parse failed: " + e.getMessage(), e);
        }
    }

    public static String toJson4Nested(Object o, Class<?> rawType, Class<?>... typeArguments) {
        try {
            return MAPPER.writerFor(javaType(rawType, typeArguments)).writeValueAsString(o);
        } catch (IOException e) {
            throw new IllegalStateException("serialize failed: " + e.getMessage(), e);
        }
    }

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static JavaType javaType(Class<?> rawType, Class<?>... typeArguments) {
        TypeFactory tf = MAPPER.getTypeFactory();
        return typeArguments == null || typeArguments.length == 0 ? tf.constructType(rawType)
                : tf.constructParametricType(rawType, typeArguments);
    }
}
