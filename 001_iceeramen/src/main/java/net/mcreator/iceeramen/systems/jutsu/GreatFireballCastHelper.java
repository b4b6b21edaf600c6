/*
 * Casts the Great Fireball for players and NPCs and resolves what happens when the projectile
 * lands. A player cast spends chakra, spawns a configured fireball projectile, starts the
 * cooldown, plays a launch sound and sends a mouth-ignition burst. An NPC cast skips chakra and
 * cooldown and aims at a target instead. On an entity or block hit, the impact methods first
 * resolve a live owner, then burn, knock back and area-damage nearby living entities, and finally
 * spawn impact visuals and sounds. Those visuals go either to one private viewer for special
 * mission scenes or to everyone nearby.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.mcreator.iceeramen.entity.FireStyleVfxEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Server-side casting and impact handling for the Great Fireball jutsu.
 */
public final class GreatFireballCastHelper {
    /**
     * Passed with the cast label to JutsuCastContext.require when a player cast is validated.
     */
    public static final String REQUIREMENT_ID = "fire_great_fireball";
    public static final double CHAKRA_COST = 55.0D;
    public static final int COOLDOWN_TICKS = 100;

    /**
     * Stored as the projectile's base damage. Area hits use AOE_DAMAGE instead, scaled down by
     * distance.
     */
    public static final float DIRECT_DAMAGE = 10.0F;
    public static final float AOE_DAMAGE = 7.0F;
    public static final double IMPACT_AOE_RADIUS = 5.0D;
    public static final double BLOCK_AOE_RADIUS = 5.0D;
    /**
     * Seconds of fire given to the direct target and to each area target that passes the checks.
     */
    public static final int BURN_SECONDS = 6;
    /**
     * Horizontal push at full falloff. applyExplosionKnockback multiplies it by a factor between
     * IMPACT_KNOCKBACK_MIN_FALLOFF and 1.
     */
    public static final double IMPACT_KNOCKBACK = 0.90D;
    public static final double IMPACT_KNOCKBACK_MIN_FALLOFF = 0.35D;
    public static final double IMPACT_KNOCKBACK_UPWARD = 0.18D;
    public static final int IMPACT_VFX_DURATION = 26;
    public static final int CHARGE_TICKS = 12;
    public static final int MAX_LIFE_TICKS = 44;
    public static final float PROJECTILE_SPEED = 1.35F;
    public static final float ORB_RADIUS = 1.45F;
    public static final float CORE_RADIUS = 0.62F;
    public static final float OUTER_GLOW_RADIUS = 2.05F;
    public static final float STREAM_LENGTH = 2.4F;
    public static final double CHARGE_FORWARD_OFFSET = 1.05D;
    public static final double RELEASE_FORWARD_OFFSET = 1.75D;

    /**
     * Radius for both area damage and knockback falloff on entity hits. Block hits use
     * BLOCK_AOE_RADIUS for the area pass.
     */
    private static final double ENTITY_AOE_RADIUS = 5.0D;
    /**
     * Fallback directions for safeNormalize: straight up for impact spray, and +Z for look and
     * knockback vectors.
     */
    private static final Vector3d UP = new Vector3d(0.0D, 1.0D, 0.0D);
    private static final Vector3d FORWARD = new Vector3d(0.0D, 0.0D, 1.0D);

    private GreatFireballCastHelper() {
    }

    /**
     * Returns false without spawning anything or starting the cooldown when the chakra can't be
     * spent. Otherwise it fires with a random visual seed, no extra knockback, no target and no
     * inaccuracy. The world is cast to ServerWorld for the mouth burst, so this must run on the
     * server.
     */
    public static boolean cast(JutsuCastContext context) {
        JutsuCastContext checked = JutsuCastContext.require(context,
                "Great Fireball cast", REQUIREMENT_ID);
        ServerPlayerEntity player = checked.getPlayer();
        if (!checked.spendChakra(CHAKRA_COST))
            return false;

        spawnProjectile(player.field_70170_p, player, player.func_70681_au().nextInt(),
                PROJECTILE_SPEED, DIRECT_DAMAGE, 0);
        checked.setCooldown(COOLDOWN_TICKS);
        // Passing null as the excluded player means the caster hears the launch sound too. Its
        // pitch ranges from 0.78 to 0.96.
        player.field_70170_p.func_184148_a(null, player.func_226277_ct_(), player.func_226280_cw_(),
                player.func_226281_cx_(), SoundEvents.field_187616_bj,
                SoundCategory.PLAYERS, 0.95F,
                0.78F + player.func_70681_au().nextFloat() * 0.18F);
        spawnMouthIgnition((ServerWorld) player.field_70170_p, player);
        return true;
    }

