/*
 * Sends camera-shake packets from the server to players near an effect point. send picks the
 * players inside the radius and hands each one to sendTo, which validates the parameters, scales
 * strength down with distance and sends the packet. sendRemainingTo shortens and weakens a shake
 * already in progress before it goes through sendTo, and cancel broadcasts a stop signal. The
 * envelope and remaining-time helpers are shared with the client effect class, so late sends on
 * the server and decay on the client follow the same curve.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Server API for large and medium-range jutsu camera-shake effects.
 *
 * <p>The packet sends duration plus a proximity-scaled intensity only. Direction,
 * frequencies and decay are calculated on each client.</p>
 */
public final class JutsuCameraShake {

    /**
     * Upper bounds that hasValidParameters enforces on the server and that the client clamps to
     * when a packet arrives.
     */
    public static final int MAX_DURATION_TICKS = 40;
    public static final float MAX_STRENGTH = 2.0F;
    /**
     * Floor of the envelope: a shake decays to 22% of its strength before it ends, never to zero.
     */
    static final float MINIMUM_ACTIVE_ENVELOPE = 0.22F;
    static final int CANCEL_DURATION_TICKS = 1;
    /**
     * Smallest positive float, so a one-tick shake this weak is read as a stop rather than a
     * rumble; the client also ignores any shake strength at or below 0.01.
     */
    static final float CANCEL_STRENGTH = Float.MIN_VALUE;
    /**
     * Fraction of strength a player right at the radius edge would receive; inside the radius,
     * strength runs linearly from 25% at the edge to 100% at the center.
     */
    private static final float EDGE_STRENGTH_FACTOR = 0.25F;

    private JutsuCameraShake() {
    }

    public static void send(World world, Vector3d center, double radius, float baseStrength,
                            int durationTicks, int seed) {
        if (!(world instanceof ServerWorld)
                || !hasValidParameters(center, radius, baseStrength, durationTicks)) {
            return;
        }
        ServerWorld serverWorld = (ServerWorld) world;
        // Comparing squared distances means the player filter needs no square root.
        double radiusSquared = radius * radius;
        for (ServerPlayerEntity player : serverWorld.func_217490_a(candidate ->
                candidate.func_213303_ch().func_72436_e(center) <= radiusSquared)) {
            // The filter measures from the player's position, but sendTo measures from a raised
            // point, so a player near the edge can pass here and still get zero strength and no
            // packet.
            sendTo(serverWorld, player, center, radius, baseStrength, durationTicks, seed);
        }
    }

    public static void sendTo(World sourceWorld, ServerPlayerEntity player, Vector3d center,
                              double radius, float baseStrength, int durationTicks, int seed) {
        // Nothing is sent to a player whose world is not sourceWorld. The same holds for a null or
        // non-finite center, a radius that is not positive, a strength outside (0, 2], or a
        // duration outside 1 to 40.
        if (!(sourceWorld instanceof ServerWorld) || player == null
                || player.field_70170_p != sourceWorld
                || !hasValidParameters(center, radius, baseStrength, durationTicks)) {
            return;
        }
        float scaledStrength = proximityScaledStrength(player, center, radius, baseStrength);
        // Zero means the player is at or beyond the radius, so no packet is sent.
        if (scaledStrength <= 0.0F) {
            return;
        }
        LavaJutsuImpactNetwork.sendShakePacket(player, durationTicks, scaledStrength, seed);
    }

    /**
     * Sends only the unexpired portion of a shake to one newly relevant player.
     * The remaining duration and strength decay together.
     */
    public static void sendRemainingTo(World sourceWorld, ServerPlayerEntity player, Vector3d center,
                                       double radius, float baseStrength, int totalDurationTicks,
                                       int elapsedTicks, int seed) {
        // If elapsed has reached the total, or the total is outside 1 to 40, there is nothing left
        // to send.
        int remainingTicks = remainingDurationTicks(totalDurationTicks, elapsedTicks);
        if (remainingTicks <= 0) {
            return;
        }
        // Example: total 20 and elapsed 10 give 10 remaining ticks and a scale of about 0.58, so a
        // base of 2.0 is sent as about 1.16 over 10 ticks. The scale never exceeds 1, so the
        // result still passes validation.
        float remainingStrength = baseStrength
                * lateTrackerStrengthScale(totalDurationTicks, elapsedTicks);
        sendTo(sourceWorld, player, center, radius, remainingStrength, remainingTicks, seed);
    }

