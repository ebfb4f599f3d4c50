/* Stand-in for Distant Horizons' task picker (not the real mod). */
package com.seibel.distanthorizons.core.util.threading;

public class PriorityTaskPicker {
	public interface Executor extends java.util.concurrent.Executor {}
}
