// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.passive.AnimalEntity, only the members the mod calls.
package net.minecraft.entity.passive;

import net.minecraft.entity.AgeableEntity;
import net.minecraft.entity.EntityType;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public abstract class AnimalEntity extends AgeableEntity {
	private int inLove;

	protected AnimalEntity(EntityType<? extends AnimalEntity> type, World world) { super(type, world); }
	/**
	 * Always false here, while the host's default accepts wheat.
	 */
	public boolean func_70877_b(ItemStack stack) { return false; }
	public boolean func_70880_s() { return inLove > 0; }
	public void func_204700_e(int ticks) { this.inLove = ticks; }
	public void func_70875_t() { this.inLove = 0; }

	private java.util.UUID loveCause;
	public void func_146082_f(net.minecraft.entity.player.PlayerEntity player) { this.inLove = 600; this.loveCause = player == null ? null : player.func_110124_au(); }
	public boolean func_70878_b(AnimalEntity other) { return other != this && other.getClass() == getClass() && func_70880_s() && other.func_70880_s(); }
}
