/*
 * Decides which build stat scales a hit and which defense lane receives it. Outgoing damage is
 * routed to a stat by checking genjutsu first, then jutsu damage, then a requirement read from the
 * damage source, then the held weapon. Incoming damage maps that same stat onto a DefenseLane. The
 * weapon and forge soft multipliers compare the player's effective stat in a lane against a
 * StatRequirementTable requirement, and return 1.0 whenever no requirement applies. All members
 * are static and keep no state, reading only the entity, the damage source and the shared
 * registries.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeDamageHelper;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeCatalog;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeService;
import net.minecraft.entity.player.ServerPlayerEntity;

public final class ShinobiStatLanes {
	public enum DefenseLane {
		PHYSICAL, NINJUTSU, GENJUTSU, DOJUTSU, NONE
	}

	private ShinobiStatLanes() {
	}

	/**
	 * A weapon listed in StatRequirementTable always uses its table lane. Only unlisted items fall
	 * back, to agility for a SwordItem and to strength for anything else, so an unlisted sword
	 * gives "agility" and an unlisted non-sword item gives "strength".
	 */
	public static String meleeLaneStatFor(boolean swordItem, String registryPath) {
		StatRequirementTable.WeaponRequirement listed = StatRequirementTable.weapon(registryPath);
		if (listed != null)
			return listed.lane();
		return swordItem ? "agility" : "strength";
	}

	/** Registry path of the main-hand item, or null when there is no weapon. */
	static String mainHandPath(net.minecraft.entity.Entity attacker) {
		if (!(attacker instanceof net.minecraft.entity.LivingEntity))
			return null;
		// A player whose field_71071_by is null is reported as holding no weapon, the same as an
		// empty hand.
		if (attacker instanceof net.minecraft.entity.player.PlayerEntity
				&& ((net.minecraft.entity.player.PlayerEntity) attacker).field_71071_by == null)
			return null;
		net.minecraft.item.ItemStack stack = ((net.minecraft.entity.LivingEntity) attacker).func_184614_ca();
		// Empty stacks and items without a registry name also yield null rather than a path.
		if (stack == null || stack.func_190926_b() || stack.func_77973_b().getRegistryName() == null)
			return null;
		return stack.func_77973_b().getRegistryName().func_110623_a();
	}

	/**
	 * Soft-requirement multiplier for a player wielding a listed main-hand weapon,
	 * measured against the weapon's requirement in its lane stat. Non-players,
	 * unlisted weapons and nothing-held are 1.0. Fists/unlisted are NOT soft-gated.
	 */
	public static double weaponSoftMultiplier(net.minecraft.entity.Entity attacker) {
		if (!(attacker instanceof net.minecraft.entity.player.PlayerEntity))
			return 1.0;
		StatRequirementTable.WeaponRequirement listed = StatRequirementTable.weapon(mainHandPath(attacker));
		if (listed == null)
			return 1.0;
		// Only listed weapons reach this point; the player's effective stat in the weapon's lane
		// is measured against that weapon's requirement.
		return StatRequirementTable.softMultiplier(ShinobiBuildSystem.getEffectiveStat(attacker, listed.lane()),
				listed.requirement());
	}

	/**
	 * Uses the same guards as mainHandPath but falls back to "strength" instead of null. For a
	 * nameless item it still passes a null path, so the sword check alone decides the lane.
	 */
	public static String meleeLaneStat(net.minecraft.entity.Entity attacker) {
		if (!(attacker instanceof net.minecraft.entity.LivingEntity))
			return "strength";
		if (attacker instanceof net.minecraft.entity.player.PlayerEntity
				&& ((net.minecraft.entity.player.PlayerEntity) attacker).field_71071_by == null)
			return "strength";
		net.minecraft.item.ItemStack stack = ((net.minecraft.entity.LivingEntity) attacker).func_184614_ca();
		if (stack == null || stack.func_190926_b())
			return "strength";
		String path = stack.func_77973_b().getRegistryName() == null ? null
				: stack.func_77973_b().getRegistryName().func_110623_a();
		return meleeLaneStatFor(stack.func_77973_b() instanceof net.minecraft.item.SwordItem, path);
	}

	/**
	 * {@link StatRequirementTable#softMultiplier} applied to the caster's forge-lane
	 * stat against the requirement for the forged Nature's effective tier. Returns
	 * 1.0 for non-server-players and for empty or ineligible requirement ids.
	 */
	public static double forgeSoftMultiplier(net.minecraft.entity.Entity caster, String requirementId) {
		// The null and empty checks run before isEligible, so it is never asked about a missing
		// id; any failed check skips the forge gate with 1.0.
		if (!(caster instanceof ServerPlayerEntity)
				|| requirementId == null || requirementId.isEmpty()
				|| !NatureJutsuUpgradeCatalog.isEligible(requirementId))
			return 1.0;
		// The requirement is keyed to the effective tier, so each tier is measured against its own
		// forgeRequirement in the forge lane stat.
		int tier = NatureJutsuUpgradeService.getEffectiveTier(caster, requirementId).getLevel();
		return forgeSoftMultiplierFor(
				ShinobiBuildSystem.getEffectiveStat(caster, StatRequirementTable.forgeLane()), tier);
	}

	public static double forgeSoftMultiplierFor(double chakra, int tier) {
		return StatRequirementTable.softMultiplier(chakra, StatRequirementTable.forgeRequirement(tier));
	}

	/**
	 * Order matters here. Genjutsu wins over every other check, and non-melee jutsu damage uses
	 * its jutsu stat. After that, a registered requirement on the source overrides the weapon;
	 * only without one does the held item decide.
	 */
	public static String outgoingLaneStat(net.minecraft.util.DamageSource damageSource, net.minecraft.entity.Entity attacker) {
		if (ElementalJutsuDamage.isGenjutsu(damageSource))
			return "genjutsu";
		// Player melee is excluded even when it counts as jutsu damage, so a melee hit takes a
		// jutsu stat only through the requirement check below.
		if (!ShinobiMeleeDamageHelper.isPlayerMelee(damageSource) && ElementalJutsuDamage.isJutsuDamage(damageSource))
			return jutsuScalingStat(damageSource);
		String imbue = registeredScalingStat(ElementalJutsuDamage.requirementFromDamageSource(damageSource));
		if (imbue != null)
			return imbue;
		return meleeLaneStat(attacker);
	}

	public static double outgoingLaneMultiplier(net.minecraft.util.DamageSource damageSource, net.minecraft.entity.Entity attacker) {
		return ShinobiBuildSystem.getLaneDamageMultiplier(attacker, outgoingLaneStat(damageSource, attacker));
	}

	/**
	 * Tries four sources in turn until one yields a registered build stat: the requirement on the
	 * damage source, the effect context captured on it, the currently active effect context, then
	 * the legacy damage-type names. When none matches, the result is "chakra".
	 */
	public static String jutsuScalingStat(net.minecraft.util.DamageSource damageSource) {
		String stat = registeredScalingStat(ElementalJutsuDamage.requirementFromDamageSource(damageSource));
		if (stat != null)
			return stat;

		net.mcreator.iceeramen.systems.jutsu.JutsuEffectContext.Context captured = damageSource == null ? null
				: ElementalJutsuDamage.effectContext(damageSource);
		stat = captured == null ? null : registeredScalingStat(captured.getRequirementId());
		if (stat != null)
			return stat;

		net.mcreator.iceeramen.systems.jutsu.JutsuEffectContext.Context active = net.mcreator.iceeramen.systems.jutsu.JutsuEffectContext
				.current();
		stat = active == null ? null : registeredScalingStat(active.getRequirementId());
		if (stat != null)
			return stat;

		// For example, a source typed "iceeramen_iburi_smoke" with no registered requirement in
		// any context resolves to "agility".
		String legacy = legacyDamageTypeStat(damageSource == null ? null : damageSource.func_76355_l());
		return legacy != null ? legacy : "chakra";
	}

	static String legacyDamageTypeStat(String type) {
		if (type == null)
			return null;
		if ("iceeramen_kaguya_thorns".equals(type) || "iceeramen_kaguya_bone_spikes".equals(type)
				|| "iceeramen_kaguya_bleed".equals(type))
			return "strength";
		if ("iceeramen_iburi_smoke".equals(type) || "iceeramen_iburi_smoke_fist".equals(type))
			return "agility";
		if ("iceeramen_uzumaki_chains".equals(type))
			return "medical";
		if ("iceeramen_itachi_amaterasu".equals(type) || "iceeramen_black_flame".equals(type)
				|| "iceeramen_yasaka_beads".equals(type) || "iceeramen_shadow_strangle".equals(type)
				|| "iceeramen_genjutsu".equals(type))
			return "genjutsu";
		return null;
	}

	/**
	 * Returns a stat only when the id is registered and its scaling stat passes isBuildStat.
	 * Unknown ids and non-build stats give null, so callers keep searching.
	 */
	private static String registeredScalingStat(String requirementId) {
		if (requirementId == null || requirementId.isEmpty())
			return null;
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		return requirement != null && ShinobiBuildSystem.isBuildStat(requirement.getScalingStat())
				? ShinobiBuildSystem.normalizeStat(requirement.getScalingStat())
				: null;
	}

	/**
	 * A null source counts as physical. Genjutsu sources go straight to GENJUTSU, while melee and
	 * jutsu damage go through their scaling stat, so a jutsu that scales on genjutsu but is not
	 * flagged as genjutsu lands in DOJUTSU.
	 */
	public static DefenseLane incomingLane(net.minecraft.util.DamageSource damageSource) {
		if (damageSource == null)
			return DefenseLane.PHYSICAL;
		if (ElementalJutsuDamage.isGenjutsu(damageSource))
			return DefenseLane.GENJUTSU;
		if (ShinobiMeleeDamageHelper.isPlayerMelee(damageSource))
			return defenseLaneForStat(outgoingLaneStat(damageSource, damageSource.func_76346_g()));
		if (ElementalJutsuDamage.isJutsuDamage(damageSource))
			return defenseLaneForStat(jutsuScalingStat(damageSource));
		// Any other source is NONE when func_82725_o is true and PHYSICAL otherwise.
		return damageSource.func_82725_o() ? DefenseLane.NONE : DefenseLane.PHYSICAL;
	}

	/**
	 * Strength, agility and fortitude all share PHYSICAL; any normalized key other than the five
	 * listed gives NONE.
	 */
	public static DefenseLane defenseLaneForStat(String stat) {
		String key = ShinobiBuildSystem.normalizeStat(stat);
		if ("strength".equals(key) || "agility".equals(key) || "fortitude".equals(key))
			return DefenseLane.PHYSICAL;
		else if ("chakra".equals(key))
			return DefenseLane.NINJUTSU;
		else if ("genjutsu".equals(key))
			return DefenseLane.DOJUTSU;
		else
			return DefenseLane.NONE;
	}
}
