// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.utils.EpicFightDamageSource, only the members the mod calls.
package yesman.epicfight.api.utils;

import net.minecraft.entity.Entity;
import net.minecraft.util.EntityDamageSource;
import net.minecraft.util.Hand;

import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** An entity damage source carrying the stun type, animation, impact and armor negation of an Epic Fight hit. */
public class EpicFightDamageSource extends EntityDamageSource implements ExtendedDamageSource {
	private final StunType stunType;
	private final StaticAnimation animation;
	private final float impact;
	private final float armorNegation;
	private final Entity owner;
	private boolean basicAttack;

	/** Impact and armor negation come from the owner's patch for the hand (0 without a patch). */
	public EpicFightDamageSource(String damageType, Entity owner, StunType stunType, StaticAnimation animation, Hand hand) {
		super(damageType, owner);
		this.owner = owner;
		this.stunType = stunType;
		this.animation = animation;
		EntityPatch<?> patch = owner == null ? null : owner.getCapability(EpicFightCapabilities.CAPABILITY_ENTITY).orElse(null);
		LivingEntityPatch<?> entityPatch = patch instanceof LivingEntityPatch ? (LivingEntityPatch<?>) patch : null;
		this.impact = entityPatch == null ? 0.0F : entityPatch.getImpact(hand);
		this.armorNegation = entityPatch == null ? 0.0F : entityPatch.getArmorNegation(hand);
	}

	public StunType getStunType() { return stunType; }
	public StaticAnimation getAnimation() { return animation; }
	public float getImpact() { return impact; }
	public float getArmorNegation() { return armorNegation; }
	public void setBasicAttack(boolean basicAttack) { this.basicAttack = basicAttack; }
	@Override public boolean isBasicAttack() { return basicAttack; }
	@Override public Entity getOwner() { return owner; }
}
