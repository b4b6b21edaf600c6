/*
 * Fixes the numeric discriminators for 118 network messages, 85 through 202, together with a
 * protocol version string, a total message count and a manifest digest. The ids are consecutive
 * with no gaps, and each is used exactly once. isExplicitDiscriminator tests a number against that
 * inclusive range, using the first and last constants as its bounds. The class holds only
 * constants and that one check, and it cannot be instantiated.
 */
package net.mcreator.iceeramen;

/**
 * Explicit wire identifiers for Iceeramen's network messages.
 */
public final class IceeramenNetworkProtocol
{
    /**
     * A plain string kept separately; nothing in this class derives it from the ids below, so it
     * must be changed by hand whenever the table changes.
     */
    public static final String VERSION = "127";
    /**
     * Equals BUILD_SLOT_ACTION_C2S + 1, which is 203. That matches a dense run of ids from 0 to
     * 202, of which only 85 and above are named in this class.
     */
    public static final int MESSAGE_COUNT = 203;
    /**
     * A SHA-256 value written as 64 hex characters, which is 256 bits; nothing in this class
     * computes or compares it.
     */
    public static final String MESSAGE_MANIFEST_SHA256 = "0f979dfd13a8a253ae7280fef9a7e7d88ae544ddb04be46b5de0eeba0b2d4d06";

