/*
 * Connects Epic Fight combat to the Susanoo pilot proxy, so that the proxy replays its owner's
 * attack animations and borrows the owner's combat stats. register() installs the hitbox pose
 * provider, the combat-bridge delegate, weapon compat, the patch-registry listener and, on the
 * client, a renderer hook. When a proxy is linked, a listener on the owner's server action events
 * passes each animation to SusanooPilotCombatBridge.tryMirrorOwnerAction. mirrorOwnerAction plays
 * an accepted animation on the proxy and records it in MIRRORED_ACTIONS, keyed by the owner's
 * UUID. The public static hooks read that record to silence the owner's own collision and swing
 * sound, to match the proxy's play speed, and to clear the record when the animation ends.
 */
package net.mcreator.iceeramen.compat.epicfight;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.jutsu.PerfectSusanooFlightOrientation;
import net.mcreator.iceeramen.systems.jutsu.PerfectSusanooHitboxLayout;
import net.mcreator.iceeramen.systems.jutsu.SusanooBasicAttackNetwork;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotCombatBridge;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotEntities;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotLifecycle;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponEquipmentView;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.Pose;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.client.animation.ClientAnimator;
import yesman.epicfight.api.collider.Collider;
import yesman.epicfight.api.forgeevent.EntityPatchRegistryEvent;
import yesman.epicfight.api.model.Model;
import yesman.epicfight.api.utils.AttackResult;
import yesman.epicfight.api.utils.ExtendedDamageSource;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.gameasset.Models;
import yesman.epicfight.particle.HitParticleType;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.entity.eventlistener.DealtDamageEvent;
import yesman.epicfight.world.entity.eventlistener.PlayerEventListener;

public final class EpicFightSusanooPilotCompat {
	/**
	 * A fixed id, so that the same action listener can be found and removed on relink or on proxy
	 * removal.
	 */
	private static final UUID ACTION_LISTENER_ID = UUID.fromString("a21fc43f-b486-45df-913c-e9ad0d622ecc");
	/**
	 * Holds at most one mirrored action per owner UUID, because put replaces the earlier entry. A
	 * concurrent map is used because the hooks read it and remove stale entries.
	 */
	private static final Map<UUID, MirroredAction> MIRRORED_ACTIONS = new ConcurrentHashMap<>();
	private static final SusanooPilotCombatBridge.Delegate DELEGATE = new EpicFightDelegate();
	/**
	 * Guarded by the synchronized register(), so repeated calls install nothing twice.
	 */
	private static boolean registered;

	private EpicFightSusanooPilotCompat() {
	}

	/**
	 * Idempotent: only the first call does any work. The order installs the pose provider and the
	 * delegate before this class subscribes to the mod bus.
	 */
	public static synchronized void register() {
		if (registered)
			return;
		registered = true;
		PerfectSusanooHitboxLayout.installPoseProvider(EpicFightSusanooBodyHitboxes::sample);
		SusanooPilotCombatBridge.installDelegate(DELEGATE);
		EpicFightSusanooWeaponCompat.register();
		FMLJavaModLoadingContext.get().getModEventBus().register(EpicFightSusanooPilotCompat.class);
		// The client hook is loaded by name only on the client dist, so this common class has no
		// compile-time reference to it. Any reflective failure stops startup with an
		// IllegalStateException instead of running without the renderer.
		if (FMLEnvironment.dist.isClient()) {
			try {
				Class<?> clientHook = Class.forName("net.mcreator.iceeramen.client.render.mode.EpicFightSusanooPilotClientCompat");
				clientHook.getMethod("registerModBus").invoke(null);
			} catch (ReflectiveOperationException exception) {
				throw new IllegalStateException("Failed to register the Epic Fight Susanoo client renderer.", exception);
			}
		}
	}

