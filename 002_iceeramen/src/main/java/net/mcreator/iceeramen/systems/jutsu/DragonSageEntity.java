/*
 * Runs a rideable summoned dragon. All of its synced state lives in one compound behind STATE:
 * owner id and UUID, current action and its start tick, birth tick, the summoning and flying
 * flags, and yaw, pitch and bank. Setters take func_74737_b of that compound, edit it and store it
 * back. Pose and collision vertices are cached per tick and partial tick, and they are dropped
 * when the compound changes or an action starts. Each tick the server passes the body to
 * DragonSageSummons.tickBody, while the client eases its render orientation toward the synced one;
 * both sides then re-place the part colliders from the current pose.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.List;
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
 * Rideable dragon summon.  Its child part entities act as extra colliders and
 * take the entity IDs directly after the root's.
 */
public final class DragonSageEntity extends CreatureEntity implements IEntityAdditionalSpawnData {
    /**
     * Single synced compound holding every shared field; readers pull keys from it, and writers
     * replace it whole so the change goes through the data parameter.
     */
    private static final DataParameter<CompoundNBT> STATE =
            EntityDataManager.func_187226_a(DragonSageEntity.class, DataSerializers.field_192734_n);
    /**
     * One collider per entry of SageHitboxLayout.DRAGON, so updateParts can assign bounds[i] to
     * parts[i] index for index.
     */
    private final DragonSagePart[] parts = new DragonSagePart[SageHitboxLayout.DRAGON.length];

    /**
     * Rider and flight working values read and written by the summon systems; flying(true) resets
     * throttle to 1.0 and bank to 0 and stamps flightStarted.
     */
    float forwardInput;
    float strafeInput;
    float aimYaw;
    float aimPitch;
    boolean projectileReleased;
    double throttle = 1.0;
    double bank;
    long flightStarted;
    boolean groundLaunch;

    /**
     * The client keeps two orientations: previousFrame is the one from the start of the tick and
     * renderFrame the eased target, and frame(partial) slerps between them.
     */
    private PerfectSusanooFlightOrientation previousFrame = PerfectSusanooFlightOrientation.IDENTITY;
    private PerfectSusanooFlightOrientation renderFrame = PerfectSusanooFlightOrientation.IDENTITY;
    boolean wasMounted;
    final DragonSageControls controls = new DragonSageControls();
    /**
     * UUIDs already hit during the current action; action(String) clears it, so each action starts
     * with an empty set.
     */
    final Set<UUID> firstHits = new HashSet<>();
    /**
     * Starts at -100 and -1 as sentinel values before any rider input has been recorded.
     */
    long inputTick = -100L;
    long targetScan;
    long pathAt;
    MountedSummonControl.State restraint;
    int inputSequence = -1;
    LivingEntity target;
    Path followPath;

    /**
     * Key of the cached pose: world tick plus partial. Long.MIN_VALUE cannot match a real tick, so
     * the first pose call always builds one.
     */
    private long poseTick = Long.MIN_VALUE;
    private float poseSubTick;
    private AnimalPose.Sample pose;
    private Map<String, List<double[]>> vertices;

    public DragonSageEntity(EntityType<? extends DragonSageEntity> type, World world) {
        super(type, world);
        this.func_94061_f(true);
        this.func_110163_bv();
        this.field_70138_W = 1.25F;
        // Parts are filled before the id is set, because the func_145769_d override below numbers
        // every part. getAndAdd reserves parts.length + 1 consecutive values. With 3 parts and a
        // counter at 10, the counter becomes 14, the root gets 11 and the parts get 12, 13 and 14.
        for (int i = 0; i < parts.length; i++) parts[i] = new DragonSagePart(this);
        this.func_145769_d(field_213331_b.getAndAdd(parts.length + 1) + 1);
    }

    /**
     * The spawn message is ignored; state arrives later through readSpawnData.
     */
    public DragonSageEntity(FMLPlayMessages.SpawnEntity message, World world) {
        this(AnimalEntities.DRAGON_SAGE, world);
    }

    @Override
    protected void func_70088_a() {
        super.func_70088_a();
        this.field_70180_af.func_187214_a(STATE, new CompoundNBT());
    }

