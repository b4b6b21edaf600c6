/*
 * Tracks how long each living entity stays under hard movement control on the server and, once it
 * has been held for more than CONTROL_THRESHOLD_TICKS consecutive ticks, opens an unstoppable
 * window that strips control effects every tick and denies vanilla control debuffs, followed by a
 * cooldown counted from the window's end. Per-entity timers live in BurstState inside a weak-keyed
 * concurrent map, and onLivingUpdate drives them each tick. startCommandTest forces a window, and
 * startAfterDustBeamClash schedules a delayed one. Bursts that fire while the target is captive,
 * chained or trapped are parked in deferral flags and opened later by the release methods. A show
 * or hide visual is sent on each transition, and lifecycle events drop the state.
 */
package net.mcreator.iceeramen.systems.jutsu;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.PotionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class CombatControlBurstSystem {

public static final String VISUAL_STATUS_ID = "cc_unstoppable";

/**
 * A burst fires when controlledTicks exceeds this, which happens on the 81st consecutive
 * controlled tick because nextControlledTicks caps the counter at 81.
 */
public static final int CONTROL_THRESHOLD_TICKS = 80;
/**
 * This is the length of every window and also the upper bound used by remainingTicks and
 * requireVisualRemainingTicks.
 */
public static final int UNSTOPPABLE_DURATION_TICKS = 100;
/**
 * The cooldown runs from the end of the window, so an activation at tick 1000 gives
 * unstoppableUntil 1100 and cooldownUntil 1300.
 */
public static final int COOLDOWN_TICKS = 200;

/**
 * Guava weak keys compare by identity and let dropped entities be collected even if no clear event
 * reached this class.
 */
private static final ConcurrentMap<LivingEntity, BurstState> STATES = new MapMaker().weakKeys().makeMap();

private CombatControlBurstSystem() {
}

public enum CommandTestResult {
	STARTED,
	INVALID_TARGET,
	ALREADY_UNSTOPPABLE,
	INTRINSIC_COOLDOWN_ACTIVE
}

/**
 * Forces a window regardless of control time but still refuses during an active window or
 * cooldown. A state left over from another world is dropped silently first, so its old timers
 * cannot block the request.
 */
public static CommandTestResult startCommandTest(ServerPlayerEntity target) {
	if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K
			|| !(target.field_70170_p instanceof ServerWorld) || !target.func_70089_S()) {
		return CommandTestResult.INVALID_TARGET;
	}

	BurstState state = STATES.get(target);
	if (state != null && state.world != target.field_70170_p) {
		clearState(target, false);
		state = null;
	}

	long now = target.field_70170_p.func_82737_E();
	// validTarget is always true here because invalid targets already returned above, and a
	// missing state passes 0, which every window check treats as unset.
	CommandTestResult preflight = commandTestResult(
			true,
			now,
			state == null ? 0 : state.unstoppableUntil,
			state == null ? 0 : state.cooldownUntil);
	if (preflight != CommandTestResult.STARTED) {
		return preflight;
	}

	// The state is stored only after the request is accepted.
	if (state == null) {
		state = new BurstState((ServerWorld) target.field_70170_p);
		STATES.put(target, state);
	}

	activate(target, state, now);
	return CommandTestResult.STARTED;
}

/**
 * Schedules a window after a dust beam clash and does nothing while the target is still a
 * participant. A missing or stale state is replaced without sending a hide packet. Any running
 * window or cooldown is not checked, so startWindow later overwrites both timers.
 */
static void startAfterDustBeamClash(LivingEntity target, int delayTicks) {
	if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K
			|| !(target.field_70170_p instanceof ServerWorld) || target.field_70128_L || !target.func_70089_S()
			|| target.func_175149_v() || DustBeamClashService.isParticipant(target)) {
		return;
	}

	BurstState state = STATES.get(target);
	if (state == null || state.world != target.field_70170_p) {
		state = new BurstState((ServerWorld) target.field_70170_p);
		STATES.put(target, state);
	}

	long now = target.field_70170_p.func_82737_E();
	// This clears a pending Tsukuyomi deferral and the control count, so clash recovery takes over
	// from both.
	state.tsukuyomiActivationDeferred = false;
	state.controlledTicks = 0;
	// The window opens now only when there is no delay and no hold. Otherwise recovery is stored
	// as at least 1, because 0 means none is pending. For example, now 500 with delay 20 stores
	// 520, and delay 0 while trapped stores 500, which opens on the first update after the hold
	// ends.
	if (delayTicks <= 0 && !defersRecovery(target)) {
		startWindow(target, state, now);
	} else {
		// The window opens on a later tick once the target is no longer held
		state.dustClashRecoveryAt = Math.max(1L, now + Math.max(0, delayTicks));
	}
}

