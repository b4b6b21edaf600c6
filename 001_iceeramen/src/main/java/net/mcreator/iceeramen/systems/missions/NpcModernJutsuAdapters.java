/*
 * Gives NPC casters a set of jutsu casts. Each public cast takes a server world, a
 * ShinobiNpcEntity.CustomEntity caster and a target, runs shared gates such as isValidTarget and
 * hasClearLine, aims or repositions the caster, and then either spawns a jutsu entity configured
 * with slot 0 or applies damage and statuses directly, returning whether the cast went ahead.
 * Paired can/should methods run the gates without casting. Three persistent-data keys on the
 * caster record the Demonic Ice Mirrors entity id and the Scorch controller and Great Steaming
 * Blast UUIDs; lookup helpers refresh or drop these keys, and cleanup methods remove owned
 * entities and clear them.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.UUID;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsu.AburameJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.EarthSpikesCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.HyugaJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.IburiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.IceJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.JutsuTaskScheduler;
import net.mcreator.iceeramen.systems.jutsu.LavaJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.NaraJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.RasenshurikenCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ScorchJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.ShacklingStakesStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UchihaVisualNetwork;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.mcreator.iceeramen.systems.progression.GenjutsuContestSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.particles.RedstoneParticleData;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class NpcModernJutsuAdapters {
    /**
     * Passed as the slot argument to every configure, trigger and summon call made here, so every
     * NPC cast uses slot 0.
     */
    private static final int NPC_SLOT = 0;
    /**
     * Persistent-data key holding the integer entity id of the caster's mirrors entity; written by
     * demonicIceMirrors and read by hasActiveDemonicMirrors, which drops it once the id no longer
     * resolves to a mirrors entity.
     */
    private static final String ACTIVE_DEMONIC_MIRRORS_KEY =
            "iceeramen_npc_active_demonic_ice_mirrors";
    /**
     * Key holding the UUID of the caster's scorch orb controller; refreshed by
     * findActiveScorchController and removed together with the blast key by clearNpcScorchState.
     */
    private static final String ACTIVE_SCORCH_CONTROLLER_KEY =
            "iceeramen_npc_active_scorch_controller";
    /**
     * Key holding the UUID of the caster's Great Steaming Blast; written only after
     * beginGreatBlast succeeds, and refreshed or dropped by findActiveGreatSteamingBlast.
     */
    private static final String ACTIVE_GREAT_STEAMING_BLAST_KEY =
            "iceeramen_npc_active_great_steaming_blast";
    /**
     * Total Air Palm shots for the finals Neji template, counting the first shot that airPalm
     * fires itself, so the scheduled task adds three more.
     */
    private static final int FINALS_NEJI_AIR_PALM_SHOTS = 4;
    /**
     * Inclusive bounds for the random gap between follow-up shots; randomGap computes 3 +
     * nextInt(5), giving 3 to 7 ticks.
     */
    private static final int FINALS_NEJI_AIR_PALM_MIN_GAP_TICKS = 3;
    private static final int FINALS_NEJI_AIR_PALM_MAX_GAP_TICKS = 7;
    /**
     * Cap on counted Naruto shadow clones per owner, used for both the finals and the squad clone
     * counts.
     */
    private static final int MAX_NARUTO_FINALS_CLONES = 2;
    /**
     * Base clone lifetime; each clone's stored expiry adds a further 0 to 79 random ticks on top.
     */
    private static final int NARUTO_FINALS_CLONE_LIFETIME_TICKS = 480;
    /**
     * missionRasengan compares squared distance against this value squared, so the limit is 144.
     */
    private static final double MISSION_RASENGAN_START_RANGE = 12.0D;
    /**
     * D-rank casters use these two values for the earth spike projectile and its settle fan, in
     * place of 8.0 and 1.5 for other tiers.
     */
    private static final float D_RANK_EARTH_SPIKES_DIRECT_DAMAGE = 3.0F;
    private static final float D_RANK_EARTH_SPIKES_FIELD_PULSE_DAMAGE = 0.45F;
    /**
     * Passed as the expected tag type when checking the stored mirrors id, so that check accepts
     * any numeric tag, as the name says.
     */
    private static final int TAG_ANY_NUMERIC = 99;

    private NpcModernJutsuAdapters() {
    }

    /**
     * Requires a valid target within 20 blocks with a clear line, then hands a lambda to the
     * Itachi night trap hook and returns what that hook returns. The lambda roots and silences the
     * target at its current position, deals 16 × level-scale genjutsu damage, and sends player
     * targets the Sasuke overlay for the same number of ticks.
     */
    public static boolean sasukeGenjutsu(ServerWorld world, ShinobiNpcEntity.CustomEntity caster,
            LivingEntity target) {
        if (!isValidTarget(caster, target)
                || !hasClearLine(caster, target, 20.0D)) {
            return false;
        }

        final float scale = NpcJutsuCaster.levelScale(caster);
        final float damage = 16.0F * scale;
        // The base stun is 60 ticks times the level scale capped at 1.45, rounded and clamped to
        // 48..88 before the contest scaling: scale 1.0 gives 60, scale 0.5 gives 30 raised to 48,
        // and scale 2.0 is capped so it gives 87.
        final int stunTicks = GenjutsuContestSystem.scaleDuration(caster, target,
                Math.min(88, Math.max(48, Math.round(60.0F * Math.min(1.45F, scale)))));

        return ClanMissionSystem.tryApplyItachiNightNpcTrap(caster, target, () -> {
            // Damage and the overlay come only after a successful root-and-silence, so when that
            // call refuses the lambda reports false and the target takes no damage from this cast.
            if (!CombatControlStatusSystem.tryRootAndSilenceFrom(caster, target,
                    stunTicks, target.func_213303_ch(), "uchiha_sasuke_genjutsu")) {
                return false;
            }
            target.func_70097_a(ElementalJutsuDamage.genjutsu(caster), damage);
            if (target instanceof ServerPlayerEntity) {
                UchihaVisualNetwork.sendSasukeGenjutsuOverlay(
                        (ServerPlayerEntity) target, stunTicks);
            }
            return true;
        });
    }

    /**
     * Check-only counterpart for callers choosing a jutsu: the same 20-block range and line check
     * as sasukeGenjutsu, plus the control and trap checks whose runtime versions the cast itself
     * goes through.
     */
    public static boolean canSasukeGenjutsu(ServerWorld world, ShinobiNpcEntity.CustomEntity caster,
            LivingEntity target) {
        return isValidTarget(caster, target)
                && hasClearLine(caster, target, 20.0D)
                && CombatControlStatusSystem.canApplyControlFrom(caster, target)
                && ClanMissionSystem.canApplyItachiNightNpcTrap(caster, target);
    }

    /**
     * Escape move that does not use the target: clears roots, silences and control debuffs on the
     * caster, then grants stealth for the duration UchihaJutsuCastHelper supplies and sends the
     * crow visual for the same duration. The result is always true.
     */
    public static boolean crowGenjutsu(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        int duration = UchihaJutsuCastHelper.getCrowGenjutsuInvisibilityTicks(caster);
        CombatControlStatusSystem.clearRootAndSilence(caster);
        clearTrapLikeStatuses(caster);
        StatusController.applyStealth(caster, duration, 0, "uchiha_itachi_crow_genjutsu");
        UchihaVisualNetwork.sendCrowGenjutsu(caster, duration);
        return true;
    }

    /**
     * Decides when the escape is worth using: never for a null caster or one with stealth already
     * active, always when rooted or silenced, and otherwise when recently hit, at or below 55%
     * health, or with a target within 6 blocks (squared distance 36). Example: 11 of 20 health is
     * exactly 0.55 and qualifies.
     */
    public static boolean shouldCrowGenjutsu(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        if (caster == null || StatusController.isActive(caster, "stealth")) {
            return false;
        }
        if (CombatControlStatusSystem.isMovementRooted(caster) || CombatControlStatusSystem.isJutsuSilenced(caster)) {
            return true;
        }
        // Max health is floored at 1 so the ratio below never divides by zero.
        float maxHealth = Math.max(1.0F, caster.func_110138_aP());
        boolean lowHealth = caster.func_110143_aJ() / maxHealth <= 0.55F;
        boolean recentlyHit = caster.field_70737_aN > 0;
        // A null target simply makes this term false rather than ending the check.
        boolean closeThreat = target != null && caster.func_70068_e(target) <= 36.0D;
        return recentlyHit || lowHealth || closeThreat;
    }

    /**
     * Runs the same gate as canShacklingStakes, aims, and returns whatever
     * ShacklingStakesStatusSystem.tryStart reports.
     */
    public static boolean shacklingStakes(ServerWorld world, ShinobiNpcEntity.CustomEntity caster,
            LivingEntity target) {
        if (!canShacklingStakes(world, caster, target)) {
            return false;
        }
        NpcAimHelper.aimAtTarget(caster, target);
        return ShacklingStakesStatusSystem.tryStart(caster, target);
    }

    /**
     * Same gate as canSasukeGenjutsu but with a 22-block range.
     */
    public static boolean canShacklingStakes(ServerWorld world, ShinobiNpcEntity.CustomEntity caster,
            LivingEntity target) {
        return isValidTarget(caster, target)
                && hasClearLine(caster, target, 22.0D)
                && CombatControlStatusSystem.canApplyControlFrom(caster, target)
                && ClanMissionSystem.canApplyItachiNightNpcTrap(caster, target);
    }

    /**
     * Aims at the target and hands the attack to an ice spike channel entity configured under the
     * shattering spear id. No range or validity check is made here, and the result is always true.
     */
    public static boolean shatteringIceSpear(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        NpcAimHelper.aimAtTarget(caster, target);

        IceJutsuEntities.IceSpikeChannelEntity channel =
                new IceJutsuEntities.IceSpikeChannelEntity(
                        IceJutsuEntities.ICE_SPIKE_CHANNEL, world);
        channel.configure(caster, NPC_SLOT, "ice_shattering_ice_spear");
        world.func_217376_c(channel);
        return true;
    }

    /**
     * Melee strike: moves the caster to 1.45 blocks from the target, deals 7.5 × level-scale ice
     * damage and applies a 50-tick ice_sword movement slow, then plays particles and a sound at
     * the target's mid-height.
     */
    public static boolean iceSword(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        if (!isValidTarget(caster, target)) {
            return false;
        }

        closeDistance(caster, target, 1.45D);
        float damage = 7.5F * NpcJutsuCaster.levelScale(caster);
        target.func_70097_a(ElementalJutsuDamage.ice(caster), damage);
        StatusController.applyMovementSlow(target, 50, 1, "ice_sword");

        Vector3d center = target.func_213303_ch()
                .func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
        world.func_195598_a(ParticleTypes.field_197593_D,
                center.field_72450_a, center.field_72448_b, center.field_72449_c,
                28, 0.5D, 0.6D, 0.5D, 0.08D);
        world.func_195598_a(ParticleTypes.field_197614_g,
                center.field_72450_a, center.field_72448_b, center.field_72449_c,
                14, 0.35D, 0.4D, 0.35D, 0.05D);
        world.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c,
                SoundEvents.field_187561_bM, SoundCategory.PLAYERS, 0.55F, 1.18F);
        return true;
    }

    public static boolean canDemonicIceMirrors(ServerWorld world, ShinobiNpcEntity.CustomEntity caster,
            LivingEntity target) {
        // 132.25 is 11.5 squared, so the target must be within 11.5 blocks.
        // hasActiveDemonicMirrors throws rather than returning false when the caster is not in the
        // given server world.
        return isValidTarget(caster, target)
                && caster.func_70068_e(target) <= 132.25D
                && !hasActiveDemonicMirrors(world, caster);
    }

    /**
     * Only one mirrors cast per caster: once spawned, the entity's integer id is stored on the
     * caster, and canDemonicIceMirrors refuses further casts while that id still resolves to a
     * mirrors entity.
     */
    public static boolean demonicIceMirrors(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        if (!canDemonicIceMirrors(world, caster, target)) {
            return false;
        }

        IceJutsuEntities.DemonicIceMirrorsEntity mirrors =
                new IceJutsuEntities.DemonicIceMirrorsEntity(
                        IceJutsuEntities.DEMONIC_ICE_MIRRORS, world);
        mirrors.configure(caster, NPC_SLOT, "ice_demonic_ice_mirrors");
        world.func_217376_c(mirrors);
        // setStoredActiveEntityId throws on a non-positive id, so an entity with such an id would
        // surface here as an exception after it was already added.
        setStoredActiveEntityId(caster, ACTIVE_DEMONIC_MIRRORS_KEY,
                mirrors.func_145782_y(), "NPC Demonic Ice Mirrors active state");
        return true;
    }

    /**
     * Aims, adds the lava channel, and only then fires its initial rock, so the rock is fired by a
     * channel already placed in the world. No target check is made and the result is always true.
     */
    public static boolean scorchingStreamRock(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        NpcAimHelper.aimAtTarget(caster, target);

        LavaJutsuEntities.ScorchingStreamRockChannelEntity channel =
                new LavaJutsuEntities.ScorchingStreamRockChannelEntity(
                        LavaJutsuEntities.SCORCHING_STREAM_ROCK_CHANNEL, world);
        channel.configure(caster, NPC_SLOT, "lava_release_scorching_stream_rock");
        world.func_217376_c(channel);
        channel.fireInitialRock();
        return true;
    }

    /**
     * The projectile gets a lobbed direction from NpcAimHelper instead of the straight aim; like
     * the other spawn-only casts it always returns true.
     */
    public static boolean quicklimeCongealing(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        NpcAimHelper.aimAtTarget(caster, target);

        LavaJutsuEntities.QuicklimeProjectileEntity projectile =
                new LavaJutsuEntities.QuicklimeProjectileEntity(
                        LavaJutsuEntities.QUICKLIME_PROJECTILE, world);
        projectile.configure(caster, NPC_SLOT, "lava_release_quicklime_congealing",
                NpcAimHelper.lobDirectionToTarget(caster, target));
        world.func_217376_c(projectile);
        return true;
    }

    /**
     * Refused while a committed Great Steaming Blast exists for the caster; otherwise obtains a
     * controller with three orbs, reused or new, and asks it for a focused attack. Returns false
     * when no controller can be had or the attack is refused.
     */
    public static boolean extremelySteamingMurder(ServerWorld world, ShinobiNpcEntity.CustomEntity caster,
            LivingEntity target) {
        if (!isValidTarget(caster, target)) {
            return false;
        }

        if (hasCommittedGreatSteamingBlast(caster)) {
            return false;
        }

        NpcAimHelper.aimAtTarget(caster, target);
        ScorchJutsuEntities.ScorchOrbControllerEntity controller =
                createScorchControllerWithOrbs(world, caster,
                        "scorch_extremely_steaming_murder");
        return controller != null
                && controller.triggerFocusedAttack(caster, target,
                        NPC_SLOT);
    }

    /**
     * Needs a controller with three available orbs. It spawns the blast, checks that it passes
     * func_70089_S and is the blast the scorch system tracks for this caster, then starts it on
     * the controller. Each failure after the controller exists removes the controller with its
     * orbs and clears both stored keys, so a failed cast leaves no key pointing at its entities.
     */
    public static boolean greatSteamingBlast(ServerWorld world, ShinobiNpcEntity.CustomEntity caster,
            LivingEntity target) {
        if (!isValidTarget(caster, target)
                || hasCommittedGreatSteamingBlast(caster)) {
            return false;
        }

        NpcAimHelper.aimAtTarget(caster, target);
        ScorchJutsuEntities.ScorchOrbControllerEntity controller =
                createScorchControllerWithOrbs(world, caster,
                        "scorch_great_steaming_blast");
        if (controller == null || !controller.hasThreeAvailableOrbs()) {
            return false;
        }

        ScorchJutsuEntities.GreatSteamingBlastEntity great =
                new ScorchJutsuEntities.GreatSteamingBlastEntity(
                        ScorchJutsuEntities.GREAT_STEAMING_BLAST, world);
        great.configure(caster, controller, NPC_SLOT,
                "scorch_great_steaming_blast");
        if (!world.func_217376_c(great)) {
            controller.removeWithOrbs();
            clearNpcScorchState(caster);
            return false;
        }
        // The tracked-blast comparison makes sure the UUID stored below refers to the same blast
        // that ScorchJutsuEntities tracks for this owner.
        if (!great.func_70089_S()
                || ScorchJutsuEntities.findTrackedGreatSteamingBlast(caster)
                != great) {
            great.func_70106_y();
            controller.removeWithOrbs();
            clearNpcScorchState(caster);
            return false;
        }
        if (!controller.beginGreatBlast(great)) {
            great.func_70106_y();
            controller.removeWithOrbs();
            clearNpcScorchState(caster);
            return false;
        }

        // The blast UUID is stored only once every earlier step has succeeded.
        caster.getPersistentData().func_186854_a(
                ACTIVE_GREAT_STEAMING_BLAST_KEY, great.func_110124_au());
        return true;
    }

    /**
     * True only when findActiveGreatSteamingBlast finds a blast for this caster and that blast
     * reports a committed action; the scorch casts and controller replacement refuse to proceed in
     * that case.
     */
    public static boolean hasCommittedGreatSteamingBlast(
            ShinobiNpcEntity.CustomEntity caster) {
        ScorchJutsuEntities.GreatSteamingBlastEntity great =
                findActiveGreatSteamingBlast(caster);
        return great != null && great.isCommittedAction();
    }

    /**
     * Tears down the caster's scorch entities: cancels the tracked blast and removes the tracked
     * controller, then sweeps every loaded blast, controller and orb owned by the caster's UUID,
     * and finally clears the stored keys. Does nothing for a null caster or one outside a server
     * world.
     */
    public static void cleanupScorchCommitment(
            ShinobiNpcEntity.CustomEntity caster) {
        if (caster == null
                || !(caster.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) caster.field_70170_p;
        UUID owner = caster.func_110124_au();
        ScorchJutsuEntities.GreatSteamingBlastEntity trackedGreat =
                ScorchJutsuEntities.findTrackedGreatSteamingBlast(caster);
        if (trackedGreat != null) {
            trackedGreat.cancelForOwnerLifecycle();
        }
        ScorchJutsuEntities.ScorchOrbControllerEntity trackedController =
                ScorchJutsuEntities.findTrackedScorchController(caster);
        if (trackedController != null) {
            trackedController.removeWithOrbs();
        }

        // Snapshotting the matching entities into an array lets the three passes below run over a
        // fixed list while entities are cancelled or removed.
        Entity[] loaded = world.getEntities()
                .filter(entity -> entity instanceof ScorchJutsuEntities
                        .GreatSteamingBlastEntity
                        || entity instanceof ScorchJutsuEntities
                        .ScorchOrbControllerEntity
                        || entity instanceof ScorchJutsuEntities
                        .ScorchOrbEntity)
                .toArray(Entity[]::new);
        // Blasts are cancelled first, then controllers removed with their orbs, then leftover orbs
        // removed one by one; each pass skips entities that fail func_70089_S, which covers those
        // handled by an earlier pass.
        for (Entity entity : loaded) {
            if (entity instanceof ScorchJutsuEntities
                    .GreatSteamingBlastEntity) {
                ScorchJutsuEntities.GreatSteamingBlastEntity great =
                        (ScorchJutsuEntities.GreatSteamingBlastEntity) entity;
                if (great.func_70089_S()
                        && owner.equals(great.getJutsuOwnerUuid())) {
                    great.cancelForOwnerLifecycle();
                }
            }
        }
        for (Entity entity : loaded) {
            if (entity instanceof ScorchJutsuEntities
                    .ScorchOrbControllerEntity) {
                ScorchJutsuEntities.ScorchOrbControllerEntity controller =
                        (ScorchJutsuEntities
                                .ScorchOrbControllerEntity) entity;
                if (controller.func_70089_S()
                        && owner.equals(controller.getJutsuOwnerUuid())) {
                    controller.removeWithOrbs();
                }
            }
        }
        for (Entity entity : loaded) {
            if (entity instanceof ScorchJutsuEntities.ScorchOrbEntity) {
                ScorchJutsuEntities.ScorchOrbEntity orb =
                        (ScorchJutsuEntities.ScorchOrbEntity) entity;
                if (orb.func_70089_S()
                        && owner.equals(orb.getJutsuOwnerUuid())) {
                    orb.func_70106_y();
                }
            }
        }
        clearNpcScorchState(caster);
    }

    /**
     * Clears only the stored keys and leaves any scorch entities in the world untouched, unlike
     * cleanupScorchCommitment.
     */
    public static void clearScorchCommitmentState(
            ShinobiNpcEntity.CustomEntity caster) {
        clearNpcScorchState(caster);
    }

    /**
     * Calls func_70106_y on every loaded mirrors entity owned by the caster's UUID that passes
     * func_70089_S, then drops the stored id. Does nothing for a null caster or one outside a
     * server world.
     */
    public static void cleanupDemonicIceMirrors(ShinobiNpcEntity.CustomEntity caster) {
        if (caster == null || !(caster.field_70170_p instanceof ServerWorld)) {
            return;
        }
        UUID owner = caster.func_110124_au();
        Entity[] loaded = ((ServerWorld) caster.field_70170_p).getEntities()
                .filter(entity -> entity instanceof IceJutsuEntities.DemonicIceMirrorsEntity)
                .toArray(Entity[]::new);
        for (Entity entity : loaded) {
            IceJutsuEntities.DemonicIceMirrorsEntity mirrors =
                    (IceJutsuEntities.DemonicIceMirrorsEntity) entity;
            if (mirrors.func_70089_S() && owner.equals(mirrors.getJutsuOwnerUuid())) {
                mirrors.func_70106_y();
            }
        }
        caster.getPersistentData().func_82580_o(ACTIVE_DEMONIC_MIRRORS_KEY);
    }

    /**
     * Drops only the stored mirrors id; a null caster is ignored.
     */
    public static void clearDemonicIceMirrorsState(ShinobiNpcEntity.CustomEntity caster) {
        if (caster != null) {
            caster.getPersistentData().func_82580_o(ACTIVE_DEMONIC_MIRRORS_KEY);
        }
    }

    /**
     * Aims and spawns a shadow possession entity; no target check, always true.
     */
    public static boolean shadowPossession(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        NpcAimHelper.aimAtTarget(caster, target);

        NaraJutsuEntities.ShadowPossessionEntity shadow =
                new NaraJutsuEntities.ShadowPossessionEntity(
                        NaraJutsuEntities.SHADOW_POSSESSION, world);
        shadow.configure(caster, NPC_SLOT, "nara_shadow_possession");
        world.func_217376_c(shadow);
        return true;
    }

    /**
     * Aims and spawns a shadow strangle entity; no target check, always true.
     */
    public static boolean shadowStrangle(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        NpcAimHelper.aimAtTarget(caster, target);

        NaraJutsuEntities.ShadowStrangleEntity strangle =
                new NaraJutsuEntities.ShadowStrangleEntity(
                        NaraJutsuEntities.SHADOW_STRANGLE, world);
        strangle.configure(caster, NPC_SLOT, "nara_shadow_strangle");
        world.func_217376_c(strangle);
        return true;
    }

    /**
     * Aims and spawns a kikaichu swarm under the sphere id; no target check, always true.
     */
    public static boolean kikaichuSphere(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        NpcAimHelper.aimAtTarget(caster, target);

        AburameJutsuEntities.KikaichuSwarmEntity swarm =
                new AburameJutsuEntities.KikaichuSwarmEntity(
                        AburameJutsuEntities.KIKAICHU_SWARM, world);
        swarm.configure(caster, NPC_SLOT, "shino_aburame_kikaichu_sphere");
        world.func_217376_c(swarm);
        return true;
    }

    /**
     * Aims and spawns a chakra drain swarm; no target check, always true.
     */
    public static boolean chakraDrainSwarm(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        NpcAimHelper.aimAtTarget(caster, target);

        AburameJutsuEntities.ChakraDrainSwarmEntity swarm =
                new AburameJutsuEntities.ChakraDrainSwarmEntity(
                        AburameJutsuEntities.CHAKRA_DRAIN_SWARM, world);
        swarm.configure(caster, NPC_SLOT, "shino_aburame_chakra_drain_insect");
        world.func_217376_c(swarm);
        return true;
    }

    /**
     * Spawns a smoke form entity without aiming or using the target; always returns true.
     */
    public static boolean smokeForm(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        IburiJutsuEntities.IburiSmokeFormEntity smoke =
                new IburiJutsuEntities.IburiSmokeFormEntity(
                        IburiJutsuEntities.IBURI_SMOKE_FORM, world);
        smoke.configure(caster, NPC_SLOT, "iburi_smoke_form");
        world.func_217376_c(smoke);
        return true;
    }

    /**
     * Moves the caster to 1.5 blocks, spawns a smoke form entity under the smoke fist id, arms it,
     * and returns what consumeSmokeFist reports for the target. Arming comes before the consume
     * call and after the entity has been added.
     */
    public static boolean smokeFist(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        if (!isValidTarget(caster, target)) {
            return false;
        }

        closeDistance(caster, target, 1.5D);

        IburiJutsuEntities.IburiSmokeFormEntity smoke =
                new IburiJutsuEntities.IburiSmokeFormEntity(
                        IburiJutsuEntities.IBURI_SMOKE_FORM, world);
        smoke.configure(caster, NPC_SLOT, "iburi_smoke_fist");
        world.func_217376_c(smoke);
        smoke.armSmokeFist();
        return smoke.consumeSmokeFist(target);
    }

    /**
     * Needs a valid target within 12 blocks with a clear line. The finals Neji template fires one
     * shot, schedules follow-ups and returns true regardless of that first shot; other casters
     * return the single shot's own result.
     */
    public static boolean airPalm(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        if (isValidTarget(caster, target)
                && hasClearLine(caster, target, 12.0D)) {
            if ("chunin_finals_neji".equals(caster.getTemplateId())) {
                fireAirPalmShot(world, caster, target);
                scheduleFinalsNejiAirPalmFollowUps(world, caster, target);
                return true;
            }
            return fireAirPalmShot(world, caster, target);
        }
        return false;
    }

    /**
     * Rechecks target and line on every call, because scheduled follow-ups run later when either
     * may have changed. The origin and aim point are the two entities' positions raised by fixed
     * fractions of their height values.
     */
    private static boolean fireAirPalmShot(ServerWorld world,
            ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        if (!isValidTarget(caster, target)
                || !hasClearLine(caster, target, 12.0D)) {
            return false;
        }

        Vector3d origin = caster.func_213303_ch().func_72441_c(0.0D,
                caster.func_70047_e() * 0.74D, 0.0D);
        Vector3d targetCenter = target.func_213303_ch()
                .func_72441_c(0.0D, target.func_213302_cg() * 0.55D, 0.0D);
        // If the origin and aim point coincide, safeNormalize falls back to the caster's
        // func_70040_Z vector and then to +Z.
        Vector3d direction = safeNormalize(targetCenter.func_178788_d(origin),
                caster.func_70040_Z());
        // Length is the distance plus one, clamped to 2..12: a target 5 blocks away gives 6, one
        // 0.5 away gives 2, and one 11.5 away gives 12.
        double length = Math.min(12.0D,
                Math.max(2.0D, origin.func_72438_d(targetCenter) + 1.0D));

        HyugaJutsuEntities.AirPalmBlastEntity blast =
                new HyugaJutsuEntities.AirPalmBlastEntity(
                        HyugaJutsuEntities.AIR_PALM_BLAST, world);
        // The seed mixes two caster values with a random 0..4095, so successive shots from the
        // same caster vary.
        blast.configure(caster, origin, direction, length,
                caster.func_145782_y() * 73471
                        + caster.field_70173_aa * 37 + caster.func_70681_au().nextInt(4096));
        world.func_217376_c(blast);
        // Damage of 20 × level scale is applied directly here, independent of the blast entity;
        // the next call receives the aim's x and z scaled by 1.35 with 0.18 vertical.
        target.func_70097_a(ElementalJutsuDamage.air(caster), 20.0F * NpcJutsuCaster.levelScale(caster));
        target.func_70024_g(direction.field_72450_a * 1.35D, 0.18D,
                direction.field_72449_c * 1.35D);
        target.field_70133_I = true;
        return true;
    }

    /**
     * Skips scheduling when any argument is null; the task keeps only the target UUID and looks
     * the target up again on each run.
     */
    private static void scheduleFinalsNejiAirPalmFollowUps(
            ServerWorld world, ShinobiNpcEntity.CustomEntity caster,
            LivingEntity target) {
        if (world == null || caster == null || target == null) {
            return;
        }

        new FinalsNejiAirPalmFollowUps(target.func_110124_au()).start(world, caster);
    }

    /**
     * Scheduled task that fires the remaining finals Neji shots. run returns -1 in every stop case
     * and a random gap in ticks otherwise.
     */
    private static final class FinalsNejiAirPalmFollowUps
            implements JutsuTaskScheduler.Task {
        private final UUID targetId;
        /**
         * Starts at 1 because airPalm fires the first shot itself before scheduling.
         */
        private int shotsFired = 1;

        private FinalsNejiAirPalmFollowUps(UUID targetId) {
            this.targetId = targetId;
        }

        /**
         * Schedules under the caster's UUID; run later receives an owner entity and must find it
         * to be a CustomEntity.
         */
        private void start(ServerWorld world, ShinobiNpcEntity.CustomEntity caster) {
            JutsuTaskScheduler.schedule(world, caster.func_110124_au(),
                    randomGap(caster), this);
        }

        @Override
        public int run(ServerWorld world, Entity owner) {
            Entity targetEntity = world.func_217461_a(targetId);
            // A target UUID that no longer resolves to a LivingEntity, or an owner of another
            // type, ends the chain.
            if (!(owner instanceof ShinobiNpcEntity.CustomEntity)
                    || !(targetEntity instanceof LivingEntity)) {
                return -1;
            }

            ShinobiNpcEntity.CustomEntity caster =
                    (ShinobiNpcEntity.CustomEntity) owner;
            LivingEntity target = (LivingEntity) targetEntity;
            // Also stops when the target fails func_70089_S, the caster's template is no longer
            // finals Neji, or a shot fails its range and line checks.
            if (!target.func_70089_S()
                    || !"chunin_finals_neji".equals(caster.getTemplateId())
                    || !fireAirPalmShot(world, caster, target)) {
                return -1;
            }

            // With 4 shots in total: the first run raises shotsFired to 2, the third raises it to
            // 4 and returns -1, so three follow-ups fire at most.
            shotsFired++;
            return shotsFired >= FINALS_NEJI_AIR_PALM_SHOTS
                    ? -1 : randomGap(caster);
        }

        /**
         * nextInt(7 - 3 + 1) yields 0..4, so gaps fall in 3..7 inclusive.
         */
        private static int randomGap(ShinobiNpcEntity.CustomEntity caster) {
            return FINALS_NEJI_AIR_PALM_MIN_GAP_TICKS
                    + caster.func_70681_au().nextInt(
                            FINALS_NEJI_AIR_PALM_MAX_GAP_TICKS
                                    - FINALS_NEJI_AIR_PALM_MIN_GAP_TICKS + 1);
        }
    }

    /**
     * Moves the caster to 1.25 blocks, aims, and spawns an auto-impact Rasengan; returns whether
     * the world accepted the spawn.
     */
    public static boolean rasengan(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        if (!isValidTarget(caster, target)) {
            return false;
        }

        closeDistance(caster, target, 1.25D);
        NpcAimHelper.aimAtTarget(caster, target);
        return spawnNpcRasengan(world, caster, target);
    }

    /**
     * Mission variant with no repositioning: both entities must be in this world object and pass
     * the removal and validity checks, the caster must not be rooted or silenced, and the target
     * must be within 12 blocks and pass the caster's sensing check.
     */
    public static boolean missionRasengan(ServerWorld world,
            ShinobiNpcEntity.CustomEntity caster,
            LivingEntity target) {
        if (world == null
                || caster == null
                || target == null
                || caster.field_70170_p != world
                || target.field_70170_p != world
                || !caster.func_70089_S()
                || caster.field_70128_L
                || target.field_70128_L
                || !isValidTarget(caster, target)) {
            return false;
        }
        // A rooted or silenced caster also gets two reset calls before false is returned.
        if (CombatControlStatusSystem.isMovementRooted(caster)
                || CombatControlStatusSystem.isJutsuSilenced(caster)) {
            caster.func_70661_as().func_75499_g();
            caster.func_213317_d(Vector3d.field_186680_a);
            return false;
        }
        // Squared distance above 144 means farther than 12 blocks.
        if (caster.func_70068_e(target) > MISSION_RASENGAN_START_RANGE
                * MISSION_RASENGAN_START_RANGE
                || !caster.func_70635_at().func_75522_a(target)) {
            return false;
        }

        NpcAimHelper.aimAtTarget(caster, target);
        return spawnNpcRasengan(world, caster, target);
    }

    /**
     * Shared by both Rasengan casts; the entity's NPC auto-impact mode is configured with the
     * target before it is added.
     */
    private static boolean spawnNpcRasengan(ServerWorld world,
            ShinobiNpcEntity.CustomEntity caster,
            LivingEntity target) {
        UzumakiJutsuEntities.RasenganEntity rasengan =
                new UzumakiJutsuEntities.RasenganEntity(
                        UzumakiJutsuEntities.RASENGAN, world);
        rasengan.configureNpcAutoImpact(caster, target, NPC_SLOT,
                "naruto_uzumaki_rasengan");
        return world.func_217376_c(rasengan);
    }

    /**
     * Only the finals Naruto template or a Naruto-branch squad NPC may clone. The owner is the
     * finals owner or the player whose UUID the NPC stores; with no owner or no clone template
     * nothing happens. Up to two clones minus those already counted for the owner are created
     * around the caster, and true means at least one was added.
     */
    public static boolean shadowClone(ServerWorld world, ShinobiNpcEntity.CustomEntity caster,
            LivingEntity target) {
        boolean finalsCloneCaster = caster != null
                && "chunin_finals_naruto".equals(caster.getTemplateId());
        boolean squadCloneCaster = ShinobiSquadSystem.isNarutoBranchSquadNpc(caster);
        if (world == null
                || caster == null
                || target == null
                || (!finalsCloneCaster && !squadCloneCaster)) {
            return false;
        }

        ServerPlayerEntity owner = finalsCloneCaster
                ? ChuninExamStorySystem.getFinalsOwner(caster)
                : ownerOfNpc(world, caster);
        ShinobiNpcTemplate cloneTemplate =
                ShinobiNpcTemplateRegistry.get("chunin_finals_shadow_clone");
        if (owner == null || cloneTemplate == null) {
            return false;
        }

        int existingClones = finalsCloneCaster
                ? countFinalsNarutoClones(world, owner)
                : countSquadNarutoClones(world, owner);
        // Example: one counted clone leaves one slot, so one attempt; two or more counted leave
        // none and the cast fails.
        int availableSlots = Math.max(0,
                MAX_NARUTO_FINALS_CLONES - existingClones);
        if (availableSlots <= 0) {
            return false;
        }

        int spawned = 0;
        // This equals availableSlots, since that value never exceeds the cap.
        int attempts = Math.min(MAX_NARUTO_FINALS_CLONES, availableSlots);
        for (int i = 0; i < attempts; i++) {
            // Each clone gets its own random angle and a radius of 1.3 to 3.1 blocks from the
            // caster.
            double angle = caster.func_70681_au().nextDouble() * Math.PI * 2.0D;
            double radius = 1.3D + caster.func_70681_au().nextDouble() * 1.8D;
            ShinobiNpcEntity.CustomEntity clone =
                    (ShinobiNpcEntity.CustomEntity)
                            ShinobiNpcEntity.entity.func_200721_a(world);
            // A clone that cannot be created is skipped without counting as spawned.
            if (clone == null) {
                continue;
            }

            // The configure label separates finals clones from squad clones; squad clones also
            // copy the caster's skin and get the squad shadow clone flag that
            // countSquadNarutoClones matches, so they count against the cap.
            clone.configure(cloneTemplate, caster.getNpcLevel(), owner,
                    finalsCloneCaster
                            ? "chunin_finals_clone"
                            : "jonin_permanent_squad");
            clone.setEncounterTeamId(caster.getEncounterTeamId());
            if (squadCloneCaster) {
                clone.setSkinPath(caster.getSkinPath());
                clone.getPersistentData().func_74757_a(
                        "iceeramen_squad_shadow_clone", true);
                clone.getPersistentData().func_74778_a(
                        "iceeramen_squad_clan_root", "uzumaki");
                clone.getPersistentData().func_74778_a(
                        "iceeramen_squad_clan_branch", "rasengan");
            }
            double spawnX = caster.func_226277_ct_() + Math.cos(angle) * radius;
            double spawnZ = caster.func_226281_cx_() + Math.sin(angle) * radius;
            // Expiry is the value from func_82737_E plus 480 plus 0..79 ticks, e.g. a roll of 25
            // sets it 505 ticks ahead.
            clone.getPersistentData().func_74772_a(
                    "iceeramen_finals_clone_expires_at",
                    world.func_82737_E() + NARUTO_FINALS_CLONE_LIFETIME_TICKS
                            + caster.func_70681_au().nextInt(80));
            clone.func_70624_b(target);

            // A clone that cannot be placed near its spot, or fails the world check, has
            // func_70106_y called on it and does not count; only a successful add increments
            // spawned.
            if (!ShinobiNpcSpawnSafety.placeForSpawn(world, clone,
                    spawnX, caster.func_226278_cu_(), spawnZ,
                    false, true)
                    || !world.func_226669_j_(clone)) {
                clone.func_70106_y();
                continue;
            }
            if (world.func_217376_c(clone)) {
                spawned++;
            }
        }

        // Effects play once for the whole cast, and only if at least one clone was added.
        if (spawned > 0) {
            Vector3d center = caster.func_213303_ch()
                    .func_72441_c(0.0D, caster.func_213302_cg() * 0.55D, 0.0D);
            world.func_195598_a(ParticleTypes.field_197598_I,
                    center.field_72450_a, center.field_72448_b, center.field_72449_c,
                    34, 0.8D, 0.5D, 0.8D, 0.08D);
            world.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c,
                    SoundEvents.field_193784_dd, SoundCategory.PLAYERS, 0.55F, 1.2F);
        }
        return spawned > 0;
    }

    /**
     * Needs a valid target within 12 blocks with a clear line. Deals 4 × level-scale damage, then
     * applies a 60-tick root and silence anchored at the target's position, then plays red and
     * orange particles and a sound; it returns true whatever the root call does.
     */
    public static boolean uzumakiChains(ServerWorld world, ShinobiNpcEntity.CustomEntity caster,
            LivingEntity target) {
        if (!isValidTarget(caster, target) || !hasClearLine(caster, target, 12.0D)) {
            return false;
        }

        Vector3d center = target.func_213303_ch()
                .func_72441_c(0.0D, target.func_213302_cg() * 0.55D, 0.0D);
        target.func_70097_a(ElementalJutsuDamage.uzumakiChains(caster),
                4.0F * NpcJutsuCaster.levelScale(caster));
        CombatControlStatusSystem.rootAndSilenceFrom(caster, target,
                60, target.func_213303_ch(), "uzumaki_chains");
        world.func_195598_a(new RedstoneParticleData(0.95F, 0.04F, 0.02F, 1.15F),
                center.field_72450_a, center.field_72448_b, center.field_72449_c,
                28, 0.65D, 0.7D, 0.65D, 0.03D);
        world.func_195598_a(new RedstoneParticleData(1.0F, 0.62F, 0.12F, 0.85F),
                center.field_72450_a, center.field_72448_b, center.field_72449_c,
                12, 0.5D, 0.5D, 0.5D, 0.02D);
        world.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c,
                SoundEvents.field_232694_bB_, SoundCategory.PLAYERS, 0.65F, 1.1F);
        return true;
    }

    /**
     * Checks the target, aims, and returns whatever RasenshurikenCastHelper.castNpc reports.
     */
    public static boolean rasenshuriken(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        if (!isValidTarget(caster, target)) {
            return false;
        }
        NpcAimHelper.aimAtTarget(caster, target);
        return RasenshurikenCastHelper.castNpc(caster, target);
    }

    /**
     * D-rank casters deal 3.0 direct and 0.45 settle fan damage, all other tiers 8.0 and 1.5. A
     * random int seeds the projectile, and success means the helper returned a non-null
     * projectile.
     */
    public static boolean earthSpikes(ServerWorld world, ShinobiNpcEntity.CustomEntity caster,
            LivingEntity target) {
        if (!isValidTarget(caster, target)) {
            return false;
        }

        boolean dRankCaster = ShinobiRankTier.D.name().equals(caster.getTierName());
        float projectileDamage = dRankCaster
                ? D_RANK_EARTH_SPIKES_DIRECT_DAMAGE
                : 8.0F;
        float settleFanDamage = dRankCaster
                ? D_RANK_EARTH_SPIKES_FIELD_PULSE_DAMAGE
                : 1.5F;
        NpcAimHelper.aimAtTarget(caster, target);
        return EarthSpikesCastHelper.spawnProjectileAtTarget(world, caster, target,
                caster.func_70681_au().nextInt(), projectileDamage,
                settleFanDamage) != null;
    }

    /**
     * Returns a controller with a full orb set, or null. An existing controller is reused when it
     * has three orbs; it yields null while waiting for orb relink, running a focused attack, or
     * tied to a committed blast. Otherwise it and any uncommitted blast are torn down before a new
     * controller is spawned, confirmed as the tracked one, stored by UUID, and filled with orbs.
     */
    private static ScorchJutsuEntities.ScorchOrbControllerEntity
            createScorchControllerWithOrbs(
            ServerWorld world, ShinobiNpcEntity.CustomEntity caster,
            String requirementId) {
        // Throws, instead of returning null, when the caster is not in this server world.
        requireNpcWorld(world, caster, "NPC Scorch controller creation");
        ScorchJutsuEntities.ScorchOrbControllerEntity existing =
                findActiveScorchController(caster);
        if (existing != null) {
            // The relink check comes before the three-orb check, so a controller awaiting relink
            // is never reused even with three orbs.
            if (existing.isWaitingForOrbRelink()) {
                return null;
            }
            if (existing.hasThreeAvailableOrbs()) {
                return existing;
            }
            if (existing.isFocusedAttackActive()) {
                return null;
            }
            ScorchJutsuEntities.GreatSteamingBlastEntity activeGreat =
                    findActiveGreatSteamingBlast(caster);
            if (activeGreat != null
                    && activeGreat.isCommittedAction()) {
                return null;
            }
            if (activeGreat != null) {
                activeGreat.cancelForOwnerLifecycle();
            }
            existing.removeWithOrbs();
            clearNpcScorchState(caster);
        }

        ScorchJutsuEntities.ScorchOrbControllerEntity controller =
                new ScorchJutsuEntities.ScorchOrbControllerEntity(
                        ScorchJutsuEntities.SCORCH_ORB_CONTROLLER, world);
        controller.configure(caster);
        // A controller the world refuses gets func_70106_y; one that is not the tracked controller
        // is removed with its orbs, and neither case touches the stored keys.
        if (!world.func_217376_c(controller)) {
            controller.func_70106_y();
            return null;
        }
        if (ScorchJutsuEntities.findTrackedScorchController(caster)
                != controller) {
            controller.removeWithOrbs();
            return null;
        }
        caster.getPersistentData().func_186854_a(ACTIVE_SCORCH_CONTROLLER_KEY,
                controller.func_110124_au());
        // If summoning fails, the controller goes with its orbs and both stored keys are cleared,
        // undoing the UUID just written.
        if (!controller.summonFullOrbSet(caster, NPC_SLOT,
                requirementId)) {
            controller.removeWithOrbs();
            clearNpcScorchState(caster);
            return null;
        }
        return controller;
    }

    /**
     * Three-step lookup: the blast ScorchJutsuEntities tracks for the caster, refreshing the
     * stored UUID; then the stored UUID, if it resolves to a blast owned by the caster that passes
     * func_70089_S; then a scan of all loaded blasts for one owned by the caster, which is then
     * stored. A stale stored UUID is removed before the scan. Null for a null caster or one
     * outside a server world.
     */
    private static ScorchJutsuEntities.GreatSteamingBlastEntity
            findActiveGreatSteamingBlast(
            ShinobiNpcEntity.CustomEntity caster) {
        if (caster == null
                || !(caster.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        ScorchJutsuEntities.GreatSteamingBlastEntity tracked =
                ScorchJutsuEntities.findTrackedGreatSteamingBlast(caster);
        if (tracked != null) {
            caster.getPersistentData().func_186854_a(
                    ACTIVE_GREAT_STEAMING_BLAST_KEY,
                    tracked.func_110124_au());
            return tracked;
        }
        ServerWorld world = (ServerWorld) caster.field_70170_p;
        CompoundNBT data = caster.getPersistentData();
        if (data.func_186855_b(ACTIVE_GREAT_STEAMING_BLAST_KEY)) {
            Entity stored = world.func_217461_a(
                    data.func_186857_a(ACTIVE_GREAT_STEAMING_BLAST_KEY));
            if (stored instanceof ScorchJutsuEntities.GreatSteamingBlastEntity
                    && stored.func_70089_S()
                    && caster.func_110124_au().equals(
                    ((ScorchJutsuEntities.GreatSteamingBlastEntity) stored)
                            .getJutsuOwnerUuid())) {
                return (ScorchJutsuEntities.GreatSteamingBlastEntity) stored;
            }
            data.func_82580_o(ACTIVE_GREAT_STEAMING_BLAST_KEY);
        }

        UUID ownerId = caster.func_110124_au();
        Entity[] loaded = world.getEntities()
                .filter(entity -> entity instanceof
                        ScorchJutsuEntities.GreatSteamingBlastEntity)
                .toArray(Entity[]::new);
        for (Entity entity : loaded) {
            ScorchJutsuEntities.GreatSteamingBlastEntity candidate =
                    (ScorchJutsuEntities.GreatSteamingBlastEntity) entity;
            if (candidate.func_70089_S()
                    && ownerId.equals(candidate.getJutsuOwnerUuid())) {
                data.func_186854_a(ACTIVE_GREAT_STEAMING_BLAST_KEY,
                        candidate.func_110124_au());
                return candidate;
            }
        }
        return null;
    }

    /**
     * Same three-step lookup as findActiveGreatSteamingBlast, applied to the controller and its
     * key.
     */
    private static ScorchJutsuEntities.ScorchOrbControllerEntity
            findActiveScorchController(ShinobiNpcEntity.CustomEntity caster) {
        if (caster == null
                || !(caster.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        ScorchJutsuEntities.ScorchOrbControllerEntity tracked =
                ScorchJutsuEntities.findTrackedScorchController(caster);
        if (tracked != null) {
            caster.getPersistentData()
                    .func_186854_a(ACTIVE_SCORCH_CONTROLLER_KEY,
                            tracked.func_110124_au());
            return tracked;
        }
        ServerWorld world = (ServerWorld) caster.field_70170_p;
        CompoundNBT data = caster.getPersistentData();
        if (data.func_186855_b(ACTIVE_SCORCH_CONTROLLER_KEY)) {
            Entity stored = world.func_217461_a(
                    data.func_186857_a(ACTIVE_SCORCH_CONTROLLER_KEY));
            if (stored instanceof ScorchJutsuEntities.ScorchOrbControllerEntity
                    && stored.func_70089_S()
                    && caster.func_110124_au().equals(
                    ((ScorchJutsuEntities.ScorchOrbControllerEntity) stored)
                            .getJutsuOwnerUuid())) {
                return (ScorchJutsuEntities.ScorchOrbControllerEntity) stored;
            }
            data.func_82580_o(ACTIVE_SCORCH_CONTROLLER_KEY);
        }
        UUID ownerId = caster.func_110124_au();
        Entity[] entities = world.getEntities()
                .filter(entity -> entity instanceof
                        ScorchJutsuEntities.ScorchOrbControllerEntity)
                .toArray(Entity[]::new);
        for (Entity entity : entities) {
            ScorchJutsuEntities.ScorchOrbControllerEntity controller =
                    (ScorchJutsuEntities.ScorchOrbControllerEntity) entity;
            if (controller.func_70089_S()
                    && ownerId.equals(controller.getJutsuOwnerUuid())) {
                data.func_186854_a(ACTIVE_SCORCH_CONTROLLER_KEY,
                        controller.func_110124_au());
                return controller;
            }
        }
        return null;
    }

    /**
     * Clears both scorch keys together, so the controller and blast records are reset as a pair.
     */
    private static void clearNpcScorchState(
            ShinobiNpcEntity.CustomEntity caster) {
        if (caster == null) {
            return;
        }
        caster.getPersistentData().func_82580_o(ACTIVE_SCORCH_CONTROLLER_KEY);
        caster.getPersistentData()
                .func_82580_o(ACTIVE_GREAT_STEAMING_BLAST_KEY);
    }

    /**
     * Counts candidates in the box derived from the owner's bounds with 96.0 that pass
     * func_70089_S, share the owner's UUID and are finals clones per ChuninExamStorySystem; clones
     * outside that box do not count toward the cap.
     */
    private static int countFinalsNarutoClones(ServerWorld world, ServerPlayerEntity owner) {
        if (world == null || owner == null) {
            return 0;
        }
        AxisAlignedBB box = owner.func_174813_aQ().func_186662_g(96.0D);
        int count = 0;
        for (ShinobiNpcEntity.CustomEntity candidate : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, box)) {
            if (candidate != null
                    && candidate.func_70089_S()
                    && owner.func_110124_au().equals(candidate.getOwnerUUID())
                    && ChuninExamStorySystem.isFinalsCloneNpc(candidate)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same search as countFinalsNarutoClones, but matches squad NPCs carrying the squad shadow
     * clone flag that shadowClone sets.
     */
    private static int countSquadNarutoClones(ServerWorld world,
            ServerPlayerEntity owner) {
        if (world == null || owner == null) {
            return 0;
        }
        AxisAlignedBB box = owner.func_174813_aQ().func_186662_g(96.0D);
        int count = 0;
        for (ShinobiNpcEntity.CustomEntity candidate : world.func_217357_a(
                ShinobiNpcEntity.CustomEntity.class, box)) {
            if (candidate != null
                    && candidate.func_70089_S()
                    && owner.func_110124_au().equals(candidate.getOwnerUUID())
                    && ShinobiSquadSystem.isSquadNpc(candidate)
                    && candidate.getPersistentData().func_74767_n(
                    "iceeramen_squad_shadow_clone")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Throws on a world mismatch and returns false when no id is stored. A stored id resolving to
     * a mirrors entity that passes func_70089_S gives true; anything else drops the key and gives
     * false, so a stale id costs only one lookup.
     */
    private static boolean hasActiveDemonicMirrors(ServerWorld world, ShinobiNpcEntity.CustomEntity caster) {
        requireNpcWorld(world, caster, "NPC Demonic Ice Mirrors active lookup");
        CompoundNBT data = caster.getPersistentData();
        if (!data.func_74764_b(ACTIVE_DEMONIC_MIRRORS_KEY)) {
            return false;
        }

        int entityId = getStoredActiveEntityId(caster, ACTIVE_DEMONIC_MIRRORS_KEY,
                "NPC Demonic Ice Mirrors active lookup");
        Entity entity = world.func_73045_a(entityId);
        if (entity instanceof IceJutsuEntities.DemonicIceMirrorsEntity
                && entity.func_70089_S()) {
            return true;
        }

        data.func_82580_o(ACTIVE_DEMONIC_MIRRORS_KEY);
        return false;
    }

    /**
     * Returns 0 for an absent key; throws if the tag is not numeric or holds zero or a negative
     * id, so a bad stored value surfaces as an exception instead of a wrong lookup.
     */
    private static int getStoredActiveEntityId(ShinobiNpcEntity.CustomEntity caster,
            String key, String context) {
        if (caster == null) {
            throw new IllegalArgumentException(context + " requires an NPC owner.");
        }
        CompoundNBT data = caster.getPersistentData();
        if (!data.func_74764_b(key)) {
            return 0;
        }
        if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(context + " must store a numeric entity id.");
        }

        int entityId = data.func_74762_e(key);
        if (entityId <= 0) {
            throw new IllegalStateException(context + " contains invalid entity id "
                    + entityId + ".");
        }
        return entityId;
    }

    /**
     * Rejects a null caster and non-positive ids, so any value it stores is one that
     * getStoredActiveEntityId accepts.
     */
    private static void setStoredActiveEntityId(ShinobiNpcEntity.CustomEntity caster,
            String key, int entityId, String context) {
        if (caster == null) {
            throw new IllegalArgumentException(context + " requires an NPC owner.");
        }
        if (entityId <= 0) {
            throw new IllegalArgumentException(context
                    + " requires a positive entity id, received " + entityId + ".");
        }
        caster.getPersistentData().func_74768_a(key, entityId);
    }

    /**
     * Throws unless the caster exists, its world is exactly the given object, and that world's
     * field_72995_K flag is false.
     */
    private static void requireNpcWorld(ServerWorld world,
            ShinobiNpcEntity.CustomEntity caster, String context) {
        if (world == null
                || caster == null
                || caster.field_70170_p == null
                || caster.field_70170_p.field_72995_K
                || caster.field_70170_p != world) {
            throw new IllegalArgumentException(context
                    + " requires an NPC attached to the active server world.");
        }
    }

    /**
     * A target must differ from the caster, pass func_70089_S, fail func_175149_v, and not be
     * blocked by ShinobiNpcFriendlyFireSystem; null on either side is invalid.
     */
    private static boolean isValidTarget(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        return caster != null
                && target != null
                && target != caster
                && target.func_70089_S()
                && !target.func_175149_v()
                && !ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(caster, target);
    }

    /**
     * Range is compared squared, e.g. 12 blocks means 144. A block ray, ignoring fluids, runs from
     * the caster raised by 0.86 of func_70047_e to the target raised by 0.58 of func_213302_cg;
     * the line is clear on a null result, a miss, or when the hit's func_72436_e value to the aim
     * point is at most 1.44, so a block hit right at the target does not count.
     */
    private static boolean hasClearLine(LivingEntity caster, LivingEntity target, double range) {
        if (caster == null
                || target == null
                || caster.field_70170_p == null
                || caster.func_70068_e(target) > range * range) {
            return false;
        }
        Vector3d eye = caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e() * 0.86D, 0.0D);
        Vector3d targetPoint = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.58D, 0.0D);
        BlockRayTraceResult result = caster.field_70170_p.func_217299_a(new RayTraceContext(eye, targetPoint,
                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, caster));
        return result == null
                || result.func_216346_c() == RayTraceResult.Type.MISS
                || result.func_216347_e().func_72436_e(targetPoint) <= 1.44D;
    }

    /**
     * Clears the control debuffs tracked by both StatusController and CombatControlStatusSystem.
     */
    private static void clearTrapLikeStatuses(LivingEntity entity) {
        StatusController.clearControlDebuffs(entity);
        CombatControlStatusSystem.clearRootAndSilence(entity);
    }

    /**
     * Places the caster desiredDistance back from the target along the x and z parts of the
     * caster-to-target direction, at the target's height, then re-aims. When the two positions
     * nearly coincide, the caster's func_70040_Z vector stands in. Example: caster at x=0, target
     * at x=10 on the same level, distance 1.45 puts the caster at x=8.55.
     */
    private static void closeDistance(ShinobiNpcEntity.CustomEntity caster, LivingEntity target, double desiredDistance) {
        Vector3d away = target.func_213303_ch().func_178788_d(caster.func_213303_ch());
        if (away.func_189985_c() < 0.001D) {
            away = caster.func_70040_Z();
        }
        Vector3d direction = safeNormalize(away, caster.func_70040_Z());
        caster.func_70634_a(target.func_226277_ct_() - direction.field_72450_a * desiredDistance,
                target.func_226278_cu_(),
                target.func_226281_cx_() - direction.field_72449_c * desiredDistance);
        NpcAimHelper.aimAtTarget(caster, target);
    }

    /**
     * Resolves the NPC's stored owner UUID through the server's player lookup; null when there is
     * no server or no owner UUID, and otherwise whatever that lookup returns.
     */
    private static ServerPlayerEntity ownerOfNpc(ServerWorld world, ShinobiNpcEntity.CustomEntity npc) {
        if (world == null || npc == null || world.func_73046_m() == null) {
            return null;
        }
        UUID ownerId = npc.getOwnerUUID();
        return ownerId == null ? null : world.func_73046_m().func_184103_al().func_177451_a(ownerId);
    }

    /**
     * Normalizes the direction, else the fallback, else returns the +Z unit vector; a vector whose
     * func_189985_c value is at or below 0.0001 counts as zero.
     */
    private static Vector3d safeNormalize(Vector3d direction, Vector3d fallback) {
        if (direction != null && direction.func_189985_c() > 0.0001D) {
            return direction.func_72432_b();
        }
        if (fallback != null && fallback.func_189985_c() > 0.0001D) {
            return fallback.func_72432_b();
        }
        return new Vector3d(0.0D, 0.0D, 1.0D);
    }
}
