/*
 * Reads FullDataSourceProviderV2's private level wrapper and shutdown flag when a provider is cast
 * to this interface; the propagator mixin uses the wrapper to find the provider's Minecraft level.
 */
package dev.mc3.compat.dh.mixin;

import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(FullDataSourceProviderV2.class)
public interface DhFullDataSourceProviderAccessor {
    @Accessor("levelWrapper")
    ILevelWrapper mc3$levelWrapper();

    @Accessor("isShutdownRef")
    AtomicBoolean mc3$isShutdownRef();
}
