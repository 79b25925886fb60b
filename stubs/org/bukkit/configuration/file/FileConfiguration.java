// Stand-in for Bukkit's YAML configuration: values read by dotted path, such as messages.prefix.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {

    private final Object root;

    /** Takes the document as SnakeYAML parsed it. */
    public FileConfiguration(Object root) { this.root = root; }

    /** The value at a dotted path, or null where a part of the path is missing. */
    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(key);
        }
        return node;
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }
}
