package net.mcreator.iceeramen.systems.bosses;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfiles;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.Pose;

/**
 * Resolves shell dimensions without mutating the returned profile.
 */
public final class EmsUchihaNpcHitboxPolicy {
	private EmsUchihaNpcHitboxPolicy() {
	}

	@Nullable
	public static SusanooPilotedRigProfile profileForStage(
			int susanooStage,
			@Nullable SusanooType type) {
		// forStage takes type before stage. A null result means the stage has no rig.
		return SusanooPilotedRigProfiles.forStage(type, susanooStage);
	}

	/**
	 * Returns the Susanoo rig's collision size for the stage, or the grounded dimensions scaled
	 * by the NPC collision scale when the stage has no rig profile.
	 */
	public static EntitySize sizeForStage(
			EntitySize groundedBody,
			float groundedCollisionScale,
			int susanooStage,
			@Nullable SusanooType type,
			Pose pose) {
		if (groundedBody == null || pose == null) {
			throw new IllegalArgumentException(
					"EMS NPC hitbox requires grounded dimensions and a pose.");
		}
		// The scale is validated even when a rig profile exists and the scale goes unused.
		if (!Float.isFinite(groundedCollisionScale) || groundedCollisionScale <= 0F) {
			throw new IllegalArgumentException(
					"EMS NPC grounded collision scale must be finite and positive.");
		}
		SusanooPilotedRigProfile profile = profileForStage(susanooStage, type);
		if (profile == null) {
			// A scale of exactly 1 returns the given instance rather than a scaled copy.
			return groundedCollisionScale == 1F
					? groundedBody
					: groundedBody.func_220313_a(groundedCollisionScale);
		}
		// Only the crouching pose uses the rig's crouching height; every other pose uses the
		// standard collision height.
		return EntitySize.func_220314_b(
				(float) profile.getCollisionWidth(),
				(float) (pose == Pose.CROUCHING
						? profile.getCrouchingCollisionHeight()
						: profile.getCollisionHeight()));
	}
}
