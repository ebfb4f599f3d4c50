/* Stand-in for Distant Horizons' DataCorruptedException (not the real mod). */
package com.seibel.distanthorizons.core.util.objects;

public class DataCorruptedException extends Exception {
	public DataCorruptedException(String message) {
		super(message);
	}
}
