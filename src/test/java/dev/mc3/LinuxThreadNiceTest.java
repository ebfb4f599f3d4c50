package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class LinuxThreadNiceTest {
	private static int nice(String stat) throws Exception {
		String text = Files.readString(Path.of(stat));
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
		assertTrue(workerNice.get() > nice("/proc/self/stat"));
		assertEquals(3, LinuxThreadNice.niceFor(7));
		assertEquals(0, LinuxThreadNice.niceFor(8, 5));
	}
}
