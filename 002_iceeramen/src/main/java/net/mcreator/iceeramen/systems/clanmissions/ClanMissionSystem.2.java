package net.mcreator.iceeramen.systems.clanmissions;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.server.ServerBossInfo;

public final class ClanMissionSystem {
    /**
     * Order matters: nextSinglePlayerBossTemplate picks the first mission here that is not
     * complete, so the list must follow the path's intended progression.
     */
    private static final String[] ITACHI_MISSION_ORDER = new String[]{"iceeramen:itachi_shackling_stakes_mission",
            "iceeramen:itachi_mangekyo_awakening", "iceeramen:itachi_night_of_tragedy"};

    private static final class DialogueSession {
        private final UUID playerId;
        private final UUID sourceId;
        private final String dimensionId;
        private final String dialogueId;
        private final long expiresAtTick;
        /**
         * The only mutable field, starting at the first page.
         */
        private int pageIndex;

        private DialogueSession(UUID playerId, UUID sourceId, String dimensionId, String dialogueId, long expiresAtTick) {
            this.playerId = playerId;
            this.sourceId = sourceId;
            this.dimensionId = dimensionId;
            this.dialogueId = dialogueId;
            this.expiresAtTick = expiresAtTick;
            this.pageIndex = 0;
        }
    }

    private static final class ItachiNightCastContext {
        private final UUID ownerId;
        private final UUID attemptId;

        private ItachiNightCastContext(UUID ownerId, UUID attemptId) {
            // Both ids are required. A context with a null id is rejected at construction.
            if (ownerId == null || attemptId == null) {
                throw new IllegalArgumentException("Night of Tragedy cast context requires owner and attempt ids.");
            }
            this.ownerId = ownerId;
            this.attemptId = attemptId;
        }
    }

    /**
     * Spawn distance range is 6 to 24. The nearby search tries 64 times before 32 fallback
     * attempts.
     */
    private static final int ITACHI_DISTRICT_SPAWN_MIN_DISTANCE = 6;

    private static final int ITACHI_DISTRICT_SPAWN_MAX_DISTANCE = 24;

    private static final int ITACHI_DISTRICT_NEARBY_SPAWN_ATTEMPTS = 64;

    private static final int ITACHI_DISTRICT_FALLBACK_SPAWN_ATTEMPTS = 32;

    /**
     * Kirin needs at least 10 kills and is cast at most twice, with the gap below between casts.
     */
    private static final int ITACHI_DISTRICT_KIRIN_MIN_KILLS = 10;

    private static final int ITACHI_DISTRICT_KIRIN_MAX_CASTS = 2;

    /**
     * 6000 ticks is five minutes at the standard 20 ticks per second.
     */
    private static final long ITACHI_DISTRICT_KIRIN_GAP_TICKS = 6000L;

    /**
     * 0.1 is 10 percent.
     */
    private static final float KAKASHI_MIN_CONTRIBUTION = 0.1F;

    private static final double KAKASHI_PASS_CHANCE = 0.1D;

    private static final int PRISONER_SPAWN_INTERVAL = 10;

    private static final int PRISONER_WAVE_GAP = 60;

    /**
     * The primary prisoner band is Y 46 to 50 inclusive if used as bounds. The ground scan goes no
     * lower than Y 0.
     */
    private static final int PRISONER_PRIMARY_MIN_Y = 46;

    private static final int PRISONER_PRIMARY_MAX_Y = 50;

    private static final int PRISONER_GROUND_SCAN_MIN_Y = 0;

    private static final ResourceLocation ITACHI_KATANA_ID = new ResourceLocation("iceeramen", "itachi_katana");

    private static final ResourceLocation KUSANAGI_SWORD_ID = new ResourceLocation("iceeramen", "kusanagi_sword");

    /**
     * Created once and reused for every Shisui mission fall.
     */
    private static final DamageSource SHISUI_MISSION_FALL_DAMAGE =
            (new DamageSource("iceeramen_shisui_mission_fall"))
                    .func_76348_h();

    private static final int ACCENT_COLOR = -4631041;

    /**
     * Plain HashMaps held statically, shared by every player for the life of the process.
     */
    private static final Map<UUID, ServerBossInfo> KAKASHI_BOSS_BARS = new HashMap<>();

