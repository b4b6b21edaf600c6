/*
 * Checks pasture NBT payloads of kind SNAPSHOT, NOTICE or SESSION, and the text argument of
 * facility actions, throwing IllegalArgumentException on any failure. validate bounds size first,
 * then requires every key to be in the kind's allowlist plus action keys for non-session kinds,
 * type-checks each key by the typed set that holds it, makes paired id aliases agree, enforces
 * all-or-nothing action keys, requires the core fields of a snapshot, and returns a copy.
 * requireActionArgument caps an argument at 64 characters without padding or control characters
 * and lets only ASSIGN_VILLAGE take a non-empty one.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.nbt.CompoundNBT;

/**
 * Strict key allowlists and type checks for untrusted pasture NBT payloads.
 */
final class PastureWireValidation {
    /**
     * Key count and printed length are checked before any per-key work, so oversized compounds
     * fail cheaply.
     */
    private static final int MAX_KEYS = 96;
    private static final int MAX_TEXT = 256;
    /**
     * Measured as the length in characters of the compound's toString output.
     */
    private static final int MAX_PRINTED_BYTES = 65536;

    enum Kind { SNAPSHOT, NOTICE, SESSION }

    /**
     * Allowed for SNAPSHOT and NOTICE only; once action_result is present all ten keys must be,
     * otherwise none may appear.
     */
    private static final Set<String> ACTION = set(
            "action_pasture_id", "action_facility_id", "action_management_session",
            "action_request_nonce", "action_id", "action_result", "action_accepted_amount",
            "action_message", "action_management_revision", "action_session_terminal");

    /**
     * Each allowlisted key must also belong to one typed set below, or validateScalar rejects it.
     */
    private static final Set<String> SNAPSHOT = set(
            "pasture_id", "facility_id", "root_pos", "dimension", "revision",
            "management_revision", "management_session", "management_expires_tick", "management_session_generation",
            "owner_name", "owner_type", "owner_village", "assigned_village_id", "placer_id",
            "primary_species", "cow_active", "sheep_active", "tier", "max_tier", "health", "max_health",
            "leather_stored", "wool_stored", "leather_capacity", "wool_capacity",
            "leather_collect_capacity", "wool_collect_capacity",
            "production_interval_ticks", "production_multiplier", "cow_count", "sheep_count",
            "wheat_buffer", "wheat_capacity", "funded_ticks", "total_funded_ticks",
            "upkeep_interval_ticks", "player_wheat", "upgrade_wheat_cost",
            "next_production_multiplier", "next_max_health", "next_output_capacity",
            "next_upkeep_interval_ticks", "next_wheat_capacity", "next_cow_count", "next_sheep_count",
            "can_manage", "is_pasture_admin", "can_admin_assign", "admin_assignment_disabled_reason",
            "village_options", "can_upgrade", "can_select_species",
            "can_collect", "can_deposit", "can_withdraw",
            "management_disabled_reason", "upgrade_disabled_reason", "species_disabled_reason",
            "collect_disabled_reason", "deposit_disabled_reason", "withdraw_disabled_reason",
            "raid_phase", "capture_progress_ticks", "capture_required_ticks",
            "vulnerability_remaining_ticks", "recovery_remaining_ticks", "protection_remaining_ticks",
            "operational_state", "production_paused_reason");

    private static final Set<String> RAID = set(
            "pasture_id", "facility_id", "raid_phase", "owner_name", "owner_village", "attacking_village",
            "location", "progress_ticks", "capture_progress_ticks", "required_ticks",
            "capture_required_ticks", "progress", "remaining_ticks", "health", "max_health",
            "revision", "active", "clear", "state");

    private static final Set<String> NOTICE = set(
            "pasture_id", "facility_id", "management_session", "management_closed", "notice_id",
            "kind", "title", "message", "severity",
            "duration_ticks", "persistent", "clear", "raid_phase", "owner_name", "owner_village",
            "attacking_village", "location", "progress_ticks", "capture_progress_ticks",
            "required_ticks", "capture_required_ticks", "progress", "remaining_ticks", "health",
            "max_health", "revision");

    private static final Set<String> SESSION = set(
            "pasture_id", "facility_id", "active", "complete", "clear", "state", "mode",
            "progress_ticks", "capture_progress_ticks", "required_ticks", "capture_required_ticks",
            "remaining_ticks", "sequence", "revision", "message", "raid_phase", "owner_name",
            "owner_village", "attacking_village", "location", "progress", "health", "max_health");

