/* Stand-in for Minecraft's client (not the real game): its level, options and a task queue the host runs. */
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.world.level.Level;

public class Minecraft {
	private static final Minecraft INSTANCE = new Minecraft();

	public Level level;
	public final Options options = new Options();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

	public static Minecraft getInstance() {
		return INSTANCE;
	}

	public void execute(Runnable task) {
		this.tasks.add(task);
	}

	/** Host side: runs the queued tasks, as the client does each frame. */
	public void runAllTasks() {
		for (Runnable task; (task = this.tasks.poll()) != null; ) {
			task.run();
		}
	}
}
