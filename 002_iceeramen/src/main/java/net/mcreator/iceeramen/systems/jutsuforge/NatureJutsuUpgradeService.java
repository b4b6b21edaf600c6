package net.mcreator.iceeramen.systems.jutsuforge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.UnlockStore;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * Resolves the server-side Jutsu Forge tier of a caster and scales authored
 * damage and cooldown values through it.
 *
 * <p>The damage and cooldown overloads that take a tier work on a tier
 * captured earlier, so a delayed effect can keep the tier it was created
 * with.</p>
 */
public final class NatureJutsuUpgradeService {
	/** Persistent-data key holding the forge tier of a scripted shinobi NPC. */
	public static final String SCRIPTED_NPC_TIER_KEY = "iceeramen_scripted_nature_forge_tier";

	private NatureJutsuUpgradeService() {
	}

	/**
	 * Player-only eligibility check. The move must be in the upgrade catalog,
	 * its tree node must be unlocked and every use unlock must be held;
	 * malformed or unresolved progression counts as ineligible.
	 */
	public static boolean isLearnedEligible(ServerPlayerEntity player, String requirementId) {
		// The registry and tree lookups below use the catalog definition's requirement id, not the
		// caller's argument.
		NatureJutsuUpgradeDefinition definition = NatureJutsuUpgradeCatalog.get(requirementId);
		if (player == null || definition == null) {
			return false;
		}
		JutsuRequirement requirement = JutsuRequirementRegistry.get(definition.getRequirementId());
		if (requirement == null) {
			return false;
		}
		// Any RuntimeException from the tree or unlock lookups counts as ineligible, so broken
		// progression data yields tier 0 instead of an error.
		try {
			if (!JutsuTreeSystem.isRequirementNodeUnlocked(player, definition.getRequirementId())) {
				return false;
			}
			// An empty use-unlock list passes once the tree node is unlocked.
			for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
				if (!UnlockStore.has(player, unlock.getId())) {
					return false;
				}
			}
			return true;
		} catch (RuntimeException malformedProgression) {
			return false;
		}
	}

	/** The catalog records for the moves the player is currently eligible to upgrade. */
	public static List<NatureJutsuUpgradeDefinition> getLearnedDefinitions(ServerPlayerEntity player) {
		if (player == null) {
			return Collections.emptyList();
		}
		List<NatureJutsuUpgradeDefinition> result = new ArrayList<>();
		// The result keeps catalog order.
		for (NatureJutsuUpgradeDefinition definition : NatureJutsuUpgradeCatalog.definitions()) {
			if (isLearnedEligible(player, definition.getRequirementId())) {
				result.add(definition);
			}
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Resolves the effective tier for a player's learned move or a scripted
	 * shinobi NPC. Ineligible, unlearned, invalid, or client-side requests
	 * always resolve to 0.
	 */
	public static NatureJutsuUpgradeTier getEffectiveTier(Entity caster, String requirementId) {
		// Scripted NPCs skip the learned check; only catalog eligibility and the stored level
		// apply.
		if (caster instanceof ShinobiNpcEntity.CustomEntity) {
			if (caster.field_70170_p == null || caster.field_70170_p.field_72995_K || !NatureJutsuUpgradeCatalog.isEligible(requirementId)) {
				return NatureJutsuUpgradeTier.TIER_0;
			}
			// A missing key reads as level 0.
			int storedTier = caster.getPersistentData().func_150297_b(SCRIPTED_NPC_TIER_KEY, 99)
					? caster.getPersistentData().func_74762_e(SCRIPTED_NPC_TIER_KEY)
					: 0;
			// A stored level outside 0 to 5 does not throw here; it falls back to TIER_0.
			NatureJutsuUpgradeTier tier = NatureJutsuUpgradeTier.tryForLevel(storedTier);
			return tier == null ? NatureJutsuUpgradeTier.TIER_0 : tier;
		}
		// Any other entity, and a null caster, resolves to TIER_0.
		if (!(caster instanceof ServerPlayerEntity)) {
			return NatureJutsuUpgradeTier.TIER_0;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) caster;
		// The stored tier is read only while the move is still learned; otherwise TIER_0 is
		// returned.
		return isLearnedEligible(player, requirementId)
				? NatureJutsuUpgradeData.getTier(player, requirementId)
				: NatureJutsuUpgradeTier.TIER_0;
	}

	/**
	 * Stores a scripted NPC tier. Only allowed on the logical server and for
	 * levels 0 to 5.
	 */
	public static void setScriptedNpcTier(ShinobiNpcEntity.CustomEntity npc, int tier) {
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException("Scripted nature tier requires a logical-server shinobi NPC.");
		}
		// Called only for its range check, so an out-of-range level throws before anything is
		// written.
		NatureJutsuUpgradeTier.forLevel(tier);
		npc.getPersistentData().func_74768_a(SCRIPTED_NPC_TIER_KEY, tier);
	}

	/** The damage multiplier of the caster's effective tier. Damage never reduces. */
	public static double damageMultiplier(Entity caster, String requirementId) {
		return getEffectiveTier(caster, requirementId).getDamageMultiplier();
	}

	/**
	 * Applies the captured tier's damage multiplier to an authored base damage
	 * value, which must be finite and non-negative.
	 */
	public static double scaleDamage(double authoredDamage, NatureJutsuUpgradeTier capturedTier) {
		// NaN, infinities and negatives are rejected so a tier can only scale damage up. Example:
		// 10.0 at TIER_III gives 10.0 * 1.9 = 19.0.
		if (!Double.isFinite(authoredDamage) || authoredDamage < 0.0D) {
			throw new IllegalArgumentException("Nature-jutsu authored damage must be finite and non-negative: " + authoredDamage);
		}
		// A null tier throws instead of defaulting, so a missing capture is never read as TIER_0.
		if (capturedTier == null) {
			throw new IllegalArgumentException("Nature-jutsu damage scaling requires a captured tier.");
		}
		return authoredDamage * capturedTier.getDamageMultiplier();
	}

	/**
	 * Float variant of the captured-tier scaling. Rejects results that do not
	 * fit into a float.
	 */
	public static float scaleDamage(float authoredDamage, NatureJutsuUpgradeTier capturedTier) {
		double scaled = scaleDamage((double) authoredDamage, capturedTier);
		// The float-to-double widening is exact, but the product can leave float range. For
		// example, Float.MAX_VALUE at TIER_V is about 1.02e39, which would cast to infinity.
		if (!Double.isFinite(scaled) || scaled > Float.MAX_VALUE) {
			throw new IllegalArgumentException("Scaled nature-jutsu damage exceeds the float range: " + scaled);
		}
		return (float) scaled;
	}

	/** Resolves the caster's current tier and scales the damage with it. */
	public static double scaleDamage(Entity caster, String requirementId, double authoredDamage) {
		// The tier is resolved at call time; a delayed effect should capture it once and use the
		// tier overload.
		return scaleDamage(authoredDamage, getEffectiveTier(caster, requirementId));
	}

	/**
	 * Cooldowns are not changed by any tier; the arguments are only validated
	 * and the ticks are returned as they are.
	 */
	public static int scaleCooldownTicks(int existingScaledTicks, NatureJutsuUpgradeTier capturedTier) {
		// Every multiplier is 1.0, so the ticks come back unchanged, but negative ticks and a null
		// tier are still rejected.
		if (existingScaledTicks < 0) {
			throw new IllegalArgumentException("An otherwise-scaled cooldown cannot be negative: " + existingScaledTicks);
		}
		if (capturedTier == null) {
			throw new IllegalArgumentException("Cooldown scaling requires a captured nature-jutsu tier.");
		}
		return existingScaledTicks;
	}

	/** Resolves the caster's current tier for the cooldown variant. */
	public static int scaleCooldownTicks(Entity caster, String requirementId, int existingScaledTicks) {
		return scaleCooldownTicks(existingScaledTicks, getEffectiveTier(caster, requirementId));
	}
}
