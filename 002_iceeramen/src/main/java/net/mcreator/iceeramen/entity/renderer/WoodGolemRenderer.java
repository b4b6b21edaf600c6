/*
 * Draws the Wood Golem as a static geo model built once from the rig's geometry and reshaped each
 * frame by options derived from the body's pose. While the body is materializing the render
 * returns at once, so neither the model nor the parent render runs. Otherwise the stack is turned
 * by the body's render yaw, lifted to the rig floor, scaled and flipped, and drawn. The stack is
 * then restored in finally.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.systems.jutsu.WoodGolemEntity;
import net.mcreator.iceeramen.systems.jutsu.WoodGolemRig;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3f;

public final class WoodGolemRenderer extends EntityRenderer<WoodGolemEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "iceeramen", "textures/entities/wood_golem.png");
    /**
     * Created when the class is first initialized, so WoodGolemRig.MODEL must already be ready
     * then; every renderer instance shares this one asset.
     */
    private static final GeoModelAsset MODEL = GeoModelAsset.staticModel(
            new ResourceLocation("iceeramen", "geo/wood_golem.geo.json"), WoodGolemRig.MODEL.geometry);

    public WoodGolemRenderer(EntityRendererManager manager) { super(manager); field_76989_e = 0.0F; }

    @Override public ResourceLocation func_110775_a(WoodGolemEntity body) { return TEXTURE; }

    @Override
    public void func_225623_a_(WoodGolemEntity body, float yaw, float partial, MatrixStack stack,
                               IRenderTypeBuffer buffers, int light) {
        // Returning here also skips the parent render at the end.
        if (body.materializing()) return;
        stack.func_227860_a_();
        try {
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-body.renderYaw(partial)));
            stack.func_227861_a_(0.0, WoodGolemRig.FLOOR, 0.0);
            // The negative Y and Z scale flips into model space after the floor offset, so the
            // -1.5 shift that follows acts in the flipped, scaled frame.
            stack.func_227862_a_(WoodGolemRig.SCALE, -WoodGolemRig.SCALE, -WoodGolemRig.SCALE);
            stack.func_227861_a_(0.0, -1.5, 0.0);
            GeoModelRenderer.INSTANCE.sample(MODEL, GeoAnimationPlayback.staticPose(),
                            AnimalSummonRenderer.options(body.pose(partial)))
                    .render(stack, buffers.getBuffer(RenderType.func_228640_c_(TEXTURE)), light,
                            OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
        } finally { stack.func_227865_b_(); }
        super.func_225623_a_(body, yaw, partial, stack, buffers, light);
    }
}
