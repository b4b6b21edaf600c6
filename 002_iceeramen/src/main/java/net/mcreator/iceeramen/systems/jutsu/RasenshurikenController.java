/*
 * Drives a Rasenshuriken as one entity through synced phases: it forms and charges at the owner's
 * hand, is thrown on request, flies and homes on a target, bursts into a damaging, pulling vortex,
 * then fades and removes itself. The server advances phases in the tick method from the age since
 * the current phase began. fire, cancel and the Kamui rift hooks are entry points from outside,
 * and checkLifecycle is a separate age-limit check. Phase, owner id, start tick, seed, detonation
 * flag and release tick are synced for the client, which smooths flight positions through its own
 * presentation instead of jumping to each server position.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class RasenshurikenController extends Entity implements KamuiRiftRelocatable {
	/**
	 * Phase codes stored in PHASE. The usual order is FORM, INFUSE, READY, THROW, FLIGHT, then
	 * VORTEX after an impact and FADE before removal; FLIGHT can also go straight to FADE without
	 * a hit.
	 */
	public static final int FORM = 0;
	public static final int INFUSE = 1;
	public static final int READY = 2;
	public static final int FLIGHT = 3;
	public static final int VORTEX = 4;
	public static final int FADE = 5;
	public static final int THROW = 6;

	/**
	 * Box of 0.8 by 0.8, tracked up to 96 blocks, updated every 2 ticks with velocity; the custom
	 * client factory builds the entity from the spawn packet.
	 */
	public static final EntityType<RasenshurikenController> TYPE = EntityType.Builder
			.<RasenshurikenController>func_220322_a(RasenshurikenController::new, EntityClassification.MISC)
			.setCustomClientFactory(RasenshurikenController::new).func_220321_a(0.8F, 0.8F).setTrackingRange(96)
			.setUpdateInterval(2).setShouldReceiveVelocityUpdates(true).func_206830_a("uzumaki_rasenshuriken");
	static {
		TYPE.setRegistryName("iceeramen", "uzumaki_rasenshuriken");
	}

	/**
	 * Owner's entity id, -1 until configure; the static finders compare against it, while the UUID
	 * field identifies the owner on the server.
	 */
	private static final DataParameter<Integer> OWNER = EntityDataManager.func_187226_a(RasenshurikenController.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Integer> PHASE = EntityDataManager.func_187226_a(RasenshurikenController.class,
			DataSerializers.field_187192_b);
	/**
	 * Game tick at which the current phase began, the base for age().
	 */
	private static final DataParameter<Integer> START = EntityDataManager.func_187226_a(RasenshurikenController.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Integer> SEED = EntityDataManager.func_187226_a(RasenshurikenController.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Boolean> DETONATED = EntityDataManager.func_187226_a(RasenshurikenController.class,
			DataSerializers.field_187198_h);
	/**
	 * Game tick of release, -1 until then; recoveryAge reads it.
	 */
	private static final DataParameter<Integer> RELEASE = EntityDataManager.func_187226_a(RasenshurikenController.class,
			DataSerializers.field_187192_b);

	/**
	 * Server-side state: owner and homing target UUIDs, plus the target's last seen position and
	 * sample tick for estimating its velocity.
	 */
	private UUID ownerUuid, targetUuid;
	private Vector3d lastTarget;
	private long lastSample;
	private int slot;
	/**
	 * Makes startCooldown charge at most once per shuriken, whichever of fire, release or cancel
	 * reaches it first.
	 */
	private boolean cooldownStarted;
	private final RasenshurikenFlightPresentation clientFlight =
			new RasenshurikenFlightPresentation();
	/**
	 * -1 matches no phase, so the first client check always counts as a change.
	 */
	private int clientPhase = -1;
	/**
	 * Last finite position received from the server, used for snapping once the shuriken is out of
	 * the hand.
	 */
	private Vector3d clientPacketPosition;

	public RasenshurikenController(EntityType<? extends RasenshurikenController> type, World world) {
		super((EntityType) type, world);
		func_189654_d(true);
		field_70158_ak = true;
	}

	public RasenshurikenController(FMLPlayMessages.SpawnEntity packet, World world) {
		this(TYPE, world);
	}

	protected void func_70088_a() {
		field_70180_af.func_187214_a(OWNER, -1);
		field_70180_af.func_187214_a(PHASE, 0);
		field_70180_af.func_187214_a(START, 0);
		field_70180_af.func_187214_a(SEED, 0);
		field_70180_af.func_187214_a(DETONATED, false);
		field_70180_af.func_187214_a(RELEASE, -1);
	}

	/**
	 * Server setup before use: records owner and slot, syncs the owner id and a random seed,
	 * registers with the tracker, starts FORM at the current tick and places the entity at the
	 * hand.
	 */
	public void configure(ServerPlayerEntity owner, int slot) {
		ownerUuid = owner.func_110124_au();
		this.slot = slot;
		field_70180_af.func_187227_b(OWNER, owner.func_145782_y());
		field_70180_af.func_187227_b(SEED, owner.func_70681_au().nextInt());
		UzumakiRasenshuriken.track(this);
		phase(FORM);
		followHand(owner);
	}

	public UUID ownerUuid() { return ownerUuid; }

	public UUID getJutsuOwnerUuid() { return ownerUuid; }

	public int ownerId() { return field_70180_af.func_187225_a(OWNER); }

	public int phase() { return field_70180_af.func_187225_a(PHASE); }

	public int seed() { return field_70180_af.func_187225_a(SEED); }

	public boolean detonated() { return field_70180_af.func_187225_a(DETONATED); }

	/**
	 * Held covers every phase before release, THROW included, and is false once the entity is
	 * removed.
	 */
	public boolean held() {
		return !field_70128_L && (phase() == FORM || phase() == INFUSE || phase() == READY
				|| phase() == THROW);
	}

	public boolean beforeImpact() {
		return held() || phase() == FLIGHT;
	}

	// Ticks since release, or infinity while the shuriken has not been released yet.
	public float recoveryAge(float partial) {
		// Example: released at tick 1000, at tick 1003 with partial 0.5 this gives 3.5.
		int release = field_70180_af.func_187225_a(RELEASE);
		return release < 0 ? Float.POSITIVE_INFINITY
				: Math.max(0, (int) field_70170_p.func_82737_E() - release) + partial;
	}

	/**
	 * Prefers a held shuriken; otherwise returns one of this owner's within 24 blocks that was
	 * released under 6 ticks ago, so an animation can still find it just after it leaves the hand.
	 */
	public static RasenshurikenController findAnimating(LivingEntity owner) {
		RasenshurikenController held = findHeld(owner);
		if (held != null || owner == null || owner.field_70170_p == null) return held;
		for (RasenshurikenController e : owner.field_70170_p.func_217357_a(RasenshurikenController.class,
				owner.func_174813_aQ().func_186662_g(24.0))) {
			if (!e.field_70128_L && e.ownerId() == owner.func_145782_y() && e.recoveryAge(0) < 6.0F) return e;
		}
		return null;
	}

	/**
	 * Ticks spent in the current phase, floored at zero so a START ahead of this world's clock
	 * never gives a negative age.
	 */
	public float age(float partial) {
		return Math.max(0, (int) field_70170_p.func_82737_E()
				- field_70180_af.func_187225_a(START)) + partial;
	}

	/**
	 * Each phase change restarts START, so every phase timeout counts from entry, including a
	 * re-entry into FLIGHT.
	 */
	private void phase(int next) {
		field_70180_af.func_187227_b(PHASE, next);
		field_70180_af.func_187227_b(START, (int) field_70170_p.func_82737_E());
	}

	/**
	 * The phase is checked first so a flight that just began is reset before it is sampled.
	 */
	public Vector3d flightRenderPosition(float partial) {
		updateClientPhase();
		return field_70170_p.field_72995_K && phase() == FLIGHT ? clientFlight.sample(partial)
				: func_213303_ch();
	}

	public Vector3d flightRenderMotion(float partial) {
		return field_70170_p.field_72995_K && phase() == FLIGHT
				? clientFlight.motion(partial) : func_213322_ci();
	}

	@Override
	@OnlyIn(Dist.CLIENT)
	public void func_180426_a(double x, double y, double z, float yaw, float pitch,
			int increments, boolean teleport) {
		// Non-finite positions are dropped. In FLIGHT the position only feeds the presentation;
		// otherwise the default handling runs and a released shuriken is snapped so it does not
		// glide between positions.
		Vector3d position = new Vector3d(x, y, z);
		if (!RasenshurikenFlightPresentation.finite(position)) return;
		clientPacketPosition = position;
		updateClientPhase();
		if (field_70170_p.field_72995_K && phase() == FLIGHT) {
			clientFlight.receive(position);
		} else {
			super.func_180426_a(x, y, z, yaw, pitch, increments, teleport);
			if (field_70170_p.field_72995_K && !held()) snapClientPosition(position);
		}
	}

	// Returns true when the synced phase changed since the last client-side check.
	private boolean updateClientPhase() {
		// On entering FLIGHT, the presentation restarts at the throwing hand when the previous
		// phase was THROW or READY, else at the current position. Any other change out of the hand
		// snaps to the last packet position and zeroes motion.
		if (field_70170_p.field_72995_K && clientPhase != phase()) {
			int previous = clientPhase;
			clientPhase = phase();
			if (clientPhase == FLIGHT) {
				Entity player = field_70170_p.func_73045_a(ownerId());
				Vector3d origin = (previous == THROW || previous == READY)
						&& player instanceof LivingEntity
						? RasenshurikenPoseMath.handPosition(
						(LivingEntity) player, THROW, 4.0F)
						: func_213303_ch();
				clientFlight.reset(origin);
				snapClientPosition(origin);
			} else if (!held()) {
				snapClientPosition(clientPacketPosition == null ? func_213303_ch() : clientPacketPosition);
				clientFlight.reset(func_213303_ch());
				func_213317_d(Vector3d.field_186680_a);
			}
			return true;
		}
		return false;
	}

	/**
	 * Sets current and previous-tick coordinates alike, so interpolation starts at the new point
	 * instead of sweeping from the old one.
	 */
	private void snapClientPosition(Vector3d position) {
		func_70107_b(position.field_72450_a, position.field_72448_b, position.field_72449_c);
		field_70169_q = field_70142_S = position.field_72450_a;
		field_70167_r = field_70137_T = position.field_72448_b;
		field_70166_s = field_70136_U = position.field_72449_c;
	}

	/**
	 * Returns the first held shuriken of this owner within 6 blocks, or null.
	 */
	public static RasenshurikenController findHeld(LivingEntity owner) {
		if (owner == null || owner.field_70170_p == null) return null;
		for (RasenshurikenController e : owner.field_70170_p.func_175647_a(RasenshurikenController.class,
				owner.func_174813_aQ().func_186662_g(6.0), c -> c.held() && c.ownerId() == owner.func_145782_y()))
			return e;
		return null;
	}

	/**
	 * Null on the client, before configure, or when the UUID does not resolve to a server player.
	 */
	private ServerPlayerEntity owner() {
		if (!(field_70170_p instanceof ServerWorld) || ownerUuid == null) return null;
		Entity e = ((ServerWorld) field_70170_p).func_217461_a(ownerUuid);
		return e instanceof ServerPlayerEntity ? (ServerPlayerEntity) e : null;
	}

	/**
	 * The point comes from the shared pose math for the current phase and age, so it shifts as the
	 * charge advances.
	 */
	private void followHand(LivingEntity owner) {
		Vector3d p = RasenshurikenPoseMath.handPosition(owner, phase(), age(0));
		func_70107_b(p.field_72450_a, p.field_72448_b, p.field_72449_c);
	}

	/**
	 * Only a READY shuriken can be thrown, and only by its owner. It starts the 4-tick THROW
	 * windup and charges the cooldown at once, so the cooldown holds even if release later
	 * cancels.
	 */
	public boolean fire(ServerPlayerEntity player) {
		if (field_70170_p.field_72995_K || phase() != READY
				|| !player.func_110124_au().equals(ownerUuid)
				|| !UzumakiRasenshuriken.authorized(player)
				|| throwBlockedReason(player) != null) return false;
		phase(THROW);
		startCooldown(player);
		return true;
	}

	/**
	 * Checks in order stunned, silenced, exclusive-jutsu lockout and returns the first matching
	 * message, or null when throwing is allowed.
	 */
	public static String throwBlockedReason(ServerPlayerEntity player) {
		if (CombatControlStatusSystem.isFullyStunned(player)) {
			return "You can't throw Rasenshuriken while stunned.";
		}
		if (CombatControlStatusSystem.isJutsuSilenced(player)) {
			return "You can't throw Rasenshuriken while silenced.";
		}
		return JutsuCombatService.blocksJutsuForLiveExclusiveLockout(
				player, "naruto_uzumaki_rasenshuriken")
				? "End your other active jutsu to throw Rasenshuriken." : null;
	}

	private void release(ServerPlayerEntity player) {
		// Repeats the throw checks at the end of the windup, since status can change during THROW;
		// failing any of them cancels the shuriken.
		if (!UzumakiRasenshuriken.authorized(player)
				|| CombatControlStatusSystem.isFullyStunned(player)
				|| CombatControlStatusSystem.isJutsuSilenced(player)
				|| JutsuCombatService.blocksJutsuForLiveExclusiveLockout(
				player, "naruto_uzumaki_rasenshuriken")) {
			cancel();
			return;
		}
		followHand(player);
		field_70180_af.func_187227_b(RELEASE, (int) field_70170_p.func_82737_E());
		Vector3d look = player.func_70040_Z().func_72432_b();
		// The homing target is picked once, at release; its position and the current tick seed the
		// later velocity estimates.
		LivingEntity target = FlyingThunderGodKunaiCastHelper.findViewPriorityTarget(this, player,
				player.func_174824_e(1), look);
		targetUuid = target == null ? null : target.func_110124_au();
		lastTarget = target == null ? null : target.func_213303_ch();
		lastSample = field_70170_p.func_82737_E();
		// Initial speed is 1.3 blocks per tick along the look direction.
		func_213317_d(look.func_186678_a(1.3F));
		// FLIGHT must be set before the wall check, because detonate ignores calls outside FLIGHT.
		phase(FLIGHT);
		startCooldown(player);
		// If a block lies between the eye and the hand point, the shuriken bursts at once 0.05 off
		// the struck face instead of flying from inside or beyond the wall.
		BlockRayTraceResult block = field_70170_p.func_217299_a(new RayTraceContext(player.func_174824_e(1),
				func_213303_ch(), RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
		if (block.func_216346_c() == RayTraceResult.Type.BLOCK) detonate(player,
				block.func_216347_e().func_178787_e(Vector3d.func_237491_b_(block.func_216354_b().func_176730_m()).func_186678_a(.05)));
	}

	private void startCooldown(ServerPlayerEntity owner) {
		// With a null owner the flag stays unset, so a later call can still charge the cooldown.
		if (!cooldownStarted && owner != null) {
			cooldownStarted = true;
			JutsuCombatService.finishModernChannel(owner,
					"naruto_uzumaki_rasenshuriken", slot, 1800);
		}
	}

	public void cancel() {
		// Client calls do nothing; on the server the cooldown is charged if the owner resolves,
		// then the entity is removed.
		if (field_70170_p.field_72995_K) return;
		startCooldown(owner());
		func_70106_y();
	}

	@Override
	public boolean isKamuiRiftable() {
		// Only a server-side shuriken still in flight and not yet burst can be moved by a rift.
		return !field_70128_L && field_70170_p != null
				&& !field_70170_p.field_72995_K && phase() == FLIGHT
				&& !detonated();
	}

	@Override
	public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction,
			double speed) {
		// Rejects callers other than the owner and near-zero directions, with squared length under
		// 1e-8.
		if (!isKamuiRiftable() || caster == null
				|| !caster.func_110124_au().equals(ownerUuid) || direction == null
				|| direction.func_189985_c() < 1.0E-8) return false;
		// Homing is dropped, the shuriken continues at 1.3 blocks per tick along the new
		// direction, and re-entering FLIGHT restarts its 100-tick flight timer.
		targetUuid = null;
		lastTarget = null;
		lastSample = field_70170_p.func_82737_E();
		func_213317_d(direction.func_72432_b().func_186678_a(1.3F));
		phase(FLIGHT);
		field_70133_I = true;
		return true;
	}

	/**
	 * Removed entities leave the tracker; an unauthorized owner cancels the shuriken.
	 */
	public void checkLifecycle() {
		if (field_70128_L) {
			UzumakiRasenshuriken.untrack(this);
			return;
		}
		if (!UzumakiRasenshuriken.authorized(owner())) cancel();
		else {
			// Limits sit a little above the tick method's own timings (FLIGHT 112 against 100,
			// VORTEX 92 against 80, THROW 24 against 4; FADE 12 in both), and FORM, INFUSE and
			// READY have no limit.
			int max = phase() == FLIGHT ? 112 : phase() == VORTEX ? 92
					: phase() == FADE ? 12 : phase() == THROW ? 24 : Integer.MAX_VALUE;
			if (age(0) >= max) func_70106_y();
		}
	}

	@Override
	public void func_70071_h_() {
		super.func_70071_h_();
		if (field_70170_p.field_72995_K) {
			// After a phase change this tick keeps the snap from updateClientPhase; otherwise
			// flight advances the presentation by the synced motion.
			boolean changed = updateClientPhase();
			if (phase() == FLIGHT && !changed) {
				Vector3d position = clientFlight.tick(func_213322_ci());
				func_70107_b(position.field_72450_a, position.field_72448_b, position.field_72449_c);
			}
			return;
		}
		ServerPlayerEntity owner = owner();
		// The owner is checked every server tick; if authorized rejects it, the shuriken is
		// cancelled.
		if (!UzumakiRasenshuriken.authorized(owner)) { cancel(); return; }
		int age = (int) age(0);
		if (held()) {
			followHand(owner);
			// FORM lasts 20 ticks and INFUSE 40 more, since each phase counts from its own start;
			// READY waits for fire or cancel, and THROW releases after 4 ticks.
			if (phase() == FORM && age >= 20) phase(INFUSE);
			else if (phase() == INFUSE && age >= 40) phase(READY);
			else if (phase() == THROW && age >= 4) release(owner);
		} else if (phase() == FLIGHT) {
			// A flight with no hit stops after 100 ticks and fades.
			if (age >= 100) { phase(FADE); func_213317_d(Vector3d.field_186680_a); }
			else fly(owner);
		} else if (phase() == VORTEX) {
			vortex(owner, age);
			// The vortex fades at age 80; FADE, the only phase left, is removed after 12 ticks.
			if (age >= 80) phase(FADE);
		} else if (age >= 12) func_70106_y();
	}

	private void fly(ServerPlayerEntity owner) {
		// The target is kept only while it resolves to a usable living entity within 64 blocks
		// (squared distance 4096); once cleared it is never chosen again during flight.
		Entity raw = targetUuid == null ? null : ((ServerWorld) field_70170_p).func_217461_a(targetUuid);
		if (raw instanceof LivingEntity && FlyingThunderGodKunaiCastHelper.isUsableTarget(owner, (LivingEntity) raw)
				&& func_70068_e(raw) <= 64.0 * 64.0) {
			// Target velocity is estimated from its movement since the last sample over the ticks
			// elapsed, and steering aims at 55% of its height.
			Vector3d observed = NamikazeKunaiHomingGeometry.observedVelocity(lastTarget,
					raw.func_213303_ch(), field_70170_p.func_82737_E() - lastSample);
			lastTarget = raw.func_213303_ch();
			lastSample = field_70170_p.func_82737_E();
			func_213317_d(NamikazeKunaiHomingGeometry.trackingMotion(func_213303_ch(),
					func_213322_ci(),
					raw.func_213303_ch().func_72441_c(0,
							raw.func_213302_cg() * .55, 0),
					observed, .5));
		} else targetUuid = null;

		// Sweeps the segment this tick's motion covers; the nearest block hit sets the fraction
		// limit and an impact point 0.05 off the struck face.
		Vector3d start = func_213303_ch(), end = start.func_178787_e(func_213322_ci());
		BlockRayTraceResult block = field_70170_p.func_217299_a(new RayTraceContext(start, end,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
		double first = block.func_216346_c() == RayTraceResult.Type.BLOCK
				? NamikazeKunaiSweepGeometry.fractionAlongSegment(start, end, block.func_216347_e())
				: Double.POSITIVE_INFINITY;
		Vector3d impact = block.func_216346_c() == RayTraceResult.Type.BLOCK
				? block.func_216347_e().func_178787_e(Vector3d.func_237491_b_(block.func_216354_b()
						.func_176730_m()).func_186678_a(.05)) : null;
		// Candidates come from the swept box grown by 0.7 and are tested against hitboxes grown by
		// 0.7; the earliest hit within the segment, before the block and with line of effect,
		// wins. Example: motion (1.3,0,0) from the origin, block at 0.8, entity at 0.4 gives
		// contact (0.52,0,0).
		for (LivingEntity target : (List<LivingEntity>) (List) field_70170_p.func_175647_a(LivingEntity.class,
				new AxisAlignedBB(start, end).func_186662_g(.7),
				c -> FlyingThunderGodKunaiCastHelper.isUsableTarget(owner, c))) {
			double fraction = NamikazeKunaiSweepGeometry.firstIntersectionFraction(start, end,
					target.func_174813_aQ(), .7);
			if (fraction < first && fraction >= 0 && fraction <= 1) {
				Vector3d contact = start.func_178787_e(end.func_178788_d(start).func_186678_a(fraction));
				if (JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, contact, target)) {
					first = fraction; impact = contact;
				}
			}
		}
		// With no hit the entity moves to the segment end, and the change is flagged so the move
		// is sent out.
		if (impact != null) detonate(owner, impact); else {
			func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
			field_70133_I = true;
		}
	}

	private void detonate(ServerPlayerEntity owner, Vector3d impact) {
		// The phase check and the flag make it burst only once. It stops at the impact point,
		// enters VORTEX, plays a sound, sends a 32-block camera shake using the synced seed, and
		// deals 80 fixed damage within 12 blocks.
		if (phase() != FLIGHT || detonated()) return;
		field_70180_af.func_187227_b(DETONATED, true);
		func_70107_b(impact.field_72450_a, impact.field_72448_b, impact.field_72449_c);
		func_213317_d(Vector3d.field_186680_a);
		phase(VORTEX);
		field_70170_p.func_184148_a(null, impact.field_72450_a, impact.field_72448_b,
				impact.field_72449_c, SoundEvents.field_187539_bB, SoundCategory.PLAYERS, 1.8f, .75f);
		JutsuCameraShake.send(field_70170_p, impact, 32.0, .9f, 12, seed());
		damage(owner, 80.0F);
	}

	private void damage(ServerPlayerEntity owner, float amount) {
		// The try-with-resources scope ties the damage to a 12-block effect sphere and closes it
		// even if the damage call throws.
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere(
				(ServerWorld) field_70170_p, "naruto_uzumaki_rasenshuriken",
				this, func_213303_ch(), 12.0)) {
			JutsuRadialCombat.applyFixedDamageBypassingLocalHurtResistance((ServerWorld) field_70170_p, owner,
					func_213303_ch(), 12.0,
					ElementalJutsuDamage.forRequirement("naruto_uzumaki_rasenshuriken",
							owner), amount, true, null);
		}
	}

	private void vortex(ServerPlayerEntity owner, int age) {
		// Pulses 20 damage at ages 10, 20 and so on up to 80: eight pulses, 160 in all on top of
		// the 80 from the burst.
		if (age > 0 && age <= 80 && age % 10 == 0) {
			damage(owner, 20.0F);
		}
		try (JutsuEffectContext.Scope scope = JutsuEffectContext.enterSphere(
				(ServerWorld) field_70170_p, "naruto_uzumaki_rasenshuriken",
				this, func_213303_ch(), 12.0)) {
			// If the effect context reports the vortex absorbed, it fades at once and pulls
			// nothing.
			if (JutsuEffectContext.current().tryAbsorb()) { phase(FADE); return; }
			for (LivingEntity target : field_70170_p.func_175647_a(LivingEntity.class,
					func_174813_aQ().func_186662_g(12.0), c -> FlyingThunderGodKunaiCastHelper.isUsableTarget(owner, c))) {
				// delta points from the target's mid-height to the vortex centre.
				Vector3d delta = func_213303_ch().func_178788_d(target.func_213303_ch().func_72441_c(0,
						target.func_213302_cg() * .5, 0));
				double distance = delta.func_72433_c();
				// Targets closer than 0.7 or beyond 12 blocks are skipped, as are those without
				// line of effect, those in or behind suppression, and any the owner may not
				// control.
				if (distance < 0.7 || distance > 12
						|| !JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p,
						func_213303_ch(), target)
						|| DeepForestAreaControlSystem.isPointSuppressed((ServerWorld) field_70170_p,
						func_213303_ch(), null, null, owner)
						|| DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) field_70170_p,
						target, owner)
						|| !CombatControlStatusSystem.canApplyControlFrom(
						owner, target)) continue;
				// Pull is 0.02 per block of distance, capped at 0.12 from 6 blocks out; 3 blocks
				// away adds 0.06 toward the centre. The resulting speed is then capped at 0.65.
				Vector3d pull = delta.func_186678_a(Math.min(.12, distance * .02) / distance);
				Vector3d motion = target.func_213322_ci().func_178787_e(pull);
				if (motion.func_72433_c() > .65) {
					motion = motion.func_72432_b().func_186678_a(.65);
				}
				target.func_213317_d(motion);
				target.field_70133_I = true;
			}
		}
	}

	@Override
	public void func_70106_y() {
		// A server-side removal also unregisters the shuriken from the tracker.
		super.func_70106_y();
		if (!field_70170_p.field_72995_K) UzumakiRasenshuriken.untrack(this);
	}

	public IPacket<?> func_213297_N() { return NetworkHooks.getEntitySpawningPacket(this); }

	/**
	 * No state is kept across saves: reading saved data removes the shuriken at once, and writing
	 * stores nothing.
	 */
	@Override
	public boolean func_184198_c(CompoundNBT tag) { return false; }
	protected void func_70037_a(CompoundNBT tag) { func_70106_y(); }
	protected void func_213281_b(CompoundNBT tag) {}
}
