/*
 * Decides whether a killed entity must skip generic rewards: yes for Pain paths, shadow, crow and
 * wood clones, and Inuzuka partners. It is also yes for ShinobiNpcEntity.CustomEntity instances
 * that the world-boss policy suppresses or whose encounter type is story_fight. A null entity
 * fails every instanceof test, so it returns false.
 */
package net.mcreator.iceeramen.systems.progression;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.CrowCloneEntity;
import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.YamatoWoodCloneEntity;
import net.mcreator.iceeramen.systems.bosses.ManagedWorldBossActorPolicy;
import net.mcreator.iceeramen.systems.jutsu.InuzukaPartner;
import net.minecraft.entity.Entity;

/**
 * Decides which combat entities must not grant the generic kill rewards.
 */
public final class RewardlessCombatEntityPolicy {
	private RewardlessCombatEntityPolicy() {
	}

	/**
	 * The world-boss check is tried before the encounter-type check, and either one being true
	 * suppresses rewards; "story_fight" is compared as the literal, so a null encounter type is
	 * simply false.
	 */
	public static boolean suppressesGenericRewards(@Nullable Entity entity) {
		return entity instanceof PainPathEntity
				|| entity instanceof ShadowCloneEntity
				|| entity instanceof CrowCloneEntity
				|| entity instanceof YamatoWoodCloneEntity
				|| entity instanceof InuzukaPartner
				// Managed world-boss actors that opt out of generic NPC rewards.
				|| (entity instanceof ShinobiNpcEntity.CustomEntity
						&& ManagedWorldBossActorPolicy.suppressesGenericNpcRewards(
								(ShinobiNpcEntity.CustomEntity) entity))
				// Story fight NPCs.
				|| (entity instanceof ShinobiNpcEntity.CustomEntity
						&& "story_fight".equals(((ShinobiNpcEntity.CustomEntity) entity).getEncounterType()));
	}
}
