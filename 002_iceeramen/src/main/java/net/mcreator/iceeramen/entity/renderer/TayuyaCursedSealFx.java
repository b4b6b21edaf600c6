/*
 * Client-side effects for a seal carrier entity, drawn by kind: kind 2 gives flame wisps and smoke
 * puffs over the owner's body, and kind 4 gives a ground shockwave. tickClient runs each client
 * tick; it records kinds 2 and 3 as releases and spawns smoke puffs through the shared visual
 * budget. render runs each frame and builds a Pen at the carrier's world position, and every draw
 * helper emits quads through it. Every random-looking choice comes from hash01 on the carrier
 * seed, so tick and frame stay deterministic without stored state.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.particle.BoilVacuumSmokeParticle;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.TayuyaCursedSealMath;
import net.mcreator.iceeramen.systems.jutsu.TayuyaKitEntities;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side visuals of the cursed seal: curse-flame wisps over the owner's
 * body for the level one seal, and a flame ring, ink streaks and a rim-lit
 * lens for the release shockwave.
 */
@OnlyIn(Dist.CLIENT)
public final class TayuyaCursedSealFx {
	private static final ResourceLocation FLAME = new ResourceLocation("iceeramen",
			"textures/jutsu/tayuya/curse_flame.png");
	private static final ResourceLocation WHITE = new ResourceLocation("iceeramen",
			"textures/jutsu/dust_release_longcube_white.png");
	/**
	 * Both translucent types and the additive glow use the plain white texture or the four-column
	 * flame strip; their vertex colour and alpha carry the tint.
	 */
	private static final RenderType FLAME_SHADE = FxTypes.translucent("iceeramen_tayuya_curse_flame", FLAME);
	private static final RenderType INK = FxTypes.translucent("iceeramen_tayuya_curse_ink", WHITE);
	private static final RenderType GLOW = CelImpactKit.ImpactTypes.additive("iceeramen_tayuya_curse_glow", WHITE);

	private static final int FRAMES = 4;
	/**
	 * Passed as the lightmap value on every vertex, so the effects ignore world lighting.
	 */
	private static final int FULL_LIGHT = 0x00F000F0;
	private static final int CHAKRA_SMOKE = 0x58_16_0B_1F;
	private static final int CHAKRA_SMOKE_SHOCK = 0x8A_14_0A_1C;
	private static final int DUST = 0x9A_5A_4A_3E;

	/** Wisp anchor points in body space (x, y, z). */
	private static final double[][] WISP_POINTS = {
			{0.0, 1.48, -0.16},
			{0.12, 1.42, -0.14},
			{-0.12, 1.42, -0.14},
			{0.30, 1.36, -0.04},
			{-0.30, 1.36, -0.04},
			{0.20, 1.62, 0.02},
			{-0.20, 1.62, 0.02},
			{0.38, 1.05, 0.0},
			{-0.38, 1.05, 0.0},
			{0.12, 0.55, 0.02},
			{-0.12, 0.55, 0.02}
	};

	/** Spread value at which each wisp point lights up. */
	private static final float[] MASK_ARRIVAL = {0.0F, 0.05F, 0.05F, 0.2F, 0.2F, 0.3F, 0.3F, 0.4F, 0.4F, 0.6F,
			0.6F};

	private TayuyaCursedSealFx() {
	}

	/**
	 * Kind 3 passes here and is noted as a release, but it gets no puffs in tickClient and no
	 * geometry in render.
	 */
	public static boolean handles(int kind) {
		return kind == 2 || kind == 3 || kind == 4;
	}

