/*
 * Holds one four-slot array per combat value and exposes a getter for each, indexed by upgrade
 * tier. Every getter passes its tier through tier(), which throws for anything outside 0 to 3,
 * before indexing. Tier 0 slots usually take the untiered constants from the jutsu entity classes,
 * so unforged and forged values are read from one place. One extra check,
 * isScorchingStreamRockImpactRadius, matches a received radius against the rock's explosion radius
 * or its ground radii.
 */
package net.mcreator.iceeramen.systems.jutsu;

/**
 * Per-tier combat values of the six Kekkei Forge moves, indexed by upgrade tier 0..3. The jutsu
 * entities read them at runtime and the forge catalogue reads them for its previews, so both
 * always show the same numbers. Tier 0 is the unforged move.
 */
public final class KekkeiJutsuCombatProfiles {
	/**
	 * Tier 0 is twice ICE_SPEAR_RADIUS, a diameter; forged tiers widen by 4 blocks each: 10, 14,
	 * 18.
	 */
	private static final double[] ICE_SPEAR_FIELD_WIDTH = {IceJutsuEntities.ICE_SPEAR_RADIUS * 2.0D, 10.0D, 14.0D, 18.0D};
	private static final int[] ICE_SPEAR_FIELD_SPIKES = {58, 72, 88, 104};
	/**
	 * Tier 0 is 0 here and in the status, movement and fatigue arrays, so the unforged spear adds
	 * none of these effects.
	 */
	private static final float[] ICE_SPEAR_DAMAGE = {0.0F, 18.0F, 26.0F, 34.0F};
	private static final int[] ICE_SPEAR_STATUS_TICKS = {0, 40, 60, 80};
	private static final double[] ICE_SPEAR_MOVEMENT_REDUCTION = {0.0D, 0.25D, 0.35D, 0.45D};
	/**
	 * Amplifier 0 at tier 1 still differs from tier 0, whose status duration is 0 ticks.
	 */
	private static final int[] ICE_SPEAR_FATIGUE_AMPLIFIER = {0, 0, 1, 2};

	private static final double[] STEAMING_MURDER_RANGE = {ScorchJutsuEntities.EXTREMELY_STEAMING_MURDER_ATTACK_RANGE, 10.0D, 12.0D, 14.0D};
	/**
	 * 20 more ticks per tier: 40 at tier 0 up to 100 at tier 3.
	 */
	private static final int[] STEAMING_MURDER_DURATION_TICKS = {40, 60, 80, 100};
	/**
	 * Tiers 1 to 3 share one upgraded cap, so forging past tier 1 leaves the cap unchanged.
	 */
	private static final float[] STEAMING_MURDER_DAMAGE_CAP = {ScorchJutsuEntities.EXTREMELY_STEAMING_MURDER_MAX_ORB_DAMAGE,
			ScorchJutsuEntities.EXTREMELY_STEAMING_MURDER_MAX_UPGRADED_ORB_DAMAGE,
			ScorchJutsuEntities.EXTREMELY_STEAMING_MURDER_MAX_UPGRADED_ORB_DAMAGE,
			ScorchJutsuEntities.EXTREMELY_STEAMING_MURDER_MAX_UPGRADED_ORB_DAMAGE};

