/*
 * Mission entry points that other systems call, handed almost entirely to the village mission
 * engine. Starting a mission depends on the mission's definition: live-event definitions are
 * registered rather than started. NPC kills pass through with their damage source, while
 * open-world player kills report only the victim's death onward.
 */
package net.mcreator.iceeramen.systems.missions;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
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
		return VillageMissionEngine.createSnapshot(player);
	}

	/**
	 * The lookup decides the path. A known definition flagged as a live event is registered as an
	 * event. Anything else, including an id with no definition, goes to a normal start with the
	 * flag false.
	 */
	public static boolean start(ServerPlayerEntity player, String missionId) {
		VillageMissionDefinition definition = VillageMissionContent.get(missionId);
		if (definition != null && definition.liveEvent) {
			return VillageMissionEngine.registerEvent(player, missionId);
		}
		return VillageMissionEngine.start(player, missionId, false);
	}

	public static boolean complete(ServerPlayerEntity player, String missionId, boolean administrator) {
		// Short-circuit evaluation means forceComplete is never reached unless administrator is
		// true, so non-administrators always get false and nothing is changed.
		return administrator && VillageMissionEngine.forceComplete(player, missionId);
	}

	public static boolean reset(ServerPlayerEntity player, String missionId) {
		return VillageMissionEngine.reset(player, missionId);
	}

	public static boolean abandon(ServerPlayerEntity player, String missionId) {
		return VillageMissionEngine.abandon(player, missionId);
	}

	public static boolean track(ServerPlayerEntity player, String missionId) {
		return VillageMissionEngine.track(player, missionId);
	}

	/**
	 * The login hook in the village engine returns nothing, so this reports true unconditionally;
	 * callers treat true as a cue to refresh the player's menu snapshot.
	 */
	public static boolean reconcileCompletedMissions(ServerPlayerEntity player) {
		VillageMissionEngine.onLogin(player);
		return true;
	}

	public static void onNpcKilled(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity npc, DamageSource source) {
		VillageMissionEngine.onNpcKilled(player, npc, source);
	}

	public static void onOpenWorldPlayerKilled(ServerPlayerEntity killer, ServerPlayerEntity victim, DamageSource source) {
		VillageMissionEngine.onPlayerDeath(victim);
	}

	public static void onPvpArenaMatchFinished(ServerPlayerEntity winner, ServerPlayerEntity loser, String arena, boolean draw, boolean killWin) {
	}

	/**
	 * Drops the three ticket-related keys and makes sure a compound (NBT type 10) is present under
	 * pvp_kill_cooldowns. A null root is ignored.
	 */
	private static void ensureRootShape(CompoundNBT root) {
		if (root == null) {
			return;
		}
		root.func_82580_o("mission_tickets");
		root.func_82580_o("starter_mission_tickets_granted");
		root.func_82580_o("pvp_ticket_cooldowns");
		if (!root.func_150297_b("pvp_kill_cooldowns", 10)) {
			root.func_218657_a("pvp_kill_cooldowns", new CompoundNBT());
		}
	}
}
