// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.animation.TransformSheet, only the members the mod calls.
package yesman.epicfight.api.animation;

/** The keyframes of one joint in an animation; the stand-in holds none. */
public class TransformSheet {
}
