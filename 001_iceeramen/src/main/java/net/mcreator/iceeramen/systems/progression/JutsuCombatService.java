/*
 * Runs the server side of the combat bar: it assigns and clears the eight combat slots, casts from
 * a slot on press and release, and keeps the chakra and cooldown records that casts depend on. A
 * press enters through useSlot or setSlotKeyState and passes a chain of gates: live player, beam
 * clash, spawn protection, silence, lockout, castability, slot type, unlocks and jutsu tree. It
 * then ends an active mode, calls a registered JutsuCastHandler, or runs the Breakthrough channel
 * path. Cooldowns sit in the player's persistent data as one compound per requirement id, holding
 * an absolute expiry tick and a total, and are pruned whenever that root is read. Chakra amounts
 * must be finite and non-negative; they are stored through ShinobiProfile and pushed to the client
 * either at once or through a five-tick throttle.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;

import net.mcreator.iceeramen.systems.integration.EpicFightModeIntegration;
import net.mcreator.iceeramen.systems.jutsu.AburameJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriCurrentJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriSpearJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.DustBeamClashService;
import net.mcreator.iceeramen.systems.jutsu.HyugaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.IburiJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.IceJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ItachiAmaterasuSystem;
import net.mcreator.iceeramen.systems.jutsu.JutsuSoundHelper;
import net.mcreator.iceeramen.systems.jutsu.KaguyaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KirinCastHelper;
import net.mcreator.iceeramen.systems.jutsu.LavaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.jutsu.ScorchJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ShadowCloneJutsuService;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.mcreator.iceeramen.systems.jutsu.TenseiganChakraModeSystem;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.WindReleaseCastHelper;
import net.mcreator.iceeramen.systems.protection.SpawnProtectionSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;

/**
 * A static-only service. The private constructor stops instances, so all state lives in the
 * player's persistent data and in the systems it calls.
 */
public final class JutsuCombatService {
   /**
    * Factor applied to every base move cost before the per-entity build multiplier.
    * getScaledBaseMoveCost writes the same 1.25 inline, so the two values have to change together.
    */
   public static final double GLOBAL_MOVE_CHAKRA_COST_MULTIPLIER = 1.25;
   /**
    * Persistent-data key of the compound that holds one cooldown entry per requirement id. Each
    * entry stores the absolute game tick of expiry under "expires" (a long) and the full duration
    * under "total" (an int).
    */
   private static final String COMBAT_COOLDOWNS_KEY = "iceeramen_combat_cooldowns";
   private static final String COOLDOWN_EXPIRES_KEY = "expires";
   private static final String COOLDOWN_TOTAL_KEY = "total";
   /**
    * Persistent-data key holding the earliest game tick at which the next throttled chakra sync
    * may go out. flushRawChakraSync removes it, so the next throttled call syncs at once.
    */
   private static final String CHAKRA_SYNC_THROTTLE_UNTIL_KEY = "iceeramen_next_chakra_sync_tick";
   /**
    * Minimum gap, in ticks, between two throttled chakra syncs. syncRawChakraThrottled passes the
    * literal 5.
    */
   static final int CHAKRA_SYNC_THROTTLE_TICKS = 5;
   /**
    * NBT tag type ids used to check stored value types: 3 is int, 4 is long and 10 is compound.
    * The type checks below pass these numbers directly.
    */
   private static final int TAG_INT = 3;
   private static final int TAG_LONG = 4;
   private static final int TAG_COMPOUND = 10;

   private JutsuCombatService() {
   }

   /**
    * Checks a requirement and writes it into a combat slot. Gates run in a fixed order, and the
    * first that fails returns false, usually after messaging the player. A blank or unregistered
    * id throws through requireRegisteredRequirement instead of returning false. Slot state and
    * Susanoo, mode or dojutsu state are touched only after every gate has passed, so a rejected
    * assignment leaves the player unchanged.
    */
   public static boolean assignSlot(ServerPlayerEntity player, int slot, String requirementId) {
      requireServerPlayer(player, "Combat slot assignment");
      JutsuRequirement requirement = requireRegisteredRequirement(slot, requirementId);
      if (!TailedBeastModeSystem.canUseLoreAssignedRequirement(player, requirement.getId(), true)) {
         return false;
      } else if (!JutsuRequirementRegistry.isBattleBarAssignable(requirement)) {
         send(player, requirement.getDisplayName() + " is not available for combat-bar assignment yet.");
         return false;
      } else if (!isPlayerCastable(requirement, player, true)) {
         return false;
      } else if (!isSlotCompatible(slot, requirement)) {
         send(player, requirement.getDisplayName() + " belongs in the " + getExpectedSlotLabel(requirement) + " slot.");
         return false;
      } else if (!ShinobiTutorialSystem.canAssignCombatSlot(player, slot, requirement.getId())) {
         return false;
      } else if (!areUseUnlocksDone(player, requirement, true)) {
         return false;
      } else if (!isTreeNodeUnlocked(player, requirement, true)) {
         return false;
      } else {
         // An implemented, non-placeholder requirement with a real slot type must have an
         // executor, checked through JutsuCastRegistry.require before any state changes.
         // Breakthrough is excluded because it runs through useBreakthroughChannelSlot rather than
         // a registered handler.
         if (requiresRegisteredExecutor(requirement)) {
            JutsuCastRegistry.require(requirement.getId());
         }

         // SusanooModeSystem is told about the slot mutation first and gets the incoming id. Slot
         // clears elsewhere pass an empty id at the same point.
         SusanooModeSystem.dismissForSlotMutation(player, slot, requirement.getId());
         // Slot 7 is the mode slot. Assigning a mode there ends every other active mode, but not
         // one whose id matches the requirement being assigned.
         if (slot == 7) {
            clearOtherActiveModes(player, requirement.getId());
         }

         // Slot 8 is the dojutsu slot. All dojutsu are deactivated only when the id actually
         // changes. For example, if slot 8 holds "byakugan" and "byakugan" is assigned again, the
         // equals check is true and the active dojutsu stays on.
         if (slot == 8) {
            String previousDojutsu = ShinobiBuildSystem.getCombatSlot(player, slot);
            if (!requirement.getId().equals(previousDojutsu)) {
               DojutsuStateSystem.deactivateAllDojutsu(player, true);
            }
         }

         // Order matters. Other copies of this id are cleared first, so a requirement sits in at
         // most one slot. The slot is then written and the client sent the new slot state. Last,
         // the slot's cooldown display is filled from any cooldown the requirement already has, so
         // moving a jutsu to another slot keeps its remaining cooldown.
         clearDuplicateAssignments(player, slot, requirement.getId());
         ShinobiBuildSystem.setCombatSlot(player, slot, requirement.getId());
         IceeMenuNetwork.sendCombatSlotsState(player);
         syncRequirementCooldownToSlot(player, slot, requirement);
         ShinobiTutorialSystem.onCombatSlotAssigned(player, slot, requirement.getId());
         send(player, "Assigned " + requirement.getDisplayName() + " to combat slot " + slot + ".");
         IceeMenuSnapshotScheduler.request(player, false, "combat slot assignment");
         return true;
      }
   }

   /**
    * The player-facing clear, gated by the tutorial system and confirmed by chat.
    * clearSlotForProgressionReset below shares the same clear logic but skips the tutorial gate,
    * the message and the snapshot request.
    */
   public static boolean clearSlot(ServerPlayerEntity player, int slot) {
      requireServerPlayer(player, "Combat slot clear");
      if (!ShinobiTutorialSystem.canClearCombatSlot(player, slot)) {
         return false;
      } else {
         clearSlotState(player, slot);
         send(player, "Cleared combat slot " + slot + ".");
         IceeMenuSnapshotScheduler.request(player, false, "combat slot clear");
         return true;
      }
   }

   public static void clearSlotForProgressionReset(ServerPlayerEntity player, int slot) {
      requireServerPlayer(player, "Progression reset combat slot clear");
      clearSlotState(player, slot);
   }

   /**
    * Shared slot clear. It throws on a slot number that ShinobiBuildSystem rejects. Clearing slot
    * 7 ends every active mode and clearing slot 8 deactivates all dojutsu, before the slot is
    * emptied. The client then gets the new slot state and a zeroed cooldown for that slot.
    */
   private static void clearSlotState(ServerPlayerEntity player, int slot) {
      if (!ShinobiBuildSystem.isValidSlot(slot)) {
         throw new IllegalArgumentException("Combat slot clear received invalid slot: " + slot + ".");
      } else {
         SusanooModeSystem.dismissForSlotMutation(player, slot, "");
         if (slot == 7) {
            clearActiveModes(player);
         }

         if (slot == 8) {
            DojutsuStateSystem.deactivateAllDojutsu(player, true);
         }

         ShinobiBuildSystem.clearCombatSlot(player, slot);
         IceeMenuNetwork.sendCombatSlotsState(player);
         IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
      }
   }

