// Stand-in for Minecraft (host, not rebuilt): net.minecraft.tileentity.TileEntity (with Forge's additions), only the members the mod calls.
package net.minecraft.tileentity;

import net.minecraft.block.BlockState;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SUpdateTileEntityPacket;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public abstract class TileEntity {
	private final TileEntityType<?> type;
	protected World field_145850_b;
	protected BlockPos field_174879_c = BlockPos.field_177992_a;
	protected boolean field_145846_f;
	private BlockState cachedState;
	private int changeCount;

	public TileEntity(TileEntityType<?> type) { this.type = type; }

	public World func_145831_w() { return field_145850_b; }
	public void func_226984_a_(World world, BlockPos pos) { this.field_145850_b = world; this.field_174879_c = pos.func_185334_h(); }
	public BlockPos func_174877_v() { return field_174879_c; }
	public BlockState func_195044_w() { if (cachedState == null && field_145850_b != null) cachedState = field_145850_b.func_180495_p(field_174879_c); return cachedState; }
	public boolean func_145837_r() { return field_145846_f; }
	/**
	 * Only counts here; the game's markDirty also refreshes the cached state, marks the chunk for
	 * saving and updates comparators.
	 */
	public void func_70296_d() { changeCount++; }
	public double func_145833_n() { return 64.0D * 64.0D; }

	public void func_230337_a_(BlockState state, CompoundNBT nbt) {
		this.field_174879_c = new BlockPos(nbt.func_74762_e("x"), nbt.func_74762_e("y"), nbt.func_74762_e("z"));
	}
	/**
	 * Writes x, y and z only; the game also writes the type's registry name as "id".
	 */
	public CompoundNBT func_189515_b(CompoundNBT nbt) {
		nbt.func_74768_a("x", field_174879_c.func_177958_n());
		nbt.func_74768_a("y", field_174879_c.func_177956_o());
		nbt.func_74768_a("z", field_174879_c.func_177952_p());
		return nbt;
	}
	public SUpdateTileEntityPacket func_189518_D_() { return null; }
	public CompoundNBT func_189517_E_() { return func_189515_b(new CompoundNBT()); }
	public void onDataPacket(NetworkManager net, SUpdateTileEntityPacket packet) {}
	public void handleUpdateTag(BlockState state, CompoundNBT tag) { func_230337_a_(state, tag); }
	public void onChunkUnloaded() {}
	public void onLoad() {}
	public AxisAlignedBB getRenderBoundingBox() { return new AxisAlignedBB(field_174879_c.func_177958_n() - 1, field_174879_c.func_177956_o() - 1, field_174879_c.func_177952_p() - 1, field_174879_c.func_177958_n() + 2, field_174879_c.func_177956_o() + 2, field_174879_c.func_177952_p() + 2); }
}
