// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.gameasset.Models, only the members the mod calls.
package yesman.epicfight.gameasset;

import java.util.function.Function;

import net.minecraft.util.ResourceLocation;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.model.Model;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** The built-in models of one logical side; each biped carries a biped armature with identity bind transforms. */
public class Models<T extends Model> {
	public static final Models<Model> LOGICAL_SERVER = new Models<>(Model::new);

	public final T biped;
	public final T bipedAlex;

	protected Models(Function<ResourceLocation, T> factory) {
		this.biped = factory.apply(new ResourceLocation("epicfight", "entity/biped"));
		this.bipedAlex = factory.apply(new ResourceLocation("epicfight", "entity/biped_slim_arm"));
		this.biped.setArmature(bipedArmature());
		this.bipedAlex.setArmature(bipedArmature());
	}

	/** Root with legs, then Torso (7), Chest, Head (9) and both arms, ids in that order. */
	private static Armature bipedArmature() {
		String[] names = {"Root", "Thigh_R", "Leg_R", "Knee_R", "Thigh_L", "Leg_L", "Knee_L", "Torso", "Chest", "Head",
				"Shoulder_R", "Arm_R", "Hand_R", "Elbow_R", "Tool_R", "Shoulder_L", "Arm_L", "Hand_L", "Elbow_L", "Tool_L"};
		int[] parents = {-1, 0, 1, 2, 0, 4, 5, 0, 7, 8, 8, 10, 11, 12, 12, 8, 15, 16, 17, 17};
		Joint[] joints = new Joint[names.length];
		for (int i = 0; i < names.length; i++) {
			joints[i] = new Joint(names[i], i, new OpenMatrix4f());
			if (parents[i] >= 0) joints[parents[i]].addSubJoint(joints[i]);
		}
		return new Armature(names.length, joints[0]);
	}
}
