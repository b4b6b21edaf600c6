package net.mcreator.iceeramen.systems.missions.fight;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;

/**
 * Decides whether two entities count as allies when at least one of them is a member of a named NPC encounter.
 * Ordinary non-encounter NPCs are unchanged.
 */
public final class NpcEncounterAlliance {
	private NpcEncounterAlliance() {
	}

	/** True/false when the encounter decides the pair; null leaves it to the ordinary rules. */
	@Nullable
	public static Boolean resolve(@Nullable Entity source, @Nullable Entity target) {
		ShinobiNpcEntity.CustomEntity left = member(source);
		ShinobiNpcEntity.CustomEntity right = member(target);
		if (left == null && right == null)
			return null;
		// a downed member counts as allied to everything, so nothing fights it
		if (NpcAllyController.isDowned(left) || NpcAllyController.isDowned(right))
			return Boolean.TRUE;
		if (left != null && right != null) {
			NpcFightRuntime.Encounter leftEncounter = NpcFightRuntime.encounter(left);
			NpcFightRuntime.Encounter rightEncounter = NpcFightRuntime.encounter(right);
			// Encounters are compared by reference. Different encounters with no ally on either
			// side fall back to the ordinary rules.
			if (leftEncounter != rightEncounter)
				// members of different encounters are allied only when one of them is an ally
				return isAlly(left) || isAlly(right) ? Boolean.TRUE : null;
			// In the same encounter, opposite sides return FALSE, which forces hostility rather
			// than deferring.
			return playerSide(left) == playerSide(right);
		}
		ShinobiNpcEntity.CustomEntity npc = left != null ? left : right;
		Entity other = left != null ? target : source;
		if (!playerSide(npc)) // enemies get no player-side rule
			return null;
		// A player-side member is allied with any player. Non-member mobs are left to the ordinary
		// rules.
		return other instanceof PlayerEntity ? Boolean.TRUE : null;
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity member(@Nullable Entity entity) {
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity))
			return null;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		// Only NPCs currently in an encounter count as members. Others are treated like any
		// non-member.
		return NpcFightRuntime.encounter(npc) != null ? npc : null;
	}

	private static boolean isAlly(ShinobiNpcEntity.CustomEntity npc) {
		return NpcFightRuntime.role(npc) == NpcFightRuntime.Role.ALLY;
	}

	/** Protected NPCs and allies are on the player's side. */
	private static boolean playerSide(ShinobiNpcEntity.CustomEntity npc) {
		NpcFightRuntime.Role role = NpcFightRuntime.role(npc);
		return role == NpcFightRuntime.Role.PROTECTED || role == NpcFightRuntime.Role.ALLY;
	}
}
