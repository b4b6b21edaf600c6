package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public final class UzumakiJutsuEntityRenderer {
	private UzumakiJutsuEntityRenderer() {
	}

	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(UzumakiJutsuEntities.RASENGAN, RasenganRenderer::new);
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class RasenganRenderer extends EntityRenderer<UzumakiJutsuEntities.RasenganEntity> {
		private static final int FULL_LIGHT = 15728880;

		private static final ResourceLocation ORB_TEXTURE = new ResourceLocation("iceeramen:textures/effects/rasengan_orb_composite.png");
		private static final ResourceLocation SPHERE_FILL_TEXTURE = new ResourceLocation("iceeramen:textures/effects/rasengan_sphere_fill.png");
		private static final ResourceLocation SCRIBBLE_TEXTURE = new ResourceLocation("iceeramen:textures/effects/rasengan_scribble.png");
		private static final ResourceLocation CORE_TEXTURE = new ResourceLocation("iceeramen:textures/effects/rasengan_core.png");
		/**
		 * Same image as CORE_TEXTURE; the halo differs only by render type name and quad size.
		 */
		private static final ResourceLocation HALO_TEXTURE = new ResourceLocation("iceeramen:textures/effects/rasengan_core.png");
		private static final ResourceLocation RASENGAN_GLOW_TEXTURE = new ResourceLocation("iceeramen:textures/effects/lava/lava_radial_glow.png");
		private static final ResourceLocation RASENGAN_RADIANT_GLOW_TEXTURE = new ResourceLocation("iceeramen:textures/effects/rasengan_radiant_glow.png");
		private static final ResourceLocation THREAD_TEXTURE = new ResourceLocation("iceeramen:textures/effects/rasengan_thread.png");
		private static final ResourceLocation ARC_TEXTURE = new ResourceLocation("iceeramen:textures/effects/rasengan_windmill_arc.png");
		private static final ResourceLocation RASENGAN_IMPACT_STEAM_TEXTURE = new ResourceLocation("iceeramen:textures/particle/boil_vacuum_smoke_3.png");

		private static final RenderType ORB_RENDER = RasenganRenderTypes.translucentNoDepth("iceeramen_rasengan_shell", ORB_TEXTURE);
		private static final RenderType SPHERE_RENDER = RasenganRenderTypes.translucentNoDepth("iceeramen_rasengan_sphere_fill", SPHERE_FILL_TEXTURE);
		private static final RenderType SPHERE_SURFACE_RENDER = RasenganRenderTypes.translucentNoDepthCull("iceeramen_rasengan_sphere_surface", SPHERE_FILL_TEXTURE);
		private static final RenderType SCRIBBLE_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_scribble", SCRIBBLE_TEXTURE, true);
		private static final RenderType CORE_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_core", CORE_TEXTURE, true);
		private static final RenderType HALO_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_core_halo", HALO_TEXTURE, true);
		private static final RenderType RASENGAN_GLOW_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_cyan_glow", RASENGAN_GLOW_TEXTURE, true);
		private static final RenderType RASENGAN_RADIANT_GLOW_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_radiant_glow", RASENGAN_RADIANT_GLOW_TEXTURE, true);
		private static final RenderType THREAD_SOFT_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_thread_soft", THREAD_TEXTURE, true);
		private static final RenderType THREAD_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_thread", THREAD_TEXTURE, true);
		private static final RenderType ARC_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_windmill_arc", ARC_TEXTURE, true);
		private static final RenderType RASENGAN_IMPACT_STEAM_RENDER = RasenganRenderTypes.translucentNoDepth("iceeramen_rasengan_impact_mist", RASENGAN_IMPACT_STEAM_TEXTURE);
		private static final RenderType RASENGAN_IMPACT_SHOCKWAVE_RENDER = RasenganRenderTypes.translucentNoTexture("iceeramen_rasengan_impact_white_shockwave", true);

		private static final float FINAL_SPHERE_RADIUS = 0.31F;
		private static final int SPHERE_RINGS = 20;
		private static final int SPHERE_SEGMENTS = 44;
		private static final int ORBIT_SEGMENTS = 42;
		private static final int SURFACE_ARCS = 24;
		private static final float RASENGAN_CORE_RADIUS_SCALE = 0.20F;
		private static final float RASENGAN_CORE_GLOW_RADIUS_SCALE = 0.31F;
		private static final float RASENGAN_VOLUME_INNER_SCALE = 0.20F;
		private static final float RASENGAN_VOLUME_OUTER_SCALE = 0.925F;
		private static final float RASENGAN_EDGE_FILL_MIN_SCALE = 0.82F;
		private static final float TWO_PI = (float) (Math.PI * 2.0D);

		private static final float[] SPHERE_PHI = buildSpherePhiTable();
		private static final float[] SPHERE_SIN_PHI = buildSphereSinPhiTable();
		private static final float[] SPHERE_COS_PHI = buildSphereCosPhiTable();
		private static final float[] SPHERE_THETA = buildSphereThetaTable();
		private static final float[] SPHERE_SIN_THETA = buildSphereSinThetaTable();
		private static final float[] SPHERE_COS_THETA = buildSphereCosThetaTable();

		public RasenganRenderer(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(UzumakiJutsuEntities.RasenganEntity entity, float entityYaw, float partialTicks,
				MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
			// Held states (0, 1, 4) with a client-player owner skip the world-space orb entirely
			// and only run the base renderer; renderHeldOrb accepts exactly these states.
			if (shouldUseHeldRenderer(entity)) {
				super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, packedLight);
				return;
			}
			Vector3d origin = getRendererLocalOffset(entity, partialTicks);

			if (RasenganCel.enabled()) {
				RasenganCel.world(entity, matrixStack, buffer, partialTicks, origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
				super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, packedLight);
				return;
			}

			float age = entity.field_70173_aa + partialTicks;
			float charge = entity.getChargeProgress(partialTicks);
			float impact = entity.getImpactProgress(partialTicks);
			float dissolve = entity.getDissolveProgress(partialTicks);
			int state = entity.getState();
			// Only state 3 fades, by 1 - dissolve clamped to [0, 1]. For example, dissolve 0.6
			// gives presence 0.4. Below 0.02 the method returns before the base renderer call.
			float activePresence = state == 3
					? MathHelper.func_76131_a(1.0F - dissolve, 0.0F, 1.0F)
					: 1.0F;
			if (activePresence <= 0.02F) {
				return;
			}

			Vector3d forward = entity.getLookDirection();
			// Right is the horizontal perpendicular of forward. When forward points straight up or
			// down this vector has zero length, so +X is used instead; up then comes from right x
			// forward.
			Vector3d right = safeNormalize(new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
			Vector3d up = safeNormalize(right.func_72431_c(forward), new Vector3d(0.0D, 1.0D, 0.0D));
			int lod = getLod(entity);
			float sphereProgress = getOrbProgress(charge);
			float chargePulse = 0.98F + 0.025F * MathHelper.func_76126_a(age * 0.58F);
			// Grows from 0.055 to 0.055 + 0.255 = 0.31, which equals FINAL_SPHERE_RADIUS, as
			// sphereProgress goes 0 to 1. The pulse factor varies between 0.955 and 1.005.
			float orbRadius = (0.055F + 0.255F * sphereProgress) * chargePulse;
			float auraRadius = FINAL_SPHERE_RADIUS * (1.08F + 0.22F * easeOut(charge));
			if (state == 2) {
				// State 2 ignores charge and pulses at 8% around the final radius, about 0.285 to
				// 0.335.
				orbRadius = FINAL_SPHERE_RADIUS * (1.0F + 0.08F * MathHelper.func_76126_a(age * 1.8F));
				sphereProgress = 1.0F;
				auraRadius = FINAL_SPHERE_RADIUS * 1.48F;
			} else if (state == 3) {
				// State 3 shrinks the radius and the formation progress together with
				// activePresence, so the orb reaches zero size as it fades.
				orbRadius = FINAL_SPHERE_RADIUS * (0.78F + 0.24F * easeOut(1.0F - dissolve)) * activePresence;
				sphereProgress = activePresence;
				auraRadius = FINAL_SPHERE_RADIUS * (1.16F + 0.32F * activePresence);
			}

			// Formation strands fade out while charge crosses 0.24 to 0.52, and are scaled down
			// further by any dissolve fade.
			float formationPresence = activePresence * (1.0F - smoothStep(0.24F, 0.52F, charge));
			renderFormationStrands(entity, matrixStack, buffer, origin, forward, right, up, age, charge, auraRadius, lod, formationPresence);
			renderPhysicalOrb(entity, matrixStack, buffer, origin, forward, right, up, age, orbRadius, sphereProgress, impact, lod, activePresence);
			renderImpact(entity, matrixStack, buffer, origin, forward, right, up, age, impact, dissolve, lod);
			super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, packedLight);
		}

		@Override
		public ResourceLocation func_110775_a(UzumakiJutsuEntities.RasenganEntity entity) {
			return ORB_TEXTURE;
		}

		public static boolean shouldUseHeldRenderer(UzumakiJutsuEntities.RasenganEntity entity) {
			if (entity == null) {
				return false;
			}
			int state = entity.getState();
			LivingEntity owner = entity.getOwnerLiving();
			return (state == 0 || state == 1 || state == 4) && owner instanceof AbstractClientPlayerEntity;
		}

		public static void renderHeldOrb(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack matrixStack,
				IRenderTypeBuffer buffer, float partialTicks, float radiusScale, int lod) {
			if (entity == null || buffer == null) {
				return;
			}
			int state = entity.getState();
			if (state != 0 && state != 1 && state != 4) {
				return;
			}
			if (RasenganCel.enabled()) {
				RasenganCel.held(entity, matrixStack, buffer, partialTicks, radiusScale);
				return;
			}
			float age = entity.field_70173_aa + partialTicks;
			float charge = entity.getChargeProgress(partialTicks);
			float sphereProgress = getOrbProgress(charge);
			float chargePulse = 0.98F + 0.025F * MathHelper.func_76126_a(age * 0.58F);
			float radius = (0.055F + 0.255F * sphereProgress) * chargePulse * radiusScale;
			// lod is clamped to 0..2 before any layer uses it.
			int safeLod = MathHelper.func_76125_a(lod, 0, 2);
			// The inward flow never drops below 0.1488 * radiusScale, so it still shows while the
			// sphere radius starts near 0.055.
			renderRasenganInwardFlow(matrixStack, buffer, age, entity.getVisualSeed(), Math.max(radius, 0.1488F * radiusScale),
					charge, safeLod, 1.0F);
			// Very early or very small orbs are drawn in seed state at no less than 0.045 radius,
			// 8% enlarged, at full presence and without the charged halo.
			if (sphereProgress <= 0.06F || radius <= 0.045F) {
				renderLayered3DOrb(matrixStack, buffer, Vector3d.field_186680_a, age, entity.getVisualSeed(), Math.max(0.045F, radius * 1.08F),
						1.0F, 0.0F, safeLod, true, false);
			} else {
				// Only states 1 and 4 get the charged chakra whips.
				renderLayered3DOrb(matrixStack, buffer, Vector3d.field_186680_a, age, entity.getVisualSeed(), radius, easeOut(sphereProgress),
						0.0F, safeLod, false, state == 1 || state == 4);
			}
		}

		/**
		 * The anchor is returned relative to the entity's position blended by partialTicks, so
		 * that the caller's matrix, already at the entity, lands on the palm point instead of the
		 * entity's own spot.
		 */
		private Vector3d getRendererLocalOffset(UzumakiJutsuEntities.RasenganEntity entity, float partialTicks) {
			Vector3d firstPersonAnchor = getFirstPersonPalmAnchor(entity, partialTicks);
			if (firstPersonAnchor == null) {
				return entity.getRenderLocalOffset(partialTicks);
			}

			Vector3d entityPos = new Vector3d(
					MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
					MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
					MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
			return firstPersonAnchor.func_178788_d(entityPos);
		}

		/**
		 * The palm point sits 0.62 ahead of the camera along the look vector, 0.34 to the side and
		 * 0.31 below. When the hand side is LEFT, the sideways term flips to -0.34.
		 */
		private Vector3d getFirstPersonPalmAnchor(UzumakiJutsuEntities.RasenganEntity entity, float partialTicks) {
			// Thrown and dissolving orbs use the entity's own offset; only the local
			// owner's first-person view anchors the orb in front of the camera.
			if (entity.getState() == 2 || entity.getState() == 3) {
				return null;
			}
			Minecraft minecraft = Minecraft.func_71410_x();
			if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71474_y == null
					|| minecraft.field_71474_y.func_243230_g() != PointOfView.FIRST_PERSON) {
				return null;
			}
			// Orbs owned by other entities keep the entity's own offset even in first person; only
			// the local player's orb follows the camera.
			if (entity.getOwnerLiving() != minecraft.field_71439_g) {
				return null;
			}

			Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
			Vector3d look = safeNormalize(minecraft.field_71439_g.func_70676_i(partialTicks), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d right = safeNormalize(new Vector3d(-look.field_72449_c, 0.0D, look.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
			Vector3d up = safeNormalize(right.func_72431_c(look), new Vector3d(0.0D, 1.0D, 0.0D));
			double handSide = minecraft.field_71439_g.func_184591_cq() == HandSide.LEFT ? -1.0D : 1.0D;
			return camera.func_178787_e(look.func_186678_a(0.62D))
					.func_178787_e(right.func_186678_a(0.34D * handSide))
					.func_178788_d(up.func_186678_a(0.31D));
		}

		private void renderPhysicalOrb(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack matrixStack,
				IRenderTypeBuffer buffer, Vector3d origin, Vector3d forward, Vector3d right, Vector3d up, float age,
				float radius, float sphereProgress, float impact, int lod, float presence) {
			if (presence <= 0.025F || radius <= 0.012F) {
				return;
			}
			float formed = presence * easeOut(sphereProgress);

			int seed = entity.getVisualSeed();
			// The seed & 31 phase offset (0 to 31) keeps separate orbs from pulsing in step; the
			// amplitude is 1.8%.
			float pulse = 1.0F + 0.018F * MathHelper.func_76126_a(age * 1.8F + (seed & 31));
			float bodyRadius = radius * pulse;
			if (sphereProgress <= 0.06F || radius <= 0.045F) {
				renderLayered3DOrb(matrixStack, buffer, origin, age, seed, Math.max(0.045F, bodyRadius * 1.08F), presence, impact, lod, true, false);
			} else {
				renderLayered3DOrb(matrixStack, buffer, origin, age, seed, bodyRadius, formed, impact, lod, false, entity.getState() == 1 || entity.getState() == 4);
			}
		}

		public static void renderWindCore(MatrixStack matrixStack, IRenderTypeBuffer buffer, float age, int seed,
				float radius, float presence, int lod) {
			if (RasenganCel.enabled()) {
				if (presence > 0.02F) {
					// Radius scales by min(1, 1.5 * presence), so presence 0.4 gives 0.6 of the
					// radius and any presence of about 0.67 or more gives the full radius.
					RasenganCel.orb(RasenganCel.ctx(matrixStack, buffer), age, seed,
							radius * Math.min(1.0F, presence * 1.5F), 1.0F, 0.0F, 0.6F * presence, 0);
				}
				return;
			}
			renderLayered3DOrb(matrixStack, buffer, Vector3d.field_186680_a, age, seed, radius, presence, 0.0F, lod, false, false);
		}

		private static void renderLayered3DOrb(MatrixStack matrixStack, IRenderTypeBuffer buffer, Vector3d origin,
				float age, int seed, float radius, float presence, float impact, int lod, boolean seedState, boolean chargedHalo) {
			if (presence <= 0.025F || radius <= 0.012F) {
				return;
			}

			// The spin rotations apply only to the body layers up to the pop. The billboard layers
			// drawn after it use the unrotated matrix, with origin as their centre.
			matrixStack.func_227860_a_();
			matrixStack.func_227861_a_(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
			// The seed adds a fixed 0 to 58.65 degree start angle (seed & 255 times 0.23), so orbs
			// with different seeds are not aligned.
			matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(age * 34.0F + (seed & 255) * 0.23F));
			matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(13.0F + age * 14.0F));
			matrixStack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(age * -23.0F));

			// Seed state dims the body to 72% and the billboards to 58%. renderPremiumRasenganBody
			// applies 0.72 again, so the body fill ends near 0.52 of presence.
			float bodyPresence = seedState ? presence * 0.72F : presence;
			renderPremiumRasenganBody(matrixStack, buffer, age, seed, radius, bodyPresence, impact, seedState);
			renderThickRasenganSwirlBands(matrixStack, buffer, age, seed, radius, bodyPresence, impact, lod, seedState);
			renderRasenganPressureArcs(matrixStack, buffer, age, seed, radius, bodyPresence, impact, lod, seedState);
			renderCompactRasenganCore(matrixStack, buffer, age, seed, radius, bodyPresence, impact);
			matrixStack.func_227865_b_();

			float billboardPresence = seedState ? presence * 0.58F : presence;
			renderPremiumRasenganGlow(matrixStack, buffer, origin, age, seed, radius, billboardPresence, impact, seedState);
			renderRasenganRadiantGlow(matrixStack, buffer, origin, age, seed, radius, billboardPresence, impact, seedState);
			if (chargedHalo) {
				renderChargedRasenganChakraWhips(matrixStack, buffer, origin, age, seed, radius, billboardPresence, lod);
			}
			// Both the halo and the core use the same image; the halo quad is 0.42 of the radius
			// and the core quad 0.17.
			drawCameraQuad(matrixStack, buffer.getBuffer(HALO_RENDER), origin,
					radius * 0.42F, radius * 0.42F, age * -24.0F, 214, 252, 255,
					clampAlpha(128.0F * billboardPresence));
			drawCameraQuad(matrixStack, buffer.getBuffer(CORE_RENDER), origin,
					radius * 0.17F, radius * 0.17F, age * 52.0F, 255, 255, 255,
					clampAlpha(245.0F * billboardPresence));

			// The faint impact flash is skipped in seed state and for impact of 0.02 or less.
			if (!seedState && impact > 0.02F) {
				drawCameraQuad(matrixStack, buffer.getBuffer(CORE_RENDER), origin,
						radius * 0.045F, radius * 0.045F, age * 31.0F, 255, 255, 255,
						clampAlpha(34.0F * impact * presence));
			}

			renderRasenganTexturedGlowLayer(matrixStack, buffer, origin, age, seed, radius, billboardPresence, impact, seedState);
		}

		private static void renderPremiumRasenganBody(MatrixStack matrixStack, IRenderTypeBuffer buffer, float age,
				int seed, float radius, float presence, float impact, boolean seedState) {
			if (presence <= 0.025F || radius <= 0.025F) {
				return;
			}
			float active = presence * (seedState ? 0.72F : 1.0F);
			float pulse = 1.0F + 0.018F * MathHelper.func_76126_a(age * 1.65F + (seed & 63) * 0.13F);
			IVertexBuilder body = buffer.getBuffer(SPHERE_RENDER);

			// Three nested fill spheres at 0.98, 0.79 and 0.54 of the radius spin at different
			// rates and directions. Each XORs the seed with its own constant so their patterns do
			// not line up. With impact 0 and active 1, the outer layer's alpha is 118.
			drawRasenganTexturedSphere(matrixStack, body, radius * 0.98F * pulse,
					age * 0.28F, seed ^ 0x4A9D, age * 0.0018F, 0.0F,
					42, 174, 255, clampAlpha((118.0F + impact * 22.0F) * active), 0.0012F);
			drawRasenganTexturedSphere(matrixStack, body, radius * 0.79F,
					age * -0.36F, seed ^ 0x91E1, -age * 0.0012F, 0.0F,
					120, 232, 255, clampAlpha((106.0F + impact * 18.0F) * active), 0.0008F);
			drawRasenganTexturedSphere(matrixStack, body, radius * 0.54F,
					age * 0.44F, seed ^ 0x36B7, age * 0.0010F, 0.0F,
					210, 252, 255, clampAlpha((70.0F + impact * 10.0F) * active), 0.00045F);

			// The shells use the culling surface type and straddle the fill radius at 0.94, 1.015
			// and 1.055 of it.
			IVertexBuilder shell = buffer.getBuffer(SPHERE_SURFACE_RENDER);
			drawRasenganOuterShell(matrixStack, shell, radius * 1.015F,
					age, seed ^ 0x1F, age * 0.0016F, 52, 190, 255,
					clampAlpha((118.0F + impact * 14.0F) * active), 0.0016F);
			drawRasenganOuterShell(matrixStack, shell, radius * 0.94F,
					age * -0.45F, seed ^ 0xC5, -age * 0.0011F, 188, 250, 255,
					clampAlpha((60.0F + impact * 8.0F) * active), 0.0008F);
			drawRasenganOuterShell(matrixStack, shell, radius * 1.055F,
					age * 0.22F, seed ^ 0xC41, age * 0.0022F, 92, 224, 255,
					clampAlpha((44.0F + impact * 8.0F) * active), 0.0005F);
		}
	}
}
