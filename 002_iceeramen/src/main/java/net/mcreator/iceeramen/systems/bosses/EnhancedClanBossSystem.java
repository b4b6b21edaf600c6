/*
 * Runs the lifecycle of persistent world bosses at every registered site: spawning, recovery after
 * reloads, per-pass combat management, damage scaling, contribution tracking, death handling with
 * reward settlement, admin commands and boss bars. Forge events drive it: the world tick calls
 * tickSite every fifth tick, and tickSite reconciles the saved SiteState with the economy ledger
 * and with the actors found through a per-world LoadedBossIndex before it ticks, adopts, restores
 * or spawns a boss. Each encounter has a random UUID written both into saved state and into the
 * actor's persistent data, and tag rewrites plus a contribution mirror keep the two in step. New
 * bosses pass through PreparedEncounter in the order prepare, admit into the world, then activate
 * into state. Actors that cannot be settled are frozen and queued for deferred cleanup, and the
 * static bar, admission, cleanup and index maps are cleared when the server stops.
 */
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
import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.jutsu.PainWorldBoss;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcPhaseDirector;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.PainBossEncounter;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.missions.NpcSusanooCombatPolicy;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ClassInheritanceMultiMap;
import net.minecraft.util.DamageSource;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import java.util.Comparator;
import java.util.Locale;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.minecraft.command.CommandSource;
import net.minecraft.util.text.StringTextComponent;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.mcreator.iceeramen.systems.jutsu.ChidoriCurrentJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriSpearJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.GreatFireballProjectiles;
import net.mcreator.iceeramen.systems.jutsu.ItachiAmaterasuSystem;
import net.mcreator.iceeramen.systems.jutsu.KirinCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KirinProjectiles;
import net.mcreator.iceeramen.systems.jutsu.LightningJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.TenseiganChakraModeSystem;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.WaterDragonProjectiles;
import net.mcreator.iceeramen.systems.missions.EmsUchihaEpicFightGoalPolicy;
import net.mcreator.iceeramen.systems.missions.EmsUchihaTacticalMovementController;
import net.mcreator.iceeramen.systems.missions.NpcJutsuDefinition;
import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.mcreator.iceeramen.systems.missions.NpcModernJutsuAdapters;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcCombatBrain;
import net.minecraft.pathfinding.Path;
import net.minecraft.util.math.vector.Vector3d;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.BossInfo;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.registry.Registry;
import net.minecraftforge.common.util.Constants;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.projectile.ProjectileEntity;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EnhancedClanBossSystem {
	/**
	 * Public name of this encounter type; prepareBoss configures actors of the enhanced_clan site
	 * with the same literal, and actors of every other site with the persistent_world_boss
	 * literal.
	 */
	public static final String ENCOUNTER_TYPE = "enhanced_clan_boss";
	private static final String PERSISTENT_ENCOUNTER_TYPE = "persistent_world_boss";
	public static final BlockPos SPAWN_ANCHOR = new BlockPos(708, 67, 1328);
	/**
	 * Size of the enhanced clan roster. templateIds throws when the template registry lists a
	 * different number of templates, and variantRollBound and chooseNonRepeatingVariant roll
	 * inside this range.
	 */
	public static final int VARIANT_COUNT = 19;
	/**
	 * 6000 ticks, the span the two-argument remainingRespawnTicks uses; formatTicks shows this
	 * span as 5m 0s.
	 */
	public static final int RESPAWN_TICKS = 6000;
	public static final double ACTIVATION_RADIUS = 32.0;
	public static final double ARENA_RADIUS = 64.0;
	public static final double PERSISTENT_BOSS_HEALTH_SCALE = 1.25;
	public static final double OUTGOING_DAMAGE_SCALE = 1.0625;
	public static final double BOSS_ATTACK_DAMAGE = 10.0;
	public static final double BOSS_FOLLOW_RANGE = 64.0;
	/**
	 * Floor of every locked boss level. lockedBossLevel, prepareBoss, adoptOrphan,
	 * desiredEffectiveHealth and writeEncounterTags all clamp levels into 30 to 100, and an empty
	 * or ineligible roster locks the boss at 30.
	 */
	public static final int MIN_LOCKED_LEVEL = 30;
	public static final int LOCKED_LEVEL_OFFSET = 4;
	/**
	 * Rules version given to every new encounter. adoptOrphan accepts a recovered actor only at
	 * this version or at 0; any other tagged version throws, which disables the site for
	 * validation.
	 */
	public static final int CURRENT_ENCOUNTER_RULES_VERSION = 2;
	public static final long DAMAGE_UNITS_PER_HEALTH = 1000000L;
	/**
	 * Persistent-data key holding the actor's current phase number; transitionPhase and
	 * writeEncounterTags write the same literal, and tickActiveBoss compares it with the derived
	 * phase to decide whether a transition runs.
	 */
	public static final String PHASE_KEY = "iceeramen_enhanced_clan_boss_phase";
	private static final String EMS_PHASE_GATE_UNTIL_KEY = "iceeramen_ems_phase_gate_until";
	/**
	 * Key of the encounter UUID on an actor. encounterId reads it, and an actor without it is
	 * never treated as an encounter actor, never indexed and never adopted.
	 */
	public static final String ENCOUNTER_ID_KEY = "iceeramen_enhanced_clan_boss_encounter_id";
	/**
	 * Site tag on an actor. siteForActor accepts the actor only when this tag is empty or equals
	 * the site that owns the actor's template, so a mismatched tag removes the actor from every
	 * site.
	 */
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
	/**
	 * NBT type id of a compound, used to read ListNBT entries of recent hits and to test that the
	 * contribution mirror on an actor is a compound before it is restored.
	 */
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
	/**
	 * Cap on recent hits kept per player record; recordIncomingThreat trims the list from its
	 * front, so the newest 256 hits survive.
	 */
	private static final int MAX_RECENT_DAMAGE_ENTRIES = 256;
	/**
	 * Largest number of contributor rows commandSiteStatus prints; any remaining contributors are
	 * reported only as a count on one trailing line.
	 */
	private static final int MAX_STATUS_CONTRIBUTORS = 10;
	private static final double MAX_PRESSURE_VALUE = 1E12;
	/**
	 * Minimum cast cooldown that transitionPhase enforces, so a boss cannot cast in the first 20
	 * ticks of a new phase even if its own cooldown was shorter.
	 */
	private static final int PHASE_TRANSITION_RECOVERY_TICKS = 20;
	/**
	 * Deepest owner chain resolveBossOwner follows. Depths start at 0 and stop above 6, so the hit
	 * entity and up to six owners above it are inspected.
	 */
	private static final int OWNER_RESOLUTION_DEPTH = 6;
	/**
	 * Vertical offsets placeAtOrigin tries for each ring cell, nearest level first and alternating
	 * up and down, out to six blocks in each direction: thirteen levels per cell.
	 */
	private static final int[] SPAWN_Y_OFFSETS = {0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6};
	/**
	 * Shared boss bars keyed by encounter UUID. updateBossBar creates one lazily on the first
	 * refresh, and closeBossBar hides and removes it.
	 */
	private static final Map<UUID, ServerBossInfo> BOSS_BARS = new HashMap<>();
	/**
	 * Per-encounter map from player UUID to that player's private contribution bar, kept by
	 * updateContributionBars and cleared by closeBossBar.
	 */
	private static final Map<UUID, Map<UUID, ServerBossInfo>> CONTRIBUTION_BARS = new HashMap<>();
	/**
	 * Entity UUIDs currently being added by admitPreparedBoss. onEntityJoinWorld lets these joins
	 * through without freezing; each entry exists only for the duration of a single add call
	 * because a finally block removes it.
	 */
	private static final Set<UUID> AUTHORIZED_ENTITY_ADDS = new HashSet<>();
	/**
	 * Cap on the in-memory deferred-cleanup queue. Once it is full, newly frozen actors are
	 * tracked only by their persisted cleanup flag and found again by a marker scan.
	 */
	private static final int MAX_DEFERRED_LIFECYCLE_CLEANUPS = 256;
	private static final int DEFERRED_LIFECYCLE_MARKER_CHECK_INTERVAL = 100;
	private static final int LOADED_BOSS_INDEX_REPAIR_SCAN_INTERVAL = 6000;
	/**
	 * Frozen actors waiting for cleanupBossLifecycle, keyed by entity UUID.
	 * drainDeferredLifecycleCleanup processes the entries of the world being ticked, and world
	 * unload and server stop drop them.
	 */
	private static final Map<UUID, ShinobiNpcEntity.CustomEntity> DEFERRED_LIFECYCLE_CLEANUPS = new HashMap<>();
	/**
	 * One LoadedBossIndex per server world, created on first use by either registerLoadedBoss or
	 * loadedBossIndex and dropped when the world unloads or the server stops.
	 */
	private static final Map<ServerWorld, LoadedBossIndex> LOADED_BOSS_INDEXES = new HashMap<>();
	/**
	 * Set when the deferred queue overflowed. While it is set the next drain scans every indexed
	 * actor for the cleanup flag, hasDeferredSinglePlayerBoss reports true, and
	 * deferredSinglePlayerBosses adds every marked loaded boss.
	 */
	private static boolean deferredLifecycleMarkerScanRequired;

	/**
	 * Static-only holder; the private constructor keeps it from being instantiated.
	 */
	private EnhancedClanBossSystem() {
	}

	/**
	 * Walks every registered site in the overworld's saved data and reports whether one has an
	 * active encounter whose single-player owner is this player. A null server, null owner or
	 * missing overworld answers false, which lets callers use this as a one-encounter-per-player
	 * guard.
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

	/**
	 * Spawns one persistent boss owned by a single player at a requested origin and returns true
	 * only when the encounter was committed. The first checks need a player in a server world, a
	 * non-null origin, the local single-player policy and both config flags enabled, and no other
	 * encounter owned by this player; then the world must be the overworld and the site must
	 * exist, have its origin chunk loaded and not be locked by an active enhanced clan wave.
	 */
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
		if (world.func_234923_W_() != World.field_234918_g_) {
			return false;
		}
		PersistentBossSiteDefinition site = PersistentBossSiteRegistry.find(siteId);
		if (site == null || !world.func_175667_e(requestedOrigin)
				|| isEnhancedClanWaveSpawnLocked(world, site)) {
			return false;
		}
		// A null or blank variant passes a null template id on. A non-blank variant that yields no
		// template id rejects the spawn at the next check.
		String templateId = requestedVariant == null || requestedVariant.trim().isEmpty()
				? null : site.resolveTemplateId(requestedVariant);
		if (requestedVariant != null && !requestedVariant.trim().isEmpty() && templateId == null) {
			return false;
		}
		EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(world);
		EnhancedClanBossSavedData.SiteState state = data.getOrCreateSite(site.getSiteId());
		// The site state must be enabled and idle, have no frozen lethal snapshot, be past its
		// next respawn tick and have no loaded actor in any world. reconcileLatestTerminalCooldown
		// runs last and refuses when the ledger holds a newer unprocessed terminal, which also
		// pushes the respawn tick later.
		if (state.isDisabled() || state.hasActiveEncounter()
				|| state.getFrozenLethalSnapshot() != null
				|| world.func_82737_E() < state.getNextRespawnTick()
				|| !loadedBosses(world.func_73046_m(), site).isEmpty()
				|| reconcileLatestTerminalCooldown(world, state, site, world.func_82737_E())) {
			return false;
		}
		// The origin is normalized with func_185334_h before use; prepareNewEncounter and the
		// PreparedEncounter constructor repeat the same step.
		BlockPos origin = requestedOrigin.func_185334_h();
		// The lock uses just this player, so the boss level comes from this player's level and the
		// player count is 1. A player standing outside the arena radius of the origin is filtered
		// out by sanitizeLockedPlayers, and the lock then falls back to level 30 with a count of
		// 1.
		PreparedEncounter prepared = prepareNewEncounter(world, state, site,
				Collections.singletonList(player), templateId, origin);
		if (prepared == null) {
			return false;
		}
		// Ownership and the single-player markers go onto the actor before commit.
		// activatePreparedEncounter then calls reconcileSinglePlayerOwner, which records this
		// owner in saved state when the state has none and throws if the markers do not name the
		// new encounter.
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
		// forced is false here; in activatePreparedEncounter that flag only sets the spawn sound
		// volume, 0.65 instead of 0.8.
		ShinobiNpcEntity.CustomEntity boss = commitPreparedEncounter(world, state, site, prepared, false);
		if (boss == null) {
			return false;
		}
		return true;
	}

	/**
	 * Ends single-player boss encounters whose owner is not the retained player and returns how
	 * many were ended, at most limit per call across all sites. Each one is made terminal in the
	 * overworld ledger by reading or cancelling its record; then its loaded actors are removed in
	 * every world, its bars closed and, if it is the site's active encounter, the state is marked
	 * processed and finished with 0.
	 */
	public static int cleanupSinglePlayerEncounters(ServerWorld world, int limit) {
		if (world == null || limit <= 0 || world.func_73046_m() == null) {
			return 0;
		}
		SinglePlayerAdventureConfig.Values config = SinglePlayerAdventureConfig.values();
		MinecraftServer server = world.func_73046_m();
		// Retention needs a non-peaceful world and shouldRetainSinglePlayerEncounters. Without it
		// retainedOwner stays null, retainedOwnerMatches answers false for every boss, and every
		// single-player encounter found is ended.
		boolean retainEligible = world.func_175659_aa() != Difficulty.PEACEFUL
				&& shouldRetainSinglePlayerEncounters(server, config);
		if (retainEligible && server.func_71233_x() == 0) {
			// Nothing is cleaned while encounters are retained and no player is online.
			return 0;
		}
		// The retained owner is the first player returned by the server's player list; only that
		// player's encounters survive. The zero-player return just above guarantees the list has
		// an entry whenever retention applies.
		UUID retainedOwner = retainEligible
				? server.func_184103_al().func_181057_v().get(0).func_110124_au() : null;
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
			// findSite is used instead of getOrCreateSite, so a site with no saved state is
			// skipped when it also has no deferred single-player boss; state is fetched with
			// getOrCreateSite only when deferred actors need handling.
			EnhancedClanBossSavedData.SiteState state = data.findSite(site.getSiteId());
			List<ShinobiNpcEntity.CustomEntity> deferred = deferredSinglePlayerBosses(server, site);
			if (state == null && deferred.isEmpty()) {
				continue;
			}
			if (state == null) {
				state = data.getOrCreateSite(site.getSiteId());
			}
			// Collects the encounter ids to end: the saved active encounter when it has a
			// single-player owner other than the retained one, plus the marked encounter of each
			// deferred or marked loaded boss not owned by the retained player. The Set stops an
			// encounter found in both places from being ended twice.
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
			// The limit is rechecked for every encounter, so one site with many stale encounters
			// cannot push the count past it; unhandled encounters are picked up on a later call.
			for (UUID encounterId : singlePlayerEncounters) {
				if (cleaned >= limit) {
					break;
				}
				try {
					EconomyLedger.PersistentBossTerminalSnapshot terminal =
							terminalOrCancelEncounter(ledgerWorld, site, encounterId, null);
					// A null terminal means the ledger neither had a record nor returned a
					// cancellation, so this encounter is left untouched and not counted; a later
					// pass tries again.
					if (terminal == null) {
						continue;
					}
					for (ServerWorld loadedWorld : server.func_212370_w()) {
						removeLoadedBossesForEncounter(loadedWorld, site, encounterId);
					}
					closeBossBar(encounterId);
					// Only the site's active encounter changes saved state; encounter ids that
					// came from stray actors are just removed from the worlds.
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

	/**
	 * True only when the config enables single-player adventures and progression bosses and all
	 * three server checks pass; it is then true either when no player is online or when
	 * LocalSinglePlayerPolicy allows this server. A null server or config answers false.
	 */
	private static boolean shouldRetainSinglePlayerEncounters(
			@Nullable MinecraftServer server, SinglePlayerAdventureConfig.Values config) {
		if (server == null || config == null || !config.enabled.get()
				|| !config.progressionBossesEnabled.get()
				|| server.func_71262_S() || !server.func_71264_H()
				|| server.func_71344_c()) {
			return false;
		}
		return server.func_71233_x() == 0
				|| LocalSinglePlayerPolicy.isEnabledFor(server);
	}

	/**
	 * Locks manual and single-player spawns at the enhanced_clan site while
	 * EnhancedClanWaveSavedData reports an active wave session; the forced-spawn command tells the
	 * admin that the wave owns that encounter. Other sites, or a null world or site, are never
	 * locked.
	 */
	private static boolean isEnhancedClanWaveSpawnLocked(@Nullable ServerWorld world,
			@Nullable PersistentBossSiteDefinition site) {
		return world != null && site != null && "enhanced_clan".equals(site.getSiteId())
				&& EnhancedClanWaveSavedData.get(world).hasActiveSession();
	}

	/**
	 * Per-world index of loaded encounter actors, maintained by join and leave events and rebuilt
	 * by a periodic world scan. Four maps must stay consistent: site to actors, actor to site,
	 * encounter to actors and actor to encounter. register and unregister update both directions,
	 * and the LinkedHashMaps keep registration order, which is the order snapshot returns.
	 */
	private static final class LoadedBossIndex {
		private final Map<String, LinkedHashMap<UUID, ShinobiNpcEntity.CustomEntity>> actorsBySite =
				new LinkedHashMap<>();
		private final Map<UUID, String> siteByActor = new HashMap<>();
		private final Map<UUID, LinkedHashMap<UUID, ShinobiNpcEntity.CustomEntity>> actorsByEncounter =
				new LinkedHashMap<>();
		private final Map<UUID, UUID> encounterByActor = new HashMap<>();
		/**
		 * Set only on an index built by a complete world scan; until then loadedBossIndex retries
		 * the scan every 100 ticks.
		 */
		private boolean initialized;
		/**
		 * Tick of the last rebuild attempt, successful or not; Long.MIN_VALUE means no attempt has
		 * been made yet.
		 */
		private long lastRepairAttemptTick = Long.MIN_VALUE;
		/**
		 * Tick from which the next rebuild is due on an initialized index; Long.MIN_VALUE makes it
		 * due at once.
		 */
		private long nextRepairTick = Long.MIN_VALUE;

		/**
		 * Null actor, empty site or null encounter are ignored. Unregistering first moves an actor
		 * cleanly when its site or encounter changed, so an actor is listed under one site and one
		 * encounter at most.
		 */
		private void register(ShinobiNpcEntity.CustomEntity actor, String siteId, UUID actorEncounterId) {
			if (actor == null || siteId == null || siteId.isEmpty() || actorEncounterId == null) {
				return;
			}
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

		/**
		 * Removes an actor from both site maps and, through unregisterEncounter, from both
		 * encounter maps; emptied buckets are dropped so an empty site or encounter leaves no key
		 * behind. Unknown or null ids do nothing.
		 */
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
		 * Returns the live actors of one site in registration order and prunes stale entries as it
		 * goes, so every loadedBosses call also repairs the index. The result is a separate list,
		 * which lets callers remove actors, and thereby trigger leave events that unregister them,
		 * while iterating it.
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
					iterator.remove();
					siteByActor.remove(entry.getKey());
					unregisterEncounter(entry.getKey());
					continue;
				}
				result.add(actor);
			}
			// Drops the site key once pruning emptied its bucket, the same cleanup unregister
			// performs.
			if (actors.isEmpty()) {
				actorsBySite.remove(siteId);
			}
			return result;
		}

		/**
		 * The site keys are copied before the loop because snapshot may remove a site key while
		 * the loop runs.
		 */
		private List<ShinobiNpcEntity.CustomEntity> snapshotAll(ServerWorld world) {
			if (siteByActor.isEmpty()) {
				return Collections.emptyList();
			}
			List<ShinobiNpcEntity.CustomEntity> result = new ArrayList<>(siteByActor.size());
			for (String siteId : new ArrayList<>(actorsBySite.keySet())) {
				result.addAll(snapshot(world, siteId));
			}
			return result;
		}
	}

	/**
	 * False when either side is null, so with no retained owner every marked boss counts as not
	 * retained and is cleaned.
	 */
	private static boolean retainedOwnerMatches(@Nullable UUID retainedOwner, ShinobiNpcEntity.CustomEntity boss) {
		return retainedOwner != null && boss != null && retainedOwner.equals(boss.getOwnerUUID());
	}

	/**
	 * Collects this server's live, marked single-player bosses of one site from the
	 * deferred-cleanup queue. While the overflow scan flag is set it also adds every marked loaded
	 * boss of the site, because overflowed actors are missing from the queue; result.contains
	 * keeps each actor once.
	 */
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

	/**
	 * Lets onWorldTick run single-player cleanup on ticks off the five-tick cadence. A pending
	 * marker scan answers true without looking, since overflowed actors cannot be found in the
	 * queue.
	 */
	private static boolean hasDeferredSinglePlayerBoss(MinecraftServer server) {
		if (server == null) {
			return false;
		}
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

	/**
	 * Runs on the server at the end of each world tick inside a diagnostics scope. In the
	 * overworld, single-player cleanup runs every fifth tick, or every tick while a deferred
	 * single-player boss exists, ending at most 16 encounters. Deferred cleanup drains on every
	 * tick for this world, and sites tick only on every fifth tick using this world's saved data.
	 */
	@SubscribeEvent
	public static void onWorldTick(TickEvent.WorldTickEvent event) {
		if (event.world.field_72995_K || !(event.world instanceof ServerWorld) || event.phase != TickEvent.Phase.END)
			return;
		ServerWorld world = (ServerWorld) event.world;
		try (IceeServerDiagnostics.Scope diagnostics = IceeServerDiagnostics.begin("boss.enhanced_clan.world_tick",
				PersistentBossSiteRegistry.size(), world)) {
			// Ticks divisible by 5 run the full pass: at ticks 100 and 105 sites are ticked, while
			// ticks 101 to 104 only drain deferred cleanup and possibly run single-player cleanup.
			boolean lifecycleCadence = world.func_82737_E() % 5L == 0L;
			if (World.field_234918_g_.equals(world.func_234923_W_())
					&& (lifecycleCadence || hasDeferredSinglePlayerBoss(world.func_73046_m()))) {
				cleanupSinglePlayerEncounters(world, 16);
			}
			// The drain runs before the cadence check, so frozen actors are cleaned on every tick
			// rather than only on full passes.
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

	/**
	 * Advances one site in one world by taking the first branch that applies: Pain delegation,
	 * actors of an encounter active in another dimension, idle non-overworld worlds, a disabled
	 * site, a terminal ledger outcome, a legacy-rules encounter, a pending frozen settlement,
	 * peaceful difficulty, a live active boss, an orphan actor, a missing actor, and finally a
	 * natural spawn. Each branch returns, so one branch runs per call.
	 */
	private static void tickSite(ServerWorld world, EnhancedClanBossSavedData data, PersistentBossSiteDefinition site,
			long now) {
		if ("seven_paths_pain".equals(site.getSiteId())) {
			PainWorldBoss.tickSite(world, data.getOrCreateSite(site.getSiteId()));
			return;
		}
		EnhancedClanBossSavedData.SiteState state = data.getOrCreateSite(site.getSiteId());
		// When the active encounter lives in another dimension, actors here carrying that
		// encounter id are copies and are removed; actors of other encounters are reconciled with
		// the ledger, and frozen for deferred cleanup when reconciliation does not end them.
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
		// A non-overworld world with nothing active and no loaded actor has nothing to do; the
		// overworld continues past this point because natural spawns happen only there.
		if (!state.hasActiveEncounter() && !World.field_234918_g_.equals(world.func_234923_W_())
				&& loadedBosses(world, site).isEmpty()) {
			return;
		}
		// A disabled site keeps its actors frozen and their bars hidden instead of removing them,
		// so an admin can inspect and clear the site.
		if (state.isDisabled()) {
			for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(world, site)) {
				closeBossBar(encounterId(boss));
				freezeDuplicate(boss);
			}
			return;
		}
		// The ledger is consulted before any other state: once the active encounter has a terminal
		// record, its actors are removed and the state finished, whatever the other checks would
		// say.
		if (reconcileTerminalEncounter(world, state, site, now)) {
			return;
		}
		// An active encounter created under rules version 0 is cancelled in the ledger and reset
		// rather than ticked.
		if (state.hasActiveEncounter() && state.isLegacyRulesEncounter()) {
			resetLegacyEncounter(world, state, site);
			return;
		}
		// A frozen lethal snapshot means a kill was accepted but rewards are not settled; every
		// pass retries the settlement instead of ticking combat.
		if (state.getFrozenLethalSnapshot() != null) {
			retryFrozenSettlement(world, state, site, null);
			return;
		}
		// On peaceful difficulty the active encounter's actors are removed and their bar closed,
		// but the encounter stays in saved state; clearMissing resets missing tracking, and the
		// missing-actor branch below can restore the boss once difficulty changes.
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
			// A marked actor whose owner or encounter does not match the saved single-player owner
			// is frozen for deferred cleanup instead of ticked.
			if (!reconcileSinglePlayerOwner(state, active)) {
				freezeBossForDeferredCleanup(active);
				return;
			}
			// Each pass re-enables AI and vulnerability unless the actor carries a cleanup,
			// reward-pending or wave quarantine flag, then removes every other site actor in this
			// world before the combat tick.
			activateEncounterActor(active);
			cancelDuplicateBosses(world, state, site, active);
			state.clearMissing();
			tickActiveBoss(world, state, site, active, now);
			return;
		}
		// An orphan is the first live indexed site actor with an encounter id, reached only when
		// the saved active actor was not found. With a ledger terminal, or when a different
		// encounter is active, reconcileOrphan ends it; otherwise it is adopted as the active
		// encounter and ticked at once.
		ShinobiNpcEntity.CustomEntity orphan = findOrphanBoss(world, site);
		if (orphan != null) {
			if (reconcileOrphan(world, state, site, orphan, now)) {
				return;
			}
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
		// The saved encounter has no loaded actor. Nothing happens until the origin chunk is
		// loaded; from then the missing time is tracked, and after 100 ticks missing the boss is
		// rebuilt from saved state with its locked values, health and phase.
		if (state.hasActiveEncounter()) {
			closeBossBar(state.getActiveEncounterId());
			BlockPos activeOrigin = activeOrigin(state, site);
			if (!world.func_175667_e(activeOrigin)) {
				return;
			}
			state.markMissing(now);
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
			// A natural spawn also needs an eligible player within the activation radius of the
			// anchor; the ledger's latest terminal may still push the respawn tick later and block
			// this pass.
			if (findNearestEligiblePlayer(world, site, site.getActivationRadius(), null) == null) {
				return;
			}
			if (reconcileLatestTerminalCooldown(world, state, site, now)) {
				return;
			}
			// The locked roster is every eligible player within the arena radius of the anchor,
			// not only those inside the activation radius, and the spawn is not forced.
			spawnNewEncounter(world, state, site, collectEligiblePlayers(world, site, null,
					site.getArenaRadius(), site.getAnchor()), null, false, site.getAnchor());
		}
	}

	/**
	 * Spawns the enhanced clan final boss for a running wave session and binds it to that session,
	 * returning null on any refusal or failure. It needs the overworld, non-peaceful difficulty, a
	 * matching session with no bound final boss, a loaded anchor, and an enabled idle site without
	 * a frozen snapshot. Any failure after an encounter began is undone with
	 * cancelEnhancedClanWaveBoss, so the wave never leaves an unbound boss behind.
	 */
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
		// Sets the site's next respawn tick to the current tick before spawning; spawnNewEncounter
		// itself does not look at the respawn tick.
		state.setNextRespawnTick(world.func_82737_E());
		ShinobiNpcEntity.CustomEntity boss;
		try {
			// forced is true, which in activatePreparedEncounter only raises the spawn sound
			// volume to 0.8; the caller's locked players are sanitized to those within the arena
			// radius of the anchor.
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
		// An actor without an encounter tag cannot be bound to the session; cancelling with a null
		// expected id cancels whatever encounter is active at the site.
		UUID encounterId = encounterId(boss);
		if (encounterId == null) {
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
			cancelEnhancedClanWaveBoss(world, encounterId);
			return null;
		}
	}

	/**
	 * Reads only the enhanced_clan site state in this world's saved data; loaded actors are not
	 * consulted, and a null world answers false.
	 */
	public static boolean hasActiveEnhancedClanBoss(ServerWorld world) {
		if (world == null)
			return false;
		EnhancedClanBossSavedData.SiteState state = EnhancedClanBossSavedData.get(world)
				.getOrCreateSite("enhanced_clan");
		// A pending frozen settlement still counts as an active boss.
		return state.hasActiveEncounter() || state.getFrozenLethalSnapshot() != null;
	}

	/**
	 * A wave may start only in the non-peaceful overworld when the enhanced_clan site is enabled,
	 * idle, has no pending frozen settlement and has no loaded encounter actor near its anchor.
	 * Any exception while reading state answers false.
	 */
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
			return false;
		}
	}

	/**
	 * Queries the world directly, not the index, in a box around the anchor that reaches 16 blocks
	 * past the arena radius, so an encounter actor a little outside the arena still blocks a new
	 * wave.
	 */
	private static boolean hasLoadedEncounterBossNearAnchor(ServerWorld world,
			PersistentBossSiteDefinition site) {
		if (world == null || site == null) {
			return false;
		}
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

	/**
	 * Distance runs from the entity's bounding box to the anchor block's center, so an entity
	 * whose box touches the arena edge counts as inside because the test is less than or equal.
	 */
	public static boolean isWithinEnhancedClanFinalArena(@Nullable Entity entity) {
		if (entity == null) {
			return false;
		}
		PersistentBossSiteDefinition site = PersistentBossSiteRegistry.get("enhanced_clan");
		return surfaceDistanceToOrigin(entity, site.getAnchor()) <= site.getArenaRadius();
	}

	/**
	 * With a boss the player is measured against the boss's tagged origin and against the boss
	 * itself; without one only the site anchor is used. The player must be in this world and
	 * eligible.
	 */
	public static boolean isEligibleEnhancedClanFinalPlayer(ServerWorld world,
			@Nullable ShinobiNpcEntity.CustomEntity boss, @Nullable ServerPlayerEntity player) {
		if (world == null || player == null || player.field_70170_p != world || !isEligiblePlayer(player)) {
			return false;
		}
		PersistentBossSiteDefinition site = PersistentBossSiteRegistry.get("enhanced_clan");
		BlockPos origin = boss == null ? site.getAnchor() : actorEncounterOrigin(boss, site);
		return surfaceDistanceToOrigin(player, origin) <= site.getArenaRadius()
				&& (boss == null || surfaceDistance(boss, player) <= site.getArenaRadius());
	}

	/**
	 * True when the active wave session's final boss is this encounter; terminal handlers use it
	 * to finish at the current tick and notify the wave instead of starting a respawn cooldown.
	 */
	public static boolean isWaveOwnedFinalEncounter(ServerWorld world,
			@Nullable UUID encounterId) {
		if (world == null || encounterId == null) {
			return false;
		}
		EnhancedClanWaveSavedData wave = EnhancedClanWaveSavedData.get(world);
		return wave.matchesFinalBoss(wave.getActiveSessionId(), encounterId);
	}

	/**
	 * Returns the live actor only while the expected id is still the saved active encounter, so a
	 * stale wave reference gets null rather than a newer boss.
	 */
	@Nullable
	public static ShinobiNpcEntity.CustomEntity findEnhancedClanWaveBoss(ServerWorld world,
			@Nullable UUID expectedEncounterId) {
		if (world == null || expectedEncounterId == null)
			return null;
		PersistentBossSiteDefinition site = PersistentBossSiteRegistry.get("enhanced_clan");
		EnhancedClanBossSavedData.SiteState state = EnhancedClanBossSavedData.get(world)
				.getOrCreateSite(site.getSiteId());
		return expectedEncounterId.equals(state.getActiveEncounterId()) ? findActiveBoss(world, state, site) : null;
	}

	/**
	 * Compares only the saved active encounter id; it does not check that an actor is loaded.
	 */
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
	 * Ends the enhanced_clan active encounter: true when none is active or the cancellation
	 * succeeded, false when a different encounter is active or the ledger call threw. The ledger
	 * step comes first, so actors and state change only after the cancellation returned; the state
	 * is then marked processed and finished at the current tick.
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
	 * Gatekeeper at highest priority for reserved-template NPCs joining a server world. Actors
	 * without valid encounter metadata, or whose dimension tags do not fit the world, are refused
	 * after their local state is cleared; actors being added by admitPreparedBoss pass; any other
	 * encounter actor, such as one loaded from disk, joins but is frozen until the deferred drain
	 * clears its flag and tickSite reactivates or reconciles it.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEntityJoinWorld(EntityJoinWorldEvent event) {
		if (event == null || event.isCanceled() || event.getWorld().func_201670_d()
				|| !(event.getWorld() instanceof ServerWorld)
				|| !(event.getEntity() instanceof ShinobiNpcEntity.CustomEntity))
			return;
		ShinobiNpcEntity.CustomEntity boss = (ShinobiNpcEntity.CustomEntity) event.getEntity();
		if (boss instanceof PainPathEntity || !suppressesGenericNpcRewards(boss)) {
			return;
		}
		// Story EMS actors are left to their own phase flow unless they are orphaned.
		if (NpcPhaseDirector.isStoryEms(boss) && !NpcFightRuntime.isOrphan(boss)) {
			return;
		}
		// Reserved-template actors lacking an encounter id or a matching site never join the
		// world.
		if (!isEncounterActor(boss)) {
			cleanupBossLifecycleLocal(boss);
			event.setCanceled(true);
			return;
		}
		ServerWorld world = (ServerWorld) event.getWorld();
		// Refuses actors tagged with another dimension, tagged actors with an incomplete origin,
		// and untagged actors outside the overworld or carrying any origin tag.
		if (!actorDimensionMatchesWorld(boss, world)) {
			cleanupBossLifecycleLocal(boss);
			event.setCanceled(true);
			return;
		}
		// Bosses being added by this class are allowed through unfrozen; the finally block in
		// admitPreparedBoss removes the UUID right after.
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

	/**
	 * Removes the leaving actor from its world's index on any server-side leave, including removal
	 * and chunk unload; no index is created when the world has none.
	 */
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

    /**
     * Divides incoming damage by the boss's incoming-damage multiplier.
     * Soul-removal damage is kept unchanged.
     */
    static float storedIncomingDamage(
        DamageSource source,
        float amount,
        double incomingMultiplier
    ) {
        // For example 30 damage with a multiplier of 2.5 stores 12. readIncomingDamageMultiplier
        // clamps the multiplier to at least 1, so stored damage is never larger than the nominal
        // hit.
        return ElementalJutsuDamage.isSoulRemoval(source)
            ? amount
            : (float) Math.max(0.0D, amount / incomingMultiplier);
    }

    /**
     * Threat damage used for contribution tracking. Soul-removal damage is
     * scaled up by the incoming-damage multiplier (capped at
     * {@link Float#MAX_VALUE}); other damage is used as is.
     */
    static float nominalThreatDamage(
        DamageSource source,
        float amount,
        double incomingMultiplier
    ) {
        // For example 10 soul-removal damage at a multiplier of 2.5 counts as 25 threat, matching
        // the effective weight that undivided soul-removal damage carries against the boss.
        if (ElementalJutsuDamage.isSoulRemoval(source)) {
            return (float) Math.min(
                Float.MAX_VALUE,
                amount * incomingMultiplier
            );
        }

        return amount;
    }

    /**
     * Cancels an attack before damage when the target boss is suspended or inside its EMS phase
     * gate, or when the boss found through the damage source's owner chain is suspended.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event == null || event.isCanceled() || event.getEntityLiving() == null) {
            return;
        }

        if (event.getEntityLiving() instanceof CustomEntity) {
            CustomEntity targetBoss = (CustomEntity) event.getEntityLiving();
            if (isLifecycleSuspended(targetBoss)
                || isEmsPhaseGateActive(targetBoss)) {
                event.setCanceled(true);
                return;
            }
        }

        CustomEntity sourceBoss = resolveResponsibleBoss(
            event.getSource(),
            event.getEntityLiving().field_70170_p
        );
        if (isLifecycleSuspended(sourceBoss)) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs at lowest priority so it works on the amount left by other handlers. For an encounter
     * actor it records threat from the nominal hit, divides damage by the incoming multiplier and
     * applies the Susanoo defense; for any target hurt by an encounter actor it then scales damage
     * by 1.0625 and the attacker's phase damage scale. Cancelled, non-positive and non-finite
     * amounts are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event == null || event.isCanceled()
            || !(event.getAmount() > 0.0F)
            || !Float.isFinite(event.getAmount())) {
            return;
        }

        LivingEntity target = event.getEntityLiving();

        if (target instanceof CustomEntity
            && isEncounterActor((CustomEntity) target)
            && target.field_70170_p instanceof ServerWorld) {
            CustomEntity boss = (CustomEntity) target;

            if (isLifecycleSuspended(boss)) {
                event.setCanceled(true);
                return;
            }

            ServerWorld world = (ServerWorld) target.field_70170_p;

            // The nominal amount is captured here because setAmount below replaces the event's
            // amount.
            float nominalDamage = event.getAmount();

            double incomingMultiplier =
                readIncomingDamageMultiplier(boss);

            /*
             * Resolve the attacker first so its threat is recorded
             * before the damage is scaled down.
             */
            ServerPlayerEntity attacker = null;

            // Attribution runs before scaling so threat reflects the hit as dealt; a resolution
            // exception only skips threat for this hit and does not stop damage scaling.
            try {
                attacker = resolveResponsiblePlayer(
                    event.getSource(),
                    target,
                    world
                );
            } catch (RuntimeException ignored) {
                /*
                 * If ownership cannot be resolved safely,
                 * skip threat tracking for this hit.
                 */
            }

            if (attacker != null) {
                float nominalThreat =
                    nominalThreatDamage(
                        event.getSource(),
                        nominalDamage,
                        incomingMultiplier
                    );

                recordIncomingThreat(
                    boss,
                    attacker,
                    nominalThreat,
                    world.func_82737_E()
                );
            }

            // For example 40 nominal damage with multiplier 4 stores 10 before the Susanoo step,
            // while threat was recorded as 40.
            float storedDamage =
                storedIncomingDamage(
                    event.getSource(),
                    nominalDamage,
                    incomingMultiplier
                );

            /* Apply the template's Susanoo defense to the stored damage. */

            event.setAmount(applyEmsSusanooDefense(
                boss.getTemplateId(),
                boss.getCombatPhaseNumber(),
                event.getSource(),
                storedDamage
            ));
        }

        // This part runs for every target, including players hit by a boss; comparing sourceBoss
        // with target keeps a boss from scaling damage it takes from itself, and a suspended
        // attacking boss has its hit cancelled.
        CustomEntity sourceBoss = resolveResponsibleBoss(
            event.getSource(),
            target.field_70170_p
        );

        if (sourceBoss != null
            && sourceBoss != target) {
            if (isLifecycleSuspended(sourceBoss)) {
                event.setCanceled(true);
                return;
            }

            // For example 8 damage from a boss whose current phase damage scale is 1.2 becomes 8 ×
            // 1.0625 × 1.2 = 10.2; the result is floored at 0.
            event.setAmount((float) Math.max(
                0.0D,
                event.getAmount()
                    * 1.0625D
                    * combatPhaseDamageScale(sourceBoss)
            ));
        }
    }

    /**
     * Reads the damage scale of the boss's current phase number, clamped into the template's phase
     * list; without a template the scale is 1.
     */
    private static double combatPhaseDamageScale(CustomEntity boss) {
        if (boss == null || boss.getTemplate() == null) {
            return 1.0D;
        }

        int phase = clamp(
            boss.getCombatPhaseNumber(),
            1,
            boss.getTemplate().getCombatPhases().size()
        );

        return boss.getTemplate()
            .getCombatPhase(phase)
            .getDamageScale();
    }

    /**
     * The EMS Uchiha world boss reduces damage through its Susanoo when the
     * source can be reduced; other templates use the Madara defense policy.
     */
    static float applyEmsSusanooDefense(
        String templateId,
        int phaseNumber,
        DamageSource source,
        float incomingDamage
    ) {
        // Rejects NaN, infinite and negative input with an exception, so callers must pass a
        // sanitized amount; the stored damage from onLivingHurt is finite and non-negative by
        // construction.
        if (!Float.isFinite(incomingDamage) || incomingDamage < 0.0F) {
            throw new IllegalArgumentException(
                "EMS Susanoo incoming damage must be finite and non-negative.");
        }

        if ("ems_uchiha_world_boss".equals(templateId)) {
            if (!SusanooModeSystem.canReduceDamage(source)) {
                return incomingDamage;
            }

            return EmsUchihaBossDefinition.applySusanooDamageReduction(
                incomingDamage,
                phaseNumber
            );
        }

        return NpcSusanooCombatPolicy.applyMadaraDefense(
            templateId,
            phaseNumber,
            source,
            incomingDamage
        );
    }

    /**
     * Records final damage against a persistent boss as contribution. Damage
     * to the natural Pain world boss is handed to {@link PainWorldBoss}.
     */
    public static void recordFinalDamage(LivingDamageEvent event) {
        // Turns the final damage of a hit on an encounter actor into contribution units in saved
        // state. This method is public, not an event subscriber, so it relies on its caller to
        // pass the final damage event. Hits on actors without site or encounter are cancelled and
        // the actor frozen; hits outside the saved active encounter and dimension, or during a
        // legacy, frozen or suspended state, are cancelled. Damage without an eligible responsible
        // player is still counted with a null contributor.
        if (event != null
            && PainBossEncounter.isNatural(event.getEntityLiving())) {
            PainWorldBoss.recordDamage(event);
            return;
        }
        if (event == null || event.isCanceled()
            || !(event.getAmount() > 0.0F)
            || !Float.isFinite(event.getAmount())
            || !(event.getEntityLiving() instanceof CustomEntity)
            || !(event.getEntityLiving().field_70170_p instanceof ServerWorld)) {
            return;
        }

        CustomEntity boss = (CustomEntity) event.getEntityLiving();
        if (!isEncounterActor(boss)) {
            return;
        }

        ServerWorld world = (ServerWorld) boss.field_70170_p;
        PersistentBossSiteDefinition site = siteForActor(boss);
        UUID encounterId = encounterId(boss);
        if (site == null || encounterId == null) {
            event.setCanceled(true);
            freezeBossForDeferredCleanup(boss);
            return;
        }

        EnhancedClanBossSavedData.SiteState state =
            EnhancedClanBossSavedData.get(world).getOrCreateSite(
                site.getSiteId());
        if (!encounterId.equals(state.getActiveEncounterId())
            || !isActiveEncounterWorld(state, world)
            || state.isLegacyRulesEncounter()
            || state.getFrozenLethalSnapshot() != null
            || isLifecycleSuspended(boss)) {
            event.setCanceled(true);
            return;
        }

        int emsPhaseToActivate = 0;
        double expectedHealthFraction = 0.0D;
        // At the EMS site one hit cannot skip a phase: clampDamageToNextPhase bounds the amount
        // against the current phase, and a bounded amount of 0 returns early without recording
        // anything.
        if ("ems_uchiha".equals(site.getSiteId())) {
            int currentPhase =
                clamp(boss.getCombatPhaseNumber(), 1, 6);
            double boundedDamage =
                EmsUchihaBossDefinition.clampDamageToNextPhase(
                    currentPhase,
                    boss.func_110143_aJ(),
                    boss.func_110138_aP(),
                    event.getAmount());

            event.setAmount((float) boundedDamage);
            if (boundedDamage <= 0.0D) {
                return;
            }

            // expectedHealth uses the bounded amount. When it reaches the next boundary before
            // phase 6 the phase rises by exactly one, and the fraction saved with it is this
            // expected value over max health, or 1 when max health is not positive.
            float expectedHealth =
                boss.func_110143_aJ() - event.getAmount();
            if (currentPhase < 6
                && expectedHealth
                    <= EmsUchihaBossDefinition
                        .nextPhaseBoundaryHealth(
                            currentPhase,
                            boss.func_110138_aP())) {
                emsPhaseToActivate = currentPhase + 1;
                expectedHealthFraction =
                    boss.func_110138_aP() <= 0.0F
                        ? 1.0D
                        : clampFraction(
                            expectedHealth
                                / (double) boss.func_110138_aP());
            }
        }

        // Contribution is counted in effective units: the stored damage, capped at the current
        // health, times the incoming multiplier. The units still left of the locked effective
        // health bound it, so the total never passes the locked value; for example locked
        // 100,000,000 with 95,000,000 recorded caps a 10,000,000 hit at 5,000,000.
        long damageUnits = effectiveDamageUnits(
            event.getAmount(),
            boss.func_110143_aJ(),
            readIncomingDamageMultiplier(boss));
        long remaining = Math.max(
            0L,
            state.getLockedEffectiveHealthUnits()
                - state.getTotalDamageUnits());
        damageUnits = Math.min(damageUnits, remaining);
        if (damageUnits <= 0L) {
            return;
        }

        // Attribution, recording, phase transition and the mirror write share one try block; any
        // RuntimeException cancels the hit, disables the site for validation, closes the bars and
        // freezes the actor.
        ServerPlayerEntity contributor = null;
        try {
            ServerPlayerEntity responsible = resolveResponsiblePlayer(
                event.getSource(),
                boss,
                world);
            if (isContributionEligible(responsible, world, site, boss)) {
                contributor = responsible;
            }

            state.recordContributionDamage(
                contributor == null ? null : contributor.func_110124_au(),
                damageUnits);
            if (emsPhaseToActivate > 0) {
                transitionPhase(world, boss, emsPhaseToActivate);
                state.updateRuntime(
                    expectedHealthFraction,
                    emsPhaseToActivate);
                startEmsPhaseGate(boss, world.func_82737_E());
            }
            // The mirror copies the updated contribution into the actor's persistent data, from
            // which adoptOrphan and restoreActorContributionMirror rebuild state later.
            writeContributionMirror(boss, state);
        } catch (RuntimeException exception) {
            event.setCanceled(true);
            state.disableForValidation("Contribution tracking failed: "
                + safeFailureMessage(exception));
            closeBossBar(encounterId);
            freezeBossForDeferredCleanup(boss);
        }
    }

    /**
     * Decides whether an encounter actor may die. Before phase 6 the EMS boss is held at its next
     * phase boundary instead; otherwise the kill must come from a contribution-eligible player on
     * the saved active encounter with tracked damage. The first valid kill freezes a lethal
     * snapshot, later attempts must come from the same killer, and death proceeds only after the
     * ledger settles rewards; each refusal cancels the death at 1 health.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event == null || !(event.getEntityLiving() instanceof CustomEntity)
            || !(event.getEntityLiving().field_70170_p instanceof ServerWorld)) {
            return;
        }

        CustomEntity boss = (CustomEntity) event.getEntityLiving();
        if (!isEncounterActor(boss)) {
            return;
        }
        /* A single-player persistent boss may only die while local
           single-player and its progression bosses are enabled. */
        if (SinglePlayerEncounterMarkers.isPersistentBoss(boss)) {
            SinglePlayerAdventureConfig.Values spConfig = SinglePlayerAdventureConfig.values();
            if (!LocalSinglePlayerPolicy.isEnabledFor((ServerWorld) boss.field_70170_p)
                || !spConfig.enabled.get() || !spConfig.progressionBossesEnabled.get()) {
                cancelBossDeath(event, boss);
                freezeBossForDeferredCleanup(boss);
                return;
            }
        }

        ServerWorld world = (ServerWorld) boss.field_70170_p;
        EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(world);
        PersistentBossSiteDefinition site = siteForActor(boss);
        UUID encounterId = encounterId(boss);
        // Death of an actor without site or encounter is cancelled but the actor is not frozen
        // here; join and damage handlers deal with such actors.
        if (site == null || encounterId == null) {
            cancelBossDeath(event, boss);
            return;
        }

        EnhancedClanBossSavedData.SiteState state =
            data.getOrCreateSite(site.getSiteId());

        // Only the saved active EMS encounter in its own dimension, under current rules and
        // without a frozen snapshot, turns a lethal hit into a phase step; the phase is read from
        // the actor and clamped to 1 through 6.
        if ("ems_uchiha".equals(site.getSiteId())
            && encounterId.equals(state.getActiveEncounterId())
            && isActiveEncounterWorld(state, world)
            && !state.isLegacyRulesEncounter()
            && state.getFrozenLethalSnapshot() == null) {
            int currentPhase =
                clamp(boss.getCombatPhaseNumber(), 1, 6);

            if (currentPhase < 6) {
                cancelBossDeath(event, boss);

                int nextPhase = currentPhase + 1;

                /* Hold the boss at the next phase boundary (at least one
                   health point) before switching to the next phase. */
                boss.func_70606_j(Math.max(
                    1.0F,
                    EmsUchihaBossDefinition
                        .nextPhaseBoundaryHealth(
                            currentPhase,
                            boss.func_110138_aP())));

                transitionPhase(world, boss, nextPhase);
                state.updateRuntime(healthFraction(boss), nextPhase);
                startEmsPhaseGate(boss, world.func_82737_E());

                // reconcileContributionHealth then aligns the held health with tracked
                // contribution before the mirror is written, so state and actor agree after the
                // forced health change.
                reconcileContributionHealth(boss, state);
                writeContributionMirror(boss, state);
                return;
            }
        }

        try {
            ServerPlayerEntity killer = resolveResponsiblePlayer(
                event.getSource(), boss, world);
            // resolveResponsiblePlayer may return null, and isContributionEligible rejects null,
            // so an unattributed kill is always refused.
            if (!encounterId.equals(state.getActiveEncounterId())
                || !isActiveEncounterWorld(state, world)
                || state.isLegacyRulesEncounter()
                || !isContributionEligible(killer, world, site, boss)) {
                cancelBossDeath(event, boss);
                return;
            }

            EnhancedClanBossSavedData.FrozenLethalSnapshot frozen =
                state.getFrozenLethalSnapshot();
            if (frozen == null) {
                // A boss with no tracked damage has nothing to settle, so it stays alive.
                if (state.getTotalDamageUnits() <= 0L) {
                    cancelBossDeath(event, boss);
                    return;
                }

                // At the EMS site everyone recorded in the contribution snapshot is a valid player
                // wherever they are; other sites use the players currently eligible within the
                // arena radius of the boss and its origin.
                List<UUID> validPlayers = new ArrayList<>();

                if ("ems_uchiha".equals(site.getSiteId())) {
                    validPlayers.addAll(
                        state.getContributionSnapshot()
                            .getContributionDamage()
                            .keySet());
                } else {
                    for (ServerPlayerEntity player
                        : collectEligiblePlayers(
                        world,
                        site,
                        boss,
                        site.getArenaRadius())) {
                        validPlayers.add(player.func_110124_au());
                    }
                }

                // freezeLethalSnapshot fixes killer, roster and tick, so every retry after a
                // failed settlement uses the same roster and lethal tick.
                frozen = state.freezeLethalSnapshot(
                    killer.func_110124_au(),
                    validPlayers,
                    world.func_82737_E());

                writeContributionMirror(boss, state);
            } else if (!killer.func_110124_au().equals(
                frozen.getFinalKillerId())) {
                // A different killer cannot replace the frozen one; the boss stays alive and
                // suspended until settlement completes.
                cancelBossDeath(event, boss);
                suspendForFrozenSettlement(boss, encounterId);
                return;
            }

            // Settlement goes through the economy ledger; a null or cancelled receipt suspends the
            // boss at 1 health with the reward-pending flag, and tickSite retries through
            // retryFrozenSettlement.
            EconomyLedger.PersistentBossRewardSettlementSnapshot result =
                settleFrozenSnapshot(
                    world,
                    site,
                    encounterId,
                    frozen);
            if (result == null || result.isCancelled()) {
                cancelBossDeath(event, boss);
                suspendForFrozenSettlement(boss, encounterId);
                return;
            }

            // The death proceeds only after the state is finished, the pending flag removed from
            // the actor and its held actions cleaned up.
            completeFrozenSettlement(
                world,
                state,
                site,
                encounterId,
                frozen,
                false);
            boss.getPersistentData().func_82580_o(
                "iceeramen_persistent_boss_reward_pending");
            cleanupBossLifecycle(boss);
        } catch (RuntimeException ignored) {
            // Any exception keeps the boss alive; it is suspended only when a frozen snapshot
            // exists, since without one there is no settlement to retry.
            cancelBossDeath(event, boss);
            if (state.getFrozenLethalSnapshot() != null) {
                suspendForFrozenSettlement(boss, encounterId);
            }
        }
    }

    /**
     * Clears local lifecycle state and bars for every reserved-template actor in the unloading
     * world, drops that world's deferred entries and index, and on overworld unload also clears
     * the overflow scan flag and hides every bar. The entity stream is copied into an array before
     * any cleanup runs.
     */
    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (!(event.getWorld() instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) event.getWorld();
        Entity[] loaded = world.getEntities()
            .filter(entity -> entity instanceof CustomEntity
                && suppressesGenericNpcRewards(
                (CustomEntity) entity))
            .toArray(Entity[]::new);

        for (Entity entity : loaded) {
            CustomEntity boss = (CustomEntity) entity;
            closeBossBar(encounterId(boss));
            cleanupBossLifecycleLocal(boss);
        }

        /* Drop deferred cleanups and the loaded-boss index for this world. */
        discardDeferredLifecycleCleanup(world);
        LOADED_BOSS_INDEXES.remove(world);
        if (World.field_234918_g_.equals(world.func_234923_W_())) {
            deferredLifecycleMarkerScanRequired = false;
            hideAllBossBars();
        }
    }

    /**
     * Resets every static map and the overflow flag so nothing from one server session carries
     * into the next within the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        hideAllBossBars();
        AUTHORIZED_ENTITY_ADDS.clear();
        DEFERRED_LIFECYCLE_CLEANUPS.clear();
        LOADED_BOSS_INDEXES.clear();
        deferredLifecycleMarkerScanRequired = false;
    }

    /**
     * At highest priority, bosses and dedicated wave combatants in the unloading chunk have their
     * local jutsu and movement state cleared. Actors are collected from all sections first and
     * cleaned after the iteration finishes.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (event == null || !(event.getWorld() instanceof ServerWorld)
            || !(event.getChunk() instanceof Chunk)) {
            return;
        }

        List<CustomEntity> bosses = new ArrayList<>();
        for (ClassInheritanceMultiMap<Entity> section
            : ((Chunk) event.getChunk()).func_177429_s()) {
            for (Entity entity : section) {
                if (entity instanceof CustomEntity
                    && (suppressesGenericNpcRewards(
                    (CustomEntity) entity)
                    || EnhancedClanWaveEncounterSystem
                        .isDedicatedCombatantTemplate(
                            ((CustomEntity) entity).getTemplateId()))) {
                    bosses.add((CustomEntity) entity);
                }
            }
        }

        for (CustomEntity boss : bosses) {
            cleanupBossLifecycleLocal(boss);
        }
    }

    /**
     * Tracks the boss's current player target and counts offensive actions
     * taken against it.
     */
    public static void onOffensiveAction(CustomEntity npc, LivingEntity target) {
        // A new player target resets the target-since tick and the action count; every call then
        // increments the count, capped at 1,000,000, and stamps the last offensive action tick
        // that drives the 12-tick post-action guard in isTargetSwitchBlocked. Non-encounter
        // actors, non-player targets and client worlds are ignored.
        if (!isEncounterActor(npc) || !(target instanceof ServerPlayerEntity)
            || npc.field_70170_p == null || npc.field_70170_p.func_201670_d()) {
            return;
        }

        CompoundNBT data = npc.getPersistentData();
        UUID targetId = target.func_110124_au();
        long now = npc.field_70170_p.func_82737_E();

        if (!data.func_186855_b("iceeramen_enhanced_clan_boss_target")
            || !targetId.equals(data.func_186857_a(
            "iceeramen_enhanced_clan_boss_target"))) {
            data.func_186854_a("iceeramen_enhanced_clan_boss_target",
                targetId);
            data.func_74772_a(
                "iceeramen_enhanced_clan_boss_target_since",
                now);
            data.func_74768_a(
                "iceeramen_enhanced_clan_boss_target_actions",
                0);
        }

        data.func_74768_a(
            "iceeramen_enhanced_clan_boss_target_actions",
            Math.min(
                1_000_000,
                data.func_74762_e(
                    "iceeramen_enhanced_clan_boss_target_actions")
                    + 1));

        data.func_74772_a(
            "iceeramen_enhanced_clan_boss_last_offensive_action",
            now);
    }

    /**
     * Stamps a melee commitment ending 20 ticks from now; until then hasHeldCombatAction and
     * isEmsMeleeActionCommitted treat the boss as committed, which blocks target switching.
     */
    public static void onMeleeCommitment(
        CustomEntity npc,
        LivingEntity target
    ) {
        if (!isEncounterActor(npc) || !(target instanceof ServerPlayerEntity)
            || npc.field_70170_p == null || npc.field_70170_p.func_201670_d()) {
            return;
        }

        long now = npc.field_70170_p.func_82737_E();

        npc.getPersistentData().func_74772_a(
            "iceeramen_enhanced_clan_boss_melee_commitment_until",
            safeAdd(now, 20L)
        );
    }

    public static boolean isEnhancedClanBoss(
        @Nullable CustomEntity npc) {

        PersistentBossSiteDefinition site =
            siteForActor(npc);

        return site != null
            && "enhanced_clan".equals(site.getSiteId())
            && isEncounterActor(npc);
    }

    public static boolean isPersistentBossActor(
        @Nullable CustomEntity npc) {

        return isEncounterActor(npc);
    }

    /**
     * For example 40 ticks become round(33.33) = 33 for a persistent boss, and 1 stays 1 because
     * the result is floored at 1; other NPCs keep the input, itself raised to at least 1.
     */
    public static int scalePersistentBossActionInterval(
        @Nullable CustomEntity npc,
        int completeTicks) {

        int ticks =
            Math.max(1, completeTicks);

        if (!isPersistentBossActor(npc)) {
            return ticks;
        }

        /* Persistent bosses act on five sixths of the normal interval. */
        return Math.max(1, (int) Math.round(ticks * 5.0D / 6.0D));
    }

    /**
     * True for any NPC on a reserved persistent-boss template, whether or not it carries encounter
     * tags; the join, unload and chunk handlers use this wider test.
     */
    public static boolean suppressesGenericNpcRewards(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && PersistentBossSiteRegistry.isReservedTemplate(npc.getTemplateId());
    }

    /**
     * Lets natural Pain bosses and encounter actors interact with players despite village mission
     * isolation, in either argument order.
     */
    public static boolean bypassesVillageMissionIsolation(@Nullable Entity first, @Nullable Entity second) {
        return PainBossEncounter.isNatural(first) && second instanceof ServerPlayerEntity
            || PainBossEncounter.isNatural(second) && first instanceof ServerPlayerEntity
            || isEncounterActorEntity(first) && second instanceof ServerPlayerEntity
            || isEncounterActorEntity(second) && first instanceof ServerPlayerEntity;
    }

    /**
     * The core actor test: a reserved template, not a Pain path, an encounter id tag, and a site
     * tag that is empty or matches the template's owning site.
     */
    private static boolean isEncounterActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return !(npc instanceof PainPathEntity) && suppressesGenericNpcRewards(npc)
            && encounterId(npc) != null && siteForActor(npc) != null;
    }

    /**
     * An untagged actor belongs to the template's owner; a null template owner or a mismatched tag
     * gives null, which makes the actor a non-encounter actor everywhere.
     */
    private static @Nullable PersistentBossSiteDefinition siteForActor(
            @Nullable ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null) {
            return null;
        }
        PersistentBossSiteDefinition owner =
            PersistentBossSiteRegistry.forTemplate(npc.getTemplateId());
        if (owner == null) {
            return null;
        }
        // An untagged actor belongs to the template's owning site; a tagged one must match it.
        String tagged =
            npc.getPersistentData().func_74779_i("iceeramen_persistent_boss_site_id");
        return tagged.isEmpty() || owner.getSiteId().equals(tagged) ? owner : null;
    }

    public static @Nullable String persistentBossSiteId(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        PersistentBossSiteDefinition site = siteForActor(npc);
        return site == null ? null : site.getSiteId();
    }

    private static boolean isEncounterActorEntity(@Nullable Entity entity) {
        return entity instanceof ShinobiNpcEntity.CustomEntity
            && isEncounterActor((ShinobiNpcEntity.CustomEntity)entity);
    }

    /**
     * Three-phase fallback: above 0.70 is phase 1, above 0.35 phase 2, else phase 3; for example
     * 0.50 gives 2, exactly 0.35 gives 3, and NaN gives 1.
     */
    public static int phaseForHealth(double healthFraction) {
        if (!Double.isFinite(healthFraction)) {
            return 1;
        }
        return healthFraction <= 0.35D ? 3 : healthFraction <= 0.70D ? 2 : 1;
    }

    /**
     * With a template its own phase table decides from the clamped fraction; the three-phase
     * fallback is used only when no template is present.
     */
    private static int phaseForTemplate(ShinobiNpcTemplate template, double healthFraction) {
        return template == null ? phaseForHealth(healthFraction)
            : template.getCombatPhase(clampFraction(healthFraction)).getPhaseNumber();
    }

    /**
     * Each locked player beyond the first adds 20% effective health: 3 players give 1.4, while 0
     * or 1 give 1.0. The result stays between 1 and 1,000,000.
     */
    public static double effectiveHealthMultiplier(int lockedPlayerCount) {
        int players = Math.max(1, lockedPlayerCount);
        double result =
            1.0D + 0.200D * (double)(players - 1);
        if (!Double.isFinite(result)) {
            return 1_000_000.0D;
        }
        return Math.max(1.0D, Math.min(1_000_000.0D, result));
    }

    /**
     * Scales template health by 1.25, by 1 plus 4.5% per locked level and by the player
     * multiplier, capped at 1.024e9. For example 500 health at level 60 with two players gives 500
     * × 1.25 × 3.7 × 1.2 = 2775; levels below 30 count as 30, and non-positive template health
     * throws.
     */
    public static double desiredEffectiveHealth(double templateHealth,
            int lockedLevel, int lockedPlayerCount) {
        if (!Double.isFinite(templateHealth) || templateHealth <= 0.0D) {
            throw new IllegalArgumentException(
                "Persistent boss template health must be finite and positive.");
        }
        int level = clamp(lockedLevel, MIN_LOCKED_LEVEL, 100);
        double desired = templateHealth
            * 1.250D
            * (1.0D + (double)level * 0.045D)
            * effectiveHealthMultiplier(lockedPlayerCount);
        double maximum = 1.024E09D;
        if (!Double.isFinite(desired)) {
            return maximum;
        }
        return Math.max(1.0D, Math.min(maximum, desired));
    }

    /**
     * The actor's own max health, capped at 1024: a desired 2775 stores 1024, while a desired 490
     * stores 490 unchanged.
     */
    public static double storedBossHealth(double templateHealth,
            int lockedLevel, int lockedPlayerCount) {
        return Math.min(1024.0D,
            desiredEffectiveHealth(
                templateHealth, lockedLevel, lockedPlayerCount));
    }

    /**
     * Ratio of desired to stored health, so the capped actor takes as long to kill as the desired
     * health would: 2775 / 1024 ≈ 2.71 means each stored point of damage is worth about 2.71
     * effective points. Bosses below the cap get 1.
     */
    public static double incomingDamageMultiplier(double templateHealth,
            int lockedLevel, int lockedPlayerCount) {
        double desired = desiredEffectiveHealth(
            templateHealth, lockedLevel, lockedPlayerCount);
        double stored = storedBossHealth(
            templateHealth, lockedLevel, lockedPlayerCount);
        return clampIncomingMultiplier(desired / Math.max(1.0D, stored));
    }

    // Damage is tracked in millionths of a health point to keep contribution sums exact.
    public static long healthToDamageUnits(double effectiveHealth) {
        // Non-positive or non-finite health gives 0, overflow gives Long.MAX_VALUE, and any
        // positive health yields at least 1 unit; for example 2775 gives 2,775,000,000 and
        // 0.0000001 rounds up to 1.
        if (!Double.isFinite(effectiveHealth) || effectiveHealth <= 0.0D) {
            return 0L;
        }
        double scaled = effectiveHealth * 1_000_000.0D;
        if (!Double.isFinite(scaled) || scaled >= (double)Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return Math.max(1L, Math.round(scaled));
    }

    /**
     * Caps the stored damage at the health the actor had, so overkill earns nothing, then converts
     * to effective units; for example 20 damage on 15 health with multiplier 2.71 counts 15 × 2.71
     * = 40.65 health, which is 40,650,000 units. Any invalid input gives 0.
     */
    public static long effectiveDamageUnits(double finalStoredDamage,
            double storedHealthBeforeDamage, double incomingDamageMultiplier) {
        if (!Double.isFinite(finalStoredDamage)
                || !Double.isFinite(storedHealthBeforeDamage)
                || !Double.isFinite(incomingDamageMultiplier)
                || finalStoredDamage <= 0.0D
                || storedHealthBeforeDamage <= 0.0D
                || incomingDamageMultiplier <= 0.0D) {
            return 0L;
        }
        double appliedStored =
            Math.min(finalStoredDamage, storedHealthBeforeDamage);
        return healthToDamageUnits(appliedStored * incomingDamageMultiplier);
    }

    public static boolean meetsContributionThreshold(long playerDamageUnits,
            long totalDamageUnits) {
        // The requirement is one fifth of the total rounded up: a total of 12 gives 2 remainder 2,
        // so 3 units are required, while a total of 10 requires exactly 2. A player share larger
        // than the total is rejected.
        if (playerDamageUnits <= 0L || totalDamageUnits <= 0L
                || playerDamageUnits > totalDamageUnits) {
            return false;
        }
        // At least one fifth of the total, rounded up.
        long required = totalDamageUnits / 5L
            + (totalDamageUnits % 5L == 0L ? 0L : 1L);
        return playerDamageUnits >= required;
    }

    /**
     * Rounded average of the clamped levels plus 4, held in 30 to 100; for example levels 20 and
     * 35 give (55 + 1) / 2 = 28, plus 4 is 32, while a lone level 10 player gives 14, which is
     * raised to 30.
     */
    public static int lockedBossLevel(int... playerLevels) {
        if (playerLevels == null || playerLevels.length == 0) {
            return MIN_LOCKED_LEVEL;
        }
        long sum = 0L;
        for (int value : playerLevels) {
            int level = clamp(value, 1, 100);
            if (sum > Long.MAX_VALUE - level) {
                sum = Long.MAX_VALUE;
                break;
            }
            sum += level;
        }
        long average = sum == Long.MAX_VALUE ? 100L
            : (sum + (long)playerLevels.length / 2L) / (long)playerLevels.length;
        return clamp((int)Math.min(100L, average + 4L),
            MIN_LOCKED_LEVEL, 100);
    }

    /**
     * 18 when the previous variant is a valid index, because one index is excluded from the roll,
     * otherwise the full 19.
     */
    public static int variantRollBound(int previousVariant) {
        return previousVariant >= 0 && previousVariant < VARIANT_COUNT
            ? 18
            : VARIANT_COUNT;
    }

    /**
     * Skips the previous index by shifting rolls at or above it up one: with previous 5, roll 7
     * becomes 8 and roll 3 stays 3, so 5 never repeats and index 18 stays reachable.
     */
    public static int chooseNonRepeatingVariant(int previousVariant, int boundedRoll) {
        if (previousVariant < 0 || previousVariant >= VARIANT_COUNT) {
            return Math.floorMod(
                boundedRoll, VARIANT_COUNT);
        }
        int roll =
            Math.floorMod(boundedRoll, 18);
        return roll >= previousVariant ? roll + 1 : roll;
    }

    /**
     * The same shifting for any roster size: with size 4 and previous 2, roll 2 of 0 to 2 becomes
     * 3 and roll 1 stays 1. A one-entry roster yields 0, an invalid previous index gives a plain
     * roll, and an empty roster throws.
     */
    public static int chooseRosterVariant(int rosterSize, int previousVariant, int boundedRoll) {
        if (rosterSize <= 0) {
            throw new IllegalArgumentException("Persistent boss roster cannot be empty.");
        }
        if (rosterSize == 1) {
            return 0;
        }
        if (previousVariant < 0 || previousVariant >= rosterSize) {
            return Math.floorMod(boundedRoll, rosterSize);
        }
        int roll = Math.floorMod(boundedRoll, rosterSize - 1);
        return roll >= previousVariant ? roll + 1 : roll;
    }

    /**
     * For example now 10,000 with a terminal resolved at 7,000 leaves 3,000 of 6,000 ticks; a
     * resolved tick in the future counts as no time elapsed, and negative inputs are treated as 0.
     */
    public static long remainingRespawnTicks(long now, long resolvedGameTick) {
        return remainingRespawnTicks(
            now, resolvedGameTick, 6000L);
    }

    private static long remainingRespawnTicks(long now,
            long resolvedGameTick, long respawnTicks) {
        long elapsed =
            Math.max(0L, Math.max(0L, now) - Math.max(0L, resolvedGameTick));
        return Math.max(0L, Math.max(0L, respawnTicks) - elapsed);
    }

    /**
     * Accepts short or full names in any case: " Sample " is trimmed, lowercased and prefixed to
     * enhanced_clan_boss_sample, which is returned only if the registry knows it as an enhanced
     * clan template. Blank input gives null.
     */
    public static @Nullable String resolveTemplateId(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        String full = normalized.startsWith("enhanced_clan_boss_")
            ? normalized : "enhanced_clan_boss_" + normalized;
        return ShinobiNpcTemplateRegistry.isEnhancedClanBossTemplate(full)
            ? full : null;
    }

    /**
     * Returns the registry's enhanced clan ids and throws IllegalStateException unless exactly 19
     * are listed.
     */
    public static List<String> templateIds() {
        List<String> ids = ShinobiNpcTemplateRegistry.enhancedClanBossIds();
        if (ids.size() != VARIANT_COUNT) {
            throw new IllegalStateException("Enhanced clan boss roster must contain exactly 19"
                + " templates, found " + ids.size() + ".");
        }
        return ids;
    }

    public static List<String> siteIds() {
        return PersistentBossSiteRegistry.siteIds();
    }

    public static List<String> siteTemplateIds(String siteId) {
        PersistentBossSiteDefinition site = PersistentBossSiteRegistry.find(siteId);
        return site == null ? new ArrayList<>() : site.getTemplateIds();
    }

    public static int commandStatus(CommandSource source) {
        return commandSiteStatus(source, "enhanced_clan");
    }

    /**
     * Admin command printing one line per site with its status, dimension and origin; an active
     * encounter reports its saved dimension and origin, an idle site the overworld and its anchor.
     * The ready-in time uses formatTicks and shows 0m 0s once the respawn tick has passed.
     */
    @SuppressWarnings("null")
    public static int commandSiteList(CommandSource source) {
        if (!requireAdmin(source)) {
            return 0;
        }
        ServerWorld world = overworld(source);
        EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(world);
        long now = world.func_82737_E();
        for (PersistentBossSiteDefinition site : PersistentBossSiteRegistry.all()) {
            EnhancedClanBossSavedData.SiteState state =
                data.getOrCreateSite(site.getSiteId());
            String status = state.isDisabled()
                ? "DISABLED (" + state.getDisabledReason() + ")"
                : state.hasActiveEncounter()
                ? "active (" + state.getActiveTemplateId() + ")"
                : "inactive, ready in "
                    + formatTicks(Math.max(0L, state.getNextRespawnTick() - now));
            BlockPos origin = state.hasActiveEncounter()
                ? activeOrigin(state, site) : site.getAnchor();
            String dimension = state.hasActiveEncounter()
                ? state.getActiveDimensionId()
                : World.field_234918_g_.func_240901_a_().toString();
            source.func_197030_a(new StringTextComponent(site.getSiteId()
                + ": " + status + " in " + dimension + " at "
                + origin.func_177958_n() + " "
                + origin.func_177956_o() + " "
                + origin.func_177952_p() + "."), false);
        }
        return 1;
    }

    /**
     * Admin status of one site. A disabled site reports only its reason; an idle one the respawn
     * countdown and last variant; an active one its template, phase, health, locks, rules version,
     * location and multiplier, then for current-rules encounters the tracked damage and the top
     * contributors. Health comes from the live actor when it is found in the encounter's world,
     * otherwise from the saved fraction.
     */
    @SuppressWarnings("null")
    public static int commandSiteStatus(CommandSource source, String siteId) {
        if (!requireAdmin(source)) {
            return 0;
        }
        PersistentBossSiteDefinition site = PersistentBossSiteRegistry.find(siteId);
        if (site == null) {
            source.func_197021_a(new StringTextComponent(
                "Unknown persistent boss site: " + siteId + "."));
            return 0;
        }
        ServerWorld canonicalWorld = overworld(source);
        EnhancedClanBossSavedData.SiteState state =
            EnhancedClanBossSavedData.get(canonicalWorld)
                .getOrCreateSite(site.getSiteId());
        if (state.isDisabled()) {
            source.func_197030_a(new StringTextComponent(
                site.getSiteId() + " boss site is DISABLED: "
                + state.getDisabledReason()), false);
            return 1;
        }
        if ("seven_paths_pain".equals(site.getSiteId())) {
            source.func_197030_a(new StringTextComponent(
                PainWorldBoss.runtimeStatus(canonicalWorld, state)), false);
        }
        if (!state.hasActiveEncounter()) {
            long remaining = Math.max(
                0L,
                state.getNextRespawnTick()
                    - canonicalWorld.func_82737_E()
            );
            source.func_197030_a(new StringTextComponent(
                site.getSiteId() + " boss inactive. Respawn ready in "
                + formatTicks(remaining)
                + ". Last variant index: "
                + state.getLastVariantIndex()
                + "."), false);
            return 1;
        }
        ServerWorld encounterWorld =
            activeEncounterWorld(source.func_197028_i(), state);
        ShinobiNpcEntity.CustomEntity boss =
            encounterWorld == null ? null
                : findActiveBoss(encounterWorld, state, site);
        // For example a saved health fraction of 0.456 prints as 46%.
        int healthPercent = (int)Math.round(100.0D
            * (boss == null ? state.getHealthFraction() : healthFraction(boss)));
        source.func_197030_a(new StringTextComponent(
            site.getSiteId() + " boss active: " + state.getActiveTemplateId()
            + ", phase " + state.getPhase()
            + ", health " + healthPercent + "%, locked level "
            + state.getLockedLevel()
            + ", locked players " + state.getLockedPlayerCount()
            + ", rules v" + state.getEncounterRulesVersion()
            + ", location " + state.getActiveDimensionId() + " "
            + activeOrigin(state, site).func_177958_n() + " "
            + activeOrigin(state, site).func_177956_o() + " "
            + activeOrigin(state, site).func_177952_p()
            + ", incoming damage divisor x"
            + String.format(Locale.ROOT, "%.3f",
                Double.valueOf(state.getEffectiveHealthMultiplier())) + "."),
            false);
        if (!state.isLegacyRulesEncounter()) {
            EnhancedClanBossSavedData.ContributionSnapshot contribution =
                state.getContributionSnapshot();
            source.func_197030_a(new StringTextComponent(
                "Tracked effective damage: "
                + formatDamageUnits(contribution.getTotalDamageUnits())
                + " / "
                + formatDamageUnits(
                    contribution.getLockedEffectiveHealthUnits())
                + (contribution.getFrozenLethalSnapshot() == null
                    ? " (live)." : " (lethal roster frozen).")), false);
            List<Map.Entry<UUID, Long>> rows = new ArrayList<>(
                contribution.getContributionDamage().entrySet());
            // Highest damage first, ties broken by player UUID.
            Collections.sort(rows,
                new Comparator<Map.Entry<UUID, Long>>() {
                    @Override
                    public int compare(Map.Entry<UUID, Long> left,
                            Map.Entry<UUID, Long> right) {
                        int damageOrder =
                            Long.compare(right.getValue(), left.getValue());
                        return damageOrder != 0
                            ? damageOrder
                            : left.getKey().compareTo(right.getKey());
                    }
                });
            // Only the first ten rows after sorting are printed; the number of remaining
            // contributors follows on one line.
            int displayed = Math.min(MAX_STATUS_CONTRIBUTORS, rows.size());
            for (int index = 0; index < displayed; index++) {
                Map.Entry<UUID, Long> row = rows.get(index);
                // A contributor not online is printed by UUID because the lookup returns no
                // player, and is reported as not eligible now; with no live boss every row is
                // reported that way.
                ServerPlayerEntity player = source.func_197028_i()
                    .func_184103_al().func_177451_a(row.getKey());
                boolean currentlyEligible = boss != null
                    && isContributionEligible(
                        player, encounterWorld, site, boss);
                // For example 2,500,000 of 10,000,000 units prints 25.000% and meets the one-fifth
                // threshold.
                double share = contribution.getTotalDamageUnits() <= 0L
                    ? 0.0D
                    : (double)row.getValue()
                        / contribution.getTotalDamageUnits();
                source.func_197030_a(new StringTextComponent(
                    "  " + (index + 1) + ". "
                    + (player == null ? row.getKey().toString()
                        : player.func_146103_bH().getName())
                    + " - " + String.format(Locale.ROOT, "%.3f%%",
                            Double.valueOf(share * 100.0D))
                    + (meetsContributionThreshold(
                        row.getValue(),
                        contribution.getTotalDamageUnits())
                        ? " [threshold met" : " [below threshold")
                    + (currentlyEligible
                        ? ", currently eligible]" : ", not eligible now]")),
                    false);
            }
            if (rows.size() > displayed) {
                source.func_197030_a(new StringTextComponent("  ... "
                    + (rows.size() - displayed)
                    + " additional contributor(s)."), false);
            }
        }
        return 1;
    }

    public static int commandForceSpawn(CommandSource source, String requestedVariant) {
        return commandSiteSpawn(source, "enhanced_clan", requestedVariant);
    }

    public static int commandSiteSpawn(CommandSource source, String siteId,
            @Nullable String requestedVariant) {
        if (!requireAdmin(source)) {
            return 0;
        }
        PersistentBossSiteDefinition site = PersistentBossSiteRegistry.find(siteId);
        if (site == null) {
            source.func_197021_a(new StringTextComponent(
                "Unknown persistent boss site: " + siteId + "."));
            return 0;
        }
        return commandSiteSpawnAtResolved(source, site, requestedVariant,
            overworld(source), site.getAnchor());
    }

    @SuppressWarnings("null")
    public static int commandSiteSpawnAt(CommandSource source, String siteId,
            @Nullable String requestedVariant, ServerWorld world,
            BlockPos requestedOrigin) {
        if (!requireAdmin(source)) {
            return 0;
        }
        PersistentBossSiteDefinition site = PersistentBossSiteRegistry.find(siteId);
        if (site == null) {
            source.func_197021_a(new StringTextComponent(
                "Unknown persistent boss site: " + siteId + "."));
            return 0;
        }
        return commandSiteSpawnAtResolved(source, site, requestedVariant,
            world, requestedOrigin);
    }

    /**
     * Forces a new encounter and replaces the old one only after the new actor is in the world.
     * Order: validate world, wave lock and variant, then a loaded origin and an enabled site;
     * prepare; admit; make every other encounter of the site terminal in the ledger; remove their
     * actors; finish the old state; activate the new encounter. A failure before activation
     * discards the new actor and leaves the old encounter in place.
     */
    @SuppressWarnings("null")
    private static int commandSiteSpawnAtResolved(CommandSource source,
            PersistentBossSiteDefinition site, @Nullable String requestedVariant,
            ServerWorld world, BlockPos requestedOrigin) {
        if (world == null || requestedOrigin == null
                || world.func_73046_m() != source.func_197028_i()) {
            source.func_197021_a(new StringTextComponent(
                "Persistent boss spawn requires a valid server-world origin."));
            return 0;
        }
        if (isEnhancedClanWaveSpawnLocked(world, site)) {
            source.func_197021_a(new StringTextComponent(
                "The Enhanced Clan Gauntlet is active; a forced boss cannot "
                + "replace its wave-owned encounter."));
            return 0;
        }
        String templateId = requestedVariant == null || requestedVariant.trim().isEmpty()
            ? null : site.resolveTemplateId(requestedVariant);
        if (requestedVariant != null && !requestedVariant.trim().isEmpty() && templateId == null) {
            source.func_197021_a(new StringTextComponent(
                "Unknown " + site.getSiteId() + " boss variant: " + requestedVariant + "."));
            return 0;
        }
        BlockPos origin = requestedOrigin.func_185334_h();
        if (!world.func_175667_e(origin)) {
            source.func_197021_a(new StringTextComponent(
                "The requested " + site.getSiteId() + " boss origin chunk is not loaded."));
            return 0;
        }
        EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(world);
        EnhancedClanBossSavedData.SiteState state =
            data.getOrCreateSite(site.getSiteId());
        if (state.isDisabled()) {
            source.func_197021_a(new StringTextComponent(
                site.getSiteId() + " boss site is disabled: "
                + state.getDisabledReason()));
            return 0;
        }
        // The lock uses every eligible player within the arena radius of the requested origin
        // rather than the site anchor.
        PreparedEncounter prepared = prepareNewEncounter(
            world, state, site,
            collectEligiblePlayers(
                world, site, null, site.getArenaRadius(), origin),
            templateId, origin);
        if (prepared == null) {
            source.func_197021_a(new StringTextComponent(
                "The " + site.getSiteId()
                + " boss could not be safely placed at or near "
                + origin.func_177958_n()
                + " " + origin.func_177956_o() + " "
                + origin.func_177952_p() + " in "
                + dimensionId(world)
                + "; the existing encounter was left untouched."));
            return 0;
        }
        if (!admitPreparedEncounter(world, site, prepared)) {
            prepared.discard();
            source.func_197021_a(new StringTextComponent(
                "The " + site.getSiteId() + " boss could not be admitted at "
                + origin.func_177958_n()
                + " " + origin.func_177956_o() + " "
                + origin.func_177952_p() + " in "
                + dimensionId(world)
                + "; the existing encounter was left untouched."));
            return 0;
        }
        // The new encounter id is excluded, so the ledger cancellation and the actor removal below
        // leave the freshly admitted boss alone.
        if (!durablyCancelLoadedEncounters(
                source, source.func_197028_i(), state, site,
                prepared.encounterId)) {
            prepared.discard();
            return 0;
        }
        removeLoadedBosses(
            source.func_197028_i(), site, prepared.encounterId);
        // The old encounter is finished with 0 before activatePreparedEncounter writes the new one
        // into the same state.
        if (state.hasActiveEncounter()) {
            closeBossBar(state.getActiveEncounterId());
            state.finishEncounter(0L);
        }
        ShinobiNpcEntity.CustomEntity boss = activatePreparedEncounter(
            world, state, site, prepared, true);
        if (boss == null) {
            source.func_197021_a(new StringTextComponent(
                "The " + site.getSiteId() + " boss could not be placed at "
                + origin.func_177958_n() + " "
                + origin.func_177956_o() + " "
                + origin.func_177952_p() + " in "
                + dimensionId(world) + "."));
            return 0;
        }
        source.func_197030_a(new StringTextComponent(
            "Spawned " + boss.getNpcDisplayName() + " in "
            + dimensionId(world) + " at "
            + origin.func_177958_n() + " " + origin.func_177956_o() + " "
            + origin.func_177952_p() + "."), true);
        return 1;
    }

	public static int commandClear(CommandSource source) {
		return commandSiteClear(source, "enhanced_clan");
	}

	/**
	 * Admin clear of a site. For enhanced_clan the wave is reset first, and the clear aborts while
	 * the wave still owns a reward transaction. Every active or loaded encounter is cancelled in
	 * the ledger before any actor is removed; enhanced_clan then finishes at the current tick and
	 * restores the wave starter, other sites finish at the current tick plus their respawn span.
	 */
	public static int commandSiteClear(CommandSource source, String siteId) {
		if (!requireAdmin(source)) return 0;
		PersistentBossSiteDefinition site = PersistentBossSiteRegistry.find(siteId);
		if (site == null) {
			source.func_197021_a(new StringTextComponent("Unknown persistent boss site: "
					+ siteId + "."));
			return 0;
		}
		ServerWorld world = overworld(source);
		boolean enhancedClanSite = "enhanced_clan".equals(site.getSiteId());
		if (enhancedClanSite && !EnhancedClanWaveEncounterSystem.resetForAdministration(world)) {
			source.func_197021_a(new StringTextComponent(
					"The Enhanced Clan Gauntlet still owns an active reward transaction; "
							+ "clear was aborted safely."));
			return 0;
		}
		EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(world);
		EnhancedClanBossSavedData.SiteState state = data.getOrCreateSite(site.getSiteId());
		if (!durablyCancelLoadedEncounters(source, source.func_197028_i(), state, site)) return 0;
		UUID encounterId = state.getActiveEncounterId();
		int removed = removeLoadedBosses(source.func_197028_i(), site);
		if (encounterId != null) closeBossBar(encounterId);
		state.finishEncounter(enhancedClanSite ? world.func_82737_E()
				: safeAdd(world.func_82737_E(), site.getRespawnTicks()));
		if (enhancedClanSite) EnhancedClanWaveEncounterSystem.restoreStarterAfterAdministration(world);
		source.func_197030_a(new StringTextComponent("Cleared the " + site.getSiteId()
				+ " boss encounter" + (removed > 0 ? " and removed "
						+ removed + " actor(s)." : ".")
				+ (enhancedClanSite ? " The trial keeper is ready."
						: " The five-minute respawn timer has started.")), true);
		return 1;
	}

	/**
	 * Pain spawns go straight to PainWorldBoss; every other site prepares and commits in one step,
	 * returning null if either step fails.
	 */
	@Nullable
	private static ShinobiNpcEntity.CustomEntity spawnNewEncounter(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site,
			List<ServerPlayerEntity> lockedPlayers, @Nullable String forcedTemplateId, boolean forced,
			BlockPos requestedOrigin) {
		if ("seven_paths_pain".equals(site.getSiteId())) {
			return PainWorldBoss.spawnNow(world, state);
		}
		PreparedEncounter prepared = prepareNewEncounter(
				world, state, site, lockedPlayers, forcedTemplateId, requestedOrigin);
		return prepared == null ? null
				: commitPreparedEncounter(world, state, site, prepared, forced);
	}

	/**
	 * Builds a boss actor and its locked numbers without touching the world's entity list or saved
	 * state. Players are narrowed to those in this world within the arena radius of the origin; a
	 * forced template must belong to the roster, otherwise a roll avoids the last variant when the
	 * site prevents immediate repeats. The result carries a fresh encounter id, full health and
	 * phase 1, or is null when the origin is unloaded or placement fails.
	 */
	@Nullable
	private static PreparedEncounter prepareNewEncounter(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site,
			List<ServerPlayerEntity> lockedPlayers, @Nullable String forcedTemplateId,
			BlockPos requestedOrigin) {
		if (world == null || state == null || site == null
				|| "seven_paths_pain".equals(site.getSiteId())
				|| requestedOrigin == null || !world.func_175667_e(requestedOrigin)) return null;
		BlockPos origin = requestedOrigin.func_185334_h();
		List<String> roster = site.getTemplateIds();
		List<ServerPlayerEntity> eligible = sanitizeLockedPlayers(world, site, lockedPlayers, origin);
		int playerCount = Math.max(1, eligible.size());
		int level = eligible.isEmpty() ? MIN_LOCKED_LEVEL : lockedAverageLevel(eligible);
		int variantIndex;
		if (forcedTemplateId != null) {
			variantIndex = site.indexOfTemplate(forcedTemplateId);
			if (variantIndex < 0) return null;
		} else {
			// For example a roster of 4 with last variant 2 rolls nextInt(3), and
			// chooseRosterVariant maps 0, 1, 2 to 0, 1, 3; without a valid last variant it rolls
			// nextInt(4).
			int rollRange = site.preventsImmediateRepeat()
					&& state.getLastVariantIndex() >= 0 && state.getLastVariantIndex() < roster.size()
					? roster.size() - 1 : roster.size();
			variantIndex = chooseRosterVariant(roster.size(),
					site.preventsImmediateRepeat() ? state.getLastVariantIndex() : -1,
					world.field_73012_v.nextInt(Math.max(1, rollRange)));
		}
		String templateId = roster.get(variantIndex);
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
		// The multiplier and the locked health units come from the same template health, level and
		// count, so max stored health times the multiplier equals the locked effective health.
		double incomingMultiplier = incomingDamageMultiplier(
				template.getHealthBase(), level, playerCount);
		long lockedEffectiveHealthUnits = healthToDamageUnits(
				desiredEffectiveHealth(template.getHealthBase(), level, playerCount));
		UUID encounterId = UUID.randomUUID();
		ShinobiNpcEntity.CustomEntity boss = prepareBoss(world, site, templateId, variantIndex,
				encounterId, level, playerCount, incomingMultiplier, CURRENT_ENCOUNTER_RULES_VERSION, lockedEffectiveHealthUnits,
				1.0D, 1, world.func_82737_E(), origin);
		if (boss == null) return null;
		return new PreparedEncounter(boss, encounterId, templateId, variantIndex, level,
				playerCount, incomingMultiplier, lockedEffectiveHealthUnits, origin);
	}

	/**
	 * Admits and then activates; an unusable or rejected preparation is discarded so its actor
	 * does not linger in the world.
	 */
	@Nullable
	private static ShinobiNpcEntity.CustomEntity commitPreparedEncounter(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site,
			PreparedEncounter prepared, boolean forced) {
		if (world == null || state == null || site == null || prepared == null
				|| !prepared.isUsableFor(world, site)) {
			if (prepared != null) prepared.discard();
			return null;
		}
		if (!admitPreparedEncounter(world, site, prepared)) {
			prepared.discard();
			return null;
		}
		return activatePreparedEncounter(world, state, site, prepared, forced);
	}

	/**
	 * Adds the actor to the world at most once; a consumed or already admitted preparation, or a
	 * failed add, returns false.
	 */
	private static boolean admitPreparedEncounter(ServerWorld world,
			PersistentBossSiteDefinition site, PreparedEncounter prepared) {
		if (prepared == null || !prepared.isUsableFor(world, site)
				|| prepared.isAdmitted()) return false;
		if (!admitPreparedBoss(world, prepared.boss)) return false;
		prepared.markAdmitted();
		return true;
	}

	/**
	 * Records the admitted actor as the site's active encounter and starts it: saved state,
	 * ownership check, contribution mirror, immediate target choice, boss bar, particles and
	 * sound. markCommitted runs first, so a later discard no longer removes the actor; an
	 * ownership mismatch therefore throws rather than returning null.
	 */
	@Nullable
	private static ShinobiNpcEntity.CustomEntity activatePreparedEncounter(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site,
			PreparedEncounter prepared, boolean forced) {
		if (world == null || state == null || site == null || prepared == null
				|| !prepared.isUsableFor(world, site) || !prepared.isAdmitted()) {
			if (prepared != null) prepared.discard();
			return null;
		}

		ShinobiNpcEntity.CustomEntity boss = prepared.boss;
		prepared.markCommitted();
		state.beginEncounter(prepared.encounterId, boss.func_110124_au(), prepared.templateId,
				prepared.variantIndex, prepared.level, prepared.playerCount,
				prepared.incomingMultiplier, world.func_82737_E(), CURRENT_ENCOUNTER_RULES_VERSION,
				prepared.lockedEffectiveHealthUnits, dimensionId(world), prepared.origin);
		if (!reconcileSinglePlayerOwner(state, boss)) {
			throw new IllegalStateException(
					"Prepared single-player boss ownership did not match its actor.");
		}
		writeContributionMirror(boss, state);
		assignTarget(world, site, state, boss, true);
		// The bar starts at stage 1, the phase every new encounter begins in.
		updateBossBar(world, site, prepared.encounterId, boss, 1);
		world.func_195598_a(ParticleTypes.field_197601_L,
				boss.func_226277_ct_(), boss.func_226278_cu_() + 1.0D, boss.func_226281_cx_(),
				32, 0.8D, 0.65D, 0.8D, 0.05D);
		world.func_184133_a(null, boss.func_233580_cy_(), SoundEvents.field_187855_gD,
				SoundCategory.HOSTILE, forced ? 0.8F : 0.65F, 1.2F);
		return boss;
	}

	/**
	 * Recreates the boss of a saved encounter whose actor went missing, using every locked value,
	 * the saved health fraction and phase, and the saved origin. A single-player owner and markers
	 * are reapplied to the new actor, the new entity id is bound to the state, and the mirror and
	 * target are refreshed.
	 */
	@Nullable
	private static ShinobiNpcEntity.CustomEntity restoreActiveBoss(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site) {
		if (!state.hasActiveEncounter() || !isActiveEncounterWorld(state, world)) return null;
		ShinobiNpcEntity.CustomEntity boss = createBoss(world, site,
				state.getActiveTemplateId(), state.getActiveVariantIndex(),
				state.getActiveEncounterId(), state.getLockedLevel(), state.getLockedPlayerCount(),
				state.getEffectiveHealthMultiplier(), state.getEncounterRulesVersion(),
				state.getLockedEffectiveHealthUnits(), state.getHealthFraction(), state.getPhase(),
				state.getActiveSinceTick(), activeOrigin(state, site));
		if (boss != null) {
			UUID singlePlayerOwner = state.getSinglePlayerOwnerId();
			if (singlePlayerOwner != null) {
				boss.setOwnerUUID(singlePlayerOwner);
				SinglePlayerEncounterMarkers.markPersistentBoss(boss, site.getSiteId(),
						state.getActiveEncounterId());
				boss.func_110163_bv();
			}
			state.bindRecoveredEntity(boss.func_110124_au());
			writeContributionMirror(boss, state);
			assignTarget(world, site, state, boss, true);
		}
		return boss;
	}

	/**
	 * Prepares and admits in one step; an actor that could not be admitted is removed and null
	 * returned.
	 */
	@Nullable
	private static ShinobiNpcEntity.CustomEntity createBoss(ServerWorld world,
			PersistentBossSiteDefinition site, String templateId, int variantIndex,
			UUID encounterId, int level, int playerCount, double incomingMultiplier,
			int encounterRulesVersion, long lockedEffectiveHealthUnits, double retainedHealthFraction,
			int retainedPhase, long activeSince, BlockPos requestedOrigin) {
		ShinobiNpcEntity.CustomEntity boss = prepareBoss(world, site, templateId, variantIndex,
				encounterId, level, playerCount, incomingMultiplier, encounterRulesVersion,
				lockedEffectiveHealthUnits, retainedHealthFraction, retainedPhase, activeSince,
				requestedOrigin);
		if (boss != null && admitPreparedBoss(world, boss)) return boss;
		if (boss != null) boss.func_70106_y();
		return null;
	}

	/**
	 * Builds and places an actor without adding it to the world. Max health becomes the capped
	 * stored health, attack damage 10 except at the EMS site, follow range 64, and the team id a
	 * per-encounter string; all encounter tags are written before placement so the actor is
	 * complete when it joins. Health then starts at the retained fraction, at least 1, with the
	 * visuals of the retained phase.
	 */
	@Nullable
	private static ShinobiNpcEntity.CustomEntity prepareBoss(ServerWorld world,
			PersistentBossSiteDefinition site, String templateId, int variantIndex,
			UUID encounterId, int level, int playerCount, double incomingMultiplier,
			int encounterRulesVersion, long lockedEffectiveHealthUnits, double retainedHealthFraction,
			int retainedPhase, long activeSince, BlockPos requestedOrigin) {
		if (world == null || site == null || encounterId == null || requestedOrigin == null
				|| !world.func_175667_e(requestedOrigin) || !site.ownsTemplate(templateId)) return null;
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
		ShinobiNpcEntity.CustomEntity boss = ShinobiNpcEntity.createForTemplate(world, templateId);
		int lockedLevel = clamp(level, MIN_LOCKED_LEVEL, 100);
		int lockedPlayers = Math.max(1, playerCount);
		boss.configure(template, lockedLevel, null,
				"enhanced_clan".equals(site.getSiteId())
						? "enhanced_clan_boss" : "persistent_world_boss");
		// For example a desired 2775 stores 1024 max health, and a retained fraction of 0.5 then
		// starts the actor at 512.
		double storedHealth = storedBossHealth(template.getHealthBase(), lockedLevel, lockedPlayers);
		boss.func_110148_a(Attributes.field_233818_a_).func_111128_a(storedHealth);
		boss.func_110148_a(Attributes.field_233823_f_).func_111128_a(persistentBossAttackDamage(
				site.getSiteId(), boss.func_110148_a(Attributes.field_233823_f_).func_111125_b()));
		boss.func_110148_a(Attributes.field_233819_b_).func_111128_a(BOSS_FOLLOW_RANGE);
		boss.func_110163_bv();
		boss.setEncounterTeamId("persistent_boss:" + site.getSiteId() + ":" + encounterId);
		writeEncounterTags(boss, site, encounterId, variantIndex, lockedLevel, lockedPlayers,
				incomingMultiplier, encounterRulesVersion, lockedEffectiveHealthUnits,
				retainedPhase, activeSince, dimensionId(world), requestedOrigin);
		if (!placeAtOrigin(world, requestedOrigin, boss)) {
			boss.func_70106_y();
			return null;
		}
		float retainedHealth = (float) Math.max(1.0D, storedHealth * clampFraction(retainedHealthFraction));
		boss.func_70606_j(Math.min(boss.func_110138_aP(), retainedHealth));
		int phaseNumber = clamp(retainedPhase, 1, template.getCombatPhases().size());
		NpcCombatPhase phase = template.getCombatPhase(phaseNumber);
		boss.applyCombatPhaseVisual(phase);
		return boss;
	}

	/**
	 * The EMS site keeps the template's configured attack value; every other site uses the flat
	 * 10.
	 */
	static double persistentBossAttackDamage(String siteId, double configuredAttackDamage) {
		return "ems_uchiha".equals(siteId) ? configuredAttackDamage : BOSS_ATTACK_DAMAGE;
	}

	/**
	 * Adds the actor while its UUID sits in AUTHORIZED_ENTITY_ADDS, so onEntityJoinWorld lets it
	 * through, and the finally block removes the UUID in every case. An exception during the add
	 * removes the actor; on success the actor is also registered in the index directly.
	 */
	private static boolean admitPreparedBoss(ServerWorld world, ShinobiNpcEntity.CustomEntity boss) {
		if (world == null || boss == null || boss.field_70170_p != world) return false;
		AUTHORIZED_ENTITY_ADDS.add(boss.func_110124_au());
		boolean added;
		try {
			added = world.func_217376_c(boss);
		} catch (RuntimeException exception) {
			IceeramenMod.LOGGER.error("Persistent boss entity admission failed for {} in {}.",
					boss.getTemplateId(), dimensionId(world), exception);
			boss.func_70106_y();
			added = false;
		} finally {
			AUTHORIZED_ENTITY_ADDS.remove(boss.func_110124_au());
		}
		if (added) registerLoadedBoss(world, boss);
		return added;
	}

	/**
	 * One-use holder for a prepared encounter that is not yet active. It moves from prepared to
	 * admitted to consumed; markAdmitted and markCommitted throw when called out of order, and
	 * discard removes the actor unless activation already consumed it.
	 */
	private static final class PreparedEncounter {

		private final ShinobiNpcEntity.CustomEntity boss;

		private final UUID encounterId;

		private final String templateId;

		private final int variantIndex;

		private final int level;

		private final int playerCount;

		private final double incomingMultiplier;

		private final long lockedEffectiveHealthUnits;

		private final BlockPos origin;

		private boolean admitted;

		private boolean consumed;

		private PreparedEncounter(ShinobiNpcEntity.CustomEntity boss, UUID encounterId,
				String templateId, int variantIndex, int level, int playerCount,
				double incomingMultiplier, long lockedEffectiveHealthUnits,
				BlockPos origin) {
			this.boss = boss;
			this.encounterId = encounterId;
			this.templateId = templateId;
			this.variantIndex = variantIndex;
			this.level = level;
			this.playerCount = playerCount;
			this.incomingMultiplier = incomingMultiplier;
			this.lockedEffectiveHealthUnits = lockedEffectiveHealthUnits;
			// The origin is stored normalized; a null origin makes isUsableFor false.
			this.origin = origin == null ? null : origin.func_185334_h();
		}

		/**
		 * Usable only while not consumed, with the origin chunk still loaded and the template
		 * still owned by the site; admit and activate both recheck it.
		 */
		private boolean isUsableFor(ServerWorld world, PersistentBossSiteDefinition site) {
			return !this.consumed && this.boss != null && this.encounterId != null
					&& this.origin != null && world != null && world.func_175667_e(this.origin)
					&& site != null && site.ownsTemplate(this.templateId);
		}

		private void markCommitted() {
			if (!this.admitted) {
				throw new IllegalStateException("A prepared boss must be admitted before activation.");
			}
			this.consumed = true;
		}

		private boolean isAdmitted() {
			return this.admitted;
		}

		private void markAdmitted() {
			if (this.consumed || this.admitted) {
				throw new IllegalStateException("A prepared boss can only be admitted once.");
			}
			this.admitted = true;
		}

		/**
		 * The first call removes an unconsumed actor and marks the holder consumed; repeated calls
		 * do nothing more.
		 */
		private void discard() {
			if (!this.consumed && this.boss != null) this.boss.func_70106_y();
			this.consumed = true;
		}
	}

	/**
	 * Per-pass update of a live active boss. Order matters: restore state from the actor's mirror,
	 * rewrite tags from state, stop on a frozen snapshot, align health with contribution, leash
	 * back to the origin, derive and apply the phase, save runtime, then retarget and refresh
	 * bars. A failure in the mirror or health step freezes the actor and hides its bars.
	 */
	private static void tickActiveBoss(ServerWorld world, EnhancedClanBossSavedData.SiteState state,
			PersistentBossSiteDefinition site, ShinobiNpcEntity.CustomEntity boss, long now) {
		if (!isEncounterActor(boss) || !boss.func_70089_S()) return;
		if (!restoreActorContributionMirror(boss, state)) {
			freezeBossForDeferredCleanup(boss);
			closeBossBar(encounterId(boss));
			return;
		}
		ensureEncounterTags(boss, state, site);
		if (state.getFrozenLethalSnapshot() != null) {
			suspendForFrozenSettlement(boss, state.getActiveEncounterId());
			return;
		}
		if (!reconcileContributionHealth(boss, state)) {
			freezeBossForDeferredCleanup(boss);
			closeBossBar(encounterId(boss));
			return;
		}
		BlockPos origin = activeOrigin(state, site);
		// Leaving the arena radius around the origin teleports the boss back with its health kept.
		if (surfaceDistanceToOrigin(boss, origin) > site.getArenaRadius()) {
			returnToOrigin(world, origin, boss);
		}
		// Phase follows health through the template's phase table; the EMS boss holds its phase
		// while the gate runs and can rise by one phase per change.
		double fraction = healthFraction(boss);
		int phase = phaseForTemplate(boss.getTemplate(), fraction);
		boolean emsBoss = "ems_uchiha_world_boss".equals(boss.getTemplateId());
		if (emsBoss) {
			// The EMS boss holds its phase while the gate runs and advances at most one phase at a time.
			phase = isEmsPhaseGateActive(boss) ? boss.getCombatPhaseNumber()
					: sequentialPhaseAdvance(boss.getCombatPhaseNumber(), phase, 6);
		}
		// The stored phase key, not the actor's phase number, decides whether a transition runs;
		// for the EMS boss each transition restarts the 20-tick gate.
		if (phase != boss.getPersistentData().func_74762_e("iceeramen_enhanced_clan_boss_phase")) {
			transitionPhase(world, boss, phase);
			if (emsBoss) startEmsPhaseGate(boss, now);
		}
		state.updateRuntime(fraction, phase);
		assignTarget(world, site, state, boss, false);
		updateBossBar(world, site, state.getActiveEncounterId(), boss, phase);
		updateContributionBars(world, site, state.getActiveEncounterId(), boss, state);
	}

	/**
	 * Never lowers the phase and raises it by at most one: current 2 with health implying 5 of 6
	 * gives 3, while implying 1 gives 2. Inputs are clamped to 1 through the phase count, which is
	 * at least 1.
	 */
	static int sequentialPhaseAdvance(int currentPhase, int healthImpliedPhase, int phaseCount) {
		int boundedCount = Math.max(1, phaseCount);
		int current = clamp(currentPhase, 1, boundedCount);
		int implied = clamp(healthImpliedPhase, 1, boundedCount);
		return Math.max(current, Math.min(implied, current + 1));
	}

	/**
	 * For example at tick 100 a gate until 120 is active and a gate until 100 is not; a negative
	 * tick never counts as active.
	 */
	static boolean phaseTransitionGateActive(long now, long gateUntil) {
		return now >= 0L && gateUntil > now;
	}

	/**
	 * The gate lasts 20 ticks; during it attacks on the EMS boss are cancelled, its phase is held
	 * and target switching is blocked.
	 */
	private static void startEmsPhaseGate(ShinobiNpcEntity.CustomEntity boss, long now) {
		if (boss == null || !"ems_uchiha_world_boss".equals(boss.getTemplateId())) return;
		boss.getPersistentData().func_74772_a("iceeramen_ems_phase_gate_until",
				safeAdd(now, 20L));
	}

	/**
	 * Removes an expired gate tag as a side effect; a missing tag reads 0 and counts as no gate.
	 */
	public static boolean isEmsPhaseGateActive(@Nullable ShinobiNpcEntity.CustomEntity boss) {
		if (boss == null || boss.field_70170_p == null
				|| !"ems_uchiha_world_boss".equals(boss.getTemplateId())) return false;
		long until = boss.getPersistentData().func_74763_f("iceeramen_ems_phase_gate_until");
		boolean active = phaseTransitionGateActive(boss.field_70170_p.func_82737_E(), until);
		if (!active && until != 0L) boss.getPersistentData().func_82580_o("iceeramen_ems_phase_gate_until");
		return active;
	}
    /**
     * Keeps actor health and tracked contribution consistent for current-rules encounters. If the
     * actor lost more than was recorded, the gap is added as damage with no contributor; if more
     * was recorded, health is lowered to match, never raised and never below 1. For example locked
     * 1,000,000,000 units at 60% health implies 400,000,000 lost: with 350,000,000 recorded,
     * 50,000,000 are added; with 500,000,000 recorded, health drops to half of max.
     */
    private static boolean reconcileContributionHealth(ShinobiNpcEntity.CustomEntity npc,
            EnhancedClanBossSavedData.SiteState state) {
        if (npc == null || state == null) {
            return true;
        }
        if (state.isLegacyRulesEncounter() || state.getFrozenLethalSnapshot() != null) {
            return true;
        }
        try {
            long effective = state.getLockedEffectiveHealthUnits();
            long contributed = state.getTotalDamageUnits();
            long actorLoss = Math.min(
                    effective,
                    Math.max(0L, Math.round(effective * (1.0D - healthFraction(npc)))));
            if (actorLoss > contributed) {
                state.recordContributionDamage(null, actorLoss - contributed);
                contributed = actorLoss;
                writeContributionMirror(npc, state);
            } else if (contributed > actorLoss && effective > 0L) {
                double fraction = 1.0D - contributed / (double) effective;
                float mirroredHealth = (float) Math.max(
                        1.0D,
                        npc.func_110138_aP() * clampFraction(fraction));
                if (mirroredHealth < npc.func_110143_aJ()) {
                    npc.func_70606_j(mirroredHealth);
                }
            }
            return true;
        } catch (RuntimeException error) {
            state.disableForValidation(
                    "Boss health/contribution reconciliation failed: " + safeFailureMessage(error));
            return false;
        }
    }

    /**
     * Applies a phase change: interrupts held jutsu and tactical movement, stores the clamped
     * phase, swaps visuals, enforces at least 20 ticks of cast cooldown, stops navigation and
     * motion, restores the previous target when it is alive, and plays particles and a sound whose
     * pitch drops from phase 3.
     */
    private static void transitionPhase(
            ServerWorld world, ShinobiNpcEntity.CustomEntity npc, int phase) {
        ShinobiNpcTemplate template = npc.getTemplate();
        int clampedPhase = clamp(phase, 1, template.getCombatPhases().size());
        LivingEntity previousTarget = npc.func_70638_az();
        interruptHeldActions(npc);
        EmsUchihaTacticalMovementController.reset(npc);
        npc.getPersistentData()
                .func_74768_a("iceeramen_enhanced_clan_boss_phase", clampedPhase);
        npc.applyCombatPhaseVisual(template.getCombatPhase(clampedPhase));
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), PHASE_TRANSITION_RECOVERY_TICKS));
        npc.func_70661_as().func_75499_g();
        npc.func_213317_d(Vector3d.field_186680_a);
        if (previousTarget != null && previousTarget.func_70089_S()) {
            // Phase change cancels actions but keeps a living target.
            npc.func_70624_b(previousTarget);
        }
        world.func_195598_a(
                ParticleTypes.field_197601_L,
                npc.func_226277_ct_(),
                npc.func_226278_cu_() + 1.0D,
                npc.func_226281_cx_(),
                28,
                0.70D,
                0.55D,
                0.70D,
                0.045D);
        world.func_184133_a(
                null,
                npc.func_233580_cy_(),
                SoundEvents.field_187534_aX,
                SoundCategory.HOSTILE,
                0.7F,
                phase >= 3 ? 0.72F : 0.9F);
    }

    /**
     * Public hook for scripted phase changes; ordinary phase transitions interrupt held actions internally.
     */
    public static void interruptHeldActionsForScriptedPhase(
            ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K) {
            return;
        }
        interruptHeldActions(npc);
    }

    /**
     * Full interruption of held actions. Besides clearing per-boss jutsu state it removes the
     * boss's loaded lightning entities, ends Tenseigan mode and Amaterasu, and removes its
     * charging fireballs, charging water dragons and unfinished Rasengans.
     */
    private static void interruptHeldActions(ShinobiNpcEntity.CustomEntity npc) {
        NpcTacticalSpacingController.cancelAerialMovement(npc);
        ShinobiNpcCombatBrain.cancelDustChannel(npc);
        NpcModernJutsuAdapters.cleanupScorchCommitment(npc);
        NpcModernJutsuAdapters.cleanupDemonicIceMirrors(npc);
        NpcModernJutsuAdapters.cleanupControlCommitments(npc);
        if (TenseiganChakraModeSystem.isActive(npc)) {
            TenseiganChakraModeSystem.deactivateForNpc(npc);
        }
        cleanupLoadedLightningControllers(npc);
        ItachiAmaterasuSystem.cancelNpc(npc);
        for (GreatFireballProjectiles.GreatFireballProjectile projectile :
                activeGreatFireballCharges(npc)) {
            projectile.func_70106_y();
        }
        for (WaterDragonProjectiles.WaterDragonProjectile projectile :
                activeWaterDragonCharges(npc)) {
            projectile.func_70106_y();
        }
        for (UzumakiJutsuEntities.RasenganEntity projectile : activeNpcRasengans(npc)) {
            projectile.forceRemoveNoCooldown();
        }
    }

    /**
     * Removes loaded lightning jutsu entities owned by the boss and clears the cast helpers'
     * active state for it.
     */
    private static void cleanupLoadedLightningControllers(
            ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || !(npc.field_70170_p instanceof ServerWorld)) {
            return;
        }
        // Candidates are copied into an array before anything is removed, so removal does not run
        // inside the world's entity stream. Shock and spear-contact entities use their own cleanup
        // removal, and Kirin is cancelled rather than removed.
        Entity[] lightningEntities = ((ServerWorld) npc.field_70170_p).getEntities()
                .filter(entity ->
                        entity instanceof LightningJutsuEntities.ChidoriEntity
                        || entity instanceof LightningJutsuEntities.ChidoriCurrentEntity
                        || entity instanceof LightningJutsuEntities.ChidoriCurrentShockEntity
                        || entity instanceof LightningJutsuEntities.ChidoriSpearEntity
                        || entity instanceof LightningJutsuEntities.ChidoriSpearContactEntity
                        || entity instanceof KirinProjectiles.KirinDragonProjectile)
                .toArray(Entity[]::new);
        for (Entity entity : lightningEntities) {
            if (entity instanceof LightningJutsuEntities.ChidoriEntity
                    && ((LightningJutsuEntities.ChidoriEntity) entity).isOwnedBy(npc)) {
                entity.func_70106_y();
            } else if (entity instanceof LightningJutsuEntities.ChidoriCurrentEntity
                    && ((LightningJutsuEntities.ChidoriCurrentEntity) entity).isOwnedBy(npc)) {
                entity.func_70106_y();
            } else if (entity instanceof LightningJutsuEntities.ChidoriCurrentShockEntity
                    && ((LightningJutsuEntities.ChidoriCurrentShockEntity) entity)
                            .isOwnedBy(npc)) {
                ((LightningJutsuEntities.ChidoriCurrentShockEntity) entity)
                        .forceRemoveWithCleanup();
            } else if (entity instanceof LightningJutsuEntities.ChidoriSpearEntity
                    && ((LightningJutsuEntities.ChidoriSpearEntity) entity).isOwnedBy(npc)) {
                entity.func_70106_y();
            } else if (entity instanceof LightningJutsuEntities.ChidoriSpearContactEntity
                    && ((LightningJutsuEntities.ChidoriSpearContactEntity) entity).isOwnedBy(npc)) {
                ((LightningJutsuEntities.ChidoriSpearContactEntity) entity)
                        .forceRemoveWithCleanup();
            } else if (entity instanceof KirinProjectiles.KirinDragonProjectile
                    && ((KirinProjectiles.KirinDragonProjectile) entity).isOwnedBy(npc)) {
                ((KirinProjectiles.KirinDragonProjectile) entity).cancel(npc);
            }
        }
        // The cast helpers' active state is cleared even when no entity was found, so a leftover
        // flag cannot keep hasHeldCombatAction true.
        ChidoriJutsuCastHelper.clearNpcActiveState(npc);
        ChidoriCurrentJutsuCastHelper.clearNpcActiveState(npc);
        ChidoriSpearJutsuCastHelper.clearNpcActiveState(npc);
        KirinCastHelper.clearNpcActiveState(npc);
    }

    /**
     * Chooses the boss's player target among eligible players within the arena radius. Each pass
     * purges old pressure records, refreshes every player's record with a route check and recent
     * threat, and builds planner candidates; the EMS boss uses durable contribution as cumulative
     * pressure, others the in-memory damage record. Switching is skipped while a commitment blocks
     * it, unless immediateRefresh is set, which also makes the planner ignore the current and
     * previous target.
     */
    private static void assignTarget(
            ServerWorld world,
            PersistentBossSiteDefinition definition,
            EnhancedClanBossSavedData.SiteState state,
            ShinobiNpcEntity.CustomEntity npc,
            boolean immediateRefresh) {
        List<ServerPlayerEntity> eligible = collectEligiblePlayers(
                world, definition, npc, definition.getArenaRadius());
        CompoundNBT bossData = npc.getPersistentData();
        long gameTime = world.func_82737_E();
        purgePressureRecords(bossData, gameTime);
        // With no eligible player the target, path and stored target id are all cleared.
        if (eligible.isEmpty()) {
            npc.func_70624_b(null);
            npc.func_70661_as().func_75499_g();
            bossData.func_82580_o("iceeramen_enhanced_clan_boss_target");
            return;
        }
        Map<UUID, ServerPlayerEntity> targets = new HashMap<>();
        for (ServerPlayerEntity player : eligible) {
            targets.put(player.func_110124_au(), player);
        }
        LivingEntity existing = npc.func_70638_az();
        // The current target counts only if it is a player still among the eligible players;
        // anyone else is treated as no current target.
        final UUID currentTarget = existing instanceof ServerPlayerEntity
                && targets.containsKey(existing.func_110124_au())
                ? existing.func_110124_au() : null;
        // Only the EMS boss reads the durable contribution aggregate; other bosses use the
        // in-memory CumulativeDamage pressure.
        final boolean durableContributionTargeting =
                "ems_uchiha_world_boss".equals(npc.getTemplateId());
        final EnhancedClanBossSavedData.ContributionSnapshot contribution =
                durableContributionTargeting
                        ? activeContributionSnapshotForTargeting(
                                state,
                                definition.getSiteId(),
                                npc.getTemplateId(),
                                encounterId(npc))
                        : null;
        final boolean useDurableContributionPressure = contribution != null;
        CompoundNBT pressure = bossData
                .func_74775_l("iceeramen_enhanced_clan_boss_pressure");
        List<EnhancedClanBossTargetPlanner.Candidate> candidates = new ArrayList<>();
        final double pressureVisibilityRange = visiblePressureRange(npc);
        boolean currentTargetReachable = false;
        for (ServerPlayerEntity player : eligible) {
            String key = player.func_110124_au().toString();
            CompoundNBT playerPressure = pressure.func_74775_l(key);
            // LastSeenTick is refreshed for every eligible player, so purgePressureRecords keeps
            // the records of players still in the arena.
            playerPressure.func_74772_a("LastSeenTick", gameTime);
            boolean hasDirectLineOfSight = npc.func_70635_at()
                    .func_75522_a(player);
            boolean hasPressureRoute = hasPressureRoute(
                    npc,
                    player,
                    playerPressure,
                    hasDirectLineOfSight,
                    pressureVisibilityRange,
                    gameTime,
            player.func_110124_au().equals(currentTarget));
            if (player.func_110124_au().equals(currentTarget)) {
                currentTargetReachable = hasPressureRoute;
            }
            double recentPressure = calculateRecentThreat(playerPressure, gameTime);
            candidates.add(
                    new EnhancedClanBossTargetPlanner.Candidate(
                            player.func_110124_au(),
                            horizontalSurfaceDistance(npc, player),
                            useDurableContributionPressure
                                    ? targetContributionPressure(contribution, player.func_110124_au())
                                    : readBoundedPressure(playerPressure, "CumulativeDamage"),
                            recentPressure,
                            hasDirectLineOfSight,
                            hasPressureRoute,
                            Math.max(0L, playerPressure.func_74763_f("LastTargetedTick"))));
            // The player's record is written back so values created on this pass, including route
            // results, are kept in the boss's pressure compound.
            pressure.func_218657_a(key, playerPressure);
        }
        bossData.func_218657_a(
                "iceeramen_enhanced_clan_boss_pressure", pressure);
        // Keep a reachable current target while a commitment blocks switching, unless a refresh is forced.
        if (!immediateRefresh
                && currentTarget != null
                && currentTargetReachable
                && isTargetSwitchBlocked(npc, gameTime)) {
            return;
        }
        EnhancedClanBossTargetPlanner.RotationProfile rotationProfile =
                "ems_uchiha_world_boss".equals(npc.getTemplateId())
                        ? EnhancedClanBossTargetPlanner.EMS_ROTATION_PROFILE
                        : EnhancedClanBossTargetPlanner.DEFAULT_ROTATION_PROFILE;
        // deliberateKiting tells the planner the EMS boss is kiting its current target on purpose;
        // it never applies on a forced refresh.
        final boolean deliberateKiting = !immediateRefresh
                && "ems_uchiha_world_boss".equals(npc.getTemplateId())
                && currentTarget != null
                && EmsUchihaTacticalMovementController.isCurrentTargetKiting(npc, currentTarget);
        UUID previousTarget = bossData
                .func_186855_b("iceeramen_enhanced_clan_boss_previous_target")
                ? bossData.func_186857_a(
                        "iceeramen_enhanced_clan_boss_previous_target")
                : null;
        UUID nextTarget = EnhancedClanBossTargetPlanner.selectTarget(
                candidates,
                immediateRefresh ? null : currentTarget,
                immediateRefresh ? gameTime
                        : bossData.func_74763_f(
                                "iceeramen_enhanced_clan_boss_target_since"),
                immediateRefresh ? 0
                        : bossData.func_74762_e(
                                "iceeramen_enhanced_clan_boss_target_actions"),
                immediateRefresh ? null : previousTarget,
                immediateRefresh ? 0L
                        : bossData.func_74763_f(
                                "iceeramen_enhanced_clan_boss_previous_penalty_until"),
                gameTime,
                rotationProfile,
                deliberateKiting);
        if (nextTarget == null) {
            npc.func_70624_b(null);
            npc.func_70661_as().func_75499_g();
            bossData.func_82580_o("iceeramen_enhanced_clan_boss_target");
            return;
        }
        ServerPlayerEntity resolvedTarget = targets.get(nextTarget);
        // An id the planner returns that is not among the eligible players leaves the current
        // target untouched.
        if (resolvedTarget == null) {
            return;
        }
        if (!nextTarget.equals(currentTarget)) {
            if (currentTarget != null) {
                bossData.func_186854_a(
                        "iceeramen_enhanced_clan_boss_previous_target", currentTarget);
                bossData.func_74772_a(
                        "iceeramen_enhanced_clan_boss_previous_penalty_until",
                        safeAdd(gameTime, rotationProfile.getPreviousTargetPenaltyTicks()));
            }
            npc.func_70624_b(resolvedTarget);
            npc.func_70661_as().func_75499_g();
            bossData.func_186854_a(
                    "iceeramen_enhanced_clan_boss_target", nextTarget);
            bossData.func_74772_a(
                    "iceeramen_enhanced_clan_boss_target_since", gameTime);
            bossData.func_74768_a("iceeramen_enhanced_clan_boss_target_actions", 0);
            markTargeted(bossData, nextTarget, gameTime);
        } else if (npc.func_70638_az() != resolvedTarget) {
            // Same target id but a different entity reference is set again without resetting the
            // since tick or action count.
            npc.func_70624_b(resolvedTarget);
        }
    }

    /**
     * Returns the contribution snapshot used for EMS targeting, or null unless the site state
     * is enabled and its active encounter belongs to the given actor.
     */
    @Nullable
    static EnhancedClanBossSavedData.ContributionSnapshot
            activeContributionSnapshotForTargeting(
                    @Nullable EnhancedClanBossSavedData.SiteState state,
                    @Nullable String siteId,
                    @Nullable String templateId,
                    @Nullable UUID actorEncounterId) {
        // Null for any other site or template, a disabled or legacy state, no active encounter, or
        // an actor whose encounter id is not the saved active one, so an orphan cannot use another
        // encounter's contribution.
        return state != null
                && "ems_uchiha".equals(siteId)
                && "ems_uchiha_world_boss".equals(templateId)
                && !state.isDisabled()
                && state.hasActiveEncounter()
                && !state.isLegacyRulesEncounter()
                && actorEncounterId != null
                && actorEncounterId.equals(state.getActiveEncounterId())
                ? state.getContributionSnapshot() : null;
    }

    /**
     * Maps a player's recorded contribution damage units to target pressure.
     */
    static double targetContributionPressure(
            @Nullable EnhancedClanBossSavedData.ContributionSnapshot snapshot,
            @Nullable UUID playerId) {
        // Units are millionths of health, so 2,500,000 units give 2.5 pressure; the result is
        // capped at 1e12, and absent or non-positive entries give 0.
        if (snapshot == null || playerId == null) {
            return 0.0D;
        }
        Long units = snapshot.getContributionDamage().get(playerId);
        return units != null && units > 0L
                ? Math.min(1_000_000_000_000.0D, units.longValue() / 1_000_000.0D)
                : 0.0D;
    }

    /**
     * The post-action guard covers the 12 ticks after the last offensive action recorded by
     * onOffensiveAction; a stored tick of 0 means no action yet.
     */
    private static boolean isTargetSwitchBlocked(
            ShinobiNpcEntity.CustomEntity npc, long now) {
        boolean emsBoss = "ems_uchiha_world_boss".equals(npc.getTemplateId());
        long lastAction = npc.getPersistentData()
                .func_74763_f("iceeramen_enhanced_clan_boss_last_offensive_action");
        return targetSwitchCommitmentBlocked(
                emsBoss,
                npc.getCastCooldown() > 0,
                emsBoss && isEmsPhaseGateActive(npc),
                hasHeldCombatAction(npc, now),
                lastAction > 0L && now - lastAction < 12L);
    }

    /**
     * Ordinary cast recovery blocks target switching only for non-EMS bosses, while a phase
     * transition, held action or fresh action recovery blocks it for every boss.
     */
    static boolean targetSwitchCommitmentBlocked(
            boolean emsBoss,
            boolean ordinaryCastRecovery,
            boolean phaseTransition,
            boolean heldCombatAction,
            boolean postActionGuard) {
        // For example an EMS boss with only cast cooldown may still switch while a non-EMS boss
        // may not; any of the other three conditions blocks both.
        return (!emsBoss && ordinaryCastRecovery)
                || phaseTransition || heldCombatAction || postActionGuard;
    }

    /**
     * True for the EMS boss while its phase gate or a held combat action is active.
     */
    public static boolean isEmsTacticalMovementLocked(
            @Nullable ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || npc.field_70170_p == null
                || !"ems_uchiha_world_boss"
                .equals(npc.getTemplateId())) {
            return false;
        }
        long now = npc.field_70170_p.func_82737_E();
        return isEmsPhaseGateActive(npc) || hasHeldCombatAction(npc, now);
    }

    /**
     * True while the EMS boss is swinging, inside its melee commitment window or running an
     * epic melee action. Unlike
     * {@link #isEmsTacticalMovementLocked(ShinobiNpcEntity.CustomEntity)}, jutsu entities and
     * channels are not included.
     */
    public static boolean isEmsMeleeActionCommitted(
            @Nullable ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || npc.field_70170_p == null
                || !"ems_uchiha_world_boss"
                .equals(npc.getTemplateId())) {
            return false;
        }
        long now = npc.field_70170_p.func_82737_E();
        return npc.field_82175_bq
                || now < Math.max(0L, npc.getPersistentData().func_74763_f(
                        "iceeramen_enhanced_clan_boss_melee_commitment_until"))
                || EmsUchihaEpicFightGoalPolicy.isEpicMeleeActionActive(npc);
    }

    /**
     * Whether a swing, melee commitment, or owned jutsu channel or projectile is still in progress.
     */
    private static boolean hasHeldCombatAction(
            ShinobiNpcEntity.CustomEntity npc, long now) {
        // The checks that scan world entities come last in the chain, so they run only when every
        // cheaper flag and helper check is false.
        return npc.field_82175_bq
                || now < Math.max(0L, npc.getPersistentData().func_74763_f(
                        "iceeramen_enhanced_clan_boss_melee_commitment_until"))
                || EmsUchihaEpicFightGoalPolicy.isEpicMeleeActionActive(npc)
                || ChidoriJutsuCastHelper.hasActiveChidori(npc)
                || ChidoriCurrentJutsuCastHelper.hasActiveCurrent(npc)
                || ChidoriSpearJutsuCastHelper.hasActiveSpear(npc)
                || KirinCastHelper.hasActiveKirin(npc)
                || NpcModernJutsuAdapters.hasCommittedGreatSteamingBlast(npc)
                || !activeDustBeams(npc).isEmpty()
                || !activeGreatFireballCharges(npc).isEmpty()
                || !activeWaterDragonCharges(npc).isEmpty()
                || !activeNpcRasengans(npc).isEmpty();
    }

    /**
     * Decides whether the boss can reach a player it pressures. A failed check marks the player
     * unreachable for 100 ticks; other players reuse a check younger than 20 ticks, while the
     * current target is probed every time. Reachable means line of sight within the widest
     * offensive range, or a path to the player whose func_224771_h reports true.
     */
    private static boolean hasPressureRoute(
            ShinobiNpcEntity.CustomEntity npc,
            ServerPlayerEntity player,
            CompoundNBT pressure,
            boolean hasDirectLineOfSight,
            double visiblePressureRange,
            long now,
            boolean currentTargetProbe) {
        // During the unreachable window the player is reported unreachable without a new check,
        // even when it is the current target.
        long unreachableUntil = Math.max(
                0L, pressure.func_74763_f(
                        "UnreachableUntil"));
        if (now < unreachableUntil) {
            return false;
        }
        long previousCheck = Math.max(
                0L, pressure.func_74763_f("RouteCheckTick"));
        // Players other than the current target reuse a route check younger than 20 ticks.
        if (!currentTargetProbe && previousCheck > 0L && now - previousCheck < 20L) {
            return pressure.func_74767_n("RouteReachable");
        }
        double surfaceDistance = surfaceDistance(npc, player);
        boolean reachable = hasDirectLineOfSight && surfaceDistance <= visiblePressureRange;
        if (!reachable) {
            Path path = npc.func_70661_as().func_75494_a(player, 0);
            reachable = path != null && path.func_224771_h();
        }
        pressure.func_74772_a("RouteCheckTick", now);
        pressure.func_74757_a("RouteReachable", reachable);
        if (reachable) {
            pressure.func_82580_o("UnreachableUntil");
        } else {
            pressure.func_74772_a("UnreachableUntil", safeAdd(now, 100L));
        }
        return reachable;
    }

    /**
     * Returns the largest maximum range among the offensive moves of the current combat phase,
     * capped at the site's arena radius.
     */
    private static double visiblePressureRange(
            ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || npc.getTemplate() == null) {
            return 0.0D;
        }
        ShinobiNpcTemplate template = npc.getTemplate();
        NpcCombatPhase phase =
                template.getCombatPhase(healthFraction(npc));
        // For example offensive moves reaching 12 and 30 blocks in an arena of radius 24 yield 24;
        // a phase with no offensive move yields 0, so only the path check can make players
        // reachable.
        double widestRange = 0.0D;
        for (String jutsuId : phase.getLoadout()) {
            NpcJutsuDefinition definition = NpcJutsuRegistry.find(jutsuId);
            if (definition != null && definition.isOffensiveAction()) {
                widestRange = Math.max(
                        widestRange, definition.getMaxRange());
            }
        }
        return Math.max(0.0D, Math.min(siteArenaRadius(npc), widestRange));
    }

    /**
     * Falls back to 64 when the actor has no site.
     */
    private static double siteArenaRadius(ShinobiNpcEntity.CustomEntity npc) {
        PersistentBossSiteDefinition definition = siteForActor(npc);
        return definition == null ? ARENA_RADIUS : definition.getArenaRadius();
    }
    /**
     * Length of one stale-threat decay step in calculateRecentThreat.
     */
    private static final long PRESSURE_DECAY_PERIOD_TICKS = 100L;

    /**
     * Compound of per-player pressure records keyed by UUID string; assignTarget reads it under
     * the same literal key.
     */
    private static final String DAMAGE_BY_PLAYER_KEY = "iceeramen_enhanced_clan_boss_pressure";

    /**
     * Recent hits fade linearly over 240 ticks and are pruned once they are that old.
     */
    private static final long PRESSURE_WINDOW_TICKS = 240L;
    /**
     * Each recorded hit weighs four times its damage as recent threat.
     */
    private static final double RECENT_THREAT_MULTIPLIER = 4.0;

    /**
     * Records untouched for 1200 ticks in seen, damage and targeted ticks are purged.
     */
    private static final long PRESSURE_RECORD_RETENTION_TICKS = 1_200L;
    /**
     * Upper bound for every stored or computed pressure value.
     */
    private static final double MAX_BOUNDED_PRESSURE = 1_000_000_000_000.0;

    /**
     * Adds one hit to the attacker's pressure record: cumulative damage capped at 1e12, last
     * damage and seen ticks, and a recent-hit entry worth four times the amount. Old entries are
     * pruned first and the list is trimmed from the front to 256, so the newest hits survive; for
     * example a 5 damage hit adds 5 cumulative and a 20 threat entry.
     */
    private static void recordIncomingThreat(ShinobiNpcEntity.CustomEntity boss,
            net.minecraft.entity.player.ServerPlayerEntity attacker, float amount, long currentTick) {
        if (boss == null || attacker == null || amount <= 0f || !Float.isFinite(amount))
            return;
        CompoundNBT persistent = boss.getPersistentData();
        CompoundNBT byPlayer = persistent.func_74775_l(DAMAGE_BY_PLAYER_KEY);
        String uuidKey = attacker.func_110124_au().toString();

        CompoundNBT record = byPlayer.func_74775_l(uuidKey);

        double cumulativeDamage = readBoundedPressure(record, CUMULATIVE_DAMAGE_KEY);
        record.func_74780_a(CUMULATIVE_DAMAGE_KEY, Math.min(MAX_BOUNDED_PRESSURE, cumulativeDamage + amount));
        record.func_74772_a(LAST_DAMAGE_TICK_KEY, Math.max(0L, currentTick));
        record.func_74772_a(LAST_SEEN_TICK_KEY, Math.max(0L, currentTick));

        ListNBT recent = pruneRecentDamage(record.func_150295_c(RECENT_DAMAGE_KEY, TAG_COMPOUND), currentTick);
        CompoundNBT hit = new CompoundNBT();
        hit.func_74780_a("Threat", Math.min(MAX_BOUNDED_PRESSURE, amount * RECENT_THREAT_MULTIPLIER));
        hit.func_74772_a("Tick", Math.max(0L, currentTick));
        recent.add(hit);
        while (recent.size() > MAX_RECENT_DAMAGE_ENTRIES)
            recent.remove(0);
        record.func_218657_a(RECENT_DAMAGE_KEY, recent);
        byPlayer.func_218657_a(uuidKey, record);
        persistent.func_218657_a(DAMAGE_BY_PLAYER_KEY, byPlayer);
    }

    /**
     * Sums live recent hits with two decays, linear over 240 ticks and 0.65 per full 100 ticks of
     * age; for example a 20 threat hit aged 150 ticks counts 20 × 0.375 × 0.65 = 4.875, and at 240
     * ticks it is gone. The pruned list is written back into the record.
     */
    private static double calculateRecentThreat(CompoundNBT entry, long currentTick) {
        ListNBT recent = pruneRecentDamage(entry.func_150295_c(RECENT_DAMAGE_KEY, TAG_COMPOUND), currentTick);
        double threat = 0.0;
        for (int i = 0; i < recent.size(); i++) {
            CompoundNBT hit = recent.func_150305_b(i);
            double damage = readBoundedPressure(hit, "Threat");
            long tick = Math.max(0L, hit.func_74763_f("Tick"));
            long age = Math.max(0L, currentTick - tick);
            // Linear fade over the pressure window, further reduced for every full decay period.
            double decay = Math.max(0.0, 1.0 - (double) age / (double) PRESSURE_WINDOW_TICKS);
            int decaySteps = (int) (age / PRESSURE_DECAY_PERIOD_TICKS);
            double meaningfulStaleDecay = Math.pow(0.65, decaySteps);
            threat = Math.min(MAX_BOUNDED_PRESSURE, threat + damage * decay * meaningfulStaleDecay);
        }
        entry.func_218657_a(RECENT_DAMAGE_KEY, recent);
        return threat;
    }

    /**
     * Copies only positive, unexpired hits into a new list with normalized values; a hit exactly
     * 240 ticks old is dropped, and a tick in the future counts as age 0.
     */
    private static ListNBT pruneRecentDamage(ListNBT source, long currentTick) {
        ListNBT pruned = new ListNBT();
        if (source == null)
            return pruned;
        for (int i = 0; i < source.size(); i++) {
            CompoundNBT hit = source.func_150305_b(i);
            long tick = Math.max(0L, hit.func_74763_f("Tick"));
            double damage = readBoundedPressure(hit, "Threat");
            if (damage <= 0.0 || Math.max(0L, currentTick - tick) >= PRESSURE_WINDOW_TICKS)
                continue;
            CompoundNBT copy = new CompoundNBT();
            copy.func_74780_a("Threat", damage);
            copy.func_74772_a("Tick", tick);
            pruned.add(copy);
        }
        return pruned;
    }

    /**
     * Stamps targeted and seen ticks for the new target, creating its record if absent, so
     * purgePressureRecords keeps it.
     */
    private static void markTargeted(CompoundNBT persistent, java.util.UUID playerId, long currentTick) {
        CompoundNBT byPlayer = persistent.func_74775_l(DAMAGE_BY_PLAYER_KEY);
        String key = playerId.toString();
        CompoundNBT entry = byPlayer.func_74775_l(key);
        entry.func_74772_a(LAST_TARGETED_TICK_KEY, Math.max(0L, currentTick));
        entry.func_74772_a(LAST_SEEN_TICK_KEY, Math.max(0L, currentTick));
        byPlayer.func_218657_a(key, entry);
        persistent.func_218657_a(DAMAGE_BY_PLAYER_KEY, byPlayer);
    }

    /**
     * For example at tick 5000 a record last touched at 3800 is removed and one touched at 3801
     * stays. Keys are copied first because entries are removed during the loop.
     */
    private static void purgePressureRecords(CompoundNBT persistent, long currentTick) {
        CompoundNBT byPlayer = persistent.func_74775_l(DAMAGE_BY_PLAYER_KEY);
        for (String key : new ArrayList<>(byPlayer.func_150296_c())) {
            CompoundNBT entry = byPlayer.func_74775_l(key);
            long last = Math.max(Math.max(0L, entry.func_74763_f(LAST_SEEN_TICK_KEY)),
                    Math.max(Math.max(0L, entry.func_74763_f(LAST_DAMAGE_TICK_KEY)),
                            Math.max(0L, entry.func_74763_f(LAST_TARGETED_TICK_KEY))));
            if (currentTick - last >= PRESSURE_RECORD_RETENTION_TICKS)
                byPlayer.func_82580_o(key);
        }
        persistent.func_218657_a(DAMAGE_BY_PLAYER_KEY, byPlayer);
    }

    /**
     * Missing, negative or non-finite values read as 0, and large ones are capped at 1e12.
     */
    private static double readBoundedPressure(CompoundNBT source, String key) {
        double value = source.func_74769_h(key);
        if (!Double.isFinite(value) || value < 0.0)
            return 0.0;
        return Math.min(MAX_BOUNDED_PRESSURE, value);
    }

    /**
     * Scans the boss's server world for live dust beams whose jutsu owner is this boss; the charge
     * helpers below follow the same pattern.
     */
    private static List<KekkeiJutsuEntities.DustBeamEntity> activeDustBeams(ShinobiNpcEntity.CustomEntity boss) {
        List<KekkeiJutsuEntities.DustBeamEntity> beams = new ArrayList<>();
        if (boss == null || !(boss.field_70170_p instanceof ServerWorld))
            return beams;
        Entity[] candidates = ((ServerWorld) boss.field_70170_p).getEntities()
                .filter(candidate -> candidate instanceof KekkeiJutsuEntities.DustBeamEntity).toArray(Entity[]::new);
        java.util.UUID ownerId = boss.func_110124_au();
        for (Entity candidate : candidates) {
            KekkeiJutsuEntities.DustBeamEntity beam = (KekkeiJutsuEntities.DustBeamEntity) candidate;
            if (beam.func_70089_S() && ownerId.equals(beam.getJutsuOwnerUuid()))
                beams.add(beam);
        }
        return beams;
    }

    /**
     * Only fireballs still charging count; a released fireball no longer ties the boss down.
     */
    private static List<GreatFireballProjectiles.GreatFireballProjectile> activeGreatFireballCharges(
            ShinobiNpcEntity.CustomEntity boss) {
        List<GreatFireballProjectiles.GreatFireballProjectile> charges = new ArrayList<>();
        if (boss == null || !(boss.field_70170_p instanceof ServerWorld))
            return charges;
        Entity[] candidates = ((ServerWorld) boss.field_70170_p).getEntities()
                .filter(candidate -> candidate instanceof GreatFireballProjectiles.GreatFireballProjectile)
                .toArray(Entity[]::new);
        java.util.UUID ownerId = boss.func_110124_au();
        for (Entity candidate : candidates) {
            GreatFireballProjectiles.GreatFireballProjectile charge = (GreatFireballProjectiles.GreatFireballProjectile) candidate;
            if (charge.func_70089_S() && !charge.isReleased()
                    && ownerId.equals(charge.getChargeCasterUuid()))
                charges.add(charge);
        }
        return charges;
    }

    private static List<WaterDragonProjectiles.WaterDragonProjectile> activeWaterDragonCharges(ShinobiNpcEntity.CustomEntity boss) {
        List<WaterDragonProjectiles.WaterDragonProjectile> charges = new ArrayList<>();
        if (boss == null || !(boss.field_70170_p instanceof ServerWorld)) return charges;
        Entity[] candidates = ((ServerWorld) boss.field_70170_p).getEntities().filter(candidate -> candidate instanceof WaterDragonProjectiles.WaterDragonProjectile).toArray(Entity[]::new);
        UUID ownerId = boss.func_110124_au();
        for (Entity candidate : candidates) {
            WaterDragonProjectiles.WaterDragonProjectile charge = (WaterDragonProjectiles.WaterDragonProjectile) candidate;
            if (charge.func_70089_S() && !charge.isReleased() && ownerId.equals(charge.getChargeCasterUuid())) charges.add(charge);
        }
        return charges;
    }

    /**
     * Only live Rasengans owned by the boss that are not finished count.
     */
    private static List<UzumakiJutsuEntities.RasenganEntity> activeNpcRasengans(ShinobiNpcEntity.CustomEntity boss) {
        List<UzumakiJutsuEntities.RasenganEntity> projectiles = new ArrayList<>();
        if (boss == null || !(boss.field_70170_p instanceof ServerWorld)) return projectiles;
        Entity[] candidates = ((ServerWorld) boss.field_70170_p).getEntities().filter(candidate -> candidate instanceof UzumakiJutsuEntities.RasenganEntity).toArray(Entity[]::new);
        UUID ownerId = boss.func_110124_au();
        for (Entity candidate : candidates) {
            UzumakiJutsuEntities.RasenganEntity rasengan = (UzumakiJutsuEntities.RasenganEntity) candidate;
            if (rasengan.func_70089_S() && ownerId.equals(rasengan.getJutsuOwnerUuid()) && !rasengan.isFinished()) projectiles.add(rasengan);
        }
        return projectiles;
    }

    /**
     * Creates or refreshes the shared bar of an encounter: title with name, phase name and health
     * percent, color from the visible stage, progress from health. Viewers become exactly the
     * eligible players within the arena radius of boss and origin; everyone else is removed. For
     * example stage 2 at 412 of 1024 health shows 40% in yellow.
     */
    private static void updateBossBar(ServerWorld world, PersistentBossSiteDefinition site,
            @Nullable java.util.UUID encounterId, ShinobiNpcEntity.CustomEntity boss, int visibleStage) {
        if (encounterId == null || boss == null)
            return;
        ShinobiNpcTemplate template = boss.getTemplate();
        ServerBossInfo bossBar = BOSS_BARS.get(encounterId);
        if (bossBar == null) {
            bossBar = new ServerBossInfo(new StringTextComponent(boss.getNpcDisplayName()), colorForPhase(visibleStage),
                    BossInfo.Overlay.PROGRESS);
            BOSS_BARS.put(encounterId, bossBar);
        }
        NpcCombatPhase phase = template.getCombatPhase(clamp(visibleStage, 1, template.getCombatPhases().size()));
        int percent = (int) Math.round(healthFraction(boss) * 100D);
        bossBar.func_186739_a(new StringTextComponent(
                boss.getNpcDisplayName() + " | " + phase.getDisplayName() + " | " + percent + "%"));
        bossBar.func_186745_a(colorForPhase(visibleStage));
        bossBar.func_186735_a(MathHelper.func_76131_a(boss.func_110143_aJ() / Math.max(1F, boss.func_110138_aP()), 0F, 1F));

        java.util.Set<java.util.UUID> viewers = new java.util.HashSet<>();
        for (ServerPlayerEntity player : collectEligiblePlayers(world, site, boss, site.getArenaRadius())) {
            viewers.add(player.func_110124_au());
            if (!bossBar.func_186757_c().contains(player))
                bossBar.func_186760_a(player);
        }
        for (ServerPlayerEntity viewer : new ArrayList<>(bossBar.func_186757_c())) {
            if (!viewers.contains(viewer.func_110124_au()))
                bossBar.func_186761_b(viewer);
        }
    }

    /**
     * Keeps one private bar per eligible player showing their share of the locked effective
     * health. Progress fills at the 20% threshold, so a 10% share shows half a bar and 25% a full
     * green bar; players who left the eligible set lose their bar, and an emptied map is removed.
     */
    private static void updateContributionBars(ServerWorld world, PersistentBossSiteDefinition site,
            @Nullable java.util.UUID encounterId, ShinobiNpcEntity.CustomEntity boss, EnhancedClanBossSavedData.SiteState state) {
        if (world == null || site == null || encounterId == null || boss == null || state == null
                || state.isLegacyRulesEncounter())
            return;
        EnhancedClanBossSavedData.ContributionSnapshot summary = state.getContributionSnapshot();
        Map<java.util.UUID, ServerBossInfo> bars = CONTRIBUTION_BARS.get(encounterId);
        if (bars == null) {
            bars = new HashMap<>();
            CONTRIBUTION_BARS.put(encounterId, bars);
        }
        java.util.Set<java.util.UUID> active = new java.util.HashSet<>();
        for (ServerPlayerEntity player : collectEligiblePlayers(world, site, boss, site.getArenaRadius())) {
            java.util.UUID playerId = player.func_110124_au();
            active.add(playerId);
            long damage = summary.getContributionDamage().containsKey(playerId)
                    ? summary.getContributionDamage().get(playerId) : 0L;
            long maximum = summary.getLockedEffectiveHealthUnits();
            double percent = maximum <= 0L ? 0.0D : Math.min(1.0D, (double) damage / (double) maximum);
            boolean qualifies = meetsContributionThreshold(damage, maximum);
            ServerBossInfo bar = bars.get(playerId);
            if (bar == null) {
                bar = new ServerBossInfo(new StringTextComponent("Boss contribution"), BossInfo.Color.YELLOW, BossInfo.Overlay.PROGRESS);
                bar.func_186760_a(player);
                bars.put(playerId, bar);
            } else {
                // Any other viewer is removed so each contribution bar is seen only by its own
                // player.
                for (ServerPlayerEntity viewer : new ArrayList<>(bar.func_186757_c()))
                    if (viewer != player)
                        bar.func_186761_b(viewer);
                if (!bar.func_186757_c().contains(player))
                    bar.func_186760_a(player);
            }
            bar.func_186739_a(new StringTextComponent("Your boss damage: "
                    + String.format(java.util.Locale.ROOT, "%.2f%%", percent * 100D)
                    + " | provisional | 20% required"));
            bar.func_186745_a(qualifies ? BossInfo.Color.GREEN : BossInfo.Color.YELLOW);
            bar.func_186735_a((float) MathHelper.func_151237_a(percent / 0.20D, 0D, 1D));
        }
        Iterator<Map.Entry<java.util.UUID, ServerBossInfo>> iterator = bars.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<java.util.UUID, ServerBossInfo> entry = iterator.next();
            if (active.contains(entry.getKey()))
                continue;
            removeAllPlayers(entry.getValue());
            iterator.remove();
        }
        if (bars.isEmpty())
            CONTRIBUTION_BARS.remove(encounterId);
    }

    /**
     * Stage 3 and above is red, stage 2 yellow, anything lower purple.
     */
    private static BossInfo.Color colorForPhase(int phase) {
        return phase >= 3 ? BossInfo.Color.RED : phase == 2 ? BossInfo.Color.YELLOW : BossInfo.Color.PURPLE;
    }

    /**
     * Hides and forgets both the shared bar and every contribution bar of the encounter; a null or
     * unknown id does nothing.
     */
    private static void closeBossBar(@Nullable java.util.UUID encounterId) {
        if (encounterId == null)
            return;
        ServerBossInfo bossBar = BOSS_BARS.remove(encounterId);
        if (bossBar != null)
            removeAllPlayers(bossBar);
        Map<java.util.UUID, ServerBossInfo> contributionBars = CONTRIBUTION_BARS.remove(encounterId);
        if (contributionBars != null)
            for (ServerBossInfo bar : contributionBars.values())
                removeAllPlayers(bar);
    }

    /**
     * Both key sets are copied first because closeBossBar removes entries from the maps being
     * read.
     */
    private static void hideAllBossBars() {
        java.util.Set<java.util.UUID> encounters = new java.util.HashSet<>(BOSS_BARS.keySet());
        encounters.addAll(CONTRIBUTION_BARS.keySet());
        for (java.util.UUID encounterId : encounters)
            closeBossBar(encounterId);
    }

    private static void removeAllPlayers(ServerBossInfo bossBar) {
        if (bossBar == null)
            return;
        for (ServerPlayerEntity player : new ArrayList<>(bossBar.func_186757_c()))
            bossBar.func_186761_b(player);
    }

    /**
     * Ends an encounter created under rules version 0 by reading its ledger terminal or asking the
     * ledger to cancel it, then removing its actors and finishing the state with 0. Without a
     * receipt, or on an exception, its actors are frozen, the bars closed and the state left
     * active for a later pass.
     */
    private static boolean resetLegacyEncounter(ServerWorld world, EnhancedClanBossSavedData.SiteState state,
            PersistentBossSiteDefinition definition) {
        java.util.UUID encounterId = state.getActiveEncounterId();
        if (encounterId == null || !state.isLegacyRulesEncounter())
            return false;
        try {
            net.mcreator.iceeramen.systems.economy.EconomyLedger.PersistentBossTerminalSnapshot terminal =
                    net.mcreator.iceeramen.systems.economy.BossDropEconomyService
                            .getPersistentBossRewardTerminal(world.func_73046_m(), encounterId, definition.getRewardSiteId());
            if (terminal == null) {
                terminal = net.mcreator.iceeramen.systems.economy.BossDropEconomyService
                        .cancelPersistentBossReward(world.func_73046_m(), encounterId, definition.getRewardSiteId(), null);
            }
            if (terminal == null)
                throw new IllegalStateException("Legacy boss cancellation returned no terminal receipt.");
            removeLoadedBossesForEncounter(world, definition, encounterId);
            closeBossBar(encounterId);
            state.recordProcessedDeath(encounterId);
            state.finishEncounter(0L);
            return true;
        } catch (RuntimeException cancellationFailure) {
            for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(world, definition))
                if (encounterId.equals(encounterId(boss)))
                    freezeBossForDeferredCleanup(boss);
            closeBossBar(encounterId);
            return false;
        }
    }

    /**
     * Retries a settlement whose lethal snapshot is frozen but not completed. Success removes the
     * actors and finishes the encounter using the snapshot's lethal tick; failure suspends the
     * candidate and every loaded actor of the encounter again.
     */
    private static void retryFrozenSettlement(ServerWorld world, EnhancedClanBossSavedData.SiteState state,
            PersistentBossSiteDefinition definition, @Nullable ShinobiNpcEntity.CustomEntity candidate) {
        java.util.UUID encounterId = state.getActiveEncounterId();
        EnhancedClanBossSavedData.FrozenLethalSnapshot snapshot = state.getFrozenLethalSnapshot();
        if (encounterId == null || snapshot == null)
            return;
        try {
            net.mcreator.iceeramen.systems.economy.EconomyLedger.PersistentBossRewardSettlementSnapshot receipt =
                    settleFrozenSnapshot(world, definition, encounterId, snapshot);
            if (receipt == null || receipt.isCancelled())
                throw new IllegalStateException("Frozen boss settlement was cancelled.");
            removeLoadedBossesForEncounter(world, definition, encounterId);
            completeFrozenSettlement(world, state, definition, encounterId, snapshot, true);
        } catch (RuntimeException settlementFailure) {
            if (candidate != null && encounterId.equals(encounterId(candidate)))
                suspendForFrozenSettlement(candidate, encounterId);
            for (ShinobiNpcEntity.CustomEntity loaded : loadedBosses(world, definition))
                if (encounterId.equals(encounterId(loaded)))
                    suspendForFrozenSettlement(loaded, encounterId);
        }
    }

    /**
     * Sends the frozen roster to BossDropEconomyService. A single-player encounter must still be
     * killed by its owner under an enabled local policy and config, or this throws; when clan
     * rerolls are enabled the reroll is resolved before the main settlement.
     */
    private static net.mcreator.iceeramen.systems.economy.EconomyLedger.PersistentBossRewardSettlementSnapshot settleFrozenSnapshot(
            ServerWorld world, PersistentBossSiteDefinition definition, java.util.UUID encounterId,
            EnhancedClanBossSavedData.FrozenLethalSnapshot snapshot) {
        EnhancedClanBossSavedData.SiteState ownerState = EnhancedClanBossSavedData.get(world).getOrCreateSite(definition.getSiteId());
        java.util.UUID singlePlayerOwner = ownerState.getSinglePlayerOwnerId();
        if (singlePlayerOwner != null) {
            net.mcreator.iceeramen.config.SinglePlayerAdventureConfig.Values config = net.mcreator.iceeramen.config.SinglePlayerAdventureConfig.values();
            if (!singlePlayerOwner.equals(snapshot.getFinalKillerId())
                    || !net.mcreator.iceeramen.systems.singleplayer.LocalSinglePlayerPolicy.isEnabledFor(world)
                    || !config.enabled.get() || !config.progressionBossesEnabled.get())
                throw new IllegalStateException("Managed single-player boss reward ingress is no longer eligible.");
            if (config.clanRerollDropsEnabled.get()) {
                net.mcreator.iceeramen.systems.economy.BossDropEconomyService
                        .resolveSinglePlayerBossClanReroll(world.func_73046_m(), singlePlayerOwner, encounterId);
            }
        }
        List<net.mcreator.iceeramen.systems.economy.EconomyLedger.PersistentBossParticipantRow> ledgerRows = new ArrayList<>();
        for (EnhancedClanBossSavedData.ParticipantDamage row : snapshot.getParticipants())
            ledgerRows.add(new net.mcreator.iceeramen.systems.economy.EconomyLedger.PersistentBossParticipantRow(
                    row.getPlayerId(), row.getDamageUnits()));
        return net.mcreator.iceeramen.systems.economy.BossDropEconomyService.settlePersistentBossRewards(
                world.func_73046_m(), encounterId, definition.getRewardSiteId(), snapshot.getFinalKillerId(),
                snapshot.getTotalDamageUnits(), ledgerRows, snapshot.getLethalGameTick());
    }

    /**
     * Finishes the site after a successful settlement. A wave-owned enhanced_clan encounter
     * finishes at the current tick and notifies the wave; others keep the respawn span measured
     * from the lethal tick, so a kill at 10,000 settled at 10,500 with 6000 ticks finishes with
     * 16,000.
     */
    private static void completeFrozenSettlement(
            ServerWorld world,
            EnhancedClanBossSavedData.SiteState state,
            PersistentBossSiteDefinition site,
            UUID encounterId,
            EnhancedClanBossSavedData.FrozenLethalSnapshot frozen,
            boolean actorAlreadyRemoved
    ) {
        state.recordProcessedDeath(encounterId);
        long now = world.func_82737_E();
        boolean waveSite = "enhanced_clan".equals(site.getSiteId())
                && isWaveOwnedFinalEncounter(world, encounterId);
        if (waveSite) {
            state.finishEncounter(now);
        } else {
            long remaining = remainingRespawnTicks(now, frozen.getLethalGameTick(), site.getRespawnTicks());
            state.finishEncounter(safeAdd(now, remaining));
        }
        closeBossBar(encounterId);
        if (waveSite) {
            notifyEnhancedClanWaveTerminalSafely(world, encounterId, true);
        }
    }

    /**
     * Wave cleanup errors are only logged, so a finished boss state is not rolled back by a wave
     * failure.
     */
    private static void notifyEnhancedClanWaveTerminalSafely(
            ServerWorld world,
            UUID encounterId,
            boolean successful
    ) {
        try {
            EnhancedClanWaveEncounterSystem.onFinalBossTerminal(world, encounterId, successful);
        } catch (RuntimeException waveCleanupFailure) {
            IceeramenMod.LOGGER.error(
                    "Enhanced Clan wave cleanup failed after terminal boss encounter {}; durable recovery will reset it.",
                    encounterId,
                    waveCleanupFailure
            );
        }
    }

    /**
     * Holds a boss whose reward is pending: sets the pending flag, drops health to at most 1,
     * interrupts held actions, clears target, path and motion, freezes it and closes its bars.
     * isLifecycleSuspended then cancels hits to and from it, and activateEncounterActor keeps it
     * frozen.
     */
    private static void suspendForFrozenSettlement(ShinobiNpcEntity.CustomEntity boss, @Nullable UUID encounterId) {
        if (boss == null) {
            return;
        }
        boss.getPersistentData().func_74757_a("iceeramen_persistent_boss_reward_pending", true);
        boss.func_70606_j(Math.min(1.0F, boss.func_110138_aP()));
        cleanupBossLifecycle(boss);
        boss.func_70624_b(null);
        boss.func_70661_as().func_75499_g();
        boss.func_213317_d(Vector3d.field_186680_a);
        boss.func_94061_f(true);
        boss.func_184224_h(true);
        closeBossBar(encounterId);
    }
    /**
     * Returns true when it handled the site this pass. A ledger read failure freezes the actors
     * and keeps the encounter active; a terminal record removes the actors and finishes the state:
     * a legacy cancellation with 0, a wave-owned encounter at the current tick with the wave
     * notified, others after the span left since the ledger's resolved tick.
     */
    private static boolean reconcileTerminalEncounter(
            ServerWorld world,
            EnhancedClanBossSavedData.SiteState state,
            PersistentBossSiteDefinition site,
            long now
    ) {
        UUID encounterId = state.getActiveEncounterId();
        if (encounterId == null) {
            return false;
        }
        EconomyLedger.PersistentBossTerminalSnapshot outcome;
        try {
            outcome = BossDropEconomyService.getPersistentBossRewardTerminal(
                    world.func_73046_m(),
                    encounterId,
                    site.getRewardSiteId()
            );
        } catch (RuntimeException exception) {
            // The terminal state is unknown: freeze the matching actors and keep the encounter active.
            for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(world, site)) {
                if (encounterId.equals(encounterId(boss))) {
                    freezeBossForDeferredCleanup(boss);
                }
            }
            closeBossBar(encounterId);
            return true;
        }
        if (outcome == null) {
            return false;
        }
        removeLoadedBossesForEncounter(world, site, encounterId);
        closeBossBar(encounterId);
        state.recordProcessedDeath(encounterId);
        boolean waveSite = "enhanced_clan".equals(site.getSiteId())
                && isWaveOwnedFinalEncounter(world, encounterId);
        if (state.isLegacyRulesEncounter() && outcome.isCancelled()) {
            state.finishEncounter(0L);
            if (waveSite) {
                notifyEnhancedClanWaveTerminalSafely(world, encounterId, false);
            }
            return true;
        } else if (waveSite) {
            state.finishEncounter(now);
            notifyEnhancedClanWaveTerminalSafely(world, encounterId, !outcome.isCancelled());
        } else {
            long remaining = remainingRespawnTicks(now, outcome.getResolvedGameTick(), site.getRespawnTicks());
            state.finishEncounter(safeAdd(now, remaining));
        }
        return true;
    }

    /**
     * Guards spawns against a terminal that the ledger recorded but this state has not processed,
     * pushing the respawn tick to the remaining cooldown. A ledger failure counts as blocking,
     * while an already processed or expired terminal does not block.
     */
    private static boolean reconcileLatestTerminalCooldown(
            ServerWorld world,
            EnhancedClanBossSavedData.SiteState state,
            PersistentBossSiteDefinition site,
            long now
    ) {
        EconomyLedger.PersistentBossTerminalSnapshot outcome;
        try {
            outcome = BossDropEconomyService.getLatestPersistentBossRewardTerminal(
                    world.func_73046_m(),
                    site.getRewardSiteId()
            );
        } catch (RuntimeException exception) {
            return true;
        }
        if (outcome == null) {
            return false;
        }
        if (state.isDeathProcessed(outcome.getEncounterId())) {
            return false;
        }
        long remaining = remainingRespawnTicks(now, outcome.getResolvedGameTick(), site.getRespawnTicks());
        if (remaining <= 0L) {
            return false;
        }
        state.setNextRespawnTick(safeAdd(now, remaining));
        return true;
    }

    /**
     * Returns true when the orphan was ended or frozen. A terminal record for its encounter ends
     * it, and an orphan of a different encounter than the active one is cancelled in the ledger
     * first. The state finishes only when the orphan was not such a duplicate; a ledger failure
     * freezes it and returns true so it is not adopted.
     */
    private static boolean reconcileOrphan(
            ServerWorld world,
            EnhancedClanBossSavedData.SiteState state,
            PersistentBossSiteDefinition site,
            ShinobiNpcEntity.CustomEntity orphan,
            long now
    ) {
        UUID orphanEncounter = encounterId(orphan);
        if (orphanEncounter == null) {
            return false;
        }
        UUID activeEncounter = state.getActiveEncounterId();
        boolean duplicateOfDifferentActive = activeEncounter != null
                && !activeEncounter.equals(orphanEncounter);

        EconomyLedger.PersistentBossTerminalSnapshot outcome;
        try {
            outcome = BossDropEconomyService.getPersistentBossRewardTerminal(
                    world.func_73046_m(),
                    orphanEncounter,
                    site.getRewardSiteId()
            );
            if (outcome == null && duplicateOfDifferentActive) {
                outcome = BossDropEconomyService.cancelPersistentBossRewardTerminal(
                        world.func_73046_m(),
                        orphanEncounter,
                        site.getRewardSiteId(),
                        null
                );
            }
        } catch (RuntimeException exception) {
            freezeDuplicate(orphan);
            closeBossBar(orphanEncounter);
            return true;
        }
        if (outcome == null) {
            return false;
        }
        cleanupBossLifecycle(orphan);
        orphan.func_70106_y();
        closeBossBar(orphanEncounter);
        state.recordProcessedDeath(orphanEncounter);
        if (!duplicateOfDifferentActive) {
            boolean waveSite = "enhanced_clan".equals(site.getSiteId())
                    && isWaveOwnedFinalEncounter(world, orphanEncounter);
            if (waveSite) {
                state.finishEncounter(now);
                notifyEnhancedClanWaveTerminalSafely(
                        world,
                        orphanEncounter,
                        !outcome.isCancelled()
                );
            } else {
                long remaining = remainingRespawnTicks(
                        now,
                        outcome.getResolvedGameTick(),
                        site.getRespawnTicks()
                );
                state.finishEncounter(safeAdd(now, remaining));
            }
        }
        return true;
    }
    /**
     * Removes every other site actor in this world: copies of the active encounter and untagged
     * actors directly, actors of other encounters after their ledger terminal or cancellation,
     * which are then marked processed; a ledger failure freezes the actor instead.
     */
    private static void cancelDuplicateBosses(ServerWorld world, EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site, ShinobiNpcEntity.CustomEntity active) {
        UUID activeEncounter = state.getActiveEncounterId();
        if (activeEncounter == null) {
            return;
        }
        for (ShinobiNpcEntity.CustomEntity candidate : loadedBosses(world, site)) {
            if (candidate == active) {
                continue;
            }
            UUID candidateEncounter = encounterId(candidate);
            if (activeEncounter.equals(candidateEncounter)) {
                cleanupBossLifecycle(candidate);
                candidate.func_70106_y();
                continue;
            }
            if (candidateEncounter == null) {
                cleanupBossLifecycle(candidate);
                candidate.func_70106_y();
                continue;
            }
            try {
                terminalOrCancelEncounter(world, site, candidateEncounter, null);
                cleanupBossLifecycle(candidate);
                candidate.func_70106_y();
                state.recordProcessedDeath(candidateEncounter);
                closeBossBar(candidateEncounter);
            } catch (RuntimeException ignored) {
                freezeDuplicate(candidate);
            }
        }
    }

    private static void freezeDuplicate(ShinobiNpcEntity.CustomEntity candidate) {
        freezeBossForDeferredCleanup(candidate);
    }

    /**
     * Marks the actor with the persisted cleanup flag, queues it unless the queue is full, and
     * freezes it at once. An overflowed actor relies on the flag and the next marker scan.
     */
    private static void freezeBossForDeferredCleanup(ShinobiNpcEntity.CustomEntity candidate) {
        if (candidate == null) {
            return;
        }
        candidate.getPersistentData().func_74757_a("iceeramen_persistent_boss_deferred_cleanup", true);
        UUID entityId = candidate.func_110124_au();
        if (!DEFERRED_LIFECYCLE_CLEANUPS.containsKey(entityId)
                && DEFERRED_LIFECYCLE_CLEANUPS.size() >= MAX_DEFERRED_LIFECYCLE_CLEANUPS) {
            // When the queue is full, the persisted marker is picked up by a later marker scan.
            deferredLifecycleMarkerScanRequired = true;
        } else {
            DEFERRED_LIFECYCLE_CLEANUPS.put(entityId, candidate);
        }
        freezeBossLocally(candidate);
    }

    /**
     * Clears local jutsu state, target, path and motion, then freezes the actor; nothing is
     * queued.
     */
    private static void freezeBossLocally(ShinobiNpcEntity.CustomEntity candidate) {
        if (candidate == null) {
            return;
        }
        cleanupBossLifecycleLocal(candidate);
        candidate.func_70624_b(null);
        candidate.func_70661_as().func_75499_g();
        candidate.func_213317_d(Vector3d.field_186680_a);
        candidate.func_94061_f(true);
        candidate.func_184224_h(true);
    }

    /**
     * Processes queued actors of this world and, every 100 ticks or while an overflow is pending,
     * every indexed actor carrying the cleanup flag. Each success runs the full lifecycle cleanup
     * and clears the flag; the actor stays in the world for tickSite to reactivate or reconcile.
     * Failures refreeze and requeue the actor while space remains, and entries for dead actors are
     * dropped at the end.
     */
    private static void drainDeferredLifecycleCleanup(ServerWorld world) {
        if (world == null) {
            return;
        }
        LoadedBossIndex lifecycleIndex = loadedBossIndex(world);
        // Loaded bosses are rescanned for cleanup markers every 100 ticks or after a queue overflow.
        boolean markerRecoveryScanDue = deferredLifecycleMarkerScanRequired
                || world.func_82737_E() % 100L == 0L;
        if (DEFERRED_LIFECYCLE_CLEANUPS.isEmpty() && !markerRecoveryScanDue) {
            return;
        }
        Map<UUID, ShinobiNpcEntity.CustomEntity> pending = new HashMap<>();
        for (Map.Entry<UUID, ShinobiNpcEntity.CustomEntity> entry : DEFERRED_LIFECYCLE_CLEANUPS.entrySet()) {
            ShinobiNpcEntity.CustomEntity candidate = entry.getValue();
            if (candidate != null && !candidate.field_70128_L && candidate.field_70170_p == world) {
                pending.put(entry.getKey(), candidate);
            }
        }
        if (markerRecoveryScanDue) {
            for (ShinobiNpcEntity.CustomEntity candidate : lifecycleIndex.snapshotAll(world)) {
                if (candidate.getPersistentData().func_74767_n("iceeramen_persistent_boss_deferred_cleanup")) {
                    pending.put(candidate.func_110124_au(), candidate);
                }
            }
            // The overflow flag is cleared only when the overworld runs the scan, since this
            // method runs once per world.
            if (!deferredLifecycleMarkerScanRequired
                    || World.field_234918_g_.equals(world.func_234923_W_())) {
                deferredLifecycleMarkerScanRequired = false;
            }
        }
        for (Map.Entry<UUID, ShinobiNpcEntity.CustomEntity> entry : pending.entrySet()) {
            ShinobiNpcEntity.CustomEntity candidate = entry.getValue();
            if (candidate == null || candidate.field_70128_L) {
                DEFERRED_LIFECYCLE_CLEANUPS.remove(entry.getKey());
                continue;
            }
            // Actors of other worlds wait for their own world's drain.
            if (candidate.field_70170_p != world) {
                continue;
            }
            try {
                cleanupBossLifecycle(candidate);
                candidate.getPersistentData().func_82580_o("iceeramen_persistent_boss_deferred_cleanup");
                DEFERRED_LIFECYCLE_CLEANUPS.remove(entry.getKey());
            } catch (RuntimeException exception) {
                // Keep the boss frozen and retry on a later pass.
                freezeBossLocally(candidate);
                if (!DEFERRED_LIFECYCLE_CLEANUPS.containsKey(entry.getKey())) {
                    if (DEFERRED_LIFECYCLE_CLEANUPS.size() < MAX_DEFERRED_LIFECYCLE_CLEANUPS) {
                        DEFERRED_LIFECYCLE_CLEANUPS.put(entry.getKey(), candidate);
                    } else {
                        deferredLifecycleMarkerScanRequired = true;
                    }
                }
            }
        }
        Iterator<Map.Entry<UUID, ShinobiNpcEntity.CustomEntity>> iterator =
                DEFERRED_LIFECYCLE_CLEANUPS.entrySet().iterator();
        while (iterator.hasNext()) {
            ShinobiNpcEntity.CustomEntity candidate = iterator.next().getValue();
            if (candidate == null || candidate.field_70128_L) {
                iterator.remove();
            }
        }
    }

    /**
     * Drops queued actors of an unloading world after clearing their local state; each actor keeps
     * its persisted flag.
     */
    private static void discardDeferredLifecycleCleanup(ServerWorld world) {
        if (world == null || DEFERRED_LIFECYCLE_CLEANUPS.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, ShinobiNpcEntity.CustomEntity>> iterator =
                DEFERRED_LIFECYCLE_CLEANUPS.entrySet().iterator();
        while (iterator.hasNext()) {
            ShinobiNpcEntity.CustomEntity candidate = iterator.next().getValue();
            if (candidate == null || candidate.field_70170_p == world) {
                if (candidate != null) {
                    cleanupBossLifecycleLocal(candidate);
                }
                iterator.remove();
            }
        }
    }

    /**
     * Returns the existing ledger terminal, or whatever the ledger returns when asked to cancel
     * the encounter on behalf of actorId; ledger exceptions propagate to the caller.
     */
    private static EconomyLedger.PersistentBossTerminalSnapshot terminalOrCancelEncounter(
            ServerWorld world,
            PersistentBossSiteDefinition site,
            UUID encounterId,
            @Nullable UUID actorId
    ) {
        EconomyLedger.PersistentBossTerminalSnapshot outcome =
                BossDropEconomyService.getPersistentBossRewardTerminal(
                        world.func_73046_m(),
                        encounterId,
                        site.getRewardSiteId()
                );
        return outcome != null
                ? outcome
                : BossDropEconomyService.cancelPersistentBossRewardTerminal(
                world.func_73046_m(),
                encounterId,
                site.getRewardSiteId(),
                actorId
        );
    }
    /**
     * Looks up the saved entity id first, then any live indexed actor of the active encounter,
     * rebinding the state to that actor; null when the encounter lives in another dimension.
     */
    @Nullable
    private static ShinobiNpcEntity.CustomEntity findActiveBoss(ServerWorld world, EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site) {
        if (!state.hasActiveEncounter() || !isActiveEncounterWorld(state, world)) {
            return null;
        }
        UUID entityId = state.getActiveEntityId();
        if (entityId != null) {
            Entity entity = world.func_217461_a(entityId);
            if (entity instanceof ShinobiNpcEntity.CustomEntity
                    && isMatchingEncounter((ShinobiNpcEntity.CustomEntity) entity, state.getActiveEncounterId())
                    && site.getSiteId().equals(persistentBossSiteId((ShinobiNpcEntity.CustomEntity) entity))) {
                return (ShinobiNpcEntity.CustomEntity) entity;
            }
        }
        for (ShinobiNpcEntity.CustomEntity candidate : loadedBosses(world, site)) {
            if (candidate.func_70089_S() && isMatchingEncounter(candidate, state.getActiveEncounterId())) {
                state.bindRecoveredEntity(candidate.func_110124_au());
                return candidate;
            }
        }
        return null;
    }

    /**
     * The first live indexed actor with an encounter id, in registration order; called only after
     * findActiveBoss found none.
     */
    @Nullable
    private static ShinobiNpcEntity.CustomEntity findOrphanBoss(ServerWorld world, PersistentBossSiteDefinition site) {
        for (ShinobiNpcEntity.CustomEntity candidate : loadedBosses(world, site)) {
            if (candidate.func_70089_S() && encounterId(candidate) != null) {
                return candidate;
            }
        }
        return null;
    }
    /**
     * Turns a loaded actor's tags into the site's active encounter. It throws when single-player
     * markers, the dimension tag or the origin tags are inconsistent, or the rules version is
     * unknown; version 2 actors also need a contribution mirror, while version 0 actors start
     * without locked health or contribution.
     */
    private static void adoptOrphan(EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site, ShinobiNpcEntity.CustomEntity boss, long now) {
        CompoundNBT tags = boss.getPersistentData();
        UUID encounterId = encounterId(boss);
        if (encounterId == null) {
            return;
        }
        UUID singlePlayerOwner = null;
        if (SinglePlayerEncounterMarkers.isPersistentBoss(boss)) {
            singlePlayerOwner = boss.getOwnerUUID();
            UUID markedEncounter = SinglePlayerEncounterMarkers.encounterId(boss);
            if (singlePlayerOwner == null || !encounterId.equals(markedEncounter)) {
                throw new IllegalStateException("Recovered single-player boss has invalid ownership metadata.");
            }
        }
        int variant = variantIndex(site, boss.getTemplateId());
        int level = clamp(tags.func_74762_e("iceeramen_enhanced_clan_boss_locked_level"),
                MIN_LOCKED_LEVEL,
                100);
        int players = Math.max(1, tags.func_74762_e("iceeramen_enhanced_clan_boss_locked_players"));
        double incoming = readIncomingDamageMultiplier(boss);
        int rulesVersion = Math.max(0,
                tags.func_74762_e("iceeramen_persistent_boss_rules_version"));
        long lockedEffectiveHealthUnits = tags.func_74763_f(
                "iceeramen_persistent_boss_effective_health_units");
        String activeDimensionId = actorDimensionId(boss);
        if (tags.func_150297_b("iceeramen_persistent_boss_dimension", 8)
                && activeDimensionId.isEmpty()) {
            throw new IllegalStateException("Persistent boss actor has an invalid dimension tag.");
        }
        if (hasPartialActorOrigin(boss)) {
            throw new IllegalStateException("Persistent boss actor has a partial origin tag.");
        }
        BlockPos activeOrigin = actorEncounterOrigin(boss, site);
        if (activeDimensionId.isEmpty()) {
            // Actors without a dimension tag are only recovered in the overworld.
            if (!(boss.field_70170_p instanceof ServerWorld)
                    || !World.field_234918_g_.equals(
                    ((ServerWorld) boss.field_70170_p).func_234923_W_())) {
                throw new IllegalStateException("Legacy persistent boss actor is outside the overworld.");
            }
            activeDimensionId = World.field_234918_g_.func_240901_a_().toString();
        }
        if (!(boss.field_70170_p instanceof ServerWorld)
                || !activeDimensionId.equals(dimensionId((ServerWorld) boss.field_70170_p))) {
            throw new IllegalStateException("Persistent boss actor dimension tag does not match its world.");
        }
        if (rulesVersion == CURRENT_ENCOUNTER_RULES_VERSION) {
            state.beginEncounter(
                    encounterId,
                    boss.func_110124_au(),
                    boss.getTemplateId(),
                    variant,
                    level,
                    players,
                    incoming,
                    Math.max(0L, tags.func_74763_f("iceeramen_enhanced_clan_boss_active_since")),
                    rulesVersion,
                    lockedEffectiveHealthUnits,
                    activeDimensionId,
                    activeOrigin
            );
            if (!tags.func_150297_b("iceeramen_persistent_boss_contribution", TAG_COMPOUND)) {
                throw new IllegalStateException("Upgraded persistent boss actor has no contribution mirror.");
            }
            state.restoreContributionMirror(tags.func_74775_l("iceeramen_persistent_boss_contribution"));
        } else if (rulesVersion == 0) {
            state.beginEncounter(
                    encounterId,
                    boss.func_110124_au(),
                    boss.getTemplateId(),
                    variant,
                    level,
                    players,
                    incoming,
                    Math.max(0L, tags.func_74763_f("iceeramen_enhanced_clan_boss_active_since")),
                    0,
                    0L,
                    activeDimensionId,
                    activeOrigin
            );
        } else {
            throw new IllegalStateException("Unknown persistent boss encounter rules version "
                    + rulesVersion + '.');
        }
        if (singlePlayerOwner != null) {
            state.markSinglePlayerEncounter(singlePlayerOwner);
        }
        state.updateRuntime(
                healthFraction(boss),
                clamp(tags.func_74762_e("iceeramen_enhanced_clan_boss_phase"),
                        1,
                        boss.getTemplate().getCombatPhases().size())
        );
        activateEncounterActor(boss);
    }

	/**
	 * Checks an actor's single-player markers against the saved owner. An unmarked actor passes
	 * only when the state has no owner; a marked one needs an owner and the active encounter id,
	 * and fills in the saved owner when it is empty.
	 */
	private static boolean reconcileSinglePlayerOwner(EnhancedClanBossSavedData.SiteState state,
			ShinobiNpcEntity.CustomEntity boss) {
		if (state == null || boss == null || !state.hasActiveEncounter())
			return false;
		UUID savedOwner = state.getSinglePlayerOwnerId();
		boolean marked = SinglePlayerEncounterMarkers.isPersistentBoss(boss);
		if (!marked)
			return savedOwner == null;
		UUID actorOwner = boss.getOwnerUUID();
		UUID actorEncounter = SinglePlayerEncounterMarkers.encounterId(boss);
		if (actorOwner == null || actorEncounter == null || !actorEncounter.equals(state.getActiveEncounterId())) {
			return false;
		}
		if (savedOwner == null) {
			state.markSinglePlayerEncounter(actorOwner);
			return true;
		}
		return savedOwner.equals(actorOwner);
	}

	/**
	 * Rewrites every encounter tag from saved state on each pass, so an actor whose tags drifted
	 * matches the state again.
	 */
	private static void ensureEncounterTags(ShinobiNpcEntity.CustomEntity boss,
			EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site) {
		UUID encounterId = state.getActiveEncounterId();
		if (encounterId == null)
			return;
		writeEncounterTags(boss, site, encounterId, state.getActiveVariantIndex(),
				state.getLockedLevel(), state.getLockedPlayerCount(), state.getEffectiveHealthMultiplier(),
				state.getEncounterRulesVersion(), state.getLockedEffectiveHealthUnits(),
				state.getPhase(), state.getActiveSinceTick(), state.getActiveDimensionId(),
				activeOrigin(state, site));
		if (!state.isLegacyRulesEncounter())
			writeContributionMirror(boss, state);
	}

	/**
	 * Legacy encounters get no mirror.
	 */
	private static void writeContributionMirror(ShinobiNpcEntity.CustomEntity boss,
			EnhancedClanBossSavedData.SiteState state) {
		if (boss == null || state == null || state.isLegacyRulesEncounter())
			return;
		CompoundNBT mirror = new CompoundNBT();
		state.writeContributionMirror(mirror);
		boss.getPersistentData().func_218657_a("iceeramen_persistent_boss_contribution", mirror);
	}

	/**
	 * Feeds the actor's mirror into the state, then writes the state's mirror back to the actor. A
	 * missing or invalid mirror disables the site and returns false; legacy encounters pass
	 * without a mirror.
	 */
	private static boolean restoreActorContributionMirror(ShinobiNpcEntity.CustomEntity boss,
			EnhancedClanBossSavedData.SiteState state) {
		if (boss == null || state == null || state.isLegacyRulesEncounter())
			return true;
		try {
			CompoundNBT tags = boss.getPersistentData();
			if (!tags.func_150297_b("iceeramen_persistent_boss_contribution", TAG_COMPOUND)) {
				throw new IllegalStateException("Persistent boss contribution mirror is missing.");
			}
			state.restoreContributionMirror(tags.func_74775_l("iceeramen_persistent_boss_contribution"));
			writeContributionMirror(boss, state);
			return true;
		} catch (RuntimeException exception) {
			state.disableForValidation("Actor contribution mirror failed validation: "
					+ safeFailureMessage(exception));
			return false;
		}
	}

	/**
	 * Unfreezes the actor and enables its authored modes only when no cleanup, reward-pending or
	 * wave quarantine flag is set; otherwise it stays frozen with no target, path or motion. Dead
	 * or removed actors are ignored.
	 */
	private static void activateEncounterActor(ShinobiNpcEntity.CustomEntity boss) {
		if (boss == null || !boss.func_70089_S() || boss.field_70128_L)
			return;
		if (!boss.getPersistentData().func_74767_n("iceeramen_persistent_boss_deferred_cleanup")
				&& !boss.getPersistentData().func_74767_n("iceeramen_persistent_boss_reward_pending")
				&& !boss.getPersistentData().func_74767_n("iceeramen_enhanced_clan_wave_reset_quarantine")) {
			boss.func_94061_f(false);
			boss.func_184224_h(false);
			EnhancedClanWaveEncounterSystem.activateAuthoredModes(boss);
			return;
		}
		boss.func_70624_b(null);
		boss.func_70661_as().func_75499_g();
		boss.func_213317_d(Vector3d.field_186680_a);
		boss.func_94061_f(true);
		boss.func_184224_h(true);
	}

	/**
	 * True while the cleanup or reward-pending flag is set; the attack, hurt, damage and targeting
	 * paths treat such a boss as suspended.
	 */
	private static boolean isLifecycleSuspended(@Nullable ShinobiNpcEntity.CustomEntity boss) {
		return boss != null && (boss.getPersistentData().func_74767_n("iceeramen_persistent_boss_deferred_cleanup")
				|| boss.getPersistentData().func_74767_n("iceeramen_persistent_boss_reward_pending"));
	}

	/**
	 * Writes every tag adoptOrphan and the join check read back; level, player count, multiplier,
	 * rules version, health units and phase are clamped so a reread actor carries valid values.
	 */
	private static void writeEncounterTags(ShinobiNpcEntity.CustomEntity boss, PersistentBossSiteDefinition site,
			UUID encounterId, int variantIndex, int level, int playerCount, double incomingMultiplier,
			int encounterRulesVersion, long lockedEffectiveHealthUnits, int phase, long activeSince,
			String activeDimensionId, BlockPos activeOrigin) {
		CompoundNBT tags = boss.getPersistentData();
		tags.func_186854_a("iceeramen_enhanced_clan_boss_encounter_id", encounterId);
		tags.func_74778_a("iceeramen_persistent_boss_site_id", site.getSiteId());
		tags.func_74778_a("iceeramen_persistent_boss_dimension", activeDimensionId);
		tags.func_74768_a("iceeramen_persistent_boss_origin_x", activeOrigin.func_177958_n());
		tags.func_74768_a("iceeramen_persistent_boss_origin_y", activeOrigin.func_177956_o());
		tags.func_74768_a("iceeramen_persistent_boss_origin_z", activeOrigin.func_177952_p());
		tags.func_74768_a("iceeramen_enhanced_clan_boss_variant_index", variantIndex);
		tags.func_74768_a("iceeramen_enhanced_clan_boss_locked_level", clamp(level, MIN_LOCKED_LEVEL, 100));
		tags.func_74768_a("iceeramen_enhanced_clan_boss_locked_players", Math.max(1, playerCount));
		tags.func_74780_a("iceeramen_enhanced_clan_boss_incoming_damage_multiplier",
				clampIncomingMultiplier(incomingMultiplier));
		tags.func_74768_a("iceeramen_persistent_boss_rules_version",
				Math.max(0, encounterRulesVersion));
		tags.func_74772_a("iceeramen_persistent_boss_effective_health_units",
				Math.max(0L, lockedEffectiveHealthUnits));
		tags.func_74768_a("iceeramen_enhanced_clan_boss_phase",
				clamp(phase, 1, boss.getTemplate().getCombatPhases().size()));
		tags.func_74772_a("iceeramen_enhanced_clan_boss_active_since", Math.max(0L, activeSince));
	}

	private static boolean isMatchingEncounter(ShinobiNpcEntity.CustomEntity boss, UUID encounterId) {
		UUID bossEncounter = encounterId(boss);
		return isEncounterActor(boss) && encounterId != null && encounterId.equals(bossEncounter);
	}

	/**
	 * Reads the encounter UUID tag, null when the actor or tag is absent.
	 */
	@Nullable
	private static UUID encounterId(ShinobiNpcEntity.CustomEntity boss) {
		if (boss == null || !boss.getPersistentData().func_186855_b("iceeramen_enhanced_clan_boss_encounter_id"))
			return null;
		return boss.getPersistentData().func_186857_a("iceeramen_enhanced_clan_boss_encounter_id");
	}

	private static String dimensionId(ServerWorld world) {
		return world == null ? "" : world.func_234923_W_().func_240901_a_().toString();
	}

	/**
	 * Compares the saved dimension id with this world's id string.
	 */
	private static boolean isActiveEncounterWorld(EnhancedClanBossSavedData.SiteState state, ServerWorld world) {
		return state != null && state.hasActiveEncounter() && state.getActiveDimensionId().equals(dimensionId(world));
	}

	/**
	 * Resolves the saved dimension id to a loaded server world; a malformed id or an unloaded
	 * dimension gives null.
	 */
	@Nullable
	private static ServerWorld activeEncounterWorld(MinecraftServer server, EnhancedClanBossSavedData.SiteState state) {
		if (server == null || state == null || !state.hasActiveEncounter())
			return null;
		ResourceLocation id = ResourceLocation.func_208304_a(state.getActiveDimensionId());
		if (id == null)
			return null;
		RegistryKey<World> key = RegistryKey.func_240903_a_(Registry.field_239699_ae_, id);
		return server.func_71218_a(key);
	}

	private static BlockPos activeOrigin(EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site) {
		BlockPos origin = state == null ? null : state.getActiveOrigin();
		return origin == null ? site.getAnchor() : origin;
	}

	/**
	 * Normalized dimension tag, or an empty string when the tag is missing or does not parse as a
	 * resource location.
	 */
	private static String actorDimensionId(ShinobiNpcEntity.CustomEntity boss) {
		if (boss == null)
			return "";
		CompoundNBT tags = boss.getPersistentData();
		if (!tags.func_150297_b("iceeramen_persistent_boss_dimension", 8))
			return "";
		ResourceLocation parsed = ResourceLocation.func_208304_a(tags.func_74779_i("iceeramen_persistent_boss_dimension"));
		return parsed == null ? "" : parsed.toString();
	}

	/**
	 * An untagged actor fits only the overworld and only with no origin tag at all; a tagged one
	 * needs a valid id equal to this world's and all three origin coordinates.
	 */
	private static boolean actorDimensionMatchesWorld(ShinobiNpcEntity.CustomEntity boss, ServerWorld world) {
		if (boss == null || world == null)
			return false;
		CompoundNBT tags = boss.getPersistentData();
		if (!tags.func_150297_b("iceeramen_persistent_boss_dimension", 8)) {
			return !hasAnyActorOrigin(boss) && World.field_234918_g_.equals(world.func_234923_W_());
		}
		String actorDimension = actorDimensionId(boss);
		return !actorDimension.isEmpty() && hasCompleteActorOrigin(boss)
				&& actorDimension.equals(dimensionId(world));
	}

	/**
	 * Uses the tagged origin when all three coordinates are present, otherwise the site anchor.
	 */
	private static BlockPos actorEncounterOrigin(ShinobiNpcEntity.CustomEntity boss,
			PersistentBossSiteDefinition site) {
		if (boss == null)
			return site.getAnchor();
		CompoundNBT tags = boss.getPersistentData();
		boolean hasX = tags.func_150297_b("iceeramen_persistent_boss_origin_x", Constants.NBT.TAG_ANY_NUMERIC);
		boolean hasY = tags.func_150297_b("iceeramen_persistent_boss_origin_y", Constants.NBT.TAG_ANY_NUMERIC);
		boolean hasZ = tags.func_150297_b("iceeramen_persistent_boss_origin_z", Constants.NBT.TAG_ANY_NUMERIC);
		if (hasX && hasY && hasZ) {
			return new BlockPos(tags.func_74762_e("iceeramen_persistent_boss_origin_x"),
					tags.func_74762_e("iceeramen_persistent_boss_origin_y"),
					tags.func_74762_e("iceeramen_persistent_boss_origin_z"));
		}
		return site.getAnchor();
	}

	/**
	 * One or two of the three coordinates present counts as partial.
	 */
	private static boolean hasPartialActorOrigin(ShinobiNpcEntity.CustomEntity boss) {
		int present = actorOriginFieldCount(boss);
		return present > 0 && present < 3;
	}

	private static boolean hasAnyActorOrigin(ShinobiNpcEntity.CustomEntity boss) {
		return actorOriginFieldCount(boss) > 0;
	}

	private static boolean hasCompleteActorOrigin(ShinobiNpcEntity.CustomEntity boss) {
		return actorOriginFieldCount(boss) == 3;
	}

	/**
	 * Counts the origin coordinates stored as numbers, from 0 to 3.
	 */
	private static int actorOriginFieldCount(ShinobiNpcEntity.CustomEntity boss) {
		CompoundNBT tags = boss.getPersistentData();
		int present = 0;
		present += tags.func_150297_b("iceeramen_persistent_boss_origin_x", Constants.NBT.TAG_ANY_NUMERIC) ? 1 : 0;
		present += tags.func_150297_b("iceeramen_persistent_boss_origin_y", Constants.NBT.TAG_ANY_NUMERIC) ? 1 : 0;
		present += tags.func_150297_b("iceeramen_persistent_boss_origin_z", Constants.NBT.TAG_ANY_NUMERIC) ? 1 : 0;
		return present;
	}

	private static int variantIndex(PersistentBossSiteDefinition site, String templateId) {
		return site == null ? -1 : site.indexOfTemplate(templateId);
	}

	/**
	 * A missing tag reads 0 and is clamped to 1, so untagged actors take damage unscaled.
	 */
	private static double readIncomingDamageMultiplier(ShinobiNpcEntity.CustomEntity boss) {
		return boss == null ? 1.0D
				: clampIncomingMultiplier(
						boss.getPersistentData().func_74769_h("iceeramen_enhanced_clan_boss_incoming_damage_multiplier"));
	}

	/**
	 * For example 0.5 or NaN become 1, 2.71 stays, and 5,000,000 becomes 1,000,000.
	 */
	private static double clampIncomingMultiplier(double value) {
		if (!Double.isFinite(value) || value < 1.0D)
			return 1.0D;
		return Math.min(1_000_000.0D, value);
	}

	/**
	 * Max health below 1 is treated as 1, and the result is clamped to 0 through 1.
	 */
	private static double healthFraction(ShinobiNpcEntity.CustomEntity boss) {
		return boss == null ? 1.0D
				: clampFraction(boss.func_110143_aJ() / Math.max(1.0D, boss.func_110138_aP()));
	}

	/**
	 * Non-finite input maps to 1, meaning full health rather than 0.
	 */
	private static double clampFraction(double value) {
		if (!Double.isFinite(value))
			return 1.0D;
		return Math.max(0.0D, Math.min(1.0D, value));
	}

	/**
	 * Health is read before cleanup and restored after a successful placement, where func_70634_a
	 * is called with the placed coordinates; a failed placement leaves the boss in place with
	 * target, path and motion cleared.
	 */
	private static void returnToOrigin(ServerWorld world, BlockPos origin, ShinobiNpcEntity.CustomEntity boss) {
		float retainedHealth = boss.func_110143_aJ();
		cleanupBossLifecycle(boss);
		boss.func_70624_b(null);
		boss.func_70661_as().func_75499_g();
		boss.func_213317_d(Vector3d.field_186680_a);
		if (placeAtOrigin(world, origin, boss)) {
			boss.func_70634_a(boss.func_226277_ct_(), boss.func_226278_cu_(), boss.func_226281_cx_());
			boss.func_70606_j(Math.min(retainedHealth, boss.func_110138_aP()));
			world.func_195598_a(ParticleTypes.field_197613_f, boss.func_226277_ct_(), boss.func_226278_cu_() + 0.9D,
					boss.func_226281_cx_(), 20, 0.45D, 0.45D, 0.45D, 0.04D);
		}
	}

	/**
	 * Tries the origin, then square rings of radius 1 to 4 around it, visiting only ring edge
	 * cells and, for each, the thirteen Y offsets; the first position placeForSpawn accepts wins.
	 * Radius 1 covers 8 cells and radius 4 covers 32.
	 */
	private static boolean placeAtOrigin(ServerWorld world, BlockPos origin, ShinobiNpcEntity.CustomEntity boss) {
		if (world == null || origin == null || boss == null || !world.func_175667_e(origin))
			return false;
		if (ShinobiNpcSpawnSafety.placeForSpawn(world, boss, origin, true, true))
			return true;
		for (int radius = 1; radius <= 4; radius++) {
			for (int dx = -radius; dx <= radius; dx++) {
				for (int dz = -radius; dz <= radius; dz++) {
					if (Math.abs(dx) != radius && Math.abs(dz) != radius)
						continue;
					for (int dy : SPAWN_Y_OFFSETS) {
						BlockPos candidate = origin.func_177982_a(dx, dy, dz);
						if (world.func_175667_e(candidate)
								&& ShinobiNpcSpawnSafety.placeForSpawn(world, boss, candidate, true, true))
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The origin is the boss's tagged origin, or the site anchor when no boss is given.
	 */
	private static List<ServerPlayerEntity> collectEligiblePlayers(ServerWorld world,
			PersistentBossSiteDefinition site, @Nullable ShinobiNpcEntity.CustomEntity boss, double radius) {
		return collectEligiblePlayers(world, site, boss, radius,
				boss == null ? site.getAnchor() : actorEncounterOrigin(boss, site));
	}

	/**
	 * A player must be eligible, within radius of the origin and, when a boss is given, within
	 * radius of the boss too; both use box-surface distance.
	 */
	private static List<ServerPlayerEntity> collectEligiblePlayers(ServerWorld world,
			PersistentBossSiteDefinition site, @Nullable ShinobiNpcEntity.CustomEntity boss, double radius,
			BlockPos origin) {
		List<ServerPlayerEntity> players = new ArrayList<>();
		for (ServerPlayerEntity player : world.func_217369_A()) {
			if (!isEligiblePlayer(player))
				continue;
			if (surfaceDistanceToOrigin(player, origin) > radius)
				continue;
			if (boss != null && surfaceDistance(boss, player) > radius)
				continue;
			players.add(player);
		}
		return players;
	}

	/**
	 * Narrows a caller's list to eligible players in this world within the arena radius of the
	 * origin and drops duplicate UUIDs, keeping first-occurrence order.
	 */
	private static List<ServerPlayerEntity> sanitizeLockedPlayers(ServerWorld world,
			PersistentBossSiteDefinition site, List<ServerPlayerEntity> players, BlockPos origin) {
		List<ServerPlayerEntity> result = new ArrayList<>();
		if (players == null)
			return result;
		Set<UUID> seen = new HashSet<>();
		for (ServerPlayerEntity player : players) {
			if (player == null || player.field_70170_p != world || !isEligiblePlayer(player))
				continue;
			if (surfaceDistanceToOrigin(player, origin) <= site.getArenaRadius()
					&& seen.add(player.func_110124_au()))
				result.add(player);
		}
		return result;
	}

	/**
	 * Nearest by distance to the boss, or to the anchor without a boss; ties keep the earlier
	 * player.
	 */
	@Nullable
	private static ServerPlayerEntity findNearestEligiblePlayer(ServerWorld world,
			PersistentBossSiteDefinition site, double radius, @Nullable ShinobiNpcEntity.CustomEntity boss) {
		ServerPlayerEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (ServerPlayerEntity player : collectEligiblePlayers(world, site, boss, radius)) {
			double distance = boss == null ? surfaceDistanceToOrigin(player, site.getAnchor())
					: surfaceDistance(boss, player);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = player;
			}
		}
		return best;
	}

	/**
	 * Alive players in a server world that fail both func_184812_l_ and func_175149_v.
	 */
	private static boolean isEligiblePlayer(@Nullable ServerPlayerEntity player) {
		return player != null && player.field_70170_p instanceof ServerWorld && player.func_70089_S()
				&& !player.func_184812_l_() && !player.func_175149_v();
	}

	/**
	 * Eligible, in this world, with the boss's dimension tags fitting the world, and within the
	 * arena radius of both the boss's origin and the boss.
	 */
	private static boolean isContributionEligible(@Nullable ServerPlayerEntity player, ServerWorld world,
			PersistentBossSiteDefinition site, ShinobiNpcEntity.CustomEntity boss) {
		return player != null && player.field_70170_p == world && isEligiblePlayer(player)
				&& actorDimensionMatchesWorld(boss, world)
				&& surfaceDistanceToOrigin(player, actorEncounterOrigin(boss, site)) <= site.getArenaRadius()
				&& surfaceDistance(boss, player) <= site.getArenaRadius();
	}

	/**
	 * Reads each player's progression level and averages them through lockedBossLevel.
	 */
	private static int lockedAverageLevel(List<ServerPlayerEntity> players) {
		int[] levels = new int[players == null ? 0 : players.size()];
		for (int index = 0; index < levels.length; index++) {
			levels[index] = ProgressionSystem.getLevel(players.get(index));
		}
		return lockedBossLevel(levels);
	}

	/**
	 * Like surfaceDistance but ignoring height; either entity null gives infinity.
	 */
	public static double horizontalSurfaceDistance(Entity first, Entity second) {
		if (first == null || second == null)
			return Double.POSITIVE_INFINITY;
		AxisAlignedBB left = first.func_174813_aQ();
		AxisAlignedBB right = second.func_174813_aQ();
		double dx = intervalGap(left.field_72340_a, left.field_72336_d, right.field_72340_a, right.field_72336_d);
		double dz = intervalGap(left.field_72339_c, left.field_72334_f, right.field_72339_c, right.field_72334_f);
		return Math.sqrt(dx * dx + dz * dz);
	}

	/**
	 * Gap between the two bounding boxes along each axis, zero where they overlap; boxes 2 apart
	 * in X and overlapping in Y and Z are 2 apart.
	 */
	public static double surfaceDistance(Entity first, Entity second) {
		if (first == null || second == null)
			return Double.POSITIVE_INFINITY;
		AxisAlignedBB left = first.func_174813_aQ();
		AxisAlignedBB right = second.func_174813_aQ();
		double dx = intervalGap(left.field_72340_a, left.field_72336_d, right.field_72340_a, right.field_72336_d);
		double dy = intervalGap(left.field_72338_b, left.field_72337_e, right.field_72338_b, right.field_72337_e);
		double dz = intervalGap(left.field_72339_c, left.field_72334_f, right.field_72339_c, right.field_72334_f);
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	public static double horizontalSurfaceDistanceToAnchor(Entity entity) {
		return horizontalSurfaceDistanceToAnchor(entity, PersistentBossSiteRegistry.get("enhanced_clan"));
	}

	/**
	 * Horizontal gap from the entity's box to the anchor block's center.
	 */
	private static double horizontalSurfaceDistanceToAnchor(Entity entity, PersistentBossSiteDefinition site) {
		if (entity == null)
			return Double.POSITIVE_INFINITY;
		AxisAlignedBB box = entity.func_174813_aQ();
		double anchorX = site.getAnchor().func_177958_n() + 0.5D;
		double anchorZ = site.getAnchor().func_177952_p() + 0.5D;
		double dx = pointIntervalGap(anchorX, box.field_72340_a, box.field_72336_d);
		double dz = pointIntervalGap(anchorZ, box.field_72339_c, box.field_72334_f);
		return Math.sqrt(dx * dx + dz * dz);
	}

    public static double surfaceDistanceToAnchor(Entity entity) {
        return surfaceDistanceToAnchor(entity, PersistentBossSiteRegistry.get("enhanced_clan"));
    }

    private static double surfaceDistanceToAnchor(Entity entity, PersistentBossSiteDefinition site) {
        return surfaceDistanceToOrigin(entity, site.getAnchor());
    }

    /**
     * Origin (10, 64, 10) gives the point (10.5, 64, 10.5); a box spanning X 12 to 12.6 and
     * overlapping in Y and Z is 1.5 away.
     */
    private static double surfaceDistanceToOrigin(Entity entity, BlockPos origin) {
        if (entity == null || origin == null) {
            return Double.POSITIVE_INFINITY;
        }
        AxisAlignedBB box = entity.func_174813_aQ();
        double anchorX = origin.func_177958_n() + 0.5D;
        double anchorY = origin.func_177956_o();
        double anchorZ = origin.func_177952_p() + 0.5D;
        double dx = pointIntervalGap(anchorX, box.field_72340_a, box.field_72336_d);
        double dy = pointIntervalGap(anchorY, box.field_72338_b, box.field_72337_e);
        double dz = pointIntervalGap(anchorZ, box.field_72339_c, box.field_72334_f);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Intervals [0, 1] and [3, 4] are 2 apart; touching or overlapping intervals give 0.
     */
    private static double intervalGap(double minA, double maxA, double minB, double maxB) {
        if (maxA < minB) {
            return minB - maxA;
        }
        if (maxB < minA) {
            return minA - maxB;
        }
        return 0.0D;
    }

    /**
     * 0 when the point lies inside the interval, else the distance to the nearer end.
     */
    private static double pointIntervalGap(double point, double min, double max) {
        return point < min ? min - point : point > max ? point - max : 0.0D;
    }

    /**
     * Tries the owner chain of func_76346_g() first, then of func_76364_f(), each with a fresh
     * visited set.
     */
    @Nullable
    private static ShinobiNpcEntity.CustomEntity resolveResponsibleBoss(
            @Nullable DamageSource source, @Nullable World targetWorld
    ) {
        if (source == null || !(targetWorld instanceof ServerWorld)) {
            return null;
        }
        ServerWorld world = (ServerWorld) targetWorld;
        ShinobiNpcEntity.CustomEntity boss = resolveBossOwner(
                source.func_76346_g(), world, 0, new HashSet<UUID>()
        );
        return boss != null ? boss : resolveBossOwner(
                source.func_76364_f(), world, 0, new HashSet<UUID>()
        );
    }

    /**
     * Walks from an entity to the encounter actor that owns it: the entity itself, its projectile
     * owner or reflective entity getters, then UUID getters looked up in the world, then entity id
     * getters. The visited set stops cycles and the depth limit stops long chains.
     */
    @Nullable
    private static ShinobiNpcEntity.CustomEntity resolveBossOwner(
            @Nullable Entity entity, ServerWorld world, int depth, Set<UUID> visited
    ) {
        if (entity == null || depth > OWNER_RESOLUTION_DEPTH || !visited.add(entity.func_110124_au())) {
            return null;
        }
        if (entity instanceof ShinobiNpcEntity.CustomEntity
                && isEncounterActor((ShinobiNpcEntity.CustomEntity) entity)) {
            return (ShinobiNpcEntity.CustomEntity) entity;
        }

        // Projectiles use their owner first; other entities fall back to reflective getters in the
        // listed order.
        Entity owner = entity instanceof ProjectileEntity
                ? ((ProjectileEntity) entity).func_234616_v_() : null;
        if (owner == null) {
            owner = invokeEntityGetter(entity, new String[]{
                    "getOwner", "getOwnerEntity", "getShooter", "func_234616_v_",
                    "getRenderOwner", "getCaster"
            });
        }
        ShinobiNpcEntity.CustomEntity boss = resolveBossOwner(owner, world, depth + 1, visited);
        if (boss != null) {
            return boss;
        }

        // A UUID owner is looked up in this world only, so an owner in another dimension is not
        // found.
        UUID ownerId = invokeUuidGetter(entity, new String[]{
                "getOwnerUUID", "getOwnerUniqueId", "getOwnerId", "getShooterUUID",
                "getCasterUUID"
        });
        if (ownerId != null) {
            boss = resolveBossOwner(world.func_217461_a(ownerId), world, depth + 1, visited);
            if (boss != null) {
                return boss;
            }
        }

        // Negative entity ids are rejected by invokeIntGetter.
        Integer ownerEntityId = invokeIntGetter(entity, new String[]{
                "getOwnerEntityId", "getOwnerId", "getShooterEntityId", "getCasterEntityId"
        });
        return ownerEntityId == null ? null : resolveBossOwner(
                world.func_73045_a(ownerEntityId.intValue()), world, depth + 1, visited
        );
    }

    @Nullable
    private static Entity invokeEntityGetter(Entity entity, String[] names) {
        for (String name : names) {
            Object value = invokeNoArg(entity, name);
            if (value instanceof Entity) {
                return (Entity) value;
            }
        }
        return null;
    }

    @Nullable
    private static UUID invokeUuidGetter(Entity entity, String[] names) {
        for (String name : names) {
            Object value = invokeNoArg(entity, name);
            if (value instanceof UUID) {
                return (UUID) value;
            }
        }
        return null;
    }

    @Nullable
    private static Integer invokeIntGetter(Entity entity, String[] names) {
        for (String name : names) {
            Object value = invokeNoArg(entity, name);
            if (value instanceof Integer && ((Integer) value).intValue() >= 0) {
                return (Integer) value;
            }
        }
        return null;
    }

    /**
     * Per-class cache of public no-argument methods by name, with NO_METHOD marking names that are
     * absent so the lookup is not repeated.
     */
    private static final ConcurrentHashMap<
            Class<?>, ConcurrentHashMap<String, Object>
            > NO_ARG_METHODS = new ConcurrentHashMap<>();
    private static final Object NO_METHOD = new Object();

    /**
     * getMethod finds public methods, inherited ones included; access and invocation errors return
     * null.
     */
    @Nullable
    private static Object invokeNoArg(Entity entity, String name) {
        ConcurrentHashMap<String, Object> byName = NO_ARG_METHODS.computeIfAbsent(
                entity.getClass(), type -> new ConcurrentHashMap<String, Object>()
        );
        Object found = byName.get(name);
        if (found == null) {
            try {
                found = entity.getClass().getMethod(name);
            } catch (NoSuchMethodException ignored) {
                found = NO_METHOD;
            }
            byName.put(name, found);
        }
        if (found == NO_METHOD) {
            return null;
        }
        try {
            return ((Method) found).invoke(entity);
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return null;
        }
    }

    @Nullable
    public static ServerPlayerEntity resolveContributionPlayer(
            DamageSource source, ServerWorld world
    ) {
        return ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(source, world);
    }

    @Nullable
    public static ServerPlayerEntity resolveContributionPlayer(
            DamageSource source, Entity target, ServerWorld world
    ) {
        return resolveResponsiblePlayer(source, target, world);
    }

    @Nullable
    private static ServerPlayerEntity resolveResponsiblePlayer(
            DamageSource source, Entity target, ServerWorld world
    ) {
        return ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(source, target, world);
    }

    private static boolean durablyCancelLoadedEncounters(
            CommandSource source, MinecraftServer server,
            EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site
    ) {
        return durablyCancelLoadedEncounters(source, server, state, site, null);
    }

    /**
     * Makes every encounter of the site terminal in the overworld ledger, from saved state and
     * from loaded actors in all worlds, except the excluded id. The first failure stops the loop
     * and reports it, so callers leave actors and state unchanged; encounters already made
     * terminal stay terminal.
     */
    private static boolean durablyCancelLoadedEncounters(
            CommandSource source, MinecraftServer server,
            EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site,
            @Nullable UUID excludedEncounterId
    ) {
        ServerWorld ledgerWorld = server == null ? null : server.func_71218_a(World.field_234918_g_);
        if (ledgerWorld == null) {
            source.func_197021_a(new StringTextComponent(
                    "Persistent boss cancellation requires the overworld ledger."
            ));
            return false;
        }
        Set<UUID> encounters = new HashSet<UUID>();
        if (state.getActiveEncounterId() != null
                && !state.getActiveEncounterId().equals(excludedEncounterId)) {
            encounters.add(state.getActiveEncounterId());
        }
        for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(server, site)) {
            UUID id = encounterId(boss);
            if (id != null && !id.equals(excludedEncounterId)) {
                encounters.add(id);
            }
        }
        // The command source's entity, if any, is passed to the ledger as the canceller.
        Entity actor = source.func_197022_f();
        UUID actorId = actor == null ? null : actor.func_110124_au();
        for (UUID encounterId : encounters) {
            try {
                terminalOrCancelEncounter(ledgerWorld, site, encounterId, actorId);
            } catch (RuntimeException exception) {
                source.func_197021_a(new StringTextComponent(
                        "Could not durably cancel " + site.getSiteId()
                                + " boss " + encounterId + ": " + exception.getMessage()
                ));
                return false;
            }
        }
        return true;
    }

    /**
     * Reads through the world's index, which may first be rebuilt by loadedBossIndex.
     */
    private static List<ShinobiNpcEntity.CustomEntity> loadedBosses(
            ServerWorld world, PersistentBossSiteDefinition site
    ) {
        return world == null || site == null
                ? Collections.emptyList()
                : loadedBossIndex(world).snapshot(world, site.getSiteId());
    }

    /**
     * Event-path registration into the world's current index, created if needed; actors failing
     * the encounter checks are ignored.
     */
    private static void registerLoadedBoss(ServerWorld world, ShinobiNpcEntity.CustomEntity actor) {
        if (world == null || actor == null || actor.field_70170_p != world
                || !isEncounterActor(actor)) {
            return;
        }
        PersistentBossSiteDefinition site = siteForActor(actor);
        if (site == null || !site.getSiteId().equals(persistentBossSiteId(actor))) {
            return;
        }
        LoadedBossIndex index = LOADED_BOSS_INDEXES.get(world);
        if (index == null) {
            index = new LoadedBossIndex();
            LOADED_BOSS_INDEXES.put(world, index);
        }
        index.register(actor, site.getSiteId(), encounterId(actor));
    }

    /**
     * Returns the world's index, rebuilding it from a full entity scan when due. The rebuild fills
     * a fresh index and swaps it in only after the scan completed; a failed scan keeps the
     * event-maintained index and retries in 100 ticks.
     */
    private static LoadedBossIndex loadedBossIndex(ServerWorld world) {
        LoadedBossIndex current = LOADED_BOSS_INDEXES.get(world);
        if (current == null) {
            current = new LoadedBossIndex();
            LOADED_BOSS_INDEXES.put(world, current);
        }
        long now = world.func_82737_E();
        if (!loadedBossIndexRepairDue(
                current.initialized, now, current.lastRepairAttemptTick, current.nextRepairTick)) {
            return current;
        }
        current.lastRepairAttemptTick = now;
        LoadedBossIndex rebuilt = new LoadedBossIndex();
        rebuilt.lastRepairAttemptTick = now;
        try {
            world.getEntities()
                    .filter(entity -> entity instanceof ShinobiNpcEntity.CustomEntity)
                    .forEach(entity -> registerLoadedBoss(world, (ShinobiNpcEntity.CustomEntity) entity, rebuilt));
            rebuilt.initialized = true;
            // The first successful scan schedules the next at a dimension-dependent offset within
            // 6000 ticks; later scans come every 6000.
            long delay = current.initialized
                    ? 6000L : bossIndexRepairPhase(
                            world.func_234923_W_().func_240901_a_().toString(), 6000L
                    );
            rebuilt.nextRepairTick = boundedFutureTick(now, delay);
            LOADED_BOSS_INDEXES.put(world, rebuilt);
            return rebuilt;
        } catch (RuntimeException scanFailure) {
            // Keep the existing event-maintained index and retry soon.
            current.nextRepairTick = boundedFutureTick(now, 100L);
            IceeramenMod.LOGGER.warn(
                    "Could not rebuild the persistent boss lifecycle index for {};"
                            + " the existing event-backed index remains active.",
                    world.func_234923_W_().func_240901_a_(), scanFailure
            );
            return current;
        }
    }

    /**
     * Uninitialized with a last attempt at 1000 is due from 1100; initialized with next repair at
     * 7000 is due at 7000.
     */
    static boolean loadedBossIndexRepairDue(
            boolean initialized, long now, long lastAttempt, long nextRepairTick
    ) {
        if (lastAttempt != Long.MIN_VALUE && now < lastAttempt) {
            return true; // The server clock went backwards; make the repair pass immediate.
        }
        if (!initialized) {
            return lastAttempt == Long.MIN_VALUE || now - lastAttempt >= 100L;
        }
        return nextRepairTick == Long.MIN_VALUE || now >= nextRepairTick;
    }

    /**
     * Offset from 1 to interval − 1 from the dimension id's hash, so worlds first rebuild on
     * different ticks; with 6000 it lies in 1 to 5999, and a null id gives 1.
     */
    static long bossIndexRepairPhase(String dimensionId, long interval) {
        long boundedInterval = Math.max(2L, interval);
        int hash = dimensionId == null ? 0 : dimensionId.hashCode();
        return 1L + Math.floorMod(hash, boundedInterval - 1L);
    }

    /**
     * Delay floored at 1; sums that would overflow give Long.MAX_VALUE.
     */
    private static long boundedFutureTick(long now, long delay) {
        long boundedDelay = Math.max(1L, delay);
        return now > Long.MAX_VALUE - boundedDelay ? Long.MAX_VALUE : now + boundedDelay;
    }

    /**
     * Same checks as the event path, but into the index being rebuilt.
     */
    private static void registerLoadedBoss(
            ServerWorld world, ShinobiNpcEntity.CustomEntity actor, LoadedBossIndex index
    ) {
        if (world == null || actor == null || index == null
                || actor.field_70170_p != world || !isEncounterActor(actor)) {
            return;
        }
        PersistentBossSiteDefinition site = siteForActor(actor);
        UUID actorEncounterId = encounterId(actor);
        if (site == null || actorEncounterId == null
                || !site.getSiteId().equals(persistentBossSiteId(actor))) {
            return;
        }
        index.register(actor, site.getSiteId(), actorEncounterId);
    }

    /**
     * Collects each server world's site actors in the server's world order.
     */
    private static List<ShinobiNpcEntity.CustomEntity> loadedBosses(
            MinecraftServer server, PersistentBossSiteDefinition site
    ) {
        List<ShinobiNpcEntity.CustomEntity> result = new ArrayList<ShinobiNpcEntity.CustomEntity>();
        if (server == null || site == null) {
            return result;
        }
        for (ServerWorld world : server.func_212370_w()) {
            result.addAll(loadedBosses(world, site));
        }
        return result;
    }

    private static int removeLoadedBosses(
            ServerWorld world, PersistentBossSiteDefinition site
    ) {
        int removed = 0;
        for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(world, site)) {
            cleanupBossLifecycle(boss);
            boss.func_70106_y();
            removed++;
        }
        return removed;
    }

    private static int removeLoadedBosses(MinecraftServer server, PersistentBossSiteDefinition site) {
        return removeLoadedBosses(server, site, null);
    }

    private static int removeLoadedBosses(
            MinecraftServer server, PersistentBossSiteDefinition site,
            @Nullable UUID excludedEncounterId
    ) {
        int removed = 0;
        for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(server, site)) {
            if (excludedEncounterId != null && excludedEncounterId.equals(encounterId(boss))) {
                continue;
            }
            cleanupBossLifecycle(boss);
            boss.func_70106_y();
            removed++;
        }
        return removed;
    }

    /**
     * Removes only the actors tagged with this encounter and returns how many.
     */
    private static int removeLoadedBossesForEncounter(
            ServerWorld world, PersistentBossSiteDefinition site, UUID encounterId
    ) {
        int removed = 0;
        for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(world, site)) {
            if (encounterId.equals(encounterId(boss))) {
                cleanupBossLifecycle(boss);
                boss.func_70106_y();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Cancels the death and sets the boss to exactly 1 health.
     */
    private static void cancelBossDeath(
            LivingDeathEvent event, ShinobiNpcEntity.CustomEntity boss
    ) {
        event.setCanceled(true);
        boss.func_70606_j(1.0F);
    }

    /**
     * Local state clearing plus full interruption, which also removes the boss's jutsu entities.
     */
    static void cleanupBossLifecycle(@Nullable ShinobiNpcEntity.CustomEntity boss) {
        if (boss == null) {
            return;
        }
        cleanupBossLifecycleLocal(boss);
        interruptHeldActions(boss);
    }

    public static void cleanupManagedEncounterActor(
            @Nullable ShinobiNpcEntity.CustomEntity actor
    ) {
        cleanupBossLifecycle(actor);
    }

    /**
     * Clears per-boss jutsu and movement state without removing world entities, which is why join,
     * unload and freeze paths use it.
     */
    public static void cleanupBossLifecycleLocal(@Nullable ShinobiNpcEntity.CustomEntity boss) {
        if (boss == null) {
            return;
        }
        NpcTacticalSpacingController.cancelAerialMovement(boss);
        ShinobiNpcCombatBrain.cancelDustChannelLocal(boss);
        NpcModernJutsuAdapters.clearScorchCommitmentState(boss);
        NpcModernJutsuAdapters.clearDemonicIceMirrorsState(boss);

        ChidoriJutsuCastHelper.clearNpcActiveState(boss);
        ChidoriCurrentJutsuCastHelper.clearNpcActiveState(boss);
        ChidoriSpearJutsuCastHelper.clearNpcActiveState(boss);
        KirinCastHelper.clearNpcActiveState(boss);
    }

    /**
     * Throws when the overworld is unavailable, so admin commands fail loudly.
     */
    private static ServerWorld overworld(CommandSource source) {
        ServerWorld world = source.func_197028_i().func_71218_a(World.field_234918_g_);
        if (world == null) {
            throw new IllegalStateException("Enhanced clan boss requires the overworld.");
        }
        return world;
    }

    /**
     * Null source is refused silently; missing permission level 2 gets an error message.
     */
    private static boolean requireAdmin(@Nullable CommandSource source) {
        if (source == null) {
            return false;
        }
        if (source.func_197034_c(2)) {
            return true;
        }
        source.func_197021_a(
                new StringTextComponent("You need permission level 2 to manage the enhanced clan boss.")
        );
        return false;
    }

    /**
     * For example safeAdd(-50, 20) gives 0, and a sum that would overflow gives Long.MAX_VALUE.
     */
    private static long safeAdd(long value, long increment) {
        if (increment <= 0L) {
            return Math.max(0L, value);
        }
        return value > Long.MAX_VALUE - increment
                ? Long.MAX_VALUE : Math.max(0L, value + increment);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Millionths back to health with three decimals: 2,500,000 prints 2.500.
     */
    private static String formatDamageUnits(long units) {
        return String.format(Locale.ROOT, "%.3f", Math.max(0L, units) / 1_000_000.0D);
    }

    /**
     * Trimmed message cut to 160 characters; a blank message falls back to the exception's simple
     * class name.
     */
    private static String safeFailureMessage(Throwable failure) {
        if (failure == null || failure.getMessage() == null
                || failure.getMessage().trim().isEmpty()) {
            return failure == null ? "unknown failure" : failure.getClass().getSimpleName();
        }
        String message = failure.getMessage().trim();
        return message.length() <= 160 ? message : message.substring(0, 160);
    }

    /**
     * Ticks at 20 per second: 6000 prints 5m 0s and 1234 prints 1m 1s.
     */
    private static String formatTicks(long ticks) {
        long seconds = Math.max(0L, ticks) / 20L;
        return (seconds / 60L) + "m " + (seconds % 60L) + "s";
    }

}
