/*
 * Keeps per-entity unlock and visibility flags in a versioned compound inside the entity's
 * persistent data. getData is the single entry point: it creates missing parts, rejects malformed
 * or newer saves, upgrades older schemas, checks every stored id against the registered set, and
 * caches the validated compound per entity so later calls skip that work. The registered set is
 * filled lazily through ShinobiUnlockService the first time it is needed while empty. The has,
 * grant, revoke and visibility methods accept only registered ids, and clone copying deep-copies
 * the store before running validation on the target.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.nbt.CompoundNBT;

public final class UnlockStore {
	/**
	 * Version written into every store; getData migrates saves below it and rejects saves above it
	 * with an exception.
	 */
	public static final int SCHEMA_VERSION = 3;

	private static final String ROOT_KEY = "iceeramen_unlock_store";
	private static final String VERSION_KEY = "version";
	private static final String UNLOCKS_KEY = "unlocks";
	private static final String VISIBLE_KEY = "visible";
	/**
	 * Misspelled id that saves older than version 2 may hold; getData moves its flags to the
	 * correctly spelled id below.
	 */
	private static final String LEGACY_DEATH_REAPER_UNLOCK_ID = "iceeramen:death_repaer";
	private static final String DEATH_REAPER_UNLOCK_ID = "iceeramen:death_reaper";
	private static final String UCHIHA_UNLOCK_ID = "iceeramen:uchiha";
	private static final String SASUKE_UCHIHA_UNLOCK_ID = "iceeramen:sasuke_uchiha";
	private static final String ITACHI_UCHIHA_UNLOCK_ID = "iceeramen:itachi_uchiha";
	private static final int TAG_BYTE = 1;
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Insertion-ordered registry of valid unlock ids; while it is empty, the next lookup triggers
	 * ensureKnownUnlocksRegistered.
	 */
	private static final Set<String> KNOWN_UNLOCKS = new LinkedHashSet<>();
	/**
	 * True only while ShinobiUnlockService registration runs, so a call back into this class
	 * during registration returns early instead of recursing.
	 */
	private static boolean registeringKnownUnlocks;
	// Remembers which store compound was already validated for each entity
	private static final Map<Entity, CompoundNBT> VALIDATED_ROOTS = new WeakHashMap<>();

	private UnlockStore() {
	}

	public static CompoundNBT getData(Entity entity) {
		if (entity == null)
			throw new IllegalArgumentException("UnlockStore requires an entity.");

		CompoundNBT root = entity.getPersistentData();
		// A root entry of the wrong tag type fails before anything is created or migrated.
		if (root.func_74764_b(ROOT_KEY) && !root.func_150297_b(ROOT_KEY, TAG_COMPOUND))
			throw new IllegalStateException("Unlock store root must be a compound tag.");
		ensureKnownUnlocksRegistered();
		// When the store is missing, this is a detached new compound; it is attached to the entity
		// only at the end, through the changed flag.
		CompoundNBT data = root.func_74764_b(ROOT_KEY) ? root.func_74775_l(ROOT_KEY) : new CompoundNBT();
		synchronized (VALIDATED_ROOTS) {
			// Identity check: a hit needs the entity to still hold the very compound validated
			// last time, so a replaced compound gets full revalidation.
			if (VALIDATED_ROOTS.get(entity) == data)
				return data;
		}
		boolean changed = false;
		if (!root.func_74764_b(ROOT_KEY))
			changed = true;
		// A missing version counts as 0, so a fresh or unversioned store runs both migrations
		// below.
		int storedVersion = data.func_74764_b(VERSION_KEY)
				? getRequiredNonNegativeWholeNumber(data, VERSION_KEY, "unlock store version") : 0;
		if (storedVersion > SCHEMA_VERSION)
			throw new IllegalStateException("Saved unlock store version " + storedVersion
					+ " is newer than supported version " + SCHEMA_VERSION + ".");
		if (!data.func_74764_b(VERSION_KEY) || storedVersion < SCHEMA_VERSION) {
			data.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
			changed = true;
		}
		if (!data.func_74764_b(UNLOCKS_KEY)) {
			data.func_218657_a(UNLOCKS_KEY, new CompoundNBT());
			changed = true;
		} else if (!data.func_150297_b(UNLOCKS_KEY, TAG_COMPOUND)) {
			throw new IllegalStateException("Saved unlock flags must be a compound tag.");
		}
		if (!data.func_74764_b(VISIBLE_KEY)) {
			data.func_218657_a(VISIBLE_KEY, new CompoundNBT());
			changed = true;
		} else if (!data.func_150297_b(VISIBLE_KEY, TAG_COMPOUND)) {
			throw new IllegalStateException("Saved visible unlock flags must be a compound tag.");
		}
		// Older schemas: rename the misspelled id, then let sub-clan unlocks imply the parent clan
		if (storedVersion < 2) {
			migrateUnlockId(data, LEGACY_DEATH_REAPER_UNLOCK_ID, DEATH_REAPER_UNLOCK_ID);
			changed = true;
		}
		// Example: a version 1 save with sasuke_uchiha true comes out with uchiha also true, and a
		// true visible flag for a sub-clan copies to the parent in the same way.
		if (storedVersion < SCHEMA_VERSION) {
			inheritParentUnlock(data, SASUKE_UCHIHA_UNLOCK_ID, UCHIHA_UNLOCK_ID);
			inheritParentUnlock(data, ITACHI_UCHIHA_UNLOCK_ID, UCHIHA_UNLOCK_ID);
			changed = true;
		}
		// Validation follows the migrations, so the legacy key is already renamed before ids are
		// checked against the registry.
		validateStoredUnlockMap(data.func_74775_l(UNLOCKS_KEY), "saved unlock");
		validateStoredUnlockMap(data.func_74775_l(VISIBLE_KEY), "saved visible unlock");
		if (changed)
			root.func_218657_a(ROOT_KEY, data);
		synchronized (VALIDATED_ROOTS) {
			// Only a fully validated compound is cached; any exception above leaves the entity
			// uncached, so the next call validates again.
			VALIDATED_ROOTS.put(entity, data);
		}
		return data;
	}

	public static void ensureInitialized(Entity entity) {
		getData(entity);
	}

	public static void registerKnownUnlock(String unlockId) {
		ShinobiProfile.validateId(unlockId, "unlock");
		KNOWN_UNLOCKS.add(unlockId);
	}

	public static void registerKnownUnlocks(Iterable<String> unlockIds) {
		if (unlockIds == null)
			throw new IllegalArgumentException("Unlock registration requires unlock ids.");
		for (String unlockId : unlockIds)
			registerKnownUnlock(unlockId);
	}

	/**
	 * Read-only view of the live registry, so it also shows ids registered after the call.
	 */
	public static Set<String> getKnownUnlocks() {
		return Collections.unmodifiableSet(KNOWN_UNLOCKS);
	}

	/**
	 * Returns a new set holding only ids whose flag is true; ids stored as false are left out.
	 */
	static Set<String> copyGrantedUnlockIds(Entity entity) {
		CompoundNBT unlocks = getData(entity).func_74775_l(UNLOCKS_KEY);
		Set<String> granted = new HashSet<>();
		for (String unlockId : unlocks.func_150296_c()) {
			if (unlocks.func_74767_n(unlockId))
				granted.add(unlockId);
		}
		return granted;
	}

	public static boolean has(Entity entity, String unlockId) {
		validateKnownOrPending(unlockId);
		return getData(entity).func_74775_l(UNLOCKS_KEY).func_74767_n(unlockId);
	}

	/**
	 * Returns true only when the flag was not already set; the unlock is marked visible either
	 * way.
	 */
	public static boolean grant(Entity entity, String unlockId) {
		validateKnownOrPending(unlockId);
		CompoundNBT data = getData(entity);
		CompoundNBT unlocks = data.func_74775_l(UNLOCKS_KEY);
		boolean alreadyGranted = unlocks.func_74767_n(unlockId);
		unlocks.func_74757_a(unlockId, true);
		data.func_218657_a(UNLOCKS_KEY, unlocks);
		markVisible(entity, unlockId);
		return !alreadyGranted;
	}

	/**
	 * Removes the flag instead of storing false, and leaves any visible flag in place, so
	 * isVisible can stay true after a revoke.
	 */
	public static boolean revoke(Entity entity, String unlockId) {
		validateKnownOrPending(unlockId);
		CompoundNBT data = getData(entity);
		CompoundNBT unlocks = data.func_74775_l(UNLOCKS_KEY);
		boolean wasGranted = unlocks.func_74767_n(unlockId);
		unlocks.func_82580_o(unlockId);
		data.func_218657_a(UNLOCKS_KEY, unlocks);
		return wasGranted;
	}

	public static void markVisible(Entity entity, String unlockId) {
		validateKnownOrPending(unlockId);
		CompoundNBT data = getData(entity);
		CompoundNBT visible = data.func_74775_l(VISIBLE_KEY);
		visible.func_74757_a(unlockId, true);
		data.func_218657_a(VISIBLE_KEY, visible);
	}

	public static boolean isVisible(Entity entity, String unlockId) {
		validateKnownOrPending(unlockId);
		CompoundNBT data = getData(entity);
		// A granted unlock always counts as visible, even without its own visible flag.
		return data.func_74775_l(VISIBLE_KEY).func_74767_n(unlockId) || data.func_74775_l(UNLOCKS_KEY).func_74767_n(unlockId);
	}

	public static String normalizeUnlockId(String unlockId) {
		ShinobiProfile.validateId(unlockId, "unlock");
		// Example: "death_reaper" becomes "iceeramen:death_reaper", while "iceeramen:uchiha" is
		// returned unchanged.
		return unlockId.indexOf(':') >= 0 ? unlockId : "iceeramen:" + unlockId;
	}

	public static void copyPersistentDataForClone(Entity original, Entity clone) {
		requireCloneEntity(original, "source");
		requireCloneEntity(clone, "target");

		CompoundNBT originalRoot = original.getPersistentData();
		if (originalRoot.func_74764_b(ROOT_KEY)) {
			if (!originalRoot.func_150297_b(ROOT_KEY, TAG_COMPOUND))
				throw new IllegalStateException("UnlockStore clone source has non-compound unlock data.");
			clone.getPersistentData().func_218657_a(ROOT_KEY, originalRoot.func_74775_l(ROOT_KEY).func_74737_b());
		}

		// Dropping any cached entry for the target forces the full validation and migration pass
		// on the copied data.
		synchronized (VALIDATED_ROOTS) {
			VALIDATED_ROOTS.remove(clone);
		}
		ensureInitialized(clone);
	}

	private static void validateKnownOrPending(String unlockId) {
		ShinobiProfile.validateId(unlockId, "unlock");
		ensureKnownUnlocksRegistered();
		// Ids must match exactly; an unprefixed id is rejected here unless the caller passes it
		// through normalizeUnlockId first.
		if (!KNOWN_UNLOCKS.contains(unlockId))
			throw new IllegalArgumentException("Unknown IceeRamen unlock id: " + unlockId);
	}

	private static void ensureKnownUnlocksRegistered() {
		if (!KNOWN_UNLOCKS.isEmpty() || registeringKnownUnlocks)
			return;
		registeringKnownUnlocks = true;
		try {
			ShinobiUnlockService.registerKnownUnlocks();
		} finally {
			registeringKnownUnlocks = false;
		}
	}

	/**
	 * A true old flag sets the new flag; a false one is just removed, and an existing true flag on
	 * the new id is never cleared.
	 */
	private static void migrateUnlockId(CompoundNBT data, String oldId, String newId) {
		CompoundNBT unlocks = data.func_74775_l(UNLOCKS_KEY);
		if (unlocks.func_74764_b(oldId)) {
			if (!unlocks.func_150297_b(oldId, TAG_BYTE))
				throw new IllegalStateException("Legacy unlock flag " + oldId + " must be boolean.");
			if (unlocks.func_74767_n(oldId))
				unlocks.func_74757_a(newId, true);
			unlocks.func_82580_o(oldId);
			data.func_218657_a(UNLOCKS_KEY, unlocks);
		}

		CompoundNBT visible = data.func_74775_l(VISIBLE_KEY);
		if (visible.func_74764_b(oldId)) {
			if (!visible.func_150297_b(oldId, TAG_BYTE))
				throw new IllegalStateException("Legacy visible unlock flag " + oldId + " must be boolean.");
			if (visible.func_74767_n(oldId))
				visible.func_74757_a(newId, true);
			visible.func_82580_o(oldId);
			data.func_218657_a(VISIBLE_KEY, visible);
		}
	}

	/**
	 * Copies only true flags from child to parent and never clears the parent, so running it twice
	 * changes nothing more.
	 */
	static void inheritParentUnlock(CompoundNBT data, String childId, String parentId) {
		if (data == null)
			throw new IllegalArgumentException("Unlock inheritance requires saved unlock data.");
		ShinobiProfile.validateId(childId, "child unlock");
		ShinobiProfile.validateId(parentId, "parent unlock");
		CompoundNBT unlocks = data.func_74775_l(UNLOCKS_KEY);
		if (unlocks.func_74767_n(childId)) {
			unlocks.func_74757_a(parentId, true);
			data.func_218657_a(UNLOCKS_KEY, unlocks);
		}
		CompoundNBT visible = data.func_74775_l(VISIBLE_KEY);
		if (visible.func_74767_n(childId)) {
			visible.func_74757_a(parentId, true);
			data.func_218657_a(VISIBLE_KEY, visible);
		}
	}

	/**
	 * Each key must be a byte flag for a registered id; the first failing key throws, so one bad
	 * entry blocks loading the whole store.
	 */
	private static void validateStoredUnlockMap(CompoundNBT flags, String label) {
		if (flags == null)
			throw new IllegalArgumentException(label + " validation requires a compound tag.");
		for (String unlockId : flags.func_150296_c()) {
			ShinobiProfile.validateId(unlockId, label);
			if (!flags.func_150297_b(unlockId, TAG_BYTE))
				throw new IllegalStateException(label + " " + unlockId + " must be a boolean flag.");
			if (!KNOWN_UNLOCKS.contains(unlockId))
				throw new IllegalStateException(label + " references unknown unlock id: " + unlockId);
		}
	}

	private static double getRequiredFiniteNumber(CompoundNBT data, String key, String label) {
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(label + " must be numeric.");
		double value = data.func_74769_h(key);
		if (!Double.isFinite(value))
			throw new IllegalStateException(label + " must be finite: " + value);
		return value;
	}

	/**
	 * Checked as a double first: 3.0 passes and returns 3, while 2.5 or -1 throws.
	 */
	private static int getRequiredNonNegativeWholeNumber(CompoundNBT data, String key, String label) {
		double value = getRequiredFiniteNumber(data, key, label);
		if (value < 0.0D || Math.floor(value) != value)
			throw new IllegalStateException(label + " must be a non-negative whole number: " + value);
		return data.func_74762_e(key);
	}

	private static void requireCloneEntity(Entity entity, String role) {
		if (entity == null)
			throw new IllegalArgumentException("UnlockStore clone copy requires a " + role + " entity.");
	}
}
