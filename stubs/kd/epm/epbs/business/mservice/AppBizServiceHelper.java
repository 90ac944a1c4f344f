// Stand-in for the EPBS dispatcher to other apps' services: proxies IAppBizService calls to the app's service
// kd.<cloud>.<app>.mservice.AppBizService through DispatchServiceHelper, and calls a service of a service factory by class path.
package kd.epm.epbs.business.mservice;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class AppBizServiceHelper {

    public static final String SERVICE = "AppBizService";

    public static IAppBizService proxy(AppTypeEnum app) {
        if (app == null) {
            throw new KDBizException("unknown app");
        }
        return (IAppBizService) Proxy.newProxyInstance(IAppBizService.class.getClassLoader(), new Class<?>[]{IAppBizService.class},
                (p, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(app, args);
                    }
                    return DispatchServiceHelper.invokeBizService(app.getColudNum(), app.getAppId(), SERVICE, method.getName(),
                            args == null ? new Object[0] : args);
                });
    }

    /**
     * Gets the service serviceName from the factory class (its static getService(String)) and calls the method on it;
     * without such a factory, calls the service kd.<cloud>.<appId>.mservice.<serviceName> by dispatch.
     */
    public static Object invokeBizServiceByGivenClassPath(String cloud, String appId, String classPath, String serviceName,
                                                          String methodName, Object... params) {
        Method getService;
        try {
            getService = Class.forName(classPath).getMethod("getService", String.class);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return DispatchServiceHelper.invokeBizService(cloud, appId, serviceName, methodName, params);
        }
        try {
            Object service = getService.invoke(null, serviceName);
            if (service == null) {
                throw new KDBizException(String.format("service %s not found in %s", serviceName, classPath));
            }
            Object[] args = params == null ? new Object[0] : params;
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length && accepts(m, args)) {
                    m.setAccessible(true);
                    return m.invoke(service, args);
                }
            }
            throw new KDBizException(String.format("method %s.%s not found", serviceName, methodName));
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(String.valueOf(cause));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.format("cannot call %s.%s of %s: %s", serviceName, methodName, classPath, e));
        }
    }

    private static boolean accepts(Method m, Object[] args) {
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
