package net.mcreator.iceeramen.systems.clanmissions;

import java.util.ArrayList;
import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

public final class ClanMissionSystem {
    public static final BlockPos HUNT_DEIDARA_POS = new BlockPos(-1579, 52, -1830);
    public static final BlockPos HUNT_ITACHI_TRAIL_POS = new BlockPos(234, 93, -707);
    public static final BlockPos HUNT_ITACHI_POS = new BlockPos(231, 93, -666);
    public static final BlockPos FATED_BROTHERS_PLAYER_POS = new BlockPos(233, 177, -678);
    public static final BlockPos FATED_BROTHERS_ITACHI_POS = new BlockPos(233, 177, -665);
    private static final ResourceLocation ITACHI_KATANA_ID = new ResourceLocation("iceeramen", "itachi_katana");

    /**
     * These flags are static, so the reconcile pass below runs once per process lifetime rather
     * than once per world load. Resetting a flag makes the pass run again on the next tick.
     */
    private static boolean HUNT_FOR_ITACHI_RUNTIME_RECONCILED;
    private static boolean FATED_BROTHERS_RUNTIME_RECONCILED;

    private static void tickFatedBrothers(ServerWorld world, ClanMissionWorldData data) {
        long now = world.func_82737_E();
        // On the first tick, any attempt saved as active has its runtime state torn down. Offline
        // owners only lose entities and the boss bar, and get a retry tick. Online owners go
        // through the full reset with feedback.
        if (!FATED_BROTHERS_RUNTIME_RECONCILED) {
            FATED_BROTHERS_RUNTIME_RECONCILED = true;
            // This iterates a copy because resets inside the loop may change the stored attempts.
            for (ClanMissionWorldData.FatedBrothersAttempt active : new ArrayList<>(data.getFatedBrothersAttempts())) {
                if (!active.isActive()) {
                    continue;
                }
                ServerPlayerEntity activeOwner = world.func_73046_m().func_184103_al().func_177451_a(active.getOwnerId());
                if (activeOwner == null) {
                    removeFatedBrothersAttemptEntities(world, active);
                    hideFatedBrothersBossBar(active.getOwnerId());
                    active.setRetryTick(fatedBrothersRetryTickForInterruption(active, now));
                    data.markFatedBrothersDirty();
                } else {
                    resetFatedBrothersAttempt(world, data, active, fatedBrothersRetryTickForInterruption(active, now),
                            activeOwner, true);
                }
            }
        }
        // Stale actors are swept every 20 ticks rather than every tick.
        if (now % 20L == 0L) {
            cleanupStaleFatedBrothersActors(world, data);
        }
        for (ClanMissionWorldData.FatedBrothersAttempt active : new ArrayList<>(data.getFatedBrothersAttempts())) {
            if (!active.isActive()) {
                continue;
            }
            ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(active.getOwnerId());
            // While the owner is offline the attempt is left active and untouched, so it resumes
            // when they return.
            if (owner == null) {
                continue;
            }
            // Checkpoint 1 waits for the rooftop handoff. The player counts as in range near
            // either the ground spot or the rooftop spot, and the transfer is completed on the
            // first tick the rooftop positions are safe.
            if (active.getCheckpoint() == 1) {
                // The distance check is squared, so a 96-block radius compares against 9216.
                boolean nearGround = squaredDistance(owner, HUNT_ITACHI_POS) <= 96.0D * 96.0D;
                boolean nearRooftop = squaredDistance(owner, FATED_BROTHERS_PLAYER_POS) <= 96.0D * 96.0D;
                boolean valid = owner.field_70170_p == world && owner.func_70089_S() && !owner.func_175149_v()
                        && isActiveTracked(owner, "iceeramen:sasuke_fated_brothers")
                        && hasMissionRequirements(owner, "iceeramen:sasuke_fated_brothers")
                        && (nearGround || nearRooftop);
                if (!valid) {
                    resetFatedBrothersAttempt(world, data, active, fatedBrothersRetryTickForInterruption(active, now), owner, true);
                    continue;
                }
                if (areFatedBrothersRooftopPositionsSafe(world)) {
                    completeFatedRooftopTransfer(world, data, owner, active);
                }
                continue;
            }
            // Checkpoint 2 is anchored to the rooftop, and every other checkpoint to the ground
            // clearing.
            BlockPos anchor = active.getCheckpoint() == 2 ? FATED_BROTHERS_ITACHI_POS : HUNT_ITACHI_POS;
            boolean valid = owner.field_70170_p == world && owner.func_70089_S() && !owner.func_175149_v()
                    && isActiveTracked(owner, "iceeramen:sasuke_fated_brothers")
                    && hasMissionRequirements(owner, "iceeramen:sasuke_fated_brothers")
                    && squaredDistance(owner, anchor) <= 96.0D * 96.0D;
            if (!valid) {
                resetFatedBrothersAttempt(world, data, active, fatedBrothersRetryTickForInterruption(active, now), owner, true);
                continue;
            }
            // If the actor is unloaded or gone while the attempt is active, the attempt is reset
            // rather than respawned in place.
            ShinobiNpcEntity.CustomEntity actor = loadedFatedBrothersActor(world, active);
            if (actor == null) {
                resetFatedBrothersAttempt(world, data, active, fatedBrothersRetryTickForInterruption(active, now), owner, true);
                continue;
            }
            ClanMissionWorldData.HuntForItachiAttempt combat = active.getCombat();
            leashFatedBrothersActor(actor, anchor);
            actor.func_184224_h(combat.isTransitioning());
            // During a transition the actor has no target and is held still. Otherwise it targets
            // the owner.
            actor.func_70624_b(combat.isTransitioning() ? null : owner);
            if (combat.isTransitioning()) {
                actor.func_70661_as().func_75499_g();
                actor.func_213317_d(Vector3d.field_186680_a);
                HuntForItachiCoordinator.tick(world, owner, data, combat, actor);
                // When the transition ends, combat moves to phase 2 and the stage returns to
                // "fated_ground".
                if (now >= combat.getTransitionUntilTick()) {
                    combat.finishTransition(2, now);
                    data.markFatedBrothersDirty();
                    actor.func_184224_h(false);
                    setFatedStage(owner, "fated_ground", true);
                }
            } else if (!tickClanMissionMirrorAssault(owner, actor)) {
                HuntForItachiCoordinator.tick(world, owner, data, combat, actor);
            }
            updateFatedBrothersBossBar(owner, actor, active);
        }
        for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
            if (player.field_70170_p != world || !player.func_70089_S() || player.func_175149_v()
                    || !isActiveTracked(player, "iceeramen:sasuke_fated_brothers")) {
                continue;
            }
            ClanMissionWorldData.FatedBrothersAttempt sequence =
                    data.getOrCreateFatedBrothersAttempt(player.func_110124_au());
            // A succeeded roll is handled on every tick while the mission stays tracked, before
            // any active or retry checks.
            if (sequence.didRollSucceed()) {
                awardFatedBrothersProof(player);
                continue;
            }
            if (sequence.isActive()) {
                continue;
            }
            if (sequence.getRetryTick() > now) {
                setFatedStage(player, "retry", false);
                continue;
            }
            // When the retry time has passed, the retry is cleared and the stage restored once.
            // The same tick then falls through to the spawn attempt.
            if (sequence.getRetryTick() > 0L) {
                sequence.clearRetry();
                data.markFatedBrothersDirty();
                setFatedStage(player, sequence.isRooftopReplay() ? "fated_rooftop" : "fated_ground", true);
            }
            BlockPos replayAnchor = sequence.isRooftopReplay() ? FATED_BROTHERS_PLAYER_POS : HUNT_ITACHI_POS;
            // Nothing spawns until the player is within 20 blocks of the replay anchor.
            if (isWithinStartRange(player, replayAnchor, 20)) {
                if (sequence.isRooftopReplay()) {
                    spawnFatedBrothersReplay(world, data, player, sequence);
                } else {
                    spawnFatedBrothersActor(world, data, player, sequence, false);
                }
            }
        }
    }

    private static void spawnFatedBrothersReplay(ServerWorld world, ClanMissionWorldData data, ServerPlayerEntity player,
            ClanMissionWorldData.FatedBrothersAttempt sequence) {
        if (world == null || data == null || player == null || sequence == null
                || sequence.isActive() || !sequence.isRooftopReplay() || !areFatedBrothersRooftopPositionsSafe(world)) {
            return;
        }
        // With no fixed level, the player level plus 4 is clamped to 70..100. For example, level
        // 50 gives 70, level 80 gives 84, and level 99 gives 100.
        int level = sequence.getReplayFixedLevel() > 0 ? sequence.getReplayFixedLevel()
                : Math.min(100, Math.max(70, ProgressionSystem.getLevel(player) + 4));
        // completeFatedRooftopTransfer returns early unless the checkpoint is 1 and a transfer is
        // pending. Both calls here must therefore come before it.
        sequence.beginGround(UUID.randomUUID(), level, world.func_82737_E(), world.field_73012_v.nextInt());
        sequence.prepareRooftopTransfer();
        data.markFatedBrothersDirty();
        setFatedStage(player, "fated_transfer", true);
        completeFatedRooftopTransfer(world, data, player, sequence);
    }

    private static void spawnFatedBrothersActor(ServerWorld world, ClanMissionWorldData data, ServerPlayerEntity player,
            ClanMissionWorldData.FatedBrothersAttempt sequence, boolean rooftop) {
        BlockPos authored = rooftop ? FATED_BROTHERS_ITACHI_POS : HUNT_ITACHI_POS;
        if (!world.isAreaLoaded(authored, 1) || rooftop && !areFatedBrothersRooftopPositionsSafe(world)) {
            return;
        }
        // The rooftop actor needs the exact authored spot or nothing. The ground actor may be
        // placed at a position resolved in the authored column.
        BlockPos actorPosition = rooftop
                ? isExactRooftopSpaceClear(world, authored) ? authored : null
                : resolveAuthoredColumnSpawn(world, authored);
        if (actorPosition == null) {
            return;
        }
        int level = sequence.getFixedLevel() > 0 ? sequence.getFixedLevel()
                : Math.min(100, Math.max(70, ProgressionSystem.getLevel(player) + 4));
        // Only the ground path starts a new sequence. The rooftop path reuses the one prepared by
        // the transfer and calls beginRooftop only after the actor is added.
        if (!rooftop) {
            sequence.beginGround(UUID.randomUUID(), level, world.func_82737_E(), world.field_73012_v.nextInt());
        }
        String templateId = rooftop ? "sasuke_fated_brothers_itachi" : "sasuke_hunt_itachi_serious";
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
        markPreexistingHuntSources(world, player);
        ShinobiNpcEntity.CustomEntity actor = ShinobiNpcEntity.createForTemplate(world, templateId);
        // A rooftop failure leaves the pending transfer as is, so the checkpoint-1 branch of the
        // tick can try the handoff again. A ground failure resets with a retry delay.
        if (actor == null) {
            if (!rooftop) {
                resetFatedBrothersAttempt(world, data, sequence,
                        fatedBrothersRetryTickForInterruption(sequence, world.func_82737_E()), player, true);
            }
            return;
        }
        // The same yaw is applied to position, body and head so the actor faces it from its first
        // tick.
        float authoredYaw = 180.0F;
        actor.func_70012_b(actorPosition.func_177958_n() + 0.5D, actorPosition.func_177956_o(),
                actorPosition.func_177952_p() + 0.5D, authoredYaw, 0.0F);
        actor.configure(template, level, player, "clan_mission_fated_brothers");
        actor.setMissionContext(sequence.getSequenceId(), "iceeramen:sasuke_fated_brothers",
                rooftop ? "itachi_rooftop" : "itachi_ground",
                "iceeramen:sasuke_fated_brothers:" + player.func_110124_au() + ":" + sequence.getSequenceId());
        actor.func_110163_bv();
        actor.func_98053_h(false);
        actor.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
        actor.func_174810_b(true);
        actor.field_70177_z = authoredYaw;
        actor.field_70761_aq = authoredYaw;
        actor.field_70759_as = authoredYaw;
        Item katana = ForgeRegistries.ITEMS.getValue(ITACHI_KATANA_ID);
        // A missing katana registration throws instead of scheduling a retry.
        if (katana == null) {
            throw new IllegalStateException("Fated Brothers requires registered item " + ITACHI_KATANA_ID + ".");
        }
        actor.func_184201_a(EquipmentSlotType.MAINHAND, new ItemStack(katana));
        // If the collision check or the add fails, the actor is never tracked. For the ground path
        // the attempt is reset.
        if (!hasNoBlockCollision(world, actor) || !world.func_217376_c(actor)) {
            if (!rooftop) {
                resetFatedBrothersAttempt(world, data, sequence,
                        fatedBrothersRetryTickForInterruption(sequence, world.func_82737_E()), player, true);
            }
            return;
        }
        if (rooftop) {
            sequence.beginRooftop(world.func_82737_E(), world.field_73012_v.nextInt());
        }
        ClanMissionWorldData.HuntForItachiAttempt combat = sequence.getCombat();
        // The actor id is recorded only after the actor is in the world.
        combat.setActorId(actor.func_110124_au());
        data.markFatedBrothersDirty();
        ShinobiSquadSystem.recallForClanMission(player);
        setFatedStage(player, rooftop ? "fated_rooftop" : "fated_ground", true);
    }

    private static void beginSeamlessFatedRooftopHandoff(ServerPlayerEntity player, int fixedLevel) {
        if (player == null || player.func_184102_h() == null || player.field_70170_p != player.func_71121_q()
                || !isActiveTracked(player, "iceeramen:sasuke_fated_brothers")) {
            return;
        }
        ServerWorld world = player.func_71121_q();
        // The handoff runs only in the single dimension compared here. Elsewhere it does nothing.
        if (!World.field_234918_g_.equals(world.func_234923_W_())) {
            return;
        }
        ClanMissionWorldData data = ClanMissionWorldData.get(world);
        ClanMissionWorldData.FatedBrothersAttempt sequence = data.getOrCreateFatedBrothersAttempt(player.func_110124_au());
        if (sequence.isActive()) {
            // An attempt already running is reset with no retry delay and no feedback, so the new
            // handoff replaces it.
            resetFatedBrothersAttempt(world, data, sequence, 0L, player, false);
        }
        // Unlike the spawn paths, a supplied fixed level is clamped to 1..100 here, so 150 becomes
        // 100.
        int level = fixedLevel > 0 ? MathHelper.func_76125_a(fixedLevel, 1, 100)
                : Math.min(100, Math.max(70, ProgressionSystem.getLevel(player) + 4));
        sequence.beginGround(UUID.randomUUID(), level, world.func_82737_E(), world.field_73012_v.nextInt());
        sequence.prepareRooftopTransfer();
        data.markFatedBrothersDirty();
        setFatedStage(player, "fated_transfer", true);
        // If the rooftop is not yet safe, the transfer stays pending and the tick completes it
        // later.
        if (areFatedBrothersRooftopPositionsSafe(world)) {
            completeFatedRooftopTransfer(world, data, player, sequence);
        }
    }

    private static void completeFatedRooftopTransfer(ServerWorld world, ClanMissionWorldData data,
            ServerPlayerEntity player, ClanMissionWorldData.FatedBrothersAttempt sequence) {
        if (world == null || data == null || player == null || sequence == null
                || sequence.getCheckpoint() != 1 || !sequence.isTransferPending()
                || !areFatedBrothersRooftopPositionsSafe(world)) {
            return;
        }
        // The player is restored and moved to the rooftop before the actor spawn, whose safety
        // checks use the rooftop positions.
        restorePlayerForFatedHandoff(player);
        // The player is centred on the block with +0.5 on X and Z.
        player.field_71135_a.func_147364_a(FATED_BROTHERS_PLAYER_POS.func_177958_n() + 0.5D,
                FATED_BROTHERS_PLAYER_POS.func_177956_o(), FATED_BROTHERS_PLAYER_POS.func_177952_p() + 0.5D, 0.0F, 0.0F);
        player.func_213317_d(Vector3d.field_186680_a);
        player.field_70133_I = true;
        player.field_70143_R = 0.0F;
        spawnFatedBrothersActor(world, data, player, sequence, true);
    }

    /**
     * Restores health, puts out fire, refills chakra and clears temporary cooldowns before the rooftop fight.
     */
    private static void restorePlayerForFatedHandoff(ServerPlayerEntity player) {
        player.func_70606_j(player.func_110138_aP());
        player.func_70066_B();
        JutsuCombatService.refillPlayerRawChakra(player, "Fated Brothers rooftop handoff");
        JutsuCombatService.clearTemporaryCooldownsIfPresent(player);
    }

    private static void tickHuntForItachi(ServerWorld world, ClanMissionWorldData data) {
        long now = world.func_82737_E();
        // Same one-time reconcile as Fated Brothers, but hunt attempts always reset with no retry
        // delay.
        if (!HUNT_FOR_ITACHI_RUNTIME_RECONCILED) {
            HUNT_FOR_ITACHI_RUNTIME_RECONCILED = true;
            for (ClanMissionWorldData.HuntForItachiAttempt active : new ArrayList<>(data.getHuntForItachiAttempts())) {
                if (!active.isActive()) {
                    continue;
                }
                ServerPlayerEntity activeOwner = world.func_73046_m().func_184103_al().func_177451_a(active.getOwnerId());
                if (activeOwner == null) {
                    // Dialogue-role attempts go through the full reset even when the owner is
                    // offline.
                    if (isHuntDialogueRole(active.getRole())) {
                        resetHuntForItachiAttempt(world, data, active, 0L, null, false);
                    } else {
                        removeHuntAttemptEntities(world, active);
                        hideHuntBossBar(active.getOwnerId());
                        active.setRetryTick(0L);
                        data.markHuntForItachiDirty();
                    }
                } else if (isHuntDialogueRole(active.getRole())) {
                    resetHuntForItachiAttempt(world, data, active, 0L, activeOwner, true);
                } else {
                    resetHuntForItachiAttempt(world, data, active, 0L, activeOwner, true);
                }
            }
        }
        if (now % 20L == 0L) {
            cleanupStaleHuntActors(world, data);
        }
        for (ClanMissionWorldData.HuntForItachiAttempt active : new ArrayList<>(data.getHuntForItachiAttempts())) {
            if (!active.isActive()) {
                continue;
            }
            ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(active.getOwnerId());
            if (owner == null) {
                continue;
            }
            // Each role has its own anchor, and the 96-block leash is measured from it.
            BlockPos anchor = huntAnchorForRole(active.getRole(), active);
            boolean valid = owner.field_70170_p == world && owner.func_70089_S() && !owner.func_175149_v()
                    && isActiveTracked(owner, "iceeramen:sasuke_hunt_for_itachi")
                    && hasMissionRequirements(owner, "iceeramen:sasuke_hunt_for_itachi")
                    && squaredDistance(owner, anchor) <= 96.0D * 96.0D;
            if (!valid) {
                resetHuntForItachiAttempt(world, data, active, 0L, owner, owner != null);
                continue;
            }
            ShinobiNpcEntity.CustomEntity actor = loadedHuntActor(world, active);
            if (actor == null) {
                resetHuntForItachiAttempt(world, data, active, 0L, owner, true);
                continue;
            }
            leashHuntActor(actor, anchor);
            // Dialogue roles keep the actor still, untargeted and facing the owner. They skip
            // combat and the boss bar.
            if (isHuntDialogueRole(active.getRole())) {
                actor.func_184224_h(true);
                actor.func_70624_b(null);
                actor.func_70604_c(null);
                actor.func_70661_as().func_75499_g();
                actor.func_213317_d(net.minecraft.util.math.vector.Vector3d.field_186680_a);
                faceActorToward(actor, owner);
                continue;
            }
            actor.func_184224_h(active.isTransitioning());
            actor.func_70624_b(active.isTransitioning() ? null : owner);
            // Role 2 fights without a phase transition. Only role 4 has the transition into phase
            // two and shows the boss bar.
            if (active.getRole() == 2) {
                if (!tickClanMissionMirrorAssault(owner, actor)) {
                    HuntForItachiCoordinator.tick(world, owner, data, active, actor);
                }
            } else if (active.getRole() == 4) {
                if (active.isTransitioning()) {
                    actor.func_70661_as().func_75499_g();
                    actor.func_213317_d(net.minecraft.util.math.vector.Vector3d.field_186680_a);
                    HuntForItachiCoordinator.tick(world, owner, data, active, actor);
                    if (now >= active.getTransitionUntilTick()) {
                        active.finishTransition(2, now);
                        data.markHuntForItachiDirty();
                        actor.func_184224_h(false);
                        sendHuntProgress(owner, "itachi_phase_two");
                    }
                } else if (!tickClanMissionMirrorAssault(owner, actor)) {
                    HuntForItachiCoordinator.tick(world, owner, data, active, actor);
                }
                updateHuntBossBar(owner, actor, active);
            }
        }

        for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
            if (player.field_70170_p != world || !player.func_70089_S() || player.func_175149_v()
                    || !isActiveTracked(player, "iceeramen:sasuke_hunt_for_itachi")) {
                continue;
            }
            ClanMissionWorldData.HuntForItachiAttempt hunt =
                    data.getOrCreateHuntForItachiAttempt(player.func_110124_au());
            // A checkpoint sync from the player's saved progress consumes the tick.
            if (syncHuntCheckpointFromPlayer(player, hunt, data) || hunt.isActive()) {
                continue;
            }
            if (hunt.getRetryTick() > now) {
                CompoundNBT progress = mission(playerRoot(player), "iceeramen:sasuke_hunt_for_itachi");
                // During the retry wait, the "itachi_reveal" stage is kept instead of being
                // overwritten with "retry".
                if (!"itachi_reveal".equals(progress.func_74779_i("stage"))) {
                    setHuntStage(player, "retry", false);
                }
                continue;
            }
            if (hunt.getRetryTick() > 0L) {
                hunt.clearRuntime(0L);
                data.markHuntForItachiDirty();
                restoreHuntCheckpointStage(player, true);
            }
            // Spawning depends on the stored mission stage, not on the attempt's last role.
            spawnCurrentHuntCheckpoint(world, data, player, hunt);
        }
    }

    private static void spawnCurrentHuntCheckpoint(ServerWorld world, ClanMissionWorldData data,
            ServerPlayerEntity player, ClanMissionWorldData.HuntForItachiAttempt attempt) {
        CompoundNBT hunt = mission(playerRoot(player), "iceeramen:sasuke_hunt_for_itachi");
        String stage = hunt.func_74779_i("stage");
        // Stages map to roles as follows. Deidara stages give role 1, trail stages role 2, the
        // reveal role 3, and the fight stages role 4. Each needs the player within 20 blocks
        // horizontally of its anchor.
        if ("seek_deidara".equals(stage) || "deidara_contact".equals(stage)) {
            if (isWithinHorizontalStartRange(player, HUNT_DEIDARA_POS, 20)) {
                spawnHuntActor(world, data, player, attempt, 1);
            }
        } else if ("seek_itachi".equals(stage) || "itachi_shadow".equals(stage)) {
            if (isWithinHorizontalStartRange(player, HUNT_ITACHI_TRAIL_POS, 20)) {
                spawnHuntActor(world, data, player, attempt, 2);
            }
        } else if ("itachi_reveal".equals(stage)) {
            if (isWithinHorizontalStartRange(player, HUNT_ITACHI_POS, 20)) {
                spawnHuntActor(world, data, player, attempt, 3);
            }
        } else if ("itachi_phase_one".equals(stage) || "itachi_phase_two".equals(stage)
                || "retry".equals(stage)) {
            if (isWithinHorizontalStartRange(player, HUNT_ITACHI_POS, 20)) {
                spawnHuntActor(world, data, player, attempt, 4);
            }
        }
    }
}