    /**
     * Sends a one-tick minimal-strength signal to every player in the world,
     * which clients treat as a cancellation of the shake with this seed.
     */
    public static void cancel(World world, int seed) {
        if (!(world instanceof ServerWorld)) {
            return;
        }
        ServerWorld serverWorld = (ServerWorld) world;
        // Every player in the world gets the stop, not only those in range, and no parameter check
        // applies, so any player that received the shake can drop it.
        for (ServerPlayerEntity player : serverWorld.func_217490_a(candidate -> true)) {
            LavaJutsuImpactNetwork.sendShakePacket(player, CANCEL_DURATION_TICKS,
                    CANCEL_STRENGTH, seed);
        }
    }

    /**
     * Only an exact match of both the one-tick duration and the minimal strength counts, so an
     * ordinary one-tick shake with a real strength is not a cancellation.
     */
    static boolean isCancellationSignal(int durationTicks, float strength) {
        // Compare the exact bit pattern of the cancel strength.
        return durationTicks == CANCEL_DURATION_TICKS
                && Float.floatToIntBits(strength) == Float.floatToIntBits(CANCEL_STRENGTH);
    }

    public static int remainingDurationTicks(int totalDurationTicks, int elapsedTicks) {
        if (totalDurationTicks < 1 || totalDurationTicks > MAX_DURATION_TICKS) {
            return 0;
        }
        // A negative elapsed value counts as zero, so a total of 40 with elapsed -5 yields 40.
        return Math.max(0, totalDurationTicks - Math.max(0, elapsedTicks));
    }

    static float lateTrackerStrengthScale(int totalDurationTicks, int elapsedTicks) {
        if (totalDurationTicks < 1 || totalDurationTicks > MAX_DURATION_TICKS) {
            return 0.0F;
        }
        // Progress reaches 1 at age total minus 1, the last active tick; the floor of 1 keeps a
        // one-tick total from dividing by zero.
        float finalActiveAge = Math.max(1, totalDurationTicks - 1);
        float progress = MathHelper.func_76131_a(Math.max(0, elapsedTicks) / finalActiveAge,
                0.0F, 1.0F);
        return sustainedEnvelope(progress);
    }

    static float sustainedEnvelope(float progress) {
        float value = MathHelper.func_76131_a(progress, 0.0F, 1.0F);
        // Smoothstep of the clamped progress: 0 gives an envelope of 1.0, 0.5 gives 0.22 + 0.78 *
        // 0.5 = 0.61, and 1 gives the 0.22 floor.
        float smooth = value * value * (3.0F - 2.0F * value);
        return MINIMUM_ACTIVE_ENVELOPE
                + (1.0F - MINIMUM_ACTIVE_ENVELOPE) * (1.0F - smooth);
    }

    private static boolean hasValidParameters(Vector3d center, double radius,
                                              float baseStrength, int durationTicks) {
        return center != null
                && Double.isFinite(center.field_72450_a)
                && Double.isFinite(center.field_72448_b)
                && Double.isFinite(center.field_72449_c)
                && Double.isFinite(radius) && radius > 0.0D
                && Float.isFinite(baseStrength) && baseStrength > 0.0F
                && baseStrength <= MAX_STRENGTH
                && durationTicks >= 1 && durationTicks <= MAX_DURATION_TICKS;
    }

    private static float proximityScaledStrength(ServerPlayerEntity player, Vector3d center,
                                                 double radius, float baseStrength) {
        // Distance is taken from the player's position raised by half of the height value read
        // here, not from the feet.
        double distance = player.func_213303_ch()
                .func_72441_c(0.0D, player.func_70047_e() * 0.5D, 0.0D)
                .func_72438_d(center);
        float proximity = 1.0F - MathHelper.func_76131_a((float) (distance / radius),
                0.0F, 1.0F);
        if (proximity <= 0.0F) {
            return 0.0F;
        }
        // Example: radius 10 and distance 5 give proximity 0.5 and a factor of 0.25 + 0.5 * 0.75 =
        // 0.625, so a base of 2.0 becomes 1.25; at distance 0 the full base is kept.
        return baseStrength * (EDGE_STRENGTH_FACTOR
                + proximity * (1.0F - EDGE_STRENGTH_FACTOR));
    }
}
