/*
 * Registers /icevillagecheck, restricted to sources with permission level 2, which reports how the
 * LuckPerms village integration classifies a player. With no argument it inspects the caller, who
 * must be a player; with a target selector it inspects that player. report takes one snapshot from
 * the integration. It prints either a diagnostic fallback, when LuckPerms or the user's data is
 * unavailable, or the resolved village, kage, advisor and staff matches.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.arguments.EntityArgument;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class IceVillageCheckCommand {
	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.func_197057_a("icevillagecheck")
				.requires(source -> source.func_197034_c(2))
				.executes(IceVillageCheckCommand::checkSelf)
				.then(Commands.func_197056_a("target", EntityArgument.func_197096_c())
						.executes(IceVillageCheckCommand::checkTarget)));
	}

	private static int checkSelf(CommandContext<CommandSource> context) {
		Entity entity = context.getSource().func_197022_f();
		// Console and command-block sources have no player entity, so they get a usage hint and
		// result 0.
		if (!(entity instanceof ServerPlayerEntity)) {
			feedback(context, "Console must specify a player: /icevillagecheck <target>");
			return 0;
		}
		return report(context, (ServerPlayerEntity) entity);
	}

	private static int checkTarget(CommandContext<CommandSource> context) throws CommandSyntaxException {
		return report(context, EntityArgument.func_197089_d(context, "target"));
	}

	private static int report(CommandContext<CommandSource> context, ServerPlayerEntity target) {
		LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = LuckPermsVillageIntegration.inspect(target);
		feedback(context, "IceeRamen LuckPerms check for " + target.func_200200_C_().getString());
		feedback(context, "LuckPerms: " + (snapshot.luckPermsDetected
				? "detected (" + snapshot.providerStatus + ")"
				: "not detected (" + snapshot.providerStatus + ")"));

		// Without LuckPerms or a loaded user, the group names the integration looks for are
		// printed instead of results, so they can be compared against the server's configured
		// groups. The command returns 1 when LuckPerms is present but the user is not loaded, and
		// 0 when LuckPerms is absent.
		if (!snapshot.luckPermsDetected || !snapshot.userLoaded) {
			if (snapshot.error != null && !snapshot.error.isEmpty()) {
				feedback(context, "Status: " + snapshot.error);
			}
			feedback(context, "Village groups checked: " + join(LuckPermsVillageIntegration.villageNames()));
			feedback(context, "Kage groups checked: " + join(LuckPermsVillageIntegration.kageTitles()));
			feedback(context, "Advisor format checked: <Village>Advisor, example MistAdvisor");
			feedback(context, "Staff groups checked: " + join(LuckPermsVillageIntegration.staffGroups()));
			return snapshot.luckPermsDetected ? 1 : 0;
		}

		// Each line below prints "none" or "no" when unmatched; otherwise it names the group that
		// produced the match.
		feedback(context, "Primary group: " + emptyAsNone(snapshot.primaryGroup));
		feedback(context, "Groups seen: " + (snapshot.groups.isEmpty() ? "none" : join(snapshot.groups)));
		feedback(context, "Village: " + (snapshot.isInVillage()
				? snapshot.village + " (matched " + snapshot.villageGroup + ")"
				: "none"));
		feedback(context, "Kage: " + (snapshot.isKage()
				? "yes, " + snapshot.kageTitle + " (matched " + snapshot.kageGroup + ")"
				: "no"));
		feedback(context, "Advisor: " + (snapshot.isAdvisor()
				? "yes (matched " + snapshot.advisorGroup + ")"
				: "no"));
		feedback(context, "Staff: " + (snapshot.isStaff()
				? "yes (matched " + snapshot.staffGroup + ")"
				: "no"));
		return 1;
	}

	private static String emptyAsNone(String value) {
		// A null, empty or whitespace-only value prints as "none".
		return value == null || value.trim().isEmpty() ? "none" : value;
	}

	private static String join(List<String> values) {
		return String.join(", ", values);
	}

	// Output is sent to the source, whether a player or the console
	private static void feedback(CommandContext<CommandSource> context, String message) {
		// The false flag keeps the message from being broadcast to other operators.
		context.getSource().func_197030_a(new StringTextComponent(message), false);
	}
}
