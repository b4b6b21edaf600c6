/*
 * Builds each loaded dungeon definition into the overworld over many server ticks, advancing only
 * the first queued pass by a fixed block budget each tick. start() chooses whether a pass clears
 * an older build, scans the footprint or builds; onServerTick steps that pass, and finish() turns
 * a completed pass into a follow-up pass or a saved status. The pass queue, the ticketed chunks
 * and the startup flag are static state kept across ticks and reset when the server stops, while
 * status, built version and foreign count persist in Data on the overworld. The chunks the running
 * pass wants decide which chunks hold tickets.
 */
package net.mcreator.iceeramen.systems.dungeons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.server.ServerChunkProvider;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.server.TicketType;
import net.minecraft.world.storage.WorldSavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds dungeons into the overworld a budgeted slice per server tick.
 *
 * Unless forced, the footprint is first scanned without writing: any block that
 * does not look natural blocks the build and is reported. A build left over from
 * an older definition version is cleared first when a retired export exists.
 * Status and built version are kept per world in {@link Data}; the chunks a pass
 * works on are held loaded by tickets.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DungeonBuilder {

	private static final Logger LOGGER = LogManager.getLogger("IceeRamen/Dungeons");

	/** Ids of the dungeons built on startup. */
	public static final List<String> DUNGEON_IDS = Collections.singletonList("tayuya");

	/** Ticket holding the chunks a pass is working on. */
	private static final TicketType<ChunkPos> TICKET = TicketType.func_219484_a("iceeramen_dungeon_build",
		Comparator.comparingLong(ChunkPos::func_201841_a));

	/**
	 * Work units per tick: an unchanged check costs 1 and a write costs WRITE_COST, so one tick
	 * allows about 1000 writes or 12000 checks.
	 */
	private static final int BUDGET = 12000;
	private static final int WRITE_COST = 12;
	private static final int WRITE_FLAGS = 18; // send to clients, no neighbour reactions
	private static final int TICKET_DISTANCE = 1; // ticket level distance
	private static final int CHUNK_WAIT_TICKS = 200; // ticks to wait for a chunk before loading it directly

	/**
	 * Stored in Data by ordinal, so reordering these constants changes how saved worlds are read.
	 */
	public enum Status { NONE, SCANNING, BUILDING, READY, BLOCKED, CLEARING }

	enum Mode { CLEAR, SCAN, BUILD }

	/**
	 * Filled on the first server tick in DUNGEON_IDS order; an id whose definition fails to load
	 * is absent, so start() ignores it and isReady() reports false.
	 */
	private static final Map<String, DungeonDefinition> DEFINITIONS = new LinkedHashMap<>();
	/**
	 * Insertion order is the work queue. A put on an id already queued replaces its pass but keeps
	 * its place.
	 */
	private static final Map<String, Pass> PASSES = new LinkedHashMap<>();
	/**
	 * Mirrors the tickets this class has added, so updateTickets can release the ones no longer
	 * wanted.
	 */
	private static final Set<ChunkPos> TICKETED = new HashSet<>();
	private static boolean startupChecked;

	private DungeonBuilder() {
	}

	public static Map<String, DungeonDefinition> definitions() {
		return Collections.unmodifiableMap(DEFINITIONS);
	}

	public static DungeonDefinition definition(String id) {
		return DEFINITIONS.get(id);
	}

	/** Checkpoint status for an id; NONE when the id is unknown or nothing is recorded. */
	public static Status status(ServerWorld world, String id) {
		return Data.get(world).status(id);
	}

	/**
	 * A READY record left by an older definition version counts as not ready, because the saved
	 * version must also match.
	 */
	public static boolean isReady(ServerWorld world, String id) {
		DungeonDefinition def = DEFINITIONS.get(id);
		return def != null && status(world, id) == Status.READY && Data.get(world).version(id) == def.version;
	}

	/** Human progress like "build 42%", or null when nothing runs for the id. */
	public static String progress(String id) {
		Pass pass = PASSES.get(id);
		return pass == null ? null : pass.describe();
	}

	/**
	 * Queue a build. Unless force/repair, the footprint is scanned first and the
	 * build only starts if nothing foreign stands in the way.
	 */
	public static void start(ServerWorld world, String id, boolean force, boolean repair) {
		DungeonDefinition def = DEFINITIONS.get(id);
		if (def == null)
			return;
		Data data = Data.get(world);
		int saved = data.version(id);
		// Only a record with a different, non-zero saved version that was not interrupted
		// mid-build needs its old build cleared; repair skips clearing and builds over it.
		if (!repair && saved != 0 && saved != def.version && data.status(id) != Status.BUILDING) {
			DungeonDefinition old = DungeonDefinition.loadRetired(id, saved);
			if (old != null) {
				LOGGER.info("Clearing dungeon '{}' v{} (old build) before building v{}.", id, saved, def.version);
				PASSES.put(id, new Pass(old, Mode.CLEAR));
				// Status CLEARING keeps the old version, so after a restart mid-clear the startup
				// check calls start() again and the clear reruns from the first chunk.
				data.set(id, Status.CLEARING, saved, 0);
				return;
			}
			LOGGER.warn("Dungeon '{}' v{} was built in this world but has no retired export; it is NOT cleared.", id, saved);
			// Resetting to version 0 sends the code below down the fresh-footprint path, so a
			// non-forced start scans first.
			data.set(id, Status.NONE, 0, 0);
		}
		// Scanning happens only for a record never built (version 0) and not interrupted
		// mid-build. For example, version 0 with status BUILDING after a restart goes straight to
		// a build pass, which starts again from the first chunk.
		boolean scan = !force && !repair && data.version(id) == 0 && data.status(id) != Status.BUILDING;
		PASSES.put(id, new Pass(def, scan ? Mode.SCAN : Mode.BUILD));
		// The saved version is kept as it is; only a finished build pass writes the new version.
		data.set(id, scan ? Status.SCANNING : Status.BUILDING, data.version(id), 0);
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Running only in the END phase makes each pass advance once per tick.
		if (event.phase != TickEvent.Phase.END)
			return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		ServerWorld world = server == null ? null : server.func_71218_a(World.field_234918_g_);
		if (world == null)
			return;
		// Definitions are loaded and checked on the first tick of each server run, when the
		// overworld is available.
		if (!startupChecked) {
			startupChecked = true;
			loadDefinitions();
			Data data = Data.get(world);
			for (DungeonDefinition def : DEFINITIONS.values()) {
				// Records already at the current version and READY need no work.
				if (data.version(def.id) == def.version && data.status(def.id) == Status.READY)
					continue;
				if (data.status(def.id) == Status.BLOCKED && data.version(def.id) == 0) {
					// a blocked footprint is not rescanned on startup; it waits for an explicit build command
					LOGGER.warn("Dungeon '{}' is blocked by non-natural blocks in its footprint; "
						+ "check and use /icedungeon build {} force.", def.id, def.id);
					continue;
				}
				LOGGER.info("Building dungeon '{}' v{} (saved v{}).", def.id, def.version, data.version(def.id));
				// Every other record is queued, including ones left SCANNING, BUILDING or CLEARING
				// by an interrupted run.
				start(world, def.id, false, false);
			}
		}
		List<ChunkPos> wanted = new ArrayList<>();
		// only the first queued pass advances; the others wait their turn
		Iterator<Map.Entry<String, Pass>> iterator = new ArrayList<>(PASSES.entrySet()).iterator();
		if (iterator.hasNext()) {
			Map.Entry<String, Pass> entry = iterator.next();
			Pass pass = entry.getValue();
			// The pass is removed before finish() runs, so any follow-up pass that finish() queues
			// goes to the back of the queue.
			if (pass.step(world)) {
				PASSES.remove(entry.getKey());
				finish(world, pass);
			} else
				wanted.addAll(pass.wantedChunks());
		}
		// Called every tick, even with an empty list, so tickets are released as soon as no pass
		// needs them.
		updateTickets(world.func_72863_F(), wanted);
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// Only in-memory state is dropped; Data persists, so the next server run resumes through
		// the startup check.
		PASSES.clear();
		TICKETED.clear();
		startupChecked = false;
	}

	private static void loadDefinitions() {
		DEFINITIONS.clear();
		for (String id : DUNGEON_IDS) {
			// Each id is loaded separately, so a failing definition is logged and skipped without
			// stopping the others.
			try {
				DEFINITIONS.put(id, DungeonDefinition.load(id));
			} catch (Exception e) {
				LOGGER.error("Could not load dungeon '{}'", id, e);
			}
		}
	}

	private static void finish(ServerWorld world, Pass pass) {
		Data data = Data.get(world);
		if (pass.mode == Mode.CLEAR) {
			LOGGER.info("Old dungeon '{}' v{} cleared: {} blocks filled with stone.",
				pass.def.id, pass.def.version, pass.written);
			// With the record back at version 0 and NONE, the start() below scans the new
			// definition's footprint before building.
			data.set(pass.def.id, Status.NONE, 0, 0);
			start(world, pass.def.id, false, false);
			return;
		}
		boolean scanning = pass.mode == Mode.SCAN;
		if (scanning && pass.foreign > 0) {
			// The saved version is left unchanged, so a world still at version 0 stays blocked on
			// later startups until a forced build.
			data.set(pass.def.id, Status.BLOCKED, data.version(pass.def.id), pass.foreign);
			LOGGER.warn("Dungeon '{}' NOT built: {} non-natural blocks in its footprint (first at {}). "
				+ "Check the area, then /icedungeon build {} force.", pass.def.id, pass.foreign, pass.firstForeign, pass.def.id);
			return;
		}
		if (scanning) {
			LOGGER.info("Dungeon '{}' footprint is clear; building.", pass.def.id);
			Pass builder = new Pass(pass.def, Mode.BUILD);
			PASSES.put(pass.def.id, builder);
			data.set(pass.def.id, Status.BUILDING, data.version(pass.def.id), 0);
			return;
		}
		// Only here does the saved version advance to the definition's version.
		data.set(pass.def.id, Status.READY, pass.def.version, 0);
		LOGGER.info("Dungeon '{}' v{} built: {} blocks written, {} shell blocks sealed, {} reef blocks.",
			pass.def.id, pass.def.version, pass.written, pass.sealed, pass.reef);
	}

	private static void updateTickets(ServerChunkProvider provider, List<ChunkPos> wanted) {
		// Releases first and then adds, iterating over a copy because TICKETED is modified inside
		// the loop.
		for (ChunkPos chunk : new ArrayList<>(TICKETED)) {
			if (!wanted.contains(chunk)) {
				provider.func_217222_b(TICKET, chunk, TICKET_DISTANCE, chunk);
				TICKETED.remove(chunk);
			}
		}
		for (ChunkPos chunk : wanted) {
			if (TICKETED.add(chunk))
				provider.func_217228_a(TICKET, chunk, TICKET_DISTANCE, chunk);
		}
	}

	/**
	 * Blocks the scan treats as natural terrain: air, anything holding a fluid,
	 * and a fixed list of vanilla terrain blocks. Everything else counts as foreign.
	 */
	static boolean isNatural(BlockState state) {
		// Air and fluid-holding states are tested before the registry name, so a waterlogged block
		// of any kind counts as natural.
		if (state.func_196958_f() || !state.func_204520_s().func_206888_e())
			return true;
		ResourceLocation key = state.func_177230_c().getRegistryName();
		// A block with no registry name or from another namespace is foreign.
		if (key == null || !"minecraft".equals(key.func_110624_b()))
			return false;
		String path = key.func_110623_a();
		// Suffix and prefix matches cover families such as "iron_ore", "white_terracotta" and
		// "infested_stone" without listing each one.
		return path.equals("stone") || path.equals("granite") || path.equals("diorite") || path.equals("andesite")
			|| path.equals("dirt") || path.equals("coarse_dirt") || path.equals("grass_block")
			|| path.equals("podzol") || path.equals("mycelium") || path.equals("gravel")
			|| path.equals("sand") || path.equals("red_sand") || path.equals("sandstone") || path.equals("red_sandstone")
			|| path.equals("clay") || path.equals("bedrock") || path.endsWith("_ore")
			|| path.equals("obsidian") || path.equals("cobblestone") || path.equals("mossy_cobblestone")
			|| path.endsWith("terracotta")
			|| path.equals("snow_block") || path.equals("snow") || path.equals("ice")
			|| path.equals("packed_ice") || path.equals("blue_ice") || path.equals("magma_block")
			|| path.startsWith("infested_") || path.equals("seagrass") || path.equals("tall_seagrass")
			|| path.equals("kelp") || path.equals("kelp_plant");
	}

	/** Terrain the clear pass leaves in place. */
	private static boolean clearOk(BlockState state) {
		// This check does not accept air or fluids, so an air cell of the old layout is filled as
		// well.
		ResourceLocation key = state.func_177230_c().getRegistryName();
		if (key == null || !"minecraft".equals(key.func_110624_b()))
			return false;
		String path = key.func_110623_a();
		return path.equals("stone") || path.equals("granite") || path.equals("diorite") || path.equals("andesite")
			|| path.equals("dirt") || path.equals("coarse_dirt") || path.equals("clay")
			|| path.equals("bedrock") || path.endsWith("_ore") || path.startsWith("infested_");
	}

	/**
	 * A shell cell is sound when it holds a solid natural block that cannot fall;
	 * holes, fluids, loose fill and foreign blocks get sealed with stone.
	 */
	private static boolean shellOk(BlockState state) {
		// Unlike isNatural, a hole or fluid fails here even though the scan would accept it.
		if (state.func_196958_f() || !state.func_204520_s().func_206888_e())
			return false; // hole or fluid -> seal that cell
		Block block = state.func_177230_c();
		// loose fill that can fall never counts as shell
		if (block == Blocks.field_150351_n || block == Blocks.field_150354_m || block == Blocks.field_196611_F)
			return false;
		// A natural block must also pass this state test to count as sound shell.
		return isNatural(state) && state.func_200132_m();
	}

	/**
	 * One resumable walk over a sorted chunk list. chunkIndex, segmentIndex and column form the
	 * cursor kept between ticks, and segmentIndex indexes boxes in SCAN mode and segments
	 * otherwise.
	 */
	private static final class Pass {
		final DungeonDefinition def;
		final Mode mode;
		final List<ChunkPos> chunks;
		/**
		 * Shell runs regrouped by chunk key and split at chunk borders, so sealing a chunk touches
		 * only its own cells.
		 */
		final Map<Long, List<int[]>> shellByChunk = new LinkedHashMap<>();
		/**
		 * Indexes into def.reefColumns, grouped by the chunk each column stands in.
		 */
		final Map<Long, List<Integer>> reefByChunk = new LinkedHashMap<>();
		/**
		 * reefDone and shellDone are per-chunk flags, reset whenever the cursor moves to the next
		 * chunk.
		 */
		boolean reefDone;
		int reef;
		int chunkIndex;
		int segmentIndex;
		int column;
		boolean shellDone;
		/**
		 * Counts ticks, not attempts, because step() returns after each failed lookup.
		 */
		int waitTicks;
		int written;
		int sealed;
		int foreign;
		BlockPos firstForeign;

		Pass(DungeonDefinition def, Mode mode) {
			this.def = def;
			this.mode = mode;
			Set<Long> seen = new HashSet<>();
			List<ChunkPos> list = new ArrayList<>();
			// Boxes are read as {minX, minY, minZ, maxX, maxY, maxZ}. For example, a box spanning
			// x 30..40 covers chunk columns 1..2, and the arithmetic shift puts x = -1 in chunk
			// -1.
			for (int[] box : def.boxes) {
				for (int cx = box[0] >> 4; cx <= box[3] >> 4; cx++) {
					for (int cz = box[2] >> 4; cz <= box[5] >> 4; cz++) {
						if (seen.add(ChunkPos.func_77272_a(cx, cz)))
							list.add(new ChunkPos(cx, cz));
					}
				}
			}
			// Reef columns may lie outside every box, so their chunks are added to the list for
			// build passes only.
			if (mode == Mode.BUILD) {
				for (int i = 0; i < def.reefColumns.size(); i++) {
					int[] col = def.reefColumns.get(i);
					long key = ChunkPos.func_77272_a(col[0] >> 4, col[1] >> 4);
					reefByChunk.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
					if (seen.add(key))
						list.add(new ChunkPos(col[0] >> 4, col[1] >> 4));
				}
			}
			// Sorting by chunk x, then z, fixes one walk order whatever the box order, which keeps
			// the progress percentage steady.
			list.sort(Comparator.<ChunkPos>comparingInt(c -> c.field_77276_a).thenComparingInt(c -> c.field_77275_b));
			this.chunks = list;
			for (int[] run : def.shellRuns) {
				// Splits each run {x, y, z, length} along x at chunk borders. For example, x = 14
				// with length 5 becomes {14, y, z, 2} and {16, y, z, 3}.
				for (int x = run[0]; x < run[0] + run[3]; ) {
					int end = Math.min(run[0] + run[3], ((x >> 4) + 1) << 4);
					long key = ChunkPos.func_77272_a(x >> 4, run[2] >> 4);
					shellByChunk.computeIfAbsent(key, k -> new ArrayList<>()).add(new int[]{x, run[1], run[2], end - x});
					x = end;
				}
			}
		}

		List<ChunkPos> wantedChunks() {
			// Wanting the current and the next chunk lets the next one load while the current one
			// is worked.
			List<ChunkPos> out = new ArrayList<>(2);
			for (int i = chunkIndex; i < Math.min(chunks.size(), chunkIndex + 2); i++)
				out.add(chunks.get(i));
			return out;
		}

		String describe() {
			// Counts whole chunks done with integer division; 5 of 12 chunks shows 41%.
			int pct = chunks.isEmpty() ? 100 : chunkIndex * 100 / chunks.size();
			return mode.name().toLowerCase() + " " + pct + "%";
		}

		/** Advance within budget; true when the whole pass is done. */
		boolean step(ServerWorld world) {
			int budget = BUDGET;
			BlockPos.Mutable pos = new BlockPos.Mutable();
			// One tick can finish several chunks while budget remains.
			while (budget > 0) {
				if (chunkIndex >= chunks.size())
					return true;
				ChunkPos cp = chunks.get(chunkIndex);
				Chunk chunk = world.func_72863_F().func_225313_a(cp.field_77276_a, cp.field_77275_b);
				if (chunk == null) {
					// The chunk is loaded directly on the 200th tick without it.
					if (++waitTicks < CHUNK_WAIT_TICKS)
						return false; // wait for the ticket to load it
					// waited too long: load it directly
					chunk = world.func_212866_a_(cp.field_77276_a, cp.field_77275_b);
				}
				waitTicks = 0;
				// The chunk's block bounds are used as inclusive limits by the clipping below.
				int x0 = cp.func_180334_c(), z0 = cp.func_180333_d();
				int x1 = cp.func_180332_e(), z1 = cp.func_180330_f();
				if (mode == Mode.SCAN)
					budget = scanChunk(chunk, pos, x0, z0, x1, z1, budget);
				else if (mode == Mode.CLEAR)
					budget = buildChunk(world, chunk, pos, x0, z0, x1, z1, budget);
				else {
					// Sealing runs to the end for the chunk even if it overshoots the budget; the
					// flag stops it from running again when the chunk resumes next tick.
					if (!shellDone) {
						budget = sealChunk(world, chunk, pos, cp, budget);
						shellDone = true;
					}
					budget = buildChunk(world, chunk, pos, x0, z0, x1, z1, budget);
					// reef cells go in once the chunk's segments are done
					if (segmentIndex >= def.segments.size() && !reefDone) {
						budget = reefChunk(world, chunk, pos, cp, budget);
						reefDone = true;
					}
				}
				int parts = mode == Mode.SCAN ? def.boxes.size() : def.segments.size();
				// The chunk is left only when all its parts are done and, for a build pass, its
				// reef is placed; otherwise the same chunk resumes next tick from the saved
				// segment and column.
				if (segmentIndex >= parts && (mode != Mode.BUILD || reefDone)) {
					chunkIndex++;
					segmentIndex = 0;
					column = 0;
					shellDone = false;
					reefDone = false;
				}
			}
			return chunkIndex >= chunks.size();
		}

		private int scanChunk(Chunk chunk, BlockPos.Mutable pos, int x0, int z0, int x1, int z1, int budget) {
			while (budget > 0 && segmentIndex < def.boxes.size()) {
				int[] box = def.boxes.get(segmentIndex);
				// Clips the box to this chunk; a box that misses the chunk is skipped without
				// spending budget.
				int bx0 = Math.max(x0, box[0]), bx1 = Math.min(x1, box[3]);
				int bz0 = Math.max(z0, box[2]), bz1 = Math.min(z1, box[5]);
				if (bx0 > bx1 || bz0 > bz1) {
					segmentIndex++;
					continue;
				}
				int w = bx1 - bx0 + 1;
				int columns = w * (bz1 - bz0 + 1);
				while (budget > 0 && column < columns) {
					// Column index to position, row by row along x. For example, with w = 4,
					// column 6 gives x = bx0 + 2 and z = bz0 + 1.
					int x = bx0 + column % w, z = bz0 + column / w;
					for (int y = box[1]; y <= box[4]; y++) {
						pos.func_181079_c(x, y, z);
						// The post-increment test records the position only for the first foreign
						// block.
						if (!isNatural(chunk.func_180495_p(pos)) && foreign++ == 0)
							firstForeign = pos.func_185334_h();
					}
					// A whole column is read before the budget is charged, so a column is never
					// split across ticks.
					budget -= (box[4] - box[1] + 1); // cheap: no writes
					column++;
				}
				if (column >= columns) {
					segmentIndex++;
					column = 0;
				}
			}
			return budget;
		}

		/** Fills the unsound shell cells of this chunk with stone. */
		private int sealChunk(ServerWorld world, Chunk chunk, BlockPos.Mutable pos, ChunkPos cp, int budget) {
			// The map key is the chunk's packed long, matching how the constructor grouped the
			// runs.
			List<int[]> runs = shellByChunk.get(cp.func_201841_a());
			if (runs == null)
				return budget;
			BlockState stone = net.minecraft.block.Blocks.field_150348_b.func_176223_P();
			for (int[] run : runs) {
				for (int x = run[0]; x < run[0] + run[3]; x++) {
					pos.func_181079_c(x, run[1], run[2]);
					// A sound cell costs 1 and a sealed cell costs WRITE_COST.
					if (!shellOk(chunk.func_180495_p(pos))) {
						world.func_180501_a(pos, stone, WRITE_FLAGS);
						sealed++;
						budget -= WRITE_COST;
					} else
						budget--;
				}
			}
			return budget;
		}

		/** Places the reef cells of this chunk's reef columns where the spot is free for them. */
		private int reefChunk(ServerWorld world, Chunk chunk, BlockPos.Mutable pos, ChunkPos cp, int budget) {
			List<Integer> cols = reefByChunk.get(cp.func_201841_a());
			if (cols == null)
				return budget;
			for (Integer entryIndex : cols) {
				int index = entryIndex;
				int[] col = def.reefColumns.get(index);
				short[] cells = def.reefCells.get(index);
				for (int i = 0; i < cells.length; i++) {
					// A zero cell means the column has no reef block at that height.
					if (cells[i] == 0)
						continue;
					// Masking reads the short as unsigned, so values above 32767 stay positive.
					BlockState target = def.reefState(cells[i] & 0xFFFF);
					// A reef column is read as {x, z, baseY}, and cell i sits i blocks above
					// baseY.
					pos.func_181079_c(col[0], col[2] + i, col[1]);
					BlockState current = chunk.func_180495_p(pos);
					boolean water = current.func_204520_s().func_206884_a(net.minecraft.tags.FluidTags.field_206959_a);
					// Open means air, water, or one of the four listed blocks.
					boolean open = current.func_196958_f() || water || current.func_177230_c() == Blocks.field_203198_aQ || current.func_177230_c() == Blocks.field_203199_aR || current.func_177230_c() == Blocks.field_203214_jx || current.func_177230_c() == Blocks.field_203215_jy;
					// fluid-holding targets only go into water; the rest into any open cell
					boolean coral = !target.func_204520_s().func_206888_e();
					if (coral ? water : open) {
						// A cell that already holds the target is not written again.
						if (current != target) {
							world.func_180501_a(pos, target, WRITE_FLAGS);
							reef++;
							budget -= WRITE_COST;
						}
					} else
						budget--;
				}
			}
			return budget;
		}

		private int buildChunk(ServerWorld world, Chunk chunk, BlockPos.Mutable pos, int x0, int z0, int x1, int z1, int budget) {
			while (budget > 0 && segmentIndex < def.segments.size()) {
				DungeonDefinition.Segment seg = def.segments.get(segmentIndex);
				// A segment that misses this chunk is skipped without spending budget.
				if (!seg.overlapsColumn(x0, z0, x1, z1)) {
					segmentIndex++;
					continue;
				}
				// Clips the segment's footprint to this chunk in world coordinates; lx and lz
				// below turn those into segment-local ones.
				int sx0 = Math.max(x0, seg.origin.func_177958_n()), sx1 = Math.min(x1, seg.origin.func_177958_n() + seg.width - 1);
				int sz0 = Math.max(z0, seg.origin.func_177952_p()), sz1 = Math.min(z1, seg.origin.func_177952_p() + seg.depth - 1);
				int w = sx1 - sx0 + 1;
				int columns = w * (sz1 - sz0 + 1);
				while (budget > 0 && column < columns) {
					int x = sx0 + column % w, z = sz0 + column / w;
					int lx = x - seg.origin.func_177958_n(), lz = z - seg.origin.func_177952_p();
					for (int ly = 0; ly < seg.height; ly++) {
						int cell = seg.cell(lx, ly, lz);
						if (cell == 0)
							continue; // empty cell: leave the block as it is
						pos.func_181079_c(x, seg.origin.func_177956_o() + ly, z);
						BlockState target;
						if (mode == Mode.CLEAR) {
							if (clearOk(chunk.func_180495_p(pos))) {
								budget--; // cheap: terrain passes untouched
								continue;
							}
							// Uses world x and z with local ly, so a rerun of the clear gives the
							// same pattern. For example, x = 1, ly = 0, z = 0 gives 31 & 7 = 7,
							// which is stone.
							target = ((x * 31 + ly * 17 + z * 13) & 7) == 0
								? net.minecraft.block.Blocks.field_196656_g.func_176223_P() // about one cell in eight
								: net.minecraft.block.Blocks.field_150348_b.func_176223_P();
						} else
							target = seg.state(cell);
						// States are compared by identity; an unchanged cell costs 1 instead of
						// WRITE_COST.
						if (chunk.func_180495_p(pos) != target) {
							world.func_180501_a(pos, target, WRITE_FLAGS);
							written++;
							budget -= WRITE_COST;
						} else
							budget--;
					}
					column++;
				}
				if (column >= columns) {
					segmentIndex++;
					column = 0;
				}
			}
			return budget;
		}
	}

	/** Per-dungeon status, built version and foreign count, saved with the overworld's data. */
	public static final class Data extends WorldSavedData {
		static final String NAME = "iceeramen_dungeons";
		/**
		 * Each entry is {version, status ordinal, foreign count}; version 0 means never built.
		 */
		private final Map<String, int[]> entries = new LinkedHashMap<>();

		public Data() {
			super(NAME);
		}

		static Data get(ServerWorld world) {
			// Records always go to the overworld's storage whatever world is passed, falling back
			// to the given world when there is no overworld.
			ServerWorld overworld = world.func_73046_m() == null ? world : world.func_73046_m().func_71218_a(World.field_234918_g_);
			if (overworld == null)
				overworld = world;
			return overworld.func_217481_x().func_215752_a(Data::new, NAME);
		}

		int version(String id) {
			int[] info = entries.get(id);
			return info == null ? 0 : info[0];
		}

		Status status(String id) {
			int[] info = entries.get(id);
			// Clamps a saved ordinal into range, so 9 reads as CLEARING and -1 as NONE.
			return info == null ? Status.NONE : Status.values()[Math.max(0, Math.min(Status.values().length - 1, info[1]))];
		}

		int foreign(String id) {
			int[] info = entries.get(id);
			return info == null ? 0 : info[2];
		}

		void set(String id, Status status, int version, int foreign) {
			// Each call stores a fresh array, replacing all three values together.
			entries.put(id, new int[]{version, status.ordinal(), foreign});
			func_76185_a();
		}

		@Override
		public void func_76184_a(CompoundNBT nbt) {
			entries.clear();
			// Rebuilds the map from scratch, one compound per id key.
			for (String id : nbt.func_150296_c()) {
				CompoundNBT entry = nbt.func_74775_l(id);
				entries.put(id, new int[]{entry.func_74762_e("Version"), entry.func_74762_e("Status"), entry.func_74762_e("Foreign")});
			}
		}

		@Override
		public CompoundNBT func_189551_b(CompoundNBT nbt) {
			// Writes each id as a compound with Version, Status and Foreign ints, the same keys
			// that loading reads.
			for (Map.Entry<String, int[]> entry : entries.entrySet()) {
				CompoundNBT compound = new CompoundNBT();
				compound.func_74768_a("Version", entry.getValue()[0]);
				compound.func_74768_a("Status", entry.getValue()[1]);
				compound.func_74768_a("Foreign", entry.getValue()[2]);
				nbt.func_218657_a(entry.getKey(), compound);
			}
			return nbt;
		}
	}
}
