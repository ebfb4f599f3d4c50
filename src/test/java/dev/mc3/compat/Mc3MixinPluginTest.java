/*
 * Checks which mixins Mc3MixinPlugin lets through: one of the two noise-memo mixins but not both,
 * not the heightmap head mixin by default, the DH ancestor-fill mixin, and the Voxy edge-fade
 * mixin only after voxy 0.2.19 is registered.
 */
package dev.mc3.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

class Mc3MixinPluginTest {
	@Test
	void pluginAppliesExactlyOneNoiseMemoMixinAndLeavesTheHeadMixinOff() {
		Mc3MixinPlugin plugin = new Mc3MixinPlugin();
		assertNotEquals(plugin.shouldApplyMixin("t", WorldgenMixinSwitches.NOISE_MEMO_WRAP_MIXIN),
				plugin.shouldApplyMixin("t", WorldgenMixinSwitches.NOISE_MEMO_REDIRECT_MIXIN));
		assertFalse(plugin.shouldApplyMixin("t", WorldgenMixinSwitches.HEIGHTMAP_HEAD_MIXIN));
		assertTrue(plugin.shouldApplyMixin("t", "dev.mc3.compat.dh.mixin.DhLodRenderSectionAncestorFillMixin"));
		// The string arguments choose a variant by name: "WRAP" selects the wrap mixin, "wrap"
		// does not select the redirect one, and "Head" selects the head mixin.
		assertTrue(WorldgenMixinSwitches.shouldApply(WorldgenMixinSwitches.NOISE_MEMO_WRAP_MIXIN, null, "WRAP"));
		assertFalse(WorldgenMixinSwitches.shouldApply(WorldgenMixinSwitches.NOISE_MEMO_REDIRECT_MIXIN, null, "wrap"));
		assertTrue(WorldgenMixinSwitches.shouldApply(WorldgenMixinSwitches.HEIGHTMAP_HEAD_MIXIN, "Head", null));
		String fade = "dev.mc3.compat.voxy.mixin.VoxyEdgeFadeMixin";
		assertFalse(plugin.shouldApplyMixin("t", fade));
		// The same plugin instance answers differently after the mod is registered, so the voxy
		// check is made on each call rather than once.
		FabricLoader.getInstance().setMod("voxy", "0.2.19");
		assertTrue(plugin.shouldApplyMixin("t", fade));
	}
}
