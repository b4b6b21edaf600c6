/*
 * Works out which Kekkei upgrade tier counts for an entity. Players get their stored tier only
 * while the jutsu's tree node and every use unlock are held. Scripted shinobi NPCs get one tier
 * from their persistent data that applies to every eligible requirement id. Any other entity, and
 * any NPC without a world or on the client side, gets 0.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.UnlockStore;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;

public final class KekkeiJutsuUpgradeService {
	public static final String SCRIPTED_NPC_TIER_KEY = "iceeramen_scripted_kekkei_forge_tier";

	private KekkeiJutsuUpgradeService() {
	}

	public static boolean isLearnedEligible(ServerPlayerEntity player, String requirementId) {
		KekkeiJutsuUpgradeDefinition definition = KekkeiJutsuUpgradeCatalog.get(requirementId);
		if (player == null || definition == null)
			return false;
		JutsuRequirement requirement = JutsuRequirementRegistry.get(definition.getRequirementId());
		if (requirement == null)
			return false;
		// Progression lookups that throw count as not learned, so damaged progression data gives 0
		// rather than an exception.
		try {
			if (!JutsuTreeSystem.isRequirementNodeUnlocked(player, definition.getRequirementId()))
				return false;
			for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
				if (!UnlockStore.has(player, unlock.getId()))
					return false;
			}
			return true;
		} catch (RuntimeException malformedProgression) {
			return false;
		}
	}

	public static List<KekkeiJutsuUpgradeDefinition> getLearnedDefinitions(ServerPlayerEntity player) {
		if (player == null)
			return Collections.emptyList();
		List<KekkeiJutsuUpgradeDefinition> result = new ArrayList<>();
		for (KekkeiJutsuUpgradeDefinition definition : KekkeiJutsuUpgradeCatalog.definitions()) {
			if (isLearnedEligible(player, definition.getRequirementId()))
				result.add(definition);
		}
		return Collections.unmodifiableList(result);
	}

	public static int getEffectiveTier(LivingEntity owner, String requirementId) {
		// The NPC tier key is shared by all ids, so setting it to 2 gives tier 2 for every
		// eligible requirement id on that NPC.
		if (owner instanceof ShinobiNpcEntity.CustomEntity) {
			if (owner.field_70170_p == null || owner.field_70170_p.field_72995_K
					|| !KekkeiJutsuUpgradeCatalog.isEligible(requirementId))
				return 0;
			// 99 accepts any numeric tag type
			int tier = owner.getPersistentData().func_150297_b(SCRIPTED_NPC_TIER_KEY, 99)
					? owner.getPersistentData().func_74762_e(SCRIPTED_NPC_TIER_KEY) : 0;
			return resolveEffectiveTier(tier, true);
		}
		if (!(owner instanceof ServerPlayerEntity))
			return 0;
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		return !isLearnedEligible(player, requirementId) ? 0
				: resolveEffectiveTier(KekkeiJutsuUpgradeData.getTier(player, requirementId), true);
	}

	/**
	 * Only a server-side NPC and tiers 0 to 3 are accepted.
	 */
	public static void setScriptedNpcTier(ShinobiNpcEntity.CustomEntity npc, int tier) {
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K)
			throw new IllegalArgumentException("Scripted Kekkei tier requires a logical-server shinobi NPC.");
		if (tier < 0 || tier > KekkeiJutsuUpgradeDefinition.MAX_TIER)
			throw new IllegalArgumentException("Scripted Kekkei tier must be between 0 and 3: " + tier + ".");
		npc.getPersistentData().func_74768_a(SCRIPTED_NPC_TIER_KEY, tier);
	}

	/**
	 * Out-of-range values fall to 0 instead of being clamped: 5 gives 0, not 3. Both callers in
	 * this class pass learned as true.
	 */
	static int resolveEffectiveTier(int storedTier, boolean learned) {
		return learned && storedTier >= 0 && storedTier <= KekkeiJutsuUpgradeDefinition.MAX_TIER ? storedTier : 0;
	}
}
