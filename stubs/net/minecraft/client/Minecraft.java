/* Stand-in for Minecraft's client (not the real game): its level, player, camera, integrated server, options and a task queue the host runs. */
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.server.MinecraftServer;

public class Minecraft {
	private static final Minecraft INSTANCE = new Minecraft();

	public ClientLevel level;
	public LocalPlayer player;
	public final GameRenderer gameRenderer = new GameRenderer();
	private MinecraftServer singleplayerServer;
	public final Options options = new Options();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

	public static Minecraft getInstance() {
		return INSTANCE;
	}

	public MinecraftServer getSingleplayerServer() {
		return this.singleplayerServer;
	}

	/** Host side: the integrated server of a singleplayer game, or null. */
	public void setSingleplayerServer(MinecraftServer server) {
		this.singleplayerServer = server;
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
