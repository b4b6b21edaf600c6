/*
 * Runs a single Kurama world boss at a fixed overworld anchor, driven by server world ticks,
 * entity-join and death events, and callbacks from the boss entity itself. Each throttled tick
 * loads the saved encounter state, collects every loaded Kurama carrying a management tag, and
 * then does one of four things: enforce a policy disable, keep the active encounter alive or
 * restore it from its snapshot, admit a recovered actor, or spawn a new boss when the respawn
 * cooldown has passed and a player is near. The economy ledger's terminal records are checked
 * before an encounter is trusted or started, so a settled encounter is not run again. Two
 * in-memory UUID sets, cleared when the server stops, let the join handler tell this system's own
 * additions apart, and track generations already checked against the ledger this session.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.kurama.KuramaBossAction;
import net.mcreator.iceeramen.entity.kurama.KuramaBossEntities;
import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.mcreator.iceeramen.entity.kurama.KuramaBossSpawnPlacement;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.Difficulty;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KuramaWorldBossSystem {
	/**
	 * Block the boss spawns at or near, and the point that activation distance and chunk-loaded
	 * checks use.
	 */
	public static final BlockPos SPAWN_ANCHOR = new BlockPos(-719, 42, -2402);
	/**
	 * 5 × 20 × 60 = 6000 ticks, five minutes at 20 ticks per second, added to the lethal tick to
	 * get the next respawn tick.
	 */
	public static final int RESPAWN_TICKS = 5 * 20 * 60;
	/**
	 * 100 ticks (five seconds) the active boss must be reported missing before it is rebuilt from
	 * its snapshot.
	 */
	public static final int MISSING_ENTITY_RECOVERY_TICKS = 5 * 20;
	/**
	 * Compared squared (32 × 32 = 1024) against a player's squared distance to the spawn position.
	 */
	public static final double ACTIVATION_RADIUS = 32.0D;
	public static final double ARENA_RADIUS = 64.0D;
	/**
	 * Persistent-data boolean tag; together with the generation UUID under the next key it marks a
	 * boss as owned by this system.
	 */
	public static final String MANAGED_BOSS_KEY = "iceeramen_kurama_world_boss";
	public static final String GENERATION_ID_KEY = "iceeramen_kurama_world_boss_generation";
	/**
	 * Ticks run only when game time is a multiple of 5, e.g. time 100 runs and 101 to 104 are
	 * skipped.
	 */
	private static final int TICK_INTERVAL = 5;
	/**
	 * Holds a boss UUID only while this class's own addEntity call runs, so the join handler lets
	 * that one addition through without suspending it.
	 */
	private static final Set<UUID> AUTHORIZED_ENTITY_ADDS = new HashSet<>();
	/**
	 * Generations whose ledger state has been checked since server start; an active generation
	 * missing from this set is checked against the ledger before it is trusted.
	 */
	private static final Set<UUID> VERIFIED_ACTIVE_GENERATIONS = new HashSet<>();

	private KuramaWorldBossSystem() {
	}

	@SubscribeEvent
	public static void onWorldTick(TickEvent.WorldTickEvent event) {
		// Only the END phase of server-side worlds is handled, so the work runs once per world
		// tick and never on a client.
		if (event == null || event.phase != TickEvent.Phase.END || event.world.field_72995_K
				|| !(event.world instanceof ServerWorld))
			return;
		ServerWorld world = (ServerWorld) event.world;
		if (world.func_82737_E() % TICK_INTERVAL != 0L)
			return;
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("boss.kurama.world_tick", 1L, world)) {
			// Outside the overworld nothing is spawned; tagged bosses there are only cleaned up,
			// and only when the policy turns the automatic lifecycle off.
			if (!World.field_234918_g_.equals(world.func_234923_W_())) {
				if (!KuramaWorldBossPolicy.allowsAutomaticLifecycle()) {
					discardPolicyActorsWithTerminal(world, loadedManagedBosses(world));
				}
				return;
			}

			KuramaWorldBossSavedData data = KuramaWorldBossSavedData.get(world);
			tickSite(world, data);
		}
	}

	// Admin summons and system-authorized additions pass; every other Kurama addition is denied or suspended.
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEntityJoinWorld(EntityJoinWorldEvent event) {
		// Only server-side additions of Kurama entities that no earlier handler has cancelled are
		// judged; this handler runs at HIGHEST priority.
		if (event == null || event.isCanceled() || event.getWorld().func_201670_d()
				|| !(event.getWorld() instanceof ServerWorld) || !(event.getEntity() instanceof KuramaBossEntity))
			return;
		KuramaBossEntity boss = (KuramaBossEntity) event.getEntity();
		ServerWorld world = (ServerWorld) event.getWorld();

		if (KuramaWorldBossPolicy.isAuthorizedAdminSummon(world, boss))
			return;
		if (!KuramaWorldBossPolicy.allowsAutomaticLifecycle()) {
			// The managed identity is left intact so a policy cancellation can still reach its ledger terminal.
			boss.suspendWorldBossLifecycleLocal();
			event.setCanceled(true);
			return;
		}
		// An addition with neither management key is refused outright unless it passed the
		// admin-summon check above.
		if (!hasManagedIntent(boss)) {
			event.setCanceled(true);
			return;
		}
		if (!World.field_234918_g_.equals(world.func_234923_W_())) {
			boss.suspendWorldBossLifecycleLocal();
			event.setCanceled(true);
			return;
		}
		// Additions made by spawnEncounter or restoreActiveBoss pass unsuspended; their UUID sits
		// in the set only while that add call runs.
		if (AUTHORIZED_ENTITY_ADDS.contains(boss.func_110124_au()))
			return;
		// A tagged boss whose tags are incomplete, or one loaded back with the world, joins but
		// stays suspended; the next site tick then decides whether to discard, admit or resume it.
		if (!isManaged(boss)) {
			boss.suspendWorldBossLifecycleLocal();
			return;
		}
		boss.suspendWorldBossLifecycleLocal();
	}

	// Deaths the boss does not accept as legitimate are cancelled.
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event == null || !(event.getEntityLiving() instanceof KuramaBossEntity)
				|| event.getEntityLiving().field_70170_p.field_72995_K)
			return;
		KuramaBossEntity boss = (KuramaBossEntity) event.getEntityLiving();

		// The boss decides from the damage source; cancelling at HIGHEST priority stops the death
		// before lower-priority listeners act on it.
		if (boss.tryPreventPrematureDeath(event.getSource()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// Both sets only hold state for the running server, so they are emptied when it stops.
		AUTHORIZED_ENTITY_ADDS.clear();
		VERIFIED_ACTIVE_GENERATIONS.clear();
	}

	// Called once the boss's reward settlement has completed; starts the 5-minute world-boss respawn cooldown.
	public static void onRewardSettlementComplete(KuramaBossEntity boss, long lethalGameTick) {
		// Only overworld server-side bosses count, and the boss must carry a full managed identity
		// and a reward encounter id.
		if (boss == null || boss.field_70170_p.field_72995_K || !(boss.field_70170_p instanceof ServerWorld)
				|| !World.field_234918_g_.equals(((ServerWorld) boss.field_70170_p).func_234923_W_()))
			return;
		UUID generationId = managedGeneration(boss);
		UUID terminalEncounterId = boss.getRewardEncounterId();
		if (generationId == null || terminalEncounterId == null)
			return;
		// Removed before the saved data is read, so if anything below fails, a later tick rechecks
		// this generation against the ledger before trusting it again.
		VERIFIED_ACTIVE_GENERATIONS.remove(generationId);
		try {
			KuramaWorldBossSavedData data = KuramaWorldBossSavedData.get((ServerWorld) boss.field_70170_p);
			if (data.isDisabled() || data.isPolicyDisabled())
				return;
			long respawnTick = nextRespawnTick(lethalGameTick);
			if (data.hasActiveEncounter()) {
				// A stale actor must not finish the encounter of its replacement.
				if (boss.func_110124_au().equals(data.getActiveEntityId())
						&& generationId.equals(data.getActiveGenerationId()))
					data.finishEncounter(respawnTick, terminalEncounterId);
			} else {
				// No encounter is open, e.g. the actor was never committed; the terminal is still
				// recorded so the cooldown applies.
				data.recordTerminalCooldown(terminalEncounterId, respawnTick);
			}
		} catch (RuntimeException ignored) {
			// Saved data is unavailable; the encounter state is left untouched.
		}
	}

	// Checkpoints the active boss after a state change and suspends it if the checkpoint fails.
	public static void onManagedBossStateChanged(KuramaBossEntity boss) {
		// Only the active, fully tagged overworld boss is checkpointed; any other caller returns
		// at once.
		if (boss == null || boss.field_70170_p.field_72995_K || !(boss.field_70170_p instanceof ServerWorld)
				|| !World.field_234918_g_.equals(((ServerWorld) boss.field_70170_p).func_234923_W_())
				|| !isManaged(boss))
			return;
		ServerWorld world = (ServerWorld) boss.field_70170_p;
		KuramaWorldBossSavedData data;
		try {
			data = KuramaWorldBossSavedData.get(world);
		} catch (RuntimeException unavailableState) {
			// Without readable saved data the boss cannot be checkpointed, so it is suspended
			// rather than left running.
			boss.suspendWorldBossLifecycle();
			return;
		}
		if (data.isDisabled() || data.isPolicyDisabled() || !data.hasActiveEncounter()
				|| !boss.func_110124_au().equals(data.getActiveEntityId())
				|| !managedGeneration(boss).equals(data.getActiveGenerationId()))
			return;
		if (!checkpointActiveActor(data, boss))
			boss.suspendWorldBossLifecycle();
	}

	public static Vector3d spawnPosition() {
		return KuramaBossSpawnPlacement.blockCenter(SPAWN_ANCHOR);
	}

	// The respawn tick follows the lethal tick by the respawn delay, clamped to non-negative and saturating.
	public static long nextRespawnTick(long lethalGameTick) {
		// E.g. lethal tick 1000 gives 7000; a negative lethal tick is treated as 0, giving 6000; a
		// tick near Long.MAX_VALUE gives Long.MAX_VALUE.
		return safeAdd(Math.max(0L, lethalGameTick), RESPAWN_TICKS);
	}

	/**
	 * One decision per tick, in priority order: policy disable, data disable, active encounter,
	 * terminal actor, cooldown, recovery of a loaded actor, then a fresh spawn.
	 */
	private static void tickSite(ServerWorld world, KuramaWorldBossSavedData data) {
		List<KuramaBossEntity> managed = loadedManagedBosses(world);
		if (!KuramaWorldBossPolicy.allowsAutomaticLifecycle() || data.isPolicyDisabled()) {
			enforceProgressionPolicyDisable(world, data, managed);
			return;
		}
		if (data.isDisabled()) {
			suspendAll(managed);
			return;
		}

		// Each loaded actor may first recover a premature phase boundary; then any boss with
		// incomplete tags or incoherent persistence is discarded and dropped from the list.
		recoverPrematurePhaseActors(managed);
		discardInvalidManagedActors(managed);
		long now = world.func_82737_E();
		if (data.hasActiveEncounter()) {
			tickActiveEncounter(world, data, managed, now);
			return;
		}

		// A dying or settled boss is kept alone and resumed so its death and settlement can
		// finish; its cooldown is recorded once settlement is complete.
		KuramaBossEntity terminal = findTerminalBoss(managed);
		if (terminal != null) {
			discardDuplicates(managed, terminal);
			terminal.resumeWorldBossLifecycle();
			if (terminal.hasFrozenRewardOutcome() && terminal.isRewardSettlementComplete()) {
				data.recordTerminalCooldown(terminal.getRewardEncounterId(),
						nextRespawnTick(terminal.getRewardLethalGameTick()));
				VERIFIED_ACTIVE_GENERATIONS.remove(managedGeneration(terminal));
			}
			return;
		}

		// During cooldown every loaded managed actor is discarded, so no boss carries over into
		// the next window.
		if (now < data.getNextRespawnTick()) {
			discardDuplicates(managed, null);
			return;
		}

		// Cooldown expiry alone is not sufficient; the latest terminal ledger entry is reconciled first so an
		// already-settled encounter cannot be admitted again.
		KuramaBossEntity recovered = findLivingBoss(managed);
		if (recovered != null) {
			if (!reconcileLatestTerminalCooldown(world, data)) {
				suspendAll(managed);
				return;
			}
			// Actors whose encounter or generation this world has already processed are discarded.
			discardProcessedTerminalActors(managed, data);
			// Reconciling may have moved the respawn tick forward, so the cooldown is checked
			// again.
			if (now < data.getNextRespawnTick()) {
				discardDuplicates(managed, null);
				return;
			}
			recovered = findLivingBoss(managed);
			// Each pass tests the first living candidate in UUID order: a broken identity is
			// discarded, one the ledger already settled records its cooldown and is discarded, and
			// the loop stops at the first candidate with no ledger terminal.
			while (recovered != null) {
				UUID recoveredGeneration = managedGeneration(recovered);
				if (recoveredGeneration == null
						|| !recoveredGeneration.equals(recovered.getRewardEncounterId())) {
					discardManagedBoss(recovered);
					managed.remove(recovered);
					recovered = findLivingBoss(managed);
					continue;
				}
				EconomyLedger.PersistentBossTerminalSnapshot recoveredTerminal;
				try {
					recoveredTerminal = BossDropEconomyService.getPersistentBossRewardTerminal(
							world.func_73046_m(), recovered.getRewardEncounterId(), "kurama_world");
				} catch (RuntimeException exception) {
					// The ledger record cannot be read; keep the candidates but suspend them.
					suspendAll(managed);
					return;
				}
				// No terminal for this encounter means it is still open, so this candidate is the
				// one to admit.
				if (recoveredTerminal == null)
					break;
				data.recordTerminalCooldown(recoveredTerminal.getEncounterId(),
						nextRespawnTick(recoveredTerminal.getResolvedGameTick()));
				discardManagedBoss(recovered);
				managed.remove(recovered);
				if (now < data.getNextRespawnTick()) {
					discardDuplicates(managed, null);
					return;
				}
				recovered = findLivingBoss(managed);
			}
			// managedGeneration returns null for a null boss, so this call is safe after the loop
			// ends with no candidate.
			UUID generationId = managedGeneration(recovered);
			if (recovered != null && generationId != null) {
				recovered.resumeWorldBossLifecycle();
				try {
					CompoundNBT snapshot = recovered.createWorldBossRecoverySnapshot();
					data.beginEncounter(generationId, recovered.func_110124_au(), snapshot);
				} catch (RuntimeException invalidCandidate) {
					// The encounter could not be committed; every candidate stays suspended.
					recovered.suspendWorldBossLifecycle();
					suspendAll(managed);
					return;
				}
				VERIFIED_ACTIVE_GENERATIONS.add(generationId);
				discardDuplicates(managed, recovered);
				// The encounter is committed even in PEACEFUL, but the boss stays suspended until
				// the difficulty changes.
				if (world.func_175659_aa() == Difficulty.PEACEFUL)
					recovered.suspendWorldBossLifecycle();
				return;
			}
		}

		// A new spawn needs a non-PEACEFUL difficulty, a loaded anchor chunk, an eligible player
		// nearby, and a successful ledger reconcile that leaves the cooldown expired.
		if (world.func_175659_aa() == Difficulty.PEACEFUL || !world.func_175667_e(SPAWN_ANCHOR))
			return;
		ServerPlayerEntity activatingPlayer = findNearestEligiblePlayer(world);
		if (activatingPlayer == null)
			return;
		if (!reconcileLatestTerminalCooldown(world, data) || now < data.getNextRespawnTick())
			return;
		spawnEncounter(world, data, activatingPlayer);
	}

	/**
	 * Keeps the committed encounter's actor alive, checkpoints it each tick, and rebuilds it from
	 * the last snapshot once it has been missing long enough.
	 */
	private static void tickActiveEncounter(ServerWorld world, KuramaWorldBossSavedData data,
			List<KuramaBossEntity> managed, long now) {
		for (KuramaBossEntity activeCandidate : managed) {
			if (activeCandidate != null && !activeCandidate.field_70128_L)
				activeCandidate.recoverPrematurePhaseBoundary();
		}
		UUID activeGenerationId = data.getActiveGenerationId();
		if (activeGenerationId == null) {
			suspendAll(managed);
			return;
		}
		// The first tick after a server start finds the set empty, so the ledger is read; if it
		// already holds a terminal, finishEncounter closes the encounter and the leftover actors
		// are discarded.
		if (!VERIFIED_ACTIVE_GENERATIONS.contains(activeGenerationId)) {
			if (!reconcileUnverifiedActiveTerminal(world, data)) {
				suspendAll(managed);
				return;
			}
			if (!data.hasActiveEncounter()) {
				discardDuplicates(managed, null);
				VERIFIED_ACTIVE_GENERATIONS.remove(activeGenerationId);
				return;
			}
			VERIFIED_ACTIVE_GENERATIONS.add(activeGenerationId);
		}
		// Resolution may discard a tagged boss whose identity does not match the saved generation,
		// in which case null comes back.
		KuramaBossEntity active = resolveActiveBoss(world, data);
		if (data.isDisabled()) {
			suspendAll(managed);
			return;
		}
		if (active != null) {
			// A live boss that fails any identity check is suspended along with every other actor
			// rather than discarded.
			if (!matchesActiveAuthority(data, active)) {
				active.suspendWorldBossLifecycle();
				suspendAll(managed);
				return;
			}
			data.clearMissing();
			discardDuplicates(managed, active);
			if (active.hasFrozenRewardOutcome()) {
				// A boss with a frozen reward outcome stays active until its settlement completes.
				active.resumeWorldBossLifecycle();
				if (!checkpointActiveActor(data, active)) {
					active.suspendWorldBossLifecycle();
					suspendAll(managed);
					return;
				}
				// Settlement may finish over several ticks; the encounter closes only on the tick
				// where isRewardSettlementComplete reports true, with a cooldown based on the
				// lethal tick.
				if (active.isRewardSettlementComplete()) {
					data.finishEncounter(nextRespawnTick(active.getRewardLethalGameTick()),
							active.getRewardEncounterId());
					VERIFIED_ACTIVE_GENERATIONS.remove(activeGenerationId);
				}
				return;
			}
			if (world.func_175659_aa() == Difficulty.PEACEFUL) {
				// In PEACEFUL, checkpoint the current clock before suspending the boss.
				active.resumeWorldBossClockForCheckpoint();
				if (!checkpointActiveActor(data, active)) {
					active.suspendWorldBossLifecycle();
					suspendAll(managed);
					return;
				}
				active.suspendWorldBossLifecycle();
			} else {
				active.resumeWorldBossLifecycle();
				if (!checkpointActiveActor(data, active)) {
					active.suspendWorldBossLifecycle();
					suspendAll(managed);
				}
			}
			return;
		}

		// No resolvable active boss: every loaded managed actor is discarded and the missing timer
		// advances.
		discardDuplicates(managed, null);
		// While the anchor chunk is unloaded, the absence is not counted as missing.
		if (!world.func_175667_e(SPAWN_ANCHOR))
			return;
		data.markMissing(now);
		if (!data.isMissingFor(now, MISSING_ENTITY_RECOVERY_TICKS))
			return;
		KuramaBossEntity recovered = restoreActiveBoss(world, data);
		if (recovered != null) {
			// The restored boss is added to the list so discardDuplicates keeps it and removes any
			// others.
			managed.add(recovered);
			discardDuplicates(managed, recovered);
			if (recovered.hasFrozenRewardOutcome()) {
				recovered.resumeWorldBossLifecycle();
			} else if (world.func_175659_aa() == Difficulty.PEACEFUL) {
				recovered.suspendWorldBossLifecycle();
			} else {
				recovered.resumeWorldBossLifecycle();
			}
			// A suspended boss, e.g. in PEACEFUL, is not checkpointed because
			// checkpointActiveActor returns false for it, which would otherwise suspend
			// everything.
			if (!recovered.isWorldBossLifecycleSuspended() && !checkpointActiveActor(data, recovered)) {
				recovered.suspendWorldBossLifecycle();
				suspendAll(managed);
			}
		}
	}

	@Nullable
	private static KuramaBossEntity resolveActiveBoss(ServerWorld world, KuramaWorldBossSavedData data) {
		UUID entityId = data.getActiveEntityId();
		Entity resolved = entityId == null ? null : world.func_217461_a(entityId);
		if (resolved == null || resolved.field_70128_L)
			return null;
		if (!(resolved instanceof KuramaBossEntity))
			return null;
		KuramaBossEntity boss = (KuramaBossEntity) resolved;
		UUID generationId = managedGeneration(boss);
		if (generationId == null || !generationId.equals(data.getActiveGenerationId())
				|| !generationId.equals(boss.getRewardEncounterId())
				|| !boss.isManagedPersistenceStateCoherent()) {
			discardManagedBoss(boss);
			return null;
		}
		return boss;
	}

	@Nullable
	private static KuramaBossEntity spawnEncounter(ServerWorld world, KuramaWorldBossSavedData data,
			ServerPlayerEntity activatingPlayer) {
		Vector3d position = KuramaBossSpawnPlacement.findAtOrNearAnchor(world, SPAWN_ANCHOR);
		if (position == null)
			return null;
		KuramaBossEntity boss = KuramaBossEntities.KURAMA_BOSS.func_200721_a(world);
		if (boss == null)
			return null;
		// The yaw turns the boss toward the activating player: a player due south (+Z) gives
		// atan2(0, positive) = 0°, and one due east gives −90°, the east-facing yaw.
		float yaw = (float) (Math.atan2(position.field_72450_a - activatingPlayer.func_226277_ct_(),
				activatingPlayer.func_226281_cx_() - position.field_72449_c) * 180.0D / Math.PI);
		boss.func_70012_b(position.field_72450_a, position.field_72448_b, position.field_72449_c, yaw, 0.0F);
		if (!world.func_226665_a__(boss, boss.func_174813_aQ())) {
			boss.func_70106_y();
			return null;
		}
		// The generation UUID is the boss's own reward encounter id, so generation and encounter
		// share one UUID, which resolveActiveBoss, checkpointActiveActor and
		// matchesActiveAuthority all require.
		UUID generationId = boss.getRewardEncounterId();
		markManaged(boss, generationId);
		boss.func_70606_j(boss.func_110138_aP());
		AUTHORIZED_ENTITY_ADDS.add(boss.func_110124_au());
		boolean added = false;
		// try/finally ensures the authorization is withdrawn even if addEntity throws.
		try {
			added = world.func_217376_c(boss);
		} finally {
			AUTHORIZED_ENTITY_ADDS.remove(boss.func_110124_au());
		}
		if (!added) {
			boss.func_70106_y();
			return null;
		}
		try {
			boss.establishManagedWorldBossEncounter();
			CompoundNBT snapshot = boss.createWorldBossRecoverySnapshot();
			data.beginEncounter(generationId, boss.func_110124_au(), snapshot);
			VERIFIED_ACTIVE_GENERATIONS.add(generationId);
		} catch (RuntimeException exception) {
			// The boss is already in the world here, so an encounter that cannot be committed is
			// removed again without a reward.
			discardManagedBoss(boss);
			return null;
		}
		return boss;
	}

	@Nullable
	private static KuramaBossEntity restoreActiveBoss(ServerWorld world, KuramaWorldBossSavedData data) {
		UUID generationId = data.getActiveGenerationId();
		if (generationId == null || !data.hasActiveEncounter() || !world.func_175667_e(SPAWN_ANCHOR))
			return null;
		CompoundNBT snapshot = data.getActiveActorSnapshot();
		if (snapshot == null)
			return null;
		Vector3d position = KuramaBossSpawnPlacement.findAtOrNearAnchor(world, SPAWN_ANCHOR);
		if (position == null)
			return null;
		KuramaBossEntity boss = KuramaBossEntities.KURAMA_BOSS.func_200721_a(world);
		if (boss == null)
			return null;
		boss.func_70012_b(position.field_72450_a, position.field_72448_b, position.field_72449_c, 0.0F, 0.0F);
		// Tags are written before the snapshot is restored so the restore runs on a boss that is
		// already managed.
		markManaged(boss, generationId);
		try {
			boss.restoreWorldBossRecoverySnapshot(generationId, snapshot);
		} catch (RuntimeException invalidSnapshot) {
			boss.func_70106_y();
			return null;
		}
		if (!world.func_226665_a__(boss, boss.func_174813_aQ())) {
			boss.func_70106_y();
			return null;
		}
		AUTHORIZED_ENTITY_ADDS.add(boss.func_110124_au());
		boolean added = false;
		try {
			added = world.func_217376_c(boss);
		} finally {
			AUTHORIZED_ENTITY_ADDS.remove(boss.func_110124_au());
		}
		if (!added) {
			boss.func_70106_y();
			return null;
		}
		try {
			// The restored entity is a new instance, so its UUID is written into the saved
			// encounter in place of the lost one.
			data.bindRecoveredEntity(generationId, boss.func_110124_au());
			VERIFIED_ACTIVE_GENERATIONS.add(generationId);
		} catch (RuntimeException failedBinding) {
			discardManagedBoss(boss);
			return null;
		}
		return boss;
	}

	@Nullable
	private static ServerPlayerEntity findNearestEligiblePlayer(ServerWorld world) {
		Vector3d center = spawnPosition();
		double maximumDistanceSq = ACTIVATION_RADIUS * ACTIVATION_RADIUS;
		double nearestDistanceSq = Double.MAX_VALUE;
		ServerPlayerEntity nearest = null;
		// Players who are dead, creative, spectating or in another world are skipped; on equal
		// distance the first player found is kept because the comparison is strict.
		for (ServerPlayerEntity player : world.func_217369_A()) {
			if (player == null || player.field_70170_p != world || !player.func_70089_S()
					|| player.func_184812_l_() || player.func_175149_v())
				continue;
			double distanceSq = player.func_70092_e(center.field_72450_a, center.field_72448_b,
					center.field_72449_c);
			if (distanceSq <= maximumDistanceSq && distanceSq < nearestDistanceSq) {
				nearest = player;
				nearestDistanceSq = distanceSq;
			}
		}
		return nearest;
	}

	/**
	 * Any Kurama with either management key is included, even one with broken tags, so that
	 * callers can discard it.
	 */
	private static List<KuramaBossEntity> loadedManagedBosses(ServerWorld world) {
		List<KuramaBossEntity> bosses = new ArrayList<>();
		world.getEntities().forEach(entity -> {
			if (entity instanceof KuramaBossEntity && hasManagedIntent((KuramaBossEntity) entity))
				bosses.add((KuramaBossEntity) entity);
		});
		// Sorting by UUID string fixes the order, so findTerminalBoss and findLivingBoss pick the
		// same actor on every tick.
		Collections.sort(bosses, new Comparator<KuramaBossEntity>() {
			@Override
			public int compare(KuramaBossEntity left, KuramaBossEntity right) {
				return left.func_110124_au().toString().compareTo(right.func_110124_au().toString());
			}
		});
		return bosses;
	}

	private static void discardInvalidManagedActors(List<KuramaBossEntity> bosses) {
		// Walking backward lets entries be removed by index without skipping the next element.
		for (int index = bosses.size() - 1; index >= 0; index--) {
			KuramaBossEntity boss = bosses.get(index);
			if (!isManaged(boss) || !boss.isManagedPersistenceStateCoherent()) {
				discardManagedBoss(boss);
				bosses.remove(index);
			}
		}
	}

	private static void recoverPrematurePhaseActors(List<KuramaBossEntity> bosses) {
		for (KuramaBossEntity boss : bosses) {
			if (boss != null && !boss.field_70128_L)
				boss.recoverPrematurePhaseBoundary();
		}
	}

	@Nullable
	private static KuramaBossEntity findTerminalBoss(List<KuramaBossEntity> bosses) {
		for (KuramaBossEntity boss : bosses) {
			if (isTerminal(boss))
				return boss;
		}
		return null;
	}

	@Nullable
	private static KuramaBossEntity findLivingBoss(List<KuramaBossEntity> bosses) {
		for (KuramaBossEntity boss : bosses) {
			if (!boss.field_70128_L && !isTerminal(boss) && boss.func_70089_S())
				return boss;
		}
		return null;
	}

	private static void discardProcessedTerminalActors(List<KuramaBossEntity> bosses,
			KuramaWorldBossSavedData data) {
		UUID processed = data.getLastTerminalEncounterId();
		UUID completedGeneration = data.getLastCompletedGenerationId();
		// With no processed encounter and no completed generation recorded, no actor can match, so
		// the scan is skipped.
		if (processed == null && completedGeneration == null)
			return;
		for (int index = bosses.size() - 1; index >= 0; index--) {
			KuramaBossEntity boss = bosses.get(index);
			if ((processed != null && processed.equals(boss.getRewardEncounterId()))
					|| (completedGeneration != null
							&& data.hasCompletedGeneration(managedGeneration(boss)))) {
				discardManagedBoss(boss);
				bosses.remove(index);
			}
		}
	}

	/**
	 * A null retained boss means every live actor in the list is discarded; removed entries are
	 * not touched twice.
	 */
	private static void discardDuplicates(List<KuramaBossEntity> bosses, @Nullable KuramaBossEntity retained) {
		for (KuramaBossEntity boss : bosses) {
			if (boss != retained && !boss.field_70128_L)
				discardManagedBoss(boss);
		}
	}

	private static void suspendAll(List<KuramaBossEntity> bosses) {
		for (KuramaBossEntity boss : bosses) {
			if (!boss.field_70128_L)
				boss.suspendWorldBossLifecycle();
		}
	}

	private static void discardManagedBoss(KuramaBossEntity boss) {
		if (boss == null || boss.field_70128_L)
			return;
		// Both keys are stripped first, so if the entity lingers, hasManagedIntent no longer
		// matches it and later scans ignore it.
		boss.getPersistentData().func_82580_o(MANAGED_BOSS_KEY);
		boss.getPersistentData().func_82580_o(GENERATION_ID_KEY);
		// Cleanup removes the boss without granting or consuming a reward.
		boss.discardWorldBossLifecycleWithoutReward();
	}

	/**
	 * A pending cancellation is completed only after the ledger holds a terminal for it; if the
	 * ledger cannot confirm, every actor is suspended and the next tick tries again.
	 */
	private static void enforceProgressionPolicyDisable(ServerWorld world, KuramaWorldBossSavedData data,
			List<KuramaBossEntity> managed) {
		if (data.isDisabled()) {
			discardPolicyActorsWithTerminal(world, managed);
			return;
		}
		long now = world.func_82737_E();
		data.requestProgressionPolicyDisable(now);
		UUID pending = data.getPolicyPendingCancellationId();
		if (pending != null) {
			if (!ensurePolicyTerminal(world, pending, now)) {
				suspendAll(managed);
				return;
			}
			data.completeProgressionPolicyCancellation(pending);
		} else {
			data.finishProgressionPolicyDisableWithoutEncounter(now);
		}
		for (KuramaBossEntity boss : managed) {
			UUID encounterId = managedGeneration(boss);
			// An actor is discarded only once its encounter has a ledger terminal; actors with
			// incomplete tags have no generation and are discarded at once.
			if (encounterId != null && !ensurePolicyTerminal(world, encounterId, now)) {
				boss.suspendWorldBossLifecycle();
				continue;
			}
			discardManagedBoss(boss);
		}
	}

	private static void discardPolicyActorsWithTerminal(ServerWorld world, List<KuramaBossEntity> managed) {
		long now = Math.max(0L, world.func_82737_E());
		for (KuramaBossEntity boss : managed) {
			UUID encounterId = managedGeneration(boss);
			if (encounterId != null && !ensurePolicyTerminal(world, encounterId, now)) {
				boss.suspendWorldBossLifecycle();
				continue;
			}
			discardManagedBoss(boss);
		}
	}

	/**
	 * Reads the encounter's terminal and writes a cancellation only when none exists, so repeated
	 * calls never cancel twice. Returns true only if a terminal exists afterwards; ledger
	 * exceptions give false.
	 */
	private static boolean ensurePolicyTerminal(ServerWorld world, UUID encounterId, long now) {
		if (world == null || encounterId == null)
			return false;
		try {
			EconomyLedger.PersistentBossTerminalSnapshot terminal = BossDropEconomyService
					.getPersistentBossRewardTerminal(world.func_73046_m(), encounterId, "kurama_world");
			if (terminal == null)
				terminal = BossDropEconomyService.cancelPersistentBossRewardTerminal(world.func_73046_m(),
						encounterId, "kurama_world", null, Math.max(0L, now));
			return terminal != null;
		} catch (RuntimeException unavailableLedger) {
			return false;
		}
	}

	/**
	 * A missing terminal counts as success with nothing recorded; false comes back only when the
	 * ledger read throws.
	 */
	private static boolean reconcileLatestTerminalCooldown(ServerWorld world, KuramaWorldBossSavedData data) {
		EconomyLedger.PersistentBossTerminalSnapshot outcome;
		try {
			outcome = BossDropEconomyService.getLatestPersistentBossRewardTerminal(world.func_73046_m(),
					"kurama_world");
		} catch (RuntimeException exception) {
			return false;
		}
		if (outcome != null)
			data.recordTerminalCooldown(outcome.getEncounterId(),
					nextRespawnTick(outcome.getResolvedGameTick()));
		return true;
	}

	/**
	 * Closes the active encounter if the ledger already holds its terminal; false only when the
	 * ledger read throws.
	 */
	private static boolean reconcileUnverifiedActiveTerminal(ServerWorld world, KuramaWorldBossSavedData data) {
		EconomyLedger.PersistentBossTerminalSnapshot outcome;
		try {
			outcome = BossDropEconomyService.getPersistentBossRewardTerminal(world.func_73046_m(),
					data.getActiveGenerationId(), "kurama_world");
		} catch (RuntimeException exception) {
			return false;
		}
		if (outcome != null)
			data.finishEncounter(nextRespawnTick(outcome.getResolvedGameTick()), outcome.getEncounterId());
		return true;
	}

	// A boss recovered from a premature phase boundary is not terminal; otherwise an administrative or frozen
	// reward outcome, or a dying or dead boss in phase 3 or later, is.
	private static boolean isTerminal(KuramaBossEntity boss) {
		// A null entry counts as terminal, so findLivingBoss never returns it.
		if (boss == null)
			return true;
		if (boss.recoverPrematurePhaseBoundary())
			return false;
		if (boss.hasAdministrativeTerminalOutcome() || boss.hasFrozenRewardOutcome())
			return true;
		return boss.getPhase() >= 3 && (!boss.func_70089_S() || boss.getAction() == KuramaBossAction.DYING
				|| boss.getAction() == KuramaBossAction.CORPSE);
	}

	private static boolean hasManagedIntent(KuramaBossEntity boss) {
		// True if either key is present, even with the wrong type, whereas isManaged needs both
		// the boolean set to true and a UUID.
		return boss != null && (boss.getPersistentData().func_74764_b(MANAGED_BOSS_KEY)
				|| boss.getPersistentData().func_74764_b(GENERATION_ID_KEY));
	}

	private static boolean isManaged(KuramaBossEntity boss) {
		return boss != null && boss.getPersistentData().func_74767_n(MANAGED_BOSS_KEY)
				&& boss.getPersistentData().func_186855_b(GENERATION_ID_KEY);
	}

	@Nullable
	private static UUID managedGeneration(@Nullable KuramaBossEntity boss) {
		return isManaged(boss) ? boss.getPersistentData().func_186857_a(GENERATION_ID_KEY) : null;
	}

	private static void markManaged(KuramaBossEntity boss, UUID generationId) {
		// Both values are required because every identity check compares the stored generation
		// UUID.
		if (boss == null || generationId == null)
			throw new IllegalArgumentException("Managed Kurama identity cannot be null.");
		boss.getPersistentData().func_74757_a(MANAGED_BOSS_KEY, true);
		boss.getPersistentData().func_186854_a(GENERATION_ID_KEY, generationId);
	}

	private static boolean checkpointActiveActor(KuramaWorldBossSavedData data, KuramaBossEntity boss) {
		UUID generationId = managedGeneration(boss);
		// The generation must equal the saved generation and the reward encounter id, and the
		// entity UUID must equal the saved entity; suspended bosses are never checkpointed.
		if (data == null || boss == null || generationId == null || !data.hasActiveEncounter()
				|| !generationId.equals(data.getActiveGenerationId())
				|| !boss.func_110124_au().equals(data.getActiveEntityId())
				|| !generationId.equals(boss.getRewardEncounterId())
				|| boss.isWorldBossLifecycleSuspended())
			return false;
		// A dead boss is only checkpointed while it holds a frozen reward outcome, so its
		// settlement state is kept.
		if (!boss.func_70089_S() && !boss.hasFrozenRewardOutcome())
			return false;
		try {
			CompoundNBT snapshot = boss.createWorldBossRecoverySnapshot();
			data.updateActorSnapshot(generationId, boss.func_110124_au(), snapshot);
			return true;
		} catch (RuntimeException invalidSnapshot) {
			return false;
		}
	}

	/**
	 * Same identity checks as checkpointActiveActor plus persistence coherence, without the
	 * liveness and suspension checks.
	 */
	private static boolean matchesActiveAuthority(KuramaWorldBossSavedData data, KuramaBossEntity boss) {
		UUID generationId = managedGeneration(boss);
		return data != null && boss != null && generationId != null && data.hasActiveEncounter()
				&& generationId.equals(data.getActiveGenerationId())
				&& boss.func_110124_au().equals(data.getActiveEntityId())
				&& generationId.equals(boss.getRewardEncounterId()) && boss.isManagedPersistenceStateCoherent();
	}

	private static long safeAdd(long value, long increment) {
		// A non-positive increment only clamps the value at 0. Otherwise a sum that would pass
		// Long.MAX_VALUE returns Long.MAX_VALUE instead of wrapping negative.
		if (increment <= 0L)
			return Math.max(0L, value);
		return value > Long.MAX_VALUE - increment ? Long.MAX_VALUE : Math.max(0L, value + increment);
	}

}
