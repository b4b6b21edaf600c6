/*
 * Persists every boss site's lifecycle state in the overworld's saved-data storage and validates
 * it on load, disabling a site whenever its saved data is malformed instead of loading part of it.
 * get() returns the single instance, load rebuilds the site map from the Sites list (or from
 * root-level legacy fields in old schemas), and save writes one entry per registered site in
 * registry order. Each SiteState holds one site's active encounter, respawn cooldown,
 * processed-death receipts and a revisioned damage ledger, and each of its mutators marks the
 * owning data dirty. The top-level clan methods delegate to the "enhanced_clan" site, creating it
 * on demand. Contribution damage is recorded or copied by revision, then frozen at the lethal hit
 * into an immutable snapshot that later mirror restores must agree with.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

/**
 * Overworld-owned lifecycle store for all persistent boss sites, with shortcuts for the enhanced clan site.
 */
public final class EnhancedClanBossSavedData extends WorldSavedData {
	/**
	 * Storage key for this data; the constructor and get() both pass it, so both must keep the
	 * same value for saved data to be found again.
	 */
	public static final String DATA_NAME = "iceeramen_enhanced_clan_boss";
	/**
	 * Written on every save. Loads reject anything newer; versions up to 1 use root-level legacy
	 * fields, versions below 3 have no contribution fields, and versions below 4 have no stored
	 * encounter location.
	 */
	public static final int SCHEMA_VERSION = 5;
	public static final int LEGACY_ENCOUNTER_RULES_VERSION = 0;
	/**
	 * Only these two rule versions are accepted by the loader and by beginEncounter; version 0
	 * means the encounter has no contribution ledger.
	 */
	public static final int CURRENT_ENCOUNTER_RULES_VERSION = 2;
	/** Bounds both the live participant map and the saved contribution rows. */
	public static final int MAX_CONTRIBUTORS = 256;
	/**
	 * Upper bound for the health multiplier: beginEncounter and the legacy loader clamp to it,
	 * while the schema-2+ loader disables a site that exceeds it.
	 */
	public static final double MAX_EFFECTIVE_HEALTH_MULTIPLIER = 1_000_000.0D;

	/**
	 * Lower bound for a locked level; the upper bound is the literal 100 used wherever levels are
	 * clamped or checked.
	 */
	private static final int DEFAULT_MIN_LEVEL = 30;
	/**
	 * Legacy root-level variant indices and both clan beginEncounter shortcuts must fall in 0..14.
	 */
	private static final int LEGACY_VARIANT_COUNT = 15;
	private static final int MAX_PHASE = 64;
	private static final int MAX_LOCKED_PLAYERS = 1_000_000;
	/**
	 * Cap on processed-death receipts: the strict loader rejects a longer list, the legacy loader
	 * stops reading at the cap, and recordProcessedDeath evicts the oldest entry past it.
	 */
	private static final int MAX_PROCESSED_DEATHS = 256;
	private static final int MAX_DISABLED_REASON_LENGTH = 256;
	private static final String OVERWORLD_DIMENSION_ID = "minecraft:overworld";

	private static final int TAG_COMPOUND = 10;
	private static final int TAG_LIST = 9;
	/**
	 * In a typed contains check this value matches any numeric tag, so a field stored as int, long
	 * or double passes the same check.
	 */
	private static final int TAG_NUMBER = 99;
	/**
	 * Shared immutable empty map returned by snapshotSites when no site exists.
	 */
	private static final Map<String, SiteState> EMPTY_SITES =
			Collections.emptyMap();

	/**
	 * Orders UUIDs by an unsigned comparison of the high 64 bits, then the low 64 bits. A UUID
	 * whose high bits start with 0x8 therefore sorts after one starting with 0x7. Saved
	 * participant rows depend on this order.
	 */
	private static final Comparator<UUID> UUID_ORDER = new Comparator<UUID>() {
		@Override
		public int compare(UUID left, UUID right) {
			int msb = Long.compareUnsigned(left.getMostSignificantBits(), right.getMostSignificantBits());
			return msb != 0 ? msb : Long.compareUnsigned(left.getLeastSignificantBits(), right.getLeastSignificantBits());
		}
	};

	/**
	 * Site states keyed by normalized id, in insertion order; findEncounter scans them in this
	 * order.
	 */
	private final Map<String, SiteState> sites = new LinkedHashMap<>();

	public EnhancedClanBossSavedData() {
		super(DATA_NAME);
	}

	/**
	 * Accepts a name for factories that pass one, but always registers under DATA_NAME.
	 */
	public EnhancedClanBossSavedData(String ignored) {
		this();
	}

	/**
	 * Clears the map, then rebuilds it from the tag. Old schemas go through the legacy reader,
	 * current ones through per-site reads, and registered sites missing from the save are filled
	 * in afterwards. A schema newer than SCHEMA_VERSION throws before anything is cleared.
	 */
	@Override
	public void func_76184_a(CompoundNBT tag) {
		if (tag == null)
			throw new IllegalArgumentException("Persistent boss save cannot be null.");

		// A tag with no SchemaVersion reads as 0 and takes the legacy path.
		int version = tag.func_74762_e("SchemaVersion");
		if (version > SCHEMA_VERSION)
			throw new IllegalStateException("Persistent boss schema " + version
					+ " is newer than supported schema " + SCHEMA_VERSION + ".");

		this.sites.clear();

		// A Sites key under a legacy version means site-map data whose version cannot be trusted,
		// so every registered site is disabled instead of guessing how to read it.
		if (version <= 1) {
			if (tag.func_74764_b("Sites")) {
				disableEveryRegisteredSite("Site-map data has a missing or invalid schema version.");
				return;
			}

			readLegacyClanState(tag);
			return;
		}

		if (!tag.func_150297_b("Sites", TAG_LIST)) {
			disableEveryRegisteredSite("Schema-2 save is missing its Sites list.");
			return;
		}

		ListNBT siteTags = tag.func_150295_c("Sites", TAG_COMPOUND);
		for (int index = 0; index < siteTags.size(); index++) {
			CompoundNBT siteTag = siteTags.func_150305_b(index);
			// Entries with a blank or unregistered id are skipped; save iterates the registry, so
			// they are dropped from the next save.
			String siteId = normalizeId(siteTag.func_74779_i("SiteId"));
			if (siteId.isEmpty() || PersistentBossSiteRegistry.find(siteId) == null)
				continue;

			// On a duplicate id the entry already read is disabled and the later one is ignored,
			// so neither copy's state survives.
			SiteState preceding = this.sites.get(siteId);
			if (preceding != null) {
				preceding.disable("Duplicate site entry in persistent boss save.");
				continue;
			}

			SiteState state = new SiteState(this, siteId);
			state.read(siteTag, version);
			this.sites.put(siteId, state);
		}

		// Registered sites absent from the save get a fresh state. It is disabled unless the site
		// is newer than the save's schema ("seven_paths_pain" for saves before 5, "ems_uchiha" for
		// saves before 4), so upgraded worlds gain those sites enabled.
		for (PersistentBossSiteDefinition definition : PersistentBossSiteRegistry.all()) {
			if (!this.sites.containsKey(definition.getSiteId())) {
				SiteState missing = new SiteState(this, definition.getSiteId());
				boolean addedPainSite = version < 5 && "seven_paths_pain".equals(definition.getSiteId());
				boolean addedUchihaSite = version < 4 && "ems_uchiha".equals(definition.getSiteId());
				if (!addedPainSite && !addedUchihaSite)
					missing.disable("Persistent boss save is missing this registered site entry.");
				this.sites.put(definition.getSiteId(), missing);
			}
		}
	}

	/**
	 * Writes SchemaVersion and one Sites entry per registered site in registry order; a registered
	 * site with no state in the map is written as a fresh default entry.
	 */
	@Override
	public CompoundNBT func_189551_b(CompoundNBT tag) {
		tag.func_74768_a("SchemaVersion", SCHEMA_VERSION);
		ListNBT siteTags = new ListNBT();
		for (PersistentBossSiteDefinition definition : PersistentBossSiteRegistry.all()) {
			SiteState state = this.sites.get(definition.getSiteId());
			if (state == null)
				state = new SiteState(this, definition.getSiteId());
			siteTags.add(state.write(new CompoundNBT()));
		}
		tag.func_218657_a("Sites", siteTags);
		// Strips root-level legacy fields and PendingRewards in case the tag passed in already
		// carries them, so data read by the legacy path is saved only in site form.
		removeLegacyRootFields(tag);
		tag.func_82580_o("PendingRewards");
		return tag;
	}

	/**
	 * Requires a non-blank registered id and throws otherwise. Creating a site marks the data
	 * dirty so the new entry reaches disk.
	 */
	public SiteState getOrCreateSite(String siteId) {
		String normalized = requireId(siteId);
		if (PersistentBossSiteRegistry.find(normalized) == null)
			throw new IllegalArgumentException("Unknown persistent boss site " + normalized + ".");

		SiteState state = this.sites.get(normalized);
		if (state == null) {
			state = new SiteState(this, normalized);
			this.sites.put(normalized, state);
			func_76185_a();
		}
		return state;
	}

	/**
	 * Lookup without creation: returns null for a null or blank id and for a site not yet created.
	 */
	@Nullable
	public SiteState findSite(String siteId) {
		String normalized = normalizeId(siteId);
		return normalized.isEmpty() ? null : this.sites.get(normalized);
	}

	/**
	 * Linear scan over sites in insertion order, returning the first whose active encounter id
	 * matches; returns null for a null id or no match.
	 */
	@Nullable
	public SiteState findEncounter(UUID encounterId) {
		if (encounterId == null)
			return null;
		for (SiteState state : this.sites.values()) {
			if (encounterId.equals(state.getActiveEncounterId()))
				return state;
		}
		return null;
	}

	/**
	 * Copies only the map; the SiteState objects are shared, so changes made through them still
	 * change this data.
	 */
	public Map<String, SiteState> snapshotSites() {
		if (this.sites.isEmpty())
			return EMPTY_SITES;
		return Collections.unmodifiableMap(new LinkedHashMap<>(this.sites));
	}

