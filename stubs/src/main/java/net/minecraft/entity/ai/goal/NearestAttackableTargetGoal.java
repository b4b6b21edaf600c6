// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ai.goal.NearestAttackableTargetGoal, only the members the mod calls.
package net.minecraft.entity.ai.goal;

import java.util.function.Predicate;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
	protected final Class<T> field_75307_b;

	public NearestAttackableTargetGoal(MobEntity mob, Class<T> targetClass, boolean checkSight) { super(mob, checkSight); this.field_75307_b = targetClass; }
	public NearestAttackableTargetGoal(MobEntity mob, Class<T> targetClass, boolean checkSight, boolean nearbyOnly) { this(mob, targetClass, checkSight); }
	public NearestAttackableTargetGoal(MobEntity mob, Class<T> targetClass, int chance, boolean checkSight, boolean nearbyOnly, Predicate<LivingEntity> predicate) { this(mob, targetClass, checkSight); }
	/**
	 * This never picks a target, unlike the host, which searches nearby entities of the target
	 * class and ignores the chance and predicate arguments.
	 */
	@Override public boolean func_75250_a() { return false; }
}
