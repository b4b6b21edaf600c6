// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.entity.item.ItemTossEvent, only the members the mod calls.
package net.minecraftforge.event.entity.item;

import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ItemTossEvent extends EntityEvent {
	private final ItemEntity entityItem;
	private final PlayerEntity player;

	public ItemTossEvent(ItemEntity entityItem, PlayerEntity player) {
		super(entityItem);
		this.entityItem = entityItem;
		this.player = player;
	}

	public ItemEntity getEntityItem() {
		return entityItem;
	}

	public PlayerEntity getPlayer() {
		return player;
	}
}
