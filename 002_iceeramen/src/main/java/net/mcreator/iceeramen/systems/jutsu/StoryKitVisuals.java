package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * Server-side helpers that send story visual bursts to an entity and its
 * trackers.
 */
public final class StoryKitVisuals {

    /**
     * Burst kind ids. valid() accepts 0 to COUNT - 1, so COUNT must stay one past the last id.
     */
    public static final int SURFACE_SNAP = 0;
    public static final int FAN_GUST = 1;
    public static final int SLEEP_POSE = 2;
    public static final int SLEEP_WAKE = 3;
    public static final int DRILL_IMPACT = 4;
    public static final int UNLEASHED_CHAKRA = 5;
    public static final int TRAVEL_FADE = 6;
    public static final int CHORE_WORK = 7;
    public static final int CHORE_WORK_END = 8;
    public static final int ARMOUR_ABSORB = 9;
    public static final int ARMOUR_BREAK = 10;
    public static final int STONE_DEBRIS = 11;
    public static final int PETRIFY_SHATTER = 12;
    public static final int DULLED_TINT = 13;
    public static final int WAX_MELT = 14;
    public static final int WAX_SHEEN = 15;
    public static final int COUNT = 16;

    private StoryKitVisuals() {
    }

    public static boolean valid(int kind) {
        return kind >= 0 && kind < COUNT;
    }

    /** Horizontal facing unit vector for a yaw (Minecraft convention). */
    public static net.minecraft.util.math.vector.Vector3d facing(float yaw) {
        // Yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0). y is always 0.
        double rad = Math.toRadians(yaw);
        return new net.minecraft.util.math.vector.Vector3d(-Math.sin(rad), 0, Math.cos(rad));
    }

    /**
     * Sends a sleep pose for the remaining ticks, at the sleeper's current
     * yaw. A zero remainder sends nothing.
     */
    public static void sleepPose(LivingEntity sleeper, long remainingTicks) {
        if (sleeper == null || sleeper.field_70170_p == null
                || sleeper.field_70170_p.field_72995_K || remainingTicks <= 0L) {
            return;
        }
        // The remainder in seconds, clamped to 0.05..32.
        float seconds = Math.max(0.05f,
                Math.min(32.0f, remainingTicks / 20.0f));
        // For example, 100 ticks gives 5 s, 1000 ticks is capped to 32 s and 1 tick is raised to
        // 0.05 s.
        sendAround(sleeper, SLEEP_POSE, seconds);
    }

    /** Sends a timed travel fade to the player alone. */
    public static void travelFade(net.minecraft.entity.player.ServerPlayerEntity viewer, int ticks) {
        // Players for which func_193105_t() holds get nothing, as do non-positive tick counts.
        if (viewer == null || viewer.field_70170_p == null
                || viewer.field_70170_p.field_72995_K || viewer.func_193105_t()
                || ticks <= 0) {
            return;
        }
        float seconds = Math.max(0.05f, Math.min(32.0f, ticks / 20.0f));
        // Goes to the viewer alone, not its trackers. The last argument is the viewer's own id,
        // and kind 6 is TRAVEL_FADE.
        JutsuVisualBurstNetwork.sendTo(viewer, 57,
                viewer.func_213303_ch(), new net.minecraft.util.math.vector.Vector3d(0, 1, 0),
                seconds, TRAVEL_FADE, viewer.func_145782_y());
    }

    public static void wake(LivingEntity sleeper) {
        if (sleeper == null || sleeper.field_70170_p == null || sleeper.field_70170_p.field_72995_K) {
            return;
        }
        // Always a fixed 1 second.
        sendAround(sleeper, SLEEP_WAKE, 1.0f);
    }

    /** Starts the chore-work visual pinned to this player. */
    public static void choreWork(ServerPlayerEntity dweller, float seconds) {
        if (dweller == null || dweller.field_70170_p == null
                || dweller.field_70170_p.field_72995_K || dweller.func_193105_t()) {
            return;
        }
        // Clamped to 0.05 to 32 s, the same range as the tick-based senders.
        sendAround(dweller, CHORE_WORK, Math.max(0.05f,
                Math.min(32.0f, seconds)), dweller.func_145782_y());
    }

    /** Ends the chore-work visual named by {@code playerId} at every tracker. */
    public static void choreWorkEnd(ServerPlayerEntity dweller, int playerId) {
        if (dweller == null || dweller.field_70170_p == null
                || dweller.field_70170_p.field_72995_K || dweller.func_193105_t()) {
            return;
        }
        // The burst carries playerId, which need not be the dweller's own id. Trackers of the
        // dweller end the visual named by that id.
        sendAround(dweller, CHORE_WORK_END, 1.0f, playerId);
    }

    /** Sends a {@code seed = entity id} burst to the subject and its trackers, facing included. */
    private static void sendAround(LivingEntity subject, int kind, float seconds) {
        sendAround(subject, kind, seconds, subject.func_145782_y());
    }

    /** Sends a burst naming {@code seed} to the subject and its trackers. */
    private static void sendAround(LivingEntity subject, int kind, float seconds, int seed) {
        net.minecraft.util.math.vector.Vector3d origin = subject.func_213303_ch();
        // field_70761_aq exists only on LivingEntity. snapForTrackers accepts any Entity and uses
        // field_70177_z instead.
        net.minecraft.util.math.vector.Vector3d facing = facing(subject.field_70761_aq);
        JutsuVisualBurstNetwork.VisualBurstS2CPacket packet =
                new JutsuVisualBurstNetwork.VisualBurstS2CPacket(
                        57, origin.field_72450_a, origin.field_72448_b, origin.field_72449_c,
                        (float) facing.field_72450_a, (float) facing.field_72448_b,
                        (float) facing.field_72449_c, seconds, kind, seed);
        // TRACKING_ENTITY_AND_SELF also reaches the subject when it is a player.
        net.mcreator.iceeramen.IceeramenMod.PACKET_HANDLER.send(
                net.minecraftforge.fml.network.PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> subject),
                packet);
    }

    /** Sends a surface-snap burst to the entity's trackers, not to the entity itself. */
    public static void snapForTrackers(net.minecraft.entity.Entity subject) {
        if (subject == null || subject.field_70170_p == null
                || subject.field_70170_p.field_72995_K) {
            return;
        }
        net.minecraft.util.math.vector.Vector3d origin = subject.func_213303_ch();
        net.minecraft.util.math.vector.Vector3d facing = facing(subject.field_70177_z);
        JutsuVisualBurstNetwork.VisualBurstS2CPacket packet =
                new JutsuVisualBurstNetwork.VisualBurstS2CPacket(
                        57, origin.field_72450_a, origin.field_72448_b,
                        origin.field_72449_c, (float) facing.field_72450_a,
                        (float) facing.field_72448_b, (float) facing.field_72449_c, 1.0f, SURFACE_SNAP,
                        subject.func_145782_y());
        // TRACKING_ENTITY leaves the subject itself out.
        net.mcreator.iceeramen.IceeramenMod.PACKET_HANDLER.send(
                net.minecraftforge.fml.network.PacketDistributor.TRACKING_ENTITY.with(() -> subject),
                packet);
    }

}
