/*
 * A requirement damage source whose true-source lookup reports no entity, even though the
 * constructor still passes an owner to the parent.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;

/// Operator self-test probes have no attributed source entity.
///
final class OperatorSelfTestJutsuRequirementDamageSource extends JutsuRequirementDamageSource {
	OperatorSelfTestJutsuRequirementDamageSource(String damageType, String requirementId, Entity owner) {
		super(damageType, requirementId, owner);
	}

	@Override
	@Nullable
	public Entity func_76346_g() {
		return null;
	}
}
