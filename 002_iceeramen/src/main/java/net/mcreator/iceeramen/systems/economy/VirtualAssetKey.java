/*
 * Immutable, validated key for a virtual asset, built from a Kind, a result id and an optional
 * branch id, whose colon-joined string form is computed once at construction. Factories that take
 * input check it with normalize(), fixed id sets, the contract catalog or the beast registry
 * before calling the private constructor. parse() splits a stored string and sends most kinds back
 * through those same factories, so a key that is read back passes the same checks as one made in
 * code. Equality and hashing use the three fields, and ordering uses the string form; the
 * predicates classify keys as credits, ledger holdings or tradeable.
 */
package net.mcreator.iceeramen.systems.economy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.mcreator.iceeramen.systems.progression.SummoningContractCatalog;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;

/** One validated virtual asset result, optionally refined by a branch/variant. */
public final class VirtualAssetKey implements Comparable<VirtualAssetKey> {
	/** Known asset families, each with the id used as the first part of a serialized key. */
	public enum Kind {
		SUMMONING_CONTRACT("summoning_contract"),
		SUMMON_CONTRACT_UNLOCK("summon_contract_unlock"),
		ENHANCED_DNA("enhanced_dna"),
		ENHANCED_DNA_ROLL_CREDIT("enhanced_dna_roll_credit"),
		ENHANCED_CLAN_REROLL_CREDIT("enhanced_clan_reroll_credit"),
		PROGRESSION_ITEM("progression_item"),
		TAILED_BEAST_TOKEN("tailed_beast_token"),
		TAILED_BEAST_BOND("tailed_beast_bond"),
		CLAN_IMPLANT("clan_implant");

		/**
		 * Each id is the first segment of a serialized key and contains no ':', which is the
		 * separator that parse splits on.
		 */
		private final String id;

		Kind(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		/**
		 * Scans values() for an exact, case-sensitive match; parse depends on the exception to
		 * reject an unknown first segment.
		 */
		private static Kind fromId(String candidate) {
			for (Kind kind : values()) {
				if (kind.id.equals(candidate))
					return kind;
			}
			throw new IllegalArgumentException("Unknown virtual asset kind: " + candidate + ".");
		}
	}

	/**
	 * Lower-case ids, matched only after normalize has trimmed and lower-cased the caller's input.
	 */
	private static final Set<String> DNA_RESULTS = Collections.unmodifiableSet(new HashSet<>(
		Arrays.asList("fire", "water", "earth", "lightning", "wind", "boil", "lava", "ice", "scorch", "dust",
			"magnet", "storm", "explosion")));
	/**
	 * Entries are "clan:branch". A trailing colon means the clan is valid with no branch, so
	 * "nara" alone is accepted, but "uzumaki" needs the branch "red_hair" or "naruto".
	 */
	private static final Set<String> IMPLANT_VARIANTS = immutableSet(
		"nara:", "aburame:shino", "iburi:", "akimichi:", "sai:", "tayuya:", "kaguya:", "hyuga:",
		"uzumaki:red_hair", "uzumaki:naruto", "tsuchigumo:tsuchigumo", "uchiha:sasuke", "uchiha:itachi",
		"uchiha:obito", "uchiha:kakashi", "senju:wood", "senju:hashirama_wood", "namikaze:namikaze",
		"kurenai:", "inuzuka:", "lee:", "tenten:", "rinnegan_deva_path:", "rinnegan_asura_path:",
		"rinnegan_human_path:", "rinnegan_preta_path:", "rinnegan_naraka_path:", "rinnegan_animal_path:");
	/**
	 * Consulted only by parse; the factory methods build progression keys directly.
	 */
	private static final Set<String> PROGRESSION_ITEMS = immutableSet(
		"mangekyo_sharingan_eye_drop", "rinnegan_path_history");
	/**
	 * Shared instances for keys that never vary. equals compares fields, so a newly built equal
	 * key still matches them.
	 */
	private static final VirtualAssetKey DNA_ROLL = new VirtualAssetKey(Kind.ENHANCED_DNA_ROLL_CREDIT, "credit", "");
	private static final VirtualAssetKey CLAN_REROLL = new VirtualAssetKey(Kind.ENHANCED_CLAN_REROLL_CREDIT, "credit", "");
	private static final VirtualAssetKey TAILED_BEAST_TOKEN = new VirtualAssetKey(Kind.TAILED_BEAST_TOKEN, "token", "");
	private static final VirtualAssetKey MANGEKYO_SHARINGAN_EYE_DROP =
		new VirtualAssetKey(Kind.PROGRESSION_ITEM, "mangekyo_sharingan_eye_drop", "");

