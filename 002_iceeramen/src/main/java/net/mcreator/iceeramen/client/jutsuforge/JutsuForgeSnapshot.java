/*
 * Decodes a network payload describing one forge session into an immutable, client-side snapshot,
 * rejecting the whole payload on the first inconsistency. decode checks the header and
 * upgrade-data status flags, then passes each move row to MoveView.decode. That method rebuilds
 * the expected effect, damage and cost rows from the nature or kekkei catalogs and requires the
 * payload to match them exactly. Terminal status and an optional action result are checked last.
 * Every failure goes through require as an IllegalArgumentException, so a caller gets either a
 * fully consistent snapshot or an exception, and a payload decodes only when its rows equal what
 * the local catalogs produce.
 */
package net.mcreator.iceeramen.client.jutsuforge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.jutsuforge.JutsuForgeNetwork;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeCatalog;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeDefinition;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeCatalog;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeDefinition;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeTier;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.common.util.Constants;

/**
 * Immutable Forge state decoded from a snapshot payload. Every row, cost, state,
 * and result must be canonical; anything else rejects the whole snapshot.
 */
public final class JutsuForgeSnapshot {
	/**
	 * The payload's "schema" int must equal this value exactly; any other value, higher or lower,
	 * rejects the snapshot.
	 */
	public static final int SCHEMA = 3;

	private static final int MAX_MOVES = 16;
	private static final int MAX_COSTS = 8;
	private static final int MAX_DAMAGE_COMPONENTS = 8;
	private static final int MAX_EFFECTS = 8;
	/**
	 * Inclusive upper bound for both the required and available counts in a material row.
	 */
	private static final int MAX_COUNT = 1_000_000;

	private final UUID sessionId;
	private final UUID forgeId;
	private final BlockPos rootPos;
	private final String dimensionId;
	private final long revision;
	/**
	 * Combined flag; decode accepts it only when it equals the logical AND of the nature and
	 * kekkei family flags.
	 */
	private final boolean upgradeDataValid;
	private final String upgradeDataError;
	private final List<MoveView> moves;
	private final boolean terminal;
	private final String terminalReason;
	/**
	 * Null unless the payload set has_result, which decode also forbids for terminal snapshots.
	 */
	private final ActionResult actionResult;

	private JutsuForgeSnapshot(UUID sessionId, UUID forgeId, BlockPos rootPos, String dimensionId, long revision,
			boolean upgradeDataValid, String upgradeDataError, List<MoveView> moves, boolean terminal,
			String terminalReason, ActionResult actionResult) {
		this.sessionId = sessionId;
		this.forgeId = forgeId;
		this.rootPos = rootPos;
		this.dimensionId = dimensionId;
		this.revision = revision;
		this.upgradeDataValid = upgradeDataValid;
		this.upgradeDataError = upgradeDataError;
		// Copies the list before wrapping it, so later changes to the caller's list cannot reach
		// the snapshot's move list.
		this.moves = Collections.unmodifiableList(new ArrayList<>(moves));
		this.terminal = terminal;
		this.terminalReason = terminalReason;
		this.actionResult = actionResult;
	}

