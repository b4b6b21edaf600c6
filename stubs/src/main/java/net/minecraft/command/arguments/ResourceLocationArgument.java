// Stand-in for Minecraft (host, not rebuilt): net.minecraft.command.arguments.ResourceLocationArgument, only the members the mod calls.
package net.minecraft.command.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.command.CommandSource;
import net.minecraft.util.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
	/**
	 * The error text is a fixed English literal in this stub, while Minecraft reports the
	 * translated "argument.id.invalid" message.
	 */
	private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));

	public static ResourceLocationArgument func_197197_a() { return new ResourceLocationArgument(); }
	public static ResourceLocation func_197195_e(CommandContext<CommandSource> ctx, String name) { return ctx.getArgument(name, ResourceLocation.class); }

	@Override public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		while (reader.canRead() && isAllowed(reader.peek())) reader.skip();
		ResourceLocation rl = ResourceLocation.func_208304_a(reader.getString().substring(start, reader.getCursor()));
		if (rl == null) { reader.setCursor(start); throw INVALID.createWithContext(reader); }
		return rl;
	}
	private static boolean isAllowed(char c) { return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-'; }
}