    private static final Map<UUID, Set<UUID>> KAKASHI_BOSS_VIEWERS = new HashMap<>();

    private static final Map<UUID, SeveringBossBars> SEVERING_BOSS_BARS = new HashMap<>();

    private static final Map<UUID, ServerBossInfo> SURPASSING_SERPENT_BOSS_BARS = new HashMap<>();

    private static final Map<UUID, ServerBossInfo> HUNT_ITACHI_BOSS_BARS = new HashMap<>();

    private static final Map<UUID, ServerBossInfo> FATED_BROTHERS_BOSS_BARS = new HashMap<>();

    private static final Map<UUID, DialogueSession> DIALOGUE_SESSIONS = new HashMap<>();

    /**
     * Per-thread, so a cast context set on one thread is not seen by another.
     */
    private static final ThreadLocal<ItachiNightCastContext> ITACHI_NIGHT_CAST_CONTEXT = new ThreadLocal<>();

    /**
     * These flags are static, so each is a single value for the whole process, shared across all
     * players.
     */
    private static boolean SEVERING_RUNTIME_RECONCILED;

    private static boolean SURPASSING_SERPENT_RUNTIME_RECONCILED;

    private static boolean HUNT_FOR_ITACHI_RUNTIME_RECONCILED;

    private static boolean FATED_BROTHERS_RUNTIME_RECONCILED;

    private static boolean ITACHI_ANBU_RUNTIME_RECONCILED;

    private static boolean ITACHI_NIGHT_RUNTIME_RECONCILED;

    private ClanMissionSystem() {}

    public static void handleMissionAction(ServerPlayerEntity player, int action, String missionId) {
        if (player == null || missionId == null) return;
        CompoundNBT root = playerRoot(player);
        boolean changed = false;
        // action 3 selects a path; missionId then carries the path id
        if (action == 3) {
            // Re-selecting the current path leaves changed false, so no revision bump, save, reset
            // or snapshot happens.
            if (isAvailablePath(player, missionId) && !missionId.equals(root.func_74779_i("selected_path_id"))) {
                root.func_74778_a("selected_path_id", missionId);
                root.func_74778_a("tracked_clan_mission_id", "");
                changed = true;
            }
        } else if (isKnownMission(missionId) && missionBelongsToSelectedPath(root, missionId)) {
            if (action == 0) {
                changed = acceptMission(player, root, missionId);
            } else if (action == 1) {
                CompoundNBT mission = mission(root, missionId);
                // Only an active mission whose requirements are met can be tracked. Tracking the
                // already tracked mission counts as no change.
                if (hasMissionRequirements(player, missionId) &&
                        "active".equals(mission.func_74779_i("state")) &&
                        !missionId.equals(root.func_74779_i("tracked_clan_mission_id"))) {
                    root.func_74778_a("tracked_clan_mission_id", missionId);
                    changed = true;
                }
            } else if (action == 2 && missionId.equals(root.func_74779_i("tracked_clan_mission_id"))) {
                root.func_74778_a("tracked_clan_mission_id", "");
                changed = true;
            }
        }
        // Revision bump, save and snapshot request happen only when something changed. Teardown
        // runs after the save.
        if (changed) {
            bumpRevision(root);
            savePlayerRoot(player, root);
            // Resets run only when the selected path actually changed. They cover both paths' live
            // attempts, because the tracked mission was just cleared.
            if (action == 3) {
                detachKakashiParticipant(player);
                resetSeveringBondsAttempt(player, false);
                resetSurpassingSerpentAttempt(player, false);
                resetHuntForItachiAttempt(player, false);
                resetFatedBrothersAttempt(player, false);
                resetItachiAnbuAttempt(player, false);
                resetItachiShisuiAttempt(player);
                resetItachiNightAttempt(player);
            }
            // Untracking tears down the live attempt of the listed missions. Other missions, such
            // as the Mangekyo awakening, keep their attempt state.
            if (action == 2 && "iceeramen:sasuke_chidori_training".equals(missionId)) {
                detachKakashiParticipant(player);
            } else if (action == 2 && "iceeramen:sasuke_severing_bonds".equals(missionId)) {
                interruptSeveringBondsAttempt(player);
            } else if (action == 2 && "iceeramen:sasuke_surpassing_the_serpent".equals(missionId)) {
                interruptSurpassingSerpentAttempt(player);
            } else if (action == 2 && "iceeramen:sasuke_hunt_for_itachi".equals(missionId)) {
                interruptHuntForItachiAttempt(player);
            } else if (action == 2 && "iceeramen:sasuke_fated_brothers".equals(missionId)) {
                interruptFatedBrothersAttempt(player);
            } else if (action == 2 && "iceeramen:itachi_shackling_stakes_mission".equals(missionId)) {
                resetItachiAnbuAttempt(player, false);
            } else if (action == 2 && "iceeramen:itachi_night_of_tragedy".equals(missionId)) {
                resetItachiNightAttempt(player);
            }
            requestSnapshot(player, "clan mission action");
        }
    }

