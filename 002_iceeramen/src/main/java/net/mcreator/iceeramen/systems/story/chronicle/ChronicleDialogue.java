package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.fight.NpcEngageGrace;
import net.minecraft.entity.player.ServerPlayerEntity;

/** The in-flight story dialogues, kept server-side. Each one expires after TTL_TICKS. */
final class ChronicleDialogue {

	/** How long an open conversation waits for a reply, in ticks (five minutes). */
	static final long TTL_TICKS = 20L * 60 * 5L;

	static final String SUMMONS_STEP = "@summons";

	/**
	 * Keyed by the random dialogue id sent to the client, not by player, so a reply has to name
	 * the exact conversation.
	 */
	private static final Map<UUID, Open> OPEN = new HashMap<>();

	private ChronicleDialogue() {
	}

	/** An open conversation. */
	static final class Open {
		final UUID player;
		final String runnerToken;
		final String mission;
		final String step;
		final int pages;
		final Set<String> choices;
		final long expires;

		Open(UUID player, String runnerToken, String mission, String step, int pages, Set<String> choices,
				long expires) {
			this.player = player;
			this.runnerToken = runnerToken;
			this.mission = mission;
			this.step = step;
			this.pages = pages;
			this.choices = choices;
			this.expires = expires;
		}
	}

	/**Sends one scripted conversation and opens the SERVER-side record of it.
	 * Every speaker's portrait travels with its own page, {@code {name}} fills
	 * with the player's name whichever page it is on. One conversation at a
	 * time: a new opener displaces the previous one.*/
	static boolean open(ServerPlayerEntity player, String runnerToken, ChronicleMission mission, ChronicleMission.Step step) {
		// Closing first keeps at most one record per player, which isOpen and forPlayer rely on.
		// If the packet is then rejected, the previous conversation is still gone.
		closeFor(player.func_110124_au());
		ChronicleSpeakers speakers = ChronicleRegistry.snapshot().speakers;
		List<ChronicleNetwork.Page> pages = new ArrayList<>();
		for (int i = 0; i < step.speakers.size(); i++) {
			String speaker = step.speakers.get(i);
			String portrait = speakers.portrait(speaker);
			String name = player.func_200200_C_().getString();
			// Pages are numbered from 1 in the text keys. A speaker without a portrait sends an
			// empty string.
			pages.add(new ChronicleNetwork.Page(ChronicleText.get("chronicle.speaker." + speaker), ChronicleText.forPlayer(step.pageKey(i + 1), name), portrait == null ? "" : portrait));
		}
		List<ChronicleNetwork.Choice> choices = new ArrayList<>();
		// Insertion order is kept and duplicate choice ids collapse to one.
		Set<String> ids = new LinkedHashSet<>();
		for (ChronicleMission.Choice choice : step.choices) {
			choices.add(new ChronicleNetwork.Choice(choice.id, ChronicleText.get(step.choiceKey(choice.id))));
			ids.add(choice.id);
		}
		UUID id = UUID.randomUUID();
		ChronicleNetwork.ChronicleDialogueS2CPacket packet;
		try {
			packet = new ChronicleNetwork.ChronicleDialogueS2CPacket(id, ChronicleText.get(mission.titleKey()), pages, choices);
		} catch (IllegalArgumentException invalid) {
			return false;//the packet rejected its contents, nothing is opened
		}
		// The record is stored before the packet is sent, so a reply always finds it. The expiry
		// is the current game time plus 6000 ticks.
		OPEN.put(id, new Open(player.func_110124_au(), runnerToken, mission.id, step.id, pages.size(), Collections.unmodifiableSet(ids), player.field_70170_p.func_82737_E() + TTL_TICKS));
		ChronicleNetwork.openDialogue(player, packet);
		return true;
	}

	/** Opens the records dialogue, one page with the given labelled choices.*/
	static boolean openRecords(ServerPlayerEntity player, String token, List<String[]> labelled) {
		closeFor(player.func_110124_au());
		String portrait = ChronicleRegistry.snapshot().speakers.portrait("storyteller");
		List<ChronicleNetwork.Page> pages = new ArrayList<>();
		pages.add(new ChronicleNetwork.Page(ChronicleText.get("chronicle.speaker.storyteller"), ChronicleText.forPlayer("chronicle.records.ask", player.func_200200_C_().getString()), portrait == null ? "" : portrait));
		List<ChronicleNetwork.Choice> choices = new ArrayList<>();
		Set<String> ids = new LinkedHashSet<>();
		// Each entry is an id followed by its label.
		for (String[] choice : labelled) { choices.add(new ChronicleNetwork.Choice(choice[0], choice[1])); ids.add(choice[0]); }
		UUID id = UUID.randomUUID();
		ChronicleNetwork.ChronicleDialogueS2CPacket packet;
		try { packet = new ChronicleNetwork.ChronicleDialogueS2CPacket(id, ChronicleText.get("chronicle.records.title"), pages, choices); }
		catch (IllegalArgumentException invalid) { return false; }
		OPEN.put(id, new Open(player.func_110124_au(), token, "", "@records", pages.size(), Collections.unmodifiableSet(ids), player.field_70170_p.func_82737_E() + TTL_TICKS));
		ChronicleNetwork.openDialogue(player, packet);
		return true;
	}

