/*
 * Registers /icediscord link, which runs one Discord action for the calling player. The handler
 * first passes the player through the boss-drop economy's progression request check and stops with
 * 0 if that refuses. Otherwise it asks the Discord integration service to handle the action and
 * forwards any link URL in the result to the client over the menu network. It then requests an
 * immediate menu snapshot refresh so the client's menu reflects the outcome.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.integration.discord.DiscordAction;
import net.mcreator.iceeramen.systems.integration.discord.DiscordActionResult;
import net.mcreator.iceeramen.systems.integration.discord.DiscordIntegrationService;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class IceDiscordCommand {
	private IceDiscordCommand() {}

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		// Only the link subcommand is wired here, and the enum value passed in picks the action
		// the service runs.
		event.getDispatcher().register(Commands.func_197057_a("icediscord").then(Commands.func_197057_a("link").executes(
				context -> runAction(context, DiscordAction.LINK))));
	}

	private static int runAction(CommandContext<CommandSource> context, DiscordAction action)
			throws CommandSyntaxException {
		ServerPlayerEntity player = context.getSource().func_197035_h();
		// Returning 0 here skips both the service call and the snapshot refresh, so a refused
		// request changes nothing on the client.
		if (!BossDropEconomyService.tryProgressionRequest(player))
			return 0;
		DiscordActionResult result = DiscordIntegrationService.handleAction(player, action);
		if (result.hasLinkUrl())
			IceeMenuNetwork.sendDiscordLinkUrl(player, result.getLinkUrl());
		IceeMenuSnapshotScheduler.requestImmediateRefresh(player, "discord command response");
		return 1;
	}
}
