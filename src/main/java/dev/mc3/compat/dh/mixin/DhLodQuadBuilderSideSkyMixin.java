/*
 * Gives the faces DH adds at the bottom of a windowed band the sky light DhSideSky reads from the
 * lower band, in place of the dark light the band's cut leaves there.
 */
package dev.mc3.compat.dh.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodQuadBuilder;
import com.seibel.distanthorizons.core.dataObjects.render.columnViews.ColumnRenderView;
import com.seibel.distanthorizons.core.enums.EDhDirection;

import dev.mc3.compat.dh.DhSideSky;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(value = LodQuadBuilder.class, remap = false)
public abstract class DhLodQuadBuilderSideSkyMixin {
    @WrapMethod(method = "addQuad")
    private void mc3$sideSky(final EDhDirection direction, final ColumnRenderView view, final int minY, final byte skyLight,
                             final Operation<Void> original) {
        original.call(direction, view, minY, (byte) DhSideSky.sky(view, minY, skyLight, direction != null));
    }
}
