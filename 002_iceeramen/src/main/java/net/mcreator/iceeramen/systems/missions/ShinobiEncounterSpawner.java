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

// World-level automatic encounter, wave, ambient and mission spawning.
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiEncounterSpawner {
	private static final int TICK_INTERVAL = 100;

	private static final int PER_PLAYER_CAP = 4;

	private static final double AMBIENT_SPAWN_CHANCE_GLOBAL = 0.28D;

	private static final double VILLAGE_SAFE_RADIUS = 100.0D;

	private static final double VILLAGE_BASE_RATE_RADIUS = 300.0D;

	private static final double VILLAGE_MAX_RATE_RADIUS = 500.0D;

	private static final double AMBIENT_SPAWN_CHANCE_AT_BASE_RADIUS = 0.30D;

	private static final double AMBIENT_SPAWN_CHANCE_AT_MAX_RADIUS = 0.32D;

	private static final int FOREST_PER_PLAYER_CAP = 3;

	private static final double FOREST_SPAWN_CHANCE = 0.42D;

	private static final double FOREST_TEAM_CHANCE = 0.38D;

	private static final long OWNED_NPC_INDEX_RECONCILE_INTERVAL = 6000L;

	private static final long OWNED_NPC_INDEX_STARTUP_RETRY_INTERVAL = 100L;

	private static final int MIN_RADIUS = 28;

	private static final int MAX_RADIUS = 52;

	/**
	 * Offsets alternate above and below the target layer, nearest first, and grow sparser past 6
	 * so the far range is probed cheaply.
	 */
	private static final int[] TARGET_LAYER_SPAWN_Y_OFFSETS = new int[] { 0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6, 8, -8, 10, -10, 12, -12, 16, -16 };

	private static final int[] NATURAL_HAZARD_RECOVERY_Y_OFFSETS = new int[] { 0, 1, -1, 2, -2, 3, -3, 4, -4 };

	private static final int[] DERIVED_MISSION_SEED_Y_OFFSETS = new int[] { 0, 1, -1 };

	private static final int DERIVED_MISSION_SPAWN_CANDIDATE_LIMIT = 867;

	private static final int DERIVED_MISSION_SEARCH_LIMIT = DERIVED_MISSION_SPAWN_CANDIDATE_LIMIT;

	private static final int GENERAL_MISSION_LOCAL_SEARCH_RADIUS = 8;

	private static final int GENERAL_MISSION_MAX_LAYER_DELTA = 1;

	private static final int GENERAL_MISSION_SPAWN_ATTEMPT_LIMIT = 16;

	private static final int GENERAL_MISSION_PRIORITY_PREFIX = 8;

	/**
	 * 16 attempts times 3 gives 48 candidates inspected.
	 */
	private static final int GENERAL_MISSION_CANDIDATE_INSPECTION_LIMIT = GENERAL_MISSION_SPAWN_ATTEMPT_LIMIT * 3;

	private static final int GENERAL_MISSION_PATH_REVALIDATION_LIMIT = 128;

	private static final int GENERAL_MISSION_STAGE_PAGE_LIMIT = 7;

	private static final int GENERAL_MISSION_MAX_PATH_STEPS = 32;

	private static final int GENERAL_MISSION_SEARCH_STATE_LIMIT = 128;

	/**
	 * 200 ticks, which is 10 seconds at 20 ticks per second.
	 */
	private static final long GENERAL_MISSION_SEARCH_IDLE_TICKS = 20L * 10L;

	private static final int GENERAL_MISSION_WORLD_DISCOVERY_BUDGET = 768;

	private static final int GENERAL_MISSION_WORLD_PATH_BUDGET = 1536;

	private static final int GENERAL_MISSION_WORLD_RAY_BUDGET = 512;

	private static final int GENERAL_MISSION_VISIBILITY_PARTICIPANT_LIMIT = 4;

	private static final int GENERAL_MISSION_REQUEST_GRANTS_PER_TICK = 4;

	/**
	 * 4 grants times 4 gives 16 stale prunes per tick.
	 */
	private static final int GENERAL_MISSION_REQUEST_STALE_PRUNES_PER_TICK = GENERAL_MISSION_REQUEST_GRANTS_PER_TICK * 4;

	private static final int GENERAL_MISSION_REQUEST_ADMISSION_LIMIT = GENERAL_MISSION_REQUEST_GRANTS_PER_TICK * 4;

	/**
	 * A quarter of the 512-ray world budget, so 128 rays.
	 */
	private static final int GENERAL_MISSION_REQUEST_RAY_LIMIT = GENERAL_MISSION_WORLD_RAY_BUDGET / 4;

	private static final long GENERAL_MISSION_REQUEST_IDLE_TICKS = 40L;

	/**
	 * 4 per player times 8 gives 32.
	 */
	private static final int GENERAL_MISSION_RESERVATION_LIMIT = PER_PLAYER_CAP * 8;

	private static final double GENERAL_MISSION_ACTOR_SEPARATION = 0.12D;

	private static final int[][] GENERAL_MISSION_PARTICIPANT_OFFSETS = new int[][] { { 3, 0 }, { -3, 1 }, { 1, 3 }, { -1, -3 }, { 5, 2 }, { -5, -2 }, { 2, -5 }, { -2, 5 } };

	private static final int AMBUSH_MIN_RADIUS = 3;

	/**
	 * Ambush placement reuses the general mission search radius and layer delta. Changing those
	 * constants moves ambushes too.
	 */
	private static final int AMBUSH_MAX_RADIUS = GENERAL_MISSION_LOCAL_SEARCH_RADIUS;

	private static final int AMBUSH_MAX_VERTICAL_OFFSET = GENERAL_MISSION_MAX_LAYER_DELTA;

	private static final int AMBUSH_TERRAIN_SEARCH_LIMIT = DERIVED_MISSION_SEARCH_LIMIT;

	/**
	 * 0.50 is the cosine of 60 degrees.
	 */
	private static final double AMBUSH_FORWARD_CONE_COS = 0.50D;

	private static final int SAFE_POSITION_CACHE_LIMIT = 512;

	/**
	 * Access order plus removeEldestEntry makes this an LRU cache. A get counts as use, and once
	 * more than 512 keys are held the least recently used one is evicted.
	 */
	private static final Map<String, BlockPos> SAFE_POSITION_CACHE = new LinkedHashMap<String, BlockPos>(64, 0.75F, true) {
		@Override

		protected boolean removeEldestEntry(Map.Entry<String, BlockPos> eldest) {
			return size() > SAFE_POSITION_CACHE_LIMIT;
		}
	};

	private static final Map<String, List<BlockPos>> DERIVED_MISSION_POSITION_CACHE = new LinkedHashMap<String, List<BlockPos>>(64, 0.75F, true) {
		@Override

		protected boolean removeEldestEntry(Map.Entry<String, List<BlockPos>> eldest) {
			return size() > SAFE_POSITION_CACHE_LIMIT;
		}
	};

	private static final Map<String, List<AxisAlignedBB>> MISSION_SPAWN_RESERVATIONS = new LinkedHashMap<String, List<AxisAlignedBB>>(32, 0.75F, true) {
		@Override

		protected boolean removeEldestEntry(Map.Entry<String, List<AxisAlignedBB>> eldest) {
			return size() > SAFE_POSITION_CACHE_LIMIT;
		}
	};

	/**
	 * Access-ordered, so iteration starts at the least recently used search. It overrides no
	 * removeEldestEntry, so nothing is evicted by size here.
	 */
	private static final Map<String, MissionTerrainSearchState> MISSION_TERRAIN_SEARCHES = new LinkedHashMap<String, MissionTerrainSearchState>(32, 0.75F, true);

	/**
	 * Keys hold worlds strongly, and at most 32 worlds are kept, evicting the least recently used.
	 */
	private static final Map<ServerWorld, MissionWorldWorkBudget> MISSION_WORLD_WORK_BUDGETS = new LinkedHashMap<ServerWorld, MissionWorldWorkBudget>(8, 0.75F, true) {
		@Override

		protected boolean removeEldestEntry(Map.Entry<ServerWorld, MissionWorldWorkBudget> eldest) {
			return size() > 32;
		}
	};

	private static final Map<ServerWorld, MissionRequestScheduler> MISSION_REQUEST_SCHEDULERS = new LinkedHashMap<ServerWorld, MissionRequestScheduler>(8, 0.75F, true) {
		@Override

		protected boolean removeEldestEntry(Map.Entry<ServerWorld, MissionRequestScheduler> eldest) {
			return size() > 32;
		}
	};

	/**
	 * Weak keys let an unloaded world's index be collected. The whole map is also cleared when the
	 * server stops.
	 */
	private static final Map<ServerWorld, OwnedNpcIndex> OWNED_NPC_INDEXES = new WeakHashMap<ServerWorld, OwnedNpcIndex>();

	private static final class MissionWorldWorkBudget {
		/**
		 * No real game time equals Long.MIN_VALUE, so the first tick compared always differs from
		 * it.
		 */
		private long gameTime = Long.MIN_VALUE;

		private int discoveryRemaining;

		private int pathRemaining;

		private int rayRemaining;
	}

	private static final class MissionRequestTicket {
		private long lastSeenGameTime;

		private long lastGrantedGameTime = Long.MIN_VALUE;

		private long grantOrdinal;

		private boolean retired;
	}

	static final class MissionRequestScheduler {
		private long gameTime = Long.MIN_VALUE;

		private long previousGameTime = Long.MIN_VALUE;

		private int grantsRemaining;

		private int stalePrunesRemaining;

		private final LinkedHashMap<String, MissionRequestTicket> waiters = new LinkedHashMap<String, MissionRequestTicket>();
	}

	private static final class OwnedNpcIndex {
		private final Map<UUID, LinkedHashSet<UUID>> npcIdsByOwner = new LinkedHashMap<UUID, LinkedHashSet<UUID>>();
		private final Map<UUID, UUID> ownersByNpcId = new LinkedHashMap<UUID, UUID>();
		private boolean initialized;
		private long lastReconcileAttemptTick = Long.MIN_VALUE;
		private long nextReconcileTick = Long.MIN_VALUE;

		/**
		 * Any previous owner mapping is cleared first, so an NPC is never listed under two owners.
		 * An NPC with a null owner stays out of the index.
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
		 * Pruning is lazy. Ids that no longer resolve to a loaded CustomEntity are dropped in both
		 * directions, and NPCs whose owner changed are filed under the new owner. Only NPCs inside
		 * searchBounds are returned.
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
				if (!ownerId.equals(npc.getOwnerUUID())) {
					iterator.remove();
					ownersByNpcId.remove(npcId);
					// The iterator has already removed the id and its reverse mapping, so register
					// finds no previous owner. It writes only to the new owner's set, never the
					// set being iterated.
					register(npc);
					continue;
				}
				if (isWithinOwnedNpcSearch(npc.func_174813_aQ(), searchBounds)) {
					result.add(npc);
				}
			}
			// An owner with no NPCs left is removed rather than kept as an empty set.
			if (ids.isEmpty()) {
				npcIdsByOwner.remove(ownerId);
			}
			return result;
		}
	}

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

		private MissionTerrainSearchState(ServerWorld world, String searchIdentity, BlockPos anchor, BlockPos preferred, int radius, int maximumVerticalDelta, double intendedStandingY) {
			this.world = world;
			this.searchIdentity = normalizedMissionText(searchIdentity);
			this.anchor = anchor.func_185334_h();
			this.preferred = preferred.func_185334_h();
			this.radius = radius;
			this.maximumVerticalDelta = maximumVerticalDelta;
			this.intendedStandingY = intendedStandingY;
			// A null world gets the same never-reached sentinel time.
			this.lastAccessGameTime = world == null ? Long.MIN_VALUE : world.func_82737_E();
		}
	}

	private ShinobiEncounterSpawner() {
	}

	@SubscribeEvent

	public static void onWorldTick(TickEvent.WorldTickEvent event) {
		// Work runs once per tick, in the END phase only.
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
		// Nothing spawns on Peaceful, and coordinator cleanup is skipped there too.
		if (world.func_175659_aa() == Difficulty.PEACEFUL) {
			return;
		}
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("npc.encounter_scheduler", world.func_217369_A().size(), world)) {
			// floorMod of game time modulo 100 gives the current bucket, 0..99.
			int tickBucket = (int) Math.floorMod(world.func_82737_E(), (long) TICK_INTERVAL);
			if (tickBucket == 0) {
				// Only bucket 0 runs cleanup, so the coordinator is cleaned once per TICK_INTERVAL
				// per world.
				try (IceeServerDiagnostics.Scope ignoredCleanup = IceeServerDiagnostics.beginCritical("npc.encounter.coordinator_cleanup", 1L, world.func_234923_W_().func_240901_a_().toString())) {
					ShinobiEncounterCoordinator.cleanup(world);
				}
			}
			for (ServerPlayerEntity player : world.func_217369_A()) {
				// A player runs only on the tick whose bucket matches their UUID hash, so each
				// player gets one pass every TICK_INTERVAL ticks and players are spread across
				// ticks. floorMod keeps negative hashes in range: a hash of -7 lands in bucket 93.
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
		// Cancelled joins are skipped so an entity that never enters the world is not indexed.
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
	 * Returns how many NPCs actually spawned, which can be less than count. Each NPC's level is
	 * the tier minimum or the player's level, whichever is higher.
	 */
	public static int spawnWave(ServerWorld world, ServerPlayerEntity target, ShinobiRankTier tier, int count) {
		requireWorldTarget(world, target, "NPC wave spawn");
		if (tier == null) {
			throw new IllegalArgumentException("NPC wave spawn requires a rank tier.");
		}
		// Zero or negative counts are rejected rather than treated as a no-op.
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
			if (spawnNear(world, target, template, Math.max(tier.getMinLevel(), ProgressionSystem.getLevel(target)), "wave") != null) {
				spawned++;
			}
		}
		return spawned;
	}

	public static ShinobiNpcEntity.CustomEntity spawnNear(ServerWorld world, ServerPlayerEntity target, ShinobiNpcTemplate template, int level, String encounterType) {
		requireSpawnRequest(world, target, template, "nearby NPC spawn");
		if (!canSpawnForTarget(target, template, encounterType)) {
			return null;
		}
		Random random = target.func_70681_au();
		// Up to 18 random columns are tried. The first successful spawn is returned, and null if
		// all fail.
		for (int attempt = 0; attempt < 18; attempt++) {
			double angle = random.nextDouble() * Math.PI * 2.0D;
			// nextInt(24) yields 0..23, so the radius is 28..51 and MAX_RADIUS itself is never
			// reached. Math.max keeps the bound positive if the constants are changed.
			int radius = MIN_RADIUS + random.nextInt(Math.max(1, MAX_RADIUS - MIN_RADIUS));
			// At angle 0 and radius 28 the column sits 28 blocks east of the player, with z
			// unchanged.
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

}
