package net.mcreator.iceeramen.systems.clanmissions;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.ClanMissionDialogueRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class ClanMissionSystem {

	/**
	 * Only pageIndex changes after creation, and it starts at page 0. The player, source NPC,
	 * dimension, dialogue and expiry tick are fixed for the session.
	 */
	private static final class DialogueSession {
		private final UUID playerId;
		private final UUID sourceId;
		private final String dimensionId;
		private final String dialogueId;
		private final long expiresAtTick;
		private int pageIndex;

		private DialogueSession(UUID playerId, UUID sourceId, String dimensionId,
				String dialogueId, long expiresAtTick) {
			this.playerId = playerId;
			this.sourceId = sourceId;
			this.dimensionId = dimensionId;
			this.dialogueId = dialogueId;
			this.expiresAtTick = expiresAtTick;
			this.pageIndex = 0;
		}
	}

	/**
	 * Only a roll that has resolved and succeeded grants the proof and completes the mission.
	 * Unresolved or failed rolls leave state untouched.
	 */
	private static void reconcileSurpassingSerpentRoll(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		// Mission world data is always read from the overworld, whatever dimension the player is
		// in.
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) {
			return;
		}
		ClanMissionWorldData.SurpassingSerpentAttempt attempt =
			ClanMissionWorldData.get(overworld).getSurpassingSerpentAttempt(player.func_110124_au());
		if (attempt == null || !attempt.isRollResolved() || !attempt.didRollSucceed()) {
			return;
		}

		awardSurpassingSerpentProof(player);
		completeSurpassingSerpent(player, true);
	}

	private static boolean isValidDialogueSession(ServerPlayerEntity player,
			@Nullable DialogueSession session, String choiceId, int reportedPageIndex) {
		if (!isDialogueSessionContextValid(player, session)) {
			return false;
		}
		ClanMissionDialogueRegistry.DialogueDefinition definition =
			ClanMissionDialogueRegistry.get(session.dialogueId);
		if (definition == null || !definition.hasChoice(choiceId)) {
			return false;
		}
		// A choice is accepted only on the last page. With 3 pages, finalPageIndex is 2, and both
		// the reported page and the server-tracked page must equal 2.
		int finalPageIndex = definition.getPageCount() - 1;
		// A negative reported page is tolerated only for a single-page dialogue, where it is
		// treated as page 0.
		if (reportedPageIndex < 0) {
			if (definition.getPageCount() != 1) {
				return false;
			}
			reportedPageIndex = 0;
		}
		if (reportedPageIndex != finalPageIndex
				|| session.pageIndex != finalPageIndex) {
			return false;
		}
		// hasChoice checks the whole dialogue. This check further requires the choice to belong to
		// the final page.
		return definition.getChoicesForPage(reportedPageIndex).stream()
			.anyMatch(choice -> choice.getId().equals(choiceId));
	}

	private static boolean isDialogueSessionContextValid(ServerPlayerEntity player,
			@Nullable DialogueSession session) {
		// The session is still valid on the tick equal to expiresAtTick and expires only after it.
		if (player == null || session == null
				|| !player.func_110124_au().equals(session.playerId)
				|| player.func_71121_q().func_82737_E() > session.expiresAtTick) {
			return false;
		}
		if (!session.dimensionId.equals(player.field_70170_p.func_234923_W_().func_240901_a_().toString())) {
			return false;
		}
		ClanMissionDialogueRegistry.DialogueDefinition definition =
			ClanMissionDialogueRegistry.get(session.dialogueId);
		// The stored page must lie in [0, pageCount). This guards later page lookups against a
		// definition whose page count has changed.
		if (definition == null || session.pageIndex < 0
				|| session.pageIndex >= definition.getPageCount()) {
			return false;
		}
		// The source is looked up by UUID in the player's current world. It must still be a living
		// ShinobiNpc custom entity within the per-dialogue range.
		Entity source = player.func_71121_q().func_217461_a(session.sourceId);
		if (!(source instanceof ShinobiNpcEntity.CustomEntity) || !source.func_70089_S()
				|| player.func_70068_e(source) > dialogueSessionDistanceSq(session.dialogueId)) {
			return false;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) source;
		// Each dialogue id has its own actor and stage check. Any id not handled below is
		// rejected.
		if ("iceeramen:sasuke_orochimaru_invitation".equals(session.dialogueId)) {
			return isCurrentContactActor(player, npc);
		}
		if ("iceeramen:sasuke_orochimaru_sound_base".equals(session.dialogueId)) {
			return isBaseOrochimaru(npc);
		}
		if ("iceeramen:sasuke_surpassing_serpent_dialogue".equals(session.dialogueId)) {
			return isCurrentSurpassingSerpentActor(player, npc)
				&& isSurpassingSerpentAwaitingDialogue(player);
		}
		if ("iceeramen:sasuke_deidara_encounter_dialogue".equals(session.dialogueId)) {
			return isHuntDeidaraContact(npc) && isCurrentHuntActor(player, npc)
				&& isHuntAtStage(player, "deidara_contact");
		}
		if ("iceeramen:itachi_fugaku_briefing_dialogue".equals(session.dialogueId)) {
			return isItachiFugaku(npc)
				&& isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "fugaku_briefing");
		}
		if ("iceeramen:itachi_hokage_briefing_dialogue".equals(session.dialogueId)) {
			return isItachiHiruzen(npc)
				&& isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "hokage_briefing");
		}
		if ("iceeramen:itachi_hiruzen_crisis_briefing_dialogue".equals(session.dialogueId)) {
			return isItachiHiruzen(npc)
				&& isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "hiruzen_crisis_briefing");
		}
		if ("iceeramen:itachi_danzo_ultimatum_dialogue".equals(session.dialogueId)) {
			return isItachiDanzo(npc) && isCurrentItachiDanzoActor(player, npc)
				&& isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "danzo_ultimatum");
		}
		if ("iceeramen:itachi_shisui_report_dialogue".equals(session.dialogueId)) {
			ClanMissionWorldData.ItachiShisuiAttempt attempt =
				currentItachiShisuiAttempt(player, npc);
			return attempt != null && attempt.getRole() == 1
				&& attempt.getPhase() == 0
				&& isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "shisui_report");
		}
		if ("iceeramen:itachi_shisui_last_will_dialogue".equals(session.dialogueId)) {
			ClanMissionWorldData.ItachiShisuiAttempt attempt =
				currentItachiShisuiAttempt(player, npc);
			return attempt != null && attempt.getRole() == 2
				&& attempt.getPhase() == 0
				&& isActiveAtStage(player, "iceeramen:itachi_mangekyo_awakening", "shisui_cliff");
		}
		if ("iceeramen:sasuke_itachi_confrontation_dialogue".equals(session.dialogueId)) {
			return isHuntItachiContact(npc) && isCurrentHuntActor(player, npc)
				&& isHuntAtStage(player, "itachi_reveal");
		}
		return false;
	}

	/**
	 * Returns a squared distance to compare against distanceSq. 24 blocks gives 576 and 32 gives
	 * 1024. The default of 64.0 is 8 blocks squared, not 64 blocks.
	 */
	private static double dialogueSessionDistanceSq(String dialogueId) {
		if ("iceeramen:sasuke_orochimaru_invitation".equals(dialogueId)) {
			return 24.0 * 24.0;
		}
		if ("iceeramen:itachi_shisui_last_will_dialogue".equals(dialogueId)) {
			return 32.0 * 32.0;
		}
		return 64.0;
	}

	public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
		CompoundNBT state = playerRoot(player);
		CompoundNBT snapshot = new CompoundNBT();
		String selectedPathId = selectedPathId(player, state);
		ClanMissionPathDefinition selectedPath = ClanMissionPathRegistry.require(selectedPathId);
		boolean eligible = isPathEligible(player, selectedPathId);
		String selectedMissionId = activeMissionId(state, selectedPath);
		// An active mission takes precedence. The path counts as complete only when nothing in it
		// is active and every mission is complete.
		boolean pathComplete = selectedMissionId.isEmpty() && isPathComplete(state, selectedPath);
		// The first unfinished mission is offered only to eligible players. Ineligible players get
		// the locked text instead.
		if (selectedMissionId.isEmpty() && eligible && !pathComplete) {
			selectedMissionId = firstUnfinishedMissionId(state, selectedPath);
		}

		// Itachi's next mission stays hidden until the previous one flags it as ready.
		boolean itachiWaiting = "iceeramen:itachi_uchiha".equals(selectedPathId)
			&& isComplete(state, "iceeramen:itachi_shackling_stakes_mission")
			&& !mission(state, "iceeramen:itachi_shackling_stakes_mission").func_74767_n("wait_ready")
			&& "iceeramen:itachi_mangekyo_awakening".equals(selectedMissionId);
		if (itachiWaiting) {
			selectedMissionId = "";
		}

		String rawTrackedMissionId = state.func_74779_i("tracked_clan_mission_id");
		// A stored tracked id is shown only when it is the selected mission and still active.
		// Otherwise the snapshot and tracker treat nothing as tracked.
		String visibleTrackedMissionId = !selectedMissionId.isEmpty()
			&& selectedMissionId.equals(rawTrackedMissionId)
			&& "active".equals(mission(state, selectedMissionId).func_74779_i("state"))
				? selectedMissionId
				: "";

		snapshot.func_74768_a("version", 4);
		snapshot.func_74778_a("path_id", selectedPathId);
		// Both keys carry the same path id.
		snapshot.func_74778_a("selected_path_id", selectedPathId);
		snapshot.func_74778_a("path_title", selectedPath.getTitle());
		snapshot.func_74778_a("path_tier", selectedPath.getTrackerTier());

		ListNBT availablePaths = new ListNBT();
		for (ClanMissionPathDefinition path : ClanMissionPathRegistry.all()) {
			if (!isAvailablePath(player, path.getId())) {
				continue;
			}
			CompoundNBT available = new CompoundNBT();
			available.func_74778_a("id", path.getId());
			available.func_74778_a("title", path.getTitle());
			available.func_74778_a("tier", path.getTrackerTier());
			available.func_74757_a("selected", path.getId().equals(selectedPathId));
			availablePaths.add(available);
		}
		snapshot.func_218657_a("available_paths", availablePaths);

		snapshot.func_74757_a("eligible", eligible);
		snapshot.func_74778_a("lock_reason", eligibilityFailure(player, selectedPathId));
		snapshot.func_74778_a("tracked_mission_id", visibleTrackedMissionId);
		// A missing key reads as 0, and negative stored values are clamped to 0.
		snapshot.func_74772_a("progress_revision",
			Math.max(0L, state.func_74763_f("progress_revision")));
		snapshot.func_74757_a("path_complete", pathComplete);

		ListNBT entries = new ListNBT();
		// The snapshot lists at most one mission entry, the selected one.
		if (!selectedMissionId.isEmpty()) {
			entries.add(createEntry(player, state, selectedMissionId,
				missionOrder(selectedMissionId)));
		}
		snapshot.func_218657_a("entries", entries);
		snapshot.func_74778_a("empty_state_text", selectedMissionId.isEmpty()
			? (pathComplete ? selectedPath.getCompleteText()
				: itachiWaiting ? "Shisui is investigating. Continue your training while you wait."
					: emptyStateTextForLockedPath(player, selectedPath))
			: "");
		snapshot.func_218657_a("tracker",
			createTracker(player, state, visibleTrackedMissionId, selectedPath));
		return snapshot;
	}

	/**
	 * Returns the first active mission in path order, or "" if none is active.
	 */
	private static String activeMissionId(CompoundNBT root, ClanMissionPathDefinition path) {
		for (ClanMissionPathDefinition.MissionDefinition definition : path.getMissions()) {
			String id = definition.getId();
			if ("active".equals(mission(root, id).func_74779_i("state"))) {
				return id;
			}
		}
		return "";
	}

	/**
	 * Returns "" when every mission on the path is complete.
	 */
	private static String firstUnfinishedMissionId(CompoundNBT root, ClanMissionPathDefinition path) {
		for (ClanMissionPathDefinition.MissionDefinition definition : path.getMissions()) {
			String id = definition.getId();
			if (!isComplete(root, id)) {
				return id;
			}
		}
		return "";
	}

	private static boolean isPathComplete(CompoundNBT root, ClanMissionPathDefinition path) {
		for (ClanMissionPathDefinition.MissionDefinition definition : path.getMissions()) {
			String id = definition.getId();
			if (!isComplete(root, id)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Throws for ids absent from the registry. Callers pass ids taken from path definitions.
	 */
	private static int missionOrder(String id) {
		ClanMissionPathDefinition.MissionDefinition mission = ClanMissionPathRegistry.mission(id);
		if (mission == null) {
			throw new IllegalArgumentException("Unknown clan mission id: " + id + ".");
		}
		return mission.getOrder();
	}

	private static String emptyStateTextForLockedPath(ServerPlayerEntity player, ClanMissionPathDefinition path) {
		String failure = eligibilityFailure(player, path.getId());
		return failure.isEmpty() ? path.getLockedText() : failure;
	}

	private static CompoundNBT createEntry(ServerPlayerEntity player, CompoundNBT root, String id, int order) {
		CompoundNBT saved = mission(root, id);
		String state = saved.func_74779_i("state");
		boolean missionEligible = hasMissionRequirements(player, id);
		boolean complete = "complete".equals(state);
		boolean active = "active".equals(state);
		// Only these three ids can ever show AVAILABLE. Any other mission that has never started
		// stays LOCKED until something else sets its state.
		boolean available = missionEligible && state.isEmpty()
			&& ("iceeramen:sasuke_chidori_training".equals(id)
				|| "iceeramen:sasuke_orochimaru_invitation".equals(id)
				|| "iceeramen:itachi_shackling_stakes_mission".equals(id));

		CompoundNBT entry = new CompoundNBT();
		entry.func_74778_a("id", id);
		entry.func_74768_a("order", order);
		entry.func_74778_a("title", missionTitle(id));
		entry.func_74778_a("description", missionDescription(id, saved));
		// Status precedence is: complete, then active (PAUSED if requirements are now missing),
		// then available, then locked.
		entry.func_74778_a("status", complete ? "COMPLETE" : active ? (missionEligible ? "ACTIVE" : "PAUSED") : available ? "AVAILABLE" : "LOCKED");
		entry.func_74778_a("prerequisites", missionPrerequisites(id));
		entry.func_74778_a("reward", missionReward(id));
		JutsuRequirement rewardRequirement = missionRewardRequirement(id);
		entry.func_74757_a("placeholder", rewardRequirement != null && rewardRequirement.isPlaceholder());
		entry.func_74778_a("reward_status", entry.func_74767_n("placeholder") ? "Not yet castable" : "");
		int progress = missionProgress(player, id, saved, complete);
		int target = missionTarget(id);
		entry.func_74768_a("progress", progress);
		entry.func_74768_a("target", target);
		entry.func_74772_a("progress_revision",
			Math.max(0L, root.func_74763_f("progress_revision")));
		entry.func_74757_a("can_accept", available && !"iceeramen:sasuke_chidori_current_mastery".equals(id));
		// can_track and can_untrack never both hold. A paused mission cannot be tracked but can
		// still be untracked.
		entry.func_74757_a("can_track", active && missionEligible
			&& !id.equals(root.func_74779_i("tracked_clan_mission_id")));
		entry.func_74757_a("can_untrack", active && id.equals(root.func_74779_i("tracked_clan_mission_id")));
		appendRetryMetadata(player, id, entry);
		return entry;
	}

	/**
	 * For completed missions this returns the value of missionTarget, so the bar shows full.
	 * Chidori mastery is the exception and always reports the stored kill count clamped to
	 * 0..1000.
	 */
	private static int missionProgress(ServerPlayerEntity player, String id, CompoundNBT saved, boolean complete) {
		if ("iceeramen:sasuke_chidori_current_mastery".equals(id)) {
			return MathHelper.func_76125_a(saved.func_74762_e("prisoner_kills"), 0, 1000);
		}
		if ("iceeramen:sasuke_severing_bonds".equals(id)) {
			return complete ? 3 : severingBondsProgress(player);
		}
		if ("iceeramen:sasuke_surpassing_the_serpent".equals(id)) {
			if (complete) {
				return 2;
			}
			String stage = saved.func_74779_i("stage");
			// Stages "transition" and "phase_two" count as the first of two steps. Any other stage
			// counts as 0.
			return "transition".equals(stage) || "phase_two".equals(stage) ? 1 : 0;
		}
		if ("iceeramen:sasuke_hunt_for_itachi".equals(id)) {
			return complete ? 1 : 0;
		}
		if ("iceeramen:sasuke_fated_brothers".equals(id)) {
			return complete ? 1 : 0;
		}
		if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) {
			return complete ? 3 : itachiAnbuProgress(player);
		}
		if ("iceeramen:itachi_mangekyo_awakening".equals(id)) {
			return complete ? 1 : 0;
		}
		if ("iceeramen:itachi_night_of_tragedy".equals(id)) {
			return complete ? 50 : itachiNightProgress(saved);
		}
		return complete ? 1 : 0;
	}

	/**
	 * These targets must agree with missionProgress and with the inline target table in
	 * createTracker.
	 */
	private static int missionTarget(String id) {
		if ("iceeramen:sasuke_chidori_current_mastery".equals(id)) {
			return 1000;
		}
		if ("iceeramen:sasuke_severing_bonds".equals(id)) {
			return 3;
		}
		if ("iceeramen:sasuke_surpassing_the_serpent".equals(id)) {
			return 2;
		}
		if ("iceeramen:itachi_shackling_stakes_mission".equals(id)) {
			return 3;
		}
		if ("iceeramen:itachi_night_of_tragedy".equals(id)) {
			return 50;
		}
		return 1;
	}

	/**
	 * Returns 0 when there is no attempt. Otherwise the stored progress is clamped to 0..3.
	 */
	private static int severingBondsProgress(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			return 0;
		}
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) {
			return 0;
		}
		ClanMissionWorldData.SeveringBondsAttempt attempt =
			ClanMissionWorldData.get(overworld).getSeveringBondsAttempt(player.func_110124_au());
		return attempt == null ? 0 : MathHelper.func_76125_a(attempt.getProgress(), 0, 3);
	}

	private static int itachiAnbuProgress(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			return 0;
		}
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null) {
			return 0;
		}
		ClanMissionWorldData.ItachiAnbuAttempt attempt =
			ClanMissionWorldData.get(overworld).getItachiAnbuAttempt(player.func_110124_au());
		return attempt == null ? 0 : MathHelper.func_76125_a(attempt.getProgress(), 0, 3);
	}

	private static int itachiNightProgress(CompoundNBT saved) {
		if (saved == null) {
			return 0;
		}
		// One bit per defeated target, limited to the lowest 50 bits.
		long mask = saved.func_74763_f("defeated_mask") & 0x3FFFFFFFFFFFFL;
		// For example, a mask with bits 0, 1 and 3 set counts 3 of 50 targets. Bits above 49 are
		// dropped by the mask before counting.
		return MathHelper.func_76125_a(Long.bitCount(mask), 0, 50);
	}

	private static CompoundNBT createTracker(ServerPlayerEntity player, CompoundNBT root,
			String visibleTrackedMissionId, ClanMissionPathDefinition path) {
		CompoundNBT tracker = new CompoundNBT();
		String trackedId = visibleTrackedMissionId;
		// An unknown id yields an empty compound, whose state reads as "", so the tracker is
		// inactive.
		CompoundNBT saved = isKnownMission(trackedId)
			? mission(root, trackedId) : new CompoundNBT();
		boolean active = isKnownMission(trackedId)
			&& "active".equals(saved.func_74779_i("state"));
		boolean missionEligible = active && hasMissionRequirements(player, trackedId);
		tracker.func_74757_a("active", active);
		// Retry fields are written before the active check, so an inactive tracker still carries
		// them.
		appendRetryMetadata(player, trackedId, tracker);
		if (!active) {
			return tracker;
		}

		tracker.func_74778_a("category_label", "CLAN MISSION");
		tracker.func_74778_a("id", trackedId);
		tracker.func_74778_a("title", missionTitle(trackedId));
		tracker.func_74778_a("tier", path.getTrackerTier());
		tracker.func_74778_a("stage_label", trackerStage(trackedId, saved));
		tracker.func_74778_a("description", missionDescription(trackedId, saved));
		// The tracker is only built for active missions, so complete is passed as false. Missions
		// not listed here, such as the Mangekyo one, show progress 0.
		int progress = "iceeramen:sasuke_chidori_current_mastery".equals(trackedId)
			? MathHelper.func_76125_a(saved.func_74762_e("prisoner_kills"), 0, 1000)
			: "iceeramen:sasuke_severing_bonds".equals(trackedId)
				? severingBondsProgress(player)
				: "iceeramen:sasuke_surpassing_the_serpent".equals(trackedId)
					? missionProgress(player, trackedId, saved, false)
					: "iceeramen:sasuke_hunt_for_itachi".equals(trackedId)
						? missionProgress(player, trackedId, saved, false)
						: "iceeramen:sasuke_fated_brothers".equals(trackedId)
							? missionProgress(player, trackedId, saved, false)
					: "iceeramen:itachi_shackling_stakes_mission".equals(trackedId)
				? itachiAnbuProgress(player)
				: "iceeramen:itachi_night_of_tragedy".equals(trackedId)
					? itachiNightProgress(saved) : 0;
		// This target table must match missionTarget for the ids it lists. Every other id gets 0
		// here rather than 1, so the progress text below skips "progress / target" and falls
		// through to the stage-based strings.
		int target = "iceeramen:sasuke_chidori_current_mastery".equals(trackedId) ? 1000
			: "iceeramen:sasuke_severing_bonds".equals(trackedId) ? 3
			: "iceeramen:sasuke_surpassing_the_serpent".equals(trackedId) ? 2
			: "iceeramen:sasuke_hunt_for_itachi".equals(trackedId) ? 1
			: "iceeramen:sasuke_fated_brothers".equals(trackedId) ? 1
			: "iceeramen:itachi_shackling_stakes_mission".equals(trackedId) ? 3
			: "iceeramen:itachi_night_of_tragedy".equals(trackedId) ? 50 : 0;
		tracker.func_74768_a("progress", progress);
		tracker.func_74768_a("target", target);
		String progressText = "iceeramen:sasuke_severing_bonds".equals(trackedId)
			? severingBondsProgressText(player, progress)
			: "iceeramen:sasuke_surpassing_the_serpent".equals(trackedId)
				? surpassingSerpentProgressText(saved)
				: "iceeramen:sasuke_hunt_for_itachi".equals(trackedId)
					? huntForItachiProgressText(saved)
					: "iceeramen:sasuke_fated_brothers".equals(trackedId)
						? fatedBrothersProgressText(player, saved)
					: "iceeramen:itachi_shackling_stakes_mission".equals(trackedId)
				? itachiAnbuProgressText(player, saved, progress)
				: "iceeramen:itachi_mangekyo_awakening".equals(trackedId)
					? "Witness Shisui's final choice"
					: "iceeramen:itachi_night_of_tragedy".equals(trackedId)
						? itachiNightProgressText(saved, progress)
						: target > 0 ? progress + " / " + target
							: "iceeramen:sasuke_chidori_training".equals(trackedId) ? "Training pass pending"
								: "contact".equals(saved.func_74779_i("stage")) ? "Orochimaru has arrived"
									: "travel".equals(saved.func_74779_i("stage")) ? "Travel to the Sound Base"
										: "Wait for Orochimaru to contact you.";
		tracker.func_74778_a("progress_text", progressText);
		tracker.func_74778_a("ready_text", "");
		// This warning is shown only when the tracked mission is active but its path requirements
		// are no longer met.
		tracker.func_74778_a("warning_text", missionEligible
			? "" : path.getTitle() + " path requirements are missing. Progress is paused.");
		tracker.func_74778_a("accent", "gold");
		tracker.func_74757_a("complete_ready", false);
		tracker.func_74757_a("auto_ready", false);
		addNavigation(player, tracker, trackedId, saved, missionEligible);
		return tracker;
	}

	private static void appendRetryMetadata(ServerPlayerEntity player, String missionId, CompoundNBT target) {
		long deadline = clanBossRetryDeadline(player, missionId);
		// Only a positive deadline marks a retry as active. Otherwise the tick is written as 0 and
		// the label as empty.
		boolean active = deadline > 0L;
		target.func_74757_a("retry_active", active);
		target.func_74772_a("retry_deadline_tick", active ? deadline : 0L);
		target.func_74778_a("retry_label", active ? clanBossRetryLabel(missionId) : "");
	}

}
