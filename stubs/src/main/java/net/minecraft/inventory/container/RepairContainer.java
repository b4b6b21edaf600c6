// Stand-in for Minecraft (host, not rebuilt): net.minecraft.inventory.container.RepairContainer, only the members the mod calls.
package net.minecraft.inventory.container;

import net.minecraft.entity.player.PlayerEntity;

public class RepairContainer extends Container {
	public RepairContainer(int id, net.minecraft.entity.player.PlayerInventory inventory) { super(null, id); }
	public static int func_216977_d(int priorWork) { return priorWork * 2 + 1; }
	@Override public boolean func_75145_c(PlayerEntity player) { return true; }
}
