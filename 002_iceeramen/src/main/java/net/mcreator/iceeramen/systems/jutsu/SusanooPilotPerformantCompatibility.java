/*
 * Keeps the Susanoo pilot entity out of the optional Performant mod's threaded movement and
 * distance-based tick suppression, using reflection alone. ensureMainThreadMovementExclusion finds
 * Performant's two static exclusion sets once, caches the Field handles and adds the entity id to
 * both. verifyProxy works on a server-side proxy: it re-runs that step, then forces two per-entity
 * classification fields. Failures are caught and reported through warnOnce, whose guidance message
 * is logged at most once per run whatever the reason.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.lang.reflect.Field;
import java.util.Set;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.ModList;

/**
 * Keeps the Susanoo Pilot proxy out of Performant's threaded movement and distance tick
 * suppression. Everything goes through reflection so Performant remains an optional dependency.
 */
public final class SusanooPilotPerformantCompatibility {
   private static final String PERFORMANT_MOD_ID = "performant";
   private static final String CONFIGURATION_CACHE =
      "com.performant.coremod.config.ConfigurationCache";
   private static final String MOVEMENT_EXCLUSIONS = "excludedThreadedMovement";
   private static final ResourceLocation SUSANOO_PILOT_ID =
      new ResourceLocation("iceeramen", "susanoo_pilot");

   /**
    * Cached reflective handles; null means the lookup has not yet succeeded. Each pair is assigned
    * together, so a non-null first field implies a non-null second.
    */
   private static Field exclusionsField;
   private static Field tickExclusionsField;
   private static Field movementClassification;
   private static Field tickClassification;
   /**
    * One flag for each log kind; loggedFailure is shared by every warning reason, so after the
    * first warning, later and different failures stay silent.
    */
   private static boolean loggedSuccess;
   private static boolean loggedFailure;

   private SusanooPilotPerformantCompatibility() {
   }

   /**
    * Adds the pilot entity id to Performant's movement and tick-distance exclusion sets.
    * Returns {@code true} when Performant is absent or the movement exclusion is in place.
    */
   static synchronized boolean ensureMainThreadMovementExclusion() {
      if (!ModList.get().isLoaded(PERFORMANT_MOD_ID)) {
         return true;
      }
      try {
         if (exclusionsField == null) {
            Class<?> cacheClass = Class.forName(
               CONFIGURATION_CACHE,
               false,
               SusanooPilotPerformantCompatibility.class.getClassLoader()
            );
            // Both fields are resolved before either is cached, so if one is missing the cache
            // stays null and the lookup is retried on the next call.
            Field movementField = cacheClass.getField(MOVEMENT_EXCLUSIONS);
            Field tickField = cacheClass.getField("excludedTickDistanceMobs");
            exclusionsField = movementField;
            tickExclusionsField = tickField;
         }
         Object value = exclusionsField.get(null);
         if (!(value instanceof Set)) {
            warnOnce("Performant's movement exclusion cache is unavailable");
            return false;
         }
         @SuppressWarnings("unchecked")
         Set<Object> exclusions = (Set<Object>) value;
         // The contains check confirms the set actually holds the entry after the add.
         exclusions.add(SUSANOO_PILOT_ID);
         if (!exclusions.contains(SUSANOO_PILOT_ID)) {
            warnOnce("Performant rejected the Susanoo pilot movement exclusion");
            return false;
         }
         // This value is not type-checked; a non-Set raises ClassCastException, caught below,
         // which returns false even though the movement exclusion was already added.
         @SuppressWarnings("unchecked")
         Set<Object> tickExclusions = (Set<Object>) tickExclusionsField.get(null);
         tickExclusions.add(SUSANOO_PILOT_ID);
         if (!loggedSuccess) {
            loggedSuccess = true;
            IceeramenMod.LOGGER.info(
               "Excluded iceeramen:susanoo_pilot from Performant threaded movement and distance tick suppression."
            );
         }
         return true;
      } catch (ReflectiveOperationException | LinkageError | RuntimeException integrationFailure) {
         warnOnce("Could not register the Susanoo pilot movement exclusion", integrationFailure);
         return false;
      }
   }

   /**
    * Marks a server-side proxy through the {@code isPlayer} and {@code requiresUpdates} fields
    * that Performant reads to classify movement and ticking.
    */
   public static void verifyProxy(SusanooPilotEntity proxy) {
      if (
         proxy == null
            || proxy.field_70170_p == null
            || proxy.field_70170_p.field_72995_K
            || !ModList.get().isLoaded(PERFORMANT_MOD_ID)
      ) {
         return;
      }
      // The result is ignored; the per-entity fields below are still set even if the set
      // registration failed.
      ensureMainThreadMovementExclusion();
      try {
         if (movementClassification == null) {
            // Found by these literal names; if either is absent, NoSuchFieldException is caught
            // and reported once.
            Field movementField = LivingEntity.class.getDeclaredField("isPlayer");
            Field tickField = Entity.class.getDeclaredField("requiresUpdates");
            movementField.setAccessible(true);
            tickField.setAccessible(true);
            movementClassification = movementField;
            tickClassification = tickField;
         }
         // Writes only when the value differs, so repeated calls on an already marked proxy change
         // nothing.
         if (!movementClassification.getBoolean(proxy)) {
            movementClassification.setBoolean(proxy, true);
         }
         if (tickClassification.getInt(proxy) != 1) {
            tickClassification.setInt(proxy, 1);
         }
      } catch (ReflectiveOperationException | RuntimeException failure) {
         warnOnce("Could not refresh Performant's cached Susanoo movement/tick classification", failure);
      }
   }

   private static void warnOnce(String reason) {
      warnOnce(reason, null);
   }

   private static void warnOnce(String reason, Throwable failure) {
      if (loggedFailure) {
         return;
      }
      loggedFailure = true;
      // The guidance names the manual Performant configuration that gives the same exclusion.
      String guidance = reason
         + "; add iceeramen:susanoo_pilot to Performant's excludedThreadedMovement list or disable multiEntities.";
      if (failure == null) {
         IceeramenMod.LOGGER.warn(guidance);
      } else {
         IceeramenMod.LOGGER.warn(guidance, failure);
      }
   }
}
