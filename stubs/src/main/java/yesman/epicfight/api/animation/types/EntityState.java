// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.animation.types.EntityState, only the members the mod calls.
package yesman.epicfight.api.animation.types;

/** What an entity may do while an animation plays. */
public class EntityState {
	private final boolean attacking, inaction, hurt, knockDown;

	public EntityState(boolean attacking, boolean inaction, boolean hurt, boolean knockDown) {
		this.attacking = attacking;
		this.inaction = inaction;
		this.hurt = hurt;
		this.knockDown = knockDown;
	}

	public boolean attacking() { return attacking; }
	public boolean inaction() { return inaction; }
	public boolean hurt() { return hurt; }
	public boolean knockDown() { return knockDown; }
}
