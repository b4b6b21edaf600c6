/*
 * Replaces vanilla's item quad rendering with the FastItemQuadWriter whenever that writer accepts
 * the target vertex buffer. Otherwise vanilla's renderQuads runs unchanged.
 */
package net.mcreator.iceeramen.mixin.client;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.List;

import net.mcreator.iceeramen.client.render.item.FastItemQuadWriter;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.color.ItemColors;
import net.minecraft.client.renderer.model.BakedQuad;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemRenderer.class)
public abstract class ItemRendererFastQuadsMixin {
    /**
     * The renderer's item colour table, passed to the fast writer so the quads are tinted.
     */
    @Shadow
    @Final
    private ItemColors field_184395_f;

    /**
     * With require = 0, a missing renderQuads target only skips this injection instead of failing
     * the mixin. Cancelling after the fast write stops vanilla from drawing the same quads a
     * second time.
     */
    @Inject(method = "renderQuads", at = @At("HEAD"), cancellable = true, require = 0)
    private void iceeramen$fastQuads(MatrixStack matrixStack, IVertexBuilder buffer, List<BakedQuad> quads,
            ItemStack stack, int light, int overlay, CallbackInfo callbackInfo) {
        if (FastItemQuadWriter.applies(buffer)) {
            FastItemQuadWriter.renderQuads(field_184395_f, matrixStack, buffer, quads, stack, light, overlay);
            callbackInfo.cancel();
        }
    }
}
