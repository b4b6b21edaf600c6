package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

/**
 * A source that supplies a finished limb-rig frame per sample for a storyline NPC.
 */
public interface StoryNpcPoseDriver {
	/** A full {@link StoryNpcLimbRig} frame for {@code worldTicks}, or null when there is none. */
	@Nullable float[] storyPoseRig(float worldTicks);
}