	// Tier 1 fires six small fast rocks every 4 ticks over 40 ticks, tier 2 one large slow rock,
	// tier 3 eight rocks every 20 ticks over 140 ticks.
	private static final int[] STREAM_ROCK_MAX_ROCKS = {LavaJutsuEntities.SCORCHING_STREAM_ROCK_MAX_ROCKS,
			LavaJutsuEntities.SCORCHING_STREAM_ROCK_TIER_ONE_MAX_ROCKS, LavaJutsuEntities.SCORCHING_STREAM_ROCK_TIER_TWO_MAX_ROCKS,
			LavaJutsuEntities.SCORCHING_STREAM_ROCK_TIER_THREE_MAX_ROCKS};
	/**
	 * Tiers 0, 2 and 3 use the base interval; only tier 1 fires faster.
	 */
	private static final int[] STREAM_ROCK_INTERVAL_TICKS = {LavaJutsuEntities.SCORCHING_STREAM_ROCK_INTERVAL_TICKS,
			LavaJutsuEntities.SCORCHING_STREAM_ROCK_TIER_ONE_INTERVAL_TICKS, LavaJutsuEntities.SCORCHING_STREAM_ROCK_INTERVAL_TICKS,
			LavaJutsuEntities.SCORCHING_STREAM_ROCK_INTERVAL_TICKS};
	/**
	 * Tiers 0 and 2 share the base channel time; tiers 1 and 3 have their own.
	 */
	private static final int[] STREAM_ROCK_CHANNEL_TICKS = {LavaJutsuEntities.SCORCHING_STREAM_ROCK_MAX_CHANNEL_TICKS,
			LavaJutsuEntities.SCORCHING_STREAM_ROCK_TIER_ONE_CHANNEL_TICKS, LavaJutsuEntities.SCORCHING_STREAM_ROCK_MAX_CHANNEL_TICKS,
			LavaJutsuEntities.SCORCHING_STREAM_ROCK_TIER_THREE_CHANNEL_TICKS};
	/**
	 * 1.0 at tiers 0 and 3 leaves rock speed, and below scale, unchanged.
	 */
	private static final double[] STREAM_ROCK_SPEED_MULTIPLIER = {1.0D, LavaJutsuEntities.SCORCHING_STREAM_ROCK_TIER_ONE_SPEED_MULTIPLIER,
			LavaJutsuEntities.SCORCHING_STREAM_ROCK_TIER_TWO_SPEED_MULTIPLIER, 1.0D};
	private static final float[] STREAM_ROCK_SCALE_MULTIPLIER = {1.0F, LavaJutsuEntities.SCORCHING_STREAM_ROCK_TIER_ONE_SCALE_MULTIPLIER,
			LavaJutsuEntities.SCORCHING_STREAM_ROCK_TIER_TWO_SCALE_MULTIPLIER, 1.0F};
	// Tier 1 rocks burst on landing, so they never pulse on the ground. The others pulse on
	// landing and every 20 grounded ticks: 6 pulses over 120 ticks, one more over tier 3's 140.
	private static final int[] STREAM_ROCK_GROUND_PULSES = {6, 0, 6, 6 + LavaJutsuEntities.SCORCHING_STREAM_ROCK_TIER_THREE_EXTRA_PULSES};
	/**
	 * Three entries, not four; no getter indexes this array by tier, and it is read only by the
	 * loop in isScorchingStreamRockImpactRadius.
	 */
	private static final double[] STREAM_ROCK_GROUND_RADIUS = {LavaJutsuEntities.SCORCHING_STREAM_ROCK_GROUND_ERUPTION_RADIUS,
			LavaJutsuEntities.SCORCHING_STREAM_ROCK_TIER_TWO_GROUND_RADIUS, LavaJutsuEntities.SCORCHING_STREAM_ROCK_TIER_THREE_GROUND_RADIUS};

	/**
	 * Tier 0 has a zero chain radius and, next, zero additional targets, so the unforged move does
	 * not chain.
	 */
	private static final double[] BLACK_IRON_CHAIN_RADIUS = {0.0D, MagnetJutsuEntities.BLACK_IRON_TIER_ONE_CHAIN_RADIUS,
			MagnetJutsuEntities.BLACK_IRON_TIER_TWO_CHAIN_RADIUS, MagnetJutsuEntities.BLACK_IRON_TIER_THREE_CHAIN_RADIUS};
	private static final int[] BLACK_IRON_ADDITIONAL_TARGETS = {0, MagnetJutsuEntities.BLACK_IRON_TIER_ONE_ADDITIONAL_TARGETS,
			MagnetJutsuEntities.BLACK_IRON_TIER_TWO_ADDITIONAL_TARGETS, MagnetJutsuEntities.BLACK_IRON_TIER_THREE_ADDITIONAL_TARGETS};

	// Tier 0 is the untiered beam's first-phase hit.
	private static final float[] DUST_CYLINDER_DAMAGE = {KekkeiJutsuEntities.DUST_BEAM_PHASE_ONE_DAMAGE,
			KekkeiJutsuEntities.DUST_BEAM_TIER_ONE_DAMAGE, KekkeiJutsuEntities.DUST_BEAM_TIER_TWO_DAMAGE,
			KekkeiJutsuEntities.DUST_BEAM_TIER_THREE_DAMAGE};
	/**
	 * Components run 1, 1, 2, 3, so tiers 0 and 1 fire one cylinder, and tier 1 differs by damage
	 * only.
	 */
	private static final int[] DUST_CYLINDER_COMPONENTS = {1, 1, 2, 3};
	/**
	 * Tiers 0 and 1 share the base beam radius.
	 */
	private static final double[] DUST_CYLINDER_RADIUS = {KekkeiJutsuEntities.DUST_BEAM_RADIUS, KekkeiJutsuEntities.DUST_BEAM_RADIUS,
			KekkeiJutsuEntities.DUST_TIER_TWO_BEAM_RADIUS, KekkeiJutsuEntities.DUST_TIER_THREE_BEAM_RADIUS};
	/**
	 * Tenths of a clash point per correct input; 20 is the unforged baseline.
	 */
	private static final int[] DUST_CORRECT_INPUT_TENTHS = {20, 24, 28, 35};