	/**
	 * Converts pre-site root fields into an enhanced_clan entry. If none of the four marker fields
	 * exists, nothing is added, and on this path no other registered site is added either;
	 * getOrCreateSite creates them later on demand.
	 */
	private void readLegacyClanState(CompoundNBT tag) {
		boolean hadClanState = tag.func_186855_b("ActiveEncounterId")
				|| tag.func_150297_b("NextRespawnTick", TAG_NUMBER)
				|| tag.func_150297_b("LastVariantIndex", TAG_NUMBER)
				|| tag.func_150297_b("ProcessedDeaths", TAG_LIST);
		if (!hadClanState)
			return;

		SiteState clan = new SiteState(this, "enhanced_clan");
		PersistentBossSiteDefinition definition = PersistentBossSiteRegistry.get("enhanced_clan");

		// -1 is kept as "no last variant"; any other value outside 0..14 disables the site.
		// Example: raw 20 bounds to -1, and since 20 is not -1 the site is disabled; raw -1 is
		// kept.
		if (tag.func_150297_b("LastVariantIndex", TAG_NUMBER)) {
			int raw = tag.func_74762_e("LastVariantIndex");
			int validated = boundedLegacyVariant(raw);
			if (validated < 0 && !(raw == -1)) {
				clan.disable("Legacy save has an invalid last variant index.");
				this.sites.put(clan.siteId, clan);
				return;
			}
			clan.lastVariantIndex = raw == -1 ? -1 : validated;
		}
		// A negative cooldown is clamped to 0 here rather than rejected.
		clan.nextRespawnTick = nonNegative(tag.func_74763_f("NextRespawnTick"));

		// Legacy saves stored no location, so an active legacy encounter is placed in the
		// overworld at the site's anchor.
		if (tag.func_186855_b("ActiveEncounterId")) {
			clan.activeEncounterId = tag.func_186857_a("ActiveEncounterId");
			clan.activeDimensionId = OVERWORLD_DIMENSION_ID;
			clan.activeOrigin = definition.getAnchor().func_185334_h();
			clan.activeEntityId = tag.func_186855_b("ActiveEntityId") ? tag.func_186857_a("ActiveEntityId") : null;
			clan.activeTemplateId = normalizeId(tag.func_74779_i("ActiveTemplateId"));
			clan.activeVariantIndex = boundedLegacyVariant(tag.func_74762_e("ActiveVariantIndex"));
			// The template must belong to the site's roster and sit at exactly the stored variant
			// index; any mismatch disables the site.
			if (!definition.ownsTemplate(clan.activeTemplateId) || clan.activeVariantIndex < 0
					|| definition.indexOfTemplate(clan.activeTemplateId) != clan.activeVariantIndex) {
				clan.disable("Legacy active template and variant do not match the roster.");
				this.sites.put(clan.siteId, clan);
				return;
			}

			// This reader clamps out-of-range numbers instead of disabling. Example: LockedLevel 5
			// becomes 30, LockedPlayerCount 0 becomes 1, and a NaN HealthFraction becomes 1.0.
			clan.lockedLevel = clamp(tag.func_74762_e("LockedLevel"), DEFAULT_MIN_LEVEL, 100);
			clan.lockedPlayerCount = Math.max(1, tag.func_74762_e("LockedPlayerCount"));
			clan.effectiveHealthMultiplier = requireEffectiveMultiplier(
					tag.func_74769_h("EffectiveHealthMultiplier"));
			clan.healthFraction = clampFraction(tag.func_74769_h("HealthFraction"));
			clan.phase = clamp(tag.func_74762_e("Phase"), 1, MAX_PHASE);
			clan.activeSinceTick = nonNegative(tag.func_74763_f("ActiveSinceTick"));
			clan.missingSinceTick = nonNegative(tag.func_74763_f("MissingSinceTick"));
			// The last template follows the active one, and the cooldown is zeroed; the schema-2+
			// reader disables any active site whose cooldown is non-zero.
			clan.lastTemplateId = clan.activeTemplateId;
			clan.lastVariantIndex = clan.activeVariantIndex;
			clan.nextRespawnTick = 0L;
		}

		// Saves that stored only an index get their last template id from that position in the
		// roster.
		if (clan.lastTemplateId.isEmpty() && clan.lastVariantIndex >= 0) {
			List<String> ids = PersistentBossSiteRegistry.get("enhanced_clan").getTemplateIds();
			if (clan.lastVariantIndex < ids.size())
				clan.lastTemplateId = ids.get(clan.lastVariantIndex);
		}

		// Lenient receipt read: entries without EncounterId are skipped and reading stops at the
		// cap.
		clan.readProcessedDeaths(tag.func_150295_c("ProcessedDeaths", TAG_COMPOUND));
		this.sites.put(clan.siteId, clan);
	}

	/**
	 * Replaces every registered entry with a fresh disabled state. The Disabled flag is saved, so
	 * these sites load as disabled again on the next start.
	 */
	private void disableEveryRegisteredSite(String reason) {
		for (PersistentBossSiteDefinition definition : PersistentBossSiteRegistry.all()) {
			SiteState state = new SiteState(this, definition.getSiteId());
			state.disable(reason);
			this.sites.put(definition.getSiteId(), state);
		}
	}

	private static void removeLegacyRootFields(CompoundNBT tag) {
		tag.func_82580_o("LastVariantIndex");
		tag.func_82580_o("NextRespawnTick");
		tag.func_82580_o("ActiveEncounterId");
		tag.func_82580_o("ActiveEntityId");
		tag.func_82580_o("ActiveTemplateId");
		tag.func_82580_o("ActiveVariantIndex");
		tag.func_82580_o("LockedLevel");
		tag.func_82580_o("LockedPlayerCount");
		tag.func_82580_o("EffectiveHealthMultiplier");
		tag.func_82580_o("HealthFraction");
		tag.func_82580_o("Phase");
		tag.func_82580_o("ActiveSinceTick");
		tag.func_82580_o("MissingSinceTick");
		tag.func_82580_o("ProcessedDeaths");
	}

	/**
	 * Adds a 0..14 variant bound to the site-level checks and begins a legacy-rules encounter,
	 * which has no contribution ledger.
	 */
	public void beginEncounter(UUID encounterId, UUID entityId, String templateId, int variantIndex,
			int lockedLevel, int lockedPlayerCount, double effectiveHealthMultiplier, long activeSinceTick) {
		if (variantIndex < 0 || variantIndex >= LEGACY_VARIANT_COUNT)
			throw new IllegalArgumentException("Enhanced clan boss encounter has invalid variant data.");
		getOrCreateSite("enhanced_clan").beginEncounter(encounterId, entityId, templateId, variantIndex, lockedLevel,
				lockedPlayerCount, effectiveHealthMultiplier, activeSinceTick);
	}

	/** Clan shortcut that also sets the encounter's contribution rules and locked health. */
	public void beginEncounter(UUID encounterId, UUID entityId, String templateId, int variantIndex,
			int lockedLevel, int lockedPlayerCount, double effectiveHealthMultiplier, long activeSinceTick,
			int encounterRulesVersion, long lockedEffectiveHealthUnits) {
		if (variantIndex < 0 || variantIndex >= LEGACY_VARIANT_COUNT)
			throw new IllegalArgumentException("Enhanced clan boss encounter has invalid variant data.");
		getOrCreateSite("enhanced_clan").beginEncounter(encounterId, entityId, templateId, variantIndex,
				lockedLevel, lockedPlayerCount, effectiveHealthMultiplier, activeSinceTick,
				encounterRulesVersion, lockedEffectiveHealthUnits);
	}

	/**
	 * Each clan shortcut goes through clan(), which creates the enhanced_clan site and marks data
	 * dirty when it is absent, so even a getter can add an entry.
	 */
	public void bindRecoveredEntity(UUID entityId) {
		clan().bindRecoveredEntity(entityId);
	}

	public void updateRuntime(double healthFraction, int phase) {
		clan().updateRuntime(healthFraction, phase);
	}

	public void markMissing(long tick) {
		clan().markMissing(tick);
	}

	public void clearMissing() {
		clan().clearMissing();
	}

	public boolean recordProcessedDeath(UUID encounterId) {
		return clan().recordProcessedDeath(encounterId);
	}

	public boolean isDeathProcessed(UUID encounterId) {
		return clan().isDeathProcessed(encounterId);
	}

	public void finishEncounter(long nextRespawnTick) {
		clan().finishEncounter(nextRespawnTick);
	}

	public void setNextRespawnTick(long nextRespawnTick) {
		clan().setNextRespawnTick(nextRespawnTick);
	}

	public boolean hasActiveEncounter() {
		return clan().hasActiveEncounter();
	}

	@Nullable
	public UUID getActiveEncounterId() {
		return clan().getActiveEncounterId();
	}

	public String getActiveDimensionId() {
		return clan().getActiveDimensionId();
	}

	@Nullable
	public BlockPos getActiveOrigin() {
		return clan().getActiveOrigin();
	}

	@Nullable
	public UUID getActiveEntityId() {
		return clan().getActiveEntityId();
	}

	public String getActiveTemplateId() {
		return clan().getActiveTemplateId();
	}

	public int getActiveVariantIndex() {
		return clan().getActiveVariantIndex();
	}

	public int getLastVariantIndex() {
		return clan().getLastVariantIndex();
	}

	public int getLockedLevel() {
		return clan().getLockedLevel();
	}

	public int getLockedPlayerCount() {
		return clan().getLockedPlayerCount();
	}

	public double getEffectiveHealthMultiplier() {
		return clan().getEffectiveHealthMultiplier();
	}

	public double getHealthFraction() {
		return clan().getHealthFraction();
	}

	public int getPhase() {
		return clan().getPhase();
	}

	public long getActiveSinceTick() {
		return clan().getActiveSinceTick();
	}

	public long getMissingSinceTick() {
		return clan().getMissingSinceTick();
	}

