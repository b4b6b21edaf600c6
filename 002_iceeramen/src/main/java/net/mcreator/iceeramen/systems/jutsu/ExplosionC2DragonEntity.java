/*
 * A flying, rideable summon whose body is split into hitbox parts, with its state kept on the
 * server and smoothed on clients. The server sets the owner, seed and birth tick in initialize,
 * then each tick passes the body to ExplosionC2DragonSummons.tickBody and republishes yaw and
 * pitch as synced data. Clients ease bank, yaw and pitch toward those synced values and glide on
 * the received motion plus corrections from ExplosionClientMotion. A pose sampled from
 * ExplosionC2DragonRig by age and mouth age drives anchors, the seat and the Part boxes, which are
 * re-placed every tick and hidden once the dragon is not ready. Lethal damage starts the end
 * sequence instead of a normal death, and a dragon read from saved data removes itself.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.CreatureEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.scoreboard.Team;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Owner, birth, seed, bank and orientation travel in the spawn packet, written by writeSpawnData
 * and read back in the same order by readSpawnData.
 */
public final class ExplosionC2DragonEntity extends CreatureEntity implements IEntityAdditionalSpawnData {
    /**
     * Values of the synced PHASE parameter; within this class only startDivePhase changes it, and
     * only from flying to diving.
     */
    public static final int PHASE_FLYING = 0;
    public static final int PHASE_DIVING = 1;

    // Synced-data marker for "mouth not animating", below any tick offset a
    // live entity can reach.
    private static final int NO_MOUTH = -100_000;

