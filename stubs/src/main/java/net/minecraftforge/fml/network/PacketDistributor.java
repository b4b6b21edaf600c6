// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.network.PacketDistributor, whom a message
// from the server goes to, among the players of the running server.
package net.minecraftforge.fml.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RegistryKey;
import net.minecraft.world.World;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

public class PacketDistributor<T> {
	public static final PacketDistributor<ServerPlayerEntity> PLAYER = new PacketDistributor<>((player, server) -> List.of(player));
	public static final PacketDistributor<RegistryKey<World>> DIMENSION = new PacketDistributor<>((dimension, server) -> {
		List<ServerPlayerEntity> players = new ArrayList<>();
		for (ServerPlayerEntity player : players(server))
			if (player.field_70170_p.func_234923_W_() == dimension)
				players.add(player);
		return players;
	});
	public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>((point, server) -> {
		List<ServerPlayerEntity> players = new ArrayList<>();
		for (ServerPlayerEntity player : players(server)) {
			if (player == point.excluded || player.field_70170_p.func_234923_W_() != point.dim)
				continue;
			double dx = player.func_226277_ct_() - point.x, dy = player.func_226278_cu_() - point.y, dz = player.func_226281_cx_() - point.z;
			if (dx * dx + dy * dy + dz * dz < point.r2)
				players.add(player);
		}
		return players;
	});
	/**
	 * Forge reaches these players through the world's chunk tracker, so distance and view range
	 * decide there; here every player in the same world counts, however far away.
	 */
	public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>((entity, server) -> tracking(entity, server, false));
	public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>((entity, server) -> tracking(entity, server, true));
	public static final PacketDistributor<Void> ALL = new PacketDistributor<>((nothing, server) -> players(server));
	public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(null);

	public static final class TargetPoint {
		private final ServerPlayerEntity excluded;
		private final double x, y, z, r2;
		private final RegistryKey<World> dim;

		public TargetPoint(ServerPlayerEntity excluded, double x, double y, double z, double r2, RegistryKey<World> dim) {
			this.excluded = excluded;
			this.x = x;
			this.y = y;
			this.z = z;
			this.r2 = r2;
			this.dim = dim;
		}

		public TargetPoint(double x, double y, double z, double r2, RegistryKey<World> dim) {
			this(null, x, y, z, r2, dim);
		}

		public static Supplier<TargetPoint> p(double x, double y, double z, double r, RegistryKey<World> dim) {
			TargetPoint point = new TargetPoint(x, y, z, r * r, dim);
			return () -> point;
		}
	}

	public static final class PacketTarget {
		private final Supplier<List<ServerPlayerEntity>> players;
		private final NetworkDirection direction;

		PacketTarget(Supplier<List<ServerPlayerEntity>> players, NetworkDirection direction) {
			this.players = players;
			this.direction = direction;
		}

		public NetworkDirection getDirection() {
			return direction;
		}

		/** The players the message goes to; none when it goes to the server. */
		public List<ServerPlayerEntity> players() {
			return players == null ? List.of() : players.get();
		}
	}

	private final BiFunction<T, MinecraftServer, List<ServerPlayerEntity>> resolver;

	private PacketDistributor(BiFunction<T, MinecraftServer, List<ServerPlayerEntity>> resolver) {
		this.resolver = resolver;
	}

	public PacketTarget with(Supplier<T> input) {
		if (resolver == null)
			return new PacketTarget(null, NetworkDirection.PLAY_TO_SERVER);
		return new PacketTarget(() -> resolver.apply(input.get(), ServerLifecycleHooks.getCurrentServer()), NetworkDirection.PLAY_TO_CLIENT);
	}

	public PacketTarget noArg() {
		return with(() -> null);
	}

	private static List<ServerPlayerEntity> players(MinecraftServer server) {
		// With no server running this gives no players, where Forge would fail on the missing
		// server.
		return server == null ? List.of() : new ArrayList<>(server.func_184103_al().func_181057_v());
	}

	/** Players in the entity's world stand in for those tracking it. */
	private static List<ServerPlayerEntity> tracking(Entity entity, MinecraftServer server, boolean self) {
		List<ServerPlayerEntity> players = new ArrayList<>();
		for (ServerPlayerEntity player : players(server))
			if (player.field_70170_p == entity.field_70170_p && (self || player != entity))
				players.add(player);
		return players;
	}
}
