// Stand-in for Minecraft (host, not rebuilt): net.minecraft.server.management.PlayerInteractionManager, only the members the mod calls.
package net.minecraft.server.management;

import net.minecraft.world.GameType;
import net.minecraft.world.server.ServerWorld;

public class PlayerInteractionManager {
	public ServerWorld field_73092_a;
	private GameType gameType;

	public PlayerInteractionManager(ServerWorld world) { this.field_73092_a = world; }
	public GameType func_73081_b() { return gameType; }
	public void func_73076_a(GameType type) { this.gameType = type; }
}
