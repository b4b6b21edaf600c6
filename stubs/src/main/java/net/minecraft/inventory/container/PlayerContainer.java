// Stand-in for Minecraft (host, not rebuilt): net.minecraft.inventory.container.PlayerContainer, only the members the mod calls.
package net.minecraft.inventory.container;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.inventory.CraftingInventory;

/**
 * One slot per inventory index, in order; unlike the host, there are no crafting or result slots.
 */
public class PlayerContainer extends Container {
	private final CraftingInventory craftMatrix = new CraftingInventory(this, 2, 2);
	private final PlayerEntity player;

	public PlayerContainer(PlayerInventory inventory, boolean localWorld, PlayerEntity player) {
		super(null, 0);
		this.player = player;
		for (int i = 0; i < inventory.func_70302_i_(); i++) func_75146_a(new Slot(inventory, i, 0, 0));
	}
	public CraftingInventory func_234641_j_() { return craftMatrix; }
	@Override public boolean func_75145_c(PlayerEntity player) { return true; }
}
