package net.mcreator.iceeramen.systems.clanmissions;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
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
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.BossInfo;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

public final class ClanMissionSystem {
    public static final BlockPos HUNT_DEIDARA_POS = new BlockPos(-1579, 52, -1830);
    public static final BlockPos HUNT_ITACHI_POS = new BlockPos(231, 93, -666);
    public static final BlockPos FATED_BROTHERS_PLAYER_POS = new BlockPos(233, 177, -678);
    public static final BlockPos FATED_BROTHERS_ITACHI_POS = new BlockPos(233, 177, -665);
    private static final ResourceLocation ITACHI_KATANA_ID = new ResourceLocation("iceeramen", "itachi_katana");
    private static final Map<UUID, ServerBossInfo> HUNT_ITACHI_BOSS_BARS = new HashMap<>();
    private static final Map<UUID, ServerBossInfo> FATED_BROTHERS_BOSS_BARS = new HashMap<>();

    private static void spawnHuntActor(ServerWorld world, ClanMissionWorldData data, ServerPlayerEntity owner,
            ClanMissionWorldData.HuntForItachiAttempt attempt, int role) {
        // Roles 1 to 4 run in story order; the persisted checkpoints are 1 after role 1 and 3
        // after role 3, and role 4 opens the boss fight. If the target area is not loaded,
        // spawning is skipped rather than forcing chunks in, and nothing on the attempt changes.
        BlockPos authored = role == 1 ? HUNT_DEIDARA_POS : HUNT_ITACHI_POS;
        if (!world.isAreaLoaded(authored, 1)) {
            return;
        }
        // A stored home Y is reused only while that spot still passes the standing check;
        // otherwise the column under the authored X/Z is searched again. If both fail, no actor
        // spawns.
        BlockPos persisted = attempt.hasResolvedHomeForRole(role)
                ? new BlockPos(authored.func_177958_n(), attempt.getResolvedHomeY(), authored.func_177952_p())
                : null;
        BlockPos spawn = persisted != null && isSafeStandingPosition(world, persisted) ? persisted
                : resolveAuthoredColumnSpawn(world, authored);
        if (spawn == null) {
            return;
        }
        String templateId = huntTemplateForRole(role);
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
        // Role 2 scales down from the owner: level clamped to 55..100, so owner 40 gives 55 and
        // owner 80 gives 75. Role 4 scales up: clamped to 70..100, so owner 98 gives 100. Every
        // other role is fixed at 70.
        int level = role == 2 ? Math.min(100, Math.max(55, ProgressionSystem.getLevel(owner) - 5))
                : role == 4 ? Math.min(100, Math.max(70, ProgressionSystem.getLevel(owner) + 4)) : 70;
        UUID attemptId = UUID.randomUUID();
        // Runs before the new actor exists, so the new actor is not among the sources it marks.
        markPreexistingHuntSources(world, owner);
        ShinobiNpcEntity.CustomEntity actor = ShinobiNpcEntity.createForTemplate(world, templateId);
        float yaw = role == 1 ? 0.0F : 180.0F;
        actor.func_70012_b(spawn.func_177958_n() + 0.5D, spawn.func_177956_o(), spawn.func_177952_p() + 0.5D, yaw, 0.0F);
        actor.configure(template, level, owner, "clan_mission_hunt_for_itachi");
        actor.setMissionContext(attemptId, "iceeramen:sasuke_hunt_for_itachi", huntRoleName(role),
                "iceeramen:sasuke_hunt_for_itachi:" + owner.func_110124_au() + ":" + attemptId);
        actor.func_110163_bv();
        actor.func_98053_h(false);
        actor.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
        actor.func_174810_b(true);
        actor.field_70177_z = yaw;
        actor.field_70761_aq = yaw;
        actor.field_70759_as = yaw;
        if (role == 1) {
            faceActorToward(actor, owner);
        }
        if (isHuntDialogueRole(role)) {
            actor.func_94061_f(true);
            actor.func_184224_h(true);
        }
        if (role == 4) {
            Item katana = ForgeRegistries.ITEMS.getValue(ITACHI_KATANA_ID);
            if (katana == null) {
                // A missing katana is a setup error, not a runtime one, so it stops the spawn
                // instead of handing Itachi an empty hand.
                throw new IllegalStateException("Hunt for Itachi requires registered item " + ITACHI_KATANA_ID + ".");
            }
            actor.func_184201_a(EquipmentSlotType.MAINHAND, new ItemStack(katana));
        }
        // If placement fails, the attempt has not been begun yet, so returning leaves nothing to
        // roll back.
        if (!ShinobiNpcSpawnSafety.placeForSpawn(world, actor, spawn, true, false)) {
            return;
        }
        setActorYaw(actor, yaw);
        // The attempt is begun and saved before the actor is added to the world. That way a
        // rejected add can be undone by clearing the runtime, and the attempt is dirtied a second
        // time for that.
        attempt.begin(attemptId, role, level, world.func_82737_E(), world.field_73012_v.nextInt());
        attempt.setActorId(actor.func_110124_au());
        attempt.setResolvedHome(role, spawn.func_177956_o());
        if (role == 4) {
            // The final fight always starts in phase 1.
            attempt.setPhase(1, world.func_82737_E());
        }
        data.markHuntForItachiDirty();
        if (!world.func_217376_c(actor)) {
            attempt.clearRuntime(0L);
            data.markHuntForItachiDirty();
            return;
        }
        // Squad members are recalled only once the actor is actually in the world.
        ShinobiSquadSystem.recallForClanMission(owner);
        if (role == 1) {
            setHuntStage(owner, "deidara_contact", true);
        } else if (role == 2) {
            setHuntStage(owner, "itachi_shadow", true);
        } else if (role == 3) {
            setHuntStage(owner, "itachi_reveal", true);
        } else {
            setHuntStage(owner, "itachi_phase_one", true);
        }
    }

