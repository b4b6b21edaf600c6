/*
 * Runs a summoned white snake as a multipart living entity. A server-side state machine drives its
 * behaviour, and both sides pose its body from a replicated animation clip. Each server AI step
 * checks for dismissal, keeps a target, and feeds measured inputs to WhiteSnakeBrain.next. It then
 * enters the returned state, which republishes the animation through synced data, and moves the
 * root with its own gravity-and-momentum integrator. Every tick records the root into the spine
 * trail, eases the head aim toward the synced target and re-places the body-part hit boxes from
 * the posed skeleton. Damage that reaches any part is forwarded to the root, which owns the
 * health, the coil hold and the two-stage death.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.Pose;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.monster.IMob;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.HandSide;
import net.minecraft.util.IndirectEntityDamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The hostile white snake summon.
 *
 * <p>Server-side AI moves the root entity with ordinary mob physics; render-only spine state makes
 * the body trail behind it; the head aims at the chosen target within a limited envelope. The
 * animation state is replicated through synced data, and the body parts act as hit boxes.
 */
public final class WhiteSnakeEntity extends LivingEntity implements IEntityAdditionalSpawnData, IMob,
        NpcEncounterPrivacy.FollowsCasterPrivacy {
    /**
     * Replicated animation state, stored as NBT. Writing it on the server reaches clients through
     * func_184206_a, where the tag is decoded and adopted with a blend.
     */
    private static final DataParameter<CompoundNBT> ANIM =
            EntityDataManager.func_187226_a(WhiteSnakeEntity.class, DataSerializers.field_192734_n);
    /**
     * Synced body scale. It is read through scale(), which clamps it again, and it is watched in
     * func_184206_a so the collider also resizes on clients.
     */
    private static final DataParameter<Float> SCALE =
            EntityDataManager.func_187226_a(WhiteSnakeEntity.class, DataSerializers.field_187193_c);
    /**
     * Entity id of the caster, or -1 when there is none. Clients resolve the caster from it
     * because the caster UUID is only held on the server.
     */
    private static final DataParameter<Integer> CASTER =
            EntityDataManager.func_187226_a(WhiteSnakeEntity.class, DataSerializers.field_187192_b);
    /** Locked target id, published so the client aims the head at the same victim the server chose. */
    private static final DataParameter<Integer> TARGET =
            EntityDataManager.func_187226_a(WhiteSnakeEntity.class, DataSerializers.field_187192_b);

    /** Head aim distributed across the top of the body. */
    private static final String[] AIM_BONES = {"neck_2", "neck_3", "head"};
    /**
     * Share of the aim angle given to each bone of AIM_BONES, in the same order. The shares sum to
     * 1.0, so a full 40 degree aim turns neck_2 by 10, neck_3 by 14 and head by 16 degrees.
     */
    private static final double[] AIM_SHARE = {0.25, 0.35, 0.40};
    /** Largest head aim offset from the body yaw, in degrees. */
    static final double MAX_AIM_DEGREES = 40.0;
    /** Maximum twist velocity, so aim never snaps. */
    static final double AIM_DEGREES_PER_TICK = 9.0;
    /**
     * Key in the victim's persistent data that holds the tick until which a new coil is refused.
     * Every snake reads the same key, so one snake's coil also protects the victim from the
     * others.
     */
    static final String COIL_IMMUNITY_KEY = "iceeramen_white_snake_coil_immune_until";

    /**
     * One hit box per rig part. The index order matches the boxes returned by partBounds; biteBox
     * reads index 0 as the head and index 1 as the neck.
     */
    private final WhiteSnakePart[] parts = new WhiteSnakePart[WhiteSnakeRig.PART_COUNT];
    /**
     * Trail of recorded root positions that the rendered body follows. It is reset by configure
     * and by relocation, so the body never stretches back to an old spot.
     */
    private final WhiteSnakeSpine spine = new WhiteSnakeSpine();
    /**
     * Per-segment yaw and pitch offsets that spine.offsets fills inside pose(). The same arrays
     * are reused on every call and scaled in place by the spine weight.
     */
    private final double[] spineYaw = new double[WhiteSnakeRig.TAIL.size()];
    private final double[] spinePitch = new double[WhiteSnakeRig.TAIL.size()];

    /**
     * Current animation state. On the server publish sets it; on clients the synced ANIM tag or
     * the spawn data sets it.
     */
    private WhiteSnakeAnim anim;
    /**
     * Channels that were visible when the last clip change began, blended toward the new clip
     * until the blend ends. Null means no blend is running.
     */
    @Nullable private Map<String, AnimalPose.Channels> blendFrom;
    /**
     * Clip that was playing when the blend began, so the spine weight can blend from that clip's
     * weight.
     */
    private String blendFromClip = "emerge";
    /**
     * Continuous time (tick plus partial) at which the blend began; blend progress is measured
     * from here.
     */
    private double blendFromTime;
    /**
     * Length of the running blend in ticks; zero or less disables blending in clipChannels and
     * spineWeight.
     */
    private int blendTicks;
    /**
     * Partial tick of the last client pose. A clip change that arrives between frames starts its
     * blend from the pose that was last drawn.
     */
    private float lastRenderPartial;

    /**
     * Cache key for cachedPose: tick, partial and animation sequence. The initial values never
     * match a real call, so the first pose is always computed.
     */
    private long poseTick = Long.MIN_VALUE;
    private float posePartial = Float.NaN;
    private int poseSequence = -1;
    @Nullable private AnimalPose.Sample cachedPose;
    /**
     * Scale the collider was last built for. NaN equals no value, so the first applyScale call
     * always sizes the entity.
     */
    private float sizedScale = Float.NaN;

    /** Eased head-aim offset from the body yaw, and its previous value for partial interpolation. */
    private double aim;
    /**
     * Aim of the previous tick. pose() interpolates between this value and aim by the partial
     * tick.
     */
    private double previousAim;

    /**
     * Current behaviour state. Only enter changes it, and enter also republishes the matching
     * clip.
     */
    private WhiteSnakeBrain.State state = WhiteSnakeBrain.State.EMERGE;
    /**
     * World tick at which the state was entered. State age, strike hit timing, emerge effects and
     * death removal are all measured from it.
     */
    private long stateStart;
    /**
     * World tick that the lifetime counts from; configure resets it.
     */
    private long birth;
    /**
     * Lifetime in ticks. The value shown applies until configure replaces it with a clamped one.
     */
    private int lifetime = 2400;
    private int level = 20;
    private String scene = "";
    /**
     * False until configure has run. The first AI step of a snake that was never cast calls
     * configureWild.
     */
    private boolean configured;
    /**
     * Set once the ground burst of the current emerge has spawned; entering EMERGE clears it
     * again.
     */
    private boolean emergeFxDone;

    /**
     * Null for a wild snake. A wild snake is never dismissed for a missing caster, attributes its
     * own damage and takes no Shinobi NPC bystanders as victims.
     */
    @Nullable private UUID casterUuid;
    /**
     * Entity whose removal dismisses the snake. It is also reported as the privacy caster unless
     * the caster is a Shinobi NPC.
     */
    @Nullable private Entity privacyAnchor;
    /**
     * Last caster entity found. caster() uses it only while it is alive and still carries
     * casterUuid.
     */
    @Nullable private Entity casterCache;
    /**
     * Names the non-player entities that this cast may attack; null means none are named.
     */
    @Nullable private Predicate<LivingEntity> npcVictims;

    /**
     * Server-side target. Clients only see its id, through TARGET.
     */
    @Nullable private LivingEntity target;
    /**
     * Tick of the next area scan for targets; scans run at most every 10 ticks.
     */
    private long nextTargetScan;
    /**
     * The strike is allowed from this tick on. Entering STRIKE sets it to the end of the strike
     * clip plus 30 ticks.
     */
    private long nextStrikeAt;
    /**
     * A coil may be armed from this tick on. It is pushed 200 ticks ahead after a coil lands or is
     * intercepted.
     */
    private long coilReadyAt;
    /**
     * BURROW is allowed from this tick on, starting 200 ticks after configure or after the last
     * burrow.
     */
    private long burrowReadyAt;
    /**
     * Facing captured on entering STRIKE; strike() forces the yaw back to it on every tick of the
     * lunge.
     */
    private float strikeYaw;
    /**
     * Guards the once-per-strike bite resolution; enter clears it.
     */
    private boolean strikeResolved;
    /**
     * UUID of the victim held by the current coil, looked up again on every check so that a reload
     * does not break the hold.
     */
    @Nullable private UUID coilVictim;
    /**
     * Health lost while coiling, counted in func_70097_a. coilHolds ends the coil at 15% of max
     * health.
     */
    private float coilDamageTaken;
    /**
     * Ticks of blocked forward travel during a chase, fed to the brain. It decays by 1 per free
     * tick.
     */
    private int stuckTicks;
    /**
     * Consecutive chase ticks with the victim well above and close by. Any other tick resets it to
     * 0.
     */
    private int unreachableTicks;
    /**
     * Ticks of horizontal wall contact. It grows by 1 per blocked tick and falls by 2 per free
     * tick, and drives the veer in chase().
     */
    private int wallTicks;

    /**
     * Horizontal motion commanded in the last integrate call. Subtracting it from the current
     * velocity leaves only outside momentum such as knockback.
     */
    private Vector3d lastCommand = Vector3d.field_186680_a;
    /**
     * Set by dismiss. It stops the AI and refuses all damage until the entity is gone.
     */
    private boolean dismissed;

    public WhiteSnakeEntity(EntityType<? extends WhiteSnakeEntity> type, World world) {
        super(type, world);
        // Parts are created before the id is set, so the func_145769_d override below can number
        // them.
        for (int i = 0; i < parts.length; i++) parts[i] = new WhiteSnakePart(this);
        // Reserves a block of ids from the entity counter: with counter c and n parts, the snake
        // takes c+1 and the parts c+2 through c+n+1, and the counter ends at c+n+1, so later
        // entities cannot collide with the parts.
        func_145769_d(field_213331_b.getAndAdd(parts.length + 1) + 1);
        // The world can be null here, so the clock falls back to 0.
        long now = world == null ? 0L : world.func_82737_E();
        birth = now;
        stateStart = now;
        // Every snake starts in the emerge clip. configure, or the spawn data on clients, replaces
        // this state later.
        anim = WhiteSnakeAnim.initial("emerge", now, false,
                WhiteSnakeRig.clipTicks(WhiteSnakeRig.model(), "emerge"), 1f, false, false);
        // Writing ANIM notifies this entity, which decodes the tag and sees a state equal to anim,
        // so no blend starts.
        field_70180_af.func_187227_b(ANIM, anim.toNbt());
        applyScale();
    }

    public WhiteSnakeEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        // The packet contents are ignored here; the real state arrives through readSpawnData.
        this(WhiteSnakeEntities.WHITE_SNAKE, world);
    }

    @Override
    protected void func_70088_a() {
        // Defaults before any configure: scale 1.5 (the same fallback that scale() uses), an empty
        // animation tag, and -1 for no caster and no target.
        super.func_70088_a();
        field_70180_af.func_187214_a(ANIM, new CompoundNBT());
        field_70180_af.func_187214_a(SCALE, 1.5f);
        field_70180_af.func_187214_a(CASTER, -1);
        field_70180_af.func_187214_a(TARGET, -1);
    }

    /**
     * Sets up a cast snake. {@code scale}, {@code level} and {@code lifetime} are clamped; the level
     * is sampled here once.
     */
    void configure(Vector3d position, float yaw, float scale, int level, @Nullable LivingEntity caster,
                   @Nullable Entity privacyAnchor, int lifetime, String scene,
                   @Nullable Predicate<LivingEntity> npcVictims, @Nullable LivingEntity initialTarget) {
        // Order matters: the scale is set first because the health, tail length and spine below
        // all read the live scale.
        long now = field_70170_p.func_82737_E();
        field_70180_af.func_187227_b(SCALE, WhiteSnakeRules.clampScale(scale));
        applyScale();
        this.level = WhiteSnakeRules.clampLevel(level);
        // Max health comes from the clamped scale and level, and the entity is then filled to that
        // max.
        double health = WhiteSnakeRules.maxHealth(scale(), this.level);
        func_110148_a(Attributes.field_233818_a_).func_111128_a(health);
        func_70606_j((float) health);
        if (caster != null) {
            casterUuid = caster.func_110124_au();
            casterCache = caster;
            // Publishes the caster id so clients can resolve caster() without the UUID.
            field_70180_af.func_187227_b(CASTER, caster.func_145782_y());
        }
        this.privacyAnchor = privacyAnchor;
        birth = now;
        this.lifetime = WhiteSnakeRules.clampLifetime(lifetime);
        // A null scene is stored as an empty string, so scene() never returns null.
        this.scene = scene == null ? "" : scene;
        this.npcVictims = npcVictims;
        // Every current and previous yaw field is set to the cast yaw, so the first rendered frame
        // neither swings from zero nor interpolates a turn.
        func_70012_b(position.field_72450_a, position.field_72448_b, position.field_72449_c, yaw, 0f);
        field_70759_as = yaw;
        field_70761_aq = yaw;
        field_70177_z = yaw;
        field_70126_B = yaw;
        field_70758_at = yaw;
        field_70760_ar = yaw;
        // The trail restarts straight behind the new position, one tail length long.
        spine.reset(position.field_72450_a, position.field_72448_b, position.field_72449_c, yaw, tailLength());
        this.state = WhiteSnakeBrain.State.EMERGE;
        this.stateStart = now;
        anim = WhiteSnakeAnim.initial("emerge", now, false,
                WhiteSnakeRig.clipTicks(WhiteSnakeRig.model(), "emerge"), 1f, false, false);
        field_70180_af.func_187227_b(ANIM, anim.toNbt());
        blendFrom = null;
        // A strike and a coil are allowed at once; the burrow is held back for 200 ticks.
        nextStrikeAt = now;
        coilReadyAt = now;
        burrowReadyAt = now + 200L;
        // An initial target is kept only when it passes the same victim test as a scanned target.
        if (initialTarget != null && isValidVictim(initialTarget)) target = initialTarget;
        configured = true;
        // Places the hit boxes right away instead of waiting for the next tick.
        updateParts();
    }

    /** Resizes the collider and spine whenever the synced scale changes. */
    private void applyScale() {
        // Returns early when the scale is unchanged, so synced updates with the same value cost
        // nothing.
        float s = scale();
        if (s == sizedScale) return;
        sizedScale = s;
        field_70138_W = WhiteSnakeRules.stepHeight(s);
        // Rebuilds the collider from func_213305_a, which reads the new scale.
        func_213323_x_();
        // The trail is kept one block longer than the tail, so the last segment always has
        // recorded points behind it.
        spine.setKeepLength(tailLength() + 1.0);
        if (field_70170_p != null) {
            // Widen the world's entity lookup radius so the whole body is found by area queries.
            WhiteSnakeRig.Model model = WhiteSnakeRig.model();
            // The radius is the largest horizontal extent of the model's rest bounds on either
            // axis times the scale, or 0.9 times the scale without a model. For example, rest
            // bounds reaching 2.0 at scale 1.5 give 3.0, and the world's lookup radius is raised
            // to 3.5.
            double radius = model == null ? 0.9 * s
                    : Math.max(Math.max(Math.abs(model.restBounds.field_72340_a), Math.abs(model.restBounds.field_72336_d)),
                            Math.max(Math.abs(model.restBounds.field_72339_c), Math.abs(model.restBounds.field_72334_f))) * s;
            field_70170_p.increaseMaxEntityRadius(radius + 0.5);
        }
    }

    public float scale() {
        // The data manager is still null while the superclass constructor runs, so scale() then
        // reports the default 1.5.
        Float f = field_70180_af == null ? null : field_70180_af.func_187225_a(SCALE);
        return f == null ? 1.5f : WhiteSnakeRules.clampScale(f.floatValue());
    }

    public WhiteSnakeAnim anim() {
        return anim;
    }

    public WhiteSnakeBrain.State state() {
        return state;
    }

    public String scene() {
        return scene;
    }

    public int level() {
        return level;
    }

    public boolean isDying() {
        return "death".equals(anim.clip);
    }

    @Nullable
    public LivingEntity currentTarget() {
        return target;
    }

    @Nullable
    public UUID getCasterUUID() {
        return casterUuid;
    }

    public boolean isOwnedBy(@Nullable Entity entity) {
        // False for null on either side, so a wild snake is owned by nobody.
        return entity != null && casterUuid != null && casterUuid.equals(entity.func_110124_au());
    }

    @Nullable
    public LivingEntity caster() {
        // With no UUID, clients resolve the caster from the synced entity id; a server snake with
        // no UUID has no caster.
        if (casterUuid == null) {
            if (field_70170_p != null && field_70170_p.field_72995_K) {
                Entity entity = field_70170_p.func_73045_a(field_70180_af.func_187225_a(CASTER));
                return entity instanceof LivingEntity ? (LivingEntity) entity : null;
            }
            return null;
        }
        // The cached entity is reused only while it is alive and still has the caster's UUID.
        if (casterCache instanceof LivingEntity && !casterCache.field_70128_L && casterUuid.equals(casterCache.func_110124_au())) {
            return (LivingEntity) casterCache;
        }
        // Otherwise the server looks the UUID up again and republishes its entity id, so clients
        // follow the entity that was found. The result is null while the caster is not loaded.
        if (field_70170_p instanceof ServerWorld) {
            Entity found = ((ServerWorld) field_70170_p).func_217461_a(casterUuid);
            if (found instanceof LivingEntity) {
                casterCache = found;
                field_70180_af.func_187227_b(CASTER, found.func_145782_y());
                return (LivingEntity) found;
            }
        }
        return null;
    }

    @Override
    @Nullable
    public Entity privacyCaster() {
        // A Shinobi NPC caster is itself the privacy source; any other snake defers to the anchor
        // it was configured with.
        if (casterCache instanceof ShinobiNpcEntity.CustomEntity) return casterCache;
        return privacyAnchor;
    }

    /** Who the snake's damage is attributed to: the caster when alive, else the snake. */
    LivingEntity controller() {
        LivingEntity owner = caster();
        // A dead or missing caster makes the snake attribute hits to itself, so its damage never
        // credits a dead owner.
        return owner != null && owner.func_70089_S() ? owner : this;
    }

    /** Tail length at live scale; the spine's keep length is derived from it. */
    private double tailLength() {
        WhiteSnakeRig.Model model = WhiteSnakeRig.model();
        // Fallback lengths apply when no rig model is loaded; every size helper scales its value
        // by the live scale.
        return (model == null ? 0.70 : model.tailLength) * scale();
    }

    /** Snout reach beyond the root at live scale, plus a fixed margin. */
    private double strikeReach() {
        WhiteSnakeRig.Model model = WhiteSnakeRig.model();
        // Without a model at scale 1.5, the reach is 0.55 * 1.5 + 0.15 = 0.975 blocks.
        return (model == null ? 0.55 : model.strikeReach) * scale() + 0.15;
    }

    private double headHeight() {
        WhiteSnakeRig.Model model = WhiteSnakeRig.model();
        return (model == null ? 0.42 : model.headHeight) * scale();
    }

    // ----- animation -----------------------------------------------------------------------

    /** The body heading to render for a partial tick: driven by the path, never by the snout aim. */
    public float renderYaw(float partial) {
        // Interpolates between the previous and the current yaw, both set by movement; the head
        // aim is added separately in pose().
        return AnimalRules.interpolateAngle(field_70126_B, field_70177_z, partial);
    }

    private void publish(WhiteSnakeBrain.State next, long now) {
        WhiteSnakeRig.Model model = WhiteSnakeRig.model();
        // The next clip is chained from the current anim, so anim.next controls the sequence
        // numbering that the pose cache keys on.
        WhiteSnakeAnim encoded = anim.next(next.clip, now, next.loop, WhiteSnakeRig.clipTicks(model, next.clip),
                next.rate(), next.blendTicks(), next.reverse(), next.groundLocked());
        // The state is adopted locally before it is written, so the server's own pose follows at
        // once.
        adoptAnim(encoded);
        field_70180_af.func_187227_b(ANIM, encoded.toNbt());
    }

    /** Adopts a changed animation state and starts the clip blend from the channels then visible. */
    private void adoptAnim(WhiteSnakeAnim next) {
        // Returns early when the decoded state equals the current one. Writing ANIM notifies this
        // entity too, and without this check the server would start a second blend of its own
        // published state.
        if (next.equals(anim)) return;
        WhiteSnakeRig.Model model = WhiteSnakeRig.model();
        if (model != null && anim != null && next.blendTicks > 0) {
            // Clients add the last rendered partial tick, so the blend starts exactly from the
            // pose last drawn; the server uses whole ticks.
            double now = field_70170_p.func_82737_E() + (field_70170_p.field_72995_K ? lastRenderPartial : 0f);
            // The snapshot is taken from the outgoing clip while it is still current, so it
            // includes any blend still in progress, and a clip change in the middle of a blend
            // starts from the mixed pose.
            blendFrom = clipChannels(model, anim, now, spine.distance(field_70170_p.field_72995_K ? lastRenderPartial : 1f));
            blendFromTime = now;
            blendTicks = next.blendTicks;
            blendFromClip = anim.clip;
        } else {
            blendFrom = null;
        }
        anim = next;
        cachedPose = null;
    }

    @Override
    public void func_184206_a(DataParameter<?> key) {
        super.func_184206_a(key);
        // On clients a new ANIM tag is decoded and adopted. An empty tag, as registered by
        // default, is skipped.
        if (ANIM.equals(key)) {
            CompoundNBT tag = field_70180_af.func_187225_a(ANIM);
            if (tag == null || tag.isEmpty()) return;
            try {
                adoptAnim(WhiteSnakeAnim.fromNbt(tag));
            } catch (IllegalArgumentException ignored) {
            }
        } else if (SCALE.equals(key)) {
            applyScale();
        }
    }

    /** The synchronized clip at a continuous instant, distance-coupled where authored, blended on top. */
    private Map<String, AnimalPose.Channels> clipChannels(WhiteSnakeRig.Model model, WhiteSnakeAnim source,
                                                          double now, double distance) {
        // The clip time can advance with the distance the spine has travelled, measured in strides
        // of the scaled stride length, so a slither clip can keep pace with the ground.
        double seconds = source.clipSeconds(now, distance, model.strideBlocks * scale(), model.clipSeconds(source.clip));
        Map<String, AnimalPose.Channels> channels = model.clip(source.clip, seconds);
        if (blendFrom != null && source == anim && blendTicks > 0) {
            // Blend progress is linear in time. For example, 2.5 ticks into a 5 tick blend gives
            // alpha 0.5; from alpha 1.0 on, the new clip alone is used.
            double alpha = (now - blendFromTime) / blendTicks;
            if (alpha < 1.0) channels = model.blend(blendFrom, channels, alpha);
        }
        return channels;
    }

    /** The replicated animation state at a partial tick, spine-modulated and head-aimed. */
    @Nullable
    public AnimalPose.Sample pose(float partial) {
        WhiteSnakeRig.Model model = WhiteSnakeRig.model();
        // Without a rig model there is no pose, and updateParts then deactivates every part.
        if (model == null) return null;
        long tick = field_70170_p.func_82737_E();
        // Repeated calls in the same frame return the cached sample. The key covers the tick, the
        // partial tick and the animation sequence, and other changes clear cachedPose directly.
        if (cachedPose != null && poseTick == tick && posePartial == partial && poseSequence == anim.sequence) {
            return cachedPose;
        }
        double now = tick + partial;
        Map<String, AnimalPose.Channels> channels = clipChannels(model, anim, now, spine.distance(partial));

        // Spine offsets from the recorded trail, faded by the clip's spine weight.
        double posX = MathHelper.func_219803_d(partial, field_70142_S, func_226277_ct_());
        double posY = MathHelper.func_219803_d(partial, field_70137_T, func_226278_cu_());
        double posZ = MathHelper.func_219803_d(partial, field_70136_U, func_226281_cx_());
        spine.offsets(posX, posY, posZ, renderYaw(partial), model.segmentStart, model.segmentEnd, scale(),
                spineYaw, spinePitch);
        double weight = spineWeight(now);
        // A weight near 1 skips the scaling loop; lower weights flatten the trail bends toward the
        // clip's own pose.
        if (weight < 0.999) {
            for (int i = 0; i < spineYaw.length; i++) {
                spineYaw[i] *= weight;
                spinePitch[i] *= weight;
            }
        }
        model.applySpine(channels, spineYaw, spinePitch);

        // Head aim, interpolated and spread across the neck and head bones.
        double desiredAim = previousAim + (aim - previousAim) * partial;
        if (Math.abs(desiredAim) > 0.001) {
            for (int i = 0; i < AIM_BONES.length; i++) {
                AnimalPose.Channels bone = channels.get(AIM_BONES[i]);
                // yawSign sets the direction in which a positive aim turns each bone.
                if (bone != null) bone.rotation[1] += model.yawSign * desiredAim * AIM_SHARE[i];
            }
        }
        cachedPose = model.sample(channels);
        poseTick = tick;
        posePartial = partial;
        poseSequence = anim.sequence;
        // Only clients record the partial tick, for the blend start in adoptAnim.
        if (field_70170_p.field_72995_K) lastRenderPartial = partial;
        return cachedPose;
    }

    private double spineWeight(double now) {
        // The weight comes from the current clip. While a clip blend runs, it moves from the old
        // clip's weight to the new one at the same rate; for example, weights 1 and 0 at alpha
        // 0.25 give 0.75.
        double target = WhiteSnakeRules.spineWeight(anim.clip);
        if (blendFrom == null || blendTicks <= 0) return target;
        double alpha = MathHelper.func_151237_a((now - blendFromTime) / blendTicks, 0.0, 1.0);
        // The weight blends along with the clip blend.
        double from = WhiteSnakeRules.spineWeight(blendFromClip);
        return from + (target - from) * alpha;
    }

    // ----- hitbox ----------------------------------------------------------------------------

    public boolean isVulnerable() {
        // Requires a living entity whose current clip is in a vulnerable window. Hit boxes, target
        // scans and all damage except func_70097_a's first bypass source depend on it.
        return func_70089_S() && WhiteSnakeBrain.vulnerable(anim, field_70170_p.func_82737_E());
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        // The body and head yaws are locked to the movement yaw, so vanilla rotation smoothing
        // never turns the body away from its path.
        field_70761_aq = field_70759_as = field_70177_z;
        field_70760_ar = field_70758_at = field_70126_B;
        // Recorded after the superclass tick has run the AI and movement, so the trail holds this
        // tick's final root position.
        spine.record(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), field_70177_z);
        // The new position invalidates any pose cached earlier in the tick.
        cachedPose = null;
        updateAim();
        updateParts();
    }

    private void updateAim() {
        previousAim = aim;
        double want = 0.0;
        // Only these clips aim the head.
        String clip = anim.clip;
        // In all other clips the wanted aim is 0, so the head eases back to centre.
        boolean aiming = "idle".equals(clip) || "slither".equals(clip) || "bite_hold".equals(clip);
        if (!field_70170_p.field_72995_K) {
            // The server writes TARGET only when the id changes, so both sides aim from the same
            // synced value.
            int id = target == null ? -1 : target.func_145782_y();
            if (field_70180_af.func_187225_a(TARGET) != id) field_70180_af.func_187227_b(TARGET, id);
        }
        Entity tracked = aiming && func_70089_S() ? field_70170_p.func_73045_a(field_70180_af.func_187225_a(TARGET)) : null;
        if (tracked != null && tracked != this) {
            // The offset is the wrapped angle between the direction to the target and the body
            // yaw, limited to plus or minus 40 degrees.
            double delta = MathHelper.func_76142_g(yawToward(tracked.func_226277_ct_() - func_226277_ct_(),
                    tracked.func_226281_cx_() - func_226281_cx_()) - field_70177_z);
            want = MathHelper.func_151237_a(delta, -MAX_AIM_DEGREES, MAX_AIM_DEGREES);
        }
        // Each tick moves the aim at most 9 degrees toward the wanted value: from 0 toward 40 it
        // goes 9, 18, 27, 36 and then 40.
        aim += MathHelper.func_151237_a(want - aim, -AIM_DEGREES_PER_TICK, AIM_DEGREES_PER_TICK);
        if (aim != previousAim) cachedPose = null;
    }

    private void updateParts() {
        WhiteSnakeRig.Model model = WhiteSnakeRig.model();
        // A snake that is not vulnerable, or has no model, gets no boxes, and each part is
        // deactivated.
        AnimalPose.Sample sample = model == null || !isVulnerable() ? null : pose(1f);
        AxisAlignedBB[] boxes = sample == null ? null
                : model.partBounds(sample, func_213303_ch(), field_70177_z, scale());
        for (int i = 0; i < parts.length; i++) parts[i].place(boxes == null ? null : boxes[i]);
    }

    // ----- behavior ----------------------------------------------------------------------------

    @Override
    protected void func_70626_be() {
        // Runs only on the server, and never after dismissal.
        if (!(field_70170_p instanceof ServerWorld) || dismissed) return;
        long now = field_70170_p.func_82737_E();
        if (!configured) configureWild(now);
        // A dismissed snake skips the brain entirely for this step.
        if (shouldDismiss(now)) {
            dismiss();
            return;
        }
        WhiteSnakeRig.Model model = WhiteSnakeRig.model();
        emergeEffects(model, now);
        upkeepTarget(now);
        WhiteSnakeBrain.Inputs inputs = gather(model, now);
        // The state age is capped at Integer.MAX_VALUE so a very long state cannot overflow the
        // int.
        int stateTicks = (int) Math.min(Integer.MAX_VALUE, now - stateStart);
        WhiteSnakeBrain.State next = WhiteSnakeBrain.next(state, stateTicks, WhiteSnakeRig.clipTicks(model, state.clip), inputs);
        // Entering happens before the movement switch, so a new state moves on its first tick.
        if (next != state) enter(next, now);

        switch (state) {
            case CHASE: chase(now); break;
            case STRIKE: strike(model, now); break;
            case RECOVER:
            case IDLE:
                // While resting and not rooted, the snake turns at most 3 degrees per tick toward
                // the target; its only translation is gravity and leftover momentum.
                if (target != null && !CombatControlStatusSystem.isMovementRooted(this)) {
                    // Turn toward the target while resting.
                    float want = yawToward(target.func_226277_ct_() - func_226277_ct_(),
                            target.func_226281_cx_() - func_226281_cx_());
                    field_70177_z += MathHelper.func_76131_a(
                            MathHelper.func_76142_g(want - field_70177_z), -3f, 3f);
                }
                integrate(Vector3d.field_186680_a);
                break;
            default:
                integrate(Vector3d.field_186680_a);
                break;
        }
    }

    /** A snake that was never cast adopts the default level and lifetime. */
    private void configureWild(long now) {
        // The wild defaults are level 20 and 2400 ticks at the current position, yaw and scale,
        // with no caster, anchor or NPC victims.
        configure(func_213303_ch(), field_70177_z, scale(), 20, null, null,
                2400, "", null, null);
    }

    /** Lifetime is over, the caster is gone, or the privacy anchor was removed. */
    private boolean shouldDismiss(long now) {
        // Age is counted from birth. For example, born at tick 1000 with a lifetime of 2400, the
        // snake is dismissed from tick 3400.
        if (now - birth >= lifetime) return true;
        if (casterUuid != null) {
            // An owned snake is dismissed as soon as its caster cannot be found, is dead or has
            // been removed.
            LivingEntity owner = caster();
            if (owner == null || !owner.func_70089_S() || owner.field_70128_L) return true;
        }
        return privacyAnchor != null && privacyAnchor.field_70128_L;
    }

    private void enter(WhiteSnakeBrain.State next, long now) {
        WhiteSnakeBrain.State previous = state;
        // Leaving COIL always clears the stun this snake applied to its victim.
        if (previous == WhiteSnakeBrain.State.COIL) releaseCoil();
        // Re-place BEFORE the emerge state publishes, so the snake surfaces beside the target.
        if (previous == WhiteSnakeBrain.State.BURROW && next == WhiteSnakeBrain.State.EMERGE) {
            relocateBesideTarget();
        }
        state = next;
        stateStart = now;
        strikeResolved = false;
        // Per-state counters and the strike flag restart with every state.
        stuckTicks = 0;
        unreachableTicks = 0;
        if (next == WhiteSnakeBrain.State.STRIKE) {
            strikeYaw = field_70177_z;
            // The next strike waits for the strike clip to finish plus 30 ticks; with a 20 tick
            // clip entered at tick 100, the next strike is allowed at tick 150.
            nextStrikeAt = now + WhiteSnakeRig.clipTicks(WhiteSnakeRig.model(), "strike") + 30L;
        } else if (next == WhiteSnakeBrain.State.BURROW) {
            burrowReadyAt = now + 200L;
            groundBurst(WhiteSnakeRig.model(), true);
        } else if (next == WhiteSnakeBrain.State.EMERGE) {
            emergeFxDone = false;
        }
        // Publishing last makes the clip change follow the relocation and cooldown updates above.
        publish(next, now);
    }

    private WhiteSnakeBrain.Inputs gather(@Nullable WhiteSnakeRig.Model model, long now) {
        WhiteSnakeBrain.Inputs in = new WhiteSnakeBrain.Inputs();
        in.stunned = CombatControlStatusSystem.isFullyStunned(this);
        in.strikeReach = strikeReach();
        // A full stun blocks the strike even when its cooldown has run out.
        in.strikeReady = now >= nextStrikeAt && !CombatControlStatusSystem.isFullyStunned(this);
        in.burrowReady = now >= burrowReadyAt;
        in.stuckTicks = stuckTicks;
        in.unreachableTicks = unreachableTicks;
        LivingEntity victim = target;
        if (victim != null) {
            in.hasTarget = true;
            double dx = victim.func_226277_ct_() - func_226277_ct_();
            double dz = victim.func_226281_cx_() - func_226281_cx_();
            // The distance runs to the victim's edge, not its centre: 3 blocks to the centre with
            // a 0.6 wide victim gives 2.7, never below 0.
            in.distance = Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - victim.func_213311_cf() * 0.5);
            in.verticalGap = victim.func_226278_cu_() - func_226278_cu_();
            // The highest vertical gap a strike may cover is the head height plus half the
            // victim's height plus 0.5.
            in.maxStrikeGap = headHeight() + victim.func_213302_cg() * 0.5 + 0.5;
            in.facingError = Math.abs(MathHelper.func_76142_g(yawToward(dx, dz) - field_70177_z));
        }
        // The coil check only runs while coiling; otherwise coilHolding stays at its default.
        if (state == WhiteSnakeBrain.State.COIL) in.coilHolding = coilHolds();
        return in;
    }

    /** The Minecraft yaw that faces the given horizontal direction. */
    static float yawToward(double dx, double dz) {
        // Minecraft yaw 0 faces +Z and the snake moves along (-sin, cos) of its yaw. dx 0, dz 1
        // gives atan2 90 degrees minus 90, which is 0; dx 1, dz 0 gives -90, which faces +X.
        return (float) (MathHelper.func_181159_b(dz, dx) * (180F / Math.PI)) - 90f;
    }

    // ----- movement -----------------------------------------------------------------------------

    /**
     * Chase: the root turns at a bounded rate and advances wherever it is FACING, so terrain can
     * truly block it. The body follows through the spine; the head tracks separately within its own
     * envelope.
     */
    private void chase(long now) {
        LivingEntity victim = target;
        // With no target, the snake only falls and drifts on its remaining momentum.
        if (victim == null) {
            integrate(Vector3d.field_186680_a);
            return;
        }
        double dx = victim.func_226277_ct_() - func_226277_ct_();
        double dz = victim.func_226281_cx_() - func_226281_cx_();
        double edgeGap = Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - victim.func_213311_cf() * 0.5);
        double reach = strikeReach();
        float desired = yawToward(dx, dz);
        // While pressed against a wall, veer to one side; the side flips every 40 ticks of contact.
        if (wallTicks > 4) {
            // The side comes from the entity id's parity plus the number of whole 40 tick contact
            // periods. An even id veers +55 degrees for wallTicks 5 to 39, then -55 from 40 to 79.
            int sign = ((func_145782_y() + wallTicks / 40) & 1) == 0 ? 1 : -1;
            desired += 55f * sign;
        }
        float delta = MathHelper.func_76142_g(desired - field_70177_z);
        // Turn more slowly and ease off the speed when close to the victim.
        boolean action = edgeGap <= reach * 1.6;
        float turnRate = action ? 6f : 8f;
        field_70177_z += MathHelper.func_76131_a(delta, -turnRate, turnRate);
        // Advance less the further the facing is off the desired heading.
        double advance = WhiteSnakeRules.slitherSpeed(scale()) * movementSpeedRatio();
        // The speed is scaled by the cosine of the heading error, capped at 85 degrees and floored
        // at 0.25: an error of 60 degrees halves the speed, and 90 degrees gives 0.25.
        advance *= Math.max(0.25, Math.cos(Math.toRadians(Math.min(85f, Math.abs(delta)))));
        // Within reach the snake creeps at 15% speed; between 1 and 1.6 times the reach it moves
        // at half speed.
        if (action) advance *= edgeGap <= reach ? 0.15 : 0.5;
        // Rooting zeroes the advance but keeps the turn, so the snake can still face its victim.
        if (CombatControlStatusSystem.isMovementRooted(this)) advance = 0;

        double yaw = Math.toRadians(field_70177_z);
        Vector3d command = new Vector3d(-Math.sin(yaw) * advance, 0.0, Math.cos(yaw) * advance);
        double beforeX = func_226277_ct_();
        double beforeZ = func_226281_cx_();
        integrate(command);
        double travelled = Math.hypot(func_226277_ct_() - beforeX, func_226281_cx_() - beforeZ);
        // Wall contact builds the counter up, free travel bleeds it off.
        wallTicks = field_70123_F ? wallTicks + 1 : Math.max(0, wallTicks - 2);
        // Counted as blocked when the snake meant to move, is still outside reach and covered
        // under 30% of the commanded distance.
        boolean blocked = advance > 0.03 && edgeGap > reach && travelled < advance * 0.3;
        stuckTicks = blocked ? stuckTicks + 1 : Math.max(0, stuckTicks - 1);
        // Unreachable means the victim stands more than 2.5 blocks higher and less than 6 blocks
        // away.
        boolean unreachable = victim.func_226278_cu_() - func_226278_cu_() > 2.5 && edgeGap < 6.0;
        unreachableTicks = unreachable ? unreachableTicks + 1 : 0;
    }

    private double movementSpeedRatio() {
        ModifiableAttributeInstance attribute = func_110148_a(Attributes.field_233821_d_);
        // A missing or near-zero base speed gives a neutral ratio of 1.
        if (attribute == null || attribute.func_111125_b() <= 1.0E-6) return 1.0;
        // The ratio is current speed over base speed, held between 0.1 and 1.5. For example, a
        // base of 0.3 slowed to 0.15 gives 0.5.
        return MathHelper.func_151237_a(attribute.func_111126_e() / attribute.func_111125_b(), 0.1, 1.5);
    }

    /**
     * Integrates gravity, knockback momentum and the commanded horizontal motion through vanilla
     * {@code MoverType.SELF}, so walls and ledges block the root.
     */
    private void integrate(Vector3d command) {
        Vector3d velocity = func_213322_ci();
        // Outside momentum is the velocity minus what was commanded last tick, and it decays by
        // 0.7 each tick.
        double carryX = (velocity.field_72450_a - lastCommand.field_72450_a) * 0.7;
        double carryZ = (velocity.field_72449_c - lastCommand.field_72449_c) * 0.7;
        // Momentum under about 0.003 blocks per tick is dropped, so tiny residues do not drift the
        // root forever.
        if (carryX * carryX + carryZ * carryZ < 1.0E-5) {
            carryX = 0;
            carryZ = 0;
        }
        boolean frozen = CombatControlStatusSystem.isFullyStunned(this);
        // A full stun zeroes both the command and the momentum; only vertical motion remains.
        if (frozen) {
            command = Vector3d.field_186680_a;
            carryX = 0;
            carryZ = 0;
        }
        double y = velocity.field_72448_b;
        // On the ground, downward speed is cleared before gravity, so it does not build up while
        // resting.
        if (field_70122_E && y < 0) y = 0;
        // Applies gravity of 0.08 and drag of 0.98. For example, falling from rest gives -0.0784
        // on the first tick.
        y = (y - 0.08) * 0.98;
        // In water or lava the root rises, by at most 0.06 per tick.
        if (func_70090_H() || func_180799_ab()) y = Math.min(0.06, y + 0.12);
        Vector3d next = new Vector3d(command.field_72450_a + carryX, y, command.field_72449_c + carryZ);
        func_213317_d(next);
        func_213315_a(MoverType.SELF, next);
        Vector3d moved = func_213322_ci();
        // After the move, downward speed on the ground is cleared again, and the post-move
        // velocity is what the next call subtracts lastCommand from.
        func_213293_j(moved.field_72450_a, field_70122_E && moved.field_72448_b < 0 ? 0 : moved.field_72448_b,
                moved.field_72449_c);
        lastCommand = command;
        // The fall distance is reset on every step, so the snake never accumulates a fall.
        field_70143_R = 0;
    }

    @Override
    public void func_213352_e(Vector3d travelVector) {
        // Movement is driven by integrate() from the AI instead.
    }

    // ----- mob bookkeeping & combat -------------------------------------------------------------

    @Override
    public boolean func_225503_b_(float distance, float damageMultiplier) {
        // Returns false and deals no fall damage.
        return false;
    }

    @Override
    public void func_233627_a_(float strength, double x, double z) {
        // A strike or coil cannot be knocked off course; in other states the strength is scaled by
        // size, and a result of zero or less applies nothing.
        if (state == WhiteSnakeBrain.State.COIL || state == WhiteSnakeBrain.State.STRIKE) return;
        float scaled = strength * WhiteSnakeRules.knockbackScale(scale());
        if (scaled > 0) super.func_233627_a_(scaled, x, z);
    }

    @Override
    public boolean func_70104_M() {
        return false;
    }

    @Override
    public void func_70108_f(Entity entity) {
        // No pushing.
    }

    @Override
    protected void func_85033_bc() {
        // No entity collision pushing.
    }

    @Override
    public boolean func_70648_aU() {
        return true;
    }

    // ----- target acquisition ---------------------------------------------------------------------

    private void upkeepTarget(long now) {
        if (target != null) {
            // The target is dropped when it stops being a valid victim or is more than 36 blocks
            // away.
            if (!isValidVictim(target) || target.func_70068_e(this) > 36.0 * 36.0) target = null;
        }
        // No scan runs while the snake is invulnerable, striking or coiling, so a committed bite
        // keeps its victim.
        if (!isVulnerable() || state == WhiteSnakeBrain.State.STRIKE || state == WhiteSnakeBrain.State.COIL) return;
        if (now < nextTargetScan) return;
        // Scans run at most every 10 ticks, over a box reaching 24 blocks horizontally and 10
        // vertically.
        nextTargetScan = now + 10L;
        double range = 24.0;
        List<LivingEntity> candidates = field_70170_p.func_175647_a(LivingEntity.class,
                func_174813_aQ().func_72314_b(range, 10.0, range), this::isValidVictim);
        if (candidates.isEmpty()) return;
        // Per-target crowding count, so the pack spreads over several victims; far foes must be visible.
        List<WhiteSnakeEntity> pack = field_70170_p.func_175647_a(WhiteSnakeEntity.class,
                func_174813_aQ().func_186662_g(range + 8.0), snake -> snake != this && snake.func_70089_S());
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        double currentScore = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            double distance = func_70068_e(candidate);
            // Candidates in the box corners beyond 24 blocks are skipped. Past 8 blocks (distance
            // squared 64), a candidate also needs line of sight.
            if (distance > range * range) continue;
            if (distance > 64.0 && !func_70685_l(candidate)) continue;
            int crowd = 0;
            for (WhiteSnakeEntity other : pack) if (other.target == candidate) crowd++;
            double score = WhiteSnakeRules.targetScore(distance, candidate instanceof PlayerEntity, crowd);
            // When the current target is not among the candidates, its score stays at the maximum.
            if (candidate == target) currentScore = score;
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        // The snake switches from its current target only when shouldSwitchTarget accepts the new
        // best score; with no target, the best is taken directly.
        if (best != null && (target == null || WhiteSnakeRules.shouldSwitchTarget(currentScore, bestScore))) {
            target = best;
        }
    }

    /** The valid-target predicate shared by every acquisition and strike pass. */
    boolean isValidVictim(@Nullable LivingEntity candidate) {
        // Rejects null, self, dead, removed and spectating entities, and entities in another
        // world.
        if (candidate == null || candidate == this || !candidate.func_70089_S() || candidate.field_70128_L
                || candidate.func_175149_v() || candidate.field_70170_p != field_70170_p) {
            return false;
        }
        // Other white snakes and the caster are never victims.
        if (candidate instanceof WhiteSnakeEntity) return false;
        if (casterUuid != null && casterUuid.equals(candidate.func_110124_au())) return false;
        if (candidate instanceof PlayerEntity) {
            // Players are victims unless the first player check in this block fails or the privacy
            // rules hide this snake from them.
            if (((PlayerEntity) candidate).func_184812_l_()) return false;
            if (candidate instanceof ServerPlayerEntity
                    && !NpcEncounterPrivacy.canTrack((ServerPlayerEntity) candidate, this)) {
                return false;
            }
        } else {
            // NPCs qualify when the cast names them, or when the snake has a caster and they are Shinobi NPCs.
            boolean flagged = npcVictims != null && npcVictims.test(candidate);
            boolean bystander = casterUuid != null && candidate instanceof ShinobiNpcEntity.CustomEntity;
            if (!flagged && !bystander) return false;
        }
        // The final checks use the controller, so immunity rules see the caster as the attacker
        // while it lives.
        LivingEntity attacker = controller();
        return YamatoWoodClonePassiveSystem.isLegalHostileImpact(attacker, candidate)
                && JutsuRadialCombat.canAffectHostileTarget(attacker, candidate);
    }

    // ----- strike -------------------------------------------------------------------------------------

    /**
     * The bite locks the facing computed at STRIKE entry; the root never turns during the window, so
     * the committed lunge cannot be steered. The bite resolves once, at the rig's hit tick.
     */
    private void strike(@Nullable WhiteSnakeRig.Model model, long now) {
        // The yaw is forced back every tick, so neither movement nor rotation smoothing can steer
        // the lunge.
        field_70177_z = strikeYaw;
        integrate(Vector3d.field_186680_a);
        int hitTick = model == null ? 8 : model.strikeHitTick();
        // The bite resolves on the first tick at or after the hit tick (8 without a model), and
        // only once per strike.
        if (!strikeResolved && now - stateStart >= hitTick) {
            strikeResolved = true;
            resolveStrike(model, now);
        }
    }

    /** The live bite volume: the posed head and neck boxes when available, else a box at the reach point. */
    AxisAlignedBB biteBox(@Nullable WhiteSnakeRig.Model model) {
        // The padding grows with the scale: at scale 1.5 it is 0.15 + 0.09 = 0.24.
        double radius = 0.15 + 0.06 * scale();
        if (model != null) {
            AnimalPose.Sample sample = pose(1f);
            if (sample != null) {
                AxisAlignedBB[] parts = model.partBounds(sample, func_213303_ch(), field_70177_z, scale());
                AxisAlignedBB head = parts[0];
                AxisAlignedBB neck = parts[1];
                if (head != null) {
                    // The head and neck boxes are united, or the head box alone is used when the
                    // neck has none, then padded by the radius.
                    AxisAlignedBB combined = neck == null ? head : head.func_111270_a(neck);
                    return combined.func_186662_g(radius);
                }
            }
        }
        double yaw = Math.toRadians(field_70177_z);
        double reach = strikeReach();
        // Fallback: a box centred on the reach point ahead of the root, at 60% of the head height.
        // At scale 1.5 its half-size is 0.45 + 0.24 = 0.69.
        Vector3d snout = func_213303_ch().func_72441_c(-Math.sin(yaw) * reach, headHeight() * 0.6, Math.cos(yaw) * reach);
        double side = 0.30 * scale();
        return new AxisAlignedBB(snout, snout).func_186662_g(side + radius);
    }

    private void resolveStrike(@Nullable WhiteSnakeRig.Model model, long now) {
        AxisAlignedBB box = biteBox(model);
        LivingEntity victim = null;
        // The locked target wins whenever it still overlaps the bite box; otherwise the nearest
        // valid entity inside the box is bitten.
        if (target != null && isValidVictim(target) && box.func_72326_a(target.func_174813_aQ())) {
            victim = target;
        } else {
            double nearest = Double.MAX_VALUE;
            for (LivingEntity candidate : MultipartCombatTargets.livingEntities(field_70170_p, box, this::isValidVictim)) {
                double distance = candidate.func_70068_e(this);
                if (distance < nearest) {
                    nearest = distance;
                    victim = candidate;
                }
            }
        }
        if (victim != null) bite(victim, now);
    }

    /**
     * One bite: damage, a movement slow, and - when the coil is off cooldown and the victim is not
     * immune - a coil stun. Control is applied ONLY after an accepted hit.
     */
    private void bite(LivingEntity victim, long now) {
        LivingEntity attacker = controller();
        // Without a live caster, the damage source names the snake alone; otherwise the snake
        // delivers it on the caster's behalf.
        DamageSource source = attacker == this ? DamageSource.func_76358_a(this)
                : new IndirectEntityDamageSource("mob", this, attacker);
        float amount = WhiteSnakeRules.strikeDamage(scale(), level);
        // A coil is armed only when the coil cooldown and the victim's immunity tick allow it and
        // a control check on the victim passes first.
        boolean armed = WhiteSnakeRules.coilAllowed(now, coilReadyAt,
                victim.getPersistentData().func_74763_f(COIL_IMMUNITY_KEY))
                && CombatControlStatusSystem.canApplyControlBeforeWoodClone(this, victim);
        if (armed) {
            YamatoWoodClonePassiveSystem.HardControlInterception denial =
                    YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(this, victim, "npc_white_snakes");
            // An intercepted control attempt spends the coil cooldown and cancels the whole bite,
            // so no damage is dealt either.
            if (denial.consumesControlAttempt()) {
                coilReadyAt = now + 200L;
                return;
            }
        }
        boolean hit = ShinobiDamageFeedbackAttribution.attack(attacker, victim, source, amount);
        // When the hit is refused, neither the slow nor the coil is applied.
        if (!hit) return;
        StatusController.applyMovementSlow(victim, 30, 1, "npc_white_snakes");
        // The coil holds the victim at coilAnchor. On success it records the victim, starts both
        // the snake's cooldown and the victim's immunity 200 ticks ahead, and switches to COIL.
        if (armed && CombatControlStatusSystem.tryFullStunFromAfterAcceptedHardControl(this, victim, 40,
                coilAnchor(victim), "npc_white_snakes", source)) {
            coilVictim = victim.func_110124_au();
            coilDamageTaken = 0f;
            coilReadyAt = now + 200L;
            victim.getPersistentData().func_74772_a(COIL_IMMUNITY_KEY, now + 200L);
            enter(WhiteSnakeBrain.State.COIL, now);
        }
    }

    /**
     * Where the coiled victim is held: just behind the snout along the facing, at the victim's height,
     * if that spot is close enough to the victim and safe; otherwise the victim's own position.
     */
    private Vector3d coilAnchor(LivingEntity victim) {
        Vector3d bite = victim.func_213303_ch();
        WhiteSnakeRig.Model model = WhiteSnakeRig.model();
        AnimalPose.Sample sample = model == null ? null : pose(1f);
        // Without a posed skeleton, the victim is held where it stands.
        if (sample == null) return bite;
        double[] tip = sample.point("head", WhiteSnakeRig.SNOUT[0], WhiteSnakeRig.SNOUT[1], WhiteSnakeRig.SNOUT[2]);
        Vector3d snout = model.world(tip, func_213303_ch(), field_70177_z, scale());
        double yaw = Math.toRadians(field_70177_z);
        // The candidate is offset from the snout along the facing by 0.35 of the victim's width,
        // at the victim's own height.
        double behind = victim.func_213311_cf() * 0.35;
        Vector3d candidate = new Vector3d(snout.field_72450_a - Math.sin(yaw) * behind, bite.field_72448_b,
                snout.field_72449_c + Math.cos(yaw) * behind);
        // The offset is accepted only within 1.25 + 0.15 * scale blocks of the victim (1.475 at
        // scale 1.5) and at a safe position.
        double maxDistanceSq = Math.pow(1.25 + 0.15 * scale(), 2.0);
        if (!(candidate.func_72436_e(bite) > maxDistanceSq) && RinneganJutsuEntities.isSafePosition(victim, candidate)) return candidate;
        return bite;
    }

    @Nullable
    private LivingEntity coilVictimEntity() {
        // The victim is looked up by UUID on every call, and the lookup is server-only.
        if (coilVictim == null || !(field_70170_p instanceof ServerWorld)) return null;
        Entity entity = ((ServerWorld) field_70170_p).func_217461_a(coilVictim);
        return entity instanceof LivingEntity ? (LivingEntity) entity : null;
    }

    /** Still held: the stun persists and this snake has taken less than 15% of its max health since. */
    private boolean coilHolds() {
        LivingEntity victim = coilVictimEntity();
        // The coil holds while the victim lives, still carries this snake's stun, and the snake
        // has lost less than 15% of its max health: under 15 for a max of 100.
        return victim != null && victim.func_70089_S()
                && CombatControlStatusSystem.isFullyStunnedFrom(this, victim, "npc_white_snakes")
                && coilDamageTaken < func_110138_aP() * 0.15;
    }

    private void releaseCoil() {
        LivingEntity victim = coilVictimEntity();
        if (victim != null) {
            // The stun is cleared by this snake's UUID, so stuns from other sources stay in place.
            CombatControlStatusSystem.clearFullStunFrom(func_110124_au(), victim, "npc_white_snakes");
        }
        // The fields are cleared even when the victim cannot be found.
        coilVictim = null;
        coilDamageTaken = 0f;
    }

    /**
     * Surfaces the snake on a ring around the live target, trying a few angles from the current side
     * until ground is found, facing the target.
     */
    private void relocateBesideTarget() {
        LivingEntity victim = target;
        if (victim == null || !(field_70170_p instanceof ServerWorld)) return;
        ServerWorld world = (ServerWorld) field_70170_p;
        // The ring radius is 90% of the reach plus half the victim's width plus 0.5, so the snake
        // surfaces just inside striking range.
        double ring = strikeReach() * 0.9 + victim.func_213311_cf() * 0.5 + 0.5;
        // The angle from the victim to the snake's current spot; the first try keeps the snake on
        // the side it burrowed from.
        double facing = Math.atan2(func_226281_cx_() - victim.func_226281_cx_(), func_226277_ct_() - victim.func_226277_ct_());
        // Tries the same side first, then 50 and 110 degrees to either side, then the far side.
        // When no angle finds ground, the snake stays where it is.
        for (double offsetDegrees : new double[]{0, 50, -50, 110, -110, 180}) {
            double angle = facing + Math.toRadians(offsetDegrees);
            Vector3d spot = NpcSubstitutionReaction.groundAt(world,
                    victim.func_226277_ct_() + Math.cos(angle) * ring, victim.func_226278_cu_(),
                    victim.func_226281_cx_() + Math.sin(angle) * ring);
            if (spot == null) continue;
            float yaw = yawToward(victim.func_226277_ct_() - spot.field_72450_a, victim.func_226281_cx_() - spot.field_72449_c);
            func_70012_b(spot.field_72450_a, spot.field_72448_b, spot.field_72449_c, yaw, 0f);
            // Previous positions and yaw are set equal to the new ones, so clients do not
            // interpolate a sweep from the old spot.
            field_70126_B = field_70177_z;
            field_70142_S = field_70169_q = spot.field_72450_a;
            field_70137_T = field_70167_r = spot.field_72448_b;
            field_70136_U = field_70166_s = spot.field_72449_c;
            // Velocity and the last command are cleared, so no momentum carries over the jump.
            func_213317_d(Vector3d.field_186680_a);
            lastCommand = Vector3d.field_186680_a;
            // The trail restarts at the new spot facing the target.
            spine.reset(spot.field_72450_a, spot.field_72448_b, spot.field_72449_c, yaw, tailLength());
            return;
        }
    }

    private void emergeEffects(@Nullable WhiteSnakeRig.Model model, long now) {
        // The burst fires once per EMERGE, on the first AI step at or after the model's break tick
        // (3 without a model).
        if (state != WhiteSnakeBrain.State.EMERGE || emergeFxDone) return;
        int breakTick = model == null ? 3 : model.emergeBreakTick();
        if (now - stateStart < breakTick) return;
        emergeFxDone = true;
        groundBurst(model, false);
    }

    /** World position of the authored emerge-crack, rotated into the body's frame. */
    private Vector3d holePoint(@Nullable WhiteSnakeRig.Model model) {
        if (model == null) return func_213303_ch();
        // The authored hole offset is scaled and rotated by the body yaw, then placed at the
        // root's height.
        Vector3d local = new Vector3d(model.emergeHoleX, 0.0, model.emergeHoleZ)
                .func_186678_a(scale()).func_178785_b((float) -Math.toRadians(field_70177_z));
        Vector3d world = local.func_178787_e(func_213303_ch());
        return new Vector3d(world.field_72450_a, func_226278_cu_(), world.field_72449_c);
    }

    /** Dust burst and sounds at the hole, with a camera shake when a large snake surfaces. */
    private void groundBurst(@Nullable WhiteSnakeRig.Model model, boolean sinking) {
        if (!(field_70170_p instanceof ServerWorld)) return;
        float scale = scale();
        double yaw = Math.toRadians(field_70177_z);
        // Sinking and surfacing use different burst profiles, and the burst is aimed along the
        // facing. Its visibility follows this snake's privacy.
        GroundBursts.Request request = GroundBursts.Request.at((ServerWorld) field_70170_p, holePoint(model))
                .profile(sinking ? 2 : 1).strength(scale)
                .bias(new Vector3d(-Math.sin(yaw), 0.0, Math.cos(yaw)))
                .privacy(this);
        // Only a surfacing snake of scale 3 or more shakes the camera.
        if (!sinking && scale >= 3.0f) request.shake(18.0, 0.55f, 7);
        request.spawn();
        // The volume grows with the scale and is held between 0.5 and 1.2; sinking plays both
        // sounds at a lower pitch.
        float volume = MathHelper.func_76131_a(0.35f + 0.20f * scale(), 0.5f, 1.2f);
        sound(SoundEvents.field_187581_bW, volume, sinking ? 0.7f : 0.85f);
        sound(SoundEvents.field_187835_fT, volume * 0.8f, sinking ? 0.55f : 0.65f);
    }

    // ----- damage / death -------------------------------------------------------------------------------

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // Clients, removed, dismissed and dying snakes take no damage.
        if (field_70170_p.field_72995_K || field_70128_L || dismissed || isDying()) return false;
        // This source alone bypasses every rule below, including the vulnerability window.
        if (source == DamageSource.field_76380_i) return super.func_70097_a(source, amount);
        if (!WhiteSnakeBrain.vulnerable(anim, field_70170_p.func_82737_E())) return false;
        // The listed built-in sources are refused outright.
        if (source == DamageSource.field_76368_d || source == DamageSource.field_191291_g
                || source == DamageSource.field_76379_h || source == DamageSource.field_76369_e) {
            return false;
        }
        Entity attacker = source.func_76346_g();
        Entity direct = source.func_76364_f();
        // Snakes never harm each other, and a snake cannot harm itself.
        if (attacker == this || attacker instanceof WhiteSnakeEntity || direct instanceof WhiteSnakeEntity) return false;
        // The caster never harms its own snake.
        if (attacker != null && isOwnedBy(attacker)) return false;
        if (field_70170_p instanceof ServerWorld) {
            Entity responsible = attacker != null ? attacker : direct;
            // The player responsible, resolved through party relations, must be able to see this
            // snake under the privacy rules; hits from hidden players are refused.
            ServerPlayerEntity player = responsible == null ? null
                    : ShinobiPartyRelations.resolveResponsiblePlayer(responsible, (ServerWorld) field_70170_p);
            if (player != null && !NpcEncounterPrivacy.canTrack(player, this)) return false;
        }
        float before = func_110143_aJ();
        boolean accepted = super.func_70097_a(source, amount);
        if (accepted && state == WhiteSnakeBrain.State.COIL) {
            // While coiling, the actual health lost is added up, so absorbed or reduced hits count
            // only what they took. A drop from 80 to 72 adds 8.
            coilDamageTaken += Math.max(0f, before - func_110143_aJ());
        }
        return accepted;
    }

    /**
     * Replaces vanilla death handling: after the Forge death event, the snake enters its dying state
     * and is removed once the death clip has played.
     */
    @Override
    public void func_70645_a(DamageSource cause) {
        if (field_70170_p.field_72995_K || field_70128_L || state == WhiteSnakeBrain.State.DYING) return;
        // A cancelled Forge death event leaves the snake alive.
        if (ForgeHooks.onLivingDeath(this, cause)) return;
        this.field_70729_aU = true;
        this.func_110142_aN().func_94549_h();
        // Vanilla death handling is skipped; the snake instead starts its death clip.
        enterDying();
    }

    private void enterDying() {
        if (state == WhiteSnakeBrain.State.DYING) return;
        // The victim is released and the target dropped before the clip starts, so nothing stays
        // held during the death.
        releaseCoil();
        target = null;
        enter(WhiteSnakeBrain.State.DYING, field_70170_p.func_82737_E());
        // The parts are refreshed at once for the death clip instead of waiting for the next tick.
        updateParts();
    }

    /** Runs while dead: plays out the death clip, then poofs and removes the snake. */
    @Override
    protected void func_70609_aI() {
        if (field_70170_p.field_72995_K) return;
        // Also catches death paths that skipped func_70645_a.
        if (state != WhiteSnakeBrain.State.DYING) enterDying();
        integrate(Vector3d.field_186680_a);
        long elapsed = field_70170_p.func_82737_E() - stateStart;
        // Removal waits for the whole death clip plus 4 ticks.
        if (elapsed >= WhiteSnakeRig.clipTicks(WhiteSnakeRig.model(), "death") + 4) {
            poof();
            func_70106_y();
        }
    }

    /** Removes the snake with a poof, releasing any coiled victim first. */
    public void dismiss() {
        // Runs once; later calls, or calls after removal, do nothing.
        if (dismissed || field_70128_L) return;
        dismissed = true;
        releaseCoil();
        poof();
        func_70106_y();
    }

    private void poof() {
        if (!(field_70170_p instanceof ServerWorld)) return;
        double yaw = Math.toRadians(field_70177_z);
        burst(56, func_213303_ch(), new Vector3d(-Math.sin(yaw), 0.0, Math.cos(yaw)), scale(), 0);
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("iceeramen", "animal_summon_poof"));
        if (sound != null) {
            sound(sound, MathHelper.func_76131_a(0.6f + 0.35f * scale(), 0.8f, 2.0f), 1f);
        }
    }

    /**
     * One random seed is shared by every receiver, so all players within 96 blocks who can see the
     * snake get an identical burst.
     */
    private void burst(int effect, Vector3d position, Vector3d direction, float scale, int family) {
        if (!(field_70170_p instanceof ServerWorld)) return;
        int randomSeed = field_70146_Z.nextInt();
        double range = 96.0;
        for (ServerPlayerEntity player : ((ServerWorld) field_70170_p).func_217490_a(p ->
                p.func_195048_a(position) <= range * range && NpcEncounterPrivacy.canTrack(p, this))) {
            JutsuVisualBurstNetwork.sendTo(player, effect, position, direction, scale, family, randomSeed);
        }
    }

    private void sound(SoundEvent event, float volume, float pitch) {
        if (!(field_70170_p instanceof ServerWorld) || event == null) return;
        // The hearing range grows with the volume but never drops below 16 blocks: a volume of 1.2
        // gives 19.2.
        double range = Math.max(16.0, 16.0 * volume);
        for (ServerPlayerEntity player : ((ServerWorld) field_70170_p).func_217490_a(p ->
                p.func_70068_e(this) <= range * range && NpcEncounterPrivacy.canTrack(p, this))) {
            // Sounds go as packets only to players who may see this snake, so hidden encounters
            // stay silent for others.
            player.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
                    event, SoundCategory.HOSTILE, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                    volume, pitch));
        }
    }

    @Override
    protected SoundEvent func_184601_bQ(DamageSource source) {
        // Returns no vanilla hurt sound.
        return null;
    }

    @Override
    protected SoundEvent func_184615_bR() {
        // Returns no vanilla death sound.
        return null;
    }

    @Override
    protected boolean func_146066_aG() {
        return false;
    }

    // ----- sizing / collision ---------------------------------------------------------------------------

    @Override
    public EntitySize func_213305_a(Pose pose) {
        // The data manager can be null while the superclass constructor asks for a size, so the
        // default scale of 1.5 is used then.
        float scale = field_70180_af == null ? 1.5f : scale();
        return EntitySize.func_220314_b(WhiteSnakeRules.colliderWidth(scale), WhiteSnakeRules.colliderHeight(scale));
    }

    @Override
    protected float func_213348_b(Pose pose, EntitySize size) {
        // Eye height sits at the head, not at the collider midpoint.
        WhiteSnakeRig.Model model = WhiteSnakeRig.model();
        float scale = field_70180_af == null ? 1.5f : scale();
        // Eye height is 85% of the scaled model head height, or 90% of the collider height without
        // a model.
        return model == null ? size.field_220316_b * 0.9f : (float) (model.headHeight * scale * 0.85);
    }

    @Override
    public AxisAlignedBB func_184177_bl() {
        AxisAlignedBB box = func_174813_aQ();
        // Union of the rest bounds and the placed parts, plus a fixed pad.
        WhiteSnakeRig.Model model = WhiteSnakeRig.model();
        // The render box covers the collider, the model's rest bounds in world space and every
        // placed part, padded by 0.5.
        if (model != null) box = box.func_111270_a(model.worldRestBounds(func_213303_ch(), field_70177_z, scale()));
        for (WhiteSnakePart part : parts) {
            if (part != null && part.positionedForRender()) box = box.func_111270_a(part.func_174813_aQ());
        }
        return box.func_186662_g(0.5);
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public boolean func_70112_a(double distance) {
        // The render distance scales with the largest render box side, at least 2: a 4 block body
        // renders out to 256 blocks times the distance factor.
        double size = Math.max(2.0, func_184177_bl().func_72320_b());
        double range = size * 64.0 * Entity.func_184183_bd();
        return distance < range * range;
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    @Override
    public void func_145769_d(int id) {
        super.func_145769_d(id);
        // The parts array is still null if this runs before the field initializer.
        if (parts == null) return;
        for (int i = 0; i < parts.length; i++) {
            // The parts take the ids directly after the root, so a client that receives the root's
            // id numbers its parts the same way the server does.
            if (parts[i] != null) parts[i].func_145769_d(id + i + 1);
        }
    }

    @Override
    public Iterable<ItemStack> func_184193_aE() {
        return Collections.emptyList();
    }

    @Override
    public ItemStack func_184582_a(EquipmentSlotType slot) {
        return ItemStack.field_190927_a;
    }

    @Override
    public void func_184201_a(EquipmentSlotType slot, ItemStack stack) {
    }

    @Override
    public HandSide func_184591_cq() {
        return HandSide.RIGHT;
    }

    @Override
    public boolean func_184198_c(CompoundNBT tag) {
        return false;
    }

    @Override
    public IPacket<?> func_213297_N() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        // The spawn payload carries the animation, the scale, the caster id and the trail relative
        // to the root, so a client that starts tracking mid-fight builds the same body shape.
        new WhiteSnakeAnim.SpawnPayload(anim, scale(), field_70180_af.func_187225_a(CASTER),
                spine.exportRelative(func_226277_ct_(), func_226278_cu_(), func_226281_cx_())).write(buffer);
    }

    @Override
    public void readSpawnData(PacketBuffer buffer) {
        WhiteSnakeAnim.SpawnPayload payload = WhiteSnakeAnim.SpawnPayload.read(buffer);
        // Any bytes left over after the payload reject the spawn data.
        StrictPacketValidator.requireNoTrailingBytes(buffer, "White snake spawn data");
        field_70180_af.func_187227_b(SCALE, payload.scale);
        // Sized before the trail is imported, so the spine keep length matches the payload's
        // scale.
        applyScale();
        field_70180_af.func_187227_b(CASTER, payload.casterEntityId);
        anim = payload.anim;
        // The animation is set directly, without a blend, because the new client has no earlier
        // pose to blend from.
        blendFrom = null;
        field_70180_af.func_187227_b(ANIM, payload.anim.toNbt());
        spine.importRelative(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), payload.trail, field_70177_z);
        updateParts();
    }

    // ----- the body parts -------------------------------------------------------------------------------

    /**
     * One hit box of the body, placed by the parent and collidable only while the parent is
     * vulnerable. Damage is forwarded to the parent, which owns the health, every damage rule and the
     * death.
     */
    static final class WhiteSnakePart extends SummonPartEntity<WhiteSnakeEntity> {
        WhiteSnakePart(WhiteSnakeEntity parent) {
            super(parent);
        }

        void place(@Nullable AxisAlignedBB box) {
            // A null box deactivates the part; any other box becomes its bounds.
            if (box == null) deactivate();
            else bounds(box);
        }

        boolean positionedForRender() {
            return positioned();
        }

        @Override
        protected void func_70088_a() {
        }

        @Override
        protected void func_70037_a(CompoundNBT tag) {
        }

        @Override
        protected void func_213281_b(CompoundNBT tag) {
        }

        @Override
        public boolean func_70067_L() {
            // A part collides only while it is placed and the parent is vulnerable, so deactivated
            // parts cannot be hit.
            return positioned() && getParent().isVulnerable();
        }

        @Override
        public boolean func_70104_M() {
            return false;
        }

        @Override
        public void func_70108_f(Entity entity) {
        }

        @Override
        public boolean func_70028_i(Entity entity) {
            // The parent and the part count as the same entity.
            return entity == this || entity == getParent();
        }

        @Override
        public boolean func_70097_a(DamageSource source, float amount) {
            // Damage reaches the parent only through a collidable part, and the parent's
            // func_70097_a then applies every rule.
            return func_70067_L() && getParent().func_70097_a(source, amount);
        }
    }
}
