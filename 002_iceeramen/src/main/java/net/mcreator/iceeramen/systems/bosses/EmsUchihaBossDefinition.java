/*
 * Holds the fixed data of a six-phase boss and turns it into a template and a list of phase
 * objects. Parallel per-phase arrays, indexed by phase number minus one, supply thresholds,
 * Susanoo stages, form names, forge tiers and damage scales. createPhases combines them with
 * cumulative move loadouts once, during class initialization, into an unmodifiable list that
 * createTemplate and the phase lookups share. The other static helpers check a one-based phase
 * number and read the matching array entry. The damage helpers use the next phase's threshold to
 * cap a single hit at the phase boundary.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcDojutsuVisual;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;
import net.mcreator.iceeramen.systems.progression.SusanooType;

/**
 * Fixed definition of the Eternal Uchiha boss: its template, its six combat phases and the
 * per-phase thresholds, loadouts and Susanoo stages.
 */
public final class EmsUchihaBossDefinition {
	public static final String TEMPLATE_ID = "ems_uchiha_world_boss";
	public static final String SITE_AND_REWARD_ID = "ems_uchiha";
	public static final String DISPLAY_NAME = "Eternal Uchiha";
	public static final String SKIN_PATH =
			"textures/entity/shinobi_imported/sasukeshippuden.png";
	public static final String MAIN_HAND_ITEM_ID = "iceeramen:itachi_katana";
	public static final float MAIN_HAND_DROP_CHANCE = 0F;
	public static final int PHASE_COUNT = 6;
	public static final double HEALTH_BASE = 1024D;
	public static final double ATTACK_BASE = 18D;

	/**
	 * The combined speed is written out as a literal in MOVEMENT_SPEED, so changing this base or
	 * the multiplier does not change the speed the template and profile use.
	 */
	public static final double BASE_MOVEMENT_SPEED = 0.39D;
	public static final double MOVEMENT_SPEED_MULTIPLIER = 1.5D;
	/** Base movement speed times the multiplier. */
	public static final double MOVEMENT_SPEED = 0.585D;
	public static final float VISUAL_SCALE = 1.15F;
	public static final float COLLISION_SCALE = 1.15F;
	public static final SusanooType SUSANOO_TYPE = SusanooType.SASUKE;
	public static final int SUSANOO_COLOR_RGB = 0x713CFF;

	/**
	 * Fraction of maximum health at which each phase begins, falling two twelfths per phase: with
	 * 1024 maximum health, phase two starts at about 853.3 and phase six at about 170.7. Every
	 * per-phase array here must hold PHASE_COUNT entries, because createPhases indexes each one up
	 * to PHASE_COUNT - 1 during class initialization, and a shorter array fails there.
	 */
	private static final double[] PHASE_THRESHOLDS = new double[] {
			1D, 10D / 12D, 8D / 12D, 6D / 12D, 4D / 12D, 2D / 12D
	};
	/**
	 * Stage 0 means no Susanoo, and createPhases and both reduction helpers skip the Susanoo for
	 * it, so only phase one goes without one.
	 */
	private static final int[] SUSANOO_STAGES = new int[] {0, 1, 2, 3, 4, 5};
	private static final String[] PHASE_FORM_NAMES = new String[] {
			"Sharingan", "Mangekyo + Susanoo Ribcage", "Susanoo Skeleton",
			"Stage 3 Susanoo", "Complete Susanoo", "Full Susanoo"
	};
	private static final int[] KEKKEI_FORGE_TIERS = new int[] {0, 0, 0, 1, 2, 3};
	/**
	 * Passed to each phase's builder and returned by damageScaleForPhase, rising from 1 in phase
	 * one to 1.30 in phase six.
	 */
	private static final double[] PHASE_DAMAGE_SCALES = new double[] {
			1D, 1.05D, 1.10D, 1.15D, 1.20D, 1.30D
	};

