/*
 * Runs persistent world-boss encounters at registered overworld sites. It spawns, tracks, restores
 * and removes the boss actor of each site, scales the actor's health and damage to the players
 * locked in at spawn, and settles contribution-based rewards through the economy ledger. A
 * world-tick handler walks every site every TICK_INTERVAL ticks and moves it through
 * reconciliation, recovery, live ticking or spawning. Durable per-site state lives in
 * EnhancedClanBossSavedData and is mirrored into each actor's persistent NBT, so either side can
 * be rebuilt from the other. Forge event handlers gate actors on joining, attacks, hurt, damage
 * and death: they turn stored damage into effective damage units and freeze a lethal roster before
 * settling. Boss bars, the add whitelist and a deferred-cleanup queue live only in memory and are
 * released on overworld unload and server stop.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.mcreator.iceeramen.systems.jutsu.ChidoriCurrentJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriSpearJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.GreatFireballProjectiles;
import net.mcreator.iceeramen.systems.jutsu.ItachiAmaterasuSystem;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.KirinCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KirinProjectiles;
import net.mcreator.iceeramen.systems.jutsu.LightningJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.WaterDragonProjectiles;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.NpcJutsuDefinition;
import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.mcreator.iceeramen.systems.missions.NpcModernJutsuAdapters;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcCombatBrain;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.minecraft.command.CommandSource;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.pathfinding.Path;
import net.minecraft.util.ClassInheritanceMultiMap;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.BossInfo;
import net.minecraft.world.Difficulty;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EnhancedClanBossSystem {
	/**
	 * Encounter type given to configure for actors of the enhanced_clan site; createBoss gives
	 * actors of every other site PERSISTENT_ENCOUNTER_TYPE instead.
	 */
	public static final String ENCOUNTER_TYPE = "enhanced_clan_boss";
	private static final String PERSISTENT_ENCOUNTER_TYPE = "persistent_world_boss";
	public static final BlockPos SPAWN_ANCHOR = new BlockPos(708, 67, 1328);
	public static final int VARIANT_COUNT = 15;
	/**
	 * Default cooldown for the two-argument remainingRespawnTicks; paths driven by a site pass
	 * that site's own respawn ticks. At the 20 ticks per second that formatTicks assumes, 6000
	 * ticks reads as 5m 0s.
	 */
	public static final int RESPAWN_TICKS = 6000;
	public static final double ACTIVATION_RADIUS = 32.0D;
	/**
	 * Fallback arena radius for siteArenaRadius when an actor resolves to no site; live sites
	 * supply their own radius.
	 */
	public static final double ARENA_RADIUS = 64.0D;
	// Extra backing-health multiplier applied before level and player scaling.
	public static final double PERSISTENT_BOSS_HEALTH_SCALE = 1.25D;
	// Multiplier applied to damage dealt by persistent boss actors.
	public static final double OUTGOING_DAMAGE_SCALE = 1.0625D;
	/**
	 * Attack damage and follow range are written as base attribute values in createBoss, after
	 * configure has applied the template.
	 */
	public static final double BOSS_ATTACK_DAMAGE = 10.0D;
	public static final double BOSS_FOLLOW_RANGE = 64.0D;
	/**
	 * Lowest level an encounter can be locked at. lockedBossLevel, createBoss, adoptOrphan and
	 * writeEncounterTags all clamp levels to this floor and to 100.
	 */
	public static final int MIN_LOCKED_LEVEL = 30;
	public static final int LOCKED_LEVEL_OFFSET = 4;
	/**
	 * Encounters tagged with this rules version track contribution and settle rewards. Version 0
	 * is treated as legacy, and adoptOrphan rejects any other value.
	 */
	public static final int CURRENT_ENCOUNTER_RULES_VERSION = 2;
	/**
	 * Fixed-point scale for effective health and damage stored as longs. One health point is one
	 * million units, so 2.5 effective damage becomes 2,500,000 units; formatDamageUnits divides
	 * back to health.
	 */
	public static final long DAMAGE_UNITS_PER_HEALTH = 1_000_000L;

	/**
	 * Keys written into an actor's persistent data. The encounter and site tags let a loaded
	 * entity be recognised as an encounter actor after a save and reload.
	 */
	public static final String PHASE_KEY = "iceeramen_enhanced_clan_boss_phase";
	public static final String ENCOUNTER_ID_KEY = "iceeramen_enhanced_clan_boss_encounter_id";
	public static final String SITE_ID_KEY = "iceeramen_persistent_boss_site_id";

	/**
	 * Locked encounter parameters that writeEncounterTags mirrors on the actor, so that
	 * adoptOrphan can rebuild site state from the entity alone.
	 */
	private static final String VARIANT_INDEX_KEY = "iceeramen_enhanced_clan_boss_variant_index";
	private static final String LOCKED_LEVEL_KEY = "iceeramen_enhanced_clan_boss_locked_level";
	private static final String LOCKED_PLAYER_COUNT_KEY = "iceeramen_enhanced_clan_boss_locked_players";
	private static final String INCOMING_DAMAGE_MULTIPLIER_KEY = "iceeramen_enhanced_clan_boss_incoming_damage_multiplier";
	private static final String ACTIVE_SINCE_KEY = "iceeramen_enhanced_clan_boss_active_since";
	private static final String ENCOUNTER_RULES_VERSION_KEY = "iceeramen_persistent_boss_rules_version";
	private static final String LOCKED_EFFECTIVE_HEALTH_UNITS_KEY = "iceeramen_persistent_boss_effective_health_units";
	/**
	 * Compound copy of the site's contribution records kept on the actor.
	 * restoreActorContributionMirror reads it back into state each tick, and an absent copy
	 * disables the site.
	 */
	private static final String CONTRIBUTION_MIRROR_KEY = "iceeramen_persistent_boss_contribution";
	/**
	 * Either flag marks the actor as suspended: isLifecycleSuspended makes the handlers cancel its
	 * attacks and damage, and activateEncounterActor will not unfreeze it.
	 */
	private static final String REWARD_SETTLEMENT_PENDING_KEY = "iceeramen_persistent_boss_reward_pending";
	private static final String DEFERRED_LIFECYCLE_CLEANUP_KEY =
			"iceeramen_persistent_boss_deferred_cleanup";
	/**
	 * Targeting bookkeeping read by assignTarget and isTargetSwitchBlocked: the current target,
	 * when it was chosen, offensive actions since then, the melee lock, and the last dropped
	 * target with its penalty deadline.
	 */
	private static final String TARGET_UUID_KEY = "iceeramen_enhanced_clan_boss_target";
	private static final String TARGET_SINCE_KEY = "iceeramen_enhanced_clan_boss_target_since";
	private static final String TARGET_ACTION_COUNT_KEY = "iceeramen_enhanced_clan_boss_target_actions";
	private static final String LAST_OFFENSIVE_ACTION_KEY =
			"iceeramen_enhanced_clan_boss_last_offensive_action";
	private static final String MELEE_COMMITMENT_UNTIL_KEY =
			"iceeramen_enhanced_clan_boss_melee_commitment_until";
	private static final String PREVIOUS_TARGET_UUID_KEY =
			"iceeramen_enhanced_clan_boss_previous_target";
	private static final String PREVIOUS_TARGET_PENALTY_KEY =
			"iceeramen_enhanced_clan_boss_previous_penalty_until";
	/**
	 * Compound keyed by player UUID string; each value is a pressure record using the field names
	 * below.
	 */
	private static final String PRESSURE_RECORDS_KEY =
			"iceeramen_enhanced_clan_boss_pressure";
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
	 * NBT type id of a compound tag. It is used to read the recent-damage list and to check that
	 * the contribution mirror exists with the right type.
	 */
	private static final int TAG_COMPOUND = 10;
	private static final int TICK_INTERVAL = 5;
	/**
	 * Ticks an active encounter must go without a loaded actor, with its anchor loaded, before
	 * restoreActiveBoss spawns a replacement.
	 */
	private static final int MISSING_ENTITY_RECOVERY_TICKS = 100;
	/**
	 * Ticks after the last offensive action during which the current target is kept.
	 */
	private static final int TARGET_SWITCH_RECOVERY_TICKS = 12;
	/**
	 * Length of the melee lock set by onMeleeCommitment; isTargetSwitchBlocked honours it.
	 */
	private static final int MELEE_COMMITMENT_TICKS = 20;
	/**
	 * A non-current candidate's route verdict is reused for ROUTE_RECHECK_TICKS, and an
	 * unreachable verdict bars that candidate for UNREACHABLE_TICKS.
	 */
	private static final int ROUTE_RECHECK_TICKS = 20;
	private static final int UNREACHABLE_TICKS = 100;
	/**
	 * Recent threat entries fade linearly to zero over RECENT_THREAT_LIFETIME_TICKS and also lose
	 * 35 percent every RECENT_THREAT_STEP_TICKS. A record left untouched for PRESSURE_PURGE_TICKS
	 * is deleted.
	 */
	private static final int RECENT_THREAT_LIFETIME_TICKS = 240;
	private static final int RECENT_THREAT_STEP_TICKS = 100;
	private static final int PRESSURE_PURGE_TICKS = 1_200;
	/**
	 * Cap on recent-damage entries per player; the oldest entries are dropped first.
	 */
	private static final int MAX_RECENT_DAMAGE_ENTRIES = 256;
	private static final int MAX_STATUS_CONTRIBUTORS = 10;
	/**
	 * Upper bound for cumulative and recent pressure values, so repeated sums stay finite.
	 */
	private static final double MAX_PRESSURE_VALUE = 1_000_000_000_000.0D;
	private static final int PHASE_TRANSITION_RECOVERY_TICKS = 20;
	/**
	 * Maximum recursion depth when following owner links from a damage source. Depths 0 through 6
	 * are inspected, so at most seven entities are checked per chain.
	 */
	private static final int OWNER_RESOLUTION_DEPTH = 6;
	/**
	 * Vertical offsets placeAtAnchor tries for each column, nearest first, alternating up then
	 * down.
	 */
	private static final int[] SPAWN_Y_OFFSETS = new int[] {0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6};
	/**
	 * Main health bar for each encounter id, created on demand by updateBossBar. It is held in
	 * memory only, so bars are rebuilt by ticking after a restart.
	 */
	private static final Map<UUID, ServerBossInfo> BOSS_BARS = new HashMap<>();
	/**
	 * Per-encounter map from player UUID to that player's private contribution bar.
	 */
	private static final Map<UUID, Map<UUID, ServerBossInfo>> CONTRIBUTION_BARS = new HashMap<>();
	/**
	 * UUIDs of actors that createBoss is adding at this moment. onEntityJoinWorld lets exactly
	 * these through, and createBoss removes the id in a finally block once the add returns.
	 */
	private static final Set<UUID> AUTHORIZED_ENTITY_ADDS = new HashSet<>();
	/**
	 * Bound on the in-memory cleanup queue. Actors beyond it still carry the NBT flag that
	 * drainDeferredLifecycleCleanup scans for.
	 */
	private static final int MAX_DEFERRED_LIFECYCLE_CLEANUPS = 256;
	private static final Map<UUID, ShinobiNpcEntity.CustomEntity> DEFERRED_LIFECYCLE_CLEANUPS =
			new HashMap<>();

	private EnhancedClanBossSystem() {}

	/**
	 * Drives every persistent boss site from overworld ticks. The deferred cleanup queue drains on
	 * both tick phases, while site work runs only in the END phase.
	 */
	@SubscribeEvent
	public static void onWorldTick(TickEvent.WorldTickEvent event) {
		if (event.world.field_72995_K || !(event.world instanceof ServerWorld)) {
			return;
		}

		ServerWorld world = (ServerWorld) event.world;
		if (!World.field_234918_g_.equals(world.func_234923_W_())) {
			return;
		}
		// Drained before the phase check, so actors frozen on the previous tick, including those
		// frozen by onEntityJoinWorld during chunk loads, are cleaned up on the next tick phase.
		drainDeferredLifecycleCleanup(world);
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		// Site bookkeeping runs only every TICK_INTERVAL ticks.
		if (world.func_82737_E() % TICK_INTERVAL != 0L) {
			return;
		}

		// now is the same game tick for every site in this pass, so cooldown comparisons across
		// sites agree.
		EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(world);
		long now = world.func_82737_E();
		for (PersistentBossSiteDefinition site : PersistentBossSiteRegistry.all()) {
			tickSite(world, data, site, now);
		}
	}

	/**
	 * Advances one site through a fixed ladder and stops at the first rung that applies: disabled,
	 * ledger terminal, legacy reset, frozen settlement retry, peaceful removal, live actor,
	 * orphan, missing-actor recovery and finally a new spawn. The early rungs protect rewards;
	 * moving a later branch above them would tick or spawn a boss whose encounter is already
	 * settled or suspended.
	 */
	private static void tickSite(
			ServerWorld world,
			EnhancedClanBossSavedData data,
			PersistentBossSiteDefinition site,
			long now) {
		EnhancedClanBossSavedData.SiteState state = data.getOrCreateSite(site.getSiteId());
		// A disabled site keeps its state but freezes every loaded actor and hides the bars, for
		// as long as the state reports disabled.
		if (state.isDisabled()) {
			for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(world, site)) {
				closeBossBar(encounterId(boss));
				freezeDuplicate(boss);
			}
			return;
		}
		// Checked first, so an encounter the ledger has already closed is finished here instead of
		// being ticked again.
		if (reconcileTerminalEncounter(world, state, site, now)) {
			return;
		}
		// Legacy encounters are cancelled in the ledger and reset without a cooldown. A failure
		// leaves them active with their actors frozen, so the reset is tried again on the next
		// pass.
		if (state.hasActiveEncounter() && state.isLegacyRulesEncounter()) {
			resetLegacyEncounter(world, state, site);
			return;
		}
		// A frozen lethal snapshot means a kill was recorded but its settlement did not finish;
		// nothing else runs for the site until the retry succeeds.
		if (state.getFrozenLethalSnapshot() != null) {
			retryFrozenSettlement(world, state, site, null);
			return;
		}
		// On peaceful difficulty loaded actors are removed and the bar closed, but the encounter
		// stays active in state, so it can be restored after the difficulty changes.
		if (world.func_175659_aa() == Difficulty.PEACEFUL) {
			UUID activeEncounter = state.getActiveEncounterId();
			if (activeEncounter != null) {
				removeLoadedBossesForEncounter(world, site, activeEncounter);
				closeBossBar(activeEncounter);
				state.clearMissing();
			}
			return;
		}

		// A live actor is unfrozen, duplicates are resolved and the missing timer is reset before
		// the normal tick.
		ShinobiNpcEntity.CustomEntity active = findActiveBoss(world, state, site);
		if (active != null) {
			activateEncounterActor(active);
			cancelDuplicateBosses(world, state, site, active);
			state.clearMissing();
			tickActiveBoss(world, state, site, active, now);
			return;
		}

		// An actor tagged for this site but not bound to the active encounter is either closed
		// against the ledger or adopted as the site's encounter.
		ShinobiNpcEntity.CustomEntity orphan = findOrphanBoss(world, site);
		if (orphan != null) {
			if (reconcileOrphan(world, state, site, orphan, now)) {
				return;
			}
			// adoptOrphan throws when the actor's tags cannot form a valid encounter; the site is
			// then disabled rather than left ticking a half-built state.
			try {
				adoptOrphan(state, site, orphan, now);
			} catch (RuntimeException exception) {
				state.disableForValidation(
						"Recovered boss actor failed validation: " + safeFailureMessage(exception));
				freezeBossForDeferredCleanup(orphan);
				closeBossBar(encounterId(orphan));
				return;
			}
			tickActiveBoss(world, state, site, orphan, now);
			return;
		}

		// The encounter is active in state but its actor is not loaded. Restoration starts once
		// the span since getMissingSinceTick reaches MISSING_ENTITY_RECOVERY_TICKS, and that span
		// is only marked while the anchor is loaded, so an unloaded arena never triggers a
		// replacement.
		if (state.hasActiveEncounter()) {
			closeBossBar(state.getActiveEncounterId());
			if (!world.func_175667_e(site.getAnchor())) {
				return;
			}
			state.markMissing(now);
			if (now - state.getMissingSinceTick() >= MISSING_ENTITY_RECOVERY_TICKS) {
				ShinobiNpcEntity.CustomEntity recovered = restoreActiveBoss(world, state, site);
				if (recovered != null) {
					tickActiveBoss(world, state, site, recovered, now);
				}
			}
			return;
		}

		// New spawns wait for the cooldown to pass and for the anchor to be loaded.
		if (now < state.getNextRespawnTick() || !world.func_175667_e(site.getAnchor())) {
			return;
		}
		// Activation uses the smaller activation radius, but the locked roster is gathered over
		// the full arena radius, so players near the edge still scale the boss.
		if (findNearestEligiblePlayer(world, site, site.getActivationRadius(), null) != null) {
			// The ledger's latest terminal for the site can still impose a cooldown this state
			// never recorded; a ledger failure also skips the spawn for this pass.
			if (reconcileLatestTerminalCooldown(world, state, site, now)) {
				return;
			}
			spawnNewEncounter(world, state, site,
					collectEligiblePlayers(world, site, null, site.getArenaRadius()), null, false);
		}
	}

	/**
	 * Gatekeeper for reserved-template NPCs entering a world. Copies without valid encounter tags,
	 * or outside the overworld, are cancelled. Only adds made by createBoss pass untouched. Every
	 * other tagged actor, including one reloaded with its chunk, joins frozen and flagged; it is
	 * released once drainDeferredLifecycleCleanup clears the flag and tickSite calls
	 * activateEncounterActor.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEntityJoinWorld(EntityJoinWorldEvent event) {
		if (event == null || event.isCanceled() || event.getWorld().func_201670_d()
				|| !(event.getWorld() instanceof ServerWorld)
				|| !(event.getEntity() instanceof ShinobiNpcEntity.CustomEntity)) {
			return;
		}
		ShinobiNpcEntity.CustomEntity boss = (ShinobiNpcEntity.CustomEntity) event.getEntity();
		// Ordinary shinobi NPCs are outside this system and join normally.
		if (!suppressesGenericNpcRewards(boss)) {
			return;
		}
		// Reserved-template copies that lack an encounter tag or a matching site are refused
		// entry.
		if (!isEncounterActor(boss)) {
			cleanupBossLifecycleLocal(boss);
			event.setCanceled(true);
			return;
		}
		ServerWorld world = (ServerWorld) event.getWorld();
		if (!World.field_234918_g_.equals(world.func_234923_W_())) {
			cleanupBossLifecycleLocal(boss);
			event.setCanceled(true);
			return;
		}
		// This set holds the id only for the duration of createBoss's add call.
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
		// A tagged actor added outside createBoss is frozen and queued for deferred cleanup.
		freezeBossForDeferredCleanup(boss);
	}

	/**
	 * Runs at highest priority, so a suspended actor neither takes nor deals attacks before other
	 * handlers see the event. Both the victim and the boss responsible for the source are checked.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingAttack(LivingAttackEvent event) {
		if (event == null || event.isCanceled() || event.getEntityLiving() == null) {
			return;
		}
		if (event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity
				&& isLifecycleSuspended((ShinobiNpcEntity.CustomEntity) event.getEntityLiving())) {
			event.setCanceled(true);
			return;
		}
		// Resolution follows projectile and reflective owner links, so a jutsu entity spawned by a
		// suspended boss is blocked as well.
		ShinobiNpcEntity.CustomEntity sourceBoss = resolveResponsibleBoss(
				event.getSource(), event.getEntityLiving().field_70170_p);
		if (isLifecycleSuspended(sourceBoss)) {
			event.setCanceled(true);
		}
	}

	/*
	 * Damage taken by a boss actor records the attacker's threat and is divided by the locked incoming
	 * multiplier; damage dealt by a boss actor is scaled by OUTGOING_DAMAGE_SCALE.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingHurt(LivingHurtEvent event) {
		if (event == null || event.isCanceled()
				|| !(event.getAmount() > 0.0F) || !Float.isFinite(event.getAmount())) {
			return;
		}
		LivingEntity target = event.getEntityLiving();
		if (target instanceof ShinobiNpcEntity.CustomEntity
				&& isEncounterActor((ShinobiNpcEntity.CustomEntity) target)
				&& target.field_70170_p instanceof ServerWorld) {
			ShinobiNpcEntity.CustomEntity boss = (ShinobiNpcEntity.CustomEntity) target;
			if (isLifecycleSuspended(boss)) {
				event.setCanceled(true);
				return;
			}
			ServerWorld world = (ServerWorld) target.field_70170_p;
			float nominalDamage = event.getAmount();
			ServerPlayerEntity attacker = null;
			try {
				// Attribution failures are ignored here: the damage is still scaled and only the
				// threat record is skipped.
				attacker = resolveResponsiblePlayer(event.getSource(), world);
			} catch (RuntimeException ignored) {}
			if (attacker != null) {
				// Threat uses the nominal damage before the locked divisor, so target selection
				// weighs what players actually dealt.
				recordIncomingThreat(boss, attacker, nominalDamage, world.func_82737_E());
			}
			// Example: with a multiplier of 2.2217, a 20-point hit becomes about 9.0 stored
			// damage. The multiplier is clamped to at least 1, so this step never raises damage.
			double incomingMultiplier = readIncomingDamageMultiplier(boss);
			event.setAmount((float) Math.max(0.0D, nominalDamage / incomingMultiplier));
		}
		ShinobiNpcEntity.CustomEntity sourceBoss =
				resolveResponsibleBoss(event.getSource(), target.field_70170_p);
		// A boss hurting itself is not scaled. Damage from a boss to any other entity, another
		// boss included, is raised by OUTGOING_DAMAGE_SCALE; for example 8 becomes 8.5.
		if (sourceBoss != null && sourceBoss != target) {
			if (isLifecycleSuspended(sourceBoss)) {
				event.setCanceled(true);
				return;
			}
			event.setAmount((float) Math.max(0.0D, event.getAmount() * OUTGOING_DAMAGE_SCALE));
		}
	}

	/*
	 * Records the effective damage of the active encounter as contribution, capped to the remaining
	 * locked effective health. Damage outside the active, non-legacy encounter is cancelled.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingDamage(LivingDamageEvent event) {
		if (event == null || event.isCanceled() || !(event.getAmount() > 0.0F)
				|| !Float.isFinite(event.getAmount())
				|| !(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
				|| !(event.getEntityLiving().field_70170_p instanceof ServerWorld)) {
			return;
		}
		ShinobiNpcEntity.CustomEntity boss = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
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
				EnhancedClanBossSavedData.get(world).getOrCreateSite(site.getSiteId());
		// Damage to an actor of a stale encounter, a legacy encounter, an encounter with a frozen
		// kill, or a suspended actor is cancelled, so health and contribution cannot drift apart.
		if (!encounterId.equals(state.getActiveEncounterId())
				|| state.isLegacyRulesEncounter()
				|| state.getFrozenLethalSnapshot() != null
				|| isLifecycleSuspended(boss)) {
			event.setCanceled(true);
			return;
		}

		// Converts stored damage back to effective damage with the locked multiplier and counts no
		// more than the health the actor had left, so overkill is not credited.
		long damageUnits = effectiveDamageUnits(
				event.getAmount(), boss.func_110143_aJ(), readIncomingDamageMultiplier(boss));
		// Capped again by the remaining locked pool. Once the pool is used up, the event proceeds
		// but nothing more is recorded.
		long remaining = Math.max(0L,
				state.getLockedEffectiveHealthUnits() - state.getTotalDamageUnits());
		damageUnits = Math.min(damageUnits, remaining);
		if (damageUnits <= 0L) {
			return;
		}
		// Damage from a player who is not contribution-eligible is recorded as unattributed.
		ServerPlayerEntity contributor = null;
		// Any failure in attribution or recording disables the site, since rewards computed from
		// partial contribution would not match the fight; the actor is frozen and the damage
		// cancelled.
		try {
			ServerPlayerEntity responsible = resolveResponsiblePlayer(event.getSource(), world);
			if (isContributionEligible(responsible, world, site, boss)) {
				contributor = responsible;
			}
			state.recordContributionDamage(contributor == null ? null : contributor.func_110124_au(),
					damageUnits);
			writeContributionMirror(boss, state);
		} catch (RuntimeException exception) {
			event.setCanceled(true);
			state.disableForValidation("Contribution tracking failed: " + safeFailureMessage(exception));
			closeBossBar(encounterId);
			freezeBossForDeferredCleanup(boss);
		}
	}

	/**
	 * Freezes the killer and the participant roster, then settles rewards. The death is cancelled and
	 * the actor suspended whenever the killer is not eligible or the settlement cannot complete.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event == null || !(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
				|| !(event.getEntityLiving().field_70170_p instanceof ServerWorld)) {
			return;
		}

		ShinobiNpcEntity.CustomEntity boss = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
		if (!isEncounterActor(boss)) {
			return;
		}
		ServerWorld world = (ServerWorld) boss.field_70170_p;
		EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(world);
		PersistentBossSiteDefinition site = siteForActor(boss);
		UUID encounterId = encounterId(boss);
		if (site == null || encounterId == null) {
			cancelBossDeath(event, boss);
			return;
		}
		EnhancedClanBossSavedData.SiteState state = data.getOrCreateSite(site.getSiteId());
		try {
			// The killer is resolved through owner links. A null killer fails eligibility, which
			// cancels the death and leaves the actor at one health.
			ServerPlayerEntity killer = resolveResponsiblePlayer(event.getSource(), world);
			if (!encounterId.equals(state.getActiveEncounterId())
					|| state.isLegacyRulesEncounter()
					|| !isContributionEligible(killer, world, site, boss)) {
				cancelBossDeath(event, boss);
				return;
			}
			EnhancedClanBossSavedData.FrozenLethalSnapshot frozen = state.getFrozenLethalSnapshot();
			// First lethal hit: the roster is every eligible player in the arena at this tick,
			// frozen together with the killer and the tick, so any later retry settles the same
			// rewards. A kill with no recorded damage is refused.
			if (frozen == null) {
				if (state.getTotalDamageUnits() <= 0L) {
					cancelBossDeath(event, boss);
					return;
				}
				List<UUID> validPlayers = new ArrayList<>();
				for (ServerPlayerEntity player : collectEligiblePlayers(
						world, site, boss, site.getArenaRadius())) {
					validPlayers.add(player.func_110124_au());
				}
				frozen = state.freezeLethalSnapshot(killer.func_110124_au(), validPlayers, world.func_82737_E());
				writeContributionMirror(boss, state);
			} else if (!killer.func_110124_au().equals(frozen.getFinalKillerId())) {
				cancelBossDeath(event, boss);
				suspendForFrozenSettlement(boss, encounterId);
				return;
			}

			// A null or cancelled outcome means rewards were not committed, so the death is
			// cancelled and the site waits for retryFrozenSettlement.
			EconomyLedger.PersistentBossRewardSettlementSnapshot outcome = settleFrozenSnapshot(
					world, site, encounterId, frozen);
			if (outcome == null || outcome.isCancelled()) {
				cancelBossDeath(event, boss);
				suspendForFrozenSettlement(boss, encounterId);
				return;
			}
			// On success the encounter finishes with its cooldown counted from the lethal tick,
			// the pending flag is cleared, and the death goes ahead.
			completeFrozenSettlement(world, state, site, encounterId, frozen, false);
			boss.getPersistentData().func_82580_o(REWARD_SETTLEMENT_PENDING_KEY);
			cleanupBossLifecycle(boss);
			return;
		} catch (RuntimeException exception) {
			// Any exception cancels the death. The actor is suspended only when a snapshot was
			// frozen; otherwise it simply survives at one health.
			cancelBossDeath(event, boss);
			if (state.getFrozenLethalSnapshot() != null) {
				suspendForFrozenSettlement(boss, encounterId);
			}
			return;
		}
	}

	/**
	 * When the overworld unloads, loaded reserved-template actors drop their local cast state,
	 * queued cleanups for this world are discarded and all bars are hidden. The actors themselves
	 * are not removed.
	 */
	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (!(event.getWorld() instanceof ServerWorld)
				|| !World.field_234918_g_.equals(((ServerWorld) event.getWorld()).func_234923_W_())) {
			return;
		}
		ServerWorld world = (ServerWorld) event.getWorld();
		Entity[] loaded = world.getEntities()
				.filter(candidate -> candidate instanceof ShinobiNpcEntity.CustomEntity
						&& suppressesGenericNpcRewards((ShinobiNpcEntity.CustomEntity) candidate))
				.toArray(Entity[]::new);
		for (Entity entity : loaded) {
			cleanupBossLifecycleLocal((ShinobiNpcEntity.CustomEntity) entity);
		}
		discardDeferredLifecycleCleanup(world);
		hideAllBossBars();
	}

	/**
	 * Empties the memory-only registries, so a later server start in the same process begins with
	 * no bars, whitelist entries or queued actors.
	 */
	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		hideAllBossBars();
		AUTHORIZED_ENTITY_ADDS.clear();
		DEFERRED_LIFECYCLE_CLEANUPS.clear();
	}

	/**
	 * Clears the local lifecycle state of boss actors in an unloading overworld chunk.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onChunkUnload(ChunkEvent.Unload event) {
		if (event == null || !(event.getWorld() instanceof ServerWorld)
				|| !(event.getChunk() instanceof Chunk)
				|| !World.field_234918_g_.equals(((ServerWorld) event.getWorld()).func_234923_W_())) {
			return;
		}
		List<ShinobiNpcEntity.CustomEntity> bosses = new ArrayList<>();
		// Actors are gathered into a list first and cleaned afterwards, so the chunk's entity
		// sections are not changed while they are iterated.
		for (ClassInheritanceMultiMap<Entity> section : ((Chunk) event.getChunk()).func_177429_s()) {
			for (Entity entity : section) {
				if (entity instanceof ShinobiNpcEntity.CustomEntity
						&& suppressesGenericNpcRewards((ShinobiNpcEntity.CustomEntity) entity)) {
					bosses.add((ShinobiNpcEntity.CustomEntity) entity);
				}
			}
		}
		for (ShinobiNpcEntity.CustomEntity boss : bosses) {
			cleanupBossLifecycleLocal(boss);
		}
	}

	/**
	 * Called by NPC combat code when an encounter actor acts against a player. A new target
	 * restarts the target timer and the action count, and the count is capped at one million.
	 * Non-player targets and client worlds are ignored.
	 */
	public static void onOffensiveAction(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (!isEncounterActor(npc) || !(target instanceof ServerPlayerEntity)
				|| npc.field_70170_p == null || npc.field_70170_p.func_201670_d()) {
			return;
		}
		CompoundNBT data = npc.getPersistentData();
		UUID targetId = target.func_110124_au();
		long now = npc.field_70170_p.func_82737_E();
		if (!data.func_186855_b(TARGET_UUID_KEY) || !targetId.equals(data.func_186857_a(TARGET_UUID_KEY))) {
			data.func_186854_a(TARGET_UUID_KEY, targetId);
			data.func_74772_a(TARGET_SINCE_KEY, now);
			data.func_74768_a(TARGET_ACTION_COUNT_KEY, 0);
		}
		data.func_74768_a(TARGET_ACTION_COUNT_KEY,
				Math.min(1_000_000, data.func_74762_e(TARGET_ACTION_COUNT_KEY) + 1));
		data.func_74772_a(LAST_OFFENSIVE_ACTION_KEY, now);
	}

	/**
	 * Locks the current target for MELEE_COMMITMENT_TICKS from now; safeAdd saturates instead of
	 * overflowing.
	 */
	public static void onMeleeCommitment(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (!isEncounterActor(npc) || !(target instanceof ServerPlayerEntity)
				|| npc.field_70170_p == null || npc.field_70170_p.func_201670_d()) {
			return;
		}
		long now = npc.field_70170_p.func_82737_E();
		npc.getPersistentData().func_74772_a(MELEE_COMMITMENT_UNTIL_KEY,
				safeAdd(now, MELEE_COMMITMENT_TICKS));
	}

	/**
	 * True only for actors owned by the site whose id is enhanced_clan; isPersistentBossActor
	 * accepts actors of any site.
	 */
	public static boolean isEnhancedClanBoss(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		PersistentBossSiteDefinition site = siteForActor(npc);
		return site != null && "enhanced_clan".equals(site.getSiteId())
				&& isEncounterActor(npc);
	}

	public static boolean isPersistentBossActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return isEncounterActor(npc);
	}

	/**
	 * Shortens the action interval of persistent boss actors to five sixths; other NPCs keep the
	 * given interval.
	 */
	public static int scalePersistentBossActionInterval(
			@Nullable ShinobiNpcEntity.CustomEntity npc, int completeTicks) {
		// Worked values: 30 ticks becomes 25, 6 becomes 5, and 1 stays 1 because of the floor.
		// Non-positive input is first raised to 1.
		int ticks = Math.max(1, completeTicks);
		if (!isPersistentBossActor(npc)) {
			return ticks;
		}
		return Math.max(1, (int) Math.round(ticks * 5.0D / 6.0D));
	}

	/**
	 * Matches on the template alone, so it also catches untagged copies of reserved templates;
	 * isEncounterActor adds the tag checks.
	 */
	public static boolean suppressesGenericNpcRewards(
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && PersistentBossSiteRegistry.isReservedTemplate(npc.getTemplateId());
	}

	/**
	 * Lets an encounter actor and a player interact across the village-mission isolation boundary.
	 */
	public static boolean bypassesVillageMissionIsolation(
			@Nullable Entity first, @Nullable Entity second) {
		return (isEncounterActorEntity(first) && second instanceof ServerPlayerEntity)
				|| (isEncounterActorEntity(second) && first instanceof ServerPlayerEntity);
	}

	/**
	 * An actor needs a reserved template, an encounter id tag and a site match. The same template
	 * under a different site tag fails.
	 */
	private static boolean isEncounterActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return suppressesGenericNpcRewards(npc) && encounterId(npc) != null
				&& siteForActor(npc) != null;
	}

	/**
	 * Resolves the site that owns the actor's template. An actor with no site tag is accepted for
	 * its owning site, while a tag naming any other site rejects the actor.
	 */
	@Nullable
	private static PersistentBossSiteDefinition siteForActor(
			@Nullable ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null) {
			return null;
		}
		PersistentBossSiteDefinition owner = PersistentBossSiteRegistry.forTemplate(npc.getTemplateId());
		if (owner == null) {
			return null;
		}
		String tagged = npc.getPersistentData().func_74779_i(SITE_ID_KEY);
		return tagged.isEmpty() || owner.getSiteId().equals(tagged) ? owner : null;
	}

	@Nullable
	public static String persistentBossSiteId(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		PersistentBossSiteDefinition site = siteForActor(npc);
		return site == null ? null : site.getSiteId();
	}

	private static boolean isEncounterActorEntity(@Nullable Entity entity) {
		return entity instanceof ShinobiNpcEntity.CustomEntity
				&& isEncounterActor((ShinobiNpcEntity.CustomEntity) entity);
	}

	/**
	 * Fallback phases by health fraction: 0.35 or below is phase 3, up to 0.70 is phase 2, and
	 * anything higher is phase 1. NaN or infinity yields phase 1.
	 */
	public static int phaseForHealth(double healthFraction) {
		if (!Double.isFinite(healthFraction)) {
			return 1;
		}
		return healthFraction <= 0.35D ? 3 : healthFraction <= 0.70D ? 2 : 1;
	}

	/**
	 * Uses the template's own phase table; the fixed thresholds apply only when no template is
	 * given.
	 */
	private static int phaseForTemplate(ShinobiNpcTemplate template, double healthFraction) {
		return template == null
				? phaseForHealth(healthFraction)
				: template.getCombatPhase(clampFraction(healthFraction)).getPhaseNumber();
	}

	/**
	 * Each player beyond the first adds 20 percent: 1 player gives 1.0, 3 give 1.4, 6 give 2.0.
	 * Counts below 1 are treated as 1.
	 */
	public static double effectiveHealthMultiplier(int lockedPlayerCount) {
		int players = Math.max(1, lockedPlayerCount);
		double result = 1.0D + 0.20D * (players - 1);
		if (!Double.isFinite(result)) {
			return 1_000_000.0D;
		}
		return Math.max(1.0D, Math.min(1_000_000.0D, result));
	}

	/**
	 * Effective health is template health x 1.25 x (1 + 0.045 x level) x the player multiplier,
	 * bounded to [1, 1.024E9]. Example: template 400, level 50 and 3 players give 400 x 1.25 x
	 * 3.25 x 1.4 = 2275. The level is clamped to 30..100 first, and a non-positive or non-finite
	 * template health throws.
	 */
	public static double desiredEffectiveHealth(
			double templateHealth, int lockedLevel, int lockedPlayerCount) {
		if (!Double.isFinite(templateHealth) || templateHealth <= 0.0D) {
			throw new IllegalArgumentException(
					"Persistent boss template health must be finite and positive.");
		}
		int level = clamp(lockedLevel, MIN_LOCKED_LEVEL, 100);
		double desired = templateHealth
				* PERSISTENT_BOSS_HEALTH_SCALE
				* (1.0D + level * 0.045D)
				* effectiveHealthMultiplier(lockedPlayerCount);
		double maximum = 1.024E09D;
		if (!Double.isFinite(desired)) {
			return maximum;
		}
		return Math.max(1.0D, Math.min(maximum, desired));
	}

	/**
	 * Real entity max health is capped at 1024, and anything above that is carried by the incoming
	 * damage multiplier. In the 2275 example, stored health is 1024.
	 */
	public static double storedBossHealth(
			double templateHealth, int lockedLevel, int lockedPlayerCount) {
		return Math.min(
				1024.0D,
				desiredEffectiveHealth(templateHealth, lockedLevel, lockedPlayerCount));
	}

	/**
	 * Ratio of effective to stored health: 2275 / 1024 = 2.2217. Whenever effective health is at
	 * most 1024, the ratio is exactly 1.
	 */
	public static double incomingDamageMultiplier(
			double templateHealth, int lockedLevel, int lockedPlayerCount) {
		double desired = desiredEffectiveHealth(templateHealth, lockedLevel, lockedPlayerCount);
		double stored = storedBossHealth(templateHealth, lockedLevel, lockedPlayerCount);
		return clampIncomingMultiplier(desired / Math.max(1.0D, stored));
	}

	/**
	 * Rounds to the nearest unit with a floor of 1 for any positive health, saturates at
	 * Long.MAX_VALUE, and returns 0 for non-positive or non-finite input.
	 */
	public static long healthToDamageUnits(double effectiveHealth) {
		if (!Double.isFinite(effectiveHealth) || effectiveHealth <= 0.0D) {
			return 0L;
		}
		double scaled = effectiveHealth * DAMAGE_UNITS_PER_HEALTH;
		if (!Double.isFinite(scaled) || scaled >= (double) Long.MAX_VALUE) {
			return Long.MAX_VALUE;
		}
		return Math.max(1L, Math.round(scaled));
	}

	/**
	 * Overkill is cut off before scaling. Example: a 10-point stored hit on an actor with 6 health
	 * and multiplier 2.2216796875 counts 6 x 2.2216796875 = 13.33 effective health, or 13,330,078
	 * units. Any non-positive or non-finite argument gives 0.
	 */
	public static long effectiveDamageUnits(
			double finalStoredDamage, double storedHealthBeforeDamage, double incomingDamageMultiplier) {
		if (!Double.isFinite(finalStoredDamage) || !Double.isFinite(storedHealthBeforeDamage)
				|| !Double.isFinite(incomingDamageMultiplier)
				|| finalStoredDamage <= 0.0D || storedHealthBeforeDamage <= 0.0D
				|| incomingDamageMultiplier <= 0.0D) {
			return 0L;
		}
		double appliedStored = Math.min(
				finalStoredDamage, storedHealthBeforeDamage);
		return healthToDamageUnits(appliedStored * incomingDamageMultiplier);
	}

	/**
	 * Requires at least 20 percent of the total, rounded up in integer math. With 101 total units
	 * the bar is 101 / 5 = 20 plus 1 for the remainder, so 21 passes and 20 fails. A player amount
	 * above the total is rejected.
	 */
	public static boolean meetsContributionThreshold(long playerDamageUnits, long totalDamageUnits) {
		if (playerDamageUnits <= 0L || totalDamageUnits <= 0L
				|| playerDamageUnits > totalDamageUnits) {
			return false;
		}
		long required = totalDamageUnits / 5L + (totalDamageUnits % 5L == 0L ? 0L : 1L);
		return playerDamageUnits >= required;
	}

	/**
	 * Rounded average of levels clamped to 1..100, plus LOCKED_LEVEL_OFFSET, then clamped to
	 * 30..100. Example: 60 and 70 sum to 130, (130 + 1) / 2 = 65, plus 4 gives 69. Levels 10, 20
	 * and 25 give 18 + 4 = 22, which is raised to 30. An empty or null array returns 30.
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
		long average = sum == Long.MAX_VALUE
				? 100L
				: (sum + playerLevels.length / 2L) / playerLevels.length;
		return clamp((int) Math.min(100L, average + LOCKED_LEVEL_OFFSET), MIN_LOCKED_LEVEL, 100);
	}

	/**
	 * Fifteen-slot variant helpers. Persistent sites use local rosters and call
	 * {@link #chooseRosterVariant(int, int, int)} directly.
	 */
	public static int variantRollBound(int previousVariant) {
		// With a valid previous variant one slot is excluded, so the roll range shrinks to 14.
		return previousVariant >= 0 && previousVariant < VARIANT_COUNT ? VARIANT_COUNT - 1 : VARIANT_COUNT;
	}

	/**
	 * Maps a roll over the 14 remaining slots onto the 15-slot roster while skipping the previous
	 * slot; an out-of-range previous variant uses all 15.
	 */
	public static int chooseNonRepeatingVariant(int previousVariant, int boundedRoll) {
		if (previousVariant >= 0 && previousVariant < VARIANT_COUNT) {
			int roll = Math.floorMod(boundedRoll, VARIANT_COUNT - 1);
			return roll >= previousVariant ? roll + 1 : roll;
		}
		return Math.floorMod(boundedRoll, VARIANT_COUNT);
	}

	/**
	 * Skips the previous index by shifting rolls at or above it up by one. Example with 5
	 * templates and previous 2: roll 1 gives 1, roll 2 gives 3, roll 3 gives 4, so 2 is never
	 * chosen. A one-template roster always returns 0, and an empty one throws.
	 */
	public static int chooseRosterVariant(int rosterSize, int previousVariant, int boundedRoll) {
		if (rosterSize <= 0) {
			throw new IllegalArgumentException("Persistent boss roster cannot be empty.");
		}
		if (rosterSize == 1) {
			return 0;
		}
		if (previousVariant >= 0 && previousVariant < rosterSize) {
			int roll = Math.floorMod(boundedRoll, rosterSize - 1);
			return roll >= previousVariant ? roll + 1 : roll;
		}
		return Math.floorMod(boundedRoll, rosterSize);
	}

	/**
	 * Cooldown left after a terminal resolved at resolvedGameTick. Example: resolved at 7000, now
	 * 10000 and a 6000-tick cooldown leave 3000. Negative inputs clamp to 0, and a resolved tick
	 * in the future counts as no time elapsed.
	 */
	public static long remainingRespawnTicks(long now, long resolvedGameTick) {
		return remainingRespawnTicks(now, resolvedGameTick, RESPAWN_TICKS);
	}

	private static long remainingRespawnTicks(
			long now, long resolvedGameTick, long respawnTicks) {
		long elapsed = Math.max(0L, Math.max(0L, now) - Math.max(0L, resolvedGameTick));
		return Math.max(0L, Math.max(0L, respawnTicks) - elapsed);
	}

	/**
	 * Accepts a bare suffix or a full id, trimmed and lower-cased; the result is returned only if
	 * the registry knows it as an enhanced clan boss template.
	 */
	@Nullable
	public static String resolveTemplateId(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		String normalized = value.trim().toLowerCase(Locale.ROOT);
		String full = normalized.startsWith("enhanced_clan_boss_")
				? normalized
				: "enhanced_clan_boss_" + normalized;
		return ShinobiNpcTemplateRegistry.isEnhancedClanBossTemplate(full) ? full : null;
	}

	/**
	 * Throws when the registry roster size differs from VARIANT_COUNT, so helpers sized for 15
	 * slots are never paired with a different roster.
	 */
	public static List<String> templateIds() {
		List<String> ids = ShinobiNpcTemplateRegistry.enhancedClanBossIds();
		if (ids.size() != VARIANT_COUNT) {
			throw new IllegalStateException(
					"Enhanced clan boss roster must contain exactly "
							+ VARIANT_COUNT + " templates, found " + ids.size() + ".");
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

	/**
	 * Entry points for the enhanced_clan site delegate to the per-site command methods.
	 */
	public static int commandStatus(CommandSource source) {
		return commandSiteStatus(source, "enhanced_clan");
	}

	/**
	 * Admin-only one-line summary per registered site. Cooldowns print as minutes and seconds
	 * counted from the saved next-respawn tick.
	 */
	public static int commandSiteList(CommandSource source) {
		if (!requireAdmin(source)) {
			return 0;
		}
		ServerWorld world = overworld(source);
		EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(world);
		long now = world.func_82737_E();
		for (PersistentBossSiteDefinition site : PersistentBossSiteRegistry.all()) {
			EnhancedClanBossSavedData.SiteState state = data.getOrCreateSite(site.getSiteId());
			String status = state.isDisabled()
					? "DISABLED (" + state.getDisabledReason() + ")"
					: state.hasActiveEncounter()
							? "active (" + state.getActiveTemplateId() + ")"
							: "inactive, ready in "
									+ formatTicks(Math.max(0L, state.getNextRespawnTick() - now));
			source.func_197030_a(new StringTextComponent(site.getSiteId() + ": " + status
					+ " at " + site.getAnchor().func_177958_n() + " "
					+ site.getAnchor().func_177956_o() + " "
					+ site.getAnchor().func_177952_p() + "."), false);
		}
		return 1;
	}

	/**
	 * Admin-only report for one site: the disabled reason, the cooldown, or the live encounter's
	 * locked values followed by tracked contribution.
	 */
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
		ServerWorld world = overworld(source);
		EnhancedClanBossSavedData.SiteState state = EnhancedClanBossSavedData.get(world).getOrCreateSite(site.getSiteId());
		if (state.isDisabled()) {
			source.func_197030_a(new StringTextComponent(
					site.getSiteId() + " boss site is DISABLED: "
							+ state.getDisabledReason()), false);
			return 1;
		}
		if (!state.hasActiveEncounter()) {
			long remaining = Math.max(0L, state.getNextRespawnTick() - world.func_82737_E());
			source.func_197030_a(new StringTextComponent(
					site.getSiteId() + " boss inactive. Respawn ready in " + formatTicks(remaining)
							+ ". Last variant index: " + state.getLastVariantIndex() + "."), false);
			return 1;
		}
		// When the actor is not loaded, the last health fraction saved in state is shown instead.
		ShinobiNpcEntity.CustomEntity boss = findActiveBoss(world, state, site);
		int healthPercent = (int) Math.round(100.0D
				* (boss == null ? state.getHealthFraction() : healthFraction(boss)));
		source.func_197030_a(new StringTextComponent(
				site.getSiteId() + " boss active: " + state.getActiveTemplateId()
						+ ", phase " + state.getPhase() + ", health " + healthPercent + "%"
						+ ", locked level " + state.getLockedLevel()
						+ ", locked players " + state.getLockedPlayerCount()
						+ ", rules v" + state.getEncounterRulesVersion()
						+ ", incoming damage divisor x" + String.format(Locale.ROOT, "%.3f",
								state.getEffectiveHealthMultiplier()) + "."), false);
		if (!state.isLegacyRulesEncounter()) {
			EnhancedClanBossSavedData.ContributionSnapshot contribution = state.getContributionSnapshot();
			source.func_197030_a(new StringTextComponent("Tracked effective damage: "
					+ formatDamageUnits(contribution.getTotalDamageUnits())
					+ " / " + formatDamageUnits(contribution.getLockedEffectiveHealthUnits())
					+ (contribution.getFrozenLethalSnapshot() == null ? " (live)." : " (lethal roster frozen).")
			), false);
			// Rows sort by damage descending, with ties broken by UUID so the order is stable
			// between calls; only the first MAX_STATUS_CONTRIBUTORS rows are printed.
			List<Map.Entry<UUID, Long>> rows = new ArrayList<>(contribution.getContributionDamage().entrySet());
			rows.sort(new Comparator<Map.Entry<UUID, Long>>() {
				@Override
				public int compare(Map.Entry<UUID, Long> left, Map.Entry<UUID, Long> right) {
					int damageOrder = Long.compare(right.getValue(), left.getValue());
					return damageOrder != 0 ? damageOrder : left.getKey().compareTo(right.getKey());
				}
			});
			int displayed = Math.min(MAX_STATUS_CONTRIBUTORS, rows.size());
			for (int index = 0; index < displayed; index++) {
				Map.Entry<UUID, Long> row = rows.get(index);
				// Offline contributors print as their UUID. Eligibility reflects the player's
				// current position, not the frozen roster.
				ServerPlayerEntity player = world.func_73046_m().func_184103_al()
						.func_177451_a(row.getKey());
				boolean currentlyEligible = boss != null
						&& isContributionEligible(player, world, site, boss);
				double share = contribution.getTotalDamageUnits() <= 0L ? 0.0D
						: (double) row.getValue() / (double) contribution.getTotalDamageUnits();
				source.func_197030_a(new StringTextComponent("  " + (index + 1) + ". "
						+ (player == null ? row.getKey().toString() : player.func_146103_bH().getName())
						+ " - " + String.format(Locale.ROOT, "%.3f%%", share * 100.0D)
						+ (meetsContributionThreshold(row.getValue(),
								contribution.getTotalDamageUnits()) ? " [threshold met" : " [below threshold")
						+ (currentlyEligible ? ", currently eligible]" : ", not eligible now]")
				), false);
			}
			if (rows.size() > displayed) {
				source.func_197030_a(new StringTextComponent("  ... "
						+ (rows.size() - displayed) + " additional contributor(s)."), false);
			}
		}
		return 1;
	}

	public static int commandForceSpawn(CommandSource source, String requestedVariant) {
		return commandSiteSpawn(source, "enhanced_clan", requestedVariant);
	}

	/**
	 * Force-spawns a boss, optionally of a named variant. Every known encounter of the site is
	 * first cancelled in the ledger; if any cancellation fails, the command stops before it
	 * touches actors or state.
	 */
	public static int commandSiteSpawn(CommandSource source,
			String siteId, @Nullable String requestedVariant) {
		if (!requireAdmin(source)) {
			return 0;
		}
		PersistentBossSiteDefinition site = PersistentBossSiteRegistry.find(siteId);
		if (site == null) {
			source.func_197021_a(new StringTextComponent(
					"Unknown persistent boss site: " + siteId + "."));
			return 0;
		}
		// A blank variant means a random roll; a non-blank one the site cannot resolve is an error
		// rather than a silent random spawn.
		String templateId = requestedVariant == null || requestedVariant.trim().isEmpty()
				? null
				: site.resolveTemplateId(requestedVariant);
		if (requestedVariant != null && !requestedVariant.trim().isEmpty() && templateId == null) {
			source.func_197021_a(new StringTextComponent(
					"Unknown " + site.getSiteId() + " boss variant: "
							+ requestedVariant + "."));
			return 0;
		}
		ServerWorld world = overworld(source);
		if (!world.func_175667_e(site.getAnchor())) {
			source.func_197021_a(new StringTextComponent(
					"The " + site.getSiteId() + " boss anchor chunk is not loaded."));
			return 0;
		}
		EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(world);
		EnhancedClanBossSavedData.SiteState state = data.getOrCreateSite(site.getSiteId());
		if (state.isDisabled()) {
			source.func_197021_a(new StringTextComponent(
					site.getSiteId() + " boss site is disabled: "
							+ state.getDisabledReason()));
			return 0;
		}
		if (!durablyCancelLoadedEncounters(source, world, state, site)) {
			return 0;
		}
		// All loaded actors of the site are removed, then the previous encounter finishes with a
		// next-respawn tick of 0, so no cooldown blocks the forced spawn below.
		removeLoadedBosses(world, site);
		if (state.hasActiveEncounter()) {
			closeBossBar(state.getActiveEncounterId());
			state.finishEncounter(0L);
		}
		ShinobiNpcEntity.CustomEntity boss = spawnNewEncounter(world, state, site,
				collectEligiblePlayers(world, site, null, site.getArenaRadius()), templateId, true);
		if (boss == null) {
			source.func_197021_a(new StringTextComponent(
					"The " + site.getSiteId() + " boss could not be placed at "
							+ site.getAnchor().func_177958_n() + " "
							+ site.getAnchor().func_177956_o() + " "
							+ site.getAnchor().func_177952_p() + "."));
			return 0;
		}
		source.func_197030_a(new StringTextComponent(
				"Spawned " + boss.getNpcDisplayName() + " at "
						+ site.getAnchor().func_177958_n() + " "
						+ site.getAnchor().func_177956_o() + " "
						+ site.getAnchor().func_177952_p() + "."), true);
		return 1;
	}

	public static int commandClear(CommandSource source) {
		return commandSiteClear(source, "enhanced_clan");
	}

	/**
	 * Cancels every known encounter in the ledger, removes the site's actors and starts the site's
	 * full respawn cooldown from now. Unlike spawn, clear also runs on a disabled site.
	 */
	public static int commandSiteClear(CommandSource source, String siteId) {
		if (!requireAdmin(source)) {
			return 0;
		}
		PersistentBossSiteDefinition site = PersistentBossSiteRegistry.find(siteId);
		if (site == null) {
			source.func_197021_a(new StringTextComponent(
					"Unknown persistent boss site: " + siteId + "."));
			return 0;
		}
		ServerWorld world = overworld(source);
		EnhancedClanBossSavedData data = EnhancedClanBossSavedData.get(world);
		EnhancedClanBossSavedData.SiteState state = data.getOrCreateSite(site.getSiteId());
		if (!durablyCancelLoadedEncounters(source, world, state, site)) {
			return 0;
		}
		UUID encounterId = state.getActiveEncounterId();
		int removed = removeLoadedBosses(world, site);
		if (encounterId != null) {
			closeBossBar(encounterId);
		}
		state.finishEncounter(safeAdd(world.func_82737_E(), site.getRespawnTicks()));
		source.func_197030_a(new StringTextComponent(
				"Cleared the " + site.getSiteId() + " boss encounter"
						+ (removed > 0 ? " and removed " + removed + " actor(s)." : ".")
						+ " The five-minute respawn timer has started."), true);
		return 1;
	}

	/**
	 * Rolls a variant, locks level and player count from the eligible roster, creates the actor,
	 * and only then begins the encounter in state, so a failed placement leaves state unchanged.
	 * Returns null when the anchor is unloaded, the forced template is not in the roster, or
	 * placement fails.
	 */
	@Nullable
	private static ShinobiNpcEntity.CustomEntity spawnNewEncounter(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state,
			PersistentBossSiteDefinition site,
			List<ServerPlayerEntity> lockedPlayers,
			@Nullable String forcedTemplateId,
			boolean forced) {
		if (world == null || state == null || site == null
				|| !world.func_175667_e(site.getAnchor())) {
			return null;
		}

		List<String> roster = site.getTemplateIds();
		// Locked values come from a cleaned roster: duplicates, players in other worlds and
		// players outside the arena are dropped. With nobody left, the boss is locked at one
		// player and level 30.
		List<ServerPlayerEntity> eligible = sanitizeLockedPlayers(world, site, lockedPlayers);
		int playerCount = Math.max(1, eligible.size());
		int level = eligible.isEmpty() ? MIN_LOCKED_LEVEL : lockedAverageLevel(eligible);
		int variantIndex;
		if (forcedTemplateId != null) {
			variantIndex = site.indexOfTemplate(forcedTemplateId);
			if (variantIndex < 0) {
				return null;
			}
		} else {
			// The nextInt bound matches chooseRosterVariant: roster size minus one when a valid
			// previous index is excluded, otherwise the full size, and never below 1.
			variantIndex = chooseRosterVariant(roster.size(),
					site.preventsImmediateRepeat() ? state.getLastVariantIndex() : -1,
					world.field_73012_v.nextInt(Math.max(1,
							site.preventsImmediateRepeat()
							&& state.getLastVariantIndex() >= 0
							&& state.getLastVariantIndex() < roster.size()
									? roster.size() - 1
									: roster.size())));
		}

		String templateId = roster.get(variantIndex);
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
		// Both values stay locked for the whole encounter; players who arrive later do not rescale
		// the boss.
		double incomingMultiplier = incomingDamageMultiplier(template.getHealthBase(), level, playerCount);
		long lockedEffectiveHealthUnits = healthToDamageUnits(
				desiredEffectiveHealth(template.getHealthBase(), level, playerCount));
		UUID encounterId = UUID.randomUUID();
		ShinobiNpcEntity.CustomEntity boss = createBoss(
				world, site, templateId, variantIndex, encounterId, level, playerCount,
				incomingMultiplier, CURRENT_ENCOUNTER_RULES_VERSION, lockedEffectiveHealthUnits, 1.0D, 1,
				world.func_82737_E());
		if (boss == null) {
			return null;
		}

		// The actor's UUID goes into state together with the locked values and the current rules
		// version.
		state.beginEncounter(encounterId, boss.func_110124_au(), boss.getTemplateId(),
				variantIndex, level, playerCount, incomingMultiplier, world.func_82737_E(),
				CURRENT_ENCOUNTER_RULES_VERSION, lockedEffectiveHealthUnits);
		writeContributionMirror(boss, state);
		assignTarget(world, site, boss, true);
		updateBossBar(world, site, encounterId, boss, 1);
		world.func_195598_a(ParticleTypes.field_197601_L, boss.func_226277_ct_(),
				boss.func_226278_cu_() + 1.0D, boss.func_226281_cx_(), 32, 0.8D, 0.65D, 0.8D, 0.05D);
		world.func_184133_a(null, boss.func_233580_cy_(), SoundEvents.field_187855_gD,
				SoundCategory.HOSTILE, forced ? 0.8F : 0.65F, 1.2F);
		return boss;
	}

	/**
	 * Respawns the actor of an active encounter from state alone, reusing its encounter id, locked
	 * values, health fraction, phase and start tick.
	 */
	@Nullable
	private static ShinobiNpcEntity.CustomEntity restoreActiveBoss(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state,
			PersistentBossSiteDefinition site) {
		if (!state.hasActiveEncounter()) {
			return null;
		}
		/*
		 * createBoss recalculates the stored maximum from the locked level and player count, then
		 * applies the retained health fraction and phase of the active slot.
		 */
		ShinobiNpcEntity.CustomEntity boss = createBoss(
				world, site, state.getActiveTemplateId(), state.getActiveVariantIndex(),
				state.getActiveEncounterId(), state.getLockedLevel(),
				state.getLockedPlayerCount(), state.getEffectiveHealthMultiplier(),
				state.getEncounterRulesVersion(), state.getLockedEffectiveHealthUnits(),
				state.getHealthFraction(), state.getPhase(), state.getActiveSinceTick());
		if (boss != null) {
			state.bindRecoveredEntity(boss.func_110124_au());
			writeContributionMirror(boss, state);
			assignTarget(world, site, boss, true);
		}
		return boss;
	}

	/**
	 * Builds, tags and places a boss entity, and returns null on any failure after removing the
	 * half-built entity. Tags are written before the add, so onEntityJoinWorld already sees a
	 * complete encounter actor. Health is applied after the add, scaled from the freshly set max
	 * health.
	 */
	@Nullable
	private static ShinobiNpcEntity.CustomEntity createBoss(ServerWorld world,
			PersistentBossSiteDefinition site,
			String templateId, int variantIndex,
			UUID encounterId, int level, int playerCount,
			double incomingMultiplier, int encounterRulesVersion,
			long lockedEffectiveHealthUnits, double retainedHealthFraction,
			int retainedPhase, long activeSince) {
		if (world == null || site == null || encounterId == null
				|| !world.func_175667_e(site.getAnchor()) || !site.ownsTemplate(templateId)) {
			return null;
		}
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
		ShinobiNpcEntity.CustomEntity boss = ShinobiNpcEntity.createForTemplate(world, templateId);
		int lockedLevel = clamp(level, MIN_LOCKED_LEVEL, 100);
		int lockedPlayers = Math.max(1, playerCount);

		boss.configure(template, lockedLevel, null,
				"enhanced_clan".equals(site.getSiteId())
						? ENCOUNTER_TYPE
						: PERSISTENT_ENCOUNTER_TYPE);
		double storedHealth = storedBossHealth(template.getHealthBase(), lockedLevel, lockedPlayers);
		boss.func_110148_a(Attributes.field_233818_a_)
				.func_111128_a(storedHealth);
		boss.func_110148_a(Attributes.field_233823_f_)
				.func_111128_a(BOSS_ATTACK_DAMAGE);
		boss.func_110148_a(Attributes.field_233819_b_)
				.func_111128_a(BOSS_FOLLOW_RANGE);
		boss.func_110163_bv();
		// One shared team id per encounter, built from the site and encounter ids.
		boss.setEncounterTeamId("persistent_boss:" + site.getSiteId() + ":" + encounterId);
		writeEncounterTags(boss, site, encounterId, variantIndex, lockedLevel, lockedPlayers,
				incomingMultiplier, encounterRulesVersion, lockedEffectiveHealthUnits, retainedPhase, activeSince);

		if (!placeAtAnchor(world, site, boss)) {
			boss.func_70106_y();
			return null;
		}
		// Whitelisted only around the add call; the finally block removes the id even if adding
		// throws.
		AUTHORIZED_ENTITY_ADDS.add(boss.func_110124_au());
		boolean added;
		try {
			added = world.func_217376_c(boss);
		} finally {
			AUTHORIZED_ENTITY_ADDS.remove(boss.func_110124_au());
		}
		if (!added) {
			boss.func_70106_y();
			return null;
		}
		// Example: a stored max of 1024 with retained fraction 0.4 gives 409.6 health. The value
		// is never below 1, so a restored boss never starts dead.
		float retainedHealth =
				(float) Math.max(1.0D, storedHealth * clampFraction(retainedHealthFraction));
		boss.func_70606_j(Math.min(boss.func_110138_aP(), retainedHealth));
		// The retained phase is clamped to the template's phase count before its visuals are
		// applied.
		int phaseNumber = clamp(retainedPhase, 1, template.getCombatPhases().size());
		NpcCombatPhase phase = template.getCombatPhase(phaseNumber);
		boss.applyCombatPhaseVisual(phase);
		return boss;
	}

	/**
	 * Per-tick work for a live actor, in an order that matters. Contribution state is reloaded
	 * from the actor mirror and the tags are rewritten before the frozen-snapshot check. Health is
	 * reconciled with recorded damage before phase, targeting and bars read the health fraction.
	 */
	private static void tickActiveBoss(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state,
			PersistentBossSiteDefinition site,
			ShinobiNpcEntity.CustomEntity boss,
			long now) {
		if (!isEncounterActor(boss) || !boss.func_70089_S()) {
			return;
		}
		if (!restoreActorContributionMirror(boss, state)) {
			freezeBossForDeferredCleanup(boss);
			closeBossBar(encounterId(boss));
			return;
		}
		ensureEncounterTags(boss, state, site);
		// A frozen lethal snapshot keeps the actor suspended until its settlement succeeds.
		if (state.getFrozenLethalSnapshot() != null) {
			suspendForFrozenSettlement(boss, state.getActiveEncounterId());
			return;
		}
		if (!reconcileContributionHealth(boss, state)) {
			freezeBossForDeferredCleanup(boss);
			closeBossBar(encounterId(boss));
			return;
		}
		// An actor whose box is farther than the arena radius from the anchor is brought back to
		// the anchor and loses its target.
		if (surfaceDistanceToAnchor(boss, site) > site.getArenaRadius()) {
			returnToAnchor(world, site, boss);
		}

		double fraction = healthFraction(boss);
		int phase = phaseForTemplate(boss.getTemplate(), fraction);
		// The phase key holds the last applied phase, so transition effects run once per change.
		if (phase != boss.getPersistentData().func_74762_e(PHASE_KEY)) {
			transitionPhase(world, boss, phase);
		}
		state.updateRuntime(fraction, phase);
		assignTarget(world, site, boss, false);
		updateBossBar(world, site, state.getActiveEncounterId(), boss, phase);
		updateContributionBars(world, site, state.getActiveEncounterId(), boss, state);
	}

	/**
	 * Keeps visible health and recorded contribution consistent. Example with 2,275,000,000 locked
	 * units at 80 percent health: actor loss is 455,000,000. If 400,000,000 were recorded, the
	 * other 55,000,000 are added as unattributed. If 500,000,000 were recorded, health is capped
	 * at 1 - 500/2275 = 78.0 percent of max. Any failure disables the site and returns false.
	 */
	private static boolean reconcileContributionHealth(
			ShinobiNpcEntity.CustomEntity boss,
			EnhancedClanBossSavedData.SiteState state) {
		if (boss == null || state == null || state.isLegacyRulesEncounter()
				|| state.getFrozenLethalSnapshot() != null) {
			return true;
		}
		try {
			long locked = state.getLockedEffectiveHealthUnits();
			long recorded = state.getTotalDamageUnits();
			long actorLoss = Math.min(locked,
					Math.max(0L,
							Math.round(locked * (1.0D - healthFraction(boss)))));
			if (actorLoss > recorded) {
				// Health lost without a recorded damage event counts as unattributed damage.
				state.recordContributionDamage(null, actorLoss - recorded);
				recorded = actorLoss;
				writeContributionMirror(boss, state);
			} else if (recorded > actorLoss && locked > 0L) {
				/*
				 * Healing must not erase recorded contribution, so visible health is capped to the
				 * remaining share of the locked effective health.
				 */
				double fraction = 1.0D - ((double) recorded / (double) locked);
				float correctedHealth = (float) Math.max(1.0D,
						boss.func_110138_aP() * clampFraction(fraction));
				if (correctedHealth < boss.func_110143_aJ()) {
					boss.func_70606_j(correctedHealth);
				}
			}
			return true;
		} catch (RuntimeException exception) {
			state.disableForValidation(
					"Boss health/contribution reconciliation failed: "
							+ safeFailureMessage(exception));
			return false;
		}
	}

	/**
	 * Applies a new combat phase: it cancels channelled and charging jutsu, stores the phase,
	 * restyles the actor and stops its movement, while keeping the current target if that target
	 * is alive.
	 */
	private static void transitionPhase(ServerWorld world,
			ShinobiNpcEntity.CustomEntity boss, int phaseNumber) {
		ShinobiNpcTemplate template = boss.getTemplate();
		int boundedPhase = clamp(phaseNumber, 1, template.getCombatPhases().size());
		// Keep the current target across the phase change after held actions are interrupted.
		LivingEntity retainedTarget = boss.func_70638_az();
		interruptHeldActions(boss);
		boss.getPersistentData().func_74768_a(PHASE_KEY, boundedPhase);
		boss.applyCombatPhaseVisual(template.getCombatPhase(boundedPhase));
		// Short recovery before the new phase's first cast.
		boss.setCastCooldown(Math.max(
				boss.getCastCooldown(), PHASE_TRANSITION_RECOVERY_TICKS));
		boss.func_70661_as().func_75499_g();
		boss.func_213317_d(Vector3d.field_186680_a);
		if (retainedTarget != null && retainedTarget.func_70089_S()) {
			boss.func_70624_b(retainedTarget);
		}
		world.func_195598_a(ParticleTypes.field_197601_L, boss.func_226277_ct_(),
				boss.func_226278_cu_() + 1.0D, boss.func_226281_cx_(), 28, 0.7D, 0.55D, 0.7D, 0.045D);
		world.func_184133_a(null, boss.func_233580_cy_(), SoundEvents.field_187534_aX,
				SoundCategory.HOSTILE, 0.7F, phaseNumber >= 3 ? 0.72F : 0.90F);
	}

	/**
	 * Stops every held or charging action the boss owns. Each owned-entity lookup scans all loaded
	 * entities of the world.
	 */
	private static void interruptHeldActions(ShinobiNpcEntity.CustomEntity boss) {
		NpcTacticalSpacingController.cancelAerialMovement(boss);
		ShinobiNpcCombatBrain.cancelDustChannel(boss);
		NpcModernJutsuAdapters.cleanupScorchCommitment(boss);
		NpcModernJutsuAdapters.cleanupDemonicIceMirrors(boss);
		cleanupLoadedLightningControllers(boss);
		ItachiAmaterasuSystem.cancelNpc(boss);
		for (GreatFireballProjectiles.GreatFireballProjectile fireball : activeGreatFireballCharges(boss)) {
			fireball.func_70106_y();
		}
		for (WaterDragonProjectiles.WaterDragonProjectile dragon : activeWaterDragonCharges(boss)) {
			dragon.func_70106_y();
		}
		for (UzumakiJutsuEntities.RasenganEntity rasengan : activeNpcRasengans(boss)) {
			rasengan.forceRemoveNoCooldown();
		}
	}

	/**
	 * Removes loaded lightning jutsu entities owned by the boss and clears its active cast state.
	 */
	private static void cleanupLoadedLightningControllers(ShinobiNpcEntity.CustomEntity boss) {
		if (boss == null || !(boss.field_70170_p instanceof ServerWorld)) {
			return;
		}
		// Candidates are copied into an array first, since the cleanup calls below can remove
		// entities from the world.
		Entity[] loaded = ((ServerWorld) boss.field_70170_p).getEntities()
				.filter(candidate -> candidate instanceof LightningJutsuEntities.ChidoriEntity
						|| candidate instanceof LightningJutsuEntities.ChidoriCurrentEntity
						|| candidate instanceof LightningJutsuEntities.ChidoriCurrentShockEntity
						|| candidate instanceof LightningJutsuEntities.ChidoriSpearEntity
						|| candidate instanceof
								LightningJutsuEntities.ChidoriSpearContactEntity
						|| candidate instanceof KirinProjectiles.KirinDragonProjectile)
				.toArray(Entity[]::new);
		for (Entity entity : loaded) {
			if (entity instanceof LightningJutsuEntities.ChidoriEntity
					&& ((LightningJutsuEntities.ChidoriEntity) entity).isOwnedBy(boss)) {
				entity.func_70106_y();
			} else if (entity instanceof LightningJutsuEntities.ChidoriCurrentEntity
					&& ((LightningJutsuEntities.ChidoriCurrentEntity) entity).isOwnedBy(boss)) {
				entity.func_70106_y();
			} else if (entity instanceof LightningJutsuEntities.ChidoriCurrentShockEntity
					&& ((LightningJutsuEntities.ChidoriCurrentShockEntity) entity)
							.isOwnedBy(boss)) {
				((LightningJutsuEntities.ChidoriCurrentShockEntity) entity)
						.forceRemoveWithCleanup();
			} else if (entity instanceof LightningJutsuEntities.ChidoriSpearEntity
					&& ((LightningJutsuEntities.ChidoriSpearEntity) entity).isOwnedBy(boss)) {
				entity.func_70106_y();
			} else if (entity
					instanceof LightningJutsuEntities.ChidoriSpearContactEntity
					&& ((LightningJutsuEntities.ChidoriSpearContactEntity) entity)
							.isOwnedBy(boss)) {
				((LightningJutsuEntities.ChidoriSpearContactEntity) entity)
						.forceRemoveWithCleanup();
			} else if (entity instanceof KirinProjectiles.KirinDragonProjectile
					&& ((KirinProjectiles.KirinDragonProjectile) entity).isOwnedBy(boss)) {
				((KirinProjectiles.KirinDragonProjectile) entity).cancel(boss);
			}
		}
		// Active cast state is cleared even when no owned entity was loaded.
		ChidoriJutsuCastHelper.clearNpcActiveState(boss);
		ChidoriCurrentJutsuCastHelper.clearNpcActiveState(boss);
		ChidoriSpearJutsuCastHelper.clearNpcActiveState(boss);
		KirinCastHelper.clearNpcActiveState(boss);
	}

	/**
	 * Chooses the boss's target among eligible players using stored pressure records and
	 * EnhancedClanBossTargetPlanner. With force false, a reachable current target is kept while a
	 * switch is blocked, and the planner receives the history inputs. With force true, used at
	 * spawn and restore, the planner gets empty history and picks freely.
	 */
	private static void assignTarget(ServerWorld world,
			PersistentBossSiteDefinition site,
			ShinobiNpcEntity.CustomEntity boss,
			boolean force) {
		List<ServerPlayerEntity> players = collectEligiblePlayers(
				world, site, boss, site.getArenaRadius());
		CompoundNBT state = boss.getPersistentData();
		long now = world.func_82737_E();
		// Records are purged before the candidate loop, which then refreshes the last-seen tick of
		// every present player.
		purgePressureRecords(state, now);
		if (players.isEmpty()) {
			boss.func_70624_b(null);
			boss.func_70661_as().func_75499_g();
			state.func_82580_o(TARGET_UUID_KEY);
			return;
		}

		Map<UUID, ServerPlayerEntity> byId = new HashMap<>();
		for (ServerPlayerEntity player : players) {
			byId.put(player.func_110124_au(), player);
		}
		LivingEntity currentEntity = boss.func_70638_az();
		// Only a current target that is still an eligible player counts as current; any other
		// entity is treated as no target.
		UUID current = currentEntity instanceof ServerPlayerEntity
				&& byId.containsKey(currentEntity.func_110124_au())
				? currentEntity.func_110124_au()
				: null;
		CompoundNBT records = state.func_74775_l(PRESSURE_RECORDS_KEY);
		List<EnhancedClanBossTargetPlanner.Candidate> candidates = new ArrayList<>();
		double visiblePressureRange = visiblePressureRange(boss);
		boolean currentReachable = false;
		for (ServerPlayerEntity player : players) {
			String key = player.func_110124_au().toString();
			CompoundNBT record = records.func_74775_l(key);
			record.func_74772_a(LAST_SEEN_TICK_KEY, now);
			boolean lineOfSight = boss.func_70635_at().func_75522_a(player);
			boolean reachable = hasPressureRoute(boss, player, record, lineOfSight,
					visiblePressureRange, now, player.func_110124_au().equals(current));
			if (player.func_110124_au().equals(current)) {
				currentReachable = reachable;
			}
			double recentThreat = calculateRecentThreat(record, now);
			candidates.add(new EnhancedClanBossTargetPlanner.Candidate(
					player.func_110124_au(),
					horizontalSurfaceDistance(boss, player),
					readBoundedPressure(record, CUMULATIVE_DAMAGE_KEY),
					recentThreat,
					lineOfSight,
					reachable,
					Math.max(0L, record.func_74763_f(LAST_TARGETED_TICK_KEY))));
			records.func_218657_a(key, record);
		}
		// The records compound is written back after the loop, so new and updated player records
		// persist in the actor data.
		state.func_218657_a(PRESSURE_RECORDS_KEY, records);

		// A reachable current target is kept while a target switch is blocked.
		if (!force && current != null && currentReachable && isTargetSwitchBlocked(boss, now)) {
			return;
		}

		UUID previous = state.func_186855_b(PREVIOUS_TARGET_UUID_KEY)
				? state.func_186857_a(PREVIOUS_TARGET_UUID_KEY) : null;
		UUID selected = EnhancedClanBossTargetPlanner.selectTarget(
				candidates,
				force ? null : current,
				force ? now : state.func_74763_f(TARGET_SINCE_KEY),
				force ? 0 : state.func_74762_e(TARGET_ACTION_COUNT_KEY),
				force ? null : previous,
				force ? 0L : state.func_74763_f(PREVIOUS_TARGET_PENALTY_KEY),
				now);
		if (selected == null) {
			boss.func_70624_b(null);
			boss.func_70661_as().func_75499_g();
			state.func_82580_o(TARGET_UUID_KEY);
			return;
		}

		// A selection outside the eligible set changes nothing.
		ServerPlayerEntity target = byId.get(selected);
		if (target == null) {
			return;
		}
		// On a switch, the dropped target is remembered with a 60-tick penalty, and the target
		// timer and action count restart.
		if (!selected.equals(current)) {
			if (current != null) {
				state.func_186854_a(PREVIOUS_TARGET_UUID_KEY, current);
				state.func_74772_a(PREVIOUS_TARGET_PENALTY_KEY, safeAdd(now, 60L));
			}
			boss.func_70624_b(target);
			boss.func_70661_as().func_75499_g();
			state.func_186854_a(TARGET_UUID_KEY, selected);
			state.func_74772_a(TARGET_SINCE_KEY, now);
			state.func_74768_a(TARGET_ACTION_COUNT_KEY, 0);
			markTargeted(state, selected, now);
		} else if (boss.func_70638_az() != target) {
			boss.func_70624_b(target);
		}
	}

	/**
	 * True while the boss is mid-action: a cast cooldown, field_82175_bq set, a melee lock, an
	 * active lightning jutsu, a committed steaming blast, or any owned beam, charge or rasengan.
	 * Otherwise the switch stays blocked for TARGET_SWITCH_RECOVERY_TICKS after the last offensive
	 * action, for example through tick 1011 for an action at tick 1000.
	 */
	private static boolean isTargetSwitchBlocked(
			ShinobiNpcEntity.CustomEntity boss, long now) {
		if (boss.getCastCooldown() > 0 || boss.field_82175_bq || now
				< Math.max(0L, boss.getPersistentData().func_74763_f(MELEE_COMMITMENT_UNTIL_KEY))
				|| ChidoriJutsuCastHelper.hasActiveChidori(boss)
				|| ChidoriCurrentJutsuCastHelper.hasActiveCurrent(boss)
				|| ChidoriSpearJutsuCastHelper.hasActiveSpear(boss)
				|| KirinCastHelper.hasActiveKirin(boss)
				|| NpcModernJutsuAdapters.hasCommittedGreatSteamingBlast(boss)
				|| !activeDustBeams(boss).isEmpty()
				|| !activeGreatFireballCharges(boss).isEmpty()
				|| !activeWaterDragonCharges(boss).isEmpty()
				|| !activeNpcRasengans(boss).isEmpty()) {
			return true;
		}
		long lastAction = boss.getPersistentData().func_74763_f(LAST_OFFENSIVE_ACTION_KEY);
		return lastAction > 0L && now - lastAction < TARGET_SWITCH_RECOVERY_TICKS;
	}

	/**
	 * Decides whether a player can be pressured and caches the verdict in the record. An
	 * unreachable verdict bars the player for UNREACHABLE_TICKS. Non-current players reuse a
	 * verdict for ROUTE_RECHECK_TICKS, while the current target is rechecked on every call, so a
	 * lost route shows up at once.
	 */
	private static boolean hasPressureRoute(ShinobiNpcEntity.CustomEntity boss,
			ServerPlayerEntity player, CompoundNBT record, boolean lineOfSight,
			double visiblePressureRange, long now, boolean currentTarget) {
		long unreachableUntil = Math.max(0L, record.func_74763_f(UNREACHABLE_UNTIL_KEY));
		if (now < unreachableUntil) {
			return false;
		}
		long lastCheck = Math.max(0L, record.func_74763_f(ROUTE_CHECK_TICK_KEY));
		if (!currentTarget && lastCheck > 0L && now - lastCheck < ROUTE_RECHECK_TICKS) {
			return record.func_74767_n(ROUTE_REACHABLE_KEY);
		}

		// The path probe runs only when the player is not already visible within pressure range.
		double distance = surfaceDistance(boss, player);
		// A path query is made only when sight and range are not enough, which limits pathfinding
		// to players the boss cannot already reach from where it stands.
		boolean reachable = lineOfSight && distance <= visiblePressureRange;
		if (!reachable) {
			Path path = boss.func_70661_as().func_75494_a(player, 0);
			reachable = path != null && path.func_224771_h();
		}
		record.func_74772_a(ROUTE_CHECK_TICK_KEY, now);
		record.func_74757_a(ROUTE_REACHABLE_KEY, reachable);
		if (!reachable) {
			record.func_74772_a(UNREACHABLE_UNTIL_KEY,
					safeAdd(now, UNREACHABLE_TICKS));
		} else {
			record.func_82580_o(UNREACHABLE_UNTIL_KEY);
		}
		return reachable;
	}

	/**
	 * Longest max range among the offensive moves in the loadout of the phase matching current
	 * health; 0 when the loadout has no such move or no template exists.
	 */
	private static double visiblePressureRange(ShinobiNpcEntity.CustomEntity boss) {
		if (boss == null || boss.getTemplate() == null) {
			return 0.0D;
		}
		ShinobiNpcTemplate template = boss.getTemplate();
		NpcCombatPhase phase = template.getCombatPhase(healthFraction(boss));
		double maximum = 0.0D;
		for (String moveId : phase.getLoadout()) {
			NpcJutsuDefinition definition = NpcJutsuRegistry.find(moveId);
			if (definition != null && definition.isOffensiveAction()) {
				maximum = Math.max(maximum, definition.getMaxRange());
			}
		}
		// The range never exceeds the site arena radius.
		return Math.max(0.0D, Math.min(siteArenaRadius(boss), maximum));
	}

	private static double siteArenaRadius(ShinobiNpcEntity.CustomEntity boss) {
		PersistentBossSiteDefinition site = siteForActor(boss);
		return site == null ? ARENA_RADIUS : site.getArenaRadius();
	}

	/**
	 * Adds a hit to the attacker's pressure record: cumulative damage, last damage and seen ticks,
	 * and a recent entry weighted at four times the nominal damage. Example: a 5-point hit stores
	 * a 20-point recent entry.
	 */
	private static void recordIncomingThreat(ShinobiNpcEntity.CustomEntity boss,
			ServerPlayerEntity attacker, float nominalDamage, long now) {
		if (boss == null || attacker == null || !(nominalDamage > 0.0F)
				|| !Float.isFinite(nominalDamage)) {
			return;
		}
		CompoundNBT state = boss.getPersistentData();
		CompoundNBT records = state.func_74775_l(PRESSURE_RECORDS_KEY);
		String key = attacker.func_110124_au().toString();
		CompoundNBT record = records.func_74775_l(key);
		double cumulative = readBoundedPressure(record, CUMULATIVE_DAMAGE_KEY);
		record.func_74780_a(CUMULATIVE_DAMAGE_KEY,
				Math.min(MAX_PRESSURE_VALUE, cumulative + nominalDamage));
		record.func_74772_a(LAST_DAMAGE_TICK_KEY, Math.max(0L, now));
		record.func_74772_a(LAST_SEEN_TICK_KEY, Math.max(0L, now));

		ListNBT recent = pruneRecentDamage(record.func_150295_c(RECENT_DAMAGE_KEY, TAG_COMPOUND), now);
		CompoundNBT entry = new CompoundNBT();
		entry.func_74780_a(RECENT_DAMAGE_AMOUNT_KEY,
				Math.min(MAX_PRESSURE_VALUE, nominalDamage * 4.0D));
		entry.func_74772_a(RECENT_DAMAGE_TICK_KEY, Math.max(0L, now));
		recent.add(entry);
		// Entries are appended in time order, so dropping index 0 removes the oldest.
		while (recent.size() > MAX_RECENT_DAMAGE_ENTRIES) {
			recent.remove(0);
		}
		record.func_218657_a(RECENT_DAMAGE_KEY, recent);
		records.func_218657_a(key, record);
		state.func_218657_a(PRESSURE_RECORDS_KEY, records);
	}

	/**
	 * Sums the faded value of every recent entry. Example: a 20-point entry aged 150 ticks keeps 1
	 * - 150/240 = 0.375 linearly and one 0.65 step, giving 20 x 0.375 x 0.65 = 4.875. Entries 240
	 * ticks or older are already pruned.
	 */
	private static double calculateRecentThreat(CompoundNBT record, long now) {
		ListNBT recent = pruneRecentDamage(
				record.func_150295_c(RECENT_DAMAGE_KEY, TAG_COMPOUND), now);
		double result = 0.0D;
		for (int index = 0; index < recent.size(); index++) {
			CompoundNBT entry = recent.func_150305_b(index);
			double amount = readBoundedPressure(entry, RECENT_DAMAGE_AMOUNT_KEY);
			long age = Math.max(0L, now - Math.max(0L, entry.func_74763_f(RECENT_DAMAGE_TICK_KEY)));
			double linear = Math.max(0.0D, 1.0D - ((double) age / RECENT_THREAT_LIFETIME_TICKS));
			// Linear fade over the lifetime, combined with a stepped decay every RECENT_THREAT_STEP_TICKS.
			int decaySteps = (int) (age / RECENT_THREAT_STEP_TICKS);
			double steppedDecay = Math.pow(0.65D, decaySteps);
			result = Math.min(MAX_PRESSURE_VALUE, result + amount * linear * steppedDecay);
		}
		// The pruned list is stored back, so computing threat also trims the record.
		record.func_218657_a(RECENT_DAMAGE_KEY, recent);
		return result;
	}

	/**
	 * Builds a fresh list holding only positive entries younger than RECENT_THREAT_LIFETIME_TICKS,
	 * each rewritten with just its bounded amount and tick.
	 */
	private static ListNBT pruneRecentDamage(ListNBT source, long now) {
		ListNBT result = new ListNBT();
		if (source == null) {
			return result;
		}
		for (int index = 0; index < source.size(); index++) {
			CompoundNBT entry = source.func_150305_b(index);
			long tick = Math.max(0L, entry.func_74763_f(RECENT_DAMAGE_TICK_KEY));
			double amount = readBoundedPressure(entry, RECENT_DAMAGE_AMOUNT_KEY);
			if (amount > 0.0D && Math.max(0L, now - tick) < RECENT_THREAT_LIFETIME_TICKS) {
				CompoundNBT clean = new CompoundNBT();
				clean.func_74780_a(RECENT_DAMAGE_AMOUNT_KEY, amount);
				clean.func_74772_a(RECENT_DAMAGE_TICK_KEY, tick);
				result.add(clean);
			}
		}
		return result;
	}

	/**
	 * Stamps the targeted and seen ticks, which feed the planner and keep the record from being
	 * purged.
	 */
	private static void markTargeted(CompoundNBT state, UUID playerId, long now) {
		CompoundNBT records = state.func_74775_l(PRESSURE_RECORDS_KEY);
		String key = playerId.toString();
		CompoundNBT record = records.func_74775_l(key);
		record.func_74772_a(LAST_TARGETED_TICK_KEY, Math.max(0L, now));
		record.func_74772_a(LAST_SEEN_TICK_KEY, Math.max(0L, now));
		records.func_218657_a(key, record);
		state.func_218657_a(PRESSURE_RECORDS_KEY, records);
	}

	/**
	 * Deletes a record once its newest seen, damage or targeted tick is PRESSURE_PURGE_TICKS or
	 * more in the past. Example: a record last active at tick 5000 is deleted from tick 6200 on.
	 */
	private static void purgePressureRecords(CompoundNBT state, long now) {
		CompoundNBT records = state.func_74775_l(PRESSURE_RECORDS_KEY);
		// The key set is copied because records are removed inside the loop.
		for (String key : new ArrayList<>(records.func_150296_c())) {
			CompoundNBT record = records.func_74775_l(key);
			long lastSeen = Math.max(Math.max(0L, record.func_74763_f(LAST_SEEN_TICK_KEY)),
					Math.max(Math.max(0L, record.func_74763_f(LAST_DAMAGE_TICK_KEY)),
							Math.max(0L, record.func_74763_f(LAST_TARGETED_TICK_KEY))));
			if (now - lastSeen >= PRESSURE_PURGE_TICKS) {
				records.func_82580_o(key);
			}
		}
		state.func_218657_a(PRESSURE_RECORDS_KEY, records);
	}

	/**
	 * A missing key reads as 0, and negative, NaN and infinite values also count as 0.
	 */
	private static double readBoundedPressure(CompoundNBT nbt, String key) {
		double value = nbt.func_74769_h(key);
		if (!Double.isFinite(value) || value < 0.0D) {
			return 0.0D;
		}
		return Math.min(MAX_PRESSURE_VALUE, value);
	}

	/**
	 * Owned dust beams that are still alive; used only to block target switches.
	 */
	private static List<KekkeiJutsuEntities.DustBeamEntity> activeDustBeams(
			ShinobiNpcEntity.CustomEntity boss) {
		List<KekkeiJutsuEntities.DustBeamEntity> result = new ArrayList<>();
		if (boss == null || !(boss.field_70170_p instanceof ServerWorld)) {
			return result;
		}
		Entity[] loaded = ((ServerWorld) boss.field_70170_p).getEntities()
				.filter(candidate -> candidate instanceof KekkeiJutsuEntities.DustBeamEntity)
				.toArray(Entity[]::new);
		UUID ownerId = boss.func_110124_au();
		for (Entity entity : loaded) {
			KekkeiJutsuEntities.DustBeamEntity beam = (KekkeiJutsuEntities.DustBeamEntity) entity;
			if (beam.func_70089_S() && ownerId.equals(beam.getJutsuOwnerUuid())) {
				result.add(beam);
			}
		}
		return result;
	}

	/**
	 * A fireball or water dragon charge counts only before release and only when its charge caster
	 * is this boss.
	 */
	private static List<GreatFireballProjectiles.GreatFireballProjectile> activeGreatFireballCharges(
			ShinobiNpcEntity.CustomEntity boss) {
		List<GreatFireballProjectiles.GreatFireballProjectile> result = new ArrayList<>();
		if (boss == null || !(boss.field_70170_p instanceof ServerWorld)) {
			return result;
		}
		Entity[] loaded = ((ServerWorld) boss.field_70170_p).getEntities()
				.filter(candidate -> candidate instanceof
						GreatFireballProjectiles.GreatFireballProjectile)
				.toArray(Entity[]::new);
		UUID ownerId = boss.func_110124_au();
		for (Entity entity : loaded) {
			GreatFireballProjectiles.GreatFireballProjectile projectile =
					(GreatFireballProjectiles.GreatFireballProjectile) entity;
			if (projectile.func_70089_S() && !projectile.isReleased()
					&& ownerId.equals(projectile.getChargeCasterUuid())) {
				result.add(projectile);
			}
		}
		return result;
	}

	private static List<WaterDragonProjectiles.WaterDragonProjectile> activeWaterDragonCharges(
			ShinobiNpcEntity.CustomEntity boss) {
		List<WaterDragonProjectiles.WaterDragonProjectile> result = new ArrayList<>();
		if (boss == null || !(boss.field_70170_p instanceof ServerWorld)) {
			return result;
		}
		Entity[] loaded = ((ServerWorld) boss.field_70170_p).getEntities()
				.filter(candidate -> candidate instanceof
						WaterDragonProjectiles.WaterDragonProjectile)
				.toArray(Entity[]::new);
		UUID ownerId = boss.func_110124_au();
		for (Entity entity : loaded) {
			WaterDragonProjectiles.WaterDragonProjectile projectile =
					(WaterDragonProjectiles.WaterDragonProjectile) entity;
			if (projectile.func_70089_S() && !projectile.isReleased()
					&& ownerId.equals(projectile.getChargeCasterUuid())) {
				result.add(projectile);
			}
		}
		return result;
	}

	private static List<UzumakiJutsuEntities.RasenganEntity> activeNpcRasengans(
			ShinobiNpcEntity.CustomEntity boss) {
		List<UzumakiJutsuEntities.RasenganEntity> result = new ArrayList<>();
		if (boss == null || !(boss.field_70170_p instanceof ServerWorld)) {
			return result;
		}
		Entity[] loaded = ((ServerWorld) boss.field_70170_p).getEntities()
				.filter(candidate -> candidate instanceof UzumakiJutsuEntities.RasenganEntity)
				.toArray(Entity[]::new);
		UUID ownerId = boss.func_110124_au();
		for (Entity entity : loaded) {
			UzumakiJutsuEntities.RasenganEntity rasengan =
					(UzumakiJutsuEntities.RasenganEntity) entity;
			if (rasengan.func_70089_S() && ownerId.equals(rasengan.getJutsuOwnerUuid())
					&& !rasengan.isFinished()) {
				result.add(rasengan);
			}
		}
		return result;
	}

	/**
	 * Creates the encounter's bar on first use, then refreshes its title, colour and fill from
	 * live health. Viewers are synced to the eligible players within the arena radius of both the
	 * anchor and the boss.
	 */
	private static void updateBossBar(ServerWorld world,
			PersistentBossSiteDefinition site, @Nullable UUID encounterId,
			ShinobiNpcEntity.CustomEntity boss, int phaseNumber) {
		if (encounterId == null || boss == null) {
			return;
		}
		ShinobiNpcTemplate template = boss.getTemplate();
		ServerBossInfo bar = BOSS_BARS.get(encounterId);
		if (bar == null) {
			bar = new ServerBossInfo(new StringTextComponent(boss.getNpcDisplayName()),
					colorForPhase(phaseNumber), BossInfo.Overlay.PROGRESS);
			BOSS_BARS.put(encounterId, bar);
		}
		NpcCombatPhase phase = template.getCombatPhase(clamp(phaseNumber, 1, template.getCombatPhases().size()));
		int healthPercent = (int) Math.round(healthFraction(boss) * 100.0D);
		bar.func_186739_a(new StringTextComponent(boss.getNpcDisplayName()
				+ " | " + phase.getDisplayName() + " | " + healthPercent + "%"));
		bar.func_186745_a(colorForPhase(phaseNumber));
		bar.func_186735_a(MathHelper.func_76131_a(
				boss.func_110143_aJ() / Math.max(1.0F, boss.func_110138_aP()), 0.0F, 1.0F));

		Set<UUID> desired = new HashSet<>();
		for (ServerPlayerEntity player : collectEligiblePlayers(
				world, site, boss, site.getArenaRadius())) {
			desired.add(player.func_110124_au());
			if (!bar.func_186757_c().contains(player)) {
				bar.func_186760_a(player);
			}
		}
		// The viewer set is copied because players are removed from it inside the loop.
		for (ServerPlayerEntity viewer : new ArrayList<>(bar.func_186757_c())) {
			if (!desired.contains(viewer.func_110124_au())) {
				bar.func_186761_b(viewer);
			}
		}
	}

	/**
	 * Maintains a private bar per eligible player showing that player's provisional share of
	 * tracked damage. Bars of players who left the arena are emptied and dropped, and the
	 * encounter's map entry goes once no bar remains.
	 */
	private static void updateContributionBars(ServerWorld world,
			PersistentBossSiteDefinition site, @Nullable UUID encounterId,
			ShinobiNpcEntity.CustomEntity boss,
			EnhancedClanBossSavedData.SiteState state) {
		if (world == null || site == null || encounterId == null || boss == null
				|| state == null || state.isLegacyRulesEncounter()) {
			return;
		}
		EnhancedClanBossSavedData.ContributionSnapshot snapshot = state.getContributionSnapshot();
		Map<UUID, ServerBossInfo> bars = CONTRIBUTION_BARS.get(encounterId);
		if (bars == null) {
			bars = new HashMap<>();
			CONTRIBUTION_BARS.put(encounterId, bars);
		}

		Set<UUID> desired = new HashSet<>();
		for (ServerPlayerEntity player : collectEligiblePlayers(
				world, site, boss, site.getArenaRadius())) {
			UUID playerId = player.func_110124_au();
			desired.add(playerId);
			long playerDamage = snapshot.getContributionDamage().containsKey(playerId)
					? snapshot.getContributionDamage().get(playerId) : 0L;
			long totalDamage = snapshot.getTotalDamageUnits();
			double share = totalDamage <= 0L ? 0.0D
					: Math.min(1.0D, (double) playerDamage / (double) totalDamage);
			boolean threshold = meetsContributionThreshold(playerDamage, totalDamage);
			ServerBossInfo bar = bars.get(playerId);
			if (bar == null) {
				bar = new ServerBossInfo(new StringTextComponent("Boss contribution"),
						BossInfo.Color.YELLOW, BossInfo.Overlay.PROGRESS);
				bar.func_186760_a(player);
				bars.put(playerId, bar);
			} else {
				// Each bar is stripped of every viewer except its owner, so no player sees another
				// player's share.
				for (ServerPlayerEntity viewer : new ArrayList<>(bar.func_186757_c())) {
					if (viewer != player) {
						bar.func_186761_b(viewer);
					}
				}
				if (!bar.func_186757_c().contains(player)) {
					bar.func_186760_a(player);
				}
			}
			bar.func_186739_a(new StringTextComponent(
					"Your boss damage: " + String.format(Locale.ROOT, "%.2f%%", share * 100.0D)
							+ " | provisional | 20% required"));
			bar.func_186745_a(threshold ? BossInfo.Color.GREEN : BossInfo.Color.YELLOW);
			// Fill is the share relative to the 20 percent threshold: a 10 percent share shows
			// half full, and any share from 20 percent up shows full and turns the bar green.
			bar.func_186735_a((float) MathHelper.func_151237_a(share / 0.20D, 0.0D, 1.0D));
		}
		Iterator<Map.Entry<UUID, ServerBossInfo>> iterator = bars.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, ServerBossInfo> entry = iterator.next();
			if (desired.contains(entry.getKey())) {
				continue;
			}
			removeAllPlayers(entry.getValue());
			iterator.remove();
		}
		if (bars.isEmpty()) {
			CONTRIBUTION_BARS.remove(encounterId);
		}
	}

	/**
	 * Phase 1 is purple, 2 yellow, and 3 or higher red; 0 or below also falls to purple.
	 */
	private static BossInfo.Color colorForPhase(int phase) {
		return phase >= 3 ? BossInfo.Color.RED : phase == 2 ? BossInfo.Color.YELLOW : BossInfo.Color.PURPLE;
	}

	/**
	 * Removes the encounter's main and contribution bars from both maps and detaches all viewers;
	 * repeated calls do nothing further.
	 */
	private static void closeBossBar(@Nullable UUID encounterId) {
		if (encounterId == null) {
			return;
		}
		ServerBossInfo bar = BOSS_BARS.remove(encounterId);
		if (bar != null) {
			removeAllPlayers(bar);
		}
		Map<UUID, ServerBossInfo> contributionBars = CONTRIBUTION_BARS.remove(encounterId);
		if (contributionBars != null) {
			for (ServerBossInfo contributionBar : contributionBars.values()) {
				removeAllPlayers(contributionBar);
			}
		}
	}

	private static void hideAllBossBars() {
		// Ids from both maps are copied into one set first, since closeBossBar removes entries
		// from those maps.
		Set<UUID> encounterIds = new HashSet<>(BOSS_BARS.keySet());
		encounterIds.addAll(CONTRIBUTION_BARS.keySet());
		for (UUID encounterId : encounterIds) {
			closeBossBar(encounterId);
		}
	}

	private static void removeAllPlayers(ServerBossInfo bar) {
		if (bar == null) {
			return;
		}
		for (ServerPlayerEntity player : new ArrayList<>(bar.func_186757_c())) {
			bar.func_186761_b(player);
		}
	}

	/**
	 * Cancels the reward of a legacy-rules encounter and resets the site without a cooldown. If the
	 * ledger fails, the matching actors are frozen and the encounter stays for a later retry.
	 */
	private static boolean resetLegacyEncounter(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state,
			PersistentBossSiteDefinition site) {
		UUID encounterId = state.getActiveEncounterId();
		if (encounterId == null || !state.isLegacyRulesEncounter()) {
			return false;
		}
		try {
			EconomyLedger.PersistentBossTerminalSnapshot terminal =
					BossDropEconomyService.getPersistentBossRewardTerminal(
							world.func_73046_m(), encounterId, site.getRewardSiteId());
			// An existing terminal is reused; only when the ledger has none is the reward
			// cancelled, and a null receipt is treated as failure.
			if (terminal == null) {
				terminal = BossDropEconomyService.cancelPersistentBossReward(
						world.func_73046_m(), encounterId, site.getRewardSiteId(), null);
			}
			if (terminal == null) {
				throw new IllegalStateException("Legacy boss cancellation returned no terminal receipt.");
			}
			// Actors are removed only after the ledger holds a terminal, so an interruption in
			// between leaves a state the next pass can finish.
			removeLoadedBossesForEncounter(world, site, encounterId);
			closeBossBar(encounterId);
			state.recordProcessedDeath(encounterId);
			state.finishEncounter(0L);
			return true;
		} catch (RuntimeException exception) {
			// On failure the encounter stays active and legacy, so tickSite attempts the reset
			// again on the next pass.
			for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(world, site)) {
				if (encounterId.equals(encounterId(boss))) {
					freezeBossForDeferredCleanup(boss);
				}
			}
			closeBossBar(encounterId);
			return false;
		}
	}

	/**
	 * Retries settlement of the frozen lethal snapshot. On failure, actors of the encounter stay
	 * suspended until a later retry succeeds.
	 */
	private static void retryFrozenSettlement(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state,
			PersistentBossSiteDefinition site,
			@Nullable ShinobiNpcEntity.CustomEntity knownBoss) {
		// Settles the stored snapshot again with the same killer, roster and lethal tick. Success
		// removes the encounter's actors and finishes it; failure keeps every loaded actor of the
		// encounter suspended.
		UUID encounterId = state.getActiveEncounterId();
		EnhancedClanBossSavedData.FrozenLethalSnapshot frozen = state.getFrozenLethalSnapshot();
		if (encounterId == null || frozen == null) {
			return;
		}
		try {
			EconomyLedger.PersistentBossRewardSettlementSnapshot outcome =
					settleFrozenSnapshot(world, site, encounterId, frozen);
			if (outcome == null || outcome.isCancelled()) {
				throw new IllegalStateException("Frozen boss settlement was cancelled.");
			}
			removeLoadedBossesForEncounter(world, site, encounterId);
			completeFrozenSettlement(world, state, site, encounterId, frozen, true);
		} catch (RuntimeException exception) {
			if (knownBoss != null && encounterId.equals(encounterId(knownBoss))) {
				suspendForFrozenSettlement(knownBoss, encounterId);
			}
			for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(world, site)) {
				if (encounterId.equals(encounterId(boss))) {
					suspendForFrozenSettlement(boss, encounterId);
				}
			}
		}
	}

	/**
	 * Turns frozen participants into ledger rows and passes the frozen killer, total and lethal
	 * tick, so every retry sends identical input.
	 */
	private static EconomyLedger.PersistentBossRewardSettlementSnapshot settleFrozenSnapshot(
			ServerWorld world, PersistentBossSiteDefinition site, UUID encounterId,
			EnhancedClanBossSavedData.FrozenLethalSnapshot frozen) {
		List<EconomyLedger.PersistentBossParticipantRow> rows = new ArrayList<>();
		for (EnhancedClanBossSavedData.ParticipantDamage participant : frozen.getParticipants()) {
			rows.add(new EconomyLedger.PersistentBossParticipantRow(
					participant.getPlayerId(), participant.getDamageUnits()));
		}
		return BossDropEconomyService.settlePersistentBossRewards(world.func_73046_m(), encounterId,
				site.getRewardSiteId(), frozen.getFinalKillerId(),
				frozen.getTotalDamageUnits(), rows, frozen.getLethalGameTick());
	}

	/**
	 * The cooldown runs from the lethal tick, not from settlement. Example: lethal at 10000,
	 * settled at 11000, with a 6000-tick cooldown, gives a next respawn at 11000 + 5000 = 16000.
	 */
	private static void completeFrozenSettlement(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state,
			PersistentBossSiteDefinition site,
			UUID encounterId, EnhancedClanBossSavedData.FrozenLethalSnapshot frozen,
			boolean actorAlreadyRemoved) {
		state.recordProcessedDeath(encounterId);
		long now = world.func_82737_E();
		long remaining = remainingRespawnTicks(
				now, frozen.getLethalGameTick(), site.getRespawnTicks());
		state.finishEncounter(safeAdd(now, remaining));
		closeBossBar(encounterId);
	}

	/**
	 * Holds the actor at minimal health, frozen and invulnerable, while its reward settlement is pending.
	 */
	private static void suspendForFrozenSettlement(
			ShinobiNpcEntity.CustomEntity boss, @Nullable UUID encounterId) {
		if (boss == null) {
			return;
		}
		// The pending flag is set first, so the attack and hurt handlers cancel events for this
		// actor until settlement clears it; health then drops to at most one and the actor is
		// stopped and made invulnerable.
		boss.getPersistentData().func_74757_a(REWARD_SETTLEMENT_PENDING_KEY, true);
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
	 * Finishes the active encounter when the ledger already has a terminal for it. A cancelled legacy
	 * encounter respawns without cooldown; otherwise the remaining cooldown is kept.
	 */
	private static boolean reconcileTerminalEncounter(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state,
			PersistentBossSiteDefinition site, long now) {
		UUID encounterId = state.getActiveEncounterId();
		if (encounterId == null) {
			return false;
		}
		EconomyLedger.PersistentBossTerminalSnapshot outcome;
		try {
			outcome = BossDropEconomyService.getPersistentBossRewardTerminal(world.func_73046_m(),
					encounterId, site.getRewardSiteId());
		} catch (RuntimeException exception) {
			// A failed ledger read freezes the encounter's actors and skips the rest of the site
			// tick, since it is unknown whether rewards were paid.
			for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(world, site)) {
				if (encounterId.equals(encounterId(boss))) {
					freezeBossForDeferredCleanup(boss);
				}
			}
			closeBossBar(encounterId);
			return true;
		}
		// Without a terminal the encounter is still open and tickSite carries on.
		if (outcome == null) {
			return false;
		}

		removeLoadedBossesForEncounter(world, site, encounterId);
		closeBossBar(encounterId);
		state.recordProcessedDeath(encounterId);
		// Only a cancelled legacy encounter resets without a cooldown; any other terminal keeps
		// the cooldown remaining from its resolved tick.
		if (state.isLegacyRulesEncounter() && outcome.isCancelled()) {
			state.finishEncounter(0L);
			return true;
		}
		long remaining = remainingRespawnTicks(
				now, outcome.getResolvedGameTick(), site.getRespawnTicks());
		state.finishEncounter(safeAdd(now, remaining));
		return true;
	}

	/**
	 * Applies the remaining cooldown of the site's latest unprocessed ledger terminal before a spawn.
	 * A ledger failure blocks the spawn.
	 */
	private static boolean reconcileLatestTerminalCooldown(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state,
			PersistentBossSiteDefinition site, long now) {
		EconomyLedger.PersistentBossTerminalSnapshot outcome;
		try {
			outcome = BossDropEconomyService.getLatestPersistentBossRewardTerminal(
					world.func_73046_m(), site.getRewardSiteId());
		} catch (RuntimeException exception) {
			return true;
		}
		if (outcome == null) {
			return false;
		}
		// A terminal this state has already processed has had its cooldown applied; only an
		// unrecorded one can still delay the spawn.
		if (state.isDeathProcessed(outcome.getEncounterId())) {
			return false;
		}
		long remaining = remainingRespawnTicks(
				now, outcome.getResolvedGameTick(), site.getRespawnTicks());
		if (remaining <= 0L) {
			return false;
		}
		state.setNextRespawnTick(safeAdd(now, remaining));
		return true;
	}

	/**
	 * Removes an orphan whose encounter already has a ledger terminal; an orphan of a different active
	 * encounter is cancelled first. A ledger failure freezes the orphan for deferred cleanup.
	 */
	private static boolean reconcileOrphan(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state,
			PersistentBossSiteDefinition site,
			ShinobiNpcEntity.CustomEntity orphan, long now) {
		UUID orphanEncounter = encounterId(orphan);
		if (orphanEncounter == null) {
			return false;
		}
		UUID activeEncounter = state.getActiveEncounterId();
		// An orphan whose encounter differs from the active one is a duplicate; if the ledger has
		// no terminal for it yet, it is cancelled so it can never pay out.
		boolean duplicateOfDifferentActive = activeEncounter != null
				&& !activeEncounter.equals(orphanEncounter);
		EconomyLedger.PersistentBossTerminalSnapshot outcome;
		try {
			outcome = BossDropEconomyService.getPersistentBossRewardTerminal(world.func_73046_m(),
					orphanEncounter, site.getRewardSiteId());
			if (outcome == null && duplicateOfDifferentActive) {
				outcome = BossDropEconomyService.cancelPersistentBossRewardTerminal(
						world.func_73046_m(), orphanEncounter, site.getRewardSiteId(), null);
			}
		} catch (RuntimeException exception) {
			freezeDuplicate(orphan);
			closeBossBar(orphanEncounter);
			return true;
		}
		// No terminal exists and nothing was cancelled, so the caller goes on to adopt the orphan.
		if (outcome == null) {
			return false;
		}
		cleanupBossLifecycle(orphan);
		orphan.func_70106_y();
		closeBossBar(orphanEncounter);
		state.recordProcessedDeath(orphanEncounter);
		// Only an orphan standing in for the site's encounter finishes state; a duplicate leaves
		// the active encounter untouched.
		if (!duplicateOfDifferentActive) {
			long remaining = remainingRespawnTicks(
					now, outcome.getResolvedGameTick(), site.getRespawnTicks());
			state.finishEncounter(safeAdd(now, remaining));
		}
		return true;
	}

	/**
	 * Resolves every other loaded actor of the site while the active actor keeps the encounter.
	 * Actors of other encounters are removed only after the ledger holds a terminal for them; if
	 * the ledger fails, they are frozen for later cleanup instead.
	 */
	private static void cancelDuplicateBosses(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state,
			PersistentBossSiteDefinition site,
			ShinobiNpcEntity.CustomEntity active) {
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
				// A second actor of the live encounter is removed; the active actor keeps the encounter.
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
				terminalOrCancelEncounter(
						world, site, candidateEncounter, null);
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
	 * Flags the actor in its NBT, queues it in memory while the queue has room or already holds
	 * it, and freezes it at once. The NBT flag alone lets drainDeferredLifecycleCleanup find
	 * actors that did not fit in the queue, and it is saved with the actor.
	 */
	private static void freezeBossForDeferredCleanup(
			ShinobiNpcEntity.CustomEntity candidate) {
		if (candidate == null) {
			return;
		}
		candidate.getPersistentData().func_74757_a(
				DEFERRED_LIFECYCLE_CLEANUP_KEY, true);
		UUID entityId = candidate.func_110124_au();
		if (DEFERRED_LIFECYCLE_CLEANUPS.containsKey(entityId)
				|| DEFERRED_LIFECYCLE_CLEANUPS.size()
						< MAX_DEFERRED_LIFECYCLE_CLEANUPS) {
			DEFERRED_LIFECYCLE_CLEANUPS.put(entityId, candidate);
		}
		freezeBossLocally(candidate);
	}

	/**
	 * Stops only side effects that are safe while the actor is physically present. The full lifecycle
	 * cleanup is deferred to {@link #onWorldTick(TickEvent.WorldTickEvent)}.
	 */
	private static void freezeBossLocally(ShinobiNpcEntity.CustomEntity candidate) {
		if (candidate == null) {
			return;
		}
		cleanupBossLifecycleLocal(candidate);
		// Clears target, path and motion, then sets the two flags that activateEncounterActor
		// clears again.
		candidate.func_70624_b(null);
		candidate.func_70661_as().func_75499_g();
		candidate.func_213317_d(Vector3d.field_186680_a);
		candidate.func_94061_f(true);
		candidate.func_184224_h(true);
	}

	/**
	 * Runs full lifecycle cleanup for actors of this world that are queued in memory or flagged in
	 * NBT, and clears the flag on success. A failed cleanup freezes the actor again and leaves it
	 * queued for the next tick. Dead queued entries are dropped; live entries from other worlds
	 * are kept.
	 */
	private static void drainDeferredLifecycleCleanup(ServerWorld world) {
		if (world == null) {
			return;
		}
		Map<UUID, ShinobiNpcEntity.CustomEntity> pending = new HashMap<>();
		for (Map.Entry<UUID, ShinobiNpcEntity.CustomEntity> entry
				: DEFERRED_LIFECYCLE_CLEANUPS.entrySet()) {
			ShinobiNpcEntity.CustomEntity candidate = entry.getValue();
			if (candidate == null || candidate.field_70128_L || candidate.field_70170_p != world) {
				continue;
			}
			pending.put(entry.getKey(), candidate);
		}
		// The world scan catches flagged actors absent from the in-memory queue, such as those
		// past its cap or flagged before a reload.
		Entity[] marked = world.getEntities()
				.filter(candidate -> candidate instanceof ShinobiNpcEntity.CustomEntity
						&& candidate.getPersistentData().func_74767_n(
								DEFERRED_LIFECYCLE_CLEANUP_KEY))
				.toArray(Entity[]::new);
		for (Entity entity : marked) {
			ShinobiNpcEntity.CustomEntity candidate = (ShinobiNpcEntity.CustomEntity) entity;
			pending.put(candidate.func_110124_au(), candidate);
		}
		for (Map.Entry<UUID, ShinobiNpcEntity.CustomEntity> entry : pending.entrySet()) {
			ShinobiNpcEntity.CustomEntity candidate = entry.getValue();
			if (candidate == null || candidate.field_70128_L || candidate.field_70170_p != world) {
				DEFERRED_LIFECYCLE_CLEANUPS.remove(entry.getKey());
				continue;
			}
			try {
				cleanupBossLifecycle(candidate);
				candidate.getPersistentData().func_82580_o(DEFERRED_LIFECYCLE_CLEANUP_KEY);
				DEFERRED_LIFECYCLE_CLEANUPS.remove(entry.getKey());
			} catch (RuntimeException ignored) {
				freezeBossLocally(candidate);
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
	 * Drops queue entries for an unloading world after clearing their local cast state; null
	 * entries are dropped as well.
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
	 * Returns the existing terminal or otherwise cancels the encounter; the actor id, when given,
	 * is passed to the cancel call.
	 */
	private static EconomyLedger.PersistentBossTerminalSnapshot terminalOrCancelEncounter(
			ServerWorld world,
			PersistentBossSiteDefinition site,
			UUID encounterId,
			@Nullable UUID actorId) {
		EconomyLedger.PersistentBossTerminalSnapshot outcome =
				BossDropEconomyService.getPersistentBossRewardTerminal(
						world.func_73046_m(), encounterId, site.getRewardSiteId());
		return outcome != null ? outcome : BossDropEconomyService.cancelPersistentBossRewardTerminal(
				world.func_73046_m(), encounterId, site.getRewardSiteId(), actorId);
	}

	/**
	 * Looks the actor up by its saved entity UUID first; otherwise it scans the site's loaded
	 * actors for a live match and rebinds state to the one it finds.
	 */
	@Nullable
	private static ShinobiNpcEntity.CustomEntity findActiveBoss(ServerWorld world,
			EnhancedClanBossSavedData.SiteState state,
			PersistentBossSiteDefinition site) {
		if (!state.hasActiveEncounter()) {
			return null;
		}
		UUID entityId = state.getActiveEntityId();
		if (entityId != null) {
			Entity entity = world.func_217461_a(entityId);
			if (entity instanceof ShinobiNpcEntity.CustomEntity
					&& isMatchingEncounter((ShinobiNpcEntity.CustomEntity) entity, state.getActiveEncounterId())
					&& site.getSiteId().equals(persistentBossSiteId(
							(ShinobiNpcEntity.CustomEntity) entity))) {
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
	 * Returns the first live tagged actor of the site; it is called only after findActiveBoss
	 * found no match for the active encounter.
	 */
	@Nullable
	private static ShinobiNpcEntity.CustomEntity findOrphanBoss(ServerWorld world,
			PersistentBossSiteDefinition site) {
		for (ShinobiNpcEntity.CustomEntity candidate : loadedBosses(world, site)) {
			if (candidate.func_70089_S() && encounterId(candidate) != null) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Begins an encounter in state from an actor's own tags. A current-version actor must carry a
	 * contribution mirror, which becomes the site's contribution state; a version 0 actor starts a
	 * legacy encounter; any other version throws so that the caller disables the site.
	 */
	private static void adoptOrphan(EnhancedClanBossSavedData.SiteState state,
			PersistentBossSiteDefinition site,
			ShinobiNpcEntity.CustomEntity boss, long now) {
		CompoundNBT tags = boss.getPersistentData();
		UUID encounterId = encounterId(boss);
		if (encounterId == null) {
			return;
		}
		int variant = variantIndex(site, boss.getTemplateId());
		int level = clamp(tags.func_74762_e(LOCKED_LEVEL_KEY), MIN_LOCKED_LEVEL, 100);
		int players = Math.max(1, tags.func_74762_e(LOCKED_PLAYER_COUNT_KEY));
		double incoming = readIncomingDamageMultiplier(boss);
		int rulesVersion = Math.max(0, tags.func_74762_e(ENCOUNTER_RULES_VERSION_KEY));
		long lockedEffectiveHealthUnits = tags.func_74763_f(LOCKED_EFFECTIVE_HEALTH_UNITS_KEY);
		if (rulesVersion == CURRENT_ENCOUNTER_RULES_VERSION) {
			state.beginEncounter(encounterId, boss.func_110124_au(), boss.getTemplateId(),
					variant, level, players, incoming,
					Math.max(0L, tags.func_74763_f(ACTIVE_SINCE_KEY)),
					rulesVersion, lockedEffectiveHealthUnits);
			if (!tags.func_150297_b(CONTRIBUTION_MIRROR_KEY, TAG_COMPOUND)) {
				throw new IllegalStateException("Upgraded persistent boss actor has no contribution mirror.");
			}
			state.restoreContributionMirror(tags.func_74775_l(CONTRIBUTION_MIRROR_KEY));
		} else if (rulesVersion == 0) {
			// Actors without a rules version are adopted under legacy rules, without contribution data.
			state.beginEncounter(encounterId, boss.func_110124_au(), boss.getTemplateId(),
					variant, level, players, incoming,
					Math.max(0L, tags.func_74763_f(ACTIVE_SINCE_KEY)));
		} else {
			throw new IllegalStateException(
					"Unknown persistent boss encounter rules version " + rulesVersion + ".");
		}
		// The phase is clamped to the template's phase count, and the actor is unfrozen at the
		// end.
		state.updateRuntime(healthFraction(boss),
				clamp(tags.func_74762_e(PHASE_KEY), 1, boss.getTemplate().getCombatPhases().size()));
		activateEncounterActor(boss);
	}

	/**
	 * Rewrites the actor's tags from state on every tick, so an actor saved at any moment carries
	 * everything adoptOrphan needs.
	 */
	private static void ensureEncounterTags(ShinobiNpcEntity.CustomEntity boss,
			EnhancedClanBossSavedData.SiteState state,
			PersistentBossSiteDefinition site) {
		UUID encounterId = state.getActiveEncounterId();
		if (encounterId == null) {
			return;
		}
		writeEncounterTags(boss, site, encounterId, state.getActiveVariantIndex(), state.getLockedLevel(),
				state.getLockedPlayerCount(), state.getEffectiveHealthMultiplier(),
				state.getEncounterRulesVersion(), state.getLockedEffectiveHealthUnits(),
				state.getPhase(), state.getActiveSinceTick());
		if (!state.isLegacyRulesEncounter()) {
			writeContributionMirror(boss, state);
		}
	}

	/**
	 * Replaces the actor's mirror with a fresh copy of the site's contribution state; legacy
	 * encounters keep no mirror.
	 */
	private static void writeContributionMirror(
			ShinobiNpcEntity.CustomEntity boss, EnhancedClanBossSavedData.SiteState state) {
		if (boss == null || state == null || state.isLegacyRulesEncounter()) {
			return;
		}
		CompoundNBT mirror = new CompoundNBT();
		state.writeContributionMirror(mirror);
		boss.getPersistentData().func_218657_a(CONTRIBUTION_MIRROR_KEY, mirror);
	}

	/**
	 * Restores the site's contribution state from the actor's mirror and rewrites the mirror. A missing
	 * or invalid mirror disables the site.
	 */
	private static boolean restoreActorContributionMirror(
			ShinobiNpcEntity.CustomEntity boss,
			EnhancedClanBossSavedData.SiteState state) {
		if (boss == null || state == null || state.isLegacyRulesEncounter()) {
			return true;
		}
		try {
			CompoundNBT tags = boss.getPersistentData();
			if (!tags.func_150297_b(CONTRIBUTION_MIRROR_KEY, TAG_COMPOUND)) {
				throw new IllegalStateException("Persistent boss contribution mirror is missing.");
			}
			// State is reloaded from the mirror and the mirror is then rewritten from state, so
			// both hold the same data.
			state.restoreContributionMirror(tags.func_74775_l(CONTRIBUTION_MIRROR_KEY));
			writeContributionMirror(boss, state);
			return true;
		} catch (RuntimeException exception) {
			state.disableForValidation(
					"Actor contribution mirror failed validation: "
							+ safeFailureMessage(exception));
			return false;
		}
	}

	/**
	 * Unfreezes a live actor by clearing the two flags that freezeBossLocally and
	 * suspendForFrozenSettlement set.
	 */
	private static void activateEncounterActor(
			@Nullable ShinobiNpcEntity.CustomEntity boss) {
		if (boss == null || !boss.func_70089_S() || boss.field_70128_L) {
			return;
		}
		// Actors awaiting deferred cleanup or reward settlement stay frozen.
		CompoundNBT tags = boss.getPersistentData();
		if (tags.func_74767_n(DEFERRED_LIFECYCLE_CLEANUP_KEY)
				|| tags.func_74767_n(REWARD_SETTLEMENT_PENDING_KEY)) {
			return;
		}
		boss.func_94061_f(false);
		boss.func_184224_h(false);
	}

	/**
	 * True while either deferred cleanup or reward settlement is pending; the event handlers
	 * cancel attacks and damage for such actors.
	 */
	private static boolean isLifecycleSuspended(
			@Nullable ShinobiNpcEntity.CustomEntity boss) {
		return boss != null && (boss.getPersistentData().func_74767_n(
				DEFERRED_LIFECYCLE_CLEANUP_KEY)
				|| boss.getPersistentData().func_74767_n(REWARD_SETTLEMENT_PENDING_KEY));
	}

	/**
	 * Writes every locked encounter value into the actor, clamped the way readers clamp them:
	 * level to 30..100, players to at least 1, multiplier to 1..1,000,000, rules version and
	 * health units to at least 0, and phase to the template's range.
	 */
	private static void writeEncounterTags(ShinobiNpcEntity.CustomEntity boss,
			PersistentBossSiteDefinition site,
			UUID encounterId, int variantIndex,
			int level, int playerCount, double incomingMultiplier, int encounterRulesVersion,
			long lockedEffectiveHealthUnits, int phase, long activeSince) {
		CompoundNBT tags = boss.getPersistentData();
		tags.func_186854_a(ENCOUNTER_ID_KEY, encounterId);
		tags.func_74778_a(SITE_ID_KEY, site.getSiteId());
		tags.func_74768_a(VARIANT_INDEX_KEY, variantIndex);
		tags.func_74768_a(LOCKED_LEVEL_KEY, clamp(level, MIN_LOCKED_LEVEL, 100));
		tags.func_74768_a(LOCKED_PLAYER_COUNT_KEY, Math.max(1, playerCount));
		tags.func_74780_a(INCOMING_DAMAGE_MULTIPLIER_KEY,
				clampIncomingMultiplier(incomingMultiplier));
		tags.func_74768_a(ENCOUNTER_RULES_VERSION_KEY,
				Math.max(0, encounterRulesVersion));
		tags.func_74772_a(LOCKED_EFFECTIVE_HEALTH_UNITS_KEY,
				Math.max(0L, lockedEffectiveHealthUnits));
		tags.func_74768_a(PHASE_KEY, clamp(phase, 1, boss.getTemplate().getCombatPhases().size()));
		tags.func_74772_a(ACTIVE_SINCE_KEY, Math.max(0L, activeSince));
	}

	/**
	 * Requires a full encounter actor whose encounter tag equals the given id; a null id never
	 * matches.
	 */
	private static boolean isMatchingEncounter(ShinobiNpcEntity.CustomEntity boss, UUID encounterId) {
		UUID bossEncounter = encounterId(boss);
		return isEncounterActor(boss) && encounterId != null && encounterId.equals(bossEncounter);
	}

	@Nullable
	private static UUID encounterId(ShinobiNpcEntity.CustomEntity boss) {
		if (boss == null || !boss.getPersistentData().func_186855_b(ENCOUNTER_ID_KEY)) {
			return null;
		}
		return boss.getPersistentData().func_186857_a(ENCOUNTER_ID_KEY);
	}

	private static int variantIndex(PersistentBossSiteDefinition site, String templateId) {
		return site == null ? -1 : site.indexOfTemplate(templateId);
	}

	/**
	 * An absent tag reads as 0 and is clamped to 1, so an untagged actor takes damage unscaled.
	 */
	private static double readIncomingDamageMultiplier(ShinobiNpcEntity.CustomEntity boss) {
		return boss == null
				? 1.0D
				: clampIncomingMultiplier(
						boss.getPersistentData().func_74769_h(INCOMING_DAMAGE_MULTIPLIER_KEY));
	}

	/**
	 * Values below 1, NaN and infinity become 1, and the ceiling is 1,000,000.
	 */
	private static double clampIncomingMultiplier(double value) {
		if (!Double.isFinite(value) || value < 1.0D) {
			return 1.0D;
		}
		return Math.min(1_000_000.0D, value);
	}

	/**
	 * Max health below 1 is treated as 1, and a null actor counts as full health.
	 */
	private static double healthFraction(ShinobiNpcEntity.CustomEntity boss) {
		return boss == null
				? 1.0D
				: clampFraction(boss.func_110143_aJ() / Math.max(1.0D, boss.func_110138_aP()));
	}

	/**
	 * Non-finite input counts as full health (1.0), so phases and bars fall back to their starting
	 * state.
	 */
	private static double clampFraction(double value) {
		if (!Double.isFinite(value)) {
			return 1.0D;
		}
		return Math.max(0.0D, Math.min(1.0D, value));
	}

	/**
	 * Teleports the actor back to the anchor, keeping its health but dropping target, path, motion
	 * and held actions. If no spot is found, the actor stays where it is.
	 */
	private static void returnToAnchor(ServerWorld world,
			PersistentBossSiteDefinition site,
			ShinobiNpcEntity.CustomEntity boss) {
		float retainedHealth = boss.func_110143_aJ();
		cleanupBossLifecycle(boss);
		boss.func_70624_b(null);
		boss.func_70661_as().func_75499_g();
		boss.func_213317_d(Vector3d.field_186680_a);
		if (placeAtAnchor(world, site, boss)) {
			boss.func_70634_a(boss.func_226277_ct_(), boss.func_226278_cu_(), boss.func_226281_cx_());
			boss.func_70606_j(Math.min(retainedHealth, boss.func_110138_aP()));
			world.func_195598_a(ParticleTypes.field_197613_f, boss.func_226277_ct_(),
					boss.func_226278_cu_() + 0.9D, boss.func_226281_cx_(), 20,
					0.45D, 0.45D, 0.45D, 0.04D);
		}
	}

	/**
	 * Tries the anchor itself, then the outline of square rings of radius 1 to 4, each column with
	 * offsets 0, +1, -1 out to plus or minus 6. Ring r has 8r columns, so at most 80 columns x 13
	 * heights = 1040 further placements are tried; unloaded positions are skipped.
	 */
	private static boolean placeAtAnchor(ServerWorld world,
			PersistentBossSiteDefinition site,
			ShinobiNpcEntity.CustomEntity boss) {
		BlockPos anchor = site.getAnchor();
		if (!world.func_175667_e(anchor)) {
			return false;
		}
		if (ShinobiNpcSpawnSafety.placeForSpawn(world, boss, anchor, true, true)) {
			return true;
		}
		for (int radius = 1; radius <= 4; radius++) {
			for (int dx = -radius; dx <= radius; dx++) {
				for (int dz = -radius; dz <= radius; dz++) {
					// Interior cells belong to a smaller ring already tried, so only the outline
					// is visited.
					if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
						continue;
					}
					for (int dy : SPAWN_Y_OFFSETS) {
						BlockPos candidate = anchor.func_177982_a(dx, dy, dz);
						if (!world.func_175667_e(candidate)) {
							continue;
						}
						if (ShinobiNpcSpawnSafety.placeForSpawn(world, boss, candidate, true, true)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Eligible players whose box lies within radius of the anchor, and also of the boss when one
	 * is given.
	 */
	private static List<ServerPlayerEntity> collectEligiblePlayers(ServerWorld world,
			PersistentBossSiteDefinition site,
			@Nullable ShinobiNpcEntity.CustomEntity boss,
			double radius) {
		List<ServerPlayerEntity> players = new ArrayList<>();
		for (ServerPlayerEntity player : world.func_217369_A()) {
			if (!isEligiblePlayer(player)
					|| surfaceDistanceToAnchor(player, site) > radius
					|| (boss != null && surfaceDistance(boss, player) > radius)) {
				continue;
			}
			players.add(player);
		}
		return players;
	}

	/**
	 * Filters the locked roster: non-null, same world, eligible, inside the arena, and each UUID
	 * counted once.
	 */
	private static List<ServerPlayerEntity> sanitizeLockedPlayers(ServerWorld world,
			PersistentBossSiteDefinition site,
			List<ServerPlayerEntity> players) {
		List<ServerPlayerEntity> result = new ArrayList<>();
		if (players == null) {
			return result;
		}
		Set<UUID> seen = new HashSet<>();
		for (ServerPlayerEntity player : players) {
			if (player != null && player.field_70170_p == world && isEligiblePlayer(player)
					&& surfaceDistanceToAnchor(player, site) <= site.getArenaRadius()
					&& seen.add(player.func_110124_au())) {
				result.add(player);
			}
		}
		return result;
	}

	/**
	 * Distance is measured to the boss when one is given, otherwise to the anchor; the first
	 * player at a tied distance wins.
	 */
	@Nullable
	private static ServerPlayerEntity findNearestEligiblePlayer(ServerWorld world,
			PersistentBossSiteDefinition site,
			double radius,
			@Nullable ShinobiNpcEntity.CustomEntity boss) {
		ServerPlayerEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (ServerPlayerEntity player : collectEligiblePlayers(
				world, site, boss, radius)) {
			double distance = boss == null
					? surfaceDistanceToAnchor(player, site) : surfaceDistance(boss, player);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = player;
			}
		}
		return best;
	}

	private static boolean isEligiblePlayer(@Nullable ServerPlayerEntity player) {
		return player != null && player.field_70170_p instanceof ServerWorld
				&& World.field_234918_g_.equals(((ServerWorld) player.field_70170_p).func_234923_W_())
				&& player.func_70089_S() && !player.func_184812_l_() && !player.func_175149_v();
	}

	/**
	 * The player must be in the boss's world and within the arena radius of both the anchor and
	 * the boss itself.
	 */
	private static boolean isContributionEligible(
			@Nullable ServerPlayerEntity player, ServerWorld world,
			PersistentBossSiteDefinition site, ShinobiNpcEntity.CustomEntity boss) {
		return player != null && player.field_70170_p == world && isEligiblePlayer(player)
				&& surfaceDistanceToAnchor(player, site) <= site.getArenaRadius()
				&& surfaceDistance(boss, player) <= site.getArenaRadius();
	}

	/**
	 * Each player's level comes from ProgressionSystem and feeds lockedBossLevel.
	 */
	private static int lockedAverageLevel(List<ServerPlayerEntity> players) {
		int[] levels = new int[players == null ? 0 : players.size()];
		for (int index = 0; index < levels.length; index++) {
			levels[index] = ProgressionSystem.getLevel(players.get(index));
		}
		return lockedBossLevel(levels);
	}

	/**
	 * Horizontal gap between the two bounding boxes; overlapping intervals count as zero.
	 */
	public static double horizontalSurfaceDistance(Entity first, Entity second) {
		if (first == null || second == null) {
			return Double.POSITIVE_INFINITY;
		}
		AxisAlignedBB left = first.func_174813_aQ();
		AxisAlignedBB right = second.func_174813_aQ();
		double dx = intervalGap(left.field_72340_a, left.field_72336_d,
				right.field_72340_a, right.field_72336_d);
		double dz = intervalGap(left.field_72339_c, left.field_72334_f,
				right.field_72339_c, right.field_72334_f);
		return Math.sqrt(dx * dx + dz * dz);
	}

	/**
	 * 3D gap between two bounding boxes, so boxes that touch or overlap give 0 and a large boss is
	 * measured from its edge rather than its centre.
	 */
	public static double surfaceDistance(Entity first, Entity second) {
		if (first == null || second == null) {
			return Double.POSITIVE_INFINITY;
		}
		AxisAlignedBB left = first.func_174813_aQ();
		AxisAlignedBB right = second.func_174813_aQ();
		double dx = intervalGap(left.field_72340_a, left.field_72336_d,
				right.field_72340_a, right.field_72336_d);
		double dy = intervalGap(left.field_72338_b, left.field_72337_e,
				right.field_72338_b, right.field_72337_e);
		double dz = intervalGap(left.field_72339_c, left.field_72334_f,
				right.field_72339_c, right.field_72334_f);
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Horizontal distance from the enhanced clan anchor to the entity's bounding box.
	 */
	public static double horizontalSurfaceDistanceToAnchor(Entity entity) {
		return horizontalSurfaceDistanceToAnchor(
				entity, PersistentBossSiteRegistry.get("enhanced_clan"));
	}

	/**
	 * The anchor point is the centre of the anchor block in x and z.
	 */
	private static double horizontalSurfaceDistanceToAnchor(
			Entity entity, PersistentBossSiteDefinition site) {
		if (entity == null) {
			return Double.POSITIVE_INFINITY;
		}
		AxisAlignedBB box = entity.func_174813_aQ();
		double anchorX = site.getAnchor().func_177958_n() + 0.5D;
		double anchorZ = site.getAnchor().func_177952_p() + 0.5D;
		double dx = pointIntervalGap(anchorX, box.field_72340_a, box.field_72336_d);
		double dz = pointIntervalGap(anchorZ, box.field_72339_c, box.field_72334_f);
		return Math.sqrt(dx * dx + dz * dz);
	}

	/**
	 * Distance from the anchor point to the nearest point of the entity's bounding box.
	 */
	public static double surfaceDistanceToAnchor(Entity entity) {
		return surfaceDistanceToAnchor(
				entity, PersistentBossSiteRegistry.get("enhanced_clan"));
	}

	/**
	 * The vertical reference is the bottom face of the anchor block, while x and z use its centre.
	 */
	private static double surfaceDistanceToAnchor(
			Entity entity, PersistentBossSiteDefinition site) {
		if (entity == null) {
			return Double.POSITIVE_INFINITY;
		}
		AxisAlignedBB box = entity.func_174813_aQ();
		double anchorX = site.getAnchor().func_177958_n() + 0.5D;
		double anchorY = site.getAnchor().func_177956_o();
		double anchorZ = site.getAnchor().func_177952_p() + 0.5D;
		double dx = pointIntervalGap(anchorX, box.field_72340_a, box.field_72336_d);
		double dy = pointIntervalGap(anchorY, box.field_72338_b, box.field_72337_e);
		double dz = pointIntervalGap(anchorZ, box.field_72339_c, box.field_72334_f);
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Gap between two 1D intervals, 0 when they overlap. Example: [0, 1] and [3, 4] give 2.
	 */
	private static double intervalGap(double firstMin, double firstMax,
			double secondMin, double secondMax) {
		if (firstMax < secondMin) {
			return secondMin - firstMax;
		}
		if (secondMax < firstMin) {
			return firstMin - secondMax;
		}
		return 0.0D;
	}

	/**
	 * Distance from a point to an interval: 5 to [7, 9] is 2, and 8 to [7, 9] is 0.
	 */
	private static double pointIntervalGap(double point, double minimum, double maximum) {
		return point < minimum ? minimum - point
				: point > maximum ? point - maximum : 0.0D;
	}

	/**
	 * Tries the direct attacker first, then the immediate source entity, each with a fresh visited
	 * set.
	 */
	@Nullable
	private static ShinobiNpcEntity.CustomEntity resolveResponsibleBoss(
			@Nullable DamageSource source, @Nullable World targetWorld) {
		if (source == null || !(targetWorld instanceof ServerWorld)) {
			return null;
		}
		ServerWorld world = (ServerWorld) targetWorld;
		ShinobiNpcEntity.CustomEntity boss = resolveBossOwner(source.func_76346_g(), world, 0, new HashSet<>());
		return boss != null ? boss : resolveBossOwner(source.func_76364_f(), world, 0, new HashSet<>());
	}

	// Follows owner links (projectile owner, reflective getters) up to OWNER_RESOLUTION_DEPTH steps.
	@Nullable
	private static ShinobiNpcEntity.CustomEntity resolveBossOwner(@Nullable Entity entity,
			ServerWorld world, int depth, Set<UUID> visited) {
		// The visited set stops owner cycles, and the depth bound stops long chains.
		if (entity == null || depth > OWNER_RESOLUTION_DEPTH || !visited.add(entity.func_110124_au())) {
			return null;
		}
		if (entity instanceof ShinobiNpcEntity.CustomEntity
				&& isEncounterActor((ShinobiNpcEntity.CustomEntity) entity)) {
			return (ShinobiNpcEntity.CustomEntity) entity;
		}
		// Owner lookup order: the projectile owner, then public no-argument getters tried by name,
		// then UUID getters, then numeric entity-id getters. The first chain that reaches an
		// encounter actor wins.
		Entity owner = entity instanceof ProjectileEntity ? ((ProjectileEntity) entity).func_234616_v_() : null;
		if (owner == null) {
			owner = invokeEntityGetter(entity,
					new String[] {"getOwner", "getOwnerEntity", "getShooter", "func_234616_v_",
							"getRenderOwner", "getCaster"});
		}
		ShinobiNpcEntity.CustomEntity boss = resolveBossOwner(owner, world, depth + 1, visited);
		if (boss != null) {
			return boss;
		}
		UUID ownerId = invokeUuidGetter(entity,
				new String[] {"getOwnerUUID", "getOwnerUniqueId", "getOwnerId", "getShooterUUID",
						"getCasterUUID"});
		if (ownerId != null) {
			boss = resolveBossOwner(world.func_217461_a(ownerId), world, depth + 1, visited);
			if (boss != null) {
				return boss;
			}
		}
		Integer ownerEntityId = invokeIntGetter(entity,
				new String[] {"getOwnerEntityId", "getOwnerId", "getShooterEntityId", "getCasterEntityId"});
		return ownerEntityId == null
				? null
				: resolveBossOwner(world.func_73045_a(ownerEntityId.intValue()), world, depth + 1, visited);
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
			// Negative ids are ignored.
			if (value instanceof Integer && ((Integer) value).intValue() >= 0) {
				return (Integer) value;
			}
		}
		return null;
	}

	/**
	 * Calls a public no-argument method by name; an absent method or a failed invocation yields
	 * null, so owner lookup moves on to the next name.
	 */
	@Nullable
	private static Object invokeNoArg(Entity entity, String name) {
		try {
			Method method = entity.getClass().getMethod(name);
			return method.invoke(entity);
		} catch (NoSuchMethodException ignored) {
			return null;
		} catch (IllegalAccessException | InvocationTargetException ignored) {
			return null;
		}
	}

	/**
	 * Public entry for other systems to attribute damage by the same rules as contribution
	 * tracking.
	 */
	@Nullable
	public static ServerPlayerEntity resolveContributionPlayer(DamageSource source, ServerWorld world) {
		return resolveResponsiblePlayer(source, world);
	}

	@Nullable
	private static ServerPlayerEntity resolveResponsiblePlayer(DamageSource source, ServerWorld world) {
		if (source == null || world == null) {
			return null;
		}
		ServerPlayerEntity player = resolvePlayerOwner(source.func_76346_g(), world, 0, new HashSet<>());
		return player != null ? player : resolvePlayerOwner(source.func_76364_f(), world, 0, new HashSet<>());
	}

	@Nullable
	private static ServerPlayerEntity resolvePlayerOwner(@Nullable Entity entity,
			ServerWorld world, int depth, Set<UUID> visited) {
		if (entity == null || depth > OWNER_RESOLUTION_DEPTH || !visited.add(entity.func_110124_au())) {
			return null;
		}
		if (entity instanceof ServerPlayerEntity) {
			return (ServerPlayerEntity) entity;
		}
		Entity owner = entity instanceof ProjectileEntity ? ((ProjectileEntity) entity).func_234616_v_() : null;
		if (owner == null) {
			owner = invokeEntityGetter(entity,
					new String[] {"getOwner", "getOwnerEntity", "getShooter", "func_234616_v_",
							"getRenderOwner", "getCaster"});
		}
		ServerPlayerEntity player = resolvePlayerOwner(owner, world, depth + 1, visited);
		if (player != null) {
			return player;
		}
		UUID ownerId = invokeUuidGetter(entity,
				new String[] {"getOwnerUUID", "getOwnerUniqueId", "getOwnerId", "getShooterUUID",
						"getCasterUUID"});
		// A UUID owner is checked against the server's online player list first, so a player owner
		// resolves even when the UUID lookup in this world finds nothing.
		if (ownerId != null) {
			player = world.func_73046_m().func_184103_al().func_177451_a(ownerId);
			if (player != null) {
				return player;
			}
			player = resolvePlayerOwner(world.func_217461_a(ownerId), world, depth + 1, visited);
			if (player != null) {
				return player;
			}
		}
		Integer ownerEntityId = invokeIntGetter(entity,
				new String[] {"getOwnerEntityId", "getOwnerId", "getShooterEntityId", "getCasterEntityId"});
		return ownerEntityId == null
				? null
				: resolvePlayerOwner(world.func_73045_a(ownerEntityId.intValue()), world, depth + 1, visited);
	}

	/**
	 * Gathers the active encounter and the encounter of every loaded actor, then makes sure each
	 * has a ledger terminal, cancelling where needed. The first failure is reported to the command
	 * source and ends the loop; encounters already cancelled stay cancelled.
	 */
	private static boolean durablyCancelLoadedEncounters(CommandSource source, ServerWorld world,
			EnhancedClanBossSavedData.SiteState state, PersistentBossSiteDefinition site) {
		Set<UUID> encounters = new HashSet<>();
		if (state.getActiveEncounterId() != null) {
			encounters.add(state.getActiveEncounterId());
		}
		for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(world, site)) {
			UUID id = encounterId(boss);
			if (id != null) {
				encounters.add(id);
			}
		}
		Entity actor = source.func_197022_f();
		UUID actorId = actor == null ? null : actor.func_110124_au();
		for (UUID encounterId : encounters) {
			try {
				terminalOrCancelEncounter(world, site, encounterId, actorId);
			} catch (RuntimeException exception) {
				source.func_197021_a(new StringTextComponent(
						"Could not durably cancel " + site.getSiteId() + " boss "
								+ encounterId + ": " + exception.getMessage()));
				return false;
			}
		}
		return true;
	}

	/**
	 * All loaded encounter actors tagged for this site, found by scanning the world's entities.
	 */
	private static List<ShinobiNpcEntity.CustomEntity> loadedBosses(ServerWorld world,
			PersistentBossSiteDefinition site) {
		List<ShinobiNpcEntity.CustomEntity> result = new ArrayList<>();
		if (world == null || site == null) {
			return result;
		}
		Entity[] loaded = world.getEntities()
				.filter(candidate -> candidate instanceof ShinobiNpcEntity.CustomEntity)
				.toArray(Entity[]::new);
		for (Entity entity : loaded) {
			ShinobiNpcEntity.CustomEntity boss = (ShinobiNpcEntity.CustomEntity) entity;
			if (isEncounterActor(boss) && site.getSiteId().equals(persistentBossSiteId(boss))) {
				result.add(boss);
			}
		}
		return result;
	}

	/**
	 * Each actor's held actions are cleaned before it is removed, so owned projectiles and
	 * channels do not outlive it.
	 */
	private static int removeLoadedBosses(ServerWorld world, PersistentBossSiteDefinition site) {
		int removed = 0;
		for (ShinobiNpcEntity.CustomEntity boss : loadedBosses(world, site)) {
			cleanupBossLifecycle(boss);
			boss.func_70106_y();
			removed++;
		}
		return removed;
	}

	private static int removeLoadedBossesForEncounter(ServerWorld world,
			PersistentBossSiteDefinition site, UUID encounterId) {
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
	 * Keeps the actor alive at exactly one health; the caller decides whether it is also
	 * suspended.
	 */
	private static void cancelBossDeath(LivingDeathEvent event,
			ShinobiNpcEntity.CustomEntity boss) {
		event.setCanceled(true);
		boss.func_70606_j(1.0F);
	}

	/**
	 * Full cleanup: local cast state plus held actions, which scans the world for owned jutsu
	 * entities.
	 */
	private static void cleanupBossLifecycle(
			@Nullable ShinobiNpcEntity.CustomEntity boss) {
		if (boss == null) {
			return;
		}
		cleanupBossLifecycleLocal(boss);
		interruptHeldActions(boss);
	}

	/**
	 * Clears only the boss's own movement and cast state, without scanning or removing other entities.
	 */
	private static void cleanupBossLifecycleLocal(
			@Nullable ShinobiNpcEntity.CustomEntity boss) {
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
	 * Commands always act on the overworld, wherever the source is.
	 */
	private static ServerWorld overworld(CommandSource source) {
		ServerWorld world = source.func_197028_i().func_71218_a(World.field_234918_g_);
		if (world == null) {
			throw new IllegalStateException("Enhanced clan boss requires the overworld.");
		}
		return world;
	}

	/**
	 * Needs permission level 2; on failure the message is sent and false is returned.
	 */
	private static boolean requireAdmin(@Nullable CommandSource source) {
		if (source == null) {
			return false;
		}
		if (source.func_197034_c(2)) {
			return true;
		}
		source.func_197021_a(new StringTextComponent(
				"You need permission level 2 to manage the enhanced clan boss."));
		return false;
	}

	/**
	 * Saturates at Long.MAX_VALUE and never returns a negative value; a non-positive increment
	 * leaves the value unchanged apart from that floor. Example: safeAdd(100, 60) is 160.
	 */
	private static long safeAdd(long value, long increment) {
		if (increment <= 0L) {
			return Math.max(0L, value);
		}
		return value > Long.MAX_VALUE - increment ? Long.MAX_VALUE : Math.max(0L, value + increment);
	}

	private static int clamp(int value, int minimum, int maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * Prints units as health with three decimals: 2,275,000,000 units print as 2275.000.
	 */
	private static String formatDamageUnits(long units) {
		return String.format(Locale.ROOT, "%.3f", Math.max(0L, units) / (double) DAMAGE_UNITS_PER_HEALTH);
	}

	/**
	 * Returns the trimmed message cut to 160 characters; a blank message falls back to the
	 * exception's simple class name.
	 */
	private static String safeFailureMessage(Throwable failure) {
		if (failure == null || failure.getMessage() == null || failure.getMessage().trim().isEmpty()) {
			return failure == null ? "unknown failure" : failure.getClass().getSimpleName();
		}
		String message = failure.getMessage().trim();
		return message.length() <= 160 ? message : message.substring(0, 160);
	}

	/**
	 * Assumes 20 ticks per second: 6000 ticks print as 5m 0s, and 250 as 0m 12s.
	 */
	private static String formatTicks(long ticks) {
		long seconds = Math.max(0L, ticks) / 20L;
		return (seconds / 60L) + "m " + (seconds % 60L) + "s";
	}
}