   /**
    * Persists the combat-mode flag and mirrors it into the Epic Fight integration. Enabling
    * notifies the tutorial. Disabling clears jutsu burnout, so re-entering combat mode starts with
    * a fresh burnout count. The client then gets the mode state and a menu snapshot request.
    */
   public static void setCombatMode(ServerPlayerEntity player, boolean enabled) {
      requireServerPlayer(player, "Combat mode mutation");
      ShinobiBuildSystem.setCombatMode(player, enabled);
      EpicFightModeIntegration.syncCombatMode(player, enabled);
      if (enabled) {
         ShinobiTutorialSystem.onCombatModeEnabled(player);
      } else {
         JutsuBurnoutSystem.clear(player);
      }

      IceeMenuNetwork.sendCombatModeState(player, enabled);
      IceeMenuSnapshotScheduler.request(player, false, "combat mode mutation");
   }

   /**
    * Reads the persisted flag and sets its opposite through setCombatMode, so the integration
    * sync, tutorial or burnout side effects and client updates all run as for a direct set.
    */
   public static void toggleCombatMode(ServerPlayerEntity player) {
      setCombatMode(player, !ShinobiBuildSystem.isCombatMode(player));
   }

   public static void clearTemporaryCooldowns(ServerPlayerEntity player) {
      requireServerPlayer(player, "Temporary cooldown clear");
      // The existing root is checked before removal, so a malformed root throws here instead of
      // being dropped without notice.
      requireCooldownRootIfPresent(player, "Temporary cooldown clear");
      // Removing the whole root wipes every requirement's cooldown in one step. The next cooldown
      // write rebuilds an empty root through getCooldownRoot.
      player.getPersistentData().func_82580_o("iceeramen_combat_cooldowns");
      JutsuBurnoutSystem.clear(player);

      // Each of slots 1 to 8 is sent a zero cooldown, empty slots included, because the stored
      // cooldowns no longer match any slot display.
      for (int slot = 1; slot <= 8; slot++) {
         IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
      }
   }

   /**
    * Clears only when a cooldown root exists. A player with no stored cooldowns gets no burnout
    * clear and no cooldown packets.
    */
   public static void clearTemporaryCooldownsIfPresent(ServerPlayerEntity player) {
      requireServerPlayer(player, "Temporary cooldown clear-if-present");
      if (requireCooldownRootIfPresent(player, "Temporary cooldown clear-if-present") != null) {
         clearTemporaryCooldowns(player);
      }
   }

   /**
    * Main press path for a slot. endingActiveMode is computed first, because a press that would
    * end a running mode skips the beam clash, silence, lockout and castability gates, which lets a
    * player drop a mode in those states. It returns true only when a mode was ended, or when the
    * handler or Breakthrough channel reports a cast.
    */
   public static boolean useSlot(ServerPlayerEntity player, int slot) {
      requireServerPlayer(player, "Combat slot use");
      if (!isLiveCombatPlayer(player)) {
         return false;
      } else {
         String requirementId = ShinobiBuildSystem.getCombatSlot(player, slot);
         boolean endingActiveMode = isActiveModeDeactivation(player, requirementId);
         if (DustBeamClashService.isParticipant(player) && !endingActiveMode) {
            return false;
         } else if (ShinobiBuildSystem.isNormalSlot(slot) && SpawnProtectionSystem.isJutsuBlocked(player)) {
            return false;
         } else if (CombatControlStatusSystem.isJutsuSilenced(player) && !endingActiveMode && !UchihaJutsuCastHelper.isCrowGenjutsuRequirement(requirementId)) {
            send(player, CombatControlStatusSystem.getSilenceMessage(player));
            CombatControlStatusSystem.spawnSilenceFizzle(player);
            return false;
         } else if (requirementId.isEmpty()) {
            return false;
         } else if (!endingActiveMode && isBlockedByActiveJutsuLockout(player, requirementId)) {
            return false;
         } else {
            // The stored id must still resolve in the registry; an id that no longer does throws
            // IllegalStateException with the slot number, rather than failing without notice.
            JutsuRequirement requirement = requireRegisteredRequirement(slot, requirementId);
            if (!endingActiveMode && !isPlayerCastable(requirement, player, true)) {
               return false;
            } else if (!isSlotCompatible(slot, requirement)) {
               send(player, requirement.getDisplayName() + " no longer matches this combat slot type.");
               return false;
            } else if (endingActiveMode) {
               return endActiveModeToggle(player, requirementId);
            } else if (!JutsuRequirementHelper.canUse(player, requirement.getId(), true)) {
               return false;
            } else if (!isTreeNodeUnlocked(player, requirement, true)) {
               return false;
            } else if (!isBreakthroughRequirement(requirement)) {
               // A non-Breakthrough requirement needs a registered handler. A null handler is
               // reported to the player and returns false here, whereas useModernSlot throws if it
               // is ever given a null handler.
               JutsuCastHandler handler = JutsuCastRegistry.get(requirement.getId());
               if (handler == null) {
                  send(player, requirement.getDisplayName() + " does not have an executable combat handler.");
                  return false;
               } else {
                  return useModernSlot(player, slot, requirement, handler);
               }
            } else {
               return useBreakthroughChannelSlot(player, slot, requirement);
            }
         }
      }
   }

   /**
    * Entry point for both key press and key release. On release, endingActiveMode is false and the
    * gates tied to pressed (spawn protection, silence, lockout, jutsu tree) are skipped. A release
    * therefore still reaches the handler, to end a channel that an earlier press started. Presses
    * are passed on to useSlot or the Breakthrough channel path.
    */
   public static boolean setSlotKeyState(ServerPlayerEntity player, int slot, boolean pressed) {
      requireServerPlayer(player, "Combat slot key state");
      if (!isLiveCombatPlayer(player)) {
         return false;
      } else {
         String requirementId = ShinobiBuildSystem.getCombatSlot(player, slot);
         boolean endingActiveMode = pressed && isActiveModeDeactivation(player, requirementId);
         if (DustBeamClashService.isParticipant(player) && !endingActiveMode) {
            return false;
         } else if (pressed && ShinobiBuildSystem.isNormalSlot(slot) && SpawnProtectionSystem.isJutsuBlocked(player)) {
            return false;
         } else if (requirementId.isEmpty()) {
            return false;
         } else if (pressed && CombatControlStatusSystem.isJutsuSilenced(player) && !endingActiveMode && !UchihaJutsuCastHelper.isCrowGenjutsuRequirement(requirementId)) {
            send(player, CombatControlStatusSystem.getSilenceMessage(player));
            CombatControlStatusSystem.spawnSilenceFizzle(player);
            return false;
         } else {
            // The empty-slot case already returned above, so this lookup either yields a
            // registered requirement or throws for an unregistered id.
            JutsuRequirement requirement = getSlotRequirement(player, slot);
            // pressed is passed as the notify flag, so the placeholder message appears on press
            // only, not again when the key is released.
            if (!endingActiveMode && !isPlayerCastable(requirement, player, pressed)) {
               return false;
            } else if (pressed && !endingActiveMode && isBlockedByActiveJutsuLockout(player, requirement == null ? requirementId : requirement.getId())) {
               return false;
            } else {
               // A handler is looked up only for non-Breakthrough requirements. If one is missing,
               // the slot fails on both press and release, but the player is told only on press.
               JutsuCastHandler modernHandler = requirement != null && !isBreakthroughRequirement(requirement) ? JutsuCastRegistry.get(requirement.getId()) : null;
               if (requirement != null && !isBreakthroughRequirement(requirement) && modernHandler == null) {
                  if (pressed) {
                     send(player, requirement.getDisplayName() + " does not have an executable combat handler.");
                  }

                  return false;
               } else if (!pressed) {
                  if (modernHandler != null) {
                     // Release goes to the handler's onRelease with a fresh context for this slot.
                     // Any channel state therefore has to be found by the handler itself, not
                     // carried over from the press context.
                     return modernHandler.onRelease(new JutsuCastContext(player, slot, requirement));
                  } else if (isBreakthroughRequirement(requirement)) {
                     // Releasing the Breakthrough key stops its channel and sends slot animation
                     // 2. useBreakthroughChannelSlot sends animation 1 when the channel starts.
                     WindReleaseCastHelper.stopBreakthroughChannel(player);
                     IceeMenuNetwork.sendCombatSlotAnimation(player, slot, 2);
                     return true;
                  } else {
                     return false;
                  }
               } else if (!endingActiveMode && !isTreeNodeUnlocked(player, requirement, true)) {
                  return false;
               } else if (modernHandler != null) {
                  // A press with a modern handler goes through useSlot, which repeats its whole
                  // gate chain, including lockout and unlock checks, before calling the handler.
                  return useSlot(player, slot);
               } else if (isBreakthroughRequirement(requirement)) {
                  // A Breakthrough press goes straight to the channel path. That path repeats the
                  // slot-type and canUse checks, since this route has not run canUse.
                  return useBreakthroughChannelSlot(player, slot, requirement);
               } else {
                  return useSlot(player, slot);
               }
            }
         }
      }
   }

   /**
    * Spends the scaled move cost all at once or not at all, and syncs the client immediately. A
    * zero base cost returns true without reading chakra.
    */
   public static boolean spendModernChakra(ServerPlayerEntity player, double baseCost) {
      return spendModernChakraInternal(player, baseCost, "modern jutsu chakra spend", false);
   }