	/** Every regular shinobi move available from the first action onward. */
	private static final String[] PHASE_ONE = new String[] {
			"melee",
			"fire_phoenix_flower",
			"fire_great_fireball",
			"fire_destroyer_flame",
			"water_release_shark_bullet",
			"water_release_water_dragon",
			"earth_release_earth_spikes",
			"earth_release_rock_armor",
			"lightning_release_lightning_ball",
			"lightning_release_static_force",
			"wind_release_vacuum_wave",
			"wind_release_breakthrough",
			"uchiha_sasuke_genjutsu",
			"uchiha_itachi_crow_genjutsu",
			"itachi_shackling_stakes",
			"sasuke_uchiha_chidori",
			"sasuke_uchiha_chidori_current",
			"sasuke_uchiha_chidori_spear",
			"sasuke_uchiha_kirin"
	};

	/**
	 * Each additions array is appended to the previous phase's loadout, so a phase keeps every
	 * earlier move: 19 moves in phase one, then 24, 28, 30 and 35.
	 */
	private static final String[] PHASE_TWO_ADDITIONS = new String[] {
			"ice_shattering_ice_spear",
			"ice_sword",
			"ice_demonic_ice_mirrors",
			"scorch_extremely_steaming_murder",
			"scorch_great_steaming_blast"
	};

	private static final String[] PHASE_THREE_ADDITIONS = new String[] {
			"boil_steam_explosion",
			"boil_skilled_mist",
			"lava_release_scorching_stream_rock",
			"lava_release_quicklime_congealing"
	};

	private static final String[] PHASE_FOUR_ADDITIONS = new String[] {
			"magnet_black_iron",
			"magnet_iron_sand_gathering_assault"
	};

	private static final String[] PHASE_FIVE_ADDITIONS = new String[] {
			"dust_primitive_world_cube",
			"dust_primitive_world_cylinder",
			"dust_primitive_world_drill",
			"itachi_amatersu_fireball",
			"sasuke_uchiha_flame_control"
	};

	/**
	 * Moves phase six adds on top of the phase-five loadout; currently none.
	 */
	private static final List<String> FUTURE_FULL_SUSANOO_MOVES =
			Collections.emptyList();

	/**
	 * Must stay below every array that createPhases reads, because static fields initialize in
	 * text order; moved above them, createPhases would see null arrays.
	 */
	private static final List<NpcCombatPhase> PHASES = createPhases();

	private EmsUchihaBossDefinition() {
	}

	/**
	 * Builds a new template on each call from the fixed combat profile and the shared phase list;
	 * the template's own loadout is the final phase's full 35-move list.
	 */
	public static ShinobiNpcTemplate createTemplate() {
		NpcCombatProfile profile = NpcCombatProfile
				.builder(NpcCombatProfile.Style.ALTERNATING, MOVEMENT_SPEED)
				.preferredRange(3.0D, 22.0D)
				.retreatInside(2.5D)
				.meleeWindow(28, 42)
				.rangedWindow(46, 66)
				.hopCooldown(18, 28)
				.signatureMoveWeightMultiplier(2.25D)
				.dustSpecialist()
				.build();
		String[] finalLoadout = PHASES.get(PHASE_COUNT - 1).getLoadout().toArray(new String[0]);
		return ShinobiNpcTemplate.builder(
						TEMPLATE_ID,
						DISPLAY_NAME,
						ShinobiRankTier.S,
						SKIN_PATH)
				.archetype(TEMPLATE_ID)
				.nature("fire", "water", "earth", "lightning", "wind")
				.kg("ice", "scorch", "boil", "lava", "magnet", "dust")
				.clan("uchiha")
				.loadout(finalLoadout)
				.stats(HEALTH_BASE, ATTACK_BASE, MOVEMENT_SPEED)
				.dojutsuVisual(ShinobiNpcDojutsuVisual.BASE_SHARINGAN)
				.combatProfile(profile)
				.combatPhases(PHASES.toArray(new NpcCombatPhase[0]))
				.scales(VISUAL_SCALE, COLLISION_SCALE)
				.storyBoss()
				.bossBar(DISPLAY_NAME)
				.inactiveForSpawning()
				.build();
	}

	/**
	 * Returns the shared unmodifiable list, so callers cannot add or remove phases.
	 */
	public static List<NpcCombatPhase> phases() {
		return PHASES;
	}

	/**
	 * Per-phase lookups validate first, so a bad number fails with IllegalArgumentException rather
	 * than an array index error.
	 */
	public static NpcCombatPhase phase(int phaseNumber) {
		requirePhaseNumber(phaseNumber);
		return PHASES.get(phaseNumber - 1);
	}

