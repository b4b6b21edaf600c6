/*
 * Carries one cast's player, combat slot and jutsu requirement, checked once when built and again
 * by require, and hands chakra spending and cooldown setting to JutsuCombatService for that player
 * and slot. The suppress flag is the only mutable state; it starts false and, once set, stays set
 * for the life of the context.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.entity.player.ServerPlayerEntity;

public final class JutsuCastContext {
	private final ServerPlayerEntity player;
	private final int slot;
	private final JutsuRequirement requirement;
	private boolean suppressFailureMessage;

	public JutsuCastContext(ServerPlayerEntity player, int slot, JutsuRequirement requirement) {
		validate(player, slot, requirement, "Jutsu cast context");
		this.player = player;
		this.slot = slot;
		this.requirement = requirement;
	}

	public ServerPlayerEntity getPlayer() {
		return player;
	}

	public int getSlot() {
		return slot;
	}

	public JutsuRequirement getRequirement() {
		return requirement;
	}

	public boolean spendChakra(double baseCost) {
		return JutsuCombatService.spendModernChakra(player, baseCost);
	}

	public void setCooldown(int baseTicks) {
		JutsuCombatService.setModernCooldown(player, slot, requirement, baseTicks);
	}

	public void suppressFailureMessage() {
		suppressFailureMessage = true;
	}

	public boolean shouldSuppressFailureMessage() {
		return suppressFailureMessage;
	}

	/**
	 * Re-runs the constructor's checks so a handler receiving a context fails fast with its own
	 * source in the message; a null context is an IllegalArgumentException.
	 */
	public static JutsuCastContext require(JutsuCastContext context, String source) {
		if (context == null)
			throw new IllegalArgumentException(source + " requires a jutsu cast context.");
		validate(context.getPlayer(), context.getSlot(), context.getRequirement(), source);
		return context;
	}

	/**
	 * Adds an id match on top of the basic checks: a null or empty expected id is an
	 * IllegalArgumentException, while a mismatch, e.g. expected "a" but getId() returns "b", is an
	 * IllegalStateException naming the id received.
	 */
	public static JutsuCastContext require(JutsuCastContext context, String source, String expectedRequirementId) {
		require(context, source);
		if (expectedRequirementId == null || expectedRequirementId.isEmpty())
			throw new IllegalArgumentException(source + " requires an expected jutsu requirement id.");
		String actualRequirementId = context.getRequirement().getId();
		if (!expectedRequirementId.equals(actualRequirementId))
			throw new IllegalStateException(source + " received requirement id " + actualRequirementId + ".");
		return context;
	}

	/**
	 * Each check throws IllegalArgumentException prefixed with source: player and its
	 * field_70170_p must be non-null with field_72995_K false, the slot must pass
	 * ShinobiBuildSystem.isValidSlot, and the requirement must have a non-empty id.
	 */
	private static void validate(ServerPlayerEntity player, int slot, JutsuRequirement requirement, String source) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K)
			throw new IllegalArgumentException(source + " requires a server player with a world.");
		if (!ShinobiBuildSystem.isValidSlot(slot))
			throw new IllegalArgumentException(source + " received invalid combat slot: " + slot);
		if (requirement == null || requirement.getId() == null || requirement.getId().isEmpty())
			throw new IllegalArgumentException(source + " requires a jutsu requirement id.");
	}
}
