/*
 * Checks the Linux CPU pressure reader: the stall total comes from the some line alone, and a live
 * sample always lands between zero and one.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LinuxCpuPressureTest {
	@Test
	void readsTheSomeLineAndRejectsAnythingElse() {
		assertEquals(12345, LinuxCpuPressure.parseStalledMicros("some avg10=0.00 avg60=0.00 avg300=0.00 total=12345\nfull total=9"));
		assertEquals(-1, LinuxCpuPressure.parseStalledMicros("full avg10=0.00 total=9"));
		assertEquals(-1, LinuxCpuPressure.parseStalledMicros("some avg10=0.00 total=x"));
		// 250,000 stalled microseconds over a one-second window given in nanoseconds gives 0.25.
		assertEquals(0.25, LinuxCpuPressure.share(250_000, 1_000_000_000L));
		assertEquals(0.0, LinuxCpuPressure.share(-5, 1_000_000_000L));
	}

	@Test
	void sampleIsAShareBetweenZeroAndOneOrZeroWhereTheFileIsMissing() {
		LinuxCpuPressure.mark(0);
		double share = LinuxCpuPressure.recent(2_000_000_000L);
		assertEquals(true, share >= 0.0 && share <= 1.0);
	}
}
