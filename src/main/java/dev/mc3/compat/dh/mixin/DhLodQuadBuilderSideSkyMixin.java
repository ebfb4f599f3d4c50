/*
 * Gives the faces DH adds at the bottom of a windowed band the sky light DhSideSky reads from the
 * lower band, in place of the dark light the band's cut leaves there.
 */
package dev.mc3.compat.dh.mixin;

import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodQuadBuilder;
import com.seibel.distanthorizons.core.dataObjects.render.columnViews.ColumnRenderView;
import com.seibel.distanthorizons.core.enums.EDhDirection;

import dev.mc3.compat.dh.DhSideSky;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(value = LodQuadBuilder.class, remap = false)
public abstract class DhLodQuadBuilderSideSkyMixin {
    @ModifyVariable(method = "addQuad", at = @At("HEAD"), argsOnly = true)
    private byte mc3$sideSky(final byte skyLight, final EDhDirection direction, final ColumnRenderView view, final int minY) {
        return (byte) DhSideSky.sky(view, minY, skyLight, direction != null);
    }
}
