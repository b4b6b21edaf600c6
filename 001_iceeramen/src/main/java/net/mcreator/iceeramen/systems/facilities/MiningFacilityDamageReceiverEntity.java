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
    /**
     * readSpawnBinding accepts only this leading byte; any other value makes it skip the rest of
     * the payload and return null.
     */
    private static final int SPAWN_DATA_VERSION = 1;
    /**
     * Computed once when the class loads; snapToRoot passes it to the world's
     * increaseMaxEntityRadius every time it places the receiver, so entity searches can reach a
     * box much larger than a normal mob's.
     */
    static final double REQUIRED_ENTITY_QUERY_RADIUS =
            MiningFacilityFootprint.requiredEntityQueryRadius();

    /**
     * Null until bind, readAdditional or readSpawnData supplies one; while it is null the damage
     * override forwards nothing.
     */
    private UUID facilityId;
    /**
     * Starts as BlockPos.field_177992_a rather than null, so isAtRoot and snapToRoot can run
     * before any binding.
     */
    private BlockPos rootPos = BlockPos.field_177992_a;
    /**
     * While null, ensureAuthoredBounds does nothing and the entity keeps whatever box it already
     * has.
     */
    private MiningFacilityResource resource;
    /**
     * Only values that pass the func_176740_k().func_176722_c() check are kept: bind throws on
     * others, readAdditional falls back to NORTH, and the spawn codec sends or accepts no binding.
     */
    private Direction facing = Direction.NORTH;

    public MiningFacilityDamageReceiverEntity(
            EntityType<? extends MiningFacilityDamageReceiverEntity> type,
            World world) {
        super(type, world);
        // readAdditional repeats these same settings after loading, and tick forces the first two
        // back every time, so a change here must be made in all three places.
        field_70145_X = true;
        field_70156_m = false;
        func_189654_d(true);
        func_94061_f(true);
        func_82142_c(true);
        func_174810_b(true);
        field_70728_aV = 0;
    }

    protected void func_184651_r() {
    }

    /**
     * Rejects any null part or a facing that fails the axis check, then does nothing if the
     * receiver is already bound to the same four values, so a repeated bind skips the re-snap and
     * the world radius call.
     */
    public void bind(UUID facilityId, BlockPos rootPos, MiningFacilityResource resource, Direction facing) {
        if (facilityId == null || rootPos == null || resource == null || facing == null
                || !facing.func_176740_k().func_176722_c()) {
            throw new IllegalArgumentException("Facility damage receiver requires an id, root, theme, and facing.");
        }
        if (isBoundTo(facilityId, rootPos, resource, facing)) {
            return;
        }
        this.facilityId = facilityId;
        this.rootPos = rootPos.func_185334_h();
        this.resource = resource;
        this.facing = facing;
        // Must come after the four assignments, because snapToRoot reads rootPos, resource and
        // facing to place and size the box.
        snapToRoot();
    }

    /**
     * The id and root are compared with equals, and the resource and facing by reference. A null
     * argument always gives false, so an unbound receiver never matches.
     */
    boolean isBoundTo(UUID facilityId, BlockPos rootPos, MiningFacilityResource resource, Direction facing) {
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
        // Each value is checked before it is set, so the setter runs only when something actually
        // drifted.
        if (!field_70145_X) {
            field_70145_X = true;
        }
        if (field_70156_m) {
            field_70156_m = false;
        }
        // The corrections after super undo whatever the superclass tick changed, before anything
        // else sees this tick's state.
        super.func_70071_h_();
        if (func_213322_ci().func_189985_c() > 0.0) {
            func_213293_j(0.0, 0.0, 0.0);
        }
        // isAtRoot compares doubles exactly, so any drift at all triggers a full snap, which also
        // re-applies the bounds and the query radius.
        if (!isAtRoot()) {
            snapToRoot();
        }
        if (func_110143_aJ() != func_110138_aP()) {
            func_70606_j(func_110138_aP());
        }
        if (func_70027_ad()) {
            func_70066_B();
        }
        // Periodically re-check bounds and drop receivers whose facility is gone.
        if (!field_70170_p.field_72995_K && field_70173_aa % 20 == 0) {
            ensureAuthoredBounds();
            // The ServerWorld cast depends on the client check above; a rejected receiver is
            // passed to func_70106_y right away.
            if (!MiningFacilityService.isValidReceiver((ServerWorld) field_70170_p, this)) {
                func_70106_y();
            }
        }
    }

    /**
     * The target is the root's first and third coordinates plus 0.5 and its second coordinate
     * unchanged: root (10, 64, -3) expects (10.5, 64.0, -2.5).
     */
    private boolean isAtRoot() {
        return func_226277_ct_() == rootPos.func_177958_n() + 0.5D
                && func_226278_cu_() == rootPos.func_177956_o()
                && func_226281_cx_() == rootPos.func_177952_p() + 0.5D;
    }

    private void snapToRoot() {
        func_70107_b(rootPos.func_177958_n() + 0.5D, rootPos.func_177956_o(), rootPos.func_177952_p() + 0.5D);
        // Runs after func_70107_b so that the footprint box is the one left in place.
        ensureAuthoredBounds();
        field_70170_p.increaseMaxEntityRadius(REQUIRED_ENTITY_QUERY_RADIUS);
        // Both rotation fields are zeroed on every snap, so the receiver's orientation never
        // carries over from before.
        field_70177_z = 0.0F;
        field_70125_A = 0.0F;
    }

    /**
     * A fresh box is built from resource, root and facing each time, but it is assigned only when
     * one of its six coordinates differs from the current box.
     */
    private void ensureAuthoredBounds() {
        if (resource == null) {
            return;
        }
        AxisAlignedBB expected = MiningFacilityFootprint.damageBounds(resource, rootPos, facing);
        if (!sameBounds(func_174813_aQ(), expected)) {
            func_174826_a(expected);
        }
    }

    /**
     * Compares all six coordinates exactly; a null on either side counts as different, so a
     * missing current box is always replaced.
     */
    private static boolean sameBounds(AxisAlignedBB left, AxisAlignedBB right) {
        return left != null && right != null
                && left.field_72340_a == right.field_72340_a
                && left.field_72338_b == right.field_72338_b
                && left.field_72339_c == right.field_72339_c
                && left.field_72336_d == right.field_72336_d
                && left.field_72337_e == right.field_72337_e
                && left.field_72334_f == right.field_72334_f;
    }

    // Damage is forwarded to the facility; the receiver itself always stays at full health.
    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // The method returns false on every path, both here and after forwarding, and it forwards
        // only positive amounts, only on the server and only once the receiver is bound.
        if (field_70170_p.field_72995_K || amount <= 0.0F || facilityId == null) {
            return false;
        }
        MiningFacilityDamageService.handleDamage((ServerWorld) field_70170_p, this, source, amount);
        func_70606_j(func_110138_aP());
        return false;
    }

    public boolean func_70104_M() {
        return false;
    }

    public void func_70108_f(Entity entity) {
    }

    protected void func_85033_bc() {
    }

    @Override
    public boolean func_70067_L() {
        return true;
    }

    public boolean func_213397_c(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean func_180427_aV() {
        return false;
    }

    public boolean func_70648_aU() {
        return true;
    }

    public boolean func_96092_aw() {
        return false;
    }

    protected void func_184231_a(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    public void func_213281_b(CompoundNBT nbt) {
        super.func_213281_b(nbt);
        if (facilityId != null) {
            nbt.func_186854_a("FacilityId", facilityId);
        }
        // RootPos is always written as a packed long; FacilityId and Resource are left out when
        // null, and Facing is always present.
        nbt.func_74772_a("RootPos", rootPos.func_218275_a());
        if (resource != null) {
            nbt.func_74778_a("Resource", resource.getSerializedName());
        }
        nbt.func_74778_a("Facing", facing.func_176742_j());
    }

    @Override
    public void func_70037_a(CompoundNBT nbt) {
        super.func_70037_a(nbt);
        // Each key is read only if it is present with the expected NBT tag type (4 for the long, 8
        // for strings). Missing or wrongly typed entries fall back to defaults rather than failing
        // the load.
        facilityId = nbt.func_186855_b("FacilityId") ? nbt.func_186857_a("FacilityId") : null;
        rootPos = nbt.func_150297_b("RootPos", 4)
                ? BlockPos.func_218283_e(nbt.func_74763_f("RootPos"))
                : BlockPos.field_177992_a;
        // An unknown resource name throws from fromSerializedName; it is caught here, leaving the
        // receiver without a resource so its box is not managed.
        try {
            resource = nbt.func_150297_b("Resource", 8)
                    ? MiningFacilityResource.fromSerializedName(nbt.func_74779_i("Resource"))
                    : null;
        } catch (IllegalArgumentException ignored) {
            resource = null;
        }
        Direction decodedFacing = nbt.func_150297_b("Facing", 8) ? Direction.func_176739_a(nbt.func_74779_i("Facing")) : null;
        // A failed name lookup, or a direction that fails the axis check, becomes NORTH.
        facing = decodedFacing != null && decodedFacing.func_176740_k().func_176722_c()
                ? decodedFacing
                : Direction.NORTH;

        // These settings are re-applied after super has loaded the saved values. The snap then
        // replaces any saved position with the root.
        field_70145_X = true;
        field_70156_m = false;
        func_189654_d(true);
        func_94061_f(true);
        func_82142_c(true);
        func_174810_b(true);
        snapToRoot();
    }

    public boolean func_70687_e(EffectInstance effect) {
        return false;
    }

    @Override
    public void func_70015_d(int seconds) {
        // The argument is ignored; both overrides pass 0 to the superclass func_241209_g_.
        super.func_241209_g_(0);
    }

    @Override
    public void func_241209_g_(int ticks) {
        super.func_241209_g_(0);
    }

    public boolean func_90999_ad() {
        return false;
    }

    public void func_233627_a_(float strength, double ratioX, double ratioZ) {
    }

    public void writeSpawnData(PacketBuffer buffer) {
        // An unbound receiver still writes the version byte and a false flag, so the client reads
        // a null binding.
        writeSpawnBinding(buffer, facilityId, rootPos, resource, facing);
    }

    public void readSpawnData(PacketBuffer buffer) {
        SpawnBinding binding = readSpawnBinding(buffer);
        // On a null binding every field is reset to its default and no snap happens, so the client
        // copy stays unbound.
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
     * The layout is a version byte and a completeness boolean, followed only when complete by the
     * UUID, the packed root long, the resource wire id byte and the facing index byte. A null
     * buffer gets nothing written to it.
     */
    static void writeSpawnBinding(PacketBuffer buffer,
            @Nullable UUID facilityId, @Nullable BlockPos rootPos,
            @Nullable MiningFacilityResource resource, @Nullable Direction facing) {
        if (buffer == null) {
            return;
        }
        buffer.writeByte(SPAWN_DATA_VERSION);
        // An incomplete binding, or a facing that fails the axis check, sends only the two header
        // bytes.
        boolean complete = facilityId != null && rootPos != null && resource != null
                && facing != null && facing.func_176740_k().func_176722_c();
        buffer.writeBoolean(complete);
        if (!complete) {
            return;
        }
        buffer.func_179252_a(facilityId);
        buffer.writeLong(rootPos.func_218275_a());
        // The reader uses readUnsignedByte, so only wire ids and indices in 0..255 come back
        // unchanged.
        buffer.writeByte(resource.getSpawnWireId());
        buffer.writeByte(facing.func_176745_a());
    }

    @Nullable
    static SpawnBinding readSpawnBinding(PacketBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        try {
            int version = buffer.readUnsignedByte();
            if (version != SPAWN_DATA_VERSION || !buffer.readBoolean()) {
                discardRemaining(buffer);
                return null;
            }
            UUID facilityId = buffer.func_179253_g();
            BlockPos rootPos = BlockPos.func_218283_e(buffer.readLong());
            int resourceWireId = buffer.readUnsignedByte();
            int facingIndex = buffer.readUnsignedByte();
            // Runs after all four fields are read and before any of them is interpreted; if it
            // throws, the catch below drains the buffer and returns null.
            StrictPacketValidator.requireNoTrailingBytes(
                    buffer, "Mining facility damage receiver spawn data");
            Direction[] directions = Direction.values();
            // Checked against the length of Direction.values() before func_82600_a, so an index of
            // 6 or more is refused here instead of being looked up.
            if (facingIndex >= directions.length) {
                discardRemaining(buffer);
                return null;
            }
            MiningFacilityResource resource = MiningFacilityResource.fromSpawnWireId(resourceWireId);
            Direction facing = Direction.func_82600_a(facingIndex);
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
        if (buffer != null && buffer.isReadable()) {
            buffer.skipBytes(buffer.readableBytes());
        }
    }

    /**
     * A holder for one decoded payload. Only readSpawnBinding builds it, after every check has
     * passed.
     */
    static final class SpawnBinding {
        final UUID facilityId;
        final BlockPos rootPos;
        final MiningFacilityResource resource;
        final Direction facing;

        private SpawnBinding(UUID facilityId, BlockPos rootPos,
                MiningFacilityResource resource, Direction facing) {
            this.facilityId = facilityId;
            this.rootPos = rootPos;
            this.resource = resource;
            this.facing = facing;
        }
    }

    public IPacket<?> func_213297_N() {
        // NetworkHooks' spawn packet is what makes Forge call writeSpawnData on the server and
        // readSpawnData on the client for this IEntityAdditionalSpawnData entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
