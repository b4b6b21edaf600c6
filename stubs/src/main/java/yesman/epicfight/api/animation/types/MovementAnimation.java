// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.animation.types.MovementAnimation, only the members the mod calls.
package yesman.epicfight.api.animation.types;

import yesman.epicfight.api.model.Model;

/** A living-motion animation whose speed follows the entity's movement (not computed here). */
public class MovementAnimation extends StaticAnimation {
	public MovementAnimation(float convertTime, boolean isRepeat, String path, Model model) {
		super(convertTime, isRepeat, path, model);
	}
}
