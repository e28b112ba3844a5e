// Stand-in (stubs/): a plain stand-in of the Bukkit/Paper API members that TelroBex calls, not the real server API.
package org.bukkit.configuration;

import java.util.List;

public interface ConfigurationSection {

    /** The value at a dotted path; a nested map comes back as a ConfigurationSection. */
    Object get(String path);

    boolean contains(String path);

    int getInt(String path);

    boolean getBoolean(String path);

    boolean isList(String path);

    List<String> getStringList(String path);
}