	/** Once per client tick: reports the release and emits the chakra smoke puffs. */
	public static void tickClient(TayuyaKitEntities.SoundEntity carrier) {
		int kind = carrier.getKind();
		World level = carrier.field_70170_p;
		// A carrier that is not in a world or has another kind does nothing.
		if (level == null || !handles(kind)) {
			return;
		}
		int age = carrier.field_70173_aa;
		LivingEntity owner = carrier.getOwnerEntity();
		if (kind != 4) {
			// Kind 3 is reported as level 2 and kind 2 as level 1. Subtracting the age from the
			// current world time gives the tick the carrier started, which stays the same on every
			// tick it is reported.
			TayuyaCursedSealSkin.noteRelease(carrier.getOwnerId(), kind == 3 ? 2 : 1,
					level.func_82737_E() - age);
		}
		// Puffs spawn only while the fade tick is negative; once fading has started, no new smoke
		// appears.
		if (carrier.getFadeTick() >= 0) {
			return;
		}
		int sd = carrier.getSeed();
		if (kind == 2) {
			// Level-one smoke stops after age 28 and needs a living owner to build the body frame.
			if (owner == null || age > 28) {
				return;
			}
			TayuyaKitRenderers.BodyFrame frame = new TayuyaKitRenderers.BodyFrame(owner, 1.0F);
			// puffs only rise from points the spread has already reached
			float spread = TayuyaCursedSealMath.levelOneSpread(age);
			// One puff per tick.
			for (int i = 0; i < 1; i++) {
				// If the hashed point has not been reached yet, fall back to one of the first
				// three points, which arrive earliest. For example, slot 9 (arrival 0.6) at spread
				// 0.3 becomes 9 mod 3 = 0, the topmost point.
				int slot = Math.floorMod(hashInt(sd, age, i), WISP_POINTS.length);
				if (MASK_ARRIVAL[slot] > spread) {
					slot = Math.floorMod(slot, 3);
				}
				Vector3d at = frame.point(WISP_POINTS[slot]).func_178787_e(jitter(sd, age, i, 0.06));
				puff(level, at, CHAKRA_SMOKE, 0.14F + 0.10F * hash01(sd, age, i + 7),
						10 + (int) (5 * hash01(sd, age, i + 3)), 0.006F, new Vector3d(0.0, 0.01, 0.0), sd * 31 + age * 7 + i);
			}
		} else if (kind == 4) {
			float radius = carrier.getRadius();
			// Shock puffs spawn only for ages 0 to 12.
			if (age > 12) {
				return;
			}
			Vector3d centre = carrier.func_213303_ch();
			// The radius is taken half a tick ahead so the puffs sit on the front rather than
			// behind it.
			float r = TayuyaCursedSealMath.shockRadius(age + 0.5F, radius);
			// Twelve puffs per tick for ages 0 to 7, then six.
			int count = age < 8 ? 12 : 6;
			for (int i = 0; i < count; i++) {
				// The puffs are spaced evenly, each jittered within its own slot, and the whole
				// ring turns 0.37 rad per tick so later ticks do not stack on earlier ones.
				// Example: count 12, i 0, hash 0.5, age 0 gives 2π·0.5/12 ≈ 0.26 rad.
				double angle = (Math.PI * 2.0) * (i + hash01(sd, age, i)) / count + age * 0.37;
				Vector3d dir = new Vector3d(Math.cos(angle), 0.0, Math.sin(angle));
				// The puff sits between 0.92 and 1.04 of the shock radius and 0.18 above the
				// centre.
				Vector3d at = centre.func_178787_e(dir.func_186678_a(r * (0.92 + 0.12 * hash01(sd, age, i + 21))))
						.func_72441_c(0.0, 0.18, 0.0);
				// Dust drifts outward at 0.09 to 0.14 per tick with a slight lift. Each puff gets
				// its own budget key from seed, age and index.
				puff(level, at, DUST, 0.9F + 0.7F * hash01(sd, age, i + 13), 22 + (int) (12 * hash01(sd, age, i + 17)),
						0.003F, dir.func_186678_a(0.09 + 0.05 * hash01(sd, age, i + 19)).func_72441_c(0.0, 0.012, 0.0),
						sd * 41 + age * 13 + i);
				if (i % 2 == 0) { // every other puff gets a higher accent puff
					puff(level, at.func_72441_c(0.0, 0.35, 0.0), CHAKRA_SMOKE_SHOCK,
							0.55F + 0.35F * hash01(sd, age, i + 23),
							14 + (int) (6 * hash01(sd, age, i + 29)), 0.01F, dir.func_186678_a(0.07),
							sd * 43 + age * 11 + i);
				}
			}
		}
	}

