// Stand-in for Bukkit's BukkitScheduler: only the members this project calls.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
	int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);

	<T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);
}
