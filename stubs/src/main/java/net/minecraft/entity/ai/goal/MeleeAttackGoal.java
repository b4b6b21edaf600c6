// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ai.goal.MeleeAttackGoal, only the members the mod calls.
package net.minecraft.entity.ai.goal;

import net.minecraft.entity.CreatureEntity;
import net.minecraft.entity.LivingEntity;

public class MeleeAttackGoal extends Goal {
	protected final CreatureEntity field_75441_b;
	private final double speed;
	private final boolean useLongMemory;

	public MeleeAttackGoal(CreatureEntity creature, double speed, boolean useLongMemory) { this.field_75441_b = creature; this.speed = speed; this.useLongMemory = useLongMemory; }
	@Override public boolean func_75250_a() { LivingEntity t = field_75441_b.func_70638_az(); return t != null && t.func_70089_S(); }
	protected double func_179512_a(LivingEntity target) { return field_75441_b.func_213311_cf() * 2.0F * field_75441_b.func_213311_cf() * 2.0F + target.func_213311_cf(); }
	/**
	 * This swings on every call within reach, while the host also waits out a 20-tick cooldown
	 * between hits.
	 */
	protected void func_190102_a(LivingEntity enemy, double distanceSq) {
		if (distanceSq <= func_179512_a(enemy)) { field_75441_b.func_184609_a(net.minecraft.util.Hand.MAIN_HAND); field_75441_b.func_70652_k(enemy); }
	}
}