/**
 * Any one of these three holds postpones clash recovery and blocks the King of Hell release.
 */
private static boolean defersRecovery(Entity target) {
	return TsukuyomiFieldSystem.isTrapped(target)
			|| NarakaPathJutsu.isOccupant(target)
			|| OuterPathJutsu.isChainParticipant(target);
}

/**
 * Returns true during a normal window and also for the 100 ticks after a due, unheld clash
 * recovery that onLivingUpdate has not yet turned into a window.
 */
public static boolean isUnstoppable(Entity entity) {
	if (!(entity instanceof LivingEntity) || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
		return false;
	}

	BurstState state = STATES.get(entity);
	if (state == null || state.world != entity.field_70170_p) {
		return false;
	}

	long now = entity.field_70170_p.func_82737_E();
	return isWithinUnstoppableWindow(now, state.unstoppableUntil)
			|| isWithinDustClashRecoveryWindow(now, state.dustClashRecoveryAt, defersRecovery(entity));
}

public static boolean blocksIncomingControl(Entity entity) {
	return isUnstoppable(entity);
}

/**
 * During a due clash recovery the remaining time counts from dustClashRecoveryAt, so recoveryAt
 * 520 at now 530 gives 90. The result is always between 0 and 100.
 */
public static int getRemainingUnstoppableTicks(Entity entity) {
	if (!(entity instanceof LivingEntity) || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
		return 0;
	}

	BurstState state = STATES.get(entity);
	if (state == null || state.world != entity.field_70170_p) {
		return 0;
	}

	long now = entity.field_70170_p.func_82737_E();
	return isWithinDustClashRecoveryWindow(now, state.dustClashRecoveryAt, defersRecovery(entity))
			? remainingTicks(now, unstoppableUntil(state.dustClashRecoveryAt))
			: remainingTicks(now, state.unstoppableUntil);
}

/**
 * Returns false while the window is still running, because the cooldown only begins at
 * unstoppableUntil.
 */
public static boolean isOnIntrinsicCooldown(Entity entity) {
	if (!(entity instanceof LivingEntity) || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
		return false;
	}

	BurstState state = STATES.get(entity);
	if (state == null || state.world != entity.field_70170_p) {
		return false;
	}

	long now = entity.field_70170_p.func_82737_E();
	return isWithinCooldownWindow(now, state.unstoppableUntil, state.cooldownUntil);
}

/**
 * Runs at LOWEST priority, after higher-priority handlers for the same update. The branches are
 * checked in this order: pending clash recovery, active window, hiding the visual, counting during
 * cooldown, release or removal when free, and counting toward a burst.
 */
