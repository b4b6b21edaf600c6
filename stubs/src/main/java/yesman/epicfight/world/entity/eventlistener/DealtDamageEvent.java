// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.world.entity.eventlistener.DealtDamageEvent, only the members the mod calls.
package yesman.epicfight.world.entity.eventlistener;

import net.minecraft.entity.LivingEntity;

import yesman.epicfight.api.utils.ExtendedDamageSource;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/** A player having dealt damage to a target. */
public class DealtDamageEvent<T extends ServerPlayerPatch> extends PlayerEvent<T> {
	private final LivingEntity target;
	private final ExtendedDamageSource damageSource;
	private final float attackDamage;

	public DealtDamageEvent(T playerpatch, LivingEntity target, ExtendedDamageSource source, float damage) {
		super(playerpatch);
		this.target = target;
		this.damageSource = source;
		this.attackDamage = damage;
	}

	public LivingEntity getTarget() { return target; }
	public ExtendedDamageSource getDamageSource() { return damageSource; }
	public float getAttackDamage() { return attackDamage; }
}
