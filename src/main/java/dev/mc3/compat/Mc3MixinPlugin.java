/*
 * The mixin config plugin named in the mixins jsons: asks WorldgenMixinSwitches whether each mixin
 * applies, and applies the Voxy edge fade only to the Voxy version it was written for.
 */
package dev.mc3.compat;

import dev.mc3.compat.voxy.VoxyEdgeFade;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class Mc3MixinPlugin implements IMixinConfigPlugin {
	@Override
	public void onLoad(String mixinPackage) {}

	@Override
	public String getRefMapperConfig() { return null; }

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		if (mixinClassName.endsWith(".VoxyEdgeFadeMixin")) {
			return VoxyEdgeFade.appliesTo(FabricLoader.getInstance().getModContainer("voxy")
					.map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse(null));
		}
		return WorldgenMixinSwitches.shouldApply(mixinClassName);
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

	@Override
	public List<String> getMixins() { return null; }

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