    @Override
    public double func_233637_b_(Attribute attribute) {
        // Returns 1500 for Attributes.field_233818_a_, the same figure that initialize passes to
        // func_70606_j.
        return attribute == Attributes.field_233818_a_ ? 1500.0
                : super.func_233637_b_(attribute);
    }

    /**
     * Builds a fresh compound rather than editing the old one. Birth and start both take the
     * current world time, summoning is true and the action is waiting, so finishSummoning
     * completes 20 ticks later.
     */
    void initialize(LivingEntity owner) {
        CompoundNBT state = new CompoundNBT();
        state.func_74768_a("owner", owner.func_145782_y());
        state.func_186854_a("ownerUuid", owner.func_110124_au());
        state.func_74772_a("birth", this.field_70170_p.func_82737_E());
        state.func_74772_a("start", this.field_70170_p.func_82737_E());
        state.func_74778_a("action", "waiting");
        state.func_74757_a("summoning", true);
        state.func_74776_a("yaw", owner.field_70177_z);
        this.field_70180_af.func_187227_b(STATE, state);
        this.aimYaw = this.field_70177_z = owner.field_70177_z;
        this.func_70606_j(1500.0F);
    }

    public int ownerId() { return this.field_70180_af.func_187225_a(STATE).func_74762_e("owner"); }
    public UUID getOwnerUUID() {
        return this.field_70180_af.func_187225_a(STATE).func_186855_b("ownerUuid")
                ? this.field_70180_af.func_187225_a(STATE).func_186857_a("ownerUuid") : null;
    }

    /**
     * Looks up the entity by the synced numeric id and accepts it only if its UUID matches the
     * stored one. A reused id, or a missing ownerUuid, yields null.
     */
    public LivingEntity getOwner() {
        Entity entity = this.field_70170_p.func_73045_a(ownerId());
        return entity instanceof LivingEntity && entity.func_110124_au().equals(getOwnerUUID()) ? (LivingEntity) entity : null;
    }

    @Override
    public Team func_96124_cp() {
        LivingEntity owner = getOwner();
        // Uses the owner's team while the owner resolves, so the summon follows the owner's
        // alliances, and falls back to the inherited team otherwise.
        return owner == null ? super.func_96124_cp() : owner.func_96124_cp();
    }

    public String action() {
        String value = this.field_70180_af.func_187225_a(STATE).func_74779_i("action");
        // An empty stored action reads as waiting.
        return value.isEmpty() ? "waiting" : value;
    }

    public int actionAge() {
        return (int) (this.field_70170_p.func_82737_E() - this.field_70180_af.func_187225_a(STATE).func_74763_f("start"));
    }

    public boolean materializing() {
        return this.field_70180_af.func_187225_a(STATE).func_74767_n("summoning");
    }

    /**
     * False while materializing, so riding, damage and collision all wait until summoning
     * completes.
     */
    public boolean ready() {
        return this.func_70089_S() && !this.field_70128_L && !materializing();
    }

    public boolean flying() {
        return this.field_70180_af.func_187225_a(STATE).func_74767_n("flying");
    }

    /**
     * Turning flight off leaves flightStarted, throttle and bank as they were.
     */
    void flying(boolean active) {
        CompoundNBT state = this.field_70180_af.func_187225_a(STATE).func_74737_b();
        state.func_74757_a("flying", active);
        this.field_70180_af.func_187227_b(STATE, state);
        if (active) {
            this.flightStarted = this.field_70170_p.func_82737_E();
            this.throttle = 1.0;
            this.bank = 0.0;
        }
    }

    /** On the client, interpolated between ticks; on the server, the synced orientation. */
    public PerfectSusanooFlightOrientation frame(float partial) {
        // Partial is clamped to 0..1 before the slerp, so out-of-range partial ticks cannot
        // extrapolate past either frame.
        if (this.field_70170_p.field_72995_K)
            return this.previousFrame.slerp(this.renderFrame, MathHelper.func_76131_a(partial, 0.0F, 1.0F));
        return authoritativeFrame();
    }

