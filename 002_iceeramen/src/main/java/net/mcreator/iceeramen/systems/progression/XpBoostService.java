/*
 * Tracks a per-entity stock of 2x XP boosts and the wall-clock time at which the current boost
 * expires, stored as a versioned compound in the entity's persistent data. getData validates and
 * normalises that compound on every call, filling defaults and clearing an expiry that has passed,
 * and every reader and writer goes through it. activate spends one stored boost and moves the
 * expiry 20 minutes past the later of now and the current expiry, so boosts stack. isActive,
 * getMultiplier and applyMultiplier compare the expiry with System.currentTimeMillis to decide
 * whether XP is doubled, and putSnapshot copies the same figures into a caller's compound.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;

public final class XpBoostService {
	/**
	 * 20 × 60 × 1000 = 1,200,000 ms, which is twenty minutes per activation.
	 */
	public static final long ACTIVATION_DURATION_MS = 20L * 60L * 1000L;
	public static final double MULTIPLIER = 2.0D;

	private static final int SCHEMA_VERSION = 1;
	private static final String ROOT_KEY = "iceeramen_xp_boost";
	private static final String VERSION_KEY = "version";
	private static final String BOOST_COUNT = "boost_count";
	private static final String BOOST_EXPIRES_AT_MS = "boost_expires_at_ms";
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_ANY_NUMERIC = 99;

	private XpBoostService() {
	}

	/**
	 * Nothing is cached here, so every read revalidates and may rewrite the stored compound.
	 */
	public static CompoundNBT getData(Entity entity) {
		if (entity == null)
			throw new IllegalArgumentException("XP boost data requires an entity.");
		CompoundNBT root = entity.getPersistentData();
		if (root.func_74764_b(ROOT_KEY) && !root.func_150297_b(ROOT_KEY, TAG_COMPOUND))
			throw new IllegalStateException("XP boost root must be a compound tag.");
		CompoundNBT data = root.func_74764_b(ROOT_KEY) ? root.func_74775_l(ROOT_KEY) : new CompoundNBT();
		boolean changed = false;
		if (!root.func_74764_b(ROOT_KEY))
			changed = true;
		int storedVersion = data.func_74764_b(VERSION_KEY)
				? getRequiredNonNegativeWholeInt(data, VERSION_KEY, "XP boost schema version") : 0;
		if (storedVersion > SCHEMA_VERSION)
			throw new IllegalStateException("Saved XP boost schema version " + storedVersion
					+ " is newer than supported version " + SCHEMA_VERSION + ".");
		if (!data.func_74764_b(VERSION_KEY) || storedVersion < SCHEMA_VERSION) {
			data.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
			changed = true;
		}
		if (!data.func_74764_b(BOOST_COUNT)) {
			data.func_74768_a(BOOST_COUNT, 0);
			changed = true;
		} else {
			getRequiredNonNegativeWholeInt(data, BOOST_COUNT, "saved XP boost count");
		}
		if (!data.func_74764_b(BOOST_EXPIRES_AT_MS)) {
			data.func_74772_a(BOOST_EXPIRES_AT_MS, 0L);
			changed = true;
		} else {
			// An expiry of 0 means no boost is running; any positive value is an absolute epoch
			// time in milliseconds.
			getRequiredNonNegativeWholeLong(data, BOOST_EXPIRES_AT_MS, "saved XP boost expiry");
		}
		// Clear an expiry that has already passed
		if (data.func_74763_f(BOOST_EXPIRES_AT_MS) > 0L && data.func_74763_f(BOOST_EXPIRES_AT_MS) <= nowMs()) {
			data.func_74772_a(BOOST_EXPIRES_AT_MS, 0L);
			changed = true;
		}
		if (changed)
			root.func_218657_a(ROOT_KEY, data);
		return data;
	}

	public static void copyPersistentDataForClone(Entity original, Entity clone) {
		requireEntity(original, "XP boost clone source");
		requireEntity(clone, "XP boost clone target");
		CompoundNBT originalRoot = original.getPersistentData();
		if (originalRoot.func_74764_b(ROOT_KEY)) {
			if (!originalRoot.func_150297_b(ROOT_KEY, TAG_COMPOUND))
				throw new IllegalStateException("XP boost clone source has non-compound boost data.");
			clone.getPersistentData().func_218657_a(ROOT_KEY, originalRoot.func_74775_l(ROOT_KEY).func_74737_b());
		}
		// Normalises the copied data on the target, which also clears a copied expiry that has
		// already passed.
		getData(clone);
	}

	public static void putSnapshot(ServerPlayerEntity player, CompoundNBT snapshot) {
		if (player == null)
			throw new IllegalArgumentException("XP boost snapshot requires a server player.");
		if (snapshot == null)
			throw new IllegalArgumentException("XP boost snapshot requires a destination payload.");
		// Each value is read through its own getData call, so the active flag and remaining
		// seconds can straddle an expiry by a millisecond.
		snapshot.func_74768_a("xp_boost_count", getBoostCount(player));
		snapshot.func_74757_a("xp_boost_active", isActive(player));
		snapshot.func_74768_a("xp_boost_remaining_seconds", getRemainingSeconds(player));
		snapshot.func_74772_a("xp_boost_expires_at_ms", getExpiresAtMs(player));
		snapshot.func_74780_a("xp_boost_multiplier", MULTIPLIER);
	}

	public static int getBoostCount(Entity entity) {
		return getData(entity).func_74762_e(BOOST_COUNT);
	}

	public static void addBoostCount(ServerPlayerEntity player, int amount) {
		requirePlayer(player, "XP boost grant");
		if (amount < 0)
			throw new IllegalArgumentException("XP boost grant amount cannot be negative: " + amount);
		// Returning before getData means a zero grant does not even create the stored compound.
		if (amount == 0)
			return;
		CompoundNBT data = getData(player);
		int current = data.func_74762_e(BOOST_COUNT);
		// The sum is done in long so that, for example, Integer.MAX_VALUE plus 1 can be detected
		// instead of wrapping negative.
		long updated = (long) current + (long) amount;
		if (updated > Integer.MAX_VALUE)
			throw new IllegalStateException("XP boost grant would overflow boost count: " + current + " + " + amount);
		data.func_74768_a(BOOST_COUNT, (int) updated);
	}

	public static boolean activate(ServerPlayerEntity player) {
		requirePlayer(player, "XP boost activation");
		CompoundNBT data = getData(player);
		int count = data.func_74762_e(BOOST_COUNT);
		// With no stored boosts, nothing is spent and the expiry is unchanged.
		if (count <= 0) {
			player.func_146105_b(new StringTextComponent("No 2x XP boosts available."), true);
			return false;
		}
		long now = nowMs();
		// A new activation extends any boost that is still running
		long base = Math.max(now, data.func_74763_f(BOOST_EXPIRES_AT_MS));
		// Example: with 5 minutes left, the base is the current expiry, so the new expiry lands 25
		// minutes from now.
		if (base > Long.MAX_VALUE - ACTIVATION_DURATION_MS)
			throw new IllegalStateException("XP boost expiry would overflow: " + base);
		data.func_74768_a(BOOST_COUNT, count - 1);
		data.func_74772_a(BOOST_EXPIRES_AT_MS, base + ACTIVATION_DURATION_MS);
		player.func_146105_b(new StringTextComponent("2x XP boost active for " + formatRemaining(getRemainingSeconds(player)) + "."), false);
		return true;
	}

	public static boolean isActive(Entity entity) {
		// Strictly greater: an expiry equal to now counts as expired, which matches getData
		// clearing expiries at or before now.
		return getExpiresAtMs(entity) > nowMs();
	}

	public static int getRemainingSeconds(Entity entity) {
		long remainingMs = getExpiresAtMs(entity) - nowMs();
		// Rounds up, so 1,500 ms left reports 2 seconds and only a passed expiry reports 0.
		return remainingMs <= 0L ? 0 : (int) Math.ceil(remainingMs / 1000.0D);
	}

	public static long getExpiresAtMs(Entity entity) {
		return getData(entity).func_74763_f(BOOST_EXPIRES_AT_MS);
	}

	public static double getMultiplier(Entity entity) {
		return isActive(entity) ? MULTIPLIER : 1.0D;
	}

	public static double applyMultiplier(Entity entity, double amount) {
		// Zero and negative amounts pass through unchanged, while positive amounts double during a
		// boost; for example, 10 becomes 20.
		if (amount <= 0.0D)
			return amount;
		return amount * getMultiplier(entity);
	}

	private static long nowMs() {
		return System.currentTimeMillis();
	}

	private static void requireEntity(Entity entity, String source) {
		if (entity == null)
			throw new IllegalArgumentException(source + " requires an entity.");
	}

	private static void requirePlayer(ServerPlayerEntity player, String source) {
		if (player == null)
			throw new IllegalArgumentException(source + " requires a server player.");
	}

	private static double getRequiredFiniteNumber(CompoundNBT data, String key, String label) {
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(label + " must be numeric.");
		double value = data.func_74769_h(key);
		if (!Double.isFinite(value))
			throw new IllegalStateException(label + " must be finite: " + value);
		return value;
	}

	private static int getRequiredNonNegativeWholeInt(CompoundNBT data, String key, String label) {
		double value = getRequiredFiniteNumber(data, key, label);
		// Unlike the long check below, this one also caps the value at Integer.MAX_VALUE, so the
		// int read that follows cannot truncate.
		if (value < 0.0D || Math.floor(value) != value || value > Integer.MAX_VALUE)
			throw new IllegalStateException(label + " must be a non-negative whole int: " + value);
		return data.func_74762_e(key);
	}

	private static long getRequiredNonNegativeWholeLong(CompoundNBT data, String key, String label) {
		double value = getRequiredFiniteNumber(data, key, label);
		if (value < 0.0D || Math.floor(value) != value)
			throw new IllegalStateException(label + " must be a non-negative whole number: " + value);
		return data.func_74763_f(key);
	}

	private static String formatRemaining(int seconds) {
		// Example: 1200 formats as "20m 00s" and 65 as "1m 05s"; negative input shows as "0m 00s".
		int safe = Math.max(0, seconds);
		return (safe / 60) + "m " + ((safe % 60) < 10 ? "0" : "") + (safe % 60) + "s";
	}
}
