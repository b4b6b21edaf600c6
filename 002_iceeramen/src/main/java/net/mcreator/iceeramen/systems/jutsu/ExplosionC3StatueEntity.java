/*
 * Runs a statue jutsu entity that falls from a start height to the ground. `configure` sets it up
 * once with the owner, ground height, start height, yaw and seed. After that, each tick recomputes
 * its position and yaw from its age through ExplosionC3Rules instead of from motion. The server
 * ends it in one of three ways: by timeout, by fizzle, or by detonating when a scanned block
 * surface or the rules' impact age is reached. Clients get the same parameters in the spawn data
 * and compute the fall themselves. The class declares two synced values, the fizzle age and the
 * owner entity id, and it saves nothing to disk.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class ExplosionC3StatueEntity extends Entity
        implements IEntityAdditionalSpawnData, ElementalJutsuEntity, JutsuCollisionTransparent,
        NpcEncounterPrivacy.FollowsCasterPrivacy {
    /**
     * Age in ticks at which the fizzle began, or -1 while not fizzling. It is synced so clients
     * can freeze the fall at that age.
     */
    private static final DataParameter<Integer> FIZZLE_AGE =
            EntityDataManager.func_187226_a(ExplosionC3StatueEntity.class, DataSerializers.field_187192_b);
    /**
     * Entity id of the caster, synced so clients can resolve the caster in `privacyCaster`. It is
     * -1 until configured.
     */
    private static final DataParameter<Integer> OWNER_ID =
            EntityDataManager.func_187226_a(ExplosionC3StatueEntity.class, DataSerializers.field_187192_b);

    @Nullable private UUID ownerUuid;
    /**
     * Cached live owner. It is re-resolved from `ownerUuid` whenever it is null, dead or in
     * another world.
     */
    @Nullable private LivingEntity cachedOwner;
    private long startTick;
    private double startY;
    private double groundY;
    private float baseYaw;
    private int seed;
    /**
     * False until `configure` or `readSpawnData` runs. An unconfigured statue on the server is
     * removed on its first tick.
     */
    private boolean configured;
    private boolean detonated;
    private boolean flashSent;
    /**
     * Client-side flags, set in `readSpawnData`, that mark one-time puffs as already past for
     * clients that see the statue late.
     */
    public boolean clientGrowPuffDone;
    public boolean clientFizzlePuffDone;

    public ExplosionC3StatueEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        this(ExplosionC3Entities.STATUE, world);
    }

    public ExplosionC3StatueEntity(EntityType<? extends ExplosionC3StatueEntity> type, World world) {
        super(type, world);
        // Collision, gravity and damage are turned off, since the tick sets the position directly
        // from the fall curve.
        this.field_70145_X = true;
        this.func_189654_d(true);
        this.func_184224_h(true);
        this.field_70158_ak = true;
    }

    /**
     * Must be called before the entity is added to the world; the tick removes the statue on the
     * server if this never ran.
     */
    void configure(LivingEntity owner, Vector3d ground, double startY, float yaw, int seed) {
        this.ownerUuid = owner.func_110124_au();
        this.cachedOwner = owner;
        this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
        this.startTick = this.field_70170_p.func_82737_E();
        this.groundY = ground.field_72448_b;
        // The start height is clamped to at least the ground, so the fall never starts below its
        // landing height.
        this.startY = Math.max(ground.field_72448_b, startY);
        this.baseYaw = MathHelper.func_76142_g(yaw);
        this.seed = seed;
        this.configured = true;
        this.func_70107_b(ground.field_72450_a, this.startY, ground.field_72449_c);
        this.field_70177_z = this.baseYaw;
        this.field_70126_B = this.baseYaw;
    }

    @Override
    protected void func_70088_a() {
        this.field_70180_af.func_187214_a(FIZZLE_AGE, -1);
        this.field_70180_af.func_187214_a(OWNER_ID, -1);
    }

    /**
     * Whole ticks since `startTick` plus the render fraction, never negative. For example, world
     * time 1030, `startTick` 1000 and partial 0.5 give 30.5.
     */
    public double age(float partialTicks) {
        return Math.max(0.0D, (double) (this.field_70170_p.func_82737_E() - this.startTick) + partialTicks);
    }

    private int ageTicks() {
        return (int) Math.max(0L, this.field_70170_p.func_82737_E() - this.startTick);
    }

    public double feetY(double age) {
        return ExplosionC3Rules.feetY(this.startY, this.groundY, age);
    }

    public double getGroundY() {
        return this.groundY;
    }

    public double getStartY() {
        return this.startY;
    }

    public float yawAt(double age) {
        return ExplosionC3Rules.yawDegrees(this.baseYaw, age);
    }

    public int getSeed() {
        return this.seed;
    }

    /**
     * A fizzle age of 0 or more counts as fizzling. Only -1 means the statue is still live.
     */
    public boolean isFizzling() {
        return this.field_70180_af.func_187225_a(FIZZLE_AGE) >= 0;
    }

    public double fizzleTicks(float partialTicks) {
        int fizzleAge = this.field_70180_af.func_187225_a(FIZZLE_AGE);
        return fizzleAge < 0 ? 0.0D : Math.max(0.0D, age(partialTicks) - fizzleAge);
    }

    /**
     * The age used for pose. Once fizzling, it stops at the fizzle age. For example, fizzle age 30
     * and age 35.2 give 30, so the statue hangs where it fizzled.
     */
    public double visualAge(float partialTicks) {
        int fizzleAge = this.field_70180_af.func_187225_a(FIZZLE_AGE);
        double age = age(partialTicks);
        return fizzleAge < 0 ? age : Math.min(age, fizzleAge);
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        // Motion is zeroed and the position is set from the closed-form height each tick, on both
        // sides, so client and server agree without movement packets.
        this.func_213317_d(Vector3d.field_186680_a);
        double age = this.visualAge(0.0F);
        this.func_70107_b(this.func_226277_ct_(), this.feetY(age), this.func_226281_cx_());
        this.field_70177_z = this.yawAt(age);
        // Clients only pose the statue. Lifetime, sounds and blasts are decided on the server.
        if (this.field_70170_p.field_72995_K) {
            return;
        }
        if (!this.configured) {
            this.func_70106_y();
            return;
        }

        ServerWorld world = (ServerWorld) this.field_70170_p;
        int ticks = this.ageTicks();
        if (this.isFizzling()) {
            // A fizzling statue lingers 14 ticks after its fizzle age and is then removed, without
            // ever detonating.
            if (this.fizzleTicks(0.0F) >= 14.0D)
                this.func_70106_y();
            return;
        }
        // This is a hard lifetime cap of 90 ticks, in case no contact or impact age ever triggers.
        if (ticks > 90) {
            this.func_70106_y();
            return;
        }
        LivingEntity owner = this.resolveOwner(world);
        // Fizzle as soon as the caster may no longer hold the jutsu.
        if (!ExplosionCasts.isOwnerAuthorized(owner, this, "explosion_c3")) {
            this.fizzle();
            return;
        }
        if (ticks == 27) {
            ExplosionBlastPresentation.playCue(world, ExplosionBlastPresentation.C3_FALL, this.func_226277_ct_(),
                    this.blastOriginY(ticks), this.func_226281_cx_(), SoundCategory.PLAYERS, 4.0F, 1.0F);
        }
        // The flash fires once, from tick 47 on; `sendFlash` guards against repeats.
        if (ticks >= 47)
            this.sendFlash(world);

        // A surface hit above the planned ground takes priority. Otherwise the rules' impact age
        // detonates at the planned ground height.
        Double contactY = this.groundContact(ticks);
        if (contactY != null) {
            this.detonate(world, owner, contactY);
        } else if (ExplosionC3Rules.isImpactAge(ticks)) {
            this.detonate(world, owner, this.groundY);
        }
    }

    private double blastOriginY(double age) {
        return this.feetY(age) + ExplosionC3Rules.blastOriginHeight();
    }

    /** Scans the block column passed during the last tick for a surface
     * above the planned ground; returns its height, or null if none. */
    @Nullable
    private Double groundContact(int ticks) {
        // Ticks at the impact age are skipped because the tick's impact branch handles them, and
        // tick 0 has no previous height to scan from.
        if (ticks <= 0 || ExplosionC3Rules.isImpactAge(ticks))
            return null;
        double from = this.feetY(ticks - 1);
        double to = this.feetY(ticks);
        // For example, a fall from 70.4 to 68.9 scans blocks 70, 69 and 68 from the top down, so
        // the highest surface is found first.
        int topBlock = MathHelper.func_76128_c(from);
        int bottomBlock = MathHelper.func_76128_c(to);
        for (int y = topBlock; y >= bottomBlock; y--) {
            BlockPos pos = new BlockPos(MathHelper.func_76128_c(this.func_226277_ct_()), y,
                    MathHelper.func_76128_c(this.func_226281_cx_()));
            if (!this.field_70170_p.func_175667_e(pos))
                continue;
            BlockState state = this.field_70170_p.func_180495_p(pos);
            VoxelShape shape = state.func_196952_d(this.field_70170_p, pos);
            if (shape.func_197766_b())
                continue;
            double top = y + shape.func_197758_c(Direction.Axis.Y);
            // Surfaces at or just above the planned ground are ignored, since impact handles
            // those. A surface also counts only if its top lies within this tick's span, give or
            // take 0.05. With ground 64, a full block at 69 has top 70.0, which is above 64.05, at
            // least 68.9 and at most 70.45, so 70.0 is returned.
            if (top <= this.groundY + 0.05D || top < to || top > from + 0.05D)
                continue;
            return top;
        }
        return null;
    }

    private void sendFlash(ServerWorld world) {
        if (this.flashSent) {
            return;
        }
        this.flashSent = true;
        // The flash origin always uses the height at age 47, wherever the statue is when the flash
        // is sent.
        Vector3d origin = new Vector3d(this.func_226277_ct_(), this.blastOriginY(47.0D),
                this.func_226281_cx_());
        ExplosionBlastPresentation.flash(world, origin, 40.0D,
                0.85F, 6, this.seed);
    }

    private void detonate(ServerWorld world, LivingEntity owner, double contactY) {
        if (this.detonated) {
            return;
        }
        // The flag is set before any work, so a second call in the same tick cannot blast twice.
        this.detonated = true;
        // Make sure the flash has gone out before the blast.
        this.sendFlash(world);
        // The blast centre is one block above the contact height, at the statue's current x and z.
        Vector3d center = new Vector3d(this.func_226277_ct_(), contactY + 1.0D,
                this.func_226281_cx_());
        ExplosionBlasts.detonate(world, this, owner, center, ExplosionBlastProfile.C3, "explosion_c3", this.seed);
        this.func_70106_y();
    }

    void fizzle() {
        // A fizzle happens only once, only on the server, and never after a detonation.
        if (this.field_70170_p.field_72995_K || this.isFizzling() || this.detonated) {
            return;
        }
        int age = this.ageTicks();
        // Storing the age here freezes `visualAge` and starts the 14-tick removal countdown in the
        // tick.
        this.field_70180_af.func_187227_b(FIZZLE_AGE, age);
        // Sound-only fizzle at the blast origin.
        double origin = this.blastOriginY(age);
        this.field_70170_p.func_184148_a(null, this.func_226277_ct_(), origin, this.func_226281_cx_(),
                SoundEvents.field_187581_bW, SoundCategory.PLAYERS, 3.0F, 0.55F);
        this.field_70170_p.func_184148_a(null, this.func_226277_ct_(), origin, this.func_226281_cx_(),
                SoundEvents.field_187747_eB, SoundCategory.PLAYERS, 3.0F, 0.7F);
    }

    @Nullable
    private LivingEntity resolveOwner(ServerWorld world) {
        LivingEntity owner = this.cachedOwner;
        if (owner == null || owner.field_70128_L || owner.field_70170_p != world) {
            // The lookup result may be null and is cached anyway. The authorization check in the
            // tick then receives that null owner.
            owner = this.ownerUuid == null ? null : JutsuOwnerLifecycle.findLiveLivingOwner(world, this.ownerUuid);
            this.cachedOwner = owner;
        }
        return owner;
    }

    @Override
    public ElementalJutsuEntity.Element getJutsuElement() {
        return ElementalJutsuEntity.Element.NONE;
    }

    @Override
    @Nullable
    public UUID getJutsuOwnerUuid() {
        return this.ownerUuid;
    }

    @Override
    public void dispelJutsu(Entity disperser) {
        if (!this.field_70170_p.field_72995_K && !this.detonated) {
            this.fizzle();
        }
    }

    @Override
    @Nullable
    public Entity privacyCaster() {
        // The synced id is tried first, which works on both sides, with the server's cached owner
        // as a fallback. Only NPC casters are returned; a player caster yields null.
        Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
        if (entity == null) {
            entity = this.cachedOwner;
        }
        return entity instanceof ShinobiNpcEntity.CustomEntity ? entity : null;
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean func_70067_L() {
        return false;
    }

    @Override
    public boolean func_70104_M() {
        return false;
    }

    @Override
    public boolean func_70112_a(double distance) {
        // The squared distance is compared against 192 squared, so the statue is rendered up to
        // 192 blocks away.
        double range = 192.0D;
        return distance < range * range;
    }

    @Override
    public AxisAlignedBB func_184177_bl() {
        // The box is 15 blocks around the column and spans from just below the ground to above the
        // start height plus the statue's height, so it stays rendered throughout the fall.
        double radius = 15.0D;
        double x = this.func_226277_ct_();
        double z = this.func_226281_cx_();
        // Cover the whole fall, from above the start height down to the ground.
        return new AxisAlignedBB(x - radius, this.groundY - 1.0D, z - radius,
                x + radius, Math.max(this.groundY, this.startY) + ExplosionC3Rules.heightBlocks() * 1.2D + 2.0D, z + radius);
    }

    @Override
    public void func_180426_a(double x, double y, double z, float yaw, float pitch,
            int interpolationSteps, boolean teleport) {
        // Once configured, a client ignores server position updates and keeps its own computed
        // pose.
        if (!this.field_70170_p.field_72995_K || !this.configured) {
            super.func_180426_a(x, y, z, yaw, pitch, interpolationSteps, teleport);
        }
    }

    @Override
    protected void func_70037_a(CompoundNBT tag) {
        // A statue loaded from a save is removed at once. Together with the empty write and the
        // `false` save result, it never persists.
        this.func_70106_y();
    }

    @Override
    protected void func_213281_b(CompoundNBT tag) {
    }

    @Override
    public boolean func_184198_c(CompoundNBT tag) {
        return false;
    }

    @Override
    public IPacket<?> func_213297_N() {
        // The Forge spawning packet is used so that `writeSpawnData` and `readSpawnData` carry the
        // fall parameters to clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        // The write order must match `readSpawnData` exactly: long, double, double, float, int,
        // and two var-ints.
        buffer.writeLong(this.startTick);
        buffer.writeDouble(this.startY);
        buffer.writeDouble(this.groundY);
        buffer.writeFloat(this.baseYaw);
        buffer.writeInt(this.seed);
        buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
        buffer.func_150787_b(this.field_70180_af.func_187225_a(FIZZLE_AGE));
    }

    @Override
    public void readSpawnData(PacketBuffer buffer) {
        // The payload must be present and fully consumed; otherwise the read fails before any
        // field is applied.
        StrictPacketValidator.requirePayload(buffer, "C3 statue spawn data");
        long startTick = buffer.readLong();
        double startY = buffer.readDouble();
        double groundY = buffer.readDouble();
        float baseYaw = buffer.readFloat();
        int seed = buffer.readInt();
        int ownerId = buffer.func_150792_a();
        int fizzleAge = buffer.func_150792_a();
        StrictPacketValidator.requireNoTrailingBytes(buffer, "C3 statue spawn data");
        // Non-finite heights or yaw, or a fall longer than 64 blocks, reject the whole packet.
        if (!Double.isFinite(startY) || !Double.isFinite(groundY)
                || Math.abs(startY - groundY) > 64.0D || !Float.isFinite(baseYaw))
            throw new IllegalArgumentException("Invalid C3 statue spawn data");
        this.startTick = startTick;
        this.startY = Math.max(groundY, startY);
        this.groundY = groundY;
        this.baseYaw = MathHelper.func_76142_g(baseYaw);
        this.seed = seed;
        this.field_70180_af.func_187227_b(OWNER_ID, ownerId);
        // The fizzle age is clamped to between -1 and the 90-tick lifetime.
        this.field_70180_af.func_187227_b(FIZZLE_AGE, Math.max(-1,
                Math.min(fizzleAge, 90)));
        this.configured = true;
        double age = this.visualAge(0.0F);
        this.func_70107_b(this.func_226277_ct_(), this.feetY(age), this.func_226281_cx_());
        // The previous positions are set to the current height, so the first frame does not
        // interpolate from the spawn position.
        this.field_70137_T = this.func_226278_cu_();
        this.field_70167_r = this.func_226278_cu_();
        this.field_70177_z = this.yawAt(age);
        this.field_70126_B = this.field_70177_z;
        // A client that first sees the statue after age 7 skips the grow puff. It skips the fizzle
        // puff once more than 3 ticks have passed since the fizzle.
        this.clientGrowPuffDone = age > 7.0D;
        this.clientFizzlePuffDone =
                fizzleAge >= 0 && this.fizzleTicks(0.0F) > 3.0D;
    }
}
