/*
 * Keeps the data stored on the forge root: a random UUID identity, a fallback facing, and the
 * footprint version that ArmorForgeStructureService uses to choose the layout for lookup and
 * removal. The service calls initialize after the root and every part are written, and it sets
 * version 2. Reading NBT maps any version other than 2 to 1, and any unknown or vertical facing to
 * NORTH. The same NBT serves as both the update tag and the data packet, so both carry identical
 * fields.
 */
package net.mcreator.iceeramen.systems.blacksmithing;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.block.BlockState;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SUpdateTileEntityPacket;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraftforge.common.util.Constants;

/** Durable identity and additive NBT for one complete armor forge assembly. */
public final class ArmorForgeTileEntity extends TileEntity {
	/**
	 * Written as ArmorForgeSchema on every save; reading does not look at it.
	 */
	private static final int NBT_SCHEMA = 2;
	private static final String FOOTPRINT_VERSION_KEY = "ArmorForgeFootprintVersion";

	private UUID forgeId;
	private Direction savedFacing = Direction.NORTH;

	/** Tiles saved without a current footprint version keep the legacy footprint. */
	private int footprintVersion = 1;

	public ArmorForgeTileEntity() {
		super(ArmorForgeContent.ARMOR_FORGE_TILE);
	}

	/** Assigns a fresh identity and the current footprint version after the root block is placed. */
	void initialize(Direction facing) {
		// Null facings, and any facing whose axis fails func_176722_c, are rejected before any
		// field changes, so a bad call leaves the tile as it was.
		if (facing == null || !facing.func_176740_k().func_176722_c()) {
			throw new IllegalArgumentException("An armor forge requires a horizontal facing.");
		}
		this.forgeId = UUID.randomUUID();
		this.savedFacing = facing;
		this.footprintVersion = 2;
		func_70296_d();
		// Only when a world is attached and field_72995_K is unset; it passes the same state as
		// both old and new with flag 3.
		if (field_145850_b != null && !field_145850_b.field_72995_K) {
			BlockState state = func_195044_w();
			field_145850_b.func_184138_a(field_174879_c, state, state, 3);
		}
	}

	@Nullable
	public UUID getForgeId() {
		return forgeId;
	}

	public boolean isInitialized() {
		return forgeId != null;
	}

	int getFootprintVersion() {
		return footprintVersion;
	}

	/** The block state is authoritative; the saved facing is only the fallback. */
	public Direction getFacing() {
		BlockState state = func_195044_w();
		if (state.func_177230_c() == ArmorForgeContent.ARMOR_FORGE_BLOCK
				&& state.func_235901_b_(ArmorForgeContent.ArmorForgeRootBlock.FACING)) {
			Direction facing = state.func_177229_b(ArmorForgeContent.ArmorForgeRootBlock.FACING);
			if (facing.func_176740_k().func_176722_c()) {
				return facing;
			}
		}
		return savedFacing;
	}

	@Override
	public CompoundNBT func_189515_b(CompoundNBT nbt) {
		super.func_189515_b(nbt);
		nbt.func_74768_a("ArmorForgeSchema", NBT_SCHEMA);
		// The version is written on every save, so a tile saved here reloads with the same
		// version. The id is left out when null, and the facing comes from getFacing, which
		// prefers the block state.
		nbt.func_74768_a(FOOTPRINT_VERSION_KEY, footprintVersion);
		if (forgeId != null) {
			nbt.func_186854_a("ArmorForgeId", forgeId);
		}
		nbt.func_74778_a("ArmorForgeFacing", getFacing().func_176742_j());
		return nbt;
	}

	@Override
	public void func_230337_a_(BlockState state, CompoundNBT nbt) {
		super.func_230337_a_(state, nbt);
		forgeId = readUuidSafely(nbt, "ArmorForgeId");
		// A missing or non-numeric key means a legacy save and gives 1. Any stored number other
		// than 2, such as 0 or 3, also becomes 1.
		int storedFootprintVersion = nbt.func_150297_b(FOOTPRINT_VERSION_KEY, Constants.NBT.TAG_ANY_NUMERIC)
				? nbt.func_74762_e(FOOTPRINT_VERSION_KEY)
				: 1;
		footprintVersion = storedFootprintVersion == 2
				? 2
				: 1;
		Direction facing = Direction.func_176739_a(nbt.func_74779_i("ArmorForgeFacing"));
		savedFacing = facing != null && facing.func_176740_k().func_176722_c() ? facing : Direction.NORTH;
	}

	@Nullable
	private static UUID readUuidSafely(CompoundNBT nbt, String key) {
		try {
			// Malformed UUID data is treated as absent.
			return nbt.func_186855_b(key) ? nbt.func_186857_a(key) : null;
		} catch (RuntimeException exception) {
			return null;
		}
	}

	/**
	 * The full save data doubles as the update tag, and handleUpdateTag loads it with the normal
	 * reader.
	 */
	public CompoundNBT func_189517_E_() {
		return func_189515_b(new CompoundNBT());
	}

	public void handleUpdateTag(BlockState state, CompoundNBT tag) {
		func_230337_a_(state, tag);
	}

	/**
	 * Sends the same tag with type 0. onDataPacket loads it against the tile's current block
	 * state.
	 */
	public SUpdateTileEntityPacket func_189518_D_() {
		return new SUpdateTileEntityPacket(field_174879_c, 0, func_189517_E_());
	}

	public void onDataPacket(NetworkManager networkManager, SUpdateTileEntityPacket packet) {
		handleUpdateTag(func_195044_w(), packet.func_148857_g());
	}

	@Override
	public AxisAlignedBB getRenderBoundingBox() {
		// The footprint's render bounds for the current facing, grown by 1.0 on every side.
		return ArmorForgeFootprint.renderBounds(field_174879_c, getFacing()).func_186662_g(1.0D);
	}

	/**
	 * Returns 128 * 128 = 16384.
	 */
	public double func_145833_n() {
		return 128D * 128D;
	}
}
