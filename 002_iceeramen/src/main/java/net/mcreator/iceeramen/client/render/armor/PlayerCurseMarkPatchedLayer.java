/*
 * Draws the player's curse marks when the body is posed by Epic Fight rather than the vanilla
 * model. The same draws gate and the same per-slot levels as the vanilla layer are used, but each
 * mark is drawn from the pose matrices.
 */
package net.mcreator.iceeramen.client.render.armor;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.inventory.EquipmentSlotType;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;

/**
 * Epic Fight counterpart of {@link PlayerCurseMarkLayer}: draws the player's
 * curse marks from the patched pose matrices, using the same
 * {@link PlayerCurseMarkLayer#draws} gate.
 */
public final class PlayerCurseMarkPatchedLayer
        extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
                PlayerModel<AbstractClientPlayerEntity>, PlayerCurseMarkLayer> {

    /**
     * The vanilla layer instance is passed in but not used here, since only the static helpers are
     * needed.
     */
    @Override
    public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entitypatch,
                            AbstractClientPlayerEntity player, PlayerCurseMarkLayer vanillaLayer,
                            MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                            OpenMatrix4f[] poses, float netYaw, float pitch, float partialTicks) {
        // With no pose matrices there is nothing to position the marks against, so the whole pass
        // is skipped.
        if (poses == null || !PlayerCurseMarkLayer.draws(player)) {
            return;
        }
        // Each slot draws only if the piece worn there has a curse level above zero. Level zero
        // means no mark for that slot.
        for (EquipmentSlotType slot : NpcCurseMarkLayer.SLOTS) {
            int level = PlayerCurseMarkLayer.level(player, slot);
            if (level > 0) {
                // Scale stays 1.0F, matching the vanilla player layer.
                NpcCurseMarkPatchedLayer.drawSlot(matrixStack, buffer, packedLight, poses,
                        level, slot, 1.0F);
            }
        }
    }
}
