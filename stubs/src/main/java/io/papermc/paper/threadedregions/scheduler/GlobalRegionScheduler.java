// Stand-in (stubs/): a plain stand-in of the Bukkit/Paper API members that TelroBex calls, not the real server API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Paper's scheduler for the global region; delays and periods in ticks, at least 1. */
public interface GlobalRegionScheduler {

    void execute(Plugin plugin, Runnable run);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);

    void cancelTasks(Plugin plugin);
}