    public static boolean forceCompleteForCommand(ServerPlayerEntity player, String missionId) {
        if (player == null || !isKnownMission(missionId)) return false;
        ClanMissionPathDefinition path = ClanMissionPathRegistry.pathForMission(missionId);
        if (path == null || !isPathEligible(player, path.getId())) return false;
        CompoundNBT root = playerRoot(player);
        // Switching path here clears tracking but does not run the attempt resets that action 3
        // runs in handleMissionAction.
        if (!path.getId().equals(selectedPathId(player, root))) {
            root.func_74778_a("selected_path_id", path.getId());
            root.func_74778_a("tracked_clan_mission_id", "");
            bumpRevision(root);
            savePlayerRoot(player, root);
        }
        if ("iceeramen:sasuke_chidori_training".equals(missionId))
            return completeChidoriTraining(player, false);
        if ("iceeramen:sasuke_orochimaru_invitation".equals(missionId))
            return completeOrochimaruInvitationAndStartMastery(player, false);
        if ("iceeramen:sasuke_chidori_current_mastery".equals(missionId))
            return completeChidoriCurrentMastery(player, false);
        if ("iceeramen:sasuke_severing_bonds".equals(missionId))
            return completeSeveringBonds(player, false);
        if ("iceeramen:sasuke_surpassing_the_serpent".equals(missionId))
            return completeSurpassingSerpent(player, false);
        if ("iceeramen:sasuke_hunt_for_itachi".equals(missionId))
            return completeHuntForItachi(player, false);
        if ("iceeramen:sasuke_fated_brothers".equals(missionId))
            return completeFatedBrothers(player, false);
        if ("iceeramen:itachi_shackling_stakes_mission".equals(missionId))
            return completeItachiShacklingMission(player, false);
        if ("iceeramen:itachi_mangekyo_awakening".equals(missionId))
            return completeItachiMangekyoMission(player, false);
        // Every known mission not matched by a branch above falls through to the Night of Tragedy
        // completion.
        return completeItachiNightMission(player, false);
    }

    public static String nextSinglePlayerBossTemplate(ServerPlayerEntity player) {
        net.mcreator.iceeramen.config.SinglePlayerAdventureConfig.Values config =
                net.mcreator.iceeramen.config.SinglePlayerAdventureConfig.values();
        if (player == null ||
                !net.mcreator.iceeramen.systems.singleplayer.LocalSinglePlayerPolicy.isEnabledFor(player) ||
                !config.enabled.get().booleanValue() ||
                !config.progressionBossesEnabled.get().booleanValue()) return "";
        CompoundNBT root = playerRoot(player);
        String pathId = selectedPathId(player, root);
        if (!isPathEligible(player, pathId)) return "";
        String[] order = "iceeramen:itachi_uchiha".equals(pathId)
                ? ITACHI_MISSION_ORDER : SASUKE_MISSION_ORDER;
        String missionId = "";
        for (String candidate : order) {
            if (!isComplete(root, candidate)) {
                missionId = candidate;
                break;
            }
        }
        // An empty result covers several cases: every mission is complete, requirements are unmet,
        // or the next mission has no boss template.
        if (!missionId.isEmpty() && hasMissionRequirements(player, missionId)) {
            return singlePlayerBossTemplateForMission(missionId);
        }
        return "";
    }

