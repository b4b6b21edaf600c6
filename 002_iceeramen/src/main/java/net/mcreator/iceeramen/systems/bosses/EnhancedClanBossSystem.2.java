package net.mcreator.iceeramen.systems.bosses;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.jutsu.PainWorldBoss;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcPhaseDirector;
import net.mcreator.iceeramen.systems.singleplayer.SinglePlayerEncounterMarkers;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EnhancedClanBossSystem {

	/**
	 * Shared by every world on the server; entries are keyed by entity UUID.
	 */
	private static final Set<UUID> AUTHORIZED_ENTITY_ADDS = new HashSet<>();
	private static final Map<UUID, ShinobiNpcEntity.CustomEntity> DEFERRED_LIFECYCLE_CLEANUPS = new HashMap<>();
	/**
	 * One index per server world; a world with no entry has nothing to unregister when an entity
	 * leaves.
	 */
	private static final Map<ServerWorld, LoadedBossIndex> LOADED_BOSS_INDEXES = new HashMap<>();
	private static boolean deferredLifecycleMarkerScanRequired;

	/**
	 * False when either side is null, so an unowned boss never matches.
	 */
	private static boolean retainedOwnerMatches(@Nullable UUID retainedOwner, ShinobiNpcEntity.CustomEntity boss) {
		return retainedOwner != null && boss != null && retainedOwner.equals(boss.getOwnerUUID());
	}

	private static List<ShinobiNpcEntity.CustomEntity> deferredSinglePlayerBosses(MinecraftServer server,
			PersistentBossSiteDefinition site) {
		List<ShinobiNpcEntity.CustomEntity> result = new ArrayList<>();
		if (server == null || site == null) {
			return result;
		}
		for (ShinobiNpcEntity.CustomEntity boss : DEFERRED_LIFECYCLE_CLEANUPS.values()) {
			if (boss != null && !boss.field_70128_L && boss.func_184102_h() == server
					&& SinglePlayerEncounterMarkers.isPersistentBoss(boss)
					&& site.getSiteId().equals(persistentBossSiteId(boss))) {
				result.add(boss);
			}
		}
		// Fall back to a full scan of loaded bosses when markers may be unindexed.
		if (deferredLifecycleMarkerScanRequired) {
			for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(server, site)) {
				if (SinglePlayerEncounterMarkers.isPersistentBoss(boss) && !result.contains(boss)) {
					result.add(boss);
				}
			}
		}
		return result;
	}

	private static boolean hasDeferredSinglePlayerBoss(MinecraftServer server) {
		if (server == null) {
			return false;
		}
		// A pending marker scan counts as a deferred boss, which keeps the per-tick cleanup in
		// onWorldTick running until the flag clears.
		if (deferredLifecycleMarkerScanRequired) {
			return true;
		}
		for (ShinobiNpcEntity.CustomEntity boss : DEFERRED_LIFECYCLE_CLEANUPS.values()) {
			if (boss != null && !boss.field_70128_L && boss.func_184102_h() == server
					&& SinglePlayerEncounterMarkers.isPersistentBoss(boss)) {
				return true;
			}
		}
		return false;
	}

	@SubscribeEvent
	public static void onWorldTick(TickEvent.WorldTickEvent event) {
		if (event.world.field_72995_K || !(event.world instanceof ServerWorld) || event.phase != TickEvent.Phase.END)
			return;
		ServerWorld world = (ServerWorld) event.world;
		try (IceeServerDiagnostics.Scope diagnostics = IceeServerDiagnostics.begin("boss.enhanced_clan.world_tick",
				PersistentBossSiteRegistry.size(), world)) {
			// Site work runs only on ticks divisible by 5; with gameTime 100 it runs, and 101 to
			// 104 skip everything after the deferred drain below.
			boolean lifecycleCadence = world.func_82737_E() % 5L == 0L;
			if (World.field_234918_g_.equals(world.func_234923_W_())
					&& (lifecycleCadence || hasDeferredSinglePlayerBoss(world.func_73046_m()))) {
				cleanupSinglePlayerEncounters(world, 16);
			}
			// Deferred cleanups drain every tick, before the cadence return, so frozen actors are
			// not held for up to four extra ticks.
			drainDeferredLifecycleCleanup(world);
			if (!lifecycleCadence) {
				return;
			}
			EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(world);
			long now = world.func_82737_E();
			for (PersistentBossSiteDefinition site : PersistentBossSiteRegistry.all()) {
				tickSite(world, data, site, now);
			}
		}
	}

	private static void tickSite(ServerWorld world, EnhancedClanBossSavedData data, PersistentBossSiteDefinition site,
			long now) {
		// This site is handed wholly to PainWorldBoss and skips every reconciliation step below.
		if ("seven_paths_pain".equals(site.getSiteId())) {
			PainWorldBoss.tickSite(world, data.getOrCreateSite(site.getSiteId()));
			return;
		}
		EnhancedClanBossSavedData.SiteState state = data.getOrCreateSite(site.getSiteId());
		// When the active encounter belongs to another world, the matching local actor is removed
		// after lifecycle cleanup, and any other loaded actor is reconciled as an orphan or
		// frozen.
		if (state.hasActiveEncounter() && !isActiveEncounterWorld(state, world)) {
			for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(world, site)) {
				UUID loadedEncounterId = encounterId(boss);
				if (loadedEncounterId != null && loadedEncounterId.equals(state.getActiveEncounterId())) {
					cleanupBossLifecycle(boss);
					boss.func_70106_y();
				} else if (!reconcileOrphan(world, state, site, boss, now)) {
					freezeBossForDeferredCleanup(boss);
				}
			}
			return;
		}
		// Outside the World.field_234918_g_ dimension, a site with no encounter and no loaded
		// bosses needs no work.
		if (!state.hasActiveEncounter() && !World.field_234918_g_.equals(world.func_234923_W_())
				&& loadedBosses(world, site).isEmpty()) {
			return;
		}
		// Each early return below ends this site's tick, so the checks run in priority order:
		// disabled, terminal, legacy, frozen settlement, peaceful, then live actors.
		if (state.isDisabled()) {
			for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(world, site)) {
				closeBossBar(encounterId(boss));
				freezeDuplicate(boss);
			}
			return;
		}
		if (reconcileTerminalEncounter(world, state, site, now)) {
			return;
		}
		if (state.hasActiveEncounter() && state.isLegacyRulesEncounter()) {
			resetLegacyEncounter(world, state, site);
			return;
		}
		if (state.getFrozenLethalSnapshot() != null) {
			retryFrozenSettlement(world, state, site, null);
			return;
		}
		// Peaceful removes the loaded actors and bar but keeps the encounter id; clearing the
		// missing mark restarts the 100-tick grace once difficulty rises.
		if (world.func_175659_aa() == Difficulty.PEACEFUL) {
			UUID activeEncounter = state.getActiveEncounterId();
			if (activeEncounter != null) {
				removeLoadedBossesForEncounter(world, site, activeEncounter);
				closeBossBar(activeEncounter);
				state.clearMissing();
			}
			return;
		}
		ShinobiNpcEntity.CustomEntity active = findActiveBoss(world, state, site);
		if (active != null) {
			// An actor whose single-player owner cannot be reconciled is frozen rather than
			// ticked.
			if (!reconcileSinglePlayerOwner(state, active)) {
				freezeBossForDeferredCleanup(active);
				return;
			}
			activateEncounterActor(active);
			cancelDuplicateBosses(world, state, site, active);
			state.clearMissing();
			tickActiveBoss(world, state, site, active, now);
			return;
		}
		ShinobiNpcEntity.CustomEntity orphan = findOrphanBoss(world, site);
		if (orphan != null) {
			if (reconcileOrphan(world, state, site, orphan, now)) {
				return;
			}
			// A recovered orphan that fails adoption disables the site with the failure message
			// and is frozen, so it never ticks unvalidated.
			try {
				adoptOrphan(state, site, orphan, now);
			} catch (RuntimeException exception) {
				state.disableForValidation("Recovered boss actor failed validation: "
						+ safeFailureMessage(exception));
				freezeBossForDeferredCleanup(orphan);
				closeBossBar(encounterId(orphan));
				return;
			}
			tickActiveBoss(world, state, site, orphan, now);
			return;
		}
		if (state.hasActiveEncounter()) {
			closeBossBar(state.getActiveEncounterId());
			BlockPos activeOrigin = activeOrigin(state, site);
			// The missing mark is only set while the origin is loaded, so time in an unloaded
			// chunk does not count toward recovery.
			if (!world.func_175667_e(activeOrigin)) {
				return;
			}
			state.markMissing(now);
			// Recovery is attempted once the missing mark is at least 100 ticks old, which is at
			// least 20 cadence ticks.
			if (now - state.getMissingSinceTick() >= 100L) {
				ShinobiNpcEntity.CustomEntity recovered = restoreActiveBoss(world, state, site);
				if (recovered != null) {
					tickActiveBoss(world, state, site, recovered, now);
				}
			}
			return;
		}
		// The Enhanced Clan boss is spawned by its wave, not by the respawn clock.
		if (!"enhanced_clan".equals(site.getSiteId()) && World.field_234918_g_.equals(world.func_234923_W_())
				&& now >= state.getNextRespawnTick() && world.func_175667_e(site.getAnchor())) {
			// Spawning requires an eligible player within the activation radius, but the encounter
			// locks in players within the arena radius.
			if (findNearestEligiblePlayer(world, site, site.getActivationRadius(), null) == null) {
				return;
			}
			if (reconcileLatestTerminalCooldown(world, state, site, now)) {
				return;
			}
			spawnNewEncounter(world, state, site, collectEligiblePlayers(world, site, null,
					site.getArenaRadius(), site.getAnchor()), null, false, site.getAnchor());
		}
	}

	@Nullable
	public static ShinobiNpcEntity.CustomEntity trySpawnEnhancedClanWaveBoss(ServerWorld world,
			List<ServerPlayerEntity> lockedPlayers, UUID waveSessionId) {
		if (world == null || !World.field_234918_g_.equals(world.func_234923_W_())
				|| world.func_175659_aa() == Difficulty.PEACEFUL || waveSessionId == null) {
			return null;
		}
		EnhancedClanWaveSavedData wave = EnhancedClanWaveSavedData.get(world);
		if (!wave.matchesSession(waveSessionId) || wave.getFinalBossEncounterId() != null) {
			return null;
		}
		PersistentBossSiteDefinition site = PersistentBossSiteRegistry.get("enhanced_clan");
		if (!world.func_175667_e(site.getAnchor())) {
			return null;
		}
		EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(world);
		EnhancedClanBossSavedData.SiteState state = data.getOrCreateSite(site.getSiteId());
		if (state.isDisabled() || state.hasActiveEncounter() || state.getFrozenLethalSnapshot() != null) {
			return null;
		}
		// The wave overrides any pending respawn delay by moving the respawn tick to the current
		// tick.
		state.setNextRespawnTick(world.func_82737_E());
		ShinobiNpcEntity.CustomEntity boss;
		try {
			boss = spawnNewEncounter(world, state, site, lockedPlayers, null, true, site.getAnchor());
		} catch (RuntimeException spawnFailure) {
			IceeramenMod.LOGGER.error(
					"Enhanced Clan wave final boss transaction failed for session {}.", waveSessionId, spawnFailure);
			// A failed wave boss must not remain as an unowned combat actor.
			if (state.hasActiveEncounter()) {
				cancelEnhancedClanWaveBoss(world, state.getActiveEncounterId());
			}
			return null;
		}
		if (boss == null) {
			return null;
		}
		UUID encounterId = encounterId(boss);
		if (encounterId == null) {
			// A null expected id cancels whatever encounter is active.
			cancelEnhancedClanWaveBoss(world, null);
			return null;
		}
		try {
			wave.bindFinalBoss(waveSessionId, encounterId);
			return boss;
		} catch (RuntimeException bindFailure) {
			IceeramenMod.LOGGER.error(
					"Enhanced Clan wave final boss {} could not bind to session {}.",
					encounterId, waveSessionId, bindFailure);
			// Bind failure cancels by the exact encounter id, so a different active encounter is
			// left alone.
			cancelEnhancedClanWaveBoss(world, encounterId);
			return null;
		}
	}

	public static boolean hasActiveEnhancedClanBoss(ServerWorld world) {
		if (world == null)
			return false;
		EnhancedClanBossSavedData.SiteState state = EnhancedClanBossSavedData.get(world)
				.getOrCreateSite("enhanced_clan");
		// A pending frozen settlement still counts as an active boss.
		return state.hasActiveEncounter() || state.getFrozenLethalSnapshot() != null;
	}

	public static boolean canStartEnhancedClanWave(ServerWorld world) {
		if (world == null || world.func_73046_m() == null
				|| !World.field_234918_g_.equals(world.func_234923_W_())
				|| world.func_175659_aa() == Difficulty.PEACEFUL) {
			return false;
		}
		try {
			PersistentBossSiteDefinition site = PersistentBossSiteRegistry.get("enhanced_clan");
			EnhancedClanBossSavedData.SiteState state = EnhancedClanBossSavedData.get(world)
					.getOrCreateSite(site.getSiteId());
			return !state.isDisabled() && !state.hasActiveEncounter()
					&& state.getFrozenLethalSnapshot() == null
					&& !hasLoadedEncounterBossNearAnchor(world, site);
		} catch (RuntimeException unavailableState) {
			// Any failure reading the registry or saved data refuses the wave start.
			return false;
		}
	}

	private static boolean hasLoadedEncounterBossNearAnchor(ServerWorld world,
			PersistentBossSiteDefinition site) {
		if (world == null || site == null) {
			return false;
		}
		// The search box is padded 16 blocks past the arena; an arena radius of 48 gives a box
		// reaching 64 blocks from the anchor on each axis.
		double radius = site.getArenaRadius() + 16.0D;
		AxisAlignedBB arena = new AxisAlignedBB(site.getAnchor()).func_72314_b(radius, radius, radius);
		for (ShinobiNpcEntity.CustomEntity boss : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class,
				arena)) {
			if (isEncounterActor(boss) && site.getSiteId().equals(persistentBossSiteId(boss))) {
				return true;
			}
		}
		return false;
	}

	public static boolean isWithinEnhancedClanFinalArena(@Nullable Entity entity) {
		if (entity == null) {
			return false;
		}
		PersistentBossSiteDefinition site = PersistentBossSiteRegistry.get("enhanced_clan");
		return surfaceDistanceToOrigin(entity, site.getAnchor()) <= site.getArenaRadius();
	}

	public static boolean isEligibleEnhancedClanFinalPlayer(ServerWorld world,
			@Nullable ShinobiNpcEntity.CustomEntity boss, @Nullable ServerPlayerEntity player) {
		if (world == null || player == null || player.field_70170_p != world || !isEligiblePlayer(player)) {
			return false;
		}
		PersistentBossSiteDefinition site = PersistentBossSiteRegistry.get("enhanced_clan");
		BlockPos origin = boss == null ? site.getAnchor() : actorEncounterOrigin(boss, site);
		// With a boss, the player must be in range of both the encounter origin and the boss
		// itself; without one, only the anchor is checked.
		return surfaceDistanceToOrigin(player, origin) <= site.getArenaRadius()
				&& (boss == null || surfaceDistance(boss, player) <= site.getArenaRadius());
	}

	public static boolean isWaveOwnedFinalEncounter(ServerWorld world,
			@Nullable UUID encounterId) {
		if (world == null || encounterId == null) {
			return false;
		}
		EnhancedClanWaveSavedData wave = EnhancedClanWaveSavedData.get(world);
		return wave.matchesFinalBoss(wave.getActiveSessionId(), encounterId);
	}

	@Nullable
	public static ShinobiNpcEntity.CustomEntity findEnhancedClanWaveBoss(ServerWorld world,
			@Nullable UUID expectedEncounterId) {
		if (world == null || expectedEncounterId == null)
			return null;
		PersistentBossSiteDefinition site = PersistentBossSiteRegistry.get("enhanced_clan");
		EnhancedClanBossSavedData.SiteState state = EnhancedClanBossSavedData.get(world)
				.getOrCreateSite(site.getSiteId());
		// A boss is returned only when the expected id is the active encounter, so stale wave
		// sessions get null.
		return expectedEncounterId.equals(state.getActiveEncounterId()) ? findActiveBoss(world, state, site) : null;
	}

	public static boolean isEnhancedClanEncounterActive(ServerWorld world,
			@Nullable UUID expectedEncounterId) {
		if (world == null || expectedEncounterId == null)
			return false;
		EnhancedClanBossSavedData.SiteState state = EnhancedClanBossSavedData.get(world)
				.getOrCreateSite("enhanced_clan");
		return expectedEncounterId.equals(state.getActiveEncounterId());
	}

	@Nullable
	public static UUID persistentEncounterId(@Nullable ShinobiNpcEntity.CustomEntity boss) {
		return encounterId(boss);
	}

	/**
	 * Returns true when no encounter is active or the cancel succeeded, and false on an id
	 * mismatch or a failed terminal write.
	 */
	public static boolean cancelEnhancedClanWaveBoss(ServerWorld world, @Nullable UUID expectedEncounterId) {
		if (world == null)
			return false;
		PersistentBossSiteDefinition site = PersistentBossSiteRegistry.get("enhanced_clan");
		EnhancedClanBossSavedData.SiteState state = EnhancedClanBossSavedData.get(world)
				.getOrCreateSite(site.getSiteId());
		UUID active = state.getActiveEncounterId();
		if (active == null)
			return true;
		if (expectedEncounterId != null && !expectedEncounterId.equals(active))
			return false;
		try {
			// The terminal record is written first; if it throws, entities, bar and site state are
			// left untouched and the encounter stays active.
			terminalOrCancelEncounter(world, site, active, state.getActiveEntityId());
		} catch (RuntimeException exception) {
			IceeramenMod.LOGGER.error("Could not durably cancel Enhanced Clan wave boss {}.",
					active, exception);
			return false;
		}
		removeLoadedBossesForEncounter(world, site, active);
		closeBossBar(active);
		state.recordProcessedDeath(active);
		state.finishEncounter(world.func_82737_E());
		return true;
	}

	/**
	 * Highest priority lets unauthorized actors be cancelled before other handlers see the join.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEntityJoinWorld(EntityJoinWorldEvent event) {
		if (event == null || event.isCanceled() || event.getWorld().func_201670_d()
				|| !(event.getWorld() instanceof ServerWorld)
				|| !(event.getEntity() instanceof ShinobiNpcEntity.CustomEntity))
			return;
		ShinobiNpcEntity.CustomEntity boss = (ShinobiNpcEntity.CustomEntity) event.getEntity();
		// Pain path entities and NPCs that keep generic rewards are outside this join check.
		if (boss instanceof PainPathEntity || !suppressesGenericNpcRewards(boss)) {
			return;
		}
		// Story EMS actors are left to their own phase flow unless they are orphaned.
		if (NpcPhaseDirector.isStoryEms(boss) && !NpcFightRuntime.isOrphan(boss)) {
			return;
		}
		// Non-encounter actors, actors in the wrong dimension, or actors with no site or encounter
		// id are never allowed to join.
		if (!isEncounterActor(boss)) {
			cleanupBossLifecycleLocal(boss);
			event.setCanceled(true);
			return;
		}
		ServerWorld world = (ServerWorld) event.getWorld();
		if (!actorDimensionMatchesWorld(boss, world)) {
			cleanupBossLifecycleLocal(boss);
			event.setCanceled(true);
			return;
		}
		// Ids in this set were added by the boss system itself and join unchanged.
		if (AUTHORIZED_ENTITY_ADDS.contains(boss.func_110124_au())) {
			return;
		}
		PersistentBossSiteDefinition site = siteForActor(boss);
		if (site == null) {
			cleanupBossLifecycleLocal(boss);
			event.setCanceled(true);
			return;
		}
		UUID incomingEncounter = encounterId(boss);
		if (incomingEncounter == null) {
			cleanupBossLifecycleLocal(boss);
			event.setCanceled(true);
			return;
		}
		// Unauthorized encounter actors are frozen and cleaned up later.
		freezeBossForDeferredCleanup(boss);
	}

	/*
	 * Runs at the lowest priority so that only entities whose join was not canceled
	 * are indexed.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void onBossIndexJoinWorld(EntityJoinWorldEvent event) {
		if (event == null || event.isCanceled() || event.getWorld().func_201670_d()
				|| !(event.getWorld() instanceof ServerWorld)
				|| !(event.getEntity() instanceof ShinobiNpcEntity.CustomEntity)) {
			return;
		}
		registerLoadedBoss((ServerWorld) event.getWorld(),
				(ShinobiNpcEntity.CustomEntity) event.getEntity());
	}

	@SubscribeEvent
	public static void onBossIndexLeaveWorld(EntityLeaveWorldEvent event) {
		if (event == null || event.getWorld().func_201670_d()
				|| !(event.getWorld() instanceof ServerWorld)
				|| !(event.getEntity() instanceof ShinobiNpcEntity.CustomEntity)) {
			return;
		}
		LoadedBossIndex index = LOADED_BOSS_INDEXES.get((ServerWorld) event.getWorld());
		if (index != null) {
			index.unregister(event.getEntity().func_110124_au());
		}
	}
}