	private KekkeiJutsuCombatProfiles() {
	}

	public static double iceSpearFieldWidth(int tier) {
		return ICE_SPEAR_FIELD_WIDTH[tier(tier)];
	}

	public static int iceSpearFieldSpikeCount(int tier) {
		return ICE_SPEAR_FIELD_SPIKES[tier(tier)];
	}

	public static float iceSpearDamage(int tier) {
		return ICE_SPEAR_DAMAGE[tier(tier)];
	}

	public static int iceSpearStatusDurationTicks(int tier) {
		return ICE_SPEAR_STATUS_TICKS[tier(tier)];
	}

	public static double iceSpearMovementReduction(int tier) {
		return ICE_SPEAR_MOVEMENT_REDUCTION[tier(tier)];
	}

	public static int iceSpearMiningFatigueAmplifier(int tier) {
		return ICE_SPEAR_FATIGUE_AMPLIFIER[tier(tier)];
	}

	public static double extremelySteamingMurderRange(int tier) {
		return STEAMING_MURDER_RANGE[tier(tier)];
	}

	public static int extremelySteamingMurderDurationTicks(int tier) {
		return STEAMING_MURDER_DURATION_TICKS[tier(tier)];
	}

	public static float extremelySteamingMurderDamageCap(int tier) {
		return STEAMING_MURDER_DAMAGE_CAP[tier(tier)];
	}

	public static int scorchingStreamRockMaximumRocks(int tier) {
		return STREAM_ROCK_MAX_ROCKS[tier(tier)];
	}

	public static int scorchingStreamRockIntervalTicks(int tier) {
		return STREAM_ROCK_INTERVAL_TICKS[tier(tier)];
	}

	public static int scorchingStreamRockMaximumChannelTicks(int tier) {
		return STREAM_ROCK_CHANNEL_TICKS[tier(tier)];
	}

	public static double scorchingStreamRockSpeedMultiplier(int tier) {
		return STREAM_ROCK_SPEED_MULTIPLIER[tier(tier)];
	}

	public static float scorchingStreamRockScaleMultiplier(int tier) {
		return STREAM_ROCK_SCALE_MULTIPLIER[tier(tier)];
	}

	public static int scorchingStreamRockGroundPulseCount(int tier) {
		return STREAM_ROCK_GROUND_PULSES[tier(tier)];
	}

	/**
	 * An explosion is always as wide as the rock's area of effect; a ground eruption has one of the
	 * tier radii. Any other radius is one no server sends.
	 */
	public static boolean isScorchingStreamRockImpactRadius(float radius, int impactType) {
		// Any impact type other than explosion or ground eruption falls through to false.
		if (impactType == LavaJutsuEntities.IMPACT_TYPE_EXPLOSION) {
			// Both sides are floats, so a radius sent as the float of the constant matches
			// exactly; the constant is cast the same way before comparing.
			return radius == (float) LavaJutsuEntities.SCORCHING_STREAM_ROCK_AOE_RADIUS;
		}
		if (impactType == LavaJutsuEntities.IMPACT_TYPE_GROUND_ERUPTION) {
			// A match on any of the three ground radii is accepted, without checking which tier
			// sent it.
			for (double groundRadius : STREAM_ROCK_GROUND_RADIUS) {
				if (radius == (float) groundRadius) {
					return true;
				}
			}
		}
		return false;
	}

	public static double blackIronChainRadius(int tier) {
		return BLACK_IRON_CHAIN_RADIUS[tier(tier)];
	}

	public static int blackIronAdditionalTargetLimit(int tier) {
		return BLACK_IRON_ADDITIONAL_TARGETS[tier(tier)];
	}

	public static float dustCylinderDamagePerHit(int tier) {
		return DUST_CYLINDER_DAMAGE[tier(tier)];
	}

	public static int dustCylinderComponentCount(int tier) {
		return DUST_CYLINDER_COMPONENTS[tier(tier)];
	}

	public static double dustCylinderComponentRadius(int tier) {
		return DUST_CYLINDER_RADIUS[tier(tier)];
	}

	/**
	 * Divide by ten for points: tier 3 gives 35, so 3.5 points per correct input, 1.75 times the
	 * baseline of 2.0.
	 */
	public static int dustCorrectInputScoreTenths(int tier) {
		return DUST_CORRECT_INPUT_TENTHS[tier(tier)];
	}

	/**
	 * The only range check; every getter relies on it, so an out-of-range tier throws here instead
	 * of causing an array index error.
	 */
	private static int tier(int tier) {
		if (tier < 0 || tier > 3) {
			throw new IllegalArgumentException("Kekkei Jutsu upgrade tier must be between 0 and 3: " + tier + ".");
		}
		return tier;
	}
}
