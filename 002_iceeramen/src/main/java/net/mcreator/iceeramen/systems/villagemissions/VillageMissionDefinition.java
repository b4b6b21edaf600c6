/*
 * Loads, checks and saves village mission definitions. parse turns one JSON mission into an
 * immutable definition, checking each field and its nested objectives, item requirements, actors
 * and points, and throws (mostly IllegalArgumentException) at the first rule broken. toSnapshotNbt
 * writes a definition into a CompoundNBT, and fromSnapshotNbt rebuilds it from that tag. The
 * rebuild repeats the procurement checks and, when the loaded content has the same id, takes
 * interaction metadata from its matching objectives where the tag lacks it. Procurement offers are
 * held to one TURN_IN_ITEMS objective whose item totals and time limit depend on rank, with extra
 * limits on fish. withEra and inEra narrow and filter definitions by era.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.CoordinateStatus;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.InteractionAction;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.InteractionVisual;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.MissionCategory;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.MissionOfferFamily;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.MissionRank;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.MissionScope;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.ObjectiveType;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.VillageId;
import net.mcreator.iceeramen.systems.villagemissions.duty.DutyEra;
import net.mcreator.iceeramen.systems.villagemissions.duty.DutyThemes;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.ResourceLocation;

/**
 * The constructor is private, so instances come only from parse, fromSnapshotNbt and withEra. Each
 * of these passes through the constructor, which copies every list into an unmodifiable one.
 */
public final class VillageMissionDefinition {
	public final ResourceLocation id;
	public final int schemaVersion;
	public final int revision;
	public final VillageId village;
	public final MissionRank rank;
	public final MissionCategory category;
	public final MissionScope scope;
	public final MissionOfferFamily offerFamily;
	public final String title;
	public final String briefing;
	public final boolean enabled;
	public final boolean liveEvent;
	public final int minimumLevel;
	public final int minimumStanding;
	public final int timeLimitSeconds;
	public final int cooldownSeconds;
	public final int weight;
	public final int standingReward;
	/**
	 * Share of XP granted on completion. parse caps it at the larger of 0.4 (0.6 for live events)
	 * and the rank's default fraction.
	 */
	public final double xpFraction;
	/**
	 * Kept between 0 and 1,000,000 by both parse (via bounded) and fromSnapshotNbt.
	 */
	public final long ryoReward;
	public final String locationId;
	public final String loreSeries;
	public final String prerequisiteFlag;
	public final String successFlag;
	public final List<Objective> objectives;
	/**
	 * Never empty after parse, which fills in DutyEra.ALL when "eras" is absent. A snapshot can
	 * rebuild it empty when no stored era name parses, and inEra then admits every era.
	 */
	public final List<DutyEra> eras;
	public final List<String> themes;
	public final List<String> factions;
	public final List<String> sites;
	/**
	 * Either empty or 1-64 characters of lower-case letters, digits and underscores when parsed
	 * from JSON.
	 */
	public final String region;
	/**
	 * Only written to a snapshot when true, so an absent key reads back as false.
	 */
	public final boolean generated;

	private VillageMissionDefinition(ResourceLocation id, int schemaVersion, int revision, VillageId village,
			MissionRank rank, MissionCategory category, MissionScope scope, MissionOfferFamily offerFamily, String title,
			String briefing,
			boolean enabled, boolean liveEvent, int minimumLevel, int minimumStanding, int timeLimitSeconds,
			int cooldownSeconds,
			int weight, int standingReward, double xpFraction, long ryoReward, String locationId, String loreSeries,
			String prerequisiteFlag, String successFlag, List<Objective> objectives, List<DutyEra> eras,
			List<String> themes, List<String> factions, List<String> sites, String region, boolean generated) {
		this.id = id;
		this.schemaVersion = schemaVersion;
		this.revision = revision;
		this.village = village;
		this.rank = rank;
		this.category = category;
		this.scope = scope;
		this.offerFamily = offerFamily;
		this.title = title;
		this.briefing = briefing;
		this.enabled = enabled;
		this.liveEvent = liveEvent;
		this.minimumLevel = minimumLevel;
		this.minimumStanding = minimumStanding;
		this.timeLimitSeconds = timeLimitSeconds;
		this.cooldownSeconds = cooldownSeconds;
		this.weight = weight;
		this.standingReward = standingReward;
		this.xpFraction = xpFraction;
		this.ryoReward = ryoReward;
		this.locationId = locationId;
		this.loreSeries = loreSeries;
		this.prerequisiteFlag = prerequisiteFlag;
		this.successFlag = successFlag;
		// Copying into new unmodifiable lists means later changes to the caller's lists do not
		// reach this definition, and callers cannot modify the exposed fields.
		this.objectives = Collections.unmodifiableList(new ArrayList<>(objectives));
		// Eras are held in the order DutyEra.sorted returns, which is also the order joined()
		// writes into the snapshot's "Eras" string.
		this.eras = DutyEra.sorted(eras);
		this.themes = Collections.unmodifiableList(new ArrayList<>(themes));
		this.factions = Collections.unmodifiableList(new ArrayList<>(factions));
		this.sites = Collections.unmodifiableList(new ArrayList<>(sites));
		// A null region becomes empty, so the isEmpty test in toSnapshotNbt never meets null;
		// fromSnapshotNbt relies on this when a tag has no "Region".
		this.region = region == null ? "" : region;
		this.generated = generated;
	}

	/** True when this mission is available in {@code era} (a null era or an empty era list admits every mission). */
	public boolean inEra(DutyEra era) {
		return era == null || eras.isEmpty() || eras.contains(era);
	}

	/**
	 * This definition narrowed to a single era it covers; returns itself when the era is null,
	 * not covered, or already the only one.
	 */
	public VillageMissionDefinition withEra(DutyEra onlyEra) {
		// Returning this when the era is already the only one avoids building an identical copy.
		// Returning this for an uncovered era keeps the full list rather than producing a
		// definition for an era it never had.
		if (onlyEra == null || !eras.contains(onlyEra) || eras.size() == 1) {
			return this;
		}
		// Every field except eras is passed through unchanged. The constructor re-wraps the lists,
		// so the copy shares no mutable list with this instance.
		return new VillageMissionDefinition(id, schemaVersion, revision, village, rank, category, scope,
				offerFamily, title, briefing, enabled,
				liveEvent, minimumLevel, minimumStanding, timeLimitSeconds, cooldownSeconds, weight, standingReward,
				xpFraction, ryoReward, locationId, loreSeries, prerequisiteFlag, successFlag, objectives,
				Collections.singletonList(onlyEra), themes, factions, sites, region, generated);
	}

