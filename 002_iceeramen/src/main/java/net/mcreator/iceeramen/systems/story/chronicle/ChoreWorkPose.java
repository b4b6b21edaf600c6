package net.mcreator.iceeramen.systems.story.chronicle;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.StoryKitVisuals;
import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * The server half of the chore "work" pose: keeps it playing on the player
 * while the step that asked for it runs, and ends it as soon as it must stop.
 *
 * <p>Server code plays the pose only through {@code StoryKitVisuals}.</p>
 */
public final class ChoreWorkPose {

    /** The pose name a step's {@code pose} field carries for the motion. */
    public static final String WORK = "work";

    /** Lease refresh cadence, in ticks. */
    static final int REFRESH_TICKS = 20;
    /** Lease length in seconds sent with each refresh. */
    static final float LEASE_SECONDS = 2.0F;

    private ChoreWorkPose() {}

    /** True for the one shape that can carry the motion. */
    public static boolean isChore(@Nullable ChronicleMission.Step step) {
        // Only a WAIT step whose pose is exactly "work" qualifies. The match is case-sensitive,
        // and a null step or null pose gives false.
        return step != null
                && step.type == ChronicleMission.StepType.WAIT
                && WORK.equals(step.pose);
    }

    /** Pure eligibility: what makes the motion run this tick. */
    public static boolean shouldWork(@Nullable ChronicleMission.Step step,
                                     boolean hasBlocker,
                                     int dwellRemainingTicks,
                                     boolean blockerAlive,
                                     boolean playerFree) {
        return isChore(step)
                && hasBlocker
                && dwellRemainingTicks > 0
                && blockerAlive
                && playerFree;
    }

    /** True when the player is in a state that can show the pose. */
    static boolean free(ServerPlayerEntity player) {
        // Any one of these player states blocks the pose, so every check must be off for the
        // player to count as free.
        return !player.func_175149_v()
                && !player.func_184218_aH()
                && !player.func_70608_bn()
                && !player.field_71075_bZ.field_75100_b
                && !player.func_184613_cA();
    }

    /**
     * Step-time update: refresh the lease on a cadence (and on entity
     * change), or stop as soon as the pose must end.
     */
    static void update(ServerPlayerEntity player,
                       ChronicleRunner.Session session,
                       boolean shouldWork,
                       long gameTime) {
        int entityId = player.func_145782_y();
        // An active pose ends first when it must stop or when the player's entity id has changed.
        // The end message therefore goes to the id the pose was started on.
        if (session.workEntity >= 0
                && (!shouldWork || session.workEntity != entityId)) {
            stop(player, session);
        }
        if (!shouldWork) {
            return;
        }
        // A 20-tick refresh with a 2-second (40-tick) lease leaves one whole refresh of slack
        // before the lease runs out. After a stop, workEntity is -1, so the next working tick
        // sends at once.
        if (session.workEntity != entityId || gameTime >= session.workRefreshAt) {
            session.workEntity = entityId;
            session.workRefreshAt = gameTime + REFRESH_TICKS;
            StoryKitVisuals.choreWork(player, LEASE_SECONDS);
        }
    }

    /**
     * Stop for any reason: end the pose on the player, then forget it.
     * {@code player} may be null, in which case only the session state
     * clears.
     */
    static void stop(@Nullable ServerPlayerEntity player,
                     @Nullable ChronicleRunner.Session session) {
        if (session == null || session.workEntity < 0) {
            return;
        }
        int entityId = session.workEntity;
        // State clears before the end is sent, so a second stop finds workEntity below 0 and does
        // nothing.
        session.workEntity = -1;
        session.workRefreshAt = 0L;
        if (player != null) {
            StoryKitVisuals.choreWorkEnd(player, entityId);
        }
    }
}
