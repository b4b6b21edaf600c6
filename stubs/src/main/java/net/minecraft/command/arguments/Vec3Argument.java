// Stand-in for Minecraft (host, not rebuilt): net.minecraft.command.arguments.Vec3Argument, only the members the mod calls.
package net.minecraft.command.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.command.CommandSource;
import net.minecraft.util.math.vector.Vector3d;

public class Vec3Argument implements ArgumentType<ILocationArgument> {
	public static Vec3Argument func_197301_a() { return new Vec3Argument(); }

	public static Vector3d func_197300_a(CommandContext<CommandSource> ctx, String name) { return ctx.getArgument(name, ILocationArgument.class).func_197281_a(ctx.getSource()); }

	/**
	 * Only absolute and ~ coordinates parse here; Minecraft's Vec3Argument also accepts ^ local
	 * coordinates, which throw in this stub.
	 */
	@Override public ILocationArgument parse(StringReader reader) throws CommandSyntaxException { return ILocationArgument.parse(reader, false, true); }
}
