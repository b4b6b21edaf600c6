/*
 * Registers /iceperf, restricted to sources with permission level 2, as a command front end for
 * the server diagnostics recorder. start begins a timed recording with a duration in seconds, a
 * sample interval and a slow-operation threshold in milliseconds. stop ends the recording and
 * exports it, report exports without stopping, status and reset show a text line, and slow lists
 * retained slow entries. Handlers relay the diagnostics message to the source. Start, stop and
 * report map the result's started or accepted flag to 1 or 0, and slow returns the number of
 * entries shown.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class IceePerformanceCommand {
	private IceePerformanceCommand() {}

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		// Each optional argument is nested under the previous one, so they can only be given in
		// order, and omitted ones fall back to 600, 20 and 25. For example, "/iceperf start 120"
		// calls start(120, 20, 25). Brigadier rejects values outside 10–3600, 1–1000 and 1–10000
		// before any handler runs.
		LiteralArgumentBuilder<CommandSource> start = Commands.func_197057_a("start")
				.executes(context -> start(context, 600, 20, 25L))
				.then(Commands.func_197056_a("seconds", IntegerArgumentType.integer(10, 3600))
						.executes(context -> start(context,
								IntegerArgumentType.getInteger(context, "seconds"), 20, 25L))
						.then(Commands.func_197056_a("sample_every", IntegerArgumentType.integer(1, 1000))
								.executes(context -> start(context,
										IntegerArgumentType.getInteger(context, "seconds"),
										IntegerArgumentType.getInteger(context, "sample_every"), 25L))
								.then(Commands.func_197056_a("slow_ms", IntegerArgumentType.integer(1, 10000))
										.executes(context -> start(context,
												IntegerArgumentType.getInteger(context, "seconds"),
												IntegerArgumentType.getInteger(context, "sample_every"),
												IntegerArgumentType.getInteger(context, "slow_ms"))))));
		event.getDispatcher().register(Commands.func_197057_a("iceperf").requires(source -> source.func_197034_c(2))
				.then(start)
				.then(Commands.func_197057_a("stop").executes(IceePerformanceCommand::stop))
				.then(Commands.func_197057_a("status").executes(IceePerformanceCommand::status))
				.then(Commands.func_197057_a("reset").executes(IceePerformanceCommand::reset))
				.then(Commands.func_197057_a("report").executes(IceePerformanceCommand::report))
				.then(Commands.func_197057_a("slow").executes(IceePerformanceCommand::slow)));
	}

	private static int start(CommandContext<CommandSource> context, int seconds, int sampleEvery, long slowMillis) {
		IceeServerDiagnostics.StartResult result = IceeServerDiagnostics.start(seconds, sampleEvery, slowMillis);
		feedback(context, result.message);
		return result.started ? 1 : 0;
	}

	private static int stop(CommandContext<CommandSource> context) {
		// Stop and report both hand the source's server to the diagnostics export, but only stop
		// ends the recording first.
		IceeServerDiagnostics.ExportResult result = IceeServerDiagnostics.stopAndExport(context.getSource().func_197028_i());
		feedback(context, result.message);
		return result.accepted ? 1 : 0;
	}

	private static int status(CommandContext<CommandSource> context) {
		feedback(context, "IceeRamen diagnostics: " + IceeServerDiagnostics.status());
		return 1;
	}

	private static int reset(CommandContext<CommandSource> context) {
		feedback(context, IceeServerDiagnostics.reset());
		return 1;
	}

	private static int report(CommandContext<CommandSource> context) {
		IceeServerDiagnostics.ExportResult result = IceeServerDiagnostics.export(context.getSource().func_197028_i());
		feedback(context, result.message);
		return result.accepted ? 1 : 0;
	}

	private static int slow(CommandContext<CommandSource> context) {
		// At most 10 entries are requested, and their count becomes the command result, so 0 means
		// none are retained.
		List<String> slow = IceeServerDiagnostics.recentSlow(10);
		if (slow.isEmpty()) {
			feedback(context, "No slow IceeRamen operations are retained for this session.");
			return 0;
		}
		feedback(context, "Recent slow IceeRamen operations (newest first):");
		for (String line : slow)
			feedback(context, line);
		return slow.size();
	}

	private static void feedback(CommandContext<CommandSource> context, String message) {
		// Output goes to whichever source ran the command, with the false flag suppressing the
		// broadcast to other operators.
		context.getSource().func_197030_a(new StringTextComponent(message), false);
	}
}