    public static boolean completeSinglePlayerBossKill(ServerPlayerEntity player, net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity npc) {
        net.mcreator.iceeramen.config.SinglePlayerAdventureConfig.Values config =
                net.mcreator.iceeramen.config.SinglePlayerAdventureConfig.values();
        if (player == null || npc == null ||
                !net.mcreator.iceeramen.systems.singleplayer.LocalSinglePlayerPolicy.isEnabledFor(player) ||
                !config.enabled.get().booleanValue() || !config.progressionBossesEnabled.get().booleanValue() ||
                !net.mcreator.iceeramen.systems.singleplayer.SinglePlayerEncounterMarkers.isBoss(npc) ||
                !net.mcreator.iceeramen.systems.singleplayer.SinglePlayerEncounterMarkers
                        .belongsTo(npc, player)) return false;
        String missionId = singlePlayerMissionForBossTemplate(npc.getTemplateId());
        // The boss must carry the profile "clan_path_" plus the mission id, for example
        // "clan_path_iceeramen:sasuke_fated_brothers". Otherwise the kill counts for nothing.
        if (missionId.isEmpty() ||
                !("clan_path_" + missionId).equals(
                        net.mcreator.iceeramen.systems.singleplayer.SinglePlayerEncounterMarkers
                                .bossProfile(npc))) return false;
        // Goes through the command path, so a kill can also switch the selected path to the
        // mission's own path.
        return forceCompleteForCommand(player, missionId);
    }

    /**
     * Must stay the exact inverse of singlePlayerMissionForBossTemplate. Missions without a
     * template here get no single-player boss.
     */
    private static String singlePlayerBossTemplateForMission(String missionId) {
        if ("iceeramen:sasuke_chidori_training".equals(missionId))
            return "sasuke_chidori_training_kakashi";
        if ("iceeramen:sasuke_surpassing_the_serpent".equals(missionId))
            return "sasuke_surpassing_serpent_orochimaru";
        if ("iceeramen:sasuke_severing_bonds".equals(missionId))
            return "sasuke_severing_bonds_naruto";
        if ("iceeramen:sasuke_hunt_for_itachi".equals(missionId))
            return "sasuke_hunt_itachi_serious";
        if ("iceeramen:sasuke_fated_brothers".equals(missionId))
            return "sasuke_fated_brothers_itachi";
        if ("iceeramen:itachi_shackling_stakes_mission".equals(missionId))
            return "itachi_anbu_blade_leader";
        if ("iceeramen:itachi_night_of_tragedy".equals(missionId))
            return "itachi_night_uchiha_mangekyo_sasuke";
        return "";
    }

    private static String singlePlayerMissionForBossTemplate(String templateId) {
        if ("sasuke_chidori_training_kakashi".equals(templateId))
            return "iceeramen:sasuke_chidori_training";
        if ("sasuke_surpassing_serpent_orochimaru".equals(templateId))
            return "iceeramen:sasuke_surpassing_the_serpent";
        if ("sasuke_severing_bonds_naruto".equals(templateId))
            return "iceeramen:sasuke_severing_bonds";
        if ("sasuke_hunt_itachi_serious".equals(templateId))
            return "iceeramen:sasuke_hunt_for_itachi";
        if ("sasuke_fated_brothers_itachi".equals(templateId))
            return "iceeramen:sasuke_fated_brothers";
        if ("itachi_anbu_blade_leader".equals(templateId))
            return "iceeramen:itachi_shackling_stakes_mission";
        if ("itachi_night_uchiha_mangekyo_sasuke".equals(templateId))
            return "iceeramen:itachi_night_of_tragedy";
        return "";
    }

    public static boolean isPathEligibleForCommand(ServerPlayerEntity player, String pathId) {
        return player != null && ClanMissionPathRegistry.get(pathId) != null && isPathEligible(player, pathId);
    }

