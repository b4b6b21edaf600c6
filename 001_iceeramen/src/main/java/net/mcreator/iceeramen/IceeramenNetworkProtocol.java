/*
 * Defines fixed integer discriminators for network messages, a version string, a message count and
 * a digest constant, all as compile-time constants with no state. The single method checks whether
 * a discriminator falls in the block of explicitly numbered messages, 85 through 135, which is
 * bounded by the first and last constants below.
 */
package net.mcreator.iceeramen;

public final class IceeramenNetworkProtocol {
	public static final String VERSION = "38";
	/**
	 * This count equals one more than the highest discriminator declared here, 135.
	 */
	public static final int MESSAGE_COUNT = 136;
	public static final String MESSAGE_MANIFEST_SHA256 = "0812c2fe64d52fa9f00e4bee7b1b839df75e9831d83c523bc71d091ebc94b540";

	/**
	 * The lowest explicit discriminator, and the lower bound used by isExplicitDiscriminator.
	 * Because these are static final int literals, Java inlines them into classes that read them,
	 * so any change here needs those classes recompiled.
	 */
	public static final int DOJUTSU_AFTERIMAGE_S2C = 85;
	public static final int CROW_GENJUTSU_S2C = 86;
	public static final int SASUKE_GENJUTSU_S2C = 87;
	public static final int PROFILE_SYNC_S2C = 88;
	public static final int CHAKRA_SYNC_S2C = 89;
	public static final int VISUAL_BURST_S2C = 90;
	public static final int SHADOW_PATH_APPEND_S2C = 91;
	public static final int VILLAGE_MISSION_PROGRESS_S2C = 92;
	public static final int LIGHTNING_ZAP_S2C = 93;
	public static final int DIALOGUE_OPEN_S2C = 94;
	public static final int DIALOGUE_CHOICE_C2S = 95;
	public static final int CLAN_MISSION_ACTION_C2S = 96;
	public static final int CLAN_MISSION_PROGRESS_S2C = 97;
	public static final int CHIDORI_DASH_C2S = 98;
	public static final int KIRIN_M1_C2S = 99;
	public static final int SHACKLING_STAKES_VISUAL_S2C = 100;
	public static final int SHACKLING_STAKES_ESCAPE_S2C = 101;
	public static final int SHACKLING_STAKES_INPUT_C2S = 102;
	public static final int ITACHI_AMATERASU_FOCUS_S2C = 103;
	public static final int ITACHI_AMATERASU_PATCH_S2C = 104;
	public static final int ITACHI_AMATERASU_CLEAR_S2C = 105;
	public static final int DIALOGUE_FINAL_CHOICE_C2S = 106;
	public static final int DIALOGUE_PAGE_ADVANCE_C2S = 107;
	public static final int VILLAGE_MISSION_INTERACTION_C2S = 108;
	public static final int VILLAGE_MISSION_INTERACTION_STATE_S2C = 109;
	public static final int BOSS_DROP_ACTION_C2S = 110;
	public static final int BOSS_DROP_STATE_S2C = 111;
	public static final int TAILED_BEAST_CLOAK_STATE_S2C = 112;
	public static final int TAILED_BEAST_SELECTION_C2S = 113;
	public static final int MINING_FACILITY_INTERACTION_C2S = 114;
	public static final int MINING_FACILITY_ACTION_C2S = 115;
	public static final int MINING_FACILITY_SNAPSHOT_S2C = 116;
	public static final int MINING_FACILITY_NOTICE_S2C = 117;
	public static final int MINING_FACILITY_SESSION_S2C = 118;
	public static final int ARMOR_FORGE_OPEN_C2S = 119;
	public static final int ARMOR_FORGE_ACTION_C2S = 120;
	public static final int ARMOR_FORGE_SNAPSHOT_S2C = 121;
	public static final int PASTURE_INTERACTION_C2S = 122;
	public static final int PASTURE_ACTION_C2S = 123;
	public static final int PASTURE_SNAPSHOT_S2C = 124;
	public static final int PASTURE_NOTICE_S2C = 125;
	public static final int PASTURE_SESSION_S2C = 126;
	public static final int CHAKRA_SATURATION_SYNC_S2C = 127;
	public static final int SEED_MARKET_ACTION_C2S = 128;
	public static final int SEED_MARKET_SNAPSHOT_S2C = 129;
	public static final int SUSANOO_STATE_S2C = 130;
	public static final int BUILDER_MARKET_ACTION_C2S = 131;
	public static final int BUILDER_MARKET_SNAPSHOT_S2C = 132;
	public static final int VILLAGE_MISSION_TURN_IN_C2S = 133;
	public static final int ROLL_SAGE_MODE_C2S = 134;
	/**
	 * The highest explicit discriminator and the upper bound of the range check. A message
	 * numbered after this one would fall outside isExplicitDiscriminator until that check is
	 * changed to use the new constant.
	 */
	public static final int CLAIM_SAGE_MODE_BATCH_CARD_C2S = 135;

	/**
	 * The private constructor and the final class keep this a holder of constants that cannot be
	 * instantiated or subclassed.
	 */
	private IceeramenNetworkProtocol() {
	}

	/**
	 * Both bounds are inclusive: 85 and 135 return true, while 84, 136 and any negative value
	 * return false.
	 */
	public static boolean isExplicitDiscriminator(int discriminator) {
		return discriminator >= DOJUTSU_AFTERIMAGE_S2C && discriminator <= CLAIM_SAGE_MODE_BATCH_CARD_C2S;
	}
}
