// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.passive.CowEntity, only the members the mod calls.
package net.minecraft.entity.passive;

import net.minecraft.entity.EntityType;
import net.minecraft.world.World;

public class CowEntity extends AnimalEntity {
	public CowEntity(EntityType<? extends CowEntity> type, World world) { super(type, world); }
	@Override public CowEntity func_241840_a(net.minecraft.world.server.ServerWorld world, net.minecraft.entity.AgeableEntity parent) { return null; }
}
