package net.mcreator.iceeramen.systems.jutsu;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * A second player, "Caster", logged in far from the launcher's player, whose jutsu keys send the combat-slot
 * messages its client would. Unlocking everything for it leaves the launcher's player as other tests expect it;
 * a test that logs Caster in logs it out after, so the launcher's player is the only one again.
 */
final class CastSlotKeys {
	private static ServerPlayerEntity caster;

	private CastSlotKeys() {
	}

	/** Logs Caster in (unlocking everything for it the first time) and waits out the last cast's lockouts. */
	static synchronized ServerPlayerEntity readyPlayer() throws Exception {
		MinecraftServer server = LaunchedMod.launcher().getServer();
		boolean first = caster == null;
		if (first) {
			caster = new ServerPlayerEntity(server, server.func_71218_a(World.field_234918_g_),
					new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Caster".getBytes(StandardCharsets.UTF_8)), "Caster"));
			new ServerPlayNetHandler(server, null, caster);
			caster.func_70012_b(400.0D, 64.0D, 400.0D, 0.0F, 0.0F);
		}
		if (server.func_184103_al().func_177451_a(caster.func_110124_au()) == null) {
			server.func_184103_al().addPlayer(caster);
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(caster));
		}
		if (first) {
			LaunchedMod.run("skiptutorial Caster");
			LaunchedMod.run("unlockall Caster");
		}
		// Another cast's jutsu lockout or cooldown must not carry over.
		tick(200);
		JutsuCombatService.clearTemporaryCooldowns(caster);
		return caster;
	}

	/** Caster leaves, so the launcher's player is alone on the server again. */
	static synchronized void logOut() throws Exception {
		if (caster == null || LaunchedMod.launcher().getServer().func_184103_al().func_177451_a(caster.func_110124_au()) == null)
			return;
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(caster));
		LaunchedMod.launcher().getServer().func_184103_al().removePlayer(caster);
	}

	/** Binds the jutsu to the slot and holds the slot's key for the given ticks. */
	static void press(int slot, String requirementId, int heldTicks) throws Exception {
		IceeramenMod.PACKET_HANDLER.receiveFromClient(caster, new IceeMenuNetwork.AssignCombatSlotC2SPacket(slot, requirementId));
		IceeramenMod.PACKET_HANDLER.receiveFromClient(caster, new IceeMenuNetwork.CombatSlotKeyStateC2SPacket(slot, true));
		tick(heldTicks);
		IceeramenMod.PACKET_HANDLER.receiveFromClient(caster, new IceeMenuNetwork.CombatSlotKeyStateC2SPacket(slot, false));
	}

	static List<Entity> live(EntityType<?> type) throws Exception {
		List<Entity> found = new ArrayList<>();
		for (Entity entity : caster.func_71121_q().func_241136_z_())
			if (entity.func_200600_R() == type && entity.func_70089_S())
				found.add(entity);
		return found;
	}

	static void tick(int ticks) throws Exception {
		for (int i = 0; i < ticks; i++)
			LaunchedMod.launcher().getServer().func_71217_p(() -> true);
	}
}
