/*
 * Keeps each player's tailed beast lore assignments and selected beast in a versioned compound
 * under the entity's persistent data, and keeps related unlocks, jutsu tree entries and combat
 * slots in line with those assignments. Every read goes through normalizeData, which validates the
 * saved tag, throws on malformed data, discards any pre-v2 schema and rewrites assignments in
 * registry order with a repaired selection. Grant, revoke and select change the assignment list
 * and then call reconcileLoreAuthority, which grants or revokes unlocks to match. A weak set
 * guards each player against nested or concurrent reconciliation, and createSnapshot turns the
 * reconciled state into a tag for the collection menu.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.jutsu.TailedBeastFormProgression;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntOwnership;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;

/**
 * Stateless static service; its only shared state is the RECONCILING guard set.
 */
public final class TailedBeastCollectionService {
	public static final String ROOT_KEY = "iceeramen_tailed_beast_collection";
	/**
	 * Any saved root with a lower version, including one with no version at all, is validated and
	 * replaced by an empty v2 record.
	 */
	public static final int SCHEMA_VERSION = 2;
	/**
	 * Only assignments stamped with this policy version and the lore_command grant source survive
	 * normalization; older ones are dropped.
	 */
	public static final int LORE_POLICY_VERSION = 1;
	public static final String GRANT_SOURCE_LORE_COMMAND = "lore_command";
	public static final String LORE_ASSIGNMENTS_KEY = "lore_assignments";
	public static final String CARRIED_BEFORE_KEY = "carried_before";

	private static final String VERSION_KEY = "version";
	private static final String LEGACY_OWNED_KEY = "owned";
	private static final String SELECTED_KEY = "selected";
	private static final String BEAST_ID_KEY = "beast_id";
	private static final String POLICY_VERSION_KEY = "policy_version";
	private static final String GRANT_SOURCE_KEY = "grant_source";
	private static final String AUDIT_SOURCE_KEY = "audit_source";
	/**
	 * Tag type ids used to check saved value types before reading them.
	 */
	private static final int TAG_INT = 3;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;
	/**
	 * Applies both to incoming audit sources after trimming and to saved grant and audit sources.
	 */
	private static final int MAX_AUDIT_SOURCE_LENGTH = 128;
	/**
	 * Players whose reconciliation is running. It is weakly keyed so that unloaded players do not
	 * stay in the set, and it is only touched while synchronized on itself.
	 */
	private static final Set<ServerPlayerEntity> RECONCILING = Collections.newSetFromMap(new WeakHashMap<ServerPlayerEntity, Boolean>());

	private TailedBeastCollectionService() {
	}

	/**
	 * Normalizes on every call, so callers always see v2 data with a registry-ordered assignment
	 * list and a selection that is empty or one of the assigned ids.
	 */
	public static CompoundNBT getData(Entity entity) {
		return normalizeData(entity).data;
	}

	/**
	 * Filters registry ids against the assignments, so the result follows registry order and holds
	 * no unknown ids.
	 */
	public static List<String> getOwnedIds(Entity entity) {
		List<String> authorized = readAuthorizedIds(getData(entity));
		List<String> tailOrder = new ArrayList<>();
		for (String id : TailedBeastDefinitionRegistry.ids()) {
			if (authorized.contains(id))
				tailOrder.add(id);
		}
		return Collections.unmodifiableList(tailOrder);
	}

	/**
	 * Complement of getOwnedIds within the registry, also in registry order.
	 */
	public static List<String> getUnownedIds(Entity entity) {
		List<String> owned = getOwnedIds(entity);
		List<String> unowned = new ArrayList<>();
		for (String id : TailedBeastDefinitionRegistry.ids()) {
			if (!owned.contains(id))
				unowned.add(id);
		}
		return Collections.unmodifiableList(unowned);
	}

	/**
	 * Returns false for a null entity or an unknown id instead of throwing, which is unlike owns.
	 */
	public static boolean isLoreAuthorized(Entity entity, String beastId) {
		return entity != null && TailedBeastDefinitionRegistry.isKnownId(beastId)
				&& readAuthorizedIds(getData(entity)).contains(beastId);
	}