    /**
     * validateScalar checks the typed sets in order UUID, string, byte, int, long, double and
     * applies only the first match.
     */
    private static final Set<String> UUID_KEYS = set(
            "pasture_id", "facility_id", "management_session", "action_pasture_id",
            "action_facility_id", "action_management_session", "placer_id");
    private static final Set<String> STRING_KEYS = set(
            "dimension", "owner_name", "owner_type", "owner_village", "assigned_village_id",
            "primary_species", "admin_assignment_disabled_reason", "village_options",
            "management_disabled_reason", "upgrade_disabled_reason", "species_disabled_reason",
            "collect_disabled_reason", "deposit_disabled_reason", "withdraw_disabled_reason",
            "raid_phase", "operational_state", "production_paused_reason",
            "notice_id", "kind", "title", "message", "severity", "attacking_village",
            "location", "state", "mode", "action_id", "action_result", "action_message");
    private static final Set<String> BYTE_KEYS = set(
            "cow_active", "sheep_active", "can_manage", "is_pasture_admin", "can_admin_assign", "can_upgrade",
            "can_select_species", "can_collect", "can_deposit", "can_withdraw", "management_closed",
            "persistent", "active", "complete", "clear", "action_session_terminal");
    private static final Set<String> INT_KEYS = set(
            "tier", "max_tier", "production_interval_ticks", "cow_count", "sheep_count", "next_cow_count",
            "next_sheep_count", "duration_ticks", "sequence", "action_request_nonce");
    private static final Set<String> LONG_KEYS = set(
            "root_pos", "revision", "management_revision", "management_expires_tick", "management_session_generation",
            "leather_stored", "wool_stored", "leather_capacity", "wool_capacity",
            "leather_collect_capacity", "wool_collect_capacity",
            "wheat_buffer", "wheat_capacity", "funded_ticks",
            "total_funded_ticks", "upkeep_interval_ticks", "player_wheat", "upgrade_wheat_cost",
            "next_output_capacity", "next_upkeep_interval_ticks", "next_wheat_capacity",
            "capture_progress_ticks", "capture_required_ticks", "vulnerability_remaining_ticks",
            "recovery_remaining_ticks", "protection_remaining_ticks", "progress_ticks",
            "required_ticks", "remaining_ticks", "action_accepted_amount", "action_management_revision");
    private static final Set<String> DOUBLE_KEYS = set(
            "health", "max_health", "production_multiplier", "next_production_multiplier",
            "next_max_health", "progress");

    private PastureWireValidation() {}

    static String requireActionArgument(PastureNetwork.FacilityAction action, String raw) {
        // Null, a missing action or more than 64 characters is rejected before any other check.
        if (action == null || raw == null || raw.length() > 64) {
            throw new IllegalArgumentException("Invalid pasture action argument.");
        }
        // trim strips leading and trailing characters up to U+0020, so an argument like " north"
        // is rejected.
        if (!raw.equals(raw.trim())) {
            throw new IllegalArgumentException(
                    "Pasture action arguments cannot contain whitespace padding.");
        }
        for (int index = 0; index < raw.length(); index++) {
            if (Character.isISOControl(raw.charAt(index))) {
                throw new IllegalArgumentException(
                        "Pasture action arguments cannot contain control characters.");
            }
        }
        if (action == PastureNetwork.FacilityAction.ASSIGN_VILLAGE) {
            // The canonicalized id is parsed and its name must equal raw exactly, so an alias that
            // canonicalizes to a registered village but differs from its name is rejected.
            String registeredId = LuckPermsVillageIntegration.canonicalVillageName(raw);
            VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(registeredId);
            if (village == null || !village.name().equals(raw)) {
                throw new IllegalArgumentException(
                        "Pasture assignment requires a canonical registered village id.");
            }
            return raw;
        }
        // Every other action requires an empty argument.
        if (!raw.isEmpty()) {
            throw new IllegalArgumentException("That pasture action does not accept an argument.");
        }
        return raw;
    }