	private final Kind kind;
	private final String resultId;
	private final String branchId;
	/**
	 * Cached because serialize, toString and compareTo all read it, and every field it comes from
	 * is final.
	 */
	private final String serialized;

	/**
	 * Does no validation of its own; callers must pass checked ids and a non-null branch, with ""
	 * meaning no branch.
	 */
	private VirtualAssetKey(Kind kind, String resultId, String branchId) {
		this.kind = kind;
		this.resultId = resultId;
		this.branchId = branchId;
		// An unlock of contract "x" with duplicate set yields
		// "summon_contract_unlock:x:duplicate". An empty branch adds no trailing colon, giving
		// "summon_contract_unlock:x".
		this.serialized = kind.getId() + ":" + resultId + (branchId.isEmpty() ? "" : ":" + branchId);
	}

	public static VirtualAssetKey summoningContract() {
		return new VirtualAssetKey(Kind.SUMMONING_CONTRACT, "contract", "");
	}

	public static VirtualAssetKey summonContractUnlock(String contractId, boolean duplicate) {
		// The contractId is passed to the catalog and then stored exactly as given, without
		// normalize.
		SummoningContractCatalog.require(contractId);
		// Duplicate unlocks are kept under a separate branch from the first unlock.
		return new VirtualAssetKey(Kind.SUMMON_CONTRACT_UNLOCK, contractId, duplicate ? "duplicate" : "");
	}

	/** Returns whether this key represents an additive credit rather than a distinct stackable item. */
	public boolean isOpenCredit() {
		// Only these three kinds count; the other six kinds return false.
		return kind == Kind.SUMMONING_CONTRACT || kind == Kind.ENHANCED_DNA_ROLL_CREDIT
				|| kind == Kind.ENHANCED_CLAN_REROLL_CREDIT;
	}

	public static VirtualAssetKey enhancedDna(String resultId) {
		// Input " Fire " becomes "fire" before the set lookup, but the error message echoes the
		// raw input.
		String id = normalize(resultId, "enhanced DNA result");
		if (!DNA_RESULTS.contains(id))
			throw new IllegalArgumentException("Unknown enhanced DNA result: " + resultId + ".");
		return new VirtualAssetKey(Kind.ENHANCED_DNA, id, "");
	}

	public static VirtualAssetKey enhancedDnaRollCredit() {
		return DNA_ROLL;
	}

	public static VirtualAssetKey enhancedClanRerollCredit() {
		return CLAN_REROLL;
	}

	/** Returns the shared Mangekyo Sharingan eye drop progression item key. */
	public static VirtualAssetKey mangekyoSharinganEyeDrop() {
		return MANGEKYO_SHARINGAN_EYE_DROP;
	}

	/** Returns the progression item key that records a Rinnegan path history. */
	public static VirtualAssetKey rinneganPathHistory() {
		return new VirtualAssetKey(Kind.PROGRESSION_ITEM, "rinnegan_path_history", "");
	}

	/** Returns the shared Tailed Beast token key. */
	public static VirtualAssetKey tailedBeastToken() {
		return TAILED_BEAST_TOKEN;
	}

