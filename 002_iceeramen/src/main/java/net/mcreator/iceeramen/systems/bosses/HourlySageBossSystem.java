/*
 * Runs a recurring Sage world-boss encounter in one dimension. Each window it picks a boss
 * definition, announces it at a fixed anchor, and spawns it once an eligible player comes near.
 * While the boss is alive it is kept inside its arena and each player's damage is recorded as
 * contribution. When it dies, rewards are settled into a durable outbox and handed to players as
 * they are online. Forge events drive all of this, and `HourlySageBossSavedData` holds the
 * encounter state (PENDING, ACTIVE, SETTLING) that the handlers read and advance. Static maps hold
 * server-local state: spawn authorization, leash retries, per-player contribution bars and
 * connection sessions.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.jutsu.NpcSageSummonOwner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.BossInfo;
import net.minecraft.world.Difficulty;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.FolderName;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class HourlySageBossSystem {
	/**
	 * Length of each selection window in world ticks. At the standard 20 ticks per second this is
	 * 30 minutes of world time.
	 */
	public static final long WINDOW_TICKS = 36000L;
	// Fixed Mt. Myoboku anchor.
	public static final BlockPos FIXED_ANCHOR = new BlockPos(4972, 130, 3759);
	/**
	 * A pending boss materializes only if an eligible player is within this many blocks of the
	 * anchor's block center. The comparison uses squared distance, 32² = 1024.
	 */
	public static final double FIXED_ACTIVATION_RADIUS = 32.0D;
	/**
	 * Used both as the horizontal radius around the encounter anchor (leash and eligibility) and
	 * as the 3D player-to-boss distance for contribution; squared, 64² = 4096.
	 */
	public static final double CONTRIBUTION_ARENA_RADIUS = 64.0D;
	/**
	 * How long a boss whose last position is loaded must stay missing before it is recreated. At
	 * the 20-tick scheduler cadence this is about ten passes.
	 */
	public static final int MISSING_ENTITY_RECOVERY_TICKS = 200;
	public static final String ENCOUNTER_TYPE = "hourly_sage_world_boss";
	/**
	 * Persistent-data keys stamped by markManaged, checked together by hasCoherentManagedTags and
	 * stripped by discardLocal.
	 */
	public static final String MANAGED_KEY = "iceeramen_hourly_sage_boss";
	public static final String ENCOUNTER_ID_KEY = "iceeramen_hourly_sage_encounter";
	public static final String TEMPLATE_ID_KEY = "iceeramen_hourly_sage_template";

	/**
	 * The scheduler only runs when world game time is a multiple of this value.
	 */
	private static final int TICK_INTERVAL = 20;
	/**
	 * Minimum gap between materialization attempts; tryMaterialize books it before it tries
	 * anything.
	 */
	private static final int MATERIALIZATION_RETRY_TICKS = 100;
	/**
	 * Gap between attempts to pull a leashed boss back when no column near the anchor accepted it.
	 */
	private static final int LEASH_RETRY_TICKS = 100;
	private static final int BOSS_LEVEL = 80;
	private static final double BOSS_HEALTH_BASE = 450.0D;
	private static final double BOSS_ATTACK_DAMAGE = 14.0D;
	private static final double BOSS_FOLLOW_RANGE = 56.0D;
	/**
	 * Caps the ring search in placeInLoadedHorizontalFallback, whatever radius the caller asks
	 * for.
	 */
	static final int FIXED_HORIZONTAL_FALLBACK_RADIUS = 4;
	/**
	 * Heights tried per column, relative to the center's Y. The base height comes first, then
	 * alternating ±1 up to ±4, so there are nine tries per column.
	 */
	private static final int[] FIXED_Y_OFFSETS = new int[] {0, -1, 1, -2, 2, -3, 3, -4, 4};
	/**
	 * Sender id passed with every announcement message.
	 */
	private static final UUID SYSTEM_MESSAGE_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
	/**
	 * Holds an entity id only for the duration of its world add call, so onEntityJoinWorld lets
	 * that add through unfrozen. Any other join of a Sage-template NPC is frozen.
	 */
	private static final Set<UUID> AUTHORIZED_ENTITY_ADDS = new HashSet<>();
	private static final String REWARD_MARKERS_KEY = "iceeramen_hourly_sage_reward_markers";
	/**
	 * Numeric NBT type ids used with the typed key checks: compound for the marker map, string for
	 * template ids and marker values.
	 */
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_STRING = 8;
	/**
	 * Player id mapped to a random id for the current connection. It is replaced on every login
	 * and removed on logout, and reward markers are compared against it.
	 */
	private static final Map<UUID, UUID> CONNECTION_SESSIONS = new HashMap<>();
	/**
	 * Encounter id, then player id, then that player's personal contribution bar.
	 * updateContributionBars keeps each bar's viewers limited to its own player.
	 */
	private static final Map<UUID, Map<UUID, ServerBossInfo>> CONTRIBUTION_BARS = new HashMap<>();
	/**
	 * Boss ids whose lifecycle cleanup already ran during the current leash suspension, so the
	 * cleanup is not repeated every pass.
	 */
	private static final Set<UUID> LEASH_SUSPENDED_ACTORS = new HashSet<>();
	/**
	 * Game time before which another leash return attempt is skipped for that boss id.
	 */
	private static final Map<UUID, Long> LEASH_RETRY_AFTER = new HashMap<>();
	/**
	 * The open outbox and the server it was opened for. A different server instance forces a close
	 * and reopen in ensureRewardOutbox.
	 */
	private static HourlySageBossRewardOutbox rewardOutbox;
	private static MinecraftServer rewardOutboxServer;

	private HourlySageBossSystem() {
	}

	/**
	 * Works only at END phase, on a server world whose dimension key equals
	 * `World.field_234918_g_`, and on game ticks divisible by 20. The diagnostics scope is closed
	 * by try-with-resources even if the scheduler throws.
	 */
	@SubscribeEvent
	public static void onWorldTick(TickEvent.WorldTickEvent event) {
		if (event == null || event.phase != TickEvent.Phase.END || event.world.field_72995_K
				|| !(event.world instanceof ServerWorld))
			return;
		ServerWorld world = (ServerWorld) event.world;
		if (!World.field_234918_g_.equals(world.func_234923_W_()) || world.func_82737_E() % TICK_INTERVAL != 0L)
			return;
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("boss.hourly_sage.world_tick",
				world.func_217369_A().size(), world)) {
			tick(world, HourlySageBossSavedData.get(world));
			// Reward delivery runs after the scheduler step, using the outbox handle that tick may
			// have just opened.
			reconcileOnlineRewards(world.func_73046_m());
		}
	}

	/**
	 * Highest priority, so the decision is made before other listeners see the join. Any NPC with
	 * a Sage-owned template is either cancelled and discarded, let through (authorized add), or
	 * frozen.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEntityJoinWorld(EntityJoinWorldEvent event) {
		if (event == null || event.isCanceled() || event.getWorld().func_201670_d()
				|| !(event.getEntity() instanceof ShinobiNpcEntity.CustomEntity))
			return;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntity();
		if (!HourlySageBossDefinitionRegistry.ownsTemplate(npc.getTemplateId()))
			return;
		// A joining entity starts with no leash suspension or retry delay left over from an
		// earlier instance with the same id.
		clearLeashState(npc.func_110124_au());
		// Outside the scheduler's dimension, or with tags missing or mismatched, the NPC can never
		// be authoritative, so it is stripped and the join cancelled.
		if (!(event.getWorld() instanceof ServerWorld)
				|| !World.field_234918_g_.equals(((ServerWorld) event.getWorld()).func_234923_W_())
				|| !hasCoherentManagedTags(npc)) {
			discardLocal(npc);
			event.setCanceled(true);
			return;
		}
		// Adds made by admitBoss or restoreMissingActor skip the freeze below.
		if (AUTHORIZED_ENTITY_ADDS.contains(npc.func_110124_au()))
			return;
		// For example, a boss reloaded from a chunk joins frozen. The next tickActive pass passes
		// its peaceful flag to these same two setters, so outside peaceful difficulty the
		// authoritative actor is unfrozen there.
		npc.func_94061_f(true);
		npc.func_184224_h(true);
	}

	/**
	 * Cancels all hurt events on Sage-template NPCs unless the world is a server world, the
	 * difficulty is not peaceful, the NPC is the saved-data actor and it stands inside the
	 * horizontal arena.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingHurt(LivingHurtEvent event) {
		if (event == null || event.isCanceled() || !(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
				|| event.getEntityLiving().field_70170_p.field_72995_K)
			return;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
		if (!isSchedulerTemplate(npc))
			return;
		if (!(npc.field_70170_p instanceof ServerWorld)) {
			event.setCanceled(true);
			return;
		}
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		HourlySageBossSavedData data = HourlySageBossSavedData.get(world);
		if (world.func_175659_aa() == Difficulty.PEACEFUL || !isAuthoritativeActor(data, npc)
				|| !isInsideContributionArena(npc, data.getEncounterAnchor())) {
			event.setCanceled(true);
			// Only an authoritative boss that has wandered out is also frozen. Non-authoritative
			// copies are left for tickActive to discard.
			if (isAuthoritativeActor(data, npc) && !isInsideContributionArena(npc, data.getEncounterAnchor())) {
				npc.func_94061_f(true);
				npc.func_184224_h(true);
			}
		}
	}

	/** Records the final damage dealt to the active Sage boss as player contribution. */
	public static void recordFinalDamage(LivingDamageEvent event) {
		// Zero, negative, NaN or infinite amounts are ignored before any contribution accounting.
		if (event == null || event.isCanceled() || event.getAmount() <= 0.0F || !Float.isFinite(event.getAmount())
				|| !(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
				|| !(event.getEntityLiving().field_70170_p instanceof ServerWorld))
			return;
		ShinobiNpcEntity.CustomEntity boss = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
		if (!isSchedulerTemplate(boss))
			return;
		ServerWorld world = (ServerWorld) boss.field_70170_p;
		HourlySageBossSavedData data = HourlySageBossSavedData.get(world);
		// A non-authoritative Sage NPC takes no final damage at all.
		if (!isAuthoritativeActor(data, boss)) {
			event.setCanceled(true);
			return;
		}
		if (!isInsideContributionArena(boss, data.getEncounterAnchor())) {
			event.setCanceled(true);
			boss.func_94061_f(true);
			boss.func_184224_h(true);
			return;
		}
		clearLeashState(boss.func_110124_au());
		CompoundNBT combat = SageBossCombatRuntime.state(boss);
		// The combat state's "Health" can exceed the entity's maximum, so damage is scaled down to
		// the entity. For example, max 1024 and combat Health 2048 give scale 0.5, and a 100 hit
		// lands as 50.
		double effectiveMaximum = Math.max(boss.func_110138_aP(), combat.func_74769_h("Health"));
		double scale = boss.func_110138_aP() / effectiveMaximum;
		event.setAmount((float) (event.getAmount() * scale));
		// Credit counts only damage the entity could absorb, converted back to combat-health
		// terms. With 30 health left, the 50 landed becomes min(50, 30) / 0.5 = 60.
		double applied = Math.min(event.getAmount(), Math.max(0.0D, boss.func_110143_aJ())) / scale;
		// The policy receives the total credit budget (effective maximum in units), the credit
		// already given and this hit's units, and returns how many units to credit now.
		long units = SageBossCombatPolicy.credit(
				damageUnits(effectiveMaximum),
				combat.func_74763_f("BossCredit"),
				damageUnits(applied));
		// The running total is updated before the zero check, so a hit with no credit leaves the
		// counter unchanged.
		combat.func_74772_a("BossCredit", combat.func_74763_f("BossCredit") + units);
		if (units <= 0L)
			return;

		ServerPlayerEntity player = EnhancedClanBossSystem.resolveContributionPlayer(event.getSource(), boss, world);
		// Damage from an unresolved or ineligible source is still recorded, with a null player id,
		// rather than dropped.
		if (!isContributionEligible(player, world, boss, data.getEncounterAnchor()))
			player = null;
		try {
			data.recordContribution(player == null ? null : player.func_110124_au(), units);
		} catch (RuntimeException invalidState) {
			// The contribution could not be recorded: cancel the damage and freeze the boss.
			event.setCanceled(true);
			boss.func_94061_f(true);
			boss.func_184224_h(true);
		}
	}

	/**
	 * Runs at highest priority so a failed settlement can still cancel the death before other
	 * listeners act on it.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event == null || !(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
				|| !(event.getEntityLiving().field_70170_p instanceof ServerWorld))
			return;
		ShinobiNpcEntity.CustomEntity boss = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
		if (!isSchedulerTemplate(boss))
			return;
		ServerWorld world = (ServerWorld) boss.field_70170_p;
		HourlySageBossSavedData data = HourlySageBossSavedData.get(world);
		if (!isAuthoritativeActor(data, boss))
			return;
		clearLeashState(boss.func_110124_au());
		// Captured before settlement so the bars closed afterwards belong to the encounter that
		// just ended, whatever the saved data holds by then.
		UUID completedEncounter = data.getEncounterId();
		try {
			EnhancedClanBossSystem.cleanupBossLifecycle(boss);
			// Qualification is judged at the moment of death: a contributor must meet the damage
			// threshold and be online, eligible and inside the arena now.
			List<UUID> qualifying = qualifyingContributors(data, world, boss);
			List<UUID> recipients = winningRewardRecipients(
					data.getEncounterId(),
					data.getSelectedTemplateId(),
					qualifying);
			List<UUID> contracts = new ArrayList<>();
			// Contracts are drawn from all qualifying contributors, not only reward recipients, so
			// a contributor may get either, both or neither.
			for (UUID contributor : qualifying) {
				if (HourlySageBossRewardPolicy.receivesContract(
						data.getEncounterId(), data.getSelectedTemplateId(), contributor))
					contracts.add(contributor);
			}
			data.beginSettlement(recipients, contracts);
			// Throwing here routes to the catch. If settlement had already begun, later tick
			// passes keep retrying commitPendingSettlement.
			if (!commitPendingSettlement(world, data))
				throw new IllegalStateException("Hourly Sage reward outbox is unavailable.");
			closeContributionBars(completedEncounter);
		} catch (RuntimeException invalidSettlement) {
			// Settlement failed: keep the boss alive and frozen instead of letting it die.
			event.setCanceled(true);
			// Health is kept at no less than 1 so the cancelled death leaves a living, frozen
			// boss.
			boss.func_70606_j(Math.max(1.0F, boss.func_110143_aJ()));
			boss.func_94061_f(true);
			boss.func_184224_h(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event == null || !(event.getPlayer() instanceof ServerPlayerEntity))
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		// A fresh session per login makes reward markers from earlier sessions stale.
		CONNECTION_SESSIONS.put(player.func_110124_au(), UUID.randomUUID());
		// Delivery is attempted at once on login instead of waiting for the next 20-tick pass.
		reconcilePlayerRewards(player);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (event == null || !(event.getOriginal() instanceof ServerPlayerEntity)
				|| !(event.getPlayer() instanceof ServerPlayerEntity))
			return;
		CompoundNBT source = event.getOriginal().getPersistentData();
		if (source.func_150297_b(REWARD_MARKERS_KEY, TAG_COMPOUND))
			event.getPlayer().getPersistentData().func_218657_a(REWARD_MARKERS_KEY,
					source.func_74775_l(REWARD_MARKERS_KEY).func_74737_b());
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event == null || event.getPlayer() == null)
			return;
		UUID playerId = event.getPlayer().func_110124_au();
		// Dropping the session means the next login creates a new one, so markers written now
		// count as from an earlier session.
		CONNECTION_SESSIONS.remove(playerId);
		closePlayerContributionBars(playerId);
	}

	/**
	 * Clears all static state and closes the outbox, so a later server in the same process starts
	 * fresh.
	 */
	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		AUTHORIZED_ENTITY_ADDS.clear();
		CONNECTION_SESSIONS.clear();
		LEASH_SUSPENDED_ACTORS.clear();
		LEASH_RETRY_AFTER.clear();
		closeAllContributionBars();
		if (rewardOutbox != null)
			rewardOutbox.close();
		rewardOutbox = null;
		rewardOutboxServer = null;
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (event == null || !(event.getWorld() instanceof ServerWorld)
				|| !World.field_234918_g_.equals(((ServerWorld) event.getWorld()).func_234923_W_()))
			return;
		ServerWorld world = (ServerWorld) event.getWorld();
		// Only server-local state is released; the saved encounter data is kept.
		for (ShinobiNpcEntity.CustomEntity actor : loadedHourlyActors(world)) {
			EnhancedClanBossSystem.cleanupBossLifecycleLocal(actor);
		}
		closeAllContributionBars();
		LEASH_SUSPENDED_ACTORS.clear();
		LEASH_RETRY_AFTER.clear();
	}

	public static boolean isSchedulerTemplate(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && HourlySageBossDefinitionRegistry.ownsTemplate(npc.getTemplateId());
	}

	/** Sage scheduler NPCs are excluded from the generic NPC-reward path. */
	public static boolean suppressesGenericNpcRewards(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return isSchedulerTemplate(npc);
	}

	/**
	 * Identifies a Sage scheduler actor whose managed tags are coherent.
	 */
	public static boolean isManagedActor(@Nullable Entity entity) {
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) return false;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		return isSchedulerTemplate(npc) && hasCoherentManagedTags(npc);
	}

	/**
	 * Allows village mission isolation to be bypassed only for a managed actor paired with a player.
	 */
	public static boolean bypassesVillageMissionIsolation(@Nullable Entity first, @Nullable Entity second) {
		return (isManagedActor(first) && second instanceof ServerPlayerEntity)
				|| (isManagedActor(second) && first instanceof ServerPlayerEntity);
	}

	/**
	 * One scheduler pass, which advances the saved state machine. It handles disable and first-run
	 * setup, settlement completion and retry, window rollover, then per-state actor handling.
	 */
	private static void tick(ServerWorld world, HourlySageBossSavedData data) {
		if (data.isDisabled()) {
			closeAllContributionBars();
			discardAllLoadedActors(world, null);
			return;
		}
		long now = world.func_82737_E();
		// The first pass only seeds the schedule from the current time; no boss is chosen until
		// the next selection tick arrives.
		if (!data.isInitialized()) {
			closeAllContributionBars();
			data.initialize(now, WINDOW_TICKS);
			discardAllLoadedActors(world, null);
			return;
		}
		// Reapplied every pass, so saved data stays aligned with the fixed window length and
		// anchor.
		data.applyFixedSpawnSchedule(WINDOW_TICKS, FIXED_ANCHOR);
		// Opened or reused before the settlement checks, which need it; it may be null when
		// storage is unavailable.
		HourlySageBossRewardOutbox outbox = ensureRewardOutbox(world.func_73046_m());
		UUID currentEncounter = data.getEncounterId();
		if ((data.getEncounterState() == HourlySageBossSavedData.EncounterState.ACTIVE
				|| data.getEncounterState() == HourlySageBossSavedData.EncounterState.SETTLING)
				&& outbox != null
				&& outbox.hasEncounter(currentEncounter)) {
			// The outbox already holds this encounter, so its settlement can be finished.
			data.finishSettlementAfterDurableOutbox();
		}
		// Retries a settlement that failed to reach the outbox, for example after an IOException
		// closed the handle.
		if (data.getEncounterState() == HourlySageBossSavedData.EncounterState.SETTLING) {
			commitPendingSettlement(world, data);
		}
		// At a window boundary an unmet pending selection expires. A new boss is picked only if no
		// encounter is running or settling; otherwise the window advances with no new boss.
		if (now >= data.getNextSelectionTick()) {
			if (data.getEncounterState() == HourlySageBossSavedData.EncounterState.PENDING) {
				data.expirePendingSelection();
			}
			if (data.getEncounterState() != HourlySageBossSavedData.EncounterState.ACTIVE
					&& data.getEncounterState() != HourlySageBossSavedData.EncounterState.SETTLING) {
				selectWindow(world, data, now);
			} else {
				data.advanceBlockedWindow(now, WINDOW_TICKS);
			}
		}
		// Remove only bars for a different encounter.
		HourlySageBossSavedData.EncounterState state = data.getEncounterState();
		// Bars survive only for an active encounter; in any other state every bar is closed.
		retainOnlyContributionBars(state == HourlySageBossSavedData.EncounterState.ACTIVE
				? data.getEncounterId()
				: null);
		// No actor should exist before materialization, so stray ones are removed. Attempts happen
		// only inside the window, after the retry time and outside peaceful difficulty.
		if (state == HourlySageBossSavedData.EncounterState.PENDING) {
			discardAllLoadedActors(world, null);
			if (now < data.getWindowEndTick() && now >= data.getNextMaterializationAttemptTick()
					&& world.func_175659_aa() != Difficulty.PEACEFUL) {
				tryMaterialize(world, data, now);
			}
		} else if (state == HourlySageBossSavedData.EncounterState.ACTIVE) {
			tickActive(world, data, now);
		} else if (state == HourlySageBossSavedData.EncounterState.SETTLING) {
			discardAllLoadedActors(world, null);
		} else {
			discardAllLoadedActors(world, null);
		}
	}

	/**
	 * The seed is drawn from the world's random source and stored with the selection. The
	 * definitions list must not be empty, or nextInt throws.
	 */
	private static void selectWindow(ServerWorld world, HourlySageBossSavedData data, long now) {
		long seed = world.field_73012_v.nextLong();
		Random random = new Random(seed);
		List<HourlySageBossDefinition> definitions = HourlySageBossDefinitionRegistry.definitions();
		HourlySageBossDefinition selected = definitions.get(random.nextInt(definitions.size()));
		data.beginSelectionWindow(now, WINDOW_TICKS, selected.getTemplateId(),
				HourlySageBossSavedData.LocationMode.FIXED_ANCHOR, FIXED_ANCHOR, seed, UUID.randomUUID());
		announce(world, selected.getDisplayName() + " has been sensed at Mt. Myoboku "
				+ coordinates(FIXED_ANCHOR) + ".");
	}

	private static void tryMaterialize(ServerWorld world, HourlySageBossSavedData data, long now) {
		// Every attempt consumes the retry delay before entity construction or placement.
		data.delayMaterialization(HourlySageBossSavedData.safeAdd(now, MATERIALIZATION_RETRY_TICKS));
		// Needs the anchor block loaded and an eligible player within 32 blocks. Otherwise the
		// pass ends, with the retry delay already booked.
		if (!world.func_175667_e(FIXED_ANCHOR)
				|| findEligiblePlayerNear(world, FIXED_ANCHOR, FIXED_ACTIVATION_RADIUS) == null) return;
		materializeAtFixedAnchor(world, data);
	}

	private static void materializeAtFixedAnchor(ServerWorld world, HourlySageBossSavedData data) {
		ShinobiNpcEntity.CustomEntity boss = createConfiguredBoss(world, data);
		if (boss == null) return;
		boolean placed = ShinobiNpcSpawnSafety.placeForSpawn(world, boss, FIXED_ANCHOR, true, true);
		// The anchor itself is the announced spot, so admitBoss announces again only if placement
		// moved the boss.
		if (!placed || !admitBoss(world, data, boss, 0f, false)) discardLocal(boss);
	}

	/**
	 * Tries square rings around center out to min(4, maximumRadius), never below 0. Radius 1 gives
	 * the center plus 8 ring columns, 9 columns × 9 heights = 81 tries. Radius 4 allows 81
	 * columns. Columns outside the world border or unloaded are skipped, and every try uses the
	 * center's Y plus an offset, not the column's own height.
	 */
	private static boolean placeInLoadedHorizontalFallback(ServerWorld world,
			ShinobiNpcEntity.CustomEntity boss, BlockPos center, int maximumRadius) {
		int cap = Math.max(0, Math.min(FIXED_HORIZONTAL_FALLBACK_RADIUS, maximumRadius));
		// Search square rings of growing radius; each loaded column tries the base height
		// before shallow vertical offsets.
		for (int radius = 0; radius <= cap; radius++) {
			for (int dx = -radius; dx <= radius; dx++) {
				for (int dz = -radius; dz <= radius; dz++) {
					// Keeps only the ring's perimeter. For radius 2 the 5×5 square has 25 cells,
					// 16 of them on the edge.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != radius)
						continue;
					BlockPos column = center.func_177982_a(dx, 0, dz);
					if (!world.func_175723_af().func_177746_a(column)
							|| !world.func_175667_e(column))
						continue;
					for (int yOffset : FIXED_Y_OFFSETS) {
						if (ShinobiNpcSpawnSafety.placeForSpawn(world, boss,
								column.func_177958_n() + 0.5D, center.func_177956_o() + yOffset,
								column.func_177952_p() + 0.5D,
								true, true))
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns null if no template or encounter is selected, the template is not Sage-owned, or
	 * construction or configuration throws. The caller must place and add the result.
	 */
	@Nullable
	private static ShinobiNpcEntity.CustomEntity createConfiguredBoss(
			ServerWorld world, HourlySageBossSavedData data) {
		String templateId = data.getSelectedTemplateId();
		UUID encounterId = data.getEncounterId();
		if (templateId == null || encounterId == null
				|| !HourlySageBossDefinitionRegistry.ownsTemplate(templateId))
			return null;
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(templateId);
		ShinobiNpcEntity.CustomEntity boss;
		try {
			boss = ShinobiNpcEntity.createForTemplate(world, templateId);
			boss.configure(template, BOSS_LEVEL, null, ENCOUNTER_TYPE);
		} catch (RuntimeException unavailableTemplate) {
			// An unavailable template yields no boss.
			return null;
		}
		// The smaller of the two constants, 1024, becomes this attribute's base value.
		boss.func_110148_a(Attributes.field_233818_a_)
				.func_111128_a(Math.min(1024.0D, 2070.0D));
		boss.func_110148_a(Attributes.field_233823_f_).func_111128_a(BOSS_ATTACK_DAMAGE);
		boss.func_110148_a(Attributes.field_233819_b_).func_111128_a(BOSS_FOLLOW_RANGE);
		// Health is refilled after the attribute changes, so the boss starts at the new maximum.
		boss.func_70606_j(boss.func_110138_aP());
		boss.func_110163_bv();
		boss.setEncounterTeamId("hourly_sage:" + encounterId);
		// Tags are stamped before any add, so onEntityJoinWorld finds them coherent.
		markManaged(boss, encounterId, templateId);
		return boss;
	}

	/**
	 * Brings a placed boss into the world as the saved-data actor. Returns false when the add or
	 * activation fails, and the caller must then discard the boss.
	 */
	private static boolean admitBoss(ServerWorld world, HourlySageBossSavedData data,
			ShinobiNpcEntity.CustomEntity boss, float yaw, boolean alwaysAnnounce) {
		SageBossCombatRuntime.initialize(boss, data.getCombatSnapshot(), false);
		boss.func_70606_j(boss.func_110138_aP());
		// The combat snapshot is checkpointed before the add, so saved data holds it even if
		// activation fails afterwards.
		data.checkpointCombat(SageBossCombatRuntime.snapshot(boss));
		boss.field_70177_z = yaw;
		boss.field_70761_aq = yaw;
		boss.field_70759_as = yaw;
		UUID entityId = boss.func_110124_au();
		// The entity is authorized for the join-world check only while it is being added.
		AUTHORIZED_ENTITY_ADDS.add(entityId);
		boolean added;
		try {
			added = world.func_217376_c(boss);
		} finally {
			AUTHORIZED_ENTITY_ADDS.remove(entityId);
		}
		if (!added) return false;
		BlockPos actual = new BlockPos(boss.func_226277_ct_(), boss.func_226278_cu_(), boss.func_226281_cx_());
		BlockPos announced = data.getEncounterAnchor();
		try {
			// Binds the entity id and real position as the active actor; if saved data refuses,
			// the already-added entity is removed.
			data.activate(entityId, actual);
		} catch (RuntimeException invalidAuthority) {
			// Never leave an inserted scheduler boss that saved data cannot authorize.
			discardLocal(boss);
			return false;
		}
		HourlySageBossDefinition definition =
				HourlySageBossDefinitionRegistry.require(boss.getTemplateId());
		if (alwaysAnnounce || !actual.equals(announced)) {
			announce(world, definition.getDisplayName() + " has appeared at "
					+ coordinates(actual) + ".");
		}
		return true;
	}

	/**
	 * Keeps exactly one authoritative loaded actor and discards the rest. It maintains that
	 * actor's combat runtime, freeze state and leash, checkpoints it, and refreshes bars. With no
	 * actor, it tracks how long the boss has been missing.
	 */
	private static void tickActive(ServerWorld world, HourlySageBossSavedData data, long now) {
		ShinobiNpcEntity.CustomEntity active = null;
		for (ShinobiNpcEntity.CustomEntity candidate : loadedHourlyActors(world)) {
			if (isAuthoritativeActor(data, candidate) && active == null) active = candidate;
			else discardLocal(candidate); // duplicate or non-authoritative actor
		}
		if (active != null) {
			boolean peaceful = world.func_175659_aa() == Difficulty.PEACEFUL;
			// A reloaded boss may lack its runtime. Reinitializing keeps the health fraction: 300
			// of 1024 (0.293) stays 0.293 of the new maximum.
			if (!peaceful && !SageBossCombatRuntime.initialized(active)) {
				float fraction = active.func_110143_aJ() / active.func_110138_aP();
				SageBossCombatRuntime.initialize(active, data.getCombatSnapshot(), true);
				active.func_70606_j(active.func_110138_aP() * fraction);
			}
			if (peaceful && !active.func_175446_cd()) SageBossCombatRuntime.suspend(active);
			// Peaceful freezes the boss; any other difficulty clears the freeze set on join or by
			// the leash.
			active.func_94061_f(peaceful);
			active.func_184224_h(peaceful);
			boolean safeToCheckpoint = true;
			if (!isInsideContributionArena(active, data.getEncounterAnchor())) {
				safeToCheckpoint = returnToEncounterAnchor(world, data, active);
			} else clearLeashState(active.func_110124_au());
			// Checkpoints are skipped while the leash holds the boss out of place or in peaceful,
			// so saved data keeps the last good state.
			if (safeToCheckpoint && !peaceful) {
				double maxHealth = Math.max(1.0D, active.func_110138_aP());
				data.checkpointCombat(SageBossCombatRuntime.snapshot(active));
				// The fraction is clamped to [1e-6, 1], so a recorded 0 becomes 1e-6 and a
				// restored boss still gets a positive health value.
				data.checkpointActive(Math.max(1e-06D,
						Math.min(1.0D, active.func_110143_aJ() / maxHealth)),
						new BlockPos(active.func_226277_ct_(), active.func_226278_cu_(), active.func_226281_cx_()));
			}
			updateContributionBars(world, data, active);
			return;
		}
		// No loaded actor: its bars and leash state are released here.
		closeContributionBars(data.getEncounterId());
		clearLeashState(data.getEntityId());
		BlockPos lastPosition = data.getActorPosition();
		// An unloaded chunk is not proof that the boss is gone.
		if (!world.func_175667_e(lastPosition)) return;
		// The missing timer only starts or continues while the last position is loaded. After 200
		// ticks missing, outside peaceful, a replacement is created.
		data.markMissing(now);
		if (data.isMissingFor(now, MISSING_ENTITY_RECOVERY_TICKS)
				&& world.func_175659_aa() != Difficulty.PEACEFUL) {
			restoreMissingActor(world, data);
		}
	}

	/**
	 * Recreates the boss near its last saved position, or near the anchor if that fails, with each
	 * search limited to radius 1. Saved combat state and health fraction are restored, and the new
	 * entity id is bound.
	 */
	private static void restoreMissingActor(ServerWorld world, HourlySageBossSavedData data) {
		ShinobiNpcEntity.CustomEntity boss = createConfiguredBoss(world, data);
		if (boss == null) return;
		BlockPos planned = data.getActorPosition();
		boolean placed = placeInLoadedHorizontalFallback(
				world, boss, planned, 1);
		if (!placed) placed = placeInLoadedHorizontalFallback(
				world, boss, data.getEncounterAnchor(), 1);
		if (!placed) {
			discardLocal(boss);
			return;
		}
		SageBossCombatRuntime.initialize(boss, data.getCombatSnapshot(), true);
		// For example, max 1024 and saved fraction 0.25 give 256 health; the result is never below
		// 1.
		boss.func_70606_j((float) Math.max(1.0D, boss.func_110138_aP() * data.getActiveHealthFraction()));
		UUID entityId = boss.func_110124_au();
		AUTHORIZED_ENTITY_ADDS.add(entityId);
		boolean added;
		try {
			added = world.func_217376_c(boss);
		} finally {
			AUTHORIZED_ENTITY_ADDS.remove(entityId);
		}
		if (!added) {
			discardLocal(boss);
			return;
		}
		try {
			// A rebinding that saved data refuses leaves no orphan entity behind.
			data.bindRecoveredEntity(entityId,
					new BlockPos(boss.func_226277_ct_(), boss.func_226278_cu_(), boss.func_226281_cx_()));
		} catch (RuntimeException invalidRecovery) {
			discardLocal(boss);
		}
	}

	/**
	 * Credits damage dealt to summons owned by the authoritative boss. It is counted under its own
	 * SummonCredit budget, sized from the summon's maximum and capped at the summon's remaining
	 * health.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void recordSummonDamage(LivingDamageEvent event) {
		if (event.isCanceled() || event.getAmount() <= 0.0F || event.getEntityLiving().field_70170_p.field_72995_K)
			return;
		LivingEntity owner = NpcSageSummonOwner.owner(event.getEntityLiving());
		if (!(owner instanceof ShinobiNpcEntity.CustomEntity) || !SageBossCombatRuntime.owns(owner)) return;
		ShinobiNpcEntity.CustomEntity boss = (ShinobiNpcEntity.CustomEntity) owner;
		ServerWorld world = (ServerWorld) boss.field_70170_p;
		HourlySageBossSavedData data = HourlySageBossSavedData.get(world);
		// Summons of a non-authoritative boss, or of a boss outside the arena, take no damage.
		if (!isAuthoritativeActor(data, boss) || !isInsideContributionArena(boss, data.getEncounterAnchor())) {
			event.setCanceled(true);
			return;
		}
		CompoundNBT combat = SageBossCombatRuntime.state(boss);
		long units = SageBossCombatPolicy.credit(
				damageUnits(event.getEntityLiving().func_110138_aP()),
				combat.func_74763_f("SummonCredit"),
				damageUnits(Math.min(event.getAmount(), event.getEntityLiving().func_110143_aJ())));
		if (units <= 0L) return;
		ServerPlayerEntity player =
				EnhancedClanBossSystem.resolveContributionPlayer(event.getSource(), boss, world);
		if (!isContributionEligible(player, world, boss, data.getEncounterAnchor()))
			player = null;
		combat.func_74772_a("SummonCredit", combat.func_74763_f("SummonCredit") + units);
		data.recordContribution(player == null ? null : player.func_110124_au(), units);
	}

	/**
	 * Returns contributors who meet the threshold against total damage and are online and eligible
	 * now. A player id the server list cannot resolve fails eligibility.
	 */
	private static List<UUID> qualifyingContributors(
			HourlySageBossSavedData data, ServerWorld world, ShinobiNpcEntity.CustomEntity boss) {
		List<UUID> result = new ArrayList<>();
		long total = data.getTotalDamageUnits();
		for (Map.Entry<UUID, Long> row : data.getContributionDamage().entrySet()) {
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(row.getKey());
			if (EnhancedClanBossSystem.meetsContributionThreshold(row.getValue(), total)
					&& isContributionEligible(player, world, boss, data.getEncounterAnchor()))
				result.add(row.getKey());
		}
		// Sorted by UUID string so the roster, and everything derived from it, does not depend on
		// map iteration order.
		Collections.sort(result, new Comparator<UUID>() {
			@Override
			public int compare(UUID left, UUID right) {
				return left.toString().compareTo(right.toString());
			}
		});
		return result;
	}

	/**
	 * Keeps the roster's sorted order; the policy decides each contributor independently from
	 * encounter, template and contributor ids.
	 */
	private static List<UUID> winningRewardRecipients(
			UUID encounterId, String templateId, List<UUID> qualifying) {
		if (qualifying == null) {
			throw new IllegalArgumentException("Hourly Sage reward qualification roster is required.");
		}
		List<UUID> recipients = new ArrayList<>();
		for (UUID contributorId : qualifying) {
			if (HourlySageBossRewardPolicy.receivesReward(encounterId, templateId, contributorId)) {
				recipients.add(contributorId);
			}
		}
		return recipients;
	}

	/**
	 * Returns true only after the outbox accepted the encounter and saved data finished settling.
	 * An IOException drops the handle so the next call reopens it; other failures leave state
	 * unchanged for a retry.
	 */
	private static boolean commitPendingSettlement(ServerWorld world,
			HourlySageBossSavedData data) {
		if (data.getEncounterState() != HourlySageBossSavedData.EncounterState.SETTLING
				|| data.getSelectedTemplateId() == null || data.getEncounterId() == null)
			return false;
		HourlySageBossRewardOutbox outbox = ensureRewardOutbox(world.func_73046_m());
		if (outbox == null) {
			return false;
		}
		try {
			outbox.enqueueEncounter(data.getEncounterId(), data.getSelectedTemplateId(),
					data.getRewardRecipients(), data.getContractRecipients());
			data.finishSettlementAfterDurableOutbox();
			return true;
		} catch (IOException unavailableStorage) {
			invalidateRewardOutbox(outbox);
			return false;
		} catch (RuntimeException invalidSettlement) {
			return false;
		}
	}

	/**
	 * Returns the first eligible player in the world's list order, measured to the block's center;
	 * null when there is none.
	 */
	@Nullable
	private static ServerPlayerEntity findEligiblePlayerNear(
			ServerWorld world, BlockPos position, double radius) {
		double radiusSq = radius * radius;
		Vector3d center = Vector3d.func_237489_a_(position);
		for (ServerPlayerEntity player : world.func_217369_A()) {
			if (isEligiblePlayer(player, world)
					&& player.func_70092_e(center.field_72450_a, center.field_72448_b, center.field_72449_c) <= radiusSq) {
				return player;
			}
		}
		return null;
	}

	/**
	 * Requires a player object in this very world that passes the three status checks.
	 */
	private static boolean isEligiblePlayer(@Nullable ServerPlayerEntity player, ServerWorld world) {
		return player != null && player.field_70170_p == world && player.func_70089_S()
				&& !player.func_184812_l_() && !player.func_175149_v();
	}

	/**
	 * Both limits must hold: within 64 blocks of the boss in 3D and within 64 blocks of the anchor
	 * horizontally.
	 */
	private static boolean isContributionEligible(@Nullable ServerPlayerEntity player,
			ServerWorld world, ShinobiNpcEntity.CustomEntity boss, BlockPos encounterAnchor) {
		return isEligiblePlayer(player, world)
				&& boss != null
				&& player.func_70068_e(boss) <= CONTRIBUTION_ARENA_RADIUS * CONTRIBUTION_ARENA_RADIUS
				&& encounterAnchor != null
				&& horizontalDistanceSq(player, encounterAnchor) <= CONTRIBUTION_ARENA_RADIUS
						* CONTRIBUTION_ARENA_RADIUS;
	}

	/**
	 * Stops the boss, then tries to put it back inside the arena. Returns true only when it was
	 * placed and its leash state cleared; false while a retry delay runs or no column fits.
	 */
	private static boolean returnToEncounterAnchor(
			ServerWorld world, HourlySageBossSavedData data, ShinobiNpcEntity.CustomEntity boss) {
		// Lifecycle cleanup runs once when the actor is first suspended by the leash.
		float retainedHealth = boss.func_110143_aJ();
		double retainedX = boss.func_226277_ct_();
		double retainedY = boss.func_226278_cu_();
		double retainedZ = boss.func_226281_cx_();
		UUID bossId = boss.func_110124_au();
		if (LEASH_SUSPENDED_ACTORS.add(bossId)) {
			EnhancedClanBossSystem.cleanupBossLifecycle(boss);
		}
		// Target, path and motion are cleared each pass so the boss does not keep pursuing while
		// out of bounds.
		boss.func_70624_b(null);
		boss.func_70661_as().func_75499_g();
		boss.func_213317_d(Vector3d.field_186680_a);
		long now = world.func_82737_E();
		Long retryAfter = LEASH_RETRY_AFTER.get(bossId);
		if (retryAfter != null && now < retryAfter) {
			boss.func_94061_f(true);
			boss.func_184224_h(true);
			return false;
		}
		if (placeInLoadedHorizontalFallback(world, boss, data.getEncounterAnchor(), FIXED_HORIZONTAL_FALLBACK_RADIUS)) {
			boss.func_70634_a(boss.func_226277_ct_(), boss.func_226278_cu_(), boss.func_226281_cx_());
			// Keeps the health from before the move, capped at the current maximum.
			boss.func_70606_j(Math.min(retainedHealth, boss.func_110138_aP()));
			clearLeashState(bossId);
			return true;
		}
		// No clear column: hold the previous position, freeze the actor and retry later.
		boss.func_70107_b(retainedX, retainedY, retainedZ);
		boss.func_94061_f(true);
		boss.func_184224_h(true);
		// A failed return waits 100 ticks, five scheduler passes, before searching again.
		LEASH_RETRY_AFTER.put(bossId, now + LEASH_RETRY_TICKS);
		return false;
	}

	private static void clearLeashState(@Nullable UUID entityId) {
		if (entityId == null) return;
		LEASH_SUSPENDED_ACTORS.remove(entityId);
		LEASH_RETRY_AFTER.remove(entityId);
	}

	/**
	 * Keeps one private bar per eligible player. The bar shows the player's share of total damage,
	 * with progress reaching full at a 20% share. For example, a 5% share gives progress 0.25 and
	 * stays yellow until the threshold check passes, when it turns green. Bars of players who
	 * stopped being eligible are closed.
	 */
	private static void updateContributionBars(
			ServerWorld world, HourlySageBossSavedData data, ShinobiNpcEntity.CustomEntity boss) {
		UUID encounterId = data.getEncounterId();
		if (encounterId == null || boss == null || !boss.func_70089_S()) return;
		Map<UUID, ServerBossInfo> bars = CONTRIBUTION_BARS.get(encounterId);
		if (bars == null) {
			bars = new HashMap<>();
			CONTRIBUTION_BARS.put(encounterId, bars);
		}
		Map<UUID, Long> contributions = data.getContributionDamage();
		long totalDamage = data.getTotalDamageUnits();
		Set<UUID> desired = new HashSet<>();
		for (ServerPlayerEntity player : world.func_217369_A()) {
			if (!isContributionEligible(player, world, boss, data.getEncounterAnchor())) continue;
			UUID playerId = player.func_110124_au();
			desired.add(playerId);
			Long recorded = contributions.get(playerId);
			long playerDamage = recorded == null ? 0L : recorded.longValue();
			// Zero total damage gives a 0 share instead of dividing by zero; the share is capped
			// at 1.
			double share = totalDamage <= 0L ? 0.0D
					: Math.min(1.0D, (double) playerDamage / (double) totalDamage);
			boolean threshold = EnhancedClanBossSystem.meetsContributionThreshold(playerDamage, totalDamage);
			ServerBossInfo bar = bars.get(playerId);
			if (bar == null) {
				bar = new ServerBossInfo(new StringTextComponent("Sage boss contribution"),
						BossInfo.Color.YELLOW, BossInfo.Overlay.PROGRESS);
				bars.put(playerId, bar);
			}
			// Each contribution bar is shown only to its own player.
			for (ServerPlayerEntity viewer : new ArrayList<>(bar.func_186757_c())) {
				if (viewer != player) bar.func_186761_b(viewer);
			}
			if (!bar.func_186757_c().contains(player)) bar.func_186760_a(player);
			bar.func_186739_a(new StringTextComponent(
					"Your boss damage: " + String.format(Locale.ROOT, "%.2f%%", share * 100.0D)
							+ " | provisional | 20% required | "
							+ SageBossCombatRuntime.phaseName(boss)));
			bar.func_186745_a(threshold ? BossInfo.Color.GREEN : BossInfo.Color.YELLOW);
			bar.func_186735_a((float) MathHelper.func_151237_a(
					share / 0.2D, 0.0D, 1.0D));
		}
		// Players not seen as eligible this pass lose their bar; an encounter left with no bars is
		// dropped from the map.
		Iterator<Map.Entry<UUID, ServerBossInfo>> iterator = bars.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, ServerBossInfo> entry = iterator.next();
			if (!desired.contains(entry.getKey())) {
				removeAllPlayers(entry.getValue());
				iterator.remove();
			}
		}
		if (bars.isEmpty()) CONTRIBUTION_BARS.remove(encounterId);
	}

	/** Closes the contribution bars of every encounter except the retained one. */
	private static void retainOnlyContributionBars(@Nullable UUID retainedEncounter) {
		// A null argument matches no key, so every encounter's bars are closed.
		Iterator<Map.Entry<UUID, Map<UUID, ServerBossInfo>>> iterator =
				CONTRIBUTION_BARS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, Map<UUID, ServerBossInfo>> entry = iterator.next();
			if (entry.getKey().equals(retainedEncounter)) continue;
			for (ServerBossInfo bar : entry.getValue().values()) {
				removeAllPlayers(bar);
			}
			iterator.remove();
		}
	}

	private static void closeContributionBars(@Nullable UUID encounterId) {
		if (encounterId == null) return;
		Map<UUID, ServerBossInfo> bars = CONTRIBUTION_BARS.remove(encounterId);
		if (bars != null) {
			for (ServerBossInfo bar : bars.values()) {
				removeAllPlayers(bar);
			}
		}
	}

	/**
	 * Removes one player's bars from every encounter and drops encounters left empty.
	 */
	private static void closePlayerContributionBars(UUID playerId) {
		if (playerId == null) return;
		Iterator<Map.Entry<UUID, Map<UUID, ServerBossInfo>>> encounters =
				CONTRIBUTION_BARS.entrySet().iterator();
		while (encounters.hasNext()) {
			Map<UUID, ServerBossInfo> bars = encounters.next().getValue();
			ServerBossInfo removed = bars.remove(playerId);
			if (removed != null) removeAllPlayers(removed);
			if (bars.isEmpty()) encounters.remove();
		}
	}

	private static void closeAllContributionBars() {
		retainOnlyContributionBars(null);
	}

	private static void removeAllPlayers(ServerBossInfo bar) {
		if (bar == null) return;
		// Iterates a snapshot because each removal changes the viewer set.
		for (ServerPlayerEntity player : new ArrayList<>(bar.func_186757_c())) {
			bar.func_186761_b(player);
		}
	}

	/**
	 * Distance ignores height and is measured to the anchor block's center.
	 */
	private static double horizontalDistanceSq(Entity entity, BlockPos anchor) {
		double dx = entity.func_226277_ct_() - (anchor.func_177958_n() + 0.5D);
		double dz = entity.func_226281_cx_() - (anchor.func_177952_p() + 0.5D);
		return dx * dx + dz * dz;
	}

	private static boolean isInsideContributionArena(@Nullable Entity entity, @Nullable BlockPos anchor) {
		return entity != null && anchor != null
				&& horizontalDistanceSq(entity, anchor)
						<= CONTRIBUTION_ARENA_RADIUS * CONTRIBUTION_ARENA_RADIUS;
	}

	/**
	 * Scans every loaded entity and matches on template only; tags and authority are checked by
	 * callers.
	 */
	private static List<ShinobiNpcEntity.CustomEntity> loadedHourlyActors(ServerWorld world) {
		List<ShinobiNpcEntity.CustomEntity> result = new ArrayList<>();
		world.getEntities().forEach(entity -> {
			if (entity instanceof ShinobiNpcEntity.CustomEntity
					&& isSchedulerTemplate((ShinobiNpcEntity.CustomEntity) entity))
				result.add((ShinobiNpcEntity.CustomEntity) entity);
		});
		return result;
	}

	private static void discardAllLoadedActors(ServerWorld world,
			@Nullable ShinobiNpcEntity.CustomEntity retained) {
		for (ShinobiNpcEntity.CustomEntity actor : loadedHourlyActors(world)) {
			if (actor != retained) discardLocal(actor);
		}
	}

	/**
	 * The actor must have coherent tags, saved data must accept its encounter and entity ids as
	 * the active pair, and its template must equal the selected one.
	 */
	private static boolean isAuthoritativeActor(HourlySageBossSavedData data,
			ShinobiNpcEntity.CustomEntity npc) {
		UUID encounter = encounterId(npc);
		return data != null && npc != null && hasCoherentManagedTags(npc)
				&& data.matchesActive(encounter, npc.func_110124_au())
				&& npc.getTemplateId().equals(data.getSelectedTemplateId());
	}

	/**
	 * All four must hold: the managed flag, a UUID-typed encounter key, a string template key, and
	 * that string equal to the NPC's own template id.
	 */
	private static boolean hasCoherentManagedTags(ShinobiNpcEntity.CustomEntity npc) {
		return npc != null
				&& npc.getPersistentData().func_74767_n(MANAGED_KEY)
				&& npc.getPersistentData().func_186855_b(ENCOUNTER_ID_KEY)
				&& npc.getPersistentData().func_150297_b(TEMPLATE_ID_KEY, TAG_STRING)
				&& npc.getTemplateId().equals(
						npc.getPersistentData().func_74779_i(TEMPLATE_ID_KEY));
	}

	@Nullable
	private static UUID encounterId(ShinobiNpcEntity.CustomEntity npc) {
		return hasCoherentManagedTags(npc) ? npc.getPersistentData().func_186857_a(ENCOUNTER_ID_KEY) : null;
	}

	private static void markManaged(
			ShinobiNpcEntity.CustomEntity npc, UUID encounterId, String templateId) {
		npc.getPersistentData().func_74757_a(MANAGED_KEY, true);
		npc.getPersistentData().func_186854_a(ENCOUNTER_ID_KEY, encounterId);
		npc.getPersistentData().func_74778_a(TEMPLATE_ID_KEY, templateId);
	}

	/**
	 * Runtime and lifecycle cleanup runs even for an already-removed entity. Tags are stripped
	 * before removal, so a later join of this object fails hasCoherentManagedTags.
	 */
	private static void discardLocal(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null) return;
		clearLeashState(npc.func_110124_au());
		SageBossCombatRuntime.cleanup(npc);
		EnhancedClanBossSystem.cleanupBossLifecycleLocal(npc);
		if (npc.field_70128_L) return; // already removed
		npc.getPersistentData().func_82580_o(MANAGED_KEY);
		npc.getPersistentData().func_82580_o(ENCOUNTER_ID_KEY);
		npc.getPersistentData().func_82580_o(TEMPLATE_ID_KEY);
		npc.func_70106_y();
	}

	/** Opens the reward outbox lazily, once per server instance. */
	@Nullable
	private static HourlySageBossRewardOutbox ensureRewardOutbox(MinecraftServer server) {
		if (server == null) {
			return null;
		}
		if (rewardOutbox != null && rewardOutboxServer == server)
			return rewardOutbox;
		if (rewardOutbox != null) {
			rewardOutbox.close();
			rewardOutbox = null;
		}
		rewardOutboxServer = server;
		try {
			rewardOutbox = HourlySageBossRewardOutbox
					.open(server.func_240776_a_(FolderName.field_237253_i_));
		} catch (IOException | RuntimeException unavailableStorage) {
			// Without the outbox nothing is settled or delivered.
			rewardOutbox = null;
		}
		return rewardOutbox;
	}

	/**
	 * Attempts delivery for every player on the server list, not just those in the scheduler's
	 * dimension.
	 */
	private static void reconcileOnlineRewards(MinecraftServer server) {
		if (server == null) {
			return;
		}
		for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
			reconcilePlayerRewards(player);
		}
	}

	/**
	 * Contracts are acknowledged as soon as a grant succeeds. Other rewards are marked with the
	 * current session once applied, but acknowledged only in a later session if still confirmed
	 * applied. For example, a reward granted in session A gets marker A; after relogin to session
	 * B it is acknowledged if applied, or else its marker is removed and it is granted again.
	 */
	private static void reconcilePlayerRewards(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		HourlySageBossRewardOutbox outbox = ensureRewardOutbox(player.func_184102_h());
		if (outbox == null) {
			return; // The periodic tick retries later.
		}
		UUID session = currentConnectionSession(player);
		// Each pending receipt is handled on its own: a runtime failure skips only that receipt,
		// while an IOException stops the whole loop.
		for (HourlySageBossRewardOutbox.PendingReward reward : outbox.pendingFor(player.func_110124_au())) {
			String receipt = reward.getReceiptKey();
			String markerSession = rewardMarker(player, receipt);
			try {
				if (reward.isContract()) {
					if (BossDropEconomyService.grantSageBossContract(player, reward.getEncounterId())) {
						outbox.acknowledge(reward.getEncounterId(), reward.getPlayerId(), true);
					}
					// A failed grant leaves the receipt pending for a later retry.
					continue;
				}
				if (!markerSession.isEmpty() && !session.toString().equals(markerSession)) {
					if (HourlySageBossRewardService.isApplied(player, reward.getTemplateId())) {
						// A marker from an earlier session: acknowledge once the reward is confirmed applied.
						outbox.acknowledge(reward.getEncounterId(), reward.getPlayerId());
						removeRewardMarker(player, receipt);
						continue;
					}
					removeRewardMarker(player, receipt);
					markerSession = "";
				}
				if (!markerSession.isEmpty()) {
					continue; // Already granted in the current session.
				}
				if (!HourlySageBossRewardService.isApplied(player, reward.getTemplateId())) {
					HourlySageBossRewardService.grant(player, reward.getTemplateId());
				}
				if (HourlySageBossRewardService.isApplied(player, reward.getTemplateId())) {
					setRewardMarker(player, receipt, session);
				}
			} catch (IOException retryStorage) {
				// Drop the failed handle; the next tick reopens the outbox.
				invalidateRewardOutbox(outbox);
				return;
			} catch (RuntimeException ignoredFailure) {
				// Keep the pending entry for a later retry.
			}
		}
	}

	/**
	 * Creates a session when none exists, for example for a player online before the login handler
	 * recorded one.
	 */
	private static UUID currentConnectionSession(ServerPlayerEntity player) {
		UUID session = CONNECTION_SESSIONS.get(player.func_110124_au());
		if (session == null) {
			session = UUID.randomUUID();
			CONNECTION_SESSIONS.put(player.func_110124_au(), session);
		}
		return session;
	}

	/**
	 * Clears the static handle only if it is the one that failed, so a newer handle is kept.
	 */
	private static void invalidateRewardOutbox(HourlySageBossRewardOutbox failed) {
		if (failed != null) {
			failed.close();
		}
		if (rewardOutbox == failed) {
			rewardOutbox = null;
		}
	}

	/**
	 * Returns the session id stored for this receipt, or an empty string when the marker map or
	 * entry is missing; callers treat that as no marker.
	 */
	private static String rewardMarker(ServerPlayerEntity player, String receipt) {
		CompoundNBT persistent = player.getPersistentData();
		if (!persistent.func_150297_b(REWARD_MARKERS_KEY, TAG_COMPOUND))
			return "";
		CompoundNBT markers = persistent.func_74775_l(REWARD_MARKERS_KEY);
		return markers.func_150297_b(receipt, TAG_STRING) ? markers.func_74779_i(receipt) : "";
	}

	/**
	 * Writes the marker map back, so a newly created map becomes part of the player's persistent
	 * data.
	 */
	private static void setRewardMarker(ServerPlayerEntity player, String receipt, UUID session) {
		CompoundNBT persistent = player.getPersistentData();
		CompoundNBT markers = persistent.func_150297_b(REWARD_MARKERS_KEY, TAG_COMPOUND)
				? persistent.func_74775_l(REWARD_MARKERS_KEY) : new CompoundNBT();
		markers.func_74778_a(receipt, session.toString());
		persistent.func_218657_a(REWARD_MARKERS_KEY, markers);
	}

	private static void removeRewardMarker(ServerPlayerEntity player, String receipt) {
		CompoundNBT persistent = player.getPersistentData();
		if (!persistent.func_150297_b(REWARD_MARKERS_KEY, TAG_COMPOUND))
			return;
		CompoundNBT markers = persistent.func_74775_l(REWARD_MARKERS_KEY);
		markers.func_82580_o(receipt);
		persistent.func_218657_a(REWARD_MARKERS_KEY, markers);
	}

	/**
	 * Converts damage to thousandths, at least 1 for any positive finite amount. For example, 2.5
	 * gives 2500, and 0.0004 would round to 0 but becomes 1. NaN, infinite, zero or negative give
	 * 0.
	 */
	private static long damageUnits(double damage) {
		if (!Double.isFinite(damage) || damage <= 0.0D) return 0L;
		// Caps the scaled value at the long range.
		double scaled = Math.min((double) Long.MAX_VALUE, damage * 1000.0D);
		return Math.max(1L, Math.round(scaled));
	}

	private static String coordinates(BlockPos position) {
		return position.func_177958_n() + ", " + position.func_177956_o() + ", " + position.func_177952_p();
	}

	/**
	 * Sends to every player on the server, not only those in this world.
	 */
	private static void announce(ServerWorld world, String message) {
		StringTextComponent component = new StringTextComponent(message);
		for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
			player.func_145747_a(component, SYSTEM_MESSAGE_UUID);
		}
	}
}
