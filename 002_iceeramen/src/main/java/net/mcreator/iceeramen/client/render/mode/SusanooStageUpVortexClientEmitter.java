/*
 * Runs a client-side spiral smoke effect for each player whose Susanoo has just risen a stage,
 * emitting for ages 0 to 40 ticks after the destination snapshot's fade start. begin records a
 * Transition per entity id in the shared ACTIVE map. tick checks each entry against the player's
 * current snapshot, drops stale or mismatched ones and splits 192 spawn attempts among the rest.
 * emit sizes each burst from quality, distance and a ramp, placing particles by hashes of seed,
 * tick and a per-transition counter. spawn hands per-particle vortex values to
 * ChakraChargeSmokeParticle through static setters.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.particle.ChakraChargeSmokeParticle;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class SusanooStageUpVortexClientEmitter {
	/**
	 * Ages 0 through this value inclusive emit; tick removes a transition once its age passes it.
	 */
	static final int EMISSION_TICKS = 40;
	static final int MAX_TRANSITIONS = 128;
	static final int MAX_SPAWN_ATTEMPTS_PER_TICK = 192;
	static final int MISSING_ENTITY_GRACE_TICKS = EMISSION_TICKS;
	private static final double TWO_PI = Math.PI * 2.0;
	/**
	 * Stepping the sequence by this fraction spreads successive particles evenly over the spiral's
	 * height before hash jitter.
	 */
	private static final double GOLDEN_RATIO_FRACTION = 0.6180339887498949;
	/**
	 * Access-ordered, so each get in begin moves that entry to the end and trim's first key is the
	 * least recently touched; iteration in tick does not reorder it.
	 */
	private static final Map<Integer, Transition> ACTIVE = new LinkedHashMap<>(16, 0.75F, true);

	private SusanooStageUpVortexClientEmitter() {}

	/**
	 * A stage that doesn't rise above previousStage, or a dismissing snapshot, drops any running
	 * transition for that entity. The same destination stage and fade start count as a repeat and
	 * keep the existing entry and its counter; anything else replaces it.
	 */
	static void begin(int entityId, int previousStage, PlayerSusanooVisualState.Snapshot destination, ClientWorld level) {
		if (level == null || destination == null || destination.isDismissing() || destination.getStage() <= previousStage) {
			cancel(entityId);
			return;
		}
		long startTick = destination.getFadeStartGameTick();
		Transition existing = ACTIVE.get(entityId);
		if (existing != null && existing.destinationStage == destination.getStage() && existing.startTick == startTick) {
			return;
		}
		ACTIVE.put(entityId, new Transition(entityId, destination.getStage(), destination.getType(),
				destination.getColor(), destination.getVisualSeed(), startTick));
		trim();
	}

	static void cancel(int entityId) {
		ACTIVE.remove(entityId);
	}

	static void clearAll() {
		ACTIVE.clear();
	}

	/**
	 * A null world clears everything; a world other than the client's current one, or no camera
	 * entity, skips the tick without touching the table.
	 */
	static void tick(ClientWorld level) {
		if (level == null) {
			clearAll();
			return;
		}
		Minecraft minecraft = Minecraft.func_71410_x();
		Entity cameraEntity = minecraft == null ? null : minecraft.func_175606_aa();
		if (minecraft == null || minecraft.field_71441_e != level || cameraEntity == null) {
			return;
		}
		long gameTick = level.func_82737_E();
		List<EmissionTarget> targets = new ArrayList<>();
		Iterator<Map.Entry<Integer, Transition>> iterator = ACTIVE.entrySet().iterator();
		while (iterator.hasNext()) {
			Transition transition = iterator.next().getValue();
			long age = gameTick - transition.startTick;
			// A fade start still in the future keeps the entry but emits nothing yet.
			if (age > EMISSION_TICKS) {
				iterator.remove();
				continue;
			}
			if (age < 0L) {
				continue;
			}
			// A missing or dead player keeps its entry until its age passes EMISSION_TICKS, so
			// emission resumes if the player reappears within that window.
			Entity candidate = level.func_73045_a(transition.entityId);
			if (!(candidate instanceof AbstractClientPlayerEntity) || candidate.field_70128_L || !candidate.func_70089_S()) {
				if (age > EMISSION_TICKS) {
					iterator.remove();
				}
				continue;
			}
			AbstractClientPlayerEntity player = (AbstractClientPlayerEntity) candidate;
			PlayerSusanooVisualState.Snapshot current = PlayerSusanooVisualState.get(player);
			// Any change of stage, type or colour, or a dismiss, ends the transition at once.
			if (current == null || current.isDismissing() || current.getStage() != transition.destinationStage
					|| current.getType() != transition.type || !current.getColor().equals(transition.color)) {
				iterator.remove();
				continue;
			}
			targets.add(new EmissionTarget(player, transition, age));
		}

		// Rotate the starting target each tick so the shared spawn budget is split fairly.
		int count = targets.size();
		// Example: three targets at game tick 10 start at index 1, taking targets 1, 2, 0.
		int rotation = count == 0 ? 0 : Math.floorMod(gameTick, count);
		int remaining = MAX_SPAWN_ATTEMPTS_PER_TICK;
		for (int index = 0; index < count && remaining > 0; index++) {
			EmissionTarget target = targets.get((rotation + index) % count);
			// Ceiling share of what is left: 192 over 3 gives 64; if the first uses only 10, the
			// next gets 182 over 2, 91. emit returns attempts, so particles refused by the visual
			// budget still use it up.
			int allotted = fairAllowance(remaining, count - index);
			remaining -= emit(minecraft, level, cameraEntity, target.player, target.transition, target.elapsed, gameTick, allotted);
		}
	}

	/**
	 * Returns zero when the anchor is missing, the allowance is used up, the centre is beyond the
	 * layout's cull distance, or minimal quality skips an odd age.
	 */
	private static int emit(Minecraft minecraft, ClientWorld level, Entity cameraEntity,
			AbstractClientPlayerEntity entity, Transition transition, long age, long gameTick, int allowance) {
		SusanooStageUpVortexLayout.Dimensions dimensions =
				SusanooStageUpVortexLayout.forStage(transition.type, transition.destinationStage);
		ResolvedAnchor anchor = resolveAnchor(entity, dimensions, transition.destinationStage, transition.type);
		if (anchor == null || allowance <= 0) {
			return 0;
		}
		Vector3d center = centerOf(anchor);
		double distanceSq = cameraEntity.func_213303_ch().func_72436_e(center);
		double maxDistance = dimensions.getMaxDistance();
		if (distanceSq > maxDistance * maxDistance) {
			return 0;
		}
		ParticleStatus quality = minecraft.field_71474_y.field_74362_aa;
		int interval = quality == ParticleStatus.MINIMAL ? 2 : 1;
		if (Math.floorMod(age, interval) != 0L) {
			return 0;
		}
		double qualityScale = quality == ParticleStatus.MINIMAL ? 0.22
				: quality == ParticleStatus.DECREASED ? 0.55 : 1.0;
		double distanceScale = distanceScale(distanceSq, maxDistance, minecraft.field_71439_g == entity);
		// Density ramps from 0.58 to 1.0 over the first 6 ticks. Example: 60 per tick, decreased
		// quality 0.55, 40 blocks away 0.68, age 0 gives ceil(13.02) = 14.
		double build = smoothStep(Math.min(1.0, age / 6.0));
		double densityScale = 0.58 + build * 0.42;
		int desired = Math.max(1, Math.min(dimensions.getParticlesPerTick(),
				(int) Math.ceil(dimensions.getParticlesPerTick() * qualityScale * distanceScale * densityScale)));
		int spawned = Math.min(allowance, desired);

		for (int index = 0; index < spawned; index++) {
			// Advanced for every attempt, admitted or not, so each attempt hashes a fresh sequence
			// value.
			int sequence = transition.sequence++;
			long hash = mix64(transition.visualSeed ^ gameTick * 0x9E3779B97F4A7C15L
					^ sequence * 0xD1B54A32D192ED03L);
			// phaseBase lies in [0, 1) and maps height from minus half to plus half the layout
			// height; silhouette narrows the radius to 0.72 at both ends and 1.0 at mid-height.
			double phaseBase = fract(sequence * GOLDEN_RATIO_FRACTION + unit(hash) + age * 0.037);
			double heightOffset = (phaseBase - 0.5) * dimensions.getHeight();
			double silhouette = 0.72 + Math.sin(phaseBase * Math.PI) * 0.28;
			// Of every ten sequence values, one falls in the inner band 0.08 to 0.30 of the
			// radius, three in 0.28 to 0.64 and six in 0.68 to 1.0.
			int layer = Math.floorMod(sequence, 10);
			double radialFraction;
			if (layer == 0) {
				radialFraction = 0.08 + unit(mix64(hash + 11L)) * 0.22;
			} else if (layer <= 3) {
				radialFraction = 0.28 + unit(mix64(hash + 17L)) * 0.36;
			} else {
				radialFraction = 0.68 + unit(mix64(hash + 31L)) * 0.32;
			}
			double radius = Math.max(0.12, dimensions.getRadius() * silhouette * radialFraction);
			int strand = Math.floorMod(sequence, 7);
			double strandPhase = strand * TWO_PI / 7.0;
			double spiralTurns = 2.75;
			// Seven strands 2π/7 apart, turning 0.61 radians per tick and 2.75 turns over the full
			// height, offset per transition and jittered by up to 0.17 radians.
			double angle = transition.phaseOffset + age * 0.61 + phaseBase * TWO_PI * spiralTurns + strandPhase
					+ ((unit(mix64(hash + 47L)) - 0.5) * 0.34);
			Vector3d position = center.func_72441_c(Math.cos(angle) * radius, heightOffset, Math.sin(angle) * radius);
			int identity = transition.entityId * 7349 + sequence * 0x1F + (int) (gameTick ^ (gameTick >>> 32));
			// The local player's effect, or one within 24 blocks of the camera, draws from the
			// fidelity-critical budget, others from the ambient one; a refused particle is
			// skipped.
			boolean nearOwner = minecraft.field_71439_g == entity || distanceSq <= 24.0 * 24.0;
			boolean admitted = nearOwner
					? JutsuVisualBudget.tryConsumeFidelityCritical(level, center, identity)
					: JutsuVisualBudget.tryConsumeAmbient(level, center, identity);
			if (!admitted) {
				continue;
			}
			double angularVelocity = 0.36 + unit(mix64(hash + 61L)) * 0.22;
			// Every thirteenth particle spins the other way at 0.58 of its speed.
			if (Math.floorMod(sequence, 13) == 0) {
				angularVelocity *= -0.58;
			}
			double verticalVelocity = (0.025 + dimensions.getHeight() * 0.0025)
					* (0.72 + unit(mix64(hash + 79L)) * 0.56);
			double radialVelocity = -(0.004 + radius * 0.0018);
			double turbulence = Math.max(0.04, Math.min(0.65, dimensions.getRadius() * 0.012));
			float particleScale = dimensions.getParticleScale() * (float) (0.76 + unit(mix64(hash + 97L)) * 0.42);
			// Lifetime in ticks: 10, plus the stage capped at 6, plus 0 to 2; stage 4 gives 14 to
			// 16.
			int lifetime = 10 + Math.min(6, transition.destinationStage)
					+ (int) Math.floor(unit(mix64(hash + 113L)) * 3.0);
			spawn(level, anchor, transition.color, position, radius, angle, heightOffset,
					angularVelocity, verticalVelocity, radialVelocity, turbulence, particleScale, lifetime);
		}
		return spawned;
	}

	private static void spawn(ClientWorld level, ResolvedAnchor anchor, SusanooColorValue color, Vector3d position,
			double radius, double angle, double height, double angularVelocity, double verticalVelocity,
			double radialVelocity, double turbulence, float scale, int lifetime) {
		// Black uses the black particle and white the white one, both with a zero payload; any
		// other colour uses the white particle carrying its RGB, red passed through
		// auraTintPayloadRed.
		BasicParticleType particle = color.isBlack()
				? ChakraChargeSmokeParticle.blackParticle
				: ChakraChargeSmokeParticle.whiteParticle;
		double redPayload = 0.0;
		double greenPayload = 0.0;
		double bluePayload = 0.0;
		if (!color.isBlack() && !color.isWhite()) {
			redPayload = ChakraChargeSmokeParticle.auraTintPayloadRed(color.getRed());
			greenPayload = color.getGreen();
			bluePayload = color.getBlue();
		}
		ChakraChargeSmokeParticle.setNextScale(scale);
		ChakraChargeSmokeParticle.setNextLifetimeCap(lifetime);
		ChakraChargeSmokeParticle.setNextVortex(anchor.entity, anchor.centerOffsetX, anchor.centerOffsetY,
				anchor.centerOffsetZ, radius, angle, height, angularVelocity, verticalVelocity, radialVelocity,
				turbulence);
		// The finally restores the static defaults even if adding the particle throws, so a later
		// spawn doesn't pick up this vortex's values.
		try {
			level.func_195590_a(particle, true, position.field_72450_a, position.field_72448_b, position.field_72449_c,
					redPayload, greenPayload, bluePayload);
		} finally {
			ChakraChargeSmokeParticle.setNextScale(1.0F);
			ChakraChargeSmokeParticle.setNextLifetimeCap(null);
			ChakraChargeSmokeParticle.setNextMotion(null);
			ChakraChargeSmokeParticle.clearNextVortex();
		}
	}

	private static ResolvedAnchor resolveAnchor(AbstractClientPlayerEntity player,
			SusanooStageUpVortexLayout.Dimensions dimensions, int destinationStage, SusanooType type) {
		// Stages 4 and up centre on the pilot proxy; without one, emit spawns nothing that tick
		// but the transition stays.
		if (destinationStage >= 4) {
			SusanooPilotEntity pilot = SusanooPilotClientView.transitionAnchorProxy(player, type);
			return pilot == null ? null : new ResolvedAnchor(pilot, dimensions.getCenterOffsetX(),
					dimensions.getCenterOffsetY(), dimensions.getCenterOffsetZ());
		}
		return new ResolvedAnchor(player, dimensions.getCenterOffsetX(),
				dimensions.getCenterOffsetY(), dimensions.getCenterOffsetZ());
	}

	private static Vector3d centerOf(ResolvedAnchor anchor) {
		return ChakraChargeSmokeParticle.vortexCenter(anchor.entity, anchor.centerOffsetX,
				anchor.centerOffsetY, anchor.centerOffsetZ);
	}

	static int fairAllowance(int remaining, int participantsRemaining) {
		return remaining <= 0 || participantsRemaining <= 0 ? 0
				: (remaining + participantsRemaining - 1) / participantsRemaining;
	}

	/**
	 * Compares squared distances against fixed bands: full rate within 32 blocks, 0.68 to 64, 0.40
	 * to 96, 0.20 to the cull distance, else 0. The local player's own effect is never thinned.
	 */
	static double distanceScale(double distanceSq, double maxDistance, boolean local) {
		if (local || distanceSq <= 32.0 * 32.0) {
			return 1.0;
		}
		if (distanceSq <= 64.0 * 64.0) {
			return 0.68;
		}
		if (distanceSq <= 96.0 * 96.0) {
			return 0.40;
		}
		if (distanceSq <= maxDistance * maxDistance) {
			return 0.20;
		}
		return 0.0;
	}

	/**
	 * Hermite ease 3x² − 2x³ on a value clamped to [0, 1]; 0.5 maps to 0.5.
	 */
	private static double smoothStep(double value) {
		double clamped = Math.max(0.0, Math.min(1.0, value));
		return clamped * clamped * (3.0 - 2.0 * clamped);
	}

	/**
	 * Floor-based, so negative inputs also land in [0, 1).
	 */
	private static double fract(double value) {
		return value - Math.floor(value);
	}

	// Maps the top 53 bits of the hash to [0, 1).
	private static double unit(long hash) {
		return (hash >>> 11) * (1.0 / 9007199254740992.0);
	}

	// SplitMix64 finalizer.
	private static long mix64(long value) {
		value ^= value >>> 30;
		value *= 0xBF58476D1CE4E5B9L;
		value ^= value >>> 27;
		value *= 0x94D049BB133111EBL;
		value ^= value >>> 31;
		return value;
	}

	/**
	 * Evicts least recently accessed keys until the table is back at MAX_TRANSITIONS.
	 */
	private static void trim() {
		while (ACTIVE.size() > MAX_TRANSITIONS) {
			Iterator<Integer> iterator = ACTIVE.keySet().iterator();
			if (!iterator.hasNext()) {
				break;
			}
			iterator.next();
			iterator.remove();
		}
	}

	/**
	 * Shared by the emitter's centre and the particle's vortex, so both follow the same point.
	 */
	private static final class ResolvedAnchor {
		private final Entity entity;
		private final double centerOffsetX;
		private final double centerOffsetY;
		private final double centerOffsetZ;

		private ResolvedAnchor(Entity entity, double centerOffsetX, double centerOffsetY, double centerOffsetZ) {
			this.entity = entity;
			this.centerOffsetX = centerOffsetX;
			this.centerOffsetY = centerOffsetY;
			this.centerOffsetZ = centerOffsetZ;
		}
	}

	/**
	 * One tick's eligible player with its transition and age, gathered before the budget is split.
	 */
	private static final class EmissionTarget {
		private final AbstractClientPlayerEntity player;
		private final Transition transition;
		private final long elapsed;

		private EmissionTarget(AbstractClientPlayerEntity player, Transition transition, long elapsed) {
			this.player = player;
			this.transition = transition;
			this.elapsed = elapsed;
		}
	}

	private static final class Transition {
		private final int entityId;
		private final int destinationStage;
		private final SusanooType type;
		private final SusanooColorValue color;
		private final long visualSeed;
		private final long startTick;
		/**
		 * Fixed start angle derived from seed, entity id and stage, spreading spirals of different
		 * transitions around the circle.
		 */
		private final double phaseOffset;
		/**
		 * Starts at zero with each new Transition and only grows while the entry lives.
		 */
		private int sequence;

		private Transition(int entityId, int destinationStage, SusanooType type, SusanooColorValue color,
				long visualSeed, long startTick) {
			this.entityId = entityId;
			this.destinationStage = destinationStage;
			this.type = type;
			this.color = color;
			this.visualSeed = visualSeed;
			this.startTick = startTick;
			long phaseHash = mix64(visualSeed ^ entityId * 0xD1B54A32D192ED03L
					^ destinationStage * 0x9E3779B97F4A7C15L);
			this.phaseOffset = unit(phaseHash) * TWO_PI;
		}
	}
}
