/*
 * Checks the NBT compounds and single string arguments that cross the network for pasture
 * facilities, rejecting anything malformed with an IllegalArgumentException. validate picks the
 * allowed key set for a snapshot, notice or session and rejects unknown keys. It then types and
 * bounds each value through validateScalar, makes the UUID aliases agree and applies the
 * all-or-nothing rule for action result keys. requireActionArgument separately screens the
 * argument sent with one facility action. The key tables at the end of the class are the whole
 * schema, so a new wire key needs both a kind set and a type set.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseState;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.nbt.CompoundNBT;

final class PastureWireValidation {
   /**
    * Cap on distinct top-level keys, checked before any per-key work.
    */
   private static final int MAX_KEYS = 128;
   /**
    * Default length limit for string values; defense_boss_options alone is allowed 4096 characters
    * instead.
    */
   private static final int MAX_TEXT = 256;
   /**
    * Bounds the length in characters of payload.toString(), so oversized compounds fail before
    * keys are inspected.
    */
   private static final int MAX_PRINTED_BYTES = 65536;

   /**
    * Returns value unchanged only when it is at most 64 characters with no surrounding whitespace
    * or control characters. After that, ASSIGN_VILLAGE and HIRE_BOSS need a canonical id and every
    * other action needs the empty string. For example, " north" fails the trim check before any
    * lookup.
    */
   static String requireActionArgument(PastureNetwork.FacilityAction action, String value) {
      if (action != null && value != null && value.length() <= 64) {
         // Padding is rejected rather than trimmed, so a value that passes is exactly the string
         // that was sent.
         if (!value.equals(value.trim())) {
            throw new IllegalArgumentException("Pasture action arguments cannot contain whitespace padding.");
         } else {
            for(int index = 0; index < value.length(); ++index) {
               if (Character.isISOControl(value.charAt(index))) {
                  throw new IllegalArgumentException("Pasture action arguments cannot contain control characters.");
               }
            }

            if (action == PastureNetwork.FacilityAction.ASSIGN_VILLAGE) {
               // The raw value passes only if canonicalVillageName and parse yield a village whose
               // name equals it exactly, so a spelling that merely maps to a real village is still
               // refused.
               String registered = LuckPermsVillageIntegration.canonicalVillageName(value);
               VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(registered);
               if (village == null || !village.name().equals(value)) {
                  throw new IllegalArgumentException("Pasture assignment requires a canonical registered village id.");
               }
            } else if (action == PastureNetwork.FacilityAction.HIRE_BOSS) {
               // The inner throw and any IllegalArgumentException from requireBossId are caught
               // together and replaced with one message; a returned id that differs from value
               // counts as failure.
               try {
                  if (!FacilityDefenseState.requireBossId(value).equals(value)) {
                     throw new IllegalArgumentException();
                  }
               } catch (IllegalArgumentException exception) {
                  throw new IllegalArgumentException("Pasture boss hiring requires a canonical boss ID.");
               }
            } else if (!value.isEmpty()) {
               throw new IllegalArgumentException("That pasture action does not accept an argument.");
            }

            return value;
         }
      } else {
         throw new IllegalArgumentException("Invalid pasture action argument.");
      }
   }

   private PastureWireValidation() {
   }

   /**
    * Checks run in a fixed order: size bounds, allowed keys, the type of each value, alias
    * agreement, the action block rule, then the snapshot's required keys. Label only prefixes the
    * error message.
    */
   static CompoundNBT validate(CompoundNBT payload, Kind kind, String label) {
      // A null payload or kind fails here with the same label message as any other rejection.
      if (payload != null && kind != null && payload.func_150296_c().size() <= MAX_KEYS && payload.toString().length() <= MAX_PRINTED_BYTES) {
         // The static table is copied so the addAll below never changes it for later calls.
         Set<String> allowed = new HashSet<>(kind == Kind.SNAPSHOT ? SNAPSHOT : (kind == Kind.NOTICE ? NOTICE : SESSION));
         // Sessions never accept action keys; snapshots and notices may carry an action result.
         if (kind != Kind.SESSION) {
            allowed.addAll(ACTION);
         }

         // A single key outside the allowed set rejects the whole payload.
         if (!allowed.containsAll(payload.func_150296_c())) {
            throw invalid(label);
         } else {
            for(String key : payload.func_150296_c()) {
               validateScalar(payload, key, label);
            }

            // Both spellings of the facility id may appear, but they must name the same UUID.
            validateAliases(payload, "pasture_id", "facility_id", label);
            validateAliases(payload, "action_pasture_id", "action_facility_id", label);
            // An action_result key means the payload carries a complete action block; without it,
            // no action key may appear at all.
            boolean actionResult = payload.func_74764_b("action_result");
            if (actionResult) {
               if (!payload.func_150296_c().containsAll(ACTION)) {
                  throw invalid(label);
               }

               // A notice carrying an action result cannot also be a displayable notice, so adding
               // a title to a full action block is rejected.
               if (kind == PastureWireValidation.Kind.NOTICE && (payload.func_74764_b("notice_id") || payload.func_74764_b("title") || payload.func_74764_b("message") || payload.func_74764_b("management_closed"))) {
                  throw invalid(label);
               }
            } else {
               // This rejects partial action blocks, such as a lone action_request_nonce.
               for(String key : ACTION) {
                  if (payload.func_74764_b(key)) {
                     throw invalid(label);
                  }
               }
            }

            // Snapshots must carry the facility identity, position, dimension
            // and revisions; every key present must still match its exact
            // bounded wire type.
            if (kind == PastureWireValidation.Kind.SNAPSHOT && (!payload.func_186855_b("pasture_id") || !payload.func_186855_b("facility_id") || !payload.func_150297_b("root_pos", 4) || !payload.func_150297_b("dimension", 8) || !payload.func_150297_b("revision", 4) || !payload.func_150297_b("management_revision", 4))) {
               throw invalid(label);
            }

            return payload.func_74737_b();
         }
      } else {
         throw invalid(label);
      }
   }

   /**
    * The first type table that contains the key decides its required tag type: UUID, string, byte,
    * int, long, then double. A key that is in none of them fails even if its kind allows it.
    */
   private static void validateScalar(CompoundNBT payload, String key, String label) {
      if (UUID_KEYS.contains(key)) {
         if (!payload.func_186855_b(key)) {
            throw invalid(label);
         }
      } else if (STRING_KEYS.contains(key)) {
         // Tag type 8 is the NBT string type; any other tag under a string key is rejected.
         if (!payload.func_150297_b(key, 8)) {
            throw invalid(label);
         }

         String value = payload.func_74779_i(key);
         int maximumText = "defense_boss_options".equals(key) ? 4096 : MAX_TEXT;
         if (value.length() > maximumText) {
            throw invalid(label);
         }

         // Control characters are refused in every string value, including the longer boss options
         // text.
         for(int i = 0; i < value.length(); ++i) {
            if (Character.isISOControl(value.charAt(i))) {
               throw invalid(label);
            }
         }
      } else if (BYTE_KEYS.contains(key)) {
         // Tag type 1 is the NBT byte type used for these flags.
         if (!payload.func_150297_b(key, 1)) {
            throw invalid(label);
         }
      } else if (!INT_KEYS.contains(key) && !DEFENSE_INT_KEYS.contains(key)) {
         if (!LONG_KEYS.contains(key) && !DEFENSE_LONG_KEYS.contains(key)) {
            if (DOUBLE_KEYS.contains(key)) {
               // The value is read before the tag type check, but the combined condition rejects
               // any tag that is not type 6, the NBT double.
               double value = payload.func_74769_h(key);
               // Doubles must be finite and non-negative, so NaN, infinity and -0.5 all fail.
               if (!payload.func_150297_b(key, 6) || !Double.isFinite(value) || value < 0.0D) {
                  throw invalid(label);
               }
            } else {
               throw invalid(label);
            }
         } else if (payload.func_150297_b(key, 4) && ("root_pos".equals(key) || payload.func_74763_f(key) >= 0L)) {
            ;
         } else {
            throw invalid(label);
         }
      } else if (payload.func_150297_b(key, 3) && payload.func_74762_e(key) >= 0) {
         ;
      } else {
         throw invalid(label);
      }
   }

   /**
    * Nothing is compared unless both keys hold UUIDs. validateScalar has already rejected a
    * present key that is not a UUID, so one missing alias is allowed.
    */
   private static void validateAliases(CompoundNBT payload, String first, String second, String label) {
      if (payload.func_186855_b(first) && payload.func_186855_b(second)) {
         UUID left = payload.func_186857_a(first);
         UUID right = payload.func_186857_a(second);
         if (!left.equals(right)) {
            throw invalid(label);
         }
      }

   }

   /**
    * Builds a mutable HashSet for the key tables below.
    */
   private static Set<String> set(String... values) {
      return new HashSet<>(Arrays.asList(values));
   }

   private static IllegalArgumentException invalid(String label) {
      return new IllegalArgumentException(label + " payload is invalid.");
   }

   /**
    * Chooses which allowed key table validate uses, and whether action keys are added to it.
    */
   static enum Kind {
      SNAPSHOT,
      NOTICE,
      SESSION;
   }
   /**
    * Keys of an action result block; validate requires all of them or none.
    */
   private static final Set<String> ACTION = set("action_pasture_id", "action_facility_id", "action_management_session", "action_request_nonce", "action_id", "action_result", "action_accepted_amount", "action_message", "action_management_revision", "action_session_terminal");
   private static final Set<String> SNAPSHOT = set("pasture_id", "facility_id", "root_pos", "dimension", "revision", "management_revision", "management_session", "management_expires_tick", "management_session_generation", "owner_name", "owner_type", "owner_village", "assigned_village_id", "placer_id", "primary_species", "cow_active", "sheep_active", "tier", "max_tier", "health", "max_health", "leather_stored", "wool_stored", "leather_capacity", "wool_capacity", "leather_collect_capacity", "wool_collect_capacity", "production_interval_ticks", "production_multiplier", "cow_count", "sheep_count", "wheat_buffer", "wheat_capacity", "funded_ticks", "total_funded_ticks", "upkeep_interval_ticks", "player_wheat", "upgrade_wheat_cost", "next_production_multiplier", "next_max_health", "next_output_capacity", "next_upkeep_interval_ticks", "next_wheat_capacity", "next_cow_count", "next_sheep_count", "can_manage", "is_pasture_admin", "can_admin_assign", "admin_assignment_disabled_reason", "village_options", "can_upgrade", "can_select_species", "can_collect", "can_deposit", "can_withdraw", "management_disabled_reason", "upgrade_disabled_reason", "species_disabled_reason", "collect_disabled_reason", "deposit_disabled_reason", "withdraw_disabled_reason", "raid_phase", "capture_progress_ticks", "capture_required_ticks", "vulnerability_remaining_ticks", "recovery_remaining_ticks", "protection_remaining_ticks", "operational_state", "production_paused_reason", "lifecycle_state", "reconstruction_remaining_ticks", "facility_defense_enabled", "guard_tier", "max_guard_tier", "guard_count", "guard_reinforcement_count", "guard_upgrade_wheat_cost", "can_upgrade_guards", "guard_upgrade_disabled_reason", "boss_tier_unlocked", "boss_contract_id", "boss_contract_display", "defense_boss_options", "boss_replacement_remaining_ticks", "boss_deployment_remaining_ticks", "can_hire_boss", "boss_hire_disabled_reason");
   private static final Set<String> RAID = set("pasture_id", "facility_id", "raid_phase", "owner_name", "owner_village", "attacking_village", "location", "progress_ticks", "capture_progress_ticks", "required_ticks", "capture_required_ticks", "progress", "remaining_ticks", "health", "max_health", "revision", "active", "clear", "state");
   private static final Set<String> NOTICE = set("pasture_id", "facility_id", "management_session", "management_closed", "notice_id", "kind", "title", "message", "severity", "duration_ticks", "persistent", "clear", "raid_phase", "owner_name", "owner_village", "attacking_village", "location", "progress_ticks", "capture_progress_ticks", "required_ticks", "capture_required_ticks", "progress", "remaining_ticks", "health", "max_health", "revision");
   private static final Set<String> SESSION = set("pasture_id", "facility_id", "active", "complete", "clear", "state", "mode", "progress_ticks", "capture_progress_ticks", "required_ticks", "capture_required_ticks", "remaining_ticks", "sequence", "revision", "message", "raid_phase", "owner_name", "owner_village", "attacking_village", "location", "progress", "health", "max_health");
   /**
    * UUID keys, checked first in validateScalar.
    */
   private static final Set<String> UUID_KEYS = set("pasture_id", "facility_id", "management_session", "action_pasture_id", "action_facility_id", "action_management_session", "placer_id");
   /**
    * String keys; these use tag type 8 with the length and control character limits.
    */
   private static final Set<String> STRING_KEYS = set("dimension", "owner_name", "owner_type", "owner_village", "assigned_village_id", "primary_species", "admin_assignment_disabled_reason", "village_options", "management_disabled_reason", "upgrade_disabled_reason", "species_disabled_reason", "collect_disabled_reason", "deposit_disabled_reason", "withdraw_disabled_reason", "raid_phase", "operational_state", "production_paused_reason", "notice_id", "lifecycle_state", "guard_upgrade_disabled_reason", "boss_contract_id", "boss_contract_display", "defense_boss_options", "boss_hire_disabled_reason", "kind", "title", "message", "severity", "attacking_village", "location", "state", "mode", "action_id", "action_result", "action_message");
   private static final Set<String> BYTE_KEYS = set("cow_active", "sheep_active", "can_manage", "is_pasture_admin", "can_admin_assign", "can_upgrade", "can_select_species", "can_collect", "facility_defense_enabled", "can_upgrade_guards", "boss_tier_unlocked", "can_hire_boss", "can_deposit", "can_withdraw", "management_closed", "persistent", "active", "complete", "clear", "action_session_terminal");
   private static final Set<String> INT_KEYS = set("tier", "max_tier", "production_interval_ticks", "cow_count", "sheep_count", "next_cow_count", "next_sheep_count", "duration_ticks", "sequence", "action_request_nonce");
   private static final Set<String> DEFENSE_INT_KEYS = set("guard_tier", "max_guard_tier", "guard_count", "guard_reinforcement_count");
   /**
    * Long keys; all but root_pos must be non-negative.
    */
   private static final Set<String> LONG_KEYS = set("root_pos", "revision", "management_revision", "management_expires_tick", "management_session_generation", "leather_stored", "wool_stored", "leather_capacity", "wool_capacity", "leather_collect_capacity", "wool_collect_capacity", "wheat_buffer", "wheat_capacity", "funded_ticks", "total_funded_ticks", "upkeep_interval_ticks", "player_wheat", "upgrade_wheat_cost", "next_output_capacity", "next_upkeep_interval_ticks", "next_wheat_capacity", "capture_progress_ticks", "capture_required_ticks", "vulnerability_remaining_ticks", "recovery_remaining_ticks", "protection_remaining_ticks", "progress_ticks", "required_ticks", "remaining_ticks", "action_accepted_amount", "action_management_revision");
   private static final Set<String> DEFENSE_LONG_KEYS = set("reconstruction_remaining_ticks", "guard_upgrade_wheat_cost", "boss_replacement_remaining_ticks", "boss_deployment_remaining_ticks");
   /**
    * Double keys; these must be finite and non-negative.
    */
   private static final Set<String> DOUBLE_KEYS = set("health", "max_health", "production_multiplier", "next_production_multiplier", "next_max_health", "progress");
}
