/*
 * Checks NPC archetype templates against the player progression data. violations() gathers
 * readable problem messages in first-seen order and returns them as an unmodifiable list; isValid
 * and requireValid both build on it. For each loadout ability, validateAbility checks that the
 * catalog lists it as active, that NpcJutsuRegistry has an executor, the tier level, the authored
 * stats and the category capability. It then walks the ability's tree node for parent natures and
 * required prerequisites. minimumRuntimeLevel and clampRuntimeLevel raise a requested level to the
 * highest level that the tier, the abilities and the modes require.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.systems.progression.ActiveProgressionJutsuCatalog;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;
import net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry;
import net.mcreator.iceeramen.systems.progression.StatRequirementTable;

/**
* Validates NPC archetype loadouts against the player Progression tab requirements.
*/
public final class NpcProgressionLoadoutValidator {
   /**
    * This id is skipped both in validation and in the level calculation.
    */
   public static final String BASIC_MELEE_ACTION_ID = "melee";

   private NpcProgressionLoadoutValidator() {
   }

   /**
    * Admits only progression-active abilities that also have an NPC-side cast action.
    */
   public static boolean isNpcExecutable(String requirementId) {
      return ActiveProgressionJutsuCatalog.isActive(requirementId) && NpcJutsuRegistry.find(requirementId) != null;
   }

   public static boolean isValid(ShinobiNpcTemplate template) {
      return violations(template).isEmpty();
   }

   public static List<String> violations(ShinobiNpcTemplate template) {
      // A LinkedHashSet keeps first-seen order and drops identical messages. A loadout listing the
      // same invalid ability twice therefore reports each of its problems once, along with the
      // duplicate notice.
      LinkedHashSet<String> violations = new LinkedHashSet<>();
      if (template == null) {
         violations.add("NPC progression loadout validation requires a template.");
         return Collections.unmodifiableList(new ArrayList<>(violations));
      }

      // Duplicates are found by comparing sizes, using exact string equality without trimming or
      // changing case.
      Set<String> loadout = new LinkedHashSet<>(template.getLoadout());
      if (loadout.size() != template.getLoadout().size()) {
         violations.add("Template " + template.getId() + " contains duplicate loadout abilities.");
      }
      for (String modeId : template.getModes()) {
         if (!ActiveProgressionJutsuCatalog.isActiveMode(modeId)) {
            violations.add("Template " + template.getId() + " declares inactive progression mode " + modeId + ".");
         }
      }

      // Iterates the original list, so a duplicated ability is checked again, but its messages
      // collapse in the set.
      for (String abilityId : template.getLoadout()) {
         if (BASIC_MELEE_ACTION_ID.equals(abilityId)) continue;
         validateAbility(template, loadout, abilityId, violations);
      }
      return Collections.unmodifiableList(new ArrayList<>(violations));
   }

   public static void requireValid(ShinobiNpcTemplate template, String source) {
      List<String> failures = violations(template);
      if (!failures.isEmpty()) {
         // A blank or null source falls back to a fixed label, and the joined messages are
         // separated by " | ".
         String label = source == null || source.trim().isEmpty() ? "NPC progression loadout" : source.trim();
         throw new IllegalStateException(label + " failed validation: " + join(failures, " | "));
      }
   }

   /**
    * Return the lowest level at which this archetype meets the level requirement of every
    * progression loadout entry, including modes, and of its tier.
    */
   public static int minimumRuntimeLevel(ShinobiNpcTemplate template) {
      if (template == null) {
         throw new IllegalArgumentException("NPC runtime level resolution requires a template.");
      }
      // Starts from the tier's minimum level and raises it. For example, tier minimum 5, an
      // ability needing 12 and a mode needing 8 give 12; ids the catalog does not find add
      // nothing.
      int minimum = template.getTier().getMinLevel();
      for (String abilityId : template.getLoadout()) {
         if (BASIC_MELEE_ACTION_ID.equals(abilityId)) continue;
         JutsuRequirement requirement = ActiveProgressionJutsuCatalog.find(abilityId);
         if (requirement != null) {
            minimum = Math.max(minimum, requirement.getRequiredLevel());
         }
      }
      for (String modeId : template.getModes()) {
         JutsuRequirement requirement = ActiveProgressionJutsuCatalog.findMode(modeId);
         if (requirement != null) {
            minimum = Math.max(minimum, requirement.getRequiredLevel());
         }
      }
      return minimum;
   }

