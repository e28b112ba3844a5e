// Stand-in (stubs/): a plain stand-in of the Bukkit/Paper API members that TelroBex calls, not the real server API.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    CancelledState cancel();

    enum CancelledState {
        CANCELLED_BY_CALLER,
        CANCELLED_ALREADY,
        NEXT_RUNS_CANCELLED,
        NEXT_RUNS_CANCELLED_ALREADY,
        RUNNING,
        ALREADY_EXECUTED
    }
}
