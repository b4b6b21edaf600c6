/*
 * Mirrors one 16-by-16 block tile of an ink flush surface from server to clients through a single
 * synced NBT snapshot: its cells and its short-lived reaction visuals. On the server, a
 * SaiInkFlushEntity calls configure and then update. Update encodes the cells and reactions with a
 * rising sequence number, applies them locally and publishes the tag. Clients receive the identity
 * and the latest tag in the spawn data, and later tags through the data-change callback. apply is
 * the shared path on both sides: it drops stale sequences, bumps a geometry revision for
 * renderers, and resets the expiry ticks that tick uses to prune visuals.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class SaiInkFlushTileEntity extends Entity implements IEntityAdditionalSpawnData {
	/**
	 * Carries the whole encoded tile state; clients act on it only after spawn data has set the
	 * tile and cast start that decoding needs.
	 */
	private static final DataParameter<CompoundNBT> SNAPSHOT = EntityDataManager
			.func_187226_a(SaiInkFlushTileEntity.class, DataSerializers.field_192734_n);
	/**
	 * Upper bound on encoded cells, checked on both encode and decode before any per-cell work
	 * runs.
	 */
	private static final int MAX_TILE_CELLS = 66048;
	private UUID ownerUuid, castUuid;
	private int ownerEntityId = -1, tileX, tileZ, seed, revision;
	/**
	 * acceptedSequence starts at -1 so the first snapshot (sequence 1) is accepted. The two expiry
	 * fields hold the earliest tick at which any cell or reaction disappears, or Long.MAX_VALUE
	 * when there is none, so expireVisuals skips scanning until then.
	 */
	private long castStartTick, sequence, acceptedSequence = -1, nextCellExpiry = Long.MAX_VALUE,
			nextReactionExpiry = Long.MAX_VALUE;
	/**
	 * False until configure or readSpawnData has set the tile identity; snapshot changes arriving
	 * earlier are ignored because they can't be decoded without it.
	 */
	private boolean configured;
	private List<SaiInkFlushSurface.Cell> cells = Collections.emptyList();
	private List<SaiInkFlushEntity.Reaction> reactions = Collections.emptyList();
	/**
	 * Starts dirty so the first render-bounds request builds the cell union.
	 */
	private boolean cellBoundsDirty = true;
	/**
	 * Cached boxes: the cell union, the reaction union, and the final render box together with the
	 * entity box it was built from.
	 */
	private AxisAlignedBB cellRenderBounds, reactionRenderBounds, cachedRenderBounds, cachedEntityBounds;

	/**
	 * Client constructor used by the spawn message; the identity fields stay unset until
	 * readSpawnData runs.
	 */
	public SaiInkFlushTileEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(SaiJutsuEntities.INK_FLUSH_TILE, world);
	}

	public SaiInkFlushTileEntity(EntityType<? extends SaiInkFlushTileEntity> type, World world) {
		super(type, world);
		// Disables gravity; tick also zeroes motion, so the entity stays where configure placed
		// it.
		this.func_189654_d(true);
	}

	@Override
	protected void func_70088_a() {
		// The default is an empty tag with no Sequence, so decoding it fails until update has
		// published a real snapshot.
		this.field_70180_af.func_187214_a(SNAPSHOT, new CompoundNBT());
	}

	/**
	 * Copies owner identity, cast id and cast start from the owner, then places the entity at the
	 * tile centre at the owner's height; tile (2, -1) gives x 40, z -8. This must run before
	 * update, because encoding checks cells against tileX, tileZ and castStartTick.
	 */
	void configure(SaiInkFlushEntity owner, long tile) {
		this.ownerUuid = owner.getJutsuOwnerUuid();
		this.ownerEntityId = owner.getOwnerEntityId();
		this.castUuid = owner.func_110124_au();
		this.castStartTick = owner.getCastStartTick();
		this.seed = owner.getVisualSeed();
		this.tileX = SaiInkFlushSurface.tileX(tile);
		this.tileZ = SaiInkFlushSurface.tileZ(tile);
		this.configured = true;
		this.func_70107_b(this.tileX * 16 + 8, owner.func_226278_cu_(), this.tileZ * 16 + 8);
	}

	void update(Collection<SaiInkFlushSurface.Cell> nextCells, List<SaiInkFlushEntity.Reaction> nextReactions) {
		// Pre-increment makes the first snapshot sequence 1, which both encodeSnapshot and
		// decodeSnapshot require.
		CompoundNBT tag = encodeSnapshot(nextCells, nextReactions, tileX, tileZ, castStartTick, ++sequence);
		// Applied directly because the data-change callback only applies on the client. Encoding
		// and then decoding also rounds surface heights to float, exactly as clients will see
		// them.
		apply(tag);
		this.field_70180_af.func_187227_b(SNAPSHOT, tag);
	}

	@Override
	public void func_184206_a(DataParameter<?> key) {
		super.func_184206_a(key);
		// Only the client reacts, and only once configured; the server already applied the tag in
		// update.
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K && this.configured && SNAPSHOT.equals(key))
			apply(this.field_70180_af.func_187225_a(SNAPSHOT));
	}

	/**
	 * Decodes against this entity's tile and throws on a malformed tag. Stale or repeated
	 * sequences are ignored, such as the spawn-data snapshot arriving again through the data
	 * tracker.
	 */
	private void apply(CompoundNBT tag) {
		Snapshot snapshot = decodeSnapshot(tag, tileX, tileZ, castStartTick);
		if (snapshot.sequence <= acceptedSequence)
			return;
		acceptedSequence = snapshot.sequence;
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
			long now = this.field_70170_p.func_82737_E();
			// Clients drop cells whose visual lifetime has already ended, so a late snapshot
			// doesn't briefly redraw them.
			snapshot.cells.removeIf(cell -> cell.visualExpiresAt() <= now);
		}
		Map<Long, Double> previous = new HashMap<>();
		for (SaiInkFlushSurface.Cell cell : cells)
			previous.put(cell.key(), cell.surfaceY);
		// Geometry counts as changed when the cell count differs, or when any cell is new or has a
		// different surface height. Recede or expiry changes alone don't bump the revision.
		boolean geometryChanged = cells.size() != snapshot.cells.size();
		nextCellExpiry = Long.MAX_VALUE;
		for (SaiInkFlushSurface.Cell cell : snapshot.cells) {
			Double old = previous.get(cell.key());
			if (old == null || old.doubleValue() != cell.surfaceY)
				geometryChanged = true;
			// Keeps the earliest visual expiry so expireVisuals knows when to rescan.
			nextCellExpiry = Math.min(nextCellExpiry, cell.visualExpiresAt());
		}
		cells = Collections.unmodifiableList(snapshot.cells);
		reactions = Collections.unmodifiableList(snapshot.reactions);
		if (geometryChanged) {
			revision++;
			cellBoundsDirty = true;
		}
		// Always recomputed, because reactions carry no revision and their expiry must follow the
		// new list.
		refreshReactionBounds();
	}

	@Override
	public void func_70071_h_() {
		super.func_70071_h_();
		this.func_213317_d(Vector3d.field_186680_a);
		// Runs on both sides, so server and client prune at the same game ticks.
		expireVisuals(this.field_70170_p.func_82737_E());
		if (!this.field_70170_p.field_72995_K) {
			// On the server the tile lives only while its cast entity exists as a live
			// SaiInkFlushEntity and its owner can still be resolved; any other case removes it.
			Entity owner = castUuid == null ? null : ((ServerWorld) this.field_70170_p).func_217461_a(castUuid);
			if (!(owner instanceof SaiInkFlushEntity) || owner.field_70128_L || getOwnerLiving() == null)
				this.func_70106_y();
		}
	}

	/**
	 * Rescans only once the stored earliest expiry is reached. A cell leaves when its visual
	 * expiry is not after now. A reaction leaves once its age reaches its lifetime: a splash
	 * started at tick 100 is gone at tick 108.
	 */
	void expireVisuals(long now) {
		if (now >= nextCellExpiry) {
			List<SaiInkFlushSurface.Cell> live = new ArrayList<>();
			nextCellExpiry = Long.MAX_VALUE;
			for (SaiInkFlushSurface.Cell cell : cells)
				if (cell.visualExpiresAt() > now) {
					live.add(cell);
					nextCellExpiry = Math.min(nextCellExpiry, cell.visualExpiresAt());
				}
			// Revision and bounds change only if something was dropped, so renderers don't rebuild
			// for nothing.
			if (live.size() != cells.size()) {
				cells = Collections.unmodifiableList(live);
				revision++;
				cellBoundsDirty = true;
			}
		}
		if (now >= nextReactionExpiry) {
			List<SaiInkFlushEntity.Reaction> live = new ArrayList<>();
			for (SaiInkFlushEntity.Reaction reaction : reactions) {
				// Splash-only reactions stay visible for 8 ticks, full reactions for 24.
				if (now - reaction.startTick < (reaction.splashOnly ? 8 : 24))
					live.add(reaction);
			}
			reactions = Collections.unmodifiableList(live);
			// Also resets nextReactionExpiry from the surviving reactions.
			refreshReactionBounds();
		}
	}

	/**
	 * Unions a box around each reaction's path from start to capture, grown 5 blocks sideways and
	 * 10 up and down. It takes the earliest end tick (start plus 8 or 24) as the next expiry, and
	 * leaves the bounds null when there are no reactions.
	 */
	private void refreshReactionBounds() {
		AxisAlignedBB bounds = null;
		nextReactionExpiry = Long.MAX_VALUE;
		for (SaiInkFlushEntity.Reaction reaction : reactions) {
			AxisAlignedBB visual = new AxisAlignedBB(reaction.start, reaction.capture).func_72314_b(5, 10, 5);
			bounds = bounds == null ? visual : bounds.func_111270_a(visual);
			nextReactionExpiry = Math.min(nextReactionExpiry, reaction.startTick + (reaction.splashOnly ? 8 : 24));
		}
		// Only a changed union invalidates the cached render box.
		if (!Objects.equals(bounds, reactionRenderBounds))
			cachedRenderBounds = null;
		reactionRenderBounds = bounds;
	}

	public Collection<SaiInkFlushSurface.Cell> getCells() {
		return cells;
	}

	public List<SaiInkFlushEntity.Reaction> getReactions() {
		return reactions;
	}

	/**
	 * Both revision getters share one counter, bumped whenever cells are added, removed or change
	 * height.
	 */
	public int getCellsRevision() {
		return revision;
	}

	public int getSurfaceRevision() {
		return revision;
	}

	public int getOwnerEntityId() {
		return ownerEntityId;
	}

	public int getVisualSeed() {
		return seed;
	}

	/**
	 * The client looks the owner up by network entity id, the server by UUID; either result then
	 * passes through JutsuOwnerLifecycle.getLiveLivingOwner.
	 */
	public LivingEntity getOwnerLiving() {
		Entity owner = this.field_70170_p.field_72995_K ? this.field_70170_p.func_73045_a(ownerEntityId)
				: (ownerUuid == null ? null : ((ServerWorld) this.field_70170_p).func_217461_a(ownerUuid));
		return JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, owner);
	}

	@Override
	public AxisAlignedBB func_184177_bl() {
		if (cellBoundsDirty) {
			cellRenderBounds = null;
			for (SaiInkFlushSurface.Cell cell : cells)
				cellRenderBounds = cellRenderBounds == null ? cell.protectionBounds()
						: cellRenderBounds.func_111270_a(cell.protectionBounds());
			cellBoundsDirty = false;
			cachedRenderBounds = null;
		}
		AxisAlignedBB entityBounds = this.func_174813_aQ();
		if (cachedRenderBounds == null || !entityBounds.equals(cachedEntityBounds)) {
			cachedEntityBounds = entityBounds;
			cachedRenderBounds = entityBounds;
			if (cellRenderBounds != null)
				cachedRenderBounds = cachedRenderBounds.func_111270_a(cellRenderBounds);
			if (reactionRenderBounds != null)
				cachedRenderBounds = cachedRenderBounds.func_111270_a(reactionRenderBounds);
		}
		return cachedRenderBounds;
	}

	@Override
	public boolean func_70112_a(double range) {
		// The argument is compared with 192 squared, so it is a squared distance: the tile renders
		// within 192 blocks.
		return range < 192D * 192D;
	}

	@Override
	protected void func_70037_a(CompoundNBT tag) {
		// Loading from saved data removes the entity at once, and nothing is written below, so no
		// tile survives a reload.
		this.func_70106_y();
	}

	@Override
	protected void func_213281_b(CompoundNBT tag) {
	}

	@Override
	public boolean func_184198_c(CompoundNBT tag) {
		return false;
	}

	@Override
	public IPacket<?> func_213297_N() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public void writeSpawnData(PacketBuffer buffer) {
		// Write order must match readSpawnData field by field, with the current snapshot last.
		buffer.func_179252_a(ownerUuid);
		buffer.func_179252_a(castUuid);
		buffer.func_150787_b(ownerEntityId);
		buffer.writeLong(castStartTick);
		buffer.writeInt(tileX);
		buffer.writeInt(tileZ);
		buffer.writeInt(seed);
		buffer.func_150786_a(this.field_70180_af.func_187225_a(SNAPSHOT));
	}

	@Override
	public void readSpawnData(PacketBuffer buffer) {
		// Reads every field and checks that no bytes remain. It validates the identity and the
		// whole snapshot before touching any field, so a bad packet throws and leaves the entity
		// unconfigured.
		StrictPacketValidator.requirePayload(buffer, "Ink Flush tile spawn");
		UUID owner = buffer.func_179253_g(), cast = buffer.func_179253_g();
		int eid = buffer.func_150792_a();
		long start = buffer.readLong();
		int x = buffer.readInt(), z = buffer.readInt(), spawnSeed = buffer.readInt();
		CompoundNBT snapshot = buffer.func_150793_b();
		StrictPacketValidator.requireNoTrailingBytes(buffer, "Ink Flush tile spawn");
		if (eid < 0 || start < 0 || Math.abs((long) x) > 1_875_000 || Math.abs((long) z) > 1_875_000)
			throw new IllegalArgumentException("Invalid Ink Flush tile identity.");
		// Decoded here only to validate; apply decodes again once the identity fields it depends
		// on are set.
		decodeSnapshot(snapshot, x, z, start);
		this.ownerUuid = owner;
		this.castUuid = cast;
		this.ownerEntityId = eid;
		this.castStartTick = start;
		this.tileX = x;
		this.tileZ = z;
		this.seed = spawnSeed;
		this.configured = true;
		// acceptedSequence is still -1 here, so this snapshot is accepted.
		apply(snapshot);
	}

	/**
	 * Packs each cell into one long: bits 0-7 hold the position inside the tile, bits 8-39 the
	 * surface height as float bits, and bits 40 and up the expiry as ticks after castStartTick (0
	 * to 320). Recede ticks go in a parallel byte array, written only when some cell has a
	 * non-zero value. Throws on null lists, too many cells, more than 24 reactions, a sequence
	 * below 1, or any cell outside the tile or lifetime.
	 */
	static CompoundNBT encodeSnapshot(Collection<SaiInkFlushSurface.Cell> cells,
			List<SaiInkFlushEntity.Reaction> reactions, int tileX, int tileZ, long castStartTick, long sequence) {
		if (cells == null || reactions == null || cells.size() > MAX_TILE_CELLS
				|| reactions.size() > 24 || sequence < 1
				|| castStartTick < 0)
			throw new IllegalArgumentException("Invalid Ink Flush tile snapshot.");
		long[] encodedCells = new long[cells.size()];
		byte[] recedeTicks = new byte[cells.size()];
		int i = 0;
		boolean anyRecede = false;
		for (SaiInkFlushSurface.Cell cell : cells) {
			if (cell.x >> 4 != tileX || cell.z >> 4 != tileZ
					|| cell.expiresAt < castStartTick || cell.expiresAt - castStartTick > 320
					|| cell.recedeTicks < 0 || cell.recedeTicks > 20)
				throw new IllegalArgumentException("Ink Flush cell outside its tile/lifetime.");
			// For example, cell x 35, z -3 in tile (2, -1) gives local 3 | 13 << 4 = 211.
			int local = (cell.x & 15) | ((cell.z & 15) << 4);
			recedeTicks[i] = (byte) cell.recedeTicks;
			anyRecede |= cell.recedeTicks != 0;
			encodedCells[i++] = (long) local
					| (((long) Float.floatToIntBits((float) cell.surfaceY)) & 0xffffffffL) << 8
					| (cell.expiresAt - castStartTick) << 40;
		}
		CompoundNBT tag = new CompoundNBT();
		tag.func_74772_a("Sequence", sequence);
		tag.func_197644_a("Cells", encodedCells);
		if (anyRecede)
			tag.func_74773_a("Recede", recedeTicks);
		ListNBT reactionList = new ListNBT();
		for (SaiInkFlushEntity.Reaction reaction : reactions) {
			CompoundNBT entry = new CompoundNBT();
			entry.func_186854_a("Id", reaction.effectId);
			entry.func_74772_a("Tick", reaction.startTick);
			writePoint(entry, "From", reaction.start);
			writePoint(entry, "Capture", reaction.capture);
			writePoint(entry, "To", reaction.end);
			entry.func_74768_a("Seed", reaction.seed);
			entry.func_74778_a("Requirement", reaction.requirementId);
			entry.func_74757_a("Splash", reaction.splashOnly);
			entry.func_74780_a("Radius", reaction.captureRadius);
			reactionList.add(entry);
		}
		tag.func_218657_a("Reactions", reactionList);
		return tag;
	}

	/**
	 * Reverses encodeSnapshot for a given tile and cast start, rebuilding absolute coordinates.
	 * Throws on missing or mistyped keys, oversized lists, out-of-range age or recede, non-finite
	 * heights, duplicate cell keys, reaction ticks outside the 320-tick window, repeated reaction
	 * ids, or a reaction starting in another tile. The returned lists are mutable ArrayLists;
	 * apply filters and wraps them.
	 */
	static Snapshot decodeSnapshot(CompoundNBT tag, int tileX, int tileZ, long castStartTick) {
		if (tag == null || !tag.func_150297_b("Sequence", 4) || tag.func_74763_f("Sequence") < 1
				|| !tag.func_150297_b("Cells", 12)
				|| !tag.func_150297_b("Reactions", 9))
			throw new IllegalArgumentException("Malformed Ink Flush snapshot.");
		long[] encodedCells = tag.func_197645_o("Cells");
		ListNBT reactionList = tag.func_150295_c("Reactions", 10);
		if (encodedCells.length > MAX_TILE_CELLS
				|| reactionList.size() > 24)
			throw new IllegalArgumentException("Oversized Ink Flush snapshot.");
		if (tag.func_74764_b("Recede") && !tag.func_150297_b("Recede", 7))
			throw new IllegalArgumentException("Invalid Ink Flush recede metadata.");
		// When Recede is absent, every cell gets 0 recede ticks.
		byte[] recedeTicks = tag.func_150297_b("Recede", 7) ? tag.func_74770_j("Recede") : null;
		if (recedeTicks != null && recedeTicks.length != encodedCells.length)
			throw new IllegalArgumentException("Mismatched Ink Flush recede metadata.");
		List<SaiInkFlushSurface.Cell> cells = new ArrayList<>();
		Set<Long> seenCells = new HashSet<>();
		for (int i = 0; i < encodedCells.length; i++) {
			long encoded = encodedCells[i];
			// Masked to 0-255 so the stored byte is read unsigned before the 20-tick check.
			int recede = recedeTicks == null ? 0 : recedeTicks[i] & 255;
			int local = (int) (encoded & 0xffL);
			double surfaceY = Float.intBitsToFloat((int) ((encoded >>> 8) & 0xffffffffL));
			// Unsigned shifts keep the age non-negative. Local 211 in tile (2, -1) decodes back to
			// x 32 + 3 = 35 and z -16 + 13 = -3.
			long age = encoded >>> 40;
			if (age > 320 || recede > 20 || !Double.isFinite(surfaceY))
				throw new IllegalArgumentException("Invalid Ink Flush cell encoding.");
			SaiInkFlushSurface.Cell cell = new SaiInkFlushSurface.Cell(tileX * 16 + (local & 15),
					tileZ * 16 + (local >>> 4), surfaceY, castStartTick + age, recede);
			if (!seenCells.add(cell.key()))
				throw new IllegalArgumentException("Duplicate Ink Flush cell.");
			cells.add(cell);
		}
		List<SaiInkFlushEntity.Reaction> reactions = new ArrayList<>();
		Set<UUID> seenReactions = new HashSet<>();
		for (int i = 0; i < reactionList.size(); i++) {
			CompoundNBT entry = reactionList.func_150305_b(i);
			if (!entry.func_186855_b("Id") || !entry.func_150297_b("Tick", 4)
					|| !entry.func_150297_b("Requirement", 8)
					|| !entry.func_150297_b("Radius", 6) || entry.func_74763_f("Tick") < castStartTick
					|| entry.func_74763_f("Tick") > castStartTick + 320)
				throw new IllegalArgumentException("Invalid Ink Flush reaction metadata.");
			SaiInkFlushEntity.Reaction reaction = new SaiInkFlushEntity.Reaction(entry.func_186857_a("Id"),
					entry.func_74763_f("Tick"), readPoint(entry, "From"), readPoint(entry, "Capture"),
					readPoint(entry, "To"), entry.func_74762_e("Seed"),
					entry.func_74779_i("Requirement"), entry.func_74767_n("Splash"),
					entry.func_74769_h("Radius"));
			if (!seenReactions.add(reaction.effectId)
					|| SaiInkFlushEntity.tileAt(reaction.start) != SaiInkFlushSurface.tileKey(tileX, tileZ))
				throw new IllegalArgumentException("Duplicate/misplaced Ink Flush reaction.");
			reactions.add(reaction);
		}
		return new Snapshot(tag.func_74763_f("Sequence"), cells, reactions);
	}

	private static void writePoint(CompoundNBT parent, String key, Vector3d point) {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74780_a("X", point.field_72450_a);
		tag.func_74780_a("Y", point.field_72448_b);
		tag.func_74780_a("Z", point.field_72449_c);
		parent.func_218657_a(key, tag);
	}

	/**
	 * Requires a compound with double X, Y and Z values that are finite and within the fixed
	 * horizontal and vertical limits, and throws otherwise.
	 */
	private static Vector3d readPoint(CompoundNBT parent, String key) {
		if (!parent.func_150297_b(key, 10))
			throw new IllegalArgumentException("Missing Ink Flush visual point.");
		CompoundNBT tag = parent.func_74775_l(key);
		if (!tag.func_150297_b("X", 6) || !tag.func_150297_b("Y", 6) || !tag.func_150297_b("Z", 6))
			throw new IllegalArgumentException("Malformed Ink Flush visual point.");
		Vector3d value = new Vector3d(tag.func_74769_h("X"), tag.func_74769_h("Y"), tag.func_74769_h("Z"));
		if (!SaiInkFlushEntity.finite(value) || Math.abs(value.field_72450_a) > 3.0001024E07
				|| Math.abs(value.field_72449_c) > 3.0001024E07 || Math.abs(value.field_72448_b) > 4096)
			throw new IllegalArgumentException("Invalid Ink Flush visual point.");
		return value;
	}

	/**
	 * Carries a decoded snapshot from decodeSnapshot to apply; apply may filter its cell list in
	 * place.
	 */
	static final class Snapshot {
		final long sequence;
		final List<SaiInkFlushSurface.Cell> cells;
		final List<SaiInkFlushEntity.Reaction> reactions;

		Snapshot(long sequence, List<SaiInkFlushSurface.Cell> cells,
				List<SaiInkFlushEntity.Reaction> reactions) {
			this.sequence = sequence;
			this.cells = cells;
			this.reactions = reactions;
		}
	}
}
