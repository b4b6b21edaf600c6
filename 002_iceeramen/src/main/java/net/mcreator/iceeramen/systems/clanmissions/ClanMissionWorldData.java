/*
 * Keeps the clan-mission state for a server in one WorldSavedData record. It holds a few shared
 * NPC ids with two resolved contact heights, a prisoner spawn scheduler, a bounded set of actor
 * deaths already handled, and per-player attempt records for seven missions, each map keyed by
 * owner UUID. The func_76184_a override rebuilds every field from a CompoundNBT. It rejects
 * unsupported schema numbers and clamps or drops out-of-range values, and func_189551_b writes the
 * same keys back. Top-level setters and map operations call func_76185_a only when something
 * really changed. The nested attempt classes cannot reach that call, so code that mutates a
 * returned attempt has to follow up with the matching mark...Dirty method. Callers obtain the
 * instance through get, which always looks it up in the saved-data store of the world fetched with
 * World.field_234918_g_, whichever world is passed in.
 */
package net.mcreator.iceeramen.systems.clanmissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;
import net.minecraftforge.common.util.Constants;

/**
 * Instances are created only by the two constructors below, and the static get method looks them
 * up by DATA_NAME.
 */
public final class ClanMissionWorldData extends WorldSavedData {
	/**
	 * Both constructors hand this key to the superclass, and get looks the record up under it, so
	 * one name identifies the record no matter how it was constructed.
	 */
	public static final String DATA_NAME = "iceeramen_clan_missions";
	/**
	 * Every save stamps this value. Load throws for any stored value above it or below zero
	 * instead of clamping. Reading a newer record and saving it again would rewrite it as schema
	 * 10 and drop whatever the newer schema added.
	 */
	public static final int SCHEMA_VERSION = 10;
	/**
	 * Sentinel for a contact height that has not been found. resolvedContactY maps any height
	 * outside 0..255 to it, so a stored 300 or -5 behaves exactly like no height, and save omits
	 * the key while a field holds it.
	 */
	public static final int UNRESOLVED_CONTACT_Y = Integer.MIN_VALUE;
	/**
	 * Upper bound on remembered actor deaths. Once the set grows past it, the ids inserted first
	 * are evicted, so memory and save size stay fixed however long the world runs.
	 */
	private static final int MAX_PROCESSED_ACTOR_DEATHS = 4_096;

	/**
	 * Null means no Kakashi actor is tracked. Save writes the key only when it is non-null, and
	 * load leaves the field null when the key is absent.
	 */
	@Nullable
	private UUID kakashiId;
	/**
	 * Kept at zero or above by both load and the setter, so a corrupt negative tick can never be
	 * stored.
	 */
	private long kakashiRespawnTick;
	/**
	 * Nullable for the same reason as kakashiId: the key is written only while an id is held.
	 */
	@Nullable
	private UUID soundBaseOrochimaruId;
	@Nullable
	private UUID fugakuId;
	@Nullable
	private UUID hiruzenId;
	/**
	 * Holds either a height in 0..255 or UNRESOLVED_CONTACT_Y. Both fields start unresolved, so a
	 * fresh record reports no known contact height.
	 */
	private int fugakuResolvedY = UNRESOLVED_CONTACT_Y;
	private int hiruzenResolvedY = UNRESOLVED_CONTACT_Y;
	/**
	 * Clamped to 0..20 wherever it is assigned from outside, so a stored 35 loads as 20.
	 */
	private int prisonersScheduled;
	/**
	 * Zero here is also the value resetPrisonerScheduler restores, so zero stands for no spawn
	 * scheduled.
	 */
	private long nextPrisonerSpawnTick;
	private long nextPrisonerWaveTick;
	/**
	 * Insertion-ordered set: duplicates are ignored, and getPrisonerActorIds and save both list
	 * the ids in the order they were first added.
	 */
	private final Set<UUID> prisonerActorIds = new LinkedHashSet<>();
	/**
	 * Insertion order here is what trimProcessedActorDeaths relies on to evict the oldest ids
	 * first.
	 */
	private final Set<UUID> processedActorDeaths = new LinkedHashSet<>();
	/**
	 * One attempt per owner in each map. LinkedHashMap keeps first-insertion order, so save writes
	 * the entries in the order the owners first appeared, and a re-put owner keeps its original
	 * position.
	 */
	private final Map<UUID, SeveringBondsAttempt> severingBondsAttempts = new LinkedHashMap<>();
	private final Map<UUID, SurpassingSerpentAttempt> surpassingSerpentAttempts = new LinkedHashMap<>();
	private final Map<UUID, HuntForItachiAttempt> huntForItachiAttempts = new LinkedHashMap<>();
	private final Map<UUID, FatedBrothersAttempt> fatedBrothersAttempts = new LinkedHashMap<>();
	private final Map<UUID, ItachiAnbuAttempt> itachiAnbuAttempts = new LinkedHashMap<>();
	private final Map<UUID, ItachiShisuiAttempt> itachiShisuiAttempts = new LinkedHashMap<>();
	private final Map<UUID, ItachiNightAttempt> itachiNightAttempts = new LinkedHashMap<>();

	/**
	 * Passing DATA_NAME keeps the superclass name equal to the key get uses for lookup.
	 */
	public ClanMissionWorldData() {
		super(DATA_NAME);
	}

	/**
	 * The supplied name is ignored and DATA_NAME is used instead, so a caller passing any other
	 * string still gets a record with the standard name.
	 */
	public ClanMissionWorldData(String ignoredName) {
		this();
	}

	/**
	 * Replaces all state with the contents of nbt. Every collection is cleared before it is
	 * filled, so loading into an instance that already held data leaves nothing behind from
	 * before.
	 */
	@Override
	public void func_76184_a(CompoundNBT nbt) {
		// This check comes first so that an unsupported record throws before any field has been
		// overwritten.
		int schema = nbt.func_74762_e("SchemaVersion");
		if (schema < 0 || schema > SCHEMA_VERSION)
			throw new IllegalStateException("Clan mission data schema " + schema
					+ " is newer than supported schema " + SCHEMA_VERSION + ".");
		// Each optional id is read only behind its func_186855_b check. A record without the key
		// sets the field to null rather than keeping an earlier value.
		kakashiId = nbt.func_186855_b("KakashiId") ? nbt.func_186857_a("KakashiId") : null;
		// A negative stored tick is floored to 0, the same rule setKakashiRespawnTick applies.
		kakashiRespawnTick = Math.max(0L, nbt.func_74763_f("KakashiRespawnTick"));
		soundBaseOrochimaruId = nbt.func_186855_b("SoundBaseOrochimaruId")
				? nbt.func_186857_a("SoundBaseOrochimaruId") : null;
		fugakuId = nbt.func_186855_b("FugakuId") ? nbt.func_186857_a("FugakuId") : null;
		hiruzenId = nbt.func_186855_b("HiruzenId") ? nbt.func_186857_a("HiruzenId") : null;
		// A height is accepted only when the schema is 10 or later and the value is stored as an
		// int tag. Otherwise the field stays unresolved. For example, a schema-9 record holding
		// FugakuResolvedY = 64 still loads as unresolved, and a schema-10 record holding 400 loads
		// as unresolved through resolvedContactY.
		fugakuResolvedY = schema >= 10 && nbt.func_150297_b("FugakuResolvedY", Constants.NBT.TAG_INT)
				? resolvedContactY(nbt.func_74762_e("FugakuResolvedY")) : UNRESOLVED_CONTACT_Y;
		hiruzenResolvedY = schema >= 10 && nbt.func_150297_b("HiruzenResolvedY", Constants.NBT.TAG_INT)
				? resolvedContactY(nbt.func_74762_e("HiruzenResolvedY")) : UNRESOLVED_CONTACT_Y;
		// Same 0..20 range as setPrisonersScheduled: a stored -3 becomes 0 and 25 becomes 20.
		prisonersScheduled = clamp(nbt.func_74762_e("PrisonersScheduled"), 0, 20);
		nextPrisonerSpawnTick = Math.max(0L, nbt.func_74763_f("NextPrisonerSpawnTick"));
		nextPrisonerWaveTick = Math.max(0L, nbt.func_74763_f("NextPrisonerWaveTick"));
		// List entries without an Id are skipped, and repeated ids collapse because the target is
		// a set.
		prisonerActorIds.clear();
		ListNBT prisonerIds = nbt.func_150295_c("PrisonerActorIds", Constants.NBT.TAG_COMPOUND);
		for (int i = 0; i < prisonerIds.size(); i++) {
			CompoundNBT entry = prisonerIds.func_150305_b(i);
			if (entry.func_186855_b("Id"))
				prisonerActorIds.add(entry.func_186857_a("Id"));
		}
		processedActorDeaths.clear();
		ListNBT processed = nbt.func_150295_c("ProcessedActorDeaths", Constants.NBT.TAG_COMPOUND);
		for (int i = 0; i < processed.size(); i++) {
			CompoundNBT entry = processed.func_150305_b(i);
			if (entry.func_186855_b("Id"))
				processedActorDeaths.add(entry.func_186857_a("Id"));
		}
		// Trims right after reading, so an oversized saved list keeps only its last 4096 ids in
		// list order. With 4100 stored ids, the first four are dropped.
		trimProcessedActorDeaths();
		// Entries lacking OwnerId are skipped. If two entries share an owner, the later one
		// replaces the earlier one in the map, but the owner keeps the position of its first
		// appearance.
		severingBondsAttempts.clear();
		ListNBT attempts = nbt.func_150295_c("SeveringBondsAttempts", Constants.NBT.TAG_COMPOUND);
		for (int i = 0; i < attempts.size(); i++) {
			CompoundNBT entry = attempts.func_150305_b(i);
			// The owner id is the map key and is also passed into read, so the attempt and its key
			// always carry the same owner.
			if (!entry.func_186855_b("OwnerId"))
				continue;
			UUID ownerId = entry.func_186857_a("OwnerId");
			severingBondsAttempts.put(ownerId, SeveringBondsAttempt.read(ownerId, entry));
		}
		surpassingSerpentAttempts.clear();
		ListNBT serpentAttempts = nbt.func_150295_c("SurpassingSerpentAttempts", Constants.NBT.TAG_COMPOUND);
		for (int i = 0; i < serpentAttempts.size(); i++) {
			CompoundNBT entry = serpentAttempts.func_150305_b(i);
			if (!entry.func_186855_b("OwnerId"))
				continue;
			UUID ownerId = entry.func_186857_a("OwnerId");
			surpassingSerpentAttempts.put(ownerId, SurpassingSerpentAttempt.read(ownerId, entry));
		}
		huntForItachiAttempts.clear();
		ListNBT huntAttempts = nbt.func_150295_c("HuntForItachiAttempts", Constants.NBT.TAG_COMPOUND);
		for (int i = 0; i < huntAttempts.size(); i++) {
			CompoundNBT entry = huntAttempts.func_150305_b(i);
			if (!entry.func_186855_b("OwnerId"))
				continue;
			UUID ownerId = entry.func_186857_a("OwnerId");
			huntForItachiAttempts.put(ownerId, HuntForItachiAttempt.read(ownerId, entry));
		}
		fatedBrothersAttempts.clear();
		ListNBT fatedAttempts = nbt.func_150295_c("FatedBrothersAttempts", Constants.NBT.TAG_COMPOUND);
		for (int i = 0; i < fatedAttempts.size(); i++) {
			CompoundNBT entry = fatedAttempts.func_150305_b(i);
			if (!entry.func_186855_b("OwnerId"))
				continue;
			UUID ownerId = entry.func_186857_a("OwnerId");
			fatedBrothersAttempts.put(ownerId, FatedBrothersAttempt.read(ownerId, entry));
		}
		itachiAnbuAttempts.clear();
		// The local list shares the field's name, which is why the map is reached through this. in
		// the loop below.
		ListNBT itachiAnbuAttempts = nbt.func_150295_c("ItachiAnbuAttempts", Constants.NBT.TAG_COMPOUND);
		for (int i = 0; i < itachiAnbuAttempts.size(); i++) {
			CompoundNBT entry = itachiAnbuAttempts.func_150305_b(i);
			if (!entry.func_186855_b("OwnerId"))
				continue;
			UUID ownerId = entry.func_186857_a("OwnerId");
			this.itachiAnbuAttempts.put(ownerId, ItachiAnbuAttempt.read(ownerId, entry));
		}
		itachiShisuiAttempts.clear();
		// Same shadowing as the ANBU list: the map below is reached through this.
		ListNBT itachiShisuiAttempts = nbt.func_150295_c("ItachiShisuiAttempts", Constants.NBT.TAG_COMPOUND);
		for (int i = 0; i < itachiShisuiAttempts.size(); i++) {
			CompoundNBT entry = itachiShisuiAttempts.func_150305_b(i);
			if (!entry.func_186855_b("OwnerId"))
				continue;
			UUID ownerId = entry.func_186857_a("OwnerId");
			this.itachiShisuiAttempts.put(ownerId, ItachiShisuiAttempt.read(ownerId, entry));
		}
		itachiNightAttempts.clear();
		// The key differs from the field name. Save writes under the same key, and renaming either
		// side alone would lose these attempts on reload.
		ListNBT nightAttempts = nbt.func_150295_c("ItachiNightOfTragedyAttempts", Constants.NBT.TAG_COMPOUND);
		for (int i = 0; i < nightAttempts.size(); i++) {
			CompoundNBT entry = nightAttempts.func_150305_b(i);
			if (!entry.func_186855_b("OwnerId"))
				continue;
			UUID ownerId = entry.func_186857_a("OwnerId");
			itachiNightAttempts.put(ownerId, ItachiNightAttempt.read(ownerId, entry));
		}
	}

	/**
	 * Writes the schema number and then every field. Null ids and unresolved heights are left out
	 * rather than written as placeholders, matching the presence checks load uses.
	 */
	@Override
	public CompoundNBT func_189551_b(CompoundNBT nbt) {
		nbt.func_74768_a("SchemaVersion", SCHEMA_VERSION);
		if (kakashiId != null)
			nbt.func_186854_a("KakashiId", kakashiId);
		nbt.func_74772_a("KakashiRespawnTick", kakashiRespawnTick);
		if (soundBaseOrochimaruId != null)
			nbt.func_186854_a("SoundBaseOrochimaruId", soundBaseOrochimaruId);
		if (fugakuId != null)
			nbt.func_186854_a("FugakuId", fugakuId);
		if (hiruzenId != null)
			nbt.func_186854_a("HiruzenId", hiruzenId);
		// Leaving the key out when unresolved is enough, because load falls back to the sentinel
		// when the key is missing.
		if (hasResolvedFugakuY())
			nbt.func_74768_a("FugakuResolvedY", fugakuResolvedY);
		if (hasResolvedHiruzenY())
			nbt.func_74768_a("HiruzenResolvedY", hiruzenResolvedY);
		// The scheduler values are written unconditionally. They are already clamped, so they
		// round-trip unchanged through load.
		nbt.func_74768_a("PrisonersScheduled", prisonersScheduled);
		nbt.func_74772_a("NextPrisonerSpawnTick", nextPrisonerSpawnTick);
		nbt.func_74772_a("NextPrisonerWaveTick", nextPrisonerWaveTick);
		// Each id becomes its own compound with a single Id entry, the shape load expects when it
		// reads these lists back.
		ListNBT prisonerIds = new ListNBT();
		for (UUID id : prisonerActorIds) {
			CompoundNBT entry = new CompoundNBT();
			entry.func_186854_a("Id", id);
			prisonerIds.add(entry);
		}
		nbt.func_218657_a("PrisonerActorIds", prisonerIds);
		ListNBT processed = new ListNBT();
		for (UUID id : processedActorDeaths) {
			CompoundNBT entry = new CompoundNBT();
			entry.func_186854_a("Id", id);
			processed.add(entry);
		}
		nbt.func_218657_a("ProcessedActorDeaths", processed);
		// Each attempt writes its own compound that includes OwnerId, which load then uses as the
		// map key.
		ListNBT attempts = new ListNBT();
		for (SeveringBondsAttempt attempt : severingBondsAttempts.values())
			attempts.add(attempt.write());
		nbt.func_218657_a("SeveringBondsAttempts", attempts);
		ListNBT serpentAttempts = new ListNBT();
		for (SurpassingSerpentAttempt attempt : surpassingSerpentAttempts.values())
			serpentAttempts.add(attempt.write());
		nbt.func_218657_a("SurpassingSerpentAttempts", serpentAttempts);
		ListNBT huntAttempts = new ListNBT();
		for (HuntForItachiAttempt attempt : huntForItachiAttempts.values())
			huntAttempts.add(attempt.write());
		nbt.func_218657_a("HuntForItachiAttempts", huntAttempts);
		ListNBT fatedAttempts = new ListNBT();
		for (FatedBrothersAttempt attempt : fatedBrothersAttempts.values())
			fatedAttempts.add(attempt.write());
		nbt.func_218657_a("FatedBrothersAttempts", fatedAttempts);
		ListNBT itachiAnbuAttempts = new ListNBT();
		for (ItachiAnbuAttempt attempt : this.itachiAnbuAttempts.values())
			itachiAnbuAttempts.add(attempt.write());
		nbt.func_218657_a("ItachiAnbuAttempts", itachiAnbuAttempts);
		ListNBT itachiShisuiAttempts = new ListNBT();
		for (ItachiShisuiAttempt attempt : this.itachiShisuiAttempts.values())
			itachiShisuiAttempts.add(attempt.write());
		nbt.func_218657_a("ItachiShisuiAttempts", itachiShisuiAttempts);
		ListNBT nightAttempts = new ListNBT();
		for (ItachiNightAttempt attempt : itachiNightAttempts.values())
			nightAttempts.add(attempt.write());
		// Must stay in step with the key load reads for night attempts.
		nbt.func_218657_a("ItachiNightOfTragedyAttempts", nightAttempts);
		return nbt;
	}

	@Nullable
	public UUID getKakashiId() {
		return kakashiId;
	}

	/**
	 * same treats two nulls as equal, so setting null on an already-null id returns early without
	 * calling func_76185_a.
	 */
	public void setKakashiId(@Nullable UUID value) {
		if (same(kakashiId, value))
			return;
		kakashiId = value;
		func_76185_a();
	}

	public long getKakashiRespawnTick() {
		return kakashiRespawnTick;
	}

	/**
	 * The value is floored before the comparison, so setting -10 while the field is 0 counts as no
	 * change.
	 */
	public void setKakashiRespawnTick(long value) {
		value = Math.max(0L, value);
		if (kakashiRespawnTick == value)
			return;
		kakashiRespawnTick = value;
		func_76185_a();
	}

	@Nullable
	public UUID getSoundBaseOrochimaruId() {
		return soundBaseOrochimaruId;
	}

	public void setSoundBaseOrochimaruId(@Nullable UUID value) {
		if (same(soundBaseOrochimaruId, value))
			return;
		soundBaseOrochimaruId = value;
		func_76185_a();
	}

	@Nullable
	public UUID getFugakuId() {
		return fugakuId;
	}

