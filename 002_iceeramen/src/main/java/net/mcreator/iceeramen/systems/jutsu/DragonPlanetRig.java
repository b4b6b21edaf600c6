package net.mcreator.iceeramen.systems.jutsu;

/** Pose sampling for the dragon planet model. */
public final class DragonPlanetRig {
    public static final AnimalPose MODEL = new AnimalPose("dragon_planet_implosion", "dragon_planet_implosion");

    public static AnimalPose.Sample pose(boolean impact, double age) {
        // After impact, age/10 drives the clip, so age 20 gives 2.0. Before impact, a fixed frame
        // at 1.4 is held.
        AnimalPose.Sample pose = MODEL.sample("active", impact ? age / 10.0 : 1.4);
        if (!impact) {
            // Before impact the stone and effect bones are hidden.
            for (String name : MODEL.bones()) {
                if (name.equals("all_stone") || name.startsWith("ef_")) {
                    AnimalPose.Channels channels = pose.channels.get(name);
                    // Zero scale hides the bone while keeping it in the pose.
                    channels.scale = new double[]{0, 0, 0};
                }
            }
        }
        return pose;
    }
    private DragonPlanetRig() {}
}
