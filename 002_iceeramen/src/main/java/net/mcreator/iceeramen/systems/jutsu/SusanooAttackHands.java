/*
 * Lets code asking for a player's main or off hand get Susanoo's weapons instead while run
 * executes an attack on the same thread. run installs a per-thread Scope, counts open scopes under
 * a class lock, and in finally restores the previous scope, so nested calls unwind correctly even
 * if the attack throws. view returns null when no scope is open on any thread, the thread has
 * none, the player differs by identity, or the slot is not a hand.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;

/** Exposes Susanoo's two weapon stacks as the player's hands while an attack runs on the current thread. */
public final class SusanooAttackHands {
	private static final ThreadLocal<Scope> SCOPE = new ThreadLocal<Scope>();
	/**
	 * Count of run calls in progress across all threads, letting view skip the ThreadLocal lookup
	 * when it is zero.
	 */
	private static volatile int openScopes;

	private SusanooAttackHands() {}

	public static void run(PlayerEntity player, ItemStack mainHand, ItemStack offHand, Runnable attack) {
		if (player == null || mainHand == null || offHand == null || attack == null)
			throw new IllegalArgumentException("Susanoo attack hands require a player, both hands and an attack.");
		Scope previous = SCOPE.get();
		SCOPE.set(new Scope(player, mainHand, offHand));
		synchronized (SusanooAttackHands.class) {
			openScopes++;
		}
		try {
			attack.run();
		} finally {
			synchronized (SusanooAttackHands.class) {
				openScopes--;
			}
			// Removing rather than storing null leaves no ThreadLocal entry behind once the
			// outermost run ends.
			if (previous == null)
				SCOPE.remove();
			else
				SCOPE.set(previous);
		}
	}

	@Nullable
	public static ItemStack view(PlayerEntity player, EquipmentSlotType slot) {
		if (openScopes == 0)
			return null;
		Scope scope = SCOPE.get();
		if (scope == null || scope.player != player)
			return null;
		if (slot == EquipmentSlotType.MAINHAND)
			return scope.mainHand;
		return slot == EquipmentSlotType.OFFHAND ? scope.offHand : null;
	}

	private static final class Scope {
		private final PlayerEntity player;
		private final ItemStack mainHand;
		private final ItemStack offHand;

		private Scope(PlayerEntity player, ItemStack mainHand, ItemStack offHand) {
			this.player = player;
			this.mainHand = mainHand;
			this.offHand = offHand;
		}
	}
}
