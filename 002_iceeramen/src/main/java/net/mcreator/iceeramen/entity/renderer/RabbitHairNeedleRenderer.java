/*
 * Renders the rabbit hair needle projectile as a small three-box model turned to the entity's
 * heading. ModelRegisterHandler maps the projectile type to CustomRender. Each frame, CustomRender
 * rotates the pose by interpolated yaw and pitch, draws a new ModelRabbit_Hair_Needle with the
 * entity's own light, and pops the pose.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.KaguyaProjectiles;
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
public class RabbitHairNeedleRenderer {
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(KaguyaProjectiles.RABBIT_HAIR_NEEDLE,
					renderManager -> new CustomRender(renderManager));
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class CustomRender extends EntityRenderer<KaguyaProjectiles.RabbitHairNeedleProjectile> {
		private static final ResourceLocation texture = new ResourceLocation("iceeramen:textures/entities/rabbit_hair_needle.png");

		public CustomRender(EntityRendererManager renderManager) {
			super(renderManager);
		}

		@Override
		public void func_225623_a_(KaguyaProjectiles.RabbitHairNeedleProjectile entityIn, float entityYaw, float partialTicks,
				MatrixStack matrixStackIn, IRenderTypeBuffer bufferIn, int packedLightIn) {
			IVertexBuilder vb = bufferIn.getBuffer(RenderType.func_228638_b_(func_110775_a(entityIn)));
			matrixStackIn.func_227860_a_();
			// Yaw minus 90 and pitch plus 90 turn the model, which is built upright along Y,
			// toward the entity's heading; both angles are blended between the previous and
			// current tick by partialTicks.
			matrixStackIn.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(
					MathHelper.func_219799_g(partialTicks, entityIn.field_70126_B, entityIn.field_70177_z) - 90.0f));
			matrixStackIn.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(
					90f + MathHelper.func_219799_g(partialTicks, entityIn.field_70127_C, entityIn.field_70125_A)));
			// A new model is built on each call; it holds no per-entity state.
			EntityModel model = new ModelRabbit_Hair_Needle();
			model.func_225598_a_(matrixStackIn, vb, packedLightIn, OverlayTexture.field_229196_a_, 1.0f, 1.0f, 1.0f, 0.0625f);
			matrixStackIn.func_227865_b_();
			// Runs after the pop, so the base renderer works in the unrotated pose.
			super.func_225623_a_(entityIn, entityYaw, partialTicks, matrixStackIn, bufferIn, packedLightIn);
		}

		@Override
		public ResourceLocation func_110775_a(KaguyaProjectiles.RabbitHairNeedleProjectile entity) {
			return texture;
		}
	}

	public static class ModelRabbit_Hair_Needle extends EntityModel<Entity> {
		private final ModelRenderer bb_main;

		public ModelRabbit_Hair_Needle() {
			// Texture size is 32 by 32; the UV offsets (0,0), (20,0) and (20,20) below must fit
			// inside it.
			field_78090_t = 32;
			field_78089_u = 32;
			bb_main = new ModelRenderer(this);
			// The pivot at y 24 shifts every box; the boxes taper from a 5-wide base (y 19-31)
			// through a 3-wide middle (y 10-19) to a 1-wide tip (y 3-11).
			bb_main.func_78793_a(0.0F, 24.0F, 0.0F);
			bb_main.func_78784_a(0, 0).func_228303_a_(-3.0F, 19.0F, -3.0F, 5.0F, 12.0F, 5.0F, 0.0F, false);
			bb_main.func_78784_a(20, 0).func_228303_a_(-2.0F, 10.0F, -2.0F, 3.0F, 9.0F, 3.0F, 0.0F, false);
			bb_main.func_78784_a(20, 20).func_228303_a_(-1.0F, 3.0F, -1.0F, 1.0F, 8.0F, 1.0F, 0.0F, false);
		}

		/**
		 * Empty, so the needle never animates and keeps its built pose.
		 */
		@Override
		public void func_225597_a_(Entity e, float f, float f1, float f2, float f3, float f4) {
		}

		@Override
		public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay,
				float red, float green, float blue, float alpha) {
			bb_main.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		}

		/**
		 * Overwrites the part's three angle fields instead of adding to them.
		 */
		public void setRotationAngle(ModelRenderer modelRenderer, float x, float y, float z) {
			modelRenderer.field_78795_f = x;
			modelRenderer.field_78796_g = y;
			modelRenderer.field_78808_h = z;
		}
	}
}
