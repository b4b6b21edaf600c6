/*
 * Maps jutsu requirement ids to Water Mirror policies. Three named ids break the mirror, ids the
 * registry lacks or whose slot type is not jutsu are excluded, and the rest reflect. snapshot and
 * validateComplete apply that mapping to every battle-bar-assignable requirement.
 */
package net.mcreator.iceeramen.systems.kage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;

public final class WaterMirrorPolicyCatalog {
	private WaterMirrorPolicyCatalog() {
	}

	public static WaterMirrorInteractionService.Policy policyForRequirement(String requirementId) {
		if ("dust_primitive_world_cylinder".equals(requirementId) || "dust_primitive_world_drill".equals(requirementId) || "tenseigan_golden_wheel_rebirth".equals(requirementId)) return WaterMirrorInteractionService.Policy.BREAKING_BEAM;
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		// Unknown ids and non-jutsu slots pass through the mirror untouched.
		if (requirement == null || !"jutsu".equals(requirement.getSlotType())) return WaterMirrorInteractionService.Policy.EXCLUDED;
		return WaterMirrorInteractionService.Policy.REFLECT;
	}

	public static Map<String, WaterMirrorInteractionService.Policy> snapshot() {
		// LinkedHashMap keeps the registry's iteration order, and the returned map is read-only.
		Map<String, WaterMirrorInteractionService.Policy> policies = new LinkedHashMap<>();
		for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
			if (JutsuRequirementRegistry.isBattleBarAssignable(requirement)) {
				policies.put(requirement.getId(), policyForRequirement(requirement.getId()));
			}
		}
		return Collections.unmodifiableMap(policies);
	}

	public static void validateComplete() {
		for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
			// Only battle-bar-assignable requirements are checked, which matches the entries that
			// snapshot returns.
			if (!JutsuRequirementRegistry.isBattleBarAssignable(requirement)) continue;
			WaterMirrorInteractionService.Policy policy = policyForRequirement(requirement.getId());
			if (policy == null) {
				throw new IllegalStateException("Missing Water Mirror policy for " + requirement.getId() + ".");
			}
		}
	}
}
