/*
 * Keeps a summoned creature in place and shares its state between server and client through synced
 * entity data: the variant, the phase, the phase-start and birth ticks, the owner id and two
 * occupant ids. Code elsewhere calls initialize once, then syncPhase whenever the lifecycle
 * changes phase and syncOccupants when occupants change. Phase and variant are stored as enum
 * ordinals and read back through cached values() arrays. pose and anchor turn elapsed time into
 * animation samples and bone positions in the world. The tick and movement overrides pin it to
 * fixedPosition and fixedYaw on the server, and it removes itself once NarakaPathJutsu stops
 * managing it.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.CreatureEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class KingOfHellEntity extends CreatureEntity {
    /**
     * VARIANT and PHASE hold enum ordinals; phase() and variant() index the values() arrays with
     * them, so a stored number outside an enum's range would throw.
     */
    private static final DataParameter<Integer> VARIANT = EntityDataManager.func_187226_a(KingOfHellEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> PHASE = EntityDataManager.func_187226_a(KingOfHellEntity.class, DataSerializers.field_187192_b);
    /**
     * Holds the "birth" and "start" game ticks; syncPhase rewrites only "start", so the birth tick
     * set by initialize is kept.
     */
    private static final DataParameter<CompoundNBT> TIMING = EntityDataManager.func_187226_a(KingOfHellEntity.class, DataSerializers.field_192734_n);
    /**
     * OWNER, LEFT and RIGHT hold entity ids and stay -1 until they are set.
     */
    private static final DataParameter<Integer> OWNER = EntityDataManager.func_187226_a(KingOfHellEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> LEFT = EntityDataManager.func_187226_a(KingOfHellEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> RIGHT = EntityDataManager.func_187226_a(KingOfHellEntity.class, DataSerializers.field_187192_b);
    /**
     * When non-null on the server, the tick and func_70107_b force the entity back to this point;
     * riseOnWater clears it briefly.
     */
    private Vector3d fixedPosition;
    private float fixedYaw;
    private static final KingOfHellLifecycle.Phase[] PHASES = KingOfHellLifecycle.Phase.values();
    private static final KingOfHellLifecycle.Variant[] VARIANTS = KingOfHellLifecycle.Variant.values();
    /**
     * Cache key for pose(): cachedPose is reused only while the tick, phase start, partial and
     * phase all match these fields.
     */
    private long poseTick = Long.MIN_VALUE;
    private long poseStart;
    private float posePartial;
    private KingOfHellLifecycle.Phase posePhase;
    private KingOfHellPose.Sample cachedPose;

    public KingOfHellEntity(EntityType<? extends KingOfHellEntity> type, World world) {
        super(type, world);
        func_94061_f(true);
        func_189654_d(true);
        func_110163_bv();
    }

    /**
     * The packet is not read; the entity is built from KING_OF_HELL and gets its state later
     * through the synced data.
     */
    public KingOfHellEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        this(KingOfHellEntities.KING_OF_HELL, world);
    }

    @Override
    protected void func_70088_a() {
        super.func_70088_a();
        field_70180_af.func_187214_a(VARIANT, 0);
        field_70180_af.func_187214_a(PHASE, 0);
        field_70180_af.func_187214_a(TIMING, new CompoundNBT());
        field_70180_af.func_187214_a(OWNER, -1);
        field_70180_af.func_187214_a(LEFT, -1);
        field_70180_af.func_187214_a(RIGHT, -1);
    }

    /**
     * Pins the entity at position, facing the owner's yaw, records the variant, owner id and birth
     * tick, then applies the lifecycle's phase and sets max and current health to the variant's
     * health, e.g. 500 for REPAIR and 1000 for INTERROGATE.
     */
    void initialize(LivingEntity owner, KingOfHellLifecycle state, Vector3d position) {
        fixedPosition = position;
        fixedYaw = owner.field_70177_z;
        func_70012_b(position.field_72450_a, position.field_72448_b, position.field_72449_c, fixedYaw, 0.0F);
        field_70180_af.func_187227_b(VARIANT, state.variant.ordinal());
        field_70180_af.func_187227_b(OWNER, owner.func_145782_y());
        CompoundNBT timing = new CompoundNBT();
        timing.func_74772_a("birth", field_70170_p.func_82737_E());
        field_70180_af.func_187227_b(TIMING, timing);
        syncPhase(state);
        func_110148_a(Attributes.field_233818_a_).func_111128_a(state.variant.health);
        func_70606_j(state.variant.health);
    }

    /**
     * Copies the lifecycle's phase and its start tick into synced data, which phaseSeconds and
     * pose read on either side.
     */
    void syncPhase(KingOfHellLifecycle state) {
        field_70180_af.func_187227_b(PHASE, state.phase().ordinal());
        CompoundNBT timing = field_70180_af.func_187225_a(TIMING).func_74737_b();
        timing.func_74772_a("start", state.started());
        field_70180_af.func_187227_b(TIMING, timing);
    }

    void syncOccupants(int left, int right) {
        field_70180_af.func_187227_b(LEFT, left);
        field_70180_af.func_187227_b(RIGHT, right);
    }

    public KingOfHellLifecycle.Phase phase() {
        return PHASES[field_70180_af.func_187225_a(PHASE)];
    }

    public KingOfHellLifecycle.Variant variant() {
        return VARIANTS[field_70180_af.func_187225_a(VARIANT)];
    }

    /**
     * Prefers a player owner; otherwise returns the entity with the owner id if it is living, else
     * null.
     */
    public LivingEntity getCombatOwner() {
        PlayerEntity player = getOwner();
        if (player != null) return player;
        Entity owner = field_70170_p.func_73045_a(ownerId());
        return owner instanceof LivingEntity ? (LivingEntity) owner : null;
    }

    public PlayerEntity getOwner() {
        Entity owner = field_70170_p.func_73045_a(ownerId());
        return owner instanceof PlayerEntity ? (PlayerEntity) owner : null;
    }

    public int ownerId() {
        return field_70180_af.func_187225_a(OWNER);
    }

    /**
     * Index 0 reads LEFT and any other index reads RIGHT; the value is -1 until syncOccupants
     * runs.
     */
    public int occupantId(int index) {
        return field_70180_af.func_187225_a(index == 0 ? LEFT : RIGHT);
    }

    /**
     * Clamped at zero, e.g. start 100, game time 130 and partial 0.5 give 30.5 / 20 = 1.525
     * seconds.
     */
    public double phaseSeconds(float partial) {
        // Game time plus partial ticks, at 20 ticks per second.
        long phaseStart = field_70180_af.func_187225_a(TIMING).func_74763_f("start");
        return Math.max(0F, field_70170_p.func_82737_E() - phaseStart + partial) / 20.0;
    }

    /**
     * Same as phaseSeconds but counted from the birth tick, so it keeps rising across phase
     * changes.
     */
    public double lifeSeconds(float partial) {
        long birth = field_70180_af.func_187225_a(TIMING).func_74763_f("birth");
        return Math.max(0F, field_70170_p.func_82737_E() - birth + partial) / 20.0;
    }

    /**
     * Multiple calls per frame with the same partial share one sample; a new tick, phase, phase
     * start or partial causes resampling.
     */
    public KingOfHellPose.Sample pose(float partial) {
        long tick = field_70170_p.func_82737_E();
        long start = field_70180_af.func_187225_a(TIMING).func_74763_f("start");
        KingOfHellLifecycle.Phase currentPhase = phase();
        if (cachedPose != null && poseTick == tick && poseStart == start && posePartial == partial && posePhase == currentPhase)
            return cachedPose;
        poseTick = tick;
        poseStart = start;
        posePartial = partial;
        posePhase = currentPhase;
        return cachedPose = KingOfHellPose.INSTANCE.sample(currentPhase, phaseSeconds(partial), lifeSeconds(partial));
    }

    /**
     * Rotates the bone offset's x and z about the vertical axis by the entity's yaw, then adds the
     * entity's position; at yaw 90, offset (1, y, 0) becomes (0, y, 1).
     */
    public Vector3d anchor(String bone, float partial) {
        double[] p = pose(partial).anchor(bone);
        double yaw = Math.toRadians(field_70177_z);
        double c = Math.cos(yaw), s = Math.sin(yaw);
        return func_213303_ch().func_72441_c(c * p[0] - s * p[2], p[1], s * p[0] + c * p[2]);
    }

    /**
     * Horizontal unit vector for the current yaw: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0,
     * 0).
     */
    public Vector3d forward() {
        double yaw = Math.toRadians(field_70177_z);
        return new Vector3d(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    /**
     * With fixedPosition null, the pinning in the tick and in func_70107_b is off during the move;
     * the finally block pins the entity where the move ended, even if the move throws.
     */
    void riseOnWater(Vector3d step) {
        fixedPosition = null;
        try {
            func_213315_a(MoverType.SELF, step);
        } finally {
            fixedPosition = func_213303_ch();
        }
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        if (!field_70170_p.field_72995_K && fixedPosition != null) {
            if (func_195048_a(fixedPosition) > 1.0E-8) {
                func_70107_b(fixedPosition.field_72450_a, fixedPosition.field_72448_b, fixedPosition.field_72449_c);
            }
            SummonWaterSupport.tickStationary(this);
            // Sets field_70177_z, the yaw that anchor and forward read, together with the other
            // rotation fields here, so the facing never changes.
            field_70758_at = field_70759_as = field_70760_ar = fixedYaw;
            field_70761_aq = field_70126_B = field_70177_z = fixedYaw;
        }
        func_213317_d(Vector3d.field_186680_a);
        field_70143_R = 0.0F;
        field_70725_aQ = 0;
        // Removes the entity on the server once NarakaPathJutsu stops managing it.
        if (!field_70170_p.field_72995_K && !NarakaPathJutsu.isManaged(this)) func_70106_y();
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        if (field_70170_p.field_72995_K || phase() == KingOfHellLifecycle.Phase.MATERIALIZING || phase() == KingOfHellLifecycle.Phase.DISMISSING)
            return false;
        if (!NarakaPathJutsu.canDamage(this, source)) return false;
        return super.func_70097_a(source, amount);
    }

    @Override
    public void func_70645_a(DamageSource source) {
        NarakaPathJutsu.destroy(this);
        func_70606_j(1.0F);
    }

    @Override
    public boolean func_70104_M() {
        return false;
    }

    @Override
    public AxisAlignedBB func_184177_bl() {
        return func_174813_aQ().func_72314_b(4.0D, 5.0D, 4.0D);
    }

    @Override
    public void func_70107_b(double x, double y, double z) {
        if (!field_70170_p.field_72995_K && fixedPosition != null) super.func_70107_b(fixedPosition.field_72450_a, fixedPosition.field_72448_b, fixedPosition.field_72449_c);
        else super.func_70107_b(x, y, z);
    }

    @Override
    public void func_70108_f(Entity entity) {
    }

    @Override
    public void func_70024_g(double x, double y, double z) {
    }

    @Override
    public void func_233627_a_(float strength, double x, double z) {
    }

    @Override
    public void func_213352_e(Vector3d movement) {
        func_213317_d(Vector3d.field_186680_a);
    }

    @Override
    public boolean func_213397_c(double distance) {
        return false;
    }

    @Override
    protected ActionResultType func_230254_b_(PlayerEntity player, Hand hand) {
        if (field_70170_p.field_72995_K) return ActionResultType.SUCCESS;
        return NarakaPathJutsu.enterRepair(this, player) ? ActionResultType.SUCCESS : ActionResultType.PASS;
    }

    /**
     * Forge's spawn packet, which pairs with the constructor that takes
     * FMLPlayMessages.SpawnEntity.
     */
    public IPacket<?> func_213297_N() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void func_70106_y() {
        if (!field_70170_p.field_72995_K) NarakaPathJutsu.onRemoved(this);
        super.func_70106_y();
    }
}
