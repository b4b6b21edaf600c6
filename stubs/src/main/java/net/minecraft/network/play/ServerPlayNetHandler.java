// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.ServerPlayNetHandler, only the members the mod calls.
package net.minecraft.network.play;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.IPacket;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPlayerPositionLookPacket;
import net.minecraft.server.MinecraftServer;

/** A player's server-side connection: packets sent to it are kept in order. */
public class ServerPlayNetHandler {
	private final MinecraftServer server;
	public final NetworkManager field_147371_a;
	public ServerPlayerEntity field_147369_b;
	private final List<IPacket<?>> sent = new ArrayList<>();

	public ServerPlayNetHandler(MinecraftServer server, NetworkManager connection, ServerPlayerEntity player) {
		this.server = server; this.field_147371_a = connection; this.field_147369_b = player;
		player.field_71135_a = this;
	}

	public void func_147359_a(IPacket<?> packet) { sent.add(packet); }
	/** The packets sent on this connection (read by the launcher). */
	public List<IPacket<?>> getSentPackets() { return sent; }
	public void func_147364_a(double x, double y, double z, float yaw, float pitch) { field_147369_b.func_70012_b(x, y, z, yaw, pitch); }
	public void func_175089_a(double x, double y, double z, float yaw, float pitch, Set<SPlayerPositionLookPacket.Flags> relative) {
		double nx = relative.contains(SPlayerPositionLookPacket.Flags.X) ? field_147369_b.func_226277_ct_() + x : x;
		double ny = relative.contains(SPlayerPositionLookPacket.Flags.Y) ? field_147369_b.func_226278_cu_() + y : y;
		double nz = relative.contains(SPlayerPositionLookPacket.Flags.Z) ? field_147369_b.func_226281_cx_() + z : z;
		float nyaw = relative.contains(SPlayerPositionLookPacket.Flags.Y_ROT) ? field_147369_b.field_70177_z + yaw : yaw;
		float npitch = relative.contains(SPlayerPositionLookPacket.Flags.X_ROT) ? field_147369_b.field_70125_A + pitch : pitch;
		func_147364_a(nx, ny, nz, nyaw, npitch);
	}
	/** Remembers the current position as the last one accepted from the client. */
	public void func_184342_d() {}
}
