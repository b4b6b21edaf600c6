/*
 * Implements the Water Dragon technique: it checks and spawns a volley of three dragon
 * projectiles, then applies area water effects, bursts and sounds where one lands. A player cast
 * goes through JutsuCastContext for chakra and cooldown, then spawnWaterDragonVolley, which calls
 * spawnProjectile once per dragon with a staggered delay and a formation index. The NPC mission
 * cast builds its volley directly so that each projectile is registered with ClanMissionSystem,
 * and the whole volley is undone if any step fails. Impact handlers hit entities inside a cube
 * around the point, then send visuals either to all nearby players or to one private viewer,
 * chosen from how ClanMissionSystem classifies the source entity. Spawning paths throw unless
 * called on the server side with a live shooter in the same world.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;
import java.util.UUID;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Shared Water Release: Water Dragon implementation.
 */
public final class WaterDragonCastHelper {
    /**
     * Passed to JutsuCastContext.require, which checks the cast against this requirement id before
     * any chakra is spent.
     */
    public static final String REQUIREMENT_ID = "water_release_water_dragon";
    public static final double COMBAT_BAR_CHAKRA_COST = 85.0;
    /**
     * At the standard 20 ticks per second, 140 ticks is a 7 second cooldown after a successful
     * combat-bar cast.
     */
    public static final int COMBAT_BAR_COOLDOWN_TICKS = 140;
    public static final int CHARGE_TICKS = 12;
    public static final int VOLLEY_COUNT = 3;
    /**
     * Multiplied by the dragon index to stagger the volley, so the three dragons get delays of 0,
     * 7 and 14 ticks.
     */
    public static final int VOLLEY_DELAY_TICKS = 7;
    public static final int MAX_LIFE_TICKS = 74;
    public static final float DIRECT_PROJECTILE_SPEED = 3.0F;
    public static final float COMBAT_BAR_PROJECTILE_SPEED = 3.0F;
    public static final float NPC_PROJECTILE_SPEED = 2.0F;
    public static final float VOLLEY_PROJECTILE_DAMAGE = 4.0F;
    public static final int VOLLEY_PROJECTILE_KNOCKBACK = 1;
    public static final double CHARGE_FORWARD_OFFSET = 1.05D;
    public static final double RELEASE_FORWARD_OFFSET = 1.55D;
    /**
     * Half-width of the cube searched on an entity hit, so a direct hit reaches entities within an
     * 8-block-wide box centred on the impact.
     */
    public static final double ENTITY_IMPACT_RADIUS = 4.0D;
    /**
     * Half-width for block hits, giving a smaller 6-block-wide box than an entity hit.
     */
    public static final double BLOCK_IMPACT_RADIUS = 3.0D;

    private static final double TWO_PI = Math.PI * 2.0D;
    /**
     * The three formation tables are indexed by dragon index and must each hold VOLLEY_COUNT
     * entries, since normalizeDragonIndex checks only against VOLLEY_COUNT. Dragon 0 sits 1.75
     * behind the caster, centred and highest; dragons 1 and 2 sit slightly ahead, 2.25 to either
     * side.
     */
    private static final double[] FORMATION_FORWARD_OFFSETS = {-1.75D, 0.15D, 0.15D};
    private static final double[] FORMATION_SIDE_OFFSETS = {0.0D, -2.25D, 2.25D};
    private static final double[] FORMATION_HEIGHT_OFFSETS = {2.80D, 2.55D, 2.55D};

    private WaterDragonCastHelper() {
    }

    /**
     * Returns false without a cooldown when chakra cannot be spent. Chakra is spent before the
     * volley is spawned, and the cooldown, sound and formation burst follow the spawn.
     */
    public static boolean cast(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Water Dragon cast", REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (!castContext.spendChakra(COMBAT_BAR_CHAKRA_COST)) {
            return false;
        }

        // Player volleys have no homing target and zero inaccuracy. The player's func_70681_au
        // random supplies the volley seed, so each cast looks different.
        spawnWaterDragonVolley(player.field_70170_p, player, null, player.func_70681_au().nextInt(),
                COMBAT_BAR_PROJECTILE_SPEED, VOLLEY_PROJECTILE_DAMAGE, VOLLEY_PROJECTILE_KNOCKBACK, 0.0F);

