/*
 * Tracks each player's login presence and active play time against daily and weekly reward
 * periods. It turns reached milestones into entitlements whose rewards and rolled outcomes are
 * fixed when they are created, and delivers them through a claim that writes the account journal
 * before and between each grant. Presence and time arrive through onLogin, onAuthenticatedPresence
 * and recordActiveInterval; each loads data through data(), rolls periods forward with
 * ensurePeriods, creates entitlements with ensureEntitlement and writes through persistCritical.
 * Client requests pass through handleAction, which rate-limits, replays nonces, checks revisions
 * and stores a receipt, and every reply carries a fresh createClientSnapshot. Static maps keyed by
 * player UUID hold in-memory state that onLogout and onServerStopped clear.
 */
package net.mcreator.iceeramen.systems.engagement;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.config.EngagementRewardsConfig;
import net.mcreator.iceeramen.config.IceeRamenConfig;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDnaService;
import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraftforge.registries.ForgeRegistries;

public final class EngagementRewardsService {
	/**
	 * Written into every snapshot; validateClientSnapshot rejects any other value, so both sides
	 * must change it together whenever the snapshot layout changes.
	 */
	public static final int CLIENT_SCHEMA_VERSION = 3;
	/**
	 * handleAction compares action strings exactly; boundedAction turns null, empty or over-long
	 * text into "invalid", which ends as unknown_action after the rate limit, nonce and revision
	 * checks.
	 */
	public static final String ACTION_REFRESH = "refresh";
	public static final String ACTION_CLAIM_ONE = "claim_one";
	public static final String ACTION_CLAIM_ALL = "claim_all";
	/**
	 * Milestone ids are embedded in entitlement ids and fix the order of the first seven snapshot
	 * rows; isDaily treats the first four as daily, matching DAILY_MILESTONE_COUNT.
	 */
	public static final String DAILY_LOGIN = "daily_login";
	public static final String DAILY_150 = "daily_150";
	public static final String DAILY_180 = "daily_180";
	public static final String LOGIN_STREAK_7 = "login_streak_7";
	public static final String WEEKLY_360 = "weekly_360";
	public static final String WEEKLY_480 = "weekly_480";
	public static final String WEEKLY_CONSISTENCY = "weekly_consistency";
	/**
	 * Accepted range for operatorTestPeriodStart. The maximum maps exactly onto
	 * OPERATOR_TEST_PERIOD_LAST: BASE + 999,999,999 × 2 − 1 = BASE + 1,999,999,997.
	 */
	public static final long MIN_OPERATOR_TEST_INSTANCE = 1L;
	public static final long MAX_OPERATOR_TEST_INSTANCE = 999_999_999L;

	/**
	 * NBT type ids used with the typed key checks and list element types throughout snapshot
	 * validation and marker lookup.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_INT = 3;
	private static final int TAG_LONG = 4;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;
	private static final int MAX_ACTION_LENGTH = 24;
	private static final int MAX_ENTITLEMENT_ID_LENGTH = 128;
	/**
	 * A request whose expectedRevision trails the account revision by more than this is stale.
	 * With revision 1,000, expected 399 gives delta 601 and is rejected; expected 400 is accepted.
	 */
	private static final long MAX_STALE_REVISION_DELTA = 600L;
	/**
	 * pruneClaimedHistory keeps claimed entitlements whose period starts no earlier than 12 ×
	 * 604,800,000 = 7,257,600,000 ms before the current week start.
	 */
	private static final int CLAIMED_HISTORY_WEEKS = 12;
	// Progress-only changes are checkpointed once per minute window; each
	// account's window is phase-shifted by its id.
	private static final long PROGRESS_CHECKPOINT_INTERVAL_MILLIS = 60_000L;
	/**
	 * Operator-test period starts are odd offsets from this base (instance n gives BASE + 2n − 1),
	 * which isOperatorTestPeriod recognises so pruning leaves them alone.
	 */
	private static final long OPERATOR_TEST_PERIOD_BASE = 946_684_800_000L;
	private static final long OPERATOR_TEST_PERIOD_LAST = 948_684_799_997L;
	/**
	 * Key under player persistent data holding one marker compound per delivered entitlement id;
	 * attemptDelivery checks the in-memory copy and acknowledgeDurablePlayerMarkers checks the
	 * copy in the saved player file.
	 */
	private static final String PLAYER_MARKERS = "iceeramen_engagement_reward_markers";
	/**
	 * Source of the per-roll samples in ensureEntitlement; outcomes are drawn once at creation and
	 * stored on the entitlement.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	/**
	 * In-memory status per player, read by createClientSnapshot for active_status; not written to
	 * storage.
	 */
	private static final Map<UUID, RuntimeStatus> RUNTIME_STATUS = new HashMap<>();
	/**
	 * Per-player rate-limit windows, created lazily by allowAction and dropped on logout.
	 */
	private static final Map<UUID, ActionRatePair> ACTION_RATES = new HashMap<>();
	/**
	 * Time of the last milestone message per player, used by notifyMilestone to throttle messages
	 * to one per 5 seconds.
	 */
	private static final Map<UUID, Long> LAST_NOTIFICATION_MILLIS = new HashMap<>();
	/**
	 * End time of the last successful progress persist per player; isProgressCheckpointDue
	 * compares against it.
	 */
	private static final Map<UUID, Long> LAST_PROGRESS_CHECKPOINT_MILLIS = new HashMap<>();
	/**
	 * Daily period start whose presence pass last persisted; lets processAuthenticatedPresence
	 * skip repeat work within the same day.
	 */
	private static final Map<UUID, Long> DURABLE_LOGIN_PRESENCE_PERIODS = new HashMap<>();

	private EngagementRewardsService() {}

	/**
	 * Marks the player as not active until setRuntimeStatus says otherwise, runs a repair presence
	 * pass that ignores the per-day skip, acknowledges markers already in the saved player file,
	 * then retries started claims through reconcile.
	 */
	public static void onLogin(ServerPlayerEntity player, long now) {
		requirePlayer(player);
		requireNow(now);
		RUNTIME_STATUS.put(player.func_110124_au(), new RuntimeStatus(false, true));
		processAuthenticatedPresence(player, now, true);
		EngagementRewardsSavedData data = data(player);
		EngagementRewardsSavedData.AccountRecord account = data.account(player.func_110124_au());
		acknowledgeDurablePlayerMarkers(player, data, account);
		reconcile(player);
	}

	public static void onAuthenticatedPresence(ServerPlayerEntity player, long now) {
		requirePlayer(player);
		requireNow(now);
		processAuthenticatedPresence(player, now, false);
	}

	/**
	 * Records today's login, the login streak and any progress entitlements, then persists once
	 * when anything changed or the day is not yet durable. With repairCurrent false, a day already
	 * persisted returns at once.
	 */
	private static void processAuthenticatedPresence(ServerPlayerEntity player, long now, boolean repairCurrent) {
		EngagementRewardsSavedData data = data(player);
		EngagementRewardsSavedData.AccountRecord account = data.account(player.func_110124_au());
		EngagementRewardsConfig.Values config = IceeRamenConfig.getEngagementRewardsConfig();
		long currentDaily = EngagementRewardPeriod.dailyStart(now, config.dailyResetHourUtc.get());
		Long durablePeriod = DURABLE_LOGIN_PRESENCE_PERIODS.get(player.func_110124_au());
		// The early return skips streak and progress checks too; callers needing a fresh pass on
		// the same day pass repairCurrent true, as onLogin and completeOperatorDailyActiveTime do.
		if (!repairCurrent && durablePeriod != null && durablePeriod.longValue() == currentDaily) {
			return;
		}
		// Periods roll forward first so the day index and the entitlement period starts below use
		// the current daily and weekly starts.
		boolean critical = ensurePeriods(account, data, now);
		// currentDayIndex returns −1 when now lies in a different week than the stored one; then
		// no day is marked.
		int dayIndex = currentDayIndex(account, now);
		if (dayIndex >= 0 && !account.weeklyDayLoggedIn[dayIndex]) {
			account.weeklyDayLoggedIn[dayIndex] = true;
			data.touch(account);
			critical = true;
		}
		// ensureEntitlement returns null when the id already exists, so critical is raised only on
		// the first creation in this daily period.
		EngagementRewardsSavedData.Entitlement login = ensureEntitlement(player, data, account,
				"daily", DAILY_LOGIN, account.dailyPeriodStart, now, config.dailyLogin);
		critical |= login != null;
		// The transition from EngagementLoginStreak.advance is copied into the account only when
		// it reports a state change, so repeated calls within a day leave the streak fields as
		// they are.
		EngagementLoginStreak.Transition streak = EngagementLoginStreak.advance(account.lastLoginDailyPeriodStart,
				account.loginStreakCycleDays, currentDaily);
		if (streak.isStateChanged()) {
			account.lastLoginDailyPeriodStart = streak.getLastDailyPeriodStart();
			account.loginStreakCycleDays = streak.getCycleProgress();
			data.touch(account);
			critical = true;
		}
		String streakId = null;
		if (streak.shouldEnsureReward()) {
			// The streak id is passed to persistCritical so the journal write names the
			// entitlement that may have just been created.
			streakId = entitlementId(player.func_110124_au(), "daily", currentDaily, LOGIN_STREAK_7);
			EngagementRewardsSavedData.Entitlement streakReward = ensureEntitlement(player, data, account,
					"daily", LOGIN_STREAK_7, currentDaily, now, config.loginStreak7);
			critical |= streakReward != null;
		}
		critical |= ensureProgressEntitlements(player, data, account, now);
		critical |= pruneClaimedHistory(account, data, now);
		// The persist is skipped only when nothing changed and today was already recorded. On a
		// successful persist the day and checkpoint time are stored; on failure neither map
		// changes, so the next call retries.
		boolean durable = !critical && durablePeriod != null && durablePeriod.longValue() == currentDaily;
		if (!durable && persistCritical(player, data, account, streakId)) {
			DURABLE_LOGIN_PRESENCE_PERIODS.put(player.func_110124_au(), currentDaily);
			LAST_PROGRESS_CHECKPOINT_MILLIS.put(player.func_110124_au(), now);
		}
	}

	/**
	 * Unlike onLogin, this returns quietly when the player or its server is missing, and replaces
	 * a non-positive time with the current clock.
	 */
	public static void onLogout(ServerPlayerEntity player, long now) {
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		if (now <= 0L) {
			now = System.currentTimeMillis();
		}
		EngagementRewardsSavedData data = data(player);
		EngagementRewardsSavedData.AccountRecord account = data.account(player.func_110124_au());
		// Pending claims are retried and the account is persisted before the in-memory entries go,
		// so a later login starts with fresh rate windows, notification throttle and checkpoint
		// state.
		reconcile(player);
		persistCritical(player, data, account, null);
		RUNTIME_STATUS.remove(player.func_110124_au());
		ACTION_RATES.remove(player.func_110124_au());
		LAST_NOTIFICATION_MILLIS.remove(player.func_110124_au());
		LAST_PROGRESS_CHECKPOINT_MILLIS.remove(player.func_110124_au());
		DURABLE_LOGIN_PRESENCE_PERIODS.remove(player.func_110124_au());
	}

	/**
	 * Drops every per-player map and the journal's own in-memory state, so a restarted server
	 * rebuilds all of it from storage.
	 */
	public static void onServerStopped() {
		RUNTIME_STATUS.clear();
		ACTION_RATES.clear();
		LAST_NOTIFICATION_MILLIS.clear();
		LAST_PROGRESS_CHECKPOINT_MILLIS.clear();
		DURABLE_LOGIN_PRESENCE_PERIODS.clear();
		EngagementRewardAccountJournal.clearRuntimeState();
	}

	/**
	 * Copies the marker compound onto the replacement entity so a delivery applied but not yet
	 * acknowledged is still seen by attemptDelivery's marker check and is not granted twice. With
	 * no markers present the clone is left unchanged.
	 */
	public static void copyPlayerMarkersForClone(ServerPlayerEntity original, ServerPlayerEntity clone) {
		if (original == null || clone == null) {
			return;
		}
		CompoundNBT source = original.getPersistentData();
		if (source.func_150297_b(PLAYER_MARKERS, TAG_COMPOUND)) {
			clone.getPersistentData().func_218657_a(PLAYER_MARKERS,
					source.func_74775_l(PLAYER_MARKERS).func_74737_b());
		}
	}

