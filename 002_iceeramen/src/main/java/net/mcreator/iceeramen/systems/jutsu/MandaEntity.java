/*
 * Runs a large owner-bound summon as a rideable multipart creature whose gameplay state lives in
 * one synced NBT compound. Writers copy that compound, edit the copy and store it back; readers
 * derive action, age, summoning phase and wrap curve from it. Each tick, server-side body logic
 * runs in MandaSummons, then pose, rig scene and part hitboxes are rebuilt from the current
 * action. Pose, curve and scene are cached and dropped whenever the compound changes. The spawn
 * packet carries the compound, which the client checks before use.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.HashSet;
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
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class MandaEntity extends CreatureEntity implements IEntityAdditionalSpawnData {
    /**
     * Holds owner id and UUID, action name and start tick, blend source, summoning flag, wrap
     * cooldown and wrap curve inputs. Every writer stores an edited copy rather than mutating the
     * live compound; an in-place edit would leave the stored value equal to the new one, and no
     * change would be flagged for syncing.
     */
    private static final DataParameter<CompoundNBT> STATE = EntityDataManager.func_187226_a(MandaEntity.class, DataSerializers.field_192734_n);
    /**
     * One hitbox entity per rig part; index i matches index i of the scene's partBounds array.
     */
    private final MandaPart[] parts = new MandaPart[MandaRig.PART_COUNT];
    float forwardInput, strafeInput, aimYaw, aimPitch;
    boolean wasMounted;
    final MandaControls controls = new MandaControls();
    /**
     * firstHits is emptied on every action change, so it tracks targets already struck during the
     * current action only. attemptedWrap and restrained are emptied when a new wrap starts.
     */
    final Set<UUID> firstHits = new HashSet<>(), attemptedWrap = new HashSet<>();
    final Map<UUID, LivingEntity> restrained = new HashMap<>();
    private MandaCurve cachedCurve;
    /**
     * Render and tick calls use separate caches so that alternating partial values do not evict
     * each other's scene.
     */
    private final SceneCache renderScene = new SceneCache(), tickScene = new SceneCache();
    /**
     * inputTick starts at -100 and returns there when the rider changes.
     */
    long enemyLastSeen, wrapRetryAt, inputTick = -100L, targetScan, pathAt;
    MountedSummonControl.State restraint;
    int inputSequence = -1;
    LivingEntity target; Path followPath; Vector3d pathDestination, hopWaypoint;
    /**
     * Long.MIN_VALUE can never equal a real game time, so the first pose() call always computes.
     */
    private long poseTick = Long.MIN_VALUE; private float posePartial; private AnimalPose.Sample cachedPose;

    public MandaEntity(EntityType<? extends MandaEntity> type, World world) {
        super(type, world);
        func_94061_f(true);
        func_110163_bv();
        field_70138_W = 1.25F;
        for (int i = 0; i < parts.length; i++) parts[i] = new MandaPart(this);
        // Reserves parts.length + 1 consecutive ids from the shared counter. For example, with the
        // counter at 100 and N parts, the body gets 101 and setEntityId hands parts 102 through
        // 101 + N.
        func_145769_d(field_213331_b.getAndAdd(parts.length + 1) + 1);
    }

    public MandaEntity(FMLPlayMessages.SpawnEntity message, World world) { this(AnimalEntities.MANDA, world); }

    @Override protected void func_70088_a() { super.func_70088_a(); field_70180_af.func_187214_a(STATE, new CompoundNBT()); }

    /**
     * Max health reads as 1500 whatever the attribute instance holds, which matches the health set
     * in initialize.
     */
    @Override public double func_233637_b_(Attribute attribute) { return attribute == Attributes.field_233818_a_ ? 1500 : super.func_233637_b_(attribute); }

    /**
     * Must run before the entity is used: it stamps the owner, sets birth and action start to now,
     * enters the 20-tick summoning phase and copies the owner's yaw as the initial aim.
     */
    void initialize(LivingEntity owner) {
        CompoundNBT state = new CompoundNBT();
        state.func_74768_a("owner", owner.func_145782_y());
        state.func_186854_a("ownerUuid", owner.func_110124_au());
        state.func_74772_a("birth", field_70170_p.func_82737_E());
        state.func_74772_a("start", field_70170_p.func_82737_E());
        state.func_74778_a("action", "idle");
        state.func_74757_a("summoning", true);
        state.func_74772_a("wrapUntil", MandaSummons.wrapUntil(owner));
        field_70180_af.func_187227_b(STATE, state);
        aimYaw = field_70177_z = owner.field_70177_z;
        func_70606_j(1500);
    }

    public int ownerId() { return field_70180_af.func_187225_a(STATE).func_74762_e("owner"); }
    public UUID getOwnerUUID() { return field_70180_af.func_187225_a(STATE).func_186855_b("ownerUuid") ? field_70180_af.func_187225_a(STATE).func_186857_a("ownerUuid") : null; }
    /**
     * Looks the owner up by numeric id, then requires its UUID to match. If the id was reused by
     * another entity, the result is null.
     */
    public LivingEntity getOwner() { Entity e = field_70170_p.func_73045_a(ownerId()); return e instanceof LivingEntity && e.func_110124_au().equals(getOwnerUUID()) ? (LivingEntity) e : null; }
    @Override public Team func_96124_cp() { LivingEntity owner = getOwner(); return owner == null ? super.func_96124_cp() : owner.func_96124_cp(); }
    /**
     * Missing or empty action reads as idle.
     */
    public String action() { String value = field_70180_af.func_187225_a(STATE).func_74779_i("action"); return value.isEmpty() ? "idle" : value; }
    /**
     * Negative while a blend delay is pending, because action() sets start in the future.
     */
    public int actionAge() { return (int) (field_70170_p.func_82737_E() - field_70180_af.func_187225_a(STATE).func_74763_f("start")); }
    public boolean materializing() { return field_70180_af.func_187225_a(STATE).func_74767_n("summoning"); }
    public boolean ready() { return func_70089_S() && !field_70128_L && !materializing(); }
    public boolean wrapping() { return MandaRules.wrapping(action()); }
    public CompoundNBT state() { return field_70180_af.func_187225_a(STATE); }

    /**
     * Records the curve's center and radius plus the body's current position and yaw. curve() can
     * then rebuild the same curve from synced data on either side. The fresh wrapId marks each
     * wrap as distinct.
     */
    void wrap(MandaCurve curve) {
        CompoundNBT state = state().func_74737_b();
        state.func_74780_a("cx", curve.center.field_72450_a);
        state.func_74780_a("cy", curve.center.field_72448_b);
        state.func_74780_a("cz", curve.center.field_72449_c);
        state.func_74780_a("radius", curve.radius);
        state.func_74780_a("ox", func_226277_ct_());
        state.func_74780_a("oy", func_226278_cu_());
        state.func_74780_a("oz", func_226281_cx_());
        state.func_74776_a("wrapYaw", field_70177_z);
        state.func_186854_a("wrapId", UUID.randomUUID());
        state.func_74757_a("hasCurve", true);
        field_70180_af.func_187227_b(STATE, state);
        cachedCurve = curve;
        attemptedWrap.clear();
        restrained.clear();
        action("wrap_start");
    }

    void wrapCooldown(long until) { CompoundNBT state = state().func_74737_b(); state.func_74772_a("wrapUntil", until); field_70180_af.func_187227_b(STATE, state); }

    public MandaCurve curve() {
        // Yields no curve outside a wrapping action, even if hasCurve is still set from an earlier
        // wrap.
        if (!state().func_74767_n("hasCurve") || !wrapping()) return null;
        if (cachedCurve == null) cachedCurve = MandaSummons.curve(new Vector3d(state().func_74769_h("ox"), state().func_74769_h("oy"), state().func_74769_h("oz")), state().func_74760_g("wrapYaw"),
                new Vector3d(state().func_74769_h("cx"), state().func_74769_h("cy"), state().func_74769_h("cz")), state().func_74769_h("radius"));
        return cachedCurve;
    }

    public MandaRig.Scene scene(float partial) {
        Vector3d origin = new Vector3d(MathHelper.func_219803_d(partial, field_70142_S, func_226277_ct_()),
                MathHelper.func_219803_d(partial, field_70137_T, func_226278_cu_()), MathHelper.func_219803_d(partial, field_70136_U, func_226281_cx_()));
        // Interpolates position between last and current tick, so the rendered body and the
        // hitboxes share one pose source at different times.
        return renderScene.get(pose(partial), origin, renderYaw(partial), curve(), wrapProgress(partial));
    }

    public MandaRig.Scene collisionScene() {
        return tickScene.get(pose(0), func_213303_ch(), field_70177_z, curve(), wrapProgress(0));
    }

    /**
     * wrap_start eases in over 84 ticks and wrap_end eases out over 60; wrap_loop holds 1 and
     * other actions give 0. Ages below zero during a blend are clamped to 0, so a wrap_end still
     * pending reads as 1.
     */
    private double wrapProgress(float partial) {
        double age = Math.max(0, actionAge() + partial);
        return action().equals("wrap_start") ? MandaRules.smooth(age / 84) : action().equals("wrap_loop") ? 1 : action().equals("wrap_end") ? 1 - MandaRules.smooth(age / 60) : 0;
    }

    private static final class SceneCache {
        private MandaRig.Scene scene; private AnimalPose.Sample pose; private Vector3d origin; private float yaw; private MandaCurve curve; private double progress;

        MandaRig.Scene get(AnimalPose.Sample pose, Vector3d origin, float yaw, MandaCurve curve, double progress) {
            // Pose and curve are compared by reference. This reuses work only because pose() and
            // curve() hand back their cached instances until an input changes.
            if (scene == null || this.pose != pose || !origin.equals(this.origin) || yaw != this.yaw || curve != this.curve || progress != this.progress) {
                this.pose = pose; this.origin = origin; this.yaw = yaw; this.curve = curve; this.progress = progress;
                scene = new MandaRig.Scene(pose, origin, yaw, curve, progress);
            }
            return scene;
        }
    }

    void action(String name) {
        CompoundNBT state = field_70180_af.func_187225_a(STATE).func_74737_b();
        // Ticks spent blending from the previous action into the new one.
        int blend = name.equals("wrap_end") ? 2 : MandaRules.mobile(action()) && actionAge() > 0 ? 3 : 0;
        // The outgoing action and its age are kept so pose() can blend out of them.
        state.func_74778_a("source", action());
        state.func_74768_a("sourceAge", Math.max(0, actionAge()));
        state.func_74768_a("blend", blend);
        state.func_74778_a("action", name);
        // Delaying start by blend ticks is what makes actionAge negative during the blend window.
        state.func_74772_a("start", field_70170_p.func_82737_E() + blend);
        field_70180_af.func_187227_b(STATE, state);
        cachedPose = null;
        firstHits.clear();
    }

    public int npcEntranceRemaining() {
        // For example, with birth at tick 100 and the time now 112, this gives 8; outside the
        // summoning phase it gives 0.
        return materializing() ? (int) Math.max(0, 20 - (field_70170_p.func_82737_E() - field_70180_af.func_187225_a(STATE).func_74763_f("birth"))) : 0;
    }

    /**
     * Back-dates birth so npcEntranceRemaining returns the same count. For example, remaining 8 at
     * time 500 stores birth 488; remaining 0 or less ends the summoning phase at once.
     */
    void restoreNpcEntrance(int remaining) {
        CompoundNBT state = field_70180_af.func_187225_a(STATE).func_74737_b();
        state.func_74757_a("summoning", remaining > 0);
        state.func_74772_a("birth", field_70170_p.func_82737_E() - 20 + Math.max(0, remaining));
        field_70180_af.func_187227_b(STATE, state);
    }

    void finishSummoning() {
        // No-op until 20 ticks after birth, so calling it every tick is harmless.
        if (!materializing() || field_70170_p.func_82737_E() - field_70180_af.func_187225_a(STATE).func_74763_f("birth") < 20) return;
        CompoundNBT state = field_70180_af.func_187225_a(STATE).func_74737_b();
        state.func_74757_a("summoning", false);
        field_70180_af.func_187227_b(STATE, state);
        MandaSummons.effect(this, false);
    }

    public AnimalPose.Sample pose(float partial) {
        if (cachedPose == null || poseTick != field_70170_p.func_82737_E() || posePartial != partial) {
            poseTick = field_70170_p.func_82737_E(); posePartial = partial; double age = actionAge() + partial;
            CompoundNBT state = field_70180_af.func_187225_a(STATE);
            // With blend 3, age -3 gives weight 0 and age -1.5 gives 0.5, reaching 1 as age nears
            // 0. From age 0 the plain action pose is used.
            cachedPose = age < 0 && state.func_74762_e("blend") > 0
                    ? MandaRig.blend(state.func_74779_i("source"), state.func_74762_e("sourceAge"), action(), 1 + age / state.func_74762_e("blend"))
                    : MandaRig.pose(action(), age);
        }
        return cachedPose;
    }
    /**
     * Any change to STATE, local or synced from the server, clears the derived pose and curve so
     * they are rebuilt from the new compound.
     */
    @Override public void func_184206_a(DataParameter<?> key) { super.func_184206_a(key); if (STATE.equals(key)) { cachedPose = null; cachedCurve = null; } }
    public float renderYaw(float partial) { return AnimalRules.interpolateAngle(field_70126_B, field_70177_z, partial); }

    /**
     * True only for the owner, and only while it is actually seated on this entity.
     */
    public boolean ownerRiding(Entity passenger) { return ready() && passenger != null && passenger.func_110124_au().equals(getOwnerUUID()) && passenger.func_184187_bx() == this && func_184188_bt().contains(passenger); }
    public boolean mounted() { return !func_184188_bt().isEmpty() && ownerRiding(func_184188_bt().get(0)); }
    /**
     * On a mount or dismount transition, stale steering input and control state are dropped so
     * they cannot carry over to the next ride.
     */
    void syncRiderControls() { boolean riding = mounted(); if (wasMounted != riding) { controls.reset(); strafeInput = forwardInput = 0; inputTick = -100L; wasMounted = riding; } }
    public static boolean isOwnerRiding(Entity rider) { return rider != null && rider.func_184187_bx() instanceof MandaEntity && ((MandaEntity) rider.func_184187_bx()).ownerRiding(rider); }
    @Override public Entity func_184179_bs() { return mounted() ? func_184188_bt().get(0) : null; }
    @Override public boolean func_184186_bw() { return false; }
    @Override protected boolean func_184219_q(Entity passenger) {
        // Player passengers on the server are refused here. The owner is mounted only through the
        // interaction handler below, which passes true as the force argument. Other cases require
        // ready, empty seats and an owner UUID, plus eligibility on the server.
        return !(passenger instanceof PlayerEntity) || field_70170_p.field_72995_K
                ? ready() && func_184188_bt().isEmpty() && passenger.func_110124_au().equals(getOwnerUUID())
                        && (field_70170_p.field_72995_K || passenger instanceof LivingEntity && MandaSummons.eligible((LivingEntity) passenger))
                : false;
    }
    @Override protected ActionResultType func_230254_b_(PlayerEntity player, Hand hand) {
        if (!ready() || !player.func_110124_au().equals(getOwnerUUID())) return ActionResultType.PASS;
        // The mount happens only on the server; the owner still gets SUCCESS on the client or when
        // a condition fails.
        if (!field_70170_p.field_72995_K && player instanceof ServerPlayerEntity && MandaSummons.eligible((ServerPlayerEntity) player) && !player.func_184218_aH() && func_184188_bt().isEmpty() && !NarakaPathJutsu.isOccupant(player)) { controls.reset(); aimYaw = player.field_70177_z; player.func_184205_a(this, true); }
        return ActionResultType.SUCCESS;
    }
    @Override public void func_184232_k(Entity passenger) {
        if (!func_184188_bt().contains(passenger)) return;
        // The seat is taken from the rig pose at partial 0, so the rider follows the animated
        // body; it is lowered 0.75 and the rider's fall distance is cleared.
        Vector3d seat = MandaRig.seat(pose(0), func_213303_ch(), field_70177_z);
        passenger.func_70107_b(seat.field_72450_a, seat.field_72448_b - 0.75, seat.field_72449_c);
        passenger.field_70143_R = 0;
    }
    @Override public Vector3d func_230268_c_(LivingEntity passenger) { return MandaSummons.dismount(this, passenger); }
    @Override public boolean canBeRiddenInWater(Entity rider) { return true; }
    /**
     * Vanilla travel does nothing; motion comes from integrate.
     */
    @Override public void func_213352_e(Vector3d input) {}
    /**
     * After every position change the box is replaced by the model-specific bounds instead of the
     * type's default size.
     */
    @Override public void func_70107_b(double x, double y, double z) { super.func_70107_b(x, y, z); func_174826_a(SageSummonMovement.bounds(this, func_213303_ch(), field_70177_z)); }
    @Override public void func_174829_m() {
        // Derives the position from the box center minus the yaw-dependent offset, keeping the
        // box's bottom as y, so position and bounds stay consistent.
        AxisAlignedBB box = func_174813_aQ(); Vector3d offset = SageSummonMovement.mandaOffset(field_70177_z);
        func_226288_n_(box.func_189972_c().field_72450_a - offset.field_72450_a, box.field_72338_b, box.func_189972_c().field_72449_c - offset.field_72449_c);
        if (isAddedToWorld() && !field_70170_p.field_72995_K && field_70170_p instanceof ServerWorld) ((ServerWorld) field_70170_p).func_217464_b(this);
    }
    /**
     * Bounds are refreshed before moving so collision runs against the current yaw's box.
     */
    @Override public void func_213315_a(MoverType type, Vector3d delta) { func_174826_a(SageSummonMovement.bounds(this, func_213303_ch(), field_70177_z)); super.func_213315_a(type, delta); }

    void integrate(Vector3d horizontal) {
        horizontal = NpcSageSummonOwner.constrainMotion(this, horizontal);
        // While wrapping, motion is cleared and no physics step runs.
        if (wrapping()) { func_213317_d(Vector3d.field_186680_a); return; }
        func_174826_a(SageSummonMovement.bounds(this, func_213303_ch(), field_70177_z));
        double y = func_213322_ci().field_72448_b - 0.08;
        Vector3d velocity = SummonWaterSupport.motion(this, new Vector3d(horizontal.field_72450_a, y, horizontal.field_72449_c));
        y = velocity.field_72448_b;
        // Splits motion into pieces of at most 0.4 blocks. For example, a velocity of length 1.0
        // gives 3 steps of about 0.33 each. Movement stops at the first step whose target box is
        // not loaded.
        int steps = Math.max(1, (int) Math.ceil(velocity.func_72433_c() / 0.4));
        Vector3d step = velocity.func_186678_a(1D / steps); boolean vertical = false;
        for (int i = 0; i < steps && SageSummonMovement.loaded(this, func_174813_aQ().func_216361_a(step)); i++) { func_213315_a(MoverType.SELF, step); vertical |= field_70124_G; }
        // Horizontal motion is zeroed after each step, so the caller must supply it every tick;
        // vertical motion is dropped on a vertical collision, otherwise damped by 0.98.
        func_213293_j(0, vertical ? 0 : y * 0.98, 0);
        if (func_233570_aj_()) field_70143_R = 0;
    }
    /**
     * Body and head yaw are pinned to the body yaw, and part hitboxes are refreshed on both sides.
     */
    @Override public void func_70071_h_() { super.func_70071_h_(); if (!field_70170_p.field_72995_K) MandaSummons.tickBody(this); field_70761_aq = field_70759_as = field_70177_z; updateParts(); }
    private void updateParts() { func_174826_a(SageSummonMovement.bounds(this, func_213303_ch(), field_70177_z)); AxisAlignedBB[] boxes = collisionScene().partBounds; for (int i = 0; i < parts.length; i++) parts[i].bounds(boxes[i]); }

    @Override public boolean func_70097_a(DamageSource source, float amount) {
        // Damage is refused on the client, before readiness and while canDamage rejects the
        // source.
        if (!ready() || field_70170_p.field_72995_K || !MandaSummons.canDamage(this, source)) return false;
        if (!NpcSageSummonOwner.acceptHit(this, source, amount)) return false;
        // The hook after a hit runs whether or not the reduced hit was accepted.
        boolean accepted = super.func_70097_a(source, SageSummonRules.reduceIncomingDamage(this, amount));
        NpcSageSummonOwner.afterHit(this); return accepted;
    }
    /**
     * Replaces vanilla death handling entirely, since super is not called.
     */
    @Override public void func_70645_a(DamageSource source) { MandaSummons.end(this); }
    @Override public boolean func_70067_L() { return ready(); }
    @Override public boolean func_70104_M() { return false; }
    @Override protected void func_82167_n(Entity entity) {}
    @Override public void func_70108_f(Entity entity) {}
    @Override public void func_233627_a_(float strength, double x, double z) {}
    @Override public boolean func_213397_c(double distance) { return false; }
    /**
     * Returns false without writing anything into the compound.
     */
    @Override public boolean func_184198_c(CompoundNBT state) { return false; }
    @Override public boolean isMultipartEntity() { return true; }
    @Override public PartEntity<?>[] getParts() { return parts; }
    @Override @OnlyIn(Dist.CLIENT) public boolean func_70112_a(double distance) { return SageSummonMovement.inRenderRange(this, distance); }
    /**
     * parts may still be null if this runs while the superclass constructor executes, because
     * field initializers run after it.
     */
    @Override public AxisAlignedBB func_184177_bl() { AxisAlignedBB box = func_174813_aQ(); if (parts != null) for (MandaPart part : parts) if (part != null) box = box.func_111270_a(part.func_174813_aQ()); return box; }
    /**
     * Keeps part ids consecutive after the body's id, matching the reservation made in the
     * constructor.
     */
    @Override public void func_145769_d(int id) { super.func_145769_d(id); if (parts != null) for (int i = 0; i < parts.length; i++) if (parts[i] != null) parts[i].func_145769_d(id + i + 1); }
    @Override public IPacket<?> func_213297_N() { return NetworkHooks.getEntitySpawningPacket(this); }
    @Override public void writeSpawnData(PacketBuffer buffer) { buffer.func_150786_a(field_70180_af.func_187225_a(STATE)); }
    @Override public void readSpawnData(PacketBuffer buffer) {
        CompoundNBT state = buffer.func_150793_b();
        // Rejects a packet with extra bytes, a missing compound, a missing owner UUID or an action
        // that names no clip of the model. An exception is thrown rather than accepting a partial
        // state.
        StrictPacketValidator.requireNoTrailingBytes(buffer, "Manda spawn");
        if (state == null || !state.func_186855_b("ownerUuid") || !MandaRig.MODEL.clips().contains(state.func_74779_i("action")))
            throw new IllegalArgumentException("Invalid Manda spawn state");
        // Hitboxes are placed at once so the parts are positioned before the first tick.
        field_70180_af.func_187227_b(STATE, state); updateParts();
    }

    /**
     * A hitbox with no data or saved state of its own; it is collidable only once positioned and
     * while the parent is ready, and it forwards damage and interaction to the parent.
     */
    private static final class MandaPart extends SummonPartEntity<MandaEntity> {
        MandaPart(MandaEntity parent) { super(parent); }
        @Override protected void func_70088_a() {}
        @Override protected void func_70037_a(CompoundNBT state) {}
        @Override protected void func_213281_b(CompoundNBT state) {}
        @Override public boolean func_70067_L() { return positioned() && getParent().ready(); }
        @Override public boolean func_70104_M() { return false; }
        @Override public void func_70108_f(Entity entity) {}
        /**
         * Counts as the same entity as itself and its parent.
         */
        @Override public boolean func_70028_i(Entity entity) { return entity == this || entity == getParent(); }
        @Override public boolean func_70097_a(DamageSource source, float amount) { return func_70067_L() && getParent().func_70097_a(source, amount); }
        @Override public ActionResultType func_184230_a(PlayerEntity player, Hand hand) { return func_70067_L() ? getParent().func_184230_a(player, hand) : ActionResultType.PASS; }
    }
}
