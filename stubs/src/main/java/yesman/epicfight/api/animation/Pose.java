// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.animation.Pose, only the members the mod calls.
package yesman.epicfight.api.animation;

import java.util.HashMap;
import java.util.Map;

/** Joint transforms by joint name. */
public class Pose {
	private final Map<String, JointTransform> jointTransformData = new HashMap<>();

	public void putJointData(String name, JointTransform transform) { jointTransformData.put(name, transform); }
	public Map<String, JointTransform> getJointTransformData() { return jointTransformData; }

	/** The stored transform, or an empty (identity) one when the joint has none. */
	public JointTransform getOrDefaultTransform(String name) {
		JointTransform transform = jointTransformData.get(name);
		return transform == null ? JointTransform.empty() : transform;
	}
}
