/*
 * Implements a summoned animal body whose shared state lives in one synced NBT compound (STATE)
 * plus a separate synced bank angle. Each change copies the compound, edits the copy and stores it
 * back, so the stored value is replaced rather than edited in place. On the server, each tick
 * hands behaviour to AnimalPathSummons.tickBody and moves the body through integrate. The client
 * keeps previous and current bank and pitch so rendering can interpolate between them. When STATE
 * changes, the size, the hit parts and the world's entity search radius are recomputed, but only
 * when kind or generation differs from the last recompute.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.CreatureEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.Pose;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * The package-private fields are control state that other classes in this package read and write
 * directly; this class has no accessors for most of them.
 */
public final class AnimalSummonEntity extends CreatureEntity implements IEntityAdditionalSpawnData {
	/**
	 * Stays null except for RHINO and CHAMELEON, where ensureHitParts fills it; its being non-null
	 * is exactly what isMultipartEntity reports.
	 */
	private AnimalSummonPartEntity[] reptilePartEntities;

	/**
	 * Holds kind, owner id and UUID, generation, heads, birth tick, action and its start tick, the
	 * boolean flags and the last impact point.
	 */
	private static final DataParameter<CompoundNBT> STATE = EntityDataManager.func_187226_a(AnimalSummonEntity.class,
			DataSerializers.field_192734_n);
	private static final DataParameter<Float> BANK = EntityDataManager.func_187226_a(AnimalSummonEntity.class,
			DataSerializers.field_187193_c);

	float forwardInput;
	float strafeInput;
	float aimYaw;
	float aimPitch;
	Vector3d npcDestination;
	Vector3d patrolDestination;
	Vector3d patrolOwnerPosition;
	Vector3d landingDestination;
	Vector3d landingOwnerPosition;
	long nextPatrol;
	long nextLandingSearch;

	boolean left, right, jump, toggle;
	boolean wasRight, wasJump, wasToggle, directional;
	long inputTick = -100;
	long flightStart;
	long nextSpecial;
	long nextAttack;
	long field_110153_bc;
	long stillSince;
	long nextTargetScan;
	long targetLastSeen;
	long dogLungeUntil;
	boolean dogDirectApproach;
	final SummonWorkGate dogApproachWork = new SummonWorkGate();
	final SummonWorkGate pathWork = new SummonWorkGate();
	final SummonWorkGate relocationWork = new SummonWorkGate();
	final SummonWorkGate escortWork = new SummonWorkGate();
	Vector3d escortVelocity = Vector3d.field_186680_a;
	MountedSummonControl.State restraint;
	int inputSequence = -1;
	int attackCycle;
	double throttle = 1.0;
	Vector3d heading = new Vector3d(0, 0, 1);
	LivingEntity field_70696_bz;
	LivingEntity pursuitTarget;
	Vector3d lastSeenTargetPosition;
	Vector3d pathDestination;

	/**
	 * Pairs captured once per tick so renderPitch and renderBank interpolate between the last two
	 * ticks.
	 */
	private float previousBank, currentBank, previousVisualPitch, currentVisualPitch;

	private static final AnimalKind[] KINDS = AnimalKind.values();
	/**
	 * The kind and generation the size was last computed for; -1 makes the first STATE change
	 * always recompute.
	 */
	private int sizedKind = -1, sizedGeneration = -1;

	/**
	 * Key for cachedPose: a sample is reused only when tick, partial, action start and clip all
	 * match, and Long.MIN_VALUE ensures the first call never matches.
	 */
	private long poseTick = Long.MIN_VALUE;
	private float posePartial;
	private String poseAction;
	private long poseStart;
	private AnimalPose.Sample cachedPose;
	/**
	 * Line-of-sight results are keyed by target identity and dropped whenever the world time moves
	 * on, so they live for one tick at most.
	 */
	private long sightTick = Long.MIN_VALUE;
	private final Map<LivingEntity, Sight> sights = new IdentityHashMap<>();

	/**
	 * Stores the endpoints the result was computed for, so a target or body that moved within the
	 * same tick gets a fresh check.
	 */
	private static final class Sight {
		final Vector3d from;
		final Vector3d to;
		final boolean visible;