   /**
    * Same spend, but the client sync goes through the five-tick throttle. A null or empty sourceId
    * is replaced with the default label, which also names the source in any validation error.
    */
   public static boolean spendModernChakraThrottled(ServerPlayerEntity player, double baseCost, String sourceId) {
      return spendModernChakraInternal(player, baseCost, sourceId != null && !sourceId.isEmpty() ? sourceId : "modern jutsu chakra spend", true);
   }

   /**
    * Validates the base cost, then scales it through getEffectiveMoveChakraCost. If stored chakra
    * is below the cost, nothing changes and the result is false. For example, with base 8 and a
    * build multiplier of 1.0 the cost is 8 × 1.25 = 10: with 12 stored, 2 remain and the result is
    * true; with 9 stored it is false.
    */
   private static boolean spendModernChakraInternal(ServerPlayerEntity player, double baseCost, String sourceId, boolean throttledSync) {
      if (player == null) {
         throw new IllegalArgumentException("Modern jutsu chakra spend requires a server player.");
      } else {
         validateChakraAmount(baseCost, sourceId);
         if (baseCost == 0.0) {
            return true;
         } else {
            double cost = getEffectiveMoveChakraCost(player, baseCost);
            double currentChakra = getRawChakra(player, sourceId);
            if (currentChakra < cost) {
               return false;
            } else {
               // The clamp at zero covers rounding only, since the branch above already ensured
               // currentChakra is at least cost.
               setStoredChakra(player, Math.max(0.0, currentChakra - cost), sourceId);
               if (throttledSync) {
                  syncRawChakraThrottled(player, sourceId);
               } else {
                  syncRawChakra(player, sourceId);
               }

               return true;
            }
         }
      }
   }

   /**
    * Applies the global 1.25 factor and checks both input and output. A finite but huge base that
    * overflows to infinity is rejected by the second check. For example, base 20 gives 25.
    */
   public static double getScaledBaseMoveCost(double baseCost) {
      validateChakraAmount(baseCost, "move base cost");
      double scaledCost = baseCost * 1.25;
      validateChakraAmount(scaledCost, "scaled move base cost");
      return scaledCost;
   }

   /**
    * Multiplies the scaled base by the entity's build cost multiplier and checks the product, so a
    * negative or non-finite multiplier throws instead of producing a cost. For example, base 20
    * with multiplier 0.8 gives 25 × 0.8 = 20.
    */
   public static double getEffectiveMoveChakraCost(Entity entity, double baseCost) {
      if (entity == null) {
         throw new IllegalArgumentException("Effective move chakra cost requires an entity.");
      } else {
         double effectiveCost = getScaledBaseMoveCost(baseCost) * ShinobiBuildSystem.getChakraCostMultiplier(entity);
         validateChakraAmount(effectiveCost, "effective move cost");
         return effectiveCost;
      }
   }

   /**
    * Affordability check at the same effective cost that spendMoveChakra and the modern spends
    * deduct.
    */
   public static boolean hasMoveChakra(Entity entity, double baseCost, String sourceId) {
      return hasRawChakra(entity, getEffectiveMoveChakraCost(entity, baseCost), sourceId);
   }

   /**
    * Works for any entity, not just server players. It is all or nothing and always syncs
    * immediately.
    */
   public static boolean spendMoveChakra(Entity entity, double baseCost, String sourceId) {
      return spendRawChakra(entity, getEffectiveMoveChakraCost(entity, baseCost), sourceId);
   }

   /**
    * Non-players are never drained and get 0. For players, the effective cost is drained partially
    * if needed, and the amount actually removed is returned.
    */
   public static double drainPlayerMoveChakraAmount(LivingEntity entity, double baseCost, String sourceId, boolean sync) {
      if (!(entity instanceof PlayerEntity)) {
         return 0.0;
      } else {
         return drainPlayerRawChakraAmount(entity, getEffectiveMoveChakraCost(entity, baseCost), sourceId, sync);
      }
   }

   /**
    * A null or empty source label is replaced before the read, so ShinobiProfile always gets a
    * named source.
    */
   public static double getRawChakra(Entity entity, String sourceId) {
      return ShinobiProfile.getCurrentChakra(entity, sourceId != null && !sourceId.isEmpty() ? sourceId : "chakra operation");
   }

   /**
    * Uses greater-or-equal, so chakra exactly equal to the amount counts as enough.
    */
   public static boolean hasRawChakra(Entity entity, double amount, String sourceId) {
      validateChakraAmount(amount, sourceId);
      return getRawChakra(entity, sourceId) >= amount;
   }

   /**
    * Unscaled, all-or-nothing spend: if stored chakra is short, nothing changes and the result is
    * false. A zero amount returns true without reading or syncing.
    */
   public static boolean spendRawChakra(Entity entity, double amount, String sourceId) {
      validateChakraAmount(amount, sourceId);
      if (amount == 0.0) {
         return true;
      } else {
         double currentChakra = getRawChakra(entity, sourceId);
         if (currentChakra < amount) {
            return false;
         } else {
            setStoredChakra(entity, Math.max(0.0, currentChakra - amount), sourceId);
            syncRawChakra(entity, sourceId);
            return true;
         }
      }
   }

   /**
    * Always false for non-players, even when the amount is zero.
    */
   public static boolean hasPlayerRawChakra(LivingEntity entity, double amount, String sourceId) {
      return !(entity instanceof PlayerEntity) ? false : hasRawChakra(entity, amount, sourceId);
   }

   /**
    * Unlike spendRawChakra, this succeeds for any player, whatever their chakra: it drains
    * whatever exists, down to zero. For example, with 3 stored, draining 5 leaves 0 and returns
    * true.
    */
   public static boolean drainPlayerRawChakra(LivingEntity entity, double amount, String sourceId) {
      if (!(entity instanceof PlayerEntity)) {
         return false;
      } else {
         validateChakraAmount(amount, sourceId);
         if (amount == 0.0) {
            return true;
         } else {
            drainPlayerRawChakraAmount(entity, amount, sourceId);
            return true;
         }
      }
   }

   public static double drainPlayerRawChakraAmount(LivingEntity entity, double amount, String sourceId) {
      return drainPlayerRawChakraAmount(entity, amount, sourceId, true);
   }

   /**
    * Returns the amount actually removed, measured by reading chakra again after the write. For
    * example, with 3 stored and 5 requested, 3 is returned. A negative stored value counts as 0.
    * With sync false, no client update is sent by this call.
    */
   public static double drainPlayerRawChakraAmount(LivingEntity entity, double amount, String sourceId, boolean sync) {
      if (!(entity instanceof PlayerEntity)) {
         return 0.0;
      } else {
         validateChakraAmount(amount, sourceId);
         if (amount == 0.0) {
            return 0.0;
         } else {
            double before = Math.max(0.0, getRawChakra(entity, sourceId));
            setStoredChakra(entity, Math.max(0.0, before - amount), sourceId);
            if (sync) {
               syncRawChakra(entity, sourceId);
            }

            return Math.max(0.0, before - getRawChakra(entity, sourceId));
         }
      }
   }

   /**
    * Server players get a self-chakra sync. Any other entity goes through
    * ProgressionSystem.syncProfile. A blank source is replaced with "chakra sync".
    */
   public static void syncRawChakra(Entity entity, String sourceId) {
      String source = sourceId != null && !sourceId.isEmpty() ? sourceId : "chakra sync";
      if (entity instanceof ServerPlayerEntity) {
         ShinobiProfileSyncService.syncSelfChakra((ServerPlayerEntity)entity, source);
      } else {
         ProgressionSystem.syncProfile(entity, source);
      }
   }

   public static void syncRawChakraThrottled(ServerPlayerEntity player, String sourceId) {
      requireServerPlayer(player, "Throttled chakra sync");
      String source = sourceId != null && !sourceId.isEmpty() ? sourceId : "chakra sync";
      // A missing world counts as tick 0, so the throttle still works, but against a fixed time.
      long now = player.field_70170_p == null ? 0L : player.field_70170_p.func_82737_E();
      // The chakra value is already written before this call, so a skipped sync loses no data. A
      // later sync or flushRawChakraSync carries the current value. For example, a sync at tick
      // 100 stores 105: calls at ticks 101 to 104 are skipped, and the call at 105 syncs.
      if (markChakraSyncDue(player.getPersistentData(), now, 5)) {
         syncRawChakra(player, source);
      }
   }

   /**
    * Removing the marker before syncing means the next throttled call is also due at once, instead
    * of waiting out the old window.
    */
   public static void flushRawChakraSync(ServerPlayerEntity player, String sourceId) {
      requireServerPlayer(player, "Chakra sync flush");
      player.getPersistentData().func_82580_o("iceeramen_next_chakra_sync_tick");
      syncRawChakra(player, sourceId);
   }

