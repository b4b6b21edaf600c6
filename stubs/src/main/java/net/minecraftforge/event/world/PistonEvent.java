// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.world.PistonEvent, only the members the mod calls.
package net.minecraftforge.event.world;

import net.minecraft.block.BlockState;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IWorld;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class PistonEvent extends BlockEvent {
	private final Direction direction;

	public PistonEvent(IWorld world, BlockPos pos, BlockState state, Direction direction) {
		super(world, pos, state);
		this.direction = direction;
	}

	public Direction getDirection() {
		return direction;
	}

	public BlockPos getFaceOffsetPos() {
		return getPos().func_177972_a(direction);
	}

	@Cancelable
	public static class Pre extends PistonEvent {
		public Pre(IWorld world, BlockPos pos, BlockState state, Direction direction) {
			super(world, pos, state, direction);
		}
	}
}