		Sight(Vector3d from, Vector3d to, boolean visible) {
			this.from = from;
			this.to = to;
			this.visible = visible;
		}
	}

	final List<LivingEntity> tailTargets = new ArrayList<>();

	public AnimalSummonEntity(EntityType<? extends AnimalSummonEntity> type, World world) {
		super(type, world);
		this.func_94061_f(true);
		this.func_110163_bv();
		this.field_70138_W = 1.25F;
	}

	/**
	 * Client-side construction; duplicate() gives a separate reader index over the spawn data, and
	 * readSpawnState rejects it if any bytes remain after the compound.
	 */
	public AnimalSummonEntity(FMLPlayMessages.SpawnEntity message, World world) {
		this(AnimalEntities.SUMMON, world);
		readSpawnState(new PacketBuffer(message.getAdditionalData().duplicate()));
	}

	@Override
	protected void func_70088_a() {
		super.func_70088_a();
		// STATE starts as an empty compound, so until initialize runs, kind() reads ordinal 0 and
		// flags read false.
		this.field_70180_af.func_187214_a(STATE, new CompoundNBT());
		this.field_70180_af.func_187214_a(BANK, 0.0F);
	}

	/**
	 * Builds the full state in one compound and sets it once. Birth and actionStart both get the
	 * current world time, so age() and actionAge() begin at 0. PANDA opens with the "summon" clip
	 * and every other kind with "idle".
	 */
	void initialize(LivingEntity owner, AnimalKind kind, Vector3d pos, int generation, int heads, double health) {
		CompoundNBT state = new CompoundNBT();
		state.func_74768_a("kind", kind.ordinal());
		state.func_74768_a("owner", owner.func_145782_y());
		state.func_186854_a("ownerUuid", owner.func_110124_au());
		state.func_74768_a("generation", generation);
		state.func_74768_a("heads", heads);
		state.func_74772_a("birth", this.field_70170_p.func_82737_E());
		state.func_74757_a("materializing", true);
		state.func_74772_a("actionStart", this.field_70170_p.func_82737_E());
		state.func_74778_a("action", kind == AnimalKind.PANDA ? "summon" : "idle");
		this.field_70180_af.func_187227_b(STATE, state);
		this.func_70012_b(pos.field_72450_a, pos.field_72448_b, pos.field_72449_c, owner.field_70177_z, 0);
		this.func_110148_a(Attributes.field_233818_a_).func_111128_a(health);
		this.func_70606_j((float) health);
		this.func_213323_x_();
		this.field_110153_bc = this.stillSince = this.field_70170_p.func_82737_E();
	}

	/**
	 * Returns early when the flag already holds the value, so no new compound is stored; a missing
	 * key reads as false, so clearing an unset flag does nothing.
	 */
	private void flag(String name, boolean value) {
		if (state().func_74767_n(name) == value)
			return;
		CompoundNBT state = state().func_74737_b();
		state.func_74757_a(name, value);
		this.field_70180_af.func_187227_b(STATE, state);
	}

	public AnimalKind kind() {
		// The stored ordinal is clamped to 0..4, so a bad value such as 9 reads as the kind at
		// ordinal 4 instead of throwing.
		return KINDS[MathHelper.func_76125_a(state().func_74762_e("kind"), 0, 4)];
	}

	public int ownerId() {
		return state().func_74762_e("owner");
	}

	public UUID ownerUuid() {
		// Null when the key is absent, as on an uninitialized state.
		return state().func_186855_b("ownerUuid") ? state().func_186857_a("ownerUuid") : null;
	}

	public UUID getOwnerUUID() {
		return ownerUuid();
	}

	/**
	 * Prefers the player owner; otherwise any living entity with the stored id is accepted, but
	 * only if its UUID also matches, so an id reused by another entity is rejected.
	 */
	public LivingEntity getCombatOwner() {
		PlayerEntity player = this.getOwner();
		if (player != null)
			return player;
		Entity owner = this.field_70170_p.func_73045_a(ownerId());
		return owner instanceof LivingEntity && owner.func_110124_au().equals(ownerUuid()) ? (LivingEntity) owner : null;
	}

