// Stand-in for Minecraft (host, not rebuilt): net.minecraft.inventory.container.WorkbenchContainer, only the members the mod calls.
package net.minecraft.inventory.container;

import net.minecraft.entity.player.PlayerEntity;

public class WorkbenchContainer extends Container {
	public WorkbenchContainer(int id, net.minecraft.entity.player.PlayerInventory inventory) { super(null, id); }
	@Override public boolean func_75145_c(PlayerEntity player) { return true; }
}
