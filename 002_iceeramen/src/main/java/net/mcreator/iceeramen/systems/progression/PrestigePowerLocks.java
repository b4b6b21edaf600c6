/*
 * Reads and edits the prestige compound kept in a player's ShinobiProfile data, which holds a keys
 * map and a locks map of numeric values named by power. root is the shared entry point: it never
 * returns null and hands back an empty detached compound when no prestige data exists, so reads
 * then see no locks and no keys. Only release writes, putting the root back into the profile after
 * removing a lock.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.entity.Entity;
import net.minecraft.nbt.CompoundNBT;

public final class PrestigePowerLocks {
    public static final String ROOT = "prestige";
    public static final String KEYS = "keys";
    public static final String LOCKS = "locks";
    public static final String TENSEIGAN_CHAKRA_MODE = "tenseigan_chakra_mode";
    public static final String TSUCHIGUMO_TIER = "tsuchigumo_tier";
    private static final int TAG_COMPOUND = 10;
    /**
     * Type id that matches any numeric tag, so a lock or key counts whatever number type it was
     * stored as.
     */
    private static final int TAG_ANY_NUMERIC = 99;

    private PrestigePowerLocks() {
    }

    /** True when a numeric prestige lock is stored for this power. */
    public static boolean isLocked(Entity entity, String power) {
        return entity != null && power != null
                && locks(entity).func_150297_b(power, TAG_ANY_NUMERIC);
    }

    /** Caps the rolled tier by the locked Tsuchigumo tier (at least 1), if one is stored. */
    public static int usableTsuchigumoTier(Entity entity, int rolledTier) {
        if (entity == null) {
            return rolledTier;
        }
        CompoundNBT locks = locks(entity);
        if (!locks.func_150297_b(TSUCHIGUMO_TIER, TAG_ANY_NUMERIC)) {
            return rolledTier;
        }
        // A stored tier below 1 is raised to 1 before capping. Example: rolled 3 with lock 2 gives
        // 2, rolled 3 with lock 0 gives 1, and rolled 1 with lock 5 stays 1.
        return Math.min(
                rolledTier,
                Math.max(1, locks.func_74762_e(TSUCHIGUMO_TIER)));
    }

    /** Removes the prestige lock on one power; returns whether a lock was removed. */
    public static boolean release(Entity entity, String power) {
        if (entity == null || power == null) {
            return false;
        }
        CompoundNBT root = root(entity);
        CompoundNBT locks = root.func_74775_l(LOCKS);
        if (!locks.func_74764_b(power)) {
            return false;
        }
        locks.func_82580_o(power);
        root.func_218657_a(LOCKS, locks);
        // Writing the root back stores the edited locks in the profile data.
        ShinobiProfile.getData(entity).func_218657_a(ROOT, root);
        return true;
    }

    public static boolean hasKey(Entity entity, String key) {
        return entity != null && key != null
                && root(entity).func_74775_l(KEYS).func_150297_b(key, TAG_ANY_NUMERIC);
    }

    /** The prestige keys stored for this entity, with their values. */
    public static Map<String, Integer> keys(Entity entity) {
        // Empty for a null entity or when no keys are stored; order follows the stored compound's
        // key iteration.
        Map<String, Integer> keys = new LinkedHashMap<>();
        if (entity == null) {
            return keys;
        }
        CompoundNBT stored = root(entity).func_74775_l(KEYS);
        for (String key : stored.func_150296_c()) {
            keys.put(key, stored.func_74762_e(key));
        }
        return keys;
    }

    /** The powers currently locked by prestige. */
    static CompoundNBT locks(Entity entity) {
        // An absent locks entry reads as an empty compound, so callers need no null check.
        return root(entity).func_74775_l(LOCKS);
    }

    static CompoundNBT root(Entity entity) {
        CompoundNBT profile = ShinobiProfile.getData(entity);
        return profile.func_150297_b(ROOT, TAG_COMPOUND)
                ? profile.func_74775_l(ROOT) : new CompoundNBT();
    }
}