	@SubscribeEvent
	public static void onEntityPatchRegistry(EntityPatchRegistryEvent event) {
		// The factory returns a supplier that builds a fresh SusanooPilotEntityPatch for each
		// SusanooPilotEntity, and null for any other entity of that type.
		event.getTypeEntry().put(SusanooPilotEntities.SUSANOO_PILOT, entity -> () -> entity instanceof SusanooPilotEntity
				? new SusanooPilotEntityPatch()
				: null);
	}

	/**
	 * Returns true when the owner's own attack collision should be skipped, because the proxy
	 * performs the hit instead. Non-player patches and a null animation always give false.
	 */
	public static boolean shouldSuppressOriginalCollision(LivingEntityPatch<?> attackerPatch, StaticAnimation animation) {
		if (!(attackerPatch instanceof ServerPlayerPatch) || !(attackerPatch.getOriginal() instanceof ServerPlayerEntity) || animation == null)
			return false;
		ServerPlayerEntity owner = (ServerPlayerEntity) attackerPatch.getOriginal();
		SusanooPilotEntity liveProxy = linkedProxy(owner);
		// While perfect flight is active, every owner animation is suppressed, whether or not a
		// mirrored record exists.
		if (liveProxy != null && liveProxy.isPerfectFlightActive())
			return true;
		MirroredAction accepted = MIRRORED_ACTIONS.get(owner.func_110124_au());
		// Otherwise only the animation that was actually mirrored is suppressed, matched by id,
		// and only if it was recorded against a proxy.
		if (accepted == null || accepted.animationId != animation.getId() || accepted.proxyUuid == null)
			return false;
		SusanooPilotEntity proxy = linkedProxy(owner);
		if (proxy != null && accepted.proxyUuid.equals(proxy.func_110124_au()))
			return true;
		// The record points at a proxy that is no longer the linked one, so it is dropped. The
		// two-argument remove deletes it only if it is still the same entry, which keeps a newer
		// record stored meanwhile.
		MIRRORED_ACTIONS.remove(owner.func_110124_au(), accepted);
		return false;
	}

	/**
	 * Convenience overload that assumes the main hand.
	 */
	public static List<Entity> augmentSusanooSwordCollider(LivingEntityPatch<?> attackerPatch, List<Entity> animatedHits) {
		return augmentSusanooSwordCollider(attackerPatch, animatedHits, Hand.MAIN_HAND);
	}

	/**
	 * Returns the animation's hit list unchanged unless the attacker is the proxy patch, its owner
	 * is a server player and the owner has a sword equipped. Only then does
	 * SusanooBasicAttackNetwork extend the targets.
	 */
	public static List<Entity> augmentSusanooSwordCollider(LivingEntityPatch<?> attackerPatch,
			List<Entity> animatedHits, Hand hand) {
		if (!(attackerPatch instanceof SusanooPilotEntityPatch) || !(attackerPatch.getOriginal() instanceof SusanooPilotEntity))
			return animatedHits;
		SusanooPilotEntity proxy = (SusanooPilotEntity) attackerPatch.getOriginal();
		PlayerEntity rawOwner = proxy.getOwnerPlayer();
		if (!(rawOwner instanceof ServerPlayerEntity) || !SusanooWeaponEquipmentView.isSwordEquipped(rawOwner))
			return animatedHits;
		return SusanooBasicAttackNetwork.augmentEpicSwordTargets((ServerPlayerEntity) rawOwner, proxy,
				animatedHits, hand);
	}

	/**
	 * Mutes the owner's swing sound only while the matching mirrored animation belongs to the
	 * currently linked proxy and SusanooPilotLifecycle still judges the link valid. This avoids a
	 * double swing sound from owner and proxy.
	 */
	public static boolean shouldSuppressOriginalPilotSwingSound(LivingEntityPatch<?> attackerPatch,
			StaticAnimation animation) {
		if (!(attackerPatch instanceof ServerPlayerPatch)
				|| !(attackerPatch.getOriginal() instanceof ServerPlayerEntity) || animation == null)
			return false;
		ServerPlayerEntity owner = (ServerPlayerEntity) attackerPatch.getOriginal();
		MirroredAction accepted = MIRRORED_ACTIONS.get(owner.func_110124_au());
		if (accepted == null || accepted.animationId != animation.getId())
			return false;
		SusanooPilotEntity proxy = linkedProxy(owner);
		return proxy != null
				&& proxy.func_110124_au().equals(accepted.proxyUuid)
				&& SusanooPilotLifecycle.isValidLink(owner, proxy);
	}

