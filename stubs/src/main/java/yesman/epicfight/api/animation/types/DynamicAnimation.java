// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.animation.types.DynamicAnimation, only the members the mod calls.
package yesman.epicfight.api.animation.types;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.TransformSheet;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** An animation: its joint keyframe sheets, total time and blend-in time. Nothing is computed. */
public abstract class DynamicAnimation {
	protected final Map<String, TransformSheet> jointTransforms = new HashMap<>();
	protected final float convertTime;
	protected final boolean isRepeat;
	protected float totalTime;

	public DynamicAnimation(float convertTime, boolean isRepeat) {
		this.convertTime = convertTime;
		this.isRepeat = isRepeat;
	}

	public Map<String, TransformSheet> getTransfroms() { return jointTransforms; }
	public float getTotalTime() { return totalTime; }

	/** The animation this one stands for (a link animation's target); itself here. */
	public DynamicAnimation getRealAnimation() { return this; }

	public float getPlaySpeed(LivingEntityPatch<?> entitypatch) { return 1.0F; }

	/** The pose at the given time; the stand-in has no keyframes, so the pose is empty. */
	public Pose getPoseByTime(LivingEntityPatch<?> entitypatch, float time, float partialTicks) { return new Pose(); }

	public void tick(LivingEntityPatch<?> entitypatch) {}
	public void end(LivingEntityPatch<?> entitypatch, boolean isEnd) {}
}
