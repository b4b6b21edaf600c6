package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;

/**
 * Story missions the player begins from the Story tab: the next open mission
 * of each offered arc, grouped by category. The list written to the tab is
 * bounded (48) and its order is fixed by category.
 */
public final class ChronicleOffers {
	private ChronicleOffers() {
	}

	//Cap on the offers written to the Story tab.
	static final int MAX_OFFERS = 48;

	//The tab's sections, in display order.
	static final String[] CATEGORIES = { "clan", "kg", "power", "side", "chronicle" };

	//Server actions from the Story tab.
	public static final String BEGIN = "begin";
	public static final String ABANDON = "abandon";
	//ACCEPT_ORDER takes up a village's waiting orders; HEAR_RECORD replays a
	//Records piece.
	public static final String ACCEPT_ORDER = "accept_order";
	public static final String HEAR_RECORD = "hear_record";
	//How long after abandoning a mission the village orders stay paused.
	static final long ORDER_PAUSE_AFTER_ABANDON = 20 * 600L;
	//Spam guard on story actions.
	static final long ACTION_COOLDOWN = 10L;
	/**
	 * Touched only from onAction, which runs in enqueued work. Entries leave only through forget.
	 */
	private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();

	/** True for arcs whose missions are offered on the Story tab. */
	static boolean offered(ChronicleArc.Kind kind) {
		return kind == ChronicleArc.Kind.SIDE || kind == ChronicleArc.Kind.CHRONICLE
				|| kind == ChronicleArc.Kind.CLAN || kind == ChronicleArc.Kind.POWER;
	}

	/** Current offers, grouped by category in CATEGORIES order. */
	static List<ChronicleMission> offers(ServerPlayerEntity player) {
		CompoundNBT peeked = ChronicleState.peek(player);
		// A player with no stored state is treated as having completed nothing.
		CompoundNBT root = peeked == null ? new CompoundNBT() : peeked;
		List<List<ChronicleMission>> groups = new ArrayList<>();
		for (int i = 0; i < CATEGORIES.length; i++)
			groups.add(new ArrayList<>());
		// Within a category, offers follow the registry map's iteration order.
		for (ChronicleArc arc : ChronicleRegistry.snapshot().arcs.values()) {
			if (!offered(arc.kind))
				continue;
			ChronicleMission next = next(player, root, arc);
			if (next != null)
				groups.get(categoryIndex(arc)).add(next);
		}
		//Categories concatenated in CATEGORIES order.
		List<ChronicleMission> result = new ArrayList<>();
		for (List<ChronicleMission> group : groups)
			result.addAll(group);
		return result;
	}

	/** The offer an arc shows: its first mission that is neither complete nor blocked. */
	@Nullable
	static ChronicleMission next(ServerPlayerEntity player, CompoundNBT root, ChronicleArc arc) {
		for (ChronicleMission mission : arc.missions) {
			// A blocked mission is skipped, not a stopper: a later unblocked mission of the same
			// arc can become the offer.
			if (ChronicleState.isComplete(root, mission.id) || !ChronicleProgress.blockers(player, mission).isEmpty())
				continue;
			return mission;
		}
		return null;
	}

	/**
	 * Display rank by kind alone; unlike categoryIndex it has no separate slot for "kg_" clans.
	 */
	static int order(ChronicleArc.Kind kind) {
		switch (kind) {
		case CLAN:
			return 0;
		case POWER:
			return 1;
		case SIDE:
			return 2;
		default:
			return 3;
		}
	}

	/** The category id of an arc: clan / kg / power / side / chronicle. */
	static String category(ChronicleArc arc) {
		return CATEGORIES[categoryIndex(arc)];
	}

	static int categoryIndex(ChronicleArc arc) {
		if (arc.kind == ChronicleArc.Kind.CLAN) {
			//Clan arcs whose id starts with "kg_" get their own section.
			return arc.id.startsWith("kg_") ? 1 : 0;
		}
		// POWER -> "power", SIDE -> "side", every other kind -> "chronicle".
		switch (arc.kind) {
		case CLAN:
			return 0;
		case POWER:
			return 2;
		case SIDE:
			return 3;
		default:
			return 4;
		}
	}