	/**
	 * Makes a mirrored attack on the proxy run at the speed the owner's patch would get for the
	 * same animation. Returns null whenever the proxy, owner or owner patch checks fail.
	 */
	@Nullable
	public static Float getMirroredProxyAttackPlaySpeed(LivingEntityPatch<?> attackerPatch, AttackAnimation animation) {
		if (!(attackerPatch instanceof SusanooPilotEntityPatch)
				|| !(attackerPatch.getOriginal() instanceof SusanooPilotEntity) || animation == null)
			return null;
		SusanooPilotEntity proxy = (SusanooPilotEntity) attackerPatch.getOriginal();
		PlayerEntity owner = proxy.getOwnerPlayer();
		// Checks that the resolved owner's UUID matches the proxy's stored owner UUID, so a
		// mismatched player object is never used.
		if (owner == null || !owner.func_110124_au().equals(proxy.getOwnerUuid()))
			return null;
		// The link check needs a server player. On the client, the owner passes on the UUID check
		// alone.
		if (owner instanceof ServerPlayerEntity
				&& !SusanooPilotLifecycle.isValidLink((ServerPlayerEntity) owner, proxy))
			return null;
		EntityPatch<?> rawOwnerPatch = owner.getCapability(EpicFightCapabilities.CAPABILITY_ENTITY).orElse(null);
		if (!(rawOwnerPatch instanceof PlayerPatch))
			return null;
		return animation.getPlaySpeed((PlayerPatch<?>) rawOwnerPatch);
	}

	/**
	 * Clears the mirrored record when the mirrored animation finishes on either side. Which side
	 * may clear it depends on the attacker.
	 */
	public static void onMirroredActionEnded(LivingEntityPatch<?> attackerPatch, StaticAnimation animation) {
		if (animation == null)
			return;
		if (attackerPatch instanceof ServerPlayerPatch && attackerPatch.getOriginal() instanceof ServerPlayerEntity) {
			ServerPlayerEntity owner = (ServerPlayerEntity) attackerPatch.getOriginal();
			MirroredAction accepted = MIRRORED_ACTIONS.get(owner.func_110124_au());
			SusanooPilotEntity proxy = linkedProxy(owner);
			// When the owner's animation ends while the same proxy is still linked, the record is
			// kept. The proxy may still be playing its copy, and the proxy-side end below removes
			// it.
			if (accepted != null && accepted.animationId == animation.getId()
					&& (proxy == null || !proxy.func_110124_au().equals(accepted.proxyUuid)))
				MIRRORED_ACTIONS.remove(owner.func_110124_au(), accepted);
			return;
		}
		if (attackerPatch instanceof SusanooPilotEntityPatch && attackerPatch.getOriginal() instanceof SusanooPilotEntity) {
			SusanooPilotEntity proxy = (SusanooPilotEntity) attackerPatch.getOriginal();
			PlayerEntity rawOwner = proxy.getOwnerPlayer();
			if (!(rawOwner instanceof ServerPlayerEntity))
				return;
			ServerPlayerEntity owner = (ServerPlayerEntity) rawOwner;
			MirroredAction accepted = MIRRORED_ACTIONS.get(owner.func_110124_au());
			// When the proxy's animation ends, the record is removed only if it names this proxy
			// and this animation id. An end event from an older animation leaves a newer record in
			// place.
			if (accepted != null && accepted.animationId == animation.getId()
					&& proxy.func_110124_au().equals(accepted.proxyUuid))
				MIRRORED_ACTIONS.remove(owner.func_110124_au(), accepted);
		}
	}

