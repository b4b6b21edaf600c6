// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.AnvilUpdateEvent, only the members the mod calls.
package net.minecraftforge.event;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class AnvilUpdateEvent extends Event {
	private final ItemStack left;
	private final ItemStack right;
	private final String name;
	private ItemStack output;
	private int cost;
	private int materialCost;
	private final PlayerEntity player;

	/**
	 * output stays null here until setOutput, where Forge starts it as ItemStack.EMPTY.
	 */
	public AnvilUpdateEvent(ItemStack left, ItemStack right, String name, int cost, PlayerEntity player) {
		this.left = left;
		this.right = right;
		this.name = name;
		this.cost = cost;
		this.player = player;
	}

	public ItemStack getLeft() {
		return left;
	}

	public ItemStack getRight() {
		return right;
	}

	public String getName() {
		return name;
	}

	public ItemStack getOutput() {
		return output;
	}

	public void setOutput(ItemStack output) {
		this.output = output;
	}

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public int getMaterialCost() {
		return materialCost;
	}

	public void setMaterialCost(int materialCost) {
		this.materialCost = materialCost;
	}

	public PlayerEntity getPlayer() {
		return player;
	}
}
