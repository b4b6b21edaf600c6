/*
 * Runs a multipart raid boss as a server-side state machine (intro, approach, windup, active,
 * recovery, phase transition, resetting, death). It publishes its state to clients through one
 * synced compound tag, from which clients pose the rig, draw telegraphs and time bomb charges
 * against a presentation clock anchored to stamped server ticks. Every five ticks the server
 * rescans eligible players in the arena, and threat from the damage they deal steers target
 * choice. A weighted draw over the phase's attacks starts each windup. Active attacks sweep
 * animated contact boxes or area shapes for damage, recovery then sets cooldowns, and part
 * entities follow the sampled pose each tick.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.jutsu.AnimalModelGeometry;
import net.mcreator.iceeramen.systems.jutsu.AnimalPose;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastLocomotion;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastRig;
import net.mcreator.iceeramen.systems.jutsu.JutsuAreaIntersection;
import net.mcreator.iceeramen.systems.jutsu.JutsuCameraShake;
import net.mcreator.iceeramen.systems.jutsu.JutsuEffectContext;
import net.mcreator.iceeramen.systems.jutsu.JutsuRadialCombat;
import net.mcreator.iceeramen.systems.jutsu.MultipartCombatTargets;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.pathfinding.Path;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.registry.Registry;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.BossInfo;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/** Server-authoritative Full Tailed Beast raid boss. */
public class TailedBeastRaidEntity extends MonsterEntity {
    /**
     * Synced raid state: phase, epoch, maximum health, state, action, action start tick, attack
     * origin, point and direction, bomb shot and release counters, rush length in ticks, combo
     * blend and recovery native ticks, the roar tail flag and the stamped server tick. Server code
     * normally copies the current tag, edits the copy and sets it back, so a changed reference
     * marks new state and the pose cache and stampServerClock can detect change by identity.
     */
    private static final DataParameter<CompoundNBT> RAID = EntityDataManager.func_187226_a(
        TailedBeastRaidEntity.class, DataSerializers.field_192734_n);
    /**
     * Longest gap between server-tick stamps. stampServerClock also restamps early whenever the
     * tag reference changes or restampClock is set, so a quiet raid still refreshes the client
     * clock once a second.
     */
    static final int CLOCK_STAMP_TICKS = 20;
    /**
     * Tag reference written by the last stamp; any other state write replaces the reference and
     * forces a restamp on the next tick.
     */
    private CompoundNBT stampedState;
    private long stampedAt;
    /**
     * Set when a player starts tracking, so the next tick restamps whatever the age of the last
     * stamp.
     */
    private boolean restampClock;
    /**
     * Ticks a full-length rush lasts. Movement per active tick is rushLength / RUSH_TICKS, and
     * shortened rushes get proportionally fewer ticks at the same speed.
     */
    private static final int RUSH_TICKS = 30;
    /**
     * Played by transitionPhase straight through roar(), so the vocal gap checks in beastRoar do
     * not hold it back.
     */
    private static final ResourceLocation PHASE_ROAR = new ResourceLocation("iceeramen",
        "tailed_beast_raid_phase_roar");
    /**
     * Used when the profile's roar sound id is not registered: variant 2 takes the second entry,
     * any other variant the first.
     */
    private static final ResourceLocation[] FALLBACK_ROARS = {
        new ResourceLocation("iceeramen", "tailed_beast_raid_roar_1"),
        new ResourceLocation("iceeramen", "tailed_beast_raid_roar_2"),
    };
    private static final float ROAR_VOLUME = 6.25f;
    /**
     * Ambient roar spacing: the first is scheduled 120 to 359 ticks out, and later ones 240 to 479
     * ticks after the last ambient roar that played.
     */
    private static final int AMBIENT_ROAR_MIN_TICKS = 240;
    private static final int AMBIENT_ROAR_MAX_TICKS = 480;
    /**
     * Non-priority roars stay silent for 160 ticks after a phase roar and for 100 ticks after any
     * roar voiced through beastRoar.
     */
    private static final int PHASE_ROAR_QUIET_TICKS = 160;
    private static final int VOCAL_GAP_TICKS = 100;
    /**
     * Applies only to shortened attempts in beginAttackAt. The full profile length is tried
     * whatever its size, and shrinking stops once a fraction falls below this.
     */
    private static final double MINIMUM_RUSH_LENGTH = 15;
    /**
     * Subtracted from vertical velocity by both movement paths, with 0.98 drag applied to the
     * result while airborne.
     */
    private static final double GRAVITY = 0.08;
    /**
     * Step-up height installed in the constructor and used by rootCanStep when a flat move
     * collides. CONTACT_STEP_HEIGHT is the separate tolerance supportedPlane uses when looking for
     * the floor under contact boxes.
     */
    private static final float RAID_STEP_HEIGHT = 2.05f;
    private static final float CONTACT_STEP_HEIGHT = 1.25f;
    /**
     * One part entity per rig part, created once in the constructor. updateAnatomy throws if the
     * pose ever yields more part boxes than this array holds.
     */
    private final TailedBeastRaidPartEntity[] parts;
    private TailedBeastRaidProfile raidProfile;
    /**
     * Maximum health and damage factor captured in the constructor and validated on load. The
     * max-health attribute override and outgoingDamage read these instead of recomputing from the
     * current config.
     */
    private double lockedMaximum;
    private double lockedDamageFactor = 1;
    /**
     * Union of the world-space part boxes from the last updateAnatomy, null until then. It sizes
     * func_184177_bl and places roar sounds.
     */
    private AxisAlignedBB anatomyBounds;
    /**
     * Rush reach box in local model space over the run clip and every rush commit blend. It is
     * computed on first use and not reset anywhere in this class.
     */
    private AxisAlignedBB cachedRushEnvelope;
    /**
     * Contact sample cache keyed by profile and by the ground plane relative to the root; a change
     * in either rebuilds the whole map.
     */
    private TailedBeastRaidProfile cachedContactProfile;
    private java.util.Map<TailedBeastRaidAttack, List<AxisAlignedBB>> cachedContactSamples;
    private double cachedContactGroundPlane = Double.NaN;
    /**
     * Pose memo for sample(); every key below must match for the cached pose to be reused.
     */
    private AnimalPose.Sample cachedPose;
    private CompoundNBT cachedPoseState;
    private TailedBeastRaidProfile cachedPoseProfile;
    private long cachedPoseTick;
    private long cachedPoseClockGeneration;
    private int cachedPosePartial;
    private int cachedPoseEntityAge;
    private boolean cachedPoseMoving;
    /**
     * Boss bar whose player set updateBossBar reconciles with participants.
     */
    private final ServerBossInfo bossBar = new ServerBossInfo(new StringTextComponent("Full Tailed Beast"),
        BossInfo.Color.YELLOW, BossInfo.Overlay.PROGRESS);
    /**
     * Per-player threat, last-seen tick and last-targeted tick. Threat decays each scan, and
     * records unseen for 1200 ticks are purged.
     */
    private final Map<UUID, Pressure> pressure = new HashMap<>();
    /**
     * Keeps per-credited-entity hit timers and per-stamp claims for the damage override.
     */
    private final TailedBeastRaidDamageLedger damageLedger = new TailedBeastRaidDamageLedger();
    /**
     * Keys "uuid:pulse" of victims already hit by the current action; cleared whenever an action
     * starts.
     */
    private final Set<String> offensiveHits = new HashSet<>();
    /**
     * Damage source instance used for each hit key, so a later pulse can recognise that the
     * recipient's last hurt came from this action.
     */
    private final Map<String, DamageSource> nativePulseSources = new HashMap<>();
    /**
     * Eligible players in the arena, rebuilt every 5 ticks by scanParticipants.
     */
    private final List<LivingEntity> participants = new ArrayList<>();
    /**
     * Aim point per bomb index, and the UUIDs already aimed at this action so bomb scoring can
     * spread shots.
     */
    private final List<Vector3d> bombMarks = new ArrayList<>();
    private final List<UUID> bombTargets = new ArrayList<>();
    /**
     * Earliest world tick each attack may start again; saved with the entity.
     */
    private final EnumMap<TailedBeastRaidAttack, Long> cooldowns = new EnumMap<>(TailedBeastRaidAttack.class);
    /**
     * Families of the last four finished attacks, used by choiceWeight to vary the mix.
     */
    private final Deque<String> recentFamilies = new ArrayDeque<>();
    /**
     * Attacks performed in the current combo sequence; finishRecovery puts all of them on
     * cooldown.
     */
    private final List<TailedBeastRaidAttack> sequenceAttacks = new ArrayList<>();
    /**
     * Short lockouts set when an attack fails to start or a rush or leap is blocked early; ready()
     * checks them together with cooldowns.
     */
    private final EnumMap<TailedBeastRaidAttack, Long> backoff = new EnumMap<>(TailedBeastRaidAttack.class);
    /**
     * Gap-closer count carried across sequences by TailedBeastRaidRules. Reaching 2 keeps gap
     * closers out of chooseAttack for 80 ticks.
     */
    private int gapCloserStreak;
    private long gapCloserLockUntil;
    /**
     * Tick the target was last re-evaluated; approachAndChoose forces a re-pick every 100 ticks
     * when more than one player is present.
     */
    private long approachSince;
    /**
     * Tick since which an attempted walk has not carried the root more than 1.5 blocks from
     * progressAnchor; 60 ticks of that triggers escape().
     */
    private long progressSince;
    private long nextAmbientRoarAt;
    /**
     * Start far in the past so the first non-priority roar is not held back. Halving keeps now
     * minus the value inside the long range.
     */
    private long lastPhaseRoarAt = Long.MIN_VALUE / 2;
    private long lastVocalAt = Long.MIN_VALUE / 2;
    private int lastRoarVariant;
    private boolean introVoiced;
    private final Random voice = new Random();
    private Vector3d progressAnchor;
    private Vector3d wanderPoint;
    /**
     * Target UUID; target() resolves it only among current participants that are still combatants.
     */
    private UUID targetId;
    private UUID rootSource;
    private String rootSourceKey = "";
    private long targetSince;
    /**
     * Next tick a participant scan is due; scans run every 5 ticks.
     */
    private long nextScan;
    /**
     * Next tick a pursuit path may be recomputed (every 20 ticks) and, while idle, a new wander
     * point chosen (at most every 80 ticks); both uses share this field.
     */
    private long nextPath;
    /**
     * Tick the arena was first seen empty, or -1 while participants are present.
     */
    private long emptySince = -1;
    /**
     * Tick the current root ends. raidRooted compares it with world time, so 0 reads as unrooted.
     */
    private long rootUntil;
    /**
     * Earliest tick another root may be accepted, set 200 ticks after each accepted root.
     */
    private long nextRoot;
    /**
     * World tick when RECOVERY ends. recoveryTurnAt is the earlier tick from which the beast may
     * turn toward its target, once the follow-through animation has settled.
     */
    private long recoveryEnd;
    private long recoveryTurnAt;
    /**
     * Incremented for each started action and mixed into the camera-shake seed.
     */
    private long actionSerial;
    private long lastAttackTime;
    /**
     * Earliest tick approachAndChoose may draw an attack. It is set by the approach downtime and
     * pushed 4 ticks out after each failed draw.
     */
    private long nextAttackAt;
    /**
     * While world time is below this, steer() tries detourOffset first.
     */
    private long detourUntil;
    /**
     * Zero for direct hits; holds a part's route while attackPart is forwarding that part's
     * damage.
     */
    private int damageRoute;
    /**
     * Bombs released in the current action. Unlike the synced shot, it may reach the shot count.
     */
    private int shot;
    /**
     * Follow-ups already chained in this sequence, and how many are allowed. Setting comboBudget
     * to comboStep ends the sequence after the current attack.
     */
    private int comboStep;
    private int comboBudget;
    /**
     * Actions finished against the current target, passed to the target rules and reset on each
     * target change.
     */
    private int targetActions;
    /**
     * Longest authored recovery among the sequence's attacks, used once the sequence ends.
     */
    private int sequenceRecovery;
    private double detourOffset;
    /**
     * Set when a living raid is loaded from save. The next server tick cancels owned bombs, bumps
     * the epoch and enters an 80-tick recovery.
     */
    private boolean reloaded;
    /**
     * Lets the abandoned-arena reset run only once per empty spell.
     */
    private boolean emptyReset;
    /**
     * Set by moveSubsteps. When set, applyRootGravity skips its own fall so gravity is not applied
     * twice in one tick.
     */
    private boolean movedThisTick;
    private Path pursuitPath;
    private TailedBeastRaidAttack lastAttack = TailedBeastRaidAttack.NONE;
    /**
     * Position history sampled after each inherited tick. Its moving flag picks walk or idle
     * during APPROACH and keys the pose cache.
     */
    private final FullTailedBeastLocomotion.Motion motionSample = new FullTailedBeastLocomotion.Motion();

    /**
     * Builds the raid with the profile registered for its entity type.
     */
    public TailedBeastRaidEntity(EntityType<? extends TailedBeastRaidEntity> type, World world) {
        this(type, world, TailedBeastRaidRegistry.profile(type));
    }

