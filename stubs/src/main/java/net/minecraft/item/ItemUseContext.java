// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.ItemUseContext, only the members the mod calls.
package net.minecraft.item;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

public class ItemUseContext {
	private final PlayerEntity player;
	private final Hand hand;
	private final BlockRayTraceResult rayTrace;
	private final World world;
	private final ItemStack item;

	public ItemUseContext(PlayerEntity player, Hand hand, BlockRayTraceResult rayTrace) { this(player.field_70170_p, player, hand, player.func_184586_b(hand), rayTrace); }
	protected ItemUseContext(World world, PlayerEntity player, Hand hand, ItemStack item, BlockRayTraceResult rayTrace) { this.player = player; this.hand = hand; this.rayTrace = rayTrace; this.item = item; this.world = world; }

	public BlockPos func_195995_a() { return rayTrace.func_216350_a(); }
	public Direction func_196000_l() { return rayTrace.func_216354_b(); }
	public ItemStack func_195996_i() { return item; }
	public PlayerEntity func_195999_j() { return player; }
	public Hand func_221531_n() { return hand; }
	public World func_195991_k() { return world; }
	public Direction func_195992_f() {
		if (player == null) return Direction.NORTH;
		int i = (int) Math.floor(player.field_70177_z / 90.0D + 0.5D) & 3;
		return new Direction[] {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[i];
	}
	BlockRayTraceResult rayTrace() { return rayTrace; }
}
