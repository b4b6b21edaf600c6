/*
 * Decides whether an NPC can copy the move its target cast most recently and, if so, casts the
 * NPC's own definition of that move at the target. copied performs every check; canCopy only tests
 * its result, while castNpc runs the checks again, casts, and records the copy in cast history.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcJutsuDefinition;
import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightMovePolicy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.JutsuCastHistory;
import net.minecraft.entity.LivingEntity;
import net.minecraft.world.server.ServerWorld;

/**
 * NPC-hosted Sharingan Copy support. An NPC gains a copied move only when the
 * live target recently used a copyable move that the NPC can cast.
 */
public final class KakashiCopyNpcCast {
	private KakashiCopyNpcCast() {
	}

	public static boolean canCopy(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		return copied(npc, target) != null;
	}

	public static boolean castNpc(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		NpcJutsuDefinition copy = copied(npc, target);
		// copied returns non-null only when the NPC's world is a ServerWorld, so this cast holds.
		if (copy == null || !copy.cast((ServerWorld) npc.field_70170_p, npc, target)) return false;
		JutsuCastHistory.record(npc, copy.getId());
		JutsuSoundHelper.playSharinganCast(npc);
		return true;
	}

	@Nullable
	private static NpcJutsuDefinition copied(
			@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		// 24 * 24 = 576 compares squared distances, matching the player's 24-block range without a
		// square root.
		if (npc == null || target == null || !target.func_70089_S()
				|| !(npc.field_70170_p instanceof ServerWorld) || target.field_70170_p != npc.field_70170_p
				|| npc.func_70068_e(target) > 24.0D * 24.0D) return null;
		JutsuCastHistory.Entry entry = KakashiCopyCastHelper.copyableEntry(target);
		if (entry == null) return null;
		NpcJutsuDefinition definition =
				NpcJutsuRegistry.find(entry.requirementId);
		if (definition == null || KakashiCopyCastHelper.REQUIREMENT_ID.equals(definition.getId())) {
			return null;
		}
		// In an attached fight, the fight's move policy can veto the copied move.
		if (NpcFightRuntime.isAttached(npc)
				&& !NpcFightMovePolicy.isAllowed(definition.getId())) {
			return null;
		}
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		return definition.isInRange(npc, target) && definition.canCast(world, npc, target)
				? definition : null;
	}
}