    /**
     * Client-side construction from a spawn packet; the packet's numeric type id is mapped back
     * through the entity-type registry.
     */
    public TailedBeastRaidEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        this(packetType(packet), world);
    }

    private static EntityType<? extends TailedBeastRaidEntity> packetType(FMLPlayMessages.SpawnEntity packet) {
        EntityType<?> type = Registry.field_212629_r.func_148745_a(packet.getTypeId());
        TailedBeastRaidRegistry.profile(type);
        @SuppressWarnings("unchecked")
        EntityType<? extends TailedBeastRaidEntity> typed = (EntityType<? extends TailedBeastRaidEntity>) type;
        return typed;
    }

    /**
     * Parts are created before func_145769_d is called, so the override can give them ids. The
     * synced tag starts in INTRO with LONG_ROAR and the action clock at the current world time,
     * and health starts at the locked maximum.
     */
    public TailedBeastRaidEntity(
        EntityType<? extends TailedBeastRaidEntity> type,
        World world,
        TailedBeastRaidProfile profile
    ) {
        super(type, world);
        this.raidProfile = Objects.requireNonNull(profile, "raid profile");
        this.parts = new TailedBeastRaidPartEntity[profile.rig().parts().size()];
        this.lockedMaximum = profile.maximumHealth();
        this.lockedDamageFactor = TailedBeastRaidConfig.damageMultiplier() * profile.strengthMultiplier();
        this.func_94061_f(true);
        this.func_110163_bv();
        this.field_70138_W = RAID_STEP_HEIGHT;
        this.field_70728_aV = 0;
        for (int index = 0; index < this.parts.length; ++index) {
            this.parts[index] = new TailedBeastRaidPartEntity(this, index + 1);
        }
        // Reserves one id for the body and one per part from the shared counter in a single
        // getAndAdd. With 6 parts and the counter at 100, the counter becomes 107, the body gets
        // 101 and the override gives the parts 102 to 107.
        this.func_145769_d(field_213331_b.getAndAdd(this.parts.length + 1) + 1);
        CompoundNBT data = new CompoundNBT();
        data.func_74768_a("phase", 1);
        data.func_74768_a("epoch", 1);
        data.func_74780_a("maximum", this.lockedMaximum);
        data.func_74772_a("start", world.func_82737_E());
        data.func_74778_a("state", TailedBeastRaidState.INTRO.name());
        data.func_74778_a("action", TailedBeastRaidAttack.LONG_ROAR.name());
        this.field_70180_af.func_187227_b(RAID, data);
        this.func_70606_j((float) this.lockedMaximum);
        world.increaseMaxEntityRadius(64);
    }

    /**
     * Registers RAID with an empty tag. This runs during inherited construction, before
     * raidProfile and parts are assigned, which is why several overrides below tolerate null
     * fields.
     */
    @Override
    protected void func_70088_a() {
        super.func_70088_a();
        this.field_70180_af.func_187214_a(RAID, new CompoundNBT());
    }

    /**
     * No goals are registered; all movement comes from tickRaid.
     */
    @Override
    protected void func_184651_r() {
        // Ground movement and body collisions are authored by the raid locomotion.
    }

    /**
     * When called before the constructor has stored the profile, falls back to the registry entry
     * for the type, then to ShukakuRaidProfile.
     */
    public TailedBeastRaidProfile raidProfile() {
        if (this.raidProfile != null) return this.raidProfile;
        TailedBeastRaidRegistry.Entry entry = TailedBeastRaidRegistry.entry(this.func_200600_R());
        return entry == null ? ShukakuRaidProfile.INSTANCE : entry.profile;
    }

    public FullTailedBeastRig profile() {
        return this.raidProfile().rig();
    }

    /**
     * Max health comes from the synced tag on the client and from lockedMaximum on the server,
     * each falling back to the other and then to the inherited value. For field_233821_d_ the
     * result is floored at 70% of the base value, so a 0.3 base with a modified value of 0.1
     * yields 0.21. The profile's movementSpeed stands in for the base when the attribute instance
     * is missing.
     */
    @Override
    public double func_233637_b_(Attribute attribute) {
        if (attribute == Attributes.field_233818_a_) {
            double synced = this.field_70180_af != null
                && this.field_70180_af.func_187225_a(RAID).func_150297_b("maximum", 99)
                ? this.field_70180_af.func_187225_a(RAID).func_74769_h("maximum")
                : 0;
            return this.field_70170_p != null && this.field_70170_p.field_72995_K ? synced > 0 ? synced
                : this.lockedMaximum > 0 ? this.lockedMaximum : super.func_233637_b_(attribute) :
                this.lockedMaximum > 0 ? this.lockedMaximum : synced > 0 ? synced :
                    super.func_233637_b_(attribute);
        }
        double value = super.func_233637_b_(attribute);
        if (attribute != Attributes.field_233821_d_) return value;
        ModifiableAttributeInstance locomotion = this.func_110148_a(attribute);
        double baseline = locomotion == null ? this.raidProfile().movementSpeed() : locomotion.func_111125_b();
        return Math.max(baseline * 0.7, value);
    }

    /**
     * A missing or zero phase reads as 1.
     */
    public int phase() {
        return Math.max(1, this.field_70180_af.func_187225_a(RAID).func_74762_e("phase"));
    }

    public int encounterEpoch() {
        return this.field_70180_af.func_187225_a(RAID).func_74762_e("epoch");
    }

    public TailedBeastRaidAttack action() {
        return enumValue(TailedBeastRaidAttack.class,
            this.field_70180_af.func_187225_a(RAID).func_74779_i("action"),
            TailedBeastRaidAttack.NONE);
    }

    public TailedBeastRaidState state() {
        return enumValue(TailedBeastRaidState.class,
            this.field_70180_af.func_187225_a(RAID).func_74779_i("state"),
            TailedBeastRaidState.INTRO);
    }

    /**
     * Whole ticks since the synced start, clamped to between 0 and Integer.MAX_VALUE.
     */
    public int actionAge() {
        return (int) Math.min(Integer.MAX_VALUE,
            Math.max(0L, this.field_70170_p.func_82737_E()
                - this.field_70180_af.func_187225_a(RAID).func_74763_f("start")));
    }

    /**
     * Clients measure from the presentation clock, which can fall between ticks, so the result is
     * fractional. The server adds the clamped partial to the whole-tick age.
     */
    public double actionAge(float partial) {
        return this.field_70170_p.field_72995_K
            ? MathHelper.func_151237_a(TailedBeastRaidPresentationClock.time(
                    this.field_70170_p, partial)
                - this.field_70180_af.func_187225_a(RAID).func_74763_f("start"), 0, 2147483647D)
            : this.actionAge() + MathHelper.func_76131_a(partial, 0, 1);
    }

    /**
     * Interpolates along the shorter arc: previous 170, current -170 and partial 0.5 give a
     * wrapped delta of 20 and a result of 180.
     */
    public float bodyYaw(float partial) {
        return this.field_70126_B
            + MathHelper.func_76142_g(this.field_70177_z - this.field_70126_B)
            * MathHelper.func_76131_a(partial, 0, 1);
    }

    public boolean raidAlive() {
        return this.func_70089_S() && !this.field_70128_L
            && this.state() != TailedBeastRaidState.DEATH;
    }

    public boolean isEnraged() {
        return this.raidProfile().enraged(this.phase());
    }

    public double bombRadius() {
        return TailedBeastRaidBombRules.ORB_RADIUS;
    }

    public double blastRadius() {
        return this.raidProfile().blastRadius();
    }

    public Vector3d actionOrigin() {
        return vector(this.field_70180_af.func_187225_a(RAID), "origin", this.func_213303_ch());
    }

    public Vector3d telegraphPoint() {
        return vector(this.field_70180_af.func_187225_a(RAID), "point", this.func_213303_ch());
    }

    public Vector3d actionDirection() {
        return vector(this.field_70180_af.func_187225_a(RAID), "direction", new Vector3d(0, 0, 1));
    }

    public int barrageShot() {
        return this.field_70180_af.func_187225_a(RAID).func_74762_e("shot");
    }

    /**
     * Radius for area telegraphs: blast radius for bombs, 21 for a final-phase body slam (the
     * outer edge of its third shockwave shell), slam radius for leaps and other slams, roar radius
     * for the quick roar, and the rush lane half-width for rushes.
     */
    public double telegraphRadius() {
        if (this.action().bomb()) return this.blastRadius();
        if (this.action() == TailedBeastRaidAttack.LEAP
            || this.action() == TailedBeastRaidAttack.BODY_SLAM)
            return this.action() == TailedBeastRaidAttack.BODY_SLAM
                && this.phase() == this.raidProfile().phaseCount() ? 21 : this.raidProfile().slamRadius();
        if (this.action() == TailedBeastRaidAttack.QUICK_ROAR) return this.raidProfile().roarRadius();
        return this.action().rush()
            ? Math.max(2, Math.max(Math.abs(this.rushEnvelope().field_72340_a),
                Math.abs(this.rushEnvelope().field_72336_d)))
            : 0;
    }

    public double telegraphLength() {
        return this.action().rush() ? this.actionOrigin().func_72438_d(this.telegraphPoint()) : 0;
    }

    /**
     * Unions body bounds over 11 evenly spaced run-clip samples and, for each rush attack, 33
     * samples across its commit blend, then pads the result by 0.3. X spans the lane width and Z
     * the reach behind and ahead of the root; telegraph lanes and rush hit counting both use it.
     */
    private AxisAlignedBB rushEnvelope() {
        if (this.cachedRushEnvelope != null) return this.cachedRushEnvelope;
        AxisAlignedBB envelope = null;
        for (int step = 0; step <= 10; ++step) {
            AxisAlignedBB box = this.profile().bodyBounds(this.profile().sample(
                this.raidProfile().runClip(),
                this.profile().duration(this.raidProfile().runClip()) * step / 10.));
            envelope = envelope == null ? box : envelope.func_111270_a(box);
        }
        for (TailedBeastRaidAttack attack : TailedBeastRaidAttack.values()) {
            if (!attack.rush()) continue;
            for (int step = 0; step <= 32; ++step) {
                double age = this.raidProfile().warningTicks(attack)
                    + this.raidProfile().commitBlendTicks(attack) * step / 32.;
                envelope = envelope.func_111270_a(this.profile().bodyBounds(
                    this.sampleCommittedRush(attack, age)));
            }
        }
        return this.cachedRushEnvelope = envelope.func_186662_g(0.3);
    }

    /**
     * Starts the lane behind the origin by the envelope's rear reach. A positive minimum Z is
     * ignored, so the lane never starts ahead of the origin.
     */
    public Vector3d telegraphLaneStart() {
        return this.actionOrigin().func_178787_e(this.actionDirection().func_186678_a(
            Math.min(0, this.rushEnvelope().field_72339_c)));
    }

    public Vector3d telegraphLaneEnd() {
        return this.telegraphPoint().func_178787_e(this.actionDirection().func_186678_a(
            Math.max(0, this.rushEnvelope().field_72334_f)));
    }

    /**
     * For each contact window, samples the attack's bone boxes at 9 evenly spaced ages, unions
     * them per bone, and places them at the action origin with the committed facing, padded by
     * 0.3. Contact ages are in the rig attack's own tick scale and are converted to native
     * seconds: start 10 in a 40-tick profile with a 60-tick native duration gives 15 ticks, or
     * 0.75 s. Attacks without a contact profile yield an empty list.
     */
    public List<AxisAlignedBB> telegraphBounds() {
        List<AxisAlignedBB> result = new ArrayList<>();
        int variant = this.raidProfile().contactProfile(this.action());
        if (variant < 0) return result;
        this.profile();
        FullTailedBeastRig.AttackProfile attack = this.raidContact(this.action());
        // Yaw in degrees from the committed direction: (0,0,1) gives 0 and (1,0,0) gives -90.
        float facing = (float) Math.toDegrees(Math.atan2(
            -this.actionDirection().field_72450_a, this.actionDirection().field_72449_c));
        int duration = this.raidProfile().nativeDurationTicks(this.action());
        for (int contact = 0; contact < attack.contactCount(); ++contact) {
            Map<String, AxisAlignedBB> warnings = new LinkedHashMap<>();
            for (int step = 0; step <= 8; ++step) {
                double age = attack.contactStart(contact)
                    + (attack.contactEnd(contact) - attack.contactStart(contact)) * step / 8.;
                for (java.util.Map.Entry<String, AxisAlignedBB> bone : this.raidProfile()
                    .contactBoneBounds(this.action(), contact,
                        age * duration / attack.durationTicks / 20).entrySet()) {
                    AxisAlignedBB box = AnimalModelGeometry.toWorld(
                        bone.getValue(), this.actionOrigin(), 1, facing, 0, 0).func_186662_g(0.3);
                    AxisAlignedBB previous = warnings.get(bone.getKey());
                    warnings.put(bone.getKey(), previous == null ? box : previous.func_111270_a(box));
                }
            }
            result.addAll(warnings.values());
        }
        return result;
    }

    /**
     * Fraction of an 80-unit charge; the -1 from bombChargeAge clamps to 0.
     */
    public float bombChargeProgress(float partial) {
        return (float) Math.max(0.0, this.bombChargeAge(partial) / 80);
    }

    /**
     * Returns -1 outside a live bomb windup or active state, after every shot of this action is
     * released, or before the current orb starts charging. Otherwise returns the charge age scaled
     * by bombChargeRate and capped at 80.
     */
    public double bombChargeAge(float partial) {
        if (!this.raidAlive() || !this.action().bomb()
            || this.state() != TailedBeastRaidState.WINDUP
            && this.state() != TailedBeastRaidState.ACTIVE) return -1;
        int index = this.barrageShot();
        int count = this.action() == TailedBeastRaidAttack.BARRAGE
            ? this.raidProfile().barrageShots(this.phase()) : 1;
        if (this.field_70180_af.func_187225_a(RAID).func_74762_e("released") >= count) return -1;
        // The first orb charges from the start of the action; later ones shortly before their release.
        double start = index == 0 ? 0
            : TailedBeastRaidRules.releaseTick(index) - 40 + 8;
        // A later orb starts 32 ticks before its release and, at 2.5 per tick, reaches the cap of
        // 80 exactly at release.
        double age = (this.actionAge(partial) - start) * this.bombChargeRate();
        return age < 0 ? -1 : Math.min(80, age);
    }

    public float bombChargeRate() {
        // The first orb uses the whole telegraph at ordinary charge speed.
        return this.barrageShot() == 0 ? 1F : 2.5F;
    }

    public long bombChargeCycleStart() {
        return this.field_70180_af.func_187225_a(RAID).func_74763_f("start");
    }

    /**
     * Changes with the entity, the epoch, each action start and each barrage shot, so consecutive
     * charge effects differ.
     */
    public long bombChargeSeed() {
        return this.func_110124_au().getLeastSignificantBits()
            ^ this.encounterEpoch()
            ^ this.bombChargeCycleStart()
            ^ this.barrageShot() * 7919L;
    }

    /**
     * Places the orb one bomb radius plus 0.1 out from the mouth toward the telegraph point, or
     * along the action direction when the point sits on the mouth.
     */
    public Vector3d bombChargeCenter(float partial) {
        Vector3d mouth = this.mouthSocket(partial);
        Vector3d direction = this.telegraphPoint().func_178788_d(mouth);
        if (direction.func_189985_c() < 1.0E-8) {
            direction = this.actionDirection();
        }
        return mouth.func_178787_e(direction.func_72432_b().func_186678_a(this.bombRadius() + 0.1));
    }

    /**
     * Memoises the pose by tick, partial tick, entity age, state tag reference, clock generation,
     * profile and moving flag. The partial is compared by its float bits. On the server,
     * mouthSocket, updateAnatomy and damageRush can all ask for sample(0) in one tick and share
     * one computation.
     */
    public AnimalPose.Sample sample(float partial) {
        float fraction = MathHelper.func_76131_a(partial, 0, 1);
        int partialBits = Float.floatToIntBits(fraction);
        long tick = this.field_70170_p.func_82737_E();
        CompoundNBT snapshot = this.field_70180_af.func_187225_a(RAID);
        long clockGeneration = TailedBeastRaidPresentationClock.generation(this.field_70170_p);
        TailedBeastRaidProfile tuning = this.raidProfile();
        boolean moving = this.motionSample.moving();
        if (this.cachedPose != null && this.cachedPoseTick == tick
            && this.cachedPosePartial == partialBits
            && this.cachedPoseEntityAge == this.field_70173_aa
            && this.cachedPoseState == snapshot
            && this.cachedPoseClockGeneration == clockGeneration
            && this.cachedPoseProfile == tuning
            && this.cachedPoseMoving == moving) return this.cachedPose;
        AnimalPose.Sample computed = this.computePose(fraction, moving);
        this.cachedPoseTick = tick;
        this.cachedPosePartial = partialBits;
        this.cachedPoseEntityAge = this.field_70173_aa;
        this.cachedPoseClockGeneration = clockGeneration;
        this.cachedPoseState = snapshot;
        this.cachedPoseProfile = tuning;
        this.cachedPoseMoving = moving;
        return this.cachedPose = computed;
    }

    /**
     * Precedence: a profile custom pose, then death, intro or phase transition, recovery
     * follow-through, windup or active attack poses, and otherwise the locomotion clip. Clip times
     * are in seconds, hence the division of tick ages by 20.
     */
    private AnimalPose.Sample computePose(float partial, boolean moving) {
        FullTailedBeastRig rig = this.profile();
        double age = this.actionAge(partial);
        AnimalPose.Sample custom = this.raidProfile().customPose(this, partial);
        if (custom != null) return custom;
        if (this.state() == TailedBeastRaidState.DEATH) {
            return rig.sample(this.raidProfile().deathClip(), age / 20);
        }
        if (this.state() == TailedBeastRaidState.INTRO || this.state() == TailedBeastRaidState.PHASE_TRANSITION) {
            return rig.sample(this.raidProfile().transitionClip(), age / 20);
        }
        // When a recovery recorded where the attack animation stopped, playback continues from
        // that native tick. Rushes blend their run into idle over the recovery blend ticks; other
        // attacks finish their clip and then blend.
        if (this.state() == TailedBeastRaidState.RECOVERY
            && this.field_70180_af.func_187225_a(RAID).func_150297_b("recoveryNativeTick", 99)) {
            double nativeTick = this.field_70180_af.func_187225_a(RAID).func_74769_h("recoveryNativeTick") + age;
            if (this.action().rush()) return this.blendIntoIdle(this.sampleCommittedRush(this.action(), nativeTick),
                age / Math.max(1, this.raidProfile().recoveryBlendTicks(this.action())), partial);
            return this.sampleHarmlessFollowThrough(this.action(), nativeTick, partial);
        }
        if (this.state() == TailedBeastRaidState.WINDUP || this.state() == TailedBeastRaidState.ACTIVE) {
            if (this.action().bomb()) return this.sampleHarmlessFollowThrough(this.action(), this.bombAnimationAge(age), partial);
            if (this.action().rush()) {
                if (this.state() == TailedBeastRaidState.WINDUP)
                    return this.blendComboWindup(rig.sample(this.raidProfile().walkClip(), age / 20), partial);
                return this.sampleCommittedRush(this.action(), age);
            }
            if (this.action() == TailedBeastRaidAttack.LEAP)
                return rig.sample(this.raidProfile().jumpClip(),
                    MathHelper.func_151237_a(age - this.warningTicks(), 0, 36) / 20);
            // Windup stretches the clip's lead-in over the warning ticks, and active play resumes
            // in native time from the contact start. With a native contact start of 12 and 24
            // warning ticks, windup age 12 shows native tick 6 (0.3 s) and age 29 shows native
            // tick 17.
            double nativeStart = this.nativeContactStart();
            double seconds = this.state() == TailedBeastRaidState.WINDUP
                ? nativeStart * age / this.warningTicks() / 20
                : (nativeStart + age - this.warningTicks()) / 20;
            return this.blendComboWindup(
                this.raidProfile().sampleAttack(this.action(), Math.min(rig.duration(this.raidProfile().clip(this.action())), seconds)), partial);
        }
        return rig.sample(this.locomotionClip(moving && this.state() == TailedBeastRaidState.APPROACH),
            (this.field_70173_aa + partial) / 20);
    }

    /**
     * Holds the walk clip through the warning ticks, blends to the run clip over the commit blend
     * with a smoothstep weight, then plays the run clip. Both clips use the same age, so their
     * cycles stay in step.
     */
    private AnimalPose.Sample sampleCommittedRush(TailedBeastRaidAttack attack, double age) {
        FullTailedBeastRig rig = this.profile();
        TailedBeastRaidProfile tuning = this.raidProfile();
        double progress = MathHelper.func_151237_a(
            (age - tuning.warningTicks(attack)) / Math.max(1, tuning.commitBlendTicks(attack)), 0, 1);
        if (progress >= 1) return rig.sample(tuning.runClip(), age / 20);
        AnimalPose.Sample walk = rig.sample(tuning.walkClip(), age / 20);
        if (progress <= 0) return walk;
        AnimalPose.Sample run = rig.sample(tuning.runClip(), age / 20);
        // Smoothstep 3p² − 2p³: 0.25 maps to 0.15625, and 0.5 stays 0.5.
        progress = progress * progress * (3 - 2 * progress);
        return rig.sample(FullTailedBeastRig.channelsBlend(walk.channels, run.channels, progress));
    }

    /**
     * Plays the attack's remaining animation (the bomb clip for bombs) up to its native end, 112
     * ticks for bombs, then eases into idle over the recovery blend ticks.
     */
    private AnimalPose.Sample sampleHarmlessFollowThrough(TailedBeastRaidAttack attack, double nativeTick, float partial) {
        FullTailedBeastRig rig = this.profile();
        TailedBeastRaidProfile tuning = this.raidProfile();
        double end = attack.bomb() ? 112 : tuning.nativeDurationTicks(attack);
        AnimalPose.Sample tail = attack.bomb()
            ? rig.sample(tuning.bombClip(), rig.bombTime(Math.min(end, nativeTick)))
            : tuning.sampleAttack(attack, Math.min(end, nativeTick) / 20);
        if (nativeTick <= end) return tail;
        return this.blendIntoIdle(tail, (nativeTick - end)
            / Math.max(1, tuning.recoveryBlendTicks(attack)), partial);
    }

    /**
     * Blends from a held pose to the live idle clip. Progress of 0 or less returns the held pose
     * unchanged, and 1 or more returns pure idle.
     */
    private AnimalPose.Sample blendIntoIdle(AnimalPose.Sample tail, double progress, float partial) {
        if (progress <= 0) return tail;
        FullTailedBeastRig rig = this.profile();
        AnimalPose.Sample idle = rig.sample(this.raidProfile().idleClip(), (this.field_70173_aa + partial) / 20);
        if (progress >= 1) return idle;
        progress = progress * progress * (3 - 2 * progress);
        return rig.sample(FullTailedBeastRig.channelsBlend(tail.channels, idle.channels, progress));
    }

    // A movement must translate the currently displayed attack into its successor.
    // Even a one-tick blend prevents direct jumps between independently authored clips.
    private AnimalPose.Sample blendComboWindup(AnimalPose.Sample nextPose, float partial) {
        // Only the windup of a chained attack with a recorded blend uses this. A previous rush
        // continues in its committed run from the recorded native tick. Any other previous attack
        // is compressed so its remaining native ticks finish exactly when the blend does.
        CompoundNBT data = this.field_70180_af.func_187225_a(RAID);
        if (this.state() != TailedBeastRaidState.WINDUP
            || !data.func_150297_b("blendNativeTick", 99)) return nextPose;
        double age = this.actionAge(partial);
        double duration = data.func_74769_h("blendDuration");
        if (duration <= 0 || age >= duration) return nextPose;
        TailedBeastRaidAttack previous = enumValue(TailedBeastRaidAttack.class,
            data.func_74779_i("blendAttack"), TailedBeastRaidAttack.NONE);
        double previousTick = data.func_74769_h("blendNativeTick");
        double nativeEnd = this.raidProfile().nativeDurationTicks(previous);
        AnimalPose.Sample followThrough = previous.rush()
            ? this.sampleCommittedRush(previous, previousTick + age)
            : this.raidProfile().sampleAttack(previous,
                (previousTick + (nativeEnd - previousTick) * age / duration) / 20);
        double progress = age / duration;
        progress = progress * progress * (3 - 2 * progress);
        return this.profile().sample(
            FullTailedBeastRig.channelsBlend(
                followThrough.channels, nextPose.channels, progress));
    }

    /**
     * Drops the memoised pose so the next sample() recomputes even if no cache key changed.
     */
    public void invalidatePoseCache() {
        this.cachedPose = null;
    }

    /**
     * Maps action age onto the bomb clip timeline, and after the last release runs on from 80. For
     * a later orb, local is age minus the tick 40 before its release. Its first 8 ticks advance
     * from 80 at four ticks per tick (local 4 gives 96). The charge then replays at 2.5 per tick
     * from 0 and reaches 80 at release (local 20 gives 30, local 40 gives 80).
     */
    private double bombAnimationAge(double age) {
        int count = this.action() == TailedBeastRaidAttack.BARRAGE
            ? this.raidProfile().barrageShots(this.phase()) : 1;
        if (this.field_70180_af.func_187225_a(RAID).func_74762_e("released") >= count)
            return 80 + age - this.field_70180_af.func_187225_a(RAID).func_74762_e("lastRelease");
        int index = this.barrageShot();
        if (index == 0) return age;
        double local = age - (TailedBeastRaidRules.releaseTick(index) - 40);
        return local < 8 ? 80 + Math.max(0, local) * 4 : Math.min(80, (local - 8) * 2.5);
    }

    /**
     * Scales the rig's local mouth point by the model scale and turns it by the interpolated body
     * yaw around the root.
     */
    public Vector3d mouthSocket(float partial) {
        Vector3d local = this.profile().mouth(this.sample(partial)).func_186678_a(this.profile().scale());
        return this.func_213303_ch().func_178787_e(
            local.func_178785_b((float) Math.toRadians(-this.bodyYaw(partial))));
    }

    /**
     * Native tick of the roar animation for roar effects, or -1 when none plays (dead, just
     * reloaded, or no roar in progress). LONG_ROAR roars only during intro and phase transitions.
     * An attack without its own roar visual can still show the previous attack's roar while a
     * combo blend lasts, on the same compressed timeline the pose uses.
     */
    public double roarAnimationAge(float partial) {
        if (!this.raidAlive() || this.reloaded) return -1;
        if (this.action() == TailedBeastRaidAttack.LONG_ROAR)
            return this.state() == TailedBeastRaidState.INTRO
                || this.state() == TailedBeastRaidState.PHASE_TRANSITION
                ? this.actionAge(partial) : -1;
        double age = this.actionAge(partial);
        if (this.raidProfile().roarVisual(this.action()) == null) {
            CompoundNBT data = this.field_70180_af.func_187225_a(RAID);
            if (this.comboRoarPlan(partial) == null) return -1;
            TailedBeastRaidAttack previous = enumValue(TailedBeastRaidAttack.class,
                data.func_74779_i("blendAttack"), TailedBeastRaidAttack.NONE);
            double previousTick = data.func_74769_h("blendNativeTick");
            return previousTick + (this.raidProfile().nativeDurationTicks(previous) - previousTick)
                * age / data.func_74769_h("blendDuration");
        }
        if (this.state() == TailedBeastRaidState.WINDUP) {
            return this.nativeContactStart() * age / Math.max(1, this.warningTicks());
        }
        if (this.state() == TailedBeastRaidState.ACTIVE) {
            return this.nativeContactStart() + age - this.warningTicks();
        }
        CompoundNBT data = this.field_70180_af.func_187225_a(RAID);
        // In recovery the roar continues only when the finished sequence asked for a roar tail.
        return this.state() == TailedBeastRaidState.RECOVERY && data.func_74767_n("roarTail")
            ? data.func_74769_h("recoveryNativeTick") + age : -1;
    }

    public TailedBeastRaidRoarVisualPlan roarVisualPlan(float partial) {
        TailedBeastRaidRoarVisualPlan plan = this.raidProfile().roarVisual(this.action());
        return plan != null ? plan : this.comboRoarPlan(partial);
    }

    /**
     * Roar plan of the attack being blended out while a chained windup's blend is still running;
     * null otherwise.
     */
    private TailedBeastRaidRoarVisualPlan comboRoarPlan(float partial) {
        CompoundNBT data = this.field_70180_af.func_187225_a(RAID);
        if (this.state() != TailedBeastRaidState.WINDUP
            || !data.func_150297_b("blendNativeTick", 99)
            || this.actionAge(partial) >= data.func_74769_h("blendDuration")) return null;
        return this.raidProfile().roarVisual(enumValue(TailedBeastRaidAttack.class,
            data.func_74779_i("blendAttack"), TailedBeastRaidAttack.NONE));
    }

    /**
     * Roots land only during recovery, once the root cooldown has passed and while no root is
     * active.
     */
    public boolean acceptsRaidRoot() {
        return this.raidAlive() && this.state() == TailedBeastRaidState.RECOVERY
            && this.field_70170_p.func_82737_E() >= this.nextRoot && !this.raidRooted();
    }

    public boolean tryRaidRoot(LivingEntity source, int ticks) {
        return this.tryRaidRoot(source, ticks, "raid_root");
    }

    /**
     * Accepts at most 20 ticks of root per call and starts a 200-tick cooldown; a null key is
     * stored as an empty string. A request for 50 ticks at world time 1000 roots until 1020 and
     * blocks new roots until 1200.
     */
    public boolean tryRaidRoot(LivingEntity source, int ticks, String sourceKey) {
        if (source == null || ticks <= 0 || !this.acceptsRaidRoot()) return false;
        this.rootSource = source.func_110124_au();
        this.rootSourceKey = sourceKey == null ? "" : sourceKey;
        this.rootUntil = this.field_70170_p.func_82737_E() + Math.min(20, ticks);
        this.nextRoot = this.field_70170_p.func_82737_E() + 200;
        return true;
    }

    public boolean blocksForcedControl() {
        return true;
    }

    public boolean raidRooted() {
        return this.field_70170_p != null && this.field_70170_p.func_82737_E() < this.rootUntil;
    }

    /**
     * Once the root expires these report nothing, even though the fields keep their last values
     * until cleared.
     */
    public UUID raidRootSource() {
        return this.raidRooted() ? this.rootSource : null;
    }

    public String raidRootSourceKey() {
        return this.raidRooted() ? this.rootSourceKey : "";
    }

    public long raidRootUntil() {
        return this.rootUntil;
    }

    public long raidRootCooldownUntil() {
        return this.nextRoot;
    }

    public void clearRaidRoot() {
        this.rootUntil = 0;
        this.rootSource = null;
        this.rootSourceKey = "";
    }

    public boolean func_213397_c(double distance) {
        return false;
    }

    public boolean func_213392_I() {
        return true;
    }

    protected boolean func_225511_J_() {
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

    public boolean func_241845_aY() {
        return false;
    }

    @Override
    public void func_70108_f(Entity other) {
        // Other entities never push the raid body.
    }

    public boolean func_241849_j(Entity other) {
        return false;
    }

    /**
     * On the server, a velocity written here keeps only a non-positive vertical part, so outside
     * pushes cannot move the body sideways or lift it; the raid moves through its own move calls.
     * The client keeps the value it is given.
     */
    @Override
    public void func_213317_d(Vector3d velocity) {
        super.func_213317_d(this.field_70170_p != null && !this.field_70170_p.field_72995_K
            ? new Vector3d(0, Math.min(0, velocity.field_72448_b), 0) : velocity);
    }

    /**
     * Routes the three-component setter through the filtered override above.
     */
    @Override
    public void func_213293_j(double x, double y, double z) {
        this.func_213317_d(new Vector3d(x, y, z));
    }

    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return this.parts;
    }

    /**
     * Gives each part the id right after the body's, in part order, matching the block the
     * constructor reserved. parts is null when the inherited constructor calls this first.
     */
    @Override
    public void func_145769_d(int id) {
        super.func_145769_d(id);
        if (this.parts == null) return;
        for (int index = 0; index < this.parts.length; ++index)
            if (this.parts[index] != null) this.parts[index].func_145769_d(id + index + 1);
    }

    /**
     * Uses the Forge spawning packet so clients build the raid through the spawn-packet
     * constructor.
     */
    public IPacket<?> func_213297_N() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Before the first anatomy update the inherited box is padded by 36; afterwards the union of
     * part boxes is padded by 2.
     */
    @Override
    public AxisAlignedBB func_184177_bl() {
        return this.anatomyBounds == null ? super.func_184177_bl().func_186662_g(36)
            : this.anatomyBounds.func_186662_g(2);
    }

    @Override
    public boolean func_70112_a(double distance) {
        return distance < 65536;
    }

    /**
     * Forwards a hit on a part through the body's damage logic with damageRoute set to the part's
     * route. The previous route is restored afterwards, so nested forwarding keeps the outer
     * route.
     */
    boolean attackPart(TailedBeastRaidPartEntity part, DamageSource source, float amount) {
        int previous = this.damageRoute;
        this.damageRoute = part.route();
        try {
            return this.func_70097_a(source, amount);
        } finally {
            this.damageRoute = previous;
        }
    }

    /**
     * Server-only damage entry. It refuses non-finite or non-positive amounts, dead raids, the
     * intro, phase transition and resetting states, self-inflicted hits and three specific
     * DamageSource constants. The ledger then decides from the tick, damage stamp and route
     * whether the hit may proceed. The inherited field_70172_ad and field_110153_bc are swapped
     * for values the ledger keeps per credited entity, so one player's hits do not shield the raid
     * from another's; the real values return in finally.
     */
    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        if (this.field_70170_p.field_72995_K || source == null || !Float.isFinite(amount)
            || amount <= 0 || !this.raidAlive() || this.state() == TailedBeastRaidState.INTRO
            || this.state() == TailedBeastRaidState.PHASE_TRANSITION
            || this.state() == TailedBeastRaidState.RESETTING || source.func_76346_g() == this
            || source == DamageSource.field_76379_h || source == DamageSource.field_76368_d
            || source == DamageSource.field_76369_e) return false;
        long now = this.field_70170_p.func_82737_E();
        String stamp = damageStamp(source);
        if (!this.damageLedger.canClaim(now, stamp, this.damageRoute)) return false;
        // Credit goes to the responsible player when one is resolved, else the source's owning
        // entity, else its immediate entity. Entity-less damage shares one key per damage type.
        ServerPlayerEntity responsible = ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(
            source, this, (ServerWorld) this.field_70170_p);
        Entity attacker = responsible != null ? responsible
            : source.func_76346_g() != null ? source.func_76346_g() : source.func_76364_f();
        String key = attacker == null
            ? "environment:" + source.func_76355_l() : attacker.func_110124_au().toString();
        int globalTime = this.field_70172_ad;
        float globalDamage = this.field_110153_bc;
        int remaining = this.damageLedger.remainingTime(key, now);
        // When the body's own timer is already clear but this entity still has ledger time, both
        // swapped values are zeroed so the inherited logic treats the hit as fresh.
        boolean authoredRepeat = globalTime == 0 && remaining > 0;
        this.field_70172_ad = authoredRepeat ? 0 : remaining;
        this.field_110153_bc = authoredRepeat ? 0 : this.damageLedger.lastAmount(key);
        float before = this.func_110143_aJ();
        float absorptionBefore = this.func_110139_bj();
        boolean accepted;
        try {
            accepted = super.func_70097_a(source, amount);
            // Only hits that actually lowered health or absorption are recorded. Their resulting
            // timer and amount become the values restored in finally.
            if (accepted && (this.func_110143_aJ() < before || this.func_110139_bj() < absorptionBefore)) {
                this.damageLedger.recordAccepted(
                    now, stamp, this.damageRoute, key, this.field_70172_ad, this.field_110153_bc);
                globalTime = this.field_70172_ad;
                globalDamage = this.field_110153_bc;
                // Threat grows by the health actually removed, capped at one million, and only for
                // hits traced to a player.
                if (responsible != null && this.func_110143_aJ() < before) {
                    Pressure record = this.pressure.computeIfAbsent(
                        responsible.func_110124_au(), ignored -> new Pressure());
                    record.threat = Math.min(1_000_000.0, record.threat + before - this.func_110143_aJ());
                    record.lastSeen = now;
                }
            }
        } finally {
            this.field_70172_ad = globalTime;
            this.field_110153_bc = globalDamage;
        }
        return accepted;
    }

    /**
     * Applies the hit, then stops health from passing the current phase's threshold in one hit, so
     * each phase change goes through the transition. With 1000 max health and a 0.66 threshold, a
     * hit from 700 to 500 leaves 660. The second test also snaps a hit landing within one float
     * step above the boundary onto it. Phases beyond the threshold array have no floor.
     */
    @Override
    protected void func_70665_d(DamageSource source, float amount) {
        int oldPhase = this.phase();
        float before = this.func_110143_aJ();
        super.func_70665_d(source, amount);
        double[] thresholds = this.raidProfile().phaseThresholds();
        if (!this.phasesEnabled() || oldPhase > thresholds.length) return;
        float boundary = (float) (this.func_110138_aP() * thresholds[oldPhase - 1]);
        float after = this.func_110143_aJ();
        if (after < boundary
            || after < before && after <= Math.nextUp(boundary)) {
            this.func_70606_j(boundary);
        }
    }

    // Identifies one damage instant by its kind, immediate entity and owner.
    private static String damageStamp(DamageSource source) {
        Entity immediate = source.func_76364_f();
        Entity owner = source.func_76346_g();
        return source.func_76355_l() + ":" + (immediate == null ? "none" : immediate.func_110124_au())
            + ":" + (owner == null ? "none" : owner.func_110124_au())
            + (immediate == null && owner == null
                // Entity-less damage is told apart by its source instance.
                ? ":" + System.identityHashCode(source) : "");
    }

    @Override
    public void func_70071_h_() {
        // Stamps after the raid tick, so the stamp covers any state written this tick.
        this.tickRaid();
        if (!this.field_70170_p.field_72995_K && !this.field_70128_L) this.stampServerClock();
    }

    // Writes the server tick into the synced state whenever it changes, and at least
    // every CLOCK_STAMP_TICKS or after a player starts tracking the raid.
    private void stampServerClock() {
        // The identity test catches any state write since the last stamp, because writers replace
        // the tag reference.
        long now = this.field_70170_p.func_82737_E();
        CompoundNBT data = this.field_70180_af.func_187225_a(RAID);
        if (!this.restampClock && data == this.stampedState
            && now - this.stampedAt < CLOCK_STAMP_TICKS) return;
        // Copies, so the stamp is a new reference for the data manager to send and the tag held by
        // the pose cache is left unchanged.
        data = data.func_74737_b();
        data.func_74772_a("server_tick", now);
        this.field_70180_af.func_187227_b(RAID, data);
        this.stampedState = data;
        this.stampedAt = now;
        this.restampClock = false;
    }

    /**
     * A newly tracking player gets a fresh server tick on the next stamp, so its clock anchors at
     * once.
     */
    @Override
    public void func_184178_b(ServerPlayerEntity player) {
        super.func_184178_b(player);
        this.restampClock = true;
    }

    @Override
    public void func_184203_c(ServerPlayerEntity player) {
        super.func_184203_c(player);
        // A player who stops tracking the raid leaves the boss bar; the next participant scan
        // adds them back if they return.
        this.bossBar.func_186761_b(player);
    }

    @Override
    public void func_184206_a(DataParameter<?> key) {
        super.func_184206_a(key);
        // Anchor the client presentation clock to the server tick whenever the raid state syncs.
        if (this.field_70170_p != null && this.field_70170_p.field_72995_K && RAID.equals(key)) {
            TailedBeastRaidPresentationClock.anchor(this.field_70170_p,
                this.field_70180_af.func_187225_a(RAID).func_74763_f("server_tick"));
        }
    }

    private void tickRaid() {
        // Server movement starts each tick with zero horizontal velocity, so only this tick's own
        // move calls shift the root.
        if (!this.field_70170_p.field_72995_K) this.func_213293_j(0, this.func_213322_ci().field_72448_b, 0);
        super.func_70071_h_();
        // Motion is sampled after the inherited tick, so the moving flag reflects this tick's
        // position.
        this.motionSample.sample(this.field_70170_p.func_82737_E(),
            this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_());
        // Clients only rebuild part boxes from the synced pose.
        if (this.field_70170_p.field_72995_K) {
            this.updateAnatomy();
            return;
        }
        if (!this.raidAlive()) {
            this.updateAnatomy();
            return;
        }
        long now = this.field_70170_p.func_82737_E();
        this.movedThisTick = false;
        // A loaded raid drops in-flight bombs, changes encounterEpoch and restarts from an 80-tick
        // recovery instead of resuming a half-finished attack.
        if (this.reloaded) {
            this.reloaded = false;
            this.removeOwnedAttacks();
            this.bumpEpoch();
            this.clearRaidRoot();
            this.startRecovery(80);
        }
        // Plays the intro roar once.
        if (!this.introVoiced && this.state() == TailedBeastRaidState.INTRO) {
            this.introVoiced = true;
            this.beastRoar(1, 1, true);
        }
        if (now >= this.nextScan) {
            this.nextScan = now + 5;
            this.scanParticipants();
        }
        // With nobody in range and no rider control, the encounter idles. The first empty tick
        // cancels a committed attack and its bomb flights. Unless resetsWhenAbandoned is
        // overridden, 600 empty ticks reset the encounter once. Pending intro, recovery and reset
        // timers still advance while the beast wanders.
        if (this.participants.isEmpty() && !this.riderControlled()) {
            if (this.emptySince < 0) {
                this.emptySince = now;
                if (this.state() == TailedBeastRaidState.WINDUP
                    || this.state() == TailedBeastRaidState.ACTIVE) {
                    TailedBeastRaidBombEntity.removeOwnedFlights((ServerWorld) this.field_70170_p, this);
                    this.comboStep = 0;
                    this.comboBudget = 0;
                    this.startRecovery(80);
                }
            }
            // Example: the last player leaves at tick 1000 and the reset happens at tick 1600;
            // emptyReset stops it repeating until someone returns.
            if (this.resetsWhenAbandoned() && !this.emptyReset && now - this.emptySince >= 600) {
                this.resetEncounter();
                this.emptyReset = true;
            }
            if (this.state() == TailedBeastRaidState.INTRO
                || this.state() == TailedBeastRaidState.PHASE_TRANSITION) {
                if (this.actionAge() >= this.raidProfile().transitionTicks()) this.startRecovery(
                    this.raidProfile().recoveryTicks(TailedBeastRaidAttack.LONG_ROAR));
            }
            if (this.state() == TailedBeastRaidState.RECOVERY && now >= this.recoveryEnd
                || this.state() == TailedBeastRaidState.RESETTING && this.actionAge() >= 80) this.beginApproach();
            if (this.state() == TailedBeastRaidState.APPROACH) this.idleMovement();
            this.applyRootGravity();
            this.updateAnatomy();
            this.updateBossBar();
            return;
        }
        this.emptySince = -1;
        this.emptyReset = false;
        this.wanderPoint = null;
        // Advances at most one phase per tick, and never while a transition is playing.
        int implied = TailedBeastRaidRules.phaseForHealth(
            this.raidProfile(), this.func_110143_aJ(), this.func_110138_aP());
        if (this.phasesEnabled() && implied > this.phase()
            && this.state() != TailedBeastRaidState.PHASE_TRANSITION)
            this.transitionPhase(this.phase() + 1);
        switch (this.state()) {
            case INTRO:
            case PHASE_TRANSITION:
                if (this.actionAge() >= this.raidProfile().transitionTicks())
                    this.startRecovery(this.raidProfile().recoveryTicks(TailedBeastRaidAttack.LONG_ROAR));
                break;
            case RESETTING:
                if (this.actionAge() >= 80) this.beginApproach();
                break;
            case RECOVERY:
                if (now >= this.recoveryEnd) this.finishRecovery();
                else if (now >= this.recoveryTurnAt && !this.raidRooted() && !this.riderControlled()) {
                    LivingEntity focus = this.target();
                    if (focus != null) this.turnTowards(TailedBeastRaidTargets.combatBody(
                        focus).func_213303_ch(), 3);
                }
                break;
            case APPROACH:
                if (this.riderControlled()) this.riderControl();
                else this.approachAndChoose();
                break;
            case WINDUP:
            case ACTIVE:
                this.tickAttack();
                break;
            default:
                break;
        }
        // A rooted raid keeps only vertical velocity.
        if (this.raidRooted()) this.func_213293_j(0, this.func_213322_ci().field_72448_b, 0);
        // Leap flight sets its own height, so root gravity is skipped while a leap is active.
        if (this.action() != TailedBeastRaidAttack.LEAP
            || this.state() != TailedBeastRaidState.ACTIVE)
            this.applyRootGravity();
        this.updateAnatomy();
        this.updateBossBar();
        if (this.ambientRoars()) this.tickAmbientRoar(now);
        // Every 100 ticks, stale ledger entries are purged and threat records unseen for 1200
        // ticks are dropped.
        if (now % 100 == 0) {
            this.damageLedger.purge(now);
            this.pressure.entrySet().removeIf(entry -> entry.getValue().lastSeen < now - 1200);
        }
    }

    /**
     * Rebuilds participants and refreshes their pressure records. Threat decays by 4% per scan,
     * and with a scan every 5 ticks a threat of 100 falls to about 44 after 100 ticks. Targets are
     * re-picked here only during APPROACH.
     */
    private void scanParticipants() {
        this.participants.clear();
        long now = this.field_70170_p.func_82737_E();
        this.gatherCombatants(this.participants);
        for (LivingEntity combatant : this.participants) {
            Pressure record = this.pressure.computeIfAbsent(combatant.func_110124_au(),
                ignored -> new Pressure());
            record.lastSeen = now;
            record.threat *= 0.96;
        }
        if (this.state() == TailedBeastRaidState.APPROACH) this.selectTarget();
    }

    /**
     * Overridable arena membership: eligible players whose combat body lies within arenaRadius of
     * the raid, measured with the false flag, which is the same test validVictim applies to
     * owners.
     */
    protected void gatherCombatants(List<LivingEntity> into) {
        double radius = this.raidProfile().arenaRadius();
        for (ServerPlayerEntity player : ((ServerWorld) this.field_70170_p).func_217369_A())
            if (eligible(player)
                && TailedBeastRaidTargets.distanceSquared(this,
                    TailedBeastRaidTargets.combatBody(player), false)
                <= radius * radius)
                into.add(player);
    }

    /**
     * Used to skip participants that stopped qualifying since the last scan.
     */
    protected boolean combatant(LivingEntity entity) {
        return entity instanceof ServerPlayerEntity
            && eligible((ServerPlayerEntity) entity);
    }

    /**
     * Eligible players are alive, not removed, in survival mode, and pass the further flag checks
     * on field_71075_bZ and func_190530_aW.
     */
    public static boolean eligible(ServerPlayerEntity player) {
        return player != null && player.func_70089_S() && !player.field_70128_L
            && player.field_71134_c != null && player.field_71134_c.func_73081_b() == GameType.SURVIVAL
            && !player.field_71075_bZ.field_75102_a && !player.func_190530_aW();
    }

    private void selectTarget() {
        this.selectTarget(null);
    }

    /**
     * Builds one candidate per participant from threat, surface distance, last-targeted tick and
     * the number of other players within 10 blocks, then lets TailedBeastRaidRules choose. exclude
     * is skipped only when another participant remains. A change of target resets pursuit, detour
     * and the action count.
     */
    private void selectTarget(UUID exclude) {
        List<TailedBeastRaidRules.Candidate> candidates = new ArrayList<>();
        long now = this.field_70170_p.func_82737_E();
        for (LivingEntity player : this.participants) {
            if (player.func_110124_au().equals(exclude) && this.participants.size() > 1) continue;
            Pressure record = this.pressure.get(player.func_110124_au());
            candidates.add(new TailedBeastRaidRules.Candidate(player.func_110124_au(),
                record.threat, this.surfaceDistance(player), record.lastTargeted,
                this.crowdAround(TailedBeastRaidTargets.combatBody(player).func_213303_ch(), 10) - 1));
        }
        UUID chosen = TailedBeastRaidRules.selectTarget(candidates, this.targetId,
            this.targetSince, now, this.targetActions);
        if (!java.util.Objects.equals(chosen, this.targetId)) {
            this.targetId = chosen;
            this.targetSince = now;
            this.targetActions = 0;
            this.detourUntil = 0;
            this.pursuitPath = null;
            this.nextPath = 0;
            if (chosen != null) this.pressure.get(chosen).lastTargeted = now;
        }
    }

    /**
     * Counts combatants whose combat body lies within radius of point, including one standing at
     * the point; callers subtract one when the point is a player's own position.
     */
    private int crowdAround(Vector3d point, double radius) {
        int count = 0;
        for (LivingEntity player : this.participants)
            if (this.combatant(player) && TailedBeastRaidTargets.combatBody(player)
                .func_213303_ch().func_72436_e(point) <= radius * radius) ++count;
        return count;
    }

    private LivingEntity target() {
        for (LivingEntity player : this.participants) if (player.func_110124_au().equals(this.targetId)
            && this.combatant(player)) return player;
        return null;
    }

    /**
     * Square root of TailedBeastRaidTargets.distanceSquared with its final flag set, measured to a
     * player's combat body.
     */
    private double surfaceDistance(Entity target) {
        Entity body = target instanceof ServerPlayerEntity
            ? TailedBeastRaidTargets.combatBody((ServerPlayerEntity) target) : target;
        return Math.sqrt(TailedBeastRaidTargets.distanceSquared(this, body, true));
    }

    /**
     * Approach tick: tries an attack draw when allowed, re-picks the target every 100 ticks when
     * others are present, refreshes the path every 20 ticks, and walks toward the next path node
     * or the body itself.
     */
    private void approachAndChoose() {
        LivingEntity target = this.target();
        if (target == null) {
            this.selectTarget();
            target = this.target();
            if (target == null) return;
        }
        Entity body = TailedBeastRaidTargets.combatBody(target);
        long now = this.field_70170_p.func_82737_E();
        if (now >= this.nextAttackAt) {
            Plan plan = this.chooseAttack();
            // The else binds to the inner if: a drawn plan that fails to start is backed off for
            // 40 ticks. With no plan or a failed start, the next draw waits 4 ticks.
            if (plan != null) if (this.beginAttack(plan.attack, plan.aim, false)) return;
            else this.backoff.put(plan.attack, now + 40);
            this.nextAttackAt = now + 4;
        }
        if (now - this.approachSince >= 100) {
            this.approachSince = now;
            if (this.participants.size() > 1) {
                UUID previous = this.targetId;
                this.targetId = null;
                this.selectTarget(previous);
                target = this.target();
                if (target == null) return;
                body = TailedBeastRaidTargets.combatBody(target);
            }
        }
        if (now >= this.nextPath) {
            this.nextPath = now + 20;
            // Paths only when blocks within the func_233819_b_ attribute plus 9 are loaded around
            // the root; otherwise the raid walks straight at the body.
            int searchRadius = (int) Math.ceil(func_233637_b_(
                Attributes.field_233819_b_)) + 9;
            this.pursuitPath = this.field_70170_p.isAreaLoaded(this.func_233580_cy_(), searchRadius)
                ? this.func_70661_as().func_75494_a(body, 0) : null;
        }
        Vector3d goal = body.func_213303_ch();
        // Skips nodes already within one block horizontally and vertically, so the goal is the
        // first node that still needs travel. A finished or missing path leaves the body position
        // as the goal.
        while (this.pursuitPath != null && !this.pursuitPath.func_75879_b()) {
            Vector3d node = this.pursuitPath.func_75878_a(this);
            if (horizontal(node.func_178788_d(this.func_213303_ch())).func_189985_c() >= 1
                || Math.abs(node.field_72448_b - this.func_226278_cu_()) >= 1) {
                goal = node;
                break;
            }
            this.pursuitPath.func_75875_a();
        }
        Vector3d desired = horizontal(goal.func_178788_d(this.func_213303_ch()));
        // The beast stops walking and only turns to face the body when rooted, when the goal is
        // within about 0.03 blocks horizontally, or when the target is within 3 blocks of surface
        // distance.
        boolean wantsToMove = !this.raidRooted() && desired.func_189985_c() >= 0.001
            && this.surfaceDistance(target) >= 3;
        this.trackProgress(now, wantsToMove);
        if (!wantsToMove) {
            this.turnTowards(body.func_213303_ch(), 6);
            return;
        }
        // After 60 ticks without 1.5 blocks of progress, the beast tries escape() before stepping.
        if (now - this.progressSince >= 60 && this.escape(target, now)) return;
        this.steer(desired.func_72432_b(), this.func_233637_b_(Attributes.field_233821_d_) * 1.25
            * this.raidProfile().locomotionScale(this.phase()));
    }

    /**
     * Re-anchors whenever the beast is not trying to move or has moved more than 1.5 blocks (2.25
     * squared) from the anchor, so progressSince only ages while an attempted walk stays put.
     */
    private void trackProgress(long now, boolean wantsToMove) {
        if (!wantsToMove || this.progressAnchor == null
            || horizontal(this.func_213303_ch().func_178788_d(this.progressAnchor))
                .func_189985_c() > 2.25) {
            this.progressAnchor = this.func_213303_ch();
            this.progressSince = now;
        }
    }

    /**
     * Resets the stuck timer, then tries a leap at the target. Failing that, steering prefers a
     * 150-degree detour to a random side for 40 ticks.
     */
    private boolean escape(LivingEntity target, long now) {
        this.progressAnchor = this.func_213303_ch();
        this.progressSince = now;
        TailedBeastRaidAttack leap = TailedBeastRaidAttack.LEAP;
        if (this.raidProfile().attacks(this.phase()).contains(leap)
            && this.ready(leap) && this.raidProfile().canStart(this, leap)
            && this.beginAttack(leap, target, false)) return true;
        this.detourOffset = this.field_70146_Z.nextBoolean() ? 150 : -150;
        this.detourUntil = now + 40;
        return false;
    }

    /**
     * Ready when both the cooldown and any backoff have expired.
     */
    private boolean ready(TailedBeastRaidAttack attack) {
        return this.cooldownReady(attack)
            && this.field_70170_p.func_82737_E()
                >= this.backoff.getOrDefault(attack, 0L);
    }

    /**
     * Tries the desired heading, then offsets of ±35, ±70, ±110 and ±150 degrees, and moves along
     * the first heading whose first step of at most 0.4 blocks is clear. During a detour the
     * remembered offset is tried first, and a sideways success is remembered for 30 ticks. When
     * every heading is blocked, the beast only turns.
     */
    private void steer(Vector3d direction, double speed) {
        long now = this.field_70170_p.func_82737_E();
        List<Double> offsets = new ArrayList<>(Arrays.asList(
            0.0, 35.0, -35.0, 70.0, -70.0, 110.0, -110.0, 150.0, -150.0));
        if (now < this.detourUntil) {
            offsets.remove(this.detourOffset);
            offsets.add(0, this.detourOffset);
        }
        for (double offset : offsets) {
            Vector3d heading = direction.func_178785_b((float) Math.toRadians(offset));
            Vector3d step = heading.func_186678_a(speed);
            if (!this.moveSubsteps(step, false, false)) continue;
            this.turnTowards(this.func_213303_ch().func_178787_e(heading), 6);
            this.moveSubsteps(step, false, true);
            if (offset != 0) {
                this.detourOffset = offset;
                this.detourUntil = now + 30;
            } else if (now >= this.detourUntil) this.detourUntil = 0;
            return;
        }
        this.turnTowards(this.func_213303_ch().func_178787_e(direction), 6);
    }

    /**
     * Idle wander: picks a point 5 blocks away in a random direction when none is set or the
     * current one is within about 0.7 blocks, at most every 80 ticks. The beast walks toward it at
     * 20% of the profile speed and drops it when blocked.
     */
    private void wanderSafely() {
        long now = this.field_70170_p.func_82737_E();
        if (this.wanderPoint == null || horizontal(
            this.wanderPoint.func_178788_d(this.func_213303_ch())).func_189985_c() < 0.5) {
            if (now < this.nextPath) return;
            this.nextPath = now + 80;
            double angle = this.field_70146_Z.nextDouble() * Math.PI * 2;
            this.wanderPoint = this.func_213303_ch().func_72441_c(Math.cos(angle) * 5, 0, Math.sin(angle) * 5);
        }
        Vector3d direction = horizontal(this.wanderPoint.func_178788_d(this.func_213303_ch()));
        this.turnTowards(this.wanderPoint, 3);
        if (direction.func_189985_c() > 0.001
            && !this.moveSubsteps(direction.func_72432_b()
                .func_186678_a(this.raidProfile().movementSpeed() * 0.2), false))
            this.wanderPoint = null;
    }

    /**
     * Overridable defaults: idle wandering, reset when abandoned, phases, ambient roars and the
     * boss bar are all on.
     */
    protected void idleMovement() {
        this.wanderSafely();
    }

    protected boolean resetsWhenAbandoned() {
        return true;
    }

    protected boolean phasesEnabled() {
        return true;
    }

    public final boolean usesPhases() {
        return this.phasesEnabled();
    }

    protected boolean ambientRoars() {
        return true;
    }

    protected boolean showsBossBar() {
        return true;
    }

    /**
     * Bomb cooldown hook; the default reads the profile for the current phase.
     */
    protected long bombCooldownTicks(boolean barrage) {
        return this.raidProfile().bombCooldown(this.phase(), barrage);
    }

    /**
     * Walks toward point at the normal approach speed unless it is already within stopWithin
     * horizontally; returns whether a step was attempted.
     */
    protected boolean walkToward(Vector3d point, double stopWithin) {
        Vector3d desired = horizontal(point.func_178788_d(this.func_213303_ch()));
        if (desired.func_189985_c() <= stopWithin * stopWithin) return false;
        this.steer(desired.func_72432_b(), this.func_233637_b_(Attributes.field_233821_d_) * 1.25
            * this.raidProfile().locomotionScale(this.phase()));
        return true;
    }

    /**
     * Skips the intro roar and its animation and enters APPROACH at once.
     */
    protected void skipIntroduction() {
        this.introVoiced = true;
        this.beginApproach();
    }

    /**
     * Replaces the locked and synced maximum and sets health clamped to between 1 and the new
     * maximum.
     */
    protected void configureHealth(double maximum, double current) {
        this.lockedMaximum = maximum;
        CompoundNBT data = this.field_70180_af.func_187225_a(RAID).func_74737_b();
        data.func_74780_a("maximum", maximum);
        this.field_70180_af.func_187227_b(RAID, data);
        this.func_70606_j((float) Math.max(1, Math.min(maximum, current)));
    }

    protected LivingEntity currentTarget() {
        return this.target();
    }

    protected Vector3d safeGroundAt(Vector3d point) {
        return this.safeLanding(point);
    }

    protected void faceToward(Vector3d point, float maximumTurn) {
        this.turnTowards(point, maximumTurn);
    }

    /**
     * Cancels whatever the raid is doing and returns to APPROACH with no action, dropping bombs,
     * combo and root and changing the epoch.
     */
    protected void interruptAction() {
        this.removeOwnedAttacks();
        this.comboStep = 0;
        this.comboBudget = 0;
        this.clearRaidRoot();
        this.bumpEpoch();
        CompoundNBT data = this.field_70180_af.func_187225_a(RAID).func_74737_b();
        data.func_74778_a("action", TailedBeastRaidAttack.NONE.name());
        this.field_70180_af.func_187227_b(RAID, data);
        this.beginApproach();
    }

    public boolean committed() {
        return this.state() == TailedBeastRaidState.WINDUP
            || this.state() == TailedBeastRaidState.ACTIVE;
    }

    /**
     * When an override returns true, tickRaid calls riderControl in place of approachAndChoose and
     * keeps the raid active without participants.
     */
    protected boolean riderControlled() {
        return false;
    }

    protected void riderControl() {
        // Drives the raid while riderControlled() holds; nothing by default.
    }

    protected String locomotionClip(boolean moving) {
        return moving ? this.raidProfile().walkClip() : this.raidProfile().idleClip();
    }

    /**
     * Final adjustment to recovery length, applied in startRecovery after the settle floor.
     */
    protected int recoveryTicks(int authored) {
        return authored;
    }

    protected float bombDamage() {
        return this.outgoingDamage(this.action());
    }

    /**
     * Moves the root with the same substepped checks as walking, as a non-committed move.
     */
    protected boolean moveRoot(Vector3d displacement) {
        return this.moveSubsteps(displacement, false);
    }

    protected double walkSpeed() {
        return this.func_233637_b_(Attributes.field_233821_d_) * 1.25
            * this.raidProfile().locomotionScale(this.phase());
    }

    /**
     * One candidate attack with its aim player and the number of players it is expected to hit.
     */
    private static final class Plan {
        final TailedBeastRaidAttack attack;
        final LivingEntity aim;
        final double hits;

        Plan(TailedBeastRaidAttack attack, LivingEntity aim, double hits) {
            this.attack = attack;
            this.aim = aim;
            this.hits = hits;
        }
    }

    /**
     * Per-decision memo of surface distance and sight for each participant, so repeated planFor
     * calls in one choice or combo continuation compute each value once.
     */
    private final class Survey {
        final Map<UUID, Double> distance = new HashMap<>();
        final Map<UUID, Boolean> visible = new HashMap<>();

        double distance(LivingEntity player) {
            return this.distance.computeIfAbsent(player.func_110124_au(),
                ignored -> TailedBeastRaidEntity.this.surfaceDistance(player));
        }

        /**
         * Players within 16 blocks count without a sight check.
         */
        boolean closeOrVisible(LivingEntity player) {
            return this.distance(player) <= 16 || this.visible.computeIfAbsent(
                player.func_110124_au(), ignored -> TailedBeastRaidEntity.this.func_70635_at().func_75522_a(
                    TailedBeastRaidTargets.combatBody(player)));
        }
    }

    /**
     * Draws the next attack. An enraged raid that can barrage, did not just barrage and has a
     * combatant to bomb picks BARRAGE outright. Otherwise BARRAGE is never drawn, and each other
     * ready, startable attack with a viable plan gets a weight from preference, family history,
     * expected hits and the crowd around the beast. One is then drawn in proportion to its weight.
     */
    private Plan chooseAttack() {
        LivingEntity focus = this.target();
        if (focus == null) return null;
        if (this.isEnraged()
            && this.raidProfile().attacks(this.phase()).contains(TailedBeastRaidAttack.BARRAGE)
            && this.ready(TailedBeastRaidAttack.BARRAGE)
            && this.lastAttack != TailedBeastRaidAttack.BARRAGE
            && this.raidProfile().canStart(this, TailedBeastRaidAttack.BARRAGE) && this.hasBombTarget()) {
            return new Plan(TailedBeastRaidAttack.BARRAGE, focus, 1);
        }
        Survey survey = new Survey();
        int nearby = 0;
        int rear = 0;
        int elevated = 0;
        double nearest = Double.POSITIVE_INFINITY;
        // Forward unit vector from the current yaw; players within 8 blocks whose offset points
        // against it count as rear.
        Vector3d forward = new Vector3d(0, 0, 1).func_178785_b(
            (float) Math.toRadians(-this.field_70177_z));
        for (LivingEntity player : this.participants) {
            double distance = survey.distance(player);
            nearest = Math.min(nearest, distance);
            if (distance < 8) {
                ++nearby;
                if (horizontal(TailedBeastRaidTargets.combatBody(player).func_213303_ch()
                    .func_178788_d(this.func_213303_ch())).func_72430_b(forward) < 0) ++rear;
            }
            if (TailedBeastRaidTargets.combatBody(player).func_226278_cu_() > this.func_226278_cu_() + 4) ++elevated;
        }
        List<Plan> choices = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double total = 0;
        for (TailedBeastRaidAttack candidate : this.raidProfile().attacks(this.phase())) {
            if (!this.ready(candidate) || !this.raidProfile().canStart(this, candidate)) continue;
            if (candidate == TailedBeastRaidAttack.BARRAGE) continue;
            if (TailedBeastRaidRules.gapCloser(candidate)
                && this.field_70170_p.func_82737_E() < this.gapCloserLockUntil) continue;
            Plan plan = this.planFor(candidate, focus, survey);
            if (plan == null) continue;
            // Each extra expected hit raises the weight by 75%: preference 1 and family weight 1
            // with 3 hits give 2.5. Before the later factors, a tail whip with 3 or more players
            // nearby then doubles to 5, and with 2 or more rear players triples to 15.
            double weight = this.choiceWeight(candidate)
                * (1 + 0.75 * Math.max(0, plan.hits - 1));
            if (nearby >= 3 && (candidate == TailedBeastRaidAttack.BODY_SLAM
                || candidate == TailedBeastRaidAttack.TAIL_WHIP
                || candidate == TailedBeastRaidAttack.QUICK_ROAR
                || candidate == TailedBeastRaidAttack.WING_FAN)) weight *= 2;
            if (rear >= 2 && candidate == TailedBeastRaidAttack.TAIL_WHIP) weight *= 3;
            // Frontal strikes are favoured when most nearby players stand in front of the beast.
            if (nearby - rear >= 3
                && (candidate == TailedBeastRaidAttack.CLAW_RIGHT
                    || candidate == TailedBeastRaidAttack.SWEEP
                    || candidate == TailedBeastRaidAttack.BITE
                    || candidate == TailedBeastRaidAttack.DOUBLE_PUNCH
                    || candidate == TailedBeastRaidAttack.WING_FAN)) weight *= 2;
            if (elevated > 0 && (candidate == TailedBeastRaidAttack.LEAP
                || candidate == TailedBeastRaidAttack.BOMB)) weight *= 3;
            if (candidate.rush()) {
                weight *= this.raidProfile().rushBias(this.phase());
            }
            // Rushes and leaps are favoured 2.5 times when even the nearest participant is more
            // than 18 blocks away.
            if ((candidate.rush() || candidate == TailedBeastRaidAttack.LEAP)
                && nearest > 18) weight *= 2.5;
            if (plan.aim == focus) weight *= 1.25;
            choices.add(plan);
            weights.add(weight);
            total += weight;
        }
        if (choices.isEmpty()) return null;
        // Roulette draw over the summed weights; the final return covers rounding that leaves draw
        // slightly positive.
        double draw = this.field_70146_Z.nextDouble() * total;
        for (int index = 0; index < choices.size(); ++index) {
            draw -= weights.get(index);
            if (draw <= 0) return choices.get(index);
        }
        return choices.get(choices.size() - 1);
    }

    /**
     * Bombs aim at the best bomb target and score its blast coverage. Other attacks try up to
     * eight combatants, the focus first and then by distance, and keep the aim that would hit the
     * most players; ties keep the earlier aim, so the focus wins them. An aim must be close or
     * visible, allowed by the range rules and reachable.
     */
    private Plan planFor(TailedBeastRaidAttack attack, LivingEntity focus, Survey survey) {
        if (attack.bomb()) {
            LivingEntity aim = this.bestBombTarget(Collections.emptyList(), true);
            return aim == null ? null : new Plan(attack, aim,
                this.bombCoverage(TailedBeastRaidTargets.combatBody(aim).func_213303_ch(),
                    Collections.emptyList()));
        }
        List<LivingEntity> aims = new ArrayList<>(this.participants);
        aims.removeIf(player -> !this.combatant(player));
        aims.sort(Comparator.comparingInt((LivingEntity player) -> player == focus ? 0 : 1)
            .thenComparingDouble(survey::distance));
        Plan best = null;
        for (LivingEntity aim : aims.subList(0, Math.min(8, aims.size()))) {
            Entity body = TailedBeastRaidTargets.combatBody(aim);
            double distance = survey.distance(aim);
            double elevation = body.func_226278_cu_() - this.func_226278_cu_();
            if (!survey.closeOrVisible(aim)
                || !TailedBeastRaidRules.attackAllowed(
                    this.raidProfile(), attack, distance, elevation)
                || !this.attackCanReach(attack, body)) continue;
            double hits = this.groupHits(attack, body);
            if (best == null || hits > best.hits) best = new Plan(attack, aim, hits);
        }
        return best;
    }

    /**
     * Estimates how many combatants an attack aimed at aimBody would catch. Rushes count players
     * in a lane along the rotated direction, from the envelope's rear reach to rush length plus
     * front reach, within the lane half-width. A leap counts players within slam radius of its
     * landing point, capped at leap length. Other attacks count players they can reach at that
     * facing, reporting at least 1.
     */
    private double groupHits(TailedBeastRaidAttack attack, Entity aimBody) {
        Vector3d root = this.func_213303_ch();
        Vector3d toward = horizontal(aimBody.func_213303_ch().func_178788_d(root));
        if (toward.func_189985_c() < 0.001)
            toward = new Vector3d(0, 0, 1).func_178785_b((float) Math.toRadians(-this.field_70177_z));
        Vector3d direction = toward.func_72432_b().func_178785_b(
            (float) Math.toRadians(-this.raidProfile().attackFacingOffset(attack)));
        int hits = 0;
        if (attack.rush()) {
            double halfWidth = Math.max(2, Math.max(Math.abs(this.rushEnvelope().field_72340_a),
                Math.abs(this.rushEnvelope().field_72336_d)));
            // Perpendicular to direction in the horizontal plane, used for the lateral offset.
            Vector3d side = new Vector3d(direction.field_72449_c, 0, -direction.field_72450_a);
            for (LivingEntity player : this.participants) {
                if (!this.combatant(player)) continue;
                Vector3d relative = horizontal(
                    TailedBeastRaidTargets.combatBody(player).func_213303_ch().func_178788_d(root));
                double along = relative.func_72430_b(direction);
                if (along >= this.rushEnvelope().field_72339_c
                    && along <= this.raidProfile().rushLength() + this.rushEnvelope().field_72334_f
                    && Math.abs(relative.func_72430_b(side)) <= halfWidth) ++hits;
            }
            return hits;
        }
        if (attack == TailedBeastRaidAttack.LEAP) return this.crowdAround(root.func_178787_e(
            toward.func_72432_b().func_186678_a(Math.min(this.raidProfile().leapLength(),
                toward.func_72433_c()))), this.raidProfile().slamRadius());
        float facing = (float) Math.toDegrees(Math.atan2(-direction.field_72450_a, direction.field_72449_c));
        for (LivingEntity player : this.participants) if (this.combatant(player) && this.attackCanReach(attack,
            TailedBeastRaidTargets.combatBody(player), facing)) ++hits;
        return Math.max(1, hits);
    }

    /**
     * Preference times family weight, cut to 60% when the attack repeats the last one.
     */
    private double choiceWeight(TailedBeastRaidAttack attack) {
        return this.raidProfile().attackPreference(attack)
            * TailedBeastRaidRules.familyWeight(
            this.recentFamilies, this.raidProfile().attackFamily(attack))
            * (attack == this.lastAttack ? 0.6 : 1);
    }

    /**
     * Keeps the four most recent families; null or empty families are not recorded.
     */
    private void rememberFamily(String family) {
        if (family == null || family.isEmpty()) return;
        this.recentFamilies.addLast(family);
        while (this.recentFamilies.size() > 4) this.recentFamilies.removeFirst();
    }

    private boolean cooldownReady(TailedBeastRaidAttack attack) {
        return this.field_70170_p.func_82737_E()
            >= this.cooldowns.getOrDefault(attack, 0L);
    }

    /**
     * Starts an attack aimed at a player. A target more than 4 blocks above the root must also
     * pass the range rules for that elevation.
     */
    private boolean beginAttack(
        TailedBeastRaidAttack attack,
        LivingEntity target,
        boolean chained
    ) {
        if (!this.raidProfile().canStart(this, attack)) return false;
        Entity body = TailedBeastRaidTargets.combatBody(target);
        if (!this.attackCanReach(attack, body)) return false;
        double elevation = body.func_226278_cu_() - this.func_226278_cu_();
        if (elevation > 4 && !TailedBeastRaidRules.attackAllowed(
            this.raidProfile(), attack, this.surfaceDistance(target), elevation)) return false;
        return this.beginAttackAt(attack, target, body.func_213303_ch(), chained);
    }

    /**
     * Starts an attack at a fixed point without a target, only from APPROACH; range and reach
     * checks are not applied.
     */
    protected boolean beginDirectedAttack(TailedBeastRaidAttack attack, Vector3d aim) {
        if (aim == null || this.state() != TailedBeastRaidState.APPROACH
            || !this.raidProfile().canStart(this, attack)) return false;
        return this.beginAttackAt(attack, null, aim, false);
    }

    /**
     * Fixes the committed origin, aim point and direction, sizes rushes and leaps to terrain, sets
     * up combo bookkeeping, clears per-action hit records and writes the WINDUP state. Returns
     * false before changing anything when no loaded rush route or landing spot exists.
     */
    private boolean beginAttackAt(
        TailedBeastRaidAttack attack,
        LivingEntity target,
        Vector3d aim,
        boolean chained
    ) {
        Vector3d origin = this.func_213303_ch();
        Vector3d point = aim;
        Vector3d direction = horizontal(point.func_178788_d(origin)).func_72432_b();
        if (direction.func_189985_c() < 0.01) {
            direction = new Vector3d(0, 0, 1).func_178785_b(
                (float) Math.toRadians(-this.field_70177_z));
        }
        // Apply the attack's authored facing offset once; later hit tests reuse this direction.
        direction = direction.func_178785_b(
            (float) Math.toRadians(-this.raidProfile().attackFacingOffset(attack)));
        int rushTicks = RUSH_TICKS;
        if (attack.rush()) {
            double length = 0;
            // Tries the full rush length, then 75%, 50% and 35%, and keeps the first whose route
            // is loaded. With a 30-block profile that is 30, 22.5 and 15; 10.5 is never tried
            // because it is below MINIMUM_RUSH_LENGTH. A 22.5-block rush gets ceil(30 × 0.75) = 23
            // ticks.
            for (double fraction : new double[]{1,.75,.5,.35}) {
                double candidate = this.raidProfile().rushLength() * fraction;
                if (fraction < 1 && candidate < MINIMUM_RUSH_LENGTH) break;
                if (this.rushRouteLoaded(origin, origin.func_178787_e(
                    direction.func_186678_a(candidate)))) {
                    length = candidate;
                    break;
                }
            }
            if (length <= 0) return false;
            point = origin.func_178787_e(direction.func_186678_a(length));
            // Shorter rushes take proportionally fewer ticks, keeping the travel speed.
            rushTicks = Math.max(1, (int) Math.ceil(
                RUSH_TICKS * length / this.raidProfile().rushLength()));
        }
        if (attack.bomb() && target != null && !this.hasBombTarget()) return false;
        if (attack == TailedBeastRaidAttack.LEAP) {
            double distance = Math.min(this.raidProfile().leapLength(),
                horizontal(point.func_178788_d(origin)).func_72433_c());
            point = this.safeLanding(origin.func_178787_e(direction.func_186678_a(distance)));
            if (point == null) return false;
        }
        // A fresh sequence rolls its combo budget: when the comboChance roll succeeds, 1 plus a
        // random count below maximumComboExtensions (at least 1). Final-phase rushes at a target
        // allow at least one follow-up. Chained attacks only raise the sequence recovery.
        if (!chained) {
            this.comboStep = 0;
            this.sequenceAttacks.clear();
            this.sequenceRecovery = this.raidProfile().recoveryTicks(attack);
            this.comboBudget = target != null && !attack.bomb() && this.field_70146_Z.nextDouble()
                < this.raidProfile().comboChance(this.phase())
                ? 1 + this.field_70146_Z.nextInt(Math.max(1, this.raidProfile().maximumComboExtensions(this.phase()))) : 0;
            if (target != null && this.phase() >= this.raidProfile().phaseCount()
                && attack.rush()) this.comboBudget = Math.max(this.comboBudget, 1);
        } else {
            this.sequenceRecovery = Math.max(
                this.sequenceRecovery, this.raidProfile().recoveryTicks(attack));
        }
        this.sequenceAttacks.add(attack);
        // Per-action hit and bomb records reset here, so each action, chained ones included, can
        // hit each victim once per pulse.
        this.offensiveHits.clear();
        this.nativePulseSources.clear();
        this.bombMarks.clear();
        this.bombTargets.clear();
        this.shot = 0;
        ++this.actionSerial;
        this.lastAttackTime = this.field_70170_p.func_82737_E();
        this.pursuitPath = null;
        this.func_70661_as().func_75499_g();
        if (target != null && this.pressure.containsKey(target.func_110124_au()))
            this.pressure.get(target.func_110124_au()).lastTargeted =
                this.field_70170_p.func_82737_E();
        CompoundNBT data = this.field_70180_af.func_187225_a(RAID).func_74737_b();
        this.prepareComboBlend(data, attack, chained);
        data.func_74778_a("action", attack.name());
        data.func_74778_a("state", TailedBeastRaidState.WINDUP.name());
        data.func_74772_a("start", this.field_70170_p.func_82737_E());
        data.func_74768_a("released", 0);
        data.func_74768_a("lastRelease", 0);
        data.func_74768_a("rushTicks", rushTicks);
        TailedBeastRaidEntity.putVector(data, "origin", origin);
        TailedBeastRaidEntity.putVector(data, "point", point);
        TailedBeastRaidEntity.putVector(data, "direction", direction);
        data.func_74768_a("shot", 0);
        this.field_70180_af.func_187227_b(RAID, data);
        this.turnTowards(origin.func_178787_e(direction), 6);
        // A directed bomb aims at the given point. A targeted bomb picks its first mark now, and
        // if no target qualifies every shot is marked as released so the action winds down.
        if (attack.bomb() && target == null) this.bombMarks.add(point);
        else if (attack.bomb() && !this.prepareBombMark(0))
            this.skipUnreleasedShots(attack == TailedBeastRaidAttack.BARRAGE ? this.raidProfile().barrageShots(this.phase()) : 1);
        if (!attack.bomb()) this.field_70170_p.func_184133_a(null, this.func_233580_cy_(),
            SoundEvents.field_187596_cD, SoundCategory.HOSTILE, 3, 0.5f);
        if (this.raidProfile().roarVisual(attack) != null)
            this.beastRoar(this.nextRoarVariant(), 1, true);
        return true;
    }

    /**
     * Records what the windup should blend out of when chaining from an ACTIVE attack. The blend
     * ends two ticks before the next attack's warning does, so its windup finishes on its own
     * pose. A non-rush attack blends over its remaining native ticks: with 10 remaining and an
     * 8-tick next warning, the blend lasts 6 ticks.
     */
    private void prepareComboBlend(CompoundNBT data, TailedBeastRaidAttack next, boolean chained) {
        data.func_82580_o("blendAttack");
        data.func_82580_o("blendNativeTick");
        data.func_82580_o("blendDuration");
        if (!chained || this.state() != TailedBeastRaidState.ACTIVE) return;
        // A rush blends from its committed run into the next windup.
        if (this.action().rush()) {
            double duration = Math.min(this.raidProfile().recoveryBlendTicks(this.action()),
                Math.max(0, this.raidProfile().warningTicks(next) - 2));
            if (duration > 0) {
                data.func_74778_a("blendAttack", this.action().name());
                data.func_74780_a("blendNativeTick", this.actionAge());
                data.func_74780_a("blendDuration", duration);
            }
            return;
        }
        if (this.raidProfile().contactProfile(this.action()) < 0
            && this.action() != TailedBeastRaidAttack.QUICK_ROAR) return;
        double nativeTick = this.nativeContactStart() + this.actionAge() - this.warningTicks();
        double remaining = this.raidProfile().nativeDurationTicks(this.action()) - nativeTick;
        double duration = Math.min(remaining, Math.max(0, this.raidProfile().warningTicks(next) - 2));
        if (duration <= 0) return;
        data.func_74778_a("blendAttack", this.action().name());
        data.func_74780_a("blendNativeTick", nativeTick);
        data.func_74780_a("blendDuration", duration);
    }

    private int warningTicks() {
        return this.raidProfile().warningTicks(this.action());
    }

    /**
     * Reach test from the current position, facing the body plus the attack's facing offset. Slams
     * and quick roars without pressure geometry use a cylinder of their radius from 2 below to 8
     * above the root. Attacks with neither contacts nor pressure geometry always reach.
     */
    private boolean attackCanReach(TailedBeastRaidAttack attack, Entity body) {
        if (body == null) return false;
        if (this.raidProfile().pressureGeometry(attack) == null &&
            (attack == TailedBeastRaidAttack.BODY_SLAM
            || attack == TailedBeastRaidAttack.QUICK_ROAR)) {
            double radius = attack == TailedBeastRaidAttack.BODY_SLAM
                ? this.raidProfile().slamRadius() : this.raidProfile().roarRadius();
            return MultipartCombatTargets.anyBounds(body,
                bounds -> JutsuAreaIntersection.cylinder(this.func_213303_ch(),
                    radius, this.func_226278_cu_() - 2, this.func_226278_cu_() + 8, bounds));
        }
        if (this.raidProfile().contactProfile(attack) < 0
            && this.raidProfile().pressureGeometry(attack) == null) return true;
        Vector3d direction = horizontal(body.func_213303_ch().func_178788_d(this.func_213303_ch()));
        float facing = direction.func_189985_c() < 0.001 ? this.field_70177_z
            : (float) Math.toDegrees(Math.atan2(-direction.field_72450_a, direction.field_72449_c));
        return this.attackCanReach(attack, body, facing
            + (float) this.raidProfile().attackFacingOffset(attack));
    }

    /**
     * Same test at a given facing: the body is reached if any of its bounds meets the pressure
     * shape, or meets any cached contact sample placed at the root with that facing and padded by
     * 0.3.
     */
    private boolean attackCanReach(
        TailedBeastRaidAttack attack,
        Entity body,
        float committedFacing
    ) {
        if (body == null) return false;
        if (this.raidProfile().pressureGeometry(attack) == null &&
            (attack == TailedBeastRaidAttack.BODY_SLAM
            || attack == TailedBeastRaidAttack.QUICK_ROAR)) {
            double radius = attack == TailedBeastRaidAttack.BODY_SLAM
                ? this.raidProfile().slamRadius() : this.raidProfile().roarRadius();
            return MultipartCombatTargets.anyBounds(body,
                bounds -> JutsuAreaIntersection.cylinder(this.func_213303_ch(),
                    radius, this.func_226278_cu_() - 2, this.func_226278_cu_() + 8, bounds));
        }
        if (this.raidProfile().contactProfile(attack) < 0
            && this.raidProfile().pressureGeometry(attack) == null) return true;
        return MultipartCombatTargets.anyBounds(body, bounds -> {
            TailedBeastRaidPressureGeometry pressure =
                this.raidProfile().pressureGeometry(attack);
            if (pressure != null && pressure.intersects(this.func_213303_ch(), committedFacing,
                this.profile().bodyHeight() * this.profile().scale() + 2.0, bounds)) return true;
            for (AxisAlignedBB local : this.raidProfile().contactProfile(attack) < 0
                ? Collections.<AxisAlignedBB>emptyList()
                : this.contactSamples(attack)) {
                AxisAlignedBB physical = AnimalModelGeometry.toWorld(local,
                    this.func_213303_ch(), 1, committedFacing, 0, 0).func_186662_g(0.3);
                if (physical.func_72326_a(bounds)) return true;
            }
            return false;
        });
    }

    /**
     * Builds, per attack, the expanded contact boxes in model space over 17 samples of each
     * contact window, relative to the ground plane under the root. The cache is rebuilt when the
     * profile changes or that ground plane moves by more than 0.001.
     */
    private List<AxisAlignedBB> contactSamples(TailedBeastRaidAttack attack) {
        double groundPlane = this.supportedPlane(this.func_213303_ch()) - this.func_226278_cu_();
        if (this.cachedContactSamples == null || this.cachedContactProfile != this.raidProfile()
            || Math.abs(this.cachedContactGroundPlane - groundPlane) > 0.001) {
            this.cachedContactProfile = this.raidProfile();
            this.cachedContactSamples = new EnumMap<>(TailedBeastRaidAttack.class);
            this.cachedContactGroundPlane = groundPlane;
        }
        List<AxisAlignedBB> cached = this.cachedContactSamples.get(attack);
        if (cached != null) return cached;
        List<AxisAlignedBB> samples = new ArrayList<>();
        FullTailedBeastRig.AttackProfile contact = this.raidContact(attack);
        int duration = this.raidProfile().nativeDurationTicks(attack);
        for (int pulse = 0; pulse < contact.contactCount(); ++pulse) for (int step = 0; step <= 16; ++step) {
            double age = contact.contactStart(pulse)
                + (contact.contactEnd(pulse) - contact.contactStart(pulse)) * step / 16.;
            Map<String, AxisAlignedBB> sources = this.raidProfile().contactSourceBounds(
                attack, pulse, age * duration / contact.durationTicks / 20.);
            samples.addAll(this.raidProfile().expandContactBounds(
                attack, pulse, sources, groundPlane).values());
        }
        this.cachedContactSamples.put(attack, java.util.Collections.unmodifiableList(samples));
        return samples;
    }

    /**
     * Ticks the active state lasts: RUSH_TICKS for rushes (the rush branch stops at its stored
     * rushTicks first), 36 for leaps, and for contact attacks the native tick of the last contact
     * end minus the contact start. An uncontacted quick roar lasts 8 and anything else 1. A
     * final-phase body slam lasts at least 14, so shockwaves at active ticks 2, 8 and 14 all fire.
     */
    private int activeDuration() {
        if (this.action().rush()) return RUSH_TICKS;
        if (this.action() == TailedBeastRaidAttack.LEAP) return 36;
        if (this.raidProfile().contactProfile(this.action()) >= 0) {
            FullTailedBeastRig.AttackProfile contact = this.raidContact(this.action());
            double lastContact = (double) (contact.contactEnd(contact.contactCount() - 1)
                * this.raidProfile().nativeDurationTicks(this.action())) / contact.durationTicks;
            int end = Math.max(1, (int) Math.ceil(lastContact - this.nativeContactStart()));
            return this.action() == TailedBeastRaidAttack.BODY_SLAM
                && this.phase() >= this.raidProfile().phaseCount() ? Math.max(14, end) : end;
        }
        return this.action() == TailedBeastRaidAttack.QUICK_ROAR ? 8 : 1;
    }

    /**
     * Native tick of the first contact's start, rescaled from the rig attack's tick scale; 20 for
     * an uncontacted quick roar and 0 for other uncontacted actions.
     */
    private double nativeContactStart() {
        int variant = this.raidProfile().contactProfile(this.action());
        if (variant < 0) return this.action() == TailedBeastRaidAttack.QUICK_ROAR ? 20 : 0;
        FullTailedBeastRig.AttackProfile contact = this.raidContact(this.action());
        return (double) (contact.contactStart(0)
            * this.raidProfile().nativeDurationTicks(this.action())) / contact.durationTicks;
    }

    /**
     * Looks up the rig attack profile for an action and throws if the profile's index is out of
     * range or names a different clip from the raid profile's.
     */
    private FullTailedBeastRig.AttackProfile raidContact(TailedBeastRaidAttack attack) {
        int index = this.raidProfile().contactProfile(attack);
        if (index < 0 || index >= this.profile().attackCount())
            throw new IllegalArgumentException("Invalid raid contact index: " + index);
        FullTailedBeastRig.AttackProfile contact = this.profile().attacks().get(index);
        if (!contact.clip.equals(this.raidProfile().clip(attack)))
            throw new IllegalArgumentException("Raid contact clip mismatch: " + attack);
        return contact;
    }

    /**
     * Per-tick attack driver. A profile may take the tick over entirely, and bombs run their own
     * timeline. During the warning ticks the beast may re-aim and turns up to 9 degrees toward its
     * committed direction. The first tick past the warning commits its facing and switches to
     * ACTIVE.
     */
    private void tickAttack() {
        if (this.raidProfile().tickCustomAttack(this)) return;
        int age = this.actionAge();
        TailedBeastRaidAttack attack = this.action();
        if (attack.bomb()) {
            this.tickBombAttack(age);
            return;
        }
        if (age < this.warningTicks()) {
            this.retargetWindup(attack);
            this.turnTowards(this.actionOrigin().func_178787_e(this.actionDirection()), 9);
            return;
        }
        if (this.state() == TailedBeastRaidState.WINDUP) this.activateCommittedAttack();
        int active = age - this.warningTicks();
        if (attack.rush()) {
            int rushTicks = this.field_70180_af.func_187225_a(RAID).func_150297_b("rushTicks", 99)
                ? this.field_70180_af.func_187225_a(RAID).func_74762_e("rushTicks") : RUSH_TICKS;
            if (active >= rushTicks) {
                this.finishAttack();
                return;
            }
            // Camera shake every 5 active ticks, strongest on the first.
            if (active % 5 == 0) this.shake(this.func_213303_ch(), 40,
                active == 0 ? 1.1F : 0.75F, 9);
            Vector3d before = this.func_213303_ch();
            // Each tick advances one thirtieth of the full rush length whatever the shortened tick
            // count, then sweeps damage over the distance actually covered.
            boolean clear = this.moveSubsteps(
                this.actionDirection().func_186678_a(this.raidProfile().rushLength() / RUSH_TICKS), true);
            this.damageRush(before, this.func_213303_ch());
            if (!clear) {
                this.shake(this.func_213303_ch(), 40, 1.2F, 12);
                // A rush stopped within its first third backs off both rush kinds for 120 ticks
                // and ends the combo after this attack.
                if (active < rushTicks / 3) {
                    long until = this.field_70170_p.func_82737_E() + 120;
                    this.backoff.put(TailedBeastRaidAttack.STRAIGHT_RUSH, until);
                    this.backoff.put(TailedBeastRaidAttack.CROSS_RUSH, until);
                    // A rush blocked early ends the combo and backs off both rushes.
                    this.comboBudget = this.comboStep;
                }
                this.finishAttack();
                return;
            }
        } else if (attack == TailedBeastRaidAttack.LEAP) {
            if (active == 0) this.shake(this.func_213303_ch(), 36, 0.7F, 8);
            // Leap position is a straight interpolation from origin to landing over 36 ticks, plus
            // a sine arc that peaks 8 blocks up at active tick 17. A collision before tick 12
            // backs the leap off for 120 ticks.
            Vector3d intended = this.actionOrigin().func_178787_e(this.telegraphPoint()
                .func_178788_d(this.actionOrigin()).func_186678_a(Math.min(1, (active + 1) / 36.)));
            double rise = Math.sin(Math.PI * Math.min(1, (active + 1) / 36.)) * 8;
            boolean clear = this.moveSubsteps(intended.func_72441_c(0, rise, 0)
                .func_178788_d(this.func_213303_ch()), true);
            if (!clear) {
                if (active < 12) this.backoff.put(attack,
                    this.field_70170_p.func_82737_E() + 120);
                this.comboBudget = this.comboStep;
                this.finishAttack();
                return;
            }
            // Landing at active tick 35 deals the slam circle and a strong shake before finishing.
            if (active >= 35) {
                this.damageCircle(this.func_213303_ch(), this.raidProfile().slamRadius(), attack, 0, 1);
                this.shake(this.func_213303_ch(), this.raidProfile().slamRadius() + 40, 2.0F, 26);
                this.finishAttack();
                return;
            }
            // Clears stored velocity so the flight path alone sets the position.
            this.func_213317_d(Vector3d.field_186680_a);
        } else if (this.raidProfile().contactProfile(attack) >= 0) {
            this.damageAnimatedContacts(active);
            if (attack == TailedBeastRaidAttack.BODY_SLAM) {
                // The slam circle lands at active tick 2. In the final phase, shockwaves 0, 1 and
                // 2 follow at active ticks 2, 8 and 14, and the later two shake within 44 and 51
                // blocks.
                int impact = 2;
                if (active == impact) {
                    this.damageCircle(this.func_213303_ch(), this.raidProfile().slamRadius(),
                        attack, 0, 1);
                    this.shake(this.func_213303_ch(), this.raidProfile().slamRadius() + 36,
                        1.6F, 22);
                }
                if (this.phase() >= this.raidProfile().phaseCount() && active >= impact
                    && (active - impact) % 6 == 0 && active - impact <= 12) {
                    this.damageShockwave((active - impact) / 6, attack);
                    // Later shockwave pulses also shake nearby cameras.
                    if (active > impact) this.shake(this.func_213303_ch(),
                        7 + 7 * (active - impact) / 6 + 30, 0.9F, 10);
                }
            }
        } else if (attack == TailedBeastRaidAttack.QUICK_ROAR && active == 8) {
            // The quick roar hits once at active tick 8, as a cylinder of roar radius or through
            // its pressure geometry from the mouth.
            if (this.raidProfile().pressureGeometry(attack) == null)
                this.damageCircle(this.func_213303_ch(), this.raidProfile().roarRadius(),
                    attack, 0, 1);
            else this.damagePressure(attack, 0, this.mouthSocket(0));
        }
        // Actions that reach this line end once the active age reaches activeDuration.
        if (active >= this.activeDuration()) this.finishAttack();
    }

    /**
     * Hook for re-aiming during windup; null keeps the committed direction.
     */
    protected Vector3d windupAim() {
        return null;
    }

    /**
     * Re-aims only ordinary strikes, and only when the new direction differs from the committed
     * one by more than 2 degrees; the new direction and point are written to the synced tag.
     */
    private void retargetWindup(TailedBeastRaidAttack attack) {
        if (attack.bomb() || attack.rush() || attack == TailedBeastRaidAttack.LEAP) return;
        Vector3d aim = this.windupAim();
        if (aim == null) return;
        Vector3d direction = horizontal(aim.func_178788_d(this.func_213303_ch()));
        if (direction.func_189985_c() < 0.01) return;
        direction = direction.func_72432_b().func_178785_b(
            (float) Math.toRadians(-this.raidProfile().attackFacingOffset(attack)));
        if (direction.func_72430_b(this.actionDirection()) > Math.cos(Math.toRadians(2))) return;
        CompoundNBT data = this.field_70180_af.func_187225_a(RAID).func_74737_b();
        TailedBeastRaidEntity.putVector(data, "direction", direction);
        TailedBeastRaidEntity.putVector(data, "point", aim);
        this.field_70180_af.func_187227_b(RAID, data);
    }

    protected boolean strikeCanReach(TailedBeastRaidAttack attack, Entity body) {
        return this.attackCanReach(attack, body);
    }

    /**
     * Hook giving a second origin for the line-of-effect check in hurtVictim; null means none.
     */
    protected Vector3d fallbackLineOfEffectOrigin() {
        return null;
    }

    /**
     * Snaps yaw, body and head yaw to the committed direction in one step and marks ACTIVE without
     * restarting the action clock, so ages keep counting from the windup start. Attacks without
     * their own roar visual roar on heavy strikes and on a coin flip otherwise, subject to
     * beastRoar's gaps.
     */
    private void activateCommittedAttack() {
        Vector3d direction = this.actionDirection();
        float facing = (float) Math.toDegrees(Math.atan2(-direction.field_72450_a, direction.field_72449_c));
        this.field_70177_z += MathHelper.func_76142_g(facing - this.field_70177_z);
        this.field_70761_aq = this.field_70177_z;
        this.field_70759_as = this.field_70177_z;
        this.setState(TailedBeastRaidState.ACTIVE, false);
        TailedBeastRaidAttack attack = this.action();
        if (this.raidProfile().roarVisual(attack) == null
            && (heavyStrike(attack) || voice.nextBoolean())) this.beastRoar(this.nextRoarVariant(),
            0.98F + voice.nextFloat() * 0.12F, false);
    }

    private static boolean heavyStrike(TailedBeastRaidAttack attack) {
        return attack.rush() || attack == TailedBeastRaidAttack.LEAP
            || attack == TailedBeastRaidAttack.BODY_SLAM
            || attack == TailedBeastRaidAttack.TAIL_WHIP;
    }

    /**
     * Bomb timeline: each shot's mark is chosen 40 ticks before its release tick. At the release
     * tick the orb launches from just beyond the mouth with full and one-third damage values, and
     * the next mark is prepared at once. Recovery starts only when every shot is out and no owned
     * bomb is still in flight.
     */
    private void tickBombAttack(int age) {
        int count = this.action() == TailedBeastRaidAttack.BARRAGE
            ? this.raidProfile().barrageShots(this.phase()) : 1;
        if (this.shot < count) this.turnTowards(this.telegraphPoint(), 9);
        if (this.shot < count && this.bombMarks.size() <= this.shot
            && age >= TailedBeastRaidRules.releaseTick(this.shot) - 40) {
            if (!this.prepareBombMark(this.shot)) this.skipUnreleasedShots(count);
        }
        if (this.shot < count && age >= TailedBeastRaidRules.releaseTick(this.shot)) {
            this.setState(TailedBeastRaidState.ACTIVE, false);
            Vector3d mouth = this.mouthSocket(0);
            Vector3d point = this.bombMarks.get(this.shot);
            Vector3d direction = point.func_178788_d(mouth).func_72432_b();
            if (direction.func_189985_c() < 1.0E-10) direction = this.actionDirection().func_72432_b();
            Vector3d launch = mouth.func_178787_e(direction.func_186678_a(this.bombRadius() + 0.1));
            float damage = this.bombDamage();
            TailedBeastRaidBombEntity.launch((ServerWorld) this.field_70170_p, this,
                launch, point, this.field_70146_Z.nextInt(), damage, damage / 3F,
                this.blastRadius(), this.bombRadius());
            ++this.shot;
            CompoundNBT data = this.field_70180_af.func_187225_a(RAID).func_74737_b();
            // The synced shot stays at count minus 1 so clients index a valid orb, while released
            // counts how many are out.
            data.func_74768_a("shot", Math.min(count - 1, this.shot));
            data.func_74768_a("released", this.shot);
            data.func_74768_a("lastRelease", age);
            this.field_70180_af.func_187227_b(RAID, data);
            if (this.shot < count && !this.prepareBombMark(this.shot))
                this.skipUnreleasedShots(count);
        }
        if (this.shot >= count && !TailedBeastRaidBombEntity.hasOwned(
            (ServerWorld) this.field_70170_p, this)) this.startRecovery(this.pacedRecovery(
            this.action() == TailedBeastRaidAttack.BARRAGE
                ? this.raidProfile().barrageRecovery(this.phase())
                : this.raidProfile().recoveryTicks(this.action())));
    }

    /**
     * Marks every remaining shot as released, so charge visuals stop and tickBombAttack moves on
     * to recovery once the flights land.
     */
    private void skipUnreleasedShots(int count) {
        this.shot = count;
        this.setState(TailedBeastRaidState.ACTIVE, false);
        CompoundNBT data = this.field_70180_af.func_187225_a(RAID).func_74737_b();
        data.func_74768_a("released", count);
        this.field_70180_af.func_187227_b(RAID, data);
    }

    /**
     * Picks the mark for shot index, preferring targets at a range the rules allow and then any
     * combatant, and scores each against earlier marks. The mark list is padded with the same
     * point up to index, so bombMarks.get(index) is valid even if earlier marks were skipped.
     */
    private boolean prepareBombMark(int index) {
        List<Vector3d> earlier = new ArrayList<>(
            this.bombMarks.subList(0, Math.min(index, this.bombMarks.size())));
        LivingEntity target = this.bestBombTarget(earlier, true);
        if (target == null) target = this.bestBombTarget(earlier, false);
        if (target == null) return false;
        Vector3d mark = MultipartCombatTargets.aimPoint(
            TailedBeastRaidTargets.combatBody(target), this.mouthSocket(0), 0.5);
        this.bombTargets.add(target.func_110124_au());
        this.pressure.get(target.func_110124_au()).lastTargeted = this.field_70170_p.func_82737_E();
        while (this.bombMarks.size() < index) this.bombMarks.add(mark);
        this.bombMarks.add(mark);
        CompoundNBT data = this.field_70180_af.func_187225_a(RAID).func_74737_b();
        TailedBeastRaidEntity.putVector(data, "point", mark);
        data.func_74768_a("shot", index);
        this.field_70180_af.func_187227_b(RAID, data);
        this.turnTowards(mark, 6);
        return true;
    }

    /**
     * Scores each combatant by blast coverage around its body, halved if already aimed at this
     * action, plus up to 0.3 for time since last targeted (0.3 per 600 ticks): a player last
     * targeted 300 ticks ago gains 0.15.
     */
    private LivingEntity bestBombTarget(List<Vector3d> earlierMarks, boolean requireSpacing) {
        LivingEntity best = null; double bestScore = Double.NEGATIVE_INFINITY;
        long now = this.field_70170_p.func_82737_E();
        for (LivingEntity player : this.participants) {
            if (!this.combatant(player)) continue;
            Entity body = TailedBeastRaidTargets.combatBody(player);
            if (requireSpacing && !TailedBeastRaidRules.attackAllowed(
                this.raidProfile(), TailedBeastRaidAttack.BOMB, this.surfaceDistance(player),
                body.func_226278_cu_() - this.func_226278_cu_())) continue;
            double score = this.bombCoverage(body.func_213303_ch(), earlierMarks);
            if (this.bombTargets.contains(player.func_110124_au())) score *= .5;
            Pressure record = this.pressure.get(player.func_110124_au());
            if (record != null) score += Math.min(.3, Math.max(0, now - record.lastTargeted) / 2000.);
            if (score > bestScore) { bestScore = score; best = player; }
        }
        return best;
    }

    /**
     * Sums each combatant's share of a blast at center: 1 at the center, falling to one third at
     * the radius. With radius 8, a player 4 away contributes 1 − (2/3)(0.25) ≈ 0.83; a player
     * already inside an earlier mark's radius counts 35% of that.
     */
    private double bombCoverage(Vector3d center, List<Vector3d> earlierMarks) {
        double radius = this.blastRadius(); double total = 0;
        for (LivingEntity player : this.participants) {
            if (!this.combatant(player)) continue;
            Vector3d position = TailedBeastRaidTargets.combatBody(player).func_213303_ch();
            double distance = position.func_72438_d(center);
            if (distance > radius) continue;
            double share = 1 - (2. / 3.) * (distance / radius) * (distance / radius);
            for (Vector3d mark : earlierMarks) if (position.func_72438_d(mark) <= radius) {
                share *= 0.35; break;
            }
            total += share;
        }
        return total;
    }

    private boolean hasBombTarget() {
        for (LivingEntity player : this.participants) if (this.combatant(player)) return true;
        return false;
    }

    /**
     * Samples 16 points along the rush line, each of which must be loaded, ticking, inside the
     * world border and out of deep fluid. Then checks that the root can take 8 steps of 0.4 blocks
     * (3.2 blocks) along the heading from its current box.
     */
    private boolean rushRouteLoaded(Vector3d origin, Vector3d endpoint) {
        Vector3d delta = endpoint.func_178788_d(origin);
        for (int step = 0; step <= 15; ++step) {
            Vector3d point = origin.func_178787_e(delta.func_186678_a(step / 15.));
            BlockPos block = new BlockPos(point);
            if (!this.field_70170_p.func_175667_e(block) || !this.movementChunkTicking(block)
                || !this.field_70170_p.func_175723_af().func_177746_a(block)
                || this.deepFluid(block)) return false;
        }
        AxisAlignedBB root = this.func_174813_aQ();
        Vector3d heading = horizontal(delta).func_72432_b().func_186678_a(0.4);
        for (int step = 0; step < 8; ++step) {
            if (!this.rootCanStep(root, heading)) return false;
            root = root.func_191194_a(heading);
        }
        return true;
    }

    /**
     * For each contact pulse whose window overlaps this tick, with one tick of lead, sweeps 5
     * samples from the previous tick to the next in half-tick steps clamped to the window.
     * Expanded boxes form the damage volume, and the unexpanded source boxes supply each bone's
     * knockback origin. Attacks with pressure geometry also apply it from the centre of all source
     * boxes.
     */
    private void damageAnimatedContacts(int activeAge) {
        this.profile();
        this.raidProfile().contactProfile(this.action());
        FullTailedBeastRig.AttackProfile contact = this.raidContact(this.action());
        int duration = this.raidProfile().nativeDurationTicks(this.action());
        for (int pulse = 0; pulse < contact.contactCount(); ++pulse) {
            double nativeStart = this.nativeContactStart();
            double start = (double) (contact.contactStart(pulse) * duration)
                / contact.durationTicks - nativeStart;
            double end = (double) (contact.contactEnd(pulse) * duration)
                / contact.durationTicks - nativeStart;
            // A window from active tick 10 to 14 is processed on active ticks 9 through 14.
            if (activeAge + 1 < start || activeAge > end) continue;
            Map<String, AxisAlignedBB> swept = new LinkedHashMap<>();
            Map<String, AxisAlignedBB> sources = new LinkedHashMap<>();
            // Sweep the contact from the previous tick to the next in half-tick steps
            // so a fast limb cannot pass through a target between two damage ticks.
            for (int step = 0; step <= 4; ++step) {
                double sampleAge = Math.max(start, Math.min(end, activeAge - 1 + step * 0.5));
                double nativeSeconds = (nativeStart + sampleAge) / 20.;
                Map<String, AxisAlignedBB> nativeBounds =
                    this.raidProfile().contactSourceBounds(this.action(), pulse, nativeSeconds);
                for (java.util.Map.Entry<String, AxisAlignedBB> bone : nativeBounds.entrySet()) {
                    AxisAlignedBB box = AnimalModelGeometry.toWorld(bone.getValue(),
                        this.func_213303_ch(), 1, this.field_70177_z, 0, 0);
                    AxisAlignedBB previous = sources.get(bone.getKey());
                    sources.put(bone.getKey(), previous == null ? box : previous.func_111270_a(box));
                }
                for (java.util.Map.Entry<String, AxisAlignedBB> bone : this.raidProfile()
                    .expandContactBounds(this.action(), pulse, nativeBounds,
                        this.supportedPlane(this.func_213303_ch()) - this.func_226278_cu_()).entrySet()) {
                    AxisAlignedBB box = AnimalModelGeometry.toWorld(bone.getValue(),
                        this.func_213303_ch(), 1, this.field_70177_z, 0, 0).func_186662_g(0.3);
                    AxisAlignedBB previous = swept.get(bone.getKey());
                    swept.put(bone.getKey(), previous == null ? box : previous.func_111270_a(box));
                }
            }
            for (java.util.Map.Entry<String, AxisAlignedBB> bone : swept.entrySet()) {
                AxisAlignedBB source = sources.get(bone.getKey());
                this.damageBox(bone.getValue(), this.action(), pulse, 0.65,
                    source == null ? bone.getValue().func_189972_c() : source.func_189972_c());
            }
            if (this.raidProfile().pressureGeometry(this.action()) != null) {
                AxisAlignedBB source = null;
                for (AxisAlignedBB box : sources.values())
                    source = source == null ? box : source.func_111270_a(box);
                this.damagePressure(this.action(), pulse,
                    source == null ? this.mouthSocket(0) : source.func_189972_c());
            }
        }
    }

    /**
     * Area damage through the profile's pressure shape. The effect context may absorb the whole
     * effect or cancel it at preflight against the would-be targets. Otherwise each valid victim
     * whose bounds meet the shape is passed to hurtVictim with the shape as its struck surface.
     */
    private void damagePressure(
        TailedBeastRaidAttack attack,
        int pulse,
        Vector3d source
    ) {
        TailedBeastRaidPressureGeometry geometry = this.raidProfile().pressureGeometry(attack);
        if (geometry == null) return;
        Vector3d root = this.func_213303_ch();
        float yaw = this.field_70177_z;
        double height = this.profile().bodyHeight() * this.profile().scale() + 2.0;
        AxisAlignedBB search = geometry.bounds(root, yaw, height);
        Predicate<AxisAlignedBB> within = bounds ->
            geometry.intersects(root, yaw, height, bounds);
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(
            (ServerWorld) this.field_70170_p, this.raidProfile().areaDamageRequirement(attack),
            UUID.randomUUID(), this, search, source, within)) {
            if (JutsuEffectContext.current().tryAbsorb()) return;
            List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, search, this::validVictim);
            if (JutsuEffectContext.preflightTargets(targets, victim ->
                MultipartCombatTargets.anyBounds(victim, within)
                && JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p,
                    source.func_72441_c(0, 0.5, 0), victim, within))) return;
            for (LivingEntity target : targets) if (MultipartCombatTargets.anyBounds(
                target, within)) this.hurtVictim(target, attack, pulse, 0.65, source, within);
        }
    }

    /**
     * Swept rush contact: each contact box is placed at the root's start and end positions for
     * this tick and the union is damaged, so a fast rush cannot skip a victim between ticks.
     * Knockback is 1.5, from the centre of the matching unexpanded source boxes.
     */
    private void damageRush(Vector3d from, Vector3d to) {
        Map<String, AxisAlignedBB> sources = this.raidProfile()
            .rushContactSourceBounds(this.sample(0));
        Map<String, AxisAlignedBB> contacts = this.raidProfile().expandRushContactBounds(sources,
            this.supportedPlane(to) - to.field_72448_b);
        for (java.util.Map.Entry<String, AxisAlignedBB> contact : contacts.entrySet()) {
            AxisAlignedBB local = contact.getValue();
            AxisAlignedBB a = AnimalModelGeometry.toWorld(local, from, 1, this.field_70177_z, 0, 0);
            AxisAlignedBB b = AnimalModelGeometry.toWorld(local, to, 1, this.field_70177_z, 0, 0);
            AxisAlignedBB nativeLocal = sources.get(contact.getKey());
            AxisAlignedBB nativeA = AnimalModelGeometry.toWorld(
                nativeLocal, from, 1, this.field_70177_z, 0, 0);
            AxisAlignedBB nativeB = AnimalModelGeometry.toWorld(
                nativeLocal, to, 1, this.field_70177_z, 0, 0);
            this.damageBox(a.func_111270_a(b), this.action(), 0, 1.5,
                nativeA.func_111270_a(nativeB).func_189972_c());
        }
    }

    private void damageBox(
        AxisAlignedBB box,
        TailedBeastRaidAttack attack,
        int pulse,
        double knockback
    ) {
        this.damageBox(box, attack, pulse, knockback, box.func_189972_c());
    }

    /**
     * Hits valid victims whose bounds intersect box, using box as the struck surface for line of
     * effect.
     */
    private void damageBox(
        AxisAlignedBB box,
        TailedBeastRaidAttack attack,
        int pulse,
        double knockback,
        Vector3d origin
    ) {
        for (LivingEntity target : MultipartCombatTargets.livingEntities(this.field_70170_p, box, this::validVictim))
            if (MultipartCombatTargets.anyBounds(target, bounds -> box.func_72326_a(bounds)))
                this.hurtVictim(target, attack, pulse, knockback, origin, box::func_72326_a);
    }

    /**
     * Cylinder of radius from 2 below to 8 above origin. Returning inside the scope also skips the
     * particles and sound, so absorbed or cancelled circles show nothing.
     */
    private void damageCircle(
        Vector3d origin,
        double radius,
        TailedBeastRaidAttack attack,
        int pulse,
        double knockback
    ) {
        AxisAlignedBB search = new AxisAlignedBB(origin, origin).func_72314_b(radius, 8, radius);
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterCylinder(
            (ServerWorld) this.field_70170_p, this.raidProfile().areaDamageRequirement(attack), this, origin,
            radius, 2, 8)) {
            if (JutsuEffectContext.current().tryAbsorb()) return;
            List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, search, this::validVictim);
            if (JutsuEffectContext.preflightTargets(targets, victim -> MultipartCombatTargets.anyBounds(
                victim, bounds -> JutsuAreaIntersection.cylinder(origin, radius,
                    origin.field_72448_b - 2, origin.field_72448_b + 8, bounds))
                && JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p,
                    origin.func_72441_c(0, .5, 0), victim))) return;
            for (LivingEntity target : targets) if (MultipartCombatTargets.anyBounds(target,
                bounds -> JutsuAreaIntersection.cylinder(origin, radius,
                    origin.field_72448_b - 2, origin.field_72448_b + 8, bounds)))
                this.hurtVictim(target, attack, pulse, knockback, origin);
        }
        ((ServerWorld) this.field_70170_p).func_195598_a(ParticleTypes.field_197627_t,
            origin.field_72450_a, origin.field_72448_b + 1, origin.field_72449_c,
            24, radius * 0.45, 0.7, radius * 0.45, 0.05);
        this.field_70170_p.func_184133_a(null, new BlockPos(origin), SoundEvents.field_187539_bB,
            SoundCategory.HOSTILE, 4, 0.6f);
    }

    /**
     * Wave w is a spherical shell from 7w+2 to 7w+7 blocks around the root: 2 to 7, 9 to 14, then
     * 16 to 21. Its pulse key is 20 + wave, so each wave can hit a victim already struck by the
     * slam at pulse 0 or by an earlier wave.
     */
    private void damageShockwave(int wave, TailedBeastRaidAttack attack) {
        double outer = 7 + wave * 7;
        double inner = Math.max(0, outer - 5);
        Vector3d origin = this.func_213303_ch();
        AxisAlignedBB search = new AxisAlignedBB(origin, origin).func_72314_b(outer, 3, outer);
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(
            (ServerWorld) this.field_70170_p, this.raidProfile().areaDamageRequirement(attack),
            UUID.randomUUID(), this, search, origin, bounds ->
                JutsuAreaIntersection.sphericalShell(origin, inner, outer, bounds))) {
            if (JutsuEffectContext.current().tryAbsorb()) return;
            List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, search, this::validVictim);
            if (JutsuEffectContext.preflightTargets(targets, victim -> MultipartCombatTargets.anyBounds(
                victim, bounds -> JutsuAreaIntersection.sphericalShell(origin, inner, outer, bounds))
                && JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p,
                    origin.func_72441_c(0, .5, 0), victim))) return;
            for (LivingEntity target : targets) if (MultipartCombatTargets.anyBounds(target,
                bounds -> JutsuAreaIntersection.sphericalShell(origin, inner, outer, bounds)))
                this.hurtVictim(target, attack, 20 + wave, 0.7, origin);
        }
    }

    /**
     * Players qualify only when eligible and acting as their own combat body. Other entities
     * qualify through an eligible owning player inside the arena: a companion's owner, or the
     * player ShinobiDamageFeedbackAttribution resolves.
     */
    public boolean validVictim(LivingEntity entity) {
        if (entity == this || !entity.func_70089_S()) return false;
        if (entity instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) entity;
            return eligible(player) && TailedBeastRaidTargets.combatBody(player) == player;
        }
        ServerPlayerEntity owner = entity instanceof TailedBeastCompanionEntity
            ? ((TailedBeastCompanionEntity) entity).owner()
            : ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(entity, this.field_70170_p);
        return eligible(owner) && TailedBeastRaidTargets.distanceSquared(this,
            TailedBeastRaidTargets.combatBody(owner), false)
            <= this.raidProfile().arenaRadius() * this.raidProfile().arenaRadius();
    }

    private void hurtVictim(
        LivingEntity target,
        TailedBeastRaidAttack attack,
        int pulse,
        double knockback,
        Vector3d origin
    ) {
        this.hurtVictim(target, attack, pulse, knockback, origin, bounds -> true);
    }

    /**
     * Hits one recipient once per pulse per action. A Susanoo pilot with an owner is keyed as its
     * owner, while the damage still goes to the pilot. Line of effect must hold from the origin or
     * the fallback origin. For a later pulse of a contact attack whose recipient last took the
     * exact source instance recorded for an earlier pulse, field_70172_ad is cleared so the new
     * pulse can land, and restored when the hit does not stick.
     */
    private void hurtVictim(
        LivingEntity target,
        TailedBeastRaidAttack attack,
        int pulse,
        double knockback,
        Vector3d origin,
        java.util.function.Predicate<AxisAlignedBB> struckSurface
    ) {
        LivingEntity recipient = target;
        if (target instanceof SusanooPilotEntity) {
            PlayerEntity owner = ((SusanooPilotEntity) target).getOwnerPlayer();
            if (owner != null) recipient = owner;
        }
        String key = recipient.func_110124_au() + ":" + pulse;
        if (this.offensiveHits.contains(key)) return;
        if (!JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p,
            origin.func_72441_c(0, .5, 0), target, struckSurface)) {
            Vector3d fallback = this.fallbackLineOfEffectOrigin();
            if (fallback == null || !JutsuRadialCombat.hasAreaLineOfEffect(
                this.field_70170_p, fallback, target, struckSurface)) return;
        }
        float damage = this.outgoingDamage(attack);
        DamageSource source = JutsuEffectContext.isArea()
            ? this.raidProfile().areaDamageSource(this, attack)
            : this.raidProfile().damageSource(this, attack);
        boolean laterPulse = false;
        DamageSource previousSource = recipient.func_189748_bU();
        if (pulse > 0 && this.raidProfile().contactProfile(attack) >= 0
            && pulse < this.raidContact(attack).contactCount())
            for (int previous = 0; previous < pulse; ++previous) {
                String previousKey = recipient.func_110124_au() + ":" + previous;
                if (previousSource != null && this.offensiveHits.contains(previousKey)
                    && this.nativePulseSources.get(previousKey) == previousSource)
                    laterPulse = true;
            }
        boolean releaseOwnImmunity = laterPulse;
        int immunity = recipient.field_70172_ad;
        float health = recipient.func_110143_aJ();
        float absorption = recipient.func_110139_bj();
        if (releaseOwnImmunity) recipient.field_70172_ad = 0;
        boolean accepted = false;
        boolean consumed = false;
        try {
            accepted = target.func_70097_a(source, damage);
        } finally {
            // A hit counts as consumed only when health or absorption actually fell, and only then
            // is its source remembered for later pulses.
            consumed = recipient.func_110143_aJ() < health || recipient.func_110139_bj() < absorption;
            if (releaseOwnImmunity && (!accepted || !consumed)) recipient.field_70172_ad = immunity;
        }
        if (!accepted) return;
        this.offensiveHits.add(key);
        if (consumed && this.raidProfile().contactProfile(attack) >= 0 && pulse >= 0
            && pulse < this.raidContact(attack).contactCount())
            this.nativePulseSources.put(key, source);
        // Knockback pushes horizontally away from origin with a 0.22 lift, and field_70133_I is
        // set.
        Vector3d delta = horizontal(target.func_213303_ch().func_178788_d(origin)).func_72432_b();
        target.func_213317_d(target.func_213322_ci().func_178787_e(delta.func_186678_a(knockback))
            .func_72441_c(0, 0.22, 0));
        target.field_70133_I = true;
    }

    private boolean moveSubsteps(Vector3d displacement, boolean committed) {
        return this.moveSubsteps(displacement, committed, true);
    }

    /**
     * With apply false, only checks whether the root could take one horizontal step of at most 0.4
     * blocks. Otherwise moves in equal substeps no longer than 0.4 blocks, including gravity
     * unless leaping; a horizontal move of 1 with vertical -0.08 splits into 3 steps. Returns
     * false when a substep may not enter its box or covers less than half its horizontal length.
     */
    private boolean moveSubsteps(Vector3d displacement, boolean committed, boolean apply) {
        boolean leap = this.action() == TailedBeastRaidAttack.LEAP
            && this.state() == TailedBeastRaidState.ACTIVE;
        Vector3d horizontal = horizontal(displacement);
        if (!apply) return this.rootCanStep(this.func_174813_aQ(),
            horizontal.func_189985_c() < 1.0E-8 ? horizontal
                : horizontal.func_72432_b().func_186678_a(Math.min(0.4, horizontal.func_72433_c())));
        double vertical = leap ? displacement.field_72448_b
            // Ordinary movement carries gravity along with the horizontal step.
            : this.func_213322_ci().field_72448_b - GRAVITY;
        Vector3d velocity = new Vector3d(displacement.field_72450_a, vertical,
            displacement.field_72449_c);
        int steps = Math.max(1, (int) Math.ceil(velocity.func_72433_c() / 0.4));
        Vector3d step = velocity.func_186678_a(1. / steps);
        Vector3d stepHorizontal = horizontal(step);
        boolean clear = true;
        boolean landed = false;
        for (int index = 0; index < steps; ++index) {
            if (!this.rootMayEnter(this.func_174813_aQ().func_191194_a(step), leap)) {
                clear = false;
                break;
            }
            Vector3d before = this.func_213303_ch();
            this.func_213315_a(MoverType.SELF, step);
            landed |= this.field_70124_G && step.field_72448_b < 0;
            if (stepHorizontal.func_189985_c() > 1.0E-6 && horizontal(
                this.func_213303_ch().func_178788_d(before)).func_189985_c()
                < stepHorizontal.func_189985_c() * 0.25) {
                clear = false;
                break;
            }
        }
        this.movedThisTick = true;
        // After a non-leap move, vertical velocity continues with 0.98 drag while airborne and is
        // cleared after landing.
        if (!leap) this.func_213293_j(0, !landed && !this.field_70122_E
            ? vertical * 0.98 : 0, 0);
        if (this.field_70122_E) this.field_70143_R = 0;
        return clear;
    }

    /**
     * Falls under gravity on ticks when nothing else moved the root, and will not fall into a box
     * rootMayEnter refuses.
     */
    private void applyRootGravity() {
        if (this.movedThisTick) return;
        double vertical = this.func_213322_ci().field_72448_b - GRAVITY;
        if (!this.rootMayEnter(this.func_174813_aQ().func_72317_d(0, vertical, 0), false)) return;
        this.func_213315_a(MoverType.SELF, new Vector3d(0, vertical, 0));
        this.func_213293_j(0, this.field_70122_E ? 0 : vertical * 0.98, 0);
        if (this.field_70122_E) this.field_70143_R = 0;
    }

    /**
     * Gate for the root moves made here: the area around the feet block must be loaded and ticking
     * and the box inside the world border. Deep fluid blocks the move unless airborne.
     */
    private boolean rootMayEnter(AxisAlignedBB box, boolean airborne) {
        BlockPos feet = new BlockPos(box.func_189972_c().field_72450_a, box.field_72338_b,
            box.func_189972_c().field_72449_c);
        if (!this.field_70170_p.isAreaLoaded(feet, 1) || !this.movementChunkTicking(feet)
            || !this.field_70170_p.func_175723_af().func_177743_a(box)) return false;
        return airborne || !this.deepFluid(feet);
    }

    /**
     * Accepts a flat step into a collision-free box. Otherwise accepts it when both the target box
     * and the current box, raised by the step height, are collision-free.
     */
    private boolean rootCanStep(AxisAlignedBB box, Vector3d step) {
        AxisAlignedBB next = box.func_191194_a(step);
        if (!this.rootMayEnter(next, false)) return false;
        if (this.field_70170_p.func_226665_a__(this, next)) return true;
        // Otherwise try stepping up by the step height; the raised current box must
        // also be clear so the step cannot pass through a low ceiling.
        return this.field_70170_p.func_226665_a__(this, next.func_72317_d(0, this.field_70138_W, 0))
            && this.field_70170_p.func_226665_a__(this, box.func_72317_d(0, this.field_70138_W, 0));
    }

    /**
     * Deep means fluid in the feet block and in both blocks above it.
     */
    private boolean deepFluid(BlockPos feet) {
        return !this.field_70170_p.func_204610_c(feet).func_206888_e()
            && !this.field_70170_p.func_204610_c(feet.func_177984_a()).func_206888_e()
            && !this.field_70170_p.func_204610_c(feet.func_177981_b(2)).func_206888_e();
    }

    /**
     * When a roar cannot play because of the state or the vocal gaps, it is retried every 40
     * ticks.
     */
    private void tickAmbientRoar(long now) {
        if (this.nextAmbientRoarAt == 0) this.nextAmbientRoarAt = now + AMBIENT_ROAR_MIN_TICKS / 2
            + this.voice.nextInt(AMBIENT_ROAR_MIN_TICKS);
        if (now < this.nextAmbientRoarAt) return;
        TailedBeastRaidState state = this.state();
        if (state != TailedBeastRaidState.INTRO && state != TailedBeastRaidState.PHASE_TRANSITION
            && state != TailedBeastRaidState.DEATH
            && this.beastRoar(this.nextRoarVariant(), 0.94F + this.voice.nextFloat() * 0.12F, false))
            this.nextAmbientRoarAt = now + AMBIENT_ROAR_MIN_TICKS
                + this.voice.nextInt(AMBIENT_ROAR_MAX_TICKS - AMBIENT_ROAR_MIN_TICKS);
        else this.nextAmbientRoarAt = now + 40;
    }

    /**
     * After the first roar, which is random, alternates between the two variants.
     */
    private int nextRoarVariant() {
        return this.lastRoarVariant == 1 ? 2 : this.lastRoarVariant == 2 ? 1
            : 1 + this.voice.nextInt(2);
    }

    /**
     * Non-priority roars respect the vocal gap and the phase-roar quiet time. Every roar played
     * through here pushes the next ambient roar at least 240 ticks out.
     */
    private boolean beastRoar(int variant, float pitch, boolean priority) {
        if (this.field_70170_p.field_72995_K) return false;
        long now = this.field_70170_p.func_82737_E();
        if (!priority && (now - this.lastVocalAt < VOCAL_GAP_TICKS
            || now - this.lastPhaseRoarAt < PHASE_ROAR_QUIET_TICKS)) return false;
        ResourceLocation id = this.raidProfile().roarSound(variant);
        if (!IceeramenModElements.sounds.containsKey(id))
            id = FALLBACK_ROARS[variant == 2 ? 1 : 0];
        this.roar(id, pitch);
        this.lastVocalAt = now;
        this.lastRoarVariant = variant;
        this.nextAmbientRoarAt = Math.max(this.nextAmbientRoarAt,
            now + AMBIENT_ROAR_MIN_TICKS);
        return true;
    }

    /**
     * Plays from the centre of the part bounds when known, else from the root.
     */
    private void roar(ResourceLocation id, float pitch) {
        SoundEvent sound = IceeramenModElements.sounds.get(id);
        if (sound == null) return;
        Vector3d at = this.anatomyBounds == null ? this.func_213303_ch()
            : this.anatomyBounds.func_189972_c();
        this.field_70170_p.func_184148_a(null, at.field_72450_a, at.field_72448_b,
            at.field_72449_c, sound, SoundCategory.HOSTILE, ROAR_VOLUME, pitch);
    }

    /**
     * Clamps strength to 2 and duration to 40 ticks; the seed mixes entity id, action serial and
     * world time.
     */
    private void shake(Vector3d center, double radius, float strength, int duration) {
        JutsuCameraShake.send(this.field_70170_p, center, radius, Math.min(2.0F, strength),
            Math.min(40, duration), (int) (this.func_145782_y() * 31L
                + this.actionSerial * 7919L + this.field_70170_p.func_82737_E()));
    }

    // Top of the first solid floor within three blocks below the feet that lies no
    // more than a contact step above them; far below the feet when there is none.
    private double supportedPlane(Vector3d feet) {
        // Feet at y 64.0 over an empty feet block and a full block at 63 give 64.0. A full block
        // at 64 itself would give 65.0, which is still within the 1.25 step. An unloaded block
        // ends the scan, and with no floor the result is feet minus 20.
        BlockPos block = new BlockPos(feet);
        for (int offset = 0; offset >= -3; --offset) {
            BlockPos floor = block.func_177982_a(0, offset, 0);
            if (!this.field_70170_p.func_175667_e(floor)) break;
            VoxelShape shape = this.field_70170_p.func_180495_p(floor).func_196952_d(
                this.field_70170_p, floor);
            if (shape.func_197766_b()) continue;
            double top = floor.func_177956_o() + shape.func_197752_a().field_72337_e;
            if (top <= feet.field_72448_b + CONTACT_STEP_HEIGHT + 0.01) return top;
        }
        return feet.field_72448_b - 20;
    }

    /**
     * Searches the column through point from 6 blocks above to 8 below for feet positions over a
     * solid floor and out of deep fluid, with the feet or head block free of fluid and the root
     * box collision-free 0.01 above the floor top. Returns the first, highest match, else null.
     * The point itself must be loaded, ticking and inside the border.
     */
    private Vector3d safeLanding(Vector3d point) {
        BlockPos cursor = new BlockPos(point);
        if (!this.field_70170_p.func_175667_e(cursor)
            || !this.field_70170_p.func_175723_af().func_177746_a(cursor)
            || !this.movementChunkTicking(cursor)) return null;
        // Root box moved to the origin so it can be offset to each candidate landing.
        AxisAlignedBB root = this.func_174813_aQ().func_72317_d(
            -this.func_226277_ct_(), -this.func_226278_cu_(), -this.func_226281_cx_());
        for (int offset = 6; offset >= -8; --offset) {
            BlockPos feet = cursor.func_177982_a(0, offset, 0);
            if (!this.field_70170_p.func_175667_e(feet)
                || this.field_70170_p.func_180495_p(feet.func_177977_b())
                    .func_196952_d(this.field_70170_p, feet.func_177977_b()).func_197766_b()) continue;
            Vector3d landing = new Vector3d(point.field_72450_a,
                feet.func_177977_b().func_177956_o()
                    + this.field_70170_p.func_180495_p(feet.func_177977_b())
                        .func_196952_d(this.field_70170_p, feet.func_177977_b())
                        .func_197758_c(Direction.Axis.Y),
                point.field_72449_c);
            if (this.deepFluid(feet)) continue;
            if ((this.field_70170_p.func_204610_c(feet).func_206888_e()
                || this.field_70170_p.func_204610_c(feet.func_177984_a()).func_206888_e())
                && this.field_70170_p.func_226665_a__(this, root.func_191194_a(landing)
                    .func_72317_d(0, 0.01, 0))) return landing;
        }
        return null;
    }

    /**
     * Client worlds always pass; on the server the destination chunk must pass the chunk
     * provider's check.
     */
    private boolean movementChunkTicking(BlockPos destination) {
        return !(this.field_70170_p instanceof ServerWorld)
            || ((ServerWorld) this.field_70170_p).func_72863_F().func_222865_a(
                new ChunkPos(destination));
    }

    /**
     * Turns toward point by at most maximumTurn degrees along the shorter arc, keeping body and
     * head yaw equal to the yaw.
     */
    private void turnTowards(Vector3d point, float maximumTurn) {
        Vector3d delta = point.func_178788_d(this.func_213303_ch());
        float desired = (float) Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c));
        this.field_70177_z += MathHelper.func_76131_a(MathHelper.func_76142_g(desired - this.field_70177_z),
            -maximumTurn, maximumTurn);
        this.field_70761_aq = this.field_70177_z;
        this.field_70759_as = this.field_70177_z;
    }

    private void startRecovery(int ticks) {
        this.startRecovery(ticks, false);
    }

    /**
     * Enters RECOVERY after recording in the tag the native tick the interrupted or finished
     * animation has reached, so recovery can play it out. Recovery lasts at least the remaining
     * native ticks plus the blend (rushes count only the blend), and turning waits until then. For
     * a 50-tick native clip stopped at tick 30 with a 10-tick blend, settle is 30 ticks.
     */
    private void startRecovery(int ticks, boolean roarTail) {
        CompoundNBT data = this.field_70180_af.func_187225_a(RAID).func_74737_b();
        data.func_74757_a("roarTail", roarTail);
        if ((this.state() == TailedBeastRaidState.ACTIVE || this.state() == TailedBeastRaidState.WINDUP)
            && this.action().bomb() && data.func_74762_e("released")
                >= (this.action() == TailedBeastRaidAttack.BARRAGE
                    ? this.raidProfile().barrageShots(this.phase()) : 1)
        ) data.func_74780_a("recoveryNativeTick", this.bombAnimationAge(this.actionAge()));
        else if (this.state() == TailedBeastRaidState.ACTIVE && this.action().rush())
            data.func_74780_a("recoveryNativeTick", this.actionAge());
        else if ((this.state() == TailedBeastRaidState.ACTIVE
            || this.state() == TailedBeastRaidState.WINDUP)
            && (this.raidProfile().contactProfile(this.action()) >= 0
            || this.action() == TailedBeastRaidAttack.QUICK_ROAR)) {
            double nativeStart = this.nativeContactStart();
            double age = this.actionAge();
            double nativeTick = this.state() == TailedBeastRaidState.WINDUP
                ? nativeStart * age / Math.max(1, this.warningTicks())
                : nativeStart + age - this.warningTicks();
            data.func_74780_a("recoveryNativeTick", nativeTick);
        } else data.func_82580_o("recoveryNativeTick");
        int settle = 0;
        if (data.func_150297_b("recoveryNativeTick", 99)) {
            double nativeTick = data.func_74769_h("recoveryNativeTick");
            double end = this.action().bomb() ? 112
                : this.action().rush() ? nativeTick
                : this.raidProfile().nativeDurationTicks(this.action());
            settle = (int) Math.ceil(Math.max(0, end - nativeTick)
                + this.raidProfile().recoveryBlendTicks(this.action()));
        }
        ticks = Math.max(ticks, settle);
        this.field_70180_af.func_187227_b(RAID, data);
        this.recoveryTurnAt = this.field_70170_p.func_82737_E() + settle;
        ticks = this.recoveryTicks(ticks);
        this.recoveryEnd = this.field_70170_p.func_82737_E() + ticks;
        this.setState(TailedBeastRaidState.RECOVERY, true);
        this.func_70661_as().func_75499_g();
        this.func_213293_j(0, this.func_213322_ci().field_72448_b, 0);
    }

    /**
     * Authored damage times the phase scale times the locked factor.
     */
    public float outgoingDamage(TailedBeastRaidAttack attack) {
        return (float) (this.raidProfile().attackDamage(attack)
            * this.raidProfile().damageScale(this.phase())
            * this.lockedDamageFactor);
    }

    /**
     * Ends the current action. While the combo budget allows, it tries the profile's follow-ups
     * for this attack, then the phase's other non-bomb attacks in random order, skipping any that
     * are unready, cannot start or that TailedBeastRaidRules refuses; the first that plans and
     * starts chains without recovery. Otherwise recovery uses the longest authored recovery in the
     * sequence, scaled by phase, with a roar tail if the finished attack had a roar visual.
     */
    public void finishAttack() {
        TailedBeastRaidAttack completed = this.action();
        this.lastAttack = completed;
        this.rememberFamily(this.raidProfile().attackFamily(completed));
        ++this.targetActions;
        if (this.comboStep < this.comboBudget && !completed.bomb()) {
            ++this.comboStep;
            LivingEntity focus = this.target();
            if (focus == null) {
                this.selectTarget();
                focus = this.target();
            }
            if (focus != null) {
                List<TailedBeastRaidAttack> options = new ArrayList<>(
                    this.raidProfile().comboFollowUps(this.phase(), completed));
                List<TailedBeastRaidAttack> extensions = new ArrayList<>();
                for (TailedBeastRaidAttack attack : this.raidProfile().attacks(this.phase()))
                    if (!attack.bomb() && attack != completed && !options.contains(attack))
                        extensions.add(attack);
                Collections.shuffle(extensions, this.field_70146_Z);
                options.addAll(extensions);
                Survey survey = new Survey();
                for (TailedBeastRaidAttack next : options) {
                    if (!this.raidProfile().attacks(this.phase()).contains(next)
                        || !this.ready(next) || !this.raidProfile().canStart(this, next)
                        || !TailedBeastRaidRules.comboMayAdd(this.sequenceAttacks, next)) continue;
                    Plan plan = this.planFor(next, focus, survey);
                    if (plan != null && this.beginAttack(next, plan.aim, true)) return;
                }
            }
        }
        this.startRecovery(this.pacedRecovery(
            Math.max(this.sequenceRecovery, this.raidProfile().recoveryTicks(completed))),
            this.raidProfile().roarVisual(completed) != null);
    }

    /**
     * Scales recovery by the phase factor with a floor of 10 ticks: 40 authored ticks at 0.5 give
     * 20, and at 0.2 give 10.
     */
    private int pacedRecovery(int authored) {
        return Math.max(10, (int) Math.round(authored * this.raidProfile().recoveryScale(this.phase())));
    }

    /**
     * Puts every non-bomb attack in the finished sequence on the last attack's cooldown, scaled by
     * phase. A finished bomb sets the cooldowns of both bomb kinds. A gap-closer streak of 2 or
     * more from TailedBeastRaidRules locks gap closers for 80 ticks.
     */
    private void finishRecovery() {
        TailedBeastRaidAttack completed = this.action();
        this.lastAttack = completed;
        if (completed.bomb()) this.rememberFamily(this.raidProfile().attackFamily(completed));
        long now = this.field_70170_p.func_82737_E();
        long ordinary = now + Math.round(this.raidProfile().attackCooldownTicks(completed)
            * this.raidProfile().cooldownScale(this.phase()));
        for (TailedBeastRaidAttack performed : this.sequenceAttacks)
            if (!performed.bomb()) this.cooldowns.put(performed, ordinary);
        this.gapCloserStreak = TailedBeastRaidRules.gapCloserStreak(
            this.gapCloserStreak, this.sequenceAttacks);
        if (this.gapCloserStreak >= 2) {
            this.gapCloserStreak = 0;
            this.gapCloserLockUntil = now + 80;
        }
        this.sequenceAttacks.clear();
        this.cooldowns.put(completed, completed.bomb() ? now
            + this.bombCooldownTicks(completed == TailedBeastRaidAttack.BARRAGE) : ordinary);
        if (completed.bomb()) {
            this.cooldowns.put(TailedBeastRaidAttack.BOMB, now + this.bombCooldownTicks(false));
            this.cooldowns.put(TailedBeastRaidAttack.BARRAGE, now + this.bombCooldownTicks(true));
        }
        this.beginApproach();
    }

    /**
     * Returns to APPROACH with the clock restarted, the root cleared and the target re-picked; the
     * first attack draw waits for the phase's approach downtime.
     */
    private void beginApproach() {
        this.setState(TailedBeastRaidState.APPROACH, true);
        this.clearRaidRoot();
        this.selectTarget();
        this.approachSince = this.field_70170_p.func_82737_E();
        this.progressAnchor = null;
        this.nextAttackAt = this.field_70170_p.func_82737_E()
            + this.raidProfile().approachDowntimeTicks(this.phase());
        CompoundNBT data = this.field_70180_af.func_187225_a(RAID).func_74737_b();
        data.func_74778_a("action", TailedBeastRaidAttack.NONE.name());
        this.field_70180_af.func_187227_b(RAID, data);
    }

    /**
     * Cancels bombs, hits, combo and root, changes the epoch, syncs the new phase with LONG_ROAR,
     * and plays the phase roar (deeper from phase 3) alongside a priority beast roar.
     */
    private void transitionPhase(int phase) {
        this.removeOwnedAttacks();
        this.offensiveHits.clear();
        this.nativePulseSources.clear();
        this.comboStep = 0;
        this.comboBudget = 0;
        this.clearRaidRoot();
        this.bumpEpoch();
        CompoundNBT data = this.field_70180_af.func_187225_a(RAID).func_74737_b();
        data.func_74768_a("phase", phase);
        data.func_74778_a("action", TailedBeastRaidAttack.LONG_ROAR.name());
        this.field_70180_af.func_187227_b(RAID, data);
        this.setState(TailedBeastRaidState.PHASE_TRANSITION, true);
        this.func_213293_j(0, this.func_213322_ci().field_72448_b, 0);
        this.lastPhaseRoarAt = this.field_70170_p.func_82737_E();
        this.roar(PHASE_ROAR, phase >= 3 ? 0.92F : 1);
        this.beastRoar(1, phase >= 3 ? 0.86F : 0.92F, true);
    }

    /**
     * Full reset: clears every per-encounter record, restores full health and phase 1, enters
     * RESETTING and removes all players from the boss bar; tickRaid returns to APPROACH 80 ticks
     * later.
     */
    public void resetEncounter() {
        this.removeOwnedAttacks();
        this.bumpEpoch();
        this.clearRaidRoot();
        this.pressure.clear();
        this.damageLedger.clear();
        this.cooldowns.clear();
        this.recentFamilies.clear();
        this.bombMarks.clear();
        this.bombTargets.clear();
        this.offensiveHits.clear();
        this.nativePulseSources.clear();
        this.targetId = null;
        this.sequenceAttacks.clear();
        this.detourUntil = 0;
        this.shot = 0;
        this.comboStep = 0;
        this.comboBudget = 0;
        this.backoff.clear();
        this.gapCloserStreak = 0;
        this.gapCloserLockUntil = 0;
        this.progressAnchor = null;
        this.pursuitPath = null;
        this.func_70606_j(this.func_110138_aP());
        CompoundNBT data = this.field_70180_af.func_187225_a(RAID).func_74737_b();
        data.func_74768_a("phase", 1);
        data.func_74778_a("action", TailedBeastRaidAttack.LONG_ROAR.name());
        this.field_70180_af.func_187227_b(RAID, data);
        this.setState(TailedBeastRaidState.RESETTING, true);
        this.bossBar.func_201360_b();
    }

    /**
     * Wraps from Integer.MAX_VALUE back to 1 instead of overflowing.
     */
    private void bumpEpoch() {
        CompoundNBT data = this.field_70180_af.func_187225_a(RAID).func_74737_b();
        data.func_74768_a("epoch", this.encounterEpoch() == Integer.MAX_VALUE ? 1 : this.encounterEpoch() + 1);
        this.field_70180_af.func_187227_b(RAID, data);
    }

    /**
     * Writes the state and restarts the action clock only when asked, so committing to ACTIVE
     * keeps the windup start and ages stay continuous.
     */
    private void setState(TailedBeastRaidState state, boolean resetClock) {
        CompoundNBT data = this.field_70180_af.func_187225_a(RAID).func_74737_b();
        data.func_74778_a("state", state.name());
        if (resetClock) data.func_74772_a("start", this.field_70170_p.func_82737_E());
        this.field_70180_af.func_187227_b(RAID, data);
    }

    /**
     * Positions the part entities from the pose at partial 0 and rebuilds anatomyBounds; a dead
     * raid and any unused parts are cleared.
     */
    private void updateAnatomy() {
        if (!this.raidAlive()) {
            for (TailedBeastRaidPartEntity part : this.parts) part.clear();
            return;
        }
        int index = 0;
        this.anatomyBounds = null;
        for (AxisAlignedBB local : this.profile().partBounds(this.sample(0)).values()) {
            if (index >= this.parts.length) throw new IllegalStateException(
                "Raid anatomical groups changed after construction");
            AxisAlignedBB box = AnimalModelGeometry.toWorld(local, this.func_213303_ch(),
                1, this.field_70177_z, 0, 0);
            this.parts[index++].update(box);
            this.anatomyBounds = this.anatomyBounds == null ? box : this.anatomyBounds.func_111270_a(box);
        }
        while (index < this.parts.length) this.parts[index++].clear();
    }

    /**
     * The label reads name · phase · health percent with one decimal and a point separator, such
     * as 73.4%, and the bar turns red when enraged. Players leave the bar when they stop being
     * participants, and all of them leave when showsBossBar is false.
     */
    private void updateBossBar() {
        this.bossBar.func_186739_a(new StringTextComponent(this.raidProfile().displayName() + " · "
            + this.raidProfile().phaseDisplayName(this.phase()) + " · "
            + String.format(Locale.ROOT, "%.1f%%", 100 * this.func_110143_aJ()
            / this.func_110138_aP())));
        this.bossBar.func_186735_a(MathHelper.func_76131_a(this.func_110143_aJ()
            / this.func_110138_aP(), 0, 1));
        this.bossBar.func_186745_a(this.isEnraged() ? BossInfo.Color.RED : BossInfo.Color.YELLOW);
        Set<ServerPlayerEntity> present = new HashSet<>();
        if (this.showsBossBar()) for (LivingEntity entity : this.participants)
            if (entity instanceof ServerPlayerEntity) present.add((ServerPlayerEntity) entity);
        for (ServerPlayerEntity player : new ArrayList<>(this.bossBar.func_186757_c()))
            if (!present.contains(player)) this.bossBar.func_186761_b(player);
        for (ServerPlayerEntity player : present) this.bossBar.func_186760_a(player);
    }

    private void removeOwnedAttacks() {
        if (this.field_70170_p instanceof ServerWorld)
            TailedBeastRaidBombEntity.removeOwned((ServerWorld) this.field_70170_p, this);
    }

    /**
     * Lethal damage before the last phase does not kill: health is set to 1 and the next phase
     * begins. When phases are disabled or the last phase falls, the raid clears its bombs and bar,
     * enters DEATH and hands over to the inherited death handling.
     */
    @Override
    public void func_70645_a(DamageSource source) {
        if (this.phasesEnabled() && this.phase() < this.raidProfile().phaseCount()) {
            this.func_70606_j(1.0F);
            this.transitionPhase(this.phase() + 1);
            return;
        }
        this.removeOwnedAttacks();
        this.bumpEpoch();
        this.clearRaidRoot();
        this.setState(TailedBeastRaidState.DEATH, true);
        this.beastRoar(2, 0.8F, true);
        CompoundNBT data = this.field_70180_af.func_187225_a(RAID).func_74737_b();
        data.func_74778_a("action", TailedBeastRaidAttack.DEATH.name());
        this.field_70180_af.func_187227_b(RAID, data);
        this.bossBar.func_201360_b();
        this.updateAnatomy();
        super.func_70645_a(source);
    }

    /**
     * Counts death ticks against the profile's death duration and removes the entity on the server
     * when the count is reached.
     */
    protected void func_70609_aI() {
        ++this.field_70725_aQ;
        if (this.field_70725_aQ >= this.raidProfile().deathTicks() && !this.field_70170_p.field_72995_K) this.func_70106_y();
    }

    /**
     * Cleans up bombs, the boss bar and the parts before the inherited removal.
     */
    @Override
    public void func_70106_y() {
        this.removeOwnedAttacks();
        if (this.bossBar != null) this.bossBar.func_201360_b();
        if (this.parts != null) for (TailedBeastRaidPartEntity part : this.parts) if (part != null)
            part.clear();
        super.func_70106_y();
    }

    /**
     * Saves the locked values, a copy of the synced state, the root cooldown, attack cooldowns,
     * last attack and recent families.
     */
    @Override
    public void func_213281_b(CompoundNBT tag) {
        tag.func_74780_a("RaidMaximum", this.lockedMaximum);
        tag.func_218657_a("RaidState", this.field_70180_af.func_187225_a(RAID).func_74737_b());
        tag.func_74772_a("RaidRootCooldown", this.nextRoot);
        tag.func_74780_a("RaidDamageMultiplier", this.lockedDamageFactor);
        CompoundNBT gates = new CompoundNBT();
        for (java.util.Map.Entry<TailedBeastRaidAttack, Long> gate : this.cooldowns.entrySet())
            gates.func_74772_a(gate.getKey().name(), gate.getValue());
        tag.func_218657_a("RaidCooldowns", gates);
        tag.func_74778_a("RaidLastAttack", this.lastAttack.name());
        super.func_213281_b(tag);
        ListNBT families = new ListNBT();
        for (String family : this.recentFamilies)
            families.add(StringNBT.func_229705_a_(family));
        tag.func_218657_a("RaidFamilies", families);
    }

    /**
     * Validates saved values against the profile: maximum health must be finite, positive and
     * within maximumSavedHealth, and the damage factor within 100 times the strength multiplier;
     * otherwise fresh values are used. The saved state is re-synced with the locked maximum, no
     * roar tail and the phase clamped to the profile's range. A raid loaded with health is flagged
     * reloaded, and one loaded without it is forced into DEATH.
     */
    @Override
    public void func_70037_a(CompoundNBT tag) {
        double maximum = tag.func_74769_h("RaidMaximum");
        this.lockedMaximum = Double.isFinite(maximum) && maximum > 0
            && maximum <= this.raidProfile().maximumSavedHealth()
            ? maximum : this.raidProfile().maximumHealth();
        double multiplier = tag.func_74769_h("RaidDamageMultiplier");
        this.lockedDamageFactor = Double.isFinite(multiplier) && multiplier > 0
            && multiplier <= 100 * this.raidProfile().strengthMultiplier() ? multiplier
            : TailedBeastRaidConfig.damageMultiplier() * this.raidProfile().strengthMultiplier();
        CompoundNBT state = tag.func_74775_l("RaidState").func_74737_b();
        state.func_74780_a("maximum", this.lockedMaximum);
        // A reloaded raid never resumes a roar tail.
        state.func_74757_a("roarTail", false);
        // Clamp the saved phase to the profile's phase range.
        state.func_74768_a("phase", MathHelper.func_76125_a(
            state.func_74762_e("phase"), 1, this.raidProfile().phaseCount()));
        this.field_70180_af.func_187227_b(RAID, state);
        super.func_70037_a(tag);
        this.nextRoot = Math.max(0, tag.func_74763_f("RaidRootCooldown"));
        this.cooldowns.clear();
        CompoundNBT gates = tag.func_74775_l("RaidCooldowns");
        for (TailedBeastRaidAttack attack : TailedBeastRaidAttack.values())
            if (gates.func_150297_b(attack.name(), 99))
                this.cooldowns.put(attack, Math.max(0, gates.func_74763_f(attack.name())));
        this.lastAttack = enumValue(TailedBeastRaidAttack.class,
            tag.func_74779_i("RaidLastAttack"), TailedBeastRaidAttack.NONE);
        this.recentFamilies.clear();
        ListNBT families = tag.func_150295_c("RaidFamilies", 8);
        // rememberFamily keeps only the last four families here too.
        for (int index = 0; index < families.size(); ++index) this.rememberFamily(families.func_150307_f(index));
        if (this.func_110143_aJ() > 0) this.reloaded = true;
        else {
            state.func_74778_a("state", TailedBeastRaidState.DEATH.name());
            state.func_74778_a("action", TailedBeastRaidAttack.DEATH.name());
            this.field_70180_af.func_187227_b(RAID, state);
        }
    }

    private static Vector3d horizontal(Vector3d vector) {
        return new Vector3d(vector.field_72450_a, 0, vector.field_72449_c);
    }

    /**
     * Stores a vector as three double entries named key plus X, Y and Z.
     */
    private static void putVector(CompoundNBT tag, String key, Vector3d value) {
        tag.func_74780_a(key + "X", value.field_72450_a);
        tag.func_74780_a(key + "Y", value.field_72448_b);
        tag.func_74780_a(key + "Z", value.field_72449_c);
    }

    /**
     * Reads those entries back when the X entry holds a number (type 99 matches any numeric tag),
     * else returns fallback.
     */
    private static Vector3d vector(CompoundNBT tag, String key, Vector3d fallback) {
        return tag.func_150297_b(key + "X", 99) ? new Vector3d(
            tag.func_74769_h(key + "X"), tag.func_74769_h(key + "Y"),
            tag.func_74769_h(key + "Z")) : fallback;
    }

    /**
     * Parses an enum constant by name and returns fallback for unknown names, including the empty
     * string read for a missing key.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String value, E fallback) {
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException error) {
            return fallback;
        }
    }

    /**
     * Per-player threat: health removed by that player, decayed each scan. lastSeen drives
     * purging, and lastTargeted feeds target and bomb scoring.
     */
    private static final class Pressure {
        double threat;
        long lastSeen;
        long lastTargeted;
    }
}
