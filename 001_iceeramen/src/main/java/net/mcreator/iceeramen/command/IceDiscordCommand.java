/*
 * Registers /icediscord link, which passes the calling player to DiscordIntegrationService,
 * forwards any link URL to the client and then refreshes the client's menu snapshot.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.iceeramen.systems.integration.discord.DiscordAction;
import net.mcreator.iceeramen.systems.integration.discord.DiscordActionResult;
import net.mcreator.iceeramen.systems.integration.discord.DiscordIntegrationService;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class IceDiscordCommand {
    private IceDiscordCommand() {
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.func_197057_a("icediscord")
                .then(Commands.func_197057_a("link").executes(ctx -> runAction(ctx, DiscordAction.LINK))));
    }

    /**
     * Getting the player throws a CommandSyntaxException for non-player sources, so the console
     * cannot run this. It returns 1 whatever the result; the outcome reaches the player only
     * through the URL and snapshot packets.
     */
    private static int runAction(CommandContext<CommandSource> ctx, DiscordAction action) throws CommandSyntaxException {
        ServerPlayerEntity player = ctx.getSource().func_197035_h();
        DiscordActionResult result = DiscordIntegrationService.handleAction(player, action);
        if (result.hasLinkUrl()) {
            IceeMenuNetwork.sendDiscordLinkUrl(player, result.getLinkUrl());
        }
        // The snapshot is sent even when no URL came back, so the client menu reflects the new
        // state either way.
        IceeMenuNetwork.sendSnapshot(player, false);
        return 1;
    }
}
