// Stand-in for Minecraft (host, not rebuilt): net.minecraft.inventory.CraftingInventory, only the members the mod calls.
package net.minecraft.inventory;

import net.minecraft.inventory.container.Container;

public class CraftingInventory extends Inventory {
	private final Container container;
	private final int width, height;

	public CraftingInventory(Container container, int width, int height) { super(width * height); this.container = container; this.width = width; this.height = height; }
}
