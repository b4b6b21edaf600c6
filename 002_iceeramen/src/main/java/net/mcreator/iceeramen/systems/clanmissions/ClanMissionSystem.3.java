package net.mcreator.iceeramen.systems.clanmissions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.ClanMissionDialogueRegistry;
import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Dialogue sessions live only in this in-memory map, keyed by token. They are not saved and do not
 * survive a server restart.
 */
public final class ClanMissionSystem {
	private static final Map<UUID, DialogueSession> DIALOGUE_SESSIONS = new HashMap<UUID, DialogueSession>();

	/**
	 * pageIndex starts at 0 and is the only mutable field. It is changed only by
	 * handleDialoguePageAdvance.
	 */
	private static final class DialogueSession {
		private final UUID playerId;
		private final UUID sourceId;
		private final String dimensionId;
		private final String dialogueId;
		private final long expiresAtTick;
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

	/**
	 * This operator command only works while the night mission is active at uchiha_district. It
	 * resets the attempt, tracks the mission, and pushes progress to the client.
	 */
	public static boolean forceItachiNightRetryForCommand(ServerPlayerEntity player) {
		if (player == null || !isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "uchiha_district"))
			return false;
		resetItachiNightAttempt(player);
		CompoundNBT root = playerRoot(player);
		root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_night_of_tragedy");
		bumpRevision(root);
		savePlayerRoot(player, root);
		ClanMissionNetwork.sendProgress(player, createSnapshot(player));
		requestSnapshot(player, "Night of Tragedy operator retry");
		return true;
	}

	public static boolean forceItachiShisuiWaitReadyForCommand(ServerPlayerEntity player) {
		if (player == null || !isPathEligible(player, "iceeramen:itachi_uchiha"))
			return false;
		CompoundNBT root = playerRoot(player);
		CompoundNBT first = mission(root, "iceeramen:itachi_shackling_stakes_mission");
		if (!"complete".equals(first.func_74779_i("state")) || first.func_74767_n("wait_ready"))
			return false;
		first.func_74757_a("wait_started", true);
		first.func_74778_a("stage", "wait_for_shisui");
		// Elapsed time is set to 143999 rather than marking wait_ready directly. tickItachiWait
		// then decides whether the wait finishes, and the result is read back from the mission
		// afterwards.
		first.func_74772_a("wait_elapsed_ticks", Math.max(0L, 143999L));
		putMission(root, "iceeramen:itachi_shackling_stakes_mission", first);
		tickItachiWait(player, root);
		boolean ready = mission(root, "iceeramen:itachi_shackling_stakes_mission").func_74767_n("wait_ready");
		if (ready)
			ClanMissionNetwork.sendProgress(player, createSnapshot(player));
		return ready;
	}

	public static boolean forceOrochimaruInvitationWaitReadyForCommand(ServerPlayerEntity player) {
		if (player == null || !hasMissionRequirements(player, "iceeramen:sasuke_orochimaru_invitation"))
			return false;
		CompoundNBT root = playerRoot(player);
		CompoundNBT invitation = mission(root, "iceeramen:sasuke_orochimaru_invitation");
		if (!"active".equals(invitation.func_74779_i("state"))
				|| !"waiting".equals(invitation.func_74779_i("stage")))
			return false;
		long target = invitationWaitTarget(player, invitation);
		// This is one tick short of the target, so the next tick performs the contact transition.
		// With a target of 0, max keeps the elapsed time from going to -1.
		invitation.func_74772_a("wait_elapsed_ticks", Math.max(0L, target - 1L));
		putMission(root, "iceeramen:sasuke_orochimaru_invitation", invitation);
		// The root is saved before the tick, so the shortened wait persists even if the tick does
		// not reach contact.
		savePlayerRoot(player, root);
		tickOrochimaruInvitation(player, root);
		boolean contacted =
				"contact".equals(mission(root, "iceeramen:sasuke_orochimaru_invitation").func_74779_i("stage"));
		if (contacted)
			ClanMissionNetwork.sendProgress(player, createSnapshot(player));
		return contacted;
	}

