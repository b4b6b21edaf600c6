// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.entity.player.ItemTooltipEvent, only the members the mod calls.
package net.minecraftforge.event.entity.player;

import java.util.List;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;

public class ItemTooltipEvent extends PlayerEvent {
	private final ItemStack itemStack;
	private final List<ITextComponent> toolTip;

	public ItemTooltipEvent(ItemStack itemStack, PlayerEntity player, List<ITextComponent> list) {
		super(player);
		this.itemStack = itemStack;
		this.toolTip = list;
	}

	public ItemStack getItemStack() {
		return itemStack;
	}

	public List<ITextComponent> getToolTip() {
		return toolTip;
	}

	@Override
	public PlayerEntity getPlayer() {
		return super.getPlayer();
	}
}
