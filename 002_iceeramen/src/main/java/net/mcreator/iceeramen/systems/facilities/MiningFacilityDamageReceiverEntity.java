/*
 * Keeps a stationary entity bound to one mining facility: its id, root block, resource and
 * horizontal facing. While bound, it sits at the root block's centre with the box from
 * MiningFacilityFootprint.damageBounds. Hits passed to func_70097_a go to
 * MiningFacilityDamageService and are never applied to the entity. The binding is saved under four
 * NBT keys and sent through a versioned spawn payload, and both readers fall back to defaults
 * before snapping to the root. On the server, when field_70173_aa is a multiple of 20, it refits
 * its box and removes itself if MiningFacilityService.isValidReceiver rejects it.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.potion.EffectInstance;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.NetworkHooks;

public final class MiningFacilityDamageReceiverEntity extends MobEntity implements IEntityAdditionalSpawnData {

	private static final int SPAWN_DATA_VERSION = 1;

	/**
	 * Computed once at class initialisation and passed to the world on every snapToRoot call.
	 */
	static final double REQUIRED_ENTITY_QUERY_RADIUS = MiningFacilityFootprint.requiredEntityQueryRadius();

	private UUID facilityId;
	/**
	 * Stays BlockPos.field_177992_a until bind, NBT or spawn data supplies a root; isAtRoot and
	 * snapToRoot read it even while unbound.
	 */
	private BlockPos rootPos = BlockPos.field_177992_a;
	/**
	 * Null means unbound or unreadable, and ensureAuthoredBounds then leaves the box untouched.
	 */
	private MiningFacilityResource resource;
	/**
	 * Only horizontal directions are stored; each reader falls back to NORTH otherwise.
	 */
	private Direction facing = Direction.NORTH;

	public MiningFacilityDamageReceiverEntity(EntityType<? extends MiningFacilityDamageReceiverEntity> type, World world) {
		super(type, world);

		// The same six settings are re-applied in func_70037_a, and the first two are re-asserted
		// on every func_70071_h_ call.
		field_70145_X = true;
		field_70156_m = false;
		func_189654_d(true);
		func_94061_f(true);
		func_82142_c(true);
		func_174810_b(true);
		field_70728_aV = 0;
	}

	@Override
	protected void func_184651_r() {
		// Stationary; deliberately has no pathing or attack goals.
	}

	public void bind(UUID facilityId, BlockPos rootPos, MiningFacilityResource resource, Direction facing) {
		// Any null part, or a facing whose axis fails func_176722_c, is rejected.
		if (facilityId == null || rootPos == null || resource == null || facing == null || !facing.func_176740_k().func_176722_c()) {
			throw new IllegalArgumentException("Facility damage receiver requires an id, root, theme, and facing.");
		}
		// A repeat bind with identical values returns here, so snapToRoot is not rerun.
		if (isBoundTo(facilityId, rootPos, resource, facing)) {
			return;
		}
		this.facilityId = facilityId;
		this.rootPos = rootPos.func_185334_h();
		this.resource = resource;
		this.facing = facing;
		snapToRoot();
	}

	boolean isBoundTo(UUID facilityId, BlockPos rootPos, MiningFacilityResource resource, Direction facing) {
		// Resource and facing compare by identity, which suits enum constants; a null argument
		// always yields false.
		return facilityId != null && facilityId.equals(this.facilityId)
				&& rootPos != null && rootPos.equals(this.rootPos)
				&& resource != null && resource == this.resource
				&& facing != null && facing == this.facing;
	}

	@Nullable
	public UUID getFacilityId() {
		return facilityId;
	}

	public BlockPos getRootPos() {
		return rootPos;
	}

	@Override
	public void func_70071_h_() {
		// Each call undoes drift: the flags are re-asserted, non-zero motion is cleared, the
		// entity is moved back to the root, func_110143_aJ is restored to func_110138_aP, and
		// func_70066_B runs when func_70027_ad is true.
		if (!field_70145_X) {
			field_70145_X = true;
		}
		if (field_70156_m) {
			field_70156_m = false;
		}
		super.func_70071_h_();

		if (func_213322_ci().func_189985_c() > 0.0D) {
			func_213293_j(0.0D, 0.0D, 0.0D);
		}
		if (!isAtRoot()) {
			snapToRoot();
		}
		if (func_110143_aJ() != func_110138_aP()) {
			func_70606_j(func_110138_aP());
		}
		if (func_70027_ad()) {
			func_70066_B();
		}
		// Runs only on the server and only when field_70173_aa is a multiple of 20, e.g. at 0, 20
		// or 40.
		if (!field_70170_p.field_72995_K && field_70173_aa % 20 == 0) {
			ensureAuthoredBounds();
			if (!MiningFacilityService.isValidReceiver((ServerWorld) field_70170_p, this)) {
				func_70106_y();
			}
		}
	}

	private boolean isAtRoot() {
		// Exact double comparison against the block centre on x and z and the block bottom on y;
		// root (10, 64, -3) expects (10.5, 64.0, -2.5).
		return func_226277_ct_() == rootPos.func_177958_n() + 0.5D
				&& func_226278_cu_() == rootPos.func_177956_o()
				&& func_226281_cx_() == rootPos.func_177952_p() + 0.5D;
	}

	private void snapToRoot() {
		// Moves to the block centre first, then refits the box, widens the query radius and zeroes
		// field_70177_z and field_70125_A.
		func_70107_b(rootPos.func_177958_n() + 0.5D, rootPos.func_177956_o(), rootPos.func_177952_p() + 0.5D);
		ensureAuthoredBounds();
		// Entity selection queries are bounded by the world's maximum entity radius;
		// widen it so queries can reach the whole footprint.
		field_70170_p.increaseMaxEntityRadius(REQUIRED_ENTITY_QUERY_RADIUS);
		field_70177_z = 0.0F;
		field_70125_A = 0.0F;
	}

	private void ensureAuthoredBounds() {
		if (resource == null) {
			return;
		}
		AxisAlignedBB expected = MiningFacilityFootprint.damageBounds(resource, rootPos, facing);
		// The box is replaced only when any of its six coordinates differs from the footprint, so
		// repeat calls with an unchanged binding change nothing.
		if (!sameBounds(func_174813_aQ(), expected)) {
			func_174826_a(expected);
		}
	}

	private static boolean sameBounds(AxisAlignedBB left, AxisAlignedBB right) {
		return left != null && right != null
				&& left.field_72340_a == right.field_72340_a
				&& left.field_72338_b == right.field_72338_b
				&& left.field_72339_c == right.field_72339_c
				&& left.field_72336_d == right.field_72336_d
				&& left.field_72337_e == right.field_72337_e
				&& left.field_72334_f == right.field_72334_f;
	}

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		// Client-side calls, non-positive amounts and unbound receivers are ignored. Every path
		// returns false and super is never called, so the service alone decides the outcome.
		if (field_70170_p.field_72995_K || amount <= 0.0F || facilityId == null) {
			return false;
		}
		MiningFacilityDamageService.handleDamage((ServerWorld) field_70170_p, this, source, amount);
		func_70606_j(func_110138_aP());
		return false;
	}

	@Override
	public boolean func_70104_M() {
		return false;
	}

	/**
	 * These empty overrides, and those of func_85033_bc and func_184231_a, drop the base behaviour
	 * entirely.
	 */
	@Override
	public void func_70108_f(Entity entity) {
	}

	@Override
	protected void func_85033_bc() {
	}

	@Override
	public boolean func_70067_L() {
		return true;
	}

	@Override
	public boolean func_213397_c(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public boolean func_180427_aV() {
		return false;
	}

	@Override
	public boolean func_70648_aU() {
		return true;
	}

	@Override
	public boolean func_96092_aw() {
		return false;
	}

	@Override
	protected void func_184231_a(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	@Override
	public void func_213281_b(CompoundNBT nbt) {
		super.func_213281_b(nbt);
		// FacilityId and Resource are written only when set; RootPos is stored as a packed long
		// and Facing by its func_176742_j name.
		if (facilityId != null) {
			nbt.func_186854_a("FacilityId", facilityId);
		}
		nbt.func_74772_a("RootPos", rootPos.func_218275_a());
		if (resource != null) {
			nbt.func_74778_a("Resource", resource.getSerializedName());
		}
		nbt.func_74778_a("Facing", facing.func_176742_j());
	}

	@Override
	public void func_70037_a(CompoundNBT nbt) {
		super.func_70037_a(nbt);
		// Each key is type-checked (4 for long, 8 for string), so a missing or mistyped key gives
		// null, the origin or NORTH instead of an error.
		facilityId = nbt.func_186855_b("FacilityId") ? nbt.func_186857_a("FacilityId") : null;
		rootPos = nbt.func_150297_b("RootPos", 4) ? BlockPos.func_218283_e(nbt.func_74763_f("RootPos")) : BlockPos.field_177992_a;
		try {
			// An unknown resource name leaves the receiver unbound rather than failing the load.
			resource = nbt.func_150297_b("Resource", 8) ? MiningFacilityResource.fromSerializedName(nbt.func_74779_i("Resource")) : null;
		} catch (IllegalArgumentException ignored) {
			resource = null;
		}
		Direction decodedFacing = nbt.func_150297_b("Facing", 8) ? Direction.func_176739_a(nbt.func_74779_i("Facing")) : null;
		facing = decodedFacing != null && decodedFacing.func_176740_k().func_176722_c() ? decodedFacing : Direction.NORTH;
		field_70145_X = true;
		field_70156_m = false;
		func_189654_d(true);
		func_94061_f(true);
		func_82142_c(true);
		func_174810_b(true);
		// Snapping after the read replaces the stored position with the root and refits the
		// footprint box.
		snapToRoot();
	}

	@Override
	public boolean func_70687_e(EffectInstance effect) {
		return false;
	}

	@Override
	public void func_70015_d(int seconds) {
		// Both overrides pass 0 to super.func_241209_g_, whatever amount was requested.
		super.func_241209_g_(0);
	}

	@Override
	public void func_241209_g_(int ticks) {
		super.func_241209_g_(0);
	}

	@Override
	public boolean func_90999_ad() {
		return false;
	}

	@Override
	public void func_233627_a_(float strength, double ratioX, double ratioZ) {
	}

	@Override
	public void writeSpawnData(PacketBuffer buffer) {
		writeSpawnBinding(buffer, facilityId, rootPos, resource, facing);
	}

	@Override
	public void readSpawnData(PacketBuffer buffer) {
		// A null binding resets every field to its unbound default and skips snapToRoot.
		SpawnBinding binding = readSpawnBinding(buffer);
		if (binding == null) {
			facilityId = null;
			rootPos = BlockPos.field_177992_a;
			resource = null;
			facing = Direction.NORTH;
			return;
		}
		facilityId = binding.facilityId;
		rootPos = binding.rootPos;
		resource = binding.resource;
		facing = binding.facing;
		snapToRoot();
	}

	/**
	 * Writes a version byte and a completeness flag, followed by the binding only when
	 * every part of it is present and the facing is horizontal.
	 */
	static void writeSpawnBinding(PacketBuffer buffer, @Nullable UUID facilityId, @Nullable BlockPos rootPos,
			@Nullable MiningFacilityResource resource, @Nullable Direction facing) {
		if (buffer == null) {
			return;
		}
		buffer.writeByte(SPAWN_DATA_VERSION);
		// When complete is false, only two bytes are written. When it is true, the UUID, the
		// packed root long, one resource byte and one func_176745_a facing byte follow.
		boolean complete = facilityId != null && rootPos != null && resource != null
				&& facing != null && facing.func_176740_k().func_176722_c();
		buffer.writeBoolean(complete);
		if (!complete) {
			return;
		}
		buffer.func_179252_a(facilityId);
		buffer.writeLong(rootPos.func_218275_a());
		buffer.writeByte(resource.getSpawnWireId());
		buffer.writeByte(facing.func_176745_a());
	}

	/**
	 * Returns {@code null} for an incomplete or malformed spawn payload. Remaining
	 * readable bytes are discarded when decoding fails.
	 */
	@Nullable
	static SpawnBinding readSpawnBinding(PacketBuffer buffer) {
		if (buffer == null) {
			return null;
		}
		try {
			int version = buffer.readUnsignedByte();
			// A wrong version or a false completeness flag drains the buffer and yields null.
			if (version != SPAWN_DATA_VERSION || !buffer.readBoolean()) {
				discardRemaining(buffer);
				return null;
			}
			UUID facilityId = buffer.func_179253_g();
			BlockPos rootPos = BlockPos.func_218283_e(buffer.readLong());
			int resourceWireId = buffer.readUnsignedByte();
			int facingIndex = buffer.readUnsignedByte();
			// Trailing bytes after the fixed fields are rejected. Any RuntimeException from this
			// check or from the reads lands in the catch below.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Mining facility damage receiver spawn data");
			Direction[] directions = Direction.values();
			// The index is checked against Direction.values() before lookup, so index 6 or above
			// yields null.
			if (facingIndex >= directions.length) {
				discardRemaining(buffer);
				return null;
			}
			// fromSpawnWireId runs inside the try, so an exception it throws also ends in the
			// catch.
			MiningFacilityResource resource = MiningFacilityResource.fromSpawnWireId(resourceWireId);
			Direction facing = Direction.func_82600_a(facingIndex);
			// A vertical facing returns null without draining, since every field has already been
			// read and trailing bytes were rejected.
			if (facing == null || !facing.func_176740_k().func_176722_c()) {
				return null;
			}
			return new SpawnBinding(facilityId, rootPos, resource, facing);
		} catch (RuntimeException exception) {
			discardRemaining(buffer);
			return null;
		}
	}

	private static void discardRemaining(PacketBuffer buffer) {
		// Skips all readable bytes so that an aborted decode leaves nothing for later reads.
		if (buffer != null && buffer.isReadable()) {
			buffer.skipBytes(buffer.readableBytes());
		}
	}

	/**
	 * Decoded result of {@link #readSpawnBinding(PacketBuffer)}.
	 */
	static final class SpawnBinding {
		final UUID facilityId;
		final BlockPos rootPos;
		final MiningFacilityResource resource;
		final Direction facing;

		/**
		 * The private constructor limits creation to this class, where readSpawnBinding builds it
		 * only after the facing check.
		 */
		private SpawnBinding(UUID facilityId, BlockPos rootPos, MiningFacilityResource resource, Direction facing) {
			this.facilityId = facilityId;
			this.rootPos = rootPos;
			this.resource = resource;
			this.facing = facing;
		}
	}

	@Override
	public IPacket<?> func_213297_N() {
		// Forge's spawning packet carries writeSpawnData's payload to readSpawnData on clients.
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