	private static boolean acceptMission(ServerPlayerEntity player, CompoundNBT root, String missionId) {
		if (!hasMissionRequirements(player, missionId) || !missionBelongsToSelectedPath(root, missionId))
			return false;
		CompoundNBT target = mission(root, missionId);
		// A mission can only be accepted while it has no state, so accepting it a second time
		// returns false.
		if (!target.func_74779_i("state").isEmpty())
			return false;
		if ("iceeramen:sasuke_chidori_training".equals(missionId)) {
			target.func_74778_a("state", "active");
			target.func_74778_a("stage", "training");
		} else if ("iceeramen:sasuke_orochimaru_invitation".equals(missionId)) {
			if (!hasMissionRequirements(player, "iceeramen:sasuke_orochimaru_invitation"))
				return false;
			target.func_74778_a("state", "active");
			target.func_74778_a("stage", "waiting");
			// Tag type 99 matches any numeric tag. An existing target or elapsed time is kept
			// rather than resampled or reset.
			if (!target.func_150297_b("wait_target_ticks", 99))
				target.func_74772_a("wait_target_ticks",
						sampleInvitationWaitTicks(player.func_70681_au()));
			if (!target.func_150297_b("wait_elapsed_ticks", 99))
				target.func_74772_a("wait_elapsed_ticks", 0L);
		} else if ("iceeramen:itachi_shackling_stakes_mission".equals(missionId)) {
			target.func_74778_a("state", "active");
			target.func_74778_a("stage", "fugaku_briefing");
		} else {
			return false;
		}
		putMission(root, missionId, target);
		root.func_74778_a("tracked_clan_mission_id", missionId);
		return true;
	}

	public static long sampleInvitationWaitTicks(Random random) {
		if (random == null)
			throw new IllegalArgumentException("Invitation wait sampling requires a random source.");
		int range = 360001;
		// nextInt(360001) gives 0 to 360000, so the wait is 216000 to 576000 ticks inclusive. At
		// 20 ticks per second that is 3 to 8 hours.
		return 216000L + random.nextInt(range);
	}

	/**
	 * -1 stands for "no page reported" and is passed on to validation.
	 */
	public static void handleDialogueChoice(ServerPlayerEntity player, UUID sessionId, String choiceId) {
		handleDialogueChoice(player, sessionId, choiceId, -1);
	}

