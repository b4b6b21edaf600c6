package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfiles;
import net.minecraft.entity.LivingEntity;

/**
 * Melee reach for an active Stage Three Susanoo, taken from the Stage Four rig
 * profile.
 */
public final class SusanooGroundedStageThreeCombat {
	private SusanooGroundedStageThreeCombat() {
	}

	@Nullable
	public static SusanooPilotedRigProfile profile(LivingEntity owner) {
		// Only Stage Three borrows the Stage Four profile. Every other stage, and an inactive
		// owner, yields null.
		SusanooModeSystem.ActiveState state = SusanooModeSystem.getActiveState(owner);
		if (state == null || state.getStage() != 3)
			return null;
		return SusanooPilotedRigProfiles.forStage(state.getType(), 4);
	}

	public static boolean isActive(LivingEntity owner) {
		return profile(owner) != null;
	}

	/**
	 * Returns only the reach supplied by the larger Stage Four rig beyond the
	 * ordinary reach, never negative.
	 */
	public static double additionalMeleeReach(LivingEntity owner, double ordinaryReach) {
		SusanooPilotedRigProfile profile = profile(owner);
		// A non-finite ordinary reach adds nothing, so NaN never reaches the reach result.
		if (profile == null || !Double.isFinite(ordinaryReach))
			return 0D;
		return Math.max(0D, profile.getVanillaMeleeReach() - ordinaryReach);
	}

}
