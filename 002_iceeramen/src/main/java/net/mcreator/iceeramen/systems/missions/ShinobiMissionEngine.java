/*
 * Routes mission actions and kill events for a player to one of two backends. Each public method
 * first asks SinglePlayerMissionSystem.shouldHandle. If true, the call goes to the single-player
 * system; otherwise it goes to VillageMissionEngine. The class keeps no state of its own, and the
 * two branches are exclusive, so an event reaches only one backend. The village branch differs in
 * a few places: live-event missions, completion rights and login reconciliation.
 */
package net.mcreator.iceeramen.systems.missions;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.singleplayer.SinglePlayerMissionSystem;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionContent;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionDefinition;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;

public final class ShinobiMissionEngine {

	private ShinobiMissionEngine() {
	}

	public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
		if (SinglePlayerMissionSystem.shouldHandle(player))
			return SinglePlayerMissionSystem.createMenuSnapshot(player);
		return VillageMissionEngine.createMenuSnapshot(player);
	}

	public static boolean start(ServerPlayerEntity player, String missionId) {
		if (SinglePlayerMissionSystem.shouldHandle(player))
			return SinglePlayerMissionSystem.start(player, missionId);
		// A null definition, meaning an unknown id, is not rejected here. It falls through to a
		// normal start with the flag false.
		VillageMissionDefinition definition = VillageMissionContent.get(missionId);
		if (definition != null && definition.liveEvent)
			return VillageMissionEngine.registerEvent(player, missionId);
		return VillageMissionEngine.start(player, missionId, false);
	}

	public static boolean complete(ServerPlayerEntity player, String missionId, boolean administrator) {
		if (SinglePlayerMissionSystem.shouldHandle(player))
			return SinglePlayerMissionSystem.complete(player, missionId, administrator);
		// Because of the short-circuit, a non-administrator on the village path gets false without
		// VillageMissionEngine being called.
		return administrator && VillageMissionEngine.forceComplete(player, missionId);
	}

	public static boolean reset(ServerPlayerEntity player, String missionId) {
		if (SinglePlayerMissionSystem.shouldHandle(player))
			return SinglePlayerMissionSystem.reset(player, missionId);
		return VillageMissionEngine.reset(player, missionId);
	}

	public static boolean abandon(ServerPlayerEntity player, String missionId) {
		if (SinglePlayerMissionSystem.shouldHandle(player))
			return SinglePlayerMissionSystem.abandon(player, missionId);
		return VillageMissionEngine.abandon(player, missionId);
	}

	public static boolean track(ServerPlayerEntity player, String missionId) {
		if (SinglePlayerMissionSystem.shouldHandle(player))
			return SinglePlayerMissionSystem.track(player, missionId);
		return VillageMissionEngine.track(player, missionId);
	}

	public static boolean reconcileCompletedMissions(ServerPlayerEntity player) {
		if (SinglePlayerMissionSystem.shouldHandle(player))
			return SinglePlayerMissionSystem.reconcileCompletedMissions(player);
		// The village login hook returns nothing, so this branch always reports true.
		VillageMissionEngine.onLogin(player);
		return true;
	}

	public static void onNpcKilled(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity npc, DamageSource source) {
		if (SinglePlayerMissionSystem.shouldHandle(player)) {
			SinglePlayerMissionSystem.onNpcKilled(player, npc, source);
			return;
		}
		// The early return above keeps a kill from being counted by both systems.
		VillageMissionEngine.onNpcKilled(player, npc, source);
	}

	public static void onOpenWorldPlayerKilled(ServerPlayerEntity killer, ServerPlayerEntity victim, DamageSource source) {
		// Kills by a single-player-handled killer are not reported to village missions.
		if (SinglePlayerMissionSystem.shouldHandle(killer))
			return;
		// Only the victim is passed on; the killer decides the branch, and the source is not
		// forwarded.
		VillageMissionEngine.onPlayerDeath(victim);
	}

	public static void onPvpArenaMatchFinished(ServerPlayerEntity winner, ServerPlayerEntity loser, String arena, boolean draw, boolean killWin) {
		// Intentionally does nothing.
	}

	private static void ensureRootShape(CompoundNBT root) {
		if (root == null)
			return;
		// Drop legacy ticket data and make sure the kill cooldown compound exists.
		root.func_82580_o("mission_tickets");
		root.func_82580_o("starter_mission_tickets_granted");
		root.func_82580_o("pvp_ticket_cooldowns");
		if (!root.func_150297_b("pvp_kill_cooldowns", 10))
			root.func_218657_a("pvp_kill_cooldowns", new CompoundNBT());
	}
}