	/**
	 * Same no-change check as the other id setters. func_76185_a runs only for a real change.
	 */
	public void setFugakuId(@Nullable UUID value) {
		if (same(fugakuId, value))
			return;
		fugakuId = value;
		func_76185_a();
	}

	@Nullable
	public UUID getHiruzenId() {
		return hiruzenId;
	}

	public void setHiruzenId(@Nullable UUID value) {
		if (same(hiruzenId, value))
			return;
		hiruzenId = value;
		func_76185_a();
	}

	/**
	 * True only when the field holds a real height, which resolvedContactY restricts to 0..255.
	 */
	public boolean hasResolvedFugakuY() {
		return fugakuResolvedY != UNRESOLVED_CONTACT_Y;
	}

	public int getResolvedFugakuY() {
		return fugakuResolvedY;
	}

	/**
	 * Out-of-range input collapses to the sentinel before the comparison, so
	 * setResolvedFugakuY(300) acts exactly like clearResolvedFugakuY.
	 */
	public void setResolvedFugakuY(int value) {
		value = resolvedContactY(value);
		if (fugakuResolvedY == value)
			return;
		fugakuResolvedY = value;
		func_76185_a();
	}

	/**
	 * Routing through the setter reuses its no-change check, so clearing an already unresolved
	 * height does not call func_76185_a.
	 */
	public void clearResolvedFugakuY() {
		setResolvedFugakuY(UNRESOLVED_CONTACT_Y);
	}

	public boolean hasResolvedHiruzenY() {
		return hiruzenResolvedY != UNRESOLVED_CONTACT_Y;
	}

	public int getResolvedHiruzenY() {
		return hiruzenResolvedY;
	}

	/**
	 * Same normalisation as the Fugaku setter: any value outside 0..255 clears the height.
	 */
	public void setResolvedHiruzenY(int value) {
		value = resolvedContactY(value);
		if (hiruzenResolvedY == value)
			return;
		hiruzenResolvedY = value;
		func_76185_a();
	}

	public void clearResolvedHiruzenY() {
		setResolvedHiruzenY(UNRESOLVED_CONTACT_Y);
	}

	public int getPrisonersScheduled() {
		return prisonersScheduled;
	}

	/**
	 * The value is clamped before the comparison, so setting 25 while the count is already 20 is a
	 * no-op.
	 */
	public void setPrisonersScheduled(int value) {
		value = clamp(value, 0, 20);
		if (prisonersScheduled == value)
			return;
		prisonersScheduled = value;
		func_76185_a();
	}

	public long getNextPrisonerSpawnTick() {
		return nextPrisonerSpawnTick;
	}

	public void setNextPrisonerSpawnTick(long value) {
		value = Math.max(0L, value);
		if (nextPrisonerSpawnTick == value)
			return;
		nextPrisonerSpawnTick = value;
		func_76185_a();
	}

	public long getNextPrisonerWaveTick() {
		return nextPrisonerWaveTick;
	}

	public void setNextPrisonerWaveTick(long value) {
		value = Math.max(0L, value);
		if (nextPrisonerWaveTick == value)
			return;
		nextPrisonerWaveTick = value;
		func_76185_a();
	}

	/**
	 * changed is computed before the fields are zeroed, so func_76185_a runs only if at least one
	 * of the three values was non-zero.
	 */
	public void resetPrisonerScheduler() {
		boolean changed = prisonersScheduled != 0 || nextPrisonerSpawnTick != 0L || nextPrisonerWaveTick != 0L;
		prisonersScheduled = 0;
		nextPrisonerSpawnTick = 0L;
		nextPrisonerWaveTick = 0L;
		if (changed)
			func_76185_a();
	}

	/**
	 * Returns a snapshot copy wrapped read-only. Adds or removes made later do not show up in a
	 * list that was already returned.
	 */
	public List<UUID> getPrisonerActorIds() {
		return Collections.unmodifiableList(new ArrayList<>(prisonerActorIds));
	}

	/**
	 * A null id throws. A duplicate id returns quietly, because the set's add returns false and
	 * func_76185_a is skipped.
	 */
	public void addPrisonerActor(UUID actorId) {
		if (actorId == null)
			throw new IllegalArgumentException("Shared prisoner actor requires an id.");
		if (prisonerActorIds.add(actorId))
			func_76185_a();
	}

	/**
	 * Unlike add, a null id or an id that is not present is silently ignored.
	 */
	public void removePrisonerActor(UUID actorId) {
		if (actorId != null && prisonerActorIds.remove(actorId))
			func_76185_a();
	}

	/**
	 * Returns true only the first time an id is seen, which lets callers handle each actor death
	 * once. Once the set holds 4096 ids, each new id evicts the oldest, so a very old id could
	 * later be reported as new again.
	 */
	public boolean markActorDeathProcessed(UUID actorId) {
		if (actorId == null)
			throw new IllegalArgumentException("Clan mission actor death requires an actor id.");
		if (!processedActorDeaths.add(actorId)) {
			return false;
		}
		trimProcessedActorDeaths();
		func_76185_a();
		return true;
	}

	/**
	 * Walks from the oldest entry and removes entries until the size is back at the cap. With 4097
	 * entries, exactly one (the first inserted) is removed.
	 */
	private void trimProcessedActorDeaths() {
		Iterator<UUID> iterator = processedActorDeaths.iterator();
		while (processedActorDeaths.size() > MAX_PROCESSED_ACTOR_DEATHS && iterator.hasNext()) {
			iterator.next();
			iterator.remove();
		}
	}

	/**
	 * A null owner returns null instead of reaching the map.
	 */
	@Nullable
	public SeveringBondsAttempt getSeveringBondsAttempt(UUID ownerId) {
		return ownerId == null ? null : severingBondsAttempts.get(ownerId);
	}

	/**
	 * Calls func_76185_a only when a new attempt is created. Changes made afterwards to the
	 * returned object are not noticed unless the caller also calls markSeveringBondsDirty.
	 */
	public SeveringBondsAttempt getOrCreateSeveringBondsAttempt(UUID ownerId) {
		if (ownerId == null)
			throw new IllegalArgumentException("Severing Bonds attempt requires an owner id.");
		SeveringBondsAttempt attempt = severingBondsAttempts.get(ownerId);
		if (attempt == null) {
			attempt = new SeveringBondsAttempt(ownerId);
			severingBondsAttempts.put(ownerId, attempt);
			func_76185_a();
		}
		return attempt;
	}

	/**
	 * The list is a copy, but its elements are the stored attempt objects themselves, so mutating
	 * them changes saved state and still needs the matching dirty call.
	 */
	public List<SeveringBondsAttempt> getSeveringBondsAttempts() {
		return Collections.unmodifiableList(new ArrayList<>(severingBondsAttempts.values()));
	}

	/**
	 * Calls func_76185_a only if the owner actually had an attempt.
	 */
	public void removeSeveringBondsAttempt(UUID ownerId) {
		if (ownerId != null && severingBondsAttempts.remove(ownerId) != null)
			func_76185_a();
	}

	/**
	 * Attempt objects are static nested classes with no link back to this record, so they cannot
	 * call func_76185_a on their own. This method lets callers do it after mutating one.
	 */
	public void markSeveringBondsDirty() {
		func_76185_a();
	}

	@Nullable
	public SurpassingSerpentAttempt getSurpassingSerpentAttempt(UUID ownerId) {
		return ownerId == null ? null : surpassingSerpentAttempts.get(ownerId);
	}

	/**
	 * Same create-once behaviour as the Severing Bonds version: only creation calls func_76185_a.
	 */
	public SurpassingSerpentAttempt getOrCreateSurpassingSerpentAttempt(UUID ownerId) {
		if (ownerId == null)
			throw new IllegalArgumentException("Surpassing the Serpent attempt requires an owner id.");
		SurpassingSerpentAttempt attempt = surpassingSerpentAttempts.get(ownerId);
		if (attempt == null) {
			attempt = new SurpassingSerpentAttempt(ownerId);
			surpassingSerpentAttempts.put(ownerId, attempt);
			func_76185_a();
		}
		return attempt;
	}

	public List<SurpassingSerpentAttempt> getSurpassingSerpentAttempts() {
		return Collections.unmodifiableList(new ArrayList<>(surpassingSerpentAttempts.values()));
	}

	public void removeSurpassingSerpentAttempt(UUID ownerId) {
		if (ownerId != null && surpassingSerpentAttempts.remove(ownerId) != null)
			func_76185_a();
	}

	/**
	 * Needed after any change made through a SurpassingSerpentAttempt setter, since those setters
	 * have no access to func_76185_a.
	 */
	public void markSurpassingSerpentDirty() {
		func_76185_a();
	}

	@Nullable
	public HuntForItachiAttempt getHuntForItachiAttempt(UUID ownerId) {
		return ownerId == null ? null : huntForItachiAttempts.get(ownerId);
	}

	/**
	 * Creates an empty attempt on first use and calls func_76185_a only then. The new attempt
	 * starts at checkpoint 0 with no role, so it reports inactive until begin is called.
	 */
	public HuntForItachiAttempt getOrCreateHuntForItachiAttempt(UUID ownerId) {
		if (ownerId == null)
			throw new IllegalArgumentException("Hunt for Itachi attempt requires an owner id.");
		HuntForItachiAttempt attempt = huntForItachiAttempts.get(ownerId);
		if (attempt == null) {
			attempt = new HuntForItachiAttempt(ownerId);
			huntForItachiAttempts.put(ownerId, attempt);
			func_76185_a();
		}
		return attempt;
	}

	public List<HuntForItachiAttempt> getHuntForItachiAttempts() {
		return Collections.unmodifiableList(new ArrayList<>(huntForItachiAttempts.values()));
	}

	public void removeHuntForItachiAttempt(UUID ownerId) {
		if (ownerId != null && huntForItachiAttempts.remove(ownerId) != null)
			func_76185_a();
	}

	/**
	 * Needed after mutating a HuntForItachiAttempt obtained from this map.
	 */
	public void markHuntForItachiDirty() {
		func_76185_a();
	}

	@Nullable
	public FatedBrothersAttempt getFatedBrothersAttempt(UUID ownerId) {
		return ownerId == null ? null : fatedBrothersAttempts.get(ownerId);
	}

	/**
	 * The created attempt also builds its own nested combat record, but nothing runs until
	 * beginGround.
	 */
	public FatedBrothersAttempt getOrCreateFatedBrothersAttempt(UUID ownerId) {
		if (ownerId == null)
			throw new IllegalArgumentException("Fated Brothers attempt requires an owner id.");
		FatedBrothersAttempt attempt = fatedBrothersAttempts.get(ownerId);
		if (attempt == null) {
			attempt = new FatedBrothersAttempt(ownerId);
			fatedBrothersAttempts.put(ownerId, attempt);
			func_76185_a();
		}
		return attempt;
	}

	public List<FatedBrothersAttempt> getFatedBrothersAttempts() {
		return Collections.unmodifiableList(new ArrayList<>(fatedBrothersAttempts.values()));
	}

	public void removeFatedBrothersAttempt(UUID ownerId) {
		if (ownerId != null && fatedBrothersAttempts.remove(ownerId) != null)
			func_76185_a();
	}

	/**
	 * Also covers changes made through getCombat, since that object is stored inside the Fated
	 * Brothers attempt.
	 */
	public void markFatedBrothersDirty() {
		func_76185_a();
	}

	@Nullable
	public ItachiAnbuAttempt getItachiAnbuAttempt(UUID ownerId) {
		return ownerId == null ? null : itachiAnbuAttempts.get(ownerId);
	}

	/**
	 * Create-once pattern: func_76185_a runs only on creation.
	 */
	public ItachiAnbuAttempt getOrCreateItachiAnbuAttempt(UUID ownerId) {
		if (ownerId == null)
			throw new IllegalArgumentException("Itachi ANBU attempt requires an owner id.");
		ItachiAnbuAttempt attempt = itachiAnbuAttempts.get(ownerId);
		if (attempt == null) {
			attempt = new ItachiAnbuAttempt(ownerId);
			itachiAnbuAttempts.put(ownerId, attempt);
			func_76185_a();
		}
		return attempt;
	}

	public List<ItachiAnbuAttempt> getItachiAnbuAttempts() {
		return Collections.unmodifiableList(new ArrayList<>(itachiAnbuAttempts.values()));
	}

	public void removeItachiAnbuAttempt(UUID ownerId) {
		if (ownerId != null && itachiAnbuAttempts.remove(ownerId) != null)
			func_76185_a();
	}

	public void markItachiAnbuDirty() {
		func_76185_a();
	}

	@Nullable
	public ItachiShisuiAttempt getItachiShisuiAttempt(UUID ownerId) {
		return ownerId == null ? null : itachiShisuiAttempts.get(ownerId);
	}

	/**
	 * Create-once pattern: func_76185_a runs only on creation.
	 */
	public ItachiShisuiAttempt getOrCreateItachiShisuiAttempt(UUID ownerId) {
		if (ownerId == null)
			throw new IllegalArgumentException("Itachi Shisui attempt requires an owner id.");
		ItachiShisuiAttempt attempt = itachiShisuiAttempts.get(ownerId);
		if (attempt == null) {
			attempt = new ItachiShisuiAttempt(ownerId);
			itachiShisuiAttempts.put(ownerId, attempt);
			func_76185_a();
		}
		return attempt;
	}

	public List<ItachiShisuiAttempt> getItachiShisuiAttempts() {
		return Collections.unmodifiableList(new ArrayList<>(itachiShisuiAttempts.values()));
	}

	public void removeItachiShisuiAttempt(UUID ownerId) {
		if (ownerId != null && itachiShisuiAttempts.remove(ownerId) != null)
			func_76185_a();
	}

	public void markItachiShisuiDirty() {
		func_76185_a();
	}

	@Nullable
	public ItachiNightAttempt getItachiNightAttempt(UUID ownerId) {
		return ownerId == null ? null : itachiNightAttempts.get(ownerId);
	}

	/**
	 * Create-once pattern: func_76185_a runs only on creation.
	 */
	public ItachiNightAttempt getOrCreateItachiNightAttempt(UUID ownerId) {
		if (ownerId == null)
			throw new IllegalArgumentException("Itachi Night of Tragedy attempt requires an owner id.");
		ItachiNightAttempt attempt = itachiNightAttempts.get(ownerId);
		if (attempt == null) {
			attempt = new ItachiNightAttempt(ownerId);
			itachiNightAttempts.put(ownerId, attempt);
			func_76185_a();
		}
		return attempt;
	}

	public List<ItachiNightAttempt> getItachiNightAttempts() {
		return Collections.unmodifiableList(new ArrayList<>(itachiNightAttempts.values()));
	}

	public void removeItachiNightAttempt(UUID ownerId) {
		if (ownerId != null && itachiNightAttempts.remove(ownerId) != null)
			func_76185_a();
	}

	/**
	 * Needed after slot, Kirin or effect changes made through an ItachiNightAttempt.
	 */
	public void markItachiNightDirty() {
		func_76185_a();
	}

