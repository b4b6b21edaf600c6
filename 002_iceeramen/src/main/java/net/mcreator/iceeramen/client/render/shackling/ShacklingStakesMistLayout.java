/*
 * Computes, with no stored state, where each mist puff sits around a centre for a given session
 * seed, age and ordinal. puffCountForDistanceSquared picks a total puff count from the viewer's
 * squared distance, and innerPuffCount takes a quarter of that total for the inner band. puff
 * derives one Puff's offset, height, size, alpha, tint, animation frame and rotation from hashes
 * of the seed. Every result is a pure function of its arguments, so callers can rebuild the layout
 * each frame and get the same placement for the same seed, with only age moving the puffs.
 * vertexCount sizes a buffer at four vertices per puff, and growth gives a 0 to 1 ease-in factor
 * for the first ticks.
 */
package net.mcreator.iceeramen.client.render.shackling;

/**
 * Seeded placement of mist puffs in an inner and an outer ring band; fewer puffs are used at greater distance.
 */
public final class ShacklingStakesMistLayout
{
    /**
     * Frame indices returned by frame always fall in 0 to FRAME_COUNT - 1 because of the floorMod.
     */
    public static final int FRAME_COUNT = 8;
    public static final int NEAR_PUFFS = 56;
    public static final int MID_PUFFS = 32;
    public static final int FAR_PUFFS = 16;
    /**
     * These thresholds are squared before they are compared with squared distances, which gives
     * 576 and 2304.
     */
    public static final double NEAR_DISTANCE = 24.0D;
    public static final double MID_DISTANCE = 48.0D;
    public static final double INNER_MIN_RADIUS = 0.25D;
    public static final double INNER_MAX_RADIUS = 1.1D;
    public static final double OUTER_MIN_RADIUS = 0.85D;
    public static final double OUTER_MAX_RADIUS = 2.75D;
    public static final double MIN_HEIGHT = 0.05D;
    public static final double MAX_HEIGHT = 2.35D;
    public static final float MIN_SIZE = 1.5F;
    public static final float INNER_MAX_SIZE = 2.3F;
    public static final float OUTER_MIN_SIZE = 1.8F;
    public static final float MAX_SIZE = 3.1F;
    public static final float MIN_ALPHA = 0.16F;
    public static final float MAX_ALPHA = 0.32F;
    public static final float GROWTH_TICKS = 6.0F;
    public static final int VERTICES_PER_PUFF = 4;
    private ShacklingStakesMistLayout()
    {
    }
    /**
     * The bounds are inclusive: a squared distance of exactly 576 still gives 56 puffs, while 900
     * (distance 30) falls into the middle band and gives 32.
     */
    public static int puffCountForDistanceSquared(double distanceSquared)
    {
        if (distanceSquared <= NEAR_DISTANCE * NEAR_DISTANCE) return NEAR_PUFFS;
        if (distanceSquared <= MID_DISTANCE * MID_DISTANCE) return MID_PUFFS;
        return FAR_PUFFS;
    }
    public static int innerPuffCount(int totalPuffs)
    {
        // Negative totals count as zero, and integer division truncates, so 56 gives 14, 16 gives
        // 4 and 10 gives 2.
        return Math.max(0, totalPuffs) / 4;
    }
    public static int vertexCount(int totalPuffs)
    {
        // Each puff is one quad of four vertices, so 56 puffs need 224 vertices.
        return Math.max(0, totalPuffs) * VERTICES_PER_PUFF;
    }
    public static float growth(float age)
    {
        // This is a smoothstep over the first GROWTH_TICKS ticks. Age 3 clamps to 0.5, and 0.5 *
        // 0.5 * (3 - 1) = 0.5. An age of 6 or more gives 1, and a negative age gives 0.
        float value = clamp(age / GROWTH_TICKS, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }
    public static int frame(long seed, float age, int ordinal, boolean inner)
    {
        // The low three bits of the seed and an extra 3 for outer puffs stagger frames between
        // puffs. For example, seed 5, age 0 and ordinal 1 give floor(1.19 + 5) = 6 for an inner
        // puff. The outer puff adds 3 to reach 9, which wraps to 1.
        int frame = (int)Math.floor(age * 0.34F + ordinal * 1.19F + (seed & 7L) + (inner ? 0.0F : 3.0F));
        // floorMod, unlike %, keeps the index non-negative even when age or ordinal is negative.
        return Math.floorMod(frame, FRAME_COUNT);
    }
    public static Puff puff(long sessionSeed, float age, int ordinal, boolean inner)
    {
        // Distinct salts give inner and outer puffs with the same ordinal unrelated hash streams.
        // Each attribute then hashes a different offset of h, so the six values vary
        // independently.
        long salt = inner ? 0x4D495354L : 0x48414C4FL;
        long h = sessionSeed * 0x35L + salt + ordinal * 0x83L;
        float angular = hash01(h + 0x11L);
        float radial = hash01(h + 0x1FL);
        float vertical = hash01(h + 0x2FL);
        float size = hash01(h + 0x3DL);
        float alpha = hash01(h + 0x4FL);
        float speed = hash01(h + 0x61L);
        double minRadius = inner ? INNER_MIN_RADIUS : OUTER_MIN_RADIUS;
        double maxRadius = inner ? INNER_MAX_RADIUS : OUTER_MAX_RADIUS;
        // Taking the square root of the hash pushes radii toward the outer edge of the band. For
        // an inner puff, a radial value of 0.25 maps to 0.25 + 0.5 * 0.85 = 0.675.
        double radius = minRadius + Math.sqrt(radial) * (maxRadius - minRadius);
        // Angular drift ranges from 0.014 to 0.032 radians per tick, and even and odd ordinals
        // circle in opposite directions.
        double drift = 0.014D + speed * 0.018D;
        double direction = (ordinal & 1) == 0 ? 1.0D : -1.0D;
        double theta = angular * Math.PI * 2.0D + age * drift * direction;
        double lift = MIN_HEIGHT + vertical * (MAX_HEIGHT - MIN_HEIGHT);
        // A sine bob of up to 0.08 is added to the base height. The sum is then clamped, so a puff
        // never leaves the MIN_HEIGHT to MAX_HEIGHT band.
        double bob = Math.sin(age * (0.035D + speed * 0.025D) + ordinal * 0.73D) * 0.08D;
        double y = clamp(lift + bob, MIN_HEIGHT, MAX_HEIGHT);
        float centralSize = MIN_SIZE + size * (INNER_MAX_SIZE - MIN_SIZE);
        float outerSize = OUTER_MIN_SIZE + size * (MAX_SIZE - OUTER_MIN_SIZE);
        float centralAlpha = 0.22F + alpha * (MAX_ALPHA - 0.22F);
        // Inner alpha spans 0.22 to 0.32. Outer alpha reuses the same 0.10 span starting from
        // MIN_ALPHA, so it spans 0.16 to 0.26.
        float outerAlpha = MIN_ALPHA + alpha * (MAX_ALPHA - 0.22F);
        // Inner puffs have one fixed tint. Outer puffs pick one of two tints by the same angular
        // hash that sets their start angle, taking the first when that hash is below 0.55.
        int red = inner ? 0x56 : angular < 0.55F ? 0x94 : 0x70;
        int green = inner ? 0x03 : angular < 0.55F ? 0x0C : 0x07;
        int blue = inner ? 0x0A : angular < 0.55F ? 0x18 : 0x10;
        // Rotation starts at the angular hash scaled to degrees. It then turns 0.34 degrees per
        // tick for inner puffs and -0.24 for outer ones.
        return new Puff(Math.cos(theta) * radius,
                        y,
                        Math.sin(theta) * radius,
                        inner ? centralSize : outerSize,
                        inner ? centralAlpha : outerAlpha,
                        red,
                        green,
                        blue,
                        frame(sessionSeed, age, ordinal, inner),
                        angular * 360.0F + age * (inner ? 0.34F : -0.24F));
    }
    private static float hash01(long value)
    {
        // Folds the 64-bit input to 32 bits and mixes it with xor-shifts and two multiplies. It
        // then clears the sign bit and divides, giving a value from 0 to 1 inclusive.
        int h = (int)(value ^ (value >>> 32));
        h ^= h >>> 16;
        h *= 0x7FEB352D;
        h ^= h >>> 15;
        h *= 0x846CA68B;
        h ^= h >>> 16;
        return (h & 0x7FFFFFFF) / (float)Integer.MAX_VALUE;
    }
    private static float clamp(float value, float minimum, float maximum)
    {
        return Math.max(minimum, Math.min(maximum, value));
    }
    private static double clamp(double value, double minimum, double maximum)
    {
        return Math.max(minimum, Math.min(maximum, value));
    }
    /**
     * Immutable result of puff, with offsets relative to the mist centre. The constructor is
     * private, so only puff creates instances.
     */
    public static final class Puff
    {
        private final double offsetX;
        private final double height;
        private final double offsetZ;
        private final float size;
        private final float alpha;
        private final int red;
        private final int green;
        private final int blue;
        private final int frame;
        private final float rotationDegrees;
        private Puff(double offsetX, double height, double offsetZ, float size, float alpha, int red, int green, int blue, int frame, float rotationDegrees)
        {
            this.offsetX = offsetX;
            this.height = height;
            this.offsetZ = offsetZ;
            this.size = size;
            this.alpha = alpha;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.frame = frame;
            this.rotationDegrees = rotationDegrees;
        }
        public double getOffsetX()
        {
            return offsetX;
        }
        public double getHeight()
        {
            return height;
        }
        public double getOffsetZ()
        {
            return offsetZ;
        }
        public float getSize()
        {
            return size;
        }
        public float getAlpha()
        {
            return alpha;
        }
        public int getRed()
        {
            return red;
        }
        public int getGreen()
        {
            return green;
        }
        public int getBlue()
        {
            return blue;
        }
        public int getFrame()
        {
            return frame;
        }
        public float getRotationDegrees()
        {
            return rotationDegrees;
        }
    }
}
