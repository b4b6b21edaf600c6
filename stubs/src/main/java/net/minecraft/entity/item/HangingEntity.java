// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.item.HangingEntity, only the members the mod calls.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.world.World;

public abstract class HangingEntity extends Entity {
	protected HangingEntity(EntityType<? extends HangingEntity> type, World world) { super(type, world); }
	@Override protected void func_70088_a() {}
	/**
	 * Reads nothing, where the host restores the hanging block position from the tag.
	 */
	@Override protected void func_70037_a(CompoundNBT compound) {}
	@Override protected void func_213281_b(CompoundNBT compound) {}
	@Override public IPacket<?> func_213297_N() { return null; }
}
