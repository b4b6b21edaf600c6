package net.mcreator.iceeramen.systems.story;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JoninTrialStorySystem {

    /**
     * Route fractions at which escort ambushes fire. Index i maps to bit 1 << i in
     * rescue_escort_ambush_mask, so this array must stay at 31 entries or fewer.
     */
    private static final double[] RESCUE_ESCORT_AMBUSH_PROGRESS = new double[] { 0.25D, 0.50D, 0.75D };
    private static final int[] RESCUE_ESCORT_AMBUSH_WAVES = new int[] { 2, 2, 3 };
    private static final String[] RESCUE_GUARD_TEMPLATES = new String[] {
            "jonin_rescue_guard", "jonin_rescue_guard_meizu", "jonin_rescue_guard_nara",
            "jonin_rescue_guard_water", "jonin_rescue_guard_fire"
    };
    private static final String[] RESCUE_TRACKER_TEMPLATES = new String[] {
            "jonin_rescue_tracker", "jonin_rescue_tracker_wind", "jonin_rescue_tracker_aburame"
    };

    private static void tickRescue(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, String stage,
                                   OwnedStoryNpcs ownedNpcs) {
        int comrades = countOwnedNpcs(ownedNpcs, "jonin_rescue_comrade");
        int guards = countOwnedNpcs(ownedNpcs, "jonin_rescue_guard") + countOwnedNpcs(ownedNpcs, "jonin_rescue_tracker");
        trial.func_74768_a("rescue_alive", comrades);
        // rescue_freed is a high-water mark. Comrade deaths do not lower it, and only failRescue
        // resets it to 0.
        trial.func_74768_a("rescue_freed", Math.max(trial.func_74762_e("rescue_freed"), comrades));

        tickRescueNpcBehavior(player, ownedNpcs);
        if ("RESCUE_ACTIVE".equals(stage)) {
            tickRescueTraps(player, trial);
        }

        // Checked in every rescue stage, including the return, and before any stage transition.
        if (comrades < 2) {
            failRescue(player, root, trial, "Too many comrades fell. Rescue failed.", ownedNpcs);
            return;
        }

        if ("RESCUE_ACTIVE".equals(stage) && guards <= 0 && comrades >= 2) {
            setStage(trial, "RESCUE_RETURN");
            resetRescueEscortAmbushes(trial);
            // Every trial change is written back into root so it is persisted.
            root.func_218657_a("jonin_trial", trial);
            player.func_146105_b(new StringTextComponent("Comrades secured. Escort at least two back to the injured shinobi's cave."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }

        if ("RESCUE_RETURN".equals(stage)) {
            // At most one ambush fires per tick. Arrival at the cave is still checked in the same
            // tick.
            if (triggerRescueEscortAmbushIfNeeded(player, trial, ownedNpcs)) {
                root.func_218657_a("jonin_trial", trial);
                IceeMenuNetwork.sendSnapshot(player, false);
            }
            // Within 44 blocks of the cave, compared squared (1936).
            if (distanceSq(player, -648.0D, -1234.0D) <= 44.0D * 44.0D) {
                grantItem(player, trial, getItem("rescue_commendation"), "Rescued Leaf Comrades");
                setStage(trial, "ELITE_READY");
                root.func_218657_a("jonin_trial", trial);
                cleanupOwnedJoninNpcs(player, ownedNpcs);
                player.func_146105_b(new StringTextComponent("Rescue complete. The Kage assigns you a Missing-Nin captain hunt."), false);
                IceeMenuNetwork.sendSnapshot(player, false);
            }
        }
    }

    private static void tickEliteHunt(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial) {
        // Work happens only within 96 blocks of the captain site on a server world.
        if (distanceSq(player, -1782.0D, -729.0D) > 96.0D * 96.0D || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        boolean snapshotDirty = false;
        if (!trial.func_74767_n("jonin_captain_area_reached")) {
            trial.func_74757_a("jonin_captain_area_reached", true);
            snapshotDirty = true;
        }
        tickSharedCaptainLifecycle((ServerWorld) player.field_70170_p, player);
        // The stage is set only once, so the snapshot is not resent every tick.
        if (hasAllEliteDrops(trial) && !"ELITE_TURN_IN_READY".equals(normalizeStage(trial.func_74779_i("stage")))) {
            setStage(trial, "ELITE_TURN_IN_READY");
            snapshotDirty = true;
        }
        if (snapshotDirty) {
            root.func_218657_a("jonin_trial", trial);
            IceeMenuNetwork.sendSnapshot(player, false);
        }
    }

    private static void tickLeadership(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, String stage,
                                       OwnedStoryNpcs ownedNpcs) {
        // The squad is rebuilt when it was never spawned or no trainees remain. Old NPCs are
        // cleared first. The flag is set before spawning, so an empty spawn retries on the next
        // tick.
        if (!trial.func_74767_n("leadership_spawned") || countOwnedNpcs(ownedNpcs, "jonin_leadership_trainee") <= 0) {
            cleanupOwnedJoninNpcs(player, ownedNpcs);
            trial.func_74757_a("leadership_spawned", true);
            root.func_218657_a("jonin_trial", trial);
            spawnLeadershipTrainees(player, ownedNpcs);
        }

        List<ShinobiNpcEntity.CustomEntity> trainees = tickLeadershipNpcBehavior(player, trial, ownedNpcs);
        // Fewer than two surviving trainees fails the trial before any stage change is considered.
        if (trainees.size() < 2) {
            failLeadership(player, root, trial, "Too many trainees were defeated. Leadership trial failed.", ownedNpcs);
            return;
        }
        syncLeadershipSquadHud(player, trial, stage, trainees, false);

        // The ambush triggers only while the player is between 100 and 500 blocks from the port,
        // measured as true distance.
        double portDistance = Math.sqrt(distanceSq(player, -66.0D, 2583.0D));
        if ("LEADERSHIP_TRAVEL".equals(stage) && portDistance >= 100.0D && portDistance <= 500.0D) {
            setStage(trial, "LEADERSHIP_AMBUSH_ACTIVE");
            trial.func_74757_a("ambush_started", true);
            // Zero lets the first refill run as soon as the opening wave thins.
            trial.func_74772_a("next_ambush_wave_tick", 0L);
            root.func_218657_a("jonin_trial", trial);
            spawnAmbushWave(player, leadershipAmbushActiveCap(0), ownedNpcs);
            player.func_146105_b(new StringTextComponent("Ambush! Protect your trainees and defeat the attackers."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }

        if ("LEADERSHIP_AMBUSH_ACTIVE".equals(stage)) {
            // A missing or negative kill count is treated as 0.
            int kills = Math.max(0, trial.func_74762_e("ambush_kills"));
            int enemies = countOwnedNpcs(ownedNpcs, "jonin_leadership_ambush");
            if (kills >= 12 && enemies <= 0) {
                grantItem(player, trial, getItem("leadership_token"), "Leadership Trial");
                grantItem(player, trial, getItem("sensei_qualification_mark"), "Leadership Trial");
                setStage(trial, "LEADERSHIP_REPORT_READY");
                root.func_218657_a("jonin_trial", trial);
                cleanupOwnedJoninNpcs(player, ownedNpcs);
                player.func_146105_b(new StringTextComponent("Ambush cleared. Report the leadership trial to your Kage in the Story tab."), false);
                IceeMenuNetwork.sendSnapshot(player, false);
                return;
            }

            int activeCap = leadershipAmbushActiveCap(kills);
            if (kills < 12 && enemies < activeCap && player.field_70170_p.func_82737_E() >= trial.func_74763_f("next_ambush_wave_tick")) {
                // The wave refills to the active cap but never past the kills still needed. For
                // example, a cap of 4, 1 alive and 10 kills gives min(3, 2) = 2.
                spawnAmbushWave(player, Math.min(activeCap - enemies, 12 - kills), ownedNpcs);
                // The next refill waits 180 ticks, which is 9 seconds at 20 ticks per second. The
                // timer only moves when a wave is actually sent.
                trial.func_74772_a("next_ambush_wave_tick", player.field_70170_p.func_82737_E() + 180L);
                root.func_218657_a("jonin_trial", trial);
            }
        }
    }

    private static void syncLeadershipSquadHud(ServerPlayerEntity player, CompoundNBT trial, String stage,
                                               List<ShinobiNpcEntity.CustomEntity> trainees, boolean force) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }
        if ("LEADERSHIP_TRAVEL".equals(stage) || "LEADERSHIP_AMBUSH_ACTIVE".equals(stage)) {
            IceeMenuNetwork.sendSquadHudState(player, createLeadershipSquadHudState(trial, stage, trainees), force);
        }
    }

    /**
     * These overloads build a fresh OwnedStoryNpcs from the player when the caller has none.
     */
    private static void failRescue(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, String message) {
        failRescue(player, root, trial, message, new OwnedStoryNpcs(player));
    }

    private static void failRescue(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, String message,
                                   OwnedStoryNpcs ownedNpcs) {
        cleanupOwnedJoninNpcs(player, ownedNpcs);
        setStage(trial, "RESCUE_TRAVEL");
        trial.func_74757_a("rescue_scene_spawned", false);
        // The pending retry time is dropped so the next scene spawn is not delayed by the failed
        // attempt.
        trial.func_82580_o("rescue_scene_retry_at");
        // 100 ticks matches the 5-second regroup message. Without a world the restart time is 0.
        trial.func_74772_a("rescue_restart_at", player.field_70170_p == null ? 0L : player.field_70170_p.func_82737_E() + 100L);
        trial.func_74768_a("rescue_freed", 0);
        trial.func_74768_a("rescue_alive", 0);
        resetRescueEscortAmbushes(trial);
        root.func_218657_a("jonin_trial", trial);
        player.func_146105_b(new StringTextComponent(message + " Regrouping for 5 seconds before the extraction restarts."), false);
        IceeMenuNetwork.sendDropNotification(player, "Rescue Failed", "Regroup 5s", "Story", -42422, 1);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    private static void failLeadership(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, String message) {
        failLeadership(player, root, trial, message, new OwnedStoryNpcs(player));
    }

    private static void failLeadership(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, String message,
                                       OwnedStoryNpcs ownedNpcs) {
        cleanupOwnedJoninNpcs(player, ownedNpcs);
        setStage(trial, "LEADERSHIP_READY");
        trial.func_74757_a("leadership_spawned", false);
        trial.func_74757_a("ambush_started", false);
        trial.func_74768_a("ambush_kills", 0);
        resetLeadershipAmbushTemplateSequence(player, trial);
        root.func_218657_a("jonin_trial", trial);
        player.func_146105_b(new StringTextComponent(message), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    private static RescueSceneSpawnResult spawnRescueScene(ServerPlayerEntity player, OwnedStoryNpcs ownedNpcs) {
        if (!(player.field_70170_p instanceof ServerWorld)) {
            // EMPTY is a shared instance with zero counts, so isReady is false. It must never be
            // modified.
            return RescueSceneSpawnResult.EMPTY;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        String allyTeam = "jonin_rescue_leaf_" + player.func_110124_au();
        String guardTeam = "jonin_rescue_missing_" + player.func_110124_au();
        // Guards use at least level 25. Comrades use four less, but never below 18.
        int level = Math.max(25, ProgressionSystem.getLevel(player));
        RescueSceneSpawnResult result = new RescueSceneSpawnResult();
        double[][] comradeOffsets = new double[][] {
                { -24.0D, -14.0D },
                { -18.0D, 11.0D },
                { -10.0D, -23.0D },
                { -4.0D, 18.0D },
                { 5.0D, -17.0D },
                { 12.0D, 21.0D },
                { 18.0D, -8.0D },
                { 24.0D, 8.0D },
                { -29.0D, 3.0D },
                { 30.0D, -19.0D }
        };
        // Ten comrades are placed around the rescue site centre (-1501, 51, 30). The modulo keeps
        // the offset index in range if the count exceeds the table.
        for (int i = 0; i < 10; i++) {
            double[] offset = comradeOffsets[i % comradeOffsets.length];
            ShinobiNpcEntity.CustomEntity comrade = spawnRescueNpcWithFallback(world, player, "jonin_rescue_leaf_comrade",
                    Math.max(18, level - 4), "jonin_rescue_comrade", -1501.0D + offset[0],
                    51.0D, 30.0D + offset[1], allyTeam, i, 5.0D);
            if (comrade != null) {
                comrade.getPersistentData().func_74778_a("iceeramen_jonin_role", "rescue_comrade");
                ownedNpcs.add(comrade);
                result.comrades++;
            }
        }
        double[][] guardOffsets = new double[][] {
                { -24.0D, 18.0D }, { -12.0D, 25.0D }, { 4.0D, 22.0D }, { 18.0D, 15.0D }, { 25.0D, -2.0D }
        };
        for (int i = 0; i < guardOffsets.length; i++) {
            double[] offset = guardOffsets[i];
            // Adding a random start to i and wrapping with floorMod gives the five guards all five
            // templates exactly once, in a rotated order. For example, a roll of 3 yields
            // templates 3, 4, 0, 1, 2.
            String templateId = RESCUE_GUARD_TEMPLATES[Math.floorMod(i + player.func_70681_au().nextInt(RESCUE_GUARD_TEMPLATES.length),
                    RESCUE_GUARD_TEMPLATES.length)];
            ShinobiNpcEntity.CustomEntity guard = spawnRescueNpcWithFallback(world, player, templateId,
                    level, "jonin_rescue_guard", -1501.0D + offset[0], 51.0D, 30.0D + offset[1],
                    guardTeam, 10 + i, 15.0D);
            if (guard != null) {
                guard.getPersistentData().func_74778_a("iceeramen_jonin_role", "rescue_guard");
                ownedNpcs.add(guard);
                // Only the first two guards target the player immediately.
                if (i < 2) {
                    guard.func_70624_b(player);
                }
                result.guards++;
            }
        }
        return result;
    }

    private static ShinobiNpcEntity.CustomEntity spawnRescueNpcWithFallback(ServerWorld world,
                                                                             ServerPlayerEntity player,
                                                                             String templateId,
                                                                             int level,
                                                                             String encounterType,
                                                                             double x,
                                                                             double y,
                                                                             double z,
                                                                             String teamId,
                                                                             int index,
                                                                             double fallbackRadius) {
        ShinobiNpcEntity.CustomEntity npc = spawnNpcNear(world, player, templateId, level, encounterType, x, y, z, teamId);
        if (npc != null) {
            return npc;
        }
        // Golden-angle spread so fallback spawns don't stack on each other
        double angle = index * 2.399963229728653D;
        // This is the first fallback, around the player. For example, guard index 10 gets 15 + 2 ×
        // 2.5 = 20 blocks.
        double playerRadius = fallbackRadius + (index % 4) * 2.5D;
        npc = spawnNpcNear(world, player, templateId, level, encounterType,
                player.func_226277_ct_() + Math.cos(angle) * playerRadius,
                player.func_226278_cu_(),
                player.func_226281_cx_() + Math.sin(angle) * playerRadius,
                teamId);
        if (npc != null) {
            return npc;
        }
        // This is the last fallback, around the rescue site at the original y. For example,
        // comrade index 3 gets 5 + 8 + 3 × 2 = 19 blocks.
        double rescueRadius = fallbackRadius + 8.0D + (index % 5) * 2.0D;
        return spawnNpcNear(world, player, templateId, level, encounterType,
                -1501.0D + Math.cos(angle) * rescueRadius,
                y,
                30.0D + Math.sin(angle) * rescueRadius,
                teamId);
    }

    private static boolean triggerRescueEscortAmbushIfNeeded(ServerPlayerEntity player, CompoundNBT trial,
                                                             OwnedStoryNpcs ownedNpcs) {
        if (!(player.field_70170_p instanceof ServerWorld) || trial == null) {
            return false;
        }
        int mask = trial.func_74762_e("rescue_escort_ambush_mask");
        double progress = rescueEscortRouteProgress(player);
        for (int i = 0; i < RESCUE_ESCORT_AMBUSH_PROGRESS.length; i++) {
            int bit = 1 << i;
            // Written as !(progress < threshold), so a NaN route progress also counts as reached.
            // Checkpoints are tested in order, and only the first unfired one is handled.
            if ((mask & bit) == 0 && !(progress < RESCUE_ESCORT_AMBUSH_PROGRESS[i])) {
                int activeTrackers = countOwnedNpcs(ownedNpcs, "jonin_rescue_tracker");
                // Wave sizes pair with the progress thresholds by index. If there are more
                // thresholds than sizes, the last size is reused.
                int waveSize = RESCUE_ESCORT_AMBUSH_WAVES[Math.min(i, RESCUE_ESCORT_AMBUSH_WAVES.length - 1)];
                // No more than three trackers may be alive at once. The checkpoint bit stays clear
                // here, so the ambush retries on a later tick. With a wave of 3, the last ambush
                // waits until every tracker is dead.
                if (activeTrackers + waveSize > 3) {
                    return false;
                }
                int spawned = spawnRescueTrackerWave(player, waveSize, i + 1, ownedNpcs);
                // A wave that spawned nothing also leaves its bit clear, so the checkpoint fires
                // again later rather than being lost.
                if (spawned <= 0) {
                    return false;
                }
                trial.func_74768_a("rescue_escort_ambush_mask", mask | bit);
                trial.func_74768_a("rescue_escort_ambush_total", RESCUE_ESCORT_AMBUSH_PROGRESS.length);
                player.func_146105_b(new StringTextComponent("Missing-nin trackers found the escort route. Ambush "
                        + (i + 1) + "/" + RESCUE_ESCORT_AMBUSH_PROGRESS.length + "!"), false);
                return true;
            }
        }
        return false;
    }

    private static int spawnRescueTrackerWave(ServerPlayerEntity player, int count, int checkpointIndex,
                                              OwnedStoryNpcs ownedNpcs) {
        if (!(player.field_70170_p instanceof ServerWorld) || count <= 0) {
            return 0;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        // The tracker team is unique per player and per checkpoint.
        String team = "jonin_rescue_trackers_" + player.func_110124_au() + "_" + checkpointIndex;
        int level = Math.max(25, ProgressionSystem.getLevel(player));
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            String templateId = RESCUE_TRACKER_TEMPLATES[player.func_70681_au().nextInt(RESCUE_TRACKER_TEMPLATES.length)];
            ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
            ShinobiNpcEntity.CustomEntity npc = ShinobiEncounterSpawner.spawnNear(world, player, template, level, "jonin_rescue_tracker");
            if (npc != null) {
                npc.setEncounterTeamId(team);
                npc.getPersistentData().func_74778_a("iceeramen_jonin_role", "rescue_tracker");
                npc.func_70624_b(player);
                ownedNpcs.add(npc);
                spawned++;
            }
        }
        return spawned;
    }

    private static ShinobiNpcEntity.CustomEntity spawnCaptain(ServerWorld world, ServerPlayerEntity player) {
        // The captain spawns at the fixed site on a shared team, at the player's level + 4 and at
        // least 30.
        ShinobiNpcEntity.CustomEntity captain = spawnNpcNear(world, null, "jonin_missing_nin_captain",
                Math.max(30, ProgressionSystem.getLevel(player) + 4), "jonin_elite_captain",
                -1782.0D, 44.0D, -729.0D, "jonin_elite_captain");
        if (captain != null) {
            captain.func_70624_b(player);
            captain.getPersistentData().func_74778_a("iceeramen_jonin_role", "elite_captain");
            captain.getPersistentData().func_74778_a("jonin_captain_target_uuid", player.func_110124_au().toString());
            captain.getPersistentData().func_74772_a("jonin_captain_target_started_at", world.func_82737_E());
            scheduleCaptainTargetSwitch(captain, world.func_82737_E(), 40);
        }
        return captain;
    }

    private static void spawnCaptainMinions(ServerWorld world, ShinobiNpcEntity.CustomEntity captain,
                                            CaptainRuntimeState runtime) {
        if (world == null || captain == null) {
            return;
        }
        // Three minions sit 3 blocks apart on x and 4 blocks along z from the captain.
        for (int i = 0; i < 3; i++) {
            ShinobiNpcEntity.CustomEntity minion = spawnNpcNear(world, null, "jonin_captain_minion",
                    Math.max(24, captain.getNpcLevel() - 4), "jonin_elite_minion",
                    captain.func_226277_ct_() + (i - 1) * 3.0D, captain.func_226278_cu_(), captain.func_226281_cx_() + 4.0D,
                    "jonin_elite_minions");
            if (minion != null) {
                minion.getPersistentData().func_74778_a("iceeramen_jonin_role", "elite_minion");
                // Minions take whatever the captain is currently targeting.
                minion.func_70624_b(captain.func_70638_az());
                runtime.minionUuids.add(minion.func_110124_au());
            }
        }
    }

    private static void tickSharedCaptainLifecycle(ServerWorld world, ServerPlayerEntity initiatingPlayer) {
        if (world == null || initiatingPlayer == null) {
            return;
        }
        CaptainRuntimeState runtime = captainRuntime(world);
        long now = world.func_82737_E();
        // Every player in the area calls this, but the per-world runtime lets it run at most once
        // per world tick.
        if (!shouldRunSharedCaptainLifecycle(runtime.lastLifecycleTick, now)) {
            return;
        }
        runtime.lastLifecycleTick = now;

        ShinobiNpcEntity.CustomEntity captain = findCaptain(world, runtime, false);
        // A captain is spawned only when the fallback scan stamp equals this tick, so the
        // lifecycle does not spawn again every tick while none is found.
        if (captain == null && runtime.lastCaptainFallbackScanTick == now) {
            captain = spawnCaptain(world, initiatingPlayer);
            if (captain != null) {
                runtime.captainUuid = captain.func_110124_au();
                // The next fallback scan is due 20 ticks later.
                runtime.nextCaptainFallbackScanTick = now + 20L;
                initiatingPlayer.func_146105_b(new StringTextComponent("The Missing-Nin captain has appeared."), false);
            }
        }

        tickCaptainTargeting(world, captain, runtime);
        // Second phase at half health: faster casting and a squad of minions
        if (captain != null && captain.func_70089_S() && captain.func_110143_aJ() <= captain.func_110138_aP() * 0.5F
                && !captain.getPersistentData().func_74767_n("jonin_captain_phase_two")) {
            captain.getPersistentData().func_74757_a("jonin_captain_phase_two", true);
            captain.setCastCooldown(4);
            spawnCaptainMinions(world, captain, runtime);
            // Minion reconciliation starts 100 ticks after they spawn.
            runtime.nextMinionReconcileTick = now + 100L;
            world.func_195598_a(ParticleTypes.field_197601_L, captain.func_226277_ct_(), captain.func_226278_cu_() + 1.0D,
                    captain.func_226281_cx_(), 32, 0.8D, 0.55D, 0.8D, 0.05D);
        }
    }

    private static final class CaptainRuntimeState {
        @Nullable
        private UUID captainUuid;
        private final Set<UUID> minionUuids = new HashSet<>();
        /**
         * Long.MIN_VALUE marks a tick as never reached, so the first comparison always passes.
         */
        private long lastLifecycleTick = Long.MIN_VALUE;
        private long lastCaptainFallbackScanTick = Long.MIN_VALUE;
        private long nextCaptainFallbackScanTick = Long.MIN_VALUE;
        private long nextMinionReconcileTick = Long.MIN_VALUE;
    }

    private static final class RescueSceneSpawnResult {
        private static final RescueSceneSpawnResult EMPTY = new RescueSceneSpawnResult();
        private int comrades;
        private int guards;

        /**
         * The scene counts as ready only if all ten comrades and at least one guard exist.
         */
        private boolean isReady() {
            return comrades >= 10 && guards >= 1;
        }
    }
}
