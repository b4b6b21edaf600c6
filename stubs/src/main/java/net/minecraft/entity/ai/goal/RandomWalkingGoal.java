// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ai.goal.RandomWalkingGoal, only the members the mod calls.
package net.minecraft.entity.ai.goal;

import net.minecraft.entity.CreatureEntity;

public class RandomWalkingGoal extends Goal {
	protected final CreatureEntity field_75457_a;
	protected final double field_75455_e;

	public RandomWalkingGoal(CreatureEntity creature, double speed) { this.field_75457_a = creature; this.field_75455_e = speed; }
	@Override public boolean func_75250_a() { return false; }
}
