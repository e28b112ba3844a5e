// Stand-in (stubs/): a plain stand-in of the Bukkit/Paper API members that TelroBex calls, not the real server API.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Loads a plug-in jar (or, with no URLs, the classes its parent already sees) and creates its main class.
 * NuVotifier's classes are visible only when the stand-in server was started with Votifier.
 */
public final class PluginClassLoader extends URLClassLoader {

    private final boolean votifier;

    public PluginClassLoader(URL[] urls, ClassLoader parent, boolean votifier) {
        super(urls, parent);
        this.votifier = votifier;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!votifier && name.startsWith("com.vexsoftware.")) {
            throw new ClassNotFoundException(name);
        }
        return super.loadClass(name, resolve);
    }

    public JavaPlugin create(Server server, PluginDescriptionFile description, File dataFolder, Logger logger)
            throws ReflectiveOperationException {
        JavaPlugin plugin = loadClass(description.getMain()).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, description, dataFolder, this, logger);
        return plugin;
    }
}
