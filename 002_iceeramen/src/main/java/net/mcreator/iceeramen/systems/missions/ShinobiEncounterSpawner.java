/*
 * Spawns and places shinobi NPCs for players on the server. A per-world tick handler visits each
 * player once every 100 ticks, removes owned NPCs that do not fit the player's current story state
 * and tops up forest enemies. Public entry points serve wave, command, mobile, service, ambush and
 * mission-actor spawns. Mission actors share one pipeline: a per-world scheduler grants turns,
 * resumable breadth-first terrain searches supply candidates under per-tick work budgets, and each
 * candidate is placed, sight-checked, reserved, admitted and then rechecked. An event-fed index of
 * NPCs by owner, rebuilt from periodic world scans, backs owned-NPC counting and cleanup, and all
 * caches and budgets are static maps shared by every call.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.mcreator.iceeramen.config.SinglePlayerAdventureConfig;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.mcreator.iceeramen.systems.singleplayer.LocalSinglePlayerPolicy;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionChunkSafety;
import java.util.function.BiPredicate;
import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.block.BlockState;
import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.integration.VillageWarpRegistry;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.block.Blocks;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.World;
import net.minecraft.world.gen.Heightmap;

// World-level automatic encounter, wave, ambient and mission spawning.
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiEncounterSpawner {
	/**
	 * Player visits are spread over this many ticks. A player is handled on the tick whose
	 * game-time remainder modulo 100 equals the remainder of the player's UUID hash, so each
	 * player is visited once per 100 ticks and players rarely share a tick.
	 */
	private static final int TICK_INTERVAL = 100;

	/**
	 * Used here only to derive GENERAL_MISSION_RESERVATION_LIMIT: 4 × 8 gives at most 32 reserved
	 * boxes per reservation key.
	 */
	private static final int PER_PLAYER_CAP = 4;

	/**
	 * Chance that ambientSpawnChance returns in any dimension where usesVillageSpawnDistance is
	 * false.
	 */
	private static final double AMBIENT_SPAWN_CHANCE_GLOBAL = 0.28D;

	/**
	 * Distance bands for ambientSpawnChance and isAmbientVillageSafe, measured from the nearest
	 * village warp. Up to 100 blocks the chance is 0; it rises smoothly to 0.30 at 300 blocks,
	 * then to 0.32 at 500 blocks, and stays at 0.32 beyond that.
	 */
	private static final double VILLAGE_SAFE_RADIUS = 100.0D;

	private static final double VILLAGE_BASE_RATE_RADIUS = 300.0D;

	private static final double VILLAGE_MAX_RATE_RADIUS = 500.0D;

	private static final double AMBIENT_SPAWN_CHANCE_AT_BASE_RADIUS = 0.30D;

	private static final double AMBIENT_SPAWN_CHANCE_AT_MAX_RADIUS = 0.32D;

	/**
	 * Upper bound on owned forest NPCs that countOwnedForest may find within 128 blocks before
	 * trySpawnForestForPlayer stops adding more.
	 */
	private static final int FOREST_PER_PLAYER_CAP = 3;

	/**
	 * Chance per scheduled visit of trying a forest spawn at all; a roll above 0.42 skips the
	 * visit.
	 */
	private static final double FOREST_SPAWN_CHANCE = 0.42D;

	/**
	 * Chance that a forest spawn becomes a team drawn from one village. It is only rolled when at
	 * least two slots are free.
	 */
	private static final double FOREST_TEAM_CHANCE = 0.38D;

	/**
	 * Ticks between full world rescans of the owned-NPC index once its first build has succeeded.
	 */
	private static final long OWNED_NPC_INDEX_RECONCILE_INTERVAL = 6000L;

	/**
	 * Spacing between retries of the first index build while no build has succeeded yet.
	 */
	private static final long OWNED_NPC_INDEX_STARTUP_RETRY_INTERVAL = 100L;

	/**
	 * spawnNear picks a radius of MIN_RADIUS plus nextInt(MAX_RADIUS - MIN_RADIUS), which gives 28
	 * to 51 blocks, never 52.
	 */
	private static final int MIN_RADIUS = 28;

	private static final int MAX_RADIUS = 52;

	/**
	 * Y offsets tried around the target's feet by both column spawners, nearest first and
	 * alternating up and down. An offset is used only when it lands within 2 blocks of the
	 * column's heightmap surface.
	 */
	private static final int[] TARGET_LAYER_SPAWN_Y_OFFSETS = new int[] { 0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6, 8, -8, 10, -10, 12, -12, 16, -16 };

	/**
	 * Vertical offsets (±4) tried in every column of a ring by safeMissionPositions when the
	 * requested spot is affected by water or tree blocks.
	 */
	private static final int[] NATURAL_HAZARD_RECOVERY_Y_OFFSETS = new int[] { 0, 1, -1, 2, -2, 3, -3, 4, -4 };

	/**
	 * Vertical steps allowed between cardinal neighbours in every layer search and seed selection:
	 * same height first, then one up, then one down. The first offset that is accepted ends the
	 * scan for that direction.
	 */
	private static final int[] DERIVED_MISSION_SEED_Y_OFFSETS = new int[] { 0, 1, -1 };

	/**
	 * Cap on the sorted list kept by derivedMissionSpawnPositions, and on the node count grown by
	 * connectedMissionTerrain.
	 */
	private static final int DERIVED_MISSION_SPAWN_CANDIDATE_LIMIT = 867;

	private static final int DERIVED_MISSION_SEARCH_LIMIT = DERIVED_MISSION_SPAWN_CANDIDATE_LIMIT;

	/**
	 * Horizontal radius cap for general mission placement. withLocalSearch clamps to it, and
	 * strictMissionSpawnPositions clamps again.
	 */
	private static final int GENERAL_MISSION_LOCAL_SEARCH_RADIUS = 8;

	private static final int GENERAL_MISSION_MAX_LAYER_DELTA = 1;

	/**
	 * Per-call cap on admission attempts in trySpawnIdentifiedMissionActorResult.
	 * beginMissionSpawnRequest also resets remainingAdmissionAttempts to this value on every
	 * grant.
	 */
	private static final int GENERAL_MISSION_SPAWN_ATTEMPT_LIMIT = 16;

	/**
	 * missionAttemptWindow always keeps the first 8 ranked positions and rotates only the slots
	 * after them.
	 */
	private static final int GENERAL_MISSION_PRIORITY_PREFIX = 8;

	/**
	 * 16 × 3 = 48 work units at most per advanceMissionTerrainSearch call.
	 */
	private static final int GENERAL_MISSION_CANDIDATE_INSPECTION_LIMIT = GENERAL_MISSION_SPAWN_ATTEMPT_LIMIT * 3;

	/**
	 * Path-revalidation units requested per strictMissionSpawnPositions call from the world's
	 * per-tick path budget.
	 */
	private static final int GENERAL_MISSION_PATH_REVALIDATION_LIMIT = 128;

	/**
	 * At most 7 uncovered candidates are validated and marked covered per call, so a search hands
	 * out its ranked list in pages across calls.
	 */
	private static final int GENERAL_MISSION_STAGE_PAGE_LIMIT = 7;

	/**
	 * Nodes at this depth from the seed are not expanded, and a longer path back to the seed fails
	 * revalidation.
	 */
	private static final int GENERAL_MISSION_MAX_PATH_STEPS = 32;

	/**
	 * Upper bound on live terrain search states. Once pruning leaves this many, a new search is
	 * refused and returns no candidates.
	 */
	private static final int GENERAL_MISSION_SEARCH_STATE_LIMIT = 128;

	/**
	 * A search not accessed for over 200 ticks is pruned, unless its work identity still has a
	 * live scheduler ticket.
	 */
	private static final long GENERAL_MISSION_SEARCH_IDLE_TICKS = 20L * 10L;

	/**
	 * Per-world, per-tick budgets that are refilled when the game time changes: discovery units
	 * pay for terrain expansion, path units pay for revalidation, and ray units pay for sight-line
	 * casts.
	 */
	private static final int GENERAL_MISSION_WORLD_DISCOVERY_BUDGET = 768;

	private static final int GENERAL_MISSION_WORLD_PATH_BUDGET = 1536;

	private static final int GENERAL_MISSION_WORLD_RAY_BUDGET = 512;

	/**
	 * Number of participants whose eligibility and sight lines are tried per attempt. Longer
	 * participant lists are walked in rotating windows of this size.
	 */
	private static final int GENERAL_MISSION_VISIBILITY_PARTICIPANT_LIMIT = 4;

	/**
	 * Grants handed out per world per tick by grantMissionRequest.
	 */
	private static final int GENERAL_MISSION_REQUEST_GRANTS_PER_TICK = 4;

	/**
	 * 4 × 4 = 16 stale or prunable tickets may be removed per world per tick. Beyond that the
	 * caller is deferred instead.
	 */
	private static final int GENERAL_MISSION_REQUEST_STALE_PRUNES_PER_TICK = GENERAL_MISSION_REQUEST_GRANTS_PER_TICK * 4;

	private static final int GENERAL_MISSION_REQUEST_ADMISSION_LIMIT = GENERAL_MISSION_REQUEST_GRANTS_PER_TICK * 4;

	/**
	 * Each grant allows 512 / 4 = 128 ray casts, on top of the shared world ray budget.
	 */
	private static final int GENERAL_MISSION_REQUEST_RAY_LIMIT = GENERAL_MISSION_WORLD_RAY_BUDGET / 4;

	/**
	 * A ticket not seen for more than 40 ticks counts as stale and may be pruned.
	 */
	private static final long GENERAL_MISSION_REQUEST_IDLE_TICKS = 40L;

	private static final int GENERAL_MISSION_RESERVATION_LIMIT = PER_PLAYER_CAP * 8;

	/**
	 * Horizontal padding in blocks added on X and Z when a candidate box is tested against boxes
	 * already reserved.
	 */
	private static final double GENERAL_MISSION_ACTOR_SEPARATION = 0.12D;

	/**
	 * {dx, dz} offsets around a participant, picked by fallbackIndex modulo 8, so that several
	 * actors aim at different spots.
	 */
	private static final int[][] GENERAL_MISSION_PARTICIPANT_OFFSETS = new int[][] { { 3, 0 }, { -3, 1 }, { 1, 3 }, { -1, -3 }, { 5, 2 }, { -5, -2 }, { 2, -5 }, { -2, 5 } };

	/**
	 * The ambush band is 3 to AMBUSH_MAX_RADIUS (8) blocks horizontally from the observer, which
	 * is distance squared 9 to 64, and within one block of the observer's height.
	 */
	private static final int AMBUSH_MIN_RADIUS = 3;

	private static final int AMBUSH_MAX_RADIUS = GENERAL_MISSION_LOCAL_SEARCH_RADIUS;

	private static final int AMBUSH_MAX_VERTICAL_OFFSET = GENERAL_MISSION_MAX_LAYER_DELTA;

	private static final int AMBUSH_TERRAIN_SEARCH_LIMIT = DERIVED_MISSION_SEARCH_LIMIT;

	/**
	 * Cosine of 60 degrees. A candidate counts as forward when its horizontal offset lies within
	 * 60 degrees of the observer's horizontal look direction.
	 */
	private static final double AMBUSH_FORWARD_CONE_COS = 0.50D;

	/**
	 * Size cap shared by the three least-recently-used maps below.
	 */
	private static final int SAFE_POSITION_CACHE_LIMIT = 512;

	/**
	 * Access-ordered (third constructor argument true), so get refreshes an entry;
	 * removeEldestEntry drops the least recently used entry once size passes 512. Keys come from
	 * safePositionCacheKey.
	 */
	private static final Map<String, BlockPos> SAFE_POSITION_CACHE = new LinkedHashMap<String, BlockPos>(64, 0.75F, true) {
		@Override

		protected boolean removeEldestEntry(Map.Entry<String, BlockPos> eldest) {
			return size() > SAFE_POSITION_CACHE_LIMIT;
		}
	};

	/**
	 * Same least-recently-used scheme. It holds sorted derived positions per
	 * derivedMissionPositionCacheKey, whose time bucket changes every 20 ticks.
	 */
	private static final Map<String, List<BlockPos>> DERIVED_MISSION_POSITION_CACHE = new LinkedHashMap<String, List<BlockPos>>(64, 0.75F, true) {
		@Override

		protected boolean removeEldestEntry(Map.Entry<String, List<BlockPos>> eldest) {
			return size() > SAFE_POSITION_CACHE_LIMIT;
		}
	};

	/**
	 * Boxes reserved by actors during placement, per missionReservationKey. The key embeds the
	 * current game time, so reservations only collide within one tick; keys from earlier ticks
	 * remain until the 512 cap evicts them.
	 */
	private static final Map<String, List<AxisAlignedBB>> MISSION_SPAWN_RESERVATIONS = new LinkedHashMap<String, List<AxisAlignedBB>>(32, 0.75F, true) {
		@Override

		protected boolean removeEldestEntry(Map.Entry<String, List<AxisAlignedBB>> eldest) {
			return size() > SAFE_POSITION_CACHE_LIMIT;
		}
	};

	/**
	 * Resumable terrain searches keyed by strictMissionTerrainSearchKey. There is no eviction
	 * override here; pruneMissionTerrainSearches and the 128-state limit bound it. Every access is
	 * done under synchronized(MISSION_TERRAIN_SEARCHES).
	 */
	private static final Map<String, MissionTerrainSearchState> MISSION_TERRAIN_SEARCHES = new LinkedHashMap<String, MissionTerrainSearchState>(32, 0.75F, true);

	/**
	 * One budget per world; beyond 32 worlds the least recently used entry is evicted.
	 */
	private static final Map<ServerWorld, MissionWorldWorkBudget> MISSION_WORLD_WORK_BUDGETS = new LinkedHashMap<ServerWorld, MissionWorldWorkBudget>(8, 0.75F, true) {
		@Override

		protected boolean removeEldestEntry(Map.Entry<ServerWorld, MissionWorldWorkBudget> eldest) {
			return size() > 32;
		}
	};

	/**
	 * One request scheduler per world, evicted the same way beyond 32 worlds.
	 */
	private static final Map<ServerWorld, MissionRequestScheduler> MISSION_REQUEST_SCHEDULERS = new LinkedHashMap<ServerWorld, MissionRequestScheduler>(8, 0.75F, true) {
		@Override

		protected boolean removeEldestEntry(Map.Entry<ServerWorld, MissionRequestScheduler> eldest) {
			return size() > 32;
		}
	};

	/**
	 * Weak keys let an unloaded world be collected. onServerStopped also clears the map.
	 */
	private static final Map<ServerWorld, OwnedNpcIndex> OWNED_NPC_INDEXES = new WeakHashMap<ServerWorld, OwnedNpcIndex>();

	/**
	 * gameTime starts at Long.MIN_VALUE, so the first claim in any tick refills all three
	 * remaining counters.
	 */
	private static final class MissionWorldWorkBudget {
		private long gameTime = Long.MIN_VALUE;

		private int discoveryRemaining;

		private int pathRemaining;

		private int rayRemaining;
	}

	/**
	 * lastSeenGameTime is refreshed on every request, lastGrantedGameTime marks the tick of the
	 * last grant, grantOrdinal counts grants and drives participant rotation, and retired marks a
	 * ticket whose work has finished.
	 */
	private static final class MissionRequestTicket {
		private long lastSeenGameTime;

		private long lastGrantedGameTime = Long.MIN_VALUE;

		private long grantOrdinal;

		private boolean retired;
	}

	/**
	 * Waiters keep insertion order as queue order, and the first entry is the only one that can be
	 * granted. previousGameTime is the last distinct tick before gameTime on which the scheduler
	 * was asked; it lets waiters that skipped that tick be pruned.
	 */
	static final class MissionRequestScheduler {
		private long gameTime = Long.MIN_VALUE;

		private long previousGameTime = Long.MIN_VALUE;

		private int grantsRemaining;

		private int stalePrunesRemaining;

		private final LinkedHashMap<String, MissionRequestTicket> waiters = new LinkedHashMap<String, MissionRequestTicket>();
	}

	/**
	 * ownersByNpcId and npcIdsByOwner mirror each other. Each NPC UUID maps to one owner, and each
	 * owner maps to the ordered set of its NPC UUIDs.
	 */
	private static final class OwnedNpcIndex {
		private final Map<UUID, LinkedHashSet<UUID>> npcIdsByOwner = new LinkedHashMap<UUID, LinkedHashSet<UUID>>();
		private final Map<UUID, UUID> ownersByNpcId = new LinkedHashMap<UUID, UUID>();
		private boolean initialized;
		private long lastReconcileAttemptTick = Long.MIN_VALUE;
		private long nextReconcileTick = Long.MIN_VALUE;

		/**
		 * Any old owner mapping is removed first, so an NPC whose owner changed moves to the new
		 * owner's set. An NPC with a null owner ends up unindexed.
		 */
		private void register(ShinobiNpcEntity.CustomEntity npc) {
			if (npc == null) {
				return;
			}
			UUID npcId = npc.func_110124_au();
			UUID ownerId = npc.getOwnerUUID();
			UUID previousOwner = ownersByNpcId.remove(npcId);
			if (previousOwner != null) {
				remove(previousOwner, npcId);
			}
			if (ownerId == null) {
				return;
			}
			LinkedHashSet<UUID> ids = npcIdsByOwner.get(ownerId);
			if (ids == null) {
				ids = new LinkedHashSet<UUID>();
				npcIdsByOwner.put(ownerId, ids);
			}
			ids.add(npcId);
			ownersByNpcId.put(npcId, ownerId);
		}

		private void unregister(UUID npcId) {
			if (npcId == null) {
				return;
			}
			UUID ownerId = ownersByNpcId.remove(npcId);
			if (ownerId != null) {
				remove(ownerId, npcId);
			}
		}

		/**
		 * Removes one NPC from an owner's set and drops the owner's set once it is empty, so empty
		 * sets never stay in npcIdsByOwner.
		 */
		private void remove(UUID ownerId, UUID npcId) {
			LinkedHashSet<UUID> ids = npcIdsByOwner.get(ownerId);
			if (ids == null) {
				return;
			}
			ids.remove(npcId);
			if (ids.isEmpty()) {
				npcIdsByOwner.remove(ownerId);
			}
		}

		/**
		 * Resolves an owner's NPC UUIDs through the world and prunes the index as it goes. UUIDs
		 * that no longer resolve to the NPC type are dropped, NPCs whose owner changed are
		 * re-registered elsewhere, and only live NPCs whose boxes intersect searchBounds are
		 * returned.
		 */
		private List<ShinobiNpcEntity.CustomEntity> resolve(ServerWorld world, UUID ownerId, AxisAlignedBB searchBounds) {
			LinkedHashSet<UUID> ids = npcIdsByOwner.get(ownerId);
			if (ids == null || ids.isEmpty()) {
				return Collections.emptyList();
			}
			List<ShinobiNpcEntity.CustomEntity> result = new ArrayList<ShinobiNpcEntity.CustomEntity>(ids.size());
			Iterator<UUID> iterator = ids.iterator();
			while (iterator.hasNext()) {
				UUID npcId = iterator.next();
				Entity entity = world.func_217461_a(npcId);
				if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
					iterator.remove();
					ownersByNpcId.remove(npcId);
					continue;
				}
				ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
				// The owner moved: this entry is removed here, and register files the NPC under
				// its current owner, or leaves it unindexed if the owner is now null.
				if (!ownerId.equals(npc.getOwnerUUID())) {
					iterator.remove();
					ownersByNpcId.remove(npcId);
					register(npc);
					continue;
				}
				if (isWithinOwnedNpcSearch(npc.func_174813_aQ(), searchBounds)) {
					result.add(npc);
				}
			}
			// Every UUID may have been pruned above; the empty set is removed to keep the two maps
			// consistent.
			if (ids.isEmpty()) {
				npcIdsByOwner.remove(ownerId);
			}
			return result;
		}
	}

	/**
	 * State of one resumable breadth-first search around anchor. frontier with cursor is the
	 * queue; parent and depth form the search tree used to revalidate paths; usability memoizes
	 * usable tests; standingY keeps resolved heights for ranking; covered holds candidates already
	 * handed out.
	 */
	private static final class MissionTerrainSearchState {
		private final ServerWorld world;
		private final String searchIdentity;
		private final BlockPos anchor;
		private BlockPos preferred;
		private final int radius;
		private final int maximumVerticalDelta;
		private double intendedStandingY;
		private final List<BlockPos> frontier = new ArrayList<BlockPos>();
		private final Set<BlockPos> visited = new LinkedHashSet<BlockPos>();
		private final List<BlockPos> reachable = new ArrayList<BlockPos>();
		private final Map<BlockPos, BlockPos> parent = new LinkedHashMap<BlockPos, BlockPos>();
		private final Map<BlockPos, Boolean> usability = new LinkedHashMap<BlockPos, Boolean>();
		private final Map<BlockPos, Double> standingY = new LinkedHashMap<BlockPos, Double>();
		private final Map<BlockPos, Integer> depth = new LinkedHashMap<BlockPos, Integer>();
		private final Set<BlockPos> covered = new LinkedHashSet<BlockPos>();
		private long lastAccessGameTime;
		private int cursor;
		private boolean initialized;
		private boolean complete;

		/**
		 * Identity is trimmed, and null becomes "", so it matches normalized identities later.
		 * lastAccessGameTime starts at the world's current game time.
		 */
		private MissionTerrainSearchState(ServerWorld world, String searchIdentity, BlockPos anchor, BlockPos preferred, int radius, int maximumVerticalDelta, double intendedStandingY) {
			this.world = world;
			this.searchIdentity = normalizedMissionText(searchIdentity);
			this.anchor = anchor.func_185334_h();
			this.preferred = preferred.func_185334_h();
			this.radius = radius;
			this.maximumVerticalDelta = maximumVerticalDelta;
			this.intendedStandingY = intendedStandingY;
			this.lastAccessGameTime = world == null ? Long.MIN_VALUE : world.func_82737_E();
		}
	}

	private ShinobiEncounterSpawner() {
	}

	@SubscribeEvent

	public static void onWorldTick(TickEvent.WorldTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		if (event.world.field_72995_K) {
			return;
		}
		if (!(event.world instanceof ServerWorld)) {
			return;
		}
		ServerWorld world = (ServerWorld) event.world;
		if (world.func_175659_aa() == Difficulty.PEACEFUL) {
			return;
		}
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("npc.encounter_scheduler", world.func_217369_A().size(), world)) {
			// floorMod keeps the bucket in 0..99 even for a negative game time. Example: game time
			// 12345 gives bucket 45.
			int tickBucket = (int) Math.floorMod(world.func_82737_E(), (long) TICK_INTERVAL);
			// Coordinator cleanup runs on one tick in every 100, under its own critical
			// diagnostics scope.
			if (tickBucket == 0) {
				try (IceeServerDiagnostics.Scope ignoredCleanup = IceeServerDiagnostics.beginCritical("npc.encounter.coordinator_cleanup", 1L, world.func_234923_W_().func_240901_a_().toString())) {
					ShinobiEncounterCoordinator.cleanup(world);
				}
			}
			for (ServerPlayerEntity player : world.func_217369_A()) {
				// Only players whose UUID hash falls into this tick's bucket are processed.
				// Example: a hash of -7 has floorMod 93, so that player runs on ticks where game
				// time mod 100 is 93.
				if (Math.floorMod(player.func_110124_au().hashCode(), TICK_INTERVAL) != tickBucket) {
					continue;
				}
				try (IceeServerDiagnostics.Scope ignoredPlayer = IceeServerDiagnostics.begin("npc.encounter.player_schedule", 1L, world)) {
					tickDedicatedSpawnsForPlayer(world, player);
				}
			}
		}
	}

	@SubscribeEvent
	public static void onOwnedNpcJoinWorld(EntityJoinWorldEvent event) {
		if (event == null || event.isCanceled() || event.getWorld().func_201670_d() || !(event.getWorld() instanceof ServerWorld) || !(event.getEntity() instanceof ShinobiNpcEntity.CustomEntity)) {
			return;
		}
		ServerWorld world = (ServerWorld) event.getWorld();
		eventBackedOwnedNpcIndex(world).register((ShinobiNpcEntity.CustomEntity) event.getEntity());
	}

	@SubscribeEvent
	public static void onOwnedNpcLeaveWorld(EntityLeaveWorldEvent event) {
		if (event == null || event.getWorld().func_201670_d() || !(event.getWorld() instanceof ServerWorld) || !(event.getEntity() instanceof ShinobiNpcEntity.CustomEntity)) {
			return;
		}
		OwnedNpcIndex index = OWNED_NPC_INDEXES.get(event.getWorld());
		if (index != null) {
			index.unregister(event.getEntity().func_110124_au());
		}
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		OWNED_NPC_INDEXES.clear();
	}

	/**
	 * Spawns up to count NPCs of the tier around the target and returns how many spawnNear placed.
	 * A null tier or a count of zero or less throws; a story-state block from canSpawnForTarget
	 * returns 0.
	 */
	public static int spawnWave(ServerWorld world, ServerPlayerEntity target, ShinobiRankTier tier, int count) {
		requireWorldTarget(world, target, "NPC wave spawn");
		if (tier == null) {
			throw new IllegalArgumentException("NPC wave spawn requires a rank tier.");
		}
		if (count <= 0) {
			throw new IllegalArgumentException("NPC wave spawn count must be positive: " + count);
		}
		if (!canSpawnForTarget(target, null, "wave")) {
			return 0;
		}
		int spawned = 0;
		Random random = target.func_70681_au();
		List<ShinobiNpcTemplate> templates = ShinobiNpcTemplateRegistry.ambientForTier(tier);
		for (int i = 0; i < count; i++) {
			ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.weighted(templates, random);
			// Level is the larger of the tier's minimum and the player's level. Example: tier
			// minimum 10 and player level 7 give level 10. A failed spawnNear does not stop the
			// loop; it just is not counted.
			if (spawnNear(world, target, template, Math.max(tier.getMinLevel(), ProgressionSystem.getLevel(target)), "wave") != null) {
				spawned++;
			}
		}
		return spawned;
	}

	/**
	 * Makes up to 18 tries in a 28–51 block ring around the target, each in a random direction. It
	 * returns the first NPC placed by the column spawner, or null.
	 */
	public static ShinobiNpcEntity.CustomEntity spawnNear(ServerWorld world, ServerPlayerEntity target, ShinobiNpcTemplate template, int level, String encounterType) {
		requireSpawnRequest(world, target, template, "nearby NPC spawn");
		if (!canSpawnForTarget(target, template, encounterType)) {
			return null;
		}
		Random random = target.func_70681_au();
		for (int attempt = 0; attempt < 18; attempt++) {
			double angle = random.nextDouble() * Math.PI * 2.0D;
			int radius = MIN_RADIUS + random.nextInt(Math.max(1, MAX_RADIUS - MIN_RADIUS));
			// Example: angle π/2 and radius 30 give x + round(0) = x and z + round(30) = z + 30.
			int x = target.func_233580_cy_().func_177958_n() + (int) Math.round(Math.cos(angle) * radius);
			int z = target.func_233580_cy_().func_177952_p() + (int) Math.round(Math.sin(angle) * radius);
			ShinobiNpcEntity.CustomEntity npc = trySpawnInColumnNearTarget(world, target, template, level,
					encounterType, x, z);
			if (npc != null) {
				return npc;
			}
		}
		return null;
	}

	/**
	 * Fluent builder for one mission-actor placement. The with... methods add placement stages and
	 * visibility context. Spawn calls write scheduler grant data and rotation state back into the
	 * same object, so a request carries state from one attempt to the next.
	 */
	public static final class MissionActorSpawnRequest {

		private final ServerWorld world;

		private final ServerPlayerEntity owner;

		private final ShinobiNpcTemplate template;

		private final int level;

		private final String encounterType;

		private final UUID missionInstanceId;

		private final String objectiveId;

		private final String actorKey;

		private final String teamId;

		private final int materializationGeneration;

		private final boolean hostile;

		private BlockPos authoredPosition;

		private BlockPos localAnchor;

		/**
		 * Defaults to 8. withLocalSearch may only lower it.
		 */
		private int localSearchRadius = GENERAL_MISSION_LOCAL_SEARCH_RADIUS;

		private ServerPlayerEntity fallbackParticipant;

		private BlockPos activationAnchor;

		private double activationRadius;

		private int fallbackIndex;

		/**
		 * 1-based attempt counter. It picks the starting participant and the page of terrain
		 * candidates.
		 */
		private int attemptOrdinal = 1;

		/**
		 * Participant-based placement stays off until this reaches 40 ticks.
		 */
		private long eligiblePendingTicks;

		private BlockPos escortFollowPreference;

		private Predicate<BlockPos> escortPlacementAllowed;

		/**
		 * Only relocateMissionActorVisible overwrites this default, and only when the scheduler
		 * defers the relocation.
		 */
		private String relocationFailure = "no_safe_visible_position";

		public String relocationFailure() { return this.relocationFailure; }

		/**
		 * Ordinal of the latest scheduler grant, used by missionVisibilityParticipantStart to
		 * rotate which participants are tried.
		 */
		private long visibilityGrantOrdinal = 1L;

		/**
		 * Work identity of the latest grant, so that finishing or clearing can retire the matching
		 * ticket. An empty string means no grant was ever taken.
		 */
		private String grantedWorkIdentity = "";

		/**
		 * Both counters below are reset by every grant and consumed by placement and ray casts.
		 */
		private int remainingAdmissionAttempts;

		private int remainingRayChecks;

		private final List<ServerPlayerEntity> visibilityParticipants = new ArrayList<>();

		/**
		 * Text fields are trimmed, and null becomes "", so blank values fail requireMissionText
		 * later instead of here.
		 */
		private MissionActorSpawnRequest(
			ServerWorld world,
			ServerPlayerEntity owner,
			ShinobiNpcTemplate template,
			int level,
			String encounterType,
			UUID missionInstanceId,
			String objectiveId,
			String actorKey,
			String teamId,
			int materializationGeneration,
			boolean hostile
		) {
			this.world = world;
			this.owner = owner;
			this.template = template;
			this.level = level;
			this.encounterType = normalizedMissionText(encounterType);
			this.missionInstanceId = missionInstanceId;
			this.objectiveId = normalizedMissionText(objectiveId);
			this.actorKey = normalizedMissionText(actorKey);
			this.teamId = normalizedMissionText(teamId);
			this.materializationGeneration = materializationGeneration;
			this.hostile = hostile;
		}

		/**
		 * Sets the exact authored spot. missionSpawnCandidates checks it before any terrain search
		 * runs.
		 */
		public MissionActorSpawnRequest withAuthoredPosition(BlockPos position) {
			if (position == null) throw new IllegalArgumentException("Mission actor authored position cannot be null.");
			this.authoredPosition = position.func_185334_h();
			return this;
		}

		/**
		 * The radius is clamped to the general cap. Example: a radius of 12 is stored as 8, and a
		 * radius of 0 or less throws.
		 */
		public MissionActorSpawnRequest withLocalSearch(BlockPos anchor, int horizontalRadius) {
			if (anchor == null) throw new IllegalArgumentException("Mission actor local-search anchor cannot be null.");
			if (horizontalRadius <= 0) throw new IllegalArgumentException("Mission actor local-search radius must be positive.");
			this.localAnchor = anchor.func_185334_h();
			this.localSearchRadius = Math.min(GENERAL_MISSION_LOCAL_SEARCH_RADIUS, horizontalRadius);
			return this;
		}

		/**
		 * Records the participant the actor may fall back to, with the activation area the
		 * participant must stand in. The participant also joins the visibility list, so its sight
		 * lines are tested as well.
		 */
		public MissionActorSpawnRequest withParticipantFallback(
			ServerPlayerEntity participant,
			BlockPos activationAnchor,
			double activationRadius,
			int fallbackIndex
		) {
			if (participant == null || activationAnchor == null) {
				throw new IllegalArgumentException("Mission actor participant fallback requires a participant and activation anchor.");
			}
			if (!Double.isFinite(activationRadius) || activationRadius <= 0.0) {
				throw new IllegalArgumentException("Mission actor participant fallback requires a finite positive activation radius.");
			}
			this.fallbackParticipant = participant;
			this.activationAnchor = activationAnchor.func_185334_h();
			this.activationRadius = activationRadius;
			this.fallbackIndex = fallbackIndex;
			addVisibilityParticipant(participant);
			return this;
		}

		/**
		 * Sets the activation area and appends each non-null participant. A later call replaces
		 * the activation anchor and radius but keeps participants added earlier.
		 */
		public MissionActorSpawnRequest withVisibilityParticipants(
			Iterable<ServerPlayerEntity> participants,
			BlockPos activationAnchor,
			double activationRadius
		) {
			if (participants == null || activationAnchor == null) {
				throw new IllegalArgumentException(
					"Mission actor visibility requires participants and an activation anchor."
				);
			}
			if (!Double.isFinite(activationRadius) || activationRadius <= 0.0) {
				throw new IllegalArgumentException("Mission actor visibility requires a finite positive activation radius.");
			}
			this.activationAnchor = activationAnchor.func_185334_h();
			this.activationRadius = activationRadius;
			for (ServerPlayerEntity participant : participants) {
				if (participant != null) addVisibilityParticipant(participant);
			}
			return this;
		}

		/**
		 * Skips a participant already listed by reference or by UUID, so the same player is never
		 * counted twice in the window of four.
		 */
		private void addVisibilityParticipant(ServerPlayerEntity participant) {
			for (ServerPlayerEntity existing : this.visibilityParticipants) {
				if (existing == participant || existing.func_110124_au().equals(participant.func_110124_au())) return;
			}
			this.visibilityParticipants.add(participant);
		}

		public MissionActorSpawnRequest withFallbackIndex(int fallbackIndex) {
			this.fallbackIndex = fallbackIndex;
			return this;
		}

		public MissionActorSpawnRequest withAttemptOrdinal(int attemptOrdinal) {
			if (attemptOrdinal <= 0) {
				throw new IllegalArgumentException("Mission actor attempt ordinal must be positive.");
			}
			this.attemptOrdinal = attemptOrdinal;
			return this;
		}

		public MissionActorSpawnRequest withEligiblePendingTicks(long ticks) {
			this.eligiblePendingTicks = Math.max(0L, ticks);
			return this;
		}

		/**
		 * Valid only for a non-hostile village_mission_escort request. The guide's position
		 * becomes the authored spot, the participant fallback and the single visibility
		 * participant, all within 6 blocks. Pending ticks are set to 40, so the participant stage
		 * applies immediately, and escortFollowPreference redirects both candidate search and
		 * validation.
		 */
		public MissionActorSpawnRequest withEscortCatchUp(
			ServerPlayerEntity guide,
			BlockPos preferred,
			Predicate<BlockPos> allowed
		) {
			if (
				this.hostile ||
				!"village_mission_escort".equals(this.encounterType) ||
				guide == null ||
				preferred == null ||
				allowed == null
			) {
				throw new IllegalArgumentException("Escort catch-up requires an allied escort and guide.");
			}
			this.escortFollowPreference = preferred.func_185334_h();
			this.escortPlacementAllowed = allowed;
			return this.withAuthoredPosition(guide.func_233580_cy_())
			.withParticipantFallback(guide, guide.func_233580_cy_(), 6.0D, 0)
			.withVisibilityParticipants(Collections.singletonList(guide), guide.func_233580_cy_(), 6.0D)
			.withEligiblePendingTicks(40L);
		}
	}

	/**
	 * Spawns a single-player NPC 24 times at most, at a random distance between minimumDistance
	 * and maximumDistance inclusive. The encounterType must start with "singleplayer_", and the
	 * config flags for ambient, legendary and boss encounters gate it. Legendary and boss types
	 * are refused while the player already has an active single-player encounter.
	 */
	public static ShinobiNpcEntity.CustomEntity spawnMobileNear(
		ServerWorld world,
		ServerPlayerEntity target,
		ShinobiNpcTemplate template,
		int level,
		String encounterType,
		int minimumDistance,
		int maximumDistance,
		Predicate<BlockPos> positionPredicate,
		Consumer<ShinobiNpcEntity.CustomEntity> beforeWorldAdmission
	) {
		requireWorldTarget(world, target, "mobile NPC spawn");
		SinglePlayerAdventureConfig.Values config = SinglePlayerAdventureConfig.values();
		if (
			!LocalSinglePlayerPolicy.isEnabledFor(target) ||
			!config.enabled.get() ||
			encounterType == null ||
			!encounterType.startsWith("singleplayer_")
		) {
			return null;
		}
		if (encounterType.startsWith("singleplayer_ambient_") && !config.ambientSpawnsEnabled.get()) return null;
		if (encounterType.startsWith("singleplayer_legendary_") && !config.legendaryBossesEnabled.get()) return null;
		if (encounterType.startsWith("singleplayer_boss_") && !config.progressionBossesEnabled.get()) return null;
		if (
			(encounterType.startsWith("singleplayer_legendary_") || encounterType.startsWith("singleplayer_boss_")) &&
			EnhancedClanBossSystem.hasActiveSinglePlayerEncounterFor(world.func_73046_m(), target.func_110124_au())
		) {
			return null;
		}
		// Argument checks run only after the policy gates, so a disabled configuration returns
		// null even for invalid arguments.
		if (
			template == null || encounterType == null || encounterType.trim().isEmpty()
		) throw new IllegalArgumentException("Mobile NPC spawn requires a template and encounter type.");
		if (
			minimumDistance < 1 || maximumDistance < minimumDistance
		) throw new IllegalArgumentException(
			"Mobile NPC spawn distances are invalid: " + minimumDistance + "-" + maximumDistance + "."
		);
		if (positionPredicate == null || beforeWorldAdmission == null) throw new IllegalArgumentException(
			"Mobile NPC spawn requires a position predicate and initializer."
		);
		if (!canSpawnForTarget(target, template, encounterType)) return null;
		Random rng = target.func_70681_au();
		// The bounds are inclusive. Example: distances 10–20 give 11 possible radii, via
		// nextInt(11).
		int distanceRange = maximumDistance - minimumDistance + 1;
		for (int attempt = 0; attempt < 24; attempt++) {
			double angle = rng.nextDouble() * Math.PI * 2.0D;
			int radius = minimumDistance + rng.nextInt(distanceRange);
			int x = target.func_233580_cy_().func_177958_n() + (int) Math.round(Math.cos(angle) * radius);
			int z = target.func_233580_cy_().func_177952_p() + (int) Math.round(Math.sin(angle) * radius);
			ShinobiNpcEntity.CustomEntity spawned = trySpawnMobileInColumnNearTarget(
				world,
				target,
				template,
				level,
				encounterType,
				x,
				z,
				positionPredicate,
				beforeWorldAdmission
			);
			if (spawned != null) return spawned;
		}
		return null;
	}

	/**
	 * Tries columns ahead of the player for command spawns. It requires isCommandSpawnAllowed
	 * instead of isActiveForSpawning, and canSpawnForTarget still applies.
	 */
	public static ShinobiNpcEntity.CustomEntity spawnForCommand(
		ServerWorld world,
		ServerPlayerEntity target,
		ShinobiNpcTemplate template,
		int level,
		String encounterType
	) {
		requireCommandSpawnRequest(world, target, template, "command NPC spawn");
		if (!canSpawnForTarget(target, template, encounterType)) return null;
		// Forward-biased forced spawn: 3-9 blocks ahead with slight side offsets.
		Vector3d look = target.func_70040_Z();
		double lx = look.field_72450_a;
		double lz = look.field_72449_c;
		double len = Math.sqrt(lx * lx + lz * lz);
		// When the look vector is almost vertical, the heading comes from yaw. Example: yaw 0
		// gives (-sin 0, cos 0) = (0, 1), so forward is +Z and the side vector is (-1, 0).
		if (len < 0.01) {
			float yaw = target.field_70177_z * ((float)Math.PI / 180F);
			lx = -MathHelper.func_76126_a(yaw);
			lz = MathHelper.func_76134_b(yaw);
			len = Math.sqrt(lx * lx + lz * lz);
		}
		lx /= Math.max(0.01, len);
		lz /= Math.max(0.01, len);
		// Perpendicular on XZ plane.
		double sideX = -lz;
		double sideZ = lx;
		int[] sideOffsets = new int[] { 0, 1, -1, 2, -2 };
		// Columns are tried nearest first, and for each distance centre first and then alternating
		// sides, which gives up to 7 × 5 = 35 columns.
		for (int distance = 3; distance <= 9; distance++) {
			for (int side : sideOffsets) {
				int x = MathHelper.func_76128_c(target.func_226277_ct_() + lx * distance + sideX * side);
				int z = MathHelper.func_76128_c(target.func_226281_cx_() + lz * distance + sideZ * side);
				ShinobiNpcEntity.CustomEntity spawned = trySpawnInColumnNearTarget(
					world,
					target,
					template,
					level,
					encounterType,
					x,
					z
				);
				if (spawned != null) return spawned;
			}
		}
		return null;
	}

	/**
	 * Applies story-state gates in a fixed order. The first active gate removes owned NPCs that do
	 * not belong to that state and ends the visit. Forest mode also spawns, and with no gate
	 * active only owned forest NPCs are removed; no other spawn happens here.
	 */
	private static void tickDedicatedSpawnsForPlayer(ServerWorld world, ServerPlayerEntity player) {
		boolean scheduleEligible;
		try (IceeServerDiagnostics.Scope admission = IceeServerDiagnostics.begin("npc.encounter.player_schedule.admission", 1L, world)) {
			// Players that are func_175149_v, func_184812_l_ or not func_70089_S are skipped
			// entirely, with no cleanup.
			scheduleEligible = player != null && !player.func_175149_v() && !player.func_184812_l_() && player.func_70089_S();
		}
		if (!scheduleEligible) return;
		boolean pvpMatch;
		try (IceeServerDiagnostics.Scope gate = IceeServerDiagnostics.begin("npc.encounter.player_schedule.state_gate", 1L, "pvp_match")) {
			pvpMatch = ShinobiPvpArenaSystem.isInMatch(player);
		}
		// In a PvP match every owned NPC except mission and service ones is removed.
		if (pvpMatch) {
			cleanupOwnedNpcs(world, player);
			return;
		}

		boolean tutorialActive;
		try (IceeServerDiagnostics.Scope gate = IceeServerDiagnostics.begin("npc.encounter.player_schedule.state_gate", 1L, "tutorial")) {
			tutorialActive = ShinobiTutorialSystem.isActive(player);
		}
		if (tutorialActive) {
			cleanupOwnedNonTutorialNpcs(world, player);
			return;
		}

		boolean geninExamActive;
		try (IceeServerDiagnostics.Scope gate = IceeServerDiagnostics.begin("npc.encounter.player_schedule.state_gate", 1L, "genin_exam")) {
			geninExamActive = GeninExamStorySystem.isIrukaFightActive(player);
		}
		if (geninExamActive) {
			cleanupOwnedNonExamNpcs(world, player);
			return;
		}

		boolean chuninExamActive;
		try (IceeServerDiagnostics.Scope gate = IceeServerDiagnostics.begin("npc.encounter.player_schedule.state_gate", 1L, "chunin_finals")) {
			chuninExamActive = ChuninExamStorySystem.isFinalsFightActive(player);
		}
		if (chuninExamActive) {
			cleanupOwnedNonExamNpcs(world, player);
			return;
		}

		boolean joninTrialActive;
		try (IceeServerDiagnostics.Scope gate = IceeServerDiagnostics.begin("npc.encounter.player_schedule.state_gate", 1L, "jonin_trial")) {
			joninTrialActive = JoninTrialStorySystem.shouldBlockAmbientSpawns(player);
		}
		if (joninTrialActive) {
			cleanupOwnedNonExamNpcs(world, player);
			return;
		}

		// While Forest of Death spawns are active, switch to forest-specialized spawning.
		boolean forestModeActive;
		try (IceeServerDiagnostics.Scope gate = IceeServerDiagnostics.begin("npc.encounter.player_schedule.state_gate", 1L, "forest_mode")) {
			forestModeActive = ChuninExamStorySystem.shouldUseForestSpawns(player);
		}
		if (forestModeActive) {
			cleanupOwnedNonForestNpcs(world, player);
			try (IceeServerDiagnostics.Scope spawn = IceeServerDiagnostics.begin("npc.encounter.player_schedule.forest_spawn", 1L, world)) {
				trySpawnForestForPlayer(world, player);
			}
			return;
		}
		cleanupOwnedForestNpcs(world, player);
	}

	/**
	 * Adds one forest NPC, or a team of up to three, when the player owns fewer than three. Every
	 * spawned NPC targets the player.
	 */
	private static void trySpawnForestForPlayer(ServerWorld world, ServerPlayerEntity player) {
		int currentForest = countOwnedForest(world, player);
		// At most three owned forest NPCs per player.
		int targetCap = FOREST_PER_PLAYER_CAP;
		if (currentForest >= targetCap) return;
		if (player.func_70681_au().nextDouble() > FOREST_SPAWN_CHANCE) return;

		// Example: one owned forest NPC leaves room 2. A team roll then spawns min(3, 2) = 2 NPCs;
		// with room 1 a team is never rolled.
		int room = Math.max(0, targetCap - currentForest);
		boolean teamSpawn = room > 1 && player.func_70681_au().nextDouble() < FOREST_TEAM_CHANCE;
		int count = teamSpawn ? Math.min(3, room) : 1;
		String village = teamSpawn ? ShinobiNpcTemplateRegistry.randomForestVillage(player.func_70681_au()) : "";
		String teamId = UUID.randomUUID().toString();
		// The level is two above the player's level, with a floor of 15. Example: player level 20
		// gives 22, and player level 5 gives 15.
		int level = Math.max(15, ProgressionSystem.getLevel(player) + 2);

		for (int i = 0; i < count; i++) {
			ShinobiNpcTemplate template = teamSpawn
				? ShinobiNpcTemplateRegistry.randomForestOfDeathForVillage(village, player.func_70681_au())
				: ShinobiNpcTemplateRegistry.randomForestOfDeath(player.func_70681_au());
			ShinobiNpcEntity.CustomEntity spawned = spawnForestNear(world, player, template, level, teamId, i);
			if (spawned != null) spawned.func_70624_b(player);
		}
	}

	/**
	 * Tries up to 24 random columns 28–51 blocks out. Only columns inside the forest area are
	 * used, and the NPC receives the team id and the target before it is returned.
	 */
	private static ShinobiNpcEntity.CustomEntity spawnForestNear(
		ServerWorld world,
		ServerPlayerEntity target,
		ShinobiNpcTemplate template,
		int level,
		String teamId,
		int teamIndex
	) {
		if (world == null || target == null || template == null) return null;
		Random rng = target.func_70681_au();
		for (int attempt = 0; attempt < 24; attempt++) {
			double angle = rng.nextDouble() * Math.PI * 2.0D;
			int radius = 28 + rng.nextInt(Math.max(1, 24));
			int baseX = target.func_233580_cy_().func_177958_n() + (int) Math.round(Math.cos(angle) * radius);
			int baseZ = target.func_233580_cy_().func_177952_p() + (int) Math.round(Math.sin(angle) * radius);
			// A team member's index shifts its column off the random base. Index 0 moves x by -2
			// and z by +1, index 1 keeps x and moves z by -1, and index 2 moves x by +2 and z by
			// +1.
			int offset = teamIndex - 1;
			int x = baseX + offset * 2;
			int z = baseZ + (teamIndex % 2 == 0 ? 1 : -1);
			if (!ChuninExamStorySystem.isInsideForestOfDeathPosition(world, x + 0.5D, z + 0.5D)) continue;
			ShinobiNpcEntity.CustomEntity spawned = trySpawnInColumnNearTarget(
				world,
				target,
				template,
				level,
				"chunin_forest",
				x,
				z
			);
			if (spawned != null) {
				spawned.setEncounterTeamId(teamId);
				spawned.func_70624_b(target);
				return spawned;
			}
		}
		return null;
	}

	/**
	 * Simple mission spawn. It tries the requested spot and, when water or tree blocks affect that
	 * spot, a 4-block neighbourhood. There is no scheduler, budget or sight check.
	 */
	public static ShinobiNpcEntity.CustomEntity spawnMissionActor(
		ServerWorld world,
		ServerPlayerEntity owner,
		ShinobiNpcTemplate template,
		int level,
		String encounterType,
		BlockPos requestedPosition,
		boolean hostile
	) {
		requireSpawnRequest(world, owner, template, "mission actor spawn");
		if (requestedPosition == null) {
			throw new IllegalArgumentException("Mission actor spawn requires a position.");
		}
		return trySpawnMissionActorAtPositions(
			world,
			owner,
			template,
			level,
			encounterType,
			safeMissionPositions(world, requestedPosition, 4),
			hostile
		);
	}

	/**
	 * Simple mission spawn near an anchor. Candidates come from derivedMissionSpawnPositions,
	 * radius 8, ranked toward preferredPosition.
	 */
	public static ShinobiNpcEntity.CustomEntity spawnMissionActorNearAnchor(
		ServerWorld world,
		ServerPlayerEntity owner,
		ShinobiNpcTemplate template,
		int level,
		String encounterType,
		BlockPos anchor,
		BlockPos preferredPosition,
		boolean hostile
	) {
		requireSpawnRequest(world, owner, template, "derived mission actor spawn");
		if (anchor == null || preferredPosition == null) {
			throw new IllegalArgumentException("Derived mission actor spawn requires an anchor and preferred position.");
		}
		return trySpawnMissionActorAtPositions(
			world,
			owner,
			template,
			level,
			encounterType,
			derivedMissionSpawnPositions(world, anchor, preferredPosition, 8),
			hostile
		);
	}

	/**
	 * Builds a request with only identity fields set. Callers add at least one placement stage
	 * through the with... methods before spawning.
	 */
	public static MissionActorSpawnRequest missionActorRequest(
		ServerWorld world,
		ServerPlayerEntity owner,
		ShinobiNpcTemplate template,
		int level,
		String encounterType,
		UUID missionInstanceId,
		String objectiveId,
		String actorKey,
		String teamId,
		int materializationGeneration,
		boolean hostile
	) {
		return new MissionActorSpawnRequest(
			world,
			owner,
			template,
			level,
			encounterType,
			missionInstanceId,
			objectiveId,
			actorKey,
			teamId,
			materializationGeneration,
			hostile
		);
	}

	/**
	 * PLACED carries an actor. The DEFERRED_ values are retryable conditions, and
	 * REJECTED_INVALID_REQUIREMENT means the request itself is invalid.
	 */
	public enum MissionActorPlacementOutcome {
		PLACED, DEFERRED_SCHEDULER, DEFERRED_ADMISSION_REJECTED, DEFERRED_CHUNK_UNAVAILABLE, DEFERRED_NO_SAFE_POSITION, DEFERRED_NO_VISIBLE_POSITION, REJECTED_INVALID_REQUIREMENT
	}

	//
	// Outcome and, when placed, the actor of one mission placement attempt.
	//
	public static final class MissionActorSpawnResult {
		private final MissionActorPlacementOutcome outcome;
		private final ShinobiNpcEntity.CustomEntity actor;
		private final String detail;

		private MissionActorSpawnResult(MissionActorPlacementOutcome outcome, ShinobiNpcEntity.CustomEntity actor, String detail) {
			this.outcome = outcome;
			this.actor = actor;
			// Detail is never null, so retryReason can fall back to the outcome name.
			this.detail = detail == null ? "" : detail;
		}

		public MissionActorPlacementOutcome getOutcome() {
			return outcome;
		}

		public ShinobiNpcEntity.CustomEntity getActor() {
			return actor;
		}

		public boolean isPlaced() {
			return outcome == MissionActorPlacementOutcome.PLACED && actor != null;
		}

		/**
		 * An empty detail falls back to the outcome name. Example: DEFERRED_SCHEDULER becomes
		 * "deferred_scheduler".
		 */
		public String retryReason() {
			return detail.isEmpty() ? outcome.name().toLowerCase(java.util.Locale.ROOT) : detail;
		}
	}

	/**
	 * Builds a deferral for callers. PLACED or REJECTED_INVALID_REQUIREMENT throws
	 * IllegalArgumentException.
	 */
	public static MissionActorSpawnResult deferredMissionActor(MissionActorPlacementOutcome outcome, String detail) {
		return deferredMissionActorResult(outcome, detail);
	}

	public static MissionActorSpawnResult rejectedMissionActorRequirement(String detail) {
		return rejectedMissionActorResult(detail);
	}

	//
	// Creates a required mission actor, returning null when it could not be placed.
	//
	public static ShinobiNpcEntity.CustomEntity spawnMissionActor(MissionActorSpawnRequest request) {
		// An invalid request throws here, whereas spawnMissionActorResult would return a rejected
		// result.
		requireMissionActorRequest(request, true);
		return spawnMissionActorResult(request).getActor();
	}

	//
	// Creates a mission actor while reporting every retryable rejection as deferred.
	//
	public static MissionActorSpawnResult spawnMissionActorResult(MissionActorSpawnRequest request) {
		// The full placement-stage requirement applies, so a request without any stage is
		// rejected, not deferred.
		String invalid = invalidMissionActorRequest(request, true);
		if (!invalid.isEmpty())
			return rejectedMissionActorResult(invalid);
		// Identity is the actor's search identity plus ":general". Every scheduler refusal, such
		// as the grant being spent or another waiter at the head, is reported as
		// DEFERRED_SCHEDULER.
		if (!beginMissionSpawnRequest(request, missionTerrainActorSearchIdentity(request) + ":general"))
			return deferredMissionActorResult(MissionActorPlacementOutcome.DEFERRED_SCHEDULER, "spawn_scheduler_deferred");
		// Chunk readiness is measured before the search, so an empty candidate list can be
		// reported as DEFERRED_CHUNK_UNAVAILABLE instead of DEFERRED_NO_SAFE_POSITION.
		boolean chunkUnavailable = hasUnavailableMissionAnchor(request);
		ShinobiNpcEntity.CustomEntity probe = createConfiguredMissionProbe(request);
		if (probe == null) {
			finishMissionSpawnRequest(request);
			return deferredMissionActorResult(MissionActorPlacementOutcome.DEFERRED_NO_SAFE_POSITION, "entity_factory_unavailable");
		}
		MissionActorSpawnResult result = null;
		try {
			// The configured probe doubles as the actor that is admitted. The null observer makes
			// visibility come from the request's participants.
			result = trySpawnIdentifiedMissionActorResult(request, probe, missionSpawnCandidates(request, probe), null, chunkUnavailable);
			if (result.isPlaced())
				clearMissionTerrainSearches(request);
			return result;
		} finally {
			// Always runs: it retires the grant and discards the probe unless the probe became the
			// returned actor.
			removeUnusedMissionProbe(probe, result, request);
		}
	}

	public static ShinobiNpcEntity.CustomEntity spawnMissionAmbushActorInSight(MissionActorSpawnRequest request, ServerPlayerEntity observer) {
		requireMissionActorRequest(request, false);
		requireWorldTarget(request.world, observer, "mission ambush observer");
		return spawnMissionAmbushActorInSightResult(request, observer).getActor();
	}

	//
	// Places an ambush actor around one living, non-spectator observer.
	//
	public static MissionActorSpawnResult spawnMissionAmbushActorInSightResult(MissionActorSpawnRequest request, ServerPlayerEntity observer) {
		String invalid = invalidMissionActorRequest(request, false);
		// A different world for the observer, or a missing observer, is a permanent rejection.
		// invalidMissionActorRequest has already handled a null request.
		if (!invalid.isEmpty() || observer == null || request == null || observer.field_70170_p != request.world)
			return rejectedMissionActorResult(invalid.isEmpty() ? "Mission ambush observer is invalid." : invalid);
		// An observer that is func_70128_L, not func_70089_S, or func_175149_v only defers, since
		// the state can change on a later attempt.
		if (observer.field_70128_L || !observer.func_70089_S() || observer.func_175149_v())
			return deferredMissionActorResult(MissionActorPlacementOutcome.DEFERRED_NO_VISIBLE_POSITION, "no_eligible_visible_participant");
		// Each observer gets its own work identity, so ambushes on different players queue
		// separately. Its terrain search uses the same suffix, which lets pruning find the live
		// ticket.
		String ambushWorkIdentity = missionTerrainActorSearchIdentity(request) + ":ambush:" + observer.func_110124_au();
		if (!beginMissionSpawnRequest(request, ambushWorkIdentity))
			return deferredMissionActorResult(MissionActorPlacementOutcome.DEFERRED_SCHEDULER, "spawn_scheduler_deferred");

		// The whole ambush search box around the observer must lie in fully loaded chunks.
		BlockPos observerPosition = observer.func_233580_cy_();
		// Example: an observer at (0, 70, 0) gives a box from x -8 to 9, y 69 to 73 and z -8 to 9.
		AxisAlignedBB ambushSearch = new AxisAlignedBB(observerPosition.func_177958_n() - 8, observerPosition.func_177956_o() - 1, observerPosition.func_177952_p() - 8, observerPosition.func_177958_n() + 8 + 1.0, observerPosition.func_177956_o() + 1 + 2.0, observerPosition.func_177952_p() + 8 + 1.0);
		boolean chunkUnavailable = !VillageMissionChunkSafety.areFullChunksAvailable(request.world, ambushSearch);
		ShinobiNpcEntity.CustomEntity probe = createConfiguredMissionProbe(request);
		if (probe == null) {
			finishMissionSpawnRequest(request);
			return deferredMissionActorResult(MissionActorPlacementOutcome.DEFERRED_NO_SAFE_POSITION, "entity_factory_unavailable");
		}
		MissionActorSpawnResult result = null;
		try {
			result = trySpawnIdentifiedMissionActorResult(request, probe, ambushSpawnCandidates(request.world, observer, request.fallbackIndex, probe, missionTerrainSearchIdentity(request, "ambush:" + observer.func_110124_au()), request.attemptOrdinal), observer, chunkUnavailable);
			if (result.isPlaced())
				clearMissionTerrainSearches(request);
			return result;
		} finally {
			removeUnusedMissionProbe(probe, result, request);
		}
	}

	/**
	 * Orders candidates by stage, dropping duplicates: the authored spot if it passes, then the
	 * local terrain search, then positions around a participant. When escort catch-up is set, only
	 * the participant stage is used.
	 */
	private static List<BlockPos> missionSpawnCandidates(MissionActorSpawnRequest request, ShinobiNpcEntity.CustomEntity probe) {
		if (request.escortFollowPreference != null)
			return participantMissionSpawnPositions(request, probe);
		Set<BlockPos> ordered = new LinkedHashSet<>();
		addSafeMissionCandidate(request.world, probe, ordered, request.authoredPosition);
		// With no local anchor the authored spot anchors the search; with no authored spot the
		// anchor is also the preference. A request with neither skips the local stage.
		BlockPos localAnchor = request.localAnchor == null ? request.authoredPosition : request.localAnchor;
		BlockPos localPreference = request.authoredPosition == null ? localAnchor : request.authoredPosition;
		if (localAnchor != null && localPreference != null) {
			for (BlockPos position : strictMissionSpawnPositions(request.world, probe, localAnchor, localPreference, request.localSearchRadius, missionTerrainSearchIdentity(request, "local"), request.attemptOrdinal))
				ordered.add(position);
		}
		for (BlockPos position : participantMissionSpawnPositions(request, probe))
			ordered.add(position);
		return new ArrayList<>(ordered);
	}

	/**
	 * Adds the authored spot only when it is inside the world border, its chunk is full, one
	 * discovery unit can be claimed, and isMissionTerrainCandidateSafe passes. Claiming only
	 * happens when the chunk is ready.
	 */
	private static void addSafeMissionCandidate(ServerWorld world, ShinobiNpcEntity.CustomEntity probe, Set<BlockPos> candidates, BlockPos position) {
		if (world == null || candidates == null || position == null || !world.func_175723_af().func_177746_a(position))
			return;
		boolean fullChunkAvailable = VillageMissionChunkSafety.isFullChunkAvailable(world, position);
		if (fullChunkAvailable && claimMissionWorldWork(world, true, 1) <= 0)
			return;
		if (!inspectMissionCandidateIfChunkReady(fullChunkAvailable, () -> isMissionTerrainCandidateSafe(world, probe, position)))
			return;
		candidates.add(position.func_185334_h());
	}

	/**
	 * Runs the inspection only when the chunk is ready, so terrain is never read from a chunk that
	 * is not fully loaded. A null inspection yields false.
	 */
	static boolean inspectMissionCandidateIfChunkReady(boolean fullChunkAvailable, BooleanSupplier inspection) {
		return fullChunkAvailable && inspection != null && inspection.getAsBoolean();
	}

	/**
	 * Builds candidates around a chosen participant. The result is empty until 40 pending ticks
	 * have passed, or when no participant in the window is eligible.
	 */
	private static List<BlockPos> participantMissionSpawnPositions(MissionActorSpawnRequest request, ShinobiNpcEntity.CustomEntity probe) {
		List<BlockPos> out = new ArrayList<>();
		if (request.eligiblePendingTicks < 40L)
			return out;
		if (!request.visibilityParticipants.isEmpty()) {
			// Rotation start depends on the attempt. Example: three participants and
			// attemptOrdinal 5 give floorMod(4, 3) = 1, so the second participant is tried first.
			int start = Math.floorMod(request.attemptOrdinal - 1, request.visibilityParticipants.size());
			for (int offset = 0; offset < Math.min(GENERAL_MISSION_VISIBILITY_PARTICIPANT_LIMIT, request.visibilityParticipants.size()); offset++) {
				// This writes the chosen participant into the request.
				// configureMissionActorForAdmission later targets the same participant when the
				// request is hostile and there is no observer.
				request.fallbackParticipant = request.visibilityParticipants.get((start + offset) % request.visibilityParticipants.size());
				if (isEligibleMissionFallbackParticipant(request))
					break;
			}
		}
		ServerPlayerEntity participant = request.fallbackParticipant;
		BlockPos activationAnchor = request.activationAnchor;
		// If no participant in the window was eligible, the last one tried stays recorded and this
		// check fails, so no candidates are returned.
		if (!isEligibleMissionFallbackParticipant(request))
			return out;
		// Example: fallbackIndex -1 gives floorMod(-1, 8) = 7, so the preferred spot is the
		// participant's block plus {-2, 5}.
		int[] offset = GENERAL_MISSION_PARTICIPANT_OFFSETS[Math.floorMod(request.fallbackIndex, GENERAL_MISSION_PARTICIPANT_OFFSETS.length)];
		BlockPos participantAnchor = participant.func_233580_cy_();
		BlockPos preferred = new BlockPos(participant.func_233580_cy_().func_177958_n() + offset[0], participantAnchor.func_177956_o(), participant.func_233580_cy_().func_177952_p() + offset[1]);
		if (request.escortFollowPreference != null)
			preferred = request.escortFollowPreference;
		// The search spans 8 blocks horizontally and 8 vertically around the participant, limited
		// to the recovery area. The activation anchor's Y is the layer that a known standing
		// height must reach within one block.
		for (BlockPos position : strictMissionSpawnPositions(request.world, probe, participantAnchor, preferred, 8, missionTerrainSearchIdentity(request, "participant:" + participant.func_110124_au()), request.attemptOrdinal, 8, candidate -> withinParticipantRecoveryArea(request, participantAnchor, candidate), Integer.valueOf(activationAnchor.func_177956_o()))) {
			if (withinParticipantRecoveryArea(request, participantAnchor, position))
				out.add(position);
		}
		return out;
	}

	/**
	 * True when the candidate is within 4 blocks of the activation anchor's height, within 8
	 * blocks horizontally of the participant's block centre, and within activationRadius of the
	 * activation anchor's centre. Any null argument gives false.
	 */
	static boolean withinRecoveryArea(BlockPos activation, double activationRadius, BlockPos participant, BlockPos candidate) {
		return activation != null && participant != null && candidate != null && Math.abs(candidate.func_177956_o() - activation.func_177956_o()) <= 4 && isWithinHorizontalMissionRadius(candidate.func_177958_n() + 0.5, candidate.func_177952_p() + 0.5, participant.func_177958_n() + 0.5, participant.func_177952_p() + 0.5, 8.0) && isWithinHorizontalMissionRadius(candidate.func_177958_n() + 0.5, candidate.func_177952_p() + 0.5, activation.func_177958_n() + 0.5, activation.func_177952_p() + 0.5, activationRadius);
	}

	private static boolean withinParticipantRecoveryArea(MissionActorSpawnRequest request, BlockPos participant, BlockPos candidate) {
		// For escort catch-up the horizontal test uses the guide's exact position and a 6-block
		// radius, the height test uses the guide's block, and escortPlacementAllowed must accept
		// the candidate.
		if (request.escortFollowPreference != null)
			return Math.abs(candidate.func_177956_o() - participant.func_177956_o()) <= 4 && isWithinHorizontalMissionRadius(candidate.func_177958_n() + 0.5, candidate.func_177952_p() + 0.5, request.fallbackParticipant.func_226277_ct_(), request.fallbackParticipant.func_226281_cx_(), 6.0) && request.escortPlacementAllowed.test(candidate);
		return withinRecoveryArea(request.activationAnchor, request.activationRadius, participant, candidate);
	}

	/**
	 * True when any non-null height lies within 1.0 of objectiveY. Example: heights {62.0, 64.5}
	 * with objectiveY 65 match through 64.5.
	 */
	static boolean hasRecoveryLayerConnection(Iterable<Double> standingHeights, double objectiveY) {
		for (Double height : standingHeights) {
			if (height != null && Math.abs(height.doubleValue() - objectiveY) <= 1.0)
				return true;
		}
		return false;
	}

	//
	// Confirms that the recorded participant is still in the request's world, alive, not spectator-mode,
	// in a fully loaded chunk, within four blocks of the anchor's height, and horizontally inside the activation radius.
	//
	private static boolean isEligibleMissionFallbackParticipant(MissionActorSpawnRequest request) {
		if (request == null || request.world == null)
			return false;
		ServerPlayerEntity participant = request.fallbackParticipant;
		BlockPos activationAnchor = request.activationAnchor;
		if (participant == null || activationAnchor == null || participant.field_70170_p != request.world || participant.field_70128_L || !participant.func_70089_S() || participant.func_175149_v())
			return false;
		// The anchor must be inside the world border, and the participant's own chunk must be
		// full, because candidates are searched around the participant.
		if (!request.world.func_175723_af().func_177746_a(activationAnchor) || !VillageMissionChunkSafety.isFullChunkAvailable(request.world, participant.func_233580_cy_()))
			return false;
		if (Math.abs(participant.func_233580_cy_().func_177956_o() - activationAnchor.func_177956_o()) > 4)
			return false;
		double activationX = activationAnchor.func_177958_n() + 0.5;
		double activationZ = activationAnchor.func_177952_p() + 0.5;
		return isWithinHorizontalMissionRadius(participant.func_226277_ct_(), participant.func_226281_cx_(), activationX, activationZ, request.activationRadius);
	}

	/**
	 * Simple ambush path. Candidates come from the probe-free layer search and are tried in order,
	 * with sight checked before and after admission. No scheduler, budget or reservation is
	 * involved.
	 */
	public static ShinobiNpcEntity.CustomEntity spawnMissionAmbushActorInSight(ServerWorld world, ServerPlayerEntity owner, ServerPlayerEntity observer, ShinobiNpcTemplate template, int level, String encounterType, int attackerIndex) {
		requireSpawnRequest(world, owner, template, "mission ambush actor spawn");
		requireWorldTarget(world, observer, "mission ambush observer");
		if (!observer.func_70089_S() || observer.func_175149_v())
			return null;
		for (BlockPos position : ambushSpawnCandidates(world, observer, attackerIndex)) {
			ShinobiNpcEntity.CustomEntity npc = trySpawnMissionAmbushActorAt(world, owner, observer, template, level, encounterType, position);
			if (npc != null)
				return npc;
		}
		return null;

	}

	private static List<BlockPos> ambushSpawnCandidates(ServerWorld world, ServerPlayerEntity observer, int attackerIndex) {
		return ambushSpawnCandidates(world, observer, attackerIndex, null, "legacy", 1);
	}

	private static List<BlockPos> ambushSpawnCandidates(ServerWorld world, ServerPlayerEntity observer, int attackerIndex, ShinobiNpcEntity.CustomEntity probe, String searchIdentity, int attemptOrdinal) {
		List<BlockPos> out = new ArrayList<>();
		// Lists ambush spots around the observer, filtered to the 3–8 block band, ranked and
		// capped at 867. A null world or observer gives an empty list.
		if (world == null || observer == null)
			return out;
		BlockPos anchor = observer.func_233580_cy_();
		List<BlockPos> reachable;
		if (probe == null) {
			// Without a probe the layer grows with a fixed predicate: world border, full chunk and
			// isMissionSpawnPosSafe. The search is not cached.
			reachable = connectedMissionLayer(anchor, AMBUSH_MAX_RADIUS, AMBUSH_MAX_VERTICAL_OFFSET, AMBUSH_TERRAIN_SEARCH_LIMIT, candidate -> world.func_175723_af().func_177746_a(candidate) && VillageMissionChunkSafety.isFullChunkAvailable(world, candidate) && isMissionSpawnPosSafe(world, candidate));
		} else {
			Vector3d look = ambushHorizontalLook(observer);
			// The preferred point lies 3 blocks out along the look direction, turned by this
			// attacker's stagger angle, and seeds the ranking of the cached strict search.
			double angle = Math.atan2(look.field_72449_c, look.field_72450_a) + ambushStaggerAngle(attackerIndex);
			BlockPos preferred = new BlockPos(observer.func_226277_ct_() + Math.cos(angle) * 3.0, anchor.func_177956_o(), observer.func_226281_cx_() + Math.sin(angle) * 3.0);
			reachable = strictMissionSpawnPositions(world, probe, anchor, preferred, AMBUSH_MAX_RADIUS, searchIdentity, attemptOrdinal);
		}
		for (BlockPos candidate : reachable) {
			if (isWithinAmbushRadius(observer, candidate))
				out.add(candidate);
		}
		Vector3d horizontalLook = ambushHorizontalLook(observer);
		double preferredAngle = Math.atan2(horizontalLook.field_72449_c, horizontalLook.field_72450_a) + ambushStaggerAngle(attackerIndex);
		// Example: attackerIndex 7 gives stagger +32 degrees (7 mod 5 = 2) and a preferred radius
		// of 3 + (7 mod 6) = 4 blocks.
		double preferredRadius = 3.0D + Math.floorMod(attackerIndex, 6);
		Collections.sort(out, (left, right) -> compareAmbushSpawnCandidate(observer, horizontalLook, preferredAngle, preferredRadius, left, right));
		if (out.size() > 867)
			return new ArrayList<>(out.subList(0, 867));
		return out;
	}

	/**
	 * Builds up to 16 positions: the first 8 always, plus up to 8 more rotating through the
	 * remainder by attempt. Example with 20 positions: attempt 1 adds indices 8–15, attempt 2 adds
	 * 16–19 and 8–11, and attempt 3 starts at 16 mod 12 = 4 and adds 12–19.
	 */
	static List<BlockPos> missionAttemptWindow(List<BlockPos> positions, int attemptOrdinal) {
		List<BlockPos> window = new ArrayList<>();
		if (positions == null || positions.isEmpty())
			return window;
		int limit = Math.min(16, positions.size());
		int priorityCount = Math.min(GENERAL_MISSION_PRIORITY_PREFIX, limit);
		for (int index = 0; index < priorityCount; index++)
			window.add(positions.get(index));
		int remainingCount = positions.size() - priorityCount;
		int rotatingSlots = limit - priorityCount;
		if (remainingCount <= 0 || rotatingSlots <= 0)
			return window;
		long pageOffset = (long) Math.max(0, attemptOrdinal - 1) * rotatingSlots;
		int start = Math.floorMod(pageOffset, remainingCount);
		for (int index = 0; index < rotatingSlots; index++)
			window.add(positions.get(priorityCount + (start + index) % remainingCount));
		return window;
	}

	/**
	 * Orders ambush spots: inside the forward cone first, then smallest angle from the preferred
	 * angle, then radius closest to the preferred radius, then smallest height difference, then x,
	 * z and y ascending so the order is deterministic.
	 */
	private static int compareAmbushSpawnCandidate(ServerPlayerEntity observer, Vector3d horizontalLook, double preferredAngle, double preferredRadius, BlockPos left, BlockPos right) {
		boolean leftForward = isInsideAmbushForwardCone(observer, horizontalLook, left);
		boolean rightForward = isInsideAmbushForwardCone(observer, horizontalLook, right);
		if (leftForward != rightForward)
			return leftForward ? -1 : 1;
		double leftAngle = ambushAngularDistance(observer, left, preferredAngle);
		double rightAngle = ambushAngularDistance(observer, right, preferredAngle);
		int angleComparison = Double.compare(leftAngle, rightAngle);
		if (angleComparison != 0)
			return angleComparison;
		double leftRadius = Math.sqrt(ambushHorizontalDistanceSq(observer, left));
		double rightRadius = Math.sqrt(ambushHorizontalDistanceSq(observer, right));
		int radiusComparison = Double.compare(Math.abs(leftRadius - preferredRadius), Math.abs(rightRadius - preferredRadius));
		if (radiusComparison != 0)
			return radiusComparison;
		int leftY = Math.abs(left.func_177956_o() - observer.func_233580_cy_().func_177956_o());
		int rightY = Math.abs(right.func_177956_o() - observer.func_233580_cy_().func_177956_o());
		if (leftY != rightY)
			return Integer.compare(leftY, rightY);
		if (left.func_177958_n() != right.func_177958_n())
			return Integer.compare(left.func_177958_n(), right.func_177958_n());
		if (left.func_177952_p() != right.func_177952_p())
			return Integer.compare(left.func_177952_p(), right.func_177952_p());
		return Integer.compare(left.func_177956_o(), right.func_177956_o());
	}

	private static boolean isWithinAmbushRadius(ServerPlayerEntity observer, BlockPos position) {
		double distanceSq = ambushHorizontalDistanceSq(observer, position);
		// Measured from the observer's exact position to the block centre. Example: a block offset
		// of (7.5, 0.5) gives 56.5, inside the 9–64 band.
		return distanceSq >= 9.0D && distanceSq <= 64.0D && Math.abs(position.func_177956_o() - observer.func_233580_cy_().func_177956_o()) <= 1;
	}

	/**
	 * Squared horizontal distance from the observer's exact position to the block centre.
	 */
	private static double ambushHorizontalDistanceSq(ServerPlayerEntity observer, BlockPos position) {
		double x = position.func_177958_n() + 0.5 - observer.func_226277_ct_();
		double z = position.func_177952_p() + 0.5 - observer.func_226281_cx_();
		return x * x + z * z;
	}

	private static Vector3d ambushHorizontalLook(ServerPlayerEntity observer) {
		Vector3d look = observer.func_70040_Z();
		double length = Math.sqrt(look.field_72450_a * look.field_72450_a + look.field_72449_c * look.field_72449_c);
		// When looking nearly straight up or down, the heading comes from yaw using the same π/180
		// factor as spawnForCommand. Otherwise the look vector is flattened to XZ and normalized.
		if (length < 0.01D) {
			float yaw = observer.field_70177_z * 0.017453292F;
			return new Vector3d(-MathHelper.func_76126_a(yaw), 0.0D, MathHelper.func_76134_b(yaw));
		}
		return new Vector3d(look.field_72450_a / length, 0.0D, look.field_72449_c / length);
	}

	private static double ambushStaggerAngle(int attackerIndex) {
		// Spreads attackers around the look direction by index mod 5: 0 straight ahead, 1 at -32,
		// 2 at +32, 3 at -55 and 4 at +55 degrees.
		switch (Math.floorMod(attackerIndex, 5)) {
		case 1:
			return Math.toRadians(-32.0D);
		case 2:
			return Math.toRadians(32.0D);
		case 3:
			return Math.toRadians(-55.0D);
		case 4:
			return Math.toRadians(55.0D);
		default:
			return 0.0D;
		}
	}

	private static boolean isInsideAmbushForwardCone(ServerPlayerEntity observer, Vector3d horizontalLook, BlockPos position) {
		double x = position.func_177958_n() + 0.5 - observer.func_226277_ct_();
		double z = position.func_177952_p() + 0.5 - observer.func_226281_cx_();
		double length = Math.sqrt(x * x + z * z);
		// The cosine of the angle between the look direction and the offset must be at least 0.5.
		// Example: looking along +X, an offset of (1, 1) has cosine 0.707 and counts, while (0, 1)
		// has 0 and does not; a zero-length offset never counts.
		return length > 0.000001D && (horizontalLook.field_72450_a * x + horizontalLook.field_72449_c * z) / length >= AMBUSH_FORWARD_CONE_COS;
	}

    private static double ambushAngularDistance(ServerPlayerEntity observer,
                                                BlockPos position,
                                                double preferredAngle) {
        double x = position.func_177958_n() + 0.5D - observer.func_226277_ct_();
        double z = position.func_177952_p() + 0.5D - observer.func_226281_cx_();
        double difference = Math.atan2(z, x) - preferredAngle;
        // atan2(sin, cos) wraps the difference into -π..π before the absolute value. Example: a
        // difference of 350 degrees becomes 10 degrees.
        return Math.abs(Math.atan2(Math.sin(difference), Math.cos(difference)));
    }

    private static ShinobiNpcEntity.CustomEntity trySpawnMissionAmbushActorAt(ServerWorld world,
                                                                              ServerPlayerEntity owner,
                                                                              ServerPlayerEntity observer,
                                                                              ShinobiNpcTemplate template,
                                                                              int level,
                                                                              String encounterType,
                                                                              BlockPos position) {
        // Checks the spot, creates and configures the actor, then places it. Sight is tested
        // before admission and again after it; a failed post-admission check discards the admitted
        // actor.
        if (position == null || !isMissionSpawnPosSafe(world, position))
            return null;
        ShinobiNpcEntity.CustomEntity npc = createMissionActorEntity(world, template);
        if (npc == null)
            return null;
        npc.configure(template, level, owner, encounterType);
        npc.func_110163_bv();
        npc.func_70624_b(observer);
        // Failed placement, func_226669_j_ or sight returns null before admission; the entity is
        // then never added to the world.
        boolean placed = ShinobiNpcSpawnSafety.placeForSpawn(world, npc, position, true, true);
        if (!placed || !world.func_226669_j_(npc) || !hasAmbushLineOfSight(world, observer, npc))
            return null;
        if (!world.func_217376_c(npc))
            return null;
        if (!npc.func_70089_S()
                || npc.field_70128_L
                || !isMissionSpawnPosSafe(world, npc.func_233580_cy_())
                || !world.func_226669_j_(npc)
                || !hasAmbushLineOfSight(world, observer, npc)) {
            npc.func_70106_y();
            return null;
        }
        return npc;
    }

    private static boolean hasAmbushLineOfSight(ServerWorld world,
                                                ServerPlayerEntity observer,
                                                ShinobiNpcEntity.CustomEntity npc) {
        return hasMissionLineOfSight(world, observer, npc);
    }

    private static boolean hasMissionLineOfSight(ServerWorld world,
                                                 ServerPlayerEntity observer,
                                                 ShinobiNpcEntity.CustomEntity npc) {
        return missionLineOfSightStatus(world, observer, npc) == MissionVisibilityStatus.VISIBLE;
    }

    /**
     * Visibility outcomes. CHUNK_UNAVAILABLE and BUDGET_EXHAUSTED are retryable; BLOCKED means no
     * ray was clear.
     */
    private enum MissionVisibilityStatus {
        VISIBLE,
        BLOCKED,
        CHUNK_UNAVAILABLE,
        BUDGET_EXHAUSTED
    }

    /**
     * A VISIBLE proof records the observer, the eye position, the target point and the actor box
     * at proof time. isMissionVisibilityProofStillValid requires all four to be unchanged after
     * admission.
     */
    private static final class MissionVisibilityProof {
        private final MissionVisibilityStatus status;
        private final ServerPlayerEntity observer;
        private final Vector3d start;
        private final Vector3d target;
        private final AxisAlignedBB bounds;

        private MissionVisibilityProof(MissionVisibilityStatus status,
                                       ServerPlayerEntity observer,
                                       Vector3d start,
                                       Vector3d target,
                                       AxisAlignedBB bounds) {
            this.status = status;
            this.observer = observer;
            this.start = start;
            this.target = target;
            this.bounds = bounds;
        }
    }

    private static MissionVisibilityStatus missionLineOfSightStatus(ServerWorld world,
                                                                    ServerPlayerEntity observer,
                                                                    ShinobiNpcEntity.CustomEntity npc) {
        return missionLineOfSightProof(world, observer, npc, false, null).status;
    }

    /**
     * Casts up to five rays from the observer's eye to points on the actor's box, claiming one ray
     * unit per target from the request and the world budget. The first clear ray yields a VISIBLE
     * proof. If the budget runs out, BUDGET_EXHAUSTED is returned at once.
     */
    private static MissionVisibilityProof missionLineOfSightProof(ServerWorld world,
                                                                  ServerPlayerEntity observer,
                                                                  ShinobiNpcEntity.CustomEntity npc,
                                                                  boolean reservePostAdmissionRay,
                                                                  @Nullable MissionActorSpawnRequest request) {
        // An ineligible observer yields BLOCKED without claiming any budget.
        if (world == null
                || observer == null
                || npc == null
                || observer.field_70170_p != world
                || observer.field_70128_L
                || !observer.func_70089_S()
                || observer.func_175149_v())
            return missionVisibilityStatus(MissionVisibilityStatus.BLOCKED);
        Vector3d observerEye = observer.func_174824_e(1.0F);
        AxisAlignedBB finalBounds = npc.func_174813_aQ();
        List<Vector3d> targets = missionVisibilityTargets(finalBounds);
        boolean chunkUnavailable = false;
        for (Vector3d target : targets) {
            if (claimMissionRayWork(request, world, 1) <= 0)
                return missionVisibilityStatus(MissionVisibilityStatus.BUDGET_EXHAUSTED);
            // A ray through chunks that are not loaded is skipped, not cast. If no later ray is
            // clear, the result is CHUNK_UNAVAILABLE rather than BLOCKED.
            if (!areMissionRayChunksAvailable(world, observerEye, target)) {
                chunkUnavailable = true;
                continue;
            }
            if (isClearMissionRay(world, observer, observerEye, target)) {
                // One more unit is charged up front for the single ray that
                // isMissionVisibilityProofStillValid casts after admission, which claims no budget
                // itself.
                if (reservePostAdmissionRay && claimMissionRayWork(request, world, 1) <= 0)
                    return missionVisibilityStatus(MissionVisibilityStatus.BUDGET_EXHAUSTED);
                return new MissionVisibilityProof(
                        MissionVisibilityStatus.VISIBLE,
                        observer,
                        observerEye,
                        target,
                        finalBounds);
            }
        }
        return missionVisibilityStatus(chunkUnavailable
                ? MissionVisibilityStatus.CHUNK_UNAVAILABLE
                : MissionVisibilityStatus.BLOCKED);
    }

    private static MissionVisibilityProof missionVisibilityStatus(MissionVisibilityStatus status) {
        return new MissionVisibilityProof(status, null, null, null, null);
    }

    /**
     * Returns the points on an actor's bounds that are tested for line of
     * sight: torso, upper body, head and both sides of the upper body.
     */
    static List<Vector3d> missionVisibilityTargets(AxisAlignedBB bounds) {
        List<Vector3d> targets = new ArrayList<Vector3d>();
        if (bounds == null)
            return targets;
        // Example: a box from y 64 to 65.8 and x 10.2 to 10.8 gives torso 64.9, upper 65.332, head
        // 65.62 and side points at x 10.32 and 10.68. The height floor of 0.1 keeps points
        // distinct for flat boxes.
        double centerX = (bounds.field_72340_a + bounds.field_72336_d) * 0.5D;
        double centerZ = (bounds.field_72339_c + bounds.field_72334_f) * 0.5D;
        double height = Math.max(0.1D, bounds.field_72337_e - bounds.field_72338_b);
        double torsoY = bounds.field_72338_b + height * 0.5D;
        double upperY = bounds.field_72338_b + height * 0.74D;
        double headY = bounds.field_72338_b + height * 0.90D;
        double lateral = Math.max(0.0D, (bounds.field_72336_d - bounds.field_72340_a) * 0.30D);
        targets.add(new Vector3d(centerX, torsoY, centerZ));
        targets.add(new Vector3d(centerX, upperY, centerZ));
        targets.add(new Vector3d(centerX, headY, centerZ));
        targets.add(new Vector3d(centerX - lateral, upperY, centerZ));
        targets.add(new Vector3d(centerX + lateral, upperY, centerZ));
        return targets;
    }

    /**
     * True if any non-null target has a clear ray according to rayClear, which lets tests pass a
     * ray test that needs no world. Null arguments give false.
     */
    static boolean anyMissionVisibilityRayClear(Vector3d start,
                                                List<Vector3d> targets,
                                                BiPredicate<Vector3d, Vector3d> rayClear) {
        if (start == null || targets == null || rayClear == null)
            return false;
        for (Vector3d target : targets) {
            if (target != null && rayClear.test(start, target))
                return true;
        }
        return false;
    }

    private static boolean isClearMissionRay(ServerWorld world,
                                             ServerPlayerEntity observer,
                                             Vector3d start,
                                             Vector3d end) {
        // Block collision shapes count, fluids are ignored, and only a MISS result means no block
        // lies between the two points.
        return world.func_217299_a(new RayTraceContext(
                start,
                end,
                RayTraceContext.BlockMode.COLLIDER,
                RayTraceContext.FluidMode.NONE,
                observer)).func_216346_c() == RayTraceResult.Type.MISS;
    }

    /**
     * A ray only counts as available when every chunk it crosses is loaded;
     * otherwise its result is unproven.
     */
    private static boolean areMissionRayChunksAvailable(ServerWorld world,
                                                        Vector3d start,
                                                        Vector3d end) {
        if (world == null)
            return false;
        List<ChunkPos> crossed = missionRayChunks(start, end);
        if (crossed.isEmpty())
            return false;
        for (ChunkPos chunk : crossed) {
            // The ray counts as available only if func_225313_a returns a chunk for every chunk
            // column it crosses.
            if (world.func_72863_F().func_225313_a(chunk.field_77276_a, chunk.field_77275_b) == null)
                return false;
        }
        return true;
    }

    /**
     * Lists the chunk columns, in order, that a ray passes through, by stepping block by block
     * along X, Y and Z. Consecutive duplicates are not added. Non-finite coordinates give an empty
     * list.
     */
    static List<ChunkPos> missionRayChunks(Vector3d start, Vector3d end) {
        List<ChunkPos> chunks = new ArrayList<ChunkPos>();
        if (start == null
                || end == null
                || !Double.isFinite(start.field_72450_a)
                || !Double.isFinite(start.field_72448_b)
                || !Double.isFinite(start.field_72449_c)
                || !Double.isFinite(end.field_72450_a)
                || !Double.isFinite(end.field_72448_b)
                || !Double.isFinite(end.field_72449_c))
            return chunks;
        // A zero-length ray touches only the chunk of its start point.
        if (start.equals(end)) {
            chunks.add(new ChunkPos(
                    MathHelper.func_76128_c(start.field_72450_a) >> 4,
                    MathHelper.func_76128_c(start.field_72449_c) >> 4));
            return chunks;
        }

        // Both endpoints are pushed outward by 1.0E-7 of the ray, as the block
        // ray trace does, so boundary voxels it touches are walked as well.
        // The traversal is bounded and fails closed.
        double vanillaRayEpsilon = 1.0E-7D;
        double originalDeltaX = end.field_72450_a - start.field_72450_a;
        double originalDeltaY = end.field_72448_b - start.field_72448_b;
        double originalDeltaZ = end.field_72449_c - start.field_72449_c;
        double adjustedStartX = start.field_72450_a - vanillaRayEpsilon * originalDeltaX;
        double adjustedStartY = start.field_72448_b - vanillaRayEpsilon * originalDeltaY;
        double adjustedStartZ = start.field_72449_c - vanillaRayEpsilon * originalDeltaZ;
        double adjustedEndX = end.field_72450_a + vanillaRayEpsilon * originalDeltaX;
        double adjustedEndY = end.field_72448_b + vanillaRayEpsilon * originalDeltaY;
        double adjustedEndZ = end.field_72449_c + vanillaRayEpsilon * originalDeltaZ;

        // Walking starts in the block holding the adjusted start, so its chunk is always the first
        // entry.
        int blockX = MathHelper.func_76128_c(adjustedStartX);
        int blockY = MathHelper.func_76128_c(adjustedStartY);
        int blockZ = MathHelper.func_76128_c(adjustedStartZ);
        chunks.add(new ChunkPos(blockX >> 4, blockZ >> 4));

        double deltaX = adjustedEndX - adjustedStartX;
        double deltaY = adjustedEndY - adjustedStartY;
        double deltaZ = adjustedEndZ - adjustedStartZ;
        int stepX = deltaX == 0.0D ? 0 : (deltaX > 0.0D ? 1 : -1);
        int stepY = deltaY == 0.0D ? 0 : (deltaY > 0.0D ? 1 : -1);
        int stepZ = deltaZ == 0.0D ? 0 : (deltaZ > 0.0D ? 1 : -1);

        // stepTime is the ray fraction needed to cross one block on that axis. Example: a ray from
        // x 2.5 to 18.5 has stepTimeX 1/16 = 0.0625.
        double stepTimeX = stepX == 0 ? Double.MAX_VALUE : (double) stepX / deltaX;
        double stepTimeY = stepY == 0 ? Double.MAX_VALUE : (double) stepY / deltaY;
        double stepTimeZ = stepZ == 0 ? Double.MAX_VALUE : (double) stepZ / deltaZ;

        double fractionX = adjustedStartX - (double) MathHelper.func_76128_c(adjustedStartX);
        double fractionY = adjustedStartY - (double) MathHelper.func_76128_c(adjustedStartY);
        double fractionZ = adjustedStartZ - (double) MathHelper.func_76128_c(adjustedStartZ);

        // nextTime is the fraction at which the ray first crosses a block boundary on that axis.
        // Example: start x 2.5 moving up gives 0.0625 × 0.5 = 0.03125, and an axis with no
        // movement gets a huge value so it is not chosen.
        double nextTimeX = stepTimeX * (stepX > 0 ? 1.0D - fractionX : fractionX);
        double nextTimeY = stepTimeY * (stepY > 0 ? 1.0D - fractionY : fractionY);
        double nextTimeZ = stepTimeZ * (stepZ > 0 ? 1.0D - fractionZ : fractionZ);

        int traversalLimit = 4096;
        int traversedBlocks = 0;
        // Continues while any boundary crossing falls within the ray. In the example, x reaches 16
        // at fraction 0.84375, which adds chunk (1, 0) after (0, 0); the crossing at 1.03125 ends
        // the walk.
        while (nextTimeX <= 1.0D || nextTimeY <= 1.0D || nextTimeZ <= 1.0D) {
            if (traversedBlocks++ >= traversalLimit) {
                // Pathological geometry fails closed: an empty list counts as unavailable.
                chunks.clear();
                return chunks;
            }
            // The axis with the earliest crossing advances. On ties X loses to Y and to Z, and Y
            // loses to Z.
            if (nextTimeX < nextTimeY) {
                if (nextTimeX < nextTimeZ) {
                    blockX += stepX;
                    nextTimeX += stepTimeX;
                } else {
                    blockZ += stepZ;
                    nextTimeZ += stepTimeZ;
                }
            } else if (nextTimeY < nextTimeZ) {
                blockY += stepY;
                nextTimeY += stepTimeY;
            } else {
                blockZ += stepZ;
                nextTimeZ += stepTimeZ;
            }
            ChunkPos chunk = new ChunkPos(blockX >> 4, blockZ >> 4);
            if (!chunk.equals(chunks.get(chunks.size() - 1)))
                chunks.add(chunk);
        }
        return chunks;
    }

    /**
     * Variant that takes a fixed candidate list and does not seek a scheduler grant. The loop
     * below runs only while remainingAdmissionAttempts from an earlier grant is positive. The
     * probe is still discarded unless it became the actor.
     */
    private static ShinobiNpcEntity.CustomEntity trySpawnIdentifiedMissionActorAtPositions(MissionActorSpawnRequest request,
                                                                                            List<BlockPos> positions,
                                                                                            ServerPlayerEntity observer) {
        ShinobiNpcEntity.CustomEntity probe = createConfiguredMissionProbe(request);
        if (probe == null)
            return null;
        MissionActorSpawnResult result = null;
        try {
            result = trySpawnIdentifiedMissionActorResult(request, probe, positions, observer, false);
            return result.getActor();
        } finally {
            removeUnusedMissionProbe(probe, result, request);
        }
    }

    /**
     * Tries the candidate positions in order until an actor is admitted or the
     * attempt budget runs out. Positions that were not tried are released back
     * to the terrain searches of this actor.
     */
    private static MissionActorSpawnResult trySpawnIdentifiedMissionActorResult(MissionActorSpawnRequest request,
                                                                                ShinobiNpcEntity.CustomEntity configuredProbe,
                                                                                List<BlockPos> positions,
                                                                                ServerPlayerEntity observer,
                                                                                boolean chunkUnavailable) {
        // An empty list is a deferral. Its reason depends only on whether the caller already saw
        // missing chunks.
        if (positions == null || positions.isEmpty())
            return deferredMissionActorResult(chunkUnavailable
                            ? MissionActorPlacementOutcome.DEFERRED_CHUNK_UNAVAILABLE
                            : MissionActorPlacementOutcome.DEFERRED_NO_SAFE_POSITION,
                    chunkUnavailable ? "chunk_unavailable" : "no_safe_position");
        boolean foundSafePosition = false;
        boolean foundVisiblePosition = false;
        boolean admissionFailed = false;
        int attempts = 0;
        int nextUnattempted = 0;
        // The configured probe is placed and admitted directly; a fresh entity is built only after
        // an admission attempt consumed the previous one.
        ShinobiNpcEntity.CustomEntity npc = configuredProbe;
        boolean placed = false;
        try {
            // Mission context and target are set before any placement, so later identity checks
            // compare values set before admission.
            configureMissionActorForAdmission(request, npc, observer);
            // Three limits apply: the list end, 16 attempts in this call, and the request's
            // remaining attempts from its grant. Skipped candidates count against the last two as
            // well.
            while (nextUnattempted < positions.size()
                    && attempts < GENERAL_MISSION_SPAWN_ATTEMPT_LIMIT
                    && request.remainingAdmissionAttempts > 0) {
                attempts++;
                request.remainingAdmissionAttempts--;
                BlockPos position = positions.get(nextUnattempted);
                // Positions outside the border or in chunks that are not full only mark
                // chunkUnavailable and move on.
                if (position == null
                        || !request.world.func_175723_af().func_177746_a(position)
                        || !VillageMissionChunkSafety.isFullChunkAvailable(request.world, position)) {
                    chunkUnavailable = true;
                    nextUnattempted++;
                    continue;
                }
                // After a failed admission the old entity is gone. If a new probe cannot be built,
                // that also counts as an admission failure.
                if (npc == null) {
                    npc = createConfiguredMissionProbe(request);
                    if (npc == null) {
                        admissionFailed = true;
                        nextUnattempted++;
                        continue;
                    }
                    configureMissionActorForAdmission(request, npc, observer);
                }
                // A position is rejected if placeForMissionSpawn fails or the placed box would
                // touch a reservation from the same tick and objective.
                if (!ShinobiNpcSpawnSafety.placeForMissionSpawn(request.world, npc, position)
                        || !isMissionSpawnReservationAvailable(request, npc.func_174813_aQ())) {
                    nextUnattempted++;
                    continue;
                }
                foundSafePosition = true;

                // With participants, visibility always comes from them, even when an observer is
                // given. Without participants the observer's sight is used, and with neither the
                // participant path returns BLOCKED.
                boolean sharedParticipantVisibility = !request.visibilityParticipants.isEmpty();
                MissionVisibilityProof visibility = sharedParticipantVisibility
                        ? missionParticipantVisibilityProof(request, npc)
                        : observer != null
                        ? missionLineOfSightProof(request.world, observer, npc, true, request)
                        : missionParticipantVisibilityProof(request, npc);
                if (visibility.status == MissionVisibilityStatus.CHUNK_UNAVAILABLE)
                    chunkUnavailable = true;
                // When the ray budget is spent, the loop stops; this position counts as attempted
                // and the rest are released.
                if (visibility.status == MissionVisibilityStatus.BUDGET_EXHAUSTED) {
                    nextUnattempted++;
                    break;
                }
                if (visibility.status != MissionVisibilityStatus.VISIBLE) {
                    nextUnattempted++;
                    continue;
                }
                foundVisiblePosition = true;

                AxisAlignedBB reservedBounds = npc.func_174813_aQ();
                // The box is reserved before admission, so a concurrent placement in the same tick
                // and objective cannot claim an overlapping spot.
                if (!reserveMissionSpawn(request, reservedBounds)) {
                    nextUnattempted++;
                    continue;
                }
                if (!request.world.func_217376_c(npc)) {
                    // Discard the rejected entity; a fresh probe is built for the next position.
                    admissionFailed = true;
                    releaseMissionSpawn(request, reservedBounds);
                    npc.func_70106_y();
                    npc = null;
                    nextUnattempted++;
                    continue;
                }
                // Checks are repeated after admission because admission can change the actor's
                // state. Shared-participant proofs are checked against any eligible participant,
                // not against the observer.
                if (!isAdmittedMissionActorValid(request, npc, sharedParticipantVisibility ? null : observer, visibility)) {
                    admissionFailed = true;
                    releaseMissionSpawn(request, reservedBounds);
                    npc.func_70106_y();
                    npc = null;
                    nextUnattempted++;
                    continue;
                }
                placed = true;
                return placedMissionActorResult(npc);
            }
        } finally {
            // Any entity left over that was not placed, including the original probe, is discarded
            // on every exit path.
            if (!placed && npc != null && !npc.field_70128_L)
                npc.func_70106_y();
        }
        // Positions never tried go back to this actor's searches, so later pages can offer them
        // again.
        if (nextUnattempted < positions.size())
            releaseUnattemptedMissionCandidates(request, positions, nextUnattempted);
        return classifyMissionSpawnFailure(
                foundSafePosition,
                foundVisiblePosition,
                chunkUnavailable,
                admissionFailed);
    }

    private static void configureMissionActorForAdmission(MissionActorSpawnRequest request,
                                                         ShinobiNpcEntity.CustomEntity npc,
                                                         ServerPlayerEntity observer) {
        if (request == null || npc == null)
            return;
        // The mission instance, objective, role and team set here are exactly what
        // isAdmittedMissionActorValid compares after admission.
        npc.setMissionContext(
                request.missionInstanceId,
                request.objectiveId,
                request.actorKey,
                request.teamId);
        // Tag the actor with its materialization generation before it enters the world.
        VillageMissionEngine.tagMaterialization(
                npc,
                request.actorKey,
                request.materializationGeneration);
        npc.func_110163_bv();
        // Only a hostile actor gets a target: the observer if given, else an eligible fallback
        // participant, else the owner. A non-hostile actor gets no target and func_94061_f(false).
        ServerPlayerEntity missionTarget = observer != null
                ? observer
                : isEligibleMissionFallbackParticipant(request)
                ? request.fallbackParticipant
                : request.owner;
        npc.func_70624_b(request.hostile ? missionTarget : null);
        if (!request.hostile)
            npc.func_94061_f(false);
    }

    private static void removeUnusedMissionProbe(ShinobiNpcEntity.CustomEntity probe,
                                                 MissionActorSpawnResult result,
                                                 MissionActorSpawnRequest request) {
        // The grant is retired first, even when no probe exists, so the same work identity cannot
        // be granted again within this tick.
        finishMissionSpawnRequest(request);
        if (probe != null && !probe.field_70128_L && (result == null || result.getActor() != probe))
            probe.func_70106_y();
    }

    /** Picks the deferral reason: missing chunks when no visible position was
     *  found, then safe but hidden positions, then admission failures. */
    static MissionActorSpawnResult classifyMissionSpawnFailure(boolean foundSafePosition,
                                                               boolean foundVisiblePosition,
                                                               boolean chunkUnavailable,
                                                               boolean admissionFailed) {
        // Example: one position in a chunk that is not loaded and another that placed but had no
        // sight line. Since no position was visible and chunks were missing, the result is
        // DEFERRED_CHUNK_UNAVAILABLE, which takes precedence over DEFERRED_NO_VISIBLE_POSITION.
        if (!foundVisiblePosition && chunkUnavailable)
            return deferredMissionActorResult(
                    MissionActorPlacementOutcome.DEFERRED_CHUNK_UNAVAILABLE,
                    "chunk_unavailable");
        if (foundSafePosition && !foundVisiblePosition)
            return deferredMissionActorResult(
                    MissionActorPlacementOutcome.DEFERRED_NO_VISIBLE_POSITION,
                    "no_visible_position");
        if (!foundSafePosition && chunkUnavailable)
            return deferredMissionActorResult(
                    MissionActorPlacementOutcome.DEFERRED_CHUNK_UNAVAILABLE,
                    "chunk_unavailable");
        // Reached when sight was proven but admission or a later check failed, which gives
        // DEFERRED_ADMISSION_REJECTED, or when nothing placed and chunks were loaded, which gives
        // DEFERRED_NO_SAFE_POSITION.
        return deferredMissionActorResult(admissionFailed
                        ? MissionActorPlacementOutcome.DEFERRED_ADMISSION_REJECTED
                        : MissionActorPlacementOutcome.DEFERRED_NO_SAFE_POSITION,
                admissionFailed ? "entity_admission_failed" : "no_safe_position");
    }

    private static void releaseUnattemptedMissionCandidates(MissionActorSpawnRequest request,
                                                            List<BlockPos> positions,
                                                            int firstUnattempted) {
        if (request == null
                || positions == null
                || firstUnattempted < 0
                || firstUnattempted >= positions.size())
            return;
        // Only the covered markers of this actor's searches are cleared. Other actors' searches
        // keep theirs even when they share positions.
        Set<BlockPos> released = new LinkedHashSet<BlockPos>(positions.subList(firstUnattempted, positions.size()));
        String prefix = missionTerrainActorSearchIdentity(request) + ":";
        synchronized (MISSION_TERRAIN_SEARCHES) {
            for (MissionTerrainSearchState state : MISSION_TERRAIN_SEARCHES.values()) {
                if (state.searchIdentity.startsWith(prefix))
                    state.covered.removeAll(released);
            }
        }
    }

	private static boolean isAdmittedMissionActorValid(MissionActorSpawnRequest request, ShinobiNpcEntity.CustomEntity npc,
			ServerPlayerEntity observer, MissionVisibilityProof visibilityProof) {
		// The actor must be alive in the request's world and carry the same mission instance,
		// objective, role, team and materialization generation. It must satisfy any escort
		// predicate, sit inside the border in a full chunk with a valid standing placement, and
		// keep the visibility proof.
		return npc != null
				&& npc.field_70170_p == request.world
				&& npc.func_70089_S()
				&& !npc.field_70128_L
				&& request.missionInstanceId.toString().equals(npc.getMissionInstanceId())
				&& request.objectiveId.equals(npc.getMissionObjectiveId())
				&& request.actorKey.equals(npc.getMissionRole())
				&& request.teamId.equals(npc.getEncounterTeamId())
				&& (request.escortPlacementAllowed == null || request.escortPlacementAllowed.test(npc.func_233580_cy_()))
				&& VillageMissionEngine.materializationGeneration(npc) == request.materializationGeneration
				&& request.world.func_175723_af().func_177746_a(npc.func_233580_cy_())
				&& VillageMissionChunkSafety.isFullChunkAvailable(request.world, npc.func_233580_cy_())
				&& ShinobiNpcSpawnSafety.isMissionStandingPlacementValid(request.world, npc, true)
				&& isMissionVisibilityProofStillValid(request, npc, observer, visibilityProof);
	}

	private static boolean isMissionVisibilityProofStillValid(MissionActorSpawnRequest request, ShinobiNpcEntity.CustomEntity npc,
			ServerPlayerEntity requiredObserver, MissionVisibilityProof proof) {
		// The proof must be VISIBLE and complete. It must come from the required observer, or with
		// none, from a participant that is still eligible. The actor's box must still match the
		// proven box.
		if (request == null || npc == null || proof == null || proof.status != MissionVisibilityStatus.VISIBLE
				|| proof.observer == null
				|| proof.start == null
				|| proof.target == null
				|| proof.bounds == null
				|| (requiredObserver != null && proof.observer != requiredObserver)
				|| (requiredObserver == null && !isEligibleMissionVisibilityParticipant(request, proof.observer))
				|| !sameMissionBounds(proof.bounds, npc.func_174813_aQ())) {
			return false;
		}
		// The observer's eye may not have moved more than 1.0E-4 blocks (squared distance 1.0E-8).
		// The original target point is cast again from the current eye.
		Vector3d currentEye = proof.observer.func_174824_e(1.0F);
		return currentEye.func_72436_e(proof.start) <= 1.0E-8D
				&& areMissionRayChunksAvailable(request.world, currentEye, proof.target)
				&& isClearMissionRay(request.world, proof.observer, currentEye, proof.target);
	}

	private static boolean sameMissionBounds(AxisAlignedBB expected, AxisAlignedBB actual) {
		if (expected == null || actual == null) {
			return false;
		}
		// A tolerance of 1.0E-7 on every box face absorbs floating-point noise from placement; any
		// real movement fails the match.
		double epsilon = 1.0E-7D;
		return Math.abs(expected.field_72340_a - actual.field_72340_a) <= epsilon
				&& Math.abs(expected.field_72338_b - actual.field_72338_b) <= epsilon
				&& Math.abs(expected.field_72339_c - actual.field_72339_c) <= epsilon
				&& Math.abs(expected.field_72336_d - actual.field_72336_d) <= epsilon
				&& Math.abs(expected.field_72337_e - actual.field_72337_e) <= epsilon
				&& Math.abs(expected.field_72334_f - actual.field_72334_f) <= epsilon;
	}

	private static MissionVisibilityProof missionParticipantVisibilityProof(MissionActorSpawnRequest request,
			ShinobiNpcEntity.CustomEntity npc) {
		// Returns the first VISIBLE or BUDGET_EXHAUSTED proof from up to four eligible
		// participants. If any participant saw missing chunks, the result is CHUNK_UNAVAILABLE,
		// otherwise BLOCKED.
		MissionVisibilityStatus result = MissionVisibilityStatus.BLOCKED;
		int participantCount = request.visibilityParticipants.size();
		if (participantCount <= 0) {
			return missionVisibilityStatus(result);
		}
		final int evaluationBudget = Math.min(GENERAL_MISSION_VISIBILITY_PARTICIPANT_LIMIT, participantCount);
		// The start rotates with the grant ordinal, so successive grants test different
		// participants first.
		int start = missionVisibilityParticipantStart(participantCount, request.visibilityGrantOrdinal, evaluationBudget);
		for (int offset = 0; offset < evaluationBudget; offset++) {
			ServerPlayerEntity participant = request.visibilityParticipants.get(
					Math.floorMod(start + offset, participantCount));
			if (isEligibleMissionVisibilityParticipant(request, participant)) {
				MissionVisibilityProof participantProof = missionLineOfSightProof(
						request.world, participant, npc, true, request);
				if (participantProof.status == MissionVisibilityStatus.VISIBLE) {
					return participantProof;
				}
				if (participantProof.status == MissionVisibilityStatus.BUDGET_EXHAUSTED) {
					return participantProof;
				}
				if (participantProof.status == MissionVisibilityStatus.CHUNK_UNAVAILABLE) {
					result = participantProof.status;
				}
			}
		}
		return missionVisibilityStatus(result);
	}

	/**
	 * Returns (ordinal - 1) × window mod count. Example: six participants and a window of 4 give
	 * start 0 for ordinal 1 (0–3), 4 for ordinal 2 (4, 5, 0, 1) and 8 mod 6 = 2 for ordinal 3.
	 */
	static int missionVisibilityParticipantStart(int participantCount, long grantedWorkOrdinal, int windowSize) {
		if (participantCount <= 0 || windowSize <= 0) {
			return 0;
		}
		long page = Math.max(0L, grantedWorkOrdinal - 1L);
		return Math.floorMod(page * Math.min(windowSize, participantCount), participantCount);
	}

	private static boolean isMissionSpawnReservationAvailable(MissionActorSpawnRequest request, AxisAlignedBB bounds) {
		if (request == null || request.world == null || bounds == null) {
			return false;
		}
		// A read-only check before the box is reserved; reserveMissionSpawn repeats the overlap
		// test under the same lock.
		synchronized (MISSION_SPAWN_RESERVATIONS) {
			List<AxisAlignedBB> reserved = MISSION_SPAWN_RESERVATIONS.get(missionReservationKey(request));
			return !overlapsMissionReservation(reserved, bounds, GENERAL_MISSION_ACTOR_SEPARATION);
		}
	}

	private static boolean reserveMissionSpawn(MissionActorSpawnRequest request, AxisAlignedBB bounds) {
		synchronized (MISSION_SPAWN_RESERVATIONS) {
			String key = missionReservationKey(request);
			List<AxisAlignedBB> reserved = MISSION_SPAWN_RESERVATIONS.get(key);
			if (reserved == null) {
				reserved = new ArrayList<>();
				MISSION_SPAWN_RESERVATIONS.put(key, reserved);
			}
			// Creates the key's list on first use. The add can still fail on overlap or once 32
			// boxes are held.
			return tryReserveMissionBounds(reserved, bounds, GENERAL_MISSION_ACTOR_SEPARATION, GENERAL_MISSION_RESERVATION_LIMIT);
		}
	}

	private static void releaseMissionSpawn(MissionActorSpawnRequest request, AxisAlignedBB bounds) {
		if (request == null || request.world == null || bounds == null) {
			return;
		}
		synchronized (MISSION_SPAWN_RESERVATIONS) {
			String key = missionReservationKey(request);
			List<AxisAlignedBB> reserved = MISSION_SPAWN_RESERVATIONS.get(key);
			if (reserved == null) {
				return;
			}
			// The box is removed by equals, so the exact box that was reserved must be passed
			// back. An emptied list removes its key.
			reserved.remove(bounds);
			if (reserved.isEmpty()) {
				MISSION_SPAWN_RESERVATIONS.remove(key);
			}
		}
	}

	/**
	 * Adds the candidate only when fewer than limit boxes are held and none overlaps. Null inputs
	 * or a non-positive limit give false.
	 */
	static boolean tryReserveMissionBounds(List<AxisAlignedBB> reserved, AxisAlignedBB candidate,
			double separation, int limit) {
		if (reserved == null || candidate == null || limit <= 0 || reserved.size() >= limit
				|| overlapsMissionReservation(reserved, candidate, separation)) {
			return false;
		}
		reserved.add(candidate);
		return true;
	}

	static boolean overlapsMissionReservation(List<AxisAlignedBB> reserved, AxisAlignedBB candidate, double separation) {
		if (reserved == null || reserved.isEmpty() || candidate == null) {
			return false;
		}
		// The candidate is widened by the separation on X and Z only. Example: a reserved x range
		// of 0–0.6 and a candidate starting at 0.7 becomes 0.58, so they overlap and the candidate
		// is refused; a candidate starting at 0.75 becomes 0.63 and passes.
		AxisAlignedBB spaced = candidate.func_72314_b(Math.max(0.0D, separation), 0.0D, Math.max(0.0D, separation));
		for (AxisAlignedBB existing : reserved) {
			if (existing != null && spaced.func_72326_a(existing)) {
				return true;
			}
		}
		return false;
	}

	private static String missionReservationKey(MissionActorSpawnRequest request) {
		// Key layout: world identity hash, game time, mission instance id, objective id.
		// Reservations therefore only apply within one tick and one objective.
		return System.identityHashCode(request.world) + ":" + request.world.func_82737_E()
				+ ":" + request.missionInstanceId + ":" + request.objectiveId;
	}

	private static boolean isEligibleMissionVisibilityParticipant(MissionActorSpawnRequest request, ServerPlayerEntity participant) {
		// Eligible means in the request's world, not func_70128_L, func_70089_S, not
		// func_175149_v, and horizontally inside a finite, positive activation radius. There is no
		// height or chunk condition, unlike isEligibleMissionFallbackParticipant.
		if (request == null || participant == null
				|| participant.field_70170_p != request.world
				|| participant.field_70128_L
				|| !participant.func_70089_S()
				|| participant.func_175149_v()
				|| request.activationAnchor == null
				|| !Double.isFinite(request.activationRadius)
				|| request.activationRadius <= 0.0D) {
			return false;
		}
		double x = request.activationAnchor.func_177958_n() + 0.5D;
		double z = request.activationAnchor.func_177952_p() + 0.5D;
		return isWithinHorizontalMissionRadius(participant.func_226277_ct_(), participant.func_226281_cx_(), x, z,
				request.activationRadius);
	}

	static boolean isWithinHorizontalMissionRadius(double entityX, double entityZ,
			double anchorX, double anchorZ, double radius) {
		// Any non-finite input or a negative radius gives false. Example: an offset of (3, 4) is
		// inside radius 5, since 25 <= 25.
		if (!Double.isFinite(entityX) || !Double.isFinite(entityZ)
				|| !Double.isFinite(anchorX) || !Double.isFinite(anchorZ)
				|| !Double.isFinite(radius) || radius < 0.0D) {
			return false;
		}
		double deltaX = entityX - anchorX;
		double deltaZ = entityZ - anchorZ;
		return deltaX * deltaX + deltaZ * deltaZ <= radius * radius;
	}

	private static MissionActorSpawnResult placedMissionActorResult(ShinobiNpcEntity.CustomEntity npc) {
		return new MissionActorSpawnResult(MissionActorPlacementOutcome.PLACED, npc, "");
	}

	private static MissionActorSpawnResult deferredMissionActorResult(MissionActorPlacementOutcome outcome, String detail) {
		// Guards the deferral factory so that a success or a permanent rejection cannot be
		// labelled retryable.
		if (outcome == MissionActorPlacementOutcome.PLACED
				|| outcome == MissionActorPlacementOutcome.REJECTED_INVALID_REQUIREMENT) {
			throw new IllegalArgumentException("Deferred mission actor result requires a temporary outcome.");
		}
		return new MissionActorSpawnResult(outcome, null, detail);
	}

	private static MissionActorSpawnResult rejectedMissionActorResult(String detail) {
		return new MissionActorSpawnResult(MissionActorPlacementOutcome.REJECTED_INVALID_REQUIREMENT, null, detail);
	}

	private static String invalidMissionActorRequest(MissionActorSpawnRequest request, boolean requirePlacementStage) {
		// An inactive template is reported with its id, before the general checks, so the message
		// says why.
		if (request != null && request.template != null && !request.template.isActiveForSpawning()) {
			return "mission actor spawn template is not active for spawning: " + request.template.getId();
		}
		// The throwing checks are reused, and their messages are turned into rejection details; a
		// null message gets a generic one.
		try {
			requireMissionActorRequest(request, requirePlacementStage);
			return "";
		} catch (IllegalArgumentException | IllegalStateException exception) {
			return exception.getMessage() == null ? "Invalid mission actor requirement." : exception.getMessage();
		}
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity createMissionActorEntity(ServerWorld world,
			@Nullable ShinobiNpcTemplate template) {
		// Uses the template's entity factory. If it throws IllegalArgumentException or
		// IllegalStateException, the default entity type's func_200721_a is used instead.
		if (template != null) {
			try {
				return ShinobiNpcEntity.createForTemplate(world, template.getId());
			} catch (IllegalArgumentException | IllegalStateException ignored) {
				// Fall back to the default entity type below.
			}
		}
		return ShinobiNpcEntity.entity.func_200721_a(world);
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity createConfiguredMissionProbe(MissionActorSpawnRequest request) {
		// Returns a configured entity that is never added to the world. Callers place it, test it,
		// then either admit it or discard it.
		if (request == null || request.world == null || request.template == null) {
			return null;
		}
		ShinobiNpcEntity.CustomEntity probe = createMissionActorEntity(request.world, request.template);
		if (probe == null) {
			return null;
		}
		probe.configure(request.template, request.level, request.owner, request.encounterType);
		return probe;
	}

	private static boolean hasUnavailableMissionAnchor(MissionActorSpawnRequest request) {
		if (request == null || request.world == null) {
			return true;
		}
		// Example: anchor (100, 64, 100) with radius 5 gives a box from x 95 to 106, y 63 to 67
		// and z 95 to 106. Every chunk under it must be full.
		BlockPos searchAnchor = request.localAnchor == null ? request.authoredPosition : request.localAnchor;
		if (searchAnchor != null) {
			double radius = Math.max(1, Math.min(GENERAL_MISSION_LOCAL_SEARCH_RADIUS, request.localSearchRadius));
			AxisAlignedBB searchBounds = new AxisAlignedBB(
					searchAnchor.func_177958_n() - radius,
					searchAnchor.func_177956_o() - 1,
					searchAnchor.func_177952_p() - radius,
					searchAnchor.func_177958_n() + radius + 1.0D,
					searchAnchor.func_177956_o() + 1 + 2.0D,
					searchAnchor.func_177952_p() + radius + 1.0D);
			if (!VillageMissionChunkSafety.areFullChunksAvailable(request.world, searchBounds)) {
				return true;
			}
		}
		// Without a search anchor, only the activation anchor's chunk decides.
		return request.activationAnchor != null
				&& !VillageMissionChunkSafety.isFullChunkAvailable(request.world, request.activationAnchor);
	}

	private static ShinobiNpcEntity.CustomEntity trySpawnMissionActorAtPositions(ServerWorld world, ServerPlayerEntity owner,
			ShinobiNpcTemplate template, int level, String encounterType, List<BlockPos> positions, boolean hostile) {
		// Legacy simple placement: it tries positions in order and returns the first actor that
		// stays alive, passes isMissionSpawnPosSafe and func_226669_j_ after admission.
		if (positions == null || positions.isEmpty()) {
			return null;
		}
		for (BlockPos position : positions) {
			if (position == null
					|| !world.func_175723_af().func_177746_a(position)
					|| !VillageMissionChunkSafety.isFullChunkAvailable(world, position)
					|| !isMissionSpawnPosSafe(world, position)) {
				continue;
			}
			ShinobiNpcEntity.CustomEntity npc = createMissionActorEntity(world, template);
			if (npc == null) {
				// A factory failure ends the whole attempt, since later positions would fail the
				// same way.
				return null;
			}
			npc.configure(template, level, owner, encounterType);
			npc.func_110163_bv();
			npc.func_70624_b(hostile ? owner : null);
			if (!hostile) {
				npc.func_94061_f(false);
			}
			// An entity that fails placement or admission is not kept; the next position builds a
			// new one.
			if (!ShinobiNpcSpawnSafety.placeForSpawn(world, npc, position, true, true)
					|| !world.func_226669_j_(npc) || !world.func_217376_c(npc)) {
				continue;
			}
			if (npc.func_70089_S() && !npc.field_70128_L
					&& isMissionSpawnPosSafe(world, npc.func_233580_cy_())
					&& world.func_226669_j_(npc)) {
				return npc;
			}
			npc.func_70106_y();
		}
		return null;
	}

	private static List<BlockPos> strictMissionSpawnPositions(ServerWorld world, ShinobiNpcEntity.CustomEntity probe,
			BlockPos anchor, BlockPos preferredPosition, int horizontalRadius, String searchIdentity,
			int attemptOrdinal) {
		// Uses vertical delta 1, no area filter and no required layer.
		return strictMissionSpawnPositions(world, probe, anchor, preferredPosition, horizontalRadius,
				searchIdentity, attemptOrdinal, 1, position -> true, null);
	}

	private static List<BlockPos> strictMissionSpawnPositions(ServerWorld world, ShinobiNpcEntity.CustomEntity probe,
			BlockPos anchor, BlockPos preferredPosition, int horizontalRadius, String searchIdentity,
			int attemptOrdinal, int maximumVerticalDelta, Predicate<BlockPos> withinArea,
			@Nullable Integer connectedLayer) {
		List<BlockPos> out = new ArrayList<>();
		if (world == null || probe == null || anchor == null || preferredPosition == null) {
			return out;
		}
		// The radius is clamped to 1..8. Example: 12 becomes 8, and 0 becomes 1.
		int maximumRadius = Math.max(1, Math.min(GENERAL_MISSION_LOCAL_SEARCH_RADIUS, horizontalRadius));
		Predicate<BlockPos> chunksReady = position -> areMissionTerrainCandidateChunksAvailable(world, probe, position);
		// A node is usable when it lies in the area, inside the border, has full chunks around the
		// probe's box, and passes isMissionTerrainCandidateSafe; the last test moves the probe.
		Predicate<BlockPos> usable = position -> position != null
				&& withinArea.test(position)
				&& world.func_175723_af().func_177746_a(position)
				&& chunksReady.test(position)
				&& isMissionTerrainCandidateSafe(world, probe, position);
		BiPredicate<BlockPos, BlockPos> traversable = (from, to) ->
				ShinobiNpcSpawnSafety.isMissionCardinalTransitionValid(world, probe, from, to);
		// The anchor's resolved standing height is the layer the ranking aims for. If it cannot be
		// resolved, the anchor's block Y is used.
		Vector3d authoredStanding = ShinobiNpcSpawnSafety.resolveMissionStandingPosition(world, probe, anchor);
		double intendedStandingY = authoredStanding == null
				? anchor.func_177956_o() : authoredStanding.field_72448_b;
		// The key includes the probe's template and rounded size, so actors of different sizes
		// never share a search.
		String key = strictMissionTerrainSearchKey(world, probe, maximumRadius, searchIdentity);
		final MissionTerrainSearchState searchState;
		synchronized (MISSION_TERRAIN_SEARCHES) {
			MissionTerrainSearchState state = MISSION_TERRAIN_SEARCHES.get(key);
			// A state left from another world instance under the same key is discarded.
			if (state != null && state.world != world) {
				MISSION_TERRAIN_SEARCHES.remove(key);
				state = null;
			}
			// When every reachable position has been handed out, the state is dropped and this
			// call returns nothing; the next call starts a fresh search.
			if (state != null && shouldRestartMissionTerrainSearch(state)) {
				MISSION_TERRAIN_SEARCHES.remove(key);
				return out;
			}
			// A changed anchor or identity restarts the search, except for ambush searches, which
			// may follow the observer within 8 blocks on the same layer.
			if (state != null && !isCompatibleMissionTerrainSearch(
					state, anchor, intendedStandingY, searchIdentity)) {
				MISSION_TERRAIN_SEARCHES.remove(key);
				state = null;
			}
			if (state == null) {
				pruneMissionTerrainSearches(key, world);
				// After pruning, a full table refuses the search for this call instead of evicting
				// a live one.
				if (MISSION_TERRAIN_SEARCHES.size() >= GENERAL_MISSION_SEARCH_STATE_LIMIT) {
					return out;
				}
				state = new MissionTerrainSearchState(world, searchIdentity, anchor,
						preferredPosition, maximumRadius, maximumVerticalDelta, intendedStandingY);
				MISSION_TERRAIN_SEARCHES.put(key, state);
			} else {
				// A reused state takes the latest preference and target layer; ranking changes
				// without discarding the discovered tree.
				state.preferred = preferredPosition.func_185334_h();
				state.intendedStandingY = intendedStandingY;
			}
			state.lastAccessGameTime = world.func_82737_E();
			searchState = state;
		}
		if (!searchState.complete) {
			// Each call grows the tree by at most 64 discovery units taken from the world's
			// per-tick budget, so large searches spread over ticks.
			int discoveryBudget = claimMissionWorldWork(world, true, 64);
			if (discoveryBudget > 0) {
				advanceMissionTerrainSearch(world, probe, searchState, usable,
						chunksReady, traversable, discoveryBudget);
			}
		}
		List<BlockPos> ranked = new ArrayList<>(searchState.reachable);
		if (connectedLayer != null && !hasRecoveryLayerConnection(
				searchState.standingY.values(), connectedLayer.doubleValue())) {
			// No known standing height connects to the requested layer; once the
			// search is complete, every reachable position counts as covered.
			if (searchState.complete) {
				searchState.covered.addAll(searchState.reachable);
			}
			return out;
		}
		// Reachable positions are ranked by closeness of standing height to the target layer, then
		// horizontal distance to the preference, then x, z and y, and at most 867 are kept.
		Collections.sort(ranked, (left, right) -> compareKnownMissionPosition(searchState, left, right));
		if (ranked.size() > 867) {
			ranked = new ArrayList<>(ranked.subList(0, 867));
		}
		// With everything ranked already covered, no path budget is spent.
		boolean hasUncoveredCandidate = false;
		for (BlockPos position : ranked) {
			if (!searchState.covered.contains(position)) {
				hasUncoveredCandidate = true;
				break;
			}
		}
		if (!hasUncoveredCandidate) {
			return out;
		}
		// Validated positions are marked covered, so the next call returns the next page.
		int pathBudget = claimMissionWorldWork(world, false, GENERAL_MISSION_PATH_REVALIDATION_LIMIT);
		return revalidateMissionTerrainPage(searchState, ranked, usable,
				chunksReady, traversable, pathBudget);
	}

	private static void advanceMissionTerrainSearch(ServerWorld world, ShinobiNpcEntity.CustomEntity probe,
			MissionTerrainSearchState state, Predicate<BlockPos> usable, Predicate<BlockPos> chunksReady,
			BiPredicate<BlockPos, BlockPos> traversable, int workBudget) {
		if (world == null || probe == null || state == null || usable == null || chunksReady == null || traversable == null
				|| state.complete || workBudget <= 0) {
			return;
		}
		// On first use the search seeds from the anchor or a cardinal neighbour. Without a usable
		// seed, the search completes empty.
		if (!state.initialized) {
			state.initialized = true;
			BlockPos seed = selectMissionLayerSeed(
					world, probe, state.anchor, state.preferred, state.maximumVerticalDelta, state.intendedStandingY, usable);
			if (seed == null) {
				completeMissionTerrainSearch(state);
				return;
			}
			state.frontier.add(seed);
			state.visited.add(seed);
			state.reachable.add(seed);
			state.parent.put(seed, null);
			state.usability.put(seed, Boolean.TRUE);
			state.depth.put(seed, 0);
			state.standingY.put(seed, resolvedMissionStandingY(world, probe, seed, state.anchor));
		}
		int inspectedWork = 0;
		// The inspection limit is min(48, budget - 16), at least 1. Example: 64 units give 48, 20
		// give 4, and 5 give 1.
		int inspectionLimit = Math.min(GENERAL_MISSION_CANDIDATE_INSPECTION_LIMIT, Math.max(1, workBudget - 16));
		// Breadth-first expansion over the four horizontal neighbours, one step up or down allowed.
		while (state.cursor < state.frontier.size() && inspectedWork < inspectionLimit) {
			BlockPos current = state.frontier.get(state.cursor++);
			int currentDepth = state.depth.containsKey(current) ? state.depth.get(current) : 0;
			// Nodes at depth 32 stay reachable but are not expanded.
			if (currentDepth >= GENERAL_MISSION_MAX_PATH_STEPS) {
				continue;
			}
			for (int offsetX = -1; offsetX <= 1; offsetX++) {
				for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
					if (Math.abs(offsetX) + Math.abs(offsetZ) != 1) {
						continue;
					}
					for (int offsetY : DERIVED_MISSION_SEED_Y_OFFSETS) {
						BlockPos candidate = current.func_177982_a(offsetX, offsetY, offsetZ);
						// Skips candidates outside the radius box or vertical band, or already in
						// the tree. Once visited reaches the larger of 867 and (2r+1)² × (2d+1),
						// candidates without a cached usability result are also skipped. Example:
						// radius 8 and delta 8 give 17 × 17 × 17 = 4913.
						if (Math.abs(candidate.func_177958_n() - state.anchor.func_177958_n()) > state.radius
								|| Math.abs(candidate.func_177952_p() - state.anchor.func_177952_p()) > state.radius
								|| Math.abs(candidate.func_177956_o() - state.anchor.func_177956_o()) > state.maximumVerticalDelta
								|| state.parent.containsKey(candidate)
								|| state.visited.size() >= Math.max(867,
								(state.radius * 2 + 1) * (state.radius * 2 + 1) * (state.maximumVerticalDelta * 2 + 1))
										&& !state.usability.containsKey(candidate)) {
							continue;
						}
						BlockPos inspectedPosition = candidate.func_185334_h();
						// Each in-range candidate costs one unit, a first usability test one more,
						// and a traversal test one more. The limit is checked only before the next
						// frontier node, so one node's expansion can go past it.
						inspectedWork++;
						// A candidate whose chunks are not ready gets no usability entry, so it
						// can be tested again when reached from another node.
						if (!chunksReady.test(inspectedPosition)) {
							continue;
						}
						Boolean candidateUsable = state.usability.get(inspectedPosition);
						if (candidateUsable == null) {
							state.visited.add(inspectedPosition);
							candidateUsable = usable.test(inspectedPosition);
							state.usability.put(inspectedPosition, candidateUsable);
							inspectedWork++;
						}
						if (!candidateUsable) {
							continue;
						}
						inspectedWork++;
						if (traversable.test(current, inspectedPosition)) {
							admitMissionTerrainPosition(world, probe, state, current, inspectedPosition, currentDepth + 1);
							// Only one height per cardinal direction joins the tree: the first
							// usable and traversable among same, up, down.
							break;
						}
					}
				}
			}
		}
		// A drained frontier marks the search complete, which lets coverage later trigger a
		// restart.
		if (state.cursor >= state.frontier.size()) {
			completeMissionTerrainSearch(state);
		}
	}

	private static void admitMissionTerrainPosition(ServerWorld world, ShinobiNpcEntity.CustomEntity probe,
			MissionTerrainSearchState state, BlockPos from, BlockPos position, int depth) {
		// The parent check makes admission idempotent, so each position enters the tree only once
		// with its first, shortest depth.
		if (state.parent.containsKey(position)) {
			return;
		}
		state.frontier.add(position);
		state.reachable.add(position);
		state.parent.put(position, from);
		state.depth.put(position, depth);
		state.standingY.put(position, resolvedMissionStandingY(world, probe, position, state.anchor));
	}

	private static void completeMissionTerrainSearch(MissionTerrainSearchState state) {
		state.complete = true;
	}

	private static boolean shouldRestartMissionTerrainSearch(MissionTerrainSearchState state) {
		// A search restarts only after it finished and handed out every reachable position.
		return missionTerrainCoverageComplete(state);
	}

	private static boolean missionTerrainCoverageComplete(MissionTerrainSearchState state) {
		return state != null && state.complete && state.covered.containsAll(state.reachable);
	}

	private static boolean isCompatibleMissionTerrainSearch(
			MissionTerrainSearchState state, BlockPos requestedAnchor, double intendedStandingY, String searchIdentity) {
		// Identity must match exactly after trimming. A matching anchor reuses the state as is.
		if (state == null || requestedAnchor == null
				|| !state.searchIdentity.equals(normalizedMissionText(searchIdentity))) {
			return false;
		}
		if (state.anchor.equals(requestedAnchor)) {
			return true;
		}
		// Ambush searches may follow a slowly moving anchor on the same layer.
		boolean movingAmbush = state.searchIdentity.endsWith(":ambush")
				|| state.searchIdentity.contains(":ambush:");
		// Ambush reuse requires the same block Y, a horizontal distance of at most 8 blocks
		// (squared 64) and a standing height within about 1.5 blocks.
		return movingAmbush && state.anchor.func_177956_o() == requestedAnchor.func_177956_o()
				&& horizontalDistanceSq(state.anchor, requestedAnchor) <= 64L
				&& Math.abs(state.intendedStandingY - intendedStandingY) <= 1.5000010000000001D;
	}

	private static void pruneMissionTerrainSearches(String protectedKey, ServerWorld currentWorld) {
		// Called with the table lock held. It removes every entry except protectedKey that is
		// fully covered, whose world is obsolete, whose clock went backward, or that has been idle
		// over 200 ticks without a live ticket.
		Iterator<Map.Entry<String, MissionTerrainSearchState>> iterator = MISSION_TERRAIN_SEARCHES.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, MissionTerrainSearchState> entry = iterator.next();
			if (entry.getKey().equals(protectedKey)) {
				continue;
			}
			MissionTerrainSearchState state = entry.getValue();
			// A world is obsolete when its func_73046_m() differs from the current world's, or
			// when its func_234923_W_() key no longer maps back to the same instance through
			// func_71218_a.
			boolean obsoleteWorld = state.world == null || currentWorld == null
					|| state.world.func_73046_m() != currentWorld.func_73046_m()
					|| currentWorld.func_73046_m().func_71218_a(state.world.func_234923_W_()) != state.world;
			long now = state.world == null ? Long.MIN_VALUE : state.world.func_82737_E();
			boolean clockReset = now != Long.MIN_VALUE && now < state.lastAccessGameTime;
			boolean activeRequest = hasLiveMissionRequestTicket(state, now);
			boolean idle = now != Long.MIN_VALUE
					&& now - state.lastAccessGameTime > GENERAL_MISSION_SEARCH_IDLE_TICKS
					&& !activeRequest;
			if (missionTerrainCoverageComplete(state) || obsoleteWorld || clockReset || idle) {
				iterator.remove();
			}
		}
	}

	private static boolean hasLiveMissionRequestTicket(MissionTerrainSearchState state, long now) {
		if (state == null || state.world == null || now == Long.MIN_VALUE) {
			return false;
		}
		// Non-ambush searches share the general work identity of their stage.
		String workIdentity = state.searchIdentity;
		// Maps a stage identity to the ticket identity. Example: "M:O:A:2:local" becomes
		// "M:O:A:2:general", and "M:O:A:2:participant:U" also becomes "M:O:A:2:general";
		// "M:O:A:2:ambush:U" stays as is, matching ambushWorkIdentity.
		if (!workIdentity.contains(":ambush:")) {
			int participantSeparator = workIdentity.lastIndexOf(":participant:");
			int stageSeparator = participantSeparator >= 0 ? participantSeparator : workIdentity.lastIndexOf(':');
			if (stageSeparator <= 0) {
				return false;
			}
			workIdentity = workIdentity.substring(0, stageSeparator) + ":general";
		}
		synchronized (MISSION_REQUEST_SCHEDULERS) {
			MissionRequestScheduler scheduler = MISSION_REQUEST_SCHEDULERS.get(state.world);
			MissionRequestTicket ticket = scheduler == null ? null : scheduler.waiters.get(workIdentity);
			// Live means the ticket was seen within the last 40 ticks and not in the future.
			return ticket != null && now >= ticket.lastSeenGameTime
					&& now - ticket.lastSeenGameTime <= GENERAL_MISSION_REQUEST_IDLE_TICKS;
		}
	}

	private static void clearMissionTerrainSearches(MissionActorSpawnRequest request) {
		if (request == null) {
			return;
		}
		// Removes every stage's search for this actor, then retires the granted ticket. The two
		// locks are taken one after the other, never nested.
		String prefix = missionTerrainActorSearchIdentity(request) + ":";
		synchronized (MISSION_TERRAIN_SEARCHES) {
			Iterator<Map.Entry<String, MissionTerrainSearchState>> iterator = MISSION_TERRAIN_SEARCHES.entrySet().iterator();
			while (iterator.hasNext()) {
				MissionTerrainSearchState state = iterator.next().getValue();
				if (state.searchIdentity.startsWith(prefix)) {
					iterator.remove();
				}
			}
		}
		synchronized (MISSION_REQUEST_SCHEDULERS) {
			MissionRequestScheduler scheduler = MISSION_REQUEST_SCHEDULERS.get(request.world);
			if (scheduler != null && !request.grantedWorkIdentity.isEmpty()) {
				retireMissionRequestTicket(scheduler, request.grantedWorkIdentity, request.world.func_82737_E());
			}
		}
	}

	/**
	 * A ticket granted this tick is kept but marked retired, which blocks a second grant to the
	 * same identity in this tick. Otherwise the ticket is simply removed.
	 */
	static void retireMissionRequestTicket(MissionRequestScheduler scheduler, String workIdentity, long now) {
		if (scheduler == null || workIdentity == null || workIdentity.isEmpty()) {
			return;
		}
		MissionRequestTicket ticket = scheduler.waiters.get(workIdentity);
		if (ticket == null) {
			return;
		}
		if (ticket.lastGrantedGameTime == now) {
			ticket.retired = true;
			ticket.lastSeenGameTime = now;
		} else {
			scheduler.waiters.remove(workIdentity);
		}
	}

	/**
	 * Asks the world's scheduler for a turn. On a grant the request records the ordinal and
	 * identity, and its attempt and ray counters are reset to 16 and 128.
	 */
	private static boolean beginMissionSpawnRequest(MissionActorSpawnRequest request, String workIdentity) {
		if (request == null || request.world == null || workIdentity == null || workIdentity.isEmpty()) {
			return false;
		}
		ServerWorld world = request.world;
		long now = world.func_82737_E();
		synchronized (MISSION_REQUEST_SCHEDULERS) {
			MissionRequestScheduler scheduler = MISSION_REQUEST_SCHEDULERS.get(world);
			if (scheduler == null) {
				scheduler = new MissionRequestScheduler();
				MISSION_REQUEST_SCHEDULERS.put(world, scheduler);
			}
			long grantOrdinal = grantMissionRequest(scheduler, workIdentity, now);
			if (grantOrdinal <= 0L) {
				return false;
			}
			request.visibilityGrantOrdinal = grantOrdinal;
			request.grantedWorkIdentity = workIdentity;
			request.remainingAdmissionAttempts = GENERAL_MISSION_SPAWN_ATTEMPT_LIMIT;
			request.remainingRayChecks = GENERAL_MISSION_REQUEST_RAY_LIMIT;
			return true;
		}
	}

	/**
	 * Grants at most one turn per identity per tick, four per world per tick, and only to the
	 * queue head. Example: waiters A then B at tick t, A also seen on the previous scheduler tick.
	 * B asks first, A is the head, so B gets 0. A asks, is granted and moves behind B. When B asks
	 * again in t it is the head and gets the second grant.
	 */
	static long grantMissionRequest(MissionRequestScheduler scheduler, String workIdentity, long now) {
		if (scheduler == null || workIdentity == null || workIdentity.isEmpty()) {
			return 0L;
		}
		// The first call in a new tick refills the grant and prune allowances and remembers the
		// tick before it.
		if (scheduler.gameTime != now) {
			scheduler.previousGameTime = scheduler.gameTime;
			scheduler.gameTime = now;
			scheduler.grantsRemaining = GENERAL_MISSION_REQUEST_GRANTS_PER_TICK;
			scheduler.stalePrunesRemaining = GENERAL_MISSION_REQUEST_STALE_PRUNES_PER_TICK;
		}
		MissionRequestTicket ticket = scheduler.waiters.get(workIdentity);
		// An identity that finished this tick stays blocked until the next tick.
		if (ticket != null && ticket.retired && ticket.lastGrantedGameTime == now) {
			return 0L;
		}
		// A retired ticket from an earlier tick, or a stale one, is replaced by a fresh ticket at
		// the back of the queue. Replacement uses the prune allowance, and the caller is deferred
		// once that is spent.
		if (ticket != null && (ticket.retired || isMissionRequestTicketStale(ticket, now))) {
			if (scheduler.stalePrunesRemaining <= 0) {
				return 0L;
			}
			scheduler.waiters.remove(workIdentity);
			scheduler.stalePrunesRemaining--;
			ticket = null;
		}
		if (ticket == null) {
			ticket = new MissionRequestTicket();
			scheduler.waiters.put(workIdentity, ticket);
		}
		// Every call marks the ticket as seen, so a deferred waiter keeps its place and is not
		// pruned.
		ticket.lastSeenGameTime = now;
		if (ticket.lastGrantedGameTime == now || scheduler.grantsRemaining <= 0) {
			return 0L;
		}
		// Drop prunable heads and rotate already-granted ones to the back, so only the first waiter is served.
		int rotations = 0;
		while (!scheduler.waiters.isEmpty()) {
			Map.Entry<String, MissionRequestTicket> head = scheduler.waiters.entrySet().iterator().next();
			if (isMissionRequestTicketPrunable(scheduler, head.getValue(), now)) {
				if (scheduler.stalePrunesRemaining <= 0) {
					return 0L;
				}
				scheduler.waiters.remove(head.getKey());
				scheduler.stalePrunesRemaining--;
				continue;
			}
			if (head.getValue().lastGrantedGameTime == now) {
				// A head already granted this tick goes to the back, at most four times. A lone
				// waiter that was already granted ends the search.
				if (scheduler.waiters.size() <= 1 || rotations >= 4) {
					return 0L;
				}
				scheduler.waiters.remove(head.getKey());
				scheduler.waiters.put(head.getKey(), head.getValue());
				rotations++;
				continue;
			}
			break;
		}
		// Only the head may be granted. It moves to the back, so other waiters are served first on
		// later grants.
		if (!scheduler.waiters.isEmpty() && scheduler.waiters.entrySet().iterator().next().getKey().equals(workIdentity)) {
			scheduler.grantsRemaining--;
			ticket.retired = false;
			ticket.lastGrantedGameTime = now;
			// The ordinal wraps to 1 instead of overflowing and is never 0 or negative, since a
			// non-positive return means deferred.
			ticket.grantOrdinal = ticket.grantOrdinal == Long.MAX_VALUE ? 1L : ticket.grantOrdinal + 1L;
			scheduler.waiters.remove(workIdentity);
			scheduler.waiters.put(workIdentity, ticket);
			return ticket.grantOrdinal;
		}
		return 0L;
	}

	private static boolean isMissionRequestTicketStale(MissionRequestTicket ticket, long now) {
		// Stale means not seen for more than 40 ticks, or seen at a later game time than now, as
		// after a clock reset.
		return ticket == null || now < ticket.lastSeenGameTime
				|| now - ticket.lastSeenGameTime > GENERAL_MISSION_REQUEST_IDLE_TICKS;
	}

	private static boolean isMissionRequestTicketPrunable(MissionRequestScheduler scheduler,
			MissionRequestTicket ticket, long now) {
		if (ticket == null || isMissionRequestTicketStale(ticket, now)) {
			return true;
		}
		// A retired ticket is prunable unless it was retired in this tick, when it still blocks a
		// regrant.
		if (ticket.retired) {
			return ticket.lastGrantedGameTime != now;
		}
		// A waiter that did not ask on the scheduler's previous active tick is prunable even
		// before 40 ticks pass, so absent waiters do not block the head.
		return scheduler != null && scheduler.previousGameTime != Long.MIN_VALUE
				&& scheduler.previousGameTime <= now && ticket.lastSeenGameTime < scheduler.previousGameTime;
	}

	private static int claimMissionWorldWork(ServerWorld world, boolean discovery, int requested) {
		if (world == null || requested <= 0) {
			return 0;
		}
		synchronized (MISSION_WORLD_WORK_BUDGETS) {
			MissionWorldWorkBudget budget = MISSION_WORLD_WORK_BUDGETS.get(world);
			if (budget == null) {
				budget = new MissionWorldWorkBudget();
				MISSION_WORLD_WORK_BUDGETS.put(world, budget);
			}
			long gameTime = world.func_82737_E();
			// The first claim in a new tick refills all three budgets for this world.
			if (budget.gameTime != gameTime) {
				budget.gameTime = gameTime;
				budget.discoveryRemaining = GENERAL_MISSION_WORLD_DISCOVERY_BUDGET;
				budget.pathRemaining = GENERAL_MISSION_WORLD_PATH_BUDGET;
				budget.rayRemaining = GENERAL_MISSION_WORLD_RAY_BUDGET;
			}
			// Returns min(requested, remaining) from the discovery or path pool and never goes
			// negative. Example: 64 discovery units asked with 40 left yields 40 and leaves 0.
			int claimed = Math.min(requested, Math.max(0, discovery ? budget.discoveryRemaining : budget.pathRemaining));
			if (discovery) {
				budget.discoveryRemaining -= claimed;
			} else {
				budget.pathRemaining -= claimed;
			}
			return claimed;
		}
	}

	private static int claimMissionWorldRayWork(ServerWorld world, int requested) {
		if (world == null || requested <= 0) {
			return 0;
		}
		synchronized (MISSION_WORLD_WORK_BUDGETS) {
			MissionWorldWorkBudget budget = MISSION_WORLD_WORK_BUDGETS.get(world);
			if (budget == null) {
				budget = new MissionWorldWorkBudget();
				MISSION_WORLD_WORK_BUDGETS.put(world, budget);
			}
			long gameTime = world.func_82737_E();
			if (budget.gameTime != gameTime) {
				budget.gameTime = gameTime;
				budget.discoveryRemaining = GENERAL_MISSION_WORLD_DISCOVERY_BUDGET;
				budget.pathRemaining = GENERAL_MISSION_WORLD_PATH_BUDGET;
				budget.rayRemaining = GENERAL_MISSION_WORLD_RAY_BUDGET;
			}
			int claimed = Math.min(requested, Math.max(0, budget.rayRemaining));
			budget.rayRemaining -= claimed;
			return claimed;
		}
	}

	private static int claimMissionRayWork(@Nullable MissionActorSpawnRequest request, ServerWorld world, int requested) {
		if (requested <= 0) {
			return 0;
		}
		// A request with fewer ray units than asked gets nothing and the world pool is not
		// touched. Otherwise the world's grant, possibly smaller, is charged to the request.
		if (request != null && request.remainingRayChecks < requested) {
			return 0;
		}
		int claimed = claimMissionWorldRayWork(world, requested);
		if (request != null) {
			request.remainingRayChecks -= claimed;
		}
		return claimed;
	}

	private static List<BlockPos> revalidateMissionTerrainPage(
			MissionTerrainSearchState state, List<BlockPos> ranked, Predicate<BlockPos> usable,
			Predicate<BlockPos> chunksReady, BiPredicate<BlockPos, BlockPos> traversable, int workBudget) {
		List<BlockPos> valid = new ArrayList<>();
		if (state == null || ranked == null || usable == null || chunksReady == null || traversable == null || workBudget <= 0) {
			return valid;
		}
		Map<BlockPos, Boolean> validNodes = new LinkedHashMap<>();
		Map<String, Boolean> validEdges = new LinkedHashMap<>();
		// Budget sits in a one-element array so that currentMissionSearchPathStatus can spend it
		// across candidates.
		int[] budget = {workBudget};
		int examined = 0;
		for (BlockPos candidate : ranked) {
			// A page ends after 7 examined candidates or when budget runs out. Already covered
			// candidates are skipped and cost nothing.
			if (budget[0] <= 0 || examined >= GENERAL_MISSION_STAGE_PAGE_LIMIT) {
				break;
			}
			if (state.covered.contains(candidate)) {
				continue;
			}
			MissionPathValidation validation = currentMissionSearchPathStatus(
					state, candidate, usable, chunksReady, traversable, validNodes, validEdges, budget);
			// A candidate cut off by the budget stays uncovered, so it is examined first next
			// time.
			if (validation == MissionPathValidation.BUDGET_EXHAUSTED) {
				break;
			}
			// Invalid and chunk-unavailable candidates are also marked covered, so each is only
			// tried once per pass over the search.
			examined++;
			state.covered.add(candidate);
			if (validation == MissionPathValidation.VALID) {
				valid.add(candidate);
			}
		}
		return valid;
	}

	private enum MissionPathValidation {
		VALID,
		INVALID,
		CHUNK_UNAVAILABLE,
		BUDGET_EXHAUSTED
	}

	private static MissionPathValidation currentMissionSearchPathStatus(
			MissionTerrainSearchState state, BlockPos candidate, Predicate<BlockPos> usable,
			Predicate<BlockPos> chunksReady, BiPredicate<BlockPos, BlockPos> traversable,
			Map<BlockPos, Boolean> validNodes, Map<String, Boolean> validEdges, int[] budget) {
		// Walk the parent links back to the seed, then recheck every node and edge from the seed outwards.
		List<BlockPos> reversePath = new ArrayList<>();
		// Following parent links stops after 868 nodes. A longer chain, or one of more than 32
		// steps, is invalid.
		for (BlockPos cursor = candidate; cursor != null
				&& reversePath.size() <= 867; cursor = state.parent.get(cursor)) {
			reversePath.add(cursor);
		}
		if (reversePath.isEmpty() || reversePath.size() > 867
				|| reversePath.size() - 1 > GENERAL_MISSION_MAX_PATH_STEPS) {
			return MissionPathValidation.INVALID;
		}
		Collections.reverse(reversePath);
		for (int index = 0; index < reversePath.size(); index++) {
			BlockPos node = reversePath.get(index);
			// Each node costs one unit, a first usability test another, and each first edge test
			// another. Example: a fresh path of three nodes costs 3 × 2 + 2 = 8 units. The caches
			// are shared across the page, so overlapping paths cost less.
			if (budget[0]-- <= 0) {
				return MissionPathValidation.BUDGET_EXHAUSTED;
			}
			if (!chunksReady.test(node)) {
				return MissionPathValidation.CHUNK_UNAVAILABLE;
			}
			Boolean nodeValid = validNodes.get(node);
			if (nodeValid == null) {
				if (budget[0]-- <= 0) {
					return MissionPathValidation.BUDGET_EXHAUSTED;
				}
				nodeValid = usable.test(node);
				validNodes.put(node, nodeValid);
			}
			if (!nodeValid) {
				return MissionPathValidation.INVALID;
			}
			if (index == 0) {
				continue;
			}
			BlockPos from = reversePath.get(index - 1);
			// Edges are cached by the two positions' func_218275_a values.
			String edgeKey = from.func_218275_a() + ":" + node.func_218275_a();
			Boolean edgeValid = validEdges.get(edgeKey);
			if (edgeValid == null) {
				if (budget[0]-- <= 0) {
					return MissionPathValidation.BUDGET_EXHAUSTED;
				}
				edgeValid = traversable.test(from, node);
				validEdges.put(edgeKey, edgeValid);
			}
			if (!edgeValid) {
				return MissionPathValidation.INVALID;
			}
		}
		return MissionPathValidation.VALID;
	}

	private static int compareKnownMissionPosition(MissionTerrainSearchState state, BlockPos left, BlockPos right) {
		// Positions without a recorded standing height fall back to their block Y for ranking.
		double leftY = state.standingY.containsKey(left) ? state.standingY.get(left) : left.func_177956_o();
		double rightY = state.standingY.containsKey(right) ? state.standingY.get(right) : right.func_177956_o();
		return compareMissionCandidateOrder(
				left, leftY, right, rightY, state.preferred, state.intendedStandingY);
	}

    private static int compareMissionPositionByResolvedLayer(ServerWorld world,
            ShinobiNpcEntity.CustomEntity probe, BlockPos left, BlockPos right,
            BlockPos preferred, double intendedStandingY) {
        // Ranks by freshly resolved standing heights; each comparison resolves both positions
        // again.
        Vector3d leftStanding = ShinobiNpcSpawnSafety.resolveMissionStandingPosition(world, probe, left);
        Vector3d rightStanding = ShinobiNpcSpawnSafety.resolveMissionStandingPosition(world, probe, right);
        double leftY = leftStanding == null ? left.func_177956_o() : leftStanding.field_72448_b;
        double rightY = rightStanding == null ? right.func_177956_o() : rightStanding.field_72448_b;
        return compareMissionCandidateOrder(left, leftY, right, rightY, preferred, intendedStandingY);
    }

    static int compareMissionCandidateOrder(BlockPos left, double leftStandingY,
            BlockPos right, double rightStandingY, BlockPos preferred, double intendedStandingY) {
        // Example: target height 64.0, left standing at 64.5 and right at 63.0 puts left first,
        // whatever the horizontal distances.
        int layerComparison = Double.compare(
                Math.abs(leftStandingY - intendedStandingY),
                Math.abs(rightStandingY - intendedStandingY));
        return layerComparison != 0
                ? layerComparison : compareMissionHorizontalTie(left, right, preferred);
    }

    private static int compareMissionHorizontalTie(BlockPos left, BlockPos right, BlockPos preferred) {
        // Squared horizontal distance to the preference decides first, then x, z and y ascending
        // for a total order.
        long leftDistance = horizontalDistanceSq(left, preferred);
        long rightDistance = horizontalDistanceSq(right, preferred);
        if (leftDistance != rightDistance) {
            return Long.compare(leftDistance, rightDistance);
        }
        if (left.func_177958_n() != right.func_177958_n()) {
            return Integer.compare(left.func_177958_n(), right.func_177958_n());
        }
        if (left.func_177952_p() != right.func_177952_p()) {
            return Integer.compare(left.func_177952_p(), right.func_177952_p());
        }
        return Integer.compare(left.func_177956_o(), right.func_177956_o());
    }

    private static double resolvedMissionStandingY(ServerWorld world,
            ShinobiNpcEntity.CustomEntity probe, BlockPos position, BlockPos anchor) {
        // A standing height that cannot be resolved falls back to the anchor's Y, not the
        // position's.
        Vector3d resolved = ShinobiNpcSpawnSafety.resolveMissionStandingPosition(world, probe, position);
        return resolved == null ? anchor.func_177956_o() : resolved.field_72448_b;
    }

    private static String strictMissionTerrainSearchKey(ServerWorld world,
            ShinobiNpcEntity.CustomEntity probe, int radius, String searchIdentity) {
        // Example key tail: identity, radius 8, template id and size "600x1950" for a 0.6 by 1.95
        // probe.
        return System.identityHashCode(world) + ":"
                + world.func_234923_W_().func_240901_a_() + ":"
                + normalizedMissionText(searchIdentity) + ":"
                + radius + ":"
                + probe.getTemplateId() + ":"
                + Math.round(probe.func_213311_cf() * 1000.0F) + "x"
                + Math.round(probe.func_213302_cg() * 1000.0F);
    }

    private static String missionTerrainSearchIdentity(MissionActorSpawnRequest request, String stage) {
        return missionTerrainActorSearchIdentity(request)
                + ":" + normalizedMissionText(stage);
    }

    private static String missionTerrainActorSearchIdentity(MissionActorSpawnRequest request) {
        // Example: mission M, objective "guard", actor "scout" and generation 2 give
        // "M:guard:scout:2", and stage "local" makes "M:guard:scout:2:local".
        return request.missionInstanceId
                + ":" + request.objectiveId
                + ":" + request.actorKey
                + ":" + request.materializationGeneration;
    }

    static List<BlockPos> connectedMissionLayer(BlockPos anchor, int horizontalRadius,
            int maximumVerticalDelta, int searchLimit, Predicate<BlockPos> seedable,
            Predicate<BlockPos> usable) {
        List<BlockPos> reachable = new ArrayList<>();
        // Returns nothing unless seedable accepts the anchor itself; once that holds, every step
        // is accepted.
        if (anchor == null || usable == null || seedable == null
                || horizontalRadius < 0 || maximumVerticalDelta < 0 || searchLimit <= 0
                || !seedable.test(anchor)) {
            return reachable;
        }
        return connectedMissionLayer(anchor, anchor, horizontalRadius,
                maximumVerticalDelta, searchLimit, usable, (from, to) -> true);
    }

    static List<BlockPos> connectedMissionLayer(BlockPos anchor, BlockPos preferredPosition,
            int horizontalRadius, int maximumVerticalDelta, int searchLimit,
            Predicate<BlockPos> usable) {
        return connectedMissionLayer(anchor, preferredPosition, horizontalRadius, maximumVerticalDelta,
                searchLimit, usable, (from, to) -> true);
    }

    static List<BlockPos> connectedMissionLayer(BlockPos anchor,
            BlockPos preferredPosition, int horizontalRadius, int maximumVerticalDelta,
            int searchLimit, Predicate<BlockPos> usable, BiPredicate<BlockPos, BlockPos> traversable) {
        List<BlockPos> reachable = new ArrayList<>();
        if (anchor == null || preferredPosition == null || usable == null || traversable == null
                || horizontalRadius < 0 || maximumVerticalDelta < 0 || searchLimit <= 0) {
            return reachable;
        }

        final int horizontalRadiusCap = 8;
        // The horizontal radius is capped at 8 whatever the caller passes.
        int radius = Math.min(horizontalRadiusCap, horizontalRadius);
        BlockPos seed = selectMissionLayerSeed(anchor, preferredPosition,
                maximumVerticalDelta, usable);
        if (seed == null) {
            return reachable;
        }

        List<BlockPos> frontier = new ArrayList<>();
        Set<BlockPos> visited = new LinkedHashSet<>();
        frontier.add(seed);
        visited.add(seed);
        reachable.add(seed);

        // Breadth-first from the seed until the frontier is drained or visited reaches
        // searchLimit. Per cardinal direction, the first acceptable height among same, up and down
        // joins.
        for (int cursor = 0; cursor < frontier.size() && visited.size() < searchLimit; cursor++) {
            BlockPos current = frontier.get(cursor);
            for (int offsetX = -1; offsetX <= 1; offsetX++) {
                for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                    if (Math.abs(offsetX) + Math.abs(offsetZ) != 1) {
                        continue;
                    }
                    for (int offsetY : DERIVED_MISSION_SEED_Y_OFFSETS) {
                        BlockPos candidate = current.func_177982_a(offsetX, offsetY, offsetZ);
                        if (Math.abs(candidate.func_177958_n() - anchor.func_177958_n()) > radius
                                || Math.abs(candidate.func_177952_p() - anchor.func_177952_p()) > radius
                                || Math.abs(candidate.func_177956_o() - anchor.func_177956_o()) > maximumVerticalDelta
                                || visited.contains(candidate)
                                || !usable.test(candidate)
                                || !traversable.test(current, candidate)) {
                            continue;
                        }
                        // The limit is checked again before each addition, so the result never
                        // exceeds searchLimit positions.
                        if (visited.size() >= searchLimit) {
                            return reachable;
                        }
                        visited.add(candidate);
                        BlockPos accepted = candidate.func_185334_h();
                        frontier.add(accepted);
                        reachable.add(accepted);
                        break;
                    }
                }
            }
        }
        return reachable;
    }

    private static BlockPos selectMissionLayerSeed(ServerWorld world, ShinobiNpcEntity.CustomEntity probe,
            BlockPos anchor, BlockPos preferredPosition, int maximumVerticalDelta, double intendedStandingY,
            Predicate<BlockPos> usable) {
        // Prefers the anchor itself. Otherwise one usable height per cardinal neighbour within the
        // vertical delta, and among those the one whose resolved standing height is closest to the
        // target layer, then nearest the preference.
        if (usable.test(anchor)) {
            return anchor.func_185334_h();
        }
        List<BlockPos> adjacent = new ArrayList<>();
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                if (Math.abs(offsetX) + Math.abs(offsetZ) != 1) {
                    continue;
                }
                for (int offsetY : DERIVED_MISSION_SEED_Y_OFFSETS) {
                    if (Math.abs(offsetY) > maximumVerticalDelta) {
                        continue;
                    }
                    BlockPos candidate = anchor.func_177982_a(offsetX, offsetY, offsetZ);
                    if (usable.test(candidate)) {
                        adjacent.add(candidate.func_185334_h());
                        break;
                    }
                }
            }
        }
        if (adjacent.isEmpty()) {
            return null;
        }
        Collections.sort(adjacent, (left, right) -> compareMissionPositionByResolvedLayer(
                world, probe, left, right, preferredPosition, intendedStandingY));
        return adjacent.get(0);
    }

    private static BlockPos selectMissionLayerSeed(BlockPos anchor, BlockPos preferredPosition,
            int maximumVerticalDelta, Predicate<BlockPos> usable) {
        // Same seed choice without a world, ranked by block Y distance to the anchor and then by
        // distance to the preference.
        if (usable.test(anchor)) {
            return anchor.func_185334_h();
        }
        List<BlockPos> adjacent = new ArrayList<>();
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                if (Math.abs(offsetX) + Math.abs(offsetZ) != 1) {
                    continue;
                }
                for (int offsetY : DERIVED_MISSION_SEED_Y_OFFSETS) {
                    if (Math.abs(offsetY) > maximumVerticalDelta) {
                        continue;
                    }
                    BlockPos candidate = anchor.func_177982_a(offsetX, offsetY, offsetZ);
                    if (usable.test(candidate)) {
                        adjacent.add(candidate.func_185334_h());
                        break;
                    }
                }
            }
        }
        if (adjacent.isEmpty()) {
            return null;
        }
        Collections.sort(adjacent, (left, right) -> compareDerivedMissionPosition(
                left, right, preferredPosition, anchor));
        return adjacent.get(0);
    }

    static List<BlockPos> connectedMissionLayer(BlockPos anchor, int horizontalRadius,
            int maximumVerticalDelta, int searchLimit, Predicate<BlockPos> usable) {
        return connectedMissionLayer(anchor, anchor, horizontalRadius, maximumVerticalDelta,
                searchLimit, usable, (from, to) -> true);
    }

    private static boolean isMissionLayerRepairSeed(ServerWorld world, BlockPos position,
            Predicate<BlockPos> usable) {
        // True when the position is inside the border with full chunks at, above and below it, and
        // is either usable or its feet block's func_204520_s() passes func_206888_e().
        if (world == null || position == null || usable == null
                || !world.func_175723_af().func_177746_a(position)
                || !VillageMissionChunkSafety.isFullChunkAvailable(world, position)
                || !VillageMissionChunkSafety.isFullChunkAvailable(world, position.func_177984_a())
                || !VillageMissionChunkSafety.isFullChunkAvailable(world, position.func_177977_b())) {
            return false;
        }
        if (usable.test(position)) {
            return true;
        }
        BlockState feet = world.func_180495_p(position);
        return feet.func_204520_s().func_206888_e();
    }

    private static List<BlockPos> derivedMissionSpawnPositions(ServerWorld world, BlockPos anchor,
            BlockPos preferredPosition, int horizontalRadius) {
        List<BlockPos> out = new ArrayList<>();
        if (world == null || anchor == null || preferredPosition == null) {
            return out;
        }
        final int horizontalRadiusCap = 8;
        // The radius is clamped to 1..8, but the cache key keeps the caller's radius, clamped
        // there separately.
        int maximumRadius = Math.max(1, Math.min(horizontalRadiusCap, horizontalRadius));
        String key = derivedMissionPositionCacheKey(world, anchor, preferredPosition, horizontalRadius);
        // The connected terrain is recomputed every call, so a cache hit only saves sorting and
        // each cached position is checked against what is reachable now.
        List<BlockPos> reachable = connectedMissionTerrain(world, anchor, maximumRadius);
        Set<BlockPos> reachableNow = new LinkedHashSet<>(reachable);
        synchronized (DERIVED_MISSION_POSITION_CACHE) {
            List<BlockPos> cached = DERIVED_MISSION_POSITION_CACHE.get(key);
            if (cached != null) {
                List<BlockPos> valid = new ArrayList<>();
                for (BlockPos position : cached) {
                    if (reachableNow.contains(position) && isMissionSpawnPosSafe(world, position)) {
                        valid.add(position);
                    }
                }
                // A cached list with some valid positions is returned filtered. If none remain
                // valid, the entry is removed and rebuilt.
                if (!valid.isEmpty()) {
                    return valid;
                }
                DERIVED_MISSION_POSITION_CACHE.remove(key);
            }
        }

        if (!reachable.isEmpty()) {
            // Sorted by block Y distance to the anchor, then horizontal distance to the
            // preference, then x, z and y, and capped at 867.
            Collections.sort(reachable, (left, right) -> compareDerivedMissionPosition(left, right, preferredPosition, anchor));
            out.addAll(reachable.subList(0, Math.min(DERIVED_MISSION_SPAWN_CANDIDATE_LIMIT, reachable.size())));
        }
        if (!out.isEmpty()) {
            synchronized (DERIVED_MISSION_POSITION_CACHE) {
                DERIVED_MISSION_POSITION_CACHE.put(key, out);
            }
        }
        return out;
    }

    private static List<BlockPos> connectedMissionTerrain(ServerWorld world, BlockPos anchor, int horizontalRadius) {
        List<BlockPos> reachable = new ArrayList<>();
        if (world == null || anchor == null) {
            return reachable;
        }
        final int horizontalRadiusCap = 8;
        int maximumRadius = Math.max(1, Math.min(horizontalRadiusCap, horizontalRadius));
        // Grows from the seed to cardinal neighbours within 8 blocks horizontally and 3 vertically
        // of the anchor, stopping at 867 positions. visited.add runs before the border and terrain
        // tests, so a rejected position is never tested again.
        BlockPos seed = findDerivedMissionSeed(world, anchor);
        if (seed == null) {
            return reachable;
        }

        Set<BlockPos> visited = new LinkedHashSet<>();
        reachable.add(seed);
        visited.add(seed);
        for (int cursor = 0; cursor < reachable.size() && reachable.size() < DERIVED_MISSION_SEARCH_LIMIT; cursor++) {
            BlockPos current = reachable.get(cursor);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) != 1) {
                        continue;
                    }
                    for (int dy : DERIVED_MISSION_SEED_Y_OFFSETS) {
                        BlockPos candidate = current.func_177982_a(dx, dy, dz);
                        if (Math.abs(candidate.func_177958_n() - anchor.func_177958_n()) > maximumRadius
                                || Math.abs(candidate.func_177952_p() - anchor.func_177952_p()) > maximumRadius
                                || Math.abs(candidate.func_177956_o() - anchor.func_177956_o()) > 3
                                || !visited.add(candidate)
                                || !world.func_175723_af().func_177746_a(candidate)
                                || !VillageMissionChunkSafety.isFullChunkAvailable(world, candidate)
                                || !isMissionSpawnPosSafe(world, candidate)) {
                            continue;
                        }
                        reachable.add(candidate);
                        break;
                    }
                }
            }
        }
        return reachable;
    }

    private static BlockPos findDerivedMissionSeed(ServerWorld world, BlockPos anchor) {
        // Tries the anchor, then the 8 columns of ring 1, then the 16 columns of ring 2, each at
        // heights 0, +1, -1. The first position that passes the border, chunk and
        // isMissionSpawnPosSafe is the seed.
        for (int ring = 0; ring <= 2; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (ring > 0 && Math.abs(dx) != ring && Math.abs(dz) != ring) {
                        continue;
                    }
                    for (int dy : DERIVED_MISSION_SEED_Y_OFFSETS) {
                        BlockPos candidate = anchor.func_177982_a(dx, dy, dz);
                        if (world.func_175723_af().func_177746_a(candidate)
                                && VillageMissionChunkSafety.isFullChunkAvailable(world, candidate)
                                && isMissionSpawnPosSafe(world, candidate)) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    static int compareDerivedMissionPosition(BlockPos left, BlockPos right,
            BlockPos preferred, BlockPos anchor) {
        // Vertical distance to the anchor decides first. Example: same-level positions beat one-up
        // positions even when farther from the preference.
        int leftY = Math.abs(left.func_177956_o() - anchor.func_177956_o());
        int rightY = Math.abs(right.func_177956_o() - anchor.func_177956_o());
        if (leftY != rightY) {
            return Integer.compare(leftY, rightY);
        }
        long leftDistance = horizontalDistanceSq(left, preferred);
        long rightDistance = horizontalDistanceSq(right, preferred);
        if (leftDistance != rightDistance) {
            return Long.compare(leftDistance, rightDistance);
        }
        if (left.func_177958_n() != right.func_177958_n()) {
            return Integer.compare(left.func_177958_n(), right.func_177958_n());
        }
        if (left.func_177952_p() != right.func_177952_p()) {
            return Integer.compare(left.func_177952_p(), right.func_177952_p());
        }
        return Integer.compare(left.func_177956_o(), right.func_177956_o());
    }

    private static int compareResolvedMissionPosition(ServerWorld world,
            ShinobiNpcEntity.CustomEntity probe, BlockPos left, BlockPos right,
            BlockPos preferred, BlockPos anchor) {
        Vector3d leftStanding = ShinobiNpcSpawnSafety.resolveMissionStandingPosition(world, probe, left);
        Vector3d rightStanding = ShinobiNpcSpawnSafety.resolveMissionStandingPosition(world, probe, right);
        double leftY = leftStanding == null ? left.func_177956_o() : leftStanding.field_72448_b;
        double rightY = rightStanding == null ? right.func_177956_o() : rightStanding.field_72448_b;
        // Compares resolved standing heights against the anchor's block Y, then falls back to
        // compareDerivedMissionPosition.
        int layerComparison = Double.compare(
                Math.abs(leftY - anchor.func_177956_o()),
                Math.abs(rightY - anchor.func_177956_o()));
        if (layerComparison != 0) {
            return layerComparison;
        }
        return compareDerivedMissionPosition(left, right, preferred, anchor);
    }

    /**
     * Values are widened to long, so squaring cannot overflow.
     */
    private static long horizontalDistanceSq(BlockPos position, BlockPos target) {
        long x = position.func_177958_n() - target.func_177958_n();
        long z = position.func_177952_p() - target.func_177952_p();
        return x * x + z * z;
    }

    private static String derivedMissionPositionCacheKey(ServerWorld world, BlockPos anchor, BlockPos preferredPosition,
                int horizontalRadius) {
        // Entries expire once per second of game time.
        long timeBucket = world.func_82737_E() / 20L;
        // The world's identity hash plus dimension id keep worlds apart. Anchor, preference and
        // clamped radius select the entry.
        return System.identityHashCode(world) + ":"
                + world.func_234923_W_().func_240901_a_().toString() + ":"
                + anchor.func_177958_n() + "," + anchor.func_177956_o() + "," + anchor.func_177952_p() + ":"
                + preferredPosition.func_177958_n() + "," + preferredPosition.func_177956_o() + "," + preferredPosition.func_177952_p() + ":"
                + Math.max(1, Math.min(8, horizontalRadius)) + ":" + timeBucket;
    }

    public static BlockPos findSafeMissionPosition(ServerWorld world, BlockPos requestedPosition, int horizontalRadius) {
        if (world == null || requestedPosition == null) {
            return null;
        }
        // Cache key uses dimension id, position and radius clamped to 0..6. A cached result is
        // reused only if it still passes isMissionSpawnPosSafe.
        String key = safePositionCacheKey(world, requestedPosition, horizontalRadius);
        synchronized (SAFE_POSITION_CACHE) {
            BlockPos cached = SAFE_POSITION_CACHE.get(key);
            if (cached != null && isMissionSpawnPosSafe(world, cached)) {
                return cached;
            }
        }
        // Takes the first candidate: the requested spot when it passes, otherwise the first
        // passing position in ring order.
        List<BlockPos> candidates = safeMissionPositions(world, requestedPosition, horizontalRadius);
        BlockPos selected = candidates.isEmpty() ? null : candidates.get(0);
        if (selected != null) {
            synchronized (SAFE_POSITION_CACHE) {
                SAFE_POSITION_CACHE.put(key, selected);
            }
        }
        return selected;
    }

    private static List<BlockPos> safeMissionPositions(ServerWorld world, BlockPos requestedPosition,
            int horizontalRadius) {
        List<BlockPos> out = new ArrayList<>();
        if (world == null || requestedPosition == null) {
            return out;
        }
        // The radius is clamped to 0..6. Example: 10 becomes 6, and -2 becomes 0, which leaves
        // only the requested column.
        int maximumRadius = Math.max(0, Math.min(6, horizontalRadius));
        Set<BlockPos> visited = new LinkedHashSet<>();
        // visited.add also records the requested spot, so ring 0 does not test it twice.
        if (world.func_175723_af().func_177746_a(requestedPosition)
                && VillageMissionChunkSafety.isFullChunkAvailable(world, requestedPosition)
                && visited.add(requestedPosition) && isMissionSpawnPosSafe(world, requestedPosition)) {
            out.add(requestedPosition);
        }
        // Only search the surroundings when water or trees affect the requested spot.
        if (!isWaterOrTreeAffected(world, requestedPosition)) {
            return out;
        }
        // Walks square rings outward and only visits each ring's perimeter, 8 × ring columns,
        // testing 9 heights per column. Example: radius 4 gives 1 + 8 + 16 + 24 + 32 = 81 columns
        // and at most 729 tests.
        for (int ring = 0; ring <= maximumRadius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (ring > 0 && Math.abs(dx) != ring && Math.abs(dz) != ring) {
                        continue;
                    }
                    int x = requestedPosition.func_177958_n() + dx;
                    int z = requestedPosition.func_177952_p() + dz;
                    for (int dy : NATURAL_HAZARD_RECOVERY_Y_OFFSETS) {
                        BlockPos candidate = new BlockPos(x, requestedPosition.func_177956_o() + dy, z);
                        if (world.func_175723_af().func_177746_a(candidate)
                                && VillageMissionChunkSafety.isFullChunkAvailable(world, candidate)
                                && visited.add(candidate) && isMissionSpawnPosSafe(world, candidate)) {
                            out.add(candidate);
                        }
                    }
                }
            }
        }
        return out;
    }

    private static String safePositionCacheKey(ServerWorld world, BlockPos requestedPosition, int horizontalRadius) {
        int radius = Math.max(0, Math.min(6, horizontalRadius));
        return world.func_234923_W_().func_240901_a_().toString() + ":"
                + requestedPosition.func_177958_n() + "," + requestedPosition.func_177956_o() + ","
                + requestedPosition.func_177952_p() + ":" + radius;
    }

    private static int countOwned(ServerWorld world, ServerPlayerEntity player) {
        int count = 0;
        // Counts owned NPCs within 128 blocks that are not squad NPCs, checking the owner again
        // against the index result.
        List<ShinobiNpcEntity.CustomEntity> candidates = ownedNpcCandidates(world, player, 128.0D, "owned_count");
        try (IceeServerDiagnostics.Scope filter = IceeServerDiagnostics.begin(
                "npc.encounter.player_schedule.entity_filter", candidates.size(), "owned_count")) {
            for (ShinobiNpcEntity.CustomEntity npc : candidates) {
                if (player.func_110124_au().equals(npc.getOwnerUUID()) && !ShinobiSquadSystem.isSquadNpc(npc)) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int countOwnedForest(ServerWorld world, ServerPlayerEntity player) {
        int count = 0;
        List<ShinobiNpcEntity.CustomEntity> candidates = ownedNpcCandidates(world, player, 128.0D, "forest_count");
        try (IceeServerDiagnostics.Scope filter = IceeServerDiagnostics.begin(
                "npc.encounter.player_schedule.entity_filter", candidates.size(), "forest_count")) {
            for (ShinobiNpcEntity.CustomEntity npc : candidates) {
                // Counts owned NPCs within 128 blocks that ChuninExamStorySystem reports as forest
                // NPCs; trySpawnForestForPlayer compares this with the cap of 3.
                if (player.func_110124_au().equals(npc.getOwnerUUID()) && ChuninExamStorySystem.isForestNpc(npc)) {
                    count++;
                }
            }
        }
        return count;
    }

    private static List<ShinobiNpcEntity.CustomEntity> ownedNpcCandidates(ServerWorld world,
            ServerPlayerEntity player, double radius, String boundedContext) {
        try (IceeServerDiagnostics.Scope query = IceeServerDiagnostics.begin(
                "npc.encounter.player_schedule.entity_index_lookup", 1L, boundedContext)) {
            if (world == null || player == null) {
                return Collections.emptyList();
            }
            // The search box is the player's block grown by radius on every axis. Example: 128
            // gives a 257-block cube around the player's block.
            AxisAlignedBB searchBounds = new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(radius);
            // Uses the index, which may rebuild from a world scan first, instead of querying
            // entities in the box.
            List<ShinobiNpcEntity.CustomEntity> candidates = ownedNpcIndex(world).resolve(world,
                    player.func_110124_au(), searchBounds);
            query.workload(candidates.size());
            return candidates;
        }
    }

    private static void finishMissionSpawnRequest(MissionActorSpawnRequest request) {
        // Does nothing for a request that was never granted; otherwise the granted ticket is
        // retired as in clearMissionTerrainSearches.
        if (request == null || request.grantedWorkIdentity.isEmpty()) {
            return;
        }
        synchronized (MISSION_REQUEST_SCHEDULERS) {
            MissionRequestScheduler scheduler = MISSION_REQUEST_SCHEDULERS.get(request.world);
            if (scheduler != null) {
                retireMissionRequestTicket(scheduler, request.grantedWorkIdentity, request.world.func_82737_E());
            }
        }
    }

    /**
     * Moves one already-admitted mission actor only when the complete exact move,
     * candidate-proof, side-effect, and rollback cycle remains inside the
     * unchanged admission grant.
     */
    public static boolean relocateMissionActorVisible(MissionActorSpawnRequest request,
            ShinobiNpcEntity.CustomEntity actor) {
        // The request must pass the full checks, and the actor must be alive and belong to the
        // same mission instance, role and materialization generation.
        if (actor == null || actor.field_70128_L || !actor.func_70089_S()
                || !invalidMissionActorRequest(request, true).isEmpty()
                || !actor.belongsToMission(request.missionInstanceId)
                || !request.actorKey.equals(actor.getMissionRole())
                || VillageMissionEngine.materializationGeneration(actor)
                        != request.materializationGeneration) {
            return false;
        }
        // Relocation has its own ":relocation" work identity, so it queues separately from
        // ":general" placement of the same actor.
        if (!beginMissionSpawnRequest(request,
                missionTerrainActorSearchIdentity(request) + ":relocation")) {
            request.relocationFailure = "spawn_scheduler_deferred";
            return false;
        }
        ShinobiNpcEntity.CustomEntity probe = createConfiguredMissionProbe(request);
        if (probe == null) {
            finishMissionSpawnRequest(request);
            return false;
        }
        Vector3d original = actor.func_213303_ch();
        boolean committed = false;
        try {
            // Only participant-stage candidates are considered, which stay empty until 40 pending
            // ticks have passed.
            for (BlockPos candidate : participantMissionSpawnPositions(request, probe)) {
                // The post-decrement allows up to 16 candidates per grant, counting rejected ones.
                if (request.remainingAdmissionAttempts-- <= 0) {
                    break;
                }
                if (!ShinobiNpcSpawnSafety.placeForMissionSpawn(request.world, probe, candidate)) {
                    continue;
                }
                // The proof is taken for the probe's box at the candidate; it holds for the actor
                // only if the actor lands on the same box.
                MissionVisibilityProof proof = missionParticipantVisibilityProof(request, probe);
                if (proof.status != MissionVisibilityStatus.VISIBLE
                        || (request.escortPlacementAllowed != null
                                && !request.escortPlacementAllowed.test(candidate))) {
                    continue;
                }
                // The real actor is moved to the probe's exact position, so that
                // isAdmittedMissionActorValid can test the same box and the same proof.
                actor.func_70107_b(probe.func_226277_ct_(), probe.func_226278_cu_(), probe.func_226281_cx_());
                // A failed check restores the original position before the next candidate.
                if (!isAdmittedMissionActorValid(request, actor, null, proof)) {
                    actor.func_70107_b(original.field_72450_a, original.field_72448_b, original.field_72449_c);
                    continue;
                }
                // On success the move is committed with func_70634_a, motion is set to
                // Vector3d.field_186680_a, field_70143_R is zeroed and func_75499_g is called on
                // func_70661_as().
                actor.func_70634_a(actor.func_226277_ct_(), actor.func_226278_cu_(), actor.func_226281_cx_());
                actor.func_213317_d(Vector3d.field_186680_a);
                actor.field_70143_R = 0.0F;
                actor.func_70661_as().func_75499_g();
                clearMissionTerrainSearches(request);
                committed = true;
                return true;
            }
            return false;
        } finally {
            // Any uncommitted exit, including an exception, puts the actor back at its original
            // position. The probe is always discarded and the grant retired.
            if (!committed) {
                actor.func_70107_b(original.field_72450_a, original.field_72448_b, original.field_72449_c);
            }
            probe.func_70106_y();
            finishMissionSpawnRequest(request);
        }
    }

    static boolean isWithinOwnedNpcSearch(AxisAlignedBB entityBounds, AxisAlignedBB searchBounds) {
        // Boxes touching the search box count. Null boxes never match.
        return entityBounds != null && searchBounds != null && entityBounds.func_72326_a(searchBounds);
    }

    private static OwnedNpcIndex ownedNpcIndex(ServerWorld world) {
        // Returns the index fed by events, rebuilding it from a full entity scan when a reconcile
        // is due.
        OwnedNpcIndex current = eventBackedOwnedNpcIndex(world);
        long now = world.func_82737_E();
        if (!ownedNpcIndexReconcileDue(current.initialized, now,
                current.lastReconcileAttemptTick, current.nextReconcileTick)) {
            return current;
        }
        current.lastReconcileAttemptTick = now;
        // The rebuild fills a separate index and replaces the current one only after the scan
        // succeeds. Join and leave events then update the new one.
        OwnedNpcIndex rebuilt = new OwnedNpcIndex();
        rebuilt.lastReconcileAttemptTick = now;
        try {
            world.getEntities()
                    .filter(entity -> entity instanceof ShinobiNpcEntity.CustomEntity)
                    .forEach(entity -> rebuilt.register((ShinobiNpcEntity.CustomEntity) entity));
            rebuilt.initialized = true;
            // The first build schedules the next rescan at a per-dimension phase of 1 to 5999
            // ticks, which spreads dimensions apart; later builds use 6000 ticks.
            long delay = current.initialized
                    ? OWNED_NPC_INDEX_RECONCILE_INTERVAL
                    : ownedNpcIndexReconcilePhase(
                            world.func_234923_W_().func_240901_a_().toString(),
                            OWNED_NPC_INDEX_RECONCILE_INTERVAL);
            rebuilt.nextReconcileTick = boundedOwnedNpcFutureTick(now, delay);
            OWNED_NPC_INDEXES.put(world, rebuilt);
            return rebuilt;
        } catch (RuntimeException scanFailure) {
            // A failed scan keeps the current index and retries in 100 ticks.
            current.nextReconcileTick =
                    boundedOwnedNpcFutureTick(now, 100L);
            IceeramenMod.LOGGER.warn(
                    "Could not reconcile the owned-NPC lifecycle index for {}; the existing "
                            + "event-backed index remains active.",
                    world.func_234923_W_().func_240901_a_(), scanFailure);
            return current;
        }
    }

    private static OwnedNpcIndex eventBackedOwnedNpcIndex(ServerWorld world) {
        // Creates an empty, uninitialized index on first use, so events can register NPCs before
        // any scan has run.
        OwnedNpcIndex index = OWNED_NPC_INDEXES.get(world);
        if (index == null) {
            index = new OwnedNpcIndex();
            OWNED_NPC_INDEXES.put(world, index);
        }
        return index;
    }

    static boolean ownedNpcIndexReconcileDue(boolean initialized, long now,
            long lastAttempt, long nextReconcileTick) {
        // A game time earlier than the last attempt forces a rebuild. Example: last attempt 5000
        // and now 10 give true.
        if (lastAttempt != Long.MIN_VALUE && now < lastAttempt) {
            return true;
        }
        // Before the first success, a rebuild runs on the first attempt and then every 100 ticks.
        // Example: an attempt at 1000 gives false at 1050 and true at 1100.
        if (!initialized) {
            return lastAttempt == Long.MIN_VALUE
                    || now - lastAttempt >= OWNED_NPC_INDEX_STARTUP_RETRY_INTERVAL;
        }
        return nextReconcileTick == Long.MIN_VALUE || now >= nextReconcileTick;
    }

    static long ownedNpcIndexReconcilePhase(String dimensionId, long interval) {
        // Returns 1 + floorMod(hash, interval - 1). With interval 6000 any hash maps to 1..5999;
        // intervals below 2 are raised to 2.
        long boundedInterval = Math.max(2L, interval);
        int hash = dimensionId == null ? 0 : dimensionId.hashCode();
        return 1L + Math.floorMod(hash, boundedInterval - 1L);
    }

    private static long boundedOwnedNpcFutureTick(long now, long delay) {
        long boundedDelay = Math.max(1L, delay);
        // Saturates at Long.MAX_VALUE instead of overflowing, and uses a delay of at least 1.
        return now > Long.MAX_VALUE - boundedDelay ? Long.MAX_VALUE : now + boundedDelay;
    }

    private static boolean areMissionTerrainCandidateChunksAvailable(ServerWorld world,
            ShinobiNpcEntity.CustomEntity probe, BlockPos position) {
        if (world == null || probe == null || position == null) {
            return false;
        }
        double halfWidth = Math.max(0.05D, probe.func_213311_cf() * 0.5D);
        double centerX = position.func_177958_n() + 0.5D;
        double centerZ = position.func_177952_p() + 0.5D;
        // Example: probe width 0.6 and height 1.95 at (10, 64, 10) give x and z from 9.1 to 11.9
        // and y from 61.9 to 69.05.
        AxisAlignedBB inspectionBounds = new AxisAlignedBB(
                centerX - halfWidth - 1.1D, position.func_177956_o() - 2.1D, centerZ - halfWidth - 1.1D,
                centerX + halfWidth + 1.1D, position.func_177956_o() + probe.func_213302_cg() + 3.1D,
                centerZ + halfWidth + 1.1D);
        return VillageMissionChunkSafety.areFullChunksAvailable(world, inspectionBounds);
    }

    private static boolean isMissionTerrainCandidateSafe(ServerWorld world,
            ShinobiNpcEntity.CustomEntity probe, BlockPos position) {
        if (world == null || probe == null || position == null
                || !world.func_175723_af().func_177746_a(position)
                || !VillageMissionChunkSafety.isFullChunkAvailable(world, position)) {
            return false;
        }
        // The probe is moved to the resolved standing position for the check, so its position
        // changes as a side effect of each test.
        Vector3d resolved = ShinobiNpcSpawnSafety.resolveMissionStandingPosition(world, probe, position);
        if (resolved == null) {
            return false;
        }
        probe.func_70107_b(resolved.field_72450_a, resolved.field_72448_b, resolved.field_72449_c);
        if (!ShinobiNpcSpawnSafety.isMissionStandingPlacementValid(world, probe, false)) {
            return false;
        }
        // The block just under the standing height must be Blocks.field_180401_cv or not a tree
        // block.
        BlockPos support = new BlockPos(resolved.field_72450_a, resolved.field_72448_b - 0.01D,
                resolved.field_72449_c);
        BlockState ground = world.func_180495_p(support);
        return ground.func_177230_c() == Blocks.field_180401_cv || !isTreeBlock(ground);
    }

    private static boolean isMissionSpawnPosSafe(ServerWorld world, BlockPos pos) {
        if (world == null || pos == null) {
            return false;
        }
        // Example: position (10, 64, 10) gives x and z from 10.2 to 10.8 and y from 64 to 65.95,
        // grown by one block on X and Z before the chunk check.
        AxisAlignedBB preliminaryBounds = new AxisAlignedBB(
                pos.func_177958_n() + 0.2D,
                pos.func_177956_o(),
                pos.func_177952_p() + 0.2D,
                pos.func_177958_n() + 0.8D,
                pos.func_177956_o() + 1.95D,
                pos.func_177952_p() + 0.8D);
        return VillageMissionChunkSafety.areFullChunksAvailable(world, preliminaryBounds.func_72314_b(1.0D, 0.0D, 1.0D))
                && isSpawnPosSafe(world, pos);
    }

    private static boolean isSpawnPosSafe(ServerWorld world, BlockPos pos) {
        // Needs a resolvable standing position and canStandAt. The supporting block's chunk must
        // be full before its state is read.
        Vector3d resolved = ShinobiNpcSpawnSafety.resolveStandingPosition(world, pos);
        if (resolved == null || !ShinobiNpcSpawnSafety.canStandAt(world, pos)) {
            return false;
        }
        BlockPos support = new BlockPos(resolved.field_72450_a, resolved.field_72448_b - 0.01D,
                resolved.field_72449_c);
        if (!VillageMissionChunkSafety.isFullChunkAvailable(world, support)) {
            return false;
        }
        BlockState ground = world.func_180495_p(support);
        boolean barrierGround = ground.func_177230_c() == Blocks.field_180401_cv;
        return barrierGround || !isTreeBlock(ground);
    }

    private static boolean isTreeBlock(BlockState state) {
        // A state with either block tag (BlockTags.field_200031_h or field_206952_E) counts as a
        // tree block; null is never one.
        return state != null && (state.func_235714_a_(BlockTags.field_200031_h)
                || state.func_235714_a_(BlockTags.field_206952_E));
    }

    private static boolean isWaterOrTreeAffected(ServerWorld world, BlockPos pos) {
        // Chunks that are not full make this return false, which stops safeMissionPositions from
        // searching nearby.
        if (world == null || pos == null
                || !VillageMissionChunkSafety.isFullChunkAvailable(world, pos)
                || !VillageMissionChunkSafety.isFullChunkAvailable(world, pos.func_177984_a())
                || !VillageMissionChunkSafety.isFullChunkAvailable(world, pos.func_177977_b())) {
            return false;
        }
        BlockState feet = world.func_180495_p(pos);
        BlockState head = world.func_180495_p(pos.func_177984_a());
        BlockState ground = world.func_180495_p(pos.func_177977_b());
        // The feet, head or ground block is affected when its func_204520_s() fails
        // func_206888_e() or it is a tree block.
        return !feet.func_204520_s().func_206888_e()
                || !head.func_204520_s().func_206888_e()
                || !ground.func_204520_s().func_206888_e()
                || isTreeBlock(feet)
                || isTreeBlock(head)
                || isTreeBlock(ground);
    }

    private static double ambientSpawnChance(ServerWorld world, double x, double z) {
        // Returns the ambient chance for a position. Outside the village-distance dimension it
        // returns 0.28; otherwise the chance follows the village distance bands.
        if (!usesVillageSpawnDistance(world)) {
            return AMBIENT_SPAWN_CHANCE_GLOBAL;
        }
        double distance = nearestVillageDistance(x, z);
        if (distance <= VILLAGE_SAFE_RADIUS) {
            return 0.0D;
        }
        if (distance < VILLAGE_BASE_RATE_RADIUS) {
            // Example: 200 blocks gives (200 - 100) / 200 = 0.5, and smoothStep(0.5) = 0.5, so the
            // chance is 0.15.
            double progress = smoothStep((distance - VILLAGE_SAFE_RADIUS) / 200.0D);
            return AMBIENT_SPAWN_CHANCE_AT_BASE_RADIUS * progress;
        }
        if (distance < VILLAGE_MAX_RATE_RADIUS) {
            // Example: 400 blocks gives smoothStep(0.5) = 0.5, so the chance is 0.30 + 0.02 × 0.5
            // = 0.31.
            double progress = smoothStep((distance - VILLAGE_BASE_RATE_RADIUS) / 200.0D);
            return AMBIENT_SPAWN_CHANCE_AT_BASE_RADIUS + (AMBIENT_SPAWN_CHANCE_AT_MAX_RADIUS - AMBIENT_SPAWN_CHANCE_AT_BASE_RADIUS) * progress;
        }
        return AMBIENT_SPAWN_CHANCE_AT_MAX_RADIUS;
    }

    private static boolean isAmbientVillageSafe(ServerWorld world, String encounterType, BlockPos pos) {
        // Only the "ambient" encounter type in the village-distance dimension is refused within
        // 100 blocks of a village warp.
        return !"ambient".equals(encounterType)
                || !usesVillageSpawnDistance(world)
                || nearestVillageDistance(pos.func_177958_n() + 0.5D, pos.func_177952_p() + 0.5D)
                        > VILLAGE_SAFE_RADIUS;
    }

    private static boolean usesVillageSpawnDistance(ServerWorld world) {
        // Village distance applies only in the dimension whose func_234923_W_() equals
        // World.field_234918_g_.
        return world != null && World.field_234918_g_.equals(world.func_234923_W_());
    }

    private static double nearestVillageDistance(double x, double z) {
        double nearestDistanceSq = Double.MAX_VALUE;
        // With no registered warps the distance stays Double.MAX_VALUE, so ambient chance takes
        // its maximum value.
        for (String villageName : VillageWarpRegistry.villageNames()) {
            VillageWarpRegistry.VillageWarp warp = VillageWarpRegistry.get(villageName);
            if (warp == null) {
                continue;
            }
            double dx = x - warp.x;
            double dz = z - warp.z;
            double distanceSq = dx * dx + dz * dz;
            if (distanceSq < nearestDistanceSq) {
                nearestDistanceSq = distanceSq;
            }
        }
        return nearestDistanceSq == Double.MAX_VALUE ? Double.MAX_VALUE : Math.sqrt(nearestDistanceSq);
    }

    private static double smoothStep(double value) {
        double clamped = MathHelper.func_151237_a(value, 0.0D, 1.0D);
        // Smooth curve clamped to 0..1. Example: 0.25 gives 0.0625 × 2.5 = 0.15625.
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    private static boolean canSpawnForTarget(ServerPlayerEntity target, ShinobiNpcTemplate template, String encounterType) {
        // Checks run in order and the first match decides. A null target is allowed, and PvP
        // blocks everything.
        if (target == null) {
            return true;
        }
        if (ShinobiPvpArenaSystem.isInMatch(target)) {
            return false;
        }
        // During the tutorial only the academy sparring template with the "tutorial" type passes.
        if (ShinobiTutorialSystem.isActive(target)) {
            return template != null && "tutorial_academy_spar".equals(template.getId()) && "tutorial".equals(encounterType);
        }
        // The Iruka genin-exam spawn passes before the Iruka-fight gate, so it is allowed even
        // during that fight.
        if (template != null && "iruka_sensei".equals(template.getId()) && "genin_exam".equals(encounterType)) {
            return true;
        }
        if (GeninExamStorySystem.isIrukaFightActive(target)) {
            return template != null && "iruka_sensei".equals(template.getId()) && "genin_exam".equals(encounterType);
        }
        // Story-approved chunin finals and jonin NPCs pass before the blocking checks for those
        // same states.
        if (ChuninExamStorySystem.canSpawnFinalsNpc(target, template, encounterType)) {
            return true;
        }
        if (JoninTrialStorySystem.canSpawnStoryNpc(target, template, encounterType)) {
            return true;
        }
        if (ChuninExamStorySystem.isFinalsFightActive(target)) {
            return false;
        }
        if (JoninTrialStorySystem.shouldBlockAmbientSpawns(target)) {
            return false;
        }
        // In forest mode only forest templates with the "chunin_forest" type pass.
        if (ChuninExamStorySystem.shouldUseForestSpawns(target)) {
            return template != null && ShinobiNpcTemplateRegistry.isForestOfDeathTemplate(template) && "chunin_forest".equals(encounterType);
        }
        return true;
    }

    private static void cleanupOwnedNonTutorialNpcs(ServerWorld world, ServerPlayerEntity player) {
        if (world == null || player == null) {
            return;
        }
        // Removes the player's owned NPCs within 160 blocks, except managed service NPCs and the
        // tutorial sparring actor.
        List<ShinobiNpcEntity.CustomEntity> candidates = ownedNpcCandidates(world, player, 160.0D,
                "non_tutorial_cleanup");
        try (IceeServerDiagnostics.Scope filter = IceeServerDiagnostics.begin(
                "npc.encounter.player_schedule.entity_filter", candidates.size(), "non_tutorial_cleanup")) {
            for (ShinobiNpcEntity.CustomEntity npc : candidates) {
                if (!player.func_110124_au().equals(npc.getOwnerUUID())) {
                    continue;
                }
                if (isManagedServiceNpc(npc)) {
                    continue;
                }
                if ("tutorial_academy_spar".equals(npc.getTemplateId()) && "tutorial".equals(npc.getEncounterType())) {
                    continue;
                }
                npc.func_70106_y();
            }
        }
    }

    public static void cleanupOwnedNonExamNpcs(ServerWorld world, ServerPlayerEntity player) {
        if (world == null || player == null)
            return;
        List<ShinobiNpcEntity.CustomEntity> candidates = ownedNpcCandidates(world, player,
                160.0, "non_exam_cleanup");
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
                "npc.encounter.player_schedule.entity_filter", candidates.size(), "non_exam_cleanup")) {
            for (ShinobiNpcEntity.CustomEntity npc : candidates) {
                if (player.func_110124_au().equals(npc.getOwnerUUID())) {
                    if (isManagedServiceNpc(npc) || GeninExamStorySystem.isIrukaNpc(npc)
                            || ChuninExamStorySystem.isFinalsNpc(npc) || JoninTrialStorySystem.isStoryNpc(npc)) {
                        continue;
                    }
                    npc.func_70106_y();
                }
            }
        }
    }

    public static void cleanupOwnedNpcs(ServerWorld world, ServerPlayerEntity player) {
        if (world == null || player == null)
            return;
        List<ShinobiNpcEntity.CustomEntity> candidates = ownedNpcCandidates(world, player,
                192.0, "all_cleanup");
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
                "npc.encounter.player_schedule.entity_filter", candidates.size(), "all_cleanup")) {
            for (ShinobiNpcEntity.CustomEntity npc : candidates) {
                if (player.func_110124_au().equals(npc.getOwnerUUID()) && !isManagedServiceNpc(npc)) {
                    npc.func_70106_y();
                }
            }
        }
    }

    private static void cleanupOwnedNonForestNpcs(ServerWorld world, ServerPlayerEntity player) {
        if (world == null || player == null)
            return;
        List<ShinobiNpcEntity.CustomEntity> candidates = ownedNpcCandidates(world, player,
                160.0, "non_forest_cleanup");
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
                "npc.encounter.player_schedule.entity_filter", candidates.size(), "non_forest_cleanup")) {
            for (ShinobiNpcEntity.CustomEntity npc : candidates) {
                if (player.func_110124_au().equals(npc.getOwnerUUID())) {
                    // Keeps forest and managed NPCs within 160 blocks and removes the player's
                    // other owned NPCs.
                    if (isManagedServiceNpc(npc) || ChuninExamStorySystem.isForestNpc(npc))
                        continue;
                    npc.func_70106_y();
                }
            }
        }
    }

    private static void cleanupOwnedForestNpcs(ServerWorld world, ServerPlayerEntity player) {
        if (world == null || player == null)
            return;
        List<ShinobiNpcEntity.CustomEntity> candidates = ownedNpcCandidates(world, player,
                160.0, "forest_cleanup");
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
                "npc.encounter.player_schedule.entity_filter", candidates.size(), "forest_cleanup")) {
            for (ShinobiNpcEntity.CustomEntity npc : candidates) {
                // Removes the player's owned forest NPCs within 160 blocks, still sparing any that
                // are also managed service NPCs.
                if (player.func_110124_au().equals(npc.getOwnerUUID())
                        && ChuninExamStorySystem.isForestNpc(npc)) {
                    if (isManagedServiceNpc(npc)) continue;
                    npc.func_70106_y();
                }
            }
        }
    }

    private static boolean isManagedServiceNpc(ShinobiNpcEntity.CustomEntity npc) {
        // Managed means having any mission instance id or one of the coordinator, story-fight or
        // chronicle encounter types. The cleanup methods never remove such NPCs.
        return npc != null && (!npc.getMissionInstanceId().isEmpty()
                || "village_mission_coordinator".equals(npc.getEncounterType())
                || "story_fight".equals(npc.getEncounterType())
                || "chronicle_actor".equals(npc.getEncounterType()));
    }

    private static ShinobiNpcEntity.CustomEntity trySpawnAt(ServerWorld world,
                                                        ServerPlayerEntity target,
                                                        ShinobiNpcTemplate template,
                                                        int level,
                                                        String encounterType,
                                                        BlockPos pos) {
        // The village-distance rule runs before any entity is created, so refused ambient spots
        // cost no allocation.
        if (!isSpawnPosSafe(world, pos) || !isAmbientVillageSafe(world, encounterType, pos)) return null;
        // Uses the default entity type's factory, whatever the template.
        ShinobiNpcEntity.CustomEntity npc = ShinobiNpcEntity.entity.func_200721_a(world);
        if (npc == null) return null;
        npc.configure(template, level, target, encounterType);

        if (!ShinobiNpcSpawnSafety.placeForSpawn(world, npc, pos, true, true)) return null;
        if (!world.func_226669_j_(npc)) return null;
        // The target is set after placement and before admission; a failed admission returns null
        // without keeping the entity.
        npc.func_70624_b(target);
        return world.func_217376_c(npc) ? npc : null;
    }

    private static ShinobiNpcEntity.CustomEntity trySpawnInColumnNearTarget(ServerWorld world,
                                                                        ServerPlayerEntity target,
                                                                        ShinobiNpcTemplate template,
                                                                        int level,
                                                                        String encounterType,
                                                                        int x,
                                                                        int z) {
        // The column must be inside the border and pass func_175667_e at the target's height
        // before the heightmap is read.
        int targetY = MathHelper.func_76128_c(target.func_226278_cu_());
        if (!world.func_175723_af().func_177746_a(new BlockPos(x, targetY, z))
                || !world.func_175667_e(new BlockPos(x, targetY, z))) return null;
        int surfaceY = world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, x, z);
        ShinobiNpcEntity.CustomEntity surfaceNpc = trySpawnAt(world, target, template, level, encounterType,
                new BlockPos(x, surfaceY, z));
        if (surfaceNpc != null) {
            return surfaceNpc;
        }

        for (int offset : TARGET_LAYER_SPAWN_Y_OFFSETS) {
            // Target-layer offsets are used only within 2 blocks of the surface. Example: a target
            // at y 40 under a surface at 70 skips every offset, since the highest reaches 56.
            if (Math.abs(targetY + offset - surfaceY) > 2) {
                continue;
            }
            ShinobiNpcEntity.CustomEntity npc = trySpawnAt(world, target, template, level, encounterType,
                    new BlockPos(x, targetY + offset, z));
            if (npc != null) return npc;
        }
        // Last resort: nearby positions around the target's layer, radius 3, used only when water
        // or tree blocks affect the target-layer spot.
        for (BlockPos fallback : safeMissionPositions(world, new BlockPos(x, targetY, z), 3)) {
            ShinobiNpcEntity.CustomEntity npc = trySpawnAt(
                    world, target, template, level, encounterType, fallback);
            if (npc != null) {
                return npc;
            }
        }
        return null;
    }

    public static ShinobiNpcEntity.CustomEntity spawnServiceActor(ServerWorld world,
                                                              ShinobiNpcTemplate template,
                                                              int level,
                                                              String encounterType,
                                                              BlockPos requestedPosition) {
        // Service spawns have no owner or target and throw on missing inputs or an inactive
        // template.
        if (world == null || template == null || encounterType == null || encounterType.isEmpty()
                || requestedPosition == null) {
            throw new IllegalArgumentException(
                    "Service NPC spawn requires a world, template, encounter type, and position.");
        }
        if (!template.isActiveForSpawning()) {
            throw new IllegalStateException("Service NPC template is not active for spawning: "
                    + template.getId());
        }
        ShinobiNpcEntity.CustomEntity npc = ShinobiNpcEntity.entity.func_200721_a(world);
        if (npc == null) {
            return null;
        }
        npc.configure(template, level, null, encounterType);
        npc.func_70624_b(null);
        // One entity is reused across candidates. The first candidate that places and passes
        // func_226669_j_ is the only one admitted, and a failed admission returns null without
        // trying further positions.
        for (BlockPos position : safeMissionPositions(world, requestedPosition, 4)) {
            if (!ShinobiNpcSpawnSafety.placeForSpawn(world, npc, position, true, true)
                    || !world.func_226669_j_(npc)) {
                continue;
            }
            return world.func_217376_c(npc) ? npc : null;
        }
        return null;
    }

    public static ServiceActorSpawnResult spawnServiceActorAtCandidates(ServerWorld world,
                                                                              ShinobiNpcTemplate template,
                                                                              int level,
                                                                              String encounterType,
                                                                              List<BlockPos> requestedPositions,
                                                                              int maximumAttempts) {
        if (world == null || template == null || encounterType == null || encounterType.isEmpty()
                || requestedPositions == null) {
            throw new IllegalArgumentException(
                    "Service NPC candidate spawn requires a world, template, encounter type, and positions.");
        }
        if (!template.isActiveForSpawning()) throw new IllegalStateException(
                "Service NPC template is not active for spawning: " + template.getId());
        // At most 256 entries are inspected, and at least 1 is always allowed. Null entries also
        // count toward the limit.
        int limit = Math.max(1, Math.min(256, maximumAttempts));
        if (requestedPositions.isEmpty()) {
            return ServiceActorSpawnResult.failure(ServiceActorSpawnOutcome.NO_CANDIDATES,
                    Collections.emptyList(), null);
        }
        ShinobiNpcEntity.CustomEntity npc = ShinobiNpcEntity.entity.func_200721_a(world);
        if (npc == null) {
            return ServiceActorSpawnResult.failure(ServiceActorSpawnOutcome.ENTITY_FACTORY_FAILED,
                    Collections.emptyList(), null);
        }
        npc.configure(template, level, null, encounterType);
        npc.func_70624_b(null);
        List<BlockPos> attempted = new ArrayList<>();
        ServiceActorSpawnOutcome lastOutcome = ServiceActorSpawnOutcome.NO_CANDIDATES;
        BlockPos lastPosition = null;
        int inspected = 0;
        // Each rejection records its reason, and the reason from the last inspected entry is
        // returned when nothing is admitted.
        for (BlockPos position : requestedPositions) {
            if (inspected >= limit) break;
            inspected++;
            if (position == null) {
                lastOutcome = ServiceActorSpawnOutcome.INVALID_POSITION;
                continue;
            }
            // Every non-null position is recorded, in order, so callers can see what was tried.
            lastPosition = position.func_185334_h();
            attempted.add(lastPosition);
            if (!world.func_175723_af().func_177746_a(position)) {
                lastOutcome = ServiceActorSpawnOutcome.OUTSIDE_WORLD_BORDER;
                continue;
            }
            AxisAlignedBB preliminaryBounds = new AxisAlignedBB(
                    position.func_177958_n() + 0.2D, position.func_177956_o(), position.func_177952_p() + 0.2D,
                    position.func_177958_n() + 0.8D, position.func_177956_o() + 1.95D,
                    position.func_177952_p() + 0.8D).func_72314_b(1.0D, 0.0D, 1.0D);
            if (!VillageMissionChunkSafety.areFullChunksAvailable(world, preliminaryBounds)) {
                lastOutcome = ServiceActorSpawnOutcome.CHUNK_UNAVAILABLE;
                continue;
            }
            if (!isMissionSpawnPosSafe(world, position)) {
                lastOutcome = ServiceActorSpawnOutcome.UNSAFE_TERRAIN;
                continue;
            }
            if (!ShinobiNpcSpawnSafety.placeForSpawn(world, npc, position, true, false)) {
                lastOutcome = ServiceActorSpawnOutcome.PLACEMENT_REJECTED;
                continue;
            }
            if (!world.func_226669_j_(npc)) {
                lastOutcome = ServiceActorSpawnOutcome.ENTITY_COLLISION;
                continue;
            }
            // Admission ends the call either way: a failed admission or a failed post-admission
            // check discards the entity and reports failure without trying further candidates.
            if (!world.func_217376_c(npc)) {
                npc.func_70106_y();
                return ServiceActorSpawnResult.failure(ServiceActorSpawnOutcome.ADMISSION_REJECTED,
                        attempted, lastPosition);
            }
            if (npc.func_70089_S() && !npc.field_70128_L && world.func_226669_j_(npc)) {
                return ServiceActorSpawnResult.success(npc, attempted, lastPosition);
            }
            npc.func_70106_y();
            return ServiceActorSpawnResult.failure(ServiceActorSpawnOutcome.POST_ADMISSION_INVALID,
                    attempted, lastPosition);
        }
        if (!npc.field_70128_L) {
            npc.func_70106_y();
        }
        return ServiceActorSpawnResult.failure(lastOutcome, attempted, lastPosition);
    }

    public enum ServiceActorSpawnOutcome {
        SPAWNED, NO_CANDIDATES, INVALID_POSITION, OUTSIDE_WORLD_BORDER, CHUNK_UNAVAILABLE,
        UNSAFE_TERRAIN, PLACEMENT_REJECTED, ENTITY_COLLISION, ENTITY_FACTORY_FAILED,
        ADMISSION_REJECTED, POST_ADMISSION_INVALID
    }

    /**
     * Immutable report of one service spawn. The attempted positions are copied into an
     * unmodifiable list, and finalPosition is the last non-null candidate inspected.
     */
    public static final class ServiceActorSpawnResult {
        @Nullable
        private final ShinobiNpcEntity.CustomEntity actor;
        private final ServiceActorSpawnOutcome outcome;
        private final List<BlockPos> attemptedPositions;
        @Nullable
        private final BlockPos finalPosition;

        private ServiceActorSpawnResult(@Nullable ShinobiNpcEntity.CustomEntity actor,
                                        ServiceActorSpawnOutcome outcome,
                                        List<BlockPos> attemptedPositions,
                                        @Nullable BlockPos finalPosition) {
            this.actor = actor;
            this.outcome = outcome;
            this.attemptedPositions = Collections.unmodifiableList(new ArrayList<>(attemptedPositions));
            this.finalPosition = finalPosition == null ? null : finalPosition.func_185334_h();
        }

        private static ServiceActorSpawnResult success(ShinobiNpcEntity.CustomEntity actor,
                                                       List<BlockPos> attemptedPositions,
                                                       BlockPos finalPosition) {
            return new ServiceActorSpawnResult(actor, ServiceActorSpawnOutcome.SPAWNED,
                    attemptedPositions, finalPosition);
        }

        private static ServiceActorSpawnResult failure(ServiceActorSpawnOutcome outcome,
                                                       List<BlockPos> attemptedPositions,
                                                       @Nullable BlockPos finalPosition) {
            return new ServiceActorSpawnResult(null, outcome, attemptedPositions, finalPosition);
        }

        @Nullable
        public ShinobiNpcEntity.CustomEntity getActor() {
            return actor;
        }

        public ServiceActorSpawnOutcome getOutcome() {
            return outcome;
        }

        public List<BlockPos> getAttemptedPositions() {
            return attemptedPositions;
        }

        @Nullable
        public BlockPos getFinalPosition() {
            return finalPosition;
        }

        /**
         * True only for the SPAWNED outcome with an actor.
         */
        public boolean spawned() {
            return actor != null && outcome == ServiceActorSpawnOutcome.SPAWNED;
        }
    }

    private static ShinobiNpcEntity.CustomEntity trySpawnMobileAt(
            ServerWorld world, ServerPlayerEntity target, ShinobiNpcTemplate template, int level,
            String encounterType, BlockPos pos, Predicate<BlockPos> positionPredicate,
            Consumer<ShinobiNpcEntity.CustomEntity> beforeWorldAdmission) {
        // The caller's predicate runs first, then the spawn checks and the village rule; only then
        // is an entity created, using the template's own factory.
        if (!positionPredicate.test(pos)) return null;
        if (!isSpawnPosSafe(world, pos) || !isAmbientVillageSafe(world, encounterType, pos)) return null;
        ShinobiNpcEntity.CustomEntity npc = ShinobiNpcEntity.createForTemplate(world, template.getId());
        npc.configure(template, level, target, encounterType);
        if (!ShinobiNpcSpawnSafety.placeForSpawn(world, npc, pos, true, true)
                || !world.func_226669_j_(npc)) return null;
        // The caller's initializer runs after placement and before admission, so whatever it sets
        // is in place when the entity enters the world.
        beforeWorldAdmission.accept(npc);
        npc.func_70624_b(target);
        return world.func_217376_c(npc) ? npc : null;
    }

    private static ShinobiNpcEntity.CustomEntity trySpawnMobileInColumnNearTarget(
            ServerWorld world, ServerPlayerEntity target, ShinobiNpcTemplate template, int level,
            String encounterType, int x, int z,
            Predicate<BlockPos> positionPredicate,
            Consumer<ShinobiNpcEntity.CustomEntity> beforeWorldAdmission) {
        // Same column order as trySpawnInColumnNearTarget: surface first, then target-layer
        // offsets within 2 blocks of the surface, then nearby positions around the target's layer.
        int targetY = MathHelper.func_76128_c(target.func_226278_cu_());
        BlockPos column = new BlockPos(x, targetY, z);
        if (!world.func_175723_af().func_177746_a(column)
                || !world.func_175667_e(column)) return null;
        int surfaceY = world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, x, z);
        ShinobiNpcEntity.CustomEntity surface = trySpawnMobileAt(world, target, template, level, encounterType,
                new BlockPos(x, surfaceY, z), positionPredicate, beforeWorldAdmission);
        if (surface != null) return surface;
        for (int offset : TARGET_LAYER_SPAWN_Y_OFFSETS) {
            if (Math.abs(targetY + offset - surfaceY) > 2) continue;
            ShinobiNpcEntity.CustomEntity npc = trySpawnMobileAt(world, target, template, level, encounterType,
                    new BlockPos(x, targetY + offset, z), positionPredicate, beforeWorldAdmission);
            if (npc != null) return npc;
        }
        for (BlockPos fallback : safeMissionPositions(world, new BlockPos(x, targetY, z), 3)) {
            ShinobiNpcEntity.CustomEntity npc = trySpawnMobileAt(world, target, template, level, encounterType,
                    fallback, positionPredicate, beforeWorldAdmission);
            if (npc != null) return npc;
        }
        return null;
    }

    /**
     * Shared validation. Every identity field must be present, the generation positive, and, when
     * placement is required, at least one stage set: authored spot, local anchor, or participant
     * with activation anchor.
     */
    private static void requireMissionActorRequest(MissionActorSpawnRequest request, boolean requirePlacementStage) {
        if (request == null) {
            throw new IllegalArgumentException("Mission actor spawn requires a request.");
        }
        requireSpawnRequest(request.world, request.owner, request.template, "mission actor spawn");
        requireMissionText(request.encounterType, "encounter type");
        if (request.missionInstanceId == null) {
            throw new IllegalArgumentException("Mission actor spawn requires a mission instance id.");
        }
        requireMissionText(request.objectiveId, "objective id");
        requireMissionText(request.actorKey, "actor key");
        requireMissionText(request.teamId, "team id");
        if (request.materializationGeneration <= 0) {
            throw new IllegalArgumentException("Mission actor spawn requires a positive materialization generation.");
        }
        if (requirePlacementStage && request.authoredPosition == null && request.localAnchor == null
                && (request.fallbackParticipant == null || request.activationAnchor == null)) {
            throw new IllegalArgumentException("Mission actor spawn requires at least one placement stage.");
        }
    }

    private static String normalizedMissionText(String value) {
        // Trims text so stored identities and keys compare equal regardless of surrounding spaces;
        // null becomes "".
        return value == null ? "" : value.trim();
    }

    private static void requireMissionText(String value, String label) {
        // Text is already trimmed by the request, so an empty string here means the value was
        // blank or null.
        if (value != null && !value.isEmpty()) {
            return;
        }
        throw new IllegalArgumentException("Mission actor spawn requires a non-empty " + label + ".");
    }

    private static void requireSpawnRequest(ServerWorld world, ServerPlayerEntity target, ShinobiNpcTemplate template,
            String source) {
        requireWorldTarget(world, target, source);
        // Spawn requests need a template with isActiveForSpawning; an inactive one throws
        // IllegalStateException, not IllegalArgumentException.
        if (template == null) {
            throw new IllegalArgumentException(source + " requires an NPC template.");
        }
        if (!template.isActiveForSpawning()) {
            throw new IllegalStateException(source + " template is not active for spawning: " + template.getId());
        }
    }

    private static void requireCommandSpawnRequest(ServerWorld world, ServerPlayerEntity target,
            ShinobiNpcTemplate template, String source) {
        requireWorldTarget(world, target, source);
        if (template == null) {
            throw new IllegalArgumentException(source + " requires an NPC template.");
        }
        // Command spawns check isCommandSpawnAllowed instead, so they skip isActiveForSpawning.
        if (!template.isCommandSpawnAllowed()) {
            throw new IllegalStateException(source + " template is not command-spawnable: " + template.getId());
        }
    }

    private static void requireWorldTarget(ServerWorld world, ServerPlayerEntity target, String source) {
        if (world == null) {
            throw new IllegalArgumentException(source + " requires a server world.");
        }
        if (target == null) {
            throw new IllegalArgumentException(source + " requires a target player.");
        }
        // The target's field_70170_p must be this exact world instance; a mismatch throws
        // IllegalStateException.
        if (target.field_70170_p != world) {
            throw new IllegalStateException(source + " target player is not in the provided world.");
        }
    }
}
