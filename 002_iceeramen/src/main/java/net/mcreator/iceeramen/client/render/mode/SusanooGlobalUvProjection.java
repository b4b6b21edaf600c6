/*
 * Projects a model-space point to texture coordinates on a fixed oblique plane: u from x+z and v
 * from y+(z−x)/2, each scaled and offset.
 */
package net.mcreator.iceeramen.client.render.mode;

/** Planar UV projection from a model-space position. */
final class SusanooGlobalUvProjection
{
	private SusanooGlobalUvProjection() {}

	static float u(float modelX, float modelY, float modelZ, float uScale, float uOffset)
	{
		return (modelX + modelZ) * uScale + uOffset;
	}

	static float v(float modelX, float modelY, float modelZ, float vScale, float vOffset)
	{
		return (modelY + 0.5F * (modelZ - modelX)) * vScale + vOffset;
	}
}
