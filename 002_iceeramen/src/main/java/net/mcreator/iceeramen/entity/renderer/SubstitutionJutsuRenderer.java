/*
 * Draws the substitution log entity as a two-cube model tilted by the entity's interpolated tilt
 * angles. The nested handler registers CustomRender for the entity type on the model registry
 * event. For each frame, CustomRender flips and offsets the matrix, sets the tilt on its single
 * shared SubstitutionLogModel, renders the model with a fixed texture, and then hands off to the
 * base renderer.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.SubstitutionJutsuSystem;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class SubstitutionJutsuRenderer {
    private static final ResourceLocation LOG_TEXTURE = new ResourceLocation("iceeramen", "textures/entity/substitution_log.png");

    public static class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(SubstitutionJutsuSystem.SUBSTITUTION_LOG, renderManager -> new CustomRender(renderManager));
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class CustomRender extends EntityRenderer<SubstitutionJutsuSystem.SubstitutionLogEntity> {
        private final SubstitutionLogModel model = new SubstitutionLogModel();

        public CustomRender(EntityRendererManager renderManager) {
            super(renderManager);
            // A shadow size of zero turns the entity's ground shadow off.
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(SubstitutionJutsuSystem.SubstitutionLogEntity entity, float entityYaw, float partialTicks,
                MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
            // The render type is built from the texture that func_110775_a returns, which is
            // always LOG_TEXTURE.
            IVertexBuilder builder = buffer.getBuffer(RenderType.func_228638_b_(func_110775_a(entity)));
            matrixStack.func_227860_a_();
            // Flipping X and Y turns the model's downward-growing pixel space upright. Because the
            // translate is applied in the flipped space, the model pivot at 1.5 blocks ends up at
            // 1.5 - 1.501 = -0.001, which the flip turns into 0.001 above the entity's feet.
            matrixStack.func_227862_a_(-1.0F, -1.0F, 1.0F);
            matrixStack.func_227861_a_(0.0D, -1.501D, 0.0D);
            // The tilt is interpolated with partialTicks and passed in degrees; setTilt converts
            // it to radians.
            model.setTilt(entity.getRenderTiltX(partialTicks), entity.getRenderTiltZ(partialTicks));
            model.func_225598_a_(matrixStack, builder, packedLight, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
            // Popping before calling super lets the base renderer work in the entity's unmodified
            // space.
            matrixStack.func_227865_b_();
            super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, packedLight);
        }

        @Override
        public ResourceLocation func_110775_a(SubstitutionJutsuSystem.SubstitutionLogEntity entity) {
            return LOG_TEXTURE;
        }
    }

    /**
     * Two stacked, inflated cubes on a single part, so the tilt rotates the whole log about one
     * pivot.
     */
    public static class SubstitutionLogModel extends EntityModel<Entity> {
        private final ModelRenderer log;

        public SubstitutionLogModel() {
            // An 8×4 texture; both cubes sample it from UV (0, 0).
            this.field_78090_t = 8;
            this.field_78089_u = 4;
            this.log = new ModelRenderer(this);
            // The pivot sits at 24 pixels, which the renderer's translate brings down to ground
            // level.
            this.log.func_78793_a(0.0F, 24.0F, 0.0F);
            // Each 2-pixel cube is inflated by 1.75 on every side, making it 5.5 pixels across.
            // The first spans -5.375 to 0.125 and the second -10.875 to -5.375, so the two cubes
            // meet exactly.
            this.log.func_78784_a(0, 0).func_228303_a_(-1.0F, -3.625F, -1.0F, 2.0F, 2.0F, 2.0F, 1.75F, false);
            this.log.func_78784_a(0, 0).func_228303_a_(-1.0F, -9.125F, -1.0F, 2.0F, 2.0F, 2.0F, 1.75F, false);
        }

        /**
         * Left empty, so the log's pose comes only from setTilt.
         */
        @Override
        public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                float netHeadYaw, float headPitch) {
        }

        public void setTilt(float tiltX, float tiltZ) {
            // The X tilt becomes the part's X rotation and the Z tilt its Z rotation; no Y
            // rotation is set here.
            this.log.field_78795_f = (float) Math.toRadians(tiltX);
            this.log.field_78808_h = (float) Math.toRadians(tiltZ);
        }

        @Override
        public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight,
                int packedOverlay, float red, float green, float blue, float alpha) {
            this.log.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }
    }
}
