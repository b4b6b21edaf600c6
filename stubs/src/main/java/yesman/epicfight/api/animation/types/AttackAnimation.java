// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.animation.types.AttackAnimation, only the members the mod calls.
package yesman.epicfight.api.animation.types;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.Hand;
import net.minecraft.world.server.ServerWorld;

import yesman.epicfight.api.model.Model;
import yesman.epicfight.api.utils.ExtendedDamageSource;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** An action animation with attack phases; collision and hit effects are not computed. */
public class AttackAnimation extends ActionAnimation {
	public final Phase[] phases;

	public AttackAnimation(float convertTime, String path, Model model, Phase... phases) {
		super(convertTime, path, model);
		this.phases = phases;
	}

	@Override public void tick(LivingEntityPatch<?> entitypatch) { super.tick(entitypatch); }
	@Override public void end(LivingEntityPatch<?> entitypatch, boolean isEnd) { super.end(entitypatch, isEnd); }
	@Override public float getPlaySpeed(LivingEntityPatch<?> entitypatch) { return super.getPlaySpeed(entitypatch); }

	/** Hurts the entities the phase's collider selects; the stand-in selects none. */
	protected void hurtCollidingEntities(LivingEntityPatch<?> entitypatch, float prevElapsedTime, float elapsedTime,
			EntityState prevState, EntityState state, Phase phase) {}

	/** The damage source the patch builds for the phase's hand. */
	public ExtendedDamageSource getExtendedDamageSource(LivingEntityPatch<?> entitypatch, Entity target, Phase phase) {
		return entitypatch.getDamageSource(ExtendedDamageSource.StunType.SHORT, this, phase.getHand());
	}

	/** The patch's damage for the phase's hand. */
	protected float getDamageTo(LivingEntityPatch<?> entitypatch, LivingEntity target, Phase phase, ExtendedDamageSource source) {
		return entitypatch.getDamageTo(target, source, phase.getHand());
	}

	protected void spawnHitParticle(ServerWorld world, LivingEntityPatch<?> entitypatch, Entity hurtEntity, Phase phase) {}

	/** One attack window of the animation, swung with one hand. */
	public static class Phase {
		protected final float preDelay, contact, recovery;
		protected final Hand hand;

		public Phase(float preDelay, float contact, float recovery, Hand hand) {
			this.preDelay = preDelay;
			this.contact = contact;
			this.recovery = recovery;
			this.hand = hand;
		}

		public Hand getHand() { return hand; }
	}
}
