/*
 * Applies the effects of the mod's special weapons: damage and statuses on hit, chakra costs on
 * swing, and activated abilities that spend chakra, set cooldowns and spawn projectiles or
 * particles. Most entry points first check the side through the world's remote flag. They then
 * gate on unlocks, kenjutsu level or chakra through ShinobiUnlockService, WeaponProjectileService
 * and JutsuCombatService before calling StatusController. Timed follow-ups are queued as small
 * countdown objects in five static lists that every player and world shares. onServerTick drains
 * those lists once per server tick, running and removing each entry when its counter reaches zero.
 * A null world, user or target, or a null or empty activated stack, is treated as a caller error
 * and throws.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.mcreator.iceeramen.particle.BleedingParticlesParticle;
import net.mcreator.iceeramen.particle.DeathWolfParticlesParticle;
import net.mcreator.iceeramen.particle.LightningParticleParticle;
import net.mcreator.iceeramen.particle.OkamiFullMoonParticle;
import net.mcreator.iceeramen.particle.OkamiNewMoonParticle;
import net.mcreator.iceeramen.systems.jutsu.RendingSlashProjectiles;
import net.mcreator.iceeramen.systems.jutsu.SilverWheelReincarnationExplosionProjectiles;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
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
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Subscribes the class to the Forge event bus under the mod id so that the static onServerTick
 * handler receives server ticks; it is the only event handler here.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class WeaponStatusService {
	/**
	 * Source ids tag every StatusController, JutsuCombatService and cooldown call made for that
	 * weapon and appear in the exception messages, so changing one changes the tag those services
	 * receive.
	 */
	private static final String LIGHTNING_BLADE_SOURCE = "lightning_blade";
	private static final String DEATH_SCYTHE_SOURCE = "death_scythe";
	/**
	 * Required by every death-scythe and two-sided-scythe ability, always together with a second,
	 * ability-specific unlock; both must be present.
	 */
	private static final String DEATH_REAPER_UNLOCK_ID = "iceeramen:death_reaper";
	private static final String KIBA_BLADE_PROJECTILE_SOURCE = "kiba_blade_projectile";
	private static final String MULTI_CHAIN_SOURCE = "multi_chain";
	private static final String TOTSUKA_BLADE_SOURCE = "totsuka_blade";
	private static final String DRAGO_BLADE_CORE_SOURCE = "drago_blade_core";
	private static final String KYOKA_SUIGETSU_SOURCE = "kyoka_suigetsu_shikai";
	private static final String NUIBARI_RANGE_SOURCE = "nuibari_range";
	private static final String WANING_CRESCENT_SOURCE = "waning_crescent";
	private static final String WANING_GIBBOUS_SOURCE = "waning_gibbous";
	private static final String WAXING_CRESCENT_SOURCE = "waxing_crescent";
	private static final String WAXING_GIBBOUS_SOURCE = "waxing_gibbous";
	private static final String SAMEHADA_SOURCE = "samehada";
	private static final String HIRAMEKAREI_SOURCE = "hiramekarei";
	private static final String HIRAMEKAREI_CHAKRA_INFUSED_SOURCE = "hiramekarei_chakra_infused";
	private static final String KABUTOWARI_SOURCE = "kabutowari";
	private static final String KIBA_BLADES_SOURCE = "kiba_blades";
	private static final String KUBIKIRIBOCHO_SOURCE = "kubikiribocho";
	private static final String NUIBARI_SOURCE = "nuibari";
	private static final String SHIBUKI_SOURCE = "shibuki";
	private static final String GUNBAI_SOURCE = "gunbai";
	private static final String SHADOW_SWORD_SOURCE = "shadow_sword";
	/**
	 * Only builds the id; the registry lookup happens when the shadow sword activates, so a
	 * missing registration fails then and not at class load.
	 */
	private static final ResourceLocation SHADOW_SWORD_TEMPORARY_ITEM_ID = itemId("atomic_sword");
	private static final ResourceLocation SHADOW_SWORD_RETURN_ITEM_ID = itemId("shadow_sword");
	private static final String SIX_PATHS_SHAKUJO_SOURCE = "six_paths_shakujo";
	private static final String STONE_KATANA_SOURCE = "stone_katana";
	private static final String WOOD_KATANA_SOURCE = "wood_katana";
	private static final String TWO_SIDED_SCYTHE_SLASH_SOURCE = "two_sided_scythe";
	private static final String TWO_SIDED_SCYTHE_PARADE_SOURCE = "two_sided_scythe_parade";
	private static final float INSTANT_HEALTH_HEAL = 4.0F;
	private static final float INSTANT_HEALTH_UNDEAD_DAMAGE = 6.0F;
	private static final int TWO_SIDED_SCYTHE_SLASH_COUNT = 15;
	private static final int GUNBAI_PROJECTILE_COUNT = 11;
	/**
	 * Pending timed tasks. Entries are added only from server-side branches and removed only by
	 * onServerTick. Because the lists are static, they keep entity and world references across all
	 * players until each entry fires.
	 */
	private static final List<DelayedParticleBurst> DELAYED_PARTICLE_BURSTS = new ArrayList();
	private static final List<DelayedProjectileBurst> DELAYED_PROJECTILE_BURSTS = new ArrayList();
	private static final List<DelayedAction> DELAYED_ACTIONS = new ArrayList();
	private static final List<DelayedScythePulse> DELAYED_SCYTHE_PULSES = new ArrayList();
	private static final List<DelayedStatusClear> DELAYED_STATUS_CLEARS = new ArrayList();

	private WeaponStatusService() {
	}

	/**
	 * On the server this makes 15 spawn calls of 15 lightning particles each, 225 in all, spread 3
	 * blocks per axis around a point one block above the target's feet. It then applies slow (60,
	 * 30) and decay (25, 30) and deals 60 damage. The particles need a ServerWorld, but the
	 * statuses and damage do not.
	 */
	public static void applyLightningBladeHit(LivingEntity target) {
		if (shouldApplyOnServer(target, LIGHTNING_BLADE_SOURCE)) {
			if (target.field_70170_p instanceof ServerWorld) {
				ServerWorld serverWorld = (ServerWorld) target.field_70170_p;

				for (int i = 0; i < 15; ++i) {
					serverWorld.func_195598_a(LightningParticleParticle.particle, target.func_226277_ct_(), target.func_226278_cu_() + 1.0D, target.func_226281_cx_(), 15, 3.0D, 3.0D, 3.0D, 1.0D);
				}
			}

			StatusController.applyMovementSlow(target, 60, 30, LIGHTNING_BLADE_SOURCE);
			StatusController.applyDecay(target, 25, 30, LIGHTNING_BLADE_SOURCE);
			target.func_70097_a(DamageSource.field_76377_j, 60.0F);
		}
	}

	/**
	 * The unlocks are checked on the source, but the chakra check and drain act on the target. A
	 * target holding at least 150 raw chakra loses 25 and is slowed (60, 2); a target with less is
	 * unaffected. A null source throws only on the server, because on the client the side check
	 * returns first.
	 */
	public static void applyDeathScytheHit(LivingEntity target, LivingEntity source) {
		if (shouldApplyOnServer(target, DEATH_SCYTHE_SOURCE)) {
			if (source == null) {
				throw new IllegalArgumentException("death_scythe hit requires a source entity.");
			} else if (ShinobiUnlockService.hasUnlock(source, DEATH_REAPER_UNLOCK_ID)
					&& ShinobiUnlockService.hasUnlock(source, "iceeramen:death_scythe_unlock")) {
				if (JutsuCombatService.hasPlayerRawChakra(target, 150.0D, DEATH_SCYTHE_SOURCE)) {
					JutsuCombatService.drainPlayerRawChakra(target, 25.0D, DEATH_SCYTHE_SOURCE);
					StatusController.applyMovementSlow(target, 60, 2, DEATH_SCYTHE_SOURCE);
				}

			}
		}
	}

	/**
	 * Fires one rending slash (damage 5, knockback 1) from just below eye height along the look
	 * vector at velocity 1.0 with no spread. A missing user, world or stack throws on either side,
	 * but the ability itself runs only on the server.
	 */
	public static void activateDeathScytheSlash(PlayerEntity user, ItemStack itemStack) {
		if (user == null || user.field_70170_p == null) {
			throw new IllegalArgumentException("death_scythe slash requires a player in a world.");
		} else if (itemStack != null && !itemStack.func_190926_b()) {
			if (!user.field_70170_p.field_72995_K) {
				if (ShinobiUnlockService.hasUnlock(user, DEATH_REAPER_UNLOCK_ID)
						&& ShinobiUnlockService.hasUnlock(user, "iceeramen:death_scythe_unlock")) {
					// Chakra is spent before the cooldown is set, so a failed 15-chakra spend
					// spawns nothing and leaves the item usable.
					if (!JutsuCombatService.spendMoveChakra(user, 15.0D, DEATH_SCYTHE_SOURCE)) {
						return;
					}

					WeaponProjectileService.applyCooldown(user, itemStack, 50, DEATH_SCYTHE_SOURCE);
					ProjectileEntity projectile = createRendingSlashProjectile(user.field_70170_p, 5.0F, 1, DEATH_SCYTHE_SOURCE);
					projectile.func_70107_b(user.func_226277_ct_(), user.func_226280_cw_() - 0.1D, user.func_226281_cx_());
					projectile.func_70186_c(user.func_70040_Z().field_72450_a, user.func_70040_Z().field_72448_b, user.func_70040_Z().field_72449_c, 1.0F, 0.0F);
					user.field_70170_p.func_217376_c(projectile);
				}

			}
		} else {
			throw new IllegalArgumentException("death_scythe slash requires the activated item stack.");
		}
	}

	/**
	 * A non-living target is ignored, as is any target on the client; a null target throws. On a
	 * hit, decay and slow are both applied as (120, 1).
	 */
	public static void applyKibaBladeProjectileHit(Entity target) {
		LivingEntity living = asServerLivingTarget(target, KIBA_BLADE_PROJECTILE_SOURCE);
		if (living != null) {
			StatusController.applyDecay(living, 120, 1, KIBA_BLADE_PROJECTILE_SOURCE);
			StatusController.applyMovementSlow(living, 120, 1, KIBA_BLADE_PROJECTILE_SOURCE);
		}
	}

	/**
	 * Applies only a slow (60, 3); no source, unlock or chakra check is involved.
	 */
	public static void applyMultiChainProjectileHit(Entity target) {
		LivingEntity living = asServerLivingTarget(target, MULTI_CHAIN_SOURCE);
		if (living != null) {
			StatusController.applyMovementSlow(living, 60, 3, MULTI_CHAIN_SOURCE);
		}
	}

	/**
	 * Roots the target for 60 on the server. There is no source, unlock or chakra gate, so every
	 * server-side hit roots.
	 */
	public static void applyTotsukaBladeHit(LivingEntity target) {
		if (shouldApplyOnServer(target, TOTSUKA_BLADE_SOURCE)) {
			StatusController.applyMovementRoot(target, 60, TOTSUKA_BLADE_SOURCE);
		}
	}

	/**
	 * The 4000 cooldown is applied before the side check, so it is set on both client and server.
	 * Only the server grants invulnerability and reveal for 400. There is no chakra or unlock
	 * gate, so the cooldown is the only limit on use.
	 */
	public static void activateDragoBladeCore(World world, PlayerEntity user, ItemStack itemStack) {
		if (world == null) {
			throw new IllegalArgumentException("drago_blade_core requires a world.");
		} else if (user == null) {
			throw new IllegalArgumentException("drago_blade_core requires a player.");
		} else if (itemStack != null && !itemStack.func_190926_b()) {
			WeaponProjectileService.applyCooldown(user, itemStack, 4000, DRAGO_BLADE_CORE_SOURCE);
			if (!world.field_72995_K) {
				StatusController.applyInvulnerability(user, 400, DRAGO_BLADE_CORE_SOURCE);
				StatusController.applyReveal(user, 400, DRAGO_BLADE_CORE_SOURCE);
			}

		} else {
			throw new IllegalArgumentException("drago_blade_core requires the activated item stack.");
		}
	}

	/**
	 * Gives stealth (100, 1) to the user itself, on the server, at no cost here.
	 */
	public static void activateKyokaSuigetsuShikai(LivingEntity user) {
		if (shouldApplyOnServer(user, KYOKA_SUIGETSU_SOURCE)) {
			StatusController.applyStealth(user, 100, 1, KYOKA_SUIGETSU_SOURCE);
		}
	}

	/**
	 * The gates run in order, kenjutsu 100 and then move chakra 1500. The 4500 cooldown is set
	 * only after every effect, so failing either gate costs nothing and sets no cooldown. The
	 * particles are centred on the given coordinates, not necessarily on the user: 30 calls now
	 * and 30 more after a 20-tick countdown.
	 */
	public static void activateSamehada(World world, PlayerEntity user, ItemStack itemStack, double x, double y, double z) {
		if (world == null) {
			throw new IllegalArgumentException("samehada requires a world.");
		} else if (user == null) {
			throw new IllegalArgumentException("samehada requires a player.");
		} else if (itemStack != null && !itemStack.func_190926_b()) {
			if (!world.field_72995_K) {
				if (!WeaponProjectileService.hasKenjutsuLevel(user, 100.0D, SAMEHADA_SOURCE)) {
					return;
				}

				if (!JutsuCombatService.spendMoveChakra(user, 1500.0D, SAMEHADA_SOURCE)) {
					return;
				}

				spawnSamehadaBleedingParticles(world, x, y, z);
				StatusController.applyRegeneration(user, 300, 5, SAMEHADA_SOURCE);
				StatusController.applyWaterBreathing(user, 500, 0, SAMEHADA_SOURCE);
				StatusController.applySwimSpeed(user, 500, 25, SAMEHADA_SOURCE);
				WeaponProjectileService.applyCooldown(user, itemStack, 4500, SAMEHADA_SOURCE);
			}

		} else {
			throw new IllegalArgumentException("samehada requires the activated item stack.");
		}
	}

	/**
	 * Checks the source's raw chakra (at least 10) and kenjutsu (at least 50) without spending
	 * either. If both pass, it deals 25 damage and drains 25 raw chakra from the target. A missing
	 * source or source world throws, but only after the server-side check has passed.
	 */
	public static void applySamehadaHit(LivingEntity target, LivingEntity source) {
		if (shouldApplyOnServer(target, SAMEHADA_SOURCE)) {
			if (source != null && source.field_70170_p != null) {
				if (JutsuCombatService.hasRawChakra(source, 10.0D, SAMEHADA_SOURCE)
						&& WeaponProjectileService.hasKenjutsuLevel(source, 50.0D, SAMEHADA_SOURCE)) {
					target.func_70097_a(DamageSource.field_76377_j, 25.0F);
					JutsuCombatService.drainPlayerRawChakra(target, 25.0D, SAMEHADA_SOURCE);
				}

			} else {
				throw new IllegalArgumentException("samehada hit requires a source entity in a world.");
			}
		}
	}

	/**
	 * The boolean from spendMoveChakra is discarded, so this method does the same thing whether or
	 * not the 100 chakra could be paid.
	 */
	public static void applySamehadaSwing(LivingEntity user) {
		if (shouldApplyOnServer(user, SAMEHADA_SOURCE)) {
			JutsuCombatService.spendMoveChakra(user, 100.0D, SAMEHADA_SOURCE);
		}
	}

	/**
	 * The one-line kenjutsu hits pass (minimum raw chakra, minimum kenjutsu, damage) to
	 * applyKenjutsuWeaponHit. Among the large swords only the damage differs: 21 here, 29 infused,
	 * 21 kabutowari, 22 kiba blades, 25 kubikiribocho and 19 nuibari.
	 */
	public static void applyHiramekareiHit(LivingEntity target, LivingEntity source) {
		applyKenjutsuWeaponHit(target, source, HIRAMEKAREI_SOURCE, 10.0D, 50.0D, 21.0F);
	}

	public static void applyHiramekareiChakraInfusedHit(LivingEntity target, LivingEntity source) {
		applyKenjutsuWeaponHit(target, source, HIRAMEKAREI_CHAKRA_INFUSED_SOURCE, 10.0D, 50.0D, 29.0F);
	}

	/**
	 * Of the two hiramekarei forms, only the chakra-infused one has a swing cost, 100 move chakra,
	 * with the result ignored.
	 */
	public static void drainHiramekareiChakraInfusedSwing(LivingEntity user) {
		drainWeaponSwingChakra(user, HIRAMEKAREI_CHAKRA_INFUSED_SOURCE, 100.0D);
	}

	public static void applyKabutowariHit(LivingEntity target, LivingEntity source) {
		applyKenjutsuWeaponHit(target, source, KABUTOWARI_SOURCE, 10.0D, 50.0D, 21.0F);
	}

	public static void applyKibaBladesHit(LivingEntity target, LivingEntity source) {
		applyKenjutsuWeaponHit(target, source, KIBA_BLADES_SOURCE, 10.0D, 50.0D, 22.0F);
	}

	public static void applyKubikiribochoHit(LivingEntity target, LivingEntity source) {
		applyKenjutsuWeaponHit(target, source, KUBIKIRIBOCHO_SOURCE, 10.0D, 50.0D, 25.0F);
	}

	public static void drainKubikiribochoSwing(LivingEntity user) {
		drainWeaponSwingChakra(user, KUBIKIRIBOCHO_SOURCE, 100.0D);
	}

	public static void applyNuibariHit(LivingEntity target, LivingEntity source) {
		applyKenjutsuWeaponHit(target, source, NUIBARI_SOURCE, 10.0D, 50.0D, 19.0F);
	}

	/**
	 * The 500 cooldown is set before the side check, so it applies on both client and server. Only
	 * the server queues the two volleys, with no chakra or unlock gate.
	 */
	public static void activateGunbaiFan(World world, PlayerEntity user, ItemStack itemStack) {
		if (world == null) {
			throw new IllegalArgumentException("gunbai requires a world.");
		} else if (user == null) {
			throw new IllegalArgumentException("gunbai requires a player.");
		} else if (itemStack != null && !itemStack.func_190926_b()) {
			WeaponProjectileService.applyCooldown(user, itemStack, 500, GUNBAI_SOURCE);
			if (!world.field_72995_K) {
				// The arguments are delay 5, 11 projectiles, damage 1.0, knockback 12, velocity
				// 3.0 and inaccuracy 7.0. The next entry repeats them at delay 10, so one
				// activation yields 22 silver-wheel projectiles in two volleys five ticks apart.
				// Each volley is aimed along the user's look vector at the tick it fires.
				DELAYED_PROJECTILE_BURSTS.add(new DelayedProjectileBurst(user, WeaponStatusService::createSilverWheelProjectile, 5, GUNBAI_PROJECTILE_COUNT, 1.0F, 12, 3.0F, 7.0F, GUNBAI_SOURCE));
				DELAYED_PROJECTILE_BURSTS.add(new DelayedProjectileBurst(user, WeaponStatusService::createSilverWheelProjectile, 10, GUNBAI_PROJECTILE_COUNT, 1.0F, 12, 3.0F, 7.0F, GUNBAI_SOURCE));
			}

		} else {
			throw new IllegalArgumentException("gunbai requires the activated item stack.");
		}
	}

	public static void activateShadowSword(World world, PlayerEntity user, ItemStack itemStack) {
		if (world == null) {
			throw new IllegalArgumentException("shadow_sword requires a world.");
		} else if (user == null) {
			throw new IllegalArgumentException("shadow_sword requires a player.");
		} else if (itemStack != null && !itemStack.func_190926_b()) {
			if (!world.field_72995_K) {
				// Both items are resolved before chakra is spent, so a failed registry lookup
				// throws without charging the user.
				Item temporaryItem = resolveWeaponItem(SHADOW_SWORD_TEMPORARY_ITEM_ID, "shadow_sword temporary item");
				Item returnItem = resolveWeaponItem(SHADOW_SWORD_RETURN_ITEM_ID, "shadow_sword return item");
				if (!JutsuCombatService.spendMoveChakra(user, 1000.0D, SHADOW_SWORD_SOURCE)) {
					return;
				}

				// The 700 cooldown equals the delay of the removal step, so the item becomes
				// usable again on the tick the temporary item is taken back.
				WeaponProjectileService.applyCooldown(user, itemStack, 700, SHADOW_SWORD_SOURCE);
				// Sequence: at tick 5 the temporary item replaces the main-hand stack if it still
				// holds the activated item; at 700 one temporary item is removed; at 701 the
				// return item is given. Removal runs one tick before the give. Both later steps
				// run only if the swap happened. Each step is skipped if the player is not alive
				// on the server at that tick.
				boolean[] swapped = new boolean[1];
				// The one-element array is a mutable flag shared by the three lambdas, because
				// captured locals must be effectively final.
				DELAYED_ACTIONS.add(new DelayedAction(5, () -> {
					// Compares Item types, not stacks, so any main-hand stack of the same item
					// passes. That stack is overwritten by the temporary item, not stored
					// anywhere.
					if (isLiveServerPlayer(user) && user.func_184614_ca().func_77973_b() == itemStack.func_77973_b()) {
						setMainHand(user, new ItemStack(temporaryItem), SHADOW_SWORD_SOURCE);
						swapped[0] = true;
					}
				}));
				DELAYED_ACTIONS.add(new DelayedAction(700, () -> {
					if (swapped[0]) {
						// Removes one matching temporary item wherever the inventory search finds
						// it, which need not be the main hand if the player moved it.
						removeOneMatching(user, new ItemStack(temporaryItem), SHADOW_SWORD_SOURCE);
					}
				}));
				DELAYED_ACTIONS.add(new DelayedAction(701, () -> {
					if (swapped[0]) {
						giveItem(user, new ItemStack(returnItem), SHADOW_SWORD_SOURCE);
					}
				}));
			}

		} else {
			throw new IllegalArgumentException("shadow_sword requires the activated item stack.");
		}
	}

	public static void drainShibukiSwing(LivingEntity user) {
		drainWeaponSwingChakra(user, SHIBUKI_SOURCE, 100.0D);
	}

	/**
	 * Uses the same gate as the kenjutsu hits (10 raw chakra and 50 kenjutsu on the source). On
	 * success it emits a single particle at the target and deals 45 damage, which is higher than
	 * any of the plain kenjutsu hits.
	 */
	public static void applyShibukiHit(LivingEntity target, LivingEntity source) {
		if (passesKenjutsuWeaponHitGate(target, source, SHIBUKI_SOURCE, 10.0D, 50.0D)) {
			if (target.field_70170_p instanceof ServerWorld) {
				((ServerWorld) target.field_70170_p).func_195598_a(ParticleTypes.field_197627_t, target.func_226277_ct_(), target.func_226278_cu_(), target.func_226281_cx_(), 1, 3.0D, 3.0D, 3.0D, 1.0D);
			}

			target.func_70097_a(DamageSource.field_76377_j, 45.0F);
		}
	}

	/**
	 * Drains 100 raw chakra from the target on the server, with no source or unlock check.
	 */
	public static void drainSixPathsShakujoTargetChakra(LivingEntity target) {
		if (shouldApplyOnServer(target, SIX_PATHS_SHAKUJO_SOURCE)) {
			JutsuCombatService.drainPlayerRawChakra(target, 100.0D, SIX_PATHS_SHAKUJO_SOURCE);
		}
	}

	/**
	 * Runs on both sides with no side check and replaces the user's motion outright. The look
	 * vector's horizontal parts are scaled by 0.75 and the vertical part is kept. For example, a
	 * look of (0.6, -0.8, 0) gives a motion of (0.45, -0.8, 0).
	 */
	public static void dashKyokaSuigetsuSwing(LivingEntity user) {
		if (user == null || user.field_70170_p == null) {
			throw new IllegalArgumentException("kyoka_suigetsu_shikai swing requires a living entity in a world.");
		} else {
			user.func_213293_j(user.func_70040_Z().field_72450_a * 0.75D, user.func_70040_Z().field_72448_b, user.func_70040_Z().field_72449_c * 0.75D);
		}
	}

	/**
	 * The entry-level katana require only 10 kenjutsu on the source, where the large swords
	 * require 50. Damage is 10 here and 5 for the wood katana.
	 */
	public static void applyStoneKatanaHit(LivingEntity target, LivingEntity source) {
		applyKenjutsuWeaponHit(target, source, STONE_KATANA_SOURCE, 10.0D, 10.0D, 10.0F);
	}

	/**
	 * Both katana swings cost 10 move chakra, a tenth of the large swords' 100.
	 */
	public static void drainStoneKatanaSwing(LivingEntity user) {
		drainWeaponSwingChakra(user, STONE_KATANA_SOURCE, 10.0D);
	}

	public static void applyWoodKatanaHit(LivingEntity target, LivingEntity source) {
		applyKenjutsuWeaponHit(target, source, WOOD_KATANA_SOURCE, 10.0D, 10.0D, 5.0F);
	}

	public static void drainWoodKatanaSwing(LivingEntity user) {
		drainWeaponSwingChakra(user, WOOD_KATANA_SOURCE, 10.0D);
	}

	/**
	 * Spends 50 move chakra, then fires all 15 slashes at once from just below eye height at
	 * velocity 0.8. With inaccuracy 500 their directions scatter far from the look vector. No
	 * cooldown is set here, so the chakra cost is the only limit.
	 */
	public static void activateTwoSidedScytheSlash(LivingEntity user) {
		if (shouldApplyOnServer(user, TWO_SIDED_SCYTHE_SLASH_SOURCE)) {
			if (ShinobiUnlockService.hasUnlock(user, DEATH_REAPER_UNLOCK_ID)
					&& ShinobiUnlockService.hasUnlock(user, "iceeramen:two_sided_scythe_unlock")) {
				if (!JutsuCombatService.spendMoveChakra(user, 50.0D, TWO_SIDED_SCYTHE_SLASH_SOURCE)) {
					return;
				}

				for (int i = 0; i < 15; ++i) {
					ProjectileEntity projectile = createRendingSlashProjectile(user.field_70170_p, 5.0F, 1, TWO_SIDED_SCYTHE_SLASH_SOURCE);
					projectile.func_70107_b(user.func_226277_ct_(), user.func_226280_cw_() - 0.1D, user.func_226281_cx_());
					projectile.func_70186_c(user.func_70040_Z().field_72450_a, user.func_70040_Z().field_72448_b, user.func_70040_Z().field_72449_c, 0.8F, 500.0F);
					user.field_70170_p.func_217376_c(projectile);
				}

			}
		}
	}

	/**
	 * Runs only on the server and needs both unlocks. Failing the 100 chakra spend returns before
	 * the cooldown, the regeneration and any pulse are applied.
	 */
	public static void activateTwoSidedScytheParade(World world, PlayerEntity user, ItemStack itemStack, double x, double y, double z) {
		if (world == null) {
			throw new IllegalArgumentException("two_sided_scythe_parade requires a world.");
		} else if (user == null) {
			throw new IllegalArgumentException("two_sided_scythe_parade requires a player.");
		} else if (itemStack != null && !itemStack.func_190926_b()) {
			if (!world.field_72995_K) {
				if (ShinobiUnlockService.hasUnlock(user, DEATH_REAPER_UNLOCK_ID)
						&& ShinobiUnlockService.hasUnlock(user, "iceeramen:parade_of_souls_unlock")) {
					if (!JutsuCombatService.spendMoveChakra(user, 100.0D, TWO_SIDED_SCYTHE_PARADE_SOURCE)) {
						return;
					}

					WeaponProjectileService.applyCooldown(user, itemStack, 300, TWO_SIDED_SCYTHE_PARADE_SOURCE);
					StatusController.applyRegeneration(user, 100, 3, TWO_SIDED_SCYTHE_PARADE_SOURCE);
					// Collects every entity in a cube that reaches 6 blocks from the given point
					// on each axis. The predicate accepts all entities, so the result can include
					// the user and non-living entities. The list is then sorted nearest first by
					// squared distance.
					List<Entity> targets = world.func_175647_a(Entity.class, new AxisAlignedBB(x - 6.0D, y - 6.0D, z - 6.0D, x + 6.0D, y + 6.0D, z + 6.0D), entity -> {
						return true;
					});
					targets.sort(Comparator.comparingDouble(entity -> {
						return entity.func_70092_e(x, y, z);
					}));

					// Each target takes an immediate pulse without decay, then four delayed pulses
					// at 10, 20, 30 and 40 ticks that add decay. That is five pulses of 5 damage
					// each, applied in nearest-first order.
					for (Entity target : targets) {
						applyTwoSidedScythePulse(target, false);

						for (int delay = 10; delay <= 40; delay += 10) {
							DELAYED_SCYTHE_PULSES.add(new DelayedScythePulse(target, delay));
						}
					}

					// Clears decay from the user at 45 ticks, five after the last queued pulse.
					// This is skipped if the user is dead by then.
					DELAYED_STATUS_CLEARS.add(new DelayedStatusClear(user, "decay", 45));
					spawnDeathWolfParticles(world, x, y, z);
				}

			}
		} else {
			throw new IllegalArgumentException("two_sided_scythe_parade requires the activated item stack.");
		}
	}

	/**
	 * Reveal, slow and poison all last 200; the slow and poison use amplifier 2.
	 */
	public static void applyNuibariRangeProjectileHit(Entity target) {
		LivingEntity living = asServerLivingTarget(target, NUIBARI_RANGE_SOURCE);
		if (living != null) {
			StatusController.applyReveal(living, 200, NUIBARI_RANGE_SOURCE);
			StatusController.applyMovementSlow(living, 200, 2, NUIBARI_RANGE_SOURCE);
			StatusController.applyPoison(living, 200, 2, NUIBARI_RANGE_SOURCE);
		}
	}

	/**
	 * Particles spawn at the impact coordinates before the target is checked. A null target then
	 * throws, and a non-living target gets only the particles.
	 */
	public static void applyWaningCrescentProjectileHit(World world, double x, double y, double z, Entity target) {
		if (shouldApplyInServerWorld(world, WANING_CRESCENT_SOURCE)) {
			spawnNewMoonParticles(world, x, y, z);
			LivingEntity living = asServerLivingTarget(target, WANING_CRESCENT_SOURCE);
			if (living != null) {
				StatusController.applyDecay(living, 150, 1, WANING_CRESCENT_SOURCE);
			}
		}
	}

	/**
	 * Differs from the waning crescent only in decay strength: (120, 0) here against (150, 1)
	 * there.
	 */
	public static void applyWaningGibbousProjectileHit(World world, double x, double y, double z, Entity target) {
		if (shouldApplyInServerWorld(world, WANING_GIBBOUS_SOURCE)) {
			spawnNewMoonParticles(world, x, y, z);
			LivingEntity living = asServerLivingTarget(target, WANING_GIBBOUS_SOURCE);
			if (living != null) {
				StatusController.applyDecay(living, 120, 0, WANING_GIBBOUS_SOURCE);
			}
		}
	}

	/**
	 * The waxing projectiles use full-moon particles and heal instead of decaying; undead targets
	 * are damaged instead, as handled in applyInstantHealthEquivalent.
	 */
	public static void applyWaxingCrescentProjectileHit(World world, double x, double y, double z, Entity target) {
		if (shouldApplyInServerWorld(world, WAXING_CRESCENT_SOURCE)) {
			spawnFullMoonParticles(world, x, y, z);
			LivingEntity living = asServerLivingTarget(target, WAXING_CRESCENT_SOURCE);
			if (living != null) {
				applyInstantHealthEquivalent(living);
			}
		}
	}

	public static void applyWaxingGibbousProjectileHit(World world, double x, double y, double z, Entity target) {
		if (shouldApplyInServerWorld(world, WAXING_GIBBOUS_SOURCE)) {
			spawnFullMoonParticles(world, x, y, z);
			LivingEntity living = asServerLivingTarget(target, WAXING_GIBBOUS_SOURCE);
			if (living != null) {
				applyInstantHealthEquivalent(living);
			}
		}
	}

	/**
	 * Makes one spawn call of 30 particles spread 1 block per axis with speed 0.01. Off a
	 * ServerWorld nothing is spawned.
	 */
	private static void spawnNewMoonParticles(World world, double x, double y, double z) {
		if (world instanceof ServerWorld) {
			((ServerWorld) world).func_195598_a(OkamiNewMoonParticle.particle, x, y, z, 30, 1.0D, 1.0D, 1.0D, 0.01D);
		}

	}

	private static void spawnFullMoonParticles(World world, double x, double y, double z) {
		if (world instanceof ServerWorld) {
			((ServerWorld) world).func_195598_a(OkamiFullMoonParticle.particle, x, y, z, 30, 1.0D, 1.0D, 1.0D, 0.01D);
		}

	}

	/**
	 * Makes 30 bleeding calls now and queues 30 more after 20 ticks, so one activation produces
	 * two bursts a second apart in server ticks.
	 */
	private static void spawnSamehadaBleedingParticles(World world, double x, double y, double z) {
		if (world instanceof ServerWorld) {
			ServerWorld serverWorld = (ServerWorld) world;
			spawnBleedingParticleCalls(serverWorld, x, y, z, 30);
			DELAYED_PARTICLE_BURSTS.add(new DelayedParticleBurst(serverWorld, x, y, z, 20, 30));
		}
	}

	/**
	 * The immediate burst is 40 calls of 40 particles. The delayed burst 20 ticks later is 30
	 * calls of 30, because DelayedParticleBurst fixes the count at 30.
	 */
	private static void spawnDeathWolfParticles(World world, double x, double y, double z) {
		if (world instanceof ServerWorld) {
			ServerWorld serverWorld = (ServerWorld) world;
			spawnDeathWolfParticleCalls(serverWorld, x, y, z, 40, 40);
			DELAYED_PARTICLE_BURSTS.add(new DelayedParticleBurst(serverWorld, x, y, z, 20, 30, true));
		}
	}

	/**
	 * Each call emits 25 particles one block above y, spread 0.5 per axis with near-zero speed.
	 */
	private static void spawnBleedingParticleCalls(ServerWorld world, double x, double y, double z, int calls) {
		for (int i = 0; i < calls; ++i) {
			world.func_195598_a(BleedingParticlesParticle.particle, x, y + 1.0D, z, 25, 0.5D, 0.5D, 0.5D, 1.0E-5D);
		}

	}

	/**
	 * The spread is 6 blocks per axis, matching the reach of the parade's target box.
	 */
	private static void spawnDeathWolfParticleCalls(ServerWorld world, double x, double y, double z, int calls, int count) {
		for (int i = 0; i < calls; ++i) {
			world.func_195598_a(DeathWolfParticlesParticle.particle, x, y, z, count, 6.0D, 6.0D, 6.0D, 0.0D);
		}

	}

	/**
	 * Acts only on alive entities on the server, so targets that died or were removed after being
	 * queued are skipped. Every alive entity takes 5 damage. Living ones are also slowed (60, 3),
	 * and only delayed pulses add decay (60, 3).
	 */
	private static void applyTwoSidedScythePulse(Entity target, boolean decay) {
		if (target != null && target.field_70170_p != null && !target.field_70170_p.field_72995_K) {
			if (target.func_70089_S()) {
				target.func_70097_a(DamageSource.field_76377_j, 5.0F);
				if (target instanceof LivingEntity) {
					LivingEntity living = (LivingEntity) target;
					StatusController.applyMovementSlow(living, 60, 3, TWO_SIDED_SCYTHE_PARADE_SOURCE);
					if (decay) {
						StatusController.applyDecay(living, 60, 3, TWO_SIDED_SCYTHE_PARADE_SOURCE);
					}
				}

			}
		}
	}

	/**
	 * Advances every queued entry by one tick per server tick.
	 */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// ServerTickEvent fires for both START and END, so filtering to END keeps each countdown
		// at one step per tick instead of two.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		// The lists are processed in a fixed order: particles, projectile bursts, actions, pulses,
		// then status clears. Entries that fall due on the same tick run in that order. Removal
		// goes through each iterator so that finished entries can be dropped mid-loop.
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

	/**
	 * Mimics instant health on a projectile hit: undead take 6 damage and every other living
	 * entity heals 4.
	 */
	private static void applyInstantHealthEquivalent(LivingEntity living) {
		if (living.func_70662_br()) {
			living.func_70097_a(DamageSource.field_76376_m, 6.0F);
		} else {
			living.func_70691_i(4.0F);
		}

	}

	/**
	 * Builds an arrow-based rending slash with the given damage and knockback. The caller must
	 * still set its position and heading and add it to the world.
	 */
	private static ProjectileEntity createRendingSlashProjectile(World world, float damage, int knockback, String sourceId) {
		if (world == null) {
			throw new IllegalArgumentException(sourceId + " projectile creation requires a world.");
		} else {
			AbstractArrowEntity projectile = new RendingSlashProjectiles.RendingSlashProjectile(RendingSlashProjectiles.RENDING_SLASH, world);
			configureArrowProjectile(projectile, damage, knockback);
			return projectile;
		}
	}

	/**
	 * Its signature matches ProjectileFactory, so it can be passed as a method reference to
	 * DelayedProjectileBurst.
	 */
	private static ProjectileEntity createSilverWheelProjectile(World world, float damage, int knockback) {
		if (world == null) {
			throw new IllegalArgumentException("gunbai projectile creation requires a world.");
		} else {
			AbstractArrowEntity projectile = new SilverWheelReincarnationExplosionProjectiles.SilverWheelReincarnationExplosionProjectile(SilverWheelReincarnationExplosionProjectiles.SILVER_WHEEL_REINCARNATION_EXPLOSION, world);
			configureArrowProjectile(projectile, damage, knockback);
			return projectile;
		}
	}

	/**
	 * Sets the base damage and knockback strength and makes the projectile silent.
	 */
	private static void configureArrowProjectile(AbstractArrowEntity projectile, float damage, int knockback) {
		if (projectile == null) {
			throw new IllegalStateException("Weapon projectile factory returned null.");
		} else {
			projectile.func_70239_b(damage);
			projectile.func_70240_a(knockback);
			projectile.func_174810_b(true);
		}
	}

	private static ResourceLocation itemId(String path) {
		return new ResourceLocation("iceeramen", path);
	}

	/**
	 * A null id throws IllegalArgumentException; a null registry result throws
	 * IllegalStateException naming the missing id.
	 */
	private static Item resolveWeaponItem(ResourceLocation itemId, String sourceId) {
		if (itemId == null) {
			throw new IllegalArgumentException(sourceId + " requires an item id.");
		} else {
			Item item = (Item) ForgeRegistries.ITEMS.getValue(itemId);
			if (item == null) {
				throw new IllegalStateException(sourceId + " is missing registered item " + itemId + ".");
			} else {
				return item;
			}
		}
	}

	/**
	 * Returns the target as a LivingEntity only on the server. A non-living target or a
	 * client-side call returns null, and a null target throws.
	 */
	private static LivingEntity asServerLivingTarget(Entity target, String sourceId) {
		if (target == null) {
			throw new IllegalArgumentException(sourceId + " hit requires a target entity.");
		} else if (!(target instanceof LivingEntity)) {
			return null;
		} else {
			LivingEntity living = (LivingEntity) target;
			return shouldApplyOnServer(living, sourceId) ? living : null;
		}
	}

	/**
	 * Returns true only on the logical server. A null target, or one without a world, throws
	 * instead of returning false, so every caller treats missing input as an error.
	 */
	private static boolean shouldApplyOnServer(LivingEntity target, String sourceId) {
		if (target == null || target.field_70170_p == null) {
			throw new IllegalArgumentException(sourceId + " hit requires a living target in a world.");
		} else {
			return !target.field_70170_p.field_72995_K;
		}
	}

	/**
	 * The same server test as shouldApplyOnServer, for impact handlers that receive a world rather
	 * than a living target.
	 */
	private static boolean shouldApplyInServerWorld(World world, String sourceId) {
		if (world == null) {
			throw new IllegalArgumentException(sourceId + " hit requires a world.");
		} else {
			return !world.field_72995_K;
		}
	}

	/**
	 * Deals flat damage once the gate passes. Nothing is spent on hit; the matching swing methods
	 * charge chakra separately.
	 */
	private static void applyKenjutsuWeaponHit(LivingEntity target, LivingEntity source, String sourceId, double minimumChakra, double minimumKenjutsu, float damage) {
		if (passesKenjutsuWeaponHitGate(target, source, sourceId, minimumChakra, minimumKenjutsu)) {
			target.func_70097_a(DamageSource.field_76377_j, damage);
		}
	}

	/**
	 * Checks the side first, so the missing-source exception fires only on the server. The
	 * source's chakra and kenjutsu are checked but never spent here.
	 */
	private static boolean passesKenjutsuWeaponHitGate(LivingEntity target, LivingEntity source, String sourceId, double minimumChakra, double minimumKenjutsu) {
		if (!shouldApplyOnServer(target, sourceId)) {
			return false;
		} else if (source != null && source.field_70170_p != null) {
			// The check short-circuits, so kenjutsu is queried only when the chakra check passes.
			return JutsuCombatService.hasRawChakra(source, minimumChakra, sourceId) && WeaponProjectileService.hasKenjutsuLevel(source, minimumKenjutsu, sourceId);
		} else {
			throw new IllegalArgumentException(sourceId + " hit requires a source entity in a world.");
		}
	}

	/**
	 * The spend result is discarded, so a swing is never blocked here for lack of chakra.
	 */
	private static void drainWeaponSwingChakra(LivingEntity user, String sourceId, double cost) {
		if (shouldApplyOnServer(user, sourceId)) {
			JutsuCombatService.spendMoveChakra(user, cost, sourceId);
		}
	}

	/**
	 * Runs when a DelayedProjectileBurst falls due. A shooter that has died gets no projectiles,
	 * yet the entry is still removed by its caller, while a null shooter or world throws. Each
	 * projectile starts just below eye height and uses the shooter's look vector at firing time.
	 */
	private static void spawnProjectileBurst(LivingEntity shooter, ProjectileFactory projectileFactory, int count, float damage, int knockback, float velocity, float inaccuracy, String sourceId) {
		if (shooter != null && shooter.field_70170_p != null) {
			if (!shooter.field_70170_p.field_72995_K && shooter.func_70089_S()) {
				for (int i = 0; i < count; ++i) {
					ProjectileEntity projectile = projectileFactory.create(shooter.field_70170_p, damage, knockback);
					if (projectile == null) {
						throw new IllegalStateException(sourceId + " projectile factory returned null.");
					}

					projectile.func_70107_b(shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.1D, shooter.func_226281_cx_());
					projectile.func_70186_c(shooter.func_70040_Z().field_72450_a, shooter.func_70040_Z().field_72448_b, shooter.func_70040_Z().field_72449_c, velocity, inaccuracy);
					shooter.field_70170_p.func_217376_c(projectile);
				}

			}
		} else {
			throw new IllegalStateException(sourceId + " delayed projectile burst lost its shooter.");
		}
	}

	/**
	 * Overwrites the main-hand stack, then marks the inventory changed for server players.
	 */
	private static void setMainHand(PlayerEntity user, ItemStack stack, String sourceId) {
		if (isLiveServerPlayer(user)) {
			validateGeneratedStack(stack, sourceId);
			user.func_184611_a(Hand.MAIN_HAND, stack);
			if (user instanceof ServerPlayerEntity) {
				((ServerPlayerEntity) user).field_71071_by.func_70296_d();
			}

		}
	}

	/**
	 * Removes at most one item whose Item equals the given stack's; the stack serves only as a
	 * type template.
	 */
	private static void removeOneMatching(PlayerEntity user, ItemStack stack, String sourceId) {
		if (isLiveServerPlayer(user)) {
			validateGeneratedStack(stack, sourceId);
			user.field_71071_by.func_234564_a_(candidate -> {
				return stack.func_77973_b() == candidate.func_77973_b();
			}, 1, user.field_71069_bz.func_234641_j_());
		}
	}

	/**
	 * Forge's helper inserts the stack into the inventory and drops any remainder at the player.
	 */
	private static void giveItem(PlayerEntity user, ItemStack stack, String sourceId) {
		if (isLiveServerPlayer(user)) {
			validateGeneratedStack(stack, sourceId);
			ItemHandlerHelper.giveItemToPlayer(user, stack);
		}
	}

	/**
	 * A player counts as live only when non-null, in a world, on the server and alive. The
	 * shadow-sword steps rely on this to skip dead or logged-out players.
	 */
	private static boolean isLiveServerPlayer(PlayerEntity user) {
		return user != null && user.field_70170_p != null && !user.field_70170_p.field_72995_K && user.func_70089_S();
	}

	/**
	 * Guards every stack built from a resolved item before it is placed, removed or given.
	 */
	private static void validateGeneratedStack(ItemStack stack, String sourceId) {
		if (stack == null || stack.func_190926_b()) {
			throw new IllegalStateException(sourceId + " item factory returned an empty stack.");
		}
	}

	/**
	 * Matches the signature of the projectile builder methods so that bursts can be queued with a
	 * method reference.
	 */
	private interface ProjectileFactory {
		ProjectileEntity create(World world, float damage, int knockback);
	}

	/**
	 * Each queued type counts down in the same way: tick decrements first and fires once the
	 * counter is zero or less. With delay 5 the task runs on the fifth END tick after queuing, and
	 * a delay of 0 or less runs on the first tick.
	 */
	private static final class DelayedAction {
		private final Runnable action;
		private int remainingTicks;

		private DelayedAction(int delayTicks, Runnable action) {
			this.remainingTicks = delayTicks;
			this.action = action;
		}

		/**
		 * Returns true when the entry has fired and should be removed. A null task throws only
		 * when it falls due, not when queued.
		 */
		private boolean tick() {
			--this.remainingTicks;
			if (this.remainingTicks > 0) {
				return false;
			} else if (this.action == null) {
				throw new IllegalStateException("Delayed weapon action is missing its task.");
			} else {
				this.action.run();
				return true;
			}
		}
	}

	/**
	 * Captures at queue time the values that spawnProjectileBurst needs. The shooter's position
	 * and aim are read only when the burst fires.
	 */
	private static final class DelayedProjectileBurst {
		private final LivingEntity shooter;
		private final WeaponStatusService.ProjectileFactory projectileFactory;
		private final int count;
		private final float damage;
		private final int knockback;
		private final float velocity;
		private final float inaccuracy;
		private final String sourceId;
		private int remainingTicks;

		private DelayedProjectileBurst(LivingEntity shooter, WeaponStatusService.ProjectileFactory projectileFactory, int delayTicks, int count, float damage, int knockback, float velocity, float inaccuracy, String sourceId) {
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

		private boolean tick() {
			--this.remainingTicks;
			if (this.remainingTicks > 0) {
				return false;
			} else {
				WeaponStatusService.spawnProjectileBurst(this.shooter, this.projectileFactory, this.count, this.damage, this.knockback, this.velocity, this.inaccuracy, this.sourceId);
				return true;
			}
		}
	}

	/**
	 * Stores the world and point for one delayed particle burst. The deathWolf flag selects the
	 * death-wolf pattern with a fixed 30 particles per call; otherwise the bleeding pattern is
	 * used.
	 */
	private static final class DelayedParticleBurst {
		private final ServerWorld world;
		private final double x;
		private final double y;
		private final double z;
		private final int calls;
		private final boolean deathWolf;
		private int remainingTicks;

		/**
		 * Defaults to the bleeding pattern, which is what the samehada activation queues.
		 */
		private DelayedParticleBurst(ServerWorld world, double x, double y, double z, int delayTicks, int calls) {
			this(world, x, y, z, delayTicks, calls, false);
		}

		private DelayedParticleBurst(ServerWorld world, double x, double y, double z, int delayTicks, int calls, boolean deathWolf) {
			this.world = world;
			this.x = x;
			this.y = y;
			this.z = z;
			this.remainingTicks = delayTicks;
			this.calls = calls;
			this.deathWolf = deathWolf;
		}

		private boolean tick() {
			--this.remainingTicks;
			if (this.remainingTicks > 0) {
				return false;
			} else {
				if (this.deathWolf) {
					WeaponStatusService.spawnDeathWolfParticleCalls(this.world, this.x, this.y, this.z, this.calls, 30);
				} else {
					WeaponStatusService.spawnBleedingParticleCalls(this.world, this.x, this.y, this.z, this.calls);
				}

				return true;
			}
		}
	}

	/**
	 * Each entry fires one pulse with decay enabled. The parade queues four of these per target,
	 * at 10, 20, 30 and 40 ticks.
	 */
	private static final class DelayedScythePulse {
		private final Entity target;
		private int remainingTicks;

		private DelayedScythePulse(Entity target, int delayTicks) {
			this.target = target;
			this.remainingTicks = delayTicks;
		}

		private boolean tick() {
			--this.remainingTicks;
			if (this.remainingTicks > 0) {
				return false;
			} else {
				WeaponStatusService.applyTwoSidedScythePulse(this.target, true);
				return true;
			}
		}
	}

	/**
	 * Clears one named status from a living entity after a delay.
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
			--this.remainingTicks;
			if (this.remainingTicks > 0) {
				return false;
			} else {
				// There is no side check here, because entries are only queued from server code. A
				// dead or null target is skipped, but the entry is still removed.
				if (this.target != null && this.target.func_70089_S()) {
					StatusController.clear(this.target, this.statusId);
				}

				return true;
			}
		}
	}
}