	private static void puff(World level, Vector3d at, int argb, float scale, int maxAge,
			float floatSpeed, Vector3d motion, int key) {
		// When the ambient budget refuses this key, the particle is not spawned at all.
		if (!JutsuVisualBudget.tryConsumeAmbient(level, at, key)) {
			return;
		}
		level.func_195594_a(BoilVacuumSmokeParticle.clampedSmoke(argb, scale, maxAge, 0, floatSpeed), at.field_72450_a,
				at.field_72448_b, at.field_72449_c, motion.field_72450_a, motion.field_72448_b, motion.field_72449_c);
	}

	public static void render(TayuyaKitEntities.SoundEntity carrier, @Nullable LivingEntity owner, Vector3d worldPos,
			Vector3d cam, float age, float pt, float alpha, MatrixStack stack, IRenderTypeBuffer buffers) {
		// All vertex positions are written relative to worldPos, so the stack must already be
		// translated to the carrier.
		Pen pen = new Pen(stack, worldPos, cam);
		int kind = carrier.getKind();
		// The shockwave draws flame, then ink, then glow. Each buffer is fetched right before its
		// own pass.
		if (kind == 4) {
			IVertexBuilder flame = buffers.getBuffer(FLAME_SHADE);
			shockWisps(pen, flame, carrier, worldPos, age, alpha);
			IVertexBuilder ink = buffers.getBuffer(INK);
			shockStreaks(pen, ink, carrier, worldPos, age, alpha);
			IVertexBuilder glow = buffers.getBuffer(GLOW);
			shockLens(pen, glow, carrier, worldPos, age, alpha);
		} else if (owner != null) {
			if (kind == 2) {
				TayuyaKitRenderers.BodyFrame frame = new TayuyaKitRenderers.BodyFrame(owner, pt);
				IVertexBuilder flame = buffers.getBuffer(FLAME_SHADE);
				levelOneWisps(pen, flame, carrier, frame, age, alpha);
			}
		}
	}

	/** Level one: cycling curse-flame wisps that light up point by point as the seal spreads. */
	private static void levelOneWisps(Pen pen, IVertexBuilder b, TayuyaKitEntities.SoundEntity carrier,
			TayuyaKitRenderers.BodyFrame frame, float age, float alpha) {
		float spread = TayuyaCursedSealMath.levelOneSpread(age);
		// Once smooth(20, 32, age) reaches 1, fade is 0 and no wisps draw.
		float fade = 1.0F - TayuyaCursedSealMath.smooth(20.0F, 32.0F, age);
		if (fade <= 0.0F) {
			return;
		}
		int sd = carrier.getSeed();
		for (int p = 0; p < WISP_POINTS.length; p++) {
			// A point brightens over 0.12 of spread after it arrives. Example: spread 0.26 and
			// arrival 0.2 give 0.06 / 0.12 = 0.5.
			float lit = TayuyaCursedSealMath.clamp01((spread - MASK_ARRIVAL[p]) / 0.12F);
			if (lit <= 0.0F) {
				continue;
			}
			for (int k = 0; k < 2; k++) {
				// Stride 5 per point gives each of the two wisps its own hash key (0, 1, 5, 6, …).
				int slot = p * 5 + k;
				// Each wisp repeats every 7 to 11 ticks from a hashed start offset. Each whole
				// cycle is a rebirth that rerolls the jitter, tilt, length and texture column.
				float period = 7.0F + 4.0F * hash01(sd, slot, 0);
				float phase = age / period + hash01(sd, slot, 1);
				int cycle = (int) Math.floor(phase);
				float life = phase - cycle;
				// Size goes 0 → 1 → 0 over one life. Example: period 8, offset 0.25, age 10 gives
				// phase 1.5, cycle 1, life 0.5 and size 1.
				float size = MathHelper.func_76126_a((float) Math.PI * life);
				if (size <= 0.02F) {
					continue;
				}
				// The wisp rises up to 0.22 over its life.
				Vector3d base = frame.point(WISP_POINTS[p]).func_178787_e(jitter(sd, slot, cycle, 0.05))
						.func_72441_c(0.0, life * 0.22, 0.0);
				// The axis points mostly up, tilted by up to ±0.25 in x and z before it is
				// normalised.
				Vector3d axis = new Vector3d((hash01(sd, slot, cycle + 3) - 0.5) * 0.5, 1.0,
						(hash01(sd, slot, cycle + 5) - 0.5) * 0.5).func_72432_b();
				double len = (0.2 + 0.16 * hash01(sd, slot, cycle + 7)) * (0.5 + 0.5 * size) * frame.scale;
				// Alpha reaches full strength once size passes about 0.45 and falls off near the
				// camera.
				float a = alpha * fade * lit * Math.min(1.0F, size * 2.2F) * 0.95F * pen.near(base);
				pen.flame(b, base, axis, len, len * 0.5, (int) (hash01(sd, slot, cycle + 9) * 4.0F), 0.85F, 0.85F,
						0.9F, a);
			}
		}
	}

