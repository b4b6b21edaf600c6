/*
 * A player render layer that draws the gunbai kama in the off hand, but only while the player
 * holds the Blood Moon Gunbai dual. The hand item is drawn inside
 * HalloweenGunbaiChain.renderKama's callback, so the kama ring anchor is recorded while it
 * renders. The chain to the fan is then drawn against the layer's own matrix.
 */
package net.mcreator.iceeramen.client.render.item;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders the gunbai kama in the player's off hand, using third-person hand transforms, together
 * with the chain to the fan while the Blood Moon Gunbai is held dual.
 */
@OnlyIn(Dist.CLIENT)
public final class HalloweenGunbaiKamaLayer extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
    /** Down direction in entity model space, used for the chain's sag. */
    private static final Vector3f MODEL_DOWN = new Vector3f(0.0F, 1.0F, 0.0F);

    public HalloweenGunbaiKamaLayer(IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer) {
        super(renderer);
    }

    @Override
    public void func_225628_a_(MatrixStack matrices, IRenderTypeBuffer buffers, int light, AbstractClientPlayerEntity player,
                               float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                               float netHeadYaw, float headPitch) {
        if (!HalloweenGunbaiChain.isDual(player)) return;
        // The off hand is on the side opposite the player's main arm.
        HandSide side = player.func_184591_cq().func_188468_a();
        // MODEL_DOWN is +Y because entity model space has y pointing down. renderKama turns it
        // into the chain's sag direction.
        HalloweenGunbaiChain.renderKama(player, matrices, buffers, light, MODEL_DOWN, () -> {
            // The push here and the pop below keep the hand transforms inside the callback.
            // renderKama therefore transforms MODEL_DOWN with the layer's unchanged matrix.
            matrices.func_227860_a_();
            this.func_215332_c().func_225599_a_(side, matrices);
            matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-90.0F));
            matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180.0F));
            boolean left = side == HandSide.LEFT;
            // The item is moved one pixel toward the side of the hand (negative x for the left
            // hand), then offset by 0.125 in y and −0.625 in z.
            matrices.func_227861_a_((left ? -1 : 1) / 16.0F, 0.125D, -0.625D);
            Minecraft.func_71410_x().func_175597_ag().func_228397_a_(player, HalloweenGunbaiChain.kamaStack(),
                    left ? ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND : ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND,
                    left, matrices, buffers, light);
            matrices.func_227865_b_();
        });
    }
}
