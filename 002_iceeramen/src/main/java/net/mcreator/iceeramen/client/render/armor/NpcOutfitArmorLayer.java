/*
 * Draws the mod's outfit armour on a shinobi NPC. For each of the head, chest and legs slots,
 * outfitPiece keeps only a matching piece, and the render method fetches that piece's Forge armour
 * model, copies the NPC model's pose onto it and draws it with the piece's armour texture. The
 * whole slot loop runs inside the NpcOutfitPropVisibility window, so visibility checks made while
 * these pieces draw see this NPC.
 */
package net.mcreator.iceeramen.client.render.armor;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.ShinobiNpcRenderer;
import net.mcreator.iceeramen.systems.items.ShinobiOutfitArmorItems;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ArmorItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ForgeHooksClient;

/**
 * Draws the outfit armour pieces an NPC wears in its head, chest and legs
 * slots, through each piece's Forge armour model and texture.
 */
@OnlyIn(Dist.CLIENT)
public final class NpcOutfitArmorLayer
        extends LayerRenderer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> {

    /**
     * Slots are drawn in this order; the feet slot is never drawn by this layer.
     */
    public static final EquipmentSlotType[] SLOTS = {
            EquipmentSlotType.HEAD, EquipmentSlotType.CHEST, EquipmentSlotType.LEGS };

    /**
     * Fallback handed to Forge when an item supplies no custom armour model; the one instance is
     * reused for every slot and frame.
     */
    private final BipedModel<LivingEntity> defaultModel = new BipedModel<>(1.0F);

    public NpcOutfitArmorLayer(
            IEntityRenderer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> renderer) {
        super(renderer);
    }

    /** The outfit's worn piece for {@code slot}, or empty. */
    public static ItemStack outfitPiece(LivingEntity npc, EquipmentSlotType slot) {
        // Gives back the worn stack only when every check passes; otherwise it gives the empty
        // stack, so callers test isEmpty rather than null.
        ItemStack stack = npc.func_184582_a(slot);
        // Keyed on the item's own registry id: any piece of this mod with
        // registered geometry counts.
        Item item = stack.func_77973_b();
        ResourceLocation id = item.getRegistryName();
        // The instanceof test comes before the cast, and the null id test before reading its
        // namespace. A chest piece worn in the head slot fails the slot test, and a vanilla helmet
        // fails the namespace test.
        if (!(item instanceof ArmorItem) || ((ArmorItem) item).func_185083_B_() != slot
                || id == null || !"iceeramen".equals(id.func_110624_b())
                || ShinobiOutfitArmorItems.geometry(id.func_110623_a()) == null) {
            return ItemStack.field_190927_a;
        }
        return stack;
    }

    @Override
    public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
            ShinobiNpcEntity.CustomEntity npc,
            float limbSwing, float limbSwingAmount, float partialTicks,
            float ageInTicks, float netHeadYaw, float headPitch) {
        // An invisible NPC draws no armour, and the visibility window is never opened for it.
        if (npc.func_82150_aj()) {
            return;
        }
        // Open the prop visibility window so the armour draws below can hide props.
        NpcOutfitPropVisibility.begin(npc);
        // The finally block closes the window even if a draw throws, so the static entity never
        // stays set to this NPC.
        try {
        for (EquipmentSlotType slot : SLOTS) {
            ItemStack stack = outfitPiece(npc, slot);
            if (stack.func_190926_b()) {
                continue;
            }
            BipedModel<?> model = ForgeHooksClient.getArmorModel(
                    npc, stack, slot, defaultModel);
            // The pose is copied before drawing so the piece follows the NPC's limbs and head.
            this.func_215332_c().copyPoseTo(model);
            model.func_178719_a(true);
            // Texture path comes from Forge's armour hook, which lets the item pick its own
            // texture.
            ResourceLocation texture = new ResourceLocation(ForgeHooksClient.getArmorTexture(
                    npc, stack, "", slot, null));
            // The last argument turns on the enchantment glint when the stack has one.
            IVertexBuilder vertices = ItemRenderer.func_239386_a_(
                    buffer, RenderType.func_239263_a_(texture), false, stack.func_77962_s());
            // Drawn with no hurt overlay and an untinted, fully opaque colour.
            model.func_225598_a_(matrixStack, vertices, packedLight,
                    OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        } finally {
            NpcOutfitPropVisibility.end();
        }
    }
}
