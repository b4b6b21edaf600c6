/*
 * Places a stationary tag that arms, burns a fuse and detonates. Each server tick it resolves its
 * owner, removes itself when the owner is gone or dead, the bound fight is over or its age passes
 * 160, plays the ignition at the arm tick, may move the detonation tick once on proximity, and
 * calls the detonation when its age reaches that tick. The client only emits particles. Timing and
 * owner id live in synced data parameters. Throw origin, flight length, fuse, seed and age reach
 * the client once through the spawn data, which must be written and read in the same order.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * A placed explosive tag: it arms, burns down its fuse and detonates, optionally early when a
 * hostile comes within reach. It is not saved with the world.
 */
public final class ExplosiveTagEntity extends Entity implements IEntityAdditionalSpawnData,
        JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {
    /**
     * Bits of the server-only flags field; this field is never synced or written to the spawn
     * data.
     */
    static final int FLAG_PROXIMITY = 1;
    static final int FLAG_FIGHT_BOUND = 1 << 1;
    private static final DataParameter<Integer> OWNER_ID = EntityDataManager.<Integer>func_187226_a(ExplosiveTagEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> ARM_AT = EntityDataManager.<Integer>func_187226_a(ExplosiveTagEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> DETONATE_AT = EntityDataManager.<Integer>func_187226_a(ExplosiveTagEntity.class, DataSerializers.field_187192_b);
    /**
     * Stays -1 until a proximity trigger stores the age it fired at; isRacing tests for a value of
     * 0 or more.
     */
    private static final DataParameter<Integer> TRIGGER_AT = EntityDataManager.<Integer>func_187226_a(ExplosiveTagEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Float> PAPER_YAW = EntityDataManager.<Float>func_187226_a(ExplosiveTagEntity.class, DataSerializers.field_187193_c);
    /**
     * Set only by configure, so on the client it stays null and resolveOwner accepts any living
     * entity with the synced id.
     */
    private UUID ownerUuid;
    /**
     * Only read by privacyCaster, as a fallback when the owner can no longer be resolved.
     */
    @Nullable
    private Entity cachedOwner;
    private int flags;
    /**
     * The default of 30 matches the default detonation tick set up in func_70088_a.
     */
    private int fuseTicks = 30;
    private Vector3d throwOrigin = Vector3d.field_186680_a;
    /**
     * Never changed on the server, so clients normally receive 8.
     */
    private int flightTicks = 8;
    private int visualSeed;

    public ExplosiveTagEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        this(ExplosiveTagEntities.EXPLOSIVE_TAG, world);
    }

    public ExplosiveTagEntity(EntityType<? extends ExplosiveTagEntity> type, World world) {
        super(type, world);
        this.field_70145_X = true;
        this.func_189654_d(true);
        this.field_70158_ak = true;
    }

    /**
     * Must run before the entity is spawned, since it fills the synced values and the fields that
     * writeSpawnData sends. The arm tick is fixed at 10 and the fuse is raised to at least 1, so a
     * fuse of 0 becomes 1.
     */
    void configure(LivingEntity owner, Vector3d rest, Vector3d from, int fuse,
            boolean proximity, float paperYaw, int seed) {
        this.ownerUuid = owner.func_110124_au();
        this.cachedOwner = owner;
        this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
        this.fuseTicks = Math.max(1, fuse);
        int arm = 10;
        this.field_70180_af.func_187227_b(ARM_AT, arm);
        this.field_70180_af.func_187227_b(DETONATE_AT,
            ExplosiveTagBalance.naturalDetonationTick(arm, fuseTicks));
        this.field_70180_af.func_187227_b(PAPER_YAW, paperYaw);
        // Tags from an NPC attached to a fight are removed once that fight ends.
        this.flags = (proximity ? FLAG_PROXIMITY : 0)
            | ((owner instanceof ShinobiNpcEntity.CustomEntity icee
                && NpcFightRuntime.isAttached(icee)) ? FLAG_FIGHT_BOUND : 0);
        this.throwOrigin = from;
        this.visualSeed = seed;
        this.func_70107_b(rest.field_72450_a, rest.field_72448_b, rest.field_72449_c);
    }

    @Override
    protected void func_70088_a() {
        // An owner id of -1 matches no entity until configure sets it.
        this.field_70180_af.func_187214_a(OWNER_ID, -1);
        this.field_70180_af.func_187214_a(ARM_AT, 10);
        this.field_70180_af.func_187214_a(DETONATE_AT,
            ExplosiveTagBalance.naturalDetonationTick(10, 30));
        this.field_70180_af.func_187214_a(TRIGGER_AT, -1);
        this.field_70180_af.func_187214_a(PAPER_YAW, 0.0F);
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        // Motion is cleared every tick so the tag never drifts from where it was placed.
        this.func_213317_d(Vector3d.field_186680_a);
        if (this.field_70170_p.field_72995_K) {
            ExplosiveTagEntities.emitBurningTagParticles(this);
            return;
        }
        LivingEntity owner = this.resolveOwner();
        // The age cap of 160 matches the upper clamp that readSpawnData applies to the detonation
        // tick.
        if (owner == null || !owner.func_70089_S() || this.fightEnded(owner)
            || this.field_70173_aa > 160) {
            this.func_70106_y();
            return;
        }
        int age = this.field_70173_aa;
        int arm = this.getArmTick();
        // Equality means the ignition plays on a single tick only.
        if (age == arm) {
            ExplosiveTagEntities.playIgnition(this, owner);
        }
        // Fires at most once, after arming, and only while more than 6 ticks remain: with
        // detonation at 40, age 33 can still trigger but age 34 cannot. TRIGGER_AT is written
        // first, and the old detonation tick is read when computing the new one.
        if ((flags & FLAG_PROXIMITY) != 0 && age >= arm && this.getTriggerTick() < 0
            && this.getDetonateTick() - age > 6 && hostileWithinReach(owner)) {
            this.field_70180_af.func_187227_b(TRIGGER_AT, age);
            this.field_70180_af.func_187227_b(DETONATE_AT,
                ExplosiveTagBalance.proximityDetonationTick(age, arm, this.getDetonateTick()));
        }
        // The tag is removed right after detonating, so the blast happens once.
        if (age >= this.getDetonateTick()) {
            // The blast centre sits 0.12 above the tag.
            Vector3d center = this.func_213303_ch().func_72441_c(0.0, 0.12, 0.0);
            ExplosiveTagEntities.detonate((ServerWorld) this.field_70170_p, this, owner,
                center, ExplosiveTagBalance.TAG, this.visualSeed);
            this.func_70106_y();
        }
    }

    /**
     * True only for tags flagged at configure whose owner is still the NPC type and whose fight is
     * no longer live.
     */
    private boolean fightEnded(LivingEntity owner) {
        return (this.flags & FLAG_FIGHT_BOUND) != 0
            && owner instanceof ShinobiNpcEntity.CustomEntity icee
            && !NpcFightRuntime.isFightLive(icee);
    }

    /**
     * The box reaches 1.5 sideways, 0.5 below and 2 above; the loop then keeps a horizontal circle
     * of radius 1.5. A candidate at dx 1.2, dz 1.2 is inside the box but gives 2.88 against 2.25
     * and is rejected.
     */
    private boolean hostileWithinReach(LivingEntity owner) {
        double reach = 1.5;
        AxisAlignedBB box = new AxisAlignedBB(this.func_226277_ct_() - reach, this.func_226278_cu_() - 0.5,
            this.func_226281_cx_() - reach, this.func_226277_ct_() + reach, this.func_226278_cu_() + 2.0,
            this.func_226281_cx_() + reach);
        // Only NPC owners contribute a target.
        LivingEntity ownerTarget = owner instanceof ShinobiNpcEntity.CustomEntity icee
            ? icee.func_70638_az() : null;
        // Candidates: players, the owner's current target, and trap triggers of player owners.
        List<LivingEntity> near = this.field_70170_p.func_175647_a(LivingEntity.class, box,
            entity -> entity != owner && entity.func_70089_S() && !entity.func_175149_v()
                && (entity instanceof PlayerEntity || entity == ownerTarget
                    || owner instanceof PlayerEntity
                        && ExplosiveTagEntities.isPlayerTrapTrigger(owner, entity)));
        // Returns at the first candidate that passes both the distance test and canTrigger.
        for (LivingEntity candidate : near) {
            double dx = candidate.func_226277_ct_() - this.func_226277_ct_();
            double dz = candidate.func_226281_cx_() - this.func_226281_cx_();
            if (dx * dx + dz * dz <= reach * reach
                && ExplosiveTagEntities.canTrigger(owner, candidate)) {
                return true;
            }
        }
        return false;
    }

    public int getArmTick() {
        return this.field_70180_af.func_187225_a(ARM_AT);
    }

    public int getDetonateTick() {
        return this.field_70180_af.func_187225_a(DETONATE_AT);
    }

    public int getTriggerTick() {
        return this.field_70180_af.func_187225_a(TRIGGER_AT);
    }

    public float getPaperYaw() {
        return this.field_70180_af.func_187225_a(PAPER_YAW);
    }

    public int getVisualSeed() {
        return visualSeed;
    }

    public int getFlightTicks() {
        return flightTicks;
    }

    public Vector3d getThrowOrigin() {
        return throwOrigin;
    }

    /**
     * Strictly greater, so at age equal to the arm tick with partialTicks 0 the tag is not yet
     * lit.
     */
    public boolean isLit(float partialTicks) {
        return this.field_70173_aa + partialTicks > this.getArmTick();
    }

    public float getBurnProgress(float partialTicks) {
        return ExplosiveTagBalance.burnProgress(this.field_70173_aa + partialTicks,
            this.getArmTick(), this.getDetonateTick(), this.getTriggerTick(), fuseTicks);
    }

    public boolean isRacing() {
        return this.getTriggerTick() >= 0;
    }

    /**
     * Age plus partial tick over the flight length, clamped to 0..1: age 4 with 0.5 partial over 8
     * ticks gives 0.5625.
     */
    public float getFlightProgress(float partialTicks) {
        if (flightTicks <= 0) {
            return 1.0F;
        }
        return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / flightTicks, 0.0F, 1.0F);
    }

    /**
     * The synced id is accepted when no UUID is known or the UUID matches. Otherwise the server
     * looks the owner up by UUID and rewrites OWNER_ID with its current id; the client then gets
     * null.
     */
    @Nullable
    public LivingEntity resolveOwner() {
        Entity byId = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
        if (byId instanceof LivingEntity living
            && (ownerUuid == null || ownerUuid.equals(byId.func_110124_au()))) {
            return living;
        }
        // Fall back to the UUID when the synced id no longer matches the owner.
        if (this.field_70170_p instanceof ServerWorld world && ownerUuid != null) {
            Entity byUuid = world.func_217461_a(ownerUuid);
            if (byUuid instanceof LivingEntity living) {
                this.field_70180_af.func_187227_b(OWNER_ID, byUuid.func_145782_y());
                return living;
            }
        }
        return null;
    }

    /**
     * Compares by UUID when known, otherwise by the synced entity id.
     */
    public boolean isOwnedBy(LivingEntity owner) {
        return owner != null && (ownerUuid != null
            ? ownerUuid.equals(owner.func_110124_au())
            : this.field_70180_af.func_187225_a(OWNER_ID) == owner.func_145782_y());
    }

    /** The NPC caster whose encounter privacy this tag follows, if any. */
    @Override
    @Nullable
    public Entity privacyCaster() {
        // Falls back to cachedOwner, and only an NPC caster is returned.
        Entity caster = this.resolveOwner();
        if (caster == null) caster = cachedOwner;
        return caster instanceof ShinobiNpcEntity.CustomEntity ? caster : null;
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // Damage of any kind is ignored.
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
        // The argument is checked against 72 squared, so it is treated as a squared distance.
        return distance < 72.0 * 72.0;
    }

    @Override
    protected void func_70037_a(CompoundNBT compound) {
        // Tags are not persisted; one loaded from a save removes itself.
        this.func_70106_y();
    }

    @Override
    protected void func_213281_b(CompoundNBT compound) {}

    @Override
    public IPacket<?> func_213297_N() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        // The field order here must match readSpawnData exactly; the throw origin is narrowed to
        // floats.
        buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
        buffer.writeFloat((float) throwOrigin.field_72450_a);
        buffer.writeFloat((float) throwOrigin.field_72448_b);
        buffer.writeFloat((float) throwOrigin.field_72449_c);
        buffer.func_150787_b(flightTicks);
        buffer.func_150787_b(this.getArmTick());
        buffer.func_150787_b(this.getDetonateTick());
        // The shift keeps the varint non-negative; readSpawnData subtracts the 1 again.
        buffer.func_150787_b(this.getTriggerTick() + 1); // -1..n becomes 0..n+1
        buffer.func_150787_b(fuseTicks);
        buffer.writeFloat(this.getPaperYaw());
        buffer.writeInt(visualSeed);
        // The age is sent so a client that starts tracking late picks up the fuse mid-burn.
        buffer.func_150787_b(this.field_70173_aa);
    }

    @Override
    public void readSpawnData(PacketBuffer buffer) {
        // Checked before any read, and trailing bytes are checked after the last one.
        StrictPacketValidator.requirePayload(buffer, "Explosive tag spawn data");
        this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
        float x = buffer.readFloat();
        float y = buffer.readFloat();
        float z = buffer.readFloat();
        // A non-finite origin falls back to the entity's current position.
        throwOrigin = Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z)
            ? new Vector3d(x, y, z) : this.func_213303_ch();
        // Clamps: flight 0..40, arm 1..80, detonation and fuse 1..160.
        flightTicks = MathHelper.func_76125_a(buffer.func_150792_a(), 0, 40);
        this.field_70180_af.func_187227_b(ARM_AT, MathHelper.func_76125_a(buffer.func_150792_a(), 1, 80));
        this.field_70180_af.func_187227_b(DETONATE_AT, MathHelper.func_76125_a(buffer.func_150792_a(), 1, 160));
        // Not clamped; a received 0 becomes -1, meaning no trigger.
        this.field_70180_af.func_187227_b(TRIGGER_AT, buffer.func_150792_a() - 1);
        fuseTicks = MathHelper.func_76125_a(buffer.func_150792_a(), 1, 160);
        float yaw = buffer.readFloat();
        this.field_70180_af.func_187227_b(PAPER_YAW, Float.isFinite(yaw) ? yaw : 0.0F);
        visualSeed = buffer.readInt();
        // A negative age is raised to 0.
        this.field_70173_aa = Math.max(0, buffer.func_150792_a());
        StrictPacketValidator.requireNoTrailingBytes(buffer, "Explosive tag spawn data");
    }
}
