/*
 * Keeps each entity's unlock progress as two maps of boolean flags, granted ids and visible ids,
 * in one compound inside the entity's persistent data. getData is the single entry point: it
 * checks the stored compound, upgrades older schema versions in a fixed order of migration steps,
 * validates every stored flag against the registry of known ids, and caches the result per entity.
 * The public queries and mutators first check the id against KNOWN_UNLOCKS, which is filled lazily
 * through ShinobiUnlockService on first need. The known-id set, the re-entry flag and the
 * validation cache are static and shared by all entities.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.nbt.CompoundNBT;

public final class UnlockStore {

   /**
    * Saves stamped above this value make getData throw. Saves below it run every migration step
    * numbered above their version and are then restamped with this value.
    */
   public static final int SCHEMA_VERSION = 7;
   private static final String ROOT_KEY = "iceeramen_unlock_store";
   private static final String VERSION_KEY = "version";
   private static final String UNLOCKS_KEY = "unlocks";
   private static final String VISIBLE_KEY = "visible";
   private static final String LEGACY_DEATH_REAPER_UNLOCK_ID = "iceeramen:death_repaer";
   private static final String DEATH_REAPER_UNLOCK_ID = "iceeramen:death_reaper";
   private static final String UCHIHA_UNLOCK_ID = "iceeramen:uchiha";
   private static final String SASUKE_UCHIHA_UNLOCK_ID = "iceeramen:sasuke_uchiha";
   private static final String ITACHI_UCHIHA_UNLOCK_ID = "iceeramen:itachi_uchiha";
   private static final int TAG_BYTE = 1;
   private static final int TAG_COMPOUND = 10;
   private static final int TAG_ANY_NUMERIC = 99;
   /**
    * Registry of accepted unlock ids, in insertion order. Stored flags and every id passed to the
    * public methods must be in it.
    */
   private static final Set<String> KNOWN_UNLOCKS = new LinkedHashSet<>();
   /**
    * Set only while ensureKnownUnlocksRegistered is calling ShinobiUnlockService, so a nested call
    * made during that registration does not start it again.
    */
   private static boolean registeringKnownUnlocks;
   /**
    * Remembers, per entity, the exact data compound that last passed migration and validation.
    * Weak keys let entities drop out of the cache without explicit removal.
    */
   private static final Map<Entity, CompoundNBT> VALIDATED_ROOTS = new WeakHashMap<>();


   private UnlockStore() {
   }

   /**
    * Returns the live store compound, creating, migrating and validating it on a cache miss;
    * callers mutate the returned maps in place. Missing store or version counts as version 0, so a
    * fresh entity runs every migration step and is stamped with SCHEMA_VERSION.
    */
   public static CompoundNBT getData(Entity entity) {
      if(entity == null) {
         throw new IllegalArgumentException("UnlockStore requires an entity.");
      } else {
         CompoundNBT root = entity.getPersistentData();
         // An existing root entry of the wrong tag type is an error rather than being overwritten,
         // so corrupt saves surface instead of silently losing progress.
         if(root.func_74764_b("iceeramen_unlock_store") && !root.func_150297_b("iceeramen_unlock_store", TAG_COMPOUND)) {
            throw new IllegalStateException("Unlock store root must be a compound tag.");
         } else {
            // Registration must happen before validation below, otherwise every stored id would be
            // reported as unknown.
            ensureKnownUnlocksRegistered();
            // When the entity has no store yet this is a detached new compound; it is only
            // attached at the end, because changed is forced true just below.
            CompoundNBT data = root.func_74764_b("iceeramen_unlock_store")?root.func_74775_l("iceeramen_unlock_store"):new CompoundNBT();
            synchronized(VALIDATED_ROOTS) {
               // Identity comparison: if the stored compound has been replaced, for example by a
               // clone copy, the cached entry no longer matches and the full check runs again.
               if(VALIDATED_ROOTS.get(entity) == data) {
                  return data;
               }
            }

            boolean changed = false;
            if(!root.func_74764_b("iceeramen_unlock_store")) {
               changed = true;
            }

            // Only values that are finite, non-negative whole numbers are accepted as the version;
            // e.g. 3.0 gives 3, while 2.5 or -1 throws.
            int storedVersion = data.func_74764_b("version")?getRequiredNonNegativeWholeNumber(data, "version", "unlock store version"):0;
            if(storedVersion > SCHEMA_VERSION) {
               throw new IllegalStateException("Saved unlock store version " + storedVersion + " is newer than supported version " + SCHEMA_VERSION + ".");
            } else {
               // Once the migration steps below have run, the compound is considered current, so
               // the version is stamped first; the steps still compare against the old
               // storedVersion.
               if(!data.func_74764_b("version") || storedVersion < SCHEMA_VERSION) {
                  data.func_74768_a("version", SCHEMA_VERSION);
                  changed = true;
               }

               // Each map may be absent and is created empty, but a present map of the wrong type
               // aborts loading.
               if(!data.func_74764_b("unlocks")) {
                  data.func_218657_a("unlocks", new CompoundNBT());
                  changed = true;
               } else if(!data.func_150297_b("unlocks", TAG_COMPOUND)) {
                  throw new IllegalStateException("Saved unlock flags must be a compound tag.");
               }

               if(!data.func_74764_b("visible")) {
                  data.func_218657_a("visible", new CompoundNBT());
                  changed = true;
               } else if(!data.func_150297_b("visible", TAG_COMPOUND)) {
                  throw new IllegalStateException("Saved visible unlock flags must be a compound tag.");
               }

               // Captured before the version 5 purge deletes this id, because the version 4 and
               // version 7 steps both depend on whether the save ever held it.
               boolean hadRetiredSenjuBranch = data.func_74775_l("unlocks").func_74764_b("iceeramen:hashirama_senju_branch") || data.func_74775_l("visible").func_74764_b("iceeramen:hashirama_senju_branch");
               // Steps are cumulative and ordered; e.g. a version 3 save runs the steps for
               // versions below 4, 5, 6 and 7, in that order, then the final purge and validation.
               if(storedVersion < 2) {
                  migrateUnlockId(data, "iceeramen:death_repaer", "iceeramen:death_reaper");
                  changed = true;
               }

               // Any save older than version 3 that has either Uchiha child granted or visible
               // also gets the Uchiha parent flag in the matching map.
               if(storedVersion < 3) {
                  inheritParentUnlock(data, "iceeramen:sasuke_uchiha", "iceeramen:uchiha");
                  inheritParentUnlock(data, "iceeramen:itachi_uchiha", "iceeramen:uchiha");
                  changed = true;
               }

               // Saves that held the retired Hashirama id skip the Senju/Yamato pairing, so that
               // branch is not assumed for them.
               if(storedVersion < 4) {
                  if(!hadRetiredSenjuBranch) {
                     inheritLegacySenjuYamatoBranch(data);
                  }

                  changed = true;
               }

               if(storedVersion < 5) {
                  changed |= purgeRetiredHashiramaSenjuBranch(data);
               }

               if(storedVersion < 6) {
                  changed |= grandfatherLegacyEms(data);
               }

               // Saves at the current version still get the parent-only Senju reconciliation on
               // every uncached load, so a branch flag written later without its root is repaired.
               if(storedVersion < 7) {
                  changed |= inheritSenjuBranchParents(data, hadRetiredSenjuBranch);
               } else {
                  changed |= inheritCurrentSenjuBranchParents(data);
               }

               // Must precede validation, since retired ids are no longer registered and would
               // otherwise throw as unknown.
               changed |= purgeRetiredUnlocks(data);
               validateStoredUnlockMap(data.func_74775_l("unlocks"), "saved unlock");
               validateStoredUnlockMap(data.func_74775_l("visible"), "saved visible unlock");
               // Writes the store back only when something was created or migrated, so a store
               // that is already current is not rewritten.
               if(changed) {
                  root.func_218657_a("iceeramen_unlock_store", data);
               }

               // Cached only after every check passed; any exception above leaves the entity
               // uncached, so the next call retries.
               synchronized(VALIDATED_ROOTS) {
                  VALIDATED_ROOTS.put(entity, data);
                  return data;
               }
            }
         }
      }
   }

   /**
    * Runs getData only for its side effects: creating, migrating and caching the store.
    */
   public static void ensureInitialized(Entity entity) {
      getData(entity);
   }

   /**
    * Ids are validated by ShinobiProfile before being added; duplicates collapse in the set.
    */
   public static void registerKnownUnlock(String unlockId) {
      ShinobiProfile.validateId(unlockId, "unlock");
      KNOWN_UNLOCKS.add(unlockId);
   }

   public static void registerKnownUnlocks(Iterable<String> unlockIds) {
      if(unlockIds == null) {
         throw new IllegalArgumentException("Unlock registration requires unlock ids.");
      } else {
         for(String unlockId : unlockIds) {
            registerKnownUnlock(unlockId);
         }

      }
   }

   /**
    * Read-only view backed by the live registry, so it reflects later registrations and keeps
    * insertion order.
    */
   public static Set<String> getKnownUnlocks() {
      return Collections.unmodifiableSet(KNOWN_UNLOCKS);
   }

   /**
    * Returns a new set with only the ids whose flag is true; revoked ids are removed from the map
    * and so never appear.
    */
   static Set<String> copyGrantedUnlockIds(Entity player) {
      CompoundNBT unlocks = getData(player).func_74775_l("unlocks");
      Set<String> granted = new HashSet<>();

      for(String unlockId : unlocks.func_150296_c()) {
         if(unlocks.func_74767_n(unlockId)) {
            granted.add(unlockId);
         }
      }

      return granted;
   }

   /**
    * An unknown id throws instead of returning false, so typos fail loudly.
    */
   public static boolean has(Entity player, String unlockId) {
      validateKnownOrPending(unlockId);
      return getData(player).func_74775_l("unlocks").func_74767_n(unlockId);
   }

   /**
    * Granting also marks the id visible. The return value is true only when the flag was not
    * already set.
    */
   public static boolean grant(Entity player, String unlockId) {
      validateKnownOrPending(unlockId);
      CompoundNBT data = getData(player);
      CompoundNBT unlocks = data.func_74775_l("unlocks");
      boolean alreadyGranted = unlocks.func_74767_n(unlockId);
      unlocks.func_74757_a(unlockId, true);
      data.func_218657_a("unlocks", unlocks);
      markVisible(player, unlockId);
      return !alreadyGranted;
   }

   /**
    * Removes the flag instead of storing false, and leaves the visible flag untouched, so a
    * revoked unlock still reports visible. Returns whether it had been granted.
    */
   public static boolean revoke(Entity player, String unlockId) {
      validateKnownOrPending(unlockId);
      CompoundNBT data = getData(player);
      CompoundNBT unlocks = data.func_74775_l("unlocks");
      boolean wasGranted = unlocks.func_74767_n(unlockId);
      unlocks.func_82580_o(unlockId);
      data.func_218657_a("unlocks", unlocks);
      return wasGranted;
   }

   public static void markVisible(Entity player, String unlockId) {
      validateKnownOrPending(unlockId);
      CompoundNBT data = getData(player);
      CompoundNBT visible = data.func_74775_l("visible");
      visible.func_74757_a(unlockId, true);
      data.func_218657_a("visible", visible);
   }

   /**
    * Granted implies visible here even if the visible map lacks the id.
    */
   public static boolean isVisible(Entity player, String unlockId) {
      validateKnownOrPending(unlockId);
      CompoundNBT data = getData(player);
      return data.func_74775_l("visible").func_74767_n(unlockId) || data.func_74775_l("unlocks").func_74767_n(unlockId);
   }

   /**
    * Ids without a namespace get the mod prefix, e.g. "senju" becomes "iceeramen:senju"; any id
    * containing a colon is returned unchanged.
    */
   public static String normalizeUnlockId(String unlockId) {
      ShinobiProfile.validateId(unlockId, "unlock");
      return unlockId.indexOf(':') >= 0?unlockId:"iceeramen:" + unlockId;
   }

   /**
    * Copies the source's store onto the clone, then drops the clone's cache entry and reruns
    * getData so the copied data is migrated and validated. If the source has no store, the clone
    * keeps its own data, which is still initialized.
    */
   public static void copyPersistentDataForClone(Entity original, Entity clone) {
      requireCloneEntity(original, "source");
      requireCloneEntity(clone, "target");
      CompoundNBT originalRoot = original.getPersistentData();
      if(originalRoot.func_74764_b("iceeramen_unlock_store")) {
         if(!originalRoot.func_150297_b("iceeramen_unlock_store", TAG_COMPOUND)) {
            throw new IllegalStateException("UnlockStore clone source has non-compound unlock data.");
         }

         // The store goes through the tag copy call before being put on the clone, rather than the
         // source's compound being attached directly.
         clone.getPersistentData().func_218657_a("iceeramen_unlock_store", originalRoot.func_74775_l("iceeramen_unlock_store").func_74737_b());
      }

      synchronized(VALIDATED_ROOTS) {
         VALIDATED_ROOTS.remove(clone);
      }

      // Validation happens after the copy, so an invalid copied store throws here rather than on a
      // later query.
      ensureInitialized(clone);
   }

   /**
    * Accepts only ids in KNOWN_UNLOCKS. In has, grant and the rest this runs before getData, so
    * it triggers registration itself when nothing is registered yet.
    */
   private static void validateKnownOrPending(String unlockId) {
      ShinobiProfile.validateId(unlockId, "unlock");
      ensureKnownUnlocksRegistered();
      if(!KNOWN_UNLOCKS.contains(unlockId)) {
         throw new IllegalArgumentException("Unknown IceeRamen unlock id: " + unlockId);
      }
   }

   /**
    * Triggers registration only while the registry is empty. If registration adds nothing, every
    * later call tries again.
    */
   private static void ensureKnownUnlocksRegistered() {
      if(KNOWN_UNLOCKS.isEmpty() && !registeringKnownUnlocks) {
         registeringKnownUnlocks = true;

         try {
            ShinobiUnlockService.registerKnownUnlocks();
         } finally {
            registeringKnownUnlocks = false;
         }

      }
   }

   /**
    * Moves a renamed id in both maps: a true flag sets the new id, the old key is removed either
    * way, and a non-boolean old entry throws.
    */
   private static void migrateUnlockId(CompoundNBT data, String oldId, String newId) {
      CompoundNBT unlocks = data.func_74775_l("unlocks");
      if(unlocks.func_74764_b(oldId)) {
         if(!unlocks.func_150297_b(oldId, TAG_BYTE)) {
            throw new IllegalStateException("Legacy unlock flag " + oldId + " must be boolean.");
         }

         if(unlocks.func_74767_n(oldId)) {
            unlocks.func_74757_a(newId, true);
         }

         unlocks.func_82580_o(oldId);
         data.func_218657_a("unlocks", unlocks);
      }

      CompoundNBT visible = data.func_74775_l("visible");
      if(visible.func_74764_b(oldId)) {
         if(!visible.func_150297_b(oldId, TAG_BYTE)) {
            throw new IllegalStateException("Legacy visible unlock flag " + oldId + " must be boolean.");
         }

         if(visible.func_74767_n(oldId)) {
            visible.func_74757_a(newId, true);
         }

         visible.func_82580_o(oldId);
         data.func_218657_a("visible", visible);
      }

   }

   /**
    * Sets the parent flag in each map where the child flag is true; it never clears anything, so
    * an already granted parent stays as is.
    */
   static void inheritParentUnlock(CompoundNBT data, String childId, String parentId) {
      if(data == null) {
         throw new IllegalArgumentException("Unlock inheritance requires saved unlock data.");
      } else {
         ShinobiProfile.validateId(childId, "child unlock");
         ShinobiProfile.validateId(parentId, "parent unlock");
         CompoundNBT unlocks = data.func_74775_l("unlocks");
         if(unlocks.func_74767_n(childId)) {
            unlocks.func_74757_a(parentId, true);
            data.func_218657_a("unlocks", unlocks);
         }

         CompoundNBT visible = data.func_74775_l("visible");
         if(visible.func_74767_n(childId)) {
            visible.func_74757_a(parentId, true);
            data.func_218657_a("visible", visible);
         }

      }
   }

   /**
    * Treats the Senju root and its wood branch as a pair in each map: if either is true, both
    * become true.
    */
   static void inheritLegacySenjuYamatoBranch(CompoundNBT data) {
      if(data == null) {
         throw new IllegalArgumentException("Legacy Senju migration requires saved unlock data.");
      } else {
         CompoundNBT unlocks = data.func_74775_l("unlocks");
         if(unlocks.func_74767_n("iceeramen:senju") || unlocks.func_74767_n("iceeramen:senju_wood_branch")) {
            unlocks.func_74757_a("iceeramen:senju", true);
            unlocks.func_74757_a("iceeramen:senju_wood_branch", true);
            data.func_218657_a("unlocks", unlocks);
         }

         CompoundNBT visible = data.func_74775_l("visible");
         if(visible.func_74767_n("iceeramen:senju") || visible.func_74767_n("iceeramen:senju_wood_branch")) {
            visible.func_74757_a("iceeramen:senju", true);
            visible.func_74757_a("iceeramen:senju_wood_branch", true);
            data.func_218657_a("visible", visible);
         }

      }
   }

   /**
    * Version 7 migration for both maps. A save counts as non-Yamato if it held the retired
    * placeholder or has the Hashirama wood branch in either map, and that decision is shared by
    * both maps.
    */
   static boolean inheritSenjuBranchParents(CompoundNBT data, boolean hadRetiredPlaceholder) {
      if(data == null) {
         throw new IllegalArgumentException("Senju branch-parent migration requires saved unlock data.");
      } else {
         CompoundNBT unlocks = data.func_74775_l("unlocks");
         CompoundNBT visible = data.func_74775_l("visible");
         // Computed across both maps before either is modified, so both maps are reconciled under
         // the same decision.
         boolean hasNonYamatoIdentity = hadRetiredPlaceholder || unlocks.func_74767_n("iceeramen:senju_hashirama_wood_branch") || visible.func_74767_n("iceeramen:senju_hashirama_wood_branch");
         boolean changed = reconcileLegacySenjuMap(unlocks, hasNonYamatoIdentity);
         changed |= reconcileLegacySenjuMap(visible, hasNonYamatoIdentity);
         data.func_218657_a("unlocks", unlocks);
         data.func_218657_a("visible", visible);
         return changed;
      }
   }

   /**
    * Applies only the branch-to-root rule to both maps; reports whether either root flag changed.
    */
   static boolean inheritCurrentSenjuBranchParents(CompoundNBT data) {
      if(data == null) {
         throw new IllegalArgumentException("Current Senju branch-parent reconciliation requires saved unlock data.");
      } else {
         CompoundNBT unlocks = data.func_74775_l("unlocks");
         CompoundNBT visible = data.func_74775_l("visible");
         boolean changed = inheritExactSenjuParent(unlocks);
         changed |= inheritExactSenjuParent(visible);
         data.func_218657_a("unlocks", unlocks);
         data.func_218657_a("visible", visible);
         return changed;
      }
   }

   /**
    * Either wood branch implies the Senju root. Returns true only if the root flipped from false
    * to true, so an already set root reports no change.
    */
   private static boolean inheritExactSenjuParent(CompoundNBT flags) {
      boolean hadRoot = flags.func_74767_n("iceeramen:senju");
      if(flags.func_74767_n("iceeramen:senju_wood_branch") || flags.func_74767_n("iceeramen:senju_hashirama_wood_branch")) {
         flags.func_74757_a("iceeramen:senju", true);
      }

      return hadRoot != flags.func_74767_n("iceeramen:senju");
   }

   /**
    * Any branch sets the root. For saves without a non-Yamato identity, a root or Yamato flag also
    * sets both the root and the Yamato branch.
    */
   private static boolean reconcileLegacySenjuMap(CompoundNBT flags, boolean hasNonYamatoIdentity) {
      boolean hadRoot = flags.func_74767_n("iceeramen:senju");
      boolean hadYamato = flags.func_74767_n("iceeramen:senju_wood_branch");
      boolean hadHashirama = flags.func_74767_n("iceeramen:senju_hashirama_wood_branch");
      if(hadYamato || hadHashirama) {
         flags.func_74757_a("iceeramen:senju", true);
      }

      // Example: root set, no branches, no Hashirama identity gives root and Yamato true; the same
      // map with a Hashirama identity stays unchanged.
      if(!hasNonYamatoIdentity && (hadRoot || hadYamato)) {
         flags.func_74757_a("iceeramen:senju", true);
         flags.func_74757_a("iceeramen:senju_wood_branch", true);
      }

      return hadRoot != flags.func_74767_n("iceeramen:senju") || hadYamato != flags.func_74767_n("iceeramen:senju_wood_branch");
   }

   /**
    * Removes the retired Hashirama id from both maps whatever its value; returns true if either
    * map held it.
    */
   static boolean purgeRetiredHashiramaSenjuBranch(CompoundNBT data) {
      if(data == null) {
         throw new IllegalArgumentException("Retired Hashirama Senju purge requires saved unlock data.");
      } else {
         boolean changed = false;
         CompoundNBT unlocks = data.func_74775_l("unlocks");
         if(unlocks.func_74764_b("iceeramen:hashirama_senju_branch")) {
            unlocks.func_82580_o("iceeramen:hashirama_senju_branch");
            data.func_218657_a("unlocks", unlocks);
            changed = true;
         }

         CompoundNBT visible = data.func_74775_l("visible");
         if(visible.func_74764_b("iceeramen:hashirama_senju_branch")) {
            visible.func_82580_o("iceeramen:hashirama_senju_branch");
            data.func_218657_a("visible", visible);
            changed = true;
         }

         return changed;
      }
   }

   /**
    * Owning either Susanoo stage flag grants and reveals both Mangekyo unlocks. Stage flags must
    * be boolean if present.
    */
   static boolean grandfatherLegacyEms(CompoundNBT data) {
      if(data == null) {
         throw new IllegalArgumentException("Legacy EMS migration requires saved unlock data.");
      } else {
         CompoundNBT unlocks = data.func_74775_l("unlocks");
         boolean ownsStageFour = storedBoolean(unlocks, "iceeramen:susanoo_stage_4_unlock", "legacy Susanoo Stage 4 unlock");
         boolean ownsStageFive = storedBoolean(unlocks, "iceeramen:susanoo_stage_5_unlock", "legacy Susanoo Stage 5 unlock");
         // Neither stage owned leaves both maps untouched and reports no change.
         if(!ownsStageFour && !ownsStageFive) {
            return false;
         } else {
            // Change is reported only when at least one target flag in that map was not already
            // true, even though all four are written.
            boolean changed = !unlocks.func_74767_n("iceeramen:mangekyo_sharingan_eye_drop") || !unlocks.func_74767_n("iceeramen:eternal_mangekyo_sharingan_unlock");
            unlocks.func_74757_a("iceeramen:mangekyo_sharingan_eye_drop", true);
            unlocks.func_74757_a("iceeramen:eternal_mangekyo_sharingan_unlock", true);
            data.func_218657_a("unlocks", unlocks);
            CompoundNBT visible = data.func_74775_l("visible");
            changed |= !visible.func_74767_n("iceeramen:mangekyo_sharingan_eye_drop") || !visible.func_74767_n("iceeramen:eternal_mangekyo_sharingan_unlock");
            visible.func_74757_a("iceeramen:mangekyo_sharingan_eye_drop", true);
            visible.func_74757_a("iceeramen:eternal_mangekyo_sharingan_unlock", true);
            data.func_218657_a("visible", visible);
            return changed;
         }
      }
   }

   /**
    * A missing key reads as false, while a present key of a non-boolean type throws with the given
    * label.
    */
   private static boolean storedBoolean(CompoundNBT flags, String id, String label) {
      if(!flags.func_74764_b(id)) {
         return false;
      } else if(!flags.func_150297_b(id, TAG_BYTE)) {
         throw new IllegalStateException(label + " must be boolean.");
      } else {
         return flags.func_74767_n(id);
      }
   }

   // Unlock ids that were removed. purgeRetiredUnlocks scrubs them from the saved unlocks/visible
   // maps before validateStoredUnlockMap runs, so old saves don't fail validation.
   final static List<String> RETIRED_UNLOCK_IDS = Collections.unmodifiableList(java.util.Arrays.asList("iceeramen:academy_demonic_illusion_tree_binding_unlock"));

   /**
    * Checks both maps; writes a map back and reports a change only if at least one retired key was
    * actually removed from it.
    */
   static boolean purgeRetiredUnlocks(CompoundNBT data) {
      boolean changed = false;

      for(String key : new String[] {"unlocks", "visible"}) {
         CompoundNBT flags = data.func_74775_l(key);
         boolean touched = false;
         for(String retired : RETIRED_UNLOCK_IDS) {
            // Only scrub ids that are genuinely no longer registered; a future id reuse stays valid.
            if(flags.func_74764_b(retired) && !KNOWN_UNLOCKS.contains(retired)) {
               flags.func_82580_o(retired);
               touched = true;
            }
         }
         if(touched) {
            data.func_218657_a(key, flags);
            changed = true;
         }
      }

      return changed;
   }

   /**
    * Every key must pass id validation, be stored as a boolean-typed tag, and be registered; the
    * first failure throws. An empty map passes.
    */
   private static void validateStoredUnlockMap(CompoundNBT flags, String label) {
      if(flags == null) {
         throw new IllegalArgumentException(label + " validation requires a compound tag.");
      } else {
         for(String unlockId : flags.func_150296_c()) {
            ShinobiProfile.validateId(unlockId, label);
            if(!flags.func_150297_b(unlockId, TAG_BYTE)) {
               throw new IllegalStateException(label + " " + unlockId + " must be a boolean flag.");
            }

            // Runs after registration and the retired purge, so only ids absent from both the
            // registry and the retired list reach this error.
            if(!KNOWN_UNLOCKS.contains(unlockId)) {
               throw new IllegalStateException(label + " references unknown unlock id: " + unlockId);
            }
         }

      }
   }

   /**
    * Accepts any numeric tag type and reads it as a double; NaN and infinities throw.
    */
   private static double getRequiredFiniteNumber(CompoundNBT data, String key, String label) {
      if(!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
         throw new IllegalStateException(label + " must be numeric.");
      } else {
         double value = data.func_74769_h(key);
         if(!Double.isFinite(value)) {
            throw new IllegalStateException(label + " must be finite: " + value);
         } else {
            return value;
         }
      }
   }

   /**
    * Validates through the double reading, then returns the integer reading of the same tag.
    */
   private static int getRequiredNonNegativeWholeNumber(CompoundNBT data, String key, String label) {
      double value = getRequiredFiniteNumber(data, key, label);
      // Whole-number check by comparing the value with its floor; e.g. 7.0 passes and 6.5 fails.
      if(value < (double)0.0F || Math.floor(value) != value) {
         throw new IllegalStateException(label + " must be a non-negative whole number: " + value);
      } else {
         return data.func_74762_e(key);
      }
   }

   /**
    * Shared null check for both clone arguments; the role word names which one was missing in the
    * message.
    */
   private static void requireCloneEntity(Entity entity, String role) {
      if(entity == null) {
         throw new IllegalArgumentException("UnlockStore clone copy requires a " + role + " entity.");
      }
   }
}
