/*
 * Runs a five-wave arena encounter around EnhancedClanBossSystem.SPAWN_ANCHOR in the one world key
 * it accepts. An idle keeper NPC is kept at the anchor, and a player who interacts with it opens
 * an EncounterSession. On the configured interval, END-phase world ticks drive that session
 * through four regular waves and then a final squad of two bodyguards plus a boss spawned by
 * EnhancedClanBossSystem. Static per-world maps hold the in-memory session and the adopted keeper,
 * while EnhancedClanWaveSavedData holds a durable claim that must be taken before a session starts
 * and cleared before the keeper returns. The join handler cancels NPCs whose wave markers do not
 * match the live session's ledger, and the death and damage handlers feed progress, party-wipe and
 * contribution data into the session. The success, reset and interrupted-recovery paths remove
 * actors, clear the durable claim and then request an immediate keeper restore, stopping short of
 * the restore if the claim cannot be cleared.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.config.EnhancedClanWaveConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.jutsu.TenseiganChakraModeSystem;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeService;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeService;
import net.mcreator.iceeramen.systems.missions.NpcProgressionLoadoutValidator;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Static-only subscriber with a private constructor; all state lives in the static collections
 * below and is keyed by ServerWorld or entity UUID.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EnhancedClanWaveEncounterSystem {
	/**
	 * Encounter type that configure writes onto wave actors; isWaveActor and
	 * hasExpectedActorMetadata compare against it.
	 */
	public static final String ENCOUNTER_TYPE = "enhanced_clan_wave";
	/**
	 * Serves as both the keeper's template id and its encounter type, and isStarterActor requires
	 * both to match.
	 */
	public static final String STARTER_ENCOUNTER_TYPE = "enhanced_clan_wave_keeper";
	/**
	 * Persistent-data key holding the owning session UUID; when it is absent, sessionId returns
	 * null.
	 */
	public static final String SESSION_ID_KEY = "iceeramen_enhanced_clan_wave_session";
	public static final String WAVE_NUMBER_KEY = "iceeramen_enhanced_clan_wave_number";
	public static final String ACTOR_ROLE_KEY = "iceeramen_enhanced_clan_wave_role";
	/**
	 * Set on final-squad members by quarantineFinalSquad while their rollback is pending.
	 */
	public static final String RESET_QUARANTINE_KEY = "iceeramen_enhanced_clan_wave_reset_quarantine";
	/**
	 * Persistent flag that stops applyMovementSpeedBoost from multiplying a second time, including
	 * after the entity is loaded again.
	 */
	private static final String MOVEMENT_BOOST_APPLIED_KEY = "iceeramen_enhanced_clan_wave_speed_boost";

	private static final String ROLE_REGULAR = "regular";
	private static final String ROLE_BODYGUARD = "bodyguard";
	/**
	 * Vertical probe order for a candidate column: the anchor height first, then alternating one,
	 * two and three blocks above and below.
	 */
	private static final int[] SPAWN_Y_OFFSETS = {0, 1, -1, 2, -2, 3, -3};
	// Key under which the combined damage of all contributors in a wave is tracked.
	static final UUID WAVE_DAMAGE_TOTAL = new UUID(0L, 0L);
	/**
	 * In-memory session per world; while one is present, keeper spawning is blocked and a second
	 * start is refused.
	 */
	private static final Map<ServerWorld, EncounterSession> SESSIONS = new HashMap<>();
	/**
	 * UUID of the adopted keeper per world; while one is set, the join handler cancels any other
	 * keeper.
	 */
	private static final Map<ServerWorld, UUID> STARTERS = new HashMap<>();
	// Entities this system is currently adding itself; the join handler lets them through.
	private static final Set<UUID> AUTHORIZED_ADDITIONS = new HashSet<>();
	/**
	 * Worlds whose keeper must reappear without waiting for a nearby player; an entry is removed
	 * once hasTrackedStarter confirms a live keeper.
	 */
	private static final Set<ServerWorld> FORCED_STARTER_RESTORES = new HashSet<>();
	/**
	 * Computed once at class initialisation, so NPCs of these templates are treated as wave
	 * combatants even when they carry no session markers.
	 */
	private static final Set<String> DEDICATED_COMBATANT_TEMPLATE_IDS = dedicatedCombatantTemplateIds();

	private EnhancedClanWaveEncounterSystem() {
	}

	/**
	 * Acts only at the end of a tick, only in the one world key, and only when the tick counter is
	 * a multiple of tickInterval. With no in-memory session, it first recovers any durable session
	 * left behind. It then removes the keeper while a boss is active or the site cannot host a
	 * wave. Otherwise it sweeps stale actors every 100 ticks and makes sure a keeper exists.
	 */
	@SubscribeEvent
	public static void onWorldTick(TickEvent.WorldTickEvent event) {
		if (event.phase != TickEvent.Phase.END || event.world.field_72995_K
				|| !(event.world instanceof ServerWorld)) {
			return;
		}
		ServerWorld world = (ServerWorld) event.world;
		if (!World.field_234918_g_.equals(world.func_234923_W_())) {
			return;
		}
		int interval = EnhancedClanWaveConfig.tickInterval();
		if (world.func_82737_E() % interval != 0L) {
			return;
		}
		EncounterSession session = SESSIONS.get(world);
		if (session == null) {
			// Read before ensureStarter runs, so a restore requested earlier still bypasses the
			// nearby-player requirement on this tick.
			boolean forceStarterRestore = FORCED_STARTER_RESTORES.contains(world);
			EnhancedClanWaveSavedData durable = EnhancedClanWaveSavedData.get(world);
			// A durable claim without an in-memory session means a run ended without cleanup;
			// recovery must finish before a keeper may spawn.
			if (durable.hasActiveSession()) {
				resetInterruptedSession(world, durable);
				return;
			}
			if (EnhancedClanBossSystem.hasActiveEnhancedClanBoss(world)) {
				// Removal runs at once when a keeper is tracked; otherwise it runs only on
				// 100-tick boundaries, which keeps box scans rare.
				if (STARTERS.containsKey(world) || world.func_82737_E() % 100L == 0L) {
					removeAllStarters(world);
				}
				return;
			}
			// Java precedence groups the last two terms together. The check runs when forced, when
			// a keeper is tracked, or on a 100-tick boundary with an eligible player near the
			// anchor. Example: no keeper, no force and tick 250 give no preflight, so
			// canStartEnhancedClanWave is not asked.
			boolean shouldPreflight = forceStarterRestore
					|| STARTERS.containsKey(world)
					|| world.func_82737_E() % 100L == 0L
					&& hasPlayerNearAnchor(world, EnhancedClanWaveConfig.starterPresenceRadiusBlocks());
			if (shouldPreflight && !EnhancedClanBossSystem.canStartEnhancedClanWave(world)) {
				if (STARTERS.containsKey(world) || world.func_82737_E() % 100L == 0L) {
					removeAllStarters(world);
				}
				return;
			}
			if (world.func_82737_E() % 100L == 0L) {
				// Safe to call here only in the sense that no session exists, because the sweep
				// removes wave-marked NPCs without checking which session they belong to.
				removeStaleWaveActors(world);
			}
			ensureStarter(world, forceStarterRestore);
			// If ensureStarter could not place a keeper, the force flag stays set, so later ticks
			// keep retrying even with nobody nearby.
			if (hasTrackedStarter(world)) {
				FORCED_STARTER_RESTORES.remove(world);
			}
			return;
		}
		tickSession(world, session);
	}

	/**
	 * Handles only main-hand interactions by a server player with a keeper. The event is cancelled
	 * with SUCCESS before startEncounter runs, and startEncounter repeats the world, ownership,
	 * anchor and distance checks itself.
	 */
	@SubscribeEvent
	public static void onStarterInteract(PlayerInteractEvent.EntityInteract event) {
		if (event.getHand() != Hand.MAIN_HAND
				|| !(event.getPlayer() instanceof ServerPlayerEntity)
				|| !(event.getTarget() instanceof ShinobiNpcEntity.CustomEntity)) {
			return;
		}
		ShinobiNpcEntity.CustomEntity target = (ShinobiNpcEntity.CustomEntity) event.getTarget();
		if (!isStarterActor(target)) {
			return;
		}
		event.setCancellationResult(ActionResultType.SUCCESS);
		event.setCanceled(true);
		startEncounter((ServerPlayerEntity) event.getPlayer(), target);
	}

	/**
	 * Runs at HIGHEST priority so rejected NPCs are cancelled before lower-priority listeners see
	 * them. Keepers are accepted only at the anchor in the one world key. Wave-marked or
	 * dedicated-template NPCs are accepted only when they match the live session's ledger exactly;
	 * on acceptance, forge tiers and the speed boost are reapplied and the actor is marked present
	 * again.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEntityJoinWorld(EntityJoinWorldEvent event) {
		if (event.isCanceled()
				|| event.getWorld().field_72995_K
				|| !(event.getWorld() instanceof ServerWorld)
				|| !(event.getEntity() instanceof ShinobiNpcEntity.CustomEntity)) {
			return;
		}
		ServerWorld world = (ServerWorld) event.getWorld();
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntity();
		// True only while ensureStarter is adding its own keeper, which lets that keeper in
		// without the adoption path below; ensureStarter records it in STARTERS itself.
		boolean authorizedAddition = AUTHORIZED_ADDITIONS.contains(npc.func_110124_au());
		if (isStarterActor(npc)) {
			if (World.field_234918_g_.equals(world.func_234923_W_()) && isStarterAtAnchor(npc)) {
				if (authorizedAddition) {
					return;
				}
				EncounterSession active = SESSIONS.get(world);
				UUID adopted = STARTERS.get(world);
				// A keeper arriving while a session runs, or while a different keeper is already
				// adopted, is cancelled, so at most one keeper is tracked per world.
				if (active != null || (adopted != null && !adopted.equals(npc.func_110124_au()))) {
					EnhancedClanBossSystem.cleanupBossLifecycleLocal(npc);
					event.setCanceled(true);
					return;
				}
				// With no keeper tracked, a keeper found at the anchor is adopted instead of a new
				// one being spawned.
				normalizeStarter(npc);
				STARTERS.put(world, npc.func_110124_au());
				return;
			}
			EnhancedClanBossSystem.cleanupBossLifecycleLocal(npc);
			event.setCanceled(true);
			return;
		}
		// An NPC with no wave marker and a template outside the dedicated set is left to other
		// systems.
		if (!carriesWaveIdentity(npc) && !isDedicatedCombatantTemplate(npc.getTemplateId())) {
			return;
		}
		UUID sessionId = sessionId(npc);
		EncounterSession active = SESSIONS.get(world);
		ActorPresence expected = active == null ? null : active.actorPresence.get(npc.func_110124_au());
		// Any mismatch cancels the join: no session, an id missing from the ledger, a different
		// session id, or a template, wave or role that differs from what spawnWaveActor recorded.
		if (active == null
				|| expected == null
				|| !active.actorIds.contains(npc.func_110124_au())
				|| sessionId == null
				|| !sessionId.equals(active.sessionId)
				|| !hasExpectedActorMetadata(npc, expected)) {
			EnhancedClanBossSystem.cleanupBossLifecycleLocal(npc);
			event.setCanceled(true);
			return;
		}
		applyWaveForgeTiers(npc, expected.waveNumber);
		applyMovementSpeedBoost(npc);
		// Clears missingSince, so an actor that returns with a reloaded chunk stops counting
		// toward its missing-actor grace.
		expected.observe(npc);
	}

	/**
	 * Runs at LOWEST priority and skips cancelled events, so only deaths that stand are counted. A
	 * wave actor's death removes it from the ledger and counts as progress. A participant's death
	 * inside the arena latches a party wipe when no other eligible player remains there.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event == null || event.isCanceled()) {
			return;
		}
		LivingEntity dead = event.getEntityLiving();
		if (dead instanceof ShinobiNpcEntity.CustomEntity && isWaveActor((ShinobiNpcEntity.CustomEntity) dead)) {
			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) dead;
			EncounterSession session = npc.field_70170_p instanceof ServerWorld
					? SESSIONS.get((ServerWorld) npc.field_70170_p)
					: null;
			// Actors from an older session are still cleaned up below but do not touch the current
			// ledger.
			if (session != null && session.sessionId.equals(sessionId(npc))) {
				session.actorIds.remove(npc.func_110124_au());
				session.actorPresence.remove(npc.func_110124_au());
				session.lastProgressTick = ((ServerWorld) npc.field_70170_p).func_82737_E();
			}
			EnhancedClanBossSystem.cleanupManagedEncounterActor(npc);
		} else if (dead instanceof ServerPlayerEntity && dead.field_70170_p instanceof ServerWorld) {
			ServerWorld world = (ServerWorld) dead.field_70170_p;
			EncounterSession session = SESSIONS.get(world);
			if (session != null
					&& session.participantIds.contains(dead.func_110124_au())
					&& isWithinSessionArena(session, dead)) {
				// Counts eligible players in the arena other than the one who died. Example: with
				// two participants, the first death leaves 1 survivor and no latch; the second
				// death leaves 0 and latches.
				int survivors = livingPlayersAtArenaExcluding(world, session, dead.func_110124_au());
				if (shouldLatchPartyWipe(true, survivors)) {
					// Only latched here; tickSession performs the reset on its next interval.
					session.partyWipeObserved = true;
				}
			}
		}
	}

	/**
	 * Records damage dealt to current-wave actors of the live session, for reward eligibility.
	 * Actors left over from an earlier wave or belonging to another session are ignored.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onWaveActorDamaged(LivingDamageEvent event) {
		if (event.isCanceled()
				|| event.getAmount() <= 0.0F
				|| !(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
				|| !(event.getEntityLiving().field_70170_p instanceof ServerWorld)) {
			return;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		EncounterSession session = SESSIONS.get(world);
		ActorPresence presence = session == null ? null : session.actorPresence.get(npc.func_110124_au());
		if (presence == null
				|| presence.waveNumber != session.waveNumber
				|| !session.sessionId.equals(sessionId(npc))) {
			return;
		}
		// Capping the amount at the actor's remaining health keeps overkill from inflating the
		// tally. Example: an actor with 4.0 health hit for 10.0 records 4.0, which is 4,000,000
		// units.
		long units = waveDamageUnits(Math.min(event.getAmount(), npc.func_110143_aJ()));
		if (units <= 0L) {
			return;
		}
		ServerPlayerEntity player = EnhancedClanBossSystem.resolveContributionPlayer(
				event.getSource(), npc, world);
		// Damage from a non-participant or from an unresolved source still raises the wave total,
		// which lowers each participant's share.
		recordWaveDamage(session.waveDamage,
				player != null && session.participantIds.contains(player.func_110124_au())
						? player.func_110124_au()
						: null,
				units);
	}

	/**
	 * Converts a float amount to whole units at one million per point, so sums stay exact as
	 * longs. Example: 2.5 becomes 2,500,000. Zero, negatives and infinity return 0, and NaN also
	 * ends at 0 through Math.round.
	 */
	static long waveDamageUnits(float health) {
		if (health <= 0.0F || Float.isInfinite(health)) {
			return 0L;
		}
		return Math.round(health * 1_000_000.0D);
	}

	/**
	 * Adds the units to the wave total and, when a player is given, to that player's entry;
	 * non-positive units change nothing.
	 */
	static void recordWaveDamage(Map<UUID, Long> waveDamage, @Nullable UUID player, long units) {
		if (units <= 0L) {
			return;
		}
		waveDamage.merge(WAVE_DAMAGE_TOTAL, units, Long::sum);
		if (player != null) {
			waveDamage.merge(player, units, Long::sum);
		}
	}

	/**
	 * Passes the player's accumulated units and the wave total to EnhancedClanBossSystem's
	 * threshold check; a player with no entry counts as zero.
	 */
	static boolean qualifiesForWaveReward(Map<UUID, Long> waveDamage, UUID player) {
		return EnhancedClanBossSystem.meetsContributionThreshold(
				waveDamage.getOrDefault(player, 0L),
				waveDamage.getOrDefault(WAVE_DAMAGE_TOTAL, 0L));
	}

	/**
	 * Drops this world's session, keeper tracking and force flag when it unloads;
	 * AUTHORIZED_ADDITIONS holds entity ids and is not touched here.
	 */
	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (event.getWorld() instanceof ServerWorld) {
			ServerWorld world = (ServerWorld) event.getWorld();
			SESSIONS.remove(world);
			STARTERS.remove(world);
			FORCED_STARTER_RESTORES.remove(world);
		}
	}

	/**
	 * Empties all four static collections, so no entries for a stopped server's worlds are left
	 * behind.
	 */
	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		SESSIONS.clear();
		STARTERS.clear();
		AUTHORIZED_ADDITIONS.clear();
		FORCED_STARTER_RESTORES.clear();
	}

	/**
	 * Lets EnhancedClanBossSystem report the end of a final boss encounter. Reports for any
	 * encounter id other than the session's bound boss are ignored.
	 */
	public static void onFinalBossTerminal(ServerWorld world, UUID encounterId, boolean successful) {
		if (world == null || encounterId == null) {
			return;
		}
		EncounterSession session = SESSIONS.get(world);
		if (session == null || !encounterId.equals(session.finalBossEncounterId)) {
			return;
		}
		if (successful) {
			finishSuccessfulSession(world, session);
		} else {
			resetSession(world, session,
					"The final boss encounter was cancelled and has reset.");
		}
	}

	/**
	 * Resets the live session, or recovers a durable-only one, and then sweeps leftover actors.
	 * Returns true only when neither an in-memory session nor a durable claim remains; a deferred
	 * boss rollback or an uncleared claim gives false.
	 */
	public static boolean resetForAdministration(ServerWorld world) {
		if (world == null) {
			return false;
		}
		EncounterSession session = SESSIONS.get(world);
		if (session != null) {
			resetSession(world, session, "The Enhanced Clan Gauntlet was reset by an administrator.");
		} else {
			EnhancedClanWaveSavedData durable = EnhancedClanWaveSavedData.get(world);
			if (durable.hasActiveSession()) {
				resetInterruptedSession(world, durable);
			}
		}
		removeStaleWaveActors(world);
		return !SESSIONS.containsKey(world)
				&& !EnhancedClanWaveSavedData.get(world).hasActiveSession();
	}

	/**
	 * Forces a keeper back without waiting for a nearby player; ensureStarter's other conditions
	 * still apply.
	 */
	public static void restoreStarterAfterAdministration(ServerWorld world) {
		requestImmediateStarterRestore(world);
	}

	/**
	 * Requires both the encounter type and the session id check on persistent data; a bare
	 * wave-number or role marker does not qualify.
	 */
	public static boolean isWaveActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null
				&& ENCOUNTER_TYPE.equals(npc.getEncounterType())
				&& npc.getPersistentData().func_186855_b(SESSION_ID_KEY);
	}

	/**
	 * Null returns false; otherwise the result is membership in the set built at class
	 * initialisation.
	 */
	public static boolean isDedicatedCombatantTemplate(@Nullable String templateId) {
		return templateId != null && DEDICATED_COMBATANT_TEMPLATE_IDS.contains(templateId);
	}

	/**
	 * Both the template id and the encounter type must equal STARTER_ENCOUNTER_TYPE.
	 */
	public static boolean isStarterActor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null
				&& STARTER_ENCOUNTER_TYPE.equals(npc.getTemplateId())
				&& STARTER_ENCOUNTER_TYPE.equals(npc.getEncounterType());
	}

	/**
	 * Returns null for a null NPC or when the session id check fails, so callers comparing against
	 * a session id get a mismatch.
	 */
	@Nullable
	public static UUID sessionId(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && npc.getPersistentData().func_186855_b(SESSION_ID_KEY)
				? npc.getPersistentData().func_186857_a(SESSION_ID_KEY)
				: null;
	}

	/**
	 * True when one argument is a wave actor and the other is a server player, in either order;
	 * two players or two actors give false.
	 */
	public static boolean bypassesVillageMissionIsolation(@Nullable Entity first,
			@Nullable Entity second) {
		return first instanceof ShinobiNpcEntity.CustomEntity && isWaveActor((ShinobiNpcEntity.CustomEntity) first)
				&& second instanceof ServerPlayerEntity
				|| second instanceof ShinobiNpcEntity.CustomEntity
				&& isWaveActor((ShinobiNpcEntity.CustomEntity) second)
				&& first instanceof ServerPlayerEntity;
	}

	/**
	 * Example: planned 3, scheduled 3 and living 0 give true; planned 3, scheduled 2 and living 0
	 * give false, because the last spawn is still pending.
	 */
	public static boolean canAdvanceWave(int planned, int successfullyScheduled, int livingActors) {
		return planned >= 0 && successfullyScheduled == planned && livingActors == 0;
	}

	/**
	 * Only a participant's death with no living eligible players left latches the wipe.
	 */
	public static boolean shouldLatchPartyWipe(boolean killedPlayerWasParticipant,
			int livingPlayersAfterDeath) {
		return killedPlayerWasParticipant && livingPlayersAfterDeath <= 0;
	}

	/**
	 * Keeps a missing actor within its grace window, and an unloaded last-known chunk selects the
	 * unloaded grace. An unset (negative) missingSince, or a current tick before it, always
	 * retains, and a grace below 1 is raised to 1. Example: missing since tick 100, now 150, grace
	 * 40: 50 is not below 40, so the actor is not retained.
	 */
	public static boolean shouldRetainMissingActor(boolean lastKnownChunkLoaded, long missingSince,
			long currentTick, int loadedGraceTicks, int unloadedGraceTicks) {
		if (missingSince < 0L || currentTick < missingSince) {
			return true;
		}
		int grace = lastKnownChunkLoaded ? loadedGraceTicks : unloadedGraceTicks;
		return currentTick - missingSince < Math.max(1, grace);
	}

	/**
	 * Times out once the gap reaches the limit, and also when the current tick reads earlier than
	 * lastProgressTick. Example: last 1000, now 1600, limit 600 gives true; a limit of 0 is
	 * treated as 1.
	 */
	public static boolean hasNoProgressTimedOut(long lastProgressTick, long currentTick,
			int maximumNoProgressTicks) {
		return currentTick < lastProgressTick
				|| currentTick - lastProgressTick >= Math.max(1, maximumNoProgressTicks);
	}

	/**
	 * Counts only a drop of more than 0.001. NaN in either value gives false, so the first
	 * observation after binding only seeds the stored health.
	 */
	public static boolean isMeaningfulFinalBossHealthProgress(float previousHealth,
			float currentHealth) {
		return Float.isFinite(previousHealth)
				&& Float.isFinite(currentHealth)
				&& currentHealth < previousHealth - 0.001F;
	}

	/**
	 * Tells tickSession not to time out while a scheduled action is still ahead. At or past the
	 * deadline the result is false. In wave 5 it waits only until a boss is bound; in waves 1 to 4
	 * it waits only while spawns remain. Example: wave 2, 1 of 3 scheduled and the deadline ahead
	 * give true.
	 */
	public static boolean isWaitingForScheduledEncounterAction(int waveNumber, int scheduledInWave,
			int plannedInWave, boolean finalBossBound, long currentTick, long nextActionTick) {
		if (currentTick >= nextActionTick) {
			return false;
		}
		if (waveNumber == 5) {
			return !finalBossBound;
		}
		return waveNumber > 0
				&& waveNumber < 5
				&& scheduledInWave >= 0
				&& scheduledInWave < plannedInWave;
	}

	/**
	 * Keeps spawn rings two blocks inside the arena, with a floor of 4. Example: configured 20 and
	 * arena 12 give min(20, 10) = 10; arena 5 gives 4.
	 */
	public static int boundedSpawnSearchRadius(int configuredSearchRadius, int arenaRadius) {
		int insideArena = Math.max(4, arenaRadius - 2);
		return Math.max(4, Math.min(configuredSearchRadius, insideArena));
	}

	/**
	 * Clamps the wave number to 1..5: wave 0 gives tier 1 and wave 7 gives tier 5.
	 */
	public static int natureForgeTierForWave(int waveNumber) {
		return Math.min(5, Math.max(1, waveNumber));
	}

	/**
	 * One less than the wave number, clamped to 0..3: wave 1 gives 0, wave 3 gives 2, wave 5 gives
	 * 3.
	 */
	public static int kekkeiForgeTierForWave(int waveNumber) {
		return Math.min(3, Math.max(0, waveNumber - 1));
	}

	/**
	 * Checks run from the player and keeper, through the anchor and distance, any live session or
	 * boss, and site availability, to the durable claim last. Participants are the eligible
	 * players inside the arena plus the player who interacted. The durable claim is taken before
	 * the in-memory session is stored, and the keeper is removed only after that.
	 */
	private static void startEncounter(ServerPlayerEntity player,
			ShinobiNpcEntity.CustomEntity starter) {
		if (player == null || starter == null || !(player.field_70170_p instanceof ServerWorld)
				|| !isEligiblePlayer(player)) {
			return;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		if (!World.field_234918_g_.equals(world.func_234923_W_())
				|| !starter.func_110124_au().equals(STARTERS.get(world))
				|| !isStarterAtAnchor(starter)
				|| player.func_70068_e(starter) > 64.0D) {
			return;
		}
		if (SESSIONS.containsKey(world) || EnhancedClanBossSystem.hasActiveEnhancedClanBoss(world)) {
			player.func_146105_b(new StringTextComponent(
					"The Enhanced Clan trial is already active."), false);
			return;
		}
		if (!EnhancedClanBossSystem.canStartEnhancedClanWave(world)) {
			player.func_146105_b(new StringTextComponent(
					"The Enhanced Clan trial site is currently unavailable."), false);
			return;
		}
		// Passing null selects the regular anchor-bounds eligibility rather than the final-arena
		// rule.
		List<ServerPlayerEntity> nearby = livingEligiblePlayers(world, null);
		if (!nearby.contains(player)) {
			// The player who interacted joins even when standing outside the arena bounds.
			nearby.add(player);
		}
		UUID sessionId = UUID.randomUUID();
		EnhancedClanWaveSavedData durable = EnhancedClanWaveSavedData.get(world);
		// A durable claim that is still set means an earlier reset has not finished clearing it.
		if (durable.hasActiveSession()) {
			player.func_146105_b(new StringTextComponent(
					"The previous Enhanced Clan trial is still resetting."), false);
			return;
		}
		int bodyguardRotation;
		try {
			// beginSession claims the durable slot and returns the bodyguard rotation based on the
			// number of pairs. If it throws, no in-memory session is created.
			bodyguardRotation = durable.beginSession(sessionId,
					EnhancedClanWaveDefinition.bodyguardPairs().size());
		} catch (RuntimeException overlap) {
			IceeramenMod.LOGGER.error("Enhanced Clan trial could not claim its durable session.", overlap);
			player.func_146105_b(new StringTextComponent(
					"The Enhanced Clan trial could not start safely; try again."), false);
			return;
		}
		EncounterSession session = new EncounterSession(sessionId,
				Math.floorMod(sessionId.hashCode(), 10_000),
				bodyguardRotation,
				world.func_82737_E() + EnhancedClanWaveConfig.waveTransitionTicks());
		session.lastProgressTick = world.func_82737_E();
		for (ServerPlayerEntity participant : nearby) {
			session.participantIds.add(participant.func_110124_au());
		}
		SESSIONS.put(world, session);
		// Clearing the force flag and removing the keeper stops onWorldTick from restoring a
		// keeper during the run.
		FORCED_STARTER_RESTORES.remove(world);
		removeAllStarters(world);
		announce(world, "Enhanced Clan Gauntlet started — Wave 1: Nature Users.");
	}

	/**
	 * Stages run in a fixed order: Peaceful check, pending reset, party wipe, player presence,
	 * actor reconciliation, wave logic, then the no-progress check. A failing stage resets or
	 * returns, so later stages only see a session that passed the earlier ones.
	 */
	private static void tickSession(ServerWorld world, EncounterSession session) {
		// Skips a session that has already been removed or replaced.
		if (SESSIONS.get(world) != session) {
			return;
		}
		if (world.func_175659_aa() == Difficulty.PEACEFUL) {
			resetSession(world, session,
					"The Enhanced Clan Gauntlet reset because the world is Peaceful.");
			return;
		}
		// While a deferred rollback is pending, the final squad is quarantined again on each
		// interval, and the reset is retried once nextSpawnTick, used here as the retry deadline,
		// arrives.
		if (session.resetRequired) {
			quarantineSessionFinalSquad(world, session);
			if (world.func_82737_E() >= session.nextSpawnTick) {
				resetSession(world, session, session.pendingResetMessage);
			}
			return;
		}
		if (session.partyWipeObserved) {
			resetSession(world, session, "The party was defeated. The Enhanced Clan Gauntlet has reset.");
			return;
		}
		List<ServerPlayerEntity> livingPlayers = livingEligiblePlayers(world, session);
		// Participants only accumulate; anyone seen alive in the arena joins the run.
		for (ServerPlayerEntity player : livingPlayers) {
			session.participantIds.add(player.func_110124_au());
		}
		if (livingPlayers.isEmpty()) {
			// An empty arena that still holds a dead participant counts as a wipe. Players who
			// simply left get leaveGraceTicks first. Example: grace 200 with the arena empty since
			// tick 1000 resets on the first interval tick at or after 1200.
			if (hasDeadParticipantAtArena(world, session)) {
				session.partyWipeObserved = true;
				resetSession(world, session, "The party was defeated. The Enhanced Clan Gauntlet has reset.");
				return;
			}
			if (session.noLivingPlayerSince < 0L) {
				session.noLivingPlayerSince = world.func_82737_E();
			} else if (world.func_82737_E() - session.noLivingPlayerSince
					>= EnhancedClanWaveConfig.leaveGraceTicks()) {
				resetSession(world, session, "No participants remained in the arena. The trial has reset.");
			}
			return;
		}
		// The leave timer restarts from scratch as soon as any eligible player is present again.
		session.noLivingPlayerSince = -1L;

		reconcileActors(world, session, livingPlayers);
		// reconcileActors only flags the reset, so it is carried out here, before wave logic can
		// spawn more actors.
		if (session.resetRequired) {
			resetSession(world, session, session.pendingResetMessage);
			return;
		}
		if (session.waveNumber < 5) {
			tickRegularWave(world, session, livingPlayers);
		} else {
			tickFinalWave(world, session, livingPlayers);
		}
		// Skipped while any actor or the boss is missing, so chunk-unload recovery cannot trigger
		// the no-progress reset.
		if (SESSIONS.get(world) == session && !session.resetRequired && !hasPendingActorRecovery(session)) {
			int plannedInWave = EnhancedClanWaveDefinition.plannedEnemyCount(session.waveNumber);
			boolean waitingForDeadline = isWaitingForScheduledEncounterAction(session.waveNumber,
					session.scheduledInWave, plannedInWave,
					session.finalBossEncounterId != null, world.func_82737_E(), session.nextSpawnTick);
			if (!waitingForDeadline && hasNoProgressTimedOut(session.lastProgressTick,
					world.func_82737_E(), EnhancedClanWaveConfig.maximumNoProgressTicks())) {
				resetSession(world, session,
						"The Enhanced Clan Gauntlet made no progress and reset safely.");
			}
		}
	}

	/**
	 * True while the final boss or any tracked actor has an open missingSince.
	 */
	private static boolean hasPendingActorRecovery(EncounterSession session) {
		if (session == null) {
			return false;
		}
		if (session.finalBossMissingSince >= 0L) {
			return true;
		}
		for (ActorPresence presence : session.actorPresence.values()) {
			if (presence != null && presence.missingSince >= 0L) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Advances the wave once every planned actor has been spawned and all of them have died,
	 * paying rewards first. Otherwise it spawns at most one actor per call, once the deadline has
	 * passed and the active count is under the limit. A failed spawn pushes the deadline back by
	 * spawnRetryTicks, and reaching maximumSpawnFailures in a row resets the session.
	 */
	private static void tickRegularWave(ServerWorld world, EncounterSession session,
			List<ServerPlayerEntity> livingPlayers) {
		int planned = EnhancedClanWaveDefinition.plannedEnemyCount(session.waveNumber);
		// Out-of-range counters cannot advance or spawn correctly, so the session resets.
		if (session.scheduledInWave < 0 || session.scheduledInWave > planned) {
			resetSession(world, session,
					"The encounter counters became invalid and were safely reset.");
			return;
		}
		if (canAdvanceWave(planned, session.scheduledInWave, session.actorIds.size())) {
			// Rewards read waveNumber before the increment, so they are credited to the wave just
			// cleared.
			rollWaveClearRewards(world, session, livingPlayers);
			session.waveNumber++;
			session.scheduledInWave = 0;
			session.consecutiveSpawnFailures = 0;
			// Entering wave 5 adds the wave-5 spawn delay for the current party size on top of the
			// transition delay.
			int finalWaveDelay = session.waveNumber == 5
					? EnhancedClanWaveConfig.spawnDelayTicks(5, livingPlayers.size())
					: 0;
			session.nextSpawnTick = world.func_82737_E()
					+ EnhancedClanWaveConfig.waveTransitionTicks()
					+ finalWaveDelay;
			session.lastProgressTick = world.func_82737_E();
			announce(world, waveAnnouncement(session.waveNumber));
			return;
		}
		// Example: with an active limit of 3 and three living actors, the wave waits even after
		// its deadline has passed.
		if (session.scheduledInWave >= planned
				|| world.func_82737_E() < session.nextSpawnTick
				|| session.actorIds.size()
				>= EnhancedClanWaveConfig.activeEnemyLimit(livingPlayers.size())) {
			return;
		}
		// The choice depends on the wave, the spawn index and the salt, so two sessions can field
		// different templates in the same slot.
		String templateId = EnhancedClanWaveDefinition.selectRegularTemplate(
				session.waveNumber, session.scheduledInWave, session.sessionSalt);
		ShinobiNpcEntity.CustomEntity actor = spawnWaveActor(world, session, templateId,
				ROLE_REGULAR, session.waveNumber, session.scheduledInWave, livingPlayers);
		if (actor == null) {
			session.consecutiveSpawnFailures++;
			session.nextSpawnTick = world.func_82737_E() + EnhancedClanWaveConfig.spawnRetryTicks();
			if (session.consecutiveSpawnFailures >= EnhancedClanWaveConfig.maximumSpawnFailures()) {
				resetSession(world, session,
						"Enemies could not be placed safely, so the trial reset.");
			}
			return;
		}
		session.consecutiveSpawnFailures = 0;
		session.scheduledInWave++;
		session.lastProgressTick = world.func_82737_E();
		session.nextSpawnTick = world.func_82737_E()
				+ EnhancedClanWaveConfig.spawnDelayTicks(session.waveNumber, livingPlayers.size());
	}

	/**
	 * Snapshots and clears the wave damage before anything else, so the next wave starts from zero
	 * even when no reward is paid. Only living players in the arena are considered. A player who
	 * does not qualify is told their share instead, and a reward resolution that throws is logged
	 * without stopping the rest of the loop.
	 */
	private static void rollWaveClearRewards(ServerWorld world, EncounterSession session,
			List<ServerPlayerEntity> livingPlayers) {
		int cleared = session.waveNumber;
		Map<UUID, Long> damage = new HashMap<>(session.waveDamage);
		session.waveDamage.clear();
		// Waves outside 1..4 pay nothing here.
		if (cleared < 1 || cleared >= 5) {
			return;
		}
		long total = damage.getOrDefault(WAVE_DAMAGE_TOTAL, 0L);
		for (ServerPlayerEntity player : livingPlayers) {
			if (!qualifiesForWaveReward(damage, player.func_110124_au())) {
				long dealt = damage.getOrDefault(player.func_110124_au(), 0L);
				// Example: 300,000 units dealt out of a 1,000,000 total reports 30%; a zero total
				// reports 0% and avoids the division.
				player.func_146105_b(new StringTextComponent(
						"Wave " + cleared + " cleared: you dealt "
						+ (total <= 0L ? 0L : Math.round(dealt * 100.0D / total))
						+ "% of its damage. Deal at least 20% of a wave's damage for a chance at an Enhanced Clan Reroll Credit."), false);
				continue;
			}
			try {
				BossDropEconomyService.resolveEnhancedClanWaveReroll(
						world.func_73046_m(), player.func_110124_au(), session.sessionId, cleared);
			} catch (RuntimeException failure) {
				IceeramenMod.LOGGER.error(
						"Enhanced Clan wave {} reroll could not be resolved for {}.",
						cleared, player.func_110124_au(), failure);
			}
		}
	}

	/**
	 * With a bound boss, this tracks its position and health for progress and applies movement; if
	 * the boss cannot be found, it starts a missing timer and resets once the grace runs out. With
	 * no boss bound, it spawns two guards and the boss as one unit once the deadline passes. A
	 * partial spawn is rolled back and counted as a spawn failure.
	 */
	private static void tickFinalWave(ServerWorld world, EncounterSession session,
			List<ServerPlayerEntity> livingPlayers) {
		if (session.finalBossEncounterId != null) {
			ShinobiNpcEntity.CustomEntity boss = EnhancedClanBossSystem.findEnhancedClanWaveBoss(
					world, session.finalBossEncounterId);
			if (boss != null && boss.func_70089_S()) {
				session.finalBossEntityId = boss.func_110124_au();
				session.finalBossMissingSince = -1L;
				session.finalBossLastKnownPosition = boss.func_233580_cy_();
				float currentHealth = boss.func_110143_aJ();
				// Only a real health drop counts as progress, so a boss that is not being damaged
				// eventually reaches the no-progress timeout.
				if (isMeaningfulFinalBossHealthProgress(session.lastFinalBossHealth, currentHealth)) {
					session.lastProgressTick = world.func_82737_E();
				}
				session.lastFinalBossHealth = currentHealth;
				applyMovementSpeedBoost(boss);
				applyTacticalMovement(boss, livingPlayers);
				return;
			}
			BlockPos lastKnown = session.finalBossLastKnownPosition;
			// An unloaded last-known chunk selects the unloaded grace instead of the boss grace.
			boolean lastKnownChunkLoaded = lastKnown != null && world.func_175667_e(lastKnown);
			if (session.finalBossMissingSince < 0L) {
				session.finalBossMissingSince = world.func_82737_E();
			} else if (!shouldRetainMissingActor(lastKnownChunkLoaded,
					session.finalBossMissingSince, world.func_82737_E(),
					EnhancedClanWaveConfig.missingBossGraceTicks(),
					EnhancedClanWaveConfig.missingUnloadedGraceTicks())) {
				resetSession(world, session,
						"The final boss disappeared before settlement; the trial reset.");
			}
			return;
		}
		if (world.func_82737_E() < session.nextSpawnTick) {
			return;
		}

		EnhancedClanWaveDefinition.BodyguardPair pair =
				EnhancedClanWaveDefinition.selectBodyguardPair(session.bodyguardRotation);
		List<ShinobiNpcEntity.CustomEntity> guards = new ArrayList<>();
		ShinobiNpcEntity.CustomEntity first = spawnWaveActor(world, session,
				pair.getFirstTemplateId(), ROLE_BODYGUARD, 5, 0, livingPlayers);
		if (first != null) {
			guards.add(first);
		}
		// The second guard is attempted only after the first one succeeds.
		ShinobiNpcEntity.CustomEntity second = first == null ? null : spawnWaveActor(world, session,
				pair.getSecondTemplateId(), ROLE_BODYGUARD, 5, 1, livingPlayers);
		if (second != null) {
			guards.add(second);
		}
		// Both guards must exist before any boss is spawned.
		if (guards.size() != 2) {
			removeActors(world, session, guards);
			recordFinalSpawnFailure(world, session);
			return;
		}
		ShinobiNpcEntity.CustomEntity boss = EnhancedClanBossSystem.trySpawnEnhancedClanWaveBoss(
				world, livingPlayers, session.sessionId);
		if (boss == null) {
			removeActors(world, session, guards);
			recordFinalSpawnFailure(world, session);
			return;
		}
		UUID encounterId = EnhancedClanBossSystem.persistentEncounterId(boss);
		// Without a persistent encounter id, the boss could not be matched by later reports or
		// rollback, so the whole squad is undone.
		if (encounterId == null) {
			EnhancedClanBossSystem.cancelEnhancedClanWaveBoss(world, null);
			removeActors(world, session, guards);
			recordFinalSpawnFailure(world, session);
			return;
		}
		session.finalBossEncounterId = encounterId;
		session.finalBossEntityId = boss.func_110124_au();
		session.finalBossLastKnownPosition = boss.func_233580_cy_();
		session.lastFinalBossHealth = boss.func_110143_aJ();
		session.lastProgressTick = world.func_82737_E();
		// Set to 3 once the squad is in place, which keeps the regular-wave counter range check
		// from seeing a stale value.
		session.scheduledInWave = 3;
		session.consecutiveSpawnFailures = 0;
		// Mode activation runs after the boss is bound, so that if it throws, resetSession can
		// cancel the boss through its encounter id.
		try {
			applyMovementSpeedBoost(boss);
			activateAuthoredModes(boss);
		} catch (RuntimeException authoredModeFailure) {
			IceeramenMod.LOGGER.error(
					"Enhanced Clan final squad mode activation failed; rolling back encounter {}.",
					encounterId, authoredModeFailure);
			session.resetRequired = true;
			session.pendingResetMessage =
					"The final squad could not initialize safely, so the trial reset.";
			// The squad is quarantined before the reset, because a failed cancel leaves it in the
			// world while the reset is retried.
			quarantineFinalSquad(boss, guards);
			resetSession(world, session, session.pendingResetMessage);
			return;
		}
		announce(world, "Wave 5: " + boss.getNpcDisplayName()
				+ " and two rotating bodyguards have entered the arena.");
	}

	/**
	 * Follows the same retry rule as regular waves: push the deadline back, and reset after
	 * maximumSpawnFailures in a row.
	 */
	private static void recordFinalSpawnFailure(ServerWorld world, EncounterSession session) {
		session.consecutiveSpawnFailures++;
		session.nextSpawnTick = world.func_82737_E() + EnhancedClanWaveConfig.spawnRetryTicks();
		if (session.consecutiveSpawnFailures >= EnhancedClanWaveConfig.maximumSpawnFailures()) {
			resetSession(world, session,
					"The final squad could not be placed safely, so the trial reset.");
		}
	}

	/**
	 * Walks the ledger once per interval. Each actor must have a presence entry, be loaded, be a
	 * CustomEntity that passes the removal and liveness checks, carry matching metadata, and stay
	 * inside the arena; the first violation flags a reset and ends the walk. Missing actors get a
	 * grace window first. Surviving actors are retargeted and given combat movement.
	 */
	private static void reconcileActors(ServerWorld world, EncounterSession session,
			List<ServerPlayerEntity> livingPlayers) {
		Iterator<UUID> iterator = session.actorIds.iterator();
		while (iterator.hasNext()) {
			UUID actorId = iterator.next();
			ActorPresence presence = session.actorPresence.get(actorId);
			if (presence == null) {
				// actorIds and actorPresence must hold the same ids; a gap means the ledger cannot
				// be relied on.
				requireSafeReset(session, world.func_82737_E(),
						"The encounter actor ledger became inconsistent; the trial reset.");
				return;
			}
			Entity entity = world.func_217461_a(actorId);
			if (entity == null) {
				boolean lastKnownChunkLoaded = presence.lastKnownPosition != null
						&& world.func_175667_e(presence.lastKnownPosition);
				// The first miss only records the tick, and the grace window is measured from it.
				if (presence.missingSince < 0L) {
					presence.missingSince = world.func_82737_E();
					continue;
				}
				if (shouldRetainMissingActor(lastKnownChunkLoaded, presence.missingSince,
						world.func_82737_E(), EnhancedClanWaveConfig.missingActorGraceTicks(),
						EnhancedClanWaveConfig.missingUnloadedGraceTicks())) {
					continue;
				}
				requireSafeReset(session, world.func_82737_E(),
						"A scheduled enemy disappeared; the trial reset safely.");
				return;
			}
			if (!(entity instanceof ShinobiNpcEntity.CustomEntity)
					|| entity.field_70128_L
					|| !entity.func_70089_S()) {
				requireSafeReset(session, world.func_82737_E(),
						"A scheduled enemy was removed unexpectedly; the trial reset.");
				return;
			}
			ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) entity;
			if (!session.sessionId.equals(sessionId(actor))
					|| !hasExpectedActorMetadata(actor, presence)) {
				// An entity sitting under a ledger id with the wrong markers is cleaned up and
				// removed at once rather than waiting for the reset.
				EnhancedClanBossSystem.cleanupManagedEncounterActor(actor);
				actor.func_70106_y();
				requireSafeReset(session, world.func_82737_E(),
						"A scheduled enemy failed encounter validation; the trial reset.");
				return;
			}
			presence.observe(actor);
			if (!enforceActorArena(world, session, actor)) {
				requireSafeReset(session, world.func_82737_E(),
						"A scheduled enemy could not return to the arena; the trial reset.");
				return;
			}
			// Recorded again because enforceActorArena may have moved the actor.
			presence.observe(actor);
			LivingEntity target = actor.func_70638_az();
			// Retargets when the current target is not a server player or has left the living
			// list, for example after dying or leaving the arena.
			if (!(target instanceof ServerPlayerEntity) || !livingPlayers.contains(target)) {
				target = nearestPlayer(actor, livingPlayers);
				actor.func_70624_b(target);
			}
			if (target != null) {
				NpcTacticalSpacingController.applyCombatMovement(actor, target, 1.12D);
			}
		}
	}

	/**
	 * Sets nextSpawnTick to now so that the resetRequired branch in tickSession does not wait.
	 */
	private static void requireSafeReset(EncounterSession session, long currentTick, String message) {
		session.resetRequired = true;
		session.pendingResetMessage = message;
		session.nextSpawnTick = currentTick;
	}

	/**
	 * Actors already inside the arena are left untouched. Others have their target and motion
	 * cleared and are placed again by placeActor, using their entity id as the spawn index. If no
	 * position inside the arena is found, the actor is cleaned up and removed, and false is
	 * returned.
	 */
	private static boolean enforceActorArena(ServerWorld world, EncounterSession session,
			ShinobiNpcEntity.CustomEntity actor) {
		if (isWithinSessionArena(session, actor)) {
			return true;
		}
		actor.func_70624_b(null);
		actor.func_70661_as().func_75499_g();
		actor.func_213317_d(Vector3d.field_186680_a);
		if (placeActor(world, actor, session.sessionSalt, actor.func_145782_y())
				&& isWithinSessionArena(session, actor)) {
			actor.func_70634_a(actor.func_226277_ct_(), actor.func_226278_cu_(), actor.func_226281_cx_());
			return true;
		}
		EnhancedClanBossSystem.cleanupManagedEncounterActor(actor);
		actor.func_70106_y();
		return false;
	}

	/**
	 * Builds, tags and places a wave actor, then registers it in the session ledger before adding
	 * it to the world, because onEntityJoinWorld cancels NPCs missing from actorIds and
	 * actorPresence. Returns null for a missing template, a configure failure, a failed placement
	 * or a rejected add; in the last case the ledger entries are undone.
	 */
	@Nullable
	private static ShinobiNpcEntity.CustomEntity spawnWaveActor(ServerWorld world,
			EncounterSession session, String templateId, String role, int waveNumber,
			int spawnIndex, List<ServerPlayerEntity> livingPlayers) {
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(templateId);
		if (template == null) {
			return null;
		}
		// The level comes from the participants' average, which is at least 30, and is then
		// clamped to the template's allowed range.
		int requestedLevel = averageLevel(livingPlayers);
		int level = NpcProgressionLoadoutValidator.clampRuntimeLevel(template, requestedLevel);
		ShinobiNpcEntity.CustomEntity npc;
		try {
			npc = ShinobiNpcEntity.createForTemplate(world, templateId);
			npc.configure(template, level, null, ENCOUNTER_TYPE);
			// Waves 1 to 4 scale the base value of Attributes.field_233818_a_ by 0.70; the wave-5
			// bodyguards keep their template values.
			if (waveNumber >= 1 && waveNumber <= 4) {
				npc.func_110148_a(Attributes.field_233818_a_).func_111128_a(
						npc.func_110148_a(Attributes.field_233818_a_).func_111125_b() * 0.70D);
				npc.func_70606_j(npc.func_110138_aP());
			}
		} catch (RuntimeException invalidTemplate) {
			IceeramenMod.LOGGER.error(
					"Enhanced Clan wave template {} could not be prepared.", templateId, invalidTemplate);
			return null;
		}
		npc.func_110163_bv();
		npc.setEncounterTeamId(ENCOUNTER_TYPE + ":" + session.sessionId);
		// These markers are what hasExpectedActorMetadata compares, both on admission and during
		// reconciliation.
		npc.getPersistentData().func_186854_a(SESSION_ID_KEY, session.sessionId);
		npc.getPersistentData().func_74768_a(WAVE_NUMBER_KEY, waveNumber);
		npc.getPersistentData().func_74778_a(ACTOR_ROLE_KEY, role);
		applyMovementSpeedBoost(npc);
		applyWaveForgeTiers(npc, waveNumber);
		if (!placeActor(world, npc, session.sessionSalt, spawnIndex)) {
			npc.func_70106_y();
			return null;
		}
		UUID actorId = npc.func_110124_au();
		session.actorIds.add(actorId);
		session.actorPresence.put(actorId, new ActorPresence(
				templateId, role, waveNumber, npc.func_233580_cy_()));
		// Held only for the duration of the add and released in finally, even when the add throws.
		AUTHORIZED_ADDITIONS.add(actorId);
		boolean added;
		try {
			added = world.func_217376_c(npc);
		} catch (RuntimeException exception) {
			IceeramenMod.LOGGER.error(
					"Enhanced Clan wave actor {} admission failed.", templateId, exception);
			added = false;
		} finally {
			AUTHORIZED_ADDITIONS.remove(actorId);
		}
		if (!added) {
			session.actorIds.remove(actorId);
			session.actorPresence.remove(actorId);
			npc.func_70106_y();
			return null;
		}
		npc.func_70624_b(nearestPlayer(npc, livingPlayers));
		return npc;
	}

	/**
	 * Example: wave 4 gives nature tier 4 and kekkei tier 3.
	 */
	private static void applyWaveForgeTiers(ShinobiNpcEntity.CustomEntity npc, int waveNumber) {
		NatureJutsuUpgradeService.setScriptedNpcTier(npc, natureForgeTierForWave(waveNumber));
		KekkeiJutsuUpgradeService.setScriptedNpcTier(npc, kekkeiForgeTierForWave(waveNumber));
	}

	/**
	 * Applies the same retarget rule as reconcileActors to the final boss, which is not held in
	 * actorIds.
	 */
	private static void applyTacticalMovement(ShinobiNpcEntity.CustomEntity actor,
			List<ServerPlayerEntity> livingPlayers) {
		LivingEntity target = actor.func_70638_az();
		if (!(target instanceof ServerPlayerEntity) || !livingPlayers.contains(target)) {
			target = nearestPlayer(actor, livingPlayers);
			actor.func_70624_b(target);
		}
		if (target != null) {
			NpcTacticalSpacingController.applyCombatMovement(actor, target, 1.12D);
		}
	}

	/**
	 * Multiplies the base value of Attributes.field_233821_d_ by the configured multiplier once
	 * per entity. Example: a base of 0.3 with a multiplier of 1.2 becomes 0.36, and later calls
	 * return early because of the flag.
	 */
	private static void applyMovementSpeedBoost(ShinobiNpcEntity.CustomEntity npc) {
		if (npc != null && npc.func_110148_a(Attributes.field_233821_d_) != null) {
			// The persisted flag keeps the multiplier from stacking on reloads.
			if (npc.getPersistentData().func_74767_n(MOVEMENT_BOOST_APPLIED_KEY)) {
				return;
			}
			double speed = npc.func_110148_a(Attributes.field_233821_d_).func_111125_b()
					* EnhancedClanWaveConfig.movementSpeedMultiplier();
			npc.func_110148_a(Attributes.field_233821_d_).func_111128_a(speed);
			npc.getPersistentData().func_74757_a(MOVEMENT_BOOST_APPLIED_KEY, true);
		}
	}

	/**
	 * Samples points on a ring around the anchor. The angle in whole degrees is the salt plus 47
	 * per spawn index plus 71 per attempt. The radius starts at 7 to 11 according to the spawn
	 * index, is capped at the bounded search radius, and grows one block every eight attempts.
	 * Each column tries SPAWN_Y_OFFSETS in order, and a position succeeds only if it is loaded,
	 * placement works and the result is inside the arena. Example: search 10, index 3 and salt 100
	 * give a first radius of 10, 20 attempts and a first angle of 241 degrees.
	 */
	private static boolean placeActor(ServerWorld world, ShinobiNpcEntity.CustomEntity actor,
			int sessionSalt, int spawnIndex) {
		BlockPos anchor = EnhancedClanBossSystem.SPAWN_ANCHOR;
		int search = boundedSpawnSearchRadius(EnhancedClanWaveConfig.spawnSearchRadiusBlocks(),
				EnhancedClanWaveConfig.arenaRadiusBlocks());
		int firstRadius = Math.min(search, 7 + Math.floorMod(spawnIndex, 5));
		int candidates = Math.max(16, search * 2);
		for (int attempt = 0; attempt < candidates; attempt++) {
			double angle = Math.floorMod(sessionSalt + spawnIndex * 47 + attempt * 71, 360)
					* Math.PI / 180.0D;
			int radius = Math.max(4, Math.min(search, firstRadius + attempt / 8));
			int x = anchor.func_177958_n() + (int) Math.round(Math.cos(angle) * radius);
			int z = anchor.func_177952_p() + (int) Math.round(Math.sin(angle) * radius);
			for (int yOffset : SPAWN_Y_OFFSETS) {
				BlockPos candidate = new BlockPos(x, anchor.func_177956_o() + yOffset, z);
				if (world.func_175667_e(candidate)
						&& ShinobiNpcSpawnSafety.placeForSpawn(world, actor, candidate, true, true)
						&& isWithinAnchorBounds(actor,
								EnhancedClanWaveConfig.arenaRadiusBlocks(),
								EnhancedClanWaveConfig.arenaVerticalRadiusBlocks())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Applies only to templates that list tenseigan_chakra_mode and are not already in that mode.
	 * Raw chakra is set to 10,000 of 10,000 before activation.
	 */
	static void activateAuthoredModes(ShinobiNpcEntity.CustomEntity boss) {
		if (boss == null
				|| !boss.getTemplate().getModes().contains("tenseigan_chakra_mode")
				|| TenseiganChakraModeSystem.isActive(boss)) {
			return;
		}
		JutsuCombatService.setRawChakra(boss, 10_000.0D, 10_000.0D,
				"enhanced_clan_wave_tenseigan");
		TenseiganChakraModeSystem.activateForNpc(boss);
	}

	/**
	 * Collects the boss and the guards, skipping nulls and actors whose field_70128_L is set. Each
	 * actor gets RESET_QUARANTINE_KEY, a cleared target and motion, and two flag setters. Each
	 * actor has its own try, so one failure does not stop the rest.
	 */
	private static void quarantineFinalSquad(ShinobiNpcEntity.CustomEntity boss,
			List<ShinobiNpcEntity.CustomEntity> guards) {
		List<ShinobiNpcEntity.CustomEntity> squad = new ArrayList<>();
		if (boss != null) {
			squad.add(boss);
		}
		if (guards != null) {
			squad.addAll(guards);
		}
		for (ShinobiNpcEntity.CustomEntity actor : squad) {
			if (actor == null || actor.field_70128_L) {
				continue;
			}
			try {
				actor.getPersistentData().func_74757_a(RESET_QUARANTINE_KEY, true);
				actor.func_70624_b(null);
				actor.func_70661_as().func_75499_g();
				actor.func_213317_d(Vector3d.field_186680_a);
				actor.func_94061_f(true);
				actor.func_184224_h(true);
			} catch (RuntimeException quarantineFailure) {
				IceeramenMod.LOGGER.error(
						"Enhanced Clan final-squad actor {} could not be fully quarantined.",
						actor.func_110124_au(), quarantineFailure);
			}
		}
	}

	/**
	 * Handles a durable claim that has no in-memory session. The boss recorded in the saved data
	 * is cancelled first; if that throws or returns false, the method returns and a later interval
	 * retries. Only after the cancel are leftovers swept and the claim cleared, and only a cleared
	 * claim leads to the announcement and keeper restore.
	 */
	private static void resetInterruptedSession(ServerWorld world, EnhancedClanWaveSavedData durable) {
		UUID sessionId = durable.getActiveSessionId();
		// With no stored session id there is nothing to recover.
		if (sessionId == null) {
			return;
		}
		removeAllStarters(world);
		boolean cancelled;
		try {
			cancelled = EnhancedClanBossSystem.cancelEnhancedClanWaveBoss(
					world, durable.getFinalBossEncounterId());
		} catch (RuntimeException cancellationFailure) {
			IceeramenMod.LOGGER.error(
					"Interrupted Enhanced Clan trial {} could not cancel its final boss; retrying.",
					sessionId, cancellationFailure);
			return;
		}
		if (!cancelled) {
			return;
		}
		removeStaleWaveActors(world);
		if (!clearDurableSession(world, sessionId)) {
			return;
		}
		announce(world,
				"An interrupted Enhanced Clan Gauntlet was safely reset. The keeper is ready.");
		requestImmediateStarterRestore(world);
	}

	/**
	 * Returns false both when clearSession reports failure and when it throws. Each caller then
	 * skips its announcement and keeper restore.
	 */
	private static boolean clearDurableSession(ServerWorld world, UUID sessionId) {
		try {
			boolean cleared = EnhancedClanWaveSavedData.get(world).clearSession(sessionId);
			if (!cleared) {
				IceeramenMod.LOGGER.error(
						"Enhanced Clan trial {} could not clear its durable ownership marker.",
						sessionId);
			}
			return cleared;
		} catch (RuntimeException clearFailure) {
			IceeramenMod.LOGGER.error(
					"Enhanced Clan trial {} could not clear its durable ownership marker.",
					sessionId, clearFailure);
			return false;
		}
	}

	/**
	 * The session is dropped from memory before the claim is cleared. If clearing fails,
	 * onWorldTick later finds the leftover claim and goes through resetInterruptedSession.
	 */
	private static void finishSuccessfulSession(ServerWorld world, EncounterSession session) {
		if (SESSIONS.get(world) != session) {
			return;
		}
		removeTrackedActors(world, session);
		SESSIONS.remove(world);
		if (!clearDurableSession(world, session.sessionId)) {
			return;
		}
		announce(world, "The Enhanced Clan Gauntlet is complete. The keeper is ready for another run.");
		requestImmediateStarterRestore(world);
	}

	/**
	 * With a bound final boss, the squad is quarantined and the boss cancelled first. If that
	 * fails, the session stays flagged and tickSession retries after spawnRetryTicks. Otherwise
	 * actors are removed, the session is dropped and the claim cleared; only if the claim clears
	 * are the message announced and the keeper restored.
	 */
	private static void resetSession(ServerWorld world, EncounterSession session, String message) {
		if (SESSIONS.get(world) != session) {
			return;
		}
		// Resets during waves 1 to 4 skip the boss step entirely.
		if (session.finalBossEncounterId != null) {
			quarantineSessionFinalSquad(world, session);
			boolean cancelled;
			try {
				cancelled = EnhancedClanBossSystem.cancelEnhancedClanWaveBoss(
						world, session.finalBossEncounterId);
			} catch (RuntimeException cancellationFailure) {
				IceeramenMod.LOGGER.error(
						"Enhanced Clan final squad rollback failed for encounter {}; retrying.",
						session.finalBossEncounterId, cancellationFailure);
				cancelled = false;
			}
			if (!cancelled) {
				// Retry the rollback on a later tick instead of dropping the session.
				session.resetRequired = true;
				session.pendingResetMessage = message;
				session.nextSpawnTick = world.func_82737_E()
						+ EnhancedClanWaveConfig.spawnRetryTicks();
				return;
			}
		}
		removeTrackedActors(world, session);
		SESSIONS.remove(world);
		if (!clearDurableSession(world, session.sessionId)) {
			return;
		}
		announce(world, message);
		requestImmediateStarterRestore(world);
	}

	/**
	 * Gathers the boss and the loaded ledger actors; in wave 5 the ledger holds the guards, so the
	 * whole squad is quarantined together.
	 */
	private static void quarantineSessionFinalSquad(ServerWorld world, EncounterSession session) {
		if (world == null || session == null || session.finalBossEncounterId == null) {
			return;
		}
		ShinobiNpcEntity.CustomEntity boss = EnhancedClanBossSystem.findEnhancedClanWaveBoss(
				world, session.finalBossEncounterId);
		List<ShinobiNpcEntity.CustomEntity> guards = new ArrayList<>();
		for (UUID actorId : session.actorIds) {
			Entity entity = world.func_217461_a(actorId);
			if (entity instanceof ShinobiNpcEntity.CustomEntity) {
				guards.add((ShinobiNpcEntity.CustomEntity) entity);
			}
		}
		quarantineFinalSquad(boss, guards);
	}

	/**
	 * Cleans up and removes the loaded ledger actors, then empties both ledger collections,
	 * including ids whose entity was not loaded.
	 */
	private static void removeTrackedActors(ServerWorld world, EncounterSession session) {
		List<UUID> ids = new ArrayList<>(session.actorIds);
		for (UUID actorId : ids) {
			Entity entity = world.func_217461_a(actorId);
			if (entity instanceof ShinobiNpcEntity.CustomEntity) {
				ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) entity;
				EnhancedClanBossSystem.cleanupManagedEncounterActor(actor);
				actor.func_70106_y();
			}
		}
		session.actorIds.clear();
		session.actorPresence.clear();
	}

	/**
	 * Undoes a partial final-squad spawn by dropping the given actors from the ledger and removing
	 * them.
	 */
	private static void removeActors(ServerWorld world, EncounterSession session,
			List<ShinobiNpcEntity.CustomEntity> actors) {
		for (ShinobiNpcEntity.CustomEntity actor : actors) {
			if (actor == null) {
				continue;
			}
			session.actorIds.remove(actor.func_110124_au());
			session.actorPresence.remove(actor.func_110124_au());
			EnhancedClanBossSystem.cleanupManagedEncounterActor(actor);
			actor.func_70106_y();
		}
	}

	/**
	 * Removes every loaded NPC in the arena box that has wave markers or a dedicated template,
	 * without checking which session it belongs to.
	 */
	private static void removeStaleWaveActors(ServerWorld world) {
		for (ShinobiNpcEntity.CustomEntity npc : loadedArenaNpcs(world)) {
			if (!isWaveActor(npc) && !isDedicatedCombatantTemplate(npc.getTemplateId())) {
				continue;
			}
			EnhancedClanBossSystem.cleanupManagedEncounterActor(npc);
			npc.func_70106_y();
		}
	}

	private static void ensureStarter(ServerWorld world) {
		ensureStarter(world, false);
	}

	/**
	 * The force flag is set before the attempt, so a failed attempt leaves it set for onWorldTick
	 * to retry.
	 */
	private static void requestImmediateStarterRestore(ServerWorld world) {
		if (world == null) {
			return;
		}
		FORCED_STARTER_RESTORES.add(world);
		ensureStarter(world, true);
		if (hasTrackedStarter(world)) {
			FORCED_STARTER_RESTORES.remove(world);
		}
	}

	/**
	 * True only when the tracked keeper id resolves to a loaded entity that passes the liveness
	 * and keeper checks.
	 */
	private static boolean hasTrackedStarter(ServerWorld world) {
		if (world == null) {
			return false;
		}
		UUID starterId = STARTERS.get(world);
		Entity starter = starterId == null ? null : world.func_217461_a(starterId);
		return starter instanceof ShinobiNpcEntity.CustomEntity
				&& starter.func_70089_S()
				&& isStarterActor((ShinobiNpcEntity.CustomEntity) starter);
	}

	/**
	 * Does nothing during a session or an active boss, outside the one world key, in Peaceful,
	 * with the anchor unloaded, when the site is unavailable, or, unless forced, with no eligible
	 * player near the anchor. A valid keeper at the anchor is normalised again. Otherwise any
	 * stale tracked keeper is removed, and a new one is built at the template's minimum level,
	 * placed, and added under AUTHORIZED_ADDITIONS; it is tracked only if the add succeeds.
	 */
	private static void ensureStarter(ServerWorld world, boolean forceImmediatePresence) {
		if (world == null
				|| SESSIONS.containsKey(world)
				|| !World.field_234918_g_.equals(world.func_234923_W_())
				|| EnhancedClanBossSystem.hasActiveEnhancedClanBoss(world)
				|| world.func_175659_aa() == Difficulty.PEACEFUL
				|| !world.func_175667_e(EnhancedClanBossSystem.SPAWN_ANCHOR)
				|| !(forceImmediatePresence
				|| hasPlayerNearAnchor(world,
						EnhancedClanWaveConfig.starterPresenceRadiusBlocks()))
				|| !EnhancedClanBossSystem.canStartEnhancedClanWave(world)) {
			return;
		}
		UUID starterId = STARTERS.get(world);
		Entity existing = starterId == null ? null : world.func_217461_a(starterId);
		if (existing instanceof ShinobiNpcEntity.CustomEntity
				&& isStarterActor((ShinobiNpcEntity.CustomEntity) existing)
				&& existing.func_70089_S()
				&& isStarterAtAnchor(existing)) {
			normalizeStarter((ShinobiNpcEntity.CustomEntity) existing);
			return;
		}
		if (existing instanceof ShinobiNpcEntity.CustomEntity
				&& isStarterActor((ShinobiNpcEntity.CustomEntity) existing)) {
			EnhancedClanBossSystem.cleanupBossLifecycleLocal((ShinobiNpcEntity.CustomEntity) existing);
			existing.func_70106_y();
		}
		STARTERS.remove(world);
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(STARTER_ENCOUNTER_TYPE);
		if (template == null) {
			return;
		}
		ShinobiNpcEntity.CustomEntity starter = null;
		try {
			starter = ShinobiNpcEntity.createForTemplate(world, template.getId());
			starter.configure(template, template.getTier().getMinLevel(), null,
					STARTER_ENCOUNTER_TYPE);
			normalizeStarter(starter);
			if (!placeStarter(world, starter)) {
				starter.func_70106_y();
				return;
			}
			AUTHORIZED_ADDITIONS.add(starter.func_110124_au());
			boolean added;
			try {
				added = world.func_217376_c(starter);
			} finally {
				// Released in finally so that an add which throws leaves no stale authorisation;
				// the outer catch releases it again.
				AUTHORIZED_ADDITIONS.remove(starter.func_110124_au());
			}
			if (added) {
				STARTERS.put(world, starter.func_110124_au());
			} else {
				starter.func_70106_y();
			}
		} catch (RuntimeException spawnFailure) {
			if (starter != null) {
				AUTHORIZED_ADDITIONS.remove(starter.func_110124_au());
				EnhancedClanBossSystem.cleanupBossLifecycleLocal(starter);
				starter.func_70106_y();
			}
			IceeramenMod.LOGGER.error(
					"Enhanced Clan trial keeper could not be restored safely.", spawnFailure);
		}
	}

	/**
	 * Tries the anchor itself, then square rings of radius 1 to 4, visiting only the cells on each
	 * ring's edge. Radius 1 gives 8 cells, and each cell is tried at the seven y offsets.
	 */
	private static boolean placeStarter(ServerWorld world,
			ShinobiNpcEntity.CustomEntity starter) {
		BlockPos anchor = EnhancedClanBossSystem.SPAWN_ANCHOR;
		if (ShinobiNpcSpawnSafety.placeForSpawn(world, starter, anchor, true, true)) {
			return true;
		}
		for (int radius = 1; radius <= 4; radius++) {
			for (int dx = -radius; dx <= radius; dx++) {
				for (int dz = -radius; dz <= radius; dz++) {
					if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
						continue;
					}
					for (int dy : SPAWN_Y_OFFSETS) {
						BlockPos candidate = anchor.func_177982_a(dx, dy, dz);
						if (world.func_175667_e(candidate)
								&& ShinobiNpcSpawnSafety.placeForSpawn(
										world, starter, candidate, true, true)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Reapplies the keeper's fixed state and its interaction prompt name. This runs on adoption,
	 * on creation and on each ensureStarter check of an existing keeper, so any drift is undone.
	 */
	private static void normalizeStarter(ShinobiNpcEntity.CustomEntity starter) {
		starter.func_110163_bv();
		starter.func_94061_f(true);
		starter.func_184224_h(true);
		starter.func_174810_b(true);
		starter.func_70624_b(null);
		starter.func_70661_as().func_75499_g();
		starter.func_213317_d(Vector3d.field_186680_a);
		starter.func_200203_b(new StringTextComponent(
				"Clan Trial Keeper — Interact to begin"));
		starter.func_174805_g(true);
	}

	/**
	 * Removes the tracked keeper wherever it is loaded and clears its tracking, then removes any
	 * other keeper inside the arena box.
	 */
	private static void removeAllStarters(ServerWorld world) {
		UUID trackedId = STARTERS.remove(world);
		Entity tracked = trackedId == null ? null : world.func_217461_a(trackedId);
		if (tracked instanceof ShinobiNpcEntity.CustomEntity
				&& isStarterActor((ShinobiNpcEntity.CustomEntity) tracked)) {
			EnhancedClanBossSystem.cleanupBossLifecycleLocal((ShinobiNpcEntity.CustomEntity) tracked);
			tracked.func_70106_y();
		}
		for (ShinobiNpcEntity.CustomEntity npc : loadedArenaNpcs(world)) {
			if (isStarterActor(npc)) {
				EnhancedClanBossSystem.cleanupBossLifecycleLocal(npc);
				npc.func_70106_y();
			}
		}
	}

	/**
	 * Accepts a keeper within 8 blocks of the anchor both horizontally and vertically.
	 */
	private static boolean isStarterAtAnchor(Entity starter) {
		return isWithinAnchorBounds(starter, 8.0D, 8.0D);
	}

	/**
	 * Uses a box around the anchor that extends 16 blocks beyond both arena radii; only entities
	 * the world has loaded are returned.
	 */
	private static List<ShinobiNpcEntity.CustomEntity> loadedArenaNpcs(ServerWorld world) {
		if (world == null) {
			return Collections.emptyList();
		}
		double horizontal = EnhancedClanWaveConfig.arenaRadiusBlocks() + 16.0D;
		double vertical = EnhancedClanWaveConfig.arenaVerticalRadiusBlocks() + 16.0D;
		AxisAlignedBB arena = new AxisAlignedBB(EnhancedClanBossSystem.SPAWN_ANCHOR)
				.func_72314_b(horizontal, vertical, horizontal);
		return world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, arena);
	}

	private static Set<String> dedicatedCombatantTemplateIds() {
		Set<String> ids = new HashSet<>();
		ids.addAll(EnhancedClanWaveDefinition.regularActorTemplateIds());
		ids.addAll(EnhancedClanWaveDefinition.bodyguardTemplateIds());
		return Collections.unmodifiableSet(ids);
	}

	/**
	 * Any single marker is enough, so a partially tagged NPC still goes through full validation.
	 */
	private static boolean carriesWaveIdentity(ShinobiNpcEntity.CustomEntity npc) {
		return ENCOUNTER_TYPE.equals(npc.getEncounterType())
				|| npc.getPersistentData().func_74764_b(SESSION_ID_KEY)
				|| npc.getPersistentData().func_74764_b(WAVE_NUMBER_KEY)
				|| npc.getPersistentData().func_74764_b(ACTOR_ROLE_KEY);
	}

	/**
	 * Every marker must be present and match the recorded template, wave and role. The session id
	 * value itself is compared by the callers.
	 */
	private static boolean hasExpectedActorMetadata(ShinobiNpcEntity.CustomEntity npc,
			ActorPresence expected) {
		return npc != null
				&& expected != null
				&& ENCOUNTER_TYPE.equals(npc.getEncounterType())
				&& expected.templateId.equals(npc.getTemplateId())
				&& npc.getPersistentData().func_186855_b(SESSION_ID_KEY)
				&& npc.getPersistentData().func_74764_b(WAVE_NUMBER_KEY)
				&& npc.getPersistentData().func_74762_e(WAVE_NUMBER_KEY) == expected.waveNumber
				&& npc.getPersistentData().func_74764_b(ACTOR_ROLE_KEY)
				&& expected.role.equals(npc.getPersistentData().func_74779_i(ACTOR_ROLE_KEY));
	}

	/**
	 * In wave 5, eligibility comes from EnhancedClanBossSystem's final-arena rule with the current
	 * boss, which may be null. Otherwise it is player eligibility plus the anchor bounds.
	 */
	private static List<ServerPlayerEntity> livingEligiblePlayers(ServerWorld world,
			@Nullable EncounterSession session) {
		if (world == null) {
			return Collections.emptyList();
		}
		double radius = EnhancedClanWaveConfig.arenaRadiusBlocks();
		ShinobiNpcEntity.CustomEntity finalBoss = finalBossForGeometry(world, session);
		List<ServerPlayerEntity> result = new ArrayList<>();
		for (ServerPlayerEntity player : world.func_217369_A()) {
			boolean eligible = session != null && session.waveNumber == 5
					? EnhancedClanBossSystem.isEligibleEnhancedClanFinalPlayer(
							world, finalBoss, player)
					: isEligiblePlayer(player)
							&& isWithinAnchorBounds(player, radius,
									EnhancedClanWaveConfig.arenaVerticalRadiusBlocks());
			if (eligible) {
				result.add(player);
			}
		}
		return result;
	}

	private static int livingPlayersAtArenaExcluding(ServerWorld world,
			EncounterSession session, UUID excludedPlayerId) {
		if (world == null) {
			return 0;
		}
		int living = 0;
		for (ServerPlayerEntity player : livingEligiblePlayers(world, session)) {
			if (!player.func_110124_au().equals(excludedPlayerId)) {
				living++;
			}
		}
		return living;
	}

	/**
	 * Looks participants up through the server rather than the living list, because dead players
	 * fail the eligibility used by livingEligiblePlayers.
	 */
	private static boolean hasDeadParticipantAtArena(ServerWorld world,
			EncounterSession session) {
		for (UUID participantId : session.participantIds) {
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participantId);
			if (player != null
					&& player.field_70170_p == world
					&& !player.func_70089_S()
					&& isWithinSessionArena(session, player)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the given horizontal radius together with the arena's vertical radius.
	 */
	private static boolean hasPlayerNearAnchor(ServerWorld world, double radius) {
		for (ServerPlayerEntity player : world.func_217369_A()) {
			if (isEligiblePlayer(player)
					&& isWithinAnchorBounds(player, radius,
							EnhancedClanWaveConfig.arenaVerticalRadiusBlocks())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Requires a non-null player that passes func_70089_S and fails both func_184812_l_ and
	 * func_175149_v.
	 */
	private static boolean isEligiblePlayer(ServerPlayerEntity player) {
		return player != null && player.func_70089_S() && !player.func_184812_l_() && !player.func_175149_v();
	}

	/**
	 * Wave 5 uses the final-arena geometry from EnhancedClanBossSystem; earlier waves and a null
	 * session use the anchor bounds.
	 */
	private static boolean isWithinSessionArena(@Nullable EncounterSession session,
			Entity entity) {
		if (session != null && session.waveNumber == 5) {
			return EnhancedClanBossSystem.isWithinEnhancedClanFinalArena(entity);
		}
		return isWithinAnchorBounds(entity, EnhancedClanWaveConfig.arenaRadiusBlocks(),
				EnhancedClanWaveConfig.arenaVerticalRadiusBlocks());
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity finalBossForGeometry(ServerWorld world,
			@Nullable EncounterSession session) {
		return session == null || session.finalBossEncounterId == null
				? null
				: EnhancedClanBossSystem.findEnhancedClanWaveBoss(world, session.finalBossEncounterId);
	}

	/**
	 * Returns null for an empty list; on a tie the earlier player in the list is kept.
	 */
	@Nullable
	private static ServerPlayerEntity nearestPlayer(Entity actor,
			List<ServerPlayerEntity> players) {
		ServerPlayerEntity nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		for (ServerPlayerEntity player : players) {
			double distance = actor.func_70068_e(player);
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearest = player;
			}
		}
		return nearest;
	}

	/**
	 * Example: levels 20 and 50 average to 35; levels 10 and 20 average to 15, which is raised to
	 * 30; no players gives 30.
	 */
	private static int averageLevel(List<ServerPlayerEntity> players) {
		if (players == null || players.isEmpty()) {
			return 30;
		}
		long sum = 0L;
		for (ServerPlayerEntity player : players) {
			sum += ProgressionSystem.getLevel(player);
		}
		return Math.max(30, (int) Math.round((double) sum / (double) players.size()));
	}

	/**
	 * Measures horizontally only, to the centre of the anchor block.
	 */
	private static double distanceSqToAnchor(Entity entity) {
		BlockPos anchor = EnhancedClanBossSystem.SPAWN_ANCHOR;
		double dx = entity.func_226277_ct_() - (anchor.func_177958_n() + 0.5D);
		double dz = entity.func_226281_cx_() - (anchor.func_177952_p() + 0.5D);
		return dx * dx + dz * dz;
	}

	/**
	 * Combines a horizontal circle with a vertical band around the anchor block's centre height; a
	 * null entity is treated as outside.
	 */
	private static boolean isWithinAnchorBounds(Entity entity,
			double horizontalRadius, double verticalRadius) {
		if (entity == null) {
			return false;
		}
		BlockPos anchor = EnhancedClanBossSystem.SPAWN_ANCHOR;
		return distanceSqToAnchor(entity) <= horizontalRadius * horizontalRadius
				&& Math.abs(entity.func_226278_cu_() - (anchor.func_177956_o() + 0.5D))
				<= verticalRadius;
	}

	/**
	 * Reaches players up to 24 blocks beyond the arena in both directions, so players just outside
	 * it also get the message.
	 */
	private static void announce(ServerWorld world, String message) {
		double radius = EnhancedClanWaveConfig.arenaRadiusBlocks() + 24.0D;
		for (ServerPlayerEntity player : world.func_217369_A()) {
			if (isWithinAnchorBounds(player, radius,
					EnhancedClanWaveConfig.arenaVerticalRadiusBlocks() + 24.0D)) {
				player.func_146105_b(new StringTextComponent(message), false);
			}
		}
	}

	/**
	 * Wave 1 is announced by startEncounter; any other number falls through to the generic text.
	 */
	private static String waveAnnouncement(int waveNumber) {
		switch (waveNumber) {
			case 2:
				return "Wave 2: Nature Users and Kekkei Genkai Specialists.";
			case 3:
				return "Wave 3: Clan Specialists and Tier III techniques.";
			case 4:
				return "Wave 4: Elite mixed squads.";
			case 5:
				return "Wave 5: Final squad incoming.";
			default:
				return "Enhanced Clan wave " + waveNumber + ".";
		}
	}

	/**
	 * Mutable state of one run. actorIds and actorPresence must hold the same ids, and the long
	 * timers use -1 to mean not set.
	 */
	private static final class EncounterSession {
		private final UUID sessionId;
		/**
		 * Offsets spawn angles and feeds regular template selection.
		 */
		private final int sessionSalt;
		private final int bodyguardRotation;
		/**
		 * Ids are only ever added during a run; membership gates damage credit and party-wipe
		 * checks.
		 */
		private final Set<UUID> participantIds = new HashSet<>();
		private final Set<UUID> actorIds = new HashSet<>();
		/**
		 * Damage units for the current wave, keyed by player plus WAVE_DAMAGE_TOTAL; cleared when
		 * the wave is cleared.
		 */
		private final Map<UUID, Long> waveDamage = new HashMap<>();
		private final Map<UUID, ActorPresence> actorPresence = new HashMap<>();
		private int waveNumber = 1;
		private int scheduledInWave;
		private int consecutiveSpawnFailures;
		/**
		 * The next spawn deadline, which also serves as the retry deadline while resetRequired is
		 * set.
		 */
		private long nextSpawnTick;
		/**
		 * Updated on spawns, actor deaths, wave advances, the final squad's arrival and boss
		 * health drops.
		 */
		private long lastProgressTick;
		/**
		 * Stays at -1 while eligible players are present.
		 */
		private long noLivingPlayerSince = -1L;
		private boolean partyWipeObserved;
		private boolean resetRequired;
		private String pendingResetMessage =
				"The Enhanced Clan Gauntlet encountered an error and reset.";
		@Nullable
		private UUID finalBossEncounterId;
		@Nullable
		private UUID finalBossEntityId;
		@Nullable
		private BlockPos finalBossLastKnownPosition;
		/**
		 * Stays at -1 while the boss is being found.
		 */
		private long finalBossMissingSince = -1L;
		/**
		 * NaN until the boss is bound, so no comparison can count as progress before that.
		 */
		private float lastFinalBossHealth = Float.NaN;

		private EncounterSession(UUID sessionId, int sessionSalt, int bodyguardRotation,
				long nextSpawnTick) {
			this.sessionId = sessionId;
			this.sessionSalt = sessionSalt;
			this.bodyguardRotation = bodyguardRotation;
			this.nextSpawnTick = nextSpawnTick;
		}
	}

	/**
	 * Expected identity of one spawned actor, plus its last known block and the tick it went
	 * missing, which is -1 while it is present.
	 */
	private static final class ActorPresence {
		private final String templateId;
		private final String role;
		private final int waveNumber;
		private BlockPos lastKnownPosition;
		private long missingSince = -1L;

		private ActorPresence(String templateId, String role, int waveNumber,
				BlockPos lastKnownPosition) {
			this.templateId = templateId;
			this.role = role;
			this.waveNumber = waveNumber;
			this.lastKnownPosition = lastKnownPosition;
		}

		private void observe(ShinobiNpcEntity.CustomEntity actor) {
			lastKnownPosition = actor.func_233580_cy_();
			missingSince = -1L;
		}
	}
}