	public static double phaseThreshold(int phaseNumber) {
		requirePhaseNumber(phaseNumber);
		return PHASE_THRESHOLDS[phaseNumber - 1];
	}

	/**
	 * Clamps a hit so one impact cannot skip past the next authored HP boundary.
	 *
	 * @param currentPhase the one-based phase whose threshold prevents further damage
	 * @param currentHealth current health before the hit
	 * @param maximumHealth maximum health
	 * @param requestedDamage amount the source would remove
	 * @return the non-negative amount that may be applied
	 */
	public static double clampDamageToNextPhase(
			int currentPhase,
			double currentHealth,
			double maximumHealth,
			double requestedDamage) {
		requirePhaseNumber(currentPhase);
		// Non-finite or out-of-range health and damage yield zero instead of throwing, unlike an
		// invalid phase number.
		if (!Double.isFinite(currentHealth) || !Double.isFinite(maximumHealth)
				|| !Double.isFinite(requestedDamage) || currentHealth < 0D
				|| maximumHealth <= 0D || requestedDamage <= 0D) {
			return 0D;
		}
		// The last phase has no lower boundary, so the hit is only capped at the remaining health.
		if (currentPhase >= PHASE_COUNT) {
			return Math.min(requestedDamage, currentHealth);
		}

		// Round down when comparing with Minecraft's float health so a computed floor cannot
		// overshoot the boundary by one floating-point ulp and re-enter the lower phase by one.
		double nextPhaseHealth = Math.nextDown((float) (maximumHealth * PHASE_THRESHOLDS[currentPhase]));
		// PHASE_THRESHOLDS[currentPhase] is the next phase's threshold because the array is
		// zero-based. For phase 1 at 1024 of 1024 health, a 500 hit becomes about 170.67 and
		// leaves health just under 853.33; if health already sits at or below that floor, the
		// result is clamped to zero.
		return Math.max(0D, Math.min(requestedDamage, currentHealth - nextPhaseHealth));
	}

	/**
	 * Returns the health just below the threshold at which the next boss phase begins.
	 */
	public static float nextPhaseBoundaryHealth(int currentPhase, float maximumHealth) {
		requirePhaseNumber(currentPhase);
		// The final phase and invalid maximum health both return 0, so no boundary above zero
		// health is reported.
		if (!Float.isFinite(maximumHealth) || maximumHealth <= 0F || currentPhase >= PHASE_COUNT) {
			return 0F;
		}
		// Phase three with 20 maximum health reads the 0.5 threshold and returns the float just
		// below 10.
		return Math.nextDown((float) (maximumHealth * PHASE_THRESHOLDS[currentPhase]));
	}

	public static int susanooStageForPhase(int phaseNumber) {
		requirePhaseNumber(phaseNumber);
		return SUSANOO_STAGES[phaseNumber - 1];
	}

	public static double susanooDamageReductionForPhase(int phaseNumber) {
		// Stage 0 returns no reduction without calling SusanooModeSystem.
		int stage = susanooStageForPhase(phaseNumber);
		return stage == 0
				? 0D
				: SusanooModeSystem.damageReductionForStage(stage);
	}

	/**
	 * Applies the Susanoo damage reduction of the phase's stage. Phases without a Susanoo
	 * return the validated damage unchanged.
	 */
	public static float applySusanooDamageReduction(float incomingDamage, int phaseNumber) {
		int stage = susanooStageForPhase(phaseNumber);
		if (stage == 0) {
			// Only this branch checks the damage here; for stages above 0 the value goes to
			// SusanooModeSystem unchecked by this method.
			if (!Float.isFinite(incomingDamage) || incomingDamage < 0F) {
				throw new IllegalArgumentException(
						"EMS Susanoo damage must be finite and non-negative.");
			}
			return incomingDamage;
		}
		return SusanooModeSystem.applyDamageReduction(incomingDamage, stage);
	}

	public static int kekkeiForgeTierForPhase(int phaseNumber) {
		requirePhaseNumber(phaseNumber);
		return KEKKEI_FORGE_TIERS[phaseNumber - 1];
	}

