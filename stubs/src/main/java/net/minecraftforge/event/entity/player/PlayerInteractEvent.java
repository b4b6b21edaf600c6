// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.entity.player.PlayerInteractEvent, only the members the mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class PlayerInteractEvent extends PlayerEvent {
	private final Hand hand;
	private final BlockPos pos;
	private final Direction face;
	private final World world;
	private final ItemStack stack;
	/**
	 * Starts null here, unlike Forge, which starts it at ActionResultType.PASS.
	 */
	private ActionResultType cancellationResult;

	/**
	 * Accepts a null hand or position, unlike Forge, which rejects both with a null check.
	 */
	private PlayerInteractEvent(PlayerEntity player, World world, Hand hand, ItemStack stack, BlockPos pos, Direction face) {
		super(player);
		this.world = world;
		this.hand = hand;
		this.stack = stack;
		this.pos = pos;
		this.face = face;
	}

	public Hand getHand() {
		return hand;
	}

	public ItemStack getItemStack() {
		return stack;
	}

	public BlockPos getPos() {
		return pos;
	}

	public Direction getFace() {
		return face;
	}

	public World getWorld() {
		return world;
	}

	public ActionResultType getCancellationResult() {
		return cancellationResult;
	}

	public void setCancellationResult(ActionResultType result) {
		this.cancellationResult = result;
	}

	@Cancelable
	public static class EntityInteract extends PlayerInteractEvent {
		private final Entity target;

		public EntityInteract(PlayerEntity player, World world, Hand hand, ItemStack stack, BlockPos pos, Entity target) {
			super(player, world, hand, stack, pos, null);
			this.target = target;
		}

		public Entity getTarget() {
			return target;
		}
	}

	/**
	 * Cancelling leaves useBlock and useItem unchanged here, unlike Forge, where cancelling sets
	 * both to DENY.
	 */
	@Cancelable
	public static class RightClickBlock extends PlayerInteractEvent {
		private Event.Result useBlock = Event.Result.DEFAULT;
		private Event.Result useItem = Event.Result.DEFAULT;

		public RightClickBlock(PlayerEntity player, World world, Hand hand, ItemStack stack, BlockPos pos, Direction face) {
			super(player, world, hand, stack, pos, face);
		}

		public Event.Result getUseBlock() {
			return useBlock;
		}

		public Event.Result getUseItem() {
			return useItem;
		}

		public void setUseBlock(Event.Result triggerBlock) {
			this.useBlock = triggerBlock;
		}

		public void setUseItem(Event.Result triggerItem) {
			this.useItem = triggerItem;
		}
	}

	@Cancelable
	public static class RightClickItem extends PlayerInteractEvent {
		public RightClickItem(PlayerEntity player, World world, Hand hand, ItemStack stack, BlockPos pos) {
			super(player, world, hand, stack, pos, null);
		}
	}
}
