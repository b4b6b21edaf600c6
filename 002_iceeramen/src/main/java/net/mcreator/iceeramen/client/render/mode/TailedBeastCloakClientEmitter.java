/*
 * Spawns the ambient particles around every living entity with an active tailed-beast cloak, on
 * the client, once per tick. Each tick it walks the active cloak snapshots. It skips entities that
 * the cloak renderer would not draw or that are farther than 48 blocks from the camera. For each
 * remaining entity it keeps an EmitterState keyed by entity id, which throttles emission by the
 * particle setting and the remaining chakra. Particle positions come from hashing the snapshot
 * seed, the tick and a per-emitter sequence, so they are spread over body rings and tail points.
 * States unseen for more than two ticks are dropped, and the map never holds more than 256
 * entries.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.particle.TailedBeastCloakParticlesParticle;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.RedstoneParticleData;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class TailedBeastCloakClientEmitter {
	static final double MAX_PARTICLE_DISTANCE = 48.0D;
	/**
	 * Squared so it can be compared directly with the camera's squared-distance result.
	 */
	static final double MAX_PARTICLE_DISTANCE_SQ = MAX_PARTICLE_DISTANCE * MAX_PARTICLE_DISTANCE;
	static final int MAX_EMITTER_STATES = 256;

	private static final IParticleData HOT_SPECK = new RedstoneParticleData(1.0F, 0.38F, 0.12F, 0.7F);
	private static final IParticleData RED_DROPLET = new RedstoneParticleData(0.92F, 0.035F, 0.055F, 0.92F);
	/**
	 * Access order is on, so each get or put moves an entry to the end, and trimEmitters evicts
	 * from the front, the least recently touched entity.
	 */
	private static final Map<Integer, EmitterState> EMITTERS = new LinkedHashMap<Integer, EmitterState>(32, 0.75F, true);

	private TailedBeastCloakClientEmitter() {
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Filtering to END keeps this to one pass per tick instead of two.
		if (event.phase != TickEvent.Phase.END)
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		ClientWorld level = minecraft == null ? null : minecraft.field_71441_e;
		Entity camera = minecraft == null ? null : minecraft.func_175606_aa();
		// Dropping every state here means a newly loaded world starts with fresh bursts and
		// sequences.
		if (level == null || camera == null) {
			clearAll();
			return;
		}
		long now = level.func_82737_E();
		for (TailedBeastCloakVisualState.Snapshot snapshot : TailedBeastCloakVisualState.activeSnapshots()) {
			Entity entity = level.func_73045_a(snapshot.getEntityId());
			if (!(entity instanceof LivingEntity))
				continue;
			LivingEntity user = (LivingEntity) entity;
			if (!TailedBeastCloakRenderer.shouldRender(user) || camera.func_70068_e(user) > MAX_PARTICLE_DISTANCE_SQ)
				continue;
			emitFor(minecraft, level, user, snapshot, now);
		}
		// Runs after the loop, so each state touched this tick has lastSeenTick equal to now and
		// survives.
		pruneInactive(now);
	}

	static void clearEntity(int entityId) {
		EMITTERS.remove(Integer.valueOf(entityId));
	}

	static void clearAll() {
		EMITTERS.clear();
	}

	/**
	 * Minimal gives one particle every 6 ticks, decreased one every 3, and any other setting two
	 * every 2 ticks.
	 */
	static EmissionRate rateFor(ParticleStatus status) {
		if (status == ParticleStatus.MINIMAL)
			return new EmissionRate(6, 1);
		if (status == ParticleStatus.DECREASED)
			return new EmissionRate(3, 1);
		return new EmissionRate(2, 2);
	}

	private static void emitFor(Minecraft minecraft, ClientWorld level, LivingEntity user,
			TailedBeastCloakVisualState.Snapshot snapshot, long now) {
		EmitterState state = EMITTERS.get(Integer.valueOf(user.func_145782_y()));
		// A changed activation tick means the cloak was re-activated, so the state is rebuilt with
		// a zero sequence and an unspent burst.
		if (state == null || state.activationGameTick != snapshot.getActivationGameTick()) {
			state = new EmitterState(snapshot.getActivationGameTick(), now);
			EMITTERS.put(Integer.valueOf(user.func_145782_y()), state);
			trimEmitters();
		}
		state.lastSeenTick = now;

		EmissionRate rate = rateFor(minecraft.field_71474_y.field_74362_aa);
		float chakra = UzumakiChainsSealingVisuals.remainingChakra(user, 0.0F);
		if (chakra <= 0.02F)
			return;
		// Lower chakra stretches the interval; interval 2 at chakra 0.5 gives ceil(4.0) = 4 ticks,
		// and at 0.03 it gives 67.
		int effectiveInterval = (int) Math.ceil(rate.getIntervalTicks() / chakra);
		// The burst fires at most once per state, on the first emitting tick within ticks 0 to 5
		// after activation, and it bypasses the interval check.
		boolean burst = !state.activationBurstEmitted && now - snapshot.getActivationGameTick() >= 0L
				&& now - snapshot.getActivationGameTick() <= 5L;
		// The MIN_VALUE sentinel marks a state that has never emitted; checking it first lets that
		// first tick through without relying on the overflowing subtraction.
		if (!burst && state.lastEmissionTick != Long.MIN_VALUE && now - state.lastEmissionTick < effectiveInterval)
			return;
		state.lastEmissionTick = now;

		// A burst is three normal counts capped at five: 3 for minimal or decreased, min(5, 6) = 5
		// otherwise.
		int count = burst ? Math.min(5, rate.getCount() * 3) : rate.getCount();
		state.activationBurstEmitted |= burst;
		for (int i = 0; i < count; i++) {
			final int sequence = state.sequence++;
			// Mixing in the sequence gives each particle within one tick its own seed, even when
			// the tick and snapshot seed match.
			long seed = mix64(snapshot.getSeed() ^ (now * -7046029254386353131L) ^ (sequence * -3335678366873096957L));
			// Sequences 0, 1, 2 take body zones 0, 1, 2, sequence 3 takes the tail, and 4 takes
			// zone 1, so one in four goes to the tail.
			ParticleSample sample = Math.floorMod(sequence, 4) == 3
					? tailSample(user, snapshot, seed)
					: bodySample(user, seed, Math.floorMod(sequence, 3));
			int stableAmbientKey = user.func_145782_y() * 7349 + sequence * 31 + (int) (now ^ now >>> 32);
			// A refused particle is skipped, but its sequence number is still spent.
			if (!JutsuVisualBudget.tryConsumeAmbient(level, sample.position, stableAmbientKey))
				continue;
			int ambientRole = Math.floorMod(sequence, 5);
			// Roles 3 and 4, two in five, become red droplets or hot specks with damped motion,
			// but only on entities other than the local player, who always gets the cloak
			// particle.
			if (ambientRole > 2 && minecraft.field_71439_g != user) {
				IParticleData particle = ambientRole == 3 ? RED_DROPLET : HOT_SPECK;
				level.func_195594_a(particle, sample.position.field_72450_a,
						sample.position.field_72448_b, sample.position.field_72449_c,
						sample.motion.field_72450_a * 0.55D, sample.motion.field_72448_b * 0.75D,
						sample.motion.field_72449_c * 0.55D);
			} else {
				level.func_195594_a(TailedBeastCloakParticlesParticle.particle, sample.position.field_72450_a,
						sample.position.field_72448_b, sample.position.field_72449_c,
						sample.motion.field_72450_a, sample.motion.field_72448_b, sample.motion.field_72449_c);
			}
		}
	}

	private static ParticleSample bodySample(LivingEntity user, long seed, int zone) {
		double angle = unit(seed) * Math.PI * 2.0D;
		// Zone 0 is a ring of radius 0.31 to 0.43 at heights 0.12 to 0.84, and zone 1 is radius
		// 0.40 to 0.52 at 0.78 to 1.44.
		double radius = (zone == 0 ? 0.31D : 0.40D) + unit(mix64(seed + 17L)) * 0.12D;
		double y;
		if (zone == 0)
			y = 0.12D + unit(mix64(seed + 31L)) * 0.72D;
		else if (zone == 1)
			y = 0.78D + unit(mix64(seed + 31L)) * 0.66D;
		else {
			y = 1.40D + unit(mix64(seed + 31L)) * 0.48D;
			// The top zone, at 1.40 to 1.88, is pulled inward to radius 0.288 to 0.374.
			radius *= 0.72D;
		}
		Vector3d pos = new Vector3d(
				user.func_226277_ct_() + Math.cos(angle) * radius,
				user.func_226278_cu_() + y,
				user.func_226281_cx_() + Math.sin(angle) * radius);
		// Horizontal motion points away from the body at 0.006 to 0.018, with a rise of 0.025 to
		// 0.06; each value uses its own seed offset so they vary independently.
		double outward = 0.006D + unit(mix64(seed + 47L)) * 0.012D;
		return new ParticleSample(pos, new Vector3d(
				Math.cos(angle) * outward,
				0.025D + unit(mix64(seed + 61L)) * 0.035D,
				Math.sin(angle) * outward));
	}

	private static ParticleSample tailSample(LivingEntity user, TailedBeastCloakVisualState.Snapshot snapshot, long seed) {
		TailedBeastCloakTailPose.Pose pose = TailedBeastCloakRenderer.sampleTailPose(user, snapshot, 0.0F, 20);
		// The floor is at most count minus 2, so the index runs from 2 to count; with 5 segments
		// it is 2 to 5.
		int index = 2 + (int) Math.floor(unit(seed) * (pose.getSegmentCount() - 1));
		index = Math.min(pose.getSegmentCount(), index);
		TailedBeastCloakTailPose.Point point = pose.getPoint(index);
		// The point's X maps to the yaw-based sideways axis and its Z to the forward axis, and its
		// Y hangs below an anchor 1.5 above the feet.
		double yaw = Math.toRadians(user.field_70177_z);
		Vector3d sideways = new Vector3d(Math.cos(yaw), 0.0D, Math.sin(yaw));
		Vector3d forward = new Vector3d(Math.sin(yaw), 0.0D, -Math.cos(yaw));
		Vector3d pos = new Vector3d(user.func_226277_ct_(), user.func_226278_cu_() + 1.5D, user.func_226281_cx_())
				.func_178787_e(sideways.func_186678_a(point.getX()))
				.func_178787_e(forward.func_186678_a(point.getZ()))
				.func_72441_c(0.0D, -point.getY(), 0.0D);
		// Sideways drift stays within plus or minus 0.009, while the rise is 0.022 to 0.057.
		double drift = (unit(mix64(seed + 79L)) - 0.5D) * 0.018D;
		Vector3d motion = sideways.func_186678_a(drift)
				.func_72441_c(0.0D, 0.022D + unit(mix64(seed + 97L)) * 0.035D, 0.0D);
		return new ParticleSample(pos, motion);
	}

	private static void pruneInactive(long now) {
		Iterator<Map.Entry<Integer, EmitterState>> iterator = EMITTERS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, EmitterState> entry = iterator.next();
			// An entry last seen at tick 100 survives ticks 101 and 102 and is removed at 103.
			if (now - entry.getValue().lastSeenTick > 2L)
				iterator.remove();
		}
	}

	private static void trimEmitters() {
		while (EMITTERS.size() > MAX_EMITTER_STATES) {
			Iterator<Integer> iterator = EMITTERS.keySet().iterator();
			if (!iterator.hasNext())
				return;
			iterator.next();
			iterator.remove();
		}
	}

	// Maps the top 53 bits of the value to a double in [0, 1).
	private static double unit(long seed) {
		return (seed >>> 11)
				* (1.0D / (1L << 53));
	}

	// SplitMix64 finalizer.
	private static long mix64(long value) {
		value ^= value >>> 30;
		value *= 0xbf58476d1ce4e5b9L;
		value ^= value >>> 27;
		value *= 0x94d049bb133111ebL;
		return value ^ (value >>> 31);
	}

	/**
	 * Holds the ticks between emissions and the particles per emission, before chakra scaling and
	 * bursts.
	 */
	static final class EmissionRate {
		private final int intervalTicks;
		private final int count;

		private EmissionRate(int intervalTicks, int count) {
			this.intervalTicks = intervalTicks;
			this.count = count;
		}

		int getIntervalTicks() {
			return intervalTicks;
		}

		int getCount() {
			return count;
		}
	}

	/**
	 * Holds one entity's emission history, valid only for the activation tick it was built for.
	 */
	private static final class EmitterState {
		private final long activationGameTick;
		private long lastSeenTick;
		private long lastEmissionTick = Long.MIN_VALUE;
		private boolean activationBurstEmitted;
		private int sequence;

		private EmitterState(long activationGameTick, long lastSeenTick) {
			this.activationGameTick = activationGameTick;
			this.lastSeenTick = lastSeenTick;
		}
	}

	private static final class ParticleSample {
		private final Vector3d position;
		private final Vector3d motion;

		private ParticleSample(Vector3d position, Vector3d motion) {
			this.position = position;
			this.motion = motion;
		}
	}
}
