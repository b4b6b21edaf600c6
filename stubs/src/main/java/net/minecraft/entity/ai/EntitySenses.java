// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ai.EntitySenses, only the members the mod calls.
package net.minecraft.entity.ai;

import net.minecraft.entity.Entity;
import net.minecraft.entity.MobEntity;

public class EntitySenses {
	private final MobEntity entity;

	public EntitySenses(MobEntity entity) { this.entity = entity; }
	public boolean func_75522_a(Entity other) { return entity.func_70685_l(other); }
}