	public PlayerEntity getOwner() {
		if (this.field_70170_p == null)
			return null;
		Entity owner = this.field_70170_p.func_73045_a(ownerId());
		return owner instanceof PlayerEntity && owner.func_110124_au().equals(ownerUuid()) ? (PlayerEntity) owner : null;
	}

	public int generation() { return state().func_74762_e("generation"); }
	/**
	 * A missing or zero heads value still yields 1.
	 */
	public int heads() { return Math.max(1, state().func_74762_e("heads")); }
	public float visualScale() { return AnimalRules.bodyScale(kind(), generation()); }
	public boolean dying() { return state().func_74767_n("dying"); }
	public boolean materializing() { return state().func_74767_n("materializing"); }
	public float summonProgress(float partial) {
		return materializing() ? AnimalRules.summonProgress(age() + partial) : 1.0F;
	}

	/**
	 * Materialization ends only after 20 ticks of age and never while dying; once the flag is
	 * cleared, the first check returns, so the poof plays once.
	 */
	void finishSummoning() {
		if (!materializing())
			return;
		if (age() < 20L || dying())
			return;
		flag("materializing", false);
		AnimalSummonEffects.poof(this);
	}
	public boolean flying() { return state().func_74767_n("flying"); }
	public boolean cloaked() { return state().func_74767_n("cloak"); }
	public float bank() { return this.field_70180_af.func_187225_a(BANK); }
	/**
	 * During "dive_loop" the drawn pitch is tilted 65 degrees below the real pitch; renders,
	 * anchors and hit parts all use this value.
	 */
	public float visualPitch() { return this.action().equals("dive_loop") ? this.field_70125_A - 65.0F : this.field_70125_A; }

	public float renderYaw(float partial) { return AnimalRules.interpolateAngle(this.field_70126_B, this.field_70177_z, partial); }
	public float renderPitch(float partial) { return AnimalRules.interpolateAngle(this.previousVisualPitch, this.currentVisualPitch, partial); }
	public float renderBank(float partial) { return AnimalRules.interpolateAngle(this.previousBank, this.currentBank, partial); }

	void turnTowards(float yaw, float pitch) {
		// The per-call yaw step limit is 20 when mounted, 18 for DOG and 12 otherwise; pitch is
		// always limited to 12.
		float limit = mounted() ? 20.0F : kind() == AnimalKind.DOG ? 18.0F : 12.0F;
		this.field_70177_z = AnimalRules.approachAngle(this.field_70177_z, yaw, 0.35F, limit);
		this.field_70125_A = AnimalRules.approachAngle(this.field_70125_A, pitch, 0.35F, 12.0F);
	}

	void bank(float value) { this.field_70180_af.func_187227_b(BANK, value); }
	/**
	 * Sets the synced flag and func_189654_d to the same value.
	 */
	void flying(boolean value) { flag("flying", value); this.func_189654_d(value); }
	void cloak(boolean value) { flag("cloak", value); }
	public long age() { return this.field_70170_p.func_82737_E() - state().func_74763_f("birth"); }
	public String action() { return state().func_74779_i("action"); }
	public int actionAge() { return (int)(this.field_70170_p.func_82737_E() - state().func_74763_f("actionStart")); }
	/**
	 * The 9 extra ticks for PANDA "summon" match pose(): its first 20 real ticks play at 0.55
	 * speed and cover only 11 animation ticks, leaving 9 to make up.
	 */
	public int actionDuration() {
		return AnimalRules.animationTicks(kind(), action(), AnimalPose.of(kind()).duration(action()))
				+ (kind() == AnimalKind.PANDA && action().equals("summon") ? 9 : 0);
	}

	/**
	 * Leaves the start tick alone when the clip is already playing; restartAction resets it even
	 * for the same name.
	 */
	void action(String name) {
		if (action().equals(name))
			return;
		restartAction(name);
	}

	void restartAction(String name) {
		CompoundNBT state = state().func_74737_b();
		state.func_74778_a("action", name);
		state.func_74772_a("actionStart", this.field_70170_p.func_82737_E());
		this.field_70180_af.func_187227_b(STATE, state);
	}