    private static void advanceHuntFromDeidara(ServerPlayerEntity player, UUID actorId) {
        ClanMissionWorldData.HuntForItachiAttempt attempt = currentHuntAttempt(player, actorId);
        // Only an attempt whose current actor is Deidara may advance, so a stale or different
        // actor id does nothing.
        if (attempt == null || attempt.getRole() != 1) {
            return;
        }
        ServerWorld world = player.func_71121_q();
        ClanMissionWorldData data = ClanMissionWorldData.get(world);
        // The attempt's entities are removed before the checkpoint moves, so no old actor outlives
        // the step it belonged to.
        removeHuntAttemptEntities(world, attempt);
        attempt.advanceCheckpoint(1);
        attempt.clearRuntime(0L);
        data.markHuntForItachiDirty();
        CompoundNBT root = playerRoot(player);
        CompoundNBT hunt = mission(root, "iceeramen:sasuke_hunt_for_itachi");
        hunt.func_74757_a("deidara_complete", true);
        hunt.func_74778_a("stage", "seek_itachi");
        putMission(root, "iceeramen:sasuke_hunt_for_itachi", hunt);
        root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_hunt_for_itachi");
        bumpRevision(root);
        savePlayerRoot(player, root);
        requestSnapshot(player, "Deidara lead accepted");
    }

    private static void beginHuntSeriousCombat(ServerPlayerEntity player, UUID actorId) {
        ClanMissionWorldData.HuntForItachiAttempt attempt = currentHuntAttempt(player, actorId);
        if (attempt == null || attempt.getRole() != 3) {
            return;
        }
        ServerWorld world = player.func_71121_q();
        ClanMissionWorldData data = ClanMissionWorldData.get(world);
        removeHuntAttemptEntities(world, attempt);
        // Checkpoint 3 implies all three earlier flags, so each is set here even if an earlier one
        // was never written.
        attempt.advanceCheckpoint(3);
        attempt.clearRuntime(0L);
        data.markHuntForItachiDirty();
        CompoundNBT root = playerRoot(player);
        CompoundNBT hunt = mission(root, "iceeramen:sasuke_hunt_for_itachi");
        hunt.func_74757_a("deidara_complete", true);
        hunt.func_74757_a("easy_itachi_complete", true);
        hunt.func_74757_a("itachi_dialogue_complete", true);
        hunt.func_74778_a("stage", "itachi_phase_one");
        putMission(root, "iceeramen:sasuke_hunt_for_itachi", hunt);
        root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_hunt_for_itachi");
        bumpRevision(root);
        savePlayerRoot(player, root);
        // The stage snapshot goes out before the role 4 spawn, which then sets the same stage
        // again.
        ClanMissionNetwork.sendProgress(player, createSnapshot(player));
        requestSnapshot(player, "Itachi confrontation accepted");
        spawnHuntActor(world, data, player, attempt, 4);
    }

