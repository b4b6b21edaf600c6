package net.mcreator.iceeramen.client.render.jutsu;

import net.mcreator.iceeramen.entity.renderer.ChidoriJutsuEntityRenderer;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.HandSide;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only Chidori pose controller.
 *
 * <p>Uses {@link ChidoriJutsuEntityRenderer.HeldChidoriVisualState} to distinguish charging,
 * thrusting, and the directional discharge, and only rewrites arm angles on the given
 * {@code ModelRenderer} parts.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class ChidoriJutsuPoseClientState {
	public enum PoseState {
		NONE,
		CHARGING,
		THRUST,
		CURRENT_DISCHARGE
	}

	private ChidoriJutsuPoseClientState() {
	}

	/**
	 * Order matters. Discharge is checked before thrust, and thrust before held, so when several
	 * states report true the earliest one wins.
	 */
	public static PoseState getPose(LivingEntity owner) {
		ChidoriJutsuEntityRenderer.HeldChidoriVisualState chidori = ChidoriJutsuEntityRenderer.findHeldVisual(owner);
		if (chidori == null) {
			return PoseState.NONE;
		}
		if (chidori.isOutwardDischargeState()) {
			return PoseState.CURRENT_DISCHARGE;
		}
		if (chidori.isThrustState()) {
			return PoseState.THRUST;
		}
		return chidori.isHeldState() ? PoseState.CHARGING : PoseState.NONE;
	}

	/**
	 * Any phase other than NONE uses the bow aim pose.
	 */
	public static boolean shouldUseBowAimPose(LivingEntity owner) {
		return getPose(owner) != PoseState.NONE;
	}

	public static boolean applyPose(LivingEntity owner,
		ModelRenderer head,
		ModelRenderer rightArm,
		ModelRenderer leftArm) {
		// A false return means no part was changed, so the caller's pose stays as it was. The head
		// is only read, never written.
		if (owner == null || head == null || rightArm == null || leftArm == null) {
			return false;
		}
		PoseState state = getPose(owner);
		if (state == PoseState.NONE) {
			return false;
		}

		boolean leftDominant = owner.func_184591_cq() == HandSide.LEFT;
		// The sign mirrors the yaw and roll offsets for left-handed entities. For example, while
		// charging the dominant yaw is head yaw - 0.38 for a right-handed entity and head yaw +
		// 0.38 for a left-handed one.
		float side = leftDominant ? -1.0F : 1.0F;
		ModelRenderer dominant = leftDominant ? leftArm : rightArm;
		ModelRenderer support = leftDominant ? rightArm : leftArm;

		if (state == PoseState.CURRENT_DISCHARGE) {
			// Discharge: the striking hand follows the head's aim while the off hand stays near the body.
			dominant.field_78795_f = -0.72F + head.field_78795_f * 0.18F;
			dominant.field_78796_g = head.field_78796_g - side * 0.62F;
			dominant.field_78808_h = -side * 0.18F;
			support.field_78795_f = 0.14F;
			support.field_78796_g = head.field_78796_g + side * 0.08F;
			support.field_78808_h = side * 0.06F;
		} else if (state == PoseState.THRUST) {
			// Thrust phase: the dominant arm points straight forward.
			dominant.field_78795_f = -1.48F + head.field_78795_f;
			dominant.field_78796_g = head.field_78796_g - side * 0.08F;
			dominant.field_78808_h = 0.0F;
			support.field_78795_f = 0.50F;
			support.field_78796_g = head.field_78796_g + side * 0.45F;
			support.field_78808_h = side * 0.18F;
		} else {
			// Charging phase: dominant hand held at chest height, the other hand supporting it.
			dominant.field_78795_f = -1.08F + head.field_78795_f * 0.34F;
			dominant.field_78796_g = head.field_78796_g - side * 0.38F;
			dominant.field_78808_h = -side * 0.10F;
			support.field_78795_f = 0.18F;
			support.field_78796_g = head.field_78796_g + side * 0.16F;
			support.field_78808_h = side * 0.22F;
		}
		return true;
	}
}
