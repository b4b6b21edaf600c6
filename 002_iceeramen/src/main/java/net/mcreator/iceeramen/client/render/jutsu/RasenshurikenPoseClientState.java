/*
 * Poses an entity's arm model on the client for the effect by blending its rotation and pivot from
 * the current pose toward a target given by RasenshurikenPoseMath. canPose checks that the owner
 * exists and passes the entity state checks, and that neither the HUD preview nor a pinned
 * Tsukuyomi pose is active. apply leaves the arm untouched and returns false when that check fails
 * or no animating effect exists.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import net.mcreator.iceeramen.client.render.mode.IceeHudPreviewRenderContext;
import net.mcreator.iceeramen.client.render.tsukuyomi.TsukuyomiPinnedPoseClientView;
import net.mcreator.iceeramen.systems.jutsu.RasenshurikenController;
import net.mcreator.iceeramen.systems.jutsu.RasenshurikenPoseMath;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

public final class RasenshurikenPoseClientState {
	private RasenshurikenPoseClientState() {
	}

	public static boolean canPose(LivingEntity owner) {
		return owner != null && owner.func_70089_S() && !owner.func_70608_bn() && owner.field_70737_aN == 0
				&& !IceeHudPreviewRenderContext.isActive() && !TsukuyomiPinnedPoseClientView.isPinned(owner);
	}

	public static boolean apply(LivingEntity owner, ModelRenderer arm, float partial) {
		if (!canPose(owner)) {
			return false;
		}
		RasenshurikenController effect = RasenshurikenController.findAnimating(owner);
		if (effect == null) {
			return false;
		}
		// An effect that is animating but no longer held uses a fixed phase 6 at age 4, so only
		// recoveryAge drives the blend.
		int phase = effect.held() ? effect.phase() : 6;
		float age = effect.held() ? effect.age(partial) : 4.0F;
		float blend = (float) RasenshurikenPoseMath.weight(phase, age, effect.recoveryAge(partial));
		float pitch = (float) Math.toRadians(-RasenshurikenPoseMath.arm(phase, age));
		float inward = (float) Math.toRadians(RasenshurikenPoseMath.inward(phase, age));
		// Pitch and yaw are interpolated by blend; roll is scaled down to zero at full blend.
		arm.field_78795_f = MathHelper.func_219799_g(blend, arm.field_78795_f, pitch);
		arm.field_78796_g = MathHelper.func_219799_g(blend, arm.field_78796_g, inward);
		arm.field_78808_h *= 1.0F - blend;

		// palm is in block units; the pivot targets are multiplied by 16 to become model pixels.
		// 0.57 is the distance set back along the arm's rotated direction.
		Vector3d palm = RasenshurikenPoseMath.localHand(phase, age);
		// Blend the pivot from its resting spot towards a point set back along the
		// rotated arm from the palm, in model pixels.
		arm.field_78800_c = MathHelper.func_219799_g(blend, 5.0F, (float) (palm.field_72450_a
				- 0.57 * Math.sin(pitch) * Math.sin(inward)) * 16.0F);
		// The resting pivot height and depth take different values when the owner's func_213453_ef
		// check is true.
		arm.field_78797_d = MathHelper.func_219799_g(blend, owner.func_213453_ef() ? 3.2F : 2.0F,
				(float) (1.5 - palm.field_72448_b + 0.12 + RasenshurikenPoseMath.crouchOffset(owner)
						- 0.57 * Math.cos(pitch)) * 16.0F);
		arm.field_78798_e = MathHelper.func_219799_g(blend, owner.func_213453_ef() ? 4.0F : 0.0F,
				(float) (-palm.field_72449_c - 0.57 * Math.sin(pitch) * Math.cos(inward)) * 16.0F);
		return true;
	}
}