    private static boolean syncHuntCheckpointFromPlayer(ServerPlayerEntity player,
            ClanMissionWorldData.HuntForItachiAttempt attempt, ClanMissionWorldData data) {
        CompoundNBT hunt = mission(playerRoot(player), "iceeramen:sasuke_hunt_for_itachi");
        int expected = huntCheckpointFromPlayer(hunt);
        String stage = hunt.func_74779_i("stage");
        // A combat stage can only be reached after the dialogue, so it counts as checkpoint 3 even
        // if the flag is missing.
        if (huntStageProvesDialogueComplete(stage)) {
            expected = Math.max(expected, 3);
        }
        if ("complete".equals(hunt.func_74779_i("state"))) {
            expected = 4;
        }
        // The checkpoint only ever advances; the player data cannot lower it.
        if (attempt.getCheckpoint() < expected) {
            attempt.advanceCheckpoint(expected);
            data.markHuntForItachiDirty();
        }
        // Checkpoint 4 on a still active mission means the fight was won but not credited. The
        // completion result is returned instead of the usual false.
        if (attempt.getCheckpoint() >= 4 && "active".equals(hunt.func_74779_i("state"))) {
            return completeHuntForItachi(player, true);
        }
        int checkpoint = Math.max(expected, attempt.getCheckpoint());
        // The root is read again after the possible advance. Flags are only ever set to true here,
        // never cleared.
        CompoundNBT root = playerRoot(player);
        CompoundNBT reconciled = mission(root, "iceeramen:sasuke_hunt_for_itachi");
        boolean changed = false;
        if (checkpoint >= 1 && !reconciled.func_74767_n("deidara_complete")) {
            reconciled.func_74757_a("deidara_complete", true);
            changed = true;
        }
        if (checkpoint >= 2 && !reconciled.func_74767_n("easy_itachi_complete")) {
            reconciled.func_74757_a("easy_itachi_complete", true);
            changed = true;
        }
        if (checkpoint >= 3 && !reconciled.func_74767_n("itachi_dialogue_complete")) {
            reconciled.func_74757_a("itachi_dialogue_complete", true);
            changed = true;
        }
        // The stage is rewritten only when no actor is live and no retry is pending, so an
        // encounter in progress keeps its own stage.
        if (!attempt.isActive() && attempt.getRetryTick() == 0L) {
            String restoredStage = huntStageForCheckpoint(checkpoint);
            if (!restoredStage.equals(reconciled.func_74779_i("stage"))) {
                reconciled.func_74778_a("stage", restoredStage);
                changed = true;
            }
        }
        if (changed) {
            putMission(root, "iceeramen:sasuke_hunt_for_itachi", reconciled);
            bumpRevision(root);
            savePlayerRoot(player, root);
            requestSnapshot(player, "Hunt for Itachi checkpoint reconciliation");
        }
        return false;
    }

    /**
     * The highest flag wins: a set dialogue flag gives 3 even when the earlier flags are absent.
     * Null gives 0.
     */
    static int huntCheckpointFromPlayer(CompoundNBT hunt) {
        if (hunt == null) {
            return 0;
        }
        if (hunt.func_74767_n("itachi_dialogue_complete")) {
            return 3;
        }
        if (hunt.func_74767_n("easy_itachi_complete")) {
            return 2;
        }
        if (hunt.func_74767_n("deidara_complete")) {
            return 1;
        }
        return 0;
    }

