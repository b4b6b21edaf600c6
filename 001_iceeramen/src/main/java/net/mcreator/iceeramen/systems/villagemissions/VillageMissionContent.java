/*
 * Loads village mission definitions from JSON data on each resource reload, checks them, and
 * publishes them as a catalog held in volatile static fields that readers use without locking. The
 * Forge reload event registers a Loader, whose apply parses every file through parseOne and then
 * runs validateDefinitions and validateBoardDepth. Only when both leave the shared error map empty
 * are the definitions and their hash replaced. Otherwise only the error map is updated and the
 * previous catalog keeps serving get, forVillage and coordinateAuditSummary. catalogHash mixes the
 * stored digest with the harvest catalog's fingerprint, so it changes when either changes.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.integration.VillageWarpRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.minecraft.client.resources.JsonReloadListener;
import net.minecraft.profiler.IProfiler;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class VillageMissionContent {
   /**
    * Handed to the JsonReloadListener superclass, which uses it to read each resource file into a
    * JsonElement.
    */
   private static final Gson GSON = new GsonBuilder().create();
   /**
    * Replaced as a whole, never mutated, so a reader sees either the old map or the new one. It
    * starts empty, so lookups return null or nothing until a reload is accepted.
    */
   private static volatile Map<ResourceLocation, VillageMissionDefinition> definitions = Collections.emptyMap();
   /**
    * Written on every reload attempt, accepted or rejected, so it can describe a rejected reload
    * while the definitions above are still the previous catalog. Keys are a file or file#index, a
    * mission id, or a catalog:village:rank key.
    */
   private static volatile Map<String, String> validationErrors = Collections.emptyMap();
   /**
    * Covers only the accepted definitions; before the first accepted reload it is the digest of an
    * empty catalog.
    */
   private static volatile String catalogHash = hashCatalog(Collections.emptyList());

   private VillageMissionContent() {
   }

   /**
    * A fresh Loader is registered each time the event fires, so no parsing state survives from one
    * reload to the next.
    */
   @SubscribeEvent
   public static void addReloadListener(AddReloadListenerEvent event) {
      event.addListener(new VillageMissionContent.Loader());
   }

   /**
    * Null or blank ids give null without a lookup. An id that the ResourceLocation constructor
    * rejects throws a RuntimeException, which is caught here and also becomes null, so callers
    * only ever see null for a bad or unknown id.
    */
   public static VillageMissionDefinition get(String id) {
      if (id != null && !id.trim().isEmpty()) {
         try {
            return definitions.get(new ResourceLocation(id));
         } catch (RuntimeException exception) {
            return null;
         }
      }

      return null;
   }

   /**
    * Returns the values view of the map current at call time; a later accepted reload swaps the
    * field, so the view keeps showing the old catalog.
    */
   public static Collection<VillageMissionDefinition> all() {
      return definitions.values();
   }

   /**
    * Keeps enabled missions of the given village that pass isCurrentlyCompatible, and keeps live
    * events only when includeEvents is true. The result is a new list sorted by rank in enum
    * declaration order, then by id text, so equal ranks come out in a stable order regardless of
    * map order.
    */
   public static List<VillageMissionDefinition> forVillage(VillageMissionTypes.VillageId village, boolean includeEvents) {
      List<VillageMissionDefinition> out = new ArrayList<>();

      for (VillageMissionDefinition definition : definitions.values()) {
         if (definition.enabled
            && (definition.village == village && (includeEvents || !definition.liveEvent))
            && isCurrentlyCompatible(definition)) {
            out.add(definition);
         }
      }

      out.sort(Comparator.comparing((VillageMissionDefinition value) -> value.rank).thenComparing(value -> value.id.toString()));
      return out;
   }

   public static Map<String, String> validationErrors() {
      return validationErrors;
   }

   /**
    * Recomputed on each call, so the result changes when harvest compatibility changes even if the
    * mission definitions did not.
    */
   public static String catalogHash() {
      return hashText(catalogHash + "|" + VillageMissionHarvestCatalog.compatibilityFingerprint());
   }

   /**
    * Returns false for null, or as soon as any required item is missing from the Forge item
    * registry. An item found in the harvest catalog, or whose func_110624_b value is
    * "pamhc2crops", must also pass isCompatibleHarvest. A definition with no item requirements is
    * compatible.
    */
   public static boolean isCurrentlyCompatible(VillageMissionDefinition definition) {
      if (definition == null) {
         return false;
      } else {
         for (VillageMissionDefinition.Objective objective : definition.objectives) {
            for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
               if (!ForgeRegistries.ITEMS.containsKey(requirement.itemId)) {
                  return false;
               }

               boolean mappedHarvest = VillageMissionHarvestCatalog.findByHarvest(requirement.itemId) != null;
               if ((mappedHarvest || "pamhc2crops".equals(requirement.itemId.func_110624_b()))
                  && !VillageMissionHarvestCatalog.isCompatibleHarvest(requirement.itemId)) {
                  return false;
               }
            }
         }

         return true;
      }
   }

   /**
    * Looks only at func_110624_b of each required item, not at the registry: any "pamhc2crops"
    * entry makes it false, and a definition with no requirements is true.
    */
   public static boolean isPamIndependent(VillageMissionDefinition definition) {
      if (definition == null) {
         return false;
      } else {
         for (VillageMissionDefinition.Objective objective : definition.objectives) {
            for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
               if ("pamhc2crops".equals(requirement.itemId.func_110624_b())) {
                  return false;
               }
            }
         }

         return true;
      }
   }

   /**
    * Sorts a copy by id so the digest does not depend on file or map order. Each definition adds
    * one newline-terminated line of pipe-separated fields, with objectives and their requirements
    * in declared order. Fields left out here, such as title, routes and actors, do not change the
    * hash.
    */
   static String hashCatalog(Collection<VillageMissionDefinition> values) {
      List<VillageMissionDefinition> ordered = new ArrayList<>(values);
      ordered.sort(Comparator.comparing(item -> item.id.toString()));

      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");

         for (VillageMissionDefinition definition : ordered) {
            StringBuilder line = new StringBuilder();
            line.append(definition.id).append('|').append(definition.revision).append('|').append(definition.enabled)
               .append('|')
               .append(definition.liveEvent)
               .append('|')
               .append(definition.village.name())
               .append('|')
               .append(definition.rank.name())
               .append('|')
               .append(definition.minimumLevel)
               .append('|')
               .append(definition.minimumStanding)
               .append('|')
               .append(definition.loreSeries)
               .append('|')
               .append(definition.prerequisiteFlag);
            line.append('|').append(definition.offerFamily.name());

            for (VillageMissionDefinition.Objective objective : definition.objectives) {
               line.append('|').append(objective.id).append(':').append(objective.type.name());

               for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
                  line.append(':').append(requirement.itemId).append('=').append(requirement.amount);
               }
            }

            line.append('\n');
            digest.update(line.toString().getBytes(StandardCharsets.UTF_8));
         }

         StringBuilder hex = new StringBuilder(64);

         for (byte value : digest.digest()) {
            // value & 255 gives an int from 0 to 255, so each byte becomes exactly two hex digits
            // (a byte of -1 gives "ff"); the 32 digest bytes fill the 64-character builder.
            hex.append(String.format(Locale.ROOT, "%02x", value & 255));
         }

         return hex.toString();
      } catch (NoSuchAlgorithmException impossible) {
         throw new IllegalStateException("SHA-256 is unavailable", impossible);
      }
   }

   /**
    * Same digest and hex encoding as hashCatalog, applied to a single string; null is hashed as
    * the empty string.
    */
   private static String hashText(String value) {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         digest.update((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
         StringBuilder hex = new StringBuilder(64);

         for (byte part : digest.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", part & 255));
         }

         return hex.toString();
      } catch (NoSuchAlgorithmException impossible) {
         throw new IllegalStateException("SHA-256 is unavailable", impossible);
      }
   }

   /**
    * Counts over enabled definitions only. baseline and procurement include only non-event
    * missions with an empty prerequisiteFlag. The coordinate counters tally objectives rather than
    * missions, so one mission with three located objectives adds three.
    */
   public static String coordinateAuditSummary() {
      int baseline = 0;
      int procurement = 0;
      int confirmed = 0;
      int provisional = 0;
      int missing = 0;
      int unsafe = 0;

      for (VillageMissionDefinition definition : definitions.values()) {
         if (definition.enabled) {
            if (!definition.liveEvent && definition.prerequisiteFlag.isEmpty()) {
               if (definition.offerFamily == VillageMissionTypes.MissionOfferFamily.STANDARD) {
                  baseline++;
               } else if (definition.offerFamily == VillageMissionTypes.MissionOfferFamily.PROCUREMENT) {
                  procurement++;
               }
            }

            for (VillageMissionDefinition.Objective objective : definition.objectives) {
               // These objective types count as needing a location even when none is given.
               boolean requiresLocation = objective.type == VillageMissionTypes.ObjectiveType.REACH
                  || objective.type == VillageMissionTypes.ObjectiveType.INTERACT
                  || objective.type == VillageMissionTypes.ObjectiveType.ESCORT
                  || objective.type == VillageMissionTypes.ObjectiveType.CAPTURE
                  || objective.type == VillageMissionTypes.ObjectiveType.DELIVER
                  || objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
                  || objective.type == VillageMissionTypes.ObjectiveType.DEFEND;
               boolean hasLocation = !objective.route.isEmpty() || !objective.spawnPoints.isEmpty() || !objective.actors.isEmpty();
               // Objectives that neither need nor have a location are skipped. A needed one with
               // no route, spawn point or actor counts as missing; otherwise CONFIRMED counts as
               // confirmed and any other status as provisional.
               if (requiresLocation || hasLocation) {
                  if (!hasLocation) {
                     missing++;
                  } else if (objective.coordinateStatus == VillageMissionTypes.CoordinateStatus.CONFIRMED) {
                     confirmed++;
                  } else {
                     provisional++;
                  }
               }
            }
         }
      }

      // Case-sensitive substring match on the last attempt's errors. The messages from
      // validateRuntimeDimension and validateCoordinatorDistance both contain "coordinate", so
      // each mission rejected by them adds one.
      for (String error : validationErrors.values()) {
         if (error.contains("coordinate") || error.contains("unsafe") || error.contains("unloaded")) {
            unsafe++;
         }
      }

      return "catalog=" + catalogHash() + ", baseline=" + baseline + ", procurement=" + procurement
         + ", confirmed=" + confirmed + ", provisional=" + provisional + ", missing=" + missing
         + ", unsafe=" + unsafe;
   }

   /**
    * Does nothing for a null definition or objective, or a disabled definition. Otherwise it
    * throws IllegalArgumentException on the first null roster, null entry, unknown NPC template,
    * or template not active for spawning. OBJECTIVE_PROP entries skip the template checks.
    */
   static void validateNpcRequirements(
      VillageMissionDefinition definition,
      VillageMissionDefinition.Objective objective,
      List<VillageMissionSpawnRoster.Requirement> requirements
   ) {
      if (definition != null && objective != null) {
         if (definition.enabled) {
            if (requirements == null) {
               throw new IllegalArgumentException(
                  "Mission " + definition.id + " objective " + objective.id + " has no materialization roster."
               );
            } else {
               for (VillageMissionSpawnRoster.Requirement requirement : requirements) {
                  if (requirement == null) {
                     throw new IllegalArgumentException(
                        "Mission " + definition.id + " objective " + objective.id + " has a null materialization requirement."
                     );
                  }

                  if (requirement.kind != VillageMissionSpawnRoster.Kind.OBJECTIVE_PROP) {
                     ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(requirement.templateId);
                     if (template == null) {
                        throw new IllegalArgumentException(
                           "Mission "
                              + definition.id
                              + " objective "
                              + objective.id
                              + " requirement "
                              + requirement.key
                              + " ("
                              + requirement.kind
                              + ") references unknown NPC template "
                              + requirement.templateId
                              + "."
                        );
                     }

                     if (!template.isActiveForSpawning()) {
                        throw new IllegalArgumentException(
                           "Mission "
                              + definition.id
                              + " objective "
                              + objective.id
                              + " requirement "
                              + requirement.key
                              + " ("
                              + requirement.kind
                              + ") references NPC template "
                              + requirement.templateId
                              + " disabled for mission spawning."
                        );
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Receives every JSON resource under village_missions/missions from all namespaces, keyed by
    * location, and rebuilds the catalog from scratch on each reload.
    */
   private static final class Loader extends JsonReloadListener {
      private Loader() {
         super(VillageMissionContent.GSON, "village_missions/missions");
      }

      /**
       * Builds the candidate catalog and its errors in local maps, so nothing global changes until
       * the final decision.
       */
      protected void apply(Map<ResourceLocation, JsonElement> resources, IResourceManager manager, IProfiler profiler) {
         Map<ResourceLocation, VillageMissionDefinition> next = new LinkedHashMap<>();
         Map<String, String> errors = new LinkedHashMap<>();

         for (Map.Entry<ResourceLocation, JsonElement> entry : resources.entrySet()) {
            try {
               // A top-level value that is not an object throws here; the catch records one error
               // under the file id and moves on to the next file.
               JsonObject root = entry.getValue().getAsJsonObject();
               if (root.has("missions")) {
                  JsonArray array = root.getAsJsonArray("missions");

                  // Each array element is parsed with its index, which feeds both its fallback id
                  // and its error key.
                  for (int index = 0; index < array.size(); index++) {
                     parseOne(entry.getKey(), index, array.get(index).getAsJsonObject(), next, errors);
                  }
               } else {
                  parseOne(entry.getKey(), -1, root, next, errors);
               }
            } catch (RuntimeException exception) {
               errors.put(entry.getKey().toString(), concise(exception));
            }
         }

         // Both validators write into the same errors map, and board depth is checked even when
         // parsing already failed, so one rejected reload reports all its problems at once.
         validateDefinitions(next, errors);
         boolean baselineValid = validateBoardDepth(next, errors);
         // Only a fully valid catalog replaces the active one; otherwise the previous catalog stays in use.
         if (baselineValid && errors.isEmpty()) {
            // Reached only with an empty error map, so the stored validationErrors becomes an
            // empty map.
            VillageMissionContent.definitions = Collections.unmodifiableMap(next);
            VillageMissionContent.catalogHash = VillageMissionContent.hashCatalog(next.values());
            VillageMissionContent.validationErrors = Collections.unmodifiableMap(errors);
            IceeramenMod.LOGGER
               .info(
                  "Loaded {} village mission definitions with catalog hash {}.",
                  next.size(),
                  VillageMissionContent.catalogHash()
               );
         } else {
            // Only the errors are published; definitions and catalogHash stay as the last accepted
            // catalog, or empty if none was ever accepted.
            VillageMissionContent.validationErrors = Collections.unmodifiableMap(errors);
            IceeramenMod.LOGGER
               .warn(
                  "Village mission reload rejected with {} validation error(s); {}.",
                  errors.size(),
                  VillageMissionContent.definitions.isEmpty()
                     ? "no catalog will be activated"
                     : "retaining the previous valid catalog"
               );

            for (Map.Entry<String, String> error : errors.entrySet()) {
               IceeramenMod.LOGGER.warn("Village mission content {} rejected: {}", error.getKey(), error.getValue());
            }
         }
      }

      /**
       * Each village and rank pair must have exactly 10 enabled, non-event, ungated STANDARD
       * missions, so both 9 and 11 fail. It also needs at least 3 such PROCUREMENT missions with
       * no "pamhc2crops" items and every item registered. Each failure adds its own error, and
       * every pair is checked.
       */
      private static boolean validateBoardDepth(Map<ResourceLocation, VillageMissionDefinition> next, Map<String, String> errors) {
         boolean valid = true;

         for (VillageMissionTypes.VillageId village : VillageMissionTypes.VillageId.values()) {
            for (VillageMissionTypes.MissionRank rank : VillageMissionTypes.MissionRank.values()) {
               int standard = 0;
               int pamIndependentProcurement = 0;

               for (VillageMissionDefinition definition : next.values()) {
                  if (definition.enabled && !definition.liveEvent && definition.village == village && definition.rank == rank && definition.prerequisiteFlag.isEmpty()) {
                     if (definition.offerFamily == VillageMissionTypes.MissionOfferFamily.STANDARD) {
                        standard++;
                     } else if (definition.offerFamily == VillageMissionTypes.MissionOfferFamily.PROCUREMENT
                        && VillageMissionContent.isPamIndependent(definition)
                        && hasResolvedExactItems(definition)) {
                        pamIndependentProcurement++;
                     }
                  }
               }

               // Lowercased with Locale.ROOT so the key does not depend on the server locale; for
               // example, a shortfall gives catalog:<village>:<rank>:standard.
               String key = "catalog:" + village.name().toLowerCase(Locale.ROOT) + ":" + rank.name().toLowerCase(Locale.ROOT);
               if (standard != 10) {
                  errors.put(key + ":standard", "requires exactly 10 enabled ungated ordinary STANDARD missions; found " + standard);
                  valid = false;
               }

               if (pamIndependentProcurement < 3) {
                  errors.put(
                     key + ":procurement",
                     "requires at least 3 compatible Pam-independent PROCUREMENT missions; found " + pamIndependentProcurement
                  );
                  valid = false;
               }
            }
         }

         return valid;
      }

      /**
       * Errors here are keyed by mission id with putIfAbsent, so only the first problem found for
       * a mission is kept. The later checks still run but cannot overwrite it.
       */
      private static void validateDefinitions(Map<ResourceLocation, VillageMissionDefinition> next, Map<String, String> errors) {
         Set<String> titles = new HashSet<>();

         for (VillageMissionDefinition definition : next.values()) {
            String key = definition.id.toString();
            // Titles are compared lowercased; the first mission in map order keeps its title and
            // each later one with the same title is flagged.
            if (!titles.add(definition.title.toLowerCase(Locale.ROOT))) {
               errors.putIfAbsent(key, "duplicate in-game title '" + definition.title + "'");
            }

            try {
               VillageMissionEncounterProfile.validate(definition);
            } catch (RuntimeException exception) {
               errors.putIfAbsent(key, concise(exception));
            }

            // Only items in the "minecraft" or "iceeramen" func_110624_b values must resolve here.
            // Other missing items pass this check but make the mission uncountable in
            // validateBoardDepth.
            if (definition.offerFamily == VillageMissionTypes.MissionOfferFamily.PROCUREMENT) {
               for (VillageMissionDefinition.Objective procurementObjective : definition.objectives) {
                  for (VillageMissionDefinition.ItemRequirement requirement : procurementObjective.requirements) {
                     String namespace = requirement.itemId.func_110624_b();
                     if (("minecraft".equals(namespace) || "iceeramen".equals(namespace))
                        && !ForgeRegistries.ITEMS.containsKey(requirement.itemId)) {
                        errors.putIfAbsent(key, "requires unresolved built-in item " + requirement.itemId);
                     }
                  }
               }
            }

            for (VillageMissionDefinition.Objective objective : definition.objectives) {
               try {
                  // Exceptions from building the roster and from checking it are both caught, so
                  // one bad objective records an error and the loop continues with the next
                  // objective.
                  List<VillageMissionSpawnRoster.Requirement> requirements = VillageMissionSpawnRoster.potentialRequirements(definition, objective);
                  VillageMissionContent.validateNpcRequirements(definition, objective, requirements);
               } catch (RuntimeException exception) {
                  errors.putIfAbsent(key, concise(exception));
               }

               // ELIMINATE, DEFEND and ESCORT objectives also need their own templateId to be
               // known, separate from any roster or actor templates.
               if (requiresTemplate(objective.type) && ShinobiNpcTemplateRegistry.find(objective.templateId) == null) {
                  errors.putIfAbsent(key, "objective " + objective.id + " references unknown NPC template " + objective.templateId);
               }

               // Actor keys need to be unique only within one objective; the set is rebuilt for
               // each objective.
               Set<String> actorKeys = new HashSet<>();

               for (VillageMissionDefinition.ActorSpec actor : objective.actors) {
                  if (!actorKeys.add(actor.key)) {
                     errors.putIfAbsent(key, "objective " + objective.id + " repeats actor key " + actor.key);
                  }

                  if (ShinobiNpcTemplateRegistry.find(actor.templateId) == null) {
                     errors.putIfAbsent(key, "objective " + objective.id + " references unknown NPC template " + actor.templateId);
                  }

                  for (VillageMissionDefinition.Point point : actor.spawnPoints) {
                     validateRuntimeDimension(definition, objective, point, "actor " + actor.key, errors);
                  }
               }

               for (VillageMissionDefinition.Point point : objective.route) {
                  validateRuntimeDimension(definition, objective, point, "route", errors);
               }

               for (VillageMissionDefinition.Point point : objective.spawnPoints) {
                  validateRuntimeDimension(definition, objective, point, "spawn point", errors);
               }

               // Only PROVISIONAL objectives get the distance check; every one of their points,
               // including actor spawn points, is tested.
               if (objective.coordinateStatus == VillageMissionTypes.CoordinateStatus.PROVISIONAL) {
                  for (VillageMissionDefinition.Point point : objective.route) {
                     validateCoordinatorDistance(definition, objective, point, errors);
                  }

                  for (VillageMissionDefinition.Point point : objective.spawnPoints) {
                     validateCoordinatorDistance(definition, objective, point, errors);
                  }

                  for (VillageMissionDefinition.ActorSpec actor : objective.actors) {
                     for (VillageMissionDefinition.Point point : actor.spawnPoints) {
                        validateCoordinatorDistance(definition, objective, point, errors);
                     }
                  }
               }
            }
         }
      }

      private static boolean requiresTemplate(VillageMissionTypes.ObjectiveType type) {
         return type == VillageMissionTypes.ObjectiveType.ELIMINATE
            || type == VillageMissionTypes.ObjectiveType.DEFEND
            || type == VillageMissionTypes.ObjectiveType.ESCORT;
      }

      /**
       * Returns true for a definition with no item requirements.
       */
      private static boolean hasResolvedExactItems(VillageMissionDefinition definition) {
         for (VillageMissionDefinition.Objective objective : definition.objectives) {
            for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
               if (!ForgeRegistries.ITEMS.containsKey(requirement.itemId)) {
                  return false;
               }
            }
         }

         return true;
      }

      /**
       * Delegates the range test to isSupportedRuntimePoint. A null point is shown as "<null>" in
       * the message, and the error is keyed by mission id like the other per-mission checks.
       */
      private static void validateRuntimeDimension(
         VillageMissionDefinition definition,
         VillageMissionDefinition.Objective objective,
         VillageMissionDefinition.Point point,
         String source,
         Map<String, String> errors
      ) {
         if (!VillageMissionSpawnRoster.isSupportedRuntimePoint(point)) {
            String coordinate = point == null ? "<null>" : point.dimension + " (" + point.x + ", " + point.y + ", " + point.z + ")";
            errors.putIfAbsent(
               definition.id.toString(),
               "objective "
                  + objective.id
                  + " "
                  + source
                  + " uses unsupported runtime coordinate "
                  + coordinate
                  + "; village mission points must be finite, inside the overworld build height and hard horizontal border"
            );
         }
      }

      // Rejects provisional overworld points within 32 blocks of the village warp's default coordinator spot.
      private static void validateCoordinatorDistance(
         VillageMissionDefinition definition,
         VillageMissionDefinition.Objective objective,
         VillageMissionDefinition.Point point,
         Map<String, String> errors
      ) {
         // Other dimensions are never checked. The centre is the village warp offset by 4 on x and
         // z, and y is ignored. With a warp at x 100, z 200 the centre is (104, 204); a point at
         // (120, 220) gives 16² + 16² = 512, below 32² = 1024, so it is rejected. Without a warp
         // nothing is checked.
         if ("minecraft:overworld".equals(point.dimension)) {
            VillageWarpRegistry.VillageWarp warp = VillageWarpRegistry.get(definition.village.displayName());
            if (warp != null) {
               double x = warp.x + 4.0;
               double z = warp.z + 4.0;
               double dx = point.x - x;
               double dz = point.z - z;
               if (dx * dx + dz * dz < 1024.0) {
                  errors.putIfAbsent(
                     definition.id.toString(),
                     "objective " + objective.id + " has a provisional coordinate within 32 blocks of the default mission coordinator"
                  );
               }
            }
         }
      }

      /**
       * Errors are keyed by the file id, or by file#index for array entries. Array entries get a
       * fallback id built from the file's func_110624_b value and its func_110623_a value plus "_"
       * and the index.
       */
      private static void parseOne(
         ResourceLocation file, int index, JsonObject json, Map<ResourceLocation, VillageMissionDefinition> next, Map<String, String> errors
      ) {
         String source = index < 0 ? file.toString() : file + "#" + index;

         try {
            ResourceLocation fallback = index < 0 ? file : new ResourceLocation(file.func_110624_b(), file.func_110623_a() + "_" + index);
            VillageMissionDefinition definition = VillageMissionDefinition.parse(fallback, json);
            // The first definition with an id stays. A later one throws, and its error is recorded
            // under its own source key while the first remains in the candidate catalog.
            VillageMissionDefinition previous = next.putIfAbsent(definition.id, definition);
            if (previous != null) {
               throw new IllegalArgumentException("duplicate id " + definition.id);
            }
         } catch (RuntimeException exception) {
            errors.put(source, concise(exception));
         }
      }

      /**
       * Falls back to the exception's simple class name when the message is null or blank, so a
       * bare NullPointerException is reported as "NullPointerException".
       */
      private static String concise(RuntimeException exception) {
         String message = exception.getMessage();
         return message != null && !message.trim().isEmpty() ? message : exception.getClass().getSimpleName();
      }
   }
}
