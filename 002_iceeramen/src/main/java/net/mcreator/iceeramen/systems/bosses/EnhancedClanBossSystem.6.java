package net.mcreator.iceeramen.systems.bosses;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.ChidoriCurrentJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriSpearJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.GreatFireballProjectiles;
import net.mcreator.iceeramen.systems.jutsu.ItachiAmaterasuSystem;
import net.mcreator.iceeramen.systems.jutsu.KirinCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KirinProjectiles;
import net.mcreator.iceeramen.systems.jutsu.LightningJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.TenseiganChakraModeSystem;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.WaterDragonProjectiles;
import net.mcreator.iceeramen.systems.missions.EmsUchihaEpicFightGoalPolicy;
import net.mcreator.iceeramen.systems.missions.EmsUchihaTacticalMovementController;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.NpcJutsuDefinition;
import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.mcreator.iceeramen.systems.missions.NpcModernJutsuAdapters;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcCombatBrain;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.pathfinding.Path;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EnhancedClanBossSystem {
    /**
     * Keeps the actor's health and the site's recorded contribution damage in step, moving
     * whichever side is behind. Returns false only when reconciliation threw, after the site state
     * has been disabled.
     */
    private static boolean reconcileContributionHealth(ShinobiNpcEntity.CustomEntity npc,
            EnhancedClanBossSavedData.SiteState state) {
        // A missing actor or state is treated as nothing to reconcile, not as a failure.
        if (npc == null || state == null) {
            return true;
        }
        // Legacy-rules encounters and encounters with a frozen lethal snapshot are left untouched.
        if (state.isLegacyRulesEncounter() || state.getFrozenLethalSnapshot() != null) {
            return true;
        }
        try {
            long effective = state.getLockedEffectiveHealthUnits();
            long contributed = state.getTotalDamageUnits();
            // Lost health is derived from the actor's health fraction and kept between 0 and the
            // locked effective pool. For example, an effective pool of 1000 at a 0.25 health
            // fraction gives 750 lost units.
            long actorLoss = Math.min(
                    effective,
                    Math.max(0L, Math.round(effective * (1.0D - healthFraction(npc)))));
            // When the actor has lost more than players are credited with, the difference is
            // recorded with no player (null), so the contribution total catches up to the health
            // bar.
            if (actorLoss > contributed) {
                state.recordContributionDamage(null, actorLoss - contributed);
                contributed = actorLoss;
                writeContributionMirror(npc, state);
            } else if (contributed > actorLoss && effective > 0L) {
                // When players are credited with more than the actor has lost, health is mirrored
                // down instead. For example, 900 contributed of 1000 effective gives a fraction of
                // 0.1, so health becomes 10% of max health but never below 1.
                double fraction = 1.0D - contributed / (double) effective;
                float mirroredHealth = (float) Math.max(
                        1.0D,
                        npc.func_110138_aP() * clampFraction(fraction));
                // Mirroring only ever lowers health. It never heals the actor back up to the
                // contribution figure.
                if (mirroredHealth < npc.func_110143_aJ()) {
                    npc.func_70606_j(mirroredHealth);
                }
            }
            return true;
        } catch (RuntimeException error) {
            state.disableForValidation(
                    "Boss health/contribution reconciliation failed: " + safeFailureMessage(error));
            return false;
        }
    }

    private static void transitionPhase(
            ServerWorld world, ShinobiNpcEntity.CustomEntity npc, int phase) {
        ShinobiNpcTemplate template = npc.getTemplate();
        // The requested phase is clamped to 1..phase count. The sound pitch below still uses the
        // unclamped value.
        int clampedPhase = clamp(phase, 1, template.getCombatPhases().size());
        // The target is read before actions are interrupted and movement is reset, so it can be
        // restored afterwards.
        LivingEntity previousTarget = npc.func_70638_az();
        interruptHeldActions(npc);
        EmsUchihaTacticalMovementController.reset(npc);
        npc.getPersistentData()
                .func_74768_a("iceeramen_enhanced_clan_boss_phase", clampedPhase);
        npc.applyCombatPhaseVisual(template.getCombatPhase(clampedPhase));
        // Enforces at least 20 ticks of cast cooldown after a phase change without shortening a
        // longer one.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), 20));
        // Navigation and motion are both cleared so the actor stops in place for the transition.
        npc.func_70661_as().func_75499_g();
        npc.func_213317_d(Vector3d.field_186680_a);
        if (previousTarget != null && previousTarget.func_70089_S()) {
            // Phase change cancels actions but keeps a living target.
            npc.func_70624_b(previousTarget);
        }
        world.func_195598_a(
                ParticleTypes.field_197601_L,
                npc.func_226277_ct_(),
                npc.func_226278_cu_() + 1.0D,
                npc.func_226281_cx_(),
                28,
                0.70D,
                0.55D,
                0.70D,
                0.045D);
        world.func_184133_a(
                null,
                npc.func_233580_cy_(),
                SoundEvents.field_187534_aX,
                SoundCategory.HOSTILE,
                0.7F,
                phase >= 3 ? 0.72F : 0.9F);
    }

    /**
     * Public hook for scripted phase changes; ordinary phase transitions interrupt held actions internally.
     */
    public static void interruptHeldActionsForScriptedPhase(
            ShinobiNpcEntity.CustomEntity npc) {
        // Runs only on the server side; a missing world or a client-side world is ignored.
        if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K) {
            return;
        }
        interruptHeldActions(npc);
    }

    /**
     * Cancels every in-progress commitment the boss owns: movement, channels, jutsu adapters,
     * lightning entities, Amaterasu and charging projectiles.
     */
    private static void interruptHeldActions(ShinobiNpcEntity.CustomEntity npc) {
        NpcTacticalSpacingController.cancelAerialMovement(npc);
        ShinobiNpcCombatBrain.cancelDustChannel(npc);
        NpcModernJutsuAdapters.cleanupScorchCommitment(npc);
        NpcModernJutsuAdapters.cleanupDemonicIceMirrors(npc);
        NpcModernJutsuAdapters.cleanupControlCommitments(npc);
        if (TenseiganChakraModeSystem.isActive(npc)) {
            TenseiganChakraModeSystem.deactivateForNpc(npc);
        }
        cleanupLoadedLightningControllers(npc);
        ItachiAmaterasuSystem.cancelNpc(npc);
        for (GreatFireballProjectiles.GreatFireballProjectile projectile :
                activeGreatFireballCharges(npc)) {
            projectile.func_70106_y();
        }
        for (WaterDragonProjectiles.WaterDragonProjectile projectile :
                activeWaterDragonCharges(npc)) {
            projectile.func_70106_y();
        }
        for (UzumakiJutsuEntities.RasenganEntity projectile : activeNpcRasengans(npc)) {
            projectile.forceRemoveNoCooldown();
        }
    }

    /**
     * Removes loaded lightning jutsu entities owned by the boss and clears the cast helpers'
     * active state for it.
     */
    private static void cleanupLoadedLightningControllers(
            ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || !(npc.field_70170_p instanceof ServerWorld)) {
            return;
        }
        // Matching entities are copied into an array first, so the removals below do not run while
        // the world's entity stream is still being consumed. Entities owned by other casters are
        // left alone.
        Entity[] lightningEntities = ((ServerWorld) npc.field_70170_p).getEntities()
                .filter(entity ->
                        entity instanceof LightningJutsuEntities.ChidoriEntity
                        || entity instanceof LightningJutsuEntities.ChidoriCurrentEntity
                        || entity instanceof LightningJutsuEntities.ChidoriCurrentShockEntity
                        || entity instanceof LightningJutsuEntities.ChidoriSpearEntity
                        || entity instanceof LightningJutsuEntities.ChidoriSpearContactEntity
                        || entity instanceof KirinProjectiles.KirinDragonProjectile)
                .toArray(Entity[]::new);
        for (Entity entity : lightningEntities) {
            if (entity instanceof LightningJutsuEntities.ChidoriEntity
                    && ((LightningJutsuEntities.ChidoriEntity) entity).isOwnedBy(npc)) {
                entity.func_70106_y();
            } else if (entity instanceof LightningJutsuEntities.ChidoriCurrentEntity
                    && ((LightningJutsuEntities.ChidoriCurrentEntity) entity).isOwnedBy(npc)) {
                entity.func_70106_y();
            } else if (entity instanceof LightningJutsuEntities.ChidoriCurrentShockEntity
                    && ((LightningJutsuEntities.ChidoriCurrentShockEntity) entity)
                            .isOwnedBy(npc)) {
                ((LightningJutsuEntities.ChidoriCurrentShockEntity) entity)
                        .forceRemoveWithCleanup();
            } else if (entity instanceof LightningJutsuEntities.ChidoriSpearEntity
                    && ((LightningJutsuEntities.ChidoriSpearEntity) entity).isOwnedBy(npc)) {
                entity.func_70106_y();
            } else if (entity instanceof LightningJutsuEntities.ChidoriSpearContactEntity
                    && ((LightningJutsuEntities.ChidoriSpearContactEntity) entity).isOwnedBy(npc)) {
                ((LightningJutsuEntities.ChidoriSpearContactEntity) entity)
                        .forceRemoveWithCleanup();
            } else if (entity instanceof KirinProjectiles.KirinDragonProjectile
                    && ((KirinProjectiles.KirinDragonProjectile) entity).isOwnedBy(npc)) {
                ((KirinProjectiles.KirinDragonProjectile) entity).cancel(npc);
            }
        }
        // Helper state is cleared unconditionally, even when no owned lightning entity was found
        // among the loaded ones.
        ChidoriJutsuCastHelper.clearNpcActiveState(npc);
        ChidoriCurrentJutsuCastHelper.clearNpcActiveState(npc);
        ChidoriSpearJutsuCastHelper.clearNpcActiveState(npc);
        KirinCastHelper.clearNpcActiveState(npc);
    }

    /**
     * Picks the player the boss should attack from those eligible within the arena radius. It
     * updates per-player pressure records and the stored target, previous-target and penalty keys
     * in the boss's persistent data. With immediateRefresh, commitment locks and rotation history
     * are ignored.
     */
    private static void assignTarget(
            ServerWorld world,
            PersistentBossSiteDefinition definition,
            EnhancedClanBossSavedData.SiteState state,
            ShinobiNpcEntity.CustomEntity npc,
            boolean immediateRefresh) {
        List<ServerPlayerEntity> eligible = collectEligiblePlayers(
                world, definition, npc, definition.getArenaRadius());
        CompoundNBT bossData = npc.getPersistentData();
        long gameTime = world.func_82737_E();
        // Stale pressure records are purged before new ones are read or written.
        purgePressureRecords(bossData, gameTime);
        // With no eligible player, the target, navigation and stored target key are cleared.
        // Pressure records and previous-target data are kept.
        if (eligible.isEmpty()) {
            npc.func_70624_b(null);
            npc.func_70661_as().func_75499_g();
            bossData.func_82580_o("iceeramen_enhanced_clan_boss_target");
            return;
        }
        Map<UUID, ServerPlayerEntity> targets = new HashMap<>();
        for (ServerPlayerEntity player : eligible) {
            targets.put(player.func_110124_au(), player);
        }
        LivingEntity existing = npc.func_70638_az();
        // The current target counts only if it is a player who is still eligible. Otherwise
        // selection proceeds as if there were no current target.
        final UUID currentTarget = existing instanceof ServerPlayerEntity
                && targets.containsKey(existing.func_110124_au())
                ? existing.func_110124_au() : null;
        // Only the EMS boss reads the durable contribution aggregate; other bosses use the
        // in-memory CumulativeDamage pressure.
        final boolean durableContributionTargeting =
                "ems_uchiha_world_boss".equals(npc.getTemplateId());
        final EnhancedClanBossSavedData.ContributionSnapshot contribution =
                durableContributionTargeting
                        ? activeContributionSnapshotForTargeting(
                                state,
                                definition.getSiteId(),
                                npc.getTemplateId(),
                                encounterId(npc))
                        : null;
        // Even for the EMS boss, durable pressure is used only when a snapshot was returned.
        // Otherwise the in-memory CumulativeDamage value is used.
        final boolean useDurableContributionPressure = contribution != null;
        CompoundNBT pressure = bossData
                .func_74775_l("iceeramen_enhanced_clan_boss_pressure");
        List<EnhancedClanBossTargetPlanner.Candidate> candidates = new ArrayList<>();
        final double pressureVisibilityRange = visiblePressureRange(npc);
        boolean currentTargetReachable = false;
        for (ServerPlayerEntity player : eligible) {
            String key = player.func_110124_au().toString();
            CompoundNBT playerPressure = pressure.func_74775_l(key);
            // Every eligible player gets LastSeenTick refreshed on each pass.
            playerPressure.func_74772_a("LastSeenTick", gameTime);
            boolean hasDirectLineOfSight = npc.func_70635_at()
                    .func_75522_a(player);
            boolean hasPressureRoute = hasPressureRoute(
                    npc,
                    player,
                    playerPressure,
                    hasDirectLineOfSight,
                    pressureVisibilityRange,
                    gameTime,
            player.func_110124_au().equals(currentTarget));
            if (player.func_110124_au().equals(currentTarget)) {
                currentTargetReachable = hasPressureRoute;
            }
            double recentPressure = calculateRecentThreat(playerPressure, gameTime);
            candidates.add(
                    new EnhancedClanBossTargetPlanner.Candidate(
                            player.func_110124_au(),
                            horizontalSurfaceDistance(npc, player),
                            useDurableContributionPressure
                                    ? targetContributionPressure(contribution, player.func_110124_au())
                                    : readBoundedPressure(playerPressure, "CumulativeDamage"),
                            recentPressure,
                            hasDirectLineOfSight,
                            hasPressureRoute,
                            Math.max(0L, playerPressure.func_74763_f("LastTargetedTick"))));
            // The per-player compound is written back because a missing key yields a fresh
            // compound that would otherwise be lost.
            pressure.func_218657_a(key, playerPressure);
        }
        bossData.func_218657_a(
                "iceeramen_enhanced_clan_boss_pressure", pressure);
        // Keep a reachable current target while a commitment blocks switching, unless a refresh is forced.
        if (!immediateRefresh
                && currentTarget != null
                && currentTargetReachable
                && isTargetSwitchBlocked(npc, gameTime)) {
            // While blocked, the stored target, timers and action count are left exactly as they
            // were.
            return;
        }
        EnhancedClanBossTargetPlanner.RotationProfile rotationProfile =
                "ems_uchiha_world_boss".equals(npc.getTemplateId())
                        ? EnhancedClanBossTargetPlanner.EMS_ROTATION_PROFILE
                        : EnhancedClanBossTargetPlanner.DEFAULT_ROTATION_PROFILE;
        final boolean deliberateKiting = !immediateRefresh
                && "ems_uchiha_world_boss".equals(npc.getTemplateId())
                && currentTarget != null
                && EmsUchihaTacticalMovementController.isCurrentTargetKiting(npc, currentTarget);
        UUID previousTarget = bossData
                .func_186855_b("iceeramen_enhanced_clan_boss_previous_target")
                ? bossData.func_186857_a(
                        "iceeramen_enhanced_clan_boss_previous_target")
                : null;
        // A forced refresh drops the current and previous target, restarts the target timer at now
        // and zeroes the action count and the penalty window.
        UUID nextTarget = EnhancedClanBossTargetPlanner.selectTarget(
                candidates,
                immediateRefresh ? null : currentTarget,
                immediateRefresh ? gameTime
                        : bossData.func_74763_f(
                                "iceeramen_enhanced_clan_boss_target_since"),
                immediateRefresh ? 0
                        : bossData.func_74762_e(
                                "iceeramen_enhanced_clan_boss_target_actions"),
                immediateRefresh ? null : previousTarget,
                immediateRefresh ? 0L
                        : bossData.func_74763_f(
                                "iceeramen_enhanced_clan_boss_previous_penalty_until"),
                gameTime,
                rotationProfile,
                deliberateKiting);
        if (nextTarget == null) {
            npc.func_70624_b(null);
            npc.func_70661_as().func_75499_g();
            bossData.func_82580_o("iceeramen_enhanced_clan_boss_target");
            return;
        }
        // The planner may return an id not among the eligible players. In that case nothing is
        // changed.
        ServerPlayerEntity resolvedTarget = targets.get(nextTarget);
        if (resolvedTarget == null) {
            return;
        }
        // On a switch, the outgoing target becomes the previous target and receives the rotation
        // profile's penalty window. The target timer, action count and targeted mark are reset for
        // the new one.
        if (!nextTarget.equals(currentTarget)) {
            if (currentTarget != null) {
                bossData.func_186854_a(
                        "iceeramen_enhanced_clan_boss_previous_target", currentTarget);
                bossData.func_74772_a(
                        "iceeramen_enhanced_clan_boss_previous_penalty_until",
                        safeAdd(gameTime, rotationProfile.getPreviousTargetPenaltyTicks()));
            }
            npc.func_70624_b(resolvedTarget);
            npc.func_70661_as().func_75499_g();
            bossData.func_186854_a(
                    "iceeramen_enhanced_clan_boss_target", nextTarget);
            bossData.func_74772_a(
                    "iceeramen_enhanced_clan_boss_target_since", gameTime);
            bossData.func_74768_a("iceeramen_enhanced_clan_boss_target_actions", 0);
            markTargeted(bossData, nextTarget, gameTime);
        } else if (npc.func_70638_az() != resolvedTarget) {
            npc.func_70624_b(resolvedTarget);
        }
    }

    /**
     * Returns the contribution snapshot used for EMS targeting, or null unless the site state
     * is enabled and its active encounter belongs to the given actor.
     */
    @Nullable
    static EnhancedClanBossSavedData.ContributionSnapshot
            activeContributionSnapshotForTargeting(
                    @Nullable EnhancedClanBossSavedData.SiteState state,
                    @Nullable String siteId,
                    @Nullable String templateId,
                    @Nullable UUID actorEncounterId) {
        // A snapshot is returned only for the ems_uchiha site with the EMS template, on an
        // enabled, non-legacy state whose active encounter id equals the actor's encounter id.
        return state != null
                && "ems_uchiha".equals(siteId)
                && "ems_uchiha_world_boss".equals(templateId)
                && !state.isDisabled()
                && state.hasActiveEncounter()
                && !state.isLegacyRulesEncounter()
                && actorEncounterId != null
                && actorEncounterId.equals(state.getActiveEncounterId())
                ? state.getContributionSnapshot() : null;
    }

    /**
     * Maps a player's recorded contribution damage units to target pressure.
     */
    static double targetContributionPressure(
            @Nullable EnhancedClanBossSavedData.ContributionSnapshot snapshot,
            @Nullable UUID playerId) {
        if (snapshot == null || playerId == null) {
            return 0.0D;
        }
        Long units = snapshot.getContributionDamage().get(playerId);
        // Missing or non-positive units give 0. Otherwise units are divided by 1,000,000 and
        // capped at 1e12. For example, 2,500,000 units give a pressure of 2.5.
        return units != null && units > 0L
                ? Math.min(1_000_000_000_000.0D, units.longValue() / 1_000_000.0D)
                : 0.0D;
    }

    private static boolean isTargetSwitchBlocked(
            ShinobiNpcEntity.CustomEntity npc, long now) {
        boolean emsBoss = "ems_uchiha_world_boss".equals(npc.getTemplateId());
        long lastAction = npc.getPersistentData()
                .func_74763_f("iceeramen_enhanced_clan_boss_last_offensive_action");
        return targetSwitchCommitmentBlocked(
                emsBoss,
                npc.getCastCooldown() > 0,
                emsBoss && isEmsPhaseGateActive(npc),
                hasHeldCombatAction(npc, now),
                lastAction > 0L && now - lastAction < 12L);
    }

    /**
     * Ordinary cast recovery blocks target switching only for non-EMS bosses, while a phase
     * transition, held action or fresh action recovery blocks it for every boss.
     */
    static boolean targetSwitchCommitmentBlocked(
            boolean emsBoss,
            boolean ordinaryCastRecovery,
            boolean phaseTransition,
            boolean heldCombatAction,
            boolean postActionGuard) {
        // For the EMS boss, ordinary cast cooldown alone never blocks switching.
        return (!emsBoss && ordinaryCastRecovery)
                || phaseTransition || heldCombatAction || postActionGuard;
    }

    /**
     * True for the EMS boss while its phase gate or a held combat action is active.
     */
    public static boolean isEmsTacticalMovementLocked(
            @Nullable ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || npc.field_70170_p == null
                || !"ems_uchiha_world_boss"
                .equals(npc.getTemplateId())) {
            return false;
        }
        long now = npc.field_70170_p.func_82737_E();
        return isEmsPhaseGateActive(npc) || hasHeldCombatAction(npc, now);
    }

    /**
     * True while the EMS boss is swinging, inside its melee commitment window or running an
     * epic melee action. Unlike
     * {@link #isEmsTacticalMovementLocked(ShinobiNpcEntity.CustomEntity)}, jutsu entities and
     * channels are not included.
     */
    public static boolean isEmsMeleeActionCommitted(
            @Nullable ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || npc.field_70170_p == null
                || !"ems_uchiha_world_boss"
                .equals(npc.getTemplateId())) {
            return false;
        }
        long now = npc.field_70170_p.func_82737_E();
        return npc.field_82175_bq
                || now < Math.max(0L, npc.getPersistentData().func_74763_f(
                        "iceeramen_enhanced_clan_boss_melee_commitment_until"))
                || EmsUchihaEpicFightGoalPolicy.isEpicMeleeActionActive(npc);
    }

    /**
     * Whether a swing, melee commitment, or owned jutsu channel or projectile is still in progress.
     */
    private static boolean hasHeldCombatAction(
            ShinobiNpcEntity.CustomEntity npc, long now) {
        return npc.field_82175_bq
                || now < Math.max(0L, npc.getPersistentData().func_74763_f(
                        "iceeramen_enhanced_clan_boss_melee_commitment_until"))
                || EmsUchihaEpicFightGoalPolicy.isEpicMeleeActionActive(npc)
                || ChidoriJutsuCastHelper.hasActiveChidori(npc)
                || ChidoriCurrentJutsuCastHelper.hasActiveCurrent(npc)
                || ChidoriSpearJutsuCastHelper.hasActiveSpear(npc)
                || KirinCastHelper.hasActiveKirin(npc)
                || NpcModernJutsuAdapters.hasCommittedGreatSteamingBlast(npc)
                || !activeDustBeams(npc).isEmpty()
                || !activeGreatFireballCharges(npc).isEmpty()
                || !activeWaterDragonCharges(npc).isEmpty()
                || !activeNpcRasengans(npc).isEmpty();
    }

    private static boolean hasPressureRoute(
            ShinobiNpcEntity.CustomEntity npc,
            ServerPlayerEntity player,
            CompoundNBT pressure,
            boolean hasDirectLineOfSight,
            double visiblePressureRange,
            long now,
            boolean currentTargetProbe) {
        // A negative stored value is treated as 0, meaning no unreachable window.
        long unreachableUntil = Math.max(
                0L, pressure.func_74763_f(
                        "UnreachableUntil"));
        // Inside an unreachable window the player is unreachable without re-checking, even when
        // they are the current target.
        if (now < unreachableUntil) {
            return false;
        }
        long previousCheck = Math.max(
                0L, pressure.func_74763_f("RouteCheckTick"));
        // Players other than the current target reuse a route check younger than 20 ticks.
        if (!currentTargetProbe && previousCheck > 0L && now - previousCheck < 20L) {
            return pressure.func_74767_n("RouteReachable");
        }
        double surfaceDistance = surfaceDistance(npc, player);
        // Direct sight within the widest offensive range counts as reachable without pathfinding.
        // Otherwise a path is requested, and it must pass its reach check.
        boolean reachable = hasDirectLineOfSight && surfaceDistance <= visiblePressureRange;
        if (!reachable) {
            Path path = npc.func_70661_as().func_75494_a(player, 0);
            reachable = path != null && path.func_224771_h();
        }
        pressure.func_74772_a("RouteCheckTick", now);
        pressure.func_74757_a("RouteReachable", reachable);
        if (reachable) {
            pressure.func_82580_o("UnreachableUntil");
        } else {
            // A failed check marks the player unreachable for the next 100 ticks.
            pressure.func_74772_a("UnreachableUntil", safeAdd(now, 100L));
        }
        return reachable;
    }

    /**
     * Returns the largest maximum range among the offensive moves of the current combat phase,
     * capped at the site's arena radius.
     */
    private static double visiblePressureRange(
            ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || npc.getTemplate() == null) {
            return 0.0D;
        }
        ShinobiNpcTemplate template = npc.getTemplate();
        // The phase is chosen from the current health fraction, not from the stored phase key.
        NpcCombatPhase phase =
                template.getCombatPhase(healthFraction(npc));
        double widestRange = 0.0D;
        for (String jutsuId : phase.getLoadout()) {
            NpcJutsuDefinition definition = NpcJutsuRegistry.find(jutsuId);
            if (definition != null && definition.isOffensiveAction()) {
                widestRange = Math.max(
                        widestRange, definition.getMaxRange());
            }
        }
        // Returns 0 when the phase has no offensive move with a known definition.
        return Math.max(0.0D, Math.min(siteArenaRadius(npc), widestRange));
    }

    private static double siteArenaRadius(ShinobiNpcEntity.CustomEntity npc) {
        PersistentBossSiteDefinition definition = siteForActor(npc);
        // 64 blocks is used when the actor has no site definition.
        return definition == null ? 64.0D : definition.getArenaRadius();
    }
}