    static boolean huntStageProvesDialogueComplete(String stage) {
        return "itachi_phase_one".equals(stage) || "itachi_transition".equals(stage)
                || "itachi_phase_two".equals(stage);
    }

    /**
     * Checkpoint 4 and above still maps to the phase one stage; zero and negatives map to the
     * first stage.
     */
    static String huntStageForCheckpoint(int checkpoint) {
        if (checkpoint >= 3) {
            return "itachi_phase_one";
        }
        if (checkpoint >= 2) {
            return "itachi_reveal";
        }
        if (checkpoint >= 1) {
            return "seek_itachi";
        }
        return "seek_deidara";
    }

    private static void restoreHuntCheckpointStage(ServerPlayerEntity player, boolean sendSnapshot) {
        if (player == null || player.func_184102_h() == null) {
            return;
        }
        ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
        ClanMissionWorldData.HuntForItachiAttempt attempt = overworld == null ? null
                : ClanMissionWorldData.get(overworld).getHuntForItachiAttempt(player.func_110124_au());
        CompoundNBT root = playerRoot(player);
        CompoundNBT hunt = mission(root, "iceeramen:sasuke_hunt_for_itachi");
        if (!"active".equals(hunt.func_74779_i("state"))) {
            return;
        }
        // The player flags and the world attempt may disagree, so the further of the two is used.
        int checkpoint = Math.max(huntCheckpointFromPlayer(hunt), attempt == null ? 0 : attempt.getCheckpoint());
        setHuntStage(player, huntStageForCheckpoint(checkpoint), sendSnapshot);
    }

    private static void setHuntStage(ServerPlayerEntity player, String stage, boolean sendSnapshot) {
        CompoundNBT root = playerRoot(player);
        CompoundNBT hunt = mission(root, "iceeramen:sasuke_hunt_for_itachi");
        if (!"active".equals(hunt.func_74779_i("state"))) {
            return;
        }
        // Revision and save happen only on a real change, but a snapshot can still be sent when
        // nothing changed.
        if (!stage.equals(hunt.func_74779_i("stage"))) {
            hunt.func_74778_a("stage", stage);
            putMission(root, "iceeramen:sasuke_hunt_for_itachi", hunt);
            bumpRevision(root);
            savePlayerRoot(player, root);
        }
        if (sendSnapshot) {
            ClanMissionNetwork.sendProgress(player, createSnapshot(player));
            requestSnapshot(player, "Hunt for Itachi stage");
        }
    }

    private static void sendHuntProgress(ServerPlayerEntity player, String stage) {
        setHuntStage(player, stage, false);
        CompoundNBT root = playerRoot(player);
        CompoundNBT update = new CompoundNBT();
        update.func_74778_a("id", "iceeramen:sasuke_hunt_for_itachi");
        // Progress is always shown as 0 of 1. The text carries the real state, and a negative
        // stored revision is sent as 0.
        update.func_74768_a("progress", 0);
        update.func_74768_a("target", 1);
        update.func_74778_a("progress_text",
                huntForItachiProgressText(mission(root, "iceeramen:sasuke_hunt_for_itachi")));
        update.func_74778_a("status", "ACTIVE");
        appendRetryMetadata(player, "iceeramen:sasuke_hunt_for_itachi", update);
        update.func_74772_a("progress_revision", Math.max(0L, root.func_74763_f("progress_revision")));
        ClanMissionNetwork.sendProgress(player, update);
        requestSnapshot(player, "Hunt for Itachi progress");
    }

