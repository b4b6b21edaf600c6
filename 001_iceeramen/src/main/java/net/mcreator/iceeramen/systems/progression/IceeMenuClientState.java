/*
 * Holds, on the client, the latest progression snapshot sent as one NBT compound, and checks it in
 * full before storing it. If any expected section or field is missing or inconsistent,
 * acceptSnapshot throws and the stored state does not change. Menu code reads values through typed
 * getters: they return the caller's fallback while no snapshot is held, and throw when a held
 * snapshot lacks the requested field. Partial updates (rock armor, clan and village missions, boss
 * drops, squad and jonin HUD data, combat mode and slots) patch sections of the held snapshot and
 * leave it untouched while none is held. Combat slot cooldowns and jutsu burnout are kept apart
 * from the snapshot as wall-clock expiry times, so their remaining ticks keep falling between
 * server updates.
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
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Every member is static, so one copy of this state is shared by all callers in the client
 * process. clearSnapshot is the one method that returns all of it to its starting values.
 */
@OnlyIn(Dist.CLIENT)
public final class IceeMenuClientState {
    /**
     * These are the exact horizontal bounds a clan tracker may publish while navigation bounds are
     * active. validateClanMissionSnapshot accepts bounds only for the mission id
     * iceeramen:itachi_night_of_tragedy, and only when all four values compare equal to these
     * constants.
     */
    private static final double ITACHI_NIGHT_NAVIGATION_MIN_X = -1337.0D;
    private static final double ITACHI_NIGHT_NAVIGATION_MAX_X = -1264.0D;
    private static final double ITACHI_NIGHT_NAVIGATION_MIN_Z = -887.0D;
    private static final double ITACHI_NIGHT_NAVIGATION_MAX_Z = -736.0D;
    /**
     * These type ids are passed to func_150297_b and to the list lookups. TAG_ANY_NUMERIC is the
     * id used wherever any numeric field is accepted, as in requireNumericField.
     * requireNonNegativeWholeIntField asks for TAG_INT instead, and requireLongField for TAG_LONG.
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
     * This is the tolerance for percentage doubles. A chance may exceed 100 by at most this much,
     * and a Sage Mode row must match the canonical chance within it. A product's odds must also
     * sum to 100 within it. For example, rows of 60, 30 and 9.99995 total 99.99995, which is
     * 0.00005 from 100 and passes.
     */
    private static final double PERCENT_EPSILON = 0.0001D;
    /**
     * These cap the CC shop lists: 1 to 9 products, 1 to 7 bundles per product, and 0 to 6 rarity
     * rows per product.
     */
    private static final int MAX_CC_SHOP_PRODUCTS = 9;
    private static final int MAX_CC_SHOP_BUNDLES = 7;
    private static final int MAX_CC_SHOP_ODDS_ROWS = 6;
    /**
     * validateSnapshot requires these top-level keys to be numeric. getDouble and getInt read
     * top-level keys behind the same numeric check, so these keys are the ones that lookup is sure
     * to find in an accepted snapshot.
     */
    private static final String[] REQUIRED_NUMERIC_FIELDS = new String[]{"level", "experience", "max_experience",
            "SP", "earned_build_points", "allocated_build_points", "sacrifice_credits", "sacrifice_credit_cap",
            "stat_reset_tokens", "current_chakra", "max_chakra", "rock_armor_current",
            "rock_armor_max", "rock_armor_formation_tick", "rock_armor_hit_tick"};
    /**
     * Each getter for a section reads through getSnapshotCompound, which throws when the section
     * is missing. validateSnapshot requires all of these as compounds, so those getters cannot
     * fail on an accepted snapshot.
     */
    private static final String[] REQUIRED_COMPOUND_FIELDS = new String[]{"build", "mode_mastery",
            "susanoo_progression", "jutsu_tree_nodes", "stats", "committed_stats", "effective_stats", "unlocks",
            "requirements", "dna", "currency", "cc_shop", "boss_drops", "missions", "clan_missions",
            "pvp_arena", "party", "fast_travel", "discord", "tutorial", "story",
            "squad", "combat_burnout", "tailed_beasts"};
    /**
     * validateSnapshot first requires these DNA fields to be numeric. validateDnaRollSnapshot then
     * tightens them to non-negative TAG_INT values.
     */
    private static final String[] REQUIRED_DNA_NUMERIC_FIELDS = new String[]{"unidentified_dna",
            "clan_roll_credits", "sage_mode_roll_credits", "hyuga_roll_count", "legendary_weapon_roll_credits",
            "dna_identify_queue_remaining", "wisdom_xp",
            "wisdom_node", "wisdom_next_xp"};
    private static final String[] REQUIRED_DNA_LIST_FIELDS = new String[]{"collection", "nature_options",
            "clan_options", "dna_options"};
    private static final String[] REQUIRED_MISSION_NUMERIC_FIELDS = new String[]{"xp_boost_count",
            "xp_boost_remaining_seconds", "xp_boost_expires_at_ms", "xp_boost_multiplier"};
    private static final String[] REQUIRED_PVP_NUMERIC_FIELDS = new String[]{"arena_count", "active_matches",
            "available_arenas", "queue_size", "match_seconds",
            "queue_position", "remaining_seconds"};
    /**
     * Mastery entries for these mode ids must be present, with the numeric and string fields
     * listed below. Separately, getModeMastery(String) requires an entry for any id that
     * ModeMasterySystem reports as masterable.
     */
    private static final String[] REQUIRED_MODE_MASTERY_IDS = new String[]{"iburi_smoke_form",
            "kaguya_bone_armor", "kaguya_bone_armor_curse_mark", "base_sharingan", "byakugan"};
    private static final String[] REQUIRED_MODE_MASTERY_NUMERIC_FIELDS = new String[]{"xp", "level", "max_level",
            "next_xp", "max_xp", "duration_ticks", "next_duration_ticks"};
    private static final String[] REQUIRED_MODE_MASTERY_STRING_FIELDS = new String[]{"bonus_label", "bonus_value",
            "next_bonus_value"};
    private static final String[] REQUIRED_REQUIREMENT_BOOLEAN_FIELDS = new String[]{"learnReady", "learned",
            "visible", "statsReady", "usable"};
    private static final String[] REQUIRED_REQUIREMENT_STRING_FIELDS = new String[]{"slotType", "category",
            "releaseKey"};
    private static final String[] REQUIRED_JUTSU_TREE_BOOLEAN_FIELDS = new String[]{"visible", "unlocked",
            "available", "server_only_completion", "placeholder"};
    private static final String[] REQUIRED_JUTSU_TREE_NUMERIC_FIELDS = new String[]{"cost", "requiredLevel"};
    /**
     * mergeClanMissionAbsoluteFields copies these fields from a partial clan progress update. Each
     * field is copied only when the source holds it with the matching type, so a field left out of
     * the update keeps its earlier value.
     */
    private static final String[] CLAN_PROGRESS_NUMERIC_FIELDS = new String[]{"progress", "target",
            "progress_revision", "navigation_x", "navigation_y", "navigation_z", "navigation_radius",
            "navigation_min_x", "navigation_max_x", "navigation_min_z", "navigation_max_z",
            "retry_deadline_tick"};
    private static final String[] CLAN_PROGRESS_STRING_FIELDS = new String[]{"status", "stage_label", "description",
            "progress_text", "ready_text", "warning_text", "navigation_label",
            "navigation_dimension", "retry_label"};
    private static final String[] CLAN_PROGRESS_BOOLEAN_FIELDS = new String[]{"active", "complete_ready",
            "auto_ready", "can_accept", "can_track", "can_untrack",
            "navigation_active", "navigation_bounds_active", "retry_active"};
    /**
     * This is the held snapshot. An empty compound means none is held, which is what hasSnapshot
     * tests, so the getters return their fallback or an empty compound.
     */
    private static CompoundNBT snapshot = new CompoundNBT();
    /**
     * Wall-clock milliseconds of the last accepted snapshot or state patch. It is set back to 0 by
     * clearSnapshot.
     */
    private static long lastUpdatedMs = 0L;
    /**
     * Combat mode is kept apart from the snapshot, so isCombatModeActive can answer before any
     * snapshot arrives. combatModeMirrorKnown separates a reported false from a value never
     * reported. clearSnapshot resets both.
     */
    private static boolean combatModeMirrorKnown = false;
    private static boolean combatModeMirror = false;
    /**
     * These arrays are indexed by combat slot number, 1 through 8; index 0 is rejected by
     * setCombatCooldown. An expiry of 0 together with a total of 0 means the slot has no cooldown.
     */
    private static final long[] cooldownExpiresMs = new long[9];
    private static final int[] cooldownTotals = new int[9];
    /**
     * setJutsuBurnout sets these burnout fields together. They hold the expiry as wall-clock
     * milliseconds, the total ticks, free casts clamped to 0..2 and delay ticks. They also hold
     * the server tick of the latest blocked pulse, the local time it was first seen, and the time
     * at which free casts read as 2 again.
     */
    private static long burnoutExpiresMs = 0L;
    private static int burnoutTotalTicks = 0;
    private static int burnoutFreeCastsRemaining = 2;
    private static int burnoutDelayTicks = 0;
    private static long burnoutBlockedPulseTick = 0L;
    private static long burnoutBlockedPulseStartMs = 0L;
    private static long burnoutFreeRecoverMs = 0L;

    private IceeMenuClientState() {
    }

    /**
     * Validation runs on the incoming tag before anything is assigned. A malformed snapshot
     * therefore throws and leaves the previous snapshot, combat mirror and burnout timers as they
     * were. On success, the stored tag is func_74737_b of the input, and the update time is
     * recorded last.
     */
    public static void acceptSnapshot(CompoundNBT incoming) {
        if (incoming == null) {
            throw new IllegalArgumentException("Icee menu client snapshot cannot be null.");
        } else {
            validateSnapshot(incoming);
            snapshot = incoming.func_74737_b();
            // validateBuildSnapshot has already required build.combat_mode as a boolean. The
            // mirror therefore starts from the snapshot's value and is marked known.
            combatModeMirror = requireCompoundField(snapshot, "build", "icee menu snapshot").func_74767_n("combat_mode");
            combatModeMirrorKnown = true;
            // validateSnapshot requires combat_burnout as a compound. If it is empty,
            // acceptJutsuBurnoutSnapshot resets burnout to no timer with two free casts.
            acceptJutsuBurnoutSnapshot(snapshot.func_74775_l("combat_burnout"));
            lastUpdatedMs = System.currentTimeMillis();
        }
    }

    /**
     * Returns every static field to its starting value: no snapshot, unknown combat mode, every
     * cooldown cleared, and burnout with two free casts, no delay and no blocked pulse.
     */
    public static void clearSnapshot() {
        snapshot = new CompoundNBT();
        lastUpdatedMs = 0L;
        combatModeMirrorKnown = false;
        combatModeMirror = false;
        Arrays.fill(cooldownExpiresMs, 0L);
        Arrays.fill(cooldownTotals, 0);
        setJutsuBurnout(0, 0, 2, 0, 0L);
    }

