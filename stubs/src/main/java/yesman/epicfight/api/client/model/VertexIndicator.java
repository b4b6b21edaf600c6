// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.client.model.VertexIndicator, only the members the mod calls.
package yesman.epicfight.api.client.model;

import java.util.List;

/** One mesh vertex: indices of its position, uv and normal, and its joints with their weight indices. */
public class VertexIndicator {
	public final int position;
	public final int uv;
	public final int normal;
	public final List<Integer> joint;
	public final List<Integer> weight;

	public VertexIndicator(int position, int uv, int normal, List<Integer> joint, List<Integer> weight) {
		this.position = position;
		this.uv = uv;
		this.normal = normal;
		this.joint = joint;
		this.weight = weight;
	}
}
