/*
 * Builds one axis-aligned box per region of a posed model by enclosing the vertices of the bones
 * listed for that region. Each vertex goes through a caller-supplied transform first. WOOD, TOAD
 * and DRAGON are region tables for different models, and the row order of a table fixes the index
 * of each box in the result.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Function;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

final class SageHitboxLayout {

    static final String[][] WOOD = {
            { "torso", "pelvis" },
            { "head", "jaw", "neck", "crown" },
            { "upper_arm_left", "forearm_left", "hand_left" },
            { "upper_arm_right", "forearm_right", "hand_right" },
            { "thigh_left", "shin_left", "foot_left" },
            { "thigh_right", "shin_right", "foot_right" },
    };

    static final String[][] TOAD = {
            { "body", "coat" },
            { "head", "jaw" },
            { "left_upper_arm", "left_forearm", "left_hand" },
            { "right_upper_arm", "right_forearm", "right_hand",
              "right_finger_1", "right_finger_2", "right_finger_3", "right_finger_4" },
            { "left_thigh", "left_shin", "left_foot" },
            { "right_thigh", "right_shin", "right_foot" },
    };

    static final String[][] DRAGON = {
            { "bone2", "lowbody" },
            { "h_head", "h_mouth", "h_bone51", "h_bone4", "bone", "bone3" },
            { "neck2", "neck3", "neck4" },
            { "arm_left", "armleftbottom", "bone5" },
            { "arm_right", "armrightbottom", "bone9" },
            { "leftleg2", "leftleg3", "leftleg4" },
            { "rightleg2", "rightleg3", "rightleg4" },
            { "tail", "tail2", "tail3", "tail4" },
    };

    private SageHitboxLayout() {
    }

    /**
     * Each box starts as a zero-size box at the first transformed vertex and grows by union with
     * every later one. Points (0,0,0) and (1,2,0) give a box from 0 to 1 on x, 0 to 2 on y and 0
     * to 0 on z. A region whose bones are all absent from the pose, or have no vertices, stays
     * null in the result.
     */
    static AxisAlignedBB[] bounds(AnimalPose.Sample pose, String[][] regions,
                                  Function<Vector3d, Vector3d> transform) {
        AxisAlignedBB[] result = new AxisAlignedBB[regions.length];
        for (int i = 0; i < regions.length; i++) {
            for (String bone : regions[i]) {
                // Bones not present in the pose's channels are skipped before their vertices are
                // requested, so a table may list bones that a given pose lacks.
                if (!pose.channels.containsKey(bone))
                    continue;
                for (double[] vertex : pose.vertices(bone)) {
                    Vector3d point = transform.apply(new Vector3d(vertex[0], vertex[1], vertex[2]));
                    AxisAlignedBB box = new AxisAlignedBB(point, point);
                    result[i] = result[i] == null ? box : result[i].func_111270_a(box);
                }
            }
        }
        return result;
    }
}