    public static boolean forceCompletePathForCommand(ServerPlayerEntity player, String pathId) {
        ClanMissionPathDefinition path = ClanMissionPathRegistry.get(pathId);
        if (player == null || path == null || !isPathEligible(player, pathId)) return false;
        boolean changed = false;
        for (ClanMissionPathDefinition.MissionDefinition definition : path.getMissions()) {
            // The Shisui wait is forced ready before the awakening is force-completed in the same
            // pass.
            if ("iceeramen:itachi_mangekyo_awakening".equals(definition.getId())) {
                forceItachiShisuiWaitReadyForCommand(player);
            }
            // Re-read on every iteration because forceCompleteForCommand saves its own copy of the
            // root.
            CompoundNBT root = playerRoot(player);
            if (!"complete".equals(mission(root, definition.getId()).func_74779_i("state"))) {
                // Stops at the first failure. Missions completed earlier in the loop stay
                // complete.
                if (!forceCompleteForCommand(player, definition.getId())) return false;
                changed = true;
            }
        }
        // True if anything was completed or the path was already complete. False only when nothing
        // changed and the path is still incomplete.
        return changed || isPathComplete(playerRoot(player), path);
    }

    public static boolean resetPathForCommand(ServerPlayerEntity player, String pathId) {
        ClanMissionPathDefinition path = ClanMissionPathRegistry.get(pathId);
        // Uses the chapter-ignoring check so a path can still be reset when chapter gating would
        // lock it.
        if (player == null || path == null || !isPathEligibleIgnoringChapters(player, pathId)) return false;
        // Live attempts and the contact actor are torn down before the mission entries they read
        // are removed.
        if ("iceeramen:sasuke_uchiha".equals(pathId)) {
            detachKakashiParticipant(player);
            resetSeveringBondsAttempt(player, false);
            resetSurpassingSerpentAttempt(player, false);
            resetHuntForItachiAttempt(player, false);
            resetFatedBrothersAttempt(player, false);
            CompoundNBT invitation = mission(playerRoot(player),
                    "iceeramen:sasuke_orochimaru_invitation");
            removeContactActor(player, invitation);
        } else if ("iceeramen:itachi_uchiha".equals(pathId)) {
            resetItachiAnbuAttempt(player, false);
            resetItachiShisuiAttempt(player);
            resetItachiNightAttempt(player);
        }
        clearDialogueSessions(player);
        CompoundNBT root = playerRoot(player);
        CompoundNBT missions = root.func_74775_l("missions");
        boolean changed = false;
        for (ClanMissionPathDefinition.MissionDefinition definition : path.getMissions()) {
            if (missions.func_74764_b(definition.getId())) {
                missions.func_82580_o(definition.getId());
                changed = true;
            }
        }
        root.func_218657_a("missions", missions);
        // Tracking is cleared only when the reset path is the selected one.
        if (pathId.equals(root.func_74779_i("selected_path_id"))) {
            root.func_74778_a("tracked_clan_mission_id", "");
        }
        bumpRevision(root);
        savePlayerRoot(player, root);
        // Progress is pushed at once, and a snapshot is also requested.
        ClanMissionNetwork.sendProgress(player, createSnapshot(player));
        requestSnapshot(player, "clan mission path operator reset");
        // Returns false when no mission entries existed, even though the revision was still bumped
        // and saved.
        return changed;
    }

    public static boolean forceSeveringBondsRetryForCommand(ServerPlayerEntity player) {
        if (player == null || !isActiveMission(player, "iceeramen:sasuke_severing_bonds")) return false;
        resetSeveringBondsAttempt(player, false);
        CompoundNBT root = playerRoot(player);
        root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_severing_bonds");
        bumpRevision(root);
        savePlayerRoot(player, root);
        ClanMissionNetwork.sendProgress(player, createSnapshot(player));
        requestSnapshot(player, "Severing Bonds operator retry");
        return true;
    }

    public static boolean forceSurpassingSerpentRetryForCommand(ServerPlayerEntity player) {
        if (player == null || !isActiveMission(player, "iceeramen:sasuke_surpassing_the_serpent")) return false;
        resetSurpassingSerpentAttempt(player, false);
        CompoundNBT root = playerRoot(player);
        CompoundNBT serpent = mission(root, "iceeramen:sasuke_surpassing_the_serpent");
        // The retry restarts the serpent fight at the confront stage.
        serpent.func_74778_a("stage", "confront");
        putMission(root, "iceeramen:sasuke_surpassing_the_serpent", serpent);
        root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_surpassing_the_serpent");
        bumpRevision(root);
        savePlayerRoot(player, root);
        ClanMissionNetwork.sendProgress(player, createSnapshot(player));
        requestSnapshot(player, "Surpassing the Serpent operator retry");
        return true;
    }

