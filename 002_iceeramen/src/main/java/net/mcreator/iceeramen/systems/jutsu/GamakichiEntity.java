/*
 * Runs a large rideable summoned toad whose owner, current action, action start tick, birth tick
 * and summoning flag all live in one synced NBT compound. That compound is always replaced with an
 * edited copy, never changed in place, so that each change is sent to clients. On the server, each
 * tick hands behaviour to GamakichiSummons.tickBody, and movement comes only from integrate
 * because the normal travel method is empty. A pose is sampled from GamakichiRig using the current
 * action and its age, and is cached per tick. That pose places the rider seat and the six part
 * hitboxes. The parts take consecutive entity ids after the body and pass hits and interactions to
 * it.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Arrays;
import java.util.UUID;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.CreatureEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.pathfinding.Path;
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

public final class GamakichiEntity extends CreatureEntity implements IEntityAdditionalSpawnData {
	/**
	 * Every owner, action and timing value is read from this one compound, so setters must copy
	 * it, edit the copy and set it back for watchers to see the change.
	 */
	private static final DataParameter<CompoundNBT> STATE =
			EntityDataManager.func_187226_a(GamakichiEntity.class, DataSerializers.field_192734_n);
	/**
	 * Part i always receives bounds[i] from updateParts, so the hitbox layout must yield at least
	 * six boxes.
	 */
	private final GamakichiPart[] parts = new GamakichiPart[6];
	float forwardInput;
	float strafeInput;
	float aimYaw;
	boolean attackHeld;
	boolean queuedAttack;
	boolean arcBlocked;
	long inputTick = -100L;
	long targetScan;
	long pathAt;
	MountedSummonControl.State restraint;
	int inputSequence = -1;
	LivingEntity target;
	Path followPath;
	Vector3d pathDestination;
	Vector3d hopWaypoint;
	private long poseTick = Long.MIN_VALUE;
	private float posePartial;
	private AnimalPose.Sample cachedPose;

	public GamakichiEntity(EntityType<? extends GamakichiEntity> type, World world) {
		super(type, world);
		// Vanilla AI is switched off and the body is kept from despawning; all motion comes from
		// integrate and tickBody instead. A step height of 1.25 lets it walk up full blocks.
		func_94061_f(true);
		func_110163_bv();
		field_70138_W = 1.25F;
		for (int i = 0; i < this.parts.length; i++)
			this.parts[i] = new GamakichiPart(this);
		// Reserve a consecutive id block so each part gets the id after the body
		func_145769_d(field_213331_b.getAndAdd(this.parts.length + 1) + 1);
	}

	public GamakichiEntity(FMLPlayMessages.SpawnEntity message, World world) {
		this(AnimalEntities.GAMAKICHI, world);
	}

	@Override
	protected void func_70088_a() {
		super.func_70088_a();
		this.field_70180_af.func_187214_a(STATE, new CompoundNBT());
	}

	/**
	 * Must run once right after construction. It sets birth and start to the current tick with
	 * action idle and summoning true, and aims the body where the owner faces.
	 */
	void initialize(LivingEntity owner) {
		CompoundNBT state = new CompoundNBT();
		state.func_74768_a("owner", owner.func_145782_y());
		state.func_186854_a("ownerUuid", owner.func_110124_au());
		state.func_74772_a("birth", this.field_70170_p.func_82737_E());
		state.func_74772_a("start", this.field_70170_p.func_82737_E());
		state.func_74778_a("action", "idle");
		state.func_74757_a("summoning", true);
		this.field_70180_af.func_187227_b(STATE, state);
		this.aimYaw = this.field_70177_z = owner.field_70177_z;
		func_70606_j(1000);
	}

	public int ownerId() {
		return this.field_70180_af.func_187225_a(STATE).func_74762_e("owner");
	}

	public UUID getOwnerUUID() {
		return this.field_70180_af.func_187225_a(STATE).func_186855_b("ownerUuid")
				? this.field_70180_af.func_187225_a(STATE).func_186857_a("ownerUuid") : null;
	}

	/**
	 * Entity ids can be reused, so the entity found by numeric id must also match the stored UUID;
	 * otherwise the result is null.
	 */
	public LivingEntity getOwner() {
		Entity e = this.field_70170_p.func_73045_a(ownerId());
		return e instanceof LivingEntity && e.func_110124_au().equals(getOwnerUUID()) ? (LivingEntity) e : null;
	}

	public String action() {
		String value = this.field_70180_af.func_187225_a(STATE).func_74779_i("action");
		// A missing or empty action key reads as idle.
		return value.isEmpty() ? "idle" : value;
	}

	/**
	 * Counts ticks since the last action change, because action(name) resets start to the current
	 * tick.
	 */
	public int actionAge() {
		return (int) (this.field_70170_p.func_82737_E() - this.field_70180_af.func_187225_a(STATE).func_74763_f("start"));
	}

	public boolean materializing() {
		return this.field_70180_af.func_187225_a(STATE).func_74767_n("summoning");
	}

	public boolean ready() {
		return func_70089_S() && !this.field_70128_L && !materializing();
	}

	/**
	 * Clearing cachedPose forces a fresh sample at age 0. Resetting arcBlocked lets a new hop rise
	 * again after an earlier one hit a ceiling.
	 */
	void action(String name) {
		CompoundNBT state = this.field_70180_af.func_187225_a(STATE).func_74737_b();
		state.func_74778_a("action", name);
		state.func_74772_a("start", this.field_70170_p.func_82737_E());
		this.field_70180_af.func_187227_b(STATE, state);
		this.cachedPose = null;
		this.arcBlocked = false;
	}

	/**
	 * Ticks left in the 20-tick entrance: with birth at 100 and the time now 112, this returns 8.
	 * It returns 0 once summoning is cleared or the window has passed.
	 */
	public int npcEntranceRemaining() {
		return materializing()
				? (int) Math.max(0L, 20L - (this.field_70170_p.func_82737_E() - this.field_70180_af.func_187225_a(STATE).func_74763_f("birth")))
				: 0;
	}

	/**
	 * Inverse of npcEntranceRemaining: with remaining 8 at time 500, birth becomes 488, so the
	 * getter again yields 8. A zero or negative value clears summoning.
	 */
	void restoreNpcEntrance(int remaining) {
		CompoundNBT state = this.field_70180_af.func_187225_a(STATE).func_74737_b();
		state.func_74757_a("summoning", remaining > 0);
		state.func_74772_a("birth", this.field_70170_p.func_82737_E() - 20L + Math.max(0, remaining));
		this.field_70180_af.func_187227_b(STATE, state);
	}

	/**
	 * Stays a no-op until 20 ticks after birth. The summon effect plays once, because later calls
	 * see materializing false and return early.
	 */
	void finishSummoning() {
		if (!materializing() || this.field_70170_p.func_82737_E() - this.field_70180_af.func_187225_a(STATE).func_74763_f("birth") < 20)
			return;
		CompoundNBT state = this.field_70180_af.func_187225_a(STATE).func_74737_b();
		state.func_74757_a("summoning", false);
		this.field_70180_af.func_187227_b(STATE, state);
		GamakichiSummons.effect(this, false);
	}

	/**
	 * The cache is keyed on world tick and partial tick. The server and seat code pass 0, while
	 * rendering passes its own partial tick.
	 */
	public AnimalPose.Sample pose(float partial) {
		if (this.cachedPose == null || this.poseTick != this.field_70170_p.func_82737_E()
				|| this.posePartial != partial) {
			this.poseTick = this.field_70170_p.func_82737_E();
			this.posePartial = partial;
			this.cachedPose = GamakichiRig.pose(action(), actionAge() + partial);
		}
		return this.cachedPose;
	}

	/**
	 * Runs when synced data arrives, so a client resamples the pose as soon as a new action or
	 * start tick comes in.
	 */
	@Override
	public void func_184206_a(DataParameter<?> key) {
		super.func_184206_a(key);
		if (STATE.equals(key))
			this.cachedPose = null;
	}

	public float renderYaw(float partial) {
		return AnimalRules.interpolateAngle(this.field_70126_B, this.field_70177_z, partial);
	}

	/**
	 * Checks both directions of the link (the passenger rides this body and is in its passenger
	 * list) as well as owner UUID and readiness.
	 */
	public boolean ownerRiding(Entity passenger) {
		return ready() && passenger != null && passenger.func_110124_au().equals(getOwnerUUID()) && passenger.func_184187_bx() == this
				&& func_184188_bt().contains(passenger);
	}

	public boolean mounted() {
		return !func_184188_bt().isEmpty() && ownerRiding(func_184188_bt().get(0));
	}

	@Override
	public Entity func_184179_bs() {
		return mounted() ? func_184188_bt().get(0) : null;
	}

	/**
	 * Passenger steering is disabled; rider input reaches the body through fields such as
	 * forwardInput instead.
	 */
	@Override
	public boolean func_184186_bw() {
		return false;
	}

	/**
	 * On the server a player is never accepted here, so players mount only through the interaction
	 * path, which starts riding with force set. Server-side non-players must also pass
	 * GamakichiSummons.eligible, while the client accepts any owner once ready and empty.
	 */
	@Override
	protected boolean func_184219_q(Entity passenger) {
		return (!(passenger instanceof PlayerEntity) || this.field_70170_p.field_72995_K) && ready() && func_184188_bt().isEmpty()
				&& passenger.func_110124_au().equals(getOwnerUUID()) && (this.field_70170_p.field_72995_K
				|| passenger instanceof LivingEntity && GamakichiSummons.eligible((LivingEntity) passenger));
	}

	/**
	 * Returns SUCCESS to the owner on both sides even when mounting is refused. The mount itself
	 * happens only on the server, for an eligible owner who is not already riding, not a Naraka
	 * occupant, and only when no one is on board.
	 */
	@Override
	protected ActionResultType func_230254_b_(PlayerEntity player, Hand hand) {
		if (!ready() || !player.func_110124_au().equals(getOwnerUUID()))
			return ActionResultType.PASS;
		if (!this.field_70170_p.field_72995_K && player instanceof ServerPlayerEntity
				&& GamakichiSummons.eligible((ServerPlayerEntity) player) && !player.func_184218_aH() && func_184188_bt().isEmpty()
				&& !NarakaPathJutsu.isOccupant(player)) {
			// Seeds the aim with the player's facing so the body does not snap to an old heading
			// on mounting.
			this.aimYaw = player.field_70177_z;
			player.func_184205_a(this, true);
		}
		return ActionResultType.SUCCESS;
	}

	@Override
	public void func_184232_k(Entity passenger) {
		if (!func_184188_bt().contains(passenger))
			return;
		// The seat follows the animated anchor at partial 0. The rider is lowered by
		// RIDER_PELVIS_HEIGHT, and fall distance is cleared so riding never builds up fall damage.
		Vector3d seat = GamakichiRig.anchor(pose(0.0F), "player_anchor", func_213303_ch(), this.field_70177_z);
		passenger.func_70107_b(seat.field_72450_a, seat.field_72448_b - GamakichiRig.RIDER_PELVIS_HEIGHT, seat.field_72449_c);
		passenger.field_70143_R = 0.0F;
	}

	@Override
	public Vector3d func_230268_c_(LivingEntity passenger) {
		return GamakichiSummons.dismount(this, passenger);
	}

	@Override
	public boolean canBeRiddenInWater(Entity rider) {
		return true;
	}

	@Override
	public void func_213352_e(Vector3d input) {}

	/**
	 * Applies 0.08 gravity, except during hop ages 4 to 13 while the arc is unblocked. In that
	 * span the vertical speed is the rise difference between consecutive ticks; for the extra lift
	 * alone, age 8 gives 2.5 minus 2.261, about 0.239.
	 */
	void integrate(Vector3d horizontal) {
		horizontal = NpcSageSummonOwner.constrainMotion(this, horizontal);
		int age = actionAge();
		double y = func_213322_ci().field_72448_b - 0.08;
		if (action().equals("hop") && !this.arcBlocked && age >= 4 && age < 14)
			y = GamakichiRig.rise(age + 1) - GamakichiRig.rise(age);
		Vector3d velocity = SummonWaterSupport.motion(this, new Vector3d(horizontal.field_72450_a, y, horizontal.field_72449_c));
		y = velocity.field_72448_b;
		// Splits the move into steps of at most 0.4 blocks. A velocity of length 1.0 gives
		// ceil(2.5) = 3 steps of about 0.333 each.
		int steps = Math.max(1, (int) Math.ceil(velocity.func_72433_c() / 0.4));
		Vector3d step = velocity.func_186678_a(1.0 / steps);
		boolean verticalCollision = false;
		for (int i = 0; i < steps; i++) {
			AxisAlignedBB next = func_174813_aQ().func_216361_a(step);
			// Stops at the first step that leaves loaded chunks or crosses the world border, so
			// the body never moves into either.
			if (!AnimalPathSummons.loaded(this.field_70170_p, next)
					|| !this.field_70170_p.func_175723_af().func_177743_a(next))
				break;
			func_213315_a(MoverType.SELF, step);
			verticalCollision |= this.field_70124_G;
			// Striking something while rising marks the arc as blocked, so the rest of that hop
			// falls under gravity.
			if (this.field_70124_G && y > 0.0)
				this.arcBlocked = true;
		}
		// Only vertical speed carries over: it is zeroed after any vertical collision, otherwise
		// damped by 0.98. Horizontal motion must be supplied again on every call.
		func_213293_j(0.0, verticalCollision ? 0.0 : y * 0.98, 0.0);
		if (func_233570_aj_())
			this.field_70143_R = 0.0F;
	}

	@Override
	public void func_70071_h_() {
		super.func_70071_h_();
		if (!this.field_70170_p.field_72995_K)
			GamakichiSummons.tickBody(this);
		// Body and head yaw are pinned to the main yaw, so the model and the parts never drift
		// from the facing used by the hitboxes.
		this.field_70761_aq = this.field_70759_as = this.field_70177_z;
		updateParts();
	}

	private void updateParts() {
		// Each pose point is mapped through the model scale, floor offset and yaw into world
		// space, and the centre of the result is used.
		AxisAlignedBB[] bounds = SageHitboxLayout.bounds(pose(0.0F), SageHitboxLayout.TOAD,
				p -> GamakichiRig.worldBounds(new AxisAlignedBB(p, p), func_213303_ch(), this.field_70177_z).func_189972_c());
		for (int i = 0; i < this.parts.length; i++)
			this.parts[i].bounds(bounds[i]);
	}

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		// Rejects damage on the client, while materializing, or when GamakichiSummons.canDamage
		// refuses. Accepted damage is reduced before vanilla handling, and afterHit runs whether
		// or not vanilla accepted it.
		if (!ready() || this.field_70170_p.field_72995_K || !GamakichiSummons.canDamage(this, source))
			return false;
		if (!NpcSageSummonOwner.acceptHit(this, source, amount))
			return false;
		boolean accepted = super.func_70097_a(source, SageSummonRules.reduceIncomingDamage(this, amount));
		NpcSageSummonOwner.afterHit(this);
		return accepted;
	}

	/**
	 * Skips vanilla death handling entirely and hands cleanup to GamakichiSummons.end.
	 */
	@Override
	public void func_70645_a(DamageSource source) {
		GamakichiSummons.end(this);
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
	 * Knockback is ignored, so only integrate moves the body.
	 */
	@Override
	public void func_233627_a_(float strength, double x, double z) {}

	@Override
	public boolean func_213397_c(double distance) {
		return false;
	}

	/**
	 * Returning false keeps the body out of saved data.
	 */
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
		return this.parts;
	}

	@Override
	@OnlyIn(Dist.CLIENT)
	public boolean func_70112_a(double distance) {
		return SageSummonMovement.inRenderRange(this, distance);
	}

	@Override
	public AxisAlignedBB func_184177_bl() {
		AxisAlignedBB box = func_174813_aQ();
		if (this.parts != null)
			for (GamakichiPart part : this.parts)
				if (part != null)
					box = box.func_111270_a(part.func_174813_aQ());
		return box;
	}

	@Override
	public void func_145769_d(int id) {
		// Keeps each part id at body id plus its index plus 1. The null checks cover calls made
		// before the array is assigned.
		super.func_145769_d(id);
		if (this.parts != null)
			for (int i = 0; i < this.parts.length; i++)
				if (this.parts[i] != null)
					this.parts[i].func_145769_d(id + i + 1);
	}

	@Override
	public IPacket<?> func_213297_N() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public void writeSpawnData(PacketBuffer buffer) {
		buffer.func_150786_a(this.field_70180_af.func_187225_a(STATE));
	}

	@Override
	public void readSpawnData(PacketBuffer buffer) {
		// Rejects trailing bytes, a missing owner UUID, or an action outside idle, hop and hit; an
		// empty action is rejected here even though action() would treat it as idle.
		CompoundNBT state = buffer.func_150793_b();
		StrictPacketValidator.requireNoTrailingBytes(buffer, "Gamakichi spawn");
		if (state == null || !state.func_186855_b("ownerUuid")
				|| !Arrays.asList("idle", "hop", "hit").contains(state.func_74779_i("action")))
			throw new IllegalArgumentException("Invalid Gamakichi spawn state");
		this.field_70180_af.func_187227_b(STATE, state);
		updateParts();
	}

	/**
	 * Parts hold no data and save nothing. They can be hit only once positioned and while the
	 * parent is ready, count as the same entity as the parent, and pass damage and interaction to
	 * it.
	 */
	private static final class GamakichiPart extends SummonPartEntity<GamakichiEntity> {
		GamakichiPart(GamakichiEntity parent) {
			super(parent);
		}

		@Override
		protected void func_70088_a() {}

		@Override
		protected void func_70037_a(CompoundNBT state) {}

		@Override
		protected void func_213281_b(CompoundNBT state) {}

		@Override
		public boolean func_70067_L() {
			return positioned() && getParent().ready();
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		public void func_70108_f(Entity entity) {}

		@Override
		public boolean func_70028_i(Entity source) {
			return source == this || source == getParent();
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
