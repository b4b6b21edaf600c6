// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.world.ExplosionEvent, only the members the mod calls.
package net.minecraftforge.event.world;

import java.util.List;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.Explosion;
import net.minecraft.world.World;
import net.minecraftforge.eventbus.api.Event;

public class ExplosionEvent extends Event {
	private final World world;
	private final Explosion explosion;

	public ExplosionEvent(World world, Explosion explosion) {
		this.world = world;
		this.explosion = explosion;
	}

	public World getWorld() {
		return world;
	}

	public Explosion getExplosion() {
		return explosion;
	}

	public static class Detonate extends ExplosionEvent {
		private final List<BlockPos> affectedBlocks;
		private final List<Entity> entityList;

		public Detonate(World world, Explosion explosion, List<BlockPos> affectedBlocks, List<Entity> entityList) {
			super(world, explosion);
			this.affectedBlocks = affectedBlocks;
			this.entityList = entityList;
		}

		/**
		 * Answers the list given to the constructor; Forge answers the explosion's own block list,
		 * so edits there change what it destroys.
		 */
		public List<BlockPos> getAffectedBlocks() {
			return affectedBlocks;
		}

		public List<Entity> getAffectedEntities() {
			return entityList;
		}
	}
}