	private static void shockWisps(Pen pen, IVertexBuilder b, TayuyaKitEntities.SoundEntity carrier, Vector3d centre,
			float age, float alpha) {
		float radius = carrier.getRadius();
		float fade = (1.0F - TayuyaCursedSealMath.smooth(7.0F, 22.0F, age)) * alpha;
		if (fade <= 0.01F) {
			return;
		}
		int sd = carrier.getSeed();
		for (int ring = 0; ring < 2; ring++) {
			// The second ring starts 2.5 ticks later, at 0.82 of the radius, with fewer and
			// fainter wisps.
			float ringAge = ring == 0 ? 0.0F : 2.5F;
			float r = TayuyaCursedSealMath.shockRadius(Math.max(0.0F, age - ringAge), radius) * (ring == 0 ? 1.0F : 0.82F);
			int count = ring == 0 ? 48 : 28;
			for (int i = 0; i < count; i++) {
				// Stride 64 keeps the ring keys apart, because each ring has fewer than 64 wisps.
				int key = ring * 64 + i;
				double angle = (Math.PI * 2.0) * (i + 0.6 * hash01(sd, key, 0)) / count;
				Vector3d dir = new Vector3d(Math.cos(angle), 0.0, Math.sin(angle));
				Vector3d base = centre.func_178787_e(dir.func_186678_a(r * (0.940 + 0.10 * hash01(sd, key, 1))))
						.func_72441_c(0.0, 0.02, 0.0);
				// Each flame leans outward from the centre, with an upward part of 0.6 to 0.85
				// before normalising.
				Vector3d axis = dir.func_186678_a(0.85).func_72441_c(0.0, 0.60 + 0.25 * hash01(sd, key, 2), 0.0)
						.func_72432_b();
				float grow = TayuyaCursedSealMath.smooth(0.0F, 3.0F, age - ringAge);
				// Wisps start at 60% of their hashed size and reach full size as grow rises over
				// the ring's first 3 ticks.
				double size = (ring == 0 ? 1.05 : 0.65) * (0.7 + 0.6 * hash01(sd, key, 3)) * (0.6 + 0.4 * grow);
				float a = fade * grow * (ring == 0 ? 0.95F : 0.6F) * pen.near(base);
				pen.flame(b, base, axis, size, size * 0.62, (int) (hash01(sd, key, 4) * 4), 0.9F, 0.9F, 0.95F, a);
			}
		}
	}

