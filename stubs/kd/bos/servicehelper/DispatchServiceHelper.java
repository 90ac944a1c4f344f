// Stand-in for the Cosmic platform's DispatchServiceHelper: calls a micro-service (class kd.<cloud>.<app>.mservice.<service>) by reflection.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public final class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = service(cloudId, appId, serviceName);
        Object[] args = params == null ? new Object[]{null} : params;
        Method method = findMethod(service.getClass(), methodName, args);
        if (method == null) {
            throw new KDException(new ErrorCode("bos.mservice.methodNotFound", "服务%s没有方法%s（%s个参数）。"),
                    serviceName, methodName, args.length);
        }
        try {
            method.setAccessible(true);
            return (T) method.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(cause, new ErrorCode("bos.mservice.error", "调用服务%s.%s出错：%s"), serviceName, methodName, cause);
        } catch (IllegalAccessException e) {
            throw new KDException(e, new ErrorCode("bos.mservice.error", "调用服务%s.%s出错：%s"), serviceName, methodName, e);
        }
    }

    private static Object service(String cloudId, String appId, String serviceName) {
        String className = "kd." + cloudId + "." + appId + ".mservice." + serviceName;
        Object service = SERVICES.get(className);
        if (service != null) {
            return service;
        }
        for (String candidate : new String[]{className, className + "Impl"}) {
            try {
                Class<?> c = Class.forName(candidate);
                if (c.isInterface() || Modifier.isAbstract(c.getModifiers())) {
                    continue;
                }
                Object created = c.getDeclaredConstructor().newInstance();
                Object before = SERVICES.putIfAbsent(className, created);
                return before != null ? before : created;
            } catch (ClassNotFoundException e) {
                // try the next candidate
            } catch (ReflectiveOperationException e) {
                throw new KDException(e, new ErrorCode("bos.mservice.createFailed", "无法创建服务%s：%s"), candidate, e);
            }
        }
        throw new KDException(new ErrorCode("bos.mservice.notFound", "找不到服务%s（%s/%s）。"), serviceName, cloudId, appId);
    }

    private static Method findMethod(Class<?> type, String name, Object[] args) {
        Method loose = null;
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] pts = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < pts.length && fits; i++) {
                fits = args[i] == null ? !pts[i].isPrimitive() : box(pts[i]).isInstance(args[i]);
            }
            if (fits) {
                return m;
            }
            loose = loose == null ? m : loose;
        }
        return loose;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        if (c == double.class) {
            return Double.class;
        }
        if (c == float.class) {
            return Float.class;
        }
        if (c == short.class) {
            return Short.class;
        }
        if (c == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
