/*
 * Handles server-side casting for a set of Kaguya jutsu and the entities those casts create. Each
 * cast method first checks its JutsuCastContext through JutsuCastContext.require. It then spends
 * the requirement's chakra cost, spawns a channel or projectiles, and for the three projectile
 * jutsu sets the requirement's cooldown. A player's active finger-bullet channel is tracked by
 * storing its entity id in the player's persistent data under ACTIVE_BONE_SPIKES_KEY; getActive,
 * setActive, clearFingerBullets and cancelBoneSpikes read, write and clear that one key. The three
 * projectile kinds share the same spawn, aim-at-target, configure, validate and tick steps, and
 * Rabbit Hair Needle fires as a burst run by JutsuTaskScheduler.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class KaguyaJutsuCastHelper {
    /**
     * Requirement ids passed to JutsuCastContext.require, to BoneSpikeChannelEntity.configureFixed
     * and to KaguyaJutsuModeSystem.toggleMode; casts read chakra cost and cooldown from the
     * requirement these ids select.
     */
    public static final String FINGER_BULLETS_REQUIREMENT_ID = "kaguya_finger_bullets";
    public static final String BONE_ARMOR_REQUIREMENT_ID = "kaguya_bone_armor";
    public static final String BONE_ARMOR_CURSE_MARK_REQUIREMENT_ID = "kaguya_bone_armor_curse_mark";
    public static final String ASH_KILLING_BONE_REQUIREMENT_ID = "kaguya_otsutsuki_ash_killing_bone";
    public static final String YOMOTSU_HIRASAKA_REQUIREMENT_ID = "kaguya_otsutsuki_yomotsu_hirasaka";
    public static final String RABBIT_HAIR_NEEDLE_REQUIREMENT_ID = "kaguya_otsutsuki_rabbit_hair_needle";
    public static final double ASH_KILLING_BONE_DEFAULT_COST = 500.0D;
    public static final int ASH_KILLING_BONE_DEFAULT_COOLDOWN_TICKS = 200;
    public static final float ASH_KILLING_BONE_PROJECTILE_SPEED = 2.0F;
    /**
     * Damage dealt at impact by applyAshKillingBoneImpact through
     * ShinobiDamageFeedbackAttribution, not by the projectile itself, which castAshKillingBone
     * spawns with 0.0 damage.
     */
    public static final float ASH_KILLING_BONE_DAMAGE = 5.0F;
    /**
     * Bleed duration and amplifier handed to KaguyaBleedStatusSystem.apply, only after an Ash
     * Killing Bone hit reports that damage landed.
     */
    public static final int ASH_KILLING_BONE_BLEED_TICKS = 180;
    public static final int ASH_KILLING_BONE_BLEED_AMPLIFIER = 3;
    /**
     * Server-side age limit: the tick method calls func_70106_y once field_70173_aa reaches this
     * value, so 200 or more ends the projectile.
     */
    public static final int ASH_KILLING_BONE_MAX_LIFE_TICKS = 200;
    public static final int ASH_KILLING_BONE_PARTICLE_COUNT = 160;
    public static final double YOMOTSU_HIRASAKA_DEFAULT_COST = 100.0D;
    public static final int YOMOTSU_HIRASAKA_DEFAULT_COOLDOWN_TICKS = 200;
    public static final float YOMOTSU_HIRASAKA_PROJECTILE_SPEED = 2.0F;
    public static final float YOMOTSU_HIRASAKA_PROJECTILE_DAMAGE = 5.0F;
    public static final int YOMOTSU_HIRASAKA_PROJECTILE_KNOCKBACK = 5;
    public static final int YOMOTSU_HIRASAKA_MAX_LIFE_TICKS = 200;
    public static final double RABBIT_HAIR_NEEDLE_DEFAULT_COST = 30.0D;
    public static final int RABBIT_HAIR_NEEDLE_DEFAULT_COOLDOWN_TICKS = 200;
    /**
     * Total needles per burst: one fired at once in start, then one per scheduled run until
     * shotsFired reaches 25.
     */
    public static final int RABBIT_HAIR_NEEDLE_SHOT_COUNT = 25;
    public static final int RABBIT_HAIR_NEEDLE_SHOT_INTERVAL_TICKS = 1;
    public static final float RABBIT_HAIR_NEEDLE_PROJECTILE_SPEED = 1.0F;
    /**
     * Spread passed as the last func_70186_c argument for every burst needle, much wider than the
     * 12.0 used by the aim-at-target spawns.
     */
    public static final float RABBIT_HAIR_NEEDLE_PROJECTILE_INACCURACY = 30.0F;
    public static final float RABBIT_HAIR_NEEDLE_PROJECTILE_DAMAGE = 5.0F;
    public static final int RABBIT_HAIR_NEEDLE_PROJECTILE_KNOCKBACK = 1;
    public static final int RABBIT_HAIR_NEEDLE_MAX_LIFE_TICKS = 200;
    /**
     * Persistent-data key holding the entity id of the player's current finger-bullet channel; an
     * absent key means no channel is recorded.
     */
    private static final String ACTIVE_BONE_SPIKES_KEY = "iceeramen_active_kaguya_bone_spikes";
    /**
     * Type argument for func_150297_b in getStoredActiveEntityId; a stored value that fails this
     * check makes the lookup throw.
     */
    private static final int TAG_ANY_NUMERIC = 99;

    /**
     * Static-only holder; the private constructor stops instances.
     */
    private KaguyaJutsuCastHelper() {
    }

    /**
     * Refuses with false, without spending chakra, while a live channel is recorded for this
     * player. Otherwise it spends chakra, spawns a channel configured with the player, cast slot
     * and requirement id, and records that channel's id. No cooldown is set here, unlike the
     * projectile casts.
     */
    public static boolean startFingerBullets(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Kaguya Bone Spikes cast", "kaguya_finger_bullets");
        ServerPlayerEntity player = castContext.getPlayer();
        // hasActive goes through getActive, which also removes a stale key, so a channel that has
        // died frees the player to cast again.
        if (hasActive(player)) {
            return false;
        } else if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
            return false;
        } else {
            KaguyaJutsuEntities.BoneSpikeChannelEntity channel =
                    new KaguyaJutsuEntities.BoneSpikeChannelEntity(KaguyaJutsuEntities.BONE_SPIKE_CHANNEL, player.field_70170_p);
            channel.configure(player, castContext.getSlot(), castContext.getRequirement().getId());
            player.field_70170_p.func_217376_c(channel);
            // Recording the id is what lets stopFingerBullets and a later startFingerBullets find
            // this channel again.
            setActive(player, channel);
            return true;
        }
    }

    /**
     * Asks the recorded channel to stop through requestStop; returns false when no live channel is
     * recorded.
     */
    public static boolean stopFingerBullets(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Kaguya Bone Spikes stop", "kaguya_finger_bullets");
        return stopFingerBullets(castContext.getPlayer());
    }

    /**
     * Both toggles return whatever KaguyaJutsuModeSystem.toggleMode reports for the given
     * requirement id.
     */
    public static boolean toggleBoneArmor(JutsuCastContext context) {
        return KaguyaJutsuModeSystem.toggleMode(context, BONE_ARMOR_REQUIREMENT_ID);
    }

    public static boolean toggleBoneArmorCurseMark(JutsuCastContext context) {
        return KaguyaJutsuModeSystem.toggleMode(context, BONE_ARMOR_CURSE_MARK_REQUIREMENT_ID);
    }

    /**
     * Spends chakra, fires one projectile along the player's func_70040_Z vector, plays a sound
     * and sets the cooldown. A failed chakra spend returns false before anything spawns or any
     * cooldown starts.
     */
    public static boolean castAshKillingBone(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Ash Killing Bone cast", ASH_KILLING_BONE_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
            return false;
        } else {
            // Projectile damage 0.0 and knockback 0 are passed on purpose; the 5.0 damage and
            // bleed come from applyAshKillingBoneImpact when the bone hits.
            spawnAshKillingBone(player.field_70170_p, player, player.func_70040_Z(), ASH_KILLING_BONE_PROJECTILE_SPEED, 0.0D, 0, 0.0F);
            // Pitch is 0.64 plus a random float scaled by 0.12, so it falls between 0.64 and 0.76.
            player.field_70170_p.func_184148_a((PlayerEntity) null, player.func_226277_ct_(), player.func_226280_cw_(),
                                               player.func_226281_cx_(), SoundEvents.field_187866_fi, SoundCategory.PLAYERS, 0.8F,
                                               0.64F + player.func_70681_au().nextFloat() * 0.12F);
            castContext.setCooldown(castContext.getRequirement().getCooldownTicks());
            return true;
        }
    }

    /**
     * Fires a projectile whose block impact moves its owner, shows portal particles above the
     * caster, plays a sound and sets the cooldown.
     */
    public static boolean castYomotsuHirasaka(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Yomotsu Hirasaka cast", YOMOTSU_HIRASAKA_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        // An anchored caster is refused before any chakra is spent, and the context's failure
        // message is suppressed for this case only; a chakra failure still reports normally.
        if (DeepForestEmergenceCastHelper.isCastingAnchored(player)) {
            castContext.suppressFailureMessage();
            return false;
        } else if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
            return false;
        } else {
            spawnYomotsuHirasaka(player.field_70170_p, player, player.func_70040_Z(), YOMOTSU_HIRASAKA_PROJECTILE_SPEED,
                                 YOMOTSU_HIRASAKA_PROJECTILE_DAMAGE, YOMOTSU_HIRASAKA_PROJECTILE_KNOCKBACK, 0.0F);
            // Particles sit 4.0 above the caster's func_226278_cu_ value, the same offset
            // applyYomotsuHirasakaBlockImpact uses at the landing point.
            spawnYomotsuPortalParticles((ServerWorld) player.field_70170_p, player.func_226277_ct_(), player.func_226278_cu_() + 4.0D,
                                        player.func_226281_cx_());
            player.field_70170_p.func_184148_a((PlayerEntity) null, player.func_226277_ct_(), player.func_226280_cw_(),
                                               player.func_226281_cx_(), SoundEvents.field_187812_eh, SoundCategory.PLAYERS, 0.38F, 1.45F);
            castContext.setCooldown(castContext.getRequirement().getCooldownTicks());
            return true;
        }
    }

    /**
     * Each cast builds a fresh burst object holding its own shot counter, so overlapping bursts do
     * not share state.
     */
    public static boolean castRabbitHairNeedle(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Rabbit Hair Needle cast", RABBIT_HAIR_NEEDLE_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
            return false;
        } else {
            // start fires the first needle at once and schedules the rest; the sound and cooldown
            // follow right away while the burst is still running.
            new RabbitHairNeedleBurst().start(player);
            player.field_70170_p.func_184148_a((PlayerEntity) null, player.func_226277_ct_(), player.func_226280_cw_(),
                                               player.func_226281_cx_(), SoundEvents.field_187866_fi, SoundCategory.PLAYERS, 0.7F, 1.35F);
            castContext.setCooldown(castContext.getRequirement().getCooldownTicks());
            return true;
        }
    }

    /**
     * Asks for a graceful stop and leaves the persistent key in place. The key goes away when
     * getActive later finds the entity gone, or when clearFingerBullets is called with this
     * channel.
     */
    public static boolean stopFingerBullets(ServerPlayerEntity player) {
        KaguyaJutsuEntities.BoneSpikeChannelEntity channel = getActive(player);
        if (channel == null) {
            return false;
        } else {
            channel.requestStop();
            return true;
        }
    }

    /**
     * Hard cancel: drops the player's record, then calls cancelImmediately on every loaded channel
     * and patch entity in the player's world that isOwnedBy reports as this player's.
     */
    public static void cancelBoneSpikes(ServerPlayerEntity player) {
        requireServerPlayer(player, "Kaguya Bone Spikes cancel");
        // The key is removed first, so the player counts as inactive even when no owned channel is
        // loaded.
        player.getPersistentData().func_82580_o(ACTIVE_BONE_SPIKES_KEY);
        // The filtered stream is copied into an array, so the cancelImmediately calls run after
        // the scan ends rather than while it is still walking the world's entities.
        Entity[] loaded = player.func_71121_q().getEntities()
                .filter(candidate -> candidate instanceof KaguyaJutsuEntities.BoneSpikeChannelEntity
                                     || candidate instanceof KaguyaJutsuEntities.BoneSpikePatchEntity)
                .toArray(Entity[]::new);
        for (Entity entity : loaded) {
            if (entity instanceof KaguyaJutsuEntities.BoneSpikeChannelEntity) {
                KaguyaJutsuEntities.BoneSpikeChannelEntity channel = (KaguyaJutsuEntities.BoneSpikeChannelEntity) entity;
                if (channel.isOwnedBy(player)) {
                    channel.cancelImmediately();
                }
            } else {
                KaguyaJutsuEntities.BoneSpikePatchEntity patch = (KaguyaJutsuEntities.BoneSpikePatchEntity) entity;
                if (patch.isOwnedBy(player)) {
                    patch.cancelImmediately();
                }
            }
        }
    }

    /**
     * Spawns a fixed channel at the target for any living caster. It spends no chakra and records
     * nothing in persistent data, so startFingerBullets' one-channel limit does not apply. Returns
     * false when the world, caster or target is null, or when the target fails func_70089_S.
     */
    public static boolean castBoneSpikesAtTarget(ServerWorld world, LivingEntity caster, LivingEntity target) {
        if (world != null && caster != null && target != null && target.func_70089_S()) {
            Vector3d center = target.func_213303_ch();
            // When snapToGround returns null, the channel is placed at the target's raw position
            // instead.
            Vector3d snapped = KaguyaJutsuEntities.snapToGround(world, center, 5, 10);
            KaguyaJutsuEntities.BoneSpikeChannelEntity channel =
                    new KaguyaJutsuEntities.BoneSpikeChannelEntity(KaguyaJutsuEntities.BONE_SPIKE_CHANNEL, world);
            channel.configureFixed(caster, snapped == null ? center : snapped, 26, true, FINGER_BULLETS_REQUIREMENT_ID);
            world.func_217376_c(channel);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Validates registration and a server world, resolves a usable direction and configures the
     * projectile. It then places the projectile 0.1 below the caster's func_226280_cw_ value and
     * launches it with the given speed and spread. Throws IllegalStateException for an
     * unregistered type and IllegalArgumentException for a null or non-server world or caster.
     */
    public static KaguyaProjectiles.AshKillingBoneProjectile spawnAshKillingBone(World world, LivingEntity caster, Vector3d direction,
                                                                                float speed, double projectileDamage, int knockback,
                                                                                float inaccuracy) {
        validateAshKillingBoneCast(world, caster);
        // safeNormalize receives the caster's own func_70040_Z vector as the fallback for a
        // direction it cannot normalise.
        Vector3d safeDirection = KaguyaJutsuEntities.safeNormalize(direction, caster.func_70040_Z());
        KaguyaProjectiles.AshKillingBoneProjectile projectile =
                new KaguyaProjectiles.AshKillingBoneProjectile(validateAshKillingBoneRegistration(), caster, world);
        configureAshKillingBoneProjectile(projectile, caster, projectileDamage, knockback);
        projectile.func_70107_b(caster.func_226277_ct_(), caster.func_226280_cw_() - 0.1D, caster.func_226281_cx_());
        projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c, speed, inaccuracy);
        world.func_217376_c(projectile);
        return projectile;
    }

    /**
     * Aims at a target instead of along a direction, with damage 0.0 and knockback 0, because
     * impact damage is applied separately. Throws IllegalArgumentException on a null caster or
     * target, a null world, a world where field_72995_K is true, or a caster aiming at itself.
     */
    public static KaguyaProjectiles.AshKillingBoneProjectile spawnAshKillingBoneAtTarget(LivingEntity caster, LivingEntity target) {
        if (caster != null && target != null && caster.field_70170_p != null && !caster.field_70170_p.field_72995_K && caster != target) {
            KaguyaProjectiles.AshKillingBoneProjectile projectile =
                    new KaguyaProjectiles.AshKillingBoneProjectile(validateAshKillingBoneRegistration(), caster, caster.field_70170_p);
            configureAshKillingBoneProjectile(projectile, caster, 0.0D, 0);
            // Aim point is the target's func_226278_cu_ value plus its func_70047_e, minus 1.1.
            double targetY = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
            double deltaX = target.func_226277_ct_() - caster.func_226277_ct_();
            double deltaZ = target.func_226281_cx_() - caster.func_226281_cx_();
            // The vertical component gains 0.2 times the horizontal distance. Example: deltaX 6
            // and deltaZ 8 give a distance of 10, adding 2.0 upward. The projectile's Y is read as
            // it stands after construction, because no position call is made here.
            projectile.func_70186_c(deltaX, targetY - projectile.func_226278_cu_()
                                            + (double) MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2D, deltaZ,
                                    ASH_KILLING_BONE_PROJECTILE_SPEED, 12.0F);
            caster.field_70170_p.func_217376_c(projectile);
            return projectile;
        } else {
            throw new IllegalArgumentException("Ash Killing Bone target casts require a server caster and target.");
        }
    }

    /**
     * Same steps as spawnAshKillingBone, except damage and knockback are passed through to the
     * projectile instead of being left for an impact handler.
     */
    public static KaguyaProjectiles.YomotsuHirasakaProjectile spawnYomotsuHirasaka(World world, LivingEntity caster, Vector3d direction,
                                                                                   float speed, double damage, int knockback,
                                                                                   float inaccuracy) {
        validateYomotsuHirasakaCast(world, caster);
        Vector3d safeDirection = KaguyaJutsuEntities.safeNormalize(direction, caster.func_70040_Z());
        KaguyaProjectiles.YomotsuHirasakaProjectile projectile =
                new KaguyaProjectiles.YomotsuHirasakaProjectile(validateYomotsuHirasakaRegistration(), caster, world);
        configureYomotsuHirasakaProjectile(projectile, caster, damage, knockback);
        projectile.func_70107_b(caster.func_226277_ct_(), caster.func_226280_cw_() - 0.1D, caster.func_226281_cx_());
        projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c, speed, inaccuracy);
        world.func_217376_c(projectile);
        return projectile;
    }

    /**
     * Same aiming as spawnAshKillingBoneAtTarget, but the projectile carries
     * YOMOTSU_HIRASAKA_PROJECTILE_DAMAGE and the knockback of 5.
     */
    public static KaguyaProjectiles.YomotsuHirasakaProjectile spawnYomotsuHirasakaAtTarget(LivingEntity caster, LivingEntity target) {
        if (caster != null && target != null && caster.field_70170_p != null && !caster.field_70170_p.field_72995_K && caster != target) {
            KaguyaProjectiles.YomotsuHirasakaProjectile projectile =
                    new KaguyaProjectiles.YomotsuHirasakaProjectile(validateYomotsuHirasakaRegistration(), caster, caster.field_70170_p);
            configureYomotsuHirasakaProjectile(projectile, caster, YOMOTSU_HIRASAKA_PROJECTILE_DAMAGE,
                                               YOMOTSU_HIRASAKA_PROJECTILE_KNOCKBACK);
            // Same aim formula as the Ash Killing Bone target spawn: the target's height offset
            // minus 1.1, lifted by 0.2 per block of horizontal distance.
            double targetY = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
            double deltaX = target.func_226277_ct_() - caster.func_226277_ct_();
            double deltaZ = target.func_226281_cx_() - caster.func_226281_cx_();
            projectile.func_70186_c(deltaX, targetY - projectile.func_226278_cu_()
                                            + (double) MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2D, deltaZ,
                                    YOMOTSU_HIRASAKA_PROJECTILE_SPEED, 12.0F);
            caster.field_70170_p.func_217376_c(projectile);
            return projectile;
        } else {
            throw new IllegalArgumentException("Yomotsu Hirasaka target casts require a server caster and target.");
        }
    }

    /**
     * Same validate, normalise, configure, place and launch sequence as the other spawns. The
     * burst calls this once per needle with the player's current look vector.
     */
    public static KaguyaProjectiles.RabbitHairNeedleProjectile spawnRabbitHairNeedle(World world, LivingEntity caster, Vector3d direction,
                                                                                     float speed, double damage, int knockback,
                                                                                     float inaccuracy) {
        validateRabbitHairNeedleCast(world, caster);
        Vector3d safeDirection = KaguyaJutsuEntities.safeNormalize(direction, caster.func_70040_Z());
        KaguyaProjectiles.RabbitHairNeedleProjectile projectile =
                new KaguyaProjectiles.RabbitHairNeedleProjectile(validateRabbitHairNeedleRegistration(), caster, world);
        configureRabbitHairNeedleProjectile(projectile, caster, damage, knockback);
        projectile.func_70107_b(caster.func_226277_ct_(), caster.func_226280_cw_() - 0.1D, caster.func_226281_cx_());
        projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c, speed, inaccuracy);
        world.func_217376_c(projectile);
        return projectile;
    }

    /**
     * Target-aimed needle at speed 1.0 with the fixed 12.0 spread, carrying
     * RABBIT_HAIR_NEEDLE_PROJECTILE_DAMAGE and knockback 1.
     */
    public static KaguyaProjectiles.RabbitHairNeedleProjectile spawnRabbitHairNeedleAtTarget(LivingEntity caster, LivingEntity target) {
        if (caster != null && target != null && caster.field_70170_p != null && !caster.field_70170_p.field_72995_K && caster != target) {
            KaguyaProjectiles.RabbitHairNeedleProjectile projectile =
                    new KaguyaProjectiles.RabbitHairNeedleProjectile(validateRabbitHairNeedleRegistration(), caster, caster.field_70170_p);
            configureRabbitHairNeedleProjectile(projectile, caster, RABBIT_HAIR_NEEDLE_PROJECTILE_DAMAGE,
                                                RABBIT_HAIR_NEEDLE_PROJECTILE_KNOCKBACK);
            double targetY = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
            double deltaX = target.func_226277_ct_() - caster.func_226277_ct_();
            double deltaZ = target.func_226281_cx_() - caster.func_226281_cx_();
            projectile.func_70186_c(deltaX, targetY - projectile.func_226278_cu_()
                                            + (double) MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2D, deltaZ,
                                    RABBIT_HAIR_NEEDLE_PROJECTILE_SPEED, 12.0F);
            caster.field_70170_p.func_217376_c(projectile);
            return projectile;
        } else {
            throw new IllegalArgumentException("Rabbit Hair Needle target casts require a server caster and target.");
        }
    }

    /**
     * Runs only where field_72995_K is false. A non-ServerWorld world or a null target ends the
     * projectile with func_70106_y and no effects. A missing live owner returns without ending it,
     * leaving the tick method to handle it. Any other target gets particles and func_70106_y, but
     * only a living target that isValidTarget accepts takes damage.
     */
    public static void applyAshKillingBoneImpact(KaguyaProjectiles.AshKillingBoneProjectile projectile, Entity target) {
        if (projectile != null && projectile.field_70170_p != null && !projectile.field_70170_p.field_72995_K) {
            if (!(projectile.field_70170_p instanceof ServerWorld)) {
                projectile.func_70106_y();
                return;
            }
            Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
            if (owner == null) {
                return;
            }
            if (target == null) {
                projectile.func_70106_y();
                return;
            }
            // A non-living owner is passed to isValidTarget as null rather than being rejected
            // here.
            if (target instanceof LivingEntity && KaguyaJutsuEntities.isValidTarget(owner instanceof LivingEntity ? (LivingEntity) owner : null,
                                                                                    (LivingEntity) target)) {
                LivingEntity livingTarget = (LivingEntity) target;
                boolean damaged = ShinobiDamageFeedbackAttribution.attack(owner, livingTarget,
                                                                          ElementalJutsuDamage.kaguyaBoneSpikes(owner),
                                                                          ASH_KILLING_BONE_DAMAGE);
                // Bleed is applied only when attack reports the hit landed, so a blocked or
                // refused hit adds no bleed.
                if (damaged) {
                    KaguyaBleedStatusSystem.apply(owner, livingTarget, ASH_KILLING_BONE_BLEED_TICKS, ASH_KILLING_BONE_BLEED_AMPLIFIER);
                }
            }
            spawnAshKillingBoneImpactParticles((ServerWorld) projectile.field_70170_p, projectile.func_226277_ct_(), projectile.func_226278_cu_(),
                                               projectile.func_226281_cx_());
            projectile.func_70106_y();
        }
    }

    /**
     * Runs on both sides every tick, reapplying func_189654_d(true) and DISALLOWED pickup, which
     * configureAshKillingBoneProjectile also sets at spawn.
     */
    public static void tickAshKillingBoneProjectile(KaguyaProjectiles.AshKillingBoneProjectile projectile) {
        if (projectile != null && projectile.field_70170_p != null) {
            // On the server, a projectile whose owner is no longer live returns here, before the
            // refresh and the age check.
            if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
                return;
            }
            projectile.func_189654_d(true);
            projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
            // Age-based removal runs on the server only.
            if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= ASH_KILLING_BONE_MAX_LIFE_TICKS) {
                projectile.func_70106_y();
            }
        }
    }

    /**
     * Moves the owner to 2.0 above the hit point. Example: a hit at y 64 puts the owner at 66,
     * with portal particles at 68 and the sound at 66. An anchored owner gets no move, and the
     * projectile is ended with func_70106_y.
     */
    public static void applyYomotsuHirasakaBlockImpact(KaguyaProjectiles.YomotsuHirasakaProjectile projectile, double x, double y, double z) {
        if (projectile != null && projectile.field_70170_p != null && !projectile.field_70170_p.field_72995_K) {
            if (!(projectile.field_70170_p instanceof ServerWorld)) {
                projectile.func_70106_y();
                return;
            }
            Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
            if (owner == null) {
                return;
            }
            if (DeepForestEmergenceCastHelper.isCastingAnchored(owner)) {
                projectile.func_70106_y();
                return;
            }
            double targetY = y + 2.0D;
            // Player owners are moved through their field_71135_a with their current field_70177_z
            // and field_70125_A and an empty set; other entities use func_70634_a.
            if (owner instanceof ServerPlayerEntity) {
                ((ServerPlayerEntity) owner).field_71135_a.func_175089_a(x, targetY, z, owner.field_70177_z, owner.field_70125_A,
                                                                         Collections.emptySet());
            } else {
                owner.func_70634_a(x, targetY, z);
            }
            spawnYomotsuPortalParticles((ServerWorld) projectile.field_70170_p, x, y + 4.0D, z);
            projectile.field_70170_p.func_184148_a((PlayerEntity) null, x, targetY, z, SoundEvents.field_187812_eh, SoundCategory.PLAYERS,
                                                   0.45F, 1.5F);
            projectile.func_70106_y();
        }
    }

    /**
     * Same per-tick refresh, owner check and 200-tick server age limit as the Ash Killing Bone
     * tick.
     */
    public static void tickYomotsuHirasakaProjectile(KaguyaProjectiles.YomotsuHirasakaProjectile projectile) {
        if (projectile != null && projectile.field_70170_p != null) {
            if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
                return;
            }
            projectile.func_189654_d(true);
            projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
            if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= YOMOTSU_HIRASAKA_MAX_LIFE_TICKS) {
                projectile.func_70106_y();
            }
        }
    }

    /**
     * Same per-tick handling as the other projectile ticks, using
     * RABBIT_HAIR_NEEDLE_MAX_LIFE_TICKS.
     */
    public static void tickRabbitHairNeedleProjectile(KaguyaProjectiles.RabbitHairNeedleProjectile projectile) {
        if (projectile != null && projectile.field_70170_p != null) {
            if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
                return;
            }
            projectile.func_189654_d(true);
            projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
            if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= RABBIT_HAIR_NEEDLE_MAX_LIFE_TICKS) {
                projectile.func_70106_y();
            }
        }
    }

    /**
     * Clears the record only when the stored id matches this channel's id, so a finished older
     * channel cannot erase a newer channel's entry. Does nothing for a non-player owner or a null
     * channel. It can still throw if the stored value is non-numeric or not positive.
     */
    static void clearFingerBullets(LivingEntity owner, KaguyaJutsuEntities.BoneSpikeChannelEntity channel) {
        if (owner instanceof ServerPlayerEntity && channel != null) {
            ServerPlayerEntity player = (ServerPlayerEntity) owner;
            if (getStoredActiveEntityId(player, ACTIVE_BONE_SPIKES_KEY, "Kaguya Bone Spikes active state") == channel.func_145782_y()) {
                player.getPersistentData().func_82580_o(ACTIVE_BONE_SPIKES_KEY);
            }
        }
    }

    /**
     * Returns whatever KaguyaJutsuModeSystem.endActiveMode reports, always passing true as the
     * second argument.
     */
    public static boolean forceEndKaguyaMode(ServerPlayerEntity player) {
        return KaguyaJutsuModeSystem.endActiveMode(player, true);
    }

    /**
     * Returns false and leaves the mode running when allowedRequirementId is the active mode;
     * otherwise it forces the end.
     */
    public static boolean forceEndKaguyaModeUnless(ServerPlayerEntity player, String allowedRequirementId) {
        if (KaguyaJutsuModeSystem.isActiveMode(player, allowedRequirementId)) {
            return false;
        } else {
            return forceEndKaguyaMode(player);
        }
    }

    private static boolean hasActive(ServerPlayerEntity player) {
        return getActive(player) != null;
    }

    /**
     * Rejects a null channel; a non-positive id is rejected again inside setStoredActiveEntityId.
     */
    private static void setActive(ServerPlayerEntity player, KaguyaJutsuEntities.BoneSpikeChannelEntity channel) {
        requireServerPlayer(player, "Kaguya Bone Spikes active state");
        if (channel == null) {
            throw new IllegalArgumentException("Kaguya Bone Spikes active state requires a channel entity.");
        } else {
            setStoredActiveEntityId(player, ACTIVE_BONE_SPIKES_KEY, channel.func_145782_y(), "Kaguya Bone Spikes active state");
        }
    }

    /**
     * A stored id of 0 means no record. Otherwise the id is looked up in the player's current
     * world; if that entity is not a channel or fails func_70089_S, the key is removed and null is
     * returned.
     */
    private static KaguyaJutsuEntities.BoneSpikeChannelEntity getActive(ServerPlayerEntity player) {
        int entityId = getStoredActiveEntityId(player, ACTIVE_BONE_SPIKES_KEY, "Kaguya Bone Spikes active lookup");
        if (entityId == 0) {
            return null;
        } else {
            Entity entity = player.field_70170_p.func_73045_a(entityId);
            if (entity instanceof KaguyaJutsuEntities.BoneSpikeChannelEntity && entity.func_70089_S()) {
                return (KaguyaJutsuEntities.BoneSpikeChannelEntity) entity;
            } else {
                player.getPersistentData().func_82580_o(ACTIVE_BONE_SPIKES_KEY);
                return null;
            }
        }
    }

    /**
     * Returns 0 for an absent key. That is why setStoredActiveEntityId accepts only positive ids:
     * 0 must stay free to mean none. A value that fails the TAG_ANY_NUMERIC check, or is zero or
     * negative, throws IllegalStateException.
     */
    private static int getStoredActiveEntityId(ServerPlayerEntity player, String key, String source) {
        requireServerPlayer(player, source);
        CompoundNBT data = player.getPersistentData();
        if (!data.func_74764_b(key)) {
            return 0;
        } else if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(source + " must store a numeric entity id.");
        } else {
            int entityId = data.func_74762_e(key);
            if (entityId <= 0) {
                throw new IllegalStateException(source + " contains invalid entity id " + entityId + ".");
            } else {
                return entityId;
            }
        }
    }

    /**
     * Overwrites any earlier id under the key, so only one channel per player is tracked at a
     * time.
     */
    private static void setStoredActiveEntityId(ServerPlayerEntity player, String key, int entityId, String source) {
        requireServerPlayer(player, source);
        if (entityId <= 0) {
            throw new IllegalArgumentException(source + " requires a positive entity id, received " + entityId + ".");
        } else {
            player.getPersistentData().func_74768_a(key, entityId);
        }
    }

    /**
     * Sets the shooter, the flags, damage and knockback, and DISALLOWED pickup before launch. The
     * per-tick method reapplies func_189654_d(true) and the pickup status afterwards.
     */
    private static void configureAshKillingBoneProjectile(KaguyaProjectiles.AshKillingBoneProjectile projectile, Entity shooter, double damage,
                                                          int knockback) {
        if (projectile == null) {
            throw new IllegalArgumentException("Ash Killing Bone projectile cannot be null.");
        } else {
            projectile.func_212361_a(shooter);
            projectile.func_174810_b(true);
            projectile.func_70243_d(false);
            projectile.func_189654_d(true);
            projectile.func_70239_b(damage);
            projectile.func_70240_a(knockback);
            projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        }
    }

    /**
     * Sends one visual burst centred on the impact point, pointing straight up, with a fresh
     * random seed from the world's random.
     */
    private static void spawnAshKillingBoneImpactParticles(ServerWorld world, double x, double y, double z) {
        JutsuVisualBurstNetwork.send(world, 33, new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D), 1.0F, 9, world.field_73012_v.nextInt(),
                                     96.0D);
    }

    /**
     * Same settings as configureAshKillingBoneProjectile, applied to the Yomotsu Hirasaka type.
     */
    private static void configureYomotsuHirasakaProjectile(KaguyaProjectiles.YomotsuHirasakaProjectile projectile, Entity shooter, double damage,
                                                           int knockback) {
        if (projectile == null) {
            throw new IllegalArgumentException("Yomotsu Hirasaka projectile cannot be null.");
        } else {
            projectile.func_212361_a(shooter);
            projectile.func_174810_b(true);
            projectile.func_70243_d(false);
            projectile.func_189654_d(true);
            projectile.func_70239_b(damage);
            projectile.func_70240_a(knockback);
            projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        }
    }

    /**
     * Same settings again for needles; throws IllegalArgumentException on a null projectile.
     */
    private static void configureRabbitHairNeedleProjectile(KaguyaProjectiles.RabbitHairNeedleProjectile projectile, Entity shooter,
                                                            double damage, int knockback) {
        if (projectile == null) {
            throw new IllegalArgumentException("Rabbit Hair Needle projectile cannot be null.");
        } else {
            projectile.func_212361_a(shooter);
            projectile.func_174810_b(true);
            projectile.func_70243_d(false);
            projectile.func_189654_d(true);
            projectile.func_70239_b(damage);
            projectile.func_70240_a(knockback);
            projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        }
    }

    /**
     * Same burst call as the impact particles, with different numeric arguments; it is used both
     * at cast time and at the landing point.
     */
    private static void spawnYomotsuPortalParticles(ServerWorld world, double x, double y, double z) {
        JutsuVisualBurstNetwork.send(world, 33, new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D), 1.0F, 23, world.field_73012_v.nextInt(),
                                     64.0D);
    }

    /**
     * The registration check runs first, so an unregistered type throws IllegalStateException even
     * with a valid world and caster. Only then is a null or client-side argument rejected with
     * IllegalArgumentException.
     */
    private static void validateAshKillingBoneCast(World world, LivingEntity caster) {
        validateAshKillingBoneRegistration();
        if (world != null && caster != null && !world.field_72995_K) {
            return;
        }
        throw new IllegalArgumentException("Ash Killing Bone casts require a server world and caster.");
    }

    private static void validateYomotsuHirasakaCast(World world, LivingEntity caster) {
        validateYomotsuHirasakaRegistration();
        if (world != null && caster != null && !world.field_72995_K) {
            return;
        }
        throw new IllegalArgumentException("Yomotsu Hirasaka casts require a server world and caster.");
    }

    private static void validateRabbitHairNeedleCast(World world, LivingEntity caster) {
        validateRabbitHairNeedleRegistration();
        if (world != null && caster != null && !world.field_72995_K) {
            return;
        }
        throw new IllegalArgumentException("Rabbit Hair Needle casts require a server world and caster.");
    }

    /**
     * Returns the entity type for the projectile constructors, and throws when the type is null or
     * has no registry name.
     */
    private static EntityType<KaguyaProjectiles.AshKillingBoneProjectile> validateAshKillingBoneRegistration() {
        if (KaguyaProjectiles.ASH_KILLING_BONE != null && KaguyaProjectiles.ASH_KILLING_BONE.getRegistryName() != null) {
            return KaguyaProjectiles.ASH_KILLING_BONE;
        } else {
            throw new IllegalStateException("Ash Killing Bone projectile entity type is not registered.");
        }
    }

    private static EntityType<KaguyaProjectiles.YomotsuHirasakaProjectile> validateYomotsuHirasakaRegistration() {
        if (KaguyaProjectiles.YOMOTSU_HIRASAKA != null && KaguyaProjectiles.YOMOTSU_HIRASAKA.getRegistryName() != null) {
            return KaguyaProjectiles.YOMOTSU_HIRASAKA;
        } else {
            throw new IllegalStateException("Yomotsu Hirasaka projectile entity type is not registered.");
        }
    }

    private static EntityType<KaguyaProjectiles.RabbitHairNeedleProjectile> validateRabbitHairNeedleRegistration() {
        if (KaguyaProjectiles.RABBIT_HAIR_NEEDLE != null && KaguyaProjectiles.RABBIT_HAIR_NEEDLE.getRegistryName() != null) {
            return KaguyaProjectiles.RABBIT_HAIR_NEEDLE;
        } else {
            throw new IllegalStateException("Rabbit Hair Needle projectile entity type is not registered.");
        }
    }

    /**
     * Shared guard for all persistent-data access: the player and its world must be non-null and
     * field_72995_K false.
     */
    private static void requireServerPlayer(ServerPlayerEntity player, String source) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(source + " requires a server player with a world.");
        }
    }

    /**
     * Returns the id unchanged when it is non-empty and known to JutsuRequirementRegistry; null,
     * empty or unknown ids throw IllegalStateException.
     */
    static String requireRequirementId(String requirementId, String source) {
        if (requirementId != null && !requirementId.isEmpty()) {
            if (JutsuRequirementRegistry.get(requirementId) == null) {
                throw new IllegalStateException(source + " received unregistered jutsu requirement id " + requirementId + ".");
            } else {
                return requirementId;
            }
        } else {
            throw new IllegalStateException(source + " requires a modern jutsu requirement id.");
        }
    }

    /**
     * One instance per cast. shotsFired is shared between start and run, so the count carries
     * across scheduled runs.
     */
    private static final class RabbitHairNeedleBurst implements JutsuTaskScheduler.Task {
        private int shotsFired;

        private void start(ServerPlayerEntity player) {
            if (player != null && player.field_70170_p != null && !player.field_70170_p.field_72995_K) {
                this.fireShot((ServerWorld) player.field_70170_p, player);
                if (this.shotsFired < RABBIT_HAIR_NEEDLE_SHOT_COUNT) {
                    // Scheduled with a delay argument of 1, keyed on the player's func_110124_au
                    // value, and only while fewer than 25 shots have gone out.
                    JutsuTaskScheduler.schedule((ServerWorld) player.field_70170_p, player.func_110124_au(), 1, this);
                }
            } else {
                throw new IllegalArgumentException("Rabbit Hair Needle burst requires a server player.");
            }
        }

        /**
         * Returns -1 when done and 1 to continue. Trace: start leaves shotsFired at 1, each run
         * adds one, and the run that reaches 25 returns -1.
         */
        public int run(ServerWorld world, Entity owner) {
            // If the owner is not a server player, the burst ends without firing.
            if (!(owner instanceof ServerPlayerEntity)) {
                return -1;
            } else {
                this.fireShot(world, (ServerPlayerEntity) owner);
                return this.shotsFired >= RABBIT_HAIR_NEEDLE_SHOT_COUNT ? -1 : 1;
            }
        }

        /**
         * Reads the player's look vector on every shot, so the spray follows the player's aim
         * through the burst.
         */
        private void fireShot(ServerWorld world, ServerPlayerEntity player) {
            // The 5.0D repeats RABBIT_HAIR_NEEDLE_PROJECTILE_DAMAGE. Change both together.
            KaguyaJutsuCastHelper.spawnRabbitHairNeedle(world, player, player.func_70040_Z(), RABBIT_HAIR_NEEDLE_PROJECTILE_SPEED, 5.0D, RABBIT_HAIR_NEEDLE_PROJECTILE_KNOCKBACK, RABBIT_HAIR_NEEDLE_PROJECTILE_INACCURACY);
            ++this.shotsFired;
        }
    }
}
