/*
 * Holds the client's copy of the server-built menu snapshot in static fields and answers UI reads
 * from it. acceptSnapshot runs validateSnapshot over the whole compound and replaces the held tree
 * only if every check passes. It then refreshes the mirrors for combat mode, the active hotbar,
 * the 24 hotbar slots, jutsu burnout and the fast-travel deadline. The other accept methods merge
 * smaller server updates into one section; revisioned sections drop updates that are not newer,
 * and most mergers do nothing while no snapshot is held. Most getters return the caller's fallback
 * only while nothing is held; once a snapshot exists, a missing or mistyped key throws
 * IllegalStateException instead of being defaulted. Cooldown, burnout and fast-travel timers are
 * kept as local wall-clock deadlines at 50 ms per tick.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionPathDefinition;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionPathRegistry;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.engagement.EngagementRewardsService;
import net.mcreator.iceeramen.systems.jutsu.LeeClanMath;
import net.mcreator.iceeramen.systems.jutsu.LeeEightGatesSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponDefinition;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponRegistry;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeCatalog;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeDefinition;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeCatalog;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeDefinition;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeTier;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only holder that is never instantiated; every field is static, and clearSnapshot returns
 * each mutable field below to its starting value.
 */
@OnlyIn(Dist.CLIENT)
public final class IceeMenuClientState {
    /**
     * Fixed horizontal bounds that a clan tracker's navigation_min_x, max_x, min_z and max_z must
     * equal exactly when navigation_bounds_active is set; validateClanMissionSnapshot compares
     * them with exact double equality.
     */
    private static final double ITACHI_NIGHT_NAVIGATION_MIN_X = -1337.0;
    private static final double ITACHI_NIGHT_NAVIGATION_MAX_X = -1264.0;
    private static final double ITACHI_NIGHT_NAVIGATION_MIN_Z = -887.0;
    private static final double ITACHI_NIGHT_NAVIGATION_MAX_Z = -736.0;

    /**
     * Fixed point, radius and vertical tolerance that a tracker with
     * navigation_cylindrical_arrival must match exactly; the comparisons are exact double
     * equality, so the server has to send these same values.
     */
    private static final double ITACHI_ANBU_NAVIGATION_X = -1380.5;
    private static final double ITACHI_ANBU_NAVIGATION_Y = 47.0;
    private static final double ITACHI_ANBU_NAVIGATION_Z = -309.5;
    private static final double ITACHI_ANBU_NAVIGATION_RADIUS = 12.0;
    private static final double ITACHI_ANBU_NAVIGATION_VERTICAL_TOLERANCE = 8.0;

    /**
     * NBT tag type ids passed to the typed contains check. The id 99 matches any numeric tag type,
     * so TAG_ANY_NUMERIC accepts byte, short, int, long, float or double, while TAG_INT accepts
     * only an int tag.
     */
    private static final int TAG_BYTE = 1;
    private static final int TAG_INT = 3;
    private static final int TAG_LONG = 4;
    private static final int TAG_DOUBLE = 6;
    private static final int TAG_STRING = 8;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_ANY_NUMERIC = 99;
    /**
     * Tolerance for odds percentages: each Sage Mode row's chance is compared with the canonical
     * table, and each product's odds total is compared with 100.
     */
    private static final double PERCENT_EPSILON = 0.0001D;
    /**
     * Read from ShinobiCcShopService when the class initialises; a CC shop product list longer
     * than this fails validation.
     */
    private static final int MAX_CC_SHOP_PRODUCTS = ShinobiCcShopService.getCatalogProductCount();
    /**
     * Upper limits for one product's bundle list and rarity-odds list in validateCcShopSnapshot.
     */
    private static final int MAX_CC_SHOP_BUNDLES = 7;
    private static final int MAX_CC_SHOP_ODDS_ROWS = 6;
    /**
     * The color-reroll compound must carry exactly this int version, at most
     * MAX_COLOR_REROLL_RECENT recent rows, and message and rejection_message of at most 300
     * characters.
     */
    private static final int COLOR_REROLL_SNAPSHOT_VERSION = 2;
    private static final int MAX_COLOR_REROLL_RECENT = 8;
    private static final int MAX_COLOR_REROLL_MESSAGE_LENGTH = 300;

    /**
     * PvP mission board rules: version and reward_jp must equal these constants, every entry's
     * reward_text must equal the label exactly, and at most one entry is allowed. Lengths are
     * capped per field: id and category use the id limit, title, progress_text and reward_text use
     * the label limit, and description, objective and sequence use the text limit.
     */
    private static final int PVP_MISSION_SNAPSHOT_VERSION = 1;
    private static final int PVP_MISSION_REWARD_JP = 1;
    private static final String PVP_MISSION_REWARD_TEXT = "+1 JP";
    private static final int MAX_PVP_MISSION_ENTRIES = 1;
    private static final int MAX_PVP_MISSION_ID_LENGTH = 128;
    private static final int MAX_PVP_MISSION_LABEL_LENGTH = 128;
    private static final int MAX_PVP_MISSION_TEXT_LENGTH = 1_024;

    /**
     * Root keys that validateSnapshot requires as numeric tags of any width; getInt and getDouble
     * read keys from the same root.
     */
    private static final String[] REQUIRED_NUMERIC_FIELDS = {
        "level",
        "experience",
        "max_experience",
        "SP",
        "earned_build_points",
        "allocated_build_points",
        "sacrifice_credits",
        "sacrifice_credit_cap",
        "stat_reset_tokens",
        "current_chakra",
        "max_chakra",
        "rock_armor_current",
        "rock_armor_max",
        "rock_armor_formation_tick",
        "rock_armor_hit_tick"
    };
    /**
     * Sections that validateSnapshot requires as compound tags before a snapshot is accepted; the
     * named getters such as getBuild and getDna read them through getSnapshotCompound.
     */
    private static final String[] REQUIRED_COMPOUND_FIELDS = {
        "build",
        "mode_mastery",
        "susanoo_progression",
        "jutsu_tree_nodes",
        "stats",
        "committed_stats",
        "effective_stats",
        "unlocks",
        "requirements",
        "dna",
        "currency",
        "cc_shop",
        "boss_drops",
        "engagement_rewards",
        "missions",
        "clan_missions",
        "pvp_arena",
        "pvp_missions",
        "party",
        "fast_travel",
        "discord",
        "tutorial",
        "story",
        "squad",
        "combat_burnout",
        "tailed_beasts",
        "nature_jutsu_upgrades",
        "kekkei_jutsu_upgrades"
    };
    /**
     * DNA counters. validateSnapshot first accepts any numeric type for them, then
     * validateDnaRollSnapshot narrows each one to a non-negative int tag.
     */
    private static final String[] REQUIRED_DNA_NUMERIC_FIELDS = {
        "unidentified_dna",
        "clan_roll_credits",
        "sage_mode_roll_credits",
        "hyuga_roll_count",
        "yamato_roll_count",
        "legendary_weapon_roll_credits",
        "halloween_outfit_roll_credits",
        "dna_identify_queue_remaining",
        "wisdom_xp",
        "wisdom_node",
        "wisdom_next_xp",
        "tsuchigumo_upgrade_tier"
    };
    /**
     * These DNA lists are checked only for presence and list type; their elements are not
     * inspected here.
     */
    private static final String[] REQUIRED_DNA_LIST_FIELDS = {
        "collection",
        "nature_options",
        "clan_options",
        "dna_options"
    };
    /**
     * Mission xp-boost fields, required as any numeric type.
     */
    private static final String[] REQUIRED_MISSION_NUMERIC_FIELDS = {
        "xp_boost_count",
        "xp_boost_remaining_seconds",
        "xp_boost_expires_at_ms",
        "xp_boost_multiplier"
    };
    /**
     * PvP arena counters; each must be numeric and, per validatePvpArenaSnapshot, non-negative
     * when read as an int.
     */
    private static final String[] REQUIRED_PVP_NUMERIC_FIELDS = {
        "arena_count",
        "active_matches",
        "available_arenas",
        "queue_size",
        "match_seconds",
        "queue_position",
        "remaining_seconds"
    };
    /**
     * Masterable modes that every snapshot must carry in mode_mastery, each with the numeric and
     * string fields listed below. getModeMastery(String) applies its own check through
     * ModeMasterySystem.
     */
    private static final String[] REQUIRED_MODE_MASTERY_IDS = {
        "iburi_smoke_form",
        "kaguya_bone_armor",
        "kaguya_bone_armor_curse_mark",
        "base_sharingan",
        "byakugan"
    };
    private static final String[] REQUIRED_MODE_MASTERY_NUMERIC_FIELDS = {
        "xp",
        "level",
        "max_level",
        "next_xp",
        "max_xp",
        "duration_ticks",
        "next_duration_ticks"
    };
    private static final String[] REQUIRED_MODE_MASTERY_STRING_FIELDS = {
        "bonus_label",
        "bonus_value",
        "next_bonus_value"
    };
    /**
     * Flags, and after them strings, that every JutsuRequirementRegistry entry's status compound
     * must carry; getRequirementFlag reads the flags.
     */
    private static final String[] REQUIRED_REQUIREMENT_BOOLEAN_FIELDS = {
        "learnReady",
        "learned",
        "visible",
        "statsReady",
        "usable"
    };
    private static final String[] REQUIRED_REQUIREMENT_STRING_FIELDS = {
        "slotType",
        "category",
        "releaseKey"
    };
    /**
     * Per-node flags and numbers that validateJutsuTreeSnapshot requires for every
     * JutsuTreeRegistry node; five string fields are listed inline there.
     */
    private static final String[] REQUIRED_JUTSU_TREE_BOOLEAN_FIELDS = {
        "visible",
        "unlocked",
        "available",
        "server_only_completion",
        "placeholder",
        "current_variant_available",
        "weapon_placeholder"
    };
    private static final String[] REQUIRED_JUTSU_TREE_NUMERIC_FIELDS = {
        "cost",
        "requiredLevel"
    };
    /**
     * Fields that mergeClanMissionAbsoluteFields may copy from a partial clan progress update,
     * each only when present with a matching tag type. Navigation values are stored as doubles,
     * progress_revision and retry_deadline_tick as longs, and the other numbers as ints.
     */
    private static final String[] CLAN_PROGRESS_NUMERIC_FIELDS = {
        "progress",
        "target",
        "progress_revision",
        "navigation_x",
        "navigation_y",
        "navigation_z",
        "navigation_radius",
        "navigation_min_x",
        "navigation_max_x",
        "navigation_min_z",
        "navigation_max_z",
        "navigation_vertical_tolerance",
        "retry_deadline_tick"
    };
    private static final String[] CLAN_PROGRESS_STRING_FIELDS = {
        "status",
        "stage_label",
        "description",
        "progress_text",
        "ready_text",
        "warning_text",
        "navigation_label",
        "navigation_dimension",
        "retry_label"
    };
    private static final String[] CLAN_PROGRESS_BOOLEAN_FIELDS = {
        "active",
        "complete_ready",
        "auto_ready",
        "can_accept",
        "can_track",
        "can_untrack",
        "navigation_active",
        "navigation_bounds_active",
        "navigation_cylindrical_arrival",
        "retry_active"
    };

    /**
     * Currently held server snapshot. An empty compound means none is held, which is what
     * hasSnapshot tests.
     */
    private static CompoundNBT snapshot = new CompoundNBT();
    /**
     * Wall-clock ms of the last accepted change, 0 after clearSnapshot. The Jonin and squad HUD
     * mergers leave it unchanged.
     */
    private static long lastUpdatedMs = 0L;
    /**
     * Per-board timestamps for reroll cooldown display. acceptSnapshot sets both;
     * acceptPvpArenaMissions sets only the arena one.
     */
    private static long villageMissionRerollUpdatedMs;
    private static long arenaMissionRerollUpdatedMs;
    /**
     * The Known flags record whether a mirror was ever set, so isCombatModeActive returns false
     * rather than a stale value when neither a snapshot nor a sync has arrived.
     */
    private static boolean combatModeMirrorKnown = false;
    private static boolean combatModeMirror = false;
    /**
     * Hotbar mirror; getActiveCombatHotbar reports 1 until it is known.
     */
    private static boolean activeCombatHotbarMirrorKnown = false;
    private static int activeCombatHotbarMirror = 1;
    /**
     * Slot ids indexed [hotbar][slot], both 1-based. acceptSnapshot fills hotbars 1 to 3 and slots
     * 1 to 8, and a null entry makes getActiveCombatSlot fall back to the build compound.
     */
    private static final String[][] combatHotbarSlotMirrors = new String[4][9];
    /**
     * Per-slot wall-clock expiry and total duration for slots 1 to 8. setCombatCooldown rejects
     * index 0, and an expiry of 0 means no cooldown.
     */
    private static final long[] cooldownExpiresMs = new long[9];
    private static final int[] cooldownTotals = new int[9];
    /**
     * Absolute deadline from fastTravelCooldownDeadlineMs; 0 means no cooldown.
     */
    private static long fastTravelCooldownExpiresMs = 0L;
    /**
     * Burnout state is written only through setJutsuBurnout. The expiry is wall-clock ms, totals
     * and delay are in ticks, and free casts are clamped to 0..2.
     */
    private static long burnoutExpiresMs = 0L;
    private static int burnoutTotalTicks = 0;
    private static int burnoutFreeCastsRemaining = 2;
    private static int burnoutDelayTicks = 0;
    /**
     * Server tick of the latest blocked-cast pulse and the local time it was first seen.
     * getJutsuBurnoutBlockedPulseElapsedMs restarts from 0 only when the tick changes.
     */
    private static long burnoutBlockedPulseTick = 0L;
    private static long burnoutBlockedPulseStartMs = 0L;
    /**
     * Time at which the free-cast count reads as full again; 0 when it is already full.
     */
    private static long burnoutFreeRecoverMs = 0L;
    /**
     * Revision of the held engagement_rewards compound. It starts at -1 so that a first revision
     * of 0 or more is accepted. engagementRewardsUpdatedMs marks when that compound arrived and is
     * the base of the reset countdowns.
     */
    private static long engagementRewardRevision = -1L;
    private static long engagementRewardsUpdatedMs = 0L;

    private IceeMenuClientState() {
    }

    /**
     * Replaces the held snapshot with a validated copy of incoming and rebuilds every mirror and
     * timer from it. A null argument is a programming error and throws IllegalArgumentException.
     */
    public static void acceptSnapshot(CompoundNBT incoming) {
        if (incoming == null) {
            throw new IllegalArgumentException("Icee menu client snapshot cannot be null.");
        }
        // Validation runs before any state changes. On failure the exception propagates, and the
        // old snapshot, mirrors and timers all stay as they were.
        validateSnapshot(incoming);
        // The incoming reward revision decides below whether the held rewards are kept instead of
        // the incoming ones.
        CompoundNBT incomingRewards = incoming.func_74775_l("engagement_rewards");
        long incomingRewardRevision = incomingRewards.func_74763_f("revision");
        CompoundNBT newerCompactRewards = null;
        // hasSnapshot still tests the old snapshot here, before it is replaced. If the held
        // rewards are at least as new as the incoming ones, a copy of them is kept. Example: held
        // revision 9 from acceptEngagementRewardState and a full snapshot built at revision 8; the
        // held compound survives the replacement.
        if (hasSnapshot() && snapshot.func_150297_b("engagement_rewards", TAG_COMPOUND)
                && engagementRewardRevision >= incomingRewardRevision) {
            newerCompactRewards = snapshot.func_74775_l("engagement_rewards").func_74737_b();
        }
        // Stores a copy, so later changes the caller makes to incoming cannot reach the held
        // state.
        snapshot = incoming.func_74737_b();
        if (newerCompactRewards != null) {
            // At equal revisions only stat_reset_tokens is taken from the incoming rewards; when
            // the incoming revision is strictly older, the held token count is kept as well.
            if (engagementRewardRevision == incomingRewardRevision) {
                newerCompactRewards.func_74768_a("stat_reset_tokens", incomingRewards.func_74762_e("stat_reset_tokens"));
            }
            snapshot.func_218657_a("engagement_rewards", newerCompactRewards);
            // Pushes the kept token count into the root and build copies so all three agree. The
            // revision and its timestamp are left as they were, so reset countdowns keep running
            // from their earlier base.
            mergeEngagementStatResetTokens(newerCompactRewards);
        } else {
            // The incoming rewards are newer, or none were held: adopt their revision and restart
            // the countdown base.
            engagementRewardRevision = incomingRewardRevision;
            engagementRewardsUpdatedMs = System.currentTimeMillis();
        }
        // The build section is known to exist after validation; requireCombatHotbar repeats the
        // hotbar range check that validateBuildSnapshot already made.
        CompoundNBT build = requireCompoundField(snapshot, "build", "icee menu snapshot");
        combatModeMirror = build.func_74767_n("combat_mode");
        combatModeMirrorKnown = true;
        activeCombatHotbarMirror = requireCombatHotbar(
            build.func_74762_e("active_combat_hotbar"),
            "icee menu build snapshot"
        );
        activeCombatHotbarMirrorKnown = true;
        // All 24 mirror slots are overwritten from the build, replacing any earlier
        // setCombatSlotsState sync.
        copyCombatHotbarsToMirrors(build);
        // Timers are rebuilt from the remaining ticks against the local clock at the moment of
        // acceptance.
        acceptJutsuBurnoutSnapshot(snapshot.func_74775_l("combat_burnout"));
        acceptFastTravelSnapshot(snapshot.func_74775_l("fast_travel"));
        lastUpdatedMs = System.currentTimeMillis();
        // Both reroll timestamps restart, because a full snapshot carries reroll_cooldown_seconds
        // for the village missions and for pvp_missions.
        villageMissionRerollUpdatedMs = lastUpdatedMs;
        arenaMissionRerollUpdatedMs = lastUpdatedMs;
    }

    /**
     * Returns every static field to its initial value and clears IceeMenuSnapshotDelta.CLIENT.
     * Burnout goes through setJutsuBurnout so its derived times reset too, leaving two free casts
     * and no pulse.
     */
    public static void clearSnapshot() {
        snapshot = new CompoundNBT();
        IceeMenuSnapshotDelta.CLIENT.clear();
        lastUpdatedMs = 0L;
        villageMissionRerollUpdatedMs = 0L;
        arenaMissionRerollUpdatedMs = 0L;
        combatModeMirrorKnown = false;
        combatModeMirror = false;
        activeCombatHotbarMirrorKnown = false;
        activeCombatHotbarMirror = 1;
        // Null entries make getActiveCombatSlot report an empty slot until new data arrives.
        for (String[] hotbar : combatHotbarSlotMirrors) {
            Arrays.fill(hotbar, null);
        }
        Arrays.fill(cooldownExpiresMs, 0L);
        Arrays.fill(cooldownTotals, 0);
        fastTravelCooldownExpiresMs = 0L;
        engagementRewardRevision = -1L;
        engagementRewardsUpdatedMs = 0L;
        setJutsuBurnout(0, 0, 2, 0, 0L);
    }

    /**
     * An accepted snapshot is never empty, since validation requires many keys, so an empty
     * compound means nothing is held.
     */
    public static boolean hasSnapshot() {
        return !snapshot.isEmpty();
    }

    public static long getLastUpdatedMs() {
        return lastUpdatedMs;
    }

    /**
     * Returns the fallback only when nothing is held. With a snapshot, a missing or non-numeric
     * key throws instead of silently defaulting; getInt below behaves the same way.
     */
    public static double getDouble(String key, double fallback) {
        if (!hasSnapshot()) {
            return fallback;
        }
        requireNumericField(snapshot, key, "icee menu snapshot");
        return snapshot.func_74769_h(key);
    }

    public static int getInt(String key, int fallback) {
        if (!hasSnapshot()) {
            return fallback;
        }
        requireNumericField(snapshot, key, "icee menu snapshot");
        return snapshot.func_74762_e(key);
    }

    /**
     * Returns a copy, so changes made by the caller do not reach the held snapshot.
     */
    public static CompoundNBT getSnapshotCopy() {
        return snapshot.func_74737_b();
    }

