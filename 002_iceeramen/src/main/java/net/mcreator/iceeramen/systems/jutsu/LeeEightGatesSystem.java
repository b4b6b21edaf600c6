/*
 * Runs a three-level taijutsu buff for server players, driven by cast requests, player ticks and
 * Forge combat and lifecycle events. Its live state is kept in the player's persistent NBT: the
 * open gate level, the tick it opened, the mode slot it holds, and a deadline for the weights-off
 * effect. pressEightGates opens or escalates a gate, and startGate then writes that state, starts
 * a status effect and applies a speed modifier. The tick handler drains health, enforces duration
 * and eligibility, and calls closeGate, which removes the state and may start a cooldown. Damage
 * and attack events read the open level to scale hits and shorten invulnerability frames.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class LeeEightGatesSystem {
   /**
    * Keys in the player's persistent NBT; the methods below use the same strings as literals.
    */
   private static final String GATE_KEY = "iceeramen_lee_gate";
   private static final String GATE_STARTED_KEY = "iceeramen_lee_gate_started";
   private static final String GATE_SLOT_KEY = "iceeramen_lee_gate_slot";
   private static final String WEIGHTS_UNTIL_KEY = "iceeramen_lee_weights_off_until";
   /**
    * The fixed UUID lets reconcileAttributes find, compare and replace its own speed modifier
    * without stacking copies.
    */
   private static final UUID SPEED_MODIFIER_ID = UUID.fromString("c3b6f1d2-7e4a-4f0b-9a51-2d8e6b4c1f73");
   private static final String SPEED_MODIFIER_NAME = "Lee clan taijutsu speed";
   /**
    * Each gate status runs this many ticks past the gate's duration, so the age check in
    * onPlayerTick closes the gate before the status can lapse on its own.
    */
   private static final int STATUS_MARGIN_TICKS = 40;
   /**
    * NBT type id that matches any numeric tag in a contains check, so the slot is read whatever
    * number type it was stored as.
    */
   private static final int TAG_ANY_NUMERIC = 99;

   private LeeEightGatesSystem() {
   }

   /**
    * Returns true only when a gate was opened or escalated, or an open gate was closed by pressing
    * at the cap.
    */
   public static boolean pressEightGates(JutsuCastContext context) {
      JutsuCastContext cast = JutsuCastContext.require(
         context, "Eight Gates", "lee_clan_eight_gates"
      );
      ServerPlayerEntity player = cast.getPlayer();
      int open = openGate(player);
      // nextGate gets the level one press would reach; zero or less means the player is already at
      // the highest gate that cap allows.
      int next = LeeClanMath.nextGate(open, cap(player));
      if (next <= 0) {
         // No further gate can open: pressing again closes the open gate
         // before any authorization or lockout check.
         return closeGate(player, true);
      }
      if (!LeeClanTaijutsu.isOwnerAuthorized(player, "lee_clan_eight_gates")
         || CombatControlStatusSystem.isJutsuSilenced(player)
         || JutsuCombatService.blocksJutsuForLiveExclusiveLockout(
               player, "lee_clan_eight_gates"
            )) {
         return false;
      }
      if (!ShinobiBuildSystem.isModeSlot(cast.getSlot())) {
         message(player, "Eight Gates belongs in the mode slot.");
         cast.suppressFailureMessage();
         return false;
      } else {
         LeeClanMath.Gate gate = LeeClanMath.gate(next);
         // Only the next gate's cost is charged, so escalating from gate 1 to gate 2 pays gate 2's
         // chakra and not the sum.
         if (!cast.spendChakra(gate.chakra)) {
            // On a first opening the cast's own failure message is left to show; only an
            // escalation swaps it for a message naming the gate.
            if (open > 0) {
               message(
                  player,
                  "Not enough chakra to open the " + gate.displayName + "."
               );
               cast.suppressFailureMessage();
            }
            return false;
         } else {
            // A first opening ends other active modes, while an escalation only clears the lower
            // gate's status so that just one gate status is live.
            if (open <= 0) {
               JutsuCombatService.clearOtherActiveModes(
                  player, "lee_clan_eight_gates"
               );
            } else {
               clearGateStatuses(player);
            }
            // Partial live-state escalation keeps the already committed mode
            // slot; only the first opening selects a mode from the action slot.
            int activeSlot = open > 0
               ? player
                  .getPersistentData()
                  .func_74762_e("iceeramen_lee_gate_slot")
               : cast.getSlot();
            startGate(player, gate, activeSlot);
            return true;
         }
      }
   }

   /**
    * The cap comes from two flags: each higher gate needs both its unlock and its registered stat
    * requirements. LeeClanMath.cap turns the two flags into the highest reachable level.
    */
   public static int cap(ServerPlayerEntity player) {
      boolean healing = JutsuRequirementHelper.hasUnlock(
            player, LeeClanMath.GATE_OF_HEALING_UNLOCK_ID
         )
         && JutsuRequirementHelper.meetsStatRequirements(
            player,
            JutsuRequirementRegistry.get("lee_clan_gate_of_healing")
         );
      boolean life = JutsuRequirementHelper.hasUnlock(player, LeeClanMath.GATE_OF_LIFE_UNLOCK_ID)
         && JutsuRequirementHelper.meetsStatRequirements(
            player, JutsuRequirementRegistry.get("lee_clan_gate_of_life")
         );
      return LeeClanMath.cap(healing, life);
   }

   public static void forceEndUnless(
      ServerPlayerEntity player, String allowedRequirementId
   ) {
      // Any other allowed technique closes an open gate.
      if (openGate(player) > 0 && !"lee_clan_eight_gates".equals(allowedRequirementId)) {
         closeGate(player, true);
      }
   }

   public static boolean isActiveGate(
      ServerPlayerEntity player, String requirementId
   ) {
      int open = openGate(player);
      // True only while a gate is open and it is already the highest one the cap allows, that is,
      // when pressing again would close it.
      return open > 0
         && "lee_clan_eight_gates".equals(requirementId)
         && LeeClanMath.nextGate(open, cap(player)) <= 0;
   }

   public static boolean isOpen(ServerPlayerEntity player) {
      return openGate(player) > 0;
   }

   /**
    * Closes with the clan lockout, so the cooldown of the open gate starts as it would for a
    * manual close.
    */
   static void closeAfterReverseLotus(ServerPlayerEntity player) {
      closeGate(player, true);
   }

   private static void startGate(
      ServerPlayerEntity player, LeeClanMath.Gate gate, int slot
   ) {
      CompoundNBT data = player.getPersistentData();
      // The level, start tick and slot together make up the live gate state; onPlayerTick measures
      // the gate's age from the stored start tick.
      data.func_74768_a("iceeramen_lee_gate", gate.level);
      data.func_74772_a(
         "iceeramen_lee_gate_started", player.field_70170_p.func_82737_E()
      );
      // A slot that is not a mode slot is stored as 7, the same fallback closeGate uses when it
      // starts the cooldown.
      data.func_74768_a(
         "iceeramen_lee_gate_slot",
         ShinobiBuildSystem.isModeSlot(slot) ? slot : 7
      );
      StatusController.activate(
         player, gate.statusId, gate.durationTicks + STATUS_MARGIN_TICKS, 0, "lee_gates"
      );
      IceeMenuNetwork.sendStatusVisual(player, gate.statusId, true, 0);
      // The opening heal is a fraction of max health and is skipped at full health. For example,
      // with openHeal 0.1 and max health 20, it heals 2.
      if (gate.openHeal > 0.0F && player.func_110143_aJ() < player.func_110138_aP()) {
         player.func_70691_i(player.func_110138_aP() * gate.openHeal);
      }
      // Reconciled after the level is written, so movementBonus already sees the new gate.
      reconcileAttributes(player);
      RockLeeTaijutsu.openPlayerGate(player, gate.level);
      player.func_146105_b(
         new StringTextComponent(gate.displayName + ": open!"), true
      );
      StatusController.syncCombatModifierSummary(player);
   }

   private static void clearGateStatuses(ServerPlayerEntity player) {
      // Clears every gate status from 1 to 3, not just the current one, and sends a hide visual
      // only for the statuses that were active.
      for (int gate = 1; gate <= 3; gate++) {
         String id = LeeClanMath.gate(gate).statusId;
         if (StatusController.isActive(player, id)) {
            StatusController.clear(player, id);
            IceeMenuNetwork.sendStatusVisual(player, id, false, 0);
         }
      }
   }

   /**
    * Returns false on the client or when no valid gate was open. Even then it removes any gate
    * keys and statuses and reconciles speed, so leftover state is always cleaned.
    */
   public static boolean closeGate(
      ServerPlayerEntity player, boolean applyClanLockout
   ) {
      if (player != null && player.field_70170_p != null && !player.field_70170_p.field_72995_K) {
         CompoundNBT data = player.getPersistentData();
         int level = openGate(player);
         // The slot is read before the keys are removed, because the cooldown call below needs it.
         int slot = data.func_150297_b("iceeramen_lee_gate_slot", TAG_ANY_NUMERIC)
            ? data.func_74762_e("iceeramen_lee_gate_slot")
            : 7;
         data.func_82580_o("iceeramen_lee_gate");
         data.func_82580_o("iceeramen_lee_gate_started");
         data.func_82580_o("iceeramen_lee_gate_slot");
         clearGateStatuses(player);
         RockLeeTaijutsu.closePlayerGates(player);
         reconcileAttributes(player);
         if (level <= 0) {
            return false;
         } else {
            if (applyClanLockout) {
               // The cooldown length comes from the gate that was open. For example, closing from
               // gate 3 uses gate 3's cooldownTicks, whatever gate the player first opened.
               JutsuCombatService.finishModernChannel(
                  player,
                  "lee_clan_eight_gates",
                  ShinobiBuildSystem.isModeSlot(slot) ? slot : 7,
                  LeeClanMath.gate(level).cooldownTicks
               );
            }
            StatusController.syncCombatModifierSummary(player);
            return true;
         }
      } else {
         return false;
      }
   }

   static void applyWeightsOff(ServerPlayerEntity player) {
      // The stored deadline and the status both last 900 ticks, so they expire together;
      // onPlayerTick clears both once the deadline passes.
      player.getPersistentData().func_74772_a(
         "iceeramen_lee_weights_off_until",
         player.field_70170_p.func_82737_E() + 900L
      );
      StatusController.activate(
         player, "lee_clan_weights_off", 900, 0, "lee_weights_off"
      );
      IceeMenuNetwork.sendStatusVisual(
         player, "lee_clan_weights_off", true, 0
      );
      reconcileAttributes(player);
      StatusController.syncCombatModifierSummary(player);
   }

   static void clearWeightsOff(ServerPlayerEntity player) {
      // A summary sync is sent only if there was something to clear, either the deadline key or
      // the status; attributes are reconciled in every case.
      boolean mutated = player.getPersistentData().func_74764_b(
         "iceeramen_lee_weights_off_until"
      );
      player.getPersistentData().func_82580_o(
         "iceeramen_lee_weights_off_until"
      );
      if (StatusController.isActive(player, "lee_clan_weights_off")) {
         StatusController.clear(player, "lee_clan_weights_off");
         IceeMenuNetwork.sendStatusVisual(
            player, "lee_clan_weights_off", false, 0
         );
         mutated = true;
      }
      reconcileAttributes(player);
      if (mutated) {
         StatusController.syncCombatModifierSummary(player);
      }
   }

   public static boolean weightsActive(ServerPlayerEntity player) {
      // Active while the stored deadline is still ahead of the current game tick. A missing key
      // reads as zero, which is never ahead, so the effect counts as off.
      return player != null
         && player.field_70170_p != null
         && player.getPersistentData().func_74763_f(
               "iceeramen_lee_weights_off_until"
            )
            > player.field_70170_p.func_82737_E();
   }

   public static int openGate(@Nullable Entity entity) {
      // Only server-side players have a gate; on the client this returns 0, so client code should
      // use visibleGate, which reads the synced statuses.
      if (!(entity instanceof PlayerEntity)
         || entity.field_70170_p == null
         || entity.field_70170_p.field_72995_K) {
         return 0;
      } else {
         int level = entity.getPersistentData().func_74762_e("iceeramen_lee_gate");
         // Stored values outside 1 to 3 count as closed; onPlayerTick then removes such a key.
         return level >= 1 && level <= 3 ? level : 0;
      }
   }

   public static int visibleGate(@Nullable Entity entity) {
      if (!(entity instanceof PlayerEntity)) {
         return 0;
      } else {
         // Scans from gate 3 down, so if more than one status is active, the highest one wins.
         for (int gate = 3; gate >= 1; gate--) {
            if (StatusController.isActive(
               entity, LeeClanMath.gate(gate).statusId
            )) {
               return gate;
            }
         }

         return 0;
      }
   }

   public static boolean isGateOfLifeVisible(@Nullable Entity entity) {
      return entity instanceof PlayerEntity
         && StatusController.isActive(entity, "lee_clan_gate_of_life");
   }

   /**
    * Non-players get a neutral speed of 1.0. For players, the speed depends on the visible gate
    * status and whether weights-off is active.
    */
   public static double punchSpeed(@Nullable LivingEntity entity) {
      return !(entity instanceof PlayerEntity)
         ? 1.0
         : LeeClanMath.punchSpeed(
            visibleGate(entity),
            StatusController.isActive(entity, "lee_clan_weights_off")
         );
   }

   public static double bareFistPunchSpeed(
      @Nullable LivingEntity attacker, boolean everyPhaseBareHanded
   ) {
      // The speed bonus counts only when the caller reports that every phase of the attack was
      // bare-handed.
      return everyPhaseBareHanded ? punchSpeed(attacker) : 1.0;
   }

   @SubscribeEvent
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      // Runs once per tick, at the END phase, and only on the server where the NBT state is
      // authoritative.
      if (event.phase == TickEvent.Phase.END
         && event.player instanceof ServerPlayerEntity
         && event.player.field_70170_p != null
         && !event.player.field_70170_p.field_72995_K) {
         ServerPlayerEntity player = (ServerPlayerEntity) event.player;
         CompoundNBT data = player.getPersistentData();
         long now = player.field_70170_p.func_82737_E();
         // Weights-off ends here once its deadline passes; clearWeightsOff also reconciles the
         // speed modifier.
         if (data.func_74764_b("iceeramen_lee_weights_off_until")
            && data.func_74763_f("iceeramen_lee_weights_off_until") <= now) {
            clearWeightsOff(player);
         }

         int level = openGate(player);
         if (level <= 0) {
            // A key that holds no valid level is removed without a lockout, since no real gate was
            // open.
            if (data.func_74764_b("iceeramen_lee_gate")) {
               closeGate(player, false);
            }

            removeStaleSpeed(player);
         } else {
            LeeClanMath.Gate gate = LeeClanMath.gate(level);
            // Losing authorization, dropping below the gate's level in cap, or losing the status
            // from outside all force a close with lockout.
            if (!LeeClanTaijutsu.isOwnerAuthorized(
                  player, "lee_clan_eight_gates"
               )
               || level > cap(player)
               || !StatusController.isActive(player, gate.statusId)) {
               closeGate(player, true);
            } else {
               long started = data.func_74763_f("iceeramen_lee_gate_started");
               // If the stored start is ahead of the current tick, it is pulled back to now, so
               // the age below is never negative.
               if (started > now) {
                  data.func_74772_a("iceeramen_lee_gate_started", now);
                  started = now;
               }

               long age = now - started;
               // Example: with durationTicks 200, the drain runs at ages 20, 40, up to 180, nine
               // times in all, and the gate closes at age 200.
               if (age >= gate.durationTicks) {
                  closeGate(player, true);
                  player.func_146105_b(
                     new StringTextComponent(gate.displayName + " closes."),
                     true
                  );
               } else {
                  // The drain runs once every 20 ticks, skipping age 0, so the tick of opening is
                  // never charged.
                  if (age > 0L && age % 20L == 0L) {
                     // Players whose abilities disable damage lose no health, but their gate
                     // tracking is still refreshed.
                     if (!player.field_71075_bZ.field_75102_a) {
                        silentHealthLoss(
                           player,
                           LeeClanMath.drainedHealth(
                              player.func_110143_aJ(),
                              player.func_110138_aP(),
                              gate.drainPerSecond
                           )
                        );
                     }

                     RockLeeTaijutsu.ensurePlayerGates(player, level);
                  }

                  reconcileAttributes(player);
               }
            }
         }
      }
   }

   static void silentHealthLoss(ServerPlayerEntity player, float health) {
      if (player != null && player.func_70089_S() && !player.field_71075_bZ.field_75102_a) {
         float current = player.func_110143_aJ();
         // The target is clamped between 1 and the current health, so the drain can never kill and
         // never heals.
         float target = Math.max(1.0F, Math.min(current, health));
         // Nothing happens when there is no loss or max health is not positive, which also keeps
         // the division below from dividing by zero.
         if (!(target >= current) && !(player.func_110138_aP() <= 0.0F)) {
            // Example: current 10, target 6 and max 20 give a fraction of 0.2, which sets the
            // burst scale.
            float fraction = (current - target) / player.func_110138_aP();
            // Show a visual burst scaled to the drained share of max health,
            // then set health directly instead of dealing damage.
            JutsuVisualBurstNetwork.sendTo(
               player,
               53,
               player.func_213303_ch(),
               new Vector3d(0.0, 1.0, 0.0),
               LeeClanMath.silentDrainScale(fraction),
               12,
               0
            );
            player.func_70606_j(target);
         }
      }
   }

   /**
    * Computes the wanted bonus from the open gate and weights-off, then keeps the modifier
    * unchanged, replaces it, or removes it.
    */
   static void reconcileAttributes(ServerPlayerEntity player) {
      ModifiableAttributeInstance speed = player.func_110148_a(Attributes.field_233821_d_);
      if (speed != null) {
         double bonus = LeeClanMath.movementBonus(
            openGate(player), weightsActive(player)
         );
         AttributeModifier existing = speed.func_111127_a(SPEED_MODIFIER_ID);
         // Differences below 1e-7 count as equal, so the per-tick call does not remove and re-add
         // an unchanged modifier.
         if (existing == null || Math.abs(existing.func_111164_d() - bonus) >= 1.0E-7
            )
          {
            if (existing != null) {
               speed.func_188479_b(SPEED_MODIFIER_ID);
            }

            // A zero bonus leaves no modifier at all, instead of leaving one with an amount of 0.
            if (bonus > 1.0E-7) {
               speed.func_233767_b_(
                  new AttributeModifier(
                     SPEED_MODIFIER_ID,
                     "Lee clan taijutsu speed",
                     bonus,
                     AttributeModifier.Operation.MULTIPLY_BASE
                  )
               );
            }
         }
      }
   }

   private static void removeStaleSpeed(ServerPlayerEntity player) {
      // While weights-off is active, its modifier is left for reconcileAttributes to manage.
      if (!weightsActive(player)) {
         ModifiableAttributeInstance speed = player.func_110148_a(Attributes.field_233821_d_);
         if (speed != null
            && speed.func_111127_a(SPEED_MODIFIER_ID) != null) {
            speed.func_188479_b(SPEED_MODIFIER_ID);
         }
      }
   }

   /**
    * LOW priority lets handlers at higher priorities change or cancel the damage before these
    * multipliers apply.
    */
   @SubscribeEvent(priority = EventPriority.LOW)
   public static void onLivingHurt(LivingHurtEvent event) {
      LivingEntity victim = event.getEntityLiving();
      if (!event.isCanceled()
         && victim != null
         && victim.field_70170_p != null
         && !victim.field_70170_p.field_72995_K
         && !(event.getAmount() <= 0.0F)) {
         DamageSource source = event.getSource();
         Entity attacker = source == null ? null : source.func_76346_g();
         // The attacker bonus applies only while the attacking player has a gate open.
         if (attacker instanceof ServerPlayerEntity && openGate(attacker) > 0) {
            ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event);
            ServerPlayerEntity player = melee == null ? null : melee.getPlayerAttacker();
            // The bonus applies to bare-handed melee hits and is claimed once per hit.
            if (player != null
               && player.func_184614_ca().func_190926_b()
               && melee.canApplyOffensiveEffects()
               && melee.claim("lee_gates_taijutsu")) {
               // The damage is scaled by 1 plus the gate's melee bonus. For example, 6 damage with
               // a 0.5 bonus becomes 9.
               event.setAmount(
                  (float)(
                     event.getAmount()
                        * (1.0 + LeeClanMath.meleeDamageBonus(openGate(player)))
                  )
               );
            }
         }

         // Runs after the attacker bonus, so a gated attacker hitting a gated victim gets both
         // multipliers.
         if (victim instanceof ServerPlayerEntity && source != null) {
            double resistance = LeeClanMath.damageResistance(openGate(victim));
            // Three fixed damage sources and sources flagged by func_151517_h get no resistance
            // from the gate.
            if (resistance > 0.0
               && source != DamageSource.field_76380_i
               && source != DamageSource.field_76366_f
               && source != DamageSource.field_76369_e
               && !source.func_151517_h()) {
               // Example: resistance 0.25 turns 8 damage into 6.
               event.setAmount((float)(event.getAmount() * (1.0 - resistance)));
            }
         }
      }
   }

   @SubscribeEvent(priority = EventPriority.LOW)
   public static void onAttackEntity(AttackEntityEvent event) {
      if (!event.isCanceled()
         && event.getPlayer() instanceof ServerPlayerEntity
         && event.getTarget() instanceof LivingEntity) {
         ServerPlayerEntity player = (ServerPlayerEntity)event.getPlayer();
         // Only empty-handed attacks and speeds above 1.0 shorten the target's invulnerability
         // window.
         if (!player.func_184586_b(Hand.MAIN_HAND).func_190926_b()) {
            return;
         } else if (!ShinobiMeleeCombatPolicy.canUseOffensiveEffects(player)) {
            return;
         } else {
            double speed = punchSpeed(player);
            if (speed <= 1.0) {
               return;
            } else {
               LivingEntity target = (LivingEntity)event.getTarget();
               // The window is taken as 20 ticks, and half of it, 10, is the point where a new hit
               // can land.
               int max = Math.max(2, 20);
               int half = max / 2;
               // At 10 or fewer remaining ticks the hit already lands, so nothing needs changing.
               if (target.field_70172_ad <= half) {
                  return;
               } else {
                  // Example: 16 ticks remaining means 4 have passed; if punchIntervalTicks returns
                  // 4 or less, the timer is cut to 10 and this punch lands early.
                  int elapsed = max - target.field_70172_ad;
                  if (elapsed >= LeeClanMath.punchIntervalTicks(speed)) {
                     target.field_70172_ad = half;
                  }
               }
            }
         }
      }
   }

   @SubscribeEvent
   public static void onStartTracking(PlayerEvent.StartTracking event) {
      if (event.getPlayer() instanceof ServerPlayerEntity
         && event.getTarget() instanceof ServerPlayerEntity) {
         ServerPlayerEntity viewer = (ServerPlayerEntity)event.getPlayer();
         ServerPlayerEntity target = (ServerPlayerEntity)event.getTarget();
         // A player who starts tracking another is sent that player's open gate and weights-off
         // visuals, so effects that began earlier still show.
         int open = openGate(target);
         if (open > 0) {
            IceeMenuNetwork.sendStatusVisualTo(
               viewer, target, LeeClanMath.gate(open).statusId, true, 0
            );
         }

         if (weightsActive(target)) {
            IceeMenuNetwork.sendStatusVisualTo(
               viewer, target, "lee_clan_weights_off", true, 0
            );
         }
      }
   }

   @SubscribeEvent
   public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
      if (event.getPlayer() instanceof ServerPlayerEntity) {
         cleanup((ServerPlayerEntity)event.getPlayer(), false);
      }
   }

   @SubscribeEvent
   public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      if (event.getPlayer() instanceof ServerPlayerEntity) {
         cleanup((ServerPlayerEntity)event.getPlayer(), false);
      }
   }

   @SubscribeEvent
   public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
      if (event.getPlayer() instanceof ServerPlayerEntity) {
         cleanup((ServerPlayerEntity)event.getPlayer(), false);
      }
   }

   @SubscribeEvent
   public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
      if (event.getPlayer() instanceof ServerPlayerEntity) {
         // A dimension change is the only caller that passes true, so only that event can trigger
         // a lockout through cleanup.
         cleanup((ServerPlayerEntity)event.getPlayer(), true);
      }
   }

   @SubscribeEvent
   public static void onDeath(LivingDeathEvent event) {
      if (!event.isCanceled()
         && event.getEntityLiving() instanceof ServerPlayerEntity) {
         cleanup((ServerPlayerEntity)event.getEntityLiving(), false);
      }
   }

   /**
    * Closes any gate, ends weights-off and strips the speed modifier. The lockout applies only for
    * a transition while a gate is open; login, logout, respawn and death close without a cooldown.
    */
   public static void cleanup(ServerPlayerEntity player, boolean transition) {
      if (player != null && player.field_70170_p != null && !player.field_70170_p.field_72995_K) {
         closeGate(player, transition && openGate(player) > 0);
         clearWeightsOff(player);
         // The modifier is also removed directly here, in case one is still on the attribute after
         // the earlier steps.
         ModifiableAttributeInstance speed = player.func_110148_a(Attributes.field_233821_d_);
         if (speed != null
            && speed.func_111127_a(SPEED_MODIFIER_ID) != null) {
            speed.func_188479_b(SPEED_MODIFIER_ID);
         }
      }
   }

   private static void message(ServerPlayerEntity player, String text) {
      // Passing false sends the text as a chat message, unlike the action-bar messages used for
      // gate open and close.
      player.func_146105_b(new StringTextComponent(text), false);
   }
}
