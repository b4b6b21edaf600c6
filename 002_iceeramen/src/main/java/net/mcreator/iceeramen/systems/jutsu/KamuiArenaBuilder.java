package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.item.ExperienceOrbEntity;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.border.WorldBorder;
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
 * Server-side owner of the Kamui space's world presence:
 * <ul>
 * <li>generates the deterministic geometry column-by-column through a small
 *     per-tick write budget;</li>
 * <li>keeps the whole footprint chunk-loaded once the build is complete;</li>
 * <li>records completion in a world-saved-data version, persists a dirty flag,
 *     and repairs the build at the next server start when that flag is set.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KamuiArenaBuilder {
	/** Height of the arena volume in blocks. */
	static final int HEIGHT = 75;

	private static final Logger LOGGER = LogManager.getLogger("IceeRamen/KamuiArena");

	/**
	 * This ticket type is separate from KEEP_LOADED_TICKET so build and hold tickets can be
	 * released without dropping the permanent level-0 tickets.
	 */
	private static final TicketType<ChunkPos> ARENA_TICKET = TicketType.func_219484_a("iceeramen_kamui_arena",
			Comparator.comparingLong(ChunkPos::func_201841_a));
	private static final TicketType<ChunkPos> KEEP_LOADED_TICKET = TicketType.func_219484_a("iceeramen_kamui_arena_keep",
			Comparator.comparingLong(ChunkPos::func_201841_a));
	/**
	 * Set once the permanent tickets are added, so they go in only once per server run. It is
	 * reset on server stop.
	 */
	private static boolean keptLoaded = false;

	/** The footprint chunks in a fixed order (x outer, z inner) — both the
	 *  builder and the keep-loaded set walk this exact list. */
	private static final List<ChunkPos> ARENA_CHUNKS = createArenaChunks();

	/**
	 * A block that already matches costs 1 and a write costs WRITE_COST. So one tick does at most
	 * 8192 checks or 512 writes. The budget is only checked between columns, so a 75-block column
	 * always finishes and the budget can go negative by up to 75 × 16.
	 */
	private static final int CHECK_BUDGET = 8192;
	private static final int WRITE_COST = 16;
	/**
	 * Ticks to wait for a ticketed chunk load before loading it synchronously, which blocks the
	 * server thread.
	 */
	private static final int CHUNK_WAIT_TICKS = 200;
	private static final int WRITE_FLAGS = 18;
	/**
	 * Used both as the ticket level and as the look-ahead count in wantedChunks. Adding and
	 * removing a ticket must use the same value.
	 */
	private static final int TICKET_DISTANCE = 2;

	private static Pass pass = null;
	private static boolean startupChecked = false;
	private static boolean repairQueued = false;
	/**
	 * MIN_VALUE means no hold is active.
	 */
	private static long holdUntilGameTime = Long.MIN_VALUE;
	/**
	 * Mirrors the ARENA_TICKET tickets this class holds, so each one is added once and removed
	 * once.
	 */
	private static final Set<ChunkPos> TICKETED = new HashSet<>();

	private KamuiArenaBuilder() {
	}

	/** True once the current layout version has been built. */
	public static boolean isReady(ServerWorld world) {
		return world != null && Data.get(world).builtVersion == KamuiArenaLayout.LAYOUT_VERSION;
	}

	/** Keeps the footprint chunks loaded for a fixed number of game ticks. */
	public static void holdChunks(ServerWorld world, int ticks) {
		if (world == null || ticks <= 0)
			return;
		// max keeps a shorter request from cutting an existing hold short.
		holdUntilGameTime = Math.max(holdUntilGameTime, world.func_82737_E() + ticks);
		ensureTickets(world.func_72863_F(), ARENA_CHUNKS);
	}

	/** Sets the persisted dirty flag so the next server start repairs the space. */
	public static void markDirty(ServerWorld world) {
		Data data = Data.get(world);
		// Only a false-to-true change marks the saved data for saving.
		if (!data.dirty) {
			data.dirty = true;
			data.func_76185_a();
		}
	}

	/** Queues a repair pass; it starts once nobody is inside the space. */
	public static void requestRepair() {
		repairQueued = true;
	}

	// -- block provider -------------------------------------------------------

	/** The canonical state for one coordinate: shell and pillars follow the
	 *  static layout; everything else is air. */
	static BlockState expectedState(int top, boolean shell, int y) {
		// Shell, meaning walls, floor and ceiling, wins over pillar stone. Plaza columns return
		// PLAZA_TOP_Y from columnTop, so they are solid stone from PILLAR_BASE_Y up to 212.
		if (shell || y == KamuiArenaLayout.SHELL_FLOOR_Y || y == KamuiArenaLayout.SHELL_CEILING_Y)
			return KamuiArenaBlocks.voidState();
		if (top >= 0 && y >= KamuiArenaLayout.PILLAR_BASE_Y && y <= top)
			return KamuiArenaBlocks.stoneState();
		return Blocks.field_150350_a.func_176223_P();
	}

	// -- server tick: build state machine -------------------------------------

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		ServerWorld world = server == null ? null : server.func_71218_a(World.field_234918_g_);
		if (world == null)
			return;

		// First tick after start: build when the saved version is outdated,
		// otherwise queue a repair if the previous session left the flag set.
		if (!startupChecked) {
			startupChecked = true;
			Data data = Data.get(world);
			// A saved version of 0 means never built. Only then does the pass count foreign
			// blocks. This build is not gated on occupancy, unlike a repair.
			if (data.builtVersion != KamuiArenaLayout.LAYOUT_VERSION) {
				LOGGER.info("Building Kamui space layout v{} (saved v{}).", KamuiArenaLayout.LAYOUT_VERSION, data.builtVersion);
				pass = new Pass(data.builtVersion == 0);
			} else if (data.dirty) {
				repairQueued = true;
			}
		}
		// A queued repair only starts once nobody is inside.
		if (pass == null && repairQueued && !KamuiSpace.isArenaOccupied()) {
			repairQueued = false;
			// Stray entities are cleared once, before the repair pass starts.
			clearStrayEntities(world);
			pass = new Pass(false);
		}

		if (pass != null && pass.step(world)) {
			finishPass(world, pass);
			pass = null;
		}

		// Runs after the pass, so permanent tickets are added on the same tick that finishPass
		// records the version.
		keepLoaded(world);
		updateTickets(world);
	}

	/** Permanent chunk tickets for the footprint, added once the build is
	 *  complete. */
	private static void keepLoaded(ServerWorld world) {
		if (keptLoaded || !isReady(world))
			return;
		keptLoaded = true;
		ServerChunkProvider chunks = world.func_72863_F();
		for (ChunkPos chunk : ARENA_CHUNKS) {
			// Level-0 tickets that nothing in this class removes.
			chunks.func_217228_a(KEEP_LOADED_TICKET, chunk, 0, chunk);
		}
		LOGGER.info("Kamui space chunks ({}) are kept loaded.", ARENA_CHUNKS.size());
		warnIfOutsideWorldBorder(world);
	}

	private static void warnIfOutsideWorldBorder(ServerWorld world) {
		WorldBorder border = world.func_175723_af();
		// Only two opposite corners are tested. Both an axis-aligned border and the footprint are
		// rectangles, so this covers the whole footprint.
		if (!border.func_177746_a(new BlockPos(KamuiArenaLayout.MIN_X, 0, KamuiArenaLayout.MIN_Z))
				|| !border.func_177746_a(new BlockPos(KamuiArenaLayout.MAX_X, 0, KamuiArenaLayout.MAX_Z))) {
			LOGGER.warn("The Kamui space (x {}..{}, z {}..{}) lies outside the Overworld world border; server software or plugins that enforce the border may move players out of it.",
					KamuiArenaLayout.MIN_X, KamuiArenaLayout.MAX_X, KamuiArenaLayout.MIN_Z, KamuiArenaLayout.MAX_Z);
		}
	}

	/** Loads the chunk containing the given position synchronously on the
	 *  server thread. */
	public static void loadChunkNow(ServerWorld serverWorld, Vector3d position) {
		// Floor before shifting matters for negative coordinates: z -0.5 gives -1 >> 4 = -1,
		// whereas a cast would give chunk 0.
		serverWorld.func_212866_a_(MathHelper.func_76128_c(position.field_72450_a) >> 4,
				MathHelper.func_76128_c(position.field_72449_c) >> 4);
	}

	/** Clears all static state so the next server starts from the saved data. */
	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// Static fields outlive a server in the same JVM, so each new server must start from the
		// saved data. TICKETED is only cleared here, without removing tickets.
		pass = null;
		keptLoaded = false;
		startupChecked = false;
		repairQueued = false;
		holdUntilGameTime = Long.MIN_VALUE;
		TICKETED.clear();
	}

	/** Removes every non-living entity other than items and experience orbs
	 *  from the arena volume. */
	static void clearStrayEntities(ServerWorld world) {
		// +1 on the max corner because block coordinates are inclusive while the box's maximum is
		// exclusive.
		AxisAlignedBB box = new AxisAlignedBB(KamuiArenaLayout.MIN_X, KamuiArenaLayout.SHELL_FLOOR_Y, KamuiArenaLayout.MIN_Z,
				KamuiArenaLayout.MAX_X + 1, KamuiArenaLayout.SHELL_CEILING_Y + 1, KamuiArenaLayout.MAX_Z + 1);
		for (Entity entity : world.func_175647_a(Entity.class, box,
				e -> !(e instanceof LivingEntity) && !(e instanceof ItemEntity) && !(e instanceof ExperienceOrbEntity))) {
			entity.func_70106_y();
		}
	}

	private static void finishPass(ServerWorld world, Pass finished) {
		Data data = Data.get(world);
		data.builtVersion = KamuiArenaLayout.LAYOUT_VERSION;
		// If someone is inside at completion, the flag stays set so the next start repairs again.
		data.dirty = KamuiSpace.isArenaOccupied();
		data.func_76185_a();
		if (finished.firstBuild && finished.foreignReplaced > 0)
			LOGGER.warn("Kamui space first build replaced {} pre-existing blocks inside its footprint.", finished.foreignReplaced);
		LOGGER.info("Kamui space {} complete: {} blocks written.", finished.firstBuild ? "build" : "repair", finished.written);
	}

	// -- load tickets (at most two chunks ahead) ------------------------------

	private static void updateTickets(ServerWorld world) {
		ServerChunkProvider chunks = world.func_72863_F();
		// While holding, every footprint chunk stays ticketed whether or not a pass runs.
		boolean holding = world.func_82737_E() < holdUntilGameTime || KamuiSpace.isArenaOccupied();
		if (holding) {
			ensureTickets(chunks, ARENA_CHUNKS);
			return;
		}
		if (pass != null) {
			List<ChunkPos> wanted = pass.wantedChunks();
			// Stale tickets are released before new ones are added. With no pass running, all
			// ARENA_TICKET tickets are dropped.
			releaseExcept(chunks, wanted);
			ensureTickets(chunks, wanted);
		} else {
			releaseExcept(chunks, Collections.emptyList());
		}
	}

	private static void ensureTickets(ServerChunkProvider chunks, List<ChunkPos> wanted) {
		for (ChunkPos chunk : wanted) {
			if (TICKETED.add(chunk))
				chunks.func_217228_a(ARENA_TICKET, chunk, TICKET_DISTANCE, chunk);
		}
	}

	private static void releaseExcept(ServerChunkProvider chunks, List<ChunkPos> wanted) {
		if (TICKETED.isEmpty())
			return;
		// Collected first so TICKETED is not modified while being iterated.
		List<ChunkPos> stale = new ArrayList<>();
		for (ChunkPos chunk : TICKETED) {
			if (!wanted.contains(chunk))
				stale.add(chunk);
		}
		for (ChunkPos chunk : stale) {
			chunks.func_217222_b(ARENA_TICKET, chunk, TICKET_DISTANCE, chunk);
			TICKETED.remove(chunk);
		}
	}

	// -- footprint chunks ------------------------------------------------------

	/** Footprint x [5853..5948] spans chunks 365..371; z [-5950..-5855] spans
	 *  chunks -372..-366 — 49 chunks. */
	static List<ChunkPos> arenaChunks() {
		return ARENA_CHUNKS;
	}

	private static List<ChunkPos> createArenaChunks() {
		List<ChunkPos> chunks = new ArrayList<>();
		// An arithmetic shift is floor division, so negative z maps correctly, for example -5950
		// >> 4 = -372.
		int minChunkX = KamuiArenaLayout.MIN_X >> 4;
		int maxChunkX = KamuiArenaLayout.MAX_X >> 4;
		int minChunkZ = KamuiArenaLayout.MIN_Z >> 4;
		int maxChunkZ = KamuiArenaLayout.MAX_Z >> 4;
		for (int cx = minChunkX; cx <= maxChunkX; cx++) {
			for (int cz = minChunkZ; cz <= maxChunkZ; cz++)
				chunks.add(new ChunkPos(cx, cz));
		}
		return Collections.unmodifiableList(chunks);
	}

	// -- the budgeted build / repair pass --------------------------------------

	private static final class Pass {
		private final boolean firstBuild;
		private int chunkIndex = 0;
		private int columnIndex = 0;
		private int waitTicks = 0;
		private int written = 0;
		private int foreignReplaced = 0;

		private Pass(boolean firstBuild) {
			this.firstBuild = firstBuild;
		}

		/** The current chunk and the next one, so the following chunk loads
		 *  before the pass reaches it. */
		private List<ChunkPos> wantedChunks() {
			List<ChunkPos> wanted = new ArrayList<>(TICKET_DISTANCE);
			// Clipped at the end of the list, so the last chunk is requested alone.
			for (int i = chunkIndex; i < Math.min(ARENA_CHUNKS.size(), chunkIndex + TICKET_DISTANCE); i++)
				wanted.add(ARENA_CHUNKS.get(i));
			return wanted;
		}

		/** Spends one tick's budget. @return true once every chunk is done. */
		private boolean step(ServerWorld world) {
			int budget = CHECK_BUDGET;
			BlockPos.Mutable pos = new BlockPos.Mutable();
			while (budget > 0) {
				if (chunkIndex >= ARENA_CHUNKS.size())
					return true;
				ChunkPos chunkPos = ARENA_CHUNKS.get(chunkIndex);
				// Re-ensured on each chunk step because a chunk advance within this tick changes
				// the wanted window.
				ensureTickets(world.func_72863_F(), wantedChunks());
				Chunk chunk = world.func_72863_F().func_225313_a(chunkPos.field_77276_a, chunkPos.field_77275_b);
				// A null chunk means it is not loaded yet. Returning false keeps the position and
				// retries next tick.
				if (chunk == null) {
					// Wait for the ticketed load; after too long, load it synchronously.
					waitTicks++;
					if (waitTicks < CHUNK_WAIT_TICKS)
						return false;
					chunk = world.func_212866_a_(chunkPos.field_77276_a, chunkPos.field_77275_b);
				}
				// The wait counter is per chunk.
				waitTicks = 0;
				// Edge chunks are clipped to the footprint. For example, chunk x 365 covers x
				// 5840..5855 but only 5853..5855 is built, so width is 3.
				int minX = Math.max(KamuiArenaLayout.MIN_X, chunkPos.func_180334_c());
				int maxX = Math.min(KamuiArenaLayout.MAX_X, chunkPos.func_180332_e());
				int minZ = Math.max(KamuiArenaLayout.MIN_Z, chunkPos.func_180333_d());
				int maxZ = Math.min(KamuiArenaLayout.MAX_Z, chunkPos.func_180330_f());
				int width = maxX - minX + 1;
				int columns = width * (maxZ - minZ + 1);
				while (budget > 0 && columnIndex < columns) {
					// x varies fastest. columnIndex is a field, so a chunk resumes mid-way on the
					// next tick.
					int x = minX + columnIndex % width;
					int z = minZ + columnIndex / width;
					boolean shell = x == KamuiArenaLayout.MIN_X || x == KamuiArenaLayout.MAX_X
							|| z == KamuiArenaLayout.MIN_Z || z == KamuiArenaLayout.MAX_Z;
					int top = KamuiArenaLayout.columnTop(x, z);
					for (int y = KamuiArenaLayout.SHELL_FLOOR_Y; y <= KamuiArenaLayout.SHELL_CEILING_Y; y++) {
						pos.func_181079_c(x, y, z);
						BlockState expected = expectedState(top, shell, y);
						BlockState current = chunk.func_180495_p(pos);
						// Block states are shared canonical instances, so reference comparison
						// detects any difference.
						if (current != expected) {
							if (firstBuild && !current.func_196958_f() && !KamuiArenaBlocks.isArenaBlock(current.func_177230_c()))
								foreignReplaced++;
							world.func_180501_a(pos, expected, WRITE_FLAGS);
							written++;
							budget -= WRITE_COST;
						} else {
							budget--;
						}
					}
					columnIndex++;
				}
				// Leftover budget continues into the next chunk in the same tick.
				if (columnIndex >= columns) {
					chunkIndex++;
					columnIndex = 0;
				}
			}
			return chunkIndex >= ARENA_CHUNKS.size();
		}
	}

	// -- world-saved version record --------------------------------------------

	/**
	 * Persisted map-storage: the layout version that last completed, plus a
	 * dirty flag that triggers a repair at the next server start.
	 */
	public static final class Data extends WorldSavedData {
		static final String NAME = "iceeramen_kamui_arena";
		int builtVersion = 0;
		boolean dirty = false;

		public Data() {
			super(NAME);
		}

		static Data get(ServerWorld world) {
			// The record is always stored on the Overworld, whichever dimension asks. It falls
			// back to the given world without a server or Overworld.
			ServerWorld overworld = world.func_73046_m() == null ? world : world.func_73046_m().func_71218_a(World.field_234918_g_);
			ServerWorld anchor = overworld == null ? world : overworld;
			return anchor.func_217481_x().func_215752_a(Data::new, NAME);
		}

		@Override
		public void func_76184_a(CompoundNBT nbt) {
			// Missing keys read as 0 and false, meaning never built and not dirty.
			this.builtVersion = nbt.func_74762_e("LayoutVersion");
			this.dirty = nbt.func_74767_n("Dirty");
		}

		@Override
		public CompoundNBT func_189551_b(CompoundNBT nbt) {
			nbt.func_74768_a("LayoutVersion", builtVersion);
			nbt.func_74757_a("Dirty", dirty);
			return nbt;
		}
	}
}
