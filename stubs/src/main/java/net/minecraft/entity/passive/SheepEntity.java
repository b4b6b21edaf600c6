// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.passive.SheepEntity, only the members the mod calls.
package net.minecraft.entity.passive;

import net.minecraft.entity.EntityType;
import net.minecraft.world.World;

public class SheepEntity extends AnimalEntity implements net.minecraft.entity.IShearable {
	private boolean sheared;

	public SheepEntity(EntityType<? extends SheepEntity> type, World world) { super(type, world); }
	public boolean func_70892_o() { return sheared; }
	public void func_70893_e(boolean sheared) { this.sheared = sheared; }

	private net.minecraft.item.DyeColor fleeceColor = net.minecraft.item.DyeColor.WHITE;
	public net.minecraft.item.DyeColor func_175509_cj() { return fleeceColor; }
	public void func_175512_b(net.minecraft.item.DyeColor color) { this.fleeceColor = color; }
	@Override public SheepEntity func_241840_a(net.minecraft.world.server.ServerWorld world, net.minecraft.entity.AgeableEntity parent) { return null; }
	/**
	 * Only sets the sheared flag, where the host also drops wool.
	 */
	@Override public void func_230263_a_(net.minecraft.util.SoundCategory category) { func_70893_e(true); }
	@Override public boolean func_230262_K__() { return func_70089_S() && !func_70892_o() && !func_70631_g_(); }
	public boolean isShearable(net.minecraft.item.ItemStack stack, World world, net.minecraft.util.math.BlockPos pos) { return func_230262_K__(); }
	/**
	 * Returns no wool, where the host's version returns one to three blocks of the fleece color.
	 */
	public java.util.List<net.minecraft.item.ItemStack> onSheared(net.minecraft.entity.player.PlayerEntity player, net.minecraft.item.ItemStack stack, World world, net.minecraft.util.math.BlockPos pos, int fortune) {
		func_70893_e(true);
		return new java.util.ArrayList<>();
	}
}
