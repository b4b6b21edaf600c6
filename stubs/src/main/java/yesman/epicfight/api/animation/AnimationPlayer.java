// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.animation.AnimationPlayer, only the members the mod calls.
package yesman.epicfight.api.animation;

import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.gameasset.Animations;

/** Holds the animation being played and its elapsed time. */
public class AnimationPlayer {
	private DynamicAnimation play = Animations.DUMMY_ANIMATION;
	private float elapsedTime;

	public DynamicAnimation getAnimation() { return play; }
	public float getElapsedTime() { return elapsedTime; }
	public void setPlayAnimation(DynamicAnimation animation) { this.play = animation; this.elapsedTime = 0.0F; }
}