@SubscribeEvent(priority = EventPriority.LOWEST)
public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
	LivingEntity target = event.getEntityLiving();
	if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K
			|| !target.func_70089_S()) {
		return;
	}

	long now = target.field_70170_p.func_82737_E();
	BurstState state = STATES.get(target);
	// During repair the entity is skipped before any state handling, so its counter and flags
	// neither advance nor reset.
	if (NarakaPathJutsu.isRepairing(target)) {
		return;
	}
	if (state != null && state.world != target.field_70170_p) {
		clearState(target, false);
		state = null;
	}

	// A pending clash recovery owns the tick. It opens the window once due and unheld, and until
	// then all control counting is skipped.
	if (state != null && state.dustClashRecoveryAt > 0L) {
		long activationTick = dustClashRecoveryActivationTick(
				now,
				state.dustClashRecoveryAt,
				defersRecovery(target));
		if (activationTick > 0L) {
			startWindow(target, state, activationTick);
		}
		return;
	}

	// Inside the window, control is stripped every tick and the counter is kept at 0.
	if (state != null && isWithinUnstoppableWindow(now, state.unstoppableUntil)) {
		clearNegativeControl(target);
		state.controlledTicks = 0;
		return;
	}

	// The hide packet goes out once on the first tick after the window ends, and visualActive
	// stops repeats.
	if (state != null && state.visualActive) {
		state.visualActive = false;
		sendVisual(target, false, 0);
	}

	// Counting continues during cooldown, and the counter stays capped at 81. A target held
	// through the whole cooldown therefore bursts on the first tick after it ends.
	if (state != null && isWithinCooldownWindow(now, state.unstoppableUntil, state.cooldownUntil)) {
		state.controlledTicks = nextControlledTicks(state.controlledTicks, isHardMovementDisabled(target));
		return;
	}

	// A free target either releases a pending King of Hell deferral or has its state removed. The
	// removal also drops a Tsukuyomi deferral flag.
	boolean hardControlled = isHardMovementDisabled(target);
	if (!hardControlled) {
		if (state != null && state.kingOfHellActivationDeferred && releaseDeferredAfterKingOfHell(target)) {
			return;
		}
		if (state != null) {
			STATES.remove(target, state);
		}
		return;
	}

	// State is created only once control is actually seen.
	if (state == null) {
		state = new BurstState((ServerWorld) target.field_70170_p);
		STATES.put(target, state);
	}

	state.controlledTicks = nextControlledTicks(state.controlledTicks, true);
	// Deferring leaves the counter at 81, so this check fires again on every held tick and re-sets
	// the flag until the hold ends.
	if (shouldTriggerBurst(state.controlledTicks)) {
		if (NarakaPathJutsu.isCaptive(target) || OuterPathJutsu.isChained(target)) {
			state.kingOfHellActivationDeferred = true;
			return;
		}
		if (TsukuyomiFieldSystem.isTrapped(target)) {
			state.tsukuyomiActivationDeferred = true;
			return;
		}
		activate(target, state, now);
	}
}

/**
 * Opens a window for a deferred activation. A due clash recovery wins first. Otherwise a
 * Tsukuyomi-deferred burst opens only when no hold remains and neither a window nor a cooldown is
 * running. Returns whether a window opened.
 */
static boolean releaseDeferredAfterTsukuyomi(LivingEntity target) {
	if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K
			|| !(target.field_70170_p instanceof ServerWorld) || target.field_70128_L
			|| !target.func_70089_S() || target.func_175149_v()) {
		return false;
	}

	BurstState state = STATES.get(target);
	if (state == null || state.world != target.field_70170_p) {
		return false;
	}

	long now = target.field_70170_p.func_82737_E();
	// This covers all three holds, not only Tsukuyomi.
	boolean stillTrapped = defersRecovery(target);
	long dustClashActivationTick = dustClashRecoveryActivationTick(now, state.dustClashRecoveryAt, stillTrapped);
	if (dustClashActivationTick > 0L) {
		startWindow(target, state, dustClashActivationTick);
		return true;
	}

	if (!shouldReleaseDeferredTsukuyomiActivation(
			state.tsukuyomiActivationDeferred,
			stillTrapped,
			now,
			state.unstoppableUntil,
			state.cooldownUntil)) {
		return false;
	}

	activate(target, state, now);
	return true;
}

/**
 * Refuses while any hold remains and keeps the flag set in that case.
 */
static boolean releaseDeferredAfterKingOfHell(LivingEntity target) {
	if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K
			|| target.field_70128_L || target.func_70089_S() == false
			|| target.func_175149_v() || defersRecovery(target)) {
		return false;
	}

	BurstState state = STATES.get(target);
	if (state == null || state.world != target.field_70170_p || !state.kingOfHellActivationDeferred) {
		return false;
	}

	// The flag is cleared before the window and cooldown checks, so a deferral that lands in
	// either is discarded rather than retried. Those checks also count a due clash recovery as
	// unstoppable.
	state.kingOfHellActivationDeferred = false;
	if (isUnstoppable(target) || isOnIntrinsicCooldown(target)) {
		return false;
	}

	activate(target, state, target.field_70170_p.func_82737_E());
	return true;
}

/**
 * Runs at HIGHEST priority so the denial is set before lower-priority handlers see the event. Only
 * effects that StatusController classes as control debuffs are denied.
 */
