/* Sizes the top-level node table of a new Voxy renderer for its ring radius (VoxyTopLevelCapacity). */
package dev.mc3.compat.voxy.mixin;

import dev.mc3.api.Cubic;
import dev.mc3.compat.voxy.VoxySectionYBounds;
import dev.mc3.compat.voxy.VoxyTopLevelCapacity;

import me.cortex.voxy.client.config.VoxyConfig;
import me.cortex.voxy.client.core.VoxyRenderSystem;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Swaps the fixed top-level node capacity in the VoxyRenderSystem constructor for a size from
 * VoxyTopLevelCapacity.allocate. The size follows the ring radius for Voxy's configured section
 * render distance, adjusted by effectiveRingRadius for whether the client's level is cubic.
 */
@Mixin(VoxyRenderSystem.class)
public abstract class VoxyTopLevelCapacityMixin {
	/**
	 * Only a constant equal to VOXY_TOP_LEVEL_NODE_CAPACITY is matched. Voxy's value is ignored,
	 * and the configured distance is read once per renderer construction.
	 */
	@ModifyConstant(method = "<init>", constant = @Constant(intValue = VoxySectionYBounds.VOXY_TOP_LEVEL_NODE_CAPACITY))
	private int mc3$topLevelCapacity(int voxyCapacity) {
		return VoxyTopLevelCapacity.allocate(VoxySectionYBounds.effectiveRingRadius(
				VoxySectionYBounds.ringRadiusForDistance(VoxyConfig.CONFIG.sectionRenderDistance),
				Cubic.isCubic(Minecraft.getInstance().level)));
	}
}
