/*
 * Registers the fuma shuriken's hub and blade models and its entity renderer, and draws the
 * projectile as one hub plus four blade copies. While held (state 0) it sits at the owner's hand
 * point and turns with the owner's body. Otherwise it faces its flight direction and spins with
 * age. openAt(age) sets how far the blades have fanned apart, and tickClient links the owner's id
 * to the shuriken in the pose state during the first 30 ticks.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.systems.jutsu.MizukiFumaShuriken;
import net.mcreator.iceeramen.systems.jutsu.MizukiFumaShurikenMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.model.IBakedModel;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.model.ModelLoader;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/** Renders the fuma shuriken from a hub model and four blade models. */
@OnlyIn(Dist.CLIENT)
public final class MizukiFumaShurikenRenderer {

	public static final ResourceLocation BLADE_MODEL = new ResourceLocation("iceeramen",
			"projectile/fuma_shuriken_blade");
	public static final ResourceLocation HUB_MODEL = new ResourceLocation("iceeramen",
			"projectile/fuma_shuriken_hub");

	private MizukiFumaShurikenRenderer() {}

	public static final class ModelRegisterHandler {
		@SubscribeEvent
		public void registerModels(ModelRegistryEvent event) {
			// These models belong to no item, so they are registered here for baking and fetched
			// later through bakedOrNull.
			ModelLoader.addSpecialModel(BLADE_MODEL);
			ModelLoader.addSpecialModel(HUB_MODEL);
			RenderingRegistry.registerEntityRenderingHandler(MizukiFumaShuriken.FUMA_SHURIKEN, FumaRenderer::new);
		}
	}

	public static void tickClient(MizukiFumaShuriken.FumaShurikenEntity fuma) {
		LivingEntity user = fuma.getOwnerEntity();
		// Only the first 30 ticks of life with a present owner register the pose link.
		if (user == null || fuma.field_70173_aa > 30) {
			return;
		}
		StoryNpcPoseClientState.register(user.func_145782_y(), fuma);
	}

	public static final class FumaRenderer extends EntityRenderer<MizukiFumaShuriken.FumaShurikenEntity> {

		FumaRenderer(EntityRendererManager manager) {
			super(manager);
			// Zero shadow radius, so no ground shadow.
			this.field_76989_e = 0.0F;
		}

		@Override public ResourceLocation func_110775_a(MizukiFumaShuriken.FumaShurikenEntity entity) {
			return AtlasTexture.field_110575_b;
		}

		@Override
		public boolean func_225626_a_(MizukiFumaShuriken.FumaShurikenEntity entity, ClippingHelper camera,
				double camX, double camY, double camZ) {
			// Ignores the frustum and accepts any shuriken whose squared distance is under 9216
			// (96 squared); one 100 blocks away, at 10000, is skipped.
			return entity.func_70092_e(camX, camY, camZ) < 96.0D * 96.0D;
		}

		@Override
		public void func_225623_a_(MizukiFumaShuriken.FumaShurikenEntity entity, float facingYaw, float delta,
				MatrixStack stack, IRenderTypeBuffer bufferSource, int light) {
			IBakedModel blade = bakedOrNull(BLADE_MODEL);
			IBakedModel hub = bakedOrNull(HUB_MODEL);
			if (blade == null || hub == null) return; // nothing is drawn while either model is missing
			float age = entity.castAge(delta);
			LivingEntity user = entity.getOwnerEntity();
			stack.func_227860_a_();
			try {
				if (entity.getState() == 0) {
					// held: placed at the owner's hand point
					if (user == null) return;
					Vector3d renderPosition = new Vector3d(
							MathHelper.func_219803_d(delta, entity.field_70169_q, entity.func_226277_ct_()),
							MathHelper.func_219803_d(delta, entity.field_70167_r, entity.func_226278_cu_()),
							MathHelper.func_219803_d(delta, entity.field_70166_s, entity.func_226281_cx_()));
					Vector3d point = entity.heldPoint(user, age, delta);
					// The stack already stands at the entity's interpolated position, so moving by
					// the difference to the held point places the model there.
					stack.func_227861_a_(point.field_72450_a - renderPosition.field_72450_a,
							point.field_72448_b - renderPosition.field_72448_b,
							point.field_72449_c - renderPosition.field_72449_c);
					float bodyYaw = MathHelper.func_219799_g(delta, user.field_70760_ar, user.field_70761_aq);
					// Turns with the owner's interpolated body yaw; the fixed turns about X, Z and
					// Y that follow set the hand angle.
					stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-bodyYaw));
					stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-28.0F));
					stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(90.0F));
					stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-30.0F));
				} else {
					Vector3d direction = entity.flightDirection(age);
					// Yaw in degrees from atan2(x, z) of the flight direction, so (1, 0, 0) gives
					// 90; a null direction falls back to 0.
					float yaw = direction == null ? 0.0F
							: (float) Math.toDegrees(Math.atan2(direction.field_72450_a, direction.field_72449_c));
					stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(yaw));
					stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(-entity.getSide() * 18.0F));
					// Spins 47 degrees per tick of age plus 11 degrees per step of id modulo 8,
					// putting shurikens out of phase; age 2 with id 13 gives 94 + 55 = 149
					// degrees.
					stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(
							age * 47.0F + (entity.func_145782_y() % 8) * 11.0F));
				}

				float emergence = MizukiFumaShurikenMath.openAt(age);
				float scale = 1.8F;
				stack.func_227862_a_(scale, scale, scale);
				// After scaling by 1.8, the half-unit shift centers the baked model's unit block
				// on the pivot, so rotations turn it about its middle.
				stack.func_227861_a_(-0.5, -0.5, -0.5);
				RenderType renderType = RenderType.func_228640_c_(AtlasTexture.field_110575_b);
				IVertexBuilder hubBuilder = ItemRenderer.func_229113_a_(
						bufferSource, renderType, true, false);
				Minecraft.func_71410_x().func_175599_af().func_229114_a_(hub, ItemStack.field_190927_a, light,
						OverlayTexture.field_229196_a_, stack, hubBuilder);

				for (int arm = 0; arm < 4; arm++) {
					stack.func_227860_a_();
					// blades fan out around the hub as the shuriken opens
					float spiralLift = (1.0F - emergence) * arm * 0.0125F;
					float armYaw = arm * 90.0F * emergence + (1.0F - emergence) * arm * 5.0F;
					// Translating to the block center, rotating and translating back turns each
					// blade about the hub's middle.
					stack.func_227861_a_(0.5, 0.5 + spiralLift, 0.5);
					stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(armYaw));
					stack.func_227861_a_(-0.5, -0.5, -0.5);
					Minecraft.func_71410_x().func_175599_af().func_229114_a_(blade, ItemStack.field_190927_a,
							light, OverlayTexture.field_229196_a_, stack, hubBuilder);
					stack.func_227865_b_();
				}
			} finally {
				stack.func_227865_b_();
			}
		}
	}

	/**
	 * Returns null when the manager gives no model or its missing model, which makes render skip
	 * the whole shuriken.
	 */
	private static IBakedModel bakedOrNull(ResourceLocation location) {
		IBakedModel model = Minecraft.func_71410_x().func_209506_al().getModel(location);
		IBakedModel missing = Minecraft.func_71410_x().func_209506_al().func_174951_a();
		return model == null || model == missing ? null : model;
	}

}
