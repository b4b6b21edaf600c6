package net.mcreator.iceeramen.systems.dungeons.run;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntArena;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * Single check for "is this shinobi tied up right now?", shared by everything that has to decide whether a player can be
 * sent somewhere.
 */
public final class DungeonBusyCheck {
	private DungeonBusyCheck() {
	}

	/**
	 * Why this player is busy right now, or {@code null} when they're free. Checks run in priority order; the first match wins.
	 */
	@Nullable
	public static String reason(ServerPlayerEntity player) {
		// Every later check reads from the player, so this null test has to stay first.
		if (player == null || player.field_71135_a == null || player.field_70128_L)
			return "Offline";
		if (!player.func_70089_S())
			return "Down";
		if (DungeonRunService.isInRun(player))
			return "In a dungeon run";
		if (net.mcreator.iceeramen.systems.jutsu.KamuiSpace.hasReturnRecord(player)
				|| net.mcreator.iceeramen.systems.jutsu.KamuiSpace.isInKamui(player))
			return "In the Kamui space";
		// In the PvP arena, or still recovering from a match
		if (net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem.isInMatch(player)
				|| player.getPersistentData().func_74764_b("iceeramen_pvp_arena_recovery"))
			return "In the PvP arena";
		// Chunin exam events
		if (LoreChuninEventService.isParticipant(player.func_110124_au())
				|| ChuninExamStorySystem.isFinalsFightActive(player)
				// In genin exam
				|| GeninExamStorySystem.isIrukaFightActive(player)
				|| ShinobiTutorialSystem.isActive(player))
			return "In an exam";
		if (TailedBeastHuntArena.isLocked(player))
			return "In a tailed beast hunt";
		if (VillageMissionEngine.isCompetitiveParticipant(player)
				|| ClanMissionSystem.isSeveringBondsRestricted(player)
				|| ClanMissionSystem.isSurpassingSerpentRestricted(player)
				|| ClanMissionSystem.isHuntForItachiRestricted(player))
			return "In a mission fight";
		// This runs after the mission checks, so a player in a mission fight who is also on a
		// Chronicle step reports the mission fight.
		if (hasActiveChronicleStep(player))
			return "On a Chronicle step";
		// Trapped, bound or sealed by a technique
		if (net.mcreator.iceeramen.systems.jutsu.TsukuyomiFieldSystem.isTrapped(player)
				|| net.mcreator.iceeramen.systems.jutsu.ShacklingStakesStatusSystem.isActive(player)
				|| net.mcreator.iceeramen.systems.jutsu.NarakaPathJutsu.isOccupant(player)
				|| net.mcreator.iceeramen.systems.jutsu.NarakaPathJutsu.isCaptive(player)
				|| net.mcreator.iceeramen.systems.jutsu.DustBeamClashService.isParticipant(player)
				|| net.mcreator.iceeramen.systems.jutsu.UzumakiChainsSealingSystem.isSealing(player))
			return "Held by a technique";
		// Callers tell a free player by null, not by an empty string.
		return null;
	}

	/**
	 * Does this player have a Chronicle step running? Any failure while reading the state counts as "no".
	 */
	private static boolean hasActiveChronicleStep(ServerPlayerEntity player) {
		try {
			// A player with no Chronicle state gets null here, which counts as free.
			net.minecraft.nbt.CompoundNBT root = net.mcreator.iceeramen.systems.story.chronicle.ChronicleState.peek(player);
			return root != null && net.mcreator.iceeramen.systems.story.chronicle.ChronicleState.activeMission(root) != null;
		} catch (RuntimeException guard) {
			// Unreadable Chronicle state never blocks a player. Only RuntimeException is caught,
			// so Errors still propagate.
			return false;
		}
	}
}