	/**
	 * Throws for an unknown id before checking, whereas isLoreAuthorized would just return false.
	 */
	public static boolean owns(Entity entity, String beastId) {
		TailedBeastDefinitionRegistry.require(beastId);
		return isLoreAuthorized(entity, beastId);
	}

	public static int getOwnedCount(Entity entity) {
		return getOwnedIds(entity).size();
	}

	public static boolean isComplete(Entity entity) {
		// Nine distinct registry ids must be assigned; duplicates are rejected during
		// normalization, so they cannot inflate the count.
		return getOwnedCount(entity) == 9;
	}

	public static String getSelectedId(Entity entity) {
		return getData(entity).func_74779_i(SELECTED_KEY);
	}

	/**
	 * No separate check is needed: normalization only keeps a selection that is assigned, or else
	 * leaves it empty.
	 */
	public static String getSelectedLoreAuthorizedBeast(Entity entity) {
		return getSelectedId(entity);
	}

	public static boolean hasLoreAuthorizedSelection(Entity entity) {
		String selected = getSelectedId(entity);
		return isLoreAuthorized(entity, selected);
	}

	/**
	 * Returns true if anything changed: a new assignment, a new selection, an unlock granted, the
	 * Shukaku unlock removed, or mastery changed. Re-granting an owned beast still moves the
	 * selection to that beast.
	 */
	public static boolean grantLoreAssignment(ServerPlayerEntity player, String beastId, String auditSource) {
		requirePlayer(player, "lore assignment");
		TailedBeastDefinition definition = TailedBeastDefinitionRegistry.require(beastId);
		// Validated before any state changes, so a bad audit source leaves the player untouched.
		String normalizedAuditSource = requireAuditSource(auditSource);
		// Bring older worlds forward before evaluating whether an assignment exists.
		boolean changed = reconcileLoreAuthority(player);
		CompoundNBT data = getData(player);
		Map<String, CompoundNBT> assignments = readAssignmentsById(data);
		// The hunt ownership callback and its timestamp fire only for a new assignment, never for
		// a repeated grant.
		if (!assignments.containsKey(definition.getId())) {
			assignments.put(definition.getId(),
					createLoreAssignment(definition.getId(), normalizedAuditSource));
			writeAssignments(data, assignments);
			TailedBeastHuntOwnership.onGranted(player, definition.getId(), System.currentTimeMillis());
			changed = true;
		}
		if (!definition.getId().equals(data.func_74779_i(SELECTED_KEY))) {
			data.func_74778_a(SELECTED_KEY, definition.getId());
			changed = true;
		}
		// These grants are made directly because the reconcile above ran before the new assignment
		// existed.
		changed |= ShinobiUnlockService.grantUnlock(player, definition.getUnlockId());
		changed |= ShinobiUnlockService.grantUnlock(player, "iceeramen:tailed_beast_stage_1_unlock");
		// The Shukaku unlock is never kept alongside a lore assignment.
		if (UnlockStore.has(player, "iceeramen:shukaku_unlock")) {
			ShinobiUnlockService.revokeUnlock(player, "iceeramen:shukaku_unlock");
			changed = true;
		}
		changed |= TailedBeastMasterySystem.reconcile(player);
		return changed;
	}

	/**
	 * Returns false without reconciling when the beast was not assigned. Otherwise it returns true
	 * whether or not the reconciliation below reports a change.
	 */
	public static boolean revokeLoreAssignment(ServerPlayerEntity player, String beastId) {
		requirePlayer(player, "lore revocation");
		TailedBeastDefinitionRegistry.require(beastId);
		CompoundNBT data = getData(player);
		Map<String, CompoundNBT> assignments = readAssignmentsById(data);
		if (assignments.remove(beastId) == null)
			return false;
		TailedBeastHuntOwnership.onRevoked(player, beastId);
		writeAssignments(data, assignments);
		// Recorded before normalization so that the carried-before list survives.
		recordCarried(data, beastId);
		// Reconciliation normalizes selection to a remaining owner or empty state.
		getData(player);
		// Revokes the beast's unlock and, if nothing is left assigned, the stage-1 unlock and mode
		// slots. If a reconciliation for this player is already running, this call returns at once
		// and does nothing.
		reconcileLoreAuthority(player);
		return true;
	}

