/*
 * Registers the operator-only /test command tree. Its unstoppable branch starts the combat burst
 * test on the calling player. Its genjutsu branch takes one word naming a genjutsu, offers tab
 * completion from a fixed list and applies that genjutsu to the caller. Each executor checks
 * level-2 permission again, requires the source entity to be a server player, and hands the work
 * to CombatControlBurstSystem or UchihaJutsuCastHelper. The returned result enum becomes a chat
 * message, and the executor returns 1 only when the test triggered, otherwise 0.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.mcreator.iceeramen.systems.jutsu.CombatControlBurstSystem;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class GenjutsuTestCommand {
	/**
	 * The real name lookup happens in UchihaJutsuCastHelper.testGenjutsu, so this array only
	 * drives suggestions and the lists shown in usage and unknown-name messages.
	 */
	private static final String[] OPTIONS = {
			"crow_genjutsu",
			"sharingan_genjutsu",
			"shackling_stakes",
			"tsukuyomi",
			"tsukuyomi_self",
			"coercion"
	};
	/**
	 * Joined once when the class loads, giving "crow_genjutsu, sharingan_genjutsu, ..." for the
	 * messages below.
	 */
	private static final String AVAILABLE = String.join(", ", OPTIONS);

	private GenjutsuTestCommand() {
	}

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		register(event.getDispatcher());
	}

	/**
	 * The same requires() check sits on the root and on each branch, so a source below level 2 can
	 * neither see nor run any part of the tree. A bare genjutsu prints usage, and the word
	 * argument after it runs the test.
	 */
	static void register(CommandDispatcher<CommandSource> dispatcher) {
		dispatcher.register(Commands.func_197057_a("test")
				.requires(GenjutsuTestCommand::isOperator)
				.then(Commands.func_197057_a("unstoppable")
						.requires(GenjutsuTestCommand::isOperator)
						.executes(GenjutsuTestCommand::testUnstoppable))
				.then(Commands.func_197057_a("genjutsu")
						.requires(GenjutsuTestCommand::isOperator)
						.executes(GenjutsuTestCommand::showUsage)
						.then(Commands.func_197056_a("name", StringArgumentType.word())
								.suggests(GenjutsuTestCommand::suggestGenjutsu)
								.executes(GenjutsuTestCommand::testGenjutsu))));
	}

	/**
	 * Returns 1 only for STARTED. Any other result, including one the switch does not list, falls
	 * through to the default message and returns 0.
	 */
	static int testUnstoppable(CommandContext<CommandSource> context) {
		// Checks again at execution time, so a call that reaches this method without going through
		// the requires() filter still gets the permission message.
		if (!requireOperator(context)) {
			return 0;
		}
		Entity entity = context.getSource().func_197022_f();
		// Console or non-player entity sources are refused, because the burst is started on the
		// caller itself.
		if (!(entity instanceof ServerPlayerEntity)) {
			feedback(context, "/test unstoppable must be run by a player.");
			return 0;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) entity;
		CombatControlBurstSystem.CommandTestResult result =
				CombatControlBurstSystem.startCommandTest(player);
		switch (result) {
			case STARTED:
				feedback(context, "Triggered the real 5-second Unstoppable burst. Its normal 10-second intrinsic cooldown will begin afterward.");
				return 1;
			case ALREADY_UNSTOPPABLE:
				feedback(context, "Unstoppable is already active; the test did not refresh or extend it.");
				return 0;
			case INTRINSIC_COOLDOWN_ACTIVE:
				feedback(context, "Unstoppable is on its intrinsic cooldown; the test did not bypass it.");
				return 0;
			default:
				feedback(context, "Unstoppable testing requires a living player in a server world.");
				return 0;
		}
	}

	private static int showUsage(CommandContext<CommandSource> context) {
		if (!requireOperator(context)) {
			return 0;
		}
		feedback(context, "Usage: /test genjutsu <name>. Available: " + AVAILABLE + ".");
		return 0;
	}

	private static CompletableFuture<Suggestions> suggestGenjutsu(
			CommandContext<CommandSource> context,
			SuggestionsBuilder builder) {
		// Lower-casing with Locale.ROOT makes matching case-insensitive against the all-lowercase
		// options. Typing "TSU" suggests tsukuyomi and tsukuyomi_self, and empty input suggests
		// all six.
		String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
		for (String option : OPTIONS) {
			if (remaining.isEmpty() || option.startsWith(remaining)) {
				builder.suggest(option);
			}
		}
		return builder.buildFuture();
	}

	private static int testGenjutsu(CommandContext<CommandSource> context) {
		if (!requireOperator(context)) {
			return 0;
		}
		Entity entity = context.getSource().func_197022_f();
		if (!(entity instanceof ServerPlayerEntity)) {
			feedback(context, "/test genjutsu must be run by a player.");
			return 0;
		}
		String requestedName = StringArgumentType.getString(context, "name");
		UchihaJutsuCastHelper.GenjutsuTestResult result =
				UchihaJutsuCastHelper.testGenjutsu((ServerPlayerEntity) entity, requestedName);
		// Each failure result is checked in turn and gives its own message with 0.
		// TSUKUYOMI_SELF_APPLIED has its own success text.
		if (result == UchihaJutsuCastHelper.GenjutsuTestResult.UNKNOWN) {
			feedback(context, "Unknown Genjutsu '" + requestedName
					+ "'. Available: " + AVAILABLE + ".");
			return 0;
		}
		if (result == UchihaJutsuCastHelper.GenjutsuTestResult.INVALID_TARGET) {
			feedback(context, "Tsukuyomi testing requires a living, non-spectator server player.");
			return 0;
		}
		if (result == UchihaJutsuCastHelper.GenjutsuTestResult.ALREADY_TRAPPED) {
			feedback(context, "You are already trapped in an authoritative Tsukuyomi session.");
			return 0;
		}
		if (result == UchihaJutsuCastHelper.GenjutsuTestResult.UNSAFE_SELF_TEST_AREA) {
			feedback(context, "The full Tsukuyomi self-test needs clear, loaded ground at your feet.");
			return 0;
		}
		if (result == UchihaJutsuCastHelper.GenjutsuTestResult.CONTROL_REJECTED) {
			feedback(context, "The full Tsukuyomi self-test cannot replace another active restraint.");
			return 0;
		}
		if (result == UchihaJutsuCastHelper.GenjutsuTestResult.TSUKUYOMI_SELF_APPLIED) {
			feedback(context, "Triggered full self-targeted Tsukuyomi test: 8-second trap and 120 authored damage.");
			return 1;
		}
		// Any result not matched above reaches this line and counts as success. A new failure
		// value in GenjutsuTestResult therefore needs its own branch, or it will be reported as
		// triggered.
		feedback(context, "Triggered self-targeted Genjutsu test: " + requestedName + ".");
		return 1;
	}

	private static boolean requireOperator(CommandContext<CommandSource> context) {
		// A null context gives false with no feedback, because the feedback is sent through the
		// context's source.
		if (context != null && isOperator(context.getSource())) {
			return true;
		}
		if (context != null) {
			feedback(context, "This /test command requires operator permission level 2.");
		}
		return false;
	}

	private static boolean isOperator(CommandSource source) {
		// A null source counts as not permitted.
		return source != null && source.func_197034_c(2);
	}

	private static void feedback(CommandContext<CommandSource> context, String message) {
		// The false flag keeps these replies from being broadcast to other operators.
		context.getSource().func_197030_a(new StringTextComponent(message), false);
	}
}
