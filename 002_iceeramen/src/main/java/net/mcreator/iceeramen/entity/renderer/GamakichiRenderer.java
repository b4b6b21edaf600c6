/*
 * Draws the Gamakichi entity from a static geo model with one texture, built once when the class
 * loads. A render call is skipped entirely while the entity is materializing. Otherwise the stack
 * is turned by the entity's yaw for the partial tick, moved to the rig floor and scaled and
 * flipped by the rig scale. The model is then sampled with the entity's pose for that tick and
 * drawn opaque, without tint.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.systems.jutsu.GamakichiEntity;
import net.mcreator.iceeramen.systems.jutsu.GamakichiRig;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3f;

/**
 * Renders Gamakichi from its static geo model, posed by the entity and
 * scaled by {@link GamakichiRig}.
 */
public final class GamakichiRenderer extends EntityRenderer<GamakichiEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "iceeramen", "textures/entities/gamakichi.png");
    private static final GeoModelAsset MODEL = GeoModelAsset.staticModel(
            new ResourceLocation("iceeramen", "geo/gamakichi.geo.json"),
            GamakichiRig.MODEL.geometry);

    public GamakichiRenderer(EntityRendererManager manager) {
        super(manager);
        // Zero shadow size leaves the entity without a ground shadow.
        this.field_76989_e = 0f;
    }

    @Override
    public ResourceLocation func_110775_a(GamakichiEntity entity) {
        return TEXTURE;
    }

    @Override
    public void func_225623_a_(GamakichiEntity entity, float yaw, float partialTick, MatrixStack matrix,
            IRenderTypeBuffer buffers, int light) {
        if (entity.materializing()) return;
        matrix.func_227860_a_();
        // The pop runs in the finally block, so an exception during sampling or drawing cannot
        // leave an extra matrix on the stack.
        try {
            matrix.func_227863_a_(Vector3f.field_229181_d_
                    .func_229187_a_(-entity.renderYaw(partialTick)));
            matrix.func_227861_a_(0, GamakichiRig.FLOOR, 0);
            // The scale (s, −s, −s) equals a uniform scale by s plus a half turn about X, turning
            // the model right way up.
            matrix.func_227862_a_(GamakichiRig.SCALE, -GamakichiRig.SCALE, -GamakichiRig.SCALE);
            // The model's Y is flipped at this point, so this shift lifts the model by 1.5 × SCALE
            // blocks; a SCALE of 2 gives 3 blocks.
            matrix.func_227861_a_(0f, -1.5f, 0f);
            GeoModelRenderer.INSTANCE
                    .sample(MODEL, GeoAnimationPlayback.staticPose(),
                            AnimalSummonRenderer.options(entity.pose(partialTick)))
                    .render(matrix, buffers.getBuffer(RenderType.func_228640_c_(TEXTURE)), light,
                            OverlayTexture.field_229196_a_,
                            1f, 1f, 1f, 1f);
        } finally {
            matrix.func_227865_b_();
        }
        super.func_225623_a_(entity, yaw, partialTick, matrix, buffers, light);
    }
}
