// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.CreatureEntity, only the members the mod calls.
package net.minecraft.entity;

import net.minecraft.world.World;

public abstract class CreatureEntity extends MobEntity {
	protected CreatureEntity(EntityType<? extends CreatureEntity> type, World world) { super(type, world); }
}
