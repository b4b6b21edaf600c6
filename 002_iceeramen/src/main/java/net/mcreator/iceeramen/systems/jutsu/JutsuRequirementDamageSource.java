/*
 * Builds jutsu damage sources that carry both an attacker and a registered technique. The
 * requirement id is resolved in the constructor, so an unknown id throws IllegalArgumentException
 * when the source is created rather than when someone dies. The death message names the victim,
 * the attacker and the technique, plus the held item's name whenever namedHeldItem returns one.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TranslationTextComponent;

/** Damage whose death needs the attacker plus the responsible Jutsu requirement name. */
class JutsuRequirementDamageSource extends JutsuDeathMessageDamageSource {
	static final String DEATH_KEY = "death.attack.iceeramen_jutsu.registered";
	/**
	 * The item key takes a fourth argument, the held item's name; DEATH_KEY takes three.
	 */
	static final String ITEM_DEATH_KEY = "death.attack.iceeramen_jutsu.registered.item";
	private final String requirementId;
	private final String techniqueName;

	JutsuRequirementDamageSource(String damageType, String requirementId, Entity owner) {
		super(damageType, owner);
		JutsuRequirement requirement = requireRegistered(requirementId);
		// The stored id and name come from the registry entry, not from the raw argument.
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
	public ITextComponent func_151519_b(LivingEntity entityLiving) {
		return buildRegisteredMessage(entityLiving.func_145748_c_(),
				field_76386_o.func_145748_c_(),
				techniqueName,
				namedHeldItem(field_76386_o));
	}

	static TranslationTextComponent buildRegisteredMessage(ITextComponent victimName,
			ITextComponent attackerName, String techniqueName,
			@Nullable ITextComponent heldItemName) {
		// A null or blank technique name throws here, so a requirement whose display name is blank
		// fails only when its death message is built.
		ITextComponent technique = new StringTextComponent(requireTechniqueName(techniqueName));
		if (heldItemName != null) {
			return new TranslationTextComponent(ITEM_DEATH_KEY, victimName, attackerName,
					technique, heldItemName);
		}
		return new TranslationTextComponent(DEATH_KEY, victimName, attackerName, technique);
	}

	static JutsuRequirement requireRegistered(String requirementId) {
		// Null becomes an empty string and surrounding spaces are trimmed before the lookup; if
		// the registry returns null, this throws.
		String id = requirementId == null ? "" : requirementId.trim();
		JutsuRequirement requirement = JutsuRequirementRegistry.get(id);
		if (requirement == null) {
			throw new IllegalArgumentException(
					"Jutsu damage requires a registered requirement id: " + requirementId);
		}
		return requirement;
	}

	private static String requireTechniqueName(String techniqueName) {
		if (techniqueName == null || techniqueName.trim().isEmpty()) {
			throw new IllegalArgumentException("Jutsu death messages require a technique name.");
		}
		return techniqueName;
	}
}