	/** Ink streaks radiating just ahead of the shock front. */
	private static void shockStreaks(Pen pen, IVertexBuilder b, TayuyaKitEntities.SoundEntity carrier, Vector3d centre,
			float age, float alpha) {
		float radius = carrier.getRadius();
		int sd = carrier.getSeed();
		for (int i = 0; i < 30; i++) {
			// Each of the 30 streaks is born at a hashed tick between 0 and 4 and lives for 12
			// ticks.
			float born = 4.0F * hash01(sd, i, 10);
			float lifeT = age - born;
			if (lifeT <= 0.0F) {
				continue;
			}
			float u = lifeT / 12.0F;
			if (u >= 1.0F) {
				continue;
			}
			double angle = (Math.PI * 2.0) * (i + hash01(sd, i, 11)) / 30.0;
			Vector3d dir = new Vector3d(Math.cos(angle), 0.0, Math.sin(angle));
			// The head follows a front of radius plus 1.5, measured from the streak's own birth,
			// and is pushed 4% further out so it leads the shock.
			double head = TayuyaCursedSealMath.shockRadius(lifeT, radius + 1.5F) * 1.04;
			double len = 0.9 + 1.4 * hash01(sd, i, 12);
			double height = 0.15 + 1.7 * hash01(sd, i, 13);
			Vector3d hi = centre.func_178787_e(dir.func_186678_a(head)).func_72441_c(0.0, height, 0.0);
			// The tail is kept at least 0.3 from the centre.
			Vector3d lo = centre.func_178787_e(dir.func_186678_a(Math.max(0.3, head - len)))
					.func_72441_c(0.0, height - 0.05, 0.0);
			// A quadratic fade is used, so at u = 0.5 the head alpha is 0.25 · alpha · 0.55. The
			// tail alpha is 0, so each streak thins out to nothing behind.
			float ga = (1.0F - u) * (1.0F - u) * alpha * 0.55F;
			pen.streak(b, lo, hi, 0.035 + 0.03 * hash01(sd, i, 14), 0.82F, 0.78F, 0.88F, 0.0F, ga);
		}
	}

	/** Violet lens: hemisphere, rim-lit by a Fresnel term. */
	private static void shockLens(Pen pen, IVertexBuilder b, TayuyaKitEntities.SoundEntity carrier, Vector3d centre,
			float age, float alpha) {
		float radius = carrier.getRadius();
		float fade = (1.0F - TayuyaCursedSealMath.smooth(2.0F, 12.0F, age)) * alpha;
		if (fade <= 0.01F) {
			return;
		}
		double r = TayuyaCursedSealMath.shockRadius(age, radius);
		// The dome's horizontal radius follows the shock while its height stays at 2.2.
		double sphereHeight = 2.2;
		int around = 32;
		int rings = 6;
		// 6 latitude bands × 32 segments make 192 quads from the equator (phi 0) up to the top
		// (phi π/2).
		for (int ri = 0; ri < rings; ri++) {
			double phi0 = (Math.PI / 2) * ri / rings;
			double phi1 = (Math.PI / 2) * (ri + 1) / rings;
			for (int ai = 0; ai < around; ai++) {
				double ang0 = (Math.PI * 2) * ai / around;
				double ang1 = (Math.PI * 2) * (ai + 1) / around;
				Vector3d p00 = dome(centre, r, sphereHeight, ang0, phi0);
				Vector3d p10 = dome(centre, r, sphereHeight, ang1, phi0);
				Vector3d p11 = dome(centre, r, sphereHeight, ang1, phi1);
				Vector3d p01 = dome(centre, r, sphereHeight, ang0, phi1);
				// The normals are unit-sphere directions at the same angles, used only for the rim
				// term.
				Vector3d n00 = new Vector3d(Math.cos(ang0) * Math.cos(phi0), Math.sin(phi0),
						Math.sin(ang0) * Math.cos(phi0));
				Vector3d n10 = new Vector3d(Math.cos(ang1) * Math.cos(phi0), Math.sin(phi0),
						Math.sin(ang1) * Math.cos(phi0));
				Vector3d n11 = new Vector3d(Math.cos(ang1) * Math.cos(phi1), Math.sin(phi1),
						Math.sin(ang1) * Math.cos(phi1));
				Vector3d n01 = new Vector3d(Math.cos(ang0) * Math.cos(phi1), Math.sin(phi1),
						Math.sin(ang0) * Math.cos(phi1));
				float k = fade * 0.22F;
				// The alpha of each vertex is scaled by its Fresnel term, so faces toward the
				// camera vanish and the silhouette glows.
				pen.quad(b, p00, p10, p11, p01, 0.62F, 0.50F, 0.80F, k * pen.fresnel(p00, n00), k * pen.fresnel(p10, n10),
						k * pen.fresnel(p11, n11), k * pen.fresnel(p01, n01));
			}
		}
	}

