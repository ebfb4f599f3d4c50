/*
 * Decides, for each mixin class name, whether a worldgen mixin applies. The public entry point
 * reads two JVM system properties and passes their values to a package-visible overload that holds
 * the policy. The two noise memo mixins exclude each other, so exactly one of them applies for any
 * value of the noise property.
 */
package dev.mc3.compat;

import org.jetbrains.annotations.Nullable;

/**
 * JVM-property switches that decide whether the worldgen mixins apply.
 *
 * @see dev.mc3.mixin.worldgen.HeightmapHeadUpdateMixin
 * @see dev.mc3.mixin.worldgen.NoiseHolderClimateMemoMixin
 * @see dev.mc3.mixin.worldgen.NoiseHolderClimateMemoRedirectMixin
 */
public final class WorldgenMixinSwitches {

    /** {@code head} enables the Heightmap head-update mixin; anything else leaves it off. */
    public static final String HEIGHTMAP_PROPERTY = "mc3.heightmapUpdateInject";
    /** {@code wrap} selects the wrapping noise memo mixin; anything else selects the redirect mixin. */
    public static final String NOISE_MEMO_PROPERTY = "mc3.noiseMemoInject";

    /**
     * Compared by exact string equality with the name passed to shouldApply, so a name that
     * differs in any way falls through to the default.
     */
    static final String HEIGHTMAP_HEAD_MIXIN = "dev.mc3.mixin.worldgen.HeightmapHeadUpdateMixin";
    static final String NOISE_MEMO_WRAP_MIXIN =
            "dev.mc3.mixin.worldgen.NoiseHolderClimateMemoMixin";
    static final String NOISE_MEMO_REDIRECT_MIXIN =
            "dev.mc3.mixin.worldgen.NoiseHolderClimateMemoRedirectMixin";

    private WorldgenMixinSwitches() {}

    /** Whether the named mixin applies under the current system properties. */
    public static boolean shouldApply(String mixinClassName) {
        return shouldApply(mixinClassName, System.getProperty(HEIGHTMAP_PROPERTY),
                System.getProperty(NOISE_MEMO_PROPERTY));
    }

    // Package-visible so the policy is testable without setting system properties.
    static boolean shouldApply(String mixinClassName,
            @Nullable String heightmapInject, @Nullable String noiseMemoInject) {
        // equalsIgnoreCase returns false for null, so an unset property selects the redirect
        // mixin, while "wrap" and "WRAP" both select the wrapping one.
        boolean wrap = "wrap".equalsIgnoreCase(noiseMemoInject);
        if (HEIGHTMAP_HEAD_MIXIN.equals(mixinClassName)) {
            // Case-insensitive, and an unset (null) property leaves the head mixin off.
            return "head".equalsIgnoreCase(heightmapInject);
        }
        if (NOISE_MEMO_WRAP_MIXIN.equals(mixinClassName)) {
            return wrap;
        }
        if (NOISE_MEMO_REDIRECT_MIXIN.equals(mixinClassName)) {
            return !wrap;
        }
        // Everything else always applies.
        return true;
    }
}
