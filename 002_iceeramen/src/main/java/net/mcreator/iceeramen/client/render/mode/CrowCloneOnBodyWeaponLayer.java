/*
 * Draws the items a crow clone carries on its body as a layer over its player-shaped model. The
 * layer walks the clone's body item snapshots and looks each stack up in IceeOnBodyWeaponRegistry.
 * A per-item count and the spec's mirror mode then decide how many copies to draw and which of
 * them are mirrored. renderWeapon attaches each copy to the model's body part, and applyAnchor
 * places it there. renderModel then draws either the item's own model or each custom model the
 * spec lists. Each method pops every matrix push it makes before it returns.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.iceeramen.entity.CrowCloneEntity;
import net.minecraft.client.Minecraft;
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

@OnlyIn(Dist.CLIENT)
public final class CrowCloneOnBodyWeaponLayer extends LayerRenderer<CrowCloneEntity, PlayerModel<CrowCloneEntity>> {
    /**
     * Scale applied to each body item after anchoring; applyAnchor also negates it on Y and Z.
     */
    private static final float BODY_ITEM_SCALE = 0.625F;

    public CrowCloneOnBodyWeaponLayer(IEntityRenderer<CrowCloneEntity, PlayerModel<CrowCloneEntity>> renderer) {
        super(renderer);
    }

    @Override
    public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, CrowCloneEntity clone,
            float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // Nothing is drawn for a missing clone or for one that reports itself as invisible.
        if (clone == null || clone.func_82150_aj()) {
            return;
        }

        // Counts are kept per Item, not per stack, so two stacks of one item with different tags
        // share a count. The map is rebuilt on every render call.
        Map<Item, Integer> renderedItemCounts = new HashMap<Item, Integer>();
        for (ItemStack stack : clone.getBodyItemSnapshots()) {
            // Stacks whose tag holds a true IceeKibaOffhandMirror flag are skipped. The
            // tag-presence check comes first, so untagged stacks are never read.
            if (stack.func_77942_o() && stack.func_77978_p().func_74767_n("IceeKibaOffhandMirror")) {
                continue;
            }
            // Stacks without a registered spec are skipped before counting, so they never affect
            // the counts of other items.
            IceeOnBodyWeaponRegistry.Spec spec = IceeOnBodyWeaponRegistry.get(stack);
            if (spec == null) {
                continue;
            }

            Item item = stack.func_77973_b();
            // renderedCount is the number of earlier stacks of this item, taken before this stack
            // is counted.
            int renderedCount = renderedItemCounts.containsKey(item) ? renderedItemCounts.get(item) : 0;
            renderedItemCounts.put(item, renderedCount + 1);

            // For one item seen three times: with ALWAYS, the first stack draws a plain and a
            // mirrored copy and the other two draw nothing. With SECOND_COPY, the first draws
            // plain, the second mirrored and the third nothing. Any other mode draws all three
            // plain at the same anchor.
            if (spec.getMirrorMode() == IceeOnBodyWeaponRegistry.MirrorMode.ALWAYS) {
                if (renderedCount == 0) {
                    renderWeapon(matrixStack, buffer, packedLight, clone, stack, spec, false);
                    renderWeapon(matrixStack, buffer, packedLight, clone, stack, spec, true);
                }
            } else if (spec.getMirrorMode() == IceeOnBodyWeaponRegistry.MirrorMode.SECOND_COPY) {
                if (renderedCount < 2) {
                    renderWeapon(matrixStack, buffer, packedLight, clone, stack, spec, renderedCount == 1);
                }
            } else {
                renderWeapon(matrixStack, buffer, packedLight, clone, stack, spec, false);
            }
        }
    }

    private void renderWeapon(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, CrowCloneEntity clone,
            ItemStack stack, IceeOnBodyWeaponRegistry.Spec spec, boolean mirrored) {
        // This push pairs with the pop at the end, so the body transform and anchor do not leak
        // into later layers.
        matrixStack.func_227860_a_();
        // Entering the body part's space first makes the item follow the body's current pose.
        this.func_215332_c().field_78115_e.func_228307_a_(matrixStack);
        applyAnchor(matrixStack, spec, mirrored);
        ItemRenderer itemRenderer = Minecraft.func_71410_x().func_175599_af();
        int packedOverlay = LivingRenderer.func_229117_c_(clone, 0.0F);
        if (spec.usesCustomModel()) {
            // A custom spec may list several models; each is drawn in turn under the same anchor
            // transform and overlay.
            for (ModelResourceLocation modelLocation : spec.getModelLocations()) {
                IBakedModel model = Minecraft.func_71410_x().func_209506_al().func_174953_a(modelLocation);
                renderModel(itemRenderer, stack, model, matrixStack, buffer, packedLight, packedOverlay, mirrored);
            }
        } else {
            // Without a custom model, the item renderer resolves the stack's model using the
            // clone's world and the clone itself.
            IBakedModel model = itemRenderer.func_184393_a(stack, clone.field_70170_p, clone);
            renderModel(itemRenderer, stack, model, matrixStack, buffer, packedLight, packedOverlay, mirrored);
        }
        matrixStack.func_227865_b_();
    }

    private void renderModel(ItemRenderer itemRenderer, ItemStack stack, IBakedModel model, MatrixStack matrixStack,
            IRenderTypeBuffer buffer, int packedLight, int packedOverlay, boolean noCull) {
        // The mirrored flag arrives here as noCull. Unmirrored copies go through the item
        // renderer's normal HEAD-transform path.
        if (!noCull) {
            itemRenderer.func_229111_a_(stack, ItemCameraTransforms.TransformType.HEAD, false, matrixStack, buffer,
                    packedLight, packedOverlay, model);
            return;
        }
        // Mirrored copies apply the HEAD camera transform by hand and shift by -0.5 on every axis
        // to centre the unit-cube model on the anchor. They then draw into a buffer from a render
        // type chosen here on the atlas texture, passing the stack's glint flag through. The
        // negative X scale from applyAnchor reverses face winding on these copies.
        matrixStack.func_227860_a_();
        IBakedModel transformedModel = ForgeHooksClient.handleCameraTransforms(matrixStack, model,
                ItemCameraTransforms.TransformType.HEAD, false);
        matrixStack.func_227861_a_(-0.5D, -0.5D, -0.5D);
        RenderType layer = RenderType.func_228640_c_(AtlasTexture.field_110575_b);
        IVertexBuilder vertexBuilder = ItemRenderer.func_229113_a_(buffer, layer, true, stack.func_77962_s());
        itemRenderer.func_229114_a_(transformedModel, stack, packedLight, packedOverlay, matrixStack, vertexBuilder);
        matrixStack.func_227865_b_();
    }

    private void applyAnchor(MatrixStack matrixStack, IceeOnBodyWeaponRegistry.Spec spec, boolean mirrored) {
        Vector3d offset = spec.getOffset();
        // The spec's offset has 0.25 taken off Y. For example, an offset of (0.1, 0.5, 0.2)
        // becomes a translation of (0.1, 0.25, 0.2) from the body pivot.
        matrixStack.func_227861_a_(offset.field_72450_a, offset.field_72448_b - 0.25D, offset.field_72449_c);
        matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180.0F));
        if (mirrored) {
            matrixStack.func_227862_a_(-1.0F, 1.0F, 1.0F);
        }
        // Shrinks the item to 0.625 and negates Y and Z; when the mirror flip is also active, the
        // net scale is (-0.625, -0.625, -0.625).
        matrixStack.func_227862_a_(BODY_ITEM_SCALE, -BODY_ITEM_SCALE, -BODY_ITEM_SCALE);
    }
}
