// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.client.model.ClientModel, only the members the mod calls.
package yesman.epicfight.api.client.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.util.ResourceLocation;

import yesman.epicfight.api.model.Model;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** A model with a mesh for drawing; drawing does nothing in the stand-in. */
public class ClientModel extends Model {
	protected Mesh mesh;
	protected RenderProperties properties = RenderProperties.DEFAULT;

	public ClientModel(ResourceLocation location) { super(location); }

	public Mesh getMesh() { return mesh; }
	public RenderProperties getProperties() { return properties; }

	public void drawAnimatedModel(MatrixStack matrixStackIn, IVertexBuilder builder, int packedLightIn, float r, float g, float b,
			float a, int overlayCoord, OpenMatrix4f[] poses) {}

	/** How a model is drawn. */
	public static class RenderProperties {
		public static final RenderProperties DEFAULT = new RenderProperties(false);
		private final boolean isTransparent;

		public RenderProperties(boolean isTransparent) { this.isTransparent = isTransparent; }

		public boolean isTransparent() { return isTransparent; }
	}
}