	/** Returns a bond key for a known Tailed Beast. */
	public static VirtualAssetKey tailedBeastBond(String beastId) {
		String id = normalize(beastId, "tailed beast bond");
		// The registry receives the normalized id, which is also the id that gets stored.
		if (!TailedBeastDefinitionRegistry.isKnownId(id))
			throw new IllegalArgumentException("Unknown tailed beast: " + beastId + ".");
		return new VirtualAssetKey(Kind.TAILED_BEAST_BOND, id, "");
	}

	/** Returns the known Tailed Beast identifiers. */
	public static List<String> getTailedBeastIds() {
		return TailedBeastDefinitionRegistry.ids();
	}

	public static VirtualAssetKey clanImplant(String clanId) {
		return clanImplant(clanId, "");
	}

	public static VirtualAssetKey clanImplant(String clanId, String branchId) {
		String clan = normalize(clanId, "clan implant result");
		// A null or blank branch becomes "", which selects the unbranched "clan:" entry in
		// IMPLANT_VARIANTS.
		String branch = branchId == null || branchId.trim().isEmpty()
				? "" : normalize(branchId, "clan implant branch");
		// clanImplant("Uchiha", "Sasuke") builds "uchiha:sasuke", which is in the set, so the key
		// serializes as "clan_implant:uchiha:sasuke".
		if (!IMPLANT_VARIANTS.contains(clan + ":" + branch))
			throw new IllegalArgumentException("Unknown clan implant variant: " + clan
					+ (branch.isEmpty() ? "" : "/" + branch) + ".");
		return new VirtualAssetKey(Kind.CLAN_IMPLANT, clan, branch);
	}

	public static VirtualAssetKey parse(String serialized) {
		// The length is checked before splitting, so oversized input costs no further work.
		if (serialized == null || serialized.length() > 96)
			throw new IllegalArgumentException("Invalid virtual asset key.");
		// A limit of -1 keeps trailing empty segments. "enhanced_dna:fire:" therefore splits into
		// three parts and is rejected as branched, while "clan_implant:nara:" reaches clanImplant
		// with a blank branch and is accepted.
		String[] parts = serialized.split(":", -1);
		if (parts.length < 2 || parts.length > 3)
			throw new IllegalArgumentException("Malformed virtual asset key: " + serialized + ".");
		Kind kind = Kind.fromId(parts[0]);
		// Each case checks the segment count and fixed literals, then defers to the factory, so
		// fixed kinds return their shared instances.
		switch (kind) {
		case SUMMONING_CONTRACT:
			if (parts.length != 2 || !"contract".equals(parts[1]))
				throw new IllegalArgumentException("Malformed summoning contract.");
			return summoningContract();
		case SUMMON_CONTRACT_UNLOCK:
			if (parts.length == 3 && !"duplicate".equals(parts[2]))
				throw new IllegalArgumentException("Malformed summon result.");
			// A third segment is allowed only as "duplicate", which maps to duplicate = true.
			return summonContractUnlock(parts[1], parts.length == 3);
		case ENHANCED_DNA:
			if (parts.length != 2)
				throw new IllegalArgumentException("Enhanced DNA keys cannot contain a branch.");
			return enhancedDna(parts[1]);
		case ENHANCED_DNA_ROLL_CREDIT:
			if (parts.length != 2 || !"credit".equals(parts[1]))
				throw new IllegalArgumentException("Malformed enhanced DNA roll credit key.");
			return enhancedDnaRollCredit();
		case ENHANCED_CLAN_REROLL_CREDIT:
			if (parts.length != 2 || !"credit".equals(parts[1]))
				throw new IllegalArgumentException("Malformed enhanced clan reroll credit key.");
			return enhancedClanRerollCredit();
		case PROGRESSION_ITEM:
			if (parts.length != 2 || !PROGRESSION_ITEMS.contains(parts[1]))
				throw new IllegalArgumentException("Unknown virtual progression item key: " + serialized + ".");
			// The eye drop returns the shared constant; rinnegan_path_history gets a new instance
			// that is equal to it by value.
			return "mangekyo_sharingan_eye_drop".equals(parts[1])
					? mangekyoSharinganEyeDrop() : new VirtualAssetKey(kind, parts[1], "");
		case TAILED_BEAST_TOKEN:
			if (parts.length != 2 || !"token".equals(parts[1]))
				throw new IllegalArgumentException("Malformed Tailed Beast Token key.");
			return tailedBeastToken();
		case TAILED_BEAST_BOND:
			if (parts.length != 2)
				throw new IllegalArgumentException("Tailed beast bond keys cannot contain a branch.");
			return tailedBeastBond(parts[1]);
		case CLAN_IMPLANT:
			return parts.length == 2 ? clanImplant(parts[1]) : clanImplant(parts[1], parts[2]);
		// Every Kind constant has a case above, so this is reached only if a constant is added
		// without one.
		default:
			throw new IllegalArgumentException("Unsupported virtual asset kind.");
		}
	}