	@Nullable
	private static SusanooPilotEntity linkedProxy(ServerPlayerEntity owner) {
		return SusanooPilotLifecycle.findLinkedProxy(owner);
	}

	/**
	 * Resolves the owner's Epic Fight patch. It returns null for a null owner or a patch of any
	 * other type, and every caller treats null as "no Epic Fight owner".
	 */
	@Nullable
	private static ServerPlayerPatch ownerPatch(ServerPlayerEntity owner) {
		if (owner == null)
			return null;
		EntityPatch<?> patch = owner.getCapability(EpicFightCapabilities.CAPABILITY_ENTITY).orElse(null);
		return patch instanceof ServerPlayerPatch ? (ServerPlayerPatch) patch : null;
	}

	/**
	 * Same lookup as ownerPatch, but accepts any entity and any living patch.
	 */
	@Nullable
	private static LivingEntityPatch<?> livingPatch(net.minecraft.entity.Entity entity) {
		if (entity == null)
			return null;
		EntityPatch<?> patch = entity.getCapability(EpicFightCapabilities.CAPABILITY_ENTITY).orElse(null);
		return patch instanceof LivingEntityPatch ? (LivingEntityPatch<?>) patch : null;
	}

	/**
	 * The bridge implementation used while Epic Fight is loaded. It decides whether Epic Fight
	 * handles a proxy's combat, plays the owner's animations on the proxy, and manages the owner's
	 * action listener.
	 */
	private static final class EpicFightDelegate
			implements SusanooPilotCombatBridge.Delegate {
		@Override
		public boolean ownsCombat(ServerPlayerEntity owner, SusanooPilotEntity proxy) {
			// At logical stage 4 this also requires ShinobiBuildSystem.isCombatMode. At any other
			// stage, for example 3, both patches being present is enough.
			return (proxy.getLogicalStage() != 4 || ShinobiBuildSystem.isCombatMode(owner))
					&& ownerPatch(owner) != null
					&& livingPatch(proxy) instanceof SusanooPilotEntityPatch;
		}

		@Override
		public boolean mirrorOwnerAction(ServerPlayerEntity owner, SusanooPilotEntity proxy, Object actionToken) {
			// Only Epic Fight animations can be mirrored. Any other token is rejected with false.
			if (!(actionToken instanceof StaticAnimation))
				return false;
			LivingEntityPatch<?> rawProxyPatch = livingPatch(proxy);
			if (!(rawProxyPatch instanceof SusanooPilotEntityPatch))
				return false;
			StaticAnimation animation = (StaticAnimation) actionToken;
			long acceptedTick = owner.field_70170_p.func_82737_E();
			MirroredAction existing = MIRRORED_ACTIONS.get(owner.func_110124_au());
			// The same animation object for the same proxy within the same acceptedTick value
			// counts as already mirrored. It reports success without playing the animation twice
			// when the action arrives more than once.
			if (existing != null && existing.acceptedTick == acceptedTick
					&& existing.animation == animation && proxy.func_110124_au().equals(existing.proxyUuid))
				return true;
			try {
				((LivingEntityPatch<SusanooPilotEntity>) rawProxyPatch)
						.playAnimationSynchronized(animation, 0.0F);
			} catch (RuntimeException | LinkageError exception) {
				MIRRORED_ACTIONS.remove(owner.func_110124_au());
				return false;
			}
			// The record is written only after the animation has started, so the suppression hooks
			// never match an animation the proxy did not play.
			MIRRORED_ACTIONS.put(owner.func_110124_au(), new MirroredAction(proxy.func_110124_au(), animation, animation.getId(), acceptedTick));
			return true;
		}

		@Override
		public void onProxyLinked(ServerPlayerEntity owner, SusanooPilotEntity proxy) {
			ServerPlayerPatch patch = ownerPatch(owner);
			if (patch == null)
				return;
			// Removing before adding keeps one listener per owner when a proxy is linked again.
			// The listener captures this owner object.
			patch.getEventListener().removeListener(PlayerEventListener.EventType.ACTION_EVENT_SERVER, ACTION_LISTENER_ID);
			patch.getEventListener().addEventListener(PlayerEventListener.EventType.ACTION_EVENT_SERVER, ACTION_LISTENER_ID,
					event -> {
						if (event == null || event.getAnimation() == null)
							return;
						SusanooPilotCombatBridge.tryMirrorOwnerAction(owner, event.getAnimation());
					});
		}

		@Override
		public void onProxyRemoved(@Nullable ServerPlayerEntity owner, SusanooPilotEntity proxy) {
			if (owner != null) {
				ServerPlayerPatch patch = ownerPatch(owner);
				if (patch != null)
					patch.getEventListener().removeListener(PlayerEventListener.EventType.ACTION_EVENT_SERVER, ACTION_LISTENER_ID);
				MIRRORED_ACTIONS.remove(owner.func_110124_au());
			} else if (proxy.getOwnerUuid() != null) {
				MIRRORED_ACTIONS.remove(proxy.getOwnerUuid());
			}
		}
	}

