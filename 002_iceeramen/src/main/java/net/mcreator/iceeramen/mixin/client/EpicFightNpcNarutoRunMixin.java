/*
 * Adjusts Epic Fight's custom mob patch for ShinobiNpcEntity.CustomEntity only, through two
 * injections that both use require = 0. The first runs while the client animator is set up and
 * maps the RUN motion to EpicFightNarutoRunCompat's animation. The second runs after each motion
 * update, on the client only. It first lets EpicFightFourLegsMotions claim the entity; otherwise
 * it upgrades walking or chasing to that RUN mapping when func_70051_ag() is true.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.mode.EpicFightFourLegsMotions;
import net.mcreator.iceeramen.client.render.mode.EpicFightNarutoRunCompat;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.client.animation.ClientAnimator;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Seeds the Naruto run pose as the RUN animation when the client animator is
 * created, and switches sprinting NPCs from walk to that run pose.
 */
@Mixin(targets = "yesman.epicfight.world.capabilities.entitypatch.CustomMobPatch", remap = false)
public abstract class EpicFightNpcNarutoRunMixin {
	/**
	 * The mapping is added right before setCurrentMotionsAsDefault is invoked, so it is in place
	 * when that call runs.
	 */
	@Inject(method = "initAnimator(Lyesman/epicfight/api/client/animation/ClientAnimator;)V", at = @At(
			value = "INVOKE", target = "Lyesman/epicfight/api/client/animation/ClientAnimator;setCurrentMotionsAsDefault()V"),
			require = 0)
	private void iceeramen$npcNarutoRun(ClientAnimator animator, CallbackInfo callback) {
		Entity original = ((LivingEntityPatch<?>) (Object) this).getOriginal();
		if (!(original instanceof ShinobiNpcEntity.CustomEntity) || animator == null)
			return;
		StaticAnimation run = EpicFightNarutoRunCompat.narutoRunArms();
		if (run != null)
			animator.addLivingAnimation(LivingMotions.RUN, run);
	}

	@Inject(method = "updateMotion(Z)V", at = @At("TAIL"), require = 0)
	private void iceeramen$sprintRuns(boolean considerInaction, CallbackInfo callback) {
		LivingEntityPatch<?> patch = (LivingEntityPatch<?>) (Object) this;
		Entity original = patch.getOriginal();
		// A true result from EpicFightFourLegsMotions.apply means it handled the motion, and the
		// run override is skipped for this update.
		if (original instanceof ShinobiNpcEntity.CustomEntity && original.field_70170_p != null
				&& original.field_70170_p.field_72995_K
				&& EpicFightFourLegsMotions.apply(patch.getClientAnimator(), original))
			return;
		if (!(original instanceof ShinobiNpcEntity.CustomEntity) || original.field_70170_p == null
				|| !original.field_70170_p.field_72995_K || !original.func_70051_ag())
			return;
		// Only WALK and CHASE are upgraded; every other motion chosen by updateMotion is kept.
		if (patch.currentLivingMotion != LivingMotions.WALK && patch.currentLivingMotion != LivingMotions.CHASE)
			return;
		ClientAnimator animator = patch.getClientAnimator();
		// The RUN slot must still hold the exact narutoRunArms instance, so a RUN animation set
		// elsewhere is not overridden. The null check stops a null slot from matching a null run
		// animation.
		if (animator == null || animator.getLivingMotion(LivingMotions.RUN) != EpicFightNarutoRunCompat.narutoRunArms()
				|| EpicFightNarutoRunCompat.narutoRunArms() == null)
			return;
		// Both current motions are set at TAIL, after the patch has made its own choice, so RUN
		// wins for this update.
		patch.currentLivingMotion = LivingMotions.RUN;
		patch.currentCompositeMotion = LivingMotions.RUN;
	}
}