	/** Append the offer list the Story tab renders (bounded list). */
	static void write(CompoundNBT out, ServerPlayerEntity player) {
		List<ChronicleMission> offers = offers(player);
		String village = ChronicleProgress.village(player);
		ListNBT list = new ListNBT();
		// At most MAX_OFFERS entries. For example, 53 offers writes 48 and sets offers_more to 5.
		for (int i = 0; i < offers.size() && i < MAX_OFFERS; i++) {
			ChronicleMission mission = offers.get(i);
			CompoundNBT entry = ChronicleStoryTab.entry(mission);
			ChronicleArc arc = ChronicleRegistry.snapshot().arcs.get(mission.arc);
			// An offer whose arc is no longer registered is still written, just without group,
			// arc_name and category.
			if (arc != null) {
				//Section label and arc name shown on the tab.
				entry.func_74778_a("group", ChronicleStoryTab.arcGroup(arc, village));
				entry.func_74778_a("arc_name",
						ChronicleStoryTab.clip(ChronicleStoryTab.arcName(arc, village), 120));
				//Category key the tab groups by.
				entry.func_74778_a("category", category(arc));
			}
			list.add(entry);
		}
		out.func_218657_a("offers", list);
		out.func_74768_a("offers_more", Math.max(0, offers.size() - MAX_OFFERS));
	}

	/** Server side of a Story-action packet. */
	static void onAction(ServerPlayerEntity player, String action, String missionId) {
		long now = player.field_70170_p.func_82737_E();
		Long last = LAST_ACTION.get(player.func_110124_au());
		// Drops an action within 10 ticks of the last accepted one. Last 100: tick 105 is ignored,
		// tick 110 is accepted. If the world time went backwards (now < last), the action is
		// accepted.
		if (last != null && now >= last && now - last < ACTION_COOLDOWN)
			return; //spam guard
		// Recorded before dispatch, so failed and unknown actions also start the cooldown.
		LAST_ACTION.put(player.func_110124_au(), now);
		if (ABANDON.equals(action)) {
			String error = abandon(player, missionId);
			if (error != null)
				player.func_146105_b(new StringTextComponent(error).func_240699_a_(TextFormatting.RED), false);
			return;
		}
		if (HEAR_RECORD.equals(action)) {
			String error = ChronicleRecords.hear(player, missionId);
			if (error != null)
				player.func_146105_b(new StringTextComponent(error).func_240699_a_(TextFormatting.RED), false);
			return;
		}
		if (ACCEPT_ORDER.equals(action)) {
			String error = acceptOrder(player, missionId);
			if (error != null)
				player.func_146105_b(new StringTextComponent(error).func_240699_a_(TextFormatting.RED), false);
			return;
		}
		if ("replay".equals(action) || "replay_leave".equals(action)) {
			String error = "replay".equals(action)
					? ChronicleReplay.onAction(player, missionId)
					: ChronicleReplay.onLeave(player, missionId);
			if (error != null)
				player.func_146105_b(new StringTextComponent(error).func_240699_a_(TextFormatting.RED), false);
			return;
		}
		if (StoryDifficulty.isAction(action)) {
			//Difficulty choices.
			String error = StoryDifficulty.onAction(player, action, missionId);
			if (error != null)
				player.func_146105_b(new StringTextComponent(error).func_240699_a_(TextFormatting.RED), false);
			return;
		}
		// Unknown actions give the player no message; they are only logged.
		if (!BEGIN.equals(action)) {
			IceeramenMod.LOGGER.debug("Unknown Chronicle story action {} from {}", action,
					player.func_195047_I_());
			return;
		}
		String error = begin(player, missionId);
		if (error != null)
			player.func_146105_b(new StringTextComponent(error).func_240699_a_(TextFormatting.RED), false);
	}

	/**
	 * Begin an offered mission - only if it is still the live offer of its arc
	 * and no other story mission is active. Returns null on success, or a
	 * player-facing failure.
	 */
	@Nullable
	static String begin(ServerPlayerEntity player, String missionId) {
		ChronicleMission mission = ChronicleRegistry.mission(missionId);
		if (mission == null || !offered(mission.kind))
			return "That story isn't open to you right now.";
		CompoundNBT root = ChronicleState.peek(player);
		// An active mission is refused before the arc's offer is checked.
		if (root != null && ChronicleState.activeMission(root) != null)
			return "Finish or abandon your current story mission first.";
		ChronicleArc arc = ChronicleRegistry.snapshot().arcs.get(mission.arc);
		// Re-derives the live offer so a stale tab entry cannot start. The comparison is by
		// identity, so registry lookups must return the same mission instances.
		if (arc == null || next(player, root == null ? new CompoundNBT() : root, arc) != mission)
			return "That story isn't open to you right now.";
		// The detailed reason goes to the log; the player gets a generic line.
		String error = ChronicleProgress.start(player, mission.id, false);
		if (error != null) {
			IceeramenMod.LOGGER.info("Chronicle offer {} for {} did not start: {}", mission.id,
					player.func_195047_I_(), error);
			return "That story can't begin right now.";
		}
		return null;
	}

