/*
 * Runs a channelled beam volley from an NPC or player caster. castNpc and castPlayer validate the
 * caster, build a CircusEntity carrying synced owner, target, beam count, seed, travel ticks,
 * origin and aim, and spawn it; NPC casts also register the circus in LIVE. While a circus is held
 * in LIVE, onLivingUpdate pins its NPC caster in place and turns it toward the aim point. The
 * server tick charges for 14 ticks with the origin following the caster's hands, then fires. Each
 * beam head then advances and is swept against bodies and blocks until it stops. Stops are packed
 * into synced words so the client copy can freeze each head where it stopped. finish marks the end
 * tick, the entity lingers 30 more ticks and is then removed; LIVE is also pruned on world unload
 * and server stop.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Storm Release Laser Circus: a volley of beams fired from the caster's hands that sweep toward the
 * target and stop on whatever body or block they touch. NPC-castable; player casts fire the same entity.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DaruiLaserCircus {
    /**
     * Doubles as the key for NpcFightRuntime.moveParam lookups and as the circus entity's type id
     * and registry name.
     */
    public static final String NPC_JUTSU_ID = "npc_laser_circus";
    /**
     * Each sound id is looked up in IceeramenModElements.sounds when played; modSound skips any id
     * with no registered sound.
     */
    private static final ResourceLocation CHARGE_SOUND =
            new ResourceLocation("iceeramen", "laser_circus_charge");
    private static final ResourceLocation FIRE_SOUND =
            new ResourceLocation("iceeramen", "laser_circus_fire");
    private static final ResourceLocation HIT_SOUND =
            new ResourceLocation("iceeramen", "laser_circus_hit");
    /** NPC casters only: the live channel per caster. */
    private static final Map<LivingEntity, CircusEntity> LIVE = new WeakHashMap<>();

    private DaruiLaserCircus() {}

    /**
     * Checks run cheapest first and every failure returns false: null arguments, a client world, a
     * dead caster or target, different worlds, a riding or scripted caster, rooting or silence, an
     * NPC that already has a live channel, and finally the range and line of sight.
     */
    public static boolean canCastNpc(
            @Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        if (npc == null || target == null) return false;
        if (!(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S() || !target.func_70089_S()) return false;
        if (target.field_70170_p != npc.field_70170_p || npc.func_184218_aH() || StoryKitMoves.isScripted(npc)) {
            return false;
        }
        // Rooted or silenced casters can't channel, and only one channel runs at a time:
        if (CombatControlStatusSystem.isMovementRooted(npc)
                || CombatControlStatusSystem.isJutsuSilenced(npc)) {
            return false;
        }
        // A finished circus has already been removed from LIVE by finish, so a volley in its
        // 30-tick linger does not block a new cast; only a running one does.
        CircusEntity busy = LIVE.get(npc);
        if (busy != null && busy.func_70089_S()) return false;
        // The range is inclusive at both ends: at 6.0 or 22.0 blocks the cast is allowed, but at
        // 5.9 or 22.1 it is refused.
        double distance = npc.func_70032_d(target);
        return distance >= 6.0
                && distance <= 22.0
                && npc.func_70685_l(target);
    }

    /**
     * Re-runs canCastNpc so callers cannot skip its checks, then builds and spawns the circus and
     * starts the NPC's pose, cooldown, bark and charge sound only after the spawn succeeds.
     */
    public static boolean castNpc(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!canCastNpc(npc, target)) return false;
        NpcCombatPhase phase = NpcFightRuntime.scriptedPhase(npc);
        // The per-NPC move parameters are doubles rounded to ints, with defaults of 6 and 3; for
        // example 6.4 becomes 6. An NPC with no scripted phase counts as phase 1.
        int beams = DaruiLaserCircusMath.beamCount(
                (int)
                        Math.round(
                                NpcFightRuntime.moveParam(
                                        npc, NPC_JUTSU_ID, "beams", 6.0)),
                (int)
                        Math.round(
                                NpcFightRuntime.moveParam(
                                        npc,
                                        NPC_JUTSU_ID,
                                        "phase_beams",
                                        3.0)),
                phase == null ? 1 : phase.getPhaseNumber());
        // All synced values are written before the spawn call so the spawn packet built by
        // writeSpawnData carries owner, beam count, seed and travel from the start.
        CircusEntity circus = new CircusEntity(CIRCUS, npc.field_70170_p);
        Vector3d origin = handsPoint(npc, 1.0F);
        Vector3d initialAim = chest(target);
        // Travel time comes from the distance between the hands and the target's chest at cast
        // time; getTravel later clamps it to 1..40.
        int travel =
                DaruiLaserCircusMath.travelTicks(origin.func_72438_d(initialAim));
        circus.func_184212_Q().func_187227_b(CircusEntity.OWNER_ID, npc.func_145782_y());
        circus.func_184212_Q().func_187227_b(CircusEntity.TARGET_ID, target.func_145782_y());
        circus.func_184212_Q().func_187227_b(CircusEntity.BEAMS, beams);
        // The seed is passed into every DaruiLaserCircusMath.point call, so it fixes the beam
        // paths; syncing it lets both sides work from the same value.
        circus.func_184212_Q().func_187227_b(CircusEntity.SEED, npc.func_70681_au().nextInt());
        circus.func_184212_Q().func_187227_b(CircusEntity.TRAVEL, travel);
        circus.setOrigin(origin);
        circus.setAim(initialAim);
        circus.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
        // If the world refuses the entity, nothing is registered, no cooldown is set, and the cast
        // reports failure.
        if (!npc.field_70170_p.func_217376_c(circus)) return false;
        // Arm pose for the charge.
        circus.pose = StoryKitPose.start(npc, 10);
        // From here onLivingUpdate finds this circus for the NPC and holds it still.
        LIVE.put(npc, circus);
        // Stop pathing so the NPC stays put for the channel.
        npc.func_70661_as().func_75499_g();
        // The cooldown only ever rises: it becomes the larger of the existing cooldown and the
        // volley's done tick plus 4.
        npc.setCastCooldown(
                Math.max(npc.getCastCooldown(), DaruiLaserCircusMath.doneTick(beams, travel) + 4));
        NpcFightRuntime.bark(npc, "laser");
        modSound(npc, CHARGE_SOUND, origin, 1.0F, 1.0F);
        return true;
    }

    /** Player entry: the same entity, owned by the player and homing on its target. */
    static boolean castPlayer(
            ServerPlayerEntity player,
            @Nullable LivingEntity target,
            Vector3d initialAim,
            int beams) {
        // Player casts skip canCastNpc's checks; they only need a server world and an aim point,
        // and the target may be null.
        if (player == null
                || !(player.field_70170_p instanceof ServerWorld)
                || initialAim == null) return false;
        // Unlike castNpc, the circus is not added to LIVE, so onLivingUpdate never holds a player;
        // no cooldown or pose is set here either.
        CircusEntity circus = new CircusEntity(CIRCUS, player.field_70170_p);
        Vector3d origin = handsPoint(player, 1.0F);
        int travel =
                DaruiLaserCircusMath.travelTicks(origin.func_72438_d(initialAim));
        circus.func_184212_Q().func_187227_b(CircusEntity.OWNER_ID, player.func_145782_y());
        circus.func_184212_Q()
                .func_187227_b(CircusEntity.TARGET_ID, target == null ? -1 : target.func_145782_y());
        // The player beam count is clamped to 3..9; for example 12 becomes 9 and 1 becomes 3.
        circus.func_184212_Q()
                .func_187227_b(
                        CircusEntity.BEAMS,
                        MathHelper.func_76125_a(beams, 3, 9));
        circus.func_184212_Q().func_187227_b(CircusEntity.SEED, player.func_70681_au().nextInt());
        circus.func_184212_Q().func_187227_b(CircusEntity.TRAVEL, travel);
        circus.setOrigin(origin);
        circus.setAim(initialAim);
        circus.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
        // Switches the server tick to per-tick target retention or reacquisition instead of
        // lock-tick tracking. The flag is not synced, so it stays false on the client copy.
        circus.playerHoming = true;
        if (!player.field_70170_p.func_217376_c(circus)) return false;
        // Player casts carry no pose.
        modSound(player, CHARGE_SOUND, origin, 1.0F, 1.0F);
        return true;
    }

    /** A point at 0.72 of the owner's height, 0.62 blocks ahead along its body yaw. */
    public static Vector3d handsPoint(LivingEntity owner, float partialTicks) {
        // On the client, body yaw is interpolated between the previous and current tick for smooth
        // rendering; the server uses the current body yaw.
        float yaw =
                owner.field_70170_p.field_72995_K
                        ? MathHelper.func_219799_g(partialTicks, owner.field_70760_ar, owner.field_70761_aq)
                        : owner.field_70761_aq;
        // Forward is (-sin, 0, cos) of the yaw, Minecraft's convention: yaw 0 faces +Z and yaw 90
        // gives (-1, 0, 0), facing -X.
        double rad = Math.toRadians(yaw);
        Vector3d forward = new Vector3d(-Math.sin(rad), 0, Math.cos(rad));
        // The position is lerped from last tick's to the current one; the server callers pass 1.0,
        // which yields the current position.
        double x = MathHelper.func_219803_d(partialTicks, owner.field_70169_q, owner.func_226277_ct_());
        double y = MathHelper.func_219803_d(partialTicks, owner.field_70167_r, owner.func_226278_cu_());
        double z = MathHelper.func_219803_d(partialTicks, owner.field_70166_s, owner.func_226281_cx_());
        // For a 1.8-tall caster the point sits 1.296 above the feet and 0.62 blocks along the
        // horizontal forward vector.
        return new Vector3d(x, y + owner.func_213302_cg() * 0.72, z)
                .func_178787_e(forward.func_186678_a(0.62));
    }

    /**
     * Sits at 0.55 of the target's height, about 0.99 above the feet for a 1.8-tall body. It is
     * used as the aim point, for ranking the closest body, and for the hit sound position.
     */
    static Vector3d chest(Entity target) {
        return target.func_213303_ch().func_72441_c(0, target.func_213302_cg() * 0.55, 0);
    }

    // ---- hold the NPC still and aimed during the channel --------------------

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        // Runs for every living entity each tick, so the cheap exits come first.
        LivingEntity entity = event.getEntityLiving();
        // Client entities leave before LIVE is read: its weak keys purge on every read, which the
        // client thread must not race with the server thread's writes.
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) return;
        // Skips the map lookup entirely when no NPC is channelling.
        if (LIVE.isEmpty()) return;
        CircusEntity circus = LIVE.get(entity);
        if (circus == null) return;
        // Drop the entry once either the channel or its caster is gone.
        if (!circus.func_70089_S() || !entity.func_70089_S()) {
            LIVE.remove(entity);
            return;
        }
        // LIVE is filled only by castNpc, but the cast guards the NPC-only calls below.
        if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) return;
        // Once the last beam has launched plus two ticks, or the volley has ended, the NPC is free
        // to move and turn again.
        if (!circus.holding()) return;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
        // The path is cleared every tick because the NPC's AI can start a new one between ticks.
        npc.func_70661_as().func_75499_g();
        // Horizontal motion is zeroed and only downward vertical motion is kept, so the NPC still
        // falls but cannot rise. For example, a y velocity of 0.3 becomes 0, while -0.5 stays
        // -0.5.
        npc.func_213293_j(0, Math.min(0, npc.func_213322_ci().field_72448_b), 0);
        // Rotation, head and body yaw all face the aim point. handsPoint reads body yaw, so this
        // keeps the beam origin in front of the NPC toward the target.
        float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), circus.aim());
        npc.field_70177_z = yaw;
        npc.field_70759_as = yaw;
        npc.field_70761_aq = yaw;
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Only server worlds are cleaned, matching the server-only writes to LIVE.
        if (event.getWorld() == null || event.getWorld().func_201670_d()) return;
        // Drops every entry whose caster lives in the unloading world, so no entry outlives its
        // world.
        LIVE.keySet().removeIf((entity) -> entity.field_70170_p == event.getWorld());
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // Clears all entries so none carry over into the next server run in the same JVM.
        LIVE.clear();
    }

    /**
     * Plays through RockLeeTaijutsu.sound only when the id resolves to a registered SoundEvent;
     * otherwise the sound is silently skipped.
     */
    private static void modSound(LivingEntity owner, ResourceLocation id, Vector3d at, float volume, float pitch) {
        SoundEvent sound = IceeramenModElements.sounds.get(id);
        if (sound != null) RockLeeTaijutsu.sound(owner, sound, at, volume, pitch);
    }

    // =============================================================================================
    //  The circus entity: runs the whole channel.
    // =============================================================================================

    public static final EntityType<CircusEntity> CIRCUS =
            (EntityType<CircusEntity>) (EntityType<?>)
                    EntityType.Builder.<CircusEntity>func_220322_a(CircusEntity::new, EntityClassification.MISC)
                            .setShouldReceiveVelocityUpdates(false)
                            .setTrackingRange(64)
                            .setUpdateInterval(2)
                            .setCustomClientFactory(CircusEntity::new)
                            .func_220321_a(0.5F, 0.5F)
                            .func_206830_a(NPC_JUTSU_ID)
                            .setRegistryName(NPC_JUTSU_ID);

    /**
     * One instance per cast runs the whole volley on the server, while the client copy only
     * replays timing and frozen heads from synced data. It is collision-transparent to jutsu, and
     * its privacy follows the NPC caster.
     */
    public static final class CircusEntity extends Entity
            implements IEntityAdditionalSpawnData,
                    JutsuCollisionTransparent,
                    NpcEncounterPrivacy.FollowsCasterPrivacy {
        /**
         * Owner and target are stored as entity ids and resolved through the world on every read.
         * The default of -1 means none.
         */
        static final DataParameter<Integer> OWNER_ID =
                EntityDataManager.func_187226_a(CircusEntity.class, DataSerializers.field_187192_b);
        static final DataParameter<Integer> TARGET_ID =
                EntityDataManager.func_187226_a(CircusEntity.class, DataSerializers.field_187192_b);
        /**
         * The raw value is stored as written; getBeams clamps reads to 1..9, matching the nine
         * frozen slots and the per-beam bits.
         */
        static final DataParameter<Integer> BEAMS =
                EntityDataManager.func_187226_a(CircusEntity.class, DataSerializers.field_187192_b);
        static final DataParameter<Integer> SEED =
                EntityDataManager.func_187226_a(CircusEntity.class, DataSerializers.field_187192_b);
        /**
         * Travel time in ticks feeds DaruiLaserCircusMath.head; getTravel clamps reads to 1..40.
         */
        static final DataParameter<Integer> TRAVEL =
                EntityDataManager.func_187226_a(CircusEntity.class, DataSerializers.field_187192_b);
        /** Beam origin; follows the caster's hands until the volley fires. */
        static final DataParameter<Float> ORIGIN_X =
                EntityDataManager.func_187226_a(CircusEntity.class, DataSerializers.field_187193_c);

        static final DataParameter<Float> ORIGIN_Y =
                EntityDataManager.func_187226_a(CircusEntity.class, DataSerializers.field_187193_c);
        static final DataParameter<Float> ORIGIN_Z =
                EntityDataManager.func_187226_a(CircusEntity.class, DataSerializers.field_187193_c);
        /**
         * The aim is a world point that is rewritten while the target is tracked. Origin and aim
         * are stored as floats, so they lose precision compared with the doubles they are built
         * from.
         */
        static final DataParameter<Float> AIM_X =
                EntityDataManager.func_187226_a(CircusEntity.class, DataSerializers.field_187193_c);
        static final DataParameter<Float> AIM_Y =
                EntityDataManager.func_187226_a(CircusEntity.class, DataSerializers.field_187193_c);
        static final DataParameter<Float> AIM_Z =
                EntityDataManager.func_187226_a(CircusEntity.class, DataSerializers.field_187193_c);
        /** Bit per head: 0 in flight, 1 stopped. */
        static final DataParameter<Integer> STOPPED =
                EntityDataManager.func_187226_a(CircusEntity.class, DataSerializers.field_187192_b);
        /** Packed stop positions of the heads, spread over three words, so the client sees where each
         * head stopped. */
        static final DataParameter<Integer> STOP_HEAD_0 =
                EntityDataManager.func_187226_a(CircusEntity.class, DataSerializers.field_187192_b);

        static final DataParameter<Integer> STOP_HEAD_1 =
                EntityDataManager.func_187226_a(CircusEntity.class, DataSerializers.field_187192_b);
        static final DataParameter<Integer> STOP_HEAD_2 =
                EntityDataManager.func_187226_a(CircusEntity.class, DataSerializers.field_187192_b);
        /** Why each head stopped: 1 body hit, 2 block, 3 full length reached. */
        static final DataParameter<Integer> STOP_KINDS =
                EntityDataManager.func_187226_a(CircusEntity.class, DataSerializers.field_187192_b);
        /**
         * Indexed by DaruiLaserCircusMath.stopWord(beam) to find which of the three words holds a
         * beam's stop head; the raw array type is why stopWord casts its read.
         */
        private static final DataParameter[] STOP_HEADS = {STOP_HEAD_0, STOP_HEAD_1, STOP_HEAD_2};
        /** Tick the volley ended, or -1; the entity lingers 30 ticks after it. */
        static final DataParameter<Integer> END_TICK =
                EntityDataManager.func_187226_a(CircusEntity.class, DataSerializers.field_187192_b);
        /** The server's age, synced every tick so the client clock can catch up to it. */
        static final DataParameter<Integer> SERVER_AGE =
                EntityDataManager.func_187226_a(CircusEntity.class, DataSerializers.field_187192_b);

        /**
         * Only NPC casts set a pose. It is ended both in finish and in func_70106_y, so a circus
         * removed without finish still releases the pose.
         */
        @Nullable StoryKitPose.PoseEntity pose;
        /**
         * Client-only cap on each beam's head, where -1 means not frozen; the server never writes
         * it, so server-side beamHead is uncapped.
         */
        private final float[] frozen = new float[9];
        /**
         * Holds the entity ids of players who have already received a hit camera shake during this
         * cast.
         */
        private final Set<Integer> jolted = new HashSet<>();
        boolean playerHoming;

        /**
         * The client factory ignores the packet here; readSpawnData fills owner, beams, seed,
         * travel and age afterwards.
         */
        public CircusEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(CIRCUS, world);
        }

        public CircusEntity(EntityType<? extends CircusEntity> type, World world) {
            // The entity passes through blocks, has no gravity, and skips frustum culling, so
            // beams reaching far from its small box still render.
            super(type, world);
            this.field_70145_X = true;
            this.func_189654_d(true);
            this.field_70158_ak = true;
            Arrays.fill(frozen, -1F);
        }

        @Override
        protected void func_70088_a() {
            // The defaults set the no-id markers to -1 and END_TICK to -1, meaning the volley is
            // still running.
            this.field_70180_af.func_187214_a(OWNER_ID, -1);
            this.field_70180_af.func_187214_a(TARGET_ID, -1);
            this.field_70180_af.func_187214_a(BEAMS, 6);
            this.field_70180_af.func_187214_a(SEED, 0);
            this.field_70180_af.func_187214_a(TRAVEL, 8);
            this.field_70180_af.func_187214_a(ORIGIN_X, 0F);
            this.field_70180_af.func_187214_a(ORIGIN_Y, 0F);
            this.field_70180_af.func_187214_a(ORIGIN_Z, 0F);
            this.field_70180_af.func_187214_a(AIM_X, 0F);
            this.field_70180_af.func_187214_a(AIM_Y, 0F);
            this.field_70180_af.func_187214_a(AIM_Z, 0F);
            this.field_70180_af.func_187214_a(STOPPED, 0);
            this.field_70180_af.func_187214_a(STOP_HEAD_0, 0);
            this.field_70180_af.func_187214_a(STOP_HEAD_1, 0);
            this.field_70180_af.func_187214_a(STOP_HEAD_2, 0);
            this.field_70180_af.func_187214_a(STOP_KINDS, 0);
            this.field_70180_af.func_187214_a(END_TICK, -1);
            this.field_70180_af.func_187214_a(SERVER_AGE, 0);
        }

        /**
         * For example, a synced 0 reads as 1 and 12 reads as 9.
         */
        public int getBeams() {
            return MathHelper.func_76125_a(
                    this.field_70180_af.func_187225_a(BEAMS),
                    1,
                    9);
        }

        public int getSeed() {
            return this.field_70180_af.func_187225_a(SEED);
        }

        public int getTravel() {
            return MathHelper.func_76125_a(
                    this.field_70180_af.func_187225_a(TRAVEL),
                    1,
                    40);
        }

        /**
         * Returns -1 while running, otherwise the age at which finish ran.
         */
        public int getEndTick() {
            return this.field_70180_af.func_187225_a(END_TICK);
        }

        public Vector3d origin() {
            return new Vector3d(
                    this.field_70180_af.func_187225_a(ORIGIN_X),
                    this.field_70180_af.func_187225_a(ORIGIN_Y),
                    this.field_70180_af.func_187225_a(ORIGIN_Z));
        }

        public Vector3d aim() {
            return new Vector3d(
                    this.field_70180_af.func_187225_a(AIM_X),
                    this.field_70180_af.func_187225_a(AIM_Y),
                    this.field_70180_af.func_187225_a(AIM_Z));
        }

        void setOrigin(Vector3d v) {
            this.field_70180_af.func_187227_b(ORIGIN_X, (float) v.field_72450_a);
            this.field_70180_af.func_187227_b(ORIGIN_Y, (float) v.field_72448_b);
            this.field_70180_af.func_187227_b(ORIGIN_Z, (float) v.field_72449_c);
        }

        void setAim(Vector3d v) {
            this.field_70180_af.func_187227_b(AIM_X, (float) v.field_72450_a);
            this.field_70180_af.func_187227_b(AIM_Y, (float) v.field_72448_b);
            this.field_70180_af.func_187227_b(AIM_Z, (float) v.field_72449_c);
        }

        /**
         * Reads the beam's bit in STOPPED; bit n set means beam n has stopped.
         */
        public boolean isStopped(int beam) {
            return (this.field_70180_af.func_187225_a(STOPPED) & (1 << beam)) != 0;
        }

        /**
         * Out-of-range beams return -1 without touching the packed words; the client tick treats a
         * negative result as no synced stop point.
         */
        public float stopHead(int beam) {
            if (beam < 0 || beam >= 9) return -1F;
            return DaruiLaserCircusMath.unpackStopHead(stopWord(beam), beam);
        }

        public int stopKind(int beam) {
            if (beam < 0 || beam >= 9) return 0;
            return DaruiLaserCircusMath.unpackStopKind(this.field_70180_af.func_187225_a(STOP_KINDS), beam);
        }

        private int stopWord(int beam) {
            return (Integer) this.field_70180_af.func_187225_a(STOP_HEADS[DaruiLaserCircusMath.stopWord(beam)]);
        }

        /**
         * Resolves the owner afresh on each call, so it returns null once the owner is unloaded or
         * is not a LivingEntity.
         */
        @Nullable
        public LivingEntity getOwnerEntity() {
            Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
            return entity instanceof LivingEntity ? (LivingEntity) entity : null;
        }

        @Nullable
        LivingEntity targetEntity() {
            Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(TARGET_ID));
            return entity instanceof LivingEntity ? (LivingEntity) entity : null;
        }

        @Nullable
        public LivingEntity getTargetEntity() {
            return targetEntity();
        }

        /**
         * True while the volley hasn't ended and the last beam launched no more than two ticks ago:
         * the NPC caster is held still and aimed during this time.
         */
        boolean holding() {
            // Both sides compute this from synced values, but only the server uses it, through
            // onLivingUpdate.
            return getEndTick() < 0
                    && this.field_70173_aa
                    <= DaruiLaserCircusMath.launchTick(getBeams() - 1) + 2;
        }

        /** A beam's head position, capped where it stopped. */
        public float beamHead(int beam, float age) {
            // The head is computed from age, beam index and travel; on the client it is then
            // capped by the frozen value so a stopped beam never grows past its stop point.
            float head = DaruiLaserCircusMath.head(age, beam, getTravel());
            if (beam >= 0 && beam < this.frozen.length && this.frozen[beam] >= 0F) {
                return Math.min(head, this.frozen[beam]);
            }
            return head;
        }

        @Override
        public void func_70071_h_() {
            // The base entity tick runs first on both sides; everything after it splits into a
            // client replay branch and the server simulation.
            super.func_70071_h_();
            if (this.field_70170_p.field_72995_K) {
                // Client: catch the clock up to the server's age and freeze every head that stopped,
                // at its synced stop point if one is known, else where it is now.
                this.field_70173_aa =
                        Math.max(this.field_70173_aa, this.field_70180_af.func_187225_a(SERVER_AGE));
                // A synced stop point always wins and is re-read every tick. Only when none is
                // known yet does a beam whose STOPPED bit is set freeze at the client's own
                // computed head, and that fallback is kept until a synced value replaces it.
                int stopped = this.field_70180_af.func_187225_a(STOPPED);
                for (int beam = 0; beam < getBeams(); beam++) {
                    float synced = stopHead(beam);
                    if (synced >= 0F) this.frozen[beam] = synced;
                    else if ((stopped & (1 << beam)) != 0 && this.frozen[beam] < 0F) {
                        this.frozen[beam] = DaruiLaserCircusMath.head(this.field_70173_aa, beam, getTravel());
                    }
                }
                return;
            }
            // Publishing the age every tick lets a late or lagging client raise its tick count;
            // the client takes the max, so its clock never moves backward.
            this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
            int end = getEndTick();
            // After the end, no sweeping happens; for example, with an end tick of 40, the entity
            // is removed on tick 71.
            if (end >= 0) {
                // The spent volley lingers 30 ticks, then goes.
                if (this.field_70173_aa > end + 30) this.func_70106_y();
                return;
            }
            LivingEntity owner = getOwnerEntity();
            // Losing the owner, its death, or a world change ends the volley immediately.
            if (owner == null || !owner.func_70089_S() || owner.field_70170_p != this.field_70170_p) {
                finish();
                return;
            }
            // Hard cap on the channel's length.
            if (this.field_70173_aa > 47) {
                finish();
                return;
            }
            int age = this.field_70173_aa;
            LivingEntity target = targetEntity();
            // Player casts re-aim every tick; NPC casts only steer the aim toward the chest
            // through track, and only up to lockTick, after which the aim stays fixed and can be
            // dodged.
            if (this.playerHoming) {
                // Player casts keep or reacquire a target each tick and aim at its chest.
                target = StormReleaseCastHelper.retainOrReacquire(owner, target, aim(), age);
                // The current target id is rewritten every tick, so the client sees a reacquired
                // target or -1 when there is none.
                this.field_70180_af.func_187227_b(TARGET_ID, target == null ? -1 : target.func_145782_y());
                if (target != null) setAim(chest(target));
            } else if (target != null
                    && target.func_70089_S()
                    && age <= DaruiLaserCircusMath.lockTick(getTravel())) {
                // NPC casts track the target until the lock tick.
                setAim(DaruiLaserCircusMath.track(aim(), chest(target)));
            }
            // Channel: charge for 14 ticks, then fire.
            if (age < 14) {
                // Silence during the charge cancels the cast.
                if (CombatControlStatusSystem.isJutsuSilenced(owner)) {
                    // Silencing the owner before firing ends the volley without any beam launched.
                    finish();
                    return;
                }
                // During the charge, the origin and the entity position both follow the caster's
                // hands. The entity position is what the 96-block render range is measured from.
                Vector3d hands = handsPoint(owner, 1F); // the origin follows the hands
                setOrigin(hands);
                this.func_70107_b(hands.field_72450_a, hands.field_72448_b, hands.field_72449_c);
                return;
            }
            // Runs exactly once. From here on the origin is no longer updated, so beams fire from
            // where the hands were at age 13.
            if (age == 14) {
                Vector3d hands = origin();
                modSound(owner, FIRE_SOUND, hands, 1.3F, 1.0F);
                fireShake(hands);
            }
            // Walk every in-flight head across this tick's advance.
            int beams = getBeams();
            // Stays false only when every beam has either stopped or just been stopped this tick.
            boolean flying = false;
            for (int beam = 0; beam < beams; beam++) {
                if (isStopped(beam)) continue;
                // Head values are fractions of the beam's length: 0 or less means not yet launched
                // and 1 means full length.
                float from = DaruiLaserCircusMath.head(age - 1, beam, getTravel());
                float to = DaruiLaserCircusMath.head(age, beam, getTravel());
                if (to <= 0F) {
                    // Not launched yet.
                    flying = true;
                    continue;
                }
                // A sweep only runs when the head actually advanced. A true result means stop has
                // already recorded this beam, so it skips the full-length check.
                if (to > from && sweep(owner, beam, from, to)) continue; // stopped: bit + point + kind set
                // A head that reaches full length without hitting anything is stopped at 1 with
                // kind 3.
                if (to >= 1F) {
                    stop(beam, 1F, 3); // the sweep completed, nothing caught
                } else {
                    flying = true;
                }
            }
            // For example, with 6 beams, the tick on which the last one stops or reaches full
            // length calls finish.
            if (!flying) finish();
        }

        /** Moves a head from {@code from} to {@code to} in sub-steps and stops it on the first body or
         * block it meets. Returns whether it stopped. */
        private boolean sweep(LivingEntity owner, int beam, float from, float to) {
            // The origin, aim, beam count and seed are read once, so every sub-step point lies on
            // the same path.
            Vector3d origin = origin();
            Vector3d aim = aim();
            int beams = getBeams();
            int seed = getSeed();
            Vector3d prev = DaruiLaserCircusMath.point(origin, aim, beam, beams, seed, from);
            Vector3d end = DaruiLaserCircusMath.point(origin, aim, beam, beams, seed, to);
            // A long sweep must not skip a target: one step per half block, capped at 16.
            int steps = MathHelper.func_76125_a((int) Math.ceil(prev.func_72438_d(end) / 0.5), 1, 16);
            double tFrom = from;
            for (int i = 1; i <= steps; i++) {
                // The sub-steps are even in the head fraction, not in distance, since point may
                // curve the path.
                double tTo = from + (double) ((to - from) * i) / steps;
                Vector3d next = DaruiLaserCircusMath.point(origin, aim, beam, beams, seed, tTo);
                // Each sub-step looks for a body and a block on the same prev-to-next segment.
                LivingEntity body = bodyOn(owner, prev, next);
                // A body takes the beam unless a block is hit before its chest.
                BlockRayTraceResult block =
                        this.field_70170_p.func_217299_a(
                                new RayTraceContext(
                                        prev,
                                        next,
                                        RayTraceContext.BlockMode.COLLIDER,
                                        RayTraceContext.FluidMode.NONE,
                                        this));
                boolean blocked = block != null && block.func_216346_c() == RayTraceResult.Type.BLOCK;
                // The swept length is floored at 1e-6 so the fraction divisions below cannot
                // divide by zero on a zero-length sub-step.
                double sweptLength = Math.max(1e-6, prev.func_72438_d(next));
                // The comparison uses squared distances from prev. For example, a chest 4 blocks
                // away (16) loses to a block hit 3 blocks away (9), and that case falls through to
                // the block branch.
                if (body != null
                        && (!blocked
                        || prev.func_72436_e(chest(body))
                        <= prev.func_72436_e(block.func_216347_e()))) {
                    // Damage is applied before the head is stopped, whether or not the attack
                    // lands.
                    strike(owner, body);
                    // Stop the head where the beam enters the body box.
                    AxisAlignedBB hitBox = body.func_174813_aQ().func_186662_g(0.25);
                    // The entry point is 0 when prev is already inside the inflated box, otherwise
                    // the fraction of the sub-step where the segment enters it, falling back to 1
                    // when no intersection is found.
                    Vector3d start = prev;
                    double entry =
                            hitBox.func_72318_a(start)
                                    ? 0
                                    :
                                    hitBox.func_216365_b(start, next).map(p -> p.func_72438_d(start) / sweptLength)
                                            .orElse(1D);
                    // Maps the distance fraction back onto the head fraction. For example, with
                    // tFrom 0.4, tTo 0.5 and entry 0.3, the head stops at 0.43, with kind 1.
                    stop(
                            beam,
                            (float) (tFrom + (tTo - tFrom) * Math.min(1.0, entry)),
                            1);
                    return true;
                }
                // Reached only when there is no body or the block was nearer; the head stops at
                // the block hit point with kind 2.
                if (blocked) {
                    Vector3d at = block.func_216347_e();
                    // Stop the head on the block.
                    stop(
                            beam,
                            (float)
                                    (tFrom
                                            + (tTo - tFrom)
                                            * Math.min(1.0, at.func_72438_d(prev) / sweptLength)),
                            2);
                    modSound(owner, HIT_SOUND, at, 0.5F, 1.2F);
                    return true;
                }
                // The next sub-step starts where this one ended.
                prev = next;
                tFrom = tTo;
            }
            return false;
        }

        /**
         * Builds a broad query around the segment inflated by 1.5 blocks, leaving out the owner
         * and dead entities, then keeps only bodies whose box, grown by 0.25, contains the start
         * or is crossed by the segment. Of those, the one whose chest is nearest the segment start
         * is returned, or null if none qualify.
         */
        @Nullable
        private LivingEntity bodyOn(LivingEntity owner, Vector3d a, Vector3d b) {
            List<LivingEntity> bodies =
                    this.field_70170_p.func_175647_a(
                            LivingEntity.class,
                            new AxisAlignedBB(a, b).func_186662_g(1.5),
                            (entity) -> entity != owner && entity.func_70089_S());
            LivingEntity best = null;
            double bestDistance = Double.MAX_VALUE;
            for (LivingEntity body : bodies) {
                AxisAlignedBB box = body.func_174813_aQ().func_186662_g(0.25);
                if (!box.func_72318_a(a) && !box.func_216365_b(a, b).isPresent()) continue;
                // YugitoMouseHairball.legalHit decides whether the owner may hit this body;
                // rejected bodies can be passed through.
                if (!YugitoMouseHairball.legalHit(owner, body)) continue;
                double distance = a.func_72436_e(chest(body));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = body;
                }
            }
            return best;
        }

        /**
         * Applies one beam's damage to a body, plays the hit sound, and sends a camera shake to a
         * player body at most once per cast.
         */
        private void strike(LivingEntity owner, LivingEntity body) {
            // Only NPC owners scale damage by level; any other owner uses a scale of 1.
            float levelScale =
                    owner instanceof ShinobiNpcEntity.CustomEntity
                            ? NpcJutsuCaster.levelScale((ShinobiNpcEntity.CustomEntity) owner)
                            : 1F;
            // Clearing the hurt-resistance timer lets several beams land in quick succession. If
            // the attack does not land, the old value is restored so the failed hit leaves no gap
            // in the body's protection.
            int previous = body.field_70172_ad;
            body.field_70172_ad = 0;
            boolean player = StormReleaseCastHelper.isPlayerCast(owner);
            DamageSource source =
                    player
                            ? ElementalJutsuDamage.forRequirement("storm_laser_circus", owner)
                            : ElementalJutsuDamage.lightningBall(owner);
            // Player casts deal a flat 8; NPC damage comes from DaruiLaserCircusMath.damage with
            // the level scale.
            float amount = player ? 8F : DaruiLaserCircusMath.damage(levelScale);
            boolean landed = ShinobiDamageFeedbackAttribution.attack(owner, body, source, amount);
            if (!landed) {
                body.field_70172_ad = previous;
                return;
            }
            Vector3d center = chest(body);
            // The pitch varies randomly between 0.9 and 1.1 per hit.
            modSound(owner, HIT_SOUND, center, 0.9F, 0.9F + this.field_70146_Z.nextFloat() * 0.2F);
            // HashSet.add returns false for an id already in the set, so later heads crossing the
            // same player add no further shake.
            if (body instanceof ServerPlayerEntity && this.jolted.add(body.func_145782_y())) {
                // One jolt per player per cast, however many heads cross the body.
                JutsuCameraShake.sendTo(
                        this.field_70170_p,
                        (ServerPlayerEntity) body,
                        center,
                        6D,
                        0.35F,
                        5,
                        getSeed() ^ body.func_145782_y() ^ 0x5A17);
            }
        }

        /**
         * Shakes the camera of server players within 18 blocks of the fire point who may track
         * this entity under encounter privacy; the distance test uses squared values, so 324. Each
         * shake is seeded by the volley seed mixed with the viewer's id.
         */
        private void fireShake(Vector3d at) {
            // Camera shake for nearby players that can track this entity.
            if (!(this.field_70170_p instanceof ServerWorld)) return;
            double radius = 18D;
            for (ServerPlayerEntity viewer :
                    ((ServerWorld) this.field_70170_p)
                            .func_217490_a(
                                    (player) ->
                                            player.func_195048_a(at) <= radius * radius
                                                    && NpcEncounterPrivacy.canTrack(player, this))) {
                JutsuCameraShake.sendTo(this.field_70170_p, viewer, at, radius, 0.45F, 6, getSeed() ^ viewer.func_145782_y());
            }
        }

        /**
         * Each pack call reads the current word first, so stop data already written for other
         * beams in the same word or in STOP_KINDS is kept. Setting the STOPPED bit keeps the tick
         * loop from sweeping this beam again.
         */
        private void stop(int beam, float head, int kind) {
            DataParameter<Integer> word = STOP_HEADS[DaruiLaserCircusMath.stopWord(beam)];
            this.field_70180_af.func_187227_b(
                    word,
                    DaruiLaserCircusMath.packStopHead(this.field_70180_af.func_187225_a(word), beam, head));
            this.field_70180_af.func_187227_b(
                    STOP_KINDS,
                    DaruiLaserCircusMath.packStopKind(this.field_70180_af.func_187225_a(STOP_KINDS), beam, kind));
            this.field_70180_af.func_187227_b(STOPPED, this.field_70180_af.func_187225_a(STOPPED) | (1 << beam));
        }

        /**
         * Runs at most once, since END_TICK >= 0 returns early. LIVE is cleared only if it still
         * maps the owner to this circus, so a newer circus registered for the same caster is not
         * dropped.
         */
        private void finish() {
            if (getEndTick() >= 0) return;
            this.field_70180_af.func_187227_b(END_TICK, this.field_70173_aa);
            if (this.pose != null) this.pose.end();
            LivingEntity owner = getOwnerEntity();
            if (owner != null && LIVE.get(owner) == this) LIVE.remove(owner);
        }

        /**
         * Ends any pose when the entity is removed by any path, including the linger timeout and
         * readAdditional.
         */
        @Override
        public void func_70106_y() {
            if (this.pose != null) this.pose.end();
            super.func_70106_y();
        }

        // ---- NpcEncounterPrivacy.FollowsCasterPrivacy: only NPC owners count as the caster ----------

        @Override
        @Nullable
        public Entity privacyCaster() {
            // A player owner yields null, so player casts are not tied to an NPC caster's privacy.
            LivingEntity owner = getOwnerEntity();
            return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
        }

        /**
         * The entity cannot be damaged, collided with or pushed, so other entities and attacks
         * pass through it.
         */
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

        /**
         * Renders up to 96 blocks away; the argument is a squared distance, and 96 squared is
         * 9216.
         */
        @Override
        public boolean func_70112_a(double distance) {
            // 96 blocks, squared.
            return distance < 9216.0D;
        }

        /**
         * A circus loaded from saved data removes itself at once, since a channel cannot resume
         * without its runtime state.
         */
        @Override
        protected void func_70037_a(CompoundNBT compound) {
            func_70106_y();
        }

        /**
         * Nothing is written because the next override keeps the entity out of saved chunk data.
         */
        @Override
        protected void func_213281_b(CompoundNBT compound) {
        }

        /**
         * Returning false means the entity is never saved with its chunk.
         */
        @Override
        public boolean func_184198_c(CompoundNBT compound) {
            return false;
        }

        /**
         * Uses Forge's spawn packet so writeSpawnData and readSpawnData carry the extra fields.
         */
        @Override
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        /**
         * The field order must match readSpawnData: owner varint, beams varint, seed as a full
         * int, travel varint and age varint. Target, origin, aim and stop data reach the client
         * through the data manager instead.
         */
        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
            buffer.func_150787_b(this.field_70180_af.func_187225_a(BEAMS));
            buffer.writeInt(this.field_70180_af.func_187225_a(SEED));
            buffer.func_150787_b(this.field_70180_af.func_187225_a(TRAVEL));
            buffer.func_150787_b(this.field_70173_aa);
        }

        /**
         * Validates that a payload is present, clamps each value to the same ranges the server
         * enforces, with age limited to 0..87, and then requires that no bytes remain.
         */
        @Override
        public void readSpawnData(PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(
                    buffer, "Laser Circus spawn data");
            this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
            this.field_70180_af.func_187227_b(BEAMS, MathHelper.func_76125_a(buffer.func_150792_a(), 1, 9));
            this.field_70180_af.func_187227_b(SEED, buffer.readInt());
            this.field_70180_af.func_187227_b(TRAVEL, MathHelper.func_76125_a(buffer.func_150792_a(), 1, 40));
            this.field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0, 87);
            StrictPacketValidator.requireNoTrailingBytes(
                    buffer, "Laser Circus spawn data");
        }
    }
}
