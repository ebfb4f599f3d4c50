/* After Voxy's config is saved, claims one renderer rebuild and runs it on the client thread (VoxyTopLevelCapacity). */
package dev.mc3.compat.voxy.mixin;

import dev.mc3.compat.voxy.VoxyTopLevelCapacity;

import me.cortex.voxy.client.config.VoxyConfig;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VoxyConfig.class)
public abstract class VoxyConfigSaveMixin {
	@Inject(method = "save", at = @At("TAIL"))
	private void mc3$rebuildForDistance(CallbackInfo ci) {
		if (VoxyTopLevelCapacity.claimRebuild()) {
			Minecraft.getInstance().execute(VoxyTopLevelCapacity::rebuildRenderer);
		}
	}
}