	/**
	 * Stores the animation object for the same-tick identity check in mirrorOwnerAction, and its
	 * id for the hooks that compare against animations passed in later.
	 */
	private static final class MirroredAction {
		private final UUID proxyUuid;
		private final StaticAnimation animation;
		private final int animationId;
		private final long acceptedTick;

		private MirroredAction(UUID proxyUuid, StaticAnimation animation, int animationId, long acceptedTick) {
			this.proxyUuid = proxyUuid;
			this.animation = animation;
			this.animationId = animationId;
			this.acceptedTick = acceptedTick;
		}
	}

	/**
	 * Entity patch for the Susanoo pilot proxy. Combat queries are forwarded to
	 * the owning player's patch when one is present, otherwise the default
	 * living-entity behaviour applies.
	 */
	public static final class SusanooPilotEntityPatch extends LivingEntityPatch<SusanooPilotEntity> {
		/**
		 * Counts nested begin/end renderer passes. While it is above zero the patch asks Epic
		 * Fight to skip its own rendering.
		 */
		private int vanillaRenderBypassDepth;

		public void beginVanillaRendererPass() {
			vanillaRenderBypassDepth++;
		}

		public void endVanillaRendererPass() {
			// Clamped at zero, so an unmatched end call cannot leave the counter negative and
			// break a later pass.
			if (vanillaRenderBypassDepth > 0)
				vanillaRenderBypassDepth--;
		}

		@Override
		public boolean shouldSkipRender() {
			return vanillaRenderBypassDepth > 0 || super.shouldSkipRender();
		}

		/**
		 * Maps each living motion to the stock biped animation. setCurrentMotionsAsDefault runs
		 * last, so the defaults include every mapping added above.
		 */
		public void initAnimator(ClientAnimator animator) {
			animator.addLivingAnimation(LivingMotions.IDLE, Animations.BIPED_IDLE);
			animator.addLivingAnimation(LivingMotions.WALK, Animations.BIPED_WALK);
			animator.addLivingAnimation(LivingMotions.RUN, Animations.BIPED_RUN);
			animator.addLivingAnimation(LivingMotions.SNEAK, Animations.BIPED_SNEAK);
			animator.addLivingAnimation(LivingMotions.KNEEL, Animations.BIPED_KNEEL);
			animator.addLivingAnimation(LivingMotions.SWIM, Animations.BIPED_SWIM);
			animator.addLivingAnimation(LivingMotions.FLY, Animations.BIPED_FLYING);
			animator.addLivingAnimation(LivingMotions.FLOAT, Animations.BIPED_FLOAT);
			animator.addLivingAnimation(LivingMotions.FALL, Animations.BIPED_FALL);
			animator.addLivingAnimation(LivingMotions.JUMP, Animations.BIPED_JUMP);
			animator.addLivingAnimation(LivingMotions.CLIMB, Animations.BIPED_CLIMBING);
			animator.addLivingAnimation(LivingMotions.DEATH, Animations.BIPED_DEATH);
			animator.setCurrentMotionsAsDefault();
		}

