/*
 * Runs a summoning cast in which each free Doki becomes a pourer and, after a 30-tick telegraph,
 * releases its share of spirit worms that fly toward prey and bite. cast (NPC) and castForPlayer
 * (player) register a Pour per Doki in POURS. onLivingUpdate then drives tickPour each server
 * tick; tickPour releases worms into SWARMS and ends the pour through endFor when the conductor
 * falls silent, the Doki fails, or every worm is gone. Each WormEntity ticks itself: it steers,
 * bites through bite or biteForPlayer, and dissolves when its own end conditions hold, syncing its
 * age, dissolve tick and bite tick to clients. BITTEN, TELLS and PLAYER_BITES feed the read-only
 * queries, and the world-unload and server-stop handlers clear the shared collections.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightSummons;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.util.StrictPacketValidator;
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
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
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
 * Revolt of the Demon World: each free Doki pours a share of spirit worms
 * that hunt and bite while the pour's conductor keeps playing (NPC pours) or
 * while the pinned player master stays present (player pours).
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DokiRevolt {
    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private DokiRevolt() {}

    /**
     * Key that both bite paths pass to MovementSlowCoordinator along with a 0.35 slow for 20
     * ticks.
     */
    static final String SLOW_SOURCE = "npc_revolt_worm";

    /** live pours keyed by their pouring Doki. */
    private static final Map<LivingEntity, Pour> POURS = new WeakHashMap<>();
    /** last bite game time per victim. */
    private static final Map<UUID, Long> BITTEN = new HashMap<>();
    /** game time until which a casting Tayuya's telegraph runs. */
    private static final Map<LivingEntity, Long> TELLS = new WeakHashMap<>();
    /** each Doki's live worms. */
    private static final Map<LivingEntity, List<WormEntity>> SWARMS = new WeakHashMap<>();

    /** Read-only pour state. */
    public static boolean isPouring(@Nullable LivingEntity doki) {
        // Membership in POURS is the whole test. endFor removes the entry, so a Doki counts as
        // pouring from the cast until its pour ends, including the 30-tick wait before worms
        // appear.
        return doki != null && POURS.containsKey(doki);
    }

    /** Whether the cast telegraph is still running. */
    public static boolean isTelling(@Nullable LivingEntity tayuya) {
        // A missing entry yields null and so false. Expired entries are not removed here; once the
        // stored time passes they just read as false.
        Long until = tayuya == null ? null : TELLS.get(tayuya);
        // Example: a cast at game time 1000 stores 1030, so this is true for times 1000 through
        // 1029 and false from 1030. A null world also reads as false.
        return until != null && tayuya.field_70170_p != null
                && tayuya.field_70170_p.func_82737_E() < until.longValue();
    }

    /** Live spirit worms of one Doki, in spawn order. */
    public static List<WormEntity> wormsOf(@Nullable LivingEntity doki) {
        // Returns a fresh copy, so callers such as endFor can dissolve worms while iterating
        // without touching the stored list.
        List<WormEntity> out = new ArrayList<>();
        List<WormEntity> swarm = doki == null ? null : SWARMS.get(doki);
        if (swarm == null) {
            return out;
        }
        // Prunes null and removed worms from the stored list in place before copying; this is the
        // only place single worms are dropped from a swarm.
        swarm.removeIf(worm -> worm == null || worm.field_70128_L);
        out.addAll(swarm);
        // Dropping an emptied list means a Doki with no live worms has no SWARMS entry at all, and
        // release starts a fresh list next time.
        if (swarm.isEmpty()) {
            SWARMS.remove(doki);
        }
        return out;
    }

    /** A player-side body bitten within the last 40 ticks and within flat
     *  range of the caster, or null. */
    @Nullable
    static LivingEntity slowedNear(ShinobiNpcEntity.CustomEntity tayuya,
                                   long now, double range) {
        // Fast exit: only NPC-pour bites write BITTEN, so with no stamps nobody can qualify.
        if (BITTEN.isEmpty()) {
            return null;
        }
        // Returns the first qualifying body in playerSide order, not the closest one.
        for (LivingEntity body : NpcFightSummons.playerSide(tayuya)) {
            Long at = BITTEN.get(body.func_110124_au());
            // A stamp at time 960 still counts at now 1000 (40 ticks old) but not at 1001.
            // Player-pour bites never write BITTEN, so their victims never match here.
            if (at == null || now - at.longValue() > 40L) {
                continue;
            }
            // Range is compared with DokiConductor.flat, the same measure canCast uses for its
            // 28-block limit.
            if (DokiConductor.flat(tayuya, body) <= range) {
                return body;
            }
        }
        return null;
    }

    /** Whether the NPC can start a pour now: playing, not telegraphing, the
     *  target within 28 blocks and at least one free Doki. */
    public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity npc,
                                  @Nullable LivingEntity target) {
        // Every guard must pass: a server world, the NPC's music playing, no telegraph from an
        // earlier cast, no phantom sound phrase running, and the target no more than 28 flat
        // blocks away.
        if (npc == null || target == null
                || !(npc.field_70170_p instanceof ServerWorld)
                || !DokiConductor.isPlaying(npc)
                || isTelling(npc)
                || TayuyaPhantomSoundChains.isPlayingPhrase(npc)
                || DokiConductor.flat(npc, target) > 28.0) {
            return false;
        }
        // A Doki is free when it is not idled, not busy with a DokiActions action and not already
        // pouring; one free Doki is enough.
        for (DokiEntity doki : DokiConductor.dokiOf(npc)) {
            if (!DokiConductor.isIdled(doki) && !DokiActions.isActing(doki)
                    && !isPouring(doki)) {
                return true;
            }
        }
        return false;
    }

    /** NPC cast: every free Doki pours, the flute leads. */
    public static boolean cast(ShinobiNpcEntity.CustomEntity npc,
                               @Nullable LivingEntity target) {
        // canCast is rechecked so a direct call cannot bypass its guards. The loop below then
        // applies the same free-Doki filter to collect every pourer.
        if (!canCast(npc, target)) {
            return false;
        }
        long now = npc.field_70170_p.func_82737_E();
        List<DokiEntity> pourers = new ArrayList<>();
        for (DokiEntity doki : DokiConductor.dokiOf(npc)) {
            if (!DokiConductor.isIdled(doki) && !DokiActions.isActing(doki)
                    && !isPouring(doki)) {
                pourers.add(doki);
            }
        }
        // total comes from DokiRules.wormCount for the number of pourers and is split across them
        // below.
        int total = DokiRules.wormCount(pourers.size());
        // The telegraph ends 30 ticks after the cast, the same age at which tickPour releases
        // worms, so isTelling and canCast block a second cast until the worms are out.
        TELLS.put(npc, Long.valueOf(now + 30L));
        TayuyaFlute.play(npc, 70, 0);
        DokiConductor.play(npc, "doki_revolt_finale", 1.6F, 1.0F);
        DokiVfx.notes(npc, null, 3, 60);
        for (int i = 0; i < pourers.size(); i++) {
            DokiEntity doki = pourers.get(i);
            // Even split with the remainder going to the first Doki: a total of 7 over 3 pourers
            // gives 7/3 = 2 each plus 7 % 3 = 1 extra, so the shares are 3, 2, 2.
            int share = total / pourers.size()
                    + (i < total % pourers.size() ? 1 : 0);
            // Each pourer is held, flagged for revolt and given a Pour with no pose, a 230-tick
            // mist and its share. With no player UUID, the pour follows the NPC's music.
            DokiConductor.hold(doki);
            doki.setRevolt(true);
            POURS.put(doki, new Pour(now, null,
                    DokiVfx.mist(doki, 230), share));
        }
        // Raises the cast cooldown to at least 20 without shortening a longer one already set.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), 20));
        NpcFightRuntime.bark(npc, "revolt");
        return true;
    }

    /**
     * Player-command pour: the same cast, driven by a player's own Doki.
     * Returns how many Doki poured (0 = nothing eligible).
     */
    public static int castForPlayer(ServerPlayerEntity owner,
                                    Collection<DokiEntity> squad) {
        // A null owner, a client world or a missing squad yields 0 with no side effects.
        if (owner == null || !(owner.field_70170_p instanceof ServerWorld)
                || squad == null) {
            return 0;
        }
        List<DokiEntity> pourers = new ArrayList<>();
        for (DokiEntity doki : squad) {
            // Skips any Doki that is null, dead, removed, dismissing, holding a victim, already
            // pouring or idled, and any Doki in a different world from the owner. Unlike cast,
            // this path does not check DokiActions and stores no telegraph in TELLS.
            if (doki == null || !doki.func_70089_S() || doki.field_70128_L
                    || doki.isDismissing() || doki.heldVictim() != null
                    || isPouring(doki) || DokiConductor.isIdled(doki)
                    || doki.field_70170_p != owner.field_70170_p) {
                continue;
            }
            pourers.add(doki);
        }
        if (pourers.isEmpty()) {
            return 0;
        }
        // Uses the same split as cast: a total of 5 over 2 pourers gives shares 3 and 2.
        long now = owner.field_70170_p.func_82737_E();
        int total = DokiRules.wormCount(pourers.size());
        TayuyaFlute.play(owner, 70, 0);
        DokiConductor.play(owner, "doki_revolt_finale", 1.6F, 1.0F);
        DokiVfx.notes(owner, null, 3, 60);
        for (int i = 0; i < pourers.size(); i++) {
            DokiEntity doki = pourers.get(i);
            int share = total / pourers.size()
                    + (i < total % pourers.size() ? 1 : 0);
            // each Doki strikes a pose, then is held to pour
            doki.dance(1);
            DokiConductor.hold(doki);
            doki.setRevolt(true);
            // the pour is pinned to this player
            POURS.put(doki, new Pour(now, null,
                    DokiVfx.mist(doki, 230), share,
                    owner.func_110124_au()));
        }
        // Counts the Doki that got a pour, not worms; the worms appear 30 ticks later in tickPour.
        return pourers.size();
    }

    /** the pinned player master of a player-run pour, if alive and in the
     *  Doki's world; otherwise null. */
    @Nullable
    private static LivingEntity playerConductor(DokiEntity doki,
                                                @Nullable UUID player) {
        // A missing master or body makes the result null.
        DokiMaster master = doki.master();
        LivingEntity body = master == null ? null : master.body();
        // The pour's UUID must equal the master body's UUID. The pour keeps running only while
        // that exact player is the Doki's master, alive, and in the Doki's world; a changed
        // master, a death or a world change ends it.
        return player != null && body != null && body.func_70089_S()
                && player.equals(body.func_110124_au())
                && body.field_70170_p == doki.field_70170_p
                ? body : null;
    }

    /** per-doki pour tick — called from the living update event. */
    private static void tickPour(DokiEntity doki, Pour pour) {
        // Runs once per server tick for each pouring Doki through onLivingUpdate; age counts ticks
        // since the cast time stored in Pour.start.
        long now = doki.field_70170_p.func_82737_E();
        int age = (int) (now - pour.start);
        // BITTEN pruning rides on pour ticks. It only happens at game times divisible by 100 while
        // some Doki is pouring, and it may run once per pouring Doki at that time.
        if (now % 100L == 0L) {
            pruneBitten(now);
        }
        // keep the pourer held for the whole pour
        DokiConductor.hold(doki);
        // a player-run pour is tied to its pinned master; an NPC pour to its
        // summoner's flute
        boolean music;
        if (pour.player != null) {
            // A player pour also loses its music when the Doki starts dismissing.
            music = playerConductor(doki, pour.player) != null
                    && !doki.isDismissing();
        } else {
            LivingEntity tayuya = DokiConductor.summonerOf(doki);
            // A missing summoner counts as silence.
            music = tayuya != null && DokiConductor.isPlaying(tayuya);
        }
        // two ticks of grace before a silent conductor ends the pour
        if (!doki.func_70089_S() || doki.field_70128_L || DokiConductor.isIdled(doki)
                || (!music && age > 2)) {
            endFor(doki);
            return;
        }
        // Release happens once, on the first tick with age 30 or more; released is set first, so a
        // second release cannot follow.
        if (!pour.released && age >= 30) {
            pour.released = true;
            release(doki, pour);
        }
        // After release, the pour ends when every worm is gone. If no worm spawned, it ends on the
        // release tick itself.
        if (pour.released && wormsOf(doki).isEmpty()) {
            endFor(doki);
        }
    }

    /** mouth position scale of a Doki. */
    private static final double WORM_RENDER_SCALE = 2.4F;

    private static void release(DokiEntity doki, Pour pour) {
        // pour.worms is this Doki's share from the cast. A share of zero spawns nothing, and the
        // pour then ends on the same tick.
        int count = pour.worms;
        // The mouth is placed from the Doki's yaw: about 0.48 blocks forward (0.2 × 2.4) and about
        // 3.89 blocks up (1.62 × 2.4) from its position.
        Vector3d facing = StoryKitVisuals.facing(doki.field_70177_z);
        Vector3d mouth = doki.func_213303_ch()
                .func_178787_e(facing.func_186678_a(0.2 * WORM_RENDER_SCALE))
                .func_72441_c(0, 1.62 * WORM_RENDER_SCALE, 0);
        // a player-run pour hunts the master's prey; an NPC pour the nearest
        // to the summoner
        LivingEntity prey = pour.player != null
                ? playerPrey(doki)
                : DokiConductor.summonerOf(doki)
                        instanceof ShinobiNpcEntity.CustomEntity
                ? DokiConductor.nearestTo(doki,
                (ShinobiNpcEntity.CustomEntity) DokiConductor.summonerOf(
                        doki)) : null;
        // One prey is picked per release and shared by all its worms; each worm refreshes it later
        // in preyEntity. An NPC pour whose summoner is not a CustomEntity gets no prey here.
        for (int i = 0; i < count; i++) {
            // Each worm keeps a direct reference to its Doki, which is only set on the server;
            // clients receive dokiId through spawn data instead.
            WormEntity worm = new WormEntity(WORM, doki.field_70170_p);
            worm.doki = doki;
            // player worms get four bites; NPC worms are unlimited
            worm.owner = pour.player;
            worm.bitesLeft = pour.player != null ? 4 : -1;
            worm.dokiId = doki.func_145782_y();
            // Phases fan evenly around a circle with up to 0.6 radians of jitter. With 4 worms,
            // worm 1 starts at 2π·1/4 ≈ 1.57 plus 0 to 0.6.
            worm.phase = (float) (2.0 * Math.PI * i / Math.max(1, count))
                    + doki.func_70681_au().nextFloat() * 0.6F;
            worm.seed = doki.func_70681_au().nextInt();
            worm.prey = prey == null ? null : prey.func_110124_au();
            // Spread centres the fan on the facing: with 5 worms, the offsets are -0.7, -0.35, 0,
            // 0.35 and 0.7.
            double spread = (i - (count - 1) * 0.5) * 0.35;
            // side is the facing turned a quarter turn in the horizontal plane, so spread moves
            // worms to the left and right of the mouth direction.
            Vector3d side = new Vector3d(-facing.field_72449_c, 0, facing.field_72450_a);
            // The heading mixes 0.55 of the facing with 0.75 upward and the side offset, then
            // normalizes, so every worm leaves climbing.
            Vector3d heading = facing.func_186678_a(0.55)
                    .func_72441_c(0, 0.75, 0)
                    .func_178787_e(side.func_186678_a(spread))
                    .func_72432_b();
            worm.heading = heading;
            worm.func_70107_b(mouth.field_72450_a, mouth.field_72448_b, mouth.field_72449_c);
            // The initial velocity is 0.2 blocks per tick along the heading, the same speed the
            // server tick keeps afterwards.
            worm.func_213317_d(heading.func_186678_a(0.2));
            // Only worms the world accepted are tracked in SWARMS; a rejected spawn just leaves
            // the swarm smaller.
            if (doki.field_70170_p.func_217376_c(worm)) {
                List<WormEntity> swarm = SWARMS.get(doki);
                if (swarm == null) {
                    swarm = new ArrayList<>();
                    SWARMS.put(doki, swarm);
                }
                swarm.add(worm);
            }
        }
        DokiConductor.play(doki, "fang_over_fang_spin", 0.6F, 1.5F);
    }

    /** the prey for a player-run pour's worms — the master's focus when it is
     *  alive, in this world, within 18 blocks and legal, else the nearest
     *  candidate within that range. */
    @Nullable
    static LivingEntity playerPrey(DokiEntity doki) {
        // Without a master there is no prey.
        DokiMaster master = doki.master();
        if (master == null) {
            return null;
        }
        // Squared range: 18 blocks becomes 324, compared against squared distances.
        double range = 18.0 * 18.0;
        LivingEntity focus = master.focusTarget();
        // The focus target wins when it is alive, in the Doki's world, within 18 blocks and legal
        // for the master; otherwise the search below runs.
        if (focus != null && focus.func_70089_S()
                && focus.field_70170_p == doki.field_70170_p
                && doki.func_70068_e(focus) <= range
                && master.legal(doki, focus)) {
            return focus;
        }
        LivingEntity best = null;
        double bestD = range;
        // Scans master.candidates for the closest one within 324 squared. Because of the <=
        // comparison, the later candidate wins a tie, and no legality check is applied at this
        // step.
        for (LivingEntity candidate : master.candidates(doki)) {
            double d = doki.func_70068_e(candidate);
            if (d <= bestD) {
                best = candidate;
                bestD = d;
            }
        }
        return best;
    }

    static void endFor(@Nullable LivingEntity doki) {
        // Removing from POURS first means a second call, or a call for a Doki with no pour, finds
        // nothing and returns.
        Pour pour = doki == null ? null : POURS.remove(doki);
        if (pour == null) {
            return;
        }
        // The revolt flag is cleared only for DokiEntity keys.
        if (doki instanceof DokiEntity) {
            ((DokiEntity) doki).setRevolt(false);
        }
        // The mist is removed only if it is still alive.
        if (pour.mist != null && pour.mist.func_70089_S()) {
            pour.mist.func_70106_y();
        }
        // dissolve only starts the fade; each worm removes itself once more than 16 ticks have
        // passed in its own tick. The SWARMS entry stays until wormsOf sees it empty.
        for (WormEntity worm : wormsOf(doki)) {
            worm.dissolve();
        }
    }

    /**
     * Non-persistent spirit worm. The server steers it and applies bites, while clients move it at
     * constant velocity with smoothed corrections and record a trail for rendering.
     */
    public static final class WormEntity extends Entity
            implements IEntityAdditionalSpawnData,
            JutsuCollisionTransparent,
            NpcEncounterPrivacy.FollowsCasterPrivacy {
        // tick the dissolve started at (-1 = not dissolving), synced to clients
        static final DataParameter<Integer> DISSOLVE_TICK = EntityDataManager
                .func_187226_a(WormEntity.class, DataSerializers.field_187192_b);
        // tick of the last bite, synced to clients
        static final DataParameter<Integer> BITE_TICK = EntityDataManager
                .func_187226_a(WormEntity.class, DataSerializers.field_187192_b);
        // server age, which the client age is clamped to
        static final DataParameter<Integer> SERVER_AGE = EntityDataManager
                .func_187226_a(WormEntity.class, DataSerializers.field_187192_b);

        /**
         * dokiId stays -1 until release sets it from the Doki's entity id. It travels to clients
         * with phase and seed through spawn data.
         */
        int dokiId = -1;
        /**
         * phase feeds DokiRules.danceOffset in head; seed is only exposed through seed() in this
         * class.
         */
        float phase;
        int seed;
        @Nullable
        DokiEntity doki;
        /**
         * Prey is held as a UUID and resolved each tick in preyEntity through the server world.
         */
        @Nullable
        UUID prey;
        /** player pour owner (null on NPC worms). Not saved. */
        @Nullable
        UUID owner;
        /** remaining bites before the worm lets go (-1 = unlimited). */
        int bitesLeft = -1;
        /** flight direction. */
        Vector3d heading = new Vector3d(0, 1, 0);
        /**
         * Per-victim stamps for this worm's 24-tick bite cooldown. They are separate from the
         * class-wide BITTEN map and never pruned, since a worm ends once its age passes 200.
         */
        final Map<UUID, Long> lastBite = new HashMap<>();
        /**
         * Client-side smoothing, fed by func_180426_a and drained once per client tick through
         * takeCorrection.
         */
        public final ExplosionClientMotion clientMotion = new ExplosionClientMotion(3);
        /** past client positions and motions, newest last. */
        public final ArrayDeque<double[]> trail = new ArrayDeque<>();

        public WormEntity(EntityType<? extends WormEntity> type, World world) {
            super(type, world);
            this.field_70145_X = true;
            this.func_189654_d(true);
            this.field_70158_ak = true;
        }

        public WormEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            // The client factory ignores the packet and builds with the WORM type; readSpawnData
            // fills the fields afterwards.
            this(DokiRevolt.WORM, world);
        }

        public float phase() {
            return this.phase;
        }

        public int seed() {
            return this.seed;
        }

        public int dokiId() {
            return this.dokiId;
        }

        public int dissolveTick() {
            // Returns -1 while the worm is not dissolving.
            return this.field_70180_af.func_187225_a(DISSOLVE_TICK);
        }

        public int biteTick() {
            return this.field_70180_af.func_187225_a(BITE_TICK);
        }

        void dissolve() {
            // Only the server starts a dissolve, and only once: a dissolve already running keeps
            // its first tick.
            if (!this.field_70170_p.field_72995_K && dissolveTick() < 0) {
                this.field_70180_af.func_187227_b(DISSOLVE_TICK, this.field_70173_aa);
            }
        }

        /**
         * World position of the worm head: the DokiRules dance offset applied
         * around the flight direction.
         */
        public Vector3d head(Vector3d pos, Vector3d motion, double age) {
            // danceOffset gives three offsets for this age and phase, applied below along the
            // right, up and forward axes.
            double[] dance = DokiRules.danceOffset(age, this.phase);
            // Near-zero motion falls back to +Z, so the frame stays defined.
            Vector3d forward = motion.func_189985_c() < 1.0e-8
                    ? new Vector3d(0, 0, 1) : motion.func_72432_b();
            Vector3d worldUp = new Vector3d(0, 1, 0);
            Vector3d right = forward.func_72431_c(worldUp);
            // When forward is almost vertical, the cross product with world up vanishes, so +X is
            // used as right instead.
            if (right.func_189985_c() < 1.0e-6) {
                right = new Vector3d(1, 0, 0);
            }
            right = right.func_72432_b();
            // up is rebuilt from right and forward, so the three axes are perpendicular unit
            // vectors.
            Vector3d up = right.func_72431_c(forward).func_72432_b();
            return pos.func_178787_e(right.func_186678_a(dance[0]))
                    .func_178787_e(up.func_186678_a(dance[1]))
                    .func_178787_e(forward.func_186678_a(dance[2]));
        }

        @Override
        protected void func_70088_a() {
            // All three synced values start idle: -1 means no dissolve and no bite yet.
            this.field_70180_af.func_187214_a(DISSOLVE_TICK, -1);
            this.field_70180_af.func_187214_a(BITE_TICK, -1);
            this.field_70180_af.func_187214_a(SERVER_AGE, 0);
        }

        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            // The client branch only moves the worm and records the trail; it returns before any
            // steering or bite code.
            if (this.field_70170_p.field_72995_K) {
                // keep the client age within two ticks ahead of the server age
                int server = this.field_70180_af.func_187225_a(SERVER_AGE);
                // Example: with a server age of 50, a client age of 55 becomes 52, and 48 becomes
                // 50.
                this.field_70173_aa = MathHelper.func_76125_a(
                        this.field_70173_aa, server, server + 2);
                // constant velocity plus the pending correction
                Vector3d move = this.func_213322_ci().func_178787_e(this.clientMotion.takeCorrection());
                this.func_70107_b(this.func_226277_ct_() + move.field_72450_a,
                        this.func_226278_cu_() + move.field_72448_b,
                        this.func_226281_cx_() + move.field_72449_c);
                // Each tick appends the position and velocity as six doubles and trims to
                // TRAIL_LENGTH, so the deque holds the last 26 ticks.
                this.trail.addLast(new double[]{this.func_226277_ct_(), this.func_226278_cu_(),
                        this.func_226281_cx_(), this.func_213322_ci().field_72450_a,
                        this.func_213322_ci().field_72448_b, this.func_213322_ci().field_72449_c});
                while (this.trail.size() > TRAIL_LENGTH) {
                    this.trail.removeFirst();
                }
                return;
            }
            // The server publishes its age every tick for the client clamp above.
            this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
            int dissolve = dissolveTick();
            DokiEntity source = this.doki;
            // The conductor is the pinned player for player worms and the summoner for NPC worms;
            // a null conductor ends the worm below.
            LivingEntity tayuya = source == null ? null
                    : this.owner != null
                    ? DokiRevolt.playerConductor(source, this.owner)
                    : DokiConductor.summonerOf(source);
            // a player worm ends with its Doki, its master, its bites or its
            // age; an NPC worm also when the flute or the fight stops
            boolean ended = this.owner != null
                    ? source == null || !source.func_70089_S()
                        || source.field_70128_L || source.isDismissing()
                        || tayuya == null
                        || this.bitesLeft == 0
                        || this.field_70173_aa > 200
                    : source == null
                    || !source.func_70089_S() || source.field_70128_L
                    || tayuya == null
                    || !DokiConductor.isPlaying(tayuya)
                    || !(tayuya instanceof ShinobiNpcEntity.CustomEntity)
                    || !NpcFightRuntime.isFightLive(
                    (ShinobiNpcEntity.CustomEntity) tayuya)
                    || this.field_70173_aa > 200;
            // The local copy is set to the current age so the fade code below runs on this same
            // tick.
            if (dissolve < 0 && ended) {
                dissolve();
                dissolve = this.field_70173_aa;
            }
            if (dissolve >= 0) {
                // While dissolving, velocity shrinks by 0.8 each tick (0.2, 0.16, 0.128) and the
                // worm drifts along it without steering or biting.
                this.func_213317_d(this.func_213322_ci().func_186678_a(0.8));
                this.func_70107_b(this.func_226277_ct_() + this.func_213322_ci().field_72450_a,
                        this.func_226278_cu_() + this.func_213322_ci().field_72448_b,
                        this.func_226281_cx_() + this.func_213322_ci().field_72449_c);
                // Example: a dissolve at age 120 removes the worm on the first tick at which age
                // reaches 137.
                if (this.field_70173_aa - dissolve > 16) {
                    this.func_70106_y();
                }
                return;
            }
            // steer toward the prey
            LivingEntity target = preyEntity(source);
            // Steering aims at 55% of the target's height and blends 14% of the new direction into
            // the heading each tick, so the worm turns over several ticks.
            if (target != null) {
                Vector3d toward = target.func_213303_ch()
                        .func_72441_c(0, target.func_213302_cg() * 0.55, 0)
                        .func_178788_d(this.func_213303_ch());
                // A target almost at the worm's own position gives no usable direction, so the
                // heading is left alone.
                if (toward.func_189985_c() > 1.0e-6) {
                    Vector3d want = toward.func_72432_b();
                    this.heading = this.heading.func_186678_a(0.86)
                            .func_178787_e(want.func_186678_a(0.14))
                            .func_72432_b();
                }
            }
            // turn back toward the Doki beyond 18 blocks
            if (source != null && this.func_70068_e(source) > 18.0 * 18.0) {
                // The leash is applied after prey steering. It blends 30% toward a point at 80% of
                // the Doki's height, a stronger pull than the 14% prey blend.
                Vector3d home = source.func_213303_ch()
                        .func_72441_c(0, source.func_213302_cg() * 0.8, 0)
                        .func_178788_d(this.func_213303_ch());
                this.heading = this.heading.func_186678_a(0.7)
                        .func_178787_e(home.func_72432_b().func_186678_a(0.3))
                        .func_72432_b();
            }
            // Speed stays at 0.2 blocks per tick; only the direction changes.
            Vector3d move = this.heading.func_186678_a(0.2);
            this.func_213317_d(move);
            this.func_70107_b(this.func_226277_ct_() + move.field_72450_a,
                    this.func_226278_cu_() + move.field_72448_b,
                    this.func_226281_cx_() + move.field_72449_c);
            this.field_70133_I = true;
            // Bites are tried on every tick that is not dissolving, after moving, using the head
            // at the new position.
            if (this.owner != null) {
                biteForPlayer(source, tayuya);
            } else {
                bite(source, tayuya);
            }
        }

        /** live prey for this worm: the stored prey while alive, re-picked
         *  every 40 ticks or when it is gone. */
        @Nullable
        private LivingEntity preyEntity(@Nullable DokiEntity source) {
            // A null Doki gives no prey.
            if (source == null) {
                return null;
            }
            // The ServerWorld cast holds because only the server branch of the tick reaches here.
            Entity found = this.prey == null ? null
                    : ((ServerWorld) this.field_70170_p).func_217461_a(this.prey);
            if (this.owner != null) {
                // Re-picks when the stored prey is missing or dead, and at every age divisible by
                // 40. A failed re-pick keeps the old value, which is then returned only if it is
                // still alive.
                if (found == null || !found.func_70089_S() || this.field_70173_aa % 40 == 0) {
                    LivingEntity pick = DokiRevolt.playerPrey(source);
                    if (pick != null) {
                        this.prey = pick.func_110124_au();
                        found = pick;
                    }
                }
                return found instanceof LivingEntity && found.func_70089_S()
                        ? (LivingEntity) found : null;
            }
            // NPC worms re-pick the body nearest the summoner on the same timing.
            if (found == null || !found.func_70089_S() || this.field_70173_aa % 40 == 0) {
                LivingEntity nearest = DokiConductor.summonerOf(source)
                                instanceof ShinobiNpcEntity.CustomEntity
                        ? DokiConductor.nearestTo(source,
                                (ShinobiNpcEntity.CustomEntity) DokiConductor.summonerOf(source))
                        : null;
                if (nearest != null) {
                    this.prey = nearest.func_110124_au();
                    found = nearest;
                }
            }
            return found instanceof LivingEntity && found.func_70089_S()
                    ? (LivingEntity) found : null;
        }

        /** NPC-pour bite: bites the player side of the summoning NPC's fight. */
        private void bite(@Nullable DokiEntity source, @Nullable LivingEntity tayuya) {
            // Needs the Doki and an NPC conductor; otherwise nothing is bitten.
            if (source == null || !(tayuya instanceof ShinobiNpcEntity.CustomEntity)) {
                return;
            }
            // Bites are measured from the dancing head, not from the entity position.
            Vector3d head = head(this.func_213303_ch(), this.func_213322_ci(), this.field_70173_aa);
            long now = this.field_70170_p.func_82737_E();
            for (LivingEntity body : NpcFightSummons.playerSide(
                    (ShinobiNpcEntity.CustomEntity) tayuya)) {
                double dx = body.func_226277_ct_() - head.field_72450_a;
                double dz = body.func_226281_cx_() - head.field_72449_c;
                double flat = Math.sqrt(dx * dx + dz * dz);
                // A cheap 3-block flat prefilter runs before the DokiRules.bites shape test, which
                // takes the flat distance, the head height, the body's vertical span and its
                // width.
                if (flat > 3.0) {
                    continue;
                }
                if (!DokiRules.bites(flat, head.field_72448_b,
                        body.func_226278_cu_(), body.func_226278_cu_() + body.func_213302_cg(),
                        body.func_213311_cf())) {
                    continue;
                }
                Long last = this.lastBite.get(body.func_110124_au());
                // Each worm bites a given body at most once per 24 ticks: a bite at time 1000
                // blocks that body for this worm until 1024.
                if (last != null && now - last.longValue() < 24L) {
                    continue;
                }
                if (!DokiActions.legal(source, body)) {
                    continue;
                }
                // The stamp is written before the pulse, so a pulse that does not take still uses
                // up the cooldown.
                this.lastBite.put(body.func_110124_au(), Long.valueOf(now));
                float levelScale = DokiConductor.levelScale(source);
                // Damage is 1.4 scaled by the Doki's level scale, then multiplied by the fight
                // scale.
                float bite = DokiRules.scaled(1.4F, levelScale)
                        * DokiConductor.fightScale(source);
                DamageSource fire = DamageSource.func_76354_b(
                        this, source);
                // the pulse drains chakra and must land before players take
                // the extra hit
                double chakra = DokiRules.biteChakra(
                        ShinobiBuildSystem.getMaxChakra(body));
                boolean took = AburameJutsuEntities.applyAburamePulse(
                        source, body, chakra, bite, fire, "doki spirit worm bite");
                // A pulse that does not take skips the extra damage, the slow, the BITTEN stamp
                // and the sound for that body.
                if (!took) {
                    continue;
                }
                if (body instanceof PlayerEntity) {
                    AburameJutsuEntities.damage(source, body, bite, fire);
                    ((PlayerEntity) body).func_71020_j(3.0F);
                }
                // Bitten bodies are slowed by 0.35 for 20 ticks and stamped in BITTEN, which
                // slowedNear reads.
                MovementSlowCoordinator.apply(body, SLOW_SOURCE, 0.35, 20);
                DokiRevolt.BITTEN.put(body.func_110124_au(), Long.valueOf(now));
                // Syncing BITE_TICK tells clients the age of the latest bite.
                this.field_70180_af.func_187227_b(BITE_TICK, this.field_70173_aa);
                DokiConductor.play(body, "akamaru_pill_crunch", 0.7F, 0.55F);
            }
        }

        /** player-pour bite: bites legal targets near the head, other than the
         *  caster and the Doki, and lets go after its last bite. */
        private void biteForPlayer(@Nullable DokiEntity source,
                                   @Nullable LivingEntity conductor) {
            // Needs the Doki, a server player as conductor and bites left.
            if (source == null || !(conductor instanceof ServerPlayerEntity)
                    || this.bitesLeft == 0) {
                return;
            }
            DokiMaster master = source.master();
            if (master == null) {
                return;
            }
            ServerPlayerEntity caster = (ServerPlayerEntity) conductor;
            Vector3d head = head(this.func_213303_ch(), this.func_213322_ci(), this.field_70173_aa);
            long now = this.field_70170_p.func_82737_E();
            // The search box reaches 1.6 blocks horizontally and 3 blocks vertically from the
            // head; there is no separate flat prefilter beyond it.
            AxisAlignedBB box = new AxisAlignedBB(head, head).func_72314_b(1.6, 3.0, 1.6);
            for (LivingEntity body : this.field_70170_p.func_175647_a(
                    LivingEntity.class, box,
                    e -> e != null && e.func_70089_S() && e != caster && e != source)) {
                double dx = body.func_226277_ct_() - head.field_72450_a;
                double dz = body.func_226281_cx_() - head.field_72449_c;
                double flat = Math.sqrt(dx * dx + dz * dz);
                if (!DokiRules.bites(flat, head.field_72448_b,
                        body.func_226278_cu_(), body.func_226278_cu_() + body.func_213302_cg(),
                        body.func_213311_cf())) {
                    continue;
                }
                Long last = this.lastBite.get(body.func_110124_au());
                if (last != null && now - last.longValue() < 24L) {
                    continue;
                }
                // Legality comes from the master here, not from DokiActions.
                if (!master.legal(source, body)) {
                    continue;
                }
                this.lastBite.put(body.func_110124_au(), Long.valueOf(now));
                // Player bites use a fixed base of 7 and a requirement-based damage source
                // credited to the caster.
                float bite = 7.0F;
                DamageSource fire = ElementalJutsuDamage.forRequirement(
                        "tayuya_clan_revolt_of_the_demon_world", caster);
                // only player victims lose chakra
                double chakra = body instanceof PlayerEntity
                        ? DokiRules.biteChakra(ShinobiBuildSystem.getMaxChakra(body)) : 0.0;
                boolean took = AburameJutsuEntities.applyAburamePulse(
                        caster, body, chakra, bite, fire, "revolt of the demon world bite");
                if (!took) {
                    continue;
                }
                if (body instanceof PlayerEntity) {
                    AburameJutsuEntities.damage(caster, body, bite, fire);
                    ((PlayerEntity) body).func_71020_j(3.0F);
                }
                MovementSlowCoordinator.apply(
                        body, SLOW_SOURCE, 0.35, 20);
                this.field_70180_af.func_187227_b(BITE_TICK, this.field_70173_aa);
                DokiConductor.play(body, "akamaru_pill_crunch", 0.7F, 0.55F);
                // Only bites that took are logged, and the deque is capped at the newest 48
                // entries.
                PLAYER_BITES.addLast(new PlayerBite(now,
                        body.func_200200_C_().getString(),
                        caster.func_110124_au(), fire.func_76355_l(),
                        bite, chakra));
                while (PLAYER_BITES.size() > 48) {
                    PLAYER_BITES.removeFirst();
                }
                // Example: four bites bring the count from 4 to 0, and the break stops further
                // victims on this same tick.
                if (--this.bitesLeft <= 0) {
                    this.bitesLeft = 0; // jaws let go — expiry follows next tick
                    break;
                }
            }
        }

        @Override
        public void func_180426_a(double x, double y, double z, float yaw, float pitch, int posRotationIncrements, boolean teleport) {
            // The server keeps the default handling.
            if (!this.field_70170_p.field_72995_K) {
                super.func_180426_a(x, y, z, yaw, pitch, posRotationIncrements, teleport);
                return;
            }
            // the client eases toward server positions; snap only when asked
            if (this.clientMotion.receive(this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(), x, y, z)) {
                this.func_70107_b(x, y, z);
            }
        }

        @Override
        @Nullable
        public Entity privacyCaster() {
            // Reports the Doki as caster for NpcEncounterPrivacy; this is null on clients, where
            // doki is never set.
            return this.doki;
        }

        @Override
        public boolean func_70097_a(DamageSource source, float amount) {
            return false; // untargetable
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
            // Compared against 96 × 96 = 9216, in line with the type's tracking range of 96.
            return distance < 96.0 * 96.0;
        }

        @Override
        protected void func_70037_a(CompoundNBT compound) {
            // A worm loaded from saved data removes itself at once.
            this.func_70106_y();
        }

        @Override
        protected void func_213281_b(CompoundNBT compound) {
        }

        @Override
        public boolean func_184198_c(CompoundNBT compound) {
            // Returns false for any compound, and the write above stores nothing.
            return false;
        }

        @Override
        public IPacket<?> func_213297_N() {
            // Uses the Forge spawn packet so that writeSpawnData and readSpawnData run.
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            // The write order must match readSpawnData exactly: var-int Doki id, float phase, int
            // seed, then var-int age clamped to at least 0.
            buffer.func_150787_b(this.dokiId);
            buffer.writeFloat(this.phase);
            buffer.writeInt(this.seed);
            buffer.func_150787_b(Math.max(0, this.field_70173_aa));
        }

        @Override
        public void readSpawnData(PacketBuffer buffer) {
            // The payload must be present, and the reads below must consume it exactly.
            StrictPacketValidator.requirePayload(buffer, "Doki spirit worm spawn data");
            int dokiId = buffer.func_150792_a();
            float phase = buffer.readFloat();
            int seed = buffer.readInt();
            int age = buffer.func_150792_a();
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Doki spirit worm spawn data");
            // A non-finite phase or a negative age rejects the packet by throwing.
            if (!Float.isFinite(phase) || age < 0) {
                throw new IllegalArgumentException("Invalid Doki spirit worm spawn data");
            }
            this.dokiId = dokiId;
            this.phase = phase;
            this.seed = seed;
            // Age is capped at 216, the 200-tick limit plus 16 dissolve ticks, and published as
            // SERVER_AGE so the client clamp starts from it.
            this.field_70173_aa = Math.min(age, 216);
            this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
            // The trail is reset on the client only, through DistExecutor.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                    () -> this.trail.clear());
        }
    }

    /** number of past positions kept in a worm's client trail. */
    static final int TRAIL_LENGTH = 26;

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();
        // Pours are ticked on the server only, and client entities leave before POURS is read: its
        // weak keys purge on every read, which the client thread must not race with the server.
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
            return;
        }
        // Cheap exit for the common case of no pours, since every living entity passes through
        // this handler.
        if (POURS.isEmpty()) {
            return;
        }
        // Entries whose key is not a DokiEntity are never ticked.
        Pour pour = POURS.get(entity);
        if (pour != null && entity instanceof DokiEntity) {
            tickPour((DokiEntity) entity, pour);
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Only server worlds are cleaned. Entries for entities in the unloading world are dropped
        // from the three entity-keyed maps, while BITTEN and PLAYER_BITES are not tied to a world
        // and stay.
        if (event.getWorld() == null || event.getWorld().func_201670_d()) {
            return;
        }
        POURS.keySet().removeIf(e -> e.field_70170_p == event.getWorld());
        SWARMS.keySet().removeIf(e -> e.field_70170_p == event.getWorld());
        TELLS.keySet().removeIf(e -> e.field_70170_p == event.getWorld());
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // Clears all five shared collections so nothing carries into the next server run.
        POURS.clear();
        SWARMS.clear();
        BITTEN.clear();
        TELLS.clear();
        PLAYER_BITES.clear();
    }

    /** drop bite stamps older than 200 ticks. */
    static void pruneBitten(long now) {
        // Example: at now 1000, stamps from 800 or later stay, and those from 799 or earlier go.
        BITTEN.values().removeIf(at -> now - at.longValue() > 200L);
    }

    /** record of one player-pour bite; the latest 48 are kept. */
    public static final class PlayerBite {
        /**
         * Snapshot of one player-pour bite: the victim's display name, the caster credited, the
         * damage type name, the base of 7 and the chakra drained.
         */
        public final long gameTime;
        public final String victim;
        public final UUID credited;
        public final String damageType;
        public final float base;
        public final double chakra;
        PlayerBite(long gameTime, String victim, UUID credited,
                   String damageType, float base, double chakra) {
            this.gameTime = gameTime;
            this.victim = victim;
            this.credited = credited;
            this.damageType = damageType;
            this.base = base;
            this.chakra = chakra;
        }
        @Override
        public String toString() {
            // Locale.ROOT fixes the decimal point. For example, time 1200, base 7.0 and chakra
            // 12.5 print as t1200, then the victim, bitten for 7.0 base, then the type, chakra
            // drain 12.5 and the caster's UUID.
            return String.format(Locale.ROOT,
                    "t%d %s bitten for %.1f base (%s, chakra drain %.1f) credited to %s",
                    gameTime, victim, base, damageType, chakra, credited);
        }
    }

    /**
     * Shared log with no locking, appended only from biteForPlayer on the server tick.
     */
    private static final ArrayDeque<PlayerBite> PLAYER_BITES =
            new ArrayDeque<>();

    public static List<PlayerBite> recentPlayerBites() {
        // Returns a copy, oldest first, so callers can keep it while the log changes.
        return new ArrayList<>(PLAYER_BITES);
    }

    /** the spirit worm entity type. */
    @SuppressWarnings("unchecked")
    public static final EntityType<WormEntity> WORM = (EntityType<WormEntity>) EntityType.Builder
            .<WormEntity>func_220322_a(WormEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(true)
            .setTrackingRange(96).setUpdateInterval(2)
            .setCustomClientFactory(WormEntity::new)
            .func_220321_a(0.4F, 0.4F)
            .func_206830_a("npc_doki_spirit_worm")
            .setRegistryName("npc_doki_spirit_worm");

    /** live pour state: start time, visuals, worm share and pinned player. */
    static final class Pour {
        /**
         * Game time of the cast; tickPour derives the pour's age from it.
         */
        final long start;
        /**
         * Both cast paths pass null for pose, and this class never reads it.
         */
        @Nullable
        final DokiVfx.VfxEntity pose;
        /**
         * endFor removes the mist if it is still alive.
         */
        @Nullable
        final DokiVfx.VfxEntity mist;
        /**
         * This Doki's share of the worm total, spawned all at once at release.
         */
        final int worms;
        /** player-run pour's pinned owner (null = NPC pour). */
        @Nullable
        final UUID player;
        /**
         * Set once by tickPour at age 30, so release runs a single time.
         */
        boolean released;

        Pour(long start, @Nullable DokiVfx.VfxEntity pose,
             @Nullable DokiVfx.VfxEntity mist, int worms) {
            // The four-argument form builds an NPC pour with no pinned player.
            this(start, pose, mist, worms, null);
        }

        Pour(long start, @Nullable DokiVfx.VfxEntity pose,
             @Nullable DokiVfx.VfxEntity mist, int worms,
             @Nullable UUID player) {
            this.start = start;
            this.pose = pose;
            this.mist = mist;
            this.worms = worms;
            this.player = player;
        }
    }
}
