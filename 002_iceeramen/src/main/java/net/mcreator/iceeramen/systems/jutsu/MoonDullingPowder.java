/*
 * Runs an NPC jutsu in which a thrower lobs a stationary powder cloud at the ground under a
 * player. cast checks range, sight and state, spawns a PowderEntity, registers it in LIVE and
 * freezes the NPC through THROWING. Each server tick the cloud counts per-player exposure and
 * calls dull once a player has stayed inside for 20 consecutive ticks. dull records a Dulled entry
 * and applies slow and fatigue, and the player tick handler expires or lifts that entry. Death,
 * logout, world unload and server stop prune the three weak maps, and the cloud's geometry, fade
 * and drift reach clients through synced data parameters.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterAlliance;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.mcreator.iceeramen.systems.progression.JutsuCastHistory;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.mcreator.iceeramen.systems.progression.StatusController;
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
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/** NPC-cast {@code dulling_powder}: the NPC throws a sand cloud onto the ground
 * below its player target. Players who stay inside the live cloud for 20 ticks
 * are dulled for 160 ticks (movement slow and fatigue). A wind jutsu cast at the
 * cloud, or from inside it, blows the cloud away.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class MoonDullingPowder {

    public static final String ID = "npc_dulling_powder";

    /**
     * Registered type for the cloud: the server sends no velocity updates because the cloud never
     * moves, and clients build it through the spawn-packet constructor. The hitbox is 0.2 by 0.2.
     */
    public static final EntityType<PowderEntity> POWDER =
            (EntityType<PowderEntity>) (EntityType<?>) EntityType.Builder
                    .<PowderEntity>func_220322_a(PowderEntity::new, EntityClassification.MISC)
                    .setShouldReceiveVelocityUpdates(false)
                    .setTrackingRange(96).setUpdateInterval(3)
                    .setCustomClientFactory(PowderEntity::new)
                    .func_220321_a(0.2F, 0.2F).func_206830_a("npc_dulling_powder")
                    .setRegistryName("npc_dulling_powder");

    /** Dulled players and the tick at which the dulling lifts. Server-authoritative. */
    private static final Map<LivingEntity, Dulled> DULLED = new WeakHashMap<>();
    /**
     * Acts as a weak set of spawned clouds, since only its keys are read. PowderEntity removal
     * takes a cloud out, and ownsLiveCloud and releaseFromCasters walk it.
     */
    private static final Map<PowderEntity, Boolean> LIVE = new WeakHashMap<>();
    /** npc -> server tick until which it is throwing the powder. */
    private static final Map<CustomEntity, Long> THROWING = new WeakHashMap<>();

    /**
     * Intensity sent with the visual burst when dulling is cleared, in place of the 8.0 sent at
     * onset.
     */
    static final float CLEAR_TINT = 0.05F;

    /**
     * Per-player dulling record. until is an absolute world game time, so expiry is decided by
     * comparing it with the current time.
     */
    private static final class Dulled {
        final java.util.UUID caster;
        long until;
        /** Combat mode held at the first onset; refreshes keep it. */
        final boolean modeWhenDulled;

        Dulled(java.util.UUID caster, long until, boolean modeWhenDulled) {
            this.caster = caster;
            this.until = until;
            this.modeWhenDulled = modeWhenDulled;
        }
    }

    /**
     * Static-only holder; it is never instantiated.
     */
    private MoonDullingPowder() {}

    /**
     * True only while a record exists and the game time is still before until. A record left in
     * the map after expiry reads as not dulled: with until at 1160, a check at time 1160 returns
     * false.
     */
    public static boolean isDulled(@Nullable LivingEntity player) {
        Dulled dulled = player == null ? null : DULLED.get(player);
        return dulled != null && player.field_70170_p.func_82737_E() < dulled.until;
    }

    /** Holds the throwing NPC still while its throw lasts; true while it does. */
    static boolean ownsTick(CustomEntity npc) {
        // Expiry is lazy: the entry is dropped on the first call at or after its end time.
        Long until = THROWING.get(npc);
        if (until == null) {
            return false;
        }
        if (npc.field_70170_p.func_82737_E() >= until) {
            THROWING.remove(npc);
            return false;
        }
        // Clears the current path and zeroes horizontal motion. Only downward vertical speed is
        // kept, so the NPC can still fall but cannot rise.
        npc.func_70661_as().func_75499_g();
        npc.func_213293_j(0.0D, Math.min(0.0D, npc.func_213322_ci().field_72448_b), 0.0D);
        return true;
    }

    static boolean isThrowing(@Nullable LivingEntity npc) {
        // Checks presence only, so an expired throw still counts until ownsTick removes it.
        return npc instanceof CustomEntity && THROWING.containsKey(npc);
    }

    // =================================================================
    // Casting
    // =================================================================

    public static boolean canCast(@Nullable CustomEntity npc,
            @Nullable LivingEntity target) {
        // Refuses a missing or dead side, a client or mismatched world, a thrower that is already
        // throwing, invisible, scripted, detached from a fight runtime or jutsu-silenced. It also
        // refuses a target that is not a player or is already dulled, and an NPC that still owns a
        // live cloud, so cast gives each NPC one live cloud at a time.
        if (npc == null || target == null
                || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S()
                || !target.func_70089_S() || target.field_70170_p != npc.field_70170_p
                || isThrowing(npc) || npc.func_82150_aj()
                || StoryKitMoves.isScripted(npc)
                || !NpcFightRuntime.isAttached(npc)
                || CombatControlStatusSystem.isJutsuSilenced(npc)
                || !(target instanceof PlayerEntity) || isDulled(target)
                || ownsLiveCloud(npc)) {
            return false;
        }
        // Uses true distance taken from the squared one. A target 2.5 or 15 blocks away is
        // refused; one between 3 and 14 blocks inclusive also needs line of sight.
        double distance = Math.sqrt(npc.func_70068_e(target));
        return distance >= 3.0D && distance <= 14.0D && npc.func_70685_l(target);
    }

    /**
     * Linear scan of LIVE that compares owners by reference and skips dead clouds still left in
     * the map.
     */
    private static boolean ownsLiveCloud(CustomEntity npc) {
        for (PowderEntity powder : LIVE.keySet()) {
            if (powder.func_70089_S() && powder.owner == npc) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false with no side effects when canCast fails or the world refuses the spawn. LIVE,
     * THROWING, the pose, cooldown and sound are touched only after a successful spawn.
     */
    public static boolean cast(CustomEntity npc, LivingEntity target) {
        if (!canCast(npc, target)) {
            return false;
        }
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        // The cloud lands on the ground below the target, or at its feet if
        // no ground is found.
        Vector3d feet = target.func_213303_ch();
        Vector3d ground = NpcSubstitutionReaction.groundAt(
                world, feet.field_72450_a, feet.field_72448_b, feet.field_72449_c);
        Vector3d landing = ground != null ? ground : feet;

        // Launch point: the throwing hand, offset sideways and forward. The
        // cloud entity itself never moves.
        Vector3d dir = StoryKitVisuals.facing(npc.field_70177_z);
        // Horizontal perpendicular to the facing: for dir (0,0,1), right is (-1,0,0).
        Vector3d right = new Vector3d(-dir.field_72449_c, 0.0D, dir.field_72450_a);
        // The start sits at 85% of body height above the feet, then shifts 0.35 against right and
        // 0.3 forward. For example, an NPC 1.8 tall throws from 1.53 above its feet.
        Vector3d start = npc.func_213303_ch().func_72441_c(0.0D, npc.func_213302_cg() * 0.85D, 0.0D)
                .func_178787_e(right.func_186678_a(-0.35D)).func_178787_e(dir.func_186678_a(0.3D));

        PowderEntity powder = new PowderEntity(POWDER, world);
        // The landing is lifted 0.02 so the cloud sits just above the ground point. The random
        // seed is synced to clients through SEED.
        powder.configure(npc, start, landing.func_72441_c(0.0D, 0.02D, 0.0D),
                npc.func_70681_au().nextInt());
        if (!world.func_217376_c(powder)) {
            return false;
        }
        // Registered only after the world accepted the entity, so LIVE holds only clouds that were
        // actually spawned.
        LIVE.put(powder, Boolean.TRUE);
        StoryKitPose.start(npc, 15);
        // Freeze the thrower for a few ticks while it throws.
        THROWING.put(npc, world.func_82737_E() + 5L + 2L);
        EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
        npc.func_70661_as().func_75499_g();
        npc.func_70671_ap().func_75651_a(target, 90.0F, 90.0F);
        // Raises the cast cooldown to at least 13 but never shortens a longer one already set.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), 13));
        NpcFightRuntime.bark(npc, "dulling_powder");
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187797_fA,
                start, 0.7F, 0.7F);
        return true;
    }

    // =================================================================
    // Dulling — onset / clears
    // =================================================================

    static void dull(@Nullable CustomEntity caster, ServerPlayerEntity player) {
        // Does nothing for a missing, dead or unstoppable player.
        if (player == null || !player.func_70089_S()
                || CombatControlBurstSystem.isUnstoppable(player)) {
            return;
        }
        long now = player.field_70170_p.func_82737_E();
        Dulled previous = DULLED.get(player);
        // Refresh gate for the 160-tick duration: a refresh is accepted only after 20 or more
        // ticks of the last one have passed. Dulled at 1000 (until 1160), a call at 1015 has 145
        // left and returns; a call at 1020 has 140 left and extends until to 1180.
        if (previous != null
                && previous.until - now > 140L) {
            return; // refreshed recently — no spam, no repeated barks
        }
        // fresh means there was no record or only an expired one. Only then is the combat mode
        // read anew and the onset bark allowed.
        boolean fresh = previous == null || previous.until <= now;
        // A call without a caster keeps the previous record's caster.
        java.util.UUID casterId = caster != null ? caster.func_110124_au()
                : previous != null ? previous.caster : new java.util.UUID(0L, 0L);
        Dulled dulled = new Dulled(casterId,
                now + 160L,
                previous != null && !fresh ? previous.modeWhenDulled
                        : JutsuCombatService.hasActiveCombatMode(player));
        // Replacing the entry resets until to now+160, even on a refresh.
        DULLED.put(player, dulled);

        // Both effects last 160 ticks, the same length as the record, and are filed under the
        // npc_dulling_powder source.
        StatusController.applyMovementSlow(player,
                160, 0,
                "npc_dulling_powder");
        StatusController.applyFatigue(player,
                160, 0,
                "npc_dulling_powder");

        // Sends the onset burst to this player only, with intensity 8. clearDulled sends the same
        // burst with CLEAR_TINT.
        JutsuVisualBurstNetwork.sendTo(player,
                57, player.func_213303_ch(),
                new Vector3d(0.0D, 1.0D, 0.0D), 8.0F, 13, player.func_145782_y());
        // Barks only on a fresh onset with a known caster, so refreshes stay silent.
        if (fresh && caster != null) {
            NpcFightRuntime.bark(caster, "dulled");
        }
    }

    static void clearDulled(LivingEntity entity) {
        // Returns early when no record was removed, so the slow and fatigue are cleared only for
        // entities that had a record.
        Dulled dulled = DULLED.remove(entity);
        if (dulled == null) {
            return;
        }
        // Clears the slow through its managed source id and the fatigue by its status name, then
        // sends the clear burst to players only.
        MovementSlowCoordinator.clearSource(entity,
                "managed:npc_dulling_powder");
        StatusController.clear(entity, "fatigue");
        if (entity instanceof ServerPlayerEntity) {
            JutsuVisualBurstNetwork.sendTo((ServerPlayerEntity) entity,
                    57, entity.func_213303_ch(),
                    new Vector3d(0.0D, 1.0D, 0.0D), CLEAR_TINT, 13,
                    entity.func_145782_y());
        }
    }

    /** Lifts the dulling these casters caused, removes their powder clouds and
     *  ends their throws; returns how many dullings and clouds were released. */
    static int releaseFromCasters(Set<java.util.UUID> casters) {
        // Both loops copy their key sets first, because clearDulled and cloud removal delete from
        // the very maps being walked. Two dulled players and one cloud from these casters return
        // 3.
        int released = 0;
        for (LivingEntity entity : new ArrayList<>(DULLED.keySet())) {
            Dulled dulled = DULLED.get(entity);
            if (dulled != null && casters.contains(dulled.caster)) {
                clearDulled(entity);
                released++;
            }
        }
        for (PowderEntity powder : new ArrayList<>(LIVE.keySet())) {
            if (powder.func_70089_S() && powder.ownerUuid != null
                    && casters.contains(powder.ownerUuid)) {
                powder.func_70106_y();
                released++;
            }
        }
        // Ended throws are dropped without adding to the returned count.
        THROWING.keySet().removeIf(npc -> casters.contains(npc.func_110124_au()));
        return released;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick at END and only for server players. It does nothing while no one is
        // dulled. Client players leave before DULLED is read, since its weak keys purge on every
        // read and would race the server thread's writes.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)
                || DULLED.isEmpty()) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        Dulled dulled = DULLED.get(player);
        if (dulled == null) {
            return;
        }
        // Expiry removes the record without calling clearDulled, so no clear burst is sent and the
        // effects are not cleared here.
        if (player.field_70170_p.func_82737_E() >= dulled.until) {
            DULLED.remove(player);
            return;
        }
        // Unstoppable or the combat-mode state can lift the dulling early.
        if (MoonMercenaryMath.clearsDulled(
                CombatControlBurstSystem.isUnstoppable(player),
                JutsuCombatService.hasActiveCombatMode(player),
                dulled.modeWhenDulled)) {
            clearDulled(player);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Acts on the server side only; clearDulled ignores entities that have no record.
        if (event.getEntityLiving() != null
                && !event.getEntityLiving().field_70170_p.field_72995_K) {
            clearDulled(event.getEntityLiving());
        }
    }

    @SubscribeEvent
    public static void onLogout(
            PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the record without clearing effects or sending a burst.
        DULLED.remove(event.getPlayer());
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Skips client worlds, then removes entries in all three maps whose entity belongs to the
        // unloading world.
        if (event.getWorld() == null || event.getWorld().func_201670_d()) {
            return;
        }
        DULLED.keySet().removeIf(e -> e.field_70170_p == event.getWorld());
        LIVE.keySet().removeIf(e -> e.field_70170_p == event.getWorld());
        THROWING.keySet().removeIf(e -> e.field_70170_p == event.getWorld());
    }

    @SubscribeEvent
    public static void onServerStopped(
            FMLServerStoppedEvent event) {
        // Empties every map so no entry outlives the server.
        DULLED.clear();
        LIVE.clear();
        THROWING.clear();
    }

    // =================================================================
    // The powder cloud entity.
    // =================================================================

    public static final class PowderEntity extends Entity implements IEntityAdditionalSpawnData, JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {
        /**
         * The launch point and landing are synced as floats so clients can read them through
         * from() and landing(). The entity's own position is the landing.
         */
        static final DataParameter<Float> FROM_X = EntityDataManager.func_187226_a(
                PowderEntity.class, DataSerializers.field_187193_c);
        static final DataParameter<Float> FROM_Y = EntityDataManager.func_187226_a(
                PowderEntity.class, DataSerializers.field_187193_c);
        static final DataParameter<Float> FROM_Z = EntityDataManager.func_187226_a(
                PowderEntity.class, DataSerializers.field_187193_c);
        static final DataParameter<Float> TO_X = EntityDataManager.func_187226_a(
                PowderEntity.class, DataSerializers.field_187193_c);
        static final DataParameter<Float> TO_Y = EntityDataManager.func_187226_a(
                PowderEntity.class, DataSerializers.field_187193_c);
        static final DataParameter<Float> TO_Z = EntityDataManager.func_187226_a(
                PowderEntity.class, DataSerializers.field_187193_c);
        /**
         * Random seed from the thrower, set once in configure and synced to clients.
         */
        static final DataParameter<Integer> SEED = EntityDataManager.func_187226_a(
                PowderEntity.class, DataSerializers.field_187192_b);
        /** -1 = still, else the age at which the wind blew it. */
        static final DataParameter<Integer> DISPERSE_AGE = EntityDataManager.func_187226_a(
                PowderEntity.class, DataSerializers.field_187192_b);
        /**
         * Horizontal unit heading written by windThrough. It defaults to (0,1), which points along
         * +z.
         */
        static final DataParameter<Float> DISPERSE_X = EntityDataManager.func_187226_a(
                PowderEntity.class, DataSerializers.field_187193_c);
        static final DataParameter<Float> DISPERSE_Z = EntityDataManager.func_187226_a(
                PowderEntity.class, DataSerializers.field_187193_c);
        /** Server-mirrored age, synced to clients. */
        static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(
                PowderEntity.class, DataSerializers.field_187192_b);

        /**
         * Both owner fields are set only in configure on the server. releaseFromCasters matches
         * ownerUuid, while the owner reference drives sounds, barks, viewers and alliance checks.
         */
        @Nullable UUID ownerUuid;
        @Nullable CustomEntity owner;
        /** player uuid -> consecutive ticks standing in the live cloud. */
        private final Map<UUID, Integer> exposure = new HashMap<>();

        /**
         * Client constructor used by the spawn packet. The data parameters come from tracking and
         * the age from readSpawnData.
         */
        public PowderEntity(FMLPlayMessages.SpawnEntity packet,
                World world) {
            this(MoonDullingPowder.POWDER, world);
        }

        /**
         * The cloud passes through blocks, has no gravity and is drawn even outside the view
         * frustum.
         */
        public PowderEntity(EntityType<? extends PowderEntity> type, World world) {
            super(type, world);
            this.field_70145_X = true;
            this.func_189654_d(true);
            this.field_70158_ak = true;
        }

        /**
         * Must run before spawning: it sets the owner fields, syncs the launch point, landing and
         * seed, and places the entity at the landing.
         */
        void configure(CustomEntity owner, Vector3d start, Vector3d landing,
                int seed) {
            this.owner = owner;
            this.ownerUuid = owner.func_110124_au();
            this.field_70180_af.func_187227_b(FROM_X, (float) start.field_72450_a);
            this.field_70180_af.func_187227_b(FROM_Y, (float) start.field_72448_b);
            this.field_70180_af.func_187227_b(FROM_Z, (float) start.field_72449_c);
            this.field_70180_af.func_187227_b(TO_X, (float) landing.field_72450_a);
            this.field_70180_af.func_187227_b(TO_Y, (float) landing.field_72448_b);
            this.field_70180_af.func_187227_b(TO_Z, (float) landing.field_72449_c);
            this.field_70180_af.func_187227_b(SEED, seed);
            this.func_70107_b(landing.field_72450_a, landing.field_72448_b, landing.field_72449_c);
        }

        @Override
        protected void func_70088_a() {
            // Defaults: DISPERSE_AGE -1 marks a cloud that is not dispersing, and the points stay
            // zero until configure sets them.
            this.field_70180_af.func_187214_a(FROM_X, 0.0F);
            this.field_70180_af.func_187214_a(FROM_Y, 0.0F);
            this.field_70180_af.func_187214_a(FROM_Z, 0.0F);
            this.field_70180_af.func_187214_a(TO_X, 0.0F);
            this.field_70180_af.func_187214_a(TO_Y, 0.0F);
            this.field_70180_af.func_187214_a(TO_Z, 0.0F);
            this.field_70180_af.func_187214_a(SEED, 0);
            this.field_70180_af.func_187214_a(DISPERSE_AGE, -1);
            this.field_70180_af.func_187214_a(DISPERSE_X, 0.0F);
            this.field_70180_af.func_187214_a(DISPERSE_Z, 1.0F);
            this.field_70180_af.func_187214_a(SERVER_AGE, 0);
        }

        public Vector3d from() {
            return new Vector3d(this.field_70180_af.func_187225_a(FROM_X),
                    this.field_70180_af.func_187225_a(FROM_Y), this.field_70180_af.func_187225_a(FROM_Z));
        }

        public Vector3d landing() {
            return new Vector3d(this.field_70180_af.func_187225_a(TO_X),
                    this.field_70180_af.func_187225_a(TO_Y), this.field_70180_af.func_187225_a(TO_Z));
        }

        public int getSeed() {
            return this.field_70180_af.func_187225_a(SEED);
        }

        public int getDisperseAge() {
            return this.field_70180_af.func_187225_a(DISPERSE_AGE);
        }

        public Vector3d disperseHeading() {
            return new Vector3d(this.field_70180_af.func_187225_a(DISPERSE_X), 0.0D,
                    this.field_70180_af.func_187225_a(DISPERSE_Z));
        }

        /** Cloud opacity at the given age, fading out over 16 ticks once it
         *  starts to disperse. */
        public float cloudAlpha(float age) {
            // Fading scales the base alpha linearly. With dispersal at age 100, age 108 halves the
            // alpha (1 - 8/16) and from age 116 on it is 0.
            float alpha = MoonMercenaryMath.cloudAlpha(age);
            int disperse = getDisperseAge();
            if (disperse >= 0) {
                alpha *= MathHelper.func_76131_a(
                        1.0F - (age - disperse) / 16.0F, 0.0F, 1.0F);
            }
            return alpha;
        }

        /** How far (in blocks) the dispersing cloud has drifted from the
         *  landing, easing out over 16 ticks. */
        public double disperseDrift(float age) {
            int disperse = getDisperseAge();
            // There is no drift before dispersal or at its starting age.
            if (disperse < 0 || age <= disperse) {
                return 0.0D;
            }
            float t = MathHelper.func_76131_a(
                    (age - disperse) / 16.0F, 0.0F, 1.0F);
            // Ease-out t(2-t) scaled to 6 blocks. At t=0.5 (8 ticks in) the drift is 6*0.5*1.5=4.5
            // blocks, and from t=1 on it stays at 6.
            return 6.0D * t * (2.0D - t);
        }

        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            this.func_213317_d(Vector3d.field_186680_a); // the cloud never moves
            // On the client the age only moves forward to the server's synced age, so a tracker
            // that joins late catches up and never runs backward.
            if (this.field_70170_p.field_72995_K) {
                this.field_70173_aa = Math.max(this.field_70173_aa,
                        this.field_70180_af.func_187225_a(SERVER_AGE));
                return;
            }
            // The server publishes its age every tick so clients can follow it.
            this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
            int age = this.field_70173_aa;
            int disperse = getDisperseAge();
            // The cloud is removed when it has no owner reference, after age 245, more than 16
            // ticks after dispersal began, or when the owner dies before age 45. Past age 45, a
            // dead owner's cloud lingers until 245.
            if (owner == null || age > 245
                    || (disperse >= 0
                            && age > disperse + 16)
                    || (!owner.func_70089_S()
                            && age < 45)) {
                this.func_70106_y();
                return;
            }
            Vector3d landing = landing();
            // Sound cues fall at fixed ages: 15, then every 8 ticks before 45 (15, 23, 31, 39),
            // and two more at 45. At age 15 both the first and the repeating cue play.
            if (age == 15) {
                RockLeeTaijutsu.sound(owner, SoundEvents.field_219617_ah,
                        landing, 0.8F, 1.1F);
            }
            if (age >= 15
                    && age < 45
                    && (age - 15) % 8 == 0) {
                RockLeeTaijutsu.sound(owner, SoundEvents.field_187646_bt,
                        landing, 0.35F, 1.9F);
            }
            if (age == 45) {
                RockLeeTaijutsu.sound(owner, SoundEvents.field_187747_eB,
                        landing.func_72441_c(0.0D, 0.5D, 0.0D), 1.0F, 0.6F);
                RockLeeTaijutsu.sound(owner, SoundEvents.field_187541_bC, landing,
                        0.4F, 1.6F);
            }
            // Wind and exposure are checked only on a live cloud that has not started dispersing;
            // cloudLive decides which ages count as live.
            if (!MoonMercenaryMath.cloudLive(age) || disperse >= 0) {
                return;
            }
            List<ServerPlayerEntity> viewers = NpcEncounterBossBars.viewers(owner);
            // A wind jutsu from any viewer blows the cloud away; no exposure
            // is counted on that tick.
            for (ServerPlayerEntity viewer : viewers) {
                if (windThrough(viewer, landing, age)) {
                    return;
                }
            }
            for (ServerPlayerEntity viewer : viewers) {
                // Dead viewers, viewers in another world and spectators are skipped, and their
                // exposure count is left as it was rather than reset.
                if (!viewer.func_70089_S() || viewer.field_70170_p != this.field_70170_p
                        || viewer.func_175149_v()) {
                    continue;
                }
                Vector3d at = viewer.func_213303_ch();
                // Allies of the owner (resolve returns TRUE) never count as inside; a null or
                // false result does.
                boolean inside = MoonMercenaryMath.inCloud(
                        at.field_72450_a - landing.field_72450_a, at.field_72448_b - landing.field_72448_b,
                        at.field_72449_c - landing.field_72449_c)
                        && !Boolean.TRUE.equals(
                                NpcEncounterAlliance.resolve(owner, viewer));
                // Exposure must be consecutive, since one tick outside resets it to 0. From tick
                // 20 onward dull is called every tick, and its own refresh gate limits how often
                // it acts.
                int ticks = inside
                        ? exposure.getOrDefault(viewer.func_110124_au(), 0) + 1 : 0;
                exposure.put(viewer.func_110124_au(), ticks);
                if (ticks >= 20) {
                    MoonDullingPowder.dull(owner, viewer);
                }
            }
            // Every half second, walk the owner and its allies out of the cloud.
            if (age % 10 == 0) {
                steerFightMatesOut(landing);
            }
        }

        /** If the viewer cast a wind jutsu within the last tick while inside the
         *  cloud, or facing it from within 17 blocks, starts dispersing the cloud
         *  along the viewer's look and returns true. */
        private boolean windThrough(ServerPlayerEntity viewer, Vector3d landing,
                int age) {
            // Only a cast made within the last tick counts, so the check applies on about the tick
            // the wind jutsu was cast.
            JutsuCastHistory.Entry cast = JutsuCastHistory.lastWithin(
                    viewer, 1L);
            if (cast == null || !MoonMercenaryMath.isWindJutsu(cast.requirementId)) {
                return false;
            }
            // Aims at a point 1.2 above the landing.
            Vector3d centre = landing.func_72441_c(0.0D, 1.2D, 0.0D);
            Vector3d eye = viewer.func_174824_e(1.0F);
            Vector3d toward = centre.func_178788_d(eye);
            double distance = Math.sqrt(toward.func_189985_c());
            Vector3d look = viewer.func_70040_Z();
            boolean inside = MoonMercenaryMath.inCloud(
                    viewer.func_226277_ct_() - landing.field_72450_a,
                    viewer.func_226278_cu_() - landing.field_72448_b,
                    viewer.func_226281_cx_() - landing.field_72449_c);
            // Facing needs a dot product above 0.6 between the look vector and the unit vector to
            // that point, a cone of about 53 degrees either side. The 0.001 floor avoids dividing
            // by zero.
            boolean facing = distance > 1.0E-3D
                    && look.func_72430_b(
                            toward.func_186678_a(1.0D / distance)) > 0.6D;
            // A viewer inside the cloud needs no aim; one outside must face it from at most 17
            // blocks.
            if (!inside && !(facing && distance
                    <= 17.0D)) {
                return false;
            }
            // The heading is the look flattened onto the ground. When looking straight up or down
            // it falls back to the flat direction toward the cloud, then to +z, and is normalised.
            Vector3d heading = new Vector3d(look.field_72450_a, 0.0D, look.field_72449_c);
            if (heading.func_189985_c() < 1.0E-4D) {
                heading = new Vector3d(toward.field_72450_a, 0.0D, toward.field_72449_c);
            }
            heading = heading.func_189985_c() < 1.0E-4D
                    ? new Vector3d(0.0D, 0.0D, 1.0D) : heading.func_72432_b();
            this.field_70180_af.func_187227_b(DISPERSE_X, (float) heading.field_72450_a);
            this.field_70180_af.func_187227_b(DISPERSE_Z, (float) heading.field_72449_c);
            // Setting DISPERSE_AGE stops exposure counting from the next tick, drives fade and
            // drift on clients, and schedules removal 16 ticks later.
            this.field_70180_af.func_187227_b(DISPERSE_AGE, age);
            RockLeeTaijutsu.sound(owner, SoundEvents.field_189426_aK,
                    landing.func_72441_c(0.0D, 1.0D, 0.0D), 0.35F, 1.6F);
            NpcFightRuntime.bark(owner, "powder_blown");
            return true;
        }

        private void steerFightMatesOut(Vector3d landing) {
            // Searches a box reaching 7 blocks horizontally and 3 vertically around the landing
            // for living NPCs whose AI is enabled.
            double reach = 7.0D;
            for (CustomEntity mate : this.field_70170_p.func_175647_a(
                    CustomEntity.class,
                    new AxisAlignedBB(landing, landing)
                            .func_72314_b(reach, 3.0D, reach),
                    npc -> npc.func_70089_S() && !npc.func_175446_cd())) {
                // Only the owner and NPCs resolved as its allies are steered.
                if (mate != owner
                        && !Boolean.TRUE.equals(
                                NpcEncounterAlliance.resolve(owner, mate))) {
                    continue;
                }
                Vector3d at = mate.func_213303_ch();
                double dx = at.field_72450_a - landing.field_72450_a;
                double dz = at.field_72449_c - landing.field_72449_c;
                if (!MoonMercenaryMath.inCloud(dx,
                        at.field_72448_b - landing.field_72448_b, dz)
                        || StoryKitMoves.isScripted(mate)) {
                    continue;
                }
                LivingEntity foe = mate.func_70638_az();
                // A foe within 3 blocks (squared distance 9) keeps the mate where it is.
                if (foe != null && mate.func_70068_e(foe) <= 9.0D) {
                    continue; // keep fighting a foe in reach
                }
                // Sends the mate radially out to 6.5 blocks from the landing at its own height,
                // with speed factor 1.1. A mate at dx=1, dz=0 goes to landing x+6.5, and one at
                // the exact centre heads toward +x.
                double flat = Math.sqrt(dx * dx + dz * dz);
                double ux = flat < 1.0E-3D ? 1.0D : dx / flat;
                double uz = flat < 1.0E-3D ? 0.0D : dz / flat;
                double out = 6.5D;
                mate.func_70661_as().func_75492_a(
                        landing.field_72450_a + ux * out,
                        at.field_72448_b, landing.field_72449_c + uz * out,
                        1.1D);
            }
        }

        @Override
        public void func_70106_y() {
            // Server-side removal also drops the cloud from LIVE, so timeout, dispersal, release
            // and load removal all keep the registry current.
            if (!this.field_70170_p.field_72995_K) {
                LIVE.remove(this);
            }
            super.func_70106_y();
        }

        @Override
        @Nullable
        public Entity privacyCaster() {
            return owner;
        }

        @Override
        public boolean func_70097_a(DamageSource source, float amount) {
            return false;
        }
        @Override
        public boolean func_70112_a(double distance) {
            return distance < 9216.0D;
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
            return NetworkHooks
                    .getEntitySpawningPacket(this);
        }

        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            buffer.func_150787_b(this.field_70173_aa);
        }

        @Override
        public void readSpawnData(PacketBuffer buffer) {
            // Rejects an empty payload or trailing bytes, and clamps the age to 0..285, so a sent
            // 300 reads as 285.
            StrictPacketValidator.requirePayload(
                    buffer, "Dulling powder spawn data");
            this.field_70173_aa = MathHelper.func_76125_a(
                    buffer.func_150792_a(), 0, 285);
            StrictPacketValidator
                    .requireNoTrailingBytes(buffer, "Dulling powder spawn data");
        }
    }
}
