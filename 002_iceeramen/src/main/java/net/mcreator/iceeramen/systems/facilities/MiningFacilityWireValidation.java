/*
 * Checks facility network payloads against fixed key whitelists: snapshot, notice and session each
 * pass a CompoundNBT with their own allowed-key set to one shared validate routine, which returns
 * a copy only if every key passes and throws IllegalArgumentException otherwise. Snapshots alone
 * may nest material maps, whose keys are limited to four materials and which are checked by the
 * same routine with nesting turned off. Notices add a rule that an action result travels alone,
 * never mixed with raid notice fields.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;
import net.minecraft.nbt.StringNBT;

/**
 * Key, nesting and string-length guards for facility network payloads.
 * Accepted payloads are returned as copies.
 */
final class MiningFacilityWireValidation {
    /**
     * Cap in Java chars for string values of ordinary keys; a longer value throws.
     */
    private static final int MAX_STRING_LENGTH = 256;
    /**
     * Larger cap that applies only to keys in BOSS_CATALOG_STRING_KEYS.
     */
    private static final int MAX_BOSS_CATALOG_STRING_LENGTH = 4096;
    private static final Set<String> BOSS_CATALOG_STRING_KEYS = allowed(
            "boss_catalog_ids", "boss_catalog_names",
            "boss_catalog_ryo_costs", "boss_catalog_phase_counts");
    /**
     * Snapshots may carry the action result keys alongside any other field; only notices require
     * those keys to stand alone.
     */
    private static final Set<String> SNAPSHOT_KEYS = allowed(
            "facility_id", "root_pos", "dimension", "management_session", "server_game_tick",
            "management_expires_tick", "management_session_generation", "resource", "owner_village", "assigned_village_id",
            "placer_id", "is_facility_admin", "can_admin_assign", "admin_assignment_disabled_reason",
            "village_options", "tier", "max_tier", "health", "max_health",
            "stored_output", "output_capacity", "collect_capacity", "collect_disabled_reason", "production_interval_ticks",
            "production_multiplier", "production_per_hour", "next_health", "next_max_health", "next_output_capacity",
            "next_production_interval_ticks", "next_production_multiplier", "next_production_per_hour", "upgrade_ryo_cost",
            "player_ryo", "upgrade_costs", "player_materials", "can_manage", "can_upgrade",
            "awaiting_repair", "repair_generation", "repair_source_tier", "repair_was_downgraded", "repair_target_health",
            "repair_ryo_cost", "repair_costs", "repair_player_materials", "repair_materials_committed", "repair_ryo_secured",
            "repair_ryo_committed", "repair_materials_satisfied", "repair_ryo_satisfied", "can_repair", "repair_disabled_reason",
            "automatic_reconstruction", "reconstruction_ends_at", "defense_enabled", "guard_tier", "max_guard_tier",
            "next_guard_tier", "guard_epoch", "guard_count", "guard_reinforcement_count", "guard_upgrade_ryo_cost",
            "guard_upgrade_material_cost", "player_chakra_ore", "guard_purchase_pending", "can_guard_upgrade",
            "guard_upgrade_disabled_reason", "boss_contract_id", "boss_contract_display", "boss_contract_epoch", "boss_replacement_available_at",
            "can_hire_guard_boss", "boss_hire_disabled_reason", "boss_catalog_ids", "boss_catalog_names",
            "boss_catalog_ryo_costs", "boss_catalog_phase_counts",
            "upgrade_disabled_reason", "upkeep_buffer", "upkeep_capacity", "funded_ticks",
            "total_funded_ticks", "upkeep_interval_ticks", "next_upkeep_interval_ticks", "next_upkeep_capacity",
            "raid_phase", "raid_progress_ticks", "raid_required_ticks", "vulnerable_ticks",
            "recovery_ticks", "protection_ticks", "capturing_village",
            "revision", "output_item", "operational_status", "upkeep_low", "next_upkeep_rate_text",
            "current_upkeep_rate_text", "management_disabled_reason", "production_paused_reason", "management_revision",
            "action_facility_id", "action_management_session", "action_request_nonce",
            "action_id", "action_result", "action_accepted_amount", "action_message",
            "action_management_revision", "action_session_terminal");
    /**
     * Only keys allowed inside a nested material map; string values in the map still face the
     * 256-character cap.
     */
    private static final Set<String> MAP_KEYS = allowed(
            "coal", "iron_ingot", "gold_ingot", "chakra_ore");
    /**
     * The complete action result key set; a notice holding any of these must hold exactly all of
     * them and nothing else.
     */
    private static final Set<String> ACTION_RESULT_KEYS = allowed(
            "action_facility_id", "action_management_session", "action_request_nonce",
            "action_id", "action_result", "action_accepted_amount", "action_message",
            "action_management_revision", "action_session_terminal");
    private static final Set<String> NOTICE_KEYS = allowed(
            "notice_id", "facility_id", "kind", "title", "message", "severity", "duration_ticks", "persistent", "clear",
            "resource", "owner_village", "raid_phase", "health", "max_health", "progress_ticks", "required_ticks",
            "attacking_village", "revision", "location", "root_pos", "dimension", "server_game_tick",
            "phase_ends_at_game_tick", "protection_until_game_tick", "awaiting_repair", "automatic_reconstruction",
            "reconstruction_ends_at", "raid_generation",
            "visibility_lease_ticks", "owner_view", "active_target",
            "action_facility_id", "action_management_session", "action_request_nonce",
            "action_id", "action_result", "action_accepted_amount", "action_message",
            "action_management_revision", "action_session_terminal");
    /**
     * Sessions have no action keys, so an action result cannot ride on a session payload.
     */
    private static final Set<String> SESSION_KEYS = allowed(
            "facility_id", "mode", "state", "progress_ticks", "required_ticks", "message", "sequence",
            "complete", "revision", "active", "resource", "owner_village", "attacking_village",
            "progress", "remaining_ticks", "health", "max_health", "location", "root_pos",
            "dimension", "server_game_tick", "phase_ends_at_game_tick", "protection_until_game_tick",
            "awaiting_repair", "automatic_reconstruction", "reconstruction_ends_at", "raid_generation",
            "visibility_lease_ticks", "owner_view", "active_target");

