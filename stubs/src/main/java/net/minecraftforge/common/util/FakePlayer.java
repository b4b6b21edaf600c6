// Stand-in for Forge (host, not rebuilt): net.minecraftforge.common.util.FakePlayer, only the members the mod calls.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

// A server player with no connection behind it; the mod only tests for it with instanceof.
public class FakePlayer extends ServerPlayerEntity {
	public FakePlayer(ServerWorld world, GameProfile name) {
		super(world.func_73046_m(), world, name);
	}
}
