// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.passive.CatEntity, only the members the mod calls.
package net.minecraft.entity.passive;

import net.minecraft.entity.EntityType;
import net.minecraft.world.World;

public class CatEntity extends TameableEntity {
	private int catType;

	public CatEntity(EntityType<? extends CatEntity> type, World world) { super(type, world); }
	public void func_213422_r(int type) { this.catType = type; }

	private net.minecraft.item.DyeColor collarColor = net.minecraft.item.DyeColor.RED;
	public void func_213417_a(net.minecraft.item.DyeColor color) { this.collarColor = color; }
}
