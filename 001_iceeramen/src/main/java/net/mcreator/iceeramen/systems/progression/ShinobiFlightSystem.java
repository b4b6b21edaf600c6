/*
 * Runs a chakra-fuelled flight toggle for players in survival or adventure mode, leaving other
 * game modes alone. toggle records a flight status through StatusController. The end-of-tick
 * handler then rechecks that status, eligibility and chakra, re-grants field_75101_c, and drains
 * chakra only while field_75100_b is set. Every stop in this class goes through disable, which can
 * clear the status and its visual before resetting both flags and calling func_71016_p.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
   modid = "iceeramen"
)
public final class ShinobiFlightSystem {
   /**
    * At 20 ticks per second this drains 18 chakra per second of active flying.
    */
   private static final double FLIGHT_CHAKRA_PER_TICK = 0.9;
   /**
    * Eligibility holds only while one of these status IDs is active in StatusController; an empty
    * list yields false.
    */
   private static final String[] FLIGHT_CAPABLE_STATUS_IDS = new String[0];

   private ShinobiFlightSystem() {
   }

   @SubscribeEvent
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      // Only the END phase is handled, and only for ServerPlayerEntity instances.
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayerEntity) {
         tick((ServerPlayerEntity)event.player);
      }
   }

   public static void toggle(ServerPlayerEntity player) {
      ServerPlayerEntity owner = requirePlayer(player, "flight toggle");
      // Because of the branch order, an active flight can always be switched off, even after
      // eligibility or chakra is gone.
      if (!isGameplayMode(owner)) {
         send(owner, "Icee flight uses vanilla creative/spectator flight.");
      } else if (StatusController.isActive(owner, "flight")) {
         disable(owner, true);
         send(owner, "Flight disabled.");
      } else if (!isFlightEligible(owner)) {
         send(owner, "Flight requires an active flight-capable mode.");
      } else if (getCurrentChakra(owner) <= 0.0) {
         send(owner, "Not enough chakra to fly.");
      } else {
         StatusController.activate(owner, "flight", -1, 0, "flight");
         IceeMenuNetwork.sendStatusVisual(owner, "flight", true, 0);
         enableAbilities(owner);
         send(owner, "Flight enabled.");
      }
   }

   public static void tick(ServerPlayerEntity player) {
      ServerPlayerEntity owner = requirePlayer(player, "flight tick");
      if (!isGameplayMode(owner)) {
         return;
      }

      // A survival or adventure player without the flight status has both flags cleared every
      // tick, without touching StatusController, so flight granted by any other route does not
      // last.
      if (!StatusController.isActive(owner, "flight")) {
         disable(owner, false);
      } else if (!isFlightEligible(owner)) {
         disable(owner, true);
         send(owner, "Flight disabled: mode ended.");
      } else if (getCurrentChakra(owner) <= 0.0) {
         disable(owner, true);
         send(owner, "Flight disabled: chakra depleted.");
      } else {
         // enableAbilities calls func_71016_p only when field_75101_c actually changes, not on
         // every tick.
         enableAbilities(owner);
         if (owner.field_71075_bZ.field_75100_b) {
            drainChakra(owner);
         }
      }
   }

   public static void disable(ServerPlayerEntity player, boolean removeEffect) {
      ServerPlayerEntity owner = requirePlayer(player, "flight disable");
      // Status removal happens before the game-mode check, so in creative or spectator the status
      // and visual are still cleared but the flags are left alone.
      if (removeEffect) {
         StatusController.clear(owner, "flight");
         IceeMenuNetwork.sendStatusVisual(owner, "flight", false, 0);
      }
      if (!isGameplayMode(owner)) {
         return;
      }
      if (owner.field_71075_bZ.field_75101_c || owner.field_71075_bZ.field_75100_b) {
         owner.field_71075_bZ.field_75101_c = false;
         owner.field_71075_bZ.field_75100_b = false;
         owner.func_71016_p();
      }
   }

   public static boolean isFlightEligible(LivingEntity entity) {
      LivingEntity owner = requireLivingEntity(entity, "flight eligibility");
      if (FLIGHT_CAPABLE_STATUS_IDS.length == 0) {
         return false;
      }
      for (String statusId : FLIGHT_CAPABLE_STATUS_IDS) {
         if (StatusController.isActive(owner, statusId)) {
            return true;
         }
      }
      return false;
   }

   private static void enableAbilities(ServerPlayerEntity player) {
      if (!player.field_71075_bZ.field_75101_c) {
         player.field_71075_bZ.field_75101_c = true;
         player.func_71016_p();
      }
   }

   private static boolean isGameplayMode(ServerPlayerEntity player) {
      GameType gameType = player.field_71134_c.func_73081_b();
      return gameType == GameType.SURVIVAL || gameType == GameType.ADVENTURE;
   }

   private static double getCurrentChakra(ServerPlayerEntity player) {
      // Capped at the build's maximum: with a max of 100 and a raw value of 120 this returns 100.
      return Math.min(ShinobiBuildSystem.getMaxChakra(player), JutsuCombatService.getRawChakra(player, "flight"));
   }

   private static void drainChakra(ServerPlayerEntity player) {
      JutsuCombatService.drainPlayerMoveChakraAmount(player, FLIGHT_CHAKRA_PER_TICK, "flight", true);
      // Rechecking right after the drain stops flight in the same tick the pool reaches zero
      // rather than on the next one.
      if (getCurrentChakra(player) <= 0.0) {
         disable(player, true);
      }
   }

   private static void send(ServerPlayerEntity player, String message) {
   }

   /**
    * Null players fail fast with the caller's label, for example "flight tick requires a server
    * player."
    */
   private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String source) {
      if (player == null) {
         throw new IllegalArgumentException(source + " requires a server player.");
      }
      return player;
   }

   private static LivingEntity requireLivingEntity(LivingEntity entity, String source) {
      if (entity == null) {
         throw new IllegalArgumentException(source + " requires a living entity.");
      }
      return entity;
   }
}