		/**
		 * The branch order sets priority. A dead or missing entity always gets DEATH, and perfect
		 * flight gives FLY even while the inaction state would give IDLE. Climbing is checked
		 * before water, and the airborne checks come before crouch and walk.
		 */
		public void updateMotion(boolean considerInaction) {
			if (this.original == null || !this.original.func_70089_S()) {
				this.currentLivingMotion = LivingMotions.DEATH;
			} else if (this.original.isPerfectFlightActive()) {
				this.currentLivingMotion = LivingMotions.FLY;
			} else if (considerInaction && this.state != null && this.state.inaction()) {
				this.currentLivingMotion = LivingMotions.IDLE;
			} else if (this.original.func_189652_ae() || this.original.func_184613_cA()) {
				this.currentLivingMotion = LivingMotions.FLY;
			} else {
				Vector3d motion = this.original.func_213322_ci();
				// This is the squared length over two components of the motion vector, so the
				// 1.0E-4 threshold equals a length of 0.01. For example, components 0.008 and
				// 0.006 give 1.0E-4 exactly, which does not count as moving.
				double horizontal = motion.field_72450_a * motion.field_72450_a + motion.field_72449_c * motion.field_72449_c;
				boolean moving = horizontal > 1.0E-4D || this.original.field_70721_aZ > 0.01F;
				boolean climbing = this.original.func_70617_f_()
						|| ChakraClimbSystem.isChakraClimbingActive(this.original);
				if (climbing) {
					this.currentLivingMotion = LivingMotions.CLIMB;
				} else if (this.original.func_70090_H()) {
					// In water, an entity that is still but has vertical motion above 0.02 either
					// way swims instead of floating.
					this.currentLivingMotion = moving || Math.abs(motion.field_72448_b) > 0.02D
							? LivingMotions.SWIM
							: LivingMotions.FLOAT;
				} else if (!this.original.func_233570_aj_() && motion.field_72448_b > 0.02D) {
					this.currentLivingMotion = LivingMotions.JUMP;
				} else if (!this.original.func_233570_aj_()
						&& (this.original.field_70143_R > 0.05F || motion.field_72448_b < -0.08D)) {
					this.currentLivingMotion = LivingMotions.FALL;
				} else if (!this.original.func_233570_aj_()) {
					this.currentLivingMotion = LivingMotions.FLOAT;
				} else if (this.original.func_213283_Z() == Pose.CROUCHING) {
					this.currentLivingMotion = moving ? LivingMotions.SNEAK : LivingMotions.KNEEL;
				} else if (moving) {
					this.currentLivingMotion = this.original.func_70051_ag() ? LivingMotions.RUN : LivingMotions.WALK;
				} else {
					this.currentLivingMotion = LivingMotions.IDLE;
				}
			}
			// The composite motion always follows the living motion, so no separate composite
			// layer is used.
			this.currentCompositeMotion = this.currentLivingMotion;
		}

		@Override
		public <M extends Model> M getEntityModel(Models<M> models) {
			return models.biped;
		}

		/**
		 * Every stun type maps to the same short hit animation.
		 */
		public StaticAnimation getHitAnimation(ExtendedDamageSource.StunType stunType) {
			return Animations.BIPED_HIT_SHORT;
		}

		/**
		 * Outside perfect flight, the heading matrix is scaled evenly by the rig's Epic collider
		 * scale, so a scale of 2.0 doubles all three axes. In flight, the rotation left after the
		 * Minecraft heading is composed into it instead.
		 */
		@Override
		public OpenMatrix4f getModelMatrix(float partialTicks) {
			OpenMatrix4f heading = super.getModelMatrix(partialTicks);
			if (this.original == null)
				return heading;
			SusanooPilotedRigProfile profile = this.original.getPilotedRigProfile();
			if (!this.original.isPerfectFlightActive()) {
				float scale = (float) profile.getEpicColliderScale();
				return heading.scale(scale, scale, scale);
			}
			PerfectSusanooFlightOrientation residual = this.original.getPerfectFlightOrientation()
					.relativeToMinecraftHeading(this.original.field_70761_aq);
			return PerfectSusanooEpicFlightMatrix.compose(
					heading,
					residual,
					profile);
		}

