package net.mcreator.iceeramen.systems.clanmissions;

import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.story.chronicle.UchihaLegacyPaths;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;

public final class ClanMissionSystem {

    /**
     * Chidori training and any unlisted id get only the base Sasuke path requirements.
     */
    private static String missionPrerequisites(String id) {
        if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) {
            return "Itachi Uchiha, Itachi Base Sharingan, and Crow Genjutsu";
        }
        if ("iceeramen:itachi_mangekyo_awakening".equals(id)) {
            return "Complete Shadows Within the ANBU and wait two eligible online hours";
        }
        if ("iceeramen:itachi_night_of_tragedy".equals(id)) {
            return "Complete Shisui's Last Will and awaken Itachi Mangekyo Sharingan";
        }
        final String path = "Sasuke Uchiha, Sharingan, and Sharingan Genjutsu";
        if ("iceeramen:sasuke_orochimaru_invitation".equals(id)) {
            return path + "; complete Kakashi's Chidori Training";
        }
        if ("iceeramen:sasuke_chidori_current_mastery".equals(id)) {
            return path + "; accept Orochimaru's training at the Sound Base";
        }
        if ("iceeramen:sasuke_severing_bonds".equals(id)) {
            return path + "; complete Chidori Current Mastery";
        }
        if ("iceeramen:sasuke_surpassing_the_serpent".equals(id)) {
            return path + "; complete Severing Bonds and unlock Chidori Spear";
        }
        if ("iceeramen:sasuke_hunt_for_itachi".equals(id)) {
            return path + "; surpass Orochimaru and unlock Kirin";
        }
        if ("iceeramen:sasuke_fated_brothers".equals(id)) {
            return path + "; complete Hunt for Itachi and unlock Kirin";
        }
        return path;
    }

    /**
     * The three Itachi ids return fixed text before the registry lookup. Hunt for Itachi and Fated
     * Brothers show an empty reward. Any id with no reward requirement, including the invitation
     * and unknown ids, gets the Orochimaru access text.
     */
    private static String missionReward(String id) {
        if ("iceeramen:sasuke_hunt_for_itachi".equals(id)) {
            return "";
        }
        if ("iceeramen:sasuke_fated_brothers".equals(id)) {
            return "";
        }
        if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) return "Shackling Stakes";
        if ("iceeramen:itachi_mangekyo_awakening".equals(id)) return "Itachi Mangekyo Sharingan";
        if ("iceeramen:itachi_night_of_tragedy".equals(id)) return "Amaterasu";
        JutsuRequirement reward = missionRewardRequirement(id);
        if (reward != null)
            return reward.getDisplayName() + (reward.isPlaceholder() ? " (Not yet castable)" : "");
        return "Access to Orochimaru's training";
    }

    /**
     * Null means the mission grants no jutsu, and callers fall back to fixed text.
     */
    private static JutsuRequirement missionRewardRequirement(String id) {
        if ("iceeramen:sasuke_chidori_training".equals(id)) {
            return JutsuRequirementRegistry.get("sasuke_uchiha_chidori");
        }
        if ("iceeramen:sasuke_chidori_current_mastery".equals(id)) {
            return JutsuRequirementRegistry.get("sasuke_uchiha_chidori_current");
        }
        if ("iceeramen:sasuke_severing_bonds".equals(id)) {
            return JutsuRequirementRegistry.get("sasuke_uchiha_chidori_spear");
        }
        if ("iceeramen:sasuke_surpassing_the_serpent".equals(id)) {
            return JutsuRequirementRegistry.get("sasuke_uchiha_kirin");
        }
        if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) {
            return JutsuRequirementRegistry.get("itachi_shackling_stakes");
        }
        if ("iceeramen:itachi_mangekyo_awakening".equals(id)) {
            return JutsuRequirementRegistry.get("itachi_ms");
        }
        if ("iceeramen:itachi_night_of_tragedy".equals(id)) {
            return JutsuRequirementRegistry.get("itachi_amatersu_fireball");
        }
        if ("iceeramen:sasuke_hunt_for_itachi".equals(id)) {
            return null;
        }
        if ("iceeramen:sasuke_fated_brothers".equals(id)) {
            return null;
        }
        return null;
    }

    /**
     * saved must not be null. A missing stage reads as "", so each mission shows its last listed
     * label. Ids not matched above, such as surpassing_the_serpent, use the Orochimaru fight
     * labels.
     */
    private static String trackerStage(String id, CompoundNBT saved) {
        if ("iceeramen:sasuke_chidori_training".equals(id)) return "TRAIN WITH KAKASHI";
        if ("iceeramen:sasuke_orochimaru_invitation".equals(id)) {
            if ("contact".equals(saved.func_74779_i("stage"))) return "SPEAK WITH OROCHIMARU";
            if ("travel".equals(saved.func_74779_i("stage"))) return "FIND THE SOUND BASE";
            return "AWAIT THE INVITATION";
        }
        if ("iceeramen:sasuke_chidori_current_mastery".equals(id)) return "PRISONERS DEFEATED";
        if ("iceeramen:sasuke_severing_bonds".equals(id)) return "TEAM 7 DEFEATED";
        if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) {
            String stage = saved.func_74779_i("stage");
            if ("fugaku_briefing".equals(stage)) return "SPEAK WITH FUGAKU";
            if ("hokage_briefing".equals(stage)) return "REPORT TO THE HOKAGE";
            if ("shisui_report".equals(stage)) return "REPORT TO SHISUI";
            return "MASKED OPERATIVES DEFEATED";
        }
        if ("iceeramen:itachi_mangekyo_awakening".equals(id)) {
            return "shisui_fall".equals(saved.func_74779_i("stage")) ? "WITNESS SHISUI'S FALL"
                    : "SHISUI'S LAST WILL";
        }
        if ("iceeramen:itachi_night_of_tragedy".equals(id)) {
            String stage = saved.func_74779_i("stage");
            if ("hiruzen_crisis_briefing".equals(stage)) return "SPEAK WITH HIRUZEN";
            if ("danzo_ultimatum".equals(stage)) return "HEAR DANZO'S ULTIMATUM";
            return "UCHIHA DEFEATED";
        }
        if ("iceeramen:sasuke_hunt_for_itachi".equals(id)) {
            String huntStage = saved.func_74779_i("stage");
            if ("seek_deidara".equals(huntStage)) return "SEARCH FOR ITACHI";
            if ("deidara_contact".equals(huntStage)) return "CONFRONT DEIDARA";
            if ("seek_itachi".equals(huntStage)) return "FOLLOW ITACHI'S TRAIL";
            if ("itachi_shadow".equals(huntStage)) return "BREAK THE SHADOW";
            if ("itachi_reveal".equals(huntStage)) return "SPEAK WITH ITACHI";
            if ("itachi_phase_one".equals(huntStage)) return "TRIAL BY FIRE";
            if ("itachi_transition".equals(huntStage)) return "CROW ILLUSION";
            if ("itachi_phase_two".equals(huntStage)) return "SHACKLING ILLUSION";
            return "REGATHER YOUR STRENGTH";
        }
        if ("iceeramen:sasuke_fated_brothers".equals(id)) {
            String fatedStage = saved.func_74779_i("stage");
            if ("fated_transfer".equals(fatedStage)) return "ASCEND TO THE ROOFTOP";
            if ("fated_rooftop".equals(fatedStage)) return "FINAL RESOLVE";
            if ("retry".equals(fatedStage)) return "REGATHER YOUR STRENGTH";
            return "FACE ITACHI AGAIN";
        }
        String stage = saved.func_74779_i("stage");
        if ("phase_one".equals(stage)) return "FAILING VESSEL";
        if ("transition".equals(stage)) return "BODY SHEDDING";
        if ("phase_two".equals(stage)) return "DESPERATE REBIRTH";
        if ("retry".equals(stage)) return "OROCHIMARU IS RECOVERING";
        return "CONFRONT OROCHIMARU";
    }

    /**
     * This can rewrite and save selected_path_id as a side effect through selectedPathId.
     */
    public static boolean isEligible(ServerPlayerEntity player) {
        if (player == null) return false;
        CompoundNBT root = playerRoot(player);
        return isPathEligible(player, selectedPathId(player, root));
    }

    private static boolean isPathEligible(ServerPlayerEntity player, String pathId) {
        return player != null && !UchihaLegacyPaths.legacyPathClosed(player, pathId)
                && isPathEligibleIgnoringChapters(player, pathId);
    }

    private static boolean isPathEligibleIgnoringChapters(ServerPlayerEntity player,
            String pathId) {
        // Only the Itachi and Sasuke path ids can pass. Any other path id returns false.
        if (player == null || !ShinobiUnlockService.hasUnlock(player, "iceeramen:uchiha")
                || !ShinobiUnlockService.hasUnlock(player, pathId))
            return false;
        if ("iceeramen:itachi_uchiha".equals(pathId)) {
            return JutsuTreeSystem.isRequirementNodeUnlocked(player, "base_sharingan_itachi")
                    && JutsuTreeSystem.isRequirementNodeUnlocked(player, "uchiha_itachi_crow_genjutsu");
        }
        return "iceeramen:sasuke_uchiha".equals(pathId)
                && JutsuTreeSystem.isRequirementNodeUnlocked(player, "base_sharingan")
                && JutsuTreeSystem.isRequirementNodeUnlocked(player, "uchiha_sasuke_genjutsu");
    }

    private static boolean isAvailablePath(ServerPlayerEntity player, String pathId) {
        return player != null && ClanMissionPathRegistry.get(pathId) != null
                && ShinobiUnlockService.hasUnlock(player, "iceeramen:uchiha")
                && ShinobiUnlockService.hasUnlock(player, pathId);
    }

    /**
     * Takes the Uchiha unlock as a parameter so that a caller checking both paths looks it up
     * once.
     */
    private static boolean isAvailablePath(ServerPlayerEntity player, String pathId,
            boolean uchihaUnlocked) {
        return player != null && ClanMissionPathRegistry.get(pathId) != null && uchihaUnlocked
                && ShinobiUnlockService.hasUnlock(player, pathId);
    }

    /**
     * Checks run in the same order as isPathEligible, so the first unmet rule is reported. An
     * empty string means nothing is missing. Any path other than Itachi is reported as the Sasuke
     * path.
     */
    private static String eligibilityFailure(ServerPlayerEntity player, String pathId) {
        if (player == null) return "Player data is unavailable.";
        if (UchihaLegacyPaths.legacyPathClosed(player, pathId))
            return UchihaLegacyPaths.closedText(pathId);
        if (!ShinobiUnlockService.hasUnlock(player, "iceeramen:uchiha"))
            return "Requires the Uchiha clan.";
        if (!ShinobiUnlockService.hasUnlock(player, pathId)) {
            return "iceeramen:itachi_uchiha".equals(pathId)
                    ? "Requires the Itachi Uchiha clan path."
                    : "Requires the Sasuke Uchiha clan path.";
        }
        if ("iceeramen:itachi_uchiha".equals(pathId)) {
            if (!JutsuTreeSystem.isRequirementNodeUnlocked(player, "base_sharingan_itachi"))
                return "Requires Itachi Base Sharingan.";
            if (!JutsuTreeSystem.isRequirementNodeUnlocked(player, "uchiha_itachi_crow_genjutsu"))
                return "Requires Crow Genjutsu.";
            return "";
        }
        if (!JutsuTreeSystem.isRequirementNodeUnlocked(player, "base_sharingan"))
            return "Requires Sharingan.";
        if (!JutsuTreeSystem.isRequirementNodeUnlocked(player, "uchiha_sasuke_genjutsu"))
            return "Requires Sharingan Genjutsu.";
        return "";
    }

    /**
     * True only when the mission is the tracked one and its state is active. An active mission
     * that is not tracked returns false.
     */
    public static boolean isActiveTracked(ServerPlayerEntity player, String missionId) {
        if (player == null || !isKnownMission(missionId) || !hasMissionRequirements(player, missionId))
            return false;
        CompoundNBT root = playerRoot(player);
        return missionId.equals(root.func_74779_i("tracked_clan_mission_id"))
                && "active".equals(mission(root, missionId).func_74779_i("state"));
    }

    private static boolean isActiveMission(ServerPlayerEntity player, String missionId) {
        return player != null && isKnownMission(missionId)
                && hasMissionRequirements(player, missionId)
                && "active".equals(mission(playerRoot(player), missionId).func_74779_i("state"));
    }

    /**
     * stage must not be null. The known-mission check happens inside hasMissionRequirements.
     */
    private static boolean isActiveAtStage(ServerPlayerEntity player, String missionId,
            String stage) {
        if (player == null || !hasMissionRequirements(player, missionId)) return false;
        CompoundNBT saved = mission(playerRoot(player), missionId);
        return "active".equals(saved.func_74779_i("state")) && stage.equals(saved.func_74779_i("stage"));
    }

    private static boolean isKnownMission(String id) {
        return ClanMissionPathRegistry.mission(id) != null;
    }

    /**
     * Also requires the mission to belong to the currently selected path and that path to be
     * eligible. A mission from the other path is therefore never available, even if it is already
     * complete.
     */
    private static boolean hasMissionRequirements(ServerPlayerEntity player, String missionId) {
        if (player == null || !isKnownMission(missionId)) return false;
        CompoundNBT root = playerRoot(player);
        ClanMissionPathDefinition path = ClanMissionPathRegistry.pathForMission(missionId);
        if (path == null || !path.getId().equals(selectedPathId(player, root))
                || !isPathEligible(player, path.getId()))
            return false;
        if ("iceeramen:itachi_shackling_stakes_mission".equals(missionId)) return true;
        if ("iceeramen:itachi_mangekyo_awakening".equals(missionId)) {
            // Mangekyo awakening needs the first mission both complete and flagged wait_ready.
            // Completion alone is not enough.
            CompoundNBT first = mission(root, "iceeramen:itachi_shackling_stakes_mission");
            return isComplete(root, "iceeramen:itachi_shackling_stakes_mission")
                    && first.func_74767_n("wait_ready");
        }
        if ("iceeramen:itachi_night_of_tragedy".equals(missionId)) {
            return isComplete(root, "iceeramen:itachi_mangekyo_awakening")
                    && JutsuTreeSystem.isRequirementNodeUnlocked(player, "itachi_ms");
        }
        // Sasuke missions unlock in a chain: each needs the previous one complete
        if ("iceeramen:sasuke_chidori_training".equals(missionId)) return true;
        // From here on the checks add up. Reaching a later mission id means every earlier Sasuke
        // mission is complete and every earlier jutsu node is unlocked. An id that matches none of
        // the branches ends false at the last return.
        if (!isComplete(root, "iceeramen:sasuke_chidori_training")
                || !JutsuTreeSystem.isRequirementNodeUnlocked(player, "sasuke_uchiha_chidori"))
            return false;
        if ("iceeramen:sasuke_orochimaru_invitation".equals(missionId)) return true;
        if (!isComplete(root, "iceeramen:sasuke_orochimaru_invitation")) return false;
        if ("iceeramen:sasuke_chidori_current_mastery".equals(missionId)) return true;
        if (!isComplete(root, "iceeramen:sasuke_chidori_current_mastery")
                || !JutsuTreeSystem.isRequirementNodeUnlocked(player,
                        "sasuke_uchiha_chidori_current"))
            return false;
        if ("iceeramen:sasuke_severing_bonds".equals(missionId)) return true;
        if (!isComplete(root, "iceeramen:sasuke_severing_bonds")
                || !JutsuTreeSystem.isRequirementNodeUnlocked(player,
                        "sasuke_uchiha_chidori_spear"))
            return false;
        if ("iceeramen:sasuke_surpassing_the_serpent".equals(missionId)) return true;
        if (!isComplete(root, "iceeramen:sasuke_surpassing_the_serpent")
                || !JutsuTreeSystem.isRequirementNodeUnlocked(player, "sasuke_uchiha_kirin"))
            return false;
        if ("iceeramen:sasuke_hunt_for_itachi".equals(missionId)) return true;
        return "iceeramen:sasuke_fated_brothers".equals(missionId)
                && isComplete(root, "iceeramen:sasuke_hunt_for_itachi");
    }

    /**
     * Reads the raw saved path id without the fallback and re-save done by selectedPathId.
     */
    private static boolean missionBelongsToSelectedPath(CompoundNBT root, String missionId) {
        ClanMissionPathDefinition path = ClanMissionPathRegistry.pathForMission(missionId);
        return path != null && path.getId().equals(root.func_74779_i("selected_path_id"));
    }

    /**
     * Keeps the saved path while it is registered and still available. It is also kept when
     * neither path is available, so a player who loses both unlocks keeps their old choice.
     * Otherwise the fallback is saved, but only when it differs, so repeated calls do not rewrite
     * the data.
     */
    private static String selectedPathId(ServerPlayerEntity player, CompoundNBT root) {
        String selected = root.func_74779_i("selected_path_id");
        boolean uchiha = player != null
                && ShinobiUnlockService.hasUnlock(player, "iceeramen:uchiha");
        boolean anyAvailable = isAvailablePath(player, "iceeramen:sasuke_uchiha",
                uchiha)
                || isAvailablePath(player, "iceeramen:itachi_uchiha", uchiha);
        if (ClanMissionPathRegistry.get(selected) != null
                && (isAvailablePath(player, selected, uchiha) || !anyAvailable))
            return selected;
        String fallback = defaultPathId(player, root);
        if (!fallback.equals(selected)) {
            root.func_74778_a("selected_path_id", fallback);
            savePlayerRoot(player, root);
        }
        return fallback;
    }

    /**
     * When exactly one path is available, that one is chosen. When both or neither are, saved
     * mission entries decide. Itachi wins only if some Itachi mission entry exists and no Sasuke
     * entry does. For example, with both paths unlocked and only a shackling stakes entry saved,
     * the result is Itachi. Every other case falls to Sasuke.
     */
    private static String defaultPathId(ServerPlayerEntity player, CompoundNBT root) {
        boolean sasuke = isAvailablePath(player, "iceeramen:sasuke_uchiha");
        boolean itachi = isAvailablePath(player, "iceeramen:itachi_uchiha");
        if (itachi && !sasuke) return "iceeramen:itachi_uchiha";
        if (sasuke && !itachi) return "iceeramen:sasuke_uchiha";
        CompoundNBT missions = root.func_74775_l("missions");
        boolean itachiProgress = missions.func_150297_b("iceeramen:itachi_shackling_stakes_mission",
                10)
                || missions.func_150297_b("iceeramen:itachi_mangekyo_awakening", 10)
                || missions.func_150297_b("iceeramen:itachi_night_of_tragedy", 10);
        boolean sasukeProgress = false;
        for (String id : SASUKE_MISSION_ORDER) sasukeProgress |= missions.func_150297_b(id, 10);
        return itachiProgress && !sasukeProgress ? "iceeramen:itachi_uchiha"
                : "iceeramen:sasuke_uchiha";
    }

    private static boolean isComplete(CompoundNBT root, String id) {
        return "complete".equals(mission(root, id).func_74779_i("state"));
    }

    // Tag type ids: 8 = string, 10 = compound, 99 = any number
    private static CompoundNBT playerRoot(ServerPlayerEntity player) {
        CompoundNBT build = ShinobiBuildSystem.getData(player);
        if (build.func_74764_b("clan_missions") && !build.func_150297_b("clan_missions", 10))
            throw new IllegalStateException(
                    "Saved clan mission state must be a compound tag.");
        CompoundNBT root = build.func_150297_b("clan_missions", 10)
                ? build.func_74775_l("clan_missions")
                : new CompoundNBT();
        // Type 99 accepts any numeric tag, so a version saved as a byte or a short still reads.
        int version = root.func_150297_b("version", 99) ? root.func_74762_e("version") : 0;
        if (version < 0 || version > 2)
            throw new IllegalStateException("Saved clan mission schema " + version
                    + " is newer than supported schema " + 2 + ".");
        boolean changed = false;
        if (version < 2) {
            root.func_74768_a("version", 2);
            changed = true;
        }
        if (!root.func_74764_b("tracked_clan_mission_id")) {
            root.func_74778_a("tracked_clan_mission_id", "");
            changed = true;
        } else if (!root.func_150297_b("tracked_clan_mission_id", 8))
            throw new IllegalStateException(
                    "Tracked clan mission id must be a string.");
        if (!root.func_74764_b("progress_revision")) {
            root.func_74772_a("progress_revision", 0L);
            // progress_revision must be numeric and non-negative. bumpRevision also clamps, but a
            // negative saved value throws here first.
            changed = true;
        } else if (!root.func_150297_b("progress_revision", 99)
                || root.func_74763_f("progress_revision") < 0L)
            throw new IllegalStateException(
                    "Clan mission progress revision must be non-negative.");
        if (!root.func_74764_b("missions")) {
            root.func_218657_a("missions", new CompoundNBT());
            changed = true;
        } else if (!root.func_150297_b("missions", 10))
            throw new IllegalStateException(
                    "Clan mission entries must be a compound tag.");
        if (!root.func_74764_b("selected_path_id")) {
            root.func_74778_a("selected_path_id", defaultPathId(player, root));
            changed = true;
        } else {
            if (!root.func_150297_b("selected_path_id", 8))
                throw new IllegalStateException(
                        "Selected clan mission path id must be a string.");
            // A string naming an unregistered path throws rather than being reset to the default.
            if (ClanMissionPathRegistry.get(
                    root.func_74779_i("selected_path_id")) == null)
                throw new IllegalStateException("Unknown saved clan mission path id "
                        + root.func_74779_i("selected_path_id") + ".");
        }
        // The compound is written back only when a default was filled in or no clan_missions tag
        // existed yet. A fresh compound from a missing tag is not attached to build until this
        // put.
        if (changed || !build.func_74764_b("clan_missions")) build.func_218657_a("clan_missions", root);
        return root;
    }

    private static void savePlayerRoot(ServerPlayerEntity player, CompoundNBT root) {
        ShinobiBuildSystem.getData(player).func_218657_a("clan_missions", root);
    }

    /**
     * A missing entry gives a new empty compound that is not stored in root. Edits to it are kept
     * only through putMission. An empty compound reads its state as "", so it is neither active
     * nor complete.
     */
    private static CompoundNBT mission(CompoundNBT root, String id) {
        CompoundNBT missions = root.func_74775_l("missions");
        if (missions.func_74764_b(id) && !missions.func_150297_b(id, 10))
            throw new IllegalStateException("Saved clan mission " + id
                    + " must be a compound tag.");
        return missions.func_150297_b(id, 10) ? missions.func_74775_l(id) : new CompoundNBT();
    }

    private static void putMission(CompoundNBT root, String id, CompoundNBT saved) {
        CompoundNBT missions = root.func_74775_l("missions");
        missions.func_218657_a(id, saved);
        // The missions compound is put back into root because getCompound returns a detached empty
        // compound when the key is missing.
        root.func_218657_a("missions", missions);
    }

    // Wraps back to 1 instead of overflowing
    private static long bumpRevision(CompoundNBT root) {
        // Clamps a negative revision to 0, so the result is always at least 1. For example, 0
        // becomes 1 and 41 becomes 42.
        long current = Math.max(0L, root.func_74763_f("progress_revision"));
        long next = current == Long.MAX_VALUE ? 1L : current + 1L;
        root.func_74772_a("progress_revision", next);
        return next;
    }

    private static void requestSnapshot(ServerPlayerEntity player, String reason) {
        // The chunk source update runs only for a non-null player without field_70128_L set. The
        // scheduler request below is made in every case, including a null player.
        if (player != null && !player.field_70128_L) {
            player.func_71121_q().func_72863_F().func_217221_a(player);
        }
        IceeMenuSnapshotScheduler.request(player, false, reason);
    }

    private static void requestCoalescedSnapshotWithTrackingRefresh(ServerPlayerEntity player,
            String reason) {
        IceeMenuSnapshotScheduler.requestWithPlayerTrackingRefresh(player, reason);
    }

}
