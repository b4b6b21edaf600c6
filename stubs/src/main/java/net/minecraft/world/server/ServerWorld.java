// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.server.ServerWorld (with Forge's additions), only the members the mod calls.
package net.minecraft.world.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.block.BlockState;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.particles.IParticleData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IServerWorld;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.provider.BiomeProvider;
import net.minecraft.world.gen.ChunkGenerator;
import net.minecraft.world.storage.DimensionSavedDataManager;
import net.minecraft.world.storage.FolderName;

/** A server world of its server: entities, blocks and time as in World, plus saved data, spawn point, chunk provider and the client copies it sends its blocks to. */
public class ServerWorld extends World implements IServerWorld {
	private final MinecraftServer server;
	private final DimensionSavedDataManager savedData;
	private final ServerChunkProvider chunkProvider;
	private BlockPos spawn = BlockPos.field_177992_a;
	private final List<ClientWorld> clientCopies = new ArrayList<>();
	private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();

	public ServerWorld(MinecraftServer server, RegistryKey<World> dimension, Biome biome) {
		super(dimension, false, biome);
		this.server = server;
		String folder = dimension == World.field_234918_g_ ? "data" : "dimensions/" + dimension.func_240901_a_().func_110624_b() + "/" + dimension.func_240901_a_().func_110623_a() + "/data";
		this.savedData = new DimensionSavedDataManager(server.func_240776_a_(new FolderName(folder)).toFile());
		this.chunkProvider = new ServerChunkProvider(this, new ChunkGenerator(new BiomeProvider(biome)));
	}

	/** A world with one plains biome. */
	public ServerWorld(MinecraftServer server, RegistryKey<World> dimension) { this(server, dimension, new Biome(Biome.Category.PLAINS)); }

	@Override public MinecraftServer func_73046_m() { return server; }
	/** The server's recipes, those of its data packs. */
	@Override public net.minecraft.item.crafting.RecipeManager func_199532_z() { return server.func_199529_aN(); }
	public DimensionSavedDataManager func_217481_x() { return savedData; }
	public ServerChunkProvider func_72863_F() { return chunkProvider; }
	public BlockPos func_241135_u_() { return spawn; }
	public void setSpawnPoint(BlockPos pos) { this.spawn = pos.func_185334_h(); }

	/**
	 * One tick, between Forge's world tick events: the blocks set or updated since the last tick go to the client copies (as the
	 * host's chunk holders send them), game and day time advance, each entity here that rides nothing takes its position as its
	 * previous one and ticks, removed entities are dropped, then each tickable tile entity not removed ticks.
	 */
	public void func_72835_b(BooleanSupplier hasTime) {
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.WorldTickEvent(net.minecraftforge.event.TickEvent.Phase.START, this));
		for (BlockPos pos : changedBlocks)
			for (ClientWorld copy : clientCopies) copy.receiveBlock(pos, func_180495_p(pos), func_175625_s(pos), false);
		changedBlocks.clear();
		gameTime++; dayTime++;
		for (Entity e : liveEntities()) if (!e.field_70128_L && e.func_184187_bx() == null) { e.func_226286_f_(e.func_226277_ct_(), e.func_226278_cu_(), e.func_226281_cx_()); e.func_70071_h_(); }
		liveEntities();
		for (net.minecraft.tileentity.TileEntity te : new ArrayList<>(field_147482_g)) if (te instanceof net.minecraft.tileentity.ITickableTileEntity && !te.func_145837_r()) ((net.minecraft.tileentity.ITickableTileEntity) te).func_73660_a();
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.WorldTickEvent(net.minecraftforge.event.TickEvent.Phase.END, this));
	}

	/** A client's copy of this world: it takes this world's blocks now, as the chunk data sends them, and their changes each tick after. */
	public void addClientCopy(ClientWorld copy) {
		clientCopies.add(copy);
		for (BlockPos pos : blockPositions()) copy.receiveBlock(pos, func_180495_p(pos), func_175625_s(pos), true);
	}
	@Override public boolean func_180501_a(BlockPos pos, BlockState state, int flags) {
		boolean set = super.func_180501_a(pos, state, flags);
		if (set) changedBlocks.add(pos.func_185334_h());
		return set;
	}
	/** The block's clients are sent it (with its tile entity's update) on the next tick. */
	@Override public void func_184138_a(BlockPos pos, BlockState oldState, BlockState newState, int flags) { changedBlocks.add(pos.func_185334_h()); }

	@Nullable public Entity func_217461_a(UUID id) { return byUuid(id); }
	@Nullable public Entity getEntityByUuid(UUID id) { return byUuid(id); }
	public net.minecraft.util.math.BlockRayTraceResult rayTraceBlocks(net.minecraft.util.math.RayTraceContext ctx) { return func_217299_a(ctx); }
	@Override public List<ServerPlayerEntity> func_217369_A() { return func_217490_a(p -> true); }
	public List<ServerPlayerEntity> func_217490_a(Predicate<? super ServerPlayerEntity> filter) {
		List<ServerPlayerEntity> out = new ArrayList<>();
		for (Entity e : liveEntities()) if (e instanceof ServerPlayerEntity && filter.test((ServerPlayerEntity) e)) out.add((ServerPlayerEntity) e);
		return out;
	}
	/** The nearest player within the distance (any distance when negative) that the filter accepts. */
	@Nullable public PlayerEntity func_190525_a(double x, double y, double z, double distance, @Nullable Predicate<Entity> filter) {
		PlayerEntity best = null; double bestSq = -1;
		for (ServerPlayerEntity p : func_217369_A()) {
			if (filter != null && !filter.test(p)) continue;
			double d = p.func_70092_e(x, y, z);
			if ((distance < 0 || d < distance * distance) && (bestSq < 0 || d < bestSq)) { best = p; bestSq = d; }
		}
		return best;
	}
	@SuppressWarnings("unchecked")
	public <T extends Entity> List<T> func_217482_a(@Nullable EntityType<T> type, Predicate<? super T> filter) {
		List<T> out = new ArrayList<>();
		for (Entity e : liveEntities()) if ((type == null || e.func_200600_R() == type) && filter.test((T) e)) out.add((T) e);
		return out;
	}
	public Stream<Entity> getEntities() { return liveEntities().stream(); }
	public Iterable<Entity> func_241136_z_() { return liveEntities(); }
	/** Re-files the entity after it moved; entities are not filed by chunk here. */
	public void func_217464_b(Entity entity) {}

	/** Particles are not shown; the count of players they would go to is returned. */
	public <T extends IParticleData> int func_195598_a(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return func_217369_A().size(); }
	public <T extends IParticleData> boolean func_195600_a(ServerPlayerEntity player, T particle, boolean longDistance, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return player.field_70170_p == this; }

	@Override public String toString() { return "ServerLevel[" + func_234923_W_().func_240901_a_() + "]"; }
}
