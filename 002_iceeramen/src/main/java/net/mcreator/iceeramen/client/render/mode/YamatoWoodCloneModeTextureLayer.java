/*
 * Draws a committed wood clone's snapshot texture overlays over its body. Default eyes are drawn
 * first when the snapshot asks for them. Each PLAYER_TEXTURE spec from the snapshot is then either
 * projected onto the parent model's head part as a face quad, or drawn on a slightly inflated
 * overlay player model matching the clone's arm style. Rock armor breakage on that model comes
 * from the snapshot ratio. Tenseigan chakra eyes are left to YamatoWoodCloneModeArmorLayer.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.YamatoWoodCloneEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders texture overlays present in a Yamato clone's committed mode snapshot.
 */
@OnlyIn(Dist.CLIENT)
public final class YamatoWoodCloneModeTextureLayer
        extends LayerRenderer<YamatoWoodCloneEntity, PlayerModel<YamatoWoodCloneEntity>> {

    /**
     * Both overlay models use 0.08 inflation; the one built with the slim flag is chosen when the
     * clone reports isSlimModel.
     */
    private final PlayerModel<YamatoWoodCloneEntity> defaultOverlayModel =
            new PlayerModel<YamatoWoodCloneEntity>(0.08F, false);
    private final PlayerModel<YamatoWoodCloneEntity> slimOverlayModel =
            new PlayerModel<YamatoWoodCloneEntity>(0.08F, true);

    public YamatoWoodCloneModeTextureLayer(IEntityRenderer<YamatoWoodCloneEntity, PlayerModel<YamatoWoodCloneEntity>> renderer) {
        super(renderer);
    }

    @Override
    public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                               YamatoWoodCloneEntity clone, float limbSwing, float limbSwingAmount,
                               float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // Nothing is drawn for uncommitted clones or for those whose func_82150_aj check is true.
        if (!clone.isCommitted() || clone.func_82150_aj()) {
            return;
        }
        // The same snapshot eye offset is used by the default eyes and by every projected face
        // quad below.
        float eyeOffset = DefaultPlayerEyeRenderer.downwardOffsetForStep(clone.getSnapshotEyeHeightStep());
        if (clone.shouldRenderSnapshotDefaultEyes()) {
            DefaultPlayerEyeRenderer.renderVanilla(matrixStack, buffer, packedLight, clone,
                    this.func_215332_c().field_78116_c, eyeOffset);
        }

        PlayerModel<YamatoWoodCloneEntity> model = clone.isSlimModel() ? slimOverlayModel : defaultOverlayModel;
        for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getSnapshotSpecs(clone,
                ModeRenderSpec.RenderKind.PLAYER_TEXTURE)) {
            if (IceePlayerModeRenderRegistry.isTenseiganChakraEye(spec)) {
                continue;
            }
            if (spec.usesVanillaFaceQuad()) {
                // Tenseigan chakra faces use the fixed light 0xF000F0 and the snapshot intensity
                // as alpha; other face quads use packedLight and alpha 1.
                boolean tenseigan = IceePlayerModeRenderRegistry.isTenseiganChakraFace(spec);
                ModeProjectedFaceRenderer.render(matrixStack, buffer, tenseigan ? 0xF000F0 : packedLight,
                        clone, this.func_215332_c().field_78116_c, spec,
                        tenseigan ? clone.getSnapshotTenseiganIntensity() : 1.0F, eyeOffset);
                continue;
            }
            // The shared overlay model receives the parent's state and the clone's animation for
            // every spec, since the previous spec used the same instance.
            this.func_215332_c().func_217148_a(model);
            model.func_212843_a_(clone, limbSwing, limbSwingAmount, partialTicks);
            model.func_225597_a_(clone, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            // Resets every part to shown before the breakage call, so each spec starts fully
            // visible whatever the previous spec's breakage call changed on this shared model.
            model.func_178719_a(true);
            // Only rock armor textures use the snapshot ratio; any other spec passes a durability
            // of 1.0.
            float durability = IceePlayerModeTextureLayer.isRockArmorTexture(spec)
                    ? clone.getSnapshotRockArmorRatio() : 1.0F;
            IceePlayerModeTextureLayer.applyRockArmorBreakage(spec, model, durability);
            IVertexBuilder builder = buffer.getBuffer(IceePlayerModeTextureLayer.textureRenderType(spec));
            model.func_225598_a_(matrixStack, builder, packedLight,
                    LivingRenderer.func_229117_c_(clone, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }
}
