/*
 * Draws the waving village flag for a village flag block entity, turned to match the block's
 * facing and animated by world time. It checks the block state, rotates by the FACING property,
 * and hands the drawing to the shared keepsake item renderer.
 */
package net.mcreator.iceeramen.client.render.item;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.items.ShinobiKeepsakeItems;
import net.minecraft.block.BlockState;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.tileentity.TileEntityRenderer;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.util.Direction;
import net.minecraft.util.math.vector.Vector3f;

public final class ShinobiVillageFlagTileRenderer extends TileEntityRenderer<ShinobiKeepsakeItems.VillageFlagTileEntity> {
	public ShinobiVillageFlagTileRenderer(TileEntityRendererDispatcher rendererDispatcher) {
		super(rendererDispatcher);
	}

	@Override
	public void func_225616_a_(ShinobiKeepsakeItems.VillageFlagTileEntity tileEntity, float partialTicks, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, int packedOverlay) {
		// World time drives the wave, so a block entity with no world draws nothing.
		if (tileEntity == null || tileEntity.func_145831_w() == null)
			return;

		BlockState state = tileEntity.func_195044_w();
		if (!(state.func_177230_c() instanceof ShinobiKeepsakeItems.VillageFlagBlock)) {
			return;
		}

		ShinobiKeepsakeItems.VillageFlagBlock flagBlock = (ShinobiKeepsakeItems.VillageFlagBlock) state.func_177230_c();
		Direction facing = state.func_177229_b(ShinobiKeepsakeItems.VillageFlagBlock.FACING);

		// The push and the matching pop keep this translation and rotation from leaking into later
		// renders.
		matrixStack.func_227860_a_();
		// Rotate the flag model around the block center to match the block's facing.
		matrixStack.func_227861_a_(0.5D, 0.0D, 0.5D);
		// Rotation is in degrees about the vertical axis, taken from rotationFor.
		matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(rotationFor(facing)));
		// This small offset is applied in the rotated frame, so it turns with the flag.
		matrixStack.func_227861_a_(-0.03125D, 0.0D, -0.03125D);
		// Adding partial ticks to the tick-based game time keeps the wave smooth between ticks,
		// e.g. tick 100 halfway through gives 100.5.
		double waveTime = (double) tileEntity.func_145831_w().func_82737_E() + partialTicks;
		ShinobiKeepsakeItemRenderer.INSTANCE.renderWavingVillageFlag(flagBlock.village(), waveTime, matrixStack, buffer, packedLight, packedOverlay);
		matrixStack.func_227865_b_();
	}

	/**
	 * North and any other facing give 0 degrees; south turns 180, west 90 and east -90.
	 */
	private static float rotationFor(Direction facing) {
		switch (facing) {
			case SOUTH:
				return 180.0F;
			case WEST:
				return 90.0F;
			case EAST:
				return -90.0F;
			default:
				return 0.0F;
		}
	}
}
