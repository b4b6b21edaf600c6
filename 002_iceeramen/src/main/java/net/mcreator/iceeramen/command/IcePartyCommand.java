/*
 * Implements /iceparty, whose subcommands delegate to the party manager. The mutating subcommands
 * (create, invite, accept, decline, leave, disband, kick, transfer) pass the manager's
 * ActionResult through finish, which messages the player and resyncs them on failure. Arguments
 * typed as a name or a UUID are resolved against a fresh NBT snapshot from the manager. Kick and
 * transfer read its "members" list, accept and decline read "pendingInvites", and the same lists
 * feed tab suggestions. list renders the snapshot as a single chat line, and sync pushes the
 * player's party state without changing it.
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
		// Invite takes a player selector, while accept, decline, kick and transfer take one word
		// so either a name or a dashed UUID can be typed; brigadier's word characters include '-',
		// so a UUID fits.
		event.getDispatcher().register(Commands.func_197057_a("iceparty")
				.then(Commands.func_197057_a("create").executes(IcePartyCommand::create))
				.then(Commands.func_197057_a("invite").then(
						Commands.func_197056_a("player", EntityArgument.func_197096_c()).executes(IcePartyCommand::invite)))
				.then(Commands.func_197057_a("accept").then(Commands.func_197056_a("invite", StringArgumentType.word())
						.suggests(IcePartyCommand::suggestInvites).executes(IcePartyCommand::accept)))
				.then(Commands.func_197057_a("decline").then(Commands.func_197056_a("invite", StringArgumentType.word())
						.suggests(IcePartyCommand::suggestInvites).executes(IcePartyCommand::decline)))
				.then(Commands.func_197057_a("leave").executes(IcePartyCommand::leave))
				.then(Commands.func_197057_a("disband").executes(IcePartyCommand::disband))
				.then(Commands.func_197057_a("kick").then(Commands.func_197056_a("member", StringArgumentType.word())
						.suggests(IcePartyCommand::suggestPartyMembers).executes(IcePartyCommand::kickMember)))
				.then(Commands.func_197057_a("transfer").then(Commands.func_197056_a("member", StringArgumentType.word())
						.suggests(IcePartyCommand::suggestPartyMembers).executes(IcePartyCommand::transferMember)))
				.then(Commands.func_197057_a("list").executes(IcePartyCommand::list))
				.then(Commands.func_197057_a("sync").executes(IcePartyCommand::sync)));
	}

	private static int create(CommandContext<CommandSource> context) throws CommandSyntaxException {
		return finish(context, ShinobiPartyManager.createParty(context.getSource().func_197035_h()));
	}

	private static int invite(CommandContext<CommandSource> context) throws CommandSyntaxException {
		return finish(context, ShinobiPartyManager.invite(context.getSource().func_197035_h(),
				EntityArgument.func_197089_d(context, "player")));
	}

	private static int accept(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity player = context.getSource().func_197035_h();
		// The raw argument becomes an inviter id before the manager is called, so the manager
		// receives a UUID, or null when no pending invite matched the name.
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

	private static int kickMember(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity player = context.getSource().func_197035_h();
		UUID member = findPartyMember(player, StringArgumentType.getString(context, "member"));
		// A name or id that matches no current member fails here with a fixed message, without
		// calling the manager, and finish then resyncs the player as for any failure.
		return finish(context, member == null ? ShinobiPartyManager.ActionResult.fail("That player is not in your party.")
				: ShinobiPartyManager.kick(player, member));
	}

	private static int transferMember(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity player = context.getSource().func_197035_h();
		UUID member = findPartyMember(player, StringArgumentType.getString(context, "member"));
		// Transfer uses the same member lookup as kick, so only someone already in the caller's
		// party snapshot can receive leadership.
		return finish(context, member == null ? ShinobiPartyManager.ActionResult.fail("That player is not in your party.")
				: ShinobiPartyManager.transferLeadership(player, member));
	}

	private static int list(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity player = context.getSource().func_197035_h();
		CompoundNBT party = ShinobiPartyManager.createSnapshot(player);
		// A missing "inParty" key reads as false, so a snapshot without party data also prints the
		// not-in-party message and returns 0.
		if (!party.func_74767_n("inParty")) {
			msg(player, "You are not in a party.");
			return 0;
		}
		// 10 is the NBT compound tag type
		ListNBT members = party.func_150295_c("members", 10);
		// The header shows the member count against "maxSize"; three members with a maximum of 4
		// give "Party 3/4: " followed by entries such as "A (Leader), B [Offline]".
		StringBuilder builder = new StringBuilder(
				"Party " + members.size() + "/" + party.func_74762_e("maxSize") + ": ");
		for (int index = 0; index < members.size(); index++) {
			// The separator goes before every entry but the first, so the line never ends with a
			// trailing comma.
			if (index > 0)
				builder.append(", ");
			CompoundNBT member = members.func_150305_b(index);
			builder.append(member.func_74779_i("name"));
			if (member.func_74767_n("leader"))
				builder.append(" (Leader)");
			if (!member.func_74767_n("online"))
				builder.append(" [Offline]");
		}
		msg(player, builder.toString());
		return 1;
	}

	private static int sync(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity player = context.getSource().func_197035_h();
		// Sync always returns 1, because it only pushes the current state and has no failure
		// result to report.
		ShinobiPartyManager.syncSelf(player, "Party synced.");
		return 1;
	}

	/**
	 * The result message is shown on success and on failure alike, while msg drops null or empty
	 * text. A failure additionally resyncs the player so the client discards any state it assumed,
	 * and the brigadier result is 1 or 0.
	 */
	private static int finish(CommandContext<CommandSource> context, ShinobiPartyManager.ActionResult result)
			throws CommandSyntaxException {
		ServerPlayerEntity player = context.getSource().func_197035_h();
		msg(player, result.message);
		if (!result.success)
			ShinobiPartyManager.syncSelf(player, result.message);
		return result.success ? 1 : 0;
	}

	// Matches a party member by name (case-insensitive) or by UUID string
	private static UUID findPartyMember(ServerPlayerEntity player, String raw) {
		// The argument is parsed as a UUID once, before the loop. If it is not a UUID, requested
		// is null and only the name check can match, because equals(null) is false. The first
		// match in list order wins.
		UUID requested = parseUuid(raw);
		CompoundNBT party = ShinobiPartyManager.createSnapshot(player);
		ListNBT members = party.func_150295_c("members", 10);
		for (int index = 0; index < members.size(); index++) {
			CompoundNBT member = members.func_150305_b(index);
			// Entries without an "id" are skipped even when their name matches, since there would
			// be no UUID to return.
			if (!member.func_186855_b("id"))
				continue;
			if (member.func_74779_i("name").equalsIgnoreCase(raw)
					|| member.func_186857_a("id").equals(requested))
				return member.func_186857_a("id");
		}
		return null;
	}

	private static UUID resolveInvite(ServerPlayerEntity player, String raw) {
		// A well-formed UUID is returned as it stands, without checking it against the pending
		// list; only names are matched, case-insensitively, against invites that carry an id.
		UUID parsed = parseUuid(raw);
		if (parsed != null)
			return parsed;
		CompoundNBT party = ShinobiPartyManager.createSnapshot(player);
		ListNBT invites = party.func_150295_c("pendingInvites", 10);
		for (int index = 0; index < invites.size(); index++) {
			CompoundNBT invite = invites.func_150305_b(index);
			if (invite.func_74779_i("name").equalsIgnoreCase(raw) && invite.func_186855_b("id"))
				return invite.func_186857_a("id");
		}
		return null;
	}

	private static CompletableFuture<Suggestions> suggestInvites(CommandContext<CommandSource> context, SuggestionsBuilder builder) {
		try {
			// Non-player sources such as the console get no suggestions. Any exception while
			// reading the snapshot is swallowed, so completion returns whatever was collected
			// instead of failing.
			if (context.getSource().func_197022_f() instanceof ServerPlayerEntity) {
				CompoundNBT party = ShinobiPartyManager.createSnapshot((ServerPlayerEntity) context.getSource().func_197022_f());
				ListNBT invites = party.func_150295_c("pendingInvites", 10);
				for (int index = 0; index < invites.size(); index++) {
					CompoundNBT invite = invites.func_150305_b(index);
					// Each invite is offered twice, by name and by UUID, matching the two forms
					// resolveInvite accepts.
					suggestOne(invite.func_74779_i("name"), builder);
					if (invite.func_186855_b("id"))
						suggestOne(invite.func_186857_a("id").toString(), builder);
				}
			}
		} catch (Exception ignored) {
		}
		return builder.buildFuture();
	}

	private static CompletableFuture<Suggestions> suggestPartyMembers(CommandContext<CommandSource> context, SuggestionsBuilder builder) {
		try {
			if (context.getSource().func_197022_f() instanceof ServerPlayerEntity) {
				CompoundNBT party = ShinobiPartyManager.createSnapshot((ServerPlayerEntity) context.getSource().func_197022_f());
				ListNBT members = party.func_150295_c("members", 10);
				for (int index = 0; index < members.size(); index++) {
					CompoundNBT member = members.func_150305_b(index);
					// Members are likewise offered by name and by UUID, the two forms
					// findPartyMember matches.
					suggestOne(member.func_74779_i("name"), builder);
					if (member.func_186855_b("id"))
						suggestOne(member.func_186857_a("id").toString(), builder);
				}
			}
		} catch (Exception ignored) {
		}
		return builder.buildFuture();
	}

	private static void suggestOne(String value, SuggestionsBuilder builder) {
		// The filter is a case-insensitive prefix test on what has been typed so far; typing "ni"
		// offers "Ninja" but not "Ken", and empty input offers everything.
		String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
		if (value != null && !value.isEmpty()
				&& (remaining.isEmpty() || value.toLowerCase(Locale.ROOT).startsWith(remaining)))
			builder.suggest(value);
	}

	private static UUID parseUuid(String raw) {
		// Blank input and malformed text both yield null instead of an exception, which lets
		// callers fall back to name matching.
		if (raw == null || raw.trim().isEmpty())
			return null;
		try {
			return UUID.fromString(raw.trim());
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	private static void msg(ServerPlayerEntity player, String message) {
		// A null player or an empty message is silently skipped; otherwise the text is sent with
		// the player's own UUID as sender.
		if (player != null && message != null && !message.isEmpty())
			player.func_145747_a(new StringTextComponent(message), player.func_110124_au());
	}
}
