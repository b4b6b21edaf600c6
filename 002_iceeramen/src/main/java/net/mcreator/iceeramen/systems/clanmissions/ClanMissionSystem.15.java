package net.mcreator.iceeramen.systems.clanmissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.BossInfo;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

public final class ClanMissionSystem {
    public static final BlockPos SURPASSING_SERPENT_POS = new BlockPos(-1031, 33, -1914);
    private static final ResourceLocation KUSANAGI_SWORD_ID = new ResourceLocation("iceeramen", "kusanagi_sword");
    /**
     * Bars are kept only in memory and keyed by owner UUID, so they do not survive a restart. They
     * are dropped through hideSurpassingSerpentBossBar.
     */
    private static final Map<UUID, ServerBossInfo> SURPASSING_SERPENT_BOSS_BARS = new HashMap<>();

    private static void spawnSurpassingSerpentAttempt(ServerWorld world, ClanMissionWorldData data, ServerPlayerEntity owner) {
        if (!world.isAreaLoaded(SURPASSING_SERPENT_POS, 1))
            return;
        BlockPos spawn = resolveAuthoredColumnSpawn(world, SURPASSING_SERPENT_POS);
        if (spawn == null) {
            return;
        }
        // Boss level is the owner's level plus 4, clamped to 70..100. Level 10 gives 70, level 80
        // gives 84, and level 99 gives 100.
        int level = Math.min(100, Math.max(70, ProgressionSystem.getLevel(owner) + 4));
        UUID attemptId = UUID.randomUUID();
        // Runs before the actor spawns. It flags every non-player entity the owner is responsible
        // for as already present when this attempt started. Serpent Orochimaru actors are never
        // flagged.
        markPreexistingSurpassingSerpentSources(world, owner);
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get("sasuke_surpassing_serpent_orochimaru");
        ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) ShinobiNpcEntity.entity.func_200721_a(world);
        if (actor == null) {
            return;
        }
        actor.func_70012_b(spawn.func_177958_n() + 0.5, spawn.func_177956_o(), spawn.func_177952_p() + 0.5, 45.0f, 0.0f);
        actor.configure(template, level, owner, "clan_mission_surpassing_serpent");
        actor.setMissionContext(attemptId, "iceeramen:sasuke_surpassing_the_serpent", "orochimaru", "iceeramen:sasuke_surpassing_the_serpent:" + owner.func_110124_au()
                + ":" + attemptId);
        actor.getPersistentData().func_74768_a("iceeramen_serpent_home_x", spawn.func_177958_n());
        actor.getPersistentData().func_74768_a("iceeramen_serpent_home_y", spawn.func_177956_o());
        actor.getPersistentData().func_74768_a("iceeramen_serpent_home_z", spawn.func_177952_p());
        actor.func_110163_bv();
        actor.func_184224_h(true);
        actor.func_174810_b(true);
        actor.func_98053_h(false);
        actor.func_184642_a(EquipmentSlotType.MAINHAND, 0.0f);
        actor.field_70177_z = 45.0f;
        actor.field_70761_aq = 45.0f;
        actor.field_70759_as = 45.0f;
        Item kusanagi = ForgeRegistries.ITEMS.getValue(KUSANAGI_SWORD_ID);
        if (kusanagi == null) {
            // A missing sword item throws instead of quietly skipping. No attempt record has been
            // written yet, and the actor has not been added to the world.
            throw new IllegalStateException("Surpassing the Serpent requires registered item " + KUSANAGI_SWORD_ID + ".");
        }
        actor.func_184201_a(EquipmentSlotType.MAINHAND, new ItemStack(kusanagi));
        // If placement fails, return before any attempt data exists, so nothing has to be rolled
        // back.
        if (!ShinobiNpcSpawnSafety.placeForSpawn(world, actor, spawn, true, false)) {
            return;
        }
        setActorYaw(actor, 45.0f);
        // The attempt record is written and marked dirty before the actor joins the world. If the
        // join fails, the record is removed again, so no attempt is left pointing at an actor that
        // never spawned.
        ClanMissionWorldData.SurpassingSerpentAttempt attempt = data.getOrCreateSurpassingSerpentAttempt(owner.func_110124_au());
        attempt.begin(attemptId, level, world.func_82737_E(), world.field_73012_v.nextInt());
        attempt.setActorId(actor.func_110124_au());
        attempt.setResolvedHome(spawn.func_177958_n(), spawn.func_177956_o(), spawn.func_177952_p());
        data.markSurpassingSerpentDirty();
        if (!world.func_217376_c(actor)) {
            data.removeSurpassingSerpentAttempt(owner.func_110124_au());
            return;
        }
        // The squad is recalled and the stage moves to "confront" only once the actor is actually
        // in the world.
        ShinobiSquadSystem.recallForClanMission(owner);
        setSurpassingSerpentStage(owner, "confront", true);
    }

    private static void markPreexistingSurpassingSerpentSources(ServerWorld world, ServerPlayerEntity owner) {
        if (world == null || owner == null) {
            return;
        }
        world.getEntities().forEach(entity -> {
            if (entity == null || entity == owner || entity instanceof ServerPlayerEntity
                    || isSurpassingSerpentOrochimaru(clanNpc(entity))) {
                return;
            }
            ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(entity, world);
            if (responsible != null && owner.func_110124_au().equals(responsible.func_110124_au())) {
                entity.getPersistentData().func_74757_a("iceeramen_serpent_preexisting_source", true);
            }
        });
    }

    /**
     * Returns the exact authored boss spawn when it is already safe, otherwise the nearest safe
     * standing block in the same vertical column.
     */
    @Nullable
    private static BlockPos resolveAuthoredColumnSpawn(ServerWorld world, BlockPos authored) {
        if (world == null || authored == null || !world.isAreaLoaded(authored, 0)) {
            return null;
        }
        if (ClanMissionSystem.isSafeStandingPosition(world, authored)) {
            return authored;
        }
        // Searches the whole column outward from the authored block, one step at a time. Each step
        // tries below before above, so the nearest safe block wins and a tie goes to the lower
        // block. With y 33 and a build height of 256, maxOffset is max(33, 223) = 223. Down probes
        // stop at y 1 (offset 32), and up probes run to y 254.
        int maxOffset = Math.max(authored.func_177956_o(), world.func_217301_I() - authored.func_177956_o());
        for (int offset = 1; offset <= maxOffset; ++offset) {
            int downY = authored.func_177956_o() - offset;
            if (downY >= 1) {
                BlockPos down = new BlockPos(authored.func_177958_n(), downY, authored.func_177952_p());
                if (ClanMissionSystem.isSafeStandingPosition(world, down)) {
                    return down;
                }
            }
            int upY = authored.func_177956_o() + offset;
            if (upY < world.func_217301_I() - 1) {
                BlockPos up = new BlockPos(authored.func_177958_n(), upY, authored.func_177952_p());
                if (ClanMissionSystem.isSafeStandingPosition(world, up)) {
                    return up;
                }
            }
        }
        return null;
    }

    private static boolean isWithinSurpassingSerpentStartRange(Entity entity) {
        if (entity == null) {
            return false;
        }
        double dx = entity.func_226277_ct_() - (SURPASSING_SERPENT_POS.func_177958_n() + 0.5);
        double dz = entity.func_226281_cx_() - (SURPASSING_SERPENT_POS.func_177952_p() + 0.5);
        // The range is a 20-block horizontal radius (400 = 20 squared) around the block centre,
        // and within 96 blocks of the authored y.
        return dx * dx + dz * dz <= 400.0
                && Math.abs(entity.func_226278_cu_() - SURPASSING_SERPENT_POS.func_177956_o()) <= 96.0;
    }

    private static void updateSurpassingSerpentBossBar(ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity actor, ClanMissionWorldData.SurpassingSerpentAttempt attempt) {
        // Phase 0 is the dialogue part, and it shows no bar. A bar is created lazily, once per
        // owner, and only that owner is added as a viewer.
        if (owner == null || actor == null || attempt == null || attempt.getPhase() <= 0) {
            return;
        }
        ServerBossInfo bar = SURPASSING_SERPENT_BOSS_BARS.get(owner.func_110124_au());
        if (bar == null) {
            bar = new ServerBossInfo(new StringTextComponent("Orochimaru - Failing Vessel"), BossInfo.Color.PURPLE, BossInfo.Overlay.PROGRESS);
            bar.func_186760_a(owner);
            bar.func_186758_d(true);
            SURPASSING_SERPENT_BOSS_BARS.put(owner.func_110124_au(), bar);
        }
        // The transition look takes priority over the phase number.
        if (attempt.isTransitioning()) {
            bar.func_186739_a(new StringTextComponent("Orochimaru - Shedding Body"));
            bar.func_186745_a(BossInfo.Color.WHITE);
        } else if (attempt.getPhase() >= 2) {
            bar.func_186739_a(new StringTextComponent("Orochimaru - Desperate Rebirth"));
            bar.func_186745_a(BossInfo.Color.RED);
        } else {
            bar.func_186739_a(new StringTextComponent("Orochimaru - Failing Vessel"));
            bar.func_186745_a(BossInfo.Color.PURPLE);
        }
        // Progress is health over max health, clamped to 0..1; 150 of 300 shows 0.5. The max(1,
        // ...) prevents dividing by zero.
        bar.func_186735_a(MathHelper.func_76131_a(actor.func_110143_aJ() / Math.max(1.0f, actor.func_110138_aP()), 0.0f, 1.0f));
        bar.func_186758_d(true);
    }

    private static void hideSurpassingSerpentBossBar(UUID ownerId) {
        ServerBossInfo bar = SURPASSING_SERPENT_BOSS_BARS.remove(ownerId);
        ClanMissionSystem.hideBossBar(bar);
    }

    private static void hideBossBar(@Nullable ServerBossInfo bar) {
        if (bar == null) {
            return;
        }
        // Iterates over a copy, because removing a viewer changes the bar's own player collection.
        for (ServerPlayerEntity viewer : new ArrayList<>(bar.func_186757_c())) {
            bar.func_186761_b(viewer);
        }
        bar.func_186758_d(false);
    }

    private static void interruptSurpassingSerpentAttempt(ServerPlayerEntity player) {
        if (player == null || player.func_184102_h() == null) {
            return;
        }
        // Attempt data always lives in the overworld's saved data, whatever dimension the player
        // is in.
        ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
        if (overworld == null) {
            return;
        }
        ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
        ClanMissionWorldData.SurpassingSerpentAttempt attempt = data.getSurpassingSerpentAttempt(player.func_110124_au());
        if (attempt == null || !attempt.isActive()) {
            return;
        }
        // Order matters. A won roll is reconciled rather than reset. A pre-combat dialogue attempt
        // is cleared without a delay. Anything else is reset, and gets a retry delay only if its
        // roll was lost.
        if (attempt.didRollSucceed()) {
            ClanMissionSystem.reconcileSurpassingSerpentRoll(player);
            return;
        }
        if (ClanMissionSystem.isSurpassingSerpentDialogueAttempt(attempt)) {
            ClanMissionSystem.recoverSurpassingSerpentDialogueAttempt(overworld, data, attempt, player, false);
            return;
        }
        long retryTick = ClanMissionSystem.surpassingSerpentRetryTickForInterruption(attempt, overworld.func_82737_E());
        ClanMissionSystem.resetSurpassingSerpentAttempt(overworld, data, attempt, retryTick, player, false);
    }

    /**
     * Returns the retry tick for an attempt whose roll was resolved and lost, keeping an already
     * stored retry tick; any other attempt gets 0 (no retry delay).
     */
    static long surpassingSerpentRetryTickForInterruption(@Nullable ClanMissionWorldData.SurpassingSerpentAttempt attempt, long now) {
        if (attempt == null || !attempt.isRollResolved() || attempt.didRollSucceed()) {
            return 0L;
        }
        // 2400 ticks is two minutes at 20 ticks per second, so now = 10000 gives 12400. An
        // existing retry tick is kept, so repeated interruptions never push the retry further out.
        return attempt.getRetryTick() > 0L ? attempt.getRetryTick() : now + 2400L;
    }

    private static void resetSurpassingSerpentAttempt(ServerPlayerEntity player, boolean retry) {
        if (player == null || player.func_184102_h() == null) {
            return;
        }
        ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
        if (overworld == null) {
            return;
        }
        ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
        ClanMissionWorldData.SurpassingSerpentAttempt attempt = data.getSurpassingSerpentAttempt(player.func_110124_au());
        // With no attempt, the boss bar is still hidden, so a bar is never left on screen after
        // its record is gone.
        if (attempt == null) {
            hideSurpassingSerpentBossBar(player.func_110124_au());
            return;
        }
        // A retry request against an inactive attempt does nothing, so an existing cooldown is not
        // overwritten.
        if (retry && !attempt.isActive()) {
            return;
        }
        long retryTick = retry ? overworld.func_82737_E() + 2400L : 0L;
        ClanMissionSystem.resetSurpassingSerpentAttempt(overworld, data, attempt, retryTick, player, retry);
    }

    private static boolean recoverSurpassingSerpentDialogueAttempt(ServerPlayerEntity player) {
        if (player == null || player.func_184102_h() == null) {
            return false;
        }
        ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
        if (overworld == null) {
            return false;
        }
        ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
        ClanMissionWorldData.SurpassingSerpentAttempt attempt = data.getSurpassingSerpentAttempt(player.func_110124_au());
        if (!ClanMissionSystem.isSurpassingSerpentDialogueAttempt(attempt)) {
            return false;
        }
        ClanMissionSystem.recoverSurpassingSerpentDialogueAttempt(overworld, data, attempt, player, false);
        return true;
    }

    private static void resetSurpassingSerpentAttempt(ServerWorld world, ClanMissionWorldData data, ClanMissionWorldData.SurpassingSerpentAttempt attempt, long retryTick, @Nullable ServerPlayerEntity owner, boolean sendReset) {
        ClanMissionSystem.removeSurpassingSerpentAttemptActors(world, attempt);
        ClanMissionSystem.hideSurpassingSerpentBossBar(attempt.getOwnerId());
        // A positive retry tick keeps the record with its cooldown and shows "retry". A zero tick
        // deletes the record, and the mission goes back to "confront".
        if (retryTick > 0L) {
            attempt.clearRuntime(retryTick);
            data.markSurpassingSerpentDirty();
        } else {
            data.removeSurpassingSerpentAttempt(attempt.getOwnerId());
        }
        if (owner != null) {
            clearDialogueSessions(owner);
            ClanMissionSystem.setSurpassingSerpentStage(owner, retryTick > 0L ? "retry" : "confront", sendReset);
        }
    }

    private static boolean isSurpassingSerpentDialogueAttempt(ClanMissionWorldData.SurpassingSerpentAttempt attempt) {
        return attempt != null && attempt.isActive() && attempt.getPhase() == 0 && !attempt.isTransitioning() && !attempt.isRollResolved();
    }

    /**
     * Clears a pre-combat attempt without setting a retry delay and returns the mission to the
     * "confront" stage.
     */
    private static void recoverSurpassingSerpentDialogueAttempt(ServerWorld world, ClanMissionWorldData data, ClanMissionWorldData.SurpassingSerpentAttempt attempt, @Nullable ServerPlayerEntity owner, boolean sendReset) {
        ClanMissionSystem.removeSurpassingSerpentAttemptActors(world, attempt);
        ClanMissionSystem.hideSurpassingSerpentBossBar(attempt.getOwnerId());
        // Unlike a reset, the record is kept and only its runtime is cleared, with no retry delay.
        attempt.clearRuntime(0L);
        data.markSurpassingSerpentDirty();
        if (owner != null) {
            clearDialogueSessions(owner);
            ClanMissionSystem.setSurpassingSerpentStage(owner, "confront", sendReset);
        }
    }

    private static void removeSurpassingSerpentAttemptActors(ServerWorld world, ClanMissionWorldData.SurpassingSerpentAttempt attempt) {
        // The actor is removed first by its stored id. Then any loaded copies within 128 blocks
        // horizontally and 64 vertically are removed too. A copy is removed only if it matches
        // both the owner and this attempt's id, so actors from other owners or other attempts are
        // left alone.
        removeLoadedEntity(world.func_73046_m(), attempt.getActorId());
        if (world.isAreaLoaded(SURPASSING_SERPENT_POS, 1)) {
            AxisAlignedBB bounds = new AxisAlignedBB(SURPASSING_SERPENT_POS).func_72314_b(128.0, 64.0, 128.0);
            for (ShinobiNpcEntity.CustomEntity actor : world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds,
                    npc -> isSurpassingSerpentOrochimaru(npc) && attempt.getOwnerId().equals(npc.getOwnerUUID())
                            && attempt.getAttemptId() != null && npc.belongsToMission(attempt.getAttemptId()))) {
                actor.func_70106_y();
            }
        }
    }

    private static void setSurpassingSerpentStage(ServerPlayerEntity player, String stage, boolean sendSnapshot) {
        if (player == null) {
            return;
        }
        CompoundNBT root = ClanMissionSystem.playerRoot(player);
        CompoundNBT serpent = ClanMissionSystem.mission(root, "iceeramen:sasuke_surpassing_the_serpent");
        // Stages are only written while the mission state is "active".
        if (!"active".equals(serpent.func_74779_i("state"))) {
            return;
        }
        // An unchanged stage is not rewritten and does not bump the revision. At most, a snapshot
        // is requested.
        if (stage.equals(serpent.func_74779_i("stage"))) {
            if (sendSnapshot) {
                ClanMissionSystem.requestCoalescedSnapshotWithTrackingRefresh(player, "Surpassing the Serpent stage");
            }
            return;
        }
        serpent.func_74778_a("stage", stage);
        ClanMissionSystem.putMission(root, "iceeramen:sasuke_surpassing_the_serpent", serpent);
        ClanMissionSystem.bumpRevision(root);
        ClanMissionSystem.savePlayerRoot(player, root);
        if (sendSnapshot) {
            ClanMissionNetwork.sendProgress(player, ClanMissionSystem.createSnapshot(player));
            ClanMissionSystem.requestCoalescedSnapshotWithTrackingRefresh(player, "Surpassing the Serpent stage");
        }
    }

    private static String surpassingSerpentStage(ServerPlayerEntity player) {
        if (player == null) {
            return "";
        }
        CompoundNBT saved = ClanMissionSystem.mission(ClanMissionSystem.playerRoot(player), "iceeramen:sasuke_surpassing_the_serpent");
        // An inactive mission reads as the empty stage.
        return "active".equals(saved.func_74779_i("state")) ? saved.func_74779_i("stage") : "";
    }

    private static void sendSurpassingSerpentProgress(ServerPlayerEntity player, int progress, String stage) {
        if (player == null) {
            return;
        }
        CompoundNBT root = ClanMissionSystem.playerRoot(player);
        CompoundNBT serpent = ClanMissionSystem.mission(root, "iceeramen:sasuke_surpassing_the_serpent");
        // This writes the stage without checking the mission state, unlike
        // setSurpassingSerpentStage.
        serpent.func_74778_a("stage", stage);
        ClanMissionSystem.putMission(root, "iceeramen:sasuke_surpassing_the_serpent", serpent);
        long revision = ClanMissionSystem.bumpRevision(root);
        ClanMissionSystem.savePlayerRoot(player, root);
        CompoundNBT update = new CompoundNBT();
        update.func_74778_a("id", "iceeramen:sasuke_surpassing_the_serpent");
        // Progress is clamped to the two phases, so values outside 0..2 never reach the client.
        update.func_74768_a("progress", MathHelper.func_76125_a(progress, 0, 2));
        update.func_74768_a("target", 2);
        update.func_74778_a("progress_text", ClanMissionSystem.surpassingSerpentProgressText(serpent));
        update.func_74778_a("status", "ACTIVE");
        ClanMissionSystem.appendRetryMetadata(player, "iceeramen:sasuke_surpassing_the_serpent", update);
        // The update carries the revision from the save just made.
        update.func_74772_a("progress_revision", revision);
        ClanMissionNetwork.sendProgress(player, update);
        ClanMissionSystem.requestSnapshot(player, "Surpassing the Serpent progress");
    }

    private static String surpassingSerpentProgressText(CompoundNBT saved) {
        String stage = saved == null ? "" : saved.func_74779_i("stage");
        if ("phase_one".equals(stage)) {
            return "Phase 1 / 2 - Failing Vessel";
        }
        if ("transition".equals(stage)) {
            return "Orochimaru is shedding his failing body.";
        }
        if ("phase_two".equals(stage)) {
            return "Phase 2 / 2 - Desperate Rebirth";
        }
        if ("retry".equals(stage)) {
            return "Orochimaru is recovering. Prepare to try again.";
        }
        // Any stage not listed, including the empty one, falls back to the opening prompt.
        return "Confront Orochimaru in his chamber.";
    }

    private static String huntForItachiProgressText(CompoundNBT saved) {
        String stage = saved == null ? "" : saved.func_74779_i("stage");
        if ("seek_deidara".equals(stage)) {
            return "Search for a lead on Itachi.";
        }
        if ("deidara_contact".equals(stage)) {
            return "Speak with Deidara.";
        }
        if ("seek_itachi".equals(stage)) {
            return "Follow Itachi's trail.";
        }
        if ("itachi_shadow".equals(stage)) {
            return "Defeat Itachi Uchiha.";
        }
        if ("itachi_reveal".equals(stage)) {
            return "Speak with Itachi Uchiha.";
        }
        if ("itachi_phase_one".equals(stage)) {
            return "Face Itachi's trial by fire.";
        }
        if ("itachi_transition".equals(stage)) {
            return "The crows are gathering.";
        }
        if ("itachi_phase_two".equals(stage)) {
            return "Break Itachi's shackling illusion.";
        }
        if ("retry".equals(stage)) {
            return "Itachi is waiting. Regather your strength.";
        }
        // Any stage not listed falls back to the generic hunt prompt.
        return "Hunt for Itachi.";
    }

    private static String fatedBrothersProgressText(ServerPlayerEntity player, CompoundNBT saved) {
        String stage = saved == null ? "" : saved.func_74779_i("stage");
        if ("fated_transfer".equals(stage)) {
            return "The final battlefield awaits above.";
        }
        if ("fated_rooftop".equals(stage)) {
            return "Defeat Itachi beneath his Susanoo.";
        }
        if ("retry".equals(stage)) {
            return "Itachi is waiting. Regather your strength.";
        }
        return "Defeat Itachi and pursue him to the rooftop.";
    }

}
