/*
 * How far-terrain decoration is placed, named in the config by decorationStrategy. Only the halo
 * strategy exists; parse falls back to it for any other name.
 */
package dev.mc3.worldgen;

import java.util.Locale;

public enum DecorationStrategy {
	HALO;

	public static DecorationStrategy parse(String name) {
		for (DecorationStrategy strategy : values())
			if (strategy.name().equals(name == null ? "" : name.trim().toUpperCase(Locale.ROOT)))
				return strategy;
		return HALO;
	}
}
