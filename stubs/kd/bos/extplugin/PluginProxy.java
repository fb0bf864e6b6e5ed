// Stand-in for the platform's extension point proxy: the host of the start installs no extension plug-ins,
// so a call reaches none and gives no result.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Class<T> type, String extPoint) {
        return new PluginProxy<>();
    }

    /** The result of the last installed plug-in, which replaces those before it; null where none is installed. */
    public <R> R callReplace(Function<T, R> call) {
        R result = null;
        for (T plugin : plugins) {
            result = call.apply(plugin);
        }
        return result;
    }
}
