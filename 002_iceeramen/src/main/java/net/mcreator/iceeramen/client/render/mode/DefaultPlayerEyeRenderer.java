/*
 * Draws a flat eye quad over the front of a head. It works either inside a biped head part
 * (vanilla) or in a head-local space whose Y axis points up (epic). The should checks decide when
 * this fallback applies. It is skipped when a player-texture mode or a renderable tailed beast
 * cloak is active, and for the local player's own body in first person outside preview contexts.
 * Both render paths push the matrix stack, move the quad down by the eye offset and pop in a
 * finally block. Both then share renderHeadLocal to emit four vertices.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Fallback eye renderer used when no mode-specific visual replaces the vanilla player face.
 *
 * <p>Callers provide the worn head part, or render directly in head-local space.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class DefaultPlayerEyeRenderer {
    public static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen", "textures/entities/player/default_eyes.png");
    /**
     * One offset step, 1/64 in head space.
     */
    public static final float OFFSET_PER_STEP = 0.015625F;

    /**
     * The quad spans x from -0.251 to 0.251 and sits at z -0.252, just outside the 0.5-wide head
     * cube, so it draws in front of the face rather than inside it.
     */
    private static final float LEFT = -0.251F;
    private static final float RIGHT = 0.251F;
    /**
     * Vanilla head space has Y growing downward, so the quad runs from about -0.5 at the top to 0
     * at the chin. The epic pair swaps the signs for a Y-up space.
     */
    private static final float VANILLA_TOP = -0.501F;
    private static final float VANILLA_BOTTOM = 0.001F;
    private static final float EPIC_TOP = 0.501F;
    private static final float EPIC_BOTTOM = -0.001F;
    private static final float FRONT_Z = -0.252F;
    /**
     * The UVs cover pixels 8 to 16 on both axes of a 64-wide texture, which is the face square of
     * the usual skin layout.
     */
    private static final float U0 = 8.0F / 64.0F;
    private static final float U1 = 16.0F / 64.0F;
    private static final float V0 = 8.0F / 64.0F;
    private static final float V1 = 16.0F / 64.0F;

    private DefaultPlayerEyeRenderer() {}

    public static boolean shouldRenderPlayer(AbstractClientPlayerEntity player) {
        // Rejects removed, dead, spectating and invisible players, the local player's own
        // first-person body, and players with a replacement visual.
        return player != null && !player.field_70128_L && player.func_70089_S() && !player.func_175149_v()
                && !player.func_82150_aj() && !shouldSkipFirstPersonOwner(player) && !hasReplacementVisual(player);
    }

    public static boolean shouldRenderCloneOwner(AbstractClientPlayerEntity owner) {
        // Unlike shouldRenderPlayer, this check ignores the owner's spectator, invisibility and
        // first-person state.
        return owner != null && !owner.field_70128_L && owner.func_70089_S() && !hasReplacementVisual(owner);
    }

    public static boolean hasReplacementVisual(AbstractClientPlayerEntity player) {
        if (player == null) {
            return false;
        }
        // Active player-texture modes and a renderable tailed beast cloak replace the face, so the fallback eyes
        // are skipped for them.
        return !IceePlayerModeRenderRegistry.getActiveSpecs(player,
                ModeRenderSpec.RenderKind.PLAYER_TEXTURE).isEmpty()
                || TailedBeastCloakVisualState.getRenderableSnapshot(player) != null;
    }

    public static void renderVanilla(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                                     LivingEntity rendered, LivingEntity appearanceOwner, ModelRenderer head) {
        if (matrixStack == null || buffer == null || rendered == null || appearanceOwner == null || head == null) {
            return;
        }
        // The offset comes from appearanceOwner, not rendered, so a body drawn with another
        // entity's look uses that entity's eye offset.
        renderVanilla(matrixStack, buffer, packedLight, rendered, head, downwardOffset(appearanceOwner));
    }

    public static void renderVanilla(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                                     LivingEntity rendered, ModelRenderer head, float downwardOffset) {
        if (matrixStack == null || buffer == null || rendered == null || head == null) {
            return;
        }
        matrixStack.func_227860_a_();
        // The finally block pops the stack even if drawing throws, which keeps the caller's pushes
        // and pops balanced.
        try {
            head.func_228307_a_(matrixStack);
            // Positive Y moves down in biped head space, so the offset lowers the eyes.
            matrixStack.func_227861_a_(0.0D, downwardOffset, 0.0D);
            renderHeadLocal(matrixStack, buffer, packedLight, rendered, VANILLA_TOP, VANILLA_BOTTOM);
        } finally {
            matrixStack.func_227865_b_();
        }
    }

    public static void renderEpicHeadLocal(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                                           AbstractClientPlayerEntity player) {
        // A player is both the rendered entity and the appearance owner here.
        renderEpicHeadLocal(matrixStack, buffer, packedLight, player, player);
    }

    public static void renderEpicHeadLocal(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                                           LivingEntity rendered, LivingEntity appearanceOwner) {
        if (matrixStack == null || buffer == null || rendered == null || appearanceOwner == null) {
            return;
        }
        matrixStack.func_227860_a_();
        try {
            // The offset is negated because this space is Y-up, so the same value lowers the eyes
            // in both paths.
            matrixStack.func_227861_a_(0.0D, -downwardOffset(appearanceOwner), 0.0D);
            renderHeadLocal(matrixStack, buffer, packedLight, rendered, EPIC_TOP, EPIC_BOTTOM);
        } finally {
            matrixStack.func_227865_b_();
        }
    }

    public static float downwardOffset(LivingEntity entity) {
        return PlayerVisualRenderContext.eyeOffset(entity);
    }

    public static float downwardOffsetForStep(int step) {
        // Steps clamp to 4..8, and each step below 8 lowers the eyes by 1/64. Step 8 gives 0, step
        // 6 gives 2 × 0.015625 = 0.03125, and step 2 clamps to 4 for 0.0625.
        step = Math.max(4, Math.min(8, step));
        return (8 - step) * OFFSET_PER_STEP;
    }

    private static void renderHeadLocal(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                                        LivingEntity entity, float top, float bottom) {
        // With cropping on, the face region is fetched as its own texture and sampled over the
        // full 0..1 range. Otherwise the whole texture is bound and sampled at the face UVs.
        boolean cropped = ModeRenderOptimizations.cropFaceTextures();
        IVertexBuilder vertices = buffer.getBuffer(cropped
                ? RenderType.func_228644_e_(CroppedFaceTextures.get(TEXTURE, U0, V0, U1, V1))
                : RenderType.func_228644_e_(TEXTURE));
        float u0 = cropped ? 0.0F : U0;
        float u1 = cropped ? 1.0F : U1;
        float v0 = cropped ? 0.0F : V0;
        float v1 = cropped ? 1.0F : V1;
        MatrixStack.Entry entry = matrixStack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        int overlay = LivingRenderer.func_229117_c_(entity, 0.0F);
        // Corners go bottom-left, bottom-right, top-right, top-left. Bottom takes v1 and top takes
        // v0, so the texture stays upright.
        vertex(vertices, matrix, normal, LEFT, bottom, FRONT_Z, u0, v1, packedLight, overlay);
        vertex(vertices, matrix, normal, RIGHT, bottom, FRONT_Z, u1, v1, packedLight, overlay);
        vertex(vertices, matrix, normal, RIGHT, top, FRONT_Z, u1, v0, packedLight, overlay);
        vertex(vertices, matrix, normal, LEFT, top, FRONT_Z, u0, v0, packedLight, overlay);
    }

    private static void vertex(IVertexBuilder vertices, Matrix4f matrix, Matrix3f normal,
                               float x, float y, float z, float u, float v, int packedLight, int packedOverlay) {
        // Each vertex is opaque white, so the texture colour is unchanged, and has a normal
        // pointing along -Z, the face's outward direction.
        vertices.func_227888_a_(matrix, x, y, z)
                .func_225586_a_(255, 255, 255, 255)
                .func_225583_a_(u, v)
                .func_227891_b_(packedOverlay)
                .func_227886_a_(packedLight)
                .func_227887_a_(normal, 0.0F, 0.0F, -1.0F)
                .func_181675_d();
    }

    private static boolean shouldSkipFirstPersonOwner(AbstractClientPlayerEntity player) {
        // The HUD preview and full-model contexts draw the eyes even for the local player in first
        // person.
        if (IceeHudPreviewRenderContext.isActive() || IceePlayerFullModelRenderContext.isActive()) {
            return false;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        // Only the local player viewed in first person is skipped.
        return minecraft != null
                && minecraft.field_71439_g == player
                && minecraft.field_71474_y != null
                && minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
    }
}
