// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.world.ClientWorld, only the members the mod calls.
package net.minecraft.client.world;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.block.BlockState;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.multiplayer.ClientChunkProvider;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.network.play.server.SUpdateTileEntityPacket;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;

/** The client's copy of a world: the world stand-in, remote, with its entities listed and the blocks its server's world sends it. */
public class ClientWorld extends World {
	private final ClientChunkProvider field_73033_b = new ClientChunkProvider(this);

	public ClientWorld() { this(World.field_234918_g_); }
	public ClientWorld(RegistryKey<World> dimension) { super(dimension, true, new Biome(Biome.Category.PLAINS)); }

	/** Every entity in the world. */
	public Iterable<Entity> func_217416_b() { return liveEntities(); }
	/** Adds an entity under the given id. */
	public void func_217411_a(int id, Entity entity) { func_217376_c(entity); }
	@Override
	public List<AbstractClientPlayerEntity> func_217369_A() {
		List<AbstractClientPlayerEntity> out = new ArrayList<>();
		for (PlayerEntity p : super.func_217369_A()) if (p instanceof AbstractClientPlayerEntity) out.add((AbstractClientPlayerEntity) p);
		return out;
	}
	/**
	 * A block of the server's world as the host's client takes it: the state is set (making this world's own tile entity), then
	 * the server's tile entity's data is handed to it (its update tag with a chunk's data, else its update packet, if it gives one).
	 */
	public void receiveBlock(BlockPos pos, BlockState state, @Nullable TileEntity source, boolean chunkData) {
		func_180501_a(pos, state, 3);
		TileEntity tile = func_175625_s(pos);
		if (source == null || tile == null)
			return;
		if (chunkData) {
			tile.handleUpdateTag(state, source.func_189517_E_());
			return;
		}
		SUpdateTileEntityPacket packet = source.func_189518_D_();
		if (packet != null)
			tile.onDataPacket(null, packet);
	}
	public ClientChunkProvider func_72863_F() { return field_73033_b; }
	/** Sky brightness factor: full daylight in the stand-in. */
	public float func_228326_g_(float partialTicks) { return 1.0F; }
	public void func_72877_b(long time) { dayTime = time; }
	/** Sends the quitting packet and closes the connection (the stand-in has none to close). */
	public void func_72882_A() {}
	public void setGameTime(long time) { gameTime = time; }
}