    /**
     * Picks an icon per requirement. Eight Gates uses the client player's visible gate, a
     * requirement that SusanooWeaponRegistry maps to a non-zero stage uses the weapon kind
     * resolved from the snapshot's Susanoo type, and anything else keeps its own icon.
     */
    public static String getJutsuIconTexturePath(JutsuRequirement requirement) {
        if ("lee_clan_eight_gates".equals(requirement.getId())) {
            // Reads the local player directly, so this branch does not depend on a held snapshot.
            return LeeClanMath.eightGatesIcon(LeeEightGatesSystem.visibleGate(Minecraft.func_71410_x().field_71439_g));
        }
        int stage = SusanooWeaponRegistry.stageForRequirement(requirement.getId());
        // Stage 0 means the requirement is not a Susanoo weapon stage; without a snapshot the
        // Susanoo type is unknown, so the default icon is used.
        if (stage == 0 || !hasSnapshot()) {
            return requirement.getIconTexturePath();
        }
        // Validation has already required that susanoo_progression.type resolve through
        // SusanooType.requireById.
        SusanooType type = SusanooType.findById(snapshot.func_74775_l("susanoo_progression").func_74779_i("type"));
        SusanooWeaponDefinition weapon = SusanooWeaponRegistry.resolve(type, stage);
        if (weapon == null) {
            return requirement.getIconTexturePath();
        }
        // Bow and beads have their own icons, every sword-like kind listed shares the sword icon,
        // and any kind not listed keeps the requirement's default.
        switch (weapon.getKind()) {
            case BOW_OF_SUSANOO:
                return "textures/jutsu/icons/susanoo_weaponry_bow.png";
            case YASAKA_BEADS:
                return "textures/jutsu/icons/susanoo_weaponry_yasaka_bead.png";
            case SINGLE_SWORD:
            case DUAL_SWORD:
            case TOTSUKA_BLADE:
            case YATA_MIRROR:
            case TOTSUKA_AND_YATA:
            case SUSANOO_DRILL:
                return "textures/jutsu/icons/susanoo_weaponry_sword.png";
            default:
                return requirement.getIconTexturePath();
        }
    }

    /**
     * Writes the four rock_armor root fields. When armour is inactive all four are zeroed,
     * whatever values are passed. Does nothing without a snapshot.
     */
    public static void acceptRockArmorState(
        boolean active,
        double current,
        double max,
        int formationTick,
        int hitTick
    ) {
        if (!hasSnapshot()) {
            return;
        }
        snapshot.func_74780_a("rock_armor_current", active ? current : 0.0D);
        snapshot.func_74780_a("rock_armor_max", active ? max : 0.0D);
        snapshot.func_74768_a("rock_armor_formation_tick", active ? formationTick : 0);
        snapshot.func_74768_a("rock_armor_hit_tick", active ? hitTick : 0);
        lastUpdatedMs = System.currentTimeMillis();
    }

    public static CompoundNBT getBuild() {
        return getSnapshotCompound("build");
    }

    public static CompoundNBT getModeMastery() {
        return getSnapshotCompound("mode_mastery");
    }

    /**
     * Reads the optional tenseigan_appearance compound, with the argument choosing which key to
     * read. A missing key gives false for show_cosmetics and true for use_tcm_susanoo_color; those
     * defaults also apply with no snapshot or no compound.
     */
    public static boolean getTenseiganAppearance(boolean cosmeticsSetting) {
        CompoundNBT appearance = snapshot.func_74775_l("tenseigan_appearance");
        String key = cosmeticsSetting ? "show_cosmetics" : "use_tcm_susanoo_color";
        return appearance.func_74764_b(key) ? appearance.func_74767_n(key) : !cosmeticsSetting;
    }

    public static CompoundNBT getTailedBeasts() {
        return getSnapshotCompound("tailed_beasts");
    }

    /**
     * A missing or empty id is an error only while a snapshot is held. A masterable mode missing
     * from a held snapshot throws rather than reading as empty.
     */
    public static CompoundNBT getModeMastery(String requirementId) {
        if (requirementId == null || requirementId.isEmpty()) {
            if (hasSnapshot()) {
                throw new IllegalArgumentException("Mode mastery lookup requires a requirement id.");
            }
            return new CompoundNBT();
        }
        CompoundNBT mastery = getModeMastery();
        if (hasSnapshot() && ModeMasterySystem.isMasterableMode(requirementId) && !mastery.func_150297_b(requirementId, TAG_COMPOUND)) {
            throw new IllegalStateException(
                "Mode mastery snapshot is missing masterable mode '" + requirementId + "'."
            );
        }
        // Non-masterable ids, and any id when nothing is held, read as an empty compound.
        return mastery.func_74775_l(requirementId);
    }

    /**
     * getModeMastery runs first, so a masterable mode missing from a held snapshot throws before
     * the fallback is considered. The fallback applies only when no snapshot is held;
     * getModeMasteryString follows the same order.
     */
    public static int getModeMasteryInt(String requirementId, String key, int fallback) {
        CompoundNBT entry = getModeMastery(requirementId);
        if (!hasSnapshot()) {
            return fallback;
        }
        requireNumericField(entry, key, "icee menu mode mastery entry " + requirementId);
        return entry.func_74762_e(key);
    }

    public static String getModeMasteryString(String requirementId, String key, String fallback) {
        CompoundNBT entry = getModeMastery(requirementId);
        if (!hasSnapshot()) {
            return fallback;
        }
        requireStringField(entry, key, "icee menu mode mastery entry " + requirementId);
        return entry.func_74779_i(key);
    }

    public static CompoundNBT getMissions() {
        return getSnapshotCompound("missions");
    }

    public static CompoundNBT getClanMissions() {
        return getSnapshotCompound("clan_missions");
    }

    /**
     * Applies a clan mission update whose numeric progress_revision is strictly above the held
     * one. An update carrying both an entries list and a tracker compound replaces the whole
     * section; any other update is treated as a partial update for one mission id. Either way the
     * result must pass validateClanMissionSnapshot before it is stored.
     */
    public static void acceptClanMissionProgress(CompoundNBT progress) {
        if (!hasSnapshot() || progress == null || progress.isEmpty()
            || !progress.func_150297_b("progress_revision", TAG_ANY_NUMERIC)) {
            return;
        }
        // Works on a copy, so a validation failure below leaves the held clan_missions untouched.
        CompoundNBT current = snapshot.func_74775_l("clan_missions").func_74737_b();
        long incomingRevision = progress.func_74763_f("progress_revision");
        // A held section without a revision counts as 0, so the first positive revision applies.
        long currentRevision = current.func_150297_b("progress_revision", TAG_ANY_NUMERIC)
            ? current.func_74763_f("progress_revision")
            : 0L;
        // Duplicate and stale updates are dropped. Example: with 12 held, an incoming 12 or 11
        // returns here, while 13 proceeds.
        if (incomingRevision <= currentRevision) {
            return;
        }
        // Partial update. The mission is found by id, or by mission_id when id is empty; no id, or
        // no held entries list, means there is nothing to update.
        if (!progress.func_150297_b("entries", TAG_LIST) || !progress.func_150297_b("tracker", TAG_COMPOUND)) {
            String missionId = progress.func_74779_i("id");
            if (missionId.isEmpty()) {
                missionId = progress.func_74779_i("mission_id");
            }
            if (missionId.isEmpty() || !current.func_150297_b("entries", TAG_LIST)) {
                return;
            }
            ListNBT entries = current.func_150295_c("entries", TAG_COMPOUND);
            boolean replaced = false;
            // Only the first entry with a matching id changes. Its fields are overlaid and stamped
            // with the new revision, so the entry revision matches the section revision that
            // validation compares it against.
            for (int index = 0; index < entries.size(); index++) {
                CompoundNBT entry = entries.func_150305_b(index);
                if (!missionId.equals(entry.func_74779_i("id"))) {
                    continue;
                }
                CompoundNBT updated = entry.func_74737_b();
                mergeClanMissionAbsoluteFields(updated, progress);
                updated.func_74772_a("progress_revision", incomingRevision);
                entries.set(index, updated);
                replaced = true;
                break;
            }
            // An id that is not among the current entries discards the update, and the section
            // revision does not advance either.
            if (!replaced) {
                return;
            }
            current.func_218657_a("entries", entries);
            current.func_74772_a("progress_revision", incomingRevision);
            // tracked_mission_id is replaced only when the update sends it as a string.
            if (progress.func_150297_b("tracked_mission_id", TAG_STRING)) {
                current.func_74778_a("tracked_mission_id", progress.func_74779_i("tracked_mission_id"));
            }
            // This branch runs only when entries is absent but tracker is present, so the tracker
            // is replaced wholesale. Otherwise the held tracker is patched only if it belongs to
            // this mission, matched by tracker id or by tracked_mission_id.
            if (progress.func_150297_b("tracker", TAG_COMPOUND)) {
                current.func_218657_a("tracker", progress.func_74775_l("tracker").func_74737_b());
            } else {
                CompoundNBT tracker = current.func_74775_l("tracker");
                if (missionId.equals(tracker.func_74779_i("id"))
                    || missionId.equals(current.func_74779_i("tracked_mission_id"))) {
                    mergeClanMissionAbsoluteFields(tracker, progress);
                    tracker.func_74772_a("progress_revision", incomingRevision);
                    current.func_218657_a("tracker", tracker);
                }
            }
            // Validation runs on the merged copy. If it throws, the held section and lastUpdatedMs
            // stay unchanged.
            validateClanMissionSnapshot(current);
            snapshot.func_218657_a("clan_missions", current);
            lastUpdatedMs = System.currentTimeMillis();
            return;
        }
        // Full replacement. The revision is rewritten as a long tag, whatever numeric type it
        // arrived as.
        CompoundNBT replacement = progress.func_74737_b();
        replacement.func_74772_a("progress_revision", incomingRevision);
        validateClanMissionSnapshot(replacement);
        snapshot.func_218657_a("clan_missions", replacement);
        lastUpdatedMs = System.currentTimeMillis();
    }

    /**
     * Overlays absolute values from source onto target and never increments anything. Fields that
     * are absent from source, or have the wrong tag type there, leave target as it was.
     */
    private static void mergeClanMissionAbsoluteFields(CompoundNBT target, CompoundNBT source) {
        for (String field : CLAN_PROGRESS_NUMERIC_FIELDS) {
            if (source.func_150297_b(field, TAG_ANY_NUMERIC)) {
                // Example: navigation_x sent as a float is stored as a double, and progress sent
                // as a long is narrowed and stored as an int.
                if (field.startsWith("navigation_")) {
                    target.func_74780_a(field, source.func_74769_h(field));
                } else if ("progress_revision".equals(field) || "retry_deadline_tick".equals(field)) {
                    target.func_74772_a(field, source.func_74763_f(field));
                } else {
                    target.func_74768_a(field, source.func_74762_e(field));
                }
            }
        }
        for (String field : CLAN_PROGRESS_STRING_FIELDS) {
            if (source.func_150297_b(field, TAG_STRING)) {
                target.func_74778_a(field, source.func_74779_i(field));
            }
        }
        for (String field : CLAN_PROGRESS_BOOLEAN_FIELDS) {
            if (source.func_150297_b(field, TAG_BYTE)) {
                target.func_74757_a(field, source.func_74767_n(field));
            }
        }
    }

    /**
     * Applies progress for one village mission already held in missions under its id. Unknown ids,
     * empty ids and the no-snapshot case are ignored, and invalid progress throws before any field
     * is written.
     */
    public static void acceptVillageMissionProgress(CompoundNBT progress) {
        if (!hasSnapshot() || progress == null) {
            return;
        }
        String missionId = progress.func_74779_i("id");
        if (missionId.isEmpty()) {
            return;
        }
        CompoundNBT missions = snapshot.func_74775_l("missions");
        CompoundNBT entry = missions.func_74775_l(missionId);
        // An empty entry means the mission is not on the held board, so the update is dropped.
        if (entry.isEmpty()) {
            return;
        }
        // Validation precedes every write below, so a throw leaves the entry as it was.
        validateVillageMissionProgress(progress, entry, missions);
        entry.func_74768_a("progress", progress.func_74762_e("progress"));
        entry.func_74768_a("target", Math.max(1, progress.func_74762_e("target")));
        entry.func_74768_a("objective_index", progress.func_74762_e("objective_index"));
        entry.func_74768_a("objective_count", progress.func_74762_e("objective_count"));
        entry.func_74778_a("progress_text", progress.func_74779_i("progress_text"));
        entry.func_74778_a("description", progress.func_74779_i("description"));
        entry.func_74757_a("active", progress.func_74767_n("active"));
        entry.func_74778_a("warning_text", progress.func_74779_i("warning_text"));
        // Optional procurement fields are copied only when present with the right type; missing
        // ones keep their held values.
        if (progress.func_150297_b("instance_id", TAG_STRING)) {
            entry.func_74778_a("instance_id", progress.func_74779_i("instance_id"));
        }
        if (progress.func_150297_b("auto_ready", TAG_BYTE)) {
            entry.func_74757_a("auto_ready", progress.func_74767_n("auto_ready"));
        }
        if (progress.func_150297_b("all_items_present", TAG_BYTE)) {
            entry.func_74757_a("all_items_present", progress.func_74767_n("all_items_present"));
        }
        if (progress.func_150297_b("turn_in_available", TAG_BYTE)) {
            entry.func_74757_a("turn_in_available", progress.func_74767_n("turn_in_available"));
        }
        if (progress.func_150297_b("turn_in_settling", TAG_BYTE)) {
            entry.func_74757_a("turn_in_settling", progress.func_74767_n("turn_in_settling"));
        }
        if (progress.func_150297_b("turn_in_reason", TAG_STRING)) {
            entry.func_74778_a("turn_in_reason", progress.func_74779_i("turn_in_reason"));
        }
        if (progress.func_150297_b("item_requirements", TAG_LIST)) {
            entry.func_218657_a("item_requirements", progress.func_150295_c("item_requirements", TAG_COMPOUND).func_74737_b());
        }
        // navigation_active is written in every case, but the target fields are replaced only
        // while it is true. When it is false, the previous label and coordinates remain beside the
        // false flag.
        entry.func_74757_a("navigation_active", progress.func_74767_n("navigation_active"));
        if (progress.func_74767_n("navigation_active")) {
            entry.func_74778_a("navigation_label", progress.func_74779_i("navigation_label"));
            entry.func_74778_a("navigation_dimension", progress.func_74779_i("navigation_dimension"));
            entry.func_74780_a("navigation_x", progress.func_74769_h("navigation_x"));
            entry.func_74780_a("navigation_y", progress.func_74769_h("navigation_y"));
            entry.func_74780_a("navigation_z", progress.func_74769_h("navigation_z"));
            entry.func_74780_a("navigation_radius", progress.func_74769_h("navigation_radius"));
            entry.func_74778_a("coordinate_status", progress.func_74779_i("coordinate_status"));
            entry.func_74768_a("navigation_checkpoint", progress.func_74762_e("navigation_checkpoint"));
            entry.func_74768_a("navigation_checkpoint_count", progress.func_74762_e("navigation_checkpoint_count"));
        }
        // The updated entry is stored as separate copies: under its id, as active_mission, and in
        // place of every rank-section offer with the same id.
        missions.func_218657_a(missionId, entry.func_74737_b());
        missions.func_218657_a("active_mission", entry.func_74737_b());
        ListNBT sections = missions.func_150295_c("rank_sections", TAG_COMPOUND);
        for (int sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++) {
            CompoundNBT section = sections.func_150305_b(sectionIndex);
            ListNBT offers = section.func_150295_c("offers", TAG_COMPOUND);
            for (int offerIndex = 0; offerIndex < offers.size(); offerIndex++) {
                if (missionId.equals(offers.func_150305_b(offerIndex).func_74779_i("id"))) {
                    offers.set(offerIndex, entry.func_74737_b());
                }
            }
            section.func_218657_a("offers", offers);
        }
        missions.func_218657_a("rank_sections", sections);
        snapshot.func_218657_a("missions", missions);
        lastUpdatedMs = System.currentTimeMillis();
    }

    /**
     * Checks a progress update against the held entry and the mission root. The entry decides
     * whether procurement rules apply, and the mission root supplies turn_in_session.
     */
    static void validateVillageMissionProgress(
        CompoundNBT progress,
        CompoundNBT entry,
        CompoundNBT missionRoot
    ) {
        String source = "village mission progress";
        // Null arguments fail as IllegalStateException, the same type as every other rejection
        // here.
        if (progress == null || entry == null || missionRoot == null) {
            throw new IllegalStateException(source + " is incomplete.");
        }
        // All five strings are required, including instance_id, even for standard missions.
        requireStringFields(progress, source,
            new String[]{"id", "instance_id", "progress_text", "description", "warning_text"});
        requireNumericFields(progress, source,
            new String[]{"progress", "target", "objective_index", "objective_count"});
        requireBooleanField(progress, "active", source);
        String missionId = progress.func_74779_i("id");
        int current = progress.func_74762_e("progress");
        int target = progress.func_74762_e("target");
        int objectiveIndex = progress.func_74762_e("objective_index");
        int objectiveCount = progress.func_74762_e("objective_count");
        // The update must name the same mission and be active, and must keep 0 <= progress <=
        // target <= 10000 and 0 <= objective_index < objective_count <= 64. Text lengths are
        // capped at 512, 2048 and 512 characters.
        if (!missionId.equals(entry.func_74779_i("id"))
            || !progress.func_74767_n("active")
            || current < 0
            || target <= 0
            || target > 10_000
            || current > target
            || objectiveCount < 1
            || objectiveCount > 64
            || objectiveIndex < 0
            || objectiveIndex >= objectiveCount
            || progress.func_74779_i("progress_text").length() > 512
            || progress.func_74779_i("description").length() > 2_048
            || progress.func_74779_i("warning_text").length() > 512) {
            throw new IllegalStateException(source + " has invalid bounds or identity.");
        }
        boolean procurement = entry.func_74767_n("procurement");
        // Standard missions may carry an empty item_requirements list or none at all; any row
        // makes them fail.
        if (!procurement) {
            if (progress.func_150297_b("item_requirements", TAG_LIST)
                && !progress.func_150295_c("item_requirements", TAG_COMPOUND).isEmpty()) {
                throw new IllegalStateException(source + " exposes item rows for a standard mission.");
            }
            return;
        }
        requireBooleanFields(progress, source,
            new String[]{"auto_ready", "all_items_present", "turn_in_available", "turn_in_settling"});
        requireStringField(progress, "turn_in_reason", source);
        requireListField(progress, "item_requirements", source);
        ListNBT rows = progress.func_150295_c("item_requirements", TAG_COMPOUND);
        int requiredTotal = validateItemRequirementRows(rows, source);
        // A procurement target must equal the sum of the required counts and cannot exceed 128.
        // The instance id must stay the accepted one, turn_in_reason is capped at 256 characters,
        // and auto_ready must be false.
        if (target != requiredTotal || target > 128
            || !progress.func_74779_i("instance_id").equals(entry.func_74779_i("instance_id"))
            || progress.func_74779_i("turn_in_reason").length() > 256
            || progress.func_74767_n("auto_ready")) {
            throw new IllegalStateException(source + " has invalid procurement metadata.");
        }
        // instance_id must also parse as a UUID; any parse failure is rethrown with the cause
        // attached.
        try {
            UUID.fromString(progress.func_74779_i("instance_id"));
        } catch (RuntimeException exception) {
            throw new IllegalStateException(source + " has an invalid procurement instance id.", exception);
        }
        // Rows must match the accepted rows index by index in item and required count; only owned
        // counts may change between updates.
        ListNBT acceptedRows = entry.func_150295_c("item_requirements", TAG_COMPOUND);
        if (acceptedRows.size() != rows.size()) {
            throw new IllegalStateException(source + " changed the accepted item requirements.");
        }
        int derivedProgress = 0;
        for (int index = 0; index < rows.size(); index++) {
            CompoundNBT row = rows.func_150305_b(index);
            CompoundNBT accepted = acceptedRows.func_150305_b(index);
            if (!row.func_74779_i("item").equals(accepted.func_74779_i("item"))
                || row.func_74762_e("required") != accepted.func_74762_e("required")) {
                throw new IllegalStateException(source + " changed the accepted item requirements.");
            }
            // Each row contributes at most its required count. Example: required 32 and 16 with
            // owned 40 and 5 gives progress 32 + 5 = 37 of 48, so all_items_present must be false.
            derivedProgress += Math.min(row.func_74762_e("owned"), row.func_74762_e("required"));
        }
        boolean allItems = derivedProgress == requiredTotal;
        // turn_in_available is allowed only when every item is present, the entry is not settling,
        // and the mission root reports an open turn-in session.
        if (current != derivedProgress
            || progress.func_74767_n("all_items_present") != allItems
            || (progress.func_74767_n("turn_in_available")
                && (!allItems || progress.func_74767_n("turn_in_settling")
                || !missionRoot.func_74767_n("turn_in_session")))) {
            throw new IllegalStateException(source + " contains inconsistent procurement progress.");
        }
    }

