// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.TrackedEntity, only the members the mod calls.
package net.minecraft.world;

import net.minecraft.entity.player.ServerPlayerEntity;

public class TrackedEntity {
	public void func_219454_a(ServerPlayerEntity player) {}
}