    private PerfectSusanooFlightOrientation authoritativeFrame() {
        CompoundNBT state = this.field_70180_af.func_187225_a(STATE);
        // The client must use the synced yaw; the server reads its own yaw field, which
        // orientation() copies into the compound.
        float yaw = this.field_70170_p.field_72995_K ? state.func_74760_g("yaw") : this.field_70177_z;
        float pitch = state.func_74760_g("pitch");
        float roll = state.func_74760_g("bank");
        return PerfectSusanooFlightOrientation.fromMinecraftLookAndBank(yaw, pitch, roll);
    }

    void orientation(float pitch, double bank) {
        CompoundNBT state = this.field_70180_af.func_187225_a(STATE).func_74737_b();
        state.func_74776_a("yaw", this.field_70177_z);
        state.func_74776_a("pitch", pitch);
        state.func_74776_a("bank", (float) bank);
        this.field_70180_af.func_187227_b(STATE, state);
    }

    /** World-space position of a rig bone at the given partial tick. */
    public Vector3d anchor(String bone, float partial) {
        return DragonSageRig.anchor(pose(partial), bone, func_213303_ch(), frame(partial));
    }

    /**
     * Restarting an action resets its age to 0, drops the cached pose, empties firstHits and
     * re-arms projectile release.
     */
    void action(String action) {
        CompoundNBT state = this.field_70180_af.func_187225_a(STATE).func_74737_b();
        state.func_74778_a("action", action);
        state.func_74772_a("start", this.field_70170_p.func_82737_E());
        this.field_70180_af.func_187227_b(STATE, state);
        this.pose = null;
        firstHits.clear();
        projectileReleased = false;
    }

    /**
     * Ticks left of the summoning and roar entrance. While materializing it is the roar length
     * plus what remains of the 20-tick summon. With a roar of 40 and 5 ticks since birth, that is
     * 40 + 15 = 55. Later it is the roar time left, or 0 once the roar is over.
     */
    public int npcEntranceRemaining() {
        int roar = DragonSageRules.duration("groundroar");
        if (materializing()) {
            long remaining = Math.max(0L, 20L - (this.field_70170_p.func_82737_E()
                    - this.field_70180_af.func_187225_a(STATE).func_74763_f("birth")));
            return roar + (int) remaining;
        }
        return action().equals("groundroar") ? Math.max(0, roar - actionAge()) : 0;
    }

    /**
     * Inverse of npcEntranceRemaining, used to rebuild the entrance from a saved count. With roar
     * 40, remaining 55 gives summoning true and birth now - 5 with action waiting. Remaining 30
     * gives groundroar started 10 ticks ago. Remaining 0 gives waiting.
     */
    void restoreNpcEntrance(int remaining) {
        int roar = DragonSageRules.duration("groundroar");
        CompoundNBT state = this.field_70180_af.func_187225_a(STATE).func_74737_b();
        boolean materializing = remaining > roar;
        state.func_74757_a("summoning", materializing);
        state.func_74772_a("birth", this.field_70170_p.func_82737_E() - 20L + Math.max(0, remaining - roar));
        state.func_74778_a("action", remaining > 0 && remaining <= roar ? "groundroar" : "waiting");
        state.func_74772_a("start", this.field_70170_p.func_82737_E() - Math.max(0, roar - remaining));
        this.field_70180_af.func_187227_b(STATE, state);
    }

    /**
     * Summoning ends once at least 20 ticks have passed since birth. action() then starts
     * groundroar with a fresh start tick, and the summon effect plays.
     */
    void finishSummoning() {
        if (this.materializing() && this.field_70170_p.func_82737_E()
                - this.field_70180_af.func_187225_a(STATE).func_74763_f("birth") >= 20L) {
            CompoundNBT state = this.field_70180_af.func_187225_a(STATE).func_74737_b();
            state.func_74757_a("summoning", false);
            this.field_70180_af.func_187227_b(STATE, state);
            action("groundroar");
            DragonSageSummons.effect(this, false);
        }
    }