    /**
     * BossDropEconomyService validates the input even when no snapshot is held, so malformed input
     * throws either way. The validated result replaces boss_drops, and its ryo and cc also
     * overwrite the currency section.
     */
    public static void acceptBossDropState(CompoundNBT incoming) {
        CompoundNBT validated = BossDropEconomyService.validateClientSnapshot(incoming);
        if (!hasSnapshot()) {
            return;
        }
        snapshot.func_218657_a("boss_drops", validated);
        CompoundNBT currency = requireCompoundField(snapshot, "currency", "icee menu snapshot");
        currency.func_74772_a("ryo", validated.func_74763_f("ryo"));
        // cc arrives as a long and is narrowed to int by the cast; ryo stays a long.
        currency.func_74768_a("cc", (int) validated.func_74763_f("cc"));
        snapshot.func_218657_a("currency", currency);
        lastUpdatedMs = System.currentTimeMillis();
    }

    public static CompoundNBT getStory() {
        return getSnapshotCompound("story");
    }

    /**
     * Patches story.jonin_trial with whichever HUD fields are present with the expected tag type.
     * Counts are clamped at 0, and the health list is copied rather than shared.
     */
    public static void acceptJoninLeadershipHud(CompoundNBT incoming) {
        if (incoming == null) {
            throw new IllegalArgumentException("Jonin leadership HUD snapshot cannot be null.");
        }
        if (!hasSnapshot()) {
            return;
        }
        // With a snapshot held, both story and jonin_trial must exist, or this throws.
        CompoundNBT story = requireCompoundField(snapshot, "story", "icee menu snapshot");
        CompoundNBT jonin = requireCompoundField(story, "jonin_trial", "icee menu story snapshot");
        if (incoming.func_150297_b("squad_active", TAG_BYTE)) {
            jonin.func_74757_a("squad_active", incoming.func_74767_n("squad_active"));
        }
        if (incoming.func_150297_b("squad_command", TAG_STRING)) {
            jonin.func_74778_a("squad_command", incoming.func_74779_i("squad_command"));
        }
        if (incoming.func_150297_b("trainees_alive", TAG_ANY_NUMERIC)) {
            jonin.func_74768_a("trainees_alive", Math.max(0, incoming.func_74762_e("trainees_alive")));
        }
        if (incoming.func_150297_b("trainees_required_alive", TAG_ANY_NUMERIC)) {
            jonin.func_74768_a("trainees_required_alive", Math.max(0, incoming.func_74762_e("trainees_required_alive")));
        }
        if (incoming.func_150297_b("trainee_health", TAG_LIST)) {
            jonin.func_218657_a("trainee_health", incoming.func_150295_c("trainee_health", TAG_COMPOUND).func_74737_b());
        }
        story.func_218657_a("jonin_trial", jonin);
        snapshot.func_218657_a("story", story);
    }

    public static CompoundNBT getSquad() {
        return getSnapshotCompound("squad");
    }

    /**
     * Patches the squad section the same way. has_roster comes from the incoming roster_count, so
     * a roster_count of 0 or below sets it false.
     */
    public static void acceptSquadHud(CompoundNBT incoming) {
        if (incoming == null) {
            throw new IllegalArgumentException("Squad HUD snapshot cannot be null.");
        }
        if (!hasSnapshot()) {
            return;
        }
        CompoundNBT squad = requireCompoundField(snapshot, "squad", "icee menu snapshot");
        if (incoming.func_150297_b("deployed", TAG_BYTE)) {
            squad.func_74757_a("deployed", incoming.func_74767_n("deployed"));
        }
        if (incoming.func_150297_b("command", TAG_STRING)) {
            squad.func_74778_a("command", incoming.func_74779_i("command"));
        }
        if (incoming.func_150297_b("roster_count", TAG_ANY_NUMERIC)) {
            squad.func_74768_a("roster_count", Math.max(0, incoming.func_74762_e("roster_count")));
            squad.func_74757_a("has_roster", incoming.func_74762_e("roster_count") > 0);
        }
        if (incoming.func_150297_b("members_alive", TAG_ANY_NUMERIC)) {
            squad.func_74768_a("members_alive", Math.max(0, incoming.func_74762_e("members_alive")));
        }
        if (incoming.func_150297_b("member_health", TAG_LIST)) {
            squad.func_218657_a("member_health", incoming.func_150295_c("member_health", TAG_COMPOUND).func_74737_b());
        }
        snapshot.func_218657_a("squad", squad);
    }

    public static CompoundNBT getParty() {
        return getSnapshotCompound("party");
    }

    /**
     * rogue is optional: when it is absent or not a compound, a fresh empty compound is returned
     * instead of an exception.
     */
    public static CompoundNBT getRogue() {
        return hasSnapshot() && snapshot.func_150297_b("rogue", TAG_COMPOUND)
            ? snapshot.func_74775_l("rogue")
            : new CompoundNBT();
    }

    public static CompoundNBT getPvpArena() {
        return getSnapshotCompound("pvp_arena");
    }

    public static CompoundNBT getPvpMissions() {
        return getSnapshotCompound("pvp_missions");
    }

    /**
     * Validates before checking for a snapshot, so invalid arena state throws even when it would
     * be discarded. There is no revision check, so each valid state replaces the held one.
     */
    public static void acceptPvpArenaState(CompoundNBT incoming) {
        if (incoming == null) {
            throw new IllegalArgumentException("PvP arena state cannot be null.");
        }
        validatePvpArenaSnapshot(incoming);
        if (!hasSnapshot()) {
            return;
        }
        snapshot.func_218657_a("pvp_arena", incoming.func_74737_b());
        lastUpdatedMs = System.currentTimeMillis();
    }

    /**
     * Accepts rewards at a revision equal to or above the held one; only a lower revision is
     * dropped. Example: with 4 held, an incoming 4 replaces the rewards and restarts the countdown
     * base, while 3 is ignored.
     */
    public static void acceptEngagementRewardState(CompoundNBT incoming) {
        // EngagementRewardsService reports failure with false instead of throwing, so the check is
        // turned into an exception here.
        if (!EngagementRewardsService.validateClientSnapshot(incoming)) {
            throw new IllegalStateException("Engagement reward client state failed strict validation.");
        }
        CompoundNBT validated = incoming.func_74737_b();
        if (!hasSnapshot()) {
            return;
        }
        long incomingRevision = validated.func_74763_f("revision");
        if (incomingRevision < engagementRewardRevision) {
            return;
        }
        snapshot.func_218657_a("engagement_rewards", validated);
        // Tokens are copied into the root and into build, so every read of stat_reset_tokens
        // agrees.
        mergeEngagementStatResetTokens(validated);
        engagementRewardRevision = incomingRevision;
        engagementRewardsUpdatedMs = System.currentTimeMillis();
        lastUpdatedMs = engagementRewardsUpdatedMs;
    }

    /**
     * The build compound is copied, changed and put back; without a build section only the root
     * value is set.
     */
    private static void mergeEngagementStatResetTokens(CompoundNBT rewards) {
        int statResetTokens = rewards.func_74762_e("stat_reset_tokens");
        snapshot.func_74768_a("stat_reset_tokens", statResetTokens);
        if (snapshot.func_150297_b("build", TAG_COMPOUND)) {
            CompoundNBT build = snapshot.func_74775_l("build").func_74737_b();
            build.func_74768_a("stat_reset_tokens", statResetTokens);
            snapshot.func_218657_a("build", build);
        }
    }

    public static CompoundNBT getEngagementRewards() {
        return getSnapshotCompound("engagement_rewards");
    }

