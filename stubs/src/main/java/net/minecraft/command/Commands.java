// Stand-in for Minecraft (host, not rebuilt): net.minecraft.command.Commands, only the members the mod calls.
package net.minecraft.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.util.text.StringTextComponent;

/** The server's command manager: a brigadier dispatcher over CommandSource, holding the game's reload command. */
public class Commands {
	private final CommandDispatcher<CommandSource> dispatcher = new CommandDispatcher<>();

	public Commands() {
		// The game's ReloadCommand: the server loads its data packs again.
		dispatcher.register(func_197057_a("reload").requires(source -> source.func_197034_c(2)).executes(context -> {
			CommandSource source = context.getSource();
			source.func_197030_a(new StringTextComponent("Reloading!"), true);
			source.func_197028_i().func_240780_a_(java.util.Collections.emptyList()).exceptionally(failure -> {
				source.func_197021_a(new StringTextComponent("Reload failed, keeping old data"));
				return null;
			});
			return 0;
		}));
	}

	public static LiteralArgumentBuilder<CommandSource> func_197057_a(String name) { return LiteralArgumentBuilder.literal(name); }
	public static <T> RequiredArgumentBuilder<CommandSource, T> func_197056_a(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }

	public CommandDispatcher<CommandSource> func_197054_a() { return dispatcher; }

	/** Runs the command line (a leading / is dropped); errors go to the source. Returns the command's result, 0 on failure. */
	public int func_197059_a(CommandSource source, String command) {
		String line = command.startsWith("/") ? command.substring(1) : command;
		try {
			return dispatcher.execute(line, source);
		} catch (CommandSyntaxException e) {
			source.func_197021_a(new StringTextComponent(e.getMessage()));
			return 0;
		} catch (RuntimeException e) {
			source.func_197021_a(new StringTextComponent("An unexpected error occurred trying to execute that command: " + e));
			return 0;
		}
	}
}
