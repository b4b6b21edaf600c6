// Stand-in for Minecraft (host, not rebuilt): net.minecraft.inventory.EnderChestInventory, only the members the mod calls.
package net.minecraft.inventory;

public class EnderChestInventory extends Inventory {
	public EnderChestInventory() { super(27); }
}
