/*
 * Holds the world-wide village mission state and persists it as one saved-data record in the
 * overworld. It keeps mission instances with per-player indexes of the normal and live-event
 * mission each player is in, and per-village score, completion and contributor counters for a
 * 72-hour cycle. When a cycle ends, those counters move into an archive list that later feeds XP
 * and underpopulation bonuses. It also stores player profiles, two-phase item turn-in settlements,
 * and Ryo and fishing bait reward outboxes keyed by deterministic receipts. Lore flags, events,
 * coordinator location overrides and a cached leaderboard live here too. Every mutator marks the
 * record dirty, and get() rolls the cycle forward on each lookup.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.fishing.FishingMissionRewardPolicy;
import net.mcreator.iceeramen.systems.fishing.FishingMissionRewardPolicy.BaitKind;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.MissionRank;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.Outcome;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.VillageId;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

public final class VillageMissionSavedData extends WorldSavedData {
	/**
	 * Key under which get() loads or creates this record in the overworld's data storage.
	 */
	public static final String DATA_NAME = "iceeramen_village_missions";
	/**
	 * Written on every save. Loading throws for a higher value, and lower values trigger the
	 * migrations in the read method (at 1 or below, and below 3).
	 */
	public static final int SCHEMA_VERSION = 7;
	/**
	 * 72 × 60 × 60 × 1000 = 259,200,000 ms per cycle.
	 */
	public static final long CYCLE_LENGTH_MILLIS = 72L * 60L * 60L * 1000L;

	/**
	 * LinkedHashMap keeps insertion order, so instances are saved in the order they were put and
	 * purgeTerminal drops the oldest terminal ones first.
	 */
	private final Map<UUID, VillageMissionInstance> instances = new LinkedHashMap<UUID, VillageMissionInstance>();
	/**
	 * Player UUID to instance UUID, for normal missions only. This map is not saved directly; the
	 * read method rebuilds it from non-terminal instances.
	 */
	private final Map<UUID, UUID> playerActiveNormal = new HashMap<UUID, UUID>();
	/**
	 * Same as the normal index but for live-event missions, so a player can be in one normal and
	 * one event mission at once.
	 */
	private final Map<UUID, UUID> playerActiveEvent = new HashMap<UUID, UUID>();
	/**
	 * Current-cycle points per village. All three counter maps are seeded with zero for every
	 * village, so the unboxing calls elsewhere always find a value.
	 */
	private final Map<VillageId, Long> scorePoints = new LinkedHashMap<VillageId, Long>();
	private final Map<VillageId, Integer> rawCompletions = new LinkedHashMap<VillageId, Integer>();
	private final Map<VillageId, Integer> qualifiedContributors = new LinkedHashMap<VillageId, Integer>();
	/**
	 * Keyed by player UUID string. Each profile holds LastName, Villages, CycleMissionTotals,
	 * CycleCompletions, DefinitionCompletions, Cooldowns, History and MissionDecks.
	 */
	private final CompoundNBT profiles = new CompoundNBT();
	private final CompoundNBT lore = new CompoundNBT();
	/**
	 * Receipt string to true once a reward has been acknowledged. The enqueue methods check it so
	 * a delivered reward is never queued again.
	 */
	private final CompoundNBT receipts = new CompoundNBT();
	/**
	 * Keyed by a 64-hex receipt. Each entry moves from PREPARED to COMMITTED, and the load step
	 * drops any entry that fails validTurnInSettlement.
	 */
	private final CompoundNBT turnInSettlements = new CompoundNBT();
	/**
	 * Pending Ryo rewards keyed by receipt. An entry is removed only by acknowledgeRyoReward,
	 * which also records the receipt.
	 */
	private final CompoundNBT ryoRewardOutbox = new CompoundNBT();
	private final CompoundNBT fishingBaitRewardOutbox = new CompoundNBT();
	/**
	 * Player UUID string to true once that player's onboarding bait cache has been queued.
	 */
	private final CompoundNBT fishingBaitOnboardingClaims = new CompoundNBT();
	/**
	 * Counts keyed "VILLAGE:definitionId". The map is emptied each time the cycle advances.
	 */
	private final CompoundNBT cycleDefinitionVolumes = new CompoundNBT();
	private final CompoundNBT events = new CompoundNBT();
	private final CompoundNBT locationOverrides = new CompoundNBT();
	/**
	 * Snapshots of past cycles, oldest first and capped at 20. Only the last entry is read for
	 * bonuses.
	 */
	private final List<CompoundNBT> archives = new ArrayList<CompoundNBT>();
	/**
	 * Replaced with a fresh random id whenever a cycle starts or advances.
	 */
	private UUID cycleId = UUID.randomUUID();
	private long cycleIndex;
	private long cycleStartMillis;
	private long cycleEndMillis;
	/**
	 * Zero means the cached leaderboard is stale, and the next leaderboard call rebuilds it.
	 */
	private long leaderboardGeneratedAt;
	private CompoundNBT leaderboardCache = new CompoundNBT();

	/**
	 * Seeds every village counter with zero, so a new record has an entry for every VillageId
	 * before anything is loaded.
	 */
	public VillageMissionSavedData() {
		super(DATA_NAME);
		for (VillageId village : VillageId.values()) {
			this.scorePoints.put(village, 0L);
			this.rawCompletions.put(village, 0);
			this.qualifiedContributors.put(village, 0);
		}
	}

	/**
	 * The name argument is ignored; the record always registers under DATA_NAME.
	 */
	public VillageMissionSavedData(String name) {
		this();
	}

	/**
	 * Loads the record from a saved compound. It rejects newer schemas, migrates older ones, drops
	 * invalid settlements and rebuilds the player indexes from the instances.
	 */
	@Override
	public void func_76184_a(CompoundNBT nbt) {
		// A missing key reads as 0, so data without a version is handled as legacy schema at or
		// below 1.
		int schema = nbt.func_74762_e("SchemaVersion");
		if (schema > SCHEMA_VERSION)
			throw new IllegalStateException(
					"Village mission data schema " + schema + " is newer than supported schema " + SCHEMA_VERSION);
		// Maps and lists are cleared before refilling. The village counters are overwritten per
		// village below, and the compound fields are refilled in place by replace.
		this.instances.clear();
		this.playerActiveNormal.clear();
		this.playerActiveEvent.clear();
		this.archives.clear();
		// A save without CycleId gets a new random id instead of failing.
		this.cycleId = nbt.func_186855_b("CycleId") ? nbt.func_186857_a("CycleId") : UUID.randomUUID();
		this.cycleIndex = nbt.func_74763_f("CycleIndex");
		this.cycleStartMillis = nbt.func_74763_f("CycleStart");
		this.cycleEndMillis = nbt.func_74763_f("CycleEnd");
		this.leaderboardGeneratedAt = nbt.func_74763_f("LeaderboardGeneratedAt");
		// A copy is stored, so the cache does not share tag objects with the loaded compound.
		this.leaderboardCache = nbt.func_74775_l("Leaderboard").func_74737_b();
		// A schema 1 cache is discarded, so the next leaderboard call rebuilds it from the
		// converted scores.
		if (schema <= 1) {
			this.leaderboardGeneratedAt = 0L;
			this.leaderboardCache = new CompoundNBT();
		}
		CompoundNBT scores = nbt.func_74775_l("Scores");
		CompoundNBT raw = nbt.func_74775_l("RawCompletions");
		CompoundNBT contributors = nbt.func_74775_l("QualifiedContributors");
		for (VillageId village : VillageId.values()) {
			// Negative stored scores clamp to 0. At schema 1 or below the value is divided into
			// whole points, for example 2499 becomes 2 and 2500 becomes 3.
			long savedScore = Math.max(0L, scores.func_74763_f(village.name()));
			this.scorePoints.put(village, schema <= 1 ? wholePointsFromMilli(savedScore) : savedScore);
			this.rawCompletions.put(village, Math.max(0, raw.func_74762_e(village.name())));
			this.qualifiedContributors.put(village, Math.max(0, contributors.func_74762_e(village.name())));
		}
		replace(this.profiles, nbt.func_74775_l("Profiles"));
		replace(this.lore, nbt.func_74775_l("Lore"));
		replace(this.receipts, nbt.func_74775_l("Receipts"));
		replace(this.turnInSettlements, nbt.func_74775_l("TurnInSettlements"));
		replace(this.ryoRewardOutbox, nbt.func_74775_l("RyoRewardOutbox"));
		replace(this.fishingBaitRewardOutbox, nbt.func_74775_l("FishingBaitRewardOutbox"));
		replace(this.fishingBaitOnboardingClaims, nbt.func_74775_l("FishingBaitOnboardingClaims"));
		replace(this.cycleDefinitionVolumes, nbt.func_74775_l("CycleDefinitionVolumes"));
		replace(this.events, nbt.func_74775_l("Events"));
		replace(this.locationOverrides, nbt.func_74775_l("LocationOverrides"));
		// Runs after replace, so it checks the freshly loaded entries and deletes non-compound or
		// malformed ones before any method reads them.
		sanitizeTurnInSettlements(this.turnInSettlements);
		// Below schema 3, saved mission decks are dropped from every profile, so each player's
		// deck is built again through setMissionDeck. Non-compound profile entries are left alone.
		if (schema < 3) {
			for (String key : new ArrayList<String>(this.profiles.func_150296_c()))
				if (this.profiles.func_150297_b(key, 10)) {
					CompoundNBT profile = this.profiles.func_74775_l(key).func_74737_b();
					profile.func_82580_o("MissionDecks");
					this.profiles.func_218657_a(key, profile);
				}
		}
		ListNBT instanceList = nbt.func_150295_c("Instances", 10);
		for (int i = 0; i < instanceList.size(); i++) {
			VillageMissionInstance instance = VillageMissionInstance.fromNbt(instanceList.func_150305_b(i));
			// A repeated instance id aborts the whole load rather than silently keeping one of the
			// two.
			if (this.instances.put(instance.instanceId, instance) != null)
				throw new IllegalStateException("Duplicate village mission instance " + instance.instanceId);
			// Only non-terminal instances go back into an active index, chosen by liveEvent. If
			// two instances list the same player, the later one in the list wins.
			if (!instance.isTerminal())
				for (UUID playerId : instance.participants.keySet())
					(instance.definition.liveEvent ? this.playerActiveEvent : this.playerActiveNormal)
							.put(playerId, instance.instanceId);
		}
		ListNBT archiveList = nbt.func_150295_c("Archives", 10);
		for (int i = 0; i < archiveList.size(); i++) {
			CompoundNBT archive = archiveList.func_150305_b(i).func_74737_b();
			// Legacy archives get the same milli-to-whole conversion as the live scores, so bonus
			// thresholds compare like with like.
			if (schema <= 1) {
				CompoundNBT legacyScores = archive.func_74775_l("Scores");
				for (VillageId village : VillageId.values())
					legacyScores.func_74772_a(village.name(),
							wholePointsFromMilli(Math.max(0L, legacyScores.func_74763_f(village.name()))));
				archive.func_218657_a("Scores", legacyScores);
			}
			this.archives.add(archive);
		}
	}

	/**
	 * Writes the whole record into the given compound and returns it. Compounds and archives are
	 * written as copies, so later edits to this object do not change an already written tag.
	 */
	@Override
	public CompoundNBT func_189551_b(CompoundNBT nbt) {
		// Removes these keys from the passed compound if present, so they are never written
		// alongside current data.
		nbt.func_82580_o("Rotations");
		nbt.func_82580_o("Reservations");
		nbt.func_74768_a("SchemaVersion", SCHEMA_VERSION);
		nbt.func_186854_a("CycleId", this.cycleId);
		nbt.func_74772_a("CycleIndex", this.cycleIndex);
		nbt.func_74772_a("CycleStart", this.cycleStartMillis);
		nbt.func_74772_a("CycleEnd", this.cycleEndMillis);
		CompoundNBT scores = new CompoundNBT();
		CompoundNBT raw = new CompoundNBT();
		CompoundNBT contributors = new CompoundNBT();
		for (VillageId village : VillageId.values()) {
			// longValue() relies on the constructor seeding every village; a village missing from
			// the map would throw here.
			scores.func_74772_a(village.name(), this.scorePoints.get(village).longValue());
			raw.func_74768_a(village.name(), this.rawCompletions.get(village).intValue());
			contributors.func_74768_a(village.name(), this.qualifiedContributors.get(village).intValue());
		}
		nbt.func_218657_a("Scores", scores);
		nbt.func_218657_a("RawCompletions", raw);
		nbt.func_218657_a("QualifiedContributors", contributors);
		nbt.func_218657_a("Profiles", this.profiles.func_74737_b());
		nbt.func_218657_a("Lore", this.lore.func_74737_b());
		nbt.func_218657_a("Receipts", this.receipts.func_74737_b());
		nbt.func_218657_a("TurnInSettlements", this.turnInSettlements.func_74737_b());
		nbt.func_218657_a("RyoRewardOutbox", this.ryoRewardOutbox.func_74737_b());
		nbt.func_218657_a("FishingBaitRewardOutbox", this.fishingBaitRewardOutbox.func_74737_b());
		nbt.func_218657_a("FishingBaitOnboardingClaims", this.fishingBaitOnboardingClaims.func_74737_b());
		nbt.func_218657_a("CycleDefinitionVolumes", this.cycleDefinitionVolumes.func_74737_b());
		nbt.func_218657_a("Events", this.events.func_74737_b());
		nbt.func_218657_a("LocationOverrides", this.locationOverrides.func_74737_b());
		nbt.func_74772_a("LeaderboardGeneratedAt", this.leaderboardGeneratedAt);
		nbt.func_218657_a("Leaderboard", this.leaderboardCache.func_74737_b());
		// Instances are written in map order, including terminal ones not yet purged.
		ListNBT instanceList = new ListNBT();
		for (VillageMissionInstance instance : this.instances.values())
			instanceList.add(instance.toNbt());
		nbt.func_218657_a("Instances", instanceList);
		ListNBT archiveList = new ListNBT();
		for (CompoundNBT archive : this.archives)
			archiveList.add(archive.func_74737_b());
		nbt.func_218657_a("Archives", archiveList);
		return nbt;
	}

	/**
	 * Starts a cycle when none is valid, otherwise archives as many cycles as have ended. Example:
	 * with end E, length L and now = E + 2.5L, the loop runs three times and leaves end at E + 3L.
	 * The second and third archives hold zero scores.
	 */
	public void ensureCycle(long now) {
		// A new record has start 0, so the first call opens a cycle at now without archiving and
		// leaves cycleIndex at 0.
		if (this.cycleStartMillis <= 0L || this.cycleEndMillis <= this.cycleStartMillis) {
			this.cycleStartMillis = now;
			this.cycleEndMillis = now + CYCLE_LENGTH_MILLIS;
			this.cycleId = UUID.randomUUID();
			func_76185_a();
			return;
		}
		while (now >= this.cycleEndMillis)
			archiveAndAdvance();
	}

	/**
	 * Snapshots the current counters into an archive, resets them to zero and moves the window
	 * forward by exactly one cycle length.
	 */
	private void archiveAndAdvance() {
		CompoundNBT archive = new CompoundNBT();
		archive.func_186854_a("CycleId", this.cycleId);
		archive.func_74772_a("Index", this.cycleIndex);
		archive.func_74772_a("Start", this.cycleStartMillis);
		archive.func_74772_a("End", this.cycleEndMillis);
		CompoundNBT scores = new CompoundNBT();
		CompoundNBT raw = new CompoundNBT();
		CompoundNBT contributors = new CompoundNBT();
		for (VillageId village : VillageId.values()) {
			scores.func_74772_a(village.name(), this.scorePoints.get(village).longValue());
			raw.func_74768_a(village.name(), this.rawCompletions.get(village).intValue());
			contributors.func_74768_a(village.name(), this.qualifiedContributors.get(village).intValue());
			this.scorePoints.put(village, 0L);
			this.rawCompletions.put(village, 0);
			this.qualifiedContributors.put(village, 0);
		}
		archive.func_218657_a("Scores", scores);
		archive.func_218657_a("RawCompletions", raw);
		archive.func_218657_a("QualifiedContributors", contributors);
		this.archives.add(archive);
		// Keeps only the 20 newest archives by dropping from the front.
		while (this.archives.size() > 20)
			this.archives.remove(0);
		// The next cycle starts at the old end rather than at now, so cycle boundaries stay on a
		// fixed 72-hour grid.
		this.cycleStartMillis = this.cycleEndMillis;
		this.cycleEndMillis += CYCLE_LENGTH_MILLIS;
		this.cycleIndex++;
		this.cycleId = UUID.randomUUID();
		// Scores were just reset, so the cached leaderboard must be rebuilt.
		this.leaderboardGeneratedAt = 0L;
		func_76185_a();
		// The keys are copied before removal so the key set is not changed while being iterated.
		for (String key : new ArrayList<String>(this.cycleDefinitionVolumes.func_150296_c()))
			this.cycleDefinitionVolumes.func_82580_o(key);
	}

	/**
	 * Stores or replaces the instance by id and points each participant's entry in the matching
	 * index at it, overwriting any earlier mapping in that index.
	 */
	public void putInstance(VillageMissionInstance instance) {
		this.instances.put(instance.instanceId, instance);
		Map<UUID, UUID> index = instance.definition.liveEvent ? this.playerActiveEvent : this.playerActiveNormal;
		for (UUID player : instance.participants.keySet())
			index.put(player, instance.instanceId);
		func_76185_a();
	}

	public VillageMissionInstance getInstance(UUID id) {
		return id == null ? null : this.instances.get(id);
	}

	/**
	 * The event mission takes priority; the normal mission is returned only when the player has no
	 * event mission.
	 */
	public VillageMissionInstance getActive(UUID playerId) {
		VillageMissionInstance event = getEventActive(playerId);
		return event == null ? getNormalActive(playerId) : event;
	}

	public VillageMissionInstance getNormalActive(UUID playerId) {
		UUID id = this.playerActiveNormal.get(playerId);
		return id == null ? null : this.instances.get(id);
	}

	public VillageMissionInstance getEventActive(UUID playerId) {
		UUID id = this.playerActiveEvent.get(playerId);
		return id == null ? null : this.instances.get(id);
	}

	/**
	 * Returns up to two instances, normal first. The identity check keeps one instance from
	 * appearing twice.
	 */
	public List<VillageMissionInstance> getActives(UUID playerId) {
		List<VillageMissionInstance> out = new ArrayList<VillageMissionInstance>();
		VillageMissionInstance normal = getNormalActive(playerId);
		VillageMissionInstance event = getEventActive(playerId);
		if (normal != null)
			out.add(normal);
		if (event != null && event != normal)
			out.add(event);
		return out;
	}

	/**
	 * Read-only view over every held instance, including terminal ones not yet purged.
	 */
	public Collection<VillageMissionInstance> activeInstances() {
		return Collections.unmodifiableCollection(this.instances.values());
	}

	public int activeCount() {
		int count = 0;
		for (VillageMissionInstance instance : this.instances.values())
			if (!instance.isTerminal())
				count++;
		return count;
	}

	public int activeCount(VillageId village) {
		int count = 0;
		for (VillageMissionInstance instance : this.instances.values())
			if (!instance.isTerminal() && instance.definition.village == village)
				count++;
		return count;
	}

	/**
	 * Sums the actors of non-terminal instances only.
	 */
	public int actorCount() {
		int count = 0;
		for (VillageMissionInstance instance : this.instances.values())
			if (!instance.isTerminal())
				count += instance.actors.size();
		return count;
	}

	/**
	 * Clears each participant's entry from the index chosen by liveEvent. The instance itself
	 * stays in the instances map until purgeTerminal removes it.
	 */
	public void release(VillageMissionInstance instance) {
		Map<UUID, UUID> index = instance.definition.liveEvent ? this.playerActiveEvent : this.playerActiveNormal;
		for (UUID player : instance.participants.keySet())
			index.remove(player);
		func_76185_a();
	}

	/**
	 * Removes terminal instances, oldest first, only while the map holds more than maximum
	 * entries. Non-terminal instances are never removed, so the size can stay above maximum.
	 */
	public void purgeTerminal(int maximum) {
		if (this.instances.size() <= maximum)
			return;
		this.instances.entrySet().removeIf(entry -> entry.getValue().isTerminal() && this.instances.size() > maximum);
		func_76185_a();
	}

	/**
	 * Reads 0 when the player, village or value is missing.
	 */
	public int standing(UUID player, VillageId village) {
		return profile(player).func_74775_l("Villages").func_74775_l(village.name()).func_74762_e("Standing");
	}

	/**
	 * Adds to standing, counts one completion for the village and tracks per-cycle completions.
	 * Standing never drops below 0; for example, 3 plus -5 stores 0.
	 */
	public void addStanding(UUID player, String playerName, VillageId village, int amount) {
		CompoundNBT profile = profile(player);
		profile.func_74778_a("LastName", playerName);
		CompoundNBT villages = profile.func_74775_l("Villages");
		CompoundNBT value = villages.func_74775_l(village.name());
		value.func_74768_a("Standing", Math.max(0, value.func_74762_e("Standing") + amount));
		value.func_74768_a("Completed", value.func_74762_e("Completed") + 1);
		villages.func_218657_a(village.name(), value);
		profile.func_218657_a("Villages", villages);
		CompoundNBT totals = profile.func_74775_l("CycleMissionTotals");
		// The key includes cycleIndex, so each cycle starts counting from zero without deleting
		// older keys.
		String totalKey = this.cycleIndex + ":" + village.name();
		int total = totals.func_74762_e(totalKey) + 1;
		totals.func_74768_a(totalKey, total);
		profile.func_218657_a("CycleMissionTotals", totals);
		// Only the transition to exactly 2 counts, so a player adds at most one qualified
		// contributor per village per cycle.
		if (total == 2)
			this.qualifiedContributors.put(village, this.qualifiedContributors.get(village).intValue() + 1);
		// profile() may return a new detached compound for an unknown player, so the profile must
		// be put back to persist it.
		putProfile(player, profile);
		func_76185_a();
	}

	/**
	 * Returns a copy, so callers cannot change the stored profile.
	 */
	public CompoundNBT serviceRecord(UUID player) {
		return profile(player).func_74737_b();
	}

	/**
	 * Counts only completions of this definition in the current cycle.
	 */
	public int completionCount(UUID player, String definitionId) {
		return profile(player).func_74775_l("CycleCompletions").func_74762_e(this.cycleIndex + ":" + definitionId);
	}

	/**
	 * Updates lifetime and current-cycle completion counts, stamps the cooldown time and appends a
	 * history entry. All of these share one profile, which is written back at the end.
	 */
	public void recordCompletion(UUID player, String definitionId, long now) {
		CompoundNBT profile = profile(player);
		CompoundNBT lifetime = profile.func_74775_l("DefinitionCompletions");
		lifetime.func_74768_a(definitionId, lifetime.func_74762_e(definitionId) + 1);
		profile.func_218657_a("DefinitionCompletions", lifetime);
		CompoundNBT cycle = profile.func_74775_l("CycleCompletions");
		String cycleKey = this.cycleIndex + ":" + definitionId;
		cycle.func_74768_a(cycleKey, cycle.func_74762_e(cycleKey) + 1);
		profile.func_218657_a("CycleCompletions", cycle);
		CompoundNBT cooldowns = profile.func_74775_l("Cooldowns");
		cooldowns.func_74772_a(definitionId, now);
		profile.func_218657_a("Cooldowns", cooldowns);
		ListNBT history = profile.func_150295_c("History", 10);
		CompoundNBT historyEntry = new CompoundNBT();
		historyEntry.func_74778_a("Definition", definitionId);
		historyEntry.func_74772_a("CompletedAt", now);
		historyEntry.func_74772_a("Cycle", this.cycleIndex);
		history.add(historyEntry);
		// History keeps the 100 newest entries by dropping the oldest.
		while (history.size() > 100)
			history.remove(0);
		profile.func_218657_a("History", history);
		putProfile(player, profile);
		func_76185_a();
	}

	/**
	 * Returns 0 when the player never completed the definition.
	 */
	public long lastCompletion(UUID player, String definitionId) {
		return profile(player).func_74775_l("Cooldowns").func_74763_f(definitionId);
	}

	public int definitionVolume(VillageId village, String definitionId) {
		return this.cycleDefinitionVolumes.func_74762_e(village.name() + ":" + definitionId);
	}

	public void incrementDefinitionVolume(VillageId village, String definitionId) {
		String key = village.name() + ":" + definitionId;
		this.cycleDefinitionVolumes.func_74768_a(key, this.cycleDefinitionVolumes.func_74762_e(key) + 1);
		func_76185_a();
	}

	/**
	 * A missing receipt reads as false.
	 */
	public boolean hasReceipt(String receipt) {
		return this.receipts.func_74767_n(receipt);
	}

	public void recordReceipt(String receipt) {
		this.receipts.func_74757_a(receipt, true);
		func_76185_a();
	}

	/**
	 * Returns a copy of the settlement, or an empty compound when the receipt is not a 64-hex
	 * digest or has no entry.
	 */
	public CompoundNBT turnInSettlement(String receipt) {
		return isDigest(receipt) && this.turnInSettlements.func_150297_b(receipt, 10)
				? this.turnInSettlements.func_74775_l(receipt).func_74737_b() : new CompoundNBT();
	}

	/**
	 * First phase of an item turn-in. It records a PREPARED settlement under the receipt and
	 * returns false on any invalid argument. A repeat call with the same receipt writes nothing
	 * and returns whether the stored entry matches the instance, owner, definition, revision,
	 * objective and requirement digest.
	 */
	public boolean prepareTurnInSettlement(String receipt, VillageMissionInstance instance, UUID ownerId,
			String objectiveId, int objectiveIndex, String requirementDigest, long requestId,
			long preparedAtMillis) {
		if (!isDigest(receipt) || instance == null || ownerId == null || objectiveId == null
				|| objectiveId.trim().isEmpty() || objectiveIndex < 0 || !isDigest(requirementDigest)
				|| requestId <= 0L || preparedAtMillis <= 0L)
			return false;
		CompoundNBT existing = turnInSettlement(receipt);
		// requestId and preparedAtMillis are not compared, so a retry with a new request id still
		// matches an existing prepared entry.
		if (!existing.isEmpty())
			return settlementMatches(existing, instance.instanceId, ownerId, instance.definition.id.toString(),
					instance.definition.revision, objectiveId, objectiveIndex, requirementDigest);
		CompoundNBT settlement = new CompoundNBT();
		settlement.func_74768_a("Format", 1);
		settlement.func_74778_a("State", "PREPARED");
		settlement.func_74778_a("Receipt", receipt);
		settlement.func_186854_a("Instance", instance.instanceId);
		settlement.func_186854_a("Owner", ownerId);
		settlement.func_74778_a("Definition", instance.definition.id.toString());
		settlement.func_74768_a("DefinitionRevision", instance.definition.revision);
		settlement.func_74778_a("Objective", objectiveId);
		settlement.func_74768_a("ObjectiveIndex", objectiveIndex);
		settlement.func_74778_a("RequirementDigest", requirementDigest);
		settlement.func_74772_a("RequestId", requestId);
		settlement.func_74772_a("PreparedAt", preparedAtMillis);
		this.turnInSettlements.func_218657_a(receipt, settlement);
		func_76185_a();
		return true;
	}

	/**
	 * Second phase. It accepts a debit only if its transaction id equals the settlement's instance
	 * and its player equals the owner, and the commit time is positive and not before PreparedAt.
	 * Parse failures return false.
	 */
	public boolean commitTurnInSettlement(String receipt, CompoundNBT committedDebit, long committedAtMillis) {
		CompoundNBT settlement = turnInSettlement(receipt);
		if (settlement.isEmpty() || committedAtMillis <= 0L
				|| committedAtMillis < settlement.func_74763_f("PreparedAt")
				|| (!"PREPARED".equals(settlement.func_74779_i("State"))
				&& !"COMMITTED".equals(settlement.func_74779_i("State"))))
			return false;
		VillageMissionItemTurnIn.CommittedDebit debit;
		try {
			debit = VillageMissionItemTurnIn.CommittedDebit.fromNbt(committedDebit);
			if (!settlement.func_186857_a("Instance").equals(debit.getTransactionId())
					|| !settlement.func_186857_a("Owner").equals(debit.getPlayerId()))
				return false;
		} catch (RuntimeException exception) {
			return false;
		}
		// A repeat commit changes nothing. It returns true only when the stored debit has the same
		// transaction, player and item counts.
		if ("COMMITTED".equals(settlement.func_74779_i("State"))) {
			try {
				VillageMissionItemTurnIn.CommittedDebit existing = VillageMissionItemTurnIn.CommittedDebit.fromNbt(
						settlement.func_74775_l("Debit"));
				return existing.getTransactionId().equals(debit.getTransactionId())
						&& existing.getPlayerId().equals(debit.getPlayerId())
						&& existing.getItemCounts().equals(debit.getItemCounts());
			} catch (RuntimeException exception) {
				return false;
			}
		}
		// A copy of the debit is stored, so later changes to the caller's compound do not alter
		// the settlement.
		settlement.func_74778_a("State", "COMMITTED");
		settlement.func_74772_a("CommittedAt", committedAtMillis);
		settlement.func_218657_a("Debit", committedDebit.func_74737_b());
		this.turnInSettlements.func_218657_a(receipt, settlement);
		func_76185_a();
		return true;
	}

	/**
	 * Removes the settlement only while it is still PREPARED; a committed settlement is never
	 * abandoned here.
	 */
	public boolean abandonPreparedTurnInSettlement(String receipt) {
		CompoundNBT settlement = turnInSettlement(receipt);
		if (settlement.isEmpty() || !"PREPARED".equals(settlement.func_74779_i("State")))
			return false;
		this.turnInSettlements.func_82580_o(receipt);
		func_76185_a();
		return true;
	}

	/**
	 * Removes the settlement in either state, provided the receipt is a digest with a compound
	 * entry.
	 */
	public boolean discardTurnInSettlement(String receipt) {
		if (!isDigest(receipt) || !this.turnInSettlements.func_150297_b(receipt, 10))
			return false;
		this.turnInSettlements.func_82580_o(receipt);
		func_76185_a();
		return true;
	}

	/**
	 * Removes a committed settlement only after its instance has become terminal and the ids
	 * match, so it stays on record until the mission finishes.
	 */
	public boolean acknowledgeCommittedTurnInSettlement(String receipt, VillageMissionInstance instance) {
		CompoundNBT settlement = turnInSettlement(receipt);
		if (instance == null || !instance.isTerminal() || settlement.isEmpty()
				|| !"COMMITTED".equals(settlement.func_74779_i("State"))
				|| !settlement.func_186855_b("Instance")
				|| !instance.instanceId.equals(settlement.func_186857_a("Instance")))
			return false;
		this.turnInSettlements.func_82580_o(receipt);
		func_76185_a();
		return true;
	}

	/**
	 * False when the receipt is missing or invalid, because the empty compound has no COMMITTED
	 * state.
	 */
	public boolean isTurnInCommitted(String receipt) {
		return "COMMITTED".equals(turnInSettlement(receipt).func_74779_i("State"));
	}

	/**
	 * Queues a Ryo reward under a receipt derived from the instance and player. Invalid input
	 * throws. An already acknowledged receipt or an identical pending entry returns false, and a
	 * pending entry with different data throws.
	 */
	public boolean enqueueRyoReward(String receipt, UUID missionInstanceId, UUID playerId, String definitionId,
			Outcome outcome, int priorRepeats, long amount, long createdAt) {
		if (receipt == null || !receipt.equals(VillageMissionRyoPolicy.receipt(missionInstanceId, playerId)))
			throw new IllegalArgumentException("Invalid deterministic village mission Ryo receipt.");
		if (definitionId == null || definitionId.trim().isEmpty() || outcome == null)
			throw new IllegalArgumentException("Village mission Ryo outbox metadata is incomplete.");
		// Amount must lie in 1 to 1,000,000 inclusive.
		if (priorRepeats < 0 || amount <= 0L || amount > 1_000_000L)
			throw new IllegalArgumentException("Village mission Ryo outbox values are invalid.");
		if (hasReceipt(receipt))
			return false;
		if (this.ryoRewardOutbox.func_150297_b(receipt, 10)) {
			CompoundNBT existing = this.ryoRewardOutbox.func_74775_l(receipt);
			if (!existing.func_186855_b("Instance") || !missionInstanceId.equals(existing.func_186857_a("Instance"))
					|| !existing.func_186855_b("Player") || !playerId.equals(existing.func_186857_a("Player"))
					|| existing.func_74763_f("Amount") != amount
					|| !definitionId.equals(existing.func_74779_i("Definition"))
					|| !outcome.name().equals(existing.func_74779_i("Outcome"))
					|| existing.func_74762_e("PriorRepeats") != priorRepeats)
				throw new IllegalStateException("Conflicting village mission Ryo outbox receipt " + receipt);
			return false;
		}
		CompoundNBT entry = new CompoundNBT();
		entry.func_74778_a("Receipt", receipt);
		entry.func_186854_a("Instance", missionInstanceId);
		entry.func_186854_a("Player", playerId);
		entry.func_74778_a("Definition", definitionId);
		entry.func_74778_a("Outcome", outcome.name());
		entry.func_74768_a("PriorRepeats", priorRepeats);
		entry.func_74772_a("Amount", amount);
		// Negative creation times are stored as 0.
		entry.func_74772_a("CreatedAt", Math.max(0L, createdAt));
		this.ryoRewardOutbox.func_218657_a(receipt, entry);
		func_76185_a();
		return true;
	}

	/**
	 * Returns copies of every pending entry in an unmodifiable list; delivery code acknowledges
	 * each one by receipt.
	 */
	public List<CompoundNBT> pendingRyoRewards() {
		List<CompoundNBT> pending = new ArrayList<CompoundNBT>();
		for (String receipt : this.ryoRewardOutbox.func_150296_c())
			if (this.ryoRewardOutbox.func_150297_b(receipt, 10))
				pending.add(this.ryoRewardOutbox.func_74775_l(receipt).func_74737_b());
		return Collections.unmodifiableList(pending);
	}

	/**
	 * Moves a receipt from the outbox to receipts. A receipt that was already acknowledged returns
	 * true again, so repeated acknowledgements are harmless.
	 */
	public boolean acknowledgeRyoReward(String receipt) {
		if (receipt == null || receipt.trim().isEmpty())
			return false;
		if (hasReceipt(receipt))
			return true;
		if (!this.ryoRewardOutbox.func_150297_b(receipt, 10))
			return false;
		this.ryoRewardOutbox.func_82580_o(receipt);
		this.receipts.func_74757_a(receipt, true);
		func_76185_a();
		return true;
	}

	public boolean hasFishingBaitOnboardingClaim(UUID playerId) {
		return playerId != null && this.fishingBaitOnboardingClaims.func_74767_n(playerId.toString());
	}

	public boolean hasPendingFishingBaitReward(String receipt) {
		return receipt != null && this.fishingBaitRewardOutbox.func_150297_b(receipt, 10);
	}

	/**
	 * Queues a fishing bait cache after checking the receipt, metadata and count range. It follows
	 * the Ryo outbox rules for identical and conflicting repeats, and also enforces that
	 * onboarding comes first and only once per player.
	 */
	public boolean enqueueFishingBaitReward(String receipt, UUID missionInstanceId, UUID playerId,
			String definitionId, MissionRank rank, int priorRepeats, boolean onboarding,
			Map<BaitKind, Integer> resolvedCounts, long createdAt) {
		String expectedReceipt = missionInstanceId == null || playerId == null ? ""
				: "mission:" + missionInstanceId + ":" + playerId + ":fishing_bait:v1";
		if (receipt == null || !receipt.equals(expectedReceipt) || receipt.length() > 192)
			throw new IllegalArgumentException("Invalid deterministic village mission fishing bait receipt.");
		if (definitionId == null || definitionId.trim().isEmpty() || definitionId.length() > 128 || rank == null)
			throw new IllegalArgumentException("Village mission fishing bait metadata is incomplete.");
		if (priorRepeats < 0 || resolvedCounts == null)
			throw new IllegalArgumentException("Village mission fishing bait values are invalid.");
		// Counts are converted and range-checked before the receipt lookups, so invalid counts
		// throw even for a receipt already acknowledged.
		CompoundNBT counts = fishingBaitCounts(resolvedCounts);
		validateFishingBaitCountRange(counts, rank, priorRepeats, onboarding);
		if (hasReceipt(receipt))
			return false;
		if (this.fishingBaitRewardOutbox.func_150297_b(receipt, 10)) {
			CompoundNBT existing = this.fishingBaitRewardOutbox.func_74775_l(receipt);
			if (!sameFishingBaitReward(existing, missionInstanceId, playerId, definitionId, rank, priorRepeats,
					onboarding, counts))
				throw new IllegalStateException("Conflicting village mission fishing bait outbox receipt " + receipt);
			return false;
		}
		// The onboarding claim decides order: the first cache must be onboarding, and every later
		// one must not be.
		boolean claimed = hasFishingBaitOnboardingClaim(playerId);
		if (onboarding && claimed)
			throw new IllegalStateException("Fishing bait onboarding was already claimed for " + playerId + ".");
		if (!onboarding && !claimed)
			throw new IllegalStateException("A normal fishing bait cache cannot precede onboarding for " + playerId + ".");
		CompoundNBT entry = new CompoundNBT();
		entry.func_74778_a("Receipt", receipt);
		entry.func_186854_a("Instance", missionInstanceId);
		entry.func_186854_a("Player", playerId);
		entry.func_74778_a("Definition", definitionId);
		entry.func_74778_a("Rank", rank.name());
		entry.func_74778_a("Outcome", Outcome.SUCCESS.name());
		entry.func_74768_a("PriorRepeats", priorRepeats);
		entry.func_74757_a("Onboarding", onboarding);
		entry.func_218657_a("Counts", counts);
		entry.func_74772_a("CreatedAt", Math.max(0L, createdAt));
		this.fishingBaitRewardOutbox.func_218657_a(receipt, entry);
		// The claim is set when the reward is queued, not when it is acknowledged, so a second
		// onboarding cannot be queued while the first is pending.
		if (onboarding)
			this.fishingBaitOnboardingClaims.func_74757_a(playerId.toString(), true);
		func_76185_a();
		return true;
	}

	/**
	 * Filters the full pending list by the Player UUID; entries without one are skipped.
	 */
	public List<CompoundNBT> pendingFishingBaitRewards(UUID playerId) {
		if (playerId == null)
			return Collections.emptyList();
		List<CompoundNBT> pending = new ArrayList<CompoundNBT>();
		for (CompoundNBT entry : pendingFishingBaitRewards())
			if (entry.func_186855_b("Player") && playerId.equals(entry.func_186857_a("Player")))
				pending.add(entry);
		return Collections.unmodifiableList(pending);
	}

	public List<CompoundNBT> pendingFishingBaitRewards() {
		List<CompoundNBT> pending = new ArrayList<CompoundNBT>();
		for (String receipt : this.fishingBaitRewardOutbox.func_150296_c())
			if (this.fishingBaitRewardOutbox.func_150297_b(receipt, 10))
				pending.add(this.fishingBaitRewardOutbox.func_74775_l(receipt).func_74737_b());
		return Collections.unmodifiableList(pending);
	}

	/**
	 * Same acknowledgement flow as acknowledgeRyoReward but for the bait outbox. Acknowledging
	 * does not clear the onboarding claim.
	 */
	public boolean acknowledgeFishingBaitReward(String receipt) {
		if (receipt == null || receipt.trim().isEmpty())
			return false;
		if (hasReceipt(receipt))
			return true;
		if (!this.fishingBaitRewardOutbox.func_150297_b(receipt, 10))
			return false;
		this.fishingBaitRewardOutbox.func_82580_o(receipt);
		this.receipts.func_74757_a(receipt, true);
		func_76185_a();
		return true;
	}

	/**
	 * Writes one entry per BaitKind keyed by its item path, with 0 for kinds absent from the map.
	 * Any negative count throws.
	 */
	private static CompoundNBT fishingBaitCounts(Map<BaitKind, Integer> resolvedCounts) {
		CompoundNBT counts = new CompoundNBT();
		for (BaitKind kind : BaitKind.values()) {
			Integer count = resolvedCounts.get(kind);
			int value = count == null ? 0 : count.intValue();
			if (value < 0)
				throw new IllegalArgumentException("Village mission fishing bait counts cannot be negative.");
			counts.func_74768_a(kind.itemPath(), value);
		}
		return counts;
	}

	/**
	 * Onboarding must be exactly 12 Basic Bait and nothing else. Other caches must have a total
	 * within the policy's minimum and maximum for the rank and prior repeats.
	 */
	private static void validateFishingBaitCountRange(CompoundNBT counts, MissionRank rank, int priorRepeats,
			boolean onboarding) {
		int total = 0;
		for (BaitKind kind : BaitKind.values())
			total += counts.func_74762_e(kind.itemPath());
		if (onboarding) {
			if (total != 12 || counts.func_74762_e(BaitKind.BASIC.itemPath()) != 12)
				throw new IllegalArgumentException("Fishing bait onboarding must be exactly twelve Basic Bait.");
			for (BaitKind kind : BaitKind.values())
				if (kind != BaitKind.BASIC && counts.func_74762_e(kind.itemPath()) != 0)
					throw new IllegalArgumentException("Fishing bait onboarding cannot contain higher-tier bait.");
			return;
		}
		int minimum = FishingMissionRewardPolicy.minimumUnits(rank, priorRepeats);
		int maximum = FishingMissionRewardPolicy.maximumUnits(rank, priorRepeats);
		if (total < minimum || total > maximum)
			throw new IllegalArgumentException(
					"Resolved fishing bait cache is outside its repeat-scaled unit range.");
	}

	/**
	 * Compares every stored field and each bait count. Instance and player are checked for
	 * presence before equality, so an entry missing them never matches.
	 */
	private static boolean sameFishingBaitReward(CompoundNBT entry, UUID missionInstanceId, UUID playerId,
			String definitionId, MissionRank rank, int priorRepeats, boolean onboarding, CompoundNBT counts) {
		if (!entry.func_186855_b("Instance") || !missionInstanceId.equals(entry.func_186857_a("Instance"))
				|| !entry.func_186855_b("Player") || !playerId.equals(entry.func_186857_a("Player"))
				|| !definitionId.equals(entry.func_74779_i("Definition"))
				|| !rank.name().equals(entry.func_74779_i("Rank"))
				|| !Outcome.SUCCESS.name().equals(entry.func_74779_i("Outcome"))
				|| priorRepeats != entry.func_74762_e("PriorRepeats")
				|| onboarding != entry.func_74767_n("Onboarding"))
			return false;
		CompoundNBT existingCounts = entry.func_74775_l("Counts");
		for (BaitKind kind : BaitKind.values())
			if (counts.func_74762_e(kind.itemPath()) != existingCounts.func_74762_e(kind.itemPath()))
				return false;
		return true;
	}

	/**
	 * Points may be negative; the score clamps at 0, so 30 plus -50 stores 0. Any change
	 * invalidates the leaderboard cache.
	 */
	public void addScore(VillageId village, long points, boolean completion) {
		this.scorePoints.put(village, Math.max(0L, this.scorePoints.get(village).longValue() + points));
		if (completion)
			this.rawCompletions.put(village, this.rawCompletions.get(village).intValue() + 1);
		this.leaderboardGeneratedAt = 0L;
		func_76185_a();
	}

	public long scorePoints(VillageId village) {
		return this.scorePoints.get(village).longValue();
	}

	/**
	 * Returns the same whole-point value as scorePoints.
	 */
	public long scoreMilli(VillageId village) {
		return scorePoints(village);
	}

	public int rawCompletions(VillageId village) {
		return this.rawCompletions.get(village).intValue();
	}

	public long cycleStartMillis() {
		return this.cycleStartMillis;
	}

	public long cycleEndMillis() {
		return this.cycleEndMillis;
	}

	public long cycleIndex() {
		return this.cycleIndex;
	}

	public UUID cycleId() {
		return this.cycleId;
	}

	/**
	 * Bonus from the last archived cycle. Activity steps at 100, 250 and 500 points, and placement
	 * adds for places 1 to 3, capped at 0.06. Example: 300 points in first place gives 0.03 + 0.03
	 * = 0.06. With kage, 0.04 + 0.02 = 0.06 is added, so the result is min(0.12, 0.12) = 0.12.
	 */
	public double previousCycleXpBonus(VillageId village, boolean kage) {
		if (this.archives.isEmpty())
			return 0.0D;
		CompoundNBT archive = this.archives.get(this.archives.size() - 1);
		CompoundNBT scores = archive.func_74775_l("Scores");
		double points = scores.func_74763_f(village.name());
		double villageActivity = points >= 500.0D ? 0.04D : points >= 250.0D ? 0.03D : points >= 100.0D ? 0.02D : 0.0D;
		int place = previousPlacement(village, scores);
		double placement = place == 1 ? 0.03D : place == 2 ? 0.02D : place == 3 ? 0.01D : 0.0D;
		double villageBonus = Math.min(0.06D, villageActivity + placement);
		if (!kage)
			return villageBonus;
		double kageActivity = points >= 500.0D ? 0.06D : points >= 250.0D ? 0.04D : points >= 100.0D ? 0.02D : 0.0D;
		double kagePlacement = place == 1 ? 0.02D : place == 2 ? 0.01D : 0.0D;
		return Math.min(0.12D, villageBonus + Math.min(0.08D, kageActivity + kagePlacement));
	}

	/**
	 * Multiplier from the last archive's qualified contributors, compared with the median of
	 * villages that had any. Example: counts 2, 8 and 10 give a median of 8. The village with 2
	 * gets sqrt(8/2) = 2, capped to 1.25, and the one with 10 gets sqrt(0.8), floored to 1.0.
	 */
	public double underpopulationBonus(VillageId village) {
		if (this.archives.isEmpty())
			return 1.0D;
		CompoundNBT counts = this.archives.get(this.archives.size() - 1).func_74775_l("QualifiedContributors");
		List<Integer> qualified = new ArrayList<Integer>();
		for (VillageId value : VillageId.values())
			if (counts.func_74762_e(value.name()) > 0)
				qualified.add(Integer.valueOf(counts.func_74762_e(value.name())));
		// With fewer than two qualifying villages, or none for this village, there is no bonus.
		if (qualified.size() < 2 || counts.func_74762_e(village.name()) <= 0)
			return 1.0D;
		Collections.sort(qualified);
		double median = qualified.size() % 2 == 0
				? (qualified.get(qualified.size() / 2 - 1).intValue() + qualified.get(qualified.size() / 2).intValue())
				/ 2.0D
				: qualified.get(qualified.size() / 2).intValue();
		return Math.max(1.0D, Math.min(1.25D, Math.sqrt(median / Math.max(1.0D, counts.func_74762_e(village.name())))));
	}

	/**
	 * Competition placement: villages with equal scores share a place. Scores 50, 50 and 30 give
	 * places 1, 1 and 3, and a score of 0 gives 0 (unplaced).
	 */
	private static int previousPlacement(VillageId village, CompoundNBT scores) {
		long target = scores.func_74763_f(village.name());
		if (target <= 0L)
			return 0;
		int higher = 0;
		for (VillageId value : VillageId.values())
			if (scores.func_74763_f(value.name()) > target)
				higher++;
		return higher + 1;
	}

	/**
	 * A null or empty flag counts as set, so content with no required flag is always unlocked.
	 */
	public boolean loreFlag(String flag) {
		return flag == null || flag.isEmpty() || this.lore.func_74767_n(flag);
	}

	public void setLoreFlag(String flag, boolean value) {
		if (flag == null || flag.trim().isEmpty())
			return;
		this.lore.func_74757_a(flag, value);
		func_76185_a();
	}

	public CompoundNBT loreSnapshot() {
		return this.lore.func_74737_b();
	}

	public CompoundNBT eventsSnapshot() {
		return this.events.func_74737_b();
	}

	/**
	 * Returns the stored event compound when present, or a new empty one otherwise. putEvent is
	 * what stores and marks a change.
	 */
	public CompoundNBT event(String eventId) {
		return this.events.func_74775_l(eventId);
	}

	public void putEvent(String eventId, CompoundNBT event) {
		this.events.func_218657_a(eventId, event);
		func_76185_a();
	}

	public void removeEvent(String eventId) {
		this.events.func_82580_o(eventId);
		func_76185_a();
	}

	/**
	 * Returns an empty compound when the village has no override.
	 */
	public CompoundNBT coordinatorOverride(VillageId village) {
		return this.locationOverrides.func_74775_l("coordinator_" + village.name());
	}

	public void setCoordinatorOverride(VillageId village, double x, double y, double z) {
		CompoundNBT point = new CompoundNBT();
		point.func_74780_a("X", x);
		point.func_74780_a("Y", y);
		point.func_74780_a("Z", z);
		this.locationOverrides.func_218657_a("coordinator_" + village.name(), point);
		func_76185_a();
	}

	/**
	 * Moves the end to now, but never to or before the start, then lets ensureCycle archive. When
	 * now is after the start, exactly one archive is made and the next cycle ends one full length
	 * after now.
	 */
	public void forceCycleEnd(long now) {
		this.cycleEndMillis = Math.max(this.cycleStartMillis + 1L, now);
		ensureCycle(now);
	}

	/**
	 * Overwrites the score, clamped at 0, without changing completions, and invalidates the
	 * leaderboard cache.
	 */
	public void setScore(VillageId village, long points) {
		this.scorePoints.put(village, Math.max(0L, points));
		this.leaderboardGeneratedAt = 0L;
		func_76185_a();
	}

	/**
	 * Returns a copy of the stored deck, or an empty compound for null input or no deck.
	 */
	public CompoundNBT missionDeck(UUID player, VillageId village) {
		if (player == null || village == null)
			return new CompoundNBT();
		return profile(player).func_74775_l("MissionDecks").func_74775_l(village.name()).func_74737_b();
	}

	/**
	 * Stores a copy of the deck, or an empty compound for null, and ignores null player or
	 * village.
	 */
	public void setMissionDeck(UUID player, VillageId village, CompoundNBT deck) {
		if (player == null || village == null)
			return;
		CompoundNBT profile = profile(player);
		CompoundNBT decks = profile.func_74775_l("MissionDecks");
		decks.func_218657_a(village.name(), deck == null ? new CompoundNBT() : deck.func_74737_b());
		profile.func_218657_a("MissionDecks", decks);
		putProfile(player, profile);
		func_76185_a();
	}

	/**
	 * Returns the cached leaderboard while it is under 5 minutes (300,000 ms) old, unless forced.
	 * Otherwise it rebuilds from current scores.
	 */
	public CompoundNBT leaderboard(long now, boolean force) {
		if (!force && this.leaderboardGeneratedAt > 0L && now - this.leaderboardGeneratedAt < 5L * 60L * 1000L)
			return this.leaderboardCache.func_74737_b();
		List<VillageId> ordered = new ArrayList<VillageId>();
		Collections.addAll(ordered, VillageId.values());
		// Sorts by score descending, then completions descending, then village name ascending, so
		// the order is fully deterministic.
		ordered.sort((left, right) -> {
			int score = Long.compare(this.scorePoints.get(right).longValue(), this.scorePoints.get(left).longValue());
			if (score != 0)
				return score;
			int raw = Integer.compare(this.rawCompletions.get(right).intValue(),
					this.rawCompletions.get(left).intValue());
			return raw != 0 ? raw : left.name().compareTo(right.name());
		});
		CompoundNBT root = new CompoundNBT();
		ListNBT rows = new ListNBT();
		int position = 0;
		long previous = Long.MIN_VALUE;
		int displayed = 0;
		for (VillageId village : ordered) {
			++displayed;
			long score = this.scorePoints.get(village).longValue();
			// Place changes only when the score changes, so scores 10, 10 and 5 get places 1, 1
			// and 3. Ties on score share a place even when completions differ.
			if (score != previous)
				position = displayed;
			CompoundNBT row = new CompoundNBT();
			row.func_74778_a("village", village.displayName());
			row.func_74768_a("place", position);
			row.func_74772_a("score", score);
			row.func_74768_a("completions", this.rawCompletions.get(village).intValue());
			rows.add(row);
			previous = score;
		}
		root.func_218657_a("rows", rows);
		root.func_74772_a("generated_at", now);
		root.func_74772_a("cycle_end", this.cycleEndMillis);
		this.leaderboardCache = root.func_74737_b();
		this.leaderboardGeneratedAt = now;
		// The cache is saved with the record, so rebuilding it marks the data dirty.
		func_76185_a();
		return root;
	}

	/**
	 * Returns the stored profile itself when present, otherwise a new detached compound; callers
	 * that modify a profile must write it back with putProfile.
	 */
	private CompoundNBT profile(UUID player) {
		String key = player.toString();
		return this.profiles.func_150297_b(key, 10) ? this.profiles.func_74775_l(key) : new CompoundNBT();
	}

	private void putProfile(UUID player, CompoundNBT profile) {
		this.profiles.func_218657_a(player.toString(), profile);
	}

	/**
	 * Empties and refills the target in place, which the final compound fields need. Each value is
	 * copied from the source.
	 */
	private static void replace(CompoundNBT target, CompoundNBT source) {
		for (String key : new ArrayList<String>(target.func_150296_c()))
			target.func_82580_o(key);
		for (String key : source.func_150296_c())
			target.func_218657_a(key, source.func_74781_a(key).func_74737_b());
	}

	/**
	 * Key names are copied first because entries are removed during the loop.
	 */
	private static void sanitizeTurnInSettlements(CompoundNBT settlements) {
		for (String key : new ArrayList<String>(settlements.func_150296_c()))
			if (!settlements.func_150297_b(key, 10) || !validTurnInSettlement(key, settlements.func_74775_l(key)))
				settlements.func_82580_o(key);
	}

	/**
	 * Checks the shape every settlement must have: digest key equal to Receipt, format 1, ids
	 * present, non-empty definition and objective, revision at least 1, positive request and
	 * prepare times. It then checks the rules for each state.
	 */
	private static boolean validTurnInSettlement(String key, CompoundNBT settlement) {
		if (!isDigest(key) || settlement == null || settlement.func_74762_e("Format") != 1
				|| !key.equals(settlement.func_74779_i("Receipt")) || !settlement.func_186855_b("Instance")
				|| !settlement.func_186855_b("Owner") || settlement.func_74779_i("Definition").isEmpty()
				|| settlement.func_74762_e("DefinitionRevision") < 1
				|| settlement.func_74779_i("Objective").isEmpty()
				|| settlement.func_74762_e("ObjectiveIndex") < 0
				|| !isDigest(settlement.func_74779_i("RequirementDigest"))
				|| settlement.func_74763_f("RequestId") <= 0L || settlement.func_74763_f("PreparedAt") <= 0L)
			return false;
		String state = settlement.func_74779_i("State");
		// A PREPARED entry must not carry a debit yet.
		if ("PREPARED".equals(state))
			return !settlement.func_150297_b("Debit", 10);
		// A COMMITTED entry needs a positive CommittedAt, not earlier than PreparedAt, and a debit
		// compound.
		if (!"COMMITTED".equals(state) || settlement.func_74763_f("CommittedAt") <= 0L
				|| settlement.func_74763_f("CommittedAt") < settlement.func_74763_f("PreparedAt")
				|| !settlement.func_150297_b("Debit", 10))
			return false;
		// The debit must parse and name the settlement's instance and owner; a parse exception
		// makes the entry invalid.
		try {
			VillageMissionItemTurnIn.CommittedDebit debit = VillageMissionItemTurnIn.CommittedDebit.fromNbt(
					settlement.func_74775_l("Debit"));
			return settlement.func_186857_a("Instance").equals(debit.getTransactionId())
					&& settlement.func_186857_a("Owner").equals(debit.getPlayerId());
		} catch (RuntimeException exception) {
			return false;
		}
	}

	/**
	 * True only if the stored settlement is still valid and every identifying field equals the
	 * given values.
	 */
	private static boolean settlementMatches(CompoundNBT settlement, UUID instanceId, UUID ownerId, String definitionId,
			int definitionRevision, String objectiveId, int objectiveIndex, String requirementDigest) {
		return validTurnInSettlement(settlement.func_74779_i("Receipt"), settlement)
				&& settlement.func_186857_a("Instance").equals(instanceId)
				&& settlement.func_186857_a("Owner").equals(ownerId)
				&& settlement.func_74779_i("Definition").equals(definitionId)
				&& settlement.func_74762_e("DefinitionRevision") == definitionRevision
				&& settlement.func_74779_i("Objective").equals(objectiveId)
				&& settlement.func_74762_e("ObjectiveIndex") == objectiveIndex
				&& settlement.func_74779_i("RequirementDigest").equals(requirementDigest);
	}

	/**
	 * Accepts exactly 64 lowercase hexadecimal characters.
	 */
	private static boolean isDigest(String value) {
		return value != null && value.matches("[0-9a-f]{64}");
	}

	/**
	 * Rounds half up to whole points: 1499 gives 1, 1500 gives 2.
	 */
	private static long wholePointsFromMilli(long milli) {
		long whole = milli / 1000L;
		return milli % 1000L >= 500L ? whole + 1L : whole;
	}

	/**
	 * Always loads from the overworld's storage whatever world is passed, so every dimension
	 * shares one record. Null input or a world without a server throws.
	 */
	public static VillageMissionSavedData get(ServerWorld world) {
		if (world == null || world.func_73046_m() == null)
			throw new IllegalArgumentException("Village mission data requires a server world");
		MinecraftServer server = world.func_73046_m();
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null)
			throw new IllegalStateException("Village mission data requires the overworld");
		VillageMissionSavedData data = overworld.func_217481_x()
				.func_215752_a(VillageMissionSavedData::new, DATA_NAME);
		// Each lookup rolls the cycle forward to the current wall-clock time, so callers never see
		// an expired cycle.
		data.ensureCycle(System.currentTimeMillis());
		return data;
	}
}
