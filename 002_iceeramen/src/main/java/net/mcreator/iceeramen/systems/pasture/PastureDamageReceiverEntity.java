/*
 * Keeps an invisible mob pinned to the damage box that PastureSceneGeometry derives from a
 * pasture's root position and facing. Positive server-side hits go to PastureDamageService, and
 * health is reset. bind validates and stores the pasture link, then calls snap, which moves the
 * entity to the box centre and, only when bound, applies the box and widens the world's entity
 * query radius. The tick override re-checks velocity, health, fire, position and bounds every 20
 * ticks on a stagger, and every 100 ticks asks PastureService whether the receiver is still valid.
 * NBT and spawn data carry the same three fields.
 */
package net.mcreator.iceeramen.systems.pasture;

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
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Invisible, inert damage receiver bound to one pasture. Incoming damage is forwarded to
 * {@link PastureDamageService}; the receiver itself always stays at full health.
 */
public final class PastureDamageReceiverEntity extends MobEntity implements IEntityAdditionalSpawnData {
    /**
     * Leading byte of the spawn payload; readSpawnData drops any payload whose first byte differs
     * from this value and leaves the receiver unbound.
     */
    private static final int SPAWN_VERSION = 1;
    /**
     * Handed to increaseMaxEntityRadius in snap each time a bound receiver is placed.
     */
    static final double REQUIRED_ENTITY_QUERY_RADIUS = PastureSceneGeometry.requiredEntityQueryRadius();

    /**
     * A null id means unbound: damage is not forwarded, no id is saved, the spawn payload sends
     * only the flag, and snap leaves the bounds untouched.
     */
    private UUID pastureId;
    /**
     * These defaults hold until binding, and the NBT reader falls back to them when stored values
     * are missing or invalid.
     */
    private BlockPos rootPos = BlockPos.field_177992_a;
    private Direction facing = Direction.NORTH;

    public PastureDamageReceiverEntity(EntityType<? extends PastureDamageReceiverEntity> type, World world) {
        super(type, world);
        // Runs before any binding, so even an unbound receiver carries the flags that the NBT
        // reader applies again after loading.
        configure();
    }

    @Override
    protected void func_184651_r() {
    }

    /**
     * Throws on any null argument or on a facing whose axis fails func_176722_c, the same test the
     * NBT and spawn readers apply; readSpawnData catches this throw. snap runs at once so position
     * and box follow the new binding.
     */
    public void bind(UUID pastureId, BlockPos rootPos, Direction facing) {
        if (pastureId == null || rootPos == null || facing == null
                || !facing.func_176740_k().func_176722_c()) {
            throw new IllegalArgumentException("Pasture receiver binding is incomplete.");
        }
        this.pastureId = pastureId;
        this.rootPos = rootPos.func_185334_h();
        this.facing = facing;
        snap();
    }

    @Nullable
    public UUID getPastureId() {
        return pastureId;
    }

    @Nullable
    public UUID getFacilityId() {
        // Returns the same value as getPastureId.
        return pastureId;
    }

    public BlockPos getRootPos() {
        return rootPos;
    }

    public Direction getFacing() {
        return facing;
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        // All upkeep below is server-side only.
        if (field_70170_p.field_72995_K) {
            return;
        }
        // Inert-state maintenance runs on a staggered server cadence.
        if (!PasturePerformancePolicy.isStaggeredTick(
                func_110124_au(), field_70173_aa, 20L)) {
            return;
        }
        // Velocity, health and fire are only written when they differ from the inert state.
        if (func_213322_ci().func_189985_c() > 0.0D) {
            func_213293_j(0.0D, 0.0D, 0.0D);
        }
        if (func_110143_aJ() != func_110138_aP()) {
            func_70606_j(func_110138_aP());
        }
        if (func_70027_ad()) {
            func_70066_B();
        }
        // Drift is measured two ways, centre distance through func_70092_e and each box coordinate
        // through sameBounds, both against 1.0E-8, so only a real offset calls snap.
        AxisAlignedBB expectedBounds = PastureSceneGeometry.damageBounds(rootPos, facing);
        Vector3d expectedCenter = expectedBounds.func_189972_c();
        if (func_70092_e(expectedCenter.field_72450_a, expectedCenter.field_72448_b, expectedCenter.field_72449_c) > 1.0E-8D
                || !sameBounds(func_174813_aQ(), expectedBounds)) {
            snap();
        }
        // Nested after the 20-tick gate, this validity check only runs on ticks that pass both
        // stagger tests; a receiver PastureService rejects is removed with func_70106_y.
        if (PasturePerformancePolicy.isStaggeredTick(
                func_110124_au(), field_70173_aa, 100L)
                && !PastureService.isValidReceiver((ServerWorld) field_70170_p, this)) {
            func_70106_y();
        }
    }

    /**
     * Called from the constructor and again after NBT load, so loaded data cannot leave these
     * flags or the zero field_70728_aV changed.
     */
    private void configure() {
        field_70145_X = true;
        field_70156_m = false;
        func_189654_d(true);
        func_94061_f(true);
        func_82142_c(true);
        func_174810_b(true);
        field_70728_aV = 0;
    }

    /**
     * The position is always moved to the box centre, but the box itself and the query radius are
     * only applied while a pasture id is set.
     */
    private void snap() {
        AxisAlignedBB bounds = PastureSceneGeometry.damageBounds(rootPos, facing);
        Vector3d center = bounds.func_189972_c();
        func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
        if (pastureId != null) {
            func_174826_a(bounds);
            field_70170_p.increaseMaxEntityRadius(REQUIRED_ENTITY_QUERY_RADIUS);
        }
        // Rotation is kept fixed.
        field_70177_z = 0.0F;
        field_70125_A = 0.0F;
    }

