/*
 * Draws one textured quad on the front of a head part when the spec uses the player face texture,
 * with the spec's texture render type. The short overloads default alpha to 1 and the appearance
 * owner to the rendered entity. The appearance-owner form works out the eye offset and passes it
 * to the eye-offset form, which does the drawing. There the head transform and the optional offset
 * are applied around four vertices. Corner positions and UVs come from the spec's FaceProjection,
 * or from fixed values when it is null.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the player face texture as a single quad on the front of the head.
 * The quad is positioned relative to the head part so it follows its transform.
 */
@OnlyIn(Dist.CLIENT)
final class ModeProjectedFaceRenderer {
    // Quad bounds used when a face projection is present; slightly inside the
    // default -0.255 / -0.505 / 0.005 bounds.
    private static final float LEFT = -0.251F;
    private static final float TOP = -0.501F;
    private static final float BOTTOM = 0.001F;

    private ModeProjectedFaceRenderer() {
    }

    static void render(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                       LivingEntity entity, ModelRenderer head, ModeRenderSpec spec) {
        render(matrixStack, buffer, packedLight, entity, entity, head, spec, 1.0F);
    }

    static void render(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                       LivingEntity entity, ModelRenderer head, ModeRenderSpec spec,
                       float alphaMultiplier) {
        render(matrixStack, buffer, packedLight, entity, entity, head, spec, alphaMultiplier);
    }

    static void render(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                       LivingEntity rendered, LivingEntity appearanceOwner,
                       ModelRenderer head, ModeRenderSpec spec, float alphaMultiplier) {
        // The offset is computed only when the spec follows eye height, from the appearance owner
        // or the rendered entity when the owner is null; otherwise it is 0.
        render(matrixStack, buffer, packedLight, rendered, head, spec, alphaMultiplier,
                spec != null && spec.followsEyeHeight()
                        ? DefaultPlayerEyeRenderer.downwardOffset(
                        appearanceOwner == null ? rendered : appearanceOwner)
                        : 0.0F);
    }

    static void render(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                       LivingEntity rendered, ModelRenderer head, ModeRenderSpec spec,
                       float alphaMultiplier, float eyeOffset) {
        // Read before the checks below; a null spec gives a null projection and then returns.
        ModeRenderSpec.FaceProjection projection = spec == null ? null : spec.getFaceProjection();
        // Nothing is drawn without a head part or when the spec does not use the player face
        // texture.
        if (spec == null || !spec.isPlayerFaceTexture() || head == null) {
            return;
        }
        IVertexBuilder vertexBuilder = buffer.getBuffer(IceePlayerModeTextureLayer.textureRenderType(spec));
        // Paired with the call in finally, so the caller's stack is balanced even if drawing
        // throws.
        matrixStack.func_227860_a_();
        try {
            head.func_228307_a_(matrixStack);
            // Applied after the head transform so the offset follows head rotation.
            if (spec.followsEyeHeight()) {
                // Comes after the head transform, so it is applied in the head's frame.
                matrixStack.func_227861_a_(0.0D, eyeOffset, 0.0D);
            }
            MatrixStack.Entry entry = matrixStack.func_227866_c_();
            // The overlay comes from the rendered entity with 0 as the second argument.
            int overlay = LivingRenderer.func_229117_c_(rendered, 0.0F);
            int light = packedLight;
            // The multiplier is clamped to 0..1 and truncated, e.g. 0.5 gives 127, 1.5 gives 255
            // and -0.2 gives 0.
            int alpha = Math.max(0, Math.min(255, (int) (Math.max(0.0F,
                    Math.min(1.0F, alphaMultiplier)) * 255.0F)));
            submitFace(vertexBuilder, entry, projection, light, overlay, alpha);
        } finally {
            matrixStack.func_227865_b_();
        }
    }

    static void submitFace(IVertexBuilder vertexBuilder, MatrixStack.Entry entry,
                           ModeRenderSpec.FaceProjection projection, int light, int overlay,
                           int alpha) {
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        // With no projection the quad spans x -0.255..0.255 and y -0.505..0.005 at z -0.255,
        // sampling U and V 0.125..0.25.
        float z = projection == null ? -0.255F : projection.getFrontPlaneZ();
        float left = projection == null ? -0.255F : LEFT;
        // Mirroring left keeps the quad centred on x = 0.
        float right = -left;
        float top = projection == null ? -0.505F : TOP;
        float bottom = projection == null ? 0.005F : BOTTOM;
        float minU = projection == null ? 0.125F : projection.getSampledMinU();
        float maxU = projection == null ? 0.25F : projection.getSampledMaxU();
        float minV = projection == null ? 0.125F : projection.getSampledMinV();
        float maxV = projection == null ? 0.25F : projection.getSampledMaxV();

        // Corners go bottom-left, bottom-right, top-right, top-left, with maxV at the bottom edge
        // and minV at the top.
        vertex(vertexBuilder, matrix, normal, left, bottom, z, minU, maxV, light, overlay, alpha);
        vertex(vertexBuilder, matrix, normal, right, bottom, z, maxU, maxV, light, overlay, alpha);
        vertex(vertexBuilder, matrix, normal, right, top, z, maxU, minV, light, overlay, alpha);
        vertex(vertexBuilder, matrix, normal, left, top, z, minU, minV, light, overlay, alpha);
    }

    private static void vertex(IVertexBuilder vertexBuilder, Matrix4f matrix, Matrix3f normal,
                               float x, float y, float z, float u, float v, int packedLight,
                               int packedOverlay, int alpha) {
        // Each vertex gets the position through the pose matrix, white color with the given alpha,
        // the UV, overlay, light, and normal (0, 0, -1) through the normal matrix.
        vertexBuilder.func_227888_a_(matrix, x, y, z)
                .func_225586_a_(255, 255, 255, alpha)
                .func_225583_a_(u, v)
                .func_227891_b_(packedOverlay)
                .func_227886_a_(packedLight)
                .func_227887_a_(normal, 0.0F, 0.0F, -1.0F)
                .func_181675_d();
    }
}