    public AnimalPose.Sample pose(float partial) {
        // Rebuilds when the cache was dropped, the tick moved on or a different partial is asked
        // for; rebuilding also drops the vertex cache.
        if (this.pose == null || this.poseTick != this.field_70170_p.func_82737_E() || this.poseSubTick != partial) {
            this.poseTick = this.field_70170_p.func_82737_E();
            this.poseSubTick = partial;
            // Animation time is the integer action age plus the partial tick.
            double action = actionAge() + partial;
            this.pose = DragonSageRig.pose(action(), action);
            this.vertices = null;
        }
        return this.pose;
    }

    Map<String, List<double[]>> localVertices() {
        // Calling pose(0) first drops stale vertices if a different partial was cached, so the
        // vertices always match the tick-aligned pose.
        AnimalPose.Sample pose = this.pose(0.0F);
        if (this.vertices == null) this.vertices = DragonSageRig.collisionVertices(pose);
        return this.vertices;
    }

    /** Drops the cached pose whenever the synced state changes. */
    @Override
    public void func_184206_a(DataParameter<?> parameter) {
        super.func_184206_a(parameter);
        // A new compound can carry a new action or start tick, so the next pose() call rebuilds.
        if (STATE.equals(parameter)) this.pose = null;
    }

    public float renderYaw(float partial) {
        return AnimalRules.interpolateAngle(this.field_70126_B, this.field_70177_z, partial);
    }

    /**
     * Requires readiness, an owner UUID match, this entity as the rider's vehicle and the rider in
     * the passenger list; any one failing means the rider is not treated as the owner.
     */
    public boolean ownerRiding(Entity rider) {
        return ready() && rider != null && rider.func_110124_au().equals(getOwnerUUID())
                && rider.func_184187_bx() == this && func_184188_bt().contains(rider);
    }

    public boolean mounted() {
        return !func_184188_bt().isEmpty() && ownerRiding(func_184188_bt().get(0));
    }

    public static boolean isOwnerRiding(Entity rider) {
        return rider != null && rider.func_184187_bx() instanceof DragonSageEntity
                && ((DragonSageEntity) rider.func_184187_bx()).ownerRiding(rider);
    }

    /**
     * Only the first passenger counts, and only while mounted() holds; func_184186_bw returns
     * false.
     */
    @Override public Entity func_184179_bs() { return mounted() ? func_184188_bt().get(0) : null; }
    @Override public boolean func_184186_bw() { return false; }
    @Override protected boolean func_184219_q(Entity passenger) {
        // On the server this rejects players outright and accepts other living owners only if
        // DragonSageSummons.eligible allows them. It also requires a ready summon, no roar in
        // progress and no current passenger.
        return (!(passenger instanceof PlayerEntity) || this.field_70170_p.field_72995_K) && ready()
                && !action().equals("groundroar") && func_184188_bt().isEmpty()
                && passenger.func_110124_au().equals(getOwnerUUID()) && (this.field_70170_p.field_72995_K
                || passenger instanceof LivingEntity && DragonSageSummons.eligible((LivingEntity) passenger));
    }

    @Override
    protected ActionResultType func_230254_b_(PlayerEntity player, Hand hand) {
        // Any owner interaction outside the roar returns SUCCESS, even when no mount happens, such
        // as on the client or when the checks below fail. Others get PASS.
        if (ready() && !action().equals("groundroar")
                && player.func_110124_au().equals(getOwnerUUID())) {
            if (!this.field_70170_p.field_72995_K && player instanceof ServerPlayerEntity
                    && DragonSageSummons.eligible((ServerPlayerEntity) player)
                    && !player.func_184218_aH() && func_184188_bt().isEmpty()
                    && !NarakaPathJutsu.isOccupant(player)) {
                // reset also disarms the right button, so a button held while mounting must be
                // released before it can queue a skill.
                this.controls.reset();
                this.aimYaw = player.field_70177_z; player.func_184205_a(this, true);
            }
            return ActionResultType.SUCCESS;
        }
        return ActionResultType.PASS;
    }

