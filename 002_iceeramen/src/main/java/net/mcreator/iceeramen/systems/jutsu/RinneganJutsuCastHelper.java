/*
 * Runs the server-side rules for three Rinnegan techniques: toggling the eye, casting Universal
 * Pull, and charging then releasing Almighty Push, for both players and NPC casters. A player's
 * Almighty Push charge lives as three keys in the player's persistent NBT (start tick, slot,
 * chakra spent), plus the UUID of a visual entity. startAlmightyPushCharge writes those keys,
 * onPlayerTick repairs the visual and auto-releases at the cap, and releaseAlmightyPushCharge or
 * the tick path calls finishAlmightyPushCharge, which reads and clears the keys before spawning
 * the push. Death, login, logout, dimension change and clone events all clear any leftover charge
 * state.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuLockoutSystem;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileHelper;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shared cast rules for the Rinnegan techniques, plus the Almighty Push charge
 * lifecycle and its cleanup.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class RinneganJutsuCastHelper {
  /**
   * Requirement ids key cast contexts, lockouts, copy grants and tree nodes; the separate unlock
   * ids below are checked with hasUnlock in the authority methods.
   */
  public static final String RINNEGAN_REQUIREMENT_ID = "rinnegan";
  public static final String UNIVERSAL_PULL_REQUIREMENT_ID = "rinnegan_universal_pull";
  public static final String ALMIGHTY_PUSH_REQUIREMENT_ID = "rinnegan_almighty_push";
  public static final String RINNEGAN_UNLOCK_ID = "iceeramen:rinnegan_unlock";
  public static final String UNIVERSAL_PULL_UNLOCK_ID =
      "iceeramen:rinnegan_universal_pull_unlock";
  public static final String ALMIGHTY_PUSH_UNLOCK_ID =
      "iceeramen:rinnegan_almighty_push_unlock";

  /**
   * toggleRinnegan charges the cost stored on its requirement rather than reading this constant.
   */
  public static final double RINNEGAN_ACTIVATION_COST = 0.0D;
  public static final int RINNEGAN_COOLDOWN_TICKS = 160;
  // Rinnegan movement targets 172% of base speed.
  public static final double MOVEMENT_SPEED_BONUS = 0.72D;
  /**
   * Flat fraction returned by getAttackDamageBonus whenever the Rinnegan is active; it does not
   * stack with or depend on other modes here.
   */
  public static final double ATTACK_DAMAGE_BONUS = 0.25D;
  /**
   * Fraction handed to SageModeSystem.applyResistance; canReduceDamage decides which sources it
   * may touch.
   */
  public static final double DAMAGE_RESISTANCE_FRACTION = 0.10D;

  public static final double UNIVERSAL_PULL_CHAKRA_COST = 150.0D;
  public static final int UNIVERSAL_PULL_COOLDOWN_TICKS = 480;
  /**
   * NPC cooldown values; the NPC cast methods here set no cooldown themselves.
   */
  public static final int UNIVERSAL_PULL_NPC_COOLDOWN_TICKS = 240;
  public static final double UNIVERSAL_PULL_RANGE = 28.0D;
  public static final double ALMIGHTY_PUSH_CHAKRA_COST = 250.0D;
  public static final int ALMIGHTY_PUSH_COOLDOWN_TICKS = 1600;
  public static final int ALMIGHTY_PUSH_NPC_COOLDOWN_TICKS = 800;
  public static final float ALMIGHTY_PUSH_BASE_DAMAGE = 30.0F;
  public static final float ALMIGHTY_PUSH_DAMAGE_PER_CHARGE = 30.0F;
  /**
   * Charge units always lie in 1 to 5; requireAlmightyPushChargeUnits throws outside this range,
   * and NPC casts use a fixed 2.
   */
  public static final int ALMIGHTY_PUSH_MIN_CHARGE_UNITS = 1;
  public static final int ALMIGHTY_PUSH_MAX_CHARGE_UNITS = 5;
  public static final int ALMIGHTY_PUSH_NPC_CHARGE_UNITS = 2;
  public static final int ALMIGHTY_PUSH_TICKS_PER_CHARGE = 20;
  /**
   * Together with the ascent duration this shapes getAlmightyPushChargeProgress: linear to 0.80 by
   * tick 80, then 0.80 to 1.00 over the next 40 ticks, which is why the max charge is 120 = 80 +
   * 40.
   */
  public static final int ALMIGHTY_PUSH_ASCENT_START_TICKS = 80;
  public static final int ALMIGHTY_PUSH_ASCENT_DURATION_TICKS = 40;
  public static final double ALMIGHTY_PUSH_HOVER_HEIGHT = 8.0D;
  public static final double ALMIGHTY_PUSH_CHARGE_VISUAL_RADIUS = 1.5D;
  /**
   * Hard cap on charge length; onPlayerTick releases the charge automatically once elapsed reaches
   * this.
   */
  public static final int ALMIGHTY_PUSH_MAX_CHARGE_TICKS = 120;
  public static final float ALMIGHTY_PUSH_DAMAGE = 180.0F;
  public static final double ALMIGHTY_PUSH_HORIZONTAL_KNOCKBACK = 1.65D;
  public static final double ALMIGHTY_PUSH_VERTICAL_KNOCKBACK = 0.45D;

  // ── Deva path branch ────────────────────────────────────────────────────────
  // The deva_path unlock gives Universal Pull a longer range and pull duration,
  // and makes Almighty Push's shockwave wider and a little harder.
  public static final String DEVA_PATH_UNLOCK_ID = "iceeramen:rinnegan_deva_path";
  public static final double DEVA_UNIVERSAL_PULL_RANGE = 42.0D;
  /**
   * Non-Deva casters use a fixed 20 pull ticks in universalPullMaxPullTicks.
   */
  public static final int DEVA_UNIVERSAL_PULL_MAX_PULL_TICKS = 30;
  // The leash is the active pull range plus a fixed margin.
  public static final double UNIVERSAL_PULL_LEASH_MARGIN = 8.0D;
  public static final double DEVA_ALMIGHTY_PUSH_RADIUS_MULTIPLIER = 1.5D;
  public static final float DEVA_ALMIGHTY_PUSH_DAMAGE_MULTIPLIER = 1.20F;

  /**
   * Persistent-data keys for a player's live charge; the start key's presence is the sole marker
   * that a charge is in progress.
   */
  private static final String ALMIGHTY_PUSH_CHARGE_START_KEY =
      "iceeramen_almighty_push_charge_start";
  private static final String ALMIGHTY_PUSH_CHARGE_SLOT_KEY =
      "iceeramen_almighty_push_charge_slot";
  private static final String ALMIGHTY_PUSH_CHARGE_SPENT_KEY =
      "iceeramen_almighty_push_charge_spent";
  private static final String ALMIGHTY_PUSH_CHARGE_VISUAL_KEY =
      "iceeramen_almighty_push_charge_visual";
  /**
   * Type argument for the NBT contains check, so a start tick stored as any numeric tag type
   * counts as present.
   */
  private static final int TAG_ANY_NUMERIC = 99;

  private RinneganJutsuCastHelper() {
  }

  /**
   * Returns the marginal speed the Rinnegan adds, given the strongest other mode already running;
   * zero while the Rinnegan is off.
   */
  public static double getMovementSpeedBonus(Entity entity) {
    if (!DojutsuStateSystem.isRinneganActive(entity)) {
      return 0.0D;
    }
    double overlappingModeSpeed = SageModeSystem.getActiveMovementSpeedBonus(entity);
    if (TenseiganChakraModeSystem.isActive(entity)) {
      // Tenseigan Chakra Mode counts as an overlapping bonus of at least 0.96;
      // concurrent modes take only the fastest bonus.
      overlappingModeSpeed = Math.max(overlappingModeSpeed, 0.96D);
    }
    return resolveMovementSpeedBonus(true, overlappingModeSpeed);
  }

  /**
   * Returns the additional fraction needed to bring the strongest already
   * active movement effect up to the Rinnegan's 172% target.
   */
  public static double resolveMovementSpeedBonus(boolean rinneganActive,
      boolean tenseiganChakraModeActive) {
    return resolveMovementSpeedBonus(rinneganActive,
        tenseiganChakraModeActive ? 0.96D : 0.0D);
  }

  /**
   * Resolves the Rinnegan's marginal speed on top of an existing boost.
   *
   * <p>For an existing fastest factor {@code B}, the combined factor is
   * {@code (1 + B) * (1 + X)}. Solving for 172% yields
   * {@code (0.72 - B) / (1 + B)}. Only one movement multiplier can be applied, so
   * the strongest supplied overlapping bonus determines this marginal value.
   */
  public static double resolveMovementSpeedBonus(boolean rinneganActive,
      double overlappingModeSpeedBonus) {
    // Negative or non-finite bonuses are rejected because the formula below would otherwise
    // produce a bonus above the 172% target or NaN.
    if (!Double.isFinite(overlappingModeSpeedBonus) || overlappingModeSpeedBonus < 0.0D) {
      throw new IllegalArgumentException(
          "Overlapping mode speed bonus must be finite and non-negative.");
    }
    // When an overlapping mode already meets 0.72 the Rinnegan adds nothing; for example
    // Tenseigan's 0.96 yields 0, never a negative slowdown.
    if (!rinneganActive || overlappingModeSpeedBonus >= MOVEMENT_SPEED_BONUS) {
      return 0.0D;
    }
    // Example: an existing 0.20 bonus gives (0.72 - 0.20) / 1.20 ≈ 0.433, and 1.20 × 1.433 ≈ 1.72;
    // with no overlap the result is the full 0.72.
    return (MOVEMENT_SPEED_BONUS - overlappingModeSpeedBonus)
        / (1.0D + overlappingModeSpeedBonus);
  }

  public static double getAttackDamageBonus(Entity entity) {
    return DojutsuStateSystem.isRinneganActive(entity) ? ATTACK_DAMAGE_BONUS : 0.0D;
  }

  /**
   * The reduction is always applied here; callers are expected to gate it with canReduceDamage
   * first.
   */
  public static float applyResistance(float incomingDamage) {
    return SageModeSystem.applyResistance(incomingDamage, DAMAGE_RESISTANCE_FRACTION);
  }

  /**
   * Null sources, soul removal, frog kumite punches, three fixed DamageSource constants and
   * sources for which func_76357_e is true all bypass the Rinnegan resistance.
   */
  public static boolean canReduceDamage(DamageSource source) {
    return source != null
        && !ElementalJutsuDamage.isSoulRemoval(source)
        && !FrogKumiteSystem.isPunch(source, null)
        && source != DamageSource.field_76380_i
        && source != DamageSource.field_76366_f
        && source != DamageSource.field_76369_e
        && !source.func_76357_e();
  }

  /**
   * Acts as a toggle: a second cast while active turns the eye off and always reports success,
   * without any chakra or requirement check.
   */
  public static boolean toggleRinnegan(JutsuCastContext context) {
    JutsuCastContext castContext =
        JutsuCastContext.require(context, "Rinnegan cast", RINNEGAN_REQUIREMENT_ID);
    ServerPlayerEntity player = castContext.getPlayer();
    if (DojutsuStateSystem.isRinneganActive(player)) {
      // The charge is cleared before deactivating so its keys, visual and hover state do not
      // outlive the eye; syncAnimation true also resets the slot animation.
      clearAlmightyPushCharge(player, true);
      DojutsuStateSystem.deactivateDojutsu(player, "rinnegan", true);
      return true;
    }
    // Passing true asks canUse to report its own failure, so no message is sent here when it
    // fails.
    if (!JutsuRequirementHelper.canUse(player, RINNEGAN_REQUIREMENT_ID, true)) {
      return false;
    }
    if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
      if (!castContext.shouldSuppressFailureMessage()) {
        player.func_146105_b(new StringTextComponent("Not enough chakra."), false);
      }
      return false;
    }

    // Other dojutsu are switched off first so only the Rinnegan stays active after activation.
    DojutsuStateSystem.deactivateAllDojutsuExcept(player, "rinnegan", true);
    DojutsuStateSystem.activateDojutsu(player, "rinnegan");
    // A zero cooldown is sent for the slot, so activating never starts a visible cooldown.
    IceeMenuNetwork.sendCombatCooldown(player, castContext.getSlot(), 0, 0);
    JutsuSoundHelper.playSharinganEquip(player);
    return true;
  }

  public static boolean castUniversalPull(JutsuCastContext context) {
    JutsuCastContext castContext = JutsuCastContext.require(context,
        "Universal Pull cast", UNIVERSAL_PULL_REQUIREMENT_ID);
    ServerPlayerEntity player = castContext.getPlayer();
    // Failure paths that already sent their own message call suppressFailureMessage so the context
    // does not send a second, generic one.
    if (!retainsUniversalPullAuthority(player)) {
      player.func_146105_b(
          new StringTextComponent("Universal Pull requires an active, unlocked Rinnegan."),
          false);
      castContext.suppressFailureMessage();
      return false;
    }
    // Range is 28 blocks, or 42 with the Deva path, both inside the 64-block limit findLookTarget
    // enforces.
    LivingEntity target = findLookTarget(player, universalPullRange(player));
    if (target == null) {
      player.func_146105_b(
          new StringTextComponent("Universal Pull requires a visible target."), false);
      castContext.suppressFailureMessage();
      return false;
    }
    Vector3d anchor =
        RinneganJutsuEntities.UniversalPullEntity.resolveUniversalPullAnchor(player, target);
    if (anchor == null) {
      castContext.suppressFailureMessage();
      return false;
    }

    // The effective cost is captured before spending so a failed spawn can refund exactly what was
    // taken after modifiers.
    double spentChakra =
        JutsuCombatService.getEffectiveMoveChakraCost(player, UNIVERSAL_PULL_CHAKRA_COST);
    if (!castContext.spendChakra(UNIVERSAL_PULL_CHAKRA_COST)) {
      return false;
    }
    // A Preta protection or wood-clone interception still counts as a successful cast: the chakra
    // stays spent and the full cooldown is set.
    if (PretaChakraAbsorptionSystem.tryProtectTarget(target, player,
        UNIVERSAL_PULL_REQUIREMENT_ID)) {
      castContext.setCooldown(UNIVERSAL_PULL_COOLDOWN_TICKS);
      return true;
    }
    YamatoWoodClonePassiveSystem.HardControlInterception interception =
        YamatoWoodClonePassiveSystem.tryInterceptHardControl(player, target,
            UNIVERSAL_PULL_REQUIREMENT_ID);
    if (interception.consumesControlAttempt()) {
      castContext.setCooldown(UNIVERSAL_PULL_COOLDOWN_TICKS);
      return true;
    }
    RinneganJutsuEntities.UniversalPullEntity pull =
        spawnUniversalPull(player, target, anchor, player.func_70681_au().nextInt());
    // spawnUniversalPull also returns null when its own protection or outside-effect checks block
    // the target, so those cases are refunded too.
    if (pull == null) {
      JutsuCombatService.restorePlayerRawChakra(player, spentChakra,
          "Universal Pull failed-spawn refund");
      return false;
    }
    castContext.setCooldown(UNIVERSAL_PULL_COOLDOWN_TICKS);
    return true;
  }

  /**
   * Begins a held charge for a player; the push itself is spawned later by
   * finishAlmightyPushCharge, on release or at the 120-tick cap.
   */
  public static boolean startAlmightyPushCharge(JutsuCastContext context) {
    JutsuCastContext castContext = JutsuCastContext.require(context,
        "Almighty Push charge", ALMIGHTY_PUSH_REQUIREMENT_ID);
    ServerPlayerEntity player = castContext.getPlayer();
    if (!retainsAlmightyPushAuthority(player)) {
      player.func_146105_b(new StringTextComponent(
          "Almighty Push requires an active, unlocked Rinnegan."), false);
      castContext.suppressFailureMessage();
      return false;
    }
    // A second start while already charging is refused silently, so the original start tick, slot
    // and spent chakra are kept.
    if (isChargingAlmightyPush(player)) {
      castContext.suppressFailureMessage();
      return false;
    }

    double spentChakra =
        JutsuCombatService.getEffectiveMoveChakraCost(player, ALMIGHTY_PUSH_CHAKRA_COST);
    if (!castContext.spendChakra(ALMIGHTY_PUSH_CHAKRA_COST)) {
      return false;
    }
    // Any leftover hover state and stale visual are cleared before new keys are written, so the
    // fresh charge starts from a clean state.
    AlmightyPushHoverController.clear(player, false);
    removeAlmightyPushChargeVisual(player);
    CompoundNBT data = player.getPersistentData();
    // The start tick, slot and spent chakra are all written before the visual is ensured, because
    // ensureAlmightyPushChargeVisual does nothing unless the start key exists.
    data.func_74772_a(ALMIGHTY_PUSH_CHARGE_START_KEY, player.field_70170_p.func_82737_E());
    data.func_74768_a(ALMIGHTY_PUSH_CHARGE_SLOT_KEY, castContext.getSlot());
    data.func_74780_a(ALMIGHTY_PUSH_CHARGE_SPENT_KEY, spentChakra);
    // Animation state 1 marks the slot as charging; clearAlmightyPushCharge later sends state 2.
    IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 1);
    ensureAlmightyPushChargeVisual(player);
    return true;
  }

  /**
   * A release with no charge in progress fails quietly; a release from a different slot is
   * rejected inside finishAlmightyPushCharge and the charge continues.
   */
  public static boolean releaseAlmightyPushCharge(JutsuCastContext context) {
    JutsuCastContext castContext = JutsuCastContext.require(context,
        "Almighty Push release", ALMIGHTY_PUSH_REQUIREMENT_ID);
    if (!isChargingAlmightyPush(castContext.getPlayer())) {
      castContext.suppressFailureMessage();
      return false;
    }
    return finishAlmightyPushCharge(castContext.getPlayer(), castContext);
  }

  /**
   * Clears an in-progress charge and its visuals without refunding chakra.
   */
  public static void cancelAlmightyPushCharge(ServerPlayerEntity player) {
    clearAlmightyPushCharge(player, true);
  }

  /**
   * NPC variant: no chakra, no cooldown and no look trace; the target is supplied and checked
   * directly.
   */
  public static boolean castUniversalPullNpc(LivingEntity caster, LivingEntity target) {
    double range = universalPullRange(caster);
    // Distance is compared squared against range squared, e.g. 28 × 28 = 784, avoiding a square
    // root.
    if (!isServerCaster(caster) || !RinneganJutsuEntities.isControlValidTarget(caster, target)
        || caster.func_70068_e(target) > range * range
        || !RinneganJutsuEntities.hasLineOfEffect(caster.field_70170_p, caster,
            caster.func_174824_e(1.0F), target.func_174824_e(1.0F))) {
      return false;
    }
    Vector3d anchor =
        RinneganJutsuEntities.UniversalPullEntity.resolveUniversalPullAnchor(caster, target);
    if (anchor == null) {
      return false;
    }
    if (PretaChakraAbsorptionSystem.tryProtectTarget(target, caster,
        UNIVERSAL_PULL_REQUIREMENT_ID)) {
      return true;
    }
    YamatoWoodClonePassiveSystem.HardControlInterception interception =
        YamatoWoodClonePassiveSystem.tryInterceptHardControl(caster, target,
            UNIVERSAL_PULL_REQUIREMENT_ID);
    if (interception.consumesControlAttempt()) {
      return true;
    }
    return spawnUniversalPull(caster, target, anchor, caster.func_70681_au().nextInt()) != null;
  }

  /**
   * Returns true once the task is scheduled, even though the push may never fire if the caster
   * loses authority within the delay.
   */
  public static boolean castAlmightyPushNpc(LivingEntity caster) {
    if (!isServerCaster(caster)) {
      return false;
    }
    // NPCs release a fixed-charge push after a short delay, if still authorized.
    ServerWorld world = (ServerWorld) caster.field_70170_p;
    // The task is keyed to the caster's UUID and runs 40 ticks later; authority is checked again
    // at that point because the caster may have died or changed state.
    JutsuTaskScheduler.schedule(world, caster.func_110124_au(), 40, (scheduledWorld, owner) -> {
      if (owner instanceof LivingEntity && retainsAlmightyPushAuthority((LivingEntity) owner)) {
        LivingEntity livingOwner = (LivingEntity) owner;
        // A fixed 2 charge units gives a radius of 3 + 33 × 0.25 = 11.25 blocks and an expansion
        // of ceil(11.25 / 1.8) = 7 ticks.
        spawnAlmightyPush(livingOwner, livingOwner.func_70681_au().nextInt(),
            ALMIGHTY_PUSH_NPC_CHARGE_UNITS);
      }
      // The task always returns -1 whether or not the push was spawned.
      return -1;
    });
    return true;
  }

  /**
   * Returns null when the target is protected or blocked, or when func_217376_c on the world
   * returns false; it throws instead when caster, target or anchor fail validation, so callers
   * must validate first.
   */
  @Nullable
  static RinneganJutsuEntities.UniversalPullEntity spawnUniversalPull(LivingEntity caster,
      LivingEntity target, Vector3d anchor, int seed) {
    if (PretaChakraAbsorptionSystem.tryProtectTarget(target, caster,
        UNIVERSAL_PULL_REQUIREMENT_ID)) {
      return null;
    }
    if (YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(caster, target)) {
      return null;
    }
    if (!isServerCaster(caster) || !retainsUniversalPullAuthority(caster)
        || !RinneganJutsuEntities.isControlValidTarget(caster, target)
        || !RinneganJutsuEntities.UniversalPullEntity.isUniversalPullAnchorUsable(
            caster, target, anchor)) {
      throw new IllegalArgumentException(
          "Universal Pull requires a valid server caster, target, and anchor.");
    }
    RinneganJutsuEntities.UniversalPullEntity controller =
        new RinneganJutsuEntities.UniversalPullEntity(
            RinneganJutsuEntities.UNIVERSAL_PULL, caster.field_70170_p);
    controller.configure(caster, target, anchor, seed);
    if (!caster.field_70170_p.func_217376_c(controller)) {
      controller.func_70106_y();
      return null;
    }
    // A PainPathEntity caster keeps a reference to its live pull controller.
    if (caster instanceof PainPathEntity) {
      ((PainPathEntity) caster).pull = controller;
    }
    RinneganJutsuPresentation.onUniversalPullStarted(caster);
    return controller;
  }

  /**
   * Throws unless the caster holds authority and the charge is 1 to 5; returns null only when
   * func_217376_c on the world returns false, after which the controller gets func_70106_y.
   */
  @Nullable
  static RinneganJutsuEntities.AlmightyPushEntity spawnAlmightyPush(LivingEntity caster,
      int seed, int chargeUnits) {
    if (!retainsAlmightyPushAuthority(caster)) {
      throw new IllegalArgumentException(
          "Almighty Push requires a valid authorized server caster.");
    }
    int validatedCharge = requireAlmightyPushChargeUnits(chargeUnits);
    RinneganJutsuEntities.AlmightyPushEntity controller =
        new RinneganJutsuEntities.AlmightyPushEntity(
            RinneganJutsuEntities.ALMIGHTY_PUSH, caster.field_70170_p);
    // Damage comes from AlmightyPushBalance for the validated charge; the Deva flag is passed
    // along so the controller can apply the wider radius and higher multiplier.
    controller.configure(caster, caster.func_213303_ch(), seed,
        damageForAlmightyPushCharge(validatedCharge), validatedCharge,
        hasDevaPathEmpowerment(caster));
    if (!caster.field_70170_p.func_217376_c(controller)) {
      controller.func_70106_y();
      return null;
    }
    RinneganJutsuPresentation.onAlmightyPushStarted(caster, controller);
    return controller;
  }

  /**
   * Maps elapsed ticks to units by flooring progress × 5, then clamping to 1 to 5: 0 ticks → 0 →
   * clamped to 1, 40 → 2, 80 → 4, 100 → 4.5 → 4, 120 → 5.
   */
  public static int getAlmightyPushChargeUnits(long elapsedTicks) {
    // The small epsilon keeps a product that lands just under a whole number from dropping a unit.
    return MathHelper.func_76125_a((int) Math.floor(
        getAlmightyPushChargeProgress(elapsedTicks) * ALMIGHTY_PUSH_MAX_CHARGE_UNITS
            + 1.0E-6F), ALMIGHTY_PUSH_MIN_CHARGE_UNITS, ALMIGHTY_PUSH_MAX_CHARGE_UNITS);
  }

  public static float getAlmightyPushChargeProgress(long elapsedTicks) {
    // Elapsed time is clamped to 0 to 120, so a negative gap (clock moved back) reads as no charge
    // and overtime reads as full.
    long clamped = Math.max(0L, Math.min(ALMIGHTY_PUSH_MAX_CHARGE_TICKS, elapsedTicks));
    if (clamped <= ALMIGHTY_PUSH_ASCENT_START_TICKS) {
      // Example: 40 ticks → 0.40; this segment reaches 0.80 at tick 80.
      return clamped / 100.0F;
    }
    float ascentProgress =
        (clamped - ALMIGHTY_PUSH_ASCENT_START_TICKS) / (float) ALMIGHTY_PUSH_ASCENT_DURATION_TICKS;
    // Example: 100 ticks → (100 - 80) / 40 = 0.5 → 0.80 + 0.5 × 0.20 = 0.90.
    return 0.80F + MathHelper.func_76131_a(ascentProgress, 0.0F, 1.0F) * 0.20F;
  }

  public static float damageForAlmightyPushCharge(int chargeUnits) {
    int validated = requireAlmightyPushChargeUnits(chargeUnits);
    return AlmightyPushBalance.damageForCharge(validated);
  }

  /**
   * Linear from 3 blocks at 1 unit to 36 at 5: for 3 units, progress (3 - 1) / 4 = 0.5 gives 3 +
   * 16.5 = 19.5.
   */
  public static double radiusForAlmightyPushCharge(int chargeUnits) {
    int validated = requireAlmightyPushChargeUnits(chargeUnits);
    double progress =
        (validated - 1) / (double) (ALMIGHTY_PUSH_MAX_CHARGE_UNITS - 1);
    return 3.0D + 33.0D * progress;
  }

  /**
   * Radius after the Deva path multiplier, applied to the charged radius. The
   * expansion length follows the larger radius at the same ring speed.
   */
  public static double radiusForAlmightyPushCharge(int chargeUnits, boolean devaEmpowered) {
    // Example: 5 units with Deva gives 36 × 1.5 = 54 blocks.
    return radiusForAlmightyPushCharge(chargeUnits)
        * (devaEmpowered ? DEVA_ALMIGHTY_PUSH_RADIUS_MULTIPLIER : 1.0D);
  }

  public static int expansionTicksForAlmightyPushCharge(int chargeUnits) {
    return expansionTicksForAlmightyPushCharge(chargeUnits, false);
  }

  public static int expansionTicksForAlmightyPushCharge(int chargeUnits,
      boolean devaEmpowered) {
    double radius = radiusForAlmightyPushCharge(chargeUnits, devaEmpowered);
    // The ring travels 1.8 blocks per tick, so 36 blocks take 20 ticks, 54 take 30 and 3 take
    // ceil(1.67) = 2; at least 1 tick is always returned.
    return Math.max(1, (int) Math.ceil(radius / 1.8D));
  }

  public static float almightyPushDamageMultiplier(boolean devaEmpowered) {
    return devaEmpowered ? DEVA_ALMIGHTY_PUSH_DAMAGE_MULTIPLIER : 1.0F;
  }

  /**
   * True on the server when the caster's owning player has the Deva path
   * unlock. Bosses never receive the empowerment.
   */
  public static boolean hasDevaPathEmpowerment(LivingEntity caster) {
    // Client-side worlds and boss casters always get false, so Deva scaling is decided only on the
    // server.
    if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K
        || RinneganCombatContext.isBoss(caster)) {
      return false;
    }
    // For non-player casters the owning player is resolved through RinneganCast.player; no owner
    // means no empowerment.
    ServerPlayerEntity owner = RinneganCast.player(caster);
    return owner != null && JutsuRequirementHelper.hasUnlock(owner, DEVA_PATH_UNLOCK_ID);
  }

  public static double universalPullRange(LivingEntity caster) {
    return hasDevaPathEmpowerment(caster) ? DEVA_UNIVERSAL_PULL_RANGE : UNIVERSAL_PULL_RANGE;
  }

  static int universalPullMaxPullTicks(LivingEntity caster) {
    return hasDevaPathEmpowerment(caster) ? DEVA_UNIVERSAL_PULL_MAX_PULL_TICKS : 20;
  }

  /**
   * Leash is the active range plus 8: 36 blocks normally, 50 with Deva.
   */
  static double universalPullLeashDistance(LivingEntity caster) {
    return universalPullRange(caster) + UNIVERSAL_PULL_LEASH_MARGIN;
  }

  public static boolean isChargingAlmightyPush(ServerPlayerEntity player) {
    return player != null && player.getPersistentData().func_150297_b(
        ALMIGHTY_PUSH_CHARGE_START_KEY, TAG_ANY_NUMERIC);
  }

  /**
   * Runs at lowest priority in the END phase so it sees state after other tick handlers for this
   * player have changed it.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
    if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)) {
      return;
    }
    ServerPlayerEntity player = (ServerPlayerEntity) event.player;
    // Fall protection is ticked for every server player, before the charging check, so it keeps
    // running after a charge ends.
    AlmightyPushHoverController.tickFallProtection(player);
    if (!isChargingAlmightyPush(player)) {
      return;
    }
    // Losing authority, being silenced or entering an exclusive lockout cancels the charge without
    // refund.
    if (!retainsAlmightyPushAuthority(player)
        || CombatControlStatusSystem.isJutsuSilenced(player)
        || JutsuCombatService.blocksJutsuForLiveExclusiveLockout(player,
            ALMIGHTY_PUSH_REQUIREMENT_ID)) {
      clearAlmightyPushCharge(player, true);
      return;
    }
    long elapsed = player.field_70170_p.func_82737_E()
        - player.getPersistentData().func_74763_f(ALMIGHTY_PUSH_CHARGE_START_KEY);
    // The visual is re-ensured each tick so a missing or duplicated visual entity is repaired
    // while charging.
    ensureAlmightyPushChargeVisual(player);
    AlmightyPushHoverController.tickCharge(player, elapsed);
    // Reaching the cap releases with a null context, so the cooldown is set from the stored slot
    // in finishAlmightyPushCharge.
    if (elapsed >= ALMIGHTY_PUSH_MAX_CHARGE_TICKS) {
      finishAlmightyPushCharge(player, null);
    }
  }

  @SubscribeEvent
  public static void onLivingDeath(LivingDeathEvent event) {
    // Death clears with animation sync so the slot's charging animation is reset.
    if (event.getEntityLiving() instanceof ServerPlayerEntity) {
      clearAlmightyPushCharge((ServerPlayerEntity) event.getEntityLiving(), true);
    }
  }

  @SubscribeEvent
  public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
    if (event.getPlayer() instanceof ServerPlayerEntity) {
      // Login and logout clear without animation sync, removing any charge keys left in persistent
      // data.
      clearAlmightyPushCharge((ServerPlayerEntity) event.getPlayer(), false);
    }
  }

  @SubscribeEvent
  public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
    if (event.getPlayer() instanceof ServerPlayerEntity) {
      clearAlmightyPushCharge((ServerPlayerEntity) event.getPlayer(), false);
    }
  }

  @SubscribeEvent
  public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
    if (event.getPlayer() instanceof ServerPlayerEntity) {
      ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
      // The visual is removed from the world being left, since after the change the player's
      // current world is the new one and removeAlmightyPushChargeVisual would search there.
      if (player.func_184102_h() != null) {
        removeAlmightyPushChargeVisualFromWorld(player,
            player.func_184102_h().func_71218_a(event.getFrom()));
      }
      clearAlmightyPushCharge(player, false);
    }
  }

  @SubscribeEvent
  public static void onPlayerClone(PlayerEvent.Clone event) {
    // Both the old and the new player objects are cleared so neither keeps charge keys or a
    // visual.
    if (event.getOriginal() instanceof ServerPlayerEntity) {
      clearAlmightyPushCharge((ServerPlayerEntity) event.getOriginal(), false);
    }
    if (event.getPlayer() instanceof ServerPlayerEntity) {
      clearAlmightyPushCharge((ServerPlayerEntity) event.getPlayer(), false);
    }
  }

  /**
   * Shared release path for a manual release (context given) and the auto-release at the cap (null
   * context).
   */
  private static boolean finishAlmightyPushCharge(ServerPlayerEntity player,
      @Nullable JutsuCastContext context) {
    CompoundNBT data = player.getPersistentData();
    if (!data.func_150297_b(ALMIGHTY_PUSH_CHARGE_START_KEY, TAG_ANY_NUMERIC)) {
      return false;
    }
    int slot = data.func_74762_e(ALMIGHTY_PUSH_CHARGE_SLOT_KEY);
    // A release from a slot other than the one that started the charge is ignored and the charge
    // keeps running.
    if (context != null && context.getSlot() != slot) {
      context.suppressFailureMessage();
      return false;
    }
    // Lockout is rechecked at release time; the charge is cleared without refund, and the lockout
    // message is sent only for a manual release.
    if (JutsuCombatService.blocksJutsuForLiveExclusiveLockout(player,
        ALMIGHTY_PUSH_REQUIREMENT_ID)) {
      clearAlmightyPushCharge(player, true);
      if (context != null) {
        JutsuLockoutSystem.sendActiveLockoutMessage(player);
        context.suppressFailureMessage();
      }
      return false;
    }

    // Elapsed time and spent chakra are read before clearAlmightyPushCharge, which deletes those
    // keys.
    long elapsed = player.field_70170_p.func_82737_E()
        - data.func_74763_f(ALMIGHTY_PUSH_CHARGE_START_KEY);
    double spentChakra = data.func_74769_h(ALMIGHTY_PUSH_CHARGE_SPENT_KEY);
    int chargeUnits = getAlmightyPushChargeUnits(elapsed);
    clearAlmightyPushCharge(player, true);
    // If authority was lost, the charge is already cleared and the chakra is not refunded.
    if (!retainsAlmightyPushAuthority(player)) {
      return false;
    }
    // Only a failed spawn refunds the chakra stored at charge start.
    if (spawnAlmightyPush(player, player.func_70681_au().nextInt(), chargeUnits) == null) {
      JutsuCombatService.restorePlayerRawChakra(player, spentChakra,
          "Almighty Push failed-spawn refund");
      return false;
    }
    if (context != null) {
      context.setCooldown(ALMIGHTY_PUSH_COOLDOWN_TICKS);
    } else {
      // Without a context the stored slot and the registry requirement are used to set the
      // cooldown directly.
      JutsuCombatService.setModernCooldown(player, slot,
          JutsuRequirementRegistry.get(ALMIGHTY_PUSH_REQUIREMENT_ID),
          ALMIGHTY_PUSH_COOLDOWN_TICKS);
    }
    return true;
  }

  /**
   * Removes the charge keys, the visual and hover state; safe to call when nothing is charging,
   * since it then only removes keys that are absent.
   */
  private static void clearAlmightyPushCharge(ServerPlayerEntity player, boolean syncAnimation) {
    if (player == null) {
      return;
    }
    CompoundNBT data = player.getPersistentData();
    // Slot and active state are read before the keys are removed, because both are needed for the
    // final animation packet.
    int slot = data.func_74762_e(ALMIGHTY_PUSH_CHARGE_SLOT_KEY);
    boolean active = data.func_150297_b(ALMIGHTY_PUSH_CHARGE_START_KEY, TAG_ANY_NUMERIC);
    data.func_82580_o(ALMIGHTY_PUSH_CHARGE_START_KEY);
    data.func_82580_o(ALMIGHTY_PUSH_CHARGE_SLOT_KEY);
    data.func_82580_o(ALMIGHTY_PUSH_CHARGE_SPENT_KEY);
    removeAlmightyPushChargeVisual(player);
    AlmightyPushHoverController.clear(player, syncAnimation && player.func_70089_S());
    // Animation state 2 is sent only when a charge really was active, sync was requested and the
    // stored slot is at least 1.
    if (active && syncAnimation && slot >= 1) {
      IceeMenuNetwork.sendCombatSlotAnimation(player, slot, 2);
    }
  }

  /**
   * Validates rather than clamps, so callers outside 1 to 5 fail fast with an
   * IllegalArgumentException.
   */
  private static int requireAlmightyPushChargeUnits(int chargeUnits) {
    if (chargeUnits < ALMIGHTY_PUSH_MIN_CHARGE_UNITS
        || chargeUnits > ALMIGHTY_PUSH_MAX_CHARGE_UNITS) {
      throw new IllegalArgumentException(
          "Almighty Push charge units are outside 1-5: " + chargeUnits);
    }
    return chargeUnits;
  }

  /**
   * Returns 0 when not charging and never a negative value, even if the stored start tick is ahead
   * of the world clock.
   */
  static long getAlmightyPushChargeElapsedTicks(ServerPlayerEntity player) {
    if (!isChargingAlmightyPush(player)) {
      return 0L;
    }
    return Math.max(0L, player.field_70170_p.func_82737_E()
        - player.getPersistentData().func_74763_f(ALMIGHTY_PUSH_CHARGE_START_KEY));
  }

  /**
   * Ensures at most one charge visual owned by the player exists and that its UUID is stored; it
   * is called every charging tick, so it must stay idempotent.
   */
  private static void ensureAlmightyPushChargeVisual(ServerPlayerEntity player) {
    if (player == null || !(player.field_70170_p instanceof ServerWorld)
        || !isChargingAlmightyPush(player)) {
      return;
    }
    ServerWorld world = (ServerWorld) player.field_70170_p;
    CompoundNBT data = player.getPersistentData();
    RinneganJutsuEntities.AlmightyPushChargeVisualEntity canonical = null;
    // The stored UUID is checked first; a nearby scan then repairs a stale
    // pointer and removes any duplicate visuals owned by the player.
    if (data.func_186855_b(ALMIGHTY_PUSH_CHARGE_VISUAL_KEY)) {
      Entity existing = world.func_217461_a(
          data.func_186857_a(ALMIGHTY_PUSH_CHARGE_VISUAL_KEY));
      if (existing instanceof RinneganJutsuEntities.AlmightyPushChargeVisualEntity
          && !existing.field_70128_L
          && ((RinneganJutsuEntities.AlmightyPushChargeVisualEntity) existing)
              .isOwnedBy(player)) {
        canonical = (RinneganJutsuEntities.AlmightyPushChargeVisualEntity) existing;
      } else {
        data.func_82580_o(ALMIGHTY_PUSH_CHARGE_VISUAL_KEY);
      }
    }
    // The scan box is the player's box grown by 4 blocks; the first owned visual found becomes
    // canonical only if the UUID lookup found none, and every other owned visual is removed.
    List<RinneganJutsuEntities.AlmightyPushChargeVisualEntity> nearby =
        world.func_175647_a(RinneganJutsuEntities.AlmightyPushChargeVisualEntity.class,
            player.func_174813_aQ().func_186662_g(4.0D),
            candidate -> candidate.isOwnedBy(player));
    for (RinneganJutsuEntities.AlmightyPushChargeVisualEntity visual : nearby) {
      if (canonical == null) {
        canonical = visual;
      } else if (visual != canonical) {
        visual.func_70106_y();
      }
    }
    // An existing canonical visual's UUID is stored again, repairing a pointer cleared above.
    if (canonical != null) {
      data.func_186854_a(
          ALMIGHTY_PUSH_CHARGE_VISUAL_KEY, canonical.func_110124_au());
      return;
    }
    RinneganJutsuEntities.AlmightyPushChargeVisualEntity visual =
        new RinneganJutsuEntities.AlmightyPushChargeVisualEntity(
            RinneganJutsuEntities.ALMIGHTY_PUSH_CHARGE_VISUAL, player.field_70170_p);
    visual.configure(player, player.func_70681_au().nextInt());
    // When func_217376_c returns false the new visual gets func_70106_y and no UUID is stored, so
    // the next tick tries again.
    if (world.func_217376_c(visual)) {
      data.func_186854_a(
          ALMIGHTY_PUSH_CHARGE_VISUAL_KEY, visual.func_110124_au());
    } else {
      visual.func_70106_y();
    }
  }

  /**
   * Removes the visual from the player's current world when it is a ServerWorld, and always drops
   * the stored UUID.
   */
  private static void removeAlmightyPushChargeVisual(ServerPlayerEntity player) {
    if (player == null) {
      return;
    }
    CompoundNBT data = player.getPersistentData();
    if (player.field_70170_p instanceof ServerWorld) {
      removeAlmightyPushChargeVisualFromWorld(player, (ServerWorld) player.field_70170_p);
    }
    data.func_82580_o(ALMIGHTY_PUSH_CHARGE_VISUAL_KEY);
  }

  /**
   * Only the entity named by the stored UUID is removed, and only if it is a charge visual owned
   * by this player; the UUID key itself is left for the caller.
   */
  private static void removeAlmightyPushChargeVisualFromWorld(ServerPlayerEntity player,
      @Nullable ServerWorld world) {
    if (player == null || world == null) {
      return;
    }
    CompoundNBT data = player.getPersistentData();
    if (!data.func_186855_b(ALMIGHTY_PUSH_CHARGE_VISUAL_KEY)) {
      return;
    }
    Entity existing = world.func_217461_a(data.func_186857_a(ALMIGHTY_PUSH_CHARGE_VISUAL_KEY));
    if (existing instanceof RinneganJutsuEntities.AlmightyPushChargeVisualEntity
        && ((RinneganJutsuEntities.AlmightyPushChargeVisualEntity) existing).isOwnedBy(player)) {
      existing.func_70106_y();
    }
  }

  /**
   * Returns the first valid control target along the caster's look line within maxRange, stopped
   * by blocks; ranges that are non-finite, zero, negative or above 64 return null.
   */
  @Nullable
  public static LivingEntity findLookTarget(LivingEntity caster, double maxRange) {
    if (!isServerCaster(caster) || !Double.isFinite(maxRange)
        || maxRange <= 0.0D || maxRange > 64.0D) {
      return null;
    }
    World world = caster.field_70170_p;
    Vector3d start = caster.func_174824_e(1.0F);
    // A look vector that cannot be normalized falls back to +Z so the trace still has a direction.
    Vector3d direction = ChidoriTechniqueSupport.safeNormalize(
        caster.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
    Vector3d maximumEnd = start.func_178787_e(direction.func_186678_a(maxRange));
    // Blocks are traced by collision shape with fluids ignored, so water or lava does not stop the
    // search.
    BlockRayTraceResult blockHit = world.func_217299_a(new RayTraceContext(start, maximumEnd,
        RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, caster));
    // A block hit shortens the trace to the hit point, so entities behind a wall are not found.
    Vector3d end = blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS
        ? blockHit.func_216347_e() : maximumEnd;
    // The search box sweeps the caster's box along the shortened trace and is grown by 1.5 blocks
    // so targets near the line are considered.
    AxisAlignedBB search = caster.func_174813_aQ()
        .func_216361_a(direction.func_186678_a(start.func_72438_d(end)))
        .func_186662_g(1.5D);
    EntityRayTraceResult hit = ProjectileHelper.func_221269_a(world, caster, start, end, search,
        entity -> entity instanceof LivingEntity
            && RinneganJutsuEntities.isControlValidTarget(caster, (LivingEntity) entity));
    if (hit == null || !(hit.func_216348_a() instanceof LivingEntity)) {
      return null;
    }
    LivingEntity target = (LivingEntity) hit.func_216348_a();
    // A final line-of-effect check between the trace start and the target rejects hits that the
    // box sweep found but that are not reachable.
    return RinneganJutsuEntities.hasLineOfEffect(world, caster, start, target.func_174824_e(1.0F))
        ? target : null;
  }

  /**
   * Non-player server casters always pass; players pass with a copy grant, or with an active
   * Rinnegan plus both unlocks and the tree node.
   */
  static boolean retainsUniversalPullAuthority(LivingEntity caster) {
    if (!isServerCaster(caster)) {
      return false;
    }
    if (!(caster instanceof ServerPlayerEntity)) {
      return true;
    }
    ServerPlayerEntity player = (ServerPlayerEntity) caster;
    if (JutsuCopyAuthority.grants(player, UNIVERSAL_PULL_REQUIREMENT_ID)) {
      return true;
    }
    return DojutsuStateSystem.isRinneganActive(player)
        && JutsuRequirementHelper.hasUnlock(player, RINNEGAN_UNLOCK_ID)
        && JutsuRequirementHelper.hasUnlock(player, UNIVERSAL_PULL_UNLOCK_ID)
        && JutsuTreeSystem.isRequirementNodeUnlocked(player, UNIVERSAL_PULL_REQUIREMENT_ID);
  }

  /**
   * Same rules as Universal Pull authority, using the Almighty Push unlock and tree node; it is
   * rechecked during charge ticks, at release and in the NPC delayed task.
   */
  static boolean retainsAlmightyPushAuthority(LivingEntity caster) {
    if (!isServerCaster(caster)) {
      return false;
    }
    if (!(caster instanceof ServerPlayerEntity)) {
      return true;
    }
    ServerPlayerEntity player = (ServerPlayerEntity) caster;
    if (JutsuCopyAuthority.grants(player, ALMIGHTY_PUSH_REQUIREMENT_ID)) {
      return true;
    }
    return DojutsuStateSystem.isRinneganActive(player)
        && JutsuRequirementHelper.hasUnlock(player, RINNEGAN_UNLOCK_ID)
        && JutsuRequirementHelper.hasUnlock(player, ALMIGHTY_PUSH_UNLOCK_ID)
        && JutsuTreeSystem.isRequirementNodeUnlocked(player, ALMIGHTY_PUSH_REQUIREMENT_ID);
  }

  /**
   * A caster passes only when non-null, in a non-client world, and passing the func_70089_S,
   * field_70128_L and func_175149_v checks.
   */
  private static boolean isServerCaster(LivingEntity caster) {
    return caster != null && caster.field_70170_p != null && !caster.field_70170_p.field_72995_K
        && caster.func_70089_S() && !caster.field_70128_L && !caster.func_175149_v();
  }
}