    private static void updateHuntBossBar(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity actor,
            ClanMissionWorldData.HuntForItachiAttempt attempt) {
        if (owner == null || actor == null || attempt == null || attempt.getRole() != 4) {
            return;
        }
        // Bars are held per owner in a static map, so they last only while the server runs and
        // must be removed through hideHuntBossBar.
        ServerBossInfo bar = HUNT_ITACHI_BOSS_BARS.get(owner.func_110124_au());
        if (bar == null) {
            bar = new ServerBossInfo(new StringTextComponent("Itachi Uchiha - Trial by Fire"),
                    BossInfo.Color.RED, BossInfo.Overlay.PROGRESS);
            bar.func_186760_a(owner);
            bar.func_186758_d(true);
            HUNT_ITACHI_BOSS_BARS.put(owner.func_110124_au(), bar);
        }
        if (attempt.isTransitioning()) {
            bar.func_186739_a(new StringTextComponent("Itachi Uchiha - Crow Illusion"));
            bar.func_186745_a(BossInfo.Color.WHITE);
        } else if (attempt.getPhase() >= 2) {
            bar.func_186739_a(new StringTextComponent("Itachi Uchiha - Shackling Illusion"));
            bar.func_186745_a(BossInfo.Color.PURPLE);
        } else {
            bar.func_186739_a(new StringTextComponent("Itachi Uchiha - Trial by Fire"));
            bar.func_186745_a(BossInfo.Color.RED);
        }
        // The fill is health over max health, with max held to at least 1 to avoid dividing by
        // zero: 30 of 120 gives 0.25, always clamped to 0..1.
        bar.func_186735_a(MathHelper.func_76131_a(actor.func_110143_aJ() / Math.max(1.0F, actor.func_110138_aP()),
                0.0F, 1.0F));
        bar.func_186758_d(true);
    }

    private static void hideHuntBossBar(UUID ownerId) {
        hideBossBar(HUNT_ITACHI_BOSS_BARS.remove(ownerId));
    }

    private static void updateFatedBrothersBossBar(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity actor,
            ClanMissionWorldData.FatedBrothersAttempt sequence) {
        if (owner == null || actor == null || sequence == null) {
            return;
        }
        ServerBossInfo bar = FATED_BROTHERS_BOSS_BARS.get(owner.func_110124_au());
        if (bar == null) {
            bar = new ServerBossInfo(new StringTextComponent("Itachi Uchiha - Final Resolve"),
                    BossInfo.Color.RED, BossInfo.Overlay.PROGRESS);
            bar.func_186760_a(owner);
            bar.func_186758_d(true);
            FATED_BROTHERS_BOSS_BARS.put(owner.func_110124_au(), bar);
        }
        // At fated checkpoint 2 the bar always reads Final Resolve, whatever phase the combat
        // object reports.
        if (sequence.getCheckpoint() == 2) {
            bar.func_186739_a(new StringTextComponent("Itachi Uchiha - Final Resolve"));
            bar.func_186745_a(BossInfo.Color.RED);
        } else if (sequence.getCombat().isTransitioning()) {
            bar.func_186739_a(new StringTextComponent("Itachi Uchiha - Crow Illusion"));
            bar.func_186745_a(BossInfo.Color.WHITE);
        } else if (sequence.getCombat().getPhase() >= 2) {
            bar.func_186739_a(new StringTextComponent("Itachi Uchiha - Shackling Illusion"));
            bar.func_186745_a(BossInfo.Color.PURPLE);
        } else {
            bar.func_186739_a(new StringTextComponent("Itachi Uchiha - Trial by Fire"));
            bar.func_186745_a(BossInfo.Color.RED);
        }
        bar.func_186735_a(MathHelper.func_76131_a(actor.func_110143_aJ() / Math.max(1.0F, actor.func_110138_aP()),
                0.0F, 1.0F));
        bar.func_186758_d(true);
    }

    private static void hideFatedBrothersBossBar(UUID ownerId) {
        hideBossBar(FATED_BROTHERS_BOSS_BARS.remove(ownerId));
    }

    private static void setFatedStage(ServerPlayerEntity player, String stage, boolean sendSnapshot) {
        if (player == null) {
            return;
        }
        CompoundNBT root = playerRoot(player);
        CompoundNBT fated = mission(root, "iceeramen:sasuke_fated_brothers");
        if (!"active".equals(fated.func_74779_i("state"))) {
            return;
        }
        if (!stage.equals(fated.func_74779_i("stage"))) {
            fated.func_74778_a("stage", stage);
            // The transfer flag follows the stage exactly: it is true only for fated_transfer and
            // is reset to false on any other stage.
            fated.func_74757_a("fated_rooftop_transfer", "fated_transfer".equals(stage));
            putMission(root, "iceeramen:sasuke_fated_brothers", fated);
            bumpRevision(root);
            savePlayerRoot(player, root);
        }
        if (sendSnapshot) {
            ClanMissionNetwork.sendProgress(player, createSnapshot(player));
            requestSnapshot(player, "Fated Brothers stage");
        }
    }