	public long getNextRespawnTick() {
		return clan().getNextRespawnTick();
	}

	public int getEncounterRulesVersion() {
		return clan().getEncounterRulesVersion();
	}

	public long getLockedEffectiveHealthUnits() {
		return clan().getLockedEffectiveHealthUnits();
	}

	public ContributionSnapshot getContributionSnapshot() {
		return clan().getContributionSnapshot();
	}

	/**
	 * Throws if "enhanced_clan" is not a registered site.
	 */
	private SiteState clan() {
		return getOrCreateSite("enhanced_clan");
	}

	private static String requireId(String siteId) {
		String normalized = normalizeId(siteId);
		if (normalized.isEmpty())
			throw new IllegalArgumentException("Persistent boss site id cannot be empty.");
		return normalized;
	}

	/**
	 * Maps null to empty, trims, and lowercases with the root locale, so " Enhanced_Clan " becomes
	 * "enhanced_clan" on any default locale.
	 */
	private static String normalizeId(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Parses the value as a resource location and returns its canonical form, or empty when it
	 * cannot be parsed; a bare "overworld" becomes "minecraft:overworld".
	 */
	private static String normalizeDimensionId(String value) {
		if (value == null || value.trim().isEmpty())
			return "";
		ResourceLocation parsed = ResourceLocation.func_208304_a(value.trim());
		return parsed == null ? "" : parsed.toString();
	}

	private static String requireDimensionId(String value) {
		String normalized = normalizeDimensionId(value);
		if (normalized.isEmpty())
			throw new IllegalArgumentException("Persistent boss encounter requires a valid dimension id.");
		return normalized;
	}

	/**
	 * Maps any index outside 0..14 to -1.
	 */
	private static int boundedLegacyVariant(int raw) {
		return raw >= 0 && raw < LEGACY_VARIANT_COUNT ? raw : -1;
	}

	private static long nonNegative(long raw) {
		return Math.max(0L, raw);
	}

	private static int clamp(int value, int minimum, int maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * Non-finite input maps to 1.0 (full health); other values clamp to [0, 1], so 1.3 becomes 1.0
	 * and -0.2 becomes 0.0.
	 */
	private static double clampFraction(double value) {
		if (!Double.isFinite(value))
			return 1.0D;
		return Math.max(0.0D, Math.min(1.0D, value));
	}

	/**
	 * Returns 1.0 for non-finite or below-one input and caps larger values at
	 * MAX_EFFECTIVE_HEALTH_MULTIPLIER; it does not throw.
	 */
	private static double requireEffectiveMultiplier(double value) {
		if (!Double.isFinite(value) || value < 1.0D)
			return 1.0D;
		return Math.min(MAX_EFFECTIVE_HEALTH_MULTIPLIER, value);
	}

	/**
	 * Whatever world is passed in, the data is resolved from the overworld's storage, so every
	 * dimension shares one instance. When nothing is saved yet, a new instance is built with the
	 * no-argument constructor.
	 */
	public static EnhancedClanBossSavedData get(ServerWorld world) {
		if (world == null || world.func_73046_m() == null)
			throw new IllegalArgumentException("Persistent boss data requires a server world.");
		ServerWorld overworld = world.func_73046_m().func_71218_a(World.field_234918_g_);
		if (overworld == null)
			throw new IllegalStateException("Persistent boss data requires the overworld.");
		return overworld.func_217481_x().func_215752_a(EnhancedClanBossSavedData::new, DATA_NAME);
	}

	/**
	 * A contributor must have positive damage of at least a fifth (rounded up) of the total.
	 * Zero is both ineligible and non-persistable.
	 */
	public static boolean isContributionEligible(long playerDamageUnits, long totalDamageUnits) {
		// Rejects non-positive values and damage above the total, then uses ceil(total / 5) as the
		// threshold. Example: total 12 gives quotient 2 and remainder 2, so the threshold is 3; a
		// player with 3 qualifies and one with 2 does not. Total 10 gives 2.
		if (playerDamageUnits <= 0L || totalDamageUnits <= 0L
				|| playerDamageUnits > totalDamageUnits)
			return false;

		long quotient = totalDamageUnits / 5L;
		long threshold = totalDamageUnits % 5L == 0L ? quotient : quotient + 1L;
		return playerDamageUnits >= threshold;
	}

	/**
	 * The total must lie within the locked health and the rows must number at most
	 * MAX_CONTRIBUTORS, each positive. Their overflow-checked sum must not exceed the total. The
	 * sum may be smaller because recordContributionDamage adds damage to the total alone when it
	 * has no player or the map is full.
	 */
	private static boolean validContributionTotals(long lockedEffectiveHealthUnits,
			long totalDamageUnits, Map<UUID, Long> contributions) {
		if (lockedEffectiveHealthUnits < 0L || totalDamageUnits < 0L
				|| totalDamageUnits > lockedEffectiveHealthUnits || contributions == null
				|| contributions.size() > MAX_CONTRIBUTORS)
			return false;

		long sum = 0L;
		try {
			for (Map.Entry<UUID, Long> entry : contributions.entrySet()) {
				if (entry.getKey() == null || entry.getValue() == null || entry.getValue() <= 0L)
					return false;
				sum = Math.addExact(sum, entry.getValue());
			}
		} catch (ArithmeticException overflow) {
			return false;
		}

		return sum <= totalDamageUnits;
	}

	/**
	 * Throws where validContributionTotals returns false, and returns a new sorted map, so the
	 * caller's map is not kept.
	 */
	private static Map<UUID, Long> validatedContributionCopy(Map<UUID, Long> source) {
		if (source == null || source.size() > MAX_CONTRIBUTORS)
			throw new IllegalArgumentException("Contribution map exceeds its defensive bound.");
		for (Map.Entry<UUID, Long> entry : source.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null || entry.getValue() <= 0L)
				throw new IllegalArgumentException("Contribution map contains an invalid participant.");
		}
		return canonicalContributionMap(source);
	}

	/**
	 * Returns a new map iterating in UUID_ORDER. Map equality ignores order, but this order sets
	 * how rows are written.
	 */
	private static Map<UUID, Long> canonicalContributionMap(Map<UUID, Long> source) {
		List<UUID> ids = new ArrayList<>(source.keySet());
		Collections.sort(ids, UUID_ORDER);
		Map<UUID, Long> sorted = new LinkedHashMap<>();
		for (UUID id : ids)
			sorted.put(id, source.get(id));
		return sorted;
	}

	private static ListNBT writeParticipantRows(Map<UUID, Long> contributions) {
		ListNBT list = new ListNBT();
		// Rows are always written in canonical UUID order.
		Map<UUID, Long> ordered = canonicalContributionMap(contributions);
		for (Map.Entry<UUID, Long> entry : ordered.entrySet()) {
			CompoundNBT row = new CompoundNBT();
			row.func_186854_a("PlayerId", entry.getKey());
			row.func_74772_a("DamageUnits", entry.getValue());
			list.add(row);
		}
		return list;
	}

	/**
	 * Clears the destination first; on a false return it may hold some rows, and callers discard
	 * it. A missing list, a non-compound row, a missing field, non-positive damage or a duplicate
	 * player all fail.
	 */
	private static boolean readParticipantRows(ListNBT list, Map<UUID, Long> destination, int limit,
			boolean requireCanonicalOrder) {
		destination.clear();
		if (list == null || list.size() > limit)
			return false;
		UUID previous = null;

		for (int index = 0; index < list.size(); index++) {
			if (!(list.get(index) instanceof CompoundNBT))
				return false;
			CompoundNBT row = (CompoundNBT) list.get(index);
			if (!row.func_186855_b("PlayerId") || !row.func_150297_b("DamageUnits", TAG_NUMBER))
				return false;
			UUID playerId = row.func_186857_a("PlayerId");
			long damage = row.func_74763_f("DamageUnits");
			if (damage <= 0L || destination.put(playerId, damage) != null)
				return false;
			// When canonical order is required, ids must strictly ascend; ">= 0" rejects both
			// repeats and descending pairs.
			if (requireCanonicalOrder && previous != null && UUID_ORDER.compare(previous, playerId) >= 0)
				return false;
			previous = playerId;
		}
		return true;
	}

	@Nullable
	private static ListNBT rawList(CompoundNBT tag, String key) {
		return tag != null && tag.func_150297_b(key, TAG_LIST) && tag.func_74781_a(key) instanceof ListNBT
				? (ListNBT) tag.func_74781_a(key) : null;
	}

	/**
	 * Null-safe equality, used to compare optional frozen snapshots.
	 */
	private static boolean equalNullable(Object left, Object right) {
		return left == null ? right == null : left.equals(right);
	}

	/** A qualifying participant's recorded damage units. */
	public static final class ParticipantDamage {
		private final UUID playerId;
		private final long damageUnits;

		/**
		 * Only identified players with positive damage can become participants.
		 */
		private ParticipantDamage(UUID playerId, long damageUnits) {
			if (playerId == null || damageUnits <= 0L)
				throw new IllegalArgumentException("Participant damage must be positive and identified.");
			this.playerId = playerId;
			this.damageUnits = damageUnits;
		}

		public UUID getPlayerId() {
			return this.playerId;
		}

		public long getDamageUnits() {
			return this.damageUnits;
		}

		/**
		 * Value equality on id and damage, so frozen snapshots compare by content through their
		 * participant lists.
		 */
		@Override
		public boolean equals(Object other) {
			if (this == other)
				return true;
			if (!(other instanceof ParticipantDamage))
				return false;
			ParticipantDamage that = (ParticipantDamage) other;
			return this.damageUnits == that.damageUnits && this.playerId.equals(that.playerId);
		}

		@Override
		public int hashCode() {
			int result = this.playerId.hashCode();
			result = 31 * result + Long.hashCode(this.damageUnits);
			return result;
		}
	}

	/**
	 * The qualifying participant ledger and killing-blow identity frozen at the lethal hit.
	 */
	public static final class FrozenLethalSnapshot {
		private final UUID finalKillerId;
		private final long totalDamageUnits;
		private final long lethalGameTick;
		private final List<ParticipantDamage> participants;

		/**
		 * The participant list is copied, so later changes to the caller's list do not reach the
		 * snapshot.
		 */
		private FrozenLethalSnapshot(UUID finalKillerId, long totalDamageUnits, long lethalGameTick,
				List<ParticipantDamage> participants) {
			if (finalKillerId == null || totalDamageUnits < 0L || lethalGameTick < 0L || participants == null)
				throw new IllegalArgumentException("Frozen lethal snapshot has invalid values.");

			this.finalKillerId = finalKillerId;
			this.totalDamageUnits = totalDamageUnits;
			this.lethalGameTick = lethalGameTick;
			this.participants = Collections.unmodifiableList(new ArrayList<>(participants));
		}

		/**
		 * Returns null on any mismatch. The stored total must equal the ledger total it is read
		 * with, rows must be in strict canonical order, and each row must equal the player's live
		 * ledger entry and still be eligible. Example: with total 100 the threshold is 20, so a
		 * stored row of 15 makes the whole read null.
		 */
		@Nullable
		private static FrozenLethalSnapshot read(CompoundNBT tag, long expectedTotalDamageUnits,
				Map<UUID, Long> contributions) {
			if (tag == null || !tag.func_186855_b("FinalKillerId")
					|| !tag.func_150297_b("TotalDamageUnits", TAG_NUMBER)
					|| !tag.func_150297_b("LethalGameTick", TAG_NUMBER)
					|| !tag.func_150297_b("Participants", TAG_LIST))
				return null;
			long totalDamage = tag.func_74763_f("TotalDamageUnits");
			long lethalGameTick = tag.func_74763_f("LethalGameTick");
			if (totalDamage < 0L || totalDamage != expectedTotalDamageUnits || lethalGameTick < 0L)
				return null;

			Map<UUID, Long> durableRows = new LinkedHashMap<>();
			if (!readParticipantRows(rawList(tag, "Participants"), durableRows, MAX_CONTRIBUTORS, true))
				return null;

			List<ParticipantDamage> participants = new ArrayList<>();
			for (Map.Entry<UUID, Long> row : durableRows.entrySet()) {
				Long live = contributions.get(row.getKey());
				if (live == null || live.longValue() != row.getValue().longValue()
						|| !isContributionEligible(row.getValue(), totalDamage))
					return null;
				participants.add(new ParticipantDamage(row.getKey(), row.getValue()));
			}

			return new FrozenLethalSnapshot(tag.func_186857_a("FinalKillerId"), totalDamage,
					lethalGameTick, participants);
		}

		/**
		 * Participants pass back through writeParticipantRows, so they are saved in the canonical
		 * order that read() requires.
		 */
		private CompoundNBT write(CompoundNBT tag) {
			tag.func_186854_a("FinalKillerId", this.finalKillerId);
			tag.func_74772_a("TotalDamageUnits", this.totalDamageUnits);
			tag.func_74772_a("LethalGameTick", this.lethalGameTick);
			Map<UUID, Long> rows = new LinkedHashMap<>();
			for (ParticipantDamage participant : this.participants)
				rows.put(participant.playerId, participant.damageUnits);
			tag.func_218657_a("Participants", writeParticipantRows(rows));
			return tag;
		}

		public UUID getFinalKillerId() {
			return this.finalKillerId;
		}

		public long getTotalDamageUnits() {
			return this.totalDamageUnits;
		}

		public long getLethalGameTick() {
			return this.lethalGameTick;
		}

		public List<ParticipantDamage> getParticipants() {
			return this.participants;
		}

		/**
		 * Compares all four fields; freezeLethalSnapshot uses this to accept a repeated freeze
		 * with identical inputs.
		 */
		@Override
		public boolean equals(Object other) {
			if (this == other)
				return true;
			if (!(other instanceof FrozenLethalSnapshot))
				return false;
			FrozenLethalSnapshot that = (FrozenLethalSnapshot) other;
			return this.totalDamageUnits == that.totalDamageUnits
					&& this.lethalGameTick == that.lethalGameTick
					&& this.finalKillerId.equals(that.finalKillerId)
					&& this.participants.equals(that.participants);
		}

		@Override
		public int hashCode() {
			int result = this.finalKillerId.hashCode();
			result = 31 * result + Long.hashCode(this.totalDamageUnits);
			result = 31 * result + Long.hashCode(this.lethalGameTick);
			result = 31 * result + this.participants.hashCode();
			return result;
		}
	}

	/** An immutable view of a site's contribution ledger at one revision. */
	public static final class ContributionSnapshot {
		private final long revision;
		private final long totalDamageUnits;
		private final long lockedEffectiveHealthUnits;
		private final Map<UUID, Long> contributionDamage;
		private final FrozenLethalSnapshot frozenLethalSnapshot;

		/**
		 * The ledger map is copied into an unmodifiable map; the frozen snapshot is stored as is.
		 */
		private ContributionSnapshot(long revision, long totalDamageUnits, long lockedEffectiveHealthUnits,
				Map<UUID, Long> contributionDamage, @Nullable FrozenLethalSnapshot frozenLethalSnapshot) {
			this.revision = revision;
			this.totalDamageUnits = totalDamageUnits;
			this.lockedEffectiveHealthUnits = lockedEffectiveHealthUnits;
			this.contributionDamage = Collections.unmodifiableMap(new LinkedHashMap<>(contributionDamage));
			this.frozenLethalSnapshot = frozenLethalSnapshot;
		}

		public long getRevision() {
			return this.revision;
		}

		public long getTotalDamageUnits() {
			return this.totalDamageUnits;
		}

		public long getLockedEffectiveHealthUnits() {
			return this.lockedEffectiveHealthUnits;
		}

		public Map<UUID, Long> getContributionDamage() {
			return this.contributionDamage;
		}

		@Nullable
		public FrozenLethalSnapshot getFrozenLethalSnapshot() {
			return this.frozenLethalSnapshot;
		}
	}

	/**
	 * State of one boss site: whether it is disabled and why, the last template used, the respawn
	 * cooldown, processed-death receipts and, while an encounter is active, its location, entity,
	 * locked scaling, runtime health and phase, plus the revisioned contribution ledger. An
	 * encounter is active exactly when activeEncounterId is non-null. Every public mutator marks
	 * the owning data dirty when it changes anything.
	 */
	public static final class SiteState {
		private final EnhancedClanBossSavedData owner;
		private final String siteId;
		/**
		 * Once set, nothing in this class clears it; beginEncounter refuses disabled sites.
		 */
		private boolean disabled;
		private String disabledReason = "";
		private String lastTemplateId = "";
		/**
		 * -1 means no last variant; on load it is recomputed from lastTemplateId via the roster.
		 */
		private int lastVariantIndex = -1;
		/**
		 * Opaque compound kept only while an encounter is active; getter and setter both copy it,
		 * so callers never hold the stored instance.
		 */
		private CompoundNBT multiMemberState = new CompoundNBT();

		private UUID activeEncounterId;
		private String activeDimensionId = "";
		private BlockPos activeOrigin;
		private UUID activeEntityId;
		private UUID singlePlayerOwnerId;
		private String activeTemplateId = "";
		private int activeVariantIndex = -1;
		private int lockedLevel = DEFAULT_MIN_LEVEL;
		private int lockedPlayerCount = 1;
		private double effectiveHealthMultiplier = 1.0D;
		private double healthFraction = 1.0D;
		private int phase = 1;
		private long activeSinceTick;
		/**
		 * 0 means the entity is not missing; markMissing stores at least 1 so a recorded time is
		 * never confused with that.
		 */
		private long missingSinceTick;
		private int encounterRulesVersion = LEGACY_ENCOUNTER_RULES_VERSION;
		private long lockedEffectiveHealthUnits;
		/**
		 * Rises by one on each recorded damage and on freezing; copy and mirror restores accept
		 * only a higher revision as newer state.
		 */
		private long contributionRevision;
		/**
		 * Includes damage recorded without an attributed player, so it can exceed the sum of
		 * contributionDamage.
		 */
		private long totalDamageUnits;
		private final Map<UUID, Long> contributionDamage = new LinkedHashMap<>();
		private FrozenLethalSnapshot frozenLethalSnapshot;
		/**
		 * Set to Long.MAX_VALUE when the site is disabled; must be 0 while an encounter is active
		 * for a save to load.
		 */
		private long nextRespawnTick;
		/**
		 * Insertion order is oldest first, which the eviction in recordProcessedDeath relies on.
		 */
		private final Set<UUID> processedDeaths = new LinkedHashSet<>();

		/**
		 * The owner is kept so mutators can mark the whole saved data dirty.
		 */
		private SiteState(EnhancedClanBossSavedData owner, String siteId) {
			this.owner = owner;
			this.siteId = requireId(siteId);
		}

		/**
		 * Validates in steps and calls disable() on the first failure, which clears any active
		 * fields already assigned. A stored Disabled flag is honoured before anything else is
		 * read.
		 */
		private void read(CompoundNBT tag, int schemaVersion) {
			clearActiveFields();
			this.processedDeaths.clear();

			if (tag.func_74767_n("Disabled")) {
				disable(tag.func_74779_i("DisabledReason").isEmpty()
						? "Site was disabled by a prior save validation." : tag.func_74779_i("DisabledReason"));
				return;
			}

			PersistentBossSiteDefinition definition = PersistentBossSiteRegistry.find(this.siteId);
			if (definition == null) {
				disable("Unknown persistent boss site id.");
				return;
			}

			// Every enabled site entry needs its last template, cooldown and receipt list, even
			// when idle.
			if (!tag.func_150297_b("LastTemplateId", 8)
					|| !tag.func_150297_b("NextRespawnTick", TAG_NUMBER)
					|| !tag.func_150297_b("ProcessedDeaths", TAG_LIST)) {
				disable("Site state is missing required lifecycle fields.");
				return;
			}

			this.lastTemplateId = normalizeId(tag.func_74779_i("LastTemplateId"));
			// The variant index is not stored; it is derived from the template's current roster
			// position.
			this.lastVariantIndex = this.lastTemplateId.isEmpty()
					? -1 : definition.indexOfTemplate(this.lastTemplateId);
			long storedCooldown = tag.func_74763_f("NextRespawnTick");
			// A negative cooldown, or a last template no longer in the roster, disables the site.
			if (storedCooldown < 0L || (!this.lastTemplateId.isEmpty() && this.lastVariantIndex < 0)) {
				disable("Site state has invalid cooldown or last-variant data.");
				return;
			}
			this.nextRespawnTick = storedCooldown;
			if (!readProcessedDeathsStrict(tag.func_150295_c("ProcessedDeaths", TAG_COMPOUND))) {
				disable("Site state has malformed processed-death receipts.");
				return;
			}

			// Active fields are written only while an encounter is active, so without
			// ActiveEncounterId any one of them signals a partial entry and disables the site;
			// with none, the site loads as idle.
			boolean hasAnyActiveField = tag.func_186855_b("ActiveEncounterId")
					|| tag.func_74764_b("ActiveDimension") || tag.func_74764_b("ActiveOriginX")
					|| tag.func_74764_b("ActiveOriginY") || tag.func_74764_b("ActiveOriginZ")
					|| tag.func_74764_b("ActiveEntityId")
					|| tag.func_74764_b("SinglePlayerOwnerId") || tag.func_74764_b("ActiveTemplateId")
					|| tag.func_74764_b("LockedLevel") || tag.func_74764_b("LockedPlayerCount")
					|| tag.func_74764_b("EffectiveHealthMultiplier") || tag.func_74764_b("HealthFraction")
					|| tag.func_74764_b("Phase") || tag.func_74764_b("ActiveSinceTick")
					|| tag.func_74764_b("MissingSinceTick")
					|| tag.func_74764_b("EncounterRulesVersion")
					|| tag.func_74764_b("LockedEffectiveHealthUnits")
					|| tag.func_74764_b("ContributionRevision")
					|| tag.func_74764_b("TotalDamageUnits")
					|| tag.func_74764_b("Contributions")
					|| tag.func_74764_b("FrozenLethalSnapshot");
			if (!tag.func_186855_b("ActiveEncounterId")) {
				if (hasAnyActiveField)
					disable("Site state has partial active-encounter fields.");
				return;
			}
			if (!tag.func_150297_b("ActiveTemplateId", 8) || !tag.func_150297_b("LockedLevel", TAG_NUMBER)
					|| !tag.func_150297_b("LockedPlayerCount", TAG_NUMBER)
					|| !tag.func_150297_b("EffectiveHealthMultiplier", TAG_NUMBER)
					|| !tag.func_150297_b("HealthFraction", TAG_NUMBER)
					|| !tag.func_150297_b("Phase", TAG_NUMBER)
					|| !tag.func_150297_b("ActiveSinceTick", TAG_NUMBER)
					|| !tag.func_150297_b("MissingSinceTick", TAG_NUMBER)) {
				disable("Site state has incomplete active-encounter data.");
				return;
			}

			// From schema 4 the location is required; older saves fall back to the overworld and
			// the site anchor below.
			if (schemaVersion >= 4 && (!tag.func_150297_b("ActiveDimension", 8)
					|| !tag.func_150297_b("ActiveOriginX", TAG_NUMBER)
					|| !tag.func_150297_b("ActiveOriginY", TAG_NUMBER)
					|| !tag.func_150297_b("ActiveOriginZ", TAG_NUMBER))) {
				disable("Site state is missing its active encounter location.");
				return;
			}

			String templateId = normalizeId(tag.func_74779_i("ActiveTemplateId"));
			int variantIndex = definition.indexOfTemplate(templateId);
			int level = tag.func_74762_e("LockedLevel");
			int playerCount = tag.func_74762_e("LockedPlayerCount");
			double multiplier = tag.func_74769_h("EffectiveHealthMultiplier");
			double health = tag.func_74769_h("HealthFraction");
			int storedPhase = tag.func_74762_e("Phase");
			long activeSinceTick = tag.func_74763_f("ActiveSinceTick");
			long missingSinceTick = tag.func_74763_f("MissingSinceTick");
			String dimensionId = schemaVersion < 4 ? OVERWORLD_DIMENSION_ID
					: normalizeDimensionId(tag.func_74779_i("ActiveDimension"));
			BlockPos activeOrigin = schemaVersion < 4 ? definition.getAnchor().func_185334_h()
					: new BlockPos(tag.func_74762_e("ActiveOriginX"), tag.func_74762_e("ActiveOriginY"),
					tag.func_74762_e("ActiveOriginZ"));

			// Unlike the legacy reader, out-of-range values here disable rather than clamp. The
			// active template must also equal the last template, and the cooldown must be 0 while
			// active.
			boolean invalidValues = variantIndex < 0
					|| !templateId.equals(this.lastTemplateId)
					|| level < DEFAULT_MIN_LEVEL || level > 100
					|| playerCount < 1 || playerCount > MAX_LOCKED_PLAYERS
					|| !Double.isFinite(multiplier)
					|| multiplier < 1.0D || multiplier > MAX_EFFECTIVE_HEALTH_MULTIPLIER
					|| !Double.isFinite(health) || health < 0.0D || health > 1.0D
					|| storedPhase < 1 || storedPhase > MAX_PHASE
					|| activeSinceTick < 0L || missingSinceTick < 0L
					|| dimensionId.isEmpty() || this.nextRespawnTick != 0L;
			if (invalidValues) {
				disable("Site state has invalid active-encounter values.");
				return;
			}

			// A missing MultiMemberState reads as an empty compound, and the stored value is a
			// copy.
			this.multiMemberState = tag.func_74775_l("MultiMemberState").func_74737_b();
			this.activeEncounterId = tag.func_186857_a("ActiveEncounterId");
			this.activeDimensionId = dimensionId;
			this.activeOrigin = activeOrigin.func_185334_h();
			this.activeEntityId = tag.func_186855_b("ActiveEntityId") ? tag.func_186857_a("ActiveEntityId") : null;
			this.singlePlayerOwnerId = tag.func_186855_b("SinglePlayerOwnerId")
					? tag.func_186857_a("SinglePlayerOwnerId") : null;
			this.activeTemplateId = templateId;
			this.activeVariantIndex = variantIndex;
			this.lockedLevel = level;
			this.lockedPlayerCount = playerCount;
			this.effectiveHealthMultiplier = multiplier;
			this.healthFraction = health;
			this.phase = storedPhase;
			this.activeSinceTick = activeSinceTick;
			this.missingSinceTick = missingSinceTick;
			// Saves before schema 3 carry no ledger, so their encounters load as legacy-rules. For
			// later schemas a malformed ledger disables the site, which also wipes the active
			// fields assigned above.
			if (schemaVersion < 3) {
				this.encounterRulesVersion = LEGACY_ENCOUNTER_RULES_VERSION;
			} else if (!readSchemaThreeContributionState(tag)) {
				disable("Site state has malformed schema-three contribution data.");
			}
		}

		/**
		 * Active fields are written only while active, matching the partial-field check in read().
		 * A legacy-rules encounter still writes zeroed ledger fields and an empty list, which
		 * readSchemaThreeContributionState accepts.
		 */
		private CompoundNBT write(CompoundNBT tag) {
			tag.func_74778_a("SiteId", this.siteId);
			tag.func_74757_a("Disabled", this.disabled);
			if (this.disabled)
				tag.func_74778_a("DisabledReason", this.disabledReason);
			tag.func_74778_a("LastTemplateId", this.lastTemplateId);
			tag.func_74772_a("NextRespawnTick", this.nextRespawnTick);

			if (hasActiveEncounter()) {
				if (!this.multiMemberState.isEmpty())
					tag.func_218657_a("MultiMemberState", this.multiMemberState.func_74737_b());
				tag.func_186854_a("ActiveEncounterId", this.activeEncounterId);
				tag.func_74778_a("ActiveDimension", this.activeDimensionId);
				tag.func_74768_a("ActiveOriginX", this.activeOrigin.func_177958_n());
				tag.func_74768_a("ActiveOriginY", this.activeOrigin.func_177956_o());
				tag.func_74768_a("ActiveOriginZ", this.activeOrigin.func_177952_p());
				if (this.activeEntityId != null)
					tag.func_186854_a("ActiveEntityId", this.activeEntityId);
				if (this.singlePlayerOwnerId != null)
					tag.func_186854_a("SinglePlayerOwnerId", this.singlePlayerOwnerId);
				tag.func_74778_a("ActiveTemplateId", this.activeTemplateId);
				tag.func_74768_a("LockedLevel", this.lockedLevel);
				tag.func_74768_a("LockedPlayerCount", this.lockedPlayerCount);
				tag.func_74780_a("EffectiveHealthMultiplier", this.effectiveHealthMultiplier);
				tag.func_74780_a("HealthFraction", this.healthFraction);
				tag.func_74768_a("Phase", this.phase);
				tag.func_74772_a("ActiveSinceTick", this.activeSinceTick);
				tag.func_74772_a("MissingSinceTick", this.missingSinceTick);
				tag.func_74768_a("EncounterRulesVersion", this.encounterRulesVersion);
				tag.func_74772_a("LockedEffectiveHealthUnits", this.lockedEffectiveHealthUnits);
				tag.func_74772_a("ContributionRevision", this.contributionRevision);
				tag.func_74772_a("TotalDamageUnits", this.totalDamageUnits);
				tag.func_218657_a("Contributions", writeParticipantRows(this.contributionDamage));
				if (this.frozenLethalSnapshot != null)
					tag.func_218657_a("FrozenLethalSnapshot", this.frozenLethalSnapshot.write(new CompoundNBT()));
			}

			// Receipts are written oldest first, preserving eviction order across restarts.
			ListNBT deaths = new ListNBT();
			for (UUID encounterId : this.processedDeaths) {
				CompoundNBT death = new CompoundNBT();
				death.func_186854_a("EncounterId", encounterId);
				deaths.add(death);
			}
			tag.func_218657_a("ProcessedDeaths", deaths);
			return tag;
		}

		/**
		 * Requires all ledger fields and rule version 0 or 2 with non-negative numbers, then
		 * checks the rows against the totals. State is assigned only after every check passes.
		 */
		private boolean readSchemaThreeContributionState(CompoundNBT tag) {
			if (!tag.func_150297_b("EncounterRulesVersion", TAG_NUMBER)
					|| !tag.func_150297_b("LockedEffectiveHealthUnits", TAG_NUMBER)
					|| !tag.func_150297_b("ContributionRevision", TAG_NUMBER)
					|| !tag.func_150297_b("TotalDamageUnits", TAG_NUMBER)
					|| !tag.func_150297_b("Contributions", TAG_LIST))
				return false;

			int rulesVersion = tag.func_74762_e("EncounterRulesVersion");
			long lockedUnits = tag.func_74763_f("LockedEffectiveHealthUnits");
			long storedRevision = tag.func_74763_f("ContributionRevision");
			long storedTotal = tag.func_74763_f("TotalDamageUnits");
			if (!(rulesVersion == LEGACY_ENCOUNTER_RULES_VERSION
					|| rulesVersion == CURRENT_ENCOUNTER_RULES_VERSION)
					|| lockedUnits < 0L || storedRevision < 0L || storedTotal < 0L)
				return false;

			Map<UUID, Long> rows = new LinkedHashMap<>();
			if (!readParticipantRows(rawList(tag, "Contributions"), rows, MAX_CONTRIBUTORS, false))
				return false;
			if (!validContributionTotals(lockedUnits, storedTotal, rows))
				return false;

			// For a legacy-rules encounter every ledger value must be zero, the row list empty and
			// no frozen snapshot stored.
			if (rulesVersion == LEGACY_ENCOUNTER_RULES_VERSION) {
				// A legacy-rules encounter carries no ledger; any stored contribution data contradicts it.
				if (lockedUnits != 0L || storedRevision != 0L || storedTotal != 0L
						|| !rows.isEmpty()
						|| tag.func_74764_b("FrozenLethalSnapshot"))
					return false;
				this.encounterRulesVersion = rulesVersion;
				return true;
			}

			// Rule version 2 needs positive locked health; a frozen snapshot, if present, must
			// match the rows and total just read.
			if (lockedUnits <= 0L)
				return false;
			FrozenLethalSnapshot snapshot = null;
			if (tag.func_74764_b("FrozenLethalSnapshot")) {
				if (!tag.func_150297_b("FrozenLethalSnapshot", TAG_COMPOUND))
					return false;
				snapshot = FrozenLethalSnapshot.read(tag.func_74775_l("FrozenLethalSnapshot"),
						storedTotal, rows);
				if (snapshot == null)
					return false;
			}

			this.encounterRulesVersion = rulesVersion;
			this.lockedEffectiveHealthUnits = lockedUnits;
			this.contributionRevision = storedRevision;
			this.totalDamageUnits = storedTotal;
			this.contributionDamage.putAll(rows);
			this.frozenLethalSnapshot = snapshot;
			return true;
		}

		/**
		 * Used only for legacy saves: entries without EncounterId are skipped and reading stops at
		 * MAX_PROCESSED_DEATHS.
		 */
		private void readProcessedDeaths(ListNBT deaths) {
			this.processedDeaths.clear();
			for (int index = 0; index < deaths.size() && this.processedDeaths.size() < MAX_PROCESSED_DEATHS; index++) {
				CompoundNBT death = deaths.func_150305_b(index);
				if (death.func_186855_b("EncounterId"))
					this.processedDeaths.add(death.func_186857_a("EncounterId"));
			}
		}

		/**
		 * Used for current schemas: a list over the cap, an entry without EncounterId, or a
		 * duplicate id fails, and read() then disables the site.
		 */
		private boolean readProcessedDeathsStrict(ListNBT deaths) {
			this.processedDeaths.clear();
			if (deaths.size() > MAX_PROCESSED_DEATHS)
				return false;
			for (int index = 0; index < deaths.size(); index++) {
				CompoundNBT death = deaths.func_150305_b(index);
				if (!death.func_186855_b("EncounterId")
						|| !this.processedDeaths.add(death.func_186857_a("EncounterId")))
					return false;
			}
			return true;
		}

		/**
		 * Begins a legacy-rules encounter: rules version 0 with zero locked health units, so no
		 * ledger.
		 */
		public void beginEncounter(UUID encounterId, UUID entityId, String templateId, int variantIndex,
				int lockedLevel, int lockedPlayerCount, double effectiveMultiplier, long activeSinceTick) {
			beginEncounter(encounterId, entityId, templateId, variantIndex, lockedLevel, lockedPlayerCount,
					effectiveMultiplier, activeSinceTick, LEGACY_ENCOUNTER_RULES_VERSION, 0L);
		}

		/**
		 * Begins an encounter in the overworld at the site's anchor.
		 */
		public void beginEncounter(UUID encounterId, UUID entityId, String templateId, int variantIndex,
				int lockedLevel, int lockedPlayerCount, double effectiveMultiplier, long activeSinceTick,
				int encounterRulesVersion, long lockedEffectiveHealthUnits) {
			// The definition is looked up only for its anchor; full validation happens in the
			// twelve-argument overload.
			PersistentBossSiteDefinition definition = PersistentBossSiteRegistry.find(this.siteId);
			if (definition == null)
				throw new IllegalStateException("Unknown persistent boss site " + this.siteId + ".");
			beginEncounter(encounterId, entityId, templateId, variantIndex, lockedLevel, lockedPlayerCount,
					effectiveMultiplier, activeSinceTick, encounterRulesVersion, lockedEffectiveHealthUnits,
					OVERWORLD_DIMENSION_ID, definition.getAnchor());
		}

		/**
		 * All checks run before any field changes, so a rejected call leaves the site untouched.
		 * The previous encounter's fields are overwritten rather than checked, and processed-death
		 * receipts are kept.
		 */
		public void beginEncounter(UUID encounterId, UUID entityId, String templateId, int variantIndex,
				int lockedLevel, int lockedPlayerCount, double effectiveMultiplier, long activeSinceTick,
				int encounterRulesVersion, long lockedEffectiveHealthUnits,
				String activeDimensionId, BlockPos activeOrigin) {
			templateId = normalizeId(templateId);
			if (this.disabled)
				throw new IllegalStateException("Persistent boss site " + this.siteId + " is disabled: " + this.disabledReason);
			PersistentBossSiteDefinition definition = PersistentBossSiteRegistry.find(this.siteId);
			// The variant index must be the template's roster position, so template and index
			// cannot disagree.
			if (definition == null || definition.indexOfTemplate(templateId) != variantIndex)
				throw new IllegalArgumentException("Persistent boss encounter template does not belong to site "
						+ this.siteId + ".");
			if (encounterId == null || entityId == null)
				throw new IllegalArgumentException("Persistent boss encounter requires stable IDs.");
			if (templateId.isEmpty() || variantIndex < 0)
				throw new IllegalArgumentException("Persistent boss encounter has invalid variant data.");
			// Accepted pairs are rules 0 with 0 units and rules 2 with positive units. Example:
			// (2, 0) and (0, 50) both throw.
			if (!(encounterRulesVersion == LEGACY_ENCOUNTER_RULES_VERSION
					|| encounterRulesVersion == CURRENT_ENCOUNTER_RULES_VERSION)
					|| lockedEffectiveHealthUnits < 0L
					|| encounterRulesVersion == LEGACY_ENCOUNTER_RULES_VERSION
						&& lockedEffectiveHealthUnits != 0L
					|| encounterRulesVersion > LEGACY_ENCOUNTER_RULES_VERSION
						&& lockedEffectiveHealthUnits <= 0L)
				throw new IllegalArgumentException("Persistent boss encounter has invalid contribution rules.");
			String dimensionId = requireDimensionId(activeDimensionId);
			if (activeOrigin == null)
				throw new IllegalArgumentException("Persistent boss encounter requires an active origin.");

			this.activeEncounterId = encounterId;
			this.activeDimensionId = dimensionId;
			this.activeOrigin = activeOrigin.func_185334_h();
			this.activeEntityId = entityId;
			this.activeTemplateId = templateId;
			this.activeVariantIndex = variantIndex;
			this.lastTemplateId = templateId;
			this.lastVariantIndex = variantIndex;
			// Clamped rather than rejected: level 120 becomes 100 and a player count of 0 becomes
			// 1.
			this.lockedLevel = clamp(lockedLevel, DEFAULT_MIN_LEVEL, 100);
			this.lockedPlayerCount = Math.min(MAX_LOCKED_PLAYERS, Math.max(1, lockedPlayerCount));
			this.effectiveHealthMultiplier = requireEffectiveMultiplier(effectiveMultiplier);
			this.healthFraction = 1.0D;
			this.phase = 1;
			this.activeSinceTick = nonNegative(activeSinceTick);
			this.missingSinceTick = 0L;
			this.encounterRulesVersion = encounterRulesVersion;
			this.lockedEffectiveHealthUnits = lockedEffectiveHealthUnits;
			// A new encounter starts with an empty, unfrozen ledger at revision 0 and no cooldown.
			this.contributionRevision = 0L;
			this.totalDamageUnits = 0L;
			this.contributionDamage.clear();
			this.frozenLethalSnapshot = null;
			this.nextRespawnTick = 0L;
			this.owner.func_76185_a();
		}

		/**
		 * Rebinds to a replacement entity and clears the missing mark.
		 */
		public void bindRecoveredEntity(UUID entityId) {
			if (!hasActiveEncounter() || entityId == null)
				throw new IllegalStateException("Cannot bind an entity without an active encounter.");
			this.activeEntityId = entityId;
			this.missingSinceTick = 0L;
			this.owner.func_76185_a();
		}

		/**
		 * Ignored when idle. Input is clamped, and the data is marked dirty only if health moves
		 * by at least 0.0001 or the phase changes; 0.50000 to 0.50005 stores nothing.
		 */
		public void updateRuntime(double healthFraction, int phase) {
			if (!hasActiveEncounter())
				return;
			double safeHealth = clampFraction(healthFraction);
			int safePhase = clamp(phase, 1, MAX_PHASE);
			if (Math.abs(this.healthFraction - safeHealth) >= 0.0001D || this.phase != safePhase) {
				this.healthFraction = safeHealth;
				this.phase = safePhase;
				this.owner.func_76185_a();
			}
		}

		/**
		 * Each check and overflow-checked sum runs before any field changes. Damage with a null
		 * player, or from a new player once the map holds MAX_CONTRIBUTORS, adds to the total
		 * only. Example: locked 1000 and total 990, adding 20 gives 1010 and throws. Zero damage
		 * returns the current snapshot without a revision bump.
		 */
		public ContributionSnapshot recordContributionDamage(@Nullable UUID playerId, long damageUnits) {
			requireUpgradedContributionState();
			if (this.frozenLethalSnapshot != null)
				throw new IllegalStateException("Cannot change contributions after lethal state is frozen.");
			if (damageUnits < 0L)
				throw new IllegalArgumentException("Contribution damage cannot be negative.");
			if (damageUnits == 0L)
				return getContributionSnapshot();

			long nextTotal;
			long nextRevision;
			try {
				nextTotal = Math.addExact(this.totalDamageUnits, damageUnits);
				nextRevision = Math.addExact(this.contributionRevision, 1L);
			} catch (ArithmeticException overflow) {
				throw new IllegalArgumentException("Contribution damage exceeds checked long capacity.", overflow);
			}
			if (nextTotal > this.lockedEffectiveHealthUnits)
				throw new IllegalArgumentException("Contribution damage exceeds locked effective health.");

			Long existing = playerId == null ? null : this.contributionDamage.get(playerId);
			boolean canStoreNewPlayer = playerId != null
					&& (existing != null || this.contributionDamage.size() < MAX_CONTRIBUTORS);
			long nextPlayerTotal = 0L;
			if (canStoreNewPlayer) {
				try {
					nextPlayerTotal = Math.addExact(existing == null ? 0L : existing.longValue(), damageUnits);
				} catch (ArithmeticException overflow) {
					throw new IllegalArgumentException("Player contribution exceeds checked long capacity.", overflow);
				}
			}

			this.totalDamageUnits = nextTotal;
			if (canStoreNewPlayer)
				this.contributionDamage.put(playerId, nextPlayerTotal);
			this.contributionRevision = nextRevision;
			this.owner.func_76185_a();
			return getContributionSnapshot();
		}

		/**
		 * Validation runs before the revision comparison, so even a stale malformed copy throws.
		 * An older revision returns false, and an equal one must match exactly or throw. A newer
		 * one replaces the ledger and returns true.
		 */
		public boolean copyContributionDamage(long revision, long totalDamageUnits,
				Map<UUID, Long> copiedContributions) {
			requireUpgradedContributionState();
			if (this.frozenLethalSnapshot != null)
				throw new IllegalStateException("Cannot replace contributions after lethal state is frozen.");
			if (revision < 0L || totalDamageUnits < 0L || copiedContributions == null)
				throw new IllegalArgumentException("Contribution copy has invalid values.");

			Map<UUID, Long> canonicalCopy = validatedContributionCopy(copiedContributions);
			if (!validContributionTotals(this.lockedEffectiveHealthUnits, totalDamageUnits, canonicalCopy))
				throw new IllegalArgumentException("Contribution copy violates its locked damage totals.");
			if (revision < this.contributionRevision)
				return false;
			if (revision == this.contributionRevision) {
				if (totalDamageUnits != this.totalDamageUnits
						|| !canonicalCopy.equals(this.contributionDamage))
					throw new IllegalStateException("Equal contribution revisions contain different state.");
				return false;
			}

			this.contributionRevision = revision;
			this.totalDamageUnits = totalDamageUnits;
			this.contributionDamage.clear();
			this.contributionDamage.putAll(canonicalCopy);
			this.owner.func_76185_a();
			return true;
		}

		/**
		 * Requires a rules-2 encounter. Tops the total up to the locked health without attributing
		 * it to anyone, which also bumps the revision. Online players are then qualified against
		 * the locked health, which now equals the total. Example: locked 1000 gives a threshold of
		 * 200, so a player with 199 is left out.
		 */
		public FrozenLethalSnapshot freezeLethalSnapshot(UUID finalKillerId,
				Collection<UUID> validOnlinePlayerIds, long lethalGameTick) {
			requireUpgradedContributionState();
			if (finalKillerId == null || validOnlinePlayerIds == null || lethalGameTick < 0L)
				throw new IllegalArgumentException("Lethal contribution snapshot has invalid values.");

			// Remaining health is recorded without a contributor so the total reaches the locked health.
			if (this.totalDamageUnits < this.lockedEffectiveHealthUnits)
				recordContributionDamage(null, this.lockedEffectiveHealthUnits - this.totalDamageUnits);

			List<ParticipantDamage> participants = qualifyingParticipants(validOnlinePlayerIds);
			FrozenLethalSnapshot candidate = new FrozenLethalSnapshot(finalKillerId,
					this.totalDamageUnits, lethalGameTick, participants);
			// A repeated freeze with identical inputs returns the stored snapshot without a
			// revision bump; different inputs throw.
			if (this.frozenLethalSnapshot != null) {
				if (this.frozenLethalSnapshot.equals(candidate))
					return this.frozenLethalSnapshot;
				throw new IllegalStateException("Lethal contribution snapshot is already frozen.");
			}

			// Freezing advances the revision, so a mirror of the frozen state is seen as newer
			// than any unfrozen one.
			long nextRevision;
			try {
				nextRevision = Math.addExact(this.contributionRevision, 1L);
			} catch (ArithmeticException overflow) {
				throw new IllegalStateException("Contribution revision cannot advance.", overflow);
			}
			this.frozenLethalSnapshot = candidate;
			this.contributionRevision = nextRevision;
			this.owner.func_76185_a();
			return candidate;
		}

		/**
		 * The ledger is copied in canonical order, so later recording does not change a returned
		 * snapshot.
		 */
		public ContributionSnapshot getContributionSnapshot() {
			return new ContributionSnapshot(this.contributionRevision,
					this.totalDamageUnits, this.lockedEffectiveHealthUnits,
					canonicalContributionMap(this.contributionDamage), this.frozenLethalSnapshot);
		}

		/** Writes the active encounter id and its contribution state into the given tag. */
		public CompoundNBT writeContributionMirror(CompoundNBT tag) {
			// When the live state has no frozen snapshot, the key is removed so a reused tag
			// carries no stale snapshot.
			if (tag == null)
				throw new IllegalArgumentException("Contribution mirror target cannot be null.");
			requireUpgradedContributionState();
			tag.func_186854_a("EncounterId", this.activeEncounterId);
			tag.func_74768_a("EncounterRulesVersion", this.encounterRulesVersion);
			tag.func_74772_a("LockedEffectiveHealthUnits", this.lockedEffectiveHealthUnits);
			tag.func_74772_a("ContributionRevision", this.contributionRevision);
			tag.func_74772_a("TotalDamageUnits", this.totalDamageUnits);
			tag.func_218657_a("Contributions", writeParticipantRows(this.contributionDamage));
			if (this.frozenLethalSnapshot == null)
				tag.func_82580_o("FrozenLethalSnapshot");
			else
				tag.func_218657_a("FrozenLethalSnapshot", this.frozenLethalSnapshot.write(new CompoundNBT()));
			return tag;
		}

		/** Returns whether a newer snapshot was accepted; a frozen lethal snapshot is never replaced. */
		public boolean restoreContributionMirror(CompoundNBT tag) {
			requireUpgradedContributionState();
			if (tag == null || !tag.func_186855_b("EncounterId")
					|| !tag.func_150297_b("EncounterRulesVersion", TAG_NUMBER)
					|| !tag.func_150297_b("LockedEffectiveHealthUnits", TAG_NUMBER)
					|| !tag.func_150297_b("ContributionRevision", TAG_NUMBER)
					|| !tag.func_150297_b("TotalDamageUnits", TAG_NUMBER)
					|| !tag.func_150297_b("Contributions", TAG_LIST))
				throw new IllegalArgumentException("Contribution mirror is missing required fields.");
			// The mirror must belong to the same encounter id, rules version and locked health.
			if (!this.activeEncounterId.equals(tag.func_186857_a("EncounterId"))
					|| tag.func_74762_e("EncounterRulesVersion") != this.encounterRulesVersion
					|| tag.func_74763_f("LockedEffectiveHealthUnits") != this.lockedEffectiveHealthUnits)
				throw new IllegalArgumentException("Contribution mirror belongs to a different encounter.");

			long revision = tag.func_74763_f("ContributionRevision");
			long totalDamage = tag.func_74763_f("TotalDamageUnits");
			if (revision < 0L || totalDamage < 0L)
				throw new IllegalArgumentException("Contribution mirror has negative values.");

			Map<UUID, Long> rows = new LinkedHashMap<>();
			if (!readParticipantRows(rawList(tag, "Contributions"), rows, MAX_CONTRIBUTORS, false)
					|| !validContributionTotals(this.lockedEffectiveHealthUnits, totalDamage, rows))
				throw new IllegalArgumentException("Contribution mirror has malformed damage state.");

			// The mirrored snapshot is checked against the mirrored rows and total, not the live
			// ledger.
			FrozenLethalSnapshot snapshot = null;
			if (tag.func_74764_b("FrozenLethalSnapshot")) {
				if (!tag.func_150297_b("FrozenLethalSnapshot", TAG_COMPOUND))
					throw new IllegalArgumentException("Contribution mirror has malformed lethal state.");
				snapshot = FrozenLethalSnapshot.read(tag.func_74775_l("FrozenLethalSnapshot"),
						totalDamage, rows);
				if (snapshot == null)
					throw new IllegalArgumentException("Contribution mirror has invalid lethal state.");
			}
			Map<UUID, Long> copiedRows = canonicalContributionMap(rows);

			// An older revision is ignored, and an equal one must match completely or throw. A
			// newer one cannot replace a frozen snapshot already held here, but can bring in a
			// frozen snapshot when none is held.
			if (revision < this.contributionRevision)
				return false;
			if (revision == this.contributionRevision) {
				if (totalDamage == this.totalDamageUnits && copiedRows.equals(this.contributionDamage)
						&& equalNullable(snapshot, this.frozenLethalSnapshot))
					return false;
				throw new IllegalStateException("Equal contribution mirror revisions disagree.");
			}
			if (this.frozenLethalSnapshot != null)
				throw new IllegalStateException("A frozen saved snapshot cannot be replaced.");

			this.contributionRevision = revision;
			this.totalDamageUnits = totalDamage;
			this.contributionDamage.clear();
			this.contributionDamage.putAll(copiedRows);
			this.frozenLethalSnapshot = snapshot;
			this.owner.func_76185_a();
			return true;
		}

		@Nullable
		public FrozenLethalSnapshot getFrozenLethalSnapshot() {
			return this.frozenLethalSnapshot;
		}

		/**
		 * Null ids throw and duplicates collapse. Only players with a ledger entry meeting the
		 * threshold are kept, and sorting by UUID_ORDER makes the list independent of input order,
		 * so repeated freezes compare equal.
		 */
		private List<ParticipantDamage> qualifyingParticipants(Collection<UUID> validOnlinePlayerIds) {
			Set<UUID> eligibleOnline = new LinkedHashSet<>();
			for (UUID playerId : validOnlinePlayerIds) {
				if (playerId == null)
					throw new IllegalArgumentException("Lethal participant id cannot be null.");
				eligibleOnline.add(playerId);
			}

			List<ParticipantDamage> participants = new ArrayList<>();
			for (UUID playerId : eligibleOnline) {
				Long damage = this.contributionDamage.get(playerId);
				if (damage != null
						&& isContributionEligible(damage.longValue(), this.lockedEffectiveHealthUnits))
					participants.add(new ParticipantDamage(playerId, damage.longValue()));
			}
			Collections.sort(participants, new Comparator<ParticipantDamage>() {
				@Override
				public int compare(ParticipantDamage left, ParticipantDamage right) {
					return UUID_ORDER.compare(left.playerId, right.playerId);
				}
			});
			return participants;
		}

		/**
		 * Guards ledger operations: they need an active encounter with rules above version 0 and
		 * positive locked health.
		 */
		private void requireUpgradedContributionState() {
			if (!hasActiveEncounter())
				throw new IllegalStateException("Persistent boss site has no active encounter.");
			if (this.encounterRulesVersion <= LEGACY_ENCOUNTER_RULES_VERSION
					|| this.lockedEffectiveHealthUnits <= 0L)
				throw new IllegalStateException("Legacy encounter has no contribution ledger.");
		}

		/**
		 * Only the first call while active records a time; later calls keep it. A tick of 0 or
		 * less is stored as 1, so 0 keeps meaning "not missing".
		 */
		public void markMissing(long tick) {
			if (hasActiveEncounter() && this.missingSinceTick <= 0L) {
				this.missingSinceTick = Math.max(1L, tick);
				this.owner.func_76185_a();
			}
		}

		/**
		 * Marks dirty only when a missing time was set.
		 */
		public void clearMissing() {
			if (this.missingSinceTick != 0L) {
				this.missingSinceTick = 0L;
				this.owner.func_76185_a();
			}
		}

		/**
		 * Returns false for null or an id already recorded. Past MAX_PROCESSED_DEATHS the oldest
		 * receipts are evicted, so an evicted id can be recorded again later.
		 */
		public boolean recordProcessedDeath(UUID encounterId) {
			if (encounterId == null || this.processedDeaths.contains(encounterId))
				return false;
			this.processedDeaths.add(encounterId);
			while (this.processedDeaths.size() > MAX_PROCESSED_DEATHS)
				this.processedDeaths.remove(this.processedDeaths.iterator().next());
			this.owner.func_76185_a();
			return true;
		}

		public boolean isDeathProcessed(UUID encounterId) {
			return encounterId != null && this.processedDeaths.contains(encounterId);
		}

		/**
		 * Returns a copy; changes must go through setMultiMemberState.
		 */
		public CompoundNBT getMultiMemberState() {
			return this.multiMemberState.func_74737_b();
		}

		/**
		 * Stores a copy and marks dirty only when the content differs.
		 */
		public void setMultiMemberState(CompoundNBT state) {
			if (!this.multiMemberState.equals(state)) {
				this.multiMemberState = state.func_74737_b();
				this.owner.func_76185_a();
			}
		}

		/**
		 * Clears all active fields and sets the cooldown, clamped to at least 0; last template,
		 * receipts and the disabled flag are kept.
		 */
		public void finishEncounter(long nextRespawnTick) {
			clearActiveFields();
			this.nextRespawnTick = nonNegative(nextRespawnTick);
			this.owner.func_76185_a();
		}

		public void setNextRespawnTick(long nextRespawnTick) {
			this.nextRespawnTick = nonNegative(nextRespawnTick);
			this.owner.func_76185_a();
		}

		public String getSiteId() {
			return this.siteId;
		}

		public boolean isDisabled() {
			return this.disabled;
		}

		public String getDisabledReason() {
			return this.disabledReason;
		}

		/**
		 * Public entry to disable(), letting callers outside this class take a site out of service
		 * with a reason.
		 */
		public void disableForValidation(String reason) {
			disable(reason);
		}

		public String getLastTemplateId() {
			return this.lastTemplateId;
		}

		public int getLastVariantIndex() {
			return this.lastVariantIndex;
		}

		public boolean hasActiveEncounter() {
			return this.activeEncounterId != null;
		}

		@Nullable
		public UUID getActiveEncounterId() {
			return this.activeEncounterId;
		}

		public String getActiveDimensionId() {
			return this.activeDimensionId;
		}

		@Nullable
		public BlockPos getActiveOrigin() {
			return this.activeOrigin;
		}

		@Nullable
		public UUID getActiveEntityId() {
			return this.activeEntityId;
		}

		@Nullable
		public UUID getSinglePlayerOwnerId() {
			return this.singlePlayerOwnerId;
		}

		/**
		 * Requires an active encounter and a player; the owner is cleared with the other active
		 * fields.
		 */
		public void markSinglePlayerEncounter(UUID playerId) {
			if (!hasActiveEncounter() || playerId == null)
				throw new IllegalStateException("A single-player owner requires an active encounter.");
			this.singlePlayerOwnerId = playerId;
			this.owner.func_76185_a();
		}

		public String getActiveTemplateId() {
			return this.activeTemplateId;
		}

		public int getActiveVariantIndex() {
			return this.activeVariantIndex;
		}

		public int getLockedLevel() {
			return this.lockedLevel;
		}

		public int getLockedPlayerCount() {
			return this.lockedPlayerCount;
		}

		public double getEffectiveHealthMultiplier() {
			return this.effectiveHealthMultiplier;
		}

		public double getHealthFraction() {
			return this.healthFraction;
		}

		public int getPhase() {
			return this.phase;
		}

		public long getActiveSinceTick() {
			return this.activeSinceTick;
		}

		public long getMissingSinceTick() {
			return this.missingSinceTick;
		}

		public int getEncounterRulesVersion() {
			return this.encounterRulesVersion;
		}

		/**
		 * False when idle, even though an idle site's rules field is also 0.
		 */
		public boolean isLegacyRulesEncounter() {
			return hasActiveEncounter()
					&& this.encounterRulesVersion == LEGACY_ENCOUNTER_RULES_VERSION;
		}

		public long getLockedEffectiveHealthUnits() {
			return this.lockedEffectiveHealthUnits;
		}

		public long getContributionRevision() {
			return this.contributionRevision;
		}

		public long getTotalDamageUnits() {
			return this.totalDamageUnits;
		}

		public long getNextRespawnTick() {
			return this.nextRespawnTick;
		}

		/**
		 * A blank reason gets a default and long reasons are cut to 256 characters. Active fields
		 * are cleared and the cooldown set to Long.MAX_VALUE. The flag persists through write()
		 * and read().
		 */
		private void disable(String reason) {
			this.disabled = true;
			String safe = reason == null ? "" : reason.trim();
			if (safe.isEmpty())
				safe = "Persistent boss site failed save validation.";
			this.disabledReason = safe.length() > MAX_DISABLED_REASON_LENGTH
					? safe.substring(0, MAX_DISABLED_REASON_LENGTH) : safe;
			clearActiveFields();
			this.nextRespawnTick = Long.MAX_VALUE;
			this.owner.func_76185_a();
		}

		/**
		 * Resets the active encounter to the same defaults as the field initializers; disabled
		 * state, last template, cooldown and receipts are left as they are.
		 */
		private void clearActiveFields() {
			this.multiMemberState = new CompoundNBT();
			this.activeEncounterId = null;
			this.activeDimensionId = "";
			this.activeOrigin = null;
			this.activeEntityId = null;
			this.singlePlayerOwnerId = null;
			this.activeTemplateId = "";
			this.activeVariantIndex = -1;
			this.lockedLevel = DEFAULT_MIN_LEVEL;
			this.lockedPlayerCount = 1;
			this.effectiveHealthMultiplier = 1.0D;
			this.healthFraction = 1.0D;
			this.phase = 1;
			this.activeSinceTick = 0L;
			this.missingSinceTick = 0L;
			this.encounterRulesVersion = LEGACY_ENCOUNTER_RULES_VERSION;
			this.lockedEffectiveHealthUnits = 0L;
			this.contributionRevision = 0L;
			this.totalDamageUnits = 0L;
			this.contributionDamage.clear();
			this.frozenLethalSnapshot = null;
		}
	}
}