	/**
	 * Builds a definition from one JSON mission. fallbackId names the mission when the JSON has no
	 * "id" and labels the schema error. Objectives are parsed before the mission-level numbers,
	 * and procurement rules are checked before eras and tags are read.
	 */
	public static VillageMissionDefinition parse(ResourceLocation fallbackId, JsonObject json) {
		// A missing schemaVersion counts as 1, so only an explicit other value is rejected.
		int schemaVersion = integer(json, "schemaVersion", 1);
		if (schemaVersion != 1) {
			throw new IllegalArgumentException(
					"Unsupported mission schema " + schemaVersion + " for " + fallbackId);
		}
		// An explicit "id" replaces fallbackId in every later error message and in the default
		// "location".
		ResourceLocation id = json.has("id") ? new ResourceLocation(text(json, "id", "")) : fallbackId;
		VillageId village = requiredEnum(VillageId.class, text(json, "village", ""), id, "village");
		MissionRank rank = requiredEnum(MissionRank.class, text(json, "rank", ""), id, "rank");
		MissionCategory category = requiredEnum(MissionCategory.class, text(json, "category", ""), id, "category");
		// Enum fields are trimmed and upper-cased by requiredEnum, so "solo" and " Solo " both
		// give SOLO. Scope and offerFamily have defaults; village, rank and category do not, and
		// their empty default fails.
		MissionScope scope = requiredEnum(MissionScope.class, text(json, "scope", "SOLO"), id, "scope");
		MissionOfferFamily offerFamily = requiredEnum(MissionOfferFamily.class,
				text(json, "offerFamily", MissionOfferFamily.STANDARD.name()), id, "offerFamily");
		String title = requiredText(json, "title", id);
		String briefing = requiredText(json, "briefing", id);
		JsonArray array = json.getAsJsonArray("objectives");
		// Between 1 and 16 objectives. A missing array and an empty one fail the same way.
		if (array == null || array.size() == 0 || array.size() > 16) {
			throw new IllegalArgumentException("Mission " + id + " requires 1-16 objectives");
		}
		List<Objective> objectives = new ArrayList<>();
		for (JsonElement element : array) {
			objectives.add(Objective.parse(id, element.getAsJsonObject()));
		}
		// The default comes from the rank. An explicit value must still fall within 1-100.
		int minimumLevel = integer(json, "minimumLevel", rank.minimumLevel);
		if (minimumLevel < 1 || minimumLevel > 100) {
			throw new IllegalArgumentException("Mission " + id + " has invalid minimumLevel");
		}
		boolean liveEvent = bool(json, "liveEvent", false);
		// Procurement offers use the rank's separate procurement fraction as their default.
		double defaultXpFraction = offerFamily == MissionOfferFamily.PROCUREMENT
				? rank.procurementXpFraction : rank.xpFraction;
		double xpFraction = decimal(json, "xpFraction", defaultXpFraction);
		// Example: a non-live mission whose default is 0.25 may set at most 0.4, so 0.5 is
		// rejected. A default above 0.4 raises the cap to the default itself. NaN and infinities
		// fail the isFinite test.
		double maxXpFraction = Math.max(liveEvent ? 0.6 : 0.4, defaultXpFraction);
		if (!Double.isFinite(xpFraction) || xpFraction < 0 || xpFraction > maxXpFraction) {
			throw new IllegalArgumentException("Mission " + id + " has invalid xpFraction");
		}
		// Defaults to 900 seconds and must lie within 30-21600. Procurement missions are then held
		// to one exact value per rank.
		int timeLimitSeconds = bounded(json, "timeLimitSeconds", 900, 30, 21600);
		String prerequisiteFlag = text(json, "prerequisiteFlag", "");
		// Runs on the same time limit and prerequisite flag that are stored below, so the stored
		// contract is the one that was checked.
		validateProcurementContract(id, rank, category, scope, offerFamily, liveEvent,
				timeLimitSeconds, prerequisiteFlag, objectives);
		List<DutyEra> eras = new ArrayList<>();
		// An "eras" array that is present but empty is an error. Leaving the key out means every
		// era.
		if (json.has("eras")) {
			for (JsonElement element : json.getAsJsonArray("eras")) {
				eras.add(DutyEra.require(element.getAsString(), "Mission " + id));
			}
			if (eras.isEmpty()) {
				throw new IllegalArgumentException("Mission " + id + " lists no eras");
			}
		} else {
			eras.addAll(DutyEra.ALL);
		}
		List<String> themes = DutyThemes.require(strings(json, "themes"), "Mission " + id);
		List<String> factions = tagIds(json, "factions", id);
		List<String> sites = tagIds(json, "sites", id);
		// Trimmed before matching, so " north_coast " is stored as "north_coast". Upper case or a
		// hyphen is rejected.
		String region = text(json, "region", "").trim();
		if (!region.isEmpty() && !region.matches("[a-z0-9_]{1,64}")) {
			throw new IllegalArgumentException("Mission " + id + " has invalid region " + region);
		}
		// Remaining fields are read inline. revision must be at least 1, cooldown defaults to 900
		// and cannot be negative, and weight and standingReward lie in 0-10000. standingReward
		// defaults to twice the rank's baseScore. location defaults to the mission id, and
		// loreSeries defaults to the lower-cased village name plus "_board".
		return new VillageMissionDefinition(
				id,
				schemaVersion,
				positive(json, "revision", 1),
				village,
				rank,
				category,
				scope,
				offerFamily,
				title,
				briefing,
				bool(json, "enabled", true),
				liveEvent,
				minimumLevel,
				nonNegative(json, "minimumStanding", 0),
				timeLimitSeconds,
				nonNegative(json, "cooldownSeconds", 900),
				bounded(json, "weight", 10, 0, 10000),
				bounded(json, "standingReward", rank.baseScore * 2, 0, 10000),
				xpFraction,
				bounded(json, "ryoReward", (int) VillageMissionRyoPolicy.defaultReward(rank), 0, 1000000),
				text(json, "location", id.toString()),
				text(json, "loreSeries", village.name().toLowerCase(Locale.ROOT) + "_board"),
				prerequisiteFlag,
				text(json, "successFlag", ""),
				objectives,
				eras,
				themes,
				factions,
				sites,
				region,
				bool(json, "generated", false));
	}

	/**
	 * Reads a JSON string array. An absent key gives an empty list, and each element goes through
	 * Gson's getAsString.
	 */
	private static List<String> strings(JsonObject json, String key) {
		List<String> out = new ArrayList<>();
		if (!json.has(key)) {
			return out;
		}
		for (JsonElement element : json.getAsJsonArray(key)) {
			out.add(element.getAsString());
		}
		return out;
	}

	/**
	 * Trims each entry, requires 1-64 characters from [a-z0-9_.], and drops repeats while keeping
	 * first-seen order. Example: ["port", " port ", "dock"] gives ["port", "dock"]. The error
	 * message quotes the untrimmed entry.
	 */
	private static List<String> tagIds(JsonObject json, String key, ResourceLocation id) {
		List<String> out = new ArrayList<>();
		for (String raw : strings(json, key)) {
			String tag = raw.trim();
			if (!tag.matches("[a-z0-9_.]{1,64}")) {
				throw new IllegalArgumentException(
						"Mission " + id + " has invalid " + key + " entry '" + raw + "'");
			}
			if (!out.contains(tag)) {
				out.add(tag);
			}
		}
		return out;
	}

	/**
	 * Comma-joins values by their toString, without escaping. Example: [a, b] gives "a,b", and an
	 * empty list gives "". readStrings splits this back apart.
	 */
	private static String joined(List<?> values) {
		StringBuilder out = new StringBuilder();
		for (Object value : values) {
			if (out.length() > 0) {
				out.append(',');
			}
			out.append(value);
		}
		return out.toString();
	}

	/**
	 * Inverse of joined. An empty stored value gives an empty list.
	 */
	private static List<String> readStrings(CompoundNBT tag, String key) {
		List<String> out = new ArrayList<>();
		String packed = tag.func_74779_i(key);
		if (packed.isEmpty()) {
			return out;
		}
		for (String part : packed.split(",")) {
			// Empty pieces, as in "a,,b" or a trailing comma, are skipped instead of becoming
			// empty entries.
			if (!part.isEmpty()) {
				out.add(part);
			}
		}
		return out;
	}

	/**
	 * Writes the full contract, including each objective through Objective.toNbt. enabled is not
	 * written, and fromSnapshotNbt rebuilds every snapshot as enabled. Themes, Factions, Sites,
	 * Region and Generated are only written when non-empty or true; on reading, a missing key
	 * gives the same empty list, empty string or false.
	 */
	public CompoundNBT toSnapshotNbt() {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74778_a("Id", id.toString());
		tag.func_74768_a("Schema", schemaVersion);
		tag.func_74768_a("Revision", revision);
		tag.func_74778_a("Village", village.name());
		tag.func_74778_a("Rank", rank.name());
		tag.func_74778_a("Category", category.name());
		tag.func_74778_a("Scope", scope.name());
		tag.func_74778_a("OfferFamily", offerFamily.name());
		tag.func_74778_a("Title", title);
		tag.func_74778_a("Briefing", briefing);
		tag.func_74757_a("LiveEvent", liveEvent);
		tag.func_74768_a("MinimumLevel", minimumLevel);
		tag.func_74768_a("MinimumStanding", minimumStanding);
		tag.func_74768_a("TimeLimitSeconds", timeLimitSeconds);
		tag.func_74768_a("CooldownSeconds", cooldownSeconds);
		tag.func_74768_a("Weight", weight);
		tag.func_74768_a("StandingReward", standingReward);
		tag.func_74780_a("XpFraction", xpFraction);
		tag.func_74772_a("RyoReward", ryoReward);
		tag.func_74778_a("Location", locationId);
		tag.func_74778_a("LoreSeries", loreSeries);
		tag.func_74778_a("PrerequisiteFlag", prerequisiteFlag);
		tag.func_74778_a("SuccessFlag", successFlag);
		ListNBT list = new ListNBT();
		for (Objective objective : objectives) {
			list.add(objective.toNbt());
		}
		tag.func_218657_a("Objectives", list);
		// Eras are always written, even when empty, as the comma-joined era values.
		tag.func_74778_a("Eras", joined(eras));
		if (!themes.isEmpty()) {
			tag.func_74778_a("Themes", joined(themes));
		}
		if (!factions.isEmpty()) {
			tag.func_74778_a("Factions", joined(factions));
		}
		if (!sites.isEmpty()) {
			tag.func_74778_a("Sites", joined(sites));
		}
		if (!region.isEmpty()) {
			tag.func_74778_a("Region", region);
		}
		if (generated) {
			tag.func_74757_a("Generated", true);
		}
		return tag;
	}

	/** Rebuilds a snapshot, using the currently loaded content with the same id as the metadata source. */
	public static VillageMissionDefinition fromSnapshotNbt(CompoundNBT tag) {
		return fromSnapshotNbt(tag,
				VillageMissionContent.get(tag.func_74779_i("Id")));
	}

