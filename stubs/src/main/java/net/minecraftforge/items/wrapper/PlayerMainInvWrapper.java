// Stand-in for Forge (host, not rebuilt): net.minecraftforge.items.wrapper.PlayerMainInvWrapper, only the members the mod calls.
package net.minecraftforge.items.wrapper;

import net.minecraft.entity.player.PlayerInventory;
import net.minecraftforge.items.ItemStackHandler;

// The 36 main slots of a player's inventory as item handler slots.
public class PlayerMainInvWrapper extends ItemStackHandler {
	private final PlayerInventory inventoryPlayer;

	public PlayerMainInvWrapper(PlayerInventory inv) {
		super(inv.field_70462_a);
		this.inventoryPlayer = inv;
	}

	public PlayerInventory getInventoryPlayer() {
		return inventoryPlayer;
	}
}
