/*
 * Runs a channelled lightning field bound to one living owner. It forms at the owner's hand and
 * arms after 12 held ticks. Once released, it spreads around the owner's body for 52 ticks,
 * pulsing damage into visible targets, and then dissolves for 4 ticks before removal. Players
 * release it through beginPlayerEmission; NPC casters set up with configureNpc release it on their
 * own once their target is in range. State, phase start, emission step, visual seed and direction
 * live in synced entity data for rendering, while per-target pulse counters stay server-side in
 * targetPulseStates and are saved to NBT with strict validation on load and on spawn.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Abstract with a protected constructor, so a concrete subtype supplies the EntityType. An
 * instance must go through configurePlayer or configureNpc before its first tick. Otherwise
 * ownerUuid is null, getOwner returns null and the first server tick ends the entity.
 */
public abstract class ChidoriCurrentControllerEntity extends Entity implements IEntityAdditionalSpawnData {
	/**
	 * Phases advance FORMING, ARMED, EMITTING, DISSOLVE; either held phase may also jump straight
	 * to DISSOLVE through finishWithoutEmission, and requireState rejects anything outside 0 to 3.
	 */
	public static final int STATE_FORMING = 0;
	public static final int STATE_ARMED = 1;
	public static final int STATE_EMITTING = 2;
	public static final int STATE_DISSOLVE = 3;

	/**
	 * Tag type ids for the typed NBT presence checks; 99 lets readRequiredInt and
	 * readRequiredFloat accept any numeric tag.
	 */
	private static final int TAG_ANY_NUMERIC = 99;
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;
	/**
	 * Caps targetPulseStates at runtime, where new targets past the cap are skipped, and on load,
	 * where longer saved lists are rejected.
	 */
	private static final int MAX_TRACKED_TARGETS = 4096;
	/**
	 * Shared by writeSpawnData and readSpawnData so both ends bound the requirement id string
	 * identically.
	 */
	private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 96;
	/**
	 * Spacing between loaded-area checks along a line-of-sight path in isSafeLoadedPath.
	 */
	private static final double LOS_SAFETY_STEP = 0.5D;
	/**
	 * Owner entity id for clients; stays at its registered default of -1 until configure or load
	 * sets it.
	 */
	private static final DataParameter<Integer> OWNER_ID =
			EntityDataManager.func_187226_a(ChidoriCurrentControllerEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> STATE =
			EntityDataManager.func_187226_a(ChidoriCurrentControllerEntity.class, DataSerializers.field_187192_b);
	/**
	 * Value of field_70173_aa when the current state began; server-side phase ages are measured
	 * from it, while clients use clientPhaseStartTick instead.
	 */
	private static final DataParameter<Integer> PHASE_START_TICK =
			EntityDataManager.func_187226_a(ChidoriCurrentControllerEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> VISUAL_SEED =
			EntityDataManager.func_187226_a(ChidoriCurrentControllerEntity.class, DataSerializers.field_187192_b);
	/**
	 * Mirrors emissionAge so clients can size the frozen field radius during DISSOLVE.
	 */
	private static final DataParameter<Integer> EMISSION_STEP =
			EntityDataManager.func_187226_a(ChidoriCurrentControllerEntity.class, DataSerializers.field_187192_b);
	/**
	 * The three components hold a unit vector written only by setEmissionDirection, defaulting to
	 * +Z.
	 */
	private static final DataParameter<Float> DIRECTION_X =
			EntityDataManager.func_187226_a(ChidoriCurrentControllerEntity.class, DataSerializers.field_187193_c);
	private static final DataParameter<Float> DIRECTION_Y =
			EntityDataManager.func_187226_a(ChidoriCurrentControllerEntity.class, DataSerializers.field_187193_c);
	private static final DataParameter<Float> DIRECTION_Z =
			EntityDataManager.func_187226_a(ChidoriCurrentControllerEntity.class, DataSerializers.field_187193_c);

	/**
	 * Keyed by target UUID; insertion order is kept, so saved PulseTargets lists come out in
	 * first-hit order.
	 */
	private final Map<UUID, TargetPulseState> targetPulseStates = new LinkedHashMap<UUID, TargetPulseState>();

	private UUID ownerUuid;
	private UUID npcTargetUuid;
	/**
	 * Cached owner entity id; getOwner refreshes it whenever it resolves a live owner.
	 */
	private int ownerId = -1;
	/**
	 * A normal combat slot for players, 0 for NPC casts.
	 */
	private int slot;
	/**
	 * Placeholder until configure or load replaces it with a registered id.
	 */
	private String requirementId = "sasuke_uchiha_chidori_current";
	private float damage;
	/**
	 * Ticks spent in FORMING or ARMED; 200 ends the cast and is also the upper bound accepted on
	 * load.
	 */
	private int heldAge;
	/**
	 * Ticks of emission, 0 to 52, also the clock that TargetPulseState.nextEligibleTick is
	 * compared against.
	 */
	private int emissionAge;
	private int npcCooldownTicks;
	private int npcRecoveryTicks;
	/**
	 * Marks an NPC cast: enables target upkeep and automatic release, and decides whether saved
	 * damage is kept on load.
	 */
	private boolean npcAutoRelease;
	/**
	 * Guarantees finishPlayerChannel runs at most once per cast.
	 */
	private boolean cooldownFinished;
	/**
	 * Set once the cast commits to ending; it makes the finish methods idempotent and blocks
	 * further emission or consumption.
	 */
	private boolean finished;
	/**
	 * Starts at -1 so the first client phase update always records a start tick.
	 */
	private int clientObservedState = -1;
	private int clientPhaseStartTick;

	protected ChidoriCurrentControllerEntity(EntityType<? extends ChidoriCurrentControllerEntity> type, World world) {
		super(type, world);
		this.field_70158_ak = true;
		// Repeated on every tick in tickNativeArea.
		func_189654_d(true);
	}

	/**
	 * Player casts must be server-side with a live owner, a normal combat slot and exactly 14
	 * damage per pulse; anything else throws before state is touched.
	 */
	public final void configurePlayer(ServerPlayerEntity owner, int slot, String requirementId, float damage) {
		if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K || !owner.func_70089_S()) {
			throw new IllegalArgumentException("Player Chidori Current configuration requires a live server player.");
		}
		if (!ShinobiBuildSystem.isNormalSlot(slot))
			throw new IllegalArgumentException("Player Chidori Current requires a normal combat slot: " + slot);
		if (damage != 14.0F)
			throw new IllegalArgumentException("Player Chidori Current must use exactly 14 base damage per pulse.");
		configure(owner, slot, requirementId, damage);
	}

	/**
	 * Both entities must be alive and share one server world; cooldown must be positive and
	 * recovery non-negative. Slot 0 marks an NPC cast, and the NPC fields are set only after
	 * configure has validated the shared ones.
	 */
	public final void configureNpc(LivingEntity owner, LivingEntity target, String requirementId, float damage,
			int cooldownTicks, int recoveryTicks) {
		if (owner == null || target == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K
				|| owner.field_70170_p != target.field_70170_p || !owner.func_70089_S() || !target.func_70089_S())
			throw new IllegalArgumentException(
					"NPC Chidori Current configuration requires a live caster and target in one server world.");
		if (cooldownTicks <= 0 || recoveryTicks < 0)
			throw new IllegalArgumentException("NPC Chidori Current timing is invalid.");
		configure(owner, 0, requirementId, damage);
		this.npcAutoRelease = true;
		this.npcTargetUuid = target.func_110124_au();
		this.npcCooldownTicks = cooldownTicks;
		this.npcRecoveryTicks = recoveryTicks;
	}

	/**
	 * Resets every per-cast counter and the pulse map, so a reconfigured entity starts clean. An
	 * unregistered requirement id or non-positive or non-finite damage throws here. The first
	 * direction is the owner's look, falling back to +Z when that is degenerate; the state is then
	 * set to FORMING, which stamps the phase start.
	 */
	private void configure(LivingEntity owner, int slot, String requirementId, float damage) {
		if (!Float.isFinite(damage) || damage <= 0.0F)
			throw new IllegalArgumentException("Chidori Current damage must be positive and finite.");
		this.ownerId = owner.func_145782_y();
		this.ownerUuid = owner.func_110124_au();
		this.slot = slot;
		this.requirementId = requireRequirementId(requirementId);
		this.damage = damage;
		this.heldAge = 0;
		this.emissionAge = 0;
		this.targetPulseStates.clear();
		this.cooldownFinished = false;
		this.finished = false;
		this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
		// Int arithmetic wraps on overflow, so any resulting int is a usable seed.
		this.field_70180_af.func_187227_b(VISUAL_SEED,
				owner.func_145782_y() * 73471 + owner.field_70173_aa * 97 + owner.func_70681_au().nextInt());
		this.field_70180_af.func_187227_b(EMISSION_STEP, 0);
		setEmissionDirection(ChidoriTechniqueSupport.safeNormalize(owner.func_70040_Z(), new Vector3d(0, 0, 1)));
		setState(STATE_FORMING);
		setPositionToHand(owner);
	}

	/**
	 * Registers synced defaults: no owner (-1), FORMING, phase start 0 and direction +Z.
	 */
	@Override
	protected final void func_70088_a() {
		this.field_70180_af.func_187214_a(OWNER_ID, -1);
		this.field_70180_af.func_187214_a(STATE, STATE_FORMING);
		this.field_70180_af.func_187214_a(PHASE_START_TICK, 0);
		this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
		this.field_70180_af.func_187214_a(EMISSION_STEP, 0);
		this.field_70180_af.func_187214_a(DIRECTION_X, 0.0F);
		this.field_70180_af.func_187214_a(DIRECTION_Y, 0.0F);
		this.field_70180_af.func_187214_a(DIRECTION_Z, 1.0F);
	}

	@Override
	public final void func_70071_h_() {
		// The scope is closed by try-with-resources even on the early return or an exception; a
		// cancelled area skips the whole tick, including the superclass tick.
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterNativeArea(this)) {
			if (JutsuEffectContext.cancelCurrentNativeArea(this))
				return;
			tickNativeArea();
		}
	}