    private static void interruptFatedBrothersAttempt(ServerPlayerEntity player) {
        if (player == null || player.func_184102_h() == null) {
            return;
        }
        ServerWorld world = player.func_184102_h().func_71218_a(World.field_234918_g_);
        if (world == null) {
            return;
        }
        ClanMissionWorldData data = ClanMissionWorldData.get(world);
        ClanMissionWorldData.FatedBrothersAttempt attempt = data.getFatedBrothersAttempt(player.func_110124_au());
        if (attempt == null) {
            hideFatedBrothersBossBar(player.func_110124_au());
            return;
        }
        // A successful roll is credited even when interrupted. An unsuccessful active attempt is
        // reset, and an inactive one is left alone.
        if (attempt.didRollSucceed()) {
            awardFatedBrothersProof(player);
        } else if (attempt.isActive()) {
            resetFatedBrothersAttempt(world, data, attempt,
                    fatedBrothersRetryTickForInterruption(attempt, world.func_82737_E()), player, false);
        }
    }

    // Only a failed roll leaves a retry cooldown behind; anything else resets immediately.
    static long fatedBrothersRetryTickForInterruption(
            @Nullable ClanMissionWorldData.FatedBrothersAttempt attempt, long now) {
        // An existing retry tick is kept, so repeated interruptions do not push the cooldown
        // further out. Otherwise it is now plus 2400, so now 1000 gives 3400, and a negative now
        // counts as 0.
        if (attempt != null && attempt.hasRollReceipt() && !attempt.didRollSucceed()) {
            return attempt.getRetryTick() > 0L
                    ? attempt.getRetryTick()
                    : Math.max(0L, now) + 2400L;
        }
        return 0L;
    }

    private static boolean areFatedBrothersRooftopPositionsSafe(ServerWorld world) {
        return world != null
                && world.isAreaLoaded(FATED_BROTHERS_PLAYER_POS, 1)
                && world.isAreaLoaded(FATED_BROTHERS_ITACHI_POS, 1)
                && isExactRooftopSpaceClear(world, FATED_BROTHERS_PLAYER_POS)
                && isExactRooftopSpaceClear(world, FATED_BROTHERS_ITACHI_POS);
    }

    private static boolean isExactRooftopSpaceClear(ServerWorld world, BlockPos pos) {
        // Radius 0 loading is checked first so the block reads never reach an unloaded area. Both
        // the position and the block above it must be clear.
        return world != null && pos != null && world.isAreaLoaded(pos, 0)
                && world.func_180495_p(pos).func_196952_d(world, pos).func_197766_b()
                && world.func_180495_p(pos.func_177984_a()).func_196952_d(world, pos.func_177984_a()).func_197766_b();
    }

    private static void resetFatedBrothersAttempt(ServerPlayerEntity player, boolean sendSnapshot) {
        if (player == null || player.func_184102_h() == null) {
            return;
        }
        ServerWorld world = player.func_184102_h().func_71218_a(World.field_234918_g_);
        if (world == null) {
            return;
        }
        ClanMissionWorldData data = ClanMissionWorldData.get(world);
        ClanMissionWorldData.FatedBrothersAttempt attempt = data.getFatedBrothersAttempt(player.func_110124_au());
        if (attempt == null) {
            hideFatedBrothersBossBar(player.func_110124_au());
            return;
        }
        // A manual reset leaves no cooldown (retry tick 0) and forces the ground sequence to
        // replay before the stage goes back to fated_ground.
        resetFatedBrothersAttempt(world, data, attempt, 0L, player, false);
        attempt.forceGroundReplay();
        data.markFatedBrothersDirty();
        setFatedStage(player, "fated_ground", sendSnapshot);
    }
}
