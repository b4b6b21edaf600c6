// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.server.ServerChunkProvider, only the members the mod calls.
package net.minecraft.world.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.chunk.AbstractChunkProvider;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.gen.ChunkGenerator;

/** Every chunk counts as loaded; tickets are kept as a plain list; packets go to every player of the world. */
public class ServerChunkProvider extends AbstractChunkProvider {
	private final ServerWorld world;
	private final ChunkGenerator generator;
	private final List<Object[]> tickets = new ArrayList<>();

	public ServerChunkProvider(ServerWorld world, ChunkGenerator generator) { this.world = world; this.generator = generator; }

	public ChunkGenerator func_201711_g() { return generator; }
	@Nullable public Chunk func_217205_a(int x, int z, boolean load) { return world.func_212866_a_(x, z); }
	@Nullable public Chunk func_225313_a(int x, int z) { return world.func_212866_a_(x, z); }
	public boolean func_73149_a(int x, int z) { return true; }
	public boolean func_222865_a(ChunkPos pos) { return true; }

	public <T> void func_217228_a(TicketType<T> type, ChunkPos pos, int distance, T value) { tickets.add(new Object[] {type, pos, distance, value}); }
	public <T> void func_217222_b(TicketType<T> type, ChunkPos pos, int distance, T value) {
		tickets.removeIf(t -> t[0] == type && t[1].equals(pos) && (int) t[2] == distance && Objects.equals(t[3], value));
	}

	/** Sends to every player of the world other than the entity itself. */
	public void func_217216_a(Entity entity, IPacket<?> packet) {
		for (ServerPlayerEntity p : world.func_217369_A()) if (p != entity && p.field_71135_a != null) p.field_71135_a.func_147359_a(packet);
	}
	/** Sends to every player of the world, the entity included. */
	public void func_217218_b(Entity entity, IPacket<?> packet) {
		for (ServerPlayerEntity p : world.func_217369_A()) if (p.field_71135_a != null) p.field_71135_a.func_147359_a(packet);
	}
	public void func_217221_a(ServerPlayerEntity player) {}
}
