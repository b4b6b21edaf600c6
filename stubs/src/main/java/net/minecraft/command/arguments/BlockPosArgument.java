// Stand-in for Minecraft (host, not rebuilt): net.minecraft.command.arguments.BlockPosArgument, only the members the mod calls.
package net.minecraft.command.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.command.CommandSource;
import net.minecraft.util.math.BlockPos;

/**
 * This stub lists no suggestions, since listSuggestions keeps brigadier's empty default.
 * Minecraft's argument suggests relative or looked-at block coordinates.
 */
public class BlockPosArgument implements ArgumentType<ILocationArgument> {
	private static final SimpleCommandExceptionType OUT_OF_WORLD = new SimpleCommandExceptionType(new LiteralMessage("That position is out of this world!"));

	public static BlockPosArgument func_197276_a() { return new BlockPosArgument(); }

	/** The position, which must lie in the world's build height. */
	public static BlockPos func_197273_a(CommandContext<CommandSource> ctx, String name) throws CommandSyntaxException {
		BlockPos pos = ctx.getArgument(name, ILocationArgument.class).func_197280_c(ctx.getSource());
		if (!ctx.getSource().func_197023_e().func_175667_e(pos)) throw new SimpleCommandExceptionType(new LiteralMessage("That position is not loaded")).create();
		if (net.minecraft.world.World.func_189509_E(pos)) throw OUT_OF_WORLD.create();
		return pos;
	}

	@Override public ILocationArgument parse(StringReader reader) throws CommandSyntaxException { return ILocationArgument.parse(reader, true, false); }
}