	/**
	 * Start the mission the village's orders are waiting on. Returns null on
	 * success, a player-facing failure otherwise.
	 */
	@Nullable
	static String acceptOrder(ServerPlayerEntity player, String missionId) {
		CompoundNBT root = ChronicleState.peek(player);
		if (root != null && ChronicleState.activeMission(root) != null)
			return "Finish or abandon your current story mission first.";
		//Only the currently ordered mission can be taken.
		if (root == null || !missionId.equals(ChronicleSummons.orderedMission(root)))
			return "Those orders aren't waiting for you any more.";
		String error = ChronicleProgress.start(player, missionId, false);
		if (error != null) {
			IceeramenMod.LOGGER.info("Chronicle order {} for {} did not start: {}", missionId,
					player.func_195047_I_(), error);
			return "Those orders can't begin right now.";
		}
		return null;
	}

	/**
	 * Give up the player's current story mission. Returns null on success, or
	 * why nothing could be left.
	 */
	@Nullable
	static String abandon(ServerPlayerEntity player, String missionId) {
		CompoundNBT root = ChronicleState.peek(player);
		String active = root == null ? null : ChronicleState.activeMission(root);
		if (active == null)
			return "You are not on a story mission.";
		if (!active.equals(missionId))
			return "That isn't your current story mission.";
		ChronicleMission mission = ChronicleRegistry.mission(active);
		String village = ChronicleProgress.village(player);
		// Read before abandoning; a higher value afterwards means the Duty was refunded. For
		// example, 2 before and 3 after adds the banked-again sentence.
		int banked = root.func_74762_e("records_duty");
		//Leaving a replay neither pauses nor restores the village orders.
		boolean replay = ChronicleReplay.activeIsReplay(root);
		if (!ChronicleProgress.abandon(player, "left by the player"))
			return "That story mission can't be left right now.";
		// Falls back to the raw id when the mission is no longer registered.
		String title = mission == null ? active : ChronicleText.get(mission.titleKey());
		if (replay) {
			player.func_146105_b(new StringTextComponent(
					"You left the replay at " + title + ". Replay the arc again from the Story tab's "
							+ "Wardrobe.").func_240699_a_(TextFormatting.GRAY), false);
			return null;
		}
		//Pause the village orders for a while, restore the order if the mission
		//was the village's own gate, then tell the player.
		ChronicleSummons.pauseOrders(player, ORDER_PAUSE_AFTER_ABANDON);
		// An unregistered mission is treated as neither a record nor the village's own gate.
		boolean record = mission != null && ChronicleRecords.isRecord(mission, village);
		boolean ordered = mission != null && ChronicleSummons.ownGate(mission, village);
		if (ordered)
			ChronicleSummons.restoreOrder(player, mission);
		player.func_146105_b(new StringTextComponent(leftLine(title, ordered, record,
				root.func_74762_e("records_duty") > banked))
				.func_240699_a_(TextFormatting.GRAY), false);
		return null;
	}

	/** The chat line for a left mission. */
	static String leftLine(String title, boolean ordered, boolean record, boolean refunded) {
		// The orders message wins over the records message when both apply.
		String again = ordered
				? "Your village's messenger has its orders again: talk to them to play it again."
				: record
						? "HEAR it again from the Story tab's Village Records, or from the Wandering Storyteller."
						: "You can begin it again from the Story tab.";
		return "You left " + title + ". " + again + (refunded ? " The Duty it used is banked again." : "");
	}

	/** Forget a player's action cooldown. */
	static void forget(UUID player) {
		// Without this call a player's entry stays in LAST_ACTION indefinitely.
		LAST_ACTION.remove(player);
	}

	//Ids of the current offers, in order.
	static List<String> ids(ServerPlayerEntity player) {
		List<String> ids = new ArrayList<>();
		for (ChronicleMission mission : offers(player))
			ids.add(mission.id);
		// Same order as offers(); callers cannot modify it.
		return Collections.unmodifiableList(ids);
	}
}
