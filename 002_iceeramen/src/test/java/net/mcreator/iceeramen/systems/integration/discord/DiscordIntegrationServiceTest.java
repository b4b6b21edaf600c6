/*
 * Checks two paths for a menu link request: with no integration provider registered the command is
 * refused, and with one registered the action packet makes the server queue a link-URL message for
 * the client while the menu snapshot carries the provider's own tag under "discord". The provider
 * registration is process-wide, so the finally block clears it for later tests.
 */
package net.mcreator.iceeramen.systems.integration.discord;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;

class DiscordIntegrationServiceTest {
	@Test
	void withoutTheAddonLinkingIsRefusedAndWithItTheLinkGoesToTheClient() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		// Before any provider is registered, the command's reply is expected to name the missing
		// addon.
		assertTrue(LaunchedMod.run("icediscord link").contains("the server-only Discord addon is not installed"));
		// The server-only addon, standing in: it links through a page on this machine.
		DiscordIntegrationService.registerProvider(new DiscordIntegrationProvider() {
			@Override
			public CompoundNBT createSnapshot(ServerPlayerEntity p) {
				CompoundNBT tag = new CompoundNBT();
				tag.func_74757_a("available", true);
				return tag;
			}

			@Override
			public DiscordActionResult handleAction(ServerPlayerEntity p, DiscordAction action) {
				return DiscordActionResult.link("Open the link to finish.", "http://localhost/link");
			}
		});
		try {
			List<Object> kept = IceeramenMod.PACKET_HANDLER.keptFor(player);
			// Counting the messages already kept lets the check look only at those the action
			// adds.
			int before = kept.size();
			IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.DiscordActionC2SPacket(DiscordAction.LINK));
			assertTrue(IceeramenMod.PACKET_HANDLER.keptFor(player).subList(before, IceeramenMod.PACKET_HANDLER.keptFor(player).size())
					.stream().anyMatch(m -> m instanceof IceeMenuNetwork.DiscordLinkUrlS2CPacket));
			// The provider above sets "available" in its snapshot tag, so the menu snapshot is
			// expected to read true here.
			assertTrue(IceeMenuSnapshotService.createSnapshot(player).func_74775_l("discord").func_74767_n("available"));
		} finally {
			DiscordIntegrationService.registerProvider(null);
		}
		// Action ids that match no known action are rejected with IllegalArgumentException, and
		// "unlink" is expected to be one of them.
		assertThrows(IllegalArgumentException.class, () -> DiscordAction.byId("unlink"));
	}
}
