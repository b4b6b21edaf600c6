/*
 * Registers /iceparty and turns each subcommand into a ShinobiPartyManager call for the calling
 * player. finish sends each result message and turns success into 1 or 0. Names typed for kick,
 * transfer, accept and decline are resolved to UUIDs by reading the party snapshot's "members" and
 * "pendingInvites" lists. Tab completion for invites reads that same snapshot.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.arguments.EntityArgument;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class IcePartyCommand {
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // kick and transfer each take either an online player selector or a plain word. The word
        // form is matched against party member names, so it can reach members who are not online.
        event.getDispatcher().register(Commands.func_197057_a("iceparty")
                .then(Commands.func_197057_a("create").executes(IcePartyCommand::create))
                .then(Commands.func_197057_a("invite")
                        .then(Commands.func_197056_a("player", EntityArgument.func_197096_c()).executes(IcePartyCommand::invite)))
                .then(Commands.func_197057_a("accept")
                        .then(Commands.func_197056_a("invite", StringArgumentType.word()).suggests(IcePartyCommand::suggestInvites).executes(IcePartyCommand::accept)))
                .then(Commands.func_197057_a("decline")
                        .then(Commands.func_197056_a("invite", StringArgumentType.word()).suggests(IcePartyCommand::suggestInvites).executes(IcePartyCommand::decline)))
                .then(Commands.func_197057_a("leave").executes(IcePartyCommand::leave))
                .then(Commands.func_197057_a("disband").executes(IcePartyCommand::disband))
                .then(Commands.func_197057_a("kick")
                        .then(Commands.func_197056_a("player", EntityArgument.func_197096_c()).executes(IcePartyCommand::kickPlayer))
                        .then(Commands.func_197056_a("member", StringArgumentType.word()).executes(IcePartyCommand::kickMember)))
                .then(Commands.func_197057_a("transfer")
                        .then(Commands.func_197056_a("player", EntityArgument.func_197096_c()).executes(IcePartyCommand::transferPlayer))
                        .then(Commands.func_197056_a("member", StringArgumentType.word()).executes(IcePartyCommand::transferMember)))
                .then(Commands.func_197057_a("list").executes(IcePartyCommand::list))
                .then(Commands.func_197057_a("sync").executes(IcePartyCommand::sync)));
    }

    private static int create(CommandContext<CommandSource> context) throws CommandSyntaxException {
        return finish(context, ShinobiPartyManager.createParty(context.getSource().func_197035_h()));
    }

    private static int invite(CommandContext<CommandSource> context) throws CommandSyntaxException {
        return finish(context, ShinobiPartyManager.invite(
                context.getSource().func_197035_h(),
                EntityArgument.func_197089_d(context, "player")));
    }

    /**
     * The invite argument may be a UUID or an inviter name. If neither resolves, null is passed on
     * to acceptInvite or declineInvite.
     */
    private static int accept(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity player = context.getSource().func_197035_h();
        return finish(context, ShinobiPartyManager.acceptInvite(player,
                resolveInvite(player, StringArgumentType.getString(context, "invite"))));
    }

    private static int decline(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity player = context.getSource().func_197035_h();
        return finish(context, ShinobiPartyManager.declineInvite(player,
                resolveInvite(player, StringArgumentType.getString(context, "invite"))));
    }

    private static int leave(CommandContext<CommandSource> context) throws CommandSyntaxException {
        return finish(context, ShinobiPartyManager.leaveParty(context.getSource().func_197035_h()));
    }

    private static int disband(CommandContext<CommandSource> context) throws CommandSyntaxException {
        return finish(context, ShinobiPartyManager.disband(context.getSource().func_197035_h()));
    }

    /**
     * Uses the target player's UUID directly, without checking party membership here;
     * ShinobiPartyManager decides whether the kick is allowed.
     */
    private static int kickPlayer(CommandContext<CommandSource> context) throws CommandSyntaxException {
        return finish(context, ShinobiPartyManager.kick(
                context.getSource().func_197035_h(),
                EntityArgument.func_197089_d(context, "player").func_110124_au()));
    }

    private static int kickMember(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity player = context.getSource().func_197035_h();
        UUID member = findPartyMemberByName(player, StringArgumentType.getString(context, "member"));
        // If the name matches no member, the failure is built locally and the manager is not
        // called.
        return finish(context, member == null
                ? ShinobiPartyManager.ActionResult.fail("That player is not in your party.")
                : ShinobiPartyManager.kick(player, member));
    }

    private static int transferPlayer(CommandContext<CommandSource> context) throws CommandSyntaxException {
        return finish(context, ShinobiPartyManager.transferLeadership(
                context.getSource().func_197035_h(),
                EntityArgument.func_197089_d(context, "player").func_110124_au()));
    }

    private static int transferMember(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity player = context.getSource().func_197035_h();
        UUID member = findPartyMemberByName(player, StringArgumentType.getString(context, "member"));
        return finish(context, member == null
                ? ShinobiPartyManager.ActionResult.fail("That player is not in your party.")
                : ShinobiPartyManager.transferLeadership(player, member));
    }

    /**
     * Builds a single line from the snapshot, e.g. "Party 2/4: A (Leader), B [Offline]". It
     * returns 0 when the player is in no party.
     */
    private static int list(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity player = context.getSource().func_197035_h();
        CompoundNBT party = ShinobiPartyManager.createSnapshot(player);
        if (!party.func_74767_n("inParty")) {
            msg(player, "You are not in a party.");
            return 0;
        }
        // 10 is the NBT compound tag type, so only compound entries of "members" are read.
        ListNBT members = party.func_150295_c("members", 10);
        StringBuilder builder = new StringBuilder("Party " + members.size() + "/" + party.func_74762_e("maxSize") + ": ");
        for (int i = 0; i < members.size(); i++) {
            if (i > 0) builder.append(", ");
            CompoundNBT member = members.func_150305_b(i);
            builder.append(member.func_74779_i("name"));
            if (member.func_74767_n("leader")) builder.append(" (Leader)");
            if (!member.func_74767_n("online")) builder.append(" [Offline]");
        }
        msg(player, builder.toString());
        return 1;
    }

    private static int sync(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity player = context.getSource().func_197035_h();
        ShinobiPartyManager.syncSelf(player, "Party synced.");
        return 1;
    }

    /**
     * The player always gets the result message. Only on failure is a self-sync also sent, so the
     * client drops any state that assumed the action went through.
     */
    private static int finish(CommandContext<CommandSource> context, ShinobiPartyManager.ActionResult result) throws CommandSyntaxException {
        ServerPlayerEntity player = context.getSource().func_197035_h();
        msg(player, result.message);
        if (!result.success) ShinobiPartyManager.syncSelf(player, result.message);
        return result.success ? 1 : 0;
    }

    /**
     * Finds the first member whose name matches ignoring case and who has an "id" UUID. Entries
     * without one are skipped, and null means no match.
     */
    private static UUID findPartyMemberByName(ServerPlayerEntity player, String name) {
        CompoundNBT party = ShinobiPartyManager.createSnapshot(player);
        ListNBT members = party.func_150295_c("members", 10);
        for (int i = 0; i < members.size(); i++) {
            CompoundNBT member = members.func_150305_b(i);
            if (member.func_74779_i("name").equalsIgnoreCase(name) && member.func_186855_b("id")) {
                return member.func_186857_a("id");
            }
        }
        return null;
    }

    /**
     * Tries the raw text as a UUID first, so a name that happens to look like a UUID is never
     * looked up by name.
     */
    private static UUID resolveInvite(ServerPlayerEntity player, String raw) {
        UUID parsed = parseUuid(raw);
        if (parsed != null) return parsed;
        CompoundNBT party = ShinobiPartyManager.createSnapshot(player);
        ListNBT invites = party.func_150295_c("pendingInvites", 10);
        for (int i = 0; i < invites.size(); i++) {
            CompoundNBT invite = invites.func_150305_b(i);
            if (invite.func_74779_i("name").equalsIgnoreCase(raw) && invite.func_186855_b("id")) {
                return invite.func_186857_a("id");
            }
        }
        return null;
    }

    /**
     * Offers both the inviter name and the UUID for each pending invite. Any exception is
     * swallowed so that completion just comes back empty.
     */
    private static CompletableFuture<Suggestions> suggestInvites(CommandContext<CommandSource> context, SuggestionsBuilder builder) {
        try {
            // Checks the source entity's type instead of asking for a player, so the console gets
            // no suggestions rather than an error.
            if (context.getSource().func_197022_f() instanceof ServerPlayerEntity) {
                CompoundNBT party = ShinobiPartyManager.createSnapshot((ServerPlayerEntity) context.getSource().func_197022_f());
                ListNBT invites = party.func_150295_c("pendingInvites", 10);
                for (int i = 0; i < invites.size(); i++) {
                    CompoundNBT invite = invites.func_150305_b(i);
                    suggestOne(invite.func_74779_i("name"), builder);
                    if (invite.func_186855_b("id")) {
                        suggestOne(invite.func_186857_a("id").toString(), builder);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return builder.buildFuture();
    }

    /**
     * Case-insensitive prefix match. Null or empty values are never offered, and an empty prompt
     * offers every value.
     */
    private static void suggestOne(String value, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        if (value != null && !value.isEmpty() && (remaining.isEmpty()
                || value.toLowerCase(Locale.ROOT).startsWith(remaining))) {
            builder.suggest(value);
        }
    }

    /**
     * Surrounding spaces are trimmed. Blank or malformed text gives null instead of throwing.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Sends nothing when there is no player or the message is null or empty.
     */
    private static void msg(ServerPlayerEntity player, String message) {
        if (player == null || message == null || message.isEmpty()) return;
        player.func_145747_a(new StringTextComponent(message), player.func_110124_au());
    }
}
