// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.animation.types.ActionAnimation, only the members the mod calls.
package yesman.epicfight.api.animation.types;

import yesman.epicfight.api.model.Model;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** An animation that moves its entity by root motion; the stand-in computes no motion. */
public class ActionAnimation extends StaticAnimation {
	public ActionAnimation(float convertTime, String path, Model model) {
		super(convertTime, false, path, model);
	}

	/** Whether the entity's delayed movement is replayed; always true here. */
	protected boolean validateMovement(LivingEntityPatch<?> entitypatch, DynamicAnimation animation) { return true; }

	/** Applies root motion; the stand-in has none to apply. */
	protected void move(LivingEntityPatch<?> entitypatch, DynamicAnimation animation) {}

	/** The root motion of this tick; zero here. */
	protected Vec3f getCoordVector(LivingEntityPatch<?> entitypatch, DynamicAnimation animation) { return new Vec3f(0.0F, 0.0F, 0.0F); }
}