	/**
	 * Records the impact tick and centre; func_184177_bl widens the render box around this centre
	 * for 20 ticks afterwards.
	 */
	void shockwave(Vector3d center) {
		CompoundNBT state = state().func_74737_b();
		state.func_74772_a("impact", this.field_70170_p.func_82737_E());
		state.func_74780_a("ix", center.field_72450_a);
		state.func_74780_a("iy", center.field_72448_b);
		state.func_74780_a("iz", center.field_72449_c);
		state.func_74757_a("wave", true);
		this.field_70180_af.func_187227_b(STATE, state);
	}

	public double waveAge(float partial) {
		// Without a wave, 100 is returned, which lies outside the 0..20 window that func_184177_bl
		// checks.
		return state().func_74767_n("wave") ? this.field_70170_p.func_82737_E() - state().func_74763_f("impact") + partial : 100.0;
	}

	public Vector3d waveCenter() {
		CompoundNBT s = state();
		return new Vector3d(s.func_74769_h("ix"), s.func_74769_h("iy"), s.func_74769_h("iz"));
	}

	/**
	 * Returns the cached sample when the tick, partial tick, action start and clip all match, so
	 * several anchor lookups in one frame share one sample.
	 */
	public AnimalPose.Sample pose(float partial) {
		String clip = action().isEmpty() ? "idle" : action();
		long now = this.field_70170_p.func_82737_E();
		long start = state().func_74763_f("actionStart");
		if (cachedPose != null && poseTick == now && posePartial == partial && poseStart == start
				&& clip.equals(poseAction))
			return cachedPose;
		// "egg_bombs" loops every 48 ticks; actionAge 50 with partial 0.5 gives 2.5.
		double ticks = "egg_bombs".equals(clip) ? (actionAge() + partial) % 48.0F : actionAge() + partial;
		poseTick = now;
		posePartial = partial;
		poseStart = start;
		poseAction = clip;
		// PANDA "summon" runs at 0.55 speed for 20 ticks, then at normal speed: tick 10 maps to
		// 5.5 and tick 30 maps to 21. The result is scaled by the clip speed and divided by 20
		// before sampling.
		double animationTicks = kind() == AnimalKind.PANDA && clip.equals("summon")
				? (ticks <= 20.0 ? ticks * 0.55 : 11.0 + ticks - 20.0) : ticks;
		return cachedPose = AnimalPose.of(kind()).sample(clip,
				animationTicks * AnimalRules.animationSpeed(kind(), clip) / 20.0);
	}

	/**
	 * Returns false at once when func_82150_aj is true, before any cache work.
	 */
	boolean canSeeTarget(LivingEntity target) {
		if (target.func_82150_aj())
			return false;
		long now = this.field_70170_p.func_82737_E();
		if (this.sightTick != now) {
			this.sights.clear();
			this.sightTick = now;
		}
		// The eye point is raised by half the body height, capped at 2: a height of 1.5 gives
		// 0.75, and a height of 6 gives 2.
		Vector3d from = func_213303_ch().func_72441_c(0.0,
				Math.min(2.0, func_213302_cg() * 0.5), 0.0);
		Vector3d to = MultipartCombatTargets.aimPoint(target, from, 0.5);
		Sight sight = this.sights.get(target);
		if (sight == null || !sight.from.equals(from) || !sight.to.equals(to)) {
			sight = new Sight(from, to, RinneganJutsuEntities.hasLineOfEffect(this.field_70170_p, this, from, to));
			this.sights.put(target, sight);
		}
		return sight.visible;
	}

	/**
	 * The bone offset from the current pose is scaled by visualScale and laid along left, up and
	 * forward axes built from yaw, visual pitch and bank.
	 */
	public Vector3d anchor(String bone, float partial) {
		double[] p = pose(partial).anchor(bone);
		PerfectSusanooFlightOrientation frame = PerfectSusanooFlightOrientation.fromMinecraftLookAndBank(
				this.field_70177_z, this.visualPitch(), this.bank());
		return func_213303_ch()
				.func_178787_e(frame.left().func_186678_a(p[0] * visualScale()))
				.func_178787_e(frame.up().func_186678_a(p[1] * visualScale()))
				.func_178787_e(frame.forward().func_186678_a(p[2] * visualScale()));
	}

