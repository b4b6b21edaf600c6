// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ai.goal.SwimGoal, only the members the mod calls.
package net.minecraft.entity.ai.goal;

import net.minecraft.entity.MobEntity;

public class SwimGoal extends Goal {
	protected final MobEntity entity;

	public SwimGoal(MobEntity entity) { this.entity = entity; }
	@Override public boolean func_75250_a() { return entity.func_70090_H() || entity.func_180799_ab(); }
}
