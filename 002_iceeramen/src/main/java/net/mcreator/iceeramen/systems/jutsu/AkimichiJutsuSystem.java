/*
 * Runs two Akimichi abilities, mostly on the server: a charged size mode (Multi Size, stages 1 to
 * 5) and a timed rolling charge (Human Boulder). Charge progress, mode upkeep timing and boulder
 * timers are kept as keys in each entity's persistent NBT data, while "is it active and at what
 * stage" is held by StatusController statuses. Player and living tick handlers advance the charge,
 * pay chakra upkeep and keep attack damage, attack speed and movement speed modifiers matched to
 * the current stage, finishing with the stage five movement ceiling. Event handlers scale
 * hitboxes, add jump speed, reduce incoming damage, sometimes deflect projectiles, and clear all
 * state on death, logout, dimension change, clone and respawn. A weak map of per-hit receipts lets
 * other melee code follow a Multi Size player's hit on an NPC with and without the mode, so the
 * final bonus can be clamped.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class AkimichiJutsuSystem {
   public static final String CLAN_UNLOCK_ID = "iceeramen:akimichi";
   /**
    * Requirement ids and unlock ids. Most methods below pass these same strings as literals rather
    * than naming the constants, so editing a constant alone does not change what those calls use.
    */
   public static final String EXPANSIVE_HUNGER_REQUIREMENT_ID = "akimichi_expansive_hunger";
   public static final String EXPANSIVE_HUNGER_UNLOCK_ID = "iceeramen:akimichi_expansive_hunger_unlock";
   public static final String MULTI_SIZE_REQUIREMENT_ID = "akimichi_multi_size_technique";
   public static final String MULTI_SIZE_UNLOCK_ID = "iceeramen:akimichi_multi_size_technique_unlock";
   public static final String HUMAN_BOULDER_REQUIREMENT_ID = "akimichi_human_boulder";
   public static final String HUMAN_BOULDER_UNLOCK_ID = "iceeramen:akimichi_human_boulder_unlock";
   public static final String MULTI_SIZE_STATUS_ID = "akimichi_multi_size";
   public static final String HUMAN_BOULDER_STATUS_ID = "akimichi_human_boulder";
   /**
    * Charge stages run from 0 to this value while charging; an active mode is always clamped to
    * the range 1 to this value by clampStage.
    */
   public static final int MAX_CHARGE_STAGE = 5;
   /**
    * One charge stage is gained per 20 ticks; the code schedules stages with a matching 20L
    * literal, so a full charge to stage 5 takes 100 ticks.
    */
   public static final int CHARGE_STAGE_TICKS = 20;
   /**
    * Upkeep is charged once per 20 ticks; tickMultiSizeUpkeep and activateMultiSize use a matching
    * 20L literal.
    */
   public static final int MODE_UPKEEP_INTERVAL_TICKS = 20;
   /**
    * Each charge stage costs this fraction of the player's max chakra at the moment it is reached;
    * with 200 max chakra each stage costs 20 and a full charge costs 100.
    */
   public static final double CHAKRA_FRACTION_PER_STAGE = 0.10D;
   /**
    * Multiplied by the stage for each upkeep payment; stage 3 costs 6 chakra per interval and
    * stage 5 costs 10.
    */
   public static final double CHAKRA_UPKEEP_PER_STAGE_PER_SECOND = 2.0D;
   /**
    * Returned by getChakraPillEffectMultiplier only when the player holds the Expansive Hunger
    * unlock; otherwise the multiplier is 1.0.
    */
   public static final double CHAKRA_PILL_MULTIPLIER = 1.25D;
   /**
    * Incoming damage is cut by this per stage, so stage 5 removes 25% of a hit.
    */
   public static final double DAMAGE_REDUCTION_PER_STAGE = 0.05D;
   /**
    * Against boss attackers the reduction can never exceed 20%, so a stage 5 target still takes
    * 80% of boss damage.
    */
   public static final double BOSS_DAMAGE_REDUCTION_CAP = 0.20D;
   /**
    * Caps how far a Multi Size player's melee hit on an NPC may exceed the same hit computed
    * without Multi Size.
    */
   public static final float MULTI_SIZE_NPC_MELEE_ADDITIONAL_DAMAGE_CAP = 5.0F;
   /**
    * Applied as a negative MULTIPLY_TOTAL per stage; stage 3 gives -0.30, leaving 70% attack
    * speed.
    */
   public static final double ATTACK_SPEED_PENALTY_PER_STAGE = 0.10D;
   /**
    * Only stage 5 gets this slow; stages 1 to 4 have no movement penalty.
    */
   public static final double STAGE_FIVE_MOVEMENT_SPEED_PENALTY = 0.20D;
   /**
    * At stage 5 without Human Boulder, final movement speed may not exceed 0.80 times the normal
    * derived speed from ShinobiBuildSystem.
    */
   public static final double STAGE_FIVE_MOVEMENT_SPEED_CEILING_MULTIPLIER = 0.80D;
   /**
    * startHumanBoulder adds a MULTIPLY_TOTAL modifier of 1.0, which yields the doubling this value
    * describes.
    */
   public static final double HUMAN_BOULDER_MOVEMENT_SPEED_MULTIPLIER = 2.0D;
   /**
    * At stage 5 during Human Boulder the ceiling is raised to 1.60 times the normal derived speed.
    */
   public static final double STAGE_FIVE_HUMAN_BOULDER_SPEED_CEILING_MULTIPLIER = 1.60D;
   /**
    * Added to upward jump velocity for each stage above 1, so stage 5 adds 0.40.
    */
   public static final double JUMP_VELOCITY_BONUS_PER_EXTRA_STAGE = 0.10D;
   /**
    * Returned by getChakraClimbSpeedMultiplier whenever Multi Size is active, at any stage.
    */
   public static final double CHAKRA_CLIMB_SPEED_MULTIPLIER = 2.0D;
   /**
    * Chance per projectile impact that a stage 5 target tries to deflect the projectile.
    */
   public static final double PROJECTILE_REFLECTION_CHANCE = 0.25D;
   /**
    * Base Multi Size cooldown after the mode ends; getModeCooldownTicks adds 10% per stage, giving
    * 3300 ticks at stage 1 and 4500 at stage 5.
    */
   public static final int MODE_BASE_COOLDOWN_TICKS = 3000;
   public static final double MODE_COOLDOWN_STAGE_FRACTION = 0.10D;
   /**
    * Chakra spent up front by castHumanBoulder for a player cast; NPC casts through
    * startHumanBoulderForNpc pay nothing.
    */
   public static final double HUMAN_BOULDER_CHAKRA_COST = 100.0D;
   public static final double HUMAN_BOULDER_REGISTRY_CHAKRA_COST = 90.90909090909090D;
   /**
    * Fixed cooldown set on the cast slot as soon as Human Boulder starts, not when it ends.
    */
   public static final int HUMAN_BOULDER_COOLDOWN_TICKS = 460;
   /**
    * The roll ends after this many ticks unless a collision ends it first; startHumanBoulder also
    * uses a matching 160L literal for the end tick.
    */
   public static final int HUMAN_BOULDER_MAX_DURATION_TICKS = 160;
   /**
    * Collisions are ignored until this many ticks after the start; startHumanBoulder stores the
    * arm tick with a matching 4L literal.
    */
   public static final int HUMAN_BOULDER_COLLISION_GRACE_TICKS = 4;
   /**
    * Direct and splash damage are scaled by getHumanBoulderDamageMultiplierForStage, so with stage
    * 2 or higher they become 70 and 56.
    */
   public static final float HUMAN_BOULDER_DIRECT_DAMAGE = 35.0F;
   public static final float HUMAN_BOULDER_SPLASH_DAMAGE = 28.0F;
   /**
    * Upper bound on the stage-based Human Boulder damage multiplier.
    */
   public static final double HUMAN_BOULDER_MAX_DAMAGE_MULTIPLIER = 2.0D;
   /**
    * Splash radius before scaling by the size multiplier; stage 3 gives a 15 block radius and no
    * Multi Size gives 5.
    */
   public static final double HUMAN_BOULDER_BASE_RADIUS = 5.0D;
   /**
    * Knockback strength, root duration in ticks, and camera shake duration in ticks used when the
    * boulder hits.
    */
   public static final double HUMAN_BOULDER_KNOCKBACK = 2.0D;
   public static final int HUMAN_BOULDER_ROOT_TICKS = 20;
   public static final int HUMAN_BOULDER_SHAKE_TICKS = 40;
   /**
    * Charge state keys: the current charge stage, the world tick at which the next stage is due,
    * and the combat slot the charge started from. The presence of the next-tick key is what marks
    * a charge in progress.
    */
   private static final String CHARGE_STAGE_KEY = "iceeramen_akimichi_charge_stage";
   private static final String CHARGE_NEXT_TICK_KEY = "iceeramen_akimichi_charge_next";
   private static final String CHARGE_SLOT_KEY = "iceeramen_akimichi_charge_slot";
   /**
    * Mode keys: the slot whose cooldown is set when the mode ends, and the world tick at which the
    * next upkeep payment is due.
    */
   private static final String MODE_SLOT_KEY = "iceeramen_akimichi_mode_slot";
   private static final String MODE_NEXT_UPKEEP_TICK_KEY = "iceeramen_akimichi_mode_next_upkeep";
   /**
    * Boulder keys: the world tick when the roll ends, the tick from which collisions count, and
    * the cast slot.
    */
   private static final String BOULDER_END_TICK_KEY = "iceeramen_akimichi_boulder_end";
   private static final String BOULDER_ARM_TICK_KEY = "iceeramen_akimichi_boulder_arm";
   private static final String BOULDER_SLOT_KEY = "iceeramen_akimichi_boulder_slot";
   /**
    * Fixed modifier UUIDs let each modifier be looked up, replaced or removed by id on every tick,
    * so reapplying never stacks duplicates. The attack damage id is package-visible and is the one
    * excluded by getAttackDamageWithoutMultiSize.
    */
   static final UUID MODE_ATTACK_DAMAGE_ID = UUID.fromString("1d707722-33d7-4e39-aea3-0ad7641c9c01");
   private static final UUID MODE_ATTACK_SPEED_ID = UUID.fromString("1d707722-33d7-4e39-aea3-0ad7641c9c02");
   private static final UUID BOULDER_MOVEMENT_SPEED_ID = UUID.fromString("1d707722-33d7-4e39-aea3-0ad7641c9c03");
   private static final UUID MODE_MOVEMENT_SPEED_ID = UUID.fromString("1d707722-33d7-4e39-aea3-0ad7641c9c04");
   private static final UUID STAGE_FIVE_MOVEMENT_SPEED_CEILING_ID = UUID.fromString("1d707722-33d7-4e39-aea3-0ad7641c9c05");
   /**
    * Tolerance for comparing speeds and modifier amounts, so tiny floating point differences do
    * not cause a modifier to be removed and re-added each tick.
    */
   private static final double SPEED_EPSILON = 1.0E-8D;
   // Per-hit damage bookkeeping for Multi Size player melee against NPCs, keyed weakly by damage source.
   private static final Map<DamageSource, AkimichiJutsuSystem.MultiSizeNpcMeleeDamageReceipt> MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS = new WeakHashMap<>();

   /**
    * Never instantiated; every member is static.
    */
   private AkimichiJutsuSystem() {
   }

   /**
    * Pressing the technique toggles it: an active mode is ended with its stage-based cooldown, a
    * running charge makes this call fail quietly, and otherwise a new charge starts at stage 0.
    * Chakra is not spent here; tickCharge pays for each stage as it is reached.
    */
   public static boolean startMultiSizeCharge(JutsuCastContext context) {
      JutsuCastContext checked = JutsuCastContext.require(context, "Multi Size Technique charge", "akimichi_multi_size_technique");
      ServerPlayerEntity player = checked.getPlayer();
      // A second press while the mode is active ends it and starts the cooldown instead of
      // starting a new charge.
      if (isMultiSizeActive(player)) {
         return endActiveMultiSize(player, true);
      } else if (isMultiSizeBlockedByCompleteSusanoo(player)) {
         ShinobiUnlockService.message(player, "Multi Size Technique cannot be used with Complete Susanoo.");
         checked.suppressFailureMessage();
         return false;
      } else {
         CompoundNBT data = player.getPersistentData();
         // A charge already running is left alone and the call fails without a message.
         if (data.func_74764_b("iceeramen_akimichi_charge_next")) {
            checked.suppressFailureMessage();
            return false;
         } else {
            // The first stage is not reached until 20 ticks from now, when tickCharge advances it
            // and pays for it.
            data.func_74768_a("iceeramen_akimichi_charge_stage", 0);
            data.func_74768_a("iceeramen_akimichi_charge_slot", checked.getSlot());
            data.func_74772_a("iceeramen_akimichi_charge_next", player.field_70170_p.func_82737_E() + 20L);
            // Animation code 1 marks the start of a charge on the slot; clearCharge sends code 2
            // when a charge stops.
            IceeMenuNetwork.sendCombatSlotAnimation(player, checked.getSlot(), 1);
            return true;
         }
      }
   }

   /**
    * Ends a charge early and activates the mode at whatever stage was reached. Releasing before
    * the first 20 ticks pass leaves stage 0, so nothing activates and, because stages are paid
    * only as they are reached, no chakra was spent.
    */
   public static boolean releaseMultiSizeCharge(JutsuCastContext context) {
      JutsuCastContext checked = JutsuCastContext.require(context, "Multi Size Technique release", "akimichi_multi_size_technique");
      ServerPlayerEntity player = checked.getPlayer();
      if (!player.getPersistentData().func_74764_b("iceeramen_akimichi_charge_next")) {
         checked.suppressFailureMessage();
         return false;
      } else {
         // Stage and slot are read before clearCharge, which removes both keys; reading them
         // afterwards would give 0.
         int stage = getChargingStage(player);
         int slot = player.getPersistentData().func_74762_e("iceeramen_akimichi_charge_slot");
         clearCharge(player);
         if (stage <= 0) {
            checked.suppressFailureMessage();
            return false;
         } else {
            // activateMultiSize can still refuse if Complete Susanoo became active during the
            // charge.
            boolean activated = activateMultiSize(player, stage, slot);
            if (!activated) {
               checked.suppressFailureMessage();
            }

            return activated;
         }
      }
   }

   /**
    * Checks run in a fixed order so chakra is spent only after every other condition passes:
    * Susanoo stage 3 or higher, sprinting (per its message), and an already active roll.
    */
   public static boolean castHumanBoulder(JutsuCastContext context) {
      JutsuCastContext checked = JutsuCastContext.require(context, "Human Boulder cast", "akimichi_human_boulder");
      ServerPlayerEntity player = checked.getPlayer();
      if (isHumanBoulderBlockedBySusanoo(player)) {
         player.func_146105_b(new StringTextComponent("Human Boulder cannot be activated during Susanoo Stage 3 or higher."), false);
         checked.suppressFailureMessage();
         return false;
      } else if (!player.func_70051_ag()) {
         player.func_146105_b(new StringTextComponent("Human Boulder can only be activated while sprinting."), false);
         checked.suppressFailureMessage();
         return false;
      } else if (isHumanBoulderActive(player)) {
         checked.suppressFailureMessage();
         return false;
      } else if (!JutsuCombatService.spendRawChakra(player, HUMAN_BOULDER_CHAKRA_COST, "akimichi_human_boulder")) {
         return false;
      } else {
         startHumanBoulder(player, checked.getSlot());
         // The cooldown starts at cast time, so it runs during the up to 160 tick roll.
         JutsuCombatService.setModernCooldownFixed(player, checked.getSlot(), checked.getRequirement(), HUMAN_BOULDER_COOLDOWN_TICKS);
         return true;
      }
   }

   /**
    * Activates Multi Size on an NPC with no charge, no activation cost and no Susanoo check. The
    * stage is clamped, so 0 or negative becomes 1 and 9 becomes 5. No upkeep key is written;
    * tickMultiSizeUpkeep schedules the first payment on the next tick.
    */
   public static boolean activateMultiSizeForNpc(LivingEntity npc, int stage) {
      if (!isServerLiving(npc)) {
         return false;
      } else {
         // Makes sure the NPC has chakra to pay upkeep; otherwise the first payment could fail and
         // clear the mode.
         ensureNpcMultiSizeChakra(npc);
         activateMultiSizeStatus(npc, clampStage(stage));
         applyModeAttributes(npc, clampStage(stage));
         // Runs after the new modifiers are applied, because the ceiling amount is computed from
         // them.
         reconcileStageFiveMovementSpeedCeiling(npc);
         npc.func_213323_x_();
         return true;
      }
   }

   /**
    * Starts a roll for an NPC with slot 0 and no cost, sprint check, Susanoo check or cooldown. It
    * fails only if the NPC is not live on the server or is already rolling.
    */
   public static boolean startHumanBoulderForNpc(LivingEntity npc) {
      if (isServerLiving(npc) && !isHumanBoulderActive(npc)) {
         startHumanBoulder(npc, 0);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Activity is read only from the StatusController status, not from the NBT mode keys.
    */
   public static boolean isMultiSizeActive(Entity entity) {
      return entity != null && StatusController.isActive(entity, "akimichi_multi_size");
   }

   /**
    * Only Susanoo stage 4 blocks Multi Size; Human Boulder is blocked from stage 3 upward.
    */
   public static boolean isMultiSizeBlockedByCompleteSusanoo(Entity entity) {
      return entity instanceof LivingEntity && SusanooModeSystem.isActiveStage((LivingEntity)entity, 4);
   }

   /**
    * Returns 0 when inactive; otherwise the status amplifier clamped to 1 to 5, so a stored
    * amplifier of 0 still reads as stage 1.
    */
   public static int getMultiSizeStage(Entity entity) {
      return isMultiSizeActive(entity) ? clampStage(StatusController.getAmplifier(entity, "akimichi_multi_size")) : 0;
   }

   public static double getSizeMultiplier(Entity entity) {
      return getSizeMultiplierForStage(getMultiSizeStage(entity));
   }

   /**
    * The scale equals the stage, so stage 3 gives 3.0 and an inactive or zero stage gives 1.0.
    */
   public static double getSizeMultiplierForStage(int stage) {
      return stage <= 0 ? 1.0D : (double)clampStage(stage);
   }

   /**
    * Stage 0 and 1 give 1.0; every stage from 2 up is capped at 2.0.
    */
   public static double getHumanBoulderDamageMultiplierForStage(int stage) {
      return Math.min(Math.max(stage, 1), HUMAN_BOULDER_MAX_DAMAGE_MULTIPLIER);
   }

   public static float getHumanBoulderDamageForStage(float baseDamage, int stage) {
      return (float)((double)baseDamage * getHumanBoulderDamageMultiplierForStage(stage));
   }

   /**
    * Stage is clamped to 0 to 5 here rather than 1 to 5, so stage 4 gives 0.20 and a negative
    * stage gives no reduction.
    */
   public static double getDamageReductionForStage(int stage) {
      return DAMAGE_REDUCTION_PER_STAGE * (double)MathHelper.func_76125_a(stage, 0, MAX_CHARGE_STAGE);
   }

   /**
    * Stage 4 costs 8 chakra per upkeep interval; stages outside 0 to 5 are clamped first.
    */
   public static double getChakraUpkeepPerSecondForStage(int stage) {
      return CHAKRA_UPKEEP_PER_STAGE_PER_SECOND * (double)MathHelper.func_76125_a(stage, 0, MAX_CHARGE_STAGE);
   }

   /**
    * Only stage 5 returns a penalty; applyModeAttributes applies it negated, as a -0.20
    * MULTIPLY_TOTAL.
    */
   public static double getMovementSpeedPenaltyForStage(int stage) {
      return MathHelper.func_76125_a(stage, 0, MAX_CHARGE_STAGE) >= 5 ? STAGE_FIVE_MOVEMENT_SPEED_PENALTY : 0.0D;
   }

   /**
    * Positive infinity means no ceiling for stages below 5; callers detect it with
    * Double.isFinite.
    */
   public static double getMovementSpeedCeilingMultiplierForStage(int stage, boolean humanBoulderActive) {
      if (MathHelper.func_76125_a(stage, 0, MAX_CHARGE_STAGE) < 5) {
         return Double.POSITIVE_INFINITY;
      } else {
         return humanBoulderActive ? STAGE_FIVE_HUMAN_BOULDER_SPEED_CEILING_MULTIPLIER : STAGE_FIVE_MOVEMENT_SPEED_CEILING_MULTIPLIER;
      }
   }

   /**
    * Caps a combined speed multiplier at the stage ceiling, for example 2.0 at stage 5 during
    * Human Boulder becomes 1.6. NaN, infinite or negative input throws instead of being clamped.
    */
   public static double capMovementSpeedMultiplier(double combinedMultiplier, int stage, boolean humanBoulderActive) {
      if (Double.isFinite(combinedMultiplier) && !(combinedMultiplier < 0.0D)) {
         double stageFiveCeiling = getMovementSpeedCeilingMultiplierForStage(stage, humanBoulderActive);
         return Math.min(combinedMultiplier, stageFiveCeiling);
      } else {
         throw new IllegalArgumentException("Akimichi movement multiplier must be finite and non-negative: " + combinedMultiplier + ".");
      }
   }

   // Returns the MULTIPLY_TOTAL amount that scales the uncapped speed down to the stage ceiling, or 0 when no cap applies.
   static double getMovementSpeedCeilingModifierAmount(double uncappedSpeed, double normalDerivedSpeed, int stage, boolean humanBoulderActive) {
      if (Double.isFinite(uncappedSpeed) && !(uncappedSpeed < 0.0D) && Double.isFinite(normalDerivedSpeed) && !(normalDerivedSpeed < 0.0D)) {
         double multiplier = getMovementSpeedCeilingMultiplierForStage(stage, humanBoulderActive);
         // Zero uncapped speed returns 0 so the ratio below never divides by zero; below stage 5
         // the infinite ceiling also returns 0.
         if (Double.isFinite(multiplier) && !(uncappedSpeed <= 0.0D)) {
            double ceiling = normalDerivedSpeed * multiplier;
            // Example at stage 5 during the roll: uncapped 0.20 and normal 0.10 give a ceiling of
            // 0.16 and an amount of 0.16 / 0.20 - 1 = -0.20, and multiplying 0.20 by 0.80 lands
            // exactly on 0.16. Speeds already within epsilon of the ceiling need no modifier.
            return uncappedSpeed <= ceiling + SPEED_EPSILON ? 0.0D : ceiling / uncappedSpeed - 1.0D;
         } else {
            return 0.0D;
         }
      } else {
         throw new IllegalArgumentException("Akimichi movement speeds must be finite and non-negative.");
      }
   }

   /**
    * Below stage 5 the roll moves at 1.3 times the current speed but never slower than 0.26, so
    * 0.20 becomes 0.26 and 0.40 becomes 0.52. At stage 5 it is capped instead: effective 0.30 with
    * normal 0.10 gives 0.16.
    */
   static double getHumanBoulderTravelSpeed(double effectiveMovementSpeed, double normalDerivedSpeed, int stage) {
      if (Double.isFinite(effectiveMovementSpeed) && !(effectiveMovementSpeed < 0.0D) && Double.isFinite(normalDerivedSpeed) && !(normalDerivedSpeed < 0.0D)) {
         return MathHelper.func_76125_a(stage, 0, MAX_CHARGE_STAGE) >= 5 ? Math.min(effectiveMovementSpeed, normalDerivedSpeed * STAGE_FIVE_HUMAN_BOULDER_SPEED_CEILING_MULTIPLIER) : Math.max(0.26D, effectiveMovementSpeed * 1.3D);
      } else {
         throw new IllegalArgumentException("Akimichi Human Boulder speeds must be finite and non-negative.");
      }
   }

   /**
    * Brings the ceiling modifier into line with the current state and returns it, or null when no
    * cap is needed. Safe to call every tick: a matching modifier is kept as is, a stale one is
    * replaced, and a zero amount removes it.
    */
   static AttributeModifier reconcileMovementSpeedCeiling(ModifiableAttributeInstance movement, double normalDerivedSpeed, int stage, boolean humanBoulderActive) {
      if (movement == null) {
         return null;
      } else {
         AttributeModifier existing = movement.func_111127_a(STAGE_FIVE_MOVEMENT_SPEED_CEILING_ID);
         // The speed is measured without the ceiling modifier itself; measuring with it would make
         // the next tick see an already capped speed, compute 0, remove the cap, and flip back and
         // forth each tick.
         double uncappedSpeed = getMovementSpeedWithoutCeiling(movement);
         double amount = getMovementSpeedCeilingModifierAmount(uncappedSpeed, normalDerivedSpeed, stage, humanBoulderActive);
         if (Math.abs(amount) <= SPEED_EPSILON) {
            movement.func_188479_b(STAGE_FIVE_MOVEMENT_SPEED_CEILING_ID);
            return null;
         } else if (existing != null && existing.func_220375_c() == AttributeModifier.Operation.MULTIPLY_TOTAL && Math.abs(existing.func_111164_d() - amount) <= SPEED_EPSILON) {
            return existing;
         } else {
            movement.func_188479_b(STAGE_FIVE_MOVEMENT_SPEED_CEILING_ID);
            AttributeModifier ceiling = new AttributeModifier(STAGE_FIVE_MOVEMENT_SPEED_CEILING_ID, "Akimichi Stage Five movement speed ceiling", amount, AttributeModifier.Operation.MULTIPLY_TOTAL);
            movement.func_233767_b_(ceiling);
            return ceiling;
         }
      }
   }

   /**
    * Uses only a floor at 0, not the attribute's own clamp, so the ceiling math sees the raw
    * uncapped value.
    */
   static double getMovementSpeedWithoutCeiling(ModifiableAttributeInstance movement) {
      return getAttributeValueWithoutModifier(movement, STAGE_FIVE_MOVEMENT_SPEED_CEILING_ID, false);
   }

   /**
    * This overload applies the attribute's clamp, as used for attack damage.
    */
   static double getAttributeValueWithoutModifier(ModifiableAttributeInstance instance, UUID excludedModifierId) {
      return getAttributeValueWithoutModifier(instance, excludedModifierId, true);
   }

   // Recomputes the attribute value in vanilla operation order while skipping the excluded modifier.
   private static double getAttributeValueWithoutModifier(ModifiableAttributeInstance instance, UUID excludedModifierId, boolean applyAttributeClamp) {
      if (instance == null) {
         throw new IllegalArgumentException("Attribute counterfactual requires an attribute instance.");
      } else {
         Iterable<AttributeModifier> modifiers = instance.func_225505_c_();
         // Example: base 0.10 with an ADDITION of 0.05 gives 0.15; a MULTIPLY_BASE of 0.5 adds
         // 0.15 * 0.5 = 0.075 for 0.225; a MULTIPLY_TOTAL of -0.2 then gives 0.18.
         double afterAddition = instance.func_111125_b();

         for (AttributeModifier modifier : modifiers) {
            if (!excludedModifierId.equals(modifier.func_111167_a()) && modifier.func_220375_c() == AttributeModifier.Operation.ADDITION) {
               afterAddition += modifier.func_111164_d();
            }
         }

         double afterMultiplyBase = afterAddition;

         for (AttributeModifier modifier : modifiers) {
            if (!excludedModifierId.equals(modifier.func_111167_a()) && modifier.func_220375_c() == AttributeModifier.Operation.MULTIPLY_BASE) {
               // Each MULTIPLY_BASE is scaled from the post-addition value, not from the running
               // sum, so two such modifiers do not compound.
               afterMultiplyBase += afterAddition * modifier.func_111164_d();
            }
         }

         double result = afterMultiplyBase;

         for (AttributeModifier modifier : modifiers) {
            if (!excludedModifierId.equals(modifier.func_111167_a()) && modifier.func_220375_c() == AttributeModifier.Operation.MULTIPLY_TOTAL) {
               result *= 1.0D + modifier.func_111164_d();
            }
         }

         return applyAttributeClamp ? instance.func_111123_a().func_111109_a(result) : Math.max(0.0D, result);
      }
   }

   /**
    * Gives the attack damage the entity would have without the Multi Size strength modifier. With
    * base damage 1 at stage 3, the +2.0 MULTIPLY_TOTAL makes the value 3 while this returns 1. If
    * the entity has no attack damage instance, it falls back to the entity's own attribute value.
    */
   public static double getAttackDamageWithoutMultiSize(LivingEntity living) {
      if (living == null) {
         throw new IllegalArgumentException("Akimichi attack counterfactual requires a living entity.");
      } else {
         ModifiableAttributeInstance attack = living.func_110148_a(Attributes.field_233823_f_);
         return attack == null ? living.func_233637_b_(Attributes.field_233823_f_) : getAttributeValueWithoutModifier(attack, MODE_ATTACK_DAMAGE_ID);
      }
   }

   /**
    * Server side only; the normal derived speed from ShinobiBuildSystem is the reference the stage
    * five ceilings multiply.
    */
   public static void reconcileStageFiveMovementSpeedCeiling(LivingEntity living) {
      if (living != null && living.field_70170_p != null && !living.field_70170_p.field_72995_K) {
         reconcileMovementSpeedCeiling(living.func_110148_a(Attributes.field_233821_d_), ShinobiBuildSystem.getNormalDerivedMovementSpeed(living), getMultiSizeStage(living), isHumanBoulderActive(living));
      }
   }

   /**
    * Stage 1 adds nothing and each further stage adds 0.10, so stage 3 adds 0.20; the stage is
    * clamped to 0 to 5 first.
    */
   public static double getJumpVelocityBonusForStage(int stage) {
      int boundedStage = MathHelper.func_76125_a(stage, 0, MAX_CHARGE_STAGE);
      return (double)Math.max(0, boundedStage - 1) * JUMP_VELOCITY_BONUS_PER_EXTRA_STAGE;
   }

   public static double getAdditionalMeleeReach(Entity entity, double baseReach) {
      return getAdditionalMeleeReachForStage(getMultiSizeStage(entity), baseReach);
   }

   /**
    * Adds the base reach once for every stage above 1: base 3 at stage 3 adds 6. A non-positive,
    * NaN or infinite base adds nothing.
    */
   public static double getAdditionalMeleeReachForStage(int stage, double baseReach) {
      if (Double.isFinite(baseReach) && !(baseReach <= 0.0D)) {
         int boundedStage = MathHelper.func_76125_a(stage, 0, MAX_CHARGE_STAGE);
         return baseReach * (double)Math.max(0, boundedStage - 1);
      } else {
         return 0.0D;
      }
   }

   /**
    * A null player gets the plain multiplier of 1.0.
    */
   public static double getChakraPillEffectMultiplier(PlayerEntity player) {
      return player != null && ShinobiUnlockService.hasUnlock(player, "iceeramen:akimichi_expansive_hunger_unlock") ? CHAKRA_PILL_MULTIPLIER : 1.0D;
   }

   public static double getChakraClimbSpeedMultiplier(LivingEntity living) {
      return isMultiSizeActive(living) ? CHAKRA_CLIMB_SPEED_MULTIPLIER : 1.0D;
   }

   public static boolean isHumanBoulderActive(Entity entity) {
      return entity != null && StatusController.isActive(entity, "akimichi_human_boulder");
   }

   /**
    * Susanoo stages 3, 4 and 5 each block the roll.
    */
   public static boolean isHumanBoulderBlockedBySusanoo(Entity entity) {
      return entity instanceof LivingEntity && (SusanooModeSystem.isActiveStage((LivingEntity)entity, 3) || SusanooModeSystem.isActiveStage((LivingEntity)entity, 4) || SusanooModeSystem.isActiveStage((LivingEntity)entity, 5));
   }

   /**
    * Ends a roll that is active or still has its end key while Susanoo is at stage 3 or higher,
    * and returns whether anything was ended. onPlayerTick runs it before the charge and living
    * ticks.
    */
   public static boolean enforceHumanBoulderSusanooLockout(ServerPlayerEntity player) {
      if (player != null && player.field_70170_p != null && !player.field_70170_p.field_72995_K && isHumanBoulderBlockedBySusanoo(player)) {
         boolean active = isHumanBoulderActive(player) || player.getPersistentData().func_74764_b("iceeramen_akimichi_boulder_end");
         if (active) {
            endHumanBoulder(player);
         }

         return active;
      } else {
         return false;
      }
   }

   /**
    * Same check as isHumanBoulderBlockedBySusanoo, covering stages 3 to 5 despite its name; the
    * method below likewise just delegates.
    */
   public static boolean isHumanBoulderBlockedBySusanooStageThree(Entity entity) {
      return isHumanBoulderBlockedBySusanoo(entity);
   }

   public static boolean enforceHumanBoulderStageThreeLockout(ServerPlayerEntity player) {
      return enforceHumanBoulderSusanooLockout(player);
   }

   /**
    * Stage is clamped to 1 to 5 first, so stage 0 still gives 3300 ticks; stage 3 gives 3900 and
    * stage 5 gives 4500.
    */
   public static int getModeCooldownTicks(int stage) {
      return (int)Math.round(3000.0D * (1.0D + MODE_COOLDOWN_STAGE_FRACTION * (double)clampStage(stage)));
   }

   /**
    * Ends an active mode, with its cooldown, unless the caller names the Multi Size requirement as
    * allowed.
    */
   public static void forceEndMultiSizeUnless(ServerPlayerEntity player, String allowedRequirementId) {
      if (player != null && isMultiSizeActive(player) && !"akimichi_multi_size_technique".equals(allowedRequirementId)) {
         endActiveMultiSize(player, true);
      }
   }

   public static boolean enforceMultiSizeCompleteSusanooLockout(ServerPlayerEntity player) {
      return player != null && isMultiSizeBlockedByCompleteSusanoo(player) ? endActiveMultiSize(player, true) : false;
   }

   /**
    * Client-side or null calls do nothing and return false. Returns whether a mode was active; the
    * cooldown is set only in that case and only when requested.
    */
   public static boolean endActiveMultiSize(ServerPlayerEntity player, boolean applyCooldown) {
      if (player != null && player.field_70170_p != null && !player.field_70170_p.field_72995_K) {
         // Stage and slot are read before clearMultiSize removes the status and the mode slot key;
         // a missing slot key reads as 0.
         int stage = getMultiSizeStage(player);
         int slot = player.getPersistentData().func_74762_e("iceeramen_akimichi_mode_slot");
         boolean active = stage > 0;
         clearMultiSize(player);
         if (active && applyCooldown) {
            JutsuRequirement requirement = JutsuRequirementRegistry.get("akimichi_multi_size_technique");
            JutsuCombatService.setModernCooldownFixed(player, slot, requirement, getModeCooldownTicks(stage));
         }

         return active;
      } else {
         return false;
      }
   }

   /**
    * Stops a charge in progress and any roll, but leaves an active Multi Size mode running.
    */
   public static void cancelChargeAndHumanBoulder(ServerPlayerEntity player) {
      if (player != null) {
         clearCharge(player);
         endHumanBoulder(player);
      }
   }

   /**
    * Runs at the end of the player tick, at lowest priority, on the server only. A dead player has
    * all state cleared. Otherwise the Susanoo lockout runs first, then the charge advances, and
    * only then are mode and roll ticked, so a charge that completes this tick gets its attributes
    * applied in the same tick.
    */
   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayerEntity && event.player.field_70170_p != null && !event.player.field_70170_p.field_72995_K) {
         ServerPlayerEntity player = (ServerPlayerEntity)event.player;
         if (!player.func_70089_S()) {
            clearAll(player);
         } else {
            enforceHumanBoulderSusanooLockout(player);
            tickCharge(player);
            tickLiving(player);
         }
      }
   }

   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void onLivingTick(LivingEvent.LivingUpdateEvent event) {
      LivingEntity living = event.getEntityLiving();
      if (!(living instanceof PlayerEntity) && isServerLiving(living)) {
         tickLiving(living);
      }
   }

   @SubscribeEvent(
      priority = EventPriority.LOW
   )
   public static void onLivingHurt(LivingHurtEvent event) {
      LivingEntity target = event.getEntityLiving();
      if (!event.isCanceled() && !(event.getAmount() <= 0.0F) && isServerLiving(target) && isMultiSizeActive(target) && !isUnreducedDamage(event.getSource())) {
         Entity attacker = event.getSource() == null ? null : event.getSource().func_76346_g();
         event.setAmount(applyMultiSizeDefense(event.getAmount(), getMultiSizeStage(target), isBoss(attacker)));
      }
   }

   @SubscribeEvent(
      priority = EventPriority.HIGHEST
   )
   public static void onProjectileImpact(ProjectileImpactEvent event) {
      if (!event.isCanceled() && event.getRayTraceResult() instanceof EntityRayTraceResult) {
         Entity hit = ((EntityRayTraceResult)event.getRayTraceResult()).func_216348_a();
         Entity projectile = event.getEntity();
         if (hit instanceof LivingEntity && hit.field_70170_p != null && !hit.field_70170_p.field_72995_K && getMultiSizeStage(hit) >= 5 && JutsuProjectileInteractionService.isInteractionCandidate(projectile) && hit.field_70170_p.field_73012_v.nextDouble() < PROJECTILE_REFLECTION_CHANCE) {
            JutsuProjectileInteractionService.Result result = JutsuProjectileInteractionService.interact((LivingEntity)hit, projectile, ((LivingEntity)hit).func_70040_Z());
            if (result != JutsuProjectileInteractionService.Result.IGNORED) {
               event.setCanceled(true);
            }

         }
      }
   }

   @SubscribeEvent
   public static void onSize(EntityEvent.Size event) {
      Entity entity = event.getEntity();
      if (entity instanceof LivingEntity) {
         int stage = getMultiSizeStage(entity);
         if (stage > 1) {
            float scale = (float)stage;
            EntitySize base = event.getNewSize();
            event.setNewSize(EntitySize.func_220314_b(base.field_220315_a * scale, base.field_220316_b * scale));
            event.setNewEyeHeight(event.getNewEyeHeight() * scale);
         }
      }
   }

   @SubscribeEvent
   public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
      LivingEntity living = event.getEntityLiving();
      double bonus = getJumpVelocityBonusForStage(getMultiSizeStage(living));
      if (!(bonus <= 0.0D)) {
         Vector3d motion = living.func_213322_ci();
         living.func_213293_j(motion.field_72450_a, motion.field_72448_b + bonus, motion.field_72449_c);
         living.field_70133_I = true;
      }
   }

   @SubscribeEvent
   public static void onDeath(LivingDeathEvent event) {
      clearAll(event.getEntityLiving());
   }

   @SubscribeEvent
   public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      clearAll(event.getPlayer());
   }

   @SubscribeEvent
   public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
      clearAll(event.getPlayer());
   }

   @SubscribeEvent
   public static void onClone(PlayerEvent.Clone event) {
      // Both the old and the new player instance are cleared.
      clearAll(event.getOriginal());
      clearAll(event.getPlayer());
   }

   @SubscribeEvent
   public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
      clearAll(event.getPlayer());
   }

   @SubscribeEvent
   public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
      if (event.getPlayer() instanceof LivingEntity && event.getPlayer().field_70170_p != null && !event.getPlayer().field_70170_p.field_72995_K) {
         reconcileStageFiveMovementSpeedCeiling(event.getPlayer());
      }
   }

   @SubscribeEvent
   public static void onStartTracking(PlayerEvent.StartTracking event) {
      if (event.getPlayer() instanceof ServerPlayerEntity) {
         ServerPlayerEntity viewer = (ServerPlayerEntity)event.getPlayer();
         Entity target = event.getTarget();
         int stage = getMultiSizeStage(target);
         if (stage > 0) {
            IceeMenuNetwork.sendStatusVisualTo(viewer, target, "akimichi_multi_size", true, stage);
         }

         if (isHumanBoulderActive(target)) {
            IceeMenuNetwork.sendStatusVisualTo(viewer, target, "akimichi_human_boulder", true, stage);
         }

      }
   }

   // Advances the charge one stage per interval, paying a fraction of max chakra each time; activates on max stage or when chakra runs out.
   private static void tickCharge(ServerPlayerEntity player) {
      CompoundNBT data = player.getPersistentData();
      if (data.func_74764_b("iceeramen_akimichi_charge_next")) {
         // Complete Susanoo cancels the charge outright; nothing is activated even if stages were
         // already paid.
         if (isMultiSizeBlockedByCompleteSusanoo(player)) {
            clearCharge(player);
            ShinobiUnlockService.message(player, "Multi Size Technique cannot be used with Complete Susanoo.");
         } else {
            long now = player.field_70170_p.func_82737_E();
            long next = data.func_74763_f("iceeramen_akimichi_charge_next");
            int stage = getChargingStage(player);

            // The loop catches up if ticks were missed. If the charge started at tick T and this
            // runs at T+65, stages become due at T+20, T+40 and T+60, so three stages are paid in
            // one call and the next becomes T+80.
            while(stage < MAX_CHARGE_STAGE && now >= next) {
               // The cost is read from current max chakra at each stage, so with 150 max chakra
               // each stage costs 15.
               double cost = ShinobiBuildSystem.getMaxChakra(player) * CHAKRA_FRACTION_PER_STAGE;
               // Running out of chakra ends the charge and activates at the stage already reached;
               // at stage 0 nothing activates.
               if (!JutsuCombatService.spendRawChakra(player, cost, "akimichi_multi_size_technique")) {
                  int slot = data.func_74762_e("iceeramen_akimichi_charge_slot");
                  clearCharge(player);
                  if (stage > 0) {
                     activateMultiSize(player, stage, slot);
                  }

                  return;
               }

               ++stage;
               next += 20L;
               data.func_74768_a("iceeramen_akimichi_charge_stage", stage);
               data.func_74772_a("iceeramen_akimichi_charge_next", next);
            }

            // Reaching stage 5 activates at once; the player does not need to release.
            if (stage >= MAX_CHARGE_STAGE) {
               int slot = data.func_74762_e("iceeramen_akimichi_charge_slot");
               clearCharge(player);
               activateMultiSize(player, MAX_CHARGE_STAGE, slot);
            }

         }
      }
   }

   /**
    * If upkeep is not paid, the stage is treated as 0 for this tick, so the mode attributes are
    * stripped. Step height follows the stage: 1.05 times the stage, so 3.15 at stage 3.
    */
   private static void tickLiving(LivingEntity living) {
      int stage = getMultiSizeStage(living);
      if (stage > 0 && !tickMultiSizeUpkeep(living, stage)) {
         stage = 0;
      }

      if (stage > 0) {
         applyModeAttributes(living, stage);
         living.field_70138_W = 1.05F * (float)stage;
      } else {
         removeModeAttributes(living);
      }

      if (isHumanBoulderActive(living)) {
         tickHumanBoulder(living);
      } else {
         // A leftover end key without an active status, such as after the status's own duration
         // ran out, is cleaned up through endHumanBoulder.
         if (living.getPersistentData().func_74764_b("iceeramen_akimichi_boulder_end")) {
            endHumanBoulder(living);
         }

         // The boulder speed modifier is removed on every tick without a roll, so it cannot
         // persist after the status ends.
         removeAttribute(living, Attributes.field_233821_d_, BOULDER_MOVEMENT_SPEED_ID);
      }

      // Runs last, after the mode and boulder modifiers are settled, because the ceiling amount is
      // computed from them.
      reconcileStageFiveMovementSpeedCeiling(living);
   }

   /**
    * Clears other active modes first, records the slot for the later cooldown, and schedules the
    * first upkeep 20 ticks ahead, so the activation tick itself is not charged.
    */
   private static boolean activateMultiSize(ServerPlayerEntity player, int stage, int slot) {
      if (isMultiSizeBlockedByCompleteSusanoo(player)) {
         ShinobiUnlockService.message(player, "Multi Size Technique cannot be used with Complete Susanoo.");
         return false;
      } else {
         JutsuCombatService.clearOtherActiveModes(player, "akimichi_multi_size_technique");
         player.getPersistentData().func_74768_a("iceeramen_akimichi_mode_slot", slot);
         player.getPersistentData().func_74772_a("iceeramen_akimichi_mode_next_upkeep", player.field_70170_p.func_82737_E() + 20L);
         activateMultiSizeStatus(player, stage);
         applyModeAttributes(player, stage);
         reconcileStageFiveMovementSpeedCeiling(player);
         player.field_70138_W = 1.05F * (float)stage;
         player.func_213323_x_();
         player.field_70170_p.func_184148_a((PlayerEntity)null, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), SoundEvents.field_187727_dV, SoundCategory.PLAYERS, 1.0F, 0.55F);
         return true;
      }
   }

   private static void activateMultiSizeStatus(LivingEntity living, int stage) {
      // Duration -1 is passed, so the status stays until it is cleared; the amplifier holds the
      // stage.
      StatusController.activate(living, "akimichi_multi_size", -1, clampStage(stage), "akimichi_multi_size_technique");
      IceeMenuNetwork.sendStatusVisual(living, "akimichi_multi_size", true, clampStage(stage));
   }

   /**
    * Removes status, mode keys and every mode modifier including the ceiling, and resets step
    * height to 1.05. The off visual is sent only when the mode was actually active, on the server.
    */
   private static void clearMultiSize(LivingEntity living) {
      if (living != null) {
         boolean active = isMultiSizeActive(living);
         StatusController.clear(living, "akimichi_multi_size");
         if (active && living.field_70170_p != null && !living.field_70170_p.field_72995_K) {
            IceeMenuNetwork.sendStatusVisual(living, "akimichi_multi_size", false, 0);
         }

         living.getPersistentData().func_82580_o("iceeramen_akimichi_mode_slot");
         living.getPersistentData().func_82580_o("iceeramen_akimichi_mode_next_upkeep");
         removeModeAttributes(living);
         living.field_70138_W = 1.05F;
         living.func_213323_x_();
      }
   }

   /**
    * The roll lasts 160 ticks and collisions count from 4 ticks after start. The status amplifier
    * and visual use the Multi Size stage at cast time, 0 when the mode is off. The +1.0
    * MULTIPLY_TOTAL doubles speed, and the ceiling is reconciled afterwards so it sees the roll as
    * active.
    */
   private static void startHumanBoulder(LivingEntity living, int slot) {
      CompoundNBT data = living.getPersistentData();
      data.func_74772_a("iceeramen_akimichi_boulder_end", living.field_70170_p.func_82737_E() + 160L);
      data.func_74772_a("iceeramen_akimichi_boulder_arm", living.field_70170_p.func_82737_E() + 4L);
      data.func_74768_a("iceeramen_akimichi_boulder_slot", slot);
      StatusController.activate(living, "akimichi_human_boulder", HUMAN_BOULDER_MAX_DURATION_TICKS, getMultiSizeStage(living), "akimichi_human_boulder");
      IceeMenuNetwork.sendStatusVisual(living, "akimichi_human_boulder", true, getMultiSizeStage(living));
      applyAttribute(living, Attributes.field_233821_d_, BOULDER_MOVEMENT_SPEED_ID, "Akimichi Human Boulder speed", 1.0D);
      living.func_70031_b(true);
      reconcileStageFiveMovementSpeedCeiling(living);
      living.field_70170_p.func_184148_a((PlayerEntity)null, living.func_226277_ct_(), living.func_226278_cu_(), living.func_226281_cx_(), SoundEvents.field_187596_cD, SoundCategory.PLAYERS, 0.9F, 0.72F);
   }

   private static void tickHumanBoulder(LivingEntity living) {
      // A DeepForestAreaControlSystem rejection ends the roll at once.
      if (living.field_70170_p instanceof ServerWorld && DeepForestAreaControlSystem.shouldRejectCast(living, "akimichi_human_boulder")) {
         endHumanBoulder(living);
      } else {
         if (living.field_70170_p.func_82737_E() >= living.getPersistentData().func_74763_f("iceeramen_akimichi_boulder_end")) {
            endHumanBoulder(living);
         } else {
            living.func_70031_b(true);
            int stage = getMultiSizeStage(living);
            reconcileStageFiveMovementSpeedCeiling(living);
            // At stage 5 a rooted roller keeps only its vertical motion, so it stands still
            // instead of rolling.
            if (stage >= 5 && (CombatControlStatusSystem.isMovementRooted(living) || StatusController.isActive(living, "movement_root"))) {
               Vector3d current = living.func_213322_ci();
               living.func_213293_j(0.0D, current.field_72448_b, 0.0D);
               living.field_70133_I = true;
            } else {
               // Roll along the horizontal look direction, falling back to yaw when looking straight up or down.
               Vector3d look = living.func_70040_Z();
               Vector3d horizontal = new Vector3d(look.field_72450_a, 0.0D, look.field_72449_c);
               if (horizontal.func_189985_c() < 1.0E-6D) {
                  horizontal = Vector3d.func_189986_a(0.0F, living.field_70177_z);
               } else {
                  horizontal = horizontal.func_72432_b();
               }

               // Horizontal velocity is overwritten every tick with the look direction times the
               // travel speed, while vertical motion is kept so gravity still applies.
               double speed = getHumanBoulderTravelSpeed(living.func_233637_b_(Attributes.field_233821_d_), ShinobiBuildSystem.getNormalDerivedMovementSpeed(living), stage);
               Vector3d current = living.func_213322_ci();
               living.func_213293_j(horizontal.field_72450_a * speed, current.field_72448_b, horizontal.field_72449_c * speed);
               living.field_70133_I = true;
               ServerWorld world = (ServerWorld)living.field_70170_p;
               // The collision radius grows with width but never drops below 0.8: width 0.6 gives
               // 0.8, and width 1.8 at stage 3 gives 1.17.
               double collisionRadius = Math.max(0.8D, (double)living.func_213311_cf() * 0.65D);
               List<JutsuRadialCombat.PreparedRadialTarget> collisionTargets = JutsuRadialCombat.collectPreparedRadialTargets(world, living, living.func_213303_ch(), collisionRadius);
               // The primary target is the nearest prepared target other than the roller itself.
               LivingEntity primary = collisionTargets.stream().filter((prepared) -> {
                  return prepared.getTarget() != living;
               }).min(Comparator.comparingDouble(JutsuRadialCombat.PreparedRadialTarget::getDistance)).map(JutsuRadialCombat.PreparedRadialTarget::getTarget).orElse(null);
               boolean collisionArmed = living.field_70170_p.func_82737_E() >= living.getPersistentData().func_74763_f("iceeramen_akimichi_boulder_arm");
               // Before the arm tick, nearby targets are ignored; after it, the first tick with a
               // primary target makes the impact and ends the roll.
               if (collisionArmed && primary != null) {
                  impactHumanBoulder(world, living, primary);
                  endHumanBoulder(living);
               }

            }
         }
      }
   }

   /**
    * The splash centers on the primary target, not on the roller. At stage 3 the radius is 15,
    * direct damage 70 and splash 56; with no Multi Size it is radius 5, 35 and 28.
    */
   private static void impactHumanBoulder(ServerWorld world, LivingEntity caster, LivingEntity primary) {
      double scale = getSizeMultiplier(caster);
      int stage = getMultiSizeStage(caster);
      double radius = HUMAN_BOULDER_BASE_RADIUS * scale;
      float directDamage = getHumanBoulderDamageForStage(HUMAN_BOULDER_DIRECT_DAMAGE, stage);
      float splashDamage = getHumanBoulderDamageForStage(HUMAN_BOULDER_SPLASH_DAMAGE, stage);
      Vector3d center = primary.func_213303_ch();
      List<JutsuRadialCombat.PreparedRadialTarget> targets = JutsuRadialCombat.collectPreparedRadialTargets(world, caster, center, radius);
      DamageSource source = ElementalJutsuDamage.forRequirement("akimichi_human_boulder", caster);
      JutsuEffectContext.Context splash = JutsuEffectContext.sphere(world, caster, source, center, radius);
      boolean splashAbsorbed = splash.tryAbsorb();

      // An absorbed splash still lets the direct hit on the primary target land.
      for (JutsuRadialCombat.PreparedRadialTarget prepared : targets) {
         LivingEntity target = prepared.getTarget();
         // The roller is never damaged; when the splash is absorbed, only the primary target is
         // hit.
         if (target == caster || target != primary && splashAbsorbed) {
            continue;
         }

         // The primary hit runs in a direct effect scope tied to the splash effect id, others in
         // the splash scope; try-with-resources closes the scope after each hit.
         try (JutsuEffectContext.Scope ignored = target == primary ? JutsuEffectContext.enterDirect("akimichi_human_boulder", splash.getEffectId(), caster) : JutsuEffectContext.enter(splash)) {
            float damage = target == primary ? directDamage : splashDamage;
            // The root is applied only when the hit actually lands.
            if (JutsuRadialCombat.applyPreparedRadialHit(world, caster, center, radius, 0.0D, prepared, source, damage, HUMAN_BOULDER_KNOCKBACK, 0.22D)) {
               StatusController.tryActivateFrom(caster, target, "movement_root", HUMAN_BOULDER_ROOT_TICKS, 0, "akimichi_human_boulder");
            }
         }
      }

      if (!splashAbsorbed) {
         // The burst and shake appear only when the splash was not absorbed. The burst scale is
         // the size multiplier clamped to 1 to 5, and the seed mixes the roller's entity id with
         // its tick count.
         JutsuVisualBurstNetwork.send(world, 37, center, new Vector3d(0.0D, 1.0D, 0.0D), (float)MathHelper.func_151237_a(scale, 1.0D, 5.0D), 0, caster.func_145782_y() * 31 + caster.field_70173_aa, 96.0D);
         JutsuCameraShake.send(world, center, radius + 4.0D, 1.2F, HUMAN_BOULDER_SHAKE_TICKS, caster.func_145782_y() * 31 + caster.field_70173_aa);
         world.func_184148_a((PlayerEntity)null, center.field_72450_a, center.field_72448_b, center.field_72449_c, SoundEvents.field_187539_bB, SoundCategory.PLAYERS, 1.1F, 0.68F);
      }
   }

   /**
    * Whether the roll was active is computed before its keys and status are removed, so the off
    * visual is sent only for a roll that was running, on the server.
    */
   private static void endHumanBoulder(LivingEntity living) {
      if (living != null) {
         boolean active = isHumanBoulderActive(living) || living.getPersistentData().func_74764_b("iceeramen_akimichi_boulder_end");
         living.getPersistentData().func_82580_o("iceeramen_akimichi_boulder_end");
         living.getPersistentData().func_82580_o("iceeramen_akimichi_boulder_arm");
         living.getPersistentData().func_82580_o("iceeramen_akimichi_boulder_slot");
         StatusController.clear(living, "akimichi_human_boulder");
         removeAttribute(living, Attributes.field_233821_d_, BOULDER_MOVEMENT_SPEED_ID);
         // Reconciled after the boulder speed is removed, so the ceiling drops back to the
         // non-roll value or goes away.
         reconcileStageFiveMovementSpeedCeiling(living);
         if (active && living.field_70170_p != null && !living.field_70170_p.field_72995_K) {
            IceeMenuNetwork.sendStatusVisual(living, "akimichi_human_boulder", false, 0);
         }

      }
   }

   /**
    * Every modifier is MULTIPLY_TOTAL. Strength adds stage - 1, so stage 3 triples attack damage;
    * attack speed drops 0.10 per stage, leaving half at stage 5. Movement is slowed only at stage
    * 5; a zero amount at lower stages removes that modifier.
    */
   private static void applyModeAttributes(LivingEntity living, int stage) {
      applyAttribute(living, Attributes.field_233823_f_, MODE_ATTACK_DAMAGE_ID, "Akimichi Multi Size strength", Math.max(0.0D, stage - 1.0D));
      applyAttribute(living, Attributes.field_233825_h_, MODE_ATTACK_SPEED_ID, "Akimichi Multi Size attack speed", -ATTACK_SPEED_PENALTY_PER_STAGE * (double)stage);
      applyAttribute(living, Attributes.field_233821_d_, MODE_MOVEMENT_SPEED_ID, "Akimichi Multi Size movement speed", -getMovementSpeedPenaltyForStage(stage));
   }

   private static void removeModeAttributes(LivingEntity living) {
      removeAttribute(living, Attributes.field_233823_f_, MODE_ATTACK_DAMAGE_ID);
      removeAttribute(living, Attributes.field_233825_h_, MODE_ATTACK_SPEED_ID);
      removeAttribute(living, Attributes.field_233821_d_, MODE_MOVEMENT_SPEED_ID);
      // The ceiling is removed with the mode modifiers, so ending the mode also lifts the stage
      // five cap.
      removeAttribute(living, Attributes.field_233821_d_, STAGE_FIVE_MOVEMENT_SPEED_CEILING_ID);
   }

   /**
    * Returns whether the mode may continue. A missing upkeep key is scheduled 20 ticks out for
    * free. A stored tick more than 20 ahead is pulled back to now + 20, so an out-of-range value
    * cannot give long stretches without payment.
    */
   private static boolean tickMultiSizeUpkeep(LivingEntity living, int stage) {
      CompoundNBT data = living.getPersistentData();
      long now = living.field_70170_p.func_82737_E();
      if (!data.func_74764_b("iceeramen_akimichi_mode_next_upkeep")) {
         data.func_74772_a("iceeramen_akimichi_mode_next_upkeep", now + 20L);
         return true;
      } else {
         long next = data.func_74763_f("iceeramen_akimichi_mode_next_upkeep");
         if (next > now + 20L) {
            data.func_74772_a("iceeramen_akimichi_mode_next_upkeep", now + 20L);
            return true;
         } else if (now < next) {
            return true;
         } else {
            // Stage 4 costs 8 chakra per interval.
            double cost = getChakraUpkeepPerSecondForStage(stage);
            boolean paid;
            if (living instanceof ServerPlayerEntity) {
               paid = JutsuCombatService.spendModeUpkeep((ServerPlayerEntity)living, cost, "akimichi_multi_size_technique");
            } else {
               // An NPC must pay and still have chakra left afterwards; paying its last chakra
               // counts as failure and clears the mode.
               paid = JutsuCombatService.spendRawChakra(living, cost, "akimichi_multi_size_technique") && JutsuCombatService.getRawChakra(living, "akimichi_multi_size_technique") > 0.0D;
               if (!paid) {
                  clearMultiSize(living);
               }
            }

            // The next upkeep is moved forward only after a successful payment.
            if (paid) {
               data.func_74772_a("iceeramen_akimichi_mode_next_upkeep", now + 20L);
            }

            return paid;
         }
      }
   }

   /**
    * Fills an NPC's chakra to its max only when it has none, so an NPC with some chakra left is
    * not topped up.
    */
   private static void ensureNpcMultiSizeChakra(LivingEntity npc) {
      String sourceId = "NPC Multi Size chakra reserve";
      if (JutsuCombatService.getRawChakra(npc, sourceId) <= 0.0D) {
         double maxChakra = ShinobiBuildSystem.getMaxChakra(npc);
         JutsuCombatService.restoreRawChakra(npc, maxChakra, maxChakra, sourceId, false);
      }
   }

   /**
    * The stage-based reduction is clamped to 0 to 0.95, then to at most 0.20 for boss damage.
    * Example: stage 3 gives 0.15, so 10 damage becomes 8.5.
    */
   static float applyMultiSizeDefense(float incomingDamage, int stage, boolean bossDamage) {
      double reduction = MathHelper.func_151237_a(getDamageReductionForStage(stage), 0.0D, 0.95D);
      if (bossDamage) {
         reduction = Math.min(reduction, BOSS_DAMAGE_REDUCTION_CAP);
      }

      return (float)((double)incomingDamage * (1.0D - reduction));
   }

   /**
    * Keeps the Multi Size result between the normal damage and normal + 5: normal 6 with actual 14
    * gives 11, and actual 4 is raised to 6. A non-finite actual falls back to normal; a negative
    * or non-finite normal is returned as is.
    */
   static float clampMultiSizeNpcMeleeDamage(float actualWithMultiSize, float normalWithoutMultiSize) {
      if (Float.isFinite(normalWithoutMultiSize) && !(normalWithoutMultiSize < 0.0F)) {
         return !Float.isFinite(actualWithMultiSize) ? normalWithoutMultiSize : MathHelper.func_76131_a(actualWithMultiSize, normalWithoutMultiSize, normalWithoutMultiSize + MULTI_SIZE_NPC_MELEE_ADDITIONAL_DAMAGE_CAP);
      } else {
         return normalWithoutMultiSize;
      }
   }

   /**
    * Starts a receipt for a hit. A resolved receipt already stored for the same source is not
    * overwritten; an unresolved one is replaced.
    */
   public static void recordMultiSizeNpcMeleeDamageAnchors(DamageSource source, float actualWithMultiSize, float normalWithoutMultiSize) {
      if (source != null && isFiniteNonNegative(actualWithMultiSize) && isFiniteNonNegative(normalWithoutMultiSize)) {
         synchronized(MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS) {
            AkimichiJutsuSystem.MultiSizeNpcMeleeDamageReceipt existing = MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS.get(source);
            if (existing == null || !existing.isResolved()) {
               MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS.put(source, new AkimichiJutsuSystem.MultiSizeNpcMeleeDamageReceipt(actualWithMultiSize, normalWithoutMultiSize));
            }

         }
      }
   }

   /**
    * Adds the same flat amount to both values; a result that would be negative or non-finite is
    * ignored.
    */
   public static void addFlatMultiSizeNpcMeleeDamageAnchor(DamageSource source, float flatDamage) {
      if (source != null && Float.isFinite(flatDamage)) {
         synchronized(MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS) {
            AkimichiJutsuSystem.MultiSizeNpcMeleeDamageReceipt receipt = MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS.get(source);
            if (receipt != null) {
               receipt.addFlat(flatDamage);
            }

         }
      }
   }

   /**
    * Sets both values to the replacement and marks the receipt resolved, so after clamping no
    * Multi Size bonus remains.
    */
   public static void replaceMultiSizeNpcMeleeDamageAnchors(DamageSource source, float replacementDamage) {
      if (source != null && isFiniteNonNegative(replacementDamage)) {
         synchronized(MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS) {
            AkimichiJutsuSystem.MultiSizeNpcMeleeDamageReceipt receipt = MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS.get(source);
            if (receipt != null) {
               receipt.replace(replacementDamage);
            }

         }
      }
   }

   /**
    * Scales the actual value by the change in normal damage; a resolved receipt is left as is.
    */
   public static void rebaseMultiSizeNpcMeleeDamageAnchors(DamageSource source, float transformedNormalDamage) {
      rebaseMultiSizeNpcMeleeDamageAnchors(source, transformedNormalDamage, false);
   }

   /**
    * Same scaling, but applied even to a resolved receipt.
    */
   public static void synchronizeMultiSizeNpcMeleeDamageAnchors(DamageSource source, float currentNormalDamage) {
      rebaseMultiSizeNpcMeleeDamageAnchors(source, currentNormalDamage, true);
   }

   /**
    * NaN means no receipt is stored for this source.
    */
   public static float getMultiSizeNpcMeleeCandidateAnchor(DamageSource source) {
      synchronized(MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS) {
         AkimichiJutsuSystem.MultiSizeNpcMeleeDamageReceipt receipt = source == null ? null : MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS.get(source);
         return receipt == null ? Float.NaN : receipt.getActualDamage();
      }
   }

   public static float getMultiSizeNpcMeleeNormalAnchor(DamageSource source) {
      synchronized(MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS) {
         AkimichiJutsuSystem.MultiSizeNpcMeleeDamageReceipt receipt = source == null ? null : MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS.get(source);
         return receipt == null ? Float.NaN : receipt.getNormalDamage();
      }
   }

   /**
    * Inverse of rebasing: scales the normal value by the change in actual damage; a resolved
    * receipt is left as is.
    */
   public static void rebaseMultiSizeNpcMeleeDamageAnchorsFromActual(DamageSource source, float transformedActualDamage) {
      if (source != null && isFiniteNonNegative(transformedActualDamage)) {
         synchronized(MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS) {
            AkimichiJutsuSystem.MultiSizeNpcMeleeDamageReceipt receipt = MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS.get(source);
            if (receipt != null) {
               receipt.rebaseFromActual(transformedActualDamage);
            }

         }
      }
   }

   /**
    * Overwrites both values and marks the receipt resolved, so later non-forced rebases leave it
    * unchanged.
    */
   public static void resolveMultiSizeNpcMeleeDamageAnchors(DamageSource source, float actualWithMultiSize, float normalWithoutMultiSize) {
      if (source != null && isFiniteNonNegative(actualWithMultiSize) && isFiniteNonNegative(normalWithoutMultiSize)) {
         synchronized(MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS) {
            AkimichiJutsuSystem.MultiSizeNpcMeleeDamageReceipt receipt = MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS.get(source);
            if (receipt != null) {
               receipt.resolve(actualWithMultiSize, normalWithoutMultiSize);
            }

         }
      }
   }

   /**
    * Records whether the hurt event was canceled; ignored unless beginHurtEvent was called on this
    * receipt.
    */
   public static void completeMultiSizeNpcMeleeHurtEvent(DamageSource source, boolean canceled) {
      if (source != null) {
         synchronized(MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS) {
            AkimichiJutsuSystem.MultiSizeNpcMeleeDamageReceipt receipt = MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS.get(source);
            if (receipt != null) {
               receipt.completeHurtEvent(canceled);
            }

         }
      }
   }

   /**
    * Drops the receipt so no Multi Size bonus is computed for this hit.
    */
   public static void discardMultiSizeNpcMeleeDamageAnchors(DamageSource source) {
      if (source != null) {
         synchronized(MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS) {
            MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS.remove(source);
         }
      }
   }

   /**
    * Restricted hits drop the receipt and keep the damage. Only non-player server targets hit by a
    * player with Multi Size active continue; the returned value is the normal damage for the hurt
    * event to carry.
    */
   public static float beginMultiSizeNpcMeleeBaseline(LivingEntity target, DamageSource source, float acceptedActualDamage) {
      if (ShinobiMeleeCombatPolicy.isRestricted(source, target)) {
         discardMultiSizeNpcMeleeDamageAnchors(source);
         return acceptedActualDamage;
      } else if (target != null && !(target instanceof PlayerEntity) && isServerLiving(target) && isFiniteNonNegative(acceptedActualDamage)) {
         ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(source, target);
         ServerPlayerEntity attacker = melee == null ? null : melee.getPlayerAttacker();
         return attacker != null && isMultiSizeActive(attacker) ? beginRecordedMultiSizeNpcMeleeBaseline(source, acceptedActualDamage) : acceptedActualDamage;
      } else {
         return acceptedActualDamage;
      }
   }

   // Applies any reduction already taken from the actual damage to the normal (non-Multi-Size) damage as well.
   static float beginRecordedMultiSizeNpcMeleeBaseline(DamageSource source, float acceptedActualDamage) {
      // Example: a receipt holding actual 14 and normal 6, with accepted actual 10, gives a shared
      // reduction of 4 and accepted normal 2. If the accepted actual is higher than the receipt's,
      // the reduction is 0.
      if (source != null && isFiniteNonNegative(acceptedActualDamage)) {
         synchronized(MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS) {
            AkimichiJutsuSystem.MultiSizeNpcMeleeDamageReceipt receipt = MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS.get(source);
            if (receipt == null) {
               return acceptedActualDamage;
            } else {
               float sharedReduction = Math.max(0.0F, receipt.getActualDamage() - acceptedActualDamage);
               float acceptedNormalDamage = Math.max(0.0F, receipt.getNormalDamage() - sharedReduction);
               receipt.beginHurtEvent(acceptedActualDamage, acceptedNormalDamage);
               return acceptedNormalDamage;
            }
         }
      } else {
         return acceptedActualDamage;
      }
   }

   /**
    * Same gate as beginMultiSizeNpcMeleeBaseline; a qualifying hit gets the clamped Multi Size
    * damage, every other hit its normal damage.
    */
   public static float finalizeMultiSizeNpcMeleeDamage(LivingEntity target, DamageSource source, float normalWithoutMultiSize) {
      if (ShinobiMeleeCombatPolicy.isRestricted(source, target)) {
         discardMultiSizeNpcMeleeDamageAnchors(source);
         return normalWithoutMultiSize;
      } else if (target != null && !(target instanceof PlayerEntity) && isServerLiving(target) && isFiniteNonNegative(normalWithoutMultiSize)) {
         ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(source, target);
         ServerPlayerEntity attacker = melee == null ? null : melee.getPlayerAttacker();
         return attacker != null && isMultiSizeActive(attacker) ? finalizeRecordedMultiSizeNpcMeleeDamage(source, normalWithoutMultiSize) : normalWithoutMultiSize;
      } else {
         return normalWithoutMultiSize;
      }
   }

   /**
    * The receipt is removed first, so each hit is finalized at most once. A canceled hurt event, a
    * zero normal damage that did not start at zero, or a failed rebase leaves the normal damage
    * unchanged.
    */
   static float finalizeRecordedMultiSizeNpcMeleeDamage(DamageSource source, float normalWithoutMultiSize) {
      if (source != null && isFiniteNonNegative(normalWithoutMultiSize)) {
         AkimichiJutsuSystem.MultiSizeNpcMeleeDamageReceipt receipt;
         synchronized(MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS) {
            receipt = MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS.remove(source);
         }

         // Example: actual 10 and normal 2 after begin, and normal now 1, give a scale of 0.5 and
         // actual 5, which clamps between 1 and 6 to 5.
         if (receipt != null && !receipt.wasHurtEventCanceled() && (!(normalWithoutMultiSize <= 0.0F) || receipt.didHurtEventStartAtZero()) && receipt.rebase(normalWithoutMultiSize, true)) {
            return clampMultiSizeNpcMeleeDamage(receipt.getActualDamage(), normalWithoutMultiSize);
         } else {
            return normalWithoutMultiSize;
         }
      } else {
         return normalWithoutMultiSize;
      }
   }

   private static void rebaseMultiSizeNpcMeleeDamageAnchors(DamageSource source, float transformedNormalDamage, boolean forceResolved) {
      if (source != null && isFiniteNonNegative(transformedNormalDamage)) {
         synchronized(MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS) {
            AkimichiJutsuSystem.MultiSizeNpcMeleeDamageReceipt receipt = MULTI_SIZE_NPC_MELEE_DAMAGE_RECEIPTS.get(source);
            if (receipt != null) {
               receipt.rebase(transformedNormalDamage, forceResolved);
            }

         }
      }
   }

   private static boolean isFiniteNonNegative(float value) {
      return Float.isFinite(value) && value >= 0.0F;
   }

   /**
    * Adds a MULTIPLY_TOTAL modifier only when the stored amount differs by at least 1e-8, so
    * repeated ticks do not churn the attribute. An amount near zero removes the modifier, and a
    * missing attribute instance is ignored.
    */
   private static void applyAttribute(LivingEntity living, Attribute attribute, UUID id, String name, double amount) {
      ModifiableAttributeInstance instance = living.func_110148_a(attribute);
      if (instance != null) {
         AttributeModifier existing = instance.func_111127_a(id);
         if (existing == null || !(Math.abs(existing.func_111164_d() - amount) < 1.0E-8D)) {
            instance.func_188479_b(id);
            if (Math.abs(amount) > 1.0E-8D) {
               instance.func_233769_c_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
         }
      }

   }

   /**
    * Null entities and missing attribute instances are ignored.
    */
   private static void removeAttribute(LivingEntity living, Attribute attribute, UUID id) {
      if (living != null) {
         ModifiableAttributeInstance instance = living.func_110148_a(attribute);
         if (instance != null) {
            instance.func_188479_b(id);
         }

      }
   }

   /**
    * A missing key reads as 0; values are clamped to 0 to 5.
    */
   private static int getChargingStage(ServerPlayerEntity player) {
      return MathHelper.func_76125_a(player.getPersistentData().func_74762_e("iceeramen_akimichi_charge_stage"), 0, MAX_CHARGE_STAGE);
   }

   private static void clearCharge(ServerPlayerEntity player) {
      if (player != null) {
         CompoundNBT data = player.getPersistentData();
         // The charging flag and slot are read before the keys are removed. The end animation is
         // sent only if a charge was running and the slot is 1 or higher.
         boolean active = data.func_74764_b("iceeramen_akimichi_charge_next");
         int slot = data.func_74762_e("iceeramen_akimichi_charge_slot");
         data.func_82580_o("iceeramen_akimichi_charge_stage");
         data.func_82580_o("iceeramen_akimichi_charge_next");
         data.func_82580_o("iceeramen_akimichi_charge_slot");
         if (active && slot >= 1) {
            IceeMenuNetwork.sendCombatSlotAnimation(player, slot, 2);
         }

      }
   }

   /**
    * Clears the charge first for players, then ends the roll, then clears the mode, each with its
    * own visual update.
    */
   private static void clearAll(Entity entity) {
      if (entity instanceof LivingEntity) {
         if (entity instanceof ServerPlayerEntity) {
            clearCharge((ServerPlayerEntity)entity);
         }

         endHumanBoulder((LivingEntity)entity);
         clearMultiSize((LivingEntity)entity);
      }
   }

   /**
    * True only for an entity in a ServerWorld that passes both liveness checks.
    */
   private static boolean isServerLiving(LivingEntity living) {
      return living != null && living.field_70170_p instanceof ServerWorld && living.func_70089_S() && !living.field_70128_L;
   }

   /**
    * Boss-template shinobi NPCs count as bosses, as does any living attacker whose
    * func_184222_aU() returns false.
    */
   private static boolean isBoss(Entity attacker) {
      if (attacker instanceof ShinobiNpcEntity.CustomEntity && ((ShinobiNpcEntity.CustomEntity)attacker).isBossTemplate()) {
         return true;
      } else {
         return attacker instanceof LivingEntity && !((LivingEntity)attacker).func_184222_aU();
      }
   }

   /**
    * A null source, soul removal, and the three listed vanilla damage sources bypass Multi Size
    * damage reduction.
    */
   private static boolean isUnreducedDamage(DamageSource source) {
      return source == null || ElementalJutsuDamage.isSoulRemoval(source) || source == DamageSource.field_76380_i || source == DamageSource.field_76366_f || source == DamageSource.field_76369_e;
   }

   /**
    * Stages below 1 become 1 and above 5 become 5.
    */
   private static int clampStage(int stage) {
      return MathHelper.func_76125_a(stage, 1, MAX_CHARGE_STAGE);
   }

   // Tracks the damage of one hit with Multi Size applied (actual) and without it (normal) as other handlers transform it.
   private static final class MultiSizeNpcMeleeDamageReceipt {
      private float actualDamage;
      private float normalDamage;
      /**
       * Set by replace, resolve and beginHurtEvent. Once set, non-forced rebases return without
       * change and recordMultiSizeNpcMeleeDamageAnchors will not overwrite the receipt.
       */
      private boolean resolved;
      /**
       * Hurt event flags: whether the event began, whether the normal damage was exactly 0 at its
       * start, and whether it was canceled.
       */
      private boolean hurtEventStarted;
      private boolean hurtEventStartedAtZero;
      private boolean hurtEventCanceled;

      private MultiSizeNpcMeleeDamageReceipt(float actualDamage, float normalDamage) {
         this.actualDamage = actualDamage;
         this.normalDamage = normalDamage;
      }

      private float getActualDamage() {
         return this.actualDamage;
      }

      private float getNormalDamage() {
         return this.normalDamage;
      }

      private boolean isResolved() {
         return this.resolved;
      }

      /**
       * Example: actual 10 and normal 4 plus 2 give 12 and 6; an amount that would drop either
       * below zero is ignored.
       */
      private void addFlat(float amount) {
         float nextActual = this.actualDamage + amount;
         float nextNormal = this.normalDamage + amount;
         if (AkimichiJutsuSystem.isFiniteNonNegative(nextActual) && AkimichiJutsuSystem.isFiniteNonNegative(nextNormal)) {
            this.actualDamage = nextActual;
            this.normalDamage = nextNormal;
         }

      }

      private void replace(float amount) {
         this.actualDamage = amount;
         this.normalDamage = amount;
         this.resolved = true;
      }

      private void resolve(float actual, float normal) {
         this.actualDamage = actual;
         this.normalDamage = normal;
         this.resolved = true;
      }

      /**
       * Fixes both values at the start of the hurt event and remembers whether normal damage
       * started at 0, which lets a zero-damage hit still be finalized.
       */
      private void beginHurtEvent(float actual, float normal) {
         this.resolve(actual, normal);
         this.hurtEventStarted = true;
         this.hurtEventStartedAtZero = normal == 0.0F;
      }

      /**
       * A cancel reported before the hurt event started is ignored.
       */
      private void completeHurtEvent(boolean canceled) {
         if (this.hurtEventStarted) {
            this.hurtEventCanceled = canceled;
         }

      }

      private boolean wasHurtEventCanceled() {
         return this.hurtEventCanceled;
      }

      private boolean didHurtEventStartAtZero() {
         return this.hurtEventStarted && this.hurtEventStartedAtZero;
      }

      // Scales the actual damage by the same ratio the normal damage was transformed by.
      private boolean rebase(float transformedNormal, boolean forceResolved) {
         // A resolved receipt is left unchanged and treated as success unless the rebase is
         // forced.
         if (this.resolved && !forceResolved) {
            return true;
         } else if (AkimichiJutsuSystem.isFiniteNonNegative(this.normalDamage) && AkimichiJutsuSystem.isFiniteNonNegative(this.actualDamage) && AkimichiJutsuSystem.isFiniteNonNegative(transformedNormal)) {
            // A zero normal value cannot give a ratio; only an unchanged zero is accepted, and
            // actual is kept at least as large as it.
            if (this.normalDamage <= 0.0F) {
               if (transformedNormal != this.normalDamage) {
                  return false;
               } else {
                  this.actualDamage = Math.max(transformedNormal, this.actualDamage);
                  this.normalDamage = transformedNormal;
                  return true;
               }
            } else {
               // Example: normal 4 and actual 10, with normal now 2, give a scale of 0.5 and
               // actual 5.
               float scale = transformedNormal / this.normalDamage;
               float transformedActual = this.actualDamage * scale;
               if (AkimichiJutsuSystem.isFiniteNonNegative(scale) && AkimichiJutsuSystem.isFiniteNonNegative(transformedActual)) {
                  this.actualDamage = transformedActual;
                  this.normalDamage = transformedNormal;
                  return true;
               } else {
                  return false;
               }
            }
         } else {
            return false;
         }
      }

      /**
       * A resolved receipt is left unchanged. With actual 10 and normal 4, a new actual of 5 gives
       * a scale of 0.5 and normal 2. A zero actual cannot be scaled, so it succeeds only if the
       * new actual is also 0 and changes nothing.
       */
      private boolean rebaseFromActual(float transformedActual) {
         if (this.resolved) {
            return true;
         } else if (AkimichiJutsuSystem.isFiniteNonNegative(this.normalDamage) && AkimichiJutsuSystem.isFiniteNonNegative(this.actualDamage) && AkimichiJutsuSystem.isFiniteNonNegative(transformedActual)) {
            if (this.actualDamage <= 0.0F) {
               return transformedActual == this.actualDamage;
            } else {
               float scale = transformedActual / this.actualDamage;
               float transformedNormal = this.normalDamage * scale;
               if (AkimichiJutsuSystem.isFiniteNonNegative(scale) && AkimichiJutsuSystem.isFiniteNonNegative(transformedNormal)) {
                  this.actualDamage = transformedActual;
                  this.normalDamage = transformedNormal;
                  return true;
               } else {
                  return false;
               }
            }
         } else {
            return false;
         }
      }
   }
}