	/**
	 * Rebuilds a contract from save data. The current content, when its id matches, only supplies
	 * fallback interaction metadata for objectives; the stored values define the contract.
	 */
	static VillageMissionDefinition fromSnapshotNbt(CompoundNBT tag,
			VillageMissionDefinition currentContent) {
		// Content with a different id is ignored, so objective metadata can never come from an
		// unrelated mission.
		VillageMissionDefinition snapshotContent =
				currentContent != null && currentContent.id.toString().equals(tag.func_74779_i("Id"))
						? currentContent : null;
		List<Objective> objectives = new ArrayList<>();
		// Objectives are read as a list of compound tags (NBT type 10), in stored order.
		ListNBT list = tag.func_150295_c("Objectives", 10);
		for (int index = 0; index < list.size(); index++) {
			CompoundNBT objectiveTag = list.func_150305_b(index);
			// Each stored objective is paired with the loaded objective of the same id, if any.
			// Objective.fromNbt uses it only for interaction fields the tag lacks.
			objectives.add(Objective.fromNbt(objectiveTag,
					findObjective(snapshotContent, objectiveTag.func_74779_i("Id"))));
		}
		// valueOf is exact and case-sensitive. An unknown or missing rank, category, scope or
		// village name throws and the whole snapshot is rejected.
		MissionRank rank = MissionRank.valueOf(tag.func_74779_i("Rank"));
		// Tags without OfferFamily are read as STANDARD, matching the JSON default.
		MissionOfferFamily offerFamily = tag.func_74764_b("OfferFamily")
				? MissionOfferFamily.valueOf(tag.func_74779_i("OfferFamily"))
				: MissionOfferFamily.STANDARD;
		// A missing RyoReward falls back to the rank's policy default. A stored value outside
		// 0-1,000,000 is rejected rather than clamped.
		long ryoReward = tag.func_74764_b("RyoReward") ? tag.func_74763_f("RyoReward")
				: VillageMissionRyoPolicy.defaultReward(rank);
		if (ryoReward < 0 || ryoReward > 1000000L) {
			throw new IllegalArgumentException("Mission snapshot has invalid RyoReward.");
		}
		ResourceLocation missionId = new ResourceLocation(tag.func_74779_i("Id"));
		MissionCategory category = MissionCategory.valueOf(tag.func_74779_i("Category"));
		MissionScope scope = MissionScope.valueOf(tag.func_74779_i("Scope"));
		String prerequisiteFlag = tag.func_74779_i("PrerequisiteFlag");
		// Procurement rules are re-checked against the stored values. A snapshot that breaks them,
		// such as a TURN_IN_ITEMS objective under a STANDARD offer, fails to load.
		validateProcurementContract(missionId, rank, category, scope, offerFamily,
				tag.func_74767_n("LiveEvent"), tag.func_74762_e("TimeLimitSeconds"), prerequisiteFlag,
				objectives);
		// enabled is forced to true. A missing LoreSeries is rebuilt from the stored village name
		// the same way parse builds its default. All other numbers are taken as stored.
		return new VillageMissionDefinition(
				missionId,
				tag.func_74762_e("Schema"),
				tag.func_74762_e("Revision"),
				VillageId.valueOf(tag.func_74779_i("Village")),
				rank,
				category,
				scope,
				offerFamily,
				tag.func_74779_i("Title"),
				tag.func_74779_i("Briefing"),
				true,
				tag.func_74767_n("LiveEvent"),
				tag.func_74762_e("MinimumLevel"),
				tag.func_74762_e("MinimumStanding"),
				tag.func_74762_e("TimeLimitSeconds"),
				tag.func_74762_e("CooldownSeconds"),
				tag.func_74762_e("Weight"),
				tag.func_74762_e("StandingReward"),
				tag.func_74769_h("XpFraction"),
				ryoReward,
				tag.func_74779_i("Location"),
				tag.func_74764_b("LoreSeries") ? tag.func_74779_i("LoreSeries")
						: tag.func_74779_i("Village").toLowerCase(Locale.ROOT) + "_board",
				prerequisiteFlag,
				tag.func_74779_i("SuccessFlag"),
				objectives,
				snapshotEras(tag),
				readStrings(tag, "Themes"),
				readStrings(tag, "Factions"),
				readStrings(tag, "Sites"),
				tag.func_74779_i("Region"),
				tag.func_74767_n("Generated"));
	}

	/**
	 * Reads the stored era set, skipping unknown values; an empty result admits every era in
	 * {@link #inEra}.
	 */
	private static List<DutyEra> snapshotEras(CompoundNBT tag) {
		List<DutyEra> eras = new ArrayList<>();
		for (String packed : readStrings(tag, "Eras")) {
			DutyEra era = DutyEra.parse(packed);
			if (era != null) {
				eras.add(era);
			}
		}
		return eras;
	}

	/**
	 * Linear search by exact id that returns the first match. Null content or a null or empty id
	 * yields null, meaning "no metadata source".
	 */
	private static Objective findObjective(VillageMissionDefinition content, String objectiveId) {
		if (content == null || objectiveId == null || objectiveId.isEmpty()) {
			return null;
		}
		for (Objective objective : content.objectives) {
			if (objective.id.equals(objectiveId)) {
				return objective;
			}
		}
		return null;
	}

	/**
	 * Enforces the procurement contract on both the JSON and the snapshot path. A non-procurement
	 * offer is only barred from TURN_IN_ITEMS objectives. A procurement offer must be non-live,
	 * ungated, DELIVERY and SOLO, with exactly one TURN_IN_ITEMS objective whose line count, item
	 * total and time limit match its rank.
	 */
	private static void validateProcurementContract(ResourceLocation missionId, MissionRank rank,
			MissionCategory category, MissionScope scope,
			MissionOfferFamily offerFamily, boolean liveEvent, int timeLimitSeconds,
			String prerequisiteFlag,
			List<Objective> objectives) {
		boolean hasTurnIn = false;
		for (Objective objective : objectives) {
			if (objective.type == ObjectiveType.TURN_IN_ITEMS) {
				hasTurnIn = true;
			}
		}
		// TURN_IN_ITEMS objectives may appear only under the PROCUREMENT offer family.
		if (offerFamily != MissionOfferFamily.PROCUREMENT) {
			if (hasTurnIn) {
				throw new IllegalArgumentException("Mission " + missionId
						+ " TURN_IN_ITEMS objective requires offerFamily PROCUREMENT");
			}
			return;
		}
		// A null flag is rejected, and so is any flag that is not blank after trimming. Only an
		// empty or all-space prerequisite counts as ungated.
		if (liveEvent || prerequisiteFlag == null || !prerequisiteFlag.trim().isEmpty()) {
			throw new IllegalArgumentException("Procurement mission " + missionId
					+ " must be ordinary and ungated");
		}
		if (category != MissionCategory.DELIVERY || scope != MissionScope.SOLO) {
			throw new IllegalArgumentException(
					"Procurement mission " + missionId
							+ " must use DELIVERY category and SOLO scope");
		}
		if (objectives.size() != 1 || objectives.get(0).type != ObjectiveType.TURN_IN_ITEMS) {
			throw new IllegalArgumentException("Procurement mission " + missionId
					+ " requires exactly one TURN_IN_ITEMS objective");
		}
		Objective objective = objectives.get(0);
		int requirementLines = objective.requirements.size();
		int requiredItems = objective.target;
		int minimum;
		int maximum;
		int maximumLines;
		int timeLimit;
		// Per-rank limits as (item total range, maximum lines, required seconds): D 16-16, 1,
		// 1800; C 16-32, 1, 2700; B 32-64, 2, 4500; A 64-96, 2, 7200; S 96-128, 3, 10800. Any
		// other rank is unsupported.
		switch (rank) {
			case D:
				minimum = maximum = 16;
				maximumLines = 1;
				timeLimit = 1800;
				break;
			case C:
				minimum = 16;
				maximum = 32;
				maximumLines = 1;
				timeLimit = 2700;
				break;
			case B:
				minimum = 32;
				maximum = 64;
				maximumLines = 2;
				timeLimit = 4500;
				break;
			case A:
				minimum = 64;
				maximum = 96;
				maximumLines = 2;
				timeLimit = 7200;
				break;
			case S:
				minimum = 96;
				maximum = 128;
				maximumLines = 3;
				timeLimit = 10800;
				break;
			default:
				throw new IllegalArgumentException("Procurement mission " + missionId
						+ " has unsupported rank " + rank);
		}
		// Example: a B-rank objective of 24 bread plus 16 wheat has 2 lines and a total of 40,
		// which fits 32-64. The same two lines at C rank fail, because C allows one line and at
		// most 32 items.
		if (requirementLines < 1 || requirementLines > maximumLines || requiredItems < minimum
				|| requiredItems > maximum) {
			throw new IllegalArgumentException("Procurement mission " + missionId + " rank " + rank
					+ " requires 1-" + maximumLines + " line(s) totaling " + minimum
					+ "-" + maximum);
		}
		// The time limit must equal the rank's value exactly. A B-rank procurement with the JSON
		// default of 900 seconds is rejected.
		if (timeLimitSeconds != timeLimit) {
			throw new IllegalArgumentException("Procurement mission " + missionId + " rank " + rank
					+ " requires timeLimitSeconds " + timeLimit);
		}
		// Fish limits are checked last, after the rank bounds on the same total.
		validateFishBalance(missionId, rank, objective.requirements, requiredItems);
	}

