package net.mcreator.iceeramen.systems.integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * The mod started as a dedicated server (--dedicated: LuckPerms loaded as its plugin) in a JVM of its own through
 * ClientLaunch, and what its players do there: more players log in, each picks a village on the screen the mod
 * opens after login. The methods past run() are called from the method run in that JVM.
 */
public final class DedicatedStart {
	private DedicatedStart() {
	}

	public static ClientLaunch run(Class<?> owner, String method, String... commands) throws Exception {
		return ClientLaunch.start(List.of("--dedicated"), owner, method, commands);
	}

	/** As run(), with the local player's client joined to the dedicated server (--dedicated --client). */
	public static ClientLaunch runWithClient(Class<?> owner, String method, String... commands) throws Exception {
		return ClientLaunch.start(List.of("--dedicated", "--client"), owner, method, commands);
	}

	/** The operator player the start logged in. */
	public static ServerPlayerEntity player() {
		return ClientLaunch.launcher().getPlayer();
	}

	public static void ticks(int ticks) {
		for (int tick = 0; tick < ticks; tick++)
			ClientLaunch.tick();
	}

	/**
	 * Another player logs in at the position, as on the server: with its connection, LuckPerms loading its user as the
	 * mod hears of the login. What the server tells it is printed as the start prints it for its own player.
	 */
	public static ServerPlayerEntity login(String name, double x, double y, double z) {
		ServerWorld world = (ServerWorld) player().field_70170_p;
		ServerPlayerEntity other = new ServerPlayerEntity(world.func_73046_m(), world,
				new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name)) {
			@Override
			public void func_145747_a(ITextComponent message, UUID sender) {
				System.out.println("[to " + name + "] " + message.getString());
			}

			@Override
			public void func_146105_b(ITextComponent message, boolean actionBar) {
				System.out.println("[to " + name + (actionBar ? ", action bar] " : "] ") + message.getString());
			}
		};
		other.func_70107_b(x, y, z);
		new ServerPlayNetHandler(world.func_73046_m(), null, other);
		world.func_73046_m().func_184103_al().addPlayer(other);
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(other));
		return other;
	}

	/** Runs the command as that player. */
	public static int command(ServerPlayerEntity player, String command) throws Exception {
		return player.func_184102_h().func_195571_aL().func_197054_a().execute(command, player.func_195051_bN());
	}

	/**
	 * The player, its client not joined, picks the village on the selection screen the mod sent it 40 ticks after
	 * login: the choice goes back with the token that screen carries, and the server settles it in a few ticks.
	 */
	public static void choose(ServerPlayerEntity player, String village) {
		List<VillageSelectionNetwork.OpenVillageSelectionS2CPacket> opened = StandInTerrain.sent(player, VillageSelectionNetwork.OpenVillageSelectionS2CPacket.class);
		if (opened.isEmpty())
			throw new IllegalStateException(player.func_200200_C_().getString() + " was shown no village selection.");
		PacketBuffer screen = new PacketBuffer(Unpooled.buffer());
		VillageSelectionNetwork.OpenVillageSelectionS2CPacket.encode(opened.get(opened.size() - 1), screen);
		UUID token = screen.func_150793_b().func_186857_a("Token");
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new VillageSelectionNetwork.ChooseVillageC2SPacket(village, token));
		ticks(3);
	}

	/** Gaara logs in and picks Sand, Kiba logs in and picks no village: raiders of a village and of none. */
	public static ServerPlayerEntity[] raiders() {
		ServerPlayerEntity gaara = login("Gaara", 0, 64, 0);
		ServerPlayerEntity kiba = login("Kiba", 0, 64, 0);
		ticks(41);
		choose(gaara, "Sand");
		return new ServerPlayerEntity[] {gaara, kiba};
	}

	/** Fails unless each line was printed by the start (what the server told a player, or the name of a network message sent). */
	public static void assertPrinted(ClientLaunch start, String... lines) {
		for (String line : lines)
			assertTrue(start.output.contains(line), () -> "Not printed: " + line + "\n" + start.output);
	}
}
