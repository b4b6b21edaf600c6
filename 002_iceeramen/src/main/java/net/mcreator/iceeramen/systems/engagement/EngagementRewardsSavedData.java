/*
 * Keeps each player's engagement reward state on the server as one saved-data object attached to
 * the Overworld, keyed by player UUID. Each AccountRecord holds daily and weekly activity timers,
 * a login streak, entitlements keyed by a canonical id and a bounded, oldest-first set of request
 * receipts; the nested Entitlement, ItemReward and RequestReceipt types each validate themselves
 * and convert to and from NBT. Changes go through account(), touch() or installRecoveredAccount(),
 * which raise revision counters and mark the data dirty. Loading rebuilds everything from tags and
 * rejects unsupported schemas, duplicates and out-of-bound fields, while saving re-validates every
 * account and writes the current schema. Analytics counters are stored alongside as non-negative
 * longs.
 */
package net.mcreator.iceeramen.systems.engagement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

/**
 * Server-side engagement ledger keyed only by player UUID, stored with the Overworld.
 */
public final class EngagementRewardsSavedData extends WorldSavedData {
	/**
	 * Storage key used by get() to find or create this data; the no-argument constructor registers
	 * under the same key.
	 */
	public static final String DATA_NAME = "iceeramen_engagement_rewards";

	/**
	 * Saves always write this version, while loading accepts any version from the minimum up to
	 * this one; schema 1 data has no streak fields or stat reset charges, and those load as 0.
	 */
	static final int SCHEMA_VERSION = 2;
	static final int MIN_SUPPORTED_SCHEMA_VERSION = 1;
	static final int MAX_ENTITLEMENTS_PER_ACCOUNT = 2048;
	/**
	 * putRequest keeps at most this many receipts per account by evicting the oldest one first.
	 */
	static final int MAX_REQUEST_RECEIPTS = 64;
	static final int MAX_ITEMS_PER_ENTITLEMENT = 10;
	static final int MAX_OUTCOMES_PER_ENTITLEMENT = 2;
	/**
	 * NBT tag type ids passed to requireTag and to typed list reads, so a key stored with the
	 * wrong type counts as missing.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_INT = 3;
	private static final int TAG_LONG = 4;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_LONG_ARRAY = 12;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Enforced when an account is created, when a recovered account is added and when the saved
	 * account list is read.
	 */
	private static final int MAX_ACCOUNTS = 100_000;

	/**
	 * Insertion order is kept, so save writes accounts in the order they were created or loaded.
	 */
	private final Map<UUID, AccountRecord> accounts = new LinkedHashMap<>();
	final Analytics analytics = new Analytics();
	/**
	 * Raised by every touch() and every accepted recovery, and saturates at Long.MAX_VALUE through
	 * increment().
	 */
	private long globalRevision;

	/**
	 * This constructor is the factory that get() hands to the saved-data storage when no stored
	 * instance exists yet.
	 */
	public EngagementRewardsSavedData() {
		super(DATA_NAME);
	}

	public EngagementRewardsSavedData(String name) {
		super(name);
	}

	/**
	 * Always resolves the Overworld through the world's server, so a call from any dimension
	 * returns the same shared instance, which is fetched from the Overworld's saved-data storage
	 * or created there on first use.
	 */
	public static EngagementRewardsSavedData get(ServerWorld world) {
		if (world == null || world.func_73046_m() == null)
			throw new IllegalArgumentException("Engagement reward data requires an attached server world.");
		ServerWorld overworld = world.func_73046_m().func_71218_a(World.field_234918_g_);
		if (overworld == null)
			throw new IllegalStateException("Engagement reward data requires the Overworld.");
		return overworld.func_217481_x().func_215752_a(EngagementRewardsSavedData::new, DATA_NAME);
	}

