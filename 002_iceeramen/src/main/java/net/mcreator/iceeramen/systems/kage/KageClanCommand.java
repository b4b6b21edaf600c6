/*
 * Registers the operator command /kageclan, gated by a permission level check of 2, with grant,
 * revoke and refresh subcommands. Each subcommand hands its work to KageClanAccessService and
 * reports the result to the command source. Grant and the targeted revoke first parse the clan
 * argument with KageClanId.fromId; an unknown clan is reported and the handler returns 0 instead
 * of changing anything. Revoke has two forms. Without a clan it drops whatever override exists.
 * With a clan it removes only that clan's bypass and fails when LuckPerms still grants the clan.
 * Successful handlers return 1.
 */
package net.mcreator.iceeramen.systems.kage;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.arguments.EntityArgument;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * No bus is given, so this subscribes on the Forge event bus, where RegisterCommandsEvent is
 * posted.
 */
@Mod.EventBusSubscriber
public final class KageClanCommand {
    private KageClanCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSource> dispatcher = event.getDispatcher();
        // The tree is kageclan grant <player> <clan>, kageclan revoke <player> [clan] and kageclan
        // refresh <player>. The player argument accepts a single player.
        dispatcher.register(Commands.func_197057_a("kageclan")
                .requires(source -> source.func_197034_c(2))
                .then(Commands.func_197057_a("grant")
                        .then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
                                .then(Commands.func_197056_a("clan", StringArgumentType.word())
                                        .suggests((context, suggestions) -> {
                                            // Only ids are suggested, although fromId also accepts
                                            // titles typed by hand.
                                            for (KageClanId clan : KageClanId.values()) {
                                                suggestions.suggest(clan.getId());
                                            }
                                            return suggestions.buildFuture();
                                        })
                                        .executes(context -> grant(context.getSource(),
                                                EntityArgument.func_197089_d(context, "player"),
                                                StringArgumentType.getString(context, "clan"))))))
                .then(Commands.func_197057_a("revoke")
                        .then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
                                .executes(context -> revoke(context.getSource(),
                                        EntityArgument.func_197089_d(context, "player")))
                                .then(Commands.func_197056_a("clan", StringArgumentType.word())
                                        .suggests((context, suggestions) -> {
                                            // Same suggestion list as grant, built from every clan
                                            // id.
                                            for (KageClanId clan : KageClanId.values()) {
                                                suggestions.suggest(clan.getId());
                                            }
                                            return suggestions.buildFuture();
                                        })
                                        .executes(context -> revoke(context.getSource(),
                                                EntityArgument.func_197089_d(context, "player"),
                                                StringArgumentType.getString(context, "clan"))))))
                .then(Commands.func_197057_a("refresh")
                        .then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
                                .executes(context -> refresh(context.getSource(),
                                        EntityArgument.func_197089_d(context, "player"))))));
    }

    /**
     * A valid clan becomes the override, and grantOverride reconciles right away, revoking any
     * other clan's branch.
     */
    private static int grant(CommandSource source, ServerPlayerEntity player, String clanId) {
        KageClanId clan = KageClanId.fromId(clanId);
        if (clan == null) {
            source.func_197021_a(new StringTextComponent("Unknown Kage clan: " + clanId));
            return 0;
        }
        KageClanAccessService.grantOverride(player, clan);
        // The true flag broadcasts the feedback to other operators as well.
        source.func_197030_a(new StringTextComponent("Granted " + clan.getTitle()
                + " progression to " + player.func_200200_C_().getString() + "."), true);
        return 1;
    }

    /**
     * Removes any override regardless of its clan, then reconciles. It returns 1 even if no
     * override was set.
     */
    private static int revoke(CommandSource source, ServerPlayerEntity player) {
        KageClanAccessService.revokeOverride(player);
        source.func_197030_a(new StringTextComponent("Removed the manual Kage clan override from "
                + player.func_200200_C_().getString() + "."), true);
        return 1;
    }

    private static int revoke(CommandSource source, ServerPlayerEntity player, String clanId) {
        KageClanId clan = KageClanId.fromId(clanId);
        if (clan == null) {
            source.func_197021_a(new StringTextComponent("Unknown Kage clan: " + clanId));
            return 0;
        }
        // False means the clan is still effective after reconcile. That happens only when
        // LuckPerms still grants it, so the reply points to the LuckPerms-side revoke command.
        if (!KageClanAccessService.revokeAdminBypassAndClean(player, clan)) {
            source.func_197021_a(new StringTextComponent(player.func_200200_C_().getString()
                    + " still has " + clan.getTitle() + " authority through LuckPerms. "
                    + "Use /missionadmin kage revoke " + player.func_200200_C_().getString()
                    + " " + clan.getId() + "."));
            return 0;
        }
        source.func_197030_a(new StringTextComponent("Revoked the " + clan.getTitle()
                + " admin bypass and cleaned unauthorized Kage progression from "
                + player.func_200200_C_().getString() + "."), true);
        return 1;
    }

    /**
     * Forces a fresh reconcile from current LuckPerms data. The feedback is not broadcast to other
     * operators.
     */
    private static int refresh(CommandSource source, ServerPlayerEntity player) {
        KageClanAccessService.reconcile(player, true);
        source.func_197030_a(new StringTextComponent("Refreshed Kage clan access for "
                + player.func_200200_C_().getString() + "."), false);
        return 1;
    }
}
