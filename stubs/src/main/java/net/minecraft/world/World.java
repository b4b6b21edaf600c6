// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.World (with Forge's additions), only the members the mod calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.fluid.FluidState;
import net.minecraft.item.crafting.RecipeManager;
import net.minecraft.particles.IParticleData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.registry.Registry;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.border.WorldBorder;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.ChunkStatus;
import net.minecraft.world.chunk.IChunk;
import net.minecraft.world.gen.Heightmap;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;

/**
 * A world as plain state: the entities added to it (by id and UUID), the block states and tile entities set in it,
 * its game and day time, random, rules, difficulty and border. Sounds and particles are dropped; there is no physics.
 */
public abstract class World implements IWorld {
	public static final RegistryKey<World> field_234918_g_ = RegistryKey.func_240903_a_(Registry.field_239699_ae_, new ResourceLocation("overworld"));
	public static final RegistryKey<World> OVERWORLD = field_234918_g_;

	public final boolean field_72995_K;
	public final Random field_73012_v = new Random();
	public final Random rand = field_73012_v;

	private final RegistryKey<World> dimension;
	private final DimensionType dimensionType = new DimensionType();
	private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
	private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
	private final Map<BlockPos, BlockState> blocks = new HashMap<>();
	private final Map<BlockPos, TileEntity> tileEntities = new HashMap<>();
	/** The loaded tile entities (a live view). */
	public final java.util.Collection<TileEntity> field_147482_g = java.util.Collections.unmodifiableCollection(tileEntities.values());
	private final GameRules gameRules = new GameRules();
	private final WorldBorder border = new WorldBorder();
	private final Biome biome;
	private Difficulty difficulty = Difficulty.NORMAL;
	protected long gameTime, dayTime;
	private double maxEntityRadius = 2.0;
	private final RecipeManager recipes = new RecipeManager();

	protected World(RegistryKey<World> dimension, boolean remote, Biome biome) {
		this.dimension = dimension; this.field_72995_K = remote; this.biome = biome;
	}

	// ---- identity, time, rules ----
	public RegistryKey<World> func_234923_W_() { return dimension; }
	public DimensionType func_230315_m_() { return dimensionType; }
	@Override public boolean func_201670_d() { return field_72995_K; }
	@Nullable public MinecraftServer func_73046_m() { return null; }
	public long func_82737_E() { return gameTime; }
	public long getGameTime() { return gameTime; }
	public long func_241851_ab() { return dayTime; }
	public GameRules func_82736_K() { return gameRules; }
	public Difficulty func_175659_aa() { return difficulty; }
	public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
	public WorldBorder func_175723_af() { return border; }
	public int func_217301_I() { return 256; }
	public static boolean func_189509_E(BlockPos pos) { return pos.func_177956_o() < 0 || pos.func_177956_o() >= 256; }
	/**
	 * This stub gives every position the one biome passed to the constructor, while the host looks
	 * up the biome at each position.
	 */
	public Biome func_226691_t_(BlockPos pos) { return biome; }
	public RecipeManager func_199532_z() { return recipes; }

	// ---- entities ----
	/** Adds the entity (false when it is removed, its UUID is already here, or Forge's EntityJoinWorldEvent is cancelled). */
	public boolean func_217376_c(Entity entity) {
		if (entity == null || entity.field_70128_L) return false;
		Entity same = entitiesByUuid.get(entity.func_110124_au());
		if (same != null && same != entity && !same.field_70128_L) return false;
		if (MinecraftForge.EVENT_BUS.post(new EntityJoinWorldEvent(entity, this))) return false;
		entity.field_70170_p = this;
		entitiesById.put(entity.func_145782_y(), entity);
		entitiesByUuid.put(entity.func_110124_au(), entity);
		entity.onAddedToWorld();
		return true;
	}
	public boolean addEntity(Entity entity) { return func_217376_c(entity); }
	public boolean addFreshEntity(Entity entity) { return func_217376_c(entity); }
	/** Takes the entity out of this world (it stays as it is otherwise). */
	public void removeEntity(Entity entity) {
		if (entitiesById.remove(entity.func_145782_y()) != null) gone(entity);
	}
	private void gone(Entity e) {
		entitiesByUuid.remove(e.func_110124_au());
		MinecraftForge.EVENT_BUS.post(new EntityLeaveWorldEvent(e, this));
		e.onRemovedFromWorld();
	}
	/** The entities here, dropping those flagged removed. */
	protected List<Entity> liveEntities() {
		List<Entity> out = new ArrayList<>(entitiesById.size()), dead = new ArrayList<>();
		for (Entity e : entitiesById.values()) (e.field_70128_L ? dead : out).add(e);
		for (Entity e : dead) if (entitiesById.remove(e.func_145782_y()) != null) gone(e);
		return out;
	}
	@Nullable public Entity func_73045_a(int id) { Entity e = entitiesById.get(id); return e == null || e.field_70128_L ? null : e; }
	@Nullable protected Entity byUuid(UUID id) { Entity e = id == null ? null : entitiesByUuid.get(id); return e == null || e.field_70128_L ? null : e; }
	@Override public List<? extends PlayerEntity> func_217369_A() {
		List<PlayerEntity> out = new ArrayList<>();
		for (Entity e : liveEntities()) if (e instanceof PlayerEntity) out.add((PlayerEntity) e);
		return out;
	}
	@Nullable public PlayerEntity func_217371_b(UUID id) { Entity e = byUuid(id); return e instanceof PlayerEntity ? (PlayerEntity) e : null; }