	/**
	 * Same lookup starting from the server; it checks that the Overworld exists, then delegates to
	 * the world-based get().
	 */
	static EngagementRewardsSavedData get(MinecraftServer server) {
		if (server == null)
			throw new IllegalArgumentException("Engagement reward data requires a server.");
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null)
			throw new IllegalStateException("Engagement reward data requires the Overworld.");
		return get(overworld);
	}

	/**
	 * Get-or-create: a new account is stored first and then touched, so it starts at revision 1
	 * and also raises the global revision and dirties the data. Throws for a null or all-zero
	 * UUID, and for a new player once MAX_ACCOUNTS accounts exist.
	 */
	AccountRecord account(UUID playerId) {
		requireUuid(playerId, "account");
		AccountRecord account = this.accounts.get(playerId);
		if (account == null) {
			if (this.accounts.size() >= MAX_ACCOUNTS)
				throw new IllegalStateException("Engagement reward account cap has been reached.");
			account = new AccountRecord(playerId);
			this.accounts.put(playerId, account);
			touch(account);
		}
		return account;
	}

	/**
	 * Read-only lookup that never creates an account; a null id gives null instead of an
	 * exception.
	 */
	AccountRecord findAccount(UUID playerId) {
		return playerId == null ? null : this.accounts.get(playerId);
	}

	/**
	 * Merges an account by revision: with a stored revision of 5, an incoming 4 is ignored, an
	 * incoming 5 must serialize identically to the stored one or this throws, and an incoming 6
	 * replaces it. A replacement keeps its own revision; only the global revision is raised.
	 */
	void installRecoveredAccount(AccountRecord account) {
		if (account == null)
			throw new IllegalArgumentException("Recovered engagement account is required.");
		AccountRecord existing = this.accounts.get(account.playerId);
		if (existing != null && existing.revision > account.revision)
			return;
		if (existing != null && existing.revision == account.revision) {
			if (!existing.toNbt().equals(account.toNbt()))
				throw new IllegalStateException("Equal-revision engagement account recovery conflict.");
			return;
		}
		// The cap applies only when the player has no stored account, because replacing one does
		// not grow the map.
		if (existing == null && this.accounts.size() >= MAX_ACCOUNTS)
			throw new IllegalStateException("Engagement reward account cap has been reached.");
		// Validation runs before the put, so a malformed account throws without changing the
		// stored map.
		account.validate();
		this.accounts.put(account.playerId, account);
		this.globalRevision = increment(this.globalRevision);
		func_76185_a();
	}

	/**
	 * Call after every change to a stored account so that its revision, the global revision and
	 * the dirty flag move together. The check is by player UUID, so an object whose UUID is stored
	 * is accepted even if it is not the stored instance.
	 */
	void touch(AccountRecord account) {
		if (account == null || !this.accounts.containsKey(account.playerId))
			throw new IllegalArgumentException("Only a stored engagement account can be changed.");
		account.revision = increment(account.revision);
		this.globalRevision = increment(this.globalRevision);
		func_76185_a();
	}

	long getGlobalRevision() {
		return this.globalRevision;
	}

	@Override
	public void func_76184_a(CompoundNBT nbt) {
		requireTag(nbt, "SchemaVersion", TAG_INT, "saved data");
		requireTag(nbt, "GlobalRevision", TAG_LONG, "saved data");
		requireTag(nbt, "Accounts", TAG_LIST, "saved data");
		int schemaVersion = nbt.func_74762_e("SchemaVersion");
		if (!isSupportedSchemaVersion(schemaVersion))
			throw new IllegalStateException(
					"Unsupported engagement reward schema " + schemaVersion + ".");
		this.accounts.clear();
		this.globalRevision = nonNegative(nbt.func_74763_f("GlobalRevision"), "global revision");
		// Entries in this list are read as compounds and parsed with the schema version taken from
		// this tag.
		ListNBT accountList = nbt.func_150295_c("Accounts", TAG_COMPOUND);
		if (accountList.size() > MAX_ACCOUNTS)
			throw new IllegalStateException("Too many engagement accounts.");
		for (int index = 0; index < accountList.size(); index++) {
			AccountRecord account = AccountRecord.fromNbt(accountList.func_150305_b(index), schemaVersion);
			// A UUID that appears twice in the saved list makes the load fail instead of letting
			// the later entry silently win.
			if (this.accounts.put(account.playerId, account) != null)
				throw new IllegalStateException("Duplicate engagement account " + account.playerId + ".");
		}
		// Analytics is optional in saved data; when it is absent, every counter is reset to zero
		// instead of keeping values from before the load.
		if (nbt.func_150297_b("Analytics", TAG_COMPOUND))
			this.analytics.read(nbt.func_74775_l("Analytics"));
		else
			this.analytics.clear();
	}

	/**
	 * Inclusive range check, so versions 1 and 2 pass and 0 or 3 fail.
	 */
	static boolean isSupportedSchemaVersion(int schemaVersion) {
		return schemaVersion >= MIN_SUPPORTED_SCHEMA_VERSION && schemaVersion <= SCHEMA_VERSION;
	}

	@Override
	public CompoundNBT func_189551_b(CompoundNBT nbt) {
		if (nbt == null)
			throw new IllegalArgumentException("Engagement reward write requires an output tag.");
		nbt.func_74768_a("SchemaVersion", SCHEMA_VERSION);
		nbt.func_74772_a("GlobalRevision", nonNegative(this.globalRevision, "global revision"));
		ListNBT accountList = new ListNBT();
		for (AccountRecord account : this.accounts.values()) {
			account.validate();
			accountList.add(account.toNbt());
		}
		nbt.func_218657_a("Accounts", accountList);
		nbt.func_218657_a("Analytics", this.analytics.toNbt());
		return nbt;
	}

	/**
	 * Mutable per-player state; changes made through its fields or methods should be followed by
	 * touch() on the owning data so they are counted and saved.
	 */
	static final class AccountRecord {
		final UUID playerId;
		long revision;
		boolean initialized;
		long dailyPeriodStart;
		long dailyActiveMillis;
		long lastLoginDailyPeriodStart;
		// Kept within 0..6; 0 means no streak is in progress.
		int loginStreakCycleDays;
		long weeklyPeriodStart;
		long weeklyActiveMillis;
		/**
		 * Seven slots per weekly period; toNbt and fromNbt require exactly seven entries in each
		 * array.
		 */
		final long[] weeklyDayActiveMillis = new long[7];
		final boolean[] weeklyDayLoggedIn = new boolean[7];
		final Map<String, Entitlement> entitlements = new LinkedHashMap<>();
		/**
		 * Insertion order makes the first key the oldest receipt, which putRequest evicts and
		 * rollbackRequest restores.
		 */
		final LinkedHashMap<UUID, RequestReceipt> requests = new LinkedHashMap<>();

		AccountRecord(UUID playerId) {
			this.playerId = requireUuid(playerId, "account");
		}

		Entitlement entitlement(String id) {
			return id == null ? null : this.entitlements.get(id);
		}

		/**
		 * Putting the same instance again is allowed and changes nothing, while a different object
		 * with an existing id is rejected; the retention cap applies only to ids not yet stored.
		 */
		void putEntitlement(Entitlement entitlement) {
			if (entitlement == null || !this.playerId.equals(entitlement.playerId))
				throw new IllegalArgumentException("Entitlement must belong to its engagement account.");
			Entitlement existing = this.entitlements.get(entitlement.id);
			if (existing != null && existing != entitlement)
				throw new IllegalStateException("Engagement entitlement identity was reused.");
			if (existing == null && this.entitlements.size() >= MAX_ENTITLEMENTS_PER_ACCOUNT)
				throw new IllegalStateException("Engagement entitlement retention cap has been reached.");
			this.entitlements.put(entitlement.id, entitlement);
		}

		RequestReceipt request(UUID nonce) {
			return nonce == null ? null : this.requests.get(nonce);
		}

		/**
		 * Returns the receipt that was pushed out, so the caller can undo the change with
		 * rollbackRequest. Reusing a nonce replaces that receipt in place and returns the old one;
		 * with 64 receipts stored, a new nonce makes 65 and the oldest is evicted and returned.
		 */
		RequestReceipt putRequest(RequestReceipt request) {
			if (request == null || request.nonce == null)
				throw new IllegalArgumentException("Request receipt is required.");
			RequestReceipt displaced = this.requests.put(request.nonce, request);
			while (this.requests.size() > MAX_REQUEST_RECEIPTS) {
				UUID eldest = this.requests.keySet().iterator().next();
				displaced = this.requests.remove(eldest);
			}
			return displaced;
		}

		/**
		 * Undoes putRequest: the new nonce is removed and the displaced receipt is put back at the
		 * head of the order by rebuilding the map, so an evicted receipt becomes the oldest again;
		 * a receipt replaced under the same nonce also ends up at the head.
		 */
		void rollbackRequest(UUID nonce, RequestReceipt displaced) {
			if (nonce != null)
				this.requests.remove(nonce);
			if (displaced == null)
				return;
			LinkedHashMap<UUID, RequestReceipt> restored = new LinkedHashMap<>();
			restored.put(displaced.nonce, displaced);
			restored.putAll(this.requests);
			this.requests.clear();
			this.requests.putAll(restored);
		}

		/**
		 * Counts weekly slots whose active time is at least the requirement; with slots holding 0,
		 * 3,600,000 and 7,200,000 and a requirement of 3,600,000, two of those slots count, and a
		 * requirement of 0 counts all seven.
		 */
		int qualifyingDays(long requirementMillis) {
			int count = 0;
			for (long dayMillis : this.weeklyDayActiveMillis) {
				if (dayMillis >= requirementMillis)
					count++;
			}
			return count;
		}

		void validate() {
			requireUuid(this.playerId, "account");
			nonNegative(this.revision, "account revision");
			nonNegative(this.dailyActiveMillis, "daily active time");
			nonNegative(this.weeklyActiveMillis, "weekly active time");
			nonNegative(this.lastLoginDailyPeriodStart, "last login daily period");
			// The streak must be within 0..6, there can be no streak without a last-login period,
			// and a recorded last login requires an initialized account.
			if (this.loginStreakCycleDays < 0 || this.loginStreakCycleDays >= 7
					|| (this.lastLoginDailyPeriodStart == 0L && this.loginStreakCycleDays != 0)
					|| (this.lastLoginDailyPeriodStart > 0L && !this.initialized))
				throw new IllegalStateException("Engagement login streak state is malformed.");
			if (this.entitlements.size() > MAX_ENTITLEMENTS_PER_ACCOUNT
					|| this.requests.size() > MAX_REQUEST_RECEIPTS)
				throw new IllegalStateException("Engagement account exceeds a retention bound.");
			for (long dayMillis : this.weeklyDayActiveMillis)
				nonNegative(dayMillis, "weekly day active time");
			// Each map key must equal the entitlement's own id and player, so an entry stored
			// under the wrong key or for another player is rejected.
			for (Map.Entry<String, Entitlement> entry : this.entitlements.entrySet()) {
				entry.getValue().validate();
				if (!entry.getKey().equals(entry.getValue().id)
						|| !this.playerId.equals(entry.getValue().playerId))
					throw new IllegalStateException("Engagement entitlement map identity mismatch.");
			}
			for (Map.Entry<UUID, RequestReceipt> entry : this.requests.entrySet()) {
				entry.getValue().validate();
				if (!entry.getKey().equals(entry.getValue().nonce))
					throw new IllegalStateException("Engagement request map identity mismatch.");
			}
		}

		/**
		 * Validation runs first, so serializing a malformed account throws instead of producing a
		 * tag.
		 */
		CompoundNBT toNbt() {
			validate();
			CompoundNBT nbt = new CompoundNBT();
			nbt.func_186854_a("PlayerId", this.playerId);
			nbt.func_74772_a("Revision", this.revision);
			nbt.func_74757_a("Initialized", this.initialized);
			nbt.func_74772_a("DailyPeriodStart", this.dailyPeriodStart);
			nbt.func_74772_a("DailyActiveMillis", this.dailyActiveMillis);
			nbt.func_74772_a("LastLoginDailyPeriodStart", this.lastLoginDailyPeriodStart);
			nbt.func_74768_a("LoginStreakCycleDays", this.loginStreakCycleDays);
			nbt.func_74772_a("WeeklyPeriodStart", this.weeklyPeriodStart);
			nbt.func_74772_a("WeeklyActiveMillis", this.weeklyActiveMillis);
			// The array is cloned before it goes into the tag, so later changes to the account do
			// not reach the built tag.
			nbt.func_197644_a("WeeklyDayActiveMillis", this.weeklyDayActiveMillis.clone());
			// Booleans are stored as a seven-byte array of 0 or 1, which fromNbt checks strictly.
			byte[] loggedIn = new byte[7];
			for (int index = 0; index < loggedIn.length; index++)
				loggedIn[index] = this.weeklyDayLoggedIn[index] ? (byte) 1 : (byte) 0;
			nbt.func_74773_a("WeeklyDayLoggedIn", loggedIn);
			ListNBT entitlementList = new ListNBT();
			for (Entitlement entitlement : this.entitlements.values())
				entitlementList.add(entitlement.toNbt());
			nbt.func_218657_a("Entitlements", entitlementList);
			ListNBT requestList = new ListNBT();
			for (RequestReceipt request : this.requests.values())
				requestList.add(request.toNbt());
			nbt.func_218657_a("Requests", requestList);
			return nbt;
		}

		/**
		 * Builds an account from a tag in the given schema; for schema 1 the streak fields stay at
		 * their defaults of 0, which pass the streak checks.
		 */
		static AccountRecord fromNbt(CompoundNBT nbt, int schemaVersion) {
			if (!nbt.func_186855_b("PlayerId"))
				throw new IllegalStateException("Engagement account has no player UUID.");
			AccountRecord account = new AccountRecord(nbt.func_186857_a("PlayerId"));
			account.revision = nonNegative(nbt.func_74763_f("Revision"), "account revision");
			account.initialized = nbt.func_74767_n("Initialized");
			account.dailyPeriodStart = nbt.func_74763_f("DailyPeriodStart");
			account.dailyActiveMillis = nonNegative(nbt.func_74763_f("DailyActiveMillis"), "daily active time");
			if (schemaVersion >= 2) {
				requireTag(nbt, "LastLoginDailyPeriodStart", TAG_LONG, "account");
				requireTag(nbt, "LoginStreakCycleDays", TAG_INT, "account");
				account.lastLoginDailyPeriodStart = nonNegative(nbt.func_74763_f("LastLoginDailyPeriodStart"),
						"last login daily period");
				account.loginStreakCycleDays = nbt.func_74762_e("LoginStreakCycleDays");
			}
			account.weeklyPeriodStart = nbt.func_74763_f("WeeklyPeriodStart");
			account.weeklyActiveMillis = nonNegative(nbt.func_74763_f("WeeklyActiveMillis"), "weekly active time");
			requireTag(nbt, "WeeklyDayActiveMillis", TAG_LONG_ARRAY, "account");
			long[] weeklyDays = nbt.func_197645_o("WeeklyDayActiveMillis");
			// The logged-in flags are not checked for tag type, but both arrays must have exactly
			// seven entries, so a missing or short array fails here.
			byte[] weeklyLogged = nbt.func_74770_j("WeeklyDayLoggedIn");
			if (weeklyDays.length != 7 || weeklyLogged.length != 7)
				throw new IllegalStateException("Engagement weekly day arrays must contain seven entries.");
			for (int index = 0; index < 7; index++) {
				account.weeklyDayActiveMillis[index] = nonNegative(weeklyDays[index], "weekly day active time");
				if (weeklyLogged[index] != 0 && weeklyLogged[index] != 1)
					throw new IllegalStateException("Engagement logged-in day flag is malformed.");
				account.weeklyDayLoggedIn[index] = weeklyLogged[index] == 1;
			}
			// Entitlements go through putEntitlement, so each parsed entry is a distinct object
			// and a repeated id throws as reused identity.
			ListNBT entitlementList = nbt.func_150295_c("Entitlements", TAG_COMPOUND);
			if (entitlementList.size() > MAX_ENTITLEMENTS_PER_ACCOUNT)
				throw new IllegalStateException("Too many engagement entitlements.");
			for (int index = 0; index < entitlementList.size(); index++) {
				Entitlement entitlement = Entitlement.fromNbt(entitlementList.func_150305_b(index), schemaVersion);
				account.putEntitlement(entitlement);
			}
			ListNBT requestList = nbt.func_150295_c("Requests", TAG_COMPOUND);
			if (requestList.size() > MAX_REQUEST_RECEIPTS)
				throw new IllegalStateException("Too many engagement request receipts.");
			for (int index = 0; index < requestList.size(); index++) {
				RequestReceipt request = RequestReceipt.fromNbt(requestList.func_150305_b(index));
				// Receipts are inserted directly in their saved order, which keeps the oldest
				// receipt first for later eviction.
				if (account.requests.put(request.nonce, request) != null)
					throw new IllegalStateException("Duplicate engagement request nonce.");
			}
			// A final validation checks the cross-field rules, such as key identity and streak
			// consistency, that the per-field reads do not cover.
			account.validate();
			return account;
		}
	}

	/**
	 * A reward a player can claim; the identity and reward fields are final, while the claim
	 * progress fields change during delivery.
	 */
	static final class Entitlement {
		final String id;
		final UUID playerId;
		final String track;
		final String milestone;
		final long periodStart;
		final int configVersion;
		final long eligibleAt;
		final long requirementSeconds;
		final long ryo;
		final int statResetCharges;
		final List<ItemReward> items;
		final List<String> outcomes;
		long claimStartedAt;
		long lastAttemptAt;
		long claimedAt;
		boolean ryoDelivered;
		boolean playerDelivered;
		int deliveryAttempts;

		/**
		 * The lists are copied into unmodifiable lists, so the caller's lists can change later
		 * without affecting the entitlement. Validation runs at the end with all claim fields
		 * still zero.
		 */
		Entitlement(String id, UUID playerId, String track, String milestone, long periodStart,
				int configVersion, long eligibleAt, long requirementSeconds, long ryo,
				List<ItemReward> items, List<String> outcomes, int statResetCharges) {
			this.id = bounded(id, 200, "entitlement id");
			this.playerId = requireUuid(playerId, "entitlement player");
			this.track = bounded(track, 16, "entitlement track");
			this.milestone = bounded(milestone, 32, "entitlement milestone");
			this.periodStart = periodStart;
			this.configVersion = positive(configVersion, "config version");
			this.eligibleAt = positive(eligibleAt, "eligibility time");
			this.requirementSeconds = nonNegative(requirementSeconds, "entitlement requirement");
			this.ryo = nonNegative(ryo, "entitlement Ryo");
			this.statResetCharges = statResetCharges;
			this.items = Collections.unmodifiableList(new ArrayList<>(items));
			this.outcomes = Collections.unmodifiableList(new ArrayList<>(outcomes));
			validate();
		}

		/**
		 * Claimed only once both delivery flags are set; either flag alone still counts as
		 * incomplete.
		 */
		boolean isClaimed() {
			return this.ryoDelivered && this.playerDelivered;
		}

		/**
		 * Claimed takes priority; otherwise a nonzero claim start means pending, and zero means
		 * available.
		 */
		String state() {
			return isClaimed() ? "claimed"
					: (this.claimStartedAt > 0L ? "pending" : "available");
		}

		void validate() {
			bounded(this.id, 200, "entitlement id");
			requireUuid(this.playerId, "entitlement player");
			bounded(this.track, 16, "entitlement track");
			bounded(this.milestone, 32, "entitlement milestone");
			boolean validDaily = "daily_login".equals(this.milestone)
					|| "daily_150".equals(this.milestone)
					|| "daily_180".equals(this.milestone)
					|| "login_streak_7".equals(this.milestone);
			boolean validWeekly = "weekly_360".equals(this.milestone)
					|| "weekly_480".equals(this.milestone)
					|| "weekly_consistency".equals(this.milestone);
			// The id must rebuild exactly from its parts: for track daily, period start 1000 and
			// milestone daily_150 the expected id is engagement:<player
			// UUID>:daily:1000:daily_150:v1, so any other spelling or period fails.
			String canonical = "engagement:" + this.playerId + ":" + this.track + ":"
					+ this.periodStart + ":" + this.milestone + ":v1";
			// Daily milestones require the daily track and weekly milestones the weekly track; an
			// unknown milestone or a period start of zero or less is also rejected.
			if ((!validDaily && !validWeekly)
					|| (validDaily && !"daily".equals(this.track))
					|| (validWeekly && !"weekly".equals(this.track))
					|| this.periodStart <= 0L || !canonical.equals(this.id))
				throw new IllegalStateException("Engagement entitlement identity is not canonical.");
			positive(this.configVersion, "config version");
			positive(this.eligibleAt, "eligibility time");
			nonNegative(this.requirementSeconds, "entitlement requirement");
			nonNegative(this.ryo, "entitlement Ryo");
			if (this.requirementSeconds > 604_800L || this.ryo > 1_000_000L
					|| this.statResetCharges < 0 || this.statResetCharges > 32)
				throw new IllegalStateException("Engagement entitlement value exceeds its configured cap.");
			nonNegative(this.claimStartedAt, "claim start time");
			nonNegative(this.lastAttemptAt, "last delivery attempt");
			nonNegative(this.claimedAt, "claim completion time");
			if (this.items == null || this.items.size() > MAX_ITEMS_PER_ENTITLEMENT
					|| this.outcomes == null || this.outcomes.size() > MAX_OUTCOMES_PER_ENTITLEMENT
					|| this.deliveryAttempts < 0)
				throw new IllegalStateException("Engagement entitlement exceeds a bound.");
			for (ItemReward item : this.items)
				item.validate();
			for (String outcome : this.outcomes) {
				if (!"dna".equals(outcome) && !"clan".equals(outcome))
					throw new IllegalStateException("Unknown engagement roll outcome.");
			}
			// The rule goes one way only: a claimed timestamp requires both deliveries, but a
			// fully delivered entitlement may still have a claimed time of zero.
			if (this.claimedAt > 0L && !isClaimed())
				throw new IllegalStateException("Incomplete entitlement has a claimed timestamp.");
		}

		/**
		 * Validation runs first, so a malformed entitlement throws instead of being written.
		 */
		CompoundNBT toNbt() {
			validate();
			CompoundNBT nbt = new CompoundNBT();
			nbt.func_74778_a("Id", this.id);
			nbt.func_186854_a("PlayerId", this.playerId);
			nbt.func_74778_a("Track", this.track);
			nbt.func_74778_a("Milestone", this.milestone);
			nbt.func_74772_a("PeriodStart", this.periodStart);
			nbt.func_74768_a("ConfigVersion", this.configVersion);
			nbt.func_74772_a("EligibleAt", this.eligibleAt);
			nbt.func_74772_a("RequirementSeconds", this.requirementSeconds);
			nbt.func_74772_a("Ryo", this.ryo);
			nbt.func_74768_a("StatResetCharges", this.statResetCharges);
			nbt.func_74772_a("ClaimStartedAt", this.claimStartedAt);
			nbt.func_74772_a("LastAttemptAt", this.lastAttemptAt);
			nbt.func_74772_a("ClaimedAt", this.claimedAt);
			nbt.func_74757_a("RyoDelivered", this.ryoDelivered);
			nbt.func_74757_a("PlayerDelivered", this.playerDelivered);
			nbt.func_74768_a("DeliveryAttempts", this.deliveryAttempts);
			ListNBT itemList = new ListNBT();
			for (ItemReward item : this.items)
				itemList.add(item.toNbt());
			nbt.func_218657_a("Items", itemList);
			ListNBT outcomeList = new ListNBT();
			for (String outcome : this.outcomes)
				outcomeList.add(StringNBT.func_229705_a_(outcome));
			nbt.func_218657_a("Outcomes", outcomeList);
			return nbt;
		}

		/**
		 * Items and outcomes are bounded and parsed before construction, so the constructor sees
		 * complete lists. Schema 1 data has no StatResetCharges and uses 0.
		 */
		static Entitlement fromNbt(CompoundNBT nbt, int schemaVersion) {
			ListNBT itemList = nbt.func_150295_c("Items", TAG_COMPOUND);
			List<ItemReward> items = new ArrayList<>();
			if (itemList.size() > MAX_ITEMS_PER_ENTITLEMENT)
				throw new IllegalStateException("Too many entitlement items.");
			for (int index = 0; index < itemList.size(); index++)
				items.add(ItemReward.fromNbt(itemList.func_150305_b(index)));
			ListNBT outcomeList = nbt.func_150295_c("Outcomes", TAG_STRING);
			if (outcomeList.size() > MAX_OUTCOMES_PER_ENTITLEMENT)
				throw new IllegalStateException("Too many entitlement outcomes.");
			List<String> outcomes = new ArrayList<>();
			for (int index = 0; index < outcomeList.size(); index++)
				outcomes.add(outcomeList.func_150307_f(index));
			if (!nbt.func_186855_b("PlayerId"))
				throw new IllegalStateException("Entitlement has no player UUID.");
			if (schemaVersion >= 2)
				requireTag(nbt, "StatResetCharges", TAG_INT, "entitlement");
			Entitlement entitlement = new Entitlement(
					nbt.func_74779_i("Id"), nbt.func_186857_a("PlayerId"), nbt.func_74779_i("Track"),
					nbt.func_74779_i("Milestone"), nbt.func_74763_f("PeriodStart"),
					nbt.func_74762_e("ConfigVersion"), nbt.func_74763_f("EligibleAt"),
					nbt.func_74763_f("RequirementSeconds"), nbt.func_74763_f("Ryo"), items, outcomes,
					schemaVersion >= 2 ? nbt.func_74762_e("StatResetCharges") : 0);
			// Claim progress is set after construction, so validate() is called again below to
			// check these fields together.
			entitlement.claimStartedAt = nonNegative(nbt.func_74763_f("ClaimStartedAt"), "claim start time");
			entitlement.lastAttemptAt = nonNegative(nbt.func_74763_f("LastAttemptAt"), "last delivery attempt");
			entitlement.claimedAt = nonNegative(nbt.func_74763_f("ClaimedAt"), "claim completion time");
			entitlement.ryoDelivered = nbt.func_74767_n("RyoDelivered");
			entitlement.playerDelivered = nbt.func_74767_n("PlayerDelivered");
			entitlement.deliveryAttempts = nbt.func_74762_e("DeliveryAttempts");
			entitlement.validate();
			return entitlement;
		}
	}

	/**
	 * Reward item id and count; the constructor checks only length and positivity, and the upper
	 * count cap is checked in validate(), which Entitlement.validate() calls for each item.
	 */
	static final class ItemReward {
		final String itemId;
		final int count;

		ItemReward(String itemId, int count) {
			this.itemId = bounded(itemId, 128, "reward item id");
			this.count = positive(count, "reward item count");
		}

		void validate() {
			bounded(this.itemId, 128, "reward item id");
			positive(this.count, "reward item count");
			if (this.count > 1_000_000)
				throw new IllegalStateException("Reward item count exceeds its configured cap.");
		}

		CompoundNBT toNbt() {
			CompoundNBT nbt = new CompoundNBT();
			nbt.func_74778_a("Item", this.itemId);
			nbt.func_74768_a("Count", this.count);
			return nbt;
		}

		static ItemReward fromNbt(CompoundNBT nbt) {
			return new ItemReward(nbt.func_74779_i("Item"), nbt.func_74762_e("Count"));
		}
	}

	/**
	 * Records the result of a request under its nonce, so a repeated request can be answered from
	 * this receipt instead of being run again.
	 */
	static final class RequestReceipt {
		final UUID nonce;
		final String action;
		final String entitlementId;
		final long expectedRevision;
		final String resultCode;
		final long resultingRevision;
		final long createdAt;

		RequestReceipt(UUID nonce, String action, String entitlementId, long expectedRevision,
				String resultCode, long resultingRevision, long createdAt) {
			this.nonce = requireUuid(nonce, "request nonce");
			this.action = bounded(action, 24, "request action");
			// A null entitlement id is stored as an empty string; matches() makes the same swap so
			// both sides compare equal.
			this.entitlementId = boundedOptional(entitlementId, 200, "request entitlement id");
			this.expectedRevision = nonNegative(expectedRevision, "expected revision");
			this.resultCode = bounded(resultCode, 48, "request result");
			this.resultingRevision = nonNegative(resultingRevision, "resulting revision");
			this.createdAt = positive(createdAt, "request time");
		}

		/**
		 * Matches only when action, entitlement id and expected revision are all the same; a null
		 * entitlementId argument matches a receipt stored with an empty id.
		 */
		boolean matches(String action, String entitlementId, long expectedRevision) {
			return this.action.equals(action)
					&& this.entitlementId.equals(entitlementId == null ? "" : entitlementId)
					&& this.expectedRevision == expectedRevision;
		}

		void validate() {
			requireUuid(this.nonce, "request nonce");
			bounded(this.action, 24, "request action");
			boundedOptional(this.entitlementId, 200, "request entitlement id");
			nonNegative(this.expectedRevision, "expected revision");
			bounded(this.resultCode, 48, "request result");
			nonNegative(this.resultingRevision, "resulting revision");
			positive(this.createdAt, "request time");
		}

		CompoundNBT toNbt() {
			validate();
			CompoundNBT nbt = new CompoundNBT();
			nbt.func_186854_a("Nonce", this.nonce);
			nbt.func_74778_a("Action", this.action);
			nbt.func_74778_a("EntitlementId", this.entitlementId);
			nbt.func_74772_a("ExpectedRevision", this.expectedRevision);
			nbt.func_74778_a("ResultCode", this.resultCode);
			nbt.func_74772_a("ResultingRevision", this.resultingRevision);
			nbt.func_74772_a("CreatedAt", this.createdAt);
			return nbt;
		}

		/**
		 * Builds a receipt from a tag; the constructor repeats the same bound checks as
		 * validate(), so a bad stored field throws here.
		 */
		static RequestReceipt fromNbt(CompoundNBT nbt) {
			if (!nbt.func_186855_b("Nonce"))
				throw new IllegalStateException("Engagement request has no nonce.");
			return new RequestReceipt(
					nbt.func_186857_a("Nonce"), nbt.func_74779_i("Action"), nbt.func_74779_i("EntitlementId"),
					nbt.func_74763_f("ExpectedRevision"), nbt.func_74779_i("ResultCode"),
					nbt.func_74763_f("ResultingRevision"), nbt.func_74763_f("CreatedAt"));
		}
	}

	/**
	 * Counters saved with the data; read() rejects negative stored values, and clear() resets them
	 * when a load finds no analytics tag.
	 */
	static final class Analytics {
		long activeMillis;
		long afkMillis;
		long loginEligibility;
		long daily150Eligibility;
		long daily180Eligibility;
		long loginStreak7Eligibility;
		long weekly360Eligibility;
		long weekly480Eligibility;
		long consistencyEligibility;
		long individualClaims;
		long claimAllRequests;
		long pendingDeliveries;
		long dnaOutcomes;
		long clanOutcomes;
		long duplicateClaims;
		long replayedPackets;
		long resetBoundaries;
		long qualifyingDayTransitions;

		void clear() {
			this.activeMillis = 0L;
			this.afkMillis = 0L;
			this.loginEligibility = 0L;
			this.daily150Eligibility = 0L;
			this.daily180Eligibility = 0L;
			this.loginStreak7Eligibility = 0L;
			this.weekly360Eligibility = 0L;
			this.weekly480Eligibility = 0L;
			this.consistencyEligibility = 0L;
			this.individualClaims = 0L;
			this.claimAllRequests = 0L;
			this.pendingDeliveries = 0L;
			this.dnaOutcomes = 0L;
			this.clanOutcomes = 0L;
			this.duplicateClaims = 0L;
			this.replayedPackets = 0L;
			this.resetBoundaries = 0L;
			this.qualifyingDayTransitions = 0L;
		}

		CompoundNBT toNbt() {
			CompoundNBT nbt = new CompoundNBT();
			nbt.func_74772_a("ActiveMillis", this.activeMillis);
			nbt.func_74772_a("AfkMillis", this.afkMillis);
			nbt.func_74772_a("LoginEligibility", this.loginEligibility);
			nbt.func_74772_a("Daily150Eligibility", this.daily150Eligibility);
			nbt.func_74772_a("Daily180Eligibility", this.daily180Eligibility);
			nbt.func_74772_a("LoginStreak7Eligibility", this.loginStreak7Eligibility);
			nbt.func_74772_a("Weekly360Eligibility", this.weekly360Eligibility);
			nbt.func_74772_a("Weekly480Eligibility", this.weekly480Eligibility);
			nbt.func_74772_a("ConsistencyEligibility", this.consistencyEligibility);
			nbt.func_74772_a("IndividualClaims", this.individualClaims);
			nbt.func_74772_a("ClaimAllRequests", this.claimAllRequests);
			nbt.func_74772_a("PendingDeliveries", this.pendingDeliveries);
			nbt.func_74772_a("DnaOutcomes", this.dnaOutcomes);
			nbt.func_74772_a("ClanOutcomes", this.clanOutcomes);
			nbt.func_74772_a("DuplicateClaims", this.duplicateClaims);
			nbt.func_74772_a("ReplayedPackets", this.replayedPackets);
			nbt.func_74772_a("ResetBoundaries", this.resetBoundaries);
			nbt.func_74772_a("QualifyingDayTransitions", this.qualifyingDayTransitions);
			return nbt;
		}

		/**
		 * Each stored value goes through value(), so one negative counter fails the whole data
		 * load.
		 */
		void read(CompoundNBT nbt) {
			this.activeMillis = value(nbt, "ActiveMillis");
			this.afkMillis = value(nbt, "AfkMillis");
			this.loginEligibility = value(nbt, "LoginEligibility");
			this.daily150Eligibility = value(nbt, "Daily150Eligibility");
			this.daily180Eligibility = value(nbt, "Daily180Eligibility");
			this.loginStreak7Eligibility = value(nbt, "LoginStreak7Eligibility");
			this.weekly360Eligibility = value(nbt, "Weekly360Eligibility");
			this.weekly480Eligibility = value(nbt, "Weekly480Eligibility");
			this.consistencyEligibility = value(nbt, "ConsistencyEligibility");
			this.individualClaims = value(nbt, "IndividualClaims");
			this.claimAllRequests = value(nbt, "ClaimAllRequests");
			this.pendingDeliveries = value(nbt, "PendingDeliveries");
			this.dnaOutcomes = value(nbt, "DnaOutcomes");
			this.clanOutcomes = value(nbt, "ClanOutcomes");
			this.duplicateClaims = value(nbt, "DuplicateClaims");
			this.replayedPackets = value(nbt, "ReplayedPackets");
			this.resetBoundaries = value(nbt, "ResetBoundaries");
			this.qualifyingDayTransitions = value(nbt, "QualifyingDayTransitions");
		}

		private static long value(CompoundNBT nbt, String key) {
			return nonNegative(nbt.func_74763_f(key), "analytics " + key);
		}
	}

	/**
	 * Saturates instead of wrapping, so Long.MAX_VALUE stays Long.MAX_VALUE and never becomes
	 * negative.
	 */
	static long increment(long value) {
		return value == Long.MAX_VALUE ? Long.MAX_VALUE : value + 1L;
	}

	/**
	 * Adds two non-negative values and saturates at Long.MAX_VALUE: a current value of
	 * Long.MAX_VALUE - 5 plus 10 returns Long.MAX_VALUE, and a negative argument throws.
	 */
	static long cappedAdd(long current, long increment) {
		nonNegative(current, "counter");
		nonNegative(increment, "counter delta");
		return current > Long.MAX_VALUE - increment ? Long.MAX_VALUE : current + increment;
	}

	/**
	 * Rejects null and the UUID whose two halves are both zero, and returns the value so it can be
	 * used inline in assignments.
	 */
	private static UUID requireUuid(UUID uuid, String label) {
		if (uuid == null || (uuid.getMostSignificantBits() == 0L && uuid.getLeastSignificantBits() == 0L))
			throw new IllegalArgumentException(label + " UUID is required.");
		return uuid;
	}

	/**
	 * Requires a non-empty string no longer than the maximum, and returns it for inline use.
	 */
	private static String bounded(String value, int maximumLength, String label) {
		if (value == null || value.isEmpty() || value.length() > maximumLength)
			throw new IllegalArgumentException(label + " is outside its bound.");
		return value;
	}

	/**
	 * Accepts null as an empty string, and rejects only strings longer than the maximum.
	 */
	private static String boundedOptional(String value, int maximumLength, String label) {
		String safe = value == null ? "" : value;
		if (safe.length() > maximumLength)
			throw new IllegalArgumentException(label + " is outside its bound.");
		return safe;
	}

	private static int positive(int value, String label) {
		if (value <= 0)
			throw new IllegalArgumentException(label + " must be positive.");
		return value;
	}

	private static long positive(long value, String label) {
		if (value <= 0L)
			throw new IllegalArgumentException(label + " must be positive.");
		return value;
	}

	/**
	 * Throws IllegalStateException, while the positive and bounded checks throw
	 * IllegalArgumentException, so one failing value can raise a different exception type
	 * depending on which check rejects it.
	 */
	private static long nonNegative(long value, String label) {
		if (value < 0L)
			throw new IllegalStateException(label + " cannot be negative.");
		return value;
	}

	/**
	 * Checks both that the key exists and that it has the given tag type, so a value stored with
	 * the wrong type counts as missing.
	 */
	private static void requireTag(CompoundNBT nbt, String key, int type, String owner) {
		if (nbt == null || !nbt.func_150297_b(key, type))
			throw new IllegalStateException("Engagement " + owner + " is missing " + key + ".");
	}
}