    /**
     * Holds the owner's numeric entity id, -1 until initialize; getOwner also checks the UUID, so
     * another entity that later holds the same id is not taken for the owner.
     */
    private static final DataParameter<Integer> OWNER = EntityDataManager.func_187226_a(ExplosionC2DragonEntity.class, DataSerializers.field_187192_b);
    /**
     * Starts at 6 missiles and 4 mines; the package setters clamp negative values to 0, and the
     * missile count is also passed to hitZones.
     */
    private static final DataParameter<Integer> MISSILES = EntityDataManager.func_187226_a(ExplosionC2DragonEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> MINES = EntityDataManager.func_187226_a(ExplosionC2DragonEntity.class, DataSerializers.field_187192_b);
    /**
     * Mouth start stored as ticks since birth, not as world time, so it fits an int and compares
     * directly with age().
     */
    private static final DataParameter<Integer> MOUTH_AT = EntityDataManager.func_187226_a(ExplosionC2DragonEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> PHASE = EntityDataManager.func_187226_a(ExplosionC2DragonEntity.class, DataSerializers.field_187192_b);
    /**
     * Roll set by the server; each client tick clientBank closes half the remaining gap to it.
     */
    private static final DataParameter<Float> BANK = EntityDataManager.func_187226_a(ExplosionC2DragonEntity.class, DataSerializers.field_187193_c);
    /**
     * Mirrors the server yaw and pitch, refreshed every server tick by publishOrientation.
     */
    private static final DataParameter<Float> YAW = EntityDataManager.func_187226_a(ExplosionC2DragonEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> PITCH = EntityDataManager.func_187226_a(ExplosionC2DragonEntity.class, DataSerializers.field_187193_c);
    /**
     * Fraction of the remaining gap closed per client tick: a pitch of 0 with a target of 20
     * becomes 13, then 17.55.
     */
    private static final float CLIENT_TURN_EASING = 0.65f;

    /**
     * One Part per rig region; updateParts indexes the boxes from hitZones by the same index, so
     * that array must hold at least this many entries.
     */
    private final Part[] parts = new Part[ExplosionC2DragonRig.regionCount()];

    private UUID ownerUuid;
    /**
     * World game time at initialize on the server, or the value from the spawn packet on clients;
     * every age is measured from it.
     */
    private long birth;
    int seed;

    // Rider input as last applied on the server.
    float forwardInput;
    float strafeInput;
    float aimYaw;
    float aimPitch;
    int buttons;
    int inputSequence = -1;
    long inputTick = -100;
    MountedSummonControl.State restraint;
    boolean wasMounted;

    // Server-side firing cooldowns and mouth state.
    long nextMissileAt;
    long nextMineAt;
    boolean mouthMine;
    boolean mouthReleased;

    // Dive plan; the entity is never saved, so none of this is serialized.
    Vector3d diveTarget;
    LivingEntity diveHoming;
    int diveTicks;
    int diveMaxTicks;
    int diveStalled;
    double diveSpeed;
    double diveLastDistance;
    LivingEntity diveOwner;

    private float clientBank;
    private float prevClientBank;
    private final ExplosionClientMotion clientMotion = new ExplosionClientMotion(3);

    /**
     * NaN never compares equal to any float, and cachedPose starts null, so the first pose call
     * always samples.
     */
    private long poseTick = Long.MIN_VALUE;
    private float posePartial = Float.NaN;
    private AnimalPose.Sample cachedPose;

    public ExplosionC2DragonEntity(EntityType<? extends ExplosionC2DragonEntity> type, World world) {
        super(type, world);
        this.func_94061_f(true);
        this.func_189654_d(true);
        this.field_70138_W = 0;
        // Parts must exist before the id assignment below so that the id setter override can
        // number them.
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i] = new Part(this);
        }
        // Reserve consecutive ids for the root and its parts.
        this.func_145769_d(field_213331_b.getAndAdd(this.parts.length + 1) + 1);
    }

    /**
     * The message is not read here; the owner, birth, seed and orientation arrive afterwards
     * through readSpawnData.
     */
    public ExplosionC2DragonEntity(FMLPlayMessages.SpawnEntity message, World world) {
        this(ExplosionC2Entities.DRAGON, world);
    }

    @Override
    protected void func_70088_a() {
        super.func_70088_a();
        // Defaults in effect until initialize, or until the spawn data is applied on a client.
        this.field_70180_af.func_187214_a(OWNER, -1);
        this.field_70180_af.func_187214_a(MISSILES, 6);
        this.field_70180_af.func_187214_a(MINES, 4);
        this.field_70180_af.func_187214_a(MOUTH_AT, NO_MOUTH);
        this.field_70180_af.func_187214_a(PHASE, PHASE_FLYING);
        this.field_70180_af.func_187214_a(BANK, 0f);
        this.field_70180_af.func_187214_a(YAW, 0f);
        this.field_70180_af.func_187214_a(PITCH, 0f);
    }

    /**
     * Server-side setup: the owner's yaw is copied into every yaw field so there is no
     * interpolation swing on the first frame, the value 600 is set, and publishOrientation pushes
     * the same yaw to clients.
     */
    void initialize(LivingEntity owner, int seed) {
        this.ownerUuid = owner.func_110124_au();
        this.field_70180_af.func_187227_b(OWNER, owner.func_145782_y());
        this.birth = this.field_70170_p.func_82737_E();
        this.seed = seed;
        float yaw = owner.field_70177_z;
        this.aimYaw = yaw;
        this.field_70126_B = yaw;
        this.field_70177_z = yaw;
        this.field_70761_aq = this.field_70759_as = this.field_70177_z;
        this.func_70606_j(600.0F);
        this.publishOrientation();
    }

    /** Publish the model orientation for clients. */
    void publishOrientation() {
        this.field_70180_af.func_187227_b(YAW, this.field_70177_z);
        this.field_70180_af.func_187227_b(PITCH, this.field_70125_A);
    }

    @Nullable
    public UUID getOwnerUUID() {
        return this.ownerUuid;
    }

    public int ownerId() {
        return this.field_70180_af.func_187225_a(OWNER);
    }

    @Nullable
    public LivingEntity getOwner() {
        // Returns null when the id is -1, the entity is missing or not living, no owner UUID is
        // known, or the UUID differs.
        Entity entity = this.field_70170_p.func_73045_a(ownerId());
        return entity instanceof LivingEntity && ownerUuid != null && ownerUuid.equals(entity.func_110124_au()) ? (LivingEntity) entity : null;
    }

    public long birthTick() {
        return this.birth;
    }

    /**
     * Ticks since birth plus the partial tick: birth 1000, world time 1012 and partial 0.5 give
     * 12.5.
     */
    public double age(float partialTick) {
        return this.field_70170_p.func_82737_E() - this.birth + partialTick;
    }

    public int missilesLeft() {
        return this.field_70180_af.func_187225_a(MISSILES);
    }

    public int minesLeft() {
        return this.field_70180_af.func_187225_a(MINES);
    }

    void missilesLeft(int value) {
        this.field_70180_af.func_187227_b(MISSILES, Math.max(0, value));
    }

    void minesLeft(int value) {
        this.field_70180_af.func_187227_b(MINES, Math.max(0, value));
    }

    // --- end sequence ----------------------------------------------------

    public boolean diving() {
        return this.field_70180_af.func_187225_a(PHASE) == PHASE_DIVING;
    }

    void startDivePhase() {
        this.field_70180_af.func_187227_b(PHASE, PHASE_DIVING);
    }

    /** Alive, not removed and not diving. */
    public boolean ready() {
        return this.func_70089_S() && !this.field_70128_L && !this.diving();
    }

    public double mouthAge(float partialTick) {
        // Returns -1 when no mouth start is set or more than 18 ticks have passed; a mouth opened
        // at age 30 gives 10.25 at age 40.25 and -1 at age 48.1.
        int at = this.field_70180_af.func_187225_a(MOUTH_AT);
        if (at == NO_MOUTH) {
            return -1.0d;
        }
        double age = this.age(partialTick) - at;
        return age > 18.0d ? -1.0d : age;
    }

    /**
     * True throughout the 18-tick window, including the tick the mouth opens.
     */
    boolean mouthBusy() {
        return mouthAge(0f) >= 0.0d;
    }

    /**
     * Resets mouthMine and mouthReleased for the new shot; changing MOUTH_AT also clears the pose
     * cache through the observer below.
     */
    void openMouth(boolean mine) {
        this.field_70180_af.func_187227_b(MOUTH_AT, (int) (this.field_70170_p.func_82737_E() - this.birth));
        this.mouthMine = mine;
        this.mouthReleased = false;
    }

    void bank(float value) {
        this.field_70180_af.func_187227_b(BANK, value);
    }

    float serverBank() {
        return this.field_70180_af.func_187225_a(BANK);
    }

    /**
     * Yaw goes through angle interpolation, so it can wrap past ±180, while pitch is interpolated
     * linearly.
     */
    public float renderYaw(float partial) {
        return AnimalRules.interpolateAngle(this.field_70126_B, this.field_70177_z, partial);
    }

    public float renderPitch(float partial) {
        return MathHelper.func_219799_g(partial, this.field_70127_C, this.field_70125_A);
    }

    public float renderBank(float partial) {
        // Clients read their eased bank; the server reads the synced value directly.
        return this.field_70170_p.field_72995_K ? MathHelper.func_219799_g(partial, this.prevClientBank, this.clientBank) : serverBank();
    }

    /** Memoized per (tick, partial). */
    public AnimalPose.Sample pose(float partial) {
        // A new sample is taken only when the tick or the partial changes or the cache was
        // cleared, so anchor, seat and updateParts in the same tick share one sample.
        long tick = this.field_70170_p.func_82737_E();
        if (this.cachedPose == null || this.poseTick != tick || this.posePartial != partial) {
            this.poseTick = tick;
            this.posePartial = partial;
            this.cachedPose = ExplosionC2DragonRig.model().sample(age(partial), mouthAge(partial));
        }
        return this.cachedPose;
    }

    @Override
    public void func_184206_a(DataParameter<?> key) {
        super.func_184206_a(key);
        // A new mouth start changes the sample even for the same tick and partial.
        if (MOUTH_AT.equals(key)) {
            this.cachedPose = null;
        }
    }

    /**
     * Linear blend between the previous-tick position fields and the current position.
     */
    public Vector3d interpolatedOrigin(float partial) {
        return new Vector3d(
                MathHelper.func_219803_d(partial, this.field_70142_S, this.func_226277_ct_()),
                MathHelper.func_219803_d(partial, this.field_70137_T, this.func_226278_cu_()),
                MathHelper.func_219803_d(partial, this.field_70136_U, this.func_226281_cx_()));
    }

    public Vector3d anchor(String bone, float partial) {
        // At partial 0 the current position and raw rotation are used without interpolation;
        // clients use their eased bank and the server the synced one.
        if (partial == 0f) {
            return ExplosionC2DragonRig.anchor(pose(0f), bone, this.func_213303_ch(), this.field_70177_z, this.field_70125_A, this.field_70170_p.field_72995_K ? this.clientBank : this.serverBank());
        }
        return ExplosionC2DragonRig.anchor(pose(partial), bone, interpolatedOrigin(partial), renderYaw(partial), renderPitch(partial), renderBank(partial));
    }

    public Vector3d seat(float partial) {
        // Follows the same two paths as anchor: raw rotation at partial 0, interpolated values
        // otherwise.
        if (partial == 0f) {
            return ExplosionC2DragonRig.seat(pose(0f), this.func_213303_ch(), this.field_70177_z, this.field_70125_A, this.field_70170_p.field_72995_K ? this.clientBank : this.serverBank());
        }
        return ExplosionC2DragonRig.seat(pose(partial), interpolatedOrigin(partial), renderYaw(partial), renderPitch(partial), renderBank(partial));
    }

    // --- riding ------------------------------------------------------------

    public boolean ownerRiding(@Nullable Entity passenger) {
        // Requires readiness, a UUID match with the owner, the passenger's vehicle being this
        // dragon and membership in the passenger list; a diving or dead dragon therefore reports
        // no owner rider.
        return ready() && passenger != null && ownerUuid != null && ownerUuid.equals(passenger.func_110124_au()) && passenger.func_184187_bx() == this
                && this.func_184188_bt().contains(passenger);
    }

    public boolean mounted() {
        // Only the first passenger is checked, so the owner counts only in the first seat.
        return !this.func_184188_bt().isEmpty() && ownerRiding(this.func_184188_bt().get(0));
    }

    /** Whether the rider is the owner seated on a dragon. */
    public static boolean isOwnerRiding(@Nullable Entity rider) {
        return rider != null && rider.func_184187_bx() instanceof ExplosionC2DragonEntity && ((ExplosionC2DragonEntity) rider.func_184187_bx()).ownerRiding(rider);
    }

    @Nullable
    @Override
    public Entity func_184179_bs() {
        // Null unless the owner sits in the first seat.
        return this.mounted() ? this.func_184188_bt().get(0) : null;
    }

    @Override
    public boolean func_184186_bw() {
        return false;
    }

    @Override
    public boolean shouldRiderSit() {
        return true;
    }

    @Override
    protected boolean func_184219_q(Entity passenger) {
        // The server refuses every passenger on this path; clients accept only the owner, and only
        // when the dragon is ready and empty.
        if (!this.field_70170_p.field_72995_K) {
            // No ordinary mounting on the server.
            return false;
        }
        return this.ready() && this.func_184188_bt().isEmpty() && ownerUuid != null && ownerUuid.equals(passenger.func_110124_au());
    }

    @Override
    protected ActionResultType func_230254_b_(PlayerEntity player, Hand hand) {
        return ActionResultType.PASS;
    }

    @Override
    public void func_184232_k(Entity passenger) {
        // Passengers rejected by the first check are left where they are.
        if (!this.func_184196_w(passenger)) {
            return;
        }
        // The rider sits slightly below the seat anchor.
        Vector3d seat = seat(0f);
        passenger.func_70107_b(seat.field_72450_a, seat.field_72448_b - 0.75d, seat.field_72449_c);
        // Reset on every positioning so fall distance does not build up while riding.
        passenger.field_70143_R = 0f;
    }

    @Override
    protected void func_184225_p(Entity passenger) {
        // Tell the summon logic a rider left, unless the dragon is already ending.
        if (!this.field_70170_p.field_72995_K && !this.diving() && !this.field_70128_L) {
            // Called before super, so the passenger is still attached while the summon logic
            // handles its leaving.
            ExplosionC2DragonSummons.riderLeaving(this, passenger);
        }
        super.func_184225_p(passenger);
    }

    @Override
    public Vector3d func_230268_c_(LivingEntity entity) {
        // The dismount position comes from the summon logic rather than the default placement.
        return ExplosionC2DragonSummons.dismountPoint(this, entity);
    }

    @Override
    public boolean canBeRiddenInWater(Entity entity) {
        return true;
    }

    @Override
    public void func_213352_e(Vector3d direction) {
        // Movement is driven by integrate, not by vanilla travel.
    }

    // --- movement ------------------------------------------------------------

    /**
     * Moves in sub-steps of at most 0.35 blocks while the area is loaded and
     * stores the achieved displacement as the motion.
     */
    void integrate(Vector3d request) {
        // Step count is the ceiling of length/0.35: a request of length 1.0 gives 3 steps of about
        // 0.333, and a zero request still gives 1 step.
        int steps = Math.max(1, (int) Math.ceil(request.func_72433_c() / 0.35d));
        Vector3d delta = request.func_186678_a(1d / steps);
        Vector3d achieved = Vector3d.field_186680_a;
        // Stops at the first step whose shifted box is not in a loaded area, so movement ends at
        // the edge of loaded chunks.
        for (int i = 0; i < steps && SageSummonMovement.loaded(this, this.func_174813_aQ().func_216361_a(delta)); i++) {
            Vector3d before = this.func_213303_ch();
            this.func_213315_a(MoverType.SELF, delta);
            // Sums the real position changes, so collisions shorten the recorded motion instead of
            // keeping the request.
            achieved = achieved.func_178787_e(this.func_213303_ch().func_178788_d(before));
        }
        // The stored motion is what was achieved, not what was requested.
        this.func_213317_d(achieved);
        this.field_70143_R = 0f;
    }

    @Override
    public void func_70071_h_() {
        // On clients the motion is captured before the super tick and replayed by clientGlide
        // afterwards.
        Vector3d motion = null;
        if (this.field_70170_p.field_72995_K) {
            this.prevClientBank = this.clientBank;
            // Closes half the gap each tick: from 0 toward 30 the bank goes 15, then 22.5.
            this.clientBank += (this.field_70180_af.func_187225_a(BANK) - this.clientBank) * 0.5f;
            motion = this.func_213322_ci();
        }
        super.func_70071_h_();
        // Set again every tick after super.
        this.func_189654_d(true);
        if (!this.field_70170_p.field_72995_K) {
            ExplosionC2DragonSummons.tickBody(this);
            // Republished after tickBody so clients receive the rotation that tickBody produced.
            this.publishOrientation();
        } else {
            this.clientGlide(motion);
        }
        // Body and head always follow the yaw.
        this.field_70761_aq = this.field_70759_as = this.field_70177_z;
        // Runs on both sides, so client and server parts follow the same pose and bank.
        this.updateParts();
    }

    private void clientGlide(Vector3d motion) {
        // Restores the captured motion, then moves by that motion plus the correction taken from
        // clientMotion.
        this.func_213317_d(motion);
        Vector3d correction = this.clientMotion.takeCorrection();
        Vector3d offset = motion.func_178787_e(correction);
        // A zero offset leaves the position unchanged.
        if (offset.func_189985_c() > 0) {
            this.func_70107_b(this.func_226277_ct_() + offset.field_72450_a, this.func_226278_cu_() + offset.field_72448_b, this.func_226281_cx_() + offset.field_72449_c);
        }
        // Yaw eases along the shortest angle through lerpDegrees; pitch eases linearly by the same
        // factor.
        this.field_70177_z = ExplosionClientMotion.lerpDegrees(this.field_70177_z, this.field_70180_af.func_187225_a(YAW), CLIENT_TURN_EASING);
        this.field_70125_A += (this.field_70180_af.func_187225_a(PITCH) - this.field_70125_A) * CLIENT_TURN_EASING;
    }

    @Override
    public void func_180426_a(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        // The server keeps the default handling; clients pass the current and new positions to
        // clientMotion and snap to the new one only when receive returns true, leaving other
        // updates to the corrections clientGlide takes.
        if (!this.field_70170_p.field_72995_K) {
            super.func_180426_a(x, y, z, yaw, pitch, steps, teleport);
        } else if (this.clientMotion.receive(this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(), x, y, z)) {
            this.func_70107_b(x, y, z);
        }
    }

    // --- parts ----------------------------------------------------------------

    private void updateParts() {
        // A dragon that is dead, removed or diving has no region boxes.
        if (!this.ready()) {
            for (Part part : this.parts) {
                part.hide();
            }
            return;
        }
        // Boxes are built from the tick-0 pose, the missile count, the current position and the
        // side-appropriate bank.
        AxisAlignedBB[] zones = ExplosionC2DragonRig.hitZones(
                pose(0f), this.missilesLeft(), this.func_213303_ch(), this.field_70177_z, this.field_70125_A,
                this.field_70170_p.field_72995_K ? this.clientBank : this.serverBank());
        for (int i = 0; i < this.parts.length; i++) {
            // A null box deactivates its part.
            this.parts[i].place(zones[i]);
        }
    }

    // --- immovable objects ------------------------------------------------------

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // Refused on clients, when not ready (diving included), for a null source, or when
        // func_180431_b returns true.
        if (this.field_70170_p.field_72995_K || !this.ready() || source == null || this.func_180431_b(source)) {
            return false;
        }
        // Suffocation, cramming, falling, drowning and flying into walls are ignored.
        if (source == DamageSource.field_76368_d || source == DamageSource.field_191291_g || source == DamageSource.field_76379_h
                || source == DamageSource.field_76369_e || source == DamageSource.field_188406_j) {
            return false;
        }
        // The summon rules decide last; only damage that passes every check reaches super.
        if (!ExplosionC2DragonSummons.canDamage(this, source)) {
            return false;
        }
        return super.func_70097_a(source, amount);
    }

