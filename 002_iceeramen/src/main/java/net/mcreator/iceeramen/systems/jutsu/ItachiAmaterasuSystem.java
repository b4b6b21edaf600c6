/*
 * Runs a channelled gaze technique for players and NPCs on the server. Each channel tick traces a
 * ray from the caster's eyes. It either ignites the nearest valid living target or places a patch
 * on the block face it hits. An ignition deals instant damage and writes a burn record into the
 * target's persistent NBT, which onLivingUpdate turns into timed pulses. Patches outlive the
 * channel, spread along their surface and ignite valid targets that touch them. Static maps of
 * open channels, casts and burning targets are shared by all worlds; the Forge handlers tick them
 * and tear them down on death, logout, dimension change, world unload and server stop.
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
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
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
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.shapes.IBooleanFunction;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.shapes.VoxelShapes;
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

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ItachiAmaterasuSystem {
   /**
    * Requirement id checked against the combat slot and copy authority and used to tag the burn
    * status. Many calls below spell the same id out as a literal.
    */
   public static final String REQUIREMENT_ID = "itachi_amatersu_fireball";
   public static final String BURN_STATUS_ID = "itachi_amaterasu_burn";
   public static final int MAX_CHANNEL_TICKS = 100;
   public static final double RANGE = 32.0D;
   public static final int COOLDOWN_TICKS = 200;
   public static final float INSTANT_DAMAGE = 10.0F;
   /**
    * A fresh burn lasts 200 ticks and fires BURN_PULSES pulses BURN_PULSE_INTERVAL_TICKS apart,
    * the first 20 ticks after ignition and the last exactly at expiry. That is 10 pulses of 4.0
    * damage, 40 in all, on top of the 10.0 instant hit.
    */
   public static final int BURN_DURATION_TICKS = 200;
   public static final int BURN_PULSE_INTERVAL_TICKS = 20;
   public static final int BURN_PULSES = 10;
   public static final float BURN_DAMAGE_PER_PULSE = 4.0F;
   /**
    * Patches last 400 ticks, and a root patch may add PATCH_SPREAD_BLOCKS children that share its
    * expiry.
    */
   public static final int PATCH_LIFETIME_TICKS = 400;
   public static final int PATCH_SPREAD_BLOCKS = 2;
   /**
    * Each cast may create at most 64 root patches from its gaze, and its patch map holds at most
    * 192 entries, which is exactly 64 roots with two spread children each.
    */
   public static final int MAX_GAZE_PATCHES = 64;

   public static final int MAX_PATCHES = 192;

   private static final String SELECTED_MOVE = "Amaterasu";
   /**
    * Name of the compound in the target's persistent data that holds the whole burn record; the
    * keys below are its fields.
    */
   private static final String BURN_DATA_KEY = "iceeramen_itachi_amaterasu_burn";
   private static final String BURN_VERSION_KEY = "version";
   private static final String BURN_OWNER_KEY = "owner";
   private static final String BURN_CAST_KEY = "cast_id";
   private static final String BURN_EXPIRES_KEY = "expires";
   private static final String BURN_NEXT_PULSE_KEY = "next_pulse";
   private static final String BURN_REMAINING_KEY = "remaining_pulses";
   private static final String BURN_PRIVATE_VIEWER_KEY = "private_viewer";
   private static final String BURN_PRIVATE_ATTEMPT_KEY = "private_attempt";
   /**
    * readBurn rejects any record whose version field differs from this value.
    */
   private static final int BURN_DATA_VERSION = 1;
   /**
    * NBT type ids for the type-checked contains tests: one for a compound, one that accepts any
    * numeric tag.
    */
   private static final int TAG_COMPOUND = 10;
   private static final int TAG_ANY_NUMERIC = 99;

   private static final int VISUAL_SYNC_INTERVAL_TICKS = 2;
   private static final int PATCH_SNAPSHOT_INTERVAL_TICKS = 20;
   /**
    * Contact slabs reach this far outward from a patch face (and 0.04 into the block); contact
    * groups bucket patch centres into cells of PATCH_CONTACT_CELL_SIZE blocks.
    */
   private static final double PATCH_CONTACT_DEPTH = 0.18D;
   private static final int PATCH_CONTACT_CELL_SIZE = 8;

   /**
    * 64 blocks squared. A player who starts tracking within this distance of any patch receives
    * the cast's snapshot.
    */
   private static final double TRACKING_VISUAL_RANGE_SQ = 4096.0D;
   /**
    * Channels still being aimed, keyed by owner UUID; both start methods refuse while a key
    * exists, so each owner has at most one open channel.
    */
   private static final Map<UUID, CastState> ACTIVE_CHANNELS = new HashMap<>();
   /**
    * Every live cast by id, including casts whose channel has ended but whose patches still burn.
    * Entries leave only through removeCast or the server-stop reset.
    */
   private static final Map<Integer, CastState> CASTS = new HashMap<>();
   /**
    * In-memory index of burning targets by target UUID, with their owner, used to clear burns by
    * owner. The NBT record on the target decides whether a burn exists, and tickBurn re-adds
    * entries each tick.
    */
   private static final Map<UUID, BurnReference> ACTIVE_BURNS = new HashMap<>();
   /**
    * Next cast id to try; allocateCastId keeps it positive.
    */
   private static int nextCastId = 1;

   private ItachiAmaterasuSystem() {
   }

   /**
    * Opens a player channel only when none is open for that player,
    * hasActiveEquippedItachiMangekyo passes and the player is not silenced. Chakra is spent after
    * those checks, so a refusal costs nothing. On success the cast goes into both maps, the jutsu
    * is locked out, slot animation 1 plays and the first channel tick runs at once.
    */
   public static boolean startPlayer(JutsuCastContext context) {
      JutsuCastContext castContext = JutsuCastContext.require(context, "Itachi Amaterasu start", "itachi_amatersu_fireball");
      net.minecraft.entity.player.ServerPlayerEntity player = castContext.getPlayer();
      if (!ACTIVE_CHANNELS.containsKey(player.func_110124_au()) && hasActiveEquippedItachiMangekyo(player) && !CombatControlStatusSystem.isJutsuSilenced(player)) {
         if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
            return false;
         } else {
            // The size multiplier from SusanooModeSystem is captured once here. CastState clamps
            // it to 1-3, and it later widens every patch's contact box.
            CastState state = CastState.player(allocateCastId(), player, castContext.getSlot(), player.field_70170_p.func_82737_E(), SusanooModeSystem.getActiveJutsuSizeMultiplier(player));
            ACTIVE_CHANNELS.put(player.func_110124_au(), state);
            CASTS.put(state.castId, state);
            JutsuLockoutSystem.activateJutsuLockout(player, "itachi_amatersu_fireball", "Amaterasu");
            IceeMenuNetwork.sendCombatSlotAnimation(player, state.slot, 1);
            // This immediate tick sets lastChannelTick, so the server-tick pass in the same game
            // tick skips the cast instead of tracing a second time.
            tickChannel(state, state.startTick);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Ends the caller's channel only if it belongs to this player entity and the same combat slot.
    * The cooldown is applied, but patches already placed keep burning.
    */
   public static boolean stopPlayer(JutsuCastContext context) {
      JutsuCastContext castContext = JutsuCastContext.require(context, "Itachi Amaterasu stop", "itachi_amatersu_fireball");
      CastState state = ACTIVE_CHANNELS.get(castContext.getPlayer().func_110124_au());
      if (state != null && state.owner == castContext.getPlayer() && state.slot == castContext.getSlot()) {
         finishChannel(state, true, false);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Ends a player's open channel with cooldown whatever its slot, leaving the patches; NPC
    * channels are ignored.
    */
   public static void forceStopPlayer(net.minecraft.entity.player.ServerPlayerEntity player) {
      if (player == null) {
         return;
      }

      CastState state = ACTIVE_CHANNELS.get(player.func_110124_au());
      if (state != null && state.playerOwned) {
         finishChannel(state, true, false);
      }
   }

   /**
    * Cancels every cast the player owns, channels and patches alike, with cooldown. It then clears
    * the player's burns twice: through the index, and by scanning loaded entities, which also
    * catches records not yet re-indexed by tickBurn. Does nothing on the client side.
    */
   public static void cancelForExclusiveJutsu(net.minecraft.entity.player.ServerPlayerEntity player) {
      if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
         return;
      }
      UUID ownerId = player.func_110124_au();

      // Iterates over a copy because finishChannel can remove the cast from CASTS.
      for (CastState state : new ArrayList<CastState>(CASTS.values())) {
         if (state.playerOwned && ownerId.equals(state.ownerId)) {
            finishChannel(state, true, true);
         }
      }
      clearBurnsOwnedBy(ownerId);
      clearLoadedBurnsOwnedBy(player);
   }

    /**
     * Group form. A client world, a null set or a null id throws IllegalArgumentException, and an
     * empty set returns at once. Each matching cast is finished with patches cleared, with
     * cooldown only when player-owned.
     */
    public static void cancelForExclusiveJutsu(ServerWorld world, Set<UUID> ownerIds) {
        if (world == null || world.field_72995_K || ownerIds == null || ownerIds.contains(null)) {
            throw new IllegalArgumentException("Itachi Amaterasu group cancel requires a server world and non-null owner UUIDs.");
        }
        if (ownerIds.isEmpty()) {
            return;
        }
        // Works on a copy of the ids so the caller's set is not read again during the loops.
        final Set<UUID> exactOwnerIds = new HashSet<>(ownerIds);
        for (final CastState cast : new ArrayList<>(CASTS.values())) {
            if (exactOwnerIds.contains(cast.ownerId)) {
                finishChannel(cast, cast.playerOwned, true);
            }
        }
        for (final UUID ownerId : exactOwnerIds) {
            clearBurnsOwnedBy(ownerId);
        }
        // Only entities loaded in the given world are scanned, whereas the index pass above covers
        // all worlds.
        clearLoadedBurnsOwnedBy(world, exactOwnerIds);
    }

   /**
    * Opens an NPC channel locked onto one target. A night actor, as ClanMissionSystem reports it,
    * must have both a private viewer and an attempt id, and its cast then sends visuals only to
    * that viewer. NPC casts spend no chakra and set no lockout or cooldown.
    */
   public static boolean startNpc(net.minecraft.entity.LivingEntity npc, net.minecraft.entity.LivingEntity target) {
      if (isValidPair(npc, target) && !ACTIVE_CHANNELS.containsKey(npc.func_110124_au())) {
         boolean privateNightActor = npc instanceof ShinobiNpcEntity.CustomEntity && ClanMissionSystem.isItachiNightActor((ShinobiNpcEntity.CustomEntity)npc);
         net.minecraft.entity.player.ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightActorPrivateViewer(npc);
         UUID privateAttemptId = ClanMissionSystem.getItachiNightActorAttemptId(npc);
         if (privateNightActor && (privateViewer == null || privateAttemptId == null)) {
            return false;
         } else {
            // The private viewer is stored by UUID and resolved again on each send, so a viewer
            // who leaves the cast's world stops receiving updates.
            CastState state = CastState.npc(allocateCastId(), npc, target, npc.field_70170_p.func_82737_E(), privateViewer == null ? null : privateViewer.func_110124_au(), privateAttemptId);
            ACTIVE_CHANNELS.put(npc.func_110124_au(), state);
            CASTS.put(state.castId, state);
            tickChannel(state, state.startTick);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Removes all of the NPC's casts and patches without cooldown and clears every burn it owns,
    * both indexed and on loaded entities.
    */
   public static void cancelNpc(net.minecraft.entity.LivingEntity npc) {
      if (npc == null) {
         return;
      }

      for (CastState state : new ArrayList<CastState>(CASTS.values())) {
         if (!state.playerOwned && state.ownerId.equals(npc.func_110124_au())) {
            finishChannel(state, false, true);
         }
      }
      clearBurnsOwnedBy(npc.func_110124_au());
      clearLoadedBurnsOwnedBy(npc);
   }

    /**
     * Single-owner form; skipped unless the owner is in a server world.
     */
    private static void clearLoadedBurnsOwnedBy(net.minecraft.entity.LivingEntity owner) {
        if (owner == null || !(owner.field_70170_p instanceof ServerWorld)) {
            return;
        }
        clearLoadedBurnsOwnedBy((ServerWorld)owner.field_70170_p, Collections.singleton(owner.func_110124_au()));
    }

    private static void clearLoadedBurnsOwnedBy(ServerWorld world, Set<UUID> ownerIds) {
        // Scans loaded living entities for stored burns owned by any of the given owners.
        for (final Entity loadedEntity : world.getEntities()
                .filter(candidate -> candidate instanceof net.minecraft.entity.LivingEntity)
                .toArray(Entity[]::new)) {
            final net.minecraft.entity.LivingEntity target = (net.minecraft.entity.LivingEntity)loadedEntity;
            CompoundNBT root = target.getPersistentData();
            if (!root.func_150297_b(BURN_DATA_KEY, TAG_COMPOUND)) {
                continue;
            }
            CompoundNBT burn = root.func_74775_l(BURN_DATA_KEY);
            if (burn.func_186855_b(BURN_OWNER_KEY) && ownerIds.contains(burn.func_186857_a(BURN_OWNER_KEY))) {
                clearBurn(target);
            }
        }
    }

   /**
    * True only on the server and only when readBurn accepts the stored record. A record that fails
    * validation counts as not burning even though it is still in NBT.
    */
   public static boolean isBurning(net.minecraft.entity.LivingEntity target) {
      return target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K ? false : readBurn(target, target.field_70170_p.func_82737_E()) != null;
   }

   /**
    * Runs once per server tick, at the END phase. Channels whose owner is gone or now in another
    * world end with cooldown for players and lose their patches; the rest take one channel step.
    */
   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      if (event.phase != TickEvent.Phase.END) {
         return;
      }

      for (CastState state : new ArrayList<CastState>(ACTIVE_CHANNELS.values())) {
         if (state.owner != null && state.owner.field_70170_p == state.world) {
            tickChannel(state, state.world.func_82737_E());
         } else {
            finishChannel(state, state.playerOwned, true);
         }
      }

      // Patches are ticked for every cast, including ones whose channel already ended. tickPatches
      // also removes casts left with neither a channel nor patches.
      for (CastState state : new ArrayList<CastState>(CASTS.values())) {
         tickPatches(state, state.world.func_82737_E());
      }

      // Drops index entries for targets that were removed or no longer hold a burn compound.
      pruneBurnReferences();
   }

   /**
    * Burns tick from each living entity's own update, so a burn on an entity that is not updating
    * pauses; tickBurn later skips the missed pulses or clears the burn if it expired.
    */
   @SubscribeEvent
   public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
      net.minecraft.entity.LivingEntity target = event.getEntityLiving();
      if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
         return;
      }

      tickBurn(target, target.field_70170_p.func_82737_E());
   }

   /**
    * On death the entity's casts end, with cooldown if player-owned, the burns it caused on others
    * are cleared, and its own burn is removed.
    */
   @SubscribeEvent
   public static void onLivingDeath(LivingDeathEvent event) {
      net.minecraft.entity.LivingEntity living = event.getEntityLiving();
      cancelAllOwnedCasts(living, true);
      clearBurnsOwnedBy(living.func_110124_au());
      clearBurn(living);
   }

   /**
    * Logging out and changing dimension run the same full teardown as death.
    */
   @SubscribeEvent
   public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
      cancelPlayerLifecycle(event.getPlayer());
   }

   @SubscribeEvent
   public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
      cancelPlayerLifecycle(event.getPlayer());
   }

   @SubscribeEvent
   public static void onPlayerClone(PlayerEvent.Clone event) {
      // The slot is read before teardown because cancelPlayerLifecycle removes the channel. It
      // stays 0 for an NPC cast or when no channel was open, and then no cooldown is re-applied.
      CastState interrupted = ACTIVE_CHANNELS.get(event.getOriginal().func_110124_au());
      int interruptedSlot = interrupted != null && interrupted.playerOwned ? interrupted.slot : 0;
      cancelPlayerLifecycle(event.getOriginal());
      // Both the old and the new entity are torn down, clearing any burn record either one holds.
      cancelPlayerLifecycle(event.getPlayer());
      if (interruptedSlot > 0 && event.getPlayer() instanceof net.minecraft.entity.player.ServerPlayerEntity) {
         // The cooldown goes on the new player entity.
         JutsuCombatService.finishModernChannel((net.minecraft.entity.player.ServerPlayerEntity)event.getPlayer(), "itachi_amatersu_fireball", interruptedSlot, COOLDOWN_TICKS);
      }
   }

   /**
    * Sends state to a player who starts tracking an entity. The viewer gets the entity's burn
    * visual if the burn is public or private to this viewer. It also gets a snapshot of each cast
    * in its world that is public or private to it, when the tracked entity is the caster or the
    * viewer is within 64 blocks of one of the cast's patches.
    */
   @SubscribeEvent
   public static void onStartTracking(PlayerEvent.StartTracking event) {
      if (!(event.getPlayer() instanceof net.minecraft.entity.player.ServerPlayerEntity)) {
         return;
      }

      net.minecraft.entity.player.ServerPlayerEntity viewer = (net.minecraft.entity.player.ServerPlayerEntity)event.getPlayer();
      if (event.getTarget() instanceof net.minecraft.entity.LivingEntity) {
         net.minecraft.entity.LivingEntity target = (net.minecraft.entity.LivingEntity)event.getTarget();
         BurnState burn = readBurn(target, target.field_70170_p.func_82737_E());
         if (burn != null && (burn.privateViewerId == null || burn.privateViewerId.equals(viewer.func_110124_au()))) {
            IceeMenuNetwork.sendStatusVisualTo(viewer, target, "itachi_amaterasu_burn", true, 0);
         }
      }

      for (CastState state : new ArrayList<CastState>(CASTS.values())) {
         if (state.world == viewer.field_70170_p
            && state.owner != null
            && !state.owner.field_70128_L
            && (state.privateViewerId == null || state.privateViewerId.equals(viewer.func_110124_au()))
            && (event.getTarget() == state.owner || isNearPatch(viewer, state))) {
            // The focus falls back to the owner's eye position when none is set. It is reported
            // active only while the channel is open and aiming at a point.
            ItachiAmaterasuVisualNetwork.sendTrackingSnapshotTo(
               viewer,
               state.owner,
               state.castId,
               state.focus == null ? state.owner.func_174824_e(1.0F) : state.focus,
               state.channelActive && state.focus != null,
               createPatchVisuals(state, state.world.func_82737_E())
            );
         }
      }
   }

   /**
    * When a server world unloads, every cast in it is finished without cooldown and with patches
    * cleared, and every indexed burn in it is removed.
    */
   @SubscribeEvent
   public static void onWorldUnload(WorldEvent.Unload event) {
      if (!(event.getWorld() instanceof ServerWorld)) {
         return;
      }

      ServerWorld world = (ServerWorld)event.getWorld();

      for (CastState state : new ArrayList<CastState>(CASTS.values())) {
         if (state.world == world) {
            finishChannel(state, false, true);
         }
      }

      for (BurnReference reference : new ArrayList<BurnReference>(ACTIVE_BURNS.values())) {
         if (reference.world == world) {
            clearBurn(reference.target);
         }
      }
   }

   /**
    * Casts are removed without client messages. Then all maps and the id counter are reset, so
    * later casts in the same process start from id 1.
    */
   @SubscribeEvent
   public static void onServerStopped(FMLServerStoppedEvent event) {
      for (CastState state : new ArrayList<CastState>(CASTS.values())) {
         removeCast(state, false);
      }

      for (BurnReference reference : new ArrayList<BurnReference>(ACTIVE_BURNS.values())) {
         clearBurn(reference.target);
      }

      ACTIVE_CHANNELS.clear();
      CASTS.clear();
      ACTIVE_BURNS.clear();
      nextCastId = 1;
   }

   /**
    * Copy authority alone satisfies the requirement; otherwise UchihaJutsuCastHelper decides.
    */
   private static boolean hasActiveEquippedItachiMangekyo(net.minecraft.entity.player.ServerPlayerEntity player) {
      if (JutsuCopyAuthority.grants(player, REQUIREMENT_ID)) {
         return true;
      }
      return UchihaJutsuCastHelper.isItachiMangekyoOrEmsActive(player);
   }

   /**
    * Runs at most once per tick per cast. The channel ends after 100 ticks or when validateChannel
    * fails. Otherwise the gaze is traced: a hit target is ignited, while a miss moves the focus
    * point and may place a patch on the block face hit. Focus updates go out every 2 ticks while
    * aiming at a point, plus one inactive update when the gaze moves onto a target.
    */
   private static void tickChannel(CastState state, long now) {
      if (state == null || !state.channelActive || state.lastChannelTick == now) {
         return;
      }

      state.lastChannelTick = now;
      // Example: a channel started at tick 1000 traces for the last time at 1099. At 1100 it
      // finishes, with cooldown for players, and its patches stay.
      if (now - state.startTick >= 100L || !validateChannel(state)) {
         finishChannel(state, state.playerOwned, false);
         return;
      }

      GazeHit hit = traceGaze(state);
      // The owner's position and every focus point are kept as cleanup anchors, which removeCast
      // passes to sendClear.
      state.cleanupAnchors.add(state.owner.func_213303_ch());
      Vector3d previousFocus = state.focus;
      if (hit.target != null) {
         // While a target is hit the focus is null, so the sync below sends no active focus.
         state.focus = null;
         tryIgnite(state, hit.target);
      } else {
         state.focus = hit.focus;
         state.cleanupAnchors.add(state.focus);
         if (hit.blockHit != null && hit.blockHit.func_216346_c() == RayTraceResult.Type.BLOCK) {
            addPatch(state, hit.blockHit, now);
         }
      }

      if (state.focus == null && previousFocus != null) {
         sendFocus(state, previousFocus, false);
         state.lastFocusSyncTick = now;
      } else if (state.focus != null && (state.lastFocusSyncTick == Long.MIN_VALUE || now - state.lastFocusSyncTick >= 2L)) {
         sendFocus(state, state.focus, true);
         state.lastFocusSyncTick = now;
      }
   }

   /**
    * The owner must still be alive in the cast's world and not silenced. An NPC also needs its
    * locked target in the world, still a valid pair and within 32 blocks (1024 squared). A player
    * needs the jutsu in the channelled slot or granted by copy, the eye requirement, and raw
    * chakra that is finite and non-negative.
    */
   private static boolean validateChannel(CastState state) {
      net.minecraft.entity.LivingEntity owner = state.owner;
      if (owner == null || owner.field_70170_p != state.world || owner.field_70128_L || !owner.func_70089_S() || CombatControlStatusSystem.isJutsuSilenced(owner)) {
         return false;
      }

      if (!state.playerOwned) {
         Entity target = state.npcTargetId == null ? null : state.world.func_217461_a(state.npcTargetId);
         return target instanceof net.minecraft.entity.LivingEntity && isValidPair(owner, (net.minecraft.entity.LivingEntity)target) && owner.func_70068_e(target) <= 1024.0D;
      }

      net.minecraft.entity.player.ServerPlayerEntity player = (net.minecraft.entity.player.ServerPlayerEntity)owner;
      double currentChakra = JutsuCombatService.getRawChakra(player, "itachi_amatersu_fireball");
      return ("itachi_amatersu_fireball".equals(ShinobiBuildSystem.getCombatSlot(player, state.slot)) || JutsuCopyAuthority.grants(player, "itachi_amatersu_fireball"))
         && hasActiveEquippedItachiMangekyo(player)
         && Double.isFinite(currentChakra)
         && currentChakra >= 0.0D;
   }

   /**
    * An NPC aims at the centre of its locked target's box, a player along its look vector. The ray
    * runs RANGE times the SusanooModeSystem range multiplier and stops at the first collider
    * block, ignoring fluids. Valid living candidates in a box around the ray, padded by one block,
    * are tested with MultipartCombatTargets.rayHit, and the nearest intersection wins. With no
    * hit, the result carries the ray end and the block hit, if any.
    */
   private static GazeHit traceGaze(CastState state) {
      net.minecraft.entity.LivingEntity caster = state.owner;
      Vector3d origin = caster.func_174824_e(1.0F);
      UUID lockedTarget = state.npcTargetId;
      Vector3d direction;
      if (lockedTarget != null) {
         Entity target = state.world.func_217461_a(lockedTarget);
         if (!(target instanceof net.minecraft.entity.LivingEntity)) {
            // A locked target that is missing or not living yields no target and no block, with
            // the eye position as focus.
            return new GazeHit((net.minecraft.entity.LivingEntity)null, origin, (BlockRayTraceResult)null);
         }

         direction = ((net.minecraft.entity.LivingEntity)target).func_174813_aQ().func_189972_c().func_178788_d(origin);
      } else {
         direction = caster.func_70676_i(1.0F);
      }
      // safeNormalize receives +Z as its fallback direction.
      direction = ChidoriTechniqueSupport.safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
      double range = RANGE * SusanooModeSystem.getPerfectAmaterasuRangeMultiplier(caster);
      Vector3d rayEnd = origin.func_178787_e(direction.func_186678_a(range));
      BlockRayTraceResult blockHit = state.world
         .func_217299_a(new RayTraceContext(origin, rayEnd, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, caster));
      Vector3d clippedEnd = blockHit.func_216346_c() == RayTraceResult.Type.BLOCK ? blockHit.func_216347_e() : rayEnd;
      AxisAlignedBB search = new AxisAlignedBB(origin, clippedEnd).func_186662_g(1.0D);
      List<net.minecraft.entity.LivingEntity> candidates = MultipartCombatTargets.livingEntities(state.world, search,
              candidateTarget -> isValidPair(caster, candidateTarget)
                      && (lockedTarget == null || lockedTarget.equals(candidateTarget.func_110124_au())));
      net.minecraft.entity.LivingEntity nearest = null;
      Vector3d nearestHit = null;
      // Distances are squared. Starting one above the clipped ray's squared length admits any hit
      // up to the ray end.
      double nearestDistance = origin.func_72436_e(clippedEnd) + 1.0D;

      for (net.minecraft.entity.LivingEntity candidate : candidates) {
         Optional<Vector3d> intersection = Optional.ofNullable(MultipartCombatTargets.rayHit(candidate, origin, clippedEnd));
         if (!intersection.isPresent()) {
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
         return new GazeHit(nearest, nearestHit, (BlockRayTraceResult)null);
      } else {
         return new GazeHit((net.minecraft.entity.LivingEntity)null, clippedEnd, blockHit.func_216346_c() == RayTraceResult.Type.BLOCK ? blockHit : null);
      }
   }

   /**
    * Requires a server-side owner, ChidoriTechniqueSupport's target rule and a target that
    * CrowGenjutsuDefenseSystem does not protect. It is checked at start, on every channel tick, in
    * candidate filters and on every ignition.
    */
   private static boolean isValidPair(net.minecraft.entity.LivingEntity owner, net.minecraft.entity.LivingEntity target) {
      return owner != null && owner.field_70170_p instanceof ServerWorld && ChidoriTechniqueSupport.isValidTarget(owner, target) && !CrowGenjutsuDefenseSystem.isJutsuDamageProtected(target);
   }

   /**
    * Each target is ignited at most once per cast while it stays in affectedTargets. The instant
    * damage must land first. The target is then marked even if no burn follows, and a target
    * killed by the hit returns true without a burn.
    */
   private static boolean tryIgnite(CastState cast, net.minecraft.entity.LivingEntity target) {
      UUID targetId = target.func_110124_au();
      if (cast.affectedTargets.contains(targetId) || !isValidPair(cast.owner, target)) {
         return false;
      } else if (!attack(cast.owner, target, INSTANT_DAMAGE)) {
          return false;
      } else {
          cast.affectedTargets.add(targetId);
          if (!target.func_70089_S()) {
              return true;
          }
          return installOwnedBurn(cast.owner, target, cast.castId, cast.privateViewerId, cast.privateAttemptId);
      }
   }

    /**
     * Entry point for callers outside a channel. castId must be positive, and the burn is never
     * private.
     */
    public static boolean applyOwnedBurn(net.minecraft.entity.LivingEntity owner, net.minecraft.entity.LivingEntity target, int castId) {
        if (owner == null || target == null || castId <= 0 || !isValidPair(owner, target)) {
            return false;
        }
        return installOwnedBurn(owner, target, castId, null, null);
    }

    /**
     * Writes or keeps a burn record on the target. An area burn never replaces an existing burn
     * that has no area tag. A burn from the same owner is kept with its timer unchanged, and any
     * other existing burn is replaced by a fresh full-length one. Returns false when owner and
     * target differ in world, the target is dead, area suppression applies or
     * PretaChakraAbsorptionSystem protects the target.
     */
    private static boolean installOwnedBurn(final net.minecraft.entity.LivingEntity owner, final net.minecraft.entity.LivingEntity target,
            final int castId, @Nullable final UUID privateViewerId, @Nullable final UUID privateAttemptId) {
        if (owner == null
                || target == null
                || castId <= 0
                || !(owner.field_70170_p instanceof ServerWorld)
                || owner.field_70170_p != target.field_70170_p
                || !target.func_70089_S()) {
            return false;
        }
        // Viewer and attempt ids must be both set or both null; a mismatch throws rather than
        // returning false.
        if ((privateViewerId == null) != (privateAttemptId == null)) {
            throw new IllegalArgumentException("Amaterasu private burn routing requires both viewer and attempt ids.");
        }
        if (JutsuEffectContext.isCurrentAreaSuppressed(target)
                || PretaChakraAbsorptionSystem.tryProtectTarget(target, owner,
                JutsuEffectContext.current() == null ? REQUIREMENT_ID : JutsuEffectContext.current().getRequirementId())) {
            return false;
        }
        final JutsuEffectContext.Context phase = JutsuEffectContext.current();
        final boolean areaBurn = phase != null && phase.isArea();
        final long now = owner.field_70170_p.func_82737_E();
        // previous is null when the stored record fails readBurn's checks, so such a record is
        // overwritten below.
        final BurnState previous = readBurn(target, now);
        final CompoundNBT previousData = target.getPersistentData().func_74775_l(BURN_DATA_KEY);
        if (areaBurn && previous != null && !previousData.func_186855_b("AreaEffect")) {
            return true;
        }
        if (previous != null && owner.func_110124_au().equals(previous.ownerId)) {
            // Same owner: the existing burn is kept; a direct hit drops any stored area attribution.
            if (!areaBurn) {
                previousData.func_82580_o("AreaEffect");
                previousData.func_82580_o("AreaRequirement");
            }
            ACTIVE_BURNS.put(target.func_110124_au(), new BurnReference((ServerWorld)owner.field_70170_p, target, owner.func_110124_au()));
            return true;
        }
        CompoundNBT burn = new CompoundNBT();
        burn.func_74768_a(BURN_VERSION_KEY, BURN_DATA_VERSION);
        burn.func_186854_a(BURN_OWNER_KEY, owner.func_110124_au());
        burn.func_74768_a(BURN_CAST_KEY, castId);
        // Example at tick 1000: expires 1200, first pulse 1020, 10 pulses remaining. This meets
        // readBurn's rule 1200 - 1020 = (10 - 1) * 20.
        burn.func_74772_a(BURN_EXPIRES_KEY, now + BURN_DURATION_TICKS);
        burn.func_74772_a(BURN_NEXT_PULSE_KEY, now + BURN_PULSE_INTERVAL_TICKS);
        burn.func_74768_a(BURN_REMAINING_KEY, BURN_PULSES);
        // The area effect id and requirement let areaBurnContext rebuild the area scope for later
        // pulses and suppression checks.
        if (areaBurn) {
            burn.func_186854_a("AreaEffect", phase.getEffectId());
            burn.func_74778_a("AreaRequirement", phase.getRequirementId());
        }
        if (privateViewerId != null) {
            burn.func_186854_a(BURN_PRIVATE_VIEWER_KEY, privateViewerId);
            burn.func_186854_a(BURN_PRIVATE_ATTEMPT_KEY, privateAttemptId);
        }
        target.getPersistentData().func_218657_a(BURN_DATA_KEY, burn);
        // The index entry lets clearBurnsOwnedBy find this target by its owner.
        ACTIVE_BURNS.put(target.func_110124_au(), new BurnReference((ServerWorld)owner.field_70170_p, target, owner.func_110124_au()));
        StatusController.activate(target, BURN_STATUS_ID, BURN_DURATION_TICKS, 0, REQUIREMENT_ID);
        sendBurnVisual(target, privateViewerId, true, 1);
        return true;
    }

   /**
    * Per-entity pulse step. The burn is dropped when protection or area suppression now applies,
    * when the record fails validation, when DeepForestAreaControlSystem suppresses the target,
    * when the owner is gone, dead or in another world, or when village PvP protection blocks the
    * pair. Otherwise the burn is re-indexed, expired if past due, and either waits for the next
    * pulse or skips missed pulses, deals one pulse and stores the advanced counters.
    */
   private static void tickBurn(net.minecraft.entity.LivingEntity target, long now) {
      if (!target.getPersistentData().func_150297_b(BURN_DATA_KEY, TAG_COMPOUND)) {
         return;
      }

      if (clearProtectedJutsuBurn(target) || clearAbsorbedAreaBurn(target)) {
         return;
      }
      BurnState burn = readBurn(target, now);
      if (burn == null) {
         clearBurn(target);
         return;
      }
      Entity ownerEntity = ((ServerWorld)target.field_70170_p).func_217461_a(burn.ownerId);
      if (DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld)target.field_70170_p, target, ownerEntity)) {
         clearBurn(target);
         return;
      }
      if (!(ownerEntity instanceof net.minecraft.entity.LivingEntity) || ownerEntity.field_70128_L || !ownerEntity.func_70089_S() || ownerEntity.field_70170_p != target.field_70170_p) {
         clearBurn(target);
         return;
      }
      if (ShinobiPartyRelations.shouldBlockVillagePvpProtection(ownerEntity, target)) {
         clearBurn(target);
         return;
      }
      // Re-indexing every tick restores ACTIVE_BURNS entries for burns read back from persistent
      // data.
      ACTIVE_BURNS.put(target.func_110124_au(), new BurnReference((ServerWorld)target.field_70170_p, target, burn.ownerId));
      // Strictly greater, because the last pulse falls exactly on expiresAt.
      if (now > burn.expiresAt) {
         clearBurn(target);
         return;
      }
      if (now < burn.nextPulseAt) {
         return;
      }
      if (now > burn.nextPulseAt) {
         // Skip pulses missed while the target was not ticking, keeping at least one to fire now.
         long missed = (now - burn.nextPulseAt + (long)BURN_PULSE_INTERVAL_TICKS - 1L) / (long)BURN_PULSE_INTERVAL_TICKS;
         int skipped = (int)Math.min((long)Math.max(0, burn.remainingPulses - 1), missed);
         if (skipped > 0) {
            int adjustedRemaining = burn.remainingPulses - skipped;
            long adjustedNext = burn.nextPulseAt + (long)skipped * (long)BURN_PULSE_INTERVAL_TICKS;
            CompoundNBT stored = target.getPersistentData().func_74775_l(BURN_DATA_KEY);
            stored.func_74768_a(BURN_REMAINING_KEY, adjustedRemaining);
            stored.func_74772_a(BURN_NEXT_PULSE_KEY, adjustedNext);
            target.getPersistentData().func_218657_a(BURN_DATA_KEY, stored);
            if (now < adjustedNext) {
               return;
            }

            // The rebuilt state still meets readBurn's spacing rule, since expiry minus next pulse
            // shrinks by 20 for each skipped pulse.
            burn = new BurnState(burn.ownerId, burn.castId, burn.expiresAt, adjustedNext, adjustedRemaining, burn.privateViewerId, burn.privateAttemptId);
         }
      }

      // areaBurnContext returns null for a direct burn and the stored area context for an area
      // burn.
      try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enter(areaBurnContext(target))) {
          attack((net.minecraft.entity.LivingEntity)ownerEntity, target, BURN_DAMAGE_PER_PULSE);
      }
      // The pulse counter drops even if the attack was refused. The record is cleared after the
      // last pulse or when the target has died.
      int remaining = burn.remainingPulses - 1;
      if (remaining > 0 && target.func_70089_S()) {
         CompoundNBT stored = target.getPersistentData().func_74775_l(BURN_DATA_KEY);
         stored.func_74768_a(BURN_REMAINING_KEY, remaining);
         stored.func_74772_a(BURN_NEXT_PULSE_KEY, burn.nextPulseAt + (long)BURN_PULSE_INTERVAL_TICKS);
         target.getPersistentData().func_218657_a(BURN_DATA_KEY, stored);
         return;
      }

      clearBurn(target);
   }

   /**
    * Parses and validates the stored record; any missing field, wrong version or broken invariant
    * yields null, which callers treat as no burn. An accepted record has 1 to 10 pulses left and
    * non-negative times. Its expiry is no more than 200 ticks past now, its next pulse is no later
    * than expiry and exactly (remaining - 1) * 20 ticks before it, and its viewer and attempt ids
    * are present together.
    */
   private static BurnState readBurn(net.minecraft.entity.LivingEntity target, long now) {
      CompoundNBT root = target.getPersistentData();
      if (!root.func_150297_b(BURN_DATA_KEY, TAG_COMPOUND)) {
         return null;
      }

      CompoundNBT burn = root.func_74775_l(BURN_DATA_KEY);
      if (!burn.func_150297_b(BURN_VERSION_KEY, TAG_ANY_NUMERIC) || burn.func_74762_e(BURN_VERSION_KEY) != BURN_DATA_VERSION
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
      if (castId > 0 && remaining > 0 && remaining <= BURN_PULSES
         && expiresAt >= 0L
         && expiresAt <= now + BURN_DURATION_TICKS
         && nextPulseAt >= 0L
         && nextPulseAt <= expiresAt
         && expiresAt - nextPulseAt == (long)(remaining - 1) * (long)BURN_PULSE_INTERVAL_TICKS
         && hasPrivateViewer == hasPrivateAttempt) {
         UUID privateViewerId = hasPrivateViewer ? burn.func_186857_a(BURN_PRIVATE_VIEWER_KEY) : null;
         UUID privateAttemptId = hasPrivateAttempt ? burn.func_186857_a(BURN_PRIVATE_ATTEMPT_KEY) : null;
         if (privateViewerId != null && !privateViewerId.equals(target.func_110124_au())) {
            return null;
         } else {
            return new BurnState(burn.func_186857_a(BURN_OWNER_KEY), castId, expiresAt, nextPulseAt, remaining, privateViewerId, privateAttemptId);
         }
      } else {
         return null;
      }
   }

    /**
     * Only burns carrying area data are checked, and requirements that SaiInkFlushSystem exempts
     * are skipped. Inside the rebuilt area scope, a suppressed area clears the burn and returns
     * true.
     */
    public static boolean clearAbsorbedAreaBurn(net.minecraft.entity.LivingEntity target) {
        final JutsuEffectContext.Context context = areaBurnContext(target);
        if (context == null || SaiInkFlushSystem.isExempt(context.getRequirementId())) {
            return false;
        }
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enter(context)) {
            if (!JutsuEffectContext.isCurrentAreaSuppressed(target)) {
                return false;
            }
            clearBurn(target);
            return true;
        }
    }

    /**
     * Returns null unless the record has an area effect id, an owner and a non-empty area
     * requirement. The owner entity is looked up in this world and may be absent; the area is the
     * target's own box and position.
     */
    private static JutsuEffectContext.Context areaBurnContext(net.minecraft.entity.LivingEntity target) {
        if (target == null || !(target.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        // Rebuilds the area context stored with the burn, if the burn came from an area effect.
        final CompoundNBT burn = target.getPersistentData().func_74775_l(BURN_DATA_KEY);
        if (!burn.func_186855_b("AreaEffect")
                || !burn.func_186855_b(BURN_OWNER_KEY)) {
            return null;
        }
        final String requirement = burn.func_74779_i("AreaRequirement");
        if (requirement.isEmpty()) {
            return null;
        }
        final ServerWorld world = (ServerWorld) target.field_70170_p;
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(
                world,
                requirement,
                burn.func_186857_a("AreaEffect"),
                world.func_217461_a(burn.func_186857_a(BURN_OWNER_KEY)),
                target.func_174813_aQ(),
                target.func_213303_ch())) {
            // The context is taken while the scope is open and returned after it closes, for
            // callers to enter again.
            return JutsuEffectContext.current();
        }
    }

    /**
     * Acts only on a server-side target that PretaChakraAbsorptionSystem reports protected and
     * whose record has an owner. Direct burns use REQUIREMENT_ID and area burns their stored
     * requirement; when tryProtectTarget succeeds the burn is cleared.
     */
    public static boolean clearProtectedJutsuBurn(net.minecraft.entity.LivingEntity target) {
        if (target == null
                || !(target.field_70170_p instanceof ServerWorld)
                || !PretaChakraAbsorptionSystem.isProtected(target)) {
            return false;
        }
        CompoundNBT burn = target.getPersistentData().func_74775_l(BURN_DATA_KEY);
        if (!burn.func_186855_b(BURN_OWNER_KEY)) {
            return false;
        }
        String requirement = burn.func_74779_i("AreaRequirement");
        if (requirement.isEmpty()) {
            requirement = REQUIREMENT_ID;
        }
        if (!PretaChakraAbsorptionSystem.tryProtectTarget(target,
                ((ServerWorld)target.field_70170_p).func_217461_a(burn.func_186857_a(BURN_OWNER_KEY)),
                requirement)) {
            return false;
        }
        clearBurn(target);
        return true;
    }

   /**
    * Returns false without damage when the target is protected. Otherwise the hurt-resistance
    * timer is zeroed so each hit can land, and it is restored in finally whether or not the attack
    * throws.
    */
   private static boolean attack(net.minecraft.entity.LivingEntity owner, net.minecraft.entity.LivingEntity target, float amount) {
      if (PretaChakraAbsorptionSystem.tryProtectTarget(target, owner, REQUIREMENT_ID)) {
         return false;
      }
      int previousHurtResistantTime = target.field_70172_ad;
      try {
         target.field_70172_ad = 0;
         return ShinobiDamageFeedbackAttribution.attack(owner, target, ElementalJutsuDamage.itachiAmaterasu(owner), amount);
      } finally {
         target.field_70172_ad = previousHurtResistantTime;
      }
   }

   /**
    * Can be called on a target without a burn: the status and index entry are cleared, but the
    * inactive visual is sent only if a record existed and the target is server-side.
    */
   private static void clearBurn(net.minecraft.entity.LivingEntity target) {
      if (target == null) {
         return;
      }

      boolean hadBurn = target.getPersistentData().func_74764_b(BURN_DATA_KEY);
      // The private viewer is read before the record is removed, so the inactive visual reaches
      // the same audience as the active one.
      CompoundNBT savedBurn = hadBurn ? target.getPersistentData().func_74775_l(BURN_DATA_KEY) : null;
      UUID privateViewerId = savedBurn != null && savedBurn.func_186855_b(BURN_PRIVATE_VIEWER_KEY)
         ? savedBurn.func_186857_a(BURN_PRIVATE_VIEWER_KEY)
         : null;
      target.getPersistentData().func_82580_o(BURN_DATA_KEY);
      ACTIVE_BURNS.remove(target.func_110124_au());
      StatusController.clear(target, BURN_STATUS_ID);
      if (hadBurn && target.field_70170_p != null && !target.field_70170_p.field_72995_K) {
         sendBurnVisual(target, privateViewerId, false, 0);
      }
   }

   /**
    * Places a root patch from a gaze block hit. Duplicates, unsupported faces and casts that
    * already made 64 gaze patches are ignored, and the count rises only when the patch is actually
    * added.
    */
   private static void addPatch(CastState state, BlockRayTraceResult hit, long now) {
      PatchKey key = new PatchKey(hit.func_216350_a(), hit.func_216354_b());
      if (state.patches.containsKey(key) || state.gazePatchesCreated >= MAX_GAZE_PATCHES || !hasExposedPatchSupport(state.world, key)) {
         return;
      }

      SurfacePatch patch = addPatch(state, key, now, now + PATCH_LIFETIME_TICKS, true);
      if (patch != null) {
         state.gazePatchesCreated++;
      }
   }

   /**
    * Shared by gaze and spread patches. It refuses duplicates, a full map of 192, an expiry not
    * after now, or a face without exposed support. Otherwise it registers the patch, refreshes the
    * area effect and sends the patch to everyone or to the private viewer.
    */
   private static SurfacePatch addPatch(CastState state, PatchKey key, long now, long expiresAt, boolean spreadRoot) {
      if (state.patches.containsKey(key) || state.patches.size() >= MAX_PATCHES || expiresAt <= now || !hasExposedPatchSupport(state.world, key)) {
         return null;
      }

      int patchId = state.nextPatchId++;
      // Offsets the position half a block along the face normal to get the patch centre.
      Vector3d center = Vector3d.func_237489_a_(key.pos).func_178787_e(Vector3d.func_237491_b_(key.face.func_176730_m()).func_186678_a(0.5D));
      SurfacePatch patch = new SurfacePatch(
         patchId,
         key,
         center,
         now,
         expiresAt,
         state.world.field_73012_v.nextLong() ^ (long)state.castId * 341873128712L ^ (long)patchId * 132897987541L,
            spreadRoot,
            state.sizeMultiplier
      );
      state.patches.put(key, patch);
      // When the area-effect update returns false, this stops with no visuals or anchors sent for
      // the patch.
      if (!DeepForestAreaControlSystem.updateActiveAreaEffect(state)) {
         return null;
      }
      state.cleanupAnchors.add(center);
      state.patchAnchors.add(center);
      net.minecraft.entity.player.ServerPlayerEntity privateViewer = resolvePrivateViewer(state.world, state.privateViewerId);
      if (state.privateViewerId == null) {
         ItachiAmaterasuVisualNetwork.sendPatch(state.owner, state.castId, patch.toVisual(now));
      } else if (privateViewer != null) {
         ItachiAmaterasuVisualNetwork.sendPatchTo(privateViewer, state.owner, state.castId, patch.toVisual(now));
      }
      return patch;
   }

   /**
    * Expires patches that aged out or lost their support, lets the rest spread and ignite
    * contacts, and sends a full snapshot on any removal or every 20 ticks. A cast is removed when
    * it has no patches and no open channel, or when its owner cannot be found alive in the cast's
    * world.
    */
   private static void tickPatches(CastState state, long now) {
      // An empty cast whose channel ended is removed here; an open channel without patches is left
      // alone.
      if (state == null || state.patches.isEmpty()) {
         if (state != null && !state.channelActive) {
            removeCast(state, true);
         }
         return;
      }

      if (!DeepForestAreaControlSystem.updateActiveAreaEffect(state)) return;
      net.minecraft.entity.LivingEntity owner = resolveLiving(state.world, state.ownerId);
      if (owner == null || !owner.func_70089_S()) {
         removeCast(state, true);
         return;
      }

      boolean changed = false;
      List<SurfacePatch> contactPatches = new ArrayList<>();
      // Loops over a copy because spreadPatch adds to the map. Patches added during this tick are
      // not spread or checked for contact until the next tick.
      for (SurfacePatch patch : new ArrayList<SurfacePatch>(state.patches.values())) {
         if (now >= patch.expiresAt || !hasExposedPatchSupport(state.world, patch.key)) {
            state.patches.remove(patch.key);
            changed = true;
         } else {
            spreadPatch(state, patch, now);
            contactPatches.add(patch);
         }
      }

      tickPatchContacts(state, owner, contactPatches, now);

      if (changed || state.lastPatchSnapshotTick == Long.MIN_VALUE || now - state.lastPatchSnapshotTick >= PATCH_SNAPSHOT_INTERVAL_TICKS) {
          final net.minecraft.entity.player.ServerPlayerEntity privateViewer = resolvePrivateViewer(state.world, state.privateViewerId);
          if (state.privateViewerId == null) {
              ItachiAmaterasuVisualNetwork.sendPatchSnapshot(state.world, state.ownerEntityId, state.castId, createPatchVisuals(state, now), state.patchAnchors);
          } else if (privateViewer != null) {
              ItachiAmaterasuVisualNetwork.sendPatchSnapshotTo(privateViewer, state.owner, state.castId, createPatchVisuals(state, now));
          }
         state.lastPatchSnapshotTick = now;
      }

      if (state.patches.isEmpty() && !state.channelActive) {
         removeCast(state, true);
      }
   }

    /**
     * Runs inside an area scope covering all patches, and if the area absorbs the effect the cast
     * is cancelled through cancelByDeepForest. Otherwise each cell's candidates are tested against
     * that cell's contact slabs, and a target touching several patches or cells is handled once.
     */
    private static void tickPatchContacts(CastState state, net.minecraft.entity.LivingEntity owner, java.util.Collection<SurfacePatch> patches, long now) {
        if (patches == null || patches.isEmpty()) {
            return;
        }
        try (final JutsuEffectContext.Scope areaScope = JutsuEffectContext.enterArea(
                state.world, REQUIREMENT_ID, state.effectId, owner,
                state.getBounds(), state.getBounds().func_189972_c(), state.getInkFlushIntersection())) {
            if (JutsuEffectContext.current().tryAbsorb()) { state.cancelByDeepForest(); return; }
            // Patches are bucketed into eight-block cells; each bucket searches only its own bounds.
            Map<PatchContactCell, PatchContactGroup> groups = new LinkedHashMap<>();
            for (SurfacePatch patch : patches) {
                PatchContactCell cell = PatchContactCell.at(patch.center);
                // Example: a centre at x = -0.5 falls in cell -1 and one at x = 15.5 in cell 1,
                // since each coordinate is divided by 8 and floored.
                groups.computeIfAbsent(cell, ignored -> new PatchContactGroup()).add(patch);
            }

            // Each target gets at most one ignition attempt per tick, however many patches it touches.
            Set<UUID> contactedTargets = new HashSet<>();
            for (PatchContactGroup group : groups.values()) {
                List<net.minecraft.entity.LivingEntity> candidates = MultipartCombatTargets.livingEntities(state.world, group.bounds,
                        candidate -> candidate != null && !contactedTargets.contains(candidate.func_110124_au())
                            && isValidPair(owner, candidate));
                for (net.minecraft.entity.LivingEntity target : candidates) {
                    // contactedTargets.add runs only after contact is found, so a target near but
                    // not touching one cell's patches can still be tested by another cell.
                    if (MultipartCombatTargets.anyBounds(target, bounds -> intersectsPatch(bounds, group.patches))
                            && contactedTargets.add(target.func_110124_au())) {
                        tryIgniteFromPatch(state, target, now);
                    }
                }
            }
        }
    }

    /**
     * A patch re-ignites a target this cast already burned only once that burn has ended. Removing
     * the target from affectedTargets lets tryIgnite accept it, which also repeats the instant
     * damage.
     */
    private static void tryIgniteFromPatch(CastState state, net.minecraft.entity.LivingEntity target, long now) {
        UUID targetId = target.func_110124_au();
        boolean alreadyAffected = state.affectedTargets.contains(targetId);
        boolean activeBurn = alreadyAffected && readBurn(target, now) != null;
        if (!shouldAttemptPatchIgnition(alreadyAffected, activeBurn)) {
            return;
        }
        if (alreadyAffected) {
            // The earlier burn has ended, so the target may be ignited again.
            state.affectedTargets.remove(targetId);
        }
        tryIgnite(state, target);
    }

    /**
     * Returns false only for a target already affected whose burn is still live.
     */
    static boolean shouldAttemptPatchIgnition(boolean alreadyAffected, boolean activeBurn) {
        return !alreadyAffected || !activeBurn;
    }

   /**
    * Tests the target box against each patch's contact slab, including any growth from the size
    * multiplier.
    */
   private static boolean intersectsPatch(AxisAlignedBB targetBounds, Collection<SurfacePatch> patches) {
       if (targetBounds == null || patches == null) {
           return false;
       }
       for (SurfacePatch patch : patches) {
           if (targetBounds.func_72326_a(patch.contactBounds)) {
               return true;
           }
       }
       return false;
    }

   /**
    * Only root patches spread, one child per stage. The loop can add several children in the same
    * tick when stages are overdue. It stops at the first stage that is not due, has no free
    * supported neighbour, or cannot be added.
    */
   private static void spreadPatch(CastState state, SurfacePatch patch, long now) {
      if (!patch.spreadRoot || patch.spreadBlocksCreated >= PATCH_SPREAD_BLOCKS) {
         return;
      }

      while (patch.spreadBlocksCreated < PATCH_SPREAD_BLOCKS) {
         int nextStage = patch.spreadBlocksCreated + 1;
         if (!isSpreadStageDue(patch.spreadBlocksCreated, now - patch.createdAt)) {
            return;
         }
         PatchKey spreadKey = findSpreadKey(state, patch, nextStage);
         if (spreadKey == null) {
            return;
         }
         SurfacePatch spread = addPatch(state, spreadKey, now, spreadChildExpiration(patch.expiresAt), false);
         if (spread == null) {
            return;
         }
         patch.spreadFrontier = spread.key;
         patch.spreadBlocksCreated++;
      }
   }

   /**
    * Grows the chain from the newest child, or from the root before any child exists, trying the
    * four directions in the plane of the face. The start direction comes from the patch seed and
    * stage, so a chain is repeatable for a given seed. The first free neighbour with exposed
    * support is taken, on the root's face.
    */
   private static PatchKey findSpreadKey(CastState state, SurfacePatch patch, int spreadStage) {
      PatchKey origin = patch.key;
      if (patch.spreadFrontier != null) {
         SurfacePatch frontier = state.patches.get(patch.spreadFrontier);
         // A gap orphans the chain. It may not restart from the root after an older frontier expires.
         boolean supported = frontier != null && hasExposedPatchSupport(state.world, frontier.key);
         if (!isSpreadFrontierUsable(true, frontier != null, supported)) {
            return null;
         }
         origin = frontier.key;
      }

      Direction[] directions = tangentDirections(patch.key.face);
      // Folds the 64-bit seed into an int and adds 31 per stage; floorMod keeps the start index in
      // 0-3 even for negative values.
      int seedOffset = (int)(patch.seed ^ patch.seed >>> 32) + spreadStage * 31;
      int start = Math.floorMod(seedOffset, directions.length);
      for (int offset = 0; offset < directions.length; offset++) {
         Direction direction = directions[(start + offset) % directions.length];
         PatchKey candidate = new PatchKey(origin.pos.func_177972_a(direction), patch.key.face);
         if (!state.patches.containsKey(candidate) && hasExposedPatchSupport(state.world, candidate)) {
            return candidate;
         }
      }
      return null;
   }

   /**
    * With recorded false the frontier is ignored; with it true the frontier must still exist and
    * be supported.
    */
   static boolean isSpreadFrontierUsable(boolean recorded, boolean present, boolean supported) {
      return !recorded || present && supported;
   }

   /**
    * Returns the four directions perpendicular to the face's axis, in a fixed cycle that
    * findSpreadKey walks from a seeded start.
    */
   static Direction[] tangentDirections(Direction face) {
      switch (face.func_176740_k()) {
         case X:
            return new Direction[]{Direction.UP, Direction.NORTH, Direction.DOWN, Direction.SOUTH};
         case Y:
            return new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
         case Z:
            return new Direction[]{Direction.UP, Direction.EAST, Direction.DOWN, Direction.WEST};
         default:
            throw new IllegalStateException("Unknown Amaterasu patch axis " + face.func_176740_k() + '.');
      }
   }

   /**
    * Stage 1 is due at 400 * 1 / 3 = 133 ticks of root age and stage 2 at 266; any other stage
    * throws.
    */
   static long spreadDelayTicksForStage(int spreadStage) {
      if (spreadStage < 1 || spreadStage > PATCH_SPREAD_BLOCKS) {
         throw new IllegalArgumentException("Amaterasu patch spread stage must be 1-" + PATCH_SPREAD_BLOCKS + ": " + spreadStage);
      }
      // Stage one is due after a third of the patch lifetime, stage two after two thirds.
      return (long)PATCH_LIFETIME_TICKS * (long)spreadStage / 3L;
   }

   /**
    * Example: with one child made and a root aged 200 ticks, stage 2 needs 266, so the result is
    * false. With two children made it is always false.
    */
   static boolean isSpreadStageDue(int spreadBlocksCreated, long rootAgeTicks) {
      if (spreadBlocksCreated < 0 || spreadBlocksCreated > PATCH_SPREAD_BLOCKS) {
         throw new IllegalArgumentException(
            "Amaterasu spread progress must be 0-" + PATCH_SPREAD_BLOCKS + ": " + spreadBlocksCreated
         );
      }
      return spreadBlocksCreated < PATCH_SPREAD_BLOCKS && rootAgeTicks >= spreadDelayTicksForStage(spreadBlocksCreated + 1);
   }

   static long spreadChildExpiration(long rootExpiresAt) {
      if (rootExpiresAt < 0L) {
         throw new IllegalArgumentException("Amaterasu root expiration cannot be negative: " + rootExpiresAt);
      }
      // Children expire together with their root patch.
      return rootExpiresAt;
   }

   /**
    * Both the supporting block and the block in front of the face must be loaded. The support
    * needs a full collision face on the patch side, and the outside block must have an empty
    * collision shape. A patch whose face gets covered therefore fails this test and is removed in
    * tickPatches.
    */
   private static boolean hasExposedPatchSupport(ServerWorld world, PatchKey key) {
      if (world == null || key == null || !world.func_175667_e(key.pos)) {
         return false;
      }
      BlockState support = world.func_180495_p(key.pos);
      VoxelShape supportShape = support.func_196952_d(world, key.pos);
      // Only a full collision face may support a patch.
      if (!hasFullCollisionFace(supportShape, key.face)) {
         return false;
      }
      BlockPos outside = key.pos.func_177972_a(key.face);
      if (!world.func_175667_e(outside)) {
         return false;
      }
      BlockState outsideState = world.func_180495_p(outside);
      return outsideState.func_196952_d(world, outside).func_197766_b();
   }

   /**
    * An empty shape has no face. Otherwise the shape's slice on that face must be non-empty and
    * must pass the comparison against a full block, so a face covering only part of the block side
    * is refused.
    */
   static boolean hasFullCollisionFace(VoxelShape shape, Direction face) {
      if (shape == null || face == null || shape.func_197766_b()) {
         return false;
      }
      VoxelShape faceShape = VoxelShapes.func_216387_a(shape, face);
      return !faceShape.func_197766_b()
         && !VoxelShapes.func_197879_c(
            faceShape, VoxelShapes.func_197868_b(), IBooleanFunction.field_223236_g_
         );
   }

   /**
    * Builds a thin slab over the patch face, reaching 0.04 into the block and PATCH_CONTACT_DEPTH
    * out of it. Example: an UP patch on the block at y = 64 spans y 64.96 to 65.18 across the full
    * 1 by 1 face.
    */
   private static AxisAlignedBB patchContactBounds(PatchKey key) {
      double x0 = (double)key.pos.func_177958_n();
      double y0 = (double)key.pos.func_177956_o();
      double z0 = (double)key.pos.func_177952_p();
      double x1 = x0 + 1.0D;
      double y1 = y0 + 1.0D;
      double z1 = z0 + 1.0D;

      switch (key.face) {
         case DOWN:
            return new AxisAlignedBB(x0, y0 - PATCH_CONTACT_DEPTH, z0, x1, y0 + 0.04D, z1);
         case UP:
            return new AxisAlignedBB(x0, y1 - 0.04D, z0, x1, y1 + PATCH_CONTACT_DEPTH, z1);
         case NORTH:
            return new AxisAlignedBB(x0, y0, z0 - PATCH_CONTACT_DEPTH, x1, y1, z0 + 0.04D);
         case SOUTH:
            return new AxisAlignedBB(x0, y0, z1 - 0.04D, x1, y1, z1 + PATCH_CONTACT_DEPTH);
         case WEST:
            return new AxisAlignedBB(x0 - PATCH_CONTACT_DEPTH, y0, z0, x0 + 0.04D, y1, z1);
         case EAST:
            return new AxisAlignedBB(x1 - 0.04D, y0, z0, x1 + PATCH_CONTACT_DEPTH, y1, z1);
         default:
            throw new IllegalStateException("Unknown Amaterasu patch face " + key.face + '.');
      }
   }

   /**
    * Builds the visuals for snapshots, skipping patches that have reached their expiry even if
    * tickPatches has not removed them yet.
    */
   private static java.util.Collection<ItachiAmaterasuVisualNetwork.SurfacePatchVisual> createPatchVisuals(CastState state, long now) {
      if (state.patches.isEmpty()) {
         return Collections.emptyList();
      }

      List<ItachiAmaterasuVisualNetwork.SurfacePatchVisual> visuals = new ArrayList<>(state.patches.size());
      for (SurfacePatch patch : state.patches.values()) {
         if (patch.expiresAt > now) {
            visuals.add(patch.toVisual(now));
         }
      }
      return visuals;
   }

   /**
    * Closing a channel removes it from ACTIVE_CHANNELS and hides the focus. For a player it also
    * clears the lockout, plays slot animation 2 and, when asked, starts the cooldown. The cast
    * stays in CASTS while patches remain; if clearPatches empties them, removeCast runs now.
    * Calling this again on a closed channel only repeats the patch step.
    */
   private static void finishChannel(CastState state, boolean applyCooldown, boolean clearPatches) {
      if (state == null) {
         return;
      }

      if (state.channelActive) {
         state.channelActive = false;
         // Removes the entry only when it is this cast.
         if (ACTIVE_CHANNELS.get(state.ownerId) == state) {
            ACTIVE_CHANNELS.remove(state.ownerId);
         }

         // The focus visual is hidden only when the owner is still in the cast's world.
         if (state.focus != null && state.owner != null && state.owner.field_70170_p == state.world) {
            sendFocus(state, state.focus, false);
         }

         if (state.playerOwned && state.owner instanceof net.minecraft.entity.player.ServerPlayerEntity) {
            net.minecraft.entity.player.ServerPlayerEntity player = (net.minecraft.entity.player.ServerPlayerEntity)state.owner;
            JutsuLockoutSystem.clearJutsuLockout(player, "itachi_amatersu_fireball");
            IceeMenuNetwork.sendCombatSlotAnimation(player, state.slot, 2);
            if (applyCooldown) {
               JutsuCombatService.finishModernChannel(player, "itachi_amatersu_fireball", state.slot, COOLDOWN_TICKS);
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
    * Final teardown. It unregisters the area effect and optionally sends a clear to everyone
    * around the cleanup anchors or to the private viewer. It then empties the patches and removes
    * the cast from both maps only where they still point at it.
    */
   private static void removeCast(CastState state, boolean notifyClient) {
      if (state == null) {
         return;
      }
      DeepForestAreaControlSystem.unregisterActiveAreaEffect(state);

      state.channelActive = false;
      if (notifyClient) {
          final net.minecraft.entity.player.ServerPlayerEntity privateViewer = resolvePrivateViewer(state.world, state.privateViewerId);
          if (state.privateViewerId == null) {
              ItachiAmaterasuVisualNetwork.sendClear(state.world, state.ownerEntityId, state.castId, state.cleanupAnchors);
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
    * Public casts broadcast through the owner. Private casts go only to the viewer while that
    * viewer is in the cast's world; otherwise nothing is sent.
    */
   private static void sendFocus(CastState state, Vector3d position, boolean active) {
      if (state == null || state.owner == null || position == null) {
         return;
      }

       final net.minecraft.entity.player.ServerPlayerEntity privateViewer = resolvePrivateViewer(state.world, state.privateViewerId);
       if (state.privateViewerId == null) {
           ItachiAmaterasuVisualNetwork.sendFocus(state.owner, state.castId, position, active);
       } else if (privateViewer != null) {
           ItachiAmaterasuVisualNetwork.sendFocusTo(privateViewer, state.owner, state.castId, position, active);
       }
   }

    /**
     * Amplifier 1 is sent on ignition and 0 on clearing. A private burn reaches only its viewer,
     * and only while that viewer is in the target's world.
     */
    private static void sendBurnVisual(final net.minecraft.entity.LivingEntity target,
            @Nullable final UUID privateViewerId, final boolean active, final int amplifier) {
        if (target == null || !(target.field_70170_p instanceof ServerWorld)) {
            return;
        }
        final net.minecraft.entity.player.ServerPlayerEntity privateViewer = resolvePrivateViewer((ServerWorld)target.field_70170_p, privateViewerId);
        if (privateViewerId == null) {
            IceeMenuNetwork.sendStatusVisual(target, BURN_STATUS_ID, active, amplifier);
        } else if (privateViewer != null) {
            IceeMenuNetwork.sendStatusVisualTo(privateViewer, target, BURN_STATUS_ID, active, amplifier);
        }
    }

    /**
     * Looks the viewer up on the server player list by UUID; a viewer in another world counts as
     * absent.
     */
    @Nullable
    private static net.minecraft.entity.player.ServerPlayerEntity resolvePrivateViewer(final ServerWorld world,
            @Nullable final UUID privateViewerId) {
        if (world == null || privateViewerId == null || world.func_73046_m() == null) {
            return null;
        }
        net.minecraft.entity.player.ServerPlayerEntity viewer = world.func_73046_m()
                .func_184103_al()
                .func_177451_a(privateViewerId);
        return viewer != null && viewer.field_70170_p == world ? viewer : null;
    }

   /**
    * Full teardown for an entity leaving play. Its casts end, with cooldown when player-owned, the
    * burns it caused are cleared, and its own burn is removed.
    */
   private static void cancelPlayerLifecycle(Entity entity) {
      if (entity == null) {
         return;
      }

      cancelAllOwnedCasts(entity, true);
      clearBurnsOwnedBy(entity.func_110124_au());
      if (entity instanceof net.minecraft.entity.LivingEntity) {
         clearBurn((net.minecraft.entity.LivingEntity)entity);
      }
   }

   /**
    * applyCooldown is ignored for NPC casts, and patches are always cleared.
    */
   private static void cancelAllOwnedCasts(Entity owner, boolean applyCooldown) {
      if (owner == null) {
         return;
      }

      UUID ownerId = owner.func_110124_au();
      for (CastState state : new ArrayList<CastState>(CASTS.values())) {
         if (state.ownerId.equals(ownerId)) {
            finishChannel(state, applyCooldown && state.playerOwned, true);
         }
      }
   }

   /**
    * Finds only indexed burns; records on loaded entities missing from the index need
    * clearLoadedBurnsOwnedBy.
    */
   private static void clearBurnsOwnedBy(UUID ownerId) {
      if (ownerId == null) {
         return;
      }

      for (BurnReference reference : new ArrayList<BurnReference>(ACTIVE_BURNS.values())) {
         if (ownerId.equals(reference.ownerId)) {
            clearBurn(reference.target);
         }
      }
   }

   /**
    * A target whose record merely fails validation stays indexed until tickBurn clears it.
    */
   private static void pruneBurnReferences() {
      for (Map.Entry<UUID, BurnReference> entry : new ArrayList<>(ACTIVE_BURNS.entrySet())) {
         BurnReference reference = entry.getValue();
         if (reference.target == null
            || reference.target.field_70128_L
            || !reference.target.getPersistentData().func_150297_b(BURN_DATA_KEY, TAG_COMPOUND)) {
            ACTIVE_BURNS.remove(entry.getKey());
         }
      }
   }

   private static net.minecraft.entity.LivingEntity resolveLiving(ServerWorld world, UUID id) {
      Entity entity = world != null && id != null ? world.func_217461_a(id) : null;
      return entity instanceof net.minecraft.entity.LivingEntity ? (net.minecraft.entity.LivingEntity)entity : null;
   }

   /**
    * Compares the squared distance to each patch centre with 64 blocks squared; a cast without
    * patches never matches.
    */
   private static boolean isNearPatch(net.minecraft.entity.player.ServerPlayerEntity viewer, CastState state) {
      Vector3d viewerPosition = viewer.func_213303_ch();
      for (SurfacePatch patch : state.patches.values()) {
         if (viewerPosition.func_72436_e(patch.center) <= TRACKING_VISUAL_RANGE_SQ) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns a positive id not used by any live cast. After Integer.MAX_VALUE the counter goes
    * back to 1 instead of going negative, and ids still held in CASTS are skipped.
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
     * One cast from start to removal: fixed identity and routing ids, a patch map keyed by block
     * face in insertion order, the targets already ignited, and the anchors used for clear
     * messages. It is also the area effect registered with DeepForestAreaControlSystem, reporting
     * the union of its patch slabs as bounds.
     */
    private static final class CastState implements DeepForestAreaControlSystem.ActiveAreaEffect {
        private final int castId;
        private final UUID effectId;
        private final net.minecraft.world.server.ServerWorld world;
        private final net.minecraft.entity.LivingEntity owner;
        private final UUID ownerId;
        private final int ownerEntityId;
        private final boolean playerOwned;
        private final int slot;
        private final UUID npcTargetId;
        @Nullable
        private final UUID privateViewerId;
        @Nullable
        private final UUID privateAttemptId;
        private final long startTick;
      private final double sizeMultiplier;
      /**
       * Targets this cast has ignited. tryIgnite skips them, and patch contact removes them once
       * their burn ends.
       */
      private final Set<UUID> affectedTargets = new HashSet<>();
      private final LinkedHashMap<PatchKey, SurfacePatch> patches = new LinkedHashMap<>();
      /**
       * cleanupAnchors collects owner positions, focus points and patch centres for sendClear;
       * patchAnchors holds only patch centres, for snapshots.
       */
      private final Set<Vector3d> cleanupAnchors = new HashSet<>();
      private final Set<Vector3d> patchAnchors = new HashSet<>();
      /**
       * True while aiming. finishChannel or removeCast sets it false for good, while the cast may
       * live on through its patches.
       */
      private boolean channelActive = true;
      private int nextPatchId = 1;
      /**
       * Root patches placed by the gaze, capped at MAX_GAZE_PATCHES; spread children are not
       * counted.
       */
      private int gazePatchesCreated;
      /**
       * Long.MIN_VALUE means never run. lastChannelTick allows one channel step per tick, and the
       * other two pace focus and snapshot messages.
       */
      private long lastChannelTick = Long.MIN_VALUE;
      private long lastFocusSyncTick = Long.MIN_VALUE;
      private long lastPatchSnapshotTick = Long.MIN_VALUE;
      private Vector3d focus;

        private CastState(int castId, net.minecraft.entity.LivingEntity owner, boolean playerOwned, int slot, UUID npcTargetId,
                long startTick, @Nullable UUID privateViewerId, @Nullable UUID privateAttemptId, double sizeMultiplier) {
            if ((privateViewerId == null) != (privateAttemptId == null)) {
                throw new IllegalArgumentException("Private Amaterasu state requires both viewer and attempt ids.");
            }
         this.castId = castId;
            // The effect id combines the owner UUID, XORed with a fixed constant, and the cast id,
            // so the same owner and cast id always give the same effect id.
            this.effectId = new UUID(owner.func_110124_au().getMostSignificantBits() ^ 0x495441434849414DL,
                    owner.func_110124_au().getLeastSignificantBits() ^ (long) castId);
         this.world = (net.minecraft.world.server.ServerWorld)owner.field_70170_p;
         this.owner = owner;
         this.ownerId = owner.func_110124_au();
         this.ownerEntityId = owner.func_145782_y();
         this.playerOwned = playerOwned;
         this.slot = slot;
         this.npcTargetId = npcTargetId;
            this.privateViewerId = privateViewerId;
            this.privateAttemptId = privateAttemptId;
         this.startTick = startTick;
            // Example: a multiplier of 4.0 is stored as 3.0, and 0.5 as 1.0.
            this.sizeMultiplier = Math.max(1.0D, Math.min(3.0D, sizeMultiplier));
         this.cleanupAnchors.add(owner.func_213303_ch());
      }

       @Override
       public UUID getEffectId() {
           return effectId;
       }

       @Override
       public ServerWorld getWorld() {
           return world;
       }

       @Override
       public String getRequirementId() {
           return REQUIREMENT_ID;
       }

       @Override
       public UUID getSourceOwnerId() {
           return ownerId;
       }

       /**
        * Union of all patch slabs, or the owner's box while no patches exist.
        */
       @Override
       public AxisAlignedBB getBounds() {
           AxisAlignedBB result = null;
           for (SurfacePatch patch : patches.values()) {
               result = result == null ? patch.contactBounds : result.func_111270_a(patch.contactBounds);
           }
           return result == null ? owner.func_174813_aQ() : result;
       }

       /**
        * Active only while it has patches and is still the registered cast for its id.
        */
       @Override
       public boolean isActive() {
           return !patches.isEmpty() && CASTS.get(castId) == this;
       }

       @Override
       public List<AxisAlignedBB> getAreaBounds() {
           List<AxisAlignedBB> contacts = new ArrayList<>(patches.size());
           for (SurfacePatch patch : patches.values()) {
               contacts.add(patch.contactBounds);
           }
           return contacts;
       }

       /**
        * Captures the slab list at call time, so the returned predicate does not see later patch
        * changes.
        */
       @Override
       public Predicate<AxisAlignedBB> getInkFlushIntersection() {
           final List<AxisAlignedBB> contacts = getAreaBounds();
           return candidate -> {
               for (AxisAlignedBB contact : contacts) {
                   if (contact.func_72326_a(candidate)) {
                       return true;
                   }
               }
               return false;
           };
       }

       /**
        * Ignored when the cast is no longer registered. Otherwise the channel ends, with cooldown
        * for players, and all patches go.
        */
       @Override
       public void cancelByDeepForest() {
           if (CASTS.get(castId) != this) return;
           finishChannel(this, playerOwned, true);
       }

        private static CastState player(int castId, net.minecraft.entity.player.ServerPlayerEntity player, int slot, long startTick,
                double sizeMultiplier) {
            return new CastState(castId, player, true, slot, null, startTick, null, null, sizeMultiplier);
        }

        private static CastState npc(int castId, net.minecraft.entity.LivingEntity npc, net.minecraft.entity.LivingEntity target,
                long startTick, @Nullable UUID privateViewerId, @Nullable UUID privateAttemptId) {
            // NPC casts have slot 0 and size multiplier 1.0, and are locked onto the target's
            // UUID.
            return new CastState(castId, npc, false, 0, target.func_110124_au(), startTick, privateViewerId,
                    privateAttemptId, 1.0D);
        }
   }

   /**
    * Result of one gaze trace: a target, or a focus point with an optional block hit for patch
    * placement.
    */
   private static final class GazeHit {
      private final net.minecraft.entity.LivingEntity target;
      private final Vector3d focus;
      private final BlockRayTraceResult blockHit;

      private GazeHit(net.minecraft.entity.LivingEntity target, Vector3d focus, BlockRayTraceResult blockHit) {
         this.target = target;
         this.focus = focus;
         this.blockHit = blockHit;
      }
    }

    /**
     * Integer cell coordinates for grouping patch centres. Equality and hash cover all three, so
     * cells work as map keys.
     */
    private static final class PatchContactCell {
        private final int x;
        private final int y;
        private final int z;

        private PatchContactCell(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        private static PatchContactCell at(Vector3d center) {
            return new PatchContactCell(
                    MathHelper.func_76128_c(center.field_72450_a / PATCH_CONTACT_CELL_SIZE),
                    MathHelper.func_76128_c(center.field_72448_b / PATCH_CONTACT_CELL_SIZE),
                    MathHelper.func_76128_c(center.field_72449_c / PATCH_CONTACT_CELL_SIZE));
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PatchContactCell)) {
                return false;
            }
            PatchContactCell cell = (PatchContactCell) other;
            return this.x == cell.x && this.y == cell.y && this.z == cell.z;
        }

        @Override
        public int hashCode() {
            return 31 * (31 * this.x + this.y) + this.z;
        }
    }

    /**
     * Patches of one cell and the union of their contact slabs, which serves as the entity search
     * box.
     */
    private static final class PatchContactGroup {
        private final List<SurfacePatch> patches = new ArrayList<>();
        private AxisAlignedBB bounds;

        private void add(SurfacePatch patch) {
            this.patches.add(patch);
            this.bounds = this.bounds == null
                    ? patch.contactBounds
                    : this.bounds.func_111270_a(patch.contactBounds);
        }
    }

   /**
    * Identifies a patch by block and face, so different faces of one block can each hold a patch.
    */
   private static final class PatchKey {
      private final BlockPos pos;
      private final Direction face;

      private PatchKey(BlockPos pos, Direction face) {
         this.pos = pos.func_185334_h();
         this.face = face;
      }

      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof PatchKey)) {
            return false;
         } else {
            PatchKey key = (PatchKey)other;
            return this.pos.equals(key.pos) && this.face == key.face;
         }
      }

      public int hashCode() {
         return 31 * this.pos.hashCode() + this.face.hashCode();
      }
   }

   /**
    * spreadBlocksCreated counts the children made, and spreadFrontier names the newest child, from
    * which the next stage grows.
    */
   private static final class SurfacePatch {
      private final int id;
      private final PatchKey key;
      private final Vector3d center;
      private final AxisAlignedBB contactBounds;
      private final long createdAt;
      private final long expiresAt;
      private final long seed;
      private final boolean spreadRoot;
      private int spreadBlocksCreated;
      private PatchKey spreadFrontier;

        private SurfacePatch(int id, PatchKey key, Vector3d center, long createdAt, long expiresAt, long seed, boolean spreadRoot,
                double sizeMultiplier) {
         this.id = id;
         this.key = key;
         this.center = center;
            // Contact slabs grow by half the excess multiplier on each side: 3.0 adds 1.0 block,
            // 1.0 adds nothing.
            this.contactBounds = ItachiAmaterasuSystem.patchContactBounds(key).func_186662_g(Math.max(0.0D,
                    (sizeMultiplier - 1.0D) * 0.5D));
         this.createdAt = createdAt;
         this.expiresAt = expiresAt;
         this.seed = seed;
            this.spreadRoot = spreadRoot;
      }

      private ItachiAmaterasuVisualNetwork.SurfacePatchVisual toVisual(long now) {
         // The remaining lifetime sent to clients is clamped to 1-400 ticks, so it fits an int and
         // is never zero or negative.
         long remaining = Math.max(1L, Math.min(400L, this.expiresAt - now));
            return new ItachiAmaterasuVisualNetwork.SurfacePatchVisual(this.id, this.center, this.key.face, (int)remaining, this.seed);
      }
   }

    /**
     * Validated, read-only view of a stored burn, as returned by readBurn.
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

        private BurnState(UUID ownerId, int castId, long expiresAt, long nextPulseAt, int remainingPulses,
                @Nullable UUID privateViewerId, @Nullable UUID privateAttemptId) {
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
    * Index entry: its world is matched on world unload, and its owner when burns are cleared by
    * owner.
    */
   private static final class BurnReference {
      private final ServerWorld world;
      private final net.minecraft.entity.LivingEntity target;
      private final UUID ownerId;

      private BurnReference(ServerWorld world, net.minecraft.entity.LivingEntity target, UUID ownerId) {
         this.world = world;
         this.target = target;
         this.ownerId = ownerId;
      }
   }
}