    private MiningFacilityWireValidation() {}

    static CompoundNBT snapshot(final CompoundNBT payload) {
        return validate(payload, SNAPSHOT_KEYS, true, "facility snapshot");
    }

    /**
     * Before the whitelist, checks exclusivity: a single action key forces the whole key set to
     * equal ACTION_RESULT_KEYS. Example: {action_id, title} is rejected, all nine action keys
     * alone pass, and eight of the nine are rejected too. A null payload skips this and fails in
     * validate.
     */
    static CompoundNBT notice(final CompoundNBT payload) {
        if (payload != null) {
            boolean actionResult = false;
            for (final String key : ACTION_RESULT_KEYS) {
                if (payload.func_74764_b(key)) {
                    actionResult = true;
                    break;
                }
            }
            // Set equality compares contents regardless of implementation, so key order does not
            // matter.
            if (actionResult && !payload.func_150296_c().equals(ACTION_RESULT_KEYS)) {
                throw new IllegalArgumentException(
                        "Facility action results cannot be mixed with raid notices.");
            }
        }
        return validate(payload, NOTICE_KEYS, false, "facility notice");
    }

    static CompoundNBT session(final CompoundNBT payload) {
        return validate(payload, SESSION_KEYS, false, "facility session");
    }

    private static CompoundNBT validate(final CompoundNBT payload, final Set<String> allowedKeys,
            final boolean allowMaps, final String label) {
        // Keys in a tag are distinct, so more keys than the whitelist holds means at least one
        // unknown key; such payloads, and null, are rejected before iterating.
        if (payload == null || payload.func_150296_c().size() > allowedKeys.size()) {
            throw new IllegalArgumentException("Invalid " + label + " payload.");
        }
        for (final String key : payload.func_150296_c()) {
            if (!allowedKeys.contains(key)) {
                throw new IllegalArgumentException("Unexpected " + label + " key: " + key);
            }
            final INBT value = payload.func_74781_a(key);
            // Example: a 300-character boss_catalog_names passes against 4096, while the same
            // string under message fails against 256.
            final int maximumStringLength = BOSS_CATALOG_STRING_KEYS.contains(key)
                    ? MAX_BOSS_CATALOG_STRING_LENGTH : MAX_STRING_LENGTH;
            if (value instanceof StringNBT
                    && value.func_150285_a_().length() > maximumStringLength) {
                throw new IllegalArgumentException(label + " string exceeds "
                        + maximumStringLength + " characters.");
            }
            // Nested compounds are only allowed for the four material keys and only in snapshots;
            // the recursive call passes false, so a map inside a material map is rejected.
            if (value instanceof CompoundNBT) {
                if (!allowMaps || !("upgrade_costs".equals(key)
                        || "player_materials".equals(key)
                        || "repair_costs".equals(key)
                        || "repair_player_materials".equals(key))) {
                    throw new IllegalArgumentException("Nested tag is not allowed for "
                            + label + " key " + key);
                }
                validate((CompoundNBT) value, MAP_KEYS, false, label + " material map");
            }
        }
        // Returns a copy, so later changes to the caller's tag do not alter the validated result.
        return payload.func_74737_b();
    }

    private static Set<String> allowed(final String... keys) {
        return new HashSet<>(Arrays.asList(keys));
    }
}
