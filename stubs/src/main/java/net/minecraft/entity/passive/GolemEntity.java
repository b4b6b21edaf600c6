// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.passive.GolemEntity, only the members the mod calls.
package net.minecraft.entity.passive;

import net.minecraft.entity.CreatureEntity;
import net.minecraft.entity.EntityType;
import net.minecraft.world.World;

public abstract class GolemEntity extends CreatureEntity {
	protected GolemEntity(EntityType<? extends GolemEntity> type, World world) { super(type, world); }
}
