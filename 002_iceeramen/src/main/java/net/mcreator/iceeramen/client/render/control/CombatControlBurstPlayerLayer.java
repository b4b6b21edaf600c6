/*
 * Player render layer that passes each layer render call to
 * CombatControlBurstClientVisualState.renderPlayerAuraFromLayer, which decides whether anything is
 * drawn and draws it in this layer's coordinate frame.
 */
package net.mcreator.iceeramen.client.render.control;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class CombatControlBurstPlayerLayer extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
    public CombatControlBurstPlayerLayer(IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer) {
        super(renderer);
    }

    /**
     * Only the player, partial ticks, stack and buffer are forwarded. Light, limb, age and head
     * arguments are ignored because the aura uses its own full-light and timing values.
     */
    @Override
    public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
            AbstractClientPlayerEntity player, float limbSwing, float limbSwingAmount, float partialTicks,
            float ageInTicks, float netHeadYaw, float headPitch) {
        renderAura(matrixStack, buffer, player, partialTicks);
    }

    /** Renders the Unstoppable aura in the player layer's coordinate frame. */
    public void renderAura(MatrixStack matrixStack, IRenderTypeBuffer buffer, AbstractClientPlayerEntity player, float partialTicks) {
        CombatControlBurstClientVisualState.renderPlayerAuraFromLayer(player, partialTicks, matrixStack, buffer);
    }
}
