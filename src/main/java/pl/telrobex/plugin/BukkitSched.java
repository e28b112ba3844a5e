package pl.telrobex.plugin;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Sched na klasycznym schedulerze Bukkita (Spigot). */
final class BukkitSched implements Sched {

    private final Plugin plugin;

    BukkitSched(Plugin plugin) {
        this.plugin = plugin;
    }

    private static BukkitScheduler scheduler() {
        return Bukkit.getScheduler();
    }

    /** Milisekundy na ticki po 50 ms. */
    @Override
    public Handle asyncRepeating(Runnable task, long initialDelay, long interval) {
        BukkitTask t = scheduler().runTaskTimerAsynchronously(plugin, task, initialDelay / 50L, interval / 50L);
        return t::cancel;
    }

    @Override
    public void async(Runnable task) {
        scheduler().runTaskAsynchronously(plugin, task);
    }

    @Override
    public void global(Runnable task) {
        scheduler().runTask(plugin, task);
    }

    @Override
    public void globalLater(Runnable task, long delayTicks) {
        scheduler().runTaskLater(plugin, task, delayTicks);
    }

    @Override
    public Handle globalRepeating(Runnable task, long initialDelayTicks, long intervalTicks) {
        BukkitTask t = scheduler().runTaskTimer(plugin, task, initialDelayTicks, intervalTicks);
        return t::cancel;
    }

    @Override
    public void cancelAll() {
        scheduler().cancelTasks(plugin);
    }
}
