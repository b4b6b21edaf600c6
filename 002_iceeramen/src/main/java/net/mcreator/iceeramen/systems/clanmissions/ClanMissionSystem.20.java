package net.mcreator.iceeramen.systems.clanmissions;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.JutsuNaturalDamageTracker;
import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Authoritative server runtime for the Orochimaru/Chidori prerequisite chain,
 * Kakashi's grouped-damage training fight, and Chidori training completion.
 */
public final class ClanMissionSystem {
    public static final BlockPos SEVERING_BONDS_POS = new BlockPos(-950, 65, -2015);
    public static final BlockPos SURPASSING_SERPENT_POS = new BlockPos(-1031, 33, -1914);
    public static final BlockPos HUNT_ITACHI_POS = new BlockPos(231, 93, -666);
    public static final BlockPos FATED_BROTHERS_ITACHI_POS = new BlockPos(233, 177, -665);

    private static void completeHuntItachiDeath(
            ServerWorld world, ClanMissionWorldData data, ShinobiNpcEntity.CustomEntity actor,
            @Nullable ServerPlayerEntity responsiblePlayer) {
        UUID ownerId = actor.getOwnerUUID();
        if (ownerId == null || responsiblePlayer == null || !ownerId.equals(responsiblePlayer.func_110124_au())) return;
        ClanMissionWorldData.HuntForItachiAttempt attempt = data.getHuntForItachiAttempt(ownerId);
        // The death-processed mark comes last in this guard, so a death is only recorded once
        // every other check has passed. A repeated death event for the same actor then fails here
        // and is ignored.
        if (attempt == null || !attempt.isActive() || attempt.getAttemptId() == null
                || !actor.belongsToMission(attempt.getAttemptId())
                || !actor.func_110124_au().equals(attempt.getActorId())
                || !attempt.markActorDeathProcessed(actor.func_110124_au())) return;
        data.markHuntForItachiDirty();
        boolean qualified = responsiblePlayer.func_70089_S()
                && responsiblePlayer.field_70170_p == world
                && isActiveTracked(responsiblePlayer, "iceeramen:sasuke_hunt_for_itachi")
                && squaredDistance(responsiblePlayer, HUNT_ITACHI_POS) <= 96.0D * 96.0D;
        if (!qualified) {
            // When the player does not qualify, the attempt is reset with a retry 2400 ticks past
            // the current world time.
            resetHuntForItachiAttempt(
                    world, data, attempt, world.func_82737_E() + 2400L, responsiblePlayer, true);
            return;
        }
        // Role 2 is the shadow fight. Winning it marks both the Deidara and easy Itachi steps done
        // and moves the stage to "itachi_reveal".
        if (attempt.getRole() == 2) {
            HuntForItachiCoordinator.crowDissolve(responsiblePlayer, actor);
            attempt.advanceCheckpoint(2);
            removeHuntAttemptEntities(world, attempt);
            JutsuNaturalDamageTracker.clearFireFromOwner(
                    responsiblePlayer, actor.func_110124_au());
            // The runtime is cleared with a short 20-tick delay before the next step.
            attempt.clearRuntime(world.func_82737_E() + 20L);
            data.markHuntForItachiDirty();
            CompoundNBT root = playerRoot(responsiblePlayer);
            CompoundNBT hunt = mission(root, "iceeramen:sasuke_hunt_for_itachi");
            hunt.func_74757_a("deidara_complete", true);
            hunt.func_74757_a("easy_itachi_complete", true);
            hunt.func_74778_a("stage", "itachi_reveal");
            putMission(root, "iceeramen:sasuke_hunt_for_itachi", hunt);
            bumpRevision(root);
            savePlayerRoot(responsiblePlayer, root);
            ClanMissionNetwork.sendProgress(responsiblePlayer, createSnapshot(responsiblePlayer));
            requestSnapshot(responsiblePlayer, "Itachi shadow defeated");
        } else if (attempt.getRole() == 4
                && attempt.getPhase() >= 2 && !attempt.isTransitioning()) {
            // The level is read before the checkpoint advances, so the rooftop handoff uses the
            // level of the fight just won.
            int defeatedLevel = attempt.getFixedLevel();
            attempt.advanceCheckpoint(4);
            data.markHuntForItachiDirty();
            // The rooftop handoff starts only if the hunt completion actually succeeded.
            if (completeHuntForItachi(responsiblePlayer, true)) {
                beginSeamlessFatedRooftopHandoff(responsiblePlayer, defeatedLevel);
            }
        }
    }

