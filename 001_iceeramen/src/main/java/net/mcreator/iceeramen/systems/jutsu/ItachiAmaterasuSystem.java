/*
 * Runs a channelled gaze technique for players and NPCs. A start call records a CastState in
 * ACTIVE_CHANNELS and CASTS, and each server tick's end phase advances the channel by tracing a
 * ray from the owner's eyes: the nearest valid living entity on the ray is ignited, otherwise the
 * struck block face gets a burning surface patch. Ignition deals instant damage and writes a burn
 * compound into the target's persistent NBT, which onLivingUpdate reads back every tick to apply
 * damage pulses; ACTIVE_BURNS only indexes those records so they can be cleared by owner or by
 * world. A cast stays in CASTS after its channel ends until all its patches expire, and death,
 * logout, dimension change, clone, world unload and server stop tear down channels, patches and
 * burns. Casts with a private viewer send every visual only to that one player.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuLockoutSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Black flame channel: a continuous direct-gaze beam plus a clipped surface-limited
 * patch surface used for one-time contact ignition. A follow-up contact burn lasts for
 * 200 ticks and deals 4 HP every 20 ticks.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ItachiAmaterasuSystem {
    /**
     * Requirement id used for chakra, lockout, cooldown and slot checks; validateChannel requires
     * the cast's combat slot to still hold exactly this string on every tick.
     */
    public static final String REQUIREMENT_ID = "itachi_amatersu_fireball";
    public static final String BURN_STATUS_ID = "itachi_amaterasu_burn";
    /**
     * A channel traces on ticks startTick through startTick + 99, so 100 traces, and is finished
     * on the tick where now - startTick reaches 100.
     */
    public static final int MAX_CHANNEL_TICKS = 100;
    public static final double RANGE = 32.0D;
    public static final int COOLDOWN_TICKS = 100;
    public static final float INSTANT_DAMAGE = 10.0F;
    /**
     * The burn timing values are tied together: a burn lit at tick T expires at T + 200 and first
     * pulses at T + 20, so its ten pulses fall on T + 20 through T + 200, the last one exactly on
     * the expiry tick.
     */
    public static final int BURN_DURATION_TICKS = 200;
    public static final int BURN_PULSE_INTERVAL_TICKS = 20;
    public static final int BURN_PULSES = 10;
    public static final float BURN_DAMAGE_PER_PULSE = 4.0F;
    /**
     * Limits how many patches one cast holds at once; further block hits are dropped until older
     * patches expire and free room.
     */
    public static final int MAX_PATCHES = 32;

    private static final String SELECTED_MOVE = "Amaterasu";

    private static final String BURN_DATA_KEY = "iceeramen_itachi_amaterasu_burn";
    private static final String BURN_VERSION_KEY = "version";
    private static final String BURN_OWNER_KEY = "owner";
    private static final String BURN_CAST_KEY = "cast_id";
    private static final String BURN_EXPIRES_KEY = "expires";
    private static final String BURN_NEXT_PULSE_KEY = "next_pulse";
    private static final String BURN_REMAINING_KEY = "remaining_pulses";
    private static final String BURN_PRIVATE_VIEWER_KEY = "private_viewer";
    private static final String BURN_PRIVATE_ATTEMPT_KEY = "private_attempt";
    private static final int BURN_DATA_VERSION = 1;
    /**
     * NBT type ids for the typed contains checks; 99 matches a tag of any numeric type.
     */
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_ANY_NUMERIC = 99;
    /**
     * While a focus point exists it is resent to clients at most once every 2 ticks.
     */
    private static final int VISUAL_SYNC_INTERVAL_TICKS = 2;
    /**
     * Patch snapshots go out every 20 ticks, or sooner when a patch was removed.
     */
    private static final int PATCH_SNAPSHOT_INTERVAL_TICKS = 20;
    /**
     * How far a patch's contact box reaches out from the block face; it also reaches 0.04 into the
     * block.
     */
    private static final double PATCH_CONTACT_DEPTH = 0.18D;
    /**
     * Squared 64-block radius, compared against squared distances from a viewer to patch centers.
     */
    private static final double TRACKING_VISUAL_RANGE_SQ = 64.0D * 64.0D;

    /**
     * Keyed by owner UUID and holds only casts whose channel is still running, which allows one
     * live channel per owner.
     */
    private static final Map<UUID, CastState> ACTIVE_CHANNELS = new HashMap<>();
    /**
     * Keyed by cast id and holds every cast in ACTIVE_CHANNELS plus finished casts that still have
     * patches.
     */
    private static final Map<Integer, CastState> CASTS = new HashMap<>();
    /**
     * Keyed by target UUID; each entry points at an entity whose persistent NBT holds the actual
     * burn record.
     */
    private static final Map<UUID, BurnReference> ACTIVE_BURNS = new HashMap<>();

    /**
     * Next cast id to try; allocateCastId keeps it positive and skips ids still in CASTS.
     */
    private static int nextCastId = 1;

    private ItachiAmaterasuSystem() {
    }

    /**
     * Player start: checks the requirement, spends chakra, registers the cast and locks the jutsu.
     * Returns false without side effects if the player is already channelling, lacks an active
     * Mangekyo in combat slot 8, or is silenced.
     */
    public static boolean startPlayer(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context,
                "Itachi Amaterasu start", REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (ACTIVE_CHANNELS.containsKey(player.func_110124_au())
                || !hasActiveEquippedItachiMangekyo(player)
                || CombatControlStatusSystem.isJutsuSilenced(player)) {
            return false;
        }

        // Duplicate starts are rejected before chakra is spent, keeping one active
        // Amaterasu per owner.
        if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
            return false;
        }

        // The start tick is stored so tickChannel can measure the 100-tick limit.
        CastState state = CastState.player(allocateCastId(), player, castContext.getSlot(),
                player.field_70170_p.func_82737_E());
        ACTIVE_CHANNELS.put(player.func_110124_au(), state);
        CASTS.put(state.castId, state);
        JutsuLockoutSystem.activateJutsuLockout(player, REQUIREMENT_ID, SELECTED_MOVE);
        IceeMenuNetwork.sendCombatSlotAnimation(player, state.slot, 1);
        // Running the first tick right away makes the beam act on the start tick; lastChannelTick
        // then makes the same tick's server pass return early instead of tracing twice.
        tickChannel(state, state.startTick);
        return true;
    }

    /**
     * Only the exact owner entity, using the same slot, can stop its channel. The stop applies the
     * cooldown but keeps existing patches burning until they expire.
     */
    public static boolean stopPlayer(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context,
                "Itachi Amaterasu stop", REQUIREMENT_ID);
        CastState state = ACTIVE_CHANNELS.get(castContext.getPlayer().func_110124_au());
        // Comparing the entity object rather than the UUID means a replacement player entity
        // cannot stop a state created by the old one.
        if (state == null || state.owner != castContext.getPlayer()
                || state.slot != castContext.getSlot()) {
            return false;
        }
        finishChannel(state, true, false);
        return true;
    }

    /**
     * Ends a player's running channel with cooldown; patches remain. Does nothing if the player
     * has no channel.
     */
    public static void forceStopPlayer(ServerPlayerEntity player) {
        if (player == null) {
            return;
        }
        CastState state = ACTIVE_CHANNELS.get(player.func_110124_au());
        if (state != null && state.playerOwned) {
            finishChannel(state, true, false);
        }
    }

    /**
     * NPC start: no chakra, lockout or cooldown, and the target is locked by UUID so traceGaze
     * always aims at it. A mission night actor must have both a private viewer and an attempt id,
     * otherwise the cast is refused.
     */
    public static boolean startNpc(LivingEntity npc, LivingEntity target) {
        if (!isValidPair(npc, target) || ACTIVE_CHANNELS.containsKey(npc.func_110124_au())) {
            return false;
        }
        boolean privateNightActor = npc instanceof ShinobiNpcEntity.CustomEntity
                && ClanMissionSystem.isItachiNightActor((ShinobiNpcEntity.CustomEntity) npc);
        ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightActorPrivateViewer(npc);
        UUID privateAttemptId = ClanMissionSystem.getItachiNightActorAttemptId(npc);
        if (privateNightActor && (privateViewer == null || privateAttemptId == null)) {
            return false;
        }
        // The viewer UUID and attempt id are passed through even for NPCs that are not night
        // actors; the CastState constructor throws if exactly one of them is null.
        CastState state = CastState.npc(allocateCastId(), npc, target,
                npc.field_70170_p.func_82737_E(),
                privateViewer == null ? null : privateViewer.func_110124_au(),
                privateAttemptId);
        ACTIVE_CHANNELS.put(npc.func_110124_au(), state);
        CASTS.put(state.castId, state);
        tickChannel(state, state.startTick);
        return true;
    }

    /**
     * Ends every cast of this NPC without cooldown and drops its patches. Burns are cleared both
     * through the index and through a scan of loaded entities, which also catches records in NBT
     * that have not been re-indexed by tickBurn yet.
     */
    public static void cancelNpc(LivingEntity npc) {
        if (npc == null) {
            return;
        }
        for (CastState state : new ArrayList<>(CASTS.values())) {
            if (!state.playerOwned && state.ownerId.equals(npc.func_110124_au())) {
                finishChannel(state, false, true);
            }
        }
        clearBurnsOwnedBy(npc.func_110124_au());
        clearLoadedBurnsOwnedBy(npc);
    }

    /**
     * Scans every loaded living entity in the owner's world and clears any burn record whose
     * stored owner UUID matches. The rest of the record is not validated, so malformed records
     * from this owner are also removed.
     */
    private static void clearLoadedBurnsOwnedBy(LivingEntity owner) {
        if (owner == null || !(owner.field_70170_p instanceof ServerWorld)) {
            return;
        }
        UUID ownerId = owner.func_110124_au();
        Entity[] loaded = ((ServerWorld) owner.field_70170_p).getEntities()
                .filter(entity -> entity instanceof LivingEntity)
                .toArray(Entity[]::new);
        for (Entity entity : loaded) {
            LivingEntity target = (LivingEntity) entity;
            net.minecraft.nbt.CompoundNBT root = target.getPersistentData();
            if (!root.func_150297_b(BURN_DATA_KEY, TAG_COMPOUND)) {
                continue;
            }
            net.minecraft.nbt.CompoundNBT burn = root.func_74775_l(BURN_DATA_KEY);
            if (burn.func_186855_b(BURN_OWNER_KEY)
                    && ownerId.equals(burn.func_186857_a(BURN_OWNER_KEY))) {
                clearBurn(target);
            }
        }
    }

    /**
     * Answers only on the server side, and only when readBurn accepts the record; malformed or
     * out-of-range data counts as not burning.
     */
    public static boolean isBurning(LivingEntity target) {
        return target != null && target.field_70170_p != null
                && !target.field_70170_p.field_72995_K
                && readBurn(target, target.field_70170_p.func_82737_E()) != null;
    }

    /**
     * Runs once per server tick, in the end phase. Channels are advanced before patches, so a
     * patch placed this tick is checked for contacts on the same tick.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Iterates over copies because finishChannel and removeCast remove entries from these
        // maps.
        for (CastState state : new ArrayList<>(ACTIVE_CHANNELS.values())) {
            // An owner that is gone or has changed world ends the channel with cooldown for
            // players, and its patches are cleared.
            if (state.owner == null || state.owner.field_70170_p != state.world) {
                finishChannel(state, state.playerOwned, true);
                continue;
            }
            tickChannel(state, state.world.func_82737_E());
        }

        // All casts are ticked here, including ones whose channel has ended, because patches keep
        // igniting and expiring after the channel.
        for (CastState state : new ArrayList<>(CASTS.values())) {
            tickPatches(state, state.world.func_82737_E());
        }
        pruneBurnReferences();
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity target = event.getEntityLiving();
        if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
            return;
        }
        tickBurn(target, target.field_70170_p.func_82737_E());
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity living = event.getEntityLiving();
        cancelAllOwnedCasts(living, true);
        clearBurnsOwnedBy(living.func_110124_au());
        clearBurn(living);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        cancelPlayerLifecycle(event.getPlayer());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        cancelPlayerLifecycle(event.getPlayer());
    }

    @SubscribeEvent
    public static void onPlayerClone(net.minecraftforge.event.entity.player.PlayerEvent.Clone event) {
        CastState interrupted = ACTIVE_CHANNELS.get(event.getOriginal().func_110124_au());
        // Slot 0 means there was no player channel to carry a cooldown over.
        int interruptedSlot = interrupted != null && interrupted.playerOwned
                ? interrupted.slot : 0;
        // Both the old and the new entity are cancelled; the cooldown of an interrupted
        // channel is then applied to the replacement player.
        cancelPlayerLifecycle(event.getOriginal());
        cancelPlayerLifecycle(event.getPlayer());
        if (interruptedSlot > 0 && event.getPlayer() instanceof ServerPlayerEntity) {
            JutsuCombatService.finishModernChannel((ServerPlayerEntity) event.getPlayer(),
                    REQUIREMENT_ID, interruptedSlot, COOLDOWN_TICKS);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(net.minecraftforge.event.entity.player.PlayerEvent.StartTracking event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity viewer = (ServerPlayerEntity) event.getPlayer();
        if (event.getTarget() instanceof LivingEntity) {
            LivingEntity target = (LivingEntity) event.getTarget();
            BurnState burn = readBurn(target, target.field_70170_p.func_82737_E());
            if (burn != null && (burn.privateViewerId == null
                    || burn.privateViewerId.equals(viewer.func_110124_au()))) {
                IceeMenuNetwork.sendStatusVisualTo(viewer, target, BURN_STATUS_ID, true, 0);
            }
        }
        for (CastState state : new ArrayList<>(CASTS.values())) {
            if (state.world != viewer.field_70170_p || state.owner == null
                    || state.owner.field_70128_L
                    || (state.privateViewerId != null
                    && !state.privateViewerId.equals(viewer.func_110124_au()))) {
                continue;
            }
            if (event.getTarget() != state.owner && !isNearPatch(viewer, state)) {
                continue;
            }
            // With no focus point the snapshot uses the owner's eye position, and it is flagged
            // active only while the channel runs and a focus exists.
            ItachiAmaterasuVisualNetwork.sendTrackingSnapshotTo(viewer, state.owner, state.castId,
                    state.focus == null ? state.owner.func_174824_e(1.0F) : state.focus,
                    state.channelActive && state.focus != null, createPatchVisuals(state,
                    state.world.func_82737_E()));
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (!(event.getWorld() instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) event.getWorld();
        for (CastState state : new ArrayList<>(CASTS.values())) {
            if (state.world == world) {
                finishChannel(state, false, true);
            }
        }
        for (BurnReference reference : new ArrayList<>(ACTIVE_BURNS.values())) {
            if (reference.world == world) {
                clearBurn(reference.target);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        for (CastState state : new ArrayList<>(CASTS.values())) {
            removeCast(state, false);
        }
        for (BurnReference reference : new ArrayList<>(ACTIVE_BURNS.values())) {
            clearBurn(reference.target);
        }
        ACTIVE_CHANNELS.clear();
        CASTS.clear();
        ACTIVE_BURNS.clear();
        nextCastId = 1;
    }

    /**
     * Combat slot 8 must hold "itachi_ms" and that dojutsu must be active; both start and every
     * channel tick check this.
     */
    private static boolean hasActiveEquippedItachiMangekyo(ServerPlayerEntity player) {
        return "itachi_ms".equals(ShinobiBuildSystem.getCombatSlot(player, 8))
                && DojutsuStateSystem.isDojutsuActive(player, "itachi_ms");
    }

    /**
     * One channel step. Entity hits clear the focus and try to ignite the entity. Misses keep the
     * ray's end as the focus and add a patch when a block was struck. The guard on lastChannelTick
     * makes a second call within the same tick a no-op.
     */
    private static void tickChannel(CastState state, long now) {
        if (state == null || !state.channelActive || state.lastChannelTick == now) {
            return;
        }
        state.lastChannelTick = now;
        // Both the time limit and a failed validation end the channel with cooldown for players;
        // patches stay.
        if (now - state.startTick >= MAX_CHANNEL_TICKS || !validateChannel(state)) {
            finishChannel(state, state.playerOwned, false);
            return;
        }

        GazeHit hit = traceGaze(state);
        // Owner positions and focus points are collected each tick so sendClear can reach clients
        // near any place the beam has been.
        state.cleanupAnchors.add(state.owner.func_213303_ch());
        Vector3d previousFocus = state.focus;
        if (hit.target != null) {
            state.focus = null;
            tryIgnite(state, hit.target);
        } else {
            state.focus = hit.focus;
            state.cleanupAnchors.add(state.focus);
            if (hit.blockHit != null && hit.blockHit.func_216346_c() == RayTraceResult.Type.BLOCK) {
                addPatch(state, hit.blockHit, now);
            }
        }
        // When the focus vanishes because the beam moved onto an entity, one inactive message is
        // sent at the old point. Otherwise an active focus is sent on its first tick and then
        // every 2 ticks, e.g. on ticks 10, 12 and 14.
        if (state.focus == null && previousFocus != null) {
            sendFocus(state, previousFocus, false);
            state.lastFocusSyncTick = now;
        } else if (state.focus != null && (state.lastFocusSyncTick == Long.MIN_VALUE
                || now - state.lastFocusSyncTick >= VISUAL_SYNC_INTERVAL_TICKS)) {
            sendFocus(state, state.focus, true);
            state.lastFocusSyncTick = now;
        }
    }

    /**
     * The channel stays valid only while the owner is in the cast's world, alive, not removed and
     * not silenced. An NPC also needs its locked target loaded as a valid living target within 32
     * blocks (squared distance up to 1024). A player must still have this requirement in the cast
     * slot, an active Mangekyo and a finite, non-negative chakra value.
     */
    private static boolean validateChannel(CastState state) {
        LivingEntity owner = state.owner;
        if (owner == null || owner.field_70170_p != state.world || owner.field_70128_L
                || !owner.func_70089_S() || CombatControlStatusSystem.isJutsuSilenced(owner)) {
            return false;
        }
        if (!state.playerOwned) {
            Entity target = state.npcTargetId == null ? null : state.world.func_217461_a(state.npcTargetId);
            return target instanceof LivingEntity
                    && isValidPair(owner, (LivingEntity) target)
                    && owner.func_70068_e(target) <= RANGE * RANGE;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) owner;
        double currentChakra = JutsuCombatService.getRawChakra(player, REQUIREMENT_ID);
        return REQUIREMENT_ID.equals(ShinobiBuildSystem.getCombatSlot(player, state.slot))
                && hasActiveEquippedItachiMangekyo(player)
                && Double.isFinite(currentChakra) && currentChakra >= 0.0D;
    }

    /**
     * Builds the beam ray. NPCs aim at the center of the locked target's bounding box and players
     * along their look direction. A zero direction falls back to +Z. The ray is 32 blocks long and
     * is cut at the first block collider, ignoring fluids. The nearest valid entity crossing the
     * segment wins; otherwise the clipped end point is returned.
     */
    private static GazeHit traceGaze(CastState state) {
        LivingEntity caster = state.owner;
        Vector3d origin = caster.func_174824_e(1.0F);
        UUID lockedTarget = state.npcTargetId;
        Vector3d direction;
        if (lockedTarget != null) {
            Entity target = state.world.func_217461_a(lockedTarget);
            if (!(target instanceof LivingEntity)) {
                // A locked target that is no longer loaded gives a miss with the eye position as
                // the focus and no block hit, so no patch is placed.
                return new GazeHit(null, origin, null);
            }
            direction = ((LivingEntity) target).func_174813_aQ().func_189972_c()
                    .func_178788_d(origin);
        } else {
            direction = caster.func_70676_i(1.0F);
        }
        direction = ChidoriTechniqueSupport.safeNormalize(direction,
                new Vector3d(0.0D, 0.0D, 1.0D));

        Vector3d rayEnd = origin.func_178787_e(direction.func_186678_a(RANGE));
        BlockRayTraceResult blockHit = state.world.func_217299_a(new RayTraceContext(origin,
                rayEnd, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, caster));
        Vector3d clippedEnd = blockHit.func_216346_c() == RayTraceResult.Type.BLOCK
                ? blockHit.func_216347_e() : rayEnd;
        // The search box spans the segment grown by one block, and the filter keeps only valid
        // targets and, for NPCs, only the locked target.
        AxisAlignedBB search = new AxisAlignedBB(origin, clippedEnd).func_186662_g(1.0D);
        List<LivingEntity> candidates = state.world.func_175647_a(LivingEntity.class, search,
                possibleTarget -> isValidPair(caster, possibleTarget)
                        && (lockedTarget == null
                        || lockedTarget.equals(possibleTarget.func_110124_au())));

        LivingEntity nearest = null;
        Vector3d nearestHit = null;
        // Starting above the segment's full squared length means any intersection on the segment
        // is accepted as the first candidate.
        double nearestDistance = origin.func_72436_e(clippedEnd) + 1.0D;
        for (LivingEntity candidate : candidates) {
            Optional<Vector3d> intersection = candidate.func_174813_aQ().func_216365_b(
                    origin, clippedEnd);
            // A candidate whose box already contains the eye position counts as hit at distance 0,
            // so it wins over everything else.
            if (!intersection.isPresent() && !candidate.func_174813_aQ().func_72318_a(origin)) {
                continue;
            }
            Vector3d point = intersection.orElse(origin);
            double distance = origin.func_72436_e(point);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
                nearestHit = point;
            }
        }

        if (nearest != null) {
            return new GazeHit(nearest, nearestHit, null);
        }
        return new GazeHit(null, clippedEnd, blockHit.func_216346_c()
                == RayTraceResult.Type.BLOCK ? blockHit : null);
    }

    /**
     * The owner must be on a server world, the target must pass the shared target rules, and
     * targets under crow genjutsu protection are excluded from both the beam and patches.
     */
    private static boolean isValidPair(LivingEntity owner, LivingEntity target) {
        return owner != null && owner.field_70170_p instanceof ServerWorld
                && ChidoriTechniqueSupport.isValidTarget(owner, target)
                && !CrowGenjutsuDefenseSystem.isJutsuDamageProtected(target);
    }

    /**
     * Deals the instant hit and starts a burn, at most once per target for each cast, whether the
     * contact comes from the beam or from a patch. If the hit is rejected the target is not
     * marked, so later ticks retry. A target killed by the hit gets no burn record.
     */
    private static boolean tryIgnite(CastState cast, LivingEntity target) {
        UUID targetId = target.func_110124_au();
        if (cast.affectedTargets.contains(targetId) || !isValidPair(cast.owner, target)) {
            return false;
        }
        if (!attack(cast.owner, target, INSTANT_DAMAGE)) {
            return false;
        }
        // A target only counts as affected once the ignition hit has landed.
        cast.affectedTargets.add(targetId);
        if (!target.func_70089_S()) {
            return true;
        }

        long now = cast.world.func_82737_E();
        net.minecraft.nbt.CompoundNBT burn = new net.minecraft.nbt.CompoundNBT();
        burn.func_74768_a(BURN_VERSION_KEY, BURN_DATA_VERSION);
        burn.func_186854_a(BURN_OWNER_KEY, cast.ownerId);
        burn.func_74768_a(BURN_CAST_KEY, cast.castId);
        burn.func_74772_a(BURN_EXPIRES_KEY, now + BURN_DURATION_TICKS);
        burn.func_74772_a(BURN_NEXT_PULSE_KEY, now + BURN_PULSE_INTERVAL_TICKS);
        burn.func_74768_a(BURN_REMAINING_KEY, BURN_PULSES);
        // Private casts store the viewer and attempt ids together; public burns carry neither.
        if (cast.privateViewerId != null && cast.privateAttemptId != null) {
            burn.func_186854_a(BURN_PRIVATE_VIEWER_KEY, cast.privateViewerId);
            burn.func_186854_a(BURN_PRIVATE_ATTEMPT_KEY, cast.privateAttemptId);
        }
        // Any existing burn record on the target is overwritten, including one from another cast
        // or owner, and the index entry is replaced.
        target.getPersistentData().func_218657_a(BURN_DATA_KEY, burn);
        ACTIVE_BURNS.put(targetId, new BurnReference(cast.world, target, cast.ownerId));
        StatusController.activate(target, BURN_STATUS_ID, BURN_DURATION_TICKS, 0, REQUIREMENT_ID);
        sendBurnVisual(target, cast.privateViewerId, true, 1);
        return true;
    }

    /**
     * One burn step for a target. Invalid records are removed. The burn also ends when its owner
     * is not loaded, is dead or is in another world. A valid record is re-indexed, which restores
     * ACTIVE_BURNS entries after the target reloads. Pulses fire once now reaches nextPulseAt and
     * stop after the last pulse or expiry.
     */
    private static void tickBurn(LivingEntity target, long now) {
        if (!target.getPersistentData().func_150297_b(BURN_DATA_KEY, TAG_COMPOUND)) {
            return;
        }
        BurnState burn = readBurn(target, now);
        if (burn == null) {
            clearBurn(target);
            return;
        }
        Entity ownerEntity = ((ServerWorld) target.field_70170_p).func_217461_a(burn.ownerId);
        if (!(ownerEntity instanceof LivingEntity) || ownerEntity.field_70128_L
                || !ownerEntity.func_70089_S()
                || ownerEntity.field_70170_p != target.field_70170_p) {
            clearBurn(target);
            return;
        }
        ACTIVE_BURNS.put(target.func_110124_au(), new BurnReference(
                (ServerWorld) target.field_70170_p, target, burn.ownerId));
        // Expiry is checked with a strict greater-than, so the tenth pulse, due exactly on the
        // expiry tick, still fires.
        if (now > burn.expiresAt) {
            clearBurn(target);
            return;
        }
        if (now < burn.nextPulseAt) {
            return;
        }
        if (now > burn.nextPulseAt) {
            // A late tick skips overdue pulses instead of applying them all at once; the
            // stored expiry tick stays unchanged.
            long missed = (now - burn.nextPulseAt + BURN_PULSE_INTERVAL_TICKS - 1L)
                    / BURN_PULSE_INTERVAL_TICKS;
            // At least one pulse is always kept. Example: nextPulseAt 100, now 140, 8 pulses left
            // gives missed = 59 / 20 = 2, so 6 remain and the next pulse moves to 140, which fires
            // now; at now 145 missed is 3, the next pulse moves to 160 and nothing fires this
            // tick. Skipping k pulses moves the next pulse by 20k, which keeps the expiry
            // invariant checked in readBurn.
            int skipped = (int) Math.min(Math.max(0, burn.remainingPulses - 1), missed);
            if (skipped > 0) {
                int adjustedRemaining = burn.remainingPulses - skipped;
                long adjustedNext = burn.nextPulseAt
                        + ((long) skipped * BURN_PULSE_INTERVAL_TICKS);
                net.minecraft.nbt.CompoundNBT stored = target.getPersistentData()
                        .func_74775_l(BURN_DATA_KEY);
                stored.func_74768_a(BURN_REMAINING_KEY, adjustedRemaining);
                stored.func_74772_a(BURN_NEXT_PULSE_KEY, adjustedNext);
                target.getPersistentData().func_218657_a(BURN_DATA_KEY, stored);
                if (now < adjustedNext) {
                    return;
                }
                burn = new BurnState(burn.ownerId, burn.castId, burn.expiresAt,
                        adjustedNext, adjustedRemaining,
                        burn.privateViewerId, burn.privateAttemptId);
            }
        }
        // The damage result is ignored, so a rejected pulse still uses up one of the remaining
        // pulses.
        attack((LivingEntity) ownerEntity, target, BURN_DAMAGE_PER_PULSE);
        int remaining = burn.remainingPulses - 1;
        if (remaining <= 0 || !target.func_70089_S()) {
            clearBurn(target);
            return;
        }
        net.minecraft.nbt.CompoundNBT stored = target.getPersistentData()
                .func_74775_l(BURN_DATA_KEY);
        stored.func_74768_a(BURN_REMAINING_KEY, remaining);
        // Advancing from the scheduled tick rather than from now keeps pulses on a 20-tick grid
        // that ends exactly at expiresAt.
        stored.func_74772_a(BURN_NEXT_PULSE_KEY, burn.nextPulseAt + BURN_PULSE_INTERVAL_TICKS);
        target.getPersistentData().func_218657_a(BURN_DATA_KEY, stored);
    }

    /**
     * Parses the burn compound and returns null for any missing key, wrong version or inconsistent
     * timing. Example: a burn written at tick 1000 holds expiry 1200, next pulse 1020 and 10
     * pulses, and 1200 - 1020 = 9 * 20 passes. Records whose expiry lies more than one full
     * duration after now are also rejected.
     */
    private static BurnState readBurn(LivingEntity target, long now) {
        net.minecraft.nbt.CompoundNBT root = target.getPersistentData();
        if (!root.func_150297_b(BURN_DATA_KEY, TAG_COMPOUND)) {
            return null;
        }
        net.minecraft.nbt.CompoundNBT burn = root.func_74775_l(BURN_DATA_KEY);
        // Incomplete or inconsistent burn data is rejected as a whole.
        if (!burn.func_150297_b(BURN_VERSION_KEY, TAG_ANY_NUMERIC)
                || burn.func_74762_e(BURN_VERSION_KEY) != BURN_DATA_VERSION
                || !burn.func_186855_b(BURN_OWNER_KEY)
                || !burn.func_150297_b(BURN_CAST_KEY, TAG_ANY_NUMERIC)
                || !burn.func_150297_b(BURN_EXPIRES_KEY, TAG_ANY_NUMERIC)
                || !burn.func_150297_b(BURN_NEXT_PULSE_KEY, TAG_ANY_NUMERIC)
                || !burn.func_150297_b(BURN_REMAINING_KEY, TAG_ANY_NUMERIC)) {
            return null;
        }
        int castId = burn.func_74762_e(BURN_CAST_KEY);
        long expiresAt = burn.func_74763_f(BURN_EXPIRES_KEY);
        long nextPulseAt = burn.func_74763_f(BURN_NEXT_PULSE_KEY);
        int remaining = burn.func_74762_e(BURN_REMAINING_KEY);
        boolean hasPrivateViewer = burn.func_186855_b(BURN_PRIVATE_VIEWER_KEY);
        boolean hasPrivateAttempt = burn.func_186855_b(BURN_PRIVATE_ATTEMPT_KEY);
        if (castId <= 0 || remaining <= 0 || remaining > BURN_PULSES || expiresAt < 0L
                || expiresAt > now + BURN_DURATION_TICKS || nextPulseAt < 0L
                || nextPulseAt > expiresAt
                || expiresAt - nextPulseAt != (long) (remaining - 1) * BURN_PULSE_INTERVAL_TICKS
                || hasPrivateViewer != hasPrivateAttempt) {
            return null;
        }
        UUID privateViewerId = hasPrivateViewer
                ? burn.func_186857_a(BURN_PRIVATE_VIEWER_KEY) : null;
        UUID privateAttemptId = hasPrivateAttempt
                ? burn.func_186857_a(BURN_PRIVATE_ATTEMPT_KEY) : null;
        // A private burn is only valid on its own viewer.
        if (privateViewerId != null
                && !privateViewerId.equals(target.func_110124_au())) {
            return null;
        }
        return new BurnState(burn.func_186857_a(BURN_OWNER_KEY), castId, expiresAt, nextPulseAt,
                remaining, privateViewerId, privateAttemptId);
    }

    /**
     * The target's hurt-resistance timer is zeroed so the hit is not absorbed by invulnerability
     * left from earlier damage. The old value is restored in finally even if the attack throws.
     */
    private static boolean attack(LivingEntity owner, LivingEntity target, float amount) {
        int previousHurtResistantTime = target.field_70172_ad;
        try {
            target.field_70172_ad = 0;
            return ShinobiDamageFeedbackAttribution.attack(
                    owner, target, ElementalJutsuDamage.itachiAmaterasu(owner), amount);
        } finally {
            target.field_70172_ad = previousHurtResistantTime;
        }
    }

    /**
     * The private viewer is read before the record is deleted so the end-of-burn visual reaches
     * the same audience as the start. The index entry and status are always cleared, but the
     * visual is sent only if a record existed and the entity is on the server side.
     */
    private static void clearBurn(LivingEntity target) {
        if (target == null) {
            return;
        }
        boolean hadBurn = target.getPersistentData().func_74764_b(BURN_DATA_KEY);
        net.minecraft.nbt.CompoundNBT savedBurn = hadBurn
                ? target.getPersistentData().func_74775_l(BURN_DATA_KEY) : null;
        UUID privateViewerId = savedBurn == null || !savedBurn.func_186855_b(BURN_PRIVATE_VIEWER_KEY)
                ? null : savedBurn.func_186857_a(BURN_PRIVATE_VIEWER_KEY);
        target.getPersistentData().func_82580_o(BURN_DATA_KEY);
        ACTIVE_BURNS.remove(target.func_110124_au());
        StatusController.clear(target, BURN_STATUS_ID);
        if (hadBurn && target.field_70170_p != null && !target.field_70170_p.field_72995_K) {
            sendBurnVisual(target, privateViewerId, false, 0);
        }
    }

    /**
     * Adds a burning patch for the struck block face unless that face already has one, the cast is
     * at 32 patches, or the block has no solid support.
     */
    private static void addPatch(CastState state, BlockRayTraceResult hit, long now) {
        PatchKey key = new PatchKey(hit.func_216350_a(), hit.func_216354_b());
        if (state.patches.containsKey(key) || state.patches.size() >= MAX_PATCHES
                || !hasPatchSupport(state.world, key.pos)) {
            return;
        }
        int patchId = state.nextPatchId++;
        // The block center is moved half a block along the face normal so the patch sits on the
        // face itself; e.g. block (10, 64, 5) hit on UP gives (10.5, 65.0, 5.5).
        Vector3d center = Vector3d.func_237489_a_(key.pos).func_178787_e(
                Vector3d.func_237491_b_(key.face.func_176730_m()).func_186678_a(0.5D));
        // The visual seed mixes a world random value with the cast and patch ids so patches get
        // different seeds.
        SurfacePatch patch = new SurfacePatch(patchId, key, center, now + BURN_DURATION_TICKS,
                state.world.field_73012_v.nextLong() ^ state.castId * 341873128712L
                        ^ patchId * 132897987541L);
        state.patches.put(key, patch);
        state.cleanupAnchors.add(center);
        state.patchAnchors.add(center);
        ServerPlayerEntity privateViewer = resolvePrivateViewer(state.world, state.privateViewerId);
        // Public casts broadcast just the new patch; a private cast resends its whole patch list
        // to the viewer, and nothing is sent while the viewer is absent from the world.
        if (state.privateViewerId == null) {
            ItachiAmaterasuVisualNetwork.sendPatch(state.owner, state.castId,
                    patch.toVisual(now));
        } else if (privateViewer != null) {
            ItachiAmaterasuVisualNetwork.sendPatchSnapshotTo(privateViewer, state.owner,
                    state.castId, createPatchVisuals(state, now));
        }
    }

    /**
     * Ends a cast that has no patches and a stopped channel. The owner is looked up by UUID in the
     * cast's world, so patches vanish once the owner is unloaded or dead. Expired or unsupported
     * patches are dropped. Any valid entity inside a patch's contact box goes through tryIgnite,
     * which applies once per target for each cast.
     */
    private static void tickPatches(CastState state, long now) {
        if (state == null || state.patches.isEmpty()) {
            if (state != null && !state.channelActive) {
                removeCast(state, true);
            }
            return;
        }
        LivingEntity owner = resolveLiving(state.world, state.ownerId);
        if (owner == null || !owner.func_70089_S()) {
            removeCast(state, true);
            return;
        }

        boolean changed = false;
        for (SurfacePatch patch : new ArrayList<>(state.patches.values())) {
            if (now >= patch.expiresAt || !hasPatchSupport(state.world, patch.key.pos)) {
                state.patches.remove(patch.key);
                changed = true;
                continue;
            }
            for (LivingEntity target : state.world.func_175647_a(LivingEntity.class,
                    patchContactBounds(patch.key),
                    candidate -> isValidPair(owner, candidate))) {
                tryIgnite(state, target);
            }
        }
        // The first call always sends because lastPatchSnapshotTick starts at Long.MIN_VALUE.
        if (changed || state.lastPatchSnapshotTick == Long.MIN_VALUE
                || now - state.lastPatchSnapshotTick >= PATCH_SNAPSHOT_INTERVAL_TICKS) {
            ServerPlayerEntity privateViewer = resolvePrivateViewer(state.world, state.privateViewerId);
            if (state.privateViewerId == null) {
                ItachiAmaterasuVisualNetwork.sendPatchSnapshot(state.world,
                        state.ownerEntityId, state.castId, createPatchVisuals(state, now),
                        state.patchAnchors);
            } else if (privateViewer != null) {
                ItachiAmaterasuVisualNetwork.sendPatchSnapshotTo(privateViewer, state.owner,
                        state.castId, createPatchVisuals(state, now));
            }
            state.lastPatchSnapshotTick = now;
        }
        if (state.patches.isEmpty() && !state.channelActive) {
            removeCast(state, true);
        }
    }

    /**
     * Positions in unloaded chunks fail the check, so patches there are dropped on the next tick.
     * Air and blocks with an empty collision shape give no support.
     */
    private static boolean hasPatchSupport(ServerWorld world, BlockPos pos) {
        if (world == null || pos == null || !world.func_175667_e(pos)) {
            return false;
        }
        BlockState state = world.func_180495_p(pos);
        return !state.func_196958_f()
                && !state.func_196952_d(world, pos).func_197766_b();
    }

    /**
     * Returns a thin box on the patch's face: 0.18 outward and 0.04 into the block. For an UP
     * patch on block y 64 it spans y 64.96 to 65.18 across the full block in x and z.
     */
    private static AxisAlignedBB patchContactBounds(PatchKey key) {
        double x0 = key.pos.func_177958_n();
        double y0 = key.pos.func_177956_o();
        double z0 = key.pos.func_177952_p();
        double x1 = x0 + 1.0D;
        double y1 = y0 + 1.0D;
        double z1 = z0 + 1.0D;
        switch (key.face) {
            case DOWN:
                return new AxisAlignedBB(x0, y0 - PATCH_CONTACT_DEPTH, z0,
                        x1, y0 + 0.04D, z1);
            case UP:
                return new AxisAlignedBB(x0, y1 - 0.04D, z0,
                        x1, y1 + PATCH_CONTACT_DEPTH, z1);
            case NORTH:
                return new AxisAlignedBB(x0, y0, z0 - PATCH_CONTACT_DEPTH, x1, y1,
                        z0 + 0.04D);
            case SOUTH:
                return new AxisAlignedBB(x0, y0, z1 - 0.04D, x1, y1,
                        z1 + PATCH_CONTACT_DEPTH);
            case WEST:
                return new AxisAlignedBB(x0 - PATCH_CONTACT_DEPTH, y0, z0,
                        x0 + 0.04D, y1, z1);
            case EAST:
                return new AxisAlignedBB(x1 - 0.04D, y0, z0,
                        x1 + PATCH_CONTACT_DEPTH, y1, z1);
            default:
                throw new IllegalStateException("Unknown Amaterasu patch face " + key.face + ".");
        }
    }

    /**
     * Patches with expiresAt at or before now are left out even though they are still in the map
     * until tickPatches drops them.
     */
    private static Collection<ItachiAmaterasuVisualNetwork.SurfacePatchVisual> createPatchVisuals(
            CastState state, long now
    ) {
        if (state.patches.isEmpty()) {
            return Collections.emptyList();
        }
        List<ItachiAmaterasuVisualNetwork.SurfacePatchVisual> visuals =
                new ArrayList<>(state.patches.size());
        for (SurfacePatch patch : state.patches.values()) {
            if (patch.expiresAt > now) {
                visuals.add(patch.toVisual(now));
            }
        }
        return visuals;
    }

    /**
     * Ends the channel part of a cast. Lockout release, end animation and cooldown happen only on
     * the first call, while channelActive is still true. Patches keep burning unless clearPatches
     * is set, and the cast leaves CASTS only once it has no patches; otherwise tickPatches removes
     * it later.
     */
    private static void finishChannel(CastState state, boolean applyCooldown, boolean clearPatches) {
        if (state == null) {
            return;
        }
        if (state.channelActive) {
            state.channelActive = false;
            // The identity check keeps a newer channel stored under the same owner from being
            // removed.
            if (ACTIVE_CHANNELS.get(state.ownerId) == state) {
                ACTIVE_CHANNELS.remove(state.ownerId);
            }
            if (state.focus != null && state.owner != null
                    && state.owner.field_70170_p == state.world) {
                sendFocus(state, state.focus, false);
            }

            if (state.playerOwned && state.owner instanceof ServerPlayerEntity) {
                ServerPlayerEntity player = (ServerPlayerEntity) state.owner;
                JutsuLockoutSystem.clearJutsuLockout(player, REQUIREMENT_ID);
                IceeMenuNetwork.sendCombatSlotAnimation(player, state.slot, 2);
                if (applyCooldown) {
                    JutsuCombatService.finishModernChannel(player, REQUIREMENT_ID,
                            state.slot, COOLDOWN_TICKS);
                }
            }
        }

        if (clearPatches) {
            state.patches.clear();
        }
        if (state.patches.isEmpty()) {
            removeCast(state, true);
        }
    }

    /**
     * Removes a cast completely. Public casts send a clear to clients near every cleanup anchor;
     * private casts tell only the viewer. Identity checks stop a newer state under the same key
     * from being removed.
     */
    private static void removeCast(CastState state, boolean notifyClient) {
        if (state == null) {
            return;
        }
        state.channelActive = false;
        if (notifyClient) {
            ServerPlayerEntity privateViewer = resolvePrivateViewer(state.world, state.privateViewerId);
            if (state.privateViewerId == null) {
                ItachiAmaterasuVisualNetwork.sendClear(state.world, state.ownerEntityId,
                        state.castId, state.cleanupAnchors);
            } else if (privateViewer != null) {
                ItachiAmaterasuVisualNetwork.sendClearTo(privateViewer, state.owner, state.castId);
            }
        }
        state.patches.clear();
        if (ACTIVE_CHANNELS.get(state.ownerId) == state) {
            ACTIVE_CHANNELS.remove(state.ownerId);
        }
        if (CASTS.get(state.castId) == state) {
            CASTS.remove(state.castId);
        }
    }

    /**
     * Public focus goes to everyone tracking the owner; a private focus goes only to the viewer
     * and is dropped while the viewer is missing or in another world.
     */
    private static void sendFocus(CastState state, Vector3d position, boolean active) {
        if (state == null || state.owner == null || position == null) {
            return;
        }
        ServerPlayerEntity privateViewer = resolvePrivateViewer(state.world, state.privateViewerId);
        if (state.privateViewerId == null) {
            ItachiAmaterasuVisualNetwork.sendFocus(state.owner, state.castId, position, active);
        } else if (privateViewer != null) {
            ItachiAmaterasuVisualNetwork.sendFocusTo(privateViewer, state.owner, state.castId,
                    position, active);
        }
    }

    /**
     * Uses the same routing as sendFocus: broadcast when there is no private viewer, otherwise
     * only to that viewer when present in the target's world.
     */
    private static void sendBurnVisual(LivingEntity target, @Nullable UUID privateViewerId, boolean active,
            int amplifier) {
        if (target == null || !(target.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerPlayerEntity privateViewer = resolvePrivateViewer((ServerWorld)
                target.field_70170_p, privateViewerId);
        if (privateViewerId == null) {
            IceeMenuNetwork.sendStatusVisual(target, BURN_STATUS_ID, active, amplifier);
        } else if (privateViewer != null) {
            IceeMenuNetwork.sendStatusVisualTo(privateViewer, target, BURN_STATUS_ID,
                    active, amplifier);
        }
    }

    /**
     * Looks the viewer up in the server's player list and returns it only if it is in the given
     * world; a null UUID, a missing server or an absent player give null.
     */
    @Nullable
    private static ServerPlayerEntity resolvePrivateViewer(ServerWorld world,
                                                           @Nullable UUID privateViewerId) {
        if (world == null || privateViewerId == null || world.func_73046_m() == null) {
            return null;
        }
        ServerPlayerEntity viewer =
                world.func_73046_m().func_184103_al().func_177451_a(privateViewerId);
        return viewer == null || viewer.field_70170_p != world ? null : viewer;
    }

    /**
     * Shared teardown for logout, dimension change and clone: ends the entity's casts with
     * cooldown, clears burns it caused and removes any burn on itself.
     */
    private static void cancelPlayerLifecycle(net.minecraft.entity.Entity entity) {
        if (entity == null) {
            return;
        }
        cancelAllOwnedCasts(entity, true);
        clearBurnsOwnedBy(entity.func_110124_au());
        if (entity instanceof LivingEntity) {
            clearBurn((LivingEntity) entity);
        }
    }

    /**
     * Cooldown only ever applies to player-owned casts, and all patches of the matched casts are
     * cleared.
     */
    private static void cancelAllOwnedCasts(net.minecraft.entity.Entity owner, boolean applyCooldown) {
        if (owner == null) {
            return;
        }
        UUID ownerId = owner.func_110124_au();
        for (CastState state : new ArrayList<>(CASTS.values())) {
            if (state.ownerId.equals(ownerId)) {
                finishChannel(state, applyCooldown && state.playerOwned, true);
            }
        }
    }

    /**
     * Only burns in the index are found, so burns whose targets have not ticked since loading are
     * missed here; cancelNpc adds a world scan for that case.
     */
    private static void clearBurnsOwnedBy(UUID ownerId) {
        if (ownerId == null) {
            return;
        }
        for (BurnReference reference : new ArrayList<>(ACTIVE_BURNS.values())) {
            if (ownerId.equals(reference.ownerId)) {
                clearBurn(reference.target);
            }
        }
    }

    /**
     * Drops index entries for removed targets or targets whose burn compound is gone; the records
     * themselves are not validated here.
     */
    private static void pruneBurnReferences() {
        for (Map.Entry<UUID, BurnReference> entry : new ArrayList<>(ACTIVE_BURNS.entrySet())) {
            BurnReference reference = entry.getValue();
            if (reference.target == null || reference.target.field_70128_L
                    || !reference.target.getPersistentData().func_150297_b(
                    BURN_DATA_KEY, TAG_COMPOUND)) {
                ACTIVE_BURNS.remove(entry.getKey());
            }
        }
    }

    private static LivingEntity resolveLiving(ServerWorld world, UUID id) {
        Entity entity = world == null || id == null ? null : world.func_217461_a(id);
        return entity instanceof LivingEntity ? (LivingEntity) entity : null;
    }

    private static boolean isNearPatch(ServerPlayerEntity viewer, CastState state) {
        Vector3d viewerPosition = viewer.func_213303_ch();
        for (SurfacePatch patch : state.patches.values()) {
            if (viewerPosition.func_72436_e(patch.center) <= TRACKING_VISUAL_RANGE_SQ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a positive id not in CASTS. When the counter overflows it wraps to 1; e.g. from
     * Integer.MAX_VALUE the candidate is MAX_VALUE and the counter resets to 1 instead of going
     * negative.
     */
    private static int allocateCastId() {
        int candidate = nextCastId++;
        if (nextCastId <= 0) {
            nextCastId = 1;
        }
        while (candidate <= 0 || CASTS.containsKey(candidate)) {
            candidate = nextCastId++;
            if (nextCastId <= 0) {
                nextCastId = 1;
            }
        }
        return candidate;
    }

    /**
     * Everything one cast needs, for both the channel and its patches. The owner entity and world
     * are fixed at creation, and the maps above point to one shared instance.
     */
    private static final class CastState {
        private final int castId;
        private final ServerWorld world;
        private final LivingEntity owner;
        private final UUID ownerId;
        private final int ownerEntityId;
        private final boolean playerOwned;
        private final int slot;
        /**
         * The locked target for NPC casts; null for players, who aim by their look direction.
         */
        private final UUID npcTargetId;
        @Nullable
        private final UUID privateViewerId;
        @Nullable
        private final UUID privateAttemptId;
        private final long startTick;
        /**
         * Targets already ignited by this cast, whether by the beam or by a patch.
         */
        private final Set<UUID> affectedTargets = new HashSet<>();
        /**
         * Insertion order sets the order of patches in snapshots.
         */
        private final LinkedHashMap<PatchKey, SurfacePatch> patches = new LinkedHashMap<>();
        /**
         * Owner positions, focus points and patch centers, passed with the public clear so clients
         * near any of them get it.
         */
        private final Set<Vector3d> cleanupAnchors = new HashSet<>();
        /**
         * Patch centers only, passed with public patch snapshots.
         */
        private final Set<Vector3d> patchAnchors = new HashSet<>();
        private boolean channelActive = true;
        private int nextPatchId = 1;
        private long lastChannelTick = Long.MIN_VALUE;
        private long lastFocusSyncTick = Long.MIN_VALUE;
        private long lastPatchSnapshotTick = Long.MIN_VALUE;
        private Vector3d focus;

        private CastState(int castId, LivingEntity owner, boolean playerOwned, int slot,
                          UUID npcTargetId, long startTick, @Nullable UUID privateViewerId,
                          @Nullable UUID privateAttemptId) {
            // A private cast needs both a viewer and an attempt id; exactly one of them throws.
            if ((privateViewerId == null) != (privateAttemptId == null)) {
                throw new IllegalArgumentException("Private Amaterasu state requires both viewer "
                        + "and attempt ids.");
            }
            this.castId = castId;
            // The owner must be on a server world, since the cast keeps that world for its whole
            // life.
            this.world = (ServerWorld) owner.field_70170_p;
            this.owner = owner;
            this.ownerId = owner.func_110124_au();
            this.ownerEntityId = owner.func_145782_y();
            this.playerOwned = playerOwned;
            this.slot = slot;
            this.npcTargetId = npcTargetId;
            this.privateViewerId = privateViewerId;
            this.privateAttemptId = privateAttemptId;
            this.startTick = startTick;
            this.cleanupAnchors.add(owner.func_213303_ch());
        }

        private static CastState player(int castId, ServerPlayerEntity player, int slot,
                                        long startTick) {
            return new CastState(castId, player, true, slot, null, startTick, null, null);
        }

        private static CastState npc(int castId, LivingEntity npc, LivingEntity target,
                                     long startTick, @Nullable UUID privateViewerId,
                                     @Nullable UUID privateAttemptId) {
            return new CastState(castId, npc, false, 0, target.func_110124_au(), startTick,
                    privateViewerId, privateAttemptId);
        }
    }

    /**
     * Result of one trace: a non-null target means an entity was hit at focus; otherwise focus is
     * the clipped ray end and blockHit is set only when a block stopped the ray.
     */
    private static final class GazeHit {
        private final LivingEntity target;
        private final Vector3d focus;
        private final BlockRayTraceResult blockHit;

        private GazeHit(LivingEntity target, Vector3d focus, BlockRayTraceResult blockHit) {
            this.target = target;
            this.focus = focus;
            this.blockHit = blockHit;
        }
    }

    /**
     * Identifies a patch by block and face, so each face of a block can hold its own patch.
     */
    private static final class PatchKey {
        private final BlockPos pos;
        private final Direction face;

        private PatchKey(BlockPos pos, Direction face) {
            // Stored as an immutable copy so a mutable position passed in cannot later change the
            // key's hash.
            this.pos = pos.func_185334_h();
            this.face = face;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PatchKey)) {
                return false;
            }
            PatchKey key = (PatchKey) other;
            return this.pos.equals(key.pos) && this.face == key.face;
        }

        @Override
        public int hashCode() {
            return 31 * this.pos.hashCode() + this.face.hashCode();
        }
    }

    /**
     * One burning face: its id for clients, its position and face, the tick it expires and a
     * visual seed.
     */
    private static final class SurfacePatch {
        private final int id;
        private final PatchKey key;
        private final Vector3d center;
        private final long expiresAt;
        private final long seed;

        private SurfacePatch(int id, PatchKey key, Vector3d center, long expiresAt, long seed) {
            this.id = id;
            this.key = key;
            this.center = center;
            this.expiresAt = expiresAt;
            this.seed = seed;
        }

        private ItachiAmaterasuVisualNetwork.SurfacePatchVisual toVisual(long now) {
            // Remaining lifetime is clamped to 1..200 ticks; e.g. expiry 1200 at tick 1150 gives
            // 50, and any tick at or past 1200 gives 1.
            long remaining = Math.max(1L, Math.min((long) BURN_DURATION_TICKS,
                    this.expiresAt - now));
            return new ItachiAmaterasuVisualNetwork.SurfacePatchVisual(this.id, this.center,
                    this.key.face, (int) remaining, this.seed);
        }
    }

    /**
     * Parsed, validated copy of a burn record as readBurn returns it; tickBurn writes changes back
     * to the NBT, not to this object.
     */
    private static final class BurnState {
        private final UUID ownerId;
        private final int castId;
        private final long expiresAt;
        private final long nextPulseAt;
        private final int remainingPulses;
        @Nullable
        private final UUID privateViewerId;
        @Nullable
        private final UUID privateAttemptId;

        private BurnState(UUID ownerId, int castId, long expiresAt, long nextPulseAt,
                          int remainingPulses, @Nullable UUID privateViewerId,
                          @Nullable UUID privateAttemptId) {
            this.ownerId = ownerId;
            this.castId = castId;
            this.expiresAt = expiresAt;
            this.nextPulseAt = nextPulseAt;
            this.remainingPulses = remainingPulses;
            this.privateViewerId = privateViewerId;
            this.privateAttemptId = privateAttemptId;
        }
    }

    /**
     * Index entry linking a burning target to its world and owner UUID, used to clear burns in
     * bulk.
     */
    private static final class BurnReference {
        private final ServerWorld world;
        private final LivingEntity target;
        private final UUID ownerId;

        private BurnReference(ServerWorld world, LivingEntity target, UUID ownerId) {
            this.world = world;
            this.target = target;
            this.ownerId = ownerId;
        }
    }
}
