// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.server.ServerBossInfo, only the members the mod calls.
package net.minecraft.world.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.BossInfo;

/** A boss bar: its text, fill, colour, visibility and the players who see it. */
public class ServerBossInfo extends BossInfo {
	private final Set<ServerPlayerEntity> players = new LinkedHashSet<>();
	private boolean visible = true;

	public ServerBossInfo(ITextComponent name, BossInfo.Color color, BossInfo.Overlay overlay) { super(java.util.UUID.randomUUID(), name, color, overlay); }

	public void func_186760_a(ServerPlayerEntity player) { players.add(player); }
	public void func_186761_b(ServerPlayerEntity player) { players.remove(player); }
	public void func_201360_b() { players.clear(); }
	public Collection<ServerPlayerEntity> func_186757_c() { return Collections.unmodifiableSet(players); }
	public void func_186758_d(boolean visible) { this.visible = visible; }
}