        castContext.setCooldown(COMBAT_BAR_COOLDOWN_TICKS);
        playCastSound(player.field_70170_p, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), 0.86F, 0.86F);
        spawnFormationAccent((ServerWorld) player.field_70170_p, player);
        return true;
    }

    /**
     * Convenience overload with no target; it ends in the full overload as dragon 0 with no
     * formation delay.
     */
    public static WaterDragonProjectiles.WaterDragonProjectile spawnProjectile(World world,
                                                                              LivingEntity shooter,
                                                                              int visualSeed,
                                                                              float speed,
                                                                              float damage,
                                                                              int knockback,
                                                                              float inaccuracy) {
        return spawnProjectile(world, shooter, null, visualSeed, speed, damage, knockback, inaccuracy);
    }

    public static WaterDragonProjectiles.WaterDragonProjectile spawnProjectile(World world,
                                                                              LivingEntity shooter,
                                                                              LivingEntity target,
                                                                              int visualSeed,
                                                                              float speed,
                                                                              float damage,
                                                                              int knockback,
                                                                              float inaccuracy) {
        // Reuses visualSeed as the volley seed, so a lone projectile behaves like the first dragon
        // of its own one-off volley.
        return spawnProjectile(world, shooter, target, visualSeed, speed, damage, knockback, inaccuracy, 0, 0, visualSeed);
    }

    public static WaterDragonProjectiles.WaterDragonProjectile spawnProjectile(World world,
                                                                              LivingEntity shooter,
                                                                              LivingEntity target,
                                                                              int visualSeed,
                                                                              float speed,
                                                                              float damage,
                                                                              int knockback,
                                                                              float inaccuracy,
                                                                              int dragonIndex,
                                                                              int formationDelayTicks,
                                                                              int volleySeed) {
        // All four checks run before any entity is built, so bad input throws instead of leaving a
        // half-configured projectile.
        World serverWorld = requireServerWorld(world, "Water Dragon projectile spawn");
        LivingEntity safeShooter = requireShooter(shooter, "Water Dragon projectile spawn");
        requireSameWorld(serverWorld, safeShooter, "Water Dragon projectile spawn");
        validateProjectileParameters(speed, damage, knockback, inaccuracy);

        // validateWaterDragonRegistration throws here if the entity type is missing. Configuration
        // must come before prepareWaterDragonCharge and before the projectile is added to the
        // world.
        WaterDragonProjectiles.WaterDragonProjectile projectile = new WaterDragonProjectiles.WaterDragonProjectile(
                validateWaterDragonRegistration(), safeShooter, serverWorld);
        configureProjectile(projectile, safeShooter, visualSeed, damage, knockback);
        projectile.prepareWaterDragonCharge(safeShooter, target, speed, inaccuracy, dragonIndex,
                formationDelayTicks, volleySeed);
        serverWorld.func_217376_c(projectile);
        return projectile;
    }

    /**
     * Used for NPC casters. It spawns a full three-dragon volley at NPC speed with 8.0 inaccuracy
     * aimed at the target, but hands back only the first dragon; the other two are still in the
     * world.
     */
    public static WaterDragonProjectiles.WaterDragonProjectile spawnProjectileAtTarget(World world,
                                                                                      LivingEntity shooter,
                                                                                      LivingEntity target,
                                                                                      int visualSeed) {
        WaterDragonProjectiles.WaterDragonProjectile[] volley = spawnWaterDragonVolley(world, shooter, target,
                visualSeed, NPC_PROJECTILE_SPEED, VOLLEY_PROJECTILE_DAMAGE, VOLLEY_PROJECTILE_KNOCKBACK, 8.0F);
        return volley[0];
    }

    /**
     * Spawns a volley from the NPC that only the owning player sees and hears. It returns false,
     * leaving nothing spawned, when there is no mission attempt id, no world, or either entity is
     * in another world. Unlike spawnWaterDragonVolley, it does not call the require checks, so it
     * returns false rather than throwing.
     */
    public static boolean castSeveringBondsNpc(ServerWorld world,
                                               ShinobiNpcEntity.CustomEntity sai,
                                               ServerPlayerEntity owner) {
        UUID attemptId = ClanMissionSystem.getSeveringSaiJutsuAttemptId(sai, owner);
        if (world == null || attemptId == null || sai.field_70170_p != world || owner.field_70170_p != world) {
            return false;
        }

        // One volley seed is shared by all three dragons, while the per-dragon visual seed below
        // is mixed from it.
        int volleySeed = sai.func_70681_au().nextInt();
        WaterDragonProjectiles.WaterDragonProjectile[] volley = new WaterDragonProjectiles.WaterDragonProjectile[VOLLEY_COUNT];
        for (int dragonIndex = 0; dragonIndex < VOLLEY_COUNT; dragonIndex++) {
            // XOR with the index-scaled constant gives each dragon in the same volley a different
            // visual seed; index 0 only XORs the fixed constant.
            int visualSeed = volleySeed ^ 0x45d9f3b ^ dragonIndex * 0x1f123bb5;
            WaterDragonProjectiles.WaterDragonProjectile projectile = new WaterDragonProjectiles.WaterDragonProjectile(
                    validateWaterDragonRegistration(), sai, world);
            configureProjectile(projectile, sai, visualSeed, VOLLEY_PROJECTILE_DAMAGE, VOLLEY_PROJECTILE_KNOCKBACK);
            projectile.prepareWaterDragonCharge(sai, owner, NPC_PROJECTILE_SPEED, 8.0F, dragonIndex,
                    getVolleyFormationDelay(dragonIndex), volleySeed);
            // Registration is attempted first. If it fails, the short-circuit means the projectile
            // is never added to the world. If the world refuses the entity, the now-registered
            // projectile is unregistered along with the earlier dragons.
            if (!ClanMissionSystem.registerSeveringSaiJutsuEntity(sai, owner, projectile, attemptId)
                    || !world.func_217376_c(projectile)) {
                // Roll back the whole volley if any dragon fails to register or spawn.
                ClanMissionSystem.unregisterSeveringSaiJutsuEntity(projectile);
                projectile.func_70106_y();
                for (WaterDragonProjectiles.WaterDragonProjectile spawned : volley) {
                    if (spawned != null) {
                        ClanMissionSystem.unregisterSeveringSaiJutsuEntity(spawned);
                        spawned.func_70106_y();
                    }
                }
                return false;
            }
            volley[dragonIndex] = projectile;
        }

        // The cast sound comes from the NPC's position but is sent only to the owner, matching the
        // private formation burst that follows.
        sendPrivateSound(owner, sai.func_226277_ct_(), sai.func_226280_cw_(), sai.func_226281_cx_(), 0.86F, 0.86F);
        spawnPrivateFormationAccent(world, sai, owner);
        return true;
    }

    /**
     * Returns an array of exactly VOLLEY_COUNT projectiles. The argument checks run once up front
     * and again inside each spawnProjectile call. A throw partway through leaves earlier dragons
     * already spawned.
     */
    public static WaterDragonProjectiles.WaterDragonProjectile[] spawnWaterDragonVolley(World world,
                                                                                       LivingEntity shooter,
                                                                                       LivingEntity target,
                                                                                       int volleySeed,
                                                                                       float speed,
                                                                                       float damage,
                                                                                       int knockback,
                                                                                       float inaccuracy) {
        World serverWorld = requireServerWorld(world, "Water Dragon volley spawn");
        LivingEntity safeShooter = requireShooter(shooter, "Water Dragon volley spawn");
        requireSameWorld(serverWorld, safeShooter, "Water Dragon volley spawn");
        validateProjectileParameters(speed, damage, knockback, inaccuracy);

        WaterDragonProjectiles.WaterDragonProjectile[] volley = new WaterDragonProjectiles.WaterDragonProjectile[VOLLEY_COUNT];
        for (int dragonIndex = 0; dragonIndex < VOLLEY_COUNT; dragonIndex++) {
            int visualSeed = volleySeed ^ 0x45d9f3b ^ dragonIndex * 0x1f123bb5;
            // Delay grows with the index (0, 7, 14 ticks), so the dragons launch one after another
            // rather than together.
            int delay = getVolleyFormationDelay(dragonIndex);
            volley[dragonIndex] = spawnProjectile(serverWorld, safeShooter, target, visualSeed, speed,
                    damage, knockback, inaccuracy, dragonIndex, delay, volleySeed);
        }
        return volley;
    }

    /**
     * Public so the NPC path can configure projectiles it builds itself. It applies the same
     * shooter, damage, knockback and flags that spawnProjectile uses.
     */
    public static void configureProjectile(WaterDragonProjectiles.WaterDragonProjectile projectile,
                                           Entity shooter,
                                           int visualSeed,
                                           float damage,
                                           int knockback) {
        projectile.func_212361_a(shooter);
        projectile.func_70239_b(damage);
        projectile.func_70240_a(knockback);
        projectile.func_174810_b(true);
        projectile.func_70243_d(false);
        projectile.func_189654_d(true);
        // DISALLOWED stops players from collecting the projectile as an item.
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        projectile.setWaterDragonVisual(visualSeed);
    }

    /**
     * Checked on every spawn so an unregistered or unnamed entity type fails with a clear
     * IllegalStateException, not later inside the world.
     */
    private static EntityType<WaterDragonProjectiles.WaterDragonProjectile> validateWaterDragonRegistration() {
        if (WaterDragonProjectiles.WATER_DRAGON == null || WaterDragonProjectiles.WATER_DRAGON.getRegistryName() == null) {
            throw new IllegalStateException("Water Dragon projectile entity type is not registered.");
        }
        return WaterDragonProjectiles.WATER_DRAGON;
    }

    /**
     * A null world is treated as a bad argument, while a client-side world (field_72995_K set) is
     * a wrong-state error.
     */
    private static World requireServerWorld(World world, String source) {
        if (world == null) {
            throw new IllegalArgumentException(source + " requires a world.");
        }
        if (world.field_72995_K) {
            throw new IllegalStateException(source + " requires server-side execution.");
        }
        return world;
    }

    /**
     * The shooter must have a world, that world must be server-side, and func_70089_S must report
     * it live; each failure gets its own message naming the calling operation.
     */
    private static LivingEntity requireShooter(LivingEntity shooter, String source) {
        if (shooter == null) {
            throw new IllegalArgumentException(source + " requires a shooter.");
        }
        if (shooter.field_70170_p == null || shooter.field_70170_p.field_72995_K) {
            throw new IllegalStateException(source + " requires a server-side shooter.");
        }
        if (!shooter.func_70089_S()) {
            throw new IllegalStateException(source + " requires a live shooter.");
        }
        return shooter;
    }

    /**
     * NaN and infinities fail the Float.isFinite checks. Zero speed is rejected, while zero
     * damage, knockback or inaccuracy are allowed, so a harmless or perfectly accurate projectile
     * is valid.
     */
    private static void validateProjectileParameters(float speed, float damage, int knockback, float inaccuracy) {
        if (!Float.isFinite(speed) || speed <= 0.0F) {
            throw new IllegalArgumentException("Water Dragon projectile speed must be positive and finite: " + speed);
        }
        if (!Float.isFinite(damage) || damage < 0.0F) {
            throw new IllegalArgumentException("Water Dragon projectile damage must be non-negative and finite: " + damage);
        }
        if (knockback < 0) {
            throw new IllegalArgumentException("Water Dragon projectile knockback must be non-negative: " + knockback);
        }
        if (!Float.isFinite(inaccuracy) || inaccuracy < 0.0F) {
            throw new IllegalArgumentException("Water Dragon projectile inaccuracy must be non-negative and finite: " + inaccuracy);
        }
    }

    /**
     * Compares world identity, so a shooter in another dimension is rejected even if both worlds
     * are server-side.
     */
    private static void requireSameWorld(World world, LivingEntity shooter, String source) {
        if (shooter.field_70170_p != world) {
            throw new IllegalStateException(source + " requires the shooter and projectile world to match.");
        }
    }

    public static void applyEntityImpact(World world,
                                         double x,
                                         double y,
                                         double z,
                                         Entity owner,
                                         Entity directTarget,
                                         Vector3d impactDirection) {
        applyEntityImpact(world, x, y, z, owner, directTarget, impactDirection, null);
    }

    /**
     * Does nothing on a null or client world, or when JutsuOwnerLifecycle finds no live owner;
     * then no damage-side effects and no visuals happen. Otherwise it applies water effects over
     * the larger entity radius and a direct-hit burst at scale 1.22.
     */
    public static void applyEntityImpact(World world,
                                         double x,
                                         double y,
                                         double z,
                                         Entity owner,
                                         Entity directTarget,
                                         Vector3d impactDirection,
                                         Entity source) {
        if (world == null || world.field_72995_K) {
            return;
        }
        // Effects are credited to the resolved live owner, not the raw owner argument.
        Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
        if (liveOwner == null) {
            return;
        }

        applyWaterEffects(world, x, y, z, ENTITY_IMPACT_RADIUS, liveOwner, source);
        spawnImpact(world, x, y, z, impactDirection, 1.22F, true, source);
    }

    public static void applyBlockImpact(World world,
                                        double x,
                                        double y,
                                        double z,
                                        Entity owner,
                                        Vector3d impactDirection) {
        applyBlockImpact(world, x, y, z, owner, impactDirection, null);
    }

    /**
     * Same guards as the entity impact, but it uses the 3.0 block radius, a smaller 0.90 burst
     * scale and a non-direct flag.
     */
    public static void applyBlockImpact(World world,
                                        double x,
                                        double y,
                                        double z,
                                        Entity owner,
                                        Vector3d impactDirection,
                                        Entity source) {
        if (world == null || world.field_72995_K) {
            return;
        }
        Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
        if (liveOwner == null) {
            return;
        }

        applyWaterEffects(world, x, y, z, BLOCK_IMPACT_RADIUS, liveOwner, source);
        spawnImpact(world, x, y, z, impactDirection, 0.90F, false, source);
    }

    /**
     * Searches a cube of side 2 * radius, not a sphere, so corner entities up to radius * sqrt(3)
     * away are still hit. Only entities that pass the func_70089_S filter are considered.
     */
    private static void applyWaterEffects(World world,
                                          double x,
                                          double y,
                                          double z,
                                          double radius,
                                          Entity owner,
                                          Entity source) {
        AxisAlignedBB bounds = new AxisAlignedBB(x - radius, y - radius, z - radius,
                x + radius, y + radius, z + radius);
        for (Entity target : world.func_175647_a(Entity.class, bounds,
                candidate -> candidate != null && candidate.func_70089_S())) {
            if (target instanceof LivingEntity) {
                // The source projectile, when given, decides who may be affected, with the owner
                // as fallback. Living targets that fail the check are skipped entirely, including
                // the func_70066_B call below.
                if (!ClanMissionSystem.canAffect(source == null ? owner : source, (LivingEntity) target)) {
                    continue;
                }
                WaterDrowningStatusSystem.apply((LivingEntity) target, owner);
            }
            // Runs for every non-living entity in range with no canAffect check, and for living
            // targets only after the drowning status was applied.
            target.func_70066_B();
        }
    }

    /**
     * Public entry with no source, so the burst is always broadcast, never private.
     */
    public static void spawnImpact(World world, double x, double y, double z, Vector3d impactDirection, float scale) {
        spawnImpact(world, x, y, z, impactDirection, scale, false);
    }

    private static void spawnImpact(World world,
                                    double x,
                                    double y,
                                    double z,
                                    Vector3d impactDirection,
                                    float scale,
                                    boolean directHit) {
        spawnImpact(world, x, y, z, impactDirection, scale, directHit, null);
    }

    /**
     * Silently skips non-ServerWorld worlds. The direction falls back to straight up when missing
     * or near zero. Burst type 8 is used, with 1 flagging a direct hit.
     */
    private static void spawnImpact(World world,
                                    double x,
                                    double y,
                                    double z,
                                    Vector3d impactDirection,
                                    float scale,
                                    boolean directHit,
                                    Entity source) {
        if (!(world instanceof ServerWorld)) {
            return;
        }
        ServerWorld serverWorld = (ServerWorld) world;
        Random random = serverWorld.field_73012_v;
        Vector3d direction = safeNormalize(impactDirection, new Vector3d(0.0D, 1.0D, 0.0D));
        // A source counts as private if it is a Severing Sai mission entity or an Itachi night
        // private source; the night check also decides which lookup finds the viewer.
        boolean nightEffect = ClanMissionSystem.isItachiNightPrivateSource(source);
        boolean privateEffect = ClanMissionSystem.isSeveringSaiJutsuEntity(source) || nightEffect;
        ServerPlayerEntity privateViewer = nightEffect
                ? ClanMissionSystem.getItachiNightPrivateViewerForSource(source)
                : ClanMissionSystem.getSeveringSaiPrivateViewer(source);
        // Private effects go only to the viewer and are dropped when no viewer is found; they
        // never fall back to a public broadcast.
        if (privateEffect) {
            if (privateViewer != null) {
                JutsuVisualBurstNetwork.sendTo(privateViewer, 8, new Vector3d(x, y, z), direction,
                        scale, directHit ? 1 : 0, random.nextInt());
                sendPrivateSound(privateViewer, x, y, z, 0.96F * scale, 0.78F + random.nextFloat() * 0.18F);
            }
        } else {
            // Public bursts go to players within the 96.0 distance argument. Sound volume scales
            // with the burst, for example 0.96 * 1.22 ≈ 1.17 on an entity hit, and pitch is
            // randomised between 0.78 and 0.96.
            JutsuVisualBurstNetwork.send(serverWorld, 8, new Vector3d(x, y, z), direction,
                    scale, directHit ? 1 : 0, random.nextInt(), 96.0D);
            serverWorld.func_184148_a(null, x, y, z, SoundEvents.field_187806_ee, SoundCategory.PLAYERS,
                    0.96F * scale, 0.78F + random.nextFloat() * 0.18F);
        }
    }

    private static void playCastSound(World world, double x, double y, double z, float volume, float pitch) {
        if (world != null) {
            world.func_184148_a(null, x, y, z, SoundEvents.field_187806_ee, SoundCategory.PLAYERS, volume, pitch);
        }
    }

    /**
     * Sends one type 9 burst per dragon at its formation spot at progress 0.15, lowered by 0.65,
     * facing the caster's flat look. The dragon index is passed in the slot where impacts pass the
     * direct-hit flag.
     */
    private static void spawnFormationAccent(ServerWorld world, LivingEntity shooter) {
        Vector3d look = getPlanarLook(shooter);
        for (int dragonIndex = 0; dragonIndex < VOLLEY_COUNT; dragonIndex++) {
            Vector3d origin = getDragonFormationPosition(shooter, dragonIndex, 0.15F);
            // For dragon 0 the burst sits 1.75 behind the caster, 2.80 - 0.85 + 0.15 * 0.85 - 0.65
            // ≈ 1.43 above the base height.
            JutsuVisualBurstNetwork.send(world, 9, origin.func_72441_c(0.0D, -0.65D, 0.0D), look,
                    1.0F, dragonIndex, world.field_73012_v.nextInt(), 64.0D);
        }
    }

    /**
     * Same layout as spawnFormationAccent, but each burst is sent only to the given viewer, with
     * no distance argument.
     */
    private static void spawnPrivateFormationAccent(ServerWorld world, LivingEntity shooter, ServerPlayerEntity viewer) {
        Vector3d look = getPlanarLook(shooter);
        for (int dragonIndex = 0; dragonIndex < VOLLEY_COUNT; dragonIndex++) {
            Vector3d origin = getDragonFormationPosition(shooter, dragonIndex, 0.15F);
            JutsuVisualBurstNetwork.sendTo(viewer, 9, origin.func_72441_c(0.0D, -0.65D, 0.0D), look,
                    1.0F, dragonIndex, world.field_73012_v.nextInt());
        }
    }

    /**
     * Uses the same private/public routing as spawnImpact. A private source with no viewer plays
     * nothing; only non-private sources reach the world-wide sound.
     */
    public static void playProjectileReleaseSound(World world,
                                                  Entity source,
                                                  double x,
                                                  double y,
                                                  double z,
                                                  float volume,
                                                  float pitch) {
        boolean nightEffect = ClanMissionSystem.isItachiNightPrivateSource(source);
        ServerPlayerEntity privateViewer = nightEffect
                ? ClanMissionSystem.getItachiNightPrivateViewerForSource(source)
                : ClanMissionSystem.getSeveringSaiPrivateViewer(source);
        if (ClanMissionSystem.isSeveringSaiJutsuEntity(source) || nightEffect) {
            if (privateViewer != null) {
                sendPrivateSound(privateViewer, x, y, z, volume, pitch);
            }
            return;
        }
        if (world != null) {
            world.func_184148_a(null, x, y, z, SoundEvents.field_187806_ee,
                    SoundCategory.PLAYERS, volume, pitch);
        }
    }

    /**
     * Builds the sound packet for one viewer alone, so nearby players do not hear private effects;
     * a null viewer is ignored.
     */
    private static void sendPrivateSound(ServerPlayerEntity viewer,
                                         double x,
                                         double y,
                                         double z,
                                         float volume,
                                         float pitch) {
        if (viewer != null) {
            viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
                    SoundEvents.field_187806_ee, SoundCategory.PLAYERS, x, y, z, volume, pitch));
        }
    }

    /**
     * Builds a random velocity inside a cone around direction tilted up by upwardBias. Side and
     * cross are two perpendicular axes across the cone, and speed ranges from minSpeed to minSpeed
     * + speedJitter.
     */
    private static Vector3d waterSprayVelocity(Random random,
                                               Vector3d direction,
                                               double minSpeed,
                                               double speedJitter,
                                               double coneRadius,
                                               double upwardBias) {
        Vector3d base = safeNormalize(direction.func_72441_c(0.0D, upwardBias, 0.0D), new Vector3d(0.0D, 1.0D, 0.0D));
        Vector3d side = right(base);
        Vector3d cross = safeNormalize(side.func_72431_c(base), new Vector3d(0.0D, 0.0D, 1.0D));
        double angle = random.nextDouble() * TWO_PI;
        // The square root of a uniform value spreads points evenly over the cone's disk instead of
        // bunching them near the centre.
        double radius = Math.sqrt(random.nextDouble()) * coneRadius;
        Vector3d scatter = side.func_186678_a(Math.cos(angle) * radius).func_178787_e(cross.func_186678_a(Math.sin(angle) * radius));
        // If the scatter cancels the base out, the fallback keeps the unscattered direction so the
        // speed is never applied to a zero vector.
        return safeNormalize(base.func_178787_e(scatter), base).func_186678_a(minSpeed + random.nextDouble() * speedJitter);
    }

    /**
     * Offsets along the velocity by up to radius, adds horizontal jitter of ±0.225 * radius on x
     * and z, and a lift of up to upward.
     */
    private static Vector3d impactParticleOffset(Random random, Vector3d velocity, double radius, double upward) {
        Vector3d direction = safeNormalize(velocity, new Vector3d(0.0D, 1.0D, 0.0D));
        return direction.func_186678_a(random.nextDouble() * radius)
                .func_72441_c((random.nextDouble() - 0.5D) * radius * 0.45D,
                        random.nextDouble() * upward,
                        (random.nextDouble() - 0.5D) * radius * 0.45D);
    }

    /**
     * Never returns a zero vector. A null or near-zero value falls back to the normalised
     * fallback, and if that is also unusable, to +Z.
     */
    public static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
        if (value == null || value.func_189985_c() < 1.0E-6D) {
            return fallback == null || fallback.func_189985_c() < 1.0E-6D
                    ? new Vector3d(0.0D, 0.0D, 1.0D)
                    : fallback.func_72432_b();
        }
        return value.func_72432_b();
    }

    /**
     * Rotating the horizontal part (x, z) to (-z, x) gives a level vector at right angles to dir.
     * For a vertical dir that is zero, so +X is used.
     */
    public static Vector3d right(Vector3d dir) {
        return safeNormalize(new Vector3d(-dir.field_72449_c, 0.0D, dir.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
    }

    /**
     * Validates rather than wraps: any index outside 0 to VOLLEY_COUNT - 1 throws, and valid
     * indices come back unchanged.
     */
    public static int normalizeDragonIndex(int dragonIndex) {
        if (dragonIndex < 0 || dragonIndex >= VOLLEY_COUNT) {
            throw new IllegalArgumentException("Invalid Water Dragon volley index: " + dragonIndex);
        }
        return dragonIndex;
    }

    public static int getVolleyFormationDelay(int dragonIndex) {
        return normalizeDragonIndex(dragonIndex) * VOLLEY_DELAY_TICKS;
    }

    /**
     * These three getters read the formation tables through normalizeDragonIndex, so a bad index
     * throws IllegalArgumentException instead of an array index error.
     */
    public static double getFormationForwardOffset(int dragonIndex) {
        return FORMATION_FORWARD_OFFSETS[normalizeDragonIndex(dragonIndex)];
    }

    public static double getFormationSideOffset(int dragonIndex) {
        return FORMATION_SIDE_OFFSETS[normalizeDragonIndex(dragonIndex)];
    }

    public static double getFormationHeightOffset(int dragonIndex) {
        return FORMATION_HEIGHT_OFFSETS[normalizeDragonIndex(dragonIndex)];
    }

    /**
     * A null caster faces +Z. Looking straight up or down flattens to zero, in which case the
     * unflattened look is used instead.
     */
    public static Vector3d getPlanarLook(LivingEntity caster) {
        Vector3d look = caster == null ? new Vector3d(0.0D, 0.0D, 1.0D) : caster.func_70040_Z();
        Vector3d planar = new Vector3d(look.field_72450_a, 0.0D, look.field_72449_c);
        return safeNormalize(planar, safeNormalize(look, new Vector3d(0.0D, 0.0D, 1.0D)));
    }

    /**
     * Returns the origin for a null caster. Otherwise it places a dragon relative to the caster's
     * flat facing, rising by 0.85 as formationProgress, clamped to 0 to 1, goes from 0 to 1.
     */
    public static Vector3d getDragonFormationPosition(Entity caster, int dragonIndex, float formationProgress) {
        if (caster == null) {
            return new Vector3d(0.0D, 0.0D, 0.0D);
        }

        int index = normalizeDragonIndex(dragonIndex);
        LivingEntity living = caster instanceof LivingEntity ? (LivingEntity) caster : null;
        Vector3d forward = living == null
                ? new Vector3d(0.0D, 0.0D, 1.0D)
                : getPlanarLook(living);
        Vector3d side = right(forward);
        // A living caster is measured from func_226280_cw_, the same height the cast sound uses.
        // Any other entity uses func_226278_cu_ plus 0.72 of func_213302_cg.
        double baseY = living == null
                ? caster.func_226278_cu_() + caster.func_213302_cg() * 0.72D
                : living.func_226280_cw_();
        double progress = MathHelper.func_151237_a(formationProgress, 0.0D, 1.0D);
        // At progress 0 dragon 1 sits 1.70 up and at 1 it sits 2.55 up. Dragon 0 always stays 0.25
        // higher than the side dragons.
        double rise = getFormationHeightOffset(index) - 0.85D + progress * 0.85D;
        return new Vector3d(caster.func_226277_ct_(), baseY + rise, caster.func_226281_cx_())
                .func_178787_e(forward.func_186678_a(getFormationForwardOffset(index)))
                .func_178787_e(side.func_186678_a(getFormationSideOffset(index)));
    }
}