	/**
	 * Splits the interval at each daily and weekly reset and spreads min(activeMillis, elapsed)
	 * across the pieces by elapsed time. For a 2-hour interval with 1 hour active and a reset 30
	 * minutes in, the first piece gets 3,600,000 × 1,800,000 / 7,200,000 = 900,000 ms and the
	 * second gets the remaining 2,700,000.
	 */
	public static void recordActiveInterval(ServerPlayerEntity player, long startEpochMs, long endEpochMs,
			long activeMillis) {
		requirePlayer(player);
		// A non-positive start, an empty or reversed interval, or no activity records nothing, so
		// the credit below is at least 1.
		if (startEpochMs <= 0L || endEpochMs <= startEpochMs || activeMillis <= 0L) {
			return;
		}
		long elapsed = endEpochMs - startEpochMs;
		long credit = Math.min(activeMillis, elapsed);
		if (credit <= 0L) {
			return;
		}
		EngagementRewardsSavedData data = data(player);
		EngagementRewardsSavedData.AccountRecord account = data.account(player.func_110124_au());
		EngagementRewardsConfig.Values config = IceeRamenConfig.getEngagementRewardsConfig();
		long credited = 0L;
		boolean critical = false;
		long cursor = startEpochMs;
		while (cursor < endEpochMs) {
			long nextDaily = EngagementRewardPeriod.nextDailyStart(cursor, config.dailyResetHourUtc.get());
			long nextWeekly = EngagementRewardPeriod.nextWeeklyStart(cursor,
					config.dailyResetHourUtc.get(), config.weeklyResetIsoDay.get());
			long segmentEnd = Math.min(endEpochMs, Math.min(nextDaily, nextWeekly));
			// Guards against period helpers that do not move past the cursor, which would
			// otherwise loop forever.
			if (segmentEnd <= cursor) {
				throw new IllegalStateException("Engagement reward period did not advance.");
			}
			// Credit is computed cumulatively from the interval start and differenced, so rounding
			// down never piles up; the last piece reaches the full credit because its numerator
			// equals elapsed.
			long cumulative = proportionalCredit(credit, segmentEnd - startEpochMs, elapsed);
			long segmentCredit = Math.max(0L, cumulative - credited);
			// Periods only move forward, so a piece older than the stored period leaves them alone
			// and periodContains rejects it below.
			critical |= ensurePeriods(account, data, cursor);
			// Credit for a piece outside the stored periods is dropped, yet credited still
			// advances so later pieces are not given it.
			if (segmentCredit > 0L && periodContains(account, cursor, config)) {
				long consistencyThreshold = minutesMillis(config.consistencyMinutes.get());
				int dayIndex = currentDayIndex(account, cursor);
				int beforeDays = account.qualifyingDays(consistencyThreshold);
				// Totals are capped at one day (86,400,000 ms) for the daily and per-day values
				// and one week (604,800,000 ms) for the weekly value.
				account.dailyActiveMillis = boundedTimeAdd(account.dailyActiveMillis, segmentCredit, 86_400_000L);
				account.weeklyActiveMillis = boundedTimeAdd(account.weeklyActiveMillis, segmentCredit, 604_800_000L);
				if (dayIndex >= 0) {
					account.weeklyDayLoggedIn[dayIndex] = true;
					account.weeklyDayActiveMillis[dayIndex] = boundedTimeAdd(
							account.weeklyDayActiveMillis[dayIndex], segmentCredit, 86_400_000L);
				}
				data.analytics.activeMillis = EngagementRewardsSavedData.cappedAdd(data.analytics.activeMillis,
						segmentCredit);
				// A day crossing the consistency threshold raises qualifyingDays by one and is
				// counted once in the analytics.
				int afterDays = account.qualifyingDays(consistencyThreshold);
				if (afterDays > beforeDays) {
					data.analytics.qualifyingDayTransitions = EngagementRewardsSavedData.increment(
							data.analytics.qualifyingDayTransitions);
				}
				data.touch(account);
				// Milestones reached in this piece get segmentEnd as their eligible time rather
				// than the interval end.
				critical |= ensureProgressEntitlements(player, data, account, segmentEnd);
			}
			credited = cumulative;
			cursor = segmentEnd;
		}
		Long lastCheckpoint = LAST_PROGRESS_CHECKPOINT_MILLIS.get(player.func_110124_au());
		// Progress-only changes wait for the phase-shifted minute window; a period rollover or a
		// new entitlement persists at once.
		boolean checkpointDue = isProgressCheckpointDue(player.func_110124_au(), lastCheckpoint, endEpochMs);
		if (critical || checkpointDue) {
			if (persistCritical(player, data, account, null)) {
				LAST_PROGRESS_CHECKPOINT_MILLIS.put(player.func_110124_au(), endEpochMs);
			}
		}
	}

	/**
	 * Due when there is no prior checkpoint, the clock moved backwards or at least 60 s have
	 * passed; otherwise when the phase-shifted minute index advanced. With phase 15,000 and last
	 * 100,000 the index is 1; at 130,000 it is still 1 (not due), at 140,000 it is 2 (due).
	 */
	static boolean isProgressCheckpointDue(UUID accountId, Long lastCheckpointMillis, long nowMillis) {
		if (accountId == null || lastCheckpointMillis == null) {
			return true;
		}
		long last = lastCheckpointMillis.longValue();
		if (nowMillis < last || nowMillis - last >= PROGRESS_CHECKPOINT_INTERVAL_MILLIS) {
			return true;
		}
		long phase = progressCheckpointPhaseMillis(accountId);
		long lastWindow = Math.floorDiv(last - phase, PROGRESS_CHECKPOINT_INTERVAL_MILLIS);
		long currentWindow = Math.floorDiv(nowMillis - phase, PROGRESS_CHECKPOINT_INTERVAL_MILLIS);
		return currentWindow > lastWindow;
	}

	/**
	 * Mixes both halves of the UUID; floorMod keeps the phase in 0 to 59,999 even when the mixed
	 * value is negative. A null id gives phase 0.
	 */
	static long progressCheckpointPhaseMillis(UUID accountId) {
		if (accountId == null) {
			return 0L;
		}
		long mixed = accountId.getMostSignificantBits()
				^ Long.rotateLeft(accountId.getLeastSignificantBits(), 21);
		return Math.floorMod(mixed, PROGRESS_CHECKPOINT_INTERVAL_MILLIS);
	}

	/**
	 * Only the AFK analytics total changes; account progress and entitlements are untouched.
	 */
	public static void recordAfkInterval(ServerPlayerEntity player, long afkMillis) {
		requirePlayer(player);
		if (afkMillis <= 0L) {
			return;
		}
		EngagementRewardsSavedData data = data(player);
		data.analytics.afkMillis = EngagementRewardsSavedData.cappedAdd(data.analytics.afkMillis, afkMillis);
		data.func_76185_a();
	}

	/**
	 * Normalises the flags so exactly one is true: active needs active and not afk. The account is
	 * touched on any change, including the first call when prior is null.
	 */
	public static void setRuntimeStatus(ServerPlayerEntity player, boolean active, boolean afk) {
		requirePlayer(player);
		boolean activeNow = active && !afk;
		boolean afkNow = afk || !active;
		RuntimeStatus next = new RuntimeStatus(activeNow, afkNow);
		RuntimeStatus prior = RUNTIME_STATUS.put(player.func_110124_au(), next);
		if (!next.equals(prior)) {
			EngagementRewardsSavedData data = data(player);
			data.touch(data.account(player.func_110124_au()));
		}
	}

	/**
	 * Runs after a player save so markers just written to disk can complete deliveries; an account
	 * missing from the data is left alone.
	 */
	public static void onPlayerSaved(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		EngagementRewardsSavedData data = data(player);
		EngagementRewardsSavedData.AccountRecord account = data.findAccount(player.func_110124_au());
		if (account != null) {
			acknowledgeDurablePlayerMarkers(player, data, account);
		}
	}

	/**
	 * Retries only claims already started and not yet claimed, oldest period first. Entitlements
	 * nobody has tried to claim stay untouched for the client to claim.
	 */
	public static void reconcile(ServerPlayerEntity player) {
		requirePlayer(player);
		EngagementRewardsSavedData data = data(player);
		EngagementRewardsSavedData.AccountRecord account = data.account(player.func_110124_au());
		acknowledgeDurablePlayerMarkers(player, data, account);
		List<EngagementRewardsSavedData.Entitlement> pending = new ArrayList<>();
		for (EngagementRewardsSavedData.Entitlement entitlement : account.entitlements.values()) {
			if (!entitlement.isClaimed() && entitlement.claimStartedAt > 0L) {
				pending.add(entitlement);
			}
		}
		Collections.sort(pending, ENTITLEMENT_ORDER);
		long now = System.currentTimeMillis();
		for (EngagementRewardsSavedData.Entitlement entitlement : pending) {
			attemptDelivery(player, data, account, entitlement, now);
		}
	}

	/**
	 * Creates an entitlement in a synthetic period chosen by instance, without analytics or
	 * notification. An existing entitlement gives created false but is still persisted, and the
	 * result carries its current state.
	 */
	public static OperatorTestEntitlementResult createOperatorTestEntitlement(ServerPlayerEntity player,
			String milestone, long instance) {
		requirePlayer(player);
		if (!isKnownMilestone(milestone)) {
			throw new IllegalArgumentException("Unknown engagement reward milestone.");
		}
		long periodStart = operatorTestPeriodStart(instance);
		EngagementRewardsSavedData data = data(player);
		EngagementRewardsSavedData.AccountRecord account = data.account(player.func_110124_au());
		// Refuses a synthetic period equal to either stored production period start, keeping test
		// ids apart from real ones.
		if (periodStart == account.dailyPeriodStart || periodStart == account.weeklyPeriodStart) {
			throw new IllegalStateException("Operator-test identity overlaps a production reward period.");
		}
		String track = isDaily(milestone) ? "daily" : "weekly";
		String id = entitlementId(player.func_110124_au(), track, periodStart, milestone);
		EngagementRewardsSavedData.Entitlement entitlement = account.entitlement(id);
		boolean created = false;
		if (entitlement == null) {
			entitlement = ensureEntitlement(player, data, account, track, milestone, periodStart,
					System.currentTimeMillis(), rewardValues(IceeRamenConfig.getEngagementRewardsConfig(), milestone),
					false);
			created = entitlement != null;
		}
		boolean durable = entitlement != null && persistCritical(player, data, account, id);
		return new OperatorTestEntitlementResult(created, durable, id,
				entitlement == null ? "unavailable" : entitlement.state());
	}

	/**
	 * Tops daily active time up to the configured target. With a 180-minute target (10,800,000 ms)
	 * and 9,000,000 ms already active, 1,800,000 ms is added to the daily, weekly and today's
	 * totals.
	 */
	public static OperatorDailyCompletionResult completeOperatorDailyActiveTime(ServerPlayerEntity player) {
		requirePlayer(player);
		long now = System.currentTimeMillis();
		processAuthenticatedPresence(player, now, true);
		EngagementRewardsSavedData data = data(player);
		EngagementRewardsSavedData.AccountRecord account = data.account(player.func_110124_au());
		EngagementRewardsConfig.Values config = IceeRamenConfig.getEngagementRewardsConfig();
		ensurePeriods(account, data, now);
		int dayIndex = currentDayIndex(account, now);
		// period_mismatch is returned when now is outside the stored week or day; nothing is
		// credited.
		if (dayIndex < 0 || !periodContains(account, now, config)) {
			return new OperatorDailyCompletionResult(false, "period_mismatch", 0, 0L,
					account.dailyActiveMillis, account.weeklyActiveMillis, 0);
		}
		int targetMinutes = config.dailyTargetMinutes.get();
		long targetMillis = minutesMillis(targetMinutes);
		long missingMillis = Math.max(0L, targetMillis - account.dailyActiveMillis);
		int entitlementCountBefore = account.entitlements.size();
		if (missingMillis > 0L) {
			account.dailyActiveMillis = boundedTimeAdd(account.dailyActiveMillis, missingMillis, 86_400_000L);
			account.weeklyActiveMillis = boundedTimeAdd(account.weeklyActiveMillis, missingMillis, 604_800_000L);
			account.weeklyDayLoggedIn[dayIndex] = true;
			account.weeklyDayActiveMillis[dayIndex] = boundedTimeAdd(
					account.weeklyDayActiveMillis[dayIndex], missingMillis, 86_400_000L);
			data.touch(account);
		}
		// Entitlements unlocked here skip analytics and notification because productionEligibility
		// is false.
		ensureProgressEntitlements(player, data, account, now, false);
		// unlocked is the growth in the entitlement map during this call; nothing is removed in
		// between.
		int unlocked = Math.max(0, account.entitlements.size() - entitlementCountBefore);
		boolean durable = persistCritical(player, data, account, null);
		if (durable) {
			LAST_PROGRESS_CHECKPOINT_MILLIS.put(player.func_110124_au(), now);
		}
		return new OperatorDailyCompletionResult(durable,
				durable ? (missingMillis > 0L ? "completed" : "already_complete") : "storage_unavailable",
				targetMinutes, missingMillis, account.dailyActiveMillis, account.weeklyActiveMillis, unlocked);
	}

	/**
	 * Instance 1 maps to BASE + 1, instance 2 to BASE + 3; values outside the range throw before
	 * any data is touched.
	 */
	static long operatorTestPeriodStart(long instance) {
		if (instance < MIN_OPERATOR_TEST_INSTANCE || instance > MAX_OPERATOR_TEST_INSTANCE) {
			throw new IllegalArgumentException("Operator-test instance is outside its supported range.");
		}
		return OPERATOR_TEST_PERIOD_BASE + instance * 2L - 1L;
	}