	/**
	 * Clients only track phase timing. The server runs the dissolve timer, then owner and binding
	 * checks, then control status, then the per-state logic.
	 */
	private void tickNativeArea() {
		super.func_70071_h_();
		func_189654_d(true);
		if (this.field_70170_p.field_72995_K) {
			updateClientPhaseBasis();
			return;
		}
		// DISSOLVE skips every owner check and just waits for phase age 4 before calling
		// func_70106_y.
		if (getState() == STATE_DISSOLVE) {
			if (getPhaseAge(0.0F) >= 4.0F)
				func_70106_y();
			return;
		}
		LivingEntity owner = getOwner();
		// A lost, dead or cross-world owner ends the entity at once, without a DISSOLVE phase and
		// without calling finishPlayerCooldown.
		if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.field_70170_p != this.field_70170_p) {
			this.finished = true;
			func_70106_y();
			return;
		}
		// When ChidoriCurrentJutsuCastHelper.rebindActive rejects this entity for the owner, the
		// cast ends the same way.
		if (!ChidoriCurrentJutsuCastHelper.rebindActive(owner, this)) {
			this.finished = true;
			func_70106_y();
			return;
		}
		// Checked before the state switch, so a rooted or silenced owner loses the cast even
		// mid-emission, through finishWithoutEmission rather than finishEmission.
		if (CombatControlStatusSystem.isMovementRooted(owner)
				|| CombatControlStatusSystem.isJutsuSilenced(owner)) {
			finishWithoutEmission(owner);
			return;
		}
		int state = getState();
		// While held, the entity follows the hand, and the direction tracks the owner's look;
		// safeNormalize keeps the previous direction if the look vector is degenerate.
		if (state == STATE_FORMING || state == STATE_ARMED) {
			this.heldAge++;
			setPositionToHand(owner);
			setEmissionDirection(ChidoriTechniqueSupport.safeNormalize(owner.func_70040_Z(), getEmissionDirection()));
			// heldAge is incremented first, so the cast ends on its 200th held tick, 188 ticks
			// after arming at 12.
			if (this.heldAge >= 200) {
				finishWithoutEmission(owner);
				return;
			}
			// The local state is updated too, so an NPC can release on the very tick it arms.
			if (state == STATE_FORMING && this.heldAge >= 12) {
				setState(STATE_ARMED);
				state = STATE_ARMED;
			}
			if (this.npcAutoRelease) {
				// maintainNpcTarget returns null after ending the cast, which also blocks release.
				// Release needs the squared hand-to-target-centre distance within releaseRange
				// squared. Example: target width 0.6 gives 14 + max(0.3, 0.3) = 14.3, so at most
				// 204.49; width 2.0 gives 15.
				LivingEntity target = maintainNpcTarget(owner, state == STATE_ARMED);
				if (state == STATE_ARMED && target != null) {
					Vector3d targetPoint = target.func_213303_ch()
							.func_72441_c(0.0, target.func_213302_cg() * 0.5D, 0.0);
					Vector3d hand = ChidoriTechniqueSupport.getHandCenter(owner, 1.0F);
					double releaseRange = 14.0D
							+ Math.max(0.3D, target.func_213311_cf() * 0.5D);
					if (hand.func_72436_e(targetPoint) <= releaseRange * releaseRange)
						beginEmission(owner, targetPoint.func_178788_d(hand));
				}
			}
		} else if (state == STATE_EMITTING) {
			// Scans with the radius for step emissionAge + 1 before the increment, so ages 0 to 51
			// give 52 scans, and at 52 the field finishes.
			setPositionToBodyCenter(owner);
			double radius = ChidoriCurrentField.radiusAfterStep(this.emissionAge + 1);
			scanFieldTick(owner, radius);
			this.emissionAge++;
			this.field_70180_af.func_187227_b(EMISSION_STEP, this.emissionAge);
			if (this.emissionAge >= 52)
				finishEmission(owner);
		}
	}

	/**
	 * Uses the owner's look direction. The spark sound plays only when beginEmission accepted the
	 * release; not armed, already finished or not owned all return false.
	 */
	public final boolean beginPlayerEmission(ServerPlayerEntity owner) {
		boolean emitted = owner != null && !this.field_70170_p.field_72995_K && isOwnedBy(owner)
				&& beginEmission(owner, owner.func_70040_Z());
		if (emitted && this.field_70170_p instanceof ServerWorld) {
			JutsuSoundHelper.playChidoriSpark((ServerWorld) this.field_70170_p, func_213303_ch());
		}
		return emitted;
	}

	/**
	 * Requires ARMED, not finished, a live owner matching ownerUuid and a finite direction whose
	 * squared length is at least 1.0E-6. Resetting emissionAge and the pulse map gives each
	 * release a fresh pulse budget, and a mob owner's navigation is stopped. setState stamps the
	 * phase start that drives the client radius.
	 */
	private boolean beginEmission(LivingEntity owner, Vector3d requestedDirection) {
		if (this.finished || getState() != STATE_ARMED || owner == null || !owner.func_70089_S() || !isOwnedBy(owner)
				|| !ChidoriTechniqueSupport.isFinite(requestedDirection)
				|| requestedDirection.func_189985_c() < 1.0E-6D) {
			return false;
		}
		setEmissionDirection(requestedDirection.func_72432_b());
		this.emissionAge = 0;
		this.field_70180_af.func_187227_b(EMISSION_STEP, 0);
		this.targetPulseStates.clear();
		setPositionToBodyCenter(owner);
		owner.func_184609_a(Hand.MAIN_HAND);
		if (owner instanceof MobEntity) {
			((MobEntity) owner).func_70661_as().func_75499_g();
		}
		setState(STATE_EMITTING);
		// NPC releases get the impact sound here; player releases get the spark sound in
		// beginPlayerEmission instead.
		if (this.npcAutoRelease && this.field_70170_p instanceof ServerWorld) {
			JutsuSoundHelper.playChidoriImpact((ServerWorld) this.field_70170_p, func_213303_ch());
		}
		return true;
	}

	/**
	 * An invalid target, or one farther than 28 blocks (squared distance 784), ends the cast and
	 * returns null. Mob owners face the target; they path toward it at 1.05 while forming, or at
	 * 1.12 while armed but outside release range, and stop once armed and in range.
	 */
	private LivingEntity maintainNpcTarget(LivingEntity owner, boolean armed) {
		LivingEntity target = getNpcTarget();
		if (!ChidoriTechniqueSupport.isValidTarget(owner, target)
				|| owner.func_70068_e(target) > 28.0D * 28.0D) {
			finishWithoutEmission(owner);
			return null;
		}
		if (owner instanceof MobEntity) {
			MobEntity mob = (MobEntity) owner;
			mob.func_70625_a(target, 45.0F, 45.0F);
			mob.func_70671_ap().func_75651_a(target, 45.0F, 45.0F);
			double releaseRange = 14.0D
					+ Math.max(0.3D, target.func_213311_cf() * 0.5D);
			if (!armed || owner.func_70068_e(target) > releaseRange * releaseRange) {
				mob.func_70661_as().func_75497_a(target, armed ? 1.12D : 1.05D);
			} else {
				mob.func_70661_as().func_75499_g();
			}
		}
		return target;
	}

	private void scanFieldTick(LivingEntity owner, double radius) {
		// Skipped on clients and for a non-positive radius; an unloaded or out-of-border centre
		// skips the tick too, though emission still ages.
		if (!(this.field_70170_p instanceof ServerWorld) || radius <= 0.0D)
			return;
		Vector3d center = bodyCenter(owner, 1.0F);
		if (!isLoadedBorderPoint(center))
			return;
		AxisAlignedBB query = ChidoriCurrentField.queryBounds(center, radius);
		List<LivingEntity> candidates = MultipartCombatTargets.livingEntities(this.field_70170_p, query,
				candidate -> ChidoriTechniqueSupport.isValidTarget(owner, candidate));
		// The predicate picks exactly the candidates the loop below would pulse this tick. If
		// preflightTargets returns true, the whole cast is cancelled instead, and since the state
		// is EMITTING that goes through finishEmission. The loop repeats the same checks because
		// the predicate only decides cancellation.
		if (JutsuEffectContext.preflightTargets(candidates, candidate -> {
			TargetPulseState state = this.targetPulseStates.get(candidate.func_110124_au());
			return !DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) this.field_70170_p, candidate, owner)
					&& (state == null
							? this.targetPulseStates.size() < MAX_TRACKED_TARGETS
							: state.successfulPulses < 5
									&& this.emissionAge >= state.nextEligibleTick)
					&& hasVisibleFieldSample(owner, candidate, center, radius);
		})) {
			cancelByAreaSuppression();
			return;
		}
		for (LivingEntity target : candidates) {
			if (DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) this.field_70170_p, target, owner))
				continue;
			UUID targetId = target.func_110124_au();
			TargetPulseState state = this.targetPulseStates.get(targetId);
			if (state != null && (state.successfulPulses >= 5
					|| this.emissionAge < state.nextEligibleTick))
				continue;
			if (!hasVisibleFieldSample(owner, target, center, radius))
				continue;
			if (state == null) {
				if (this.targetPulseStates.size() >= MAX_TRACKED_TARGETS)
					continue;
				state = new TargetPulseState();
				this.targetPulseStates.put(targetId, state);
			}
			// Set before the attack, so even a pulse that deals no damage waits 10 ticks. Example:
			// pulses at ages 0, 10, 20, 30 and 40 use up all 5; a hit at age 45 sets 52, which a
			// scan never reaches.
			state.nextEligibleTick = Math.min(52, this.emissionAge + 10);
			// Position taken before the hit, later passed as the root anchor.
			Vector3d rootAnchor = target.func_213303_ch();
			// Motion and the field_70133_I flag are restored in finally, so a pulse leaves the
			// target's motion as it was, even when the attack throws.
			Vector3d previousMotion = target.func_213322_ci();
			boolean previousVelocityChanged = target.field_70133_I;
			final DamageSource pulseDamage = ElementalJutsuDamage.chidoriCurrent(owner);
			boolean damaged;
			// A one-element array lets the lambda record the interception; starting at
			// NOT_APPLICABLE keeps the later check valid when no interception was tried or the
			// lambda never ran.
			final YamatoWoodClonePassiveSystem.HardControlInterception[] interception =
					new YamatoWoodClonePassiveSystem.HardControlInterception[] {
							YamatoWoodClonePassiveSystem.HardControlInterception.NOT_APPLICABLE};
			try {
				// The lambda's result becomes damaged. When the pulse would root and silence ahead
				// of the wood clone, an interception is tried first; one that consumes the control
				// attempt returns true without the damage call.
				damaged = ClanMissionSystem.tryApplyItachiNightNpcTrap(owner, target, () -> {
					if (CombatControlStatusSystem.wouldAcquireRootAndSilenceBeforeWoodClone(
							owner, target, 80,
							"iceeramen:chidori_current")) {
						interception[0] =
								YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(
										owner, target, "iceeramen:chidori_current");
						if (interception[0].consumesControlAttempt())
							return true;
					}
					return ShinobiDamageFeedbackAttribution.attack(owner, target, pulseDamage, this.damage);
				});
			} finally {
				target.func_213317_d(previousMotion);
				target.field_70133_I = previousVelocityChanged;
			}
			// An intercepted attempt marks control as spent but adds no pulse, so the target can
			// still be damaged later, just never rooted by this cast.
			if (interception[0].consumesControlAttempt()) {
				state.controlApplied = true;
				continue;
			}
			if (!damaged)
				continue;
			// Only damaging pulses count toward the 5-pulse cap; root and silence are tried only
			// on the first of them.
			state.successfulPulses++;
			if (state.controlApplied)
				continue;
			state.controlApplied = true;
			// Root and silence for 80 ticks are tried only if the target survived the hit; when
			// they apply, a shock controller is spawned or refreshed with seed visualSeed ^
			// (targetId * 73471), since * binds before ^.
			if (target.func_70089_S() && !target.field_70128_L) {
				boolean controlled = CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(owner,
						target, 80, rootAnchor,
						"iceeramen:chidori_current", pulseDamage);
				if (controlled) {
					ChidoriCurrentShockControllerEntity.spawnOrRefresh((ServerWorld) this.field_70170_p,
							owner, target, 80,
							getVisualSeed() ^ target.func_145782_y() * 73471, this);
				}
			}
		}
	}

	/**
	 * Passes when any bounds part of the target, as listed by MultipartCombatTargets.anyBounds,
	 * has a visible sample.
	 */
	private boolean hasVisibleFieldSample(LivingEntity owner, LivingEntity target, Vector3d center, double radius) {
		return MultipartCombatTargets.anyBounds(target,
				bounds -> hasVisibleFieldSample(owner, bounds, center, radius));
	}

	/**
	 * A part must first intersect the field sphere; then one visibility sample with a clear block
	 * line from the centre is enough.
	 */
	private boolean hasVisibleFieldSample(LivingEntity owner, AxisAlignedBB bounds, Vector3d center, double radius) {
		if (!ChidoriCurrentField.intersectsBody(center, radius, bounds))
			return false;
		for (Vector3d sample : ChidoriCurrentField.visibilitySamples(bounds)) {
			if (hasStrictBlockLineOfSight(owner, center, sample))
				return true;
		}
		return false;
	}

	/**
	 * Traces only over finite, loaded, in-border paths, using collider shapes and ignoring fluids;
	 * only a MISS counts as visible.
	 */
	private boolean hasStrictBlockLineOfSight(LivingEntity owner, Vector3d origin, Vector3d sample) {
		if (!isSafeLoadedPath(origin, sample))
			return false;
		BlockRayTraceResult hit = this.field_70170_p.func_217299_a(new RayTraceContext(origin, sample,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, owner));
		return hit.func_216346_c() == RayTraceResult.Type.MISS;
	}

	/**
	 * A path split into steps segments checks steps + 1 evenly spaced points, both ends included.
	 * Example: distance 2.0 over the 0.5 step gives 4 segments and 5 points; a zero-length path
	 * still checks both ends because steps is at least 1.
	 */
	private boolean isSafeLoadedPath(Vector3d start, Vector3d end) {
		if (!ChidoriTechniqueSupport.isFinite(start) || !ChidoriTechniqueSupport.isFinite(end))
			return false;
		Vector3d delta = end.func_178788_d(start);
		double distance = delta.func_72433_c();
		int steps = Math.max(1, MathHelper.func_76143_f(distance / LOS_SAFETY_STEP));
		for (int step = 0; step <= steps; step++) {
			if (!isLoadedBorderPoint(start.func_178787_e(delta.func_186678_a((double) step / (double) steps))))
				return false;
		}
		return true;
	}

	/**
	 * X and Z must lie in the border's half-open range, the block must pass both border and world
	 * checks, and its area must be loaded before any trace runs over the point.
	 */
	private boolean isLoadedBorderPoint(Vector3d point) {
		BlockPos block = new BlockPos(point.field_72450_a, point.field_72448_b, point.field_72449_c);
		return point.field_72450_a >= this.field_70170_p.func_175723_af().func_177726_b()
				&& point.field_72450_a < this.field_70170_p.func_175723_af().func_177728_d()
				&& point.field_72449_c >= this.field_70170_p.func_175723_af().func_177736_c()
				&& point.field_72449_c < this.field_70170_p.func_175723_af().func_177733_e()
				&& this.field_70170_p.func_175723_af().func_177746_a(block)
				&& this.field_70170_p.func_175667_e(block)
				&& this.field_70170_p.isAreaLoaded(block, 0);
	}

	/**
	 * An owner-triggered end that always goes through finishWithoutEmission, even during emission,
	 * so the entity dissolves at the hand.
	 */
	public final boolean consumeWithoutEmission(ServerPlayerEntity owner) {
		if (owner == null || this.finished || !isOwnedBy(owner))
			return false;
		finishWithoutEmission(owner);
		return true;
	}

	/**
	 * Settles the player channel and removes the entity at once, skipping the DISSOLVE phase.
	 */
	public final boolean consumeAfterOwnerTransfer(ServerPlayerEntity owner) {
		if (owner == null || this.finished || !isOwnedBy(owner))
			return false;
		finishPlayerCooldown(owner);
		this.finished = true;
		func_70106_y();
		return true;
	}

	/**
	 * A no-op on clients or once finished or removed. owner may be null here, and both finish
	 * methods handle that by keeping the current position.
	 */
	public final void cancelByAreaSuppression() {
		if (this.field_70170_p.field_72995_K || this.finished || this.field_70128_L)
			return;
		LivingEntity owner = getOwner();
		if (getState() == STATE_EMITTING) {
			finishEmission(owner);
		} else {
			finishWithoutEmission(owner);
		}
	}

	/**
	 * Idempotent through finished. The entity moves to the owner's body centre and enters
	 * DISSOLVE; tickNativeArea removes it 4 phase ticks later.
	 */
	private void finishEmission(LivingEntity owner) {
		if (this.finished)
			return;
		finishPlayerCooldown(owner);
		this.finished = true;
		Vector3d center = owner == null ? func_213303_ch() : bodyCenter(owner, 1.0F);
		func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
		setState(STATE_DISSOLVE);
	}

	/**
	 * Like finishEmission but anchored at the hand, matching where a held cast is drawn.
	 */
	private void finishWithoutEmission(LivingEntity owner) {
		if (this.finished)
			return;
		finishPlayerCooldown(owner);
		this.finished = true;
		Vector3d hand = owner == null ? func_213303_ch() : ChidoriTechniqueSupport.getHandCenter(owner, 1.0F);
		func_70107_b(hand.field_72450_a, hand.field_72448_b, hand.field_72449_c);
		setState(STATE_DISSOLVE);
	}

	/**
	 * The first call for a player owner runs finishPlayerChannel; later calls and non-player
	 * owners go to clearActive, and a null owner does nothing.
	 */
	private void finishPlayerCooldown(LivingEntity owner) {
		if (!this.cooldownFinished && owner instanceof ServerPlayerEntity) {
			this.cooldownFinished = true;
			ChidoriCurrentJutsuCastHelper.finishPlayerChannel((ServerPlayerEntity) owner, this);
		} else if (owner != null) {
			ChidoriCurrentJutsuCastHelper.clearActive(owner, this);
		}
	}

	public final int getOwnerEntityId() { return this.field_70180_af.func_187225_a(OWNER_ID); }
	public final int getSlot() { return this.slot; }
	public final int getState() { return this.field_70180_af.func_187225_a(STATE); }
	public final int getPhaseStartTick() { return this.field_70180_af.func_187225_a(PHASE_START_TICK); }
	public final int getVisualSeed() { return this.field_70180_af.func_187225_a(VISUAL_SEED); }
	/**
	 * Throws outside 0 to 52, so saving and spawn data never carry an out-of-range step.
	 */
	public final int getEmissionStep() {
		return requireEmissionAge(this.field_70180_af.func_187225_a(EMISSION_STEP));
	}

	/**
	 * Clients measure from clientPhaseStartTick, the server from the synced phase start; both
	 * clamp at 0. Example: a state set when field_70173_aa was 100 reads 3.5 at 103 with
	 * partialTicks 0.5.
	 */
	public final float getPhaseAge(float partialTicks) {
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
			updateClientPhaseBasis();
			return Math.max(0.0F, this.field_70173_aa + partialTicks - this.clientPhaseStartTick);
		}
		return Math.max(0.0F, this.field_70173_aa + partialTicks - getPhaseStartTick());
	}

	/**
	 * Records field_70173_aa on the first client update that sees a new state, so client phase
	 * ages run from when the change arrived.
	 */
	private void updateClientPhaseBasis() {
		int state = getState();
		if (this.clientObservedState != state) {
			this.clientObservedState = state;
			this.clientPhaseStartTick = this.field_70173_aa;
		}
	}

	/**
	 * Example: heldAge 6 with partialTicks 0.5 gives 0.54; any state other than FORMING reports 1.
	 */
	public final float getFormationProgress(float partialTicks) {
		return getState() == STATE_FORMING
				? MathHelper.func_76131_a((this.heldAge + partialTicks) / 12.0F, 0.0F, 1.0F)
				: 1.0F;
	}

	/**
	 * Grows smoothly with phase age while emitting, stays at the last emission step's radius while
	 * dissolving, and is 0 in the held phases.
	 */
	public final float getCurrentRadius(float partialTicks) {
		if (getState() == STATE_EMITTING)
			return (float) ChidoriCurrentField.radiusForPhaseAge(getPhaseAge(partialTicks));
		return getState() == STATE_DISSOLVE
				? (float) ChidoriCurrentField.radiusAfterStep(getEmissionStep()) : 0.0F;
	}

	@Deprecated
	public final float getCurrentReach(float partialTicks) {
		return getCurrentRadius(partialTicks);
	}

	public final boolean isHeldState() { return getState() == STATE_FORMING || getState() == STATE_ARMED; }
	public final boolean isFormed() { return getState() == STATE_ARMED; }
	public final boolean isFinished() { return this.finished || getState() == STATE_DISSOLVE || this.field_70128_L; }
	/**
	 * Compares UUIDs, not entity ids, so ownership survives an owner id change.
	 */
	public final boolean isOwnedBy(LivingEntity owner) {
		return owner != null && this.ownerUuid != null && this.ownerUuid.equals(owner.func_110124_au());
	}

	/**
	 * First tries the cached id, accepting it only if the UUID matches and JutsuOwnerLifecycle
	 * reports it live. On the server it then falls back to a UUID lookup and resyncs OWNER_ID; the
	 * first path updates only the local cache.
	 */
	public final LivingEntity getOwner() {
		if (this.ownerUuid == null || this.field_70170_p == null)
			return null;
		Entity byId = getOwnerEntityId() < 0 ? null : this.field_70170_p.func_73045_a(getOwnerEntityId());
		if (byId instanceof LivingEntity && this.ownerUuid.equals(byId.func_110124_au())) {
			LivingEntity live = JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, byId);
			if (live != null) {
				this.ownerId = live.func_145782_y();
				return live;
			}
		}
		if (this.field_70170_p instanceof ServerWorld) {
			LivingEntity live = JutsuOwnerLifecycle.findLiveLivingOwner((ServerWorld) this.field_70170_p, this.ownerUuid);
			if (live != null) {
				this.ownerId = live.func_145782_y();
				this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
				return live;
			}
		}
		return null;
	}

	/**
	 * Falls back to +Z if the synced components are degenerate.
	 */
	public final Vector3d getEmissionDirection() {
		return ChidoriTechniqueSupport.safeNormalize(new Vector3d(
				this.field_70180_af.func_187225_a(DIRECTION_X),
				this.field_70180_af.func_187225_a(DIRECTION_Y),
				this.field_70180_af.func_187225_a(DIRECTION_Z)), new Vector3d(0, 0, 1));
	}

	/**
	 * Anchored to the hand while held and to the body while emitting; in DISSOLVE, or without an
	 * owner, it uses the entity's own interpolated position.
	 */
	public final Vector3d getRenderAnchor(float partialTicks) {
		LivingEntity owner = getOwner();
		if (owner != null && getState() != STATE_DISSOLVE)
			return isHeldState()
					? ChidoriTechniqueSupport.getHandCenter(owner, partialTicks)
					: bodyCenter(owner, partialTicks);
		return new Vector3d(MathHelper.func_219803_d(partialTicks, this.field_70142_S, func_226277_ct_()),
				MathHelper.func_219803_d(partialTicks, this.field_70137_T, func_226278_cu_()),
				MathHelper.func_219803_d(partialTicks, this.field_70136_U, func_226281_cx_()));
	}

	public final Vector3d getRenderLocalOffset(float partialTicks) {
		Vector3d position = new Vector3d(
				MathHelper.func_219803_d(partialTicks, this.field_70142_S, func_226277_ct_()),
				MathHelper.func_219803_d(partialTicks, this.field_70137_T, func_226278_cu_()),
				MathHelper.func_219803_d(partialTicks, this.field_70136_U, func_226281_cx_()));
		return getRenderAnchor(partialTicks).func_178788_d(position);
	}

	/**
	 * Every field is required and range-checked; a missing or invalid value throws
	 * IllegalStateException instead of defaulting.
	 */
	@Override
	protected final void func_70037_a(CompoundNBT compound) {
		this.ownerId = requireOwnerId(readRequiredInt(compound, "OwnerId"));
		this.ownerUuid = compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
		if (this.ownerUuid == null)
			throw new IllegalStateException("Chidori Current saved data is missing owner metadata.");
		this.npcTargetUuid = compound.func_186855_b("NpcTarget") ? compound.func_186857_a("NpcTarget") : null;
		this.slot = requireSlot(readRequiredInt(compound, "Slot"));
		this.requirementId = requireRequirementId(readRequiredString(compound, "RequirementId"));
		float savedDamage = requirePositiveFloat(readRequiredFloat(compound, "Damage"),
				"saved damage");
		// PulseTargets is optional, but when present it must be a list.
		if (compound.func_74764_b("PulseTargets") && !compound.func_150297_b("PulseTargets", TAG_LIST))
			throw new IllegalStateException("Chidori Current saved pulse target metadata has the wrong NBT type.");
		this.heldAge = requireHeldAge(readRequiredInt(compound, "HeldAge"));
		this.emissionAge = requireEmissionAge(readRequiredInt(compound, "EmissionAge"));
		this.npcCooldownTicks = requireNonNegative(readRequiredInt(compound, "NpcCooldown"), "NPC cooldown");
		this.npcRecoveryTicks = requireNonNegative(readRequiredInt(compound, "NpcRecovery"), "NPC recovery");
		this.npcAutoRelease = compound.func_74767_n("NpcAutoRelease");
		// NPC saves keep their stored damage only when the PulseTargets list exists; every other
		// save gets 14, and a player save whose value is not 14 is rejected.
		this.damage = this.npcAutoRelease && compound.func_150297_b("PulseTargets", TAG_LIST)
				? savedDamage : 14.0F;
		if (!this.npcAutoRelease && this.damage != 14.0F)
			throw new IllegalStateException("Saved player Chidori Current damage does not match the bounded field pulse value.");
		this.cooldownFinished = compound.func_74767_n("CooldownFinished");
		this.finished = compound.func_74767_n("Finished");
		int state = requireState(readRequiredInt(compound, "State"));
		int savedPhaseAge = requireBoundedPhaseAge(readRequiredInt(compound, "PhaseAge"));
		this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
		this.field_70180_af.func_187227_b(STATE, state);
		// Stored as minus the saved age, so getPhaseAge adds the saved age to field_70173_aa; for
		// example, a saved age of 3 becomes a start of -3.
		this.field_70180_af.func_187227_b(PHASE_START_TICK, -savedPhaseAge);
		this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredInt(compound, "VisualSeed"));
		this.field_70180_af.func_187227_b(EMISSION_STEP, this.emissionAge);
		setEmissionDirection(new Vector3d(readRequiredFloat(compound, "DirectionX"),
				readRequiredFloat(compound, "DirectionY"), readRequiredFloat(compound, "DirectionZ")));
		readTargetPulseStates(compound);
	}

	@Override
	protected final void func_213281_b(CompoundNBT compound) {
		compound.func_74768_a("OwnerId", this.ownerId);
		if (this.ownerUuid != null)
			compound.func_186854_a("Owner", this.ownerUuid);
		if (this.npcTargetUuid != null)
			compound.func_186854_a("NpcTarget", this.npcTargetUuid);
		compound.func_74768_a("Slot", this.slot);
		compound.func_74778_a("RequirementId", requireRequirementId(this.requirementId));
		compound.func_74776_a("Damage", this.damage);
		compound.func_74768_a("HeldAge", this.heldAge);
		compound.func_74768_a("EmissionAge", getEmissionStep());
		compound.func_74768_a("NpcCooldown", this.npcCooldownTicks);
		compound.func_74768_a("NpcRecovery", this.npcRecoveryTicks);
		compound.func_74757_a("NpcAutoRelease", this.npcAutoRelease);
		compound.func_74757_a("CooldownFinished", this.cooldownFinished);
		compound.func_74757_a("Finished", this.finished);
		compound.func_74768_a("State", getState());
		compound.func_74768_a("PhaseAge", Math.max(0, MathHelper.func_76141_d(getPhaseAge(0.0F))));
		compound.func_74768_a("VisualSeed", getVisualSeed());
		compound.func_74776_a("DirectionX", this.field_70180_af.func_187225_a(DIRECTION_X));
		compound.func_74776_a("DirectionY", this.field_70180_af.func_187225_a(DIRECTION_Y));
		compound.func_74776_a("DirectionZ", this.field_70180_af.func_187225_a(DIRECTION_Z));
		// Written in the map's insertion order.
		ListNBT targets = new ListNBT();
		for (Map.Entry<UUID, TargetPulseState> entry : this.targetPulseStates.entrySet()) {
			CompoundNBT target = new CompoundNBT();
			target.func_186854_a("Target", entry.getKey());
			target.func_74768_a("SuccessfulPulses", entry.getValue().successfulPulses);
			target.func_74768_a("NextEligibleTick", entry.getValue().nextEligibleTick);
			target.func_74757_a("ControlApplied", entry.getValue().controlApplied);
			targets.add(target);
		}
		compound.func_218657_a("PulseTargets", targets);
	}

	/**
	 * Current-format entries are checked one by one, and a duplicate UUID is rejected; the legacy
	 * ProcessedTargets list is read only when PulseTargets is absent.
	 */
	private void readTargetPulseStates(CompoundNBT compound) {
		this.targetPulseStates.clear();
		if (compound.func_150297_b("PulseTargets", TAG_LIST)) {
			ListNBT targets = compound.func_150295_c("PulseTargets", TAG_COMPOUND);
			if (targets.size() > MAX_TRACKED_TARGETS)
				throw new IllegalStateException("Chidori Current saved pulse target set exceeds "
						+ MAX_TRACKED_TARGETS + " entries.");
			for (int index = 0; index < targets.size(); index++) {
				CompoundNBT target = targets.func_150305_b(index);
				if (!target.func_186855_b("Target"))
					throw new IllegalStateException("Chidori Current saved pulse target is missing UUID metadata.");
				UUID targetId = target.func_186857_a("Target");
				int successfulPulses = requirePulseCount(readRequiredInt(target, "SuccessfulPulses"));
				int nextEligibleTick = requireNextEligibleTick(readRequiredInt(target, "NextEligibleTick"));
				if (!target.func_150297_b("ControlApplied", TAG_BYTE))
					throw new IllegalStateException("Chidori Current saved pulse target is missing control metadata.");
				// Control is tried only on a target's first damaging pulse, so any recorded pulse
				// means control is already settled.
				boolean controlApplied = target.func_74767_n("ControlApplied") || successfulPulses > 0;
				if (this.targetPulseStates.put(targetId,
						new TargetPulseState(successfulPulses, nextEligibleTick, controlApplied)) != null)
					throw new IllegalStateException("Chidori Current saved pulse target UUID is duplicated.");
			}
			return;
		}
		// Legacy saves only list processed target UUIDs; each one is treated as fully spent.
		ListNBT processed = compound.func_150295_c("ProcessedTargets", TAG_STRING);
		if (processed.size() > MAX_TRACKED_TARGETS)
			throw new IllegalStateException("Chidori Current legacy target set exceeds "
					+ MAX_TRACKED_TARGETS + " entries.");
		for (int index = 0; index < processed.size(); index++) {
			try {
				UUID targetId = UUID.fromString(processed.func_150307_f(index));
				// Five pulses, eligible only at 52 and control spent: the target gets no more
				// pulses from this emission.
				if (this.targetPulseStates.put(targetId,
						new TargetPulseState(5, 52, true)) != null)
					throw new IllegalStateException("Chidori Current legacy target UUID is duplicated.");
			} catch (IllegalArgumentException invalidUuid) {
				throw new IllegalStateException("Chidori Current legacy target UUID is invalid.", invalidUuid);
			}
		}
	}

	@Override
	public final void writeSpawnData(PacketBuffer buffer) {
		buffer.func_150787_b(this.ownerId);
		buffer.writeBoolean(this.ownerUuid != null);
		if (this.ownerUuid != null)
			buffer.func_179252_a(this.ownerUuid);
		buffer.func_150787_b(this.slot);
		buffer.func_211400_a(requireRequirementId(this.requirementId),
				REQUIREMENT_ID_PACKET_MAX_LENGTH);
		buffer.writeFloat(this.damage);
		buffer.func_150787_b(getState());
		buffer.func_150787_b(Math.max(0, MathHelper.func_76141_d(getPhaseAge(0.0F))));
		buffer.func_150787_b(getVisualSeed());
		buffer.writeFloat(this.field_70180_af.func_187225_a(DIRECTION_X));
		buffer.writeFloat(this.field_70180_af.func_187225_a(DIRECTION_Y));
		buffer.writeFloat(this.field_70180_af.func_187225_a(DIRECTION_Z));
		buffer.func_150787_b(this.heldAge);
		buffer.func_150787_b(getEmissionStep());
	}

	@Override
	public final void readSpawnData(PacketBuffer buffer) {
		this.ownerId = requireOwnerId(buffer.func_150792_a());
		if (!buffer.readBoolean())
			throw new IllegalStateException("Chidori Current spawn data is missing owner metadata.");
		this.ownerUuid = buffer.func_179253_g();
		this.slot = requireSlot(buffer.func_150792_a());
		this.requirementId = requireRequirementId(buffer.func_150789_c(
				REQUIREMENT_ID_PACKET_MAX_LENGTH));
		this.damage = requirePositiveFloat(buffer.readFloat(), "spawn damage");
		this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
		this.field_70180_af.func_187227_b(STATE, requireState(buffer.func_150792_a()));
		int spawnPhaseAge = requireBoundedPhaseAge(buffer.func_150792_a());
		this.field_70180_af.func_187227_b(PHASE_START_TICK, 0);
		this.clientObservedState = getState();
		this.clientPhaseStartTick = this.field_70173_aa - spawnPhaseAge;
		this.field_70180_af.func_187227_b(VISUAL_SEED, buffer.func_150792_a());
		setEmissionDirection(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
		this.heldAge = requireHeldAge(buffer.func_150792_a());
		this.emissionAge = requireEmissionAge(buffer.func_150792_a());
		this.field_70180_af.func_187227_b(EMISSION_STEP, this.emissionAge);
		StrictPacketValidator.requireNoTrailingBytes(buffer, "Chidori Current spawn data");
	}

	@Override public final boolean func_70067_L() { return false; }
	@Override public final boolean func_70104_M() { return false; }
	/**
	 * NetworkHooks.getEntitySpawningPacket is what makes writeSpawnData and readSpawnData run.
	 */
	@Override public final IPacket<?> func_213297_N() { return NetworkHooks.getEntitySpawningPacket(this); }

	@Override
	public final AxisAlignedBB func_184177_bl() {
		// Expanded by 14.5 on every side of the entity's own box.
		return func_174813_aQ().func_186662_g(14.5D);
	}

	@Override
	public final boolean func_70112_a(double distance) { return distance < 96.0D * 96.0D; }

	/**
	 * Server-only lookup by UUID; a missing or non-living entity gives null, which goes to
	 * isValidTarget in maintainNpcTarget.
	 */
	private LivingEntity getNpcTarget() {
		if (!(this.field_70170_p instanceof ServerWorld) || this.npcTargetUuid == null)
			return null;
		Entity target = ((ServerWorld) this.field_70170_p).func_217461_a(this.npcTargetUuid);
		return target instanceof LivingEntity ? (LivingEntity) target : null;
	}

	/**
	 * Every transition restarts phase age by stamping field_70173_aa.
	 */
	private void setState(int state) {
		this.field_70180_af.func_187227_b(STATE, requireState(state));
		this.field_70180_af.func_187227_b(PHASE_START_TICK, this.field_70173_aa);
	}

	private void setPositionToHand(LivingEntity owner) {
		Vector3d hand = ChidoriTechniqueSupport.getHandCenter(owner, 1.0F);
		func_70107_b(hand.field_72450_a, hand.field_72448_b, hand.field_72449_c);
	}

	private void setPositionToBodyCenter(LivingEntity owner) {
		Vector3d center = bodyCenter(owner, 1.0F);
		func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
	}

	/**
	 * Interpolates the owner's position and raises it by half the owner's height.
	 */
	private static Vector3d bodyCenter(LivingEntity owner, float partialTicks) {
		if (owner == null)
			return Vector3d.field_186680_a;
		return new Vector3d(
				MathHelper.func_219803_d(partialTicks, owner.field_70142_S, owner.func_226277_ct_()),
				MathHelper.func_219803_d(partialTicks, owner.field_70137_T, owner.func_226278_cu_())
						+ owner.func_213302_cg() * 0.5D,
				MathHelper.func_219803_d(partialTicks, owner.field_70136_U, owner.func_226281_cx_()));
	}

	/**
	 * Throws on degenerate input, so callers pass safeNormalize results or vectors they checked
	 * first; the vector is stored as float components.
	 */
	private void setEmissionDirection(Vector3d direction) {
		if (!ChidoriTechniqueSupport.isFinite(direction) || direction.func_189985_c() < 1.0E-6D)
			throw new IllegalStateException("Chidori Current direction must be finite and non-zero.");
		Vector3d safe = direction.func_72432_b();
		this.field_70180_af.func_187227_b(DIRECTION_X, (float) safe.field_72450_a);
		this.field_70180_af.func_187227_b(DIRECTION_Y, (float) safe.field_72448_b);
		this.field_70180_af.func_187227_b(DIRECTION_Z, (float) safe.field_72449_c);
	}

	private static int requireState(int state) {
		if (state < STATE_FORMING || state > STATE_DISSOLVE)
			throw new IllegalStateException("Invalid Chidori Current state: " + state);
		return state;
	}

	private static int requireOwnerId(int ownerId) {
		if (ownerId < 0)
			throw new IllegalStateException("Invalid Chidori Current owner id: " + ownerId);
		return ownerId;
	}

	/**
	 * Accepts 0 for NPC casts; any other value must be a normal combat slot.
	 */
	private static int requireSlot(int slot) {
		if (slot != 0 && !ShinobiBuildSystem.isNormalSlot(slot))
			throw new IllegalStateException("Invalid Chidori Current combat slot: " + slot);
		return slot;
	}

	private static int requireNonNegative(int value, String source) {
		if (value < 0)
			throw new IllegalStateException("Chidori Current " + source + " cannot be negative.");
		return value;
	}

	/**
	 * Applied to both saved and spawn phase ages; the longest phase ends by heldAge 200, so 256
	 * leaves headroom.
	 */
	private static int requireBoundedPhaseAge(int value) {
		int phaseAge = requireNonNegative(value, "spawn phase age");
		int maximum = 256;
		if (phaseAge > maximum) {
			throw new IllegalStateException("Chidori Current spawn phase age exceeds " + maximum + " ticks.");
		}
		return phaseAge;
	}

	private static int requireHeldAge(int value) {
		int held = requireNonNegative(value, "held age");
		if (held > 200)
			throw new IllegalStateException("Chidori Current held age exceeds its lifetime.");
		return held;
	}

	private static int requireEmissionAge(int value) {
		int emission = requireNonNegative(value, "emission age");
		if (emission > 52)
			throw new IllegalStateException("Chidori Current emission age exceeds its released field duration.");
		return emission;
	}

	private static int requirePulseCount(int value) {
		if (value < 0 || value > 5)
			throw new IllegalStateException(
					"Chidori Current saved successful pulse count is out of bounds: " + value);
		return value;
	}

	private static int requireNextEligibleTick(int value) {
		if (value < 0 || value > 52)
			throw new IllegalStateException(
					"Chidori Current saved next eligible tick is out of bounds: " + value);
		return value;
	}

	private static String requireRequirementId(String requirementId) {
		if (requirementId == null || requirementId.isEmpty()
				|| JutsuRequirementRegistry.get(requirementId) == null)
			throw new IllegalStateException("Chidori Current requires a registered requirement id: " + requirementId);
		return requirementId;
	}

	/**
	 * TAG_ANY_NUMERIC accepts any numeric tag, which is then read as an int.
	 */
	private static int readRequiredInt(CompoundNBT compound, String key) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException("Chidori Current saved data is missing " + key + ".");
		return compound.func_74762_e(key);
	}

	private static float readRequiredFloat(CompoundNBT compound, String key) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException("Chidori Current saved data is missing " + key + ".");
		float value = compound.func_74760_g(key);
		if (!Float.isFinite(value))
			throw new IllegalStateException("Chidori Current saved data has non-finite " + key + ".");
		return value;
	}

	private static float requirePositiveFloat(float value, String source) {
		if (!Float.isFinite(value) || value <= 0.0F) {
			throw new IllegalStateException("Chidori Current " + source + " must be positive and finite.");
		}
		return value;
	}

	private static String readRequiredString(CompoundNBT compound, String key) {
		if (!compound.func_150297_b(key, TAG_STRING))
			throw new IllegalStateException("Chidori Current saved data is missing " + key + ".");
		return compound.func_74779_i(key);
	}

	/**
	 * Per-target counters for one emission; the constructor enforces the 0 to 5 pulse and 0 to 52
	 * tick ranges, so bad saved values surface as IllegalStateException.
	 */
	private static final class TargetPulseState {
		private int successfulPulses;
		private int nextEligibleTick;
		private boolean controlApplied;

		private TargetPulseState() {
			this(0, 0, false);
		}

		private TargetPulseState(int successfulPulses, int nextEligibleTick, boolean controlApplied) {
			this.successfulPulses = requirePulseCount(successfulPulses);
			this.nextEligibleTick = requireNextEligibleTick(nextEligibleTick);
			this.controlApplied = controlApplied;
		}
	}
}
