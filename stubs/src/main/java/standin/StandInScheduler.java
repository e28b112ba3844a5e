// Stand-in (stubs/): the schedulers of the stand-in server (Bukkit's and Paper's), not a real server's.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sync and global tasks run on the server thread, counted in ticks by {@link #tick()};
 * async tasks run on a small thread pool, timed in milliseconds.
 */
final class StandInScheduler implements BukkitScheduler, AsyncScheduler, GlobalRegionScheduler {

    private final Consumer<Throwable> onError;
    private final List<Job> jobs = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "Async worker");
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    StandInScheduler(Consumer<Throwable> onError) {
        this.onError = onError;
    }

    /** One task: delay and period in ticks when sync, in milliseconds when async; period 0 runs once. */
    private final class Job implements Runnable {
        final Plugin plugin;
        final boolean async;
        final long delay;
        final long period;
        volatile long due;
        volatile boolean cancelled;
        Runnable body;
        Future<?> future;

        Job(Plugin plugin, boolean async, long delay, long period) {
            this.plugin = plugin;
            this.async = async;
            this.delay = delay;
            this.period = period;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            if (period <= 0) {
                jobs.remove(this);
            }
            try {
                body.run();
            } catch (Throwable t) {
                onError.accept(t);
            }
        }

        /** True when this call cancelled it. */
        boolean cancel() {
            boolean was = cancelled;
            cancelled = true;
            jobs.remove(this);
            if (future != null) {
                future.cancel(false);
            }
            return !was;
        }
    }

    private Job start(Job j, Runnable body) {
        j.body = body;
        jobs.add(j);
        if (!j.async) {
            j.due = currentTick + Math.max(1, j.delay);
        } else if (j.period > 0) {
            j.future = pool.scheduleAtFixedRate(j, j.delay, j.period, TimeUnit.MILLISECONDS);
        } else {
            j.future = pool.schedule(j, j.delay, TimeUnit.MILLISECONDS);
        }
        return j;
    }

    private BukkitTask bukkit(Plugin plugin, Runnable task, boolean async, long delay, long period) {
        return start(new Job(plugin, async, delay, period), task)::cancel;
    }

    private ScheduledTask paper(Plugin plugin, Consumer<ScheduledTask> task, boolean async, long delay, long period) {
        Job j = new Job(plugin, async, delay, period);
        // Only two cancel states come back here: a task whose one-shot run has already finished,
        // or a repeating task cancelled from inside its own run, reports CANCELLED_BY_CALLER,
        // where Paper reports ALREADY_EXECUTED or NEXT_RUNS_CANCELLED.
        ScheduledTask view = () -> j.cancel()
                ? ScheduledTask.CancelledState.CANCELLED_BY_CALLER : ScheduledTask.CancelledState.CANCELLED_ALREADY;
        start(j, () -> task.accept(view));
        return view;
    }

    private static void require(boolean ok, String what) {
        if (!ok) {
            throw new IllegalArgumentException(what);
        }
    }

    /** One server tick: runs the sync tasks that are due. */
    void tick() {
        long now = ++currentTick;
        for (Job j : jobs) {
            if (!j.async && !j.cancelled && j.due <= now) {
                j.due = now + j.period;
                j.run();
            }
        }
    }

    void cancelAll() {
        jobs.forEach(Job::cancel);
    }

    void shutdown() {
        cancelAll();
        pool.shutdownNow();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return bukkit(plugin, task, false, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return bukkit(plugin, task, false, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return bukkit(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return bukkit(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return bukkit(plugin, task, true, Math.max(0, delay) * 50L, Math.max(1, period) * 50L);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return paper(plugin, task, true, 0, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
                                       TimeUnit unit) {
        require(initialDelay >= 0 && period > 0, "initialDelay must be >= 0 and period > 0");
        return paper(plugin, task, true, unit.toMillis(initialDelay), Math.max(1, unit.toMillis(period)));
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        bukkit(plugin, run, false, 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        require(delayTicks >= 1, "delayTicks must be >= 1");
        return paper(plugin, task, false, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                       long periodTicks) {
        require(initialDelayTicks >= 1 && periodTicks >= 1, "initialDelayTicks and periodTicks must be >= 1");
        return paper(plugin, task, false, initialDelayTicks, periodTicks);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Job j : jobs) {
            if (j.plugin == plugin) {
                j.cancel();
            }
        }
    }
}
