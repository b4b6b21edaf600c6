// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.world.PistonEvent, only the members the mod calls.
package net.minecraftforge.event.world;

import net.minecraft.block.BlockState;
import net.minecraft.block.PistonBlockStructureHelper;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IWorld;
import net.minecraft.world.World;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class PistonEvent extends BlockEvent {
	private final Direction direction;
	private final PistonMoveType moveType;

	/**
	 * Takes the block state as an argument, unlike Forge, which reads it from the world at pos.
	 */
	public PistonEvent(IWorld world, BlockPos pos, BlockState state, Direction direction, PistonMoveType moveType) {
		super(world, pos, state);
		this.direction = direction;
		this.moveType = moveType;
	}

	public Direction getDirection() {
		return direction;
	}

	public BlockPos getFaceOffsetPos() {
		return getPos().func_177972_a(direction);
	}

	public PistonMoveType getPistonMoveType() {
		return moveType;
	}

	public PistonBlockStructureHelper getStructureHelper() {
		return getWorld() instanceof World ? new PistonBlockStructureHelper((World) getWorld(), getPos(), direction, moveType.isExtend) : null;
	}

	public enum PistonMoveType {
		EXTEND(true), RETRACT(false);

		public final boolean isExtend;

		PistonMoveType(boolean isExtend) {
			this.isExtend = isExtend;
		}
	}

	@Cancelable
	public static class Pre extends PistonEvent {
		public Pre(IWorld world, BlockPos pos, BlockState state, Direction direction, PistonMoveType moveType) {
			super(world, pos, state, direction, moveType);
		}
	}
}
