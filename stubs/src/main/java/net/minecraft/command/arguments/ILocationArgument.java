// Stand-in for Minecraft (host, not rebuilt): net.minecraft.command.arguments.ILocationArgument, only the members the mod calls.
package net.minecraft.command.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.command.CommandSource;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;

/** Three coordinates, each absolute or ~relative to the source position. */
public interface ILocationArgument {
	Vector3d func_197281_a(CommandSource source);
	default BlockPos func_197280_c(CommandSource source) { return new BlockPos(func_197281_a(source)); }

	/** Reads "x y z"; centerXZ adds 0.5 to whole absolute x and z (as for a block centre). */
	static ILocationArgument parse(StringReader reader, boolean integers, boolean centerXZ) throws CommandSyntaxException {
		double[] v = new double[3]; boolean[] rel = new boolean[3];
		SimpleCommandExceptionType incomplete = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));
		for (int i = 0; i < 3; i++) {
			if (i > 0) { if (!reader.canRead() || reader.peek() != ' ') throw incomplete.createWithContext(reader); reader.skip(); }
			if (!reader.canRead()) throw incomplete.createWithContext(reader);
			if (reader.peek() == '~') { rel[i] = true; reader.skip(); }
			if (reader.canRead() && reader.peek() != ' ') {
				int s = reader.getCursor();
				v[i] = integers && !rel[i] ? reader.readInt() : reader.readDouble();
				if (!rel[i] && centerXZ && i != 1 && !reader.getString().substring(s, reader.getCursor()).contains(".")) v[i] += 0.5;
			}
		}
		return source -> {
			Vector3d at = source.func_197036_d();
			return new Vector3d(rel[0] ? at.field_72450_a + v[0] : v[0], rel[1] ? at.field_72448_b + v[1] : v[1], rel[2] ? at.field_72449_c + v[2] : v[2]);
		};
	}
}