   /**
    * Decides whether a throttled sync is due and, if so, books the next window. The interval is
    * raised to at least 1. A missing marker, or one that is not a long, counts as Long.MIN_VALUE,
    * so the first call is always due. Throws on null data.
    */
   static boolean markChakraSyncDue(CompoundNBT data, long now, int intervalTicks) {
      if (data == null) {
         throw new IllegalArgumentException("Chakra sync throttle requires persistent data.");
      } else {
         int interval = Math.max(1, intervalTicks);
         long nextAllowedTick = data.func_150297_b("iceeramen_next_chakra_sync_tick", 4) ? data.func_74763_f("iceeramen_next_chakra_sync_tick") : Long.MIN_VALUE;
         if (now < nextAllowedTick) {
            return false;
         } else {
            data.func_74772_a("iceeramen_next_chakra_sync_tick", now + interval);
            return true;
         }
      }
   }

   /**
    * Restores up to the player's build maximum and returns the chakra gained. A null player
    * throws.
    */
   public static double restorePlayerRawChakra(ServerPlayerEntity player, double amount, String sourceId) {
      if (player == null) {
         throw new IllegalArgumentException("Player chakra restore requires a server player.");
      } else {
         return restoreRawChakra(player, amount, ShinobiBuildSystem.getMaxChakra(player), sourceId);
      }
   }

   /**
    * Sets chakra to the build maximum and returns the signed change. If stored chakra was above
    * the maximum, the result is negative: for example, 120 stored with a maximum of 100 returns
    * -20.
    */
   public static double refillPlayerRawChakra(ServerPlayerEntity player, String sourceId) {
      if (player == null) {
         throw new IllegalArgumentException("Player chakra refill requires a server player.");
      } else {
         return setRawChakra(player, ShinobiBuildSystem.getMaxChakra(player), ShinobiBuildSystem.getMaxChakra(player), sourceId);
      }
   }

   /**
    * Writes min(amount, maxChakra). No lower clamp is needed because amount is already checked to
    * be non-negative. Always syncs and returns next minus before, which can be negative.
    */
   public static double setRawChakra(Entity entity, double amount, double maxChakra, String sourceId) {
      validateChakraAmount(amount, sourceId);
      validateChakraAmount(maxChakra, sourceId);
      double before = Math.max(0.0, getRawChakra(entity, sourceId));
      double next = Math.min(maxChakra, amount);
      setStoredChakra(entity, next, sourceId);
      syncRawChakra(entity, sourceId);
      return next - before;
   }

   public static double restoreRawChakra(Entity entity, double amount, double maxChakra, String sourceId) {
      return restoreRawChakra(entity, amount, maxChakra, sourceId, true);
   }

   /**
    * Adds the amount and caps the result at maxChakra. The return value is clamped at zero, so if
    * stored chakra was already above the cap it is lowered to the cap but 0 is returned. For
    * example, 90 stored, cap 100, amount 25 stores 100 and returns 10. But 120 stored, cap 100,
    * amount 5 stores 100 and returns 0.
    */
   public static double restoreRawChakra(Entity entity, double amount, double maxChakra, String sourceId, boolean sync) {
      validateChakraAmount(amount, sourceId);
      validateChakraAmount(maxChakra, sourceId);
      if (amount == 0.0) {
         return 0.0;
      } else {
         double before = Math.max(0.0, getRawChakra(entity, sourceId));
         double next = Math.min(maxChakra, before + amount);
         setStoredChakra(entity, next, sourceId);
         if (sync) {
            syncRawChakra(entity, sourceId);
         }

         return Math.max(0.0, next - before);
      }
   }

   /**
    * Writes a build-scaled cooldown for the requirement. When cooldowns are turned off by game
    * rule, any stored cooldown is removed instead. Negative base ticks count as 0. A scaled result
    * of 0 clears the cooldown, and a positive one is stored with total equal to remaining. A slot
    * of 0 or less updates storage but sends no slot display.
    */
   public static void setModernCooldown(ServerPlayerEntity player, int slot, JutsuRequirement requirement, int baseTicks) {
      requireServerPlayer(player, "Modern jutsu cooldown");
      requireJutsuRequirement(requirement, "Modern jutsu cooldown");
      if (JutsuCooldownGameRules.areJutsuCooldownsDisabled(player)) {
         clearRequirementCooldown(player, requirement);
         if (slot > 0) {
            IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
         }
      } else {
         int scaled = ShinobiBuildSystem.scaleCooldownTicks(player, requirement, Math.max(0, baseTicks));
         if (scaled > 0) {
            setRequirementCooldown(player, requirement, scaled, scaled);
            if (slot > 0) {
               IceeMenuNetwork.sendCombatCooldown(player, slot, scaled, scaled);
            }
         } else {
            clearRequirementCooldown(player, requirement);
            if (slot > 0) {
               IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
            }
         }
      }
   }

   /**
    * Same as setModernCooldown, but the tick count skips build scaling. The game-rule override and
    * the clear-on-zero rule still apply.
    */
   public static void setModernCooldownFixed(ServerPlayerEntity player, int slot, JutsuRequirement requirement, int ticks) {
      requireServerPlayer(player, "Fixed modern jutsu cooldown");
      requireJutsuRequirement(requirement, "Fixed modern jutsu cooldown");
      if (JutsuCooldownGameRules.areJutsuCooldownsDisabled(player)) {
         clearRequirementCooldown(player, requirement);
         if (slot > 0) {
            IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
         }
      } else {
         int fixed = Math.max(0, ticks);
         if (fixed > 0) {
            setRequirementCooldown(player, requirement, fixed, fixed);
            if (slot > 0) {
               IceeMenuNetwork.sendCombatCooldown(player, slot, fixed, fixed);
            }
         } else {
            clearRequirementCooldown(player, requirement);
            if (slot > 0) {
               IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
            }
         }
      }
   }

   /**
    * Resolves the requirement (throws on a blank or unknown id), applies its scaled cooldown, then
    * flushes the chakra sync. Any throttled spends during the channel thereby reach the client
    * when it ends.
    */
   public static void finishModernChannel(ServerPlayerEntity player, String requirementId, int slot, int baseCooldownTicks) {
      requireServerPlayer(player, "Modern jutsu channel finish");
      JutsuRequirement requirement = requireRegisteredRequirement(slot, requirementId);
      setModernCooldown(player, slot, requirement, baseCooldownTicks);
      flushRawChakraSync(player, "modern jutsu channel finish");
   }

   /**
    * Removes the cooldown entries for six fixed tailed beast ids straight from the root, without
    * the sanitize step that other reads go through. It also clears an active lockout if that
    * lockout belongs to a tailed beast requirement.
    */
   public static void clearTailedBeastCombatState(ServerPlayerEntity player) {
      requireServerPlayer(player, "Tailed Beast combat-state clear");
      CompoundNBT persistent = player.getPersistentData();
      if (persistent.func_150297_b("iceeramen_combat_cooldowns", 10)) {
         CompoundNBT cooldowns = persistent.func_74775_l("iceeramen_combat_cooldowns");

         for (String requirementId : new String[] {
            "tailed_beast_stage_1",
            "tailed_beast_stage_2",
            "tailed_beast_stage_3",
            "tailed_beast_mode",
            "tailed_beast_chakra_mode",
            "tailed_beast_chakra_mode_2"
         }) {
            cooldowns.func_82580_o(requirementId);
         }
      }

      String activeLockout = JutsuLockoutSystem.getActiveLockoutRequirement(player);
      if (TailedBeastModeSystem.isTailedBeastRequirement(activeLockout)) {
         JutsuLockoutSystem.clearJutsuLockout(player, activeLockout);
      }

      // Zeroes the display of every slot holding a tailed beast requirement. Slot 7, the mode
      // slot, is then zeroed unconditionally, even if it holds something else.
      for (int slot = 1; slot <= 8; slot++) {
         if (TailedBeastModeSystem.isTailedBeastRequirement(ShinobiBuildSystem.getCombatSlot(player, slot))) {
            IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
         }
      }

      IceeMenuNetwork.sendCombatCooldown(player, 7, 0, 0);
   }

   /**
    * Stops channels, then ends all modes. The interrupt step returns early for beam clash
    * participants, but modes are still cleared for them.
    */
   public static void cancelActiveModernChannels(ServerPlayerEntity player) {
      requireServerPlayer(player, "Modern jutsu channel cancel");
      interruptActiveModernChannels(player);
      clearActiveModes(player);
   }

   public static void interruptActiveModernChannels(ServerPlayerEntity player) {
      requireServerPlayer(player, "Modern jutsu channel interrupt");
      // A player in a dust beam clash keeps every channel running. None of the stops below run.
      if (DustBeamClashService.isParticipant(player)) {
         return;
      }
      WindReleaseCastHelper.stopBreakthroughChannel(player);
      HyugaJutsuCastHelper.stopAirPalmStance(player);
      KekkeiJutsuCastHelper.stopAllActiveChannels(player);
      IceJutsuCastHelper.stopAllActiveIce(player);
      AburameJutsuCastHelper.stopKikaichuSwarm(player);
      KaguyaJutsuCastHelper.stopFingerBullets(player);
      UzumakiJutsuCastHelper.forceEndRasengan(player);
      UzumakiJutsuCastHelper.forceEndHealBite(player);
      UzumakiJutsuCastHelper.forceEndUzumakiChains(player);
      ChidoriJutsuCastHelper.forceEndChidori(player);
      ChidoriCurrentJutsuCastHelper.forceEndCurrent(player);
      ChidoriSpearJutsuCastHelper.forceEndSpear(player);
      KirinCastHelper.forceEndKirin(player);
      ItachiAmaterasuSystem.forceStopPlayer(player);
      UzumakiJutsuCastHelper.forceEndShadowClones(player);
      ScorchJutsuCastHelper.stopAllActiveScorch(player);
      LavaJutsuCastHelper.stopAllActiveLava(player);
   }

