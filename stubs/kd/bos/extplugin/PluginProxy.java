// Stand-in for the platform's extension-point proxy: calls the plug-ins registered for an extension point,
// named in the "$plugins" section of the data file {"ext.point.Name": ["plugin.Class"]}; none otherwise.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.MemStore;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Class<T> type, String extPoint) {
        PluginProxy<T> proxy = new PluginProxy<>();
        Object section = MemStore.get().section("plugins");
        JSONArray names = section instanceof JSONObject ? ((JSONObject) section).getJSONArray(extPoint) : null;
        if (names != null) {
            for (Object name : names) {
                try {
                    proxy.plugins.add(type.cast(Class.forName(name.toString()).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("extension plug-in " + name, e);
                }
            }
        }
        return proxy;
    }

    /** Calls each registered plug-in and returns their results, in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