	/**
	 * Only cod, salmon, pufferfish and tropical fish are checked; other items skip the loop body.
	 * requiredItems is the whole objective total, not just the fish lines.
	 */
	private static void validateFishBalance(ResourceLocation missionId, MissionRank rank,
			List<ItemRequirement> requirements, int requiredItems) {
		boolean hasFish = false;
		for (ItemRequirement requirement : requirements) {
			String item = requirement.itemId.toString();
			if (!item.equals("minecraft:cod") && !item.equals("minecraft:salmon")
					&& !item.equals("minecraft:pufferfish")
					&& !item.equals("minecraft:tropical_fish")) {
				continue;
			}
			hasFish = true;
			// Any fish line makes a D-rank procurement invalid, whatever the amount.
			if (rank == MissionRank.D) {
				throw new IllegalArgumentException("Procurement mission " + missionId
						+ " cannot request fish at D rank");
			}
			// Pufferfish and tropical fish lines must ask for exactly 16. Cod and salmon may ask
			// for 16-32, since amounts below 16 are already rejected when the requirement is
			// parsed.
			if ((item.equals("minecraft:pufferfish")
					|| item.equals("minecraft:tropical_fish"))
					&& requirement.amount != 16) {
				throw new IllegalArgumentException("Procurement mission " + missionId
						+ " must request exactly 16 " + item);
			}
			if ((item.equals("minecraft:cod") || item.equals("minecraft:salmon"))
					&& requirement.amount > 32) {
				throw new IllegalArgumentException("Procurement mission " + missionId
						+ " cannot request more than 32 " + item);
			}
		}
		// Example: B rank with 32 cod plus 16 bread totals 48 and is rejected here, even though
		// each line and the B range of 32-64 are satisfied.
		if (hasFish && requiredItems > 32) {
			throw new IllegalArgumentException("Procurement fish mission " + missionId
					+ " cannot exceed 32 submitted fish");
		}
	}

