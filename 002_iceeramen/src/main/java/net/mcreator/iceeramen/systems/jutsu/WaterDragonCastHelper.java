/*
 * Casts the Water Dragon jutsu on the server and resolves what its dragons do on impact. A cast
 * spends chakra through the cast context and then builds a volley. The volley size comes from the
 * caster's upgrade tier. Each dragon is configured, given a formation index, a staggered delay and
 * a shared volley seed, and only then added to the world. An impact runs inside a sphere effect
 * scope that can absorb it; otherwise it soaks nearby entities, deals splash damage and sends
 * bursts, shake and sound, either to all nearby players allowed to track the source or to one
 * private viewer chosen by the clan mission system. The remaining static helpers supply formation
 * offsets, ground search, local-to-world transforms and charge timing.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuCastUpgradeData;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeService;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeTier;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class WaterDragonCastHelper {
    /**
     * One key ties several steps to this jutsu: the cast requirement, the upgrade tier lookup, the
     * tier captured on each projectile, the effect scope, the damage type and the suppression
     * checks.
     */
    public static final String REQUIREMENT_ID = "water_release_water_dragon";

    public static final double COMBAT_BAR_CHAKRA_COST = 85.0D;
    /**
     * At Minecraft's 20 ticks per second, 280 ticks is a 14 second cooldown, set only after a
     * successful cast.
     */
    public static final int COMBAT_BAR_COOLDOWN_TICKS = 280;
    /**
     * Divisor for charge progress in riseClipSeconds and the upper clamp in emergeTick.
     */
    public static final int CHARGE_TICKS = 32;
    /**
     * Upper bound on dragon indices and counts; each formation table below has exactly this many
     * entries.
     */
    public static final int MAX_VOLLEY_COUNT = 6;
    public static final int SEVERING_BONDS_VOLLEY_COUNT = 3;
    /**
     * The stagger per formation slot: index 2 waits 14 ticks and index 5 waits 35 ticks.
     */
    public static final int VOLLEY_DELAY_TICKS = 7;
    public static final int MAX_LIFE_TICKS = 74;

    public static final float DIRECT_PROJECTILE_SPEED = 3.0F;
    public static final float COMBAT_BAR_PROJECTILE_SPEED = 3.0F;
    public static final float NPC_PROJECTILE_SPEED = 2.0F;
    public static final float VOLLEY_PROJECTILE_DAMAGE = 4.0F;
    public static final int VOLLEY_PROJECTILE_KNOCKBACK = 1;
    public static final double ENTITY_IMPACT_RADIUS = 4.0D;
    public static final double BLOCK_IMPACT_RADIUS = 4.0D;
    public static final double AIM_REACH = 48.0D;
    static final double FALLBACK_RELEASE_HEIGHT = 2.6D;

    private static final double TWO_PI = Math.PI * 2.0D;
    /**
     * Formation tables are indexed by dragon index. Slot 0 is centred, slots 1 and 2 mirror each
     * other 5.5 blocks out and 0.8 back, and slots 3 and 4 mirror each other 10 blocks out and 1.8
     * back. Negative side values point opposite to the vector returned by right(). Slot 5 shares
     * slot 0's spot.
     */
    private static final double[] FORMATION_SIDE_OFFSETS = new double[] {
        0.0D, -5.50D, 5.50D, -10.00D, 10.00D, 0.0D
    };
    private static final double[] FORMATION_BACK_OFFSETS = new double[] {
        0.0D, 0.80D, 0.80D, 1.80D, 1.80D, 0.0D
    };
    /**
     * Formation scale shrinks with the slot: the centre dragon is full size and slot 5 is the
     * smallest at 0.62.
     */
    private static final float[] FORMATION_SCALES = new float[] {
        1.00F, 0.82F, 0.82F, 0.70F, 0.70F, 0.62F
    };
    /**
     * Ground search limits for findGround: up to 6 blocks down from a non-ground start, or up to 3
     * blocks up from a buried start.
     */
    private static final int GROUND_SEARCH_DOWN = 6;
    private static final int GROUND_SEARCH_UP = 3;
    /**
     * Impact shake is wider and stronger than emergence shake; both strengths get scaled further
     * at the point of use.
     */
    private static final double IMPACT_SHAKE_RADIUS = 20.0D;
    private static final float IMPACT_SHAKE_STRENGTH = 0.8F;
    private static final int IMPACT_SHAKE_TICKS = 9;
    private static final double EMERGE_SHAKE_RADIUS = 16.0D;
    private static final float EMERGE_SHAKE_STRENGTH = 0.45F;
    private static final int EMERGE_SHAKE_TICKS = 7;

    private WaterDragonCastHelper() {
    }

    /**
     * Player combat-bar cast. It returns false only when chakra cannot be spent. Nothing is
     * spawned and no cooldown is set in that case.
     */
    public static boolean cast(JutsuCastContext castContext) {
        JutsuCastContext context = JutsuCastContext.require(
                castContext,
                "Water Dragon cast",
                REQUIREMENT_ID
        );
        ServerPlayerEntity serverPlayer = context.getPlayer();
        // Chakra is spent before the volley is built, so the volley spawn sees a caster that has
        // already paid.
        if (!context.spendChakra(COMBAT_BAR_CHAKRA_COST)) {
            return false;
        }

        // No target and zero aim bias are passed; the base seed comes from the player's random
        // source, so each cast gets new seeds.
        WaterDragonProjectiles.WaterDragonProjectile[] launchedVolley = spawnWaterDragonVolley(
                serverPlayer.field_70170_p,
                serverPlayer,
                null,
                serverPlayer.func_70681_au().nextInt(),
                COMBAT_BAR_PROJECTILE_SPEED,
                VOLLEY_PROJECTILE_DAMAGE,
                VOLLEY_PROJECTILE_KNOCKBACK,
                0.0F
        );
        // The cooldown is applied only after spawnWaterDragonVolley returns; if the spawn throws,
        // no cooldown is recorded.
        context.setCooldown(COMBAT_BAR_COOLDOWN_TICKS);
        playCastSound(serverPlayer.field_70170_p, serverPlayer.func_226277_ct_(), serverPlayer.func_226280_cw_(),
                serverPlayer.func_226281_cx_(), 0.86F, 0.86F);
        // The cast goes through spawnWaterDragonVolley, whose checks reject a null world or one
        // with field_72995_K set, so by this point the world is the server world this cast
        // accepts.
        spawnFormationAccent((ServerWorld) serverPlayer.field_70170_p, serverPlayer, launchedVolley);
        return true;
    }

    /**
     * Convenience overload with no target; it delegates with a null target.
     */
    public static WaterDragonProjectiles.WaterDragonProjectile spawnProjectile(
            World level,
            LivingEntity caster,
            int dragonSeed,
            float speed,
            float authoredDirectDamage,
            int knockback,
            float aimBiasDegrees
    ) {
        return spawnProjectile(
                level,
                caster,
                null,
                dragonSeed,
                speed,
                authoredDirectDamage,
                knockback,
                aimBiasDegrees
        );
    }

    /**
     * Spawns a lone dragon in formation slot 0 with no delay, and uses the dragon seed as the
     * volley seed too.
     */
    public static WaterDragonProjectiles.WaterDragonProjectile spawnProjectile(
            World level,
            LivingEntity caster,
            LivingEntity target,
            int dragonSeed,
            float speed,
            float authoredDirectDamage,
            int knockback,
            float aimBiasDegrees
    ) {
        return spawnProjectile(level, caster, target, dragonSeed, speed, authoredDirectDamage, knockback,
                aimBiasDegrees, 0, 0, dragonSeed);
    }

    /**
     * Public entry point. It validates the inputs, looks up the caster's current upgrade tier and
     * hands both to the private overload.
     */
    public static WaterDragonProjectiles.WaterDragonProjectile spawnProjectile(
            World level,
            LivingEntity caster,
            LivingEntity target,
            int dragonSeed,
            float speed,
            float authoredDirectDamage,
            int knockback,
            float aimBiasDegrees,
            int dragonIndex,
            int formationDelayTicks,
            int volleySeed
    ) {
        World safeLevel = requireServerWorld(level, "Water Dragon projectile spawn");
        LivingEntity safeCaster = requireShooter(caster, "Water Dragon projectile spawn");
        requireSameWorld(safeLevel, safeCaster, "Water Dragon projectile spawn");
        validateProjectileParameters(speed, authoredDirectDamage, knockback, aimBiasDegrees);
        // The tier is read at spawn time and later captured on the projectile, so impacts use the
        // tier the caster had when the dragon was made.
        NatureJutsuUpgradeTier effectiveTier = NatureJutsuUpgradeService.getEffectiveTier(safeCaster, REQUIREMENT_ID);
        return spawnProjectile(safeLevel, safeCaster, target, dragonSeed, speed, authoredDirectDamage, knockback,
                aimBiasDegrees, dragonIndex, formationDelayTicks, volleySeed, effectiveTier);
    }

    /**
     * Takes a tier that is already resolved, so a volley can share one lookup. It repeats the
     * checks because spawnWaterDragonVolley calls it directly.
     */
    private static WaterDragonProjectiles.WaterDragonProjectile spawnProjectile(
            World level,
            LivingEntity caster,
            LivingEntity target,
            int dragonSeed,
            float speed,
            float authoredDirectDamage,
            int knockback,
            float aimBiasDegrees,
            int dragonIndex,
            int formationDelayTicks,
            int volleySeed,
            NatureJutsuUpgradeTier effectiveTier
    ) {
        World safeLevel = requireServerWorld(level, "Water Dragon projectile spawn");
        LivingEntity safeCaster = requireShooter(caster, "Water Dragon projectile spawn");
        requireSameWorld(safeLevel, safeCaster, "Water Dragon projectile spawn");
        validateProjectileParameters(speed, authoredDirectDamage, knockback, aimBiasDegrees);

        // The registration check throws IllegalStateException before any entity object is built.
        WaterDragonProjectiles.WaterDragonProjectile projectile =
                new WaterDragonProjectiles.WaterDragonProjectile(
                        validateWaterDragonRegistration(),
                        safeCaster,
                        safeLevel
                );
        // Configuration and charge preparation both happen before the entity is added to the
        // world, so the world never holds a half-set dragon.
        configureProjectile(
                projectile,
                safeCaster,
                dragonSeed,
                authoredDirectDamage,
                knockback,
                effectiveTier
        );
        projectile.prepareWaterDragonCharge(
                safeCaster,
                target,
                speed,
                aimBiasDegrees,
                dragonIndex,
                formationDelayTicks,
                volleySeed
        );
        safeLevel.func_217376_c(projectile);
        return projectile;
    }

    /**
     * Removes this player's dragons that are still charging. Throws IllegalArgumentException for a
     * null player, a player without a world, or one whose world has field_72995_K set.
     */
    public static void cancelChargingProjectiles(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException("Water Dragon charge cancellation requires a server player.");
        }
        // The matching entities are copied into an array first, so removals happen only after the
        // scan of the world's entities has finished.
        for (Entity entity : player.func_71121_q().getEntities()
                .filter(candidate -> candidate instanceof WaterDragonProjectiles.WaterDragonProjectile)
                .toArray(Entity[]::new)) {
            WaterDragonProjectiles.WaterDragonProjectile projectile =
                    (WaterDragonProjectiles.WaterDragonProjectile) entity;
            // Only live projectiles that are still charging and whose charge-caster UUID matches
            // this player are removed; dragons already launched are left alone.
            if (projectile.func_70089_S() && isOwnedChargingProjectile(
                    player.func_110124_au(),
                    projectile.getChargeCasterUuid(),
                    projectile.isCharging())) {
                projectile.func_70106_y();
            }
        }
    }

    /**
     * Returns false when charging is false, when the owner UUID is null, or when the charge caster
     * is null or different. Only an exact UUID match on a charging dragon counts.
     */
    static boolean isOwnedChargingProjectile(
            UUID ownerUuid,
            UUID chargeCasterUuid,
            boolean charging
    ) {
        return charging && ownerUuid != null && ownerUuid.equals(chargeCasterUuid);
    }

    /**
     * NPC cast at a target: it uses the NPC speed and an 8 degree aim bias, and sizes the volley
     * from the caster's tier. It returns only the first dragon of that volley.
     */
    public static WaterDragonProjectiles.WaterDragonProjectile spawnProjectileAtTarget(
            World level,
            LivingEntity caster,
            LivingEntity target,
            int dragonSeed
    ) {
        WaterDragonProjectiles.WaterDragonProjectile[] volley = spawnWaterDragonVolley(
                level,
                caster,
                target,
                dragonSeed,
                NPC_PROJECTILE_SPEED,
                VOLLEY_PROJECTILE_DAMAGE,
                VOLLEY_PROJECTILE_KNOCKBACK,
                8.0F
        );
        // spawnWaterDragonVolley has already thrown for a null or field_72995_K-flagged world, so
        // this instanceof check only guards the cast to ServerWorld.
        if (level instanceof ServerWorld) {
            spawnFormationAccent((ServerWorld) level, caster, volley);
        }
        return volley[0];
    }

    /**
     * Clan-mission variant that returns false instead of throwing. The volley is fixed at three
     * dragons at tier 0. It spends no chakra and sets no cooldown, and its sound and accents reach
     * the target player only.
     */
    public static boolean castSeveringBondsNpc(
            ServerWorld world,
            ShinobiNpcEntity.CustomEntity npc,
            ServerPlayerEntity target
    ) {
        // The attempt id from the clan mission system groups the volley; with no id there is
        // nothing to register under, so the cast is refused.
        UUID volleyId = ClanMissionSystem.getSeveringSaiJutsuAttemptId(npc, target);
        if (world == null || volleyId == null || npc.field_70170_p != world || target.field_70170_p != world) {
            return false;
        }
        int baseSeed = npc.func_70681_au().nextInt();
        WaterDragonProjectiles.WaterDragonProjectile[] volley =
                new WaterDragonProjectiles.WaterDragonProjectile[SEVERING_BONDS_VOLLEY_COUNT];
        for (int index = 0; index < volley.length; index++) {
            // Same seed mixing as spawnWaterDragonVolley. The index multiplier is odd, so the
            // products differ for every index, and each dragon in the volley gets a distinct seed.
            int dragonSeed = baseSeed ^ 0x45D9F3B ^ (index * 521288629);
            WaterDragonProjectiles.WaterDragonProjectile projectile =
                    new WaterDragonProjectiles.WaterDragonProjectile(
                            validateWaterDragonRegistration(),
                            npc,
                            world
                    );
            // Tier 0 is passed explicitly, so the NPC's dragons ignore any upgrade lookup.
            configureProjectile(
                    projectile,
                    npc,
                    dragonSeed,
                    VOLLEY_PROJECTILE_DAMAGE,
                    VOLLEY_PROJECTILE_KNOCKBACK,
                    NatureJutsuUpgradeTier.TIER_0
            );
            // baseSeed is passed as the shared volley seed, and each dragon still gets its own
            // formation slot and delay.
            projectile.prepareWaterDragonCharge(
                    npc,
                    target,
                    NPC_PROJECTILE_SPEED,
                    8.0F,
                    index,
                    getVolleyFormationDelay(index),
                    baseSeed
            );
            // A failed registration or spawn discards the whole volley.
            if (!ClanMissionSystem.registerSeveringSaiJutsuEntity(npc, target, projectile, volleyId)
                    || !world.func_217376_c(projectile)) {
                // The failing projectile is unregistered as well, because registration may have
                // succeeded before the world spawn failed.
                ClanMissionSystem.unregisterSeveringSaiJutsuEntity(projectile);
                projectile.func_70106_y();
                // Only earlier slots hold dragons; later slots are still null and are skipped.
                for (WaterDragonProjectiles.WaterDragonProjectile spawned : volley) {
                    if (spawned != null) {
                        ClanMissionSystem.unregisterSeveringSaiJutsuEntity(spawned);
                        spawned.func_70106_y();
                    }
                }
                return false;
            }
            // A dragon is stored only after both registration and spawn succeed, so the rollback
            // loop sees exactly the dragons that made it into the world.
            volley[index] = projectile;
        }
        // The cast sound is sent from the NPC's position as a packet to the target alone, not
        // played in the world.
        sendPrivateSound(target, npc.func_226277_ct_(), npc.func_226280_cw_(), npc.func_226281_cx_(), 0.86F, 0.86F);
        spawnPrivateFormationAccent(target, volley);
        return true;
    }

    /**
     * Builds a full volley. The count comes from the caster's tier, and each dragon gets a mixed
     * seed, its index, a delay of index times 7 ticks, and the shared base seed. A count above six
     * makes getVolleyFormationDelay throw IllegalArgumentException partway through; dragons
     * already spawned stay in the world.
     */
    public static WaterDragonProjectiles.WaterDragonProjectile[] spawnWaterDragonVolley(
            World level,
            LivingEntity caster,
            LivingEntity target,
            int baseSeed,
            float speed,
            float authoredDirectDamage,
            int knockback,
            float aimBiasDegrees
    ) {
        World safeLevel = requireServerWorld(level, "Water Dragon volley spawn");
        LivingEntity safeCaster = requireShooter(caster, "Water Dragon volley spawn");
        requireSameWorld(safeLevel, safeCaster, "Water Dragon volley spawn");
        validateProjectileParameters(speed, authoredDirectDamage, knockback, aimBiasDegrees);
        // One tier lookup serves the whole volley, so every dragon uses the same count and the
        // same captured tier.
        NatureJutsuUpgradeTier effectiveTier = NatureJutsuUpgradeService.getEffectiveTier(safeCaster, REQUIREMENT_ID);
        int volleyCount = NatureJutsuUpgradeEffects.waterDragonCount(effectiveTier);
        WaterDragonProjectiles.WaterDragonProjectile[] dragons =
                new WaterDragonProjectiles.WaterDragonProjectile[volleyCount];
        for (int index = 0; index < volleyCount; index++) {
            int dragonSeed = baseSeed ^ 0x45D9F3B ^ (index * 521288629);
            int formationDelayTicks = getVolleyFormationDelay(index);
            dragons[index] = spawnProjectile(
                    safeLevel,
                    safeCaster,
                    target,
                    dragonSeed,
                    speed,
                    authoredDirectDamage,
                    knockback,
                    aimBiasDegrees,
                    index,
                    formationDelayTicks,
                    baseSeed,
                    effectiveTier
            );
        }
        return dragons;
    }

    /**
     * Public form that resolves the caster's tier itself; the private overload takes one the
     * caller has already resolved.
     */
    public static void configureProjectile(
            WaterDragonProjectiles.WaterDragonProjectile projectile,
            Entity caster,
            int dragonSeed,
            float authoredDirectDamage,
            int knockback
    ) {
        configureProjectile(
                projectile,
                caster,
                dragonSeed,
                authoredDirectDamage,
                knockback,
                NatureJutsuUpgradeService.getEffectiveTier(caster, REQUIREMENT_ID)
        );
    }

    /**
     * Sets the owner and captures the tier on the projectile first; applyEntityImpact and
     * applyBlockImpact later read that tier back through getCapturedTier. It then sets the
     * authored damage, knockback and flags, forbids pickup with PickupStatus.DISALLOWED, and
     * applies the visual seed last.
     */
    private static void configureProjectile(
            WaterDragonProjectiles.WaterDragonProjectile projectile,
            Entity caster,
            int dragonSeed,
            float authoredDirectDamage,
            int knockback,
            NatureJutsuUpgradeTier effectiveTier
    ) {
        projectile.func_212361_a(caster);
        NatureJutsuCastUpgradeData.capture(projectile, REQUIREMENT_ID, effectiveTier);
        projectile.setAuthoredDirectDamage(authoredDirectDamage);
        projectile.func_70240_a(knockback);
        projectile.func_174810_b(true);
        projectile.func_70243_d(false);
        projectile.func_189654_d(true);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        projectile.setWaterDragonVisual(dragonSeed);
    }

    /**
     * Fails fast with IllegalStateException when the entity type field is null or has no registry
     * name, instead of constructing an entity from an unusable type.
     */
    private static EntityType<WaterDragonProjectiles.WaterDragonProjectile> validateWaterDragonRegistration() {
        if (WaterDragonProjectiles.WATER_DRAGON == null
                || WaterDragonProjectiles.WATER_DRAGON.getRegistryName() == null) {
            throw new IllegalStateException("Water Dragon projectile entity type is not registered.");
        }
        return WaterDragonProjectiles.WATER_DRAGON;
    }

    /**
     * A null world throws IllegalArgumentException. A world whose field_72995_K flag is set throws
     * IllegalStateException, which the message reports as not server-side. Otherwise the same
     * world is returned.
     */
    private static World requireServerWorld(World world, String operation) {
        if (world == null) {
            throw new IllegalArgumentException(operation + " requires a world.");
        }
        if (world.field_72995_K) {
            throw new IllegalStateException(operation + " requires server-side execution.");
        }
        return world;
    }

    /**
     * Rejects a null shooter with IllegalArgumentException. It throws IllegalStateException for a
     * shooter whose world is null or flagged by field_72995_K, or that fails the func_70089_S
     * check, which the message calls not live.
     */
    private static LivingEntity requireShooter(LivingEntity shooter, String operation) {
        if (shooter == null) {
            throw new IllegalArgumentException(operation + " requires a shooter.");
        }
        if (shooter.field_70170_p == null || shooter.field_70170_p.field_72995_K) {
            throw new IllegalStateException(operation + " requires a server-side shooter.");
        }
        if (!shooter.func_70089_S()) {
            throw new IllegalStateException(operation + " requires a live shooter.");
        }
        return shooter;
    }

    /**
     * Allowed ranges: speed must be finite and above zero; damage must be finite and zero or more;
     * knockback must be zero or more; aim bias must be finite and zero or more. NaN fails the
     * isFinite checks, so a speed of 0 or a NaN damage both throw.
     */
    private static void validateProjectileParameters(
            float speed,
            float authoredDirectDamage,
            int knockback,
            float aimBiasDegrees
    ) {
        if (!Float.isFinite(speed) || speed <= 0.0F) {
            throw new IllegalArgumentException(
                    "Water Dragon projectile speed must be positive and finite: " + speed);
        }
        if (!Float.isFinite(authoredDirectDamage) || authoredDirectDamage < 0.0F) {
            throw new IllegalArgumentException(
                    "Water Dragon projectile damage must be non-negative and finite: "
                            + authoredDirectDamage);
        }
        if (knockback < 0) {
            throw new IllegalArgumentException(
                    "Water Dragon projectile knockback must be non-negative: " + knockback);
        }
        if (!Float.isFinite(aimBiasDegrees) || aimBiasDegrees < 0.0F) {
            throw new IllegalArgumentException(
                    "Water Dragon projectile inaccuracy must be non-negative and finite: "
                            + aimBiasDegrees);
        }
    }

    /**
     * Compares worlds by reference, so a shooter in any other world instance throws.
     */
    private static void requireSameWorld(
            World expectedWorld,
            LivingEntity shooter,
            String operation
    ) {
        if (shooter.field_70170_p != expectedWorld) {
            throw new IllegalStateException(
                    operation + " requires the shooter and projectile world to match.");
        }
    }

    /**
     * Overload with no accounted source. Tier, radius and damage then fall back to what
     * getCapturedTier, getSplashRadius and getSplashDamage return for null, and the effect scope
     * uses the owner.
     */
    public static void applyEntityImpact(
            World level,
            double x,
            double y,
            double z,
            Entity owner,
            Entity directTarget,
            Vector3d impactDirection
    ) {
        applyEntityImpact(level, x, y, z, owner, directTarget, impactDirection, null);
    }

    /**
     * An entity impact returns silently on a null world, a world with field_72995_K set, or an
     * owner that JutsuOwnerLifecycle no longer reports as live. Splash radius and damage come from
     * the projectile when the source is one; otherwise they come from the captured tier. The steps
     * run in order: soaking, then splash damage that skips the entity hit directly, then visuals
     * marked as a direct hit.
     */
    public static void applyEntityImpact(
            World level,
            double x,
            double y,
            double z,
            Entity owner,
            Entity directTarget,
            Vector3d impactDirection,
            Entity accountedSource
    ) {
        if (level == null || level.field_72995_K) {
            return;
        }
        Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(level, owner);
        if (liveOwner == null) {
            return;
        }
        NatureJutsuUpgradeTier effectiveTier =
                NatureJutsuCastUpgradeData.getCapturedTier(accountedSource, REQUIREMENT_ID);
        double splashRadius = getSplashRadius(accountedSource, effectiveTier);
        float splashDamage = getSplashDamage(accountedSource, effectiveTier);
        Vector3d impactCenter = new Vector3d(x, y, z);
        // The scope is keyed to the accounted source when one exists, else the owner;
        // try-with-resources closes it on every exit, including the absorbed return.
        try (JutsuEffectContext.Scope effectScope = JutsuEffectContext.enterSphere(
                (ServerWorld) level,
                REQUIREMENT_ID,
                accountedSource == null ? liveOwner : accountedSource,
                impactCenter,
                splashRadius
        )) {
            // When the current effect context absorbs the impact, no soaking, damage or visuals
            // happen.
            if (JutsuEffectContext.current().tryAbsorb()) {
                return;
            }
            applyWaterEffects(
                    level,
                    x,
                    y,
                    z,
                    splashRadius,
                    liveOwner,
                    accountedSource
            );
            // Passing directTarget excludes the entity struck directly, so it takes no splash
            // damage on top of the hit.
            applySplashDamage(
                    level,
                    x,
                    y,
                    z,
                    splashRadius,
                    splashDamage,
                    liveOwner,
                    directTarget,
                    accountedSource
            );
            spawnImpact(
                    level,
                    x,
                    y,
                    z,
                    impactDirection,
                    impactVisualRadius(splashRadius),
                    true,
                    accountedSource
            );
        }
    }

    /**
     * Overload with no accounted source; it behaves like the entity overload with a null source.
     */
    public static void applyBlockImpact(
            World level,
            double x,
            double y,
            double z,
            Entity owner,
            Vector3d impactDirection
    ) {
        applyBlockImpact(level, x, y, z, owner, impactDirection, null);
    }

    /**
     * Same flow as an entity impact, except no entity is excluded from splash damage and the burst
     * is flagged as not a direct entity hit.
     */
    public static void applyBlockImpact(
            World level,
            double x,
            double y,
            double z,
            Entity owner,
            Vector3d impactDirection,
            Entity accountedSource
    ) {
        if (level == null || level.field_72995_K) {
            return;
        }
        Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(level, owner);
        if (liveOwner == null) {
            return;
        }
        NatureJutsuUpgradeTier effectiveTier =
                NatureJutsuCastUpgradeData.getCapturedTier(accountedSource, REQUIREMENT_ID);
        double splashRadius = getSplashRadius(accountedSource, effectiveTier);
        float splashDamage = getSplashDamage(accountedSource, effectiveTier);
        Vector3d impactCenter = new Vector3d(x, y, z);
        try (JutsuEffectContext.Scope effectScope = JutsuEffectContext.enterSphere(
                (ServerWorld) level,
                REQUIREMENT_ID,
                accountedSource == null ? liveOwner : accountedSource,
                impactCenter,
                splashRadius
        )) {
            if (JutsuEffectContext.current().tryAbsorb()) {
                return;
            }
            applyWaterEffects(
                    level,
                    x,
                    y,
                    z,
                    splashRadius,
                    liveOwner,
                    accountedSource
            );
            applySplashDamage(
                    level,
                    x,
                    y,
                    z,
                    splashRadius,
                    splashDamage,
                    liveOwner,
                    null,
                    accountedSource
            );
            spawnImpact(
                    level,
                    x,
                    y,
                    z,
                    impactDirection,
                    impactVisualRadius(splashRadius),
                    false,
                    accountedSource
            );
        }
    }

    /**
     * Hits every valid living target in the sphere, including parts resolved by
     * MultipartCombatTargets. It returns early on a client world, a null owner, or splash damage
     * of zero or less, which is what getSplashDamage yields for non-positive direct damage.
     */
    private static void applySplashDamage(
            World level,
            double x,
            double y,
            double z,
            double splashRadius,
            float splashDamage,
            Entity owner,
            Entity directTarget,
            Entity damageSource
    ) {
        if (level == null || level.field_72995_K || owner == null || splashDamage <= 0.0F) {
            return;
        }

        // The cube is only a coarse search box; isValidSplashTarget then applies the exact sphere
        // distance.
        AxisAlignedBB area = new AxisAlignedBB(
                x - splashRadius,
                y - splashRadius,
                z - splashRadius,
                x + splashRadius,
                y + splashRadius,
                z + splashRadius
        );
        // Clan mission permission is checked against the projectile when known, else the owner.
        Entity accountedSource = damageSource == null ? owner : damageSource;
        Vector3d impactPoint = new Vector3d(x, y, z);
        for (LivingEntity target : MultipartCombatTargets.livingEntities(
                level,
                area,
                candidate -> isValidSplashTarget(
                        candidate,
                        owner,
                        directTarget,
                        accountedSource,
                        x,
                        y,
                        z,
                        splashRadius
                )
        )) {
            // A target hidden from the impact point, as judged against the splash sphere, is
            // skipped.
            if (!JutsuRadialCombat.hasAreaLineOfEffect(
                    level,
                    impactPoint,
                    target,
                    areaSurface -> JutsuEffectContext.sphereIntersects(
                            impactPoint,
                            splashRadius,
                            areaSurface
                    )
            )) {
                continue;
            }
            // This notifying variant of the village PvP check runs only for targets that passed
            // every other test, so players are told only about hits that would otherwise land.
            if (ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(
                    owner,
                    target
            )) {
                continue;
            }
            // Hurt resistance is cleared so that several dragons' splashes in quick succession can
            // each land. The old value is put back when the attack does not connect, so a failed
            // attack leaves the target's protection as it was.
            int previousHurtResistantTime = target.field_70172_ad;
            target.field_70172_ad = 0;
            boolean damaged = ShinobiDamageFeedbackAttribution.attack(
                    owner,
                    target,
                    ElementalJutsuDamage.forRequirement(REQUIREMENT_ID, owner),
                    splashDamage
            );
            if (!damaged) {
                target.field_70172_ad = previousHurtResistantTime;
            }
        }
    }

    private static boolean isValidSplashTarget(
            LivingEntity target,
            Entity owner,
            Entity directTarget,
            Entity damageSource,
            double x,
            double y,
            double z,
            double splashRadius
    ) {
        // The owner and the directly hit entity never qualify, and team or clan-mission checks
        // can veto any candidate. Village protection is checked by the caller, once the target
        // would be hit.
        if (target == null
                || !target.func_70089_S()
                || target == owner
                || target == directTarget
                || target.func_175149_v()
                || target.func_184191_r(owner)
                || !ClanMissionSystem.canAffect(damageSource, target)
        ) {
            return false;
        }
        // The squared distance is compared with the squared radius. With radius 4 the limit is 16,
        // so a target 4.2 blocks away (17.64) is excluded.
        return MultipartCombatTargets.targetDistanceSquared(target, new Vector3d(x, y, z))
                <= splashRadius * splashRadius;
    }

    /**
     * Soaks entities in the sphere. A living entity that passes every veto gets the drowning
     * status and then the trailing call below; a non-living entity gets only that call, unless its
     * position is suppressed for this jutsu.
     */
    private static void applyWaterEffects(
            World level,
            double x,
            double y,
            double z,
            double wetRadius,
            Entity owner,
            Entity accountedSource
    ) {
        AxisAlignedBB wetArea = new AxisAlignedBB(
                x - wetRadius,
                y - wetRadius,
                z - wetRadius,
                x + wetRadius,
                y + wetRadius,
                z + wetRadius
        );
        Vector3d impactPoint = new Vector3d(x, y, z);
        // The result is copied into an ArrayList so includeParents can append parent entities
        // whose parts lie in the area.
        List<Entity> wetTargets = new ArrayList<>(level.func_175647_a(
                Entity.class,
                wetArea,
                candidate -> candidate != null && candidate.func_70089_S()
        ));
        MultipartCombatTargets.includeParents(
                level.getPartEntities(),
                wetArea,
                Entity.class::isInstance,
                Entity::func_70089_S,
                wetTargets
        );
        // The box gathers candidates, and this squared-distance test keeps only those inside the
        // sphere.
        for (Entity entity : wetTargets) {
            if (MultipartCombatTargets.targetDistanceSquared(entity, impactPoint)
                    > wetRadius * wetRadius) {
                continue;
            }
            if (entity instanceof LivingEntity) {
                LivingEntity living = (LivingEntity) entity;
                Entity effectSource = accountedSource == null ? owner : accountedSource;
                // The checks run in order and short-circuit, so the Preta absorption protection,
                // which may act on the target, is tried only after every other veto has passed.
                // The village check here is the non-notifying variant, unlike the one in splash
                // damage.
                if (living == owner
                        || living.func_175149_v()
                        || living.func_184191_r(owner)
                        || (level instanceof ServerWorld
                        && DeepForestAreaControlSystem.isTargetSuppressed(
                        (ServerWorld) level,
                        living,
                        owner
                ))
                        || ShinobiPartyRelations.shouldBlockVillagePvpProtection(owner, living)
                        || !ClanMissionSystem.canAffect(effectSource, living)
                        || !JutsuRadialCombat.hasAreaLineOfEffect(
                        level,
                        impactPoint,
                        living,
                        areaSurface -> JutsuEffectContext.sphereIntersects(
                                impactPoint,
                                wetRadius,
                                areaSurface
                        )
                )
                        || PretaChakraAbsorptionSystem.tryProtectTarget(
                        living,
                        owner,
                        REQUIREMENT_ID
                )) {
                    continue;
                }
                WaterDrowningStatusSystem.apply(
                        living,
                        owner
                );
            } else if (level instanceof ServerWorld
                    && DeepForestAreaControlSystem.isPointSuppressed(
                    (ServerWorld) level,
                    entity.func_213303_ch(),
                    REQUIREMENT_ID,
                    null,
                    owner
            )) {
                continue;
            }
            entity.func_70066_B();
        }
    }

    /**
     * The visual radius follows the splash radius exactly, so upgraded splash reach also widens
     * the burst.
     */
    private static float impactVisualRadius(double splashRadius) {
        return (float) splashRadius;
    }

    /**
     * Non-projectile sources, including null, fall back to the standard volley damage of 4.
     */
    private static float getAuthoredDirectDamage(Entity entity) {
        if (entity instanceof WaterDragonProjectiles.WaterDragonProjectile) {
            return ((WaterDragonProjectiles.WaterDragonProjectile) entity).getAuthoredDirectDamage();
        }
        return VOLLEY_PROJECTILE_DAMAGE;
    }

    /**
     * A dragon projectile reports its own splash damage. Any other source derives splash damage
     * from its direct damage and the tier, and direct damage of zero or less yields 0, which makes
     * applySplashDamage return early.
     */
    private static float getSplashDamage(
            Entity entity,
            NatureJutsuUpgradeTier effectiveTier
    ) {
        if (entity instanceof WaterDragonProjectiles.WaterDragonProjectile) {
            return ((WaterDragonProjectiles.WaterDragonProjectile) entity).getWaterDragonSplashDamage();
        }
        float directDamage = getAuthoredDirectDamage(entity);
        return directDamage <= 0.0F
                ? 0.0F
                : NatureJutsuUpgradeEffects.waterDragonSplashDamage(
                        directDamage,
                        effectiveTier
                );
    }

    /**
     * A dragon projectile reports its own radius; any other source uses the tier's radius.
     */
    private static double getSplashRadius(
            Entity entity,
            NatureJutsuUpgradeTier effectiveTier
    ) {
        if (entity instanceof WaterDragonProjectiles.WaterDragonProjectile) {
            return ((WaterDragonProjectiles.WaterDragonProjectile) entity).getWaterDragonSplashRadius();
        }
        return NatureJutsuUpgradeEffects.waterDragonSplashRadius(effectiveTier);
    }

    /**
     * Public form with no source and no direct hit, so the effect is always public.
     */
    public static void spawnImpact(
            World level,
            double x,
            double y,
            double z,
            Vector3d impactDirection,
            float visualRadius
    ) {
        spawnImpact(level, x, y, z, impactDirection, visualRadius, false);
    }

    private static void spawnImpact(
            World level,
            double x,
            double y,
            double z,
            Vector3d impactDirection,
            float visualRadius,
            boolean directEntityHit
    ) {
        spawnImpact(level, x, y, z, impactDirection, visualRadius, directEntityHit, null);
    }

    /**
     * Chooses a private or a public path. soundScale is the visual radius over 4 clamped to [1,
     * 1.5]: radius 4 gives 1.0, radius 5 gives 1.25, and radius 8 is clamped to 1.5. The scale
     * multiplies both the sound volume and the shake strength.
     */
    private static void spawnImpact(
            World level,
            double x,
            double y,
            double z,
            Vector3d impactDirection,
            float visualRadius,
            boolean directEntityHit,
            Entity source
    ) {
        if (!(level instanceof ServerWorld)) {
            return;
        }
        ServerWorld server = (ServerWorld) level;
        Random random = server.field_73012_v;
        // With no usable direction the burst points straight up.
        Vector3d axis = safeNormalize(impactDirection, new Vector3d(0.0D, 1.0D, 0.0D));
        // The Itachi-night check decides which registry supplies the private viewer; a source in
        // either registry makes the effect private.
        boolean itachiNightEffect = ClanMissionSystem.isItachiNightPrivateSource(source);
        boolean privateEffect = ClanMissionSystem.isSeveringSaiJutsuEntity(source) || itachiNightEffect;
        ServerPlayerEntity privateViewer = itachiNightEffect
                ? ClanMissionSystem.getItachiNightPrivateViewerForSource(source)
                : ClanMissionSystem.getSeveringSaiPrivateViewer(source);
        float soundScale = MathHelper.func_76131_a(visualRadius / 4.0F, 1.0F, 1.5F);
        // A private effect with no resolvable viewer sends nothing at all; it never falls back to
        // the public broadcast.
        if (privateEffect) {
            if (privateViewer != null) {
                JutsuVisualBurstNetwork.sendTo(
                        privateViewer,
                        8,
                        new Vector3d(x, y, z),
                        axis,
                        visualRadius,
                        directEntityHit ? 1 : 0,
                        random.nextInt()
                );
                sendPrivateSound(
                        privateViewer,
                        x,
                        y,
                        z,
                        0.96F * soundScale,
                        0.78F + random.nextFloat() * 0.18F
                );
                JutsuCameraShake.sendTo(
                        server,
                        privateViewer,
                        new Vector3d(x, y, z),
                        IMPACT_SHAKE_RADIUS,
                        IMPACT_SHAKE_STRENGTH * soundScale,
                        IMPACT_SHAKE_TICKS,
                        random.nextInt()
                );
            }
            return;
        }
        Vector3d impactCenter = new Vector3d(x, y, z);
        // For a projectile, the entity returned by func_234616_v_ decides who may see the burst;
        // with no such entity, distance alone decides.
        Entity visualSource = source instanceof ProjectileEntity
                ? ((ProjectileEntity) source).func_234616_v_()
                : null;
        // One visual seed and one shake seed are drawn per impact, so every receiving player gets
        // identical burst and shake parameters.
        int visualSeed = random.nextInt();
        int shakeSeed = random.nextInt();
        double range = 96.0D;
        // 96 blocks squared is 9216; only players within that squared distance, and allowed to
        // track the visual source, get the burst and shake.
        for (ServerPlayerEntity player : server.func_217490_a(
                candidate -> candidate.func_213303_ch().func_72436_e(impactCenter) <= range * range
                        && (visualSource == null
                        || (NpcEncounterPrivacy.canTrack(candidate, visualSource)
                        && ClanMissionSystem.canTrack(candidate, visualSource)))
        )) {
            JutsuVisualBurstNetwork.sendTo(
                    player,
                    8,
                    impactCenter,
                    axis,
                    visualRadius,
                    directEntityHit ? 1 : 0,
                    visualSeed
            );
            JutsuCameraShake.sendTo(
                    server,
                    player,
                    impactCenter,
                    IMPACT_SHAKE_RADIUS,
                    IMPACT_SHAKE_STRENGTH * soundScale,
                    IMPACT_SHAKE_TICKS,
                    shakeSeed
            );
        }
        // The sound goes to the world with a null player and is not filtered by the tracking
        // predicate above.
        server.func_184148_a(
                (PlayerEntity) null,
                x,
                y,
                z,
                SoundEvents.field_187806_ee,
                SoundCategory.PLAYERS,
                0.96F * soundScale,
                0.78F + random.nextFloat() * 0.18F
        );
    }

    /**
     * Plays the cast sound at the given spot; a null world is skipped silently.
     */
    private static void playCastSound(
            World level,
            double x,
            double y,
            double z,
            float volume,
            float pitch
    ) {
        if (level != null) {
            level.func_184148_a(
                    (PlayerEntity) null,
                    x,
                    y,
                    z,
                    SoundEvents.field_187806_ee,
                    SoundCategory.PLAYERS,
                    volume,
                    pitch
            );
        }
    }

    /**
     * Sends each dragon's formation accent to players within 96 blocks of its emergence point who
     * may track the caster. The burst carries the dragon's scale, index and seed; null slots are
     * skipped.
     */
    private static void spawnFormationAccent(
            ServerWorld level,
            LivingEntity caster,
            WaterDragonProjectiles.WaterDragonProjectile[] dragons
    ) {
        for (WaterDragonProjectiles.WaterDragonProjectile dragon : dragons) {
            if (dragon == null) {
                continue;
            }
            Vector3d anchor = dragon.getEmergencePoint();
            Vector3d forward = dragon.getAnchorForward();
            for (ServerPlayerEntity player : level.func_217490_a(
                    candidate -> canSeeDragon(candidate, caster, anchor)
            )) {
                JutsuVisualBurstNetwork.sendTo(
                        player,
                        9,
                        anchor,
                        forward,
                        dragon.getVisualScale(),
                        dragon.getDragonIndex(),
                        dragon.getWaterDragonSeed()
                );
            }
        }
    }

    /**
     * Private variant: every non-null dragon's accent goes to the target only, with no distance or
     * tracking filter.
     */
    private static void spawnPrivateFormationAccent(
            ServerPlayerEntity target,
            WaterDragonProjectiles.WaterDragonProjectile[] dragons
    ) {
        for (WaterDragonProjectiles.WaterDragonProjectile dragon : dragons) {
            if (dragon != null) {
                JutsuVisualBurstNetwork.sendTo(
                        target,
                        9,
                        dragon.getEmergencePoint(),
                        dragon.getAnchorForward(),
                        dragon.getVisualScale(),
                        dragon.getDragonIndex(),
                        dragon.getWaterDragonSeed()
                );
            }
        }
    }

    /**
     * 96 blocks squared is 9216. A player also needs both the NPC encounter and the clan mission
     * tracking checks to pass.
     */
    private static boolean canSeeDragon(
            ServerPlayerEntity player,
            LivingEntity caster,
            Vector3d anchor
    ) {
        return player.func_213303_ch().func_72436_e(anchor) <= 96.0D * 96.0D
                && NpcEncounterPrivacy.canTrack(player, caster)
                && ClanMissionSystem.canTrack(player, caster);
    }

    /**
     * Shakes cameras when a dragon emerges. Strength scales with the dragon's visual scale, so a
     * 0.82 scale gives 0.45 × 0.82 ≈ 0.369. The dragon's seed is reused, so its shake is the same
     * for every receiver.
     */
    static void shakeEmergence(
            WaterDragonProjectiles.WaterDragonProjectile dragon,
            Vector3d emergencePoint
    ) {
        if (!(dragon.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerWorld level = (ServerWorld) dragon.field_70170_p;
        float strength = EMERGE_SHAKE_STRENGTH * dragon.getVisualScale();
        boolean itachiNightEffect = ClanMissionSystem.isItachiNightPrivateSource(dragon);
        // For a private dragon, only the resolved viewer is shaken; a null viewer means no shake.
        if (ClanMissionSystem.isSeveringSaiJutsuEntity(dragon) || itachiNightEffect) {
            ServerPlayerEntity target = itachiNightEffect
                    ? ClanMissionSystem.getItachiNightPrivateViewerForSource(dragon)
                    : ClanMissionSystem.getSeveringSaiPrivateViewer(dragon);
            if (target != null) {
                JutsuCameraShake.sendTo(
                        level,
                        target,
                        emergencePoint,
                        EMERGE_SHAKE_RADIUS,
                        strength,
                        EMERGE_SHAKE_TICKS,
                        dragon.getWaterDragonSeed()
                );
            }
            return;
        }
        Entity accountableCaster = dragon.func_234616_v_();
        // Public emergence shake is limited to 16 blocks and filtered only by NPC encounter
        // tracking, not the clan mission tracking used for impact bursts.
        for (ServerPlayerEntity player : level.func_217490_a(
                candidate -> candidate.func_213303_ch().func_72436_e(emergencePoint)
                        <= EMERGE_SHAKE_RADIUS * EMERGE_SHAKE_RADIUS
                        && (accountableCaster == null
                        || NpcEncounterPrivacy.canTrack(candidate, accountableCaster))
        )) {
            JutsuCameraShake.sendTo(
                    level,
                    player,
                    emergencePoint,
                    EMERGE_SHAKE_RADIUS,
                    strength,
                    EMERGE_SHAKE_TICKS,
                    dragon.getWaterDragonSeed()
            );
        }
    }

    /**
     * Plays the release sound publicly or to one private viewer. The viewer is resolved before the
     * privacy check, but it is used only for private projectiles; a private projectile with no
     * viewer is silent.
     */
    public static void playProjectileReleaseSound(
            World level,
            Entity projectile,
            double x,
            double y,
            double z,
            float volume,
            float pitch
    ) {
        boolean itachiNightEffect = ClanMissionSystem.isItachiNightPrivateSource(projectile);
        ServerPlayerEntity privateViewer = itachiNightEffect
                ? ClanMissionSystem.getItachiNightPrivateViewerForSource(projectile)
                : ClanMissionSystem.getSeveringSaiPrivateViewer(projectile);
        if (ClanMissionSystem.isSeveringSaiJutsuEntity(projectile) || itachiNightEffect) {
            if (privateViewer != null) {
                sendPrivateSound(
                        privateViewer,
                        x,
                        y,
                        z,
                        volume,
                        pitch
                );
            }
        } else if (level != null) {
            level.func_184148_a(
                    (PlayerEntity) null,
                    x,
                    y,
                    z,
                    SoundEvents.field_187806_ee,
                    SoundCategory.PLAYERS,
                    volume,
                    pitch
            );
        }
    }

    /**
     * The sound packet goes straight to this player's connection, so no one else hears it; a null
     * player is a no-op.
     */
    private static void sendPrivateSound(
            ServerPlayerEntity target,
            double x,
            double y,
            double z,
            float volume,
            float pitch
    ) {
        if (target != null) {
            target.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
                    SoundEvents.field_187806_ee,
                    SoundCategory.PLAYERS,
                    x,
                    y,
                    z,
                    volume,
                    pitch
            ));
        }
    }

    /**
     * Picks a random spray velocity in a cone around the axis. The axis is first tilted upward by
     * verticalBias. An orthonormal right/up basis is built around it. The square root of a uniform
     * draw spreads the lateral offsets evenly over a disk of radius spread. The result is
     * normalized and scaled to a speed in [baseSpeed, baseSpeed + speedRange).
     */
    private static Vector3d waterSprayVelocity(
            Random random,
            Vector3d axis,
            double baseSpeed,
            double speedRange,
            double spread,
            double verticalBias
    ) {
        Vector3d forward = safeNormalize(
                axis.func_72441_c(0.0D, verticalBias, 0.0D),
                new Vector3d(0.0D, 1.0D, 0.0D)
        );
        Vector3d right = right(forward);
        // The cross product of right and forward gives the third basis axis; if it degenerates, +Z
        // is used.
        Vector3d up = safeNormalize(right.func_72431_c(forward), new Vector3d(0.0D, 0.0D, 1.0D));
        double theta = random.nextDouble() * TWO_PI;
        double radius = Math.sqrt(random.nextDouble()) * spread;
        Vector3d lateral = right.func_186678_a(Math.cos(theta) * radius)
                .func_178787_e(up.func_186678_a(Math.sin(theta) * radius));
        Vector3d direction = safeNormalize(forward.func_178787_e(lateral), forward);
        double speed = baseSpeed + random.nextDouble() * speedRange;
        return direction.func_186678_a(speed);
    }

    /**
     * Returns a random offset along the axis, up to radius, plus sideways jitter in x and z of
     * ±0.225 × radius and an upward lift in [0, lift). Radius 2 gives x and z jitter within ±0.45.
     */
    private static Vector3d impactParticleOffset(
            Random random,
            Vector3d axis,
            double radius,
            double lift
    ) {
        Vector3d direction = safeNormalize(axis, new Vector3d(0.0D, 1.0D, 0.0D));
        return direction.func_186678_a(random.nextDouble() * radius)
                .func_72441_c(
                        (random.nextDouble() - 0.5D) * radius * 0.45D,
                        random.nextDouble() * lift,
                        (random.nextDouble() - 0.5D) * radius * 0.45D
                );
    }

    /**
     * Returns the vector normalized. When the vector is null or its func_189985_c value is below
     * 1.0E-6, it normalizes the fallback instead, and when the fallback fails the same test it
     * returns +Z.
     */
    public static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
        if (vector == null || vector.func_189985_c() < 1.0E-6D) {
            return fallback == null || fallback.func_189985_c() < 1.0E-6D
                    ? new Vector3d(0.0D, 0.0D, 1.0D)
                    : fallback.func_72432_b();
        }
        return vector.func_72432_b();
    }

    /**
     * Builds a horizontal perpendicular (-z, 0, x) and ignores y: forward (0,0,1) gives (-1,0,0).
     * A vertical forward gives a zero vector, which falls back to (1,0,0).
     */
    public static Vector3d right(Vector3d forward) {
        return safeNormalize(
                new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a),
                new Vector3d(1.0D, 0.0D, 0.0D)
        );
    }

    /**
     * Only validates: any index outside 0 to 5 throws IllegalArgumentException, and the index is
     * returned unchanged.
     */
    public static int normalizeDragonIndex(int dragonIndex) {
        if (dragonIndex < 0 || dragonIndex >= MAX_VOLLEY_COUNT) {
            throw new IllegalArgumentException(
                    "Invalid Water Dragon volley index: " + dragonIndex
            );
        }
        return dragonIndex;
    }

    /**
     * Accepts counts from 1 to 6 inclusive and throws otherwise.
     */
    private static int requireDragonCount(int dragonCount) {
        if (dragonCount < 1 || dragonCount > MAX_VOLLEY_COUNT) {
            throw new IllegalArgumentException(
                    "Water Dragon count must be between 1 and "
                            + MAX_VOLLEY_COUNT
                            + ": "
                            + dragonCount
            );
        }
        return dragonCount;
    }

    /**
     * Delay is index times 7 ticks, so index 3 waits 21 ticks; invalid indices throw before any
     * math is done.
     */
    public static int getVolleyFormationDelay(int dragonIndex) {
        return normalizeDragonIndex(dragonIndex) * VOLLEY_DELAY_TICKS;
    }

    public static double getFormationSideOffset(int dragonIndex) {
        return FORMATION_SIDE_OFFSETS[normalizeDragonIndex(dragonIndex)];
    }

    public static double getFormationBackOffset(int dragonIndex) {
        return FORMATION_BACK_OFFSETS[normalizeDragonIndex(dragonIndex)];
    }

    public static float getFormationScale(int dragonIndex) {
        return FORMATION_SCALES[normalizeDragonIndex(dragonIndex)];
    }

    /**
     * Flattens the look vector onto the horizontal plane. Looking straight up makes the flat
     * vector zero, so the normalized full look, which is vertical, is returned instead. A null
     * caster faces +Z.
     */
    public static Vector3d getPlanarLook(LivingEntity caster) {
        Vector3d look = caster == null ? new Vector3d(0.0D, 0.0D, 1.0D) : caster.func_70040_Z();
        Vector3d planar = new Vector3d(look.field_72450_a, 0.0D, look.field_72449_c);
        return safeNormalize(planar, safeNormalize(look, new Vector3d(0.0D, 0.0D, 1.0D)));
    }

    /**
     * Yaw in degrees from atan2(-x, z): facing (0,0,1) gives 0, (1,0,0) gives -90, and (-1,0,0)
     * gives 90.
     */
    public static float yawOf(Vector3d direction) {
        return (float) Math.toDegrees(
                Math.atan2(-direction.field_72450_a, direction.field_72449_c)
        );
    }

    /**
     * Returns {x, groundY, z, yaw} for a formation slot. Living casters use getPlanarLook, and
     * other entities flatten their own look. For slot 1 facing (0,0,1), right is (-1,0,0), so a
     * side offset of -5.5 moves +5.5 in x and a back offset of 0.8 moves -0.8 in z.
     */
    public static double[] getFormationAnchor(
            World level,
            Entity caster,
            int dragonIndex
    ) {
        int index = normalizeDragonIndex(dragonIndex);
        Vector3d forward = caster instanceof LivingEntity
                ? getPlanarLook((LivingEntity) caster)
                : safeNormalize(
                new Vector3d(caster.func_70040_Z().field_72450_a, 0.0D, caster.func_70040_Z().field_72449_c),
                new Vector3d(0.0D, 0.0D, 1.0D)
        );
        Vector3d right = right(forward);
        Vector3d anchor = caster.func_213303_ch()
                .func_178787_e(right.func_186678_a(getFormationSideOffset(index)))
                .func_178788_d(forward.func_186678_a(getFormationBackOffset(index)));
        // The ground search starts from the caster's func_226278_cu_ value, not the anchor's,
        // because the anchor inherits the caster's position.
        double grounded = findGround(level, anchor.field_72450_a, caster.func_226278_cu_(), anchor.field_72449_c);
        return new double[] {anchor.field_72450_a, grounded, anchor.field_72449_c, yawOf(forward)};
    }

    /**
     * Returns a standing height. If the start block is ground, it steps up to 3 blocks for the
     * first non-ground one; if the start is open, it drops up to 6 blocks to the first ground and
     * returns the top of it. Example: y 64.5 in an open block, 63 open, 62 ground → 63. If neither
     * search finds anything, the input y is returned unchanged.
     */
    static double findGround(World level, double x, double y, double z) {
        if (level == null) {
            return y;
        }
        BlockPos.Mutable cursor = new BlockPos.Mutable();
        // The 0.001 nudge keeps a y just under a block boundary, such as 63.9995, in the block
        // above (64) when floored.
        int baseY = MathHelper.func_76128_c(y + 0.001D);
        int blockX = MathHelper.func_76128_c(x);
        int blockZ = MathHelper.func_76128_c(z);

        cursor.func_181079_c(blockX, baseY, blockZ);
        if (isGround(level, cursor)) {
            for (int raise = 1; raise <= GROUND_SEARCH_UP; raise++) {
                cursor.func_181079_c(blockX, baseY + raise, blockZ);
                if (!isGround(level, cursor)) {
                    return baseY + raise;
                }
            }
            return y;
        }
        for (int drop = 1; drop <= GROUND_SEARCH_DOWN; drop++) {
            cursor.func_181079_c(blockX, baseY - drop, blockZ);
            if (isGround(level, cursor)) {
                return baseY - drop + 1;
            }
        }
        return y;
    }

    /**
     * A position that fails the func_175667_e check never counts as ground. Otherwise it is ground
     * when either of the two emptiness tests on the block state reports content, so the second
     * test can count a spot as ground even when the first finds it empty.
     */
    private static boolean isGround(World level, BlockPos position) {
        if (!level.func_175667_e(position)) {
            return false;
        }
        BlockState state = level.func_180495_p(position);
        return !state.func_196952_d(level, position).func_197766_b()
                || !state.func_204520_s().func_206888_e();
    }

    /**
     * Scales the local point, rotates it by the negated yaw in radians, and only then adds the
     * origin. Scaling and rotating before translating keeps the pivot at the dragon's local origin
     * instead of the world origin.
     */
    public static Vector3d dragonToWorld(
            Vector3d localPoint,
            double originX,
            double originY,
            double originZ,
            float yaw,
            float scale
    ) {
        return localPoint.func_186678_a(scale)
                .func_178785_b(-(float) Math.toRadians(yaw))
                .func_72441_c(originX, originY, originZ);
    }

    /**
     * Maps charge progress onto a 2.28 second clip: 16 of 32 ticks gives 0.5 × 2.28 = 1.14
     * seconds. Negative charge clamps to 0, and anything past 32 clamps to the full 2.28.
     */
    public static double riseClipSeconds(float chargeTicks) {
        return 2.28D * MathHelper.func_76131_a(chargeTicks / (float) CHARGE_TICKS, 0.0F, 1.0F);
    }

    /**
     * Maps the rig's emergence time back to a charge tick using the same 2.28 second span as
     * riseClipSeconds. An emergeSeconds of 1.14 gives tick 16. Ceil plus a clamp keeps the tick
     * within 1 to 32, and a missing rig gives tick 1.
     */
    public static int emergeTick() {
        WaterDragonRig.Model rig = WaterDragonRig.model();
        if (rig == null) {
            return 1;
        }
        double proportionalTick = rig.emergeSeconds / 2.28D * CHARGE_TICKS;
        return MathHelper.func_76125_a((int) Math.ceil(proportionalTick), 1, CHARGE_TICKS);
    }
}