	/** Tailed beasts the player carried before but no longer owns. */
	public static List<String> getCarriedBeforeIds(Entity entity) {
		List<String> out = new ArrayList<>();
		CompoundNBT data = getData(entity);
		List<String> owned = readAuthorizedIds(data);
		ListNBT list = data.func_150295_c(CARRIED_BEFORE_KEY, TAG_STRING);
		for (int index = 0; index < list.size(); index++) {
			String id = list.func_150307_f(index);
			if (TailedBeastDefinitionRegistry.isKnownId(id) && !owned.contains(id) && !out.contains(id))
				out.add(id);
		}
		return out;
	}

	/**
	 * Does nothing if the id is already listed. The list is put back under its key so that a list
	 * the key did not hold yet gets stored.
	 */
	private static void recordCarried(CompoundNBT data, String beastId) {
		ListNBT list = data.func_150295_c(CARRIED_BEFORE_KEY, TAG_STRING);
		for (int index = 0; index < list.size(); index++)
			if (beastId.equals(list.func_150307_f(index)))
				return;
		list.add(StringNBT.func_229705_a_(beastId));
		data.func_218657_a(CARRIED_BEFORE_KEY, list);
	}

	/**
	 * Returns false if tailed beast mode is active, if the beast is not assigned, or if it is
	 * already selected. Mastery is reconciled only after a real change.
	 */
	public static boolean select(ServerPlayerEntity player, String beastId) {
		requirePlayer(player, "selection");
		TailedBeastDefinitionRegistry.require(beastId);
		// Reconciles first so the authorization check below sees migrated data.
		reconcileLoreAuthority(player);
		// Selection is locked while tailed beast mode is active.
		if (TailedBeastModeSystem.isActive(player) || !isLoreAuthorized(player, beastId))
			return false;
		CompoundNBT data = getData(player);
		if (beastId.equals(data.func_74779_i(SELECTED_KEY)))
			return false;
		data.func_74778_a(SELECTED_KEY, beastId);
		TailedBeastMasterySystem.reconcile(player);
		return true;
	}

	/**
	 * Makes unlocks and dependent state match the current assignments. Returns true if anything
	 * was changed, or false if a reconciliation for this player is already in progress.
	 */
	public static boolean reconcileLoreAuthority(ServerPlayerEntity player) {
		requirePlayer(player, "lore reconciliation");
		synchronized (RECONCILING) {
			// add returns false when the player is already present, so a nested or concurrent call
			// for the same player exits without work.
			if (!RECONCILING.add(player))
				return false;
		}
		try {
			ShinobiUnlockService.registerKnownUnlocks();
			NormalizedData normalized = normalizeData(player);
			List<String> authorizedIds = readAuthorizedIds(normalized.data);
			boolean changed = normalized.changed;
			boolean hasAuthorization = !authorizedIds.isEmpty();
			// Only when this holds is the active mode rechecked, and combat slots are cleared
			// through the combat service rather than directly in the build data.
			boolean liveServerPlayer = player.field_70170_p != null && !player.field_70170_p.field_72995_K;
			if (liveServerPlayer)
				changed |= TailedBeastModeSystem.reconcileActiveLoreAuthority(player);
			// Each beast's unlock is granted exactly when it is assigned. An unassigned beast's
			// unlock is revoked only if present, so an unchanged state reports no change.
			for (TailedBeastDefinition definition : TailedBeastDefinitionRegistry.all()) {
				boolean authorized = authorizedIds.contains(definition.getId());
				boolean unlocked = UnlockStore.has(player, definition.getUnlockId());
				if (authorized)
					changed |= ShinobiUnlockService.grantUnlock(player, definition.getUnlockId());
				else if (unlocked) {
					ShinobiUnlockService.revokeUnlock(player, definition.getUnlockId());
					changed = true;
				}
			}
			if (hasAuthorization)
				changed |= ShinobiUnlockService.grantUnlock(player, "iceeramen:tailed_beast_stage_1_unlock");
			else
				changed |= revokeIfPresent(player, "iceeramen:tailed_beast_stage_1_unlock");
			// The Shukaku unlock is removed on every reconciliation, whatever is assigned.
			changed |= revokeIfPresent(player, "iceeramen:shukaku_unlock");
			if (!hasAuthorization) {
				changed |= JutsuTreeSystem.removeTailedBeastStageOneForLoreRevocation(player);
				// Once no beast is assigned, slot 7 of hotbars 1 to 3 is cleared wherever it holds
				// a tailed beast requirement id; other content in that slot is left alone.
				for (int hotbar = 1; hotbar <= 3; hotbar++) {
					String modeSlot = ShinobiBuildSystem.getCombatSlot(player, hotbar, 7);
					if (!isTailedBeastRequirementId(modeSlot))
						continue;
					if (liveServerPlayer)
						JutsuCombatService.clearSlotForProgressionReset(player, hotbar, 7);
					else
						ShinobiBuildSystem.clearCombatSlot(player, hotbar, 7);
					changed = true;
				}
			}
			changed |= TailedBeastMasterySystem.reconcile(player);
			return changed;
		} finally {
			synchronized (RECONCILING) {
				RECONCILING.remove(player);
			}
		}
	}

