// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ai.goal.WaterAvoidingRandomWalkingGoal, only the members the mod calls.
package net.minecraft.entity.ai.goal;

import net.minecraft.entity.CreatureEntity;

public class WaterAvoidingRandomWalkingGoal extends RandomWalkingGoal {
	public WaterAvoidingRandomWalkingGoal(CreatureEntity creature, double speed) { super(creature, speed); }
}
