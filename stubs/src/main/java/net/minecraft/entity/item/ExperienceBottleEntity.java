// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.item.ExperienceBottleEntity, only the members the mod calls.
package net.minecraft.entity.item;

import net.minecraft.entity.EntityType;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.network.IPacket;
import net.minecraft.world.World;

public class ExperienceBottleEntity extends ProjectileEntity {
	public ExperienceBottleEntity(EntityType<? extends ExperienceBottleEntity> type, World world) { super(type, world); }
	@Override protected void func_70088_a() {}
	@Override public IPacket<?> func_213297_N() { return null; }
}
