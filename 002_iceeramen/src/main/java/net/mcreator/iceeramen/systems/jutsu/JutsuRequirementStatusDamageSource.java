/*
 * Builds attacker-less damage sources tied to a registered jutsu requirement. Both the damage type
 * and the requirement id are checked on construction. The death message names only the victim and
 * the technique's display name.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TranslationTextComponent;

/** Damage without an attacker, attributed to a registered Jutsu requirement. */
final class JutsuRequirementStatusDamageSource extends DamageSource {
	static final String DEATH_KEY = "death.attack.iceeramen_jutsu.registered_status";
	private final String requirementId;
	private final String techniqueName;

	JutsuRequirementStatusDamageSource(String damageType, String requirementId) {
		// The damage type goes through the attacker-based source's shared check before the parent
		// constructor gets it, so both source kinds accept the same types.
		super(JutsuDeathMessageDamageSource.requireDamageType(damageType));
		// The requirement lookup is shared with JutsuRequirementDamageSource, so an unknown or
		// null id throws IllegalArgumentException here too.
		JutsuRequirement requirement = JutsuRequirementDamageSource.requireRegistered(requirementId);
		this.requirementId = requirement.getId();
		this.techniqueName = requirement.getDisplayName();
	}

	String getRequirementId() {
		return requirementId;
	}

	String getTechniqueName() {
		return techniqueName;
	}

	@Override
	public ITextComponent func_151519_b(
			LivingEntity entityLiving) {
		return buildRegisteredStatusMessage(entityLiving.func_145748_c_(), techniqueName);
	}

	static TranslationTextComponent buildRegisteredStatusMessage(
			ITextComponent victimName, String techniqueName) {
		// The status key takes two arguments: the victim's name and the technique's display name.
		return new TranslationTextComponent(DEATH_KEY, victimName,
				new StringTextComponent(techniqueName));
	}
}