   /**
    * Ends the smoke form, Kaguya, tailed beast, sage and Tenseigan modes through their own
    * systems. Each is told which requirement id to leave running. Susanoo is not in this list; it
    * is ended through slot-mutation dismissal and its own toggle.
    */
   public static void clearOtherActiveModes(ServerPlayerEntity player, String allowedRequirementId) {
      requireServerPlayer(player, "Active mode clear");
      IburiJutsuCastHelper.forceEndSmokeFormUnless(player, allowedRequirementId);
      KaguyaJutsuCastHelper.forceEndKaguyaModeUnless(player, allowedRequirementId);
      TailedBeastModeSystem.forceEndUnless(player, allowedRequirementId);
      SageModeSystem.forceEndUnless(player, allowedRequirementId);
      TenseiganChakraModeSystem.forceEndUnless(player, allowedRequirementId);
   }

   public static void clearActiveModes(ServerPlayerEntity player) {
      clearOtherActiveModes(player, "");
   }

   /**
    * Only jutsu-type requirements in slots accepted by JutsuBurnoutSystem.shouldTrackSlot are
    * burnout-gated. All others pass.
    */
   private static boolean passBurnoutGate(ServerPlayerEntity player, int slot, JutsuRequirement requirement) {
      return !tracksBurnout(slot, requirement) ? true : JutsuBurnoutSystem.tryBeginCast(player, slot);
   }

   private static void recordBurnoutSuccess(ServerPlayerEntity player, int slot, JutsuRequirement requirement) {
      if (tracksBurnout(slot, requirement)) {
         JutsuBurnoutSystem.recordSuccessfulCast(player, slot);
      }
   }

   /**
    * Mode and dojutsu requirements are never tracked, whichever slot they sit in.
    */
   private static boolean tracksBurnout(int slot, JutsuRequirement requirement) {
      return requirement != null && "jutsu".equals(requirement.getSlotType()) && JutsuBurnoutSystem.shouldTrackSlot(slot);
   }

   /**
    * The shadow clone requirement skips burnout gating and success recording in useModernSlot.
    */
   private static boolean isShadowCloneRequirement(JutsuRequirement requirement) {
      return requirement != null && "naruto_uzumaki_multi_shadow_clone".equals(requirement.getId());
   }

   /**
    * Runs a handler-backed cast. If the shadow clone requirement already has active clones, the
    * press is sent to the clones: the stored cooldown and burnout are ignored, and no generic
    * sound plays. Otherwise, a stored cooldown blocks the cast and is redisplayed, then the
    * burnout gate and input-stack guard run before onPress. This method writes no cooldown after a
    * successful press, whereas useBreakthroughChannelSlot does.
    */
   private static boolean useModernSlot(ServerPlayerEntity player, int slot, JutsuRequirement requirement, JutsuCastHandler handler) {
      if (requirement != null && handler != null) {
         if ("naruto_uzumaki_multi_shadow_clone".equals(requirement.getId()) && ShadowCloneJutsuService.hasActiveClones(player)) {
            int commandCooldown = ShadowCloneJutsuService.getCommandCooldownRemainingTicks(player);
            // The clone command cooldown blocks only when mature clones exist. The slot display
            // uses 200 ticks as the total.
            if (commandCooldown > 0 && ShadowCloneJutsuService.hasMatureClones(player)) {
               IceeMenuNetwork.sendCombatCooldown(player, slot, commandCooldown, 200);
               send(player, "Shadow clone command is still on cooldown.");
               return false;
            } else if (!JutsuLockoutSystem.passInputStackGuard(player, true)) {
               return false;
            } else {
               // The guard is checked with notify true and then started before the handler runs,
               // so the handler always runs with the guard already active.
               JutsuLockoutSystem.startInputStackGuard(player);
               JutsuCastContext context = new JutsuCastContext(player, slot, requirement);
               boolean invoked = handler.onPress(context);
               // A handler can mark its context to suppress the generic failure message, for
               // example when it has already told the player why the cast failed.
               if (!invoked && !context.shouldSuppressFailureMessage()) {
                  send(player, "Could not cast " + requirement.getDisplayName() + ".");
               }

               return invoked;
            }
         } else {
            CooldownSnapshot requirementCooldown = readRequirementCooldown(player, requirement);
            if (requirementCooldown.remainingTicks > 0) {
               IceeMenuNetwork.sendCombatCooldown(player, slot, requirementCooldown.remainingTicks, requirementCooldown.totalTicks);
               return false;
            } else {
               boolean shadowClone = isShadowCloneRequirement(requirement);
               if (!shadowClone && !passBurnoutGate(player, slot, requirement)) {
                  return false;
               } else if (!JutsuLockoutSystem.passInputStackGuard(player, true)) {
                  return false;
               } else {
                  JutsuLockoutSystem.startInputStackGuard(player);
                  JutsuCastContext context = new JutsuCastContext(player, slot, requirement);
                  boolean invoked = handler.onPress(context);
                  if (!invoked && !context.shouldSuppressFailureMessage()) {
                     send(player, "Could not cast " + requirement.getDisplayName() + ".");
                  }

                  // The generic sound and burnout success are recorded only after the handler
                  // reports a cast. A failed onPress leaves the burnout count as tryBeginCast left
                  // it.
                  if (invoked) {
                     playGenericCastSoundIfNeeded(player, requirement);
                     if (!shadowClone) {
                        recordBurnoutSuccess(player, slot, requirement);
                     }
                  }

                  return invoked;
               }
            }
         }
      } else {
         throw new IllegalStateException("Combat slot " + slot + " is missing a registered jutsu executor.");
      }
   }

   /**
    * Breakthrough channel start. The slot-type and canUse checks repeat here because
    * setSlotKeyState reaches this method without canUse. On success it writes the requirement's
    * own cooldown, plays the generic sound unless it is suppressed, sends slot animation 1 and
    * records burnout.
    */
   private static boolean useBreakthroughChannelSlot(ServerPlayerEntity player, int slot, JutsuRequirement requirement) {
      if (requirement == null) {
         throw new IllegalStateException("Combat slot " + slot + " is missing the Breakthrough jutsu requirement.");
      } else if (!isSlotCompatible(slot, requirement)) {
         send(player, requirement.getDisplayName() + " no longer matches this combat slot type.");
         return false;
      } else if (!JutsuRequirementHelper.canUse(player, requirement.getId(), true)) {
         return false;
      } else {
         CooldownSnapshot requirementCooldown = readRequirementCooldown(player, requirement);
         if (requirementCooldown.remainingTicks > 0) {
            IceeMenuNetwork.sendCombatCooldown(player, slot, requirementCooldown.remainingTicks, requirementCooldown.totalTicks);
            return false;
         } else if (!passBurnoutGate(player, slot, requirement)) {
            return false;
         } else if (!JutsuLockoutSystem.passInputStackGuard(player, true)) {
            return false;
         } else {
            JutsuLockoutSystem.startInputStackGuard(player);
            boolean invoked = WindReleaseCastHelper.castBreakthroughCombatBar(player);
            if (!invoked) {
               send(player, "Could not cast " + requirement.getDisplayName() + ".");
            }

            if (invoked) {
               setModernCooldown(player, slot, requirement, requirement.getCooldownTicks());
               playGenericCastSoundIfNeeded(player, requirement);
               IceeMenuNetwork.sendCombatSlotAnimation(player, slot, 1);
               recordBurnoutSuccess(player, slot, requirement);
            }

            return invoked;
         }
      }
   }

   /**
    * Returns null for an empty slot. Otherwise it returns the registered requirement or throws.
    */
   private static JutsuRequirement getSlotRequirement(ServerPlayerEntity player, int slot) {
      requireServerPlayer(player, "Combat slot requirement lookup");
      String requirementId = ShinobiBuildSystem.getCombatSlot(player, slot);
      return requirementId.isEmpty() ? null : requireRegisteredRequirement(slot, requirementId);
   }

   /**
    * A blank id throws IllegalArgumentException and an id missing from the registry throws
    * IllegalStateException. Both messages include the slot number.
    */
   private static JutsuRequirement requireRegisteredRequirement(int slot, String requirementId) {
      if (requirementId != null && !requirementId.isEmpty()) {
         JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
         if (requirement == null) {
            throw new IllegalStateException("Combat slot " + slot + " points to unregistered jutsu requirement id: " + requirementId);
         } else {
            return requirement;
         }
      } else {
         throw new IllegalArgumentException("Missing jutsu requirement id for combat slot " + slot + ".");
      }
   }

