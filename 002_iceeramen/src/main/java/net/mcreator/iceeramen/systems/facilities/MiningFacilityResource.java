/*
 * Enumerates mining facility resource kinds, each with a lowercase serialized name, an output item
 * id, a chakra upkeep flag, two display names and a one-byte spawn wire id. The constructor checks
 * each constant's fields. The static block rejects duplicate names or wire ids when the class
 * loads, so each lookup matches at most one constant. fromSerializedName and fromSpawnWireId scan
 * values() linearly and throw IllegalArgumentException for unknown input rather than returning
 * null. The registry path and the production interval are computed, not stored.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Resource types for mining facilities. */
public enum MiningFacilityResource {
	COAL("coal", "minecraft:coal", true, "Coal", "Coal", 0),
	IRON("iron", "minecraft:iron_ore", true, "Iron", "Iron Ore", 1),
	GOLD("gold", "minecraft:gold_ore", true, "Gold", "Gold Ore", 2),
	/**
	 * CHAKRA is the only constant whose chakra upkeep flag is false.
	 */
	CHAKRA("chakra", "iceeramen:chakra_ore", false, "Chakra", "Chakra Ore", 3),
	AEROGEL("aerogel", "iceeramen:aerogel", true, "Aerogel", "Aerogel", 4),
	BRIMSTONE("brimstone", "iceeramen:brimstone", true, "Brimstone", "Brimstone", 5),
	FIREWOOD("firewood", "iceeramen:firewood", true, "Firewood", "Firewood", 6),
	IRONWOOD("ironwood", "iceeramen:ironwood", true, "Ironwood", "Ironwood", 7),
	PEARLSTONE("pearlstone", "iceeramen:pearlstone", true, "Pearlstone", "Pearlstone", 8),
	STORMSTEEL("stormsteel", "iceeramen:stormsteel", true, "Stormsteel", "Stormsteel", 9);

	private final String serializedName;
	private final String displayName;
	private final String outputItemId;
	private final String outputDisplayName;
	private final boolean chakraUpkeepRequired;
	private final int spawnWireId;

	MiningFacilityResource(String serializedName, String outputItemId, boolean chakraUpkeepRequired,
			String displayName, String outputDisplayName, int spawnWireId) {
		// Lowercasing with Locale.ROOT keeps this check independent of the default locale, such as
		// Turkish dotted and dotless i.
		if (serializedName == null || serializedName.isEmpty() || !serializedName.equals(serializedName.toLowerCase(Locale.ROOT)))
			throw new IllegalArgumentException("Facility resource name must be non-empty lowercase text.");
		if (outputItemId == null || outputItemId.isEmpty() || !outputItemId.equals(outputItemId.toLowerCase(Locale.ROOT)))
			throw new IllegalArgumentException("Facility output item id must be non-empty lowercase text.");
		// trim makes whitespace-only names count as empty.
		if (displayName == null || displayName.trim().isEmpty() || outputDisplayName == null || outputDisplayName.trim().isEmpty())
			throw new IllegalArgumentException("Facility resource display names must be non-empty.");
		// Limits ids to 0 through 255.
		if (spawnWireId < 0 || spawnWireId > 0xFF)
			throw new IllegalArgumentException("Facility resource spawn wire id must fit in an unsigned byte.");
		this.serializedName = serializedName;
		this.displayName = displayName;
		this.outputItemId = outputItemId;
		this.outputDisplayName = outputDisplayName;
		this.chakraUpkeepRequired = chakraUpkeepRequired;
		this.spawnWireId = spawnWireId;
	}

	public String getSerializedName() {
		return serializedName;
	}

	/**
	 * COAL gives "coal_mining_facility".
	 */
	public String getFacilityRegistryPath() {
		return serializedName + "_mining_facility";
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getOutputItemId() {
		return outputItemId;
	}

	public String getOutputDisplayName() {
		return outputDisplayName;
	}

	/**
	 * Every constant returns the same 1200 ticks.
	 */
	public long getBaseProductionIntervalTicks() {
		return 1200L;
	}

	public boolean requiresChakraUpkeep() {
		return chakraUpkeepRequired;
	}

	public int getSpawnWireId() {
		return spawnWireId;
	}

	/**
	 * The match is exact and case-sensitive, so "Coal" fails, and null falls straight through to
	 * the exception.
	 */
	public static MiningFacilityResource fromSerializedName(String value) {
		if (value != null)
			for (MiningFacilityResource resource : values())
				if (resource.serializedName.equals(value))
					return resource;
		throw new IllegalArgumentException("Unknown mining facility resource: " + value + ".");
	}

	public static MiningFacilityResource fromSpawnWireId(int wireId) {
		for (MiningFacilityResource resource : values())
			if (resource.spawnWireId == wireId)
				return resource;
		throw new IllegalArgumentException("Unknown mining facility resource wire id: " + wireId + ".");
	}

	static {
		// Runs after every constant is built. A duplicate throws during class initialization, and
		// the enum then cannot be used at all.
		Set<String> serializedNames = new HashSet<>();
		Set<Integer> spawnWireIds = new HashSet<>();
		for (MiningFacilityResource resource : values()) {
			if (!serializedNames.add(resource.serializedName))
				throw new IllegalStateException("Duplicate mining facility resource name: " + resource.serializedName + ".");
			if (!spawnWireIds.add(resource.spawnWireId))
				throw new IllegalStateException("Duplicate mining facility resource spawn wire id: " + resource.spawnWireId + ".");
		}
	}
}
