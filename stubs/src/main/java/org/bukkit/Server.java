// Stand-in (stubs/): a plain stand-in of the Bukkit/Paper API members that TelroBex calls, not the real server API.
package org.bukkit;

import java.util.Collection;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only the members the plug-in calls; the real Bukkit and Paper Server interface has many
 * more.
 */
public interface Server {

    String getVersion();

    String getBukkitVersion();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    Player getPlayerExact(String name);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    int broadcastMessage(String message);

    PluginManager getPluginManager();

    PluginCommand getPluginCommand(String name);

    BukkitScheduler getScheduler();

    AsyncScheduler getAsyncScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();
}
