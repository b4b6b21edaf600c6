// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch, only the members the mod calls.
package yesman.epicfight.world.capabilities.entitypatch;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.SoundEvent;

import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.LivingMotion;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.client.animation.ClientAnimator;
import yesman.epicfight.api.collider.Collider;
import yesman.epicfight.api.model.Model;
import yesman.epicfight.api.utils.AttackResult;
import yesman.epicfight.api.utils.EpicFightDamageSource;
import yesman.epicfight.api.utils.ExtendedDamageSource;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.gameasset.Models;
import yesman.epicfight.particle.HitParticleType;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

/**
 * The patch of a living entity: its animator, motions, state and combat queries. Queries return
 * plain values (the entity's attack damage, no impact, no armor negation); nothing is simulated.
 */
public abstract class LivingEntityPatch<T extends LivingEntity> extends EntityPatch<T> {
	public LivingMotion currentLivingMotion = LivingMotions.IDLE;
	public LivingMotion currentCompositeMotion = LivingMotions.IDLE;
	protected EntityState state = new EntityState(false, false, false, false);
	protected final List<LivingEntity> currentlyAttackedEntity = new ArrayList<>();
	protected Animator animator;

	/** Binds the entity, creates the animator and lets the patch register its living animations. */
	@Override
	public void onConstructed(T entity) {
		super.onConstructed(entity);
		// A ClientAnimator is made on either logical side here, while Epic Fight gives a
		// server-side entity a server animator.
		ClientAnimator clientAnimator = new ClientAnimator(this);
		this.animator = clientAnimator;
		initAnimator(clientAnimator);
	}

	public void initAnimator(ClientAnimator animator) {}
	public void updateMotion(boolean considerInaction) {}
	public StaticAnimation getHitAnimation(ExtendedDamageSource.StunType stunType) { return Animations.BIPED_HIT_SHORT; }

	public Animator getAnimator() { return animator; }
	public ClientAnimator getClientAnimator() { return animator instanceof ClientAnimator ? (ClientAnimator) animator : null; }
	public EntityState getEntityState() { return state; }

	public <M extends Model> M getEntityModel(Models<M> models) { return models.biped; }

	/** The model (heading) matrix; identity in the stand-in. */
	public OpenMatrix4f getModelMatrix(float partialTicks) { return new OpenMatrix4f(); }
	/**
	 * Also identity, where Epic Fight builds this matrix from the entity's head rotation.
	 */
	public OpenMatrix4f getHeadMatrix(float partialTicks) { return new OpenMatrix4f(); }

	public void playAnimationSynchronized(StaticAnimation animation, float convertTimeModifier) {
		if (animator != null) animator.playAnimation(animation, convertTimeModifier);
	}

	public ItemStack getValidItemInHand(Hand hand) { return original.func_184586_b(hand); }
	public boolean isOffhandItemValid() { return false; }
	public CapabilityItem getHoldingItemCapability(Hand hand) { return EpicFightCapabilities.getItemStackCapability(getValidItemInHand(hand)); }
	public CapabilityItem getAdvancedHoldingItemCapability(Hand hand) { return getHoldingItemCapability(hand); }
	public void updateHeldItem(CapabilityItem fromCap, CapabilityItem toCap, ItemStack from, ItemStack to, Hand hand) {}

	public ExtendedDamageSource getDamageSource(ExtendedDamageSource.StunType stunType, StaticAnimation animation, Hand hand) {
		return new EpicFightDamageSource("mob", original, stunType, animation, hand);
	}

	/** The entity's attack damage attribute. */
	public float getDamageTo(Entity targetEntity, ExtendedDamageSource source, Hand hand) {
		return (float) original.func_233637_b_(Attributes.field_233823_f_);
	}

	public AttackResult tryHurt(DamageSource damageSource, float amount) { return new AttackResult(AttackResult.ResultType.SUCCESS, amount); }
	public AttackResult tryHarm(Entity target, ExtendedDamageSource damagesource, float amount) { return new AttackResult(AttackResult.ResultType.SUCCESS, amount); }
	public void onHurtSomeone(Entity target, Hand hand, ExtendedDamageSource source, float amount, boolean succeed) {}
	public void gatherDamageDealt(ExtendedDamageSource source, float amount) {}

	public SoundEvent getWeaponHitSound(Hand hand) { return null; }
	public SoundEvent getSwingSound(Hand hand) { return null; }
	public HitParticleType getWeaponHitParticle(Hand hand) { return null; }
	public Collider getColliderMatching(Hand hand) { return null; }
	public int getMaxStrikes(Hand hand) { return 1; }
	public float getArmorNegation(Hand hand) { return 0.0F; }
	public float getImpact(Hand hand) { return 0.0F; }
	public float getWeight() { return 0.0F; }
	public float getStunArmor() { return 0.0F; }
	public float getAttackDirectionPitch() { return 0.0F; }
	public LivingEntity getTarget() { return null; }
	public boolean isTeammate(Entity entityIn) { return false; }

	/** Sounds are not played by the stand-in. */
	public void playSound(SoundEvent sound, float volume, float pitch) {}
	public void playSound(SoundEvent sound, float volume, float pitchModifierMin, float pitchModifierMax) {}
}