    public static boolean hasSnapshot() {
        return !snapshot.isEmpty();
    }

    public static long getLastUpdatedMs() {
        return lastUpdatedMs;
    }

    /**
     * The fallback is used only when no snapshot is held. With one held, a missing or non-numeric
     * key throws instead of falling back, so callers must pass keys the snapshot carries, such as
     * those in REQUIRED_NUMERIC_FIELDS.
     */
    public static double getDouble(String key, double fallback) {
        if (!hasSnapshot()) {
            return fallback;
        } else {
            requireNumericField(snapshot, key, "icee menu snapshot");
            return snapshot.func_74769_h(key);
        }
    }

    /**
     * Same contract as getDouble: fallback only without a snapshot, otherwise a required numeric
     * key, read through func_74762_e.
     */
    public static int getInt(String key, int fallback) {
        if (!hasSnapshot()) {
            return fallback;
        } else {
            requireNumericField(snapshot, key, "icee menu snapshot");
            return snapshot.func_74762_e(key);
        }
    }

    /**
     * Returns func_74737_b of the held tag. With no snapshot held, this is done on the empty
     * compound.
     */
    public static CompoundNBT getSnapshotCopy() {
        return snapshot.func_74737_b();
    }

    /**
     * Patches only the four rock armor fields and does nothing without a snapshot. Inactive armor
     * writes zeros whatever values are passed: active false with current 12.5 stores 0.0 for
     * current and 0 for both ticks.
     */
    public static void acceptRockArmorState(boolean active, double current, double max, int formationTick, int hitTick) {
        if (!hasSnapshot()) {
            return;
        }
        snapshot.func_74780_a("rock_armor_current", active ? current : 0.0D);
        snapshot.func_74780_a("rock_armor_max", active ? max : 0.0D);
        snapshot.func_74768_a("rock_armor_formation_tick", active ? formationTick : 0);
        snapshot.func_74768_a("rock_armor_hit_tick", active ? hitTick : 0);
        lastUpdatedMs = System.currentTimeMillis();
    }

    /**
     * Every section getter like this one goes through getSnapshotCompound. It gives a new empty
     * compound when no snapshot is held, and the required stored section when one is.
     */
    public static CompoundNBT getBuild() {
        return getSnapshotCompound("build");
    }

    public static CompoundNBT getModeMastery() {
        return getSnapshotCompound("mode_mastery");
    }

    public static CompoundNBT getTailedBeasts() {
        return getSnapshotCompound("tailed_beasts");
    }

    /**
     * Masterable modes must be present in a held snapshot. Other ids yield an empty compound. An
     * empty or null id, or a missing masterable mode, throws only while a snapshot is held, and
     * without one an empty compound is returned.
     */
    public static CompoundNBT getModeMastery(String requirementId) {
        if (requirementId != null && !requirementId.isEmpty()) {
            CompoundNBT mastery = getModeMastery();
            if (hasSnapshot() && ModeMasterySystem.isMasterableMode(requirementId)
                    && !mastery.func_150297_b(requirementId, TAG_COMPOUND)) {
                throw new IllegalStateException(
                        "Mode mastery snapshot is missing masterable mode '" + requirementId + "'.");
            }
            return mastery.func_74775_l(requirementId);
        }
        if (hasSnapshot()) {
            throw new IllegalArgumentException("Mode mastery lookup requires a requirement id.");
        }
        return new CompoundNBT();
    }

    /**
     * The id lookup runs first, so while a snapshot is held an empty id or a missing masterable
     * mode throws. Without a snapshot the fallback is returned.
     */
    public static int getModeMasteryInt(String requirementId, String key, int fallback) {
        CompoundNBT entry = getModeMastery(requirementId);
        if (!hasSnapshot()) {
            return fallback;
        } else {
            // With a snapshot held, the entry must contain the key as a number. The fields in
            // REQUIRED_MODE_MASTERY_NUMERIC_FIELDS are present for the ids in
            // REQUIRED_MODE_MASTERY_IDS in any accepted snapshot.
            requireNumericField(entry, key, "icee menu mode mastery entry " + requirementId);
            return entry.func_74762_e(key);
        }
    }

    /**
     * Uses the same order as getModeMasteryInt. The id lookup comes first and can throw. Then the
     * fallback applies without a snapshot, and otherwise the key must be a string field of the
     * entry.
     */
    public static String getModeMasteryString(String requirementId, String key, String fallback) {
        CompoundNBT entry = getModeMastery(requirementId);
        if (!hasSnapshot()) {
            return fallback;
        } else {
            requireStringField(entry, key, "icee menu mode mastery entry " + requirementId);
            return entry.func_74779_i(key);
        }
    }

    public static CompoundNBT getMissions() {
        return getSnapshotCompound("missions");
    }

    public static CompoundNBT getClanMissions() {
        return getSnapshotCompound("clan_missions");
    }

    /**
     * Applies a clan progress update only when its progress_revision is strictly newer than the
     * stored one. A payload holding both an entries list and a tracker compound replaces the whole
     * section. Any other payload patches one mission, matched by id or mission_id. Stale, id-less
     * or unmatched updates return without any change. Every path that stores the section first
     * passes it to validateClanMissionSnapshot, so an inconsistent result throws before anything
     * is stored.
     */
    public static void acceptClanMissionProgress(CompoundNBT progress) {
        if (!hasSnapshot() || progress == null || progress.isEmpty()
                || !progress.func_150297_b("progress_revision", TAG_ANY_NUMERIC)) {
            return;
        }
        // The patch is built on current, taken through func_74737_b of the stored section. It is
        // written back with func_218657_a only after validation at the end of the method.
        CompoundNBT current = snapshot.func_74775_l("clan_missions").func_74737_b();
        long incomingRevision = progress.func_74763_f("progress_revision");
        // A stored section without a revision counts as 0. Incoming revision 1 then applies, while
        // 0 or a negative value is dropped.
        long currentRevision = current.func_150297_b("progress_revision", TAG_ANY_NUMERIC)
                ? current.func_74763_f("progress_revision")
                : 0L;
        // Equal revisions are dropped too, so replaying the same update has no effect.
        if (incomingRevision <= currentRevision) {
            return;
        }
        // A payload with both entries and tracker is treated as a full clan_missions section. It
        // must therefore satisfy every rule of validateClanMissionSnapshot on its own.
        if (progress.func_150297_b("entries", TAG_LIST)
                && progress.func_150297_b("tracker", TAG_COMPOUND)) {
            CompoundNBT replacement = progress.func_74737_b();
            // The revision is rewritten from the value compared above, so the stored revision is
            // exactly incomingRevision.
            replacement.func_74772_a("progress_revision", incomingRevision);
            validateClanMissionSnapshot(replacement);
            snapshot.func_218657_a("clan_missions", replacement);
            lastUpdatedMs = System.currentTimeMillis();
            return;
        }
        // Partial payloads may name the mission under id or under mission_id. id is tried first.
        String missionId = progress.func_74779_i("id");
        if (missionId.isEmpty()) {
            missionId = progress.func_74779_i("mission_id");
        }
        // Without a stored entries list there is no mission to patch, so the update is dropped.
        if (missionId.isEmpty() || !current.func_150297_b("entries", TAG_LIST)) {
            return;
        }
        ListNBT entries = current.func_150295_c("entries", TAG_COMPOUND);
        boolean replaced = false;
        // Only the first entry with the matching id is patched. Setting the entry's own revision
        // to incomingRevision, the same as the section's, keeps the check in
        // validateClanMissionSnapshot that no entry revision exceeds the section's.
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
        // An id absent from entries drops the whole update, including any tracked id or tracker it
        // carries.
        if (!replaced) {
            return;
        }
        current.func_218657_a("entries", entries);
        current.func_74772_a("progress_revision", incomingRevision);
        if (progress.func_150297_b("tracked_mission_id", TAG_STRING)) {
            current.func_74778_a("tracked_mission_id",
                    progress.func_74779_i("tracked_mission_id"));
        }
        // A tracker compound in the payload replaces the stored tracker whole. Otherwise the
        // stored tracker is merged only when it, or tracked_mission_id, names this mission, so
        // progress on an untracked mission leaves the tracker alone.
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
        validateClanMissionSnapshot(current);
        snapshot.func_218657_a("clan_missions", current);
        lastUpdatedMs = System.currentTimeMillis();
    }

    /**
     * Copies each listed field that the source holds with the accepted type. Numeric fields are
     * written by kind: navigation_ fields as doubles, and progress_revision and
     * retry_deadline_tick as longs, which matches the requireLongField check on
     * retry_deadline_tick. All others are written as ints. For example, a progress of 7 held as a
     * long is written back as int 7.
     */
    private static void mergeClanMissionAbsoluteFields(CompoundNBT target, CompoundNBT source) {
        for (String field : CLAN_PROGRESS_NUMERIC_FIELDS) {
            if (!source.func_150297_b(field, TAG_ANY_NUMERIC)) {
                continue;
            }
            if (field.startsWith("navigation_")) {
                target.func_74780_a(field, source.func_74769_h(field));
            } else if ("progress_revision".equals(field) || "retry_deadline_tick".equals(field)) {
                target.func_74772_a(field, source.func_74763_f(field));
            } else {
                target.func_74768_a(field, source.func_74762_e(field));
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
     * Patches one village mission entry, keyed by the payload's id, and writes the result over
     * active_mission as well. It returns without change when no snapshot is held, the payload is
     * null, the id is empty, or the missions section has no non-empty entry under that id.
     * Otherwise validateVillageMissionProgress must pass before any field is written, so a
     * rejected payload throws with the entry untouched.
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
        // Village mission entries are read as compounds keyed by mission id directly under the
        // missions section.
        CompoundNBT entry = missions.func_74775_l(missionId);
        if (entry.isEmpty()) {
            return;
        }
        validateVillageMissionProgress(progress, entry, missions);
        // These core fields are written on every accepted update. target is written as at least 1.
        entry.func_74768_a("progress", progress.func_74762_e("progress"));
        entry.func_74768_a("target", Math.max(1, progress.func_74762_e("target")));
        entry.func_74768_a("objective_index", progress.func_74762_e("objective_index"));
        entry.func_74768_a("objective_count", progress.func_74762_e("objective_count"));
        entry.func_74778_a("progress_text", progress.func_74779_i("progress_text"));
        entry.func_74778_a("description", progress.func_74779_i("description"));
        entry.func_74757_a("active", progress.func_74767_n("active"));
        entry.func_74778_a("warning_text", progress.func_74779_i("warning_text"));
        // Optional fields are copied only when the payload holds them with the expected type.
        // Otherwise the entry keeps its previous value.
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
            entry.func_218657_a("item_requirements",
                    progress.func_150295_c("item_requirements", TAG_COMPOUND).func_74737_b());
        }
        // navigation_active is written on every accepted update, but labels, coordinates and
        // checkpoints are copied only while it is true. Turning navigation off therefore keeps the
        // last coordinates in the entry.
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
            entry.func_74768_a("navigation_checkpoint_count",
                    progress.func_74762_e("navigation_checkpoint_count"));
        }
        // The same entry is stored under its id and as the active_mission compound.
        // active_mission_id is not changed here.
        missions.func_218657_a(missionId, entry.func_74737_b());
        missions.func_218657_a("active_mission", entry.func_74737_b());
        snapshot.func_218657_a("missions", missions);
        lastUpdatedMs = System.currentTimeMillis();
    }