	public static double damageScaleForPhase(int phaseNumber) {
		requirePhaseNumber(phaseNumber);
		return PHASE_DAMAGE_SCALES[phaseNumber - 1];
	}

	public static List<String> loadoutForPhase(int phaseNumber) {
		return phase(phaseNumber).getLoadout();
	}

	public static List<String> futureFullSusanooMoves() {
		return FUTURE_FULL_SUSANOO_MOVES;
	}

	private static List<NpcCombatPhase> createPhases() {
		List<NpcCombatPhase> phases = new ArrayList<>();
		// Starting from an empty array gives phase one its own copy instead of passing PHASE_ONE
		// itself.
		String[] one = append(new String[0], PHASE_ONE);
		String[] two = append(one, PHASE_TWO_ADDITIONS);
		String[] three = append(two, PHASE_THREE_ADDITIONS);
		String[] four = append(three, PHASE_FOUR_ADDITIONS);
		String[] five = append(four, PHASE_FIVE_ADDITIONS);
		// The future list is empty, so phase six's loadout equals phase five's.
		String[] six = append(five, FUTURE_FULL_SUSANOO_MOVES.toArray(new String[0]));
		// Rows follow phase order, and each row names only moves present in that phase's loadout.
		String[][] loadouts = new String[][] {one, two, three, four, five, six};
		String[][] signatures = new String[][] {
				{"uchiha_sasuke_genjutsu", "uchiha_itachi_crow_genjutsu"},
				{"ice_demonic_ice_mirrors", "scorch_great_steaming_blast"},
				{"boil_skilled_mist", "lava_release_scorching_stream_rock"},
				{"magnet_black_iron", "magnet_iron_sand_gathering_assault"},
				{
						"dust_primitive_world_drill",
						"itachi_amatersu_fireball",
						"sasuke_uchiha_flame_control"
				},
				{"dust_primitive_world_drill", "sasuke_uchiha_flame_control"}
		};

		for (int index = 0; index < PHASE_COUNT; index++) {
			int phaseNumber = index + 1;
			// Timing factors fall by 0.055 and 0.045 per phase, from 1 and 1 in phase one to 0.725
			// and 0.775 in phase six. The display name joins the Roman numeral and form name, for
			// example "Phase III - Stage 3 Susanoo".
			NpcCombatPhase.Builder builder = NpcCombatPhase
					.builder(
							phaseNumber,
							"Phase " + roman(phaseNumber) + " - " + PHASE_FORM_NAMES[index],
							PHASE_THRESHOLDS[index])
					.loadout(loadouts[index])
					.signatureMoves(signatures[index])
					.timing(1D - index * 0.055D, 1D - index * 0.045D)
					.damageScale(PHASE_DAMAGE_SCALES[index])
					.visual(
							SKIN_PATH,
							phaseNumber == 1
									? ShinobiNpcDojutsuVisual.BASE_SHARINGAN
									: ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO)
					.kekkeiForgeTier(KEKKEI_FORGE_TIERS[index]);
			// Every phase after the first uses the same Susanoo type and colour with its own
			// stage.
			if (SUSANOO_STAGES[index] > 0) {
				builder.susanoo(SUSANOO_STAGES[index], SUSANOO_TYPE, SUSANOO_COLOR_RGB);
			}
			phases.add(builder.build());
		}
		return Collections.unmodifiableList(phases);
	}

	private static String[] append(String[] existing, String[] additions) {
		// Always builds a new array, so a later append never changes an earlier phase's array.
		String[] result = Arrays.copyOf(existing, existing.length + additions.length);
		System.arraycopy(additions, 0, result, existing.length, additions.length);
		return result;
	}

	private static void requirePhaseNumber(int phaseNumber) {
		if (phaseNumber < 1 || phaseNumber > PHASE_COUNT) {
			throw new IllegalArgumentException(
					"EMS Uchiha phase must be between one and six.");
		}
	}

	/**
	 * Covers only phases one to six; both callers pass numbers already limited to that range.
	 */
	private static String roman(int phaseNumber) {
		return new String[] {"I", "II", "III", "IV", "V", "VI"}[phaseNumber - 1];
	}
}
