// Stand-in (stubs/): a plain stand-in of the Bukkit/Paper API members that TelroBex calls, not the real server API.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A YAML file read through SnakeYAML into nested maps, read by dotted paths. */
public class YamlConfiguration extends FileConfiguration {

    private Map<?, ?> root = new LinkedHashMap<>();

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object o;
        try {
            o = new Yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
        if (o != null && !(o instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        root = o == null ? new LinkedHashMap<>() : (Map<?, ?>) o;
    }

    @Override
    public Object get(String path) {
        Object v = root;
        for (String part : path.split("\\.")) {
            if (!(v instanceof Map)) {
                return null;
            }
            // Each part is looked up as a string, so a key that SnakeYAML reads as a number or
            // boolean (such as 1: or true:) is never found here; Bukkit turns every key into a
            // string when it loads.
            v = ((Map<?, ?>) v).get(part);
        }
        if (v instanceof Map) {
            YamlConfiguration section = new YamlConfiguration();
            section.root = (Map<?, ?>) v;
            return section;
        }
        return v;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public int getInt(String path) {
        return get(path) instanceof Number n ? n.intValue() : 0;
    }

    @Override
    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean b && b;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(o.toString());
                }
            }
        }
        return out;
    }
}
