/*
 * Registers a Forge command tree for operators and turns each leaf into calls on PowerChainGate or
 * PrestigePowerLocks, replying with plain text. Bare powers prints the gate's description. legacy
 * and chains switch the server mode and need permission level 4 rather than the root's level 2.
 * status prints one summary line and one line per power for each target, and givekey awards only
 * sage and non-outer Rinnegan keys, then resends each target's menu snapshot. Each handler returns
 * a count used as the command result.
 */
package net.mcreator.iceeramen.systems.progression;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.ISuggestionProvider;
import net.minecraft.command.arguments.EntityArgument;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Operator commands under {@code /shinobilaunch powers}: describe the power
 * chain mode, switch between legacy and chain modes, show each player's keys,
 * locks and per-power blockers, and hand out givable keys.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class PowerChainCommands {
    private PowerChainCommands() {
    }

    /**
     * Runs when Forge collects commands; the whole tree is one literal registered once on the
     * dispatcher.
     */
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // status without targets uses the source's own player, so it needs a player source. The
        // key argument is a greedy string that takes the rest of the input, so ids with a colon,
        // such as those starting with sage:, parse; suggestions come from givableKeys.
        LiteralArgumentBuilder<CommandSource> powers = Commands
                .func_197057_a("shinobilaunch")
                .requires(source -> source.func_197034_c(2))
                .then(Commands.func_197057_a("powers")
                        .executes(c -> reply(c, PowerChainGate.describe(
                                c.getSource().func_197028_i())))
                        .then(Commands.func_197057_a("legacy")
                                .requires(source -> source.func_197034_c(4))
                                .executes(c -> setMode(c,
                                        PowerChainGate.Mode.LEGACY)))
                        .then(Commands.func_197057_a("chains")
                                .requires(source -> source.func_197034_c(4))
                                .executes(c -> setMode(c,
                                        PowerChainGate.Mode.CHAINS)))
                        .then(Commands.func_197057_a("status")
                                .executes(c -> status(c, Collections.singletonList(
                                        c.getSource().func_197035_h())))
                                .then(Commands
                                        .func_197056_a("targets",
                                                EntityArgument.func_197094_d())
                                        .executes(c -> status(c,
                                                EntityArgument.func_197090_e(c,
                                                        "targets")))))
                        .then(Commands.func_197057_a("givekey")
                                .then(Commands
                                        .func_197056_a("targets",
                                                EntityArgument.func_197094_d())
                                        .then(Commands
                                                .func_197056_a("key",
                                                        StringArgumentType
                                                                .greedyString())
                                                .suggests((c, b) -> ISuggestionProvider
                                                        .func_197005_b(givableKeys(), b))
                                                .executes(c -> giveKey(c,
                                                        EntityArgument.func_197090_e(c,
                                                                "targets"),
                                                        StringArgumentType.getString(c,
                                                                "key")))))));
        event.getDispatcher().register(powers);
    }

    /**
     * Changes the mode, then echoes the new description with a note on what the switch does;
     * always returns 1 through reply.
     */
    private static int setMode(CommandContext<CommandSource> ctx,
            PowerChainGate.Mode mode) {
        PowerChainGate.setMode(ctx.getSource().func_197028_i(), mode,
                ctx.getSource().func_197037_c());
        return reply(ctx, PowerChainGate.describe(ctx.getSource().func_197028_i())
                + (mode == PowerChainGate.Mode.CHAINS
                        ? ": keys now open story chains; online players "
                                + "stamped, everyone else at login."
                        : ": the old routes grant powers again; the chains' "
                                + "added locks are lifted (prestige locks "
                                + "stay)."));
    }

    private static int status(CommandContext<CommandSource> ctx,
            Collection<ServerPlayerEntity> players) {
        // Each target's summary line comes before its per-power lines, so output for several
        // players stays grouped.
        for (ServerPlayerEntity player : players) {
            StringBuilder line = new StringBuilder(player.func_195047_I_())
                    .append(": ").append(PowerChainGate.mode(player.func_184102_h()))
                    .append(PowerChainGate.isStamped(player)
                            ? ", stamped" : "")
                    .append("; live keys ").append(PowerChainGate.liveKeys(player))
                    .append("; prestige keys ")
                    .append(PrestigePowerLocks.keys(player).keySet())
                    .append("; locks ").append(PrestigePowerLocks.locks(player));
            reply(ctx, line.toString());
            for (String power : PowerChainGate.powers()) {
                String state;
                // An owned power shows owned without its blockers; otherwise an empty blocker list
                // means every key requirement is met and the power shows OPEN.
                if (PowerChainGate.owns(player, power)) {
                    state = "owned";
                } else {
                    List<String> missing =
                            PowerChainGate.keyBlockers(player, power);
                    state = missing.isEmpty() ? "OPEN"
                            : "closed: " + String.join("; ", missing);
                }
                reply(ctx, "  " + power + ": " + state);
            }
        }
        // Returns how many players were reported, not how many lines were sent.
        return players.size();
    }

    private static int giveKey(CommandContext<CommandSource> ctx,
            Collection<ServerPlayerEntity> players, String key) {
        // An unknown key only sends the list of givable keys and returns 1, without touching any
        // player.
        if (!givableKeys().contains(key)) {
            return reply(ctx, "Keys you can give: " + givableKeys()
                    + " (TCM, Tsuchigumo and Susanoo keys come from rolls "
                    + "and stats).");
        }
        int given = 0;
        for (ServerPlayerEntity player : players) {
            // Only players for whom awardKey reports success are counted.
            if (PowerChainGate.awardKey(player, key)) {
                given++;
            }
        }
        // Every target's snapshot is resent after all awards are done, whether or not that player
        // was counted.
        for (ServerPlayerEntity player : players) {
            IceeMenuNetwork.sendSnapshot(player, false);
        }
        // reply always returns 1, so the result is the number of players given the key, which can
        // be 0.
        return reply(ctx, "Gave the " + key + " key to " + given + " of "
                + players.size() + " player(s).") > 0 ? given : 0;
    }

    /** Sage powers and every Rinnegan power except the outer path. */
    private static List<String> givableKeys() {
        // Built fresh from PowerChainGate.powers on each call, so it follows that list. Example:
        // any id starting with sage: is kept, and rinnegan:outer is the only Rinnegan id dropped.
        List<String> keys = new ArrayList<>();
        for (String power : PowerChainGate.powers()) {
            if (power.startsWith("sage:")
                    || (power.startsWith("rinnegan:")
                            && !"rinnegan:outer".equals(power))) {
                keys.add(power);
            }
        }
        return keys;
    }

    /** Sends the text to the command source and returns 1. */
    private static int reply(CommandContext<CommandSource> ctx, String message) {
        ctx.getSource().func_197030_a(new StringTextComponent(message), true);
        return 1;
    }
}
