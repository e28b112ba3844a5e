package pl.telrobex.plugin;

import org.bukkit.plugin.Plugin;

/**
 * Wspólne API planowania zadań: schedulery Papera/Folii, gdy są dostępne,
 * inaczej klasyczny scheduler Bukkita.
 */
interface Sched {
    interface Handle {
        void cancel();
    }

    Handle asyncRepeating(Runnable task, long initialDelay, long interval);
    void async(Runnable task);
    void global(Runnable task);
    void globalLater(Runnable task, long delayTicks);
    Handle globalRepeating(Runnable task, long initialDelayTicks, long intervalTicks);
    void cancelAll();

    /**
     * Wybiera implementację według dostępnych schedulerów.
     */
static Sched create(Plugin plugin) {
        // Folia and newer Paper both have AsyncScheduler; Folia does not support the classic
        // Bukkit scheduler, so that probe picks the implementation.
        if (Platform.hasRegionSchedulers()) {
            return new PaperSched(plugin);
        }
        return new BukkitSched(plugin);
    }
}