	public Kind getKind() {
		return kind;
	}

	public String getResultId() {
		return resultId;
	}

	public String getBranchId() {
		return branchId;
	}

	public boolean hasBranch() {
		return !branchId.isEmpty();
	}

	public String serialize() {
		return serialized;
	}

	/**
	 * Returns whether this key is held as a ledger balance. Tailed Beast bonds and
	 * branched summon-contract unlocks are not.
	 */
	public boolean isLedgerHoldingAsset() {
		// A first summon unlock (no branch) is a ledger holding, but its "duplicate" branch is
		// not.
		return kind != Kind.TAILED_BEAST_BOND
				&& (kind != Kind.SUMMON_CONTRACT_UNLOCK || !hasBranch());
	}

	/**
	 * Returns whether players may trade this asset. Summon-contract unlocks and Tailed Beast
	 * tokens and bonds may not; progression items are checked against the known keys.
	 */
	public boolean isPlayerTradeableAsset() {
		// Value equality, so any progression key equal to one of these two factory keys is
		// tradeable.
		if (kind == Kind.PROGRESSION_ITEM)
			return MANGEKYO_SHARINGAN_EYE_DROP.equals(this) || rinneganPathHistory().equals(this);
		return kind != Kind.SUMMON_CONTRACT_UNLOCK && kind != Kind.TAILED_BEAST_TOKEN
				&& kind != Kind.TAILED_BEAST_BOND;
	}

	@Override
	public int compareTo(VirtualAssetKey other) {
		// A null argument sorts before every key. Non-null keys order by string form, so
		// "clan_implant:..." precedes "enhanced_dna:...".
		if (other == null)
			return 1;
		return serialized.compareTo(other.serialized);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof VirtualAssetKey))
			return false;
		VirtualAssetKey key = (VirtualAssetKey) other;
		// Compares the same fields that hashCode combines, keeping equal keys in the same hash
		// bucket.
		return kind == key.kind && resultId.equals(key.resultId) && branchId.equals(key.branchId);
	}

	@Override
	public int hashCode() {
		int result = kind.hashCode();
		result = 31 * result + resultId.hashCode();
		result = 31 * result + branchId.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return serialized;
	}

	/**
	 * Lower-cases with Locale.ROOT so the result does not depend on the default locale. The result
	 * must be 1–40 characters of [a-z0-9_], so "Fire-1" becomes "fire-1" and is rejected for the
	 * hyphen.
	 */
	private static String normalize(String value, String label) {
		if (value == null)
			throw new IllegalArgumentException("Missing " + label + ".");
		String normalized = value.trim().toLowerCase(Locale.ROOT);
		if (normalized.isEmpty() || normalized.length() > 40 || !normalized.matches("[a-z0-9_]+"))
			throw new IllegalArgumentException("Invalid " + label + ": " + value + ".");
		return normalized;
	}

	/**
	 * Wraps a fresh HashSet in an unmodifiable view, so repeated values collapse to one entry.
	 */
	private static Set<String> immutableSet(String... values) {
		return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
	}
}
