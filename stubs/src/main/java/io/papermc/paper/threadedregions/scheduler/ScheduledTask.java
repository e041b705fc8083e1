/*
 * Stand-in for Paper's ScheduledTask: one task of the schedulers in this package. They make it;
 * GlobalRegionScheduler.tick (global, region and entity tasks, on the server's main thread) or
 * the AsyncScheduler's worker calls fire when it is due. A task bound to an entity runs its
 * retired callback instead once the entity is gone.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

import standin.StandInServer;

/** A scheduled piece of a plug-in's work; cancel stops its next runs. */
public class ScheduledTask {

    /** What cancel achieved. */
    public enum CancelledState {
        CANCELLED_BY_CALLER, CANCELLED_ALREADY, RUNNING, ALREADY_EXECUTED, NEXT_RUNS_CANCELLED,
        NEXT_RUNS_CANCELLED_ALREADY
    }

    private final Plugin plugin;
    private final Consumer<ScheduledTask> body;
    /** Set for entity tasks: the task retires instead of running once the entity is invalid. */
    private final Entity entity;
    private final Runnable retired;
    /** Ticks between runs; 0 for a task that runs once. */
    final long period;
    /** The scheduler tick at which the task runs next. */
    long due;
    private volatile boolean cancelled, running, finished;

    ScheduledTask(Plugin plugin, Consumer<ScheduledTask> body, Entity entity, Runnable retired, long period) {
        this.plugin = plugin;
        this.body = body;
        this.entity = entity;
        this.retired = retired;
        this.period = period;
    }

    public Plugin getOwningPlugin() {
        return plugin;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public CancelledState cancel() {
        if (finished) return CancelledState.ALREADY_EXECUTED;
        if (cancelled) return period > 0 ? CancelledState.NEXT_RUNS_CANCELLED_ALREADY : CancelledState.CANCELLED_ALREADY;
        cancelled = true;
        // Example: a repeating task that cancels itself from inside its own run gets
        // NEXT_RUNS_CANCELLED; the current run still completes.
        if (running) return period > 0 ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.RUNNING;
        return CancelledState.CANCELLED_BY_CALLER;
    }

    /**
     * Runs the task once (or retires it); a throwing task is reported, never passed on.
     *
     * @return true when it is to run again
     */
    boolean fire() {
        if (cancelled) return false;
        running = true;
        try {
            if (entity != null && !entity.isValid()) {
                finished = true;
                if (retired != null) retired.run();
                return false;
            }
            body.accept(this);
        } catch (Throwable failure) {
            StandInServer.print("Task of " + plugin.getName() + " failed:", failure);
        } finally {
            running = false;
        }
        if (period == 0) finished = true;
        return !finished && !cancelled;
    }
}
