/*
 * Draws the weapons recorded in a wood clone's body item snapshot onto the clone's body. The layer
 * walks the snapshot stacks and looks up each stack's placement spec in IceeOnBodyWeaponRegistry.
 * A per-item counter, read together with the spec's mirror mode, decides whether each copy is
 * drawn and on which side. renderWeapon attaches the matrix to a part of the parent model, applies
 * the spec's anchor through applyAnchor, and hands each baked model to renderModel, which takes a
 * separate path for mirrored copies. Every matrix push is paired with a pop, so each weapon starts
 * from the layer's incoming matrix.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.iceeramen.entity.YamatoWoodCloneEntity;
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

/**
 * Renders supported on-body weapons from a Yamato clone's body item snapshot.
 */
@OnlyIn(Dist.CLIENT)
public final class YamatoWoodCloneBodyItemLayer
        extends LayerRenderer<YamatoWoodCloneEntity, PlayerModel<YamatoWoodCloneEntity>> {

    /**
     * Uniform size factor for on-body weapons; applyAnchor applies it with Y and Z negated.
     */
    private static final float BODY_ITEM_SCALE = 0.625F;

    public YamatoWoodCloneBodyItemLayer(IEntityRenderer<YamatoWoodCloneEntity, PlayerModel<YamatoWoodCloneEntity>> renderer) {
        super(renderer);
    }

    @Override
    public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                               YamatoWoodCloneEntity clone, float limbSwing, float limbSwingAmount,
                               float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // Nothing is drawn for a null clone or for one whose func_82150_aj check is true.
        if (clone == null || clone.func_82150_aj()) {
            return;
        }
        // Counts snapshot copies per item, including copies the mirror rules below skip, so the
        // count gives each copy of an item its position.
        Map<Item, Integer> renderedCounts = new HashMap<>();
        for (ItemStack stack : clone.getBodyItemSnapshots()) {
            // Stacks whose tag marks them as the IceeKibaOffhandMirror copy are skipped and not
            // counted.
            if (stack.func_77942_o() && stack.func_77978_p().func_74767_n("IceeKibaOffhandMirror")) {
                continue;
            }
            // Stacks with no registry spec are neither drawn nor counted.
            IceeOnBodyWeaponRegistry.Spec spec = IceeOnBodyWeaponRegistry.get(stack);
            if (spec == null) {
                continue;
            }
            Item item = stack.func_77973_b();
            int renderedCount = renderedCounts.containsKey(item) ? renderedCounts.get(item) : 0;
            renderedCounts.put(item, renderedCount + 1);
            // ALWAYS draws the first copy twice, plain and mirrored, and ignores later copies of
            // the same item.
            if (spec.getMirrorMode() == IceeOnBodyWeaponRegistry.MirrorMode.ALWAYS) {
                if (renderedCount == 0) {
                    renderWeapon(matrixStack, buffer, packedLight, clone, stack, spec, false);
                    renderWeapon(matrixStack, buffer, packedLight, clone, stack, spec, true);
                }
                continue;
            }
            // SECOND_COPY draws the first copy plain and the second mirrored; e.g. three copies
            // get counts 0, 1 and 2 and render plain, mirrored, then nothing. Any other mode draws
            // every copy plain at the same anchor.
            if (spec.getMirrorMode() == IceeOnBodyWeaponRegistry.MirrorMode.SECOND_COPY) {
                if (renderedCount < 2) {
                    renderWeapon(matrixStack, buffer, packedLight, clone, stack, spec, renderedCount == 1);
                }
            } else {
                renderWeapon(matrixStack, buffer, packedLight, clone, stack, spec, false);
            }
        }
    }

    private void renderWeapon(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                              YamatoWoodCloneEntity clone, ItemStack stack, IceeOnBodyWeaponRegistry.Spec spec,
                              boolean mirrored) {
        // Pushed here and popped at the end so the body-part, anchor and mirror transforms do not
        // leak into the next weapon or the next layer.
        matrixStack.func_227860_a_();
        // Attach the item to the clone's body part.
        ((PlayerModel<?>) this.func_215332_c()).field_78115_e.func_228307_a_(matrixStack);

        applyAnchor(matrixStack, spec, mirrored);
        ItemRenderer itemRenderer = Minecraft.func_71410_x().func_175599_af();
        int overlay = LivingRenderer.func_229117_c_(clone, 0.0F);
        // Custom-model specs render every listed model location at the same anchor, layered. Other
        // specs use the model resolved for this stack, world and clone.
        if (spec.usesCustomModel()) {
            for (ModelResourceLocation modelLocation : spec.getModelLocations()) {
                renderModel(itemRenderer, stack, Minecraft.func_71410_x().func_209506_al().func_174953_a(modelLocation),
                        matrixStack, buffer, packedLight, overlay, mirrored);
            }
        } else {
            renderModel(itemRenderer, stack, itemRenderer.func_184393_a(stack, clone.field_70170_p, clone),
                    matrixStack, buffer, packedLight, overlay, mirrored);
        }
        matrixStack.func_227865_b_();
    }

    private void renderModel(ItemRenderer itemRenderer, ItemStack stack, IBakedModel model, MatrixStack matrixStack,
                             IRenderTypeBuffer buffer, int packedLight, int overlay, boolean noCull) {
        // Plain copies go through the normal item render with the HEAD transform type.
        if (!noCull) {
            itemRenderer.func_229111_a_(stack, ItemCameraTransforms.TransformType.HEAD, false, matrixStack,
                    buffer, packedLight, overlay, model);
            return;
        }
        // For mirrored copies, the -1 X scale from applyAnchor reverses the winding of every face.
        // This path therefore applies the HEAD camera transforms itself and writes into a buffer
        // built from the func_228640_c_ render type on the block atlas, instead of using the
        // default item path.
        matrixStack.func_227860_a_();
        IBakedModel transformedModel = ForgeHooksClient.handleCameraTransforms(matrixStack, model,
                ItemCameraTransforms.TransformType.HEAD, false);
        // Centres the model's unit cube on the anchor point.
        matrixStack.func_227861_a_(-0.5D, -0.5D, -0.5D);
        RenderType renderType = RenderType.func_228640_c_(AtlasTexture.field_110575_b);
        IVertexBuilder builder = ItemRenderer.func_229113_a_(buffer, renderType, true, stack.func_77962_s());
        itemRenderer.func_229114_a_(transformedModel, stack, packedLight, overlay, matrixStack, builder);
        matrixStack.func_227865_b_();
    }

    /**
     * Order matters: the offset is applied in the body-part space before the rotation, so spec
     * offsets are neither rotated nor scaled. Mirroring and scaling then act in the rotated frame.
     */
    private void applyAnchor(MatrixStack matrixStack, IceeOnBodyWeaponRegistry.Spec spec, boolean mirrored) {
        Vector3d offset = spec.getOffset();
        // Y is lowered by a fixed 0.25 on top of the spec offset; e.g. an offset of (0.1, 0.5,
        // 0.2) translates by (0.1, 0.25, 0.2).
        matrixStack.func_227861_a_(offset.field_72450_a, offset.field_72448_b - 0.25D, offset.field_72449_c);
        matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180.0F));
        // Both steps are pure scales, so their order between themselves does not change the
        // result; the mirror flips X only.
        if (mirrored) {
            matrixStack.func_227862_a_(-1.0F, 1.0F, 1.0F);
        }
        matrixStack.func_227862_a_(BODY_ITEM_SCALE, -BODY_ITEM_SCALE, -BODY_ITEM_SCALE);
    }
}