	@SuppressWarnings("unchecked")
	public <T extends Entity> List<T> func_175647_a(Class<? extends T> type, AxisAlignedBB box, @Nullable Predicate<? super T> filter) {
		List<T> out = new ArrayList<>();
		for (Entity e : liveEntities())
			if (type.isInstance(e) && e.func_174813_aQ().func_72326_a(box) && (filter == null || filter.test((T) e))) out.add((T) e);
		return out;
	}
	public <T extends Entity> List<T> func_217357_a(Class<? extends T> type, AxisAlignedBB box) { return func_175647_a(type, box, null); }
	public <T extends Entity> List<T> func_225316_b(Class<? extends T> type, AxisAlignedBB box, @Nullable Predicate<? super T> filter) { return func_175647_a(type, box, filter); }
	public List<Entity> func_175674_a(@Nullable Entity except, AxisAlignedBB box, @Nullable Predicate<? super Entity> filter) {
		List<Entity> out = new ArrayList<>();
		for (Entity e : liveEntities()) if (e != except && e.func_174813_aQ().func_72326_a(box) && (filter == null || filter.test(e))) out.add(e);
		return out;
	}
	/** Entities whose position is in the chunk. */
	public List<Entity> entitiesInChunk(ChunkPos pos) {
		List<Entity> out = new ArrayList<>();
		for (Entity e : liveEntities()) if (MathHelper.func_76128_c(e.func_226277_ct_()) >> 4 == pos.field_77276_a && MathHelper.func_76128_c(e.func_226281_cx_()) >> 4 == pos.field_77275_b) out.add(e);
		return out;
	}
	public Collection<PartEntity<?>> getPartEntities() { return Collections.emptyList(); }
	public double getMaxEntityRadius() { return maxEntityRadius; }
	public double increaseMaxEntityRadius(double r) { if (r > maxEntityRadius) maxEntityRadius = r; return maxEntityRadius; }
	/** Sends a status byte to the entity's watchers; nothing watches here. */
	public void func_72960_a(Entity entity, byte state) {}

