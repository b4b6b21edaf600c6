/*
 * Stores two per-player restrictions in the player's persistent NBT. One is a brief input guard
 * that rejects jutsu input for a couple of ticks after startInputStackGuard. The other is an
 * exclusive lockout that, while set, blocks every jutsu requirement except the one that set it.
 * The lockout is kept as a requirement id and display name pair, and readActiveLockoutRequirement
 * throws if only one is present, if either is not a string, or if the id is not in
 * JutsuRequirementRegistry. Public entry points throw IllegalArgumentException unless given a
 * server-side player with a world.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;

public final class JutsuLockoutSystem {
	private static final int TAG_STRING = 8;
	/**
	 * NBT type code matching any numeric tag, so int, long or double stored values all pass the
	 * type check below.
	 */
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Guard length in ticks. Started at tick 500, the guard reports 2 remaining at 500 and 1 at
	 * 501, then clears itself at 502.
	 */
	private static final int INPUT_STACK_GUARD_TICKS = 2;
	private static final String INPUT_STACK_LOCKOUT_UNTIL_KEY = "iceeramen_jutsu_input_stack_lockout_until";
	private static final String ACTIVE_LOCKOUT_REQUIREMENT_KEY = "iceeramen_active_jutsu_lockout_requirement";
	private static final String ACTIVE_LOCKOUT_NAME_KEY = "iceeramen_active_jutsu_lockout_name";

	private JutsuLockoutSystem() {
	}

	/**
	 * Returns true when no guard is pending; otherwise it optionally tells the player in chat and
	 * refuses. It throws for a null or client-side player through the remaining-time lookup.
	 */
	public static boolean passInputStackGuard(ServerPlayerEntity player, boolean notify) {
		int remaining = getInputStackGuardTicksRemaining(player);
		if (remaining <= 0) {
			return true;
		}
		if (notify) {
			player.func_146105_b(new StringTextComponent(
					"Jutsu input is still recovering."), false);
		}
		return false;
	}

	public static void startInputStackGuard(ServerPlayerEntity player) {
		requireServerPlayer(player, "Jutsu input stack guard");
		player.getPersistentData().func_74772_a(INPUT_STACK_LOCKOUT_UNTIL_KEY,
				player.field_70170_p.func_82737_E() + INPUT_STACK_GUARD_TICKS);
	}

	public static int getInputStackGuardTicksRemaining(ServerPlayerEntity player) {
		requireServerPlayer(player, "Jutsu input stack guard remaining time");
		CompoundNBT data = player.getPersistentData();
		if (!data.func_74764_b(INPUT_STACK_LOCKOUT_UNTIL_KEY)) {
			return 0;
		}

		long currentTick = player.field_70170_p.func_82737_E();
		return getInputStackGuardTicksRemaining(data, currentTick);
	}

	// Drops malformed stored values and clamps the stored tick so the guard never outlasts its window.
	static int getInputStackGuardTicksRemaining(CompoundNBT data, long currentTick) {
		if (data == null || !data.func_74764_b(INPUT_STACK_LOCKOUT_UNTIL_KEY)) {
			return 0;
		}
		if (!data.func_150297_b(INPUT_STACK_LOCKOUT_UNTIL_KEY, TAG_ANY_NUMERIC)) {
			data.func_82580_o(INPUT_STACK_LOCKOUT_UNTIL_KEY);
			return 0;
		}

		// Reading the value as a double first lets fractional, negative, infinite or NaN values be
		// caught and erased before the long read, which would otherwise truncate them.
		double untilValue = data.func_74769_h(INPUT_STACK_LOCKOUT_UNTIL_KEY);
		if (!Double.isFinite(untilValue) || untilValue < 0.0D
				|| Math.floor(untilValue) != untilValue
				|| untilValue > Long.MAX_VALUE) {
			data.func_82580_o(INPUT_STACK_LOCKOUT_UNTIL_KEY);
			return 0;
		}

		long until = data.func_74763_f(INPUT_STACK_LOCKOUT_UNTIL_KEY);
		// Caps the stored end at the current tick plus the window without overflowing. At tick
		// 100, a stored 5000 becomes 102 and is written back.
		long maximumUntil = currentTick > Long.MAX_VALUE - INPUT_STACK_GUARD_TICKS
				? Long.MAX_VALUE
				: currentTick + INPUT_STACK_GUARD_TICKS;
		if (until > maximumUntil) {
			until = maximumUntil;
			data.func_74772_a(INPUT_STACK_LOCKOUT_UNTIL_KEY, until);
		}
		long remaining = until - currentTick;
		if (remaining <= 0L) {
			data.func_82580_o(INPUT_STACK_LOCKOUT_UNTIL_KEY);
			return 0;
		}
		// After the cap above, remaining is at most INPUT_STACK_GUARD_TICKS, so the int clamp only
		// guards the cast.
		return remaining > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) remaining;
	}

	/**
	 * Overwrites any existing lockout, whatever its requirement. Both keys are written together so
	 * the pair check in readActiveLockoutRequirement holds.
	 */
	public static void activateJutsuLockout(ServerPlayerEntity player, String requirementId, String displayName) {
		requireServerPlayer(player, "Jutsu lockout activation");
		requireRequirementId(requirementId, "Jutsu lockout activation");
		if (displayName == null || displayName.isEmpty()) {
			throw new IllegalArgumentException(
					"Jutsu lockout activation requires a display name for " + requirementId + ".");
		}
		CompoundNBT data = player.getPersistentData();
		data.func_74778_a(ACTIVE_LOCKOUT_REQUIREMENT_KEY, requirementId);
		data.func_74778_a(ACTIVE_LOCKOUT_NAME_KEY, displayName);
	}

	public static void clearJutsuLockout(ServerPlayerEntity player, String requirementId) {
		requireServerPlayer(player, "Jutsu lockout clear");
		requireRequirementId(requirementId, "Jutsu lockout clear");
		CompoundNBT data = player.getPersistentData();
		// Reading through the validator means a half-written or invalid stored lockout throws here
		// instead of being cleared.
		String activeRequirement = readActiveLockoutRequirement(player, "Jutsu lockout clear");
		if (activeRequirement.isEmpty()) {
			return;
		}
		// Only the requirement that holds the lockout can release it; any other id returns
		// silently.
		if (!requirementId.equals(activeRequirement)) {
			return;
		}
		data.func_82580_o(ACTIVE_LOCKOUT_REQUIREMENT_KEY);
		data.func_82580_o(ACTIVE_LOCKOUT_NAME_KEY);
	}

	public static boolean blocksJutsu(ServerPlayerEntity player, String requestedRequirementId) {
		requireServerPlayer(player, "Jutsu lockout check");
		requireRequirementId(requestedRequirementId, "Jutsu lockout check");
		String activeRequirement = getActiveLockoutRequirement(player);
		// The locking requirement itself is never blocked, so a lockout held by id A allows A and
		// refuses B. With no lockout, nothing is blocked.
		return !activeRequirement.isEmpty() && !activeRequirement.equals(requestedRequirementId);
	}

	public static String getActiveLockoutRequirement(ServerPlayerEntity player) {
		return readActiveLockoutRequirement(player, "Jutsu lockout requirement lookup");
	}

	/**
	 * Removes the keys directly without validating them, so it also clears corrupt lockout data
	 * that the other methods would throw on.
	 */
	public static void clearForExamReset(ServerPlayerEntity player) {
		requireServerPlayer(player, "Chunin Exams lockout reset");
		player.getPersistentData().func_82580_o(INPUT_STACK_LOCKOUT_UNTIL_KEY);
		player.getPersistentData().func_82580_o(ACTIVE_LOCKOUT_REQUIREMENT_KEY);
		player.getPersistentData().func_82580_o(ACTIVE_LOCKOUT_NAME_KEY);
	}

	public static boolean hasActiveExclusiveJutsuLockout(ServerPlayerEntity player) {
		return !getActiveLockoutRequirement(player).isEmpty();
	}

	/**
	 * Throws when no lockout is active, so callers check hasActiveExclusiveJutsuLockout first.
	 */
	public static String getActiveLockoutDisplayName(ServerPlayerEntity player) {
		requireServerPlayer(player, "Jutsu lockout display lookup");
		String activeRequirement = getActiveLockoutRequirement(player);
		if (activeRequirement.isEmpty()) {
			throw new java.lang.IllegalStateException("No active jutsu lockout display is available.");
		}
		String displayName = getRequiredString(player.getPersistentData(), ACTIVE_LOCKOUT_NAME_KEY,
				"active jutsu lockout display name");
		if (displayName.isEmpty()) {
			throw new java.lang.IllegalStateException(
					"Active jutsu lockout " + activeRequirement + " is missing a display name.");
		}
		return displayName;
	}

	/**
	 * Throws whenever getActiveLockoutDisplayName does, including when no lockout is active.
	 */
	public static void sendActiveLockoutMessage(ServerPlayerEntity player) {
		requireServerPlayer(player, "Jutsu lockout message");
		player.func_146105_b(new StringTextComponent(
				getActiveLockoutDisplayName(player) + " locks out other jutsu."), false);
	}

	private static void requireServerPlayer(ServerPlayerEntity player, String source) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException(source + " requires a server player with a world.");
		}
	}

	private static String readActiveLockoutRequirement(ServerPlayerEntity player, String source) {
		requireServerPlayer(player, source);
		CompoundNBT data = player.getPersistentData();
		boolean hasRequirement = data.func_74764_b(ACTIVE_LOCKOUT_REQUIREMENT_KEY);
		boolean hasDisplayName = data.func_74764_b(ACTIVE_LOCKOUT_NAME_KEY);
		// Neither key present is the normal unlocked state and is read as an empty id.
		if (!hasRequirement && !hasDisplayName) {
			return "";
		}
		if (!hasRequirement || !hasDisplayName) {
			throw new java.lang.IllegalStateException(
					source + " requires both active lockout requirement and display name.");
		}
		String requirementId = getRequiredString(data, ACTIVE_LOCKOUT_REQUIREMENT_KEY,
				"active jutsu lockout requirement");
		requireRequirementId(requirementId, source);
		String displayName = getRequiredString(data, ACTIVE_LOCKOUT_NAME_KEY,
				"active jutsu lockout display name");
		if (displayName.isEmpty()) {
			throw new java.lang.IllegalStateException(
					source + " found active lockout " + requirementId + " without a display name.");
		}
		return requirementId;
	}

	private static String getRequiredString(CompoundNBT data, String key, String label) {
		// A key holding a tag of another type throws here, rather than silently reading as an
		// empty string.
		if (!data.func_150297_b(key, TAG_STRING)) {
			throw new java.lang.IllegalStateException(label + " must be a string.");
		}
		return data.func_74779_i(key);
	}

	private static void requireRequirementId(String requirementId, String source) {
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalArgumentException(source + " requires a jutsu requirement id.");
		}
		// Ids must also be registered, so a stored lockout whose id is absent from the registry
		// makes every lockout read throw.
		if (JutsuRequirementRegistry.get(requirementId) == null) {
			throw new java.lang.IllegalStateException(
					source + " received unregistered jutsu requirement id " + requirementId + ".");
		}
	}
}
