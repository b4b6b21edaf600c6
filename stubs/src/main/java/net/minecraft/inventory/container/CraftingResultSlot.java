// Stand-in for Minecraft (host, not rebuilt): net.minecraft.inventory.container.CraftingResultSlot, only the members the mod calls.
package net.minecraft.inventory.container;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.CraftingInventory;
import net.minecraft.inventory.IInventory;

public class CraftingResultSlot extends Slot {
	private final CraftingInventory craftMatrix;
	private final PlayerEntity player;

	public CraftingResultSlot(PlayerEntity player, CraftingInventory craftMatrix, IInventory inventory, int index, int x, int y) { super(inventory, index, x, y); this.player = player; this.craftMatrix = craftMatrix; }
}
