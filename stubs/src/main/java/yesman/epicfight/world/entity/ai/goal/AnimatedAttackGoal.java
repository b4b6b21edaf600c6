// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.world.entity.ai.goal.AnimatedAttackGoal, only the members the mod calls.
package yesman.epicfight.world.entity.ai.goal;

import net.minecraft.entity.ai.goal.Goal;

import yesman.epicfight.world.capabilities.entitypatch.MobPatch;

/** The goal that plays a mob's combat behaviors; the stand-in runs no AI, so it never starts. */
public class AnimatedAttackGoal<T extends MobPatch<?>> extends Goal {
	protected final T mobpatch;
	protected final CombatBehaviors<T> combatBehaviors;

	public AnimatedAttackGoal(T mobpatch, CombatBehaviors<T> combatBehaviors) {
		this.mobpatch = mobpatch;
		this.combatBehaviors = combatBehaviors;
	}

	@Override public boolean func_75250_a() { return false; }
	@Override public void func_75246_d() {}
}
