package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.effects.LayeredLightningGeometry;
import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.particle.WaterDragonSprayParticle;
import net.mcreator.iceeramen.systems.jutsu.AoKitFx;
import net.mcreator.iceeramen.systems.jutsu.AoKitMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.Mod;

/**
 * Client render path of AoKitFx: the water vortex and wave wall, the sight ring
 * with its eye glow, and the eye marks over marked entities.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class AoKitFxRenderer {
	/**
	 * Full brightness in both packed light halves, so the fx ignores world light.
	 */
	private static final int FULL_LIGHT = 0x00F000F0;
	private static final ResourceLocation WHITE = new ResourceLocation("iceeramen",
			"textures/jutsu/dust_release_longcube_white.png");
	private static final ResourceLocation SOFT_GLOW = new ResourceLocation("iceeramen",
			"textures/entity/story_setpiece/soft_glow.png");
	// water texture shared by the vortex, the wall, the foam ring and the spray
	private static final ResourceLocation WATER_TEXTURE = new ResourceLocation("iceeramen",
			"textures/entity/water_jutsu/ao_wave_water.png");
	private static final RenderType WATER = Types.solidWater("iceeramen_ao_wave_water_solid", WATER_TEXTURE);
	private static final RenderType RIM = Types.additive("iceeramen_ao_wave_rim", WHITE);
	private static final RenderType GLOW = Types.additive("iceeramen_ao_glow", SOFT_GLOW);
	// eye marks over marked entities, drawn in the world pass
	private static final RenderType MARK = Types.marks();
	/**
	 * 40 segments over 220 degrees is 5.5 degrees each.
	 */
	private static final int ARC_SEGMENTS = 40;
	// mark carriers seen on this client; weak keys so entries vanish once the entity is collected
	private static final Set<AoKitFx.FxEntity> MARK_CARRIERS = Collections.newSetFromMap(new WeakHashMap<>());

	private AoKitFxRenderer() {
	}

	public static final class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(AoKitFx.FX, manager -> new Render(manager));
		}
	}

	// client-side tick of an fx entity: tracks mark carriers, registers the owner
	// pose state and spawns flood droplets for waves.
	public static void tickClient(AoKitFx.FxEntity fx) {
		if (fx == null || fx.field_70170_p == null || !fx.field_70170_p.field_72995_K) return;
		// Kind 2 carriers are only tracked. They skip pose registration and draw in the world
		// pass.
		if (fx.kind() == 2) {
			MARK_CARRIERS.add(fx);
			return;
		}
		// register the owner's pose state for this fx
		StoryNpcPoseClientState.register(fx.ownerId(), fx);
		if (fx.kind() == 0) {
			floodDroplets(fx);
		}
	}

	private static final class Render extends EntityRenderer<AoKitFx.FxEntity> {
		private Render(EntityRendererManager manager) {
			super(manager);
			// no shadow
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(AoKitFx.FxEntity entity, float yaw, float partialTicks, MatrixStack stack,
								   IRenderTypeBuffer buffer, int packedLight) {
			// Adding partialTicks makes every timeline below advance smoothly between ticks.
			float age = (float) entity.field_70173_aa + partialTicks;
			switch (entity.kind()) {
				case 0:
					drawWave(entity, age, stack, buffer);
					break;
				case 1:
					drawSight(entity, age, partialTicks, stack, buffer);
					break;
				default:
					// marks are drawn in the world pass
					break;
			}
			// Passes FULL_LIGHT, not packedLight, to the base renderer.
			super.func_225623_a_(entity, yaw, partialTicks, stack, buffer, FULL_LIGHT);
		}

		@Override
		public ResourceLocation func_110775_a(AoKitFx.FxEntity entity) {
			return WHITE;
		}
	}

	private static void drawWave(AoKitFx.FxEntity fx, float age, MatrixStack stack, IRenderTypeBuffer buffer) {
		// The vortex runs for ages 0 to 18 and the wall for ages 16 to 39. During 16 to 18 both
		// draw, so the funnel blooms out while the wall starts. At age 17 the bloom is 0.5 and the
		// wall age is 1.
		if (age < 18.0F) drawVortex(fx, age, stack, buffer);
		float wallAge = age - 16.0F;
		if (wallAge >= 0.0F && wallAge <= 23.0F) {
			drawWall(fx, wallAge, stack, buffer);
		}
	}

	private static void drawVortex(AoKitFx.FxEntity fx, float age, MatrixStack stack, IRenderTypeBuffer buffer) {
		double height = AoKitMath.vortexHeight(age);
		double radius = AoKitMath.vortexRadius(age);
		// the funnel widens and fades out at the end of the vortex
		float bloom = MathHelper.func_76131_a((age - 16.0F) / 2.0F, 0.0F, 1.0F);
		radius += bloom * 1.6;
		float bloomAlpha = 1.0F - bloom;
		if (height < 0.05 || bloomAlpha <= 0.01F) return;
		// Spin speeds up with age. At age 10 it is 10 * 0.55 = 5.5 rad.
		double spin = age * (0.35 + 0.020 * age);
		final int SEGMENTS = 22;
		IVertexBuilder water = buffer.getBuffer(WATER);
		// WATER cuts out fragments at alpha 0.5, so once bloomAlpha falls below about one half,
		// strand fragments are dropped rather than blended.
		int solid = (int) (255 * bloomAlpha);
		float uScroll = age * 0.15F; // texture flow along the strands
		// three water strands winding up the funnel
		for (int strand = 0; strand < 3; strand++) {
			double phase = strand * Math.PI * 2.0 / 3.0;
			for (int i = 0; i < SEGMENTS; i++) {
				double t0 = (double) i / SEGMENTS;
				double t1 = (double) (i + 1) / SEGMENTS;
				Vector3d a = helix(t0, phase, spin, radius, height);
				Vector3d b = helix(t1, phase, spin, radius, height);
				float half = (float) (0.34 + 0.18 * Math.sin(t0 * Math.PI)); // widest halfway up
				int r = (int) (30 + 50 * t0);
				int g = (int) (95 + 70 * t0);
				int bl = (int) (195 + 40 * t0); // deep tone low -> paler toward the top
				// Each strand spans 4 U repeats, and the texture scrolls 0.15 per tick.
				ribbonVertical(stack, water, a, b, half, r, g, bl, solid, (float) (t0 * 4.0) - uScroll,
						(float) (t1 * 4.0) - uScroll);
			}
		}
		// bright spiral rim: narrow ribbons riding each strand
		IVertexBuilder rim = buffer.getBuffer(RIM);
		for (int strand = 0; strand < 3; strand++) {
			double phase = strand * Math.PI * 2.0 / 3.0;
			for (int i = 0; i < SEGMENTS; i++) {
				double t0 = (double) i / SEGMENTS;
				double t1 = (double) (i + 1) / SEGMENTS;
				// The rim ribbon sits 0.04 out and 0.12 up so it rides on top of its strand rather
				// than inside it.
				Vector3d a = helix(t0, phase, spin, radius + 0.04, height).func_72441_c(0, 0.12, 0);
				Vector3d b = helix(t1, phase, spin, radius + 0.04, height).func_72441_c(0, 0.12, 0);
				ribbonVertical(stack, rim, a, b, 0.06F, 190, 235, 255, (int) (170 * bloomAlpha));
			}
		}
		// foam ring around the base of the funnel
		IVertexBuilder foam = buffer.getBuffer(WATER);
		// The ring spans from 80% of the radius to 0.45 past it, turning at 0.3 of the funnel
		// spin.
		ring(stack, foam, radius * 0.80, radius + 0.45, 0.05, 24, spin * 0.3, 225, 245, 255, solid);
	}

	private static Vector3d helix(double t, double phase, double spin, double baseRadius, double height) {
		// 2.4π winds each strand 1.2 turns from base to top.
		double angle = phase + spin + t * Math.PI * 2.4;
		// The top radius is 75% of the base.
		double radius = baseRadius * (1.0 - 0.25 * t); // tapers toward the funnel top
		return new Vector3d(Math.cos(angle) * radius, t * height, Math.sin(angle) * radius);
	}

	/**
	 * Wave wall on a 220 degree arc in front of the locked yaw: it rises, grows
	 * outward, then sinks and fades. localAge runs from 0 to 23.
	 */
	private static void drawWall(AoKitFx.FxEntity fx, float localAge, MatrixStack stack, IRenderTypeBuffer buffer) {
		// Radius and crest stop growing at localAge 18 and hold while the wall recedes.
		double radius = AoKitMath.waveRadius(Math.min(localAge, 18.0F));
		double crest = AoKitMath.crestHeight(Math.min(localAge, 18.0F));
		float grow = MathHelper.func_76131_a(localAge / 3.0F, 0.0F, 1.0F);
		float recede = MathHelper.func_76131_a((localAge - 18.0F) / 5.0F, 0.0F, 1.0F);
		// Flare ramps in over the first 3 ticks, then drops to 25% of the crest over ticks 18 to
		// 23. At localAge 20.5, recede is 0.5 and flare is crest * 0.625.
		double flare = crest * grow * (1.0 - 0.75 * recede);
		float wallAlpha = 1.0F - recede; // fades as it recedes
		if (flare < 0.05 || wallAlpha <= 0.01F) return;
		double fadeRoll = MathHelper.func_76131_a(localAge / 18.0F, 0.0F, 1.0F);
		// The curl grows from 0.35 to 0.70 over the first 18 ticks.
		double curl = 0.35 + 0.35 * fadeRoll;
		// crest profile from the base to the curl: {radial offset, height fraction}
		final double[][] PROFILE = { { -1.60, 0.02 }, { -0.90, 0.35 }, { -0.35, 0.78 }, { 0.00, 1.00 },
				{ curl * 0.7, 0.94 }, { curl, 0.70 }, };
		// palette up the profile: deep -> blue -> pale -> foam at the crest
		final int[][] PALETTE = { { 16, 48, 110 }, { 30, 92, 186 }, { 62, 150, 228 }, { 190, 232, 252 },
				{ 238, 249, 255 }, { 248, 253, 255 }, };
		final double SPREAD = Math.toRadians(110.0); // half of the 220 degree arc
		double center = Math.toRadians(fx.yaw()); // locked yaw of the wave
		int alpha = (int) (255 * wallAlpha);
		// The arc length is radius * 2 * SPREAD. At radius 10 that is about 38.4 blocks, giving a
		// uSpan of about 15.4.
		float uSpan = (float) (radius * 2.0 * SPREAD / 2.5); // ~2.5-block U period along the arc
		float vScroll = localAge * 0.12F;
		IVertexBuilder water = buffer.getBuffer(WATER);
		Matrix4f pose = stack.func_227866_c_().func_227870_a_();
		Matrix3f normal = stack.func_227866_c_().func_227872_b_();
		for (int i = 0; i < ARC_SEGMENTS; i++) {
			double a0 = -SPREAD + 2.0 * SPREAD * i / ARC_SEGMENTS;
			double a1 = -SPREAD + 2.0 * SPREAD * (i + 1) / ARC_SEGMENTS;
			float u0 = uSpan * i / ARC_SEGMENTS;
			float u1 = uSpan * (i + 1) / ARC_SEGMENTS;
			// top edge: lower toward the flanks, with a small per-segment wobble
			double e0 = edgeHeight(a0 / SPREAD, i, localAge, fx.seed());
			double e1 = edgeHeight(a1 / SPREAD, i + 1, localAge, fx.seed());
			for (int p = 0; p + 1 < PROFILE.length; p++) {
				int[] c0 = PALETTE[p];
				int[] c1 = PALETTE[p + 1];
				float v0 = p * 0.4F - vScroll;
				float v1 = (p + 1) * 0.4F - vScroll;
				Vector3d p00 = wallPoint(center + a0, radius + PROFILE[p][0], flare * e0 * PROFILE[p][1]);
				Vector3d p01 = wallPoint(center + a0, radius + PROFILE[p + 1][0], flare * e0 * PROFILE[p + 1][1]);
				Vector3d p11 = wallPoint(center + a1, radius + PROFILE[p + 1][0], flare * e1 * PROFILE[p + 1][1]);
				Vector3d p10 = wallPoint(center + a1, radius + PROFILE[p][0], flare * e1 * PROFILE[p][1]);
				vertex(water, pose, normal, p00, c0[0], c0[1], c0[2], alpha, u0, v0);
				vertex(water, pose, normal, p01, c1[0], c1[1], c1[2], alpha, u0, v1);
				vertex(water, pose, normal, p11, c1[0], c1[1], c1[2], alpha, u1, v1);
				vertex(water, pose, normal, p10, c0[0], c0[1], c0[2], alpha, u1, v0);
			}
		}
		// bright rim riding the top edge
		IVertexBuilder rim = buffer.getBuffer(RIM);
		for (int i = 0; i < ARC_SEGMENTS; i++) {
			double a0 = -SPREAD + 2.0 * SPREAD * i / ARC_SEGMENTS;
			double a1 = -SPREAD + 2.0 * SPREAD * (i + 1) / ARC_SEGMENTS;
			double e0 = edgeHeight(a0 / SPREAD, i, localAge, fx.seed());
			double e1 = edgeHeight(a1 / SPREAD, i + 1, localAge, fx.seed());
			// The rim sits 0.05 out and 0.02 above the profile's top point at {0, 1}.
			Vector3d p0 = wallPoint(center + a0, radius + 0.05, flare * e0 + 0.02);
			Vector3d p1 = wallPoint(center + a1, radius + 0.05, flare * e1 + 0.02);
			ribbonVertical(stack, rim, p0, p1, 0.07F, 210, 245, 255, (int) (200 * wallAlpha));
		}
		// spray streaks flung off the crest at seeded positions along the arc
		IVertexBuilder spray = buffer.getBuffer(WATER);
		// At localAge 5.3 the rung is 4, so the streak length steps instead of sliding.
		float rung = (float) Math.floor(localAge / 2.0F) * 2.0F; // drift grows in 2-tick steps
		for (int d = 0; d < 18; d++) {
			// The same seed gives the same streaks every frame. The 7919 stride gives each streak
			// its own hash input.
			int dh = hash(fx.seed() + d * 7919);
			// The low 10 bits place the streak across the arc. Bits 10 to 17 set its lift.
			double a = -SPREAD + 2.0 * SPREAD * (((dh & 1023) / 1023.0));
			double e = edgeHeight(a / SPREAD, d, localAge, fx.seed());
			double peakUp = 0.3 + (((dh >> 10) & 255) / 255.0) * 0.9; // seeded lift height
			double flyOut = 0.2 + rung * 0.02;
			Vector3d from = wallPoint(center + a, radius + curl, flare * e * 0.85);
			// The lift shrinks to nothing as the wall recedes.
			Vector3d to = wallPoint(center + a, radius + curl + flyOut + 0.25, flare * e * 0.85 + peakUp * (1.0 - recede));
			ribbonVertical(stack, spray, from, to, 0.06F, 238, 249, 255, alpha, d * 0.37F, d * 0.37F + 0.5F);
		}
	}

	// relative crest height along the arc: lower toward the flanks, wobbling over
	// time, never below 0.2
	private static double edgeHeight(double share, int index, float localAge, int seed) {
		// The flank is 1.0 at the arc centre and 0.55 at the ends. The wobble adds at most ±0.08,
		// and seed & 15 picks one of 16 phase offsets.
		double flank = 1.0 - 0.45 * share * share;
		double wobble = 0.08 * Math.sin(index * 1.7 + localAge * 0.6 + (seed & 15));
		return Math.max(0.2, flank + wobble);
	}

	// point at the given yaw angle and horizontal distance, slightly raised
	private static Vector3d wallPoint(double alpha, double radialLayer, double y) {
		// At angle 0 this points along +Z, and yaw turns it toward -X. This is the same forward
		// convention as the sight glow, so the wave is centred on the locked yaw.
		return new Vector3d(-Math.sin(alpha) * radialLayer, y + 0.03, Math.cos(alpha) * radialLayer);
	}

	// deterministic 32-bit integer mix, non-negative result
	private static int hash(int value) {
		// Int multiplication wraps by design. The final mask clears the sign bit, so callers can
		// take bit fields from a non-negative value.
		int h = value * 1540483477;
		h ^= h >>> 13;
		h *= 668265261;
		h ^= h >>> 15;
		return h & 0x7FFFFFFF;
	}

	/**
	 * Client-side droplets scattered over the flooded area behind the wall; the
	 * spawn rate follows the flood level.
	 */
	private static void floodDroplets(AoKitFx.FxEntity fx) {
		// This is counted from tick 16, the same start as the render-side wall, but in whole
		// ticks.
		float localAge = fx.field_70173_aa - 16;
		// Droplets start 2 ticks after the wall appears and spawn on even ticks only.
		if (localAge < 2.0F || (fx.field_70173_aa & 1) != 0) return; // only every other tick
		float level = AoKitMath.floodLevel(localAge);
		if (level <= 0.05F) return;
		double radius = AoKitMath.waveRadius(Math.min(localAge, 18.0F));
		// Droplets land between 1.2 blocks and 0.8 behind the edge. None spawn while the radius is
		// under 1.8.
		double wallFade = radius - 0.8; // stay behind the advancing edge
		if (wallFade < 1.0) return;
		Random rng = fx.field_70170_p.field_73012_v;
		// At least one droplet spawns with probability level. Above 0.6, a second one comes half
		// the time. At level 0.8 this averages 1.2 per spawning tick.
		int count = rng.nextFloat() < level ? 1 + (level > 0.6F && rng.nextBoolean() ? 1 : 0) : 0;
		double spread = Math.toRadians(110.0);
		double center = Math.toRadians(fx.yaw());
		for (int i = 0; i < count; i++) {
			double a = center + (rng.nextDouble() * 2.0 - 1.0) * spread;
			// The square root pushes samples outward, so density over the area is closer to even
			// than with a linear pick.
			double r = 1.2 + Math.sqrt(rng.nextDouble()) * (wallFade - 1.2);
			// Together with wallPoint's 0.03 lift, droplets start 0.08 above the fx position.
			Vector3d spot = wallPoint(a, r, 0.05).func_178787_e(fx.func_213303_ch()); // wall-local -> world
			double up = 0.07 + rng.nextDouble() * 0.07;
			fx.field_70170_p.func_195594_a(WaterDragonSprayParticle.particle,
					spot.field_72450_a, spot.field_72448_b, spot.field_72449_c,
					(rng.nextDouble() - 0.5) * 0.04, up, (rng.nextDouble() - 0.5) * 0.04
			);
		}
	}

	/**
	 * Sight effect: an expanding, fading ring around the fx plus a brief glow over
	 * the owner's right eye.
	 */
	private static void drawSight(AoKitFx.FxEntity fx, float age, float partialTicks, MatrixStack stack,
								  IRenderTypeBuffer buffer) {
		float progress = MathHelper.func_76131_a(age / 18.0F, 0.0F, 1.0F);
		// Halfway, at age 9, eased is 0.875 and the radius is 17.6. The ring reaches 20 at age 18.
		double eased = 1.0 - (1.0 - progress) * (1.0 - progress) * (1.0 - progress); // ease-out cubic
		double radius = 0.8 + 19.2 * eased;
		int alpha = (int) (200 * (1.0F - progress));
		// The rings are skipped once alpha is 2 or less.
		if (alpha > 2) {
			IVertexBuilder rim = buffer.getBuffer(RIM);
			ring(stack, rim, radius - 0.18, radius + 0.18, 0.08, 64, 0.0, 215, 200, 255, alpha);
			// The inner ring sits at 92% of the radius with half the alpha.
			ring(stack, rim, radius * 0.92 - 0.05, radius * 0.92 + 0.05, 0.07, 64, 0.0, 245, 240, 255, alpha / 2);
		}
		Entity owner = fx.ownerEntity();
		if (!(owner instanceof LivingEntity)) return;
		LivingEntity living = (LivingEntity) owner;
		// eye glow: additive billboards that fade over the first 12 ticks
		float glow = MathHelper.func_76131_a(1.0F - age / 12.0F, 0.0F, 1.0F);
		if (glow <= 0.01F) return;
		float yaw = MathHelper.func_219799_g(partialTicks, living.field_70758_at, living.field_70759_as);
		double rad = Math.toRadians(yaw);
		Vector3d forward = new Vector3d(-Math.sin(rad), 0, Math.cos(rad));
		// For yaw 0, forward is (0,0,1) and right is (-1,0,0).
		Vector3d right = new Vector3d(-Math.cos(rad), 0, -Math.sin(rad));
		// right eye of the owner
		Vector3d eye = forward.func_186678_a(0.30).func_178787_e(right.func_186678_a(0.11))
				.func_72441_c(0, living.func_70047_e() + 0.02, 0);
		// The eye offset is built from the origin of the fx render stack, so the glow lands on the
		// owner's eye only while the fx sits at the owner's feet.
		IVertexBuilder glowBuffer = buffer.getBuffer(GLOW);
		float size = 0.22F + 0.25F * (1.0F - glow);
		LayeredLightningGeometry.drawBillboard(stack, glowBuffer, eye, size, size, age * 25.0F, 200, 185, 255,
				(int) (230 * glow));
		LayeredLightningGeometry.drawBillboard(stack, glowBuffer, eye, size * 0.4F, size * 0.4F, 0.0F, 255, 255, 255,
				(int) (255 * glow));
	}

	/**
	 * Draws a camera-facing eye mark above every entity marked by a live carrier,
	 * except the local player. Dead carriers and carriers from another world are
	 * pruned from the set.
	 */
	@SubscribeEvent
	public static void onRenderWorldLast(RenderWorldLastEvent event) {
		if (MARK_CARRIERS.isEmpty()) return;
		Minecraft minecraft = Minecraft.func_71410_x();
		ClientWorld world = minecraft.field_71441_e;
		if (world == null || minecraft.field_71439_g == null) return;
		List<Entity> targets = new ArrayList<>();
		// This iterates a copy because carriers are removed during the loop.
		for (AoKitFx.FxEntity carrier : new ArrayList<>(MARK_CARRIERS)) {
			if (carrier.field_70128_L || carrier.field_70170_p != world) {
				// dead or in another world: prune it
				MARK_CARRIERS.remove(carrier);
				continue;
			}
			// The contains check collapses a target marked by several carriers into one mark.
			for (int id : carrier.marks()) {
				Entity target = world.func_73045_a(id);
				// The local player never gets a mark.
				if (target != null && target.func_70089_S() && target != minecraft.field_71439_g && !targets.contains(target)) targets.add(target);
			}
		}
		if (targets.isEmpty()) return;
		float partialTicks = event.getPartialTicks();
		Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
		Quaternion cameraRotation = minecraft.field_71460_t.func_215316_n().func_227995_f_();
		MatrixStack stack = event.getMatrixStack();
		IRenderTypeBuffer.Impl source = minecraft.func_228019_au_().func_228487_b_();
		IVertexBuilder builder = source.getBuffer(MARK);
		// Taking the angle modulo 2π keeps the float sine argument small for large world times.
		// Shimmer runs from 0 to 1.
		float shimmer = 0.5F + 0.5F * MathHelper.func_76126_a(
				(float) ((world.func_82737_E() + partialTicks) * 0.22 % (Math.PI * 2.0)));
		for (Entity target : targets) {
			double x = MathHelper.func_219803_d(partialTicks, target.field_70142_S, target.func_226277_ct_());
			double y = MathHelper.func_219803_d(partialTicks, target.field_70137_T, target.func_226278_cu_());
			double z = MathHelper.func_219803_d(partialTicks, target.field_70136_U, target.func_226281_cx_());
			double dist = Math.sqrt(camera.func_186679_c(x, y + target.func_213302_cg() * 0.5, z));
			// Past about 12 blocks the size grows linearly, for example 0.6 at 20 blocks. Nearer
			// than that it holds at 0.36.
			float size = (float) Math.max(0.36, dist * 0.030); // grows with distance to stay readable
			stack.func_227860_a_();
			// Positions are camera-relative because the world-pass stack has no camera
			// translation.
			stack.func_227861_a_(x - camera.field_72450_a,
					y + target.func_213302_cg() + 0.40 + size - camera.field_72448_b, z - camera.field_72449_c);
			stack.func_227863_a_(cameraRotation); // always face the camera
			Matrix4f pose = stack.func_227866_c_().func_227870_a_();
			// Shimmer swells the mark by up to 6% and moves alpha between 165 and 255.
			drawEyeMark(pose, builder, size * (1.0F + 0.06F * shimmer), (int) (165 + 90 * shimmer));
			stack.func_227865_b_();
		}
		// This runs once after all targets, so every mark goes out in a single MARK batch.
		source.func_228462_a_(MARK);
	}

	// eye model in billboard-local space, units of the mark size s
	private static void drawEyeMark(Matrix4f pose, IVertexBuilder b, float s, int glow) {
		int segments = 12;
		// dark backing almond
		almond(pose, b, s * 1.18F, s * 0.62F, segments, 30, 20, 60, 170);
		// violet iris almond and white pupil
		almond(pose, b, s, s * 0.48F, segments, 205, 190, 255, glow);
		disc(pose, b, s * 0.26F, 10, 255, 255, 255, Math.min(255, glow + 40));
		// veins: two pairs radiating from the corners
		for (int side = -1; side <= 1; side += 2) {
			for (int v = 0; v < 2; v++) {
				float startX = side * s * 1.02F;
				float startY = (v == 0 ? 0.12F : -0.12F) * s;
				float endX = side * s * 1.42F;
				float endY = (v == 0 ? 0.38F : -0.34F) * s;
				// The veins start at 1.02 s, just past the iris tip, and end at 1.42 s, beyond the
				// 1.18 s backing.
				line(pose, b, startX, startY, endX, endY, s * 0.07F, 200, 180, 255, glow);
			}
		}
		// small downward wedge beneath the eye
		float tearHalf = s * 0.30F;
		// The last two vertices coincide, so this quad is a triangle.
		quad(pose, b, -tearHalf, -s * 0.80F, tearHalf, -s * 0.80F, 0, -s * 1.25F, 0, -s * 1.25F, 205, 190, 255,
				glow);
	}

	// almond: half-height follows sin(pi*t) across the width, mirrored above and below
	private static void almond(Matrix4f pose, IVertexBuilder b, float halfWidth, float midHeight, int segments, int r,
							   int g, int bl, int a) {
		for (int i = 0; i < segments; i++) {
			float t0 = (float) i / segments;
			float t1 = (float) (i + 1) / segments;
			float x0 = -halfWidth + 2.0F * halfWidth * t0;
			float x1 = -halfWidth + 2.0F * halfWidth * t1;
			// Since sin(0) = sin(π) = 0, the end segments collapse to triangles and give pointed
			// tips.
			float h0 = midHeight * MathHelper.func_76126_a((float) Math.PI * t0);
			float h1 = midHeight * MathHelper.func_76126_a((float) Math.PI * t1);
			quad(pose, b, x0, -h0, x1, -h1, x1, h1, x0, h0, r, g, bl, a);
		}
	}

	private static void disc(Matrix4f pose, IVertexBuilder b, float radius, int segments, int r, int g, int bl, int a) {
		for (int i = 0; i < segments; i++) {
			double a0 = Math.PI * 2 * i / segments;
			double a1 = Math.PI * 2 * (i + 1) / segments;
			// The repeated centre vertex makes each quad a triangle of a fan.
			quad(pose, b, 0, 0, (float) Math.cos(a0) * radius, (float) Math.sin(a0) * radius,
					(float) Math.cos(a1) * radius, (float) Math.sin(a1) * radius, 0, 0, r, g, bl, a
			);
		}
	}

	// thick segment as a quad in billboard space
	private static void line(Matrix4f pose, IVertexBuilder b, float x0, float y0, float x1, float y1, float halfWidth,
							 int r, int g, int bl, int a) {
		float dx = x1 - x0;
		float dy = y1 - y0;
		float length = MathHelper.func_76129_c(dx * dx + dy * dy);
		// Zero-length segments are skipped to avoid dividing by zero.
		if (length < 1.0e-4F) return;
		float nx = -dy / length * halfWidth;
		float ny = dx / length * halfWidth;
		quad(pose, b, x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny, x0 - nx, y0 - ny,
				r, g, bl, a
		);
	}

	private static void quad(Matrix4f pose, IVertexBuilder b, float x0, float y0, float x1, float y1, float x2,
							 float y2, float x3, float y3, int r, int g, int bl, int a) {
		// Only position and colour are written, which matches the untextured MARK type.
		b.func_227888_a_(pose, x0, y0, 0).func_225586_a_(r, g, bl, a).func_181675_d();
		b.func_227888_a_(pose, x1, y1, 0).func_225586_a_(r, g, bl, a).func_181675_d();
		b.func_227888_a_(pose, x2, y2, 0).func_225586_a_(r, g, bl, a).func_181675_d();
		b.func_227888_a_(pose, x3, y3, 0).func_225586_a_(r, g, bl, a).func_181675_d();
	}

	// flat textured ring in the XZ plane at height y, rotated by spiralTurn
	private static void ring(MatrixStack stack, IVertexBuilder builder, double innerRadius, double outerRadius,
							 double y, int segments, double spiralTurn, int r, int g, int b, int a) {
		Matrix4f pose = stack.func_227866_c_().func_227870_a_();
		Matrix3f normal = stack.func_227866_c_().func_227872_b_();
		for (int i = 0; i < segments; i++) {
			double a0 = spiralTurn + Math.PI * 2 * i / segments;
			double a1 = spiralTurn + Math.PI * 2 * (i + 1) / segments;
			// U advances 0.5 per segment, and V runs from 0 on the inner edge to 1 on the outer
			// edge.
			float u0 = i * 0.5F;
			float u1 = (i + 1) * 0.5F;
			vertex(builder, pose, normal, new Vector3d(Math.cos(a0) * innerRadius, y, Math.sin(a0) * innerRadius), r, g, b,
					a, u0, 0.0F
			);
			vertex(builder, pose, normal, new Vector3d(Math.cos(a0) * outerRadius, y, Math.sin(a0) * outerRadius), r, g, b,
					a, u0, 1.0F
			);
			vertex(builder, pose, normal, new Vector3d(Math.cos(a1) * outerRadius, y, Math.sin(a1) * outerRadius), r, g, b,
					a, u1, 1.0F
			);
			vertex(builder, pose, normal, new Vector3d(Math.cos(a1) * innerRadius, y, Math.sin(a1) * innerRadius), r, g, b,
					a, u1, 0.0F
			);
		}
	}

	// ribbon along a segment made of two crossed quads, so it reads from any side
	private static void ribbonVertical(MatrixStack stack, IVertexBuilder builder, Vector3d start, Vector3d end, float halfWidth,
									   int r, int g, int b, int a) {
		// With U fixed at 0.5 at both ends, the texture does not vary along the ribbon.
		ribbonVertical(stack, builder, start, end, halfWidth, r, g, b, a, 0.5F, 0.5F);
	}

	/**
	 * u0/u1 are the texture U coordinates at start/end, so the texture can scroll
	 * along the ribbon.
	 */
	private static void ribbonVertical(MatrixStack stack, IVertexBuilder builder, Vector3d start, Vector3d end, float halfWidth,
									   int r, int g, int b, int a, float u0, float u1) {
		Vector3d axis = end.func_178788_d(start);
		// Degenerate segments are skipped because they cannot be normalized.
		if (axis.func_189985_c() < 1.0e-8) return;
		axis = axis.func_72432_b();
		Vector3d sideCross = axis.func_72431_c(new Vector3d(0, 1, 0));
		// For a vertical axis, the cross product with up is zero, so X is used instead.
		if (sideCross.func_189985_c() < 1.0e-6) sideCross = new Vector3d(1, 0, 0); // vertical segment
		sideCross = sideCross.func_72432_b();
		// This is perpendicular to both the axis and sideCross, so the two quads cross at right
		// angles.
		Vector3d faceCross = sideCross.func_72431_c(axis).func_72432_b();
		Matrix4f pose = stack.func_227866_c_().func_227870_a_();
		Matrix3f normal = stack.func_227866_c_().func_227872_b_();
		for (Vector3d face : new Vector3d[] { faceCross, sideCross }) {
			Vector3d offset = face.func_186678_a(halfWidth);
			vertex(builder, pose, normal, start.func_178787_e(offset), r, g, b, a, u0, 0.0F);
			vertex(builder, pose, normal, start.func_178788_d(offset), r, g, b, a, u0, 1.0F);
			vertex(builder, pose, normal, end.func_178788_d(offset), r, g, b, a, u1, 1.0F);
			vertex(builder, pose, normal, end.func_178787_e(offset), r, g, b, a, u1, 0.0F);
		}
	}

	private static void vertex(IVertexBuilder builder, Matrix4f pose, Matrix3f normal, Vector3d at, int r, int g, int b,
							   int a) {
		vertex(builder, pose, normal, at, r, g, b, a, 0.5F, 0.5F);
	}

	private static void vertex(IVertexBuilder builder, Matrix4f pose, Matrix3f normal, Vector3d at, int r, int g, int b,
							   int a, float u, float v) {
		// Alpha is clamped to 0 to 255, but r, g and b are passed through. The normal is always
		// up, whatever the face direction.
		builder.func_227888_a_(pose, (float) at.field_72450_a, (float) at.field_72448_b, (float) at.field_72449_c)
				.func_225586_a_(r, g, b, MathHelper.func_76125_a(a, 0, 255))
				.func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normal, 0.0F, 1.0F, 0.0F).func_181675_d();
	}

	@OnlyIn(Dist.CLIENT)
	private static final class Types extends RenderType {
		// additive blending
		private static final RenderState.TransparencyState ADDITIVE = new RenderState.TransparencyState(
				"iceeramen_ao_kit_additive", () -> {
			RenderSystem.enableBlend();
			// Source alpha scales what is added, and nothing is darkened.
			RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		}, () -> {
			// The default blend is restored so later render types start from it.
			RenderSystem.disableBlend();
			RenderSystem.defaultBlendFunc();
		}
		);
		// alpha cutout at 0.5
		private static final RenderState.AlphaState CUTOUT_HALF = new RenderState.AlphaState(0.5F);

		private Types(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate,
					  boolean needsSorting, Runnable setupTask, Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		static RenderType additive(String name, ResourceLocation texture) {
			// Mode 7 is quads. Sorting is on because additive quads overlap.
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_,
					7, 8192, true, true,
					RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(ADDITIVE).func_228716_a_(RenderState.field_228533_y_)
							.func_228713_a_(RenderState.field_228517_i_).func_228714_a_(RenderState.field_228491_A_)
							.func_228715_a_(RenderState.field_228494_D_).func_228719_a_(RenderState.field_228529_u_)
							.func_228722_a_(RenderState.field_228531_w_).func_228727_a_(RenderState.field_228496_F_)
							.func_228728_a_(true)
			);
		}

		/**
		 * Opaque water with alpha cutout.
		 */
		static RenderType solidWater(String name, ResourceLocation texture) {
			// Cutout water is drawn unsorted, with a larger buffer for the wall's many quads.
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_,
					7, 16384, true, false,
					RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(RenderState.field_228510_b_).func_228716_a_(RenderState.field_228533_y_)
							.func_228713_a_(CUTOUT_HALF).func_228714_a_(RenderState.field_228491_A_)
							.func_228715_a_(RenderState.field_228494_D_).func_228719_a_(RenderState.field_228529_u_)
							.func_228722_a_(RenderState.field_228531_w_).func_228727_a_(RenderState.field_228495_E_)
							.func_228728_a_(true)
			);
		}

		// eye marks: untextured position-color quads
		static RenderType marks() {
			return func_228633_a_("iceeramen_ao_byakugan_marks",
					DefaultVertexFormats.field_181706_f, 7, 4096, false, false,
					RenderType.State.func_228694_a_().func_228726_a_(RenderState.field_228515_g_)
							.func_228715_a_(RenderState.field_228492_B_).func_228717_a_(RenderState.field_228501_K_)
							.func_228713_a_(RenderState.field_228516_h_).func_228724_a_(RenderState.field_228523_o_)
							.func_228719_a_(RenderState.field_228529_u_).func_228714_a_(RenderState.field_228491_A_)
							.func_228727_a_(RenderState.field_228496_F_).func_228728_a_(false)
			);
		}
	}
}
