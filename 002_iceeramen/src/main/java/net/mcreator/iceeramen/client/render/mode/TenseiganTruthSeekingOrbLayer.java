/*
 * Adds orb drawing to the third-person player renderer as an extra layer. On each render call it
 * asks TenseiganTruthSeekingOrbRenderer whether the player should show orbs, and if so draws them
 * at the player root with the same matrix stack, buffer, light and partial tick.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Third-person visual root layer for the Truth-Seeking Orbs.
 */
@OnlyIn(Dist.CLIENT)
public final class TenseiganTruthSeekingOrbLayer
        extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
    public TenseiganTruthSeekingOrbLayer(
            IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer) {
        super(renderer);
    }

    @Override
    public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int light,
                               AbstractClientPlayerEntity player, float limbSwing,
                               float limbSwingAmount, float partialTicks,
                               float ageInTicks, float netHeadYaw, float headPitch) {
        // The limb, age, yaw and pitch arguments go unused; only partialTicks and light reach the
        // orb renderer.
        if (!TenseiganTruthSeekingOrbRenderer.shouldRender(player)) {
            return;
        }
        TenseiganTruthSeekingOrbRenderer.renderAtPlayerRoot(
                matrixStack, buffer, player, partialTicks, light);
    }
}