	/**Opens the summons proposal of {@code mission}, one page, two choices.*/
	static boolean openSummons(ServerPlayerEntity player, String courierToken, String speaker,
			ChronicleMission mission) {
		closeFor(player.func_110124_au());
		String portrait = ChronicleRegistry.snapshot().speakers.portrait(speaker);
		List<ChronicleNetwork.Page> pages = new ArrayList<>();
		pages.add(new ChronicleNetwork.Page(ChronicleText.get("chronicle.speaker." + speaker),
				ChronicleText.forPlayer(ChronicleSummons.summonsKey(mission), player.func_200200_C_().getString()),
				portrait == null ? "" : portrait));
		List<ChronicleNetwork.Choice> choices = new ArrayList<>();
		choices.add(new ChronicleNetwork.Choice("accept", ChronicleText.get("chronicle.summons.choice.accept")));
		choices.add(new ChronicleNetwork.Choice("later", ChronicleText.get("chronicle.summons.choice.later")));
		Set<String> ids = new LinkedHashSet<>();
		ids.add("accept");
		ids.add("later");
		UUID id = UUID.randomUUID();
		ChronicleNetwork.ChronicleDialogueS2CPacket packet;
		try {
			packet = new ChronicleNetwork.ChronicleDialogueS2CPacket(id,
					ChronicleText.get(mission.titleKey()), pages, choices);
		} catch (IllegalArgumentException invalid) {
			return false;
		}
		OPEN.put(id, new Open(player.func_110124_au(), courierToken, mission.id, SUMMONS_STEP, pages.size(),
				Collections.unmodifiableSet(ids), player.field_70170_p.func_82737_E() + TTL_TICKS));
		ChronicleNetwork.openDialogue(player, packet);
		return true;
	}

	/**A client reply arrived. Answers to conversations this player
	 * does not hold are dropped. */
	static void onReply(ServerPlayerEntity player, UUID id, String choice, int pageIndex) {
		// The record is removed before any check, so each conversation accepts exactly one reply;
		// a late, forged or wrong-page answer still consumes it.
		Open open = OPEN.get(id);
		if (open == null || !open.player.equals(player.func_110124_au()))
			return;
		OPEN.remove(id);
		// Engagement grace is told the dialogue closed whether or not the reply is valid.
		NpcEngageGrace.dialogueClosed(player.func_110124_au(), player.field_70170_p.func_82737_E());
		// The step markers set by openRecords and openSummons route the reply to their own
		// handlers instead of the runner.
		if ("@records".equals(open.step)) {
			if (player.field_70170_p.func_82737_E() > open.expires || !open.choices.contains(choice)
					|| pageIndex != open.pages - 1)
				return;
			ChronicleRecords.onReply(player, choice);
			return;
		}
		if (SUMMONS_STEP.equals(open.step)) {
			if (player.field_70170_p.func_82737_E() > open.expires || !open.choices.contains(choice)
					|| pageIndex != open.pages - 1)
				return;
			ChronicleSummons.onReply(player, open.mission, choice);
			return;
		}
		// For story steps, expiry, "-" and invalid replies all end up as a dismissal for the
		// runner. Records and summons replies that fail their checks are dropped without notifying
		// anyone.
		if (player.field_70170_p.func_82737_E() > open.expires) {
			ChronicleRunner.onDialogueDismissed(player, open.runnerToken);
			return;
		}
		if ("-".equals(choice)) {
			ChronicleRunner.onDialogueDismissed(player, open.runnerToken);
			return;
		}
		// The reply must come from the last page: three speakers give pages == 3, so only
		// pageIndex 2 passes. A step without choices accepts only "+", and the runner then gets a
		// null choice.
		boolean valid = pageIndex == open.pages - 1
				&& (open.choices.isEmpty() ? "+".equals(choice) : open.choices.contains(choice));
		if (!valid) {//out-of-range pages and forged choices cannot advance
			ChronicleRunner.onDialogueDismissed(player, open.runnerToken);
			return;
		}
		ChronicleRunner.onDialogueFinished(player, open.runnerToken, open.mission, open.step,
				open.choices.isEmpty() ? null : choice);
	}

	/** Whether a conversation is awaiting a reply.*/
	static boolean isOpen(UUID player) {
		for (Open open : OPEN.values())
			if (open.player.equals(player))
				return true;
		return false;
	}

	/** Drops every conversation a player holds.*/
	static void closeFor(UUID player) {
		Iterator<Open> it = OPEN.values().iterator();
		while (it.hasNext())
			if (it.next().player.equals(player))
				it.remove();
	}

	/**
	 * Drops every conversation past its deadline and returns the players
	 * they belonged to. */
	static List<UUID> expire(long gameTime) {
		List<UUID> expired = new ArrayList<>();
		Iterator<Open> it = OPEN.values().iterator();
		while (it.hasNext()) {
			Open open = it.next();
			// A reply at exactly the expiry tick is still valid, matching the strict check in
			// onReply.
			if (gameTime <= open.expires)
				continue;
			// Each player appears at most once, because opening always closes the player's earlier
			// record. The runner is not told here.
			expired.add(open.player);
			it.remove();
		}
		return expired;
	}

	/** The conversation a player currently holds, or null.*/
	@Nullable
	static Open forPlayer(UUID player) {
		for (Open open : OPEN.values())
			if (open.player.equals(player))
				return open;
		return null;
	
	}
	/** Drops every open conversation.*/
	static void clear() {
		OPEN.clear();
	}
}
