// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.network.play.ClientPlayNetHandler, only the members the mod calls.
package net.minecraft.client.network.play;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.network.IPacket;

/** The client's connection: the packets sent are kept in a list; player infos by id. */
public class ClientPlayNetHandler {
	private final List<IPacket<?>> sent = new ArrayList<>();
	private final Map<UUID, NetworkPlayerInfo> field_147310_i = new LinkedHashMap<>();
	private final ClientSuggestionProvider field_195517_n = new ClientSuggestionProvider();

	public void func_147297_a(IPacket<?> packet) { sent.add(packet); }
	public List<IPacket<?>> sentPackets() { return sent; }
	public ClientSuggestionProvider func_195513_b() { return field_195517_n; }
	public NetworkPlayerInfo func_175102_a(UUID id) { return field_147310_i.get(id); }
	public Collection<NetworkPlayerInfo> func_175106_d() { return field_147310_i.values(); }
	public void addPlayerInfo(NetworkPlayerInfo info) { field_147310_i.put(info.func_178845_a().getId(), info); }
}
