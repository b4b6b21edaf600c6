// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.entity.living.LivingSpawnEvent, only the members the mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.entity.MobEntity;
import net.minecraft.entity.SpawnReason;
import net.minecraft.world.IWorld;
import net.minecraft.world.spawner.AbstractSpawner;
import net.minecraftforge.eventbus.api.Event;

public class LivingSpawnEvent extends LivingEvent {
	private final IWorld world;
	private final double x, y, z;

	public LivingSpawnEvent(MobEntity entity, IWorld world, double x, double y, double z) {
		super(entity);
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public IWorld getWorld() {
		return world;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	@Event.HasResult
	public static class CheckSpawn extends LivingSpawnEvent {
		private final AbstractSpawner spawner;
		private final SpawnReason reason;

		public CheckSpawn(MobEntity entity, IWorld world, double x, double y, double z, AbstractSpawner spawner, SpawnReason reason) {
			super(entity, world, x, y, z);
			this.spawner = spawner;
			this.reason = reason;
		}

		public AbstractSpawner getSpawner() {
			return spawner;
		}

		public boolean isSpawner() {
			return spawner != null;
		}

		public SpawnReason getSpawnReason() {
			return reason;
		}
	}
}
