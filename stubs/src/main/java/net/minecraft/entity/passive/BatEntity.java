// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.passive.BatEntity, only the members the mod calls.
package net.minecraft.entity.passive;

import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.world.World;

public class BatEntity extends MobEntity {
	private boolean hanging;

	public BatEntity(EntityType<? extends BatEntity> type, World world) { super(type, world); }
	public void func_82236_f(boolean hanging) { this.hanging = hanging; }
}