	/**
	 * Only the first passenger counts, and only if AnimalPathSummons.authorizedRider accepts it.
	 */
	public boolean mounted() { return !func_184188_bt().isEmpty() && AnimalPathSummons.authorizedRider(this, func_184188_bt().get(0)); }

	/**
	 * True only when the rider's vehicle is a live, non-dying summon of the given kind and that
	 * rider is the summon's authorized first passenger.
	 */
	public static boolean isOwnerRiding(Entity rider, AnimalKind kind) {
		if (!(rider.func_184187_bx() instanceof AnimalSummonEntity)) return false;
		AnimalSummonEntity mount = (AnimalSummonEntity) rider.func_184187_bx();
		return mount.kind() == kind && !mount.field_70128_L && !mount.dying()
				&& AnimalPathSummons.authorizedRider(mount, rider)
				&& mount.func_184179_bs() == rider;
	}
	@Override
	public Entity func_184179_bs() {
		return mounted() ? func_184188_bt().get(0) : null;
	}
	public boolean func_184186_bw() { return false; }

	@Override
	protected boolean func_184219_q(Entity passenger) {
		// Allows at most one passenger, and none while dying or materializing.
		return !dying() && !materializing() && kind().rideable() && AnimalPathSummons.authorizedRider(this, passenger)
				&& func_184188_bt().isEmpty();
	}

	@Override
	protected ActionResultType func_230254_b_(PlayerEntity player, Hand hand) {
		// Only the player whose numeric id matches ownerId can mount; the UUID is not checked
		// here.
		if (!kind().rideable() || dying() || materializing()) return ActionResultType.PASS;
		if (player.func_145782_y() != ownerId()) return ActionResultType.PASS;
		// Mounting happens on the server only. PainPathEntity riders are removed first to free the
		// seat, and the aim starts from the player's view so there is no snap. SUCCESS is returned
		// even when no mount took place.
		if (!this.field_70170_p.field_72995_K && !player.func_184218_aH()
				&& !NarakaPathJutsu.isOccupant(player)) {
			for (Entity rider : new ArrayList<>(func_184188_bt()))
				if (rider instanceof PainPathEntity) rider.func_184210_p();
			this.aimYaw = player.field_70177_z;
			this.aimPitch = player.field_70125_A;
			player.func_184220_m(this);
		}
		return ActionResultType.SUCCESS;
	}

	@Override
	public void func_184232_k(Entity passenger) {
		if (!func_184188_bt().contains(passenger)) return;
		// The seat follows the "player_anchor" bone at partial 0, and resetting fall distance
		// stops the rider building up fall damage while carried.
		Vector3d seat = anchor("player_anchor", 0.0F);
		passenger.func_70107_b(seat.field_72450_a, seat.field_72448_b, seat.field_72449_c);
		passenger.field_70143_R = 0.0F;
	}

	@Override
	public Vector3d func_230268_c_(LivingEntity passenger) {
		return AnimalPathSummons.safeDismount(this, passenger);
	}

	@Override
	public void func_70071_h_() {
		// Previous values are saved before super and tickBody run, so the current values read
		// afterwards reflect this tick's changes.
		this.previousBank = this.currentBank;
		this.previousVisualPitch = this.currentVisualPitch;
		super.func_70071_h_();
		this.field_70725_aQ = 0;
		if (!this.field_70170_p.field_72995_K)
			AnimalPathSummons.tickBody(this);
		this.currentBank = bank();
		this.currentVisualPitch = this.visualPitch();
		this.field_70761_aq = this.field_70759_as = this.field_70177_z;
		this.updateHitParts();
	}

	@Override
	public boolean canBeRiddenInWater(Entity rider) { return true; }
	/**
	 * Left empty; motion is applied through integrate instead.
	 */
	@Override public void func_213352_e(Vector3d input) { }