		/**
		 * Returns the unscaled, unrotated base matrix, so root motion is not affected by the
		 * collider scale or the flight rotation.
		 */
		public OpenMatrix4f getRootMotionMatrix(float partialTicks) {
			return super.getModelMatrix(partialTicks);
		}

		@Nullable
		private ServerPlayerEntity owner() {
			PlayerEntity owner = this.original == null ? null : this.original.getOwnerPlayer();
			return owner instanceof ServerPlayerEntity ? (ServerPlayerEntity) owner : null;
		}

		/**
		 * Resolved on every call rather than cached, so each forwarded query follows the proxy's
		 * current owner. It falls back to the base patch when there is no server-side owner patch.
		 */
		@Nullable
		private ServerPlayerPatch delegate() {
			return ownerPatch(owner());
		}

		@Override
		public CapabilityItem getHoldingItemCapability(Hand hand) {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.getHoldingItemCapability(hand) : delegate.getHoldingItemCapability(hand);
		}

		@Override
		public CapabilityItem getAdvancedHoldingItemCapability(Hand hand) {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.getAdvancedHoldingItemCapability(hand)
					: delegate.getAdvancedHoldingItemCapability(hand);
		}

		@Override
		public ExtendedDamageSource getDamageSource(ExtendedDamageSource.StunType stunType, StaticAnimation animation, Hand hand) {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.getDamageSource(stunType, animation, hand)
					: delegate.getDamageSource(stunType, animation, hand);
		}

		@Override
		public float getDamageTo(net.minecraft.entity.Entity target, ExtendedDamageSource source, Hand hand) {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.getDamageTo(target, source, hand) : delegate.getDamageTo(target, source, hand);
		}

		@Override
		public AttackResult tryHurt(DamageSource source, float amount) {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.tryHurt(source, amount) : delegate.tryHurt(source, amount);
		}

		@Override
		public AttackResult tryHarm(net.minecraft.entity.Entity target, ExtendedDamageSource source, float amount) {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.tryHarm(target, source, amount) : delegate.tryHarm(target, source, amount);
		}

		/*
		 * Forwards the hit to the owner's patch, then applies the owner's held
		 * weapon to the target (unless a sword is equipped) and fires the
		 * owner's post-damage event.
		 */
		@Override
		public void onHurtSomeone(net.minecraft.entity.Entity target, Hand hand, ExtendedDamageSource source,
				float amount, boolean dealtDamage) {
			ServerPlayerPatch delegate = delegate();
			if (delegate == null) {
				super.onHurtSomeone(target, hand, source, amount, dealtDamage);
				return;
			}
			delegate.onHurtSomeone(target, hand, source, amount, dealtDamage);
			ServerPlayerEntity owner = owner();
			// Extra owner effects apply only to a hit that dealt damage to a living target while
			// an owner is present.
			if (!dealtDamage || owner == null || !(target instanceof LivingEntity))
				return;
			// The owner's held stack is used on the target only when currentlyAttackedEntity is
			// empty and no sword is equipped. An empty stack is skipped.
			if (this.currentlyAttackedEntity.isEmpty()
					&& !SusanooWeaponEquipmentView.isSwordEquipped(owner)) {
				ItemStack weapon = owner.func_184586_b(hand);
				if (!weapon.func_190926_b())
					weapon.func_77961_a((LivingEntity) target, owner);
			}
			// The event carries the owner's patch, so the owner's listeners see the owner as the
			// damage dealer.
			delegate.getEventListener().triggerEvents(PlayerEventListener.EventType.DEALT_DAMAGE_EVENT_POST,
					new DealtDamageEvent<>(delegate, (LivingEntity) target, source, amount));
		}