	private static Vector3d dome(Vector3d centre, double r, double sphereHeight, double ang, double phi) {
		return centre.func_72441_c(Math.cos(ang) * Math.cos(phi) * r, Math.sin(phi) * sphereHeight,
				Math.sin(ang) * Math.cos(phi) * r);
	}

	/** Deterministic hash of (seed, a, b) mapped to [0, 1). */
	static float hash01(int seed, int a, int b) {
		// The three inputs are mixed and then scrambled with xor-shift and multiply rounds.
		int h = seed * 668265261 ^ a * 374761393 ^ b * 1640531527;
		h ^= h >>> 15;
		h *= 739982445;
		h ^= h >>> 12;
		h *= 695872825;
		h ^= h >>> 15;
		// Keeping the low 24 bits and dividing by 2^24 gives a value in [0, 1).
		return (h & 0xffffff) / 1.6777216E07F;
	}

	private static int hashInt(int seed, int a, int b) {
		// Gives a value from 0 to 999999, suitable for floorMod slot picks.
		return (int) (hash01(seed, a, b) * 1E06F);
	}

	/** Small deterministic offset; the vertical spread is half the horizontal one. */
	private static Vector3d jitter(int seed, int a, int b, double size) {
		// Each horizontal part lies in [-size, size) and the vertical part in [-size/2, size/2).
		return new Vector3d((hash01(seed, a, b + 31) - 0.5) * 2.0 * size, (hash01(seed, a, b + 37) - 0.5) * size,
				(hash01(seed, a, b + 41) - 0.5) * 2.0 * size);
	}

