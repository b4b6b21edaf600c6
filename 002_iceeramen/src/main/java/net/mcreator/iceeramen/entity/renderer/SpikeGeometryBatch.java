/*
 * Renders one unit spike through a single static EarthSpikesRenderer.ModelIceSpikes at fixed light
 * with no overlay, and reports how many faces a group of spikes holds.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class SpikeGeometryBatch {
	static final int BOX_COUNT = 13;
	static final int FACE_COUNT = BOX_COUNT * 6;
	static final int VERTICES_PER_FACE = 4;

	private static final int FULL_LIGHT = 0x00F000F0;
	private static final EarthSpikesRenderer.ModelIceSpikes REFERENCE_MODEL =
			new EarthSpikesRenderer.ModelIceSpikes();

	private SpikeGeometryBatch() {
	}

	static int primitiveCountForSpikes(int spikeCount) {
		// Counts BOX_COUNT × 6 = 78 faces per spike and treats negative counts as zero; for
		// example, 3 spikes give 234 and −2 gives 0.
		return Math.max(0, spikeCount) * FACE_COUNT;
	}

	static void renderUnitSpike(MatrixStack stack, IVertexBuilder builder,
								float red, float green, float blue, float alpha) {
		REFERENCE_MODEL.func_225598_a_(stack, builder, FULL_LIGHT, OverlayTexture.field_229196_a_,
				red, green, blue, alpha);
	}
}
