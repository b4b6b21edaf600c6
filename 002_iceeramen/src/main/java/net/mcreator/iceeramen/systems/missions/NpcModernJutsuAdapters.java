/*
 * Lets shinobi NPCs cast jutsu whose entity and helper classes are built around a caster, usually
 * by aiming at the target, spawning a jutsu entity set up with slot 0 and a move id, and reporting
 * whether the cast started. Several casts have a matching can/should predicate that applies the
 * same gates with no side effects, so AI code can ask before casting. The NPC's persistent NBT
 * records its live Demonic Ice Mirrors (entity id) and its Scorch controller and Great Steaming
 * Blast (UUIDs). Lookups check these records against the tracked-entity lookups and drop keys that
 * point at the wrong entity. The cleanup methods cancel or remove the NPC's own lingering jutsu
 * entities and clear those keys, while the Neji-style Air Palm volley continues through
 * JutsuTaskScheduler.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.UUID;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.facilities.StormsteelDefenderJutsuPacing;
import net.mcreator.iceeramen.systems.jutsu.AburameJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.EarthSpikesCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.HyugaJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.IburiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.IceJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.IceJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.InuzukaStoryVisuals;
import net.mcreator.iceeramen.systems.jutsu.JutsuTaskScheduler;
import net.mcreator.iceeramen.systems.jutsu.LavaJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.NaraJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.RasenshurikenCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SageJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SageJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.ScorchJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.ShacklingStakesStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UchihaVisualNetwork;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodClonePassiveSystem;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodLockingWallCastHelper;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeService;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightStoryCopies;
import net.mcreator.iceeramen.systems.progression.GenjutsuContestSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/** Converts modern player jutsu casters into NPC-safe, owner-safe implementations. */
public final class NpcModernJutsuAdapters {
    /**
     * Slot index passed to each configure or trigger call below that takes one, so every NPC cast
     * here uses slot 0.
     */
    private static final int NPC_SLOT = 0;
    /**
     * Persistent-data key holding the int network id of the NPC's current mirrors entity;
     * hasActiveDemonicMirrors removes it once the id no longer resolves to a living mirrors
     * entity.
     */
    private static final String ACTIVE_DEMONIC_MIRRORS_KEY = "iceeramen_npc_active_demonic_ice_mirrors";
    /**
     * Persistent-data key holding the UUID of the NPC's Scorch orb controller; it is cleared
     * together with the blast key in clearNpcScorchState.
     */
    private static final String ACTIVE_SCORCH_CONTROLLER_KEY = "iceeramen_npc_active_scorch_controller";
    /**
     * Persistent-data key holding the UUID of the NPC's Great Steaming Blast, written only after
     * greatSteamingBlast passes all of its checks.
     */
    private static final String ACTIVE_GREAT_STEAMING_BLAST_KEY = "iceeramen_npc_active_great_steaming_blast";
    /**
     * Total shots in a volley, counting the first shot fired directly by airPalm, so the scheduler
     * adds three follow-ups.
     */
    private static final int FINALS_NEJI_AIR_PALM_SHOTS = 4;
    /**
     * Gap bounds are inclusive: randomGap yields 3 + nextInt(5), so 3 to 7 ticks between shots.
     */
    private static final int FINALS_NEJI_AIR_PALM_MIN_GAP_TICKS = 3;
    private static final int FINALS_NEJI_AIR_PALM_MAX_GAP_TICKS = 7;
    /**
     * Cap on live clones per owner, counted within 96 blocks of that owner before spawning.
     */
    private static final int MAX_NARUTO_FINALS_CLONES = 2;
    /**
     * 480 ticks base lifetime; shadowClone adds 0 to 79 random ticks to each clone's expiry.
     */
    private static final int NARUTO_FINALS_CLONE_LIFETIME_TICKS = 20 * 24;
    /**
     * Compared squared against distance squared, so the limit is 144 for a 12-block reach.
     */
    private static final double MISSION_RASENGAN_START_RANGE = 12.0D;
    /**
     * Used instead of 8.0 direct and 1.5 field-pulse damage when the NPC's tier name matches
     * ShinobiRankTier.D.
     */
    private static final float D_RANK_EARTH_SPIKES_DIRECT_DAMAGE = 3.0F;
    private static final float D_RANK_EARTH_SPIKES_FIELD_PULSE_DAMAGE = 0.45F;
    /**
     * NBT type id that matches any numeric tag when passed to a type-checked contains lookup, so
     * byte, short, int or long entries all pass.
     */
    private static final int TAG_ANY_NUMERIC = 99;

    private NpcModernJutsuAdapters() {
    }

