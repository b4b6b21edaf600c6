/*
 * Draws the C1 spider projectile on the client as a box model of a clay spider. A nested handler,
 * once subscribed to the event bus, registers CustomRender as the renderer factory for the
 * C1_SPIDERS entity type. Each frame CustomRender pushes the pose stack and turns it by the
 * entity's interpolated yaw and pitch. It then builds a ModelClaySpiders and draws its root part,
 * whose children carry the head, neck, body and legs, and pops the stack before calling the base
 * renderer.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.C1SpidersProjectiles;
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
public class C1SpidersRenderer {
	/**
	 * The constructor reference lets the rendering registry build a CustomRender from the renderer
	 * manager whenever it creates renderers for this entity type.
	 */
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(C1SpidersProjectiles.C1_SPIDERS, CustomRender::new);
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class CustomRender extends EntityRenderer<C1SpidersProjectiles.C1SpidersProjectile> {
		/**
		 * A single texture is shared by every spider; the model's texture offsets index into it at
		 * 64 by 32 pixels.
		 */
		private static final ResourceLocation texture = new ResourceLocation("iceeramen:textures/entities/clayspider.png");

		public CustomRender(EntityRendererManager renderManager) {
			super(renderManager);
		}

		@Override
		public void func_225623_a_(C1SpidersProjectiles.C1SpidersProjectile entityIn, float entityYaw, float partialTicks, MatrixStack matrixStackIn, IRenderTypeBuffer bufferIn, int packedLightIn) {
			IVertexBuilder vb = bufferIn.getBuffer(RenderType.func_228638_b_(this.func_110775_a(entityIn)));
			// The push here and the pop after drawing keep the two rotations local, so the base
			// call and later entities do not inherit them.
			matrixStackIn.func_227860_a_();
			// Yaw is interpolated between the last and current tick, then offset by -90. For
			// example, previous 80, current 100 and partialTicks 0.5 give 90, which becomes a 0
			// degree turn about the vertical axis.
			matrixStackIn.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(MathHelper.func_219799_g(partialTicks, entityIn.field_70126_B, entityIn.field_70177_z) - 90.0F));
			// Pitch is interpolated the same way and offset by +90 before rotating about Z, so a
			// level projectile (pitch 0) gets a 90 degree roll.
			matrixStackIn.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(90.0F + MathHelper.func_219799_g(partialTicks, entityIn.field_70127_C, entityIn.field_70125_A)));
			EntityModel model = new ModelClaySpiders();
			// Colour multipliers of 1 leave the texture untinted, and the overlay is the default
			// one with no hurt flash.
			model.func_225598_a_(matrixStackIn, vb, packedLightIn, OverlayTexture.field_229196_a_, 1, 1, 1, 0.0625f);
			matrixStackIn.func_227865_b_();
			// This runs after the pop, on the unrotated stack, for the base renderer's shared
			// entity work such as the name tag.
			super.func_225623_a_(entityIn, entityYaw, partialTicks, matrixStackIn, bufferIn, packedLightIn);
		}

		@Override
		public ResourceLocation func_110775_a(C1SpidersProjectiles.C1SpidersProjectile entity) {
			return texture;
		}
	}

	/**
	 * Bone is the only root part; every other part hangs beneath it, either directly or through
	 * head or leg8. Drawing bone therefore draws all of them, with each child's pivot and rotation
	 * applied relative to its parent.
	 */
	public static class ModelClaySpiders extends EntityModel<Entity> {
		private final ModelRenderer bone;
		private final ModelRenderer head;
		private final ModelRenderer head_r1;
		private final ModelRenderer head_r2;
		private final ModelRenderer neck;
		private final ModelRenderer body;
		private final ModelRenderer body_r1;
		private final ModelRenderer leg1;
		private final ModelRenderer leg2;
		private final ModelRenderer leg3;
		private final ModelRenderer leg4;
		private final ModelRenderer leg5;
		private final ModelRenderer leg6;
		private final ModelRenderer leg7;
		private final ModelRenderer leg8;
		private final ModelRenderer leg20_r1;
		private final ModelRenderer leg12_r1;

		public ModelClaySpiders() {
			field_78090_t = 64;
			field_78089_u = 32;

			bone = new ModelRenderer(this);
			// The root pivot sits at (-14, 16, 0) and is turned 90 degrees (1.5708 radians) about
			// both Y and Z. This reorients every child, since their positions are relative to
			// bone.
			bone.func_78793_a(-14.0000F, 16.0000F, 0.0000F);
			setRotationAngle(bone, 0.0000F, 1.5708F, 1.5708F);
			head = new ModelRenderer(this);
			head.func_78793_a(0.0000F, -9.0000F, -3.0000F);
			bone.func_78792_a(head);
			// The head is an 8-unit cube from (-4, -4, -8), so it extends along -Z from its pivot.
			head.func_78784_a(32, 4).func_228303_a_(-4.0000F, -4.0000F, -8.0000F, 8.0000F, 8.0000F, 8.0000F, 0.0000F, false);

			head_r1 = new ModelRenderer(this);
			// head_r1 and head_r2 are mirrored pieces on the head's front face (z = -8), at x =
			// +2.5 and -2.5. They are tilted -0.2182 and +0.2182 radians (about 12.5 degrees)
			// about Z and share texture offset 38,10.
			head_r1.func_78793_a(2.5000F, 3.0000F, -8.0000F);
			head.func_78792_a(head_r1);
			setRotationAngle(head_r1, 0.0000F, 0.0000F, -0.2182F);
			head_r1.func_78784_a(38, 10).func_228303_a_(-1.5000F, -2.0000F, -1.0000F, 3.0000F, 4.0000F, 2.0000F, 0.0000F, false);

			head_r2 = new ModelRenderer(this);
			head_r2.func_78793_a(-2.5000F, 3.0000F, -8.0000F);
			head.func_78792_a(head_r2);
			setRotationAngle(head_r2, 0.0000F, 0.0000F, 0.2182F);
			head_r2.func_78784_a(38, 10).func_228303_a_(-1.5000F, -2.0000F, -1.0000F, 3.0000F, 4.0000F, 2.0000F, 0.0000F, false);

			neck = new ModelRenderer(this);
			neck.func_78793_a(0.0000F, -9.0000F, 0.0000F);
			bone.func_78792_a(neck);
			neck.func_78784_a(0, 0).func_228303_a_(-3.0000F, -3.0000F, -3.0000F, 6.0000F, 6.0000F, 6.0000F, 0.0000F, false);

			body = new ModelRenderer(this);
			body.func_78793_a(0.0000F, -9.0000F, 9.0000F);
			bone.func_78792_a(body);

			// The body box sits on a zero-offset child, so it can be tilted -0.1309 radians (about
			// 7.5 degrees) about X around the body's pivot.
			body_r1 = new ModelRenderer(this);
			body_r1.func_78793_a(0.0000F, 0.0000F, 0.0000F);
			body.func_78792_a(body_r1);
			setRotationAngle(body_r1, -0.1309F, 0.0000F, 0.0000F);
			body_r1.func_78784_a(0, 12).func_228303_a_(-5.0000F, -4.0000F, -6.0000F, 10.0000F, 8.0000F, 12.0000F, 0.0000F, false);

			// Legs come in pairs at z = 4, 1, -2 and -5. Odd legs pivot at x = -4 with a box from
			// -7 to 1, and even legs pivot at x = +4 with a box from -1 to 7, so each pair reaches
			// outward on both sides.
			leg1 = new ModelRenderer(this);
			leg1.func_78793_a(-4.0000F, -9.0000F, 4.0000F);
			bone.func_78792_a(leg1);
			leg1.func_78784_a(18, 0).func_228303_a_(-7.0000F, -1.0000F, -1.0000F, 8.0000F, 2.0000F, 2.0000F, 0.0000F, false);

			leg2 = new ModelRenderer(this);
			leg2.func_78793_a(4.0000F, -9.0000F, 4.0000F);
			bone.func_78792_a(leg2);
			leg2.func_78784_a(18, 0).func_228303_a_(-1.0000F, -1.0000F, -1.0000F, 8.0000F, 2.0000F, 2.0000F, 0.0000F, false);

			leg3 = new ModelRenderer(this);
			leg3.func_78793_a(-4.0000F, -9.0000F, 1.0000F);
			bone.func_78792_a(leg3);
			leg3.func_78784_a(18, 0).func_228303_a_(-7.0000F, -1.0000F, -1.0000F, 8.0000F, 2.0000F, 2.0000F, 0.0000F, false);

			leg4 = new ModelRenderer(this);
			leg4.func_78793_a(4.0000F, -9.0000F, 1.0000F);
			bone.func_78792_a(leg4);
			leg4.func_78784_a(18, 0).func_228303_a_(-1.0000F, -1.0000F, -1.0000F, 8.0000F, 2.0000F, 2.0000F, 0.0000F, false);

			leg5 = new ModelRenderer(this);
			leg5.func_78793_a(-4.0000F, -9.0000F, -2.0000F);
			bone.func_78792_a(leg5);
			leg5.func_78784_a(18, 0).func_228303_a_(-7.0000F, -1.0000F, -1.0000F, 8.0000F, 2.0000F, 2.0000F, 0.0000F, false);

			leg6 = new ModelRenderer(this);
			leg6.func_78793_a(4.0000F, -9.0000F, -2.0000F);
			bone.func_78792_a(leg6);
			leg6.func_78784_a(18, 0).func_228303_a_(-1.0000F, -1.0000F, -1.0000F, 8.0000F, 2.0000F, 2.0000F, 0.0000F, false);

			leg7 = new ModelRenderer(this);
			leg7.func_78793_a(-4.0000F, -9.0000F, -5.0000F);
			bone.func_78792_a(leg7);
			leg7.func_78784_a(18, 0).func_228303_a_(-7.0000F, -1.0000F, -1.0000F, 8.0000F, 2.0000F, 2.0000F, 0.0000F, false);

			leg8 = new ModelRenderer(this);
			leg8.func_78793_a(4.0000F, -9.0000F, -5.0000F);
			bone.func_78792_a(leg8);
			leg8.func_78784_a(18, 0).func_228303_a_(-1.0000F, -1.0000F, -1.0000F, 8.0000F, 2.0000F, 2.0000F, 0.0000F, false);

			leg20_r1 = new ModelRenderer(this);
			// These extra segments hang from leg8 and so follow its pivot. The group is rolled
			// -1.3526 radians (about 77.5 degrees) about Z and stacks 10-long bars and 1-long
			// stubs at z = -10, -7, -4 and -1.
			leg20_r1.func_78793_a(-12.7581F, 8.3399F, 9.0000F);
			leg8.func_78792_a(leg20_r1);
			setRotationAngle(leg20_r1, 0.0000F, 0.0000F, -1.3526F);
			leg20_r1.func_78784_a(15, 19).func_228303_a_(-1.0000F, -6.0000F, -1.0000F, 1.0000F, 2.0000F, 2.0000F, 0.0000F, false);
			leg20_r1.func_78784_a(15, 19).func_228303_a_(-1.0000F, -6.0000F, -4.0000F, 1.0000F, 2.0000F, 2.0000F, 0.0000F, false);
			leg20_r1.func_78784_a(15, 19).func_228303_a_(-1.0000F, -6.0000F, -7.0000F, 1.0000F, 2.0000F, 2.0000F, 0.0000F, false);
			leg20_r1.func_78784_a(15, 19).func_228303_a_(-1.0000F, -6.0000F, -10.0000F, 1.0000F, 2.0000F, 2.0000F, 0.0000F, false);
			leg20_r1.func_78784_a(18, 0).func_228303_a_(-1.0000F, -4.0000F, -10.0000F, 10.0000F, 2.0000F, 2.0000F, 0.0000F, false);
			leg20_r1.func_78784_a(18, 0).func_228303_a_(-1.0000F, -4.0000F, -7.0000F, 10.0000F, 2.0000F, 2.0000F, 0.0000F, false);
			leg20_r1.func_78784_a(18, 0).func_228303_a_(-1.0000F, -4.0000F, -4.0000F, 10.0000F, 2.0000F, 2.0000F, 0.0000F, false);
			leg20_r1.func_78784_a(18, 0).func_228303_a_(-1.0000F, -4.0000F, -1.0000F, 10.0000F, 2.0000F, 2.0000F, 0.0000F, false);

			leg12_r1 = new ModelRenderer(this);
			// This is the mirrored group, rolled +1.3526 radians about Z from a pivot 11 units
			// along X, with boxes spaced 3 apart at z = 8, 5, 2 and -1.
			leg12_r1.func_78793_a(11.0000F, 0.0000F, 0.0000F);
			leg8.func_78792_a(leg12_r1);
			setRotationAngle(leg12_r1, 0.0000F, 0.0000F, 1.3526F);
			leg12_r1.func_78784_a(18, 0).func_228303_a_(-2.0000F, 4.0000F, 8.0000F, 10.0000F, 2.0000F, 2.0000F, 0.0000F, false);
			leg12_r1.func_78784_a(18, 0).func_228303_a_(-2.0000F, 4.0000F, 5.0000F, 10.0000F, 2.0000F, 2.0000F, 0.0000F, false);
			leg12_r1.func_78784_a(18, 0).func_228303_a_(-2.0000F, 4.0000F, 2.0000F, 10.0000F, 2.0000F, 2.0000F, 0.0000F, false);
			leg12_r1.func_78784_a(18, 0).func_228303_a_(7.0000F, 2.0000F, 8.0000F, 1.0000F, 2.0000F, 2.0000F, 0.0000F, false);
			leg12_r1.func_78784_a(18, 0).func_228303_a_(7.0000F, 2.0000F, 5.0000F, 1.0000F, 2.0000F, 2.0000F, 0.0000F, false);
			leg12_r1.func_78784_a(18, 0).func_228303_a_(7.0000F, 2.0000F, 2.0000F, 1.0000F, 2.0000F, 2.0000F, 0.0000F, false);
			leg12_r1.func_78784_a(18, 0).func_228303_a_(7.0000F, 2.0000F, -1.0000F, 1.0000F, 2.0000F, 2.0000F, 0.0000F, false);
			leg12_r1.func_78784_a(18, 0).func_228303_a_(-2.0000F, 4.0000F, -1.0000F, 10.0000F, 2.0000F, 2.0000F, 0.0000F, false);
		}

		/**
		 * This is empty, so neither the entity nor time changes any part angle and the pose stays
		 * fixed.
		 */
		@Override
		public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		}

		@Override
		public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
			// Only the root is rendered, so a part left outside bone's tree would never appear.
			bone.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		}

		/**
		 * These angles are in radians and are applied around the part's pivot when it renders.
		 */
		public void setRotationAngle(ModelRenderer modelRenderer, float x, float y, float z) {
			modelRenderer.field_78795_f = x;
			modelRenderer.field_78796_g = y;
			modelRenderer.field_78808_h = z;
		}
	}
}
