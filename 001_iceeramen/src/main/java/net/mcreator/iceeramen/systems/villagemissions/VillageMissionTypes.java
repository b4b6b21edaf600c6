/*
 * Shared enums for the village mission system: the villages, ranks carrying their level and reward
 * figures, and the scopes, categories, objective kinds, states and outcomes that missions and
 * participants use.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.Locale;

public final class VillageMissionTypes {
	private VillageMissionTypes() {}
	public enum VillageId {
		LEAF, SAND, STONE, CLOUD, MIST, RAIN;
		/**
		 * Capitalizes only the first letter, e.g. CLOUD gives "Cloud".
		 */
		public String displayName() {
			return name().substring(0, 1) + name().substring(1).toLowerCase(Locale.ROOT);
		}
		/**
		 * Trims and upper-cases before lookup, so " mist " yields MIST; null or an unknown name
		 * such as "wind" yields null instead of throwing.
		 */
		public static VillageId parse(String value) {
			if (value == null) return null;
			try { return VillageId.valueOf(value.trim().toUpperCase(Locale.ROOT)); }
			catch (IllegalArgumentException exception) { return null; }
		}
	}
	public enum MissionRank {
		D(1, 0.12D, 4, 100L), C(10, 0.16D, 8, 180L), B(25, 0.20D, 14, 300L),
		A(45, 0.25D, 22, 500L), S(70, 0.32D, 34, 800L);
		public final int minimumLevel, baseScore;
		public final double xpFraction;
		public final long baseRyoReward;
		/**
		 * Parameter order differs from field declaration order: D(1, 0.12D, 4, 100L) means minimum
		 * level 1, XP fraction 0.12, base score 4 and 100 base ryo.
		 */
		MissionRank(int minimumLevel, double xpFraction, int baseScore, long baseRyoReward) {
			this.minimumLevel = minimumLevel;
			this.xpFraction = xpFraction;
			this.baseScore = baseScore;
			this.baseRyoReward = baseRyoReward;
		}
	}
	public enum MissionScope { SOLO, PARTY, VILLAGE, COMPETITIVE, SERVER_WIDE }
	public enum MissionOfferFamily { STANDARD, PROCUREMENT }
	public enum MissionCategory { ELIMINATION, ESCORT, DEFENSE, CAPTURE, DELIVERY, INVASION, PVP, SURVIVAL, STORY }
	public enum ObjectiveType { ELIMINATE, REACH, INTERACT, ESCORT, DEFEND, CAPTURE, DELIVER, TURN_IN_ITEMS, SURVIVE, PVP }
	public enum InteractionAction { HOLD_INSPECT, TAKE, CONTACT }
	public enum InteractionVisual { SEAL, SURVEY_MARKER, RELAY_DEVICE, OPEN_SCROLL, SAND_STANDARD, BLAST_CHARGES, NONE }
	public enum CoordinateStatus { CONFIRMED, PROVISIONAL }
	public enum MissionState { ACCEPTED, JOINING, ACTIVE, RECOVERING, RESOLVING, REWARDING, CLEANUP, COMPLETED, FAILED, CANCELLED }
	public enum Outcome { SUCCESS, PARTIAL, DRAW, FAILURE, CANCELLED }
	public enum ParticipantState { REGISTERED, ACTIVE, DISCONNECTED, ELIMINATED, COMPLETED }
}
