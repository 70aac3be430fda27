// Stand-in host: the tick-driven scheduler (own code, not the real server's).
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class HostScheduler implements BukkitScheduler {
	private final Host host;
	private final List<Task> tasks = new ArrayList<Task>();
	private int nextId = 1;
	private long now;

	HostScheduler(Host host) { this.host = host; }
	public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 1, 0); }
	public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0); }

	public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
		return add(plugin, task, delay, Math.max(1, period));
	}

	private Task add(Plugin plugin, Runnable r, long delay, long period) {
		Task t = new Task(nextId++, plugin, r, now + Math.max(1, delay), period);
		tasks.add(t);
		return t;
	}

	public void cancelTasks(Plugin plugin) {
		for (Task t : tasks) {
			if (t.owner == plugin) {
				t.cancelled = true;
			}
		}
	}

	// Runs the tasks due at this tick, oldest first
	void tick(long tick) {
		now = tick;
		List<Task> due = new ArrayList<Task>();
		for (Task t : tasks) {
			if (t.next <= now) {
				due.add(t);
			}
		}
		for (Task t : due) {
			if (!t.cancelled) {
				try {
					t.r.run();
				} catch (Throwable e) {
					host.error("Task #" + t.id + " for " + t.owner.getName() + " generated an exception", e);
				}
				if (t.period > 0) {
					t.next = now + t.period;
				} else {
					t.cancelled = true;
				}
			}
		}
		for (int i = tasks.size() - 1; i >= 0; i--) {
			if (tasks.get(i).cancelled) {
				tasks.remove(i);
			}
		}
	}

	static class Task implements BukkitTask {
		final int id;
		final Plugin owner;
		final Runnable r;
		long next;
		final long period;
		boolean cancelled;

		Task(int id, Plugin owner, Runnable r, long next, long period) {
			this.id = id;
			this.owner = owner;
			this.r = r;
			this.next = next;
			this.period = period;
		}

		public int getTaskId() { return id; }
		public boolean isCancelled() { return cancelled; }
		public void cancel() { cancelled = true; }
	}
}