    /**
     * Counts down from the seconds in the last accepted rewards, using local elapsed time.
     * Example: reset_remaining_seconds 3600 and 125400 ms since acceptance means 125 whole seconds
     * have passed, giving 3475. Results never drop below 0 and are capped at Integer.MAX_VALUE.
     */
    public static int getEngagementRewardResetRemainingSeconds(boolean weekly) {
        CompoundNBT rewards = getEngagementRewards();
        if (rewards.isEmpty()) {
            return 0;
        }
        CompoundNBT period = rewards.func_74775_l(weekly ? "weekly" : "daily");
        long snapshotSeconds = Math.max(0L, period.func_74763_f("reset_remaining_seconds"));
        // With no acceptance time recorded, elapsed time is 0 and the snapshot value is returned
        // as it is.
        long elapsedSeconds = engagementRewardsUpdatedMs <= 0L
            ? 0L
            : Math.max(0L, (System.currentTimeMillis() - engagementRewardsUpdatedMs) / 1_000L);
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, snapshotSeconds - elapsedSeconds));
    }

    /**
     * Requires a revision strictly above the held pvp_missions revision, unlike engagement
     * rewards, which also accept an equal one. A stored update restarts the arena reroll timestamp
     * too.
     */
    public static void acceptPvpArenaMissions(CompoundNBT incoming) {
        if (incoming == null) {
            throw new IllegalArgumentException("PvP arena mission state cannot be null.");
        }
        validatePvpMissionSnapshot(incoming);
        if (!hasSnapshot()) {
            return;
        }
        CompoundNBT current = requireCompoundField(
            snapshot,
            "pvp_missions",
            "icee menu snapshot"
        );
        if (incoming.func_74763_f("revision") <= current.func_74763_f("revision")) {
            return;
        }
        snapshot.func_218657_a("pvp_missions", incoming.func_74737_b());
        lastUpdatedMs = System.currentTimeMillis();
        arenaMissionRerollUpdatedMs = lastUpdatedMs;
    }

    public static long getMissionRerollSnapshotUpdatedMs(boolean arena) {
        return arena ? arenaMissionRerollUpdatedMs : villageMissionRerollUpdatedMs;
    }

    public static CompoundNBT getFastTravel() {
        return getSnapshotCompound("fast_travel");
    }

    public static long getFastTravelRemainingTicks() {
        return remainingFastTravelCooldownTicks(fastTravelCooldownExpiresMs, System.currentTimeMillis());
    }

    /**
     * Rounds ticks up to whole seconds at 20 ticks each. Example: 21 ticks gives 1 + 20 / 20 = 2
     * seconds, 20 ticks gives 1 + 19 / 20 = 1, and 0 gives 0.
     */
    public static int getFastTravelRemainingSeconds() {
        long ticks = getFastTravelRemainingTicks();
        if (ticks <= 0L) {
            return 0;
        }
        long seconds = 1L + ((ticks - 1L) / 20L);
        return (int) Math.min(Integer.MAX_VALUE, seconds);
    }

    /**
     * Converts remaining ticks to an absolute deadline at 50 ms per tick, saturating at
     * Long.MAX_VALUE instead of overflowing; a negative now is treated as 0. Example: now 1000
     * with 40 ticks gives 1000 + 2000 = 3000.
     */
    static long fastTravelCooldownDeadlineMs(long nowMs, long remainingTicks) {
        if (remainingTicks <= 0L) {
            return 0L;
        }
        long safeNow = Math.max(0L, nowMs);
        // Guards the multiplication: above Long.MAX_VALUE / 50 ticks, the duration itself is
        // capped.
        long durationMs = remainingTicks > Long.MAX_VALUE / 50L ? Long.MAX_VALUE : remainingTicks * 50L;
        return safeNow > Long.MAX_VALUE - durationMs ? Long.MAX_VALUE : safeNow + durationMs;
    }

    /**
     * Inverse of fastTravelCooldownDeadlineMs, rounding partial ticks up. Example: 51 ms left
     * gives 1 + 50 / 50 = 2 ticks, 50 ms gives 1, and a passed deadline gives 0.
     */
    static long remainingFastTravelCooldownTicks(long deadlineMs, long nowMs) {
        long safeNow = Math.max(0L, nowMs);
        if (deadlineMs <= safeNow) {
            return 0L;
        }
        long remainingMs = deadlineMs - safeNow;
        return 1L + ((remainingMs - 1L) / 50L);
    }

    /**
     * A null compound or a negative remaining_ticks clears the deadline to 0.
     */
    private static void acceptFastTravelSnapshot(CompoundNBT fastTravel) {
        long remainingTicks = fastTravel == null
            ? 0L
            : Math.max(0L, fastTravel.func_74763_f("remaining_ticks"));
        fastTravelCooldownExpiresMs = fastTravelCooldownDeadlineMs(
            System.currentTimeMillis(),
            remainingTicks
        );
    }

    public static CompoundNBT getDiscord() {
        return getSnapshotCompound("discord");
    }

    public static CompoundNBT getDna() {
        return getSnapshotCompound("dna");
    }

    /**
     * Returns 0 without a snapshot. With one, the field must be a non-negative int tag, and it is
     * then checked again by TsuchigumoJutsuPresentation.requireUpgradeTier.
     */
    public static int getTsuchigumoUpgradeTier() {
        if (!hasSnapshot()) {
            return 0;
        }
        int tier = requireNonNegativeWholeIntField(
            getDna(),
            "tsuchigumo_upgrade_tier",
            "icee menu DNA snapshot"
        );
        return TsuchigumoJutsuPresentation.requireUpgradeTier(tier);
    }

    public static CompoundNBT getCurrency() {
        return getSnapshotCompound("currency");
    }

    public static CompoundNBT getCcShop() {
        return getSnapshotCompound("cc_shop");
    }

    public static boolean getBuildBoolean(String key, boolean fallback) {
        if (!hasSnapshot()) {
            return fallback;
        }
        CompoundNBT build = getBuild();
        requireBooleanField(build, key, "icee menu build snapshot");
        return build.func_74767_n(key);
    }

    /**
     * A held snapshot's build flag takes precedence; the mirror answers only when nothing is held,
     * and gives false if it was never set.
     */
    public static boolean isCombatModeActive() {
        if (hasSnapshot()) {
            return getBuildBoolean("combat_mode", false);
        }
        return combatModeMirrorKnown && combatModeMirror;
    }

    /**
     * Updates the mirror even with no snapshot, so a combat-mode sync that arrives first is still
     * reported. A held build is updated too, so both reads agree.
     */
    public static void setCombatModeMirror(boolean enabled) {
        combatModeMirror = enabled;
        combatModeMirrorKnown = true;
        lastUpdatedMs = System.currentTimeMillis();
        if (!hasSnapshot()) {
            return;
        }

        CompoundNBT build = requireCompoundField(snapshot, "build", "icee menu snapshot");
        build.func_74757_a("combat_mode", enabled);
        snapshot.func_218657_a("build", build);
    }

    /**
     * Replaces all eight slot ids of one hotbar. Each id is trimmed and checked against its slot,
     * an empty id marks a free slot, and the result goes to the mirrors and, when a snapshot is
     * held, to the build under ShinobiBuildSystem.combatSlotDataKey.
     */
    public static void setCombatSlotsState(int activeHotbar, String[] requirementIds) {
        int hotbar = requireCombatHotbar(activeHotbar, "combat slots sync");
        if (requirementIds == null) {
            throw new IllegalArgumentException("Combat slots sync requires slot ids.");
        }
        // A shorter or longer array is rejected rather than padded or cut.
        if (requirementIds.length != 8) {
            throw new IllegalArgumentException(
                "Combat slots sync requires exactly 8 slot ids, got " + requirementIds.length + "."
            );
        }
        String[] validated = new String[8];
        for (int slot = 1; slot <= 8; slot++) {
            validated[slot - 1] = requireCombatSlotRequirementId(
                slot,
                requirementIds[slot - 1],
                "combat slots sync slot " + slot
            );
            combatHotbarSlotMirrors[hotbar][slot] = validated[slot - 1];
        }
        // The synced hotbar also becomes the active one: a sync for hotbar 2 makes
        // getActiveCombatHotbar report 2.
        activeCombatHotbarMirror = hotbar;
        activeCombatHotbarMirrorKnown = true;
        lastUpdatedMs = System.currentTimeMillis();
        if (!hasSnapshot()) {
            return;
        }

        CompoundNBT build = requireCompoundField(snapshot, "build", "icee menu snapshot");
        build.func_74768_a("active_combat_hotbar", hotbar);
        for (int slot = 1; slot <= 8; slot++) {
            build.func_74778_a(ShinobiBuildSystem.combatSlotDataKey(hotbar, slot), validated[slot - 1]);
        }

        snapshot.func_218657_a("build", build);
    }

    /**
     * Only slots 1 to 8 are accepted; an empty id means nothing is assigned.
     */
    public static boolean hasAssignedCombatSlot(int slot) {
        if (slot < 1 || slot > 8) {
            throw new IllegalArgumentException(
                "Combat slot assignment lookup references invalid slot " + slot + "."
            );
        }
        return !getActiveCombatSlot(slot).isEmpty();
    }

    public static int getActiveCombatHotbar() {
        return activeCombatHotbarMirrorKnown
            ? activeCombatHotbarMirror
            : 1;
    }

    public static boolean hasActiveCombatHotbarMirror() {
        return activeCombatHotbarMirrorKnown;
    }

    /**
     * Reads the active hotbar's mirror first. A null mirror, not filled since clearSnapshot, falls
     * back to the build string, or to an empty id when nothing is held.
     */
    public static String getActiveCombatSlot(int slot) {
        if (!ShinobiBuildSystem.isValidSlot(slot)) {
            throw new IllegalArgumentException(
                "Combat slot lookup references invalid slot " + slot + "."
            );
        }
        int hotbar = getActiveCombatHotbar();
        String mirrored = combatHotbarSlotMirrors[hotbar][slot];
        if (mirrored != null) {
            return mirrored;
        }
        if (!hasSnapshot()) {
            return "";
        }
        // With a snapshot, the build string must exist, or getBuildString throws.
        return getBuildString(ShinobiBuildSystem.combatSlotDataKey(hotbar, slot), "");
    }

    /**
     * Same fallback rule as getInt, applied to the build section; getBuildString below matches it
     * for strings.
     */
    public static int getBuildInt(String key, int fallback) {
        if (!hasSnapshot()) {
            return fallback;
        }
        CompoundNBT build = getBuild();
        requireNumericField(build, key, "icee menu build snapshot");
        return build.func_74762_e(key);
    }

    public static String getBuildString(String key, String fallback) {
        if (!hasSnapshot()) {
            return fallback;
        }
        CompoundNBT build = getBuild();
        requireStringField(build, key, "icee menu build snapshot");
        return build.func_74779_i(key);
    }

    /**
     * Reads the base stats section, while getEffectiveStat reads effective_stats. Both throw for a
     * key absent from a held snapshot.
     */
    public static double getStat(String key, double fallback) {
        if (!hasSnapshot()) {
            return fallback;
        }
        CompoundNBT stats = getSnapshotCompound("stats");
        requireNumericField(stats, key, "icee menu stats snapshot");
        return stats.func_74769_h(key);
    }

    public static double getEffectiveStat(String key, double fallback) {
        if (!hasSnapshot()) {
            return fallback;
        }
        CompoundNBT stats = getSnapshotCompound("effective_stats");
        requireNumericField(stats, key, "icee menu effective stats snapshot");
        return stats.func_74769_h(key);
    }

    public static NatureJutsuUpgradeTier getNatureJutsuUpgradeTier(String requirementId) {
        if (!hasSnapshot()) {
            return NatureJutsuUpgradeTier.TIER_0;
        }
        return readNatureJutsuUpgradeTier(getSnapshotCompound("nature_jutsu_upgrades"), requirementId);
    }

    /**
     * An ineligible id, null upgrades, a missing key, a non-int tag, or a level that
     * NatureJutsuUpgradeTier.tryForLevel rejects all read as TIER_0 instead of throwing.
     */
    static NatureJutsuUpgradeTier readNatureJutsuUpgradeTier(CompoundNBT upgrades, String requirementId) {
        if (!NatureJutsuUpgradeCatalog.isEligible(requirementId)
            || upgrades == null
            || !upgrades.func_150297_b(requirementId, TAG_INT)) {
            return NatureJutsuUpgradeTier.TIER_0;
        }
        NatureJutsuUpgradeTier tier = NatureJutsuUpgradeTier.tryForLevel(upgrades.func_74762_e(requirementId));
        return tier == null ? NatureJutsuUpgradeTier.TIER_0 : tier;
    }

    public static int getKekkeiJutsuUpgradeTier(String requirementId) {
        if (!hasSnapshot()) {
            return 0;
        }
        return readKekkeiJutsuUpgradeTier(getSnapshotCompound("kekkei_jutsu_upgrades"), requirementId);
    }

    /**
     * Same fallback rules using plain ints: only 0 to 3 are kept, so a stored 4 or -1 reads as 0.
     */
    static int readKekkeiJutsuUpgradeTier(CompoundNBT upgrades, String requirementId) {
        if (!KekkeiJutsuUpgradeCatalog.isEligible(requirementId)
            || upgrades == null
            || !upgrades.func_150297_b(requirementId, TAG_INT)) {
            return 0;
        }
        int tier = upgrades.func_74762_e(requirementId);
        return tier >= 0 && tier <= 3 ? tier : 0;
    }

    /**
     * A null or empty id counts as done. Otherwise the unlock must exist as a byte tag; with no
     * snapshot the unlocks compound is empty, so any non-empty id throws.
     */
    public static boolean isUnlockDone(String unlockId) {
        if (unlockId == null || unlockId.isEmpty()) {
            return true;
        }
        CompoundNBT unlocks = getUnlocks();
        if (!unlocks.func_150297_b(unlockId, TAG_BYTE)) {
            throw new IllegalStateException(
                "Icee menu unlock snapshot is missing unlock id '" + unlockId + "'."
            );
        }
        return unlocks.func_74767_n(unlockId);
    }

    /**
     * Presence test that does not throw; with no snapshot it returns false for any non-empty id.
     */
    public static boolean hasUnlockEntry(String unlockId) {
        if (unlockId == null || unlockId.isEmpty()) {
            return true;
        }
        return getUnlocks().func_150297_b(unlockId, TAG_BYTE);
    }

    /**
     * With a snapshot held, both the requirement entry and the flag must exist; the fallback
     * applies only when nothing is held.
     */
    public static boolean getRequirementFlag(String requirementId, String flag, boolean fallback) {
        if (!hasSnapshot()) {
            return fallback;
        }
        CompoundNBT requirements = getSnapshotCompound("requirements");
        CompoundNBT requirement = requireCompoundField(
            requirements,
            requirementId,
            "icee menu requirements snapshot"
        );
        requireBooleanField(requirement, flag, "icee menu requirement entry " + requirementId);
        return requirement.func_74767_n(flag);
    }

    /**
     * The jutsu tree getters look up the node with getJutsuTreeNode, which throws for an id
     * missing from a held snapshot.
     */
    public static boolean getJutsuTreeFlag(String nodeId, String flag, boolean fallback) {
        if (!hasSnapshot()) {
            return fallback;
        }
        CompoundNBT node = getJutsuTreeNode(nodeId);
        requireBooleanField(node, flag, "icee menu jutsu tree node " + nodeId);
        return node.func_74767_n(flag);
    }

    public static int getJutsuTreeInt(String nodeId, String key, int fallback) {
        if (!hasSnapshot()) {
            return fallback;
        }
        CompoundNBT node = getJutsuTreeNode(nodeId);
        requireNumericField(node, key, "icee menu jutsu tree node " + nodeId);
        return node.func_74762_e(key);
    }

    public static String getJutsuTreeString(String nodeId, String key, String fallback) {
        if (!hasSnapshot()) {
            return fallback;
        }
        CompoundNBT node = getJutsuTreeNode(nodeId);
        requireStringField(node, key, "icee menu jutsu tree node " + nodeId);
        return node.func_74779_i(key);
    }

    /**
     * Accepts slots 1 to 8 and requires 0 <= remaining <= total. A zero remaining or total clears
     * the slot; otherwise the expiry is now plus remaining ticks at 50 ms each. Example: 40 of 100
     * ticks gives an expiry of now + 2000 ms and a total of 100.
     */
    public static void setCombatCooldown(int slot, int remainingTicks, int totalTicks) {
        if (slot < 1 || slot >= cooldownExpiresMs.length) {
            throw new IllegalArgumentException(
                "Combat cooldown sync references invalid slot " + slot + "."
            );
        }
        if (remainingTicks < 0 || totalTicks < 0) {
            throw new IllegalArgumentException(
                "Combat cooldown sync for slot " + slot
                    + " cannot be negative: remaining=" + remainingTicks
                    + ", total=" + totalTicks + "."
            );
        }
        if (totalTicks < remainingTicks) {
            throw new IllegalArgumentException(
                "Combat cooldown sync for slot " + slot
                    + " has total ticks below remaining ticks: remaining=" + remainingTicks
                    + ", total=" + totalTicks + "."
            );
        }
        int remaining = remainingTicks;
        int total = totalTicks;
        // A zero total is allowed only with zero remaining, given the checks above; either way the
        // slot is cleared.
        if (remaining <= 0 || total <= 0) {
            cooldownExpiresMs[slot] = 0L;
            cooldownTotals[slot] = 0;
            return;
        }
        cooldownTotals[slot] = total;
        // remaining * 50L is computed as a long, so large tick counts do not overflow int.
        cooldownExpiresMs[slot] = System.currentTimeMillis() + (remaining * 50L);
    }

    /**
     * Out-of-range slots read as 0 instead of throwing. Partial ticks round up: 120 ms left gives
     * ceil(2.4) = 3.
     */
    public static int getCombatCooldownRemainingTicks(int slot) {
        if (slot < 1 || slot >= cooldownExpiresMs.length) {
            return 0;
        }
        long remainingMs = cooldownExpiresMs[slot] - System.currentTimeMillis();
        if (remainingMs <= 0L) {
            return 0;
        }
        return (int) Math.ceil(remainingMs / 50.0D);
    }

    public static int getCombatCooldownTotalTicks(int slot) {
        if (slot < 1 || slot >= cooldownTotals.length) {
            return 0;
        }
        return cooldownTotals[slot];
    }

    /**
     * Null or empty input resets to no burnout with two free casts. In a non-empty compound each
     * missing key reads as 0, so free casts become 0 there.
     */
    public static void acceptJutsuBurnoutSnapshot(CompoundNBT burnout) {
        if (burnout == null || burnout.isEmpty()) {
            setJutsuBurnout(0, 0, 2, 0, 0L);
            return;
        }
        setJutsuBurnout(
            burnout.func_74762_e("remaining_ticks"),
            burnout.func_74762_e("total_ticks"),
            burnout.func_74762_e("free_casts_remaining"),
            burnout.func_74762_e("delay_ticks"),
            burnout.func_74763_f("blocked_pulse_tick")
        );
    }

    /**
     * Turns server burnout values into local deadlines; the getters below compare them with the
     * current clock.
     */
    public static void setJutsuBurnout(
        int remainingTicks,
        int totalTicks,
        int freeCastsRemaining,
        int delayTicks,
        long blockedPulseTick
    ) {
        long now = System.currentTimeMillis();
        int remaining = Math.max(0, remainingTicks);
        // Total is raised to at least the remaining value, so remaining 40 with total 30 stores a
        // total of 40.
        int total = Math.max(remaining, totalTicks);
        burnoutFreeCastsRemaining = Math.max(0, Math.min(2, freeCastsRemaining));
        burnoutDelayTicks = Math.max(0, delayTicks);
        if (remaining <= 0 || total <= 0) {
            burnoutExpiresMs = 0L;
            burnoutTotalTicks = 0;
        } else {
            burnoutTotalTicks = total;
            burnoutExpiresMs = now + (remaining * 50L);
        }
        // Chooses when the free-cast count reads as full again: never needed when it is already 2,
        // at burnout expiry while burnout runs, otherwise one second from now.
        if (burnoutFreeCastsRemaining >= 2) {
            burnoutFreeRecoverMs = 0L;
        } else if (remaining > 0 && burnoutExpiresMs > 0L) {
            burnoutFreeRecoverMs = burnoutExpiresMs;
        } else {
            burnoutFreeRecoverMs = now + 1_000L;
        }
        // A new positive pulse tick restarts the elapsed timer, repeating the same tick keeps the
        // original start, and 0 or less clears it.
        if (blockedPulseTick > 0L && blockedPulseTick != burnoutBlockedPulseTick) {
            burnoutBlockedPulseTick = blockedPulseTick;
            burnoutBlockedPulseStartMs = now;
        } else if (blockedPulseTick <= 0L) {
            burnoutBlockedPulseTick = 0L;
            burnoutBlockedPulseStartMs = 0L;
        }
    }

    /**
     * Rounds partial ticks up, the same way as combat cooldowns.
     */
    public static int getJutsuBurnoutRemainingTicks() {
        long remainingMs = burnoutExpiresMs - System.currentTimeMillis();
        if (remainingMs <= 0L) {
            return 0;
        }
        return (int) Math.ceil(remainingMs / 50.0D);
    }

    /**
     * Total and delay read as 0 once the remaining time has run out, although the stored values
     * are kept.
     */
    public static int getJutsuBurnoutTotalTicks() {
        return getJutsuBurnoutRemainingTicks() <= 0 ? 0 : burnoutTotalTicks;
    }

    /**
     * Reports 2 once the recovery time has passed, without changing the stored count; the next
     * setJutsuBurnout replaces it.
     */
    public static int getJutsuBurnoutFreeCastsRemaining() {
        if (burnoutFreeCastsRemaining < 2
            && burnoutFreeRecoverMs > 0L
            && System.currentTimeMillis() >= burnoutFreeRecoverMs) {
            return 2;
        }
        return burnoutFreeCastsRemaining;
    }

    public static int getJutsuBurnoutDelayTicks() {
        return getJutsuBurnoutRemainingTicks() <= 0 ? 0 : burnoutDelayTicks;
    }

    /**
     * Long.MAX_VALUE stands for no active pulse, so callers comparing elapsed time with a window
     * see it as long over.
     */
    public static long getJutsuBurnoutBlockedPulseElapsedMs() {
        if (burnoutBlockedPulseStartMs <= 0L) {
            return Long.MAX_VALUE;
        }
        return Math.max(0L, System.currentTimeMillis() - burnoutBlockedPulseStartMs);
    }

    /**
     * Checks the structure of a full snapshot: required root keys and sections first, then each
     * section's own validator. Every failure is an IllegalStateException naming the section and
     * the field.
     */
    private static void validateSnapshot(CompoundNBT incoming) {
        requireNumericFields(incoming, "icee menu snapshot", REQUIRED_NUMERIC_FIELDS);
        requireCompoundFields(incoming, "icee menu snapshot", REQUIRED_COMPOUND_FIELDS);
        CompoundNBT modeMastery = incoming.func_74775_l("mode_mastery");
        // Each listed masterable mode must have all seven numbers and all three strings.
        for (String requirementId : REQUIRED_MODE_MASTERY_IDS) {
            requireCompoundField(modeMastery, requirementId, "icee menu mode mastery snapshot");
            requireNumericFields(
                modeMastery.func_74775_l(requirementId),
                "icee menu mode mastery entry " + requirementId,
                REQUIRED_MODE_MASTERY_NUMERIC_FIELDS
            );
            requireStringFields(
                modeMastery.func_74775_l(requirementId),
                "icee menu mode mastery entry " + requirementId,
                REQUIRED_MODE_MASTERY_STRING_FIELDS
            );
        }
        // The three stat sections share one rule: every key from ShinobiBuildSystem.getStatKeys
        // must be numeric.
        validateBuildSnapshot(incoming.func_74775_l("build"));
        validateStatSnapshot(incoming.func_74775_l("stats"), "icee menu stats snapshot");
        validateStatSnapshot(incoming.func_74775_l("committed_stats"), "icee menu committed stats snapshot");
        validateStatSnapshot(incoming.func_74775_l("effective_stats"), "icee menu effective stats snapshot");
        validateRequirementSnapshot(incoming.func_74775_l("requirements"));
        validateJutsuTreeSnapshot(incoming.func_74775_l("jutsu_tree_nodes"));
        validateNatureJutsuUpgradeSnapshot(incoming.func_74775_l("nature_jutsu_upgrades"));
        validateKekkeiJutsuUpgradeSnapshot(incoming.func_74775_l("kekkei_jutsu_upgrades"));
        validateSusanooProgressionSnapshot(incoming.func_74775_l("susanoo_progression"));
        // tenseigan_appearance is optional, but when present it must be a compound holding both
        // flags as strict 0 or 1 bytes.
        if (incoming.func_74764_b("tenseigan_appearance")) {
            if (!incoming.func_150297_b("tenseigan_appearance", TAG_COMPOUND)) {
                throw new IllegalStateException("TCM appearance snapshot must be a compound.");
            }
            CompoundNBT appearance = incoming.func_74775_l("tenseigan_appearance");
            requireStrictBooleanField(appearance, "show_cosmetics", "TCM appearance snapshot");
            requireStrictBooleanField(appearance, "use_tcm_susanoo_color", "TCM appearance snapshot");
        }
        validateTailedBeastSnapshot(incoming.func_74775_l("tailed_beasts"));
        // Here the DNA booleans only need to be byte tags; validateDnaRollSnapshot then requires
        // them to be strictly 0 or 1 and checks how the pending-roll flags combine.
        CompoundNBT dna = incoming.func_74775_l("dna");
        requireNumericFields(dna, "icee menu dna snapshot", REQUIRED_DNA_NUMERIC_FIELDS);
        requireBooleanField(dna, "starter_nature_rolled", "icee menu dna snapshot");
        requireBooleanField(dna, "pending_roll_active", "icee menu dna snapshot");
        requireBooleanField(dna, "pending_clan_batch_active", "icee menu dna snapshot");
        requireBooleanField(dna, "pending_sage_batch_active", "icee menu dna snapshot");
        requireBooleanField(dna, "pending_sword_batch_active", "icee menu dna snapshot");
        requireBooleanField(dna, "pending_any_roll_active", "icee menu dna snapshot");
        requireBooleanField(dna, "dna_identify_queue_fast_visual", "icee menu dna snapshot");
        requireStringField(dna, "starter_nature_id", "icee menu dna snapshot");
        requireStringField(dna, "pending_roll_type", "icee menu dna snapshot");
        requireListFields(dna, "icee menu dna snapshot", REQUIRED_DNA_LIST_FIELDS);
        validateDnaRollSnapshot(dna);
        requireNumericField(incoming.func_74775_l("currency"), "cc", "icee menu currency snapshot");
        requireNumericField(incoming.func_74775_l("currency"), "ryo", "icee menu currency snapshot");
        requireListField(incoming.func_74775_l("cc_shop"), "products", "icee menu CC shop snapshot");
        // The CC shop is checked against the DNA sage_mode_roll_credits, which its Sage product's
        // owned_count must equal.
        validateCcShopSnapshot(
            incoming.func_74775_l("cc_shop"),
            dna.func_74762_e("sage_mode_roll_credits")
        );
        // Boss drop validation signals failure by throwing; engagement reward validation returns
        // false, which is turned into an exception here.
        BossDropEconomyService.validateClientSnapshot(incoming.func_74775_l("boss_drops"));
        if (!EngagementRewardsService.validateClientSnapshot(incoming.func_74775_l("engagement_rewards"))) {
            throw new IllegalStateException("Icee menu engagement reward snapshot is invalid.");
        }
        CompoundNBT missions = incoming.func_74775_l("missions");
        requireNumericFields(missions, "icee menu mission snapshot", REQUIRED_MISSION_NUMERIC_FIELDS);
        requireBooleanField(missions, "village_system", "icee menu mission snapshot");
        requireBooleanField(missions, "coordinator_session", "icee menu mission snapshot");
        requireBooleanField(missions, "turn_in_session", "icee menu mission snapshot");
        requireStringField(missions, "turn_in_session_text", "icee menu mission snapshot");
        requireBooleanField(missions, "board_locked", "icee menu mission snapshot");
        requireStringField(missions, "board_lock_text", "icee menu mission snapshot");
        requireBooleanField(missions, "has_active_mission", "icee menu mission snapshot");
        // Reroll fields are required on the village board only when village_system is true.
        if (missions.func_74767_n("village_system")) {
            validateMissionRerollSnapshot(missions);
        }
        requireNumericField(missions, "active_count", "icee menu mission snapshot");
        requireNumericField(missions, "cycle_start", "icee menu mission snapshot");
        requireNumericField(missions, "cycle_end", "icee menu mission snapshot");
        requireNumericField(missions, "cycle_index", "icee menu mission snapshot");
        requireStringField(missions, "player_village", "icee menu mission snapshot");
        requireStringField(missions, "tracked_mission_id", "icee menu mission snapshot");
        requireStringField(missions, "active_mission_id", "icee menu mission snapshot");
        requireListField(missions, "rank_sections", "icee menu mission snapshot");
        requireCompoundField(missions, "leaderboard", "icee menu mission snapshot");
        requireListField(missions.func_74775_l("leaderboard"), "rows", "icee menu mission leaderboard snapshot");
        requireCompoundField(missions, "events", "icee menu mission snapshot");
        requireListField(missions.func_74775_l("events"), "rows", "icee menu mission event snapshot");
        // Offers and the active mission are checked per entry after the board-level keys.
        validateVillageMissionEntries(missions);
        // A non-empty player_village adds requirements for standing, standing_tier and
        // service_record.
        if (!missions.func_74779_i("player_village").isEmpty()) {
            requireNumericField(missions, "standing", "icee menu village service snapshot");
            requireStringField(missions, "standing_tier", "icee menu village service snapshot");
            requireCompoundField(missions, "service_record", "icee menu village service snapshot");
        }
        validateClanMissionSnapshot(incoming.func_74775_l("clan_missions"));
        validatePvpArenaSnapshot(incoming.func_74775_l("pvp_arena"));
        validatePvpMissionSnapshot(incoming.func_74775_l("pvp_missions"));
        CompoundNBT party = incoming.func_74775_l("party");
        requireBooleanField(party, "villagePvpProtection", "icee menu party snapshot");
        CompoundNBT discord = incoming.func_74775_l("discord");
        requireBooleanField(discord, "available", "icee menu discord snapshot");
        requireBooleanField(discord, "linked", "icee menu discord snapshot");
        requireBooleanField(discord, "benefit_active", "icee menu discord snapshot");
        requireStringField(discord, "status", "icee menu discord snapshot");
        requireStringField(discord, "base_chakra_color", "icee menu discord snapshot");
        requireStringField(discord, "effective_chakra_color", "icee menu discord snapshot");
        requireStringField(discord, "effective_chakra_color_name", "icee menu discord snapshot");
        requireNumericField(discord, "effective_chakra_ui_color", "icee menu discord snapshot");
    }

    /**
     * Checks the arena counters for consistency with each other. Example: arena_count 4 with
     * active_matches 1 requires available_arenas 3, and queue_position 2 of queue_size 5 requires
     * queued to be true.
     */
    private static void validatePvpArenaSnapshot(CompoundNBT pvpArena) {
        String source = "icee menu pvp arena snapshot";
        requireNumericFields(pvpArena, source, REQUIRED_PVP_NUMERIC_FIELDS);
        requireBooleanField(pvpArena, "queued", source);
        requireBooleanField(pvpArena, "queue_locked", source);
        requireBooleanField(pvpArena, "in_match", source);
        requireStringField(pvpArena, "queue_lock_text", source);
        requireStringField(pvpArena, "arena", source);
        requireStringField(pvpArena, "opponent", source);
        for (String field : REQUIRED_PVP_NUMERIC_FIELDS) {
            if (pvpArena.func_74762_e(field) < 0) {
                throw new IllegalStateException(source + " field '" + field + "' cannot be negative.");
            }
        }
        int arenaCount = pvpArena.func_74762_e("arena_count");
        int activeMatches = pvpArena.func_74762_e("active_matches");
        int queueSize = pvpArena.func_74762_e("queue_size");
        int queuePosition = pvpArena.func_74762_e("queue_position");
        boolean queued = pvpArena.func_74767_n("queued");
        boolean inMatch = pvpArena.func_74767_n("in_match");
        boolean queueLocked = pvpArena.func_74767_n("queue_locked");
        String lockText = pvpArena.func_74779_i("queue_lock_text");
        String arena = pvpArena.func_74779_i("arena");
        String opponent = pvpArena.func_74779_i("opponent");
        // match_seconds must be positive even while idle.
        if (pvpArena.func_74762_e("match_seconds") <= 0) {
            throw new IllegalStateException(source + " requires a positive match duration.");
        }
        if (activeMatches > arenaCount
            || pvpArena.func_74762_e("available_arenas") != arenaCount - activeMatches) {
            throw new IllegalStateException(source + " has inconsistent arena availability.");
        }
        // Position 0 means not queued, and a position cannot exceed the queue size.
        if (queuePosition > queueSize
            || queued != queuePosition > 0) {
            throw new IllegalStateException(source + " has inconsistent queue position metadata.");
        }
        if (queued && inMatch) {
            throw new IllegalStateException(source + " cannot mark a player queued and in a match.");
        }
        if (!inMatch && pvpArena.func_74762_e("remaining_seconds") != 0) {
            throw new IllegalStateException(source + " exposes remaining match time while idle.");
        }
        // The lock flag and lock text go together: the queue is locked exactly when the text is
        // non-empty.
        if (queueLocked != !lockText.isEmpty()) {
            throw new IllegalStateException(source + " has inconsistent queue lock text.");
        }
        // In a match, the arena and opponent labels and at least one active match are required;
        // idle state must leave both labels empty.
        if (inMatch) {
            if (activeMatches == 0 || arena.isEmpty() || opponent.isEmpty()) {
                throw new IllegalStateException(source + " is missing active match metadata.");
            }
        } else if (!arena.isEmpty() || !opponent.isEmpty()) {
            throw new IllegalStateException(source + " exposes match labels while idle.");
        }
    }

    /**
     * The counts must be int tags, revision a long tag, and the board also carries the reroll
     * fields checked by validateMissionRerollSnapshot.
     */
    static void validatePvpMissionSnapshot(CompoundNBT missions) {
        String source = "icee menu pvp mission snapshot";
        int version = requireNonNegativeWholeIntField(missions, "version", source);
        int rewardJp = requireNonNegativeWholeIntField(missions, "reward_jp", source);
        int available = requireNonNegativeWholeIntField(missions, "available_count", source);
        int completed = requireNonNegativeWholeIntField(missions, "completed_count", source);
        requireLongField(missions, "revision", source);
        requireListField(missions, "entries", source);
        validateMissionRerollSnapshot(missions);
        if (version != PVP_MISSION_SNAPSHOT_VERSION
            || rewardJp != PVP_MISSION_REWARD_JP) {
            throw new IllegalStateException(source + " contains an unsupported version or reward value.");
        }
        if (missions.func_74763_f("revision") < 0L) {
            throw new IllegalStateException(source + " contains a negative revision.");
        }
        if (available > MAX_PVP_MISSION_ENTRIES) {
            throw new IllegalStateException(source + " contains more than one assigned mission.");
        }

        // requireListField has already confirmed a list tag, so this cast holds; a non-empty list
        // must hold compound elements.
        ListNBT entries = (ListNBT) missions.func_74781_a("entries");
        if (entries == null
            || entries.size() > MAX_PVP_MISSION_ENTRIES
            || !entries.isEmpty() && entries.func_230528_d__() != TAG_COMPOUND) {
            throw new IllegalStateException(source + " contains an invalid or oversized entries list.");
        }
        // available_count must equal the list size, and completed_count cannot exceed it.
        if (available != entries.size() || completed > available) {
            throw new IllegalStateException(source + " has inconsistent mission counts.");
        }

        Set<String> ids = new HashSet<>();
        int countedCompleted = 0;
        for (int index = 0; index < entries.size(); index++) {
            CompoundNBT entry = entries.func_150305_b(index);
            String entrySource = source + " entry " + index;
            String id = requireBoundedTrimmedStringField(
                entry,
                "id",
                MAX_PVP_MISSION_ID_LENGTH,
                entrySource
            );
            requireBoundedStringField(entry, "title", MAX_PVP_MISSION_LABEL_LENGTH, entrySource);
            requireBoundedStringField(
                entry,
                "description",
                MAX_PVP_MISSION_TEXT_LENGTH,
                entrySource
            );
            requireBoundedStringField(
                entry,
                "category",
                MAX_PVP_MISSION_ID_LENGTH,
                entrySource
            );
            requireBoundedStringField(
                entry,
                "objective",
                MAX_PVP_MISSION_TEXT_LENGTH,
                entrySource
            );
            requireBoundedStringField(
                entry,
                "progress_text",
                MAX_PVP_MISSION_LABEL_LENGTH,
                entrySource
            );
            String rewardText = requireBoundedStringField(
                entry,
                "reward_text",
                MAX_PVP_MISSION_LABEL_LENGTH,
                entrySource
            );
            if (!PVP_MISSION_REWARD_TEXT.equals(rewardText)) {
                throw new IllegalStateException(entrySource + " contains an unsupported reward label.");
            }
            requireStringField(entry, "sequence", entrySource);
            String sequence = entry.func_74779_i("sequence");
            // sequence may be empty but not padded with whitespace; combo entries must publish
            // one.
            if (!sequence.equals(sequence.trim())
                || sequence.length() > MAX_PVP_MISSION_TEXT_LENGTH) {
                throw new IllegalStateException(
                    entrySource + " has invalid string field 'sequence'."
                );
            }
            requireStrictBooleanField(entry, "completed", entrySource);
            requireStrictBooleanField(entry, "combo", entrySource);
            // progress and target must be double tags specifically, not any numeric type.
            if (!entry.func_150297_b("progress", TAG_DOUBLE) || !entry.func_150297_b("target", TAG_DOUBLE)) {
                throw new IllegalStateException(entrySource
                    + " requires double progress and target fields.");
            }
            double progress = entry.func_74769_h("progress");
            double target = entry.func_74769_h("target");
            boolean complete = entry.func_74767_n("completed");
            if (!Double.isFinite(progress)
                || !Double.isFinite(target)
                || target <= 0.0D
                || progress < 0.0D
                || progress > target) {
                throw new IllegalStateException(entrySource + " contains invalid absolute progress.");
            }
            // With progress <= target already enforced, completed is true exactly when progress
            // equals target. Example: 3.0 of 3.0 must be completed, while 2.5 of 3.0 must not.
            if (complete != progress >= target) {
                throw new IllegalStateException(entrySource + " has inconsistent completion state.");
            }
            if (entry.func_74767_n("combo") && sequence.isEmpty()) {
                throw new IllegalStateException(entrySource + " must publish the exact combo sequence.");
            }
            // Ids must be unique across entries, compared after the trim check on id.
            if (!ids.add(id)) {
                throw new IllegalStateException(entrySource + " duplicates mission id '" + id + "'.");
            }
            if (complete) {
                countedCompleted++;
            }
        }
        // The declared completed_count must match the number of entries actually marked completed.
        if (countedCompleted != completed) {
            throw new IllegalStateException(source + " has an inconsistent completed mission count.");
        }
    }

    /**
     * Shared by the village board and PvP missions: the cooldown must lie in 0..3600 seconds, lock
     * text is capped at 1024 characters, and can_reroll true requires a cooldown of 0.
     */
    static void validateMissionRerollSnapshot(CompoundNBT missions) {
        String source = "mission reroll snapshot";
        requireStrictBooleanField(missions, "can_reroll", source);
        int seconds = requireNonNegativeWholeIntField(missions, "reroll_cooldown_seconds", source);
        requireStringField(missions, "reroll_lock_text", source);
        if (seconds > 3_600
            || missions.func_74779_i("reroll_lock_text").length() > 1_024
            || missions.func_74767_n("can_reroll") && seconds != 0) {
            throw new IllegalStateException(source + " has inconsistent cooldown state.");
        }
    }

    /**
     * Requires all nine entries in tail order, each matching TailedBeastDefinitionRegistry
     * exactly. Example: index 0 must hold tail number 1, and index 8 tail number 9.
     */
    private static void validateTailedBeastSnapshot(CompoundNBT beasts) {
        String source = "icee menu Tailed Beast collection snapshot";
        requireNumericFields(beasts, source, new String[]{"version", "collected_count", "collection_total"});
        requireStringField(beasts, "selected_id", source);
        requireBooleanField(beasts, "complete", source);
        requireListField(beasts, "entries", source);
        int total = beasts.func_74762_e("collection_total");
        int collected = beasts.func_74762_e("collected_count");
        ListNBT entries = beasts.func_150295_c("entries", TAG_COMPOUND);
        if (total != 9
            || entries.size() != 9
            || collected < 0
            || collected > total) {
            throw new IllegalStateException(source + " has invalid collection bounds.");
        }
        Set<String> ids = new HashSet<>();
        int countedOwned = 0;
        int countedSelected = 0;
        String selectedId = beasts.func_74779_i("selected_id");
        for (int index = 0; index < entries.size(); index++) {
            CompoundNBT entry = entries.func_150305_b(index);
            requireStringFields(entry, source + " entry", new String[]{"id", "display", "tail_title", "icon"});
            requireNumericFields(entry, source + " entry", new String[]{"tail_number", "accent"});
            requireBooleanFields(entry, source + " entry", new String[]{"owned", "selected"});
            String id = entry.func_74779_i("id");
            TailedBeastDefinition definition = TailedBeastDefinitionRegistry.get(id);
            // Display, tail title and icon must equal the registry values, so the snapshot cannot
            // rename or reorder beasts.
            if (definition == null || !ids.add(id)
                || definition.getTailNumber() != index + 1
                || definition.getTailNumber() != entry.func_74762_e("tail_number")
                || !definition.getDisplayName().equals(entry.func_74779_i("display"))
                || !definition.getTailTitle().equals(entry.func_74779_i("tail_title"))
                || !definition.getIconTexturePath().equals(entry.func_74779_i("icon"))) {
                throw new IllegalStateException(source + " contains an invalid definition entry.");
            }
            if (entry.func_74767_n("owned")) {
                countedOwned++;
            }
            if (entry.func_74767_n("selected")) {
                countedSelected++;
                // A selected entry must be owned and must be the one named by selected_id.
                if (!entry.func_74767_n("owned") || !id.equals(selectedId)) {
                    throw new IllegalStateException(source + " selects an unowned or mismatched beast.");
                }
            }
        }
        // Owned flags must add up to collected_count, at most one entry may be selected and only
        // when selected_id is set, and complete holds exactly when all nine are collected.
        if (countedOwned != collected
            || countedSelected != (selectedId.isEmpty() ? 0 : 1)
            || beasts.func_74767_n("complete") != (collected == total)) {
            throw new IllegalStateException(source + " has inconsistent ownership metadata.");
        }
    }

    /**
     * Returns an empty compound when nothing is held; otherwise the section must exist, or
     * IllegalStateException is thrown.
     */
    private static CompoundNBT getSnapshotCompound(String key) {
        if (!hasSnapshot()) {
            return new CompoundNBT();
        }
        return requireCompoundField(snapshot, key, "icee menu snapshot");
    }

    private static CompoundNBT getJutsuTreeNode(String nodeId) {
        CompoundNBT nodes = getSnapshotCompound("jutsu_tree_nodes");
        return requireCompoundField(nodes, nodeId, "icee menu jutsu tree snapshot");
    }

    private static CompoundNBT getUnlocks() {
        return getSnapshotCompound("unlocks");
    }

    /**
     * active_combat_hotbar must be an int tag specifically, and then a valid hotbar per
     * ShinobiBuildSystem. Every stat needs stat_ and archetype_modifier_ numbers, and all 24
     * combat slot keys, for hotbars 1 to 3 and slots 1 to 8, must be strings.
     */
    private static void validateBuildSnapshot(CompoundNBT build) {
        requireNumericField(build, "version", "icee menu build snapshot");
        requireNumericField(build, "earned_build_points", "icee menu build snapshot");
        requireNumericField(build, "build_points", "icee menu build snapshot");
        requireNumericField(build, "stat_reset_tokens", "icee menu build snapshot");
        requireBooleanField(build, "combat_mode", "icee menu build snapshot");
        if (!build.func_150297_b("active_combat_hotbar", TAG_INT)) {
            throw new IllegalStateException(
                "icee menu build snapshot requires int field 'active_combat_hotbar'."
            );
        }
        requireCombatHotbar(build.func_74762_e("active_combat_hotbar"), "icee menu build snapshot");
        requireStringField(build, "archetype_key", "icee menu build snapshot");
        for (String stat : ShinobiBuildSystem.getStatKeys()) {
            requireNumericField(build, "stat_" + stat, "icee menu build snapshot");
            requireNumericField(build, "archetype_modifier_" + stat, "icee menu build snapshot");
        }
        for (int hotbar = 1; hotbar <= 3; hotbar++) {
            for (int slot = 1; slot <= 8; slot++) {
                requireStringField(
                    build,
                    ShinobiBuildSystem.combatSlotDataKey(hotbar, slot),
                    "icee menu build snapshot"
                );
            }
        }
    }

    /**
     * Overwrites all 24 mirror entries from the build; an empty string read here marks a free slot
     * rather than an unknown one.
     */
    private static void copyCombatHotbarsToMirrors(CompoundNBT build) {
        for (int hotbar = 1; hotbar <= 3; hotbar++) {
            for (int slot = 1; slot <= 8; slot++) {
                combatHotbarSlotMirrors[hotbar][slot] = build.func_74779_i(
                    ShinobiBuildSystem.combatSlotDataKey(hotbar, slot)
                );
            }
        }
    }

    private static int requireCombatHotbar(int hotbar, String source) {
        if (!ShinobiBuildSystem.isValidCombatHotbar(hotbar)) {
            throw new IllegalStateException(
                source + " contains invalid active combat hotbar " + hotbar + "."
            );
        }
        return hotbar;
    }

    private static void validateStatSnapshot(CompoundNBT stats, String source) {
        for (String stat : ShinobiBuildSystem.getStatKeys()) {
            requireNumericField(stats, stat, source);
        }
    }

    /**
     * Every requirement in JutsuRequirementRegistry must appear with its flags and strings; extra
     * ids in the snapshot are not rejected.
     */
    private static void validateRequirementSnapshot(CompoundNBT requirements) {
        for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
            CompoundNBT status = requireCompoundField(
                requirements,
                requirement.getId(),
                "icee menu requirements snapshot"
            );
            requireBooleanFields(
                status,
                "icee menu requirement entry " + requirement.getId(),
                REQUIRED_REQUIREMENT_BOOLEAN_FIELDS
            );
            requireStringFields(
                status,
                "icee menu requirement entry " + requirement.getId(),
                REQUIRED_REQUIREMENT_STRING_FIELDS
            );
        }
    }

    /**
     * Every JutsuTreeRegistry node must be present with its flags, cost, requiredLevel and
     * acquisition strings.
     */
    private static void validateJutsuTreeSnapshot(CompoundNBT nodes) {
        for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
            CompoundNBT status = requireCompoundField(
                nodes,
                node.getId(),
                "icee menu jutsu tree snapshot"
            );
            requireBooleanFields(
                status,
                "icee menu jutsu tree node " + node.getId(),
                REQUIRED_JUTSU_TREE_BOOLEAN_FIELDS
            );
            requireNumericFields(
                status,
                "icee menu jutsu tree node " + node.getId(),
                REQUIRED_JUTSU_TREE_NUMERIC_FIELDS
            );
            requireStringFields(
                status,
                "icee menu jutsu tree node " + node.getId(),
                new String[]{
                    "missing",
                    "acquisition_type",
                    "acquisition_id",
                    "acquisition_label",
                    "acquisition_progress"
                }
            );
        }
    }

    /**
     * The key set must equal exactly the catalog's requirement ids, and the catalog must yield ten
     * distinct ids, so this check also fails if the catalog yields a different number. Each tier
     * must be an int tag that tryForLevel accepts.
     */
    static void validateNatureJutsuUpgradeSnapshot(CompoundNBT upgrades) {
        if (upgrades == null) {
            throw new IllegalStateException("Icee menu nature-jutsu upgrade snapshot is missing.");
        }
        Set<String> expectedIds = new HashSet<>();
        for (NatureJutsuUpgradeDefinition definition : NatureJutsuUpgradeCatalog.definitions()) {
            expectedIds.add(definition.getRequirementId());
        }
        if (expectedIds.size() != 10
            || upgrades.func_150296_c().size() != expectedIds.size()
            || !expectedIds.equals(upgrades.func_150296_c())) {
            throw new IllegalStateException(
                "Icee menu nature-jutsu upgrade snapshot must contain exactly the ten canonical requirement ids."
            );
        }
        for (String requirementId : expectedIds) {
            if (!upgrades.func_150297_b(requirementId, TAG_INT)
                || NatureJutsuUpgradeTier.tryForLevel(upgrades.func_74762_e(requirementId)) == null) {
                throw new IllegalStateException(
                    "Icee menu nature-jutsu upgrade tier is malformed for '" + requirementId + "'."
                );
            }
        }
    }

    /**
     * Version must be 3, the counters non-negative, and color_rgb a packed RGB in 0..0xFFFFFF. The
     * perfect kill counters must be int tags with at most 100 kills, the stage thresholds must
     * equal 25, 75, 150 and 250, and the type must resolve through SusanooType.requireById.
     */
    static void validateSusanooProgressionSnapshot(CompoundNBT progression) {
        requireNumericFields(
            progression,
            "Susanoo progression snapshot",
            new String[]{
                "version",
                "eligible_kills",
                "color_rgb",
                "color_reroll_credits",
                "type_reroll_credits",
                "stage_one_required",
                "stage_two_required",
                "stage_three_required",
                "stage_four_required",
                "perfect_uchiha_player_kills",
                "perfect_uchiha_player_kills_required"
            }
        );
        requireStringFields(progression, "Susanoo progression snapshot", new String[]{"type"});
        if (progression.func_74762_e("version") != 3
            || progression.func_74762_e("eligible_kills") < 0
            || progression.func_74762_e("color_rgb") < 0
            || progression.func_74762_e("color_rgb") > 0xFFFFFF
            || progression.func_74762_e("color_reroll_credits") < 0
            || progression.func_74762_e("type_reroll_credits") < 0
            || !progression.func_150297_b("perfect_uchiha_player_kills", TAG_INT)
            || !progression.func_150297_b("perfect_uchiha_player_kills_required", TAG_INT)
            || progression.func_74762_e("perfect_uchiha_player_kills") < 0
            || progression.func_74762_e("perfect_uchiha_player_kills") > 100
            || progression.func_74762_e("stage_one_required") != 25
            || progression.func_74762_e("stage_two_required") != 75
            || progression.func_74762_e("stage_three_required") != 150
            || progression.func_74762_e("stage_four_required") != 250
            || progression.func_74762_e("perfect_uchiha_player_kills_required") != 100) {
            throw new IllegalStateException("Susanoo progression snapshot contains invalid tuning or counters.");
        }
        SusanooType.requireById(
            progression.func_74779_i("type"),
            "Susanoo client snapshot"
        );
    }

    /**
     * Up to five rank sections of up to three offers each; active_mission is checked only when
     * present and non-empty.
     */
    private static void validateVillageMissionEntries(CompoundNBT missions) {
        ListNBT sections = missions.func_150295_c("rank_sections", TAG_COMPOUND);
        if (sections.size() > 5) {
            throw new IllegalStateException(
                "icee menu mission snapshot contains too many rank sections."
            );
        }
        for (int sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++) {
            CompoundNBT section = sections.func_150305_b(sectionIndex);
            requireListField(section, "offers", "icee menu mission rank section");
            ListNBT offers = section.func_150295_c("offers", TAG_COMPOUND);
            if (offers.size() > 3) {
                throw new IllegalStateException(
                    "icee menu mission rank section contains too many offers."
                );
            }
            for (int offerIndex = 0; offerIndex < offers.size(); offerIndex++) {
                validateVillageMissionEntry(
                    offers.func_150305_b(offerIndex),
                    missions,
                    "icee menu village mission offer"
                );
            }
        }
        if (missions.func_150297_b("active_mission", TAG_COMPOUND)
            && !missions.func_74775_l("active_mission").isEmpty()) {
            validateVillageMissionEntry(
                missions.func_74775_l("active_mission"),
                missions,
                "icee menu active village mission"
            );
        }
    }

    /**
     * Rules per offer: the id must be an exact resource location of at most 128 characters, and
     * offer_family must be PROCUREMENT for procurement entries and STANDARD otherwise.
     */
    private static void validateVillageMissionEntry(
        CompoundNBT entry,
        CompoundNBT missionRoot,
        String source
    ) {
        String id = entry.func_74779_i("id");
        if (!isExactResourceLocation(id, 128)) {
            throw new IllegalStateException(source + " has an invalid mission id.");
        }
        boolean procurement = entry.func_74767_n("procurement");
        String family = entry.func_74779_i("offer_family");
        if (procurement != "PROCUREMENT".equals(family)
            || !procurement && !"STANDARD".equals(family)) {
            throw new IllegalStateException(source + " has an inconsistent offer family.");
        }
        int progress = entry.func_74762_e("progress");
        int target = entry.func_74762_e("target");
        // Progress bounds hold for both families: 0 <= progress <= target with a positive target.
        if (progress < 0 || target <= 0 || progress > target) {
            throw new IllegalStateException(source + " has invalid progress bounds.");
        }
        if (!procurement) {
            if (entry.func_150297_b("item_requirements", TAG_LIST)
                && !entry.func_150295_c("item_requirements", TAG_COMPOUND).isEmpty()) {
                throw new IllegalStateException(source + " exposes item rows for a standard mission.");
            }
            return;
        }
        requireListField(entry, "item_requirements", source);
        ListNBT rows = entry.func_150295_c("item_requirements", TAG_COMPOUND);
        int requiredTotal = validateItemRequirementRows(rows, source);
        // A procurement target must equal the sum of the required item counts.
        if (requiredTotal != target) {
            throw new IllegalStateException(source + " requirement total does not match target.");
        }
        String instanceId = entry.func_74779_i("instance_id");
        // Active procurement entries need a UUID instance id and progress derived from the rows;
        // inactive ones must carry no instance id.
        if (entry.func_74767_n("active")) {
            try {
                UUID.fromString(instanceId);
            } catch (RuntimeException exception) {
                throw new IllegalStateException(source + " has an invalid active instance id.", exception);
            }
            int derivedProgress = 0;
            for (int index = 0; index < rows.size(); index++) {
                CompoundNBT row = rows.func_150305_b(index);
                derivedProgress += Math.min(row.func_74762_e("owned"), row.func_74762_e("required"));
            }
            if (progress != derivedProgress
                || entry.func_74767_n("all_items_present") != (derivedProgress == requiredTotal)) {
                throw new IllegalStateException(source + " contains inconsistent procurement progress.");
            }
        } else if (!instanceId.isEmpty()) {
            throw new IllegalStateException(source + " exposes an instance id while inactive.");
        }
        // Turn-in reason and confirmation text are each capped at 256 characters, and missing keys
        // read as empty.
        if (entry.func_74779_i("turn_in_reason").length() > 256
            || entry.func_74779_i("turn_in_confirmation").length() > 256) {
            throw new IllegalStateException(source + " contains oversized turn-in text.");
        }
        // auto_ready on a procurement entry fails in every case. turn_in_available needs an active
        // entry with all items present, not settling, and an open turn_in_session on the mission
        // root.
        if (entry.func_74767_n("auto_ready")
            || entry.func_74767_n("turn_in_available")
            && (!entry.func_74767_n("active")
                || !entry.func_74767_n("all_items_present")
                || entry.func_74767_n("turn_in_settling")
                || !missionRoot.func_74767_n("turn_in_session"))) {
            throw new IllegalStateException(source + " exposes an invalid turn-in action.");
        }
    }

    /**
     * Requires one to three rows, each with a unique exact resource location, owned 0..4096,
     * required 16..128 and a display label of 1..96 characters; returns the required total.
     * Example: 64 + 64 totals 128 and passes, while adding a 16 row makes 144 and fails.
     */
    private static int validateItemRequirementRows(ListNBT rows, String source) {
        if (rows == null || rows.size() < 1 || rows.size() > 3) {
            throw new IllegalStateException(source + " requires one to three item rows.");
        }
        Set<String> ids = new HashSet<>();
        int total = 0;
        for (int index = 0; index < rows.size(); index++) {
            CompoundNBT row = rows.func_150305_b(index);
            String itemId = row.func_74779_i("item");
            int owned = row.func_74762_e("owned");
            int required = row.func_74762_e("required");
            String display = row.func_74779_i("display");
            if (!isExactResourceLocation(itemId, 128)
                || !ids.add(itemId)
                || owned < 0
                || owned > 4_096
                || required < 16
                || required > 128
                || display.isEmpty()
                || display.length() > 96) {
                throw new IllegalStateException(source + " contains a malformed item requirement.");
            }
            total += required;
            // The running total is checked after each row, and satisfied must equal owned >=
            // required for that row.
            if (total > 128 || row.func_74767_n("satisfied") != owned >= required) {
                throw new IllegalStateException(source + " contains inconsistent item counts.");
            }
        }
        return total;
    }

    /**
     * Requires a namespace before ':' and that ResourceLocation parses the value and prints it
     * back unchanged; any parse failure returns false instead of throwing.
     */
    private static boolean isExactResourceLocation(String value, int maximumLength) {
        if (value == null || value.isEmpty() || value.length() > maximumLength || value.indexOf(':') <= 0) {
            return false;
        }
        try {
            return value.equals(new ResourceLocation(value).toString());
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Validates the clan mission section as one of these states: no selected path, a current
     * mission entry, a completed path, or a path that is waiting or locked with no entry. Version
     * must equal 4, and the section revision cannot be negative.
     */
    static void validateClanMissionSnapshot(CompoundNBT missions) {
        String source = "icee menu clan mission snapshot";
        requireNumericField(missions, "version", source);
        requireNumericField(missions, "progress_revision", source);
        requireStringField(missions, "path_id", source);
        requireStringField(missions, "selected_path_id", source);
        requireStringField(missions, "path_title", source);
        requireStringField(missions, "path_tier", source);
        requireStringField(missions, "lock_reason", source);
        requireStringField(missions, "tracked_mission_id", source);
        requireStringField(missions, "empty_state_text", source);
        requireBooleanField(missions, "eligible", source);
        requireBooleanField(missions, "path_complete", source);
        requireListField(missions, "available_paths", source);
        requireListField(missions, "entries", source);
        requireCompoundField(missions, "tracker", source);
        if (missions.func_74762_e("version") != 4
            || missions.func_74763_f("progress_revision") < 0L) {
            throw new IllegalStateException(source + " contains an unsupported version or negative progress revision.");
        }
        String pathId = missions.func_74779_i("path_id");
        String selectedPathId = missions.func_74779_i("selected_path_id");
        // path_id and selected_path_id must be equal. An empty id means no path; a non-empty one
        // must be known to ClanMissionPathRegistry.
        if (!pathId.equals(selectedPathId)) {
            throw new IllegalStateException(source
                + " contains inconsistent effective and selected clan paths.");
        }
        ClanMissionPathDefinition selectedPath = pathId.isEmpty()
            ? null
            : ClanMissionPathRegistry.get(pathId);
        if (!pathId.isEmpty() && selectedPath == null) {
            throw new IllegalStateException(source + " references an unknown clan path.");
        }

        ListNBT availablePaths = missions.func_150295_c("available_paths", TAG_COMPOUND);
        Set<String> availableIds = new HashSet<>();
        int selectedEntries = 0;
        // Each available path must be known and unique, carry the registry title and tracker tier,
        // and be marked selected exactly when it is the selected path.
        for (int index = 0; index < availablePaths.size(); index++) {
            CompoundNBT available = availablePaths.func_150305_b(index);
            String availableSource = source + " available path " + index;
            requireStringFields(available, availableSource, new String[]{"id", "title", "tier"});
            requireBooleanField(available, "selected", availableSource);
            String availableId = available.func_74779_i("id");
            ClanMissionPathDefinition definition = ClanMissionPathRegistry.get(availableId);
            if (definition == null || !availableIds.add(availableId)) {
                throw new IllegalStateException(availableSource + " is unknown or duplicated.");
            }
            if (!definition.getTitle().equals(available.func_74779_i("title"))
                || !definition.getTrackerTier().equals(available.func_74779_i("tier"))) {
                throw new IllegalStateException(availableSource
                    + " contains non-canonical display metadata.");
            }
            boolean selected = available.func_74767_n("selected");
            if (selected != availableId.equals(selectedPathId)) {
                throw new IllegalStateException(availableSource
                    + " contains an inconsistent selected marker.");
            }
            if (selected) {
                selectedEntries++;
            }
        }

        ListNBT entries = missions.func_150295_c("entries", TAG_COMPOUND);
        boolean pathComplete = missions.func_74767_n("path_complete");
        String emptyStateText = missions.func_74779_i("empty_state_text");
        String trackedId = missions.func_74779_i("tracked_mission_id");
        CompoundNBT tracker = missions.func_74775_l("tracker");
        // The tracker's retry fields are required in every state, with retry_deadline_tick as a
        // long tag.
        requireBooleanField(tracker, "active", source + " tracker");
        requireBooleanField(tracker, "retry_active", source + " tracker");
        requireLongField(tracker, "retry_deadline_tick", source + " tracker");
        requireStringField(tracker, "retry_label", source + " tracker");
        validateClanMissionRetry(tracker, source + " tracker");
        // At most one entry, the current mission, may be published.
        if (entries.size() > 1) {
            throw new IllegalStateException(source + " must contain zero or one current clan mission entry.");
        }
        // No selected path: every mission, tracker and title field must be empty or false, and
        // lock_reason must be set and equal to empty_state_text.
        if (selectedPath == null) {
            if (!missions.func_74779_i("path_title").isEmpty()
                || !missions.func_74779_i("path_tier").isEmpty()
                || selectedEntries != 0
                || availablePaths.size() == 1
                || !entries.isEmpty()
                || pathComplete
                || missions.func_74767_n("eligible")
                || tracker.func_74767_n("active")
                || !trackedId.isEmpty()) {
                throw new IllegalStateException(source
                    + " contains mission state without a selected clan path.");
            }
            if (missions.func_74779_i("lock_reason").isEmpty()
                || !emptyStateText.equals(missions.func_74779_i("lock_reason"))) {
                throw new IllegalStateException(source
                    + " must explain why no clan path is selected.");
            }
            return;
        }
        if (!selectedPath.getTitle().equals(missions.func_74779_i("path_title"))
            || !selectedPath.getTrackerTier().equals(missions.func_74779_i("path_tier"))) {
            throw new IllegalStateException(source + " contains non-canonical selected-path metadata.");
        }
        // If the selected path is offered, it must be marked exactly once; if it is not offered,
        // no path may be offered and the section cannot be eligible.
        if (availableIds.contains(selectedPathId)) {
            if (selectedEntries != 1) {
                throw new IllegalStateException(source
                    + " selected clan path is not marked exactly once in available_paths.");
            }
        } else if (!availableIds.isEmpty()
            || missions.func_74767_n("eligible")
            || selectedEntries != 0) {
            throw new IllegalStateException(source
                + " omits an available selected clan path.");
        }
        // Current-entry state: the path cannot be complete and no empty-state text may show.
        if (!entries.isEmpty()) {
            if (pathComplete || !emptyStateText.isEmpty()) {
                throw new IllegalStateException(source
                    + " cannot combine a current mission entry with an empty-path state.");
            }
            for (int index = 0; index < entries.size(); index++) {
                CompoundNBT entry = entries.func_150305_b(index);
                String entrySource = source + " entry " + index;
                requireStringFields(entry, entrySource,
                    new String[]{"id", "title", "description", "status", "prerequisites", "reward",
                    "reward_status", "retry_label"});
                requireNumericFields(entry, entrySource,
                    new String[]{"order", "progress", "target", "progress_revision", "retry_deadline_tick"});
                requireBooleanFields(entry, entrySource,
                    new String[]{"placeholder", "can_accept", "can_track", "can_untrack", "retry_active"});
                requireLongField(entry, "retry_deadline_tick", entrySource);
                String id = entry.func_74779_i("id");
                ClanMissionPathDefinition.MissionDefinition mission = selectedPath.getMission(id);
                // The entry must be a mission of the selected path, with the registry's order and
                // target.
                if (mission == null
                    || entry.func_74762_e("order") != mission.getOrder()
                    || entry.func_74762_e("target") != mission.getTarget()) {
                    throw new IllegalStateException(entrySource
                        + " has an unknown mission id, non-canonical mission order, or invalid target.");
                }
                if (!Arrays.asList("LOCKED", "AVAILABLE", "ACTIVE", "PAUSED", "COMPLETE")
                    .contains(entry.func_74779_i("status"))) {
                    throw new IllegalStateException(entrySource + " contains an unknown mission status.");
                }
                // When the path's prerequisites are not met, the entry must be PAUSED.
                if (!missions.func_74767_n("eligible")
                    && !"PAUSED".equals(entry.func_74779_i("status"))) {
                    throw new IllegalStateException(entrySource
                        + " must be paused when the clan path prerequisites are missing.");
                }
                int progress = entry.func_74762_e("progress");
                int target = entry.func_74762_e("target");
                // An entry revision above the section revision fails, which is why
                // acceptClanMissionProgress stamps both with the same value.
                if (progress < 0
                    || target <= 0
                    || progress > target
                    || entry.func_74763_f("progress_revision") < 0L
                    || entry.func_74763_f("progress_revision") > missions.func_74763_f("progress_revision")) {
                    throw new IllegalStateException(entrySource + " contains invalid absolute progress.");
                }
                validateClanMissionRetry(entry, entrySource);
            }
            // A tracked id must belong to the selected path.
            if (!trackedId.isEmpty()
                && !selectedPath.containsMission(trackedId)) {
                throw new IllegalStateException(source + " contains an unknown tracked mission id.");
            }
            // An inactive tracker may not name a tracked mission, and the state is then complete.
            if (!tracker.func_74767_n("active")) {
                if (!trackedId.isEmpty()) {
                    throw new IllegalStateException(source
                        + " exposes a tracked mission without an active tracker.");
                }
                return;
            }
            requireStringFields(tracker, source + " tracker",
                new String[]{"id", "category_label", "title", "tier", "stage_label", "description",
                "progress_text", "ready_text", "warning_text", "accent"});
            requireNumericFields(tracker, source + " tracker", new String[]{"progress", "target"});
            requireBooleanFields(tracker, source + " tracker",
                new String[]{"complete_ready", "auto_ready", "navigation_active", "navigation_bounds_active"});
            // An active tracker must point at the one published entry: tracked_mission_id, tracker
            // id and entry id must all be equal.
            String currentMissionId = entries.func_150305_b(0).func_74779_i("id");
            if (!trackedId.equals(tracker.func_74779_i("id"))
                || !currentMissionId.equals(tracker.func_74779_i("id"))) {
                throw new IllegalStateException(source
                    + " tracker does not match the published current mission id.");
            }
            if (!selectedPath.getTrackerTier().equals(tracker.func_74779_i("tier"))) {
                throw new IllegalStateException(source
                    + " tracker contains a non-canonical clan path tier.");
            }
            // Tracker progress may reach max(1, target), so a target of 0 allows progress 0 or 1.
            if (tracker.func_74762_e("progress") < 0
                || tracker.func_74762_e("target") < 0
                || tracker.func_74762_e("progress") > Math.max(1, tracker.func_74762_e("target"))) {
                throw new IllegalStateException(source + " tracker contains invalid progress.");
            }
            CompoundNBT currentEntry = entries.func_150305_b(0);
            // Retry flag, deadline and label appear on both the tracker and the entry and must
            // agree.
            if (tracker.func_74767_n("retry_active")
                    != currentEntry.func_74767_n("retry_active")
                || tracker.func_74763_f("retry_deadline_tick")
                    != currentEntry.func_74763_f("retry_deadline_tick")
                || !tracker.func_74779_i("retry_label")
                    .equals(currentEntry.func_74779_i("retry_label"))) {
                throw new IllegalStateException(source
                    + " tracker retry state does not match the current mission entry.");
            }
            // Navigation must stay in the overworld with a non-negative radius. Cylindrical
            // arrival and horizontal bounds are each tied to one mission id with fixed geometry,
            // compared by exact equality.
            if (tracker.func_74767_n("navigation_active")) {
                requireStringFields(tracker, source + " tracker navigation",
                    new String[]{"navigation_label", "navigation_dimension"});
                requireNumericFields(tracker, source + " tracker navigation",
                    new String[]{"navigation_x", "navigation_y", "navigation_z", "navigation_radius"});
                if (!"minecraft:overworld"
                        .equals(tracker.func_74779_i("navigation_dimension"))
                    || tracker.func_74769_h("navigation_radius") < 0.0D) {
                    throw new IllegalStateException(source
                        + " tracker navigation contains an invalid dimension or radius.");
                }
                // Cylindrical arrival excludes horizontal bounds on the same tracker.
                if (tracker.func_74767_n("navigation_cylindrical_arrival")) {
                    requireNumericFields(tracker, source + " tracker cylindrical navigation",
                        new String[]{"navigation_vertical_tolerance"});
                    if (!"iceeramen:itachi_shackling_stakes_mission"
                            .equals(tracker.func_74779_i("id"))
                        || tracker.func_74767_n("navigation_bounds_active")
                        || tracker.func_74769_h("navigation_x") != ITACHI_ANBU_NAVIGATION_X
                        || tracker.func_74769_h("navigation_y") != ITACHI_ANBU_NAVIGATION_Y
                        || tracker.func_74769_h("navigation_z") != ITACHI_ANBU_NAVIGATION_Z
                        || tracker.func_74769_h("navigation_radius") != ITACHI_ANBU_NAVIGATION_RADIUS
                        || tracker.func_74769_h("navigation_vertical_tolerance")
                            != ITACHI_ANBU_NAVIGATION_VERTICAL_TOLERANCE) {
                        throw new IllegalStateException(source
                            + " tracker contains invalid ANBU arrival geometry.");
                    }
                }
                if (tracker.func_74767_n("navigation_bounds_active")) {
                    requireNumericFields(tracker, source + " tracker navigation bounds",
                        new String[]{"navigation_min_x", "navigation_max_x", "navigation_min_z", "navigation_max_z"});
                    if (!"iceeramen:itachi_night_of_tragedy".equals(tracker.func_74779_i("id"))
                        || tracker.func_74769_h("navigation_min_x") != ITACHI_NIGHT_NAVIGATION_MIN_X
                        || tracker.func_74769_h("navigation_max_x") != ITACHI_NIGHT_NAVIGATION_MAX_X
                        || tracker.func_74769_h("navigation_min_z") != ITACHI_NIGHT_NAVIGATION_MIN_Z
                        || tracker.func_74769_h("navigation_max_z") != ITACHI_NIGHT_NAVIGATION_MAX_Z) {
                        throw new IllegalStateException(source
                            + " tracker navigation contains invalid horizontal bounds.");
                    }
                }
            } else if (tracker.func_74767_n("navigation_bounds_active")) {
                throw new IllegalStateException(source
                    + " tracker cannot expose navigation bounds without active navigation.");
            }
            return;
        }

        // No entry: no tracker may be active and no mission may be tracked.
        if (tracker.func_74767_n("active") || !trackedId.isEmpty()) {
            throw new IllegalStateException(source
                + " cannot expose a tracker without a current mission entry.");
        }
        // A completed path needs a non-empty empty_state_text, and a path waiting while eligible
        // needs an empty lock_reason plus a message. Otherwise the path is locked, and lock_reason
        // must be set and equal to the message.
        if (pathComplete) {
            if (emptyStateText.isEmpty()) {
                throw new IllegalStateException(source
                    + " must provide a server-authored completed-path message.");
            }
            return;
        }
        if (missions.func_74767_n("eligible")) {
            if (!missions.func_74779_i("lock_reason").isEmpty()
                || emptyStateText.isEmpty()) {
                throw new IllegalStateException(source
                    + " must provide a server-authored waiting-path message.");
            }
            return;
        }
        if (missions.func_74779_i("lock_reason").isEmpty()
            || !emptyStateText.equals(missions.func_74779_i("lock_reason"))) {
            throw new IllegalStateException(source
                + " has an invalid locked-path empty state.");
        }
    }

    /**
     * An active retry needs a positive deadline and a non-blank label; an inactive retry needs
     * deadline 0 and a blank label, where whitespace counts as blank.
     */
    private static void validateClanMissionRetry(CompoundNBT tag, String source) {
        boolean active = tag.func_74767_n("retry_active");
        long deadline = tag.func_74763_f("retry_deadline_tick");
        String label = tag.func_74779_i("retry_label").trim();
        if (active) {
            if (deadline <= 0L || label.isEmpty()) {
                throw new IllegalStateException(source + " has an active retry without a positive deadline and label.");
            }
        } else if (deadline != 0L || !label.isEmpty()) {
            throw new IllegalStateException(source + " exposes inactive retry metadata.");
        }
    }

    private static void requireCompoundFields(CompoundNBT tag, String source, String[] keys) {
        for (String key : keys) {
            requireCompoundField(tag, key, source);
        }
    }

    /**
     * Checks that the DNA counters are non-negative int tags, that the Tsuchigumo tier is valid,
     * and that the pending-roll flags describe at most one roll process.
     */
    static void validateDnaRollSnapshot(CompoundNBT dna) {
        if (dna == null) {
            throw new IllegalStateException("Icee menu DNA roll snapshot is missing.");
        }
        for (String key : REQUIRED_DNA_NUMERIC_FIELDS) {
            requireNonNegativeWholeIntField(dna, key, "icee menu DNA roll snapshot");
        }
        int tsuchigumoTier = dna.func_74762_e("tsuchigumo_upgrade_tier");
        if (!TsuchigumoJutsuPresentation.isValidUpgradeTier(tsuchigumoTier)) {
            throw new IllegalStateException(
                "Icee menu DNA roll snapshot has invalid Tsuchigumo upgrade tier "
                    + tsuchigumoTier + "."
            );
        }
        String[] booleanKeys = {
            "starter_nature_rolled",
            "pending_roll_active",
            "pending_clan_batch_active",
            "pending_sage_batch_active",
            "pending_sword_batch_active",
            "pending_outfit_batch_active",
            "pending_any_roll_active",
            "dna_identify_queue_fast_visual"
        };
        for (String key : booleanKeys) {
            requireStrictBooleanField(dna, key, "icee menu DNA roll snapshot");
        }
        requireStringField(dna, "pending_roll_type", "icee menu DNA roll snapshot");
        boolean pendingSingle = dna.func_74767_n("pending_roll_active");
        boolean pendingClan = dna.func_74767_n("pending_clan_batch_active");
        boolean pendingSage = dna.func_74767_n("pending_sage_batch_active");
        boolean pendingSword = dna.func_74767_n("pending_sword_batch_active");
        boolean pendingOutfit = dna.func_74767_n("pending_outfit_batch_active");
        // The story-seal and Halloween-weapon batch flags are optional; when present they must be
        // strict booleans, and when absent they read as false.
        boolean pendingSeal = dna.func_74764_b("pending_story_seal_batch_active")
            && dna.func_74767_n("pending_story_seal_batch_active");
        if (dna.func_74764_b("pending_story_seal_batch_active")) {
            requireStrictBooleanField(
                dna,
                "pending_story_seal_batch_active",
                "icee menu DNA roll snapshot"
            );
        }
        if (dna.func_74764_b("pending_halloween_weapon_batch_active")) {
            requireStrictBooleanField(
                dna,
                "pending_halloween_weapon_batch_active",
                "icee menu DNA roll snapshot"
            );
        }
        boolean pendingWeapon = dna.func_74767_n("pending_halloween_weapon_batch_active");
        boolean queuedIdentify = dna.func_74762_e("dna_identify_queue_remaining") > 0;
        String pendingType = dna.func_74779_i("pending_roll_type");
        // pending_any_roll_active must equal the OR of every pending flag together with a
        // non-empty identify queue.
        boolean expectedAny = pendingSingle
            || pendingClan
            || pendingSage
            || pendingSword
            || pendingOutfit
            || pendingWeapon
            || pendingSeal
            || queuedIdentify;
        if (dna.func_74767_n("pending_any_roll_active") != expectedAny) {
            throw new IllegalStateException("Icee menu DNA roll snapshot has inconsistent pending roll flags.");
        }
        // A Sage batch excludes every other process, including a queued identify.
        if (pendingSage && (pendingSingle || pendingClan || pendingSword
            || pendingOutfit || pendingWeapon || pendingSeal || queuedIdentify)) {
            throw new IllegalStateException(
                "Icee menu DNA roll snapshot overlaps a Sage batch with another roll process."
            );
        }
        // At most one batch may run, and a batch excludes both a single roll and a queued
        // identify. Example: clan and sword batches together count 2 and fail.
        int pendingBatchCount = (pendingClan ? 1 : 0)
            + (pendingSage ? 1 : 0)
            + (pendingSword ? 1 : 0)
            + (pendingOutfit ? 1 : 0)
            + (pendingWeapon ? 1 : 0)
            + (pendingSeal ? 1 : 0);
        if (pendingBatchCount > 1
            || pendingBatchCount > 0 && (pendingSingle || queuedIdentify)) {
            throw new IllegalStateException(
                "Icee menu DNA roll snapshot overlaps mutually exclusive roll processes."
            );
        }
        // A single roll is pending exactly when pending_roll_type is non-empty, and that type must
        // be one of the five in isKnownPendingRollType.
        if (pendingSingle != !pendingType.isEmpty()) {
            throw new IllegalStateException(
                "Icee menu DNA roll snapshot has inconsistent pending roll type state."
            );
        }
        if (pendingSingle && !isKnownPendingRollType(pendingType)) {
            throw new IllegalStateException(
                "Icee menu DNA roll snapshot has unknown pending roll type '" + pendingType + "'."
            );
        }
        // The identify queue may overlap only a pending dna_identify roll.
        if (queuedIdentify && pendingSingle && !"dna_identify".equals(pendingType)) {
            throw new IllegalStateException(
                "Icee menu DNA identify queue overlaps a non-identify roll."
            );
        }
        // Fast visual needs either a queued identify or a pending dna_identify roll.
        if (dna.func_74767_n("dna_identify_queue_fast_visual")
            && !queuedIdentify && (!pendingSingle || !"dna_identify".equals(pendingType))) {
            throw new IllegalStateException(
                "Icee menu DNA roll snapshot has orphaned fast-visual queue state."
            );
        }
    }

    /**
     * Checks the shop against the catalog and the authoritative counts passed in. The color-reroll
     * block is checked first, then each product's copy, bundles, odds and owned count, and finally
     * that the Sage product and both color products each appear exactly once.
     */
    static void validateCcShopSnapshot(CompoundNBT ccShop, int authoritativeSageCredits) {
        if (authoritativeSageCredits < 0) {
            throw new IllegalStateException(
                "Icee menu CC shop snapshot has negative authoritative Sage Credits."
            );
        }
        CompoundNBT colorReroll = requireCompoundField(
            ccShop,
            "color_reroll",
            "icee menu CC shop snapshot"
        );
        validateColorRerollSnapshot(colorReroll);
        requireListField(ccShop, "products", "icee menu CC shop snapshot");
        ListNBT products = ccShop.func_150295_c("products", TAG_COMPOUND);
        // Products must be non-empty, no longer than the catalog, and made of compound elements.
        if (products.isEmpty()
            || products.size() > MAX_CC_SHOP_PRODUCTS
            || products.func_230528_d__() != TAG_COMPOUND) {
            throw new IllegalStateException("Icee menu CC shop snapshot has an invalid product list.");
        }

        Set<String> productIds = new HashSet<>();
        int sageProducts = 0;
        int chakraColorProducts = 0;
        int susanooColorProducts = 0;
        for (int productIndex = 0; productIndex < products.size(); productIndex++) {
            CompoundNBT product = products.func_150305_b(productIndex);
            String source = "icee menu CC shop product " + productIndex;
            // Product ids must be known to the catalog and unique, so each special product below
            // is counted at most once.
            String productId = requireBoundedTrimmedStringField(product, "id", 64, source);
            if (!ShinobiCcShopService.isCatalogProduct(productId)
                || !productIds.add(productId)) {
                throw new IllegalStateException(
                    source + " has an unknown or duplicate product id '" + productId + "'."
                );
            }
            String display = requireBoundedTrimmedStringField(product, "display", 96, source);
            String resourceLabel = requireBoundedTrimmedStringField(
                product,
                "resource_label",
                96,
                source
            );
            String description = requireBoundedTrimmedStringField(
                product,
                "description",
                256,
                source
            );
            int ownedCount = requireNonNegativeWholeIntField(product, "owned_count", source);
            requireStrictBooleanField(product, "direct_action", source);
            // direct_action is true exactly for the two color-reroll products.
            boolean colorDirectAction = isStoreColorRerollProduct(productId);
            if (product.func_74767_n("direct_action") != colorDirectAction) {
                throw new IllegalStateException(
                    source + " has inconsistent direct-action metadata."
                );
            }

            requireListField(product, "bundles", source);
            requireListField(product, "rarity_odds", source);
            ListNBT bundles = product.func_150295_c("bundles", TAG_COMPOUND);
            if (bundles.isEmpty()
                || bundles.size() > MAX_CC_SHOP_BUNDLES
                || bundles.func_230528_d__() != TAG_COMPOUND) {
                throw new IllegalStateException(source + " has an invalid bundle list.");
            }
            Set<Integer> bundleAmounts = new HashSet<>();
            // The Sage product and both color products must carry their exact display name,
            // resource label and description text.
            if ("sage_mode_reroll".equals(productId)
                && (!"Sage Modes".equals(display)
                    || !"Sage Credits".equals(resourceLabel)
                    || !"Buy Sage Credits and open Sage Mode card batches.".equals(description))) {
                throw new IllegalStateException("Sage Mode Store snapshot has invalid product copy.");
            }
            if ("chakra_color_reroll".equals(productId)
                && (!"Chakra Color Reroll".equals(display)
                    || !"Chakra Color Reroll Credit".equals(resourceLabel)
                    || !"Reroll the stored base Chakra color.".equals(description))
                || "susanoo_color_reroll".equals(productId)
                    && (!"Susanoo Color Reroll".equals(display)
                        || !"Susanoo Color Reroll Credit".equals(resourceLabel)
                        || !"Reroll the vibrant Susanoo appearance color after Stage 1."
                            .equals(description))) {
                throw new IllegalStateException(source + " has invalid color-reroll product copy.");
            }
            // Bundle amounts and costs are positive int tags, with amounts unique per product.
            // Summoning Contract and Sage bundles must be approved by ShinobiCcShopService, and
            // each color product sells exactly 1 credit, at 100 for chakra and 150 for Susanoo.
            for (int bundleIndex = 0; bundleIndex < bundles.size(); bundleIndex++) {
                CompoundNBT bundle = bundles.func_150305_b(bundleIndex);
                int amount = requirePositiveWholeIntField(
                    bundle,
                    "amount",
                    source + " bundle " + bundleIndex
                );
                int cost = requirePositiveWholeIntField(
                    bundle,
                    "cost",
                    source + " bundle " + bundleIndex
                );
                if (!bundleAmounts.add(amount)) {
                    throw new IllegalStateException(
                        source + " has duplicate bundle amount " + amount + "."
                    );
                }
                if ("summoning_contract".equals(productId)
                    && !ShinobiCcShopService.isApprovedBundle(productId, amount, cost)) {
                    throw new IllegalStateException("Invalid Summoning Contract bundle price.");
                }
                if ("sage_mode_reroll".equals(productId)
                    && !ShinobiCcShopService.isApprovedSageModeBundle(amount, cost)) {
                    throw new IllegalStateException(
                        "Sage Mode Store snapshot contains an unapproved bundle."
                    );
                }
                if (("chakra_color_reroll".equals(productId) && (amount != 1 || cost != 100))
                    || ("susanoo_color_reroll".equals(productId) && (amount != 1 || cost != 150))) {
                    throw new IllegalStateException(
                        source + " contains an invalid color-reroll price or amount."
                    );
                }
            }

            // Up to six odds rows made of compound elements; an empty list is allowed.
            ListNBT odds = product.func_150295_c("rarity_odds", TAG_COMPOUND);
            if (odds.size() > MAX_CC_SHOP_ODDS_ROWS
                || !odds.isEmpty()
                    && odds.func_230528_d__() != TAG_COMPOUND) {
                throw new IllegalStateException(source + " has an invalid rarity odds list.");
            }
            Set<String> rarities = new HashSet<>();
            double oddsTotal = 0.0D;
            List<ShinobiRollService.SageModeRollDefinition> canonicalSageModes =
                "sage_mode_reroll".equals(productId)
                    ? ShinobiRollService.getSageModeDefinitions()
                    : null;
            for (int oddsIndex = 0; oddsIndex < odds.size(); oddsIndex++) {
                CompoundNBT row = odds.func_150305_b(oddsIndex);
                String rarity = requireBoundedTrimmedStringField(
                    row,
                    "rarity",
                    32,
                    source + " odds row " + oddsIndex
                );
                // Rarity names must be known and must not repeat within one product.
                if (!isKnownRollRarity(rarity) || !rarities.add(rarity)) {
                    throw new IllegalStateException(
                        source + " has an unknown or duplicate rarity row '" + rarity + "'."
                    );
                }
                if (!row.func_150297_b("chance_percent", TAG_DOUBLE)) {
                    throw new IllegalStateException(
                        source + " odds row " + oddsIndex + " is missing a double chance."
                    );
                }
                double chance = row.func_74769_h("chance_percent");
                // Chances must be finite and lie in (0, 100.0001].
                if (Double.isNaN(chance) || Double.isInfinite(chance)
                    || chance <= 0.0D
                    || chance > 100.0001D) {
                    throw new IllegalStateException(
                        source + " odds row " + oddsIndex + " has invalid chance " + chance + "."
                    );
                }
                String contents = requireBoundedTrimmedStringField(
                    row,
                    "contents",
                    4_096,
                    source + " odds row " + oddsIndex
                );
                // Sage rows must follow the canonical roll table in order, matching rarity name,
                // chance within PERCENT_EPSILON and display name.
                if (canonicalSageModes != null) {
                    if (oddsIndex >= canonicalSageModes.size()) {
                        throw new IllegalStateException(source + " odds row " + oddsIndex
                            + " exceeds the canonical Sage Mode roll table.");
                    }
                    ShinobiRollService.SageModeRollDefinition definition =
                        canonicalSageModes.get(oddsIndex);
                    if (!definition.getRarity().getDisplayName().equals(rarity)
                        || Math.abs(definition.getChancePercent() - chance) > PERCENT_EPSILON
                        || !definition.getDisplayName().equals(contents)) {
                        throw new IllegalStateException(source + " odds row " + oddsIndex
                            + " does not match the canonical Sage Mode roll table.");
                    }
                }
                oddsTotal += chance;
            }
            // A non-empty odds list must sum to 100 within PERCENT_EPSILON. Example: 50 + 30 + 20
            // passes, while 50 + 30 + 19.99 is off by 0.01 and fails.
            if (!odds.isEmpty() && Math.abs(oddsTotal - 100.0D) > PERCENT_EPSILON) {
                throw new IllegalStateException(
                    source + " rarity odds total " + oddsTotal + " instead of 100."
                );
            }

            // Summoning Contract needs three bundles and one odds row per catalog entry, matching
            // in order.
            if ("summoning_contract".equals(productId)) {
                if (bundles.size() != 3 || odds.size() != SummoningContractCatalog.ENTRIES.size()) {
                    throw new IllegalStateException("Invalid Summoning Contract catalog.");
                }
                for (int i = 0; i < odds.size(); i++) {
                    SummoningContractCatalog.Entry entry =
                        SummoningContractCatalog.ENTRIES.get(i);
                    CompoundNBT row = odds.func_150305_b(i);
                    if (!entry.name.equals(row.func_74779_i("contents"))
                        || !entry.roll().getRarity().getDisplayName().equals(row.func_74779_i("rarity"))
                        || Math.abs(entry.roll().getChancePercent() - row.func_74769_h("chance_percent"))
                            > PERCENT_EPSILON) {
                        throw new IllegalStateException(
                            "Summoning Contract odds differ from the canonical Sage table."
                        );
                    }
                }
            }

            // Sage owned_count must equal the DNA credits passed in, with the approved bundle
            // count and the canonical row count. Each color product's owned_count must equal its
            // balance in color_reroll, with one bundle and no odds.
            if ("sage_mode_reroll".equals(productId)) {
                sageProducts++;
                if (ownedCount != authoritativeSageCredits
                    || bundles.size() != ShinobiCcShopService.getApprovedSageModeBundleCount()
                    || odds.size() != ShinobiRollService.getSageModeDefinitions().size()) {
                    throw new IllegalStateException(
                        "Sage Mode Store snapshot does not match its authoritative credits, bundles, or rarity rows."
                    );
                }
            } else if ("chakra_color_reroll".equals(productId)) {
                chakraColorProducts++;
                if (ownedCount != colorReroll.func_74762_e("chakra_credit_balance")
                    || bundles.size() != 1 || !odds.isEmpty()) {
                    throw new IllegalStateException(
                        "Chakra Color Store snapshot has inconsistent credits or product rows."
                    );
                }
            } else if ("susanoo_color_reroll".equals(productId)) {
                susanooColorProducts++;
                if (ownedCount != colorReroll.func_74762_e("susanoo_credit_balance")
                    || bundles.size() != 1 || !odds.isEmpty()) {
                    throw new IllegalStateException(
                        "Susanoo Color Store snapshot has inconsistent credits or product rows."
                    );
                }
            }
        }
        // Product ids are already unique, so each counter here is 0 or 1, and 0 means the product
        // is missing.
        if (sageProducts != 1) {
            throw new IllegalStateException(
                "Icee menu CC shop snapshot must contain exactly one Sage Modes product."
            );
        }
        if (chakraColorProducts != 1 || susanooColorProducts != 1) {
            throw new IllegalStateException(
                "Icee menu CC shop snapshot must contain both color-reroll products exactly once."
            );
        }
    }

    /**
     * Validates the Store color-reroll journal: the exact key set, chakra ids against RGB values,
     * credit balances, then the current request's state and flags, the optional secondary
     * rejection and the recent-results list.
     */
    static void validateColorRerollSnapshot(CompoundNBT colorReroll) {
        String source = "icee menu Store color-reroll snapshot";
        // Any missing or extra key fails.
        requireExactFields(
            colorReroll,
            source,
            "version",
            "chakra_base_id",
            "chakra_base_rgb",
            "chakra_effective_id",
            "chakra_effective_rgb",
            "chakra_override_active",
            "chakra_credit_balance",
            "susanoo_color_rgb",
            "susanoo_stage_one_owned",
            "susanoo_credit_balance",
            "pending_active",
            "request_id",
            "product_id",
            "state",
            "funded",
            "accepted",
            "message",
            "economy_transaction_id",
            "rejection_present",
            "rejection_request_id",
            "rejection_product_id",
            "rejection_message",
            "recent"
        );
        if (!colorReroll.func_150297_b("version", TAG_INT)
            || colorReroll.func_74762_e("version") != COLOR_REROLL_SNAPSHOT_VERSION) {
            throw new IllegalStateException(source + " has an unsupported version.");
        }

        String baseId = requireBoundedTrimmedStringField(
            colorReroll,
            "chakra_base_id",
            32,
            source
        );
        String effectiveId = requireBoundedTrimmedStringField(
            colorReroll,
            "chakra_effective_id",
            32,
            source
        );
        // Both chakra RGB values must be int tags within 0..0xFFFFFF before they are compared with
        // the color definitions.
        int baseRgb = requirePackedRgbField(colorReroll, "chakra_base_rgb", source);
        int effectiveRgb = requirePackedRgbField(colorReroll, "chakra_effective_rgb", source);
        ChakraColor base = ChakraColor.requireById(baseId, source + " base color");
        ChakraColor effective = ChakraColor.requireById(
            effectiveId,
            source + " effective color"
        );
        // The UI color is masked to its low 24 bits before the comparison, so bits above 0xFFFFFF
        // are ignored.
        if ((base.getUiColor() & 0x00FFFFFF) != baseRgb
            || (effective.getUiColor() & 0x00FFFFFF) != effectiveRgb) {
            throw new IllegalStateException(source + " has chakra ids that do not match their RGB values.");
        }
        requireStrictBooleanField(colorReroll, "chakra_override_active", source);
        // Without an override, the effective color must equal the base in both id and RGB.
        if (!colorReroll.func_74767_n("chakra_override_active")
            && (!baseId.equals(effectiveId) || baseRgb != effectiveRgb)) {
            throw new IllegalStateException(
                source + " exposes a different effective chakra color without an override."
            );
        }
        requireNonNegativeWholeIntField(colorReroll, "chakra_credit_balance", source);
        requirePackedRgbField(colorReroll, "susanoo_color_rgb", source);
        requireStrictBooleanField(colorReroll, "susanoo_stage_one_owned", source);
        requireNonNegativeWholeIntField(colorReroll, "susanoo_credit_balance", source);

        requireStrictBooleanField(colorReroll, "pending_active", source);
        requireStrictBooleanField(colorReroll, "funded", source);
        requireStrictBooleanField(colorReroll, "accepted", source);
        requireStrictBooleanField(colorReroll, "rejection_present", source);
        String requestId = requireBoundedStringField(
            colorReroll,
            "request_id",
            36,
            source
        );
        String productId = requireBoundedStringField(
            colorReroll,
            "product_id",
            64,
            source
        );
        // state must be non-empty and trimmed, while the ids and messages below may be empty.
        String state = requireBoundedTrimmedStringField(colorReroll, "state", 16, source);
        String message = requireBoundedStringField(
            colorReroll,
            "message",
            MAX_COLOR_REROLL_MESSAGE_LENGTH,
            source
        );
        String transactionId = requireBoundedStringField(
            colorReroll,
            "economy_transaction_id",
            36,
            source
        );
        String rejectionRequestId = requireBoundedStringField(
            colorReroll,
            "rejection_request_id",
            36,
            source
        );
        String rejectionProductId = requireBoundedStringField(
            colorReroll,
            "rejection_product_id",
            64,
            source
        );
        String rejectionMessage = requireBoundedStringField(
            colorReroll,
            "rejection_message",
            MAX_COLOR_REROLL_MESSAGE_LENGTH,
            source
        );
        boolean pending = colorReroll.func_74767_n("pending_active");
        boolean funded = colorReroll.func_74767_n("funded");
        boolean accepted = colorReroll.func_74767_n("accepted");

        // The journal state fixes the flags. none clears everything; prepared is pending and
        // accepted but unfunded with no transaction; funded is pending, funded and accepted with a
        // transaction UUID; applied is funded and accepted but no longer pending; rejected clears
        // all three and has no transaction.
        if ("none".equals(state)) {
            if (pending || funded || accepted || !requestId.isEmpty()
                || !productId.isEmpty() || !message.isEmpty()
                || !transactionId.isEmpty()) {
                throw new IllegalStateException(source + " has non-empty state while idle.");
            }
        } else {
            // Any state other than none needs a canonical request UUID, a color-reroll product id
            // and a message.
            requireCanonicalUuid(requestId, source + " request id");
            if (!isStoreColorRerollProduct(productId) || message.isEmpty()) {
                throw new IllegalStateException(source + " has an invalid correlated response.");
            }
            if ("prepared".equals(state)) {
                requireColorRerollFlags(
                    source,
                    pending,
                    funded,
                    accepted,
                    true,
                    false,
                    true
                );
                requireEmptyTransactionId(transactionId, source, state);
            } else if ("funded".equals(state)) {
                requireColorRerollFlags(
                    source,
                    pending,
                    funded,
                    accepted,
                    true,
                    true,
                    true
                );
                requireCanonicalUuid(transactionId, source + " economy transaction id");
            } else if ("applied".equals(state)) {
                requireColorRerollFlags(
                    source,
                    pending,
                    funded,
                    accepted,
                    false,
                    true,
                    true
                );
                requireCanonicalUuid(transactionId, source + " economy transaction id");
            } else if ("rejected".equals(state)) {
                requireColorRerollFlags(
                    source,
                    pending,
                    funded,
                    accepted,
                    false,
                    false,
                    false
                );
                requireEmptyTransactionId(transactionId, source, state);
            } else {
                throw new IllegalStateException(
                    source + " has unknown state '" + state + "'."
                );
            }
        }

        // A secondary rejection requires pending, which only the prepared and funded states allow,
        // and must differ from the current request in request id or product id.
        if (colorReroll.func_74767_n("rejection_present")) {
            requireCanonicalUuid(rejectionRequestId, source + " rejection request id");
            if (!pending || rejectionRequestId.equals(requestId)
                && rejectionProductId.equals(productId)
                || !isStoreColorRerollProduct(rejectionProductId)
                || rejectionMessage.isEmpty()) {
                throw new IllegalStateException(
                    source + " has an invalid secondary rejection response."
                );
            }
        } else if (!rejectionRequestId.isEmpty() || !rejectionProductId.isEmpty()
            || !rejectionMessage.isEmpty()) {
            throw new IllegalStateException(
                source + " exposes secondary rejection data without its presence flag."
            );
        }

        // Recent rows: at most eight compounds, each with exactly five keys, a unique canonical
        // request UUID, a color product, state applied, funded true and a canonical transaction
        // UUID.
        requireListField(colorReroll, "recent", source);
        ListNBT recent = (ListNBT) colorReroll.func_74781_a("recent");
        if (recent.size() > MAX_COLOR_REROLL_RECENT
            || !recent.isEmpty() && recent.func_230528_d__() != TAG_COMPOUND) {
            throw new IllegalStateException(source + " has an invalid recent-result list.");
        }
        Set<String> recentRequests = new HashSet<>();
        for (int index = 0; index < recent.size(); index++) {
            CompoundNBT row = recent.func_150305_b(index);
            String rowSource = source + " recent row " + index;
            requireExactFields(
                row,
                rowSource,
                "request_id",
                "product_id",
                "state",
                "funded",
                "economy_transaction_id"
            );
            String rowRequest = requireCanonicalUuid(
                requireBoundedStringField(row, "request_id", 36, rowSource),
                rowSource + " request id"
            );
            String rowProduct = requireBoundedTrimmedStringField(
                row,
                "product_id",
                64,
                rowSource
            );
            String rowState = requireBoundedTrimmedStringField(row, "state", 16, rowSource);
            requireStrictBooleanField(row, "funded", rowSource);
            requireCanonicalUuid(
                requireBoundedStringField(row, "economy_transaction_id", 36, rowSource),
                rowSource + " economy transaction id"
            );
            if (!recentRequests.add(rowRequest)
                || !isStoreColorRerollProduct(rowProduct)
                || !"applied".equals(rowState)
                || !row.func_74767_n("funded")) {
                throw new IllegalStateException(
                    rowSource + " is not a unique applied, funded color reroll."
                );
            }
        }
    }

    /**
     * Fails when any of the three flags differs from the triple expected for the state.
     */
    private static void requireColorRerollFlags(
        String source,
        boolean pending,
        boolean funded,
        boolean accepted,
        boolean expectedPending,
        boolean expectedFunded,
        boolean expectedAccepted
    ) {
        if (pending != expectedPending
            || funded != expectedFunded
            || accepted != expectedAccepted) {
            throw new IllegalStateException(
                source + " has flags that conflict with its journal state."
            );
        }
    }

    private static void requireEmptyTransactionId(
        String transactionId,
        String source,
        String state
    ) {
        if (!transactionId.isEmpty()) {
            throw new IllegalStateException(
                source + " state '" + state + "' cannot expose a transaction id."
            );
        }
    }

    private static boolean isStoreColorRerollProduct(String productId) {
        return "chakra_color_reroll".equals(productId)
            || "susanoo_color_reroll".equals(productId);
    }

    /**
     * Requires an int tag within 0..0xFFFFFF, so any value with a higher bit set, including every
     * negative, fails.
     */
    private static int requirePackedRgbField(CompoundNBT tag, String key, String source) {
        if (tag == null || !tag.func_150297_b(key, TAG_INT)) {
            throw new IllegalStateException(
                source + " is missing packed-RGB int field '" + key + "'."
            );
        }
        int rgb = tag.func_74762_e(key);
        if (rgb < 0 || rgb > 0x00FFFFFF) {
            throw new IllegalStateException(
                source + " has out-of-range packed RGB field '" + key + "'."
            );
        }
        return rgb;
    }

    /**
     * Requires the 36-character form that UUID.toString prints back, so uppercase letters fail; a
     * value whose two halves are both zero fails too. An IllegalArgumentException from parsing is
     * rethrown as IllegalStateException.
     */
    private static String requireCanonicalUuid(String value, String source) {
        if (value == null || value.length() != 36) {
            throw new IllegalStateException(source + " must be a canonical UUID.");
        }
        try {
            UUID parsed = UUID.fromString(value);
            if (!parsed.toString().equals(value)
                || parsed.getMostSignificantBits() == 0L
                    && parsed.getLeastSignificantBits() == 0L) {
                throw new IllegalStateException(
                    source + " must be a non-zero lowercase canonical UUID."
                );
            }
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException(source + " must be a canonical UUID.", exception);
        }
        return value;
    }

    /**
     * Rarity names accepted in odds rows; matching is case-sensitive.
     */
    private static boolean isKnownRollRarity(String rarity) {
        return "Common".equals(rarity)
            || "Uncommon".equals(rarity)
            || "Rare".equals(rarity)
            || "Epic".equals(rarity)
            || "Legendary".equals(rarity)
            || "Mythic".equals(rarity)
            || "Unique".equals(rarity);
    }

    /**
     * Pending roll types allowed while pending_roll_active is set.
     */
    private static boolean isKnownPendingRollType(String type) {
        return "starter_nature".equals(type)
            || "clan".equals(type)
            || "dna_identify".equals(type)
            || "dna_injection".equals(type)
            || "dna_recombine".equals(type);
    }

    /**
     * Non-empty, free of leading or trailing whitespace, and at most maxLength characters;
     * requireBoundedStringField below allows an empty value.
     */
    private static String requireBoundedTrimmedStringField(
        CompoundNBT tag,
        String key,
        int maxLength,
        String source
    ) {
        requireStringField(tag, key, source);
        String value = tag.func_74779_i(key);
        if (value.isEmpty() || !value.equals(value.trim()) || value.length() > maxLength) {
            throw new IllegalStateException(
                source + " has invalid string field '" + key + "'."
            );
        }
        return value;
    }

    /**
     * Same exact-key-set rule as the nature upgrades, with six ids and tiers as int tags in 0..3.
     */
    static void validateKekkeiJutsuUpgradeSnapshot(CompoundNBT upgrades) {
        if (upgrades == null) {
            throw new IllegalStateException("Icee menu KG-jutsu upgrade snapshot is missing.");
        }
        Set<String> expectedIds = new HashSet<>();
        for (KekkeiJutsuUpgradeDefinition definition : KekkeiJutsuUpgradeCatalog.definitions()) {
            expectedIds.add(definition.getRequirementId());
        }
        if (expectedIds.size() != 6
            || upgrades.func_150296_c().size() != expectedIds.size()
            || !expectedIds.equals(upgrades.func_150296_c())) {
            throw new IllegalStateException(
                "Icee menu KG-jutsu upgrade snapshot must contain exactly the six canonical requirement ids."
            );
        }
        for (String requirementId : expectedIds) {
            if (!upgrades.func_150297_b(requirementId, TAG_INT)) {
                throw new IllegalStateException(
                    "Icee menu KG-jutsu upgrade tier has the wrong type for '" + requirementId + "'."
                );
            }
            int tier = upgrades.func_74762_e(requirementId);
            if (tier < 0 || tier > 3) {
                throw new IllegalStateException(
                    "Icee menu KG-jutsu upgrade tier is malformed for '" + requirementId + "'."
                );
            }
        }
    }

    private static String requireBoundedStringField(
        CompoundNBT tag,
        String key,
        int maxLength,
        String source
    ) {
        requireStringField(tag, key, source);
        String value = tag.func_74779_i(key);
        if (!value.equals(value.trim()) || value.length() > maxLength) {
            throw new IllegalStateException(source + " has invalid string field '" + key + "'.");
        }
        return value;
    }

    /**
     * Compares the key set with the given names. A name repeated in fields also fails, because the
     * set then has fewer entries than the array.
     */
    private static void requireExactFields(
        CompoundNBT tag,
        String source,
        String... fields
    ) {
        if (tag == null) {
            throw new IllegalStateException(source + " is missing.");
        }
        Set<String> expected = new HashSet<>(Arrays.asList(fields));
        if (expected.size() != fields.length
            || tag.func_150296_c().size() != expected.size()
            || !expected.equals(tag.func_150296_c())) {
            throw new IllegalStateException(source + " must contain exactly the supported fields.");
        }
    }

    /**
     * Requires an int tag specifically; bytes, shorts and longs fail even when their value fits.
     */
    private static int requireNonNegativeWholeIntField(
        CompoundNBT tag,
        String key,
        String source
    ) {
        if (tag == null || !tag.func_150297_b(key, TAG_INT)) {
            throw new IllegalStateException(
                source + " is missing whole-int field '" + key + "'."
            );
        }
        int value = tag.func_74762_e(key);
        if (value < 0) {
            throw new IllegalStateException(source + " has negative field '" + key + "'.");
        }
        return value;
    }

    /**
     * Adds value > 0 on top of the non-negative int-tag check.
     */
    private static int requirePositiveWholeIntField(CompoundNBT tag, String key, String source) {
        int value = requireNonNegativeWholeIntField(tag, key, source);
        if (value <= 0) {
            throw new IllegalStateException(
                source + " requires positive field '" + key + "'."
            );
        }
        return value;
    }

    /**
     * requireBooleanField accepts any byte tag; this also rejects byte values other than 0 and 1,
     * such as 2.
     */
    private static void requireStrictBooleanField(CompoundNBT tag, String key, String source) {
        requireBooleanField(tag, key, source);
        byte value = tag.func_74771_c(key);
        if (value != 0 && value != 1) {
            throw new IllegalStateException(source + " has non-boolean field '" + key + "'.");
        }
    }

    private static void requireNumericFields(CompoundNBT tag, String source, String[] keys) {
        for (String key : keys) {
            requireNumericField(tag, key, source);
        }
    }

    private static void requireBooleanFields(CompoundNBT tag, String source, String[] keys) {
        for (String key : keys) {
            requireBooleanField(tag, key, source);
        }
    }

    private static void requireListFields(CompoundNBT tag, String source, String[] keys) {
        for (String key : keys) {
            requireListField(tag, key, source);
        }
    }

    private static void requireStringFields(CompoundNBT tag, String source, String[] keys) {
        for (String key : keys) {
            requireStringField(tag, key, source);
        }
    }

    /**
     * Returns the compound so that callers can check and read it in one step.
     */
    private static CompoundNBT requireCompoundField(CompoundNBT tag, String key, String source) {
        if (tag == null || !tag.func_150297_b(key, TAG_COMPOUND)) {
            throw new IllegalStateException(source + " is missing compound field '" + key + "'.");
        }
        return tag.func_74775_l(key);
    }

    private static void requireListField(CompoundNBT tag, String key, String source) {
        if (tag == null || !tag.func_150297_b(key, TAG_LIST)) {
            throw new IllegalStateException(source + " is missing list field '" + key + "'.");
        }
    }

    /**
     * TAG_ANY_NUMERIC accepts any numeric tag type, so a double passes here even where an int is
     * read; requireNonNegativeWholeIntField is used where the tag type matters.
     */
    private static void requireNumericField(CompoundNBT tag, String key, String source) {
        if (tag == null || !tag.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(source + " is missing numeric field '" + key + "'.");
        }
    }

    private static void requireLongField(CompoundNBT tag, String key, String source) {
        if (tag == null || !tag.func_150297_b(key, TAG_LONG)) {
            throw new IllegalStateException(source + " is missing long field '" + key + "'.");
        }
    }

    private static void requireBooleanField(CompoundNBT tag, String key, String source) {
        if (tag == null || !tag.func_150297_b(key, TAG_BYTE)) {
            throw new IllegalStateException(source + " is missing boolean field '" + key + "'.");
        }
    }

    private static void requireStringField(CompoundNBT tag, String key, String source) {
        if (tag == null || !tag.func_150297_b(key, TAG_STRING)) {
            throw new IllegalStateException(source + " is missing string field '" + key + "'.");
        }
    }

    /**
     * Trims the id, caps it at 128 characters and returns an empty id for a free slot. Otherwise
     * ShinobiProfile.validateId runs, the id must exist in JutsuRequirementRegistry, and its slot
     * type must suit the slot.
     */
    private static String requireCombatSlotRequirementId(int slot, String value, String source) {
        if (slot < 1 || slot > 8) {
            throw new IllegalArgumentException(source + " references invalid slot " + slot + ".");
        }
        if (value == null) {
            throw new IllegalArgumentException(source + " requires a non-null jutsu requirement id.");
        }

        String id = value.trim();
        if (id.length() > 128) {
            throw new IllegalArgumentException(source + " requirement id exceeds 128 characters.");
        }
        if (id.isEmpty()) {
            return "";
        }
        ShinobiProfile.validateId(id, source);

        JutsuRequirement requirement = JutsuRequirementRegistry.get(id);
        if (requirement == null) {
            throw new IllegalStateException(source + " references unknown jutsu requirement '" + id + "'.");
        }
        if (!isCombatSlotCompatible(slot, requirement)) {
            throw new IllegalStateException(
                source + " references " + requirement.getSlotType()
                    + " requirement '" + id + "' in incompatible slot " + slot + "."
            );
        }
        return id;
    }

    /**
     * Slots 1 to 6 take jutsu, slot 7 a mode and slot 8 a dojutsu; any other slot is incompatible.
     */
    private static boolean isCombatSlotCompatible(int slot, JutsuRequirement requirement) {
        if (requirement == null) {
            return false;
        }
        if (slot >= 1 && slot <= 6) {
            return "jutsu".equals(requirement.getSlotType());
        }
        if (slot == 7) {
            return "mode".equals(requirement.getSlotType());
        }
        if (slot == 8) {
            return "dojutsu".equals(requirement.getSlotType());
        }
        return false;
    }

}
