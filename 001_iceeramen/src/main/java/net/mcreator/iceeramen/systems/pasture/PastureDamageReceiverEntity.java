/*
 * Mob that stands in for a pasture when it is hit. bind ties it to a pasture id, a root position
 * and a facing, and snap places it at the root block's centre with bounds from
 * PastureSceneGeometry.damageBounds. On the server, func_70071_h_ periodically re-applies that
 * placement and removes the entity once PastureService no longer accepts it. func_70097_a passes
 * positive damage to PastureDamageService and then refills health, so hits never wear the entity
 * down. The binding is kept in NBT and in the spawn packet, so client copies take the same place
 * and bounds.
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
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.NetworkHooks;

/** Server-owned invisible damage receiver with bounds fixed by its scene transform. */
public final class PastureDamageReceiverEntity extends MobEntity
        implements IEntityAdditionalSpawnData {
    /**
     * Leading byte of the spawn data; readSpawnData ignores any payload whose version differs.
     */
    private static final int SPAWN_VERSION = 1;

    /**
     * Null means unbound: damage is not forwarded, and snap moves the entity but leaves its bounds
     * alone. rootPos and facing keep these defaults until bind or an NBT load.
     */
    private UUID pastureId;
    private BlockPos rootPos = BlockPos.field_177992_a;
    private Direction facing = Direction.NORTH;

    public PastureDamageReceiverEntity(
            EntityType<? extends PastureDamageReceiverEntity> type, World world) {
        super(type, world);
        configure();
    }

    @Override
    protected void func_184651_r() {
        // Passive receiver: no goals or targets.
    }

    /**
     * Rejects null arguments and any facing that fails the func_176722_c axis check, the same
     * check that readSpawnData and NBT loading apply.
     */
    public void bind(UUID pastureId, BlockPos rootPosition, Direction facing) {
        if (pastureId == null || rootPosition == null || facing == null
                || !facing.func_176740_k().func_176722_c()) {
            throw new IllegalArgumentException("Pasture receiver binding is incomplete.");
        }
        this.pastureId = pastureId;
        this.rootPos = rootPosition.func_185334_h();
        this.facing = facing;
        // Snapping here puts a newly bound receiver in place at once instead of on a later
        // staggered tick.
        snap();
    }

    @Nullable
    public UUID getPastureId() {
        return pastureId;
    }

    /**
     * Returns the same value as getPastureId.
     */
    @Nullable
    public UUID getFacilityId() {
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
        // Client copies make no corrections; only the server snaps, repairs or removes the
        // receiver.
        if (field_70170_p.field_72995_K) {
            return;
        }
        // Work is done only on ticks that PasturePerformancePolicy.isStaggeredTick selects for
        // this UUID and tick count with a period of 20.
        if (!PasturePerformancePolicy.isStaggeredTick(func_110124_au(), field_70173_aa, 20L)) {
            return;
        }
        // Each of these three repairs writes only when the current value differs from the wanted
        // one, so an undisturbed receiver makes no changes.
        if (func_213322_ci().func_189985_c() > 0.0D) {
            func_213293_j(0.0D, 0.0D, 0.0D);
        }
        if (func_110143_aJ() != func_110138_aP()) {
            func_70606_j(func_110138_aP());
        }
        if (func_70027_ad()) {
            func_70066_B();
        }
        // Target is the centre of the root block at its base height; for example, root (10, 64,
        // -3) gives (10.5, 64, -2.5).
        double targetX = rootPos.func_177958_n() + 0.5D;
        double targetY = rootPos.func_177956_o();
        double targetZ = rootPos.func_177952_p() + 0.5D;
        AxisAlignedBB targetBounds = PastureSceneGeometry.damageBounds(rootPos, facing);
        // Snaps again if the position has drifted past the 1.0E-8 threshold or any bound differs
        // from damageBounds by more than 1.0E-8.
        if (func_70092_e(targetX, targetY, targetZ) > 1.0E-8D
                || !sameBounds(func_174813_aQ(), targetBounds)) {
            snap();
        }
        // The validity check uses a 100-tick period but sits inside the 20-tick check, so it runs
        // only on ticks that pass both. func_70106_y is called once PastureService rejects the
        // receiver.
        if (PasturePerformancePolicy.isStaggeredTick(func_110124_au(), field_70173_aa, 100L)
                && !PastureService.isValidReceiver((ServerWorld)field_70170_p, this)) {
            func_70106_y();
        }
    }

    /**
     * Called from the constructor and again after NBT load, so any flags restored by
     * super.func_70037_a are overwritten with these fixed values.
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
     * Position is reset on every call, but bounds are replaced only once bound.
     * increaseMaxEntityRadius(16.0D) widens the world's entity search radius so area queries can
     * still find the enlarged bounds.
     */
    private void snap() {
        func_70107_b(rootPos.func_177958_n() + 0.5D, rootPos.func_177956_o(),
                rootPos.func_177952_p() + 0.5D);
        if (pastureId != null) {
            func_174826_a(PastureSceneGeometry.damageBounds(rootPos, facing));
            field_70170_p.increaseMaxEntityRadius(16.0D);
        }
        field_70177_z = 0.0F;
        field_70125_A = 0.0F;
    }

    /**
     * Compares all six bound coordinates with a 1.0E-8 tolerance. A null on either side counts as
     * different, which makes the tick snap again.
     */
    private static boolean sameBounds(AxisAlignedBB left, AxisAlignedBB right) {
        if (left == null || right == null) {
            return false;
        }
        return Math.abs(left.field_72340_a - right.field_72340_a) <= 1.0E-8D
                && Math.abs(left.field_72338_b - right.field_72338_b) <= 1.0E-8D
                && Math.abs(left.field_72339_c - right.field_72339_c) <= 1.0E-8D
                && Math.abs(left.field_72336_d - right.field_72336_d) <= 1.0E-8D
                && Math.abs(left.field_72337_e - right.field_72337_e) <= 1.0E-8D
                && Math.abs(left.field_72334_f - right.field_72334_f) <= 1.0E-8D;
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // Damage is forwarded only on the server, only when the amount is positive and only while
        // bound.
        if (!field_70170_p.field_72995_K && amount > 0.0F && pastureId != null) {
            PastureDamageService.handleDamage((ServerWorld)field_70170_p, this, source, amount);
        }
        // Runs on both sides whatever was forwarded. Because it refills health and returns false,
        // no hit lowers the receiver's health.
        func_70606_j(func_110138_aP());
        return false;
    }

    @Override
    public boolean func_70104_M() {
        return false;
    }

    @Override
    public void func_70108_f(Entity entity) {
        // Passive receiver: no collision response.
    }

    @Override
    protected void func_85033_bc() {
        // Never apply vanilla entity-to-entity pushing.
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
    protected void func_184231_a(double movement, boolean grounded, BlockState state,
            BlockPos position) {
        // Prevent vanilla fall resolution from nudging the receiver.
    }

    @Override
    public boolean func_70687_e(EffectInstance effect) {
        return false;
    }

    /**
     * Both overrides pass 0 to super.func_241209_g_, whatever tick count is asked for.
     */
    @Override
    public void func_70015_d(int ticks) {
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
    public void func_233627_a_(float amount, double x, double z) {
        // Knockback is ignored.
    }

    /**
     * PastureId is written only when bound. Root is always written as a long, and Facing in the
     * form func_176742_j gives.
     */
    @Override
    public void func_213281_b(CompoundNBT nbt) {
        super.func_213281_b(nbt);
        if (pastureId != null) {
            nbt.func_186854_a("PastureId", pastureId);
        }
        nbt.func_74772_a("Root", rootPos.func_218275_a());
        nbt.func_74778_a("Facing", facing.func_176742_j());
    }

    /**
     * Missing or wrong fields fall back to defaults: no PastureId leaves the receiver unbound, a
     * Root that is not a long tag (type 4) becomes field_177992_a, and an unknown facing or one
     * failing the axis check becomes NORTH.
     */
    @Override
    public void func_70037_a(CompoundNBT nbt) {
        super.func_70037_a(nbt);
        pastureId = nbt.func_186855_b("PastureId")
                ? nbt.func_186857_a("PastureId")
                : null;
        rootPos = nbt.func_150297_b("Root", 4)
                ? BlockPos.func_218283_e(nbt.func_74763_f("Root"))
                : BlockPos.field_177992_a;
        Direction decoded = Direction.func_176739_a(nbt.func_74779_i("Facing"));
        facing = decoded == null || !decoded.func_176740_k().func_176722_c()
                ? Direction.NORTH : decoded;
        // configure reapplies the fixed flags after the super load, and snap then places the
        // entity from the restored binding.
        configure();
        snap();
    }

    /**
     * Layout is a version byte, a bound flag, and, only when bound, the UUID, the root as a long
     * and a facing byte from func_176745_a; readSpawnData reads the same order.
     */
    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        buffer.writeByte(SPAWN_VERSION);
        boolean bound = pastureId != null;
        buffer.writeBoolean(bound);
        if (bound) {
            buffer.func_179252_a(pastureId);
            buffer.writeLong(rootPos.func_218275_a());
            buffer.writeByte(facing.func_176745_a());
        }
    }

    /**
     * A wrong version or an unbound payload drains what is left and leaves the client copy
     * unbound. A facing that fails the axis check returns without binding.
     */
    @Override
    public void readSpawnData(PacketBuffer buffer) {
        try {
            int version = buffer.readUnsignedByte();
            boolean bound = buffer.readBoolean();
            if (version != SPAWN_VERSION || !bound) {
                discard(buffer);
                return;
            }
            UUID id = buffer.func_179253_g();
            BlockPos root = BlockPos.func_218283_e(buffer.readLong());
            Direction spawnFacing = Direction.func_82600_a(buffer.readUnsignedByte());
            // Trailing bytes are checked before the facing test, so the payload's length is
            // checked even when the facing is later refused.
            StrictPacketValidator.requireNoTrailingBytes(
                    buffer, "Pasture receiver spawn data");
            if (spawnFacing == null || !spawnFacing.func_176740_k().func_176722_c()) {
                return;
            }
            bind(id, root, spawnFacing);
        } catch (RuntimeException ignored) {
            // Any RuntimeException from reading, validation or bind leaves the copy unbound and
            // drains the rest, so a malformed payload still lets the entity spawn.
            pastureId = null;
            discard(buffer);
        }
    }

    /**
     * Skips every remaining readable byte; a null or empty buffer is left as it is.
     */
    private static void discard(PacketBuffer buffer) {
        if (buffer != null && buffer.isReadable()) {
            buffer.skipBytes(buffer.readableBytes());
        }
    }

    /**
     * Forge's spawn packet carries the writeSpawnData payload, which is how readSpawnData gets the
     * binding on the client.
     */
    @Override
    public IPacket<?> func_213297_N() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

}
