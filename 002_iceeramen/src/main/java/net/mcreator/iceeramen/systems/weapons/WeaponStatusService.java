/*
 * Applies the combat effects of weapon hits and weapon abilities, and runs the timed follow-ups
 * those abilities schedule. Hit and activation methods first check their inputs. They return early
 * on the client or when an unlock, chakra or policy gate fails, and otherwise hand statuses,
 * chakra costs and cooldowns to other services. Effects that must happen later are queued as
 * entries in five static lists shared by all callers. In the end phase of each server tick, every
 * entry counts down, and those that reach zero run and are removed, in a fixed list order.
 * cancelForExamTransition drops queued entries that belong to given players.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.particle.DeathWolfParticlesParticle;
import net.mcreator.iceeramen.particle.LightningParticleParticle;
import net.mcreator.iceeramen.particle.OkamiFullMoonParticle;
import net.mcreator.iceeramen.particle.OkamiNewMoonParticle;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.JutsuRadialCombat;
import net.mcreator.iceeramen.systems.jutsu.RendingSlashProjectiles;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeCombatPolicy;
import net.mcreator.iceeramen.systems.jutsu.SilverWheelReincarnationExplosionProjectiles;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodClonePassiveSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Centralizes combat-status hooks for weapon abilities, along with the delayed
 * projectile, particle, item and status tasks they schedule.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class WeaponStatusService {

	/**
	 * Source ids like this one are passed to the status, chakra and cooldown calls and are
	 * prefixed to exception messages.
	 */
	private static final String LIGHTNING_BLADE_SOURCE = "lightning_blade";
	private static final String DEATH_SCYTHE_SOURCE = "death_scythe";

	/**
	 * Needed alongside a weapon-specific unlock by the death scythe hit and slash and by both
	 * two-sided scythe abilities.
	 */
	private static final String DEATH_REAPER_UNLOCK_ID = "iceeramen:death_reaper";
	private static final String KIBA_BLADE_PROJECTILE_SOURCE = "kiba_blade_projectile";
	private static final String MULTI_CHAIN_SOURCE = "multi_chain";
	public static final String TOTSUKA_BLADE_SOURCE = "totsuka_blade";
	private static final String DRAGO_BLADE_CORE_SOURCE = "drago_blade_core";
	private static final String KYOKA_SUIGETSU_SOURCE = "kyoka_suigetsu_shikai";
	private static final String WANING_CRESCENT_SOURCE = "waning_crescent";
	private static final String WANING_GIBBOUS_SOURCE = "waning_gibbous";
	private static final String WAXING_CRESCENT_SOURCE = "waxing_crescent";
	private static final String WAXING_GIBBOUS_SOURCE = "waxing_gibbous";
	private static final String GUNBAI_SOURCE = "gunbai";
	private static final String SHADOW_SWORD_SOURCE = "shadow_sword";
	/**
	 * Both ids are built in the iceeramen namespace by itemId. The registry lookup waits until
	 * activateShadowSword runs, which throws if either item is not registered.
	 */
	private static final ResourceLocation SHADOW_SWORD_TEMPORARY_ITEM_ID = itemId("atomic_sword");
	private static final ResourceLocation SHADOW_SWORD_RETURN_ITEM_ID = itemId("shadow_sword");
	private static final String SIX_PATHS_SHAKUJO_SOURCE = "six_paths_shakujo";
	private static final String STONE_KATANA_SOURCE = "stone_katana";
	private static final String WOOD_KATANA_SOURCE = "wood_katana";
	private static final String TWO_SIDED_SCYTHE_SLASH_SOURCE = "two_sided_scythe";
	private static final String TWO_SIDED_SCYTHE_PARADE_SOURCE = "two_sided_scythe_parade";
	/**
	 * Used by applyInstantHealthEquivalent: targets that are not undead heal 4.0, and undead
	 * targets take 6.0 damage instead.
	 */
	private static final float INSTANT_HEALTH_HEAL = 4.0F;
	private static final float INSTANT_HEALTH_UNDEAD_DAMAGE = 6.0F;
	/**
	 * Number of slash projectiles in one two-sided scythe slash. Each starts from the same
	 * position and look direction.
	 */
	private static final int TWO_SIDED_SCYTHE_SLASH_COUNT = 15;
	/**
	 * Projectiles per gunbai burst. Two bursts are queued, so one activation fires 22.
	 */
	private static final int GUNBAI_PROJECTILE_COUNT = 11;

	/**
	 * Pending timed effects. Each entry counts down in its own tick method and is removed by
	 * onServerTick once it has run. The lists are static, so entries outlive the call that queued
	 * them and mix every player's effects.
	 */
	private static final List<DelayedParticleBurst> DELAYED_PARTICLE_BURSTS =
			new ArrayList<>();
	private static final List<DelayedProjectileBurst> DELAYED_PROJECTILE_BURSTS =
			new ArrayList<>();
	private static final List<DelayedAction> DELAYED_ACTIONS = new ArrayList<>();
	private static final List<DelayedScythePulse> DELAYED_SCYTHE_PULSES =
			new ArrayList<>();
	private static final List<DelayedStatusClear> DELAYED_STATUS_CLEARS =
			new ArrayList<>();

	private WeaponStatusService() {
	}

	/**
	 * Drops queued projectile bursts, scythe pulses and status clears whose shooter, caster,
	 * target or cleared entity has a UUID in owners. A null or empty set does nothing. Particle
	 * bursts carry no owner and are left to run.
	 */
	public static void cancelForExamTransition(Set<UUID> owners) {
		if (owners == null || owners.isEmpty()) {
			return;
		}
		DELAYED_PROJECTILE_BURSTS.removeIf(burst -> burst.shooter != null && owners.contains(burst.shooter.func_110124_au()));
		// Matches on either side: a listed caster loses the pulses they queued, and a listed
		// target stops receiving pulses from anyone.
		DELAYED_SCYTHE_PULSES.removeIf(pulse -> owners.contains(pulse.casterUuid) || owners.contains(pulse.targetUuid));
		DELAYED_STATUS_CLEARS.removeIf(clear -> clear.target != null && owners.contains(clear.target.func_110124_au()));
	}

	/**
	 * Runs only on the server and only after the source passes the melee offensive policy. It
	 * spawns particles, applies slow and decay, then deals a flat 60 damage. The damage source is
	 * a fixed library source, not one built from source.
	 */
	public static void applyLightningBladeHit(LivingEntity target, LivingEntity source) {
		if (!ShinobiMeleeCombatPolicy.canUseOffensiveEffects(source)) {
			return;
		}
		if (!shouldApplyOnServer(target, LIGHTNING_BLADE_SOURCE)) {
			return;
		}
		if (target.field_70170_p instanceof ServerWorld) {
			ServerWorld serverWorld = (ServerWorld) target.field_70170_p;
			// Fifteen spawn calls of 15 particles each, 225 requested in all, centred one block
			// above the target's feet.
			for (int i = 0; i < 15; i++) {
				serverWorld.func_195598_a(LightningParticleParticle.particle, target.func_226277_ct_(), target.func_226278_cu_() + 1, target.func_226281_cx_(), 15, 3, 3, 3, 1);
			}
		}
		// Slow and decay both use amplifier 30, far above the amplifiers of 1 to 3 used by the
		// other weapons here. The durations are 60 and 25 ticks.
		StatusController.applyMovementSlow(target, 60, 30, LIGHTNING_BLADE_SOURCE);
		StatusController.applyDecay(target, 25, 30, LIGHTNING_BLADE_SOURCE);
		target.func_70097_a(DamageSource.field_76377_j, 60.0F);
	}

	/**
	 * The slow lands only when the source holds both the death reaper and death scythe unlocks and
	 * the target still has at least 150 raw chakra. The target then loses 25 chakra and is slowed
	 * for 60 ticks at amplifier 2. A null source throws, but only after the policy and server
	 * checks have passed.
	 */
	public static void applyDeathScytheHit(LivingEntity target, LivingEntity source) {
		if (!ShinobiMeleeCombatPolicy.canUseOffensiveEffects(source)) {
			return;
		}
		if (!shouldApplyOnServer(target, DEATH_SCYTHE_SOURCE)) {
			return;
		}
		if (source == null) {
			throw new IllegalArgumentException(DEATH_SCYTHE_SOURCE + " hit requires a source entity.");
		}
		if (ShinobiUnlockService.hasUnlock(source, DEATH_REAPER_UNLOCK_ID)
				&& ShinobiUnlockService.hasUnlock(source, "iceeramen:death_scythe_unlock")) {
			// The 150 is a threshold, not the cost: a target with 160 chakra is drained to 135,
			// and one with 140 is left alone.
			if (JutsuCombatService.hasPlayerRawChakra(target, 150.0D, DEATH_SCYTHE_SOURCE)) {
				JutsuCombatService.drainPlayerRawChakra(target, 25.0D, DEATH_SCYTHE_SOURCE);
				StatusController.applyMovementSlow(target, 60, 2, DEATH_SCYTHE_SOURCE);
			}
		}
	}

	/**
	 * Server-side ranged slash. Invalid arguments throw on both sides, then the client returns
	 * before any unlock or chakra check.
	 */
	public static void activateDeathScytheSlash(PlayerEntity user, ItemStack itemStack) {
		if (user == null || user.field_70170_p == null) {
			throw new IllegalArgumentException(DEATH_SCYTHE_SOURCE + " slash requires a player in a world.");
		}
		if (itemStack == null || itemStack.func_190926_b()) {
			throw new IllegalArgumentException(DEATH_SCYTHE_SOURCE + " slash requires the activated item stack.");
		}
		if (user.field_70170_p.field_72995_K) {
			return;
		}
		if (!ShinobiUnlockService.hasUnlock(user, DEATH_REAPER_UNLOCK_ID)
				|| !ShinobiUnlockService.hasUnlock(user, "iceeramen:death_scythe_unlock")) {
			return;
		}
		// Chakra is spent before the cooldown is set. A player short of 15 chakra gets neither the
		// cooldown nor a projectile, and can retry at once.
		if (!JutsuCombatService.spendMoveChakra(user, 15.0D, DEATH_SCYTHE_SOURCE)) {
			return;
		}
		WeaponProjectileService.applyCooldown(user, itemStack, 50, DEATH_SCYTHE_SOURCE);
		// One slash with base damage 5 and knockback 1. It is placed 0.1 below eye height and
		// launched along the look vector at speed 1.0 with no spread.
		ProjectileEntity projectile = createRendingSlashProjectile(user.field_70170_p, 5.0F, 1, DEATH_SCYTHE_SOURCE);
		projectile.func_70107_b(user.func_226277_ct_(), user.func_226280_cw_() - 0.1D, user.func_226281_cx_());
		projectile.func_70186_c(user.func_70040_Z().field_72450_a, user.func_70040_Z().field_72448_b, user.func_70040_Z().field_72449_c, 1.0F, 0.0F);
		user.field_70170_p.func_217376_c(projectile);
	}

	/**
	 * Non-living targets and client-side calls are skipped by asServerLivingTarget, and a null
	 * target throws. Living targets get decay and slow, each for 120 ticks at amplifier 1.
	 */
	public static void applyKibaBladeProjectileHit(net.minecraft.entity.Entity target) {
		LivingEntity living = asServerLivingTarget(target, KIBA_BLADE_PROJECTILE_SOURCE);
		if (living == null) {
			return;
		}
		StatusController.applyDecay(living, 120, 1, KIBA_BLADE_PROJECTILE_SOURCE);
		StatusController.applyMovementSlow(living, 120, 1, KIBA_BLADE_PROJECTILE_SOURCE);
	}

	/**
	 * Same gate as the kiba blade hit. Living targets are slowed for 60 ticks at amplifier 3.
	 */
	public static void applyMultiChainProjectileHit(net.minecraft.entity.Entity target) {
		LivingEntity living = asServerLivingTarget(target, MULTI_CHAIN_SOURCE);
		if (living == null) {
			return;
		}
		StatusController.applyMovementSlow(living, 60, 3, MULTI_CHAIN_SOURCE);
	}

	/**
	 * Overload with no source. The offensive policy receives null, and the source-based control
	 * check further down is skipped.
	 */
	public static void applyTotsukaBladeHit(LivingEntity target) {
		applyTotsukaBladeHit(null, target);
	}

	/**
	 * Roots the target for 60 ticks. The gates run in this order: offensive policy, server side,
	 * then a one-shot suppression from the wood clone passive that consumes itself and cancels the
	 * hit.
	 */
	public static void applyTotsukaBladeHit(LivingEntity source, LivingEntity target) {
		if (!ShinobiMeleeCombatPolicy.canUseOffensiveEffects(source)) {
			return;
		}
		if (!shouldApplyOnServer(target, TOTSUKA_BLADE_SOURCE)) {
			return;
		}
		if (YamatoWoodClonePassiveSystem.consumeSuppressedPostHitControl(source, target, TOTSUKA_BLADE_SOURCE)) {
			return;
		}
		// Tailed beast raid bosses take a separate path. It tries root and silence from the
		// target's own position and then returns, skipping the plain root below.
		if (target instanceof TailedBeastRaidEntity) {
			CombatControlStatusSystem.tryRootAndSilenceFrom(source, target, 60, target.func_213303_ch(), TOTSUKA_BLADE_SOURCE);
			return;
		}
		// A null source skips this check, so the one-argument overload roots the target whenever
		// the earlier gates pass.
		if (source != null && !CombatControlStatusSystem.canApplyControlFrom(source, target)) {
			return;
		}
		StatusController.applyMovementRoot(target, 60, TOTSUKA_BLADE_SOURCE);
	}

	/**
	 * The 4000-tick cooldown is applied before the client check, so it is set on both sides. Only
	 * the server grants 400 ticks of invulnerability and reveal.
	 */
	public static void activateDragoBladeCore(World world, PlayerEntity user, ItemStack itemStack) {
		if (world == null) {
			throw new IllegalArgumentException(DRAGO_BLADE_CORE_SOURCE + " requires a world.");
		}
		if (user == null) {
			throw new IllegalArgumentException(DRAGO_BLADE_CORE_SOURCE + " requires a player.");
		}
		if (itemStack == null || itemStack.func_190926_b()) {
			throw new IllegalArgumentException(DRAGO_BLADE_CORE_SOURCE + " requires the activated item stack.");
		}
		WeaponProjectileService.applyCooldown(user, itemStack, 4000, DRAGO_BLADE_CORE_SOURCE);
		if (world.field_72995_K) {
			return;
		}
		StatusController.applyInvulnerability(user, 400, DRAGO_BLADE_CORE_SOURCE);
		StatusController.applyReveal(user, 400, DRAGO_BLADE_CORE_SOURCE);
	}

	/**
	 * Grants stealth for 100 ticks at amplifier 1 on the server. A null user, or a user outside a
	 * world, throws.
	 */
	public static void activateKyokaSuigetsuShikai(LivingEntity user) {
		if (!shouldApplyOnServer(user, KYOKA_SUIGETSU_SOURCE)) {
			return;
		}
		StatusController.applyStealth(user, 100, 1, KYOKA_SUIGETSU_SOURCE);
	}

	/**
	 * Queues two delayed bursts of silver wheel projectiles instead of spawning any at once. The
	 * 500-tick cooldown is applied on both sides before the client check.
	 */
	public static void activateGunbaiFan(World world, PlayerEntity user, ItemStack itemStack) {
		if (world == null) {
			throw new IllegalArgumentException(GUNBAI_SOURCE + " requires a world.");
		}
		if (user == null) {
			throw new IllegalArgumentException(GUNBAI_SOURCE + " requires a player.");
		}
		if (itemStack == null || itemStack.func_190926_b()) {
			throw new IllegalArgumentException(GUNBAI_SOURCE + " requires the activated item stack.");
		}
		WeaponProjectileService.applyCooldown(user, itemStack, 500, GUNBAI_SOURCE);
		if (world.field_72995_K) {
			return;
		}
		// The bursts fire 5 and 10 ticks later. Each has 11 projectiles with damage 1, knockback
		// 12, speed 3 and spread 7. They keep a reference to the user and fire nothing if the user
		// is dead by then.
		DELAYED_PROJECTILE_BURSTS.add(new DelayedProjectileBurst(
				user,
				WeaponStatusService::createSilverWheelProjectile,
				5,
				GUNBAI_PROJECTILE_COUNT,
				1.0F,
				12,
				3.0F,
				7.0F,
				GUNBAI_SOURCE
		));
		DELAYED_PROJECTILE_BURSTS.add(new DelayedProjectileBurst(
				user,
				WeaponStatusService::createSilverWheelProjectile,
				10,
				GUNBAI_PROJECTILE_COUNT,
				1.0F,
				12,
				3.0F,
				7.0F,
				GUNBAI_SOURCE
		));
	}

	/**
	 * Swaps the main-hand item for a temporary registered item and later hands out the return
	 * item. Both items are looked up before the 1000 chakra spend, so an unregistered item throws
	 * without charging the player.
	 */
	public static void activateShadowSword(World world, PlayerEntity user, ItemStack itemStack) {
		if (world == null) {
			throw new IllegalArgumentException(SHADOW_SWORD_SOURCE + " requires a world.");
		}
		if (user == null) {
			throw new IllegalArgumentException(SHADOW_SWORD_SOURCE + " requires a player.");
		}
		if (itemStack == null || itemStack.func_190926_b()) {
			throw new IllegalArgumentException(SHADOW_SWORD_SOURCE + " requires the activated item stack.");
		}
		if (world.field_72995_K) {
			return;
		}
		Item temporaryItem = resolveWeaponItem(SHADOW_SWORD_TEMPORARY_ITEM_ID, SHADOW_SWORD_SOURCE + " temporary item");
		Item returnItem = resolveWeaponItem(SHADOW_SWORD_RETURN_ITEM_ID, SHADOW_SWORD_SOURCE + " return item");
		if (!JutsuCombatService.spendMoveChakra(user, 1000.0D, SHADOW_SWORD_SOURCE)) {
			return;
		}
		WeaponProjectileService.applyCooldown(user, itemStack, 700, SHADOW_SWORD_SOURCE);
		// Shadow sword timeline: at 5 ticks the temporary item replaces the main hand if it still
		// holds the activated item, at 700 one temporary item is removed, and at 701 the return
		// item is given, one tick after the removal. The later steps run only if the swap
		// happened. The 700-tick cooldown ends with the removal.
		boolean[] swapped = new boolean[1];
		// The main-hand check compares item types, not stack identity, so any stack of the
		// activated item counts. swapped is a one-element array so that all three lambdas can
		// share and update one flag.
		DELAYED_ACTIONS.add(new DelayedAction(5, () -> {
			if (isLiveServerPlayer(user) && user.func_184614_ca().func_77973_b() == itemStack.func_77973_b()) {
				setMainHand(user, new ItemStack(temporaryItem), SHADOW_SWORD_SOURCE);
				swapped[0] = true;
			}
		}));
		// Removal matches by item type. If the player carries several temporary items, only one is
		// taken, and it may not be the one the swap placed.
		DELAYED_ACTIONS.add(new DelayedAction(700, () -> {
			if (swapped[0])
				removeOneMatching(user, new ItemStack(temporaryItem), SHADOW_SWORD_SOURCE);
		}));
		// Like the removal, this runs only while the player is alive on the server. A player who
		// died or left in between gets nothing at either step.
		DELAYED_ACTIONS.add(new DelayedAction(701, () -> {
			if (swapped[0])
				giveItem(user, new ItemStack(returnItem), SHADOW_SWORD_SOURCE);
		}));
	}

	/**
	 * Drains 100 raw chakra from the target, on the server only.
	 */
	public static void drainSixPathsShakujoTargetChakra(LivingEntity target) {
		if (!shouldApplyOnServer(target, SIX_PATHS_SHAKUJO_SOURCE)) {
			return;
		}
		JutsuCombatService.drainPlayerRawChakra(target, 100.0D, SIX_PATHS_SHAKUJO_SOURCE);
	}

	/**
	 * Sets the user's motion from the look vector, scaling the horizontal parts by 0.75 and
	 * keeping the vertical part. A look of (0.8, 0, 0.6) gives motion (0.6, 0, 0.45). It runs on
	 * whichever side calls it.
	 */
	public static void dashKyokaSuigetsuSwing(LivingEntity user) {
		if (user == null || user.field_70170_p == null) {
			throw new IllegalArgumentException(KYOKA_SUIGETSU_SOURCE + " swing requires a living entity in a world.");
		}
		user.func_213293_j(user.func_70040_Z().field_72450_a * 0.75D, user.func_70040_Z().field_72448_b, user.func_70040_Z().field_72449_c * 0.75D);
	}

	/**
	 * Deals 10 damage when the source has at least 10 raw chakra and kenjutsu level 10. No chakra
	 * is spent here; drainStoneKatanaHitChakra does that.
	 */
	public static void applyStoneKatanaHit(LivingEntity target, LivingEntity source) {
		applyKenjutsuWeaponHit(target, source, STONE_KATANA_SOURCE, 10.0D, 10.0D, 10.0F);
	}

	public static void drainStoneKatanaHitChakra(LivingEntity user) {
		drainWeaponHitChakra(user, STONE_KATANA_SOURCE, 10.0D);
	}

	/**
	 * Same thresholds as the stone katana, but only 5 damage.
	 */
	public static void applyWoodKatanaHit(LivingEntity target, LivingEntity source) {
		applyKenjutsuWeaponHit(target, source, WOOD_KATANA_SOURCE, 10.0D, 10.0D, 5.0F);
	}

	public static void drainWoodKatanaHitChakra(LivingEntity user) {
		drainWeaponHitChakra(user, WOOD_KATANA_SOURCE, 10.0D);
	}

	/**
	 * Fires fifteen rending slashes at once on the server, after both unlocks pass and 50 chakra
	 * is spent.
	 */
	public static void activateTwoSidedScytheSlash(LivingEntity user) {
		if (!shouldApplyOnServer(user, TWO_SIDED_SCYTHE_SLASH_SOURCE)) {
			return;
		}
		if (!ShinobiUnlockService.hasUnlock(user, DEATH_REAPER_UNLOCK_ID)
				|| !ShinobiUnlockService.hasUnlock(user, "iceeramen:two_sided_scythe_unlock")) {
			return;
		}
		if (!JutsuCombatService.spendMoveChakra(user, 50.0D, TWO_SIDED_SCYTHE_SLASH_SOURCE)) {
			return;
		}
		for (int i = 0; i < TWO_SIDED_SCYTHE_SLASH_COUNT; i++) {
			ProjectileEntity projectile = createRendingSlashProjectile(user.field_70170_p, 5.0F, 1, TWO_SIDED_SCYTHE_SLASH_SOURCE);
			projectile.func_70107_b(user.func_226277_ct_(), user.func_226280_cw_() - 0.1D, user.func_226281_cx_());
			// Speed 0.8 with spread 500, against 0.0 for the single death scythe slash. The
			// fifteen slashes leave in widely scattered directions rather than in one line.
			projectile.func_70186_c(user.func_70040_Z().field_72450_a, user.func_70040_Z().field_72448_b, user.func_70040_Z().field_72449_c, 0.8F, 500.0F);
			user.field_70170_p.func_217376_c(projectile);
		}
	}

	/**
	 * Area ability centred on x, y, z rather than on the user. It grants the user regeneration,
	 * hits each entity in range now and four more times later, and plays death wolf particles. The
	 * gates run in order: argument checks, client return, both unlocks, 100 chakra, then the
	 * 300-tick cooldown.
	 */
	public static void activateTwoSidedScytheParade(World world, PlayerEntity user, ItemStack itemStack, double x, double y, double z) {
		if (world == null) {
			throw new IllegalArgumentException(TWO_SIDED_SCYTHE_PARADE_SOURCE + " requires a world.");
		}
		if (user == null) {
			throw new IllegalArgumentException(TWO_SIDED_SCYTHE_PARADE_SOURCE + " requires a player.");
		}
		if (itemStack == null || itemStack.func_190926_b()) {
			throw new IllegalArgumentException(TWO_SIDED_SCYTHE_PARADE_SOURCE + " requires the activated item stack.");
		}
		if (world.field_72995_K) {
			return;
		}
		if (!ShinobiUnlockService.hasUnlock(user, DEATH_REAPER_UNLOCK_ID)
				|| !ShinobiUnlockService.hasUnlock(user, "iceeramen:parade_of_souls_unlock")) {
			return;
		}
		if (!JutsuCombatService.spendMoveChakra(user, 100.0D, TWO_SIDED_SCYTHE_PARADE_SOURCE)) {
			return;
		}
		WeaponProjectileService.applyCooldown(user, itemStack, 300, TWO_SIDED_SCYTHE_PARADE_SOURCE);
		StatusController.applyRegeneration(user, 100, 3, TWO_SIDED_SCYTHE_PARADE_SOURCE);
		// The box reaches 6 blocks each way, a 12-block cube. The predicate accepts every entity
		// type, so non-living entities in range are included too.
		List<Entity> targets = world.func_175647_a(Entity.class, new AxisAlignedBB(x - 6.0D, y - 6.0D, z - 6.0D, x + 6.0D, y + 6.0D, z + 6.0D), entity -> true);
		// Sorted nearest first by squared distance to the centre, so closer targets are hit and
		// queued first.
		targets.sort(Comparator.comparingDouble(entity -> entity.func_70092_e(x, y, z)));
		Vector3d pulseOrigin = new Vector3d(x, y, z);
		for (Entity target : targets) {
			// The immediate pulse carries no decay.
			applyTwoSidedScythePulse(user, target, pulseOrigin, false);
			// Follow-up pulses every 10 ticks; these also apply decay.
			for (int delay = 10; delay <= 40; delay += 10) {
				// Four entries per target, so each target is pulsed five times over 40 ticks,
				// counting the immediate pulse. The ServerWorld cast relies on the client having
				// returned above.
				DELAYED_SCYTHE_PULSES.add(new DelayedScythePulse((ServerWorld) world, user, target, pulseOrigin, delay));
			}
		}
		// Clears decay from the user at tick 45, five ticks after the last pulse.
		DELAYED_STATUS_CLEARS.add(new DelayedStatusClear(user, "decay", 45));
		// Particles spawn now and again 20 ticks later through a queued particle burst.
		spawnDeathWolfParticles(world, x, y, z);
	}

	/**
	 * Particles spawn at the impact point even when the target is not living, and a null target
	 * throws only after them. Living targets then get 150 ticks of decay at amplifier 1.
	 */
	public static void applyWaningCrescentProjectileHit(World world, double x, double y, double z, net.minecraft.entity.Entity target) {
		if (!shouldApplyInServerWorld(world, WANING_CRESCENT_SOURCE)) {
			return;
		}
		spawnNewMoonParticles(world, x, y, z);
		LivingEntity living = asServerLivingTarget(target, WANING_CRESCENT_SOURCE);
		if (living != null) {
			StatusController.applyDecay(living, 150, 1, WANING_CRESCENT_SOURCE);
		}
	}

	/**
	 * 120 ticks of decay at amplifier 0, weaker than the crescent.
	 */
	public static void applyWaningGibbousProjectileHit(World world, double x, double y, double z, net.minecraft.entity.Entity target) {
		if (!shouldApplyInServerWorld(world, WANING_GIBBOUS_SOURCE)) {
			return;
		}
		spawnNewMoonParticles(world, x, y, z);
		LivingEntity living = asServerLivingTarget(target, WANING_GIBBOUS_SOURCE);
		if (living != null) {
			StatusController.applyDecay(living, 120, 0, WANING_GIBBOUS_SOURCE);
		}
	}

	/**
	 * Both waxing phases use the same full moon particles and the same instant-health effect.
	 */
	public static void applyWaxingCrescentProjectileHit(World world, double x, double y, double z, net.minecraft.entity.Entity target) {
		if (!shouldApplyInServerWorld(world, WAXING_CRESCENT_SOURCE)) {
			return;
		}
		spawnFullMoonParticles(world, x, y, z);
		LivingEntity living = asServerLivingTarget(target, WAXING_CRESCENT_SOURCE);
		if (living != null) {
			applyInstantHealthEquivalent(living);
		}
	}

	public static void applyWaxingGibbousProjectileHit(World world, double x, double y, double z, net.minecraft.entity.Entity target) {
		if (!shouldApplyInServerWorld(world, WAXING_GIBBOUS_SOURCE)) {
			return;
		}
		spawnFullMoonParticles(world, x, y, z);
		LivingEntity living = asServerLivingTarget(target, WAXING_GIBBOUS_SOURCE);
		if (living != null) {
			applyInstantHealthEquivalent(living);
		}
	}

	/**
	 * 30 particles with a 1-block spread and speed 0.01. Nothing spawns in a world that is not a
	 * ServerWorld.
	 */
	private static void spawnNewMoonParticles(World world, double x, double y, double z) {
		if (world instanceof ServerWorld) {
			((ServerWorld) world).func_195598_a(OkamiNewMoonParticle.particle, x, y, z, 30, 1, 1, 1, 0.01D);
		}
	}

	private static void spawnFullMoonParticles(World world, double x, double y, double z) {
		if (world instanceof ServerWorld) {
			((ServerWorld) world).func_195598_a(OkamiFullMoonParticle.particle, x, y, z, 30, 1, 1, 1, 0.01D);
		}
	}

	/**
	 * The first burst now is 40 calls of 40 particles. The follow-up queued for 20 ticks later is
	 * 30 calls of 30.
	 */
	private static void spawnDeathWolfParticles(World world, double x, double y, double z) {
		if (!(world instanceof ServerWorld)) {
			return;
		}
		ServerWorld serverWorld = (ServerWorld) world;
		spawnDeathWolfParticleCalls(serverWorld, x, y, z, 40, 40);
		DELAYED_PARTICLE_BURSTS.add(new DelayedParticleBurst(serverWorld, x, y, z, 20, 30));
	}

	/**
	 * Each call requests count particles spread 6 blocks on each axis with zero speed.
	 */
	private static void spawnDeathWolfParticleCalls(ServerWorld world, double x, double y, double z, int calls, int count) {
		for (int i = 0; i < calls; i++) {
			world.func_195598_a(DeathWolfParticlesParticle.particle, x, y, z, count, 6, 6, 6, 0.0D);
		}
	}

	/**
	 * One parade hit. It skips a null caster or target, a client or missing world, a caster in
	 * another world and a dead target, and living targets also need line of effect from the pulse
	 * origin. Statuses follow only when the attack call reports that damage landed.
	 */
	private static void applyTwoSidedScythePulse(Entity caster, Entity target, Vector3d pulseOrigin, boolean decay) {
		if (caster == null || target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K
				|| caster.field_70170_p != target.field_70170_p || !target.func_70089_S()) {
			return;
		}
		if (target instanceof LivingEntity && !JutsuRadialCombat.hasAreaLineOfEffect(target.field_70170_p, pulseOrigin, (LivingEntity) target)) {
			return;
		}
		boolean damaged = ShinobiDamageFeedbackAttribution.attack(caster, target, DamageSource.field_76377_j, 5.0F);
		if (!damaged) {
			return;
		}
		// Non-living entities can be damaged but get no statuses. Living ones are slowed for 60
		// ticks at amplifier 3 and, on delayed pulses, also get decay with the same numbers.
		if (target instanceof LivingEntity) {
			LivingEntity living = (LivingEntity) target;
			StatusController.applyMovementSlow(living, 60, 3, TWO_SIDED_SCYTHE_PARADE_SOURCE);
			if (decay) {
				StatusController.applyDecay(living, 60, 3, TWO_SIDED_SCYTHE_PARADE_SOURCE);
			}
		}
	}

	/**
	 * Drives every queued effect in the END phase of each server tick, so a delay of n fires on
	 * the nth end phase after queuing. The lists run in a fixed order, so on the same tick
	 * projectile bursts run before delayed actions and pulses run before status clears.
	 */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		// The diagnostics scope reports the total number of pending entries across all five lists.
		// Try-with-resources closes it even if a task throws.
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("weapon.delayed_status_tick",
				DELAYED_PARTICLE_BURSTS.size() + DELAYED_PROJECTILE_BURSTS.size() + DELAYED_ACTIONS.size()
						+ DELAYED_SCYTHE_PULSES.size() + DELAYED_STATUS_CLEARS.size(), "server_tick")) {
			// Iterator removal drops finished entries during the walk. An entry whose tick returns
			// false stays for the next tick.
			Iterator<DelayedParticleBurst> particleIterator = DELAYED_PARTICLE_BURSTS.iterator();
			while (particleIterator.hasNext()) {
				DelayedParticleBurst burst = particleIterator.next();
				if (burst.tick()) {
					particleIterator.remove();
				}
			}
			Iterator<DelayedProjectileBurst> projectileIterator = DELAYED_PROJECTILE_BURSTS.iterator();
			while (projectileIterator.hasNext()) {
				DelayedProjectileBurst burst = projectileIterator.next();
				if (burst.tick()) {
					projectileIterator.remove();
				}
			}
			Iterator<DelayedAction> actionIterator = DELAYED_ACTIONS.iterator();
			while (actionIterator.hasNext()) {
				DelayedAction action = actionIterator.next();
				if (action.tick()) {
					actionIterator.remove();
				}
			}
			Iterator<DelayedScythePulse> pulseIterator = DELAYED_SCYTHE_PULSES.iterator();
			while (pulseIterator.hasNext()) {
				DelayedScythePulse pulse = pulseIterator.next();
				if (pulse.tick()) {
					pulseIterator.remove();
				}
			}
			Iterator<DelayedStatusClear> clearIterator = DELAYED_STATUS_CLEARS.iterator();
			while (clearIterator.hasNext()) {
				DelayedStatusClear clear = clearIterator.next();
				if (clear.tick()) {
					clearIterator.remove();
				}
			}
		}
	}

	/**
	 * Undead targets take 6 damage from a fixed library damage source, and all others heal 4. The
	 * same projectile hurts or heals depending on the creature.
	 */
	private static void applyInstantHealthEquivalent(LivingEntity living) {
		if (living.func_70662_br()) {
			living.func_70097_a(DamageSource.field_76376_m, INSTANT_HEALTH_UNDEAD_DAMAGE);
		} else {
			living.func_70691_i(INSTANT_HEALTH_HEAL);
		}
	}

	/**
	 * Builds a rending slash with its jutsu-cast flag set to false, then applies damage, knockback
	 * and the shared flag. The caller positions, aims and spawns it.
	 */
	private static ProjectileEntity createRendingSlashProjectile(World world, float damage, int knockback, String sourceId) {
		if (world == null) {
			throw new IllegalArgumentException(sourceId + " projectile creation requires a world.");
		}
		RendingSlashProjectiles.RendingSlashProjectile projectile = new RendingSlashProjectiles.RendingSlashProjectile(RendingSlashProjectiles.RENDING_SLASH, world);
		projectile.setJutsuCastSource(false);
		configureArrowProjectile(projectile, damage, knockback);
		return projectile;
	}

	/**
	 * Matches ProjectileFactory, so gunbai bursts pass it as a method reference and each wheel is
	 * built only when its burst fires.
	 */
	private static ProjectileEntity createSilverWheelProjectile(World world, float damage, int knockback) {
		if (world == null) {
			throw new IllegalArgumentException(GUNBAI_SOURCE + " projectile creation requires a world.");
		}
		AbstractArrowEntity projectile = new SilverWheelReincarnationExplosionProjectiles.SilverWheelReincarnationExplosionProjectile(SilverWheelReincarnationExplosionProjectiles.SILVER_WHEEL_REINCARNATION_EXPLOSION, world);
		configureArrowProjectile(projectile, damage, knockback);
		return projectile;
	}

	/**
	 * Shared setup for both weapon projectiles: damage and knockback as given, plus one boolean
	 * setting turned on.
	 */
	private static void configureArrowProjectile(AbstractArrowEntity projectile, float damage, int knockback) {
		if (projectile == null) {
			throw new IllegalStateException("Weapon projectile factory returned null.");
		}
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		projectile.func_174810_b(true);
	}

	/**
	 * Builds ids in the iceeramen namespace. It is called from static field initialisers.
	 */
	private static ResourceLocation itemId(String path) {
		return new ResourceLocation("iceeramen", path);
	}

	/**
	 * When the registry lookup yields null, this throws an IllegalStateException naming the id
	 * instead of returning null.
	 */
	private static Item resolveWeaponItem(ResourceLocation itemId, String sourceId) {
		if (itemId == null) {
			throw new IllegalArgumentException(sourceId + " requires an item id.");
		}
		Item item = ForgeRegistries.ITEMS.getValue(itemId);
		if (item == null) {
			throw new IllegalStateException(sourceId + " is missing registered item " + itemId + ".");
		}
		return item;
	}

	/**
	 * Returns the target as a LivingEntity only on the server. Non-living targets and client calls
	 * give null, while a null target throws.
	 */
	private static LivingEntity asServerLivingTarget(net.minecraft.entity.Entity target, String sourceId) {
		if (target == null) {
			throw new IllegalArgumentException(sourceId + " hit requires a target entity.");
		}
		if (!(target instanceof LivingEntity)) {
			return null;
		}
		LivingEntity living = (LivingEntity) target;
		return shouldApplyOnServer(living, sourceId) ? living : null;
	}

	/**
	 * True on the server and false on the client. A null target or world is treated as a caller
	 * error and throws.
	 */
	private static boolean shouldApplyOnServer(LivingEntity target, String sourceId) {
		if (target == null || target.field_70170_p == null) {
			throw new IllegalArgumentException(sourceId + " hit requires a living target in a world.");
		}
		return !target.field_70170_p.field_72995_K;
	}

	/**
	 * World-only variant for hit handlers that act even when the hit entity is not living.
	 */
	private static boolean shouldApplyInServerWorld(World world, String sourceId) {
		if (world == null) {
			throw new IllegalArgumentException(sourceId + " hit requires a world.");
		}
		return !world.field_72995_K;
	}

	/**
	 * Deals damage from a fixed library source only when the gate passes. Chakra is checked here,
	 * but the separate drain methods spend it.
	 */
	private static void applyKenjutsuWeaponHit(LivingEntity target, LivingEntity source, String sourceId,
			double minimumChakra, double minimumKenjutsu, float damage) {
		if (!passesKenjutsuWeaponHitGate(target, source, sourceId, minimumChakra, minimumKenjutsu)) {
			return;
		}
		target.func_70097_a(DamageSource.field_76377_j, damage);
	}

	/**
	 * Gate order: offensive policy, server side, a non-null source in a world, then the raw chakra
	 * and kenjutsu thresholds. The policy call comes before the null-source check, so it can
	 * receive null.
	 */
	private static boolean passesKenjutsuWeaponHitGate(LivingEntity target, LivingEntity source, String sourceId,
			double minimumChakra, double minimumKenjutsu) {
		if (!ShinobiMeleeCombatPolicy.canUseOffensiveEffects(source)) {
			return false;
		}
		if (!shouldApplyOnServer(target, sourceId)) {
			return false;
		}
		if (source == null || source.field_70170_p == null) {
			throw new IllegalArgumentException(sourceId + " hit requires a source entity in a world.");
		}
		// Both thresholds are checks, not costs. A source with 12 chakra and kenjutsu 10 passes a
		// 10 and 10 gate and keeps its 12 chakra.
		return JutsuCombatService.hasRawChakra(source, minimumChakra, sourceId)
				&& WeaponProjectileService.hasKenjutsuLevel(source, minimumKenjutsu, sourceId);
	}

	/**
	 * Spends cost move chakra under the same policy and server checks as the hit. The spend's
	 * boolean result is discarded.
	 */
	private static void drainWeaponHitChakra(LivingEntity user, String sourceId, double cost) {
		if (!ShinobiMeleeCombatPolicy.canUseOffensiveEffects(user)) {
			return;
		}
		if (!shouldApplyOnServer(user, sourceId)) {
			return;
		}
		JutsuCombatService.spendMoveChakra(user, cost, sourceId);
	}

	/**
	 * Fires count projectiles from the shooter's eye height minus 0.1 along its look vector, read
	 * when the burst fires rather than when it was queued. A null shooter or world throws, and a
	 * dead shooter or client world fires nothing.
	 */
	private static void spawnProjectileBurst(LivingEntity shooter, ProjectileFactory projectileFactory, int count, float damage, int knockback, float velocity, float inaccuracy, String sourceId) {
		if (shooter == null || shooter.field_70170_p == null) {
			throw new IllegalStateException(sourceId + " delayed projectile burst lost its shooter.");
		}
		if (shooter.field_70170_p.field_72995_K || !shooter.func_70089_S()) {
			return;
		}
		for (int i = 0; i < count; i++) {
			ProjectileEntity projectile = projectileFactory.create(shooter.field_70170_p, damage, knockback);
			if (projectile == null) {
				throw new IllegalStateException(sourceId + " projectile factory returned null.");
			}
			projectile.func_70107_b(shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.1D, shooter.func_226281_cx_());
			projectile.func_70186_c(shooter.func_70040_Z().field_72450_a, shooter.func_70040_Z().field_72448_b, shooter.func_70040_Z().field_72449_c, velocity, inaccuracy);
			shooter.field_70170_p.func_217376_c(projectile);
		}
	}

	/**
	 * Replaces the main-hand stack on a living server player, then marks a server player's
	 * inventory as changed.
	 */
	private static void setMainHand(PlayerEntity user, ItemStack stack, String sourceId) {
		if (!isLiveServerPlayer(user)) {
			return;
		}
		validateGeneratedStack(stack, sourceId);
		user.func_184611_a(Hand.MAIN_HAND, stack);
		if (user instanceof ServerPlayerEntity) {
			((ServerPlayerEntity) user).field_71071_by.func_70296_d();
		}
	}

	/**
	 * Removes at most one item whose type matches stack's item. The stack is used only for its
	 * type.
	 */
	private static void removeOneMatching(PlayerEntity user, ItemStack stack, String sourceId) {
		if (!isLiveServerPlayer(user)) {
			return;
		}
		validateGeneratedStack(stack, sourceId);
		user.field_71071_by.func_234564_a_(candidate -> stack.func_77973_b() == candidate.func_77973_b(), 1, user.field_71069_bz.func_234641_j_());
	}

	/**
	 * Forge's helper inserts the stack into the inventory and drops near the player any part that
	 * does not fit.
	 */
	private static void giveItem(PlayerEntity user, ItemStack stack, String sourceId) {
		if (!isLiveServerPlayer(user)) {
			return;
		}
		validateGeneratedStack(stack, sourceId);
		ItemHandlerHelper.giveItemToPlayer(user, stack);
	}

	/**
	 * True only for a non-null, alive player in a server-side world. Each item step of the shadow
	 * sword timeline rechecks this when it runs.
	 */
	private static boolean isLiveServerPlayer(PlayerEntity user) {
		return user != null && user.field_70170_p != null && !user.field_70170_p.field_72995_K && user.func_70089_S();
	}

	/**
	 * An empty stack throws here instead of being placed or given.
	 */
	private static void validateGeneratedStack(ItemStack stack, String sourceId) {
		if (stack == null || stack.func_190926_b()) {
			throw new IllegalStateException(sourceId + " item factory returned an empty stack.");
		}
	}

	/**
	 * Shared signature of the projectile creators, so delayed bursts can build new projectiles in
	 * the shooter's world when they fire.
	 */
	private interface ProjectileFactory {
		ProjectileEntity create(World world, float damage, int knockback);
	}

	/**
	 * Runs one Runnable after a delay. tick decrements first and fires at zero or below, so a
	 * delay of 5 runs on the fifth tick and a delay of 0 or less runs on the first.
	 */
	private static final class DelayedAction {
		private final Runnable action;
		private int remainingTicks;

		private DelayedAction(int delayTicks, Runnable action) {
			this.remainingTicks = delayTicks;
			this.action = action;
		}

		private boolean tick() {
			remainingTicks--;
			if (remainingTicks > 0) {
				return false;
			}
			// A null task is detected only here, when the delay expires, not at construction.
			if (action == null) {
				throw new IllegalStateException("Delayed weapon action is missing its task.");
			}
			action.run();
			return true;
		}
	}

	/**
	 * Holds a live reference to the shooter and every spawn parameter. cancelForExamTransition
	 * matches it by the shooter's UUID.
	 */
	private static final class DelayedProjectileBurst {
		private final LivingEntity shooter;
		private final ProjectileFactory projectileFactory;
		private final int count;
		private final float damage;
		private final int knockback;
		private final float velocity;
		private final float inaccuracy;
		private final String sourceId;
		private int remainingTicks;

		private DelayedProjectileBurst(LivingEntity shooter, ProjectileFactory projectileFactory, int delayTicks,
				int count, float damage, int knockback, float velocity, float inaccuracy, String sourceId) {
			this.shooter = shooter;
			this.projectileFactory = projectileFactory;
			this.remainingTicks = delayTicks;
			this.count = count;
			this.damage = damage;
			this.knockback = knockback;
			this.velocity = velocity;
			this.inaccuracy = inaccuracy;
			this.sourceId = sourceId;
		}

		/**
		 * Same countdown rule as DelayedAction. The burst is removed after firing even when the
		 * shooter was dead and nothing spawned.
		 */
		private boolean tick() {
			remainingTicks--;
			if (remainingTicks > 0) {
				return false;
			}
			spawnProjectileBurst(shooter, projectileFactory, count, damage, knockback, velocity, inaccuracy, sourceId);
			return true;
		}
	}

	/**
	 * Later batch of death wolf particles at a fixed point. It has no owner and always requests 30
	 * particles per call.
	 */
	private static final class DelayedParticleBurst {
		private final ServerWorld world;
		private final double x;
		private final double y;
		private final double z;
		private final int calls;
		private int remainingTicks;

		private DelayedParticleBurst(ServerWorld world, double x, double y, double z, int delayTicks, int calls) {
			this.world = world;
			this.x = x;
			this.y = y;
			this.z = z;
			this.remainingTicks = delayTicks;
			this.calls = calls;
		}

		private boolean tick() {
			remainingTicks--;
			if (remainingTicks > 0) {
				return false;
			}
			spawnDeathWolfParticleCalls(world, x, y, z, calls, 30);
			return true;
		}
	}

	/**
	 * Stores UUIDs rather than entity references and resolves both in the stored world when it
	 * fires. A caster or target no longer found in that world resolves to null, and the pulse
	 * guard skips the hit.
	 */
	private static final class DelayedScythePulse {
		private final ServerWorld world;
		private final UUID casterUuid;
		private final UUID targetUuid;
		private final Vector3d pulseOrigin;
		private int remainingTicks;

		private DelayedScythePulse(ServerWorld world, Entity caster, Entity target, Vector3d pulseOrigin, int delayTicks) {
			this.world = world;
			this.casterUuid = caster.func_110124_au();
			this.targetUuid = target.func_110124_au();
			this.pulseOrigin = pulseOrigin;
			this.remainingTicks = delayTicks;
		}

		private boolean tick() {
			remainingTicks--;
			if (remainingTicks > 0) {
				return false;
			}
			// The lookups happen only on the firing tick, not on every countdown tick.
			Entity caster = world.func_217461_a(casterUuid);
			Entity target = world.func_217461_a(targetUuid);
			applyTwoSidedScythePulse(caster, target, pulseOrigin, true);
			return true;
		}
	}

	/**
	 * Clears one named status after a delay; the parade uses it to end the user's decay. It keeps
	 * a live entity reference and skips the clear if the entity is dead by then.
	 */
	private static final class DelayedStatusClear {
		private final LivingEntity target;
		private final String statusId;
		private int remainingTicks;

		private DelayedStatusClear(LivingEntity target, String statusId, int delayTicks) {
			this.target = target;
			this.statusId = statusId;
			this.remainingTicks = delayTicks;
		}

		private boolean tick() {
			remainingTicks--;
			if (remainingTicks > 0) {
				return false;
			}
			if (target != null && target.func_70089_S()) {
				StatusController.clear(target, statusId);
			}
			return true;
		}
	}
}
