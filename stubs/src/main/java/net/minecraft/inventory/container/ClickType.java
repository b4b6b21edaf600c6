// Stand-in for Minecraft (host, not rebuilt): net.minecraft.inventory.container.ClickType, only the members the mod calls.
package net.minecraft.inventory.container;

public enum ClickType {
	PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
