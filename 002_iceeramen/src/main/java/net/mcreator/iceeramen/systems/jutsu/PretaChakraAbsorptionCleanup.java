/*
 * Gives one call that strips owner-linked jutsu effects from a target by calling each listed
 * system's protected-cleanup method in a fixed sequence. It does nothing for a null target, a
 * client-side target or a target that the absorption system does not report as protected.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.minecraft.entity.LivingEntity;
import net.minecraft.world.server.ServerWorld;

/**
 * Removes owner-linked jutsu control and damage from a target once it is under
 * Preta absorption protection.
 */
public final class PretaChakraAbsorptionCleanup {
	private PretaChakraAbsorptionCleanup() {
	}

	public static void clearProtectedJutsuEffects(LivingEntity target) {
		// The server-world check runs before the protection lookup, so client-side entities never
		// reach the other systems.
		if(!(target!=null&&target.field_70170_p instanceof ServerWorld)||
				!PretaChakraAbsorptionSystem.isProtected(target))
			return;
		TsukuyomiFieldSystem.clearProtectedJutsuSession(target);
		ShacklingStakesStatusSystem.clearProtectedJutsuSession(target);
		CrowCloneRootSystem.clearProtectedJutsuControl(target);
		CrowSubstitutionRootSystem.clearProtectedJutsuControl(target);
		CombatControlStatusSystem.clearProtectedJutsuControls(target);
		MovementSlowCoordinator.clearProtectedAreaContributions(target);
		SharinganCoercionStatusSystem.clearProtectedJutsuContributions(target);
		JutsuNaturalDamageTracker.clearProtectedJutsuDamage(target);
		ItachiAmaterasuSystem.clearProtectedJutsuBurn(target);
		InfernoSwordFlameControlSystem.clearProtectedJutsuBurn(target);
	}
}