    /**
     * Needs a valid target with a clear line within 20 blocks. The real work runs as a callback
     * inside the Itachi night trap check, and its boolean becomes the cast result. Damage must
     * land before root and silence are tried, so a blocked hit leaves the target free.
     */
    public static boolean sasukeGenjutsu(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!isValidTarget(npc, target) || !hasClearLine(npc, target, 20.0D))
            return false;
        // Worked numbers at level 1.0: damage 16 and duration round(60 × 1.0) = 60 ticks. At level
        // 2.0 the multiplier caps at 1.45 for 87 ticks, and at level 0.5 the 30 ticks are raised
        // to the 48 floor.
        float level = NpcJutsuCaster.levelScale(npc);
        float damage = 16.0F * level;
        int durationTicks = Math.min(88, Math.max(48, Math.round(60.0F * Math.min(1.45F, level))));
        int trapDurationTicks = GenjutsuContestSystem.scaleDuration(npc, target, durationTicks);
        // The trap duration is passed through GenjutsuContestSystem.scaleDuration first, so the 48
        // to 88 clamp applies before scaling, not after.
        return ClanMissionSystem.tryApplyItachiNightNpcTrap(npc, target, () -> {
            // The wood clone interception is only consulted when the control would actually land
            // before a wood clone. Otherwise it is marked not applicable, so it cannot swallow the
            // cast.
            YamatoWoodClonePassiveSystem.HardControlInterception interception = CombatControlStatusSystem
                    .wouldAcquireRootAndSilenceBeforeWoodClone(npc, target, trapDurationTicks,
                            "uchiha_sasuke_genjutsu")
                            ? YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(npc, target,
                                    "uchiha_sasuke_genjutsu")
                            : YamatoWoodClonePassiveSystem.HardControlInterception.NOT_APPLICABLE;
            // An interception that consumes the control attempt still counts as a successful cast,
            // even though no damage or control was applied.
            if (interception.consumesControlAttempt()) {
                return true;
            }
            DamageSource source = ElementalJutsuDamage.genjutsu(npc);
            boolean hit = ShinobiDamageFeedbackAttribution.attack(npc, target, source, damage);
            if (!hit) {
                return false;
            }
            // Root and silence use the target's current position and the same damage source as the
            // hit, and only count as accepted hard control after the damage went through.
            boolean trapped = CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(npc, target,
                    trapDurationTicks, target.func_213303_ch(), "uchiha_sasuke_genjutsu", source);
            // The overlay goes only to players, and only when the root actually took hold.
            if (trapped && target instanceof ServerPlayerEntity) {
                UchihaVisualNetwork.sendSasukeGenjutsuOverlay((ServerPlayerEntity) target, trapDurationTicks);
            }
            return true;
        });
    }

    /**
     * Applies the same range, line-of-sight and trap gates as sasukeGenjutsu without damaging or
     * controlling anything.
     */
    public static boolean canSasukeGenjutsu(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            LivingEntity target) {
        return isValidTarget(npc, target) && hasClearLine(npc, target, 20.0D)
                && ClanMissionSystem.canApplyItachiNightNpcTrap(npc, target);
    }

    /**
     * Always returns true. It strips the caster's own root, silence and control debuffs, then
     * applies stealth for the helper-supplied duration and sends the matching visual. The target
     * is not used.
     */
    public static boolean crowGenjutsu(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        int totalDurationTicks = UchihaJutsuCastHelper.getCrowGenjutsuInvisibilityTicks(npc);
        CombatControlStatusSystem.clearRootAndSilence(npc);
        clearTrapLikeStatuses(npc);
        StatusController.applyStealth(npc, totalDurationTicks, 0, "uchiha_itachi_crow_genjutsu");
        UchihaVisualNetwork.sendCrowGenjutsu(npc, totalDurationTicks);
        return true;
    }


    /**
     * False if the NPC is null or already stealthed, and true whenever it is rooted or silenced.
     * Otherwise it triggers on recent damage, health at or below 55%, or a target within 6 blocks
     * (36 squared). Example: 22 of 40 HP is 0.55, so it fires.
     */
    public static boolean shouldCrowGenjutsu(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (npc == null || StatusController.isActive(npc, "stealth"))
            return false;
        if (CombatControlStatusSystem.isMovementRooted(npc) || CombatControlStatusSystem.isJutsuSilenced(npc))
            return true;
        // The 1.0 floor keeps the health ratio from dividing by zero when max health reads as
        // zero.
        float maxHp = Math.max(1.0F, npc.func_110138_aP());
        return npc.field_70737_aN > 0 || npc.func_110143_aJ() / maxHp <= 0.55F
                || (target != null && npc.func_70068_e(target) <= 36.0D);
    }

    /**
     * Runs the full canShacklingStakes check again before aiming, so the start call only sees
     * targets in range, in sight and controllable.
     */
    public static boolean shacklingStakes(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!canShacklingStakes(world, npc, target))
            return false;
        NpcAimHelper.aimAtTarget(npc, target);
        return ShacklingStakesStatusSystem.tryStart(npc, target);
    }

    public static boolean canShacklingStakes(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            LivingEntity target) {
        // Besides range and sight within 22 blocks, the target must accept control from this NPC
        // and pass the Itachi night trap check.
        return isValidTarget(npc, target) && hasClearLine(npc, target, 22.0D)
                && CombatControlStatusSystem.canApplyControlFrom(npc, target)
                && ClanMissionSystem.canApplyItachiNightNpcTrap(npc, target);
    }

    /**
     * An upgraded tier above zero replaces the channel with an upgraded spear field, and either
     * path returns true.
     */
    public static boolean shatteringIceSpear(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            LivingEntity target) {
        NpcAimHelper.aimAtTarget(npc, target);
        int upgradedTier = KekkeiJutsuUpgradeService.getEffectiveTier(npc, "ice_shattering_ice_spear");
        if (upgradedTier > 0) {
            IceJutsuEntities.castUpgradedIceSpearField(npc, upgradedTier);
            return true;
        }
        // The base spear is a channel entity that takes over after it is added to the world; the
        // target only steers the initial aim.
        IceJutsuEntities.IceSpikeChannelEntity channel = new IceJutsuEntities.IceSpikeChannelEntity(
                IceJutsuEntities.ICE_SPIKE_CHANNEL, world);
        channel.configure(npc, NPC_SLOT, "ice_shattering_ice_spear");
        world.func_217376_c(channel);
        return true;
    }

    public static boolean iceSword(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        // Delegates the whole cast and its result to the helper; world and target are not used.
        return IceJutsuCastHelper.castIceSwordNpc(npc);
    }

    /**
     * Allows one mirror set per NPC, and only against a valid target within 11.5 blocks (compared
     * as 132.25 squared).
     */
    public static boolean canDemonicIceMirrors(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            LivingEntity target) {
        return isValidTarget(npc, target) && npc.func_70068_e(target) <= 11.5D * 11.5D
                && !hasActiveDemonicMirrors(world, npc);
    }

    public static boolean demonicIceMirrors(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            LivingEntity target) {
        if (!canDemonicIceMirrors(world, npc, target))
            return false;
        IceJutsuEntities.DemonicIceMirrorsEntity mirrors = new IceJutsuEntities.DemonicIceMirrorsEntity(
                IceJutsuEntities.DEMONIC_ICE_MIRRORS, world);
        mirrors.configure(npc, NPC_SLOT, "ice_demonic_ice_mirrors");
        world.func_217376_c(mirrors);
        // The id is recorded after the spawn call so the next canDemonicIceMirrors call sees the
        // mirrors as active. The setter throws if the entity id is not positive.
        setStoredActiveEntityId(npc, ACTIVE_DEMONIC_MIRRORS_KEY, mirrors.func_145782_y(),
                "NPC Demonic Ice Mirrors active state");
        return true;
    }

    /**
     * The channel gets the upgrade tier for this move and fires its first rock right after being
     * added. It returns true without checking the target.
     */
    public static boolean scorchingStreamRock(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            LivingEntity target) {
        NpcAimHelper.aimAtTarget(npc, target);
        LavaJutsuEntities.ScorchingStreamRockChannelEntity channel = new LavaJutsuEntities.ScorchingStreamRockChannelEntity(
                LavaJutsuEntities.SCORCHING_STREAM_ROCK_CHANNEL, world);
        channel.configure(npc, NPC_SLOT, "lava_release_scorching_stream_rock",
                KekkeiJutsuUpgradeService.getEffectiveTier(npc, "lava_release_scorching_stream_rock"));
        world.func_217376_c(channel);
        channel.fireInitialRock();
        return true;
    }

    public static boolean quicklimeCongealing(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            LivingEntity target) {
        NpcAimHelper.aimAtTarget(npc, target);
        LavaJutsuEntities.QuicklimeProjectileEntity projectile = new LavaJutsuEntities.QuicklimeProjectileEntity(
                LavaJutsuEntities.QUICKLIME_PROJECTILE, world);
        // The projectile is given a lob direction toward the target rather than a straight aim
        // vector.
        projectile.configure(npc, NPC_SLOT, "lava_release_quicklime_congealing",
                NpcAimHelper.lobDirectionToTarget(npc, target));
        world.func_217376_c(projectile);
        return true;
    }

    /**
     * Refused while a committed Great Steaming Blast exists. Otherwise it reuses or builds a
     * controller with a full orb set and reports whether the focused attack started.
     */
    public static boolean extremelySteamingMurder(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            LivingEntity target) {
        if (!isValidTarget(npc, target))
            return false;
        if (hasCommittedGreatSteamingBlast(npc))
            return false;
        NpcAimHelper.aimAtTarget(npc, target);
        ScorchJutsuEntities.ScorchOrbControllerEntity controller = createScorchControllerWithOrbs(world, npc,
                "scorch_extremely_steaming_murder");
        return controller != null && controller.triggerFocusedAttack(npc, target, NPC_SLOT);
    }

    /**
     * Needs a full set of three available orbs. Each later failure (spawn refused, blast not alive
     * or not the tracked one, controller refusing to begin) removes the blast, the controller and
     * its orbs, and both scorch keys.
     */
    public static boolean greatSteamingBlast(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            LivingEntity target) {
        if (!isValidTarget(npc, target) || hasCommittedGreatSteamingBlast(npc))
            return false;
        NpcAimHelper.aimAtTarget(npc, target);
        ScorchJutsuEntities.ScorchOrbControllerEntity controller = createScorchControllerWithOrbs(world, npc,
                "scorch_great_steaming_blast");
        if (controller == null || !controller.hasThreeAvailableOrbs())
            return false;
        ScorchJutsuEntities.GreatSteamingBlastEntity great = new ScorchJutsuEntities.GreatSteamingBlastEntity(
                ScorchJutsuEntities.GREAT_STEAMING_BLAST, world);
        great.configure(npc, controller, NPC_SLOT, "scorch_great_steaming_blast");
        if (!world.func_217376_c(great)) {
            controller.removeWithOrbs();
            clearNpcScorchState(npc);
            return false;
        }
        // Checks that the world kept the new blast and that the tracked lookup returns this
        // instance, not an older one.
        if (!great.func_70089_S()
                || ScorchJutsuEntities.findTrackedGreatSteamingBlast(npc) != great) {
            great.func_70106_y();
            controller.removeWithOrbs();
            clearNpcScorchState(npc);
            return false;
        }
        if (!controller.beginGreatBlast(great)) {
            great.func_70106_y();
            controller.removeWithOrbs();
            clearNpcScorchState(npc);
            return false;
        }
        // The blast UUID is stored only after all checks pass, so hasCommittedGreatSteamingBlast
        // never sees a half-built cast.
        npc.getPersistentData().func_186854_a(ACTIVE_GREAT_STEAMING_BLAST_KEY, great.func_110124_au());
        return true;
    }

    /**
     * True only when a live, owner-matched blast exists and reports itself as a committed action.
     */
    public static boolean hasCommittedGreatSteamingBlast(ShinobiNpcEntity.CustomEntity npc) {
        ScorchJutsuEntities.GreatSteamingBlastEntity great = findActiveGreatSteamingBlast(npc);
        return great != null && great.isCommittedAction();
    }

    /**
     * Tears down all Scorch state for this NPC: the tracked blast and controller first, then a
     * scan of loaded entities that catches owner-matched leftovers by UUID. The scan cancels
     * blasts, then removes controllers with their orbs, then stray orbs.
     */
    public static void cleanupScorchCommitment(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || !(npc.field_70170_p instanceof ServerWorld))
            return;
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        java.util.UUID ownerId = npc.func_110124_au();
        ScorchJutsuEntities.GreatSteamingBlastEntity trackedGreat = ScorchJutsuEntities.findTrackedGreatSteamingBlast(npc);
        if (trackedGreat != null)
            trackedGreat.cancelForOwnerLifecycle();
        ScorchJutsuEntities.ScorchOrbControllerEntity trackedController = ScorchJutsuEntities.findTrackedScorchController(npc);
        if (trackedController != null)
            trackedController.removeWithOrbs();
        // The matches are copied into an array before anything is removed, so the removals do not
        // change the sequence being looped over.
        Entity[] loaded = world.getEntities()
                .filter(e -> e instanceof ScorchJutsuEntities.GreatSteamingBlastEntity
                        || e instanceof ScorchJutsuEntities.ScorchOrbControllerEntity
                        || e instanceof ScorchJutsuEntities.ScorchOrbEntity)
                .toArray(Entity[]::new);
        for (Entity entity : loaded) {
            if (entity instanceof ScorchJutsuEntities.GreatSteamingBlastEntity) {
                ScorchJutsuEntities.GreatSteamingBlastEntity great = (ScorchJutsuEntities.GreatSteamingBlastEntity) entity;
                if (great.func_70089_S() && ownerId.equals(great.getJutsuOwnerUuid()))
                    great.cancelForOwnerLifecycle();
            }
        }
        for (Entity entity : loaded) {
            if (entity instanceof ScorchJutsuEntities.ScorchOrbControllerEntity) {
                ScorchJutsuEntities.ScorchOrbControllerEntity controller = (ScorchJutsuEntities.ScorchOrbControllerEntity) entity;
                if (controller.func_70089_S() && ownerId.equals(controller.getJutsuOwnerUuid()))
                    controller.removeWithOrbs();
            }
        }
        for (Entity entity : loaded) {
            if (entity instanceof ScorchJutsuEntities.ScorchOrbEntity) {
                ScorchJutsuEntities.ScorchOrbEntity orb = (ScorchJutsuEntities.ScorchOrbEntity) entity;
                if (orb.func_70089_S() && ownerId.equals(orb.getJutsuOwnerUuid()))
                    orb.func_70106_y();
            }
        }
        // Both keys are cleared at the end, whatever was found.
        clearNpcScorchState(npc);
    }

    /**
     * Clears only the two persistent keys and leaves any live Scorch entities alone.
     */
    public static void clearScorchCommitmentState(ShinobiNpcEntity.CustomEntity npc) {
        clearNpcScorchState(npc);
    }

    /**
     * Matches mirrors by owner UUID across all loaded mirrors entities, not by the stored id, so
     * it also removes mirrors the key no longer points to.
     */
    public static void cleanupDemonicIceMirrors(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || !(npc.field_70170_p instanceof ServerWorld))
            return;
        java.util.UUID ownerId = npc.func_110124_au();
        Entity[] loaded = ((ServerWorld) npc.field_70170_p).getEntities()
                .filter(e -> e instanceof IceJutsuEntities.DemonicIceMirrorsEntity).toArray(Entity[]::new);
        for (Entity entity : loaded) {
            IceJutsuEntities.DemonicIceMirrorsEntity mirrors = (IceJutsuEntities.DemonicIceMirrorsEntity) entity;
            if (mirrors.func_70089_S() && ownerId.equals(mirrors.getJutsuOwnerUuid()))
                mirrors.func_70106_y();
        }
        npc.getPersistentData().func_82580_o(ACTIVE_DEMONIC_MIRRORS_KEY);
    }

    /**
     * Releases the pacing commitment, removes mirrors and cancels frog calls, then scans for this
     * NPC's shadow, ice spike and frog-call entities. Each type is matched in its own way:
     * isOwnedBy, field owner UUID, or owner identity.
     */
    public static void cleanupControlCommitments(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || !(npc.field_70170_p instanceof ServerWorld))
            return;
        StormsteelDefenderJutsuPacing.releaseControlCommitment(npc);
        cleanupDemonicIceMirrors(npc);
        SageJutsuCastHelper.cancelFrogCallForOwner(npc);
        java.util.UUID ownerId = npc.func_110124_au();
        Entity[] loaded = ((ServerWorld) npc.field_70170_p).getEntities()
                .filter(e -> e instanceof NaraJutsuEntities.ShadowPossessionEntity
                        || e instanceof NaraJutsuEntities.ShadowStrangleEntity
                        || e instanceof IceJutsuEntities.IceSpikeChannelEntity
                        || e instanceof IceJutsuEntities.IceSpikePatchEntity
                        || e instanceof SageJutsuEntities.FrogCallController)
                .toArray(Entity[]::new);
        // Shadow and channel entities are cancelled through their own cancel methods, patches are
        // simply removed, and frog-call controllers cancel and commit their cooldown.
        for (Entity entity : loaded) {
            if (entity instanceof NaraJutsuEntities.ShadowPossessionEntity) {
                NaraJutsuEntities.ShadowPossessionEntity shadow = (NaraJutsuEntities.ShadowPossessionEntity) entity;
                if (shadow.isOwnedBy(npc))
                    shadow.cancelImmediately();
            } else if (entity instanceof NaraJutsuEntities.ShadowStrangleEntity) {
                NaraJutsuEntities.ShadowStrangleEntity strangle = (NaraJutsuEntities.ShadowStrangleEntity) entity;
                if (strangle.isOwnedBy(npc))
                    strangle.cancelImmediately();
            } else if (entity instanceof IceJutsuEntities.IceSpikeChannelEntity) {
                IceJutsuEntities.IceSpikeChannelEntity channel = (IceJutsuEntities.IceSpikeChannelEntity) entity;
                if (channel.isOwnedBy(npc))
                    channel.cancelImmediately();
            } else if (entity instanceof IceJutsuEntities.IceSpikePatchEntity) {
                IceJutsuEntities.IceSpikePatchEntity patch = (IceJutsuEntities.IceSpikePatchEntity) entity;
                if (ownerId.equals(patch.getFieldOwnerId()))
                    patch.func_70106_y();
            } else if (entity instanceof SageJutsuEntities.FrogCallController) {
                SageJutsuEntities.FrogCallController frog = (SageJutsuEntities.FrogCallController) entity;
                if (frog.getOwner() == npc)
                    frog.cancelAndCommitCooldown();
            }
        }
    }

    /**
     * Drops only the mirrors key; any mirrors entity that still exists is untouched.
     */
    public static void clearDemonicIceMirrorsState(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null)
            return;
        npc.getPersistentData().func_82580_o(ACTIVE_DEMONIC_MIRRORS_KEY);
    }

    /**
     * Aims, spawns the shadow entity and returns true without checking the target or the spawn
     * result; the entity handles the rest of the jutsu. The strangle and both Aburame swarm casts
     * follow the same pattern.
     */
    public static boolean shadowPossession(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            LivingEntity target) {
        NpcAimHelper.aimAtTarget(npc, target);
        NaraJutsuEntities.ShadowPossessionEntity shadow = new NaraJutsuEntities.ShadowPossessionEntity(
                NaraJutsuEntities.SHADOW_POSSESSION, world);
        shadow.configure(npc, NPC_SLOT, "nara_shadow_possession");
        world.func_217376_c(shadow);
        return true;
    }

    public static boolean shadowStrangle(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        NpcAimHelper.aimAtTarget(npc, target);
        NaraJutsuEntities.ShadowStrangleEntity strangle = new NaraJutsuEntities.ShadowStrangleEntity(
                NaraJutsuEntities.SHADOW_STRANGLE, world);
        strangle.configure(npc, NPC_SLOT, "nara_shadow_strangle");
        world.func_217376_c(strangle);
        return true;
    }

    public static boolean kikaichuSphere(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        NpcAimHelper.aimAtTarget(npc, target);
        AburameJutsuEntities.KikaichuSwarmEntity swarm = new AburameJutsuEntities.KikaichuSwarmEntity(
                AburameJutsuEntities.KIKAICHU_SWARM, world);
        swarm.configure(npc, NPC_SLOT, "shino_aburame_kikaichu_sphere");
        world.func_217376_c(swarm);
        return true;
    }

    public static boolean chakraDrainSwarm(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        NpcAimHelper.aimAtTarget(npc, target);
        AburameJutsuEntities.ChakraDrainSwarmEntity swarm = new AburameJutsuEntities.ChakraDrainSwarmEntity(
                AburameJutsuEntities.CHAKRA_DRAIN_SWARM, world);
        swarm.configure(npc, NPC_SLOT, "shino_aburame_chakra_drain_insect");
        world.func_217376_c(swarm);
        return true;
    }

    /**
     * Spawns the smoke form around the caster; the target is not used.
     */
    public static boolean smokeForm(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        IburiJutsuEntities.IburiSmokeFormEntity smoke = new IburiJutsuEntities.IburiSmokeFormEntity(
                IburiJutsuEntities.IBURI_SMOKE_FORM, world);
        smoke.configure(npc, NPC_SLOT, "iburi_smoke_form");
        world.func_217376_c(smoke);
        return true;
    }

    /**
     * Teleports to 1.5 blocks from the target, spawns a smoke form, arms its fist, and returns
     * whether consuming the fist on the target succeeded.
     */
    public static boolean smokeFist(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!isValidTarget(npc, target))
            return false;
        closeDistance(npc, target, 1.5D);
        IburiJutsuEntities.IburiSmokeFormEntity smoke = new IburiJutsuEntities.IburiSmokeFormEntity(
                IburiJutsuEntities.IBURI_SMOKE_FORM, world);
        smoke.configure(npc, NPC_SLOT, "iburi_smoke_fist");
        world.func_217376_c(smoke);
        smoke.armSmokeFist();
        return smoke.consumeSmokeFist(target);
    }

    /**
     * Requires a clear line within 12 blocks. Casters with neither the Neji finals template nor
     * the volley flag fire one shot and return its result. Volley casters fire one shot now, queue
     * the follow-ups and report success.
     */
    public static boolean airPalm(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!isValidTarget(npc, target) || !hasClearLine(npc, target, 12.0D))
            return false;
        if (!"chunin_finals_neji".equals(npc.getTemplateId())
                && !NpcFightRuntime.moveFlag(npc, "hyuga_air_palm", "volley"))
            return fireAirPalmShot(world, npc, target);
        fireAirPalmShot(world, npc, target);
        scheduleFinalsNejiAirPalmFollowUps(world, npc, target);
        return true;
    }

    /**
     * Checks the target and line again because scheduled follow-ups call this ticks later. Damage
     * is 20 × level scale, and a hit adds knockback along the aim. It returns true even when the
     * attack is refused.
     */
    private static boolean fireAirPalmShot(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!isValidTarget(npc, target) || !hasClearLine(npc, target, 12.0D))
            return false;
        // Aim runs from 74% of the caster's eye height to 55% of the target's height, and falls
        // back to the caster's look vector if the two points coincide.
        Vector3d origin = npc.func_213303_ch().func_72441_c(0.0D, npc.func_70047_e() * 0.74D, 0.0D);
        Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.55D, 0.0D);
        Vector3d direction = safeNormalize(center.func_178788_d(origin), npc.func_70040_Z());
        // The blast reach is the distance plus one block, clamped to 2 to 12. Example: a target 5
        // blocks away gives 6, and one 0.4 blocks away gives 2.
        double range = Math.min(12.0D, Math.max(2.0D, origin.func_72438_d(center) + 1.0D));
        HyugaJutsuEntities.AirPalmBlastEntity blast = new HyugaJutsuEntities.AirPalmBlastEntity(
                HyugaJutsuEntities.AIR_PALM_BLAST, world);
        blast.configure(npc, origin, direction, range,
                npc.func_145782_y() * 73471 + npc.field_70173_aa * 37 + npc.func_70681_au().nextInt(4096));
        world.func_217376_c(blast);
        boolean hit = ShinobiDamageFeedbackAttribution.attack(npc, target, ElementalJutsuDamage.air(npc),
                20.0F * NpcJutsuCaster.levelScale(npc));
        if (hit) {
            // Horizontal push of 1.35 × the aim direction plus 0.18 upward; the flag on the next
            // line marks the velocity change so it reaches clients.
            target.func_70024_g(direction.field_72450_a * 1.35D, 0.18D, direction.field_72449_c * 1.35D);
            target.field_70133_I = true;
        }
        return true;
    }

    private static void scheduleFinalsNejiAirPalmFollowUps(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            LivingEntity target) {
        if (world == null || npc == null || target == null)
            return;
        // The volley keeps only the target's UUID and is scheduled under the caster's UUID, so
        // each run gets the caster back from the scheduler.
        new FinalsNejiAirPalmFollowUps(target.func_110124_au()).start(world, npc);
    }

    /**
     * Scheduled task for the rest of a volley. shotsFired starts at 1 because airPalm already
     * fired the first shot.
     */
    private static final class FinalsNejiAirPalmFollowUps implements JutsuTaskScheduler.Task {
        private final java.util.UUID targetId;
        private int shotsFired = 1;

        private FinalsNejiAirPalmFollowUps(java.util.UUID targetId) {
            this.targetId = targetId;
        }

        private void start(ServerWorld world, ShinobiNpcEntity.CustomEntity npc) {
            JutsuTaskScheduler.schedule(world, npc.func_110124_au(), randomGap(npc), this);
        }

        @Override
        public int run(ServerWorld world, Entity owner) {
            Entity targetEntity = world.func_217461_a(targetId);
            if (!(owner instanceof ShinobiNpcEntity.CustomEntity) || !(targetEntity instanceof LivingEntity))
                return -1;
            ShinobiNpcEntity.CustomEntity caster = (ShinobiNpcEntity.CustomEntity) owner;
            LivingEntity target = (LivingEntity) targetEntity;
            boolean volleyCaster = "chunin_finals_neji".equals(caster.getTemplateId())
                    || NpcFightRuntime.moveFlag(caster, "hyuga_air_palm", "volley");
            if (!target.func_70089_S() || !volleyCaster
                    || !fireAirPalmShot(world, caster, target)) {
                return -1;
            }
            shotsFired++;
            // Counting from 1, the runs raise shotsFired to 2, 3 and 4, and the third follow-up
            // returns -1, which gives four shots in total.
            return shotsFired >= FINALS_NEJI_AIR_PALM_SHOTS ? -1 : randomGap(caster);
        }

        private static int randomGap(ShinobiNpcEntity.CustomEntity npc) {
            // Example: nextInt(7 − 3 + 1) = nextInt(5) gives 0 to 4, so gaps range from 3 to 7
            // ticks.
            return FINALS_NEJI_AIR_PALM_MIN_GAP_TICKS
                    + npc.func_70681_au().nextInt(FINALS_NEJI_AIR_PALM_MAX_GAP_TICKS
                            - FINALS_NEJI_AIR_PALM_MIN_GAP_TICKS + 1);
        }
    }

    /**
     * Teleports to 1.25 blocks from the target, then aims and spawns the rasengan.
     */
    public static boolean rasengan(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!isValidUzumakiTarget(world, npc, target))
            return false;
        closeDistance(npc, target, 1.25D);
        NpcAimHelper.aimAtTarget(npc, target);
        return spawnNpcRasengan(world, npc, target);
    }

    /**
     * Does not teleport. A rooted or silenced NPC has its navigation cleared and motion zeroed,
     * and fails the cast. Otherwise the target must be within 12 blocks and visible to the NPC's
     * senses.
     */
    public static boolean missionRasengan(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!isValidUzumakiTarget(world, npc, target))
            return false;
        if (CombatControlStatusSystem.isMovementRooted(npc) || CombatControlStatusSystem.isJutsuSilenced(npc)) {
            npc.func_70661_as().func_75499_g();
            npc.func_213317_d(Vector3d.field_186680_a);
            return false;
        }
        if (npc.func_70068_e(target) > MISSION_RASENGAN_START_RANGE * MISSION_RASENGAN_START_RANGE
                || !npc.func_70635_at().func_75522_a(target))
            return false;
        NpcAimHelper.aimAtTarget(npc, target);
        return spawnNpcRasengan(world, npc, target);
    }

    private static boolean spawnNpcRasengan(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        // Allows one active rasengan per NPC, and the result is whether the world accepted the
        // entity.
        if (!isValidUzumakiTarget(world, npc, target) || UzumakiJutsuEntities.hasActiveRasengan(npc))
            return false;
        UzumakiJutsuEntities.RasenganEntity rasengan = new UzumakiJutsuEntities.RasenganEntity(
                UzumakiJutsuEntities.RASENGAN, world);
        rasengan.configureNpcAutoImpact(npc, target, NPC_SLOT, "naruto_uzumaki_rasengan");
        return world.func_217376_c(rasengan);
    }

    /**
     * Only Naruto finals casters, Naruto-branch squad NPCs or NPCs with the scripted clone flag
     * can cast it. Scripted casters that are not Naruto go to the story copy path. The rest spawn
     * up to two template clones near themselves, owned by a player.
     */
    public static boolean shadowClone(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        boolean finalsCloneCaster = npc != null && "chunin_finals_naruto".equals(npc.getTemplateId());
        boolean squadCloneCaster = ShinobiSquadSystem.isNarutoBranchSquadNpc(npc);
        boolean scriptedCloneCaster = NpcFightRuntime.moveFlag(npc, "naruto_uzumaki_multi_shadow_clone", "enabled");
        if (world == null || npc == null || target == null || (!finalsCloneCaster && !squadCloneCaster && !scriptedCloneCaster)) {
            return false;
        }
        // Any template id containing "naruto" also counts as a Naruto caster, so scripted Naruto
        // variants use the spawning path below.
        boolean narutoCaster = finalsCloneCaster || squadCloneCaster
                || npc.getTemplateId() != null && npc.getTemplateId().contains("naruto");
        if (scriptedCloneCaster && !narutoCaster) {
            return NpcFightStoryCopies.castShadowClone(npc, target);
        }
        // The owner comes from the finals system for finals casters, else from the NPC's owner
        // UUID. An NPC attached to a fight runtime falls back to its story owner, and with no
        // owner the cast fails.
        ServerPlayerEntity owner = finalsCloneCaster ? ChuninExamStorySystem.getFinalsOwner(npc)
                : ownerOfNpc(world, npc);
        if (owner == null && NpcFightRuntime.isAttached(npc))
            owner = NpcFightRuntime.storyOwner(npc);
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get("chunin_finals_shadow_clone");
        if (owner == null || template == null)
            return false;
        // Existing clones are counted for this owner within 96 blocks, using finals clone
        // detection or the squad clone flag set below.
        int existing = finalsCloneCaster ? countFinalsNarutoClones(world, owner)
                : countSquadNarutoClones(world, owner);
        // Example: one clone already alive gives room 1, so one more spawns; two alive gives room
        // 0 and the cast fails.
        int room = Math.max(0, MAX_NARUTO_FINALS_CLONES - existing);
        if (room <= 0)
            return false;
        int spawned = 0;
        int desired = Math.min(MAX_NARUTO_FINALS_CLONES, room);
        for (int i = 0; i < desired; i++) {
            // Each clone lands at a random angle on a ring 1.3 to 3.1 blocks from the caster, at
            // the caster's height.
            double angle = npc.func_70681_au().nextDouble() * Math.PI * 2.0D;
            double radius = 1.3D + npc.func_70681_au().nextDouble() * 1.8D;
            ShinobiNpcEntity.CustomEntity clone = ShinobiNpcEntity.entity.func_200721_a(world);
            if (clone == null)
                continue;
            // Clones take the caster's level, the resolved owner, a role string and the caster's
            // encounter team.
            clone.configure(template, npc.getNpcLevel(), owner,
                    finalsCloneCaster ? "chunin_finals_clone" : "jonin_permanent_squad");
            clone.setEncounterTeamId(npc.getEncounterTeamId());
            // The squad shadow clone flag set here is what countSquadNarutoClones counts, so it
            // must stay in step with that method.
            if (squadCloneCaster) {
                clone.setSkinPath(npc.getSkinPath());
                clone.getPersistentData().func_74757_a("iceeramen_squad_shadow_clone", true);
                clone.getPersistentData().func_74778_a("iceeramen_squad_clan_root", "uzumaki");
                clone.getPersistentData().func_74778_a("iceeramen_squad_clan_branch", "rasengan");
            } else if (scriptedCloneCaster) {
                clone.setSkinPath(npc.getSkinPath());
                clone.getPersistentData().func_74757_a("iceeramen_squad_shadow_clone", true);
            }
            double x = npc.func_226277_ct_() + Math.cos(angle) * radius;
            double z = npc.func_226281_cx_() + Math.sin(angle) * radius;
            // Expiry is stored as an absolute game time: now + 480 + 0 to 79 ticks.
            clone.getPersistentData().func_74772_a("iceeramen_finals_clone_expires_at",
                    world.func_82737_E() + NARUTO_FINALS_CLONE_LIFETIME_TICKS
                            + npc.func_70681_au().nextInt(80));
            clone.func_70624_b(target);
            // The clone joins the world only if spawn placement succeeds and the second world
            // check passes; otherwise it is removed. Only clones the world accepts count toward
            // the result.
            if (ShinobiNpcSpawnSafety.placeForSpawn(world, clone, x, npc.func_226278_cu_(), z, false, true)
                    && world.func_226669_j_(clone)) {
                if (world.func_217376_c(clone)) {
                    spawned++;
                    InuzukaStoryVisuals.cloneSmoke(clone, true);
                }
            } else {
                clone.func_70106_y();
            }
        }
        // The caster puffs smoke only when at least one clone appeared.
        if (spawned > 0)
            InuzukaStoryVisuals.cloneSmoke(npc, true);
        return spawned > 0;
    }

    public static boolean uzumakiChains(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        // The NPC must be in this world, the helper must accept the target, and no chains may
        // already be active for this NPC.
        if (world == null || npc == null || npc.field_70170_p != world
                || !UzumakiJutsuEntities.canConfigureNpcChains(npc, target)
                || UzumakiJutsuEntities.hasActiveUzumakiChains(npc))
            return false;
        UzumakiJutsuEntities.UzumakiChainsEntity chains = new UzumakiJutsuEntities.UzumakiChainsEntity(
                UzumakiJutsuEntities.UZUMAKI_CHAINS, world);
        chains.configureNpc(npc, target, "red_hair_uzumaki_sealing_chains");
        return world.func_217376_c(chains);
    }

    /**
     * Validates the target and aims, then leaves the cast and its result to the helper.
     */
    public static boolean rasenshuriken(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!isValidTarget(npc, target))
            return false;
        NpcAimHelper.aimAtTarget(npc, target);
        return RasenshurikenCastHelper.castNpc(npc, target);
    }

    public static boolean earthSpikes(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!isValidTarget(npc, target))
            return false;
        // Damage is chosen by tier name; every other tier gets 8.0 direct and 1.5 per field pulse.
        boolean dRankInstructor = ShinobiRankTier.D.name().equals(npc.getTierName());
        float directDamage = dRankInstructor ? D_RANK_EARTH_SPIKES_DIRECT_DAMAGE
                : 8.0F;
        float fieldPulseDamage = dRankInstructor ? D_RANK_EARTH_SPIKES_FIELD_PULSE_DAMAGE
                : 1.5F;
        NpcAimHelper.aimAtTarget(npc, target);
        // A fresh random seed goes to each projectile, and success means the helper returned a
        // projectile.
        return EarthSpikesCastHelper.spawnProjectileAtTarget(world, npc, target,
                npc.func_70681_au().nextInt(), directDamage, fieldPulseDamage) != null;
    }

    /**
     * Returns a controller holding a full orb set, or null. A live controller is reused when it
     * has three available orbs. It is refused while relinking orbs, mid focused attack, or behind
     * a committed blast. Otherwise it is torn down, along with any uncommitted blast, and rebuilt.
     */
    private static ScorchJutsuEntities.ScorchOrbControllerEntity createScorchControllerWithOrbs(ServerWorld world,
            ShinobiNpcEntity.CustomEntity npc, String moveId) {
        requireNpcWorld(world, npc, "NPC Scorch controller creation");
        ScorchJutsuEntities.ScorchOrbControllerEntity existing = findActiveScorchController(npc);
        if (existing != null) {
            if (existing.isWaitingForOrbRelink())
                return null;
            if (existing.hasThreeAvailableOrbs())
                return existing;
            if (existing.isFocusedAttackActive())
                return null;
            ScorchJutsuEntities.GreatSteamingBlastEntity activeGreat = findActiveGreatSteamingBlast(npc);
            if (activeGreat != null && activeGreat.isCommittedAction())
                return null;
            if (activeGreat != null)
                activeGreat.cancelForOwnerLifecycle();
            existing.removeWithOrbs();
            clearNpcScorchState(npc);
        }
        ScorchJutsuEntities.ScorchOrbControllerEntity controller = new ScorchJutsuEntities.ScorchOrbControllerEntity(
                ScorchJutsuEntities.SCORCH_ORB_CONTROLLER, world);
        controller.configure(npc);
        // If the world refuses the new controller it is removed at once and no state is recorded.
        if (!world.func_217376_c(controller)) {
            controller.func_70106_y();
            return null;
        }
        // The new controller must be the one the tracked lookup returns; if not, it is removed so
        // two controllers cannot compete.
        if (ScorchJutsuEntities.findTrackedScorchController(npc) != controller) {
            controller.removeWithOrbs();
            return null;
        }
        // The UUID is stored before orbs are summoned, and a failed summon clears both scorch keys
        // again.
        npc.getPersistentData().func_186854_a(ACTIVE_SCORCH_CONTROLLER_KEY, controller.func_110124_au());
        if (!controller.summonFullOrbSet(npc, NPC_SLOT, moveId)) {
            controller.removeWithOrbs();
            clearNpcScorchState(npc);
            return null;
        }
        return controller;
    }

    /**
     * The tracked lookup wins and refreshes the stored UUID. Failing that, the stored UUID is
     * resolved, and the result is accepted only if it is alive, the right type and owned by this
     * NPC.
     */
    private static ScorchJutsuEntities.GreatSteamingBlastEntity findActiveGreatSteamingBlast(
            ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || !(npc.field_70170_p instanceof ServerWorld))
            return null;
        ScorchJutsuEntities.GreatSteamingBlastEntity tracked = ScorchJutsuEntities
                .findTrackedGreatSteamingBlast(npc);
        if (tracked != null) {
            npc.getPersistentData().func_186854_a(ACTIVE_GREAT_STEAMING_BLAST_KEY, tracked.func_110124_au());
            return tracked;
        }
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        CompoundNBT data = npc.getPersistentData();
        if (!data.func_186855_b(ACTIVE_GREAT_STEAMING_BLAST_KEY))
            return null;
        Entity entity = world.func_217461_a(data.func_186857_a(ACTIVE_GREAT_STEAMING_BLAST_KEY));
        if (entity instanceof ScorchJutsuEntities.GreatSteamingBlastEntity && entity.func_70089_S()
                && npc.func_110124_au()
                        .equals(((ScorchJutsuEntities.GreatSteamingBlastEntity) entity).getJutsuOwnerUuid()))
            return (ScorchJutsuEntities.GreatSteamingBlastEntity) entity;
        // The key is dropped only when the UUID resolves to a mismatched entity. If nothing is
        // loaded under it, the key stays so the blast can still be found later.
        if (entity != null)
            data.func_82580_o(ACTIVE_GREAT_STEAMING_BLAST_KEY);
        return null;
    }

    /**
     * Same lookup and key handling as findActiveGreatSteamingBlast, applied to the orb controller
     * and its key.
     */
    private static ScorchJutsuEntities.ScorchOrbControllerEntity findActiveScorchController(
            ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || !(npc.field_70170_p instanceof ServerWorld))
            return null;
        ScorchJutsuEntities.ScorchOrbControllerEntity tracked = ScorchJutsuEntities
                .findTrackedScorchController(npc);
        if (tracked != null) {
            npc.getPersistentData().func_186854_a(ACTIVE_SCORCH_CONTROLLER_KEY, tracked.func_110124_au());
            return tracked;
        }
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        CompoundNBT data = npc.getPersistentData();
        if (!data.func_186855_b(ACTIVE_SCORCH_CONTROLLER_KEY))
            return null;
        Entity entity = world.func_217461_a(data.func_186857_a(ACTIVE_SCORCH_CONTROLLER_KEY));
        if (entity instanceof ScorchJutsuEntities.ScorchOrbControllerEntity && entity.func_70089_S()
                && npc.func_110124_au().equals(((ScorchJutsuEntities.ScorchOrbControllerEntity) entity)
                        .getJutsuOwnerUuid()))
            return (ScorchJutsuEntities.ScorchOrbControllerEntity) entity;
        if (entity != null)
            data.func_82580_o(ACTIVE_SCORCH_CONTROLLER_KEY);
        return null;
    }

    private static void clearNpcScorchState(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null)
            return;
        npc.getPersistentData().func_82580_o(ACTIVE_SCORCH_CONTROLLER_KEY);
        npc.getPersistentData().func_82580_o(ACTIVE_GREAT_STEAMING_BLAST_KEY);
    }

    /**
     * Counts living custom NPCs owned by this player within 96 blocks of the player's bounding box
     * that the finals system marks as clones.
     */
    private static int countFinalsNarutoClones(ServerWorld world, ServerPlayerEntity owner) {
        if (world == null || owner == null)
            return 0;
        AxisAlignedBB box = owner.func_174813_aQ().func_186662_g(96.0D);
        int count = 0;
        for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, box)) {
            if (npc != null && npc.func_70089_S()
                    && owner.func_110124_au().equals(npc.getOwnerUUID())
                    && ChuninExamStorySystem.isFinalsCloneNpc(npc)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts owned squad NPCs in the same 96-block box that carry the squad shadow clone flag set
     * by shadowClone.
     */
    private static int countSquadNarutoClones(ServerWorld world, ServerPlayerEntity owner) {
        if (world == null || owner == null)
            return 0;
        AxisAlignedBB box = owner.func_174813_aQ().func_186662_g(96.0D);
        int count = 0;
        for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, box)) {
            if (npc != null && npc.func_70089_S()
                    && owner.func_110124_au().equals(npc.getOwnerUUID())
                    && ShinobiSquadSystem.isSquadNpc(npc)
                    && npc.getPersistentData().func_74767_n("iceeramen_squad_shadow_clone")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Throws if the NPC is not attached to this server world. A stored id that no longer resolves
     * to a living mirrors entity is removed, so the next cast is allowed.
     */
    private static boolean hasActiveDemonicMirrors(ServerWorld world, ShinobiNpcEntity.CustomEntity npc) {
        requireNpcWorld(world, npc, "NPC Demonic Ice Mirrors active lookup");
        CompoundNBT data = npc.getPersistentData();
        if (!data.func_74764_b(ACTIVE_DEMONIC_MIRRORS_KEY))
            return false;
        int entityId = getStoredActiveEntityId(npc, ACTIVE_DEMONIC_MIRRORS_KEY,
                "NPC Demonic Ice Mirrors active lookup");
        Entity entity = world.func_73045_a(entityId);
        if (entity instanceof IceJutsuEntities.DemonicIceMirrorsEntity && entity.func_70089_S())
            return true;
        data.func_82580_o(ACTIVE_DEMONIC_MIRRORS_KEY);
        return false;
    }

    /**
     * Returns 0 when the key is absent. It throws when the entry is not numeric or is zero or
     * negative, because ids are only ever written as positive values.
     */
    private static int getStoredActiveEntityId(ShinobiNpcEntity.CustomEntity npc, String key, String operationName) {
        if (npc == null)
            throw new IllegalArgumentException(operationName + " requires an NPC owner.");
        CompoundNBT data = npc.getPersistentData();
        if (!data.func_74764_b(key))
            return 0;
        if (!data.func_150297_b(key, TAG_ANY_NUMERIC))
            throw new IllegalStateException(operationName + " must store a numeric entity id.");
        int entityId = data.func_74762_e(key);
        if (entityId <= 0)
            throw new IllegalStateException(operationName + " contains invalid entity id " + entityId + ".");
        return entityId;
    }

    /**
     * Rejects null NPCs and non-positive ids so later reads by getStoredActiveEntityId keep their
     * positive-id rule.
     */
    private static void setStoredActiveEntityId(ShinobiNpcEntity.CustomEntity npc, String key, int entityId,
            String operationName) {
        if (npc == null)
            throw new IllegalArgumentException(operationName + " requires an NPC owner.");
        if (entityId <= 0)
            throw new IllegalArgumentException(
                    operationName + " requires a positive entity id, received " + entityId + ".");
        npc.getPersistentData().func_74768_a(key, entityId);
    }

    /**
     * Throws unless the NPC is in exactly this world and that world is server side, not client
     * side.
     */
    private static void requireNpcWorld(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, String operationName) {
        if (world == null || npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K
                || npc.field_70170_p != world)
            throw new IllegalArgumentException(
                    operationName + " requires an NPC attached to the active server world.");
    }

    /**
     * A target is usable when it is alive, not the caster itself, not a spectator, and not blocked
     * by NPC friendly-fire rules.
     */
    private static boolean isValidTarget(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        return npc != null && target != null && target != npc && target.func_70089_S() && !target.func_175149_v()
                && !ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(npc, target);
    }

    /**
     * Both entities must be in this world and not removed, and the caster must be alive, before
     * Uzumaki's own target rule is applied.
     */
    private static boolean isValidUzumakiTarget(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            LivingEntity target) {
        return world != null && npc != null && target != null && npc.field_70170_p == world
                && target.field_70170_p == world && npc.func_70089_S() && !npc.field_70128_L && !target.field_70128_L
                && UzumakiJutsuEntities.isValidTarget(npc, target);
    }

    /**
     * Fails past maxRange. The block ray runs from 86% of the caster's eye height to 58% of the
     * target's height, colliding with blocks and ignoring fluids, with the caster as the ray
     * context entity.
     */
    private static boolean hasClearLine(LivingEntity caster, LivingEntity target, double maxRange) {
        if (caster == null || target == null || caster.field_70170_p == null
                || caster.func_70068_e(target) > maxRange * maxRange)
            return false;
        Vector3d start = caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e() * 0.86D, 0.0D);
        Vector3d end = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.58D, 0.0D);
        BlockRayTraceResult result = caster.field_70170_p.func_217299_a(new RayTraceContext(start, end,
                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, caster));
        // A block hit still counts as clear when it lands within 1.2 blocks of the aim point.
        // Example: a hit 1.0 block short passes, since 1.0 ≤ 1.44 squared.
        return result == null || result.func_216346_c() == RayTraceResult.Type.MISS
                || result.func_216347_e().func_72436_e(end) <= 1.2D * 1.2D;
    }

    private static void clearTrapLikeStatuses(LivingEntity entity) {
        StatusController.clearControlDebuffs(entity);
        CombatControlStatusSystem.clearRootAndSilence(entity);
    }

    /**
     * Teleports the NPC to spacing blocks short of the target along the approach line, at the
     * target's height, then aims. A blocking Yamato locking wall skips the teleport and only aims.
     */
    private static void closeDistance(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, double spacing) {
        if (YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(npc, target)) {
            NpcAimHelper.aimAtTarget(npc, target);
            return;
        }
        Vector3d direction = target.func_213303_ch().func_178788_d(npc.func_213303_ch());
        // When the two positions nearly coincide, the NPC's look vector stands in for the approach
        // direction.
        if (direction.func_189985_c() < 0.001D)
            direction = npc.func_70040_Z();
        direction = safeNormalize(direction, npc.func_70040_Z());
        // Only the x and z of the direction are used. Example: direction (1,0,0) with spacing 1.5
        // puts the NPC at target x − 1.5, same z.
        npc.func_70634_a(target.func_226277_ct_() - direction.field_72450_a * spacing, target.func_226278_cu_(),
                target.func_226281_cx_() - direction.field_72449_c * spacing);
        NpcAimHelper.aimAtTarget(npc, target);
    }

    /**
     * Returns the online player matching the NPC's owner UUID, or null when there is no server, no
     * owner UUID, or the owner is offline.
     */
    private static ServerPlayerEntity ownerOfNpc(ServerWorld world, ShinobiNpcEntity.CustomEntity npc) {
        if (world == null || npc == null || world.func_73046_m() == null)
            return null;
        java.util.UUID ownerId = npc.getOwnerUUID();
        return ownerId == null ? null : world.func_73046_m().func_184103_al().func_177451_a(ownerId);
    }

    /**
     * Normalizes vec when its squared length exceeds 1.0E-4, otherwise the fallback, and finally
     * returns +z (0,0,1) so callers never get a zero or null direction.
     */
    private static Vector3d safeNormalize(Vector3d vec, Vector3d fallback) {
        if (vec != null && vec.func_189985_c() > 1.0E-4D)
            return vec.func_72432_b();
        if (fallback != null && fallback.func_189985_c() > 1.0E-4D)
            return fallback.func_72432_b();
        return new Vector3d(0.0D, 0.0D, 1.0D);
    }
}
