package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.items.StoryOutfitSets;
import net.mcreator.iceeramen.systems.progression.StorySealService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Arc replays. A replay runs a completed seal arc again, mission by mission in
 * arc order.
 *
 * <ul>
 *   <li>Replay missions run one at a time through
 *       {@link ChronicleState#activeMission}; the next one starts only after
 *       the previous completes and a short continue delay.</li>
 *   <li>Each replayed mission's touched flags are snapshotted at mission
 *       start and restored when the mission ends, so the replay never changes
 *       the original playthrough's flags.</li>
 *   <li>A replay never pays rewards; arc-last completions may drop a reset
 *       token.</li>
 * </ul>
 *
 * <p>All replay state lives in one NBT node ({@link #KEY}). The cursor only
 * advances past a completed mission.</p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChronicleReplay {

	/** Story-tab arc-detail action that starts (or resumes) a replay. */
	public static final String ACTION = "replay";
	/** Story-tab mission-detail action leaving a replay. */
	public static final String ACTION_LEAVE = "replay_leave";

	/** NBT key for the replay record (arc, cursor, flag snapshot). */
	static final String KEY = "replay";
	/** Flag on the active mission record: the active mission is a replay run. */
	static final String ACTIVE_FLAG = "replay";
	/** Delay (ticks) between a replayed mission completing and the next start. */
	static final long CONTINUE_DELAY = 60L;

	/**
	 * Player UUID to the game time at which the next replayed mission may start. This lives only
	 * in memory; the replay record itself stays in NBT, so a lost wait can be resumed through
	 * ACTION from the stored cursor.
	 */
	private static final Map<UUID, Long> CONTINUE_AT = new HashMap<>();

	/** Ticks between queueing a Story Seal offer and sending it. */
	static final long OFFER_DELAY = 50L;
	/**
	 * Each value is {arc id String, due game time Long}. onServerTick casts index 0 and index 1 in
	 * that order, so the layout must not change.
	 */
	private static final Map<UUID, Object[]> OFFERS = new HashMap<>();

	/** Percent chance (1-100) an arc-last completion drops a reset token. */
	public static final int ARC_RESET_TOKEN_CHANCE_PERCENT = 10;

	private ChronicleReplay() {
	}

	// ------------------------------------------------------------------
	// Pure rules (no state).
	// ------------------------------------------------------------------

	/** The arc's last mission in canon order. */
	static ChronicleMission lastMission(ChronicleArc arc) {
		// An arc with no missions makes this get(-1) and throw. Callers rely on arcs having at
		// least one mission.
		return arc.missions.get(arc.missions.size() - 1);
	}

	/** Whether the mission is the last mission of its arc. */
	public static boolean isArcLast(ChronicleMission mission) {
		ChronicleArc arc = mission == null ? null : ChronicleRegistry.snapshot().arcs.get(mission.arc);
		// Compares ids rather than instances, so a mission object taken from an older registry
		// snapshot still matches.
		return arc != null && lastMission(arc).id.equals(mission.id);
	}

	/**
	 * A seal arc replays when it has missions and every one is complete.
	 */
	public static boolean replayable(String arc, List<String> missionIds, Predicate<String> complete) {
		// A non-seal arc never replays, and an empty mission list never replays either.
		if (!StorySealService.isSealArc(arc) || missionIds.isEmpty()) {
			return false;
		}
		for (String id : missionIds) {
			if (!complete.test(id)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Flag ids a mission's scope touches: its own set-flags plus its steps'
	 * clear-flags. These are restored from the snapshot when the replayed
	 * mission ends.
	 */
	static Set<String> touchedFlags(ChronicleMission mission) {
		// ownFlags returns a new set, so adding clear-flags here leaves the mission's own lists
		// untouched. A flag that is both set and cleared appears once.
		Set<String> touched = ownFlags(mission);
		for (ChronicleMission.Step step : mission.steps) {
			touched.addAll(step.clearFlags);
		}
		return touched;
	}

	/**
	 * A mission's own set-flags (step set-flags plus choice set-flags). They
	 * are cleared before the replayed mission starts so the replay decides
	 * them afresh.
	 */
	static Set<String> ownFlags(ChronicleMission mission) {
		Set<String> own = new LinkedHashSet<>();
		for (ChronicleMission.Step step : mission.steps) {
			own.addAll(step.setFlags);
			for (ChronicleMission.Choice choice : step.choices) {
				own.addAll(choice.setFlags);
			}
		}
		return own;
	}

	/** A replay never pays rewards. */
	public static boolean paysRewards(boolean replay) {
		return !replay;
	}

	/** Arc-last completions roll {@link #ARC_RESET_TOKEN_CHANCE_PERCENT}. */
	public static boolean dropsResetToken(boolean arcLast, int roll) {
		// The roll is expected in 0..99. At 10 percent, rolls 0..9 drop a token, which is 10 of
		// 100. A negative roll never drops one.
		return arcLast && roll >= 0 && roll < ARC_RESET_TOKEN_CHANCE_PERCENT;
	}

	/** Only arc-last completions of seal arcs bank a seal. */
	public static boolean banksSeal(String arc, boolean lastOfArc) {
		return lastOfArc && StorySealService.isSealArc(arc);
	}

	// ------------------------------------------------------------------
	// Replay record.
	// ------------------------------------------------------------------

	/** The replay record node, or null when no replay runs. */
	@Nullable
	static CompoundNBT state(@Nullable CompoundNBT root) {
		// Only a compound-typed entry under KEY counts as a replay record. Any other tag type
		// reads as no replay.
		return root != null && root.func_150297_b(KEY, 10) ? root.func_74775_l(KEY) : null;
	}

	/** The arc id being replayed, or null. */
	@Nullable
	public static String arc(@Nullable CompoundNBT root) {
		CompoundNBT state = state(root);
		// An empty arc id counts as no replay.
		return state != null && !state.func_74779_i("arc").isEmpty() ? state.func_74779_i("arc") : null;
	}

	/** Whether the current active mission is a replayed run. */
	static boolean activeIsReplay(@Nullable CompoundNBT root) {
		CompoundNBT active = root == null ? null : ChronicleState.active(root);
		return active != null && active.func_74767_n(ACTIVE_FLAG);
	}

	/** Opens the replay record at the arc's first mission. */
	static void begin(CompoundNBT root, String arc) {
		CompoundNBT state = new CompoundNBT();
		state.func_74778_a("arc", arc);
		// Cursor 0 is the arc's first mission.
		state.func_74768_a("next", 0);
		root.func_218657_a(KEY, state);
		ChronicleState.touch(root);
	}

	/**
	 * Restores the replayed mission's touched flags from the snapshot taken at
	 * mission start, then drops the snapshot. Called at mission completion and
	 * again at the next mission's start.
	 */
	static void restoreFlags(CompoundNBT root) {
		CompoundNBT state = state(root);
		// No "mission" entry means nothing needs restoring. This makes a second call, as happens
		// at completion and then at the next start, do nothing.
		if (state == null || state.func_74779_i("mission").isEmpty()) {
			return;
		}
		ChronicleMission mission = ChronicleRegistry.mission(state.func_74779_i("mission"));
		CompoundNBT snapshot = state.func_74775_l("flags");
		CompoundNBT flags = root.func_74775_l("flags");
		// If the mission id is no longer registered, no flags are restored, but the snapshot is
		// still dropped below.
		if (mission != null) {
			for (String flag : touchedFlags(mission)) {
				if (snapshot.func_74764_b(flag)) {
					// Flags present in the snapshot get their saved value back. Flags absent from
					// it are removed, so any flag first set during the replay disappears.
					flags.func_218657_a(flag, snapshot.func_74781_a(flag).func_74737_b());
				} else {
					flags.func_82580_o(flag);
				}
			}
		}
		// The flags node is written back so that a node obtained while "flags" was absent is
		// actually stored in root.
		root.func_218657_a("flags", flags);
		state.func_82580_o("mission");
		state.func_82580_o("flags");
		root.func_218657_a(KEY, state);
		ChronicleState.touch(root);
	}

	/** Ends the replay. A mission left in progress restores its baseline flags. */
	static void clear(CompoundNBT root) {
		// Without a record, nothing is touched and nothing is marked changed.
		if (state(root) == null) {
			return;
		}
		// Restoring needs the record's snapshot, so it must run before the record is removed.
		restoreFlags(root);
		root.func_82580_o(KEY);
		ChronicleState.touch(root);
	}

	/** A replay run just started: stamp the active record and snapshot flags. */
	static void onMissionStarted(CompoundNBT root, CompoundNBT active, ChronicleMission mission) {
		// This stamp is what activeIsReplay reads. It is also what tells ACTIVE apart from WAITING
		// in the wardrobe, and a live run apart from a waiting one in onLeave.
		active.func_74757_a(ACTIVE_FLAG, true);
		// A previous replayed mission may never have finished; its flags must
		// be back at baseline before this one snapshots its own.
		restoreFlags(root);
		CompoundNBT state = state(root);
		if (state == null) {
			// No record yet: open one for the mission's arc.
			begin(root, mission.arc);
			state = state(root);
		}
		CompoundNBT flags = root.func_74775_l("flags");
		state.func_74778_a("mission", mission.id);
		// The whole flags node is stored, not only the touched flags, and it is stored before the
		// own flags are removed below.
		state.func_218657_a("flags", flags.func_74737_b());
		root.func_218657_a(KEY, state);
		// The mission's own flags are cleared so the replay decides them
		// afresh; restoreFlags puts the snapshot values back afterwards.
		for (String owned : ownFlags(mission)) {
			flags.func_82580_o(owned);
		}
		root.func_218657_a("flags", flags);
		ChronicleState.touch(root);
	}

	/**
	 * Story mission abandoned: the continue wait is cancelled and the replay
	 * record ends, restoring the replayed mission's baseline flags.
	 */
	static void onAbandoned(ServerPlayerEntity player, CompoundNBT root) {
		// This runs whether or not a replay exists; clear does nothing when there is no record.
		CONTINUE_AT.remove(player.func_110124_au());
		clear(root);
	}

	/**
	 * A different story mission started: the continue wait is cancelled, the
	 * replay record ends (restoring baseline flags) and the player is told.
	 */
	static void onOtherMissionStarted(ServerPlayerEntity player, CompoundNBT root) {
		// A player with no replay gets no message and no change.
		if (state(root) == null) {
			return;
		}
		CONTINUE_AT.remove(player.func_110124_au());
		clear(root);
		player.func_146105_b(new StringTextComponent("Your arc replay was left.")
				.func_240699_a_(TextFormatting.GRAY), false);
	}

	/**
	 * A mission completed. Restores baseline flags, then either schedules the
	 * next replayed mission or ends the replay.
	 *
	 * @return true when the completed mission is the arc's last one
	 */
	static boolean onMissionCompleted(ServerPlayerEntity player, CompoundNBT root, ChronicleMission mission) {
		CompoundNBT state = state(root);
		// Runs on every completion, replay or not. Without a record it does nothing.
		restoreFlags(root);
		boolean arcLast = isArcLast(mission);
		// Both arc-last and non-replay completions end here. The return value reports arc-last
		// even when no replay was running.
		if (state == null || arcLast) {
			CONTINUE_AT.remove(player.func_110124_au());
			clear(root);
			return arcLast;
		}
		ChronicleArc arc = ChronicleRegistry.snapshot().arcs.get(state.func_74779_i("arc"));
		int cursor = -1;
		// There is no break, so the last matching index wins. If the mission is not in the arc,
		// the cursor stays -1 and next becomes 0, which restarts the arc. Completing index 2 sets
		// next to 3.
		for (int i = 0; arc != null && i < arc.missions.size(); i++) {
			if (arc.missions.get(i).id.equals(mission.id)) {
				cursor = i;
			}
		}
		// The cursor advances only here, past a completed mission.
		state.func_74768_a("next", cursor + 1);
		root.func_218657_a(KEY, state);
		ChronicleState.touch(root);
		// The start is due 60 ticks later, which is 3 seconds at 20 ticks per second. The tick
		// handler only looks every 10th server tick, so the real start can come slightly later.
		CONTINUE_AT.put(player.func_110124_au(), player.field_70170_p.func_82737_E() + CONTINUE_DELAY);
		player.func_146105_b(new StringTextComponent("Replay: the next mission begins in a moment.")
				.func_240699_a_(TextFormatting.GRAY), true);
		return false;
	}

	// ------------------------------------------------------------------
	// Story-tab actions.
	// ------------------------------------------------------------------

	/**
	 * Starts (or resumes) the arc's replay at its next mission. Returns an
	 * error message, or null on success.
	 */
	@Nullable
	static String onAction(ServerPlayerEntity player, String arcId) {
		ChronicleArc arc = ChronicleRegistry.snapshot().arcs.get(arcId);
		// Completion is only checked below when no record is held for this arc.
		if (arc == null || !StorySealService.isSealArc(arcId)) {
			return "That story can't be replayed.";
		}
		CompoundNBT root = ChronicleState.root(player);
		// A replay never starts alongside another story mission.
		if (ChronicleState.activeMission(root) != null) {
			return "Finish or abandon your current story mission first.";
		}
		String heldArc = arc(root);
		// Choosing a different arc discards the held replay, and clear puts its flags back.
		if (heldArc != null && !heldArc.equals(arcId)) {
			clear(root);
		}
		// A held record for this arc resumes at its cursor without re-checking that the arc is
		// complete.
		if (arc(root) == null) {
			List<String> missionIds = new ArrayList<>();
			for (ChronicleMission mission : arc.missions) {
				missionIds.add(mission.id);
			}
			if (!replayable(arcId, missionIds, id -> ChronicleState.isComplete(root, id))) {
				return "Finish every mission of this story before replaying it.";
			}
			begin(root, arcId);
		}
		return startNext(player, root, arc);
	}

	/** Leaves a waiting replay (not a live run) and clears its record. */
	@Nullable
	static String onLeave(ServerPlayerEntity player, String arcId) {
		CompoundNBT root = ChronicleState.root(player);
		// With no replay, arc(root) is null and equals is false, so this reports "not replaying".
		if (!arcId.equals(arc(root))) {
			return "You are not replaying that story.";
		}
		// A live run must go through abandoning so that onAbandoned restores its flags and ends
		// the record.
		if (activeIsReplay(root)) {
			return "Abandon the replayed mission to leave the replay.";
		}
		CONTINUE_AT.remove(player.func_110124_au());
		clear(root);
		ChronicleProgress.changed(player, "Chronicle replay left");
		return null;
	}

	/** Starts the record's cursor mission, clearing the record if the arc ended. */
	@Nullable
	private static String startNext(ServerPlayerEntity player, CompoundNBT root, ChronicleArc arc) {
		CompoundNBT state = state(root);
		// A missing record starts at 0, and a negative cursor is clamped to 0.
		int next = state == null ? 0 : Math.max(0, state.func_74762_e("next"));
		if (next >= arc.missions.size()) {
			clear(root);
			return "That replay is already finished.";
		}
		// The pending wait is dropped so the tick handler does not start the same mission a second
		// time.
		CONTINUE_AT.remove(player.func_110124_au());
		String error = ChronicleProgress.startReplay(player, arc.missions.get(next));
		if (error != null) {
			// A failed start ends the whole replay, not just this mission.
			clear(root);
			ChronicleProgress.changed(player, "Chronicle replay failed");
			return error;
		}
		return null;
	}

	// ------------------------------------------------------------------
	// Wardrobe wire data.
	// ------------------------------------------------------------------

	/**
	 * One entry per arc with an outfit set, the player's own village's arcs
	 * first, each with its progress and replay status.
	 */
	static ListNBT wardrobe(@Nullable CompoundNBT root, @Nullable String villageId) {
		// A null root is read as an empty record for counting completed missions.
		CompoundNBT done = root == null ? new CompoundNBT() : root;
		List<ChronicleArc> costumed = new ArrayList<>();
		for (String id : StoryOutfitSets.arcs()) {
			ChronicleArc arc = ChronicleRegistry.snapshot().arcs.get(id);
			if (arc != null) {
				costumed.add(arc);
			}
		}
		// Arcs of the player's own village lead; the rest keep catalog order.
		List<ChronicleArc> arcs = new ArrayList<>();
		for (ChronicleArc arc : costumed) {
			if (villageId != null && villageId.equals(arc.village)) {
				arcs.add(arc);
			}
		}
		for (ChronicleArc arc : costumed) {
			if (!arcs.contains(arc)) {
				arcs.add(arc);
			}
		}
		String playing = arc(root);
		boolean busy = root != null && ChronicleState.activeMission(root) != null;
		// "cycling" comes only from the active mission's stamp, while "playing" comes from the
		// record. A record with no live run shows WAITING.
		boolean cycling = activeIsReplay(root);
		ListNBT list = new ListNBT();
		for (ChronicleArc arc : arcs) {
			CompoundNBT entry = new CompoundNBT();
			entry.func_74778_a("arc", arc.id);
			entry.func_74778_a("name", ChronicleStoryTab.clip(ChronicleStoryTab.arcName(arc, villageId), 120));
			entry.func_74778_a("group", ChronicleStoryTab.clip(ChronicleStoryTab.arcGroup(arc, villageId), 120));
			entry.func_74778_a("village", arc.village == null ? "" : arc.village);
			int count = ChronicleStoryTab.done(arc, done);
			entry.func_74768_a("done", count);
			entry.func_74768_a("total", arc.missions.size());
			String status;
			if (arc.id.equals(playing)) {
				status = cycling ? "ACTIVE" : "WAITING";
				CompoundNBT replay = state(root);
				// replay_step is 1-based and capped at the total. With 4 missions, next=1 shows
				// step 2, and next=4 shows 4.
				int next = replay == null ? 0 : replay.func_74762_e("next");
				entry.func_74768_a("replay_step", Math.min(arc.missions.size(), next + 1));
			} else if (count < arc.missions.size()) {
				status = "LOCKED";
			} else {
				// BUSY means some story mission is active, so a replay could not start now.
				status = busy ? "BUSY" : "READY";
			}
			entry.func_74778_a("replay", status);
			list.add(entry);
		}
		return list;
	}

	// ------------------------------------------------------------------
	// Story Seal offer: queued here and sent OFFER_DELAY ticks later from
	// the server tick handler.
	// ------------------------------------------------------------------

	static void queueOffer(ServerPlayerEntity player, String arc) {
		// Any earlier pending offer for this player is replaced, so there is at most one offer per
		// player.
		OFFERS.put(player.func_110124_au(), new Object[]{arc, player.field_70170_p.func_82737_E() + OFFER_DELAY});
	}

	// ------------------------------------------------------------------
	// Server tick: queued offers and continue delays.
	// ------------------------------------------------------------------

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Only the END phase is handled, and the handler returns at once when nothing is queued.
		if (event.phase != TickEvent.Phase.END || (CONTINUE_AT.isEmpty() && OFFERS.isEmpty())) {
			return;
		}
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		// Work runs every 10th server tick, so both delays resolve in steps of 10 ticks.
		if (server == null || server.func_71259_af() % 10 != 0) {
			return;
		}
		// Seal offers. An offline player's offer is dropped, never retried;
		// a failed delivery is logged.
		for (Map.Entry<UUID, Object[]> waiting : new ArrayList<>(OFFERS.entrySet())) {
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(waiting.getKey());
			if (player != null && player.field_70170_p.func_82737_E() < (Long) waiting.getValue()[1]) {
				continue;
			}
			// The offer is removed before sending, so a throwing send is logged but never retried.
			OFFERS.remove(waiting.getKey());
			if (player == null) {
				continue;
			}
			try {
				StorySealService.sendOffer(player, (String) waiting.getValue()[0]);
			} catch (RuntimeException failure) {
				IceeramenMod.LOGGER
						.error("Story Seal board nudge failed for {}", player.func_195047_I_(), failure);
			}
		}
		// An offline player's wait is dropped, but the replay record stays in NBT and can be
		// resumed through ACTION.
		for (Map.Entry<UUID, Long> waiting : new ArrayList<>(CONTINUE_AT.entrySet())) {
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(waiting.getKey());
			if (player == null) {
				CONTINUE_AT.remove(waiting.getKey());
				continue;
			}
			if (player.field_70170_p.func_82737_E() < waiting.getValue()) {
				continue;
			}
			// Removed before starting, so each due wait gets exactly one attempt.
			CONTINUE_AT.remove(waiting.getKey());
			try {
				// A null root yields a null arc and is skipped. activeMission is only reached when
				// a record exists.
				CompoundNBT root = ChronicleState.peek(player);
				String arcId = arc(root);
				ChronicleArc arc = arcId == null ? null : ChronicleRegistry.snapshot().arcs.get(arcId);
				// Skipped when there is no replay or the player already has an
				// active mission.
				if (arc == null || ChronicleState.activeMission(root) != null) {
					continue;
				}
				String blocked = startNext(player, root, arc);
				if (blocked != null) {
					player.func_146105_b(new StringTextComponent(blocked).func_240699_a_(TextFormatting.RED), false);
				}
			} catch (RuntimeException failure) {
				// One player must never kill every other player's replay.
				IceeramenMod.LOGGER
						.error("Chronicle replay continue failed for {}", player.func_195047_I_(), failure);
			}
		}
	}

	@SubscribeEvent
	public static void onServerStopping(FMLServerStoppingEvent event) {
		// Static maps outlive a single server in the same JVM, so pending entries must not carry
		// over into the next one.
		CONTINUE_AT.clear();
		OFFERS.clear();
	}
}
