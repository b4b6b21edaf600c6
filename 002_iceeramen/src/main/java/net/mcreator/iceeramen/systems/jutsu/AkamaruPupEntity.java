/*
 * Drives the Akamaru pup, a helper entity that rides its owner's head and plays a scripted
 * transform or fight sequence; it never collides and is never saved. The server runs a stage
 * machine in the tick, sets the pup's position each tick and publishes two things through synced
 * data: a Status record and an AkamaruPupAnim clip word. Clients adopt both in the data-change
 * hook, blend poses between clips and smooth position packets. A static map from owner UUID to
 * live pup is filled by ensureFor or summonPartner and emptied on removal. The owner is either an
 * NPC Kiba driven by beginTransform, or a partner player driven by orderSoldierPill and
 * orderBeastClone; these lead to a Ninken fighting body or a beast clone, which the pup then
 * follows.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.InuzukaBeastCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightStoryCopies;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Marked transparent to jutsu collisions, and reports its owner as the caster for encounter
 * privacy.
 */
public final class AkamaruPupEntity extends Entity implements IEntityAdditionalSpawnData,
        JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {

    /**
     * A misc-class type of 0.3 by 0.35 blocks, tracked to 64 blocks with updates every 3 ticks and
     * no velocity packets, because the server places the pup by hand and clients lerp between
     * positions. The custom client factory builds the entity from the spawn packet.
     */
    public static final EntityType<AkamaruPupEntity> TYPE =
            (EntityType<AkamaruPupEntity>) (EntityType<?>) EntityType.Builder
                    .<AkamaruPupEntity>func_220322_a(AkamaruPupEntity::new, EntityClassification.MISC)
                    .setShouldReceiveVelocityUpdates(false)
                    .setTrackingRange(64)
                    .setUpdateInterval(3)
                    .setCustomClientFactory(AkamaruPupEntity::new)
                    .func_220321_a(0.3f, 0.35f)
                    .func_206830_a("akamaru_pup")
                    .setRegistryName("akamaru_pup");

    /**
     * Minimum entity age before a queued NPC transform may start; partner pups wait
     * PARTNER_INTRO_TICKS instead. Both are compared with the pup's age, not with the stage age.
     */
    public static final int INTRO_TICKS = 30;
    public static final int BARK_TICKS = 10;
    /**
     * Stage-relative tick at which the bark sound plays, counted from the start of BARK.
     */
    public static final int BARK_SOUND_TICK = 3;
    /**
     * Airtime and arc height of the two hops, passed to the ride arc helpers; the hop up has a
     * higher lift to reach the head.
     */
    public static final int HOP_DOWN_AIR_TICKS = 9;
    public static final int HOP_UP_AIR_TICKS = 10;
    public static final double HOP_DOWN_LIFT = 0.45;
    public static final double HOP_UP_LIFT = 0.85;
    /**
     * Ticks from landing to the pill toss. PILL ends TOSS_TICKS after the toss, so 2 + 8 = 10
     * ticks after landing.
     */
    public static final int PILL_DELAY_TICKS = 2;
    public static final int TOSS_TICKS = 8;
    public static final double TOSS_LIFT = 0.45;
    public static final int GROWL_TICKS = 24;
    public static final int GROWL_SOUND_TICK = 3;
    public static final int REAPPEAR_GROWL_TICKS = 20;
    public static final int TRANSFORM_TICKS = 8;
    /**
     * Cap on the run step: 0.10 blocks per tick is 2 blocks per second, the speed startRun uses
     * for the run clip's playback.
     */
    public static final double RUN_BLOCKS_PER_TICK = 0.10;
    /**
     * Horizontal distance at which the run becomes the hop up; each run step also stops short at
     * 0.8 of this range.
     */
    public static final double HOP_UP_RANGE = 1.5;
    /**
     * A run older than this many ticks gives up and the pup teleports back onto the head.
     */
    public static final int RUN_TIMEOUT_TICKS = 220;
    public static final int RIDE_BLEND_TICKS = 4;
    public static final int HOP_START_BLEND_TICKS = 3;
    public static final int PARTNER_INTRO_TICKS = 6;
    /**
     * A partner pup farther than this horizontally from its player smokes back to the head instead
     * of running.
     */
    public static final double PARTNER_RUN_BACK_RANGE = 16;

    /**
     * Status stores the ordinal, so reordering these constants changes what synced and spawn tags
     * decode to.
     */
    public enum Stage {
        RIDE,       // rides the owner's head
        BARK,       // the transform was ordered; barks from the head
        HOP_DOWN,   // leaps from the head to the ground beside the owner
        PILL,       // waits at the owner's feet for the Soldier Pill
        GROWL,      // growls at the target from the landing spot
        TRANSFORM,  // spawning the clone; holds the pose
        HIDDEN,     // the Beast Clone is out; the pup follows it unseen
        REAPPEAR,   // back on the ground, growling before the run
        RUN,        // runs back to the owner
        HOP_UP,     // leaps back onto the owner's head
        FIGHT       // the partner's Ninken body fights; the pup follows it
    }

    // ── Network / synced state ───────────────────────────────────────────────────
    private static final DataParameter<Integer> OWNER_ID =
            EntityDataManager.func_187226_a(AkamaruPupEntity.class, DataSerializers.field_187192_b);
    /**
     * Current clip as an NBT word; clients rebuild the AkamaruPupAnim from it.
     */
    private static final DataParameter<CompoundNBT> ANIM =
            EntityDataManager.func_187226_a(AkamaruPupEntity.class, DataSerializers.field_192734_n);
    /**
     * Current Status as an NBT word, decoded on the client by Status.fromNbt.
     */
    private static final DataParameter<CompoundNBT> STATUS =
            EntityDataManager.func_187226_a(AkamaruPupEntity.class, DataSerializers.field_192734_n);
    /**
     * Entity id of the partner's fighting body, read by fightingBodyClient; -1 until a fight
     * starts.
     */
    private static final DataParameter<Integer> BODY_ID =
            EntityDataManager.func_187226_a(AkamaruPupEntity.class, DataSerializers.field_187192_b);
    /**
     * Scent entity ids under the key ids, rewritten only when the sorted set changes.
     */
    private static final DataParameter<CompoundNBT> SCENT =
            EntityDataManager.func_187226_a(AkamaruPupEntity.class, DataSerializers.field_192734_n);

    /**
     * Upper bound on the number of ticks a client spreads one position packet over.
     */
    public static final int CLIENT_LERP_TICKS = 3;

    // owner uuid -> live pup
    private static final Map<UUID, AkamaruPupEntity> LIVE = new ConcurrentHashMap<>();

    /**
     * Kept so owner() can find the owner again when its entity id changes, and so removal clears
     * the right map entry.
     */
    @Nullable private UUID ownerUuid;
    /**
     * Target captured when the transform was queued; faceTarget and the NPC clone spawn look it up
     * by UUID each time.
     */
    @Nullable private UUID castTarget;
    /**
     * Placeholder clip until the server publishes one through setAnim.
     */
    private AkamaruPupAnim anim = AkamaruPupAnim.initial("ride", 0L, true, 48);
    /**
     * Placeholder status; the server and readSpawnData replace it.
     */
    private Status status = Status.initial(0L);

    /**
     * Start and end points of the current hop. landing is a copy of the hop end, so later stages
     * hold the pup there even after hopTo is reused.
     */
    private double[] hopFrom = {0, 0, 0};
    private double[] hopTo = {0, 0, 0};
    private double[] landing = {0, 0, 0};

    // ── Server bookkeeping ───────────────────────────────────────────────────────
    private boolean transformPending;

    // Partner mode: this pup is a player's summon rather than an NPC Kiba's.
    @Nullable private UUID partnerOwner;    // non-null → this pup follows a player, not Kiba
    private boolean partnerPill;            // true: take the Soldier Pill and fight; false: transform after the hop

    // Live partner bodies; not saved.
    @Nullable private UUID bodyUuid;
    @Nullable private UUID cloneUuid;       // the partner's beast clone

    private long fightUntil;                // absolute tick the fight ends
    private String fightClip = "";          // last clip published during the fight
    private int[] scentCache = new int[0];  // last scent ids read for the owner
    private long nextWarningBark;           // absolute tick the next warning bark may play
    private float fightRate = 1.0f;         // speed-matched playback rate, quantized for sync

    // Client pose blending and caching.
    @Nullable private Map<String, AnimalPose.Channels> blendFrom;
    /**
     * World time, including the render partial, at which blendFrom was captured; the blend lasts
     * blendTicks ticks from that moment.
     */
    private double blendFromTime;
    private int blendTicks;
    @Nullable private AnimalPose.Sample cachedPose;
    /**
     * Cache key for cachedPose (tick, partial and anim sequence); the starting values force the
     * first sample.
     */
    private long poseTick = Long.MIN_VALUE;
    private float posePartial = -1f;
    private int poseSequence = -1;
    /**
     * Last partial passed to pose; on the client it times the blend snapshot between ticks.
     */
    private float lastRenderPartial;

    // Client-side snapshot smoothing between server movement packets.
    private int lerpSteps;
    /**
     * Target of the current client lerp; lerpSteps counts the ticks left to reach it.
     */
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    private float lerpYaw;

    /**
     * Client constructor used by the custom factory; the packet's extra data arrives afterwards
     * through readSpawnData.
     */
    public AkamaruPupEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        this(TYPE, world);
    }

    public AkamaruPupEntity(EntityType<? extends AkamaruPupEntity> type, World world) {
        // Physics, gravity and frustum culling are turned off, because the server sets every
        // position by hand.
        super(type, world);
        this.field_70145_X = true;
        this.func_189654_d(true);
        this.field_70158_ak = true;
    }

    // ── Status — synced stage state ──────────────────────────────────────────────

    public static final class Status {
        /**
         * Immutable stage record. stageStart is the world time the stage began, tossStart is the
         * world time of the pill toss or -1, and red and hidden are flags carried in the synced
         * word.
         */
        public final Stage stage;
        public final long stageStart;
        public final long tossStart;
        public final boolean red;
        public final boolean hidden;

        public Status(Stage stage, long stageStart, long tossStart, boolean red, boolean hidden) {
            // A null stage would break the ordinal encoding, so it is rejected at construction.
            if (stage == null) throw new IllegalArgumentException("Akamaru status needs a stage");
            this.stage = stage;
            this.stageStart = stageStart;
            this.tossStart = tossStart;
            this.red = red;
            this.hidden = hidden;
        }

        /**
         * A fresh ride: no toss, and both flags false.
         */
        static Status initial(long now) {
            return new Status(Stage.RIDE, now, -1L, false, false);
        }

        /**
         * Carries tossStart and red forward. hidden is derived: it is true only when the next
         * stage is HIDDEN, so any with() call that leaves HIDDEN also unhides the pup.
         */
        Status with(Stage next, long now) {
            return new Status(next, now, tossStart, red, next == Stage.HIDDEN);
        }

        /**
         * Short keys keep the synced word small: g is the stage ordinal, s the start, t the toss,
         * r red and h hidden.
         */
        public CompoundNBT toNbt() {
            CompoundNBT tag = new CompoundNBT();
            tag.func_74768_a("g", stage.ordinal());
            tag.func_74772_a("s", stageStart);
            tag.func_74772_a("t", tossStart);
            tag.func_74757_a("r", red);
            tag.func_74757_a("h", hidden);
            return tag;
        }

        public static Status fromNbt(CompoundNBT tag) {
            // Requires g as an int tag and s and t as long tags (NBT types 3 and 4). r and h may
            // be missing, and then read as false.
            if (tag == null || !tag.func_150297_b("g", 3)
                    || !tag.func_150297_b("s", 4) || !tag.func_150297_b("t", 4))
                throw new IllegalArgumentException("Incomplete Akamaru status");
            int stage = tag.func_74762_e("g");
            // The range check turns a bad ordinal into an IllegalArgumentException, which the
            // client hook catches, instead of an index error.
            if (stage < 0 || stage >= Stage.values().length)
                throw new IllegalArgumentException("Unknown Akamaru stage " + stage);
            return new Status(Stage.values()[stage], tag.func_74763_f("s"),
                    tag.func_74763_f("t"), tag.func_74767_n("r"), tag.func_74767_n("h"));
        }

        @Override
        public boolean equals(Object other) {
            // Value equality over all five fields.
            if (!(other instanceof Status)) return false;
            Status s = (Status) other;
            return stage == s.stage && stageStart == s.stageStart && tossStart == s.tossStart
                    && red == s.red && hidden == s.hidden;
        }

        @Override
        public int hashCode() {
            // Hashes only stage, stageStart and red, a subset of the fields equals compares, so
            // equal statuses always hash alike.
            return ((stage.ordinal() * 31 + Long.hashCode(stageStart)) * 31) + (red ? 1 : 0);
        }
    }

    // Stages during which the owner stands still.
    static boolean holdsStage(Stage stage) {
        // Read by holdsOwner. GROWL and TRANSFORM are left out, so the owner may move again once
        // the pill is eaten.
        return stage == Stage.BARK || stage == Stage.HOP_DOWN || stage == Stage.PILL;
    }

    // Stages of the transform sequence in progress.
    static boolean beatStage(Stage stage) {
        // The busy test: a new transform is refused while the pup is in any of these five stages.
        return stage == Stage.BARK || stage == Stage.HOP_DOWN || stage == Stage.PILL
                || stage == Stage.GROWL || stage == Stage.TRANSFORM;
    }

    // ── Server-side adoption ─────────────────────────────────────────────────────

    @Nullable
    public static AkamaruPupEntity ensureFor(@Nullable ShinobiNpcEntity.CustomEntity kiba) {
        // Only a living, unremoved NPC in a server world may own a pup; anything else returns
        // null.
        if (kiba == null || !(kiba.field_70170_p instanceof ServerWorld)
                || !kiba.func_70089_S() || kiba.field_70128_L) return null;
        // Reuses the registered pup, so repeated calls never spawn a second one for the same
        // owner.
        AkamaruPupEntity pup = of(kiba);
        if (pup != null) return pup;

        pup = new AkamaruPupEntity(TYPE, kiba.field_70170_p);
        pup.ownerUuid = kiba.func_110124_au();
        // The owner's entity id goes into synced data so clients can anchor the pup to the head.
        pup.field_70180_af.func_187227_b(OWNER_ID, kiba.func_145782_y());
        long now = kiba.field_70170_p.func_82737_E();
        pup.setStatus(Status.initial(now));
        pup.setAnim(AkamaruPupAnim.initial("ride", now, true, ticks("ride")));
        // Starts on the head: the owner's feet plus his height plus 0.05, facing his head yaw.
        double[] head = rideEstimate(kiba);
        pup.func_70012_b(head[0], head[1], head[2], kiba.field_70759_as, 0f);

        // An existing beast clone means the pup starts hidden inside it.
        List<ShinobiNpcEntity.CustomEntity> clones = NpcFightStoryCopies.beastClonesOf(kiba);
        // Only the first clone counts. The pup moves into it and starts in HIDDEN with red set.
        if (!clones.isEmpty()) {
            ShinobiNpcEntity.CustomEntity clone = clones.get(0);
            pup.func_70107_b(clone.func_226277_ct_(), clone.func_226278_cu_(), clone.func_226281_cx_());
            pup.setStatus(new Status(Stage.HIDDEN, now, -1L, true, true));
        }

        // If the world refuses the entity, nothing is registered and null is returned.
        if (!kiba.field_70170_p.func_217376_c(pup)) return null;
        // Keyed by the owner's UUID; of() later drops the entry once the pup is removed or has
        // left the owner's world.
        LIVE.put(kiba.func_110124_au(), pup);
        return pup;
    }

    @Nullable
    public static AkamaruPupEntity of(@Nullable LivingEntity kiba) {
        // A pup counts only while it is unremoved and in the owner's world. A stale entry is
        // removed with the two-argument remove, which keeps a newer pup stored under the same key.
        if (kiba == null) return null;
        AkamaruPupEntity pup = LIVE.get(kiba.func_110124_au());
        if (pup != null && !pup.field_70128_L && pup.field_70170_p == kiba.field_70170_p) return pup;
        if (pup != null) LIVE.remove(kiba.func_110124_au(), pup);
        return null;
    }

    // Queues the bark-and-transform sequence; false if the pup is already busy.
    public static boolean beginTransform(ShinobiNpcEntity.CustomEntity kiba, @Nullable LivingEntity target) {
        // ensureFor may spawn the pup right here. The bark itself starts in the RIDE tick, once
        // the pup's age reaches INTRO_TICKS.
        AkamaruPupEntity pup = ensureFor(kiba);
        // Refused while hidden or in a beat stage. A second call while transformPending is still
        // set only replaces the target.
        if (pup == null || pup.status.hidden || beatStage(pup.status.stage)) return false;
        pup.castTarget = target == null ? null : target.func_110124_au();
        pup.transformPending = true;
        return true;
    }

    // The pup is mid-transform or hidden in a clone
    public static boolean busy(@Nullable ShinobiNpcEntity.CustomEntity kiba) {
        AkamaruPupEntity pup = of(kiba);
        // Unlike the gate in beginTransform, this also counts a transform that is queued but has
        // not started.
        return pup != null && (pup.transformPending || pup.status.hidden || beatStage(pup.status.stage));
    }

    // Freezes the owner's navigation and upward motion while the pup holds a stage.
    public static boolean holdsOwner(@Nullable ShinobiNpcEntity.CustomEntity kiba) {
        AkamaruPupEntity pup = of(kiba);
        // Outside BARK, HOP_DOWN and PILL this touches nothing and returns false.
        if (pup == null || !holdsStage(pup.status.stage)) return false;
        // Clears the path and zeroes horizontal motion, keeping only downward vertical motion: 0.4
        // becomes 0 while -0.2 stays -0.2. The owner can neither walk nor jump while the pup
        // leaves his head.
        kiba.func_70661_as().func_75499_g();
        kiba.func_213293_j(0, Math.min(0, kiba.func_213322_ci().field_72448_b), 0);
        return true;
    }

    // Drops the hidden pup back to the ground at the clone's last spot.
    public static void onCloneGone(@Nullable UUID kibaUuid, Vector3d at) {
        // Ignores a pup that is not hidden, and a FIGHT pup that is hidden only because its body
        // is drilling.
        if (kibaUuid == null || at == null) return;
        AkamaruPupEntity pup = LIVE.get(kibaUuid);
        if (pup == null || pup.field_70128_L || !pup.status.hidden
                || pup.status.stage == Stage.FIGHT) return;
        // Moves to the clone's last position first, so reappear grounds the pup from there.
        pup.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
        pup.reappear();
    }

    @Nullable
    static Stage stageOf(@Nullable LivingEntity kiba) {
        // Null when the owner has no live pup.
        AkamaruPupEntity pup = of(kiba);
        return pup == null ? null : pup.status.stage;
    }

    // ── Partner mode ─────────────────────────────────────────────────────────────

    // Summons the player's partner pup, or returns the existing one.
    @Nullable
    public static AkamaruPupEntity summonPartner(@Nullable ServerPlayerEntity player) {
        // Same guard as ensureFor, applied to a server player.
        if (player == null || !(player.field_70170_p instanceof ServerWorld)
                || !player.func_70089_S() || player.field_70128_L) return null;
        // Returns the live partner instead of spawning a second one.
        AkamaruPupEntity existing = partnerOf(player);
        if (existing != null) return existing;

        AkamaruPupEntity pup = new AkamaruPupEntity(TYPE, player.field_70170_p);
        pup.ownerUuid = player.func_110124_au();
        // ownerUuid and partnerOwner both hold the player's UUID. A non-null partnerOwner is what
        // switches every method into partner mode.
        pup.partnerOwner = player.func_110124_au();
        pup.field_70180_af.func_187227_b(OWNER_ID, player.func_145782_y());
        long now = player.field_70170_p.func_82737_E();
        pup.setStatus(Status.initial(now));
        pup.setAnim(AkamaruPupAnim.initial("ride", now, true, ticks("ride")));
        double[] head = rideEstimate(player);
        pup.func_70012_b(head[0], head[1], head[2], player.field_70759_as, 0f);
        if (!player.field_70170_p.func_217376_c(pup)) return null;
        LIVE.put(player.func_110124_au(), pup);
        // Smoke 0.7 below the head spot and a bark announce the summon. They come after the add,
        // so a refused spawn shows nothing.
        InuzukaStoryVisuals.cloneSmokeAt(player, new Vector3d(head[0], head[1] - 0.7, head[2]), false);
        InuzukaStoryVisuals.playFor(player, InuzukaStoryVisuals.inuzukaSound("akamaru_bark"),
                pup.func_213303_ch(), 0.7f, 1.0f + pup.field_70146_Z.nextFloat() * 0.08f);
        return pup;
    }

    @Nullable
    public static AkamaruPupEntity partnerOf(@Nullable ServerPlayerEntity player) {
        // of() checks liveness and world; the partnerOwner test filters out NPC pups.
        AkamaruPupEntity pup = of(player);
        return pup != null && pup.partnerOwner != null ? pup : null;
    }

    @Nullable
    static AkamaruPupEntity livePartner(@Nullable UUID owner) {
        // Like partnerOf, but looked up by UUID and without the same-world check.
        AkamaruPupEntity pup = owner == null ? null : LIVE.get(owner);
        return pup != null && !pup.field_70128_L && pup.partnerOwner != null ? pup : null;
    }

    public boolean isPartner() {
        return partnerOwner != null;
    }

    // Order-time gates for the partner's commands.
    public boolean canTakeSoldierPill() {
        // Allowed only from the ride, and only when nothing is queued.
        return partnerOwner != null && status.stage == Stage.RIDE && !transformPending;
    }

    public void orderSoldierPill() {
        if (!canTakeSoldierPill()) return;
        // The RIDE tick starts the bark once the pup's age reaches PARTNER_INTRO_TICKS.
        // partnerPill makes the hop down lead to PILL, then GROWL, then the fight.
        partnerPill = true;
        transformPending = true;
    }

    public boolean canTransformForClone() {
        // Allowed from the ride when nothing is queued, or in FIGHT while the body exists and is
        // not drilling. partnerBody returns null outside FIGHT.
        if (partnerOwner == null) return false;
        if (status.stage == Stage.RIDE) return !transformPending;
        LivingEntity body = partnerBody();
        return body != null && !FangOverFangDrill.isDrilling(body);
    }

    // From the ride, queue the transform; mid-fight, the Ninken body turns back into
    // the pup, which transforms on the spot.
    public void orderBeastClone() {
        if (!canTransformForClone()) return;
        if (status.stage == Stage.RIDE) {
            partnerPill = false;
            transformPending = true;
            return;
        }
        LivingEntity body = partnerBody();
        if (body != null) {
            // The pup takes the body's place before the body is removed.
            func_70107_b(body.func_226277_ct_(), body.func_226278_cu_(), body.func_226281_cx_());
            body.func_70106_y(); // silent: no death event, no smoke
        }
        bodyUuid = null;
        // TRANSFORM holds the pup at landing, so landing is set to the current spot.
        landing = positionArray();
        // Skips the bark, hop and growl: TRANSFORM lasts TRANSFORM_TICKS from here, then
        // transformPartner spawns the clone.
        enter(Stage.TRANSFORM, "transform", false, 2, 0);
        LivingEntity owner = ownerLiving();
        if (owner != null) growl(owner);
    }

    @Nullable
    public LivingEntity partnerBody() {
        // Null outside FIGHT or on a client. The UUID is resolved on every call, so a dead or
        // unloaded body reads as null.
        if (status.stage != Stage.FIGHT || bodyUuid == null
                || !(field_70170_p instanceof ServerWorld)) return null;
        Entity body = ((ServerWorld) field_70170_p).func_217461_a(bodyUuid);
        return body instanceof AkamaruNinkenEntity && body.func_70089_S() ? (LivingEntity) body : null;
    }

    @Nullable
    public LivingEntity partnerClone() {
        // No stage check, unlike partnerBody, so this also works during HIDDEN.
        if (cloneUuid == null || !(field_70170_p instanceof ServerWorld)) return null;
        Entity clone = ((ServerWorld) field_70170_p).func_217461_a(cloneUuid);
        return clone instanceof InuzukaBeastCloneEntity && clone.func_70089_S()
                ? (LivingEntity) clone : null;
    }

    public boolean isFightingBody(@Nullable Entity entity) {
        // Compares UUIDs, and is true only during FIGHT.
        return entity != null && status.stage == Stage.FIGHT && entity.func_110124_au().equals(bodyUuid);
    }

    public boolean isCloneBody(@Nullable Entity entity) {
        // A null cloneUuid never matches, since UUID.equals(null) is false.
        return entity != null && entity.func_110124_au().equals(cloneUuid);
    }

    // Removes the partner pup and its bodies, optionally with smoke.
    public void dismissPartner(boolean smoke) {
        // Does nothing for NPC pups or for a pup already removed.
        if (partnerOwner == null || field_70128_L) return;
        removePartnerBodies(smoke);
        // No smoke for a hidden pup, since it is not shown.
        if (smoke && !status.hidden && field_70170_p instanceof ServerWorld) {
            LivingEntity owner = ownerLiving();
            if (owner != null) {
                InuzukaStoryVisuals.cloneSmokeAt(owner, func_213303_ch().func_72441_c(0, -0.6, 0), false);
            }
        }
        func_70106_y();
    }

    private void removePartnerBodies(boolean smoke) {
        if (!(field_70170_p instanceof ServerWorld)) return;
        ServerWorld world = (ServerWorld) field_70170_p;
        // Each UUID is cleared before its entity is removed, so later lookups find nothing.
        Entity body = bodyUuid == null ? null : world.func_217461_a(bodyUuid);
        bodyUuid = null;
        if (body instanceof LivingEntity && !body.field_70128_L) {
            if (smoke) InuzukaStoryVisuals.cloneSmokeAt((LivingEntity) body, body.func_213303_ch(), false);
            body.func_70106_y();
        }
        Entity clone = cloneUuid == null ? null : world.func_217461_a(cloneUuid);
        cloneUuid = null;
        if (clone instanceof InuzukaBeastCloneEntity && !clone.field_70128_L) {
            // With smoke, the clone's own poof removes it; without smoke, it is removed silently.
            if (smoke) ((InuzukaBeastCloneEntity) clone).poof();
            else clone.func_70106_y();
        }
    }

    // The partner's fighting body fell: the pup smokes away and the jutsu is told.
    static void onPartnerBodyFell(@Nullable UUID owner, Vector3d at) {
        // Looked up by owner UUID, so callers need nothing else.
        AkamaruPupEntity pup = owner == null ? null : LIVE.get(owner);
        if (pup == null || pup.field_70128_L || pup.partnerOwner == null) return;
        ServerPlayerEntity player = pup.partnerPlayer();
        // The pup moves to where the body fell, smokes there and is removed. The jutsu is told
        // even when the player is offline and resolves to null.
        pup.bodyUuid = null;
        pup.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
        if (player != null) InuzukaStoryVisuals.cloneSmokeAt(player, at, false);
        pup.func_70106_y();
        InuzukaClanJutsu.onAkamaruFell(player);
    }

    // Drops the registry entries of an unloaded world.
    static void forgetWorld(World world) {
        // Removes every entry whose pup belongs to the given world, whatever the pup's state.
        LIVE.values().removeIf(pup -> pup.field_70170_p == world);
    }

    @Nullable
    private ServerPlayerEntity partnerPlayer() {
        if (partnerOwner == null || !(field_70170_p instanceof ServerWorld)) return null;
        // Resolves the player through the server's player list; null when the player is offline.
        return ((ServerWorld) field_70170_p).func_73046_m()
                .func_184103_al().func_177451_a(partnerOwner);
    }

    private void startFight(ServerPlayerEntity owner) {
        long now = field_70170_p.func_82737_E();
        // The body is configured for 400 ticks, matching fightUntil below.
        AkamaruNinkenEntity body = new AkamaruNinkenEntity(InuzukaClanEntities.AKAMARU_NINKEN, field_70170_p);
        body.configure(owner, 400);
        body.func_70012_b(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), field_70177_z, 0f);
        // The body needs free space and a successful add; otherwise the pup runs back instead.
        if (!field_70170_p.func_226669_j_(body) || !field_70170_p.func_217376_c(body)) {
            startRun(); // no room for the body: run back instead
            return;
        }
        FourLegsTechnique.shareWith(owner, body);
        bodyUuid = body.func_110124_au();
        // The body's entity id is synced so clients can find it through fightingBodyClient.
        field_70180_af.func_187227_b(BODY_ID, body.func_145782_y());
        fightUntil = now + 400L;
        // red is true and hidden false: the pup stays visible and follows the body.
        setStatus(new Status(Stage.FIGHT, now, -1L, true, false));
        // Seeds the clip and rate, so tickFight publishes only on a change.
        fightClip = "growl";
        fightRate = 1.0f;
        publish("growl", true, 2, 1.0f, 0, 0);
    }

    private void tickFight(LivingEntity owner, long now) {
        LivingEntity found = partnerBody();
        AkamaruNinkenEntity body = found instanceof AkamaruNinkenEntity ? (AkamaruNinkenEntity) found : null;
        // A missing or dead body sends the pup running back.
        if (body == null) {
            bodyUuid = null;
            startRun(); // body gone: run back
            return;
        }
        // When time is up, or the body is more than 48 blocks from the owner, the body is removed
        // and the pup growls and runs back.
        if (now >= fightUntil || body.func_70068_e(owner) > 48.0 * 48.0) {
            body.func_70106_y();
            bodyUuid = null;
            growl(owner);
            startRun();
            return;
        }
        // Hide the pup while the body is drilling.
        boolean drilling = FangOverFangDrill.isDrilling(body);
        // Status is rewritten only when the drilling state changes, and stageStart is kept so the
        // stage age runs on.
        if (drilling != status.hidden) {
            setStatus(new Status(Stage.FIGHT, status.stageStart, -1L, true, drilling));
        }
        // Pick a clip from the body's movement; playback rate tracks its speed.
        double dx = body.func_226277_ct_() - func_226277_ct_();
        double dz = body.func_226281_cx_() - func_226281_cx_();
        double speed = Math.sqrt(dx * dx + dz * dz);
        // Below 0.03 blocks per tick the direction is noise, so the body's own body yaw is used.
        float yaw = speed > 0.03 ? AkamaruPupRide.yawOf(dx, dz) : body.field_70761_aq;
        follow(new double[]{body.func_226277_ct_(), body.func_226278_cu_(),
                body.func_226281_cx_()}, yaw, true);
        float rate = 1.0f;
        String clip;
        // Thresholds are in blocks per tick: above 0.11 is run, above 0.025 is walk, and anything
        // slower is growl with a target or idle otherwise. speed times 20 gives blocks per second
        // for playback. Example: dx 0.12 and dz 0.05 give 0.13, so run at the rate for 2.6 blocks
        // per second.
        if (body.isLunging()) {
            clip = "hop"; // the closing lunge's airtime pose
        } else if (speed > 0.11) {
            clip = "run";
            rate = quarter(AkamaruPupRig.playback("run", speed * 20.0));
        } else if (speed > 0.025) {
            clip = "walk";
            rate = quarter(AkamaruPupRig.playback("walk", speed * 20.0));
        } else {
            clip = body.func_70638_az() != null ? "growl" : "idle";
        }
        // Republishes when the clip changes or the rate moves by more than 0.2; with quarter
        // steps, that is any step of 0.25 or more.
        if (!clip.equals(fightClip) || Math.abs(rate - fightRate) > 0.2f) {
            fightClip = clip;
            fightRate = rate;
            // The hop plays once; every other clip loops.
            publish(clip, !"hop".equals(clip), 3, rate, 0, 0);
        }
    }

    // Speed-matched playback is quantized to quarters: the anim word re-broadcasts
    // whole on any change, and per-tick speed jitter must not become per-tick packets.
    private static float quarter(float rate) {
        // Example: 1.37 times 4 is 5.48, which rounds to 5, giving 1.25.
        return Math.round(rate * 4f) / 4f;
    }

    // Spawns the partner's beast clone; with no room for it, the pup reappears instead.
    private void transformPartner(ServerPlayerEntity owner) {
        long now = field_70170_p.func_82737_E();
        InuzukaBeastCloneEntity clone = new InuzukaBeastCloneEntity(
                InuzukaClanEntities.BEAST_HUMAN_CLONE, field_70170_p);
        // The clone is configured for 600 ticks and takes the owner's yaw.
        clone.configure(owner, 600);
        clone.func_70012_b(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), owner.field_70177_z, 0f);
        // If the pup's spot is blocked, a spot beside the owner is tried. A null result keeps the
        // blocked spot, and the check below then fails.
        if (!field_70170_p.func_226669_j_(clone)) {
            Vector3d beside = InuzukaPartnerCombat.besideOwner(owner, clone);
            if (beside != null) clone.func_70012_b(beside.field_72450_a, beside.field_72448_b,
                    beside.field_72449_c, owner.field_70177_z, 0f);
        }
        if (!field_70170_p.func_226669_j_(clone) || !field_70170_p.func_217376_c(clone)) {
            // Fallback: skip HIDDEN and go straight to REAPPEAR, with smoke at the pup.
            setStatus(status.with(Stage.REAPPEAR, now));
            publish("growl", true, 0, 1.0f, 0, 0);
            InuzukaStoryVisuals.cloneSmokeAt(owner, func_213303_ch(), true);
            return;
        }
        InuzukaStoryVisuals.cloneSmoke(clone, true);
        FourLegsTechnique.shareWith(owner, clone);
        cloneUuid = clone.func_110124_au();
        // The pup moves into the clone, and the HIDDEN tick keeps it there.
        func_70107_b(clone.func_226277_ct_(), clone.func_226278_cu_(), clone.func_226281_cx_());
        setStatus(status.with(Stage.HIDDEN, now));
        publish("idle", true, 0, 1.0f, 0, 0);
    }

    @Nullable
    private static LivingEntity targetOf(LivingEntity kiba) {
        // NPC owners use their attack target. Others use whoever last hurt them, or else whoever
        // they last attacked.
        if (kiba instanceof ShinobiNpcEntity.CustomEntity) {
            return ((ShinobiNpcEntity.CustomEntity) kiba).func_70638_az();
        }
        return kiba.func_70643_av() != null ? kiba.func_70643_av() : kiba.func_110144_aD();
    }

    // ── The tick ─────────────────────────────────────────────────────────────────

    @Override
    public void func_70071_h_() {
        // Motion is zeroed every tick; all movement comes from follow on the server and from the
        // lerp on clients.
        super.func_70071_h_();
        this.func_213317_d(Vector3d.field_186680_a);
        // Clients only smooth toward packets; the stage machine runs on the server alone.
        if (field_70170_p.field_72995_K) {
            stepClientLerp();
            return;
        }

        boolean partner = partnerOwner != null;
        LivingEntity kiba = partner ? partnerPlayer() : owner();
        // The pup leaves when its owner is missing, dead, removed or in another world. An NPC pup
        // also leaves once its age passes 36000 ticks.
        if (kiba == null || !kiba.func_70089_S() || kiba.field_70128_L || kiba.field_70170_p != field_70170_p
                || (!partner && field_70173_aa > 36000)) {
            leave();
            return;
        }
        // Every 10 ticks the player's right to the summon is checked again; losing it dismisses
        // the pup with smoke.
        if (partner && field_70173_aa % 10 == 0
                && !InuzukaClanJutsu.isOwnerAuthorized((ServerPlayerEntity) kiba, "inuzuka_clan_summon_akamaru")) {
            dismissPartner(true);
            return;
        }
        if (partner) tickPartnerSenses((ServerPlayerEntity) kiba, field_70170_p.func_82737_E());
        long now = field_70170_p.func_82737_E();
        // Age within the current stage, clamped to int. The exact-tick checks below assume one
        // tick per game tick.
        int age = (int) Math.min(Integer.MAX_VALUE, now - status.stageStart);

        switch (status.stage) {
            case RIDE: {
                follow(rideEstimate(kiba), kiba.field_70759_as, false);
                // Compares the pup's own age, so a pup spawned by this call waits out the intro,
                // while an older pup barks on the next tick.
                if (transformPending && field_70173_aa >= (partner ? PARTNER_INTRO_TICKS : INTRO_TICKS)) {
                    transformPending = false;
                    enter(Stage.BARK, "bark", false, 2, 0);
                }
                break;
            }
            case BARK: {
                follow(rideEstimate(kiba), kiba.field_70759_as, false);
                // An exact-tick check, so the bark plays once.
                if (age == BARK_SOUND_TICK) {
                    InuzukaStoryVisuals.playFor(kiba, InuzukaStoryVisuals.inuzukaSound("akamaru_bark"),
                            func_213303_ch(), 0.85f, 0.96f + field_70146_Z.nextFloat() * 0.08f);
                }
                if (age >= BARK_TICKS) hopDown(kiba);
                break;
            }
            case HOP_DOWN: {
                // hopFlight turns the stage age into flight progress over the airtime, and arc
                // raises the straight path by the lift.
                double t = AkamaruPupRide.hopFlight(age, HOP_DOWN_AIR_TICKS);
                double[] at = AkamaruPupRide.arc(hopFrom, hopTo, t, HOP_DOWN_LIFT);
                follow(at, AkamaruPupRide.yawOf(hopTo[0] - hopFrom[0], hopTo[2] - hopFrom[2]), true);
                // The hop ends when the published hop clip, hold ticks included, finishes, not
                // when the flight progress reaches its end.
                if (anim.finished(now)) {
                    // A beast-clone order skips the pill and transforms right after landing.
                    if (partner && !partnerPill) {
                        enter(Stage.TRANSFORM, "transform", false, 2, 0);
                        growl(kiba);
                    } else {
                        // tossStart is set 2 ticks ahead and hidden is cleared; red carries over.
                        setStatus(new Status(Stage.PILL, now, now + PILL_DELAY_TICKS, status.red, false));
                        publish("idle", true, 3, 1.0f, 0, 0);
                    }
                }
                break;
            }
            case PILL: {
                float toKiba = AkamaruPupRide.yawOf(kiba.func_226277_ct_() - func_226277_ct_(),
                        kiba.func_226281_cx_() - func_226281_cx_());
                follow(landing, toKiba, false);
                // An NPC owner turns to face the pup.
                if (kiba instanceof ShinobiNpcEntity.CustomEntity) {
                    // The opposite yaw, so owner and pup face each other.
                    float toPup = toKiba + 180f;
                    kiba.field_70177_z = toPup;
                    kiba.field_70759_as = toPup;
                    kiba.field_70761_aq = toPup;
                }
                // Ends TOSS_TICKS after the toss, which is 10 ticks after landing.
                if (now >= status.tossStart + TOSS_TICKS) {
                    InuzukaStoryVisuals.playFor(kiba, InuzukaStoryVisuals.inuzukaSound("akamaru_pill_crunch"),
                            func_213303_ch(), 0.6f, 1.0f);
                    // From here red is true, and with() keeps it through every later stage.
                    setStatus(new Status(Stage.GROWL, now, -1L, true, false));
                    publish("growl", true, 2, 1.0f, 0, 0);
                }
                break;
            }
            case GROWL: {
                follow(landing, faceTarget(kiba), false);
                // The growl plays once, at stage tick 3.
                if (age == GROWL_SOUND_TICK) growl(kiba);
                if (age >= GROWL_TICKS) {
                    // Partner pups fight as the Ninken body; NPC pups transform.
                    if (partner) startFight((ServerPlayerEntity) kiba);
                    else enter(Stage.TRANSFORM, "transform", false, 2, 0);
                }
                break;
            }
            case TRANSFORM: {
                follow(landing, field_70177_z, false);
                // The pup holds at landing for TRANSFORM_TICKS, then spawns the clone.
                if (age >= TRANSFORM_TICKS) transform(kiba);
                break;
            }
            case HIDDEN: {
                if (partner) {
                    LivingEntity clone = partnerClone();
                    if (clone == null) {
                        // A missing clone counts as gone only after more than 2 ticks in HIDDEN.
                        if (age > 2) reappear();
                    } else {
                        func_70107_b(clone.func_226277_ct_(), clone.func_226278_cu_(), clone.func_226281_cx_());
                    }
                    break;
                }
                // Partner mode has already broken out above, so the owner here is an NPC.
                List<ShinobiNpcEntity.CustomEntity> clones =
                        NpcFightStoryCopies.beastClonesOf((ShinobiNpcEntity.CustomEntity) kiba);
                if (clones.isEmpty()) {
                    if (age > 2) reappear(); // clone gone on its own
                } else {
                    ShinobiNpcEntity.CustomEntity clone = clones.get(0);
                    func_70107_b(clone.func_226277_ct_(), clone.func_226278_cu_(), clone.func_226281_cx_());
                }
                break;
            }
            case REAPPEAR: {
                // Holds the current spot while turning toward the target.
                follow(positionArray(), faceTarget(kiba), false);
                // Growls once at tick 1; the run starts at tick REAPPEAR_GROWL_TICKS.
                if (age == 1) growl(kiba);
                if (age >= REAPPEAR_GROWL_TICKS) startRun();
                break;
            }
            case RUN: {
                run(kiba, age);
                break;
            }
            case HOP_UP: {
                // Aim at the live head; the owner may walk while the leap is in the air.
                double[] head = rideEstimate(kiba);
                double t = AkamaruPupRide.hopFlight(age, HOP_UP_AIR_TICKS);
                double[] at = AkamaruPupRide.arc(hopFrom, head, t, HOP_UP_LIFT);
                follow(at, AkamaruPupRide.yawOf(head[0] - hopFrom[0], head[2] - hopFrom[2]), true);
                // The pup rejoins the ride at hopIntoRideTick, which rideWeight blends toward
                // while the leap is in the air.
                if (age >= AkamaruPupRide.hopIntoRideTick(HOP_UP_AIR_TICKS)) {
                    backOnHead(now);
                    publish("ride", true, RIDE_BLEND_TICKS, 1.0f, 0, 0); // the rest pose eases in over the blend
                }
                break;
            }
            case FIGHT: {
                tickFight(kiba, now);
                break;
            }
        }
    }

    // Back into the ride.
    private void backOnHead(long now) {
        // A partner pup's ride starts fresh: red, toss and both body links are cleared.
        if (partnerOwner != null) {
            // A partner pup forgets its body and clone and starts the ride fresh.
            cloneUuid = null;
            bodyUuid = null;
            setStatus(new Status(Stage.RIDE, now, -1L, false, false));
            return;
        }
        // NPC pups keep tossStart and red, and with() clears hidden.
        setStatus(status.with(Stage.RIDE, now));
    }

    // Growl with a slightly randomized pitch.
    private void growl(LivingEntity kiba) {
        // Pitch ranges from 0.95 to 1.05.
        InuzukaStoryVisuals.playFor(kiba, InuzukaStoryVisuals.inuzukaSound("akamaru_growl"),
                func_213303_ch(), 0.8f, 0.95f + field_70146_Z.nextFloat() * 0.1f);
    }

    // ── Stage entries ────────────────────────────────────────────────────────────

    private void enter(Stage stage, String clip, boolean loop, int blend, int hold) {
        // stageStart becomes now, so every stage-age check counts from here.
        long now = field_70170_p.func_82737_E();
        setStatus(status.with(stage, now));
        publish(clip, loop, blend, 1.0f, 0, hold);
    }

    private void hopDown(LivingEntity kiba) {
        long now = field_70170_p.func_82737_E();
        // The hop starts from the current head spot and aims at a spot beside the owner, placed by
        // his body yaw.
        hopFrom = positionArray();
        double[] spot = AkamaruPupRide.beside(kiba.func_226277_ct_(), kiba.func_226278_cu_(),
                kiba.func_226281_cx_(), kiba.field_70761_aq);
        // The ground is searched around the owner's feet height, not the pup's head height.
        spot[1] = groundY((ServerWorld) field_70170_p, spot[0], kiba.func_226278_cu_(), spot[2]);
        hopTo = spot;
        landing = spot.clone();
        setStatus(status.with(Stage.HOP_DOWN, now));
        // The hop plays once and holds at 0.35 for the ticks hopHoldTicks gives. publish adds
        // those ticks to the duration, which finished() reads in HOP_DOWN.
        publish("hop", false, HOP_START_BLEND_TICKS, 1.0f, 0.35f,
                AkamaruPupRide.hopHoldTicks(HOP_DOWN_AIR_TICKS));
    }

    private void transform(LivingEntity kiba) {
        if (partnerOwner != null) {
            transformPartner((ServerPlayerEntity) kiba);
            return;
        }
        long now = field_70170_p.func_82737_E();
        // A target that has died or vanished resolves to null, and the clone spawns without one.
        LivingEntity target = castTarget == null ? null
                : resolveLiving((ServerWorld) field_70170_p, castTarget);
        ShinobiNpcEntity.CustomEntity clone = NpcFightStoryCopies.spawnBeastCloneAt(
                (ShinobiNpcEntity.CustomEntity) kiba, target, func_213303_ch());
        // If the spawn fails, the pup growls in REAPPEAR and then runs back, just as
        // transformPartner does.
        if (clone == null) {
            setStatus(status.with(Stage.REAPPEAR, now));
            publish("growl", true, 0, 1.0f, 0, 0);
            InuzukaStoryVisuals.cloneSmokeAt(kiba, func_213303_ch(), true);
            return;
        }
        setStatus(status.with(Stage.HIDDEN, now));
        publish("idle", true, 0, 1.0f, 0, 0);
    }

    private void reappear() {
        long now = field_70170_p.func_82737_E();
        // Clears any partner clone link, and drops the pup onto the ground under its spot.
        cloneUuid = null;
        ServerWorld world = (ServerWorld) field_70170_p;
        double y = groundY(world, func_226277_ct_(), func_226278_cu_(), func_226281_cx_());
        func_70107_b(func_226277_ct_(), y, func_226281_cx_());
        setStatus(new Status(Stage.REAPPEAR, now, -1L, true, false));
        // Blend 0 means the new pose replaces the old at once.
        publish("growl", true, 0, 1.0f, 0, 0); // a hard cut
        field_70160_al = true;
    }

    private void startRun() {
        long now = field_70170_p.func_82737_E();
        // The run keeps tossStart and red, and its age counts toward RUN_TIMEOUT_TICKS.
        setStatus(status.with(Stage.RUN, now));
        // Playback matched to the run speed (0.1 blocks/tick = 2 blocks/s).
        publish("run", true, 3, AkamaruPupRig.playback("run", 2.0), 0, 0);
    }

    private void run(LivingEntity kiba, int age) {
        long now = field_70170_p.func_82737_E();
        double dx = kiba.func_226277_ct_() - func_226277_ct_();
        double dz = kiba.func_226281_cx_() - func_226281_cx_();
        double distance = Math.sqrt(dx * dx + dz * dz);

        // Near enough and roughly level with him.
        if (distance <= HOP_UP_RANGE && Math.abs(kiba.func_226278_cu_() - func_226278_cu_()) < 2.5) {
            hopFrom = positionArray();
            setStatus(status.with(Stage.HOP_UP, now));
            publish("hop", false, HOP_START_BLEND_TICKS, 1.0f, 0.35f,
                    AkamaruPupRide.hopHoldTicks(HOP_UP_AIR_TICKS));
            return;
        }
        // Too long, too far, or (for a partner) out of range: smoke straight back onto the head.
        if (age > RUN_TIMEOUT_TICKS || distance > 48 || (partnerOwner != null
                && (distance > PARTNER_RUN_BACK_RANGE
                    || Math.abs(kiba.func_226278_cu_() - func_226278_cu_()) > 4))) {
            InuzukaStoryVisuals.cloneSmokeAt(kiba, func_213303_ch(), false);
            double[] ride = rideEstimate(kiba);
            func_70107_b(ride[0], ride[1], ride[2]);
            backOnHead(now);
            publish("ride", true, 0, 1.0f, 0, 0);
            InuzukaStoryVisuals.cloneSmokeAt(kiba, kiba.func_213303_ch(), false);
            return;
        }

        // The step is the 0.10 cap or the distance left to 0.8 of the hop range, whichever is
        // smaller. Example: 3 blocks away gives min(0.10, 3 - 1.2) = 0.10.
        double step = Math.min(RUN_BLOCKS_PER_TICK, distance - HOP_UP_RANGE * 0.8);
        double nx = func_226277_ct_() + dx / distance * step;
        double nz = func_226281_cx_() + dz / distance * step;
        ServerWorld world = (ServerWorld) field_70170_p;
        // The ground at the new spot is searched around the pup's current height.
        double[] out = {nx, groundY(world, nx, func_226278_cu_(), nz), nz};
        follow(out, AkamaruPupRide.yawOf(dx, dz), true);
    }

    // ── Placement / lifecycle helpers ────────────────────────────────────────────

    private float faceTarget(LivingEntity kiba) {
        // Prefers the cast target. If that target is gone, the owner's current target is used, and
        // with neither the owner's head yaw is returned.
        LivingEntity target = castTarget == null ? targetOf(kiba)
                : resolveLiving((ServerWorld) field_70170_p, castTarget);
        if (target == null) target = targetOf(kiba);
        if (target == null) return kiba.field_70759_as;
        return AkamaruPupRide.yawOf(target.func_226277_ct_() - func_226277_ct_(),
                target.func_226281_cx_() - func_226281_cx_());
    }

    private void follow(double[] at, float yaw, boolean moving) {
        // The previous yaw is saved before the move, so renderYaw can interpolate across it.
        this.field_70126_B = this.field_70177_z;
        this.func_70080_a(at[0], at[1], at[2], yaw, 0f);
        // Only moving steps raise the airborne flag; holds leave it as it was.
        if (moving) this.field_70160_al = true;
    }

    private void leave() {
        // Smoke only while the pup is visible; the bodies go silently.
        if (!status.hidden && field_70170_p instanceof ServerWorld) {
            LivingEntity kiba = ownerLiving();
            if (kiba != null) InuzukaStoryVisuals.cloneSmokeAt(kiba, func_213303_ch(), false);
        }
        removePartnerBodies(false);
        this.func_70106_y();
    }

    // ── Server-side state writers ────────────────────────────────────────────────

    // Publishes a clip timed on world time, so every client resolves the same frame.
    private void publish(String clip, boolean loop, int blendTicks, float speed, float holdAt, int holdTicks) {
        // The duration is the clip length plus the hold ticks. The next word carries speed, blend
        // and hold, timed on world time.
        long now = field_70170_p.func_82737_E();
        int duration = ticks(clip) + holdTicks;
        setAnim(anim.next(clip, now, loop, duration, speed, blendTicks, holdAt, holdTicks));
    }

    private void setAnim(AkamaruPupAnim next) {
        // The server adopts the clip locally too, so anim() matches what clients receive.
        adoptAnim(next);
        this.field_70180_af.func_187227_b(ANIM, next.toNbt());
    }

    private void setStatus(Status next) {
        this.status = next;
        // Writing the synced word is what sends the stage to clients.
        this.field_70180_af.func_187227_b(STATUS, next.toNbt());
    }

    // ── Geometry ─────────────────────────────────────────────────────────────────

    private static int ticks(String clip) {
        // Clip length in ticks, read from the rig model.
        return AkamaruPupRig.clipTicks(AkamaruPupRig.model(), clip);
    }

    static double[] rideEstimate(LivingEntity kiba) {
        // The owner's feet plus his height plus 0.05, so the pup sits just above his head.
        return new double[]{kiba.func_226277_ct_(),
                kiba.func_226278_cu_() + kiba.func_213302_cg() + 0.05,
                kiba.func_226281_cx_()};
    }

    private double[] positionArray() {
        return new double[]{func_226277_ct_(), func_226278_cu_(), func_226281_cx_()};
    }

    // Scans from two above to four below baseY for a spot with a solid top face below
    // and no collision inside; baseY if none is found.
    static double groundY(ServerWorld world, double x, double baseY, double z) {
        // Cells are tested from dy 2 down to -4, so the highest fitting cell wins and a
        // whole-number y comes back. Example: baseY 64.3 tests cell 66 first and cell 60 last.
        BlockPos.Mutable pos = new BlockPos.Mutable();
        for (int dy = 2; dy >= -4; dy--) {
            pos.func_189532_c(x, baseY + dy, z);
            BlockPos below = pos.func_177977_b();
            BlockState state = world.func_180495_p(below);
            if (state.func_224755_d(world, below, Direction.UP)
                    && world.func_180495_p(pos).func_196952_d(world, pos).func_197766_b()) {
                return pos.func_177956_o();
            }
        }
        return baseY;
    }

    @Nullable
    private static LivingEntity resolveLiving(ServerWorld world, UUID id) {
        // Null unless the entity is a living entity that is still alive.
        Entity entity = world.func_217461_a(id);
        return entity instanceof LivingEntity && entity.func_70089_S() ? (LivingEntity) entity : null;
    }

    // ── Synced-data adoption ────────────────────────────────────────────────────

    @Override
    public void func_184206_a(DataParameter<?> key) {
        super.func_184206_a(key);
        // Only clients rebuild state from synced data; the server already holds it.
        if (!field_70170_p.field_72995_K) return;
        if (ANIM.equals(key)) {
            CompoundNBT tag = this.field_70180_af.func_187225_a(ANIM);
            // An empty tag is the default registered before the server writes anything.
            if (tag == null || tag.isEmpty()) return;
            try {
                adoptAnim(AkamaruPupAnim.fromNbt(tag));
            } catch (IllegalArgumentException ignored) {
                // Ignore a malformed tag.
            }
        } else if (STATUS.equals(key)) {
            CompoundNBT tag = this.field_70180_af.func_187225_a(STATUS);
            if (tag == null || tag.isEmpty()) return;
            try {
                status = Status.fromNbt(tag);
            } catch (IllegalArgumentException ignored) {
                // Keep the last good status.
            }
        }
    }

    // Swaps in a new clip; on the client the old pose is snapshotted to blend from.
    private void adoptAnim(AkamaruPupAnim next) {
        // An identical word is ignored, so a resent anim does not restart the blend.
        if (next.equals(anim)) return;
        AkamaruPupRig.Model rig = AkamaruPupRig.model();
        // Captures the old clip's pose at world time plus the last render partial, so the blend
        // starts from what was on screen.
        if (field_70170_p.field_72995_K && rig != null && anim != null && next.blendTicks > 0) {
            double now = (double) field_70170_p.func_82737_E() + lastRenderPartial;
            blendFrom = clipChannels(rig, anim, now);
            blendFromTime = now;
            blendTicks = next.blendTicks;
        } else {
            blendFrom = null;
        }
        anim = next;
        cachedPose = null;
    }

    private Map<String, AnimalPose.Channels> clipChannels(AkamaruPupRig.Model rig,
                                                          AkamaruPupAnim channel, double now) {
        // clipSeconds maps world time to the clip's local seconds, and rig.clip samples every
        // channel at that time.
        double seconds = channel.clipSeconds(now, AkamaruPupRig.clipSeconds(rig, channel.clip));
        Map<String, AnimalPose.Channels> channels = rig.clip(channel.clip, seconds);
        // Blends only for the current anim. alpha is the time since the snapshot over blendTicks,
        // so 1.5 of 3 ticks gives 0.5. From 1 onward the new clip plays alone.
        if (blendFrom != null && channel == anim && blendTicks > 0) {
            double alpha = (now - blendFromTime) / blendTicks;
            if (alpha < 1.0) channels = rig.blend(blendFrom, channels, alpha);
        }
        return channels;
    }

    // Cached per tick and partial for the renderer.
    @Nullable
    public AnimalPose.Sample pose(float partial) {
        AkamaruPupRig.Model rig = AkamaruPupRig.model();
        if (rig == null) return null;
        long tick = field_70170_p.func_82737_E();
        // Reuses the sample when tick, partial and sequence all match, so repeated calls within a
        // frame sample only once.
        if (cachedPose != null && poseTick == tick && posePartial == partial && poseSequence == anim.sequence)
            return cachedPose;
        cachedPose = rig.sample(clipChannels(rig, anim, tick + (double) partial));
        poseTick = tick;
        posePartial = partial;
        poseSequence = anim.sequence;
        // Only the client records the partial; adoptAnim uses it to time its snapshot.
        if (field_70170_p.field_72995_K) lastRenderPartial = partial;
        return cachedPose;
    }

    // How much the pup is bound to the owner's head: 1 riding, 0 on its own,
    // blended through the hops.
    public double rideWeight(float partial) {
        // Ticks since the stage began, including the render partial.
        double since = (double) field_70170_p.func_82737_E() + partial - status.stageStart;
        switch (status.stage) {
            case RIDE: case BARK:
                return 1.0;
            case HOP_DOWN:
                // Eases from 1 to 0 over the first 3 ticks of the hop down. Example: at 1.5 ticks,
                // smooth(0.5) is 0.5, giving 0.5.
                return 1.0 - smooth(since / HOP_START_BLEND_TICKS);
            case HOP_UP:
                // Rises with flight progress, plus the fraction of the current tick spread over
                // the airtime.
                return smooth(AkamaruPupRide.hopFlight((int) Math.floor(since), HOP_UP_AIR_TICKS)
                        + (since - Math.floor(since)) / Math.max(1, HOP_UP_AIR_TICKS));
            default:
                return 0;
        }
    }

    private static double smooth(double value) {
        // Smoothstep of the clamped value: 0.25 gives 0.0625 times 2.5, which is 0.15625.
        double t = MathHelper.func_151237_a(value, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    // ── Accessors for jutsu / renderer / sounds ─────────────────────────────────

    public Status status() {
        return status;
    }

    public AkamaruPupAnim anim() {
        return anim;
    }

    public float renderYaw(float partial) {
        // The yaw change is wrapped to -180..180, so a turn across 180 degrees takes the short
        // way.
        return this.field_70126_B + MathHelper.func_76142_g(this.field_70177_z - this.field_70126_B) * partial;
    }

    @Nullable
    public ShinobiNpcEntity.CustomEntity owner() {
        // The synced id is tried first and accepted only if its UUID matches ownerUuid. On the
        // server the UUID is the fallback, and the id found that way is synced again.
        Entity byId = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
        if (byId instanceof ShinobiNpcEntity.CustomEntity
                && (ownerUuid == null || ownerUuid.equals(byId.func_110124_au()))) {
            return (ShinobiNpcEntity.CustomEntity) byId;
        }
        if (field_70170_p instanceof ServerWorld && ownerUuid != null) {
            Entity byUuid = ((ServerWorld) field_70170_p).func_217461_a(ownerUuid);
            if (byUuid instanceof ShinobiNpcEntity.CustomEntity) {
                this.field_70180_af.func_187227_b(OWNER_ID, byUuid.func_145782_y());
                return (ShinobiNpcEntity.CustomEntity) byUuid;
            }
        }
        return null;
    }

    // The owner as a LivingEntity: the NPC Kiba or the partner player.
    @Nullable
    public LivingEntity ownerLiving() {
        ShinobiNpcEntity.CustomEntity kiba = owner();
        if (kiba != null) return kiba;
        Entity byId = field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
        // The same approach for a player owner: the synced id is matched against partnerOwner, and
        // the UUID is the fallback.
        if (byId instanceof PlayerEntity && (partnerOwner == null || partnerOwner.equals(byId.func_110124_au()))) {
            return (LivingEntity) byId;
        }
        if (partnerOwner != null) {
            PlayerEntity player = field_70170_p.func_217371_b(partnerOwner);
            if (player != null) {
                this.field_70180_af.func_187227_b(OWNER_ID, player.func_145782_y());
                return player;
            }
        }
        return null;
    }

    protected void func_70088_a() {
        // Both ids default to -1, and the empty tags are skipped by the client hook.
        this.field_70180_af.func_187214_a(OWNER_ID, -1);
        this.field_70180_af.func_187214_a(ANIM, new CompoundNBT());
        this.field_70180_af.func_187214_a(STATUS, new CompoundNBT());
        this.field_70180_af.func_187214_a(BODY_ID, -1);
        this.field_70180_af.func_187214_a(SCENT, new CompoundNBT());
    }

    // ── Partner scent sense ──────────────────────────────────────────────────────

    public int[] scentIds() {
        CompoundNBT tag = this.field_70180_af.func_187225_a(SCENT);
        // A tag without ids gives an empty array.
        return tag == null ? new int[0] : tag.func_74759_k("ids");
    }

    private void tickPartnerSenses(ServerPlayerEntity owner, long now) {
        // keepPace runs every tick; the scent is read again every 10 ticks.
        InuzukaNinkenSenses.keepPace(owner);
        if (field_70173_aa % 10 == 0) {
            scentCache = InuzukaNinkenSenses.scent(owner);
            // Sync only on change
            if (!Arrays.equals(InuzukaNinkenSenses.sorted(scentCache),
                    InuzukaNinkenSenses.sorted(scentIds()))) {
                CompoundNBT tag = new CompoundNBT();
                tag.func_74783_a("ids", scentCache);
                this.field_70180_af.func_187227_b(SCENT, tag);
            }
        }
        // Warning bark at most every 40 ticks.
        if (field_70173_aa % 5 == 0 && now >= nextWarningBark
                && InuzukaNinkenSenses.danger(owner, scentCache)) {
            // Checked every 5 ticks against the cached scent, and only once nextWarningBark has
            // passed.
            nextWarningBark = now + 40;
            InuzukaNinkenSenses.bark(owner, this);
        }
    }

    // ── Client snapshot smoothing ────────────────────────────────────────────────

    @Override
    public void func_180426_a(double x, double y, double z, float yaw, float pitch,
                              int posRotationIncrements, boolean teleport) {
        if (!field_70170_p.field_72995_K) {
            // The server keeps the standard behaviour.
            super.func_180426_a(x, y, z, yaw, pitch, posRotationIncrements, teleport);
            return;
        }
        double dx = x - func_226277_ct_();
        double dy = y - func_226278_cu_();
        double dz = z - func_226281_cx_();
        // A teleport of more than 4 blocks (16 squared) snaps into place; shorter moves lerp.
        if (teleport && dx * dx + dy * dy + dz * dz > 16.0) {
            lerpSteps = 0;
            func_70107_b(x, y, z);
            func_70101_b(yaw, pitch);
            return;
        }
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYaw = yaw;
        // Spread over 1 to 3 ticks: 5 increments become 3, and 0 becomes 1.
        lerpSteps = Math.max(1, Math.min(CLIENT_LERP_TICKS, posRotationIncrements));
    }

    private void stepClientLerp() {
        if (lerpSteps <= 0) return;
        // Each tick covers 1/steps of the remaining gap, so with 3 steps the pup covers a third,
        // then half the rest, then all of it.
        double x = func_226277_ct_() + (lerpX - func_226277_ct_()) / lerpSteps;
        double y = func_226278_cu_() + (lerpY - func_226278_cu_()) / lerpSteps;
        double z = func_226281_cx_() + (lerpZ - func_226281_cx_()) / lerpSteps;
        this.field_70177_z += MathHelper.func_76142_g(lerpYaw - this.field_70177_z) / lerpSteps;
        lerpSteps--;
        func_70107_b(x, y, z);
    }

    // Client-side lookup of the fighting Ninken body.
    @Nullable
    public Entity fightingBodyClient() {
        // Null outside FIGHT, or when the synced id does not resolve to a living Ninken body.
        if (status.stage != Stage.FIGHT) return null;
        Entity body = field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(BODY_ID));
        return body instanceof AkamaruNinkenEntity && body.func_70089_S() ? body : null;
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        // The two-argument remove keeps a newer pup registered under the same owner.
        if (!field_70170_p.field_72995_K && ownerUuid != null) LIVE.remove(ownerUuid, this);
        if (!field_70170_p.field_72995_K && partnerOwner != null) {
            // A partner pup also clears the senses kept for its player.
            InuzukaNinkenSenses.clear(partnerPlayer());
        }
    }

    // ── NpcEncounterPrivacy.FollowsCasterPrivacy ─────────────────────────────────

    @Override
    @Nullable
    public Entity privacyCaster() {
        // owner() returns only an NPC, so a partner pup reports no caster.
        return owner();
    }

    // ── Entity overrides ─────────────────────────────────────────────────────────

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // Never takes damage.
        return false;
    }

    @Override
    public boolean func_70067_L() {
        // Never a collision target.
        return false;
    }

    @Override
    public boolean func_70104_M() {
        // Never pushed.
        return false;
    }

    @Override
    public boolean func_70112_a(double distance) {
        // Rendered within 96 blocks.
        return distance < 96.0 * 96.0;
    }

    @Override
    public boolean func_184198_c(CompoundNBT compound) {
        // Never written with the chunk; pups are rebuilt only through ensureFor or summonPartner.
        return false;
    }

    @Override
    protected void func_70037_a(CompoundNBT compound) {
        // A pup that is somehow loaded from saved data removes itself at once.
        this.func_70106_y();
    }

    @Override
    protected void func_213281_b(CompoundNBT compound) {
    }

    @Override
    public IPacket<?> func_213297_N() {
        // Forge's spawn packet, which carries writeSpawnData to the client.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    // ── IEntityAdditionalSpawnData — spawn-packet payload ────────────────────────

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        // Sends the owner id, the current anim and status, and the age in a single payload.
        writeSpawn(buffer, this.field_70180_af.func_187225_a(OWNER_ID), anim, status, field_70173_aa);
    }

    @Override
    public void readSpawnData(PacketBuffer buffer) {
        SpawnPayload payload = SpawnPayload.read(buffer);
        this.field_70180_af.func_187227_b(OWNER_ID, payload.ownerId);
        blendFrom = null;
        // Adopted directly with no blend, and mirrored into synced data so both sides hold the
        // same words.
        anim = payload.anim;
        status = payload.status;
        this.field_70180_af.func_187227_b(ANIM, payload.anim.toNbt());
        this.field_70180_af.func_187227_b(STATUS, payload.status.toNbt());
        // Restoring the age keeps the RIDE intro check and age-based logic on the client in step
        // with the server.
        field_70173_aa = payload.age;
    }

    static void writeSpawn(PacketBuffer buffer, int ownerId,
                           AkamaruPupAnim anim, Status status, int age) {
        // Offset by one so the -1 "no owner" id is written as a non-negative VarInt.
        buffer.func_150787_b(ownerId + 1);
        // The anim and status go as NBT words, in the same form the synced data uses.
        buffer.func_150786_a(anim.toNbt());
        buffer.func_150786_a(status.toNbt());
        // Age keeps the client's tick count in step with the server's.
        buffer.func_150787_b(Math.max(0, age));
    }

    /**
     * The decoded spawn payload, built only by read.
     */
    public static final class SpawnPayload {
        public final int ownerId; public final AkamaruPupAnim anim;
        public final Status status; public final int age;

        SpawnPayload(int ownerId, AkamaruPupAnim anim, Status status, int age) {
            this.ownerId = ownerId;
            this.anim = anim;
            this.status = status;
            this.age = age;
        }

        public static SpawnPayload read(PacketBuffer buffer) {
            // A missing payload is rejected before anything is read.
            StrictPacketValidator.requirePayload(buffer, "Akamaru pup spawn data");
            // Undoes the +1 offset, so a raw 0 becomes -1; any value that decodes below -1 is
            // rejected.
            int owner = buffer.func_150792_a() - 1;
            if (owner < -1) throw new IllegalArgumentException("Invalid Akamaru owner id");
            // A malformed anim or status word throws here, failing the whole read.
            AkamaruPupAnim anim = AkamaruPupAnim.fromNbt(buffer.func_150793_b());
            Status status = Status.fromNbt(buffer.func_150793_b());
            int age = buffer.func_150792_a();
            if (age < 0) throw new IllegalArgumentException("Invalid Akamaru age");
            // Any bytes left after the age fail the read.
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Akamaru pup spawn data");
            return new SpawnPayload(owner, anim, status, age);
        }
    }
}
