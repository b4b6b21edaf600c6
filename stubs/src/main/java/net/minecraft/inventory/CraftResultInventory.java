// Stand-in for Minecraft (host, not rebuilt): net.minecraft.inventory.CraftResultInventory, only the members the mod calls.
package net.minecraft.inventory;

public class CraftResultInventory extends Inventory {
	public CraftResultInventory() { super(1); }
}
