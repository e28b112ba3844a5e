package pl.telrobex.plugin;

import java.util.concurrent.TimeUnit;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Sched na schedulerach Papera/Folii: async w milisekundach, globalny region w tickach (co najmniej 1). */
final class PaperSched implements Sched {

    private final Plugin plugin;

    PaperSched(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Handle asyncRepeating(Runnable task, long initialDelay, long interval) {
        ScheduledTask t = Bukkit.getAsyncScheduler().runAtFixedRate(
                plugin, st -> task.run(), initialDelay, interval, TimeUnit.MILLISECONDS);
        return t::cancel;
    }

    @Override
    public void async(Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, st -> task.run());
    }

    @Override
    public void global(Runnable task) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }

    @Override
    public void globalLater(Runnable task, long delayTicks) {
        Bukkit.getGlobalRegionScheduler().runDelayed(plugin, st -> task.run(), Math.max(1L, delayTicks));
    }

    @Override
    public Handle globalRepeating(Runnable task, long initialDelayTicks, long intervalTicks) {
        ScheduledTask t = Bukkit.getGlobalRegionScheduler().runAtFixedRate(
                plugin, st -> task.run(), Math.max(1L, initialDelayTicks), Math.max(1L, intervalTicks));
        return t::cancel;
    }

    @Override
    public void cancelAll() {
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
    }
}
