package net.mcreator.iceeramen.systems.facilities;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.IceeramenMod;
import net.minecraft.block.Blocks;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

/** Ground for the jobs of these tests (the stand-in world starts as air) and the messages kept for the player. */
public final class StandInTerrain {
	private StandInTerrain() {
	}

	/** A stone floor whose top face is at y, radius blocks around x, z. */
	public static void floor(World world, int x, int y, int z, int radius) {
		for (int dx = -radius; dx <= radius; dx++)
			for (int dz = -radius; dz <= radius; dz++)
				world.func_180501_a(new BlockPos(x + dx, y - 1, z + dz), Blocks.field_150348_b.func_176223_P(), 3);
	}

	/** Turns the player to look at the point from where it stands. */
	public static void aimAt(ServerPlayerEntity player, Vector3d target) {
		Vector3d eye = player.func_174824_e(1.0F);
		double dx = target.field_72450_a - eye.field_72450_a, dy = target.field_72448_b - eye.field_72448_b,
				dz = target.field_72449_c - eye.field_72449_c;
		player.field_70177_z = (float) Math.toDegrees(Math.atan2(-dx, dz));
		player.field_70125_A = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
	}

	/** The messages of the given type the mod sent to the player (kept by the stand-in channel, no client connected). */
	public static <T> List<T> sent(ServerPlayerEntity player, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Object message : IceeramenMod.PACKET_HANDLER.keptFor(player))
			if (type.isInstance(message))
				result.add(type.cast(message));
		return result;
	}
}
