/*
 * Draws the Rasengan on the client: a spinning sphere of shells, threads and glows, the mist and
 * shockwave of states 2 and 3, and the orb held in a player's hand. The render override leaves
 * held states with a player owner to RasenganHeldPlayerLayer and RasenganHeldRenderHandler, which
 * move the matrix stack to the hand and call renderHeldOrb. Otherwise it defers to RasenganCel, or
 * it derives radius and presence from charge, impact and dissolve and runs the formation, orb and
 * impact passes. Those passes share static emitters whose shapes vary with hash01 of the visual
 * seed and whose counts follow a distance-based detail level.
 */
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
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector4f;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.List;
import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.client.render.jutsu.JutsuFirstPersonRenderBridge;
import net.mcreator.iceeramen.systems.jutsu.RasenshurikenController;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities.RasenganEntity;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Holds no state of its own. The private constructor stops instances, and all behaviour lives in
 * the nested renderer, the render-type factory, the player layer and the hand-event handler.
 */
@OnlyIn(Dist.CLIENT)
public final class UzumakiJutsuEntityRenderer {
	private UzumakiJutsuEntityRenderer() {
	}

	/**
	 * Subscribes through an instance method, so an instance of this class has to be registered on
	 * the bus that posts ModelRegistryEvent. After it runs, RASENGAN entities on the client are
	 * drawn by a RasenganRenderer built from the renderer manager.
	 */
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(UzumakiJutsuEntities.RASENGAN, RasenganRenderer::new);
		}
	}

	/**
	 * Its only fields are static constants, so the renderer keeps nothing per entity. Every
	 * per-frame value comes from the entity and partialTicks, and the static helpers take all
	 * their inputs as parameters, which lets the held-orb paths reuse them without an instance.
	 */
	@OnlyIn(Dist.CLIENT)
	public static class RasenganRenderer extends EntityRenderer<UzumakiJutsuEntities.RasenganEntity> {
		/**
		 * Packed light value that vertex, put and addRasenganSphereVertex write into every vertex
		 * they emit, so the packedLight handed to the render override never reaches the orb's own
		 * geometry.
		 */
		private static final int FULL_LIGHT = 15728880;

		/**
		 * ORB_TEXTURE feeds ORB_RENDER and is also what the texture lookup returns. HALO_TEXTURE
		 * names the same file as CORE_TEXTURE, so their two render types differ only by name.
		 */
		private static final ResourceLocation ORB_TEXTURE = new ResourceLocation("iceeramen:textures/effects/rasengan_orb_composite.png");
		private static final ResourceLocation SPHERE_FILL_TEXTURE = new ResourceLocation("iceeramen:textures/effects/rasengan_sphere_fill.png");
		private static final ResourceLocation SCRIBBLE_TEXTURE = new ResourceLocation("iceeramen:textures/effects/rasengan_scribble.png");
		private static final ResourceLocation CORE_TEXTURE = new ResourceLocation("iceeramen:textures/effects/rasengan_core.png");
		private static final ResourceLocation HALO_TEXTURE = new ResourceLocation("iceeramen:textures/effects/rasengan_core.png");
		private static final ResourceLocation RASENGAN_GLOW_TEXTURE = new ResourceLocation("iceeramen:textures/effects/lava/lava_radial_glow.png");
		private static final ResourceLocation RASENGAN_RADIANT_GLOW_TEXTURE = new ResourceLocation("iceeramen:textures/effects/rasengan_radiant_glow.png");
		private static final ResourceLocation THREAD_TEXTURE = new ResourceLocation("iceeramen:textures/effects/rasengan_thread.png");
		private static final ResourceLocation ARC_TEXTURE = new ResourceLocation("iceeramen:textures/effects/rasengan_windmill_arc.png");
		private static final ResourceLocation RASENGAN_IMPACT_STEAM_TEXTURE = new ResourceLocation("iceeramen:textures/particle/boil_vacuum_smoke_3.png");

		/**
		 * Each render type is built once when the class loads. The additive ones add colour scaled
		 * by alpha and carry glows, threads and arcs. The translucent textured ones blend over
		 * what is behind and carry the lens, the sphere fill, its shell variant and the impact
		 * steam. The untextured one carries the impact shockwave shell.
		 */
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

		/**
		 * Radius of a fully charged orb. getOrbProgress(1) is 1, so the charge formula 0.055 +
		 * 0.255 × 1 lands on the same 0.31, and states 2 and 3 scale this constant directly.
		 */
		private static final float FINAL_SPHERE_RADIUS = 0.31F;
		/**
		 * Mesh size for every table-driven sphere: 20 latitude rings by 44 segments is 880 quads.
		 * One renderPremiumRasenganBody call draws three spheres and three shells, so it emits
		 * 5280 quads.
		 */
		private static final int SPHERE_RINGS = 20;
		private static final int SPHERE_SEGMENTS = 44;
		/**
		 * Quads per drawRasenganOrbitRing call; 42 straight pieces approximate the annulus.
		 */
		private static final int ORBIT_SEGMENTS = 42;
		private static final int SURFACE_ARCS = 24;
		/**
		 * renderCompactRasenganCore multiplies the orb radius by these two for its innermost
		 * spheres. At radius 0.31 they come to about 0.062 and 0.096.
		 */
		private static final float RASENGAN_CORE_RADIUS_SCALE = 0.20F;
		private static final float RASENGAN_CORE_GLOW_RADIUS_SCALE = 0.31F;
		private static final float RASENGAN_VOLUME_INNER_SCALE = 0.20F;
		private static final float RASENGAN_VOLUME_OUTER_SCALE = 0.925F;
		private static final float RASENGAN_EDGE_FILL_MIN_SCALE = 0.82F;
		/**
		 * Float 2π used by the theta tables, the inward-flow arm spacing and drawRing.
		 */
		private static final float TWO_PI = (float) (Math.PI * 2.0D);

		/**
		 * Computed once, so the sphere emitters index a table instead of calling sine and cosine
		 * per vertex. The phi tables hold 21 entries, from −π/2 at index 0 to +π/2 at index 20,
		 * because ring indices reach ring + 1. The theta tables hold 44 entries, and callers wrap
		 * segment indices modulo 44. The builders hardcode 21, 20 and 44, so changing SPHERE_RINGS
		 * or SPHERE_SEGMENTS means changing the builders too.
		 */
		private static final float[] SPHERE_PHI = buildSpherePhiTable();
		private static final float[] SPHERE_SIN_PHI = buildSphereSinPhiTable();
		private static final float[] SPHERE_COS_PHI = buildSphereCosPhiTable();
		private static final float[] SPHERE_THETA = buildSphereThetaTable();
		private static final float[] SPHERE_SIN_THETA = buildSphereSinThetaTable();
		private static final float[] SPHERE_COS_THETA = buildSphereCosThetaTable();

		/**
		 * Passes the manager to the base renderer and sets the inherited field_76989_e to 0;
		 * nothing else is initialised per instance.
		 */
		public RasenganRenderer(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0.0F;
		}

		/**
		 * Per-frame entry for one entity. It decides whether a held path owns the entity, picks
		 * the origin, hands off to RasenganCel if that is enabled, and otherwise computes the
		 * animation values and draws the formation, orb and impact passes. Every branch that draws
		 * also ends with the super call. The only branch that skips it is the early return when
		 * activePresence is 0.02 or less.
		 */
		@Override
		public void func_225623_a_(UzumakiJutsuEntities.RasenganEntity entity, float entityYaw, float partialTicks,
				MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
			// Held states with a client-player owner are drawn by RasenganHeldPlayerLayer or the
			// first-person hand handler, both through renderHeldOrb. Drawing the orb here as well
			// would show a second one, so only the base call runs.
			if (shouldUseHeldRenderer(entity)) {
				super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, packedLight);
				return;
			}
			// An offset from the entity's render position, not a world coordinate. For the local
			// owner in first person it is the palm anchor relative to the entity's interpolated
			// position, and every pass below builds its geometry around it.
			Vector3d origin = getRendererLocalOffset(entity, partialTicks);

			// When RasenganCel.enabled() is true, RasenganCel.world draws from the same origin and
			// none of the computations below run.
			if (RasenganCel.enabled()) {
				RasenganCel.world(entity, matrixStack, buffer, partialTicks, origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
				super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, packedLight);
				return;
			}

			// Ticks lived plus the partial tick. Every spin, pulse and scroll below is a function
			// of this single value, so the animation moves smoothly between ticks.
			float age = entity.field_70173_aa + partialTicks;
			float charge = entity.getChargeProgress(partialTicks);
			float impact = entity.getImpactProgress(partialTicks);
			float dissolve = entity.getDissolveProgress(partialTicks);
			// State codes as this file uses them: 0, 1 and 4 go to the held paths when a player
			// owns the orb, 2 switches to a fixed wobbling radius, and 3 fades with dissolve.
			// States 2 and 3 also draw the impact pass.
			int state = entity.getState();
			// Only state 3 fades: presence is 1 − dissolve clamped to [0, 1], so dissolve 0.5
			// gives 0.5. From dissolve 0.98 on, presence is 0.02 or less and the method returns
			// without drawing anything, not even the base call.
			float activePresence = state == 3
					? MathHelper.func_76131_a(1.0F - dissolve, 0.0F, 1.0F)
					: 1.0F;
			if (activePresence <= 0.02F) {
				return;
			}

			// Basis taken from the entity's look direction, independent of the camera. right is
			// the horizontal perpendicular (−z, 0, x) and up is right × forward. For forward (0,
			// 0, 1) that gives right (−1, 0, 0) and up (0, 1, 0). If forward points straight up or
			// down, the horizontal vector has zero length and safeNormalize substitutes (1, 0, 0).
			Vector3d forward = entity.getLookDirection();
			Vector3d right = safeNormalize(new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
			Vector3d up = safeNormalize(right.func_72431_c(forward), new Vector3d(0.0D, 1.0D, 0.0D));
			// Detail level from squared distance to the local player; see getLod.
			int lod = getLod(entity);
			// sphereProgress stays 0 until charge passes 0.28 and reaches 1 at charge 1. The
			// radius grows from 0.055 to 0.31: at charge 0.64, sphereProgress is 0.5 and the
			// radius is 0.055 + 0.1275 = 0.1825 before the pulse, which sways between 0.955 and
			// 1.005.
			float sphereProgress = getOrbProgress(charge);
			float chargePulse = 0.98F + 0.025F * MathHelper.func_76126_a(age * 0.58F);
			float orbRadius = (0.055F + 0.255F * sphereProgress) * chargePulse;
			// The aura grows with easeOut(charge), from 0.31 × 1.08 ≈ 0.335 at charge 0 to 0.31 ×
			// 1.30 ≈ 0.403 at charge 1.
			float auraRadius = FINAL_SPHERE_RADIUS * (1.08F + 0.22F * easeOut(charge));
			// State 2 ignores charge. The radius wobbles ±8% around 0.31, sphereProgress is forced
			// to 1 so renderPhysicalOrb takes the full-body branch, and the aura is fixed at 0.31
			// × 1.48 ≈ 0.459.
			if (state == 2) {
				orbRadius = FINAL_SPHERE_RADIUS * (1.0F + 0.08F * MathHelper.func_76126_a(age * 1.8F));
				sphereProgress = 1.0F;
				auraRadius = FINAL_SPHERE_RADIUS * 1.48F;
			} else if (state == 3) {
				orbRadius = FINAL_SPHERE_RADIUS * (0.78F + 0.24F * easeOut(1.0F - dissolve)) * activePresence;
				sphereProgress = activePresence;
				auraRadius = FINAL_SPHERE_RADIUS * (1.16F + 0.32F * activePresence);
			}

			// The formation strands are at full strength up to charge 0.24 and gone from charge
			// 0.52; at charge 0.38 they are at half strength.
			float formationPresence = activePresence * (1.0F - smoothStep(0.24F, 0.52F, charge));
			// renderFormationStrands receives charge in its emptiness parameter and auraRadius as
			// its radius, so the strands start well outside the final orb.
			renderFormationStrands(entity, matrixStack, buffer, origin, forward, right, up, age, charge, auraRadius, lod, formationPresence);
			renderPhysicalOrb(entity, matrixStack, buffer, origin, forward, right, up, age, orbRadius, sphereProgress, impact, lod, activePresence);
			// renderImpact draws only in states 2 and 3; for any other state it returns at once.
			renderImpact(entity, matrixStack, buffer, origin, forward, right, up, age, impact, dissolve, lod);
			super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, packedLight);
		}

		/**
		 * Returns a constant whatever the entity state. The passes above choose their own render
		 * types and do not use this lookup.
		 */
		@Override
		public ResourceLocation func_110775_a(UzumakiJutsuEntities.RasenganEntity entity) {
			return ORB_TEXTURE;
		}

		/**
		 * Also used as the filter for the world query in findHeldRasengan, so the two held paths
		 * and the world renderer agree on which entities count as held. A null entity gives false.
		 * States 0, 1 and 4 count only when the owner is a client-side player; any other owner
		 * leaves the world renderer in charge.
		 */
		public static boolean shouldUseHeldRenderer(UzumakiJutsuEntities.RasenganEntity entity) {
			if (entity == null) {
				return false;
			}
			int state = entity.getState();
			LivingEntity owner = entity.getOwnerLiving();
			return (state == 0 || state == 1 || state == 4) && owner instanceof AbstractClientPlayerEntity;
		}

		/**
		 * Draws at the current pose origin, so callers move the matrix stack to the hand first. It
		 * returns early on a null entity or buffer and on any state other than 0, 1 or 4.
		 * radiusScale multiplies the charge radius, and lod is clamped before use.
		 */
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
			// Same charge curve as the world path, scaled by radiusScale. With charge 1 and
			// radiusScale 0.84 the radius is about 0.31 × 0.84 ≈ 0.26, times the pulse.
			float age = entity.field_70173_aa + partialTicks;
			float charge = entity.getChargeProgress(partialTicks);
			float sphereProgress = getOrbProgress(charge);
			float chargePulse = 0.98F + 0.025F * MathHelper.func_76126_a(age * 0.58F);
			float radius = (0.055F + 0.255F * sphereProgress) * chargePulse * radiusScale;
			// lod is clamped to 0..2 before it reaches the count selectors, which tell apart 0, 1
			// and any other value.
			int safeLod = MathHelper.func_76125_a(lod, 0, 2);
			// The inward flow is drawn first, with a radius floored at 0.1488 × radiusScale. At
			// charge 0.1 and radiusScale 0.86, sphereProgress is 0 and the radius about 0.047, so
			// the floor of about 0.128 sets the arm size; the arms themselves are only at 0.156
			// strength there, because of their fade-in.
			renderRasenganInwardFlow(matrixStack, buffer, age, entity.getVisualSeed(), Math.max(radius, 0.1488F * radiusScale),
					charge, safeLod, 1.0F);
			// A barely formed orb is drawn in seed state at full presence, enlarged by 8% and
			// never below 0.045. Otherwise presence follows easeOut(sphereProgress), and states 1
			// and 4 add the whip halo.
			if (sphereProgress <= 0.06F || radius <= 0.045F) {
				renderLayered3DOrb(matrixStack, buffer, Vector3d.field_186680_a, age, entity.getVisualSeed(), Math.max(0.045F, radius * 1.08F),
						1.0F, 0.0F, safeLod, true, false);
			} else {
				renderLayered3DOrb(matrixStack, buffer, Vector3d.field_186680_a, age, entity.getVisualSeed(), radius, easeOut(sphereProgress),
						0.0F, safeLod, false, state == 1 || state == 4);
			}
		}

		/**
		 * Returns the orb's offset from the entity: normally the entity's own render offset. For
		 * the local owner in first person it is the palm anchor minus the entity position, which
		 * is computed from the previous-tick fields and the current position with partialTicks.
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

		private Vector3d getFirstPersonPalmAnchor(UzumakiJutsuEntities.RasenganEntity entity, float partialTicks) {
			// Thrown and dissolving orbs use the entity's own offset; only the local
			// owner's first-person view anchors the orb in front of the camera.
			if (entity.getState() == 2 || entity.getState() == 3) {
				return null;
			}
			// Each of these checks returns null, so the caller keeps the entity's own offset: no
			// client, no local player or settings, or a view other than first person.
			Minecraft minecraft = Minecraft.func_71410_x();
			if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71474_y == null
					|| minecraft.field_71474_y.func_243230_g() != PointOfView.FIRST_PERSON) {
				return null;
			}
			// Only the local player's own orb is re-anchored; orbs held by others keep their
			// offset even when the local view is first person.
			if (entity.getOwnerLiving() != minecraft.field_71439_g) {
				return null;
			}

			// A point ahead of and below the camera on the hand side: 0.62 along the look, 0.34
			// sideways and 0.31 down. Looking along +z with the right hand, right is (−1, 0, 0)
			// and up is (0, 1, 0), so the anchor is the camera plus (−0.34, −0.31, 0.62).
			Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
			Vector3d look = safeNormalize(minecraft.field_71439_g.func_70676_i(partialTicks), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d right = safeNormalize(new Vector3d(-look.field_72449_c, 0.0D, look.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
			Vector3d up = safeNormalize(right.func_72431_c(look), new Vector3d(0.0D, 1.0D, 0.0D));
			// For a left main hand the sign flips, mirroring the sideways offset.
			double handSide = minecraft.field_71439_g.func_184591_cq() == HandSide.LEFT ? -1.0D : 1.0D;
			return camera.func_178787_e(look.func_186678_a(0.62D))
					.func_178787_e(right.func_186678_a(0.34D * handSide))
					.func_178788_d(up.func_186678_a(0.31D));
		}

		/**
		 * Orb for the world path. It skips an orb that is nearly invisible or tiny, adds a small
		 * seed-dependent pulse and hands off to renderLayered3DOrb. The pulse phase uses the low
		 * five bits of the seed, so orbs whose seeds differ there breathe out of step.
		 */
		private void renderPhysicalOrb(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack matrixStack,
				IRenderTypeBuffer buffer, Vector3d origin, Vector3d forward, Vector3d right, Vector3d up, float age,
				float radius, float sphereProgress, float impact, int lod, float presence) {
			if (presence <= 0.025F || radius <= 0.012F) {
				return;
			}
			// formed dims a partly grown orb: sphereProgress 0.5 gives easeOut 0.75, so formed is
			// 0.75 × presence.
			float formed = presence * easeOut(sphereProgress);

			int seed = entity.getVisualSeed();
			float pulse = 1.0F + 0.018F * MathHelper.func_76126_a(age * 1.8F + (seed & 31));
			float bodyRadius = radius * pulse;
			// At sphereProgress 0.06 or less, formed would be at most presence × easeOut(0.06) ≈
			// 0.116 × presence. This branch therefore uses the raw presence instead and enlarges
			// the radius by 8%, never below 0.045.
			if (sphereProgress <= 0.06F || radius <= 0.045F) {
				renderLayered3DOrb(matrixStack, buffer, origin, age, seed, Math.max(0.045F, bodyRadius * 1.08F), presence, impact, lod, true, false);
			} else {
				// The whip halo appears only in states 1 and 4; states 0, 2 and 3 skip it.
				renderLayered3DOrb(matrixStack, buffer, origin, age, seed, bodyRadius, formed, impact, lod, false, entity.getState() == 1 || entity.getState() == 4);
			}
		}

		/**
		 * Draws the layered orb without an entity, at the pose origin, with no impact, no seed
		 * state and no whips. With RasenganCel enabled it draws only above presence 0.02 and
		 * shrinks the radius while presence is under 2/3: presence 0.4 gives the radius × 0.6.
		 */
		public static void renderWindCore(MatrixStack matrixStack, IRenderTypeBuffer buffer, float age, int seed,
				float radius, float presence, int lod) {
			if (RasenganCel.enabled()) {
				if (presence > 0.02F) {
					RasenganCel.orb(RasenganCel.ctx(matrixStack, buffer), age, seed,
							radius * Math.min(1.0F, presence * 1.5F), 1.0F, 0.0F, 0.6F * presence, 0);
				}
				return;
			}
			renderLayered3DOrb(matrixStack, buffer, Vector3d.field_186680_a, age, seed, radius, presence, 0.0F, lod, false, false);
		}

		/**
		 * Shared orb builder for the world, held and wind-core paths. Geometry that turns with the
		 * orb is drawn inside a pushed pose, translated to origin and rotated three times; the
		 * camera-facing glows come after the pop and sit at origin without the spin. seedState
		 * marks a barely formed orb and dims both groups, and chargedHalo adds the whips.
		 */
		private static void renderLayered3DOrb(MatrixStack matrixStack, IRenderTypeBuffer buffer, Vector3d origin,
				float age, int seed, float radius, float presence, float impact, int lod, boolean seedState, boolean chargedHalo) {
			if (presence <= 0.025F || radius <= 0.012F) {
				return;
			}

			// The three angles grow with age at 34, 14 and −23 per tick. The first also adds (seed
			// & 255) × 0.23, up to about 58.7, so orbs with different seeds start at different
			// orientations.
			matrixStack.func_227860_a_();
			matrixStack.func_227861_a_(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
			matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(age * 34.0F + (seed & 255) * 0.23F));
			matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(13.0F + age * 14.0F));
			matrixStack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(age * -23.0F));

			// Seed state scales the rotating layers to 72% and the billboards to 58%. The body,
			// band and arc passes then dim seed state again with their own factors.
			float bodyPresence = seedState ? presence * 0.72F : presence;
			renderPremiumRasenganBody(matrixStack, buffer, age, seed, radius, bodyPresence, impact, seedState);
			renderThickRasenganSwirlBands(matrixStack, buffer, age, seed, radius, bodyPresence, impact, lod, seedState);
			renderRasenganPressureArcs(matrixStack, buffer, age, seed, radius, bodyPresence, impact, lod, seedState);
			renderCompactRasenganCore(matrixStack, buffer, age, seed, radius, bodyPresence, impact);
			matrixStack.func_227865_b_();

			// The billboard passes take origin directly and build their own facing, which is why
			// they run after the rotated pose is popped.
			float billboardPresence = seedState ? presence * 0.58F : presence;
			renderPremiumRasenganGlow(matrixStack, buffer, origin, age, seed, radius, billboardPresence, impact, seedState);
			renderRasenganRadiantGlow(matrixStack, buffer, origin, age, seed, radius, billboardPresence, impact, seedState);
			if (chargedHalo) {
				renderChargedRasenganChakraWhips(matrixStack, buffer, origin, age, seed, radius, billboardPresence, lod);
			}
			// A halo quad and a hot core quad sized from the radius (0.42 and 0.17 of it), rolling
			// in opposite directions. At radius 0.31 their half-widths are about 0.130 and 0.053.
			drawCameraQuad(matrixStack, buffer.getBuffer(HALO_RENDER), origin,
					radius * 0.42F, radius * 0.42F, age * -24.0F, 214, 252, 255,
					clampAlpha(128.0F * billboardPresence));
			drawCameraQuad(matrixStack, buffer.getBuffer(CORE_RENDER), origin,
					radius * 0.17F, radius * 0.17F, age * 52.0F, 255, 255, 255,
					clampAlpha(245.0F * billboardPresence));

			// A tiny extra spark appears only outside seed state, once impact passes 0.02. Its
			// alpha peaks at 34 when impact and presence are both 1.
			if (!seedState && impact > 0.02F) {
				drawCameraQuad(matrixStack, buffer.getBuffer(CORE_RENDER), origin,
						radius * 0.045F, radius * 0.045F, age * 31.0F, 255, 255, 255,
						clampAlpha(34.0F * impact * presence));
			}

			// Drawn last. It pushes its own pose and spin because it runs outside the body's
			// rotated pose.
			renderRasenganTexturedGlowLayer(matrixStack, buffer, origin, age, seed, radius, billboardPresence, impact, seedState);
		}

		/**
		 * Three nested textured spheres on the sphere-fill render type and three shells on its
		 * shell variant, each with its own spin, seed variant and noise strength. Impact raises
		 * every alpha slightly, and clampAlpha caps the sums at 255.
		 */
		private static void renderPremiumRasenganBody(MatrixStack matrixStack, IRenderTypeBuffer buffer, float age,
				int seed, float radius, float presence, float impact, boolean seedState) {
			if (presence <= 0.025F || radius <= 0.025F) {
				return;
			}
			// In seed state the caller already passes presence × 0.72, so this factor compounds:
			// presence 1 becomes 0.5184, and the outer sphere's alpha of 118 becomes about 61.
			float active = presence * (seedState ? 0.72F : 1.0F);
			float pulse = 1.0F + 0.018F * MathHelper.func_76126_a(age * 1.65F + (seed & 63) * 0.13F);
			IVertexBuilder body = buffer.getBuffer(SPHERE_RENDER);

			// Radii are 0.98, 0.79 and 0.54 of the orb. Spin rates alternate in sign, each layer
			// XORs the seed with its own constant so the noise patterns differ, and warp shrinks
			// from the outer layer to the inner one.
			drawRasenganTexturedSphere(matrixStack, body, radius * 0.98F * pulse,
					age * 0.28F, seed ^ 0x4A9D, age * 0.0018F, 0.0F,
					42, 174, 255, clampAlpha((118.0F + impact * 22.0F) * active), 0.0012F);
			drawRasenganTexturedSphere(matrixStack, body, radius * 0.79F,
					age * -0.36F, seed ^ 0x91E1, -age * 0.0012F, 0.0F,
					120, 232, 255, clampAlpha((106.0F + impact * 18.0F) * active), 0.0008F);
			drawRasenganTexturedSphere(matrixStack, body, radius * 0.54F,
					age * 0.44F, seed ^ 0x36B7, age * 0.0010F, 0.0F,
					210, 252, 255, clampAlpha((70.0F + impact * 10.0F) * active), 0.00045F);

			// Shells at 1.015, 0.94 and 1.055 of the radius use shellVertexAlpha, which dims the
			// parts facing the sphere's local ±z axis and keeps full strength where local z is
			// near zero.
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

		/**
		 * Broad soft ribbons with thinner bright cores on tilted ellipses, then a few orbit rings.
		 * The inHand parameter receives the caller's seedState flag: it cuts presence to 66% and
		 * drops the bright core ribbons.
		 */
		private static void renderThickRasenganSwirlBands(MatrixStack stack, IRenderTypeBuffer buffer, float age, int seed, float radius, float presence, float impact, int lod, boolean inHand) {
			if (presence <= 0.025F || radius <= 0.035F)
				return;
			float bandPresence = presence * (inHand ? 0.66F : 1.0F);
			IVertexBuilder soft = buffer.getBuffer(THREAD_SOFT_RENDER);
			IVertexBuilder core = buffer.getBuffer(THREAD_RENDER);
			// Bands and samples per band by detail level: 18×26, 12×20 or 7×14.
			int bandCount = lod == 0 ? 18 : (lod == 1 ? 12 : 7);
			int sampleCount = lod == 0 ? 26 : (lod == 1 ? 20 : 14);
			for (int i = 0; i < bandCount; i++) {
				// Each band gets its own pseudo-random stream. s steps by 3.371 per band, and
				// hash01(s + k) with different constants k gives that band several
				// independent-looking values.
				float s = seed * 0.019F + (float) i * 3.371F;
				// The band plane's normal drifts slowly with age (0.006 per tick), so the bands
				// reorient over time on top of the pose spin.
				Vector3d normal = localSphericalDirection(s + age * 0.006F, i + 1701);
				Vector3d tangent = localBasisA(normal, s + 2.0F);
				Vector3d bitangent = safeNormalize(normal.func_72431_c(tangent), new Vector3d(0.0, 1.0, 0.0));
				// Even bands run one way and odd bands the other, in both phase speed and sweep.
				float dir = (i % 2 == 0) ? 1.0F : -1.0F;
				float phase = age * (1.30F + 0.55F * hash01(s + 5.0F)) * dir;
				// sweep is 3.15 to 4.8 radians, so a band covers about half to three quarters of
				// its ellipse.
				float sweep = dir * (3.15F + 1.65F * hash01(s + 9.0F));
				// Ellipse axes: the major axis is 0.48 to 0.78 of the radius, the minor 54% to 84%
				// of the major, and the plane is shifted up to ±0.045 radius along its normal.
				float major = radius * (0.48F + 0.30F * hash01(s + 13.0F));
				float minor = major * (0.54F + 0.30F * hash01(s + 17.0F));
				float depth = radius * (-0.045F + 0.09F * hash01(s + 21.0F));
				// Width has a floor of 0.007 so small orbs keep visible bands. At radius 0.1 the
				// computed 0.0022 to 0.0036 is replaced by the floor.
				float width = Math.max(radius * (0.022F + 0.014F * hash01(s + 25.0F)), 0.007F);
				float shimmer = 0.76F + 0.24F * MathHelper.func_76126_a(s + age * (2.25F + 0.55F * hash01(s + 27.0F)));
				// Alpha example: hash 0.5, no impact, full presence and shimmer 1 give 92 + 32 =
				// 124. Shimmer swings between 0.52 and 1.
				int alpha = clampAlpha((92.0F + 64.0F * hash01(s + 29.0F) + impact * 18.0F) * bandPresence * shimmer);
				// Every fourth band is near white (red 248). The rest range from red 74 to 138,
				// with green 218 to 252 and full blue.
				int red = i % 4 == 0 ? 248 : 74 + Math.round(64.0F * hash01(s + 31.0F));
				int green = 218 + Math.round(34.0F * hash01(s + 33.0F));
				// Soft ribbon, clipped to 0.9 of the radius around the pose origin so it stays
				// inside the sphere.
				drawOrbitalRibbon(stack, soft, Vector3d.field_186680_a, normal.func_186678_a(depth), tangent, bitangent, normal, major, minor, depth * 0.18F, s + phase, sweep, radius * 0.90F, sampleCount, width, width * 0.22F, red, green, 255, alpha, s, age);
				// The bright core ribbon sits closer to the plane. It is 94% of the size, sweeps
				// 58% as far and is 24% as wide, and it is skipped in seed state.
				if (!inHand)
					drawOrbitalRibbon(stack, core, Vector3d.field_186680_a, normal.func_186678_a(depth * 0.55F), tangent, bitangent, normal, major * 0.94F, minor * 0.94F, depth * 0.12F, s + phase + dir * 0.18F, sweep * 0.58F, radius * 0.88F, Math.max(8, sampleCount - 8), width * 0.24F, width * 0.055F, 236, 255, 255, clampAlpha((float) alpha * 0.76F), s + 13.0F, age);
			}
			// 7, 5 or 3 rings at 0.64 of the radius plus 0.046 per ring. Their tilt starts at −64
			// and steps by 31 with up to 10 of jitter, and alternate rings spin in opposite
			// directions.
			int arcCount = lod == 0 ? 7 : (lod == 1 ? 5 : 3);
			IVertexBuilder arcs = buffer.getBuffer(ARC_RENDER);
			for (int i = 0; i < arcCount; i++) {
				float s = seed * 0.013F + (float) i * 5.611F;
				float tilt = -64.0F + (float) i * 31.0F + 10.0F * hash01(s + 1.0F);
				float spin = age * (64.0F + 18.0F * (float) i) * (i % 2 == 0 ? 1.0F : -1.0F);
				float arcRadius = radius * (0.64F + 0.046F * (float) i);
				float arcWidth = radius * (0.012F + 0.003F * hash01(s + 3.0F));
				// Ring alpha is low, 24 to 42 before presence, so these stay faint beneath the
				// ribbons.
				drawRasenganOrbitRing(stack, arcs, arcRadius, arcWidth, tilt, spin, i % 2 == 0 ? 90 : 214, i % 2 == 0 ? 222 : 255, 255, clampAlpha((24.0F + 18.0F * hash01(s + 5.0F)) * bandPresence));
			}
		}

		/**
		 * Three stacked camera-facing glow quads around center, plus 3 or 5 elongated off-centre
		 * lobes, all additive. inHand receives seedState: it shrinks the size to 0.68 and uses
		 * 0.48 of presence instead of 0.86.
		 */
		private static void renderPremiumRasenganGlow(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center, float age, int seed, float radius, float presence, float impact, boolean inHand) {
			if (presence <= 0.025F || radius <= 0.025F)
				return;
			float chargePresence = inHand ? 0.68F : 1.0F;
			float alpha = presence * (inHand ? 0.48F : 0.86F);
			float flicker = 0.88F + 0.12F * MathHelper.func_76126_a(age * 0.51F + (float) (seed & 0x3F) * 0.17F);
			float pulse = 1.0F + 0.03F * MathHelper.func_76126_a(age * 1.18F + (float) (seed & 0x7F) * 0.11F);
			// energy scales every quad, and impact 1 adds 8%. At radius 0.31 and energy 1 the
			// outer halo's half-width is 0.31 × 1.62 ≈ 0.50, so the glow spans about one unit.
			float energy = (1.0F + impact * 0.08F) * chargePresence * pulse;
			IVertexBuilder halo = buffer.getBuffer(HALO_RENDER);
			IVertexBuilder glow = buffer.getBuffer(CORE_RENDER);
			drawCameraQuad(stack, halo, center, radius * 1.62F * energy, radius * 1.62F * energy, age * 7.2F, 58, 184, 255, clampAlpha(44.0F * flicker * alpha));
			drawCameraQuad(stack, glow, center, radius * 1.18F * energy, radius * 1.18F * energy, age * -13.5F, 118, 232, 255, clampAlpha(76.0F * flicker * alpha));
			drawCameraQuad(stack, halo, center, radius * 0.78F * energy, radius * 0.78F * energy, age * 21.0F, 226, 255, 255, clampAlpha(48.0F * flicker * alpha));
			// Lobes wander around the centre by 8% to 24% of the radius, squashed to 42%
			// vertically, and each spins at its own rate.
			int lobeCount = inHand ? 3 : 5;
			for (int i = 0; i < lobeCount; i++) {
				float s = seed * 0.021F + (float) i * 4.731F;
				float angle = s + age * (0.115F + 0.055F * hash01(s + 4.0F)) * (i % 2 == 0 ? 1.0F : -1.0F);
				float offset = radius * (0.08F + 0.16F * hash01(s + 7.0F)) * chargePresence;
				// The lobe offset uses the axes of the caller's pose, not the entity's look basis,
				// since this runs outside the rotated body pose.
				Vector3d p = center.func_72441_c(MathHelper.func_76134_b(angle) * offset, MathHelper.func_76126_a(angle * 0.73F + s) * offset * 0.42F, MathHelper.func_76126_a(angle) * offset);
				float sx = radius * (0.68F + 0.28F * hash01(s + 11.0F)) * energy;
				float sy = radius * (0.28F + 0.17F * hash01(s + 17.0F)) * energy;
				float rot = age * (22.0F + 18.0F * hash01(s + 23.0F)) + s * 57.0F;
				float a = (18.0F + 18.0F * hash01(s + 29.0F)) * alpha * flicker;
				int r = i % 2 == 0 ? 126 : 194;
				int g = i % 2 == 0 ? 224 : 250;
				drawCameraQuad(stack, halo, p, sx, sy, rot, r, g, 255, clampAlpha(a));
			}
		}

		/**
		 * Wide translucent glow shells on the glow texture. The method pushes a pose at center
		 * with its own slower three-axis spin, since it runs after the body pose has been popped.
		 */
		private static void renderRasenganTexturedGlowLayer(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center, float age, int seed, float radius, float presence, float impact, boolean inHand) {
			if (presence <= 0.025F || radius <= 0.025F)
				return;
			// Seed state uses 0.50 of presence, otherwise 0.86. softPulse and fastPulse wobble by
			// ±6% and ±3% at different rates, so the layers do not breathe together.
			float alpha = presence * (inHand ? 0.50F : 0.86F);
			float softPulse = 0.94F + 0.06F * MathHelper.func_76126_a(age * 0.82F + (float) (seed & 0x3F) * 0.09F);
			float fastPulse = 0.97F + 0.03F * MathHelper.func_76126_a(age * 1.36F + (float) (seed & 0x7F) * 0.13F);
			float energy = 1.0F + impact * 0.18F;
			IVertexBuilder vb = buffer.getBuffer(RASENGAN_GLOW_RENDER);
			stack.func_227860_a_();
			stack.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(age * 10.0F + (float) (seed & 0xFF) * 0.31F));
			stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(16.0F + age * -7.0F));
			stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(age * 5.0F));
			// Two glow spheres at 1.185 and 1.085 of the radius and a shell at 1.245. The two
			// spheres scroll u and v in opposite directions to each other.
			drawRasenganTexturedSphere(stack, vb, radius * 1.185F * softPulse * energy, age * 0.10F, seed ^ 0x51B7, age * 0.0009F, -age * 0.0007F, 54, 190, 255, clampAlpha(72.0F * alpha), 0.0016F);
			drawRasenganTexturedSphere(stack, vb, radius * 1.085F * fastPulse * energy, age * -0.14F, seed ^ 0xA611, -age * 0.0006F, age * 0.0008F, 174, 248, 255, clampAlpha(52.0F * alpha), 0.0010F);
			drawRasenganOuterShell(stack, vb, radius * 1.245F * softPulse * energy, age * 0.08F, seed ^ 0x2C43, age * 0.0005F, 42, 170, 255, clampAlpha(34.0F * alpha), 0.0020F);
			stack.func_227865_b_();
		}

		/**
		 * Two camera-locked quads with the radiant glow texture, 1.58 to 1.68 radii wide depending
		 * on impact, rolling in opposite directions. At full presence outside seed state the main
		 * quad's alpha is 224 × 0.94 ≈ 211.
		 */
		private static void renderRasenganRadiantGlow(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center, float age, int seed, float radius, float presence, float impact, boolean inHand) {
			if (presence <= 0.025F || radius <= 0.025F)
				return;
			float alpha = presence * (inHand ? 0.52F : 0.94F);
			float pulse = 0.96F + 0.04F * MathHelper.func_76126_a(age * 0.72F + (float) (seed & 0x7F) * 0.11F);
			float mainRadius = radius * (1.58F + impact * 0.10F) * pulse;
			IVertexBuilder vb = buffer.getBuffer(RASENGAN_RADIANT_GLOW_RENDER);
			drawCameraLockedQuad(stack, vb, center, mainRadius, mainRadius, age * -2.0F, 122, 230, 255, clampAlpha(224.0F * alpha));
			drawCameraLockedQuad(stack, vb, center, mainRadius * 1.035F, mainRadius * 1.035F, age * 2.6F + 19.0F, 230, 255, 255, clampAlpha(92.0F * alpha));
		}

		/**
		 * Short curved strands rising from just inside the surface to beyond it, each drawn as a
		 * soft strand and a bright one. They are built around center in the caller's unrotated
		 * pose, so their directions do not follow the body spin.
		 */
		private static void renderChargedRasenganChakraWhips(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center, float age, int seed, float radius, float presence, int lod) {
			if (presence <= 0.025F || radius <= 0.035F)
				return;
			IVertexBuilder soft = buffer.getBuffer(THREAD_SOFT_RENDER);
			IVertexBuilder core = buffer.getBuffer(THREAD_RENDER);
			int count = lod == 0 ? 18 : (lod == 1 ? 12 : 7);
			for (int i = 0; i < count; i++) {
				// Per-whip seed and direction; the normal drifts with age at 0.012 per tick.
				float s = seed * 0.019F + (float) i * 2.3999631F;
				Vector3d normal = localSphericalDirection(s + age * 0.012F, i + 1201);
				Vector3d tangent = localBasisA(normal, s + 8.0F);
				// alphaMod ranges from 0.24 to 1 and also stretches the whip: the length is 0.20
				// to 0.44 radii times 0.83 to 1.
				float alphaMod = 0.62F + 0.38F * MathHelper.func_76126_a(s + age * (1.55F + 0.35F * hash01(s + 5.0F)));
				float len = radius * (0.20F + 0.24F * hash01(s + 9.0F)) * (0.78F + 0.22F * alphaMod);
				float bend = radius * (0.07F + 0.07F * hash01(s + 17.0F));
				// Control points climb from 0.88 radius (p0) through 1.01 radius (p1) and radius +
				// 0.7 × length (p2) to radius + length (p3). A sideways bend that varies with age
				// sways the tip.
				Vector3d p0 = center.func_178787_e(normal.func_186678_a(radius * 0.88F)).func_178787_e(tangent.func_186678_a(bend * 0.05F));
				Vector3d p3 = center.func_178787_e(normal.func_186678_a(radius + len)).func_178787_e(tangent.func_186678_a(bend * MathHelper.func_76126_a(age * 1.2F + s)));
				Vector3d p1 = center.func_178787_e(normal.func_186678_a(radius * 1.01F)).func_178787_e(tangent.func_186678_a(bend * 0.54F));
				Vector3d p2 = center.func_178787_e(normal.func_186678_a(radius + len * 0.7F)).func_178787_e(tangent.func_186678_a(bend * 1.05F));
				float width = Math.max(radius * (0.012F + 0.007F * hash01(s + 23.0F)), 0.004F);
				int alpha = clampAlpha((40.0F + 42.0F * hash01(s + 31.0F)) * presence * alphaMod);
				// Clipping at 1.38 and 1.34 radii trims the longest whips: a length of 0.44 radii
				// would put the tip at 1.44, and clampToSphere pulls it back to the clip radius.
				drawClippedBezierStrand(stack, soft, center, p0, p1, p2, p3, radius * 1.38F, lod == 0 ? 8 : 5, width, width * 0.16F, 72, 204, 255, clampAlpha((float) alpha * 0.68F), normal, s, age);
				drawClippedBezierStrand(stack, core, center, p0, p1, p2, p3, radius * 1.34F, lod == 0 ? 7 : 5, width * 0.28F, width * 0.05F, 230, 255, 255, clampAlpha((float) alpha * 0.72F), normal, s + 11.0F, age);
			}
		}

		/**
		 * Hot core of nested additive spheres inside the rotated body pose.
		 */
		private static void renderCompactRasenganCore(MatrixStack stack, IRenderTypeBuffer buffer, float age, int seed, float radius, float presence, float impact) {
			if (presence <= 0.025F || radius <= 0.020F)
				return;
			// Fast 3% pulse, with its phase offset by seed & 0x3F.
			float pulse = 1.0F + 0.03F * MathHelper.func_76126_a(age * 3.35F + (float) (seed & 0x3F));
			IVertexBuilder vb = buffer.getBuffer(CORE_RENDER);
			// Spheres at 0.42, 0.31 and 0.20 of the radius, brightening inward. The innermost asks
			// for 255 × presence plus impact, which clampAlpha caps at 255.
			drawRasenganTexturedSphere(stack, vb, radius * 0.42F * pulse, age * 0.25F, seed ^ 0x2BD, 0.0F, 0.0F, 118, 236, 255, clampAlpha((126.0F + impact * 18.0F) * presence), 0.00010F);
			drawRasenganTexturedSphere(stack, vb, radius * RASENGAN_CORE_GLOW_RADIUS_SCALE * pulse, age * -0.38F, seed ^ 0x455, 0.0F, 0.0F, 220, 252, 255, clampAlpha((158.0F + impact * 22.0F) * presence), 0.00008F);
			drawRasenganTexturedSphere(stack, vb, radius * RASENGAN_CORE_RADIUS_SCALE * pulse, age * 0.72F, seed ^ 0x773, 0.0F, 0.0F, 255, 255, 255, clampAlpha((255.0F + impact * 24.0F) * presence), 0.00010F);
		}

		/**
		 * A faint sphere just outside the orb plus short surface rays (16, 10 or 5). Each ray is a
		 * Bezier from about 0.9 radius out to 1.03 to 1.09 radius, nudged sideways by a jitter
		 * that varies with age, and clipped at 1.1 radius.
		 */
		private static void renderRasenganOuterAura(MatrixStack stack, IRenderTypeBuffer buffer, float age, int seed, float radius, float presence, float impact, int lod, boolean inHand) {
			if (presence <= 0.025F || radius <= 0.025F)
				return;
			float aura = presence * (inHand ? 0.55F : 1.0F);
			IVertexBuilder sphere = buffer.getBuffer(SPHERE_RENDER);
			drawRasenganTexturedSphere(stack, sphere, radius * 1.035F, age * 0.10F, seed ^ 0x7AC1, 0.0F, 0.0F, 202, 250, 255, clampAlpha((22.0F + impact * 5.0F) * aura), 0.00022F);
			IVertexBuilder soft = buffer.getBuffer(THREAD_SOFT_RENDER);
			int rayCount = lod == 0 ? 16 : (lod == 1 ? 10 : 5);
			for (int i = 0; i < rayCount; i++) {
				float s = seed * 0.015F + (float) i * 3.593F;
				Vector3d normal = localSphericalDirection(s + age * 0.006F, i + 901);
				Vector3d tangent = localBasisA(normal, s + 9.0F);
				// side falls back to tangent if the cross product of normal and tangent is too
				// short.
				Vector3d side = safeNormalize(normal.func_72431_c(tangent), tangent);
				float jitter = MathHelper.func_76126_a(s + age * 0.52F) * radius * (0.022F + 0.020F * hash01(s + 12.0F));
				Vector3d p0 = normal.func_186678_a(radius * (0.90F + 0.04F * hash01(s + 1.0F))).func_178787_e(side.func_186678_a(jitter * 0.35));
				Vector3d p3 = normal.func_186678_a(radius * (1.025F + 0.060F * hash01(s + 2.0F))).func_178787_e(side.func_186678_a(jitter));
				Vector3d p1 = normal.func_186678_a(radius * (0.96F + 0.035F * hash01(s + 3.0F))).func_178787_e(side.func_186678_a(jitter * 0.80));
				Vector3d p2 = normal.func_186678_a(radius * (1.00F + 0.050F * hash01(s + 4.0F))).func_178787_e(side.func_186678_a(jitter * 1.05));
				float width = Math.max(radius * (0.0026F + 0.0022F * hash01(s + 11.0F)), 0.0013F);
				int alpha = clampAlpha((18.0F + 24.0F * hash01(s + 17.0F)) * aura);
				drawClippedBezierStrand(stack, soft, Vector3d.field_186680_a, p0, p1, p2, p3, radius * 1.10F, lod == 0 ? 6 : 4, width, width * 0.14F, 178, 244, 255, alpha, normal, s, age);
			}
		}

		// Orbital ribbons hugging the sphere surface, followed by faint pressure rings.
		private static void renderRasenganPressureArcs(MatrixStack stack, IRenderTypeBuffer buffer, float age, int seed, float radius, float presence, float impact, int lod, boolean seedState)
		{
			if (presence <= 0.025F || radius <= 0.035F)
				return;

			// Seed state drops the arcs to 60% and skips the bright ribbons. Combined with the
			// 0.72 from renderLayered3DOrb, seed-state arcs run at 0.432 of presence.
			float arcPresence = presence * (seedState ? 0.6F : 1.0F);
			IVertexBuilder broad = buffer.getBuffer(THREAD_SOFT_RENDER);
			IVertexBuilder bright = buffer.getBuffer(THREAD_RENDER);
			// 22, 14 or 8 arcs with 18, 14 or 10 samples. Each arc lies on a plane shifted
			// slightly inward (−0.055 to −0.015 radius) and is clipped at 0.94 radius.
			int arcCount = lod == 0 ? 22 : lod == 1 ? 14 : 8;
			int samples = lod == 0 ? 18 : lod == 1 ? 14 : 10;
			for (int i = 0; i < arcCount; i++)
			{
				float rnd = seed * 0.016F + i * 2.744F;
				Vector3d normal = localSphericalDirection(rnd + age * 0.01F, i + 1401);
				Vector3d axisA = localBasisA(normal, rnd + 3.0F);
				Vector3d axisB = safeNormalize(normal.func_72431_c(axisA), new Vector3d(0.0D, 1.0D, 0.0D));
				float direction = i % 2 == 0 ? 1.0F : -1.0F;
				float spin = age * (1.08F + 0.62F * hash01(rnd + 5.0F)) * direction;
				float sweep = direction * (1.65F + 1.35F * hash01(rnd + 9.0F));
				float major = radius * (0.72F + 0.18F * hash01(rnd + 13.0F));
				float minor = major * (0.58F + 0.22F * hash01(rnd + 17.0F));
				float width = Math.max(radius * (0.0046F + 0.0038F * hash01(rnd + 21.0F)), 0.0021F);
				float shimmer = 0.68F + 0.32F * MathHelper.func_76126_a(rnd + age * (1.85F + 0.35F * hash01(rnd + 23.0F)));
				int baseAlpha = clampAlpha((60.0F + 70.0F * hash01(rnd + 25.0F) + impact * 18.0F) * arcPresence * shimmer);
				int r = i % 4 == 0 ? 255 : 162 + Math.round(62.0F * hash01(rnd + 27.0F));
				int g = 238 + Math.round(17.0F * hash01(rnd + 29.0F));
				drawOrbitalRibbon(stack, broad, Vector3d.field_186680_a, normal.func_186678_a(radius * (-0.055F + 0.04F * hash01(rnd + 31.0F))), axisA, axisB, normal, major, minor, radius * (-0.03F + 0.026F * hash01(rnd + 33.0F)), rnd + spin, sweep, radius * 0.94F, samples, width * 1.18F, width * 0.2F, 94, 210, 255, clampAlpha(baseAlpha * 0.42F), rnd, age);
				// The bright overlay skips every arc whose index leaves remainder 1 when divided
				// by 3, so 15 of 22 arcs get one.
				if (!seedState && i % 3 != 1)
					drawOrbitalRibbon(stack, bright, Vector3d.field_186680_a, normal.func_186678_a(radius * (-0.04F + 0.03F * hash01(rnd + 37.0F))), axisA, axisB, normal, major * 0.96F, minor * 0.96F, radius * (-0.022F + 0.02F * hash01(rnd + 39.0F)), rnd + spin + 0.18F * direction, sweep * 0.78F, radius * 0.92F, Math.max(7, samples - 4), width * 0.36F, width * 0.07F, r, g, 255, clampAlpha(baseAlpha * 0.66F), rnd + 19.0F, age);
			}

			// 4, 3 or 2 pressure rings at 0.78 radius plus 0.045 per ring. Their alpha is 18 minus
			// 3 per ring plus 8 × impact, so the outermost of four starts at 9.
			IVertexBuilder pressure = buffer.getBuffer(ARC_RENDER);
			int rings = lod == 0 ? 4 : lod == 1 ? 3 : 2;
			for (int i = 0; i < rings; i++)
			{
				float rnd = seed * 0.011F + i * 6.117F;
				float tilt = -52.0F + i * 36.0F + 14.0F * hash01(rnd + 1.0F);
				float ringRadius = radius * (0.78F + i * 0.045F);
				float width = radius * (0.0048F + i * 0.0012F);
				float spin = age * (54.0F + i * 19.0F) * (i % 2 == 0 ? 1.0F : -1.0F);
				int alpha = clampAlpha((18.0F - i * 3.0F + impact * 8.0F) * arcPresence);
				drawRasenganOrbitRing(stack, pressure, ringRadius, width, tilt, spin, i == 0 ? 236 : 118, i == 0 ? 255 : 224, 255, alpha);
			}
		}

		// Spiral arms pulled toward the core while charging; fades in early and out near full charge.
		private static void renderRasenganInwardFlow(MatrixStack stack, IRenderTypeBuffer buffer, float age, int seed, float radius, float charge, int lod, float presence)
		{
			// chargeIn rises over charge 0.04..0.28 and chargeOut falls over 0.7..0.96. At charge
			// 0.5 both are 1; at charge 0.83 chargeOut is 0.5, which halves the arms.
			float chargeIn = smoothStep(0.04F, 0.28F, charge);
			float chargeOut = 1.0F - smoothStep(0.7F, 0.96F, charge);
			float flowPresence = presence * chargeIn * chargeOut;
			if (flowPresence <= 0.025F || radius <= 0.025F)
				return;

			IVertexBuilder base = buffer.getBuffer(THREAD_SOFT_RENDER);
			IVertexBuilder highlight = buffer.getBuffer(THREAD_RENDER);
			int arms = lod == 0 ? 8 : lod == 1 ? 6 : 4;
			int samples = lod == 0 ? 24 : lod == 1 ? 18 : 12;
			// Fixed local axes: the arms spiral in the pose's XY plane with Z as the depth
			// direction, so the hand transform set up by the caller decides which way they face.
			Vector3d axisA = new Vector3d(1.0D, 0.0D, 0.0D);
			Vector3d axisB = new Vector3d(0.0D, 1.0D, 0.0D);
			Vector3d normal = new Vector3d(0.0D, 0.0D, 1.0D);
			for (int i = 0; i < arms; i++)
			{
				float rnd = seed * 0.018F + i * 5.121F;
				float direction = i % 2 == 0 ? 1.0F : -0.92F;
				// Arms start evenly spaced by 2π/arms and turn faster as charge grows, from 0.88
				// to 2.46 radians per tick; odd arms turn the other way at 92% speed.
				float startAngle = rnd + i * TWO_PI / Math.max(1, arms) + age * (0.88F + charge * 1.58F) * direction;
				float sweep = direction * (4.35F + 1.85F * charge + 0.65F * hash01(rnd + 6.0F));
				// Radial range as fractions of the radius: the outer end (2.28 to 2.92) shrinks as
				// charge rises and the inner end (0.135 to 0.315) grows. At charge 0.5 an arm runs
				// from 2.51 to 2.69 radii in to 0.225.
				float outer = 2.28F + 0.46F * (1.0F - charge) + 0.18F * hash01(rnd + 9.0F);
				float inner = 0.135F + 0.18F * charge;
				float squash = 0.66F + 0.18F * hash01(rnd + 13.0F);
				float width = Math.max(radius * (0.026F + 0.014F * hash01(rnd + 31.0F)), 0.006F);
				int alpha = clampAlpha((94.0F + 56.0F * hash01(rnd + 39.0F)) * flowPresence);
				// Each arm draws a soft ribbon and a thin bright highlight slightly ahead and
				// tighter. At detail 0, even arms add a third faint ribbon.
				drawInwardFlowRibbon(stack, base, axisA, axisB, normal, radius, inner, outer, startAngle, sweep, squash, samples, width, width * 0.12F, 70, 204, 255, alpha, rnd, age);
				drawInwardFlowRibbon(stack, highlight, axisA, axisB, normal, radius, inner * 0.72F, outer * 0.93F, startAngle + 0.11F * direction, sweep * 0.88F, squash, Math.max(8, samples - 5), width * 0.3F, width * 0.055F, 244, 255, 255, clampAlpha(alpha * 0.7F), rnd + 17.0F, age);
				if (lod == 0 && i % 2 == 0)
					drawInwardFlowRibbon(stack, base, axisA, axisB, normal, radius, inner * 0.95F, outer * 0.78F, startAngle - 0.32F * direction, sweep * 0.58F, squash * 1.08F, Math.max(8, samples - 8), width * 0.42F, width * 0.08F, 152, 236, 255, clampAlpha(alpha * 0.36F), rnd + 31.0F, age);
			}
		}

		/**
		 * Rotating camera-facing quads stacked at different depths through the sphere.
		 */
		private void renderReferenceScribbleLayers(MatrixStack stack, IVertexBuilder vb, Vector3d origin, float age, int seed, float radius, int lod, float presence)
		{
			// Returns when presence is 0.025 or less. It draws 4 layers at detail 2 and 6
			// otherwise, spaced evenly in depth from −0.2 to +0.2 radius; with 6 layers the step
			// is 0.08 radius.
			if (presence <= 0.025F)
				return;

			int layers = lod == 2 ? 4 : 6;
			for (int i = 0; i < layers; i++)
			{
				float rnd = seed * 0.013F + i * 7.31F;
				float depth = radius * (-0.20F + 0.40F * i / Math.max(1, layers - 1));
				float scale = 0.86F + 0.18F * hash01(rnd + 3.0F);
				float rot = age * (18.0F + 8.0F * hash01(rnd + 4.0F)) * (i % 2 == 0 ? 1.0F : -1.0F) + rnd * 31.0F;
				// Alpha drops by 6 per layer and gains up to 50 from the hash. Layers whose index
				// is a multiple of 3 are whiter (red 248).
				int alpha = clampAlpha((96.0F - i * 6.0F + 50.0F * hash01(rnd + 8.0F)) * presence);
				int r = i % 3 == 0 ? 248 : 196;
				int g = 250 + Math.round(5.0F * hash01(rnd + 11.0F));
				drawCameraQuadDepth(stack, vb, origin, radius * scale, radius * scale, depth, rot, r, g, 255, alpha);
			}
		}

		/**
		 * Shaded strands inside the sphere.  These ribbons bend and wrap among each other,
		 * but every point is clamped inside the sphere.
		 */
		private void renderReferenceDepthStrands(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack, IVertexBuilder vb, Vector3d origin, Vector3d forward, Vector3d right, Vector3d up, float age, float radius, int lod, float presence)
		{
			// 34, 22 or 12 strands, each tracing 6 or 5 points on a wobbling ellipse. Each point
			// is clamped to 0.92 radius, and consecutive points are joined by straight ribbons
			// whose width axis is forward.
			if (presence <= 0.025F || radius <= 0.04F)
				return;

			int strands = lod == 0 ? 34 : lod == 1 ? 22 : 12;
			for (int i = 0; i < strands; i++)
			{
				float seed = entity.getVisualSeed() * 0.019F + i * 4.11F;
				// axisA turns around the view axis by the strand seed and leans up to 18% toward
				// forward. axisB is forward × axisA, so the ellipse lies roughly across the
				// forward direction.
				Vector3d axisA = safeNormalize(right.func_186678_a(MathHelper.func_76134_b(seed)).func_178787_e(up.func_186678_a(MathHelper.func_76126_a(seed))).func_178787_e(forward.func_186678_a(0.18D * MathHelper.func_76126_a(seed * 1.7F))), right);
				Vector3d axisB = safeNormalize(forward.func_72431_c(axisA), up);
				Vector3d previous = null;
				int segments = lod == 0 ? 5 : 4;
				// Each strand has its own radius, 0.20 to 0.90 of the orb, and an arc length of
				// 0.78 to 2.93 radians.
				float localRadius = radius * (0.20F + 0.70F * hash01(seed + 12.4F));
				float arcLength = 0.78F + 2.15F * hash01(seed + 41.7F);
				for (int s = 0; s <= segments; s++)
				{
					float t = s / (float) segments;
					float angle = seed + t * arcLength + age * (0.95F + hash01(seed + 5.0F) * 1.30F) * (i % 2 == 0 ? 1.0F : -1.0F);
					float wobble = 0.78F + 0.22F * MathHelper.func_76126_a(seed * 2.2F + age * 1.2F + t * 4.1F);
					Vector3d point = origin
						.func_178787_e(axisA.func_186678_a(MathHelper.func_76134_b(angle) * localRadius * wobble))
						.func_178787_e(axisB.func_186678_a(MathHelper.func_76126_a(angle * 1.08F) * localRadius * wobble))
						.func_178787_e(forward.func_186678_a(MathHelper.func_76126_a(angle * 0.60F + seed) * radius * 0.15F));
					point = clampToSphere(origin, point, radius * 0.92F);
					if (previous != null)
					{
						float lineWidth = Math.max(radius * (0.0042F + hash01(seed + 19.0F) * 0.0032F), 0.0020F);
						drawRibbon(stack, vb, previous, point, lineWidth, 222, 252, 255, clampAlpha((54.0F + 36.0F * hash01(seed + 77.0F)) * presence), forward, t + age * 0.02F);
					}
					previous = point;
				}
			}
		}

		/**
		 * Blue outer ellipse arcs around the sphere.
		 */
		private void renderReferenceOrbitArcs(MatrixStack stack, IVertexBuilder vb, Vector3d origin, Vector3d forward, Vector3d right, Vector3d up, float age, int seed, float radius, float presence)
		{
			// Three partial ellipses at 1.06, 1.00 and 1.10 radii; the middle one spins the other
			// way.
			if (presence <= 0.025F)
				return;

			drawReferenceOrbitArc(stack, vb, origin, forward, right, up, radius * 1.06F, radius * 0.0065F, age * 1.05F + seed * 0.003F, 0.52F, 2.7F, 84, 210, 255, clampAlpha(64.0F * presence));
			drawReferenceOrbitArc(stack, vb, origin, forward, right, up, radius * 1.00F, radius * 0.0050F, -age * 0.86F + seed * 0.005F, -0.35F, 2.1F, 238, 252, 255, clampAlpha(48.0F * presence));
			drawReferenceOrbitArc(stack, vb, origin, forward, right, up, radius * 1.10F, radius * 0.0045F, age * 0.62F + seed * 0.007F, 0.96F, 1.82F, 36, 162, 255, clampAlpha(34.0F * presence));
		}

		/**
		 * Draws 18 ribbon pieces along an ellipse from spin − sweep/2 to spin + sweep/2, with the
		 * minor axis at 72% of the radius. tilt leans axisA toward up and axisB toward forward.
		 * Width and alpha follow sin(πt), so the arc tapers at both ends.
		 */
		private void drawReferenceOrbitArc(MatrixStack stack, IVertexBuilder vb, Vector3d origin, Vector3d forward, Vector3d right, Vector3d up, float radius, float width, float spin, float tilt, float sweep, int r, int g, int b, int alpha)
		{
			Vector3d axisA = safeNormalize(right.func_186678_a(MathHelper.func_76134_b(tilt)).func_178787_e(up.func_186678_a(MathHelper.func_76126_a(tilt) * 0.62F)), right);
			Vector3d axisB = safeNormalize(up.func_186678_a(MathHelper.func_76134_b(tilt * 0.70F)).func_178787_e(forward.func_186678_a(MathHelper.func_76126_a(tilt) * 0.46F)), up);
			Vector3d previous = null;
			int segments = 18;
			for (int i = 0; i <= segments; i++)
			{
				float t = i / (float) segments;
				float angle = spin + (t - 0.5F) * sweep;
				// edgeFade is taken at each piece's far end. The first piece gets about 0.17 of
				// the alpha, and the mid-arc pieces reach width × 1.2 at full alpha.
				float edgeFade = MathHelper.func_76126_a(t * (float) Math.PI);
				Vector3d point = origin
					.func_178787_e(axisA.func_186678_a(MathHelper.func_76134_b(angle) * radius))
					.func_178787_e(axisB.func_186678_a(MathHelper.func_76126_a(angle) * radius * 0.72F));
				if (previous != null)
					drawRibbon(stack, vb, previous, point, width * (0.65F + edgeFade * 0.55F), r, g, b, clampAlpha(alpha * edgeFade), forward, t);
				previous = point;
			}
		}

		/**
		 * Physical orbit layer: 3D ellipse rings around the sphere while charging, then a fixed
		 * ring and energy-arc fragments on the surface once the jutsu has formed.
		 */
		private void renderPhysicalOrbitAura(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack, IRenderTypeBuffer buffer, Vector3d origin, float age, float radius, float charge, int lod, float presence)
		{
			// Before the orb has formed, 2 or 3 large tilted rings spin around it; near full
			// charge a fixed ring and surface arcs take over. The two overlap between charge 0.72
			// and 0.98. The geometry is translated to origin but not rotated.
			if (presence <= 0.025F || radius <= 0.025F)
				return;

			IVertexBuilder arc = buffer.getBuffer(ARC_RENDER);
			int seed = entity.getVisualSeed();
			// termination is 1 up to charge 0.56 and 0 at 0.98; formation is 0 up to 0.72 and
			// reaches presence at 1. At charge 0.85, termination is about 0.31 and formation about
			// 0.46 × presence.
			float termination = MathHelper.func_76131_a((0.98F - charge) / 0.42F, 0.0F, 1.0F);
			float formation = MathHelper.func_76131_a((charge - 0.72F) / 0.28F, 0.0F, 1.0F) * presence;
			stack.func_227860_a_();
			stack.func_227861_a_(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);

			if (termination > 0.025F)
			{
				int rings = lod == 2 ? 2 : 3;
				for (int i = 0; i < rings; i++)
				{
					float tilt = -62.0F + i * 47.0F + hash01(seed * 0.019F + i) * 14.0F;
					// Ring radii are 1.08, 1.30 and 1.52 of the orb with ±0.12 of breathing, and
					// the width is 0.014 plus 0.003 per ring.
					float ringRadius = radius * (1.08F + i * 0.22F + 0.12F * MathHelper.func_76126_a(age * 0.31F + i));
					drawRasenganOrbitRing(stack, arc, ringRadius, radius * (0.014F + i * 0.003F), tilt, age * (38.0F + i * 13.0F), 64, 196, 255, clampAlpha((72.0F - i * 10.0F) * termination * presence));
				}
			}

			if (formation > 0.025F)
			{
				// The fixed ring and the surface arcs use absolute sizes (0.3472 and 0.3224), not
				// the radius argument.
				drawRasenganOrbitRing(stack, arc, 0.3472F, 0.012F, 8.0F, age * 34.0F, 145, 232, 255, clampAlpha(68.0F * formation));
				drawSurfaceEnergyArcs(stack, arc, seed ^ 0x79, age, 0.3224F, lod, formation * 0.46F);
			}
			stack.func_227865_b_();
		}

		/**
		 * Emits SPHERE_RINGS × SPHERE_SEGMENTS quads from the lookup tables, with each corner's
		 * alpha from shellVertexAlpha, so one quad can fade across its area. v is written inverted
		 * relative to the ring index (v1 at ring, v0 at ring + 1), and u is offset by uScroll
		 * through wrap01.
		 */
		private static void drawRasenganOuterShell(MatrixStack stack, IVertexBuilder builder, float radius, float age, int seed, float uScroll, int r, int g, int b, int alpha, float warp)
		{
			if (alpha <= 0 || radius <= 0.01F)
				return;
			MatrixStack.Entry entry = stack.func_227866_c_();
			Matrix4f matrix = entry.func_227870_a_();
			Matrix3f normal = entry.func_227872_b_();
			int rings = SPHERE_RINGS;
			int lon = SPHERE_SEGMENTS;
			for (int ring = 0; ring < rings; ring++)
			{
				float v0 = ring / (float) rings;
				float v1 = (ring + 1) / (float) rings;
				for (int seg = 0; seg < lon; seg++)
				{
					float u0 = seg / (float) lon;
					float u1 = (seg + 1) / (float) lon;
					int a00 = shellVertexAlpha(alpha, ring, seg);
					int a10 = shellVertexAlpha(alpha, ring + 1, seg);
					int a11 = shellVertexAlpha(alpha, ring + 1, seg + 1);
					int a01 = shellVertexAlpha(alpha, ring, seg + 1);
					addRasenganSphereVertex(builder, matrix, normal, radius, ring, seg, age, seed, wrap01(u0 + uScroll), v1, r, g, b, a00, warp, true);
					addRasenganSphereVertex(builder, matrix, normal, radius, ring + 1, seg, age, seed, wrap01(u0 + uScroll), v0, r, g, b, a10, warp, true);
					addRasenganSphereVertex(builder, matrix, normal, radius, ring + 1, seg + 1, age, seed, wrap01(u1 + uScroll), v0, r, g, b, a11, warp, true);
					addRasenganSphereVertex(builder, matrix, normal, radius, ring, seg + 1, age, seed, wrap01(u1 + uScroll), v1, r, g, b, a01, warp, true);
				}
			}
		}

		/**
		 * Shell alpha for one corner, from the unwarped table position. horizontal is |sin θ · cos
		 * φ|, the size of the local z component on the unit sphere. Where local z is near 0 the
		 * rim term is full, and near ±1 it is 0. At φ = 0, segment 0 gives a factor of 1.148,
		 * capped later by clampAlpha, and segment 11 gives 0.56.
		 */
		private static int shellVertexAlpha(int alpha, int ring, int seg)
		{
			// The ring is clamped to 0..20 to match the 21-entry phi tables, and the segment wraps
			// modulo 44, so seg + 1 = 44 reuses column 0 and closes the seam.
			int stackIndex = MathHelper.func_76125_a(ring, 0, SPHERE_RINGS);
			int sliceIndex = seg % SPHERE_SEGMENTS;
			if (sliceIndex < 0)
				sliceIndex += SPHERE_SEGMENTS;
			float horizontal = Math.abs(SPHERE_SIN_THETA[sliceIndex] * SPHERE_COS_PHI[stackIndex]);
			// vertical runs from 0.86 at the poles to 1 at the equator.
			float vertical = 0.86F + 0.14F * SPHERE_COS_PHI[stackIndex] * SPHERE_COS_PHI[stackIndex];
			float rim = 1.0F - smoothStep(0.28F, 0.90F, horizontal);
			float centerShade = 0.30F + 0.70F * horizontal;
			return clampAlpha(alpha * vertical * (0.40F + rim * 0.70F + centerShade * 0.16F));
		}

		/**
		 * Same mesh as the shell, but with one alpha per ring, from about 0.83 at the pole rings
		 * to about 0.99 at the equator. Ring 0 spans v from 0 to 0.05, which gives 0.82 + 0.05 ×
		 * 0.18 ≈ 0.829. v plus vScroll is clamped to [0, 1], while u goes through wrap01.
		 */
		private static void drawRasenganTexturedSphere(MatrixStack stack, IVertexBuilder builder, float radius, float age, int seed, float uScroll, float vScroll, int r, int g, int b, int alpha, float warp)
		{
			if (alpha <= 0 || radius <= 0.01F)
				return;
			MatrixStack.Entry entry = stack.func_227866_c_();
			Matrix4f matrix = entry.func_227870_a_();
			Matrix3f normal = entry.func_227872_b_();
			int rings = SPHERE_RINGS;
			int lon = SPHERE_SEGMENTS;
			for (int ring = 0; ring < rings; ring++)
			{
				float v0 = ring / (float) rings;
				float v1 = (ring + 1) / (float) rings;
				int localAlpha = clampAlpha(alpha * (0.82F + (1.0F - Math.abs((v0 + v1) - 1.0F)) * 0.18F));
				for (int seg = 0; seg < lon; seg++)
				{
					float u0 = seg / (float) lon;
					float u1 = (seg + 1) / (float) lon;
					addRasenganSphereVertex(builder, matrix, normal, radius, ring, seg, age, seed, wrap01(u0 + uScroll), MathHelper.func_76131_a(v1 + vScroll, 0.0F, 1.0F), r, g, b, localAlpha, warp, true);
					addRasenganSphereVertex(builder, matrix, normal, radius, ring + 1, seg, age, seed, wrap01(u0 + uScroll), MathHelper.func_76131_a(v0 + vScroll, 0.0F, 1.0F), r, g, b, localAlpha, warp, true);
					addRasenganSphereVertex(builder, matrix, normal, radius, ring + 1, seg + 1, age, seed, wrap01(u1 + uScroll), MathHelper.func_76131_a(v0 + vScroll, 0.0F, 1.0F), r, g, b, localAlpha, warp, true);
					addRasenganSphereVertex(builder, matrix, normal, radius, ring, seg + 1, age, seed, wrap01(u1 + uScroll), MathHelper.func_76131_a(v1 + vScroll, 0.0F, 1.0F), r, g, b, localAlpha, warp, true);
				}
			}
		}
		/**
		 * Sphere with untextured noise (warp 0.018) and fixed corner UVs, so each quad maps the
		 * whole texture. The bands start at index 1, which leaves out the band between the first
		 * two rows of the phi table.
		 */
		private void drawRasenganGlowSphere(MatrixStack matrixStack, IVertexBuilder buffer, float sphereRadius, int r, int g, int b, int a, float age, int seed) {
			if (a <= 0 || sphereRadius <= 0.01F)
				return;
			int latitudeBands = SPHERE_RINGS;
			int longitudeBands = SPHERE_SEGMENTS;
			MatrixStack.Entry entry = matrixStack.func_227866_c_();
			Matrix4f matrix = entry.func_227870_a_();
			Matrix3f normalMatrix = entry.func_227872_b_();
			for (int latitude = 1; latitude < latitudeBands; latitude++) {
				for (int longitude = 0; longitude < longitudeBands; longitude++) {
					addRasenganSphereVertex(buffer, matrix, normalMatrix, sphereRadius, latitude, longitude, age, seed, 0.0F, 1.0F, r, g, b, a, 0.018F, false);
					addRasenganSphereVertex(buffer, matrix, normalMatrix, sphereRadius, latitude + 1, longitude, age, seed, 0.0F, 0.0F, r, g, b, a, 0.018F, false);
					addRasenganSphereVertex(buffer, matrix, normalMatrix, sphereRadius, latitude + 1, longitude + 1, age, seed, 1.0F, 0.0F, r, g, b, a, 0.018F, false);
					addRasenganSphereVertex(buffer, matrix, normalMatrix, sphereRadius, latitude, longitude + 1, age, seed, 1.0F, 1.0F, r, g, b, a, 0.018F, false);
				}
			}
		}

		/**
		 * Runs the whirlpool, tilted-orbit and layered-filament passes into one buffer with the
		 * same fade. The size and fade check here is the only one; the three passes do not check
		 * again.
		 */
		private static void drawInternal3DStrands(MatrixStack matrixStack, IVertexBuilder buffer, int seed, float age, float sphereRadius, int lod, float fade) {
			if (fade <= 0.025F || sphereRadius <= 0.035F)
				return;
			drawRasenganCoreWhirlpool(matrixStack, buffer, seed, age, sphereRadius, lod, fade);
			drawRasenganTiltedOrbits(matrixStack, buffer, seed, age, sphereRadius, lod, fade);
			drawRasenganLayeredOrbitFilaments(matrixStack, buffer, seed, age, sphereRadius, lod, fade);
		}

		/**
		 * 34, 24 or 13 spiral ribbons, each winding 1.22 to 2.20 turns outward from 0.105–0.14 of
		 * the radius to 0.63–0.83. Each winds around a centre shifted ±0.028 radius along its own
		 * axis and is clipped at 0.90 radius; every fourth is white.
		 */
		private static void drawRasenganCoreWhirlpool(MatrixStack matrixStack, IVertexBuilder buffer, int seed, float age, float sphereRadius, int lod, float fade) {
			int strands = lod == 0 ? 34 : (lod == 1 ? 24 : 13);
			int segments = lod == 0 ? 26 : (lod == 1 ? 20 : 13);
			for (int i = 0; i < strands; i++) {
				float pseed = seed * 0.013F + i * 2.917F;
				Vector3d direction = localSphericalDirection(pseed + age * 0.004F, i + 71);
				Vector3d side = localBasisA(direction, pseed + 0.33F);
				Vector3d tangent = safeNormalize(direction.func_72431_c(side), new Vector3d(0.0D, 1.0D, 0.0D));
				Vector3d center = direction.func_186678_a(sphereRadius * (-0.028F + 0.056F * hash01(pseed + 17.0F)));
				float angleOffset = pseed + age * (1.32F + 0.58F * hash01(pseed + 3.0F)) * (i % 2 == 0 ? 1.0F : -1.0F);
				float turns = 1.22F + 0.98F * hash01(pseed + 9.0F);
				float startFraction = 0.105F + 0.035F * hash01(pseed + 12.0F);
				float endFraction = 0.630F + 0.200F * hash01(pseed + 14.0F);
				float startWidth = Math.max(sphereRadius * (0.0052F + 0.0048F * hash01(pseed + 31.0F)), 0.0025F);
				float endWidth = startWidth * 0.30F;
				int alpha = clampAlpha((126.0F + 98.0F * hash01(pseed + 47.0F)) * fade);
				int r = i % 4 == 0 ? 255 : 210 + Math.round(38.0F * hash01(pseed + 51.0F));
				int g = 248 + Math.round(7.0F * hash01(pseed + 53.0F));
				drawSpiralRibbon(matrixStack, buffer, Vector3d.field_186680_a, center, side, tangent, direction, sphereRadius, startFraction, endFraction, angleOffset, turns * TWO_PI, 0.78F + 0.16F * hash01(pseed + 22.0F), sphereRadius * 0.90F, segments, startWidth, endWidth, r, g, 255, alpha, pseed, age);
			}
		}

		/**
		 * 64, 40 or 20 partial ellipses on planes with hashed normals: the major axis is 0.47 to
		 * 0.84 radius, the minor 68% to 90% of it, and the plane is offset ±0.065 radius. They are
		 * clipped at 0.92 radius, and every fifth is white.
		 */
		private static void drawRasenganTiltedOrbits(MatrixStack matrixStack, IVertexBuilder buffer, int seed, float age, float sphereRadius, int lod, float fade) {
			int orbits = lod == 0 ? 64 : (lod == 1 ? 40 : 20);
			int segments = lod == 0 ? 20 : (lod == 1 ? 15 : 10);
			for (int i = 0; i < orbits; i++) {
				float pseed = seed * 0.017F + i * 3.719F;
				Vector3d direction = localSphericalDirection(pseed + age * 0.003F, i + 211);
				Vector3d side = localBasisA(direction, pseed + 5.0F);
				Vector3d tangent = safeNormalize(direction.func_72431_c(side), new Vector3d(0.0D, 1.0D, 0.0D));
				float shellMix = hash01(pseed + 16.0F);
				float orbitMajor = sphereRadius * (0.47F + 0.37F * shellMix);
				float orbitMinor = orbitMajor * (0.68F + 0.22F * hash01(pseed + 18.0F));
				float planeOffset = sphereRadius * (-0.065F + 0.130F * hash01(pseed + 23.0F));
				Vector3d center = direction.func_186678_a(planeOffset);
				float angleOffset = pseed + age * (0.76F + 0.54F * hash01(pseed + 29.0F)) * (i % 2 == 0 ? 1.0F : -1.0F);
				// Every eighth orbit sweeps a fixed 5.15 radians, about 82% of a turn; the others
				// sweep 2.10 to 4.30.
				float totalAngle = i % 8 == 0 ? 5.15F : (2.10F + 2.20F * hash01(pseed + 37.0F));
				float halfWidth = Math.max(sphereRadius * (0.0039F + 0.0038F * hash01(pseed + 41.0F)), 0.0020F);
				float endWidth = halfWidth * 0.30F;
				int alpha = clampAlpha((92.0F + 104.0F * hash01(pseed + 43.0F)) * fade);
				int r = i % 5 == 0 ? 255 : 176 + Math.round(72.0F * hash01(pseed + 45.0F));
				int g = 240 + Math.round(15.0F * hash01(pseed + 47.0F));
				int b = 255;
				drawOrbitalRibbon(matrixStack, buffer, Vector3d.field_186680_a, center, side, tangent, direction, orbitMajor, orbitMinor, sphereRadius * (-0.018F + 0.036F * hash01(pseed + 49.0F)), angleOffset, totalAngle, sphereRadius * 0.92F, segments, halfWidth, endWidth, r, g, b, alpha, pseed, age);
			}
		}

		/**
		 * 26, 17 or 9 ellipses centred on the origin, with the major axis at 0.72 to 0.85 radius.
		 * Each sweeps 4.90 to 6.25 radians in alternating directions and is clipped at 0.94.
		 */
		private static void drawRasenganLayeredOrbitFilaments(MatrixStack matrixStack, IVertexBuilder buffer, int seed, float age, float sphereRadius, int lod, float fade) {
			int shells = lod == 0 ? 26 : (lod == 1 ? 17 : 9);
			int segments = lod == 0 ? 30 : (lod == 1 ? 22 : 15);
			for (int i = 0; i < shells; i++) {
				float pseed = seed * 0.014F + i * 2.913F;
				Vector3d axis = localSphericalDirection(pseed + age * 0.002F, i + 811);
				Vector3d side = localBasisA(axis, pseed + 12.0F);
				Vector3d tangent = safeNormalize(axis.func_72431_c(side), new Vector3d(0.0D, 1.0D, 0.0D));
				float angle = pseed + age * (1.05F + 0.46F * hash01(pseed + 5.0F)) * (i % 2 == 0 ? 1.0F : -1.0F);
				float totalAngle = (i % 2 == 0 ? 1.0F : -1.0F) * (4.90F + 1.35F * hash01(pseed + 9.0F));
				float major = sphereRadius * (0.72F + 0.13F * hash01(pseed + 13.0F));
				float minor = major * (0.72F + 0.18F * hash01(pseed + 17.0F));
				float startWidth = Math.max(sphereRadius * (0.0036F + 0.0027F * hash01(pseed + 21.0F)), 0.0018F);
				float endWidth = startWidth * 0.22F;
				int alpha = clampAlpha((96.0F + 62.0F * hash01(pseed + 25.0F)) * fade);
				int r = i % 3 == 0 ? 255 : 204 + Math.round(36.0F * hash01(pseed + 27.0F));
				int g = 248 + Math.round(7.0F * hash01(pseed + 29.0F));
				drawOrbitalRibbon(matrixStack, buffer, Vector3d.field_186680_a, Vector3d.field_186680_a, side, tangent, axis, major, minor, sphereRadius * (-0.012F + 0.024F * hash01(pseed + 31.0F)), angle, totalAngle, sphereRadius * 0.94F, segments, startWidth, endWidth, r, g, 255, alpha, pseed, age);
			}
		}

		/**
		 * 42, 26 or 12 short Bezier wisps along tilted circles inside the sphere, with p1 pushed
		 * out along the axis and p2 pulled back.
		 */
		private static void drawRasenganChaosWisps(MatrixStack matrixStack, IVertexBuilder buffer, int seed, float age, float sphereRadius, int lod, float fade) {
			int wisps = lod == 0 ? 42 : (lod == 1 ? 26 : 12);
			int segments = lod == 0 ? 8 : (lod == 1 ? 6 : 5);
			for (int i = 0; i < wisps; i++) {
				float pseed = seed * 0.021F + i * 4.197F;
				Vector3d direction = localSphericalDirection(pseed + age * 0.011F, i + 311);
				Vector3d side = localBasisA(direction, pseed + 20.0F);
				Vector3d tangent = safeNormalize(direction.func_72431_c(side), new Vector3d(0.0D, 1.0D, 0.0D));
				// A circle radius of 0.43 to 0.985 with a plane offset of ±0.2 can put points just
				// past the surface: 0.985 with 0.2 gives about 1.005 radii, which the 0.998 clip
				// pulls back.
				float localRadius = sphereRadius * (0.43F + 0.555F * hash01(pseed + 11.0F));
				float planeOffset = sphereRadius * (-0.2F + 0.4F * hash01(pseed + 19.0F));
				Vector3d center = direction.func_186678_a(planeOffset);
				float angle = pseed + age * (0.55F + 0.6F * hash01(pseed + 5.0F)) * (i % 2 == 0 ? 1.0F : -1.0F);
				float totalAngle = 0.78F + 2.05F * hash01(pseed + 41.0F);
				// Cubic Bezier control points around the tilted circle, bulging outward then inward along the axis
				Vector3d p0 = center.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(angle) * localRadius)).func_178787_e(tangent.func_186678_a(MathHelper.func_76126_a(angle) * localRadius));
				Vector3d p3 = center.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(angle + totalAngle) * localRadius * (0.84F + 0.2F * hash01(pseed + 6.0F)))).func_178787_e(tangent.func_186678_a(MathHelper.func_76126_a(angle + totalAngle) * localRadius));
				Vector3d p1 = center.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(angle + totalAngle * 0.3F) * localRadius)).func_178787_e(tangent.func_186678_a(MathHelper.func_76126_a(angle + totalAngle * 0.3F) * localRadius)).func_178787_e(direction.func_186678_a(sphereRadius * (0.045F + 0.095F * hash01(pseed + 13.0F))));
				Vector3d p2 = center.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(angle + totalAngle * 0.7F) * localRadius)).func_178787_e(tangent.func_186678_a(MathHelper.func_76126_a(angle + totalAngle * 0.7F) * localRadius * (0.82F + 0.22F * hash01(pseed + 8.0F)))).func_178788_d(direction.func_186678_a(sphereRadius * (0.035F + 0.08F * hash01(pseed + 17.0F))));
				float startWidth = Math.max(sphereRadius * (0.0045F + 0.0046F * hash01(pseed + 61.0F)), 0.0022F);
				int alpha = clampAlpha((62.0F + 96.0F * hash01(pseed + 77.0F)) * fade);
				drawClippedBezierStrand(matrixStack, buffer, Vector3d.field_186680_a, p0, p1, p2, p3, sphereRadius * 0.998F, segments, startWidth, startWidth * 0.36F, 188, 246, 255, alpha, direction, pseed, age);
			}
		}

		/**
		 * 44, 26 or 12 strands hugging the shell at 0.895 to 0.997 radius, squashed by an oval
		 * factor of 0.76 to 1 and clipped at 0.999 radius; every fourth is white.
		 */
		private static void drawRasenganNearShellScribbles(MatrixStack matrixStack, IVertexBuilder buffer, int seed, float age, float sphereRadius, int lod, float fade) {
			int strands = lod == 0 ? 44 : (lod == 1 ? 26 : 12);
			int segments = lod == 0 ? 9 : (lod == 1 ? 7 : 5);
			for (int i = 0; i < strands; i++) {
				float pseed = seed * 0.026F + i * 5.417F;
				Vector3d direction = localSphericalDirection(pseed + age * 0.007F, i + 571);
				Vector3d side = localBasisA(direction, pseed + 37.0F);
				Vector3d tangent = safeNormalize(direction.func_72431_c(side), new Vector3d(0.0D, 1.0D, 0.0D));
				float localRadius = sphereRadius * (0.895F + 0.102F * hash01(pseed + 11.0F));
				float planeOffset = sphereRadius * (-0.055F + 0.11F * hash01(pseed + 13.0F));
				Vector3d center = direction.func_186678_a(planeOffset);
				float angle = pseed + age * (0.48F + 0.68F * hash01(pseed + 5.0F)) * (i % 2 == 0 ? 1.0F : -1.0F);
				float totalAngle = 0.72F + 2.45F * hash01(pseed + 41.0F);
				float oval = 0.76F + 0.24F * hash01(pseed + 23.0F);
				Vector3d p0 = center.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(angle) * localRadius)).func_178787_e(tangent.func_186678_a(MathHelper.func_76126_a(angle) * localRadius * oval));
				Vector3d p3 = center.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(angle + totalAngle) * localRadius * (0.94F + 0.08F * hash01(pseed + 6.0F)))).func_178787_e(tangent.func_186678_a(MathHelper.func_76126_a(angle + totalAngle) * localRadius * oval));
				Vector3d p1 = center.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(angle + totalAngle * 0.31F) * localRadius * 1.035F)).func_178787_e(tangent.func_186678_a(MathHelper.func_76126_a(angle + totalAngle * 0.31F) * localRadius * oval)).func_178787_e(direction.func_186678_a(sphereRadius * (0.02F + 0.055F * hash01(pseed + 17.0F))));
				Vector3d p2 = center.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(angle + totalAngle * 0.69F) * localRadius * 0.98F)).func_178787_e(tangent.func_186678_a(MathHelper.func_76126_a(angle + totalAngle * 0.69F) * localRadius * oval * (0.94F + 0.1F * hash01(pseed + 8.0F)))).func_178788_d(direction.func_186678_a(sphereRadius * (0.016F + 0.05F * hash01(pseed + 19.0F))));
				float startWidth = Math.max(sphereRadius * (0.0038F + 0.0035F * hash01(pseed + 61.0F)), 0.002F);
				int alpha = clampAlpha((58.0F + 74.0F * hash01(pseed + 77.0F)) * fade);
				int r = i % 4 == 0 ? 255 : 206 + Math.round(42.0F * hash01(pseed + 81.0F));
				int g = 248 + Math.round(7.0F * hash01(pseed + 83.0F));
				drawClippedBezierStrand(matrixStack, buffer, Vector3d.field_186680_a, p0, p1, p2, p3, sphereRadius * 0.999F, segments, startWidth, startWidth * 0.34F, r, g, 255, alpha, direction, pseed, age);
			}
		}

		/**
		 * Samples a spiral from endFraction × radius at t = 0 to startFraction × radius at t = 1,
		 * so with the caller's arguments the ribbon runs from outside inward. The points are not
		 * clamped. directions is handed empty to drawSampledRibbon, which fills it with side
		 * offsets.
		 */
		private static void drawInwardFlowRibbon(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d left, Vector3d up, Vector3d facing, float sphereRadius, float startFraction, float endFraction, float startAngle, float totalAngle, float heightScale, int segments, float startWidth, float endWidth, int r, int g,
				int b, int a, float seed, float age) {
			if (a <= 0 || segments < 3)
				return;
			// Fewer than 3 segments draws nothing; 3 or 4 are raised to 5.
			int segs = Math.max(5, segments);
			Vector3d[] centers = new Vector3d[segs + 1];
			Vector3d[] directions = new Vector3d[segs + 1];
			float[] widths = new float[segs + 1];
			int[] alphas = new int[segs + 1];
			for (int i = 0; i <= segs; i++) {
				float t = (float) i / segs;
				float inward = 1.0F - t;
				float fraction = startFraction + (endFraction - startFraction) * inward;
				float radius = sphereRadius * fraction;
				float angle = startAngle + totalAngle * t;
				// toward pushes the outer end back along −facing by up to 0.22 radius plus a
				// ±0.045 radius ripple, so the outer parts of the arm lie further back than the
				// inner parts.
				float toward = sphereRadius * (-0.22F * inward + 0.045F * MathHelper.func_76126_a(seed + age * 0.7F + t * 8.1F));
				Vector3d planar = left.func_186678_a(MathHelper.func_76134_b(angle) * radius);
				Vector3d height = up.func_186678_a(MathHelper.func_76126_a(angle) * radius * heightScale);
				Vector3d depth = facing.func_186678_a(toward);
				Vector3d center = planar.func_178787_e(height).func_178787_e(depth);
				centers[i] = center;
				float grow = MathHelper.func_76126_a(t * 3.1415927F);
				widths[i] = (startWidth + (endWidth - startWidth) * t) * (0.65F + 0.48F * grow);
				// Alpha follows sin(πt) raised to 0.42: 0.24 × a at both ends and up to 1.10 × a
				// mid-ribbon, which clampAlpha caps at 255.
				alphas[i] = clampAlpha(a * (0.24F + 0.86F * (float) Math.pow(Math.max(0.0F, grow), 0.42D)));
			}
			drawSampledRibbon(matrixStack, buffer, Vector3d.field_186680_a, centers, directions, widths, alphas, r, g, b, facing, age);
		}

		/**
		 * Spiral whose radius eases from startFraction to endFraction via smoothStep. Each point
		 * ripples ±5.5% and moves ±0.055 radius along facing, then is clamped to maxRadius around
		 * clipCenter. Width and alpha peak mid-ribbon as in drawInwardFlowRibbon.
		 */
		private static void drawSpiralRibbon(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d clipCenter, Vector3d planeCenter, Vector3d left, Vector3d up, Vector3d facing, float sphereRadius, float startFraction, float endFraction, float startAngle, float totalAngle, float heightScale, float maxRadius, int segments, float startWidth,
				float endWidth, int r, int g, int b, int a, float seed, float age) {
			if (a <= 0 || segments < 3)
				return;
			int segs = Math.max(5, segments);
			Vector3d[] centers = new Vector3d[segs + 1];
			Vector3d[] directions = new Vector3d[segs + 1];
			float[] widths = new float[segs + 1];
			int[] alphas = new int[segs + 1];
			for (int i = 0; i <= segs; i++) {
				float t = (float) i / segs;
				float eased = smoothStep(0.0F, 1.0F, t);
				float angle = startAngle + totalAngle * t;
				float radius = sphereRadius * (startFraction + (endFraction - startFraction) * eased);
				float pulse = 1.0F + 0.055F * MathHelper.func_76126_a(seed * 1.31F + age * 1.16F + t * 11.7F);
				float zOffset = sphereRadius * 0.055F * MathHelper.func_76126_a(seed * 0.73F + age * 0.82F + t * 7.4F);
				Vector3d planar = left.func_186678_a(MathHelper.func_76134_b(angle) * radius * pulse);
				Vector3d height = up.func_186678_a(MathHelper.func_76126_a(angle) * radius * heightScale * pulse);
				Vector3d depth = facing.func_186678_a(zOffset);
				Vector3d raw = planeCenter.func_178787_e(planar).func_178787_e(height).func_178787_e(depth);
				centers[i] = clampToSphere(clipCenter, raw, maxRadius);
				float grow = MathHelper.func_76126_a(t * 3.1415927F);
				widths[i] = (startWidth + (endWidth - startWidth) * t) * (0.70F + 0.38F * grow);
				alphas[i] = clampAlpha(a * (0.28F + 0.82F * (float) Math.pow(Math.max(0.0F, grow), 0.42D)));
			}
			drawSampledRibbon(matrixStack, buffer, clipCenter, centers, directions, widths, alphas, r, g, b, facing, age);
		}

		/**
		 * Partial ellipse in the plane of left and up around planeCenter. It wobbles ±4.5%, is
		 * offset along facing by zRadius plus a small ripple, and is clamped to maxRadius. Alpha
		 * runs from 0.18 × a at the ends to 1.10 × a mid-way, and width from 0.62 to 1.18 of its
		 * interpolated value.
		 */
		private static void drawOrbitalRibbon(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d clipCenter, Vector3d planeCenter, Vector3d left, Vector3d up, Vector3d facing, float majorRadius, float minorRadius, float zRadius, float startAngle, float totalAngle, float maxRadius, int segments, float startWidth,
				float endWidth, int r, int g, int b, int a, float seed, float age) {
			if (a <= 0 || segments < 3)
				return;
			int segs = Math.max(5, segments);
			Vector3d[] centers = new Vector3d[segs + 1];
			Vector3d[] directions = new Vector3d[segs + 1];
			float[] widths = new float[segs + 1];
			int[] alphas = new int[segs + 1];
			for (int i = 0; i <= segs; i++) {
				float t = (float) i / segs;
				float angle = startAngle + totalAngle * t;
				float wobble = 1.0F + 0.045F * MathHelper.func_76126_a(seed + age * 0.92F + t * 10.5F);
				float down = zRadius + majorRadius * 0.035F * MathHelper.func_76126_a(seed * 1.7F + age * 0.74F + t * 6.9F);
				Vector3d planar = left.func_186678_a(MathHelper.func_76134_b(angle) * majorRadius * wobble);
				Vector3d height = up.func_186678_a(MathHelper.func_76126_a(angle) * minorRadius * wobble);
				Vector3d depth = facing.func_186678_a(down);
				Vector3d raw = planeCenter.func_178787_e(planar).func_178787_e(height).func_178787_e(depth);
				centers[i] = clampToSphere(clipCenter, raw, maxRadius);
				float grow = MathHelper.func_76126_a(t * 3.1415927F);
				widths[i] = (startWidth + (endWidth - startWidth) * t) * (0.62F + 0.56F * grow);
				alphas[i] = clampAlpha(a * (0.18F + 0.92F * (float) Math.pow(Math.max(0.0F, grow), 0.36D)));
			}
			drawSampledRibbon(matrixStack, buffer, clipCenter, centers, directions, widths, alphas, r, g, b, facing, age);
		}

        // Builds a ribbon along the sampled path; each side offset lies on the sphere surface, perpendicular to the path.
        private static void drawSampledRibbon(MatrixStack stack, IVertexBuilder v, Vector3d orbCenter, Vector3d[] path,
                Vector3d[] normals, float[] widths, int[] alphas, int red, int green, int blue, Vector3d fallbackNormal,
                float age) {
            // The first pass overwrites normals[i] with a side vector of length widths[i]. The
            // tangent comes from the neighbouring samples (one-sided at the ends), the radial from
            // orbCenter, and side is tangent × radial. A point sitting on orbCenter uses
            // fallbackNormal as its radial.
            int last = path.length - 1;
            for (int i = 0; i <= last; i++) {
                Vector3d previous = path[Math.max(0, i - 1)];
                Vector3d next = path[Math.min(last, i + 1)];
                Vector3d tangent = safeNormalize(next.func_178788_d(previous),
                        new Vector3d(0.0, 1.0, 0.0));
                Vector3d radial = safeNormalize(path[i].func_178788_d(orbCenter),
                        fallbackNormal);
                Vector3d side = safeNormalize(tangent.func_72431_c(radial), fallbackNormal);
                normals[i] = side.func_186678_a(widths[i]);
            }
            MatrixStack.Entry matrix = stack.func_227866_c_();
            Matrix4f pose = matrix.func_227870_a_();
            Matrix3f normal = matrix.func_227872_b_();
            // The second pass emits one quad per pair of samples, using the mean of their two
            // alphas. Pairs with zero alpha, or with points closer than about 0.0003, are skipped.
            for (int i = 1; i <= last; i++) {
                int alpha = clampAlpha(((float) alphas[i - 1] + (float) alphas[i]) * 0.5f);
                if (alpha <= 0 || path[i - 1].func_72436_e(path[i]) < 1.0E-7)
                    continue;
                // v scrolls with age at 0.022 per tick and advances one step per sample; one long
                // edge of each quad uses 1 + v and the other uses v.
                float leftV = (float) (i - 1) / (float) last + age * 0.022f;
                float rightV = (float) i / (float) last + age * 0.022f;
                put(v, pose, normal, path[i - 1].func_178788_d(normals[i - 1]), 0.0f,
                        1.0f + leftV, red, green, blue, alpha);
                put(v, pose, normal, path[i].func_178788_d(normals[i]), 1.0f, 1.0f + rightV,
                        red, green, blue, alpha);
                put(v, pose, normal, path[i].func_178787_e(normals[i]), 1.0f, rightV, red,
                        green, blue, alpha);
                put(v, pose, normal, path[i - 1].func_178787_e(normals[i - 1]), 0.0f, leftV,
                        red, green, blue, alpha);
            }
        }

        /**
         * 24, 16 or 9 short arcs on tilted circles near the surface. The control points lie 0.78
         * to 0.96 radius from the normal axis and 0.15 to 0.28 radius along it, and the strands
         * are clipped at 1.08 radius. The normal drifts with age at 0.028 per tick.
         */
        private void drawSurfaceEnergyArcs(MatrixStack stack, IVertexBuilder v, int seed, float age, float radius,
                int quality, float presence) {
            if (presence <= 0.025f || radius <= 0.035f)
                return;
            int strands = quality == 0 ? 24 : quality == 1 ? 16 : 9;
            for (int arc = 0; arc < strands; ++arc) {
                float rootSeed = (float) seed * 0.023f + (float) arc * 4.79f;
                Vector3d normal = localSphericalDirection(rootSeed + age * 0.028f,
                        arc + 301);
                // axisA is normal × world up; when the normal is nearly vertical it falls back to
                // (1, 0, 0).
                Vector3d axisA = safeNormalize(normal.func_72431_c(new Vector3d(0.0, 1.0, 0.0)),
                        new Vector3d(1.0, 0.0, 0.0));
                Vector3d axisB = safeNormalize(normal.func_72431_c(axisA),
                        new Vector3d(0.0, 1.0, 0.0));
                float start = rootSeed + age * (0.42f + 0.34f * hash01(rootSeed + 2.0f));
                float sweep = 0.5f + 1.85f * hash01(rootSeed + 3.0f);
                float orbitRadius = radius * (0.78f + 0.18f * hash01(rootSeed + 11.0f));
                Vector3d p0 = axisA.func_186678_a(MathHelper.func_76134_b(start) * orbitRadius)
                        .func_178787_e(axisB.func_186678_a(MathHelper.func_76126_a(start) * orbitRadius))
                        .func_178787_e(normal.func_186678_a(radius * 0.18f));
                Vector3d p3 = axisA.func_186678_a(MathHelper.func_76134_b(start + sweep) * orbitRadius)
                        .func_178787_e(axisB.func_186678_a(MathHelper.func_76126_a(start + sweep) * orbitRadius))
                        .func_178787_e(normal.func_186678_a(radius * 0.15f));
                Vector3d p1 = axisA.func_186678_a(MathHelper.func_76134_b(start + sweep * 0.34f) * orbitRadius)
                        .func_178787_e(axisB.func_186678_a(MathHelper.func_76126_a(start + sweep * 0.34f) * orbitRadius))
                        .func_178787_e(normal.func_186678_a(radius * 0.28f));
                Vector3d p2 = axisA.func_186678_a(MathHelper.func_76134_b(start + sweep * 0.72f) * orbitRadius)
                        .func_178787_e(axisB.func_186678_a(MathHelper.func_76126_a(start + sweep * 0.72f) * orbitRadius))
                        .func_178787_e(normal.func_186678_a(radius * 0.24f));
                float width = Math.max(
                        radius * (0.008f + 0.006f * hash01(rootSeed + 21.0f)), 0.003f);
                int alpha = clampAlpha(
                        (70.0f + 78.0f * hash01(rootSeed + 90.0f)) * presence);
                drawClippedBezierStrand(stack, v, Vector3d.field_186680_a, p0, p1, p2, p3,
                        radius * 1.08f, quality == 0 ? 8 : 6, width, width * 0.32f, 130, 236, 255, alpha, normal,
                        rootSeed, age);
            }
        }

        /**
         * Flat annulus of ORBIT_SEGMENTS quads in the local XZ plane, between radius − width (at
         * least 0.01) and radius + width. The pose is pushed, rotated by tilt, spin and 0.42 ×
         * tilt in that order, and popped afterwards, so the caller's pose is left unchanged.
         */
        private static void drawRasenganOrbitRing(MatrixStack stack, IVertexBuilder v, float radius, float width,
                float tilt, float spin, int red, int green, int blue, int alpha) {
            // Returns on zero alpha, a radius of 0.01 or less, or a width of 0.001 or less.
            if (alpha <= 0 || radius <= 0.01f || width <= 0.001f)
                return;
            stack.func_227860_a_();
            stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(tilt));
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(spin));
            stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(tilt * 0.42f));
            int segments = ORBIT_SEGMENTS;
            float inner = Math.max(0.01f, radius - width);
            float outer = radius + width;
            for (int segment = 0; segment < segments; ++segment) {
                float a0 = 6.2831855f * (float) segment / (float) segments;
                float a1 = 6.2831855f * (float) (segment + 1) / (float) segments;
                Vector3d p0 = new Vector3d(MathHelper.func_76134_b(a0) * inner, 0.0, MathHelper.func_76126_a(a0) * inner);
                Vector3d p1 = new Vector3d(MathHelper.func_76134_b(a1) * inner, 0.0, MathHelper.func_76126_a(a1) * inner);
                Vector3d p2 = new Vector3d(MathHelper.func_76134_b(a1) * outer, 0.0, MathHelper.func_76126_a(a1) * outer);
                Vector3d p3 = new Vector3d(MathHelper.func_76134_b(a0) * outer, 0.0, MathHelper.func_76126_a(a0) * outer);
                addLocalQuad(stack, v, p0, p1, p2, p3, red, green, blue, alpha);
            }
            stack.func_227865_b_();
        }

        /**
         * Lens-style orb. Below progress 0.025 or radius 0.035, a small bright disc (0.042) and a
         * halo quad (0.082), both pulsing ±18%, take the place of the body. Otherwise it draws a
         * layered camera-facing lens plus two additive discs at 0.86 and 0.58 radius that scroll
         * in opposite directions.
         */
        private void renderOrbBody(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack,
                IRenderTypeBuffer buffers, Vector3d center, Vector3d forward, Vector3d right, Vector3d up, float age,
                float radius, float progress, float charge, int quality, float presence) {
            if (progress <= 0.025f || radius <= 0.035f) {
                IVertexBuilder dense = buffers.getBuffer(CORE_RENDER);
                float burst = 1.0f + 0.18f * MathHelper.func_76126_a(age * 2.7f);
                this.drawCameraDisc(stack, dense, center, 0.042f * burst, 16, 250, 255, 255,
                        clampAlpha(238.0f * presence), 0.0f);
                drawCameraQuad(stack, buffers.getBuffer(HALO_RENDER), center,
                        0.082f * burst, 0.082f * burst, age * 95.0f, 126, 222, 255,
                        clampAlpha(105.0f * presence));
                return;
            }
            // Segment and ring counts by detail level: 72/9, 52/7 or 36/5.
            int segments = quality == 0 ? 72 : quality == 1 ? 52 : 36;
            int rings = quality == 0 ? 9 : quality == 1 ? 7 : 5;
            float alpha = presence * easeOut(progress);
            float pulse = 1.0f + 0.012f * MathHelper.func_76126_a(age * 1.45f);
            IVertexBuilder lens = buffers.getBuffer(ORB_RENDER);
            this.renderOrbLens(stack, lens, center, radius * pulse, segments, rings, alpha, charge, age);
            IVertexBuilder additive = buffers.getBuffer(CORE_RENDER);
            this.drawCameraDisc(stack, additive, center, radius * 0.86f, segments, 80, 225, 255,
                    clampAlpha(34.0f * presence * progress), age * 0.12f);
            this.drawCameraDisc(stack, additive, center, radius * 0.58f, segments, 155, 245, 255,
                    clampAlpha(28.0f * presence * progress), -age * 0.1f);
        }

        /**
         * The core appears from progress 0.36 and is full at 1; progress 0.68 gives 0.5. Its
         * radius, 0.28 of the orb, is clamped to 0.05..0.112, so at radius 0.31 the core is about
         * 0.087, pulsing ±8%.
         */
        private void renderLensCore(MatrixStack stack, IRenderTypeBuffer buffers, Vector3d center, float age,
                float radius, float progress, float presence) {
            float corePresence = MathHelper.func_76131_a((progress - 0.36f) / 0.64f, 0.0f, 1.0f) * presence;
            if (corePresence <= 0.02f)
                return;
            IVertexBuilder core = buffers.getBuffer(CORE_RENDER);
            float pulse = 1.0f + 0.08f * MathHelper.func_76126_a(age * 2.8f);
            float coreRadius = MathHelper.func_76131_a(radius * 0.28f, 0.05f, 0.112f) * pulse;
            this.drawCameraDisc(stack, core, center, coreRadius * 1.34f, 24, 145, 232, 255,
                    clampAlpha(112.0f * corePresence), -age * 0.16f);
            this.drawCameraDisc(stack, core, center, coreRadius, 24, 250, 255, 255,
                    clampAlpha(232.0f * corePresence), age * 0.2f);
            this.drawCameraDisc(stack, core, center, coreRadius * 0.52f, 18, 255, 255, 255,
                    clampAlpha(255.0f * corePresence), -age * 0.28f);
            drawCameraQuad(stack, buffers.getBuffer(HALO_RENDER), center,
                    coreRadius * 1.72f, coreRadius * 1.72f, age * 105.0f, 112, 216, 255,
                    clampAlpha(64.0f * corePresence));
        }

        /**
         * Builds concentric camera-facing bands, at least 4 with at least 24 segments each, in a
         * pushed pose at center. A darker blue rim band from 0.86 to 1.045 radius follows. Bands
         * toward the rim shift to deeper blue and gain alpha.
         */
        private void renderOrbLens(MatrixStack stack, IVertexBuilder v, Vector3d center, float radius, int segments,
                int rings, float alpha, float charge, float age) {
            if (alpha <= 0.01f || radius <= 0.01f)
                return;
            stack.func_227860_a_();
            stack.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
            stack.func_227863_a_(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
            MatrixStack.Entry matrix = stack.func_227866_c_();
            Matrix4f pose = matrix.func_227870_a_();
            Matrix3f normal = matrix.func_227872_b_();
            int seg = Math.max(24, segments);
            int ringCount = Math.max(4, rings);
            for (int ring = 0; ring < ringCount; ++ring) {
                float inner = (float) ring / (float) ringCount;
                float outer = (float) (ring + 1) / (float) ringCount;
                float mid = (inner + outer) * 0.5f;
                // Example with 4 bands: the outermost has mid 0.875, rim about 0.80 and shell
                // about 0.22, which gives red 34 and green 165.
                float rim = smoothStep(0.56f, 1.0f, mid);
                float shell = smoothStep(0.82f, 1.0f, mid);
                float coreInfluence = (1.0f - Math.abs(mid - 0.5f) * 2.0f) * 0.4f;
                int red = Math.round(74.0f + -50.0f * rim);
                int green = Math.round(228.0f + -78.0f * rim);
                int blue = 255;
                int ringAlpha = clampAlpha(
                        (16.0f + coreInfluence * 36.0f + rim * 66.0f + shell * (48.0f + charge * 18.0f)) * alpha);
                this.renderCameraAnnulus(v, pose, normal, inner * radius, outer * radius, seg, red, green, blue,
                        ringAlpha, age * 0.025f + (float) ring * 0.071f);
            }
            this.renderCameraAnnulus(v, pose, normal, radius * 0.86f, radius * 1.045f, seg, 24, 120, 255,
                    clampAlpha((102.0f + charge * 22.0f) * alpha), age * 0.04f);
            stack.func_227865_b_();
        }

        /**
         * Filled disc, drawn as an annulus with inner radius 0, in a pushed camera-facing pose at
         * center, using at least 12 segments.
         */
        private void drawCameraDisc(MatrixStack stack, IVertexBuilder v, Vector3d center, float radius, int segments,
                int red, int green, int blue, int alpha, float uvScroll) {
            if (alpha <= 0 || radius <= 0.001f)
                return;
            stack.func_227860_a_();
            stack.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
            stack.func_227863_a_(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
            MatrixStack.Entry matrix = stack.func_227866_c_();
            Matrix4f pose = matrix.func_227870_a_();
            Matrix3f normal = matrix.func_227872_b_();
            int seg = Math.max(12, segments);
            this.renderCameraAnnulus(v, pose, normal, 0.0f, radius, seg, red, green, blue, alpha, uvScroll);
            stack.func_227865_b_();
        }

        /**
         * One quad per segment between the inner and outer circles, in the pose's XY plane at z =
         * 0. Inner and outer vertices at the same angle share a UV on a circle of radius 0.5
         * around (0.5, 0.5), so the texture changes around the ring but not across it. With inner
         * 0, the two inner corners meet and each quad becomes a wedge.
         */
        private void renderCameraAnnulus(IVertexBuilder v, Matrix4f pose, Matrix3f normal, float inner, float outer,
                int segments, int red, int green, int blue, int alpha, float uvScroll) {
            if (alpha <= 0 || outer <= 0.001f)
                return;
            for (int segment = 0; segment < segments; ++segment) {
                float a0 = (float) segment * 6.2831855f / (float) segments;
                float a1 = (float) (segment + 1) * 6.2831855f / (float) segments;
                float c0 = MathHelper.func_76134_b(a0);
                float s0 = MathHelper.func_76126_a(a0);
                float c1 = MathHelper.func_76134_b(a1);
                float s1 = MathHelper.func_76126_a(a1);
                vertex(v, pose, normal, c0 * inner, s0 * inner, 0.0f,
                        0.5f + c0 * 0.5f + uvScroll, 0.5f + s0 * 0.5f, red, green, blue, alpha);
                vertex(v, pose, normal, c1 * inner, s1 * inner, 0.0f,
                        0.5f + c1 * 0.5f + uvScroll, 0.5f + s1 * 0.5f, red, green, blue, alpha);
                vertex(v, pose, normal, c1 * outer, s1 * outer, 0.0f,
                        0.5f + c1 * 0.5f + uvScroll, 0.5f + s1 * 0.5f, red, green, blue, alpha);
                vertex(v, pose, normal, c0 * outer, s0 * outer, 0.0f,
                        0.5f + c0 * 0.5f + uvScroll, 0.5f + s0 * 0.5f, red, green, blue, alpha);
            }
        }

        /**
         * Spiral strands that converge on center while the orb gathers. emptiness receives charge
         * from the caller: tension falls as it grows, entryPhase is 1 at 0 and reaches 0 at 0.48,
         * and closing tightens the spiral only above 0.72. Returns at emptiness 0.995 or presence
         * 0.025.
         */
        private void renderFormationStrands(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack,
                IRenderTypeBuffer buffers, Vector3d center, Vector3d forward, Vector3d right, Vector3d up, float age,
                float emptiness, float radius, int quality, float presence) {
            if (emptiness >= 0.995f || presence <= 0.025f)
                return;
            IVertexBuilder v = buffers.getBuffer(THREAD_RENDER);
            int strands = quality == 0 ? 10 : quality == 1 ? 7 : 4;
            float tension = 1.0f - emptiness;
            float progress = easeOut(emptiness);
            float entryPhase = MathHelper.func_76131_a((0.48f - emptiness) / 0.48f, 0.0f, 1.0f);
            float closing = MathHelper.func_76131_a((emptiness - 0.72f) / 0.28f, 0.0f, 1.0f);
            for (int strand = 0; strand < strands; ++strand) {
                float phase = (float) entity.getVisualSeed() * 0.021f + (float) strand * 5.73f;
                float start = (float) strand / (float) Math.max(1, strands);
                float side = strand % 2 == 0 ? 1.0f : -0.72f;
                float angle0 = phase + start * 6.2831855f + age * (0.34f + emptiness * 0.92f) * side;
                Vector3d previous = null;
                int samples = quality == 0 ? 10 : 8;
                for (int step = 0; step <= samples; ++step) {
                    float t = (float) step / (float) samples;
                    float inward = 1.0f - t;
                    float angle = angle0 + side * t * (3.7f + tension * 1.75f + closing * 1.2f);
                    // At charge 0.24 (entryPhase 0.5, progress about 0.42), spread starts at 0.24
                    // + 2.2 + 0.35 − 0.26 ≈ 2.53 radii and shrinks to 0.24 radii at the strand's
                    // inner end.
                    float spread = radius
                            * (0.24f + inward * (2.2f + entryPhase * 0.7f - progress * 0.62f));
                    float bow = MathHelper.func_76126_a(phase * 0.9f + t * 5.0f + age * 0.23f) * radius
                            * (0.22f + entryPhase * 0.24f) * inward;
                    float depth = MathHelper.func_76126_a(phase + t * 4.4f + age * 0.18f) * radius * 0.11f
                            * inward;
                    // Points sit back along −forward by 0.1, plus up to 0.36 more at the outer
                    // end, so the outer ends lie further back than the inner ends.
                    Vector3d pos = center
                            .func_178787_e(right.func_186678_a(MathHelper.func_76134_b(angle) * spread))
                            .func_178787_e(up.func_186678_a(MathHelper.func_76126_a(angle) * spread + bow))
                            .func_178787_e(forward
                                    .func_186678_a(depth - (0.1 + inward * (0.18 + entryPhase * 0.18))));
                    if (previous != null) {
                        float thickness = MathHelper.func_76131_a(1.0f - t * 0.82f, 0.0f, 1.0f);
                        float width = radius * (0.014f + 0.024f * inward) * (0.7f + entryPhase * 0.24f);
                        // Alpha fades toward the inner end (thickness from 1 to 0.18) and with
                        // falling tension. Each step draws a wide blue ribbon and a thin pale one
                        // on top at 46% of its alpha.
                        int alpha = clampAlpha(
                                (34.0f + 22.0f * entryPhase) * thickness * tension * presence);
                        this.drawRibbon(stack, v, previous, pos, width, 38, 165, 255, alpha, forward,
                                t * 0.35f + age * 0.025f);
                        this.drawRibbon(stack, v, previous, pos, width * 0.28f, 202, 246, 255,
                                clampAlpha((float) alpha * 0.46f), forward, t * 0.55f);
                    }
                    previous = pos;
                }
            }
        }

        /**
         * gather is 1 up to progress 0.56 and 0 at 0.98. While it is above 0.025, 5 arms (3 at
         * detail 2) curve from 1.75 radii in to about 0.93. ready rises from progress 0.72 and
         * adds a ring and surface seep at a fixed absolute size around 0.31.
         */
        private void renderWindmillAura(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack,
                IRenderTypeBuffer buffers, Vector3d center, Vector3d forward, Vector3d right, Vector3d up, float age,
                float radius, float progress, int quality, float presence) {
            IVertexBuilder v = buffers.getBuffer(THREAD_RENDER);
            float gather = MathHelper.func_76131_a((0.98f - progress) / 0.42f, 0.0f, 1.0f);
            int arms = quality == 2 ? 3 : 5;
            if (gather > 0.025f) {
                for (int arm = 0; arm < arms; ++arm) {
                    float direction = arm % 2 == 0 ? 1.0f : -0.85f;
                    float phase = (float) entity.getVisualSeed() * 0.017f + (float) arm * 1.73f;
                    float base = phase + (float) arm * 6.2831855f / (float) arms
                            + age * (0.54f + 0.12f * direction);
                    Vector3d previous = null;
                    int samples = quality == 0 ? 7 : 5;
                    for (int step = 0; step <= samples; ++step) {
                        float t = (float) step / (float) samples;
                        float angle = base + direction * t * (1.45f + gather * 0.9f);
                        float distance = radius
                                * (1.75f - t * 0.82f + 0.09f * MathHelper.func_76126_a(phase + age * 0.31f + t * 3.4f));
                        Vector3d pos = center
                                .func_178787_e(right.func_186678_a(MathHelper.func_76134_b(angle) * distance))
                                .func_178787_e(up.func_186678_a(MathHelper.func_76126_a(angle) * distance))
                                .func_178788_d(forward.func_186678_a((0.28f - t * 0.22f) * gather));
                        if (previous != null) {
                            float width = radius * (0.018f + 0.018f * (1.0f - t));
                            this.drawRibbon(stack, v, previous, pos, width, 70, 205, 255,
                                    clampAlpha((115.0f - t * 36.0f) * gather * presence),
                                    forward, t);
                        }
                        previous = pos;
                    }
                }
            }
            float ready = MathHelper.func_76131_a((progress - 0.72f) / 0.28f, 0.0f, 1.0f) * presence;
            if (ready > 0.025f) {
                float ringRadius = 0.31f * (0.96f + 0.025f * MathHelper.func_76126_a(age * 1.4f));
                this.drawRing(stack, v, center, right, up, ringRadius * 1.08f, 0.009f, 145, 232, 255,
                        clampAlpha(58.0f * ready));
                this.renderSurfaceSeep(entity, stack, v, center, forward, right, up, age, ringRadius, quality, ready);
            }
        }

		/**
		 * Short outward wisps rooted at 0.86 to 1.02 of rr from c, each leaning up to ±0.26 along
		 * forward. Each reaches 0.075 to 0.235 further out, with a tip that sways sideways. Widths
		 * are absolute (0.0045 to 0.0105), not scaled by rr.
		 */
		private void renderSurfaceSeep(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack, IVertexBuilder vb, Vector3d c, Vector3d forward, Vector3d right, Vector3d up, float age, float rr, int lod, float mix) {
			int wisps = lod == 0 ? 18 : lod == 1 ? 11 : 6;
			for (int i = 0; i < wisps; i++) {
				float seed = entity.getVisualSeed() * 0.031f + i * 4.37f;
				float angle = seed + age * (0.48f + 0.36f * hash01(seed + 8.0f));
				float rootAngle = -0.58f + 1.16f * hash01(seed + 2.0f);
				Vector3d base = safeNormalize(right.func_186678_a(MathHelper.func_76134_b(angle)).func_178787_e(up.func_186678_a(MathHelper.func_76126_a(angle))).func_178787_e(forward.func_186678_a(rootAngle * 0.45f)), up);
				Vector3d tangent = safeNormalize(up.func_72431_c(base).func_178787_e(right.func_186678_a(MathHelper.func_76126_a(seed + age) * 0.25f)), right);
				Vector3d s = c.func_178787_e(base.func_186678_a(rr * (0.86f + 0.16f * hash01(seed + 3.0f))));
				Vector3d e = s.func_178787_e(base.func_186678_a(0.075 + 0.16 * hash01(seed + 5.0f))).func_178787_e(tangent.func_186678_a(MathHelper.func_76126_a(seed + age * 1.7f) * 0.07));
				float width = 0.0045f + 0.0060f * hash01(seed + 12.0f);
				drawRibbon(stack, vb, s, e, width, 82, 205, 255, clampAlpha((54.0f + 42.0f * hash01(seed + 16.0f)) * mix), forward, hash01(seed + 1.0f));
			}
		}

		private void renderDenseScribbleFill(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack, IRenderTypeBuffer buffer, Vector3d c, Vector3d forward, Vector3d right, Vector3d up, float age, float rr, int lod, float mix) {
			// Returns for small mix or rr. The two dense layers use 94, 64 or 34 lines and the
			// soft inner layer 54, 34 or 18. seedBase shifts by a fixed amount for each layer so
			// the layers differ.
			if (mix <= 0.025f || rr <= 0.04f) return;
			IVertexBuilder scribble = buffer.getBuffer(SCRIBBLE_RENDER);
			int lines = lod == 0 ? 94 : lod == 1 ? 64 : 34;
			int softLines = lod == 0 ? 54 : lod == 1 ? 34 : 18;
			float seedBase = entity.getVisualSeed() * 0.011f;

			// Three scribble depths with a slight offset and rotation: front body, mid relief and inner shadow.
			renderCameraScribbleLayer(stack, scribble, c, rr * 0.99f, lines, age, seedBase, mix, -rr * 0.16f, 1.00f, 1.00f, 0.0f, 222, 252, 255);
			renderCameraScribbleLayer(stack, scribble, c, rr * 0.93f, lines, age, seedBase + 31.7f, mix, rr * 0.03f, 0.93f, 0.82f, 34.0f, 188, 246, 255);
			renderCameraScribbleLayer(stack, scribble, c, rr * 0.82f, softLines, age, seedBase + 68.2f, mix, rr * 0.18f, 0.84f, 0.58f, -28.0f, 240, 255, 255);

			// Tilted thread layers break up the flat camera-facing rings.
			IVertexBuilder thread = buffer.getBuffer(THREAD_RENDER);
			renderTiltedScribbleLayer(stack, thread, c, forward, right, up, rr * 0.95f, lod == 0 ? 34 : lod == 1 ? 22 : 12, age, seedBase + 101.0f, mix * 0.62f, 0);
			renderTiltedScribbleLayer(stack, thread, c, forward, right, up, rr * 0.88f, lod == 0 ? 28 : lod == 1 ? 18 : 9, age, seedBase + 151.0f, mix * 0.48f, 1);
		}

		/**
		 * Each line is a short polyline of 3 to 7 points in a pushed camera-facing pose, spun
		 * about its local z axis; hash01(seedBase + 9) fixes the spin direction for the whole
		 * layer. Points outside the disc of radius R are pulled onto its edge, and each segment
		 * uses the lower fade of its two ends.
		 */
		private void renderCameraScribbleLayer(MatrixStack stack, IVertexBuilder vb, Vector3d c, float rr, int lines, float age, float seedBase, float mix, float depth, float radialScale, float alphaScale, float zDegrees, int r, int g, int b) {
			if (lines <= 0 || mix <= 0.0f) return;
			stack.func_227860_a_();
			stack.func_227861_a_(c.field_72450_a, c.field_72448_b, c.field_72449_c);
			stack.func_227863_a_(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
			stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(zDegrees + age * 8.0f * (hash01(seedBase + 9.0f) > 0.5f ? 1.0f : -1.0f)));
			MatrixStack.Entry entry = stack.func_227866_c_();
			Matrix4f mat = entry.func_227870_a_();
			Matrix3f nrm = entry.func_227872_b_();
			float R = rr * radialScale;
			for (int i = 0; i < lines; i++) {
				float seed = seedBase + i * 3.91f;
				int segs = 2 + (i % 5);
				float m = R * (0.15f + 0.82f * hash01(seed + 12.4f));
				float angle0 = seed + age * (1.05f + hash01(seed + 5.0f) * 2.25f) * (i % 2 == 0 ? 1.0f : -1.0f);
				float angleSpan = 0.52f + 2.5f * hash01(seed + 41.7f);
				float skew = -0.30f + 0.60f * hash01(seed + 6.3f);
				float prevX = 0, prevY = 0, prevFade = 0;
				boolean hasPrev = false;
				for (int s = 0; s <= segs; s++) {
					float t = (float) s / (float) segs;
					float u = t - 0.5f;
					float angle = angle0 + u * angleSpan + MathHelper.func_76126_a(seed + age * 1.15f + t * 5.2f) * 0.20f;
					float local = m * (0.84f + 0.19f * MathHelper.func_76126_a(seed * 2.2f + age * 1.55f + t * 4.1f));
					float x = MathHelper.func_76134_b(angle) * local + MathHelper.func_76126_a(seed * 0.77f + age * 0.70f) * R * skew * 0.18f;
					float y = MathHelper.func_76126_a(angle * (0.78f + 0.26f * hash01(seed + 8.0f))) * local + u * R * (0.07f + 0.17f * hash01(seed + 19.0f));
					float d2 = x * x + y * y;
					// Clamp example: with R 0.3, the point (0.3, 0.4) has d2 0.25, so k = 0.3 /
					// 0.5 = 0.6 and the point becomes (0.18, 0.24).
					if (d2 > R * R) {
						float k = R / MathHelper.func_76129_c(d2);
						x *= k;
						y *= k;
						d2 = x * x + y * y;
					}
					// circularEdgeFade is 1 inside 0.78 R and 0 at R, so points clamped onto the
					// edge get zero alpha.
					float fade = circularEdgeFade(d2, R);
					if (hasPrev) {
						float width = Math.max(rr * (0.0068f + 0.0062f * hash01(seed + 23.0f)), 0.0030f);
						int alpha = clampAlpha((118.0f + 102.0f * hash01(seed + 77.0f)) * mix * alphaScale * Math.min(prevFade, fade));
						drawCameraSpaceRibbonDepth(vb, mat, nrm, prevX, prevY, x, y, depth, width, r, g, b, alpha, t + age * 0.022f);
					}
					prevX = x;
					prevY = y;
					prevFade = fade;
					hasPrev = true;
				}
			}
			stack.func_227865_b_();
		}

		/**
		 * Like the camera layer, but on a plane tilted from forward by the seed, with du and dv
		 * spanning it. Layer 0 sits 0.12 rr behind c and layer 1 sits 0.15 rr in front. Each point
		 * is clamped to a disc of 0.90 or 0.78 rr in the plane and then to a sphere of 0.985 rr
		 * around c.
		 */
		private void renderTiltedScribbleLayer(MatrixStack stack, IVertexBuilder vb, Vector3d c, Vector3d forward, Vector3d right, Vector3d up, float rr, int lines, float age, float seedBase, float mix, int layer) {
			Vector3d normal = safeNormalize(forward.func_186678_a(0.62).func_178787_e(right.func_186678_a(MathHelper.func_76126_a(seedBase + layer) * 0.46)).func_178787_e(up.func_186678_a(MathHelper.func_76134_b(seedBase * 0.7f + layer) * 0.34)), forward);
			Vector3d du = safeNormalize(up.func_72431_c(normal), right);
			Vector3d dv = safeNormalize(normal.func_72431_c(du), up);
			Vector3d center = c.func_178787_e(normal.func_186678_a((layer == 0 ? -0.12 : 0.15) * rr));
			float R = rr * (layer == 0 ? 0.90f : 0.78f);
			for (int i = 0; i < lines; i++) {
				float seed = seedBase + i * 4.23f;
				int segs = 3 + (i % 4);
				float m = R * (0.20f + 0.74f * hash01(seed + 12.4f));
				float angle0 = seed + age * (0.82f + hash01(seed + 5.0f) * 1.85f) * (i % 2 == 0 ? 1.0f : -1.0f);
				float angleSpan = 0.68f + 2.1f * hash01(seed + 41.7f);
				Vector3d prev = null;
				float prevFade = 0f;
				for (int s = 0; s <= segs; s++) {
					float t = (float) s / (float) segs;
					float u = t - 0.5f;
					float angle = angle0 + u * angleSpan + MathHelper.func_76126_a(seed + age + t * 4.8f) * 0.18f;
					float local = m * (0.82f + 0.20f * MathHelper.func_76126_a(seed * 1.9f + age * 1.3f + t * 4.0f));
					float x = MathHelper.func_76134_b(angle) * local;
					float y = MathHelper.func_76126_a(angle * (0.86f + 0.18f * hash01(seed + 8.0f))) * local + u * R * 0.14f;
					float d2 = x * x + y * y;
					if (d2 > R * R) {
						float k = R / MathHelper.func_76129_c(d2);
						x *= k;
						y *= k;
						d2 = x * x + y * y;
					}
					float fade = circularEdgeFade(d2, R);
					Vector3d cur = center.func_178787_e(du.func_186678_a(x)).func_178787_e(dv.func_186678_a(y));
					cur = clampToSphere(c, cur, rr * 0.985f);
					if (prev != null) {
						float width = Math.max(rr * (0.0065f + 0.0048f * hash01(seed + 23.0f)), 0.0028f);
						int alpha = clampAlpha((94.0f + 72.0f * hash01(seed + 77.0f)) * mix * Math.min(prevFade, fade));
						drawRibbon(stack, vb, prev, cur, width, 190, 248, 255, alpha, normal, t + age * 0.020f);
					}
					prev = cur;
					prevFade = fade;

				}
			}
		}

		private void renderSphericalInternalStrands(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack, IRenderTypeBuffer buffer, Vector3d c, Vector3d forward, Vector3d right, Vector3d up, float age, float rr, int lod, float mix) {
			// Returns for small mix or rr. Counts by detail level are 96/62/30 volume fibres,
			// 38/24/12 core strands and 28/18/9 surface arcs, all written into the thread buffer
			// with clip radii of 0.955, 0.91 and 0.985 rr.
			if (mix <= 0.025f || rr <= 0.04f) return;

			IVertexBuilder vb = buffer.getBuffer(THREAD_RENDER);

			int volumeLines = lod == 0 ? 96 : lod == 1 ? 62 : 30;
			int coreLines = lod == 0 ? 38 : lod == 1 ? 24 : 12;
			int surfaceLines = lod == 0 ? 28 : lod == 1 ? 18 : 9;

			// 1) Fibers crossing the volume: curved strands from the interior towards the outer shell.
			for (int i = 0; i < volumeLines; i++) {
				float seed = entity.getVisualSeed() * 0.011f + i * 3.91f;
				// Start, end and twirl directions use different seed and index offsets, so a
				// strand's three directions differ from one another.
				Vector3d startDir = sphericalDirection(right, up, forward, seed + 1.2f, i);
				Vector3d endDir = sphericalDirection(right, up, forward, seed + 17.6f, i + 31);
				Vector3d twirl = sphericalDirection(right, up, forward, seed + 43.4f, i + 79);
				float inner = rr * (0.11f + 0.33f * hash01(seed + 8.0f));
				float outer = rr * (0.38f + 0.55f * hash01(seed + 19.0f));
				float coil = MathHelper.func_76126_a(seed + age * (0.34f + hash01(seed + 4.0f) * 0.36f)) * rr * 0.10f;
				Vector3d p0 = c.func_178787_e(startDir.func_186678_a(inner)).func_178787_e(twirl.func_186678_a(coil));
				Vector3d p3 = c.func_178787_e(endDir.func_186678_a(outer)).func_178788_d(twirl.func_186678_a(coil * 0.35f));
				Vector3d p1 = c.func_178787_e(startDir.func_186678_a(rr * (0.24f + 0.20f * hash01(seed + 27.0f)))).func_178787_e(twirl.func_186678_a(rr * (0.08f + 0.12f * hash01(seed + 2.0f))));
				Vector3d p2 = c.func_178787_e(endDir.func_186678_a(rr * (0.30f + 0.32f * hash01(seed + 33.0f)))).func_178788_d(twirl.func_186678_a(rr * (0.07f + 0.12f * hash01(seed + 5.0f))));
				float width = Math.max(rr * (0.0046f + 0.0042f * hash01(seed + 23.0f)), 0.0024f);
				int alpha = clampAlpha((74.0f + 82.0f * hash01(seed + 77.0f)) * mix);
				drawClippedBezierStrand(stack, vb, c, p0, p1, p2, p3, rr * 0.955f, 6 + i % 4, width, width * 0.44f, 196, 246, 255, alpha, forward, seed, age);
			}

			// 2) Dense internal network near the core.
			for (int i = 0; i < coreLines; i++) {
				float seed = entity.getVisualSeed() * 0.017f + i * 5.17f;
				Vector3d startDir = sphericalDirection(right, up, forward, seed + 6.7f, i + 97);
				Vector3d endDir = sphericalDirection(right, up, forward, seed + 27.9f, i + 153);
				Vector3d side = sphericalDirection(right, up, forward, seed + 61.2f, i + 211);
				Vector3d p0 = c.func_178787_e(startDir.func_186678_a(rr * (0.03f + 0.12f * hash01(seed + 3.0f))));
				Vector3d p3 = c.func_178787_e(endDir.func_186678_a(rr * (0.28f + 0.28f * hash01(seed + 13.0f))));
				Vector3d p1 = c.func_178787_e(side.func_186678_a(rr * (0.15f + 0.13f * hash01(seed + 29.0f)))).func_178787_e(startDir.func_186678_a(rr * 0.06f));
				Vector3d p2 = c.func_178788_d(side.func_186678_a(rr * (0.12f + 0.10f * hash01(seed + 31.0f)))).func_178787_e(endDir.func_186678_a(rr * 0.18f));
				float width = Math.max(rr * (0.0060f + 0.0040f * hash01(seed + 9.0f)), 0.0030f);
				int alpha = clampAlpha((92.0f + 76.0f * hash01(seed + 73.0f)) * mix);
				drawClippedBezierStrand(stack, vb, c, p0, p1, p2, p3, rr * 0.91f, 5 + i % 3, width, width * 0.38f, 224, 252, 255, alpha, forward, seed, age);
			}

			// 3) Arcs near the surface, on planes that turn with age.
			for (int i = 0; i < surfaceLines; i++) {
				float seed = entity.getVisualSeed() * 0.023f + i * 4.79f;
				Vector3d axis0 = sphericalDirection(right, up, forward, seed + age * 0.09f, i + 301);
				Vector3d side = safeNormalize(axis0.func_72431_c(up), right);
				Vector3d side2 = safeNormalize(axis0.func_72431_c(side), forward);
				float loopAngle = seed + age * (0.5f + 0.45f * hash01(seed + 15.0f));
				float loopSpan = 0.62f + 1.45f * hash01(seed + 41.0f);
				float loopR = rr * (0.70f + 0.23f * hash01(seed + 11.0f));
				Vector3d p0 = c.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(loopAngle) * loopR)).func_178787_e(side2.func_186678_a(MathHelper.func_76126_a(loopAngle) * loopR)).func_178787_e(axis0.func_186678_a(rr * 0.18f));
				Vector3d p3 = c.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(loopAngle + loopSpan) * loopR)).func_178787_e(side2.func_186678_a(MathHelper.func_76126_a(loopAngle + loopSpan) * loopR)).func_178787_e(axis0.func_186678_a(rr * 0.12f));
				Vector3d p1 = c.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(loopAngle + loopSpan * 0.32f) * loopR)).func_178787_e(side2.func_186678_a(MathHelper.func_76126_a(loopAngle + loopSpan * 0.32f) * loopR)).func_178787_e(axis0.func_186678_a(rr * 0.26f));
				Vector3d p2 = c.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(loopAngle + loopSpan * 0.72f) * loopR)).func_178787_e(side2.func_186678_a(MathHelper.func_76126_a(loopAngle + loopSpan * 0.72f) * loopR)).func_178787_e(axis0.func_186678_a(rr * 0.20f));
				float width = Math.max(rr * (0.0068f + 0.0048f * hash01(seed + 21.0f)), 0.0032f);
				int alpha = clampAlpha((82.0f + 58.0f * hash01(seed + 90.0f)) * mix);
				drawClippedBezierStrand(stack, vb, c, p0, p1, p2, p3, rr * 0.985f, 7 + i % 4, width, width * 0.30f, 150, 236, 255, alpha, forward, seed, age);
			}
		}

		/**
		 * Samples the cubic at samples + 1 points (samples is raised to at least 3, and below 1
		 * nothing is drawn) and clamps each point to clipRadius around center. It then builds the
		 * same side-offset quads as drawSampledRibbon. Width pulses between 0.72 and 1 along the
		 * strand, and alpha drops by up to 18% toward the end.
		 */
		private static void drawClippedBezierStrand(MatrixStack stack, IVertexBuilder vb, Vector3d center, Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, float clipRadius, int samples, float w0, float w1, int r, int g, int b, int a, Vector3d fallbackNormal, float seed, float age) {
			if (a <= 0 || samples < 1) return;
			samples = Math.max(3, samples);
			Vector3d[] pts = new Vector3d[samples + 1];
			Vector3d[] sides = new Vector3d[samples + 1];
			float[] widths = new float[samples + 1];
			int[] alphas = new int[samples + 1];
			for (int i = 0; i <= samples; i++) {
				float t = (float) i / (float) samples;
				float pulse = 0.72f + 0.28f * MathHelper.func_76126_a(seed + age * 1.28f + t * (float) Math.PI);
				pts[i] = clampToSphere(center, cubicBezier(p0, p1, p2, p3, t), clipRadius);
				widths[i] = (w0 + (w1 - w0) * t) * pulse;
				float localAlpha = 0.70f + 0.30f * MathHelper.func_76126_a(seed * 0.7f + age * 0.82f + t * 5.8f);
				alphas[i] = clampAlpha(a * localAlpha * (1.0f - 0.18f * t));
			}
			for (int i = 0; i <= samples; i++) {
				Vector3d before = pts[Math.max(0, i - 1)];
				Vector3d after = pts[Math.min(samples, i + 1)];
				Vector3d tangent = safeNormalize(after.func_178788_d(before), new Vector3d(0, 1, 0));
				Vector3d radial = safeNormalize(pts[i].func_178788_d(center), fallbackNormal);
				Vector3d side = safeNormalize(tangent.func_72431_c(radial), fallbackNormal);
				sides[i] = side.func_186678_a(widths[i]);
			}
			MatrixStack.Entry entry = stack.func_227866_c_();
			Matrix4f mat = entry.func_227870_a_();
			Matrix3f nrm = entry.func_227872_b_();
			for (int i = 1; i <= samples; i++) {
				int av = clampAlpha((alphas[i - 1] + alphas[i]) * 0.5f);
				if (av <= 0 || pts[i - 1].func_72436_e(pts[i]) < 1.0E-7) continue;
				float u0 = (float) (i - 1) / (float) samples + age * 0.018f;
				float u1 = (float) i / (float) samples + age * 0.018f;
				put(vb, mat, nrm, pts[i - 1].func_178788_d(sides[i - 1]), 0f, 1f + u0, r, g, b, av);
				put(vb, mat, nrm, pts[i].func_178788_d(sides[i]), 1f, 1f + u1, r, g, b, av);
				put(vb, mat, nrm, pts[i].func_178787_e(sides[i]), 1f, u1, r, g, b, av);
				put(vb, mat, nrm, pts[i - 1].func_178787_e(sides[i - 1]), 0f, u0, r, g, b, av);
			}
		}

		/**
		 * Bernstein form: the weights (1−t)³, 3(1−t)²t, 3(1−t)t² and t³ sum to 1. At t = 0.5 they
		 * are 0.125, 0.375, 0.375 and 0.125, so the midpoint leans toward the control points.
		 */
		private static Vector3d cubicBezier(Vector3d start, Vector3d control1, Vector3d control2, Vector3d end, float t) {
			float inv = 1.0F - t;
			double w0 = inv * inv * inv;
			double w1 = 3.0F * inv * inv * t;
			double w2 = 3.0F * inv * t * t;
			double w3 = t * t * t;
			return start.func_186678_a(w0).func_178787_e(control1.func_186678_a(w1)).func_178787_e(control2.func_186678_a(w2)).func_178787_e(end.func_186678_a(w3));
		}

		/**
		 * Direction in the right/up/forward frame. The component along up is hashed into [−0.92,
		 * 0.92], and the ring radius sqrt(1 − z²) keeps the result at unit length, so no direction
		 * lies within about 23 degrees of ±up. The index spreads successive directions around the
		 * axis.
		 */
		private static Vector3d sphericalDirection(Vector3d right, Vector3d up, Vector3d forward, float seed, int index) {
			float z = -0.92F + 1.84F * hash01(seed + index * 0.37F + 1.7F);
			float radial = MathHelper.func_76129_c(Math.max(0.0F, 1.0F - z * z));
			float angle = seed + index * 2.3999631F + hash01(seed + 9.1F) * 0.72F;
			return safeNormalize(right.func_186678_a(MathHelper.func_76134_b(angle) * radial).func_178787_e(up.func_186678_a(z)).func_178787_e(forward.func_186678_a(MathHelper.func_76126_a(angle) * radial)), up);
		}

		/**
		 * Flat ribbon in the pose's XY plane at z = 0. sx, sy is the segment direction turned a
		 * quarter turn and scaled by invLen and width. Zero alpha and segments shorter than about
		 * 0.0003 are skipped.
		 */
		private void drawCameraSpaceRibbon(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, float x0, float y0, float x1, float y1, float width, int r, int g, int b, int a, float uvShift) {
			if (a <= 0) return;
			float dx = x1 - x0;
			float dy = y1 - y0;
			float lenSq = dx * dx + dy * dy;
			if (lenSq < 0.0000001F) return;
			float invLen = MathHelper.func_226165_i_(lenSq);
			float sx = -dy * invLen * width;
			float sy = dx * invLen * width;
			vertex(vb, matrix, normal, x0 - sx, y0 - sy, 0.0F, 0.0F, 1.0F + uvShift, r, g, b, a);
			vertex(vb, matrix, normal, x1 - sx, y1 - sy, 0.0F, 1.0F, 1.0F + uvShift, r, g, b, a);
			vertex(vb, matrix, normal, x1 + sx, y1 + sy, 0.0F, 1.0F, uvShift, r, g, b, a);
			vertex(vb, matrix, normal, x0 + sx, y0 + sy, 0.0F, 0.0F, uvShift, r, g, b, a);
		}

		/**
		 * Same as drawCameraSpaceRibbon but at depth z, which renderCameraScribbleLayer uses to
		 * separate its layers.
		 */
		private void drawCameraSpaceRibbonDepth(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, float x0, float y0, float x1, float y1, float z, float width, int r, int g, int b, int a, float uvShift) {
			if (a <= 0) return;
			float dx = x1 - x0;
			float dy = y1 - y0;
			float lenSq = dx * dx + dy * dy;
			if (lenSq < 0.0000001F) return;
			float invLen = MathHelper.func_226165_i_(lenSq);
			float sx = -dy * invLen * width;
			float sy = dx * invLen * width;
			vertex(vb, matrix, normal, x0 - sx, y0 - sy, z, 0.0F, 1.0F + uvShift, r, g, b, a);
			vertex(vb, matrix, normal, x1 - sx, y1 - sy, z, 1.0F, 1.0F + uvShift, r, g, b, a);
			vertex(vb, matrix, normal, x1 + sx, y1 + sy, z, 1.0F, uvShift, r, g, b, a);
			vertex(vb, matrix, normal, x0 + sx, y0 + sy, z, 0.0F, uvShift, r, g, b, a);
		}

		/**
		 * 120, 78 or 36 polylines of 4 to 8 points on wobbling ellipses across forward, clamped to
		 * 0.97 radius. They move faster and are wider than renderReferenceDepthStrands, with a
		 * width floor of 0.0035.
		 */
		private void renderInternalLines(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack, IRenderTypeBuffer buffer, Vector3d origin, Vector3d forward, Vector3d right, Vector3d up, float age, float radius, int lod, float presence) {
			if (presence <= 0.025F || radius <= 0.04F) return;
			IVertexBuilder vb = buffer.getBuffer(THREAD_RENDER);
			int lines = lod == 0 ? 120 : lod == 1 ? 78 : 36;
			for (int i = 0; i < lines; i++) {
				float seed = entity.getVisualSeed() * 0.011F + i * 3.91F;
				Vector3d axisA = safeNormalize(right.func_186678_a(MathHelper.func_76134_b(seed)).func_178787_e(up.func_186678_a(MathHelper.func_76126_a(seed))).func_178787_e(forward.func_186678_a(MathHelper.func_76126_a(seed * 1.7F) * 0.45)), right);
				Vector3d axisB = safeNormalize(forward.func_72431_c(axisA), up);
				Vector3d previous = null;
				int segments = 3 + i % 5;
				float localRadius = radius * (0.12F + 0.78F * hash01(seed + 12.4F));
				float arcLength = 0.62F + 2.75F * hash01(seed + 41.7F);
				float speed = (1.45F + hash01(seed + 4.0F) * 2.25F) * (i % 2 == 0 ? 1.0F : -1.0F);
				for (int s = 0; s <= segments; s++) {
					float t = s / (float) segments;
					float angle = seed + t * arcLength + age * speed + MathHelper.func_76126_a(seed + age * 0.9F + t * 5.2F) * 0.16F;
					float wobble = 0.76F + 0.24F * MathHelper.func_76126_a(seed * 2.2F + age * 1.8F + t * 4.1F);
					Vector3d point = origin.func_178787_e(axisA.func_186678_a(MathHelper.func_76134_b(angle) * localRadius * wobble)).func_178787_e(axisB.func_186678_a(MathHelper.func_76126_a(angle * 1.13F) * localRadius * wobble)).func_178787_e(forward.func_186678_a(MathHelper.func_76126_a(angle * 0.7F + seed) * radius * 0.1F));
					point = clampToSphere(origin, point, radius * 0.97F);
					if (previous != null) {
						float lineWidth = Math.max(radius * (0.008F + 0.007F * hash01(seed + 19.0F)), 0.0035F);
						drawRibbon(stack, vb, previous, point, lineWidth, 210, 248, 255, clampAlpha((145.0F + 66.0F * hash01(seed + 77.0F)) * presence), forward, t);
					}
					previous = point;
				}
			}
		}

		/**
		 * State 2: phase is impact × 0.44 and presence rises with smoothStep(0, 0.42, impact), so
		 * impact 0.21 gives 0.5. State 3: phase is dissolve and presence falls from 1 to 0 over
		 * dissolve 0.86..1.
		 */
		private void renderImpact(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack, IRenderTypeBuffer buffer, Vector3d origin, Vector3d forward, Vector3d right, Vector3d up, float age, float impact, float dissolve, int lod) {
			if (entity.getState() != 2 && entity.getState() != 3) return;
			int state = entity.getState();
			if (state == 2) {
				float contact = smoothStep(0.0F, 0.42F, impact);
				renderRasenganCustomImpactMist(entity, stack, buffer, origin, forward, right, up, age, impact * 0.44F, contact, lod);
			} else {
				renderRasenganCustomImpactMist(entity, stack, buffer, origin, forward, right, up, age, dissolve, 1.0F - smoothStep(0.86F, 1.0F, dissolve), lod);
			}
		}

		/**
		 * The shockwave gets the incoming presence unchanged; the mist burst gets presence further
		 * faded as t goes from 0.84 to 1.
		 */
		private void renderRasenganCustomImpactMist(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack, IRenderTypeBuffer buffer, Vector3d origin, Vector3d forward, Vector3d right, Vector3d up, float age, float phase, float presence, int lod) {
			if (presence <= 0.025F) return;
			float t = MathHelper.func_76131_a(phase, 0.0F, 1.0F);
			int seed = entity.getVisualSeed();
			float mist = (1.0F - smoothStep(0.84F, 1.0F, t)) * presence;
			renderRasenganImpactWhiteShockwave(stack, buffer, origin, seed, t, presence, lod);
			renderRasenganImpactMistBurst(stack, buffer, origin, forward, right, up, age, seed, t, mist, lod);
		}

		/**
		 * local is phase / 0.58, and the shell is drawn only while local is strictly between 0 and
		 * 1. The radius expands with a cubic ease-out from 0.34 to 4.49. Phase 0.29 gives local
		 * 0.5, expansion 0.875, a radius of about 3.97 and alpha about 0.29 × presence. In state 2
		 * the phase stops at 0.44, so local peaks near 0.76.
		 */
		private void renderRasenganImpactWhiteShockwave(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d origin, int seed, float phase, float presence, int lod) {
			float local = MathHelper.func_76131_a(phase / 0.58F, 0.0F, 1.0F);
			if (local <= 0.0F || local >= 1.0F || presence <= 0.025F) return;
			float expansion = 1.0F - (float) Math.pow(1.0F - local, 3.0D);
			float pulse = 1.0F + 0.025F * MathHelper.func_76126_a((seed & 255) + local * 5.4F);
			float radius = (0.34F + expansion * 4.15F) * pulse;
			float alpha = (1.0F - smoothStep(0.34F, 1.0F, local)) * presence * 0.34F;
			drawRasenganImpactShockwaveShell(stack, buffer.getBuffer(RASENGAN_IMPACT_SHOCKWAVE_RENDER), origin, radius, alpha, lod);
		}

		/**
		 * Three camera-locked quads: a compact core growing from 0.18 to 0.42, a blue glow growing
		 * from 0.46 to 1.22 (reached at phase 0.74), and a small raised white snap that fades over
		 * phase 0..0.22.
		 */
		private void renderRasenganImpactCustomFlash(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d origin, float age, int seed, float presence, float phase) {
			if (presence <= 0.025F) return;
			float snap = 1.0F - smoothStep(0.0F, 0.22F, phase);
			float compact = 0.18F + 0.24F * easeOut(phase);
			float glow = 0.46F + 0.76F * easeOut(MathHelper.func_76131_a(phase * 1.35F, 0.0F, 1.0F));
			drawCameraLockedQuad(stack, buffer.getBuffer(CORE_RENDER), origin, compact, compact, age * 96.0F + seed * 0.02F, 255, 255, 255, clampAlpha((210.0F + 45.0F * snap) * presence));
			drawCameraLockedQuad(stack, buffer.getBuffer(HALO_RENDER), origin, glow, glow, -age * 42.0F, 114, 226, 255, clampAlpha(156.0F * presence));
			drawCameraLockedQuad(stack, buffer.getBuffer(CORE_RENDER), origin.func_178787_e(new Vector3d(0.0D, 0.018D, 0.0D)), compact * 0.44F, compact * 0.44F, age * -132.0F, 255, 255, 255, clampAlpha(255.0F * snap * presence));
		}

		/**
		 * 214, 142 or 84 steam streaks, each alive over its own window: life is (phase + 0.24 −
		 * delay) divided by 0.34 to 0.42, and a streak is drawn only while life is strictly
		 * between 0 and 1. At phase 0, life already sits around 0.57 to 0.71. Each streak is two
		 * ribbons from near origin to a head far along forward, and every tenth adds a puff quad.
		 */
		private void renderRasenganImpactMistBurst(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d origin, Vector3d forward, Vector3d right, Vector3d up, float age, int seed, float phase, float presence, int lod) {
			if (presence <= 0.025F) return;
			IVertexBuilder steam = buffer.getBuffer(RASENGAN_IMPACT_STEAM_RENDER);
			int particles = lod == 0 ? 214 : lod == 1 ? 142 : 84;
			for (int i = 0; i < particles; i++) {
				float seedValue = seed * 0.013F + i * 2.713F;
				float delay = 0.0008F * (i % 5) + 0.0025F * hash01(seedValue + 1.0F);
				float life = MathHelper.func_76131_a((phase + 0.24F - delay) / (0.34F + 0.08F * hash01(seedValue + 3.0F)), 0.0F, 1.0F);
				if (life <= 0.0F || life >= 1.0F) continue;

				float direction = (i % 2 == 0) ? 1.0F : -1.0F;
				float spiral = seedValue + direction * (life * (6.2F + 3.8F * hash01(seedValue + 5.0F)) + age * 0.22F);
				// radius and pressure grow with easeOut(life). At life 0.7 (easeOut 0.91) with
				// zero hashes, pressure is about 0.76 + 0.91 × 6.8 ≈ 6.95, so the head reaches
				// about 7.8 units ahead.
				float radius = 0.08F + easeOut(life) * (1.05F + 0.82F * hash01(seedValue + 7.0F));
				float pressure = 0.76F + easeOut(life) * (6.8F + 3.65F * hash01(seedValue + 9.0F));
				float forwardBias = 0.90F + 0.54F * hash01(seedValue + 15.0F);
				Vector3d radial = safeNormalize(
						right.func_186678_a(MathHelper.func_76134_b(spiral))
								.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(spiral)))
								.func_178787_e(forward.func_186678_a(0.18D * MathHelper.func_76126_a(seedValue + life * 3.0F))),
						right);
				Vector3d tangent = safeNormalize(radial.func_72431_c(forward).func_186678_a(direction).func_178787_e(up.func_186678_a(0.08D * MathHelper.func_76126_a(seedValue))), up);

				Vector3d head = origin
						.func_178787_e(forward.func_186678_a(pressure + 0.96F * forwardBias))
						.func_178787_e(radial.func_186678_a(radius * (0.44F + 0.34F * hash01(seedValue + 19.0F))))
						.func_178787_e(tangent.func_186678_a(0.06F + 0.14F * MathHelper.func_76126_a(life * (float) Math.PI)));
				Vector3d tail = origin
						.func_178787_e(forward.func_186678_a(0.10F + pressure * 0.13F))
						.func_178787_e(radial.func_186678_a(0.05F + radius * (0.04F + 0.05F * life)))
						.func_178788_d(tangent.func_186678_a(0.07F + 0.11F * life));

				// fade peaks mid-life and falls to 0 over life 0.62..1. Width shrinks from
				// 0.39–0.48 at the start of life toward 0.15–0.24 at its end.
				float fade = (0.42F + 0.58F * MathHelper.func_76126_a(life * (float) Math.PI)) * (1.0F - smoothStep(0.62F, 1.0F, life));
				float width = 0.15F + 0.24F * (1.0F - life) + 0.09F * hash01(seedValue + 11.0F);
				int alpha = clampAlpha((104.0F + 42.0F * hash01(seedValue + 13.0F)) * presence * fade);
				drawRibbon(stack, steam, tail, head, width * 2.80F, 176, 212, 220, clampAlpha(alpha * 0.68F), forward, age * 0.30F + i * 0.09F);
				drawRibbon(stack, steam, tail.func_178787_e(tangent.func_186678_a(0.045D)), head, width * 0.98F, 226, 244, 248, clampAlpha(alpha * 0.42F), forward, age * 0.42F + i * 0.13F);
				if (i % 10 == 0) {
					float size = 0.19F + 0.25F * (1.0F - life) + 0.09F * hash01(seedValue + 17.0F);
					drawCameraLockedQuad(stack, steam, head, size, size, age * 74.0F + seedValue, 206, 228, 234, clampAlpha(alpha * 0.34F));
				}
			}
			renderRasenganImpactForwardJet(stack, steam, origin, forward, right, up, age, seed, phase, presence, lod);
		}

		/**
		 * 150, 96 or 58 forward jets, from just ahead of origin out to 1.7 + easeOut(life) × (8.75
		 * to 11.85) along forward, spreading sideways by up to 0.82. life uses an offset of 0.32
		 * over 0.28 to 0.34, so at phase 0 only jets whose divisor is large enough fall below 1
		 * and draw. Every seventh jet adds a puff quad.
		 */
		private void renderRasenganImpactForwardJet(MatrixStack stack, IVertexBuilder steam, Vector3d origin, Vector3d forward, Vector3d right, Vector3d up, float age, int seed, float phase, float presence, int lod) {
			int jets = lod == 0 ? 150 : lod == 1 ? 96 : 58;
			for (int i = 0; i < jets; i++) {
				float seedValue = seed * 0.029F + i * 3.173F;
				float delay = 0.0015F * (i % 7) + 0.0028F * hash01(seedValue + 2.0F);
				float life = MathHelper.func_76131_a((phase + 0.32F - delay) / (0.28F + 0.06F * hash01(seedValue + 4.0F)), 0.0F, 1.0F);
				if (life <= 0.0F || life >= 1.0F) continue;

				float angle = seedValue + age * 0.24F + life * (1.60F + 1.0F * hash01(seedValue + 6.0F));
				float lateral = (0.05F + 0.82F * easeOut(life)) * (0.36F + 0.64F * hash01(seedValue + 8.0F));
				Vector3d spread = right.func_186678_a(MathHelper.func_76134_b(angle) * lateral)
						.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(angle) * lateral * (0.72F + 0.34F * hash01(seedValue + 10.0F))));
				Vector3d start = origin.func_178787_e(forward.func_186678_a(0.08F + 0.12F * hash01(seedValue + 12.0F))).func_178787_e(spread.func_186678_a(0.10D));
				Vector3d end = origin.func_178787_e(forward.func_186678_a(1.70F + easeOut(life) * (8.75F + 3.10F * hash01(seedValue + 14.0F))))
						.func_178787_e(spread)
						.func_178787_e(up.func_186678_a(0.12D * MathHelper.func_76126_a(seedValue + life * 6.0F)));
				float fade = (1.0F - smoothStep(0.58F, 1.0F, life)) * (0.54F + 0.46F * MathHelper.func_76126_a(life * (float) Math.PI));
				float width = 0.16F + 0.25F * (1.0F - life) + 0.095F * hash01(seedValue + 16.0F);
				int alpha = clampAlpha((118.0F + 46.0F * hash01(seedValue + 18.0F)) * presence * fade);
				drawRibbon(stack, steam, start, end, width * 3.0F, 182, 216, 224, clampAlpha(alpha * 0.62F), forward, age * 0.34F + seedValue);
				drawRibbon(stack, steam, start.func_178787_e(spread.func_186678_a(0.08D)), end, width * 0.90F, 236, 250, 252, clampAlpha(alpha * 0.36F), forward, age * 0.48F + seedValue * 0.7F);
				if (i % 7 == 0) {
					float size = 0.165F + 0.245F * (1.0F - life) + 0.08F * hash01(seedValue + 20.0F);
					drawCameraLockedQuad(stack, steam, end, size, size, age * 82.0F + seedValue, 206, 226, 232, clampAlpha(alpha * 0.30F));
				}
			}
		}

		/**
		 * Full sphere of white quads around center in the caller's pose: 14×56, 11×40 or 8×28 by
		 * detail. Here alpha is a 0..1 fraction, multiplied by 255 and by a latitude factor of
		 * 0.82 to 1, unlike the 0..255 integers the other emitters take.
		 */
		private static void drawRasenganImpactShockwaveShell(MatrixStack stack, IVertexBuilder builder, Vector3d center, float radius, float alpha, int lod) {
			if (radius <= 0.01F || alpha <= 0.003F) return;
			int latitudes = lod == 0 ? 14 : lod == 1 ? 11 : 8;
			int longitudes = lod == 0 ? 56 : lod == 1 ? 40 : 28;
			MatrixStack.Entry entry = stack.func_227866_c_();
			Matrix4f matrix = entry.func_227870_a_();
			Matrix3f normal = entry.func_227872_b_();
			for (int lat = 0; lat < latitudes; lat++) {
				float theta0 = -((float) Math.PI / 2.0F) + (float) Math.PI * lat / latitudes;
				float theta1 = -((float) Math.PI / 2.0F) + (float) Math.PI * (lat + 1) / latitudes;
				float latitudeFade = 0.82F + 0.18F * MathHelper.func_76126_a((lat + 1) * (float) Math.PI / (latitudes + 1));
				for (int lon = 0; lon < longitudes; lon++) {
					float phi0 = 2.0F * (float) Math.PI * lon / longitudes;
					float phi1 = 2.0F * (float) Math.PI * (lon + 1) / longitudes;
					Vector3d corner1 = spherePoint(center, radius, theta0, phi0);
					Vector3d corner2 = spherePoint(center, radius, theta0, phi1);
					Vector3d corner3 = spherePoint(center, radius, theta1, phi1);
					Vector3d corner4 = spherePoint(center, radius, theta1, phi0);
					int cellAlpha = clampAlpha(alpha * latitudeFade * 255.0F);
					put(builder, matrix, normal, corner1, 0.0F, 1.0F, 255, 255, 255, cellAlpha);
					put(builder, matrix, normal, corner2, 1.0F, 1.0F, 255, 255, 255, cellAlpha);
					put(builder, matrix, normal, corner3, 1.0F, 0.0F, 255, 255, 255, cellAlpha);
					put(builder, matrix, normal, corner4, 0.0F, 0.0F, 255, 255, 255, cellAlpha);
				}
			}
		}

		/**
		 * Up to 3 expanding flat rings, staggered by 0.055 in phase, each living over a 0.5 phase
		 * window starting at 0.08. The radius grows from 0.28 to 1.58 (plus 0.28 per ring), the
		 * band thins and the centres move along look. The first ring also gets a tilted ring at
		 * 78% of its radius.
		 */
		private void renderRasenganImpactShockRingParticles(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center,
				Vector3d look, Vector3d right, Vector3d up, int seed, float phase, float alphaScale, int detail) {
			if (alphaScale <= 0.025F) {
				return;
			}

			IVertexBuilder ring = buffer.getBuffer(THREAD_RENDER);
			int rings = detail == 0 ? 3 : detail == 1 ? 2 : 1;

			for (int i = 0; i < rings; i++) {
				float local = MathHelper.func_76131_a((phase - 0.08F - i * 0.055F) / 0.50F, 0.0F, 1.0F);
				if (local <= 0.0F || local >= 1.0F) {
					continue;
				}
				float expand = easeOut(local);
				float radius = 0.28F + expand * (1.30F + i * 0.28F);
				float band = 0.034F + (1.0F - local) * 0.028F + i * 0.006F;
				int alpha = clampAlpha((1.0F - smoothStep(0.52F, 1.0F, local)) * alphaScale * (205.0F - i * 34.0F));
				Vector3d ringCenter = center.func_178787_e(look.func_186678_a(0.020F + expand * (0.18F + i * 0.035F)));
				drawRing(stack, ring, ringCenter, right, up, radius, band, i == 0 ? 255 : 132, i == 0 ? 255 : 230, 255, alpha);
				if (i == 0) {
					drawRasenganImpactTiltedRing(stack, ring, ringCenter, look, right, up, radius * 0.78F,
							band * 0.54F, seed * 0.013F + phase * 320.0F, i + 3, clampAlpha(alpha * 0.58F));
				}
			}
		}

		/**
		 * Helical ribbons around targetCenter, rising from 30–42% of a clamped height below it to
		 * 24–44% above. A height of 0 or less becomes 1.8, and the result is clamped to 1..2.8.
		 * The horizontal axes come from right with its vertical part removed, so the helices stay
		 * upright even when look tilts. A null targetCenter draws nothing.
		 */
		private void renderRasenganImpactWraparoundTurbulence(MatrixStack stack, IRenderTypeBuffer buffer,
				Vector3d targetCenter, float targetHeight, Vector3d look, Vector3d right, Vector3d up,
				float age, int seed, float phase, float alphaScale, int detail) {
			if (alphaScale <= 0.025F || targetCenter == null) {
				return;
			}

			IVertexBuilder soft = buffer.getBuffer(THREAD_SOFT_RENDER);
			IVertexBuilder bright = buffer.getBuffer(THREAD_RENDER);
			IVertexBuilder mote = buffer.getBuffer(CORE_RENDER);
			Vector3d worldUp = new Vector3d(0.0D, 1.0D, 0.0D);
			float targetHeightClamped = MathHelper.func_76131_a(targetHeight <= 0.0F ? 1.8F : targetHeight, 1.0F, 2.8F);

			Vector3d wrapRight = safeNormalize(right.func_178788_d(worldUp.func_186678_a(right.func_72430_b(worldUp))), right);
			Vector3d wrapLook = safeNormalize(worldUp.func_72431_c(wrapRight), look);
			int helixes = detail == 0 ? 9 : detail == 1 ? 6 : 4;

			for (int i = 0; i < helixes; i++) {
				float haloSeed = seed * 0.019F + i * 3.911F;
				float localDelay = 0.026F * (i % 4);
				float local = MathHelper.func_76131_a((phase - localDelay) / 0.58F, 0.0F, 1.0F);
				if (local <= 0.0F || local >= 1.0F) {
					continue;
				}

				float direction = (i % 2 == 0) ? 1.0F : -1.0F;
				// bloom is sin(π·local) with an extra fade over local 0.70..1, so each helix
				// swells and vanishes within its window.
				float bloom = MathHelper.func_76126_a(local * (float) Math.PI) * (1.0F - smoothStep(0.70F, 1.0F, local));
				float angleStart = haloSeed + direction * (age * 0.30F + local * 5.6F);
				float sweep = direction * (3.30F + 1.30F * hash01(haloSeed + 3.0F));
				float radius = 0.36F + 0.18F * hash01(haloSeed + 5.0F);
				float yBottom = -targetHeightClamped * (0.30F + 0.12F * hash01(haloSeed + 7.0F));
				float yTop = targetHeightClamped * (0.24F + 0.20F * hash01(haloSeed + 9.0F));

				Vector3d previous = null;
				int segments = detail == 0 ? 9 : 7;
				for (int s = 0; s <= segments; s++) {
					float t = s / (float) segments;
					float angle = angleStart + sweep * t;
					float y = yBottom + (yTop - yBottom) * t + 0.080F * MathHelper.func_76126_a(t * (float) Math.PI * 2.0F + haloSeed);
					float swell = 0.80F + 0.22F * MathHelper.func_76126_a(haloSeed + t * (float) Math.PI);
					float r = radius * swell;
					Vector3d cur = targetCenter
							.func_178787_e(worldUp.func_186678_a(y))
							.func_178787_e(wrapRight.func_186678_a(MathHelper.func_76134_b(angle) * r))
							.func_178787_e(wrapLook.func_186678_a(MathHelper.func_76126_a(angle) * r));

					if (previous != null) {
						float width = 0.020F + 0.020F * hash01(haloSeed + 11.0F);
						drawRibbon(stack, soft, previous, cur, width * 1.25F, 74, 206, 255,
								clampAlpha(104.0F * alphaScale * bloom), look, age * 0.040F + t);
						drawRibbon(stack, bright, previous, cur, width * 0.32F, 230, 255, 255,
								clampAlpha(132.0F * alphaScale * bloom), look, age * 0.060F + t);
					}
					previous = cur;
				}

				if (i % 2 == 0) {
					Vector3d pos = targetCenter
							.func_178787_e(worldUp.func_186678_a(targetHeightClamped * (-0.20F + 0.42F * hash01(haloSeed + 13.0F))))
							.func_178787_e(wrapRight.func_186678_a(MathHelper.func_76134_b(angleStart + local * 4.2F) * radius))
							.func_178787_e(wrapLook.func_186678_a(MathHelper.func_76126_a(angleStart + local * 4.2F) * radius));
					float size = 0.026F + 0.024F * hash01(haloSeed + 15.0F);
					drawCameraLockedQuad(stack, mote, pos, size, size, age * 92.0F + haloSeed,
							238, 255, 255, clampAlpha(128.0F * alphaScale * bloom));
				}
			}
		}

		/**
		 * Motes start only after phase 0.38, plus up to 0.09 of stagger, and live over 0.56 of
		 * phase, drifting outward from 0.18 to at most 1.28 and forward along look. Every mote
		 * whose index leaves remainder 1 when divided by 3 trails a short ribbon.
		 */
		private void renderRasenganImpactResidualMotes(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center,
				Vector3d look, Vector3d right, Vector3d up, float age, int seed, float phase, float alphaScale, int detail) {
			if (alphaScale <= 0.025F) {
				return;
			}

			IVertexBuilder mote = buffer.getBuffer(CORE_RENDER);
			IVertexBuilder soft = buffer.getBuffer(THREAD_SOFT_RENDER);
			int motes = detail == 0 ? 26 : detail == 1 ? 17 : 10;

			for (int i = 0; i < motes; i++) {
				float moteSeed = seed * 0.023F + i * 4.271F;
				float local = MathHelper.func_76131_a((phase - 0.38F - (i % 6) * 0.018F) / 0.56F, 0.0F, 1.0F);
				if (local <= 0.0F || local >= 1.0F) {
					continue;
				}

				float angle = moteSeed + age * (0.12F + 0.12F * hash01(moteSeed + 2.0F)) + local * (1.8F + hash01(moteSeed + 4.0F));
				float radius = 0.18F + easeOut(local) * (0.68F + 0.42F * hash01(moteSeed + 6.0F));
				Vector3d direction = safeNormalize(right.func_186678_a(MathHelper.func_76134_b(angle))
						.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(angle)))
						.func_178787_e(look.func_186678_a(0.12D * MathHelper.func_76134_b(moteSeed))), right);
				Vector3d pos = center.func_178787_e(direction.func_186678_a(radius))
						.func_178787_e(look.func_186678_a(0.10F + local * (0.42F + 0.30F * hash01(moteSeed + 8.0F))));
				float fade = (1.0F - smoothStep(0.52F, 1.0F, local)) * alphaScale;
				float size = 0.016F + 0.025F * (1.0F - local) + 0.014F * hash01(moteSeed + 10.0F);
				int alpha = clampAlpha((80.0F + 70.0F * hash01(moteSeed + 12.0F)) * fade);
				drawCameraLockedQuad(stack, mote, pos, size, size, age * 74.0F + moteSeed, 220, 252, 255, alpha);
				if (i % 3 == 1) {
					Vector3d tail = pos.func_178788_d(direction.func_186678_a(0.10F + 0.16F * local))
							.func_178788_d(look.func_186678_a(0.050D));
					drawRibbon(stack, soft, tail, pos, size * 0.42F, 90, 214, 255, clampAlpha(alpha * 0.52F), look, age * 0.030F + i);
				}
			}
		}

		/**
		 * Three spheres in a pose translated to center, then two quads outside it. alphaScale
		 * fades from 1 to 0 over fade 0.28..0.92. The core sphere's alpha, (230 × alphaScale +
		 * 112) × targetShow, is capped at 255 at full values and stays at 112 × targetShow once
		 * alphaScale is 0.
		 */
		private void renderRasenganImpactContactBurst(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center,
				float age, int seed, float targetShow, float fade) {
			if (targetShow <= 0.025F) {
				return;
			}

			float alphaScale = 1.0F - smoothStep(0.28F, 0.92F, fade);
			float pulse = 1.0F + 0.080F * MathHelper.func_76126_a(age * 3.40F + (seed & 63));

			stack.func_227860_a_();
			stack.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			drawRasenganTexturedSphere(stack, buffer.getBuffer(CORE_RENDER),
					0.160F * pulse + targetShow * 0.100F, age * 0.55F, seed ^ 0x441,
					0.0F, 0.0F, 255, 255, 255, clampAlpha((230.0F * alphaScale + 112.0F) * targetShow), 0.00012F);
			drawRasenganTexturedSphere(stack, buffer.getBuffer(SPHERE_RENDER),
					0.280F * pulse + targetShow * 0.180F, -age * 0.35F, seed ^ 0x943,
					0.0F, 0.0F, 70, 210, 255, clampAlpha((126.0F + 42.0F * alphaScale) * targetShow), 0.00055F);
			drawRasenganTexturedSphere(stack, buffer.getBuffer(SPHERE_SURFACE_RENDER),
					0.380F * pulse + targetShow * 0.120F, age * 0.20F, seed ^ 0xB21,
					0.0F, 0.0F, 176, 248, 255, clampAlpha((72.0F + 38.0F * alphaScale) * targetShow), 0.00038F);
			stack.func_227865_b_();

			drawCameraQuad(stack, buffer.getBuffer(CORE_RENDER), center,
					0.300F + targetShow * 0.120F, 0.300F + targetShow * 0.120F, age * 74.0F,
					255, 255, 255, clampAlpha(184.0F * targetShow * alphaScale));
			drawCameraQuad(stack, buffer.getBuffer(HALO_RENDER), center,
					0.640F + targetShow * 0.180F, 0.640F + targetShow * 0.180F, -age * 28.0F,
					76, 210, 255, clampAlpha(92.0F * targetShow));
		}

	/**
	 * 32, 22 or 12 Bezier arcs from near center out to 0.42 to 0.82, clipped at the absolute radii
	 * 1.05 and 1.0, plus 5, 4 or 2 flat and tilted rings. pulse multiplies every alpha, and two of
	 * every three arcs get a bright core.
	 */
	private void renderRasenganImpactVortexEruption(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center,
				Vector3d look, Vector3d right, Vector3d up, float age, int seed, float targetShow, float pulse, int detail) {
			if (targetShow <= 0.025F) {
				return;
			}

		IVertexBuilder broad = buffer.getBuffer(THREAD_SOFT_RENDER);
		IVertexBuilder bright = buffer.getBuffer(THREAD_RENDER);
		int arcs = detail == 0 ? 32 : detail == 1 ? 22 : 12;

			for (int i = 0; i < arcs; i++) {
				float id = seed * 0.017F + i * 3.221F;
				float direction = (i % 2 == 0) ? 1.0F : -1.0F;
				float angle = id + age * (0.95F + 0.52F * hash01(id + 5.0F)) * direction;
				float sweep = direction * (1.35F + 1.45F * hash01(id + 9.0F));
				float startRadius = 0.08F + 0.12F * hash01(id + 13.0F);
				float endRadius = 0.42F + 0.40F * hash01(id + 17.0F);
				float depth = -0.10F + 0.32F * hash01(id + 21.0F);
				Vector3d radA = safeNormalize(right.func_186678_a(MathHelper.func_76134_b(angle))
						.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(angle)))
						.func_178787_e(look.func_186678_a(0.20D * MathHelper.func_76126_a(id))), right);
				Vector3d radB = safeNormalize(right.func_186678_a(MathHelper.func_76134_b(angle + sweep))
						.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(angle + sweep)))
						.func_178787_e(look.func_186678_a(0.25D * MathHelper.func_76134_b(id))), up);
				Vector3d tangent = safeNormalize(radA.func_72431_c(look).func_178787_e(radB.func_186678_a(0.35D)), right);
				Vector3d p0 = center.func_178787_e(radA.func_186678_a(startRadius)).func_178788_d(look.func_186678_a(0.055D));
				Vector3d p3 = center.func_178787_e(radB.func_186678_a(endRadius)).func_178787_e(look.func_186678_a(depth));
				Vector3d p1 = center.func_178787_e(radA.func_186678_a(startRadius + 0.20F)).func_178787_e(tangent.func_186678_a(0.18D)).func_178787_e(look.func_186678_a(0.055D));
				Vector3d p2 = center.func_178787_e(radB.func_186678_a(endRadius * 0.80F)).func_178787_e(tangent.func_186678_a(-0.16D)).func_178787_e(look.func_186678_a(depth * 0.70F + 0.10F));
				float width = 0.028F + 0.026F * hash01(id + 25.0F);
				float block = 0.70F + 0.30F * MathHelper.func_76126_a(id + age * (2.0F + 0.4F * hash01(id + 27.0F)));
				int alpha = clampAlpha((108.0F + 88.0F * hash01(id + 29.0F)) * targetShow * pulse * block);
				drawClippedBezierStrand(stack, broad, center, p0, p1, p2, p3, 1.05F, detail == 0 ? 9 : 6, width, width * 0.16F, 60, 198, 255, clampAlpha(alpha * 0.72F), look, id, age);
				if (i % 3 != 0) {
					drawClippedBezierStrand(stack, bright, center, p0, p1, p2, p3, 1.0F, detail == 0 ? 8 : 5, width * 0.26F, width * 0.045F, 232, 255, 255, clampAlpha(alpha * 0.62F), look, id + 7.0F, age);
				}
			}

			IVertexBuilder ring = buffer.getBuffer(ARC_RENDER);
			int rings = detail == 0 ? 5 : detail == 1 ? 4 : 2;
			for (int i = 0; i < rings; i++) {
				float phase = (age * (68.0F + i * 23.0F) + seed * 0.13F) * (i % 2 == 0 ? 1.0F : -1.0F);
				float radius = 0.30F + i * 0.075F + 0.035F * MathHelper.func_76126_a(age * 1.7F + i);
				float band = 0.016F + i * 0.004F;
				drawRing(stack, ring, center.func_178787_e(look.func_186678_a(0.030D + i * 0.025D)), right, up, radius, band, i == 0 ? 255 : 86, i == 0 ? 255 : 214, 255, clampAlpha((88.0F - i * 10.0F) * targetShow * pulse));
				drawRasenganImpactTiltedRing(stack, ring, center, look, right, up, radius * 0.88F, band * 0.72F, phase, i, clampAlpha((58.0F - i * 7.0F) * targetShow * pulse));
			}
		}

		/**
		 * 18, 12 or 7 shreds thrown outward and forward from center, each a ribbon ending in a
		 * small quad. Alpha reaches 0 as fade goes from 0.45 to 1.
		 */
		private void renderRasenganImpactEnergyResidue(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack, IRenderTypeBuffer buffer,
				Vector3d center, Vector3d look, Vector3d right, Vector3d up, float age, float fade, float targetShow, int detail) {
			if (targetShow <= 0.025F) {
				return;
			}

			float alpha = 1.0F - smoothStep(0.45F, 1.0F, fade);
			IVertexBuilder broad = buffer.getBuffer(THREAD_SOFT_RENDER);
			IVertexBuilder mote = buffer.getBuffer(CORE_RENDER);
			int shreds = detail == 0 ? 18 : detail == 1 ? 12 : 7;
			for (int i = 0; i < shreds; i++) {
				float seed = entity.getVisualSeed() * 0.021F + i * 4.119F;
				float angle = seed + age * (0.55F + 0.20F * hash01(seed + 3.0F));
				Vector3d dir = safeNormalize(right.func_186678_a(MathHelper.func_76134_b(angle))
						.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(angle)))
						.func_178787_e(look.func_186678_a(0.16D * MathHelper.func_76126_a(seed))), right);
				Vector3d tangent = safeNormalize(dir.func_72431_c(look).func_178787_e(up.func_186678_a(0.12D)), up);
				Vector3d start = center.func_178787_e(dir.func_186678_a(0.16F + 0.18F * hash01(seed + 5.0F))).func_178787_e(look.func_186678_a(0.05F + 0.08F * hash01(seed + 7.0F)));
				Vector3d end = start.func_178787_e(dir.func_186678_a(0.24F + 0.42F * hash01(seed + 9.0F))).func_178787_e(tangent.func_186678_a(0.08F + 0.18F * hash01(seed + 11.0F))).func_178787_e(look.func_186678_a(0.14F + 0.28F * hash01(seed + 13.0F)));
				float width = 0.012F + 0.013F * hash01(seed + 15.0F);
				int a = clampAlpha((74.0F + 64.0F * hash01(seed + 17.0F)) * targetShow * alpha);
				drawRibbon(stack, broad, start, end, width, 72, 204, 255, a, look, age * 0.040F + i * 0.13F);
				drawCameraQuad(stack, mote, end, 0.022F + 0.024F * hash01(seed + 21.0F), 0.022F + 0.024F * hash01(seed + 21.0F), age * 85.0F + seed * 12.0F, 226, 255, 255, clampAlpha(a * 0.72F));
			}
		}

		/**
		 * Builds a tilted basis from the ring index and draws a 5.1-radian arc through
		 * drawReferenceOrbitArc, with tilt 0 and the spin taken from phase × 0.01745. For ring 0
		 * the basis is right leaned 0.18 toward look and up leaned 0.12 toward right, each
		 * normalised.
		 */
		private void drawRasenganImpactTiltedRing(MatrixStack stack, IVertexBuilder vb, Vector3d center, Vector3d look,
				Vector3d right, Vector3d up, float radius, float width, float phase, int ring, int alpha) {
			if (alpha <= 0) {
				return;
			}
			Vector3d tiltRight = safeNormalize(right.func_186678_a(MathHelper.func_76134_b(ring * 1.7F))
					.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(ring * 1.7F) * 0.52F))
					.func_178787_e(look.func_186678_a(0.18D)), right);
			Vector3d tiltUp = safeNormalize(up.func_186678_a(MathHelper.func_76134_b(ring * 0.9F))
					.func_178787_e(look.func_186678_a(MathHelper.func_76126_a(ring * 0.9F) * 0.48F))
					.func_178787_e(right.func_186678_a(0.12D)), up);
			drawReferenceOrbitArc(stack, vb, center, look, tiltRight, tiltUp, radius, width, phase * 0.01745F, 0.0F, 5.1F,
					180, 244, 255, alpha);
		}

		/**
		 * The radius is (0.24 + 0.2 × compression + 0.06 × explosionProgress) with a 7% pulse, so
		 * compression 1 and explosion 0 give 0.44. Two spheres sit in a translated pose, and the
		 * halo and core quads are added outside it.
		 */
		private void renderRasenganImpactCompression(MatrixStack matrixStack, IRenderTypeBuffer buffer,
				Vector3d impactPoint, float lifeFactor, int seed, float compression, float explosionProgress,
				int lod) {
			if (compression <= 0.025F)
				return;
			float pulse = 1.0F + 0.07F * MathHelper.func_76126_a(lifeFactor * 2.4F + (seed & 31));
			float radius = (0.24F + 0.2F * compression + 0.06F * explosionProgress) * pulse;
			matrixStack.func_227860_a_();
			matrixStack.func_227861_a_(impactPoint.field_72450_a, impactPoint.field_72448_b, impactPoint.field_72449_c);
			IVertexBuilder halo = buffer.getBuffer(SPHERE_RENDER);
			drawRasenganTexturedSphere(matrixStack, halo, radius, lifeFactor * 0.22F, seed ^ 0xB135, 0.0F, 0.0F, 146,
					235, 255, clampAlpha((58.0F + 52.0F * explosionProgress) * compression), 0.00036F);
			IVertexBuilder star = buffer.getBuffer(CORE_RENDER);
			drawRasenganTexturedSphere(matrixStack, star, radius * (0.32F + 0.1F * explosionProgress),
					lifeFactor * 0.68F, seed ^ 0x71F, 0.0F, 0.0F, 255, 255, 255,
					clampAlpha((122.0F + 118.0F * explosionProgress) * compression), 0.00008F);
			matrixStack.func_227865_b_();
			drawCameraQuad(matrixStack, buffer.getBuffer(HALO_RENDER), impactPoint, radius * 1.34F, radius * 1.34F,
					lifeFactor * 18.0F, 138, 234, 255,
					clampAlpha((54.0F + 46.0F * explosionProgress) * compression));
			drawCameraQuad(matrixStack, buffer.getBuffer(CORE_RENDER), impactPoint, radius * 0.36F, radius * 0.36F,
					-lifeFactor * 32.0F, 255, 255, 255,
					clampAlpha((158.0F + 82.0F * explosionProgress) * compression));
		}

		/**
		 * progress eases over the first 80% of explosionProgress. The white sphere (0.22 to 0.90)
		 * fades over 0.16..0.74, while the blue sphere (0.42 to 1.47) and the halo quad (0.82 to
		 * 1.97) follow flashLife.
		 */
		private void renderRasenganImpactExplosionFlash(MatrixStack matrixStack, IRenderTypeBuffer buffer,
				Vector3d impactPoint, float lifeFactor, int seed, float explosionProgress, float flashLife) {
			if (flashLife <= 0.025F)
				return;
			float progress = easeOut(MathHelper.func_76131_a(explosionProgress * 1.25F, 0.0F, 1.0F));
			float fade = 1.0F - smoothStep(0.16F, 0.74F, explosionProgress);
			matrixStack.func_227860_a_();
			matrixStack.func_227861_a_(impactPoint.field_72450_a, impactPoint.field_72448_b, impactPoint.field_72449_c);
			drawRasenganTexturedSphere(matrixStack, buffer.getBuffer(CORE_RENDER), 0.22F + progress * 0.68F,
					lifeFactor * 0.30F, seed ^ 0x45D, 0.0F, 0.0F, 255, 255, 255, clampAlpha(138.0F * fade), 0.00012F);
			drawRasenganTexturedSphere(matrixStack, buffer.getBuffer(SPHERE_RENDER), 0.42F + progress * 1.05F,
					-lifeFactor * 0.16F, seed ^ 0xA59, 0.0F, 0.0F, 90, 214, 255, clampAlpha(88.0F * flashLife), 0.00040F);
			matrixStack.func_227865_b_();
			drawCameraQuad(matrixStack, buffer.getBuffer(HALO_RENDER), impactPoint, 0.82F + progress * 1.15F,
					0.82F + progress * 1.15F, lifeFactor * 10.0F, 92, 214, 255, clampAlpha(82.0F * flashLife));
		}

		/**
		 * Ring i starts once explosionProgress × 1.25 passes 0.13 × i. There is no early return on
		 * flashLife, but every alpha is multiplied by it. Radii grow from 0.30 to 1.88 plus 0.36
		 * per ring while the centres move forward.
		 */
		private void renderRasenganImpactShockwaves(MatrixStack matrixStack, IRenderTypeBuffer buffer,
				Vector3d impactPoint, Vector3d forward, Vector3d right, Vector3d up, float explosionProgress,
				float flashLife, int lod) {
			IVertexBuilder vertices = buffer.getBuffer(THREAD_RENDER);
			int rings = lod == 0 ? 4 : lod == 1 ? 3 : 2;
			for (int i = 0; i < rings; i++) {
				float local = MathHelper.func_76131_a(explosionProgress * 1.25F - i * 0.13F, 0.0F, 1.0F);
				if (local <= 0.0F)
					continue;
				float eased = easeOut(local), radius = 0.30F + eased * (1.58F + i * 0.36F);
				float width = 0.032F + i * 0.010F + (1.0F - local) * 0.030F;
				int alpha = clampAlpha((1.0F - smoothStep(0.48F, 1.0F, local)) * flashLife * (188.0F - i * 18.0F));
				Vector3d center = impactPoint.func_178787_e(forward.func_186678_a(0.04D + eased * (0.12F + i * 0.030F)));
				drawRing(matrixStack, vertices, center, right, up, radius, width, i == 0 ? 245 : 150,
						i == 0 ? 255 : 234, 255, alpha);
			}
		}

		/**
		 * 30, 18 or 10 ribbons from a ring of radius 0.08 to 0.30 around the impact, slightly
		 * behind it, to points 0.72 to 2.59 ahead and spreading sideways from 0.34 up to 1.34.
		 * Widths shrink by 35% as the force builds, and every third ribbon is white. lateral also
		 * serves as the ribbon's width axis.
		 */
		private void renderRasenganImpactForceStreaks(UzumakiJutsuEntities.RasenganEntity entity,
				MatrixStack matrixStack, IRenderTypeBuffer buffer, Vector3d impactPoint, Vector3d forward,
				Vector3d right, Vector3d up, float lifeFactor, float explosionProgress, float flashLife, int lod) {
			if (flashLife <= 0.025F)
				return;
			IVertexBuilder vertices = buffer.getBuffer(THREAD_RENDER);
			int count = lod == 0 ? 30 : lod == 1 ? 18 : 10;
			float forceProgress = easeOut(MathHelper.func_76131_a(explosionProgress * 1.35F, 0.0F, 1.0F));
			for (int i = 0; i < count; i++) {
				float seed = entity.getVisualSeed() * 0.011F + i * 2.37F,
						spin = seed + lifeFactor * (0.24F + 0.18F * hash01(seed + 5.0F));
				Vector3d lateral = right.func_186678_a(MathHelper.func_76134_b(spin))
						.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(spin)));
				float radius0 = 0.08F + 0.22F * hash01(seed + 9.0F);
				Vector3d start = impactPoint.func_178787_e(lateral.func_186678_a(radius0)).func_178788_d(
						forward.func_186678_a(0.08F * hash01(seed + 12.0F)));
				Vector3d end = impactPoint.func_178787_e(forward.func_186678_a(0.72F
						+ forceProgress * (1.35F + 0.52F * hash01(seed + 17.0F))))
						.func_178787_e(lateral.func_186678_a(0.34F + forceProgress * (0.62F + 0.38F * hash01(seed + 21.0F))));
				float width = Math.max(0.014F + 0.018F * hash01(seed + 31.0F), 0.008F) * (1.0F - 0.35F * forceProgress);
				int alpha = clampAlpha((1.0F - smoothStep(0.52F, 1.0F, explosionProgress)) * flashLife
						* (126.0F + 80.0F * hash01(seed + 77.0F)));
				drawRibbon(matrixStack, vertices, start, end, width, i % 3 == 0 ? 255 : 112, i % 3 == 0 ? 255 : 224,
						255, alpha, lateral, lifeFactor * 0.030F + i * 0.070F);
			}
		}

		/**
		 * 16, 10 or 6 small additive quads pushed forward by 0.18 up to 1.54 and sideways by up to
		 * 1.10 as the force builds, fading over explosionProgress 0.62..1.
		 */
		private void renderRasenganImpactWisps(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack matrixStack,
				IRenderTypeBuffer buffer, Vector3d impactPoint, Vector3d forward, Vector3d right, Vector3d up,
				float lifeFactor, float explosionProgress, float flashLife, int lod) {
			if (flashLife <= 0.025F)
				return;
			IVertexBuilder vertices = buffer.getBuffer(CORE_RENDER);
			int count = lod == 0 ? 16 : lod == 1 ? 10 : 6;
			float forceProgress = easeOut(MathHelper.func_76131_a(explosionProgress * 1.18F, 0.0F, 1.0F));
			for (int i = 0; i < count; i++) {
				float seed = entity.getVisualSeed() * 0.017F + i * 4.19F,
						spin = seed + lifeFactor * (0.18F + 0.14F * hash01(seed + 8.0F));
				Vector3d lateral = right.func_186678_a(MathHelper.func_76134_b(spin))
						.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(spin)));
				Vector3d center = impactPoint
						.func_178787_e(forward.func_186678_a(0.18F + forceProgress * (0.62F + 0.74F * hash01(seed + 11.0F))))
						.func_178787_e(lateral.func_186678_a(forceProgress * (0.24F + 0.86F * hash01(seed + 13.0F))));
				float size = 0.020F + 0.030F * hash01(seed + 17.0F);
				int alpha = clampAlpha(flashLife * (84.0F + 76.0F * hash01(seed + 23.0F))
						* (1.0F - smoothStep(0.62F, 1.0F, explosionProgress)));
				drawCameraQuad(matrixStack, vertices, center, size, size, lifeFactor * 80.0F + seed * 21.0F, 235, 255,
						255, alpha);
			}
		}

		/**
		 * 30 straight ribbons approximate the circle center + (a·cos + b·sin) × radius; b is also
		 * the width axis handed to drawRibbon.
		 */
		private void drawRing(MatrixStack ms, IVertexBuilder vb, Vector3d center, Vector3d a, Vector3d b, float radius,
				float width, int r, int g, int bb, int alpha) {
			int parts = 30;
			for (int i = 0; i < parts; i++) {
				float ang0 = i * TWO_PI / parts, ang1 = (i + 1) * TWO_PI / parts;
				drawRibbon(ms, vb,
						center.func_178787_e(a.func_186678_a(MathHelper.func_76134_b(ang0) * radius))
								.func_178787_e(b.func_186678_a(MathHelper.func_76126_a(ang0) * radius)),
						center.func_178787_e(a.func_186678_a(MathHelper.func_76134_b(ang1) * radius))
								.func_178787_e(b.func_186678_a(MathHelper.func_76126_a(ang1) * radius)),
						width, r, g, bb, alpha, b, 0.0F);
			}
		}

		/**
		 * At least 3 bands and 6 panels. UVs tile the texture twice in each direction, and
		 * uvOffset shifts u. theta runs from −π/2 to π/2, so band 0 starts at the bottom pole.
		 */
		private void renderSphereShell(MatrixStack ms, IVertexBuilder vb, Vector3d center, float radius, int latBands,
				int lonPanels, int r, int g, int b, int alpha, float uvOffset) {
			if (alpha <= 0 || radius <= 0.01F)
				return;
			latBands = Math.max(3, latBands);
			lonPanels = Math.max(6, lonPanels);
			MatrixStack.Entry entry = ms.func_227866_c_();
			Matrix4f matrix = entry.func_227870_a_();
			Matrix3f normal = entry.func_227872_b_();
			for (int y = 0; y < latBands; y++) {
				float vv0 = (float) y / latBands, vv1 = (float) (y + 1) / latBands;
				float theta0 = -1.5707964F + vv0 * 3.1415927F,
						theta1 = -1.5707964F + vv1 * 3.1415927F;
				for (int x = 0; x < lonPanels; x++) {
					float uu0 = (float) x / lonPanels, uu1 = (float) (x + 1) / lonPanels;
					float phi0 = uu0 * TWO_PI, phi1 = uu1 * TWO_PI;
					Vector3d p00 = spherePoint(center, radius, theta0, phi0),
							p10 = spherePoint(center, radius, theta0, phi1),
							p11 = spherePoint(center, radius, theta1, phi1),
							p01 = spherePoint(center, radius, theta1, phi0);
					put(vb, matrix, normal, p00, uu0 * 2.0F + uvOffset, vv0 * 2.0F, r, g, b, alpha);
					put(vb, matrix, normal, p10, uu1 * 2.0F + uvOffset, vv0 * 2.0F, r, g, b, alpha);
					put(vb, matrix, normal, p11, uu1 * 2.0F + uvOffset, vv1 * 2.0F, r, g, b, alpha);
					put(vb, matrix, normal, p01, uu0 * 2.0F + uvOffset, vv1 * 2.0F, r, g, b, alpha);
				}
			}
		}

		/**
		 * theta is the latitude and phi the longitude around y: theta 0 and phi 0 give center +
		 * (radius, 0, 0), and theta −π/2 gives the bottom pole.
		 */
		private static Vector3d spherePoint(Vector3d center, float radius, float theta, float phi) {
			float mag = MathHelper.func_76134_b(theta);
			return center.func_72441_c(MathHelper.func_76134_b(phi) * mag * radius, MathHelper.func_76126_a(theta) * radius,
					MathHelper.func_76126_a(phi) * mag * radius);
		}

		/**
		 * Points inside the radius are left as they are; points outside are moved back along the
		 * ray from center. With center at the origin, the point (0, 0, 2) and radius 1 give (0, 0,
		 * 1).
		 */
		private static Vector3d clampToSphere(Vector3d center, Vector3d point, float radius) {
			Vector3d offset = point.func_178788_d(center);
			double max = radius;
			if (offset.func_189985_c() <= max * max || offset.func_189985_c() < 1.0E-7D)
				return point;
			return center.func_178787_e(offset.func_72432_b().func_186678_a(max));
		}

		/**
		 * Quad spanned by halfAxisA and halfAxisB, normalised (with fallbacks) and then scaled by
		 * halfA and halfB, so the lengths of the input vectors do not matter. Zero alpha draws
		 * nothing.
		 */
		private void drawOrientedQuad(MatrixStack ms, IVertexBuilder vb, Vector3d center, Vector3d halfAxisA,
				Vector3d halfAxisB, float halfA, float halfB, int r, int g, int b, int a) {
			if (a <= 0)
				return;
			Vector3d ax = safeNormalize(halfAxisA, new Vector3d(1, 0, 0)).func_186678_a(halfA);
			Vector3d ay = safeNormalize(halfAxisB, new Vector3d(0, 1, 0)).func_186678_a(halfB);
			MatrixStack.Entry e = ms.func_227866_c_();
			Matrix4f m = e.func_227870_a_();
			Matrix3f n = e.func_227872_b_();
			put(vb, m, n, center.func_178788_d(ax).func_178788_d(ay), 0, 1, r, g, b, a);
			put(vb, m, n, center.func_178787_e(ax).func_178788_d(ay), 1, 1, r, g, b, a);
			put(vb, m, n, center.func_178787_e(ax).func_178787_e(ay), 1, 0, r, g, b, a);
			put(vb, m, n, center.func_178788_d(ax).func_178787_e(ay), 0, 0, r, g, b, a);
		}

		private static void drawCameraQuad(MatrixStack ms, IVertexBuilder vb, Vector3d center, float halfA, float halfB,
				float rollDegrees, int r, int g, int b, int a) {
			ms.func_227860_a_();
			ms.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			ms.func_227863_a_(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
			ms.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(rollDegrees));
			MatrixStack.Entry e = ms.func_227866_c_();
			Matrix4f m = e.func_227870_a_();
			Matrix3f n = e.func_227872_b_();
			vertex(vb, m, n, -halfA, -halfB, 0.0F, 0.0F, 1.0F, r, g, b, a);
			vertex(vb, m, n, halfA, -halfB, 0.0F, 1.0F, 1.0F, r, g, b, a);
			vertex(vb, m, n, halfA, halfB, 0.0F, 1.0F, 0.0F, r, g, b, a);
			vertex(vb, m, n, -halfA, halfB, 0.0F, 0.0F, 0.0F, r, g, b, a);
			ms.func_227865_b_();
		}

		// Builds a camera-facing quad in the current pose's local space instead of pushing a new pose.
		private static void drawCameraLockedQuad(MatrixStack ms, IVertexBuilder vb, Vector3d center, float halfA,
				float halfB, float rollDegrees, int r, int g, int b, int a) {
			if (a <= 0 || halfA <= 0.001F || halfB <= 0.001F)
				return;
			MatrixStack.Entry e = ms.func_227866_c_();
			Matrix4f world = e.func_227870_a_();
			Matrix4f inverse = world.func_226601_d_();
			if (!inverse.func_226600_c_()) {
				drawCameraQuad(ms, vb, center, halfA, halfB, rollDegrees, r, g, b, a);
				return;
			}
			// These use w = 0 so that only rotation is applied and translation in the inverse pose
			// is ignored. The inverse pose already holds the camera's view rotation, so it alone
			// maps the camera's right and up axes into the current pose's local space.
			Vector4f localRight = new Vector4f(1, 0, 0, 0), localUp = new Vector4f(0, 1, 0, 0);
			localRight.func_229372_a_(inverse);
			localUp.func_229372_a_(inverse);
			Vector3d rightVec = safeNormalize(new Vector3d(localRight.func_195910_a(), localRight.func_195913_b(),
					localRight.func_195914_c()), new Vector3d(1, 0, 0)),
					upVec = safeNormalize(new Vector3d(localUp.func_195910_a(), localUp.func_195913_b(),
							localUp.func_195914_c()), new Vector3d(0, 1, 0));
			float rad = rollDegrees * ((float) Math.PI / 180.0F), cos = MathHelper.func_76134_b(rad),
					sin = MathHelper.func_76126_a(rad);
			Vector3d ax = rightVec.func_186678_a(cos).func_178787_e(upVec.func_186678_a(sin)).func_186678_a(halfA),
					ay = upVec.func_186678_a(cos).func_178787_e(rightVec.func_186678_a(-sin)).func_186678_a(halfB);
			Matrix4f m = e.func_227870_a_();
			Matrix3f n = e.func_227872_b_();
			put(vb, m, n, center.func_178788_d(ax).func_178788_d(ay), 0, 1, r, g, b, a);
			put(vb, m, n, center.func_178787_e(ax).func_178788_d(ay), 1, 1, r, g, b, a);
			put(vb, m, n, center.func_178787_e(ax).func_178787_e(ay), 1, 0, r, g, b, a);
			put(vb, m, n, center.func_178788_d(ax).func_178787_e(ay), 0, 0, r, g, b, a);
		}

		private void drawCameraQuadDepth(MatrixStack ms, IVertexBuilder vb, Vector3d center, float halfA, float halfB,
				float depth, float rollDegrees, int r, int g, int b, int a) {
			if (a <= 0 || halfA <= 0.001F || halfB <= 0.001F)
				return;
			ms.func_227860_a_();
			ms.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			ms.func_227863_a_(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
			ms.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(rollDegrees));
			MatrixStack.Entry e = ms.func_227866_c_();
			Matrix4f m = e.func_227870_a_();
			Matrix3f n = e.func_227872_b_();
			vertex(vb, m, n, -halfA, -halfB, depth, 0, 1, r, g, b, a);
			vertex(vb, m, n, halfA, -halfB, depth, 1, 1, r, g, b, a);
			vertex(vb, m, n, halfA, halfB, depth, 1, 0, r, g, b, a);
			vertex(vb, m, n, -halfA, halfB, depth, 0, 0, r, g, b, a);
			ms.func_227865_b_();
		}

		private void drawRibbon(MatrixStack ms, IVertexBuilder vb, Vector3d start, Vector3d end, float width, int r,
				int g, int b, int a, Vector3d widthAxis, float offset) {
			if (a <= 0 || start.func_72436_e(end) < 1.0E-6D)
				return;
			Vector3d along = safeNormalize(end.func_178788_d(start), new Vector3d(0, 1, 0)),
					side = safeNormalize(along.func_72431_c(widthAxis), new Vector3d(0, 1, 0)).func_186678_a(width);
			MatrixStack.Entry e = ms.func_227866_c_();
			Matrix4f m = e.func_227870_a_();
			Matrix3f n = e.func_227872_b_();
			put(vb, m, n, start.func_178788_d(side), 0, 1 + offset, r, g, b, a);
			put(vb, m, n, end.func_178788_d(side), 1, 1 + offset, r, g, b, a);
			put(vb, m, n, end.func_178787_e(side), 1, 0 + offset, r, g, b, a);
			put(vb, m, n, start.func_178787_e(side), 0, 0 + offset, r, g, b, a);
		}

		private static void addLocalQuad(MatrixStack ms, IVertexBuilder builder, Vector3d a, Vector3d b, Vector3d c,
				Vector3d d, int r, int g, int bb, int alpha) {
			if (alpha <= 0)
				return;
			MatrixStack.Entry e = ms.func_227866_c_();
			Matrix4f m = e.func_227870_a_();
			Matrix3f n = e.func_227872_b_();
			put(builder, m, n, a, 0, 1, r, g, bb, alpha);
			put(builder, m, n, b, 1, 1, r, g, bb, alpha);
			put(builder, m, n, c, 1, 0, r, g, bb, alpha);
			put(builder, m, n, d, 0, 0, r, g, bb, alpha);
		}

		// Emits one full-bright vertex of a sphere whose radius is wobbled by a time-based sine noise.
		private static void addRasenganSphereVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normalMatrix,
				float radius, int ring, int seg, float age, int seed, float u, float v, int r, int g, int b, int a,
				float warp, boolean texturedNoise) {
			int ringIndex = MathHelper.func_76125_a(ring, 0, SPHERE_RINGS);
			int segmentIndex = seg % SPHERE_SEGMENTS;
			if (segmentIndex < 0)
				segmentIndex += SPHERE_SEGMENTS;
			float phi = SPHERE_PHI[ringIndex];
			float theta = SPHERE_THETA[segmentIndex];
			float noise;
			if (texturedNoise) {
				noise = MathHelper
						.func_76126_a(theta * 2.0F + phi * 3.0F + age * 0.17F + (seed & 511) * 0.011F) * warp;
				noise += MathHelper.func_76126_a(theta * 5.0F - age * 0.11F + (seed & 127) * 0.021F) * warp * 0.42F;
			} else {
				noise = MathHelper
						.func_76126_a(theta * 3.0F + phi * 1.5F + age * 0.21F + (seed & 511) * 0.01F) * warp;
			}
			float warpedRadius = radius * (1.0F + noise);
			float xz = SPHERE_COS_PHI[ringIndex] * warpedRadius;
			float x = SPHERE_COS_THETA[segmentIndex] * xz;
			float y = SPHERE_SIN_PHI[ringIndex] * warpedRadius;
			float z = SPHERE_SIN_THETA[segmentIndex] * xz;
			float length = MathHelper.func_76129_c(x * x + y * y + z * z);
			float nx = 0.0F;
			float ny = 1.0F;
			float nz = 0.0F;
			if (length > 1.0E-5F) {
				nx = x / length;
				ny = y / length;
				nz = z / length;
			}
			builder.func_227888_a_(matrix, x, y, z).func_225586_a_(r, g, b, a).func_225583_a_(u, v)
					.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
					.func_227887_a_(normalMatrix, nx, ny, nz).func_181675_d();
		}

		private static Vector3d localSphericalDirection(float seed, int index) {
			float z = -0.96F + 1.92F * hash01(seed + index * 0.37F + 1.7F);
			float radial = MathHelper.func_76129_c(Math.max(0.0F, 1.0F - z * z));
			float angle = seed + index * 2.3999631F + hash01(seed + 9.1F) * 0.72F;
			return safeNormalize(new Vector3d(MathHelper.func_76134_b(angle) * radial, z,
					MathHelper.func_76126_a(angle) * radial), new Vector3d(0.0D, 1.0D, 0.0D));
		}

		private static Vector3d localBasisA(Vector3d normal, float seed) {
			Vector3d reference = Math.abs(normal.field_72448_b) > 0.82D ? new Vector3d(1.0D, 0.0D, 0.0D)
					: new Vector3d(0.0D, 1.0D, 0.0D);
			Vector3d basis = safeNormalize(normal.func_72431_c(reference), new Vector3d(1.0D, 0.0D, 0.0D));
			Vector3d twist = safeNormalize(normal.func_72431_c(basis), new Vector3d(0.0D, 0.0D, 1.0D));
			float angle = seed * 0.37F;
			return safeNormalize(basis.func_186678_a((double) MathHelper.func_76134_b(angle))
					.func_178787_e(twist.func_186678_a((double) MathHelper.func_76126_a(angle))), basis);
		}

		private static float wrap01(float value) {
			return value - (float) MathHelper.func_76141_d(value);
		}

		private static void vertex(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, float x, float y, float z,
				float u, float v, int r, int g, int b, int a) {
			vb.func_227888_a_(matrix, x, y, z).func_225586_a_(r, g, b, a).func_225583_a_(u, v)
					.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
					.func_227887_a_(normal, 0.0F, 1.0F, 0.0F).func_181675_d();
		}

		private static void put(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, Vector3d point, float u, float v,
				int r, int g, int b, int a) {
			vb.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b,
					(float) point.field_72449_c).func_225586_a_(r, g, b, a).func_225583_a_(u, v)
					.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
					.func_227887_a_(normal, 0.0F, 1.0F, 0.0F).func_181675_d();
		}

		private static float easeOut(float value) {
			float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
			return 1.0F - (1.0F - clamped) * (1.0F - clamped);
		}

		private static float easeInOut(float value) {
			float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
			return clamped * clamped * (3.0F - 2.0F * clamped);
		}

		private static float smoothStep(float edge0, float edge1, float value) {
			float clamped = MathHelper.func_76131_a((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
			return clamped * clamped * (3.0F - 2.0F * clamped);
		}

		private static float circularEdgeFade(float lengthSq, float radius) {
			float distance = MathHelper.func_76129_c(Math.max(0.0F, lengthSq));
			return 1.0F - smoothStep(radius * 0.78F, radius, distance);
		}

		private static float getOrbProgress(float charge) {
			return easeInOut((charge - 0.28F) / 0.72F);
		}

		// Cheap pseudo-random value in [0, 1) derived from the input.
		private static float hash01(float value) {
			return MathHelper.func_226164_h_(MathHelper.func_76126_a(value * 12.9898F) * 43758.547F);
		}

		private static int clampAlpha(float value) {
			return MathHelper.func_76125_a(Math.round(value), 0, 255);
		}

		// Level of detail by squared distance to the local player: under 30 blocks, under 62 blocks, beyond.
		private static int getLod(RasenganEntity entity) {
			if (Minecraft.func_71410_x().field_71439_g == null)
				return 1;
			double distanceSq = Minecraft.func_71410_x().field_71439_g.func_70068_e(entity);
			return distanceSq < 900.0D ? 0 : distanceSq < 3844.0D ? 1 : 2;
		}

		private static float[] buildSpherePhiTable() {
			float[] values = new float[21];
			for (int i = 0; i <= SPHERE_RINGS; i++)
				values[i] = -1.5707964F + 3.1415927F * i / 20.0F;
			return values;
		}

		private static float[] buildSphereSinPhiTable() {
			float[] values = new float[21];
			for (int i = 0; i <= SPHERE_RINGS; i++)
				values[i] = MathHelper.func_76126_a(-1.5707964F + 3.1415927F * i / 20.0F);
			return values;
		}

		private static float[] buildSphereCosPhiTable() {
			float[] values = new float[21];
			for (int i = 0; i <= SPHERE_RINGS; i++)
				values[i] = MathHelper.func_76134_b(-1.5707964F + 3.1415927F * i / 20.0F);
			return values;
		}

		private static float[] buildSphereThetaTable() {
			float[] values = new float[SPHERE_SEGMENTS];
			for (int i = 0; i < SPHERE_SEGMENTS; i++)
				values[i] = TWO_PI * i / 44.0F;
			return values;
		}

		private static float[] buildSphereSinThetaTable() {
			float[] values = new float[SPHERE_SEGMENTS];
			for (int i = 0; i < SPHERE_SEGMENTS; i++)
				values[i] = MathHelper.func_76126_a(TWO_PI * i / 44.0F);
			return values;
		}

		private static float[] buildSphereCosThetaTable() {
			float[] values = new float[SPHERE_SEGMENTS];
			for (int i = 0; i < SPHERE_SEGMENTS; i++)
				values[i] = MathHelper.func_76134_b(TWO_PI * i / 44.0F);
			return values;
		}

		private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
			if (value == null || value.func_189985_c() < 1.0E-6D)
				return fallback == null ? new Vector3d(0.0D, 1.0D, 0.0D) : fallback.func_72432_b();
			return value.func_72432_b();
		}
	}
	@OnlyIn(Dist.CLIENT)
	private static class RasenganRenderTypes extends RenderType {
		private static final RenderState.TransparencyState TRANSLUCENT_TRANSPARENCY = new RenderState.TransparencyState(
				"iceeramen_rasengan_translucent_transparency", () -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
							GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
							GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
				}, () -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});
		private static final RenderState.TransparencyState ADDITIVE_TRANSPARENCY = new RenderState.TransparencyState(
				"iceeramen_rasengan_additive_transparency", () -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
				}, () -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});

		private RasenganRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate,
				boolean needsSorting, Runnable setupTask, Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		private static RenderType additive(String name, ResourceLocation texture, boolean sorting) {
			return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(ADDITIVE_TRANSPARENCY).func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_).func_228728_a_(true));
		}

		private static RenderType translucentNoDepth(String name, ResourceLocation texture) {
			return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, false,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(TRANSLUCENT_TRANSPARENCY).func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_).func_228728_a_(true));
		}

		private static RenderType translucentNoDepthCull(String name, ResourceLocation texture) {
			return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, false,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(TRANSLUCENT_TRANSPARENCY).func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_).func_228714_a_(field_228534_z_)
							.func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_).func_228728_a_(true));
		}

		private static RenderType translucentNoTexture(String name, boolean sorting) {
			return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
					RenderType.State.func_228694_a_().func_228724_a_(field_228523_o_)
							.func_228726_a_(TRANSLUCENT_TRANSPARENCY).func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_).func_228728_a_(true));
		}
	}
	public static void addRasenganHeldLayer(PlayerRenderer renderer) {
		if (renderer != null)
			renderer.func_177094_a(new RasenganHeldPlayerLayer(renderer));
	}

	@OnlyIn(Dist.CLIENT)
	public static class RasenganHeldPlayerLayer
			extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
		public RasenganHeldPlayerLayer(
				IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer) {
			super(renderer);
		}

		@Override
		public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
				AbstractClientPlayerEntity player, float limbSwing, float limbSwingAmount, float partialTicks,
				float ageInTicks, float netHeadYaw, float headPitch) {
			if (player == null || player.func_175149_v())
				return;
			if (CrowConcealmentClientState.isFullyConcealed(player))
				return;
			if (shouldSkipFirstPersonOwner(player))
				return;
			RasenshurikenController wind = RasenshurikenController.findHeld(player);
			if (wind != null) {
				matrixStack.func_227860_a_();
				((PlayerModel) this.func_215332_c()).func_225599_a_(HandSide.LEFT, matrixStack);
				matrixStack.func_227861_a_(0.0D, 0.57D, 0.0D);
				ModelRenderer arm = ((PlayerModel) this.func_215332_c()).field_178724_i;
				matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229193_c_(-arm.field_78795_f));
				matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229193_c_(-arm.field_78796_g));
				matrixStack.func_227863_a_(Vector3f.field_229183_f_.func_229193_c_(-arm.field_78808_h));
				matrixStack.func_227861_a_(0.0D, -0.12D, 0.0D);
				UzumakiRasenshurikenRenderer.renderHeld(wind, matrixStack, buffer, partialTicks);
				matrixStack.func_227865_b_();
				return;
			}
			RasenganEntity rasengan = RasenganHeldRenderHandler.findHeldRasengan(player, partialTicks);
			if (rasengan == null)
				return;
			HandSide side = player.func_184591_cq();
			float handSide = side == HandSide.LEFT ? -1.0F : 1.0F;
			matrixStack.func_227860_a_();
			((PlayerModel) this.func_215332_c()).func_225599_a_(side, matrixStack);
			matrixStack.func_227861_a_(handSide * 0.055F, 0.70D, -0.075D);
			RasenganRenderer.renderHeldOrb(rasengan, matrixStack, buffer, partialTicks, 0.84F,
					RasenganHeldRenderHandler.getHeldLod(player));
			matrixStack.func_227865_b_();
		}

		private static boolean shouldSkipFirstPersonOwner(AbstractClientPlayerEntity player) {
			Minecraft minecraft = Minecraft.func_71410_x();
			return minecraft != null && minecraft.field_71439_g == player && minecraft.field_71474_y != null
					&& minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class RasenganHeldRenderHandler {
		@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
		public void onRenderHand(RenderHandEvent event) {
			if (event.getHand() != Hand.MAIN_HAND)
				return;
			Minecraft minecraft = Minecraft.func_71410_x();
			if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null)
				return;
			if (minecraft.field_71474_y == null || minecraft.field_71474_y.func_243230_g() != PointOfView.FIRST_PERSON)
				return;
			if (CrowConcealmentClientState.isFullyConcealed(minecraft.field_71439_g))
				return;
			RasenshurikenController wind = RasenshurikenController.findHeld(minecraft.field_71439_g);
			if (wind != null)
				return;
			if (JutsuFirstPersonRenderBridge.isPatchedFirstPersonActive())
				return;
			RasenganEntity rasengan = findHeldRasengan(minecraft.field_71439_g, event.getPartialTicks());
			if (rasengan == null)
				return;
			HandSide side = minecraft.field_71439_g.func_184591_cq();
			float handSide = side == HandSide.LEFT ? -1.0F : 1.0F;
			float swing = event.getSwingProgress();
			float swingRoot = MathHelper.func_76129_c(MathHelper.func_76131_a(swing, 0.0F, 1.0F));
			float swingSide = -0.14F * MathHelper.func_76126_a(swingRoot * 3.1415927F);
			float swingLift = 0.08F * MathHelper.func_76126_a(swingRoot * 6.2831855F);
			MatrixStack stack = event.getMatrixStack();
			stack.func_227860_a_();
			stack.func_227861_a_(handSide * (0.42F + swingSide * 0.72F),
					-0.36F - event.getEquipProgress() * 0.08F + swingLift, -0.92D);
			stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(handSide * (7.0F + swingRoot * 5.0F)));
			stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-4.0F * swingRoot));
			RasenganRenderer.renderHeldOrb(rasengan, stack, event.getBuffers(), event.getPartialTicks(), 0.86F, 0);
			stack.func_227865_b_();
		}

		public static RasenganEntity findHeldRasengan(AbstractClientPlayerEntity player, float partialTicks) {
			if (player == null || player.field_70170_p == null)
				return null;
			AxisAlignedBB searchBox = player.func_174813_aQ().func_186662_g(4.0D);
			List<RasenganEntity> rasengans = player.field_70170_p.func_175647_a(RasenganEntity.class,
					searchBox, RasenganRenderer::shouldUseHeldRenderer);
			RasenganEntity best = null;
			double bestDistance = Double.MAX_VALUE;
			Vector3d playerPos = new Vector3d(
					MathHelper.func_219803_d(partialTicks, player.field_70142_S, player.func_226277_ct_()),
					MathHelper.func_219803_d(partialTicks, player.field_70137_T, player.func_226278_cu_()),
					MathHelper.func_219803_d(partialTicks, player.field_70136_U, player.func_226281_cx_()));
			for (RasenganEntity rasengan : rasengans) {
				if (rasengan.getOwnerLiving() != player)
					continue;
				double distance = rasengan.getRenderAnchor(partialTicks).func_72436_e(playerPos);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = rasengan;
				}
			}
			return best;
		}

		public static int getHeldLod(AbstractClientPlayerEntity player) {
			Minecraft minecraft = Minecraft.func_71410_x();
			if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71439_g == player)
				return 0;
			double distanceSq = minecraft.field_71439_g.func_70068_e(player);
			return distanceSq < 900.0D ? 0 : distanceSq < 3844.0D ? 1 : 2;
		}
	}
}