@SubscribeEvent(priority = EventPriority.HIGHEST)
public static void onPotionApplicable(PotionEvent.PotionApplicableEvent event) {
	LivingEntity target = event.getEntityLiving();
	if (target != null
			&& target.field_70170_p != null
			&& !target.field_70170_p.field_72995_K
			&& blocksIncomingControl(target)
			&& StatusController.isVanillaControlDebuff(event.getPotionEffect().func_188419_a())) {
		event.setResult(Event.Result.DENY);
	}
}

/**
 * New watchers receive the current visual with its remaining ticks, because sendVisual only fires
 * on transitions.
 */
@SubscribeEvent
public static void onStartTracking(PlayerEvent.StartTracking event) {
	if (!(event.getPlayer() instanceof ServerPlayerEntity) || !(event.getTarget() instanceof LivingEntity)) {
		return;
	}

	LivingEntity target = (LivingEntity) event.getTarget();
	int remaining = getRemainingUnstoppableTicks(target);
	if (remaining > 0) {
		IceeMenuNetwork.sendStatusVisualTo((ServerPlayerEntity) event.getPlayer(), target, VISUAL_STATUS_ID, true, remaining);
	}
}

@SubscribeEvent
public static void onLivingDeath(LivingDeathEvent event) {
	clearState(event.getEntityLiving(), true);
}

@SubscribeEvent
public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
	clearState(event.getPlayer(), true);
}

@SubscribeEvent
public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
	clearState(event.getPlayer(), true);
}

/**
 * The original entity gets a hide packet, and any entry for the new player is removed without one.
 */
@SubscribeEvent
public static void onClone(PlayerEvent.Clone event) {
	clearState(event.getOriginal(), true);
	clearState(event.getPlayer(), false);
}

@SubscribeEvent
public static void onLeaveWorld(EntityLeaveWorldEvent event) {
	if (!event.getWorld().field_72995_K && event.getEntity() instanceof LivingEntity) {
		clearState((LivingEntity) event.getEntity(), true);
	}
}

/**
 * Entries are copied before iterating, and the two-argument remove only drops an entry that is
 * still mapped to the same state. No hide packets are sent here.
 */
@SubscribeEvent
public static void onWorldUnload(WorldEvent.Unload event) {
	if (!(event.getWorld() instanceof ServerWorld) || STATES.isEmpty()) {
		return;
	}

	ServerWorld world = (ServerWorld) event.getWorld();
	for (Map.Entry<LivingEntity, BurstState> entry : new ArrayList<>(STATES.entrySet())) {
		if (entry.getValue().world == world) {
			STATES.remove(entry.getKey(), entry.getValue());
		}
	}
}

@SubscribeEvent
public static void onServerStopped(FMLServerStoppedEvent event) {
	STATES.clear();
}

/**
 * The guard keeps a running window from being restarted and extended.
 */
private static void activate(LivingEntity target, BurstState state, long now) {
	if (isWithinUnstoppableWindow(now, state.unstoppableUntil)) {
		return;
	}
	startWindow(target, state, now);
}

/**
 * Opening a window resets every deferral, the counter and the pending recovery, then sets both
 * timers from the given tick and shows the full 100-tick visual.
 */
private static void startWindow(LivingEntity target, BurstState state, long now) {
	state.dustClashRecoveryAt = 0L;
	state.tsukuyomiActivationDeferred = false;
	state.kingOfHellActivationDeferred = false;
	state.controlledTicks = 0;
	state.unstoppableUntil = unstoppableUntil(now);
	state.cooldownUntil = cooldownUntil(state.unstoppableUntil);
	state.visualActive = true;
	clearNegativeControl(target);
	sendVisual(target, true, UNSTOPPABLE_DURATION_TICKS);
}

/**
 * Any one of these sources counts as hard control.
 */
private static boolean isHardMovementDisabled(LivingEntity target) {
	return CombatControlStatusSystem.isMovementRooted(target)
			|| CrowCloneRootSystem.isActive(target)
			|| CrowSubstitutionRootSystem.isActive(target)
			|| StatusController.isActive(target, "movement_root")
			|| StatusController.isVanillaHardMovementDisabled(target);
}

/**
 * Runs when a window opens and on every tick of the window.
 */
