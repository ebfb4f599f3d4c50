/*
 * Checks thread niceness on Linux: a wrapped worker at the lowest Java priority must run nicer
 * than the process, and one server tick with a player must keep the hold for HOLD_SECONDS and then
 * lower the workers.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.server.Mc3Server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class LinuxThreadNiceTest {
	private static int nice(String stat) throws Exception {
		String text = Files.readString(Path.of(stat));
		// Fields are read after the last closing parenthesis because the command name may hold
		// spaces or parentheses; counting from the state field, index 16 is the nice value.
		return Integer.parseInt(text.substring(text.lastIndexOf(')') + 2).split(" ")[16]);
	}

	@Test
	void wrappedLowPriorityWorkerRunsNicerThanTheProcess() throws Exception {
		AtomicInteger workerNice = new AtomicInteger(Integer.MIN_VALUE);
		Thread worker = new Thread(LinuxThreadNice.wrap(() -> {
			try {
				workerNice.set(nice("/proc/thread-self/stat"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}));
		worker.setPriority(1);
		worker.start();
		worker.join();
		// A higher nice value means a lower scheduling priority, so the worker must be strictly
		// above the process.
		assertTrue(workerNice.get() > nice("/proc/self/stat"));
		assertEquals(3, LinuxThreadNice.niceFor(7));
		assertEquals(0, LinuxThreadNice.niceFor(8, 5));
	}

	@Test
	void theServerTickEndsTheHoldSixtySecondsIntoPlay() {
		// The hold is placed here, whether or not an earlier start already placed or ended it.
		Mc3Server.init();
		LinuxThreadNice.hold();
		ServerLevel level = new ServerLevel("mc3:hold", null);
		new MinecraftServer().addLevel(level);
		level.players().add(new ServerPlayer());
		// Firing the end-of-tick event runs the tick handler that init registered over the one
		// level and its one player.
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(level.getServer());
		long now = System.nanoTime();
		assertTrue(LinuxThreadNice.held(now));
		assertFalse(LinuxThreadNice.held(now + TimeUnit.SECONDS.toNanos(LinuxThreadNice.HOLD_SECONDS)));
		assertTrue(LinuxThreadNice.workersLowered());
	}
}
