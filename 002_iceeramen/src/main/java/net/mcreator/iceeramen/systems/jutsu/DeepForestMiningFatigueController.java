/*
 * Keeps, for each living entity on the server, a set of timed Mining Fatigue contributions keyed
 * by source id, and slows block breaking to the strongest live one on top of any vanilla Mining
 * Fatigue. apply records a contribution, and reconcile turns the set into one amplifier. In doing
 * so it prunes expired entries, tells a player's client when the amplifier changes and drops the
 * entity once nothing remains. The break-speed handler reads that amplifier, on the client from
 * the synced status, and multiplies in only the slowdown vanilla has not already applied. Death,
 * cloning, leaving the world, dimension change, logout, world unload and server stop each discard
 * the stored state.
 */
package net.mcreator.iceeramen.systems.jutsu;

import com.google.common.collect.MapMaker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.world.IWorld;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Adds the authored Level 5 supplement to vanilla Mining Fatigue without
 * inventing a second Minecraft potion effect.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DeepForestMiningFatigueController {
   public static final String CLIENT_STATUS_ID = "deep_forest_mining_fatigue";
   public static final int AUTHORED_AMPLIFIER = 4;
   public static final float LEVEL_FIVE_BREAK_SPEED_MULTIPLIER = 0.00081F;
   /**
    * Weak keys let an entry vanish once its entity is garbage collected, and Guava compares weak
    * keys by identity, so lookups need the same entity object, not an equal one.
    */
   private static final ConcurrentMap<LivingEntity, DeepForestMiningFatigueController.SourceState> SOURCES = new MapMaker().weakKeys().makeMap();

   private DeepForestMiningFatigueController() {
   }

   public static boolean isManagedSourceId(String sourceId) {
      return DeepForestEmergenceCastHelper.isStatusSourceId(sourceId);
   }

   /**
    * Returns false for a rejected call (client side, dead target, unmanaged source, non-positive
    * duration or negative amplifier) or a target shielded by CombatControlBurstSystem, which also
    * loses all existing contributions; otherwise true, since the new unexpired contribution keeps
    * the strongest amplifier at zero or above.
    */
   public static boolean apply(LivingEntity target, String sourceId, int durationTicks, int amplifier) {
      if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K || !target.func_70089_S() || !isManagedSourceId(sourceId) || durationTicks <= 0 || amplifier < 0) {
         return false;
      }
      if (CombatControlBurstSystem.blocksIncomingControl(target)) {
         clearAll(target);
         return false;
      }
      long now = target.field_70170_p.func_82737_E();
      DeepForestMiningFatigueController.SourceState state = SOURCES.computeIfAbsent(target, ignored -> new DeepForestMiningFatigueController.SourceState());
      // Expiry is the current game time plus the duration, clamped so it cannot wrap negative; a
      // repeated source id overwrites its earlier amplifier and expiry, even with lower values.
      state.update(sourceId, amplifier, saturatingAdd(now, durationTicks));
      return reconcile(target, state, now) >= 0;
   }

   public static void clearSource(LivingEntity target, String sourceId) {
      if (target == null || !isManagedSourceId(sourceId)) {
         return;
      }
      DeepForestMiningFatigueController.SourceState state = SOURCES.get(target);
      if (state == null) {
         return;
      }
      state.remove(sourceId);
      // Without a world the time is taken as Long.MAX_VALUE, so every contribution counts as
      // expired and the state is removed, with the client told to clear.
      reconcile(target, state, target.field_70170_p == null ? Long.MAX_VALUE : target.field_70170_p.func_82737_E());
   }

   public static void clearAll(LivingEntity target) {
      if (target == null) {
         return;
      }
      DeepForestMiningFatigueController.SourceState state = SOURCES.remove(target);
      // The client only hears a clear if a level had been announced to it.
      if (state != null && state.announcedAmplifier >= 0) {
         synchronizeClient(target, -1);
      }
   }

   public static boolean isActive(LivingEntity target) {
      return getManagedAmplifier(target) >= 0;
   }

   public static int getManagedAmplifier(LivingEntity target) {
      if (target == null || target.field_70170_p == null) {
         return -1;
      } else if (target.field_70170_p.field_72995_K) {
         return StatusController.isActive(target, "deep_forest_mining_fatigue") ? StatusController.getAmplifier(target, "deep_forest_mining_fatigue") : -1;
      } else {
         DeepForestMiningFatigueController.SourceState state = SOURCES.get(target);
         // On the server this is not a pure read: reconcile prunes expired entries and may send a
         // status update.
         return state == null ? -1 : reconcile(target, state, target.field_70170_p.func_82737_E());
      }
   }

   /**
    * Extra factor to apply on top of whatever vanilla Mining Fatigue already slows.
    */
   public static float supplementalBreakSpeedMultiplier(int managedAmplifier, int vanillaAmplifier) {
      // Example: managed 4 gives 0.00081 and vanilla 2 gives 0.0027, so the result is 0.00081 /
      // 0.0027 = 0.3 and the combined speed lands on 0.00081; with no vanilla effect the full
      // 0.00081 applies, and when vanilla is equal or stronger the result is 1.0.
      if (managedAmplifier < 0) {
         return 1.0F;
      } else {
         float managed = vanillaBreakSpeedMultiplier(managedAmplifier);
         float vanilla = vanillaBreakSpeedMultiplier(vanillaAmplifier);
         return Math.min(managed, vanilla) / vanilla;
      }
   }

   public static float vanillaBreakSpeedMultiplier(int amplifier) {
      // Negative amplifiers mean no effect and leave speed unchanged; every amplifier from 3 up
      // shares the 0.00081 floor.
      switch (amplifier) {
         case 0:
            return 0.3F;
         case 1:
            return 0.09F;
         case 2:
            return 0.0027F;
         default:
            return amplifier < 0 ? 1.0F : 0.00081F;
      }
   }

   /**
    * Lowest priority runs this after other handlers, so the factor scales the speed they have
    * already set.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
      PlayerEntity player = event.getPlayer();
      int managedAmplifier = getManagedAmplifier(player);
      if (managedAmplifier < 0) {
         return;
      }
      // The shield check runs only on the server, where the map and the client sync live; a client
      // just applies the synced level.
      if (!player.field_70170_p.field_72995_K && CombatControlBurstSystem.blocksIncomingControl(player)) {
         clearAll(player);
         return;
      }
      EffectInstance vanilla = player.func_70660_b(Effects.field_76419_f);
      int vanillaAmplifier = vanilla == null ? -1 : vanilla.func_76458_c();
      event.setNewSpeed(event.getNewSpeed() * supplementalBreakSpeedMultiplier(managedAmplifier, vanillaAmplifier));
   }

   @SubscribeEvent
   public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
      LivingEntity target = event.getEntityLiving();
      if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
         return;
      }
      DeepForestMiningFatigueController.SourceState state = SOURCES.get(target);
      if (state == null) {
         return;
      }
      if (!target.func_70089_S() || CombatControlBurstSystem.blocksIncomingControl(target)) {
         clearAll(target);
         return;
      }
      // Reconciling every tick is what lets an expiry reach the client without any further apply
      // or clear call.
      reconcile(target, state, target.field_70170_p.func_82737_E());
   }

   @SubscribeEvent
   public static void onLivingDeath(LivingDeathEvent event) {
      clearAll(event.getEntityLiving());
   }

   @SubscribeEvent
   public static void onClone(PlayerEvent.Clone event) {
      // Both player objects are cleared because the map keys by identity and the clone is a
      // separate entity.
      clearAll(event.getOriginal());
      clearAll(event.getPlayer());
   }

   @SubscribeEvent
   public static void onEntityLeaveWorld(EntityLeaveWorldEvent event) {
      if (event == null || !(event.getEntity() instanceof LivingEntity) || event.getWorld() == null || event.getWorld().func_201670_d()) {
         return;
      }
      LivingEntity target = (LivingEntity)event.getEntity();
      // Only server players have a client to notify, so other entities are removed without a sync.
      if (target instanceof ServerPlayerEntity) {
         clearAll(target);
      } else {
         SOURCES.remove(target);
      }
   }

   @SubscribeEvent
   public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
      clearAll(event.getPlayer());
   }

   @SubscribeEvent
   public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      SOURCES.remove(event.getPlayer());
   }

   @SubscribeEvent
   public static void onWorldUnload(WorldEvent.Unload event) {
      if (event != null && event.getWorld() != null && !event.getWorld().func_201670_d()) {
         clearWorld(event.getWorld());
      }
   }

   @SubscribeEvent
   public static void onServerStopped(FMLServerStoppedEvent event) {
      SOURCES.clear();
   }

   private static void clearWorld(IWorld world) {
      // Removes every entry whose entity belongs to the world being unloaded, without client
      // messages.
      for (LivingEntity target : SOURCES.keySet()) {
         if (target != null && target.field_70170_p == world) {
            SOURCES.remove(target);
         }
      }
   }

   /**
    * Sends the strongest amplifier to a player's client only when it differs from the last
    * announced one, then removes the state once nothing is left.
    */
   private static int reconcile(LivingEntity target, DeepForestMiningFatigueController.SourceState state, long now) {
      int strongest = state.strongestAt(now);
      if (strongest != state.announcedAmplifier) {
         synchronizeClient(target, strongest);
         state.announcedAmplifier = strongest;
      }
      if (strongest < 0) {
         // The two-argument remove drops the entry only if it still maps to this state object, so
         // a replacement stored meanwhile survives.
         SOURCES.remove(target, state);
      }
      return strongest;
   }

   private static void synchronizeClient(LivingEntity target, int amplifier) {
      if (target instanceof ServerPlayerEntity && target.field_70170_p != null && !target.field_70170_p.field_72995_K) {
         IceeMenuNetwork.sendStatusVisualTo((ServerPlayerEntity)target, target, "deep_forest_mining_fatigue", amplifier >= 0, Math.max(0, amplifier));
      }
   }

   private static long saturatingAdd(long value, int amount) {
      // Example: adding 20 to Long.MAX_VALUE - 10 would overflow, so Long.MAX_VALUE is returned;
      // the check assumes a non-negative amount, which apply guarantees.
      return value > Long.MAX_VALUE - (long)amount ? Long.MAX_VALUE : value + (long)amount;
   }

   static final class SourceState {
      private final Map<String, DeepForestMiningFatigueController.Contribution> contributions = new HashMap<>();
      /**
       * Last amplifier sent to the client, -1 when none; reconcile compares against it to avoid
       * resending the same level.
       */
      private int announcedAmplifier = -1;

      void update(String sourceId, int amplifier, long until) {
         this.contributions.put(sourceId, new DeepForestMiningFatigueController.Contribution(amplifier, until));
      }

      void remove(String sourceId) {
         this.contributions.remove(sourceId);
      }

      /**
       * Drops expired contributions and returns the highest remaining amplifier, or -1.
       */
      int strongestAt(long now) {
         int strongest = -1;
         Iterator<DeepForestMiningFatigueController.Contribution> iterator = this.contributions.values().iterator();

         while (iterator.hasNext()) {
            DeepForestMiningFatigueController.Contribution contribution = iterator.next();
            // An expiry equal to now is already expired. Example: entries (2, until 100) and (4,
            // until 50) at time 60 leave only the first and return 2.
            if (contribution.until <= now) {
               iterator.remove();
            } else {
               strongest = Math.max(strongest, contribution.amplifier);
            }
         }

         return strongest;
      }

      int size() {
         return this.contributions.size();
      }
   }

   private static final class Contribution {
      private final int amplifier;
      private final long until;

      private Contribution(int amplifier, long until) {
         this.amplifier = amplifier;
         this.until = until;
      }
   }
}
