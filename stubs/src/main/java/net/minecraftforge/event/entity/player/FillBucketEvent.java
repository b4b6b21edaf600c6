// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.entity.player.FillBucketEvent, only the members the mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.World;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
@Event.HasResult
public class FillBucketEvent extends PlayerEvent {
	private final ItemStack current;
	private final World world;
	private final RayTraceResult target;
	private ItemStack result;

	public FillBucketEvent(PlayerEntity player, ItemStack current, World world, RayTraceResult target) {
		super(player);
		this.current = current;
		this.world = world;
		this.target = target;
	}

	public ItemStack getEmptyBucket() {
		return current;
	}

	public World getWorld() {
		return world;
	}

	public RayTraceResult getTarget() {
		return target;
	}

	public ItemStack getFilledBucket() {
		return result;
	}

	public void setFilledBucket(ItemStack bucket) {
		this.result = bucket;
	}
}
