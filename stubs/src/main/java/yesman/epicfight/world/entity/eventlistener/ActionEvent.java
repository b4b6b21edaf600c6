// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.world.entity.eventlistener.ActionEvent, only the members the mod calls.
package yesman.epicfight.world.entity.eventlistener;

import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/** A player starting an action animation. */
public class ActionEvent<T extends PlayerPatch<?>> extends PlayerEvent<T> {
	private final StaticAnimation animation;

	public ActionEvent(T playerpatch, StaticAnimation animation) {
		super(playerpatch);
		this.animation = animation;
	}

	public StaticAnimation getAnimation() { return animation; }
}