private static void clearNegativeControl(LivingEntity target) {
	CombatControlStatusSystem.clearAllHardControlForUnstoppable(target);
	ShacklingStakesStatusSystem.cancelForUnstoppableTarget(target);
	CrowCloneRootSystem.clearForUnstoppable(target);
	CrowSubstitutionRootSystem.clearForUnstoppable(target);
	SharinganCoercionStatusSystem.clearForUnstoppable(target);
	StatusController.clearControlDebuffs(target);
	StatusController.clear(target, "shackling_stakes");
	StatusController.clear(target, "tsuchigumo_fury_slow");
	MovementSlowCoordinator.clear(target);
	StatusController.clearVanillaControlDebuffs(target);
}

/**
 * Hide packets send 0. Show values must be 1..100, or requireVisualRemainingTicks throws.
 */
private static void sendVisual(LivingEntity target, boolean active, int remainingTicks) {
	if (target.field_70170_p == null || target.field_70170_p.field_72995_K) {
		return;
	}
	IceeMenuNetwork.sendStatusVisual(
			target,
			VISUAL_STATUS_ID,
			active,
			active ? requireVisualRemainingTicks(remainingTicks) : 0);
}

/**
 * The state is always removed, but the hide packet goes out only when requested and a visual was
 * shown.
 */
private static void clearState(LivingEntity target, boolean sendClear) {
	if (target == null) {
		return;
	}

	BurstState state = STATES.remove(target);
	if (sendClear
			&& state != null
			&& state.visualActive
			&& target.field_70170_p != null
			&& !target.field_70170_p.field_72995_K) {
		sendVisual(target, false, 0);
	}
}

public static void clearForExamReset(LivingEntity target) {
	clearState(target, true);
}

/**
 * Stores remaining amounts rather than absolute ticks so the state can be restored later.
 * "Cooldown" includes any rest of the window: now 1050, unstoppableUntil 1100 and cooldownUntil
 * 1300 give Unstoppable 50 and Cooldown 250. A missing or stale state yields an empty compound.
 */
public static CompoundNBT captureForExamPause(LivingEntity target) {
	CompoundNBT snapshot = new CompoundNBT();
	BurstState state = STATES.get(target);
	if (state == null || state.world != target.field_70170_p) {
		return snapshot;
	}
	long now = target.field_70170_p.func_82737_E();
	snapshot.func_74768_a("Controlled", state.controlledTicks);
	snapshot.func_74768_a("Unstoppable", remainingTicks(now, state.unstoppableUntil));
	snapshot.func_74768_a("Cooldown", (int) Math.max(0L, state.cooldownUntil - now));
	return snapshot;
}

/**
 * Replaces any existing state and clamps Controlled to 0..81, Unstoppable to 0..100 and Cooldown
 * to 0..300, which covers a full window plus a full cooldown.
 */
public static void restoreForExamPause(LivingEntity target, CompoundNBT snapshot) {
	clearState(target, true);
	if (snapshot == null || snapshot.isEmpty() || !(target.field_70170_p instanceof ServerWorld)) {
		return;
	}
	BurstState state = new BurstState((ServerWorld) target.field_70170_p);
	long now = target.field_70170_p.func_82737_E();
	state.controlledTicks = Math.max(0, Math.min(CONTROL_THRESHOLD_TICKS + 1, snapshot.func_74762_e("Controlled")));
	int active = Math.max(0, Math.min(UNSTOPPABLE_DURATION_TICKS, snapshot.func_74762_e("Unstoppable")));
	int cooldown = Math.max(0, Math.min(300, snapshot.func_74762_e("Cooldown")));
	// Remaining 40 at now 2000 gives unstoppableUntil 2040. A window of 0 with cooldown left ends at
	// now, so the cooldown runs from now; otherwise a value of 0 stays 0, meaning unset.
	state.unstoppableUntil = active == 0 ? (cooldown == 0 ? 0L : now) : now + active;
	// The cooldown remaining is counted from now, matching how the snapshot measured it.
	state.cooldownUntil = cooldown == 0 ? 0L : now + cooldown;
	state.visualActive = active > 0;
	STATES.put(target, state);
	if (active > 0) {
		sendVisual(target, true, active);
	}
}

/**
 * The comparison is strict, so exactly 80 controlled ticks does not trigger.
 */
static boolean shouldTriggerBurst(int controlledTicks) {
	return controlledTicks > CONTROL_THRESHOLD_TICKS;
}

