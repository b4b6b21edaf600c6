/*
 * Scores a mission by multiplying the rank's base score by seven factors: category, outcome, party
 * size, personal repeats, a first-service bonus, village-wide volume of the definition, and a
 * clamped underpopulation bonus. The product is rounded and never negative. The outcome and repeat
 * tiers match the Ryo policy.
 */
package net.mcreator.iceeramen.systems.villagemissions;

/**
 * Bounded mission scoring policy with diminishing returns for personal
 * repetition and village-wide volume of the same definition.
 */
public final class VillageMissionScoring {
	private VillageMissionScoring() {
	}

	public static long calculatePoints(VillageMissionDefinition definition, VillageMissionTypes.Outcome outcome,
			int eligibleHumans, int personalRepeats, int villageDefinitionVolume, double underpopulationBonus) {
		double category = categoryMultiplier(definition.category);
		double outcomeMultiplier = outcome == VillageMissionTypes.Outcome.SUCCESS ? 1.0D
				: outcome == VillageMissionTypes.Outcome.PARTIAL ? 0.5D
				: outcome == VillageMissionTypes.Outcome.DRAW ? 0.35D : 0.0D;
		// Each extra human adds 0.08, capped at 0.32, which is reached at 5 humans; for example, 3
		// humans give 1.16.
		double party = 1.0D + Math.min(0.32D, Math.max(0, eligibleHumans - 1) * 0.08D);
		double repeat = personalRepeats <= 0 ? 1.0D : personalRepeats == 1 ? 0.65D
				: personalRepeats == 2 ? 0.35D : 0.15D;
		// A player's first completion of a definition earns a 1.1 bonus on top of the full repeat
		// factor.
		double firstService = personalRepeats <= 0 ? 1.1D : 1.0D;
		// Examples: 9 completions in the village keep 1.0, 15 give 0.75, 30 give 0.5, and 40 or
		// more give 0.25.
		double volume = villageDefinitionVolume < 10 ? 1.0D
				: villageDefinitionVolume < 20 ? 0.75D : villageDefinitionVolume < 40 ? 0.5D : 0.25D;
		// The bonus is clamped to the range 1.0 to 1.25, so values below 1 never reduce the score.
		double underdog = Math.max(1.0D, Math.min(1.25D, underpopulationBonus));
		return Math.max(0L, Math.round(definition.rank.baseScore
				* category * outcomeMultiplier * party * repeat * firstService * volume * underdog));
	}

	private static double categoryMultiplier(VillageMissionTypes.MissionCategory category) {
		// Categories not listed here use 1.0.
		switch (category) {
			case ESCORT:
			case DEFENSE:
			case CAPTURE:
				return 1.15D;
			case PVP:
			case INVASION:
				return 1.5D;
			default:
				return 1.0D;
		}
	}
}