    @Override
    public void func_70645_a(DamageSource source) {
        // Keep the body alive and run the end sequence instead of vanilla death.
        if (this.field_70170_p.field_72995_K) {
            return;
        }
        // Health is held at 1 and the end sequence is started with cause BROKEN.
        this.func_70606_j(1.0F);
        ExplosionC2DragonSummons.beginEnd(this, ExplosionC2DragonRules.EndCause.BROKEN);
    }

    @Override
    public boolean func_225503_b_(float distance, float damage) {
        return false;
    }

    @Override
    public boolean func_70648_aU() {
        return true;
    }

    @Override
    public boolean func_184191_r(Entity entity) {
        // True for the owner by UUID; any other entity falls through to super.
        return entity != null && ownerUuid != null && ownerUuid.equals(entity.func_110124_au()) || super.func_184191_r(entity);
    }

    @Nullable
    @Override
    public Team func_96124_cp() {
        // Takes the owner's team while getOwner resolves; otherwise uses the default.
        LivingEntity owner = this.getOwner();
        return owner == null ? super.func_96124_cp() : owner.func_96124_cp();
    }

    @Override
    public boolean func_70067_L() {
        // True only while ready, matching the Part check, so a diving or ended body stops
        // responding.
        return this.ready();
    }

    @Override
    public boolean func_70104_M() {
        return false;
    }

