/*
 * Draws client-side hit effects for strikes on a target: brief marker dots, flash curves and
 * particle clouds. spawnImpact and spawnPointHit spawn their particles at once and store an Impact
 * or PointHit in the static lists IMPACTS and POINT_HITS, stamped with the field_70173_aa counter
 * of field_71439_g. onRenderWorldLast runs every frame: it drops entries whose age is past their
 * lifetime, emits the per-tick air-arc particles for each live Impact, and appends each entry's
 * geometry to one shared quad buffer that is drawn once. The tenketsu marker methods read
 * POINT_HITS for one target id, so another renderer can draw the same fading points. Nothing
 * guards the lists with locks, so calls are expected on the client thread.
 */
package net.mcreator.iceeramen.systems.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.mcreator.iceeramen.particle.HyugaTenketsuSparkParticle;
import net.mcreator.iceeramen.particle.WindAirSmokeParticle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Static-only holder registered on the client event bus; the private constructor keeps it from
 * being instantiated.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class HyugaGentleFistImpactClient {
	/**
	 * Impact entries live for 30 ticks; renderImpact keeps them at full strength until age 22 and
	 * fades them out over the last 8 ticks.
	 */
	private static final int LIFE_TICKS = 30;
	/**
	 * Lifetime in ticks of a non-combo PointHit; both the render fade and getTenketsuMarkerAlpha
	 * divide age by this value.
	 */
	private static final int POINT_LIFE_TICKS = 22;
	/**
	 * Lifetime of a combo PointHit, which is 8 ticks longer than a plain point so combo markers
	 * linger.
	 */
	private static final int COMBO_POINT_LIFE_TICKS = 30;
	/**
	 * Number of one-tick arc steps per impact; emitProgressiveAirArcs stops once emittedArcSteps
	 * reaches this count, and each step fills one eighth of every arc lane.
	 */
	private static final int AIR_ARC_STEPS = 8;
	/**
	 * Shared world-up axis; the ribbon side vectors and all vertical offsets use it, so effects
	 * stay upright whatever the camera angle.
	 */
	private static final Vector3d UP = new Vector3d(0.0D, 1.0D, 0.0D);
	/**
	 * Ten {normalizedX, normalizedY} pairs. X is scaled by target width along the sideways axis
	 * and Y by target height above the feet, so {0.0, 0.62} on a target 1.8 tall lands 1.116 above
	 * the feet on the centre line.
	 */
	private static final double[][] TENKETSU_POINTS = new double[][] {
			{-0.18D, 0.79D}, {0.18D, 0.79D},
			{-0.62D, 0.545D}, {0.62D, 0.545D},
			{0.0D, 0.62D},
			{-0.82D, 0.445D}, {0.82D, 0.445D},
			{-0.18D, 0.465D}, {0.18D, 0.465D},
			{0.0D, 0.88D}
	};
	/**
	 * Live impacts in insertion order; added by spawnImpact and removed by onRenderWorldLast when
	 * expired or when the world or player is gone.
	 */
	private static final List<Impact> IMPACTS = new ArrayList<>();
	/**
	 * Live point hits; the marker query methods read this list without removing anything, so
	 * expired entries stay until the next rendered frame clears them.
	 */
	private static final List<PointHit> POINT_HITS = new ArrayList<>();

	private HyugaGentleFistImpactClient() {
	}

	/**
	 * Records one impact and spawns its particles once. It returns silently without a world or
	 * player, so packets that arrive before the world loads are dropped.
	 */
	public static void spawnImpact(int attackerId, int targetId, double packetX, double packetY, double packetZ,
			double dirX, double dirZ, float packetWidth, float packetHeight, int hitIndex, int seed) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null)
			return;
		ClientWorld world = minecraft.field_71441_e;
		Entity entity = world.func_73045_a(targetId);
		double x = packetX;
		double y = packetY;
		double z = packetZ;
		float width = packetWidth;
		float height = packetHeight;
		// A living target that field_70089_S reports as usable overrides the packet's position and
		// size, with width floored at 0.35 and height at 0.75, so a 0.25-wide entity is treated as
		// 0.35 wide.
		if (entity instanceof LivingEntity && entity.func_70089_S()) {
			LivingEntity target = (LivingEntity) entity;
			x = target.func_226277_ct_();
			y = target.func_226278_cu_();
			z = target.func_226281_cx_();
			width = Math.max(0.35F, target.func_213311_cf());
			height = Math.max(0.75F, target.func_213302_cg());
		}
		// The direction is flattened to the horizontal plane; a near-zero vector falls back to +Z
		// so the later perpendicular and offset math never works on a zero axis.
		Vector3d incoming = new Vector3d(dirX, 0.0D, dirZ);
		if (incoming.func_189985_c() < 1.0e-4D)
			incoming = new Vector3d(0.0D, 0.0D, 1.0D);
		else
			incoming = incoming.func_72432_b();
		int startTick = minecraft.field_71439_g.field_70173_aa;
		// Passing true makes selectTenketsuPoint take its combo branch, so every impact marker is
		// {0.0, 0.62} regardless of hitIndex and seed.
		double[] marker = selectTenketsuPoint(hitIndex, true, seed);
		IMPACTS.add(new Impact(attackerId, targetId, x, y, z, incoming, width, height, marker[0], marker[1], seed,
				startTick));
		// Both bursts use Random instances seeded from seed, so the same seed on every client
		// spawns the same particle layout.
		spawnAccentParticles(world, x, y, z, incoming, width, height, seed);
		spawnChakraWispBurst(world, x, y, z, incoming, width, height, marker[0], marker[1], seed);
	}

	/**
	 * Same flow as spawnImpact, but it stores a PointHit. The combo flag passes through to choose
	 * the marker point, the lifetime, the particle count and the colours.
	 */
	public static void spawnPointHit(int attackerId, int targetId, double packetX, double packetY, double packetZ,
			double dirX, double dirZ, float packetWidth, float packetHeight, int hitIndex, boolean combo, int seed) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null)
			return;
		ClientWorld world = minecraft.field_71441_e;
		Entity entity = world.func_73045_a(targetId);
		double x = packetX;
		double y = packetY;
		double z = packetZ;
		float width = packetWidth;
		float height = packetHeight;
		if (entity instanceof LivingEntity && entity.func_70089_S()) {
			LivingEntity target = (LivingEntity) entity;
			x = target.func_226277_ct_();
			y = target.func_226278_cu_();
			z = target.func_226281_cx_();
			width = Math.max(0.35F, target.func_213311_cf());
			height = Math.max(0.75F, target.func_213302_cg());
		}
		Vector3d incoming = new Vector3d(dirX, 0.0D, dirZ);
		if (incoming.func_189985_c() < 1.0e-4D)
			incoming = new Vector3d(0.0D, 0.0D, 1.0D);
		else
			incoming = incoming.func_72432_b();
		// For non-combo hits the marker comes from hitIndex and seed; see selectTenketsuPoint for
		// the index math.
		double[] marker = selectTenketsuPoint(hitIndex, combo, seed);
		int startTick = minecraft.field_71439_g.field_70173_aa;
		POINT_HITS.add(new PointHit(attackerId, targetId, x, y, z, incoming, width, height, marker[0], marker[1], combo,
				seed, startTick));
		spawnPointParticles(world, x, y, z, incoming, width, height, marker[0], marker[1], combo, seed);
	}

	/**
	 * now is in ticks on the same clock as startTick, including the partial tick. The result is a
	 * fresh list, or the shared empty list when there are no point hits at all.
	 */
	public static List<TenketsuMarker> getActiveTenketsuMarkers(int targetId, float now) {
		if (POINT_HITS.isEmpty())
			return Collections.emptyList();
		List<TenketsuMarker> markers = new ArrayList<>();
		forEachActiveTenketsuMarker(targetId, now,
				(normalizedX, normalizedY, combo, alpha) -> markers
						.add(new TenketsuMarker(normalizedX, normalizedY, combo, alpha)));
		return markers;
	}

	/**
	 * Returns on the first marker with alpha above zero, so a caller can skip work without
	 * building a list.
	 */
	public static boolean hasActiveTenketsuMarkers(int targetId, float now) {
		if (POINT_HITS.isEmpty())
			return false;
		for (PointHit hit : POINT_HITS)
			if (hit.targetId == targetId && getTenketsuMarkerAlpha(hit, now) > 0.0F)
				return true;
		return false;
	}

	/**
	 * Visits the target's markers in POINT_HITS insertion order and passes only those with alpha
	 * above zero. A null consumer is a no-op rather than an error.
	 */
	public static void forEachActiveTenketsuMarker(int targetId, float now, TenketsuMarkerConsumer consumer) {
		if (POINT_HITS.isEmpty() || consumer == null)
			return;
		for (PointHit hit : POINT_HITS) {
			if (hit.targetId != targetId)
				continue;
			float alpha = getTenketsuMarkerAlpha(hit, now);
			if (alpha > 0.0F)
				consumer.accept(hit.normalizedX, hit.normalizedY, hit.combo, alpha);
		}
	}

	/**
	 * Alpha eases from 1 to 0 over the hit's lifetime. For a non-combo hit at age 11, progress is
	 * 11/22 = 0.5, smoothstep gives 0.5 and alpha is 0.5; at age 5.5 progress is 0.25, smoothstep
	 * 0.15625 and alpha 0.84375.
	 */
	private static float getTenketsuMarkerAlpha(PointHit hit, float now) {
		float life = hit.combo ? COMBO_POINT_LIFE_TICKS : POINT_LIFE_TICKS;
		float age = now - hit.startTick;
		// A negative age means startTick lies ahead of now, as when the tick counter restarts, and
		// it yields zero rather than a negative progress.
		if (age < 0.0F || age > life)
			return 0.0F;
		float life_progress = clamp(age / life, 0.0F, 1.0F);
		return 1.0F - smoothstep(life_progress);
	}

	/**
	 * Per-frame entry point: expires entries, emits pending arc particles and renders all live
	 * effects in one batch after the world has been drawn.
	 */
	@SubscribeEvent
	public static void onRenderWorldLast(RenderWorldLastEvent event) {
		if (IMPACTS.isEmpty() && POINT_HITS.isEmpty())
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		// Losing the world or player clears both lists, so effects from a previous world never
		// draw against a new one.
		if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null) {
			IMPACTS.clear();
			POINT_HITS.clear();
			return;
		}
		MatrixStack stack = event.getMatrixStack();
		ActiveRenderInfo camera = minecraft.field_71460_t.func_215316_n();
		Vector3d cameraPos = camera.func_216785_c();
		stack.func_227860_a_();
		// Vertices below are built in world coordinates, so the pushed stack is translated by
		// minus the camera position; popping it at the end undoes this for later renderers.
		stack.func_227861_a_(-cameraPos.field_72450_a, -cameraPos.field_72448_b, -cameraPos.field_72449_c);
		RenderSystem.pushMatrix();
		RenderSystem.enableBlend();
		RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		// The format built below carries only position and colour, so texturing is off. Culling is
		// off so ribbons show from both sides, and the depth test is off so markers draw over the
		// target's own body.
		RenderSystem.disableTexture();
		RenderSystem.disableCull();
		RenderSystem.disableLighting();
		RenderSystem.depthMask(false);
		RenderSystem.disableDepthTest();
		Tessellator tessellator = Tessellator.func_178181_a();
		BufferBuilder builder = tessellator.func_178180_c();
		// One buffer is begun for the whole frame; every helper appends four vertices per quad to
		// it, and the single draw call comes after both loops.
		builder.func_181668_a(7, DefaultVertexFormats.field_181706_f);
		Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
		// Fractional render time, for example tick 100 with partial 0.4 gives 100.4; ages and
		// fades below use this smooth value.
		float now = (float) minecraft.field_71439_g.field_70173_aa + event.getPartialTicks();
		Iterator<Impact> it = IMPACTS.iterator();
		while (it.hasNext()) {
			Impact impact = it.next();
			float age = now - (float) impact.startTick;
			// Removal goes through the iterator, which is required while walking the list. Entries
			// are only removed here, once age passes LIFE_TICKS or the tick counter has restarted.
			if (age > LIFE_TICKS || age < 0.0F) {
				it.remove();
				continue;
			}
			// Arc emission uses the whole tick count rather than now, so steps advance once per
			// game tick, not once per frame.
			emitProgressiveAirArcs(minecraft.field_71441_e, impact, minecraft.field_71439_g.field_70173_aa);
			renderImpact(matrix, builder, minecraft, impact, age, event.getPartialTicks(), cameraPos);
		}
		Iterator<PointHit> pointIt = POINT_HITS.iterator();
		while (pointIt.hasNext()) {
			PointHit hit = pointIt.next();
			// Per-entry lifetime: combo hits last 30 ticks and plain hits 22, matching
			// getTenketsuMarkerAlpha so the world dot and any marker overlay vanish together.
			float life = hit.combo ? COMBO_POINT_LIFE_TICKS : POINT_LIFE_TICKS;
			float age = now - (float) hit.startTick;
			if (age > life || age < 0.0F) {
				pointIt.remove();
				continue;
			}
			renderPointHit(matrix, builder, minecraft, hit, age, event.getPartialTicks());
		}
		// Draws everything appended this frame; the state resets below must run after it and
		// mirror the setup above, or later world rendering would inherit blending with no depth
		// test.
		tessellator.func_78381_a();
		RenderSystem.enableDepthTest();
		RenderSystem.depthMask(true);
		RenderSystem.enableCull();
		RenderSystem.enableTexture();
		RenderSystem.disableBlend();
		RenderSystem.popMatrix();
		stack.func_227865_b_();
	}

	/**
	 * Draws the flash for one impact at its marker point, tracking the target's interpolated pose
	 * and the attacker's current direction.
	 */
	private static void renderImpact(Matrix4f matrix, BufferBuilder builder, Minecraft minecraft, Impact impact,
			float age, float partialTicks, Vector3d cameraPos) {
		TargetPose pose = resolvePose(minecraft.field_71441_e, impact, partialTicks);
		Vector3d incoming = resolveIncoming(minecraft.field_71441_e, impact, pose, partialTicks);
		// Rotating incoming (x, 0, z) a quarter turn gives (-z, 0, x), a horizontal axis across
		// the strike; incoming (0, 0, 1) gives right (-1, 0, 0).
		Vector3d right = new Vector3d(-incoming.field_72449_c, 0.0D, incoming.field_72450_a);
		if (right.func_189985_c() < 1.0e-4D)
			right = new Vector3d(1.0D, 0.0D, 0.0D);
		else
			right = right.func_72432_b();
		// Working radius scales with target width but never drops below 0.34; a width of 0.6 gives
		// 0.492.
		double radius = Math.max(0.34D, pose.width * 0.82D);
		Vector3d tenketsu = pointOnPose(pose, right, incoming, impact.normalizedX, impact.normalizedY, radius * 0.055D);
		// hold stays 1 until age 22, then eases to 0 at age 30, the end of LIFE_TICKS.
		float hold = 1.0F - smoothstep(clamp((age - 22.0F) / 8.0F, 0.0F, 1.0F));
		// burstWindow is a sine bump that is nonzero only between ages 4 and 12 and peaks at 1 at
		// age 8.
		float burstWindow = (float) Math.sin(clamp((age - 4.0F) / 8.0F, 0.0F, 1.0F) * Math.PI);
		if (age < 4.0F || age > 12.0F)
			burstWindow = 0.0F;
		// At age 8, hold 1 and burst 1 give 224 × 1.22 = 273.28, which the min caps to 255.
		int alpha = Math.min(255, (int) (224.0F * hold * (1.0F + 0.22F * burstWindow)));
		// For pose width 0.6 at full hold: (0.006 + 0.0039) × (0.88 + 0.32) = 0.01188 as the flash
		// base width.
		float baseWidth = (0.006F + pose.width * 0.0065F) * (0.88F + hold * 0.32F);
		drawImpactFlash(matrix, builder, tenketsu, right, UP, incoming, radius, baseWidth, alpha, age, impact.seed);
	}

	/**
	 * Draws one point hit as a solid dot, a faint wider halo and four short slices, all placed on
	 * the target's interpolated pose.
	 */
	private static void renderPointHit(Matrix4f matrix, BufferBuilder builder, Minecraft minecraft, PointHit hit,
			float age, float partialTicks) {
		TargetPose pose = resolvePose(minecraft.field_71441_e, hit, partialTicks);
		Vector3d incoming = resolveIncoming(minecraft.field_71441_e, hit, pose, partialTicks);
		Vector3d right = new Vector3d(-incoming.field_72449_c, 0.0D, incoming.field_72450_a);
		if (right.func_189985_c() < 1.0e-4D)
			right = new Vector3d(1.0D, 0.0D, 0.0D);
		else
			right = right.func_72432_b();
		double radius = Math.max(0.34D, pose.width * 0.82D);
		Vector3d point = pointOnPose(pose, right, incoming, hit.normalizedX, hit.normalizedY, radius * 0.045D);
		float life = hit.combo ? COMBO_POINT_LIFE_TICKS : POINT_LIFE_TICKS;
		// fade covers the whole life, while pop only spans the first 8 ticks and briefly enlarges
		// the dot.
		float fade = 1.0F - smoothstep(clamp(age / life, 0.0F, 1.0F));
		float pop = 1.0F - smoothstep(clamp(age / 8.0F, 0.0F, 1.0F));
		int alpha = (int) ((hit.combo ? 210.0F : 190.0F) * fade);
		// For width 0.6, a non-combo dot at age 0 is 0.6 × 0.033 × 1.22 ≈ 0.0242, and it settles
		// to 0.0198 once pop is spent; the 0.014 floor protects very narrow targets.
		double dot = Math.max(0.014D, pose.width * (hit.combo ? 0.034D : 0.033D) * (1.0D + pop * 0.22D));
		// The first ellipse is the solid core. The second is wider and much fainter: 18% alpha on
		// plain hits, 8% on combos.
		drawFilledEllipse(matrix, builder, point, right, UP, dot, dot, 255, 42, 58, alpha);
		drawFilledEllipse(matrix, builder, point, right, UP, dot * (hit.combo ? 1.32D : 1.72D),
				dot * (hit.combo ? 0.94D : 1.12D), 255, 74, 82, (int) (alpha * (hit.combo ? 0.08F : 0.18F)));
		// Slice width is tied to the dot radius, so slices scale with the target just as the dot
		// does.
		drawPointSlices(matrix, builder, point, right, UP, incoming, radius, (float) dot * 0.35F, alpha, hit.seed, age,
				hit.combo);
	}

	/**
	 * Draws two crossing tapered curves at the impact point. They are fully grown from the first
	 * frame and fade over ages 3 to 8.
	 */
	private static void drawImpactFlash(Matrix4f matrix, BufferBuilder builder, Vector3d impact, Vector3d right,
			Vector3d up, Vector3d incoming, double radius, float width, int alpha, float age, int seed) {
		// flash is 1 through age 3 and reaches 0 at age 8, after which nothing is drawn.
		float flash = 1.0F - smoothstep(clamp((age - 3.0F) / 5.0F, 0.0F, 1.0F));
		if (flash <= 0.0F)
			return;
		// snap is a sine bump over ages 2 to 6. At age 4, flash is 0.896 and snap is 1, so
		// flashAlpha = alpha × 0.896 × 0.9.
		float snap = (float) Math.sin(clamp((age - 2.0F) / 4.0F, 0.0F, 1.0F) * Math.PI);
		int flashAlpha = Math.min(255, (int) (alpha * flash * (0.55F + 0.35F * snap)));
		double side = radius * (0.16D + snap * 0.06D);
		double lift = radius * (0.07D + snap * 0.03D);
		// The four control points sweep from the left and slightly below to the right and slightly
		// above. side and lift widen while snap peaks, so the stroke briefly stretches.
		Vector3d p0 = impact.func_178788_d(right.func_186678_a(side)).func_178788_d(up.func_186678_a(lift * 0.25D))
				.func_178788_d(incoming.func_186678_a(radius * 0.032D));
		Vector3d p1 = impact.func_178788_d(right.func_186678_a(side * 0.32D))
				.func_178787_e(up.func_186678_a(lift * 0.55D)).func_178788_d(incoming.func_186678_a(radius * 0.018D));
		Vector3d p2 = impact.func_178787_e(right.func_186678_a(side * 0.3D))
				.func_178788_d(up.func_186678_a(lift * 0.45D)).func_178787_e(incoming.func_186678_a(radius * 0.012D));
		Vector3d p3 = impact.func_178787_e(right.func_186678_a(side * 1.12D))
				.func_178787_e(up.func_186678_a(lift * 0.35D)).func_178787_e(incoming.func_186678_a(radius * 0.022D));
		drawTaperedBezier(matrix, builder, p0, p1, p2, p3, 1.0F, width * 1.42F, width * 0.10F, 224, 252, 255,
				flashAlpha, seed + 911, age);
		// The second stroke runs mostly along up, so the two strokes form a rough cross. Its seed
		// offset differs from the first so their wobble is out of phase.
		drawTaperedBezier(matrix, builder,
				impact.func_178788_d(up.func_186678_a(side * 0.42D)).func_178788_d(incoming.func_186678_a(radius * 0.024D)),
				impact.func_178788_d(right.func_186678_a(side * 0.20D)).func_178788_d(up.func_186678_a(side * 0.10D)),
				impact.func_178787_e(right.func_186678_a(side * 0.18D)).func_178787_e(up.func_186678_a(side * 0.24D)),
				impact.func_178787_e(up.func_186678_a(side * 0.72D)).func_178787_e(incoming.func_186678_a(radius * 0.020D)),
				1.0F, width * 0.92F, width * 0.08F,
				202, 246, 255, (int) (flashAlpha * 0.72F), seed + 977, age);
	}

	/**
	 * Builds 8 forward strands and 16 splayed strands from five anchors around center, each grown
	 * to a staggered share of progress. A Random seeded from seed keeps the layout fixed across
	 * frames.
	 */
	private static void drawDetachedAirBurst(Matrix4f matrix, BufferBuilder builder, Vector3d center, Vector3d right,
			Vector3d up, Vector3d incoming, TargetPose pose, float progress, float burstPulse, float width, int alpha,
			int seed, float age) {
		// A fresh Random is made on each call, so the same seed redraws identical strands every
		// frame instead of flickering.
		Random random = new Random(seed * 31L + 17L);
		double radius = Math.max(0.34D, pose.width * 0.92D);
		double height = Math.max(0.85D, pose.height);
		Vector3d[] anchors = new Vector3d[] {
				center.func_178787_e(up.func_186678_a(height * 0.25D)),
				center.func_178787_e(up.func_186678_a(height * 0.10D)).func_178787_e(right.func_186678_a(radius * 0.55D)),
				center.func_178787_e(up.func_186678_a(height * 0.10D)).func_178788_d(right.func_186678_a(radius * 0.55D)),
				center.func_178788_d(up.func_186678_a(height * 0.18D)).func_178787_e(right.func_186678_a(radius * 0.38D)),
				center.func_178788_d(up.func_186678_a(height * 0.18D)).func_178788_d(right.func_186678_a(radius * 0.38D))
		};
		// Forward strands cycle the five anchors (i % 5) and start slightly behind them against
		// incoming, then reach 4.05 to 6.5 along incoming.
		for (int i = 0; i < 8; i++) {
			Vector3d origin = anchors[i % anchors.length]
					.func_178787_e(right.func_186678_a((random.nextDouble() - 0.5D) * radius * 0.26D))
					.func_178787_e(up.func_186678_a((random.nextDouble() - 0.5D) * height * 0.09D))
					.func_178788_d(incoming.func_186678_a(radius * (0.16D + random.nextDouble() * 0.14D)));
			double length = 4.05D + random.nextDouble() * 2.45D;
			// side spreads strands from left to right by index, since (i - 3.5) runs from -3.5 to
			// 3.5; strands 0 and 7 also get extra lift.
			double side = (i - 3.5D) * 0.34D + (random.nextDouble() - 0.5D) * 0.55D;
			double lift = (random.nextDouble() - 0.45D) * 1.45D + (i == 0 || i == 7 ? 0.45D : 0.0D);
			Vector3d end = origin.func_178787_e(incoming.func_186678_a(length))
					.func_178787_e(right.func_186678_a(side))
					.func_178787_e(up.func_186678_a(lift));
			Vector3d p1 = origin.func_178787_e(incoming.func_186678_a(length * (0.22D + random.nextDouble() * 0.08D)))
					.func_178787_e(right.func_186678_a(side * 0.18D + (random.nextDouble() - 0.5D) * 0.35D))
					.func_178787_e(up.func_186678_a(lift * 0.12D + (random.nextDouble() - 0.5D) * 0.22D));
			Vector3d p2 = origin.func_178787_e(incoming.func_186678_a(length * (0.68D + random.nextDouble() * 0.10D)))
					.func_178787_e(right.func_186678_a(side * (0.76D + random.nextDouble() * 0.18D)))
					.func_178787_e(up.func_186678_a(lift * (0.72D + random.nextDouble() * 0.16D)));
			// Later strands lag by 0.018 progress each, and punchOut then makes each one shoot out
			// fast and settle.
			float localProgress = punchOut(clamp(progress * (1.06F + random.nextFloat() * 0.16F) - i * 0.018F, 0.0F, 1.0F));
			// Width and alpha shrink with index; at zero burstPulse strand 0 is 2.65 × width and
			// strand 7 is 1.81 × width.
			float strandWidth = width * (2.65F - i * 0.12F) * (1.0F + burstPulse * 0.42F);
			int strandAlpha = (int) (alpha * (0.90F - i * 0.045F) * (1.0F + burstPulse * 0.20F));
			drawContinuousBezierRibbon(matrix, builder, origin, p1, p2, end, localProgress,
					strandWidth, width * 0.022F, 198, 248, 255, strandAlpha, seed + i * 43, age + i * 0.45F, 28);
		}
		// Each row is {right, up, incoming} weights for one splayed strand. Negative third values
		// send that strand back against incoming.
		double[][] splays = new double[][] {
				{-1.95D, 0.78D, 1.15D}, {1.88D, 0.68D, 1.08D},
				{-2.12D, 0.22D, 0.94D}, {2.06D, 0.12D, 1.00D},
				{-1.54D, -0.64D, 0.86D}, {1.62D, -0.56D, 0.84D},
				{-0.56D, 1.34D, 0.72D}, {0.62D, 1.22D, 0.76D},
				{-1.72D, 0.44D, -0.48D}, {1.64D, 0.34D, -0.54D},
				{-1.36D, -0.34D, -0.42D}, {1.28D, -0.42D, -0.50D},
				{-0.38D, 0.90D, 1.62D}, {0.34D, -0.80D, 1.46D},
				{-2.26D, 0.92D, 0.22D}, {2.18D, -0.76D, 0.14D}
		};
		for (int i = 0; i < splays.length; i++) {
			double[] direction = splays[i];
			Vector3d anchor = anchors[i % anchors.length];
			// lengthScale stretches only the sideways and vertical reach; the reach along incoming
			// draws its own random factor.
			double lengthScale = 1.12D + random.nextDouble() * 0.62D;
			Vector3d origin = anchor.func_178787_e(right.func_186678_a((random.nextDouble() - 0.5D) * radius * 0.42D))
					.func_178787_e(up.func_186678_a((random.nextDouble() - 0.5D) * height * 0.18D))
					.func_178787_e(incoming.func_186678_a((random.nextDouble() - 0.5D) * radius * 0.28D));
			Vector3d end = origin.func_178787_e(right.func_186678_a(direction[0] * lengthScale))
					.func_178787_e(up.func_186678_a(direction[1] * lengthScale))
					.func_178787_e(incoming.func_186678_a(direction[2] * (1.25D + random.nextDouble() * 0.95D)));
			Vector3d p1 = origin.func_178787_e(incoming.func_186678_a(direction[2] * 0.34D))
					.func_178787_e(right.func_186678_a(direction[0] * 0.20D))
					.func_178787_e(up.func_186678_a(direction[1] * 0.10D));
			Vector3d p2 = origin.func_178787_e(incoming.func_186678_a(direction[2] * 1.18D))
					.func_178787_e(right.func_186678_a(direction[0] * 0.78D))
					.func_178787_e(up.func_186678_a(direction[1] * 0.74D));
			float localProgress = punchOut(clamp(progress * (1.18F + random.nextFloat() * 0.22F) - i * 0.012F, 0.0F,
					1.0F));
			// Width and alpha falloffs are capped by the min calls, so late splays never drop
			// below 0.82 × width or 0.34 × alpha at zero burstPulse.
			float strandWidth = width * (1.20F - Math.min(0.38F, i * 0.018F))
					* (1.0F + burstPulse * 0.30F);
			int strandAlpha = (int) (alpha * (0.62F - Math.min(0.28F, i * 0.014F))
					* (1.0F + burstPulse * 0.14F));
			drawContinuousBezierRibbon(matrix, builder, origin, p1, p2, end, localProgress,
					strandWidth, width * 0.018F, 164, 240, 255, strandAlpha, seed + i * 59 + 503, age + i * 0.35F,
					26);
		}
	}

	/**
	 * Draws five tapered curves from impact out to points around core, alternating which side each
	 * bows toward. All five share the given progress.
	 */
	private static void drawPointSeep(Matrix4f matrix, BufferBuilder builder, Vector3d impact, Vector3d core,
			Vector3d right, Vector3d incoming, TargetPose pose, float progress, float width, int alpha, int seed,
			float age) {
		double h = pose.height;
		double w = Math.max(0.32D, pose.width);
		// Five end points: core itself, left and right of it and a little higher, above it, and
		// below-right of it.
		Vector3d[] targets = new Vector3d[] {
				core,
				core.func_178787_e(right.func_186678_a(-w * 0.35D)).func_178787_e(UP.func_186678_a(h * 0.09D)),
				core.func_178787_e(right.func_186678_a(w * 0.35D)).func_178787_e(UP.func_186678_a(h * 0.09D)),
				core.func_178787_e(UP.func_186678_a(h * 0.18D)).func_178788_d(incoming.func_186678_a(w * 0.12D)),
				core.func_178788_d(UP.func_186678_a(h * 0.15D)).func_178787_e(right.func_186678_a(w * 0.18D))
		};
		for (int i = 0; i < targets.length; i++) {
			Vector3d end = targets[i];
			// Even indices bow one way and odd indices the other, using the sign of the right
			// offset on both inner control points.
			double sideSign = i % 2 == 0 ? -1.0D : 1.0D;
			Vector3d p1 = impact.func_178787_e(right.func_186678_a(sideSign * w * (0.08D + i * 0.014D)))
					.func_178787_e(UP.func_186678_a((i - 2) * h * 0.01D));
			Vector3d p2 = end.func_178788_d(right.func_186678_a(sideSign * w * 0.07D))
					.func_178787_e(incoming.func_186678_a((i - 2) * w * 0.012D));
			drawTaperedBezier(matrix, builder, impact, p1, p2, end, progress, width * 0.72F, width * 0.12F,
					165, 242, 255, (int) (alpha * 0.68F), seed + i * 37, age + i);
		}
	}

	/**
	 * Draws four short tapered curves spreading from the dot at roughly quarter turns. Their
	 * direction jitter comes from a Random seeded by seed and the combo flag.
	 */
	private static void drawPointSlices(Matrix4f matrix, BufferBuilder builder, Vector3d center, Vector3d right,
			Vector3d up, Vector3d incoming, double radius, float width, int alpha, int seed, float age, boolean combo) {
		Random random = new Random(seed * 47L + (combo ? 71L : 19L));
		int slices = combo ? 4 : 4;
		// Slices grow over 4 ticks, or 5 for combos; a plain hit at age 2 has clamp 0.5 and
		// easeOut 0.875.
		float progress = easeOut(clamp(age / (combo ? 5.0F : 4.0F), 0.0F, 1.0F));
		for (int i = 0; i < slices; i++) {
			// Each slice sits at i quarter turns plus up to 0.24 radians of jitter, so the cross
			// is slightly uneven but stable per seed.
			double angle = ((double) i / (double) slices) * Math.PI * 2.0D + random.nextDouble() * 0.24D;
			double side = Math.cos(angle) * radius * (combo ? 0.34D : 0.34D);
			double lift = Math.sin(angle) * radius * (combo ? 0.30D : 0.30D);
			// Depth ranges from -0.32 to 0.68 of radius × 0.22, so most slice tips sit ahead of
			// the dot along incoming.
			double depth = (random.nextDouble() - 0.32D) * radius * 0.22D;
			Vector3d end = center.func_178787_e(right.func_186678_a(side)).func_178787_e(up.func_186678_a(lift))
					.func_178787_e(incoming.func_186678_a(depth));
			Vector3d p1 = center.func_178787_e(right.func_186678_a(side * 0.18D))
					.func_178787_e(up.func_186678_a(lift * 0.18D)).func_178788_d(incoming.func_186678_a(radius * 0.025D));
			Vector3d p2 = end.func_178788_d(right.func_186678_a(side * 0.22D))
					.func_178788_d(up.func_186678_a(lift * 0.16D)).func_178787_e(incoming.func_186678_a(depth * 0.32D));
			drawTaperedBezier(matrix, builder, center, p1, p2, end, progress, width * (combo ? 0.84F : 0.88F),
					width * 0.10F, 255, combo ? 86 : 58, combo ? 72 : 54, (int) (alpha * (combo ? 0.46F : 0.48F)),
					seed + i * 29, age);
		}
	}

	/**
	 * Convenience form that tapers to 66% of the start width.
	 */
	private static void drawBezier(Matrix4f matrix, BufferBuilder builder, Vector3d p0, Vector3d p1, Vector3d p2,
			Vector3d p3, float progress, float width, int r, int g, int b, int alpha, int seed, float age) {
		drawTaperedBezier(matrix, builder, p0, p1, p2, p3, progress, width, width * 0.66F, r, g, b, alpha, seed,
				age);
	}

	/**
	 * Skips invisible calls before any allocation, then delegates with a fixed 30 samples.
	 */
	private static void drawTaperedBezier(Matrix4f matrix, BufferBuilder builder, Vector3d p0, Vector3d p1,
			Vector3d p2, Vector3d p3, float progress, float startWidth, float endWidth, int r, int g, int b,
			int alpha, int seed, float age) {
		if (progress <= 0.0F || alpha <= 0)
			return;
		drawContinuousBezierRibbon(matrix, builder, p0, p1, p2, p3, progress, startWidth, endWidth, r, g, b,
				alpha, seed, age, 30);
	}

	/**
	 * Emits a ribbon of quads along the cubic curve p0..p3, drawn only from t = 0 up to progress.
	 * Its width tapers from startWidth to endWidth and its alpha falls off toward the tip.
	 */
	private static void drawContinuousBezierRibbon(Matrix4f matrix, BufferBuilder builder, Vector3d p0, Vector3d p1,
			Vector3d p2, Vector3d p3, float progress, float startWidth, float endWidth, int r, int g, int b,
			int alpha, int seed, float age, int samples) {
		if (progress <= 0.0F || alpha <= 0)
			return;
		// Sample count is clamped to 24 through 32, so callers passing 26 or 28 get that many, and
		// larger or smaller requests are capped.
		int count = Math.max(24, Math.min(32, samples));
		// max is the curve parameter where the ribbon stops. The 0.02 floor keeps a tiny stub
		// instead of zero-length quads, so progress 0.5 with 30 samples steps t by 1/60 up to 0.5.
		double max = Math.max(0.02D, Math.min(1.0D, progress));
		Vector3d[] centers = new Vector3d[count + 1];
		Vector3d[] sides = new Vector3d[count + 1];
		int[] alphas = new int[count + 1];
		for (int i = 0; i <= count; i++) {
			double t = max * i / (double) count;
			Vector3d point = cubic(p0, p1, p2, p3, t);
			// A small vertical wobble of amplitude 0.012 moves with age and seed and shrinks to
			// zero at t = 1.
			double wobble = Math.sin(t * 16.0D + seed * 0.17D + age * 0.42D) * 0.012D * (1.0D - t);
			centers[i] = point.func_178787_e(UP.func_186678_a(wobble));
		}
		Vector3d previousSide = null;
		for (int i = 0; i <= count; i++) {
			// End samples fall back to one-sided differences, since index -1 and count + 1 are
			// clamped to the array bounds.
			Vector3d before = centers[Math.max(0, i - 1)];
			Vector3d after = centers[Math.min(count, i + 1)];
			Vector3d tangent = after.func_178788_d(before);
			// A repeated sample gives a zero tangent, so the whole chord from p0 to p3 stands in.
			if (tangent.func_189985_c() < 1.0e-6D)
				tangent = p3.func_178788_d(p0);
			// side is the horizontal axis across the tangent. A vertical tangent makes it zero, so
			// the X axis is tried next, then fixed Z.
			Vector3d side = tangent.func_72431_c(UP);
			if (side.func_189985_c() < 1.0e-6D)
				side = tangent.func_72431_c(new Vector3d(1.0D, 0.0D, 0.0D));
			if (side.func_189985_c() < 1.0e-6D)
				side = new Vector3d(0.0D, 0.0D, 1.0D);
			else
				side = side.func_72432_b();
			// Flipping side whenever it reverses against the previous sample keeps the strip from
			// twisting into a bow-tie between quads.
			if (previousSide != null && side.func_72430_b(previousSide) < 0.0D)
				side = side.func_186678_a(-1.0D);
			double t = max * i / (double) count;
			// Width is interpolated on t; a pulse of ±10% moving with age keeps it lively, and
			// 0.0008 is the least half-width.
			float tapered = startWidth + (endWidth - startWidth) * (float) t;
			float pulse = 0.90F + 0.10F * (float) Math.sin(t * 15.0D + age);
			sides[i] = side.func_186678_a(Math.max(0.0008F, tapered * pulse));
			// Alpha falls linearly to 78% of its value at t = 1.
			alphas[i] = (int) (alpha * (1.0F - (float) t * 0.22F));
			previousSide = side;
		}
		// Each quad joins samples i and i+1 at both edges, so neighbouring quads share edges and
		// the ribbon has no gaps.
		for (int i = 0; i < count; i++) {
			addQuadGradient(matrix, builder, centers[i].func_178788_d(sides[i]), centers[i].func_178787_e(sides[i]),
					centers[i + 1].func_178787_e(sides[i + 1]), centers[i + 1].func_178788_d(sides[i + 1]), r, g,
					b, alphas[i], alphas[i + 1]);
		}
	}

	/**
	 * Spawns twelve spark particles, two jittered sparks at each of six fixed body nodes. A Random
	 * seeded with seed alone keeps their positions repeatable.
	 */
	private static void spawnAccentParticles(ClientWorld world, double x, double y, double z, Vector3d incoming,
			float width, float height, int seed) {
		Random random = new Random(seed);
		Vector3d right = new Vector3d(-incoming.field_72449_c, 0.0D, incoming.field_72450_a);
		if (right.func_189985_c() < 1.0e-4D)
			right = new Vector3d(1.0D, 0.0D, 0.0D);
		else
			right = right.func_72432_b();
		// Uses 0.74 × width, not the 0.82 used by the render paths, so nodes sit a little closer
		// to the body.
		double radius = Math.max(0.34D, width * 0.74D);
		double coreY = y + height * 0.57D;
		double[][] nodes = new double[][] {
				{0.0D, 0.58D}, {-0.38D, 0.66D}, {0.38D, 0.66D}, {-0.22D, 0.42D}, {0.22D, 0.42D}, {0.0D, 0.75D}
		};
		for (double[] node : nodes) {
			Vector3d base = new Vector3d(x, y + height * node[1], z).func_178787_e(right.func_186678_a(node[0] * width))
					.func_178788_d(incoming.func_186678_a(radius * 0.05D));
			for (int burst = 0; burst < 2; burst++) {
				Vector3d jitter = right.func_186678_a((random.nextDouble() - 0.5D) * width * 0.10D)
						.func_178787_e(UP.func_186678_a((random.nextDouble() - 0.5D) * height * 0.035D))
						.func_178787_e(incoming.func_186678_a((random.nextDouble() - 0.5D) * radius * 0.10D));
				// Velocity is a third of the jitter outward plus a small drift against incoming,
				// with slight extra upward speed.
				Vector3d outward = jitter.func_186678_a(0.35D)
						.func_178787_e(incoming.func_186678_a(-0.014D - random.nextDouble() * 0.020D));
				world.func_195594_a(HyugaTenketsuSparkParticle.particle, base.field_72450_a + jitter.field_72450_a,
						base.field_72448_b + jitter.field_72448_b, base.field_72449_c + jitter.field_72449_c, outward.field_72450_a,
						outward.field_72448_b + random.nextDouble() * 0.012D, outward.field_72449_c);
			}
		}
	}

	/**
	 * Spawns the one-time smoke burst: about 188 to 220 streams pushed along the strike, plus 72
	 * to 96 puffs out of the far side of the target.
	 */
	private static void spawnChakraWispBurst(ClientWorld world, double x, double y, double z, Vector3d incoming,
			float width, float height, double nx, double ny, int seed) {
		Random random = new Random(seed * 97L + 41L);
		Vector3d push = incoming.func_189985_c() < 1.0e-4D ? new Vector3d(0.0D, 0.0D, 1.0D) : incoming.func_72432_b();
		Vector3d right = new Vector3d(-push.field_72449_c, 0.0D, push.field_72450_a);
		if (right.func_189985_c() < 1.0e-4D)
			right = new Vector3d(1.0D, 0.0D, 0.0D);
		else
			right = right.func_72432_b();
		double radius = Math.max(0.34D, width * 0.82D);
		// Anchored at the same frozen marker point the arc steps use, so the burst and the arcs
		// start from one spot.
		Vector3d impactPoint = frozenImpactPoint(x, y, z, width, height, nx, ny, push, right, radius);
		// contactPoint is moved back against push by 0.62 × radius, so the streams start on the
		// struck side.
		Vector3d contactPoint = impactPoint.func_178788_d(push.func_186678_a(radius * 0.62D));
		Vector3d[] bodyAnchors = new Vector3d[] {
				contactPoint.func_178787_e(UP.func_186678_a(height * 0.14D)),
				contactPoint.func_178787_e(UP.func_186678_a(height * 0.06D))
						.func_178787_e(right.func_186678_a(width * 0.32D)),
				contactPoint.func_178787_e(UP.func_186678_a(height * 0.06D))
						.func_178788_d(right.func_186678_a(width * 0.32D)),
				contactPoint.func_178788_d(UP.func_186678_a(height * 0.14D))
						.func_178787_e(right.func_186678_a(width * 0.22D)),
				contactPoint.func_178788_d(UP.func_186678_a(height * 0.14D))
						.func_178788_d(right.func_186678_a(width * 0.22D))
		};
		int streamCount = 188 + random.nextInt(33);
		for (int i = 0; i < streamCount; i++) {
			// The first 72% of streams come from contactPoint and the rest from the five body
			// anchors; with 200 streams, indices 0 to 143 come from the contact.
			boolean fromImpact = i < (int) (streamCount * 0.72D);
			Vector3d anchor = fromImpact ? contactPoint : bodyAnchors[i % bodyAnchors.length];
			// i % 17 spreads streams into 17 evenly spaced lanes from -0.36 to 0.36 before random
			// side jitter is added.
			double lane = (i % 17 / 16.0D - 0.5D) * 0.72D;
			double side = lane + (random.nextDouble() - 0.5D) * (fromImpact ? 0.78D : 0.54D);
			double lift = (random.nextDouble() - 0.45D) * (fromImpact ? 0.82D : 0.58D);
			Vector3d radial = right.func_186678_a(side * width * (fromImpact ? 0.20D : 0.30D))
					.func_178787_e(UP.func_186678_a(lift * height * (fromImpact ? 0.12D : 0.18D)));
			// Subtracting more than half the random range biases starts backward against push, so
			// most streams begin behind their anchor.
			double forwardJitter = (random.nextDouble() - (fromImpact ? 0.74D : 0.64D)) * radius
					* (fromImpact ? 0.22D : 0.24D);
			Vector3d origin = anchor.func_178787_e(radial).func_178787_e(push.func_186678_a(forwardJitter));
			double speed = 0.20D + random.nextDouble() * 0.26D;
			Vector3d velocity = push.func_186678_a(speed)
					.func_178787_e(right.func_186678_a(side * (0.08D + random.nextDouble() * 0.05D)))
					.func_178787_e(UP.func_186678_a(lift * (0.066D + random.nextDouble() * 0.034D)));
			// The particle colour packs an alpha of 80 to 98 into the top byte and ORs in one of
			// three fixed RGB values picked at random.
			int alpha = 80 + random.nextInt(19);
			int color;
			switch (random.nextInt(3)) {
				case 0:
					color = (alpha << 24) | 0x7EDBFF;
					break;
				case 1:
					color = (alpha << 24) | 0xA7EFFF;
					break;
				default:
					color = (alpha << 24) | 0xC8FAFF;
					break;
			}
			float scale = 0.08F + random.nextFloat() * 0.22F;
			// Short 6 to 11 tick lives keep the burst a quick puff; 240 is passed through to the
			// smoke particle unchanged.
			int life = 6 + random.nextInt(6);
			float floatSpeed = (random.nextFloat() - 0.5F) * 0.0009F;
			world.func_195594_a(WindAirSmokeParticle.smoke(color, scale, life, 240, floatSpeed), origin.field_72450_a,
					origin.field_72448_b, origin.field_72449_c, velocity.field_72450_a, velocity.field_72448_b,
					velocity.field_72449_c);
		}
		// backPoint sits 0.92 × radius past the marker along push, on the far side of the target.
		Vector3d backPoint = impactPoint.func_178787_e(push.func_186678_a(radius * 0.92D));
		int backPuffCount = 72 + random.nextInt(25);
		for (int i = 0; i < backPuffCount; i++) {
			double angle = random.nextDouble() * Math.PI * 2.0D;
			// The square root of a uniform draw spreads puffs evenly over the disc instead of
			// bunching them at its centre; the vertical axis is squashed to 72%.
			double disk = Math.sqrt(random.nextDouble()) * radius * 0.52D;
			Vector3d radial = right.func_186678_a(Math.cos(angle) * disk)
					.func_178787_e(UP.func_186678_a(Math.sin(angle) * disk * 0.72D));
			Vector3d origin = backPoint.func_178787_e(radial)
					.func_178787_e(push.func_186678_a((random.nextDouble() - 0.28D) * radius * 0.22D));
			// Puffs move mainly along push at 0.34 to 0.68, fan slightly outward along their disc
			// offset, and rise or sink a little.
			Vector3d velocity = push.func_186678_a(0.34D + random.nextDouble() * 0.34D)
					.func_178787_e(radial.func_186678_a(0.045D))
					.func_178787_e(UP.func_186678_a((random.nextDouble() - 0.42D) * 0.026D));
			int alpha = 68 + random.nextInt(25);
			int color;
			switch (random.nextInt(3)) {
				case 0:
					color = (alpha << 24) | 0x7EDBFF;
					break;
				case 1:
					color = (alpha << 24) | 0xA7EFFF;
					break;
				default:
					color = (alpha << 24) | 0xC8FAFF;
					break;
			}
			float scale = 0.10F + random.nextFloat() * 0.22F;
			int life = 6 + random.nextInt(5);
			float floatSpeed = (random.nextFloat() - 0.5F) * 0.0007F;
			world.func_195594_a(WindAirSmokeParticle.smoke(color, scale, life, 240, floatSpeed), origin.field_72450_a,
					origin.field_72448_b, origin.field_72449_c, velocity.field_72450_a, velocity.field_72448_b,
					velocity.field_72449_c);
		}
	}

	/**
	 * Emits any arc steps the impact has not yet emitted, up to one step per elapsed tick. All
	 * eight steps come out even if frames skip ticks, and no step repeats.
	 */
	private static void emitProgressiveAirArcs(ClientWorld world, Impact impact, int clientTick) {
		if (world == null || impact.emittedArcSteps >= AIR_ARC_STEPS)
			return;
		// The max guards a restarted tick counter, and the min caps the target at step 7, the last
		// of the eight.
		int elapsedTicks = Math.max(0, clientTick - impact.startTick);
		int targetStep = Math.min(7, elapsedTicks);
		// Catch-up loop: if the first frame sees elapsed 0 and the next sees 3, steps 0 and then 1
		// to 3 are emitted, and emittedArcSteps ends at 4.
		while (impact.emittedArcSteps <= targetStep) {
			emitProgressiveAirArcStep(world, impact, impact.emittedArcSteps);
			impact.emittedArcSteps++;
		}
	}

	/**
	 * Emits one eighth of every arc lane as smoke particles. Lane shape comes from
	 * deterministicUnit, so every step traces the same curves, and the per-step Random only varies
	 * particles within a step.
	 */
	private static void emitProgressiveAirArcStep(ClientWorld world, Impact impact, int step) {
		Vector3d push = impact.incoming.func_189985_c() < 1.0e-4D ? new Vector3d(0.0D, 0.0D, 1.0D)
				: impact.incoming.func_72432_b();
		Vector3d right = new Vector3d(-push.field_72449_c, 0.0D, push.field_72450_a);
		if (right.func_189985_c() < 1.0e-4D)
			right = new Vector3d(1.0D, 0.0D, 0.0D);
		else
			right = right.func_72432_b();
		// radius and impactPoint use the values stored at spawn, so arcs stay fixed in the world
		// even if the target moves.
		double radius = Math.max(0.34D, impact.width * 0.82D);
		Vector3d impactPoint = frozenImpactPoint(impact.x, impact.y, impact.z, impact.width, impact.height,
				impact.normalizedX, impact.normalizedY, push, right, radius);
		Vector3d contactPoint = impactPoint.func_178788_d(push.func_186678_a(radius * 0.68D));
		// floorMod keeps the count at 7 or 8 even for a negative seed.
		int laneCount = 7 + Math.floorMod(impact.seed, 2);
		for (int lane = 0; lane < laneCount; lane++) {
			// The Random is reseeded from seed, lane and step, so a given step always produces the
			// same particles.
			Random random = new Random(impact.seed * 193L + lane * 53L + step * 17L + 7L);
			// The per-lane count of 9 to 11 depends only on seed and lane, so it stays the same
			// for every step of that lane.
			int particlesThisStep = 9 + (deterministicUnit(impact.seed, lane, 4) > 0.42D ? 1 : 0)
					+ (deterministicUnit(impact.seed, lane, 11) > 0.64D ? 1 : 0);
			// laneNorm spreads lanes from -1 to 1; with 7 lanes, lane 3 maps to 3/6 × 2 - 1 = 0.
			double laneNorm = laneCount == 1 ? 0.0D : (double) lane / (double) (laneCount - 1) * 2.0D - 1.0D;
			double sideBend = laneNorm * (1.02D + deterministicUnit(impact.seed, lane, 1) * 1.34D)
					+ deterministicSigned(impact.seed, lane, 2) * 0.76D;
			double liftBend = deterministicSigned(impact.seed, lane, 3) * 1.34D;
			// The outermost lanes are lifted and lowered, while lanes 1 and laneCount - 2 bend
			// hard sideways; other even lanes pick up extra random lift.
			if (lane == 0)
				liftBend += 0.92D;
			else if (lane == laneCount - 1)
				liftBend -= 0.78D;
			if (lane == 1)
				sideBend += 1.46D;
			else if (lane == laneCount - 2)
				sideBend -= 1.46D;
			else if ((lane & 1) == 0)
				liftBend += deterministicSigned(impact.seed, lane, 12) * 0.62D;
			double length = 3.25D + deterministicUnit(impact.seed, lane, 5) * 2.70D;
			Vector3d start = contactPoint
					.func_178787_e(right.func_186678_a(deterministicSigned(impact.seed, lane, 6) * impact.width * 0.10D))
					.func_178787_e(UP.func_186678_a(deterministicSigned(impact.seed, lane, 7) * impact.height * 0.035D))
					.func_178788_d(push
							.func_186678_a(radius * (0.05D + deterministicUnit(impact.seed, lane, 8) * 0.06D)));
			for (int particle = 0; particle < particlesThisStep; particle++) {
				// t covers [step/8, (step+1)/8). For step 2, particle 0 of 10 with a draw of 0.5,
				// t = (2 + 0.05)/8 = 0.25625.
				double t = (step + (particle + random.nextDouble()) / particlesThisStep) / 8.0D;
				t = Math.max(0.0D, Math.min(1.0D, t));
				Vector3d origin = progressiveArcPoint(start, push, right, sideBend, liftBend, length, t, impact.seed, lane);
				// The point 0.065 further along the arc gives the local direction, so particles
				// move along the curve.
				Vector3d next = progressiveArcPoint(start, push, right, sideBend, liftBend, length,
						Math.min(1.0D, t + 0.065D), impact.seed, lane);
				Vector3d tangent = next.func_178788_d(origin);
				if (tangent.func_189985_c() < 1.0e-4D)
					tangent = push;
				else
					tangent = tangent.func_72432_b();
				// Speed grows with t, so particles near the arc's end travel faster.
				double speed = 0.26D + random.nextDouble() * 0.30D + t * 0.13D;
				Vector3d velocity = tangent.func_186678_a(speed)
						.func_178787_e(push.func_186678_a(0.038D + random.nextDouble() * 0.040D))
						.func_178787_e(right.func_186678_a((random.nextDouble() - 0.5D) * 0.035D))
						.func_178787_e(UP.func_186678_a((random.nextDouble() - 0.5D) * 0.024D));
				int alpha = 80 + random.nextInt(19);
				int color;
				switch (random.nextInt(3)) {
					case 0:
						color = (alpha << 24) | 0x7EDBFF;
						break;
					case 1:
						color = (alpha << 24) | 0xA7EFFF;
						break;
					default:
						color = (alpha << 24) | 0xC8FAFF;
						break;
				}
				float scale = 0.08F + random.nextFloat() * 0.20F;
				int life = 6 + random.nextInt(6);
				float floatSpeed = (random.nextFloat() - 0.5F) * 0.0008F;
				world.func_195594_a(WindAirSmokeParticle.smoke(color, scale, life, 240, floatSpeed), origin.field_72450_a,
						origin.field_72448_b, origin.field_72449_c, velocity.field_72450_a,
						velocity.field_72448_b, velocity.field_72449_c);
			}
		}
	}

	/**
	 * Marker point from stored spawn values: feet plus ny × height up and nx × width sideways,
	 * moved back against incoming by at least 0.025. Radius 0.492 gives a 0.02706 offset.
	 */
	private static Vector3d frozenImpactPoint(double x, double y, double z, float width, float height, double nx,
			double ny, Vector3d incoming, Vector3d right, double radius) {
		return new Vector3d(x, y, z).func_178787_e(UP.func_186678_a(height * ny))
				.func_178787_e(right.func_186678_a(width * nx))
				.func_178788_d(incoming.func_186678_a(Math.max(0.025D, radius * 0.055D)));
	}

	/**
	 * Point on one arc lane at parameter t, running from start at t = 0 to half of length forward
	 * at t = 1. The bends scale with curve, which starts slowly, so arcs leave straight and bend
	 * late.
	 */
	private static Vector3d progressiveArcPoint(Vector3d start, Vector3d push, Vector3d right, double sideBend,
			double liftBend, double length, double t, int seed, int lane) {
		// ease = 1 - (1 - t)^1.65 front-loads forward travel, while curve = 1 - cos(tπ/2)
		// back-loads the bends; at t = 0 both are zero, and so is flutter.
		double ease = 1.0D - Math.pow(1.0D - t, 1.65D);
		double curve = 1.0D - Math.cos(t * Math.PI * 0.5D);
		double sideSweep = deterministicSigned(seed, lane, 12) * 0.74D;
		double liftSweep = deterministicSigned(seed, lane, 13) * 0.58D;
		double side = sideBend * curve * (0.54D + ease * 0.96D) + sideSweep * ease * ease;
		double lift = liftBend * curve * (0.42D + ease * 0.78D) + liftSweep * ease
				+ deterministicSigned(seed, lane, 9) * ease * 0.32D;
		// flutter makes two sine cycles over the arc, with a lane-specific phase and an amplitude
		// of 0.055 × curve.
		double flutter = Math.sin(t * Math.PI * 4.0D + deterministicUnit(seed, lane, 10) * Math.PI * 2.0D)
				* 0.055D * curve;
		return start.func_178787_e(push.func_186678_a(length * ease * 0.50D))
				.func_178787_e(right.func_186678_a(side + flutter))
				.func_178787_e(UP.func_186678_a(lift + flutter * 0.56D));
	}

	/**
	 * Spawns 5 sparks, or 10 for combos, jittered around the marker spot on the body.
	 */
	private static void spawnPointParticles(ClientWorld world, double x, double y, double z, Vector3d incoming,
			float width, float height, double nx, double ny, boolean combo, int seed) {
		Random random = new Random(seed * 59L + 11L);
		Vector3d right = new Vector3d(-incoming.field_72449_c, 0.0D, incoming.field_72450_a);
		if (right.func_189985_c() < 1.0e-4D)
			right = new Vector3d(1.0D, 0.0D, 0.0D);
		else
			right = right.func_72432_b();
		double radius = Math.max(0.34D, width * 0.74D);
		Vector3d base = new Vector3d(x, y + height * ny, z).func_178787_e(right.func_186678_a(nx * width))
				.func_178788_d(incoming.func_186678_a(radius * 0.05D));
		int count = combo ? 10 : 5;
		for (int i = 0; i < count; i++) {
			Vector3d jitter = right.func_186678_a((random.nextDouble() - 0.5D) * width * 0.09D)
					.func_178787_e(UP.func_186678_a((random.nextDouble() - 0.5D) * height * 0.03D))
					.func_178787_e(incoming.func_186678_a((random.nextDouble() - 0.5D) * radius * 0.05D));
			Vector3d outward = jitter.func_186678_a(0.28D)
					.func_178787_e(incoming.func_186678_a(-0.012D - random.nextDouble() * 0.014D))
					.func_178787_e(UP.func_186678_a((random.nextDouble() - 0.2D) * 0.010D));
			world.func_195594_a(HyugaTenketsuSparkParticle.particle, base.field_72450_a + jitter.field_72450_a,
					base.field_72448_b + jitter.field_72448_b, base.field_72449_c + jitter.field_72449_c,
					outward.field_72450_a, outward.field_72448_b, outward.field_72449_c);
		}
	}

	/**
	 * Renders against the live target when field_70089_S passes, interpolating from field_70142_S,
	 * field_70137_T and field_70136_U to the current coordinates by partialTicks. Otherwise it
	 * uses the values stored at spawn.
	 */
	private static TargetPose resolvePose(ClientWorld world, Impact impact, float partialTicks) {
		Entity entity = world.func_73045_a(impact.targetId);
		if (entity instanceof LivingEntity && entity.func_70089_S()) {
			LivingEntity target = (LivingEntity) entity;
			return new TargetPose(new Vector3d(
					lerp(partialTicks, target.field_70142_S, target.func_226277_ct_()),
					lerp(partialTicks, target.field_70137_T, target.func_226278_cu_()),
					lerp(partialTicks, target.field_70136_U, target.func_226281_cx_())),
					Math.max(0.35F, target.func_213311_cf()),
					Math.max(0.75F, target.func_213302_cg()));
		}
		return new TargetPose(new Vector3d(impact.x, impact.y, impact.z), impact.width, impact.height);
	}

	/**
	 * Same lookup as the Impact overload, for a PointHit.
	 */
	private static TargetPose resolvePose(ClientWorld world, PointHit hit, float partialTicks) {
		Entity entity = world.func_73045_a(hit.targetId);
		if (entity instanceof LivingEntity && entity.func_70089_S()) {
			LivingEntity target = (LivingEntity) entity;
			return new TargetPose(new Vector3d(
					lerp(partialTicks, target.field_70142_S, target.func_226277_ct_()),
					lerp(partialTicks, target.field_70137_T, target.func_226278_cu_()),
					lerp(partialTicks, target.field_70136_U, target.func_226281_cx_())),
					Math.max(0.35F, target.func_213311_cf()),
					Math.max(0.75F, target.func_213302_cg()));
		}
		return new TargetPose(new Vector3d(hit.x, hit.y, hit.z), hit.width, hit.height);
	}

	/**
	 * Horizontal direction from the attacker's interpolated position to the target's feet, so
	 * flashes turn as the attacker moves. It falls back to the stored direction, then to +Z.
	 */
	private static Vector3d resolveIncoming(ClientWorld world, Impact impact, TargetPose pose, float partialTicks) {
		Entity attacker = world.func_73045_a(impact.attackerId);
		if (attacker instanceof LivingEntity && attacker.func_70089_S()) {
			Vector3d attackerCenter = new Vector3d(lerp(partialTicks, attacker.field_70142_S, attacker.func_226277_ct_()),
					lerp(partialTicks, attacker.field_70137_T, attacker.func_226278_cu_()),
					lerp(partialTicks, attacker.field_70136_U, attacker.func_226281_cx_()));
			Vector3d direction = new Vector3d(pose.feet.field_72450_a - attackerCenter.field_72450_a, 0.0D,
					pose.feet.field_72449_c - attackerCenter.field_72449_c);
			if (direction.func_189985_c() > 1.0e-4D)
				return direction.func_72432_b();
		}
		return impact.incoming.func_189985_c() < 1.0e-4D ? new Vector3d(0.0D, 0.0D, 1.0D) : impact.incoming.func_72432_b();
	}

	/**
	 * Same lookup as the Impact overload, for a PointHit.
	 */
	private static Vector3d resolveIncoming(ClientWorld world, PointHit hit, TargetPose pose, float partialTicks) {
		Entity attacker = world.func_73045_a(hit.attackerId);
		if (attacker instanceof LivingEntity && attacker.func_70089_S()) {
			Vector3d attackerCenter = new Vector3d(lerp(partialTicks, attacker.field_70142_S, attacker.func_226277_ct_()),
					lerp(partialTicks, attacker.field_70137_T, attacker.func_226278_cu_()),
					lerp(partialTicks, attacker.field_70136_U, attacker.func_226281_cx_()));
			Vector3d direction = new Vector3d(pose.feet.field_72450_a - attackerCenter.field_72450_a, 0.0D,
					pose.feet.field_72449_c - attackerCenter.field_72449_c);
			if (direction.func_189985_c() > 1.0e-4D)
				return direction.func_72432_b();
		}
		return hit.incoming.func_189985_c() < 1.0e-4D ? new Vector3d(0.0D, 0.0D, 1.0D) : hit.incoming.func_72432_b();
	}

	/**
	 * Returns a point near the attacker's hand when the attacker is alive and func_72436_e to core
	 * is under 18. Otherwise it returns a spot 1.35 × radius behind core against incoming.
	 */
	private static Vector3d resolveFistPoint(ClientWorld world, Impact impact, TargetPose pose, Vector3d incoming,
			Vector3d right, float partialTicks, Vector3d core, double radius) {
		Entity attacker = world.func_73045_a(impact.attackerId);
		if (attacker instanceof LivingEntity && attacker.func_70089_S()) {
			LivingEntity living = (LivingEntity) attacker;
			Vector3d attackerCenter = new Vector3d(lerp(partialTicks, living.field_70142_S, living.func_226277_ct_()),
					lerp(partialTicks, living.field_70137_T, living.func_226278_cu_()) + living.func_213302_cg() * 0.58D,
					lerp(partialTicks, living.field_70136_U, living.func_226281_cx_()));
			if (attackerCenter.func_72436_e(core) < 18.0D) {
				// The seed's low bit picks which side of the attacker the hand is placed on.
				double handSide = (impact.seed & 1) == 0 ? 1.0D : -1.0D;
				return attackerCenter.func_178787_e(incoming.func_186678_a(Math.max(0.22D, living.func_213311_cf() * 0.55D)))
						.func_178787_e(right.func_186678_a(handSide * living.func_213311_cf() * 0.24D));
			}
		}
		return core.func_178788_d(incoming.func_186678_a(radius * 1.35D))
				.func_178787_e(UP.func_186678_a(pose.height * 0.03D));
	}

	/**
	 * Same placement as frozenImpactPoint, but on the interpolated pose; the forward offset is
	 * floored at 0.025.
	 */
	private static Vector3d pointOnPose(TargetPose pose, Vector3d right, Vector3d incoming, double normalizedX,
			double normalizedY, double forwardOffset) {
		return pose.feet.func_178787_e(UP.func_186678_a(pose.height * normalizedY))
				.func_178787_e(right.func_186678_a(pose.width * normalizedX))
				.func_178788_d(incoming.func_186678_a(Math.max(0.025D, forwardOffset)));
	}

	/**
	 * Combos always use {0.0, 0.62}. Otherwise, hitIndex 1 with seed 5 gives floorMod(0 + 2, 10) =
	 * 2, which is {-0.62, 0.545}; hitIndex 0 with seed 0 wraps to index 9, which is {0.0, 0.88}.
	 */
	private static double[] selectTenketsuPoint(int hitIndex, boolean combo, int seed) {
		if (combo)
			return new double[] { 0.0D, 0.62D };
		int index = Math.floorMod(hitIndex - 1 + Math.abs(seed % 3), TENKETSU_POINTS.length);
		return TENKETSU_POINTS[index];
	}

	/**
	 * Cubic Bezier in Bernstein form: t = 0 returns p0 and t = 1 returns p3.
	 */
	private static Vector3d cubic(Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, double t) {
		double u = 1.0D - t;
		return p0.func_186678_a(u * u * u).func_178787_e(p1.func_186678_a(3.0D * u * u * t))
				.func_178787_e(p2.func_186678_a(3.0D * u * t * t)).func_178787_e(p3.func_186678_a(t * t * t));
	}

	/**
	 * Fills an ellipse in the plane of right and up using 14 trapezoid strips. Each strip edge
	 * sits at height y with half-width sqrt(1 - y²), so the first and last strips narrow to a
	 * point.
	 */
	private static void drawFilledEllipse(Matrix4f matrix, BufferBuilder builder, Vector3d center, Vector3d right,
			Vector3d up, double rx, double ry, int r, int g, int b, int a) {
		if (rx <= 1.0e-4D || ry <= 1.0e-4D || a <= 0)
			return;
		Vector3d axisX = right.func_189985_c() < 1.0e-4D ? new Vector3d(1.0D, 0.0D, 0.0D) : right.func_72432_b();
		Vector3d axisY = up.func_189985_c() < 1.0e-4D ? UP : up.func_72432_b();
		int strips = 14;
		for (int i = 0; i < strips; i++) {
			double y0 = -1.0D + 2.0D * i / strips;
			double y1 = -1.0D + 2.0D * (i + 1) / strips;
			double x0 = Math.sqrt(Math.max(0.0D, 1.0D - y0 * y0));
			double x1 = Math.sqrt(Math.max(0.0D, 1.0D - y1 * y1));
			addQuad(matrix, builder, center.func_178787_e(axisX.func_186678_a(-x0 * rx)).func_178787_e(axisY.func_186678_a(y0 * ry)),
					center.func_178787_e(axisX.func_186678_a(x0 * rx)).func_178787_e(axisY.func_186678_a(y0 * ry)),
					center.func_178787_e(axisX.func_186678_a(x1 * rx)).func_178787_e(axisY.func_186678_a(y1 * ry)),
					center.func_178787_e(axisX.func_186678_a(-x1 * rx)).func_178787_e(axisY.func_186678_a(y1 * ry)), r, g, b, a);
		}
	}

	/**
	 * Draws a flat quad from from to to, offset both ways by width across the line; a zero-length
	 * line or zero alpha draws nothing.
	 */
	private static void drawLine(Matrix4f matrix, BufferBuilder builder, Vector3d from, Vector3d to,
			Vector3d sideHint, float width, int r, int g, int b, int a) {
		Vector3d direction = to.func_178788_d(from);
		if (direction.func_189985_c() < 1.0e-6D || a <= 0)
			return;
		Vector3d side = direction.func_72431_c(sideHint);
		// If the direction runs parallel to sideHint, the hint itself becomes the offset, then the
		// X axis if the hint is zero.
		if (side.func_189985_c() < 1.0e-6D)
			side = sideHint;
		if (side.func_189985_c() < 1.0e-6D)
			side = new Vector3d(1.0D, 0.0D, 0.0D);
		else
			side = side.func_72432_b();
		side = side.func_186678_a(width);
		addQuad(matrix, builder, from.func_178788_d(side), from.func_178787_e(side), to.func_178787_e(side),
				to.func_178788_d(side), r, g, b, a);
	}

	/**
	 * Appends one quad as four vertices in order. The buffer expects exactly four per quad, or
	 * every later shape would be misaligned.
	 */
	private static void addQuad(Matrix4f matrix, BufferBuilder builder, Vector3d p0, Vector3d p1, Vector3d p2,
			Vector3d p3, int r, int g, int b, int a) {
		vertex(matrix, builder, p0, r, g, b, a);
		vertex(matrix, builder, p1, r, g, b, a);
		vertex(matrix, builder, p2, r, g, b, a);
		vertex(matrix, builder, p3, r, g, b, a);
	}

	/**
	 * The first edge takes a0 and the second a1, so alpha blends smoothly between adjacent ribbon
	 * samples.
	 */
	private static void addQuadGradient(Matrix4f matrix, BufferBuilder builder, Vector3d p0, Vector3d p1, Vector3d p2,
			Vector3d p3, int r, int g, int b, int a0, int a1) {
		vertex(matrix, builder, p0, r, g, b, a0);
		vertex(matrix, builder, p1, r, g, b, a0);
		vertex(matrix, builder, p2, r, g, b, a1);
		vertex(matrix, builder, p3, r, g, b, a1);
	}

	/**
	 * Only alpha is clamped to 0 through 255; the r, g and b values passed in here are already in
	 * range.
	 */
	private static void vertex(Matrix4f matrix, BufferBuilder builder, Vector3d point, int r, int g, int b,
			int a) {
		builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c)
				.func_225586_a_(r, g, b, Math.max(0, Math.min(255, a))).func_181675_d();
	}

	/**
	 * Cubic ease-out; 0.5 maps to 0.875.
	 */
	private static float easeOut(float value) {
		return 1.0F - (float) Math.pow(1.0F - value, 3.0D);
	}

	/**
	 * Quartic ease-out, sharper than easeOut; 0.5 maps to 0.9375.
	 */
	private static float punchOut(float value) {
		return 1.0F - (float) Math.pow(1.0F - value, 4.0D);
	}

	/**
	 * Meant for inputs in [0, 1], which callers ensure by clamping first; 0.5 maps to 0.5 and the
	 * slope is flat at both ends.
	 */
	private static float smoothstep(float value) {
		return value * value * (3.0F - 2.0F * value);
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * partialTicks 0 returns start and 1 returns end.
	 */
	private static double lerp(float partialTicks, double start, double end) {
		return start + (end - start) * partialTicks;
	}

	// Hash-mixes seed, index and salt into a stable value in [0, 1].
	private static double deterministicUnit(int seed, int index, int salt) {
		// Returns the same value for the same inputs without any Random state. That lets arc lanes
		// keep their shape across steps and frames, and the low 16 bits give 65536 distinct
		// levels.
		long value = seed * 73428767L + index * 91227153L + salt * 42317861L
				+ 0x9E3779B97F4A7C15L;
		value ^= value >>> 33;
		value *= 0xFF51AFD7ED558CCDL;
		value ^= value >>> 33;
		value *= 0xC4CEB9FE1A85EC53L;
		value ^= value >>> 33;
		return (value & 0xFFFFL) / 65535.0D;
	}

	/**
	 * Maps the unit value to [-1, 1]; 0.75 becomes 0.5.
	 */
	private static double deterministicSigned(int seed, int index, int salt) {
		return deterministicUnit(seed, index, salt) * 2.0D - 1.0D;
	}

	/**
	 * Spawn-time snapshot of one impact. The position and size serve as fallback when the target
	 * is gone, and emittedArcSteps is the one mutable field.
	 */
	private static final class Impact {
		private final int attackerId;
		private final int targetId;
		private final double x;
		private final double y;
		private final double z;
		private final Vector3d incoming;
		private final float width;
		private final float height;
		private final double normalizedX;
		private final double normalizedY;
		private final int seed;
		private final int startTick;
		/**
		 * Count of arc steps already emitted, from 0 to AIR_ARC_STEPS; only emitProgressiveAirArcs
		 * advances it.
		 */
		private int emittedArcSteps;

		private Impact(int attackerId, int targetId, double x, double y, double z, Vector3d incoming, float width,
				float height, double normalizedX, double normalizedY, int seed, int startTick) {
			this.attackerId = attackerId;
			this.targetId = targetId;
			this.x = x;
			this.y = y;
			this.z = z;
			this.incoming = incoming;
			this.width = width;
			this.height = height;
			this.normalizedX = normalizedX;
			this.normalizedY = normalizedY;
			this.seed = seed;
			this.startTick = startTick;
		}
	}

	/**
	 * Spawn-time snapshot of one point hit; combo chooses the lifetime, the colours and the
	 * particle count.
	 */
	private static final class PointHit {
		private final int attackerId;
		private final int targetId;
		private final double x;
		private final double y;
		private final double z;
		private final Vector3d incoming;
		private final float width;
		private final float height;
		private final double normalizedX;
		private final double normalizedY;
		private final boolean combo;
		private final int seed;
		private final int startTick;

		private PointHit(int attackerId, int targetId, double x, double y, double z, Vector3d incoming, float width,
				float height, double normalizedX, double normalizedY, boolean combo, int seed, int startTick) {
			this.attackerId = attackerId;
			this.targetId = targetId;
			this.x = x;
			this.y = y;
			this.z = z;
			this.incoming = incoming;
			this.width = width;
			this.height = height;
			this.normalizedX = normalizedX;
			this.normalizedY = normalizedY;
			this.combo = combo;
			this.seed = seed;
			this.startTick = startTick;
		}
	}

	/**
	 * Per-frame target placement: feet position with width and height already floored.
	 */
	private static final class TargetPose {
		private final Vector3d feet;
		private final float width;
		private final float height;

		private TargetPose(Vector3d feet, float width, float height) {
			this.feet = feet;
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Read-only copy of one active marker, with alpha in (0, 1] from getTenketsuMarkerAlpha at the
	 * queried time.
	 */
	public static final class TenketsuMarker {
		private final double normalizedX;
		private final double normalizedY;
		private final boolean combo;
		private final float alpha;

		private TenketsuMarker(double normalizedX, double normalizedY, boolean combo, float alpha) {
			this.normalizedX = normalizedX;
			this.normalizedY = normalizedY;
			this.combo = combo;
			this.alpha = alpha;
		}

		public double getNormalizedX() {
			return normalizedX;
		}

		public double getNormalizedY() {
			return normalizedY;
		}

		public boolean isCombo() {
			return combo;
		}

		public float getAlpha() {
			return alpha;
		}
	}

	/**
	 * Callback used by forEachActiveTenketsuMarker, so callers can consume markers without
	 * building a list.
	 */
	public interface TenketsuMarkerConsumer {
		void accept(double normalizedX, double normalizedY, boolean combo, float alpha);
	}
}