		@Override
		public void gatherDamageDealt(ExtendedDamageSource source, float amount) {
			ServerPlayerPatch delegate = delegate();
			if (delegate == null)
				super.gatherDamageDealt(source, amount);
			else
				delegate.gatherDamageDealt(source, amount);
		}

		@Override
		public SoundEvent getWeaponHitSound(Hand hand) {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.getWeaponHitSound(hand) : delegate.getWeaponHitSound(hand);
		}

		@Override
		public SoundEvent getSwingSound(Hand hand) {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.getSwingSound(hand) : delegate.getSwingSound(hand);
		}

		@Override
		public HitParticleType getWeaponHitParticle(Hand hand) {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.getWeaponHitParticle(hand) : delegate.getWeaponHitParticle(hand);
		}

		@Override
		public Collider getColliderMatching(Hand hand) {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.getColliderMatching(hand) : delegate.getColliderMatching(hand);
		}

		@Override
		public int getMaxStrikes(Hand hand) {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.getMaxStrikes(hand) : delegate.getMaxStrikes(hand);
		}

		@Override
		public float getArmorNegation(Hand hand) {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.getArmorNegation(hand) : delegate.getArmorNegation(hand);
		}

		@Override
		public float getImpact(Hand hand) {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.getImpact(hand) : delegate.getImpact(hand);
		}

		@Override
		public ItemStack getValidItemInHand(Hand hand) {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.getValidItemInHand(hand) : delegate.getValidItemInHand(hand);
		}

		@Override
		public boolean isOffhandItemValid() {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.isOffhandItemValid() : delegate.isOffhandItemValid();
		}

		/**
		 * Returning true exempts the candidate. Null, the proxy itself and its owner always count
		 * as teammates. Another player's proxy is judged as its owner.
		 */
		public boolean isTeammate(net.minecraft.entity.Entity candidate) {
			ServerPlayerEntity owner = owner();
			if (candidate == null || candidate == this.original || candidate == owner)
				return true;
			ServerPlayerPatch delegate = delegate();
			if (candidate instanceof SusanooPilotEntity) {
				PlayerEntity otherOwner = ((SusanooPilotEntity) candidate).getOwnerPlayer();
				if (otherOwner != null)
					candidate = otherOwner;
			}
			// Party rules that block hostile player interaction also count as teammates. Other
			// cases defer to the owner's patch, and with no owner patch the result is false.
			if (owner != null && candidate instanceof LivingEntity
					&& ShinobiPartyRelations.shouldBlockHostilePlayerInteraction(owner, (LivingEntity) candidate))
				return true;
			return delegate != null && delegate.isTeammate(candidate);
		}

		@Override
		public LivingEntity getTarget() {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.getTarget() : delegate.getTarget();
		}

		@Override
		public float getAttackDirectionPitch() {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.getAttackDirectionPitch() : delegate.getAttackDirectionPitch();
		}

		@Override
		public void playSound(SoundEvent sound, float volume, float pitch) {
			ServerPlayerPatch delegate = delegate();
			if (delegate == null)
				super.playSound(sound, volume, pitch);
			else
				delegate.playSound(sound, volume, pitch);
		}

		@Override
		public void playSound(SoundEvent sound, float volume, float pitch, float pitchVariation) {
			ServerPlayerPatch delegate = delegate();
			if (delegate == null)
				super.playSound(sound, volume, pitch, pitchVariation);
			else
				delegate.playSound(sound, volume, pitch, pitchVariation);
		}

		@Override
		public float getWeight() {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.getWeight() : delegate.getWeight();
		}

		@Override
		public float getStunArmor() {
			ServerPlayerPatch delegate = delegate();
			return delegate == null ? super.getStunArmor() : delegate.getStunArmor();
		}

	}
}
