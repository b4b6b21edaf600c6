package net.mcreator.iceeramen.client.render.armor;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.mode.TenseiganChakraVisualState;
import net.mcreator.iceeramen.client.render.tsukuyomi.TsukuyomiPinnedPlayerRenderPolicy;
import net.mcreator.iceeramen.systems.items.TayuyaCursedSealOutfits;
import net.mcreator.iceeramen.systems.progression.TenseiganAppearanceSettings;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the curse marks onto the player, using the same
 * {@link NpcCurseMarkLayer#drawSlot} core as the NPC layer. The level of each
 * mark comes from the piece the player wears in that armour slot.
 */
@OnlyIn(Dist.CLIENT)
public final class PlayerCurseMarkLayer
        extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {

    public PlayerCurseMarkLayer(
            IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer) {
        super(renderer);
    }

    /** The curse level of the piece worn in {@code slot}. */
    public static int level(LivingEntity wearer, EquipmentSlotType slot) {
        // A level above 0 means a mark is drawn for this slot; 0 or less skips it.
        return TayuyaCursedSealOutfits.level(wearer.func_184582_a(slot));
    }

    /** Whether the curse marks draw on this wearer at all: not when invisible,
     *  and not while the Tenseigan chakra visual state renders, unless its
     *  cosmetics are shown or the wearer is the pinned Tsukuyomi player.
     *  Shared with the patched layer. */
    public static boolean draws(LivingEntity wearer) {
        // Null is checked first, so the later checks never receive a null wearer.
        return wearer != null && !wearer.func_82150_aj()
                && (!TenseiganChakraVisualState.shouldRender(wearer)
                    || TenseiganAppearanceSettings.showCosmetics(wearer)
                    || TsukuyomiPinnedPlayerRenderPolicy.isPinnedPlayer(wearer));
    }

    @Override
    public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                       AbstractClientPlayerEntity player, float limbSwing, float limbSwingAmount,
                       float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!draws(player)) {
            return;
        }
        // This uses the NPC layer's slot list, so players and NPCs get marks in the same slots.
        for (EquipmentSlotType slot : NpcCurseMarkLayer.SLOTS) {
            int level = level(player, slot);
            if (level > 0) {
                // copyPose hands the player model's current pose to each piece model before it is
                // drawn.
                NpcCurseMarkLayer.drawSlot(this::copyPose, player, matrixStack, buffer,
                        packedLight, level, slot, 1.0F);
            }
        }
    }

    /** Copies the player model's pose onto the piece model. */
    private void copyPose(BipedModel<?> model) {
        ((BipedModel) this.func_215332_c()).func_217148_a(model);
    }
}
