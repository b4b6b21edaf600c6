/*
 * Writes and parses the spawn payload for a cut lane: owner id, direction, length, a ground
 * profile, seed and age. writeLane and readLane must keep the same field order. readLane checks
 * the payload for leftover bytes, rejects bad values by throwing IllegalArgumentException, and
 * returns a SpawnData with the direction rescaled to unit length.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.network.PacketBuffer;

public final class QuickBeheadingDanceWire {
    private QuickBeheadingDanceWire() {}

    /** Decoded spawn payload. */
    public static final class SpawnData {
        public final int ownerId;
        public final float dirX;
        public final float dirZ;
        public final float length;
        /** Surface Y samples along the lane, one per block; NaN for void. */
        public final float[] ground;
        public final int seed;
        /** Server age, in ticks. */
        public final int age;

        SpawnData(final int ownerId, final float dirX, final float dirZ, final float length,
                  final float[] ground, final int seed, final int age) {
            this.ownerId = ownerId;
            this.dirX = dirX;
            this.dirZ = dirZ;
            this.length = length;
            this.ground = ground;
            this.seed = seed;
            this.age = age;
        }
    }

    public static void writeLane(final PacketBuffer buffer, final int ownerId, final float dirX,
                                 final float dirZ, final float length, final float[] ground,
                                 final int seed, final int age) {
        buffer.func_150787_b(ownerId);
        buffer.writeFloat(dirX);
        buffer.writeFloat(dirZ);
        buffer.writeFloat(length);
        // At most MAX_LANE + 1 samples, one per block.
        final int count = Math.min(ground.length, 41);
        // The count goes out before the samples so readLane can size its array; samples past the
        // 41st are dropped.
        buffer.func_150787_b(count);
        for (int i = 0; i < count; i++)
            buffer.writeFloat(ground[i]);
        buffer.writeInt(seed);
        // A negative age is sent as 0, which keeps it inside readLane's age >= 0 rule.
        buffer.func_150787_b(Math.max(0, age));
    }

    public static SpawnData readLane(final PacketBuffer buffer) {
        StrictPacketValidator.requirePayload(buffer, "Quick Beheading Dance spawn data");
        final int ownerId = buffer.func_150792_a();
        final float dirX = buffer.readFloat();
        final float dirZ = buffer.readFloat();
        final float length = buffer.readFloat();
        final int count = buffer.func_150792_a();
        // This bound matches the cap in writeLane, so a larger count is rejected before any array
        // is allocated.
        if (count < 0 || count > 41) {
            throw new IllegalArgumentException("Invalid Quick Beheading Dance ground profile");
        }
        final float[] ground = new float[count];
        for (int i = 0; i < count; i++)
            ground[i] = buffer.readFloat();
        final int seed = buffer.readInt();
        final int age = buffer.func_150792_a();
        StrictPacketValidator.requireNoTrailingBytes(buffer, "Quick Beheading Dance spawn data");
        // The 0.5..1.5 window allows for float rounding. For example, (0.6, 0.8) has norm 1 and
        // passes, while (1.2, 1.6) has norm 2 and is rejected.
        final double norm = Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (!Float.isFinite(dirX) || !Float.isFinite(dirZ) || norm < 0.5 || norm > 1.5
                || !Float.isFinite(length) || length < 0.0f
                || length > QuickBeheadingDanceMath.MAX_LANE + 0.001f
                || age < 0)
            throw new IllegalArgumentException("Invalid Quick Beheading Dance spawn data");
        for (final float sample : ground) {
            // NaN marks void ground and is kept; the 64-block bound applies only to real samples.
            if (Float.isInfinite(sample) || (!Float.isNaN(sample) && Math.abs(sample) > 64.0f))
                throw new IllegalArgumentException("Invalid Quick Beheading Dance ground profile");
        }
        // Dividing by norm gives the unit direction that laneFrame and fling expect.
        return new SpawnData(ownerId, (float) (dirX / norm), (float) (dirZ / norm), length, ground,
                seed, age);
    }
}