static boolean shouldReleaseDeferredTsukuyomiActivation(
		boolean deferred,
		boolean stillTrapped,
		long now,
		long unstoppableUntil,
		long cooldownUntil) {
	return deferred
			&& !stillTrapped
			&& !isWithinUnstoppableWindow(now, unstoppableUntil)
			&& !isWithinCooldownWindow(now, unstoppableUntil, cooldownUntil);
}

/**
 * Any free tick resets the count to 0. The cap at 81 keeps the burst check true while held without
 * growing, and a negative previous value counts as 0.
 */
static int nextControlledTicks(int previousTicks, boolean controlled) {
	if (!controlled) {
		return 0;
	}
	return Math.min(CONTROL_THRESHOLD_TICKS + 1, Math.max(0, previousTicks) + 1);
}

/**
 * Checks run in this order, so an active window reports ALREADY_UNSTOPPABLE before the cooldown is
 * considered.
 */
static CommandTestResult commandTestResult(
		boolean validTarget,
		long now,
		long unstoppableUntil,
		long cooldownUntil) {
	if (!validTarget) {
		return CommandTestResult.INVALID_TARGET;
	}
	if (isWithinUnstoppableWindow(now, unstoppableUntil)) {
		return CommandTestResult.ALREADY_UNSTOPPABLE;
	}
	if (isWithinCooldownWindow(now, unstoppableUntil, cooldownUntil)) {
		return CommandTestResult.INTRINSIC_COOLDOWN_ACTIVE;
	}
	return CommandTestResult.STARTED;
}

static long unstoppableUntil(long activationTick) {
	return activationTick + UNSTOPPABLE_DURATION_TICKS;
}

/**
 * A recovery due at 520 counts as unstoppable from 520 through 619, unless a hold defers it.
 */
static boolean isWithinDustClashRecoveryWindow(long now, long recoveryAt, boolean recoveryDeferred) {
	return !recoveryDeferred
			&& recoveryAt > 0L
			&& now >= recoveryAt
			&& isWithinUnstoppableWindow(now, unstoppableUntil(recoveryAt));
}

/**
 * Returns now once recovery is due and unheld, and 0 meaning not yet.
 */
static long dustClashRecoveryActivationTick(long now, long recoveryAt, boolean recoveryDeferred) {
	return recoveryAt > 0L && now >= recoveryAt && !recoveryDeferred ? now : 0L;
}

static long cooldownUntil(long unstoppableUntil) {
	return unstoppableUntil + COOLDOWN_TICKS;
}

/**
 * 0 means no window was ever set, and the window covers ticks up to but not including
 * unstoppableUntil.
 */
static boolean isWithinUnstoppableWindow(long now, long unstoppableUntil) {
	return unstoppableUntil > 0 && now < unstoppableUntil;
}

/**
 * The cooldown covers [unstoppableUntil, cooldownUntil) and is false when no window was set.
 */
static boolean isWithinCooldownWindow(long now, long unstoppableUntil, long cooldownUntil) {
	return unstoppableUntil > 0 && now >= unstoppableUntil && now < cooldownUntil;
}

/**
 * Clamps to 0..100: until 1100 at now 1050 gives 50, and a past until gives 0.
 */
static int remainingTicks(long now, long until) {
	long remaining = Math.max(0, until - now);
	return remaining > UNSTOPPABLE_DURATION_TICKS ? UNSTOPPABLE_DURATION_TICKS : (int) remaining;
}

public static int requireVisualRemainingTicks(int remainingTicks) {
	if (remainingTicks <= 0 || remainingTicks > UNSTOPPABLE_DURATION_TICKS) {
		throw new IllegalArgumentException("Unstoppable visual remaining ticks must be in range 1.."
				+ UNSTOPPABLE_DURATION_TICKS + ": " + remainingTicks + ".");
	}
	return remainingTicks;
}

/**
 * Per-entity timers, valid only while world matches the entity's current world. A timer value of 0
 * means unset.
 */
private static final class BurstState {
	private final ServerWorld world;
	private int controlledTicks;
	private long unstoppableUntil;
	private long cooldownUntil;
	private boolean visualActive;
	private boolean tsukuyomiActivationDeferred;
	private boolean kingOfHellActivationDeferred;
	/**
	 * Tick when a clash recovery window opens, with 0 meaning none is pending.
	 */
	private long dustClashRecoveryAt;

	private BurstState(ServerWorld world) {
		this.world = world;
	}
}
}
