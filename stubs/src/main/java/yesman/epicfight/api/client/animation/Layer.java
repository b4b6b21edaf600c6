// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.client.animation.Layer, only the members the mod calls.
package yesman.epicfight.api.client.animation;

import yesman.epicfight.api.animation.AnimationPlayer;

/** One animation layer of a client animator, with its own player. */
public class Layer {
	public final AnimationPlayer animationPlayer = new AnimationPlayer();
}