   private static boolean isBlockedByActiveJutsuLockout(ServerPlayerEntity player, String requirementId) {
      // Rock Armor cannot be recast while it is active, whatever the lockout state.
      if ("earth_release_rock_armor".equals(requirementId) && RockArmorSystem.isActive(player)) {
         send(player, "Rock Armor is already active.");
         return true;
      } else {
         String activeRequirement = JutsuLockoutSystem.getActiveLockoutRequirement(player);
         if (activeRequirement.isEmpty()) {
            return false;
         } else if ("ice_demonic_ice_mirrors".equals(activeRequirement) && !IceJutsuCastHelper.hasActiveDemonicIceMirrors(player)) {
            JutsuLockoutSystem.clearJutsuLockout(player, activeRequirement);
            return false;
         } else if (!JutsuLockoutSystem.blocksJutsu(player, requirementId)) {
            return false;
         } else {
            JutsuLockoutSystem.sendActiveLockoutMessage(player);
            return true;
         }
      }
   }

   /**
    * Pressing the stage 1 tailed beast requirement while tailed beast mode is active counts as a
    * request to end it.
    */
   private static boolean isTailedBeastCloakDeactivation(ServerPlayerEntity player, String requirementId) {
      return "tailed_beast_stage_1".equals(requirementId) && TailedBeastModeSystem.isActive(player);
   }

   /**
    * A press ends a mode in four cases: stage 1 tailed beast while active, Sage mode's own check,
    * Tenseigan chakra mode while active, or Susanoo's next-press dismissal check.
    */
   private static boolean isActiveModeDeactivation(ServerPlayerEntity player, String requirementId) {
      return isTailedBeastCloakDeactivation(player, requirementId)
         || SageModeSystem.isActiveMode(player, requirementId)
         || "tenseigan_chakra_mode".equals(requirementId) && TenseiganChakraModeSystem.isActive(player)
         || SusanooModeSystem.isNextPressDismissal(player, requirementId);
   }

   /**
    * Tests the cases in the same order as isActiveModeDeactivation and ends the first match.
    * Returns false if none applies.
    */
   private static boolean endActiveModeToggle(ServerPlayerEntity player, String requirementId) {
      if (isTailedBeastCloakDeactivation(player, requirementId)) {
         return TailedBeastModeSystem.endActiveMode(player, true);
      } else if (SageModeSystem.isActiveMode(player, requirementId)) {
         return SageModeSystem.endActiveMode(player, true);
      } else if ("tenseigan_chakra_mode".equals(requirementId) && TenseiganChakraModeSystem.isActive(player)) {
         return TenseiganChakraModeSystem.endActiveMode(player, true);
      } else {
         return SusanooModeSystem.isNextPressDismissal(player, requirementId) ? SusanooModeSystem.endActiveMode(player, true) : false;
      }
   }

   private static boolean isBreakthroughRequirement(JutsuRequirement requirement) {
      return requirement != null && "wind_release_breakthrough".equals(requirement.getId());
   }

   /**
    * Throws IllegalArgumentException that names the caller's source label, so failures show which
    * operation received the null player.
    */
   private static void requireServerPlayer(ServerPlayerEntity player, String source) {
      if (player == null) {
         throw new IllegalArgumentException(source + " requires a server player.");
      }
   }

   /**
    * Refuses a null player or one with no world; the remaining checks read world and entity flags.
    * Failing returns false instead of throwing, so input from an unusable player is dropped
    * without notice.
    */
   private static boolean isLiveCombatPlayer(ServerPlayerEntity player) {
      return player != null && player.field_70170_p != null && !player.field_70170_p.field_72995_K && player.func_70089_S() && !player.field_70128_L;
   }

   private static void requireJutsuRequirement(JutsuRequirement requirement, String source) {
      if (requirement == null) {
         throw new IllegalArgumentException(source + " requires a jutsu requirement.");
      }
   }

   /**
    * Rejects both a null and an empty requirement id, after the null-requirement check.
    */
   private static void requireRequirementId(JutsuRequirement requirement, String source) {
      requireJutsuRequirement(requirement, source);
      if (requirement.getId() == null || requirement.getId().isEmpty()) {
         throw new IllegalArgumentException(source + " requires a jutsu requirement id.");
      }
   }

   /**
    * Plays the shared jutsu cast sound only for requirements that are not in the suppression list
    * below.
    */
   private static void playGenericCastSoundIfNeeded(ServerPlayerEntity player, JutsuRequirement requirement) {
      if (requirement != null && !suppressesGenericCastSound(requirement.getId())) {
         JutsuSoundHelper.playGenericJutsuCast(player);
      }
   }

   /**
    * Requirements listed here, plus any id UchihaJutsuCastHelper treats as a base Sharingan
    * requirement, get no shared cast sound after a successful cast. Adding an id here removes only
    * that shared sound.
    */
   private static boolean suppressesGenericCastSound(String requirementId) {
      return "byakugan".equals(requirementId)
         || "hyuga_byakugan_activate".equals(requirementId)
         || "rinnegan_universal_pull".equals(requirementId)
         || "rinnegan_almighty_push".equals(requirementId)
         || "sasuke_uchiha_chidori".equals(requirementId)
         || "sasuke_uchiha_chidori_current".equals(requirementId)
         || "sasuke_uchiha_chidori_spear".equals(requirementId)
         || "sasuke_uchiha_kirin".equals(requirementId)
         || UchihaJutsuCastHelper.isBaseSharinganRequirement(requirementId)
         || "naruto_uzumaki_rasengan".equals(requirementId)
         || "fire_phoenix_flower".equals(requirementId)
         || "fire_great_fireball".equals(requirementId)
         || "fire_destroyer_flame".equals(requirementId)
         || "asuma_saru_flint_yagura".equals(requirementId)
         || "asuma_saru_ash_pile_burning".equals(requirementId)
         || "earth_release_earth_spikes".equals(requirementId)
         || "lightning_release_lightning_ball".equals(requirementId)
         || "lightning_release_static_force".equals(requirementId)
         || "water_release_shark_bullet".equals(requirementId)
         || "water_release_water_dragon".equals(requirementId)
         || "wind_release_vacuum_wave".equals(requirementId)
         || "wind_release_breakthrough".equals(requirementId)
         || "storm_release_laser_circus".equals(requirementId)
         || "storm_release_black_hunting".equals(requirementId)
         || "mud_release_bedrock_coffin".equals(requirementId)
         || "mud_release_mudslide".equals(requirementId)
         || "clay_release_c1_birds".equals(requirementId)
         || "clay_release_c1_spiders".equals(requirementId)
         || "clay_release_c2_dragon".equals(requirementId)
         || "chinoike_blood_dragon".equals(requirementId)
         || "chinoike_exploding_human".equals(requirementId)
         || "crystal_release_shuriken_wild_dance".equals(requirementId)
         || "crystal_release_crimson_fruit".equals(requirementId)
         || "black_lightning_thunder_cloud_inner_wave".equals(requirementId)
         || "black_lightning_lightning_bolt".equals(requirementId)
         || "itachi_amatersu_fireball".equals(requirementId)
         || "sasuke_uchiha_amatersu_fireball".equals(requirementId)
         || "itachi_shackling_stakes".equals(requirementId)
         || "sasuke_uchiha_flame_control".equals(requirementId)
         || "obito_kamui".equals(requirementId)
         || "hatake_kamui".equals(requirementId)
         || "s_06_p_naruto_six_path_cycle".equals(requirementId)
         || "s_06_p_obito_truth_seeking_blast".equals(requirementId)
         || "s_06_p_obito_truth_seeking_shield".equals(requirementId)
         || "tsuchigumo_fury".equals(requirementId)
         || "tsuchigumo_creation_of_heaven_and_earth".equals(requirementId)
         || "kaguya_otsutsuki_ash_killing_bone".equals(requirementId)
         || "kaguya_otsutsuki_yomotsu_hirasaka".equals(requirementId)
         || "kaguya_otsutsuki_rabbit_hair_needle".equals(requirementId)
         || "nara_shadow_possession".equals(requirementId)
         || "nara_shadow_strangle".equals(requirementId);
   }

   /**
    * Walks the use unlocks in order and stops at the first one the player lacks, naming its label
    * when notify is set. A requirement with no use unlocks passes. A malformed unlock entry throws
    * instead of failing quietly.
    */
   private static boolean areUseUnlocksDone(ServerPlayerEntity player, JutsuRequirement requirement, boolean notify) {
      requireServerPlayer(player, "Jutsu unlock check");
      requireJutsuRequirement(requirement, "Jutsu unlock check");

      for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
         String unlockId = requireUseUnlockId(unlock, requirement);
         if (!ShinobiUnlockService.hasUnlock(player, unlockId)) {
            if (notify) {
               send(player, requirement.getDisplayName() + " requires " + JutsuRequirementHelper.getCleanUnlockLabel(unlock) + ".");
            }

            return false;
         }
      }