    private static void completeFatedBrothersDeath(
            ServerWorld world, ClanMissionWorldData data, ShinobiNpcEntity.CustomEntity actor,
            @Nullable ServerPlayerEntity responsiblePlayer) {
        UUID ownerId = actor.getOwnerUUID();
        if (ownerId == null || responsiblePlayer == null || !ownerId.equals(responsiblePlayer.func_110124_au())) return;
        ClanMissionWorldData.FatedBrothersAttempt sequence = data.getFatedBrothersAttempt(ownerId);
        if (sequence == null || !sequence.isActive() || sequence.getSequenceId() == null) return;
        ClanMissionWorldData.HuntForItachiAttempt combat = sequence.getCombat();
        if (!combat.isActive() || combat.getAttemptId() == null || !actor.belongsToMission(combat.getAttemptId())
                || !actor.func_110124_au().equals(combat.getActorId())
                || !combat.markActorDeathProcessed(actor.func_110124_au())) return;
        data.markFatedBrothersDirty();
        // Checkpoint 2 means the fight has moved to the rooftop. Any other checkpoint is still
        // measured against the hunt arena.
        BlockPos anchor = sequence.getCheckpoint() == 2
                ? FATED_BROTHERS_ITACHI_POS : HUNT_ITACHI_POS;
        boolean qualified = responsiblePlayer.func_70089_S()
                && responsiblePlayer.field_70170_p == world
                && isActiveTracked(responsiblePlayer, "iceeramen:sasuke_fated_brothers")
                && squaredDistance(responsiblePlayer, anchor) <= 96.0D * 96.0D;
        // A death that comes while the fight is transitioning or before phase 2 counts as an
        // interruption, not a win, and the attempt is reset.
        if (!qualified || combat.isTransitioning() || combat.getPhase() < 2) {
            resetFatedBrothersAttempt(world, data, sequence,
                    fatedBrothersRetryTickForInterruption(sequence, world.func_82737_E()), responsiblePlayer, true);
            return;
        }
        if (sequence.getCheckpoint() == 0) {
            UUID combatAttemptId = combat.getAttemptId();
            UUID actorId = combat.getActorId();
            removeFatedBrothersAttemptEntities(world, sequence);
            clearHuntShacklingStatus(responsiblePlayer, combatAttemptId);
            JutsuNaturalDamageTracker.clearFireFromOwner(responsiblePlayer, actorId);
            sequence.prepareRooftopTransfer();
            data.markFatedBrothersDirty();
            setFatedStage(responsiblePlayer, "fated_transfer", true);
            // The rooftop transfer finishes immediately only when the rooftop positions are safe.
            // Otherwise the sequence stays prepared, with the stage set to "fated_transfer".
            if (areFatedBrothersRooftopPositionsSafe(world)) {
                completeFatedRooftopTransfer(world, data, responsiblePlayer, sequence);
            }
        } else if (sequence.getCheckpoint() == 2
                && !sequence.hasRollReceipt()) {
            UUID receiptId = sequence.getSequenceId();
            boolean success = passesFatedBrothersDrop(responsiblePlayer.func_70681_au());
            sequence.resolveRoll(receiptId, success);
            data.markFatedBrothersDirty();
            if (success) {
                awardFatedBrothersProof(responsiblePlayer);
            } else {
                resetFatedBrothersAttempt(
                        world, data, sequence, world.func_82737_E() + 2400L, responsiblePlayer, true);
            }
        }
    }

    static boolean passesFatedBrothersDrop(Random random) {
        if (random == null)
            throw new IllegalArgumentException("Fated Brothers drop roll requires a random source.");
        // This gives a 1 in 5 (20%) chance of success. A null source throws instead of being
        // treated as a failed roll.
        return random.nextDouble() < 1.0D / 5.0D;
    }

