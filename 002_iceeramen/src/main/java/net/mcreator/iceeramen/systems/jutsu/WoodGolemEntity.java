/*
 * Runs a large rideable summon whose shared state lives in one synced compound tag: owner id and
 * UUID, birth and action-start ticks, facing yaw, action name and a summoning flag. initialize
 * fills that tag, the mutators copy it, change it and set it back, and the getters read it, so
 * server and client agree. Each tick the server hands the body to WoodGolemSummons.tickBody, while
 * the client eases its display yaw toward the synced yaw. Both sides then rebuild the pose-driven
 * hitbox parts. The pose and local boxes are cached per world tick and partial, and the cache is
 * dropped whenever the tag changes.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.CreatureEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.pathfinding.Path;
import net.minecraft.scoreboard.Team;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class WoodGolemEntity extends CreatureEntity implements IEntityAdditionalSpawnData {
	/**
	 * Holds all golem state in one tag. Writers build a new tag and set it, which lets the data
	 * manager notice the change and send it.
	 */
	private static final DataParameter<CompoundNBT> STATE =
			EntityDataManager.func_187226_a(WoodGolemEntity.class, DataSerializers.field_192734_n);

	/**
	 * Sized to SageHitboxLayout.WOOD so that updateParts can pair bounds[i] with parts[i] one to
	 * one.
	 */
	private final WoodGolemPart[] parts = new WoodGolemPart[SageHitboxLayout.WOOD.length];
	float forwardInput, strafeInput, aimYaw;
	boolean wasMounted, sprintInput;
	final MandaControls controls = new MandaControls();
	/**
	 * Both sets are cleared on every action change, so each new action starts with no recorded
	 * hits.
	 */
	final Set<UUID> firstHits = new HashSet<>(), secondHits = new HashSet<>();
	long inputTick = -100L, targetScan, pathAt;
	MountedSummonControl.State restraint;
	int inputSequence = -1;
	LivingEntity target;
	Path followPath;
	/**
	 * A tick that no real world time matches, so the first pose call cannot be served from the
	 * cache.
	 */
	private long poseTick = Long.MIN_VALUE;
	private float posePartial;
	private AnimalPose.Sample cachedPose;
	private Map<String, AxisAlignedBB> cachedBoxes;
	private float previousYaw, displayYaw;

	public WoodGolemEntity(EntityType<? extends WoodGolemEntity> type, World world) {
		super(type, world);
		func_94061_f(true);
		func_110163_bv();
		field_70138_W = 1.25F;
		for (int i = 0; i < parts.length; i++)
			parts[i] = new WoodGolemPart(this);
		// Reserves parts.length + 1 consecutive ids and takes the first. If the counter held 40
		// and there are 10 parts, the golem gets 41 and the parts get 42 to 51 through the id
		// override below.
		func_145769_d(field_213331_b.getAndAdd(parts.length + 1) + 1);
	}

	public WoodGolemEntity(FMLPlayMessages.SpawnEntity message, World world) {
		this(AnimalEntities.WOOD_GOLEM, world);
	}

	@Override
	protected void func_70088_a() {
		super.func_70088_a();
		// Defaults to an empty tag, so before initialize runs action() reads "idle", ownerId reads
		// 0 and getOwnerUUID returns null.
		field_70180_af.func_187214_a(STATE, new CompoundNBT());
	}

	@Override
	public double func_233637_b_(Attribute attribute) {
		// Reports 1500 for this one attribute whatever its stored value, the same figure
		// initialize sets as health.
		return attribute == Attributes.field_233818_a_ ? 1500.0 : super.func_233637_b_(attribute);
	}

	/**
	 * Sets birth and start to the same game time, so the entrance countdown and the action age
	 * both begin at zero. The summoning flag keeps ready() false until finishSummoning clears it.
	 */
	void initialize(LivingEntity owner) {
		CompoundNBT s = new CompoundNBT();
		s.func_74768_a("owner", owner.func_145782_y());
		s.func_186854_a("ownerUuid", owner.func_110124_au());
		s.func_74772_a("birth", field_70170_p.func_82737_E());
		s.func_74772_a("start", field_70170_p.func_82737_E());
		s.func_74776_a("yaw", owner.field_70177_z);
		s.func_74778_a("action", "idle");
		s.func_74757_a("summoning", true);
		field_70180_af.func_187227_b(STATE, s);
		aimYaw = field_70177_z = owner.field_70177_z;
		func_70606_j(1500.0F);
	}

	public int ownerId() {
		return field_70180_af.func_187225_a(STATE).func_74762_e("owner");
	}

	public UUID getOwnerUUID() {
		return field_70180_af.func_187225_a(STATE).func_186855_b("ownerUuid")
				? field_70180_af.func_187225_a(STATE).func_186857_a("ownerUuid")
				: null;
	}

	public LivingEntity getOwner() {
		Entity e = field_70170_p.func_73045_a(ownerId());
		// Looks the owner up by numeric id, then requires a matching UUID, so an id now held by
		// another entity resolves to null.
		return e instanceof LivingEntity && e.func_110124_au().equals(getOwnerUUID()) ? (LivingEntity) e : null;
	}

	@Override
	public Team func_96124_cp() {
		LivingEntity owner = getOwner();
		// Adopts the owner's team while the owner resolves, and falls back to the default team
		// otherwise.
		return owner == null ? super.func_96124_cp() : owner.func_96124_cp();
	}

	public String action() {
		String value = field_70180_af.func_187225_a(STATE).func_74779_i("action");
		return value.isEmpty() ? "idle" : value;
	}

	public int actionAge() {
		return (int) (field_70170_p.func_82737_E() - field_70180_af.func_187225_a(STATE).func_74763_f("start"));
	}

	public boolean materializing() {
		return field_70180_af.func_187225_a(STATE).func_74767_n("summoning");
	}

	public boolean ready() {
		// Requires the golem to be alive, not removed and done materializing. Collision, damage,
		// riding and interaction all depend on this.
		return func_70089_S() && !field_70128_L && !materializing();
	}

	public boolean wrapping() {
		return action().equals("dragon_wrap");
	}

	void facing(float yaw) {
		field_70177_z = yaw;
		CompoundNBT s = field_70180_af.func_187225_a(STATE).func_74737_b();
		s.func_74776_a("yaw", yaw);
		field_70180_af.func_187227_b(STATE, s);
	}

	/**
	 * Restarts the action clock at the current game time and drops the cached pose, so the next
	 * sample starts at age 0.
	 */
	void action(String name) {
		CompoundNBT s = field_70180_af.func_187225_a(STATE).func_74737_b();
		s.func_74778_a("action", name);
		s.func_74772_a("start", field_70170_p.func_82737_E());
		field_70180_af.func_187227_b(STATE, s);
		cachedPose = null;
		firstHits.clear();
		secondHits.clear();
	}

	void syncRiderControls() {
		// Acts only when mounted status flips, so held inputs from before a mount or dismount
		// never carry over to the new state.
		if (wasMounted != mounted()) {
			controls.reset();
			strafeInput = 0F;
			forwardInput = 0F;
			sprintInput = false;
			wasMounted = mounted();
		}
	}

	/**
	 * Counts 20 ticks from birth while materializing. For example, with birth 100 and now 112 it
	 * returns 8; after tick 120 it is clamped to 0.
	 */
	public int npcEntranceRemaining() {
		return materializing() ? (int) Math.max(0L, 20L - (field_70170_p.func_82737_E()
				- field_70180_af.func_187225_a(STATE).func_74763_f("birth"))) : 0;
	}

	void restoreNpcEntrance(int remaining) {
		CompoundNBT s = field_70180_af.func_187225_a(STATE).func_74737_b();
		s.func_74757_a("summoning", remaining > 0);
		// Back-dates birth so that npcEntranceRemaining returns remaining. With now 500 and
		// remaining 5, birth becomes 485 and 20 − 15 = 5. A remaining of zero or less clears
		// summoning.
		s.func_74772_a("birth", field_70170_p.func_82737_E() - 20L + Math.max(0, remaining));
		field_70180_af.func_187227_b(STATE, s);
	}

	void finishSummoning() {
		// Runs once: after the 20-tick entrance it clears the flag, which stops later calls before
		// they reach the effect.
		if (!materializing() || field_70170_p.func_82737_E()
				- field_70180_af.func_187225_a(STATE).func_74763_f("birth") < 20L)
			return;
		CompoundNBT s = field_70180_af.func_187225_a(STATE).func_74737_b();
		s.func_74757_a("summoning", false);
		field_70180_af.func_187227_b(STATE, s);
		WoodGolemSummons.effect(this, false);
	}

	public AnimalPose.Sample pose(float partial) {
		// The cache key is the world tick plus the partial, and a new sample also invalidates the
		// box cache.
		if (cachedPose == null || poseTick != field_70170_p.func_82737_E() || posePartial != partial) {
			poseTick = field_70170_p.func_82737_E();
			posePartial = partial;
			cachedPose = WoodGolemRig.pose(action(), actionAge() + partial);
			cachedBoxes = null;
		}
		return cachedPose;
	}

	Map<String, AxisAlignedBB> localBoxes() {
		// Calls pose(0F) first because that call may null cachedBoxes when the key changed; only
		// then can the cached map be trusted.
		AnimalPose.Sample pose = pose(0F);
		return cachedBoxes != null ? cachedBoxes : (cachedBoxes = pose.cubeBounds());
	}

	@Override
	public void func_184206_a(DataParameter<?> key) {
		super.func_184206_a(key);
		if (STATE.equals(key))
			cachedPose = null;
	}

	public float renderYaw(float partial) {
		// The client interpolates between the last and current display yaw, while the server uses
		// the real yaw.
		return field_70170_p.field_72995_K
				? AnimalRules.interpolateAngle(previousYaw, displayYaw, partial)
				: field_70177_z;
	}

	public boolean ownerRiding(Entity passenger) {
		// Counts as owner-riding only when the golem is ready, the passenger has the owner's UUID,
		// and both sides of the mount link agree.
		return ready() && passenger != null
				&& passenger.func_110124_au().equals(getOwnerUUID())
				&& passenger.func_184187_bx() == this
				&& func_184188_bt().contains(passenger);
	}

	public boolean mounted() {
		// Only the first passenger is checked, so a non-owner in that slot means not mounted.
		return !func_184188_bt().isEmpty() && ownerRiding(func_184188_bt().get(0));
	}

	public static boolean isOwnerRiding(Entity rider) {
		return rider != null && rider.func_184187_bx() instanceof WoodGolemEntity golem
				&& golem.ownerRiding(rider);
	}

	@Override
	public Entity func_184179_bs() {
		// Steering goes to the rider only while the owner is riding; otherwise no entity controls
		// the golem.
		return mounted() ? func_184188_bt().get(0) : null;
	}

	@Override
	public boolean func_184186_bw() {
		return false;
	}

	@Override
	protected boolean func_184219_q(Entity passenger) {
		// The server refuses players here, and they are seated through the interaction below
		// instead. The client accepts any passenger type and skips the eligibility check. Both
		// sides require readiness, an empty seat and the owner's UUID.
		return (!(passenger instanceof PlayerEntity) || field_70170_p.field_72995_K) && ready()
				&& func_184188_bt().isEmpty()
				&& passenger.func_110124_au().equals(getOwnerUUID())
				&& (field_70170_p.field_72995_K || passenger instanceof LivingEntity living
						&& WoodGolemSummons.eligible(living));
	}

	@Override
	protected ActionResultType func_230254_b_(PlayerEntity player, Hand hand) {
		// Non-owners, and a golem that is not ready, pass the click on. The owner gets SUCCESS on
		// both sides even when the mount conditions fail.
		if (!ready() || !player.func_110124_au().equals(getOwnerUUID()))
			return ActionResultType.PASS;
		if (!field_70170_p.field_72995_K && player instanceof ServerPlayerEntity serverPlayer
				&& WoodGolemSummons.eligible(serverPlayer)
				&& !player.func_184218_aH() && func_184188_bt().isEmpty()
				&& !NarakaPathJutsu.isOccupant(player)) {
			// Clears controls and aligns aim with the player before seating. syncRiderControls
			// then runs after the mount so wasMounted records the new status.
			controls.reset();
			aimYaw = player.field_70177_z;
			player.func_184205_a(this, true);
			syncRiderControls();
		}
		return ActionResultType.SUCCESS;
	}

	@Override
	public void func_184232_k(Entity passenger) {
		if (!func_184188_bt().contains(passenger))
			return;
		// Places the rider so its pelvis, RIDER_PELVIS_HEIGHT above its position, sits on the
		// animated anchor. Fall distance is cleared each update.
		Vector3d seat = WoodGolemRig.anchor(pose(0F), "player_anchor", func_213303_ch(), field_70177_z);
		passenger.func_70107_b(seat.field_72450_a,
				seat.field_72448_b - WoodGolemRig.RIDER_PELVIS_HEIGHT,
				seat.field_72449_c);
		passenger.field_70143_R = 0F;
	}

	@Override
	public Vector3d func_230268_c_(LivingEntity passenger) {
		return WoodGolemSummons.dismount(this, passenger);
	}

	@Override
	public boolean canBeRiddenInWater(Entity rider) {
		return true;
	}

	/**
	 * Left empty so the standard travel logic never moves the golem; motion goes through integrate
	 * instead.
	 */
	@Override
	public void func_213352_e(Vector3d input) {
	}

	void integrate(Vector3d horizontal) {
		horizontal = NpcSageSummonOwner.constrainMotion(this, horizontal);
		// Applies 0.08 of gravity per call, with downward speed capped at 0.6.
		double y = Math.max(-0.6, func_213322_ci().field_72448_b - .08);
		Vector3d velocity = SummonWaterSupport.motion(this,
				new Vector3d(horizontal.field_72450_a, y, horizontal.field_72449_c));
		y = velocity.field_72448_b;
		// Splits the move into steps no longer than 0.35. A velocity of length 0.8 gives
		// ceil(2.29) = 3 steps of about 0.267. The loop stops before any step whose box
		// SageSummonMovement.loaded rejects.
		int steps = Math.max(1, (int) Math.ceil(velocity.func_72433_c() / .35));
		Vector3d step = velocity.func_186678_a(1D / steps);
		boolean vertical = false;
		for (int i = 0; i < steps; i++) {
			if (!SageSummonMovement.loaded(this, func_174813_aQ().func_216361_a(step)))
				break;
			func_213315_a(MoverType.SELF, step);
			vertical |= field_70124_G;
		}
		// Horizontal velocity is always zeroed. Vertical velocity is zeroed after any vertical
		// collision and otherwise keeps 98%.
		func_213293_j(0D, vertical ? 0D : y * .98D, 0D);
		if (func_233570_aj_())
			field_70143_R = 0F;
	}

	@Override
	public void func_70071_h_() {
		// Captured before the tick so that renderYaw can interpolate between the last and the new
		// display yaw.
		previousYaw = displayYaw;
		super.func_70071_h_();
		if (!field_70170_p.field_72995_K)
			WoodGolemSummons.tickBody(this);
		else
			displayYaw = AnimalRules.interpolateAngle(displayYaw,
					field_70180_af.func_187225_a(STATE).func_74760_g("yaw"), .65F);
		field_70761_aq = field_70759_as = field_70177_z;
		updateParts();
	}

	private void updateParts() {
		// Maps each layout entry's pose points to world space with renderYaw(1F), which on the
		// client is the eased display yaw.
		AxisAlignedBB[] bounds = SageHitboxLayout.bounds(pose(0F), SageHitboxLayout.WOOD,
				point -> WoodGolemRig.point(point, func_213303_ch(), renderYaw(1F)));
		for (int i = 0; i < parts.length; i++)
			parts[i].bounds(bounds[i]);
	}

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		// Refuses damage on the client, before the golem is ready, or when
		// WoodGolemSummons.canDamage rejects the source. afterHit runs even when the reduced hit
		// is then refused.
		if (!ready() || field_70170_p.field_72995_K || !WoodGolemSummons.canDamage(this, source))
			return false;
		if (!NpcSageSummonOwner.acceptHit(this, source, amount))
			return false;
		boolean accepted = super.func_70097_a(source, SageSummonRules.reduceIncomingDamage(this, amount));
		NpcSageSummonOwner.afterHit(this);
		return accepted;
	}

	@Override
	public void func_70645_a(DamageSource source) {
		// Ends the summon in place of the inherited death handling.
		WoodGolemSummons.end(this);
	}

	@Override
	public boolean func_70067_L() {
		return ready();
	}

	@Override
	public boolean func_70104_M() {
		return false;
	}

	/**
	 * The golem ignores entity pushes and knockback, so outside forces never displace it and only
	 * integrate moves it.
	 */
	@Override
	protected void func_82167_n(Entity entity) {
	}

	@Override
	public void func_70108_f(Entity entity) {
	}

	@Override
	public void func_233627_a_(float strength, double x, double z) {
	}

	@Override
	public boolean func_213397_c(double distance) {
		return false;
	}

	@Override
	public boolean func_184198_c(CompoundNBT state) {
		return false;
	}

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return parts;
	}

	@OnlyIn(Dist.CLIENT)
	@Override
	public boolean func_70112_a(double distance) {
		return SageSummonMovement.inRenderRange(this, distance);
	}

	@Override
	public AxisAlignedBB func_184177_bl() {
		AxisAlignedBB box = func_174813_aQ();
		if (parts != null)
			for (WoodGolemPart part : parts)
				if (part != null)
					box = box.func_111270_a(part.func_174813_aQ());
		for (AxisAlignedBB local : localBoxes().values())
			box = box.func_111270_a(WoodGolemRig.worldBounds(local, func_213303_ch(), renderYaw(1F)));
		return box;
	}

	@Override
	public void func_145769_d(int id) {
		super.func_145769_d(id);
		// parts is still null if this runs while the superclass constructor is executing.
		if (parts == null)
			return;
		for (int i = 0; i < parts.length; i++)
			if (parts[i] != null)
				parts[i].func_145769_d(id + i + 1);
	}

	@Override
	public IPacket<?> func_213297_N() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public void writeSpawnData(PacketBuffer buffer) {
		buffer.func_150786_a(field_70180_af.func_187225_a(STATE));
	}

	@Override
	public void readSpawnData(PacketBuffer buffer) {
		// Decodes the tag and rejects leftover bytes. It then refuses a tag with no owner UUID or
		// with an action the model has no clip for.
		CompoundNBT state = buffer.func_150793_b();
		StrictPacketValidator.requireNoTrailingBytes(buffer, "WoodGolem spawn");
		if (state == null || !state.func_186855_b("ownerUuid")
				|| !WoodGolemRig.MODEL.clips().contains(state.func_74779_i("action")))
			throw new IllegalArgumentException("Invalid WoodGolem spawn state");
		field_70180_af.func_187227_b(STATE, state);
		// Seeds both yaws from the tag so the first frames do not sweep from zero, and builds the
		// parts right away.
		previousYaw = displayYaw = state.func_74760_g("yaw");
		updateParts();
	}

	/**
	 * The parts collide only once positioned and while the parent is ready. They forward damage
	 * and clicks to the parent and treat the parent as themselves.
	 */
	private static final class WoodGolemPart extends SummonPartEntity<WoodGolemEntity> {
		WoodGolemPart(WoodGolemEntity parent) {
			super(parent);
		}

		@Override
		protected void func_70088_a() {
		}

		@Override
		protected void func_70037_a(CompoundNBT state) {
		}

		@Override
		protected void func_213281_b(CompoundNBT state) {
		}

		@Override
		public boolean func_70067_L() {
			return positioned() && getParent().ready();
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		public void func_70108_f(Entity entity) {
		}

		@Override
		public boolean func_70028_i(Entity entity) {
			return entity == this || entity == getParent();
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			return func_70067_L() && getParent().func_70097_a(source, amount);
		}

		@Override
		public ActionResultType func_184230_a(PlayerEntity player, Hand hand) {
			return func_70067_L() ? getParent().func_184230_a(player, hand) : ActionResultType.PASS;
		}
	}
}