	public static JutsuForgeSnapshot decode(CompoundNBT payload) {
		// Rejects a null payload before anything else reads it, and bounds the root's size before
		// the key whitelist is built and checked.
		require(payload != null && payload.func_150296_c().size() <= 24, "Invalid Jutsu Forge snapshot root.");
		// requireOnlyKeys only rejects unknown keys; it does not demand any key be present.
		// Presence is enforced separately by the requireType checks on each field read.
		requireOnlyKeys(payload, "schema", "session_id", "forge_id", "root", "dimension", "revision", "upgrade_data_valid", "upgrade_data_error", "moves", "nature_upgrade_data_valid", "nature_upgrade_data_error", "kekkei_upgrade_data_valid", "kekkei_upgrade_data_error", "terminal", "terminal_reason", "has_result", "result_nonce", "result_action", "result_status", "result_code", "result_target", "result_tier");
		requireInt(payload, "schema");
		// Schema type is checked first so the equality test below never reads a missing or
		// mistyped value; both id entries must also pass before they are read.
		require(payload.func_74762_e("schema") == SCHEMA && payload.func_186855_b("session_id") && payload.func_186855_b("forge_id"),
				"Invalid Jutsu Forge snapshot header.");
		requireType(payload, "root", Constants.NBT.TAG_LONG);
		requireType(payload, "dimension", Constants.NBT.TAG_STRING);
		requireType(payload, "revision", Constants.NBT.TAG_LONG);
		requireType(payload, "moves", Constants.NBT.TAG_LIST);

		UUID sessionId = payload.func_186857_a("session_id");
		UUID forgeId = payload.func_186857_a("forge_id");
		// The root position arrives packed as a single long tag and is unpacked here.
		BlockPos root = BlockPos.func_218283_e(payload.func_74763_f("root"));
		// cleanId rejects rather than normalises, so the dimension must already be lowercase,
		// untrimmed-free and namespaced, e.g. "minecraft:overworld" passes while
		// "Minecraft:overworld" fails.
		String dimension = cleanId(payload.func_74779_i("dimension"), 64, true);
		long revision = payload.func_74763_f("revision");
		require(revision >= 0L, "Invalid Jutsu Forge snapshot revision.");
		// An absent flag defaults to valid, which is consistent only if upgrade_data_error is also
		// absent or empty.
		boolean dataValid = optionalBoolean(payload, "upgrade_data_valid", true);
		String dataError = optionalCode(payload, "upgrade_data_error", 48);
		// Exactly one of these holds: the data is valid with no error code, or invalid with a
		// non-empty code.
		require(dataValid ? dataError.isEmpty() : !dataError.isEmpty(),
				"Jutsu Forge upgrade-data status is inconsistent.");
		// Family flags inherit the combined flag when absent, but family errors do not. Example:
		// upgrade_data_valid=false with error "x" and no family fields gives natureDataValid=false
		// with an empty error, so the check below fails; an invalid payload must send its family
		// error codes.
		boolean natureDataValid = optionalBoolean(payload, "nature_upgrade_data_valid", dataValid);
		boolean kekkeiDataValid = optionalBoolean(payload, "kekkei_upgrade_data_valid", dataValid);
		String natureDataError = optionalCode(payload, "nature_upgrade_data_error", 48);
		String kekkeiDataError = optionalCode(payload, "kekkei_upgrade_data_error", 48);
		// Each family flag must match the absence of its own error, and the combined flag must
		// equal both family flags ANDed together.
		require(natureDataValid == natureDataError.isEmpty() && kekkeiDataValid == kekkeiDataError.isEmpty()
				&& dataValid == (natureDataValid && kekkeiDataValid),
				"Jutsu Forge family upgrade-data status is inconsistent.");

		ListNBT moveTags = compoundList(payload, "moves");
		require(moveTags.size() <= MAX_MOVES, "Jutsu Forge move list is too large.");
		List<MoveView> moves = new ArrayList<>(moveTags.size());
		Set<String> ids = new HashSet<>();
		// Catalog indices are strictly increasing, so moves must follow catalog order: every
		// nature move first, then kekkei moves offset by the nature catalog size.
		int lastCatalogIndex = -1;
		for (int index = 0; index < moveTags.size(); index++) {
			// The row is fully validated against its catalog definition before its position is
			// checked, so an unknown id or family fails with the row's own message.
			MoveView move = MoveView.decode(moveTags.func_150305_b(index), natureDataValid, kekkeiDataValid);
			// Duplicates are caught here before the ordering check, so a repeated id reports as a
			// duplicate rather than as an ordering error.
			require(ids.add(move.requirementId), "Duplicate Jutsu Forge move id.");
			int catalogIndex = catalogIndex(move.requirementId);
			// Example: with four nature definitions, kekkei entry 1 has index 5; a nature move at
			// index 3 that follows it fails because 3 is not greater than 5.
			require(catalogIndex > lastCatalogIndex, "Jutsu Forge move order is not canonical.");
			lastCatalogIndex = catalogIndex;
			moves.add(move);
		}

		boolean terminal = optionalBoolean(payload, "terminal", false);
		String terminalReason = optionalCode(payload, "terminal_reason", 48);
		// terminal is true exactly when a non-empty terminal_reason is present.
		require(terminal == !terminalReason.isEmpty(), "Jutsu Forge terminal status is inconsistent.");
		if (terminal) {
			// A terminal snapshot may carry no move rows.
			require(moves.isEmpty(), "A terminal Jutsu Forge snapshot contains moves.");
		}
		boolean hasResult = optionalBoolean(payload, "has_result", false);
		// Stray result_* fields without has_result are rejected. With has_result set, any missing
		// result field is rejected later by the type checks in ActionResult.decode.
		require(hasResult || !hasAnyResultField(payload), "A Jutsu Forge snapshot contains an unclaimed action result.");
		// A terminal snapshot and an action result cannot both be present.
		require(!terminal || !hasResult, "A terminal Jutsu Forge snapshot contains an action result.");
		ActionResult result = hasResult ? ActionResult.decode(payload) : null;
		return new JutsuForgeSnapshot(sessionId, forgeId, root, dimension, revision, dataValid, dataError,
				moves, terminal, terminalReason, result);
	}

	public UUID getSessionId() {
		return sessionId;
	}

	public UUID getForgeId() {
		return forgeId;
	}

	public BlockPos getRootPos() {
		return rootPos;
	}

	public String getDimensionId() {
		return dimensionId;
	}

	public long getRevision() {
		return revision;
	}

	public boolean isUpgradeDataValid() {
		return upgradeDataValid;
	}

	public String getUpgradeDataError() {
		return upgradeDataError;
	}

	public List<MoveView> getMoves() {
		return moves;
	}

	public boolean isTerminal() {
		return terminal;
	}

	public String getTerminalReason() {
		return terminalReason;
	}

	public ActionResult getActionResult() {
		return actionResult;
	}

	/**
	 * Linear scan over at most MAX_MOVES rows; returns null when no row has this id.
	 */
	public MoveView findMove(String requirementId) {
		for (MoveView move : moves) {
			if (move.requirementId.equals(requirementId)) {
				return move;
			}
		}
		return null;
	}

