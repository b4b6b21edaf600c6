package net.mcreator.iceeramen.systems.bosses;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.config.SinglePlayerAdventureConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.mcreator.iceeramen.systems.singleplayer.LocalSinglePlayerPolicy;
import net.mcreator.iceeramen.systems.singleplayer.SinglePlayerEncounterMarkers;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EnhancedClanBossSystem {
	public static final String ENCOUNTER_TYPE = "enhanced_clan_boss";
	private static final String PERSISTENT_ENCOUNTER_TYPE = "persistent_world_boss";
	public static final BlockPos SPAWN_ANCHOR = new BlockPos(708, 67, 1328);
	public static final int VARIANT_COUNT = 19;
	/**
	 * At 20 ticks per second this is 5 minutes.
	 */
	public static final int RESPAWN_TICKS = 6000;
	public static final double ACTIVATION_RADIUS = 32.0;
	public static final double ARENA_RADIUS = 64.0;
	public static final double PERSISTENT_BOSS_HEALTH_SCALE = 1.25;
	public static final double OUTGOING_DAMAGE_SCALE = 1.0625;
	public static final double BOSS_ATTACK_DAMAGE = 10.0;
	public static final double BOSS_FOLLOW_RANGE = 64.0;
	public static final int MIN_LOCKED_LEVEL = 30;
	public static final int LOCKED_LEVEL_OFFSET = 4;
	public static final int CURRENT_ENCOUNTER_RULES_VERSION = 2;
	/**
	 * One health is 1,000,000 units, so 2.5 health is 2,500,000 units.
	 */
	public static final long DAMAGE_UNITS_PER_HEALTH = 1000000L;
	public static final String PHASE_KEY = "iceeramen_enhanced_clan_boss_phase";
	private static final String EMS_PHASE_GATE_UNTIL_KEY = "iceeramen_ems_phase_gate_until";
	public static final String ENCOUNTER_ID_KEY = "iceeramen_enhanced_clan_boss_encounter_id";
	public static final String SITE_ID_KEY = "iceeramen_persistent_boss_site_id";
	public static final String ENCOUNTER_DIMENSION_KEY = "iceeramen_persistent_boss_dimension";
	public static final String ENCOUNTER_ORIGIN_X_KEY = "iceeramen_persistent_boss_origin_x";
	public static final String ENCOUNTER_ORIGIN_Y_KEY = "iceeramen_persistent_boss_origin_y";
	public static final String ENCOUNTER_ORIGIN_Z_KEY = "iceeramen_persistent_boss_origin_z";
	private static final String VARIANT_INDEX_KEY = "iceeramen_enhanced_clan_boss_variant_index";
	private static final String LOCKED_LEVEL_KEY = "iceeramen_enhanced_clan_boss_locked_level";
	private static final String LOCKED_PLAYER_COUNT_KEY = "iceeramen_enhanced_clan_boss_locked_players";
	private static final String INCOMING_DAMAGE_MULTIPLIER_KEY = "iceeramen_enhanced_clan_boss_incoming_damage_multiplier";
	private static final String ACTIVE_SINCE_KEY = "iceeramen_enhanced_clan_boss_active_since";
	private static final String ENCOUNTER_RULES_VERSION_KEY = "iceeramen_persistent_boss_rules_version";
	private static final String LOCKED_EFFECTIVE_HEALTH_UNITS_KEY = "iceeramen_persistent_boss_effective_health_units";
	private static final String CONTRIBUTION_MIRROR_KEY = "iceeramen_persistent_boss_contribution";
	private static final String REWARD_SETTLEMENT_PENDING_KEY = "iceeramen_persistent_boss_reward_pending";
	private static final String DEFERRED_LIFECYCLE_CLEANUP_KEY = "iceeramen_persistent_boss_deferred_cleanup";
	private static final String TARGET_UUID_KEY = "iceeramen_enhanced_clan_boss_target";
	private static final String TARGET_SINCE_KEY = "iceeramen_enhanced_clan_boss_target_since";
	private static final String TARGET_ACTION_COUNT_KEY = "iceeramen_enhanced_clan_boss_target_actions";
	private static final String LAST_OFFENSIVE_ACTION_KEY = "iceeramen_enhanced_clan_boss_last_offensive_action";
	private static final String MELEE_COMMITMENT_UNTIL_KEY = "iceeramen_enhanced_clan_boss_melee_commitment_until";
	private static final String PREVIOUS_TARGET_UUID_KEY = "iceeramen_enhanced_clan_boss_previous_target";
	private static final String PREVIOUS_TARGET_PENALTY_KEY = "iceeramen_enhanced_clan_boss_previous_penalty_until";
	private static final String PRESSURE_RECORDS_KEY = "iceeramen_enhanced_clan_boss_pressure";
	private static final String CUMULATIVE_DAMAGE_KEY = "CumulativeDamage";
	private static final String RECENT_DAMAGE_KEY = "RecentDamage";
	private static final String RECENT_DAMAGE_AMOUNT_KEY = "Threat";
	private static final String RECENT_DAMAGE_TICK_KEY = "Tick";
	private static final String LAST_DAMAGE_TICK_KEY = "LastDamageTick";
	private static final String LAST_TARGETED_TICK_KEY = "LastTargetedTick";
	private static final String LAST_SEEN_TICK_KEY = "LastSeenTick";
	private static final String UNREACHABLE_UNTIL_KEY = "UnreachableUntil";
	private static final String ROUTE_CHECK_TICK_KEY = "RouteCheckTick";
	private static final String ROUTE_REACHABLE_KEY = "RouteReachable";
	private static final int TAG_COMPOUND = 10;
	private static final int TICK_INTERVAL = 5;
	private static final int MISSING_ENTITY_RECOVERY_TICKS = 100;
	private static final int TARGET_SWITCH_RECOVERY_TICKS = 12;
	private static final int MELEE_COMMITMENT_TICKS = 20;
	private static final int ROUTE_RECHECK_TICKS = 20;
	private static final int UNREACHABLE_TICKS = 100;
	private static final int RECENT_THREAT_LIFETIME_TICKS = 240;
	private static final int RECENT_THREAT_STEP_TICKS = 100;
	private static final int PRESSURE_PURGE_TICKS = 1200;
	private static final int MAX_RECENT_DAMAGE_ENTRIES = 256;
	private static final int MAX_STATUS_CONTRIBUTORS = 10;
	private static final double MAX_PRESSURE_VALUE = 1E12;
	private static final int PHASE_TRANSITION_RECOVERY_TICKS = 20;
	private static final int OWNER_RESOLUTION_DEPTH = 6;
	/**
	 * The offsets move outward from the anchor height, alternating above and below, up to six
	 * blocks each way.
	 */
	private static final int[] SPAWN_Y_OFFSETS = {0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6};
	private static final Map<UUID, ServerBossInfo> BOSS_BARS = new HashMap<>();
	private static final Map<UUID, Map<UUID, ServerBossInfo>> CONTRIBUTION_BARS = new HashMap<>();
	private static final Set<UUID> AUTHORIZED_ENTITY_ADDS = new HashSet<>();
	private static final int MAX_DEFERRED_LIFECYCLE_CLEANUPS = 256;
	private static final int DEFERRED_LIFECYCLE_MARKER_CHECK_INTERVAL = 100;
	private static final int LOADED_BOSS_INDEX_REPAIR_SCAN_INTERVAL = 6000;
	private static final Map<UUID, ShinobiNpcEntity.CustomEntity> DEFERRED_LIFECYCLE_CLEANUPS = new HashMap<>();
	private static final Map<ServerWorld, LoadedBossIndex> LOADED_BOSS_INDEXES = new HashMap<>();
	private static boolean deferredLifecycleMarkerScanRequired;

	private EnhancedClanBossSystem() {
	}

	/**
	 * All sites are read from the overworld saved data, so an owner holding an active encounter at
	 * any site blocks a new single-player spawn.
	 */
	public static boolean hasActiveSinglePlayerEncounterFor(MinecraftServer server, UUID ownerId) {
		if (server == null || ownerId == null) {
			return false;
		}
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null) {
			return false;
		}
		EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(overworld);
		for (PersistentBossSiteDefinition site : PersistentBossSiteRegistry.all()) {
			EnhancedClanBossSavedData.SiteState state = data.getOrCreateSite(site.getSiteId());
			if (state.hasActiveEncounter() && ownerId.equals(state.getSinglePlayerOwnerId())) {
				return true;
			}
		}
		return false;
	}

	public static boolean trySpawnSinglePlayerEncounter(ServerPlayerEntity player, String siteId,
			@Nullable String requestedVariant, BlockPos requestedOrigin) {
		SinglePlayerAdventureConfig.Values config = SinglePlayerAdventureConfig.values();
		if (player == null || !(player.field_70170_p instanceof ServerWorld)
				|| requestedOrigin == null
				|| !LocalSinglePlayerPolicy.isEnabledFor(player)
				|| !config.enabled.get() || !config.progressionBossesEnabled.get()
				|| hasActiveSinglePlayerEncounterFor(player.func_184102_h(), player.func_110124_au())) {
			return false;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		// Only overworld spawns are accepted, which matches the overworld saved data used by the
		// lookup above.
		if (world.func_234923_W_() != World.field_234918_g_) {
			return false;
		}
		PersistentBossSiteDefinition site = PersistentBossSiteRegistry.find(siteId);
		if (site == null || !world.func_175667_e(requestedOrigin)
				|| isEnhancedClanWaveSpawnLocked(world, site)) {
			return false;
		}
		// A null or blank variant passes a null template id on. A non-null variant that yields no
		// template id rejects the spawn at the next check.
		String templateId = requestedVariant == null || requestedVariant.trim().isEmpty()
				? null : site.resolveTemplateId(requestedVariant);
		if (requestedVariant != null && templateId == null) {
			return false;
		}
		EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(world);
		EnhancedClanBossSavedData.SiteState state = data.getOrCreateSite(site.getSiteId());
		// A spawn needs a clear site: not disabled, no active encounter, no frozen lethal
		// snapshot, respawn tick reached and no loaded boss for the site. A true result from
		// reconciling the latest terminal cooldown also blocks it.
		if (state.isDisabled() || state.hasActiveEncounter()
				|| state.getFrozenLethalSnapshot() != null
				|| world.func_82737_E() < state.getNextRespawnTick()
				|| !loadedBosses(world.func_73046_m(), site).isEmpty()
				|| reconcileLatestTerminalCooldown(world, state, site, world.func_82737_E())) {
			return false;
		}
		BlockPos origin = requestedOrigin.func_185334_h();
		PreparedEncounter prepared = prepareNewEncounter(world, state, site,
				Collections.singletonList(player), templateId, origin);
		if (prepared == null) {
			return false;
		}
		// Owner and marker are put on the boss before the recheck and commit, so a committed boss
		// always carries them.
		prepared.boss.setOwnerUUID(player.func_110124_au());
		SinglePlayerEncounterMarkers
				.markPersistentBoss(prepared.boss, site.getSiteId(), prepared.encounterId);
		prepared.boss.func_110163_bv();
		// Conditions are checked again after preparation before the encounter is committed.
		if (!LocalSinglePlayerPolicy.isEnabledFor(player)
				|| !config.enabled.get() || !config.progressionBossesEnabled.get()
				|| hasActiveSinglePlayerEncounterFor(player.func_184102_h(), player.func_110124_au())
				|| state.hasActiveEncounter() || state.getFrozenLethalSnapshot() != null
				|| world.func_82737_E() < state.getNextRespawnTick()
				|| !loadedBosses(world.func_73046_m(), site).isEmpty()
				|| isEnhancedClanWaveSpawnLocked(world, site)) {
			prepared.discard();
			return false;
		}
		// The commit can still fail and return null, and that counts as a failed spawn.
		ShinobiNpcEntity.CustomEntity boss = commitPreparedEncounter(world, state, site, prepared, false);
		if (boss == null) {
			return false;
		}
		return true;
	}

	public static int cleanupSinglePlayerEncounters(ServerWorld world, int limit) {
		if (world == null || limit <= 0 || world.func_73046_m() == null) {
			return 0;
		}
		SinglePlayerAdventureConfig.Values config = SinglePlayerAdventureConfig.values();
		MinecraftServer server = world.func_73046_m();
		boolean retainEligible = world.func_175659_aa() != Difficulty.PEACEFUL
				&& shouldRetainSinglePlayerEncounters(server, config);
		// Returning here also keeps the get(0) below from running on an empty player list.
		if (retainEligible && server.func_71233_x() == 0) {
			// Nothing is cleaned while encounters are retained and no player is online.
			return 0;
		}
		// While retention applies, the first listed player is the retained owner, and that owner's
		// encounters are skipped below.
		UUID retainedOwner = retainEligible
				? server.func_184103_al().func_181057_v().get(0).func_110124_au() : null;
		// The ledger always lives in the overworld, whatever world was passed in.
		ServerWorld ledgerWorld = server.func_71218_a(World.field_234918_g_);
		if (ledgerWorld == null) {
			return 0;
		}
		EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(ledgerWorld);
		int cleaned = 0;
		for (PersistentBossSiteDefinition site : PersistentBossSiteRegistry.all()) {
			if (cleaned >= limit) {
				break;
			}
			EnhancedClanBossSavedData.SiteState state = data.findSite(site.getSiteId());
			List<ShinobiNpcEntity.CustomEntity> deferred = deferredSinglePlayerBosses(server, site);
			// A site with no saved state gets one created only when loaded bosses still need
			// cleanup.
			if (state == null && deferred.isEmpty()) {
				continue;
			}
			if (state == null) {
				state = data.getOrCreateSite(site.getSiteId());
			}
			// A set is used so an active encounter that is also marked on a loaded boss is handled
			// once.
			Set<UUID> singlePlayerEncounters = new HashSet<>();
			if (state.getActiveEncounterId() != null
					&& state.getSinglePlayerOwnerId() != null
					&& !state.getSinglePlayerOwnerId().equals(retainedOwner)) {
				singlePlayerEncounters.add(state.getActiveEncounterId());
			}
			for (ShinobiNpcEntity.CustomEntity boss : deferred) {
				UUID markedEncounter = encounterId(boss);
				if (markedEncounter != null
						&& SinglePlayerEncounterMarkers.isPersistentBoss(boss)
						&& !retainedOwnerMatches(retainedOwner, boss)) {
					singlePlayerEncounters.add(markedEncounter);
				}
			}
			// The limit counts encounters, not bosses, and is checked before each one.
			for (UUID encounterId : singlePlayerEncounters) {
				if (cleaned >= limit) {
					break;
				}
				try {
					EconomyLedger.PersistentBossTerminalSnapshot terminal =
							terminalOrCancelEncounter(ledgerWorld, site, encounterId, null);
					// A null result leaves the encounter uncounted and untouched.
					if (terminal == null) {
						continue;
					}
					// Bosses of the encounter are removed from every loaded world, not only the
					// one passed in.
					for (ServerWorld loadedWorld : server.func_212370_w()) {
						removeLoadedBossesForEncounter(loadedWorld, site, encounterId);
					}
					closeBossBar(encounterId);
					// Site state is finished only when the cleaned encounter is the site's active
					// one. Encounters found only on loaded bosses leave it as is.
					if (encounterId.equals(state.getActiveEncounterId())) {
						state.recordProcessedDeath(encounterId);
						state.finishEncounter(0L);
					}
					cleaned++;
				} catch (RuntimeException exception) {
					for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(server, site)) {
						if (encounterId.equals(encounterId(boss))
								&& SinglePlayerEncounterMarkers.isPersistentBoss(boss)) {
							freezeBossForDeferredCleanup(boss);
						}
					}
				}
			}
		}
		return cleaned;
	}

	private static boolean shouldRetainSinglePlayerEncounters(
			@Nullable MinecraftServer server, SinglePlayerAdventureConfig.Values config) {
		// Retention needs both config flags and the server checks to pass. Then an empty server or
		// the local policy keeps encounters.
		if (server == null || config == null || !config.enabled.get()
				|| !config.progressionBossesEnabled.get()
				|| server.func_71262_S() || !server.func_71264_H()
				|| server.func_71344_c()) {
			return false;
		}
		return server.func_71233_x() == 0
				|| LocalSinglePlayerPolicy.isEnabledFor(server);
	}

	private static boolean isEnhancedClanWaveSpawnLocked(@Nullable ServerWorld world,
			@Nullable PersistentBossSiteDefinition site) {
		// Only the site with id "enhanced_clan" is locked, and only while a wave session is
		// active.
		return world != null && site != null && "enhanced_clan".equals(site.getSiteId())
				&& EnhancedClanWaveSavedData.get(world).hasActiveSession();
	}

	/**
	 * The four maps are kept in step: site to actors, actor to site, encounter to actors and actor
	 * to encounter. Linked maps keep snapshots in registration order, and empty buckets are
	 * removed.
	 */
	private static final class LoadedBossIndex {
		private final Map<String, LinkedHashMap<UUID, ShinobiNpcEntity.CustomEntity>> actorsBySite =
				new LinkedHashMap<>();
		private final Map<UUID, String> siteByActor = new HashMap<>();
		private final Map<UUID, LinkedHashMap<UUID, ShinobiNpcEntity.CustomEntity>> actorsByEncounter =
				new LinkedHashMap<>();
		private final Map<UUID, UUID> encounterByActor = new HashMap<>();
		private boolean initialized;
		private long lastRepairAttemptTick = Long.MIN_VALUE;
		private long nextRepairTick = Long.MIN_VALUE;

		/**
		 * Null actors, null or empty site ids and null encounter ids are ignored.
		 */
		private void register(ShinobiNpcEntity.CustomEntity actor, String siteId, UUID actorEncounterId) {
			if (actor == null || siteId == null || siteId.isEmpty() || actorEncounterId == null) {
				return;
			}
			// Earlier entries are dropped first so an actor moved to another site or encounter is
			// never listed twice.
			unregister(actor.func_110124_au());
			LinkedHashMap<UUID, ShinobiNpcEntity.CustomEntity> actors = actorsBySite.get(siteId);
			if (actors == null) {
				actors = new LinkedHashMap<>();
				actorsBySite.put(siteId, actors);
			}
			actors.put(actor.func_110124_au(), actor);
			siteByActor.put(actor.func_110124_au(), siteId);
			LinkedHashMap<UUID, ShinobiNpcEntity.CustomEntity> encounterActors =
					actorsByEncounter.get(actorEncounterId);
			if (encounterActors == null) {
				encounterActors = new LinkedHashMap<>();
				actorsByEncounter.put(actorEncounterId, encounterActors);
			}
			encounterActors.put(actor.func_110124_au(), actor);
			encounterByActor.put(actor.func_110124_au(), actorEncounterId);
		}

		private void unregister(UUID actorId) {
			if (actorId == null) {
				return;
			}
			String siteId = siteByActor.remove(actorId);
			if (siteId != null) {
				LinkedHashMap<UUID, ShinobiNpcEntity.CustomEntity> actors = actorsBySite.get(siteId);
				if (actors != null) {
					actors.remove(actorId);
					if (actors.isEmpty()) {
						actorsBySite.remove(siteId);
					}
				}
			}
			unregisterEncounter(actorId);
		}

		/**
		 * This is separate from unregister so snapshot can clear the encounter maps after removing
		 * the site entry through its own iterator.
		 */
		private void unregisterEncounter(UUID actorId) {
			UUID actorEncounterId = encounterByActor.remove(actorId);
			if (actorEncounterId == null) {
				return;
			}
			LinkedHashMap<UUID, ShinobiNpcEntity.CustomEntity> encounterActors =
					actorsByEncounter.get(actorEncounterId);
			if (encounterActors == null) {
				return;
			}
			encounterActors.remove(actorId);
			if (encounterActors.isEmpty()) {
				actorsByEncounter.remove(actorEncounterId);
			}
		}

		/**
		 * Reading also prunes the index, and the caller gets a fresh list, not the live map.
		 */
		private List<ShinobiNpcEntity.CustomEntity> snapshot(ServerWorld world, String siteId) {
			LinkedHashMap<UUID, ShinobiNpcEntity.CustomEntity> actors = actorsBySite.get(siteId);
			if (actors == null || actors.isEmpty()) {
				return Collections.emptyList();
			}
			List<ShinobiNpcEntity.CustomEntity> result = new ArrayList<>(actors.size());
			Iterator<Map.Entry<UUID, ShinobiNpcEntity.CustomEntity>> iterator =
					actors.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<UUID, ShinobiNpcEntity.CustomEntity> entry = iterator.next();
				ShinobiNpcEntity.CustomEntity actor = entry.getValue();
				// Stale entries (dead, moved to another world or no longer at this site) are dropped.
				if (actor == null || actor.field_70128_L || actor.field_70170_p != world
						|| !isEncounterActor(actor) || !siteId.equals(persistentBossSiteId(actor))) {
					// Removal goes through the iterator, since removing from the map while
					// iterating would throw ConcurrentModificationException.
					iterator.remove();
					siteByActor.remove(entry.getKey());
					unregisterEncounter(entry.getKey());
					continue;
				}
				result.add(actor);
			}
			if (actors.isEmpty()) {
				actorsBySite.remove(siteId);
			}
			return result;
		}

		private List<ShinobiNpcEntity.CustomEntity> snapshotAll(ServerWorld world) {
			if (siteByActor.isEmpty()) {
				return Collections.emptyList();
			}
			List<ShinobiNpcEntity.CustomEntity> result = new ArrayList<>(siteByActor.size());
			// The site keys are copied because snapshot can remove a site key during this loop.
			for (String siteId : new ArrayList<>(actorsBySite.keySet())) {
				result.addAll(snapshot(world, siteId));
			}
			return result;
		}
	}

}
