package net.mcreator.iceeramen.systems.clanmissions;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;

public final class ClanMissionSystem {
	private static final Map<UUID, ServerBossInfo> KAKASHI_BOSS_BARS = new HashMap<>();
	private static final Map<UUID, Set<UUID>> KAKASHI_BOSS_VIEWERS = new HashMap<>();
	private static final Map<UUID, SeveringBossBars> SEVERING_BOSS_BARS = new HashMap<>();
	private static final Map<UUID, ServerBossInfo> SURPASSING_SERPENT_BOSS_BARS = new HashMap<>();
	private static final Map<UUID, ServerBossInfo> HUNT_ITACHI_BOSS_BARS = new HashMap<>();
	private static final Map<UUID, ServerBossInfo> FATED_BROTHERS_BOSS_BARS = new HashMap<>();
	private static final Map<UUID, DialogueSession> DIALOGUE_SESSIONS = new HashMap<>();
	private static boolean SEVERING_RUNTIME_RECONCILED;
	private static boolean SURPASSING_SERPENT_RUNTIME_RECONCILED;
	private static boolean HUNT_FOR_ITACHI_RUNTIME_RECONCILED;
	private static boolean FATED_BROTHERS_RUNTIME_RECONCILED;
	private static boolean ITACHI_ANBU_RUNTIME_RECONCILED;
	private static boolean ITACHI_NIGHT_RUNTIME_RECONCILED;
	/**
	 * Order matters here. Saved attempts are reset first, then missions are activated, then rolls
	 * are reconciled. A snapshot is always requested, even when nothing changed.
	 */
	public static void onLifecycleSync(ServerPlayerEntity player) {
		if (player == null)
			return;
		reconcileHuntAttemptOnLifecycle(player);
		reconcileFatedBrothersAttemptOnLifecycle(player);
		reconcileItachiAttemptsOnLifecycle(player);
		CompoundNBT root = playerRoot(player);
		// Each activation is combined with |= rather than ||, so every one of them runs even after
		// an earlier one succeeds.
		boolean activated = activateSeveringBondsIfReady(player, root, true);
		activated |= activateSurpassingSerpentIfReady(player, root, true);
		activated |= activateHuntForItachiIfReady(player, root, true);
		activated |= activateFatedBrothersIfReady(player, root, true);
		// The last argument is true only when no mission is tracked at this point. It is read
		// after the four activations above have run, so moving this call changes what it sees.
		activated |= activateItachiNightIfReady(player, root, root.func_74779_i("tracked_clan_mission_id").isEmpty());
		// One revision bump and one save cover all the activations above.
		if (activated) {
			bumpRevision(root);
			savePlayerRoot(player, root);
		}
		// These roll checks take only the player, so the save above has to come first for them to
		// see a new activation.
		reconcileSurpassingSerpentRoll(player);
		reconcileFatedBrothersRoll(player);
		reconcileItachiAnbuRoll(player);
		requestSnapshot(player, "clan mission lifecycle");
	}
	private static void reconcileItachiAttemptsOnLifecycle(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null)
			return;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null)
			return;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		ClanMissionWorldData.ItachiAnbuAttempt ambush = data.getItachiAnbuAttempt(player.func_110124_au());
		// An ambush that is still running is reset with a retry tick based on when it was
		// interrupted. An inactive one with a pending retry and no resolved roll only has its
		// runtime cleared, with no retry.
		if (ambush != null && ambush.isActive()) {
			resetItachiAnbuAttempt(overworld, data, ambush,
				itachiAnbuRetryTickForInterruption(ambush, overworld.func_82737_E()), player, false);
		} else if (ambush != null && ambush.getRetryTick() > 0L && !ambush.isRollResolved()) {
			ambush.clearRuntime(0L, false, false);
			data.markItachiAnbuDirty();
		}
		ClanMissionWorldData.ItachiShisuiAttempt shisui = data.getItachiShisuiAttempt(player.func_110124_au());
		if (shisui != null && shisui.isActive()) {
			resetItachiShisuiAttempt(overworld, data, shisui);
		}
	}
	private static void reconcileHuntAttemptOnLifecycle(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null)
			return;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null)
			return;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		ClanMissionWorldData.HuntForItachiAttempt attempt = data.getHuntForItachiAttempt(player.func_110124_au());
		if (attempt == null)
			return;
		// Any saved attempt is returned to its checkpoint on lifecycle sync.
		resetHuntForItachiAttempt(overworld, data, attempt, 0L, player, false);
	}
	private static void reconcileFatedBrothersAttemptOnLifecycle(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null)
			return;
		ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
		if (overworld == null)
			return;
		ClanMissionWorldData data = ClanMissionWorldData.get(overworld);
		ClanMissionWorldData.FatedBrothersAttempt attempt = data.getFatedBrothersAttempt(player.func_110124_au());
		if (attempt == null)
			return;
		// A succeeded roll only awards the proof. The attempt itself is left as it is.
		if (attempt.didRollSucceed()) {
			awardFatedBrothersProof(player);
			return;
		}
		if (attempt.isActive()) {
			resetFatedBrothersAttempt(overworld, data, attempt,
				fatedBrothersRetryTickForInterruption(attempt, overworld.func_82737_E()), player, false);
		} else if (attempt.getRetryTick() > 0L && !attempt.hasRollReceipt()) {
			resetFatedBrothersAttempt(overworld, data, attempt, 0L, player, false);
		}
	}
	/**
	 * Bars are hidden before the maps are cleared, and the reconciled flags are reset so the next
	 * server start reconciles again.
	 */
	public static void onServerStopped() {
		for (ServerBossInfo bar : KAKASHI_BOSS_BARS.values()) {
			bar.func_186758_d(false);
		}
		KAKASHI_BOSS_BARS.clear();
		KAKASHI_BOSS_VIEWERS.clear();
		for (SeveringBossBars bars : SEVERING_BOSS_BARS.values()) {
			bars.hide();
		}
		SEVERING_BOSS_BARS.clear();
		for (ServerBossInfo bar : SURPASSING_SERPENT_BOSS_BARS.values()) {
			hideBossBar(bar);
		}
		SURPASSING_SERPENT_BOSS_BARS.clear();
		for (ServerBossInfo bar : HUNT_ITACHI_BOSS_BARS.values()) {
			hideBossBar(bar);
		}
		HUNT_ITACHI_BOSS_BARS.clear();
		for (ServerBossInfo bar : FATED_BROTHERS_BOSS_BARS.values()) {
			hideBossBar(bar);
		}
		FATED_BROTHERS_BOSS_BARS.clear();
		SEVERING_RUNTIME_RECONCILED = false;
		SURPASSING_SERPENT_RUNTIME_RECONCILED = false;
		HUNT_FOR_ITACHI_RUNTIME_RECONCILED = false;
		FATED_BROTHERS_RUNTIME_RECONCILED = false;
		ITACHI_ANBU_RUNTIME_RECONCILED = false;
		ITACHI_NIGHT_RUNTIME_RECONCILED = false;
		DIALOGUE_SESSIONS.clear();
	}
	public static void onPlayerTick(ServerPlayerEntity player) {
		if (player == null)
			return;
		CompoundNBT root = playerRoot(player);
		boolean activatedSevering = activateSeveringBondsIfReady(player, root, true);
		boolean activatedSerpent = activateSurpassingSerpentIfReady(player, root, true);
		boolean activatedHunt = activateHuntForItachiIfReady(player, root, true);
		boolean activatedFated = activateFatedBrothersIfReady(player, root, true);
		boolean activatedNight = activateItachiNightIfReady(player, root,
			root.func_74779_i("tracked_clan_mission_id").isEmpty());
		// The snapshot reason names one mission, in this priority: Night, Fated, Hunt, Serpent,
		// Severing.
		if (activatedSevering || activatedSerpent || activatedHunt || activatedFated || activatedNight) {
			bumpRevision(root);
			savePlayerRoot(player, root);
			requestSnapshot(player, activatedNight
				? "Night of Tragedy activated"
				: activatedFated ? "Fated Brothers activated"
					: activatedHunt ? "Hunt for Itachi activated"
					: activatedSerpent ? "Surpassing the Serpent activated" : "Severing Bonds activated");
		}
		// Severing completes only when it is active, the proof is awarded and the requirements
		// still hold. This is checked every tick.
		CompoundNBT severing = mission(root, "iceeramen:sasuke_severing_bonds");
		if ("active".equals(severing.func_74779_i("state"))
			&& severing.func_74767_n("proof_awarded")
			&& hasMissionRequirements(player, "iceeramen:sasuke_severing_bonds")) {
			completeSeveringBonds(player, true);
		}
		CompoundNBT serpent = mission(root, "iceeramen:sasuke_surpassing_the_serpent");
		if ("active".equals(serpent.func_74779_i("state"))
			&& serpent.func_74767_n("proof_awarded")
			&& hasMissionRequirements(player, "iceeramen:sasuke_surpassing_the_serpent")) {
			completeSurpassingSerpent(player, true);
		}
		reconcileItachiAnbuRoll(player);
		reconcileFatedBrothersRoll(player);
		tickItachiWait(player, root);
		CompoundNBT night = mission(root, "iceeramen:itachi_night_of_tragedy");
		// Night completes once progress reaches 50 or the receipt is already set. The receipt is
		// saved before completion, so a later tick still completes the mission even if progress
		// has dropped.
		if ("active".equals(night.func_74779_i("state"))
			&& (night.func_74767_n("reward_receipt") || itachiNightProgress(night) >= 50)) {
			if (!night.func_74767_n("reward_receipt")) {
				night.func_74757_a("reward_receipt", true);
				putMission(root, "iceeramen:itachi_night_of_tragedy", night);
				savePlayerRoot(player, root);
			}
			completeItachiNightMission(player, false);
			// Completion takes only the player, so the local root is reloaded before the
			// invitation tick uses it.
			root = playerRoot(player);
		}
		tickOrochimaruInvitation(player, root);
	}
	private static void tickOrochimaruInvitation(ServerPlayerEntity player, CompoundNBT root) {
		CompoundNBT invitation = mission(root, "iceeramen:sasuke_orochimaru_invitation");
		if (!"active".equals(invitation.func_74779_i("state")))
			return;
		// If the requirements are lost, the contact actor is removed and its id forgotten, while
		// the stage stays as it is.
		if (!hasMissionRequirements(player, "iceeramen:sasuke_orochimaru_invitation")) {
			if (invitation.func_186855_b("contact_actor_id")) {
				removeContactActor(player, invitation);
				putMission(root, "iceeramen:sasuke_orochimaru_invitation", invitation);
				savePlayerRoot(player, root);
			}
			return;
		}
		String stage = invitation.func_74779_i("stage");
		if ("waiting".equals(stage)) {
			long target = invitationWaitTarget(player, invitation);
			// Each tick adds one. elapsed equals target only from the tick the wait finishes, and
			// after that the stage is no longer "waiting".
			long elapsed = advanceWaitTimer(invitation.func_74763_f("wait_elapsed_ticks"), target);
			invitation.func_74772_a("wait_elapsed_ticks", elapsed);
			if (elapsed == target) {
				invitation.func_74778_a("stage", "contact");
				invitation.func_82580_o("contact_actor_id");
				bumpRevision(root);
				requestSnapshot(player, "Orochimaru invitation arrived");
			}
			putMission(root, "iceeramen:sasuke_orochimaru_invitation", invitation);
			savePlayerRoot(player, root);
			// The stage is re-read so a contact that arrives on this tick is handled on the same
			// tick.
			stage = invitation.func_74779_i("stage");
		}
		if ("contact".equals(stage) && player.func_70089_S()) {
			ensureContactActor(player, root, invitation);
		}
	}
	/**
	 * The first call samples a target and stores it. A stored target must be 216000 to 576000
	 * ticks, which is three to eight hours at 20 ticks per second. Anything else throws rather
	 * than being clamped.
	 */
	private static long invitationWaitTarget(ServerPlayerEntity player, CompoundNBT invitation) {
		if (!invitation.func_150297_b("wait_target_ticks", 99)) {
			long target = sampleInvitationWaitTicks(player.func_70681_au());
			invitation.func_74772_a("wait_target_ticks", target);
			return target;
		}
		long target = invitation.func_74763_f("wait_target_ticks");
		if (target >= 20L * 60L * 60L * 3L && target <= 20L * 60L * 60L * 8L)
			return target;
		throw new IllegalStateException("Saved Orochimaru invitation threshold is outside the supported three-to-eight-hour range: " + target + ".");
	}
	/**
	 * Advance a persisted wait by one tick, clamped to its saved target.
	 */
	static long advanceWaitTimer(long elapsed, long target) {
		if (target <= 0L)
			throw new IllegalArgumentException("Delayed contact wait target must be positive.");
		long clamped = Math.max(0L, Math.min(target, elapsed));
		return clamped < target ? clamped + 1L : target;
	}
	/**
	 * Counting only happens while the first mission is complete, not yet ready, and the player is
	 * eligible for the path. It pauses while the player is ineligible.
	 */
	private static void tickItachiWait(ServerPlayerEntity player, CompoundNBT root) {
		CompoundNBT first = mission(root, "iceeramen:itachi_shackling_stakes_mission");
		if (!"complete".equals(first.func_74779_i("state")) || first.func_74767_n("wait_ready")
			|| !isPathEligible(player, "iceeramen:itachi_uchiha"))
			return;
		if (!first.func_74767_n("wait_started")) {
			first.func_74757_a("wait_started", true);
			first.func_74772_a("wait_elapsed_ticks", 0L);
			first.func_74778_a("stage", "wait_for_shisui");
			sendStoryMessage(player, "Shisui needs two eligible online hours to investigate the Root ambush.");
		}
		// 144000 ticks is two hours at 20 ticks per second, matching the message above.
		long elapsed = advanceWaitTimer(first.func_74763_f("wait_elapsed_ticks"), 144000L);
		first.func_74772_a("wait_elapsed_ticks", elapsed);
		// Progress is saved on every tick while the wait runs.
		if (elapsed != 144000L) {
			putMission(root, "iceeramen:itachi_shackling_stakes_mission", first);
			savePlayerRoot(player, root);
			return;
		}
		first.func_74757_a("wait_ready", true);
		if (!first.func_74767_n("ready_notified")) {
			first.func_74757_a("ready_notified", true);
			sendStoryMessage(player, "Shisui's investigation is complete. Meet him at the cliff west of the village.");
		}
		CompoundNBT finale = mission(root, "iceeramen:itachi_mangekyo_awakening");
		// The finale is opened only when it has no state yet, so a running or finished finale is
		// never overwritten.
		if (finale.func_74779_i("state").isEmpty()) {
			finale.func_74778_a("state", "active");
			finale.func_74778_a("stage", "shisui_cliff");
			putMission(root, "iceeramen:itachi_mangekyo_awakening", finale);
		}
		// When the wait ends, the path is selected and the finale is tracked without asking.
		root.func_74778_a("selected_path_id", "iceeramen:itachi_uchiha");
		root.func_74778_a("tracked_clan_mission_id", "iceeramen:itachi_mangekyo_awakening");
		bumpRevision(root);
		requestSnapshot(player, "Shisui's final mission is ready");
		putMission(root, "iceeramen:itachi_shackling_stakes_mission", first);
		savePlayerRoot(player, root);
	}
	private static void sendStoryMessage(ServerPlayerEntity player, String message) {
		if (player != null && message != null && !message.isEmpty()) {
			player.func_145747_a(new StringTextComponent(message), player.func_110124_au());
		}
	}
	/**
	 * The four Sasuke attempts are interrupted, while the Itachi attempts are reset.
	 */
	public static void onPlayerUnavailable(ServerPlayerEntity player) {
		if (player == null)
			return;
		interruptSeveringBondsAttempt(player);
		interruptSurpassingSerpentAttempt(player);
		interruptHuntForItachiAttempt(player);
		interruptFatedBrothersAttempt(player);
		resetItachiAnbuAttempt(player, false);
		resetItachiShisuiAttempt(player);
		resetItachiNightAttempt(player);
		cleanupUnavailablePlayerState(player);
	}
	private static void cleanupUnavailablePlayerState(ServerPlayerEntity player) {
		detachKakashiParticipant(player);
		CompoundNBT root = playerRoot(player);
		CompoundNBT invitation = mission(root, "iceeramen:sasuke_orochimaru_invitation");
		if (invitation.func_186855_b("contact_actor_id")) {
			removeContactActor(player, invitation);
			putMission(root, "iceeramen:sasuke_orochimaru_invitation", invitation);
			savePlayerRoot(player, root);
		}
		clearDialogueSessions(player);
	}
	/**
	 * Every attempt is reset, and then each active mission's client view is rolled back to match.
	 */
	public static void onPlayerDeath(ServerPlayerEntity player) {
		if (player == null)
			return;
		resetSeveringBondsAttempt(player, false);
		resetSurpassingSerpentAttempt(player, false);
		resetHuntForItachiAttempt(player, false);
		resetFatedBrothersAttempt(player, false);
		resetItachiAnbuAttempt(player, false);
		resetItachiShisuiAttempt(player);
		resetItachiNightAttempt(player);
		if (isActiveMission(player, "iceeramen:sasuke_severing_bonds")) {
			sendSeveringResetSnapshot(player);
		}
		if (isActiveMission(player, "iceeramen:sasuke_surpassing_the_serpent")) {
			sendSurpassingSerpentProgress(player, 0, "confront");
		}
		if (isActiveMission(player, "iceeramen:sasuke_hunt_for_itachi")) {
			restoreHuntCheckpointStage(player, true);
		}
		if (isActiveMission(player, "iceeramen:sasuke_fated_brothers")) {
			restoreFatedBrothersReplayStage(player, true);
		}
		if (isActiveMission(player, "iceeramen:itachi_shackling_stakes_mission")
			|| isActiveMission(player, "iceeramen:itachi_mangekyo_awakening")
			|| isActiveMission(player, "iceeramen:itachi_night_of_tragedy")) {
			// The attempts were reset above; push a fresh snapshot so the client drops stale progress.
			CompoundNBT root = playerRoot(player);
			bumpRevision(root);
			savePlayerRoot(player, root);
			ClanMissionNetwork.sendProgress(player, createSnapshot(player));
		}
		cleanupUnavailablePlayerState(player);
	}
	/**
	 * A saved actor is reused only if it is loaded, is a contact Orochimaru, and is owned by this
	 * player. Anything else under that id is discarded.
	 */
	private static void ensureContactActor(ServerPlayerEntity player, CompoundNBT root, CompoundNBT invitation) {
		ShinobiNpcEntity.CustomEntity actor = null;
		if (invitation.func_186855_b("contact_actor_id")) {
			Entity saved = findLoadedEntity(player.func_184102_h(), invitation.func_186857_a("contact_actor_id"));
			if (saved instanceof ShinobiNpcEntity.CustomEntity
				&& isContactOrochimaru((ShinobiNpcEntity.CustomEntity)saved)
				&& player.func_110124_au().equals(((ShinobiNpcEntity.CustomEntity)saved).getOwnerUUID())) {
				actor = (ShinobiNpcEntity.CustomEntity)saved;
			} else {
				if (saved != null)
					saved.func_70106_y();
				invitation.func_82580_o("contact_actor_id");
			}
		}
		// 24 * 24 = 576 is a squared distance. An actor more than 24 blocks away or in another
		// world is replaced.
		if (actor != null && (actor.field_70170_p != player.field_70170_p || actor.func_70068_e(player) > 24.0 * 24.0)) {
			actor.func_70106_y();
			actor = null;
			invitation.func_82580_o("contact_actor_id");
		}
		if (actor == null) {
			actor = spawnContactActor(player);
			if (actor != null) {
				invitation.func_186854_a("contact_actor_id", actor.func_110124_au());
			}
			// The mission is saved even when spawning fails, so the removed id is persisted.
			// Contact is retried on later ticks.
			putMission(root, "iceeramen:sasuke_orochimaru_invitation", invitation);
			savePlayerRoot(player, root);
			if (actor != null) {
				// Dialogue opens only when a new actor is spawned.
				openDialogue(player, actor, "iceeramen:sasuke_orochimaru_invitation");
			}
		}
		if (actor == null)
			return;
		// Other contact copies owned by this player, within 64 blocks horizontally and 32
		// vertically, are removed.
		removeStaleContactActorsAround(player, actor.func_110124_au());
		actor.func_70624_b(null);
		actor.func_70604_c(null);
		double distanceSq = actor.func_70068_e(player);
		// The actor follows beyond 3.5 blocks (12.25 squared) and stops inside that range.
		if (distanceSq > 3.5 * 3.5) {
			actor.func_70661_as().func_75497_a(player, 1.08);
		} else {
			actor.func_70661_as().func_75499_g();
		}
	}
	@Nullable
	private static ShinobiNpcEntity.CustomEntity spawnContactActor(ServerPlayerEntity player) {
		ServerWorld world = player.func_71121_q();
		Vector3d horizontalLook = player.func_70040_Z().func_216372_d(1.0, 0.0, 1.0);
		// When looking almost straight up or down, the flattened look is near zero, so +Z is used
		// instead.
		if (horizontalLook.func_189985_c() < 0.0001)
			horizontalLook = new Vector3d(0.0, 0.0, 1.0);
		horizontalLook = horizontalLook.func_72432_b();
		double distance = 10.0 + player.func_70681_au().nextDouble() * 4.0;
		BlockPos preferred = new BlockPos(
			player.func_226277_ct_() - horizontalLook.field_72450_a * distance,
			player.func_226278_cu_(),
			player.func_226281_cx_() - horizontalLook.field_72449_c * distance);
		BlockPos spawn = findNearbySafePosition(world, preferred, player.func_233580_cy_());
		if (spawn == null)
			return null;
		ShinobiNpcEntity.CustomEntity npc = createNpc(
			world, "sasuke_orochimaru_contact", 70, player, "clan_mission_orochimaru_contact", spawn, false);
		if (npc == null)
			return null;
		npc.func_184224_h(true);
		npc.func_189654_d(true);
		npc.func_110163_bv();
		npc.setEncounterTeamId(player.func_110124_au().toString());
		return npc;
	}
	private static void removeContactActor(ServerPlayerEntity player, CompoundNBT invitation) {
		if (invitation.func_186855_b("contact_actor_id")) {
			Entity actor = findLoadedEntity(player.func_184102_h(), invitation.func_186857_a("contact_actor_id"));
			if (actor != null)
				actor.func_70106_y();
			invitation.func_82580_o("contact_actor_id");
		}
	}
	private static void clearDialogueSessions(ServerPlayerEntity player) {
		// Removes every session that belongs to this player.
		DIALOGUE_SESSIONS.entrySet().removeIf(entry -> player.func_110124_au().equals(entry.getValue().playerId));
	}
	private static void removeStaleContactActorsAround(ServerPlayerEntity player, UUID currentId) {
		AxisAlignedBB bounds = player.func_174813_aQ().func_72314_b(64.0, 32.0, 64.0);
		for (ShinobiNpcEntity.CustomEntity npc : player.func_71121_q().func_175647_a(ShinobiNpcEntity.CustomEntity.class, bounds,
			candidate -> isContactOrochimaru(candidate) && player.func_110124_au().equals(candidate.getOwnerUUID()))) {
			if (!currentId.equals(npc.func_110124_au()))
				npc.func_70106_y();
		}
	}
	@Nullable
	private static Entity findLoadedEntity(@Nullable MinecraftServer server, UUID id) {
		if (server == null || id == null)
			return null;
		for (ServerWorld world : server.func_212370_w()) {
			Entity entity = world.func_217461_a(id);
			if (entity != null)
				return entity;
		}
		return null;
	}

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
}