	/**
	 * Maps an id to its position in the combined catalog order used by decode. An id found in
	 * neither catalog throws the same exception type as every require failure.
	 */
	private static int catalogIndex(String requirementId) {
		List<NatureJutsuUpgradeDefinition> definitions = NatureJutsuUpgradeCatalog.definitions();
		for (int index = 0; index < definitions.size(); index++) {
			if (definitions.get(index).getRequirementId().equals(requirementId)) {
				return index;
			}
		}
		List<KekkeiJutsuUpgradeDefinition> kekkeiDefinitions = KekkeiJutsuUpgradeCatalog.definitions();
		for (int index = 0; index < kekkeiDefinitions.size(); index++) {
			if (kekkeiDefinitions.get(index).getRequirementId().equals(requirementId)) {
				// Kekkei positions follow all nature positions, so any kekkei move sorts after
				// every nature move.
				return definitions.size() + index;
			}
		}
		throw new IllegalArgumentException("Unknown Jutsu Forge move id.");
	}

	/**
	 * Builds the expected nature effect values at the current and next tier, then requires each
	 * payload row to match them by position: same key, and bit-identical current and next values.
	 */
	private static List<EffectView> decodeEffects(CompoundNBT payload, NatureJutsuUpgradeDefinition definition,
			NatureJutsuUpgradeTier tier, NatureJutsuUpgradeTier nextTier) {
		ListNBT tags = compoundList(payload, "upgrade_effects");
		List<net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects.EffectValue> current = net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects.effectValues(definition.getRequirementId(), tier);
		List<net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects.EffectValue> next = net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects.effectValues(definition.getRequirementId(), nextTier);
		// The payload row count must equal both projections, and the two projections must have the
		// same length, so index-by-index pairing below is always in range.
		require(tags.size() <= MAX_EFFECTS && tags.size() == current.size() && current.size() == next.size(),
				"Invalid Jutsu Forge effect list.");
		List<EffectView> result = new ArrayList<>(tags.size());
		Set<String> keys = new HashSet<>();
		for (int index = 0; index < tags.size(); index++) {
			net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects.EffectValue expectedCurrent = current.get(index);
			net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects.EffectValue expectedNext = next.get(index);
			// Effect kind is not read from the payload; it is taken from the expected current
			// value, and must agree with the next-tier kind.
			EffectView view = EffectView.decode(tags.func_150305_b(index), expectedCurrent.getKind());
			require(keys.add(view.key) && view.key.equals(expectedCurrent.getKey())
					&& view.key.equals(expectedNext.getKey()) && expectedCurrent.getKind() == expectedNext.getKind()
					&& sameDouble(view.current, expectedCurrent.getValue())
					&& sameDouble(view.next, expectedNext.getValue()),
					"Jutsu Forge effect projection is not canonical.");
			result.add(view);
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Kekkei variant of decodeEffects. Expected values come from the definition's preview metrics
	 * evaluated at the integer current and next tiers.
	 */
	private static List<EffectView> decodeKekkeiEffects(CompoundNBT payload,
			KekkeiJutsuUpgradeDefinition definition, int tier, int nextTier) {
		ListNBT tags = compoundList(payload, "upgrade_effects");
		require(tags.size() <= MAX_EFFECTS && tags.size() == definition.getPreviewMetrics().size(),
				"Invalid KG Forge effect list.");
		List<EffectView> result = new ArrayList<>(tags.size());
		Set<String> keys = new HashSet<>();
		for (int index = 0; index < tags.size(); index++) {
			KekkeiJutsuUpgradeDefinition.PreviewMetric expected = definition.getPreviewMetrics().get(index);
			EffectView view = EffectView.decode(tags.func_150305_b(index), expected.getKind());
			require(keys.add(view.key) && view.key.equals(expected.getKey())
					&& sameDouble(view.current, expected.valueAt(tier))
					&& sameDouble(view.next, expected.valueAt(nextTier)),
					"KG Forge effect projection is not canonical.");
			result.add(view);
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Matches each damage row by position against the definition's damage components, including
	 * labels and suffix text, the authored damage and the damage at both tiers.
	 */
	private static List<DamageView> decodeDamage(CompoundNBT payload, NatureJutsuUpgradeDefinition definition,
			NatureJutsuUpgradeTier tier, NatureJutsuUpgradeTier nextTier) {
		ListNBT tags = compoundList(payload, "damage_components");
		require(tags.size() <= MAX_DAMAGE_COMPONENTS && tags.size() == definition.getDamageComponents().size(),
				"Invalid Jutsu Forge damage-component list.");
		List<DamageView> result = new ArrayList<>(tags.size());
		Set<String> keys = new HashSet<>();
		for (int index = 0; index < tags.size(); index++) {
			DamageView view = DamageView.decode(tags.func_150305_b(index));
			NatureJutsuUpgradeDefinition.DamageComponent expected = definition.getDamageComponents().get(index);
			require(keys.add(view.key) && view.key.equals(expected.getKey())
					&& view.baseDetailRowLabel.equals(expected.getBaseDetailRowLabel())
					&& view.displayName.equals(expected.getDisplayName())
					&& view.suffix.equals(expected.getDisplaySuffix())
					&& sameDouble(view.authored, expected.getAuthoredDamage())
					&& sameDouble(view.current, expected.damageAt(tier))
					&& sameDouble(view.next, expected.damageAt(nextTier)),
					"Jutsu Forge damage projection is not canonical.");
			result.add(view);
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Kekkei damage metrics have no separate base label, so both the row's base label and its
	 * display name must equal the metric's display name, and the authored value is the metric at
	 * tier 0.
	 */
	private static List<DamageView> decodeKekkeiDamage(CompoundNBT payload,
			KekkeiJutsuUpgradeDefinition definition, int tier, int nextTier) {
		ListNBT tags = compoundList(payload, "damage_components");
		require(tags.size() <= MAX_DAMAGE_COMPONENTS && tags.size() == definition.getDamageMetrics().size(),
				"Invalid KG Forge damage-component list.");
		List<DamageView> result = new ArrayList<>(tags.size());
		Set<String> keys = new HashSet<>();
		for (int index = 0; index < tags.size(); index++) {
			DamageView view = DamageView.decode(tags.func_150305_b(index));
			KekkeiJutsuUpgradeDefinition.DamageMetric expected =
					definition.getDamageMetrics().get(index);
			require(keys.add(view.key) && view.key.equals(expected.getKey())
					&& view.baseDetailRowLabel.equals(expected.getDisplayName())
					&& view.displayName.equals(expected.getDisplayName())
					&& view.suffix.equals(expected.getDisplaySuffix())
					&& sameDouble(view.authored, expected.valueAt(0))
					&& sameDouble(view.current, expected.valueAt(tier))
					&& sameDouble(view.next, expected.valueAt(nextTier)),
					"KG Forge damage projection is not canonical.");
			result.add(view);
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Costs are the canonical quote for moving to the next tier. When nextTier() returns null
	 * there is no quote, so the row must carry zero costs and be flagged maximum; otherwise the
	 * count must equal the quote's and maximum must be false.
	 */
	private static List<MaterialView> decodeCosts(CompoundNBT payload,
			NatureJutsuUpgradeDefinition definition, NatureJutsuUpgradeTier tier, boolean maximum) {
		ListNBT tags = compoundList(payload, "costs");
		require(tags.size() <= MAX_COSTS, "Jutsu Forge cost list is too large.");
		NatureJutsuUpgradeTier next = tier.nextTier();
		NatureJutsuUpgradeCatalog.UpgradeQuote quote =
				next == null ? null : NatureJutsuUpgradeCatalog.quote(definition, next);
		int expectedSize = quote == null ? 0 : quote.getCosts().size();
		require(tags.size() == expectedSize && maximum == (quote == null),
				"Jutsu Forge cost list does not match the canonical quote.");
		List<MaterialView> result = new ArrayList<>(tags.size());
		Set<String> ids = new HashSet<>();
		for (int index = 0; index < tags.size(); index++) {
			MaterialView view = MaterialView.decode(tags.func_150305_b(index));
			// quote is non-null here: a null quote gives an expected size of 0, so the loop body
			// never runs in that case.
			NatureJutsuUpgradeCatalog.MaterialCost expected = quote.getCosts().get(index);
			require(view.itemId.equals(expected.getItemId().toString())
					&& view.required == expected.getCount() && ids.add(view.itemId),
					"Jutsu Forge cost does not match the canonical quote.");
			result.add(view);
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Kekkei variant of decodeCosts. There is no quote once tier reaches the definition's max
	 * tier; otherwise the quote is for tier + 1. Costs use the nature catalog's MaterialCost type.
	 */
	private static List<MaterialView> decodeKekkeiCosts(CompoundNBT payload,
			KekkeiJutsuUpgradeDefinition definition, int tier, boolean maximum) {
		ListNBT tags = compoundList(payload, "costs");
		require(tags.size() <= MAX_COSTS, "Jutsu Forge cost list is too large.");
		KekkeiJutsuUpgradeCatalog.UpgradeQuote quote =
				tier >= definition.getMaxTier() ? null : KekkeiJutsuUpgradeCatalog.quote(definition, tier + 1);
		int expectedSize = quote == null ? 0 : quote.getCosts().size();
		require(tags.size() == expectedSize && maximum == (quote == null),
				"KG Forge cost list does not match the canonical quote.");
		List<MaterialView> result = new ArrayList<>(tags.size());
		Set<String> ids = new HashSet<>();
		for (int index = 0; index < tags.size(); index++) {
			MaterialView view = MaterialView.decode(tags.func_150305_b(index));
			NatureJutsuUpgradeCatalog.MaterialCost expected = quote.getCosts().get(index);
			require(view.itemId.equals(expected.getItemId().toString())
					&& view.required == expected.getCount() && ids.add(view.itemId),
					"KG Forge cost does not match the canonical quote.");
			result.add(view);
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Validates without changing the value: the input must already be trimmed and lowercase,
	 * non-empty, within maxLength and match the pattern. Example: "Fire" fails because it differs
	 * from its lowercased form. Namespaced ids need a colon, while plain ids allow only lowercase
	 * letters, digits and underscores.
	 */
	private static String cleanId(String value, int maxLength, boolean namespaced) {
		String source = value == null ? "" : value;
		String clean = source.trim().toLowerCase(Locale.ROOT);
		String pattern = namespaced ? "[a-z0-9_.-]+:[a-z0-9_./-]+" : "[a-z0-9_]+";
		require(source.equals(clean) && !clean.isEmpty() && clean.length() <= maxLength && clean.matches(pattern),
				"Invalid Jutsu Forge identifier.");
		return clean;
	}

	/**
	 * Same no-normalisation rule as cleanId, for a .png path under textures/ with an optional
	 * namespace. An empty string fails the pattern.
	 */
	private static String cleanIcon(String value) {
		String source = value == null ? "" : value;
		String clean = source.trim().toLowerCase(Locale.ROOT);
		require(source.equals(clean) && clean.length() <= 160
				&& clean.matches("(?:[a-z0-9_.-]+:)?textures/[a-z0-9_./-]+\\.png"), "Invalid Jutsu Forge icon path.");
		return clean;
	}

	/**
	 * Unlike cleanId, surrounding whitespace is trimmed and dropped, e.g. "  Fireball " becomes
	 * "Fireball". Any ISO control character rejects the text, and the result may be empty.
	 */
	private static String cleanText(String value, int maxLength) {
		String source = value == null ? "" : value.trim();
		StringBuilder result = new StringBuilder();
		// Copying stops at maxLength, so a longer source leaves the builder shorter than the
		// source and the length check below rejects it.
		for (int index = 0; index < source.length() && result.length() < maxLength; index++) {
			char character = source.charAt(index);
			require(!Character.isISOControl(character), "Invalid control character in Jutsu Forge text.");
			result.append(character);
		}
		require(result.length() == source.length(), "Jutsu Forge text is too long.");
		return result.toString();
	}

	/**
	 * Returns "" when the key is absent; a present value must be a string tag of lowercase
	 * letters, digits and underscores up to max characters. A present empty string therefore reads
	 * the same as an absent one.
	 */
	private static String optionalCode(CompoundNBT payload, String key, int max) {
		if (!payload.func_74764_b(key)) {
			return "";
		}
		requireType(payload, key, Constants.NBT.TAG_STRING);
		String code = payload.func_74779_i(key);
		require(code.length() <= max && code.matches("[a-z0-9_]*"), "Invalid Jutsu Forge status code.");
		return code;
	}

	/**
	 * Returns the fallback only when the key is absent; a present key must be a byte tag.
	 */
	private static boolean optionalBoolean(CompoundNBT payload, String key, boolean fallback) {
		if (!payload.func_74764_b(key)) {
			return fallback;
		}
		requireType(payload, key, Constants.NBT.TAG_BYTE);
		return payload.func_74767_n(key);
	}

	/**
	 * Requires an int tag with min and max both inclusive; other numeric tag types are rejected
	 * rather than converted.
	 */
	private static int boundedInt(CompoundNBT payload, String key, int min, int max) {
		requireInt(payload, key);
		int value = payload.func_74762_e(key);
		require(value >= min && value <= max, "Invalid Jutsu Forge numeric field.");
		return value;
	}

	/**
	 * Requires a double tag, so a float tag fails, and rejects NaN, infinities and values outside
	 * the inclusive range.
	 */
	private static double finiteDouble(CompoundNBT payload, String key, double min, double max) {
		requireType(payload, key, Constants.NBT.TAG_DOUBLE);
		double value = payload.func_74769_h(key);
		require(Double.isFinite(value) && value >= min && value <= max, "Invalid Jutsu Forge decimal field.");
		return value;
	}

	private static void requireInt(CompoundNBT payload, String key) {
		requireType(payload, key, Constants.NBT.TAG_INT);
	}

	/**
	 * True when any one of the six result fields is present, whatever its type.
	 */
	private static boolean hasAnyResultField(CompoundNBT payload) {
		return payload.func_74764_b("result_nonce") || payload.func_74764_b("result_action")
				|| payload.func_74764_b("result_status") || payload.func_74764_b("result_code")
				|| payload.func_74764_b("result_target") || payload.func_74764_b("result_tier");
	}

	/**
	 * An empty list is accepted whatever element type it reports; a non-empty list must hold
	 * compounds, so the callers' element reads are of the expected kind.
	 */
	private static ListNBT compoundList(CompoundNBT payload, String key) {
		requireType(payload, key, Constants.NBT.TAG_LIST);
		net.minecraft.nbt.INBT value = payload.func_74781_a(key);
		require(value instanceof ListNBT && (((ListNBT) value).isEmpty()
				|| ((ListNBT) value).func_230528_d__() == Constants.NBT.TAG_COMPOUND),
				"Jutsu Forge snapshot list has the wrong element type: " + key + ".");
		return (ListNBT) value;
	}

	/**
	 * A null payload also fails here instead of throwing a NullPointerException.
	 */
	private static void requireType(CompoundNBT payload, String key, int type) {
		require(payload != null && payload.func_150297_b(key, type),
				"Jutsu Forge snapshot field has the wrong type: " + key + ".");
	}

	/**
	 * Single failure path for all decoding: any violated rule surfaces as an
	 * IllegalArgumentException carrying the given message.
	 */
	private static void require(boolean condition, String message) {
		if (!condition) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Compares exact bit patterns with no tolerance: 0.0 and -0.0 differ, and a value computed
	 * differently from the catalog's, such as 0.1 + 0.2 against 0.3, fails.
	 */
	private static boolean sameDouble(double left, double right) {
		return Double.doubleToLongBits(left) == Double.doubleToLongBits(right);
	}

	/**
	 * One validated upgrade row; its lists come straight from the decode helpers, which already
	 * wrap them unmodifiable.
	 */
	public static final class MoveView {
		private final String requirementId;
		private final String displayName;
		private final String nature;
		private final String family;
		private final String icon;
		private final int tier;
		private final int nextTier;
		private final int maxTier;
		private final boolean dataValid;
		private final List<EffectView> upgradeEffects;
		private final List<DamageView> damageComponents;
		private final List<MaterialView> costs;
		private final boolean maximum;
		private final boolean upgradeable;
		private final String disabledCode;

		private MoveView(String requirementId, String displayName, String nature, String family, String icon,
				int tier, int nextTier, int maxTier, boolean dataValid, List<EffectView> upgradeEffects,
				List<DamageView> damageComponents, List<MaterialView> costs, boolean maximum,
				boolean upgradeable, String disabledCode) {
			this.requirementId = requirementId;
			this.displayName = displayName;
			this.nature = nature;
			this.family = family;
			this.icon = icon;
			this.tier = tier;
			this.nextTier = nextTier;
			this.maxTier = maxTier;
			this.dataValid = dataValid;
			this.upgradeEffects = upgradeEffects;
			this.damageComponents = damageComponents;
			this.costs = costs;
			this.maximum = maximum;
			this.upgradeable = upgradeable;
			this.disabledCode = disabledCode;
		}

		/**
		 * Validation order: identity and family, catalog definition, display fields, tiers, the
		 * data flag, effect and damage projections, costs, and finally the derived upgradeable and
		 * disabled state.
		 */
		private static MoveView decode(CompoundNBT payload, boolean natureDataValid, boolean kekkeiDataValid) {
			require(payload.func_150296_c().size() <= 18, "Jutsu Forge move is too large.");
			requireOnlyKeys(payload, "requirement_id", "display_name", "nature", "family", "icon",
					"tier", "max_tier", "data_valid", "next_tier", "upgrade_effects", "damage_components",
					"costs", "maximum", "upgradeable", "disabled_code");
			String id = cleanId(requiredString(payload, "requirement_id"), 64, false);
			String family = cleanId(requiredString(payload, "family"), 16, false);
			// Family selects which catalog supplies the definition; exactly one of the two
			// definitions ends up non-null.
			require("nature".equals(family) || "kekkei".equals(family), "Unknown Jutsu Forge move family.");
			NatureJutsuUpgradeDefinition definition = "nature".equals(family)
					? NatureJutsuUpgradeCatalog.get(id) : null;
			KekkeiJutsuUpgradeDefinition kekkeiDefinition = "kekkei".equals(family)
					? KekkeiJutsuUpgradeCatalog.get(id) : null;
			require(definition != null || kekkeiDefinition != null, "Unknown Jutsu Forge move.");
			String display = cleanText(requiredString(payload, "display_name"), 96);
			require(!display.isEmpty(), "Jutsu Forge move has no display name.");
			String nature = cleanId(requiredString(payload, "nature"), 16, false);
			// Nature moves compare against the definition's nature key, kekkei moves against its
			// release key.
			String expectedNature = definition != null ? definition.getNatureKey() : kekkeiDefinition.getReleaseKey();
			require(nature.equals(expectedNature), "Jutsu Forge move has the wrong nature.");
			String icon = cleanIcon(requiredString(payload, "icon"));
			// The range check comes first, then nature moves must report exactly 5 and kekkei
			// moves their definition's max tier.
			int maxTier = boundedInt(payload, "max_tier", 3, 5);
			int canonicalMax = definition != null ? 5
					: kekkeiDefinition.getMaxTier();
			require(maxTier == canonicalMax, "Jutsu Forge move has the wrong maximum tier.");
			int level = boundedInt(payload, "tier", 0, maxTier);
			int nextLevel = boundedInt(payload, "next_tier", 0, maxTier);
			// Next tier saturates at the maximum. Example: max 5, tier 2 gives 3, and tier 5 gives
			// 5.
			int expectedNextLevel = Math.min(maxTier, level + 1);
			require(nextLevel == expectedNextLevel, "Jutsu Forge next tier is not sequential.");
			boolean familyDataValid = definition != null ? natureDataValid : kekkeiDataValid;
			boolean rowDataValid = requiredBoolean(payload, "data_valid");
			// Each row repeats its family's data flag and must agree with it.
			require(rowDataValid == familyDataValid, "Jutsu Forge row data status is inconsistent.");
			List<EffectView> effects;
			List<DamageView> damage;
			if (definition != null) {
				// Nature projections use tier enum values, while kekkei projections below take the
				// raw ints.
				NatureJutsuUpgradeTier tier = NatureJutsuUpgradeTier.forLevel(level);
				NatureJutsuUpgradeTier expectedNext = NatureJutsuUpgradeTier.forLevel(expectedNextLevel);
				effects = decodeEffects(payload, definition, tier, expectedNext);
				damage = decodeDamage(payload, definition, tier, expectedNext);
			} else {
				effects = decodeKekkeiEffects(payload, kekkeiDefinition, level, expectedNextLevel);
				damage = decodeKekkeiDamage(payload, kekkeiDefinition, level, expectedNextLevel);
			}
			boolean maximum = requiredBoolean(payload, "maximum");
			// maximum is true exactly when the current tier equals the maximum tier.
			require(maximum == (level == maxTier), "Jutsu Forge maximum-tier flag is invalid.");
			final List<MaterialView> costs;
			if (definition != null) {
				costs =
						decodeCosts(payload, definition, NatureJutsuUpgradeTier.forLevel(level), maximum);
			} else {
				costs = decodeKekkeiCosts(payload, kekkeiDefinition, level, maximum);
			}
			// Starts true, so an empty cost list at maximum tier counts as affordable; upgradeable
			// stays false there through !maximum.
			boolean affordable = true;
			for (MaterialView cost : costs) {
				affordable &= cost.affordable;
			}
			boolean upgradeable = requiredBoolean(payload, "upgradeable");
			// A row is upgradeable only with valid family data, below maximum tier and with every
			// cost affordable.
			require(upgradeable == (familyDataValid && !maximum && affordable),
					"Jutsu Forge upgradeable flag is inconsistent.");
			String disabled = cleanId(requiredString(payload, "disabled_code"), 48, false);
			// Reasons are ranked: invalid data first, then maximum tier, then materials. Example:
			// a max-tier row with invalid data must report "invalid_upgrade_data".
			String expectedDisabled = upgradeable ? "none"
					: !familyDataValid ? "invalid_upgrade_data" : maximum ? "maximum_tier" : "insufficient_materials";
			require(disabled.equals(expectedDisabled), "Jutsu Forge disabled state is inconsistent.");
			return new MoveView(id, display, nature, family, icon, level, nextLevel, maxTier,
					rowDataValid, effects, damage, costs, maximum, upgradeable, disabled);
		}

		public String getRequirementId() { return requirementId; }
		public String getDisplayName() { return displayName; }
		public String getNature() { return nature; }
		public String getFamily() { return family; }
		public String getIcon() { return icon; }
		public int getTier() { return tier; }
		public int getNextTier() { return nextTier; }
		public int getMaxTier() { return maxTier; }
		public boolean isDataValid() { return dataValid; }
		public List<EffectView> getUpgradeEffects() { return upgradeEffects; }
		public List<DamageView> getDamageComponents() { return damageComponents; }
		public List<MaterialView> getCosts() { return costs; }
		public boolean isMaximum() { return maximum; }
		public boolean isUpgradeable() { return upgradeable; }
		public String getDisabledCode() { return disabledCode; }
	}

	/**
	 * One damage line; current and next may reach three times the authored bound.
	 */
	public static final class DamageView {
		private final String key;
		private final String baseDetailRowLabel;
		private final String displayName;
		private final String suffix;
		private final double authored;
		private final double current;
		private final double next;

		private DamageView(String key, String baseDetailRowLabel, String displayName, String suffix,
				double authored, double current, double next) {
			this.key = key;
			this.baseDetailRowLabel = baseDetailRowLabel;
			this.displayName = displayName;
			this.suffix = suffix;
			this.authored = authored;
			this.current = current;
			this.next = next;
		}

		/**
		 * Every field is required by the reads below; the whitelist only guards against extra
		 * keys.
		 */
		private static DamageView decode(CompoundNBT payload) {
			require(payload.func_150296_c().size() <= 7, "Jutsu Forge damage row is too large.");
			requireOnlyKeys(payload, "key", "base_detail_row_label", "display_name", "suffix", "authored",
					"current", "next");
			return new DamageView(cleanId(requiredString(payload, "key"), 48, false),
					cleanText(requiredString(payload, "base_detail_row_label"), 48),
					cleanText(requiredString(payload, "display_name"), 64),
					cleanText(requiredString(payload, "suffix"), 64),
					finiteDouble(payload, "authored", 0.0D, 1_000_000.0D),
					finiteDouble(payload, "current", 0.0D, 3_000_000.0D),
					finiteDouble(payload, "next", 0.0D, 3_000_000.0D));
		}

		public String getKey() { return key; }
		public String getBaseDetailRowLabel() { return baseDetailRowLabel; }
		public String getDisplayName() { return displayName; }
		public String getSuffix() { return suffix; }
		public double getAuthored() { return authored; }
		public double getCurrent() { return current; }
		public double getNext() { return next; }
	}

	public static final class EffectView {
		private final String key;
		private final double current;
		private final double next;
		private final net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects.ValueKind kind;

		private EffectView(String key, double current, double next,
				net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects.ValueKind kind) {
			this.key = key;
			this.current = current;
			this.next = next;
			this.kind = kind;
		}

		private static EffectView decode(CompoundNBT payload,
				net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects.ValueKind kind) {
			// Exactly three entries, all from the whitelist, means the row holds precisely key,
			// current and next.
			require(payload.func_150296_c().size() == 3, "Invalid Jutsu Forge effect row.");
			requireOnlyKeys(payload, "key", "current", "next");
			return new EffectView(cleanId(requiredString(payload, "key"), 48, false),
					finiteDouble(payload, "current", 0.0D, 1_000_000.0D),
					finiteDouble(payload, "next", 0.0D, 1_000_000.0D), kind);
		}

		public String getKey() { return key; }
		public double getCurrent() { return current; }
		public double getNext() { return next; }
		public net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects.ValueKind getKind() {
			return kind;
		}
	}

	/**
	 * One material requirement for the next upgrade, with the player's available count as sent in
	 * the payload.
	 */
	public static final class MaterialView {
		private final String itemId;
		private final int required;
		private final int available;
		private final boolean affordable;

		private MaterialView(String itemId, int required, int available, boolean affordable) {
			this.itemId = itemId;
			this.required = required;
			this.available = available;
			this.affordable = affordable;
		}

		/**
		 * Every field except the affordable flag is range-checked before the flag is compared with
		 * the counts.
		 */
		private static MaterialView decode(CompoundNBT payload) {
			require(payload.func_150296_c().size() <= 5, "Jutsu Forge material row is too large.");
			requireOnlyKeys(payload, "item_id", "required", "available", "affordable");
			String item = cleanId(requiredString(payload, "item_id"), 96, true);
			int required = boundedInt(payload, "required", 1, MAX_COUNT);
			int available = boundedInt(payload, "available", 0, MAX_COUNT);
			boolean affordable = requiredBoolean(payload, "affordable");
			// The flag must agree with the counts. Example: required 4, available 3 requires
			// affordable=false.
			require(affordable == available >= required, "Jutsu Forge material affordability is inconsistent.");
			return new MaterialView(item, required, available, affordable);
		}

		public String getItemId() { return itemId; }
		public int getRequired() { return required; }
		public int getAvailable() { return available; }
		public boolean isAffordable() { return affordable; }
	}

	/**
	 * Outcome of an action, read from the result_* fields of the snapshot root.
	 */
	public static final class ActionResult {
		private final int nonce;
		private final JutsuForgeNetwork.Action action;
		private final boolean success;
		private final String code;
		private final String requirementId;
		private final int tier;

		private ActionResult(int nonce, JutsuForgeNetwork.Action action, boolean success, String code,
				String requirementId, int tier) {
			this.nonce = nonce;
			this.action = action;
			this.success = success;
			this.code = code;
			this.requirementId = requirementId;
			this.tier = tier;
		}

		/**
		 * The nonce must be positive and the status either success or rejected. The tier may be -1
		 * up to 5, and the code is any plain id.
		 */
		private static ActionResult decode(CompoundNBT payload) {
			int nonce = boundedInt(payload, "result_nonce", 1, 1_000_000_000);
			String actionId = cleanId(requiredString(payload, "result_action"), 16, false);
			// A null from parse means an unrecognised action and is rejected on the next line.
			JutsuForgeNetwork.Action action = JutsuForgeNetwork.Action.parse(actionId);
			require(action != null, "Invalid Jutsu Forge result action.");
			String status = cleanId(requiredString(payload, "result_status"), 16, false);
			require("success".equals(status) || "rejected".equals(status), "Invalid Jutsu Forge result status.");
			String code = cleanId(requiredString(payload, "result_code"), 48, false);
			String target = requiredString(payload, "result_target");
			// An empty target is kept as-is to mean no move; cleanId would reject it. A non-empty
			// target must be eligible in either catalog.
			if (!target.isEmpty()) {
				target = cleanId(target, 64, false);
				require(NatureJutsuUpgradeCatalog.isEligible(target)
						|| KekkeiJutsuUpgradeCatalog.isEligible(target), "Invalid Jutsu Forge result target.");
			}
			int tier = boundedInt(payload, "result_tier", -1, 5);
			return new ActionResult(nonce, action, "success".equals(status), code, target, tier);
		}

		public int getNonce() { return nonce; }
		public JutsuForgeNetwork.Action getAction() { return action; }
		public boolean isSuccess() { return success; }
		public String getCode() { return code; }
		public String getRequirementId() { return requirementId; }
		public int getTier() { return tier; }
	}

	/**
	 * Requires a string tag under the key before reading it, so a missing or mistyped field fails
	 * instead of reading a default.
	 */
	private static String requiredString(CompoundNBT payload, String key) {
		requireType(payload, key, Constants.NBT.TAG_STRING);
		return payload.func_74779_i(key);
	}

	/**
	 * Requires a byte tag, so a missing flag fails rather than reading as false.
	 */
	private static boolean requiredBoolean(CompoundNBT payload, String key) {
		requireType(payload, key, Constants.NBT.TAG_BYTE);
		return payload.func_74767_n(key);
	}

	/**
	 * Checks only that no key falls outside the allowed set; an empty payload passes here.
	 */
	private static void requireOnlyKeys(CompoundNBT payload, String... allowed) {
		Set<String> keys = new HashSet<>();
		Collections.addAll(keys, allowed);
		require(keys.containsAll(payload.func_150296_c()), "Jutsu Forge snapshot contains an unexpected field.");
	}

}