    /**
     * Untargeted overload with zero inaccuracy, as used by player casts.
     */
    public static GreatFireballProjectiles.GreatFireballProjectile spawnProjectile(
            World world, LivingEntity shooter, int visualSeed, float speed,
            float damage, int knockback) {
        return spawnProjectile(world, shooter, null, visualSeed, speed,
                damage, knockback, 0.0F);
    }

    /**
     * Builds the projectile, applies the shared configuration, then lets it prepare its charge
     * toward the target (which may be null). Only after that is it added to the world and returned
     * to the caller.
     */
    public static GreatFireballProjectiles.GreatFireballProjectile spawnProjectile(
            World world, LivingEntity shooter, LivingEntity target,
            int visualSeed, float speed, float damage, int knockback,
            float inaccuracy) {
        GreatFireballProjectiles.GreatFireballProjectile projectile =
                new GreatFireballProjectiles.GreatFireballProjectile(
                        GreatFireballProjectiles.GREAT_FIREBALL, shooter,
                        world);
        configureProjectile(projectile, shooter, visualSeed, damage, knockback);
        projectile.prepareGreatFireballCharge(shooter, target, speed,
                inaccuracy);
        world.func_217376_c(projectile);
        return projectile;
    }

    /**
     * Returns false on a client world, or when the NPC, the target or the world is missing. The
     * fireball is aimed at the target with 6.0 inaccuracy, and no chakra or cooldown applies.
     */
    public static boolean castNpc(LivingEntity npc, LivingEntity target) {
        if (npc == null || target == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K)
            return false;
        spawnProjectile(npc.field_70170_p, npc, target, npc.func_70681_au().nextInt(),
                PROJECTILE_SPEED, DIRECT_DAMAGE, 0, 6.0F);

        // A private viewer gets the launch sound as a packet sent only to them. A private source
        // without a viewer plays no sound, and any other NPC plays it to the world. Pitch ranges
        // from 0.85 to 1.05.
        ServerPlayerEntity privateViewer =
                ClanMissionSystem.getItachiNightPrivateViewerForSource(npc);
        float pitch = 0.85F + npc.func_70681_au().nextFloat() * 0.20F;
        if (privateViewer != null) {
            privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
                    SoundEvents.field_187616_bj, SoundCategory.PLAYERS,
                    npc.func_226277_ct_(), npc.func_226280_cw_(), npc.func_226281_cx_(), 0.90F,
                    pitch));
        } else if (!ClanMissionSystem.isItachiNightPrivateSource(npc)) {
            npc.field_70170_p.func_184148_a(null, npc.func_226277_ct_(), npc.func_226280_cw_(), npc.func_226281_cx_(),
                    SoundEvents.field_187616_bj, SoundCategory.PLAYERS,
                    0.90F, pitch);
        }
        return true;
    }

    /**
     * Sets the shooter as owner and stores damage and knockback. It makes the projectile silent,
     * non-critical and free of gravity, forbids pickup, and records the visual seed.
     */
    public static void configureProjectile(
            GreatFireballProjectiles.GreatFireballProjectile projectile,
            net.minecraft.entity.Entity shooter, int visualSeed, float damage,
            int knockback) {
        projectile.func_212361_a(shooter);
        projectile.func_70239_b(damage);
        projectile.func_70240_a(knockback);
        projectile.func_174810_b(true);
        projectile.func_70243_d(false);
        projectile.func_189654_d(true);
        projectile.field_70251_a =
                AbstractArrowEntity.PickupStatus.DISALLOWED;
        projectile.setGreatFireballVisual(visualSeed);
    }

    public static void applyEntityImpact(World world, double x, double y,
            double z, Entity owner, Entity directTarget,
            Vector3d impactDirection) {
        applyEntityImpact(world, x, y, z, owner, directTarget,
                impactDirection, null);
    }

    /**
     * Does nothing if no live owner is found. A living direct target that the owner may affect is
     * tagged for fire credit, set burning and knocked back. A non-living direct target is only set
     * burning, with no affect check. The area pass leaves out the direct target, so it takes no
     * area damage here. Visuals use full scale 1.0.
     */
    public static void applyEntityImpact(World world, double x, double y,
            double z, Entity owner, Entity directTarget,
            Vector3d impactDirection, Entity spawnSource) {
        Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
        if (liveOwner == null)
            return;
        if (directTarget != null) {
            if (directTarget instanceof LivingEntity) {
                LivingEntity living = (LivingEntity) directTarget;
                if (ClanMissionSystem.canAffect(liveOwner, living)) {
                    JutsuNaturalDamageTracker.tagFire(living, liveOwner,
                            "iceeramen_great_fireball");
                    directTarget.func_70015_d(BURN_SECONDS);
                    applyExplosionKnockback(living, x, y, z,
                            ENTITY_AOE_RADIUS);
                }
            } else {
                directTarget.func_70015_d(BURN_SECONDS);
            }
        }
        applyAreaDamage(world, x, y, z, liveOwner, directTarget,
                ENTITY_AOE_RADIUS);
        spawnImpact(world, x, y, z, impactDirection, 1.0F, liveOwner,
                spawnSource);
    }

    public static void applyBlockImpact(World world, double x, double y,
            double z, Entity owner, Vector3d impactDirection) {
        applyBlockImpact(world, x, y, z, owner, impactDirection, null);
    }

    /**
     * A block hit has no direct target, so only the area pass runs, with BLOCK_AOE_RADIUS. Visuals
     * are drawn at 0.88 scale, which also lowers sound volume.
     */
    public static void applyBlockImpact(World world, double x, double y,
            double z, Entity owner, Vector3d impactDirection,
            Entity spawnSource) {
        Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
        if (liveOwner == null)
            return;
        applyAreaDamage(world, x, y, z, liveOwner, null, BLOCK_AOE_RADIUS);
        spawnImpact(world, x, y, z, impactDirection, 0.88F, liveOwner,
                spawnSource);
    }

    /**
     * Runs on the server only. A cube around the impact gathers living, non-spectator entities
     * other than the owner and the direct target. The squared-distance check below then trims the
     * cube's corners, so only the sphere counts.
     */
    private static void applyAreaDamage(World world, double x, double y,
            double z, Entity owner, Entity directTarget, double radius) {
        if (world == null || world.field_72995_K)
            return;
        DamageSource source = fireDamage(owner);
        AxisAlignedBB bounds = new AxisAlignedBB(x - radius, y - radius,
                z - radius, x + radius, y + radius, z + radius);
        List<LivingEntity> targets = world.func_175647_a(
                LivingEntity.class, bounds,
                candidate -> candidate != owner && candidate != directTarget
                        && candidate.func_70089_S()
                        && !candidate.func_175149_v());
        for (LivingEntity target : targets) {
            double distanceSq = target.func_70092_e(x, y, z);
            if (distanceSq > radius * radius)
                continue;
            if (!ClanMissionSystem.canAffect(owner, target))
                continue;
            // Damage falls linearly from full at the center to 0.55 at the edge. At 2.5 blocks
            // inside a 5-block radius, falloff = 1 - 0.5 * 0.45 = 0.775, so the target takes 7 *
            // 0.775 = 5.425 damage.
            float falloff = (float) Math.max(0.45D,
                    1.0D - (Math.sqrt(distanceSq) / radius) * 0.45D);
            target.func_70097_a(source, AOE_DAMAGE * falloff);
            // Each damaged target is tagged for fire attribution, set burning and pushed away from
            // the impact.
            JutsuNaturalDamageTracker.tagFire(target, owner,
                    "iceeramen_great_fireball");
            target.func_70015_d(BURN_SECONDS);
            applyExplosionKnockback(target, x, y, z, radius);
        }
    }

    /**
     * Owner and spawn source are both passed as null, so the hunt-actor branch cannot match.
     */
    public static void spawnImpact(World world, double x, double y, double z,
            Vector3d impactDirection, float scale) {
        spawnImpact(world, x, y, z, impactDirection, scale, null, null);
    }

    /**
     * Runs on the server only. The VFX entity and its seed are created first and shared by
     * whichever branch runs, so the entity and the burst use the same seed. Private night-scene
     * sources and hunt or fated-brothers actors send everything to one viewer and return. Any
     * other case takes the public default path.
     */
    private static void spawnImpact(World world, double x, double y, double z,
            Vector3d impactDirection, float scale, Entity owner,
            Entity spawnSource) {
        if (!(world instanceof ServerWorld))
            return;
        ServerWorld serverWorld = (ServerWorld) world;
        Random random = serverWorld.field_73012_v;
        // A missing or near-zero direction falls back to straight up.
        Vector3d sprayDirection = safeNormalize(impactDirection, UP);
        int impactSeed = random.nextInt();

        // Impact VFX entity aimed along the spray direction.
        FireStyleVfxEntity.CustomEntity vfx =
                FireStyleVfxEntity.create(serverWorld, 0,
                        new Vector3d(x, y, z),
                        new Vector3d(x + sprayDirection.field_72450_a, y
                                + sprayDirection.field_72448_b, z + sprayDirection.field_72449_c),
                        5.0F, IMPACT_VFX_DURATION, impactSeed);
        // Private Itachi night scenes are shown only to their viewer.
        if (ClanMissionSystem.isItachiNightPrivateSource(spawnSource)) {
            ServerPlayerEntity privateViewer =
                    ClanMissionSystem.getItachiNightPrivateViewerForSource(
                            spawnSource);
            // Without a viewer the VFX entity is never added, so nothing is shown or heard.
            if (privateViewer == null) {
                return;
            }
            // The burst and sounds are sent only if the metadata copy succeeds and the world
            // accepts the entity. Otherwise the impact stays unseen.
            if (ClanMissionSystem.inheritItachiNightJutsuMetadata(vfx,
                    spawnSource) && serverWorld.func_217376_c(vfx)) {
                // Burst kind 6: fireball impact.
                JutsuVisualBurstNetwork.sendTo(privateViewer,
                        6,
                        new Vector3d(x, y, z), sprayDirection, scale, 0,
                        impactSeed);
                privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
                        SoundEvents.field_187539_bB,
                        SoundCategory.PLAYERS, x, y, z, 0.86F * scale,
                        1.02F + random.nextFloat() * 0.12F));
                privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
                        SoundEvents.field_187616_bj,
                        SoundCategory.PLAYERS, x, y + 0.5D, z, 0.72F * scale,
                        0.72F + random.nextFloat() * 0.18F));
            }
            return;
        }
        if (owner instanceof ShinobiNpcEntity.CustomEntity
                && (ClanMissionSystem.isHuntForItachiActor(
                        (ShinobiNpcEntity.CustomEntity) owner)
                        || ClanMissionSystem.isFatedBrothersActor(
                                (ShinobiNpcEntity.CustomEntity) owner))) {
            ServerPlayerEntity privateViewer =
                    ClanMissionSystem.getHuntPrivateViewer(owner);
            // No attempt id is looked up without a viewer. Any missing piece, or a failed
            // registration, leaves the impact unshown.
            UUID attemptId = privateViewer == null ? null
                    : ClanMissionSystem.getHuntJutsuAttemptId(
                            (ShinobiNpcEntity.CustomEntity) owner,
                            privateViewer);
            // Hunt actors' impacts are shown only to the private viewer.
            if (privateViewer != null && attemptId != null
                    && ClanMissionSystem.registerHuntJutsuEntity(
                            (ShinobiNpcEntity.CustomEntity) owner,
                            privateViewer, vfx, attemptId)) {
                // Registration happens before the add, so a rejected add must unregister the VFX.
                // Otherwise the mission system would keep tracking an entity that never entered
                // the world.
                if (!serverWorld.func_217376_c(vfx)) {
                    ClanMissionSystem.unregisterHuntJutsuEntity(vfx);
                } else {
                    JutsuVisualBurstNetwork.sendTo(privateViewer,
                            6,
                            new Vector3d(x, y, z), sprayDirection, scale, 0,
                            impactSeed);
                    privateViewer.field_71135_a.func_147359_a(
                            new SPlaySoundEffectPacket(
                                    SoundEvents.field_187539_bB,
                                    SoundCategory.PLAYERS, x, y, z,
                                    0.86F * scale,
                                    1.02F + random.nextFloat() * 0.12F));
                    privateViewer.field_71135_a.func_147359_a(
                            new SPlaySoundEffectPacket(
                                    SoundEvents.field_187616_bj,
                                    SoundCategory.PLAYERS, x, y + 0.5D, z,
                                    0.72F * scale,
                                    0.72F + random.nextFloat() * 0.18F));
                }
            }
            return;
        }
        // Default path: the VFX entity is added for everyone, and the burst is sent with 96.0 as
        // its range argument.
        serverWorld.func_217376_c(vfx);
        JutsuVisualBurstNetwork.send(serverWorld,
                6,
                new Vector3d(x, y, z), sprayDirection, scale, 0,
                impactSeed, 96.0D);

        // Two layered sounds play: one at the impact point at 0.86 × scale volume, and one half a
        // block higher at 0.72 × scale. With the block-hit scale of 0.88, those volumes become
        // about 0.76 and 0.63.
        serverWorld.func_184148_a(null, x, y, z, SoundEvents.field_187539_bB,
                SoundCategory.PLAYERS, 0.86F * scale,
                1.02F + random.nextFloat() * 0.12F);
        serverWorld.func_184148_a(null, x, y + 0.5D, z,
                SoundEvents.field_187616_bj, SoundCategory.PLAYERS,
                0.72F * scale, 0.72F + random.nextFloat() * 0.18F);
    }

    /**
     * Pushes the target horizontally away from the impact, plus a small upward lift. At 2.5 blocks
     * inside radius 5, falloff is 0.5, giving horizontal speed 0.45 and upward 0.09. At 4.5 blocks
     * the falloff of 0.1 is raised to 0.35, giving 0.315 and 0.063.
     */
    private static void applyExplosionKnockback(LivingEntity target, double x,
            double y, double z, double radius) {
        Vector3d away = target.func_213303_ch().func_178788_d(new Vector3d(x, y, z));
        away = new Vector3d(away.field_72450_a, 0.0D, away.field_72449_c);
        if (away.func_189985_c() < 1.0E-6D) {
            away = new Vector3d(target.func_226277_ct_() - x, 0.0D,
                    target.func_226281_cx_() - z);
        }
        double distance = Math.sqrt(Math.max(0.0D,
                target.func_70092_e(x, y, z)));
        double falloff = Math.max(IMPACT_KNOCKBACK_MIN_FALLOFF,
                1.0D - distance / Math.max(0.1D, radius));
        // A target straight above or at the impact point has no horizontal direction, so
        // safeNormalize pushes it along +Z.
        Vector3d push = safeNormalize(away, FORWARD)
                .func_186678_a(IMPACT_KNOCKBACK * falloff);
        target.func_70024_g(push.field_72450_a, IMPACT_KNOCKBACK_UPWARD * falloff, push.field_72449_c);
        // Flags the velocity change so the new motion reaches clients.
        target.field_70133_I = true;
    }

    /**
     * Sends burst kind 7 with 64.0 as its range argument. The burst point is 0.70 blocks ahead of
     * the eyes along the look direction (X and Z only) and 0.12 below eye height.
     */
    private static void spawnMouthIgnition(ServerWorld world,
            LivingEntity shooter) {
        Vector3d look = safeNormalize(shooter.func_70040_Z(), FORWARD);
        double x = shooter.func_226277_ct_() + look.field_72450_a * 0.70D;
        double y = shooter.func_226280_cw_() - 0.12D;
        double z = shooter.func_226281_cx_() + look.field_72449_c * 0.70D;
        // Burst kind 7: mouth ignition.
        JutsuVisualBurstNetwork.send(world,
                7, new Vector3d(x, y,
                        z), look, 1.0F, 0, world.field_73012_v.nextInt(),
                64.0D);
    }

    private static DamageSource fireDamage(Entity owner) {
        return ElementalJutsuDamage.greatFireball(owner);
    }

    /**
     * Returns the value normalized when its squared length is at least 1.0E-6. Otherwise it
     * returns the normalized fallback, or +Z when the fallback is also null or near zero.
     */
    private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
        if (value == null || value.func_189985_c() < 1.0E-6D)
            return fallback != null && !(fallback.func_189985_c() < 1.0E-6D)
                    ? fallback.func_72432_b() : FORWARD;
        return value.func_72432_b();
    }
}
