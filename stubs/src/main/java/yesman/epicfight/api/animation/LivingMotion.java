// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.animation.LivingMotion, only the members the mod calls.
package yesman.epicfight.api.animation;

/** A kind of living motion (idle, walk, ...) an animator maps to an animation. */
public interface LivingMotion {
}
