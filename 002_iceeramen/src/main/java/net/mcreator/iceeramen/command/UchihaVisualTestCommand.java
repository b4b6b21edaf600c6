/*
 * Adds an operator-only test command that shows the Sasuke genjutsu overlay to a player by sending
 * it through UchihaVisualNetwork. The three executors resolve a target and a duration, defaulting
 * to DEFAULT_DURATION_TICKS, and all go through show, which sends the overlay and reports back.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UchihaVisualNetwork;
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
public class UchihaVisualTestCommand {
	/**
	 * Used when no duration is given; 60 ticks is three seconds at the standard 20 ticks per
	 * second.
	 */
	private static final int DEFAULT_DURATION_TICKS = 60;
	private static final int MIN_DURATION_TICKS = 8;
	/**
	 * The durationTicks argument is bounded by MIN_DURATION_TICKS and this value, so out-of-range
	 * numbers are rejected by the parser before show runs.
	 */
	private static final int MAX_DURATION_TICKS = UchihaJutsuCastHelper.SASUKE_GENJUTSU_MAX_EFFECT_TICKS;

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.func_197057_a("iceuchiha").requires(source -> source.func_197034_c(2))
				.then(Commands.func_197057_a("testsasukegenjutsu")
						.executes(UchihaVisualTestCommand::testSelf)
						.then(Commands.func_197056_a("target", EntityArgument.func_197096_c())
								.executes(UchihaVisualTestCommand::testTarget)
								.then(Commands.func_197056_a("durationTicks", IntegerArgumentType.integer(MIN_DURATION_TICKS, MAX_DURATION_TICKS))
										.executes(UchihaVisualTestCommand::testTargetWithDuration)))));
	}

	/**
	 * With no target, the sender itself must be a player entity; console and command blocks get a
	 * usage hint and result 0.
	 */
	private static int testSelf(CommandContext<CommandSource> context) {
		Entity self = context.getSource().func_197022_f();
		if (!(self instanceof ServerPlayerEntity)) {
			feedback(context, "Console must specify a player: /iceuchiha testsasukegenjutsu <target> [durationTicks]");
			return 0;
		}
		return show(context, (ServerPlayerEntity) self, DEFAULT_DURATION_TICKS);
	}

	/**
	 * Takes exactly one player, since the target argument allows only a single player.
	 */
	private static int testTarget(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity target = EntityArgument.func_197089_d(context, "target");
		return show(context, target, DEFAULT_DURATION_TICKS);
	}

	private static int testTargetWithDuration(CommandContext<CommandSource> context) throws CommandSyntaxException {
		ServerPlayerEntity target = EntityArgument.func_197089_d(context, "target");
		int duration = IntegerArgumentType.getInteger(context, "durationTicks");
		return show(context, target, duration);
	}

	/**
	 * Always returns 1 once the overlay is sent; the feedback echoes the requested duration, not
	 * anything the client reports back.
	 */
	private static int show(CommandContext<CommandSource> context, ServerPlayerEntity target, int durationTicks) {
		UchihaVisualNetwork.sendSasukeGenjutsuOverlay(target, durationTicks);
		feedback(context, "Triggered Sasuke Genjutsu overlay for " + target.func_200200_C_().getString() + " (" + durationTicks + " ticks requested).");
		return 1;
	}

	// Only non-player sources (console, command blocks) receive text feedback.
	private static void feedback(CommandContext<CommandSource> context, String message) {
		if (!(context.getSource().func_197022_f() instanceof ServerPlayerEntity)) {
			context.getSource().func_197030_a(new StringTextComponent(message), false);
		}
	}
}
