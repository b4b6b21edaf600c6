/*
 * Checks facility payload tags against fixed key whitelists for three message kinds: snapshots,
 * notices and sessions. Each entry point hands its whitelist to validate, which rejects null or
 * oversized payloads, unknown keys, string values over 256 characters and nested compounds. Only
 * snapshots may nest material maps, and only under four cost keys; those maps are checked again
 * against the material whitelist. Notices add one rule: action-result fields must come as the
 * complete set with nothing else beside them. Any failure throws IllegalArgumentException, and a
 * result is returned only when every key passes.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;
import net.minecraft.nbt.StringNBT;

final class MiningFacilityWireValidation {
	/**
	 * The limit applies to string tag values only, not to keys; a string of exactly 256 characters
	 * still passes.
	 */
	private static final int MAX_STRING_LENGTH = 256;
	/**
	 * Largest whitelist and used only by snapshot; it also holds every action-result key, so a
	 * snapshot may carry an action outcome next to facility state.
	 */
	private static final Set<String> SNAPSHOT_KEYS = allowed(
			"facility_id", "root_pos", "dimension", "management_session", "management_expires_tick",
			"management_session_generation", "resource", "owner_village", "assigned_village_id", "placer_id",
			"is_facility_admin", "can_admin_assign", "admin_assignment_disabled_reason",
			"village_options", "tier", "max_tier", "health", "max_health", "stored_output", "output_capacity",
			"collect_capacity", "collect_disabled_reason", "production_interval_ticks",
			"production_multiplier", "production_per_hour", "next_health", "next_max_health",
			"next_output_capacity", "next_production_interval_ticks", "next_production_multiplier",
			"next_production_per_hour", "upgrade_ryo_cost", "player_ryo", "upgrade_costs", "player_materials",
			"can_manage", "can_upgrade", "awaiting_repair", "repair_generation",
			"repair_source_tier", "repair_was_downgraded", "repair_target_health", "repair_ryo_cost", "repair_costs",
			"repair_player_materials", "repair_materials_committed", "repair_ryo_secured",
			"repair_ryo_committed", "repair_materials_satisfied", "repair_ryo_satisfied",
			"can_repair", "repair_disabled_reason", "upgrade_disabled_reason", "upkeep_buffer",
			"upkeep_capacity", "funded_ticks", "total_funded_ticks", "upkeep_interval_ticks",
			"next_upkeep_interval_ticks", "next_upkeep_capacity", "raid_phase", "raid_progress_ticks",
			"raid_required_ticks", "vulnerable_ticks", "recovery_ticks", "protection_ticks", "capturing_village",
			"revision", "output_item", "operational_status",
			"upkeep_low", "next_upkeep_rate_text", "current_upkeep_rate_text",
			"management_disabled_reason", "production_paused_reason", "management_revision", "action_facility_id",
			"action_management_session", "action_request_nonce", "action_id", "action_result",
			"action_accepted_amount", "action_message",
			"action_management_revision", "action_session_terminal");
	/**
	 * Keys allowed inside a nested material map, so such a map can hold at most four entries.
	 */
	private static final Set<String> MAP_KEYS = allowed("coal", "iron_ingot", "gold_ingot", "chakra_ore");
	/**
	 * Holds exactly the nine action fields; notice compares a payload's whole key set to this set,
	 * so all nine must appear together.
	 */
	private static final Set<String> ACTION_RESULT_KEYS = allowed("action_facility_id", "action_management_session",
			"action_request_nonce", "action_id", "action_result",
			"action_accepted_amount", "action_message", "action_management_revision", "action_session_terminal");
	/**
	 * Holds the raid fields plus every action key, so a pure action result also passes the
	 * validate call that follows in notice.
	 */
	private static final Set<String> NOTICE_KEYS = allowed("notice_id", "facility_id", "kind", "title",
			"message", "severity", "duration_ticks", "persistent", "clear",
			"resource", "owner_village", "raid_phase", "health", "max_health", "progress_ticks",
			"required_ticks", "attacking_village", "revision", "location", "root_pos", "dimension", "server_game_tick",
			"phase_ends_at_game_tick", "protection_until_game_tick", "awaiting_repair", "raid_generation",
			"visibility_lease_ticks", "owner_view", "active_target",
			"action_facility_id", "action_management_session", "action_request_nonce", "action_id",
			"action_result", "action_accepted_amount", "action_message", "action_management_revision",
			"action_session_terminal");
	/**
	 * Session payloads get no action keys and, like notices, no nested maps.
	 */
	private static final Set<String> SESSION_KEYS = allowed("facility_id", "mode", "state", "progress_ticks",
			"required_ticks", "message", "sequence", "complete", "revision", "active", "resource", "owner_village",
			"attacking_village", "progress", "remaining_ticks", "health", "max_health",
			"location", "root_pos", "dimension", "server_game_tick", "phase_ends_at_game_tick",
			"protection_until_game_tick", "awaiting_repair", "raid_generation", "visibility_lease_ticks",
			"owner_view", "active_target");

	private MiningFacilityWireValidation() {}

	/**
	 * The only caller that passes allowMaps true, so nested cost and material maps are accepted
	 * here alone.
	 */
	static CompoundNBT snapshot(CompoundNBT payload) {
		return validate(payload, SNAPSHOT_KEYS, true, "facility snapshot");
	}

	static CompoundNBT notice(CompoundNBT payload) {
		if (payload != null) {
			// A single action key is enough to treat the payload as an action result.
			boolean actionResult = false;
			for (String key : ACTION_RESULT_KEYS) {
				if (payload.func_74764_b(key)) {
					actionResult = true;
					break;
				}
			}
			// Set equality demands exactly the nine keys. A payload with action_id and title
			// fails, and so does one with eight action keys and nothing else. Payloads with no
			// action keys skip this test and get only the normal notice check.
			if (actionResult && !payload.func_150296_c().equals(ACTION_RESULT_KEYS))
				throw new IllegalArgumentException("Facility action results cannot be mixed with raid notices.");
		}
		// A null payload skips the block above and is rejected inside validate.
		return validate(payload, NOTICE_KEYS, false, "facility notice");
	}

	static CompoundNBT session(CompoundNBT payload) {
		return validate(payload, SESSION_KEYS, false, "facility session");
	}

	/**
	 * Walks every key once and throws on the first violation, so nothing is returned unless all
	 * keys pass.
	 */
	private static CompoundNBT validate(CompoundNBT payload, Set<String> allowedKeys, boolean allowMaps, String label) {
		// Keys in a tag are unique, so a payload with more keys than the whitelist holds must
		// contain an unknown one and is rejected before the loop. For example, a material map with
		// five keys fails here.
		if (payload == null || payload.func_150296_c().size() > allowedKeys.size())
			throw new IllegalArgumentException("Invalid " + label + " payload.");
		for (String key : payload.func_150296_c()) {
			if (!allowedKeys.contains(key)) throw new IllegalArgumentException("Unexpected " + label + " key: " + key);
			INBT value = payload.func_74781_a(key);
			// Length is taken from the string form of string tags only.
			if (value instanceof StringNBT && value.func_150285_a_().length() > MAX_STRING_LENGTH)
				throw new IllegalArgumentException(label + " string exceeds " + MAX_STRING_LENGTH + " characters.");
			// Any compound value is refused unless maps are allowed and the key is one of the four
			// cost or material keys, so notice and session payloads can never nest.
			if (value instanceof CompoundNBT) {
				if (!allowMaps || (!"upgrade_costs".equals(key) && !"player_materials".equals(key)
						&& !"repair_costs".equals(key) && !"repair_player_materials".equals(key)))
					throw new IllegalArgumentException("Nested tag is not allowed for " + label + " key " + key);
				// The recursive call passes allowMaps false, so a material map cannot nest again
				// and nesting stops at one level. Its label gains a material map suffix for error
				// messages.
				validate((CompoundNBT) value, MAP_KEYS, false, label + " material map");
			}
		}
		return payload.func_74737_b();
	}

	/**
	 * Duplicates collapse and order is lost, which does not matter because these sets are only
	 * used for membership, size and equality tests.
	 */
	private static Set<String> allowed(String... keys) {
		return new HashSet<>(Arrays.asList(keys));
	}
}