	// ---- blocks ----
	@Override public BlockState func_180495_p(BlockPos pos) { BlockState s = blocks.get(pos); return s != null ? s : Blocks.field_150350_a.func_176223_P(); }
	@Override public FluidState func_204610_c(BlockPos pos) { return func_180495_p(pos).func_204520_s(); }
	/** Sets the block state (air removes it); false outside the build height. A changed block drops its tile entity, and a block that has one gets a new one, as in the host's chunk. */
	public boolean func_180501_a(BlockPos pos, BlockState state, int flags) {
		// Flags are ignored, and true is returned even when the state is unchanged; the host
		// returns false in that case and sends block updates and neighbour changes as the flags
		// ask.
		if (func_189509_E(pos)) return false;
		BlockPos key = pos.func_185334_h();
		BlockState old = func_180495_p(key);
		if (state == null || state.func_177230_c() == Blocks.field_150350_a) blocks.remove(key); else blocks.put(key, state);
		if (state == null || old.func_177230_c() != state.func_177230_c()) {
			if (old.hasTileEntity()) tileEntities.remove(key);
			TileEntity created = state != null && state.hasTileEntity() ? state.func_177230_c().createTileEntity(state, this) : null;
			if (created != null) { created.func_226984_a_(this, key); tileEntities.put(key, created); }
		}
		return true;
	}
	/**
	 * This stub always sets air, while the host puts back the block of the fluid state there, so
	 * removing a waterlogged block leaves water.
	 */
	public boolean func_217377_a(BlockPos pos, boolean isMoving) { return func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), 3); }
	/**
	 * Any stored state counts as not air here, so cave air set with func_180501_a is not air; the
	 * host asks the state's isAir.
	 */
	public boolean func_175623_d(BlockPos pos) { return !blocks.containsKey(pos); }
	/** The positions of the blocks set here. */
	protected Set<BlockPos> blockPositions() { return new HashSet<>(blocks.keySet()); }
	public void func_184138_a(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
	@Override @Nullable public TileEntity func_175625_s(BlockPos pos) { return tileEntities.get(pos); }
	public void func_175690_a(BlockPos pos, @Nullable TileEntity te) { if (te == null) tileEntities.remove(pos.func_185334_h()); else tileEntities.put(pos.func_185334_h(), te); }
	/** Positions of the tile entities in the chunk. */
	public Set<BlockPos> tileEntitiesInChunk(ChunkPos pos) {
		Set<BlockPos> out = new HashSet<>();
		for (BlockPos p : tileEntities.keySet()) if (p.func_177958_n() >> 4 == pos.field_77276_a && p.func_177952_p() >> 4 == pos.field_77275_b) out.add(p);
		return out;
	}
	/**
	 * Every position counts as loaded here, even one outside the world; the host returns false for
	 * invalid positions and unloaded chunks.
	 */
	public boolean func_175667_e(BlockPos pos) { return true; }
	public boolean isAreaLoaded(BlockPos center, int range) { return true; }
	public boolean func_175707_a(BlockPos from, BlockPos to) { return true; }
	/**
	 * This stub makes a new Chunk on each call, so two calls give distinct objects, while the host
	 * returns the same loaded chunk.
	 */
	public Chunk func_212866_a_(int x, int z) { return new Chunk(this, new ChunkPos(x, z)); }
	public Chunk func_175726_f(BlockPos pos) { return func_212866_a_(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4); }
	@Nullable public IChunk func_217353_a(int x, int z, ChunkStatus status, boolean require) { return func_212866_a_(x, z); }
	/** One above the highest block set in the column (0 when none). */
	public int func_201676_a(Heightmap.Type type, int x, int z) {
		// The heightmap type is ignored here, so any stored block raises the top, while the host's
		// heightmaps skip blocks that their type does not count.
		int top = 0;
		for (BlockPos p : blocks.keySet()) if (p.func_177958_n() == x && p.func_177952_p() == z) top = Math.max(top, p.func_177956_o() + 1);
		return top;
	}
	public BlockPos func_205770_a(Heightmap.Type type, BlockPos pos) { return new BlockPos(pos.func_177958_n(), func_201676_a(type, pos.func_177958_n(), pos.func_177952_p()), pos.func_177952_p()); }
	public boolean func_226660_f_(BlockPos pos) { return pos.func_177956_o() >= func_201676_a(Heightmap.Type.MOTION_BLOCKING, pos.func_177958_n(), pos.func_177952_p()); }

	// ---- collisions and ray traces (against the blocks set here; entities are not in them) ----
	/** The first collision box of a block set along the segment, walking its cells in order (as the host's trace); else a miss at its end. */
	public BlockRayTraceResult func_217299_a(RayTraceContext ctx) {
		// The context's block and fluid modes are ignored here, so the collision shapes of set
		// blocks are always used and fluids are never hit; the host picks the shape by the block
		// mode and can hit fluids.
		Vector3d from = ctx.func_222253_b(), end = ctx.func_222250_a(), d = from.func_178788_d(end);
		double[] o = {from.field_72450_a, from.field_72448_b, from.field_72449_c}, v = {-d.field_72450_a, -d.field_72448_b, -d.field_72449_c};
		int[] cell = new int[3], step = new int[3];
		double[] next = new double[3], delta = new double[3];
		for (int a = 0; a < 3; a++) {
			cell[a] = MathHelper.func_76128_c(o[a]);
			step[a] = v[a] > 0 ? 1 : v[a] < 0 ? -1 : 0;
			delta[a] = step[a] == 0 ? Double.MAX_VALUE : Math.abs(1.0D / v[a]);
			next[a] = step[a] == 0 ? Double.MAX_VALUE : (step[a] > 0 ? cell[a] + 1 - o[a] : o[a] - cell[a]) * delta[a];
		}
		for (double t = 0; t <= 1.0D; ) {
			BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
			BlockState state = blocks.get(pos);
			double best = 2; int axis = -1;
			if (state != null)
				for (AxisAlignedBB box : state.func_196952_d(this, pos).func_197756_d()) {
					double[] lo = {box.field_72340_a + cell[0], box.field_72338_b + cell[1], box.field_72339_c + cell[2]}, hi = {box.field_72336_d + cell[0], box.field_72337_e + cell[1], box.field_72334_f + cell[2]};
					double near = 0, far = 1; int in = -1;
					for (int a = 0; a < 3 && near <= far; a++) {
						if (step[a] == 0) { if (o[a] < lo[a] || o[a] > hi[a]) far = -1; continue; }
						double t1 = ((step[a] > 0 ? lo[a] : hi[a]) - o[a]) / v[a], t2 = ((step[a] > 0 ? hi[a] : lo[a]) - o[a]) / v[a];
						if (t1 > near) { near = t1; in = a; }
						far = Math.min(far, t2);
					}
					if (near <= far && near < best) { best = near; axis = in; }
				}
			if (best <= 1.0D) {
				Direction face = axis < 0 ? facing(d) : axis == 0 ? (step[0] > 0 ? Direction.WEST : Direction.EAST)
						: axis == 1 ? (step[1] > 0 ? Direction.DOWN : Direction.UP) : (step[2] > 0 ? Direction.NORTH : Direction.SOUTH);
				return new BlockRayTraceResult(new Vector3d(o[0] + v[0] * best, o[1] + v[1] * best, o[2] + v[2] * best), face, pos, axis < 0);
			}
			int a = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
			t = next[a];
			next[a] += delta[a];
			cell[a] += step[a];
		}
		return BlockRayTraceResult.func_216352_a(end, facing(d), new BlockPos(end));
	}
	private static Direction facing(Vector3d d) {
		Direction best = Direction.NORTH; double max = -1;
		for (Direction f : Direction.values()) { double dot = d.field_72450_a * f.func_82601_c() + d.field_72448_b * f.func_96559_d() + d.field_72449_c * f.func_82599_e(); if (dot > max) { max = dot; best = f; } }
		return best;
	}
	/** No collision box of a block set here meets the box. */
	public boolean func_226665_a__(@Nullable Entity entity, AxisAlignedBB box) { return !func_226666_b_(entity, box).findAny().isPresent(); }
	/**
	 * This always returns true, so entities never block here, while the host tests the entity
	 * against other entities' collision boxes.
	 */
	public boolean func_226669_j_(Entity entity) { return true; }
	/**
	 * This always returns true, even where blocks set here meet the box and unlike func_226665_a__
	 * here; the host's version tests both blocks and entities.
	 */
	public boolean func_234865_b_(@Nullable Entity entity, AxisAlignedBB box, Predicate<Entity> filter) { return true; }
	/** The collision shapes of the blocks set in the box (each at its position), as far as they reach into the box. */
	public Stream<VoxelShape> func_226666_b_(@Nullable Entity entity, AxisAlignedBB box) {
		List<VoxelShape> out = new ArrayList<>();
		// The box's cells (one block of margin) are walked, as the host does; a box of more cells than blocks set looks through the blocks set.
		int x0 = MathHelper.func_76128_c(box.field_72340_a) - 1, y0 = MathHelper.func_76128_c(box.field_72338_b) - 1, z0 = MathHelper.func_76128_c(box.field_72339_c) - 1;
		int x1 = MathHelper.func_76143_f(box.field_72336_d), y1 = MathHelper.func_76143_f(box.field_72337_e), z1 = MathHelper.func_76143_f(box.field_72334_f);
		List<BlockPos> cells = new ArrayList<>();
		if ((double) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) <= blocks.size()) {
			for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) if (blocks.containsKey(new BlockPos(x, y, z))) cells.add(new BlockPos(x, y, z));
		} else cells.addAll(blocks.keySet());
		for (BlockPos p : cells) {
			if (p.func_177958_n() + 2 <= box.field_72340_a || p.func_177958_n() - 1 >= box.field_72336_d || p.func_177956_o() + 2 <= box.field_72338_b
					|| p.func_177956_o() - 1 >= box.field_72337_e || p.func_177952_p() + 2 <= box.field_72339_c || p.func_177952_p() - 1 >= box.field_72334_f) continue;
			VoxelShape shape = blocks.get(p).func_196952_d(this, p).func_197751_a(p.func_177958_n(), p.func_177956_o(), p.func_177952_p());
			for (AxisAlignedBB part : shape.func_197756_d()) if (part.func_72326_a(box)) { out.add(shape); break; }
		}
		return out.stream();
	}
	/**
	 * This always returns false, even where water or lava is set in the box, while the host checks
	 * the fluid states inside it.
	 */
	public boolean func_72953_d(AxisAlignedBB box) { return false; }

	// ---- sounds and particles (dropped) ----
	public void func_184148_a(@Nullable PlayerEntity player, double x, double y, double z, SoundEvent sound, SoundCategory category, float volume, float pitch) {}
	public void playSound(@Nullable PlayerEntity player, double x, double y, double z, SoundEvent sound, SoundCategory category, float volume, float pitch) {}
	public void func_184133_a(@Nullable PlayerEntity player, BlockPos pos, SoundEvent sound, SoundCategory category, float volume, float pitch) {}
	public void func_217384_a(@Nullable PlayerEntity player, Entity entity, SoundEvent sound, SoundCategory category, float volume, float pitch) {}
	public void func_184134_a(double x, double y, double z, SoundEvent sound, SoundCategory category, float volume, float pitch, boolean distanceDelay) {}
	public void func_195594_a(IParticleData particle, double x, double y, double z, double dx, double dy, double dz) {}
	public void func_195590_a(IParticleData particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {}
}
