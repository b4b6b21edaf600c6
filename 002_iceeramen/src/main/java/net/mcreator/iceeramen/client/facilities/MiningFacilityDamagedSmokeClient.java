/*
 * Each client tick, scans loaded tile entities for initialized, non-quarantined mining facilities
 * and emits particles around those awaiting repair within 72 blocks. A map kept across ticks holds
 * each facility's last repair flag and generation; entering repair, or a new generation, triggers
 * a one-time 30-particle burst. Ongoing emissions are staggered to one tick in five per facility,
 * with fewer particles beyond 40 blocks. Positions come from fixed model points rotated by facing,
 * and variation comes from a hash of the inputs. Nothing runs until register is called; clear
 * resets the observations.
 */
package net.mcreator.iceeramen.client.facilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityDomainState;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityTileEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public final class MiningFacilityDamagedSmokeClient {
	/**
	 * Makes repeated register calls subscribe the class to the Forge bus only once, even across
	 * threads.
	 */
	private static final AtomicBoolean REGISTERED = new AtomicBoolean();
	private static final int EMISSION_PERIOD_TICKS = 5;
	private static final int NEAR_PARTICLES_PER_EMISSION = 4;
	private static final int FAR_PARTICLES_PER_EMISSION = 2;
	private static final int BURST_PARTICLE_COUNT = 30;
	/**
	 * Squared radii are compared with the squared distance from the block center, so no square
	 * root is taken.
	 */
	private static final double NEAR_DISTANCE_SQUARED = 40.0 * 40.0;
	private static final double MAX_DISTANCE_SQUARED = 72.0 * 72.0;
	private static final double MODEL_CENTER_Y = -0.016275566071271896;
	private static final double MODEL_SCALE = 1.4;
	/**
	 * Six model-space points that attachmentPoint scales, rotates and places around the block;
	 * valid indices are 0 to 5.
	 */
	private static final double[][] SOURCE_ATTACHMENT_POINTS = {
			{-1.5, 1.9, -2.5}, {0.0, 2.3, -1.1}, {1.75, 1.7, 0.8},
			{3.1, 2.05, -0.2}, {-0.7, 1.4, 2.3}, {1.0, 2.4, 3.2}
	};
	/**
	 * Last repair flag and generation seen per facility, compared against the next tick's state to
	 * detect entry into repair.
	 */
	private static final Map<UUID, ObservedRepairState> OBSERVED_REPAIR_STATES = new HashMap<>();

	private MiningFacilityDamagedSmokeClient() {
	}

	public static void register() {
		if (REGISTERED.compareAndSet(false, true))
			MinecraftForge.EVENT_BUS.register(MiningFacilityDamagedSmokeClient.class);
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		// Skips the whole tick, leaving the observed map untouched, when the client or either read
		// field is null or the final check fails.
		if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null
				|| !minecraft.field_71439_g.func_70089_S())
			return;
		long gameTick = minecraft.field_71441_e.func_82737_E();
		Set<UUID> loadedFacilityIds = new HashSet<>();
		for (TileEntity loaded : minecraft.field_71441_e.field_147482_g) {
			if (!(loaded instanceof MiningFacilityTileEntity))
				continue;
			MiningFacilityTileEntity tile = (MiningFacilityTileEntity) loaded;
			if (!tile.isInitialized() || tile.isQuarantined() || tile.getFacilityId() == null)
				continue;
			MiningFacilityDomainState state = tile.snapshot();
			if (state == null)
				continue;
			UUID facilityId = tile.getFacilityId();
			loadedFacilityIds.add(facilityId);
			long repairGeneration = state.getAwaitingRepairGeneration();
			// put stores the current state and returns the earlier one, so previous is null on a
			// facility's first sighting.
			ObservedRepairState previous = OBSERVED_REPAIR_STATES.put(
					facilityId, new ObservedRepairState(state.isAwaitingRepair(), repairGeneration));
			double distanceSquared = minecraft.field_71439_g.func_70092_e(
					tile.func_174877_v().func_177958_n() + 0.5,
					tile.func_174877_v().func_177956_o() + 0.5,
					tile.func_174877_v().func_177952_p() + 0.5);
			// Seen last tick not awaiting and now awaiting gives a burst, as does staying in
			// repair while the generation goes from 4 to 5. A first sighting while already
			// awaiting gives none.
			boolean enteredRepair = isInitialBurstTransition(
					previous != null,
					previous != null && previous.awaitingRepair,
					previous == null ? -1L : previous.repairGeneration,
					state.isAwaitingRepair(),
					repairGeneration);
			if (enteredRepair && distanceSquared <= MAX_DISTANCE_SQUARED)
				emitInitialBurst(minecraft, tile, gameTick);
			if (!state.isAwaitingRepair() || distanceSquared > MAX_DISTANCE_SQUARED)
				continue;
			// A hash of -7 gives floorMod 3, so that facility emits on ticks 3, 8, 13 and so on.
			int schedule = Math.floorMod(facilityId.hashCode(), EMISSION_PERIOD_TICKS);
			if (Math.floorMod(gameTick, (long) EMISSION_PERIOD_TICKS) != schedule)
				continue;
			// With step 2 over six points, start 1 gives points 1, 3, 5, 1 for four near particles
			// or 1, 3 for two far ones.
			int startIndex = Math.floorMod((int) (gameTick / EMISSION_PERIOD_TICKS) + facilityId.hashCode(),
					SOURCE_ATTACHMENT_POINTS.length);
			int particleCount = distanceSquared <= NEAR_DISTANCE_SQUARED
					? NEAR_PARTICLES_PER_EMISSION : FAR_PARTICLES_PER_EMISSION;
			for (int offset = 0; offset < particleCount; offset++) {
				int pointIndex = Math.floorMod(startIndex + offset * 2, SOURCE_ATTACHMENT_POINTS.length);
				emitPersistentParticle(minecraft, tile, gameTick, pointIndex, offset);
			}
		}
		// Forgets facilities not seen this tick, so one that returns counts as a first sighting
		// and gets no burst.
		OBSERVED_REPAIR_STATES.keySet().retainAll(loadedFacilityIds);
	}

	private static void emitPersistentParticle(Minecraft minecraft, MiningFacilityTileEntity tile,
			long gameTick, int pointIndex, int emissionIndex) {
		Vector3d point = attachmentPoint(tile.func_174877_v(), tile.getFacing(), pointIndex);
		int hash = mixedHash(tile.getFacilityId(), gameTick, pointIndex, emissionIndex);
		// Each 4-bit field minus 7 spans -7 to 8, so drift runs -0.0119 to 0.0136 and jitter runs
		// -0.126 to 0.144 blocks.
		double driftX = (((hash >>> 4) & 15) - 7) * 0.0017;
		double driftZ = (((hash >>> 10) & 15) - 7) * 0.0017;
		double jitterX = (((hash >>> 16) & 15) - 7) * 0.018;
		double jitterZ = (((hash >>> 22) & 15) - 7) * 0.018;
		// Residue 0 picks the first type, 1 or 2 the second and 3 or 4 the third.
		switch (Math.floorMod(hash, 5)) {
		case 0:
			minecraft.field_71441_e.func_195594_a(ParticleTypes.field_197594_E,
					point.field_72450_a + jitterX, point.field_72448_b, point.field_72449_c + jitterZ,
					driftX, 0.025, driftZ);
			break;
		case 1:
		case 2:
			minecraft.field_71441_e.func_195594_a(ParticleTypes.field_197601_L,
					point.field_72450_a + jitterX, point.field_72448_b, point.field_72449_c + jitterZ,
					driftX, 0.022, driftZ);
			break;
		default:
			minecraft.field_71441_e.func_195594_a(ParticleTypes.field_218417_ae,
					point.field_72450_a + jitterX, point.field_72448_b, point.field_72449_c + jitterZ,
					driftX, 0.014, driftZ);
			break;
		}
	}

	/**
	 * Cycles the six points in turn, so index 7 uses point 1. Multiples of 4 take the first type,
	 * other multiples of 3 the second and the rest the third, so 0 and 12 are first and 3, 6 and 9
	 * are second.
	 */
	private static void emitInitialBurst(Minecraft minecraft, MiningFacilityTileEntity tile, long gameTick) {
		for (int index = 0; index < BURST_PARTICLE_COUNT; index++) {
			int pointIndex = index % SOURCE_ATTACHMENT_POINTS.length;
			Vector3d point = attachmentPoint(tile.func_174877_v(), tile.getFacing(), pointIndex);
			int hash = mixedHash(tile.getFacilityId(), gameTick, pointIndex, index);
			double spreadX = (((hash >>> 3) & 31) - 15) * 0.011;
			// Upward speed spans 0.035 to 0.08, so every burst particle rises.
			double spreadY = 0.035 + ((hash >>> 9) & 15) * 0.003;
			double spreadZ = (((hash >>> 14) & 31) - 15) * 0.011;
			double jitterX = (((hash >>> 20) & 15) - 7) * 0.026;
			double jitterY = ((hash >>> 25) & 7) * 0.015;
			double jitterZ = (((hash >>> 28) & 15) - 7) * 0.026;
			minecraft.field_71441_e.func_195594_a(
					index % 4 == 0 ? ParticleTypes.field_218417_ae
							: index % 3 == 0 ? ParticleTypes.field_197601_L : ParticleTypes.field_197594_E,
					point.field_72450_a + jitterX, point.field_72448_b + jitterY, point.field_72449_c + jitterZ,
					spreadX, spreadY, spreadZ);
		}
	}

	/**
	 * Combines id, folded tick, point and index by multiplying by 31, then mixes with xor-shifts
	 * and a multiply so nearby inputs give unrelated bits. A null id counts as 0.
	 */
	private static int mixedHash(UUID facilityId, long gameTick, int pointIndex, int emissionIndex) {
		int value = facilityId == null ? 0 : facilityId.hashCode();
		value = 31 * value + (int) (gameTick ^ (gameTick >>> 32));
		value = 31 * value + pointIndex;
		value = 31 * value + emissionIndex;
		value ^= value >>> 16;
		value *= 0x7FEB352D;
		value ^= value >>> 15;
		return value;
	}

	/**
	 * Afterwards every facility's next sighting is a first one and triggers no burst.
	 */
	public static void clear() {
		OBSERVED_REPAIR_STATES.clear();
	}

	static int attachmentPointCount() {
		return SOURCE_ATTACHMENT_POINTS.length;
	}

	static int emissionPeriodTicks() {
		return EMISSION_PERIOD_TICKS;
	}

	static int nearParticlesPerEmission() {
		return NEAR_PARTICLES_PER_EMISSION;
	}

	static int burstParticleCount() {
		return BURST_PARTICLE_COUNT;
	}

	static boolean isInitialBurstTransition(boolean previouslyObserved, boolean previouslyAwaitingRepair,
			long previousRepairGeneration, boolean awaitingRepair, long repairGeneration) {
		// True only when the facility was seen before, now awaits repair, and either was not
		// awaiting or its generation changed.
		return previouslyObserved && awaitingRepair
				&& (!previouslyAwaitingRepair || previousRepairGeneration != repairGeneration);
	}

	/**
	 * Shifts each point by -0.5 and scales by 1.4, rotates by facing, then adds the block center.
	 * Point {0.0, 2.3, -1.1} facing EAST gives local (-0.7, -2.24), rotated to (2.24, -0.7).
	 */
	public static Vector3d attachmentPoint(BlockPos root, Direction facing, int pointIndex) {
		// A null root or facing, a facing that fails the axis check, or an index outside 0 to 5
		// throws IllegalArgumentException.
		if (root == null || facing == null || !facing.func_176740_k().func_176722_c())
			throw new IllegalArgumentException("Damaged facility smoke requires a root and horizontal facing.");
		if (pointIndex < 0 || pointIndex >= SOURCE_ATTACHMENT_POINTS.length)
			throw new IllegalArgumentException("Damaged facility smoke point is outside its authored range.");
		double[] source = SOURCE_ATTACHMENT_POINTS[pointIndex];
		double localX = (source[0] - 0.5) * MODEL_SCALE;
		double localZ = (source[2] - 0.5) * MODEL_SCALE;
		double[] rotated = rotate(localX, localZ, facing);
		double y = (source[1] - MODEL_CENTER_Y) * MODEL_SCALE;
		return new Vector3d(root.func_177958_n() + 0.5 + rotated[0], root.func_177956_o() + y,
				root.func_177952_p() + 0.5 + rotated[1]);
	}

	/**
	 * Quarter turns in the XZ plane; NORTH falls through to the identity case.
	 */
	private static double[] rotate(double x, double z, Direction facing) {
		switch (facing) {
		case EAST:
			return new double[] { -z, x };
		case SOUTH:
			return new double[] { -x, -z };
		case WEST:
			return new double[] { z, -x };
		default:
			return new double[] { x, z };
		}
	}

	private static final class ObservedRepairState {
		private final boolean awaitingRepair;
		private final long repairGeneration;

		private ObservedRepairState(boolean awaitingRepair, long repairGeneration) {
			this.awaitingRepair = awaitingRepair;
			this.repairGeneration = repairGeneration;
		}
	}
}