    /**
     * The lowest explicit id and the lower bound of isExplicitDiscriminator; any number below 85
     * makes that method return false.
     */
    public static final int DOJUTSU_AFTERIMAGE_S2C = 85;
    public static final int CROW_GENJUTSU_S2C = 86;
    public static final int SASUKE_GENJUTSU_S2C = 87;
    public static final int PROFILE_SYNC_S2C = 88;
    public static final int CHAKRA_SYNC_S2C = 89;
    public static final int VISUAL_BURST_S2C = 90;
    /**
     * Ids are not grouped by feature: LIGHTNING_ZAP_S2C is 93 while LIGHTNING_ZAP_BATCH_S2C is
     * 148, so look related messages up by name, not by neighbouring numbers.
     */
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
    /**
     * Each id here is one above the previous line, which keeps the range test in
     * isExplicitDiscriminator exact: every number between the bounds belongs to some constant.
     */
    public static final int CHAKRA_SATURATION_SYNC_S2C = 127;
    public static final int SEED_MARKET_ACTION_C2S = 128;
    public static final int SEED_MARKET_SNAPSHOT_S2C = 129;
    public static final int SUSANOO_STATE_S2C = 130;
    public static final int BUILDER_MARKET_ACTION_C2S = 131;
    public static final int BUILDER_MARKET_SNAPSHOT_S2C = 132;
    public static final int VILLAGE_MISSION_TURN_IN_C2S = 133;
    public static final int ROLL_SAGE_MODE_C2S = 134;
    public static final int CLAIM_SAGE_MODE_BATCH_CARD_C2S = 135;
    public static final int JUTSU_FORGE_OPEN_C2S = 136;
    public static final int JUTSU_FORGE_ACTION_C2S = 137;
    public static final int JUTSU_FORGE_SNAPSHOT_S2C = 138;
    public static final int TENSEIGAN_ORB_STATE_S2C = 139;
    public static final int EYE_HEIGHT_UPDATE_C2S = 140;
    public static final int SHARINGAN_COERCION_S2C = 141;
    public static final int FROG_KUMITE_ATTACK_C2S = 142;
    public static final int COMBAT_HOTBAR_CYCLE_C2S = 143;
    public static final int KAGE_MOVEMENT_INPUT_C2S = 144;
    public static final int CROW_CONCEALMENT_STATE_S2C = 145;
    public static final int SHINOBI_HUB_SESSION_C2S = 146;
    public static final int PVP_ARENA_STATE_S2C = 147;
    public static final int LIGHTNING_ZAP_BATCH_S2C = 148;
    public static final int SQUAD_HUD_STATE_S2C = 149;
    public static final int RASENGAN_M1_C2S = 150;
    public static final int PVP_ARENA_MISSIONS_S2C = 151;
    public static final int ON_BODY_WEAPON_SNAPSHOT_S2C = 152;
    public static final int ENGAGEMENT_REWARD_ACTION_C2S = 153;
    public static final int ENGAGEMENT_REWARD_STATE_S2C = 154;
    public static final int STORE_COLOR_REROLL_C2S = 155;
    public static final int SUSANOO_BASIC_ATTACK_C2S = 156;
    public static final int SUSANOO_PILOT_FLIGHT_INPUT_C2S = 157;
    public static final int SUSANOO_PILOT_CONTROL_C2S = 158;
    public static final int SUSANOO_WEAPON_STATE_S2C = 159;
    public static final int LORE_CHUNIN_EXAM_ACTION_C2S = 160;
    public static final int LORE_CHUNIN_EXAM_SNAPSHOT_S2C = 161;
    public static final int TSUKUYOMI_FIELD_S2C = 162;
    public static final int TSUKUYOMI_VICTIM_S2C = 163;
    public static final int VILLAGE_INDICATOR_S2C = 164;
    public static final int DEEP_FOREST_CAST_RESULT_S2C = 165;
    public static final int AMATERASU_FLAME_CONTROL_PULL_S2C = 166;
    public static final int REROLL_MISSION_C2S = 167;
    public static final int ICE_MIRROR_CONTAINMENT_S2C = 168;
    public static final int ANIMAL_MOUNT_INPUT_C2S = 169;
    public static final int TAILED_BEAST_FORM_INPUT_C2S = 170;
    public static final int TAILED_BEAST_FORM_ANIMATION_S2C = 171;
    public static final int LORE_CHUNIN_EVENT_ACTION_C2S = 172;
    public static final int LORE_CHUNIN_EVENT_SNAPSHOT_S2C = 173;
    public static final int SUSANOO_MOVEMENT_INPUT_C2S = 174;
    public static final int SUSANOO_MOVEMENT_STATE_S2C = 175;
    public static final int TENSEIGAN_APPEARANCE_C2S = 176;
    public static final int TENSEIGAN_APPEARANCE_S2C = 177;
    public static final int LEADERSHIP_OPEN_C2S = 178;
    public static final int LEADERSHIP_ACTION_C2S = 179;
    public static final int LEADERSHIP_SNAPSHOT_S2C = 180;
    public static final int VILLAGE_CHOICE_RESULT_S2C = 181;
    public static final int TB_HUNT_DECLARE_C2S = 182;
    public static final int TB_HUNT_ALLOCATE_C2S = 183;
    public static final int TB_HUNT_REFRESH_C2S = 184;
    public static final int TB_HUNT_SNAPSHOT_S2C = 185;
    public static final int SUSANOO_MOVEMENT_OWNER_MOVE_C2S = 186;
    public static final int SUSANOO_MOVEMENT_AUTHORITY_S2C = 187;
    public static final int CHRONICLE_DIALOGUE_S2C = 188;
    public static final int CHRONICLE_DIALOGUE_REPLY_C2S = 189;
    public static final int ROLL_OUTFIT_BATCH_C2S = 190;
    public static final int CLAIM_OUTFIT_BATCH_CARD_C2S = 191;
    public static final int CHRONICLE_STORY_ACTION_C2S = 192;
    public static final int ROLL_STORY_SEAL_C2S = 193;
    public static final int CLAIM_STORY_SEAL_CARD_C2S = 194;
    public static final int ROLL_HALLOWEEN_WEAPON_BATCH_C2S = 195;
    public static final int CLAIM_HALLOWEEN_WEAPON_BATCH_CARD_C2S = 196;
    public static final int CLAIM_REWARD_STASH_C2S = 197;
    public static final int DUNGEON_ACTION_C2S = 198;
    public static final int DUNGEON_STATE_S2C = 199;
    public static final int DUNGEON_REWARD_S2C = 200;
    public static final int DUNGEON_REWARD_DONE_C2S = 201;
    /**
     * The highest id and the upper bound of isExplicitDiscriminator. A message appended as 203
     * would need that bound, MESSAGE_COUNT and the manifest values updated with it.
     */
    public static final int BUILD_SLOT_ACTION_C2S = 202;

    /**
     * The private constructor leaves the class as a holder of static members only.
     */
    private IceeramenNetworkProtocol()
    {
    }

    /**
     * Inclusive range test against the first and last constants: 85 and 202 return true, while 84
     * and 203 return false. It proves nothing about numbers below 85, which this class leaves
     * unnamed.
     */
    public static boolean isExplicitDiscriminator(final int discriminator)
    {
        return discriminator >= DOJUTSU_AFTERIMAGE_S2C
                && discriminator <= BUILD_SLOT_ACTION_C2S;
    }
}
