// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.projectile.PotionEntity, only the members the mod calls.
package net.minecraft.entity.projectile;

import net.minecraft.entity.EntityType;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class PotionEntity extends ProjectileEntity {
	private ItemStack item = ItemStack.field_190927_a;

	public PotionEntity(EntityType<? extends PotionEntity> type, World world) { super(type, world); }
	@Override protected void func_70088_a() {}
	@Override public net.minecraft.network.IPacket<?> func_213297_N() { return null; }
	public ItemStack func_184543_l() { return item; }
}
