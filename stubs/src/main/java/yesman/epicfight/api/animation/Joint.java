// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.animation.Joint, only the members the mod calls.
package yesman.epicfight.api.animation;

import java.util.ArrayList;
import java.util.List;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** One bone of an armature: its id, name, children, bind transforms and last animated transform. */
public class Joint {
	private final String name;
	private final int id;
	private final OpenMatrix4f localTransform;
	private final List<Joint> subJoints = new ArrayList<>();
	private OpenMatrix4f inversedModelTransform = new OpenMatrix4f();
	private OpenMatrix4f animatedTransform = new OpenMatrix4f();

	public Joint(String name, int id, OpenMatrix4f localTransform) {
		this.name = name;
		this.id = id;
		this.localTransform = localTransform;
	}

	public void addSubJoint(Joint joint) { subJoints.add(joint); }

	/** Sets each joint's inverse bind (model-space) transform from the local transforms, down the tree. */
	public void initOriginTransform(OpenMatrix4f parentTransform) {
		OpenMatrix4f modelTransform = OpenMatrix4f.mul(parentTransform, localTransform, null);
		OpenMatrix4f inverse = OpenMatrix4f.invert(modelTransform, null);
		inversedModelTransform = inverse == null ? new OpenMatrix4f() : inverse;
		for (Joint joint : subJoints) joint.initOriginTransform(modelTransform);
	}

	public String getName() { return name; }
	public int getId() { return id; }
	public List<Joint> getSubJoints() { return subJoints; }
	public OpenMatrix4f getLocalTrasnform() { return localTransform; }
	public OpenMatrix4f getInversedModelTransform() { return inversedModelTransform; }
	public OpenMatrix4f getAnimatedTransform() { return animatedTransform; }
	public void setAnimatedTransform(OpenMatrix4f animatedTransform) { this.animatedTransform = animatedTransform; }
	public void resetPoseTransforms() {
		animatedTransform = new OpenMatrix4f();
		for (Joint joint : subJoints) joint.resetPoseTransforms();
	}

	@Override public String toString() { return "Joint[" + id + " " + name + "]"; }
}
