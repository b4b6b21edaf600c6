// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.IWorld, only the members the mod calls.
package net.minecraft.world;

import java.util.List;
import net.minecraft.entity.player.PlayerEntity;

public interface IWorld extends IBlockReader {
	boolean func_201670_d();
	List<? extends PlayerEntity> func_217369_A();
}
