// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.client.model.Mesh, only the members the mod calls.
package yesman.epicfight.api.client.model;

import java.util.List;

/** Vertex data of a skinned model (the mod reads these fields by reflection). */
public class Mesh {
	private final float[] positions;
	private final float[] noramls;
	private final float[] uvs;
	private final float[] weights;
	private final List<VertexIndicator> vertexIndicators;

	public Mesh(float[] positions, float[] noramls, float[] uvs, float[] weights, List<VertexIndicator> vertexIndicators) {
		this.positions = positions;
		this.noramls = noramls;
		this.uvs = uvs;
		this.weights = weights;
		this.vertexIndicators = vertexIndicators;
	}
}