	/**
	 * Subtraction binds tighter than &, so the parity test applies to the offset: BASE + 3 passes,
	 * BASE + 2 and BASE itself fail.
	 */
	static boolean isOperatorTestPeriod(long periodStart) {
		return periodStart > OPERATOR_TEST_PERIOD_BASE
				&& periodStart <= OPERATOR_TEST_PERIOD_LAST
				&& (periodStart - OPERATOR_TEST_PERIOD_BASE & 1L) == 1L;
	}

	/**
	 * Order matters: input validation, period roll, rate limit, refresh, nonce replay, revision
	 * window, action, receipt. Rejections before the nonce check store no receipt, so retrying the
	 * same nonce is handled as new.
	 */
	public static ActionResult handleAction(ServerPlayerEntity player, String action,
			String entitlementId, UUID nonce, long expectedRevision) {
		requirePlayer(player);
		String safeAction = boundedAction(action);
		// The diagnostics scope closes on every return path through try-with-resources.
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.beginCritical(
				actionDiagnosticOperation(safeAction), 1L, "engagement_request")) {
			// A null or all-zero nonce cannot identify a request, and a negative revision can
			// never match, so both are rejected before any lookup.
			if (nonce == null || nonce.getMostSignificantBits() == 0L && nonce.getLeastSignificantBits() == 0L
					|| expectedRevision < 0L) {
				return result(player, false, false, "invalid_request");
			}
			String safeId = entitlementId == null ? "" : entitlementId;
			if (safeId.length() > MAX_ENTITLEMENT_ID_LENGTH) {
				return result(player, false, false, "invalid_request");
			}
			EngagementRewardsSavedData data = data(player);
			EngagementRewardsSavedData.AccountRecord account = data.account(player.func_110124_au());
			ensurePeriods(account, data, System.currentTimeMillis());
			// Refresh and mutation calls draw on separate windows; unknown and invalid actions
			// spend from the mutation window.
			if (!allowAction(player.func_110124_au(), ACTION_REFRESH.equals(safeAction))) {
				return result(player, false, false, "rate_limited");
			}
			if (ACTION_REFRESH.equals(safeAction)) {
				return result(player, true, false, "ok");
			}
			// A stored receipt for this nonce returns its earlier code as a replay without acting
			// again; the same nonce with different action, id or revision is a conflict.
			EngagementRewardsSavedData.RequestReceipt prior = account.request(nonce);
			if (prior != null) {
				data.analytics.replayedPackets = EngagementRewardsSavedData.increment(data.analytics.replayedPackets);
				data.func_76185_a();
				if (!prior.matches(safeAction, safeId, expectedRevision)) {
					return result(player, false, true, "nonce_conflict");
				}
				return result(player, true, true, prior.resultCode);
			}
			// Revisions ahead of the account, or more than 600 behind, are rejected but still
			// stored as a receipt so a retry returns the same code.
			if (expectedRevision > account.revision
					|| account.revision - expectedRevision > MAX_STALE_REVISION_DELTA) {
				return recordActionResult(player, data, account, nonce, safeAction, safeId,
						expectedRevision, false,
						expectedRevision > account.revision ? "future_revision" : "stale_revision");
			}
			boolean accepted = true;
			String code;
			long now = System.currentTimeMillis();
			if (ACTION_CLAIM_ONE.equals(safeAction)) {
				data.analytics.individualClaims = EngagementRewardsSavedData.increment(data.analytics.individualClaims);
				EngagementRewardsSavedData.Entitlement entitlement = account.entitlement(safeId);
				// The id must resolve in this account and carry this player's UUID; anything else
				// is unknown_entitlement.
				if (entitlement == null || !player.func_110124_au().equals(entitlement.playerId)) {
					accepted = false;
					code = "unknown_entitlement";
				} else if (entitlement.isClaimed()) {
					data.analytics.duplicateClaims = EngagementRewardsSavedData.increment(data.analytics.duplicateClaims);
					code = "already_claimed";
				} else {
					code = attemptDelivery(player, data, account, entitlement, now);
				}
			} else if (ACTION_CLAIM_ALL.equals(safeAction)) {
				// claim_all takes no entitlement id; a non-empty id is invalid_request.
				if (!safeId.isEmpty()) {
					accepted = false;
					code = "invalid_request";
				} else {
					data.analytics.claimAllRequests = EngagementRewardsSavedData.increment(data.analytics.claimAllRequests);
					code = claimAll(player, data, account, now);
				}
			} else {
				accepted = false;
				code = "unknown_action";
			}
			// Every code reached here, including rejections, is stored against the nonce.
			return recordActionResult(player, data, account, nonce, safeAction,
					safeId, expectedRevision, accepted, code);
		}
	}

	/**
	 * Brings periods and progress entitlements up to date and persists if they changed, then
	 * builds the client view; every action reply passes through here.
	 */
	public static CompoundNBT createClientSnapshot(ServerPlayerEntity player) {
		requirePlayer(player);
		long now = System.currentTimeMillis();
		processAuthenticatedPresence(player, now, false);
		EngagementRewardsSavedData data = data(player);
		EngagementRewardsSavedData.AccountRecord account = data.account(player.func_110124_au());
		boolean critical = ensurePeriods(account, data, now);
		critical |= ensureProgressEntitlements(player, data, account, now);
		if (critical) {
			persistCritical(player, data, account, null);
		}
		EngagementRewardsConfig.Values config = IceeRamenConfig.getEngagementRewardsConfig();
		long dailyCheckpoint = minutesMillis(config.dailyCheckpointMinutes.get());
		long dailyTarget = minutesMillis(config.dailyTargetMinutes.get());
		long weeklyCheckpoint = minutesMillis(config.weeklyCheckpointMinutes.get());
		long weeklyTarget = minutesMillis(config.weeklyTargetMinutes.get());
		long consistencyThreshold = minutesMillis(config.consistencyMinutes.get());
		int qualifyingDays = account.qualifyingDays(consistencyThreshold);
		CompoundNBT root = new CompoundNBT();
		root.func_74768_a("schema_version", CLIENT_SCHEMA_VERSION);
		root.func_74772_a("revision", account.revision);
		RuntimeStatus status = RUNTIME_STATUS.get(player.func_110124_au());
		// A player with no recorded status is shown as afk.
		root.func_74778_a("active_status", status != null && status.active ? "active" : "afk");
		root.func_74768_a("stat_reset_tokens", ShinobiBuildSystem.getStatResetTokens(player));
		CompoundNBT daily = new CompoundNBT();
		daily.func_74772_a("active_seconds", secondsFloor(account.dailyActiveMillis));
		daily.func_74772_a("checkpoint_seconds", secondsFloor(dailyCheckpoint));
		daily.func_74772_a("target_seconds", secondsFloor(dailyTarget));
		// With a 150-minute checkpoint and 180-minute target, 160 active minutes gives tier 1 and
		// next_remaining_seconds 1,200.
		daily.func_74768_a("tier", account.dailyActiveMillis >= dailyTarget ? 2
				: account.dailyActiveMillis >= dailyCheckpoint ? 1 : 0);
		// Remaining times round up while progress rounds down. Because targets are whole seconds,
		// ceil of the millisecond gap equals the difference of floored seconds that validProgress
		// expects: checkpoint 9,000,000 ms and active 8,999,500 ms give 1 = 9,000 − 8,999.
		daily.func_74772_a("reset_remaining_seconds", secondsCeil(EngagementRewardPeriod.millisUntilDailyReset(now,
				config.dailyResetHourUtc.get())));
		daily.func_74772_a("next_remaining_seconds", secondsCeil(Math.max(0L,
				(account.dailyActiveMillis < dailyCheckpoint ? dailyCheckpoint : dailyTarget)
						- account.dailyActiveMillis)));
		String currentStreakId = entitlementId(player.func_110124_au(), "daily",
				account.dailyPeriodStart, LOGIN_STREAK_7);
		// When the seventh login has reset the cycle to 0 today and today's streak entitlement
		// exists, 7 is shown instead of 0.
		boolean completedCurrentStreak = account.loginStreakCycleDays == 0
				&& account.lastLoginDailyPeriodStart == account.dailyPeriodStart
				&& account.entitlement(currentStreakId) != null;
		int displayedStreakDays = completedCurrentStreak ? 7
				: account.loginStreakCycleDays;
		daily.func_74768_a("login_streak_days", displayedStreakDays);
		daily.func_74768_a("login_streak_required_days", 7);
		daily.func_74768_a("login_streak_remaining_days",
				Math.max(0, 7 - displayedStreakDays));
		root.func_218657_a("daily", daily);
		CompoundNBT weekly = new CompoundNBT();
		weekly.func_74772_a("active_seconds", secondsFloor(account.weeklyActiveMillis));
		weekly.func_74772_a("checkpoint_seconds", secondsFloor(weeklyCheckpoint));
		weekly.func_74772_a("target_seconds", secondsFloor(weeklyTarget));
		weekly.func_74768_a("tier", account.weeklyActiveMillis >= weeklyTarget ? 2
				: account.weeklyActiveMillis >= weeklyCheckpoint ? 1 : 0);
		weekly.func_74772_a("reset_remaining_seconds", secondsCeil(EngagementRewardPeriod.millisUntilWeeklyReset(now,
				config.dailyResetHourUtc.get(), config.weeklyResetIsoDay.get())));
		weekly.func_74772_a("next_remaining_seconds", secondsCeil(Math.max(0L,
				(account.weeklyActiveMillis < weeklyCheckpoint ? weeklyCheckpoint : weeklyTarget)
						- account.weeklyActiveMillis)));
		weekly.func_74768_a("qualifying_days", qualifyingDays);
		weekly.func_74768_a("consistency_required_days", config.consistencyDays.get());
		weekly.func_74772_a("consistency_seconds", secondsFloor(consistencyThreshold));
		root.func_218657_a("weekly", weekly);
		ListNBT days = new ListNBT();
		int currentDay = currentDayIndex(account, now);
		for (int index = 0; index < 7; index++) {
			CompoundNBT day = new CompoundNBT();
			day.func_74768_a("day_index", index);
			day.func_74772_a("active_seconds", secondsFloor(account.weeklyDayActiveMillis[index]));
			day.func_74757_a("logged_in", account.weeklyDayLoggedIn[index]);
			day.func_74757_a("qualified", account.weeklyDayActiveMillis[index] >= consistencyThreshold);
			day.func_74757_a("current", index == currentDay);
			days.add(day);
		}
		root.func_218657_a("consistency_days", days);
		ListNBT entitlements = new ListNBT();
		// The seven fixed rows come first in the order validateClientSnapshot requires; milestones
		// not yet reached appear as locked rows priced from the current config.
		String[] milestones = {DAILY_LOGIN, DAILY_150, DAILY_180, LOGIN_STREAK_7, WEEKLY_360,
				WEEKLY_480, WEEKLY_CONSISTENCY};
		int available = 0;
		int claimed = 0;
		int pending = 0;
		int locked = 0;
		for (String milestone : milestones) {
			long period = isDaily(milestone) ? account.dailyPeriodStart : account.weeklyPeriodStart;
			String track = isDaily(milestone) ? "daily" : "weekly";
			String id = entitlementId(player.func_110124_au(), track, period, milestone);
			EngagementRewardsSavedData.Entitlement actual = account.entitlement(id);
			CompoundNBT row = entitlementSnapshot(actual, id, track, milestone, period, config);
			String state = row.func_74779_i("state");
			if ("available".equals(state)) {
				available++;
			} else if ("claimed".equals(state)) {
				claimed++;
			} else if ("pending".equals(state)) {
				pending++;
			} else {
				locked++;
			}
			entitlements.add(row);
		}
		// Unclaimed entitlements from other periods, including operator-test ones, are listed
		// after the fixed rows, oldest first, until 64 rows in total.
		List<EngagementRewardsSavedData.Entitlement> inbox = new ArrayList<>();
		for (EngagementRewardsSavedData.Entitlement value : account.entitlements.values()) {
			if (!value.isClaimed() && !isCurrentDisplayed(account, value)) {
				inbox.add(value);
			}
		}
		Collections.sort(inbox, ENTITLEMENT_ORDER);
		for (EngagementRewardsSavedData.Entitlement value : inbox) {
			if (entitlements.size() >= 64) {
				break;
			}
			CompoundNBT row = entitlementSnapshot(value, value.id, value.track,
					value.milestone, value.periodStart, config);
			entitlements.add(row);
			if (value.claimStartedAt > 0L) {
				pending++;
			} else {
				available++;
			}
		}
		root.func_218657_a("entitlements", entitlements);
		CompoundNBT counts = new CompoundNBT();
		counts.func_74768_a("available", available);
		counts.func_74768_a("claimed", claimed);
		counts.func_74768_a("pending", pending);
		counts.func_74768_a("locked", locked);
		root.func_218657_a("counts", counts);
		return root;
	}

	/**
	 * Checks only the snapshot's own shape and consistency: exact key sets, NBT types, ranges,
	 * tiers, remaining times, day flags and counts that match row states. It returns false at the
	 * first mismatch and never reads server state.
	 */
	public static boolean validateClientSnapshot(CompoundNBT root) {
		if (root == null || !onlyKeys(root, "schema_version", "revision", "active_status",
				"daily", "weekly", "consistency_days", "entitlements", "counts",
				"stat_reset_tokens")
				|| !root.func_150297_b("schema_version", TAG_INT)
				|| root.func_74762_e("schema_version") != CLIENT_SCHEMA_VERSION
				|| !root.func_150297_b("revision", TAG_LONG)
				|| root.func_74763_f("revision") < 0L
				|| !root.func_150297_b("active_status", TAG_STRING)
				|| !root.func_150297_b("stat_reset_tokens", TAG_INT)
				|| root.func_74762_e("stat_reset_tokens") < 0
				|| !root.func_150297_b("daily", TAG_COMPOUND)
				|| !root.func_150297_b("weekly", TAG_COMPOUND)
				|| !root.func_150297_b("consistency_days", TAG_LIST)
				|| !root.func_150297_b("entitlements", TAG_LIST)
				|| !root.func_150297_b("counts", TAG_COMPOUND)) {
			return false;
		}
		String active = root.func_74779_i("active_status");
		if (!"active".equals(active) && !"afk".equals(active)) {
			return false;
		}
		CompoundNBT daily = root.func_74775_l("daily");
		CompoundNBT weekly = root.func_74775_l("weekly");
		if (!validProgress(daily, false) || !validProgress(weekly, true)
				|| !daily.func_150297_b("login_streak_days", TAG_INT)
				|| !daily.func_150297_b("login_streak_required_days", TAG_INT)
				|| !daily.func_150297_b("login_streak_remaining_days", TAG_INT)
				|| daily.func_74762_e("login_streak_required_days") != 7
				|| daily.func_74762_e("login_streak_days") < 0
				|| daily.func_74762_e("login_streak_days") > 7
				|| daily.func_74762_e("login_streak_remaining_days")
					!= 7 - daily.func_74762_e("login_streak_days")
				|| !onlyKeys(weekly, "active_seconds", "checkpoint_seconds", "target_seconds",
					"tier", "reset_remaining_seconds", "next_remaining_seconds",
					"qualifying_days", "consistency_required_days", "consistency_seconds")
				|| !weekly.func_150297_b("qualifying_days", TAG_INT)
				|| !weekly.func_150297_b("consistency_required_days", TAG_INT)
				|| !weekly.func_150297_b("consistency_seconds", TAG_LONG)
				|| weekly.func_74762_e("qualifying_days") < 0
				|| weekly.func_74762_e("qualifying_days") > 7
				|| weekly.func_74762_e("consistency_required_days") < 1
				|| weekly.func_74762_e("consistency_required_days") > 7
				|| weekly.func_74763_f("consistency_seconds") < 1L
				|| weekly.func_74763_f("consistency_seconds") > 86_400L) {
			return false;
		}
		ListNBT days = root.func_150295_c("consistency_days", TAG_COMPOUND);
		// Exactly seven compound entries, each with day_index equal to its position.
		if (days.size() != 7 || !days.isEmpty() && days.func_230528_d__() != TAG_COMPOUND) {
			return false;
		}
		int currentDays = 0;
		int qualifiedDays = 0;
		for (int index = 0; index < 7; index++) {
			CompoundNBT day = days.func_150305_b(index);
			if (!onlyKeys(day, "day_index", "active_seconds", "logged_in", "qualified",
					"current")
					|| !day.func_150297_b("day_index", TAG_INT)
					|| !day.func_150297_b("active_seconds", TAG_LONG)
					|| !day.func_150297_b("logged_in", TAG_BYTE)
					|| !day.func_150297_b("qualified", TAG_BYTE)
					|| !day.func_150297_b("current", TAG_BYTE)
					|| day.func_74762_e("day_index") != index
					|| day.func_74763_f("active_seconds") < 0L
					|| day.func_74763_f("active_seconds") > 86_400L) {
				return false;
			}
			boolean shouldQualify = day.func_74763_f("active_seconds")
					>= weekly.func_74763_f("consistency_seconds");
			// qualified must equal active_seconds ≥ consistency_seconds, and a qualified day must
			// be logged in. Exactly one day is current and the qualified total must equal
			// qualifying_days.
			if (day.func_74767_n("qualified") != shouldQualify
					|| day.func_74767_n("qualified") && !day.func_74767_n("logged_in")) {
				return false;
			}
			if (day.func_74767_n("qualified")) {
				qualifiedDays++;
			}
			if (day.func_74767_n("current")) {
				currentDays++;
			}
		}
		if (currentDays != 1 || qualifiedDays != weekly.func_74762_e("qualifying_days")) {
			return false;
		}
		ListNBT rows = root.func_150295_c("entitlements", TAG_COMPOUND);
		// Between 7 and 64 rows; the first seven must follow the fixed milestone order.
		if (rows.size() < 7 || rows.size() > 64
				|| !rows.isEmpty() && rows.func_230528_d__() != TAG_COMPOUND) {
			return false;
		}
		String[] requiredFirst = {DAILY_LOGIN, DAILY_150, DAILY_180, LOGIN_STREAK_7, WEEKLY_360,
				WEEKLY_480, WEEKLY_CONSISTENCY};
		Set<String> ids = new HashSet<>();
		int available = 0;
		int claimed = 0;
		int pending = 0;
		int locked = 0;
		long displayedDailyPeriod = Long.MIN_VALUE;
		long displayedWeeklyPeriod = Long.MIN_VALUE;
		for (int index = 0; index < rows.size(); index++) {
			CompoundNBT row = rows.func_150305_b(index);
			if (!onlyKeys(row, "id", "track", "milestone", "period_start_ms", "state",
					"requirement_seconds", "ryo", "rolls", "stat_reset_charges",
					"eligible_at_ms", "claimed_at_ms", "items", "outcomes")
					|| !row.func_150297_b("id", TAG_STRING) || !row.func_150297_b("track", TAG_STRING)
					|| !row.func_150297_b("milestone", TAG_STRING)
					|| !row.func_150297_b("period_start_ms", TAG_LONG)
					|| !row.func_150297_b("state", TAG_STRING)
					|| !row.func_150297_b("requirement_seconds", TAG_LONG)
					|| !row.func_150297_b("ryo", TAG_LONG) || !row.func_150297_b("rolls", TAG_INT)
					|| !row.func_150297_b("stat_reset_charges", TAG_INT)
					|| !row.func_150297_b("eligible_at_ms", TAG_LONG)
					|| !row.func_150297_b("claimed_at_ms", TAG_LONG)
					|| !row.func_150297_b("items", TAG_LIST)
					|| !row.func_150297_b("outcomes", TAG_LIST)) {
				return false;
			}
			String id = row.func_74779_i("id");
			String track = row.func_74779_i("track");
			String milestone = row.func_74779_i("milestone");
			String state = row.func_74779_i("state");
			long period = row.func_74763_f("period_start_ms");
			// Each row needs a well-formed unique id, a known milestone on its matching track, a
			// positive period, a known state and fields inside their ranges.
			if (!validEntitlementId(id) || !ids.add(id) || !isKnownMilestone(milestone)
					|| !(isDaily(milestone) ? "daily" : "weekly").equals(track)
					|| index < requiredFirst.length && !requiredFirst[index].equals(milestone)
					|| period <= 0L
					|| !"locked".equals(state) && !"available".equals(state)
					&& !"pending".equals(state) && !"claimed".equals(state)
					|| row.func_74763_f("requirement_seconds") < 0L
					|| row.func_74763_f("requirement_seconds") > 604_800L
					|| row.func_74763_f("ryo") < 0L || row.func_74763_f("ryo") > 1_000_000L
					|| row.func_74762_e("rolls") < 0 || row.func_74762_e("rolls") > 2
					|| row.func_74762_e("stat_reset_charges") < 0
					|| row.func_74762_e("stat_reset_charges") > 32
					|| row.func_74763_f("eligible_at_ms") < 0L
					|| row.func_74763_f("claimed_at_ms") < 0L) {
				return false;
			}
			// The first four rows share one daily period and the next three one weekly period;
			// inbox rows are not constrained.
			if (index < DAILY_MILESTONE_COUNT) {
				if (displayedDailyPeriod == Long.MIN_VALUE) {
					displayedDailyPeriod = period;
				} else if (displayedDailyPeriod != period) {
					return false;
				}
			} else if (index < requiredFirst.length) {
				if (displayedWeeklyPeriod == Long.MIN_VALUE) {
					displayedWeeklyPeriod = period;
				} else if (displayedWeeklyPeriod != period) {
					return false;
				}
			}
			ListNBT items = row.func_150295_c("items", TAG_COMPOUND);
			ListNBT outcomes = row.func_150295_c("outcomes", TAG_STRING);
			// Each row must carry some reward (items, ryo, rolls or charges), at most 10 items and
			// at most 2 outcomes.
			if (items.isEmpty() && row.func_74763_f("ryo") == 0L && row.func_74762_e("rolls") == 0
					&& row.func_74762_e("stat_reset_charges") == 0
					|| items.size() > 10
					|| !items.isEmpty() && items.func_230528_d__() != TAG_COMPOUND
					|| outcomes.size() > 2
					|| !outcomes.isEmpty() && outcomes.func_230528_d__() != TAG_STRING) {
				return false;
			}
			Set<String> itemIds = new HashSet<>();
			for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
				CompoundNBT item = items.func_150305_b(itemIndex);
				// Items must be allowlisted reward ids, distinct within the row, with a count from
				// 1 to 1,000,000.
				if (!onlyKeys(item, "item", "count") || !item.func_150297_b("item", TAG_STRING)
						|| !item.func_150297_b("count", TAG_INT)
						|| !isRewardItemId(item.func_74779_i("item"))
						|| !itemIds.add(item.func_74779_i("item"))
						|| item.func_74762_e("count") <= 0
						|| item.func_74762_e("count") > 1_000_000) {
					return false;
				}
			}
			for (int outcomeIndex = 0; outcomeIndex < outcomes.size(); outcomeIndex++) {
				String outcome = outcomes.func_150307_f(outcomeIndex);
				if (!"dna".equals(outcome) && !"clan".equals(outcome)) {
					return false;
				}
			}
			// Locked rows have no timestamps or outcomes. Other rows need an eligible time;
			// claimed rows reveal exactly rolls outcomes and have a claim time; pending and
			// available rows show neither.
			if ("locked".equals(state)) {
				if (!outcomes.isEmpty() || row.func_74763_f("eligible_at_ms") != 0L
						|| row.func_74763_f("claimed_at_ms") != 0L) {
					return false;
				}
				locked++;
			} else {
				if (row.func_74763_f("eligible_at_ms") <= 0L) {
					return false;
				}
				if ("claimed".equals(state)) {
					if (outcomes.size() != row.func_74762_e("rolls")
							|| row.func_74763_f("claimed_at_ms") <= 0L) {
						return false;
					}
					claimed++;
				} else {
					if (!outcomes.isEmpty() || row.func_74763_f("claimed_at_ms") != 0L) {
						return false;
					}
					if ("pending".equals(state)) {
						pending++;
					} else {
						available++;
					}
				}
			}
		}
		CompoundNBT counts = root.func_74775_l("counts");
		// Counts must equal the tallies and sum to the row count.
		return onlyKeys(counts, "available", "claimed", "pending", "locked")
				&& counts.func_150297_b("available", TAG_INT) && counts.func_150297_b("claimed", TAG_INT)
				&& counts.func_150297_b("pending", TAG_INT) && counts.func_150297_b("locked", TAG_INT)
				&& counts.func_74762_e("available") == available
				&& counts.func_74762_e("claimed") == claimed
				&& counts.func_74762_e("pending") == pending
				&& counts.func_74762_e("locked") == locked
				&& available + claimed + pending + locked == rows.size();
	}

	/**
	 * sample must be 0 to 99; samples below dnaPercent give dna. With 30, samples 0–29 give dna
	 * and 30–99 clan; 0 always gives clan and 100 always dna.
	 */
	public static String rollStandardOutcome(int sample, int dnaPercent) {
		if (sample < 0 || sample >= 100 || dnaPercent < 0 || dnaPercent > 100) {
			throw new IllegalArgumentException("Reward roll sample and probability must be percentages.");
		}
		return sample < dnaPercent ? "dna" : "clan";
	}

	/**
	 * The first call sets both periods and returns true. Later calls only move forward: a weekly
	 * rollover clears the weekly total, per-day times and login flags, a daily rollover clears the
	 * daily total, and a time before the stored periods changes nothing.
	 */
	private static boolean ensurePeriods(EngagementRewardsSavedData.AccountRecord account,
			EngagementRewardsSavedData data, long now) {
		EngagementRewardsConfig.Values config = IceeRamenConfig.getEngagementRewardsConfig();
		long daily = EngagementRewardPeriod.dailyStart(now, config.dailyResetHourUtc.get());
		long weekly = EngagementRewardPeriod.weeklyStart(now, config.dailyResetHourUtc.get(),
				config.weeklyResetIsoDay.get());
		if (!account.initialized) {
			account.initialized = true;
			account.dailyPeriodStart = daily;
			account.weeklyPeriodStart = weekly;
			data.touch(account);
			return true;
		}
		boolean changed = false;
		if (weekly > account.weeklyPeriodStart) {
			account.weeklyPeriodStart = weekly;
			account.weeklyActiveMillis = 0L;
			Arrays.fill(account.weeklyDayActiveMillis, 0L);
			Arrays.fill(account.weeklyDayLoggedIn, false);
			data.analytics.resetBoundaries = EngagementRewardsSavedData.increment(data.analytics.resetBoundaries);
			changed = true;
		}
		if (daily > account.dailyPeriodStart) {
			account.dailyPeriodStart = daily;
			account.dailyActiveMillis = 0L;
			data.analytics.resetBoundaries = EngagementRewardsSavedData.increment(data.analytics.resetBoundaries);
			changed = true;
		}
		if (changed) {
			data.touch(account);
		}
		return changed;
	}

	/**
	 * True only when the time lies in both stored periods; recordActiveInterval and
	 * completeOperatorDailyActiveTime credit time only then.
	 */
	private static boolean periodContains(EngagementRewardsSavedData.AccountRecord account, long time,
			EngagementRewardsConfig.Values config) {
		return EngagementRewardPeriod.dailyStart(time, config.dailyResetHourUtc.get()) == account.dailyPeriodStart
				&& EngagementRewardPeriod.weeklyStart(time, config.dailyResetHourUtc.get(),
						config.weeklyResetIsoDay.get()) == account.weeklyPeriodStart;
	}

	private static boolean ensureProgressEntitlements(ServerPlayerEntity player,
			EngagementRewardsSavedData data, EngagementRewardsSavedData.AccountRecord account, long now) {
		return ensureProgressEntitlements(player, data, account, now, true);
	}

	/**
	 * Each threshold is checked on its own, so passing both daily thresholds in one step creates
	 * both entitlements. Ids are fixed per period, so repeat calls create nothing and return
	 * false.
	 */
	private static boolean ensureProgressEntitlements(ServerPlayerEntity player,
			EngagementRewardsSavedData data, EngagementRewardsSavedData.AccountRecord account, long now,
			boolean productionEligibility) {
		EngagementRewardsConfig.Values config = IceeRamenConfig.getEngagementRewardsConfig();
		boolean changed = false;
		if (account.dailyActiveMillis >= minutesMillis(config.dailyCheckpointMinutes.get())) {
			changed |= ensureEntitlement(player, data, account, "daily", DAILY_150,
					account.dailyPeriodStart, now, config.daily150, productionEligibility) != null;
		}
		if (account.dailyActiveMillis >= minutesMillis(config.dailyTargetMinutes.get())) {
			changed |= ensureEntitlement(player, data, account, "daily", DAILY_180,
					account.dailyPeriodStart, now, config.daily180, productionEligibility) != null;
		}
		if (account.weeklyActiveMillis >= minutesMillis(config.weeklyCheckpointMinutes.get())) {
			changed |= ensureEntitlement(player, data, account, "weekly", WEEKLY_360,
					account.weeklyPeriodStart, now, config.weekly360, productionEligibility) != null;
		}
		if (account.weeklyActiveMillis >= minutesMillis(config.weeklyTargetMinutes.get())) {
			changed |= ensureEntitlement(player, data, account, "weekly", WEEKLY_480,
					account.weeklyPeriodStart, now, config.weekly480, productionEligibility) != null;
		}
		if (account.qualifyingDays(minutesMillis(config.consistencyMinutes.get()))
				>= config.consistencyDays.get()) {
			changed |= ensureEntitlement(player, data, account, "weekly", WEEKLY_CONSISTENCY,
				account.weeklyPeriodStart, now, config.weeklyConsistency,
				productionEligibility) != null;
		}
		return changed;
	}

	private static EngagementRewardsSavedData.Entitlement ensureEntitlement(ServerPlayerEntity player,
			EngagementRewardsSavedData data, EngagementRewardsSavedData.AccountRecord account,
			String track, String milestone, long periodStart, long now,
			EngagementRewardsConfig.RewardValues values) {
		return ensureEntitlement(player, data, account, track, milestone, periodStart, now, values, true);
	}

	/**
	 * Returns null when the id already exists, which callers read as "nothing new". Outcomes are
	 * rolled now with the current DNA percent, and the reward values and config version are stored
	 * on the entitlement, so later config changes do not alter it.
	 */
	private static EngagementRewardsSavedData.Entitlement ensureEntitlement(ServerPlayerEntity player,
			EngagementRewardsSavedData data, EngagementRewardsSavedData.AccountRecord account,
			String track, String milestone, long periodStart, long now,
			EngagementRewardsConfig.RewardValues values, boolean productionEligibility) {
		String id = entitlementId(player.func_110124_au(), track, periodStart, milestone);
		EngagementRewardsSavedData.Entitlement prior = account.entitlement(id);
		if (prior != null) {
			return null;
		}
		List<EngagementRewardsSavedData.ItemReward> items = rewardItems(values);
		int rollCount = values.rolls.get();
		List<String> outcomes = new ArrayList<>();
		int dnaPercent = IceeRamenConfig.getEngagementRewardsConfig().unidentifiedDnaPercent.get();
		for (int index = 0; index < rollCount; index++) {
			String outcome = rollStandardOutcome(SECURE_RANDOM.nextInt(100), dnaPercent);
			outcomes.add(outcome);
			if (productionEligibility && "dna".equals(outcome)) {
				data.analytics.dnaOutcomes = EngagementRewardsSavedData.increment(data.analytics.dnaOutcomes);
			} else if (productionEligibility) {
				data.analytics.clanOutcomes = EngagementRewardsSavedData.increment(data.analytics.clanOutcomes);
			}
		}
		// eligibleAt is at least 1, since 0 marks a locked row in snapshots.
		EngagementRewardsSavedData.Entitlement entitlement = new EngagementRewardsSavedData.Entitlement(
				id, player.func_110124_au(), track, milestone, periodStart,
				IceeRamenConfig.getEngagementRewardsConfig().configVersion.get(),
				Math.max(1L, now),
				requirementSeconds(IceeRamenConfig.getEngagementRewardsConfig(), milestone),
				values.ryo.get().longValue(), items, outcomes, values.statResetCharges.get());
		account.putEntitlement(entitlement);
		if (productionEligibility) {
			incrementEligibilityAnalytics(data, milestone);
		}
		data.touch(account);
		if (productionEligibility) {
			notifyMilestone(player, now);
		}
		return entitlement;
	}

	/**
	 * Tries every unclaimed entitlement, oldest first, and keeps going after failures. It returns
	 * no_rewards when there are none, ok when all are now claimed, pending when none are, and
	 * partial_pending otherwise.
	 */
	private static String claimAll(ServerPlayerEntity player, EngagementRewardsSavedData data,
			EngagementRewardsSavedData.AccountRecord account, long now) {
		List<EngagementRewardsSavedData.Entitlement> values = new ArrayList<>();
		for (EngagementRewardsSavedData.Entitlement entitlement : account.entitlements.values()) {
			if (!entitlement.isClaimed()) {
				values.add(entitlement);
			}
		}
		Collections.sort(values, ENTITLEMENT_ORDER);
		if (values.isEmpty()) {
			return "no_rewards";
		}
		boolean pending = false;
		boolean completed = false;
		for (EngagementRewardsSavedData.Entitlement entitlement : values) {
			String result = attemptDelivery(player, data, account, entitlement, now);
			if (entitlement.isClaimed()) {
				completed = true;
			} else {
				pending = true;
			}
			if ("storage_unavailable".equals(result)) {
				pending = true;
			}
		}
		return pending ? (completed ? "partial_pending" : "pending") : "ok";
	}

	/**
	 * Claims in stages, each recorded before the next: start stamp, ryo, then items, outcomes,
	 * charges and marker in player data, then a player save whose on-disk marker sets
	 * playerDelivered. A retry resumes from whichever stage is incomplete.
	 */
	private static String attemptDelivery(ServerPlayerEntity player, EngagementRewardsSavedData data,
			EngagementRewardsSavedData.AccountRecord account,
			EngagementRewardsSavedData.Entitlement entitlement, long now) {
		if (entitlement.isClaimed()) {
			return "already_claimed";
		}
		// The first attempt's start time stays; a non-zero value is what makes reconcile retry
		// this entitlement.
		if (entitlement.claimStartedAt <= 0L) {
			entitlement.claimStartedAt = Math.max(1L, now);
		}
		entitlement.lastAttemptAt = Math.max(1L, now);
		if (entitlement.deliveryAttempts < Integer.MAX_VALUE) {
			entitlement.deliveryAttempts++;
		}
		data.touch(account);
		// The journal records the started claim before anything is granted; when storage fails
		// nothing is handed out.
		if (!persistCritical(player, data, account, entitlement.id)) {
			return "storage_unavailable";
		}
		CompoundNBT memoryMarker = marker(player, entitlement.id);
		InventoryPlan plan = null;
		// A marker already in player data means items and outcomes were applied earlier; planning
		// and granting are skipped so they are not given twice.
		if (!entitlement.playerDelivered && memoryMarker == null) {
			plan = InventoryPlan.plan(player.field_71071_by, entitlement.items);
			// Fit and overflow are checked before ryo, so a full inventory returns
			// pending_inventory with nothing granted in this call.
			if (!plan.valid || !canGrantOutcomes(player, entitlement.outcomes)
					|| !canGrantStatResetCharges(player, entitlement.statResetCharges)) {
				data.analytics.pendingDeliveries = EngagementRewardsSavedData.increment(
						data.analytics.pendingDeliveries);
				data.func_76185_a();
				return "pending_inventory";
			}
		}
		// A zero ryo amount counts as delivered without calling the economy service; a granted
		// amount is recorded and persisted before player rewards, so a retry does not pay it
		// again.
		if (!entitlement.ryoDelivered) {
			boolean granted = entitlement.ryo == 0L
					|| BossDropEconomyService.grantEngagementRewardRyo(player, entitlement.ryo,
						entitlement.id, now);
			if (!granted) {
				return "pending_economy";
			}
			entitlement.ryoDelivered = true;
			data.touch(account);
			if (!persistCritical(player, data, account, entitlement.id)) {
				return "storage_unavailable";
			}
		}
		if (!entitlement.playerDelivered && memoryMarker == null) {
			CompoundNBT persistent = player.getPersistentData();
			// Copies of DNA data, build data when charges are due, and the marker compound are
			// taken so a failure in the grants below can be undone.
			boolean hadDna = persistent.func_150297_b("iceeramen_dna", TAG_COMPOUND);
			CompoundNBT dnaBefore = hadDna
					? persistent.func_74775_l("iceeramen_dna").func_74737_b() : null;
			CompoundNBT buildBefore = entitlement.statResetCharges > 0
					? ShinobiBuildSystem.copyData(player) : null;
			boolean hadMarkers = persistent.func_150297_b(PLAYER_MARKERS, TAG_COMPOUND);
			CompoundNBT markersBefore = hadMarkers
					? persistent.func_74775_l(PLAYER_MARKERS).func_74737_b() : null;
			// apply fails when the inventory no longer equals the planned starting state, leaving
			// it unchanged.
			if (plan == null || !plan.apply(player.field_71071_by)) {
				return "pending_inventory";
			}
			try {
				grantOutcomes(player, entitlement.outcomes);
				if (entitlement.statResetCharges > 0) {
					ShinobiBuildSystem.addStatResetTokens(player, entitlement.statResetCharges);
				}
				putMarker(player, entitlement, now);
			} catch (RuntimeException exception) {
				if (hadDna) {
					persistent.func_218657_a("iceeramen_dna", dnaBefore);
				} else {
					persistent.func_82580_o("iceeramen_dna");
				}
				if (buildBefore != null) {
					ShinobiBuildSystem.restoreDataForTransactionalDelivery(player, buildBefore);
				}
				if (hadMarkers) {
					persistent.func_218657_a(PLAYER_MARKERS, markersBefore);
				} else {
					persistent.func_82580_o(PLAYER_MARKERS);
				}
				plan.rollback(player.field_71071_by);
				return "pending_player_delivery";
			}
		}
		// A failed player save is ignored here; acknowledgeDurablePlayerMarkers then reads the
		// saved file to decide whether the marker reached disk.
		if (!entitlement.playerDelivered) {
			try {
				ServerTargetedPersistence.savePlayer(player);
			} catch (RuntimeException ignored) {
			}
			acknowledgeDurablePlayerMarkers(player, data, account);
		}
		// Without a matching marker on disk, the in-memory marker remains so the next attempt
		// skips granting and only retries the save.
		if (!entitlement.playerDelivered) {
			data.analytics.pendingDeliveries = EngagementRewardsSavedData.increment(
					data.analytics.pendingDeliveries);
			data.func_76185_a();
			return "pending_save";
		}
		completeIfDelivered(player, data, account, entitlement, now);
		return entitlement.isClaimed() ? "ok" : "pending";
	}

	/**
	 * Reads the player's saved file and marks each undelivered entitlement whose marker there
	 * matches its id, player, config version and digest. Returns with nothing changed when
	 * forceFile fails, the file cannot be read or it has no markers.
	 */
	private static void acknowledgeDurablePlayerMarkers(ServerPlayerEntity player,
			EngagementRewardsSavedData data, EngagementRewardsSavedData.AccountRecord account) {
		File file = ServerTargetedPersistence.playerDataFile(player.func_184102_h(), player.func_110124_au());
		if (!ServerTargetedPersistence.forceFile(file)) {
			return;
		}
		CompoundNBT diskRoot;
		try {
			diskRoot = CompressedStreamTools.func_244263_a(file);
		} catch (IOException | RuntimeException exception) {
			return;
		}
		CompoundNBT forgeData = diskRoot.func_74775_l("ForgeData");
		if (!forgeData.func_150297_b(PLAYER_MARKERS, TAG_COMPOUND)) {
			return;
		}
		CompoundNBT diskMarkers = forgeData.func_74775_l(PLAYER_MARKERS);
		List<EngagementRewardsSavedData.Entitlement> acknowledged = new ArrayList<>();
		for (EngagementRewardsSavedData.Entitlement entitlement : account.entitlements.values()) {
			if (entitlement.playerDelivered || !diskMarkers.func_150297_b(entitlement.id, TAG_COMPOUND)) {
				continue;
			}
			CompoundNBT savedMarker = diskMarkers.func_74775_l(entitlement.id);
			if (!markerMatches(savedMarker, entitlement)) {
				continue;
			}
			entitlement.playerDelivered = true;
			completeIfDelivered(player, data, account, entitlement, System.currentTimeMillis());
			data.touch(account);
			acknowledged.add(entitlement);
		}
		// In-memory markers are removed only after the journal records the acknowledgements; if
		// that fails they stay and keep blocking a second grant.
		if (acknowledged.isEmpty() || !persistCritical(player, data, account, null)) {
			return;
		}
		CompoundNBT memoryMarkers = markerRoot(player);
		for (EngagementRewardsSavedData.Entitlement entitlement : acknowledged) {
			memoryMarkers.func_82580_o(entitlement.id);
		}
		// The compound is stored back so the removals take effect whether markerRoot returned the
		// stored compound or a new one.
		player.getPersistentData().func_218657_a(PLAYER_MARKERS, memoryMarkers);
	}

	/**
	 * Needs both deliveries and no earlier claim time; setting claimedAt first means reveals go
	 * out once per completion.
	 */
	private static void completeIfDelivered(ServerPlayerEntity player,
			EngagementRewardsSavedData data, EngagementRewardsSavedData.AccountRecord account,
			EngagementRewardsSavedData.Entitlement entitlement, long now) {
		if (!entitlement.ryoDelivered || !entitlement.playerDelivered || entitlement.claimedAt > 0L) {
			return;
		}
		entitlement.claimedAt = Math.max(1L, now);
		data.touch(account);
		// Reveals are sent only once both the ryo and the player delivery are
		// recorded; the outcomes were fixed when the entitlement was created.
		sendOutcomeReveals(player, entitlement);
	}

	private static void sendOutcomeReveals(ServerPlayerEntity player,
			EngagementRewardsSavedData.Entitlement entitlement) {
		for (int index = 0; index < entitlement.outcomes.size(); index++) {
			try {
				IceeMenuNetwork.sendRollReveal(player, EngagementRewardReveal.create(
						entitlement.id, entitlement.outcomes.get(index), index));
			} catch (RuntimeException ignored) {
				// Reveal delivery is advisory only.  A transport failure cannot
				// alter durable claim completion or DNA persistence.
			}
		}
	}

	/**
	 * Returns false without a server, when the journal write reports failure or when it throws;
	 * the entitlement id may be null for account-only writes.
	 */
	private static boolean persistCritical(ServerPlayerEntity player,
			EngagementRewardsSavedData data, EngagementRewardsSavedData.AccountRecord account,
			String entitlementId) {
		MinecraftServer server = player.func_184102_h();
		if (server == null) {
			return false;
		}
		try {
			data.func_76185_a();
			if (!EngagementRewardAccountJournal.persist(server, account, entitlementId)) {
				return false;
			}
			return true;
		} catch (RuntimeException exception) {
			data.func_76185_a();
			return false;
		}
	}

	/**
	 * A null entitlement gives a locked row priced from current config; an existing one reports
	 * its stored values, with rolls taken from its outcome count and outcomes shown only after the
	 * claim.
	 */
	private static CompoundNBT entitlementSnapshot(EngagementRewardsSavedData.Entitlement actual,
			String id, String track, String milestone, long periodStart,
			EngagementRewardsConfig.Values config) {
		EngagementRewardsConfig.RewardValues preview = rewardValues(config, milestone);
		List<EngagementRewardsSavedData.ItemReward> items = actual == null
				? rewardItems(preview) : actual.items;
		CompoundNBT row = new CompoundNBT();
		row.func_74778_a("id", id);
		row.func_74778_a("track", track);
		row.func_74778_a("milestone", milestone);
		row.func_74772_a("period_start_ms", periodStart);
		row.func_74778_a("state", actual == null ? "locked" : actual.state());
		row.func_74772_a("requirement_seconds", actual == null
				? requirementSeconds(config, milestone) : actual.requirementSeconds);
		row.func_74772_a("ryo", actual == null ? preview.ryo.get().longValue() : actual.ryo);
		row.func_74768_a("rolls", actual == null ? preview.rolls.get().intValue() : actual.outcomes.size());
		row.func_74768_a("stat_reset_charges",
				actual == null ? preview.statResetCharges.get().intValue() : actual.statResetCharges);
		row.func_74772_a("eligible_at_ms", actual == null ? 0L : actual.eligibleAt);
		row.func_74772_a("claimed_at_ms", actual == null ? 0L : actual.claimedAt);
		ListNBT itemList = new ListNBT();
		for (EngagementRewardsSavedData.ItemReward item : items) {
			CompoundNBT itemTag = new CompoundNBT();
			itemTag.func_74778_a("item", item.itemId);
			itemTag.func_74768_a("count", item.count);
			itemList.add(itemTag);
		}
		row.func_218657_a("items", itemList);
		ListNBT outcomes = new ListNBT();
		if (actual != null && actual.isClaimed()) {
			for (String outcome : actual.outcomes) {
				outcomes.add(StringNBT.func_229705_a_(outcome));
			}
		}
		row.func_218657_a("outcomes", outcomes);
		return row;
	}

	/**
	 * Builds reward items in a fixed order, skipping null or non-positive counts; the order feeds
	 * bundleDigest, which hashes items in list order.
	 */
	private static List<EngagementRewardsSavedData.ItemReward> rewardItems(
			EngagementRewardsConfig.RewardValues values) {
		List<EngagementRewardsSavedData.ItemReward> result = new ArrayList<>();
		addItem(result, "minecraft:iron_ingot", values.iron.get());
		addItem(result, "minecraft:gold_ingot", values.gold.get());
		addItem(result, "minecraft:coal", values.coal.get());
		addItem(result, "iceeramen:chakra_ore", values.chakra.get());
		addItem(result, "iceeramen:firewood", values.firewood.get());
		addItem(result, "iceeramen:ironwood", values.ironwood.get());
		addItem(result, "iceeramen:aerogel", values.aerogel.get());
		addItem(result, "iceeramen:brimstone", values.brimstone.get());
		addItem(result, "iceeramen:pearlstone", values.pearlstone.get());
		addItem(result, "iceeramen:stormsteel", values.stormsteel.get());
		return result;
	}

	private static void addItem(List<EngagementRewardsSavedData.ItemReward> result,
			String itemId, Integer count) {
		if (count != null && count.intValue() > 0) {
			result.add(new EngagementRewardsSavedData.ItemReward(itemId, count.intValue()));
		}
	}

	private static EngagementRewardsConfig.RewardValues rewardValues(
			EngagementRewardsConfig.Values config, String milestone) {
		if (DAILY_LOGIN.equals(milestone)) {
			return config.dailyLogin;
		}
		if (DAILY_150.equals(milestone)) {
			return config.daily150;
		}
		if (DAILY_180.equals(milestone)) {
			return config.daily180;
		}
		if (LOGIN_STREAK_7.equals(milestone)) {
			return config.loginStreak7;
		}
		if (WEEKLY_360.equals(milestone)) {
			return config.weekly360;
		}
		if (WEEKLY_480.equals(milestone)) {
			return config.weekly480;
		}
		if (WEEKLY_CONSISTENCY.equals(milestone)) {
			return config.weeklyConsistency;
		}
		throw new IllegalArgumentException("Unknown engagement milestone.");
	}

	/**
	 * Login, streak and consistency milestones have no time requirement; the others convert
	 * configured minutes, e.g. 150 minutes gives 9,000 seconds.
	 */
	private static long requirementSeconds(EngagementRewardsConfig.Values config, String milestone) {
		if (DAILY_LOGIN.equals(milestone) || LOGIN_STREAK_7.equals(milestone)
				|| WEEKLY_CONSISTENCY.equals(milestone)) {
			return 0L;
		}
		if (DAILY_150.equals(milestone)) {
			return 60L * config.dailyCheckpointMinutes.get().longValue();
		}
		if (DAILY_180.equals(milestone)) {
			return 60L * config.dailyTargetMinutes.get().longValue();
		}
		if (WEEKLY_360.equals(milestone)) {
			return 60L * config.weeklyCheckpointMinutes.get().longValue();
		}
		if (WEEKLY_480.equals(milestone)) {
			return 60L * config.weeklyTargetMinutes.get().longValue();
		}
		throw new IllegalArgumentException("Unknown engagement milestone.");
	}

	private static void incrementEligibilityAnalytics(EngagementRewardsSavedData data, String milestone) {
		if (DAILY_LOGIN.equals(milestone)) {
			data.analytics.loginEligibility = EngagementRewardsSavedData.increment(
					data.analytics.loginEligibility);
		} else if (DAILY_150.equals(milestone)) {
			data.analytics.daily150Eligibility = EngagementRewardsSavedData.increment(
					data.analytics.daily150Eligibility);
		} else if (DAILY_180.equals(milestone)) {
			data.analytics.daily180Eligibility = EngagementRewardsSavedData.increment(
					data.analytics.daily180Eligibility);
		} else if (LOGIN_STREAK_7.equals(milestone)) {
			data.analytics.loginStreak7Eligibility = EngagementRewardsSavedData.increment(
					data.analytics.loginStreak7Eligibility);
		} else if (WEEKLY_360.equals(milestone)) {
			data.analytics.weekly360Eligibility = EngagementRewardsSavedData.increment(
					data.analytics.weekly360Eligibility);
		} else if (WEEKLY_480.equals(milestone)) {
			data.analytics.weekly480Eligibility = EngagementRewardsSavedData.increment(
					data.analytics.weekly480Eligibility);
		} else if (WEEKLY_CONSISTENCY.equals(milestone)) {
			data.analytics.consistencyEligibility = EngagementRewardsSavedData.increment(
					data.analytics.consistencyEligibility);
		}
	}

	/**
	 * Removes claimed entitlements whose period started before the cutoff, except operator-test
	 * periods and the current periods; unclaimed entitlements are kept however old. An entitlement
	 * 13 weeks back is removed; one exactly 12 weeks back equals the cutoff and stays.
	 */
	private static boolean pruneClaimedHistory(EngagementRewardsSavedData.AccountRecord account,
			EngagementRewardsSavedData data, long now) {
		EngagementRewardsConfig.Values config = IceeRamenConfig.getEngagementRewardsConfig();
		long currentWeek = EngagementRewardPeriod.weeklyStart(now, config.dailyResetHourUtc.get(),
				config.weeklyResetIsoDay.get());
		long retention = CLAIMED_HISTORY_WEEKS * 604_800_000L;
		// Clamps the cutoff when subtracting the retention would underflow.
		long cutoff = currentWeek < Long.MIN_VALUE + retention
				? Long.MIN_VALUE : currentWeek - retention;
		boolean changed = false;
		Iterator<Map.Entry<String, EngagementRewardsSavedData.Entitlement>> iterator = account.entitlements.entrySet().iterator();
		while (iterator.hasNext()) {
			EngagementRewardsSavedData.Entitlement value = iterator.next().getValue();
			if (value.isClaimed() && value.claimedAt > 0L
					&& !isOperatorTestPeriod(value.periodStart)
					&& value.periodStart < cutoff
					&& value.periodStart != account.dailyPeriodStart
					&& value.periodStart != account.weeklyPeriodStart) {
				iterator.remove();
				changed = true;
			}
		}
		if (changed) {
			data.touch(account);
		}
		return changed;
	}

	/**
	 * Day position within the stored week, or −1 when now falls in another week.
	 */
	private static int currentDayIndex(EngagementRewardsSavedData.AccountRecord account, long now) {
		EngagementRewardsConfig.Values config = IceeRamenConfig.getEngagementRewardsConfig();
		long week = EngagementRewardPeriod.weeklyStart(now, config.dailyResetHourUtc.get(),
				config.weeklyResetIsoDay.get());
		if (week != account.weeklyPeriodStart) {
			return -1;
		}
		return EngagementRewardPeriod.dayIndexInWeek(now, config.dailyResetHourUtc.get(),
				config.weeklyResetIsoDay.get());
	}

	/**
	 * Produces ids such as "engagement:<uuid>:daily:<periodStart>:daily_login:v1". UUID strings
	 * are lowercase hex and hyphens, so these ids pass validEntitlementId's character check and
	 * stay well under 128 characters.
	 */
	private static String entitlementId(UUID playerId, String track, long periodStart, String milestone) {
		return "engagement:" + playerId + ":" + track + ":" + periodStart + ":" + milestone + ":v1";
	}

	/**
	 * Entitlements of the displayed periods already appear among the seven fixed rows, so the
	 * inbox leaves them out.
	 */
	private static boolean isCurrentDisplayed(EngagementRewardsSavedData.AccountRecord account,
			EngagementRewardsSavedData.Entitlement value) {
		return isDaily(value.milestone) ? value.periodStart == account.dailyPeriodStart
				: value.periodStart == account.weeklyPeriodStart;
	}

	private static boolean isDaily(String milestone) {
		return DAILY_LOGIN.equals(milestone) || DAILY_150.equals(milestone)
				|| DAILY_180.equals(milestone) || LOGIN_STREAK_7.equals(milestone);
	}

	private static boolean isKnownMilestone(String milestone) {
		return isDaily(milestone) || WEEKLY_360.equals(milestone) || WEEKLY_480.equals(milestone)
				|| WEEKLY_CONSISTENCY.equals(milestone);
	}

	/**
	 * Rejects unknown outcomes and any grant that would push the DNA or clan-roll totals past
	 * Integer.MAX_VALUE.
	 */
	private static boolean canGrantOutcomes(ServerPlayerEntity player, List<String> outcomes) {
		int dna = 0;
		int clan = 0;
		for (String outcome : outcomes) {
			if ("dna".equals(outcome)) {
				dna++;
			} else if ("clan".equals(outcome)) {
				clan++;
			} else {
				return false;
			}
		}
		return ShinobiDnaService.getUnidentifiedDna(player) <= Integer.MAX_VALUE - dna
				&& ShinobiDnaService.getClanRollCredits(player) <= Integer.MAX_VALUE - clan;
	}

	/**
	 * Counts everything before granting, so an unknown outcome throws with nothing granted and the
	 * caller's catch restores state.
	 */
	private static void grantOutcomes(ServerPlayerEntity player, List<String> outcomes) {
		int dna = 0;
		int clan = 0;
		for (String outcome : outcomes) {
			if ("dna".equals(outcome)) {
				dna++;
			} else if ("clan".equals(outcome)) {
				clan++;
			} else {
				throw new IllegalStateException("Unknown reward outcome.");
			}
		}
		if (dna > 0) {
			ShinobiDnaService.addUnidentifiedDna(player, dna);
		}
		if (clan > 0) {
			ShinobiDnaService.addClanRollCredits(player, clan);
		}
	}

	/**
	 * A negative charge count, or one that would overflow the token total, blocks delivery.
	 */
	private static boolean canGrantStatResetCharges(ServerPlayerEntity player, int charges) {
		return charges >= 0 && ShinobiBuildSystem.getStatResetTokens(player)
				<= Integer.MAX_VALUE - charges;
	}

	/**
	 * Returns a new empty compound when no markers are stored; callers must store it back for
	 * changes to persist.
	 */
	private static CompoundNBT markerRoot(ServerPlayerEntity player) {
		CompoundNBT persistent = player.getPersistentData();
		return persistent.func_150297_b(PLAYER_MARKERS, TAG_COMPOUND)
				? persistent.func_74775_l(PLAYER_MARKERS) : new CompoundNBT();
	}

	private static CompoundNBT marker(ServerPlayerEntity player, String id) {
		CompoundNBT root = markerRoot(player);
		return root.func_150297_b(id, TAG_COMPOUND) ? root.func_74775_l(id) : null;
	}

	/**
	 * Stores the fields markerMatches later compares against the saved file, keyed by entitlement
	 * id.
	 */
	private static void putMarker(ServerPlayerEntity player,
			EngagementRewardsSavedData.Entitlement entitlement, long now) {
		CompoundNBT root = markerRoot(player);
		CompoundNBT marker = new CompoundNBT();
		marker.func_74778_a("Id", entitlement.id);
		marker.func_186854_a("PlayerId", entitlement.playerId);
		marker.func_74768_a("ConfigVersion", entitlement.configVersion);
		marker.func_74772_a("AppliedAt", Math.max(1L, now));
		marker.func_74778_a("BundleDigest", bundleDigest(entitlement));
		root.func_218657_a(entitlement.id, marker);
		player.getPersistentData().func_218657_a(PLAYER_MARKERS, root);
	}

	/**
	 * Every recorded field must agree with the entitlement, and the digest is recomputed from its
	 * current contents, so a marker for a different bundle is not accepted.
	 */
	private static boolean markerMatches(CompoundNBT marker,
			EngagementRewardsSavedData.Entitlement entitlement) {
		return marker != null && marker.func_186855_b("PlayerId")
				&& entitlement.id.equals(marker.func_74779_i("Id"))
				&& entitlement.playerId.equals(marker.func_186857_a("PlayerId"))
				&& entitlement.configVersion == marker.func_74762_e("ConfigVersion")
				&& marker.func_74763_f("AppliedAt") > 0L
				&& bundleDigest(entitlement).equals(marker.func_74779_i("BundleDigest"));
	}

	/**
	 * Hashes the canonical form id|ryo|item=count;...|outcome;... with SHA-256 as 64 lowercase hex
	 * characters. For ryo 50, four coal and one dna roll: "X|50|minecraft:coal=4;|dna;". The
	 * charge suffix appears only when charges are positive.
	 */
	private static String bundleDigest(EngagementRewardsSavedData.Entitlement entitlement) {
		StringBuilder canonical = new StringBuilder(entitlement.id).append('|')
				.append(entitlement.ryo).append('|');
		for (EngagementRewardsSavedData.ItemReward item : entitlement.items) {
			canonical.append(item.itemId).append('=').append(item.count).append(';');
		}
		canonical.append('|');
		for (String outcome : entitlement.outcomes) {
			canonical.append(outcome).append(';');
		}
		if (entitlement.statResetCharges > 0) {
			canonical.append("|stat_reset_charges=").append(entitlement.statResetCharges);
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(canonical.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte value : digest) {
				hex.append(String.format("%02x", value & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException("SHA-256 is unavailable.", impossible);
		}
	}

	/**
	 * Stores a receipt for the nonce and persists it. When storage fails, the displaced receipt is
	 * restored and storage_unavailable is returned; effects already persisted inside
	 * attemptDelivery stay in place.
	 */
	private static ActionResult recordActionResult(ServerPlayerEntity player,
			EngagementRewardsSavedData data, EngagementRewardsSavedData.AccountRecord account,
			UUID nonce, String action, String entitlementId, long expectedRevision,
			boolean accepted, String code) {
		// The revision stops at Long.MAX_VALUE instead of wrapping negative, which handleAction
		// would reject.
		long nextRevision = account.revision == Long.MAX_VALUE ? Long.MAX_VALUE : account.revision + 1L;
		EngagementRewardsSavedData.RequestReceipt displaced = account.putRequest(new EngagementRewardsSavedData.RequestReceipt(nonce,
				action, entitlementId, expectedRevision, code, nextRevision,
				Math.max(1L, System.currentTimeMillis())));
		data.touch(account);
		if (!persistCritical(player, data, account, null)) {
			account.rollbackRequest(nonce, displaced);
			data.touch(account);
			return new ActionResult(false, false, "storage_unavailable", account.revision,
					createClientSnapshot(player));
		}
		return new ActionResult(accepted, false, code, account.revision,
				createClientSnapshot(player));
	}

	/**
	 * The reply revision is read from the snapshot, which reflects any period or entitlement
	 * changes made while building it.
	 */
	private static ActionResult result(ServerPlayerEntity player, boolean accepted, boolean replayed,
			String code) {
		CompoundNBT snapshot = createClientSnapshot(player);
		return new ActionResult(accepted, replayed, code, snapshot.func_74763_f("revision"), snapshot);
	}

	/**
	 * Recomputes tier and next_remaining from the floored seconds and checks bounds of one day
	 * (86,400) or one week (604,800). Active 8,000 with checkpoint 9,000 and target 10,800 must
	 * give tier 0 and remaining 1,000.
	 */
	private static boolean validProgress(CompoundNBT tag, boolean weekly) {
		if (tag == null || !tag.func_150297_b("active_seconds", TAG_LONG)
				|| !tag.func_150297_b("checkpoint_seconds", TAG_LONG)
				|| !tag.func_150297_b("target_seconds", TAG_LONG)
				|| !tag.func_150297_b("tier", TAG_INT)
				|| !tag.func_150297_b("reset_remaining_seconds", TAG_LONG)
				|| !tag.func_150297_b("next_remaining_seconds", TAG_LONG)
				|| !weekly && !onlyKeys(tag, "active_seconds", "checkpoint_seconds",
				"target_seconds", "tier", "reset_remaining_seconds", "next_remaining_seconds",
				"login_streak_days", "login_streak_required_days",
				"login_streak_remaining_days")) {
			return false;
		}
		long active = tag.func_74763_f("active_seconds");
		long checkpoint = tag.func_74763_f("checkpoint_seconds");
		long target = tag.func_74763_f("target_seconds");
		long maximum = weekly ? 604_800L : 86_400L;
		int expectedTier = active >= target ? 2 : active >= checkpoint ? 1 : 0;
		long expectedRemaining = active < checkpoint ? checkpoint - active
				: active < target ? target - active : 0L;
		return active >= 0L && active <= maximum
				&& checkpoint > 0L && checkpoint <= target && target <= maximum
				&& tag.func_74762_e("tier") == expectedTier
				&& tag.func_74763_f("reset_remaining_seconds") >= 0L
				&& tag.func_74763_f("reset_remaining_seconds") <= maximum
				&& tag.func_74763_f("next_remaining_seconds") == expectedRemaining;
	}

	/**
	 * Length 3 to 128 and accepted by the ResourceLocation constructor.
	 */
	private static boolean validResourceLocation(String value) {
		if (value == null || value.length() < 3 || value.length() > 128) {
			return false;
		}
		try {
			new ResourceLocation(value);
			return true;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * The allowlist matches the ten ids produced by rewardItems.
	 */
	private static boolean isRewardItemId(String value) {
		return validResourceLocation(value) && ("minecraft:iron_ingot".equals(value)
				|| "minecraft:gold_ingot".equals(value) || "minecraft:coal".equals(value)
				|| "iceeramen:chakra_ore".equals(value) || "iceeramen:firewood".equals(value)
				|| "iceeramen:ironwood".equals(value) || "iceeramen:aerogel".equals(value)
				|| "iceeramen:brimstone".equals(value) || "iceeramen:pearlstone".equals(value)
				|| "iceeramen:stormsteel".equals(value));
	}

	/**
	 * Requires the engagement: prefix, at most 128 characters and only lowercase letters, digits
	 * and _ - : . /.
	 */
	private static boolean validEntitlementId(String value) {
		if (value == null || value.length() < 1 || value.length() > MAX_ENTITLEMENT_ID_LENGTH
				|| !value.startsWith("engagement:")) {
			return false;
		}
		for (int index = 0; index < value.length(); index++) {
			char character = value.charAt(index);
			if ((character < 'a' || character > 'z') && (character < '0' || character > '9')
					&& character != '_' && character != '-' && character != ':'
					&& character != '.' && character != '/') {
				return false;
			}
		}
		return true;
	}

	/**
	 * True only for an exact key set; repeated names in keys fail the size check.
	 */
	private static boolean onlyKeys(CompoundNBT tag, String... keys) {
		if (tag == null || tag.func_150296_c().size() != keys.length) {
			return false;
		}
		Set<String> expected = new HashSet<>(Arrays.asList(keys));
		return expected.size() == keys.length && expected.equals(tag.func_150296_c());
	}

	/**
	 * Refresh allows 5 per second and 60 per minute; mutations 8 per second and 90 per minute.
	 */
	private static boolean allowAction(UUID playerId, boolean refresh) {
		long now = System.currentTimeMillis();
		ActionRatePair pair = ACTION_RATES.get(playerId);
		if (pair == null) {
			pair = new ActionRatePair();
			ACTION_RATES.put(playerId, pair);
		}
		return (refresh ? pair.refresh : pair.mutation).allow(now,
				refresh ? 5 : 8, refresh ? 60 : 90);
	}

	/**
	 * At most one message per player every 5 seconds; a later milestone inside that window sends
	 * nothing.
	 */
	private static void notifyMilestone(ServerPlayerEntity player, long now) {
		Long prior = LAST_NOTIFICATION_MILLIS.get(player.func_110124_au());
		if (prior != null && now - prior < 5_000L) {
			return;
		}
		LAST_NOTIFICATION_MILLIS.put(player.func_110124_au(), now);
		player.func_146105_b(new TranslationTextComponent(
				"notification.iceeramen.engagement_rewards.available"), true);
	}

	private static String boundedAction(String action) {
		if (action == null || action.length() < 1 || action.length() > MAX_ACTION_LENGTH) {
			return "invalid";
		}
		return action;
	}

	private static String actionDiagnosticOperation(String action) {
		if (ACTION_REFRESH.equals(action)) {
			return "engagement.action.refresh";
		}
		if (ACTION_CLAIM_ONE.equals(action)) {
			return "engagement.action.claim_one";
		}
		if (ACTION_CLAIM_ALL.equals(action)) {
			return "engagement.action.claim_all";
		}
		return "engagement.action.unknown";
	}

	/**
	 * BigInteger keeps credit × numerator from overflowing; the result rounds down, and a
	 * numerator at or past the denominator returns the full credit.
	 */
	private static long proportionalCredit(long credit, long numerator, long denominator) {
		if (numerator >= denominator) {
			return credit;
		}
		BigInteger value = BigInteger.valueOf(credit)
				.multiply(BigInteger.valueOf(numerator))
				.divide(BigInteger.valueOf(denominator));
		return value.longValue();
	}

	/**
	 * Saturates at maximum: 86,000,000 plus 1,000,000 with a one-day cap gives 86,400,000. A sum
	 * that would overflow long also returns maximum.
	 */
	private static long boundedTimeAdd(long current, long delta, long maximum) {
		if (current >= maximum) {
			return maximum;
		}
		return Math.min(maximum, current > Long.MAX_VALUE - delta ? maximum : current + delta);
	}

	/**
	 * Long multiplication keeps large minute values from overflowing int; 150 gives 9,000,000.
	 */
	private static long minutesMillis(int minutes) {
		return minutes * 60_000L;
	}

	private static long secondsFloor(long millis) {
		return Math.max(0L, millis / 1_000L);
	}

	/**
	 * Rounds up: 1,001 ms gives 2, 1,000 gives 1, and zero or negative gives 0.
	 */
	private static long secondsCeil(long millis) {
		return millis <= 0L ? 0L : 1L + ((millis - 1L) / 1_000L);
	}

	/**
	 * Each lookup passes through EngagementRewardAccountJournal.recoverOnce for this player before
	 * the data is used.
	 */
	private static EngagementRewardsSavedData data(ServerPlayerEntity player) {
		EngagementRewardsSavedData data = EngagementRewardsSavedData.get(player.func_71121_q());
		EngagementRewardAccountJournal.recoverOnce(player.func_184102_h(), data,
				player.func_110124_au());
		return data;
	}

	private static void requirePlayer(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			throw new IllegalArgumentException("Engagement rewards require an online server player.");
		}
	}

	private static void requireNow(long now) {
		if (now <= 0L) {
			throw new IllegalArgumentException("Engagement reward time must be positive.");
		}
	}

	/**
	 * The first four fixed snapshot rows are daily; validateClientSnapshot uses this to group
	 * periods.
	 */
	private static final int DAILY_MILESTONE_COUNT = 4;

	/**
	 * Oldest period first, then id, so reconcile, claimAll and the inbox process entitlements in a
	 * stable order.
	 */
	private static final Comparator<EngagementRewardsSavedData.Entitlement> ENTITLEMENT_ORDER =
			new Comparator<EngagementRewardsSavedData.Entitlement>() {
		@Override
		public int compare(EngagementRewardsSavedData.Entitlement first,
				EngagementRewardsSavedData.Entitlement second) {
			int period = Long.compare(first.periodStart, second.periodStart);
			return period != 0 ? period : first.id.compareTo(second.id);
		}
	};

	/**
	 * Value equality lets setRuntimeStatus detect changes.
	 */
	private static final class RuntimeStatus {
		private final boolean active;
		private final boolean afk;

		private RuntimeStatus(boolean active, boolean afk) {
			this.active = active;
			this.afk = afk;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof RuntimeStatus)) {
				return false;
			}
			RuntimeStatus value = (RuntimeStatus) other;
			return active == value.active && afk == value.afk;
		}

		@Override
		public int hashCode() {
			return (active ? 1 : 0) * 31 + (afk ? 1 : 0);
		}
	}

	private static final class ActionRatePair {
		private final ActionRate refresh = new ActionRate();
		private final ActionRate mutation = new ActionRate();
	}

	/**
	 * Fixed windows starting at the first call after expiry. With 5 per second, a sixth call
	 * within 1,000 ms of the window start is refused; refused calls are not counted, and a
	 * backwards clock restarts both windows.
	 */
	private static final class ActionRate {
		private long secondStart;
		private int secondCount;
		private long minuteStart;
		private int minuteCount;

		private boolean allow(long now, int perSecond, int perMinute) {
			if (secondStart <= 0L || now < secondStart || now - secondStart >= 1_000L) {
				secondStart = now;
				secondCount = 0;
			}
			if (minuteStart <= 0L || now < minuteStart || now - minuteStart >= 60_000L) {
				minuteStart = now;
				minuteCount = 0;
			}
			if (secondCount >= perSecond || minuteCount >= perMinute) {
				return false;
			}
			secondCount++;
			minuteCount++;
			return true;
		}
	}

	/**
	 * Reports whether this call created the test entitlement, whether the persist succeeded, its
	 * id and its state.
	 */
	public static final class OperatorTestEntitlementResult {
		private final boolean created;
		private final boolean durable;
		private final String entitlementId;
		private final String state;

		private OperatorTestEntitlementResult(boolean created, boolean durable, String entitlementId,
				String state) {
			this.created = created;
			this.durable = durable;
			this.entitlementId = entitlementId;
			this.state = state;
		}

		public boolean isCreated() {
			return created;
		}

		public boolean isDurable() {
			return durable;
		}

		public String getEntitlementId() {
			return entitlementId;
		}

		public String getState() {
			return state;
		}
	}

	/**
	 * Active totals are reported as whole minutes, rounded down.
	 */
	public static final class OperatorDailyCompletionResult {
		private final boolean durable;
		private final String code;
		private final int targetMinutes;
		private final long creditedMillis;
		private final long dailyActiveMillis;
		private final long weeklyActiveMillis;
		private final int unlockedEntitlements;

		private OperatorDailyCompletionResult(boolean durable, String code, int targetMinutes,
				long creditedMillis, long dailyActiveMillis, long weeklyActiveMillis,
				int unlockedEntitlements) {
			this.durable = durable;
			this.code = code;
			this.targetMinutes = targetMinutes;
			this.creditedMillis = creditedMillis;
			this.dailyActiveMillis = dailyActiveMillis;
			this.weeklyActiveMillis = weeklyActiveMillis;
			this.unlockedEntitlements = unlockedEntitlements;
		}

		public boolean isDurable() {
			return durable;
		}

		public String getCode() {
			return code;
		}

		public int getTargetMinutes() {
			return targetMinutes;
		}

		public long getCreditedMillis() {
			return creditedMillis;
		}

		public long getDailyActiveMinutes() {
			return dailyActiveMillis / 60_000L;
		}

		public long getWeeklyActiveMinutes() {
			return weeklyActiveMillis / 60_000L;
		}

		public int getUnlockedEntitlements() {
			return unlockedEntitlements;
		}
	}

	/**
	 * The snapshot returned here already reflects the recorded action.
	 */
	public static final class ActionResult {
		private final boolean accepted;
		private final boolean replayed;
		private final String code;
		private final long revision;
		private final CompoundNBT snapshot;

		private ActionResult(boolean accepted, boolean replayed, String code, long revision,
				CompoundNBT snapshot) {
			this.accepted = accepted;
			this.replayed = replayed;
			this.code = code;
			this.revision = revision;
			this.snapshot = snapshot.func_74737_b();
		}

		public boolean isAccepted() {
			return accepted;
		}

		public boolean isReplayed() {
			return replayed;
		}

		public String getCode() {
			return code;
		}

		public long getRevision() {
			return revision;
		}

		public CompoundNBT getSnapshot() {
			return snapshot.func_74737_b();
		}
	}

	/**
	 * Simulates placing reward items on a copy of the inventory slots; apply and rollback swap the
	 * whole slot list, and each runs only when the live inventory matches the state it expects.
	 */
	private static final class InventoryPlan {
		private final List<ItemStack> before;
		private final List<ItemStack> after;
		private final boolean valid;
		private boolean applied;

		private InventoryPlan(List<ItemStack> before, List<ItemStack> after, boolean valid) {
			this.before = before;
			this.after = after;
			this.valid = valid;
		}

		static InventoryPlan plan(PlayerInventory inventory,
				List<EngagementRewardsSavedData.ItemReward> rewards) {
			if (inventory == null || rewards == null) {
				return invalid();
			}
			// Separate before and after lists: before restores on rollback, after is mutated
			// during planning.
			List<ItemStack> before = copy(inventory.field_70462_a);
			List<ItemStack> after = copy(inventory.field_70462_a);
			for (EngagementRewardsSavedData.ItemReward reward : rewards) {
				if (!isRewardItemId(reward.itemId)) {
					return invalid();
				}
				Item item;
				try {
					item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(reward.itemId));
				} catch (RuntimeException exception) {
					return invalid();
				}
				if (item == null || item == Items.field_190931_a) {
					return invalid();
				}
				ItemStack template = new ItemStack(item, 1);
				int remaining = reward.count;
				// Existing matching stacks are topped up before empty slots are used. With a stack
				// limit of 64, a stack of 60 and 10 to place takes 4, and the other 6 go into the
				// first empty slot.
				for (ItemStack stack : after) {
					if (remaining <= 0) {
						break;
					}
					if (!stack.func_190926_b() && stack.func_77973_b() == item
							&& ItemStack.func_77970_a(stack, template)) {
						int addition = Math.min(remaining, Math.max(0,
								stack.func_77976_d() - stack.func_190916_E()));
						stack.func_190917_f(addition);
						remaining -= addition;
					}
				}
				for (int slot = 0; slot < after.size() && remaining > 0; slot++) {
					if (after.get(slot).func_190926_b()) {
						int addition = Math.min(remaining, template.func_77976_d());
						ItemStack inserted = template.func_77946_l();
						inserted.func_190920_e(addition);
						after.set(slot, inserted);
						remaining -= addition;
					}
				}
				// Any reward that does not fully fit makes the whole plan invalid, so nothing is
				// partly granted.
				if (remaining > 0) {
					return invalid();
				}
			}
			return new InventoryPlan(before, after, true);
		}

		boolean apply(PlayerInventory inventory) {
			// One use only: fails if already applied, sized differently or changed in any slot
			// since planning.
			if (!valid || applied || inventory == null || inventory.field_70462_a.size() != before.size()) {
				return false;
			}
			for (int slot = 0; slot < before.size(); slot++) {
				if (!ItemStack.func_77989_b(inventory.field_70462_a.get(slot), before.get(slot))) {
					return false;
				}
			}
			for (int slot = 0; slot < after.size(); slot++) {
				inventory.field_70462_a.set(slot, after.get(slot).func_77946_l());
			}
			inventory.func_70296_d();
			applied = true;
			return true;
		}

		boolean rollback(PlayerInventory inventory) {
			// Restores only when the inventory still equals the applied state, so later changes
			// are not overwritten.
			if (!valid || !applied || inventory == null || inventory.field_70462_a.size() != after.size()) {
				return false;
			}
			for (int slot = 0; slot < after.size(); slot++) {
				if (!ItemStack.func_77989_b(inventory.field_70462_a.get(slot), after.get(slot))) {
					return false;
				}
			}
			for (int slot = 0; slot < before.size(); slot++) {
				inventory.field_70462_a.set(slot, before.get(slot).func_77946_l());
			}
			inventory.func_70296_d();
			applied = false;
			return true;
		}

		private static InventoryPlan invalid() {
			return new InventoryPlan(Collections.<ItemStack>emptyList(),
					Collections.<ItemStack>emptyList(), false);
		}

		private static List<ItemStack> copy(NonNullList<ItemStack> values) {
			List<ItemStack> result = new ArrayList<>(values.size());
			for (ItemStack value : values) {
				result.add(value.func_77946_l());
			}
			return result;
		}
	}
}
