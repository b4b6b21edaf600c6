/*
 * Registers the operator-only /painboss command. givehistory grants Rinnegan Path History to each
 * selected player through BossDropEconomyService, and spawn starts the PainBossEncounter either at
 * the executor's position or at given coordinates. givehistory returns the number of players
 * granted; spawn returns 1 on success and 0 on failure.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.jutsu.PainBossEncounter;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.arguments.EntityArgument;
import net.minecraft.command.arguments.Vec3Argument;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Admin entry point for the Pain boss encounter: spawning the seven Paths and
 * granting Rinnegan Path History to players.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class PainBossCommand {
	private PainBossCommand() {
	}

	/** Register the painboss command tree. */
	@SubscribeEvent
	public static void register(RegisterCommandsEvent event) {
		// An omitted amount defaults to 1. The argument type limits a given amount to between 1
		// and 1,000,000,000.
		event.getDispatcher()
				.register(Commands.func_197057_a("painboss").requires(s -> s.func_197034_c(2))
						.then(Commands.func_197057_a("givehistory")
								.then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
										.executes(c -> giveHistory(c, 1))
										.then(Commands.func_197056_a("amount", IntegerArgumentType.integer(1, 1_000_000_000))
												.executes(c -> giveHistory(c,
														IntegerArgumentType.getInteger(c, "amount"))))))
						.then(Commands.func_197057_a("spawn").executes(PainBossCommand::here)
								.then(Commands.func_197056_a("position", Vec3Argument.func_197301_a()).executes(
										c -> spawn(c.getSource(), Vec3Argument.func_197300_a(c, "position"))))));
	}

	private static int giveHistory(CommandContext<CommandSource> context, int amount)
			throws CommandSyntaxException {
		CommandSource source = context.getSource();
		// This repeats the level-2 check from the requires predicate.
		if (!source.func_197034_c(2))
			return 0;
		int granted = 0;
		for (ServerPlayerEntity target : EntityArgument.func_197090_e(context, "targets")) {
			// Each failed grant is reported on its own and does not stop the loop.
			if (BossDropEconomyService.grantAdminRinneganPathHistory(target, amount, source.func_197037_c())) {
				++granted;
			} else {
				source.func_197021_a(new StringTextComponent(
						"Could not grant Rinnegan Path History to " + target.func_200200_C_().getString() + "."));
			}
		}
		// With three targets and one failure, the command reports one error, then "Granted ... to
		// 2 player(s)", and returns 2. If no grant succeeds, there is no summary and the result is
		// 0.
		if (granted > 0) {
			source.func_197030_a(new StringTextComponent("Granted " + amount + " Rinnegan Path History to "
					+ granted + " player(s). Consume it in Boss Drops to activate the boost."), true);
		}
		return granted;
	}

	private static int here(CommandContext<CommandSource> context) {
		CommandSource source = context.getSource();
		// A source without an entity has no position to use, so it receives the usage text for the
		// explicit-coordinates form.
		if (source.func_197022_f() == null) {
			source.func_197021_a(new StringTextComponent("Console usage: /painboss spawn <x> <y> <z>"));
			return 0;
		}
		return spawn(source, source.func_197022_f().func_213303_ch());
	}

	private static int spawn(CommandSource source, Vector3d position) {
		if (!source.func_197034_c(2))
			return 0;
		// The encounter spawns in the executing source's world, which need not be the overworld. A
		// false result gets the clear-ground error and returns 0.
		if (!PainBossEncounter.spawn(source.func_197023_e(), position)) {
			source.func_197021_a(new StringTextComponent(
					"Could not spawn the seven Paths: choose clear, loaded ground with room for all seven NPCs."));
			return 0;
		}
		source.func_197030_a(new StringTextComponent(
				"Spawned Seven Paths of Pain. Defeat all seven; Nagato can summon Gedo once at 30% health."),
				true);
		return 1;
	}
}
