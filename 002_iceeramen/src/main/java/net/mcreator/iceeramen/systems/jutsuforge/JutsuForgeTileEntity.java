/*
 * Root tile entity of the forge, holding a random forge id and a fallback facing. initialize runs
 * once placement has succeeded: it rejects non-horizontal facings, assigns a fresh id, marks the
 * tile changed and, on the server, sends a block update. The id and facing are written to NBT with
 * a schema number and read back leniently. The same write path builds the update tag and packet,
 * and the receiving handlers reuse the read path, so both sides hold the same id and facing.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.block.BlockState;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SUpdateTileEntityPacket;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;

public final class JutsuForgeTileEntity extends TileEntity {
    private static final int NBT_SCHEMA = 1;
    private UUID forgeId;
    /**
     * Used only when the block state has no horizontal FACING; it defaults to NORTH before any
     * initialize or load.
     */
    private Direction savedFacing = Direction.NORTH;

    public JutsuForgeTileEntity() {
        super(JutsuForgeContent.JUTSU_FORGE_TILE);
    }

    /**
     * Each call replaces the id with a new random UUID, so calling it again changes the forge's
     * identity.
     */
    void initialize(Direction facing) {
        if (facing == null || !facing.func_176740_k().func_176722_c())
            throw new IllegalArgumentException("A Jutsu Forge requires a horizontal facing.");
        this.forgeId = UUID.randomUUID();
        this.savedFacing = facing;
        func_70296_d();
        if (this.field_145850_b != null && !this.field_145850_b.field_72995_K) {
            BlockState state = func_195044_w();
            this.field_145850_b.func_184138_a(this.field_174879_c, state, state, 3);
        }
    }

    @Nullable
    public UUID getForgeId() {
        return this.forgeId;
    }

    public boolean isInitialized() {
        return this.forgeId != null;
    }

    /**
     * Prefers the live block state's horizontal FACING and falls back to savedFacing otherwise.
     */
    public Direction getFacing() {
        BlockState state = func_195044_w();
        if (state.func_177230_c() == JutsuForgeContent.JUTSU_FORGE_BLOCK
                && state.func_235901_b_(JutsuForgeContent.JutsuForgeRootBlock.FACING)) {
            Direction facing = state.func_177229_b(JutsuForgeContent.JutsuForgeRootBlock.FACING);
            if (facing.func_176740_k().func_176722_c())
                return facing;
        }
        return this.savedFacing;
    }

    @Override
    public CompoundNBT func_189515_b(CompoundNBT nbt) {
        super.func_189515_b(nbt);
        nbt.func_74768_a("JutsuForgeSchema", NBT_SCHEMA);
        if (this.forgeId != null)
            nbt.func_186854_a("JutsuForgeId", this.forgeId);
        // Saves getFacing() rather than the field, so the stored value follows the block state
        // when one is present.
        nbt.func_74778_a("JutsuForgeFacing", getFacing().func_176742_j());
        return nbt;
    }

    @Override
    public void func_230337_a_(BlockState state, CompoundNBT nbt) {
        super.func_230337_a_(state, nbt);
        // A missing or malformed id reads as null, which leaves the tile uninitialized.
        this.forgeId = readUuidSafely(nbt, "JutsuForgeId");
        Direction facing = Direction.func_176739_a(nbt.func_74779_i("JutsuForgeFacing"));
        // An unknown or vertical facing name falls back to NORTH.
        this.savedFacing = facing != null && facing.func_176740_k().func_176722_c() ? facing : Direction.NORTH;
    }

    @Nullable
    private static UUID readUuidSafely(CompoundNBT nbt, String key) {
        try {
            return nbt.func_186855_b(key) ? nbt.func_186857_a(key) : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    @Override
    public CompoundNBT func_189517_E_() {
        return func_189515_b(new CompoundNBT());
    }

    @Override
    public void handleUpdateTag(BlockState state, CompoundNBT tag) {
        func_230337_a_(state, tag);
    }

    @Override
    public SUpdateTileEntityPacket func_189518_D_() {
        return new SUpdateTileEntityPacket(this.field_174879_c, 0, func_189517_E_());
    }

    @Override
    public void onDataPacket(NetworkManager manager, SUpdateTileEntityPacket packet) {
        handleUpdateTag(func_195044_w(), packet.func_148857_g());
    }

    @Override
    public AxisAlignedBB getRenderBoundingBox() {
        // The footprint's render bounds are padded by 1.0 so the whole multi-block is still drawn
        // when only its edge is in view.
        return JutsuForgeFootprint.renderBounds(this.field_174879_c, getFacing()).func_186662_g(1.0D);
    }

    @Override
    public double func_145833_n() {
        return 16384.0D;
    }
}
