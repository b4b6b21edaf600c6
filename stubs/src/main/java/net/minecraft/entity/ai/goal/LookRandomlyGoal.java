// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ai.goal.LookRandomlyGoal, only the members the mod calls.
package net.minecraft.entity.ai.goal;

import net.minecraft.entity.MobEntity;

public class LookRandomlyGoal extends Goal {
	protected final MobEntity entity;

	public LookRandomlyGoal(MobEntity entity) { this.entity = entity; }
	@Override public boolean func_75250_a() { return false; }
}
