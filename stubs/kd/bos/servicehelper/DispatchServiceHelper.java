// Stand-in for the platform's cross-application call: hands a call to the stand-in of the service called,
// a class kd.bos.servicehelper.apps.<app>.<Service> with a static method of the called name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String className = "kd.bos.servicehelper.apps." + appId + "." + Character.toUpperCase(serviceName.charAt(0)) + serviceName.substring(1);
        try {
            Class<?> service = Class.forName(className);
            for (Method m : service.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == 1 && m.getParameterTypes()[0] == Object[].class) {
                    return m.invoke(null, (Object) (params == null ? new Object[0] : params));
                }
            }
            throw new KDBizException("no method " + methodName + " in the stand-in " + className);
        } catch (ClassNotFoundException e) {
            throw new KDBizException("no stand-in for the service " + appId + "." + serviceName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().toString());
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.toString());
        }
    }

    public static Object invokeExternalService(String appId, String serviceName, Object... params) {
        return invokeBizService("ext", appId, serviceName.replace("-", "_"), "invoke", params);
    }
}
