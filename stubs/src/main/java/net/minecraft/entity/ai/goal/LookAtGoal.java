// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ai.goal.LookAtGoal, only the members the mod calls.
package net.minecraft.entity.ai.goal;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;

public class LookAtGoal extends Goal {
	protected final MobEntity field_75332_b;
	protected final Class<? extends LivingEntity> field_75329_f;
	protected final float field_75333_c;

	public LookAtGoal(MobEntity entity, Class<? extends LivingEntity> watchTarget, float maxDistance) { this.field_75332_b = entity; this.field_75329_f = watchTarget; this.field_75333_c = maxDistance; }
	@Override public boolean func_75250_a() { return false; }
}
