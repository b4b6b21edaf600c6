/*
 * Draws registered weapons on the player's body. It takes the local player's inventory, or the
 * synced stack list for any other player, looks each stack up in IceeOnBodyWeaponRegistry and
 * draws its model relative to the player model's body part. renderAtTorso shares one per-item
 * counter across all stacks so that renderStack can decide how many copies to draw and which of
 * them are mirrored. renderWeapon applies the spec's offset and scale. renderModel then draws
 * through the item renderer, or for mirrored copies straight from the baked model's quads. Every
 * transform is bracketed by a matching pose save and restore.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.model.IBakedModel;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.model.ModelResourceLocation;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ForgeHooksClient;

/**
 * Renders registered weapons on the player's body, anchored to the torso.
 */
@OnlyIn(Dist.CLIENT)
public class IceeOnBodyWeaponLayer
        extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
    /**
     * Size applied to every worn weapon. applyAnchor uses it with Y and Z negated, so each axis
     * ends up at 0.625 of the model's size.
     */
    private static final float BODY_ITEM_SCALE = 0.625f;

    public IceeOnBodyWeaponLayer(IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> parent) {
        super(parent);
    }

    @Override
    public void func_225628_a_(MatrixStack poseStack, IRenderTypeBuffer bufferSource, int packedLight,
            AbstractClientPlayerEntity entity, float limbSwing, float limbSwingAmount,
            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!shouldRender(entity)) {
            return;
        }
        // Save the pose before moving onto the body part so the torso transform does not leak into
        // later layers; the restore below must stay paired with it.
        poseStack.func_227860_a_();
        func_215332_c().field_78115_e.func_228307_a_(poseStack);
        renderAtTorso(poseStack, bufferSource, packedLight, entity);
        poseStack.func_227865_b_();
    }

    public static boolean shouldRender(AbstractClientPlayerEntity entity) {
        return entity != null && !entity.func_175149_v() && !entity.func_82150_aj();
    }

    public static void renderAtTorso(MatrixStack poseStack, IRenderTypeBuffer bufferSource, int packedLight,
            AbstractClientPlayerEntity entity) {
        // One map per call, shared by every slot, so duplicates are counted across the whole stack
        // list rather than per slot, and counts never carry over between frames.
        Map<Item, Integer> renderCounts = new HashMap<Item, Integer>();
        if (entity == Minecraft.func_71410_x().field_71439_g) {
            for (int i = 0; i < entity.field_71071_by.field_70462_a.size(); ++i) {
                // The selected slot is held in hand, not worn on the body.
                if (i == entity.field_71071_by.field_70461_c) {
                    continue;
                }
                renderStack(poseStack, bufferSource, packedLight, entity, entity.field_71071_by.field_70462_a.get(i), renderCounts);
            }
        } else {
            // Other players' stacks come from the synced on-body weapon state.
            for (ItemStack stack : OnBodyWeaponClientState.get(entity)) {
                renderStack(poseStack, bufferSource, packedLight, entity, stack, renderCounts);
            }
        }
    }

    private static void renderStack(MatrixStack poseStack, IRenderTypeBuffer bufferSource, int packedLight,
            AbstractClientPlayerEntity entity, ItemStack stack,
            Map<Item, Integer> renderCounts) {
        if (LegendaryWeaponRegistry.isVirtualCompanion(stack)) {
            return;
        }
        IceeOnBodyWeaponRegistry.Spec spec = IceeOnBodyWeaponRegistry.get(stack);
        if (spec == null) {
            return;
        }
        Item item = stack.func_77973_b();
        // The count is bumped before the mode check, so skipped copies still count. For example,
        // with two identical daggers the first sees occurrence 0 and the second sees 1.
        int occurrence = renderCounts.containsKey(item) ? renderCounts.get(item) : 0;
        renderCounts.put(item, occurrence + 1);
        // ALWAYS draws the first copy twice, plain and mirrored, as a pair; further copies of the
        // same item draw nothing.
        if (spec.getMirrorMode() == IceeOnBodyWeaponRegistry.MirrorMode.ALWAYS) {
            if (occurrence == 0) {
                renderWeapon(poseStack, bufferSource, packedLight, entity, stack, spec, false);
                renderWeapon(poseStack, bufferSource, packedLight, entity, stack, spec, true);
            }
            return;
        }
        // SECOND_COPY pairs the first two copies: occurrence 0 is plain, 1 is mirrored, and 2 or
        // more are skipped. Three identical swords give one plain, one mirrored and no third.
        if (spec.getMirrorMode() == IceeOnBodyWeaponRegistry.MirrorMode.SECOND_COPY) {
            if (occurrence < 2) {
                renderWeapon(poseStack, bufferSource, packedLight, entity, stack, spec, occurrence == 1);
            }
            return;
        }
        // Any other mode, NONE included, draws every copy unmirrored under the same transform, so
        // copies overlap.
        renderWeapon(poseStack, bufferSource, packedLight, entity, stack, spec, false);
    }

    private static void renderWeapon(MatrixStack poseStack, IRenderTypeBuffer bufferSource, int packedLight,
            AbstractClientPlayerEntity entity, ItemStack stack,
            IceeOnBodyWeaponRegistry.Spec spec, boolean mirrored) {
        poseStack.func_227860_a_();
        applyAnchor(poseStack, spec, mirrored);
        ItemRenderer itemRenderer = Minecraft.func_71410_x().func_175599_af();
        int overlay = LivingRenderer.func_229117_c_(entity, 0.0f);
        // Custom specs draw each listed model in list order under one transform, which assembles a
        // multi-part weapon at a single anchor. Otherwise the stack's own model is resolved for
        // the entity's world.
        if (spec.usesCustomModel()) {
            for (ModelResourceLocation location : spec.getModelLocations()) {
                IBakedModel model = Minecraft.func_71410_x().func_209506_al().func_174953_a(location);
                renderModel(itemRenderer, stack, model, poseStack, bufferSource, packedLight, overlay, mirrored);
            }
        } else {
            IBakedModel model = itemRenderer.func_184393_a(stack, entity.field_70170_p, entity);
            renderModel(itemRenderer, stack, model, poseStack, bufferSource, packedLight, overlay, mirrored);
        }
        poseStack.func_227865_b_();
    }

    private static void renderModel(ItemRenderer itemRenderer, ItemStack stack, IBakedModel model, MatrixStack poseStack,
            IRenderTypeBuffer bufferSource, int packedLight, int packedOverlay, boolean backfaceCulling) {
        // The mirrored flag arrives here as backfaceCulling. Unmirrored copies go through the item
        // renderer with the HEAD transform.
        if (!backfaceCulling) {
            itemRenderer.func_229111_a_(stack, ItemCameraTransforms.TransformType.HEAD, false,
                    poseStack, bufferSource, packedLight, packedOverlay, model);
            return;
        }
        // Mirrored copies draw the quads directly. Forge applies the model's HEAD camera
        // transform, the -0.5 shift centres the unit-cube model on the anchor, and the buffer uses
        // a fixed atlas-texture render type plus the stack's func_77962_s flag.
        poseStack.func_227860_a_();
        model = ForgeHooksClient.handleCameraTransforms(poseStack, model, ItemCameraTransforms.TransformType.HEAD, false);
        poseStack.func_227861_a_(-0.5, -0.5, -0.5);
        RenderType renderType = RenderType.func_228640_c_(AtlasTexture.field_110575_b);
        IVertexBuilder vertexBuilder = ItemRenderer.func_229113_a_(bufferSource, renderType, true, stack.func_77962_s());
        itemRenderer.func_229114_a_(model, stack, packedLight, packedOverlay, poseStack, vertexBuilder);
        poseStack.func_227865_b_();
    }

    private static void applyAnchor(MatrixStack poseStack, IceeOnBodyWeaponRegistry.Spec spec, boolean mirrored) {
        Vector3d offset = spec.getOffset();
        // Y is always lowered by 0.25 before the 180-degree rotation; an offset of (0.1, 0.5,
        // -0.2) translates by (0.1, 0.25, -0.2).
        poseStack.func_227861_a_(offset.field_72450_a, offset.field_72448_b - 0.25, offset.field_72449_c);
        poseStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180));
        // Mirroring applies before the shared scale, so the combined scale becomes (-0.625,
        // -0.625, -0.625) instead of (0.625, -0.625, -0.625).
        if (mirrored) {
            poseStack.func_227862_a_(-1.0f, 1.0f, 1.0f);
        }
        poseStack.func_227862_a_(BODY_ITEM_SCALE, -BODY_ITEM_SCALE, -BODY_ITEM_SCALE);
    }
}