    @Override
    public void func_184232_k(Entity passenger) {
        if (!func_184188_bt().contains(passenger)) return;
        // The rider sits 0.75 below the mount bone of the tick-aligned pose.
        Vector3d mount = anchor("mount", 0.0F);
        passenger.func_70107_b(mount.field_72450_a, mount.field_72448_b - 0.75, mount.field_72449_c);
        passenger.field_70143_R = 0.0F;
    }

    public Vector3d func_230268_c_(LivingEntity passenger) {
        return DragonSageSummons.dismount(this, passenger);
    }
    @Override public boolean canBeRiddenInWater(Entity rider) { return true; }

    /**
     * Inherited input-driven travel is disabled; movement comes through integrate.
     */
    @Override public void func_213352_e(Vector3d input) {}

    void integrate(Vector3d requested) {
        Vector3d motion = NpcSageSummonOwner.constrainMotion(this, requested);
        motion = SummonWaterSupport.motion(this, motion);
        // Motion is split into equal substeps no longer than 0.35. A length of 1.0 gives
        // ceil(2.86) = 3 steps of about 0.333, and zero motion still gives one step.
        int steps = Math.max(1, (int) Math.ceil(motion.func_72433_c() / 0.35));
        Vector3d increment = motion.func_186678_a(1.0D / steps);
        if (this.flying()) increment = DragonSageRules.stableFlightStep(increment);
        Vector3d actualDelta = Vector3d.field_186680_a;
        boolean grounded = false;
        for (int i = 0; i < steps; i++) {
            // Stops stepping before the box would enter a region that SageSummonMovement.loaded
            // rejects, and keeps only the distance already covered.
            if (!SageSummonMovement.loaded(this, this.func_174813_aQ().func_216361_a(increment))) break;
            Vector3d before = this.func_213303_ch();
            this.func_213315_a(MoverType.SELF, increment);
            actualDelta = actualDelta.func_178787_e(this.func_213303_ch().func_178788_d(before));
            grounded |= this.field_70124_G;
        }
        // While flying, the stored motion is the distance actually moved. On the ground only
        // vertical motion is kept: 0 after any collision flag, otherwise the requested y times
        // 0.98.
        this.func_213317_d(this.flying() ? actualDelta : new Vector3d(0.0D,
                grounded ? 0.0D : motion.field_72448_b * 0.98D, 0.0D));
        if (this.func_233570_aj_() || this.flying()) this.field_70143_R = 0.0F;
    }

    @Override
    public void func_70071_h_() {
        // Saved before super runs, so interpolation spans last tick's frame and this tick's eased
        // frame.
        if (this.field_70170_p.field_72995_K) this.previousFrame = this.renderFrame;
        super.func_70071_h_();
        if (!this.field_70170_p.field_72995_K) DragonSageSummons.tickBody(this); else {
            // Ease the client frame toward the synced orientation.
            this.renderFrame = this.renderFrame.slerp(authoritativeFrame(), 0.65D);
        }
        // Both rotation fields are locked to the yaw field before the parts are placed.
        this.field_70761_aq = this.field_70759_as = this.field_70177_z;
        updateParts();
    }

    private void updateParts() {
        Vector3d root = func_213303_ch();
        PerfectSusanooFlightOrientation frame = frame(1.0F);
        // Part boxes come from the tick-aligned pose, with points mapped through the current
        // position and full-tick frame.
        AxisAlignedBB[] bounds = SageHitboxLayout.bounds(pose(0.0F), SageHitboxLayout.DRAGON,
                point -> DragonSageRig.point(point, root, frame));
        for (int i = 0; i < parts.length; i++) parts[i].bounds(bounds[i]);
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // Hits are taken only on the server, after summoning and when DragonSageSummons.canDamage
        // allows them. The reduced amount goes to super, and afterHit runs whether super accepted
        // it or not.
        if (!ready() || this.field_70170_p.field_72995_K || !DragonSageSummons.canDamage(this, source))
            return false;
        if (!NpcSageSummonOwner.acceptHit(this, source, amount)) return false;
        boolean accepted = super.func_70097_a(source, SageSummonRules.reduceIncomingDamage(this, amount));
        NpcSageSummonOwner.afterHit(this);
        return accepted;
    }

