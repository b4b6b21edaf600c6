/*
 * Registers the level-2 /iceccstats command. It prints CC spending totals from
 * BossDropEconomyService, either for all players or for one player, and can export the full report
 * into the world's save folder. The bare command and summary both show the all-players report.
 * player first turns a name or UUID into an id, and export writes the report with ids labelled by
 * player names. Report failures are caught and shown to the caller instead of being thrown on.
 */
package net.mcreator.iceeramen.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.CcSpendingReport;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.ISuggestionProvider;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.storage.FolderName;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class IceCcStatsCommand {
	private IceCcStatsCommand() {
	}

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		// A null player id selects the report for all players. word() accepts hyphens, so a UUID
		// fits in a single argument.
		event.getDispatcher().register(Commands.func_197057_a("iceccstats")
				.requires(source -> source.func_197034_c(2))
				.executes(context -> summary(context.getSource(), null, "All players"))
				.then(Commands.func_197057_a("summary")
						.executes(context -> summary(context.getSource(), null, "All players")))
				.then(Commands.func_197057_a("player")
						.then(Commands.func_197056_a("player", StringArgumentType.word())
								.suggests((context, builder) -> ISuggestionProvider.func_197008_a(
										context.getSource().func_197028_i().func_71213_z(), builder))
								.executes(context -> player(context.getSource(),
										StringArgumentType.getString(context, "player")))))
				.then(Commands.func_197057_a("export")
						.executes(context -> export(context.getSource()))));
	}

	private static int player(CommandSource source, String input) {
		MinecraftServer server = source.func_197028_i();
		UUID id;
		// The input is tried as a UUID first, and a valid UUID is passed on without checking that
		// it belongs to any known player. Only when parsing fails is it treated as a name: online
		// players are searched first, then the func_152358_ax lookup.
		try {
			id = UUID.fromString(input);
		} catch (IllegalArgumentException exception) {
			ServerPlayerEntity online = server.func_184103_al().func_152612_a(input);
			GameProfile profile = online == null
					? server.func_152358_ax().func_152655_a(input) : online.func_146103_bH();
			if (profile == null || profile.getId() == null) {
				source.func_197021_a(new StringTextComponent("Unknown player. Use their name or UUID."));
				return 0;
			}
			id = profile.getId();
		}
		// The label reads "Name (uuid)". If no name can be found, playerName falls back to the
		// UUID itself, giving "uuid (uuid)".
		return summary(source, id, playerName(server, id) + " (" + id + ")");
	}

	/**
	 * Prints one total line, then one line per product in the report's order. Notes follow for
	 * pending deliveries and for an empty history. Any RuntimeException from building or reading
	 * the report becomes an error message and 0.
	 */
	private static int summary(CommandSource source, UUID playerId, String label) {
		try {
			CcSpendingReport report = BossDropEconomyService.getCcSpendingReport(
					source.func_197028_i(), playerId);
			CcSpendingReport.ProductTotal total = report.getTotal();
			say(source, "CC spending - " + label + ": " + total.ccSpent + " CC, "
					+ total.purchases + " purchases, " + total.buyers + " buyers (all recorded history).");
			for (CcSpendingReport.ProductTotal product : report.getProducts()) {
				say(source, product.product + ": " + product.ccSpent + " CC | "
						+ product.quantity + " units | " + product.purchases + " purchases | "
						+ product.buyers + " buyers");
			}
			if (total.pendingDeliveries > 0L) {
				say(source, total.pendingDeliveries + " paid purchases still await delivery confirmation; included in spending.");
			}
			if (total.purchases == 0L) {
				say(source, "No recorded CC purchases.");
			}
			return 1;
		} catch (RuntimeException exception) {
			source.func_197021_a(new StringTextComponent("CC report unavailable: " + exception.getMessage()));
			return 0;
		}
	}

	private static int export(CommandSource source) {
		try {
			MinecraftServer server = source.func_197028_i();
			CcSpendingReport report = BossDropEconomyService.getCcSpendingReport(server, null);
			// Caches names for the whole export, so each id is looked up at most once however
			// often export asks for it.
			Map<UUID, String> names = new HashMap<>();
			// The report goes under iceeramen/economy/reports inside the folder given by
			// FolderName.field_237253_i_. The path printed is the one export returns.
			Path directory = report.export(server.func_240776_a_(FolderName.field_237253_i_)
							.resolve("iceeramen").resolve("economy").resolve("reports"),
					id -> names.computeIfAbsent(id, key -> playerName(server, key)));
			say(source, "Exported " + report.getTotal().purchases + " CC purchases to "
					+ directory.toAbsolutePath() + " (products.csv and purchases.csv).");
			return 1;
		} catch (IOException | RuntimeException exception) {
			source.func_197021_a(new StringTextComponent("CC export failed: " + exception.getMessage()));
			return 0;
		}
	}

	private static String playerName(MinecraftServer server, UUID id) {
		// Uses the online player's profile if the player is online, otherwise the lookup by id.
		// Returns the UUID text when neither gives a name.
		ServerPlayerEntity online = server.func_184103_al().func_177451_a(id);
		GameProfile profile = online == null ? server.func_152358_ax().func_152652_a(id) : online.func_146103_bH();
		return profile != null && profile.getName() != null ? profile.getName() : id.toString();
	}

	private static void say(CommandSource source, String message) {
		// The false flag keeps report lines from being broadcast to other operators.
		source.func_197030_a(new StringTextComponent(message), false);
	}
}
