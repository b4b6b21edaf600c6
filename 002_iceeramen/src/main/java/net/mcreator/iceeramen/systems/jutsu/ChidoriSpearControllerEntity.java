/*
 * Runs a held beam technique as an entity that a player or NPC caster configures, that follows the
 * caster's hand while it forms and waits armed, and that then emits a beam for a fixed time before
 * it dissolves. On the server, each update moves through the FORMING, ARMED, EMITTING and DISSOLVE
 * states, steers and lengthens the beam, cuts it short at unloaded points or blocks, and deals
 * damage in pulses, with a brief movement slow, to living entities the beam touches. Phase,
 * direction, length, endpoint and target live in synced data parameters so clients can draw the
 * beam, and clients smooth those values between updates with their own sample fields. Save, load
 * and spawn-packet methods carry the same state and check every value's range, throwing
 * IllegalStateException on bad data.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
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
 * Abstract so concrete subclasses supply the EntityType. The update entry point and the save, load
 * and spawn methods are final, so subclasses cannot change the state machine.
 */
public abstract class ChidoriSpearControllerEntity
		extends
		net.minecraft.entity.Entity implements IEntityAdditionalSpawnData
{
	/**
	 * Phase codes in the order the beam passes through them; requireState rejects any value
	 * outside 0..3, so a new phase must widen that check as well.
	 */
	public static final int STATE_FORMING = 0;
	public static final int STATE_ARMED = 1;
	public static final int STATE_EMITTING = 2;
	public static final int STATE_DISSOLVE = 3;
	/**
	 * RANGE caps the beam length and the endpoint offset, in blocks. RADIUS grows each target box
	 * before the beam segment is tested against it, so the beam acts as a thick tube rather than a
	 * line.
	 */
	public static final double RANGE = 32.0;
	public static final double RADIUS = 0.70;
	/**
	 * Tick budgets: the spear arms after 12 held ticks and dissolves unreleased at 200. Emission
	 * lasts 100 ticks, reaching full length after 4 of them, and the dissolve phase lasts 4 ticks
	 * before the entity ends.
	 */
	public static final int FORM_TICKS = 12;
	public static final int HELD_LIFETIME_TICKS = 200;
	public static final int EMITTING_TICKS = 100;
	public static final int EXTENSION_TICKS = 4;
	public static final int DISSOLVE_TICKS = 4;
	public static final double MAX_STEER_DEGREES_PER_TICK = 18.0;
	/**
	 * With one pulse at most every 10 emission ticks and at most 10 successful pulses per target,
	 * a player's 7-damage pulse adds up to 10 × 7 = 70 base damage per target, the value of
	 * MAX_BASE_DAMAGE_PER_TARGET.
	 */
	public static final int PULSE_INTERVAL_TICKS = 10;
	public static final int MAX_SUCCESSFUL_PULSES = 10;
	public static final int MAX_BASE_DAMAGE_PER_TARGET = 70;
	/**
	 * The slow lasts only 2 ticks and is reapplied on every tick of contact, so it lapses soon
	 * after the beam stops touching a target.
	 */
	public static final double CONTACT_SLOW_REDUCTION = 0.30;
	public static final int CONTACT_SLOW_REFRESH_TICKS = 2;

	/**
	 * NBT tag type ids passed to the key-type checks when reading saved data.
	 */
	private static final int TAG_ANY_NUMERIC = 99;
	private static final int TAG_STRING = 8;
	private static final int TAG_COMPOUND = 10;
	/**
	 * Caps the number of per-target pulse entries; during a scan, new targets past the cap are
	 * skipped, and loading rejects a larger saved list.
	 */
	private static final int MAX_TRACKED_TARGETS = 4096;
	private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 96;
	/**
	 * Spacing, in blocks, of the points clipLength tests along the beam before it casts a ray.
	 */
	private static final double LOADED_PATH_STEP = 0.5;
	/**
	 * Joined with this entity's UUID so each spear instance has its own slow source, which it can
	 * clear without touching slows from other sources.
	 */
	private static final String CONTACT_SLOW_SOURCE_PREFIX = "iceeramen:chidori_spear:";

	/**
	 * Synced fields read by both sides; the direction is stored as three floats and the endpoint
	 * as an offset from the render anchor, not as a world position.
	 */
	private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> STATE = EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> PHASE_START_TICK = EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> EMISSION_STEP = EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Float> DIRECTION_X = EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187193_c);
	private static final DataParameter<Float> DIRECTION_Y = EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187193_c);
	private static final DataParameter<Float> DIRECTION_Z = EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187193_c);
	private static final DataParameter<Float> EFFECTIVE_LENGTH = EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187193_c);
	private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Float> ENDPOINT_OFFSET_X = EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187193_c);
	private static final DataParameter<Float> ENDPOINT_OFFSET_Y = EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187193_c);
	private static final DataParameter<Float> ENDPOINT_OFFSET_Z = EntityDataManager.func_187226_a(ChidoriSpearControllerEntity.class, DataSerializers.field_187193_c);
	/**
	 * Per-target pulse bookkeeping keyed by UUID; it is emptied at each configure and emission
	 * start, and the same keys tell clearContactSlow which entities to release. Insertion order is
	 * kept, so saves list targets in first-contact order.
	 */
	private final Map<UUID, TargetPulseState> targetPulseStates = new LinkedHashMap<>();

	/**
	 * The UUID is the owner's lasting identity; ownerId is a cached entity id that getOwner
	 * refreshes whenever a lookup by UUID succeeds.
	 */
	private UUID ownerUuid;
	private UUID lockedTargetUuid;
	private int ownerId = -1;
	private int slot;
	private String requirementId = "sasuke_uchiha_chidori_spear";
	private float damage;
	private int heldAge;
	private int emissionAge;
	private int npcCooldownTicks;
	private int npcRecoveryTicks;
	/**
	 * True only for NPC casts, which release on their own and steer the beam toward
	 * lockedTargetUuid instead of the caster's facing vector.
	 */
	private boolean npcAutoRelease;
	/**
	 * Guards finishPlayerCooldown so the player's channel is finished at most once; finished
	 * blocks emission and every later finish path.
	 */
	private boolean cooldownFinished;
	private boolean finished;
	/**
	 * Client-only render state; -1 never matches a real state, so the first updateClientPhaseBasis
	 * call always records a phase start tick.
	 */
	private int clientObservedState = -1;
	private int clientPhaseStartTick;
	/**
	 * Each smoothed value keeps a previous and a confirmed sample plus the render age when the
	 * confirmed one arrived; getters blend from previous to confirmed over one tick.
	 */
	private float clientPreviousLength;
	private float clientConfirmedLength;
	private Vector3d clientPreviousDirection = new Vector3d(0.0, 0.0, 1.0);
	private Vector3d clientConfirmedDirection = new Vector3d(0.0, 0.0, 1.0);
	private Vector3d clientPreviousEndpointOffset = Vector3d.field_186680_a;
	private Vector3d clientConfirmedEndpointOffset = Vector3d.field_186680_a;
	private Vector3d clientLastResolvedEndpoint = Vector3d.field_186680_a;
	private boolean clientHasResolvedEndpoint;
	private double clientLengthSampleStartAge;
	private double clientDirectionSampleStartAge;
	private double clientEndpointSampleStartAge;

	/**
	 * Tracks one target's pulse count and the first emission tick at which it may be pulsed again;
	 * both values pass the same range checks used when loading saves.
	 */
	private static final class TargetPulseState
	{
		private int successfulPulses;
		private int nextEligibleTick;

		private TargetPulseState(int successfulPulses, int nextEligibleTick)
		{
			this.successfulPulses = requirePulseCount(successfulPulses);
			this.nextEligibleTick = requireEligibleTick(nextEligibleTick);
		}
	}

	protected ChidoriSpearControllerEntity(EntityType<? extends ChidoriSpearControllerEntity> type, World world)
	{
		super(type, world);
		this.field_70158_ak = true;
		func_189654_d(true);
	}

	/**
	 * Player entry point: besides the shared checks it requires a live player on the server side,
	 * a normal combat slot and exactly 7 damage; any failure throws before any field changes.
	 */
	public final void configurePlayer(ServerPlayerEntity player, int slot, String requirementId, float damage)
	{
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K || !player.func_70089_S()) {
			throw new IllegalArgumentException("Player Chidori Spear configuration requires a live server player.");
		}
		if (!ShinobiBuildSystem.isNormalSlot(slot)) {
			throw new IllegalArgumentException("Player Chidori Spear requires a normal combat slot: " + slot);
		}
		if (damage != 7.0F) {
			throw new IllegalArgumentException("Player Chidori Spear must use exactly 7 damage per pulse.");
		}
		this.configure(player, slot, requirementId, damage);
	}

	/**
	 * NPC entry point: caster and target must both be live and share one server world;
	 * cooldownTicks must be positive and recoveryTicks non-negative.
	 */
	public final void configureNpc(LivingEntity npc,
			LivingEntity target,
			String requirementId,
			float damage,
			int cooldownTicks,
			int recoveryTicks)
	{
		if (npc == null
				|| target == null
				|| npc.field_70170_p == null
				|| npc.field_70170_p.field_72995_K
				|| npc.field_70170_p != target.field_70170_p
				|| !npc.func_70089_S()
				|| !target.func_70089_S()) {
			throw new IllegalArgumentException(
					"NPC Chidori Spear configuration requires a live caster and target in one server world.");
		}
		if (cooldownTicks <= 0 || recoveryTicks < 0) {
			throw new IllegalArgumentException("NPC Chidori Spear timing is invalid.");
		}
		// configure runs first because it resets lockedTargetUuid to null and TARGET_ID to -1;
		// setting the target afterwards keeps it from being wiped.
		this.configure(npc, 0, requirementId, damage);
		this.npcAutoRelease = true;
		this.lockedTargetUuid = target.func_110124_au();
		this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
		this.npcCooldownTicks = cooldownTicks;
		this.npcRecoveryTicks = recoveryTicks;
	}

	/**
	 * Shared setup that resets every per-cast field, syncs the starting values, enters FORMING and
	 * moves the entity to the caster's hand. Damage and requirement id are validated first, so bad
	 * input throws before any other field is changed.
	 */
	private void configure(LivingEntity owner, int slot, String requirementId, float damage)
	{
		this.damage = requirePositiveFloat(damage, "damage");
		this.ownerId = owner.func_145782_y();
		this.ownerUuid = owner.func_110124_au();
		this.slot = slot;
		this.requirementId = requireRequirementId(requirementId);
		this.heldAge = 0;
		this.emissionAge = 0;
		this.lockedTargetUuid = null;
		this.targetPulseStates.clear();
		this.cooldownFinished = false;
		this.finished = false;
		this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
		// The seed mixes the owner's entity id, its tick count and a random int; int arithmetic
		// wraps on overflow, which leaves the seed usable as any 32-bit value.
		this.field_70180_af.func_187227_b(VISUAL_SEED, owner.func_145782_y() * 73471 + owner.field_70173_aa * 97 + owner.func_70681_au().nextInt());
		this.field_70180_af.func_187227_b(EMISSION_STEP, 0);
		this.field_70180_af.func_187227_b(EFFECTIVE_LENGTH, 0.0F);
		this.field_70180_af.func_187227_b(TARGET_ID, -1);
		this.setEndpointOffset(Vector3d.field_186680_a);
		// The starting direction comes from the owner's func_70040_Z vector, falling back to +Z
		// when that vector cannot be normalized.
		this.setDirection(ChidoriTechniqueSupport.safeNormalize(owner.func_70040_Z(), new Vector3d(0.0, 0.0, 1.0)));
		this.setState(STATE_FORMING);
		this.setPositionToHand(owner);
	}
	/**
	 * Registers every synced parameter with defaults: no owner (-1), FORMING, direction +Z, zero
	 * length and offset, and no target (-1).
	 */
	protected final void func_70088_a()
	{
		this.field_70180_af.func_187214_a(OWNER_ID, -1);
		this.field_70180_af.func_187214_a(STATE, STATE_FORMING);
		this.field_70180_af.func_187214_a(PHASE_START_TICK, 0);
		this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
		this.field_70180_af.func_187214_a(EMISSION_STEP, 0);
		this.field_70180_af.func_187214_a(DIRECTION_X, 0.0F);
		this.field_70180_af.func_187214_a(DIRECTION_Y, 0.0F);
		this.field_70180_af.func_187214_a(DIRECTION_Z, 1.0F);
		this.field_70180_af.func_187214_a(EFFECTIVE_LENGTH, 0.0F);
		this.field_70180_af.func_187214_a(TARGET_ID, -1);
		this.field_70180_af.func_187214_a(ENDPOINT_OFFSET_X, 0.0F);
		this.field_70180_af.func_187214_a(ENDPOINT_OFFSET_Y, 0.0F);
		this.field_70180_af.func_187214_a(ENDPOINT_OFFSET_Z, 0.0F);
	}

	/**
	 * Runs each update inside a JutsuEffectContext native-area scope; when cancelCurrentNativeArea
	 * reports true for this entity, the whole update is skipped, and try-with-resources closes the
	 * scope either way.
	 */
	@Override
	public final void func_70071_h_()
	{
		try (JutsuEffectContext.Scope nativeArea =
				JutsuEffectContext.enterNativeArea(this)) {
			if (!JutsuEffectContext.cancelCurrentNativeArea(this)) {
				tickNativeArea();
			}
		}
	}

	/**
	 * Server update order: dissolve countdown, owner checks, control-status checks, then the held
	 * or emitting branch. Any owner failure ends the spear at once, skipping the dissolve phase.
	 */
	private void tickNativeArea()
	{
		super.func_70071_h_();
		this.func_189654_d(true);
		// Clients run no gameplay logic; they only note state changes so getPhaseAge can count
		// from the tick a new state was first seen.
		if (this.field_70170_p.field_72995_K) {
			this.updateClientPhaseBasis();
			return;
		}
		// A dissolving spear waits until its phase age reaches DISSOLVE_TICKS, then ends; nothing
		// else runs during dissolve.
		if (this.getState() == STATE_DISSOLVE) {
			if (this.getPhaseAge(0.0F) >= DISSOLVE_TICKS) {
				this.func_70106_y();
			}
			return;
		}
		// A missing, dead, removed or other-world owner releases any slows and ends the spear
		// immediately without the dissolve phase.
		LivingEntity owner = getOwner();
		if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.field_70170_p != this.field_70170_p) {
			this.clearContactSlow();
			this.finished = true;
			this.func_70106_y();
			return;
		}
		// When ChidoriSpearJutsuCastHelper.rebindActive returns false for this owner and spear,
		// the spear ends immediately, the same way as a lost owner.
		if (!ChidoriSpearJutsuCastHelper.rebindActive(owner, this)) {
			this.clearContactSlow();
			this.finished = true;
			this.func_70106_y();
			return;
		}
		// A rooted or silenced caster loses the spear through the dissolve path, which still
		// finishes the player's channel.
		if (CombatControlStatusSystem.isMovementRooted(owner)
				|| CombatControlStatusSystem.isJutsuSilenced(owner)) {
			this.finishWithoutEmission(owner);
			return;
		}

		int state = this.getState();
		// While held, heldAge counts held ticks. The lifetime check comes before arming, so at
		// heldAge 200 the spear dissolves even if still unreleased; at heldAge 12 a forming spear
		// becomes ARMED on that same update.
		if (state == STATE_FORMING || state == STATE_ARMED) {
			this.heldAge++;
			this.setPositionToHand(owner);
			this.setDirection(ChidoriTechniqueSupport.safeNormalize(owner.func_70040_Z(), this.getDirection()));
			if (this.heldAge >= HELD_LIFETIME_TICKS) {
				this.finishWithoutEmission(owner);
				return;
			}
			if (state == STATE_FORMING && this.heldAge >= FORM_TICKS) {
				this.setState(STATE_ARMED);
				state = STATE_ARMED;
			}
			// NPCs release on their own once armed, with the target between 5 and 32 blocks away
			// (squared 25..1024) as measured by func_70068_e; maintainNpcTarget may finish the
			// spear and return null first.
			if (this.npcAutoRelease) {
				LivingEntity target = this.maintainNpcTarget(owner, state == STATE_ARMED);
				if (state == STATE_ARMED && target != null &&
						owner.func_70068_e(target) >= 25.0 && owner.func_70068_e(target) <= 1024.0) {
					this.beginEmission(owner, this.directionToTarget(owner, target));
				}
			}
			return;
		}
		if (state != STATE_EMITTING) {
			return;
		}

		// Emitting: the entity follows the hand, and the stored direction turns at most 18 degrees
		// per tick toward the desired direction, the target direction for NPCs or the owner's
		// func_70040_Z vector for players.
		this.setPositionToHand(owner);
		Vector3d direction = this.npcAutoRelease
				? this.directionToNpcTarget(owner)
				: owner.func_70040_Z();
		this.setDirection(steerToward(this.getDirection(), direction, MAX_STEER_DEGREES_PER_TICK));
		// The length is computed for the age after this tick, so the beam already reaches 8 blocks
		// on the first emission tick: emissionAge 0 gives 32 × 1/4 = 8, then 16, 24 and 32 from
		// the fourth tick on.
		double intended = RANGE * extensionProgress(this.emissionAge + 1);
		Vector3d origin = ChidoriTechniqueSupport.getHandCenter(owner, 1.0F);
		Vector3d beamDirection = this.getDirection();
		// The clipped length, not the intended one, feeds the synced length, the endpoint offset
		// and the hit scan, so damage never reaches past what is drawn.
		double effective = this.clipLength(owner, origin, beamDirection, intended);
		Vector3d endpointOffset = beamDirection.func_186678_a(effective);
		this.field_70180_af.func_187227_b(EFFECTIVE_LENGTH, (float) effective);
		this.setEndpointOffset(endpointOffset);
		this.scanBeamTick(owner, origin, beamDirection, effective);

		// The counter advances after the scan, so scans see ages 0..99 and the pulse timings in
		// scanBeamTick use those values; at 100 the emission ends through the dissolve path.
		this.emissionAge++;
		this.field_70180_af.func_187227_b(EMISSION_STEP, this.emissionAge);
		if (this.emissionAge >= EMITTING_TICKS) {
			this.finishEmission(owner);
		}
	}

	/**
	 * Manual release for a player who owns an ARMED, unfinished spear in the same world on the
	 * server side. The target lock is cleared so the beam follows the player's facing vector, and
	 * a spark sound plays only when emission actually began.
	 */
	public final boolean beginPlayerEmission(ServerPlayerEntity player)
	{
		if (player == null
				|| player.field_70170_p != this.field_70170_p
				|| this.field_70170_p.field_72995_K
				|| player.field_70128_L
				|| !player.func_70089_S()
				|| !this.isOwnedBy(player)
				|| this.finished
				|| this.getState() != STATE_ARMED) {
			return false;
		}
		this.lockedTargetUuid = null;
		this.field_70180_af.func_187227_b(TARGET_ID, -1);
		boolean emitted = this.beginEmission(player, player.func_70040_Z());
		if (emitted && this.field_70170_p instanceof ServerWorld) {
			JutsuSoundHelper
					.playChidoriSpark((ServerWorld) this.field_70170_p, this.func_213303_ch());
		}
		return emitted;
	}

	/**
	 * Shared release: it rechecks the state and owner, rejects non-finite or near-zero directions,
	 * resets the emission counters, length, endpoint and pulse bookkeeping, swings the main hand,
	 * stops a mob's pathing and enters EMITTING.
	 */
	private boolean beginEmission(LivingEntity owner, Vector3d direction)
	{
		if (this.finished
				|| this.getState() != STATE_ARMED
				|| owner == null
				|| !owner.func_70089_S()
				|| !this.isOwnedBy(owner)
				|| !ChidoriTechniqueSupport.isFinite(direction)
				|| direction.func_189985_c() < 1.0E-6) {
			return false;
		}
		this.setDirection(direction.func_72432_b());
		this.emissionAge = 0;
		// Pulse records start empty on each release, so every target can again take up to
		// MAX_SUCCESSFUL_PULSES from this emission.
		this.targetPulseStates.clear();
		this.field_70180_af.func_187227_b(EMISSION_STEP, 0);
		this.field_70180_af.func_187227_b(EFFECTIVE_LENGTH, 0.0F);
		this.setEndpointOffset(Vector3d.field_186680_a);
		// Only NPC casts keep a locked target here; for players beginPlayerEmission has already
		// cleared it, so TARGET_ID stays -1.
		LivingEntity target = this.getLockedTarget();
		if (target != null) {
			this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
		}
		this.setPositionToHand(owner);
		owner.func_184609_a(Hand.MAIN_HAND);
		if (owner instanceof MobEntity) {
			((MobEntity) owner).func_70661_as().func_75499_g();
		}
		this.setState(STATE_EMITTING);
		if (this.npcAutoRelease && this.field_70170_p instanceof ServerWorld) {
			JutsuSoundHelper
					.playChidoriImpact((ServerWorld) this.field_70170_p, this.func_213303_ch());
		}
		return true;
	}

	/**
	 * Keeps an NPC's target valid and within 40 blocks (squared 1600), otherwise dissolves the
	 * spear and returns null. Mob casters also turn toward the target, and their path speed is
	 * 1.12 when armed and 1.05 while forming.
	 */
	private LivingEntity maintainNpcTarget(LivingEntity owner, boolean armed)
	{
		LivingEntity target = this.getLockedTarget();
		if (!ChidoriTechniqueSupport.isValidTarget(owner, target) || owner.func_70068_e(target) > 1600.0) {
			this.finishWithoutEmission(owner);
			return null;
		}
		if (owner instanceof MobEntity) {
			MobEntity mob = (MobEntity) owner;
			mob.func_70625_a(target, 45.0F, 45.0F);
			mob.func_70671_ap().func_75651_a(target, 45.0F, 45.0F);
			double distanceSq = owner.func_70068_e(target);
			// An armed caster holds still inside the release band and closes in otherwise
			if (!armed || distanceSq < 25.0 || distanceSq > 1024.0) {
				mob.func_70661_as().func_75497_a(target, armed ? 1.12 : 1.05);
			} else {
				mob.func_70661_as().func_75499_g();
			}
		}
		return target;
	}

	/**
	 * Server-only hit pass for one tick: it gathers living candidates near the beam, lets the area
	 * check cancel the spear, then pulses each target whose bounds touch the beam tube.
	 */
	private void scanBeamTick(LivingEntity owner, Vector3d origin, Vector3d direction, double length)
	{
		if (!(this.field_70170_p instanceof ServerWorld) || length <= 0.0) {
			return;
		}
		Vector3d endpoint = origin.func_178787_e(direction.func_186678_a(length));
		// The broad box spans origin to endpoint and is grown by 2.7 on each side, wider than
		// RADIUS, so the exact tube test below makes the final choice.
		AxisAlignedBB searchBox = new AxisAlignedBB(origin, endpoint).func_186662_g(2.7);
		List<LivingEntity> targets = MultipartCombatTargets.livingEntities(
				this.field_70170_p,
				searchBox,
				nearby -> ChidoriTechniqueSupport.isValidTarget(owner, nearby));
		// The predicate selects candidates the beam touches that either already have a pulse
		// record or still fit under the cap; when preflightTargets returns true for that set, the
		// spear dissolves and this tick deals no damage.
		if (JutsuEffectContext.preflightTargets(targets, nearby -> {
			ChidoriSpearControllerEntity.TargetPulseState state = this.targetPulseStates.get(nearby
					.func_110124_au());
			return MultipartCombatTargets.anyBounds(
					nearby,
					box -> beamIntersects(box, origin, endpoint, RADIUS))
					&& (state != null || this.targetPulseStates.size() < MAX_TRACKED_TARGETS);
		})) {
			this.cancelByAreaSuppression();
			return;
		}
		for (LivingEntity target : targets) {
			if (!MultipartCombatTargets.anyBounds(
					target,
					box -> beamIntersects(box, origin, endpoint, RADIUS))) {
				continue;
			}
			UUID targetId = target.func_110124_au();
			TargetPulseState pulseState = this.targetPulseStates.get(targetId);
			// A new target is recorded with zero pulses and eligible at tick 0; once the cap of
			// 4096 records is reached, untracked targets are skipped and take no damage.
			if (pulseState == null) {
				if (this.targetPulseStates.size() >= MAX_TRACKED_TARGETS) {
					continue;
				}
				pulseState = new TargetPulseState(0, 0);
				this.targetPulseStates.put(targetId, pulseState);
			}
			// Targets hit at least once get the slow renewed on every tick of contact, including
			// ticks when they are not yet due for another pulse.
			if (pulseState.successfulPulses > 0) {
				this.refreshContactSlow(target);
			}
			if (pulseState.successfulPulses >= MAX_SUCCESSFUL_PULSES
					|| this.emissionAge < pulseState.nextEligibleTick) {
				continue;
			}
			// The next pulse is due 10 ticks later, capped at 100; a target first hit at emission
			// age 3 becomes eligible again at 13, and one hit at 95 gets 100, which the last scan
			// age of 99 never reaches.
			pulseState.nextEligibleTick = Math.min(
					EMITTING_TICKS,
					this.emissionAge + PULSE_INTERVAL_TICKS);
			// The pulse must not knock the target back, so its motion is restored afterwards
			Vector3d previousMotion = target.func_213322_ci();
			// The velocity-changed flag is saved next to the motion; the finally block restores
			// both even if the attack throws.
			boolean previousVelocityChanged = target.field_70133_I;
			boolean damaged;
			try {
				damaged = ShinobiDamageFeedbackAttribution.attack(
						owner,
						target,
						ElementalJutsuDamage.chidoriSpear(owner),
						this.damage);
			} finally {
				target.func_213317_d(previousMotion);
				target.field_70133_I = previousVelocityChanged;
			}
			// Only a pulse that ShinobiDamageFeedbackAttribution.attack reports as landed counts
			// toward the limit, renews the slow, and spawns or refreshes the contact entity, with
			// a seed of visualSeed XOR (target id × 73471), since multiplication binds first.
			if (damaged) {
				pulseState.successfulPulses++;
				this.refreshContactSlow(target);
				ChidoriSpearContactControllerEntity.spawnOrRefresh(
						(ServerWorld) this.field_70170_p,
						owner,
						target,
						14,
						this.getVisualSeed() ^ target.func_145782_y() * 73471,
						this);
			}
		}
	}

	/**
	 * Treats the beam as a segment and tests it against the target box grown by the radius: the
	 * box holding the origin counts as a hit, as does any ray-clip point from origin to endpoint.
	 * Null boxes, non-finite points and negative or non-finite radii give false.
	 */
	static boolean beamIntersects(AxisAlignedBB target,
			Vector3d origin,
			Vector3d endpoint,
			double radius)
	{
		if (target == null
				|| !isFiniteVector(origin)
				|| !isFiniteVector(endpoint)
				|| !Double.isFinite(radius)
				|| radius < 0.0) {
			return false;
		}
		AxisAlignedBB inflated = target.func_186662_g(radius);
		Optional<Vector3d> rayHit = inflated.func_216365_b(origin, endpoint);
		return inflated.func_72318_a(origin) || rayHit.isPresent();
	}

	/**
	 * Walks the intended beam in 0.5-block steps and stops at the first point that fails
	 * isLoadedBorderPoint. For an 8-block beam, samples sit at 0.5, 1.0 up to 8.0, and min() stops
	 * the last sample from passing the intended length. A ray with collider block shapes and no
	 * fluids then trims the loaded length at the first block hit.
	 */
	private double clipLength(LivingEntity owner, Vector3d origin, Vector3d direction, double intended)
	{
		// A non-finite or non-positive length, or an origin that fails the point check, gives a
		// zero-length beam, which scanBeamTick then skips.
		if (!isFinitePositive(intended) || !this.isLoadedBorderPoint(origin)) {
			return 0.0;
		}
		int sampleCount = Math.max(1, MathHelper.func_76143_f(intended / LOADED_PATH_STEP));
		double loadedLength = 0.0;
		for (int i = 1; i <= sampleCount; i++) {
			double sampleDistance = Math.min(intended, i * LOADED_PATH_STEP);
			Vector3d samplePoint = origin.func_178787_e(direction.func_186678_a(sampleDistance));
			if (!this.isLoadedBorderPoint(samplePoint)) {
				break;
			}
			loadedLength = sampleDistance;
		}
		if (loadedLength <= 0.0) {
			return 0.0;
		}
		Vector3d loadedEndpoint = origin.func_178787_e(direction.func_186678_a(loadedLength));
		RayTraceContext context = new RayTraceContext(origin, loadedEndpoint,
				RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE,
				owner);
		BlockRayTraceResult raw = this.field_70170_p.func_217299_a(context);
		if (raw.func_216346_c() == RayTraceResult.Type.MISS) {
			return loadedLength;
		}
		// The beam stops 0.02 blocks short of the block hit, and never goes below zero when the
		// hit is right at the origin.
		return Math.max(0.0, origin.func_72438_d(raw.func_216347_e()) - 0.02);
	}

	/**
	 * A point passes only when all three world checks accept the block position that contains it.
	 */
	private boolean isLoadedBorderPoint(Vector3d point)
	{
		BlockPos pos = new BlockPos(point.field_72450_a, point.field_72448_b, point.field_72449_c);
		return this.field_70170_p.func_175723_af().func_177746_a(pos)
				&& this.field_70170_p.func_175667_e(pos)
				&& this.field_70170_p.isAreaLoaded(pos, 0);
	}

	/**
	 * Lets the owning player drop an unfinished spear through the dissolve path, which finishes
	 * the channel; returns false for a null player, a different owner or a finished spear.
	 */
	public final boolean consumeWithoutEmission(ServerPlayerEntity player)
	{
		if (player == null || this.finished || !this.isOwnedBy(player)) {
			return false;
		}
		this.finishWithoutEmission(player);
		return true;
	}

	/**
	 * Ends the spear at once without the dissolve phase, after releasing slows and finishing the
	 * player's channel; it has the same ownership and finished checks as consumeWithoutEmission.
	 */
	public final boolean consumeAfterOwnerTransfer(ServerPlayerEntity player)
	{
		if (player == null || this.finished || !this.isOwnedBy(player)) {
			return false;
		}
		this.clearContactSlow();
		this.finishPlayerCooldown(player);
		this.finished = true;
		this.func_70106_y();
		return true;
	}

	/**
	 * Normal end of emission: slows are released and the channel finished once, then the spear
	 * dissolves; the finished flag makes repeat calls do nothing.
	 */
	private void finishEmission(LivingEntity owner)
	{
		if (this.finished) {
			return;
		}
		this.clearContactSlow();
		this.finishPlayerCooldown(owner);
		this.finished = true;
		this.setState(STATE_DISSOLVE);
	}

	/**
	 * End without a beam: the synced length drops to zero so clients stop drawing it, and the
	 * entity snaps to the hand when an owner is known. A null owner is accepted, as from
	 * cancelByAreaSuppression when getOwner finds none.
	 */
	private void finishWithoutEmission(LivingEntity owner)
	{
		if (this.finished) {
			return;
		}
		this.clearContactSlow();
		this.field_70180_af.func_187227_b(EFFECTIVE_LENGTH, 0.0F);
		this.finishPlayerCooldown(owner);
		this.finished = true;
		if (owner != null) {
			this.setPositionToHand(owner);
		}
		this.setState(STATE_DISSOLVE);
	}

	/**
	 * A player owner's first call marks the cooldown finished and finishes the channel through the
	 * cast helper. Later calls, and all calls for non-players, only clear the helper's active
	 * record for this spear; a null owner does nothing.
	 */
	private void finishPlayerCooldown(LivingEntity owner)
	{
		if (!this.cooldownFinished && owner instanceof ServerPlayerEntity) {
			this.cooldownFinished = true;
			ChidoriSpearJutsuCastHelper.finishPlayerChannel((ServerPlayerEntity) owner, this);
		} else if (owner != null) {
			ChidoriSpearJutsuCastHelper.clearActive(owner, this);
		}
	}

	public final int getOwnerEntityId()
	{
		return this.field_70180_af.func_187225_a(OWNER_ID);
	}

	/**
	 * Same value as getOwnerEntityId, read from the synced parameter rather than the cached
	 * ownerId field.
	 */
	public final int getOwnerId()
	{
		return this.getOwnerEntityId();
	}

	public final int getSlot()
	{
		return this.slot;
	}

	public final int getState()
	{
		return this.field_70180_af.func_187225_a(STATE);
	}

	public final int getVisualSeed()
	{
		return this.field_70180_af.func_187225_a(VISUAL_SEED);
	}

	/**
	 * These getters pass synced values through the same range checks used for saved data, so an
	 * out-of-range value throws here instead of being returned.
	 */
	public final int getEmissionStep()
	{
		return requireEmissionAge(this.field_70180_af.func_187225_a(EMISSION_STEP));
	}

	public final int getTargetEntityId()
	{
		return requireOptionalTargetId(this.field_70180_af.func_187225_a(TARGET_ID));
	}

	public final float getEffectiveLength()
	{
		return requireLength(this.field_70180_af.func_187225_a(EFFECTIVE_LENGTH));
	}

	/**
	 * On the client this first records a new synced length as a fresh sample, then blends the last
	 * two samples linearly by the time since that sample arrived; the server returns the synced
	 * value unchanged.
	 */
	public final float getEffectiveLength(float partialTicks)
	{
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
			this.updateClientLengthSample(partialTicks);
			double age = this.getClientRenderAge(partialTicks);
			float progress = (float) clientSampleProgress(this.clientLengthSampleStartAge, age);
			return MathHelper.func_219799_g(
					progress,
					this.clientPreviousLength,
					this.clientConfirmedLength);
		}
		return this.getEffectiveLength();
	}

	public final Vector3d getDirection()
	{
		return ChidoriTechniqueSupport.safeNormalize(
				new Vector3d(
						this.field_70180_af.func_187225_a(DIRECTION_X),
						this.field_70180_af.func_187225_a(DIRECTION_Y),
						this.field_70180_af.func_187225_a(DIRECTION_Z)),
				new Vector3d(0.0, 0.0, 1.0));
	}

	public final Vector3d getEmissionDirection()
	{
		return this.getDirection();
	}

	/**
	 * Client direction smoothing blends the previous and confirmed directions linearly and
	 * renormalizes, falling back to the confirmed direction if the blend collapses to zero length.
	 */
	public final Vector3d getEmissionDirection(float partialTicks)
	{
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
			this.updateClientDirectionSample(partialTicks);
			double age = this.getClientRenderAge(partialTicks);
			double progress = clientSampleProgress(this.clientDirectionSampleStartAge, age);
			Vector3d interpolated = this.clientPreviousDirection.func_186678_a(1.0 - progress)
					.func_178787_e(this.clientConfirmedDirection.func_186678_a(progress));
			return ChidoriTechniqueSupport.safeNormalize(
					interpolated,
					this.clientConfirmedDirection);
		}
		return this.getDirection();
	}

	/**
	 * Public hook also used by scanBeamTick; it does nothing on the client or once removed,
	 * otherwise it dissolves the spear without a beam, even if no owner is found.
	 */
	public final void cancelByAreaSuppression()
	{
		if (this.field_70170_p.field_72995_K || this.field_70128_L) {
			return;
		}
		this.finishWithoutEmission(this.getOwner());
	}

	/**
	 * Returns the synced offset after requireEndpointOffset, so values just past 32 come back
	 * shortened to RANGE and larger ones throw.
	 */
	public final Vector3d getEndpointOffset()
	{
		Vector3d offset = new Vector3d(
				this.field_70180_af.func_187225_a(ENDPOINT_OFFSET_X),
				this.field_70180_af.func_187225_a(ENDPOINT_OFFSET_Y),
				this.field_70180_af.func_187225_a(ENDPOINT_OFFSET_Z));
		return requireEndpointOffset(offset);
	}

	/**
	 * Client endpoint smoothing uses the same one-tick linear blend as length and direction; the
	 * server returns the synced offset.
	 */
	public final Vector3d getEndpointOffset(float partialTicks)
	{
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
			this.updateClientEndpointSample(partialTicks);
			double age = this.getClientRenderAge(partialTicks);
			double progress = clientSampleProgress(this.clientEndpointSampleStartAge, age);
			return this.clientPreviousEndpointOffset.func_186678_a(1.0 - progress)
					.func_178787_e(this.clientConfirmedEndpointOffset.func_186678_a(progress));
		}
		return this.getEndpointOffset();
	}

	/**
	 * Phase age counts from the tick the current state began. Clients use the locally observed
	 * start tick, while the server uses the synced PHASE_START_TICK; both clamp negative results
	 * to zero.
	 */
	public final float getPhaseAge(float partialTicks)
	{
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
			this.updateClientPhaseBasis();
			return Math.max(
					0.0F,
					(float) this.field_70173_aa + partialTicks - this.clientPhaseStartTick);
		}
		int startTick = this.field_70180_af.func_187225_a(PHASE_START_TICK);
		return Math.max(0.0F, (float) this.field_70173_aa + partialTicks - startTick);
	}

	/**
	 * Only heldAge drives formation; for example heldAge 6 with partialTicks 0.5 gives 6.5 / 12 ≈
	 * 0.54, clamped to 0..1. Any state other than FORMING reports 1.
	 */
	public final float getFormationProgress(float partialTicks)
	{
		if (this.getState() == STATE_FORMING) {
			return MathHelper.func_76131_a((this.heldAge + partialTicks) / (float) FORM_TICKS, 0.0F, 1.0F);
		}
		return 1.0F;
	}

	public final boolean isHeldState()
	{
		return this.getState() == STATE_FORMING || this.getState() == STATE_ARMED;
	}

	public final boolean isFormed()
	{
		return this.getState() == STATE_ARMED;
	}

	/**
	 * True once any finish path has run, the state is DISSOLVE or the entity is removed, so
	 * callers see the spear as done even during the dissolve countdown.
	 */
	public final boolean isFinished()
	{
		return this.finished || this.getState() == STATE_DISSOLVE || this.field_70128_L;
	}

	public final boolean isOwnedBy(LivingEntity player)
	{
		return player != null && this.ownerUuid != null && this.ownerUuid.equals(player.func_110124_au());
	}

	/**
	 * Finds the owner by the cached entity id, accepting it only if its UUID matches and
	 * JutsuOwnerLifecycle.getLiveLivingOwner returns it. On the server it then searches by UUID
	 * and re-syncs the id, so the owner is found again after its entity id changes.
	 */
	public final LivingEntity getOwner()
	{
		if (this.ownerUuid == null || this.field_70170_p == null) {
			return null;
		}
		Entity entity = this.getOwnerEntityId() >= 0
				? this.field_70170_p.func_73045_a(this.getOwnerEntityId())
				: null;
		if (entity instanceof LivingEntity && this.ownerUuid.equals(entity.func_110124_au())) {
			LivingEntity live = JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, entity);
			if (live != null) {
				this.ownerId = live.func_145782_y();
				return live;
			}
		}
		if (this.field_70170_p instanceof ServerWorld) {
			LivingEntity live = JutsuOwnerLifecycle.findLiveLivingOwner(
					(ServerWorld) this.field_70170_p,
					this.ownerUuid);
			if (live != null) {
				this.ownerId = live.func_145782_y();
				this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
				return live;
			}
		}
		return null;
	}

	/**
	 * While an owner is found and the spear is not dissolving, drawing starts at the owner's hand
	 * center; otherwise it starts at the entity's own position, blended between the last and
	 * current coordinates.
	 */
	public final Vector3d getRenderAnchor(float partialTicks)
	{
		LivingEntity owner = this.getOwner();
		if (owner != null && this.getState() != STATE_DISSOLVE) {
			return ChidoriTechniqueSupport.getHandCenter(owner, partialTicks);
		}
		return new Vector3d(
				MathHelper.func_219803_d(partialTicks, this.field_70142_S, this.func_226277_ct_()),
				MathHelper.func_219803_d(partialTicks, this.field_70137_T, this.func_226278_cu_()),
				MathHelper.func_219803_d(partialTicks, this.field_70136_U, this.func_226281_cx_()));
	}

	/**
	 * Client endpoint rules: while dissolving it keeps the last endpoint resolved during emission
	 * so the beam does not jump. While emitting with a live synced target in the same world, it
	 * aims at the target's mid-height, limited by RANGE and the extension progress; otherwise it
	 * adds the smoothed offset to the anchor.
	 */
	public final Vector3d getRenderEndpoint(float partialTicks)
	{
		if (this.field_70170_p != null
				&& this.field_70170_p.field_72995_K
				&& this.getState() == STATE_DISSOLVE
				&& this.clientHasResolvedEndpoint) {
			return this.clientLastResolvedEndpoint;
		}
		Vector3d anchor = this.getRenderAnchor(partialTicks);
		if (this.field_70170_p != null
				&& this.field_70170_p.field_72995_K
				&& this.getState() == STATE_EMITTING) {
			LivingEntity target = this.getSyncedTarget();
			if (target != null
					&& target.func_70089_S()
					&& !target.field_70128_L
					&& target.field_70170_p == this.field_70170_p) {
				// Example: a target 10 blocks away at emission step 2 gives progress 0.5, so the
				// drawn beam reaches 5 blocks toward it; a target 40 blocks away is capped at 32 ×
				// 0.5 = 16.
				Vector3d targetOffset = this.targetCenter(target, partialTicks)
						.func_178788_d(anchor);
				Vector3d resolvedOffset = endpointOffsetTowardTarget(
						targetOffset,
						extensionProgress(this.getEmissionStep()),
						RANGE);
				Vector3d resolved = anchor.func_178787_e(resolvedOffset);
				this.clientLastResolvedEndpoint = resolved;
				this.clientHasResolvedEndpoint = true;
				return resolved;
			}
		}
		Vector3d endpoint = anchor.func_178787_e(this.getEndpointOffset(partialTicks));
		if (this.field_70170_p != null
				&& this.field_70170_p.field_72995_K
				&& this.getState() == STATE_EMITTING) {
			this.clientLastResolvedEndpoint = endpoint;
			this.clientHasResolvedEndpoint = true;
		}
		return endpoint;
	}
	/**
	 * Offset from the entity's blended position to the render anchor, letting a renderer that
	 * draws at the entity's position start the beam at the hand.
	 */
	public final Vector3d getRenderLocalOffset(float partialTicks)
	{
		Vector3d entityPosition = new Vector3d(
				MathHelper.func_219803_d(partialTicks, this.field_70142_S, this.func_226277_ct_()),
				MathHelper.func_219803_d(partialTicks, this.field_70137_T, this.func_226278_cu_()),
				MathHelper.func_219803_d(partialTicks, this.field_70136_U, this.func_226281_cx_()));
		return this.getRenderAnchor(partialTicks).func_178788_d(entityPosition);
	}

	/**
	 * Records the current tick as the phase start whenever the synced state differs from the last
	 * one seen, so phase age restarts on each client-side transition.
	 */
	private void updateClientPhaseBasis()
	{
		int state = this.getState();
		if (this.clientObservedState != state) {
			this.clientObservedState = state;
			this.clientPhaseStartTick = this.field_70173_aa;
		}
	}

	/**
	 * Runs only when the synced direction moved by a squared distance above 1e-8. The blend
	 * reached so far becomes the new previous sample, which keeps a mid-blend update from jumping,
	 * and the new value starts its own one-tick blend.
	 */
	private void updateClientDirectionSample(float partialTicks)
	{
		Vector3d confirmed = this.getDirection();
		if (confirmed.func_72436_e(this.clientConfirmedDirection) <= 1.0E-8) {
			return;
		}
		double age = this.getClientRenderAge(partialTicks);
		double progress = clientSampleProgress(this.clientDirectionSampleStartAge, age);
		Vector3d interpolated = this.clientPreviousDirection.func_186678_a(1.0 - progress)
				.func_178787_e(this.clientConfirmedDirection.func_186678_a(progress));
		this.clientPreviousDirection = ChidoriTechniqueSupport.safeNormalize(
				interpolated,
				this.clientConfirmedDirection);
		this.clientConfirmedDirection = confirmed;
		this.clientDirectionSampleStartAge = age;
	}

	/**
	 * The same sampling for length, with a 1e-5 change threshold, using linear float blending.
	 */
	private void updateClientLengthSample(float partialTicks)
	{
		float confirmed = this.getEffectiveLength();
		if (Math.abs(confirmed - this.clientConfirmedLength) <= 1.0E-5F) {
			return;
		}
		double age = this.getClientRenderAge(partialTicks);
		float progress = (float) clientSampleProgress(this.clientLengthSampleStartAge, age);
		this.clientPreviousLength = MathHelper.func_219799_g(
				progress,
				this.clientPreviousLength,
				this.clientConfirmedLength);
		this.clientConfirmedLength = confirmed;
		this.clientLengthSampleStartAge = age;
	}

	private double getClientRenderAge(float partialTicks)
	{
		return clientRenderAge(this.field_70173_aa, partialTicks);
	}

	/**
	 * Render age is the tick count, never below zero, plus partialTicks clamped to 0..1; for
	 * example tick 40 with partial 0.25 gives 40.25.
	 */
	static double clientRenderAge(int ticksExisted, float partialTicks)
	{
		return Math.max(0, ticksExisted)
				+ MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
	}

	/**
	 * Progress is the render time elapsed since the sample arrived, clamped to 0..1; a sample
	 * taken at 100.0 reads 0.25 at 100.25 and 1 from 101.0 on. Non-finite input returns 1, which
	 * shows the confirmed value.
	 */
	static double clientSampleProgress(double sampleStartAge, double renderAge)
	{
		if (!Double.isFinite(sampleStartAge) || !Double.isFinite(renderAge)) {
			return 1.0;
		}
		return MathHelper.func_151237_a(
				renderAge - sampleStartAge,
				0.0,
				1.0);
	}

	/**
	 * Loads saved state and throws IllegalStateException on any missing or out-of-range field; a
	 * missing owner UUID is fatal as well.
	 */
	protected final void func_70037_a(CompoundNBT compound)
	{
		this.ownerId = requireOwnerId(readRequiredInt(compound, "OwnerId"));
		this.ownerUuid = compound.func_186855_b("Owner")
				? compound.func_186857_a("Owner")
				: null;
		if (this.ownerUuid == null) {
			throw new IllegalStateException("Chidori Spear saved data is missing owner metadata.");
		}
		// The target UUID is read from "Target", or else from "NpcTarget", the older key; only
		// "Target" is ever written.
		this.lockedTargetUuid = compound.func_186855_b("Target")
				? compound.func_186857_a("Target")
				: compound.func_186855_b("NpcTarget")
						? compound.func_186857_a("NpcTarget")
						: null;
		this.slot = requireSlot(readRequiredInt(compound, "Slot"));
		this.requirementId = requireRequirementId(readRequiredString(compound, "RequirementId"));
		float savedDamage = requirePositiveFloat(readRequiredFloat(compound, "Damage"), "saved damage");
		this.heldAge = requireHeldAge(readRequiredInt(compound, "HeldAge"));
		this.emissionAge = requireEmissionAge(readRequiredInt(compound, "EmissionAge"));
		this.npcCooldownTicks = requireNonNegative(
				readRequiredInt(compound, "NpcCooldown"),
				"NPC cooldown");
		this.npcRecoveryTicks = requireNonNegative(
				readRequiredInt(compound, "NpcRecovery"),
				"NPC recovery");
		this.npcAutoRelease = compound.func_74767_n("NpcAutoRelease");
		// Only NPC casts keep their saved damage; player spears always load with 7, the value
		// configurePlayer requires.
		this.damage = this.npcAutoRelease ? savedDamage : 7.0F;
		this.cooldownFinished = compound.func_74767_n("CooldownFinished");
		this.finished = compound.func_74767_n("Finished");
		this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
		this.field_70180_af.func_187227_b(STATE, requireState(readRequiredInt(compound, "State")));
		// Stores the negated saved age as the start tick, so getPhaseAge then returns the saved
		// age plus the entity's current tick count.
		this.field_70180_af.func_187227_b(PHASE_START_TICK,
				-requirePhaseAge(readRequiredInt(compound, "PhaseAge")));
		this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredInt(compound, "VisualSeed"));
		this.field_70180_af.func_187227_b(EMISSION_STEP, this.emissionAge);
		this.setDirection(new Vector3d(
				readRequiredFloat(compound, "DirectionX"),
				readRequiredFloat(compound, "DirectionY"),
				readRequiredFloat(compound, "DirectionZ")));
		this.field_70180_af.func_187227_b(EFFECTIVE_LENGTH,
				requireLength(readRequiredFloat(compound, "EffectiveLength")));
		// Entity ids are not saved; TARGET_ID stays -1 until getLockedTarget finds the target by
		// UUID and re-syncs its id.
		this.field_70180_af.func_187227_b(TARGET_ID, -1);
		boolean hasEndpointX = compound.func_150297_b("EndpointOffsetX", TAG_ANY_NUMERIC);
		boolean hasEndpointY = compound.func_150297_b("EndpointOffsetY", TAG_ANY_NUMERIC);
		boolean hasEndpointZ = compound.func_150297_b("EndpointOffsetZ", TAG_ANY_NUMERIC);
		// Endpoint keys are all-or-none: a partial set throws, and saves without them rebuild the
		// offset as direction × length.
		if (hasEndpointX || hasEndpointY || hasEndpointZ) {
			if (!hasEndpointX || !hasEndpointY || !hasEndpointZ) {
				throw new IllegalStateException(
						"Chidori Spear saved endpoint metadata is incomplete.");
			}
			this.setEndpointOffset(new Vector3d(
					readRequiredFloat(compound, "EndpointOffsetX"),
					readRequiredFloat(compound, "EndpointOffsetY"),
					readRequiredFloat(compound, "EndpointOffsetZ")));
		} else {
			this.setEndpointOffset(this.getDirection().func_186678_a(this.getEffectiveLength()));
		}
		this.readPulseStates(compound);
	}

	/**
	 * Writes every field that the load method requires. PhaseAge is the floored phase age, never
	 * negative, and EmissionAge comes from the synced step, so both pass the load-time range
	 * checks.
	 */
	protected final void func_213281_b(CompoundNBT compound)
	{
		compound.func_74768_a("OwnerId", this.ownerId);
		if (this.ownerUuid != null) {
			compound.func_186854_a("Owner", this.ownerUuid);
		}
		if (this.lockedTargetUuid != null) {
			compound.func_186854_a("Target", this.lockedTargetUuid);
		}
		compound.func_74768_a("Slot", this.slot);
		compound.func_74778_a("RequirementId", requireRequirementId(this.requirementId));
		compound.func_74776_a("Damage", this.damage);
		compound.func_74768_a("HeldAge", this.heldAge);
		compound.func_74768_a("EmissionAge", this.getEmissionStep());
		compound.func_74768_a("NpcCooldown", this.npcCooldownTicks);
		compound.func_74768_a("NpcRecovery", this.npcRecoveryTicks);
		compound.func_74757_a("NpcAutoRelease", this.npcAutoRelease);
		compound.func_74757_a("CooldownFinished", this.cooldownFinished);
		compound.func_74757_a("Finished", this.finished);
		compound.func_74768_a("State", this.getState());
		compound.func_74768_a("PhaseAge",
				Math.max(0, MathHelper.func_76141_d(this.getPhaseAge(0.0F))));
		compound.func_74768_a("VisualSeed", this.getVisualSeed());
		compound.func_74776_a("DirectionX", this.field_70180_af.func_187225_a(DIRECTION_X));
		compound.func_74776_a("DirectionY", this.field_70180_af.func_187225_a(DIRECTION_Y));
		compound.func_74776_a("DirectionZ", this.field_70180_af.func_187225_a(DIRECTION_Z));
		compound.func_74776_a("EffectiveLength", this.getEffectiveLength());
		Vector3d endpointOffset = this.getEndpointOffset();
		compound.func_74776_a("EndpointOffsetX", (float) endpointOffset.field_72450_a);
		compound.func_74776_a("EndpointOffsetY", (float) endpointOffset.field_72448_b);
		compound.func_74776_a("EndpointOffsetZ", (float) endpointOffset.field_72449_c);
		ListNBT pulseTargets = new ListNBT();
		for (Map.Entry<UUID, TargetPulseState> entry : this.targetPulseStates.entrySet()) {
			CompoundNBT pulseCompound = new CompoundNBT();
			pulseCompound.func_186854_a("Target", entry.getKey());
			pulseCompound.func_74768_a("SuccessfulPulses", entry.getValue().successfulPulses);
			pulseCompound.func_74768_a("NextEligibleTick", entry.getValue().nextEligibleTick);
			pulseTargets.add(pulseCompound);
		}
		compound.func_218657_a("PulseTargets", pulseTargets);
	}

	/**
	 * Pulse records are loaded only after the list's size is checked against the cap; each entry
	 * needs a UUID and in-range counts, and a repeated UUID throws instead of overwriting an
	 * earlier record.
	 */
	private void readPulseStates(CompoundNBT compound)
	{
		this.targetPulseStates.clear();
		ListNBT pulseTargets = compound.func_150295_c("PulseTargets", TAG_COMPOUND);
		if (pulseTargets.size() > MAX_TRACKED_TARGETS) {
			throw new IllegalStateException("Chidori Spear pulse target set is too large.");
		}
		for (int i = 0; i < pulseTargets.size(); i++) {
			CompoundNBT pulseCompound = pulseTargets.func_150305_b(i);
			if (!pulseCompound.func_186855_b("Target")) {
				throw new IllegalStateException("Chidori Spear pulse target is missing UUID metadata.");
			}
			UUID targetId = pulseCompound.func_186857_a("Target");
			TargetPulseState state = new TargetPulseState(
					requirePulseCount(readRequiredInt(pulseCompound, "SuccessfulPulses")),
					requireEligibleTick(readRequiredInt(pulseCompound, "NextEligibleTick")));
			if (this.targetPulseStates.put(targetId, state) != null) {
				throw new IllegalStateException("Duplicate Chidori Spear pulse target UUID.");
			}
		}
	}
	/**
	 * Field order here must match readSpawnData exactly, since the reader consumes values in
	 * sequence and then requires that no bytes remain.
	 */
	@Override
	public final void writeSpawnData(PacketBuffer buffer)
	{
		buffer.func_150787_b(this.ownerId);
		buffer.writeBoolean(this.ownerUuid != null);
		if (this.ownerUuid != null) {
			buffer.func_179252_a(this.ownerUuid);
		}
		buffer.func_150787_b(this.getTargetEntityId());
		buffer.func_150787_b(this.slot);
		buffer.func_211400_a(requireRequirementId(this.requirementId), REQUIREMENT_ID_PACKET_MAX_LENGTH);
		buffer.writeFloat(this.damage);
		buffer.func_150787_b(this.getState());
		buffer.func_150787_b(Math.max(0, MathHelper.func_76141_d(this.getPhaseAge(0.0F))));
		buffer.func_150787_b(this.getVisualSeed());
		buffer.writeFloat(this.field_70180_af.func_187225_a(DIRECTION_X));
		buffer.writeFloat(this.field_70180_af.func_187225_a(DIRECTION_Y));
		buffer.writeFloat(this.field_70180_af.func_187225_a(DIRECTION_Z));
		buffer.writeFloat(this.getEffectiveLength());
		Vector3d endpointOffset = this.getEndpointOffset();
		buffer.writeFloat((float) endpointOffset.field_72450_a);
		buffer.writeFloat((float) endpointOffset.field_72448_b);
		buffer.writeFloat((float) endpointOffset.field_72449_c);
		buffer.func_150787_b(this.heldAge);
		buffer.func_150787_b(this.getEmissionStep());
	}

	/**
	 * Client-side construction from the spawn packet: each value is range-checked, and each
	 * smoothing pair starts with previous equal to confirmed, so the first frames draw the
	 * received values without blending from defaults.
	 */
	@Override
	public final void readSpawnData(PacketBuffer buffer)
	{
		this.ownerId = requireOwnerId(buffer.func_150792_a());
		boolean hasOwnerUuid = buffer.readBoolean();
		if (!hasOwnerUuid) {
			throw new IllegalStateException("Chidori Spear spawn data is missing owner metadata.");
		}
		this.ownerUuid = buffer.func_179253_g();
		this.field_70180_af.func_187227_b(TARGET_ID, requireOptionalTargetId(buffer.func_150792_a()));
		this.slot = requireSlot(buffer.func_150792_a());
		this.requirementId = requireRequirementId(
				buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH));
		this.damage = requirePositiveFloat(buffer.readFloat(), "spawn damage");
		this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
		this.field_70180_af.func_187227_b(STATE, requireState(buffer.func_150792_a()));
		int receivedPhaseAge = requirePhaseAge(buffer.func_150792_a());
		// The synced start tick stays 0 while the client keeps its own start tick, set back by the
		// received age so that getPhaseAge continues from the server's count.
		this.field_70180_af.func_187227_b(PHASE_START_TICK, 0);
		this.clientObservedState = this.getState();
		this.clientPhaseStartTick = this.field_70173_aa - receivedPhaseAge;
		this.field_70180_af.func_187227_b(VISUAL_SEED, buffer.func_150792_a());
		this.setDirection(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
		this.clientPreviousDirection = this.getDirection();
		this.clientConfirmedDirection = this.clientPreviousDirection;
		this.clientDirectionSampleStartAge = this.field_70173_aa;
		this.field_70180_af.func_187227_b(EFFECTIVE_LENGTH, requireLength(buffer.readFloat()));
		this.clientPreviousLength = this.field_70180_af.func_187225_a(EFFECTIVE_LENGTH);
		this.clientConfirmedLength = this.clientPreviousLength;
		this.clientLengthSampleStartAge = this.field_70173_aa;
		this.setEndpointOffset(new Vector3d(
				buffer.readFloat(),
				buffer.readFloat(),
				buffer.readFloat()));
		this.clientPreviousEndpointOffset = this.getEndpointOffset();
		this.clientConfirmedEndpointOffset = this.clientPreviousEndpointOffset;
		this.clientEndpointSampleStartAge = this.field_70173_aa;
		// No endpoint has been resolved yet on this client, so a spear that arrives already
		// dissolving falls back to the offset-based endpoint.
		this.clientHasResolvedEndpoint = false;
		this.heldAge = requireHeldAge(buffer.func_150792_a());
		this.emissionAge = requireEmissionAge(buffer.func_150792_a());
		this.field_70180_af.func_187227_b(EMISSION_STEP, this.emissionAge);
		// Extra bytes after the last field fail the read, catching a writer and reader that
		// disagree on layout.
		StrictPacketValidator.requireNoTrailingBytes(buffer, "Chidori Spear spawn data");
	}

	@Override
	public final boolean func_70067_L()
	{
		return false;
	}

	@Override
	public final boolean func_70104_M()
	{
		return false;
	}

	@Override
	public final IPacket<?> func_213297_N()
	{
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	/**
	 * The box grows by RANGE + 1 = 33 on each side of the entity's own box, enough to hold any
	 * endpoint within 32 blocks of the hand position the entity follows.
	 */
	@Override
	public final AxisAlignedBB func_184177_bl()
	{
		return this.func_174813_aQ().func_186662_g(RANGE + 1.0);
	}

	/**
	 * The argument is compared against 128², so it is treated as a squared distance; true means
	 * within 128 blocks.
	 */
	@Override
	public final boolean func_70112_a(double distance)
	{
		return distance < 128.0 * 128.0;
	}

	/**
	 * Server-only lookup that first tries the synced entity id and accepts it only on a UUID
	 * match, then falls back to a search by UUID and re-syncs the id it finds. Returns null when
	 * no target is locked.
	 */
	private LivingEntity getLockedTarget()
	{
		if (!(this.field_70170_p instanceof ServerWorld) || this.lockedTargetUuid == null) {
			return null;
		}
		Entity syncedEntity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(TARGET_ID));
		if (syncedEntity instanceof LivingEntity
				&& this.lockedTargetUuid.equals(syncedEntity.func_110124_au())) {
			return (LivingEntity) syncedEntity;
		}
		Entity entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.lockedTargetUuid);
		if (entity instanceof LivingEntity) {
			this.field_70180_af.func_187227_b(TARGET_ID, entity.func_145782_y());
			return (LivingEntity) entity;
		}
		return null;
	}

	/**
	 * Used on the client, where no UUID lookup exists; it trusts the synced entity id alone, and
	 * -1 or an unknown id gives null.
	 */
	private LivingEntity getSyncedTarget()
	{
		if (this.field_70170_p == null) {
			return null;
		}
		Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(TARGET_ID));
		return entity instanceof LivingEntity ? (LivingEntity) entity : null;
	}

	/**
	 * NPC steering aims at the locked target while isValidTarget accepts it; otherwise it keeps
	 * the current direction, so a lost target leaves the beam steady.
	 */
	private Vector3d directionToNpcTarget(LivingEntity owner)
	{
		LivingEntity target = this.getLockedTarget();
		return ChidoriTechniqueSupport.isValidTarget(owner, target)
				? directionToTarget(owner, target)
				: this.getDirection();
	}

	private Vector3d directionToTarget(LivingEntity owner, LivingEntity target)
	{
		Vector3d origin = ChidoriTechniqueSupport.getHandCenter(owner, 1.0F);
		return ChidoriTechniqueSupport.safeNormalize(
				this.targetCenter(target, 1.0F).func_178788_d(origin),
				this.getDirection());
	}

	/**
	 * Aim point at the target's mid-height, using the blended position for the given partial tick
	 * clamped to 0..1; a null target falls back to this entity's position.
	 */
	private Vector3d targetCenter(LivingEntity target, float partialTicks)
	{
		if (target == null) {
			return this.func_213303_ch();
		}
		float alpha = MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
		return new Vector3d(
				MathHelper.func_219803_d(alpha, target.field_70142_S, target.func_226277_ct_()),
				MathHelper.func_219803_d(alpha, target.field_70137_T, target.func_226278_cu_())
						+ target.func_213302_cg() * 0.5,
				MathHelper.func_219803_d(alpha, target.field_70136_U, target.func_226281_cx_()));
	}

	private String contactSlowSource()
	{
		return CONTACT_SLOW_SOURCE_PREFIX + this.func_110124_au();
	}

	private void refreshContactSlow(LivingEntity target)
	{
		MovementSlowCoordinator.apply(
				target,
				this.contactSlowSource(),
				CONTACT_SLOW_REDUCTION,
				CONTACT_SLOW_REFRESH_TICKS);
	}

	/**
	 * Server-only: it releases this spear's slow source from every entity that has a pulse record
	 * and is still found by UUID.
	 */
	private void clearContactSlow()
	{
		if (!(this.field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
		String source = this.contactSlowSource();
		for (UUID targetId : this.targetPulseStates.keySet()) {
			Entity entity = serverWorld.func_217461_a(targetId);
			if (entity instanceof LivingEntity) {
				MovementSlowCoordinator.clearSource((LivingEntity) entity, source);
			}
		}
	}

	/**
	 * The same sampling for the endpoint offset; here the new previous sample is built from the
	 * stored previous offset and the confirmed offset.
	 */
	private void updateClientEndpointSample(float partialTicks)
	{
		Vector3d confirmed = this.getEndpointOffset();
		if (confirmed.func_72436_e(this.clientConfirmedEndpointOffset) <= 1.0E-8) {
			return;
		}
		double age = this.getClientRenderAge(partialTicks);
		double progress = clientSampleProgress(this.clientEndpointSampleStartAge, age);
		this.clientPreviousEndpointOffset = this.clientPreviousEndpointOffset
				.func_186678_a(1.0 - progress)
				.func_178787_e(this.clientConfirmedEndpointOffset.func_186678_a(progress));
		this.clientConfirmedEndpointOffset = confirmed;
		this.clientEndpointSampleStartAge = age;
	}

	/**
	 * Every state change also records the current tick as the phase start, which the dissolve
	 * countdown and getPhaseAge rely on.
	 */
	private void setState(int state)
	{
		this.field_70180_af.func_187227_b(STATE, requireState(state));
		this.field_70180_af.func_187227_b(PHASE_START_TICK, this.field_70173_aa);
	}

	private void setPositionToHand(LivingEntity owner)
	{
		Vector3d hand = ChidoriTechniqueSupport.getHandCenter(owner, 1.0F);
		this.func_70107_b(hand.field_72450_a, hand.field_72448_b, hand.field_72449_c);
	}

	/**
	 * Throws on a non-finite vector or one with squared length below 1e-6; callers pass values
	 * that safeNormalize or beginEmission have already checked.
	 */
	private void setDirection(Vector3d direction)
	{
		if (!ChidoriTechniqueSupport.isFinite(direction) || direction.func_189985_c() < 1.0E-6) {
			throw new IllegalStateException("Chidori Spear direction must be finite and non-zero.");
		}
		Vector3d normalized = direction.func_72432_b();
		this.field_70180_af.func_187227_b(DIRECTION_X, (float) normalized.field_72450_a);
		this.field_70180_af.func_187227_b(DIRECTION_Y, (float) normalized.field_72448_b);
		this.field_70180_af.func_187227_b(DIRECTION_Z, (float) normalized.field_72449_c);
	}

	private void setEndpointOffset(Vector3d endpointOffset)
	{
		// requireEndpointOffset may shorten the offset; lengths just above 32 and up to 32.001 are
		// scaled down to RANGE, and larger ones throw.
		Vector3d normalized = requireEndpointOffset(endpointOffset);
		this.field_70180_af.func_187227_b(ENDPOINT_OFFSET_X, (float) normalized.field_72450_a);
		this.field_70180_af.func_187227_b(ENDPOINT_OFFSET_Y, (float) normalized.field_72448_b);
		this.field_70180_af.func_187227_b(ENDPOINT_OFFSET_Z, (float) normalized.field_72449_c);
	}

	/**
	 * Fraction of full beam length after the given number of emission ticks: age 1 gives 0.25, age
	 * 4 or more gives 1, and negative ages give 0.
	 */
	static double extensionProgress(int age)
	{
		return MathHelper.func_151237_a(age / (double) EXTENSION_TICKS, 0.0, 1.0);
	}

	/**
	 * Scales the target offset to min(distance, maxRange) × progress. Non-finite offsets, a bad
	 * range or a target within 1e-8 blocks give the zero vector, and non-finite progress counts as
	 * 0.
	 */
	static Vector3d endpointOffsetTowardTarget(Vector3d targetOffset,
			double extensionProgress,
			double maxRange)
	{
		if (!isFiniteVector(targetOffset)
				|| !Double.isFinite(maxRange)
				|| maxRange <= 0.0) {
			return Vector3d.field_186680_a;
		}
		double targetDistance = targetOffset.func_72433_c();
		if (targetDistance <= 1.0E-8) {
			return Vector3d.field_186680_a;
		}
		double progress = MathHelper.func_151237_a(
				Double.isFinite(extensionProgress) ? extensionProgress : 0.0,
				0.0,
				1.0);
		double length = Math.min(targetDistance, maxRange) * progress;
		return targetOffset.func_186678_a(length / targetDistance);
	}

	// Rotates toward the desired direction by at most the given angle, using spherical interpolation
	static Vector3d steerToward(Vector3d current, Vector3d desired, double maxDegreesPerTick)
	{
		// Example: from +Z toward +X the angle is 90°, so t = 18 / 90 = 0.2 and the result turns
		// 18° toward +X. Angles within the limit snap straight to the target, and nearly opposite
		// vectors fall back to a normalized linear blend.
		Vector3d from = ChidoriTechniqueSupport.safeNormalize(current, new Vector3d(0.0, 0.0, 1.0));
		Vector3d to = ChidoriTechniqueSupport.safeNormalize(desired, from);
		double dot = MathHelper.func_151237_a(from.func_72430_b(to), -1.0, 1.0);
		double angle = Math.acos(dot);
		double max = Math.toRadians(maxDegreesPerTick);
		if (angle <= max || angle < 1.0E-6) {
			return to;
		}
		double t = max / angle;
		double sinAngle = Math.sin(angle);
		if (Math.abs(sinAngle) < 1.0E-6) {
			return ChidoriTechniqueSupport.safeNormalize(from.func_186678_a(1.0 - t).func_178787_e(to.func_186678_a(t)), from);
		}
		return from.func_186678_a(Math.sin((1.0 - t) * angle) / sinAngle)
				.func_178787_e(to.func_186678_a(Math.sin(t * angle) / sinAngle))
				.func_72432_b();
	}

	/**
	 * The require helpers return their argument unchanged when it is valid and otherwise throw
	 * IllegalStateException, so loading code can use them inline.
	 */
	private static int requireState(int value)
	{
		if (value < STATE_FORMING || value > STATE_DISSOLVE) {
			throw new IllegalStateException("Invalid Chidori Spear state: " + value);
		}
		return value;
	}

	private static int requireOwnerId(int value)
	{
		if (value < 0) {
			throw new IllegalStateException("Invalid Chidori Spear owner id: " + value);
		}
		return value;
	}

	private static int requireOptionalTargetId(int value)
	{
		if (value < -1) {
			throw new IllegalStateException("Invalid Chidori Spear target id: " + value);
		}
		return value;
	}

	/**
	 * Slot 0 is accepted besides the normal slots because configureNpc always stores slot 0 for
	 * NPC casts.
	 */
	private static int requireSlot(int value)
	{
		if (value != 0 && !ShinobiBuildSystem.isNormalSlot(value)) {
			throw new IllegalStateException("Invalid Chidori Spear combat slot: " + value);
		}
		return value;
	}

	private static int requireNonNegative(int value, String description)
	{
		if (value < 0) {
			throw new IllegalStateException("Chidori Spear " + description + " cannot be negative.");
		}
		return value;
	}

	private static int requireHeldAge(int value)
	{
		value = requireNonNegative(value, "held age");
		if (value > HELD_LIFETIME_TICKS) {
			throw new IllegalStateException("Chidori Spear held age exceeds its lifetime.");
		}
		return value;
	}

	private static int requireEmissionAge(int value)
	{
		value = requireNonNegative(value, "emission age");
		if (value > EMITTING_TICKS) {
			throw new IllegalStateException("Chidori Spear emission age exceeds its lifetime.");
		}
		return value;
	}

	/**
	 * The limit is 200 + 100 + 4 = 304 ticks, the held, emitting and dissolve budgets added
	 * together.
	 */
	private static int requirePhaseAge(int value)
	{
		value = requireNonNegative(value, "phase age");
		if (value > HELD_LIFETIME_TICKS + EMITTING_TICKS + DISSOLVE_TICKS) {
			throw new IllegalStateException("Chidori Spear phase age is out of bounds.");
		}
		return value;
	}

	private static int requirePulseCount(int value)
	{
		if (value < 0 || value > MAX_SUCCESSFUL_PULSES) {
			throw new IllegalStateException("Chidori Spear pulse count is out of bounds.");
		}
		return value;
	}

	private static int requireEligibleTick(int value)
	{
		if (value < 0 || value > EMITTING_TICKS) {
			throw new IllegalStateException("Chidori Spear eligible tick is out of bounds.");
		}
		return value;
	}

	/**
	 * The 32.001 limit leaves room for float rounding of lengths computed as up to RANGE in
	 * doubles.
	 */
	private static float requireLength(float value)
	{
		if (!Float.isFinite(value) || value < 0.0F || value > 32.001) {
			throw new IllegalStateException("Chidori Spear length is out of bounds: " + value);
		}
		return value;
	}

	private static Vector3d requireEndpointOffset(Vector3d value)
	{
		if (!isFiniteVector(value) || value.func_72433_c() > 32.001) {
			throw new IllegalStateException("Chidori Spear endpoint offset is out of bounds: " + value);
		}
		double length = value.func_72433_c();
		return length > RANGE ? value.func_186678_a(RANGE / length) : value;
	}

	private static boolean isFiniteVector(Vector3d value)
	{
		return value != null
				&& Double.isFinite(value.field_72450_a)
				&& Double.isFinite(value.field_72448_b)
				&& Double.isFinite(value.field_72449_c);
	}

	private static boolean isFinitePositive(double value)
	{
		return Double.isFinite(value) && value > 0.0;
	}

	private static float requirePositiveFloat(float value, String description)
	{
		if (!Float.isFinite(value) || value <= 0.0F) {
			throw new IllegalStateException("Chidori Spear " + description + " must be positive and finite.");
		}
		return value;
	}

	/**
	 * An id must be non-empty and registered in JutsuRequirementRegistry; this holds for
	 * configure, save, load and spawn data.
	 */
	private static String requireRequirementId(String value)
	{
		if (value == null || value.isEmpty() || JutsuRequirementRegistry.get(value) == null) {
			throw new IllegalStateException("Chidori Spear requires a registered requirement id: " + value);
		}
		return value;
	}

	/**
	 * The key must exist with a numeric tag type, so a missing or wrongly typed key throws instead
	 * of reading as 0.
	 */
	private static int readRequiredInt(CompoundNBT compound, String key)
	{
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Chidori Spear saved data is missing " + key + ".");
		}
		return compound.func_74762_e(key);
	}

	/**
	 * Same presence check as readRequiredInt, and NaN or infinite values are also rejected.
	 */
	private static float readRequiredFloat(CompoundNBT compound, String key)
	{
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Chidori Spear saved data is missing " + key + ".");
		}
		float value = compound.func_74760_g(key);
		if (!Float.isFinite(value)) {
			throw new IllegalStateException("Chidori Spear saved " + key + " is not finite.");
		}
		return value;
	}

	private static String readRequiredString(CompoundNBT compound, String key)
	{
		if (!compound.func_150297_b(key, TAG_STRING)) {
			throw new IllegalStateException("Chidori Spear saved data is missing " + key + ".");
		}
		return compound.func_74779_i(key);
	}
}