    static CompoundNBT validate(CompoundNBT raw, Kind kind, String packetName) {
        if (raw == null || kind == null || raw.func_150296_c().size() > MAX_KEYS
                || raw.toString().length() > MAX_PRINTED_BYTES) {
            throw invalid(packetName);
        }
        // Copies the static allowlist so adding ACTION keys does not change it for later calls.
        Set<String> allowed = new HashSet<>(kind == Kind.SNAPSHOT
                ? SNAPSHOT : (kind == Kind.NOTICE ? NOTICE : SESSION));
        // SESSION payloads can never carry action keys.
        if (kind != Kind.SESSION) {
            allowed.addAll(ACTION);
        }
        // A single unknown key rejects the whole payload.
        if (!allowed.containsAll(raw.func_150296_c())) {
            throw invalid(packetName);
        }
        for (String key : raw.func_150296_c()) {
            validateScalar(raw, key, packetName);
        }
        // Either alias may appear alone; when both appear they must hold the same UUID.
        validateAliases(raw, "pasture_id", "facility_id", packetName);
        validateAliases(raw, "action_pasture_id", "action_facility_id", packetName);

        boolean hasAction = raw.func_74764_b("action_result");
        if (hasAction) {
            if (!raw.func_150296_c().containsAll(ACTION)) {
                throw invalid(packetName);
            }
            // A NOTICE carrying an action result cannot also carry notice content or
            // management_closed.
            if (kind == Kind.NOTICE && (raw.func_74764_b("notice_id")
                    || raw.func_74764_b("title") || raw.func_74764_b("message")
                    || raw.func_74764_b("management_closed"))) {
                throw invalid(packetName);
            }
        } else {
            // Without action_result, even one stray action key rejects the payload.
            for (String key : ACTION) {
                if (raw.func_74764_b(key)) {
                    throw invalid(packetName);
                }
            }
        }
        if (kind == Kind.SNAPSHOT) {
            // A snapshot needs both id aliases as UUIDs plus root_pos, dimension, revision and
            // management_revision of the expected types.
            if (!raw.func_186855_b("pasture_id") || !raw.func_186855_b("facility_id")
                    || !raw.func_150297_b("root_pos", 4)
                    || !raw.func_150297_b("dimension", 8)
                    || !raw.func_150297_b("revision", 4)
                    || !raw.func_150297_b("management_revision", 4)) {
                throw invalid(packetName);
            }
        }
        // Returns a copy, so the result is not the raw compound passed in.
        return raw.func_74737_b();
    }

    private static void validateScalar(CompoundNBT raw, String key, String packetName) {
        if (UUID_KEYS.contains(key)) {
            // UUID keys only need to read as a UUID; there is no further range rule.
            if (!raw.func_186855_b(key)) {
                throw invalid(packetName);
            }
            return;
        }
        if (STRING_KEYS.contains(key)) {
            if (!raw.func_150297_b(key, 8)) {
                throw invalid(packetName);
            }
            String value = raw.func_74779_i(key);
            // Strings are capped at 256 characters and may not contain control characters such as
            // newline or tab.
            if (value.length() > MAX_TEXT) {
                throw invalid(packetName);
            }
            for (int i = 0; i < value.length(); i++) {
                if (Character.isISOControl(value.charAt(i))) {
                    throw invalid(packetName);
                }
            }
            return;
        }
        if (BYTE_KEYS.contains(key)) {
            if (!raw.func_150297_b(key, 1)) {
                throw invalid(packetName);
            }
            return;
        }
        if (INT_KEYS.contains(key)) {
            // Ints must have the expected tag type and be non-negative.
            if (!raw.func_150297_b(key, 3)
                    || raw.func_74762_e(key) < 0) {
                throw invalid(packetName);
            }
            return;
        }
        if (LONG_KEYS.contains(key)) {
            // root_pos is a packed block position and may be negative.
            if (!raw.func_150297_b(key, 4)
                    || (!"root_pos".equals(key) && raw.func_74763_f(key) < 0L)) {
                throw invalid(packetName);
            }
            return;
        }
        if (DOUBLE_KEYS.contains(key)) {
            // The value is read before the type check, but a wrong type still fails that check.
            double value = raw.func_74769_h(key);
            if (!raw.func_150297_b(key, 6)
                    || !Double.isFinite(value) || value < 0.0D) {
                throw invalid(packetName);
            }
            return;
        }
        // A key allowed by the kind but absent from every typed set is rejected.
        throw invalid(packetName);
    }

    private static void validateAliases(CompoundNBT raw, String leftKey, String rightKey,
            String packetName) {
        // Only checked when both keys read as UUIDs, which validateScalar has already required for
        // any present key.
        if (raw.func_186855_b(leftKey) && raw.func_186855_b(rightKey)
                && !raw.func_186857_a(leftKey).equals(raw.func_186857_a(rightKey))) {
            throw invalid(packetName);
        }
    }

    private static Set<String> set(String... values) {
        // Returns a mutable HashSet that never leaves this class.
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Returned rather than thrown, so callers write throw invalid(...) and the compiler sees each
     * path end.
     */
    private static IllegalArgumentException invalid(String packetName) {
        return new IllegalArgumentException(packetName + " payload is invalid.");
    }
}
