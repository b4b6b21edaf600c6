// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.model.Armature, only the members the mod calls.
package yesman.epicfight.api.model;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** A joint tree, searchable by name and id. */
public class Armature {
	private final Joint rootJoint;
	private final int jointNumber;
	private final Map<String, Joint> jointByName = new HashMap<>();
	private final Map<Integer, Joint> jointById = new HashMap<>();

	public Armature(int jointNumber, Joint rootJoint) {
		this.jointNumber = jointNumber;
		this.rootJoint = rootJoint;
		index(rootJoint);
		rootJoint.initOriginTransform(new OpenMatrix4f());
	}

	private void index(Joint joint) {
		jointByName.put(joint.getName(), joint);
		jointById.put(joint.getId(), joint);
		for (Joint sub : joint.getSubJoints()) index(sub);
	}

	public Joint searchJointByName(String name) { return jointByName.get(name); }
	public Joint searchJointById(int id) { return jointById.get(id); }
	public int getJointNumber() { return jointNumber; }
	public Joint getJointHierarcy() { return rootJoint; }

	/** Resets every joint's animated transform to identity. */
	public void initializeTransform() { rootJoint.resetPoseTransforms(); }

	/** Per joint id: animated transform x inverse bind transform (the skinning matrix). */
	public OpenMatrix4f[] getJointTransforms() {
		OpenMatrix4f[] transforms = new OpenMatrix4f[jointNumber];
		for (int id = 0; id < jointNumber; id++) {
			Joint joint = jointById.get(id);
			transforms[id] = joint == null ? new OpenMatrix4f()
					: OpenMatrix4f.mul(joint.getAnimatedTransform(), joint.getInversedModelTransform(), null);
		}
		return transforms;
	}
}