	@Deprecated
	public static boolean ensureLegacyMigration(ServerPlayerEntity player) {
		return reconcileLoreAuthority(player);
	}

	/**
	 * Matches exactly six requirement ids; null or any other string returns false.
	 */
	public static boolean isTailedBeastRequirementId(String requirementId) {
		return "tailed_beast_stage_1".equals(requirementId) || "tailed_beast_stage_2".equals(requirementId)
				|| "tailed_beast_stage_3".equals(requirementId)
				|| "tailed_beast_mode".equals(requirementId)
				|| "tailed_beast_chakra_mode".equals(requirementId)
				|| "tailed_beast_chakra_mode_2".equals(requirementId);
	}

	/**
	 * True for the stage-1 unlock, the Shukaku unlock, or any registered beast's unlock id; null
	 * or empty returns false.
	 */
	public static boolean isTailedBeastUnlockId(String unlockId) {
		if (unlockId == null || unlockId.isEmpty())
			return false;
		if ("iceeramen:tailed_beast_stage_1_unlock".equals(unlockId)
				|| "iceeramen:shukaku_unlock".equals(unlockId))
			return true;
		for (TailedBeastDefinition definition : TailedBeastDefinitionRegistry.all()) {
			if (definition.getUnlockId().equals(unlockId))
				return true;
		}
		return false;
	}

	/**
	 * Currently the same set as isTailedBeastUnlockId.
	 */
	public static boolean isLoreOnlyUnlockId(String unlockId) {
		return isTailedBeastUnlockId(unlockId);
	}

	/**
	 * Normalizes the source first so that the clone receives v2 data. Both entities must be
	 * non-null.
	 */
	public static void copyPersistentDataForClone(Entity original, Entity clone) {
		requireEntity(original, "clone source");
		requireEntity(clone, "clone target");
		CompoundNBT sourceData = getData(original);
		clone.getPersistentData().func_218657_a(ROOT_KEY, sourceData.func_74737_b());
		// Normalizes the clone's newly stored root.
		getData(clone);
		// Mastery and hunt ownership are stored separately, so they are copied by their own
		// systems.
		TailedBeastMasterySystem.copyPersistentData(original, clone);
		TailedBeastHuntOwnership.copyForClone(original, clone);
	}