	/**
	 * Subclassed only so the factory below can use RenderType's protected states.
	 */
	private static final class FxTypes extends RenderType {
		private FxTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate,
				boolean needsSorting, Runnable setupTask, Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		static RenderType translucent(String name, ResourceLocation texture) {
			// Draw mode 7 takes four vertices per primitive, which matches what Pen.quad and
			// Pen.flame emit. needsSorting is true because these layers are translucent.
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, true,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(field_228515_g_).func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_)
							.func_228715_a_(field_228494_D_).func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_)
							.func_228728_a_(true));
		}
	}

	final static class Pen {
		final Matrix4f m;
		final Matrix3f n;
		final Vector3d origin;
		final Vector3d cam;

		Pen(MatrixStack stack, Vector3d origin, Vector3d cam) {
			// Both matrices are read from the stack's current top entry, so the Pen must be built
			// after the stack is set up for this draw.
			this.m = stack.func_227866_c_().func_227870_a_();
			this.n = stack.func_227866_c_().func_227872_b_();
			this.origin = origin;
			this.cam = cam;
		}

		void vertex(IVertexBuilder b, Vector3d p, float r, float g, float bl, float a, float u, float v) {
			// Alpha is clamped to [0, 1] here, so callers may pass products above 1. Every vertex
			// gets an upward normal.
			b.func_227888_a_(m, (float) (p.field_72450_a - origin.field_72450_a),
					(float) (p.field_72448_b - origin.field_72448_b), (float) (p.field_72449_c - origin.field_72449_c))
					.func_227885_a_(r, g, bl, MathHelper.func_76131_a(a, 0.0F, 1.0F)).func_225583_a_(u, v)
					.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
					.func_227887_a_(n, 0.0F, 1.0F, 0.0F).func_181675_d();
		}

		void quad(IVertexBuilder b, Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, float r, float g, float bl,
				float a0, float a1, float a2, float a3) {
			// Every vertex samples the texture centre, so a quad takes a flat colour from the
			// white texture.
			vertex(b, p0, r, g, bl, a0, 0.5F, 0.5F);
			vertex(b, p1, r, g, bl, a1, 0.5F, 0.5F);
			vertex(b, p2, r, g, bl, a2, 0.5F, 0.5F);
			vertex(b, p3, r, g, bl, a3, 0.5F, 0.5F);
		}

		/** Fades out geometry close to the camera. */
		float near(Vector3d point) {
			double dist = cam.func_72438_d(point);
			// Returns 0 within 0.5 blocks, 1 beyond 2 blocks, and is linear between. Example: 1.25
			// blocks gives 0.5.
			return (float) MathHelper.func_151237_a((dist - 0.5) / 1.5, 0.0, 1.0);
		}

		float fresnel(Vector3d point, Vector3d normal) {
			Vector3d to = cam.func_178788_d(point);
			double distance = to.func_72433_c();
			// A vertex at the camera position would divide by zero, so it is treated as fully
			// facing.
			if (distance < 1.0e-4) {
				return 0.0F;
			}
			double facing = Math.abs(normal.func_72430_b(to) / distance);
			// Returns (1 − |cos|)^3: 0 face-on and 1 edge-on. Example: cos 0.5 gives 0.125.
			return (float) Math.pow(1.0 - facing, 3.0);
		}

		void streak(IVertexBuilder b, Vector3d lo, Vector3d hi, double width, float r, float g, float bl, float aLo,
				float aHi) {
			if (aHi <= 0.003F && aLo <= 0.003F) {
				return;
			}
			Vector3d dir = hi.func_178788_d(lo);
			Vector3d toCam = cam.func_178788_d(lo.func_178787_e(hi).func_186678_a(0.5));
			// The side vector lies across both the streak and the view line, so the ribbon faces
			// the camera. It vanishes when the streak points straight at the camera, and then
			// nothing is drawn.
			Vector3d side = dir.func_72431_c(toCam);
			if (side.func_189985_c() < 1.0e-10) {
				return;
			}
			side = side.func_72432_b().func_186678_a(width * 0.5);
			quad(b, lo.func_178788_d(side), lo.func_178787_e(side), hi.func_178787_e(side), hi.func_178788_d(side), r,
					g, bl, aLo, aLo, aHi, aHi);
		}

		/** Camera-facing flame quad: UV column by {@code frame} (base..tip = v 1..0). */
		void flame(IVertexBuilder b, Vector3d base, Vector3d dir, double length, double width, int frame, float r, float g, float bl, float a) {
			if (a <= 0.003F || length <= 0.01) {
				return;
			}
			Vector3d toCam = cam.func_178788_d(base);
			Vector3d side = dir.func_72431_c(toCam);
			if (side.func_189985_c() < 1.0e-10) {
				// When the flame points along the view line, the world x axis is used to find a
				// side instead.
				side = dir.func_72431_c(new Vector3d(1.0, 0.0, 0.0));
			}
			if (side.func_189985_c() < 1.0e-10) {
				return;
			}
			side = side.func_72432_b().func_186678_a(width * 0.5);
			// The quad starts 8% behind the base so the flame root overlaps its anchor.
			Vector3d lo = base.func_178788_d(dir.func_186678_a(length * 0.08));
			Vector3d hi = base.func_178787_e(dir.func_186678_a(length * 0.92));
			// The frame is clamped to 0..3 and picks a quarter-width column. Example: frame 2
			// gives u 0.5 to 0.75.
			float u0 = MathHelper.func_76125_a(frame, 0, FRAMES - 1) / (float) FRAMES;
			float u1 = u0 + 1.0F / FRAMES;
			// The root vertices use 55% of the tip alpha.
			vertex(b, lo.func_178788_d(side), r, g, bl, a * 0.55F, u0, 1.0F);
			vertex(b, lo.func_178787_e(side), r, g, bl, a * 0.55F, u1, 1.0F);
			vertex(b, hi.func_178787_e(side), r, g, bl, a, u1, 0.0F);
			vertex(b, hi.func_178788_d(side), r, g, bl, a, u0, 0.0F);
		}
	}
}