    /**
     * DragonSageSummons.end replaces the inherited handling. The fixed-value and empty overrides
     * here skip the inherited behaviour, and only func_70067_L varies, following ready().
     */
    @Override public void func_70645_a(DamageSource source) { DragonSageSummons.end(this); }
    @Override public boolean func_70067_L() { return ready(); }
    @Override public boolean func_70104_M() { return false; }
    @Override protected void func_82167_n(Entity entity) {}
    @Override public void func_70108_f(Entity entity) {}
    @Override public void func_233627_a_(float amount, double x, double y) {}
    @Override public boolean func_213397_c(double distance) { return false; }
    @Override public boolean func_184198_c(CompoundNBT nbt) { return false; }
    public boolean isMultipartEntity() { return true; }
    @Override public PartEntity<?>[] getParts() { return parts; }

    @OnlyIn(Dist.CLIENT)
    @Override public boolean func_70112_a(double distance) {
        return SageSummonMovement.inRenderRange(this, distance);
    }

    /**
     * The null checks cover calls made before the parts array or its elements are assigned.
     */
    @Override
    public AxisAlignedBB func_184177_bl() {
        // Cover the root box, every part and every box of the current pose.
        AxisAlignedBB render = func_174813_aQ();
        if (parts != null) for (DragonSagePart part : parts)
            if (part != null) render = render.func_111270_a(part.func_174813_aQ());
        for (AxisAlignedBB box : DragonSageRig.boxes(pose(0.0F), func_213303_ch(), frame(1.0F)))
            render = render.func_111270_a(box);
        return render;
    }

    @Override
    public void func_145769_d(int root) {
        super.func_145769_d(root);
        // Gives part i the id root + i + 1, matching the block reserved in the constructor; the
        // null checks cover calls before the parts exist.
        if (parts != null) for (int i = 0; i < parts.length; i++)
            if (parts[i] != null) parts[i].func_145769_d(root + i + 1);
    }

    public IPacket<?> func_213297_N() { return NetworkHooks.getEntitySpawningPacket(this); }

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        // The whole state compound travels in the spawn packet.
        buffer.func_150786_a(this.field_70180_af.func_187225_a(STATE));
    }
    @Override
    public void readSpawnData(PacketBuffer buffer) {
        CompoundNBT state = buffer.func_150793_b();
        StrictPacketValidator.requireNoTrailingBytes(
                buffer, "DragonSage spawn");
        // Rejects a packet with leftover bytes, no compound, no owner UUID or an action that is
        // not a model clip.
        if (state == null || !state.func_186855_b("ownerUuid")
                || !DragonSageRig.MODEL.clips().contains(state.func_74779_i("action")))
            throw new IllegalArgumentException("Invalid DragonSage spawn state");
        this.field_70180_af.func_187227_b(STATE, state);
        // Both client frames snap to the synced orientation, so the first interpolation does not
        // sweep from the identity frame, and the colliders are placed at once.
        this.previousFrame = this.renderFrame = authoritativeFrame(); updateParts();
    }

    /**
     * Collider with no synced data or saved NBT of its own; it collides only once positioned and
     * while the parent is ready, and forwards damage and interaction to the parent in that case.
     */
    private static final class DragonSagePart extends SummonPartEntity<DragonSageEntity> {
        DragonSagePart(DragonSageEntity parent) { super(parent); }
        @Override protected void func_70088_a() {}
        @Override protected void func_70037_a(CompoundNBT nbt) {}
        @Override protected void func_213281_b(CompoundNBT nbt) {}
        @Override public boolean func_70067_L() { return positioned() && getParent().ready(); }
        @Override public boolean func_70104_M() { return false; }
        @Override public void func_70108_f(Entity entity) {}
        /**
         * True only for itself or its parent.
         */
        @Override public boolean func_70028_i(Entity entity) { return entity == this || entity == getParent(); }
        @Override public boolean func_70097_a(DamageSource source, float amount) { return func_70067_L() && getParent().func_70097_a(source, amount); }
        @Override public ActionResultType func_184230_a(PlayerEntity player, Hand hand) {
            return func_70067_L() ? getParent().func_184230_a(player, hand) : ActionResultType.PASS;
        }
    }
}
