/*
 * Decides whether the Distant Horizons compatibility runs and computes the vertical window it
 * works in. init installs DhLodBridge only when the installed mod's version string exactly equals
 * SUPPORTED_VERSION and the dhLodEnabled config flag is set; it logs linkage or runtime failures
 * as a warning instead of rethrowing them. windowed only checks the config flag and whether the
 * level is cubic, not the installed version. The window start comes from the system property
 * override, or else the config, rounded down to a multiple of 16, and the window spans
 * WINDOW_HEIGHT blocks above it.
 */
package dev.mc3.compat.dh;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Optional Distant Horizons compatibility. Enabled manually by setting
 * `dhLodEnabled=true`.
 */
public final class DistantHorizonsCompat {
    public static final String MOD_ID = "distanthorizons";
    public static final String SUPPORTED_VERSION = "3.3.3";
    public static final int WINDOW_HEIGHT = 4080;

    private DistantHorizonsCompat() {}

    public static boolean shouldApply(final boolean loaded, @Nullable final String version) {
        // Exact string equality, so a null version or any suffixed version string gives false.
        return loaded && SUPPORTED_VERSION.equals(version);
    }

    public static void init() {
        if (!isSupportedInstalled() || !Mc3Config.get().dhLodEnabled) return;
        try {
            DhLodBridge.install();
        } catch (final LinkageError | RuntimeException failure) {
            LoggerFactory.getLogger("mc3")
                    .warn("Distant Horizons compatibility could not be installed: {}", failure.toString());
        }
    }

    @Nullable
    public static String installedVersion() {
        return FabricLoader.getInstance()
                .getModContainer(MOD_ID)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse(null);
    }

    public static boolean isSupportedInstalled() {
        final String version = installedVersion();
        return shouldApply(version != null, version);
    }

    /**
     * Read once, when the class initializes; Integer.getInteger yields null when the property is
     * absent or not an integer, so the config value is used then.
     */
    private static final Integer WINDOW_MIN_Y_OVERRIDE = Integer.getInteger("mc3.dhWindowMinY");

    public static int windowMinY() {
        return windowMinY(WINDOW_MIN_Y_OVERRIDE, Mc3Config.get().dhWindowMinY);
    }

    static int windowMinY(@Nullable final Integer override, final int configured) {
        return windowMinY(override != null ? override : configured);
    }

    /**
     * floorDiv rounds toward negative infinity: 17 gives 16 and -1 gives -16, where plain division
     * would give 0 for -1.
     */
    public static int windowMinY(final int configured) { return Math.floorDiv(configured, 16) * 16; }

    /**
     * The result is exclusive, as overlapsWindow tests bottom < max; a min of -64 gives 4016.
     */
    public static int windowMaxY(final int windowMinY) { return windowMinY + WINDOW_HEIGHT; }

    public static boolean windowed(@Nullable final Level level) {
        return level != null && Mc3Config.get().dhLodEnabled && Cubic.isCubic(level);
    }

    public static int toRelative(final int absoluteY, final int windowMinY) { return absoluteY - windowMinY; }

    /**
     * Both ranges are half-open: with a min of 0, the range [-16, 0) does not overlap because
     * topExclusive 0 is not greater than 0.
     */
    public static boolean overlapsWindow(final int bottom, final int topExclusive, final int windowMinY) {
        return topExclusive > windowMinY && bottom < windowMaxY(windowMinY);
    }

}
