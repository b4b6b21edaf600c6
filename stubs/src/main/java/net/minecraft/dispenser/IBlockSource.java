// Stand-in for Minecraft (host, not rebuilt): net.minecraft.dispenser.IBlockSource, only the members the mod calls.
package net.minecraft.dispenser;

import net.minecraft.block.BlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

public interface IBlockSource {
	BlockPos func_180699_d();
	BlockState func_189992_e();
	ServerWorld func_197524_h();
}
