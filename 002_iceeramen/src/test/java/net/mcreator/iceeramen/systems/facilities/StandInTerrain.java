package net.mcreator.iceeramen.systems.facilities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.block.Block;
import net.minecraft.block.Blocks;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemUseContext;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/** Ground for the jobs of these tests (the stand-in world starts as air) and the messages kept for the player. */
public final class StandInTerrain {
	private StandInTerrain() {
	}

	/** A stone floor whose top face is at y, radius blocks around x, z. */
	public static void floor(World world, int x, int y, int z, int radius) {
		floor(world, Blocks.field_150348_b, x, y, z, radius);
	}

	/** A floor of the block (air takes one away) whose top face is at y, radius blocks around x, z. */
	public static void floor(World world, Block block, int x, int y, int z, int radius) {
		for (int dx = -radius; dx <= radius; dx++)
			for (int dz = -radius; dz <= radius; dz++)
				world.func_180501_a(new BlockPos(x + dx, y - 1, z + dz), block.func_176223_P(), 3);
	}

	/** The player uses the item (put in the main hand) on the top face of the ground block, as a right click does. */
	public static ActionResultType useOn(ServerPlayerEntity player, Item item, BlockPos ground) {
		player.func_184611_a(Hand.MAIN_HAND, new ItemStack(item));
		return item.func_195939_a(new ItemUseContext(player, Hand.MAIN_HAND,
				new BlockRayTraceResult(Vector3d.func_237489_a_(ground), Direction.UP, ground, false)));
	}

	/** Turns the player to look at the point from where it stands. */
	public static void aimAt(ServerPlayerEntity player, Vector3d target) {
		Vector3d eye = player.func_174824_e(1.0F);
		double dx = target.field_72450_a - eye.field_72450_a, dy = target.field_72448_b - eye.field_72448_b,
				dz = target.field_72449_c - eye.field_72449_c;
		player.field_70177_z = (float) Math.toDegrees(Math.atan2(-dx, dz));
		player.field_70125_A = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
	}

	/** Lets the server run the given number of ticks. */
	public static void tick(int ticks) throws Exception {
		for (int tick = 0; tick < ticks; tick++)
			LaunchedMod.launcher().getServer().func_71217_p(() -> true);
	}

	/** A second player logged in (with its connection) at the position (call logout when done, the launched mod is shared). */
	public static ServerPlayerEntity secondPlayer(ServerWorld world, String name, double x, double y, double z) {
		ServerPlayerEntity other = new ServerPlayerEntity(world.func_73046_m(), world,
				new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
		other.func_70107_b(x, y, z);
		new ServerPlayNetHandler(world.func_73046_m(), null, other);
		world.func_73046_m().func_184103_al().addPlayer(other);
		return other;
	}

	public static void logout(ServerPlayerEntity player) {
		player.func_184102_h().func_184103_al().removePlayer(player);
	}

	/** What a test does as its own player. */
	public interface Job {
		void run(ServerPlayerEntity player, ServerWorld world) throws Exception;
	}

	/** Lays a floor around x, z and runs the job as a fresh player standing on it at px, pz, logged out afterwards. */
	public static void asPlayerOnFloor(String name, int x, int y, int z, int radius, double px, double pz, Job job) throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		floor(world, x, y, z, radius);
		ServerPlayerEntity player = secondPlayer(world, name, px, y, pz);
		try {
			job.run(player, world);
		} finally {
			logout(player);
		}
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
