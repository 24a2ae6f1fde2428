// Stand-in for the host platform: calls the extension plugins registered for an extension point
// (setting "privacy.ext.<point>": comma-separated class names, called in that order).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final Class<T> type;
    private final String point;

    private PluginProxy(Class<T> type, String point) {
        this.type = type;
        this.point = point;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String point) {
        return new PluginProxy<>(type, point);
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins()) {
            results.add(call.apply(plugin));
        }
        return results;
    }

    private List<T> plugins() {
        List<T> plugins = new ArrayList<>();
        String names = System.getProperty("privacy.ext." + point, "");
        for (String name : names.split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            try {
                plugins.add(type.cast(Class.forName(name.trim()).newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create extension " + name + " of " + point, e);
            }
        }
        return plugins;
    }
}
