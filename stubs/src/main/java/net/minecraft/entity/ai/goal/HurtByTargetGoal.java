// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ai.goal.HurtByTargetGoal, only the members the mod calls.
package net.minecraft.entity.ai.goal;

import net.minecraft.entity.CreatureEntity;
import net.minecraft.entity.LivingEntity;

public class HurtByTargetGoal extends TargetGoal {
	public HurtByTargetGoal(CreatureEntity creature, Class<?>... excluded) { super(creature, true); }
	@Override public boolean func_75250_a() { LivingEntity r = field_75299_d.func_70643_av(); return r != null && r.func_70089_S(); }
}