    @Override
    protected void func_82167_n(Entity entity) {
    }

    @Override
    public void func_70108_f(Entity entity) {
    }

    @Override
    public void func_233627_a_(float amount, double x, double z) {
    }

    @Override
    public boolean func_213397_c(double distance) {
        return false;
    }

    @Override
    public boolean func_184198_c(CompoundNBT command) {
        return false;
    }

    // Never restored from a save: a loaded dragon removes itself.
    @Override
    public void func_70037_a(CompoundNBT nbt) {
        super.func_70037_a(nbt);
        // Read first through super, then removed, so no saved dragon stays in the world.
        this.func_70106_y();
    }

    // --- multipart -----------------------------------------------------------

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return this.parts;
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public boolean func_70112_a(double distance) {
        return SageSummonMovement.inRenderRange(this, distance);
    }

    @Override
    public AxisAlignedBB func_184177_bl() {
        // Box around the model pivot, sized from the model length.
        Vector3d centre = this.func_213303_ch().func_72441_c(0d, ExplosionC2DragonRig.pivotY(), 0d);
        // Reach is length × 0.72 × 0.62, about 0.446 of the model length; a length of 10 extends
        // the box about 4.46 blocks each way.
        double reach = ExplosionC2DragonRig.model().length * (double) 0.72F * 0.62d;
        return new AxisAlignedBB(centre, centre).func_186662_g(reach);
    }

