/*
 * A player-owned tailed beast that reuses the raid boss behaviour but is bound to one server
 * player through a synced link tag. Each server tick it removes itself when that owner is gone or
 * the mount system no longer lists it, teleports back when left far behind, and pushes health
 * changes to the mount system. Combat targets are chosen around the owner rather than around the
 * beast. When the owner rides it, acceptRiderInput buffers movement and button edges that
 * riderControl later turns into attacks and steering.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.iceeramen.systems.jutsu.AnimalModelGeometry;
import net.mcreator.iceeramen.systems.jutsu.AnimalPathSummons;
import net.mcreator.iceeramen.systems.jutsu.MultipartCombatTargets;
import net.mcreator.iceeramen.systems.jutsu.PlayerTailedBeastBombBalance;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastMeleeSystem;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastMountSystem;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodClonePassiveSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.monster.IMob;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public class TailedBeastCompanionEntity extends TailedBeastRaidEntity {
	/**
	 * Synced compound holding the owner UUID, the owner's runtime entity id, activation and seed;
	 * it stays empty until link runs, so ownerUuid returns null and activation and seed read 0
	 * before then.
	 */
	private static final DataParameter<CompoundNBT> LINK = EntityDataManager.func_187226_a(TailedBeastCompanionEntity.class,
			DataSerializers.field_192734_n);
	private final int tails;
	/**
	 * NaN never equals a real health value, so until link sets this the tick treats health as
	 * changed and reports it once.
	 */
	private float reportedHealth = Float.NaN;

	public TailedBeastCompanionEntity(EntityType<? extends TailedBeastCompanionEntity> type, World world, TailedBeastRaidProfile profile) {
		super(type, world, profile);
		// Health starts full at the tail-based maximum; link later replaces the current value with
		// the one it is given.
		tails = TailedBeastCompanionRules.tails(profile.beastId());
		double maximum = TailedBeastCompanionRules.maximumHealth(tails);
		configureHealth(maximum, maximum);
	}

	@Override
	protected void func_70088_a() {
		super.func_70088_a();
		field_70180_af.func_187214_a(LINK, new CompoundNBT());
		field_70180_af.func_187214_a(SPRINTING, false);
	}

	/**
	 * Stores the owner both by UUID and by entity id, because owner() looks up by UUID on the
	 * server while ownerPlayer() looks up by id and checks the UUID.
	 */
	public void link(ServerPlayerEntity owner, long activation, long seed, float health) {
		CompoundNBT link = new CompoundNBT();
		link.func_186854_a("owner", owner.func_110124_au());
		link.func_74768_a("owner_id", owner.func_145782_y());
		link.func_74772_a("activation", activation);
		link.func_74772_a("seed", seed);
		field_70180_af.func_187227_b(LINK, link);
		configureHealth(TailedBeastCompanionRules.maximumHealth(tails), health);
		// Taking the value after configureHealth stops the next tick from reporting the health the
		// caller just supplied back to the mount system.
		reportedHealth = func_110143_aJ();
		skipIntroduction();
	}

	public UUID ownerUuid() {
		CompoundNBT link = field_70180_af.func_187225_a(LINK);
		return link.func_186855_b("owner") ? link.func_186857_a("owner") : null;
	}

	public UUID getOwnerUUID() {
		return ownerUuid();
	}

	public long activation() {
		return field_70180_af.func_187225_a(LINK).func_74763_f("activation");
	}

	public long seed() {
		return field_70180_af.func_187225_a(LINK).func_74763_f("seed");
	}

	public int tails() {
		return tails;
	}

	/**
	 * Server-only lookup; returns null on the client, when the owner is offline or when the owner
	 * is dead.
	 */
	public ServerPlayerEntity owner() {
		UUID id = ownerUuid();
		if (id == null || !(field_70170_p instanceof ServerWorld))
			return null;
		PlayerEntity player = ((ServerWorld) field_70170_p).func_217371_b(id);
		return player instanceof ServerPlayerEntity && player.func_70089_S() ? (ServerPlayerEntity) player : null;
	}

	/**
	 * Works on either side through the entity id, and the UUID cross-check rejects a different
	 * player who now holds that id.
	 */
	public PlayerEntity ownerPlayer() {
		CompoundNBT link = field_70180_af.func_187225_a(LINK);
		Entity entity = field_70170_p.func_73045_a(link.func_74762_e("owner_id"));
		return entity instanceof PlayerEntity && link.func_186855_b("owner")
				&& entity.func_110124_au().equals(link.func_186857_a("owner"))
						? (PlayerEntity) entity
						: null;
	}

	@Override
	public void func_70071_h_() {
		// The ownership check runs before the parent tick, so an orphaned companion is removed
		// without acting that tick.
		if (!field_70170_p.field_72995_K && raidAlive()) {
			ServerPlayerEntity owner = owner();
			if (owner == null || !TailedBeastMountSystem.ownsCompanion(owner, this)) {
				func_70106_y();
				return;
			}
			// Squared distance against 96 * 96 = 9216, i.e. more than 96 blocks away, and only
			// while committed() reports false.
			if (func_70068_e(owner) > 96 * 96 && !committed())
				rejoin(owner);
		}
		super.func_70071_h_();
		// Runs after the parent tick so damage taken during it is seen; reportedHealth updates
		// even without an owner, so the same change is not resent.
		if (!field_70170_p.field_72995_K && raidAlive() && func_110143_aJ() != reportedHealth) {
			ServerPlayerEntity owner = owner();
			if (owner != null)
				TailedBeastMountSystem.companionHealth(owner, func_110143_aJ());
			reportedHealth = func_110143_aJ();
		}
	}

	public void rejoin(ServerPlayerEntity owner) {
		// Flattens the owner's look to the horizontal plane and steps 14 blocks back: an owner at
		// (0, 64, 0) facing +Z gives (0, 64, -14).
		Vector3d behind = owner.func_213303_ch()
				.func_178787_e(owner.func_70040_Z().func_216372_d(1, 0, 1).func_72432_b().func_186678_a(-14));
		Vector3d landing = safeGroundAt(behind);
		// Falls back to the owner's own position, and leaves the beast where it is if neither spot
		// has safe ground.
		if (landing == null)
			landing = safeGroundAt(owner.func_213303_ch());
		if (landing == null)
			return;
		interruptAction();
		func_70634_a(landing.field_72450_a, landing.field_72448_b, landing.field_72449_c);
		func_213317_d(Vector3d.field_186680_a);
	}

	@Override
	protected void gatherCombatants(List<LivingEntity> into) {
		ServerPlayerEntity owner = owner();
		if (owner == null)
			return;
		// Searches the owner's box grown by 48 on every side, sorts by distance to the owner and
		// keeps the 12 nearest.
		List<LivingEntity> found = field_70170_p.func_175647_a(LivingEntity.class,
				owner.func_174813_aQ().func_186662_g(48), candidate -> wanted(owner, candidate));
		found.sort(Comparator.comparingDouble(candidate -> candidate.func_70068_e(owner)));
		into.addAll(found.subList(0, Math.min(12, found.size())));
	}

	@Override
	protected boolean combatant(LivingEntity entity) {
		ServerPlayerEntity owner = owner();
		// Uses a sphere of radius 48 (squared 2304), so a box corner found by gatherCombatants can
		// still be rejected here.
		return owner != null && entity.func_70068_e(owner) <= 48 * 48 && wanted(owner, entity);
	}

	@Override
	public boolean validVictim(LivingEntity entity) {
		ServerPlayerEntity owner = owner();
		if (owner == null || entity == this || entity == owner || !entity.func_70089_S())
			return false;
		// While the owner rides, players, other companions and the current strike target also
		// count if they are enemies, even when wanted() would refuse them.
		return wanted(owner, entity) || (mounted() && (entity instanceof PlayerEntity
				|| entity instanceof TailedBeastCompanionEntity || entity == strikeTarget) && enemy(owner, entity));
	}

	/**
	 * Accepts hostile mobs, mobs targeting the owner or this beast, the last attacker of either,
	 * and the owner's last hit target; since && binds tighter than ||, the 200-tick window applies
	 * only to that last case.
	 */
	private boolean wanted(ServerPlayerEntity owner, LivingEntity entity) {
		if (entity == this || entity == owner || !entity.func_70089_S() || !enemy(owner, entity))
			return false;
		if (entity instanceof IMob)
			return true;
		if (entity instanceof MobEntity) {
			LivingEntity target = ((MobEntity) entity).func_70638_az();
			if (target == owner || target == this)
				return true;
		}
		return entity == owner.func_70643_av() || entity == func_70643_av()
				|| entity == owner.func_110144_aD() && owner.field_70173_aa - owner.func_142013_aG() < 200;
	}

	/**
	 * Another companion counts only if it has a live owner who is not this owner and the
	 * wood-clone rule allows hostile impact between the two owners; everything then passes the
	 * summon-enemy test.
	 */
	private static boolean enemy(ServerPlayerEntity owner, LivingEntity entity) {
		if (entity instanceof TailedBeastCompanionEntity) {
			ServerPlayerEntity other = ((TailedBeastCompanionEntity) entity).owner();
			if (other == null || other == owner
					|| !YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, other))
				return false;
		}
		return AnimalPathSummons.isSummonEnemy(owner, entity);
	}

	@Override
	protected void idleMovement() {
		ServerPlayerEntity owner = owner();
		if (owner == null)
			return;
		// Turns toward the owner only when walkToward reports false.
		if (!walkToward(owner.func_213303_ch(), 14))
			faceToward(owner.func_213303_ch(), 2);
	}

	@Override
	protected boolean resetsWhenAbandoned() {
		return false;
	}

	@Override
	protected boolean phasesEnabled() {
		return false;
	}

	@Override
	protected boolean ambientRoars() {
		return false;
	}

	@Override
	protected boolean showsBossBar() {
		return false;
	}

	@Override
	protected long bombCooldownTicks(boolean barrage) {
		// Companion bombs wait twice the raid cooldown, rounded: 75 ticks becomes 150.
		return Math.round(super.bombCooldownTicks(barrage) * 2.0);
	}

	@Override
	public float outgoingDamage(TailedBeastRaidAttack attack) {
		return TailedBeastCompanionRules.damage(raidProfile().attackDamage(attack), tails);
	}

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		// Rejects client calls, null sources and non-finite or non-positive amounts before any
		// scaling.
		if (field_70170_p.field_72995_K || source == null || !Float.isFinite(amount) || amount <= 0)
			return false;
		ServerPlayerEntity owner = owner();
		// Prefers the true source of the damage and falls back to the direct source.
		Entity attacker = source.func_76346_g() != null ? source.func_76346_g() : source.func_76364_f();
		// Hits from the owner, or from a living attacker the wood-clone rule forbids, are dropped;
		// the rest are scaled by the tail count.
		if (owner != null && (attacker == owner
				|| attacker instanceof LivingEntity && !YamatoWoodClonePassiveSystem
						.isLegalHostileImpact(attacker, this)))
			return false;
		return super.func_70097_a(source, (float) (amount * TailedBeastCompanionRules.damageTaken(tails)));
	}

	@Override
	public void func_70645_a(DamageSource cause) {
		super.func_70645_a(cause);
		if (field_70170_p.field_72995_K)
			return;
		// Passengers are ejected before the mount system is told, so the owner is not left seated
		// on a dead beast.
		func_184226_ay();
		ServerPlayerEntity owner = owner();
		if (owner != null)
			TailedBeastMountSystem.companionFell(owner, this);
	}

	protected ActionResultType func_230254_b_(PlayerEntity player, Hand hand) {
		// Only the owner's main-hand use on a living companion is handled; the client also returns
		// SUCCESS but only the server remounts.
		if (hand != Hand.MAIN_HAND || !player.func_110124_au().equals(ownerUuid()) || !raidAlive())
			return ActionResultType.PASS;
		if (!field_70170_p.field_72995_K && player instanceof ServerPlayerEntity)
			TailedBeastMountSystem.remount((ServerPlayerEntity) player, this);
		return ActionResultType.SUCCESS;
	}

	/**
	 * The passenger must be the owner by UUID, report this beast as its vehicle and appear in the
	 * passenger list.
	 */
	public boolean ownerRiding(Entity passenger) {
		return raidAlive() && passenger != null && passenger.func_110124_au().equals(ownerUuid()) && passenger.func_184187_bx() == this
				&& func_184188_bt().contains(passenger);
	}

	public boolean mounted() {
		// Only the first passenger is checked, since func_184219_q allows at most one.
		return !func_184188_bt().isEmpty() && ownerRiding(func_184188_bt().get(0));
	}

	public static boolean isOwnerRiding(Entity rider) {
		return rider != null && rider.func_184187_bx() instanceof TailedBeastCompanionEntity && ((TailedBeastCompanionEntity) rider.func_184187_bx()).ownerRiding(rider);
	}

	@Override
	public Entity func_184179_bs() {
		return mounted() ? func_184188_bt().get(0) : null;
	}

	public boolean func_184186_bw() {
		return false;
	}

	protected boolean func_184219_q(Entity passenger) {
		// On the server any player is refused here; other entities, and players on the client,
		// pass only while the beast is alive, empty and the entity's UUID matches the owner.
		return (!(passenger instanceof PlayerEntity) || field_70170_p.field_72995_K) && raidAlive()
				&& func_184188_bt().isEmpty() && passenger.func_110124_au().equals(ownerUuid());
	}

	public boolean canBeRiddenInWater(Entity rider) {
		return true;
	}

	@Override
	public void func_184232_k(Entity passenger) {
		if (!func_184196_w(passenger))
			return;
		Vector3d seat = seat(0);
		// Lowers the rider by the pelvis height so the seat point sits at the hips, and clears
		// fall distance on every placement.
		passenger.func_70107_b(seat.field_72450_a, seat.field_72448_b - RIDER_PELVIS_HEIGHT, seat.field_72449_c);
		passenger.field_70143_R = 0;
	}

	public Vector3d func_230268_c_(LivingEntity passenger) {
		return TailedBeastMountSystem.dismountPoint(this, passenger);
	}

	@Override
	protected void func_184225_p(Entity passenger) {
		super.func_184225_p(passenger);
		// Only the owner leaving on the server notifies the mount system, but rider input is
		// cleared for any departing passenger.
		if (!field_70170_p.field_72995_K && passenger instanceof ServerPlayerEntity && passenger.func_110124_au().equals(ownerUuid()))
			TailedBeastMountSystem.riderLeft((ServerPlayerEntity) passenger, this);
		resetRiderInput();
	}

	/**
	 * Interpolates position by the partial tick; without a skull point the seat sits on top of the
	 * hitbox, otherwise the point is turned into world space by body yaw and shifted by the
	 * per-beast tune (forward, up).
	 */
	public Vector3d seat(float partial) {
		Vector3d skull = profile().seat(sample(partial));
		float yaw = bodyYaw(partial);
		Vector3d origin = new Vector3d(MathHelper.func_219803_d(partial, field_70142_S, func_226277_ct_()),
				MathHelper.func_219803_d(partial, field_70137_T, func_226278_cu_()),
				MathHelper.func_219803_d(partial, field_70136_U, func_226281_cx_()));
		if (skull == null)
			return origin.func_72441_c(0, func_213302_cg(), 0);
		Vector3d seat = AnimalModelGeometry
				.toWorld(new AxisAlignedBB(skull, skull), origin, 1, yaw, 0, 0).func_189972_c();
		// Unlisted beasts get a zero offset.
		double[] tune = SEATS.getOrDefault(raidProfile().beastId(), new double[2]);
		Vector3d forward = Vector3d.func_189986_a(0, yaw);
		return seat.func_178787_e(forward.func_186678_a(tune[0])).func_72441_c(0, tune[1], 0);
	}

	public static final double RIDER_PELVIS_HEIGHT = 0.75;
	/**
	 * Movement and held attack older than this many ticks since the last input are cleared by
	 * riderControl.
	 */
	static final int INPUT_STALE_TICKS = 6;
	/**
	 * A queued melee press expires after 80 ticks without landing.
	 */
	static final int MELEE_BUFFER_TICKS = 80;
	static final double SPRINT_SCALE = 1.6;
	static final double AIM_REACH = 128.0;
	static final double STRIKE_ASSIST_RANGE = 64.0;
	static final double STRIKE_ASSIST_PADDING = 2.0;
	private static final Map<String, double[]> SEATS = new HashMap<>();
	private static final DataParameter<Boolean> SPRINTING = EntityDataManager.func_187226_a(TailedBeastCompanionEntity.class,
			DataSerializers.field_187198_h);
	public float forwardInput, strafeInput, aimYaw, aimPitch;
	public int inputSequence;
	public long inputTick = Long.MIN_VALUE;
	/**
	 * The held and down flags remember last input so presses are acted on only on the rising edge.
	 */
	private boolean attackHeld, rightDown, jumpDown, sprintInput, queuedBomb, queuedLeap, queuedRoar, riderShot;
	private boolean queuedMelee;
	private long queuedMeleeTick;
	private int meleeIndex;
	private LivingEntity strikeTarget;

	static {
		// Every listed beast gets a zero offset first; kurama is then raised 0.57 blocks.
		for (String beast : new String[] { "shukaku", "matatabi", "isobu", "son_goku", "kokuo", "saiken", "chomei", "gyuki",
				"kurama" })
			SEATS.put(beast, new double[] { 0, 0 });
		SEATS.put("kurama", new double[] { 0, 0.57 });
	}

	/**
	 * Flag bits: 1 attack, 2 bomb, 4 leap, 32 sprint. Going from flags 0 to 5 queues both a melee
	 * and a leap; holding 5 afterwards queues nothing more.
	 */
	public void acceptRiderInput(int sequence, int flags, float forward, float strafe, float yaw, float pitch) {
		inputSequence = sequence;
		inputTick = field_70170_p.func_82737_E();
		forwardInput = forward;
		strafeInput = strafe;
		aimYaw = yaw;
		aimPitch = pitch;
		boolean attack = (flags & 1) != 0;
		if (attack && !attackHeld) {
			queuedMelee = true;
			queuedMeleeTick = field_70170_p.func_82737_E();
		}
		attackHeld = attack;
		boolean right = (flags & 2) != 0;
		boolean jump = (flags & 4) != 0;
		if (right && !rightDown)
			queuedBomb = true;
		if (jump && !jumpDown)
			queuedLeap = true;
		rightDown = right;
		jumpDown = jump;
		sprintInput = (flags & 32) != 0;
	}

	public void queueRoar() {
		queuedRoar = true;
	}

	/**
	 * Clears input and queued actions but leaves inputTick and queuedMeleeTick; the synced sprint
	 * flag is only written on the server.
	 */
	public void resetRiderInput() {
		forwardInput = strafeInput = 0;
		sprintInput = jumpDown = rightDown = attackHeld = false;
		queuedMelee = queuedRoar = queuedLeap = queuedBomb = false;
		strikeTarget = null;
		if (!field_70170_p.field_72995_K)
			field_70180_af.func_187227_b(SPRINTING, false);
	}

	@Override
	protected boolean riderControlled() {
		return mounted();
	}

	@Override
	protected void riderControl() {
		ServerPlayerEntity owner = owner();
		if (owner == null)
			return;
		if (field_70170_p.func_82737_E() - inputTick > INPUT_STALE_TICKS) {
			forwardInput = strafeInput = 0;
			sprintInput = attackHeld = false;
		}
		boolean bomb = queuedBomb, leap = queuedLeap, roar = queuedRoar;
		// One-shot queues are consumed before use, so a bomb, leap or roar that cannot start is
		// dropped rather than retried.
		queuedBomb = queuedLeap = queuedRoar = false;
		if (bomb && TailedBeastMountSystem.riderBombReady(owner)) {
			// Set before the attack starts so bombDamage sees it, and cleared again if the bomb
			// did not start; the rider pays only when it started.
			riderShot = true;
			if (beginDirectedAttack(TailedBeastRaidAttack.BOMB, riderAim(owner))) {
				TailedBeastMountSystem.payForRiderBomb(owner);
				return;
			}
			riderShot = false;
		}
		if (leap && raidProfile().attacks(phase()).contains(TailedBeastRaidAttack.LEAP)
				&& beginDirectedAttack(TailedBeastRaidAttack.LEAP,
						func_213303_ch().func_178787_e(heading().func_186678_a(raidProfile().leapLength()))))
			return;
		if (roar && raidProfile().attacks(phase()).contains(TailedBeastRaidAttack.QUICK_ROAR)
				&& beginDirectedAttack(TailedBeastRaidAttack.QUICK_ROAR, riderAim(owner)))
			return;
		if (queuedMelee && field_70170_p.func_82737_E() - queuedMeleeTick > MELEE_BUFFER_TICKS)
			queuedMelee = false;
		if ((attackHeld || queuedMelee) && strikeMelee(owner)) {
			queuedMelee = false;
			return;
		}
		faceToward(func_213303_ch().func_178787_e(heading()), 8);
		// Rotates local (strafe, forward) by the aim yaw and normalizes only above unit length, so
		// (1, 0, 1) with squared length 2 becomes about 0.707 per axis instead of moving faster
		// diagonally.
		Vector3d direction = new Vector3d(strafeInput, 0, forwardInput)
				.func_178785_b((float) -Math.toRadians(aimYaw));
		if (direction.func_189985_c() > 1)
			direction = direction.func_72432_b();
		// Sprint needs forward input; the synced flag is written only when it changes.
		boolean sprinting = sprintInput && forwardInput > 0;
		if (field_70180_af.func_187225_a(SPRINTING) != sprinting)
			field_70180_af.func_187227_b(SPRINTING, sprinting);
		if (direction.func_189985_c() > 1.0E-4)
			moveRoot(direction.func_186678_a(walkSpeed() * (sprinting ? SPRINT_SCALE : 1)));
	}

	private boolean strikeMelee(ServerPlayerEntity owner) {
		// Melee strikes are the phase attacks that are not bombs, rushes, the leap or either roar.
		List<TailedBeastRaidAttack> strikes = new ArrayList<>();
		for (TailedBeastRaidAttack attack : raidProfile().attacks(phase()))
			if (!attack.bomb() && !attack.rush() && attack != TailedBeastRaidAttack.LEAP
					&& attack != TailedBeastRaidAttack.QUICK_ROAR && attack != TailedBeastRaidAttack.LONG_ROAR)
				strikes.add(attack);
		if (strikes.isEmpty())
			return false;
		LivingEntity target = lookTarget(owner);
		Entity body = target == null ? null : TailedBeastRaidTargets.combatBody(target);
		// Round-robin from meleeIndex, advancing to the first strike that can reach the target:
		// with 3 strikes and meleeIndex 4 the search starts at slot 1, and if slot 2 reaches,
		// chosen is 5 and meleeIndex becomes 6. If none reach, the strike at meleeIndex is used
		// anyway.
		int chosen = meleeIndex;
		if (body != null)
			for (int step = 0; step < strikes.size(); step++)
				if (strikeCanReach(strikes.get(Math.floorMod(meleeIndex + step, strikes.size())), body)) {
					chosen = meleeIndex + step;
					break;
				}
		TailedBeastRaidAttack strike = strikes.get(Math.floorMod(chosen, strikes.size()));
		// strikeTarget is set before the attack starts so windupAim can use it, and restored if
		// the attack does not start.
		LivingEntity previous = strikeTarget;
		strikeTarget = target;
		if (!beginDirectedAttack(strike,
				body != null ? body.func_213303_ch() : func_213303_ch().func_178787_e(heading().func_186678_a(8)))) {
			strikeTarget = previous;
			return false;
		}
		meleeIndex = chosen + 1;
		return true;
	}

	private LivingEntity lookTarget(ServerPlayerEntity owner) {
		Vector3d eye = owner.func_174824_e(1);
		Vector3d look = Vector3d.func_189986_a(aimPitch, aimYaw);
		// Caps the assist ray at 64 or 2 blocks past the first block hit, so targets behind a wall
		// beyond that padding are ignored.
		double range = Math.min(STRIKE_ASSIST_RANGE, eye.func_72438_d(riderAim(owner)) + STRIKE_ASSIST_PADDING);
		Vector3d end = eye.func_178787_e(look.func_186678_a(range));
		LivingEntity best = null;
		double bestDistance = Double.POSITIVE_INFINITY;
		for (LivingEntity candidate : MultipartCombatTargets.livingEntities(field_70170_p,
				new AxisAlignedBB(eye, end).func_186662_g(STRIKE_ASSIST_PADDING),
				nearby -> nearby != this && nearby != owner && nearby.func_70089_S()
						&& !isOwnerRiding(nearby) && enemy(owner, nearby)))
			for (AxisAlignedBB bounds : MultipartCombatTargets.bounds(candidate)) {
				AxisAlignedBB padded = bounds.func_186662_g(STRIKE_ASSIST_PADDING);
				// An eye already inside a padded box counts as a hit at distance 0; otherwise the
				// nearest entry point along the ray is used.
				Optional<Vector3d> hit = padded.func_72318_a(eye) ? Optional.of(eye) : padded.func_216365_b(eye, end);
				if (hit.isPresent()) {
					double distance = eye.func_72438_d(hit.get());
					// Structure receivers rank behind any other target along the aim line.
					double penalty = TailedBeastMeleeSystem
							.isStructureReceiver(candidate) ? range : 0;
					if (distance + penalty < bestDistance) {
						bestDistance = distance + penalty;
						best = candidate;
					}
				}
			}
		return best;
	}

	@Override
	protected Vector3d windupAim() {
		// Unmounted returns null; mounted aims at the strike target's body while it is a live
		// enemy, else 8 blocks ahead.
		if (!mounted())
			return null;
		ServerPlayerEntity owner = owner();
		if (strikeTarget != null && strikeTarget.func_70089_S() && owner != null && enemy(owner, strikeTarget))
			return TailedBeastRaidTargets.combatBody(strikeTarget).func_213303_ch();
		return func_213303_ch().func_178787_e(heading().func_186678_a(8));
	}

	@Override
	protected Vector3d fallbackLineOfEffectOrigin() {
		// Mounted origin is the position raised by half the scaled body height.
		return mounted() ? func_213303_ch().func_72441_c(0, profile().bodyHeight() * profile().scale() * 0.5, 0) : null;
	}

	private Vector3d heading() {
		// Zero pitch keeps the heading a horizontal unit vector.
		return Vector3d.func_189986_a(0, aimYaw);
	}

	private Vector3d riderAim(ServerPlayerEntity owner) {
		Vector3d eye = owner.func_174824_e(1);
		Vector3d end = eye.func_178787_e(Vector3d.func_189986_a(aimPitch, aimYaw).func_186678_a(AIM_REACH));
		// Traces block collision shapes up to 128 blocks, ignoring fluids; a miss returns the far
		// end of the ray.
		BlockRayTraceResult hit = field_70170_p.func_217299_a(new RayTraceContext(eye, end,
				RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE, owner));
		return hit.func_216346_c() == RayTraceResult.Type.MISS ? end : hit.func_216347_e();
	}

	@Override
	protected String locomotionClip(boolean moving) {
		// Reads the synced flag, so the run clip also plays on clients.
		if (moving && field_70180_af.func_187225_a(SPRINTING) && profile().hasClip("run"))
			return "run";
		return super.locomotionClip(moving);
	}

	@Override
	protected int recoveryTicks(int authored) {
		// Mounted recovery is halved but never below 6: 20 becomes 10 and 8 becomes 6.
		return mounted() ? Math.max(6, authored / 2) : authored;
	}

	@Override
	protected float bombDamage() {
		// riderShot is consumed here, so only the bomb begun by the rider uses the player bomb
		// balance.
		if (!riderShot)
			return super.bombDamage();
		riderShot = false;
		return PlayerTailedBeastBombBalance.center(4);
	}

	@Override
	public boolean func_184198_c(CompoundNBT compound) {
		return false;
	}
}
