// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.world.BlockEvent, only the members the mod calls.
package net.minecraftforge.event.world;

import java.util.List;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IWorld;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class BlockEvent extends Event {
	private final IWorld world;
	private final BlockPos pos;
	private final BlockState state;

	public BlockEvent(IWorld world, BlockPos pos, BlockState state) {
		this.world = world;
		this.pos = pos;
		this.state = state;
	}

	public IWorld getWorld() {
		return world;
	}

	public BlockPos getPos() {
		return pos;
	}

	public BlockState getState() {
		return state;
	}

	@Cancelable
	public static class BreakEvent extends BlockEvent {
		private final PlayerEntity player;

		public BreakEvent(IWorld world, BlockPos pos, BlockState state, PlayerEntity player) {
			super(world, pos, state);
			this.player = player;
		}

		public PlayerEntity getPlayer() {
			return player;
		}
	}

	@Cancelable
	public static class EntityPlaceEvent extends BlockEvent {
		private final Entity entity;

		public EntityPlaceEvent(IWorld world, BlockPos pos, BlockState placedBlock, Entity entity) {
			super(world, pos, placedBlock);
			this.entity = entity;
		}

		public Entity getEntity() {
			return entity;
		}
	}

	@Cancelable
	public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
		private final List<BlockPos> positions;

		public EntityMultiPlaceEvent(IWorld world, List<BlockPos> positions, BlockState placedBlock, Entity entity) {
			super(world, positions.get(0), placedBlock, entity);
			this.positions = positions;
		}

		public List<BlockPos> getPositions() {
			return positions;
		}
	}
}
