/*
 * Runs a three-stage NPC jutsu projectile. castNpc checks range, status and line of sight, spawns
 * a HairballEntity at the caster's mouth, and records it in LIVE under the caster. While the
 * entity is in the charge state, onLivingUpdate and holdsCaster pin the caster and turn it toward
 * the target. After 8 ticks the sphere flies a straight leg to a split point, then fans into 1 to
 * 8 strands whose curves come from YugitoMouseHairballMath. All flight data sits in synced
 * parameters, so clients rebuild positions from the same numbers; only the server sweeps for
 * blocks and bodies and deals direct and splash damage.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.YugitoMouseHairballRenderer;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterAlliance;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * NPC Mouse Hairball: a chakra sphere charged at the caster's mouth, launched toward the target, then split into
 * curving strands. The ball and each strand detonate on the first block or legal body along their step.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class YugitoMouseHairball {
    /**
     * Static holder only; nothing creates an instance.
     */
    private YugitoMouseHairball() {
    }

    /**
     * One sphere per caster. canCastNpc refuses a new cast while the stored ball still passes
     * func_70089_S, and a dead entry is simply overwritten by the next put. Weak keys let an
     * unreferenced caster drop out without an explicit remove.
     */
    private static final Map<LivingEntity, HairballEntity> LIVE = new WeakHashMap<>();
    /**
     * Persistent-data key holding the world time before which castNpc will not bark again.
     */
    private static final String CAST_BARK_KEY = "iceeramen_mouse_hairball_bark";

    /**
     * Velocity updates are off because clients derive the position from synced data, not from
     * motion. The custom client factory routes spawn packets to the packet constructor, and
     * readSpawnData then fills that client copy.
     */
    public static final EntityType<HairballEntity> HAIRBALL = (EntityType<HairballEntity>) EntityType.Builder
            .<HairballEntity>func_220322_a(HairballEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(false).setTrackingRange(64).setUpdateInterval(3)
            .setCustomClientFactory(HairballEntity::new).func_220321_a(0.5f, 0.5f)
            .func_206830_a("npc_mouse_hairball").setRegistryName("npc_mouse_hairball");

    // --- state queries for the movement-hold hook -------------------------------------------

    public static boolean isCasting(@Nullable LivingEntity npc) {
        // A null npc short-circuits before the map lookup, so callers may pass null.
        HairballEntity ball = npc == null ? null : LIVE.get(npc);
        // True only in STATE_CHARGE. Once launched, the caster is free even though its LIVE entry
        // stays until the ball ends.
        return ball != null && ball.func_70089_S() && ball.getState() == HairballEntity.STATE_CHARGE;
    }

    // --- NPC entry point -------------------------------------------------------------------

    public static boolean canCastNpc(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        // Any failed precondition blocks the cast: a missing or not-alive side, different worlds,
        // a non-server world, the npc's func_184218_aH or func_70090_H state, or being rooted or
        // silenced.
        if (npc == null || target == null || !npc.func_70089_S() || !target.func_70089_S()
                || target.field_70170_p != npc.field_70170_p
                || !(npc.field_70170_p instanceof ServerWorld) || npc.func_184218_aH() || npc.func_70090_H()
                || CombatControlStatusSystem.isMovementRooted(npc)
                || CombatControlStatusSystem.isJutsuSilenced(npc)) {
            return false;
        }
        // A previous ball that is still alive blocks a recast, whatever its stage.
        HairballEntity live = LIVE.get(npc);
        if (live != null && live.func_70089_S()) {
            return false;
        }
        // Inclusive band of 6 to 22 blocks plus func_70685_l. For example, 5.9 is refused and 22.0
        // is allowed.
        double distance = npc.func_70032_d(target);
        return distance >= 6 && distance <= 22 && npc.func_70685_l(target);
    }

    /**
     * Re-runs canCastNpc, so a caller cannot skip validation by calling this directly.
     */
    public static boolean castNpc(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!canCastNpc(npc, target)) {
            return false;
        }
        // Null outside a scripted fight; that case is treated as phase 1.
        NpcCombatPhase phase = NpcFightRuntime.scriptedPhase(npc);
        // Move params can be set per encounter, with defaults of 5 strands and 2 phase strands,
        // and the math class combines them with the phase number. getStrandCount clamps the stored
        // value to 1..8 anyway, because ALIVE keeps one bit per strand.
        int count = YugitoMouseHairballMath.strandCount(
                YugitoMouseHairballMath.strandsForPhase(
                        NpcFightRuntime.moveParam(npc, "npc_mouse_hairball", "strands", 5D),
                        NpcFightRuntime.moveParam(npc, "npc_mouse_hairball", "phase_strands", 2D),
                        phase == null ? 1 : phase.getPhaseNumber()));
        // The seed is only stored in synced data; the server logic shown here never reads it back.
        HairballEntity ball = HairballEntity.spawn(npc, target, count, npc.func_70681_au().nextInt());
        // The world refused the entity. No LIVE entry is made and no cooldown is set.
        if (ball == null) {
            return false;
        }
        // Registering here lets the caster's next living update start the hold.
        LIVE.put(npc, ball);
        // Clears the path now, so the caster stops this tick instead of waiting for the next
        // update.
        npc.func_70661_as().func_75499_g();
        // Raises the cooldown to at least 22 ticks and never shortens a longer one already
        // running.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), 22));
        // Rate-limited bark.
        long now = npc.field_70170_p.func_82737_E();
        // The gate moves 400 ticks ahead after each bark. A bark at world time 1000 silences barks
        // until 1400, even across several casts.
        if (now >= npc.getPersistentData().func_74763_f(CAST_BARK_KEY)) {
            npc.getPersistentData().func_74772_a(CAST_BARK_KEY, now + 400L);
            NpcFightRuntime.bark(npc, "hairball");
        }
        // Opening cue at the mouth, with pitch between 1.15 and 1.30.
        Vector3d mouth = mouthPoint(npc, 1.0F);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_189106_R, mouth, 0.9F,
                1.15F + npc.func_70681_au().nextFloat() * 0.15F);
        return true;
    }

    /** Holds a charging caster in place; drops entries whose ball or caster is gone. */
    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        // Client entities leave before LIVE is read: its weak keys purge on every read, which the
        // client thread must not race with the server thread's writes.
        LivingEntity e = event.getEntityLiving();
        // A null entity or world is also skipped.
        if (e == null || e.field_70170_p == null || e.field_70170_p.field_72995_K) {
            return;
        }
        // Cheap exit for the common case, since this event fires for every living entity each
        // tick.
        if (LIVE.isEmpty()) {
            return;
        }
        HairballEntity ball = LIVE.get(e);
        if (ball == null) {
            return;
        }
        // Removes stale entries when either the ball or the caster fails func_70089_S. Entries for
        // launched balls stay until the ball itself ends.
        if (!ball.func_70089_S() || !e.func_70089_S()) {
            LIVE.remove(e);
            return;
        }
        // Only custom NPC casters are held, and castNpc only ever inserts those.
        if (e instanceof ShinobiNpcEntity.CustomEntity) {
            holdsCaster((ShinobiNpcEntity.CustomEntity) e);
        }
    }

    // --- movement hold ----------------------------------------------------------------------

    /**
     * While her sphere is charging she is rooted: path cleared, horizontal motion stopped, and
     * turned to face the target.
     */
    static boolean holdsCaster(ShinobiNpcEntity.CustomEntity npc) {
        // Returns true only when a hold was applied this call. A missing, dead or already-launched
        // ball leaves the caster untouched.
        HairballEntity ball = LIVE.get(npc);
        if (ball == null) {
            return false;
        }
        if (ball.func_70089_S() && ball.getState() == HairballEntity.STATE_CHARGE) {
            npc.func_70661_as().func_75499_g();
            // Zeroes x and z and keeps only a downward y. For example, a y of 0.4 becomes 0 and
            // -0.2 stays, so the caster can still fall but cannot rise.
            npc.func_213293_j(0.0D, Math.min(0.0D, npc.func_213322_ci().field_72448_b), 0.0D);
            LivingEntity target = ball.targetEntity();
            if (target != null) {
                // All three yaw fields get the same angle so they agree. mouthPoint reads
                // field_70759_as, so the mouth follows the facing toward the target.
                float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch());
                npc.field_70177_z = yaw;
                npc.field_70759_as = yaw;
                npc.field_70761_aq = yaw;
            }
            return true;
        }
        return false;
    }

    // --- geometry ---------------------------------------------------------------------------

    /** The mouth point the sphere charges at and launches from: just below eye height, 0.42 ahead. */
    public static Vector3d mouthPoint(LivingEntity owner, float partialTicks) {
        // Clients interpolate between field_70758_at and field_70759_as for smooth rendering; the
        // server uses the current value directly.
        float yaw = owner.field_70170_p.field_72995_K
                ? MathHelper.func_219799_g(partialTicks, owner.field_70758_at, owner.field_70759_as)
                : owner.field_70759_as;
        double rad = Math.toRadians(yaw);
        // Horizontal forward from yaw in degrees: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0,
        // 0). Pitch is ignored.
        Vector3d forward = new Vector3d(-Math.sin(rad), 0.0D, Math.cos(rad));
        // Interpolates between the previous and current coordinates. A partialTicks of 1.0, as the
        // server callers pass, yields the current position.
        double x = MathHelper.func_219803_d(partialTicks, owner.field_70169_q, owner.func_226277_ct_());
        double y = MathHelper.func_219803_d(partialTicks, owner.field_70167_r, owner.func_226278_cu_());
        double z = MathHelper.func_219803_d(partialTicks, owner.field_70166_s, owner.func_226281_cx_());
        // Eye height from func_70047_e minus 0.12, then 0.42 along the horizontal forward vector.
        return new Vector3d(x, y + owner.func_70047_e() - 0.12D, z).func_178787_e(forward.func_186678_a(0.42D));
    }

    // --- target legality for traces ---------------------------------------------------------

    /**
     * Allies of the caster are never hit; everything else follows {@link MizukiFumaShuriken#legalHit}.
     */
    static boolean legalHit(@Nullable LivingEntity owner, LivingEntity target) {
        // A null owner, the owner itself, or a target failing func_70089_S is rejected before any
        // alliance lookup.
        if (owner == null || target == owner || !target.func_70089_S()) {
            return false;
        }
        // resolve returns a Boolean object. Only an explicit TRUE counts as allied; null or FALSE
        // falls through to the shuriken rules.
        if (Boolean.TRUE.equals(NpcEncounterAlliance.resolve(owner, target))) {
            return false;
        }
        return MizukiFumaShuriken.legalHit(owner, target);
    }

    // --- lifecycle --------------------------------------------------------------------------

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // A null world, or one for which func_201670_d holds, is left alone.
        if (event.getWorld() == null || event.getWorld().func_201670_d()) {
            return;
        }
        // Drops every caster whose world is the one unloading, so no entry outlives its world.
        LIVE.keySet().removeIf(e -> e.field_70170_p == event.getWorld());
    }

    /**
     * On server stop every entry is dropped, so nothing carries into the next server session.
     */
    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        LIVE.clear();
    }

    // =====================================================================================
    // The compressed-chakra projectile: charge at the mouth → sphere flight → split strands.
    // =====================================================================================

    public static final class HairballEntity extends Entity
            implements IEntityAdditionalSpawnData, JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {
        /**
         * Stages only move forward (CHARGE to BALL in tickCharge, BALL to STRANDS in split), and
         * only the server writes STATE.
         */
        public static final int STATE_CHARGE = 0;
        public static final int STATE_BALL = 1;
        public static final int STATE_STRANDS = 2;

        /**
         * Numeric entity id of the caster; -1 until spawn sets it, so getOwnerEntity finds no one
         * before that.
         */
        private static final DataParameter<Integer> OWNER_ID = EntityDataManager
                .func_187226_a(HairballEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> STATE = EntityDataManager
                .func_187226_a(HairballEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> STRANDS = EntityDataManager
                .func_187226_a(HairballEntity.class, DataSerializers.field_187192_b);
        /**
         * Bitmask with one bit per live strand; bit i clears when strand i detonates, fizzles or
         * leaves the strand state.
         */
        private static final DataParameter<Integer> ALIVE = EntityDataManager
                .func_187226_a(HairballEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> SEED = EntityDataManager
                .func_187226_a(HairballEntity.class, DataSerializers.field_187192_b);
        /**
         * Entity age at which the ball left the mouth; ballPoint and tickBall measure flight age
         * from it.
         */
        private static final DataParameter<Integer> LAUNCH_TICK = EntityDataManager
                .func_187226_a(HairballEntity.class, DataSerializers.field_187192_b);
        /**
         * Length of the ball leg in ticks, taken from YugitoMouseHairballMath.ballTicks at launch.
         */
        private static final DataParameter<Integer> BALL_TICKS = EntityDataManager
                .func_187226_a(HairballEntity.class, DataSerializers.field_187192_b);
        /**
         * Entity age at the split; strandAge counts from it.
         */
        private static final DataParameter<Integer> SPLIT_TICK = EntityDataManager
                .func_187226_a(HairballEntity.class, DataSerializers.field_187192_b);
        /**
         * Launch point (FROM), split point (SPLIT) and strand aim point (AIM) are each stored as
         * three synced floats.
         */
        private static final DataParameter<Float> FROM_X = EntityDataManager
                .func_187226_a(HairballEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> FROM_Y = EntityDataManager
                .func_187226_a(HairballEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> FROM_Z = EntityDataManager
                .func_187226_a(HairballEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> SPLIT_X = EntityDataManager
                .func_187226_a(HairballEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> SPLIT_Y = EntityDataManager
                .func_187226_a(HairballEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> SPLIT_Z = EntityDataManager
                .func_187226_a(HairballEntity.class, DataSerializers.field_187193_c);
        /**
         * The aim is written once, at the split, and every strand curve ends toward it.
         */
        private static final DataParameter<Float> AIM_X = EntityDataManager
                .func_187226_a(HairballEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> AIM_Y = EntityDataManager
                .func_187226_a(HairballEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> AIM_Z = EntityDataManager
                .func_187226_a(HairballEntity.class, DataSerializers.field_187193_c);
        /** Server tick age, mirrored to clients so they never run behind it. */
        private static final DataParameter<Integer> SERVER_AGE = EntityDataManager
                .func_187226_a(HairballEntity.class, DataSerializers.field_187192_b);

        /**
         * Held only on the server; it is never synced, so targetEntity on a client always yields
         * null.
         */
        @Nullable
        private UUID targetId;
        /** Cache of the strand control points + leg durations, keyed on split, aim and strand count. */
        private Vector3d[] controlCache;
        /**
         * Parallel to controlCache: per-strand leg duration in ticks, passed to the strand curve.
         */
        private int[] legCache;
        /**
         * Sentinel before the first build; ensureCurves also checks for a null cache, so the first
         * call always builds.
         */
        private long cacheKey = Long.MIN_VALUE;

        /**
         * The packet contents are not read here; readSpawnData supplies the owner id and age
         * afterwards.
         */
        public HairballEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(HAIRBALL, world);
        }

        /**
         * Both the server spawn and the client factory end in this constructor, so the flags below
         * are set alike on both sides.
         */
        public HairballEntity(EntityType<? extends HairballEntity> type, World world) {
            super(type, world);
            this.field_70145_X = true;
            this.func_189654_d(true);
            this.field_70158_ak = true;
        }

        /** Server-side spawn; positions the sphere at the caster's mouth. Returns null when the world rejects it. */
        @Nullable
        static HairballEntity spawn(ShinobiNpcEntity.CustomEntity owner, LivingEntity target, int strandCount,
                int seed) {
            HairballEntity ball = new HairballEntity(HAIRBALL, owner.field_70170_p);
            // Values are set before the entity is added to the world, so the first tracking sync
            // already carries them.
            ball.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
            ball.field_70180_af.func_187227_b(STRANDS, strandCount);
            ball.field_70180_af.func_187227_b(SEED, seed);
            // Kept as a UUID rather than an entity reference; targetEntity looks it up again each
            // time.
            ball.targetId = target.func_110124_au();
            // Starts at the mouth so the first rendered frame is already in place.
            Vector3d mouth = mouthPoint(owner, 1.0F);
            ball.func_70107_b(mouth.field_72450_a, mouth.field_72448_b, mouth.field_72449_c);
            // func_217376_c reports whether the world accepted the entity; a refusal yields null
            // to castNpc.
            return owner.field_70170_p.func_217376_c(ball) ? ball : null;
        }

        @Override
        protected void func_70088_a() {
            // Defaults used before spawn or on a fresh client copy. BALL_TICKS starts at 2;
            // tickCharge replaces it at launch.
            this.field_70180_af.func_187214_a(OWNER_ID, -1);
            this.field_70180_af.func_187214_a(STATE, STATE_CHARGE);
            this.field_70180_af.func_187214_a(STRANDS, 5);
            this.field_70180_af.func_187214_a(ALIVE, 0);
            this.field_70180_af.func_187214_a(SEED, 0);
            this.field_70180_af.func_187214_a(LAUNCH_TICK, 0);
            this.field_70180_af.func_187214_a(BALL_TICKS, 2);
            this.field_70180_af.func_187214_a(SPLIT_TICK, 0);
            this.field_70180_af.func_187214_a(FROM_X, 0.0F);
            this.field_70180_af.func_187214_a(FROM_Y, 0.0F);
            this.field_70180_af.func_187214_a(FROM_Z, 0.0F);
            this.field_70180_af.func_187214_a(SPLIT_X, 0.0F);
            this.field_70180_af.func_187214_a(SPLIT_Y, 0.0F);
            this.field_70180_af.func_187214_a(SPLIT_Z, 0.0F);
            this.field_70180_af.func_187214_a(AIM_X, 0.0F);
            this.field_70180_af.func_187214_a(AIM_Y, 0.0F);
            this.field_70180_af.func_187214_a(AIM_Z, 0.0F);
            this.field_70180_af.func_187214_a(SERVER_AGE, 0);
        }

        public int getState() {
            return this.field_70180_af.func_187225_a(STATE);
        }

        public int getStrandCount() {
            // The clamp keeps the shift in ALIVE in range: 8 strands give the mask 255, and 0 or
            // negative stored values act as 1.
            return MathHelper.func_76125_a(this.field_70180_af.func_187225_a(STRANDS), 1, 8);
        }

        public boolean isStrandAlive(int index) {
            // Bit test. For example, ALIVE = 0b101 means strands 0 and 2 are alive and strand 1 is
            // spent.
            return (this.field_70180_af.func_187225_a(ALIVE) & (1 << index)) != 0;
        }

        public int getSeed() {
            return this.field_70180_af.func_187225_a(SEED);
        }

        @Nullable
        public LivingEntity getOwnerEntity() {
            // Looks the owner up by numeric id in this entity's own world, so it works on client
            // and server alike.
            Entity owner = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
            return owner instanceof LivingEntity ? (LivingEntity) owner : null;
        }

        @Nullable
        LivingEntity targetEntity() {
            if (this.targetId == null || !(this.field_70170_p instanceof ServerWorld)) {
                return null;
            }
            Entity found = ((ServerWorld) this.field_70170_p).func_217461_a(this.targetId);
            // A match that is not living, or fails func_70089_S, counts as no target.
            return found instanceof LivingEntity && found.func_70089_S() ? (LivingEntity) found : null;
        }

        /** 0..1 charge progress over the 8-tick charge. */
        public float chargeProgress(float age) {
            // Linear over 8 ticks: age 4 gives 0.5, and any age from 8 up gives 1.
            return MathHelper.func_76131_a(age / 8.0F, 0.0F, 1.0F);
        }

        /** Ball position at the given age: the mouth while charging, the flight curve while launched, else null. */
        @Nullable
        public Vector3d ballPoint(float age, float partialTicks) {
            int state = getState();
            if (state == STATE_CHARGE) {
                LivingEntity owner = getOwnerEntity();
                // While charging, the ball follows the owner's mouth live; null if the owner
                // cannot be resolved.
                return owner == null ? null : mouthPoint(owner, partialTicks);
            }
            if (state != STATE_BALL) {
                return null;
            }
            // The floor of 1 keeps the divisor nonzero if BALL_TICKS was never set.
            int legTicks = Math.max(1, this.field_70180_af.func_187225_a(BALL_TICKS));
            double flightAge = age - this.field_70180_af.func_187225_a(LAUNCH_TICK);
            // The fraction is passed unclamped. With launch at age 8 and 6 ball ticks, age 11
            // gives 3/6 = 0.5; the math class decides what values above 1 mean.
            return YugitoMouseHairballMath.ballPoint(from(), split(), flightAge / legTicks);
        }

        /** Unit direction from the launch point to the split point. */
        public Vector3d ballHeading() {
            // If launch and split coincide, the heading falls back to +Z so callers always get a
            // unit vector.
            Vector3d forward = split().func_178788_d(from());
            return forward.func_189985_c() < 1.0E-8D ? new Vector3d(0.0D, 0.0D, 1.0D) : forward.func_72432_b();
        }

        public Vector3d splitPoint() {
            return split();
        }

        /** Strand clock (0 at the split). */
        public float strandAge(float age) {
            // With SPLIT_TICK 14, age 17 gives 3. Before the split SPLIT_TICK is 0, so the result
            // is the raw age; callers check the state first.
            return age - this.field_70180_af.func_187225_a(SPLIT_TICK);
        }

        /** Strand position at a (possibly fractional) strand age; null outside the strand state. */
        @Nullable
        public Vector3d strandPoint(int index, double strandAge) {
            if (getState() != STATE_STRANDS) {
                return null;
            }
            // Runs before the index check so the caches match the current count.
            ensureCurves();
            int n = getStrandCount();
            if (index < 0 || index >= n) {
                return null;
            }
            // A null result from the math class means the strand's curve has ended; tickStrands
            // treats that as a fizzle.
            return YugitoMouseHairballMath.strandPoint(splitPoint(), this.controlCache[index], aim(),
                    this.legCache[index], strandAge);
        }

        /**
         * Rebuilds control points and leg durations only when the key changes. The key hashes
         * float bits of split x and z, aim x, y and z, and the strand count. AIM is written once,
         * so each side normally builds the curves once.
         */
        private void ensureCurves() {
            Vector3d split = split();
            Vector3d aim = aim();
            int n = getStrandCount();
            long key = ((long) Float.floatToIntBits((float) split.field_72450_a) * 31L
                    + Float.floatToIntBits((float) aim.field_72450_a)) * 31L
                    + Float.floatToIntBits((float) split.field_72449_c)
                    + Float.floatToIntBits((float) aim.field_72449_c) * 17L
                    + Float.floatToIntBits((float) aim.field_72448_b) * 7L + n;
            if (this.controlCache != null && this.cacheKey == key) {
                return;
            }
            // Fresh arrays, not resized ones, so a change in count never leaves stale entries
            // behind.
            this.controlCache = new Vector3d[n];
            this.legCache = new int[n];
            for (int i = 0; i < n; i++) {
                this.controlCache[i] = YugitoMouseHairballMath.controlPoint(split, aim, i, n);
                // Each strand's duration comes from its own control point, so strands with wider
                // curves can take more ticks.
                this.legCache[i] = YugitoMouseHairballMath.strandTicks(split, this.controlCache[i], aim);
            }
            this.cacheKey = key;
        }

        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            // Zeroing motion after super keeps any inherited velocity from drifting the entity
            // between state updates.
            this.func_213317_d(Vector3d.field_186680_a); // never integrate: the state machine owns the position
            // Read before the side branch; the client path does not use it, but the server path
            // needs it for the despawn check.
            LivingEntity owner = getOwnerEntity();
            if (this.field_70170_p.field_72995_K) {
                // The client age never lags behind the server age and jumps forward when the
                // synced age is higher.
                this.field_70173_aa = Math.max(this.field_70173_aa, this.field_70180_af.func_187225_a(SERVER_AGE));
                // The client recomputes its position from the synced state.
                Vector3d pos = getState() == STATE_STRANDS ? splitPoint()
                        : ballPoint(this.field_70173_aa, 1.0F);
                if (pos != null) {
                    this.func_70107_b(pos.field_72450_a, pos.field_72448_b, pos.field_72449_c);
                }
                // The renderer hook runs only on the physical client.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> YugitoMouseHairballRenderer.tickClient(this));
                return;
            }
            // Publishes the age every server tick, so the client clock above can catch up.
            this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
            // Hard lifetime of 108 ticks. The ball is also removed if the owner is gone or in
            // another world; removing it also ends isCasting for the caster.
            if (owner == null || !owner.func_70089_S() || owner.field_70128_L
                    || owner.field_70170_p != this.field_70170_p || this.field_70173_aa > 108) {
                this.func_70106_y();
                return;
            }
            int state = getState();
            if (state == STATE_CHARGE) {
                tickCharge(owner);
            } else if (state == STATE_BALL) {
                tickBall(owner);
            } else {
                tickStrands(owner);
            }
        }

        /** Charge: track the mouth, then launch toward the target after 8 ticks, or fizzle. */
        private void tickCharge(LivingEntity owner) {
            // Tracks the mouth every tick, so the sphere stays on the caster while it turns.
            Vector3d mouth = mouthPoint(owner, 1.0F);
            this.func_70107_b(mouth.field_72450_a, mouth.field_72448_b, mouth.field_72449_c);
            // Becoming rooted or silenced mid-charge ends the cast with a puff.
            if (CombatControlStatusSystem.isMovementRooted(owner)
                    || CombatControlStatusSystem.isJutsuSilenced(owner)) {
                fizzle(owner, mouth);
                return;
            }
            // Mid-charge audio cue at age 4.
            if (this.field_70173_aa == 4) {
                sound(owner, SoundEvents.field_189106_R, mouth, 0.7F, 1.45F);
            }
            // Launch happens on the first tick with age 8 or more.
            if (this.field_70173_aa < 8) {
                return;
            }
            LivingEntity target = targetEntity();
            // A lost target, or one in another world, makes the charge fizzle instead of firing
            // blind.
            if (target == null || target.field_70170_p != this.field_70170_p) {
                fizzle(owner, mouth);
                return;
            }
            // Aims at the target's vertical middle: its position plus half its height.
            Vector3d cylinder = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
            Vector3d forward = cylinder.func_178788_d(mouth);
            double distance = Math.sqrt(forward.func_189985_c());
            // Guards the division below against a target standing at the mouth.
            if (distance < 1.0E-3D) {
                fizzle(owner, mouth);
                return;
            }
            // The leg covers splitDistance(distance) of the line to the target. For a distance of
            // 10, split = mouth + forward × (legLength / 10).
            double legLength = YugitoMouseHairballMath.splitDistance(distance);
            Vector3d split = mouth.func_178787_e(forward.func_186678_a(legLength / distance));
            setPoint(FROM_X, FROM_Y, FROM_Z, mouth);
            setPoint(SPLIT_X, SPLIT_Y, SPLIT_Z, split);
            // Records launch time and leg length before switching state, so ballPoint never sees
            // BALL with stale timing.
            this.field_70180_af.func_187227_b(LAUNCH_TICK, this.field_70173_aa);
            this.field_70180_af.func_187227_b(BALL_TICKS,
                    YugitoMouseHairballMath.ballTicks(legLength));
            this.field_70180_af.func_187227_b(STATE, STATE_BALL);
            // Unit heading for the launch burst, from the distance already computed.
            Vector3d unit = forward.func_186678_a(1.0D / distance);
            burst(owner, 17, mouth, unit, 1.0F, 1);
            sound(owner, SoundEvents.field_187616_bj, mouth, 0.9F, 0.75F);
            sound(owner, SoundEvents.field_187606_E, mouth, 0.55F, 1.25F);
        }

        /** Ball flight: block sweep + first legal enemy along the step; impact detonates the WHOLE ball. */
        private void tickBall(LivingEntity owner) {
            int legTicks = Math.max(1, this.field_70180_af.func_187225_a(BALL_TICKS));
            float flightAge = this.field_70173_aa - this.field_70180_af.func_187225_a(LAUNCH_TICK);
            // Samples the curve at two consecutive integer ages; the segment between them is this
            // tick's sweep.
            Vector3d prev = ballPoint(this.field_70173_aa - 1, 1.0F);
            Vector3d now = ballPoint(this.field_70173_aa, 1.0F);
            if (prev == null || now == null) {
                this.func_70106_y();
                return;
            }
            // On the first flight tick the sweep is forced to start at the stored launch point, so
            // the whole path from the mouth is checked.
            if (flightAge <= 1.0F) {
                prev = from(); // the first sweep starts at the mouth
            }
            // Moves the entity before the checks, so on a hit it rests at the end of the step
            // while the detonation uses the contact point.
            this.func_70107_b(now.field_72450_a, now.field_72448_b, now.field_72449_c);
            // A block on this step detonates the ball there.
            Vector3d blockHit = blockHit(prev, now);
            if (blockHit != null) {
                explodeBall(owner, blockHit, null, ballHeading());
                return;
            }
            // The ball checks bodies with a 0.55 reach, wider than the 0.35 used for strands.
            LivingEntity struck = firstBodyOnSegment(owner, prev, now, 0.55D);
            if (struck != null) {
                // The blast centers on the struck body's middle, not on the exact contact point.
                explodeBall(owner, struck.func_213303_ch().func_72441_c(0.0D, struck.func_213302_cg() * 0.5D, 0.0D),
                        struck, ballHeading());
                return;
            }
            // Splits only after a full leg with no contact. With launch at age 8 and 6 ball ticks,
            // the split comes at age 14.
            if (flightAge >= legTicks) {
                split(owner);
            }
        }

        private void split(LivingEntity owner) {
            Vector3d split = splitPoint();
            LivingEntity target = targetEntity();
            Vector3d aim;
            // The lead uses the target's last-tick horizontal displacement; vertical motion is
            // ignored.
            if (target != null && target.field_70170_p == this.field_70170_p) {
                // Lead the target: center + planar velocity × lead ticks.
                Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
                Vector3d planarVelocity = new Vector3d(target.func_226277_ct_() - target.field_70169_q, 0.0D,
                        target.func_226281_cx_() - target.field_70166_s);
                // Lead ticks grow from the distance between the split point and the target center;
                // the lead is then applied as velocity × ticks.
                double lead = YugitoMouseHairballMath.leadTicks(Math.sqrt(center.func_72436_e(split)));
                aim = center.func_178787_e(planarVelocity.func_186678_a(lead));
            } else {
                // With no valid target, the strands aim 6 blocks past the split along the flight
                // heading.
                aim = split.func_178787_e(ballHeading().func_186678_a(6.0D));
            }
            int count = getStrandCount();
            setPoint(AIM_X, AIM_Y, AIM_Z, aim);
            this.field_70180_af.func_187227_b(SPLIT_TICK, this.field_70173_aa);
            // All strands start alive: a count of 5 gives 0b11111 = 31.
            this.field_70180_af.func_187227_b(ALIVE, (1 << count) - 1);
            this.field_70180_af.func_187227_b(STATE, STATE_STRANDS);
            // Snaps to the split point, which the client also pins in this state.
            this.func_70107_b(split.field_72450_a, split.field_72448_b, split.field_72449_c);
            // Burst points back along the flight path.
            burst(owner, 16, split, ballHeading().func_186678_a(-1.0D), 1.0F, 0);
            sound(owner, SoundEvents.field_187616_bj, split, 0.8F, 1.35F);
            sound(owner, SoundEvents.field_187606_E, split, 0.45F, 1.6F);
        }

        /** Strand swarm: each strand sweeps a step + body-checks; steering is wholly in the curve. */
        private void tickStrands(LivingEntity owner) {
            int alive = this.field_70180_af.func_187225_a(ALIVE);
            // An empty mask means every strand has ended, so the entity is removed.
            if (alive == 0) {
                this.func_70106_y();
                return;
            }
            float strandAge = strandAge(this.field_70173_aa);
            int n = getStrandCount();
            // Working copy of the mask; it is written back once after the loop.
            int remaining = alive;
            for (int i = 0; i < n; i++) {
                if ((alive & (1 << i)) == 0) {
                    continue;
                }
                // The start is clamped at 0. On the tick after a split at age 14, strandAge is 1
                // and the sweep runs from strand age 0 to 1.
                Vector3d from = strandPoint(i, Math.max(0.0D, strandAge - 1.0D));
                Vector3d to = strandPoint(i, strandAge);
                // A null start means the strand state or index is no longer valid; the strand is
                // dropped with no effect.
                if (from == null) {
                    remaining &= ~(1 << i);
                    continue;
                }
                if (to == null) {
                    // The curve ended without contact: puff out at the last point.
                    burst(owner, 18, from, new Vector3d(0.0D, 1.0D, 0.0D), 0.6F, 0);
                    remaining &= ~(1 << i);
                    continue;
                }
                // A block on this step ends the strand there, before any body check.
                Vector3d blockHit = blockHit(from, to);
                if (blockHit != null) {
                    explodeStrand(owner, blockHit, null, to.func_178788_d(from));
                    remaining &= ~(1 << i);
                    continue;
                }
                LivingEntity struck = firstBodyOnSegment(owner, from, to, 0.35D);
                if (struck != null) {
                    explodeStrand(owner,
                            struck.func_213303_ch().func_72441_c(0.0D, struck.func_213302_cg() * 0.5D, 0.0D),
                            struck, to.func_178788_d(from));
                    remaining &= ~(1 << i);
                }
            }
            // Writes only when some strand ended this tick.
            if (remaining != alive) {
                this.field_70180_af.func_187227_b(ALIVE, remaining);
            }
            if (remaining == 0) {
                this.func_70106_y(); // every strand spent
            }
        }

        /**
         * First block (or fluid) hit on the segment, nudged 0.15 back toward {@code from} so the
         * detonation point stands clear of the face.
         */
        @Nullable
        private Vector3d blockHit(Vector3d from, Vector3d to) {
            // A zero-length step cannot hit anything, so the ray trace is skipped.
            if (from.func_72436_e(to) < 1.0E-8D) {
                return null;
            }
            // Uses collider shapes and stops on any fluid, so water surfaces also detonate.
            BlockRayTraceResult hit = this.field_70170_p.func_217299_a(
                    new RayTraceContext(from, to,
                            RayTraceContext.BlockMode.COLLIDER,
                            RayTraceContext.FluidMode.ANY, this));
            if (hit == null || hit.func_216346_c() != RayTraceResult.Type.BLOCK) {
                return null;
            }
            // Backs off 0.15 toward the start. A hit at (5, 0, 0) on a sweep from (0, 0, 0)
            // becomes (4.85, 0, 0). If the hit equals the start, it is returned unchanged.
            Vector3d back = from.func_178788_d(hit.func_216347_e());
            return back.func_189985_c() < 1.0E-8D ? hit.func_216347_e()
                    : hit.func_216347_e().func_178787_e(back.func_72432_b().func_186678_a(0.15D));
        }

        /** Closest legal body along the segment, measured from {@code from}. */
        @Nullable
        private LivingEntity firstBodyOnSegment(LivingEntity owner, Vector3d from, Vector3d to, double reach) {
            // The broad box is grown by reach + 1 so no candidate whose grown hitbox touches the
            // segment is left out.
            AxisAlignedBB box = new AxisAlignedBB(from, to)
                    .func_186662_g(reach + 1.0D);
            List<LivingEntity> candidates = this.field_70170_p.func_175647_a(LivingEntity.class, box,
                    entity -> entity != null && entity.func_70089_S() && entity != owner);
            LivingEntity best = null;
            double bestDistance = Double.MAX_VALUE;
            for (LivingEntity candidate : candidates) {
                // Each hitbox is inflated by reach. A start point inside it counts as distance 0,
                // and a candidate whose box the segment misses is skipped.
                AxisAlignedBB hitbox = candidate.func_174813_aQ().func_186662_g(reach);
                double distance;
                if (hitbox.func_72318_a(from)) {
                    distance = 0.0D;
                } else {
                    Optional<Vector3d> hit = hitbox.func_216365_b(from, to);
                    if (!hit.isPresent()) {
                        continue;
                    }
                    // Squared distance, used only for comparing candidates.
                    distance = from.func_72436_e(hit.get());
                }
                // Legality is checked only for a candidate closer than the best so far. Illegal
                // bodies are skipped rather than blocking bodies behind them.
                if (distance < bestDistance && YugitoMouseHairball.legalHit(owner, candidate)) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
            return best;
        }

        private void explodeStrand(LivingEntity owner, Vector3d at, @Nullable LivingEntity direct, Vector3d heading) {
            // NPC casters scale by NpcJutsuCaster.levelScale; any other owner uses 1.
            float level = owner instanceof ShinobiNpcEntity.CustomEntity
                    ? NpcJutsuCaster.levelScale((ShinobiNpcEntity.CustomEntity) owner) : 1.0F;
            // Strand splash is 1 × max(1, level) in a 1.2 radius. For example, level 1.5 gives 1.5
            // splash, and level 0.8 gives 1.
            explode(owner, at, direct, heading,
                    YugitoMouseHairballMath.strandDamage(level),
                    1.0F * Math.max(1.0F, level),
                    1.2D, 0.8F);
        }

        private void explodeBall(LivingEntity owner, Vector3d at, @Nullable LivingEntity direct, Vector3d heading) {
            float level = owner instanceof ShinobiNpcEntity.CustomEntity
                    ? NpcJutsuCaster.levelScale((ShinobiNpcEntity.CustomEntity) owner) : 1.0F;
            // Ball splash is 2.5 × max(1, level) in a 2.0 radius with a larger burst. For example,
            // level 2 gives 5 splash.
            explode(owner, at, direct, heading,
                    YugitoMouseHairballMath.ballDamage(level),
                    2.5F * Math.max(1.0F, level),
                    2.0D,
                    1.4F);
            // A ball hit ends the entity, while a strand hit leaves it running for the other
            // strands.
            this.func_70106_y();
        }

        /**
         * The detonation: a burst and sound at the contact point, the direct damage through
         * ShinobiDamageFeedbackAttribution (igniting on a landed hit), then splash damage to every
         * other legal target within the splash radius.
         */
        private void explode(LivingEntity owner, Vector3d at, @Nullable LivingEntity direct, Vector3d heading,
                float directDamage, float splashDamage, double splashRadius, float scale) {
            // The burst points against the heading; a zero heading falls back to straight up.
            Vector3d push = heading.func_189985_c() < 1.0E-8D ? new Vector3d(0.0D, 1.0D, 0.0D)
                    : heading.func_72432_b().func_186678_a(-1.0D);
            burst(owner, 16, at, push, scale, 0);
            sound(owner, SoundEvents.field_187616_bj, at, 0.5F,
                    1.25F + this.field_70146_Z.nextFloat() * 0.25F);
            // The burst and sound above still run on any side, but only the server world continues
            // to damage.
            if (!(this.field_70170_p instanceof ServerWorld)) {
                return;
            }
            ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
            DamageSource source = ElementalJutsuDamage.phoenixFlower(owner);
            if (direct != null) {
                // Saves the hurt timer so a hit that does not land leaves the target's i-frames as
                // they were.
                int previousHurt = direct.field_70172_ad;
                direct.field_70172_ad = 0; // the detonation ignores current i-frames
                boolean landed = ShinobiDamageFeedbackAttribution.attack(owner, direct, source, directDamage);
                if (landed) {
                    // The ignite key matches the damage source family, and the 3 is passed as is
                    // to the tracker.
                    JutsuNaturalDamageTracker.ignite(direct, owner, "iceeramen_phoenix_flower", 3);
                    // The burst is sized by max(width, half height) clamped to 0.5..4, so large
                    // bodies show a larger flare.
                    burst(owner, 18,
                            direct.func_213303_ch().func_72441_c(0.0D, direct.func_213302_cg() * 0.52D, 0.0D),
                            new Vector3d(0.0D, 1.0D, 0.0D),
                            MathHelper.func_76131_a(Math.max(direct.func_213311_cf(), direct.func_213302_cg() * 0.5F),
                                    0.5F, 4.0F), 0);
                } else {
                    direct.field_70172_ad = previousHurt; // a miss restores the i-frames
                }
            }
            // Splash through the shared radial machinery, skipping the direct contact.
            for (JutsuRadialCombat.PreparedRadialTarget prepared : JutsuRadialCombat
                    .collectPreparedRadialTargets(serverWorld, owner, at, splashRadius)) {
                LivingEntity target = prepared.getTarget();
                // The direct contact already took its hit above, so splash skips it; targets that
                // fail legalHit are also skipped.
                if (target == direct || !YugitoMouseHairball.legalHit(owner, target)) {
                    continue;
                }
                // Each splash hit gets a fresh damage source; 0.0, 0.15 and 0.05 are passed
                // unchanged to the radial helper.
                JutsuRadialCombat.applyPreparedRadialHit(serverWorld, owner, at, splashRadius, 0.0D, target,
                        ElementalJutsuDamage.phoenixFlower(owner), splashDamage,
                        0.15, 0.05);
            }
        }

        /**
         * Puffs at the point and removes the entity; onLivingUpdate later drops the caster's LIVE
         * entry.
         */
        private void fizzle(LivingEntity owner, Vector3d at) {
            burst(owner, 18, at, new Vector3d(0.0D, 1.0D, 0.0D), 0.5F, 0);
            this.func_70106_y();
        }

        /**
         * Bursts and sounds go through RockLeeTaijutsu helpers, with this entity adding no
         * behaviour of its own.
         */
        private void burst(LivingEntity owner, int poofId, Vector3d at, Vector3d direction, float scale,
                int packetFlags) {
            RockLeeTaijutsu.burstAt(owner, poofId, at, direction, scale, packetFlags);
        }

        private void sound(LivingEntity owner, SoundEvent sound, Vector3d at, float volume,
                float pitch) {
            RockLeeTaijutsu.sound(owner, sound, at, volume, pitch);
        }

        /**
         * Points are stored at float precision. The server reads them back through point too, so
         * both sides trace identical rounded coordinates.
         */
        private void setPoint(DataParameter<Float> ax, DataParameter<Float> ay, DataParameter<Float> az, Vector3d p) {
            this.field_70180_af.func_187227_b(ax, (float) p.field_72450_a);
            this.field_70180_af.func_187227_b(ay, (float) p.field_72448_b);
            this.field_70180_af.func_187227_b(az, (float) p.field_72449_c);
        }

        private Vector3d point(DataParameter<Float> ax, DataParameter<Float> ay, DataParameter<Float> az) {
            return new Vector3d(this.field_70180_af.func_187225_a(ax), this.field_70180_af.func_187225_a(ay),
                    this.field_70180_af.func_187225_a(az));
        }

        private Vector3d from() {
            return point(FROM_X, FROM_Y, FROM_Z);
        }

        private Vector3d split() {
            return point(SPLIT_X, SPLIT_Y, SPLIT_Z);
        }

        private Vector3d aim() {
            return point(AIM_X, AIM_Y, AIM_Z);
        }

        // -- the sphere shares its NPC caster's encounter privacy --

        @Override
        public @Nullable Entity privacyCaster() {
            // Only NPC casters lend their encounter privacy; any other owner yields null.
            LivingEntity owner = getOwnerEntity();
            return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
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
        protected void func_70037_a(CompoundNBT compound) {
            this.func_70106_y();
        }

        @Override
        protected void func_213281_b(CompoundNBT compound) {
        }

        @Override
        public boolean func_184198_c(CompoundNBT compound) {
            return false;
        }

        @Override
        public IPacket<?> func_213297_N() {
            // Uses the Forge spawn packet, which carries writeSpawnData to the client's
            // readSpawnData.
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            // Owner id and age travel with the spawn so the client starts in sync.
            buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
            // Sends the current age so a client that starts tracking mid-flight begins at the
            // right point on the curves.
            buffer.func_150787_b(this.field_70173_aa);
        }

        @Override
        public void readSpawnData(PacketBuffer buffer) {
            // The payload must be present, and any trailing bytes fail the read below.
            StrictPacketValidator.requirePayload(buffer, "Mouse Hairball spawn data");
            this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
            // Negative ages are floored to 0 before the client's clock uses them.
            this.field_70173_aa = Math.max(0, buffer.func_150792_a());
            StrictPacketValidator
                    .requireNoTrailingBytes(buffer, "Mouse Hairball spawn data");
        }
    }
}