   /**
    * The requested level is checked before the template, so a level of 0 throws even when the
    * template is null. A request of 3 against a minimum of 12 returns 12, and a request of 20
    * returns 20.
    */
   public static int clampRuntimeLevel(ShinobiNpcTemplate template, int requestedLevel) {
      if (requestedLevel <= 0) {
         throw new IllegalArgumentException("NPC runtime level must be positive: " + requestedLevel + ".");
      }
      return Math.max(requestedLevel, minimumRuntimeLevel(template));
   }

   private static void validateAbility(ShinobiNpcTemplate template, Set<String> loadout, String abilityId, Set<String> violations) {
      JutsuRequirement requirement = ActiveProgressionJutsuCatalog.find(abilityId);
      // Returns early, so no other check runs for an ability the catalog does not know.
      if (requirement == null) {
         violations.add("Template " + template.getId() + " ability " + abilityId + " is not active in the Progression tab.");
         return;
      }

      if (NpcJutsuRegistry.find(abilityId) == null) {
         violations.add("Template " + template.getId() + " ability " + abilityId + " has no NPC executor.");
      }
      // Compares against the tier's starting level, not a runtime level, so the tier as a whole
      // must be able to cast the ability.
      if (template.getTier().getMinLevel() < requirement.getRequiredLevel()) {
         violations.add("Template " + template.getId() + " ability " + abilityId
               + " requires level " + requirement.getRequiredLevel()
               + " but its tier can start at " + template.getTier().getMinLevel() + ".");
      }

      // Abilities with a player build hard gate skip the authored stat checks.
      boolean playerBuildGate = StatRequirementTable.hardGate(requirement.getId()) != null;
      // A hard gate replaces the stat list with an empty map, so no stat is checked. A stat the
      // template does not declare counts as 0.
      for (Map.Entry<String, Integer> stat : (playerBuildGate ? Collections.<String, Integer>emptyMap() : requirement.getStatRequirements()).entrySet()) {
         int authored = template.getProgressionStats().containsKey(stat.getKey())
               ? template.getProgressionStats().get(stat.getKey()) : 0;
         if (authored < stat.getValue()) {
            violations.add("Template " + template.getId() + " ability " + abilityId
                  + " requires " + stat.getKey() + " " + stat.getValue()
                  + " but the archetype declares " + authored + ".");
         }
      }

      validateCategoryCapability(template, requirement, abilityId, violations);

      JutsuTreeNode node = ActiveProgressionJutsuCatalog.getNode(abilityId);
      if (node != null) {
         validateParentNatures(template, node, abilityId, violations, new HashSet<String>());
         for (String prerequisite : node.getPrerequisiteNodeIds()) {
            validatePrerequisite(template, loadout, abilityId, prerequisite, violations, new HashSet<String>());
         }
      }
   }

   private static void validateCategoryCapability(ShinobiNpcTemplate template, JutsuRequirement requirement,
         String abilityId, Set<String> violations) {
      // Both values are trimmed and lowercased, and null becomes an empty string. At most one
      // branch applies, and any other category needs no capability.
      String category = normalized(requirement.getCategory());
      String release = normalized(requirement.getReleaseKey());
      if ("basic_nature".equals(category) && !containsTag(template.getNatures(), release)) {
         violations.add("Template " + template.getId() + " ability " + abilityId + " requires " + release + " nature.");
      } else if ("advanced_release".equals(category) && !containsTag(template.getKgs(), release)) {
         violations.add("Template " + template.getId() + " ability " + abilityId + " requires " + release + " KG.");
      } else if (("clan".equals(category) || "kage_clan".equals(category))
            && !supportsClan(template.getClans(), release)) {
         violations.add("Template " + template.getId() + " ability " + abilityId + " requires clan branch " + release + ".");
      }
   }

