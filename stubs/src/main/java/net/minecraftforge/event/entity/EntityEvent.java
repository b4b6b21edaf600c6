// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.entity.EntityEvent, only the members the mod calls.
package net.minecraftforge.event.entity;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.Pose;
import net.minecraftforge.eventbus.api.Event;

public class EntityEvent extends Event {
	private final Entity entity;

	public EntityEvent(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	public static class Size extends EntityEvent {
		private final Pose pose;
		private EntitySize newSize;
		private float newEyeHeight;

		public Size(Entity entity, Pose pose, EntitySize size, float eyeHeight) {
			super(entity);
			this.pose = pose;
			this.newSize = size;
			this.newEyeHeight = eyeHeight;
		}

		public Pose getPose() {
			return pose;
		}

		public EntitySize getNewSize() {
			return newSize;
		}

		public void setNewSize(EntitySize size) {
			newSize = size;
		}

		public float getNewEyeHeight() {
			return newEyeHeight;
		}

		public void setNewEyeHeight(float eyeHeight) {
			newEyeHeight = eyeHeight;
		}
	}
}
