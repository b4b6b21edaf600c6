/*
 * Layers procedural adjustments onto a sampled pose map keyed by bone name: filling appendage
 * channels from an idle clip, then adding look rotation and a crouch. The map is changed in place
 * and is assumed to hold the rig's bone names.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;

public final class FullTailedBeastPoseLayers {

    private FullTailedBeastPoseLayers() {
    }

    /** Copies appendage channels from the idle clip unless the tails are authored. */
    public static void tails(FullTailedBeastRig rig, Map<String, AnimalPose.Channels> target,
            double authoredSeconds, boolean flying, boolean tailOwned) {
        if (tailOwned) {
            return;
        }

        // Uses "flying_idle" while flying only if the rig has that clip, otherwise "idle", sampled
        // at the same time as the authored pose.
        AnimalPose.Sample fallback = rig.sample(flying && rig.hasClip("flying_idle") ? "flying_idle" : "idle",
                authoredSeconds);
        for (Map.Entry<String, AnimalPose.Channels> channel : fallback.channels.entrySet()) {
            if (rig.isAppendageBone(channel.getKey())) {
                // Channels are copied so later edits to the target do not change the sampled clip.
                target.put(channel.getKey(), channel.getValue().copy());
            }
        }
    }

    public static void aimAndCrouch(FullTailedBeastRig rig, Map<String, AnimalPose.Channels> target,
            float lookYaw, float lookPitch, float crouchAmount) {
        AnimalPose.Channels head = target.get(rig.headBone());
        if (head != null) {
            head.rotation[1] += lookYaw;
            head.rotation[0] += lookPitch;
        }

        AnimalPose.Channels pelvis = target.get(rig.crouchBone());
        if (pelvis == null || crouchAmount <= 0.0F) {
            return;
        }
        // The drop grows with crouchAmount and shrinks with rig scale: at scale 1 and amount 1 it
        // is 25.2*16*0.12, about 48.4 units.
        pelvis.position[1] -= 25.2D / rig.scale() * 16.0D * 0.12D * crouchAmount;
        for (Map.Entry<String, AnimalPose.Channels> entry : target.entrySet()) {
            String name = entry.getKey();
            // Bones are matched only by name prefix and suffix: hips bend back 18 degrees and
            // knees forward 30 per unit of crouch.
            if (name.startsWith("thigh")
                    || name.startsWith("leg_") && name.endsWith("_hip")) {
                entry.getValue().rotation[0] -= 18.0F * crouchAmount;
            } else if (name.startsWith("shin")
                    || name.startsWith("leg_") && name.endsWith("_knee")) {
                entry.getValue().rotation[0] += 30.0F * crouchAmount;
            }
        }
    }
}