   private static void validateParentNatures(ShinobiNpcTemplate template, JutsuTreeNode node,
         String abilityId, Set<String> violations, Set<String> visited) {
      // The visited set is shared across the recursion for one ability, so cycles and shared
      // ancestors are checked only once. A null node is skipped here; the prerequisite walk is
      // what reports it.
      if (node == null || !visited.add(node.getId())) return;
      for (String nature : node.getParentNatureKeys()) {
         if (!containsTag(template.getNatures(), nature)) {
            violations.add("Template " + template.getId() + " ability " + abilityId + " requires parent nature " + nature + ".");
         }
      }
      for (String prerequisite : node.getPrerequisiteNodeIds()) {
         validateParentNatures(template, JutsuTreeRegistry.get(prerequisite), abilityId, violations, visited);
      }
   }

   private static void validatePrerequisite(ShinobiNpcTemplate template, Set<String> loadout, String abilityId,
         String prerequisiteNodeId, Set<String> violations, Set<String> visited) {
      // Each top-level prerequisite starts with a fresh visited set, so an ancestor shared by two
      // prerequisites is walked twice, but its messages collapse in the set.
      if (!visited.add(prerequisiteNodeId)) return;
      JutsuTreeNode prerequisite = JutsuTreeRegistry.get(prerequisiteNodeId);
      if (prerequisite == null) {
         violations.add("Template " + template.getId() + " ability " + abilityId + " references missing progression prerequisite " + prerequisiteNodeId + ".");
         return;
      }

      String requirementId = prerequisite.getRequirementId();
      // An empty requirement id means the node itself needs nothing, but its own prerequisites are
      // still walked below.
      if (!requirementId.isEmpty()) {
         JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
         if (requirement == null) {
            violations.add("Template " + template.getId() + " ability " + abilityId + " has unregistered prerequisite " + requirementId + ".");
         } else if ("mode".equals(requirement.getSlotType())) {
            if (!containsTag(template.getModes(), requirementId)) {
               violations.add("Template " + template.getId() + " ability " + abilityId + " requires active mode " + requirementId + ".");
            }
         } else if (!requirement.isPassiveOnly() && ActiveProgressionJutsuCatalog.isActive(requirementId)
               && !loadout.contains(requirementId)) {
            violations.add("Template " + template.getId() + " ability " + abilityId + " requires prerequisite jutsu " + requirementId + " in its loadout.");
         }
      }

      for (String parent : prerequisite.getPrerequisiteNodeIds()) {
         validatePrerequisite(template, loadout, abilityId, parent, violations, visited);
      }
   }

   /**
    * Besides an exact tag, an "uzumaki" release also accepts any capability starting with
    * "uzumaki_", such as "uzumaki_sealing". "aburame" and "shino" satisfy each other.
    */
   private static boolean supportsClan(List<String> capabilities, String release) {
      if (containsTag(capabilities, release)) return true;
      for (String capability : capabilities) {
         String normalized = normalized(capability);
         if ("uzumaki".equals(release) && normalized.startsWith("uzumaki_")) return true;
         if (("aburame".equals(release) || "shino".equals(release))
               && ("aburame".equals(normalized) || "shino".equals(normalized))) return true;
      }
      return false;
   }

   /**
    * Both sides are normalized, so " Fire " matches "fire".
    */
   private static boolean containsTag(List<String> values, String expected) {
      String normalizedExpected = normalized(expected);
      for (String value : values) {
         if (normalized(value).equals(normalizedExpected)) return true;
      }
      return false;
   }

   private static String normalized(String value) {
      return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
   }

   /**
    * The separator goes only between values, so a single message is returned unchanged and an
    * empty list gives an empty string.
    */
   private static String join(List<String> values, String separator) {
      StringBuilder result = new StringBuilder();
      for (String value : values) {
         if (result.length() > 0) {
            result.append(separator);
         }
         result.append(value);
      }
      return result.toString();
   }
}