    private static void awardFatedBrothersProof(ServerPlayerEntity player) {
        if (player == null) return;
        CompoundNBT root = playerRoot(player);
        CompoundNBT fated = mission(root, "iceeramen:sasuke_fated_brothers");
        // The proof is written only while the mission is active or complete. Any other state
        // leaves the player data untouched.
        if (!"active".equals(fated.func_74779_i("state")) && !"complete".equals(fated.func_74779_i("state")))
            return;
        if (!fated.func_74767_n("proof_awarded")) {
            fated.func_74757_a("proof_awarded", true);
            putMission(root, "iceeramen:sasuke_fated_brothers", fated);
            bumpRevision(root);
            savePlayerRoot(player, root);
        }
        // Completion runs even when the proof was already awarded, so a repeated call can still
        // finish a completion that did not happen before.
        completeFatedBrothers(player, true);
    }

    /**
     * Grants the proof when the stored attempt shows a successful roll. This covers a roll that
     * succeeded but whose award did not finish. Attempt data is always read from the overworld.
     */
    private static void reconcileFatedBrothersRoll(ServerPlayerEntity player) {
        if (player == null || player.func_184102_h() == null) return;
        ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
        if (overworld == null) return;
        ClanMissionWorldData.FatedBrothersAttempt attempt = ClanMissionWorldData.get(overworld)
                .getFatedBrothersAttempt(player.func_110124_au());
        if (attempt != null && attempt.didRollSucceed()) awardFatedBrothersProof(player);
    }

    /**
     * The clone is removed from the attempt's id list and the entity is discarded, even when there
     * is no owner or the world is not a server world.
     */
    private static void removeSeveringClone(ClanMissionWorldData data, ShinobiNpcEntity.CustomEntity clone) {
        UUID ownerId = clone.getOwnerUUID();
        if (clone.field_70170_p instanceof ServerWorld && ownerId != null) {
            ServerPlayerEntity owner = ((ServerWorld) clone.field_70170_p).func_73046_m()
                    .func_184103_al().func_177451_a(ownerId);
            SeveringBondsCoordinator.poofClone(
                    (ServerWorld) clone.field_70170_p, owner, clone);
        }
        ClanMissionWorldData.SeveringBondsAttempt attempt = data.getSeveringBondsAttempt(ownerId);
        if (attempt != null) {
            attempt.removeCloneId(clone.func_110124_au());
            data.markSeveringBondsDirty();
        }
        clone.func_70106_y();
    }

    private static void completeSeveringCoreDeath(
            ServerWorld world, ClanMissionWorldData data, ShinobiNpcEntity.CustomEntity actor,
            @Nullable ServerPlayerEntity responsiblePlayer) {
        UUID ownerId = actor.getOwnerUUID();
        if (ownerId == null || responsiblePlayer == null
                || !ownerId.equals(responsiblePlayer.func_110124_au())) return;
        ClanMissionWorldData.SeveringBondsAttempt attempt = data.getSeveringBondsAttempt(ownerId);
        if (attempt == null || !attempt.isActive() || attempt.getAttemptId() == null
                || !actor.belongsToMission(attempt.getAttemptId())) return;
        int roleMask = severingRoleMask(actor);
        // Each severing role is one bit, so a role whose bit is already set in the dead mask is a
        // repeated death and is ignored.
        if (roleMask == 0 || (attempt.getDeadMask() & roleMask) != 0) return;
        attempt.setDeadMask(attempt.getDeadMask() | roleMask);
        if (roleMask == 1) {
            // The first loop only removes the clone entities. The second loop walks a copy of the
            // id list because removeCloneId edits the list being read.
            for (UUID cloneId : attempt.getCloneIds())
                removeSeveringCloneEntity(world.func_73046_m(), cloneId, responsiblePlayer);
            for (UUID cloneId : new ArrayList<>(attempt.getCloneIds()))
                attempt.removeCloneId(cloneId);
        } else if (roleMask == 4) {
            removeSeveringSaiJutsuEntities(world.func_73046_m(), attempt);
        }
        data.markSeveringBondsDirty();
        int progress = attempt.getProgress();
        sendSeveringProgress(responsiblePlayer, progress);
        // The roll is marked resolved before it is made, so a later death in the same attempt
        // cannot roll again. This holds whether the roll then wins or fails.
        if (progress >= 3 && !attempt.isRollResolved()) {
            attempt.setRollResolved(true);
            data.markSeveringBondsDirty();
            boolean qualified = responsiblePlayer.func_70089_S()
                    && responsiblePlayer.field_70170_p == world
                    && isActiveTracked(responsiblePlayer, "iceeramen:sasuke_severing_bonds")
                    && squaredDistance(responsiblePlayer, SEVERING_BONDS_POS) <= 96.0D * 96.0D;
            if (qualified && passesSeveringBondsDrop(responsiblePlayer.func_70681_au())) {
                awardSeveringBondsProof(responsiblePlayer);
                completeSeveringBonds(responsiblePlayer, true);
            } else {
                resetSeveringBondsAttempt(
                        world, data, attempt, world.func_82737_E() + 2400L, responsiblePlayer, true);
            }
        }
    }

