/* Shortens Voxy's fade distance to the edge of MC3's far terrain (VoxyEdgeFade), when the patch is enabled. */
package dev.mc3.compat.voxy.mixin;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.compat.voxy.VoxyEdgeFade;

import me.cortex.voxy.client.core.VoxyRenderSystem;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks the value Voxy's renderer returns from fadeSectionDistance and, when the configured
 * voxyEdgeFade setting enables the patch, replaces it with VoxyEdgeFade's result. That result is
 * built from Voxy's own value, whether the client's level is cubic, the far-LOD switch and radius,
 * and the effective render distance.
 */
@Mixin(VoxyRenderSystem.class)
public abstract class VoxyEdgeFadeMixin {
	/**
	 * Injecting at RETURN with cancellable lets the hook read Voxy's computed distance through
	 * getReturnValue and then override it. With the patch off, Voxy's value passes through
	 * unchanged.
	 */
	@Inject(method = "fadeSectionDistance", at = @At("RETURN"), cancellable = true)
	private void mc3$edgeFade(CallbackInfoReturnable<Float> cir) {
		Mc3Config config = Mc3Config.get();
		if (VoxyEdgeFade.enabled(config.voxyEdgeFade)) {
			Minecraft client = Minecraft.getInstance();
			cir.setReturnValue(VoxyEdgeFade.fadeSectionDistance(cir.getReturnValue(), Cubic.isCubic(client.level),
					config.farLodEnabled, config.farLodRadius, client.options.getEffectiveRenderDistance()));
		}
	}
}