    @Override
    public void func_145769_d(int id) {
        // Runs for every id assignment, including the one a client makes after spawning, so part
        // ids stay consecutive with the root.
        super.func_145769_d(id);
        // Parts take the ids right after the root; parts is still null while
        // the superclass constructor runs.
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                if (this.parts[i] != null) {
                    this.parts[i].func_145769_d(id + i + 1);
                }
            }
        }
    }

    @Override
    public IPacket<?> func_213297_N() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        // A UUID of two zero longs is written in place of a null owner; the order of the writes
        // must match readSpawnData.
        buffer.func_179252_a(ownerUuid == null ? new UUID(0L, 0L) : ownerUuid);
        buffer.writeLong(this.birth);
        buffer.writeInt(this.seed);
        buffer.writeFloat(this.serverBank());
        buffer.writeFloat(this.field_70177_z);
        buffer.writeFloat(this.field_70125_A);
    }

    @Override
    public void readSpawnData(PacketBuffer buffer) {
        UUID owner = buffer.func_179253_g();
        long birth = buffer.readLong();
        int seed = buffer.readInt();
        float bank = buffer.readFloat();
        float yaw = buffer.readFloat();
        float pitch = buffer.readFloat();
        // Extra bytes after the six fields are rejected before any value is used.
        StrictPacketValidator.requireNoTrailingBytes(buffer, "C2 dragon spawn");
        // Reject non-finite or out-of-range angles before applying anything.
        if (!Float.isFinite(bank) || Math.abs(bank) > 90.0F) {
            throw new IllegalArgumentException("Invalid C2 dragon spawn bank");
        }
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch) || Math.abs(pitch) > 90.0F) {
            throw new IllegalArgumentException("Invalid C2 dragon spawn orientation");
        }
        // Setting every yaw and pitch field and the synced values to the received angles lets
        // client easing start already at its target.
        this.field_70759_as = this.field_70761_aq = this.field_70126_B = this.field_70177_z = yaw;
        this.field_70127_C = this.field_70125_A = pitch;
        this.field_70180_af.func_187227_b(YAW, yaw);
        this.field_70180_af.func_187227_b(PITCH, pitch);
        this.ownerUuid = owner;
        this.birth = birth;
        this.seed = seed;
        // Both bank values are set equal so the first interpolated frame does not swing.
        this.prevClientBank = this.clientBank = bank;
        // Places hitboxes at once instead of waiting for the first tick, but only if the dragon is
        // already ready.
        this.updateParts();
    }

    /** Hitbox region that forwards damage to the dragon. */
    static final class Part extends SummonPartEntity<ExplosionC2DragonEntity> {
        Part(ExplosionC2DragonEntity parent) {
            super(parent);
        }

        /**
         * Called by updateParts each tick with this region's box from hitZones.
         */
        void place(@Nullable AxisAlignedBB box) {
            // A null box means the region has no hitbox.
            if (box == null) {
                this.deactivate();
            } else {
                this.bounds(box);
            }
        }

        void hide() {
            this.deactivate();
        }

        @Override
        protected void func_70088_a() {
        }

        @Override
        protected void func_70037_a(CompoundNBT nbt) {
        }

        @Override
        protected void func_213281_b(CompoundNBT nbt) {
        }

        /**
         * Requires both a placed box and a ready parent, so deactivated or stale boxes do not
         * collide.
         */
        @Override
        public boolean func_70067_L() {
            return this.positioned() && this.getParent().ready();
        }

        @Override
        public boolean func_70104_M() {
            return false;
        }

        @Override
        public void func_70108_f(Entity entity) {
        }

        // Counts as equal to itself and to the dragon.
        @Override
        public boolean func_70028_i(Entity entity) {
            return entity == this || entity == this.getParent();
        }

        @Override
        public boolean func_70097_a(DamageSource source, float amount) {
            // Damage to any region goes to the dragon.
            return this.func_70067_L() && this.getParent().func_70097_a(source, amount);
        }

        @Override
        public ActionResultType func_184230_a(PlayerEntity player, Hand hand) {
            return ActionResultType.PASS;
        }
    }
}