    public static boolean forceHuntForItachiRetryForCommand(ServerPlayerEntity player) {
        if (player == null || !isActiveMission(player, "iceeramen:sasuke_hunt_for_itachi")) return false;
        resetHuntForItachiAttempt(player, false);
        CompoundNBT root = playerRoot(player);
        CompoundNBT hunt = mission(root, "iceeramen:sasuke_hunt_for_itachi");
        String stage = hunt.func_74779_i("stage");
        // Only an empty or "retry" stage is rebuilt from the flags. For example, with
        // deidara_complete true and easy_itachi_complete false the stage becomes "seek_itachi".
        // Any other stage is kept.
        if (stage.isEmpty() || "retry".equals(stage)) {
            stage = hunt.func_74767_n("itachi_dialogue_complete") ? "itachi_phase_one"
                    : hunt.func_74767_n("easy_itachi_complete") ? "itachi_reveal"
                    : hunt.func_74767_n("deidara_complete") ? "seek_itachi" : "seek_deidara";
            hunt.func_74778_a("stage", stage);
            putMission(root, "iceeramen:sasuke_hunt_for_itachi", hunt);
        }
        root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_hunt_for_itachi");
        bumpRevision(root);
        savePlayerRoot(player, root);
        ClanMissionNetwork.sendProgress(player, createSnapshot(player));
        requestSnapshot(player, "Hunt for Itachi operator retry");
        return true;
    }

    public static boolean forceFatedBrothersRetryForCommand(ServerPlayerEntity player) {
        if (player == null || !isActiveMission(player, "iceeramen:sasuke_fated_brothers")) return false;
        resetFatedBrothersAttempt(player, false);
        CompoundNBT root = playerRoot(player);
        CompoundNBT fated = mission(root, "iceeramen:sasuke_fated_brothers");
        // The retry returns to the ground stage and clears the rooftop transfer flag, so the
        // transfer can happen again.
        fated.func_74778_a("stage", "fated_ground");
        fated.func_74757_a("fated_rooftop_transfer", false);
        putMission(root, "iceeramen:sasuke_fated_brothers", fated);
        root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_fated_brothers");
        bumpRevision(root);
        savePlayerRoot(player, root);
        ClanMissionNetwork.sendProgress(player, createSnapshot(player));
        requestSnapshot(player, "Fated Brothers operator retry");
        return true;
    }

    public static boolean forceItachiAnbuRetryForCommand(ServerPlayerEntity player) {
        // An ANBU retry is allowed only during the root_ambush stage.
        if (player == null || !isActiveAtStage(player,
                "iceeramen:itachi_shackling_stakes_mission", "root_ambush"))
            return false;
        // If clearing the attempt fails, nothing is tracked, saved or sent.
        if (!clearItachiAnbuAttemptForCommand(player)) return false;
        CompoundNBT root = playerRoot(player);
        root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_shackling_stakes_mission");
        bumpRevision(root);
        savePlayerRoot(player, root);
        ClanMissionNetwork.sendProgress(player, createSnapshot(player));
        requestSnapshot(player, "Itachi ANBU operator retry");
        return true;
    }

    public static boolean forceItachiShisuiRetryForCommand(ServerPlayerEntity player) {
        if (player == null || !isActiveMission(player, "iceeramen:itachi_mangekyo_awakening"))
            return false;
        CompoundNBT root = playerRoot(player);
        CompoundNBT finale = mission(root, "iceeramen:itachi_mangekyo_awakening");
        // A Shisui retry is allowed only at the cliff or fall stage. Any other stage returns false
        // without changes.
        if (!"shisui_cliff".equals(finale.func_74779_i("stage")) &&
                !"shisui_fall".equals(finale.func_74779_i("stage"))) return false;
        resetItachiShisuiAttempt(player);
        root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_mangekyo_awakening");
        bumpRevision(root);
        savePlayerRoot(player, root);
        ClanMissionNetwork.sendProgress(player, createSnapshot(player));
        requestSnapshot(player, "Shisui's Last Will operator retry");
        return true;
    }

}