	public static void handleDialogueChoice(ServerPlayerEntity player, UUID sessionId, String choiceId,
			int reportedPageIndex) {
		if (player == null || sessionId == null || choiceId == null)
			return;
		DialogueSession session = DIALOGUE_SESSIONS.get(sessionId);
		// A player who does not own the session is ignored, and the session stays open for its
		// owner.
		if (session == null || !player.func_110124_au().equals(session.playerId))
			return;
		// The session is removed before it is validated, so every choice, valid or not, uses it
		// up. A repeated or replayed choice finds no session, and the dialogue has to be opened
		// again by interacting.
		DIALOGUE_SESSIONS.remove(sessionId);
		if (!isValidDialogueSession(player, session, choiceId, reportedPageIndex))
			return;
		CompoundNBT root = playerRoot(player);
		if ("iceeramen:itachi_fugaku_briefing_dialogue".equals(session.dialogueId)) {
			if ("meet_hokage".equals(choiceId)
					&& isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "fugaku_briefing")) {
				setMissionStage(root, "iceeramen:itachi_shackling_stakes_mission", "hokage_briefing");
				root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_shackling_stakes_mission");
				bumpRevision(root);
				savePlayerRoot(player, root);
				requestSnapshot(player, "Itachi received the Hokage's summons");
			}
		} else if ("iceeramen:itachi_hokage_briefing_dialogue".equals(session.dialogueId)) {
			if ("accept_anbu_mission".equals(choiceId)
					&& isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "hokage_briefing")) {
				setMissionStage(root, "iceeramen:itachi_shackling_stakes_mission", "root_ambush");
				root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_shackling_stakes_mission");
				bumpRevision(root);
				savePlayerRoot(player, root);
				requestSnapshot(player, "Itachi ANBU assignment accepted");
			}
		} else if ("iceeramen:itachi_shisui_report_dialogue".equals(session.dialogueId)) {
			if ("confide_in_shisui".equals(choiceId)
					&& isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "shisui_report"))
				completeItachiShacklingMission(player, true);
		} else if ("iceeramen:itachi_shisui_last_will_dialogue".equals(session.dialogueId)) {
			// "not_yet" leaves the mission unchanged. The consumed session means Shisui must be
			// spoken to again.
			if ("not_yet".equals(choiceId))
				return;
			if ("protect_them_both".equals(choiceId)
					&& isActiveAtStage(player, "iceeramen:itachi_mangekyo_awakening", "shisui_cliff")) {
				CompoundNBT finale = mission(root, "iceeramen:itachi_mangekyo_awakening");
				finale.func_74757_a("eye_handoff_received", true);
				finale.func_74778_a("stage", "shisui_fall");
				putMission(root, "iceeramen:itachi_mangekyo_awakening", finale);
				bumpRevision(root);
				savePlayerRoot(player, root);
				beginItachiShisuiFall(player, session.sourceId);
				requestSnapshot(player, "Shisui entrusted his remaining eye");
			}
		} else if ("iceeramen:itachi_hiruzen_crisis_briefing_dialogue".equals(session.dialogueId)) {
			if ("buy_time".equals(choiceId)
					&& isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "hiruzen_crisis_briefing")) {
				CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
				night.func_74778_a("stage", "danzo_ultimatum");
				// The recorded Danzo actor is cleared on entering the ultimatum stage, so no
				// earlier actor id carries over.
				night.func_82580_o("danzo_actor_id");
				putMission(root, "iceeramen:itachi_night_of_tragedy", night);
				root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_night_of_tragedy");
				bumpRevision(root);
				savePlayerRoot(player, root);
				requestSnapshot(player, "Hiruzen's crisis briefing complete");
			}
		} else if ("iceeramen:itachi_danzo_ultimatum_dialogue".equals(session.dialogueId)) {
			if ("protect_sasuke".equals(choiceId)
					&& isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "danzo_ultimatum")
					&& isCurrentItachiDanzoActor(player,
							(ShinobiNpcEntity.CustomEntity) player.func_71121_q().func_217461_a(session.sourceId))) {
				CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
				// The actor is removed and the night roster is set up before the stage changes to
				// uchiha_district. Both operate on the same mission tag that is stored afterwards.
				removeItachiDanzoActor(player, night);
				initializeItachiNightRoster(player, night);
				night.func_74778_a("stage", "uchiha_district");
				putMission(root, "iceeramen:itachi_night_of_tragedy", night);
				root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_night_of_tragedy");
				bumpRevision(root);
				savePlayerRoot(player, root);
				requestSnapshot(player, "Danzo's ultimatum accepted");
			}
		} else if ("iceeramen:sasuke_orochimaru_invitation".equals(session.dialogueId)) {
			if (!"continue".equals(choiceId))
				return;
			CompoundNBT invitation = mission(root, "iceeramen:sasuke_orochimaru_invitation");
			if ("active".equals(invitation.func_74779_i("state"))
					&& "contact".equals(invitation.func_74779_i("stage"))) {
				invitation.func_74778_a("stage", "travel");
				// The contact actor is removed once the invitation moves on to travel.
				removeContactActor(player, invitation);
				putMission(root, "iceeramen:sasuke_orochimaru_invitation", invitation);
				root.func_74778_a("tracked_clan_mission_id", "iceeramen:sasuke_orochimaru_invitation");
				bumpRevision(root);
				savePlayerRoot(player, root);
				requestSnapshot(player, "Orochimaru invitation continued");
			}
		} else if ("iceeramen:sasuke_orochimaru_sound_base".equals(session.dialogueId)) {
			if ("not_yet".equals(choiceId))
				return;
			if (!"accept_training".equals(choiceId))
				return;
			CompoundNBT invitation = mission(root, "iceeramen:sasuke_orochimaru_invitation");
			CompoundNBT mastery = mission(root, "iceeramen:sasuke_chidori_current_mastery");
			if (hasMissionRequirements(player, "iceeramen:sasuke_orochimaru_invitation")
					&& "active".equals(invitation.func_74779_i("state"))
					&& "travel".equals(invitation.func_74779_i("stage"))
					&& mastery.func_74779_i("state").isEmpty())
				completeOrochimaruInvitationAndStartMastery(player, true);
		} else if ("iceeramen:sasuke_deidara_encounter_dialogue".equals(session.dialogueId)) {
			if ("not_yet".equals(choiceId))
				return;
			if (!"continue".equals(choiceId))
				return;
			advanceHuntFromDeidara(player, session.sourceId);
		} else if ("iceeramen:sasuke_itachi_confrontation_dialogue".equals(session.dialogueId)) {
			if ("not_yet".equals(choiceId))
				return;
			if ("face_itachi".equals(choiceId))
				beginHuntSeriousCombat(player, session.sourceId);
		} else if ("iceeramen:sasuke_surpassing_serpent_dialogue".equals(session.dialogueId)) {
			if ("not_yet".equals(choiceId))
				return;
			if ("confront".equals(choiceId))
				beginSurpassingSerpentCombat(player, session.sourceId);
		}
	}

	public static void handleDialoguePageAdvance(ServerPlayerEntity player, UUID sessionId,
			int requestedPageIndex) {
		if (player == null || sessionId == null || requestedPageIndex < 1)
			return;
		DialogueSession session = DIALOGUE_SESSIONS.get(sessionId);
		if (session == null || !player.func_110124_au().equals(session.playerId))
			return;
		ClanMissionDialogueRegistry.DialogueDefinition definition =
				ClanMissionDialogueRegistry.get(session.dialogueId);
		if (definition == null || requestedPageIndex >= definition.getPageCount()
				|| !isDialogueSessionContextValid(player, session))
			return;
		// A page request that repeats or skips a page is ignored, and so is any index at or beyond
		// the page count. Pages only advance one at a time from 0. Unlike a choice, a rejected
		// advance does not consume the session.
		if (requestedPageIndex <= session.pageIndex)
			return;
		if (requestedPageIndex != session.pageIndex + 1)
			return;
		session.pageIndex = requestedPageIndex;
	}

	public static boolean interact(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity npc) {
		// 64.0 is compared as a squared distance, which is 8 blocks. The same limit is used to
		// start the Surpassing Serpent fight.
		if (player == null || npc == null || !npc.func_70089_S()
				|| player.func_70068_e(npc) > 64.0D)
			return false;
		// Any recognised mission NPC returns true even when no dialogue opens. Only an
		// unrecognised NPC, or one that is dead or out of range, returns false.
		if (isContactOrochimaru(npc)) {
			if (!isCurrentContactActor(player, npc))
				return true;
			openDialogue(player, npc, "iceeramen:sasuke_orochimaru_invitation");
			return true;
		}
		if (isItachiFugaku(npc)) {
			if (!isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "fugaku_briefing"))
				return true;
			openDialogue(player, npc, "iceeramen:itachi_fugaku_briefing_dialogue");
			return true;
		}
		if (isItachiHiruzen(npc)) {
			boolean anbuBriefing = isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission",
					"hokage_briefing");
			boolean crisisBriefing =
					isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "hiruzen_crisis_briefing");
			// When both stages could apply, the crisis briefing takes precedence.
			if (!anbuBriefing && !crisisBriefing)
				return true;
			npc.func_70671_ap().func_75651_a(player, 90.0F, 90.0F);
			openDialogue(player, npc,
					crisisBriefing ? "iceeramen:itachi_hiruzen_crisis_briefing_dialogue"
							: "iceeramen:itachi_hokage_briefing_dialogue");
			return true;
		}
		if (isItachiDanzo(npc)) {
			if (!isCurrentItachiDanzoActor(player, npc)
					|| !isActiveAtStage(player, "iceeramen:itachi_night_of_tragedy", "danzo_ultimatum"))
				return true;
			npc.func_70671_ap().func_75651_a(player, 90.0F, 90.0F);
			openDialogue(player, npc, "iceeramen:itachi_danzo_ultimatum_dialogue");
			return true;
		}
		if (isItachiShisui(npc)) {
			if (!isCurrentItachiShisuiActor(player, npc))
				return true;
			ClanMissionWorldData.ItachiShisuiAttempt attempt =
					currentItachiShisuiAttempt(player, npc);
			// Shisui only talks in phase 0. Role 1 opens the report dialogue and role 2 opens the
			// last-will dialogue, each only at its matching stage.
			if (attempt == null || attempt.getPhase() != 0)
				return true;
			if (attempt.getRole() == 1
					&& isActiveAtStage(player, "iceeramen:itachi_shackling_stakes_mission", "shisui_report"))
				openDialogue(player, npc, "iceeramen:itachi_shisui_report_dialogue");
			else if (attempt.getRole() == 2
					&& isActiveAtStage(player, "iceeramen:itachi_mangekyo_awakening", "shisui_cliff"))
				openDialogue(player, npc, "iceeramen:itachi_shisui_last_will_dialogue");
			return true;
		}
		if (isBaseOrochimaru(npc)) {
			if (!isEligible(player)
					|| !isActiveAtStage(player, "iceeramen:sasuke_orochimaru_invitation", "travel"))
				return true;
			openDialogue(player, npc, "iceeramen:sasuke_orochimaru_sound_base");
			return true;
		}
		if (isSurpassingSerpentOrochimaru(npc)) {
			if (!isCurrentSurpassingSerpentActor(player, npc)
					|| !isSurpassingSerpentAwaitingDialogue(player))
				return true;
			openDialogue(player, npc, "iceeramen:sasuke_surpassing_serpent_dialogue");
			return true;
		}
		if (isHuntDeidaraContact(npc)) {
			if (!isCurrentHuntActor(player, npc) || !isHuntAtStage(player, "deidara_contact"))
				return true;
			openDialogue(player, npc, "iceeramen:sasuke_deidara_encounter_dialogue");
			return true;
		}
		if (isHuntItachiContact(npc)) {
			if (!isCurrentHuntActor(player, npc) || !isHuntAtStage(player, "itachi_reveal"))
				return true;
			openDialogue(player, npc, "iceeramen:sasuke_itachi_confrontation_dialogue");
			return true;
		}
		return false;
	}

	private static void openDialogue(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity source, String dialogueId) {
		// A player keeps at most one open dialogue session.
		Iterator<Map.Entry<UUID, DialogueSession>> iterator = DIALOGUE_SESSIONS.entrySet().iterator();
		while (iterator.hasNext())
			if (player.func_110124_au().equals(iterator.next().getValue().playerId))
				iterator.remove();
		UUID token = UUID.randomUUID();
		// The session expires 6000 ticks, about 5 minutes, after the player's world game time when
		// it opened.
		long expires = player.func_71121_q().func_82737_E() + 6000L;
		// The session is keyed by a random token rather than the player id, so only the token sent
		// to this player's client can answer it. The source NPC and dimension are recorded for
		// later context checks.
		DIALOGUE_SESSIONS.put(token,
				new DialogueSession(player.func_110124_au(), source.func_110124_au(),
						player.field_70170_p.func_234923_W_().func_240901_a_().toString(),
						dialogueId, expires));
		ClanMissionNetwork.openDialogue(player, token, dialogueId);
	}

	private static void beginSurpassingSerpentCombat(ServerPlayerEntity player, UUID actorId) {
		if (player == null || actorId == null || player.func_184102_h() == null
				|| !isActiveTracked(player, "iceeramen:sasuke_surpassing_the_serpent"))
			return;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		// The Surpassing Serpent attempt is stored in overworld data, and the player must actually
		// be in that overworld instance.
		if (overworld == null || player.field_70170_p != overworld)
			return;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		ClanMissionWorldData.SurpassingSerpentAttempt attempt =
				data.getSurpassingSerpentAttempt(player.func_110124_au());
		// Combat starts only from phase 0, and only with the actor recorded for this attempt. A
		// stale or different NPC id is ignored.
		if (attempt == null || !attempt.isActive() || attempt.getPhase() != 0
				|| !actorId.equals(attempt.getActorId()))
			return;
		ShinobiNpcEntity.CustomEntity actor = loadedSurpassingSerpentActor(overworld, attempt);
		if (actor == null || player.func_70068_e(actor) > 64.0D)
			return;
		// The phase and start tick are set first. The actor then loses invulnerability, is healed
		// to full, and targets the player before the data is marked dirty and the client is
		// updated.
		attempt.setPhase(1, overworld.func_82737_E());
		actor.func_184224_h(false);
		actor.func_70606_j(actor.func_110138_aP());
		actor.func_70624_b(player);
		data.markSurpassingSerpentDirty();
		sendSurpassingSerpentProgress(player, 0, "phase_one");
		updateSurpassingSerpentBossBar(player, actor, attempt);
	}

	private static boolean isSurpassingSerpentAwaitingDialogue(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null
				|| !isActiveTracked(player, "iceeramen:sasuke_surpassing_the_serpent"))
			return false;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null || player.field_70170_p != overworld)
			return false;
		ClanMissionWorldData.SurpassingSerpentAttempt attempt =
				ClanMissionWorldData.get(overworld).getSurpassingSerpentAttempt(player.func_110124_au());
		// Awaiting dialogue means phase 0 and not transitioning. Combat active, checked below,
		// needs phase above 0, so the two are never both true.
		return attempt != null && attempt.isActive() && attempt.getPhase() == 0
				&& !attempt.isTransitioning();
	}

	private static boolean isSurpassingSerpentCombatActive(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null
				|| !isActiveTracked(player, "iceeramen:sasuke_surpassing_the_serpent"))
			return false;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null || player.field_70170_p != overworld)
			return false;
		ClanMissionWorldData.SurpassingSerpentAttempt attempt =
				ClanMissionWorldData.get(overworld).getSurpassingSerpentAttempt(player.func_110124_au());
		// A resolved roll ends the active combat even while the attempt stays active.
		return attempt != null && attempt.isActive() && attempt.getPhase() > 0
				&& !attempt.isTransitioning() && !attempt.isRollResolved();
	}
}