	/**
	 * DOG velocity is first adjusted by separateDogs. Gravity of 0.08 is added unless flying, and
	 * the water support step may adjust the result. After the move, horizontal speed keeps 0.91
	 * and vertical keeps 0.98, or 0 when field_70124_G is set: (1, -0.5, 0) becomes (0.91, -0.49,
	 * 0).
	 */
	void integrate(Vector3d velocity) {
		if (kind() == AnimalKind.DOG) velocity = AnimalPathSummons.separateDogs(this, velocity);
		Vector3d v = SummonWaterSupport.motion(this, flying() ? velocity : velocity.func_72441_c(0, -0.08, 0));
		this.func_213317_d(v);
		this.func_213315_a(MoverType.SELF, v);
		this.func_213293_j(v.field_72450_a * 0.91, this.field_70124_G ? 0 : v.field_72448_b * 0.98, v.field_72449_c * 0.91);
		if (flying() || ChakraWaterWalkSystem.isSupportedByWaterSurface(this))
			this.field_70143_R = 0.0F;
	}
	/**
	 * Always false on the client side. PANDA is also immune for its first 20 ticks, and sources
	 * that AnimalPathSummons.canDamage rejects are ignored.
	 */
	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		// Bodies that are still materializing or dying take no damage.
		if (this.field_70170_p.field_72995_K || dying() || materializing()
				|| (kind() == AnimalKind.PANDA && age() < 20L)
				|| !AnimalPathSummons.canDamage(this, source))
			return false;
		return super.func_70097_a(source, amount);
	}
	@Override
	public void func_70645_a(DamageSource source) {
		// Hands the end of the body to AnimalPathSummons.lethal and sets health back to 1 instead
		// of running the superclass handling.
		AnimalPathSummons.lethal(this);
		this.func_70606_j(1.0F);
	}
	void dismiss() { retire(false); }
	void die() { retire(true); }

	/**
	 * Repeated calls, or calls on a removed body, return at once. Riders, navigation, targets and
	 * caches are cleared before the dying flag is set. Only a death with a "death" clip keeps the
	 * body alive to play it; dismissal always removes the body at once.
	 */
	private void retire(boolean death) {
		if (dying() || this.field_70128_L)
			return;
		cloak(false);
		for (Entity rider : new ArrayList<>(func_184188_bt()))
			rider.func_184210_p();
		this.func_70661_as().func_75499_g();
		this.sights.clear();
		this.pursuitTarget = null;
		this.field_70696_bz = null;
		this.tailTargets.clear();
		this.cachedPose = null;
		func_213317_d(Vector3d.field_186680_a);
		flag("dying", true);
		AnimalSummonEffects.poof(this);
		this.field_70145_X = true;
		if (death && AnimalPose.of(kind()).clips().contains("death"))
			restartAction("death");
		else
			this.func_70106_y();
	}

	@Override public boolean func_70067_L() { return !dying() && !materializing() && super.func_70067_L(); }
	@Override public boolean func_70104_M() { return !dying() && !materializing() && kind() != AnimalKind.PANDA; }
	@Override public void func_233627_a_(float strength, double x, double z) { }
	public boolean func_213397_c(double distance) { return false; }
	@Override public boolean func_184198_c(CompoundNBT tag) { return false; }
	@Override public IPacket<?> func_213297_N() { return NetworkHooks.getEntitySpawningPacket(this); }

	@Override
	public void writeSpawnData(PacketBuffer buffer) { buffer.func_150786_a(state()); }
	@Override
	public void readSpawnData(PacketBuffer buffer) { readSpawnState(buffer); updateHitParts(); }
	private void readSpawnState(PacketBuffer buffer) {
		CompoundNBT state = buffer.func_150793_b();
		StrictPacketValidator.requireNoTrailingBytes(
				buffer, "Animal summon spawn state");
		// Stricter than kind(): a missing compound or an out-of-range kind throws here instead of
		// being clamped.
		if (state == null || state.func_74762_e("kind") < 0 || state.func_74762_e("kind") >= KINDS.length)
			throw new IllegalArgumentException("Invalid animal summon spawn state");
		this.field_70180_af.func_187227_b(STATE, state);
	}

	private CompoundNBT state() { return this.field_70180_af.func_187225_a(STATE); }

	@Override
	public boolean isMultipartEntity() { return reptilePartEntities != null; }
	@Override
	public PartEntity<?>[] getParts() { return reptilePartEntities; }
	@Override
	public void func_145769_d(int id) {
		super.func_145769_d(id);
		if (reptilePartEntities != null)
			for (int i = 0; i < reptilePartEntities.length; i++)
				reptilePartEntities[i].func_145769_d(id + i + 1);
	}

	/**
	 * Only RHINO and CHAMELEON get parts, and an existing array is never rebuilt.
	 */
	private void ensureHitParts() {
		if (reptilePartEntities != null || (kind() != AnimalKind.RHINO && kind() != AnimalKind.CHAMELEON)) return;
		// One hit part per model part box; ids follow the body's own id.
		reptilePartEntities = new AnimalSummonPartEntity[4];
		for (int i = 0; i < reptilePartEntities.length; i++)
			reptilePartEntities[i] = new AnimalSummonPartEntity(this);
		// Takes a block of five ids from the shared counter: if it held 100, the body gets 101 and
		// the parts 102 to 105, and the counter ends at 105.
		func_145769_d(field_213331_b.getAndAdd(reptilePartEntities.length + 1) + 1);
	}

	/**
	 * Each part box is model part i moved into world space with the body's position, scale, yaw,
	 * visual pitch and bank, then grown by 0.15 on every side.
	 */
	private void updateHitParts() {
		if (reptilePartEntities == null) return;
		AnimalModelGeometry geometry = AnimalModelGeometry.of(kind());
		for (int i = 0; i < reptilePartEntities.length; i++)
			reptilePartEntities[i].bounds(AnimalModelGeometry.toWorld(geometry.parts.get(i), func_213303_ch(),
					visualScale(), this.field_70177_z, this.visualPitch(), bank()).func_186662_g(0.15));
	}

	@Override
	public EntitySize func_213305_a(Pose pose) {
		// The null checks cover calls made before the data manager or the STATE entry exists;
		// until then the superclass size is used.
		return this.field_70180_af != null && this.field_70180_af.func_187225_a(STATE) != null
				? EntitySize.func_220314_b(kind().width * visualScale(), kind().height * visualScale())
				: super.func_213305_a(pose);
	}

	/**
	 * Any STATE write lands here, but flag-only changes stop at the kind and generation check, so
	 * resizing happens only when one of those two changes.
	 */
	@Override
	public void func_184206_a(DataParameter<?> key) {
		super.func_184206_a(key);
		if (!STATE.equals(key))
			return;
		int kind = state().func_74762_e("kind");
		int generation = generation();
		if (kind == sizedKind && generation == sizedGeneration)
			return;
		sizedKind = kind;
		sizedGeneration = generation;
		this.func_213323_x_();
		ensureHitParts();
		// With parts, the radius becomes the largest horizontal model extent times the scale: x
		// from -3 to 2.5 and z from -4 to 5 at scale 1.5 give 7.5.
		double radius = this.func_213311_cf() / 2.0;
		if (reptilePartEntities != null) {
			// Widen the entity search radius to the model's largest horizontal extent.
			AxisAlignedBB model = AnimalModelGeometry.of(kind()).bounds;
			radius = Math.max(radius, Math.max(Math.max(Math.abs(model.field_72340_a), Math.abs(model.field_72336_d)),
					Math.max(Math.abs(model.field_72339_c), Math.abs(model.field_72334_f))) * visualScale());
		}
		this.field_70170_p.increaseMaxEntityRadius(radius);
	}

	@Override
	public AxisAlignedBB func_184177_bl() {
		AxisAlignedBB bounds = AnimalModelGeometry.toWorld(AnimalModelGeometry.of(kind()).bounds,
				func_213303_ch(), visualScale(), this.field_70177_z, this.visualPitch(), bank()).func_186662_g(2.0);
		if (waveAge(0.0F) >= 0.0 && waveAge(0.0F) < 20.0) {
			Vector3d center = waveCenter();
			bounds = bounds.func_111270_a(new AxisAlignedBB(center, center)
					.func_186662_g(17.0F * AnimalRules.impactScale(kind())));
		}
		return bounds;
	}
}