    private static int severingRoleMask(ShinobiNpcEntity.CustomEntity actor) {
        if (actor == null) return 0;
        if ("sasuke_severing_bonds_naruto".equals(actor.getTemplateId()))
            return 1;
        if ("sasuke_severing_bonds_sakura".equals(actor.getTemplateId()))
            return 2;
        if ("sasuke_severing_bonds_sai".equals(actor.getTemplateId()))
            return 4;
        return 0;
    }

    static boolean passesSeveringBondsDrop(Random random) {
        if (random == null)
            throw new IllegalArgumentException("Severing Bonds drop roll requires a random source.");
        // This gives a 1 in 10 (10%) chance of success.
        return random.nextDouble() < 1.0D / 10.0D;
    }

    private static void awardSeveringBondsProof(ServerPlayerEntity player) {
        CompoundNBT root = playerRoot(player);
        CompoundNBT severing = mission(root, "iceeramen:sasuke_severing_bonds");
        if (severing.func_74767_n("proof_awarded")) return;
        severing.func_74757_a("proof_awarded", true);
        putMission(root, "iceeramen:sasuke_severing_bonds", severing);
        bumpRevision(root);
        savePlayerRoot(player, root);
    }

    private static void completeSurpassingSerpentDeath(
            ServerWorld world, ClanMissionWorldData data, ShinobiNpcEntity.CustomEntity actor,
            @Nullable ServerPlayerEntity responsiblePlayer) {
        UUID ownerId = actor.getOwnerUUID();
        if (ownerId == null || responsiblePlayer == null
                || !ownerId.equals(responsiblePlayer.func_110124_au())) return;
        ClanMissionWorldData.SurpassingSerpentAttempt attempt = data.getSurpassingSerpentAttempt(ownerId);
        if (attempt == null || !attempt.isActive() || attempt.getAttemptId() == null
                || !actor.belongsToMission(attempt.getAttemptId())
                || !actor.func_110124_au().equals(attempt.getActorId())
                || attempt.getPhase() < 2 || attempt.isTransitioning()
                || attempt.isRollResolved()) return;
        boolean qualified = responsiblePlayer.func_70089_S()
                && responsiblePlayer.field_70170_p == world
                && isActiveTracked(responsiblePlayer, "iceeramen:sasuke_surpassing_the_serpent")
                && squaredDistance(responsiblePlayer, SURPASSING_SERPENT_POS) <= 96.0D * 96.0D;
        // An unqualified player still gets a recorded result, a failed one. The attempt therefore
        // cannot roll again and goes straight to reset.
        boolean success = qualified && passesSurpassingSerpentDrop(responsiblePlayer.func_70681_au());
        attempt.setRollResult(success);
        data.markSurpassingSerpentDirty();
        sendSurpassingSerpentProgress(responsiblePlayer, 2, "phase_two");
        if (success) {
            awardSurpassingSerpentProof(responsiblePlayer);
            completeSurpassingSerpent(responsiblePlayer, true);
        } else {
            resetSurpassingSerpentAttempt(
                    world, data, attempt, world.func_82737_E() + 2400L, responsiblePlayer, true);
        }
    }

    static boolean passesSurpassingSerpentDrop(Random random) {
        if (random == null)
            throw new IllegalArgumentException("Surpassing the Serpent drop roll requires a random source.");
        // This gives a 1 in 10 (10%) chance of success.
        return random.nextDouble() < 1.0D / 10.0D;
    }

