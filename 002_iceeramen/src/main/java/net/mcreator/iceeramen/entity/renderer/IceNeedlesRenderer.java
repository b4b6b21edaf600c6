/*
 * Draws ICE_NEEDLES projectiles as a 3D ice spike model instead of a flat sprite. The registration
 * handler gives the render manager a factory for CustomRender. Each frame, CustomRender turns the
 * matrix stack to the projectile's smoothed yaw and pitch, then draws ModelIceSpikes into a buffer
 * bound to the icespikes_1 texture. ModelIceSpikes builds its geometry once in its constructor, as
 * a stack of cubes that shrink toward the tip. It has no animation, so the entity's rotation is
 * the only input that changes from frame to frame.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.IceNeedlesProjectiles;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class IceNeedlesRenderer {
    public static class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            // The factory is called with the game's render manager and returns the CustomRender
            // used for this entity type.
            RenderingRegistry.registerEntityRenderingHandler(IceNeedlesProjectiles.ICE_NEEDLES,
                    renderManager -> new CustomRender(renderManager));
        }
    }

    // ------------------------------------------------------------
    // Custom renderer for the full 3D ice spike model
    // ------------------------------------------------------------
    @OnlyIn(Dist.CLIENT)
    public static class CustomRender extends EntityRenderer<IceNeedlesProjectiles.IceNeedlesProjectile> {
        /**
         * The same image serves every projectile, and the UV offsets in ModelIceSpikes point into
         * it, so its layout must fit the 128 by 128 size set there.
         */
        private static final ResourceLocation texture = new ResourceLocation("iceeramen:textures/entities/icespikes_1.png");

        public CustomRender(EntityRendererManager renderManager) {
            super(renderManager);
        }

        @Override
        public void func_225623_a_(IceNeedlesProjectiles.IceNeedlesProjectile entityIn, float entityYaw, float partialTicks,
                MatrixStack matrixStackIn, IRenderTypeBuffer bufferIn, int packedLightIn) {
            // The buffer's render type is built from what func_110775_a returns, so the texture
            // drawn here and the texture that method reports can't drift apart.
            IVertexBuilder vb = bufferIn.getBuffer(RenderType.func_228638_b_(this.func_110775_a(entityIn)));

            matrixStackIn.func_227860_a_(); // push a new matrix onto the stack

            // Yaw and pitch are blended between last tick and this tick by partialTicks, so the
            // spike turns smoothly between ticks. The -90 and +90 offsets turn the model, which is
            // built along its own vertical axis, onto the facing given by yaw and pitch.
            matrixStackIn.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(
                    MathHelper.func_219799_g(partialTicks, entityIn.field_70126_B, entityIn.field_70177_z) - 90));
            matrixStackIn.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(
                    90 + MathHelper.func_219799_g(partialTicks, entityIn.field_70127_C, entityIn.field_70125_A)));

            // Rendering the 3D model
            EntityModel model = new ModelIceSpikes();
            // The model is drawn with the caller's packed light, no overlay, and full white tint
            // and opacity, so the texture's own colours show unchanged.
            model.func_225598_a_(matrixStackIn, vb, packedLightIn, OverlayTexture.field_229196_a_, 1f, 1f, 1f, 1f);

            // The pop comes before the base call so the two rotations don't leak into what the
            // base renderer draws or into later entities.
            matrixStackIn.func_227865_b_(); // pop the matrix from the stack

            super.func_225623_a_(entityIn, entityYaw, partialTicks, matrixStackIn, bufferIn, packedLightIn);
        }

        @Override
        public ResourceLocation func_110775_a(IceNeedlesProjectiles.IceNeedlesProjectile entity) {
            return texture;
        }
    }

    // ------------------------------------------------------------
    // The 3D Model class for the Entity
    // ------------------------------------------------------------
    public static class ModelIceSpikes extends EntityModel<Entity> {
        /**
         * This is the single root part. Every box hangs off it, so rendering this one part draws
         * the whole spike.
         */
        private final ModelRenderer bb_main;

        public ModelIceSpikes() {
            // The texture is 128 by 128. Each box's unwrapped faces take a region 40 wide starting
            // at its offset, and the largest offsets, (60, 75), still fit inside this size.
            field_78090_t = 128;
            field_78089_u = 128;

            bb_main = new ModelRenderer(this);
            // The pivot is at (0, 24, 0). All box coordinates are offsets from it, so the spike
            // sits 24 units, 1.5 blocks, along y from the entity origin before the render-time
            // rotations.
            bb_main.func_78793_a(0.0F, 24.0F, 0.0F);

            // Thirteen boxes share a 10 by 10 footprint and step along -y, while their inflation
            // grows more negative and shrinks each box on every side. The first, at 0, is 10 wide;
            // the last, at -4.6, is 10 - 2 * 4.6 = 0.8 wide, so the stack tapers to a point.
            bb_main.func_78784_a(60, 20).func_228303_a_(-5.0F, -5.0F, -5.0F, 10.0F, 8.0F, 10.0F, 0.0F, false);
            bb_main.func_78784_a(60, 75).func_228303_a_(-5.0F, -9.25F, -5.0F, 10.0F, 5.0F, 10.0F, -0.5F, false);
            bb_main.func_78784_a(30, 70).func_228303_a_(-5.0F, -12.5F, -5.0F, 10.0F, 5.0F, 10.0F, -1.0F, false);
            bb_main.func_78784_a(60, 60).func_228303_a_(-5.0F, -15.0F, -5.0F, 10.0F, 5.0F, 10.0F, -1.5F, false);
            bb_main.func_78784_a(60, 40).func_228303_a_(-5.0F, -17.5F, -5.0F, 10.0F, 6.0F, 10.0F, -2.0F, false);
            bb_main.func_78784_a(60, 0).func_228303_a_(-5.0F, -20.5F, -5.0F, 10.0F, 10.0F, 10.0F, -2.5F, false);
            bb_main.func_78784_a(30, 50).func_228303_a_(-5.0F, -22.9F, -5.0F, 10.0F, 10.0F, 10.0F, -2.8F, false);
            bb_main.func_78784_a(0, 40).func_228303_a_(-5.0F, -25.5F, -5.0F, 10.0F, 10.0F, 10.0F, -3.1F, false);
            bb_main.func_78784_a(30, 30).func_228303_a_(-5.0F, -27.6F, -5.0F, 10.0F, 10.0F, 10.0F, -3.4F, false);
            bb_main.func_78784_a(30, 10).func_228303_a_(-5.0F, -29.4F, -5.0F, 10.0F, 10.0F, 10.0F, -3.7F, false);
            bb_main.func_78784_a(0, 20).func_228303_a_(-5.0F, -31.0F, -5.0F, 10.0F, 10.0F, 10.0F, -4.0F, false);
            bb_main.func_78784_a(0, 0).func_228303_a_(-5.0F, -32.4F, -5.0F, 10.0F, 10.0F, 10.0F, -4.3F, false);
            bb_main.func_78784_a(0, 60).func_228303_a_(-5.0F, -33.3F, -5.0F, 10.0F, 10.0F, 10.0F, -4.6F, false);
        }

        /**
         * There is nothing to pose: the boxes never move relative to bb_main, so the model looks
         * the same every frame.
         */
        @Override
        public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                float netHeadYaw, float headPitch) {
            // no animation
        }

        @Override
        public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay,
                float red, float green, float blue, float alpha) {
            // Every argument is passed on to the root part, which applies its pivot and draws all
            // thirteen boxes.
            bb_main.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }

        public void setRotationAngle(ModelRenderer modelRenderer, float x, float y, float z) {
            modelRenderer.field_78795_f = x;
            modelRenderer.field_78796_g = y;
            modelRenderer.field_78808_h = z;
        }
    }
}
