/*
 * Builds the Brigadier "run" literal with five subcommands, each calling a static
 * DungeonRunService method and echoing its returned string to the command source. node() only
 * returns the builder, so a caller must attach it under a parent command and register it. Clear,
 * win and leave resolve the executing player first, while reset passes the server instead. Each
 * executes lambda returns 1 as Brigadier's success count.
 */
package net.mcreator.iceeramen.systems.dungeons.run;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;

/** The {@code run} command subtree: status, clear, win, leave and reset. */
public final class DungeonRunCommands {
    private DungeonRunCommands() {
    }

    public static LiteralArgumentBuilder<CommandSource> node() {
        return Commands.func_197057_a("run")
                .then(Commands.func_197057_a("status")
                        .executes(ctx -> {
                            // Status lines are sent with the feedback flag false, unlike reply, so
                            // they go only to the caller and are not relayed to other operators or
                            // the log.
                            for (String line : DungeonRunService.statusLines())
                                ctx.getSource().func_197030_a(new StringTextComponent(line), false);
                            return 1;
                        }))
                // Force a stage result for the given stage.
                .then(Commands.func_197057_a("clear")
                        .then(Commands.func_197056_a("stage", StringArgumentType.word())
                                .executes(ctx -> reply(ctx, DungeonRunService.commandClear(player(ctx),
                                        StringArgumentType.getString(ctx, "stage"))))))
                .then(Commands.func_197057_a("win")
                        .executes(ctx -> reply(ctx, DungeonRunService.commandClear(player(ctx), null))))
                .then(Commands.func_197057_a("leave")
                        .executes(ctx -> reply(ctx, DungeonRunService.commandLeave(player(ctx)))))
                .then(Commands.func_197057_a("reset")
                        .executes(ctx -> reply(ctx, DungeonRunService.commandReset(ctx.getSource().func_197028_i()))));
    }

    /**
     * Throws CommandSyntaxException when the source is not a player, such as the server console,
     * which aborts clear, win and leave before the service is called.
     */
    private static ServerPlayerEntity player(CommandContext<CommandSource> ctx) throws CommandSyntaxException {
        return ctx.getSource().func_197035_h();
    }

    private static int reply(CommandContext<CommandSource> ctx, String text) {
        ctx.getSource().func_197030_a(new StringTextComponent(text), true);
        return 1;
    }
}
