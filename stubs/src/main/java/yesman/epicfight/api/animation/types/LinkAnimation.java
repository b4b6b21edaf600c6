// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.animation.types.LinkAnimation, only the members the mod calls.
package yesman.epicfight.api.animation.types;

/** The blend from one animation into the next. */
public class LinkAnimation extends DynamicAnimation {
	public LinkAnimation() { super(0.0F, false); }
}