      return true;
   }

   /**
    * A null unlock entry throws IllegalStateException naming the requirement. The id is checked by
    * ShinobiProfile.validateId before use.
    */
   private static String requireUseUnlockId(JutsuRequirement.UnlockRequirement unlock, JutsuRequirement requirement) {
      if (unlock == null) {
         throw new IllegalStateException("Jutsu requirement '" + requirement.getId() + "' contains a null use unlock.");
      } else {
         String unlockId = unlock.getId();
         ShinobiProfile.validateId(unlockId, "jutsu use unlock");
         return unlockId;
      }
   }

   /**
    * Requirements that need no tree node pass straight through. Otherwise the node must be
    * unlocked, and with notify set the player is told which node to unlock.
    */
   private static boolean isTreeNodeUnlocked(ServerPlayerEntity player, JutsuRequirement requirement, boolean notify) {
      requireServerPlayer(player, "Jutsu tree node check");
      requireJutsuRequirement(requirement, "Jutsu tree node check");
      if (!requiresJutsuTreeNode(requirement)) {
         return true;
      } else if (JutsuTreeSystem.isRequirementNodeUnlocked(player, requirement.getId())) {
         return true;
      } else {
         if (notify) {
            send(
               player,
               requirement.getDisplayName()
                  + " locked: unlock "
                  + JutsuTreeSystem.getRequirementNodeDisplayName(requirement.getId())
                  + " in the jutsu tree first."
            );
         }

         return false;
      }
   }

   /**
    * Only jutsu-type requirements outside the "archived_clan" category need a tree node. Modes and
    * dojutsu never do.
    */
   private static boolean requiresJutsuTreeNode(JutsuRequirement requirement) {
      return requirement != null && "jutsu".equals(requirement.getSlotType()) && !"archived_clan".equals(requirement.getCategory());
   }

   /**
    * Maps slots to types: slots 1 to 6 take "jutsu", slot 7 takes "mode" and slot 8 takes
    * "dojutsu". Any other number, such as 0 or 9, is never compatible.
    */
   private static boolean isSlotCompatible(int slot, JutsuRequirement requirement) {
      if (slot >= 1 && slot <= 6) {
         return "jutsu".equals(requirement.getSlotType());
      } else if (slot == 7) {
         return "mode".equals(requirement.getSlotType());
      } else {
         return slot == 8 ? "dojutsu".equals(requirement.getSlotType()) : false;
      }
   }

   /**
    * Label for the misplacement message. Any slot type other than mode or dojutsu is labelled
    * Jutsu, including unexpected types.
    */
   private static String getExpectedSlotLabel(JutsuRequirement requirement) {
      if ("mode".equals(requirement.getSlotType())) {
         return "Mode";
      } else {
         return "dojutsu".equals(requirement.getSlotType()) ? "Dojutsu" : "Jutsu";
      }
   }

   /**
    * Scans slots 1 to 8, skipping the target. Each other slot holding the same id gets a Susanoo
    * dismissal, a clear and a zeroed display. A blank id throws.
    */
   private static void clearDuplicateAssignments(ServerPlayerEntity player, int targetSlot, String requirementId) {
      if (requirementId != null && !requirementId.isEmpty()) {
         for (int slot = 1; slot <= 8; slot++) {
            if (slot != targetSlot && requirementId.equals(ShinobiBuildSystem.getCombatSlot(player, slot))) {
               SusanooModeSystem.dismissForSlotMutation(player, slot, "");
               ShinobiBuildSystem.clearCombatSlot(player, slot);
               IceeMenuNetwork.sendCombatCooldown(player, slot, 0, 0);
            }
         }
      } else {
         throw new IllegalArgumentException("Duplicate combat-slot cleanup requires a jutsu requirement id.");
      }
   }

   /**
    * Only implemented, non-placeholder requirements whose slot type is not "none", and which are
    * not Breakthrough, must have a registered executor.
    */
   private static boolean requiresRegisteredExecutor(JutsuRequirement requirement) {
      return requirement != null && requirement.isImplemented() && !requirement.isPlaceholder() && !"none".equals(requirement.getSlotType()) && !isBreakthroughRequirement(requirement);
   }

   /**
    * A null requirement returns false without a message. Implemented, non-placeholder requirements
    * pass.
    */
   private static boolean isPlayerCastable(JutsuRequirement requirement, ServerPlayerEntity player, boolean notify) {
      if (requirement != null && requirement.isImplemented() && !requirement.isPlaceholder()) {
         return true;
      } else {
         if (notify && requirement != null) {
            send(player, requirement.getDisplayName() + " is a placeholder and is not yet castable.");
         }

         return false;
      }
   }

   /**
    * Copies the stored cooldown onto the slot display. No cooldown yields the empty (0, 0)
    * snapshot, which clears the slot's display.
    */
   private static void syncRequirementCooldownToSlot(ServerPlayerEntity player, int slot, JutsuRequirement requirement) {
      CooldownSnapshot cooldown = readRequirementCooldown(player, requirement);
      IceeMenuNetwork.sendCombatCooldown(player, slot, cooldown.remainingTicks, cooldown.totalTicks);
   }

   /**
    * Returns the existing root, already sanitized, or attaches a new empty compound under the root
    * key. Writes through the result therefore always land in persistent data.
    */
   private static CompoundNBT getCooldownRoot(ServerPlayerEntity player) {
      CompoundNBT existing = requireCooldownRootIfPresent(player, "Jutsu cooldown root");
      if (existing != null) {
         return existing;
      } else {
         CompoundNBT persistent = player.getPersistentData();
         CompoundNBT cooldowns = new CompoundNBT();
         persistent.func_218657_a("iceeramen_combat_cooldowns", cooldowns);
         return cooldowns;
      }
   }

   /**
    * Returns null when no root exists and throws when the key holds something other than a
    * compound. A present root is pruned in place before it is returned, so every read through here
    * sees no expired or unknown entries.
    */
   private static CompoundNBT requireCooldownRootIfPresent(ServerPlayerEntity player, String source) {
      requireServerPlayer(player, source);
      CompoundNBT persistent = player.getPersistentData();
      if (!persistent.func_74764_b("iceeramen_combat_cooldowns")) {
         return null;
      } else if (!persistent.func_150297_b("iceeramen_combat_cooldowns", 10)) {
         throw new IllegalStateException(source + " found malformed combat cooldown root; expected a compound tag.");
      } else {
         CompoundNBT cooldowns = persistent.func_74775_l("iceeramen_combat_cooldowns");
         validateCooldownRoot(player, cooldowns, source);
         return cooldowns;
      }
   }

   /**
    * Uses the world's current game time for pruning. getGameTime throws if the player has no
    * world.
    */
   private static void validateCooldownRoot(ServerPlayerEntity player, CompoundNBT cooldowns, String source) {
      if (cooldowns == null) {
         throw new IllegalArgumentException(source + " requires a combat cooldown root.");
      } else {
         sanitizeCooldownRoot(cooldowns, getGameTime(player));
      }
   }

   /**
    * Iterates over a copy of the key set because entries are removed during the loop. A negative
    * game time counts as 0. The Susanoo merge runs after pruning, so only live legacy entries are
    * merged.
    */
   static void sanitizeCooldownRoot(CompoundNBT cooldowns, long gameTime) {
      if (cooldowns == null) {
         throw new IllegalArgumentException("Jutsu cooldown cleanup requires a combat cooldown root.");
      } else {
         long safeGameTime = Math.max(0L, gameTime);

         for (String requirementId : new ArrayList<>(cooldowns.func_150296_c())) {
            if (shouldRemoveSavedCooldown(cooldowns, requirementId, safeGameTime)) {
               cooldowns.func_82580_o(requirementId);
            }
         }

         migrateLegacySusanooCooldowns(cooldowns);
      }
   }

   /**
    * Merges the three legacy stage ids into the "susanoo" entry. The entry with the latest expiry
    * wins; on equal expiry the larger total is kept. Every legacy key is removed. For example,
    * stage_1 with (500, 100) and stage_2 with (500, 200), and no canonical entry, gives a susanoo
    * entry of (500, 200).
    */
   private static void migrateLegacySusanooCooldowns(CompoundNBT cooldowns) {
      CompoundNBT canonical = cooldowns.func_150297_b("susanoo", 10) ? cooldowns.func_74775_l("susanoo") : null;

      for (String legacyId : new String[] {"susanoo_stage_1", "susanoo_stage_2", "susanoo_stage_3"}) {
         if (cooldowns.func_150297_b(legacyId, 10)) {
            CompoundNBT candidate = cooldowns.func_74775_l(legacyId);
            if (canonical == null || candidate.func_74763_f("expires") > canonical.func_74763_f("expires")) {
               canonical = candidate.func_74737_b();
               cooldowns.func_218657_a("susanoo", canonical);
            } else if (candidate.func_74763_f("expires") == canonical.func_74763_f("expires") && candidate.func_74762_e("total") > canonical.func_74762_e("total")) {
               canonical.func_74768_a("total", candidate.func_74762_e("total"));
            }

            cooldowns.func_82580_o(legacyId);
         }
      }
   }

   /**
    * Marks an entry for removal when its id is blank or unregistered, it is not a compound, it
    * lacks a typed "expires" long or "total" int, a value is negative, it has expired, or its
    * remaining ticks exceed the int range. A kept entry has its total raised to at least the
    * remaining ticks, as readRequirementCooldown requires. For example, expires 1300 at time 1000
    * with total 200 gives total 300.
    */
   private static boolean shouldRemoveSavedCooldown(CompoundNBT cooldowns, String requirementId, long gameTime) {
      if (requirementId != null && !requirementId.isEmpty()) {
         if (JutsuRequirementRegistry.get(requirementId) == null) {
            return true;
         } else if (!cooldowns.func_150297_b(requirementId, 10)) {
            return true;
         } else {
            CompoundNBT entry = cooldowns.func_74775_l(requirementId);
            if (entry.func_150297_b("expires", 4) && entry.func_150297_b("total", 3)) {
               long expiresAt = entry.func_74763_f("expires");
               int totalTicks = entry.func_74762_e("total");
               if (expiresAt >= 0L && totalTicks >= 0) {
                  long remaining = expiresAt - gameTime;
                  if (remaining > 0L && remaining <= 2147483647L) {
                     if (totalTicks < (int)remaining) {
                        entry.func_74768_a("total", (int)remaining);
                     }

                     return false;
                  } else {
                     return true;
                  }
               } else {
                  return true;
               }
            } else {
               return true;
            }
         }
      } else {
         return true;
      }
   }

   /**
    * Strict typed access. A wrong type or a negative value throws instead of being pruned, so
    * after sanitizing any such failure means the root was changed in between.
    */
   private static CompoundNBT requireCooldownEntry(CompoundNBT cooldowns, String requirementId, String source) {
      if (!cooldowns.func_150297_b(requirementId, 10)) {
         throw new IllegalStateException(source + " cooldown for " + requirementId + " must be a compound tag.");
      } else {
         CompoundNBT entry = cooldowns.func_74775_l(requirementId);
         requireCooldownLong(entry, "expires", source + " cooldown for " + requirementId);
         requireCooldownInt(entry, "total", source + " cooldown for " + requirementId);
         return entry;
      }
   }

   private static long requireCooldownLong(CompoundNBT entry, String key, String source) {
      if (!entry.func_150297_b(key, 4)) {
         throw new IllegalStateException(source + " requires long field '" + key + "'.");
      } else {
         long value = entry.func_74763_f(key);
         if (value < 0L) {
            throw new IllegalStateException(source + " field '" + key + "' cannot be negative: " + value);
         } else {
            return value;
         }
      }
   }

   private static int requireCooldownInt(CompoundNBT entry, String key, String source) {
      if (!entry.func_150297_b(key, 3)) {
         throw new IllegalStateException(source + " requires int field '" + key + "'.");
      } else {
         int value = entry.func_74762_e(key);
         if (value < 0) {
            throw new IllegalStateException(source + " field '" + key + "' cannot be negative: " + value);
         } else {
            return value;
         }
      }
   }

   /**
    * Reads a requirement's cooldown as remaining and total ticks. When cooldowns are turned off by
    * game rule, the entry is removed and the empty snapshot returned. An expired entry is removed
    * when read. For example, expires 1240 at time 1200 with total 100 gives (40, 100). A remaining
    * value above the int range, or a total below remaining, throws.
    */
   private static CooldownSnapshot readRequirementCooldown(ServerPlayerEntity player, JutsuRequirement requirement) {
      requireServerPlayer(player, "Jutsu cooldown read");
      requireJutsuRequirement(requirement, "Jutsu cooldown read");
      requireRequirementId(requirement, "Jutsu cooldown read");
      if (JutsuCooldownGameRules.areJutsuCooldownsDisabled(player)) {
         clearRequirementCooldown(player, requirement);
         return CooldownSnapshot.EMPTY;
      } else {
         CompoundNBT cooldowns = getCooldownRoot(player);
         if (!cooldowns.func_74764_b(requirement.getId())) {
            return CooldownSnapshot.EMPTY;
         } else {
            CompoundNBT entry = requireCooldownEntry(cooldowns, requirement.getId(), "Jutsu cooldown read");
            long remaining = requireCooldownLong(entry, "expires", "Jutsu cooldown read for " + requirement.getId()) - getGameTime(player);
            if (remaining <= 0L) {
               cooldowns.func_82580_o(requirement.getId());
               return CooldownSnapshot.EMPTY;
            } else if (remaining > 2147483647L) {
               throw new IllegalStateException("Jutsu cooldown read for " + requirement.getId() + " exceeds supported tick range: " + remaining);
            } else {
               int remainingTicks = (int)remaining;
               int totalTicks = requireCooldownInt(entry, "total", "Jutsu cooldown read for " + requirement.getId());
               if (totalTicks < remainingTicks) {
                  throw new IllegalStateException(
                     "Jutsu cooldown read for " + requirement.getId() + " has total ticks " + totalTicks + " below remaining ticks " + remainingTicks + "."
                  );
               } else {
                  return new CooldownSnapshot(remainingTicks, totalTicks);
               }
            }
         }
      }
   }

   /**
    * Stores expiry as an absolute tick, now plus remaining, so the countdown follows world time
    * rather than calls. The total is raised to at least remaining: for example, remaining 60 with
    * total 40 stores a total of 60. Zero or negative remaining clears the cooldown, as do
    * cooldowns turned off by game rule.
    */
   private static void setRequirementCooldown(ServerPlayerEntity player, JutsuRequirement requirement, int remainingTicks, int totalTicks) {
      requireServerPlayer(player, "Jutsu cooldown write");
      requireJutsuRequirement(requirement, "Jutsu cooldown write");
      requireRequirementId(requirement, "Jutsu cooldown write");
      if (remainingTicks <= 0) {
         clearRequirementCooldown(player, requirement);
      } else if (JutsuCooldownGameRules.areJutsuCooldownsDisabled(player)) {
         clearRequirementCooldown(player, requirement);
      } else {
         CompoundNBT entry = new CompoundNBT();
         entry.func_74772_a("expires", getGameTime(player) + remainingTicks);
         entry.func_74768_a("total", Math.max(remainingTicks, totalTicks));
         getCooldownRoot(player).func_218657_a(requirement.getId(), entry);
      }
   }

   /**
    * Goes through getCooldownRoot, so clearing a player with no root creates an empty one.
    */
   private static void clearRequirementCooldown(ServerPlayerEntity player, JutsuRequirement requirement) {
      requireServerPlayer(player, "Jutsu cooldown clear");
      requireJutsuRequirement(requirement, "Jutsu cooldown clear");
      requireRequirementId(requirement, "Jutsu cooldown clear");
      getCooldownRoot(player).func_82580_o(requirement.getId());
   }

   /**
    * Cooldown expiry is measured in the world's game time. A player without a world throws
    * IllegalStateException here.
    */
   private static long getGameTime(ServerPlayerEntity player) {
      requireServerPlayer(player, "Jutsu cooldown time lookup");
      if (player.field_70170_p == null) {
         throw new IllegalStateException("Jutsu cooldown time lookup requires a server world.");
      } else {
         return player.field_70170_p.func_82737_E();
      }
   }

   /**
    * Converts ticks to whole seconds, rounding up, with a minimum of 1 and negatives counted as 0.
    * For example, 45 ticks gives 45 / 20 = 2.25, rounded up to 3, and 0 ticks gives 1.
    */
   private static int getSeconds(int ticks) {
      return Math.max(1, (int)Math.ceil(Math.max(0, ticks) / 20.0));
   }

   /**
    * A null or empty source is replaced with "chakra operation" before ShinobiProfile sees it.
    */
   private static void setStoredChakra(Entity entity, double currentChakra, String sourceId) {
      String source = sourceId == null || sourceId.isEmpty() ? "chakra operation" : sourceId;
      ShinobiProfile.setCurrentChakra(entity, currentChakra, source);
   }

   /**
    * Rejects NaN, both infinities and negative values; zero is allowed. The error names the
    * source, or "chakra operation" when none is given.
    */
   private static void validateChakraAmount(double amount, String sourceId) {
      if (!Double.isFinite(amount) || amount < 0.0) {
         String source = sourceId == null || sourceId.isEmpty() ? "chakra operation" : sourceId;
         throw new IllegalArgumentException(source + " chakra amount must be finite and non-negative: " + amount);
      }
   }

   /**
    * A null player or a null or empty message is skipped, so callers can pass messages built at
    * run time without checking them.
    */
   private static void send(ServerPlayerEntity player, String message) {
      if (player != null && message != null && !message.isEmpty()) {
         player.func_146105_b(new StringTextComponent(message), false);
      }
   }

   /**
    * Immutable pair of remaining and total ticks. EMPTY (0, 0) means no cooldown. Snapshots from
    * readRequirementCooldown always have a total of at least the remaining ticks.
    */
   private static final class CooldownSnapshot {
      private static final CooldownSnapshot EMPTY = new JutsuCombatService.CooldownSnapshot(0, 0);
      private final int remainingTicks;
      private final int totalTicks;

      private CooldownSnapshot(int remainingTicks, int totalTicks) {
         this.remainingTicks = remainingTicks;
         this.totalTicks = totalTicks;
      }

      /**
       * A null other counts as equal to EMPTY. For example, (0, 0) compared with null is not
       * different, while (5, 20) compared with null is.
       */
      private boolean isDifferentFrom(JutsuCombatService.CooldownSnapshot other) {
         if (other == null) {
            return this.remainingTicks != 0 || this.totalTicks != 0;
         } else {
            return this.remainingTicks != other.remainingTicks || this.totalTicks != other.totalTicks;
         }
      }
   }
}
