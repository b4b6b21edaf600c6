// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.world.entity.ai.goal.TargetChasingGoal, only the members the mod calls.
package yesman.epicfight.world.entity.ai.goal;

import net.minecraft.entity.ai.goal.Goal;

import yesman.epicfight.world.capabilities.entitypatch.MobPatch;

/** The goal that chases a mob's target; the stand-in runs no AI, so it never starts. */
public class TargetChasingGoal extends Goal {
	protected final MobPatch<?> mobpatch;

	public TargetChasingGoal(MobPatch<?> mobpatch) { this.mobpatch = mobpatch; }

	@Override public boolean func_75250_a() { return false; }
	@Override public void func_75246_d() {}
}
