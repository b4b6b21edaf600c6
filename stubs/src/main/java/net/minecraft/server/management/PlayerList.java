// Stand-in for Minecraft (host, not rebuilt): net.minecraft.server.management.PlayerList, only the members the mod calls.
package net.minecraft.server.management;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.network.IPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ChatType;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.storage.FolderName;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The players on the server (by UUID and name) and the operators. */
public class PlayerList {
	private final MinecraftServer server;
	private final Map<UUID, ServerPlayerEntity> players = new LinkedHashMap<>();
	private final Set<UUID> ops = new HashSet<>();
	private int viewDistance = 10;

	public PlayerList(MinecraftServer server) { this.server = server; }


	/** Puts the player on the server: listed here, cached by profile and added to its world. */
	public void addPlayer(ServerPlayerEntity player) {
		players.put(player.func_110124_au(), player);
		server.func_152358_ax().func_152649_a(player.func_146103_bH());
		// As the host's login does, a player with no game mode yet takes the server's default, survival.
		if (player.field_71134_c != null && (player.field_71134_c.func_73081_b() == null || player.field_71134_c.func_73081_b() == net.minecraft.world.GameType.NOT_SET))
			player.field_71134_c.func_73076_a(net.minecraft.world.GameType.SURVIVAL);
		if (player.field_70170_p != null) player.field_70170_p.func_217376_c(player);
	}
	/** Takes the player off the server and out of its world. */
	public void removePlayer(ServerPlayerEntity player) {
		players.remove(player.func_110124_au());
		if (player.field_70170_p != null) player.field_70170_p.removeEntity(player);
	}

	/** Writes the player's data to playerdata/<uuid>.dat and posts Forge's save event, as the host does; a failure is only logged. */
	protected void writePlayerData(ServerPlayerEntity player) {
		File folder = server.func_240776_a_(FolderName.field_237247_c_).toFile();
		try {
			folder.mkdirs();
			CompressedStreamTools.func_244264_a(player.func_189511_e(new CompoundNBT()), new File(folder, player.func_189512_bd() + ".dat"));
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.SaveToFile(player, folder, player.func_189512_bd()));
		} catch (IOException e) {
			System.err.println("Failed to save player data for " + player.func_189512_bd() + ": " + e);
		}
	}

	public List<ServerPlayerEntity> func_181057_v() { return new ArrayList<>(players.values()); }
	@Nullable public ServerPlayerEntity func_177451_a(UUID id) { return id == null ? null : players.get(id); }
	@Nullable public ServerPlayerEntity func_152612_a(String name) {
		for (ServerPlayerEntity p : players.values()) if (p.func_146103_bH().getName().equalsIgnoreCase(name)) return p;
		return null;
	}
	public int func_72395_o() { return viewDistance; }

	public void func_152605_a(GameProfile profile) { ops.add(profile.getId()); }
	public boolean func_152596_g(GameProfile profile) { return ops.contains(profile.getId()); }

	/** Sends the message to every player. */
	public void func_232641_a_(ITextComponent message, ChatType type, UUID sender) {
		server.func_145747_a(message, sender);
		for (ServerPlayerEntity p : players.values()) p.func_145747_a(message, sender);
	}
	public void func_148540_a(IPacket<?> packet) { for (ServerPlayerEntity p : players.values()) if (p.field_71135_a != null) p.field_71135_a.func_147359_a(packet); }
}