	/**
	 * Any failure, including a name the enum lacks or an empty string, is reported as
	 * IllegalArgumentException naming the field and the raw value.
	 */
	private static <T extends Enum<T>> T requiredEnum(Class<T> type, String raw, ResourceLocation id,
			String field) {
		try {
			return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT));
		} catch (RuntimeException exception) {
			throw new IllegalArgumentException("Mission " + id + " has invalid " + field + " '" + raw + "'");
		}
	}

	/**
	 * The trimmed value is returned and must be 1-512 characters. A missing key falls back to ""
	 * and fails.
	 */
	private static String requiredText(JsonObject json, String key, ResourceLocation id) {
		String value = text(json, key, "").trim();
		if (value.isEmpty() || value.length() > 512) {
			throw new IllegalArgumentException("Mission " + id + " requires bounded text field " + key);
		}
		return value;
	}

	/**
	 * These readers return the fallback only when the key is absent. A present value that Gson
	 * cannot convert (for example an object where a string is expected) throws from Gson.
	 */
	private static String text(JsonObject json, String key, String fallback) {
		return json.has(key) ? json.get(key).getAsString() : fallback;
	}

	private static boolean bool(JsonObject json, String key, boolean fallback) {
		return json.has(key) ? json.get(key).getAsBoolean() : fallback;
	}

	private static int integer(JsonObject json, String key, int fallback) {
		return json.has(key) ? json.get(key).getAsInt() : fallback;
	}

	private static double decimal(JsonObject json, String key, double fallback) {
		return json.has(key) ? json.get(key).getAsDouble() : fallback;
	}

	/**
	 * This helper and the two below throw messages naming only the JSON key, without the mission
	 * id.
	 */
	private static int nonNegative(JsonObject json, String key, int fallback) {
		int value = integer(json, key, fallback);
		if (value < 0) {
			throw new IllegalArgumentException(key + " cannot be negative");
		}
		return value;
	}

	private static int positive(JsonObject json, String key, int fallback) {
		int value = integer(json, key, fallback);
		if (value < 1) {
			throw new IllegalArgumentException(key + " must be positive");
		}
		return value;
	}

	/**
	 * Inclusive range check on the value or its fallback. Example: "weight": 10001 throws "weight
	 * is outside 0-10000".
	 */
	private static int bounded(JsonObject json, String key, int fallback, int minimum, int maximum) {
		int value = integer(json, key, fallback);
		if (value < minimum || value > maximum) {
			throw new IllegalArgumentException(key + " is outside " + minimum + "-" + maximum);
		}
		return value;
	}

	/**
	 * One step of a mission. TURN_IN_ITEMS objectives carry only id, type, label, target and item
	 * requirements, with empty or neutral world fields. Other types carry location, combat and
	 * interaction data and an empty requirements list.
	 */
	public static final class Objective {
		public final String id;
		public final ObjectiveType type;
		public final String label;
		/**
		 * For TURN_IN_ITEMS this is always the derived sum of requirement amounts. For other types
		 * it is 1-10000 from JSON.
		 */
		public final int target;
		public final String templateId;
		public final double radius;
		public final double activationRadius;
		public final List<Point> route;
		public final List<Point> spawnPoints;
		public final CoordinateStatus coordinateStatus;
		public final String navigationLabel;
		public final String interactionKind;
		/**
		 * Null exactly for objectives that are neither INTERACT nor DELIVER, which
		 * validateInteractionMetadata requires when parsing JSON.
		 */
		public final InteractionAction interactionAction;
		public final InteractionVisual interactionVisual;
		/**
		 * 40 for HOLD_INSPECT, otherwise 0, for any objective that passed
		 * validateInteractionMetadata.
		 */
		public final int holdTicks;
		public final String actorKey;
		public final boolean retainActor;
		public final String protectActor;
		public final List<ActorSpec> actors;
		/**
		 * Non-empty only for TURN_IN_ITEMS objectives.
		 */
		public final List<ItemRequirement> requirements;

		private Objective(String id, ObjectiveType type, String label, int target, String templateId,
				double radius, double activationRadius, List<Point> route, List<Point> spawnPoints,
				CoordinateStatus coordinateStatus, String navigationLabel, String interactionKind,
				InteractionAction interactionAction, InteractionVisual interactionVisual, int holdTicks,
				String actorKey, boolean retainActor, String protectActor, List<ActorSpec> actors,
				List<ItemRequirement> requirements) {
			this.id = id;
			this.type = type;
			this.label = label;
			this.target = target;
			this.templateId = templateId;
			this.radius = radius;
			this.activationRadius = activationRadius;
			this.route = Collections.unmodifiableList(new ArrayList<>(route));
			this.spawnPoints = Collections.unmodifiableList(new ArrayList<>(spawnPoints));
			this.coordinateStatus = coordinateStatus;
			this.navigationLabel = navigationLabel;
			this.interactionKind = interactionKind;
			this.interactionAction = interactionAction;
			this.interactionVisual = interactionVisual;
			this.holdTicks = holdTicks;
			this.actorKey = actorKey;
			this.retainActor = retainActor;
			this.protectActor = protectActor;
			this.actors = Collections.unmodifiableList(new ArrayList<>(actors));
			this.requirements = Collections.unmodifiableList(new ArrayList<>(requirements));
		}

		/**
		 * missionId only labels error messages. The objective's own id and label must be non-empty
		 * text of up to 512 characters.
		 */
		private static Objective parse(ResourceLocation missionId, JsonObject json) {
			String id = requiredText(json, "id", missionId);
			ObjectiveType type = requiredEnum(ObjectiveType.class, text(json, "type", ""), missionId,
					"objective type");
			String label = requiredText(json, "label", missionId);
			// Turn-in objectives may not declare any world or interaction field. Their target
			// comes from the requirement lines, and an explicit "target" must match it. Example:
			// lines of 24 and 16 give a target of 40, and "target": 48 is rejected.
			if (type == ObjectiveType.TURN_IN_ITEMS) {
				rejectFields(missionId, id, json, "template", "radius", "activationRadius", "route", "spawnPoints",
					"coordinateStatus", "navigationLabel", "interactionKind", "interactionAction",
					"interactionVisual", "holdTicks", "actorKey", "retainActor", "protectActor", "actors");
				List<ItemRequirement> requirements = ItemRequirement.parseList(missionId, id, json);
				int derivedTarget = ItemRequirement.total(requirements);
				if (json.has("target") && integer(json, "target", derivedTarget) != derivedTarget) {
					throw new IllegalArgumentException(
							"Mission " + missionId + " objective " + id
									+ " target must equal its derived requirement total " + derivedTarget);
				}
				// Neutral placeholders fill the world fields (empty strings, zero radii,
				// PROVISIONAL, null action, NONE visual), so toNbt and snapshot checks see no
				// world data.
				return new Objective(id, type, label, derivedTarget, "", 0, 0, Collections.emptyList(),
						Collections.emptyList(), CoordinateStatus.PROVISIONAL, "", "", null,
						InteractionVisual.NONE, 0, "", false, "", Collections.emptyList(), requirements);
			}
			// Item requirements belong only to TURN_IN_ITEMS; any other type that lists them is
			// rejected.
			if (json.has("requirements")) {
				throw new IllegalArgumentException("Mission " + missionId + " objective " + id
						+ " has item requirements on " + type);
			}
			// Target defaults to 1 and must be 1-10000.
			int target = bounded(json, "target", 1, 1, 10000);
			// Radius defaults to 12 and must be finite and within 2-256. Activation radius
			// defaults to the final radius and has the same bounds.
			double radius = decimal(json, "radius", 12);
			if (!Double.isFinite(radius) || radius < 2.0 || radius > 256.0) {
				throw new IllegalArgumentException("Mission " + missionId + " objective radius is invalid");
			}
			double activationRadius = decimal(json, "activationRadius", radius);
			if (!Double.isFinite(activationRadius) || activationRadius < 2.0 || activationRadius > 256.0) {
				throw new IllegalArgumentException("Mission " + missionId
						+ " objective activation radius is invalid");
			}
			List<Point> route = new ArrayList<>();
			if (json.has("route")) {
				JsonArray routeArray = json.getAsJsonArray("route");
				// More than 64 route points are rejected before any are parsed.
				if (routeArray.size() > 64) {
					throw new IllegalArgumentException("Mission " + missionId + " route exceeds 64 points");
				}
				for (JsonElement element : routeArray) {
					route.add(Point.parse(element.getAsJsonObject()));
				}
			}
			List<Point> spawnPoints = points(json, "spawnPoints", missionId, 64);
			List<ActorSpec> actors = new ArrayList<>();
			if (json.has("actors")) {
				JsonArray actorArray = json.getAsJsonArray("actors");
				// At most 16 actors; each is checked by ActorSpec.parse.
				if (actorArray.size() > 16) {
					throw new IllegalArgumentException("Mission " + missionId
							+ " objective actor list exceeds 16 entries");
				}
				for (JsonElement element : actorArray) {
					actors.add(ActorSpec.parse(missionId, element.getAsJsonObject()));
				}
			}
			// Objectives that send the player to a place need at least one route point.
			if (type == ObjectiveType.REACH || type == ObjectiveType.INTERACT
					|| type == ObjectiveType.ESCORT || type == ObjectiveType.CAPTURE
					|| type == ObjectiveType.DELIVER) {
				if (route.isEmpty()) {
					throw new IllegalArgumentException(
							"Mission " + missionId + " objective " + id + " requires a route or destination");
				}
			}
			// A combat objective placed on a route needs spawn points or actors to populate it.
			if (type == ObjectiveType.ELIMINATE || type == ObjectiveType.DEFEND) {
				if (!route.isEmpty() && spawnPoints.isEmpty() && actors.isEmpty()) {
					throw new IllegalArgumentException("Mission " + missionId + " located combat objective " + id
							+ " requires spawnPoints or actors");
				}
			}
			// Defaults to PROVISIONAL when the JSON does not give a status.
			CoordinateStatus coordinateStatus = requiredEnum(CoordinateStatus.class,
					text(json, "coordinateStatus", CoordinateStatus.PROVISIONAL.name()), missionId,
					"coordinate status");
			// The default kind depends on type: CACHE for INTERACT, CONTACT for DELIVER, empty
			// otherwise. The value is trimmed and upper-cased, so "cache" is accepted; anything
			// other than CACHE, CONTACT or empty is rejected.
			String interactionKind = text(json, "interactionKind",
					type == ObjectiveType.INTERACT
							? "CACHE" : type == ObjectiveType.DELIVER ? "CONTACT" : "")
					.trim().toUpperCase(Locale.ROOT);
			if (!interactionKind.isEmpty() && !interactionKind.equals("CACHE")
					&& !interactionKind.equals("CONTACT")) {
				throw new IllegalArgumentException("Mission " + missionId + " objective " + id
						+ " has invalid interactionKind " + interactionKind);
			}
			// An explicit action or visual is used as given. Otherwise legacyInteractionAction and
			// legacyInteractionVisual infer it from type, kind, id and label. The visual is
			// inferred after the action because it depends on it.
			InteractionAction interactionAction = json.has("interactionAction")
					? requiredEnum(InteractionAction.class, text(json, "interactionAction", ""),
							missionId, "interaction action")
					: legacyInteractionAction(type, interactionKind, id, label);
			InteractionVisual interactionVisual = json.has("interactionVisual")
					? requiredEnum(InteractionVisual.class, text(json, "interactionVisual", ""), missionId,
							"interaction visual")
					: legacyInteractionVisual(interactionAction, id, label);
			// Defaults to 40 ticks for HOLD_INSPECT and 0 otherwise; validateInteractionMetadata
			// then rejects any other value.
			int holdTicks = integer(json, "holdTicks",
					interactionAction == InteractionAction.HOLD_INSPECT ? 40 : 0);
			validateInteractionMetadata(missionId, id, type, interactionKind, interactionAction,
					interactionVisual, holdTicks);
			// Defaults for the remaining fields: template "rogue_scout", navigation label equal to
			// the label, actor key "escort" for ESCORT objectives and empty otherwise, retainActor
			// false.
			return new Objective(
					id, type, label, target, text(json, "template", "rogue_scout"), radius,
					activationRadius, route, spawnPoints, coordinateStatus,
					text(json, "navigationLabel", label), interactionKind, interactionAction,
					interactionVisual, holdTicks,
					text(json, "actorKey", type == ObjectiveType.ESCORT ? "escort" : ""),
					bool(json, "retainActor", false), text(json, "protectActor", ""), actors,
					Collections.emptyList());
		}

		/**
		 * TURN_IN_ITEMS objectives write only Id, Type, Label, Target and Requirements, and return
		 * early. The snapshot reader rejects any world key on them, so this early return is what
		 * keeps them readable.
		 */
		private CompoundNBT toNbt() {
			CompoundNBT tag = new CompoundNBT();
			tag.func_74778_a("Id", id);
			tag.func_74778_a("Type", type.name());
			tag.func_74778_a("Label", label);
			tag.func_74768_a("Target", target);
			if (type == ObjectiveType.TURN_IN_ITEMS) {
				tag.func_218657_a("Requirements", ItemRequirement.toNbt(requirements));
				return tag;
			}
			tag.func_74778_a("Template", templateId);
			tag.func_74780_a("Radius", radius);
			tag.func_74780_a("ActivationRadius", activationRadius);
			tag.func_74778_a("CoordinateStatus", coordinateStatus.name());
			tag.func_74778_a("NavigationLabel", navigationLabel);
			tag.func_74778_a("InteractionKind", interactionKind);
			// A null action is left out instead of written, so on reading it falls back to the
			// loaded content or legacy inference.
			if (interactionAction != null) {
				tag.func_74778_a("InteractionAction", interactionAction.name());
			}
			tag.func_74778_a("InteractionVisual", interactionVisual.name());
			tag.func_74768_a("HoldTicks", holdTicks);
			tag.func_74778_a("ActorKey", actorKey);
			tag.func_74757_a("RetainActor", retainActor);
			tag.func_74778_a("ProtectActor", protectActor);
			ListNBT routeTag = new ListNBT();
			for (Point point : route) {
				routeTag.add(point.toNbt());
			}
			tag.func_218657_a("Route", routeTag);
			ListNBT spawnTag = new ListNBT();
			for (Point point : spawnPoints) {
				spawnTag.add(point.toNbt());
			}
			tag.func_218657_a("SpawnPoints", spawnTag);
			ListNBT actorTag = new ListNBT();
			for (ActorSpec actor : actors) {
				actorTag.add(actor.toNbt());
			}
			tag.func_218657_a("Actors", actorTag);
			return tag;
		}

		/**
		 * Rebuilds one objective. snapshotMetadata is the loaded objective with the same id, or
		 * null. For turn-in objectives the stored requirements are re-validated and the target is
		 * recomputed from them.
		 */
		private static Objective fromNbt(CompoundNBT tag, Objective snapshotMetadata) {
			String id = tag.func_74779_i("Id");
			ObjectiveType type = ObjectiveType.valueOf(tag.func_74779_i("Type"));
			String label = tag.func_74779_i("Label");
			if (type == ObjectiveType.TURN_IN_ITEMS) {
				// World keys written for other objective types are rejected before the
				// requirements are read.
				rejectSnapshotMaterialization(tag, id);
				List<ItemRequirement> requirements = ItemRequirement.fromNbt(
						tag.func_150295_c("Requirements", 10), id);
				int derivedTarget = ItemRequirement.total(requirements);
				// A stored Target that differs from the requirement sum rejects the snapshot. A
				// missing Target is accepted and the derived sum is used.
				if (tag.func_74764_b("Target") && tag.func_74762_e("Target") != derivedTarget) {
					throw new IllegalArgumentException("Mission snapshot objective " + id
							+ " target does not match its requirement total " + derivedTarget);
				}
				return new Objective(id, type, label, derivedTarget, "", 0, 0, Collections.emptyList(),
						Collections.emptyList(), CoordinateStatus.PROVISIONAL, "", "", null,
						InteractionVisual.NONE, 0, "", false, "", Collections.emptyList(), requirements);
			}
			List<Point> route = new ArrayList<>();
			ListNBT routeTag = tag.func_150295_c("Route", 10);
			for (int index = 0; index < routeTag.size(); index++) {
				route.add(Point.fromNbt(routeTag.func_150305_b(index)));
			}
			List<Point> spawns = new ArrayList<>();
			ListNBT spawnTag = tag.func_150295_c("SpawnPoints", 10);
			for (int index = 0; index < spawnTag.size(); index++) {
				spawns.add(Point.fromNbt(spawnTag.func_150305_b(index)));
			}
			List<ActorSpec> actors = new ArrayList<>();
			ListNBT actorTag = tag.func_150295_c("Actors", 10);
			for (int index = 0; index < actorTag.size(); index++) {
				actors.add(ActorSpec.fromNbt(actorTag.func_150305_b(index)));
			}
			CoordinateStatus status;
			try {
				// An unknown or missing status name falls back to PROVISIONAL instead of failing
				// the load.
				status = CoordinateStatus.valueOf(tag.func_74779_i("CoordinateStatus"));
			} catch (RuntimeException ignored) {
				status = CoordinateStatus.PROVISIONAL;
			}
			// Loaded metadata is used only when the loaded objective has the same type, so an
			// objective whose type changed is treated as having no source.
			Objective metadataSource = snapshotMetadata != null && snapshotMetadata.type == type
					? snapshotMetadata : null;
			// Kind precedence: stored value, then the loaded objective's kind, then the type
			// default used by parse (CACHE for INTERACT, CONTACT for DELIVER).
			String interactionKind = tag.func_74764_b("InteractionKind")
					? tag.func_74779_i("InteractionKind")
					: metadataSource != null ? metadataSource.interactionKind
							: type == ObjectiveType.INTERACT ? "CACHE"
							: type == ObjectiveType.DELIVER ? "CONTACT" : "";
			InteractionAction fallbackAction = metadataSource != null
					? metadataSource.interactionAction
					: legacyInteractionAction(type, interactionKind, id, label);
			// A stored action or visual that is not a valid enum name is replaced by the fallback
			// instead of failing the load.
			InteractionAction interactionAction = tag.func_74764_b("InteractionAction")
					? snapshotEnum(InteractionAction.class, tag.func_74779_i("InteractionAction"),
							fallbackAction) : fallbackAction;
			InteractionVisual fallbackVisual = metadataSource != null
					? metadataSource.interactionVisual
					: legacyInteractionVisual(interactionAction, id, label);
			InteractionVisual interactionVisual = tag.func_74764_b("InteractionVisual")
					? snapshotEnum(InteractionVisual.class, tag.func_74779_i("InteractionVisual"),
							fallbackVisual) : fallbackVisual;
			// Hold time is derived, not read: HOLD_INSPECT uses the loaded objective's ticks when
			// that objective is also HOLD_INSPECT, and 40 otherwise. Every other action gets 0.
			int holdTicks = interactionAction == InteractionAction.HOLD_INSPECT
					? (metadataSource != null
							&& metadataSource.interactionAction == InteractionAction.HOLD_INSPECT
							? metadataSource.holdTicks : 40) : 0;
			// Target, template, actor key, retain flag and protected actor are taken as stored.
			// ActivationRadius falls back to Radius and NavigationLabel to Label when absent.
			return new Objective(
					id, type, label, tag.func_74762_e("Target"), tag.func_74779_i("Template"),
					tag.func_74769_h("Radius"),
					tag.func_74764_b("ActivationRadius") ? tag.func_74769_h("ActivationRadius")
							: tag.func_74769_h("Radius"),
					route, spawns, status,
					tag.func_74764_b("NavigationLabel") ? tag.func_74779_i("NavigationLabel")
							: tag.func_74779_i("Label"), interactionKind, interactionAction,
					interactionVisual, holdTicks, tag.func_74779_i("ActorKey"), tag.func_74767_n("RetainActor"),
					tag.func_74779_i("ProtectActor"), actors, Collections.emptyList());
		}

		/**
		 * Rejects the first listed field that the objective JSON defines, naming it in the
		 * message.
		 */
		private static void rejectFields(ResourceLocation missionId, String objectiveId, JsonObject json,
				String... fields) {
			for (String field : fields) {
				if (json.has(field)) {
					throw new IllegalArgumentException("Mission " + missionId
							+ " TURN_IN_ITEMS objective " + objectiveId + " cannot define " + field);
				}
			}
		}

		/**
		 * Scalar world keys are rejected by presence. Route, SpawnPoints and Actors are read as
		 * compound lists, so they are rejected only when they hold entries.
		 */
		private static void rejectSnapshotMaterialization(CompoundNBT tag, String objectiveId) {
			String[] rejected = {"Template", "Radius", "ActivationRadius", "CoordinateStatus",
				"NavigationLabel", "InteractionKind", "InteractionAction", "InteractionVisual",
				"HoldTicks", "ActorKey", "RetainActor", "ProtectActor"};
			for (String key : rejected) {
				if (tag.func_74764_b(key)) {
					throw new IllegalArgumentException("Mission snapshot TURN_IN_ITEMS objective "
							+ objectiveId + " cannot contain " + key);
				}
			}
			if (!tag.func_150295_c("Route", 10).isEmpty()
					|| !tag.func_150295_c("SpawnPoints", 10).isEmpty()
					|| !tag.func_150295_c("Actors", 10).isEmpty()) {
				throw new IllegalArgumentException("Mission snapshot TURN_IN_ITEMS objective "
					+ objectiveId + " cannot contain world materialization data");
			}
		}

		/**
		 * Rules per case. Types other than INTERACT and DELIVER need a null action, visual NONE
		 * and 0 ticks. DELIVER must use CONTACT. CONTACT needs kind CONTACT, visual NONE and 0
		 * ticks. HOLD_INSPECT needs INTERACT, kind CACHE, a SEAL, SURVEY_MARKER or RELAY_DEVICE
		 * visual, and 40 ticks.
		 */
		private static void validateInteractionMetadata(ResourceLocation missionId, String objectiveId,
				ObjectiveType type, String kind, InteractionAction action, InteractionVisual visual,
				int holdTicks) {
			boolean interactionObjective =
					type == ObjectiveType.INTERACT || type == ObjectiveType.DELIVER;
			if (!interactionObjective) {
				if (action != null || visual != InteractionVisual.NONE || holdTicks != 0) {
					throw new IllegalArgumentException("Mission " + missionId + " objective "
							+ objectiveId + " has interaction metadata on " + type);
				}
				return;
			}
			if (action == null) {
				throw new IllegalArgumentException("Mission " + missionId + " objective "
						+ objectiveId + " requires an interaction action");
			}
			if (type == ObjectiveType.DELIVER && action != InteractionAction.CONTACT) {
				throw new IllegalArgumentException("Mission " + missionId
						+ " delivery objective " + objectiveId + " must use CONTACT");
			}
			// Any INTERACT objective may also use CONTACT when its kind is CONTACT. Example:
			// INTERACT with kind CONTACT, action CONTACT, visual NONE and 0 ticks passes.
			if (action == InteractionAction.CONTACT) {
				if (!"CONTACT".equals(kind) || visual != InteractionVisual.NONE || holdTicks != 0) {
					throw new IllegalArgumentException("Mission " + missionId
							+ " contact objective " + objectiveId + " has incompatible interaction metadata");
				}
				return;
			}
			if (action == InteractionAction.HOLD_INSPECT) {
				boolean inspection = visual == InteractionVisual.SEAL
						|| visual == InteractionVisual.SURVEY_MARKER
						|| visual == InteractionVisual.RELAY_DEVICE;
				if (type != ObjectiveType.INTERACT || !"CACHE".equals(kind) || !inspection
						|| holdTicks != 40) {
					throw new IllegalArgumentException("Mission " + missionId
							+ " inspection objective " + objectiveId
							+ " must use CACHE, an inspection visual, and 40 hold ticks");
				}
				return;
			}
			// Every remaining action, such as TAKE, is a recovery. It needs INTERACT, kind CACHE,
			// an OPEN_SCROLL, SAND_STANDARD or BLAST_CHARGES visual, and 0 ticks.
			boolean recoveryVisual = visual == InteractionVisual.OPEN_SCROLL
					|| visual == InteractionVisual.SAND_STANDARD
					|| visual == InteractionVisual.BLAST_CHARGES;
			if (type != ObjectiveType.INTERACT || !"CACHE".equals(kind) || !recoveryVisual
					|| holdTicks != 0) {
				throw new IllegalArgumentException("Mission " + missionId + " recovery objective "
						+ objectiveId + " has incompatible interaction metadata");
			}
		}

		/**
		 * Infers an action when the JSON or snapshot gives none. Example: an INTERACT objective
		 * with id "inspect_seal_gate" and kind CACHE gets HOLD_INSPECT; the same objective with id
		 * "grab_scroll" and a plain label gets TAKE.
		 */
		private static InteractionAction legacyInteractionAction(ObjectiveType type, String kind,
				String id, String label) {
			if (type != ObjectiveType.INTERACT && type != ObjectiveType.DELIVER) {
				return null;
			}
			if (type == ObjectiveType.DELIVER || "CONTACT".equals(kind)) {
				return InteractionAction.CONTACT;
			}
			return legacyInspectionVisual(id, label) == null
					? InteractionAction.TAKE : InteractionAction.HOLD_INSPECT;
		}

		/**
		 * Infers a visual from the action and label. Example: a TAKE objective labelled "Recover
		 * the marked standard" gets SAND_STANDARD, and one labelled "Fetch the orders" gets
		 * OPEN_SCROLL. HOLD_INSPECT uses the inspection visual when one is found, otherwise it
		 * falls through to the label checks.
		 */
		private static InteractionVisual legacyInteractionVisual(InteractionAction action,
				String id, String label) {
			if (action == null || action == InteractionAction.CONTACT) {
				return InteractionVisual.NONE;
			}
			InteractionVisual inspection = legacyInspectionVisual(id, label);
			if (action == InteractionAction.HOLD_INSPECT && inspection != null) {
				return inspection;
			}
			String text = label == null ? "" : label.trim().toLowerCase(Locale.ROOT);
			if (text.contains("marked standard")) {
				return InteractionVisual.SAND_STANDARD;
			}
			if (text.contains("blast charges")) {
				return InteractionVisual.BLAST_CHARGES;
			}
			return InteractionVisual.OPEN_SCROLL;
		}

		/**
		 * Id prefixes are checked before the label, and the first match wins. Both are trimmed and
		 * lower-cased. Example: label "Inspect harbor seal" gives SEAL, and "Survey the eastern
		 * marker" gives SURVEY_MARKER. Null means not an inspection.
		 */
		private static InteractionVisual legacyInspectionVisual(String id, String label) {
			String objectiveId = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
			if (objectiveId.startsWith("inspect_seal_")) {
				return InteractionVisual.SEAL;
			}
			if (objectiveId.startsWith("inspect_marker_")
					|| objectiveId.startsWith("survey_marker_")) {
				return InteractionVisual.SURVEY_MARKER;
			}
			if (objectiveId.startsWith("inspect_relay_") || objectiveId.startsWith("inspect_rod_")) {
				return InteractionVisual.RELAY_DEVICE;
			}
			String text = label == null ? "" : label.trim().toLowerCase(Locale.ROOT);
			if (text.startsWith("inspect seal") || text.startsWith("inspect harbor seal")) {
				return InteractionVisual.SEAL;
			}
			if ((text.startsWith("inspect") || text.startsWith("survey")) && text.contains("marker")) {
				return InteractionVisual.SURVEY_MARKER;
			}
			if (text.startsWith("inspect") && (text.contains("relay")
					|| text.contains("lightning rod"))) {
				return InteractionVisual.RELAY_DEVICE;
			}
			return null;
		}

		/**
		 * Exact, case-sensitive name lookup, unlike requiredEnum, which trims and upper-cases. Any
		 * failure returns the fallback instead of throwing.
		 */
		private static <T extends Enum<T>> T snapshotEnum(Class<T> type, String value, T fallback) {
			try {
				return Enum.valueOf(type, value);
			} catch (RuntimeException ignored) {
				return fallback;
			}
		}
	}

	/** One exact item line of a TURN_IN_ITEMS objective; the item id is kept verbatim. */
	public static final class ItemRequirement {
		/**
		 * Bounds for a single line. Line amounts are also summed, and total() caps that sum at
		 * 128.
		 */
		public static final int MIN_AMOUNT = 16;
		public static final int MAX_AMOUNT = 128;
		public static final int MAX_LINES = 3;
		public static final int MAX_ITEM_ID_LENGTH = 128;
		public final ResourceLocation itemId;
		public final int amount;

		private ItemRequirement(ResourceLocation itemId, int amount) {
			this.itemId = itemId;
			this.amount = amount;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof ItemRequirement)) {
				return false;
			}
			ItemRequirement requirement = (ItemRequirement) other;
			return amount == requirement.amount && itemId.equals(requirement.itemId);
		}

		@Override
		public int hashCode() {
			// Combines item id and amount to match equals, so equal requirements hash alike.
			return 31 * itemId.hashCode() + amount;
		}

		@Override
		public String toString() {
			return amount + " x " + itemId;
		}

		/**
		 * Validates the "requirements" array of a turn-in objective: 1-3 rows, each an object with
		 * only "item" and "amount", no repeated item, and a total of at most 128.
		 */
		private static List<ItemRequirement> parseList(ResourceLocation missionId, String objectiveId,
				JsonObject json) {
			JsonArray array = json.has("requirements") ? json.getAsJsonArray("requirements") : null;
			if (array == null || array.size() < 1 || array.size() > MAX_LINES) {
				throw new IllegalArgumentException("Mission " + missionId + " objective " + objectiveId
						+ " requires 1-" + MAX_LINES + " item requirements");
			}
			List<ItemRequirement> result = new ArrayList<>();
			Set<ResourceLocation> distinct = new HashSet<>();
			for (JsonElement element : array) {
				if (element == null || !element.isJsonObject()) {
					throw new IllegalArgumentException("Mission " + missionId + " objective "
							+ objectiveId + " contains a malformed item requirement");
				}
				JsonObject row = element.getAsJsonObject();
				// Unknown keys in a row are rejected, so a misspelled "amonut" fails loudly
				// instead of being ignored.
				for (Map.Entry<String, JsonElement> field : row.entrySet()) {
					if (!"item".equals(field.getKey()) && !"amount".equals(field.getKey())) {
						throw new IllegalArgumentException("Mission " + missionId + " objective "
								+ objectiveId + " item requirement cannot define " + field.getKey());
					}
				}
				JsonElement rawItem = row.get("item");
				if (rawItem == null || !rawItem.isJsonPrimitive()
						|| !rawItem.getAsJsonPrimitive().isString()) {
					throw new IllegalArgumentException("Mission " + missionId + " objective "
							+ objectiveId + " item requirement requires a string item id");
				}
				String text = rawItem.getAsString();
				// Surrounding whitespace is rejected instead of trimmed, keeping the item id
				// exactly as written.
				if (!text.equals(text.trim())) {
					throw new IllegalArgumentException("Mission " + missionId + " objective "
							+ objectiveId + " item id cannot contain surrounding whitespace");
				}
				ResourceLocation item = parseItemId(text,
						"Mission " + missionId + " objective " + objectiveId);
				// The regex runs on the raw JSON token, so 16.0 or 1.6e1 are rejected even though
				// they equal 16.
				JsonElement rawAmount = row.get("amount");
				if (rawAmount == null || !rawAmount.isJsonPrimitive()
						|| !rawAmount.getAsJsonPrimitive().isNumber()
						|| !rawAmount.toString().matches("-?[0-9]+")) {
					throw new IllegalArgumentException("Mission " + missionId + " objective "
							+ objectiveId + " item requirement requires an integer amount");
				}
				BigInteger amountBig;
				try {
					// Parsing as BigInteger lets oversized values such as 99999999999 reach the
					// range check and be rejected with a clear message instead of overflowing an
					// int.
					amountBig = new BigInteger(rawAmount.getAsString());
				} catch (RuntimeException exception) {
					throw new IllegalArgumentException("Mission " + missionId + " objective "
							+ objectiveId + " item requirement amount is invalid");
				}
				if (amountBig.compareTo(BigInteger.valueOf(MIN_AMOUNT)) < 0
						|| amountBig.compareTo(BigInteger.valueOf(MAX_AMOUNT)) > 0) {
					throw new IllegalArgumentException("Mission " + missionId + " objective "
							+ objectiveId + " item amount is outside " + MIN_AMOUNT + "-" + MAX_AMOUNT);
				}
				// Safe to narrow to int because the value has already been checked to lie within
				// 16-128.
				int amount = amountBig.intValue();
				// Items count as repeats when their ResourceLocations are equal; two lines with
				// the same item but different amounts are still rejected.
				if (!distinct.add(item)) {
					throw new IllegalArgumentException("Mission " + missionId + " objective "
							+ objectiveId + " repeats exact item " + item);
				}
				result.add(new ItemRequirement(item, amount));
			}
			// Called only for its checks; the result is discarded and the objective recomputes the
			// total later.
			total(result);
			return result;
		}

		private static List<ItemRequirement> fromNbt(ListNBT tags, String objectiveId) {
			// The same bounds as parseList, applied to stored rows. A row with no Amount reads as
			// 0 and fails the minimum check.
			if (tags == null || tags.size() < 1 || tags.size() > MAX_LINES) {
				throw new IllegalArgumentException("Mission snapshot objective " + objectiveId
						+ " requires 1-" + MAX_LINES + " item requirements");
			}
			List<ItemRequirement> result = new ArrayList<>();
			Set<ResourceLocation> distinct = new HashSet<>();
			for (int index = 0; index < tags.size(); index++) {
				CompoundNBT row = tags.func_150305_b(index);
				ResourceLocation item = parseItemId(row.func_74779_i("Item"),
						"Mission snapshot objective " + objectiveId);
				int amount = row.func_74762_e("Amount");
				if (amount < MIN_AMOUNT || amount > MAX_AMOUNT) {
					throw new IllegalArgumentException("Mission snapshot objective " + objectiveId
							+ " item amount is outside " + MIN_AMOUNT + "-" + MAX_AMOUNT);
				}
				if (!distinct.add(item)) {
					throw new IllegalArgumentException("Mission snapshot objective " + objectiveId
							+ " repeats exact item " + item);
				}
				result.add(new ItemRequirement(item, amount));
			}
			total(result);
			return result;
		}

		private static ListNBT toNbt(List<ItemRequirement> requirements) {
			ListNBT tags = new ListNBT();
			for (ItemRequirement requirement : requirements) {
				CompoundNBT tag = new CompoundNBT();
				tag.func_74778_a("Item", requirement.itemId.toString());
				tag.func_74768_a("Amount", requirement.amount);
				tags.add(tag);
			}
			return tags;
		}

		/**
		 * Running sum that throws once it passes 128. Example: 64 + 48 = 112 passes, and adding 32
		 * reaches 144 and throws. An empty list sums to 0 and is rejected as non-positive.
		 */
		static int total(List<ItemRequirement> requirements) {
			int total = 0;
			for (ItemRequirement requirement : requirements) {
				total = Math.addExact(total, requirement.amount);
				if (total > 128) {
					throw new IllegalArgumentException("TURN_IN_ITEMS requirement total exceeds 128");
				}
			}
			if (total <= 0) {
				throw new IllegalArgumentException("TURN_IN_ITEMS requirement total must be positive");
			}
			return total;
		}

		/**
		 * Requires an explicit namespace: the colon must be present, not first and not last.
		 * Example: "minecraft:cod" passes, while "cod", ":cod" and "minecraft:" are rejected
		 * before ResourceLocation sees them.
		 */
		private static ResourceLocation parseItemId(String raw, String context) {
			if (raw == null || raw.isEmpty() || raw.length() > MAX_ITEM_ID_LENGTH
					|| raw.indexOf(':') <= 0 || raw.indexOf(':') == raw.length() - 1) {
				throw new IllegalArgumentException(context + " requires a bounded item ResourceLocation");
			}
			try {
				return new ResourceLocation(raw);
			} catch (RuntimeException exception) {
				throw new IllegalArgumentException(context + " has invalid item ResourceLocation '" + raw + "'");
			}
		}
	}

	/**
	 * A group of actors for an objective, identified by key, with a template, count, role and
	 * optional spawn points.
	 */
	public static final class ActorSpec {
		public final String key;
		public final String templateId;
		public final int count;
		public final String role;
		public final boolean persistent;
		public final List<Point> spawnPoints;

		private ActorSpec(String key, String templateId, int count, String role, boolean persistent,
				List<Point> spawnPoints) {
			this.key = key;
			this.templateId = templateId;
			this.count = count;
			this.role = role;
			this.persistent = persistent;
			this.spawnPoints = Collections.unmodifiableList(new ArrayList<>(spawnPoints));
		}

		/**
		 * Key and template must be non-empty text of up to 512 characters. Role defaults to
		 * "hostile" and is trimmed and lower-cased before being matched against hostile, allied,
		 * escort and civilian. Count is 1-32, and at most 32 spawn points are accepted.
		 */
		private static ActorSpec parse(ResourceLocation missionId, JsonObject json) {
			String key = requiredText(json, "key", missionId);
			String templateId = requiredText(json, "template", missionId);
			String role = text(json, "role", "hostile").trim().toLowerCase(Locale.ROOT);
			if (!role.equals("hostile") && !role.equals("allied") && !role.equals("escort")
					&& !role.equals("civilian")) {
				throw new IllegalArgumentException("Mission " + missionId + " actor " + key
						+ " has invalid role " + role);
			}
			return new ActorSpec(key, templateId,
					bounded(json, "count", 1, 1, 32), role,
					bool(json, "persistent", false),
					points(json, "spawnPoints", missionId, 32));
		}

		private CompoundNBT toNbt() {
			CompoundNBT tag = new CompoundNBT();
			tag.func_74778_a("Key", key);
			tag.func_74778_a("Template", templateId);
			tag.func_74768_a("Count", count);
			tag.func_74778_a("Role", role);
			tag.func_74757_a("Persistent", persistent);
			ListNBT list = new ListNBT();
			for (Point point : spawnPoints) {
				list.add(point.toNbt());
			}
			tag.func_218657_a("SpawnPoints", list);
			return tag;
		}

		/**
		 * Reads the fields as stored, with spawn points rebuilt in stored order.
		 */
		private static ActorSpec fromNbt(CompoundNBT tag) {
			List<Point> points = new ArrayList<>();
			ListNBT list = tag.func_150295_c("SpawnPoints", 10);
			for (int index = 0; index < list.size(); index++) {
				points.add(Point.fromNbt(list.func_150305_b(index)));
			}
			return new ActorSpec(tag.func_74779_i("Key"), tag.func_74779_i("Template"), tag.func_74762_e("Count"),
					tag.func_74779_i("Role"), tag.func_74767_n("Persistent"), points);
		}
	}

	/**
	 * A position in a named dimension, used for routes and spawn points.
	 */
	public static final class Point {
		public final String dimension;
		public final double x;
		public final double y;
		public final double z;

		private Point(String dimension, double x, double y, double z) {
			this.dimension = dimension;
			this.x = x;
			this.y = y;
			this.z = z;
		}

		/**
		 * Missing fields default to the overworld and coordinates (0, 64, 0). Values are not
		 * range-checked here.
		 */
		private static Point parse(JsonObject json) {
			return new Point(text(json, "dimension", "minecraft:overworld"), decimal(json, "x", 0),
					decimal(json, "y", 64), decimal(json, "z", 0));
		}

		private CompoundNBT toNbt() {
			CompoundNBT tag = new CompoundNBT();
			tag.func_74778_a("Dimension", dimension);
			tag.func_74780_a("X", x);
			tag.func_74780_a("Y", y);
			tag.func_74780_a("Z", z);
			return tag;
		}

		private static Point fromNbt(CompoundNBT tag) {
			String dimension = tag.func_74779_i("Dimension");
			// A snapshot point with an empty dimension falls back to the overworld, the same
			// default parse uses.
			if (dimension.isEmpty()) {
				dimension = "minecraft:overworld";
			}
			return new Point(dimension, tag.func_74769_h("X"), tag.func_74769_h("Y"), tag.func_74769_h("Z"));
		}
	}

	/**
	 * An absent key gives an empty list. An array longer than maximum is rejected before any
	 * element is parsed, and each element must be a JSON object.
	 */
	private static List<Point> points(JsonObject json, String key, ResourceLocation id, int maximum) {
		List<Point> out = new ArrayList<>();
		if (!json.has(key)) {
			return out;
		}
		JsonArray array = json.getAsJsonArray(key);
		if (array.size() > maximum) {
			throw new IllegalArgumentException("Mission " + id + " " + key + " exceeds " + maximum + " points");
		}
		for (JsonElement element : array) {
			out.add(Point.parse(element.getAsJsonObject()));
		}
		return out;
	}
}
