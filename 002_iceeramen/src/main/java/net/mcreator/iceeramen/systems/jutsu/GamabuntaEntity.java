/*
 * Rideable giant toad summon whose animation and ownership state lives in one synced CompoundNBT.
 * Mutators copy that compound, edit the copy and set it back, and any change to it clears the
 * cached pose. pose() samples GamabuntaRig from the stored action and its age, and that pose
 * places the rider seat, the six hitbox parts rebuilt every tick and the render box. integrate()
 * moves the body in substeps of at most 0.4 per axis-length. Hits or clicks on a part are
 * forwarded to the parent, whose id is immediately followed by the ids of its parts.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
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
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class GamabuntaEntity extends CreatureEntity implements IEntityAdditionalSpawnData {
    /**
     * Holds owner id and UUID, action, start, birth, blend source and age, sword flag and
     * summoning flag. Editing a copy and setting it back, rather than changing the stored
     * instance, makes every update a new value.
     */
    private static final DataParameter<CompoundNBT> STATE = EntityDataManager.func_187226_a(GamabuntaEntity.class,
            DataSerializers.field_192734_n);
    /**
     * Filled by index from SageHitboxLayout.bounds in updateParts; part i gets entity id parent id
     * + i + 1.
     */
    private final GamabuntaPart[] parts = new GamabuntaPart[6];

    float forwardInput;
    float strafeInput;
    float aimYaw;
    boolean arcBlocked;
    boolean wasMounted;
    final GamabuntaControls controls = new GamabuntaControls();
    final Set<UUID> firstHits = new HashSet<>();
    final Set<UUID> secondHits = new HashSet<>();
    long enemyLastSeen;
    long inputTick = -100L;
    long targetScan;
    long pathAt;
    MountedSummonControl.State restraint;
    int inputSequence = -1;
    LivingEntity target;
    Path followPath;
    Vector3d pathDestination;
    Vector3d hopWaypoint;
    /**
     * Together with posePartial, this is the key for cachedPose; a null cachedPose already forces
     * the first sample.
     */
    private long poseTick = Long.MIN_VALUE;
    private float posePartial;
    private AnimalPose.Sample cachedPose;

    public GamabuntaEntity(EntityType<? extends GamabuntaEntity> type, World world) {
        super((EntityType) type, world);
        this.func_94061_f(true);
        this.func_110163_bv();
        this.field_70138_W = 1.25F;
        for (int i = 0; i < this.parts.length; ++i) {
            this.parts[i] = new GamabuntaPart(this);
        }
        // Takes parts.length + 1 ids from the shared counter in one step. If it held 100, the
        // parent gets 101, the parts get 102 to 107 through the overridden id setter, and the
        // counter is left at 107, so no later entity can reuse a part's id.
        this.func_145769_d(field_213331_b.getAndAdd(this.parts.length + 1) + 1);
    }

    /**
     * Builds the entity with the registered type; its state arrives afterwards through
     * readSpawnData.
     */
    public GamabuntaEntity(FMLPlayMessages.SpawnEntity message, World world) {
        this(AnimalEntities.GAMABUNTA, world);
    }

    protected void func_70088_a() {
        super.func_70088_a();
        // Until initialize() or readSpawnData runs, the compound is empty, so action() reads
        // "idle", ownerId() reads 0 and getOwnerUUID() reads null.
        this.field_70180_af.func_187214_a(STATE, new CompoundNBT());
    }

    /**
     * For this one attribute it returns GamabuntaRules.HEALTH (1500) in place of the inherited
     * value.
     */
    public double func_233637_b_(Attribute attribute) {
        return attribute == Attributes.field_233818_a_ ? GamabuntaRules.HEALTH : super.func_233637_b_(attribute);
    }

    /**
     * Starts a new summon with birth and start at the current world time and the summoning flag
     * set, which begins the 20-tick entrance that finishSummoning closes. Body yaw and aimYaw are
     * copied from the owner.
     */
    void initialize(LivingEntity owner) {
        CompoundNBT state = new CompoundNBT();
        state.func_74768_a("owner", owner.func_145782_y());
        state.func_186854_a("ownerUuid", owner.func_110124_au());
        state.func_74772_a("birth", this.field_70170_p.func_82737_E());
        state.func_74772_a("start", this.field_70170_p.func_82737_E());
        state.func_74778_a("action", "idle");
        state.func_74757_a("summoning", true);
        this.field_70180_af.func_187227_b(STATE, state);
        this.field_70177_z = this.aimYaw = owner.field_70177_z;
        this.func_70606_j((float) GamabuntaRules.HEALTH);
    }

    public int ownerId() {
        return this.field_70180_af.func_187225_a(STATE).func_74762_e("owner");
    }

    public UUID getOwnerUUID() {
        return this.field_70180_af.func_187225_a(STATE).func_186855_b("ownerUuid")
                ? this.field_70180_af.func_187225_a(STATE).func_186857_a("ownerUuid") : null;
    }

    public LivingEntity getOwner() {
        Entity e = this.field_70170_p.func_73045_a(this.ownerId());
        // Looks up the entity by stored network id and then also requires a matching UUID, so an
        // id now held by some other entity gives null.
        return e instanceof LivingEntity && e.func_110124_au().equals(this.getOwnerUUID()) ? (LivingEntity) e
                : null;
    }

    public Team func_96124_cp() {
        LivingEntity owner = this.getOwner();
        // With a resolved owner, team checks see the owner's team.
        return owner == null ? super.func_96124_cp() : owner.func_96124_cp();
    }

    public String action() {
        String value = this.field_70180_af.func_187225_a(STATE).func_74779_i("action");
        // A missing key reads as an empty string, which maps to "idle".
        return value.isEmpty() ? "idle" : value;
    }

    public int actionAge() {
        // Can be negative: after a blended action change, start lies 2 ticks ahead, so the age
        // reads -2 and then -1.
        return (int) (this.field_70170_p.func_82737_E()
                - this.field_70180_af.func_187225_a(STATE).func_74763_f("start"));
    }

    public boolean materializing() {
        return this.field_70180_af.func_187225_a(STATE).func_74767_n("summoning");
    }

    public boolean ready() {
        return this.func_70089_S() && !this.field_70128_L && !this.materializing();
    }

    public boolean swordDrawn() {
        return this.field_70180_af.func_187225_a(STATE).func_74767_n("drawn");
    }

    void swordDrawn(boolean drawn) {
        CompoundNBT state = this.field_70180_af.func_187225_a(STATE).func_74737_b();
        state.func_74757_a("drawn", drawn);
        this.field_70180_af.func_187227_b(STATE, state);
    }

    void action(String name) {
        CompoundNBT state = this.field_70180_af.func_187225_a(STATE).func_74737_b();
        // A 2-tick blend is used only when going from an idle action to a non-idle one after at
        // least one tick in idle. For example, idle at age 5 switched to hop gives blend 2, start
        // = now + 2 and source "idle" at age 5.
        int blend = GamabuntaRules.idle(this.action()) && !GamabuntaRules.idle(name) && this.actionAge() > 0 ? 2
                : 0;
        state.func_74778_a("source", this.action());
        // Clamped because a switch made during a blend window would otherwise store a negative
        // age.
        state.func_74768_a("sourceAge", Math.max(0, this.actionAge()));
        state.func_74768_a("blend", blend);
        state.func_74778_a("action", name);
        state.func_74772_a("start", this.field_70170_p.func_82737_E() + (long) blend);
        this.field_70180_af.func_187227_b(STATE, state);
        // Each new action starts with no cached pose, a fresh hop arc and both hit sets empty, so
        // targets struck in the last action can be struck again.
        this.cachedPose = null;
        this.arcBlocked = false;
        this.firstHits.clear();
        this.secondHits.clear();
    }

    /**
     * Ticks left of the 20-tick entrance, floored at 0. Birth 100 and now 112 give 8, and the
     * result is 0 once the summoning flag is clear.
     */
    public int npcEntranceRemaining() {
        return this.materializing()
                ? (int) Math.max(0L,
                        20L - (this.field_70170_p.func_82737_E()
                                - this.field_70180_af.func_187225_a(STATE).func_74763_f("birth")))
                : 0;
    }

    /**
     * Inverse of npcEntranceRemaining: birth = now - 20 + remaining. At now 500 with 8 remaining,
     * birth becomes 488, which reads back as 8; a value of 0 or less clears the flag.
     */
    void restoreNpcEntrance(int remaining) {
        CompoundNBT state = this.field_70180_af.func_187225_a(STATE).func_74737_b();
        state.func_74757_a("summoning", remaining > 0);
        state.func_74772_a("birth",
                this.field_70170_p.func_82737_E() - 20L + (long) Math.max(0, remaining));
        this.field_70180_af.func_187227_b(STATE, state);
    }

    /**
     * Returns early until 20 ticks have passed since birth, and also once the flag is already
     * clear. Calling it every tick therefore runs the effect only once.
     */
    void finishSummoning() {
        if (!this.materializing() || this.field_70170_p.func_82737_E()
                - this.field_70180_af.func_187225_a(STATE).func_74763_f("birth") < 20L) {
            return;
        }
        CompoundNBT state = this.field_70180_af.func_187225_a(STATE).func_74737_b();
        state.func_74757_a("summoning", false);
        this.field_70180_af.func_187227_b(STATE, state);
        GamabuntaSummons.effect(this, false);
    }

    /**
     * Resampled only when the world time or the partial tick changes; between those changes, edits
     * to STATE clear the cache explicitly.
     */
    public AnimalPose.Sample pose(float partial) {
        if (this.cachedPose == null || this.poseTick != this.field_70170_p.func_82737_E()
                || this.posePartial != partial) {
            this.poseTick = this.field_70170_p.func_82737_E();
            this.posePartial = partial;
            double age = (double) this.actionAge() + partial;
            CompoundNBT state = this.field_70180_af.func_187225_a(STATE);
            // While the age is below zero, the blend weight is 1 + age / blend. With blend 2, ages
            // -2, -1.5 and -1 give 0, 0.25 and 0.5 from the source pose. From age 0 onward the
            // plain clip is sampled, and the blend > 0 test prevents division by zero.
            this.cachedPose = age < 0.0 && state.func_74762_e("blend") > 0
                    ? GamabuntaRig.blend(state.func_74779_i("source"), state.func_74762_e("sourceAge"),
                            this.action(), 1.0 + age / (double) state.func_74762_e("blend"))
                    : GamabuntaRig.pose(this.action(), age);
        }
        return this.cachedPose;
    }

    public void func_184206_a(DataParameter<?> key) {
        super.func_184206_a(key);
        // A new action in the same tick at the same partial would not change the cache key, so a
        // reported STATE change clears the cache directly.
        if (STATE.equals(key))
            this.cachedPose = null;
    }

    public float renderYaw(float partial) {
        return AnimalRules.interpolateAngle(this.field_70126_B, this.field_70177_z, partial);
    }

    /**
     * True only if the passenger has the owner's UUID, is riding this entity, is listed among its
     * passengers, and this entity is ready.
     */
    public boolean ownerRiding(Entity passenger) {
        return this.ready() && passenger != null
                && passenger.func_110124_au().equals(this.getOwnerUUID()) && passenger.func_184187_bx() == this
                && this.func_184188_bt().contains(passenger);
    }

    public boolean mounted() {
        // Only the first passenger is checked, and only when it is the owner is the body treated
        // as mounted.
        return !this.func_184188_bt().isEmpty()
                && this.ownerRiding(this.func_184188_bt().get(0));
    }

    public static boolean isOwnerRiding(Entity rider) {
        return rider != null && rider.func_184187_bx() instanceof GamabuntaEntity
                && ((GamabuntaEntity) rider.func_184187_bx()).ownerRiding(rider);
    }

    public Entity func_184179_bs() {
        // When mounted, the owner in the first seat is returned as the controlling passenger;
        // otherwise null.
        return this.mounted() ? this.func_184188_bt().get(0) : null;
    }

    public boolean func_184186_bw() {
        return false;
    }

    /**
     * On the server, players are always refused here, and other passengers must also pass
     * GamabuntaSummons.eligible. On the client, any owner-UUID passenger is accepted once the
     * entity is ready and empty.
     */
    protected boolean func_184219_q(Entity passenger) {
        return (!(passenger instanceof PlayerEntity) || this.field_70170_p.field_72995_K)
                && this.ready() && this.func_184188_bt().isEmpty()
                && passenger.func_110124_au().equals(this.getOwnerUUID()) && (this.field_70170_p.field_72995_K
                        || passenger instanceof LivingEntity
                                && GamabuntaSummons.eligible((LivingEntity) passenger));
    }

    /**
     * When the entity is ready, a click by the owner returns SUCCESS on both sides even if no
     * mount happens. Only the server mounts, with force set, after the eligibility, seat and
     * NarakaPathJutsu occupant checks pass. Controls are reset and aimYaw taken from the player's
     * facing before riding starts.
     */
    protected ActionResultType func_230254_b_(PlayerEntity player, Hand hand) {
        if (this.ready() && player.func_110124_au().equals(this.getOwnerUUID())) {
            if (!this.field_70170_p.field_72995_K
                    && player instanceof ServerPlayerEntity
                    && GamabuntaSummons.eligible((ServerPlayerEntity) player) && !player.func_184218_aH()
                    && this.func_184188_bt().isEmpty()
                    && !NarakaPathJutsu.isOccupant(player)) {
                this.controls.reset();
                this.aimYaw = player.field_70177_z;
                player.func_184205_a(this, true);
            }
            return ActionResultType.SUCCESS;
        }
        return ActionResultType.PASS;
    }

    public void func_184232_k(Entity passenger) {
        if (!this.func_184188_bt().contains(passenger)) {
            return;
        }
        // The seat follows the current pose's "player_anchor", taken at partial 0 and mapped to
        // world space. The rider is placed RIDER_PELVIS_HEIGHT below it, and fall distance is
        // cleared so riding never builds fall damage.
        Vector3d seat = GamabuntaRig.anchor(this.pose(0.0f), "player_anchor", this.func_213303_ch(),
                this.field_70177_z);
        passenger.func_70107_b(seat.field_72450_a, seat.field_72448_b - GamabuntaRig.RIDER_PELVIS_HEIGHT,
                seat.field_72449_c);
        passenger.field_70143_R = 0.0f;
    }

    public Vector3d func_230268_c_(LivingEntity passenger) {
        return GamabuntaSummons.dismount(this, passenger);
    }

    public boolean canBeRiddenInWater(Entity rider) {
        return true;
    }

    /**
     * The inherited movement handler does nothing here; integrate() is the only place the body is
     * moved.
     */
    public void func_213352_e(Vector3d input) {
    }

    void integrate(Vector3d horizontal) {
        horizontal = NpcSageSummonOwner.constrainMotion(this, horizontal);
        int age = this.actionAge();
        // Default vertical motion is the previous vertical velocity minus 0.08.
        double y = this.func_213322_ci().field_72448_b - 0.08;
        // During hop ages 9 to 22, the vertical velocity is the change in GamabuntaRig.rise from
        // this age to the next, so the height follows that curve exactly. Once an upward collision
        // sets arcBlocked, ordinary falling takes over.
        if (GamabuntaRules.hopping(this.action()) && !this.arcBlocked && age >= 9 && age < 23) {
            y = GamabuntaRig.rise(age + 1) - GamabuntaRig.rise(age);
        }
        Vector3d velocity = SummonWaterSupport.motion(this,
                new Vector3d(horizontal.field_72450_a, y, horizontal.field_72449_c));
        y = velocity.field_72448_b;
        // Splits the move into ceil(length / 0.4) equal steps. A velocity of length 1.0 gives 3
        // steps of about 0.333 each.
        int steps = Math.max(1, (int) Math.ceil(velocity.func_72433_c() / 0.4));
        Vector3d step = velocity.func_186678_a(1.0 / (double) steps);
        boolean verticalCollision = false;
        for (int i = 0; i < steps; ++i) {
            AxisAlignedBB next = this.func_174813_aQ().func_216361_a(step);
            // Stops at the first step whose box is unloaded or fails the world's bounds check;
            // steps already taken remain.
            if (!AnimalPathSummons.loaded(this.field_70170_p, next)
                    || !this.field_70170_p.func_175723_af().func_177743_a(next))
                break;
            this.func_213315_a(MoverType.SELF, step);
            verticalCollision |= this.field_70124_G;
            // A vertical collision while moving upward ends the hop arc for the rest of this
            // action.
            if (this.field_70124_G && y > 0.0) {
                this.arcBlocked = true;
            }
        }
        // Horizontal motion is zeroed each call, so callers must supply it every tick. Vertical
        // motion keeps 98% of its value unless any step collided vertically.
        this.func_213293_j(0.0, verticalCollision ? 0.0 : y * 0.98, 0.0);
        if (this.func_233570_aj_()) {
            this.field_70143_R = 0.0f;
        }
    }

    /**
     * Body logic runs only on the server. Yaw alignment and hitbox rebuilding run on both sides,
     * so parts match the pose everywhere.
     */
    public void func_70071_h_() {
        super.func_70071_h_();
        if (!this.field_70170_p.field_72995_K) {
            GamabuntaSummons.tickBody(this);
        }
        this.field_70761_aq = this.field_70759_as = this.field_70177_z;
        this.updateParts();
    }

    private void updateParts() {
        // Each layout point is mapped through worldBounds and reduced to its centre; the resulting
        // array is read in the same index order as parts.
        AxisAlignedBB[] bounds = SageHitboxLayout.bounds(this.pose(0.0f), SageHitboxLayout.TOAD,
                p -> GamabuntaRig
                        .worldBounds(new AxisAlignedBB(p, p), this.func_213303_ch(), this.field_70177_z).func_189972_c());
        for (int i = 0; i < this.parts.length; ++i) {
            this.parts[i].bounds(bounds[i]);
        }
    }

    /**
     * Damage is handled only on the server, and only once the entity is ready and
     * GamabuntaSummons.canDamage allows it. acceptHit can veto a hit, SageSummonRules scales the
     * amount before the inherited handling, and afterHit runs whenever a hit was processed.
     */
    public boolean func_70097_a(DamageSource source, float amount) {
        if (this.ready() && !this.field_70170_p.field_72995_K
                && GamabuntaSummons.canDamage(this, source)) {
            boolean accepted;
            if (!NpcSageSummonOwner.acceptHit(this, source, amount)) {
                return false;
            }
            accepted = super.func_70097_a(source,
                    SageSummonRules.reduceIncomingDamage(this, amount));
            NpcSageSummonOwner.afterHit(this);
            return accepted;
        }
        return false;
    }

    public void func_70645_a(DamageSource source) {
        // Replaced entirely by GamabuntaSummons.end; the inherited handler is never called.
        GamabuntaSummons.end(this);
    }

    public boolean func_70067_L() {
        return this.ready();
    }

    public boolean func_70104_M() {
        return false;
    }

    protected void func_82167_n(Entity other) {
    }

    public void func_70108_f(Entity other) {
    }

    public void func_233627_a_(float strength, double x, double z) {
    }

    public boolean func_213397_c(double distance) {
        return false;
    }

    public boolean func_184198_c(CompoundNBT state) {
        return false;
    }

    public boolean isMultipartEntity() {
        return true;
    }

    public PartEntity<?>[] getParts() {
        return this.parts;
    }

    @OnlyIn(value = Dist.CLIENT)
    public boolean func_70112_a(double distance) {
        return SageSummonMovement.inRenderRange(this, distance);
    }

    /**
     * The union of the body box, every part box and every cube of the current pose in world space.
     * The null checks cover a call made before the parts field is assigned.
     */
    public AxisAlignedBB func_184177_bl() {
        AxisAlignedBB box = this.func_174813_aQ();
        if (this.parts != null) {
            for (GamabuntaPart part : this.parts) {
                if (part == null)
                    continue;
                box = box.func_111270_a(part.func_174813_aQ());
            }
        }
        for (AxisAlignedBB visual : this.pose(0.0f).cubeBounds().values()) {
            box = box.func_111270_a(
                    GamabuntaRig.worldBounds(visual, this.func_213303_ch(), this.field_70177_z));
        }
        return box;
    }

    public void func_145769_d(int id) {
        super.func_145769_d(id);
        // Fields are assigned only after the super constructor returns, so an id set during
        // construction reaches the parts only when the constructor sets it again. Later id changes
        // keep parts at id + 1 through id + 6.
        if (this.parts == null)
            return;
        for (int i = 0; i < this.parts.length; ++i) {
            if (this.parts[i] == null)
                continue;
            this.parts[i].func_145769_d(id + i + 1);
        }
    }

    public IPacket<?> func_213297_N() {
        // The forge spawn packet carries writeSpawnData's payload to readSpawnData.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    public void writeSpawnData(PacketBuffer buffer) {
        // The whole STATE compound is sent, so the client starts with the same action, timing and
        // owner.
        buffer.func_150786_a(this.field_70180_af.func_187225_a(STATE));
    }

    public void readSpawnData(PacketBuffer buffer) {
        // A payload is rejected if it has leftover bytes, a null compound, no owner UUID, or an
        // action that is not a clip of the model. Any of these throws.
        CompoundNBT state = buffer.func_150793_b();
        StrictPacketValidator.requireNoTrailingBytes(buffer, "Gamabunta spawn");
        if (state == null || !state.func_186855_b("ownerUuid")
                || !GamabuntaRig.MODEL.clips().contains(state.func_74779_i("action")))
            throw new IllegalArgumentException("Invalid Gamabunta spawn state");
        this.field_70180_af.func_187227_b(STATE, state);
        // Parts get bounds right away, rather than waiting for the first tick.
        this.updateParts();
    }

    /**
     * A hitbox with no synced or saved data. It collides only once positioned and while its parent
     * is ready, and it forwards hits and clicks to the parent.
     */
    private static final class GamabuntaPart extends SummonPartEntity<GamabuntaEntity> {
        GamabuntaPart(GamabuntaEntity parent) {
            super(parent);
        }

        protected void func_70088_a() {
        }

        protected void func_70037_a(CompoundNBT state) {
        }

        protected void func_213281_b(CompoundNBT state) {
        }

        public boolean func_70067_L() {
            return this.positioned() && this.getParent().ready();
        }

        public boolean func_70104_M() {
            return false;
        }

        public void func_70108_f(Entity e) {
        }

        public boolean func_70028_i(Entity e) {
            // The part counts itself and its parent as the same entity.
            return e == this || e == this.getParent();
        }

        public boolean func_70097_a(DamageSource source, float amount) {
            return this.func_70067_L() && this.getParent().func_70097_a(source, amount);
        }

        public ActionResultType func_184230_a(PlayerEntity player, Hand hand) {
            return this.func_70067_L() ? this.getParent().func_184230_a(player, hand)
                    : ActionResultType.PASS;
        }
    }
}
