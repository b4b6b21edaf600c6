// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.client.event.RenderWorldLastEvent, only the members the mod calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraftforge.eventbus.api.Event;

/** Fired after the world is drawn. */
public class RenderWorldLastEvent extends Event {
	private final WorldRenderer context;
	private final MatrixStack mat;
	private final float partialTicks;
	private final Matrix4f projectionMatrix;
	private final long finishTimeNano;

	public RenderWorldLastEvent(WorldRenderer context, MatrixStack mat, float partialTicks, Matrix4f projectionMatrix, long finishTimeNano) {
		this.context = context; this.mat = mat; this.partialTicks = partialTicks; this.projectionMatrix = projectionMatrix; this.finishTimeNano = finishTimeNano;
	}
	public WorldRenderer getContext() { return context; }
	public MatrixStack getMatrixStack() { return mat; }
	public float getPartialTicks() { return partialTicks; }
	public Matrix4f getProjectionMatrix() { return projectionMatrix; }
	public long getFinishTimeNano() { return finishTimeNano; }
}