    private static void awardSurpassingSerpentProof(ServerPlayerEntity player) {
        CompoundNBT root = playerRoot(player);
        CompoundNBT serpent = mission(root, "iceeramen:sasuke_surpassing_the_serpent");
        if (serpent.func_74767_n("proof_awarded")) return;
        serpent.func_74757_a("proof_awarded", true);
        putMission(root, "iceeramen:sasuke_surpassing_the_serpent", serpent);
        bumpRevision(root);
        savePlayerRoot(player, root);
    }

    private static void completeKakashiAttempt(ServerWorld world, ShinobiNpcEntity.CustomEntity kakashi) {
        ClanMissionWorldData data = ClanMissionWorldData.get(world);
        // The stored Kakashi id is cleared only if it still names this Kakashi. The respawn delay
        // is set either way.
        if (kakashi.func_110124_au().equals(data.getKakashiId())) data.setKakashiId(null);
        data.setKakashiRespawnTick(world.func_82737_E() + 2400L);
        hideKakashiBossBar(kakashi.func_110124_au());

        CompoundNBT ledger = kakashi.getPersistentData().func_74775_l("clan_mission_damage");
        float threshold = Math.max(0.0f, kakashi.func_110138_aP() * 0.10f);
        // Only living participants who dealt at least 10% of Kakashi's max health get a drop roll.
        for (String key : new java.util.HashSet<>(ledger.func_150296_c())) {
            UUID playerId;
            try {
                playerId = UUID.fromString(key);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(playerId);
            if (!isLivingKakashiParticipant(player, world, kakashi)) continue;
            // The 0.0001 margin stops float rounding from rejecting a player who dealt exactly the
            // threshold. For example, with 200 max health the threshold is 20.0, and 19.99995
            // damage still qualifies.
            if (ledger.func_74760_g(key) + 0.0001f < threshold) continue;
            // Each qualifying participant rolls independently, with a 10% chance.
            if (player.func_70681_au().nextDouble() < 0.1D) {
                completeChidoriTraining(player);
            }
        }
        broadcastKakashiRetrySnapshot(world, "Kakashi training retry started");
    }

    private static boolean completeChidoriTraining(ServerPlayerEntity player) {
        return completeChidoriTraining(player, true);
    }

    private static boolean completeChidoriTraining(ServerPlayerEntity player, boolean requireActiveMission) {
        CompoundNBT root = playerRoot(player);
        CompoundNBT training = mission(root, "iceeramen:sasuke_chidori_training");
        boolean rewardUnlocked = JutsuTreeSystem.isRequirementNodeUnlocked(
                player, "sasuke_uchiha_chidori");
        if (requireActiveMission && !"active".equals(training.func_74779_i("state"))) return false;
        // A mission that is complete but whose Chidori node is still locked is not rejected. It
        // runs again so the node can be granted.
        if ("complete".equals(training.func_74779_i("state")) && rewardUnlocked) return false;
        if (!hasMissionRequirements(player, "iceeramen:sasuke_chidori_training")
                || !ensureMissionNodeUnlocked(player, "sasuke_uchiha_chidori")) return false;
        training.func_74778_a("state", "complete");
        training.func_74778_a("stage", "complete");
        putMission(root, "iceeramen:sasuke_chidori_training", training);
        // Tracking is cleared only if the player was tracking this mission.
        if ("iceeramen:sasuke_chidori_training".equals(root.func_74779_i("tracked_clan_mission_id")))
            root.func_74778_a("tracked_clan_mission_id", "");
        bumpRevision(root);
        savePlayerRoot(player, root);
        IceeMenuNetwork.sendDropNotification(player, "Chidori", "Kakashi",
                "CLAN MISSION", -4631041, 0x01);
        requestSnapshot(player, "Kakashi training complete");
        return true;
    }

    /** Completes the Orochimaru invitation and starts Chidori Current mastery. */
    private static boolean completeOrochimaruInvitationAndStartMastery(
            ServerPlayerEntity player, boolean requireTravelStage) {
        CompoundNBT root = playerRoot(player);
        CompoundNBT invitation = mission(root, "iceeramen:sasuke_orochimaru_invitation");
        CompoundNBT mastery = mission(root, "iceeramen:sasuke_chidori_current_mastery");
        // Returns false if the invitation is already complete or the mastery mission has any
        // state. This means mastery is never started twice.
        if ("complete".equals(invitation.func_74779_i("state"))
                || !mastery.func_74779_i("state").isEmpty()) return false;
        if (!hasMissionRequirements(player, "iceeramen:sasuke_orochimaru_invitation")) return false;
        if (requireTravelStage && (!"active".equals(invitation.func_74779_i("state"))
                || !"travel".equals(invitation.func_74779_i("stage")))) return false;

        removeContactActor(player, invitation);
        clearDialogueSessions(player);
        invitation.func_74778_a("state", "complete");
        invitation.func_74778_a("stage", "complete");
        mastery.func_74778_a("state", "active");
        mastery.func_74778_a("stage", "mastery");
        // Any existing kill count is kept but clamped to the range 0 to 1000.
        mastery.func_74768_a("prisoner_kills",
                MathHelper.func_76125_a(mastery.func_74762_e("prisoner_kills"),
                        0, 1000));
        putMission(root, "iceeramen:sasuke_orochimaru_invitation", invitation);
        putMission(root, "iceeramen:sasuke_chidori_current_mastery", mastery);
        root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_chidori_current_mastery");
        bumpRevision(root);
        savePlayerRoot(player, root);
        requestSnapshot(player, "Chidori Current training accepted");
        return true;
    }

    private static boolean completeChidoriCurrentMastery(
            ServerPlayerEntity player, boolean requireActiveMission) {
        CompoundNBT root = playerRoot(player);
        CompoundNBT mastery = mission(root, "iceeramen:sasuke_chidori_current_mastery");
        boolean rewardUnlocked = JutsuTreeSystem.isRequirementNodeUnlocked(
                player, "sasuke_uchiha_chidori_current");
        if (requireActiveMission && !"active".equals(mastery.func_74779_i("state"))) return false;
        if ("complete".equals(mastery.func_74779_i("state")) && rewardUnlocked) return false;
        if (!hasMissionRequirements(player, "iceeramen:sasuke_chidori_current_mastery")
                || !ensureMissionNodeUnlocked(player, "sasuke_uchiha_chidori_current")) return false;
        // The kill count is forced to its 1000 cap so the completed mission shows full progress.
        mastery.func_74768_a("prisoner_kills", 1000);
        mastery.func_74778_a("state", "complete");
        mastery.func_74778_a("stage", "complete");
        putMission(root, "iceeramen:sasuke_chidori_current_mastery", mastery);
        // Severing Bonds is activated on the same root before the save, so a single revision bump
        // and save covers both missions.
        activateSeveringBondsIfReady(player, root, true);
        bumpRevision(root);
        savePlayerRoot(player, root);
        ClanMissionNetwork.sendProgress(player, createSnapshot(player));
        IceeMenuNetwork.sendDropNotification(player, "Chidori Current",
                "Orochimaru", "CLAN MISSION", -4631041, 0x01);
        requestSnapshot(player, "Chidori Current mastery complete");
        return true;
    }

    /**
     * Starts Severing Bonds only from an empty state, so it never restarts a mission in progress
     * or already finished. It neither bumps the revision nor saves; the caller must do both.
     */
    private static boolean activateSeveringBondsIfReady(
            ServerPlayerEntity player, CompoundNBT root, boolean track) {
        if (player == null || root == null || !isEligible(player)
                || !isComplete(root, "iceeramen:sasuke_chidori_current_mastery")
                || !JutsuTreeSystem.isRequirementNodeUnlocked(
                        player, "sasuke_uchiha_chidori_current")) return false;
        CompoundNBT severing = mission(root, "iceeramen:sasuke_severing_bonds");
        if (!severing.func_74779_i("state").isEmpty()) return false;
        severing.func_74778_a("state", "active");
        severing.func_74778_a("stage", "assault");
        putMission(root, "iceeramen:sasuke_severing_bonds", severing);
        if (track) root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_severing_bonds");
        return true;
    }
}
