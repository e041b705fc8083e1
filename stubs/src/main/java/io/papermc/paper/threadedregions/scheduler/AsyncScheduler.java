/*
 * Stand-in for Paper's AsyncScheduler: tasks off the main thread, on a pool of daemon worker
 * threads. StandInServer calls shutdown when it stops.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Tasks on worker threads. */
public class AsyncScheduler {

    private final ExecutorService workers = Executors.newCachedThreadPool(run -> {
        Thread thread = new Thread(run, "Async worker");
        thread.setDaemon(true);
        return thread;
    });

    /** Starts the task on a worker now. */
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " is disabled and may not schedule tasks");
        ScheduledTask scheduled = new ScheduledTask(plugin, task, null, null, 0);
        workers.execute(scheduled::fire);
        return scheduled;
    }

    /** Stand-in joint: lets running tasks finish (up to 10 seconds), then ends the workers. */
    public void shutdown() {
        workers.shutdown();
        try {
            workers.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
