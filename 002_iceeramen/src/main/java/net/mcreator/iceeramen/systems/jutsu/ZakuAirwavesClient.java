package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.particle.WindAirSmokeParticle;
import net.mcreator.iceeramen.particle.WindDustScrapeParticle;
import net.mcreator.iceeramen.particle.WindPressureRingParticle;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side visuals for Airwaves / Extreme Airwaves.
 *
 * While charging, wind ropes converge on the palms (Extreme also scrapes dust toward the caster). Once the
 * blast fires, the swept front ({@link ZakuAirwaveMath#front}) drives a ground dust skirt and, for Extreme,
 * a suspended dust cloud. A backfire produces a blowout from the palms instead.
 *
 * Every spawn goes through {@link JutsuVisualBudget}. The owner's pose is registered with
 * {@link StoryNpcPoseClientState#register}.
 */
@OnlyIn(Dist.CLIENT)
public final class ZakuAirwavesClient {
	private ZakuAirwavesClient() {
	}

	// Dust colour palette.
	private static final int[] DUST = {0xB09E80, 0x9A8A6E, 0x857761, 0xC2B497};
	private static final int BLOWOUT = 0x6E665C;

	// 5 azimuth slots × 7 rows — the lattice the Extreme cloud samples.
	private static final int CLOUD_SLOTS = 5;
	private static final int CLOUD_ROWS = 7;

	static void tick(ZakuAirwaves.FxEntity fx) {
		if (!(fx.field_70170_p instanceof ClientWorld))
			return;
		ClientWorld world = (ClientWorld) fx.field_70170_p;
		Entity owner = fx.ownerEntity();
		int age = fx.field_70173_aa;
		int exp = fx.getEndTick();
		// Keep the owner's pose registered while active, plus a short tail after the end tick.
		if (owner != null && (exp < 0 || age <= exp + 6))
			StoryNpcPoseClientState.register(fx.ownerId, fx);
		Random rng = world.field_73012_v;
		int fire = ZakuAirwaveMath.fireAge(fx.kind());
		int backfire = fx.getBackfireTick();
		boolean extreme = fx.kind() == 1;

		// A backfire replaces both the charge and blast visuals, and age minus the backfire tick
		// counts ticks since the blowout began.
		if (backfire >= 0) {
			if (owner instanceof LivingEntity)
				blowout((LivingEntity) owner, fx, world, age - backfire, rng);
			return;
		}
		// Charge visuals only run before the fire age and while no end tick is set; after that,
		// nothing shows until blastFired reports true.
		if (age < fire && exp < 0 && owner instanceof LivingEntity) {
			intake((LivingEntity) owner, fx, world, age, rng);
			if (extreme)
				grit((LivingEntity) owner, fx, world, age, rng);
			return;
		}
		if (!fx.blastFired())
			return;

		int since = age - fire;
		// Blast origin derived from the fx position and aim yaw.
		Vector3d base = fx.func_213303_ch();
		Vector3d apex = ZakuAirwaves.palms(base, 1.8f, fx.getAimYaw());
		Vector3d dir = fx.direction();
		// One pressure ring at the origin on the firing tick.
		if (since == 0 && JutsuVisualBudget.tryConsumeFidelityCritical(world, apex, fx.seed() * 31 + 1))
			world.func_195594_a(WindPressureRingParticle.particle, apex.field_72450_a, apex.field_72448_b,
					apex.field_72449_c, dir.field_72450_a * 0.04, dir.field_72448_b * 0.04, dir.field_72449_c * 0.04);

		double reach = fx.getReach();
		// Inner and front are the front's distance at since and at since+1. Their gap is the band
		// swept during this tick, so a stalled front spawns no skirt.
		double inner = ZakuAirwaveMath.front(fx.kind(), since, reach);
		double front = ZakuAirwaveMath.front(fx.kind(), since + 1, reach);
		// Ground skirt across the band the front sweeps this tick.
		if (front > inner)
			skirt(fx, world, base, inner, front, extreme, rng);
		if (extreme)
			cloud(fx, world, base, since, rng);
	}

	// ---------------------------------------------------------------- palm positions
	@Nullable
	public static Vector3d[] hands(ZakuAirwaves.FxEntity fx, LivingEntity owner, float pt) {
		float[] rig = fx.storyPoseRig(fx.field_70173_aa + pt);
		// When there is no pose rig, null is returned and callers draw nothing.
		if (rig == null)
			return null;
		// Rig offsets assume a 1.8-tall body, so they are scaled by the owner's height.
		double s = owner.func_213302_cg() / 1.8;
		float yaw = MathHelper.func_219799_g(pt, owner.field_70760_ar, owner.field_70761_aq);
		Vector3d fwd = StoryKitVisuals.facing(yaw);
		Vector3d right = new Vector3d(-fwd.field_72449_c, 0, fwd.field_72450_a);
		Vector3d base = new Vector3d(MathHelper.func_219803_d(pt, owner.field_70169_q, owner.func_226277_ct_()),
				MathHelper.func_219803_d(pt, owner.field_70167_r, owner.func_226278_cu_()),
				MathHelper.func_219803_d(pt, owner.field_70166_s, owner.func_226281_cx_()));
		Vector3d[] out = new Vector3d[2];
		for (int i = 0; i < 2; i++) {
			double[] p = RockLeeTaijutsuMath.rigGrip(rig, i == 0 ? 1 : -1); // [right, up, forward] offsets
			out[i] = base.func_178787_e(right.func_186678_a(p[0] * s)).func_72441_c(0, p[1] * s, 0)
					.func_178787_e(fwd.func_186678_a((p[2] + 0.08) * s));
		}
		return out;
	}

	private static void intake(LivingEntity owner, ZakuAirwaves.FxEntity fx, ClientWorld world, int age, Random rng) {
		// Partial tick 0 places the palms at the tick position, without interpolation.
		Vector3d[] pal = hands(fx, owner, 0f);
		if (pal == null)
			return;
		boolean extreme = fx.kind() == 1;
		int per = extreme ? 3 : 2;
		for (Vector3d palm : pal) {
			for (int i = 0; i < per; i++) {
				if (!JutsuVisualBudget.tryConsumeAmbient(world, palm, fx.seed() * 31 + age * 7 + i))
					continue;
				Vector3d d = new Vector3d(rng.nextGaussian(), rng.nextGaussian() * 0.6, rng.nextGaussian())
						.func_72432_b().func_186678_a(0.9 + rng.nextDouble() * 0.5);
				Vector3d spawn = palm.func_178787_e(d);
				// Spawns 0.9–1.4 blocks out moving inward at 0.22 per tick, which reaches the palm
				// in about 4–6 ticks.
				Vector3d v = d.func_186678_a(-0.22); // converge to the palm
				world.func_195594_a(
						WindReleaseCastHelper.randomWindRope(rng, 0x30, 0x60, 0.04f, 0.06f, 0.35f, 0.6f, 4, 6, 0, 0, 0),
						spawn.field_72450_a, spawn.field_72448_b, spawn.field_72449_c, v.field_72450_a,
						v.field_72448_b, v.field_72449_c);
			}
		}
	}

	// Extreme only: dust scraped toward the caster while charging. Count grows with charge progress.
	// Ambient-budgeted.
	private static void grit(LivingEntity owner, ZakuAirwaves.FxEntity fx, ClientWorld world, int age, Random rng) {
		// Growth ramps over 24 ticks: n is 1 at age 0, 3 at age 12 and 4 from age 24 on.
		float grow = MathHelper.func_76131_a(age / 24.0f, 0f, 1f);
		int n = 1 + Math.round(3 * grow);
		Vector3d fwd = StoryKitVisuals.facing(fx.getAimYaw());
		Vector3d right = new Vector3d(-fwd.field_72449_c, 0, fwd.field_72450_a);
		Vector3d base = owner.func_213303_ch();
		for (int i = 0; i < n; i++) {
			if (!JutsuVisualBudget.tryConsumeAmbient(world, base, fx.seed() * 31 + 300 + age * 5 + i))
				continue;
			Vector3d s = base.func_178787_e(fwd.func_186678_a(0.6 + rng.nextDouble() * 2.2))
					.func_178787_e(right.func_186678_a(rng.nextGaussian() * 0.9)).func_72441_c(0, 0.05, 0);
			// Negative forward speed pulls the dust back toward the caster, faster as the charge
			// grows.
			Vector3d gv = fwd.func_186678_a(-0.03 - 0.04 * grow).func_72441_c(0, 0.02 + rng.nextDouble() * 0.03 * grow,
					0);
			world.func_195594_a(WindDustScrapeParticle.particle, s.field_72450_a, s.field_72448_b, s.field_72449_c,
					gv.field_72450_a, gv.field_72448_b, gv.field_72449_c);
		}
	}

	// ---------------------------------------------------------------- ground blast skirt ([inner, front])
	/** Ground skirt: dust scattered across the swept band, spreading away from the centreline. */
	private static void skirt(ZakuAirwaves.FxEntity fx, ClientWorld world, Vector3d base, double inner, double front,
			boolean extreme, Random rng) {
		// Extreme always takes the arc path, so the rest of this method serves plain Airwaves.
		if (extreme) { extremeSkirt(fx, world, base, inner, front); return; }
		Vector3d fwd = StoryKitVisuals.facing(fx.getAimYaw());
		Vector3d right = new Vector3d(-fwd.field_72449_c, 0, fwd.field_72450_a);
		double reachSpan = front - inner;
		// The count follows the band width: a 1.0-block band gives round(2.2) = 2 grains, and a
		// band under about 0.23 gives none.
		int count = extreme ? (int) Math.round(reachSpan * 5.0) : (int) Math.round(reachSpan * 2.2);
		for (int i = 0; i < count; i++) {
			double along = inner + reachSpan * rng.nextDouble();
			double maxHalf = extreme
					? along * Math.tan(Math.toRadians(30.0))
					: ZakuAirwaveMath.airwavesHalfWidth(along) * 0.8;
			double off = (rng.nextDouble() * 2 - 1) * maxHalf;
			Vector3d feet = base.func_178787_e(fwd.func_186678_a(along)).func_178787_e(right.func_186678_a(off))
					.func_72441_c(0, 0.08, 0);
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(world, feet,
					fx.seed() * 31 + 500 + (int) (along * 13) * 7 + i)) continue;
			// Sideways kick away from the centreline.
			double tan = Math.signum(off) * (0.05 + rng.nextDouble() * 0.08);
			Vector3d gv = fwd.func_186678_a(0.12 + rng.nextDouble() * 0.14)
					.func_178787_e(right.func_186678_a(tan))
					.func_72441_c(0, 0.03 + rng.nextDouble() * 0.05, 0);
			world.func_195594_a(WindDustScrapeParticle.particle, feet.field_72450_a, feet.field_72448_b,
					feet.field_72449_c, gv.field_72450_a, gv.field_72448_b, gv.field_72449_c);
		}
	}

	// Extreme ground skirt: evenly spaced dust across a ±28° arc at the middle of the swept band. The slot
	// count follows the arc length, and the slots shift by half a slot on alternating steps.
	private static void extremeSkirt(ZakuAirwaves.FxEntity fx, ClientWorld world, Vector3d base,
			double inner, double front) {
		double along = (inner + front) * 0.5;
		double halfFov = 28.0;
		double arc = along * Math.toRadians(halfFov * 2.0);
		// The slot count is the arc length divided by 1.6, with at least 2 slots. At along = 8,
		// the arc is 8 × 0.977 ≈ 7.8, which gives 5 slots.
		int count = Math.max(2, (int) Math.round(arc / 1.6));
		// This step index comes from the band distance, not from age. Its parity picks the
		// stagger, and it also keys the budget and hashes.
		int tick = (int) Math.round(along * 13);
		double stagger = ((tick & 1) == 0) ? 0.25 : 0.75;
		int seed = fx.seed();
		for (int i = 0; i < count; i++) {
			// With count = 5 and stagger 0.25, the first slot sits at -28 + 56 × 0.25 / 5 =
			// -25.2°.
			double off = -halfFov + 2.0 * halfFov * (i + stagger) / count;
			Vector3d dir = StoryKitVisuals.facing(fx.getAimYaw() + (float) off);
			Vector3d feet = base.func_178787_e(dir.func_186678_a(along)).func_72441_c(0, 0.08, 0);
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(world, feet, seed * 31 + 500 + tick * 7 + i)) {
				continue;
			}
			// Speed and lift come from hash01 on the seed and slot, not from rng.
			double speed = 0.14 + 0.10 * ZakuAirwaveMath.hash01(seed, tick * 32 + i, 11);
			double lift = 0.04 + 0.04 * ZakuAirwaveMath.hash01(seed, tick * 32 + i, 12);
			world.func_195594_a(WindDustScrapeParticle.particle, feet.field_72450_a, feet.field_72448_b,
					feet.field_72449_c, dir.field_72450_a * speed, lift, dir.field_72449_c * speed);
		}
	}

	// ---------------------------------------------------------------- Extreme dust cloud
	/**
	 * Extreme Airwaves cloud: for the first ticks a ring of puffs just behind the front, afterwards a few
	 * puffs per tick taken in turn from a rows × slots lattice across the fan. Ends after 40 ticks.
	 */
	private static void cloud(ZakuAirwaves.FxEntity fx, ClientWorld world, Vector3d base, int since, Random rng) {
		if (since > 40)
			return;
		// The cloud reaches no further than reach + 1 and never beyond 13 blocks.
		double span = Math.min(fx.getReach() + 1.0, 13.0);
		double maxHalf = 29.0;
		int seed = fx.seed();
		double front = ZakuAirwaveMath.front(1, since, fx.getReach());
		// Early on: a single ring of puffs just behind the front.
		if (since < 10 && front > 1.2) {
			// The ring sits 0.8 behind the front, clamped to the range [1.2, span].
			double band = Math.min(span, Math.max(1.2, front - 0.8));
			// For band = 4, the slots are 4 × 1.012 / 1.3 ≈ 3.1, which rounds to 3; 3 is also the
			// minimum.
			int slots = Math.max(3, (int) Math.round(band * Math.toRadians(maxHalf * 2.0) / 1.3));
			double stagger = ((since & 1) == 0) ? 0.5 : 0.0;
			for (int i = 0; i < slots; i++) {
				double d = band;
				double off = -maxHalf + 2.0 * maxHalf * ((i + 0.25 + stagger * 0.5) / slots);
				double vert = ((i & 1) == 0) ? 0.25 : 0.6;
				puff(fx, world, base, d, off, vert, since, seed, since * 64 + i);
			}
			return;
		}
		// A few cells per tick, stepping through the lattice.
		int lattice = CLOUD_SLOTS * CLOUD_ROWS;
		int cadence = 4;
		for (int i = 0; i < cadence; i++) {
			// Four of the 35 cells are taken per tick, wrapping around. The whole lattice is
			// covered in about 9 ticks.
			int idx = (since * cadence + i) % lattice;
			// Slot is the row (0–6), set at distance 1.6 + 1.6 × row, so 1.6 up to 11.2 before the
			// span cap.
			int slot = idx / CLOUD_SLOTS;
			int azSlot = idx % CLOUD_SLOTS;
			double d = Math.min(span, 1.6 + 1.6 * slot);
			// Alternate rows are offset in azimuth.
			double az = -maxHalf + 2.0 * maxHalf * ((azSlot + ((slot & 1) == 0 ? 0.3 : 0.7)) / CLOUD_SLOTS);
			// The high/low pattern flips every 9 ticks.
			double vert = ((azSlot + (since / 9)) & 1) == 0 ? 0.3 : 0.75;
			// The 4096 offset keeps these keys apart from ring keys (since × 64 + i, with since <
			// 10).
			puff(fx, world, base, d, az, vert, since, seed, 4096 + since * 8 + i);
		}
	}

	/**
	 * One dust puff at distance dist and azimuth offset azDeg from the aim, raised by vertFrac. Skipped where
	 * the dust density is negligible; alpha scales with the density. Ambient-budgeted.
	 */
	private static void puff(ZakuAirwaves.FxEntity fx, ClientWorld world, Vector3d base, double dist, double azDeg,
			double vertFrac, int since, int seed, int key) {
		float density = ZakuAirwaveMath.dustDensity(since, dist);
		// Thin spots return before the budget check, so they cost no budget.
		if (density <= 0.05f)
			return;
		Vector3d dir = StoryKitVisuals.facing(fx.getAimYaw() + (float) azDeg);
		double y = 0.2 + vertFrac * 3.2 * (0.55 + 0.2 * ZakuAirwaveMath.hash01(seed, key, 21));
		Vector3d at = base.func_178787_e(dir.func_186678_a(dist)).func_72441_c(0, y, 0);
		if (!JutsuVisualBudget.tryConsumeAmbient(world, at, seed * 31 + 900 + key))
			return;
		// The modulo keeps a hash of exactly 1.0 inside the palette.
		int c = DUST[(int) (ZakuAirwaveMath.hash01(seed, key, 22) * DUST.length) % DUST.length];
		// Alpha is 0x90–0xD0 scaled by density; for example, 0x90 at density 0.5 gives 72. It
		// becomes the top byte of the ARGB colour.
		int a = (int) ((0x90 + (int) (0x40 * ZakuAirwaveMath.hash01(seed, key, 23))) * density);
		float scale = 1.2f + 1.1f * ZakuAirwaveMath.hash01(seed, key, 24);
		int life = 26 + (int) (18 * ZakuAirwaveMath.hash01(seed, key, 25));
		double speed = 0.02 + 0.03 * ZakuAirwaveMath.hash01(seed, key, 26);
		world.func_195594_a(WindAirSmokeParticle.smoke((a << 24) | c, scale, life, 0, 0), at.field_72450_a,
				at.field_72448_b, at.field_72449_c, dir.field_72450_a * speed,
				0.006 + 0.012 * ZakuAirwaveMath.hash01(seed, key, 27), dir.field_72449_c * speed);
	}

	// ---------------------------------------------------------------- backfire blowout from the palms
	private static void blowout(LivingEntity owner, ZakuAirwaves.FxEntity fx, ClientWorld world, int since, Random rng) {
		// The blowout lasts 22 ticks after the backfire.
		if (since > 22)
			return; // blowout has ended
		Vector3d[] pal = hands(fx, owner, 0f);
		if (pal == null)
			return;
		for (int h = 0; h < 2; h++) {
			Vector3d palm = pal[h];
			// On the backfire tick each palm gets one ring and up to 14 budgeted puffs; every even
			// puff also gets a faster wind rope.
			if (since == 0) {
				if (JutsuVisualBudget.tryConsumeFidelityCritical(world, palm, fx.seed() * 31 + 1200 + h))
					world.func_195594_a(WindPressureRingParticle.particle, palm.field_72450_a, palm.field_72448_b,
							palm.field_72449_c, 0, 0.03, 0);
				for (int i = 0; i < 14; i++) {
					if (!JutsuVisualBudget.tryConsumeFidelityCritical(world, palm,
							fx.seed() * 31 + 1210 + h * 20 + i))
						continue;
					Vector3d d = new Vector3d(rng.nextGaussian(), rng.nextGaussian() * 0.7 + 0.3, rng.nextGaussian())
							.func_72432_b();
					Vector3d v = d.func_186678_a(0.16 + rng.nextDouble() * 0.14);
					world.func_195594_a(WindAirSmokeParticle.smoke(
							(0xA0 + rng.nextInt(0x40)) << 24 | (i % 3 == 0 ? DUST[2] : BLOWOUT),
							0.45f + rng.nextFloat() * 0.35f, 14 + rng.nextInt(8), 0, 0), palm.field_72450_a,
							palm.field_72448_b, palm.field_72449_c, v.field_72450_a, v.field_72448_b, v.field_72449_c);
					if (i % 2 == 0) {
						Vector3d wv = d.func_186678_a(0.32 + rng.nextDouble() * 0.2);
						world.func_195594_a(WindReleaseCastHelper.randomWindRope(rng, 0x50, 0x80, 0.04f, 0.07f, 0.4f,
								0.8f, 4, 7, 0, 0, 0), palm.field_72450_a, palm.field_72448_b, palm.field_72449_c,
								wv.field_72450_a, wv.field_72448_b, wv.field_72449_c);
					}
				}
			} else if (since % 3 == 0 && JutsuVisualBudget.tryConsumeAmbient(world, palm,
					fx.seed() * 31 + 1300 + since * 2 + h)) {
				// This is the BLOWOUT colour at alpha 0x60. It drifts up on every third tick after
				// the burst.
				world.func_195594_a(WindAirSmokeParticle.smoke(0x606E665C, 0.3f + rng.nextFloat() * 0.2f,
						18 + rng.nextInt(8), 0, 0.02f), palm.field_72450_a, palm.field_72448_b, palm.field_72449_c,
						rng.nextGaussian() * 0.01, 0.025, rng.nextGaussian() * 0.01);
			}
		}
	}
}
