// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.animation.types.StaticAnimation, only the members the mod calls.
package yesman.epicfight.api.animation.types;

import yesman.epicfight.api.model.Model;

/** A registered animation loaded from a path for a model; ids are counted from 0 in creation order. */
public class StaticAnimation extends DynamicAnimation {
	private static int nextId;
	protected final int animationId;
	protected final String path;
	protected final Model model;
	private boolean basicAttack;

	public StaticAnimation(float convertTime, boolean isRepeat, String path, Model model) {
		super(convertTime, isRepeat);
		synchronized (StaticAnimation.class) { this.animationId = nextId++; }
		this.path = path;
		this.model = model;
	}

	public int getId() { return animationId; }
	public boolean isBasicAttackAnimation() { return basicAttack; }
	public StaticAnimation setBasicAttack(boolean basicAttack) { this.basicAttack = basicAttack; return this; }

	@Override public String toString() { return "StaticAnimation[" + animationId + " " + path + "]"; }
}