    /**
     * Checks a village progress payload against the stored entry before
     * acceptVillageMissionProgress writes it. Every payload needs the listed string, numeric and
     * boolean fields, must carry the entry's id, and must be active. Its numbers must keep 0 ≤
     * progress ≤ target ≤ 10000, 1 ≤ objective_count ≤ 64 and 0 ≤ objective_index <
     * objective_count. progress_text and warning_text are limited to 512 characters and
     * description to 2048.
     */
    static void validateVillageMissionProgress(CompoundNBT progress, CompoundNBT entry,
                                               CompoundNBT missionRoot) {
        final String source = "village mission progress";
        if (progress == null || entry == null || missionRoot == null) {
            throw new IllegalStateException(source + " is incomplete.");
        }
        requireStringFields(progress, source, new String[]{"id", "instance_id",
                "progress_text", "description", "warning_text"});
        requireNumericFields(progress, source, new String[]{"progress", "target",
                "objective_index", "objective_count"});
        requireBooleanField(progress, "active", source);
        String missionId = progress.func_74779_i("id");
        int current = progress.func_74762_e("progress");
        int target = progress.func_74762_e("target");
        int objectiveIndex = progress.func_74762_e("objective_index");
        int objectiveCount = progress.func_74762_e("objective_count");
        if (!missionId.equals(entry.func_74779_i("id")) || !progress.func_74767_n("active")
                || current < 0 || target <= 0 || target > 10_000 || current > target
                || objectiveCount < 1 || objectiveCount > 64 || objectiveIndex < 0
                || objectiveIndex >= objectiveCount
                || progress.func_74779_i("progress_text").length() > 512
                || progress.func_74779_i("description").length() > 2048
                || progress.func_74779_i("warning_text").length() > 512) {
            throw new IllegalStateException(source + " has invalid bounds or identity.");
        }
        // Whether the mission is procurement is read from the stored entry, not from the payload,
        // so a payload cannot change a mission's kind. A standard mission must carry no item rows.
        boolean procurement = entry.func_74767_n("procurement");
        if (!procurement) {
            if (progress.func_150297_b("item_requirements", TAG_LIST)
                    && !progress.func_150295_c("item_requirements", TAG_COMPOUND).isEmpty()) {
                throw new IllegalStateException(
                        source + " exposes item rows for a standard mission.");
            }
            return;
        }
        // Procurement payloads also need the turn-in flags, a reason string and the item row list.
        // validateItemRequirementRows checks the list and returns the sum of required counts.
        requireBooleanFields(progress, source, new String[]{"auto_ready",
                "all_items_present", "turn_in_available", "turn_in_settling"});
        requireStringField(progress, "turn_in_reason", source);
        requireListField(progress, "item_requirements", source);
        ListNBT rows = progress.func_150295_c("item_requirements", TAG_COMPOUND);
        int requiredTotal = validateItemRequirementRows(rows, source);
        // For procurement, target must equal the summed required counts and stay at or below 128.
        // The instance id must match the stored one, turn_in_reason is limited to 256 characters,
        // and auto_ready must be false.
        if (target != requiredTotal || target > 128
                || !progress.func_74779_i("instance_id").equals(entry.func_74779_i("instance_id"))
                || progress.func_74779_i("turn_in_reason").length() > 256
                || progress.func_74767_n("auto_ready")) {
            throw new IllegalStateException(source + " has invalid procurement metadata.");
        }
        // The instance id must also parse as a UUID. A parse failure is rethrown as
        // IllegalStateException with the parser's exception as its cause.
        try {
            UUID.fromString(progress.func_74779_i("instance_id"));
        } catch (RuntimeException exception) {
            throw new IllegalStateException(source + " has an invalid procurement instance id.", exception);
        }
        // The rows must match the stored rows in count, and by position in item id and required
        // count. Only owned counts may change between updates.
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
            // Each row counts its owned items capped at the required amount. For example, rows
            // requiring 32 and 16 with 40 and 5 owned give 32 + 5 = 37 against a target of 48, so
            // progress must be 37 and all_items_present must be false.
            derivedProgress += Math.min(row.func_74762_e("owned"), row.func_74762_e("required"));
        }
        boolean allItems = derivedProgress == requiredTotal;
        // turn_in_available may be true only when every item is present, the mission is not
        // settling, and the missions section's turn_in_session is true.
        if (current != derivedProgress
                || progress.func_74767_n("all_items_present") != allItems
                || (progress.func_74767_n("turn_in_available")
                && (!allItems || progress.func_74767_n("turn_in_settling")
                || !missionRoot.func_74767_n("turn_in_session")))) {
            throw new IllegalStateException(source + " contains inconsistent procurement progress.");
        }
    }

    /**
     * BossDropEconomyService.validateClientSnapshot runs before the snapshot check, so a payload
     * is validated whether or not a snapshot is held. The value it returns is stored, and its ryo
     * is copied into currency so the two sections agree.
     */
    public static void acceptBossDropState(CompoundNBT incoming) {
        CompoundNBT validated = BossDropEconomyService.validateClientSnapshot(incoming);
        if (!hasSnapshot()) {
            return;
        }
        snapshot.func_218657_a("boss_drops", validated);
        CompoundNBT currency = requireCompoundField(snapshot, "currency", "icee menu snapshot");
        currency.func_74772_a("ryo", validated.func_74763_f("ryo"));
        snapshot.func_218657_a("currency", currency);
        lastUpdatedMs = System.currentTimeMillis();
    }

    public static CompoundNBT getStory() {
        return getSnapshotCompound("story");
    }

    /**
     * A null payload throws even when no snapshot is held. Otherwise only fields present with the
     * expected type are merged into story.jonin_trial, and counts are floored at 0: a
     * trainees_alive of -1 stores 0. requireCompoundField throws if story.jonin_trial is missing,
     * since validateSnapshot does not require it.
     */
    public static void acceptJoninLeadershipHud(CompoundNBT incoming) {
        if (incoming == null) {
            throw new IllegalArgumentException("Jonin leadership HUD snapshot cannot be null.");
        }
        if (!hasSnapshot()) {
            return;
        }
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
     * A null payload throws even without a snapshot. Present fields are merged into the squad
     * section, with counts floored at 0. has_roster is derived from roster_count being above 0, so
     * a count of 0 or less clears has_roster.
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

    public static CompoundNBT getPvpArena() {
        return getSnapshotCompound("pvp_arena");
    }

    public static CompoundNBT getFastTravel() {
        return getSnapshotCompound("fast_travel");
    }

    public static CompoundNBT getDiscord() {
        return getSnapshotCompound("discord");
    }

    public static CompoundNBT getDna() {
        return getSnapshotCompound("dna");
    }

    public static CompoundNBT getCurrency() {
        return getSnapshotCompound("currency");
    }

    public static CompoundNBT getCcShop() {
        return getSnapshotCompound("cc_shop");
    }

    /**
     * Behaves like getBuildInt: fallback only without a snapshot, otherwise a required boolean
     * field of build.
     */
    public static boolean getBuildBoolean(String key, boolean fallback) {
        if (!hasSnapshot()) {
            return fallback;
        } else {
            CompoundNBT build = getBuild();
            requireBooleanField(build, key, "icee menu build snapshot");
            return build.func_74767_n(key);
        }
    }

    /**
     * With a snapshot held, build.combat_mode decides, and the fallback false is never used
     * because validation requires the field. Without a snapshot the mirror decides, and a mirror
     * that was never reported reads as off.
     */
    public static boolean isCombatModeActive() {
        if (hasSnapshot()) {
            return getBuildBoolean("combat_mode", false);
        }
        return combatModeMirrorKnown && combatModeMirror;
    }

    /**
     * The mirror is updated even with no snapshot held, so isCombatModeActive reflects it before
     * the first snapshot arrives. With a snapshot held, build.combat_mode is overwritten too. The
     * next acceptSnapshot resets the mirror from that snapshot.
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
     * All eight ids are checked before anything is written, so one bad slot throws and leaves
     * every slot unchanged. Array index 0 is slot 1. A blank id, after trimming, is stored as an
     * empty string, which hasAssignedCombatSlot treats as unassigned.
     */
    public static void setCombatSlotsState(String[] requirementIds) {
        if (requirementIds == null) {
            throw new IllegalArgumentException("Combat slots sync requires slot ids.");
        }
        if (requirementIds.length != 8) {
            throw new IllegalArgumentException(
                    "Combat slots sync requires exactly 8 slot ids, got " + requirementIds.length + ".");
        }
        String[] validated = new String[8];
        for (int slot = 1; slot <= 8; slot++) {
            validated[slot - 1] = requireCombatSlotRequirementId(slot, requirementIds[slot - 1],
                    "combat slots sync slot " + slot);
        }
        lastUpdatedMs = System.currentTimeMillis();
        if (!hasSnapshot()) {
            return;
        }
        CompoundNBT build = requireCompoundField(snapshot, "build", "icee menu snapshot");
        for (int slot = 1; slot <= 8; slot++) {
            build.func_74778_a("combat_slot_" + slot, validated[slot - 1]);
        }
        snapshot.func_218657_a("build", build);
    }

    /**
     * An out-of-range slot throws even without a snapshot. validateBuildSnapshot requires
     * combat_slot_1 through combat_slot_8 as strings, so with a snapshot held the lookup succeeds,
     * and the slot counts as assigned when its id is non-empty.
     */
    public static boolean hasAssignedCombatSlot(int slot) {
        if (slot < 1 || slot > 8) {
            throw new IllegalArgumentException(
                    "Combat slot assignment lookup references invalid slot " + slot + ".");
        }
        if (!hasSnapshot()) {
            return false;
        }
        return !getBuildString("combat_slot_" + slot, "").isEmpty();
    }

    /**
     * Fallback only when no snapshot is held; otherwise the build key must be numeric or this
     * throws.
     */
    public static int getBuildInt(String key, int fallback) {
        if (!hasSnapshot()) {
            return fallback;
        } else {
            CompoundNBT build = getBuild();
            requireNumericField(build, key, "icee menu build snapshot");
            return build.func_74762_e(key);
        }
    }

    /**
     * Fallback only when no snapshot is held; otherwise the build key must be a string or this
     * throws.
     */
    public static String getBuildString(String key, String fallback) {
        if (!hasSnapshot()) {
            return fallback;
        } else {
            CompoundNBT build = getBuild();
            requireStringField(build, key, "icee menu build snapshot");
            return build.func_74779_i(key);
        }
    }

    /**
     * Reads the stats section. validateStatSnapshot requires each key from
     * ShinobiBuildSystem.getStatKeys() in it, and in committed_stats and effective_stats too.
     */
    public static double getStat(String key, double fallback) {
        if (!hasSnapshot()) {
            return fallback;
        } else {
            CompoundNBT stats = getSnapshotCompound("stats");
            requireNumericField(stats, key, "icee menu stats snapshot");
            return stats.func_74769_h(key);
        }
    }

    /**
     * Same contract as getStat, but reads effective_stats.
     */
    public static double getEffectiveStat(String key, double fallback) {
        if (!hasSnapshot()) {
            return fallback;
        } else {
            CompoundNBT stats = getSnapshotCompound("effective_stats");
            requireNumericField(stats, key, "icee menu effective stats snapshot");
            return stats.func_74769_h(key);
        }
    }

    /**
     * A null or empty id counts as done. Unlike the other getters, this one checks for no snapshot
     * and applies no fallback: any other id must exist in unlocks as a boolean, or an
     * IllegalStateException names the missing id.
     */
    public static boolean isUnlockDone(String unlockId) {
        if (unlockId == null || unlockId.isEmpty()) {
            return true;
        } else {
            CompoundNBT unlocks = getUnlocks();
            if (!unlocks.func_150297_b(unlockId, TAG_BYTE)) {
                throw new IllegalStateException(
                        "Icee menu unlock snapshot is missing unlock id '" + unlockId + "'.");
            }
            return unlocks.func_74767_n(unlockId);
        }
    }

    /**
     * Lets callers test whether an entry exists before calling isUnlockDone, which throws for a
     * missing one. A null or empty id reports true, matching isUnlockDone.
     */
    public static boolean hasUnlockEntry(String unlockId) {
        if (unlockId != null && !unlockId.isEmpty()) {
            return getUnlocks().func_150297_b(unlockId, TAG_BYTE);
        } else {
            return true;
        }
    }

    /**
     * validateRequirementSnapshot requires an entry for each registered requirement, with the
     * flags in REQUIRED_REQUIREMENT_BOOLEAN_FIELDS. An unknown id, or another flag, can still
     * throw.
     */
    public static boolean getRequirementFlag(String requirementId, String flag, boolean fallback) {
        if (!hasSnapshot()) {
            return fallback;
        } else {
            CompoundNBT requirements = getSnapshotCompound("requirements");
            CompoundNBT requirement = requireCompoundField(requirements, requirementId,
                    "icee menu requirements snapshot");
            requireBooleanField(requirement, flag, "icee menu requirement entry " + requirementId);
            return requirement.func_74767_n(flag);
        }
    }

    /**
     * getJutsuTreeNode throws for an unknown node. validateJutsuTreeSnapshot guarantees that each
     * registered node carries the REQUIRED_JUTSU_TREE_BOOLEAN_FIELDS.
     */
    public static boolean getJutsuTreeFlag(String nodeId, String flag, boolean fallback) {
        if (!hasSnapshot()) {
            return fallback;
        } else {
            CompoundNBT node = getJutsuTreeNode(nodeId);
            requireBooleanField(node, flag, "icee menu jutsu tree node " + nodeId);
            return node.func_74767_n(flag);
        }
    }

    /**
     * cost and requiredLevel are the numeric fields guaranteed per node; other keys must still be
     * present and numeric, or this throws.
     */
    public static int getJutsuTreeInt(String nodeId, String key, int fallback) {
        if (!hasSnapshot()) {
            return fallback;
        } else {
            CompoundNBT node = getJutsuTreeNode(nodeId);
            requireNumericField(node, key, "icee menu jutsu tree node " + nodeId);
            return node.func_74762_e(key);
        }
    }

    /**
     * missing, acquisition_type, acquisition_id, acquisition_label and acquisition_progress are
     * the string fields guaranteed per node.
     */
    public static String getJutsuTreeString(String nodeId, String key, String fallback) {
        if (!hasSnapshot()) {
            return fallback;
        } else {
            CompoundNBT node = getJutsuTreeNode(nodeId);
            requireStringField(node, key, "icee menu jutsu tree node " + nodeId);
            return node.func_74779_i(key);
        }
    }

    /**
     * Accepts slots 1 through 8 and rejects negative values or a total below the remaining ticks.
     * A remaining or total of 0 clears the slot. Otherwise the total is stored with an expiry of
     * now plus remaining × 50 ms, so 40 remaining ticks set the expiry 2000 ms ahead.
     */
    public static void setCombatCooldown(int slot, int remainingTicks, int totalTicks) {
        if (slot < 1 || slot >= cooldownExpiresMs.length) {
            throw new IllegalArgumentException(
                    "Combat cooldown sync references invalid slot " + slot + ".");
        }
        if (remainingTicks < 0 || totalTicks < 0) {
            throw new IllegalArgumentException("Combat cooldown sync for slot " + slot
                    + " cannot be negative: remaining=" + remainingTicks + ", total=" + totalTicks + ".");
        }
        if (totalTicks < remainingTicks) {
            throw new IllegalArgumentException("Combat cooldown sync for slot " + slot
                    + " has total ticks below remaining ticks: remaining=" + remainingTicks
                    + ", total=" + totalTicks + ".");
        }
        int remaining = remainingTicks;
        int total = totalTicks;
        if (remaining <= 0 || total <= 0) {
            cooldownExpiresMs[slot] = 0L;
            cooldownTotals[slot] = 0;
            return;
        }
        cooldownTotals[slot] = total;
        // remaining is multiplied by a long, so the product is computed as a long. Large tick
        // counts cannot overflow int here.
        cooldownExpiresMs[slot] = System.currentTimeMillis() + remaining * 50L;
    }

    /**
     * Partial ticks round up: 2001 ms left gives ceil(40.02) = 41 ticks, and 1 ms left still gives
     * 1. An expired cooldown gives 0, and an out-of-range slot returns 0 instead of throwing.
     */
    public static int getCombatCooldownRemainingTicks(int slot) {
        if (slot < 1 || slot >= cooldownExpiresMs.length) {
            return 0;
        }
        long remainingMs = cooldownExpiresMs[slot] - System.currentTimeMillis();
        return remainingMs <= 0L ? 0 : (int) Math.ceil(remainingMs / 50.0D);
    }

    /**
     * The total is not cleared when the expiry passes. Only setCombatCooldown or clearSnapshot
     * reset it, unlike getJutsuBurnoutTotalTicks, which returns 0 once burnout has run out.
     */
    public static int getCombatCooldownTotalTicks(int slot) {
        if (slot < 1 || slot >= cooldownTotals.length) {
            return 0;
        }
        return cooldownTotals[slot];
    }

    /**
     * A null or empty tag resets burnout to no timer, two free casts, no delay and no pulse.
     * Otherwise the five fields are read from the tag and passed to setJutsuBurnout.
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
     * Normalises and stores burnout. remaining is floored at 0, total is raised to at least
     * remaining, free casts are clamped to 0..2, and delay is floored at 0. For example, (100, 60,
     * 5, -3, 0) stores a total of 100, two free casts, no delay, and an expiry 5000 ms after now.
     */
    public static void setJutsuBurnout(int remainingTicks, int totalTicks, int freeCastsRemaining,
                                       int delayTicks, long blockedPulseTick) {
        long now = System.currentTimeMillis();
        int remaining = Math.max(0, remainingTicks);
        int total = Math.max(remaining, totalTicks);
        burnoutFreeCastsRemaining = Math.max(0, Math.min(2, freeCastsRemaining));
        burnoutDelayTicks = Math.max(0, delayTicks);
        if (remaining <= 0 || total <= 0) {
            burnoutExpiresMs = 0L;
            burnoutTotalTicks = 0;
        } else {
            burnoutTotalTicks = total;
            burnoutExpiresMs = now + remaining * 50L;
        }
        // With two free casts there is nothing to recover. While burnout runs, free casts recover
        // at its expiry; with no burnout, they recover one second later. For example, one free
        // cast and no burnout reads as 1 for 1000 ms, then as 2.
        if (burnoutFreeCastsRemaining >= 2) {
            burnoutFreeRecoverMs = 0L;
        } else if (remaining > 0 && burnoutExpiresMs > 0L) {
            burnoutFreeRecoverMs = burnoutExpiresMs;
        } else {
            burnoutFreeRecoverMs = now + 1000L;
        }
        // A new positive pulse tick restarts the local pulse clock. Receiving the same tick again
        // keeps the original start time, so a resent snapshot does not restart the pulse. A tick
        // of zero or less clears it.
        if (blockedPulseTick > 0L && blockedPulseTick != burnoutBlockedPulseTick) {
            burnoutBlockedPulseTick = blockedPulseTick;
            burnoutBlockedPulseStartMs = now;
        } else if (blockedPulseTick <= 0L) {
            burnoutBlockedPulseTick = 0L;
            burnoutBlockedPulseStartMs = 0L;
        }
    }

    /**
     * Counts down from the stored expiry with the current clock, rounding partial ticks up, as
     * getCombatCooldownRemainingTicks does.
     */
    public static int getJutsuBurnoutRemainingTicks() {
        long remainingMs = burnoutExpiresMs - System.currentTimeMillis();
        return remainingMs <= 0L ? 0 : (int) Math.ceil(remainingMs / 50.0D);
    }

    /**
     * Reports 0 once burnout has expired, so the stored total does not outlive the timer.
     */
    public static int getJutsuBurnoutTotalTicks() {
        return getJutsuBurnoutRemainingTicks() <= 0 ? 0 : burnoutTotalTicks;
    }

    /**
     * Recovery is read against the clock without changing the stored count. Once
     * burnoutFreeRecoverMs has passed, two casts are reported until the next setJutsuBurnout.
     */
    public static int getJutsuBurnoutFreeCastsRemaining() {
        if (burnoutFreeCastsRemaining < 2 && burnoutFreeRecoverMs > 0L
                && System.currentTimeMillis() >= burnoutFreeRecoverMs) {
            return 2;
        }
        return burnoutFreeCastsRemaining;
    }

    /**
     * The delay is reported only while burnout is still running; after expiry it reads 0.
     */
    public static int getJutsuBurnoutDelayTicks() {
        return getJutsuBurnoutRemainingTicks() <= 0 ? 0 : burnoutDelayTicks;
    }

    /**
     * With no pulse recorded this returns Long.MAX_VALUE, which is larger than any finite duration
     * it is compared against. Otherwise it returns milliseconds since the pulse was first seen,
     * never negative.
     */
    public static long getJutsuBurnoutBlockedPulseElapsedMs() {
        if (burnoutBlockedPulseStartMs <= 0L) {
            return Long.MAX_VALUE;
        }
        return Math.max(0L, System.currentTimeMillis() - burnoutBlockedPulseStartMs);
    }

    /**
     * Checks the whole incoming tag and throws IllegalStateException at the first problem, with a
     * message naming the section and field. The top-level numeric and compound fields are checked
     * first, so each section later read through func_74775_l is known to be present. DNA is
     * checked before the CC shop because its sage_mode_roll_credits is the count that the shop's
     * Sage product must match.
     */
    private static void validateSnapshot(CompoundNBT incoming) {
        requireNumericFields(incoming, "icee menu snapshot", REQUIRED_NUMERIC_FIELDS);
        requireCompoundFields(incoming, "icee menu snapshot", REQUIRED_COMPOUND_FIELDS);
        CompoundNBT modeMastery = incoming.func_74775_l("mode_mastery");
        for (String requirementId : REQUIRED_MODE_MASTERY_IDS) {
            requireCompoundField(modeMastery, requirementId, "icee menu mode mastery snapshot");
            requireNumericFields(modeMastery.func_74775_l(requirementId),
                    "icee menu mode mastery entry " + requirementId, REQUIRED_MODE_MASTERY_NUMERIC_FIELDS);
            requireStringFields(modeMastery.func_74775_l(requirementId),
                    "icee menu mode mastery entry " + requirementId, REQUIRED_MODE_MASTERY_STRING_FIELDS);
        }
        validateBuildSnapshot(incoming.func_74775_l("build"));
        validateStatSnapshot(incoming.func_74775_l("stats"), "icee menu stats snapshot");
        validateStatSnapshot(incoming.func_74775_l("committed_stats"), "icee menu committed stats snapshot");
        validateStatSnapshot(incoming.func_74775_l("effective_stats"),
                "icee menu effective stats snapshot");
        validateRequirementSnapshot(incoming.func_74775_l("requirements"));
        validateJutsuTreeSnapshot(incoming.func_74775_l("jutsu_tree_nodes"));
        validateSusanooProgressionSnapshot(incoming.func_74775_l("susanoo_progression"));
        validateTailedBeastSnapshot(incoming.func_74775_l("tailed_beasts"));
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
        // The currency section must carry numeric cc and ryo. acceptBossDropState later rewrites
        // ryo from the boss drop data.
        requireNumericField(incoming.func_74775_l("currency"), "cc", "icee menu currency snapshot");
        requireNumericField(incoming.func_74775_l("currency"), "ryo", "icee menu currency snapshot");
        requireListField(incoming.func_74775_l("cc_shop"), "products", "icee menu CC shop snapshot");
        validateCcShopSnapshot(incoming.func_74775_l("cc_shop"),
                dna.func_74762_e("sage_mode_roll_credits"));
        // Boss drops are checked by the economy service, the same check acceptBossDropState runs
        // on updates.
        BossDropEconomyService.validateClientSnapshot(incoming.func_74775_l("boss_drops"));
        CompoundNBT missions = incoming.func_74775_l("missions");
        requireNumericFields(missions, "icee menu mission snapshot", REQUIRED_MISSION_NUMERIC_FIELDS);
        requireBooleanField(missions, "village_system", "icee menu mission snapshot");
        requireBooleanField(missions, "coordinator_session", "icee menu mission snapshot");
        requireBooleanField(missions, "turn_in_session", "icee menu mission snapshot");
        requireStringField(missions, "turn_in_session_text", "icee menu mission snapshot");
        requireBooleanField(missions, "board_locked", "icee menu mission snapshot");
        requireStringField(missions, "board_lock_text", "icee menu mission snapshot");
        requireBooleanField(missions, "has_active_mission", "icee menu mission snapshot");
        requireNumericField(missions, "active_count", "icee menu mission snapshot");
        requireNumericField(missions, "cycle_start", "icee menu mission snapshot");
        requireNumericField(missions, "cycle_end", "icee menu mission snapshot");
        requireNumericField(missions, "cycle_index", "icee menu mission snapshot");
        requireStringField(missions, "player_village", "icee menu mission snapshot");
        requireStringField(missions, "tracked_mission_id", "icee menu mission snapshot");
        requireStringField(missions, "active_mission_id", "icee menu mission snapshot");
        requireListField(missions, "rank_sections", "icee menu mission snapshot");
        requireCompoundField(missions, "leaderboard", "icee menu mission snapshot");
        requireListField(missions.func_74775_l("leaderboard"), "rows",
                "icee menu mission leaderboard snapshot");
        requireCompoundField(missions, "events", "icee menu mission snapshot");
        requireListField(missions.func_74775_l("events"), "rows", "icee menu mission event snapshot");
        // Offers and the active mission are checked entry by entry before the village service
        // fields below.
        validateVillageMissionEntries(missions);
        // standing, standing_tier and service_record are required only when player_village is
        // non-empty.
        if (!missions.func_74779_i("player_village").isEmpty()) {
            requireNumericField(missions, "standing", "icee menu village service snapshot");
            requireStringField(missions, "standing_tier", "icee menu village service snapshot");
            requireCompoundField(missions, "service_record", "icee menu village service snapshot");
        }
        validateClanMissionSnapshot(incoming.func_74775_l("clan_missions"));
        CompoundNBT pvpArena = incoming.func_74775_l("pvp_arena");
        requireNumericFields(pvpArena, "icee menu pvp arena snapshot", REQUIRED_PVP_NUMERIC_FIELDS);
        requireBooleanField(pvpArena, "queued", "icee menu pvp arena snapshot");
        requireBooleanField(pvpArena, "queue_locked", "icee menu pvp arena snapshot");
        requireBooleanField(pvpArena, "in_match", "icee menu pvp arena snapshot");
        requireStringField(pvpArena, "queue_lock_text", "icee menu pvp arena snapshot");
        requireStringField(pvpArena, "arena", "icee menu pvp arena snapshot");
        requireStringField(pvpArena, "opponent", "icee menu pvp arena snapshot");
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
     * Requires exactly nine entries and a collection_total of 9. The entry at index i must be the
     * registry definition with tail number i + 1, matching display, title and icon, and no id may
     * repeat. owned entries must equal collected_count. When selected_id is non-empty, exactly one
     * entry may be selected, and it must be owned and carry that id; when it is empty, none may
     * be. complete must be true exactly when collected equals total.
     */
    private static void validateTailedBeastSnapshot(CompoundNBT beasts) {
        final String source = "icee menu Tailed Beast collection snapshot";
        requireNumericFields(beasts, source, new String[]{"version", "collected_count",
                "collection_total"});
        requireStringField(beasts, "selected_id", source);
        requireBooleanField(beasts, "complete", source);
        requireListField(beasts, "entries", source);
        int total = beasts.func_74762_e("collection_total");
        int collected = beasts.func_74762_e("collected_count");
        ListNBT entries = beasts.func_150295_c("entries", TAG_COMPOUND);
        if (total != 9 || entries.size() != 9 || collected < 0 || collected > total) {
            throw new IllegalStateException(source + " has invalid collection bounds.");
        }
        Set<String> ids = new HashSet<>();
        int countedOwned = 0;
        int countedSelected = 0;
        String selectedId = beasts.func_74779_i("selected_id");
        for (int index = 0; index < entries.size(); index++) {
            CompoundNBT entry = entries.func_150305_b(index);
            requireStringFields(entry, source + " entry", new String[]{"id", "display",
                    "tail_title", "icon"});
            requireNumericFields(entry, source + " entry", new String[]{"tail_number", "accent"});
            requireBooleanFields(entry, source + " entry", new String[]{"owned", "selected"});
            String id = entry.func_74779_i("id");
            TailedBeastDefinition definition = TailedBeastDefinitionRegistry.get(id);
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
                if (!entry.func_74767_n("owned") || !id.equals(selectedId)) {
                    throw new IllegalStateException(source + " selects an unowned or mismatched beast.");
                }
            }
        }
        if (countedOwned != collected || countedSelected != (selectedId.isEmpty() ? 0 : 1)
                || beasts.func_74767_n("complete") != (collected == total)) {
            throw new IllegalStateException(source + " has inconsistent ownership metadata.");
        }
    }

    /**
     * Returns a new empty compound when no snapshot is held. With a snapshot held, a missing
     * section throws instead of yielding an empty compound.
     */
    private static CompoundNBT getSnapshotCompound(String key) {
        if (!hasSnapshot()) {
            return new CompoundNBT();
        } else {
            return requireCompoundField(snapshot, key, "icee menu snapshot");
        }
    }

    /**
     * Callers check hasSnapshot before calling. An id absent from jutsu_tree_nodes throws with the
     * node id in the message.
     */
    private static CompoundNBT getJutsuTreeNode(String nodeId) {
        CompoundNBT nodes = getSnapshotCompound("jutsu_tree_nodes");
        return requireCompoundField(nodes, nodeId, "icee menu jutsu tree snapshot");
    }

    private static CompoundNBT getUnlocks() {
        return getSnapshotCompound("unlocks");
    }

    /**
     * Each stat key k from ShinobiBuildSystem.getStatKeys() needs numeric stat_k and
     * archetype_modifier_k fields. All eight combat slot strings must be present, even when empty.
     */
    private static void validateBuildSnapshot(CompoundNBT build) {
        requireNumericField(build, "version", "icee menu build snapshot");
        requireNumericField(build, "earned_build_points", "icee menu build snapshot");
        requireNumericField(build, "build_points", "icee menu build snapshot");
        requireNumericField(build, "stat_reset_tokens", "icee menu build snapshot");
        requireBooleanField(build, "combat_mode", "icee menu build snapshot");
        requireStringField(build, "archetype_key", "icee menu build snapshot");
        for (String stat : ShinobiBuildSystem.getStatKeys()) {
            requireNumericField(build, "stat_" + stat, "icee menu build snapshot");
            requireNumericField(build, "archetype_modifier_" + stat, "icee menu build snapshot");
        }
        for (int slot = 1; slot <= 8; slot++) {
            requireStringField(build, "combat_slot_" + slot, "icee menu build snapshot");
        }
    }

    private static void validateStatSnapshot(CompoundNBT stats, String source) {
        for (String stat : ShinobiBuildSystem.getStatKeys()) {
            requireNumericField(stats, stat, source);
        }
    }

    /**
     * Each registered requirement must have an entry with the listed boolean and string fields.
     * Entries for ids not in the registry are not checked.
     */
    private static void validateRequirementSnapshot(CompoundNBT requirements) {
        for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
            CompoundNBT status = requireCompoundField(requirements, requirement.getId(),
                    "icee menu requirements snapshot");
            requireBooleanFields(status, "icee menu requirement entry " + requirement.getId(),
                    REQUIRED_REQUIREMENT_BOOLEAN_FIELDS);
            requireStringFields(status, "icee menu requirement entry " + requirement.getId(),
                    REQUIRED_REQUIREMENT_STRING_FIELDS);
        }
    }

    /**
     * Each registered tree node must have an entry with the listed boolean, numeric and string
     * fields. Entries for unregistered ids are not checked.
     */
    private static void validateJutsuTreeSnapshot(CompoundNBT nodes) {
        for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
            CompoundNBT status = requireCompoundField(nodes, node.getId(),
                    "icee menu jutsu tree snapshot");
            requireBooleanFields(status, "icee menu jutsu tree node " + node.getId(),
                    REQUIRED_JUTSU_TREE_BOOLEAN_FIELDS);
            requireNumericFields(status, "icee menu jutsu tree node " + node.getId(),
                    REQUIRED_JUTSU_TREE_NUMERIC_FIELDS);
            requireStringFields(status, "icee menu jutsu tree node " + node.getId(),
                    new String[]{"missing", "acquisition_type", "acquisition_id",
                            "acquisition_label", "acquisition_progress"});
        }
    }

    /**
     * The version must be 1 and the stage thresholds exactly 25, 75 and 150, with a non-negative
     * kill count. An empty color is allowed; any other color must be accepted by
     * SusanooColor.requireById.
     */
    private static void validateSusanooProgressionSnapshot(CompoundNBT progression) {
        requireNumericFields(progression, "Susanoo progression snapshot", new String[]{"version",
                "eligible_kills", "stage_one_required", "stage_two_required", "stage_three_required"});
        requireStringFields(progression, "Susanoo progression snapshot", new String[]{"color"});
        if (progression.func_74762_e("version") != 1
                || progression.func_74762_e("eligible_kills") < 0
                || progression.func_74762_e("stage_one_required") != 25
                || progression.func_74762_e("stage_two_required") != 75
                || progression.func_74762_e("stage_three_required") != 150) {
            throw new IllegalStateException("Susanoo progression snapshot contains invalid tuning or counters.");
        }
        String color = progression.func_74779_i("color");
        if (!color.isEmpty()) {
            SusanooColor.requireById(color, "Susanoo client snapshot");
        }
    }

    /**
     * At most five rank sections, each with an offers list of at most three entries. Each offer is
     * checked by validateVillageMissionEntry. active_mission is checked only when it is present as
     * a non-empty compound.
     */
    private static void validateVillageMissionEntries(CompoundNBT missions) {
        ListNBT sections = missions.func_150295_c("rank_sections", TAG_COMPOUND);
        if (sections.size() > 5) {
            throw new IllegalStateException("icee menu mission snapshot contains too many rank sections.");
        }
        for (int sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++) {
            CompoundNBT section = sections.func_150305_b(sectionIndex);
            requireListField(section, "offers", "icee menu mission rank section");
            ListNBT offers = section.func_150295_c("offers", TAG_COMPOUND);
            if (offers.size() > 3) {
                throw new IllegalStateException("icee menu mission rank section contains too many offers.");
            }
            for (int offerIndex = 0; offerIndex < offers.size(); offerIndex++) {
                validateVillageMissionEntry(offers.func_150305_b(offerIndex), missions,
                        "icee menu village mission offer");
            }
        }
        if (missions.func_150297_b("active_mission", TAG_COMPOUND)
                && !missions.func_74775_l("active_mission").isEmpty()) {
            validateVillageMissionEntry(missions.func_74775_l("active_mission"), missions,
                    "icee menu active village mission");
        }
    }

    /**
     * Checks one village mission entry: its id must be an exact resource location of at most 128
     * characters, and 0 ≤ progress ≤ target with target positive. Procurement entries also need
     * rows that sum to target, instance-id rules that depend on active, turn-in text of at most
     * 256 characters, and auto_ready off.
     */
    private static void validateVillageMissionEntry(CompoundNBT entry, CompoundNBT missionRoot, String source) {
        String id = entry.func_74779_i("id");
        if (!isExactResourceLocation(id, 128)) {
            throw new IllegalStateException(source + " has an invalid mission id.");
        }
        boolean procurement = entry.func_74767_n("procurement");
        String family = entry.func_74779_i("offer_family");
        // procurement true requires the family PROCUREMENT, and false requires STANDARD. A false
        // flag with PROCUREMENT fails the first test. A true flag with any other family fails it
        // too. A false flag with an unknown family fails the second test.
        if (procurement != "PROCUREMENT".equals(family) || (!procurement && !"STANDARD".equals(family))) {
            throw new IllegalStateException(source + " has an inconsistent offer family.");
        }
        int progress = entry.func_74762_e("progress");
        int target = entry.func_74762_e("target");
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
        if (requiredTotal != target) {
            throw new IllegalStateException(source + " requirement total does not match target.");
        }
        // An active procurement entry needs a UUID instance id, and progress equal to the summed
        // owned counts capped per row. An inactive one must have an empty instance id.
        String instanceId = entry.func_74779_i("instance_id");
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
        if (entry.func_74779_i("turn_in_reason").length() > 256
                || entry.func_74779_i("turn_in_confirmation").length() > 256) {
            throw new IllegalStateException(source + " contains oversized turn-in text.");
        }
        // auto_ready is never accepted. A turn-in may be offered only while the entry is active,
        // all items are present, it is not settling, and the missions section's turn_in_session is
        // on.
        if (entry.func_74767_n("auto_ready")
                || (entry.func_74767_n("turn_in_available") && (!entry.func_74767_n("active")
                || !entry.func_74767_n("all_items_present")
                || entry.func_74767_n("turn_in_settling")
                || !missionRoot.func_74767_n("turn_in_session")))) {
            throw new IllegalStateException(source + " exposes an invalid turn-in action.");
        }
    }

    /**
     * Accepts 1 to 3 rows, with unique exact item ids of up to 128 characters, owned 0..4096,
     * required 16..128, and display text of 1 to 96 characters. satisfied must equal owned ≥
     * required. The running total of required is checked after each row: rows of 64 and 64 reach
     * 128, and a third row of 16 reaches 144 and throws. The total is returned.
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
            if (!isExactResourceLocation(itemId, 128) || !ids.add(itemId)
                    || owned < 0 || owned > 4_096 || required < 16 || required > 128
                    || display.isEmpty() || display.length() > 96) {
                throw new IllegalStateException(source + " contains a malformed item requirement.");
            }
            total += required;
            if (total > 128 || row.func_74767_n("satisfied") != (owned >= required)) {
                throw new IllegalStateException(source + " contains inconsistent item counts.");
            }
        }
        return total;
    }

    /**
     * A colon after at least one character is required, so an id without a namespace fails before
     * parsing. The string must then equal the toString of the ResourceLocation built from it, so
     * any form the parser would change, or reject with a runtime exception, returns false.
     */
    private static boolean isExactResourceLocation(String value, int maximumLength) {
        if (value == null || value.isEmpty() || value.length() > maximumLength
                || value.indexOf(':') <= 0) {
            return false;
        }
        try {
            return value.equals(new ResourceLocation(value).toString());
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Validates the clan_missions section for full snapshots and for every clan progress patch
     * before it is stored. The version must be 4 and progress_revision non-negative. path_id must
     * equal selected_path_id and, when non-empty, be known to ClanMissionPathRegistry. Each
     * available path must be a known, unique id whose title and tier equal the registry's, marked
     * selected exactly when it is the selected path.
     */
    static void validateClanMissionSnapshot(CompoundNBT missions) {
        final String source = "icee menu clan mission snapshot";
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
        if (!pathId.equals(selectedPathId)) {
            throw new IllegalStateException(source + " contains inconsistent effective and selected clan paths.");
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
                throw new IllegalStateException(availableSource + " contains non-canonical display metadata.");
            }
            boolean selected = available.func_74767_n("selected");
            if (selected != availableId.equals(selectedPathId)) {
                throw new IllegalStateException(availableSource + " contains an inconsistent selected marker.");
            }
            if (selected) {
                selectedEntries++;
            }
        }
        ListNBT entries = missions.func_150295_c("entries", TAG_COMPOUND);
        boolean pathComplete = missions.func_74767_n("path_complete");
        String emptyStateText = missions.func_74779_i("empty_state_text");
        String trackedId = missions.func_74779_i("tracked_mission_id");
        // The tracker's retry fields are required and checked before the entry count, so even an
        // empty section must carry a consistent tracker retry state.
        CompoundNBT tracker = missions.func_74775_l("tracker");
        requireBooleanField(tracker, "active", source + " tracker");
        requireBooleanField(tracker, "retry_active", source + " tracker");
        requireLongField(tracker, "retry_deadline_tick", source + " tracker");
        requireStringField(tracker, "retry_label", source + " tracker");
        validateClanMissionRetry(tracker, source + " tracker");
        if (entries.size() > 1) {
            throw new IllegalStateException(source + " must contain zero or one current clan mission entry.");
        }
        // With no selected path, titles, entries, tracking and eligibility must all be empty or
        // off. The available list may hold zero or at least two paths, never exactly one.
        // lock_reason must be non-empty and equal to empty_state_text.
        if (selectedPath == null) {
            if (!missions.func_74779_i("path_title").isEmpty()
                    || !missions.func_74779_i("path_tier").isEmpty() || selectedEntries != 0
                    || availablePaths.size() == 1 || !entries.isEmpty() || pathComplete
                    || missions.func_74767_n("eligible") || tracker.func_74767_n("active")
                    || !trackedId.isEmpty()) {
                throw new IllegalStateException(source + " contains mission state without a selected clan path.");
            }
            if (missions.func_74779_i("lock_reason").isEmpty()
                    || !emptyStateText.equals(missions.func_74779_i("lock_reason"))) {
                throw new IllegalStateException(source + " must explain why no clan path is selected.");
            }
            return;
        }
        if (!selectedPath.getTitle().equals(missions.func_74779_i("path_title"))
                || !selectedPath.getTrackerTier().equals(missions.func_74779_i("path_tier"))) {
            throw new IllegalStateException(source + " contains non-canonical selected-path metadata.");
        }
        // When the selected path is among the available paths it must be marked exactly once.
        // Otherwise the available list must be empty and the section not eligible.
        if (availableIds.contains(selectedPathId)) {
            if (selectedEntries != 1) {
                throw new IllegalStateException(source
                        + " selected clan path is not marked exactly once in available_paths.");
            }
        } else if (!availableIds.isEmpty() || missions.func_74767_n("eligible") || selectedEntries != 0) {
            throw new IllegalStateException(source + " omits an available selected clan path.");
        }
        // With no current entry there can be no tracker. A completed path needs a completion text.
        // An eligible path needs an empty lock_reason and a waiting text. A locked path needs
        // lock_reason equal to empty_state_text.
        if (entries.isEmpty()) {
            if (tracker.func_74767_n("active") || !trackedId.isEmpty()) {
                throw new IllegalStateException(source + " cannot expose a tracker without a current mission entry.");
            }
            if (pathComplete) {
                if (emptyStateText.isEmpty()) {
                    throw new IllegalStateException(source
                            + " must provide a server-authored completed-path message.");
                }
            } else if (missions.func_74767_n("eligible")) {
                if (!missions.func_74779_i("lock_reason").isEmpty() || emptyStateText.isEmpty()) {
                    throw new IllegalStateException(source
                            + " must provide a server-authored waiting-path message.");
                }
            } else {
                if (missions.func_74779_i("lock_reason").isEmpty()
                        || !emptyStateText.equals(missions.func_74779_i("lock_reason"))) {
                    throw new IllegalStateException(source
                            + " has an invalid locked-path empty state.");
                }
            }
            return;
        }
        // A current entry cannot appear together with a completed path or an empty-state text.
        if (pathComplete || !emptyStateText.isEmpty()) {
            throw new IllegalStateException(source
                    + " cannot combine a current mission entry with an empty-path state.");
        }
        for (int index = 0; index < entries.size(); index++) {
            CompoundNBT entry = entries.func_150305_b(index);
            String entrySource = source + " entry " + index;
            requireStringFields(entry, entrySource, new String[]{"id", "title", "description",
                    "status", "prerequisites", "reward", "reward_status", "retry_label"});
            requireNumericFields(entry, entrySource, new String[]{"order", "progress", "target",
                    "progress_revision", "retry_deadline_tick"});
            requireBooleanFields(entry, entrySource, new String[]{"placeholder", "can_accept",
                    "can_track", "can_untrack", "retry_active"});
            requireLongField(entry, "retry_deadline_tick", entrySource);
            String id = entry.func_74779_i("id");
            // The entry's id must belong to the selected path, and its order and target must equal
            // that mission's definition.
            ClanMissionPathDefinition.MissionDefinition mission = selectedPath.getMission(id);
            if (mission == null || entry.func_74762_e("order") != mission.getOrder()
                    || entry.func_74762_e("target") != mission.getTarget()) {
                throw new IllegalStateException(entrySource
                        + " has an unknown mission id, non-canonical mission order, or invalid target.");
            }
            if (!Arrays.asList("LOCKED", "AVAILABLE", "ACTIVE", "PAUSED", "COMPLETE")
                    .contains(entry.func_74779_i("status"))) {
                throw new IllegalStateException(entrySource + " contains an unknown mission status.");
            }
            // When the path is not eligible, the entry's status must be PAUSED.
            if (!missions.func_74767_n("eligible")
                    && !"PAUSED".equals(entry.func_74779_i("status"))) {
                throw new IllegalStateException(entrySource
                        + " must be paused when the clan path prerequisites are missing.");
            }
            int progress = entry.func_74762_e("progress");
            int target = entry.func_74762_e("target");
            // The entry revision may not exceed the section revision. A section at revision 5 with
            // an entry at revision 6 throws, which is why patches set both to the incoming
            // revision.
            if (progress < 0 || target <= 0 || progress > target
                    || entry.func_74763_f("progress_revision") < 0L
                    || entry.func_74763_f("progress_revision") > missions.func_74763_f("progress_revision")) {
                throw new IllegalStateException(entrySource + " contains invalid absolute progress.");
            }
            validateClanMissionRetry(entry, entrySource);
        }
        if (!trackedId.isEmpty() && !selectedPath.containsMission(trackedId)) {
            throw new IllegalStateException(source + " contains an unknown tracked mission id.");
        }
        // An inactive tracker may not point at a tracked mission. In that case the tracker's
        // display fields are not required.
        if (!tracker.func_74767_n("active")) {
            if (!trackedId.isEmpty()) {
                throw new IllegalStateException(source + " exposes a tracked mission without an active tracker.");
            }
            return;
        }
        requireStringFields(tracker, source + " tracker", new String[]{"id", "category_label",
                "title", "tier", "stage_label", "description", "progress_text", "ready_text",
                "warning_text", "accent"});
        requireNumericFields(tracker, source + " tracker", new String[]{"progress", "target"});
        requireBooleanFields(tracker, source + " tracker", new String[]{"complete_ready",
                "auto_ready", "navigation_active", "navigation_bounds_active"});
        // The active tracker's id must equal both tracked_mission_id and the id of the single
        // current entry.
        String currentMissionId = entries.func_150305_b(0).func_74779_i("id");
        if (!trackedId.equals(tracker.func_74779_i("id"))
                || !currentMissionId.equals(tracker.func_74779_i("id"))) {
            throw new IllegalStateException(source + " tracker does not match the published current mission id.");
        }
        if (!selectedPath.getTrackerTier().equals(tracker.func_74779_i("tier"))) {
            throw new IllegalStateException(source + " tracker contains a non-canonical clan path tier.");
        }
        // progress may not exceed the larger of 1 and target. A target of 40 allows progress up to
        // 40, and a target of 0 still allows 1.
        if (tracker.func_74762_e("progress") < 0 || tracker.func_74762_e("target") < 0
                || tracker.func_74762_e("progress") > Math.max(1, tracker.func_74762_e("target"))) {
            throw new IllegalStateException(source + " tracker contains invalid progress.");
        }
        CompoundNBT currentEntry = entries.func_150305_b(0);
        // The tracker's retry flag, deadline and label must equal the current entry's.
        if (tracker.func_74767_n("retry_active") != currentEntry.func_74767_n("retry_active")
                || tracker.func_74763_f("retry_deadline_tick") != currentEntry.func_74763_f("retry_deadline_tick")
                || !tracker.func_74779_i("retry_label").equals(currentEntry.func_74779_i("retry_label"))) {
            throw new IllegalStateException(source + " tracker retry state does not match the current mission entry.");
        }
        // Active navigation needs a label, a dimension and coordinates, with the dimension
        // minecraft:overworld and a non-negative radius. Horizontal bounds are accepted only with
        // navigation active.
        if (tracker.func_74767_n("navigation_active")) {
            requireStringFields(tracker, source + " tracker navigation", new String[]{"navigation_label",
                    "navigation_dimension"});
            requireNumericFields(tracker, source + " tracker navigation", new String[]{"navigation_x",
                    "navigation_y", "navigation_z", "navigation_radius"});
            if (!"minecraft:overworld".equals(tracker.func_74779_i("navigation_dimension"))
                    || tracker.func_74769_h("navigation_radius") < 0.0D) {
                throw new IllegalStateException(source
                        + " tracker navigation contains an invalid dimension or radius.");
            }
            if (tracker.func_74767_n("navigation_bounds_active")) {
                requireNumericFields(tracker, source + " tracker navigation bounds",
                        new String[]{"navigation_min_x", "navigation_max_x", "navigation_min_z",
                                "navigation_max_z"});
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
    }

    /**
     * An active retry needs a positive deadline and a label that is non-blank after trimming. An
     * inactive retry needs a deadline of 0 and a blank label, so an inactive retry labelled " "
     * passes.
     */
    private static void validateClanMissionRetry(CompoundNBT tag, String source) {
        boolean active = tag.func_74767_n("retry_active");
        long deadline = tag.func_74763_f("retry_deadline_tick");
        String label = tag.func_74779_i("retry_label").trim();
        if (active) {
            if (deadline <= 0L || label.isEmpty()) {
                throw new IllegalStateException(source
                        + " has an active retry without a positive deadline and label.");
            }
        } else if (deadline != 0L || !label.isEmpty()) {
            throw new IllegalStateException(source + " exposes inactive retry metadata.");
        }
    }

    /**
     * Stops at the first missing key; requireCompoundField throws for it.
     */
    private static void requireCompoundFields(CompoundNBT tag, String source, String[] keys) {
        for (String key : keys) {
            requireCompoundField(tag, key, source);
        }
    }

    /**
     * Checks the DNA roll state as one consistent set. The numeric fields must be non-negative
     * TAG_INT values, and the flags must be stored as 0 or 1. pending_any_roll_active must equal
     * the OR of the single roll, the three batches and a non-empty identify queue. A Sage batch
     * excludes everything else. At most one batch may run, and never together with a single roll
     * or the queue.
     */
    static void validateDnaRollSnapshot(CompoundNBT dna) {
        if (dna == null) {
            throw new IllegalStateException("Icee menu DNA roll snapshot is missing.");
        }
        for (String key : REQUIRED_DNA_NUMERIC_FIELDS) {
            requireNonNegativeWholeIntField(dna, key, "icee menu DNA roll snapshot");
        }
        final String[] booleanKeys = new String[]{
                "starter_nature_rolled", "pending_roll_active", "pending_clan_batch_active",
                "pending_sage_batch_active", "pending_sword_batch_active", "pending_any_roll_active",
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
        boolean queuedIdentify = dna.func_74762_e("dna_identify_queue_remaining") > 0;
        String pendingType = dna.func_74779_i("pending_roll_type");
        boolean expectedAny = pendingSingle || pendingClan || pendingSage || pendingSword || queuedIdentify;
        if (dna.func_74767_n("pending_any_roll_active") != expectedAny) {
            throw new IllegalStateException("Icee menu DNA roll snapshot has inconsistent pending roll flags.");
        }
        if (pendingSage && (pendingSingle || pendingClan || pendingSword || queuedIdentify)) {
            throw new IllegalStateException(
                    "Icee menu DNA roll snapshot overlaps a Sage batch with another roll process.");
        }
        int pendingBatchCount = (pendingClan ? 1 : 0) + (pendingSage ? 1 : 0) + (pendingSword ? 1 : 0);
        if (pendingBatchCount > 1 || (pendingBatchCount > 0 && (pendingSingle || queuedIdentify))) {
            throw new IllegalStateException(
                    "Icee menu DNA roll snapshot overlaps mutually exclusive roll processes.");
        }
        // A single roll is pending exactly when pending_roll_type is non-empty, and the type must
        // be one of isKnownPendingRollType's values.
        if (pendingSingle != !pendingType.isEmpty()) {
            throw new IllegalStateException(
                    "Icee menu DNA roll snapshot has inconsistent pending roll type state.");
        }
        if (pendingSingle && !isKnownPendingRollType(pendingType)) {
            throw new IllegalStateException(
                    "Icee menu DNA roll snapshot has unknown pending roll type '" + pendingType + "'.");
        }
        // The identify queue may run alongside a single roll only when that roll is dna_identify.
        // Queue 3 with a pending clan roll throws.
        if (queuedIdentify && pendingSingle && !"dna_identify".equals(pendingType)) {
            throw new IllegalStateException(
                    "Icee menu DNA identify queue overlaps a non-identify roll.");
        }
        // The fast-visual flag needs either a queued identify or a pending dna_identify single
        // roll to belong to.
        if (dna.func_74767_n("dna_identify_queue_fast_visual")
                && !queuedIdentify && (!pendingSingle || !"dna_identify".equals(pendingType))) {
            throw new IllegalStateException(
                    "Icee menu DNA roll snapshot has orphaned fast-visual queue state.");
        }
    }

    /**
     * Validates the CC shop against the DNA section's Sage credits. Each product needs a known,
     * unique id, bounded trimmed text, a non-negative owned_count, 1 to 7 bundles with positive
     * unique amounts and positive costs, and 0 to 6 rarity rows with known, unique rarities and
     * double chances in (0, 100 + ε]. Any non-empty odds list must sum to 100 within ε. Exactly
     * one sage_mode_reroll product is allowed, with fixed copy, approved bundles, owned_count
     * equal to the credits, and odds equal to the canonical roll table row by row.
     */
    static void validateCcShopSnapshot(CompoundNBT ccShop, int authoritativeSageCredits) {
        if (authoritativeSageCredits < 0) {
            throw new IllegalStateException(
                    "Icee menu CC shop snapshot has negative authoritative Sage Credits.");
        }
        requireListField(ccShop, "products", "icee menu CC shop snapshot");
        ListNBT products = ccShop.func_150295_c("products", TAG_COMPOUND);
        // The product list must be non-empty and hold at most MAX_CC_SHOP_PRODUCTS entries, and
        // its func_230528_d__ must equal TAG_COMPOUND.
        if (products.isEmpty() || products.size() > MAX_CC_SHOP_PRODUCTS
                || products.func_230528_d__() != TAG_COMPOUND) {
            throw new IllegalStateException("Icee menu CC shop snapshot has an invalid product list.");
        }
        Set<String> productIds = new HashSet<>();
        int sageProducts = 0;
        for (int productIndex = 0; productIndex < products.size(); productIndex++) {
            CompoundNBT product = products.func_150305_b(productIndex);
            String source = "icee menu CC shop product " + productIndex;
            String productId = requireBoundedTrimmedStringField(product, "id", 64, source);
            if (!ShinobiCcShopService.isCatalogProduct(productId) || !productIds.add(productId)) {
                throw new IllegalStateException(source + " has an unknown or duplicate product id '"
                        + productId + "'.");
            }
            String display = requireBoundedTrimmedStringField(product, "display", 96, source);
            String resourceLabel = requireBoundedTrimmedStringField(product, "resource_label", 96, source);
            String description = requireBoundedTrimmedStringField(product, "description", 256, source);
            int ownedCount = requireNonNegativeWholeIntField(product, "owned_count", source);
            requireListField(product, "bundles", source);
            requireListField(product, "rarity_odds", source);
            ListNBT bundles = product.func_150295_c("bundles", TAG_COMPOUND);
            if (bundles.isEmpty() || bundles.size() > MAX_CC_SHOP_BUNDLES
                    || bundles.func_230528_d__() != TAG_COMPOUND) {
                throw new IllegalStateException(source + " has an invalid bundle list.");
            }
            Set<Integer> bundleAmounts = new HashSet<>();
            // The Sage Mode product's display, resource label and description must match these
            // exact strings.
            if ("sage_mode_reroll".equals(productId)
                    && (!"Sage Modes".equals(display)
                    || !"Sage Credits".equals(resourceLabel)
                    || !"Buy Sage Credits and open Sage Mode card batches.".equals(description))) {
                throw new IllegalStateException("Sage Mode Store snapshot has invalid product copy.");
            }
            for (int bundleIndex = 0; bundleIndex < bundles.size(); bundleIndex++) {
                CompoundNBT bundle = bundles.func_150305_b(bundleIndex);
                int amount = requirePositiveWholeIntField(bundle, "amount",
                        source + " bundle " + bundleIndex);
                int cost = requirePositiveWholeIntField(bundle, "cost",
                        source + " bundle " + bundleIndex);
                if (!bundleAmounts.add(amount)) {
                    throw new IllegalStateException(source + " has duplicate bundle amount " + amount + ".");
                }
                // Each Sage Mode bundle's amount and cost pair must be one that
                // ShinobiCcShopService approves.
                if ("sage_mode_reroll".equals(productId)
                        && !ShinobiCcShopService.isApprovedSageModeBundle(amount, cost)) {
                    throw new IllegalStateException(
                            "Sage Mode Store snapshot contains an unapproved bundle.");
                }
            }
            // An empty odds list is allowed and skips the element type check and the sum-to-100
            // check. Only a non-empty list must hold compounds.
            ListNBT odds = product.func_150295_c("rarity_odds", TAG_COMPOUND);
            if (odds.size() > MAX_CC_SHOP_ODDS_ROWS
                    || (!odds.isEmpty() && odds.func_230528_d__() != TAG_COMPOUND)) {
                throw new IllegalStateException(source + " has an invalid rarity odds list.");
            }
            Set<String> rarities = new HashSet<>();
            double oddsTotal = 0.0D;
            // Only the Sage Mode product is compared against the canonical table; other products
            // leave canonicalSageModes null.
            List<ShinobiRollService.SageModeRollDefinition> canonicalSageModes =
                    "sage_mode_reroll".equals(productId) ? ShinobiRollService.getSageModeDefinitions() : null;
            for (int oddsIndex = 0; oddsIndex < odds.size(); oddsIndex++) {
                CompoundNBT row = odds.func_150305_b(oddsIndex);
                String rarity = requireBoundedTrimmedStringField(row, "rarity", 32,
                        source + " odds row " + oddsIndex);
                if (!isKnownRollRarity(rarity) || !rarities.add(rarity)) {
                    throw new IllegalStateException(source + " has an unknown or duplicate rarity row '"
                            + rarity + "'.");
                }
                if (!row.func_150297_b("chance_percent", TAG_DOUBLE)) {
                    throw new IllegalStateException(source + " odds row " + oddsIndex
                            + " is missing a double chance.");
                }
                double chance = row.func_74769_h("chance_percent");
                if (Double.isNaN(chance) || Double.isInfinite(chance) || chance <= 0.0D
                        || chance > 100.0D + PERCENT_EPSILON) {
                    throw new IllegalStateException(source + " odds row " + oddsIndex
                            + " has invalid chance " + chance + ".");
                }
                String contents = requireBoundedTrimmedStringField(row, "contents", 4_096,
                        source + " odds row " + oddsIndex);
                // The rows are compared by position: row i must equal canonical definition i in
                // rarity name, in chance within PERCENT_EPSILON, and in contents. Extra rows
                // beyond the table throw.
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
            if (!odds.isEmpty() && Math.abs(oddsTotal - 100.0D) > PERCENT_EPSILON) {
                throw new IllegalStateException(source + " rarity odds total " + oddsTotal
                        + " instead of 100.");
            }
            if ("sage_mode_reroll".equals(productId)) {
                sageProducts++;
                // Besides the per-row checks, the Sage product must have exactly as many bundles
                // as are approved and as many odds rows as the canonical table, so a shorter list
                // also fails.
                if (ownedCount != authoritativeSageCredits
                        || bundles.size() != ShinobiCcShopService.getApprovedSageModeBundleCount()
                        || odds.size() != ShinobiRollService.getSageModeDefinitions().size()) {
                    throw new IllegalStateException(
                            "Sage Mode Store snapshot does not match its authoritative credits, "
                                    + "bundles, or rarity rows.");
                }
            }
        }
        // Zero or several Sage Mode products are rejected. Duplicates are already stopped by the
        // product id set, so this mainly rejects a missing one.
        if (sageProducts != 1) {
            throw new IllegalStateException(
                    "Icee menu CC shop snapshot must contain exactly one Sage Modes product.");
        }
    }

    /**
     * These are the rarity names accepted in odds rows. The names are compared exactly, with case.
     */
    private static boolean isKnownRollRarity(String rarity) {
        return "Common".equals(rarity) || "Uncommon".equals(rarity) || "Rare".equals(rarity)
                || "Epic".equals(rarity) || "Legendary".equals(rarity)
                || "Mythic".equals(rarity);
    }

    /**
     * These are the pending single-roll types validateDnaRollSnapshot accepts.
     */
    private static boolean isKnownPendingRollType(String type) {
        return "starter_nature".equals(type) || "clan".equals(type) || "dna_identify".equals(type)
                || "dna_injection".equals(type) || "dna_recombine".equals(type);
    }

    /**
     * The value must be a string that is non-empty, free of leading or trailing whitespace, and
     * within maxLength. " Rare" is rejected even though its trimmed form is a known rarity.
     */
    private static String requireBoundedTrimmedStringField(CompoundNBT tag, String key,
                                                           int maxLength, String source) {
        requireStringField(tag, key, source);
        String value = tag.func_74779_i(key);
        if (value.isEmpty() || !value.equals(value.trim()) || value.length() > maxLength) {
            throw new IllegalStateException(source + " has invalid string field '" + key + "'.");
        }
        return value;
    }

    /**
     * The key must be stored with TAG_INT specifically, so a number stored under another numeric
     * type fails even though requireNumericField would accept it. The value must be 0 or more and
     * is returned.
     */
    private static int requireNonNegativeWholeIntField(CompoundNBT tag, String key, String source) {
        if (tag == null || !tag.func_150297_b(key, TAG_INT)) {
            throw new IllegalStateException(source + " is missing whole-int field '" + key + "'.");
        }
        int value = tag.func_74762_e(key);
        if (value < 0) {
            throw new IllegalStateException(source + " has negative field '" + key + "'.");
        }
        return value;
    }

    /**
     * 0 passes the non-negative check, then fails here.
     */
    private static int requirePositiveWholeIntField(CompoundNBT tag, String key, String source) {
        int value = requireNonNegativeWholeIntField(tag, key, source);
        if (value <= 0) {
            throw new IllegalStateException(source + " requires positive field '" + key + "'.");
        }
        return value;
    }

    /**
     * The stored byte must be exactly 0 or 1, so a stored 2 is rejected even though it is a byte
     * field.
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
     * Returns the section so callers can check and read it in one step. A null tag throws like a
     * missing key.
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
     * The id is trimmed before the 128-character limit is checked, and a blank id returns "" for
     * an empty slot. A non-blank id must pass ShinobiProfile.validateId, exist in
     * JutsuRequirementRegistry, and have a slot type that fits the slot number.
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
            throw new IllegalStateException(source + " references " + requirement.getSlotType()
                    + " requirement '" + id + "' in incompatible slot " + slot + ".");
        }
        return id;
    }

    /**
     * Slots 1 to 6 take jutsu, slot 7 takes mode and slot 8 takes dojutsu. Any other slot number,
     * or a null requirement, is incompatible.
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
