// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.AgeableEntity, only the members the mod calls.
package net.minecraft.entity;

import net.minecraft.world.World;

public abstract class AgeableEntity extends CreatureEntity {
	private int growingAge;

	protected AgeableEntity(EntityType<? extends AgeableEntity> type, World world) { super(type, world); }
	public void func_70873_a(int age) { this.growingAge = age; }
	@Override public boolean func_70631_g_() { return growingAge < 0; }
	public AgeableEntity func_241840_a(net.minecraft.world.server.ServerWorld world, AgeableEntity parent) { return null; }
}