	/**
	 * Throws for a null world or one without a server. Otherwise it resolves the world for
	 * World.field_234918_g_ and asks that world's func_217481_x store for the record under
	 * DATA_NAME, passing the constructor reference to func_215752_a. Every dimension therefore
	 * reaches the same record.
	 */
	public static ClanMissionWorldData get(ServerWorld world) {
		if (world == null || world.func_73046_m() == null)
			throw new IllegalArgumentException("Clan mission data requires a server world.");
		MinecraftServer server = world.func_73046_m();
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null)
			throw new IllegalStateException("Clan mission data requires the Overworld.");
		return overworld.func_217481_x()
				.func_215752_a(ClanMissionWorldData::new, DATA_NAME);
	}

	/**
	 * Null-safe equality: (null, null) is true and (null, id) is false, without calling equals on
	 * a null reference.
	 */
	private static boolean same(@Nullable UUID left, @Nullable UUID right) {
		return left == null ? right == null : left.equals(right);
	}

	/**
	 * Bounds a value into min..max. With min 0 and max 20, -3 gives 0, 7 gives 7 and 35 gives 20.
	 */
	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Keeps only heights in 0..255. Any other input, including the sentinel itself, comes back as
	 * UNRESOLVED_CONTACT_Y.
	 */
	private static int resolvedContactY(int value) {
		return value >= 0 && value <= 255 ? value : UNRESOLVED_CONTACT_Y;
	}

	/**
	 * Per-owner runtime for the Severing Bonds fight: three core actor ids, a set of clone ids, a
	 * dead-actor bitmask and many cooldown ticks. A non-null attemptId marks it as running. begin
	 * resets everything and seeds cooldowns relative to the current tick. clearRuntime zeroes
	 * everything except retryTick. Setters clamp values into the same ranges that read and write
	 * enforce.
	 */
	public static final class SeveringBondsAttempt {
		private final UUID ownerId;
		@Nullable
		private UUID attemptId;
		@Nullable
		private UUID narutoId;
		@Nullable
		private UUID sakuraId;
		@Nullable
		private UUID saiId;
		/**
		 * Insertion-ordered set, so getCloneIds returns clones in the order they were added and
		 * ignores repeats.
		 */
		private final Set<UUID> cloneIds = new LinkedHashSet<>();
		/**
		 * Only the low three bits are ever kept. getProgress counts the set bits, so a mask of
		 * 0b101 reports progress 2.
		 */
		private int deadMask;
		/**
		 * Zero while inactive. begin raises it to at least 1, while read accepts 0..100.
		 */
		private int fixedLevel;
		private long attemptStartedTick;
		/**
		 * Kept in 0..3 by read, write and setPhase.
		 */
		private int phase;
		/**
		 * Never negative: incrementFormationCycle wraps back to 0 instead of overflowing.
		 */
		private int formationCycle;
		private long phaseStartedTick;
		private long phaseUntilTick;
		private int healUses;
		private long nextHealTick;
		private long nextCloneTick;
		private long nextRasenganTick;
		private long nextSaiMeleeTick;
		private long nextSakuraMeleeTick;
		private long nextSaiPhoenixTick;
		private long nextSaiWaterDragonTick;
		private long saiJutsuRecoveryUntilTick;
		/**
		 * Ids of Sai's jutsu entities. The set is cleared by begin, clearRuntime and
		 * clearSaiJutsuEntityIds.
		 */
		private final Set<UUID> saiJutsuEntityIds = new LinkedHashSet<>();
		/**
		 * Kept in 0..2 by read, write and the setter.
		 */
		private int sakuraRushStage;
		private long sakuraRushStageUntilTick;
		/**
		 * -1 is the reset value used by begin and clearRuntime. Every assignment floors at -1, so
		 * it never goes lower.
		 */
		private int sakuraRushCycle = -1;
		private long nextSakuraRushTick;
		/**
		 * The one runtime value that clearRuntime sets from its argument rather than zeroing, so a
		 * retry time survives a cleared attempt.
		 */
		private long retryTick;
		private int seed;
		/**
		 * Reset to false by begin and clearRuntime and set only through setRollResolved.
		 */
		private boolean rollResolved;

		public SeveringBondsAttempt(UUID ownerId) {
			if (ownerId == null)
				throw new IllegalArgumentException("Severing Bonds attempt requires an owner id.");
			this.ownerId = ownerId;
		}

		/**
		 * Applies the same bounds as the setters, so a hand-edited or corrupt record still yields
		 * in-range values.
		 */
		private static SeveringBondsAttempt read(UUID ownerId, CompoundNBT nbt) {
			SeveringBondsAttempt result = new SeveringBondsAttempt(ownerId);
			result.attemptId = nbt.func_186855_b("AttemptId") ? nbt.func_186857_a("AttemptId") : null;
			result.narutoId = nbt.func_186855_b("NarutoId") ? nbt.func_186857_a("NarutoId") : null;
			result.sakuraId = nbt.func_186855_b("SakuraId") ? nbt.func_186857_a("SakuraId") : null;
			result.saiId = nbt.func_186855_b("SaiId") ? nbt.func_186857_a("SaiId") : null;
			ListNBT clones = nbt.func_150295_c("CloneIds", Constants.NBT.TAG_COMPOUND);
			for (int i = 0; i < clones.size(); i++) {
				CompoundNBT entry = clones.func_150305_b(i);
				if (entry.func_186855_b("Id"))
					result.cloneIds.add(entry.func_186857_a("Id"));
			}
			// Masking drops any bits above the third, so a stored 13 (0b1101) loads as 0b101.
			result.deadMask = nbt.func_74762_e("DeadMask") & 0b111;
			result.fixedLevel = clamp(nbt.func_74762_e("FixedLevel"), 0, 100);
			result.attemptStartedTick = Math.max(0L, nbt.func_74763_f("AttemptStartedTick"));
			result.phase = clamp(nbt.func_74762_e("Phase"), 0, 3);
			result.formationCycle = Math.max(0, nbt.func_74762_e("FormationCycle"));
			result.phaseStartedTick = Math.max(0L, nbt.func_74763_f("PhaseStartedTick"));
			result.phaseUntilTick = Math.max(0L, nbt.func_74763_f("PhaseUntilTick"));
			result.healUses = clamp(nbt.func_74762_e("HealUses"), 0, 3);
			result.nextHealTick = Math.max(0L, nbt.func_74763_f("NextHealTick"));
			result.nextCloneTick = Math.max(0L, nbt.func_74763_f("NextCloneTick"));
			result.nextRasenganTick = Math.max(0L, nbt.func_74763_f("NextRasenganTick"));
			result.nextSaiMeleeTick = Math.max(0L, nbt.func_74763_f("NextSaiMeleeTick"));
			result.nextSakuraMeleeTick = Math.max(0L, nbt.func_74763_f("NextSakuraMeleeTick"));
			result.nextSaiPhoenixTick = Math.max(0L, nbt.func_74763_f("NextSaiPhoenixTick"));
			result.nextSaiWaterDragonTick = Math.max(0L, nbt.func_74763_f("NextSaiWaterDragonTick"));
			result.saiJutsuRecoveryUntilTick = Math.max(0L, nbt.func_74763_f("SaiJutsuRecoveryUntilTick"));
			ListNBT saiJutsuEntities = nbt.func_150295_c("SaiJutsuEntityIds", Constants.NBT.TAG_COMPOUND);
			for (int i = 0; i < saiJutsuEntities.size(); i++) {
				CompoundNBT entry = saiJutsuEntities.func_150305_b(i);
				if (entry.func_186855_b("Id"))
					result.saiJutsuEntityIds.add(entry.func_186857_a("Id"));
			}
			result.sakuraRushStage = clamp(nbt.func_74762_e("SakuraRushStage"), 0, 2);
			result.sakuraRushStageUntilTick = Math.max(0L, nbt.func_74763_f("SakuraRushStageUntilTick"));
			// The ternary falls back to -1 when func_74764_b is false. Reading a missing key
			// directly would give 0, which does not match the reset value of -1.
			result.sakuraRushCycle = nbt.func_74764_b("SakuraRushCycle")
					? Math.max(-1, nbt.func_74762_e("SakuraRushCycle")) : -1;
			result.nextSakuraRushTick = Math.max(0L, nbt.func_74763_f("NextSakuraRushTick"));
			result.retryTick = Math.max(0L, nbt.func_74763_f("RetryTick"));
			result.seed = nbt.func_74762_e("Seed");
			result.rollResolved = nbt.func_74767_n("RollResolved");
			// A record without an attempt id counts as inactive. clearRuntime wipes any leftover
			// runtime fields but keeps the retry tick that was just read.
			if (result.attemptId == null)
				result.clearRuntime(result.retryTick);
			return result;
		}

		/**
		 * Writes the same bounds read enforces, so a record that is saved and loaded again comes
		 * back unchanged.
		 */
		private CompoundNBT write() {
			CompoundNBT nbt = new CompoundNBT();
			nbt.func_186854_a("OwnerId", ownerId);
			if (attemptId != null)
				nbt.func_186854_a("AttemptId", attemptId);
			if (narutoId != null)
				nbt.func_186854_a("NarutoId", narutoId);
			if (sakuraId != null)
				nbt.func_186854_a("SakuraId", sakuraId);
			if (saiId != null)
				nbt.func_186854_a("SaiId", saiId);
			ListNBT clones = new ListNBT();
			for (UUID id : cloneIds) {
				CompoundNBT entry = new CompoundNBT();
				entry.func_186854_a("Id", id);
				clones.add(entry);
			}
			nbt.func_218657_a("CloneIds", clones);
			nbt.func_74768_a("DeadMask", deadMask & 0b111);
			nbt.func_74768_a("FixedLevel", clamp(fixedLevel, 0, 100));
			nbt.func_74772_a("AttemptStartedTick", Math.max(0L, attemptStartedTick));
			nbt.func_74768_a("Phase", clamp(phase, 0, 3));
			nbt.func_74768_a("FormationCycle", Math.max(0, formationCycle));
			nbt.func_74772_a("PhaseStartedTick", Math.max(0L, phaseStartedTick));
			nbt.func_74772_a("PhaseUntilTick", Math.max(0L, phaseUntilTick));
			nbt.func_74768_a("HealUses", clamp(healUses, 0, 3));
			nbt.func_74772_a("NextHealTick", Math.max(0L, nextHealTick));
			nbt.func_74772_a("NextCloneTick", Math.max(0L, nextCloneTick));
			nbt.func_74772_a("NextRasenganTick", Math.max(0L, nextRasenganTick));
			nbt.func_74772_a("NextSaiMeleeTick", Math.max(0L, nextSaiMeleeTick));
			nbt.func_74772_a("NextSakuraMeleeTick", Math.max(0L, nextSakuraMeleeTick));
			nbt.func_74772_a("NextSaiPhoenixTick", Math.max(0L, nextSaiPhoenixTick));
			nbt.func_74772_a("NextSaiWaterDragonTick", Math.max(0L, nextSaiWaterDragonTick));
			nbt.func_74772_a("SaiJutsuRecoveryUntilTick", Math.max(0L, saiJutsuRecoveryUntilTick));
			ListNBT saiJutsuEntities = new ListNBT();
			for (UUID id : saiJutsuEntityIds) {
				CompoundNBT entry = new CompoundNBT();
				entry.func_186854_a("Id", id);
				saiJutsuEntities.add(entry);
			}
			nbt.func_218657_a("SaiJutsuEntityIds", saiJutsuEntities);
			nbt.func_74768_a("SakuraRushStage", clamp(sakuraRushStage, 0, 2));
			nbt.func_74772_a("SakuraRushStageUntilTick", Math.max(0L, sakuraRushStageUntilTick));
			nbt.func_74768_a("SakuraRushCycle", Math.max(-1, sakuraRushCycle));
			nbt.func_74772_a("NextSakuraRushTick", Math.max(0L, nextSakuraRushTick));
			nbt.func_74772_a("RetryTick", Math.max(0L, retryTick));
			nbt.func_74768_a("Seed", seed);
			nbt.func_74757_a("RollResolved", rollResolved);
			return nbt;
		}

		public UUID getOwnerId() {
			return ownerId;
		}

		@Nullable
		public UUID getAttemptId() {
			return attemptId;
		}

		public boolean isActive() {
			return attemptId != null;
		}

		@Nullable
		public UUID getNarutoId() {
			return narutoId;
		}

		@Nullable
		public UUID getSakuraId() {
			return sakuraId;
		}

		@Nullable
		public UUID getSaiId() {
			return saiId;
		}

		public List<UUID> getCloneIds() {
			return Collections.unmodifiableList(new ArrayList<>(cloneIds));
		}

		public int getDeadMask() {
			return deadMask & 0b111;
		}

		/**
		 * Counts defeated core actors from the mask: 0b011 gives 2 and 0b111 gives 3.
		 */
		public int getProgress() {
			return Integer.bitCount(deadMask & 0b111);
		}

		public int getFixedLevel() {
			return fixedLevel;
		}

		public long getAttemptStartedTick() {
			return attemptStartedTick;
		}

		public int getPhase() {
			return phase;
		}

		public int getFormationCycle() {
			return formationCycle;
		}

		public long getPhaseStartedTick() {
			return phaseStartedTick;
		}

		public long getPhaseUntilTick() {
			return phaseUntilTick;
		}

		public int getHealUses() {
			return healUses;
		}

		public long getNextHealTick() {
			return nextHealTick;
		}

		public long getNextCloneTick() {
			return nextCloneTick;
		}

		public long getNextRasenganTick() {
			return nextRasenganTick;
		}

		public long getNextSaiMeleeTick() {
			return nextSaiMeleeTick;
		}

		public long getNextSakuraMeleeTick() {
			return nextSakuraMeleeTick;
		}

		public long getNextSaiPhoenixTick() {
			return nextSaiPhoenixTick;
		}

		public long getNextSaiWaterDragonTick() {
			return nextSaiWaterDragonTick;
		}

		public long getSaiJutsuRecoveryUntilTick() {
			return saiJutsuRecoveryUntilTick;
		}

		/**
		 * Returns a read-only copy, so later changes to the stored set do not show up in the
		 * returned value.
		 */
		public Set<UUID> getSaiJutsuEntityIds() {
			return Collections.unmodifiableSet(new LinkedHashSet<>(saiJutsuEntityIds));
		}

		public int getSakuraRushStage() {
			return sakuraRushStage;
		}

		public long getSakuraRushStageUntilTick() {
			return sakuraRushStageUntilTick;
		}

		public int getSakuraRushCycle() {
			return sakuraRushCycle;
		}

		public long getNextSakuraRushTick() {
			return nextSakuraRushTick;
		}

		public long getRetryTick() {
			return retryTick;
		}

		public int getSeed() {
			return seed;
		}

		public boolean isRollResolved() {
			return rollResolved;
		}

		/**
		 * Starts a fresh run. The core ids are cleared here, so setCoreActorIds must be called
		 * afterwards. The level is clamped to 1..100, so even a requested 0 becomes 1, keeping a
		 * running attempt distinct from the cleared value 0. With now = 1000 the schedule becomes:
		 * phase until 1180, heal 1120, clone 1020, rasengan 1180, Sai melee 1020, Sakura melee
		 * 1080 and phoenix 1020. The water dragon and Sakura rush ticks are left at 0.
		 */
		public void begin(UUID attemptId, int fixedLevel, long now, int seed) {
			if (attemptId == null)
				throw new IllegalArgumentException("Severing Bonds runtime requires an attempt id.");
			this.attemptId = attemptId;
			narutoId = null;
			sakuraId = null;
			saiId = null;
			cloneIds.clear();
			deadMask = 0;
			this.fixedLevel = clamp(fixedLevel, 1, 100);
			attemptStartedTick = Math.max(0L, now);
			phase = 0;
			formationCycle = 0;
			phaseStartedTick = Math.max(0L, now);
			phaseUntilTick = Math.max(0L, now + 180L);
			healUses = 0;
			nextHealTick = Math.max(0L, now + 120L);
			nextCloneTick = Math.max(0L, now + 20L);
			nextRasenganTick = Math.max(0L, now + 180L);
			nextSaiMeleeTick = Math.max(0L, now + 20L);
			nextSakuraMeleeTick = Math.max(0L, now + 80L);
			nextSaiPhoenixTick = Math.max(0L, now + 20L);
			nextSaiWaterDragonTick = 0L;
			saiJutsuRecoveryUntilTick = 0L;
			saiJutsuEntityIds.clear();
			sakuraRushStage = 0;
			sakuraRushStageUntilTick = 0L;
			sakuraRushCycle = -1;
			nextSakuraRushTick = 0L;
			retryTick = 0L;
			// The seed is stored as given, with no clamping.
			this.seed = seed;
			rollResolved = false;
		}

		/**
		 * Returns the attempt to its inactive state. The only value not zeroed is the retry tick,
		 * taken from the argument and floored at 0.
		 */
		public void clearRuntime(long retryTick) {
			attemptId = null;
			narutoId = null;
			sakuraId = null;
			saiId = null;
			cloneIds.clear();
			deadMask = 0;
			fixedLevel = 0;
			attemptStartedTick = 0L;
			phase = 0;
			formationCycle = 0;
			phaseStartedTick = 0L;
			phaseUntilTick = 0L;
			healUses = 0;
			nextHealTick = 0L;
			nextCloneTick = 0L;
			nextRasenganTick = 0L;
			nextSaiMeleeTick = 0L;
			nextSakuraMeleeTick = 0L;
			nextSaiPhoenixTick = 0L;
			nextSaiWaterDragonTick = 0L;
			saiJutsuRecoveryUntilTick = 0L;
			saiJutsuEntityIds.clear();
			sakuraRushStage = 0;
			sakuraRushStageUntilTick = 0L;
			sakuraRushCycle = -1;
			nextSakuraRushTick = 0L;
			this.retryTick = Math.max(0L, retryTick);
			seed = 0;
			rollResolved = false;
		}

		/**
		 * All three ids are required together, so a partial set of core actors can never be
		 * stored.
		 */
		public void setCoreActorIds(UUID narutoId, UUID sakuraId, UUID saiId) {
			if (narutoId == null || sakuraId == null || saiId == null)
				throw new IllegalArgumentException("Severing Bonds requires all three core actor ids.");
			this.narutoId = narutoId;
			this.sakuraId = sakuraId;
			this.saiId = saiId;
		}

		/**
		 * A null id is ignored, and a duplicate id leaves the set unchanged.
		 */
		public void addCloneId(UUID id) {
			if (id != null)
				cloneIds.add(id);
		}

		public void removeCloneId(UUID id) {
			if (id != null)
				cloneIds.remove(id);
		}

		/**
		 * Bits above the third are discarded, matching read and write.
		 */
		public void setDeadMask(int value) {
			deadMask = value & 0b111;
		}

		/**
		 * Wraps to 0 after Integer.MAX_VALUE instead of overflowing to a negative value.
		 */
		public void incrementFormationCycle() {
			if (formationCycle < Integer.MAX_VALUE)
				formationCycle++;
			else
				formationCycle = 0;
		}

		/**
		 * Each tick is floored independently. Nothing checks that untilTick comes after
		 * startedTick.
		 */
		public void setPhase(int phase, long startedTick, long untilTick) {
			this.phase = clamp(phase, 0, 3);
			phaseStartedTick = Math.max(0L, startedTick);
			phaseUntilTick = Math.max(0L, untilTick);
		}

		/**
		 * Heal uses are kept within 0..3.
		 */
		public void setHealUses(int value) {
			healUses = clamp(value, 0, 3);
		}

		public void setNextHealTick(long value) {
			nextHealTick = Math.max(0L, value);
		}

		public void setNextCloneTick(long value) {
			nextCloneTick = Math.max(0L, value);
		}

		public void setNextRasenganTick(long value) {
			nextRasenganTick = Math.max(0L, value);
		}

		public void setNextSaiMeleeTick(long value) {
			nextSaiMeleeTick = Math.max(0L, value);
		}

		public void setNextSakuraMeleeTick(long value) {
			nextSakuraMeleeTick = Math.max(0L, value);
		}

		public void setNextSaiPhoenixTick(long value) {
			nextSaiPhoenixTick = Math.max(0L, value);
		}

		public void setNextSaiWaterDragonTick(long value) {
			nextSaiWaterDragonTick = Math.max(0L, value);
		}

		public void setSaiJutsuRecoveryUntilTick(long value) {
			saiJutsuRecoveryUntilTick = Math.max(0L, value);
		}

		public void addSaiJutsuEntityId(UUID id) {
			if (id != null)
				saiJutsuEntityIds.add(id);
		}

		public void removeSaiJutsuEntityId(UUID id) {
			if (id != null)
				saiJutsuEntityIds.remove(id);
		}

		public void clearSaiJutsuEntityIds() {
			saiJutsuEntityIds.clear();
		}

		public void setSakuraRushStage(int value) {
			sakuraRushStage = clamp(value, 0, 2);
		}

		public void setSakuraRushStageUntilTick(long value) {
			sakuraRushStageUntilTick = Math.max(0L, value);
		}

		/**
		 * Values below -1 are raised to -1, the reset value.
		 */
		public void setSakuraRushCycle(int value) {
			sakuraRushCycle = Math.max(-1, value);
		}

		public void setNextSakuraRushTick(long value) {
			nextSakuraRushTick = Math.max(0L, value);
		}

		public void setRollResolved(boolean value) {
			rollResolved = value;
		}
	}

	/**
	 * Per-owner runtime for the Surpassing the Serpent fight: one actor id, a resolved home
	 * position, a phase with an optional transition, a staged movement target, ability cooldowns,
	 * a one-time reincarnation sequence and a roll outcome. A non-null attemptId marks it as
	 * running. The home position is not touched by begin or clearRuntime, so it outlives
	 * individual runs.
	 */
	public static final class SurpassingSerpentAttempt {
		private final UUID ownerId;
		@Nullable
		private UUID attemptId;
		@Nullable
		private UUID actorId;
		/**
		 * Set only by setResolvedHome and cleared only by clearResolvedHome. The coordinates are
		 * stored as given, with no range checks.
		 */
		private boolean homeResolved;
		private int homeX;
		private int homeY;
		private int homeZ;
		private int fixedLevel;
		private long attemptStartedTick;
		/**
		 * Kept in 0..2. finishTransition always lands on 2.
		 */
		private int phase;
		private long phaseStartedTick;
		private boolean transitioning;
		private long transitionUntilTick;
		/**
		 * Stage 0 with a zero target and zero until-tick is the cleared state that clearMove
		 * restores.
		 */
		private int moveStage;
		private long moveUntilTick;
		/**
		 * Movement targets pass through finite, so NaN or infinite input is stored as 0.0.
		 */
		private double moveTargetX;
		private double moveTargetY;
		private double moveTargetZ;
		private long nextMeleeTick;
		private long nextSnakeHandsTick;
		private long nextSnakeBindTick;
		private long nextBodyFlickerTick;
		private long nextSerpentRushTick;
		private long nextSnakeSwarmTick;
		/**
		 * Once set by beginReincarnation, this stays true until begin or clearRuntime.
		 * finishReincarnation does not reset it.
		 */
		private boolean reincarnationAttempted;
		private int reincarnationStage;
		private long reincarnationUntilTick;
		/**
		 * Stored as a finite, non-negative value: NaN becomes 0 and -3.5 becomes 0.
		 */
		private float reincarnationStartHealth;
		private long retryTick;
		private int seed;
		private boolean rollResolved;
		/**
		 * Meaningful only together with rollResolved. read, write and didRollSucceed all combine
		 * the two with AND.
		 */
		private boolean rollSucceeded;

		public SurpassingSerpentAttempt(UUID ownerId) {
			if (ownerId == null)
				throw new IllegalArgumentException("Surpassing the Serpent attempt requires an owner id.");
			this.ownerId = ownerId;
		}

		/**
		 * Same clamping rules as the setters. Doubles and floats pass through finite so that
		 * corrupt values cannot become NaN.
		 */
		private static SurpassingSerpentAttempt read(UUID ownerId, CompoundNBT nbt) {
			SurpassingSerpentAttempt result = new SurpassingSerpentAttempt(ownerId);
			result.attemptId = nbt.func_186855_b("AttemptId") ? nbt.func_186857_a("AttemptId") : null;
			result.actorId = nbt.func_186855_b("ActorId") ? nbt.func_186857_a("ActorId") : null;
			result.homeResolved = nbt.func_74767_n("HomeResolved");
			result.homeX = nbt.func_74762_e("HomeX");
			result.homeY = nbt.func_74762_e("HomeY");
			result.homeZ = nbt.func_74762_e("HomeZ");
			result.fixedLevel = clamp(nbt.func_74762_e("FixedLevel"), 0, 100);
			result.attemptStartedTick = Math.max(0L, nbt.func_74763_f("AttemptStartedTick"));
			result.phase = clamp(nbt.func_74762_e("Phase"), 0, 2);
			result.phaseStartedTick = Math.max(0L, nbt.func_74763_f("PhaseStartedTick"));
			result.transitioning = nbt.func_74767_n("Transitioning");
			result.transitionUntilTick = Math.max(0L, nbt.func_74763_f("TransitionUntilTick"));
			result.moveStage = clamp(nbt.func_74762_e("MoveStage"), 0, 6);
			result.moveUntilTick = Math.max(0L, nbt.func_74763_f("MoveUntilTick"));
			result.moveTargetX = finite(nbt.func_74769_h("MoveTargetX"));
			result.moveTargetY = finite(nbt.func_74769_h("MoveTargetY"));
			result.moveTargetZ = finite(nbt.func_74769_h("MoveTargetZ"));
			result.nextMeleeTick = Math.max(0L, nbt.func_74763_f("NextMeleeTick"));
			result.nextSnakeHandsTick = Math.max(0L, nbt.func_74763_f("NextSnakeHandsTick"));
			result.nextSnakeBindTick = Math.max(0L, nbt.func_74763_f("NextSnakeBindTick"));
			result.nextBodyFlickerTick = Math.max(0L, nbt.func_74763_f("NextBodyFlickerTick"));
			result.nextSerpentRushTick = Math.max(0L, nbt.func_74763_f("NextSerpentRushTick"));
			result.nextSnakeSwarmTick = Math.max(0L, nbt.func_74763_f("NextSnakeSwarmTick"));
			result.reincarnationAttempted = nbt.func_74767_n("ReincarnationAttempted");
			result.reincarnationStage = clamp(nbt.func_74762_e("ReincarnationStage"), 0, 2);
			result.reincarnationUntilTick = Math.max(0L, nbt.func_74763_f("ReincarnationUntilTick"));
			result.reincarnationStartHealth = Math.max(0.0f,
					finite(nbt.func_74760_g("ReincarnationStartHealth")));
			result.retryTick = Math.max(0L, nbt.func_74763_f("RetryTick"));
			result.seed = nbt.func_74762_e("Seed");
			result.rollResolved = nbt.func_74767_n("RollResolved");
			// A stored success flag is dropped unless the roll is also marked resolved.
			result.rollSucceeded = result.rollResolved && nbt.func_74767_n("RollSucceeded");
			// A record without an attempt id is treated as inactive. clearRuntime wipes runtime
			// fields but keeps the retry tick and the home position.
			if (result.attemptId == null)
				result.clearRuntime(result.retryTick);
			return result;
		}

		/**
		 * Writes the same bounds read applies, with RollSucceeded forced to false when the roll is
		 * unresolved.
		 */
		private CompoundNBT write() {
			CompoundNBT nbt = new CompoundNBT();
			nbt.func_186854_a("OwnerId", ownerId);
			if (attemptId != null)
				nbt.func_186854_a("AttemptId", attemptId);
			if (actorId != null)
				nbt.func_186854_a("ActorId", actorId);
			nbt.func_74757_a("HomeResolved", homeResolved);
			nbt.func_74768_a("HomeX", homeX);
			nbt.func_74768_a("HomeY", homeY);
			nbt.func_74768_a("HomeZ", homeZ);
			nbt.func_74768_a("FixedLevel", clamp(fixedLevel, 0, 100));
			nbt.func_74772_a("AttemptStartedTick", Math.max(0L, attemptStartedTick));
			nbt.func_74768_a("Phase", clamp(phase, 0, 2));
			nbt.func_74772_a("PhaseStartedTick", Math.max(0L, phaseStartedTick));
			nbt.func_74757_a("Transitioning", transitioning);
			nbt.func_74772_a("TransitionUntilTick", Math.max(0L, transitionUntilTick));
			nbt.func_74768_a("MoveStage", clamp(moveStage, 0, 6));
			nbt.func_74772_a("MoveUntilTick", Math.max(0L, moveUntilTick));
			nbt.func_74780_a("MoveTargetX", finite(moveTargetX));
			nbt.func_74780_a("MoveTargetY", finite(moveTargetY));
			nbt.func_74780_a("MoveTargetZ", finite(moveTargetZ));
			nbt.func_74772_a("NextMeleeTick", Math.max(0L, nextMeleeTick));
			nbt.func_74772_a("NextSnakeHandsTick", Math.max(0L, nextSnakeHandsTick));
			nbt.func_74772_a("NextSnakeBindTick", Math.max(0L, nextSnakeBindTick));
			nbt.func_74772_a("NextBodyFlickerTick", Math.max(0L, nextBodyFlickerTick));
			nbt.func_74772_a("NextSerpentRushTick", Math.max(0L, nextSerpentRushTick));
			nbt.func_74772_a("NextSnakeSwarmTick", Math.max(0L, nextSnakeSwarmTick));
			nbt.func_74757_a("ReincarnationAttempted", reincarnationAttempted);
			nbt.func_74768_a("ReincarnationStage", clamp(reincarnationStage, 0, 2));
			nbt.func_74772_a("ReincarnationUntilTick", Math.max(0L, reincarnationUntilTick));
			nbt.func_74776_a("ReincarnationStartHealth",
					Math.max(0.0f, finite(reincarnationStartHealth)));
			nbt.func_74772_a("RetryTick", Math.max(0L, retryTick));
			nbt.func_74768_a("Seed", seed);
			nbt.func_74757_a("RollResolved", rollResolved);
			nbt.func_74757_a("RollSucceeded", rollResolved && rollSucceeded);
			return nbt;
		}

		public UUID getOwnerId() {
			return ownerId;
		}

		@Nullable
		public UUID getAttemptId() {
			return attemptId;
		}

		public boolean isActive() {
			return attemptId != null;
		}

		@Nullable
		public UUID getActorId() {
			return actorId;
		}

		public boolean hasResolvedHome() {
			return homeResolved;
		}

		public int getHomeX() {
			return homeX;
		}

		public int getHomeY() {
			return homeY;
		}

		public int getHomeZ() {
			return homeZ;
		}

		public int getFixedLevel() {
			return fixedLevel;
		}

		public long getAttemptStartedTick() {
			return attemptStartedTick;
		}

		public int getPhase() {
			return phase;
		}

		public long getPhaseStartedTick() {
			return phaseStartedTick;
		}

		public boolean isTransitioning() {
			return transitioning;
		}

		public long getTransitionUntilTick() {
			return transitionUntilTick;
		}

		public int getMoveStage() {
			return moveStage;
		}

		public long getMoveUntilTick() {
			return moveUntilTick;
		}

		public double getMoveTargetX() {
			return moveTargetX;
		}

		public double getMoveTargetY() {
			return moveTargetY;
		}

		public double getMoveTargetZ() {
			return moveTargetZ;
		}

		public long getNextMeleeTick() {
			return nextMeleeTick;
		}

		public long getNextSnakeHandsTick() {
			return nextSnakeHandsTick;
		}

		public long getNextSnakeBindTick() {
			return nextSnakeBindTick;
		}

		public long getNextBodyFlickerTick() {
			return nextBodyFlickerTick;
		}

		public long getNextSerpentRushTick() {
			return nextSerpentRushTick;
		}

		public long getNextSnakeSwarmTick() {
			return nextSnakeSwarmTick;
		}

		public boolean isReincarnationAttempted() {
			return reincarnationAttempted;
		}

		public int getReincarnationStage() {
			return reincarnationStage;
		}

		public long getReincarnationUntilTick() {
			return reincarnationUntilTick;
		}

		public float getReincarnationStartHealth() {
			return reincarnationStartHealth;
		}

		public long getRetryTick() {
			return retryTick;
		}

		public int getSeed() {
			return seed;
		}

		public boolean isRollResolved() {
			return rollResolved;
		}

		/**
		 * False whenever the roll is unresolved, whatever rollSucceeded holds.
		 */
		public boolean didRollSucceed() {
			return rollResolved && rollSucceeded;
		}

		/**
		 * Returns true exactly once per scheduled retry, and only when one is due. With retryTick
		 * 500, a call at 499 returns false, a call at 500 returns true and resets the tick to 0,
		 * and later calls return false. A retryTick of 0 means nothing is scheduled.
		 */
		public boolean consumeExpiredRetry(long now) {
			if (retryTick <= 0L || Math.max(0L, now) < retryTick)
				return false;
			retryTick = 0L;
			return true;
		}

		/**
		 * Starts a fresh run, leaving the home position in place and clearing the actor id. With
		 * now = 1000, cooldowns become: melee 1026, snake hands 1040, snake bind 1080 and body
		 * flicker 1160. Serpent rush and snake swarm start at 0. The level is clamped to 1..100.
		 */
		public void begin(UUID attemptId, int fixedLevel, long now, int seed) {
			if (attemptId == null)
				throw new IllegalArgumentException("Surpassing the Serpent runtime requires an attempt id.");
			this.attemptId = attemptId;
			actorId = null;
			this.fixedLevel = clamp(fixedLevel, 1, 100);
			attemptStartedTick = Math.max(0L, now);
			phase = 0;
			phaseStartedTick = Math.max(0L, now);
			transitioning = false;
			transitionUntilTick = 0L;
			clearMove();
			nextMeleeTick = Math.max(0L, now + 26L);
			nextSnakeHandsTick = Math.max(0L, now + 40L);
			nextSnakeBindTick = Math.max(0L, now + 80L);
			nextBodyFlickerTick = Math.max(0L, now + 160L);
			nextSerpentRushTick = 0L;
			nextSnakeSwarmTick = 0L;
			reincarnationAttempted = false;
			reincarnationStage = 0;
			reincarnationUntilTick = 0L;
			reincarnationStartHealth = 0.0f;
			retryTick = 0L;
			this.seed = seed;
			rollResolved = false;
			rollSucceeded = false;
		}

		/**
		 * Zeroes runtime state but keeps the home position. The retry tick comes from the
		 * argument, floored at 0.
		 */
		public void clearRuntime(long retryTick) {
			attemptId = null;
			actorId = null;
			fixedLevel = 0;
			attemptStartedTick = 0L;
			phase = 0;
			phaseStartedTick = 0L;
			transitioning = false;
			transitionUntilTick = 0L;
			clearMove();
			nextMeleeTick = 0L;
			nextSnakeHandsTick = 0L;
			nextSnakeBindTick = 0L;
			nextBodyFlickerTick = 0L;
			nextSerpentRushTick = 0L;
			nextSnakeSwarmTick = 0L;
			reincarnationAttempted = false;
			reincarnationStage = 0;
			reincarnationUntilTick = 0L;
			reincarnationStartHealth = 0.0f;
			this.retryTick = Math.max(0L, retryTick);
			seed = 0;
			rollResolved = false;
			rollSucceeded = false;
		}

		public void setActorId(@Nullable UUID actorId) {
			this.actorId = actorId;
		}

		/**
		 * Marks the home resolved with the exact coordinates given. No bounds are applied.
		 */
		public void setResolvedHome(int x, int y, int z) {
			homeResolved = true;
			homeX = x;
			homeY = y;
			homeZ = z;
		}

		public void clearResolvedHome() {
			homeResolved = false;
			homeX = 0;
			homeY = 0;
			homeZ = 0;
		}

		/**
		 * Clamps the phase to 0..2, so setPhase(5, t) stores phase 2.
		 */
		public void setPhase(int value, long startedTick) {
			phase = clamp(value, 0, 2);
			phaseStartedTick = Math.max(0L, startedTick);
		}

		/**
		 * Clears any pending movement so that no stale target is kept through the transition.
		 */
		public void beginTransition(long untilTick) {
			transitioning = true;
			transitionUntilTick = Math.max(0L, untilTick);
			clearMove();
		}

		/**
		 * Always ends in phase 2, whatever phase was active before.
		 */
		public void finishTransition(long phaseStartedTick) {
			transitioning = false;
			transitionUntilTick = 0L;
			setPhase(2, phaseStartedTick);
		}

		/**
		 * The stage is clamped to 0..6 and each coordinate is sanitised by finite.
		 */
		public void setMoveStage(int stage, long untilTick,
				double targetX, double targetY, double targetZ) {
			moveStage = clamp(stage, 0, 6);
			moveUntilTick = Math.max(0L, untilTick);
			moveTargetX = finite(targetX);
			moveTargetY = finite(targetY);
			moveTargetZ = finite(targetZ);
		}

		public void clearMove() {
			moveStage = 0;
			moveUntilTick = 0L;
			moveTargetX = 0.0;
			moveTargetY = 0.0;
			moveTargetZ = 0.0;
		}

		public void setNextMeleeTick(long value) {
			nextMeleeTick = Math.max(0L, value);
		}

		public void setNextSnakeHandsTick(long value) {
			nextSnakeHandsTick = Math.max(0L, value);
		}

		public void setNextSnakeBindTick(long value) {
			nextSnakeBindTick = Math.max(0L, value);
		}

		public void setNextBodyFlickerTick(long value) {
			nextBodyFlickerTick = Math.max(0L, value);
		}

		public void setNextSerpentRushTick(long value) {
			nextSerpentRushTick = Math.max(0L, value);
		}

		public void setNextSnakeSwarmTick(long value) {
			nextSnakeSwarmTick = Math.max(0L, value);
		}

		/**
		 * Marks reincarnation as used and enters stage 1. Clearing the movement stops any staged
		 * move from continuing into the sequence.
		 */
		public void beginReincarnation(long untilTick, float startHealth) {
			reincarnationAttempted = true;
			reincarnationStage = 1;
			reincarnationUntilTick = Math.max(0L, untilTick);
			reincarnationStartHealth = Math.max(0.0f, finite(startHealth));
			clearMove();
		}

		public void setReincarnationStage(int value) {
			reincarnationStage = clamp(value, 0, 2);
		}

		/**
		 * Resets the stage and timing but leaves reincarnationAttempted set.
		 */
		public void finishReincarnation() {
			reincarnationStage = 0;
			reincarnationUntilTick = 0L;
			reincarnationStartHealth = 0.0f;
		}

		/**
		 * Records an outcome and marks it resolved. Unlike ItachiAnbuAttempt.resolveRoll, a later
		 * call overwrites the earlier result.
		 */
		public void setRollResult(boolean succeeded) {
			rollResolved = true;
			rollSucceeded = succeeded;
		}

		public void clearRollResult() {
			rollResolved = false;
			rollSucceeded = false;
		}
	}

	/**
	 * Per-owner runtime for the Hunt for Itachi mission, also reused as the combat record inside
	 * FatedBrothersAttempt. It keeps a mission checkpoint, an actor role, a home height per role,
	 * a phase with an optional transition, a staged action target, ability cooldowns, a Shackling
	 * Stakes outcome, and bounded sets of tracked projectiles and handled deaths. The checkpoint
	 * and resolved home are never touched by begin or clearRuntime. The processed-death set is
	 * cleared by begin but kept by clearRuntime.
	 */
	public static final class HuntForItachiAttempt {
		/**
		 * Checkpoints are ordered numbers, and advanceCheckpoint relies on that order to never
		 * move backwards.
		 */
		public static final int CHECKPOINT_DEIDARA_PENDING = 0;
		public static final int CHECKPOINT_DEIDARA_COMPLETE = 1;
		public static final int CHECKPOINT_EASY_ITACHI_COMPLETE = 2;
		public static final int CHECKPOINT_ITACHI_DIALOGUE_COMPLETE = 3;
		public static final int CHECKPOINT_MISSION_COMPLETE = 4;

		/**
		 * ROLE_NONE marks an attempt that is not running. read, isActive and begin all treat it
		 * that way.
		 */
		public static final int ROLE_NONE = 0;
		public static final int ROLE_DEIDARA_DIALOGUE = 1;
		public static final int ROLE_EASY_ITACHI = 2;
		public static final int ROLE_ITACHI_DIALOGUE = 3;
		public static final int ROLE_SERIOUS_ITACHI = 4;

		/**
		 * Upper bound for actionStage in read, write and setActionStage.
		 */
		private static final int MAX_ACTION_STAGE = 12;
		/**
		 * Bounds the projectile set. The oldest ids are evicted first.
		 */
		private static final int MAX_TRACKED_PROJECTILES = 256;
		/**
		 * Keeps only the 16 most recent handled deaths.
		 */
		private static final int MAX_PROCESSED_DEATHS = 16;

		private final UUID ownerId;
		private int checkpoint;
		@Nullable
		private UUID attemptId;
		@Nullable
		private UUID actorId;
		private int role;
		private int fixedLevel;
		private long attemptStartedTick;
		private boolean homeResolved;
		/**
		 * The role the resolved home height belongs to. hasResolvedHomeForRole requires a match,
		 * so a height found for one role is not reused for another.
		 */
		private int resolvedHomeRole;
		private int resolvedHomeY;
		private int phase;
		private long phaseStartedTick;
		private boolean transitioning;
		private long transitionUntilTick;
		private int actionStage;
		private long actionUntilTick;
		private double actionTargetX;
		private double actionTargetY;
		private double actionTargetZ;
		private long nextMeleeTick;
		private long nextDashSlashTick;
		private long nextJumpBackFireballTick;
		private long nextPhoenixFlowerTick;
		private long nextGreatFireballTick;
		private long nextDestroyerFlameTick;
		private long nextCrowGenjutsuTick;
		private long nextShacklingStakesTick;
		/**
		 * The used flag and the success flag are reset together by clearCooldowns, so begin and
		 * clearRuntime restart the stakes.
		 */
		private boolean shacklingStakesUsed;
		private boolean shacklingStakesSucceeded;
		private long actionRecoveryUntilTick;
		private final Set<UUID> activeProjectileIds = new LinkedHashSet<>();
		private final Set<UUID> processedActorDeathIds = new LinkedHashSet<>();
		private long retryTick;
		private int seed;

		public HuntForItachiAttempt(UUID ownerId) {
			if (ownerId == null)
				throw new IllegalArgumentException("Hunt for Itachi attempt requires an owner id.");
			this.ownerId = ownerId;
		}

		/**
		 * Applies the same bounds as the setters. Clamps on role and checkpoint mean an unknown
		 * stored number reads as the nearest valid one instead of throwing, unlike requireRole.
		 */
		private static HuntForItachiAttempt read(UUID ownerId, CompoundNBT nbt) {
			HuntForItachiAttempt result = new HuntForItachiAttempt(ownerId);
			result.checkpoint = clamp(nbt.func_74762_e("Checkpoint"), 0, CHECKPOINT_MISSION_COMPLETE);
			result.attemptId = nbt.func_186855_b("AttemptId") ? nbt.func_186857_a("AttemptId") : null;
			result.actorId = nbt.func_186855_b("ActorId") ? nbt.func_186857_a("ActorId") : null;
			result.role = clamp(nbt.func_74762_e("Role"), 0, ROLE_SERIOUS_ITACHI);
			result.fixedLevel = clamp(nbt.func_74762_e("FixedLevel"), 0, 100);
			result.attemptStartedTick = Math.max(0L, nbt.func_74763_f("AttemptStartedTick"));
			result.homeResolved = nbt.func_74767_n("HomeResolved");
			result.resolvedHomeRole = clamp(nbt.func_74762_e("ResolvedHomeRole"), 0, ROLE_SERIOUS_ITACHI);
			// Home height is limited to 0..255, like the shared contact heights.
			result.resolvedHomeY = clamp(nbt.func_74762_e("ResolvedHomeY"), 0, 255);
			// A home stored without a role is discarded entirely, so the resolved flag never
			// stands without a role.
			if (result.resolvedHomeRole == ROLE_NONE)
				result.clearResolvedHome();
			result.phase = clamp(nbt.func_74762_e("Phase"), 0, 3);
			result.phaseStartedTick = Math.max(0L, nbt.func_74763_f("PhaseStartedTick"));
			result.transitioning = nbt.func_74767_n("Transitioning");
			result.transitionUntilTick = Math.max(0L, nbt.func_74763_f("TransitionUntilTick"));
			result.actionStage = clamp(nbt.func_74762_e("ActionStage"), 0, MAX_ACTION_STAGE);
			result.actionUntilTick = Math.max(0L, nbt.func_74763_f("ActionUntilTick"));
			result.actionTargetX = finite(nbt.func_74769_h("ActionTargetX"));
			result.actionTargetY = finite(nbt.func_74769_h("ActionTargetY"));
			result.actionTargetZ = finite(nbt.func_74769_h("ActionTargetZ"));
			result.nextMeleeTick = Math.max(0L, nbt.func_74763_f("NextMeleeTick"));
			result.nextDashSlashTick = Math.max(0L, nbt.func_74763_f("NextDashSlashTick"));
			result.nextJumpBackFireballTick = Math.max(0L, nbt.func_74763_f("NextJumpBackFireballTick"));
			result.nextPhoenixFlowerTick = Math.max(0L, nbt.func_74763_f("NextPhoenixFlowerTick"));
			result.nextGreatFireballTick = Math.max(0L, nbt.func_74763_f("NextGreatFireballTick"));
			result.nextDestroyerFlameTick = Math.max(0L, nbt.func_74763_f("NextDestroyerFlameTick"));
			result.nextCrowGenjutsuTick = Math.max(0L, nbt.func_74763_f("NextCrowGenjutsuTick"));
			result.nextShacklingStakesTick = Math.max(0L, nbt.func_74763_f("NextShacklingStakesTick"));
			result.shacklingStakesUsed = nbt.func_74767_n("ShacklingStakesUsed");
			// Success is kept only if the stakes were also marked used.
			result.shacklingStakesSucceeded = result.shacklingStakesUsed && nbt.func_74767_n("ShacklingStakesSucceeded");
			result.actionRecoveryUntilTick = Math.max(0L, nbt.func_74763_f("ActionRecoveryUntilTick"));
			// readUuidSet adds ids in list order through the bounded add, so an oversized list
			// keeps its last entries.
			readUuidSet(nbt.func_150295_c("ActiveProjectileIds", Constants.NBT.TAG_COMPOUND),
					result.activeProjectileIds, MAX_TRACKED_PROJECTILES);
			readUuidSet(nbt.func_150295_c("ProcessedActorDeathIds", Constants.NBT.TAG_COMPOUND),
					result.processedActorDeathIds, MAX_PROCESSED_DEATHS);
			result.retryTick = Math.max(0L, nbt.func_74763_f("RetryTick"));
			result.seed = nbt.func_74762_e("Seed");
			// Without both an attempt id and a role the attempt is inactive. clearRuntime resets
			// runtime fields but keeps the checkpoint, home, processed deaths and retry tick.
			if (result.attemptId == null || result.role == ROLE_NONE)
				result.clearRuntime(result.retryTick);
			return result;
		}

		private CompoundNBT write() {
			CompoundNBT nbt = new CompoundNBT();
			nbt.func_186854_a("OwnerId", ownerId);
			nbt.func_74768_a("Checkpoint", clamp(checkpoint, 0, CHECKPOINT_MISSION_COMPLETE));
			if (attemptId != null)
				nbt.func_186854_a("AttemptId", attemptId);
			if (actorId != null)
				nbt.func_186854_a("ActorId", actorId);
			nbt.func_74768_a("Role", clamp(role, ROLE_NONE, ROLE_SERIOUS_ITACHI));
			nbt.func_74768_a("FixedLevel", clamp(fixedLevel, 0, 100));
			nbt.func_74772_a("AttemptStartedTick", Math.max(0L, attemptStartedTick));
			nbt.func_74757_a("HomeResolved", homeResolved);
			// When no home is resolved, both the role and the height are written as 0, so an
			// unused home leaves no stale numbers in the record.
			nbt.func_74768_a("ResolvedHomeRole", homeResolved
					? clamp(resolvedHomeRole, ROLE_NONE, ROLE_SERIOUS_ITACHI) : ROLE_NONE);
			nbt.func_74768_a("ResolvedHomeY", homeResolved ? clamp(resolvedHomeY, 0, 255) : 0);
			nbt.func_74768_a("Phase", clamp(phase, 0, 3));
			nbt.func_74772_a("PhaseStartedTick", Math.max(0L, phaseStartedTick));
			nbt.func_74757_a("Transitioning", transitioning);
			nbt.func_74772_a("TransitionUntilTick", Math.max(0L, transitionUntilTick));
			nbt.func_74768_a("ActionStage", clamp(actionStage, 0, MAX_ACTION_STAGE));
			nbt.func_74772_a("ActionUntilTick", Math.max(0L, actionUntilTick));
			nbt.func_74780_a("ActionTargetX", finite(actionTargetX));
			nbt.func_74780_a("ActionTargetY", finite(actionTargetY));
			nbt.func_74780_a("ActionTargetZ", finite(actionTargetZ));
			nbt.func_74772_a("NextMeleeTick", Math.max(0L, nextMeleeTick));
			nbt.func_74772_a("NextDashSlashTick", Math.max(0L, nextDashSlashTick));
			nbt.func_74772_a("NextJumpBackFireballTick", Math.max(0L, nextJumpBackFireballTick));
			nbt.func_74772_a("NextPhoenixFlowerTick", Math.max(0L, nextPhoenixFlowerTick));
			nbt.func_74772_a("NextGreatFireballTick", Math.max(0L, nextGreatFireballTick));
			nbt.func_74772_a("NextDestroyerFlameTick", Math.max(0L, nextDestroyerFlameTick));
			nbt.func_74772_a("NextCrowGenjutsuTick", Math.max(0L, nextCrowGenjutsuTick));
			nbt.func_74772_a("NextShacklingStakesTick", Math.max(0L, nextShacklingStakesTick));
			nbt.func_74757_a("ShacklingStakesUsed", shacklingStakesUsed);
			nbt.func_74757_a("ShacklingStakesSucceeded", shacklingStakesUsed && shacklingStakesSucceeded);
			nbt.func_74772_a("ActionRecoveryUntilTick", Math.max(0L, actionRecoveryUntilTick));
			// writeUuidSet skips the oldest entries beyond the cap, so the saved lists never
			// exceed the bounds read enforces.
			nbt.func_218657_a("ActiveProjectileIds", writeUuidSet(activeProjectileIds, MAX_TRACKED_PROJECTILES));
			nbt.func_218657_a("ProcessedActorDeathIds", writeUuidSet(processedActorDeathIds,
					MAX_PROCESSED_DEATHS));
			nbt.func_74772_a("RetryTick", Math.max(0L, retryTick));
			nbt.func_74768_a("Seed", seed);
			return nbt;
		}

		public UUID getOwnerId() {
			return ownerId;
		}

		public int getCheckpoint() {
			return checkpoint;
		}

		@Nullable
		public UUID getAttemptId() {
			return attemptId;
		}

		/**
		 * Needs both an attempt id and a real role. An attempt id paired with ROLE_NONE is not
		 * active.
		 */
		public boolean isActive() {
			return attemptId != null && role != ROLE_NONE;
		}

		@Nullable
		public UUID getActorId() {
			return actorId;
		}

		public int getRole() {
			return role;
		}

		public int getFixedLevel() {
			return fixedLevel;
		}

		public long getAttemptStartedTick() {
			return attemptStartedTick;
		}

		public boolean hasResolvedHome() {
			return homeResolved;
		}

		/**
		 * Only roles 1..4 can match. For example, a home resolved for role 2 answers false when
		 * asked about role 3, and any question about ROLE_NONE answers false.
		 */
		public boolean hasResolvedHomeForRole(int role) {
			return role >= ROLE_DEIDARA_DIALOGUE && role <= ROLE_SERIOUS_ITACHI
					&& homeResolved && resolvedHomeRole == role;
		}

		public int getResolvedHomeRole() {
			return resolvedHomeRole;
		}

		public int getResolvedHomeY() {
			return resolvedHomeY;
		}

		public int getPhase() {
			return phase;
		}

		public long getPhaseStartedTick() {
			return phaseStartedTick;
		}

		public boolean isTransitioning() {
			return transitioning;
		}

		public long getTransitionUntilTick() {
			return transitionUntilTick;
		}

		public int getActionStage() {
			return actionStage;
		}

		public long getActionUntilTick() {
			return actionUntilTick;
		}

		public double getActionTargetX() {
			return actionTargetX;
		}

		public double getActionTargetY() {
			return actionTargetY;
		}

		public double getActionTargetZ() {
			return actionTargetZ;
		}

		public long getNextMeleeTick() {
			return nextMeleeTick;
		}

		public long getNextDashSlashTick() {
			return nextDashSlashTick;
		}

		public long getNextJumpBackFireballTick() {
			return nextJumpBackFireballTick;
		}

		public long getNextPhoenixFlowerTick() {
			return nextPhoenixFlowerTick;
		}

		public long getNextGreatFireballTick() {
			return nextGreatFireballTick;
		}

		public long getNextDestroyerFlameTick() {
			return nextDestroyerFlameTick;
		}

		public long getNextCrowGenjutsuTick() {
			return nextCrowGenjutsuTick;
		}

		public long getNextShacklingStakesTick() {
			return nextShacklingStakesTick;
		}

		public boolean isShacklingStakesUsed() {
			return shacklingStakesUsed;
		}

		public boolean didShacklingStakesSucceed() {
			return shacklingStakesUsed && shacklingStakesSucceeded;
		}

		public long getActionRecoveryUntilTick() {
			return actionRecoveryUntilTick;
		}

		public Set<UUID> getActiveProjectileIds() {
			return Collections.unmodifiableSet(new LinkedHashSet<>(activeProjectileIds));
		}

		public Set<UUID> getProcessedActorDeathIds() {
			return Collections.unmodifiableSet(new LinkedHashSet<>(processedActorDeathIds));
		}

		public long getRetryTick() {
			return retryTick;
		}

		public int getSeed() {
			return seed;
		}

		public void setRetryTick(long value) {
			retryTick = Math.max(0L, value);
		}

		/**
		 * Can move the checkpoint backwards, unlike advanceCheckpoint. Out-of-range values are
		 * clamped to 0..4.
		 */
		public void setCheckpoint(int value) {
			checkpoint = clamp(value, CHECKPOINT_DEIDARA_PENDING, CHECKPOINT_MISSION_COMPLETE);
		}

		/**
		 * Never lowers the checkpoint. From 3, advanceCheckpoint(1) stays at 3 and
		 * advanceCheckpoint(7) clamps to 4.
		 */
		public void advanceCheckpoint(int value) {
			checkpoint = Math.max(checkpoint, clamp(value, CHECKPOINT_DEIDARA_PENDING,
					CHECKPOINT_MISSION_COMPLETE));
		}

		/**
		 * Starts a run for a role. requireRole throws for numbers outside 0..4, and the next check
		 * rejects ROLE_NONE. The level is clamped to 0..100 here, so a level of 0 still produces
		 * an active attempt. Every cooldown starts at 0, and both the projectile and
		 * processed-death sets are emptied.
		 */
		public void begin(UUID attemptId, int role, int fixedLevel, long now, int seed) {
			if (attemptId == null)
				throw new IllegalArgumentException("Hunt for Itachi runtime requires an attempt id.");
			int requiredRole = requireRole(role);
			if (requiredRole == ROLE_NONE)
				throw new IllegalArgumentException("Hunt for Itachi runtime requires an actor role.");
			this.attemptId = attemptId;
			actorId = null;
			this.role = requiredRole;
			this.fixedLevel = clamp(fixedLevel, 0, 100);
			attemptStartedTick = Math.max(0L, now);
			phase = 0;
			phaseStartedTick = Math.max(0L, now);
			transitioning = false;
			transitionUntilTick = 0L;
			clearAction();
			clearCooldowns();
			activeProjectileIds.clear();
			processedActorDeathIds.clear();
			retryTick = 0L;
			this.seed = seed;
		}

		/**
		 * Ends the run but keeps the checkpoint, resolved home and processed deaths. The
		 * projectile set, cooldowns and action state are cleared.
		 */
		public void clearRuntime(long retryTick) {
			attemptId = null;
			actorId = null;
			role = ROLE_NONE;
			fixedLevel = 0;
			attemptStartedTick = 0L;
			phase = 0;
			phaseStartedTick = 0L;
			transitioning = false;
			transitionUntilTick = 0L;
			clearAction();
			clearCooldowns();
			activeProjectileIds.clear();
			this.retryTick = Math.max(0L, retryTick);
			seed = 0;
		}

		public void setActorId(@Nullable UUID actorId) {
			this.actorId = actorId;
		}

		/**
		 * Rejects ROLE_NONE and any out-of-range role, and clamps the height to 0..255. A height
		 * of 300 is stored as 255.
		 */
		public void setResolvedHome(int role, int y) {
			int requiredRole = requireRole(role);
			if (requiredRole == ROLE_NONE)
				throw new IllegalArgumentException(
						"Resolved Hunt for Itachi home requires an actor role.");
			homeResolved = true;
			resolvedHomeRole = requiredRole;
			resolvedHomeY = clamp(y, 0, 255);
		}

		public void clearResolvedHome() {
			homeResolved = false;
			resolvedHomeRole = ROLE_NONE;
			resolvedHomeY = 0;
		}

		public void setPhase(int value, long startedTick) {
			phase = clamp(value, 0, 3);
			phaseStartedTick = Math.max(0L, startedTick);
		}

		/**
		 * Clears any staged action so that it does not continue across the transition.
		 */
		public void beginTransition(long untilTick) {
			transitioning = true;
			transitionUntilTick = Math.max(0L, untilTick);
			clearAction();
		}

		/**
		 * Unlike the serpent version, the caller chooses the phase the transition lands on. It is
		 * still clamped to 0..3.
		 */
		public void finishTransition(int phase, long startedTick) {
			transitioning = false;
			transitionUntilTick = 0L;
			setPhase(phase, startedTick);
		}

		/**
		 * The stage is clamped to 0..MAX_ACTION_STAGE and the coordinates are sanitised by finite.
		 */
		public void setActionStage(int stage, long untilTick,
				double targetX, double targetY, double targetZ) {
			actionStage = clamp(stage, 0, MAX_ACTION_STAGE);
			actionUntilTick = Math.max(0L, untilTick);
			actionTargetX = finite(targetX);
			actionTargetY = finite(targetY);
			actionTargetZ = finite(targetZ);
		}

		public void clearAction() {
			actionStage = 0;
			actionUntilTick = 0L;
			actionTargetX = 0.0;
			actionTargetY = 0.0;
			actionTargetZ = 0.0;
		}

		public void setNextMeleeTick(long value) {
			nextMeleeTick = Math.max(0L, value);
		}

		public void setNextDashSlashTick(long value) {
			nextDashSlashTick = Math.max(0L, value);
		}

		public void setNextJumpBackFireballTick(long value) {
			nextJumpBackFireballTick = Math.max(0L, value);
		}

		public void setNextPhoenixFlowerTick(long value) {
			nextPhoenixFlowerTick = Math.max(0L, value);
		}

		public void setNextGreatFireballTick(long value) {
			nextGreatFireballTick = Math.max(0L, value);
		}

		public void setNextDestroyerFlameTick(long value) {
			nextDestroyerFlameTick = Math.max(0L, value);
		}

		public void setNextCrowGenjutsuTick(long value) {
			nextCrowGenjutsuTick = Math.max(0L, value);
		}

		public void setNextShacklingStakesTick(long value) {
			nextShacklingStakesTick = Math.max(0L, value);
		}

		/**
		 * Once a success is recorded, every later call returns false. A recorded failure can still
		 * be upgraded. Calling with false marks the stakes used and returns true. A later call
		 * with true records success and returns true. Any call after that returns false.
		 */
		public boolean resolveShacklingStakes(boolean succeeded) {
			if (shacklingStakesSucceeded)
				return false;
			shacklingStakesUsed = true;
			shacklingStakesSucceeded = shacklingStakesSucceeded || succeeded;
			return true;
		}

		public void setActionRecoveryUntilTick(long value) {
			actionRecoveryUntilTick = Math.max(0L, value);
		}

		/**
		 * Null ids throw. A full set evicts its oldest projectile to make room.
		 */
		public void addActiveProjectileId(UUID id) {
			if (id == null)
				throw new IllegalArgumentException("Tracked Hunt for Itachi projectile requires an id.");
			addBounded(activeProjectileIds, id, MAX_TRACKED_PROJECTILES);
		}

		public void removeActiveProjectileId(UUID id) {
			if (id != null)
				activeProjectileIds.remove(id);
		}

		public void clearActiveProjectileIds() {
			activeProjectileIds.clear();
		}

		/**
		 * Returns true only for a new id while the attempt is active. When inactive, the id is not
		 * recorded at all, so deaths after a run has ended are never marked.
		 */
		public boolean markActorDeathProcessed(UUID actorId) {
			if (actorId == null)
				throw new IllegalArgumentException(
						"Hunt for Itachi actor death requires an actor id.");
			// isActive is evaluated first, so an inactive attempt never adds the id.
			return isActive() && addBounded(processedActorDeathIds,
					actorId, MAX_PROCESSED_DEATHS);
		}

		public boolean isActorDeathProcessed(UUID actorId) {
			return actorId != null && processedActorDeathIds.contains(actorId);
		}

		public void clearProcessedActorDeathIds() {
			processedActorDeathIds.clear();
		}

		/**
		 * Also resets the Shackling Stakes outcome, because begin and clearRuntime both call this.
		 */
		private void clearCooldowns() {
			nextMeleeTick = 0L;
			nextDashSlashTick = 0L;
			nextJumpBackFireballTick = 0L;
			nextPhoenixFlowerTick = 0L;
			nextGreatFireballTick = 0L;
			nextDestroyerFlameTick = 0L;
			nextCrowGenjutsuTick = 0L;
			nextShacklingStakesTick = 0L;
			shacklingStakesUsed = false;
			shacklingStakesSucceeded = false;
			actionRecoveryUntilTick = 0L;
		}

		/**
		 * Returns the role unchanged, including ROLE_NONE. Callers that need a real role check for
		 * ROLE_NONE separately.
		 */
		private static int requireRole(int role) {
			if (role < ROLE_NONE || role > ROLE_SERIOUS_ITACHI)
				throw new IllegalArgumentException(
						"Unknown Hunt for Itachi actor role " + role + ".");
			return role;
		}

		/**
		 * Returns false for an id already present. Otherwise it adds the id and trims from the
		 * front, so a new id is never the one evicted while the maximum is at least 1.
		 */
		private static boolean addBounded(Set<UUID> values, UUID id, int maximum) {
			if (!values.add(id))
				return false;
			trimUuidSet(values, maximum);
			return true;
		}

		private static void readUuidSet(ListNBT list, Set<UUID> target, int maximum) {
			for (int index = 0; index < list.size(); index++) {
				CompoundNBT entry = list.func_150305_b(index);
				if (entry.func_186855_b("Id"))
					addBounded(target, entry.func_186857_a("Id"), maximum);
			}
		}

		/**
		 * Writes only the newest entries. With 20 ids and a maximum of 16, skipped is 4, so the
		 * first four ids are passed over and the last sixteen are written.
		 */
		private static ListNBT writeUuidSet(Set<UUID> values, int maximum) {
			ListNBT result = new ListNBT();
			int skipped = Math.max(0, values.size() - maximum);
			int index = 0;
			for (UUID id : values) {
				if (index++ < skipped)
					continue;
				CompoundNBT entry = new CompoundNBT();
				entry.func_186854_a("Id", id);
				result.add(entry);
			}
			return result;
		}

		/**
		 * Removes entries from the oldest end until the size is within the maximum.
		 */
		private static void trimUuidSet(Set<UUID> values, int maximum) {
			Iterator<UUID> iterator = values.iterator();
			while (values.size() > maximum && iterator.hasNext()) {
				iterator.next();
				iterator.remove();
			}
		}
	}

	/**
	 * Per-owner runtime for the Fated Brothers sequence. It moves from a ground fight through a
	 * transfer to a rooftop fight, driving a nested HuntForItachiAttempt whose attempt id is set
	 * to the sequence id. The replay fields record where a cleared sequence should resume, and a
	 * roll receipt tied to the sequence id records its outcome once. clearRuntime snapshots the
	 * replay point before wiping volatile state. The roll receipt and the replay fields are never
	 * touched by the volatile clear.
	 */
	public static final class FatedBrothersAttempt {
		public static final int CHECKPOINT_GROUND = 0;
		public static final int CHECKPOINT_TRANSFER = 1;
		public static final int CHECKPOINT_ROOFTOP = 2;

		private final UUID ownerId;
		/**
		 * Not final, because read replaces it with the stored combat record when one exists.
		 */
		private HuntForItachiAttempt combat;
		@Nullable
		private UUID sequenceId;
		/**
		 * Ordered ground, transfer, rooftop, kept in 0..2 by read and write.
		 */
		private int checkpoint;
		private int fixedLevel;
		private long sequenceStartedTick;
		/**
		 * Meaningful only at CHECKPOINT_TRANSFER. read and write both drop it at any other
		 * checkpoint.
		 */
		private boolean transferPending;
		private long retryTick;
		/**
		 * Holds only GROUND or ROOFTOP. normalizeReplayCheckpoint folds the transfer checkpoint
		 * into rooftop.
		 */
		private int replayCheckpoint = CHECKPOINT_GROUND;
		/**
		 * The level to replay with. forceGroundReplay sets it to 0.
		 */
		private int replayFixedLevel;
		/**
		 * Equals the sequence id the roll was resolved for, which lets resolveRoll accept repeated
		 * reports for the same sequence.
		 */
		@Nullable
		private UUID rollReceiptId;
		private boolean rollSucceeded;

		/**
		 * The combat record shares the same owner id from the start, so it is never null.
		 */
		public FatedBrothersAttempt(UUID ownerId) {
			if (ownerId == null)
				throw new IllegalArgumentException("Fated Brothers attempt requires an owner id.");
			this.ownerId = ownerId;
			combat = new HuntForItachiAttempt(ownerId);
		}

		/**
		 * Restores the sequence, then the combat record, and finally reconciles the two so that a
		 * mismatched combat run is not resumed.
		 */
		private static FatedBrothersAttempt read(UUID ownerId, CompoundNBT nbt) {
			FatedBrothersAttempt result = new FatedBrothersAttempt(ownerId);
			result.sequenceId = nbt.func_186855_b("SequenceId") ? nbt.func_186857_a("SequenceId") : null;
			result.checkpoint = clamp(nbt.func_74762_e("Checkpoint"), CHECKPOINT_GROUND,
					CHECKPOINT_ROOFTOP);
			result.fixedLevel = clamp(nbt.func_74762_e("FixedLevel"), 0, 100);
			result.sequenceStartedTick = Math.max(0L, nbt.func_74763_f("SequenceStartedTick"));
			// A pending transfer is kept only at the transfer checkpoint.
			result.transferPending = nbt.func_74767_n("TransferPending")
					&& result.checkpoint == CHECKPOINT_TRANSFER;
			result.retryTick = Math.max(0L, nbt.func_74763_f("RetryTick"));
			result.rollReceiptId = nbt.func_186855_b("RollReceiptId") ? nbt.func_186857_a("RollReceiptId") : null;
			// Success is kept only when a receipt id is present.
			result.rollSucceeded = result.rollReceiptId != null && nbt.func_74767_n("RollSucceeded");
			// When ReplayCheckpoint is missing, it is derived. A failed roll receipt means
			// rooftop. Otherwise the current checkpoint is used. For example, with no key and a
			// receipt whose roll failed, the result is ROOFTOP. With no key, no receipt and
			// checkpoint 1, the result is ROOFTOP. With checkpoint 0, the result is GROUND.
			result.replayCheckpoint = nbt.func_150297_b("ReplayCheckpoint", Constants.NBT.TAG_ANY_NUMERIC)
					? normalizeReplayCheckpoint(nbt.func_74762_e("ReplayCheckpoint"))
					: result.rollReceiptId != null && !result.rollSucceeded
							? CHECKPOINT_ROOFTOP
							: normalizeReplayCheckpoint(result.checkpoint);
			// Records without ReplayFixedLevel fall back to the sequence's own level.
			result.replayFixedLevel = nbt.func_150297_b("ReplayFixedLevel", Constants.NBT.TAG_ANY_NUMERIC)
					? clamp(nbt.func_74762_e("ReplayFixedLevel"), 0, 100)
					: result.fixedLevel;
			// Only a stored compound replaces the fresh combat record built by the constructor.
			// Otherwise that empty combat record stays in place.
			if (nbt.func_150297_b("Combat", Constants.NBT.TAG_COMPOUND))
				result.combat = HuntForItachiAttempt.read(ownerId, nbt.func_74775_l("Combat"));
			// Without a sequence or with a level of 0, volatile state is cleared while the replay
			// fields and receipt stay intact. If a sequence exists but the combat record is
			// running under a different attempt id, only the combat record is cleared, so the two
			// always agree.
			if (result.sequenceId == null || result.fixedLevel <= 0)
				result.clearVolatileRuntime(result.retryTick);
			else if (result.combat.isActive()
					&& !result.sequenceId.equals(result.combat.getAttemptId()))
				result.combat.clearRuntime(result.retryTick);
			return result;
		}

		/**
		 * Writes the nested combat record under Combat, the key read looks for.
		 */
		private CompoundNBT write() {
			CompoundNBT nbt = new CompoundNBT();
			nbt.func_186854_a("OwnerId", ownerId);
			if (sequenceId != null)
				nbt.func_186854_a("SequenceId", sequenceId);
			nbt.func_74768_a("Checkpoint", clamp(checkpoint, CHECKPOINT_GROUND, CHECKPOINT_ROOFTOP));
			nbt.func_74768_a("FixedLevel", clamp(fixedLevel, 0, 100));
			nbt.func_74772_a("SequenceStartedTick", Math.max(0L, sequenceStartedTick));
			// Written as true only at the transfer checkpoint, matching read.
			nbt.func_74757_a("TransferPending", transferPending
					&& checkpoint == CHECKPOINT_TRANSFER);
			nbt.func_74772_a("RetryTick", Math.max(0L, retryTick));
			nbt.func_74768_a("ReplayCheckpoint", normalizeReplayCheckpoint(replayCheckpoint));
			nbt.func_74768_a("ReplayFixedLevel", clamp(replayFixedLevel, 0, 100));
			if (rollReceiptId != null)
				nbt.func_186854_a("RollReceiptId", rollReceiptId);
			nbt.func_74757_a("RollSucceeded", rollReceiptId != null && rollSucceeded);
			nbt.func_218657_a("Combat", combat.write());
			return nbt;
		}

		public UUID getOwnerId() {
			return ownerId;
		}

		public HuntForItachiAttempt getCombat() {
			return combat;
		}

		@Nullable
		public UUID getSequenceId() {
			return sequenceId;
		}

		public int getCheckpoint() {
			return checkpoint;
		}

		public int getFixedLevel() {
			return fixedLevel;
		}

		public long getSequenceStartedTick() {
			return sequenceStartedTick;
		}

		public boolean isTransferPending() {
			return transferPending;
		}

		public long getRetryTick() {
			return retryTick;
		}

		/**
		 * Normalised on the way out, so callers only ever see GROUND or ROOFTOP.
		 */
		public int getReplayCheckpoint() {
			return normalizeReplayCheckpoint(replayCheckpoint);
		}

		public int getReplayFixedLevel() {
			return clamp(replayFixedLevel, 0, 100);
		}

		public boolean isRooftopReplay() {
			return getReplayCheckpoint() == CHECKPOINT_ROOFTOP;
		}

		/**
		 * Depends only on the sequence id. The nested combat record can be inactive during the
		 * transfer step while this still reports true.
		 */
		public boolean isActive() {
			return sequenceId != null;
		}

		public boolean hasRollReceipt() {
			return rollReceiptId != null;
		}

		@Nullable
		public UUID getRollReceiptId() {
			return rollReceiptId;
		}

		public boolean didRollSucceed() {
			return rollReceiptId != null && rollSucceeded;
		}

		/**
		 * Starts from the ground. A failed roll receipt is discarded so that a new roll can be
		 * recorded, while a successful one is kept. The level is clamped to 1..100. The combat
		 * record starts as ROLE_SERIOUS_ITACHI with the sequence id as its attempt id and is put
		 * straight into phase 1.
		 */
		public void beginGround(UUID sequenceId, int fixedLevel, long now, int seed) {
			if (sequenceId == null)
				throw new IllegalArgumentException("Fated Brothers sequence requires an id.");
			if (rollReceiptId != null && !rollSucceeded) {
				rollReceiptId = null;
				rollSucceeded = false;
			}
			this.sequenceId = sequenceId;
			checkpoint = CHECKPOINT_GROUND;
			this.fixedLevel = clamp(fixedLevel, 1, 100);
			sequenceStartedTick = Math.max(0L, now);
			transferPending = false;
			retryTick = 0L;
			replayCheckpoint = CHECKPOINT_GROUND;
			replayFixedLevel = this.fixedLevel;
			combat.begin(sequenceId, HuntForItachiAttempt.ROLE_SERIOUS_ITACHI,
					this.fixedLevel, now, seed);
			combat.setPhase(1, now);
		}

		/**
		 * Requires an active sequence. Combat is cleared with no retry delay and the replay point
		 * moves to rooftop, so a sequence cleared during the transfer resumes on the rooftop.
		 */
		public void prepareRooftopTransfer() {
			if (sequenceId == null)
				throw new IllegalStateException("Fated Brothers transfer requires an active sequence.");
			combat.clearRuntime(0L);
			checkpoint = CHECKPOINT_TRANSFER;
			transferPending = true;
			replayCheckpoint = CHECKPOINT_ROOFTOP;
			replayFixedLevel = fixedLevel;
		}

		/**
		 * Needs an active sequence with a positive level. The sequence id is kept, and the combat
		 * record is restarted under it in phase 2 with a new seed.
		 */
		public void beginRooftop(long now, int seed) {
			if (sequenceId == null || fixedLevel <= 0)
				throw new IllegalStateException(
						"Fated Brothers rooftop requires an active ground sequence.");
			checkpoint = CHECKPOINT_ROOFTOP;
			transferPending = false;
			retryTick = 0L;
			replayCheckpoint = CHECKPOINT_ROOFTOP;
			replayFixedLevel = fixedLevel;
			combat.begin(sequenceId, HuntForItachiAttempt.ROLE_SERIOUS_ITACHI,
					fixedLevel, now, seed);
			combat.setPhase(2, now);
		}

		/**
		 * A receipt is accepted only if it matches the current sequence id. After a receipt is
		 * stored, repeating the same id and outcome returns true without changing anything, while
		 * a different outcome returns false. For example, resolveRoll(S, true) stores success;
		 * resolveRoll(S, true) then returns true, and resolveRoll(S, false) returns false.
		 */
		public boolean resolveRoll(UUID receiptId, boolean succeeded) {
			if (receiptId == null || sequenceId == null || !sequenceId.equals(receiptId))
				return false;
			if (rollReceiptId != null)
				return rollReceiptId.equals(receiptId) && rollSucceeded == succeeded;
			rollReceiptId = receiptId;
			rollSucceeded = succeeded;
			return true;
		}

		/**
		 * Records the replay point from the current checkpoint before wiping. At checkpoint
		 * TRANSFER the replay becomes ROOFTOP. The level is copied only when positive, so an
		 * already cleared sequence does not overwrite a saved level with 0.
		 */
		public void clearRuntime(long retryTick) {
			if (sequenceId != null) {
				replayCheckpoint = normalizeReplayCheckpoint(checkpoint);
				if (fixedLevel > 0)
					replayFixedLevel = fixedLevel;
			}
			clearVolatileRuntime(retryTick);
		}

		/**
		 * Clears the sequence and the combat record with the same retry tick. The replay fields
		 * and the roll receipt are left untouched on purpose so that they survive.
		 */
		private void clearVolatileRuntime(long retryTick) {
			combat.clearRuntime(Math.max(0L, retryTick));
			sequenceId = null;
			checkpoint = CHECKPOINT_GROUND;
			fixedLevel = 0;
			sequenceStartedTick = 0L;
			transferPending = false;
			this.retryTick = Math.max(0L, retryTick);
		}

		public void clearRetry() {
			retryTick = 0L;
		}

		public void setRetryTick(long value) {
			retryTick = Math.max(0L, value);
		}

		/**
		 * Resets the replay to ground with level 0, dropping any remembered rooftop resume.
		 */
		public void forceGroundReplay() {
			replayCheckpoint = CHECKPOINT_GROUND;
			replayFixedLevel = 0;
		}

		/**
		 * Any value other than GROUND maps to ROOFTOP, including TRANSFER and out-of-range numbers
		 * such as -1 or 7.
		 */
		private static int normalizeReplayCheckpoint(int checkpoint) {
			return checkpoint == CHECKPOINT_GROUND
					? CHECKPOINT_GROUND : CHECKPOINT_ROOFTOP;
		}
	}

	/**
	 * Per-owner runtime for the Itachi ANBU fight with three actors (blade, flanker, support). It
	 * keeps a three-bit dead mask, a phase with its end tick, ability cooldowns and windows, an
	 * arrival latch and a roll outcome. A non-null attemptId marks it as running. clearRuntime can
	 * keep the roll outcome when asked to.
	 */
	public static final class ItachiAnbuAttempt {
		private final UUID ownerId;
		@Nullable
		private UUID attemptId;
		@Nullable
		private UUID bladeId;
		@Nullable
		private UUID flankerId;
		@Nullable
		private UUID supportId;
		/**
		 * Only the low three bits are kept, and getProgress counts them, so 0b110 gives 2.
		 */
		private int deadMask;
		private int fixedLevel;
		private long attemptStartedTick;
		/**
		 * Kept in 0..2 by read, write and setPhase.
		 */
		private int phase;
		private int formationCycle;
		private long phaseUntilTick;
		private long nextBladeJutsuTick;
		private long nextSwordTick;
		/**
		 * The impact window never ends before the telegraph window, which setSwordWindow enforces.
		 */
		private long swordTelegraphUntilTick;
		private long swordImpactUntilTick;
		private long nextRangedTick;
		private long rangedCommitUntilTick;
		private long nextBodyFlickerTick;
		/**
		 * Only ever extended by latchArrivalUntil, and cleared on reload when the attempt is
		 * active.
		 */
		private long arrivalPendingUntilTick;
		private long retryTick;
		private int seed;
		/**
		 * Once resolved, resolveRoll will not change the outcome again until begin or a
		 * clearRuntime that drops the roll.
		 */
		private boolean rollResolved;
		private boolean rollSucceeded;

		public ItachiAnbuAttempt(UUID ownerId) {
			if (ownerId == null)
				throw new IllegalArgumentException("Itachi ANBU attempt requires an owner id.");
			this.ownerId = ownerId;
		}

		/**
		 * Applies the same bounds as the setters.
		 */
		private static ItachiAnbuAttempt read(UUID ownerId, CompoundNBT nbt) {
			ItachiAnbuAttempt result = new ItachiAnbuAttempt(ownerId);
			result.attemptId = nbt.func_186855_b("AttemptId") ? nbt.func_186857_a("AttemptId") : null;
			result.bladeId = nbt.func_186855_b("BladeId") ? nbt.func_186857_a("BladeId") : null;
			result.flankerId = nbt.func_186855_b("FlankerId") ? nbt.func_186857_a("FlankerId") : null;
			result.supportId = nbt.func_186855_b("SupportId") ? nbt.func_186857_a("SupportId") : null;
			result.deadMask = nbt.func_74762_e("DeadMask") & 0b111;
			result.fixedLevel = clamp(nbt.func_74762_e("FixedLevel"), 0, 100);
			result.attemptStartedTick = Math.max(0L, nbt.func_74763_f("AttemptStartedTick"));
			result.phase = clamp(nbt.func_74762_e("Phase"), 0, 2);
			result.formationCycle = Math.max(0, nbt.func_74762_e("FormationCycle"));
			result.phaseUntilTick = Math.max(0L, nbt.func_74763_f("PhaseUntilTick"));
			result.nextBladeJutsuTick = Math.max(0L, nbt.func_74763_f("NextBladeJutsuTick"));
			result.nextSwordTick = Math.max(0L, nbt.func_74763_f("NextSwordTick"));
			result.swordTelegraphUntilTick = Math.max(0L, nbt.func_74763_f("SwordTelegraphUntilTick"));
			result.swordImpactUntilTick = Math.max(0L, nbt.func_74763_f("SwordImpactUntilTick"));
			result.nextRangedTick = Math.max(0L, nbt.func_74763_f("NextRangedTick"));
			result.rangedCommitUntilTick = Math.max(0L, nbt.func_74763_f("RangedCommitUntilTick"));
			result.nextBodyFlickerTick = Math.max(0L, nbt.func_74763_f("NextBodyFlickerTick"));
			result.arrivalPendingUntilTick = Math.max(0L, nbt.func_74763_f("ArrivalPendingUntilTick"));
			result.retryTick = Math.max(0L, nbt.func_74763_f("RetryTick"));
			result.seed = nbt.func_74762_e("Seed");
			result.rollResolved = nbt.func_74767_n("RollResolved");
			result.rollSucceeded = result.rollResolved && nbt.func_74767_n("RollSucceeded");
			// For an inactive record, clearRuntime resets runtime fields while preserving the
			// stored roll. Because clearRuntime also zeroes the arrival latch, the value read
			// earlier is restored afterwards.
			if (result.attemptId == null) {
				long arrivalPendingUntilTick = result.arrivalPendingUntilTick;
				result.clearRuntime(result.retryTick, result.rollResolved, result.rollSucceeded);
				result.arrivalPendingUntilTick = arrivalPendingUntilTick;
			} else {
				// An active attempt does not keep its arrival latch across a reload.
				result.arrivalPendingUntilTick = 0L;
			}
			return result;
		}

		/**
		 * Writes the same bounds read applies. RollSucceeded is forced to false when the roll is
		 * unresolved.
		 */
		private CompoundNBT write() {
			CompoundNBT nbt = new CompoundNBT();
			nbt.func_186854_a("OwnerId", ownerId);
			if (attemptId != null)
				nbt.func_186854_a("AttemptId", attemptId);
			if (bladeId != null)
				nbt.func_186854_a("BladeId", bladeId);
			if (flankerId != null)
				nbt.func_186854_a("FlankerId", flankerId);
			if (supportId != null)
				nbt.func_186854_a("SupportId", supportId);
			nbt.func_74768_a("DeadMask", deadMask & 0b111);
			nbt.func_74768_a("FixedLevel", clamp(fixedLevel, 0, 100));
			nbt.func_74772_a("AttemptStartedTick", Math.max(0L, attemptStartedTick));
			nbt.func_74768_a("Phase", clamp(phase, 0, 2));
			nbt.func_74768_a("FormationCycle", Math.max(0, formationCycle));
			nbt.func_74772_a("PhaseUntilTick", Math.max(0L, phaseUntilTick));
			nbt.func_74772_a("NextBladeJutsuTick", Math.max(0L, nextBladeJutsuTick));
			nbt.func_74772_a("NextSwordTick", Math.max(0L, nextSwordTick));
			nbt.func_74772_a("SwordTelegraphUntilTick", Math.max(0L, swordTelegraphUntilTick));
			nbt.func_74772_a("SwordImpactUntilTick", Math.max(0L, swordImpactUntilTick));
			nbt.func_74772_a("NextRangedTick", Math.max(0L, nextRangedTick));
			nbt.func_74772_a("RangedCommitUntilTick", Math.max(0L, rangedCommitUntilTick));
			nbt.func_74772_a("NextBodyFlickerTick", Math.max(0L, nextBodyFlickerTick));
			nbt.func_74772_a("ArrivalPendingUntilTick", Math.max(0L, arrivalPendingUntilTick));
			nbt.func_74772_a("RetryTick", Math.max(0L, retryTick));
			nbt.func_74768_a("Seed", seed);
			nbt.func_74757_a("RollResolved", rollResolved);
			nbt.func_74757_a("RollSucceeded", rollResolved && rollSucceeded);
			return nbt;
		}

		public UUID getOwnerId() {
			return ownerId;
		}

		@Nullable
		public UUID getAttemptId() {
			return attemptId;
		}

		public boolean isActive() {
			return attemptId != null;
		}

		@Nullable
		public UUID getBladeId() {
			return bladeId;
		}

		@Nullable
		public UUID getFlankerId() {
			return flankerId;
		}

		@Nullable
		public UUID getSupportId() {
			return supportId;
		}

		public int getDeadMask() {
			return deadMask & 0b111;
		}

		public int getProgress() {
			return Integer.bitCount(deadMask & 0b111);
		}

		public int getFixedLevel() {
			return fixedLevel;
		}

		public long getAttemptStartedTick() {
			return attemptStartedTick;
		}

		public int getPhase() {
			return phase;
		}

		public int getFormationCycle() {
			return formationCycle;
		}

		public long getPhaseUntilTick() {
			return phaseUntilTick;
		}

		public long getNextBladeJutsuTick() {
			return nextBladeJutsuTick;
		}

		public long getNextSwordTick() {
			return nextSwordTick;
		}

		public long getSwordTelegraphUntilTick() {
			return swordTelegraphUntilTick;
		}

		public long getSwordImpactUntilTick() {
			return swordImpactUntilTick;
		}

		public long getNextRangedTick() {
			return nextRangedTick;
		}

		public long getRangedCommitUntilTick() {
			return rangedCommitUntilTick;
		}

		public long getNextBodyFlickerTick() {
			return nextBodyFlickerTick;
		}

		public long getArrivalPendingUntilTick() {
			return arrivalPendingUntilTick;
		}

		public long getRetryTick() {
			return retryTick;
		}

		public int getSeed() {
			return seed;
		}

		public boolean isRollResolved() {
			return rollResolved;
		}

		public boolean didRollSucceed() {
			return rollResolved && rollSucceeded;
		}

		/**
		 * Starts a fresh run. The actor ids are cleared, so setActorIds must follow. With now =
		 * 1000 the schedule becomes: phase until 1080, blade jutsu 1020, sword 1040, ranged 1028
		 * and body flicker 1060. The roll is reset and the level is clamped to 1..100.
		 */
		public void begin(UUID attemptId, int fixedLevel, long now, int seed) {
			if (attemptId == null)
				throw new IllegalArgumentException("Itachi ANBU runtime requires an attempt id.");
			this.attemptId = attemptId;
			bladeId = null;
			flankerId = null;
			supportId = null;
			deadMask = 0;
			this.fixedLevel = clamp(fixedLevel, 1, 100);
			attemptStartedTick = Math.max(0L, now);
			phase = 0;
			formationCycle = 0;
			phaseUntilTick = Math.max(0L, now + 80L);
			nextBladeJutsuTick = Math.max(0L, now + 20L);
			nextSwordTick = Math.max(0L, now + 40L);
			swordTelegraphUntilTick = 0L;
			swordImpactUntilTick = 0L;
			nextRangedTick = Math.max(0L, now + 28L);
			rangedCommitUntilTick = 0L;
			nextBodyFlickerTick = Math.max(0L, now + 60L);
			arrivalPendingUntilTick = 0L;
			retryTick = 0L;
			this.seed = seed;
			rollResolved = false;
			rollSucceeded = false;
		}

		/**
		 * Zeroes runtime state. preserveRoll decides whether the roll counts as resolved, and
		 * success is kept only with it. For example, clearRuntime(0, false, true) leaves the roll
		 * unresolved and unsuccessful.
		 */
		public void clearRuntime(long retryTick, boolean preserveRoll, boolean succeeded) {
			attemptId = null;
			bladeId = null;
			flankerId = null;
			supportId = null;
			deadMask = 0;
			fixedLevel = 0;
			attemptStartedTick = 0L;
			phase = 0;
			formationCycle = 0;
			phaseUntilTick = 0L;
			nextBladeJutsuTick = 0L;
			nextSwordTick = 0L;
			swordTelegraphUntilTick = 0L;
			swordImpactUntilTick = 0L;
			nextRangedTick = 0L;
			rangedCommitUntilTick = 0L;
			nextBodyFlickerTick = 0L;
			arrivalPendingUntilTick = 0L;
			this.retryTick = Math.max(0L, retryTick);
			seed = 0;
			rollResolved = preserveRoll;
			rollSucceeded = preserveRoll && succeeded;
		}

		/**
		 * All three ids are required together, so the roster is never partly assigned.
		 */
		public void setActorIds(UUID bladeId, UUID flankerId, UUID supportId) {
			if (bladeId == null || flankerId == null || supportId == null)
				throw new IllegalArgumentException("Itachi ANBU runtime requires all three actor ids.");
			this.bladeId = bladeId;
			this.flankerId = flankerId;
			this.supportId = supportId;
		}

		public void setDeadMask(int value) {
			deadMask = value & 0b111;
		}

		public void setPhase(int value, long untilTick) {
			phase = clamp(value, 0, 2);
			phaseUntilTick = Math.max(0L, untilTick);
		}

		/**
		 * Wraps to 0 after Integer.MAX_VALUE, like the Severing Bonds counter.
		 */
		public void incrementFormationCycle() {
			formationCycle = formationCycle == Integer.MAX_VALUE ? 0 : formationCycle + 1;
		}

		public void setNextBladeJutsuTick(long value) {
			nextBladeJutsuTick = Math.max(0L, value);
		}

		public void setNextSwordTick(long value) {
			nextSwordTick = Math.max(0L, value);
		}

		/**
		 * Impact is raised to at least the telegraph end. With telegraph 120 and impact 100, both
		 * become 120.
		 */
		public void setSwordWindow(long telegraphUntil, long impactUntil) {
			swordTelegraphUntilTick = Math.max(0L, telegraphUntil);
			swordImpactUntilTick = Math.max(swordTelegraphUntilTick, impactUntil);
		}

		public void clearSwordWindow() {
			swordTelegraphUntilTick = 0L;
			swordImpactUntilTick = 0L;
		}

		public void setNextRangedTick(long value) {
			nextRangedTick = Math.max(0L, value);
		}

		public void setRangedCommitUntilTick(long value) {
			rangedCommitUntilTick = Math.max(0L, value);
		}

		public void setNextBodyFlickerTick(long value) {
			nextBodyFlickerTick = Math.max(0L, value);
		}

		/**
		 * Only moves the latch later. With 200 stored, latchArrivalUntil(150) returns false and
		 * leaves 200, while latchArrivalUntil(250) stores 250 and returns true.
		 */
		public boolean latchArrivalUntil(long value) {
			long sanitized = Math.max(0L, value);
			if (sanitized <= arrivalPendingUntilTick)
				return false;
			arrivalPendingUntilTick = sanitized;
			return true;
		}

		/**
		 * Returns whether a latch was set, so callers can tell whether anything was actually
		 * cleared.
		 */
		public boolean clearArrivalLatch() {
			if (arrivalPendingUntilTick == 0L)
				return false;
			arrivalPendingUntilTick = 0L;
			return true;
		}

		/**
		 * The first result wins, and later calls are ignored until the roll is reset.
		 */
		public void resolveRoll(boolean succeeded) {
			if (rollResolved)
				return;
			rollResolved = true;
			rollSucceeded = succeeded;
		}
	}

	/**
	 * Per-owner runtime for the Itachi Shisui scene. It runs in a dialogue phase and then a fall
	 * phase, in one of two roles, and tracks the fall's start height, a target x coordinate and a
	 * capped stall counter. It counts as active only with both an attempt id and a real role.
	 */
	public static final class ItachiShisuiAttempt {
		public static final int ROLE_NONE = 0;
		public static final int ROLE_REPORT = 1;
		public static final int ROLE_CLIFF = 2;
		public static final int PHASE_DIALOGUE = 0;
		public static final int PHASE_FALL = 1;

		private final UUID ownerId;
		@Nullable
		private UUID attemptId;
		@Nullable
		private UUID actorId;
		/**
		 * ROLE_NONE means inactive. begin accepts only REPORT or CLIFF.
		 */
		private int role;
		private int phase;
		private long startedTick;
		private long fallStartedTick;
		private double startY;
		private double targetX;
		/**
		 * Kept in 0..200. incrementStalledTicks stops at the cap instead of overflowing.
		 */
		private int stalledTicks;

		public ItachiShisuiAttempt(UUID ownerId) {
			if (ownerId == null)
				throw new IllegalArgumentException("Itachi Shisui attempt requires an owner id.");
			this.ownerId = ownerId;
		}

		/**
		 * Clamps role, phase and stall count, and sanitises the doubles. A record without an
		 * attempt id or role is reset to the cleared state.
		 */
		private static ItachiShisuiAttempt read(UUID ownerId, CompoundNBT nbt) {
			ItachiShisuiAttempt result = new ItachiShisuiAttempt(ownerId);
			result.attemptId = nbt.func_186855_b("AttemptId") ? nbt.func_186857_a("AttemptId") : null;
			result.actorId = nbt.func_186855_b("ActorId") ? nbt.func_186857_a("ActorId") : null;
			result.role = clamp(nbt.func_74762_e("Role"), ROLE_NONE, ROLE_CLIFF);
			result.phase = clamp(nbt.func_74762_e("Phase"), PHASE_DIALOGUE, PHASE_FALL);
			result.startedTick = Math.max(0L, nbt.func_74763_f("StartedTick"));
			result.fallStartedTick = Math.max(0L, nbt.func_74763_f("FallStartedTick"));
			result.startY = finite(nbt.func_74769_h("StartY"));
			result.targetX = finite(nbt.func_74769_h("TargetX"));
			result.stalledTicks = clamp(nbt.func_74762_e("StalledTicks"), 0, 200);
			if (result.attemptId == null || result.role == ROLE_NONE) {
				result.clearRuntime();
			}
			return result;
		}

		/**
		 * Writes the same bounds read applies.
		 */
		private CompoundNBT write() {
			CompoundNBT nbt = new CompoundNBT();
			nbt.func_186854_a("OwnerId", ownerId);
			if (attemptId != null)
				nbt.func_186854_a("AttemptId", attemptId);
			if (actorId != null)
				nbt.func_186854_a("ActorId", actorId);
			nbt.func_74768_a("Role", clamp(role, ROLE_NONE, ROLE_CLIFF));
			nbt.func_74768_a("Phase", clamp(phase, PHASE_DIALOGUE, PHASE_FALL));
			nbt.func_74772_a("StartedTick", Math.max(0L, startedTick));
			nbt.func_74772_a("FallStartedTick", Math.max(0L, fallStartedTick));
			nbt.func_74780_a("StartY", finite(startY));
			nbt.func_74780_a("TargetX", finite(targetX));
			nbt.func_74768_a("StalledTicks", clamp(stalledTicks, 0, 200));
			return nbt;
		}

		public UUID getOwnerId() {
			return ownerId;
		}

		@Nullable
		public UUID getAttemptId() {
			return attemptId;
		}

		@Nullable
		public UUID getActorId() {
			return actorId;
		}

		public boolean isActive() {
			return attemptId != null && role != ROLE_NONE;
		}

		public int getRole() {
			return role;
		}

		public int getPhase() {
			return phase;
		}

		public long getStartedTick() {
			return startedTick;
		}

		public long getFallStartedTick() {
			return fallStartedTick;
		}

		public double getStartY() {
			return startY;
		}

		public double getTargetX() {
			return targetX;
		}

		public int getStalledTicks() {
			return stalledTicks;
		}

		/**
		 * Rejects a null attempt id and any role outside REPORT..CLIFF. The scene always starts in
		 * the dialogue phase with fall data zeroed.
		 */
		public void begin(UUID attemptId, int role, long now) {
			if (attemptId == null || role < ROLE_REPORT || role > ROLE_CLIFF)
				throw new IllegalArgumentException("Itachi Shisui runtime requires a valid attempt and role.");
			this.attemptId = attemptId;
			actorId = null;
			this.role = role;
			phase = PHASE_DIALOGUE;
			startedTick = Math.max(0L, now);
			fallStartedTick = 0L;
			startY = 0.0;
			targetX = 0.0;
			stalledTicks = 0;
		}

		/**
		 * Switches to the fall phase and resets the stall counter. The start height and target
		 * pass through finite.
		 */
		public void beginFall(long now, double startY, double targetX) {
			phase = PHASE_FALL;
			fallStartedTick = Math.max(0L, now);
			this.startY = finite(startY);
			this.targetX = finite(targetX);
			stalledTicks = 0;
		}

		public void clearRuntime() {
			attemptId = null;
			actorId = null;
			role = ROLE_NONE;
			phase = PHASE_DIALOGUE;
			startedTick = 0L;
			fallStartedTick = 0L;
			startY = 0.0;
			targetX = 0.0;
			stalledTicks = 0;
		}

		public void setActorId(@Nullable UUID value) {
			actorId = value;
		}

		/**
		 * Saturates at 200, so 200 further calls leave the value at 200.
		 */
		public void incrementStalledTicks() {
			if (stalledTicks < 200)
				stalledTicks++;
		}

		public void clearStalledTicks() {
			stalledTicks = 0;
		}
	}

	/**
	 * Per-owner runtime for the Night of Tragedy fight. It has three actor slots, each holding an
	 * actor id, a roster index unique among the slots in 0..49, an opener due tick and a resolved
	 * bit. It also tracks refill and leave timing, commit windows, a limit of two Kirin casts and
	 * a capped set of effect ids. It versions its own record with RuntimeVersion, separately from
	 * SCHEMA_VERSION.
	 */
	public static final class ItachiNightAttempt {
		/**
		 * Written into each record as RuntimeVersion. read rejects anything above it.
		 */
		public static final int DATA_VERSION = 1;
		/**
		 * Sizes all three per-slot arrays and bounds every slot index.
		 */
		public static final int ACTOR_SLOT_COUNT = 3;
		public static final int MAX_ROSTER_INDEX = 49;
		public static final int MAX_KIRIN_CASTS = 2;
		private static final int MAX_ACTIVE_EFFECT_IDS = 512;

		private final UUID ownerId;
		@Nullable
		private UUID attemptId;
		private int fixedLevel;
		private long attemptStartedTick;
		/**
		 * A null entry marks an empty slot. getActiveActorCount and getFirstEmptyActorSlot both
		 * rely on that.
		 */
		private final UUID[] actorIds = new UUID[ACTOR_SLOT_COUNT];
		/**
		 * -1 marks an empty slot. isRosterIndexActive never matches it because it rejects negative
		 * indices first.
		 */
		private final int[] rosterIndices = { -1, -1, -1 };
		/**
		 * Per-slot tick when that slot's opener is due, floored at 0.
		 */
		private final long[] openerDueTicks = new long[ACTOR_SLOT_COUNT];
		/**
		 * Bit n set means slot n's opener has resolved. Clearing or rebinding a slot clears its
		 * bit.
		 */
		private int openerResolvedMask;
		private long nextRefillTick;
		private long leaveStartedTick;
		private long majorCommitUntilTick;
		private long rangedCommitUntilTick;
		private int kirinCastCount;
		private long nextKirinTick;
		/**
		 * Insertion-ordered and capped at MAX_ACTIVE_EFFECT_IDS. Once the cap is reached, new ids
		 * are dropped rather than evicting old ones.
		 */
		private final Set<UUID> activeEffectIds = new LinkedHashSet<>();

		public ItachiNightAttempt(UUID ownerId) {
			if (ownerId == null)
				throw new IllegalArgumentException("Night of Tragedy attempt requires an owner id.");
			this.ownerId = ownerId;
		}

		/**
		 * A missing RuntimeVersion reads as 0 and is accepted. Any version above DATA_VERSION, or
		 * below zero, throws before anything else is read.
		 */
		private static ItachiNightAttempt read(UUID ownerId, CompoundNBT nbt) {
			int version = nbt.func_74764_b("RuntimeVersion") ? nbt.func_74762_e("RuntimeVersion") : 0;
			if (version < 0 || version > DATA_VERSION)
				throw new IllegalStateException("Night of Tragedy runtime version " + version
						+ " is newer than supported version " + DATA_VERSION + ".");

			ItachiNightAttempt result = new ItachiNightAttempt(ownerId);
			result.attemptId = nbt.func_186855_b("AttemptId") ? nbt.func_186857_a("AttemptId") : null;
			result.fixedLevel = clamp(nbt.func_74762_e("FixedLevel"), 0, 100);
			result.attemptStartedTick = Math.max(0L, nbt.func_74763_f("AttemptStartedTick"));

			// Slot entries are validated one at a time, and the first valid entry wins. An entry
			// is dropped if its slot is outside 0..2, its roster index is outside 0..49, it has no
			// ActorId, the slot is already filled, or the actor or roster index was already used.
			// For example, two entries for slot 1 keep only the first.
			Set<UUID> seenActors = new LinkedHashSet<>();
			Set<Integer> seenRosterIndices = new LinkedHashSet<>();
			ListNBT slots = nbt.func_150295_c("ActorSlots", Constants.NBT.TAG_COMPOUND);
			for (int index = 0; index < slots.size(); index++) {
				CompoundNBT slotData = slots.func_150305_b(index);
				int slot = slotData.func_74762_e("Slot");
				int rosterIndex = slotData.func_74762_e("RosterIndex");
				if (slot < 0 || slot >= ACTOR_SLOT_COUNT
						|| rosterIndex < 0 || rosterIndex > MAX_ROSTER_INDEX
						|| !slotData.func_186855_b("ActorId")) {
					continue;
				}
				UUID actorId = slotData.func_186857_a("ActorId");
				if (result.actorIds[slot] != null || !seenActors.add(actorId)
						|| !seenRosterIndices.add(rosterIndex)) {
					continue;
				}
				result.actorIds[slot] = actorId;
				result.rosterIndices[slot] = rosterIndex;
				result.openerDueTicks[slot] = Math.max(0L, slotData.func_74763_f("OpenerDueTick"));
				// Sets the resolved bit only for a slot that was actually accepted.
				if (slotData.func_74767_n("OpenerResolved"))
					result.openerResolvedMask |= 1 << slot;
			}

			result.nextRefillTick = Math.max(0L, nbt.func_74763_f("NextRefillTick"));
			result.leaveStartedTick = Math.max(0L, nbt.func_74763_f("LeaveStartedTick"));
			result.majorCommitUntilTick = Math.max(0L, nbt.func_74763_f("MajorCommitUntilTick"));
			result.rangedCommitUntilTick = Math.max(0L, nbt.func_74763_f("RangedCommitUntilTick"));
			result.kirinCastCount = clamp(nbt.func_74762_e("KirinCastCount"), 0, MAX_KIRIN_CASTS);
			result.nextKirinTick = Math.max(0L, nbt.func_74763_f("NextKirinTick"));
			ListNBT effects = nbt.func_150295_c("ActiveEffectIds", Constants.NBT.TAG_COMPOUND);
			// Reading stops once 512 ids are held, so an oversized list keeps its first 512
			// entries.
			for (int index = 0; index < effects.size()
					&& result.activeEffectIds.size() < MAX_ACTIVE_EFFECT_IDS; index++) {
				CompoundNBT effect = effects.func_150305_b(index);
				if (effect.func_186855_b("Id"))
					result.activeEffectIds.add(effect.func_186857_a("Id"));
			}
			// A record without an attempt id or with a level of 0 is reset to the cleared state.
			if (result.attemptId == null || result.fixedLevel <= 0)
				result.clearRuntime();
			return result;
		}

		/**
		 * Writes the version stamp first, then only the occupied slots that have a valid roster
		 * index. Each slot carries its own index, so empty slots leave no gaps to interpret on
		 * read.
		 */
		private CompoundNBT write() {
			CompoundNBT nbt = new CompoundNBT();
			nbt.func_74768_a("RuntimeVersion", DATA_VERSION);
			nbt.func_186854_a("OwnerId", ownerId);
			if (attemptId != null)
				nbt.func_186854_a("AttemptId", attemptId);
			nbt.func_74768_a("FixedLevel", clamp(fixedLevel, 0, 100));
			nbt.func_74772_a("AttemptStartedTick", Math.max(0L, attemptStartedTick));

			ListNBT slots = new ListNBT();
			for (int slot = 0; slot < ACTOR_SLOT_COUNT; slot++) {
				if (actorIds[slot] == null || rosterIndices[slot] < 0
						|| rosterIndices[slot] > MAX_ROSTER_INDEX)
					continue;
				CompoundNBT slotData = new CompoundNBT();
				slotData.func_74768_a("Slot", slot);
				slotData.func_186854_a("ActorId", actorIds[slot]);
				slotData.func_74768_a("RosterIndex", rosterIndices[slot]);
				slotData.func_74772_a("OpenerDueTick", Math.max(0L, openerDueTicks[slot]));
				slotData.func_74757_a("OpenerResolved", (openerResolvedMask & (1 << slot)) != 0);
				slots.add(slotData);
			}
			nbt.func_218657_a("ActorSlots", slots);

			nbt.func_74772_a("NextRefillTick", Math.max(0L, nextRefillTick));
			nbt.func_74772_a("LeaveStartedTick", Math.max(0L, leaveStartedTick));
			nbt.func_74772_a("MajorCommitUntilTick", Math.max(0L, majorCommitUntilTick));
			nbt.func_74772_a("RangedCommitUntilTick", Math.max(0L, rangedCommitUntilTick));
			nbt.func_74768_a("KirinCastCount", clamp(kirinCastCount, 0, MAX_KIRIN_CASTS));
			nbt.func_74772_a("NextKirinTick", Math.max(0L, nextKirinTick));
			ListNBT effects = new ListNBT();
			int count = 0;
			// Mirrors the read cap, writing at most 512 ids in insertion order.
			for (UUID id : activeEffectIds) {
				if (count++ >= MAX_ACTIVE_EFFECT_IDS)
					break;
				CompoundNBT effect = new CompoundNBT();
				effect.func_186854_a("Id", id);
				effects.add(effect);
			}
			nbt.func_218657_a("ActiveEffectIds", effects);
			return nbt;
		}

		public UUID getOwnerId() {
			return ownerId;
		}

		@Nullable
		public UUID getAttemptId() {
			return attemptId;
		}

		public boolean isActive() {
			return attemptId != null;
		}

		public int getFixedLevel() {
			return fixedLevel;
		}

		public long getAttemptStartedTick() {
			return attemptStartedTick;
		}

		public long getNextRefillTick() {
			return nextRefillTick;
		}

		public long getLeaveStartedTick() {
			return leaveStartedTick;
		}

		/**
		 * beginLeaveGrace stores at least 1, so a grace that starts at tick 0 still reads as
		 * active.
		 */
		public boolean isLeaveGraceActive() {
			return leaveStartedTick > 0L;
		}

		public long getMajorCommitUntilTick() {
			return majorCommitUntilTick;
		}

		public long getRangedCommitUntilTick() {
			return rangedCommitUntilTick;
		}

		public int getKirinCastCount() {
			return kirinCastCount;
		}

		public long getNextKirinTick() {
			return nextKirinTick;
		}

		/**
		 * Each slot accessor throws IndexOutOfBoundsException for a slot outside 0..2.
		 */
		@Nullable
		public UUID getActorId(int slot) {
			requireActorSlot(slot);
			return actorIds[slot];
		}

		public int getRosterIndex(int slot) {
			requireActorSlot(slot);
			return rosterIndices[slot];
		}

		public long getOpenerDueTick(int slot) {
			requireActorSlot(slot);
			return openerDueTicks[slot];
		}

		public boolean isOpenerResolved(int slot) {
			requireActorSlot(slot);
			return (openerResolvedMask & (1 << slot)) != 0;
		}

		/**
		 * Counts non-null slots, from 0 to 3.
		 */
		public int getActiveActorCount() {
			int count = 0;
			for (UUID actorId : actorIds) {
				if (actorId != null)
					count++;
			}
			return count;
		}

		/**
		 * Returns the lowest free slot, or -1 when all three are taken.
		 */
		public int getFirstEmptyActorSlot() {
			for (int slot = 0; slot < ACTOR_SLOT_COUNT; slot++) {
				if (actorIds[slot] == null)
					return slot;
			}
			return -1;
		}

		/**
		 * A null id returns -1 instead of matching an empty slot.
		 */
		public int findActorSlot(UUID actorId) {
			if (actorId == null)
				return -1;
			for (int slot = 0; slot < ACTOR_SLOT_COUNT; slot++) {
				if (actorId.equals(actorIds[slot]))
					return slot;
			}
			return -1;
		}

		/**
		 * Indices outside 0..49 return false immediately, so the -1 held by empty slots never
		 * counts as active.
		 */
		public boolean isRosterIndexActive(int rosterIndex) {
			if (rosterIndex < 0 || rosterIndex > MAX_ROSTER_INDEX)
				return false;
			for (int activeIndex : rosterIndices) {
				if (activeIndex == rosterIndex)
					return true;
			}
			return false;
		}

		public Set<UUID> getActiveEffectIds() {
			return Collections.unmodifiableSet(new LinkedHashSet<>(activeEffectIds));
		}

		/**
		 * Starts a fresh run with all slots empty and the first refill due immediately, at now.
		 * The level is clamped to 1..100.
		 */
		public void begin(UUID attemptId, int fixedLevel, long now) {
			if (attemptId == null)
				throw new IllegalArgumentException("Night of Tragedy runtime requires an attempt id.");
			this.attemptId = attemptId;
			this.fixedLevel = clamp(fixedLevel, 1, 100);
			attemptStartedTick = Math.max(0L, now);
			clearActorSlots();
			nextRefillTick = Math.max(0L, now);
			leaveStartedTick = 0L;
			majorCommitUntilTick = 0L;
			rangedCommitUntilTick = 0L;
			kirinCastCount = 0;
			nextKirinTick = 0L;
			activeEffectIds.clear();
		}

		/**
		 * Returns to the cleared state that read falls back to for an inactive record.
		 */
		public void clearRuntime() {
			attemptId = null;
			fixedLevel = 0;
			attemptStartedTick = 0L;
			clearActorSlots();
			nextRefillTick = 0L;
			leaveStartedTick = 0L;
			majorCommitUntilTick = 0L;
			rangedCommitUntilTick = 0L;
			kirinCastCount = 0;
			nextKirinTick = 0L;
			activeEffectIds.clear();
		}

		/**
		 * The slot must be valid, the actor id non-null, and the roster index within 0..49. The
		 * actor must not be bound to a different slot, and the roster index must not be used by
		 * another slot. Rebinding to the same slot is allowed. For example, with actor A in slot
		 * 0, setActorSlot(1, A, …) throws. Each rebind also clears that slot's opener-resolved
		 * bit.
		 */
		public void setActorSlot(int slot, UUID actorId, int rosterIndex, long openerDueTick) {
			requireActorSlot(slot);
			if (actorId == null)
				throw new IllegalArgumentException("Night of Tragedy actor slot requires an actor id.");
			if (rosterIndex < 0 || rosterIndex > MAX_ROSTER_INDEX)
				throw new IllegalArgumentException("Night of Tragedy roster index must be between 0 and "
						+ MAX_ROSTER_INDEX + ".");
			int actorSlot = findActorSlot(actorId);
			if (actorSlot >= 0 && actorSlot != slot)
				throw new IllegalArgumentException("Night of Tragedy actor is already bound to another slot.");
			for (int index = 0; index < ACTOR_SLOT_COUNT; index++) {
				if (index != slot && rosterIndices[index] == rosterIndex)
					throw new IllegalArgumentException("Night of Tragedy roster index is already active.");
			}

			actorIds[slot] = actorId;
			rosterIndices[slot] = rosterIndex;
			openerDueTicks[slot] = Math.max(0L, openerDueTick);
			openerResolvedMask &= ~(1 << slot);
		}

		/**
		 * Same as the full setter with an opener due tick of 0.
		 */
		public void setActorSlot(int slot, UUID actorId, int rosterIndex) {
			setActorSlot(slot, actorId, rosterIndex, 0L);
		}

		/**
		 * Restores the slot to its empty markers: null id, index -1, tick 0 and a cleared bit.
		 */
		public void clearActorSlot(int slot) {
			requireActorSlot(slot);
			actorIds[slot] = null;
			rosterIndices[slot] = -1;
			openerDueTicks[slot] = 0L;
			openerResolvedMask &= ~(1 << slot);
		}

		public void clearActorSlots() {
			for (int slot = 0; slot < ACTOR_SLOT_COUNT; slot++) {
				actorIds[slot] = null;
				rosterIndices[slot] = -1;
				openerDueTicks[slot] = 0L;
			}
			openerResolvedMask = 0;
		}

		public void setOpenerDueTick(int slot, long value) {
			requireActorSlot(slot);
			openerDueTicks[slot] = Math.max(0L, value);
		}

		/**
		 * The slot index is validated before the occupancy check, so an invalid index throws even
		 * for an empty slot.
		 */
		public void markOpenerResolved(int slot) {
			requireActorSlot(slot);
			// Only an occupied slot can have its opener marked as resolved.
			if (actorIds[slot] != null)
				openerResolvedMask |= 1 << slot;
		}

		public void setNextRefillTick(long value) {
			nextRefillTick = Math.max(0L, value);
		}

		/**
		 * Only the first call starts the grace, and later calls keep the original start. The value
		 * is floored at 1 so that 0 remains free to mean no grace.
		 */
		public void beginLeaveGrace(long now) {
			if (leaveStartedTick == 0L)
				leaveStartedTick = Math.max(1L, now);
		}

		public void clearLeaveGrace() {
			leaveStartedTick = 0L;
		}

		/**
		 * A strict comparison: with the commit until 500, tick 499 is committed and tick 500 is
		 * not.
		 */
		public boolean isMajorCommitted(long now) {
			return Math.max(0L, now) < majorCommitUntilTick;
		}

		public boolean isRangedCommitted(long now) {
			return Math.max(0L, now) < rangedCommitUntilTick;
		}

		public void setMajorCommitUntilTick(long value) {
			majorCommitUntilTick = Math.max(0L, value);
		}

		public void setRangedCommitUntilTick(long value) {
			rangedCommitUntilTick = Math.max(0L, value);
		}

		/**
		 * All three conditions must hold: fewer than two casts, the cooldown elapsed, and the
		 * major commit over. With one cast, next Kirin at 600 and the commit until 650, tick 620
		 * returns false and tick 650 returns true.
		 */
		public boolean canCastKirin(long now) {
			long tick = Math.max(0L, now);
			return kirinCastCount < MAX_KIRIN_CASTS
					&& tick >= nextKirinTick
					&& tick >= majorCommitUntilTick;
		}

		/**
		 * Re-checks canCastKirin so that an illegal cast is not counted. A negative cooldown is
		 * treated as 0, and saturatedAdd keeps the next tick from overflowing.
		 */
		public boolean recordKirinCast(long now, long cooldownTicks) {
			long tick = Math.max(0L, now);
			if (!canCastKirin(tick))
				return false;
			kirinCastCount++;
			nextKirinTick = saturatedAdd(tick, Math.max(0L, cooldownTicks));
			return true;
		}

		/**
		 * Lets callers set both Kirin values directly. The count is clamped to 0..2.
		 */
		public void setKirinState(int castCount, long nextTick) {
			kirinCastCount = clamp(castCount, 0, MAX_KIRIN_CASTS);
			nextKirinTick = Math.max(0L, nextTick);
		}

		/**
		 * Null ids throw. When 512 ids are already held, a new id is silently dropped.
		 */
		public void addActiveEffectId(UUID effectId) {
			if (effectId == null)
				throw new IllegalArgumentException("Night of Tragedy effect requires an id.");
			if (activeEffectIds.size() < MAX_ACTIVE_EFFECT_IDS)
				activeEffectIds.add(effectId);
		}

		public void removeActiveEffectId(UUID effectId) {
			if (effectId != null)
				activeEffectIds.remove(effectId);
		}

		public void clearActiveEffectIds() {
			activeEffectIds.clear();
		}

		/**
		 * Shared bounds check for every per-slot method.
		 */
		private static void requireActorSlot(int slot) {
			if (slot < 0 || slot >= ACTOR_SLOT_COUNT)
				throw new IndexOutOfBoundsException(
						"Night of Tragedy actor slot must be between 0 and " + (ACTOR_SLOT_COUNT - 1) + ".");
		}

		/**
		 * Caps the sum at Long.MAX_VALUE. With left = Long.MAX_VALUE - 5 and right = 10, the
		 * result is Long.MAX_VALUE rather than a negative wrap. Callers here pass values of 0 or
		 * more.
		 */
		private static long saturatedAdd(long left, long right) {
			if (right > Long.MAX_VALUE - left)
				return Long.MAX_VALUE;
			return left + right;
		}
	}

	/**
	 * Replaces NaN and both infinities with 0.0, so every stored coordinate or height is an
	 * ordinary number.
	 */
	private static double finite(double value) {
		return Double.isNaN(value) || Double.isInfinite(value) ? 0.0 : value;
	}

	/**
	 * Float version of the same rule, used for the reincarnation start health.
	 */
	private static float finite(float value) {
		return Float.isNaN(value) || Float.isInfinite(value) ? 0.0f : value;
	}
}
