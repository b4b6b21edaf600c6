// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.item.ItemEntity, only the members the mod calls.
package net.minecraft.entity.item;

import java.util.UUID;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.EntityType;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.world.World;

public class ItemEntity extends Entity {
	public static final EntityType<ItemEntity> TYPE = new EntityType<>(ItemEntity::new, EntityClassification.MISC, EntitySize.func_220314_b(0.25F, 0.25F), "item");
	private ItemStack item = ItemStack.field_190927_a;
	private int pickupDelay;
	private UUID owner, thrower;

	public ItemEntity(EntityType<? extends ItemEntity> type, World world) { super(type, world); }
	public ItemEntity(World world, double x, double y, double z) { this(TYPE, world); func_70107_b(x, y, z); }
	public ItemEntity(World world, double x, double y, double z, ItemStack stack) { this(world, x, y, z); this.item = stack; }

	@Override protected void func_70088_a() {}
	/**
	 * Loads nothing, while the host restores the stack, age, pickup delay, owner and thrower from
	 * the tag.
	 */
	@Override protected void func_70037_a(CompoundNBT compound) {}
	@Override protected void func_213281_b(CompoundNBT compound) {}
	@Override public IPacket<?> func_213297_N() { return null; }
	public ItemStack func_92059_d() { return item; }
	public void func_92058_a(ItemStack stack) { this.item = stack; }
	public void func_174867_a(int ticks) { this.pickupDelay = ticks; }
	public void func_174869_p() { this.pickupDelay = 32767; }
	public UUID func_200214_m() { return thrower; }
}