    /**
     * All six coordinates must agree within 1.0E-8; a null box on either side counts as a
     * mismatch, which makes the tick call snap.
     */
    private static boolean sameBounds(AxisAlignedBB left, AxisAlignedBB right) {
        return left != null && right != null
                && Math.abs(left.field_72340_a - right.field_72340_a) <= 1.0E-8D
                && Math.abs(left.field_72338_b - right.field_72338_b) <= 1.0E-8D
                && Math.abs(left.field_72339_c - right.field_72339_c) <= 1.0E-8D
                && Math.abs(left.field_72336_d - right.field_72336_d) <= 1.0E-8D
                && Math.abs(left.field_72337_e - right.field_72337_e) <= 1.0E-8D
                && Math.abs(left.field_72334_f - right.field_72334_f) <= 1.0E-8D;
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // Forwarding needs the server side, a positive amount and a bound pasture; health is reset
        // to func_110138_aP on every path and the method always returns false.
        if (!field_70170_p.field_72995_K && amount > 0.0F && pastureId != null) {
            PastureDamageService.handleDamage((ServerWorld) field_70170_p, this, source, amount);
        }
        func_70606_j(func_110138_aP());
        return false;
    }

    @Override
    public boolean func_70104_M() {
        return false;
    }

    @Override
    public void func_70108_f(Entity entity) {
        // Pushes from other entities are ignored.
    }

    @Override
    protected void func_85033_bc() {
    }

    @Override
    public boolean func_70067_L() {
        return true;
    }

    @Override
    public boolean func_213397_c(double distance) {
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
    protected void func_184231_a(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    public boolean func_70687_e(EffectInstance effect) {
        return false;
    }

    @Override
    public void func_70015_d(int seconds) {
        // Fire never sticks to the receiver.
        super.func_241209_g_(0);
    }

    @Override
    public void func_241209_g_(int ticks) {
        // Any fire duration is replaced by zero, matching func_70015_d above.
        super.func_241209_g_(0);
    }

    @Override
    public boolean func_90999_ad() {
        return false;
    }

    @Override
    public void func_233627_a_(float strength, double x, double z) {
    }

    @Override
    public void func_213281_b(CompoundNBT compound) {
        super.func_213281_b(compound);
        // PastureId is written only when bound; Root is the packed long from func_218275_a and
        // Facing the func_176742_j string, which the reader decodes back.
        if (pastureId != null) {
            compound.func_186854_a("PastureId", pastureId);
        }
        compound.func_74772_a("Root", rootPos.func_218275_a());
        compound.func_74778_a("Facing", facing.func_176742_j());
    }

    @Override
    public void func_70037_a(CompoundNBT compound) {
        super.func_70037_a(compound);
        // Missing or mistyped entries fall back to null, field_177992_a and NORTH, so an
        // incomplete tag gives an unbound receiver instead of an exception.
        pastureId = compound.func_186855_b("PastureId")
                ? compound.func_186857_a("PastureId") : null;
        rootPos = compound.func_150297_b("Root", Constants.NBT.TAG_LONG)
                ? BlockPos.func_218283_e(compound.func_74763_f("Root")) : BlockPos.field_177992_a;
        Direction decoded = Direction.func_176739_a(compound.func_74779_i("Facing"));
        facing = decoded == null || !decoded.func_176740_k().func_176722_c() ? Direction.NORTH : decoded;
        configure();
        snap();
    }

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        // Layout is version byte, bound flag, then only when bound the id, packed root long and
        // func_176745_a facing byte; readSpawnData reads exactly these fields in this order.
        buffer.writeByte(SPAWN_VERSION);
        boolean bound = pastureId != null;
        buffer.writeBoolean(bound);
        if (bound) {
            buffer.func_179252_a(pastureId);
            buffer.writeLong(rootPos.func_218275_a());
            buffer.writeByte(facing.func_176745_a());
        }
    }

    @Override
    public void readSpawnData(PacketBuffer buffer) {
        try {
            int version = buffer.readUnsignedByte();
            boolean bound = buffer.readBoolean();
            // A wrong version or an unbound flag skips everything left in the buffer, so no unread
            // bytes remain.
            if (version != SPAWN_VERSION || !bound) {
                discard(buffer);
                return;
            }
            UUID id = buffer.func_179253_g();
            BlockPos root = BlockPos.func_218283_e(buffer.readLong());
            Direction face = Direction.func_82600_a(buffer.readUnsignedByte());
            // Trailing bytes are checked before the facing, so an over-long payload goes to the
            // catch path even when its facing would also be rejected.
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Pasture receiver spawn data");
            // An invalid facing returns without calling bind, which would throw on it, so the
            // receiver simply stays unbound.
            if (face == null || !face.func_176740_k().func_176722_c()) {
                return;
            }
            bind(id, root, face);
        } catch (RuntimeException exception) {
            // Malformed data leaves the receiver unbound and drops the remaining bytes.
            pastureId = null;
            discard(buffer);
        }
    }

    private static void discard(PacketBuffer buffer) {
        // Null-safe: consumes whatever bytes remain, or does nothing if none are readable.
        if (buffer != null && buffer.isReadable()) {
            buffer.skipBytes(buffer.readableBytes());
        }
    }

    @Override
    public IPacket<?> func_213297_N() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
