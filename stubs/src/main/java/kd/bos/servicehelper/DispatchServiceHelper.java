// Stand-in for the Kingdee Cosmic platform: calls an application's service; the services are named in services.json.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    /** Runs the method named on the class registered for "cloud.app.service". */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String className = services().getString(cloud + "." + app + "." + service);
        if (className == null) {
            throw new KDBizException("service " + cloud + "." + app + "." + service + " is not available");
        }
        try {
            Object target = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(target, args);
                }
            }
            throw new KDBizException("no method " + method + " on " + className);
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.valueOf(e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
        }
    }

    private static JSONObject services() {
        try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream("services.json")) {
            return in == null ? new JSONObject() : JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