	/**
	 * Reconciles first, then builds a menu tag with totals and one entry per registered beast in
	 * registry order.
	 */
	public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
		requirePlayer(player, "menu snapshot");
		reconcileLoreAuthority(player);
		List<String> ownedIds = getOwnedIds(player);
		List<String> carriedIds = getCarriedBeforeIds(player);
		String selectedId = getSelectedId(player);
		CompoundNBT snapshot = new CompoundNBT();
		snapshot.func_74768_a("version", SCHEMA_VERSION);
		snapshot.func_74768_a("collected_count", ownedIds.size());
		snapshot.func_74768_a("collection_total", 9);
		// Holds an empty string when nothing is assigned.
		snapshot.func_74778_a("selected_id", selectedId);
		snapshot.func_74757_a("complete", ownedIds.size() == 9);
		ListNBT entries = new ListNBT();
		TailedBeastModeSystem.ActiveState active = TailedBeastModeSystem.getActiveState(player);
		for (TailedBeastDefinition definition : TailedBeastDefinitionRegistry.all()) {
			CompoundNBT entry = new CompoundNBT();
			boolean owned = ownedIds.contains(definition.getId());
			entry.func_74778_a("id", definition.getId());
			entry.func_74778_a("display", definition.getDisplayName());
			entry.func_74768_a("tail_number", definition.getTailNumber());
			entry.func_74778_a("tail_title", definition.getTailTitle());
			entry.func_74778_a("icon", definition.getIconTexturePath());
			entry.func_74757_a("owned", owned);
			// Only an owned beast can be marked as selected.
			entry.func_74757_a("selected", owned && definition.getId().equals(selectedId));
			entry.func_74757_a("carried_before", carriedIds.contains(definition.getId()));
			entry.func_74768_a("accent", definition.getAccentColor());
			// Must run before the form lookup below, which reads the reachable_step value written
			// into the entry here.
			TailedBeastMasterySystem.putSnapshot(player, definition.getId(), entry);
			// Preview each beast at its reachable form, or at the live mode state if it is active.
			TailedBeastFormProgression.Form balanceForm = TailedBeastFormProgression.at(
					definition.getTailNumber(),
					entry.func_74762_e("reachable_step"));
			// Only the beast whose mode is active uses the live stage and tail count. Every other
			// beast shows the form derived from its tail number and reachable step.
			boolean balanceActive = active != null && active.getBeastId().equals(definition.getId());
			entry.func_74768_a("balance_stage", balanceActive ? active.getStage() : balanceForm.stage);
			entry.func_74768_a("balance_tails", balanceActive ? active.getTailCount() : balanceForm.tails);
			entry.func_74757_a("balance_active", balanceActive);
			if (balanceActive)
				entry.func_74768_a("session_remaining_ticks", TailedBeastModeSystem.remainingSessionTicks(player));
			entries.add(entry);
		}
		snapshot.func_218657_a("entries", entries);
		return snapshot;
	}

	/**
	 * Returns the live root compound and whether it had to be created or rewritten. Throws
	 * IllegalStateException on malformed data instead of repairing it.
	 */
	private static NormalizedData normalizeData(Entity entity) {
		requireEntity(entity, "collection data");
		CompoundNBT persistent = entity.getPersistentData();
		if (persistent.func_74764_b(ROOT_KEY) && !persistent.func_150297_b(ROOT_KEY, TAG_COMPOUND))
			throw new IllegalStateException("Tailed beast collection root must be a compound tag.");
		// A missing root counts as a change even before any data is written.
		boolean changed = !persistent.func_74764_b(ROOT_KEY);
		CompoundNBT data = persistent.func_74764_b(ROOT_KEY) ? persistent.func_74775_l(ROOT_KEY) : new CompoundNBT();
		// A root with no version key is read as version 0 and goes through the legacy path.
		int version = 0;
		if (data.func_74764_b(VERSION_KEY)) {
			if (!data.func_150297_b(VERSION_KEY, TAG_INT))
				throw new IllegalStateException("Tailed beast collection schema version must be an integer.");
			version = data.func_74762_e(VERSION_KEY);
		}
		if (version < 0)
			throw new IllegalStateException("Tailed beast collection schema version cannot be negative.");
		if (version > SCHEMA_VERSION)
			throw new IllegalStateException("Saved tailed beast collection version " + version
					+ " is newer than supported version " + SCHEMA_VERSION + ".");
		if (version < SCHEMA_VERSION) {
			// Legacy ownership is checked for well-formed ids but not carried over; the player
			// starts v2 with no assignments and an empty selection.
			validateLegacyDataBeforeRetirement(data);
			// Older schema data is validated, then discarded.
			data = new CompoundNBT();
			data.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
			data.func_218657_a(LORE_ASSIGNMENTS_KEY, new ListNBT());
			data.func_74778_a(SELECTED_KEY, "");
			persistent.func_218657_a(ROOT_KEY, data);
			return new NormalizedData(data, true);
		}
		// Removes any leftover legacy ownership list from current-version data.
		if (data.func_74764_b(LEGACY_OWNED_KEY)) {
			data.func_82580_o(LEGACY_OWNED_KEY);
			changed = true;
		}
		if (data.func_74764_b(LORE_ASSIGNMENTS_KEY) && !data.func_150297_b(LORE_ASSIGNMENTS_KEY, TAG_LIST))
			throw new IllegalStateException("Saved tailed beast lore assignments must be a compound list.");
		boolean assignmentsListPresent = data.func_150297_b(LORE_ASSIGNMENTS_KEY, TAG_LIST);
		ListNBT savedAssignments = new ListNBT();
		if (!assignmentsListPresent)
			changed = true;
		else
			savedAssignments = (ListNBT) data.func_74781_a(LORE_ASSIGNMENTS_KEY);
		Map<String, CompoundNBT> validAssignments = new LinkedHashMap<>();
		Set<String> seenAssignmentIds = new HashSet<>();
		// A non-empty list must be typed as compounds; an empty list has no element type to check.
		if (!savedAssignments.isEmpty() && savedAssignments.func_230528_d__() != TAG_COMPOUND)
			throw new IllegalStateException("Saved tailed beast lore assignments must contain only compounds.");
		for (int index = 0; index < savedAssignments.size(); index++) {
			CompoundNBT assignment = savedAssignments.func_150305_b(index);
			validateLoreAssignment(assignment);
			String id = assignment.func_74779_i(BEAST_ID_KEY);
			// Duplicates are checked before the policy filter, so even a stale duplicate makes the
			// load fail.
			if (!seenAssignmentIds.add(id))
				throw new IllegalStateException("Saved tailed beast lore assignments contain duplicate id: " + id);
			// Assignments from older policy versions are dropped.
			if (!isCurrentLoreAssignment(assignment)) {
				changed = true;
				continue;
			}
			// Rebuild the assignment in canonical form, keeping only its audit source.
			CompoundNBT canonical = createLoreAssignment(id, assignment.func_74779_i(AUDIT_SOURCE_KEY));
			// Any extra field, or a difference in the stored values, marks the data as changed so
			// the canonical form is written back.
			if (!canonical.equals(assignment))
				changed = true;
			validAssignments.put(id, canonical);
		}
		// Assignments are stored in registry order.
		ListNBT canonicalAssignments = createAssignmentList(validAssignments);
		// Compares the canonical list with the saved one. Example: registry order a, b and saved
		// [b, a] differ, so [a, b] is written.
		if (!assignmentsListPresent || !canonicalAssignments.equals(savedAssignments)) {
			data.func_218657_a(LORE_ASSIGNMENTS_KEY, canonicalAssignments);
			changed = true;
		}
		List<String> authorizedIds = readAuthorizedIds(data);
		// A selection that is missing or not a string is treated as empty.
		String selected = data.func_150297_b(SELECTED_KEY, TAG_STRING) ? data.func_74779_i(SELECTED_KEY) : "";
		String repairedSelected = repairSelectedId(selected, authorizedIds);
		if (!data.func_150297_b(SELECTED_KEY, TAG_STRING) || !repairedSelected.equals(selected)) {
			data.func_74778_a(SELECTED_KEY, repairedSelected);
			changed = true;
		}
		data.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
		if (changed)
			persistent.func_218657_a(ROOT_KEY, data);
		return new NormalizedData(data, changed);
	}

	/**
	 * Validation limits the policy version to 0 or 1, so in practice this drops policy-0 entries
	 * and any with another grant source.
	 */
	private static boolean isCurrentLoreAssignment(CompoundNBT assignment) {
		return assignment.func_74762_e(POLICY_VERSION_KEY) == LORE_POLICY_VERSION
				&& GRANT_SOURCE_LORE_COMMAND.equals(assignment.func_74779_i(GRANT_SOURCE_KEY));
	}

	/**
	 * Throws if the legacy owned list is not a string list, holds more than nine entries, or holds
	 * unknown or repeated ids.
	 */
	private static void validateLegacyDataBeforeRetirement(CompoundNBT data) {
		if (!data.func_74764_b(LEGACY_OWNED_KEY))
			return;
		if (!data.func_150297_b(LEGACY_OWNED_KEY, TAG_LIST))
			throw new IllegalStateException("Saved tailed beast ownership must be a string list.");
		ListNBT owned = (ListNBT) data.func_74781_a(LEGACY_OWNED_KEY);
		if (!owned.isEmpty() && owned.func_230528_d__() != TAG_STRING)
			throw new IllegalStateException("Saved tailed beast ownership must contain only string ids.");
		if (owned.size() > 9)
			throw new IllegalStateException("Saved tailed beast collection exceeds nine entries.");
		Set<String> uniqueIds = new HashSet<>();
		for (int index = 0; index < owned.size(); index++) {
			String id = owned.func_150307_f(index);
			if (!TailedBeastDefinitionRegistry.isKnownId(id))
				throw new IllegalStateException("Saved tailed beast collection contains unknown id: " + id);
			if (!uniqueIds.add(id))
				throw new IllegalStateException("Saved tailed beast collection contains duplicate id: " + id);
		}
	}

	/**
	 * Requires all four fields with the right tag types, a known beast id, a policy version from 0
	 * to the current one, and well-formed source strings.
	 */
	private static void validateLoreAssignment(CompoundNBT assignment) {
		if (assignment == null || !assignment.func_150297_b(BEAST_ID_KEY, TAG_STRING)
				|| !assignment.func_150297_b(POLICY_VERSION_KEY, TAG_INT)
				|| !assignment.func_150297_b(GRANT_SOURCE_KEY, TAG_STRING)
				|| !assignment.func_150297_b(AUDIT_SOURCE_KEY, TAG_STRING))
			throw new IllegalStateException("Saved tailed beast lore assignment has missing or malformed fields.");
		String id = assignment.func_74779_i(BEAST_ID_KEY);
		if (!TailedBeastDefinitionRegistry.isKnownId(id))
			throw new IllegalStateException("Saved tailed beast lore assignment contains unknown id: " + id);
		int policyVersion = assignment.func_74762_e(POLICY_VERSION_KEY);
		if (policyVersion < 0)
			throw new IllegalStateException("Saved tailed beast lore policy version cannot be negative.");
		if (policyVersion > LORE_POLICY_VERSION)
			throw new IllegalStateException("Saved tailed beast lore policy version " + policyVersion
					+ " is newer than supported version " + LORE_POLICY_VERSION + ".");
		validateStoredSource(assignment.func_74779_i(GRANT_SOURCE_KEY), "grant source");
		validateStoredSource(assignment.func_74779_i(AUDIT_SOURCE_KEY), "audit source");
	}

	/**
	 * A source must be non-blank, have no leading or trailing whitespace, and be at most 128
	 * characters. Example: " console" fails and "console" passes.
	 */
	private static void validateStoredSource(String source, String label) {
		if (source == null || source.trim().isEmpty() || !source.equals(source.trim())
				|| source.length() > MAX_AUDIT_SOURCE_LENGTH)
			throw new IllegalStateException("Saved tailed beast lore " + label + " is malformed.");
	}

	/**
	 * Builds the canonical assignment shape, with only the beast id and audit source varying.
	 */
	private static CompoundNBT createLoreAssignment(String beastId, String auditSource) {
		CompoundNBT assignment = new CompoundNBT();
		assignment.func_74778_a(BEAST_ID_KEY, beastId);
		assignment.func_74768_a(POLICY_VERSION_KEY, LORE_POLICY_VERSION);
		assignment.func_74778_a(GRANT_SOURCE_KEY, GRANT_SOURCE_LORE_COMMAND);
		assignment.func_74778_a(AUDIT_SOURCE_KEY, auditSource);
		return assignment;
	}

	/**
	 * Precondition: data comes from normalizeData, so the assignments list exists and holds
	 * compounds with unique ids.
	 */
	private static Map<String, CompoundNBT> readAssignmentsById(CompoundNBT data) {
		Map<String, CompoundNBT> assignments = new LinkedHashMap<>();
		ListNBT list = (ListNBT) data.func_74781_a(LORE_ASSIGNMENTS_KEY);
		for (int index = 0; index < list.size(); index++) {
			CompoundNBT assignment = list.func_150305_b(index);
			assignments.put(assignment.func_74779_i(BEAST_ID_KEY), assignment.func_74737_b());
		}
		return assignments;
	}

	/**
	 * Same precondition as readAssignmentsById; the ids come out in stored order, which
	 * normalization keeps in registry order.
	 */
	private static List<String> readAuthorizedIds(CompoundNBT data) {
		List<String> ids = new ArrayList<>();
		ListNBT assignments = (ListNBT) data.func_74781_a(LORE_ASSIGNMENTS_KEY);
		for (int index = 0; index < assignments.size(); index++)
			ids.add(assignments.func_150305_b(index).func_74779_i(BEAST_ID_KEY));
		return ids;
	}

	private static void writeAssignments(CompoundNBT data, Map<String, CompoundNBT> assignments) {
		data.func_218657_a(LORE_ASSIGNMENTS_KEY, createAssignmentList(assignments));
	}

	/**
	 * Orders entries by registry order, whatever the map's insertion order, and leaves out any key
	 * that is not a registry id.
	 */
	private static ListNBT createAssignmentList(Map<String, CompoundNBT> assignments) {
		ListNBT list = new ListNBT();
		for (String id : TailedBeastDefinitionRegistry.ids()) {
			CompoundNBT assignment = assignments.get(id);
			if (assignment != null)
				list.add(assignment.func_74737_b());
		}
		return list;
	}

	/**
	 * Example: with assigned ids [a, b] and selection "" or an unassigned id, the result is "a".
	 * With no assignments the result is always "".
	 */
	private static String repairSelectedId(String selected, List<String> authorizedIds) {
		if (authorizedIds.isEmpty())
			return "";
		return TailedBeastDefinitionRegistry.isKnownId(selected) && authorizedIds.contains(selected)
				? selected
				: authorizedIds.get(0);
	}

	/**
	 * Returns true only when the unlock was present and a revoke was issued.
	 */
	private static boolean revokeIfPresent(ServerPlayerEntity player, String unlockId) {
		if (!UnlockStore.has(player, unlockId))
			return false;
		ShinobiUnlockService.revokeUnlock(player, unlockId);
		return true;
	}

	/**
	 * Trims before the length check. Example: "  console  " becomes "console", and 130 characters
	 * including two padding spaces still pass at 128.
	 */
	private static String requireAuditSource(String auditSource) {
		if (auditSource == null || auditSource.trim().isEmpty())
			throw new IllegalArgumentException("Tailed beast lore assignment requires a command audit source.");
		String normalized = auditSource.trim();
		if (normalized.length() > MAX_AUDIT_SOURCE_LENGTH)
			throw new IllegalArgumentException("Tailed beast lore assignment audit source is too long.");
		return normalized;
	}

	private static void requireEntity(Entity entity, String action) {
		if (entity == null)
			throw new IllegalArgumentException("Tailed beast " + action + " requires an entity.");
	}

	private static void requirePlayer(ServerPlayerEntity player, String action) {
		if (player == null)
			throw new IllegalArgumentException("Tailed beast " + action + " requires a server player.");
	}

	/**
	 * Pairs the normalized root with a flag telling whether normalization created or rewrote it.
	 */
	private static final class NormalizedData {
		private final CompoundNBT data;
		private final boolean changed;

		private NormalizedData(CompoundNBT data, boolean changed) {
			this.data = data;
			this.changed = changed;
		}
	}
}
