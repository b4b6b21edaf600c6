/*
 * Places and sizes truth-seeking orbs so they follow a Susanoo's stage. The stage comes from the
 * player's PlayerSusanooVisualState snapshot and is 0 unless the entity is a client player with
 * tenseigan_chakra_mode active. Each position starts from TenseiganTruthSeekingOrbClientState's
 * default formation. For stages 1 to 5 it is then spread by a stage scale, moved to a stage center
 * height and pushed back by a stage depth. A piloted humanoid, which needs a linked pilot proxy,
 * widens and lowers the formation and enlarges the orb spheres.
 */
package net.mcreator.iceeramen.client.render.mode;

import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class SusanooTruthSeekingOrbVisuals {
	private static final double STAGE_ONE_FORMATION_SCALE = 1.25D;
	private static final double STAGE_TWO_FORMATION_SCALE = 1.75D;
	private static final double STAGE_THREE_FORMATION_SCALE = 2.25D;
	private static final double GROUP_CENTER_HEIGHT_FACTOR = 0.65D;
	private static final double PILOT_STAGE_FOUR_DOWN_FACTOR = 0.80D;
	private static final double PILOT_STAGE_FOUR_SPREAD_FACTOR = 1.15D;
	private static final double BEHIND_DEPTH_FACTOR = 0.80D;
	private static final double STAGE_ONE_CENTER_Y = -0.5525D;
	private static final double STAGE_TWO_CENTER_Y = -0.8450000000000001D;
	private static final double STAGE_THREE_CENTER_Y = -1.1700000000000002D;
	private static final double STAGE_ONE_BEHIND_Z = 1.08D;
	private static final double STAGE_TWO_BEHIND_Z = 1.4400000000000002D;
	private static final double STAGE_THREE_BEHIND_Z = 1.8D;
	// Piloted Stage 4/5 use one shared 4.5x spherical group.
	static final float STAGE_ONE_SPHERE_SCALE = 1.25F;
	static final float STAGE_TWO_SPHERE_SCALE = 1.75F;
	static final float STAGE_THREE_SPHERE_SCALE = 2.25F;
	static final float PILOT_STAGE_FOUR_SPHERE_SCALE = 4.5F;

	private SusanooTruthSeekingOrbVisuals() {
	}

	static Vector3d formationPosition(
			LivingEntity entity, int orbIndex, double time, boolean firstPersonReturn) {
		int stage = activeStackStage(entity);
		return formationPositionForStage(stage, orbIndex, time, firstPersonReturn, isPilotedHumanoid(entity, stage));
	}

	/**
	 * Overload that always treats the visual as not piloted.
	 */
	static Vector3d formationPositionForStage(int stage, int orbIndex, double time, boolean firstPersonReturn) {
		return formationPositionForStage(stage, orbIndex, time, firstPersonReturn, false);
	}

	/**
	 * Stage 0 returns the default formation unchanged. Stage 2 traced with no first-person return,
	 * not piloted, and a default of (0.3, 0.59375): x=0.3×1.75=0.525,
	 * y=−0.845+(0.59375−0.09375)×1.75=0.03, z=1.44.
	 */
	static Vector3d formationPositionForStage(
			int stage, int orbIndex, double time, boolean firstPersonReturn, boolean pilotedHumanoidVisual) {
		requireStage(stage);
		Vector3d normal = TenseiganTruthSeekingOrbClientState.defaultFormationPosition(orbIndex, time, firstPersonReturn);
		if (stage == 0) {
			return normal;
		}

		double formationScale = formationScaleForStage(stage);
		// The piloted changes need both the caller's flag and SusanooModeSystem accepting the
		// stage; when both hold for stage 4, the scale is 2.25×1.15=2.5875 and the center is
		// −1.17×0.80=−0.936.
		boolean pilotedRuntime = pilotedHumanoidVisual && SusanooModeSystem.usesPilotedHumanoidRuntime(stage);
		if (pilotedRuntime) {
			formationScale *= PILOT_STAGE_FOUR_SPREAD_FACTOR;
		}
		// The first-person lift is taken out of the default center and added back after scaling,
		// so it shifts the group by 0.20 without being multiplied; z also moves back by 0.04.
		double firstPersonReturnY = firstPersonReturn ? 0.20D : 0.0D;
		double normalCenterY = 0.09375D + firstPersonReturnY;
		double heightFactor = pilotedRuntime ? PILOT_STAGE_FOUR_DOWN_FACTOR : 1.0D;
		double centerY = centerYForStage(stage) * heightFactor;
		double y = centerY + firstPersonReturnY + (normal.field_72448_b - normalCenterY) * formationScale;
		double z = behindZForStage(stage) + (firstPersonReturn ? 0.04D : 0.0D);
		// Default x is scaled about zero, and the default z is discarded in favor of the stage
		// depth.
		return new Vector3d(normal.field_72450_a * formationScale, y, z);
	}

	static float sphereScale(
			LivingEntity entity, TenseiganTruthSeekingOrbClientState.ControlMode controlMode) {
		int stage = activeStackStage(entity);
		return sphereScaleForStage(stage, controlMode, isPilotedHumanoid(entity, stage));
	}

	static float sphereScaleForStage(
			int stage, TenseiganTruthSeekingOrbClientState.ControlMode controlMode) {
		return sphereScaleForStage(stage, controlMode, false);
	}

	/**
	 * Any control mode other than FORMATION keeps scale 1. Stages 4 and 5 use 4.5 only for a
	 * piloted visual and otherwise the stage-three 2.25; stage 0 gives 1.
	 */
	static float sphereScaleForStage(
			int stage, TenseiganTruthSeekingOrbClientState.ControlMode controlMode,
			boolean pilotedHumanoidVisual) {
		requireStage(stage);
		if (controlMode != TenseiganTruthSeekingOrbClientState.ControlMode.FORMATION) {
			return 1.0F;
		}
		switch (stage) {
			case 1:
				return STAGE_ONE_SPHERE_SCALE;
			case 2:
				return STAGE_TWO_SPHERE_SCALE;
			case 3:
				return STAGE_THREE_SPHERE_SCALE;
			case 4:
			case 5:
				return pilotedHumanoidVisual ? PILOT_STAGE_FOUR_SPHERE_SCALE : STAGE_THREE_SPHERE_SCALE;
			default:
				return 1.0F;
		}
	}

	/**
	 * 0 for entities that are not client players, for inactive Tenseigan chakra mode or for a
	 * missing snapshot; a dismissing snapshot still reports its stage.
	 */
	private static int activeStackStage(LivingEntity entity) {
		if (!(entity instanceof AbstractClientPlayerEntity)
				|| !StatusController.isActive(entity, "tenseigan_chakra_mode")) {
			return 0;
		}
		PlayerSusanooVisualState.Snapshot snapshot = PlayerSusanooVisualState.get((AbstractClientPlayerEntity)entity);
		return snapshot == null ? 0 : snapshot.getStage();
	}

	/**
	 * True only when the stage uses the piloted runtime and SusanooPilotClientView finds a linked
	 * proxy for the player.
	 */
	private static boolean isPilotedHumanoid(LivingEntity entity, int stage) {
		return SusanooModeSystem.usesPilotedHumanoidRuntime(stage)
				&& entity instanceof AbstractClientPlayerEntity
				&& SusanooPilotClientView.linkedProxy((AbstractClientPlayerEntity)entity) != null;
	}

	/**
	 * Stages 4 and 5 reuse the stage-three value here and in the next two lookups; the defaults
	 * match the untouched formation, with scale 1 and center 0.09375.
	 */
	static double formationScaleForStage(int stage) {
		switch (stage) {
			case 1:
				return STAGE_ONE_FORMATION_SCALE;
			case 2:
				return STAGE_TWO_FORMATION_SCALE;
			case 3:
				return STAGE_THREE_FORMATION_SCALE;
			case 4:
			case 5:
				return STAGE_THREE_FORMATION_SCALE;
			default:
				return 1.0D;
		}
	}

	static double centerYForStage(int stage) {
		switch (stage) {
			case 1:
				return STAGE_ONE_CENTER_Y;
			case 2:
				return STAGE_TWO_CENTER_Y;
			case 3:
				return STAGE_THREE_CENTER_Y;
			case 4:
			case 5:
				return STAGE_THREE_CENTER_Y;
			default:
				return 0.09375D;
		}
	}

	private static double behindZForStage(int stage) {
		switch (stage) {
			case 1:
				return STAGE_ONE_BEHIND_Z;
			case 2:
				return STAGE_TWO_BEHIND_Z;
			case 3:
				return STAGE_THREE_BEHIND_Z;
			case 4:
			case 5:
				return STAGE_THREE_BEHIND_Z;
			default:
				return 0.628125D;
		}
	}

	/**
	 * Stage 0 is allowed and means no Susanoo adjustment; anything outside 0 to 5 throws.
	 */
	private static void requireStage(int stage) {
		if (stage < 0 || stage > 5) {
			throw new IllegalArgumentException("Susanoo orb visual stage must be between 0 and 5.");
		}
	}
}
