package net.mcreator.iceeramen.systems.story.setpieces;

import io.netty.buffer.Unpooled;

import java.util.Locale;
import java.util.Random;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.MathHelper;

/**
 * Validated, seed-deterministic set-piece parameters. Server and client
 * derive the same shape from this one spec plus the entity's age.
 *
 * <p>Barrier coordinates are local to the entity origin and rotated by
 * {@code yaw}.
 */
public final class StorySetPieceSpec {
    /**
     * 36000 ticks is 30 minutes at 20 ticks per second.
     */
    public static final int MAX_DURATION_TICKS = 36000;
    /** Ticks the fade-out lasts after a stop. */
    public static final int FADE_TICKS = 20;

    public enum Kind {
        FOUR_VIOLET_FLAMES("four_violet_flames"),
        DRIFTING_LANTERNS("drifting_lanterns");

        public final String id;

        Kind(String id) {
            this.id = id;
        }

        /** Exact-token match only — never substring. */
        @Nullable
        public static Kind byId(@Nullable String id) {
            if (id == null) {
                return null;
            }
            String key = id.trim().toLowerCase(Locale.ROOT);
            for (Kind kind : values()) {
                if (kind.id.equals(key)) {
                    return kind;
                }
            }
            return null;
        }
    }

    public final Kind kind;
    /** Local-space half-extents of the barrier footprint, and its height. */
    public final float halfX, halfZ, height;
    /**
     * Wrapped into -180..180 degrees after clamping.
     */
    public final float yaw;
    public final boolean repel;
    /** Keep the owner's NPCs on their side of the barrier. */
    public final boolean hold;
    public final boolean corners;
    public final int riseTicks;
    public final float radius;
    public final int count;
    public final float speed;
    public final boolean pulse;
    /**
     * Ticks until the piece begins stopping on its own; 0 means no limit.
     */
    public final int durationTicks;
    public final int seed;

    private StorySetPieceSpec(Kind kind, float halfX, float halfZ, float height, float yaw, boolean repel,
            boolean hold, boolean corners, int riseTicks, float radius, int count,
            float speed, boolean pulse, int durationTicks, int seed) {
        this.kind = kind;
        this.halfX = halfX;
        this.halfZ = halfZ;
        this.height = height;
        this.yaw = yaw;
        this.repel = repel;
        this.hold = hold;
        this.corners = corners;
        this.riseTicks = riseTicks;
        this.radius = radius;
        this.count = count;
        this.speed = speed;
        this.pulse = pulse;
        this.durationTicks = durationTicks;
        this.seed = seed;
    }

    /** Reads params with clamping; missing or non-finite values use the defaults. */
    public static StorySetPieceSpec parse(Kind kind, @Nullable CompoundNBT params, int fallbackSeed) {
        CompoundNBT p = params == null ? new CompoundNBT() : params;
        boolean barrier = kind == Kind.FOUR_VIOLET_FLAMES;
        return new StorySetPieceSpec(kind,
                num(p, "half_x", 9.0F, 1.5F, 32.0F),
                num(p, "half_z", 7.0F, 1.5F, 32.0F),
                num(p, "height", barrier ? 10.0F : 3.5F, barrier ? 2.0F : 0.5F, barrier ? 48.0F : 16.0F),
                MathHelper.func_76142_g(
                        num(p, "yaw", 0.0F, -360.0F, 360.0F)),
                flag(p, "repel", true),
                flag(p, "hold", true),
                flag(p, "corners", true),
                (int) num(p, "rise", 20.0F, 1.0F, 100.0F),
                num(p, "radius", 14.0F, 2.0F, 48.0F),
                (int) num(p, "count", 24.0F, 1.0F, 64.0F),
                num(p, "speed", 0.35F, 0.0F, 3.0F),
                flag(p, "pulse", true),
                (int) num(p, "duration", 0.0F, 0.0F, (float) MAX_DURATION_TICKS),
                p.func_74764_b("seed") ? p.func_74762_e("seed") : fallbackSeed);
    }

    private static float num(CompoundNBT p, String key, float fallback, float min, float max) {
        // Type 99 accepts any numeric tag, so int, byte and double values are read as well as
        // floats.
        if (!p.func_150297_b(key, 99)) {
            return fallback;
        }
        float value = p.func_74760_g(key);
        // NaN or infinity falls back to the default. Anything else is clamped, e.g. a half_x of 50
        // becomes 32.
        return Float.isFinite(value) ? MathHelper.func_76131_a(value, min, max) : fallback;
    }

    private static boolean flag(CompoundNBT p, String key, boolean fallback) {
        return p.func_150297_b(key, 99) ? p.func_74767_n(key) : fallback;
    }

    /**
     * Writes the body length as a varint, then the body, so the reader can slice it and reject
     * oversized input.
     */
    public void write(PacketBuffer buffer) {
        PacketBuffer body = new PacketBuffer(Unpooled.buffer());
        try {
            writeBody(body);
            buffer.func_150787_b(body.readableBytes());
            buffer.writeBytes(body);
        } finally {
            // The temporary buffer is released even if writing fails.
            body.release();
        }
    }

    private void writeBody(PacketBuffer buffer) {
        // The Kind ordinal goes on the wire, so reordering Kind changes what clients decode.
        buffer.func_150787_b(this.kind.ordinal());
        buffer.writeFloat(this.halfX);
        buffer.writeFloat(this.halfZ);
        buffer.writeFloat(this.height);
        buffer.writeFloat(this.yaw);
        buffer.writeBoolean(this.repel);
        buffer.writeBoolean(this.hold);
        buffer.writeBoolean(this.corners);
        buffer.func_150787_b(this.riseTicks);
        buffer.writeFloat(this.radius);
        buffer.func_150787_b(this.count);
        buffer.writeFloat(this.speed);
        buffer.writeBoolean(this.pulse);
        buffer.func_150787_b(this.durationTicks);
        buffer.writeInt(this.seed);
    }

    // Upper bound accepted for an encoded spec body.
    static final int MAX_WIRE_BYTES = 96;

    public static StorySetPieceSpec read(PacketBuffer buffer) {
        int length = buffer.func_150792_a();
        // Rejects a zero length, anything over MAX_WIRE_BYTES, or more bytes than remain, before
        // reading any field.
        if (length <= 0 || length > MAX_WIRE_BYTES || length > buffer.readableBytes()) {
            throw new IllegalArgumentException("Story set piece spec length out of range: " + length);
        }
        // Reading from a slice keeps an overrun inside the body, so it throws instead of consuming
        // the outer packet's bytes.
        PacketBuffer body = new PacketBuffer(buffer.readSlice(length));
        StorySetPieceSpec spec = readBody(body);
        StrictPacketValidator.requireNoTrailingBytes(body, "Story set piece spec");
        return spec;
    }

    private static StorySetPieceSpec readBody(PacketBuffer buffer) {
        int ordinal = buffer.func_150792_a();
        if (ordinal < 0 || ordinal >= Kind.values().length) {
            throw new IllegalArgumentException("Unknown story set piece kind " + ordinal);
        }
        Kind kind = Kind.values()[ordinal];
        // Wire values are rebuilt as params and sent through parse, so they get the same clamping
        // as server input. seed is always set here, so the 0 fallback is never used.
        CompoundNBT p = new CompoundNBT();
        p.func_74776_a("half_x", buffer.readFloat());
        p.func_74776_a("half_z", buffer.readFloat());
        p.func_74776_a("height", buffer.readFloat());
        p.func_74776_a("yaw", buffer.readFloat());
        p.func_74757_a("repel", buffer.readBoolean());
        p.func_74757_a("hold", buffer.readBoolean());
        p.func_74757_a("corners", buffer.readBoolean());
        p.func_74776_a("rise", buffer.func_150792_a());
        p.func_74776_a("radius", buffer.readFloat());
        p.func_74776_a("count", buffer.func_150792_a());
        p.func_74776_a("speed", buffer.readFloat());
        p.func_74757_a("pulse", buffer.readBoolean());
        p.func_74776_a("duration", buffer.func_150792_a());
        p.func_74768_a("seed", buffer.readInt());
        return parse(kind, p, 0);
    }

    /** World offset (dx, dz from the entity origin) into local space. */
    public double[] toLocal(double dx, double dz) {
        double rad = Math.toRadians(this.yaw);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        // For example, at yaw 90 the world offset (1, 0) becomes local (0, -1), and toWorld(0, -1)
        // turns it back into (1, 0).
        return new double[] { dx * cos + dz * sin, -dx * sin + dz * cos };
    }

    /** Inverse of {@link #toLocal}: a local-space horizontal vector back to
     * world space. */
    public double[] toWorld(double lx, double lz) {
        double rad = Math.toRadians(this.yaw);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        return new double[] { lx * cos - lz * sin, lx * sin + lz * cos };
    }

    /**
     * Whether a local-space point lies within the barrier footprint.
     */
    public boolean insideFootprint(double lx, double lz) {
        // The comparison is strict, so a point exactly on a wall counts as outside.
        return Math.abs(lx) < this.halfX && Math.abs(lz) < this.halfZ;
    }

    /** World-offset containment test for the barrier volume. */
    public boolean insideBox(double dx, double dy, double dz) {
        double[] local = toLocal(dx, dz);
        return insideFootprint(local[0], local[1]) && dy > -2.0 && dy < this.height;
    }

    /** 0..1 rise progress at {@code age} ticks, eased out. */
    public float riseProgress(float age) {
        // This is a cubic ease-out: with riseTicks 20, age 10 gives t 0.5 and a progress of 0.875.
        float t = MathHelper.func_76131_a(age / Math.max(1, this.riseTicks), 0.0F, 1.0F);
        float inv = 1.0F - t;
        return 1.0F - inv * inv * inv;
    }

    /** 1..0 fade factor after a stop; 1 while the piece has not been
     * stopped. */
    public static float fade(float age, int stopAge) {
        if (stopAge < 0) {
            return 1.0F;
        }
        // For example, with stopAge 100, age 105 gives 0.75 and age 120 reaches 0.
        return MathHelper.func_76131_a(1.0F - (age - stopAge) / (float) FADE_TICKS, 0.0F, 1.0F);
    }

    /**
     * Deterministic pose (x, y, z offset from the entity, alpha,
     * spin degrees) for lantern {@code index} at {@code time}.
     */
    public double[] lantern(int index, double time) {
        // The same seed and index give the same sequence on both sides. Reordering the nextDouble
        // calls below changes every lantern.
        Random random = new Random((long) this.seed * 31L + (long) index * 7919L);
        // Each lantern keeps a fixed lane and drifts along it, wrapping around.
        double lane = (random.nextDouble() * 2.0 - 1.0) * this.radius;
        double start = random.nextDouble();
        double span = this.radius * 2.0;
        double travel = this.speed <= 0.0F ? 0.0
                : time * this.speed * (0.75 + random.nextDouble() * 0.5) / span;
        double local = (start + travel) % 1.0;
        double along = (local - 0.5) * span;
        // Only drawn within the circle's chord for this lane, fading near its ends.
        double chord = Math.sqrt(Math.max(0.0, this.radius * this.radius - lane * lane));
        // Alpha drops from 1 at chord - 2 to 0 at the chord, and stays 0 beyond it.
        double edge = Math.max(0.0, Math.abs(along) - chord + 2.0);
        double chordFade = Math.max(0.0, 1.0 - edge / 2.0);
        double alpha = chordFade * (Math.abs(along) <= chord ? 1.0 : 0.0);
        double bob = Math.sin(time * (0.9 + random.nextDouble() * 0.5) + random.nextDouble() * 6.283) * 0.28;
        double sway = Math.sin(time * 0.6 + index) * 0.35;
        double y = this.height + random.nextDouble() * 1.6 + bob;
        // Travel direction and the sideways axis for this yaw.
        double rad = Math.toRadians(this.yaw);
        // At yaw 0 the lanterns travel along +Z and the side axis is -X.
        double dirX = -Math.sin(rad);
        double dirZ = Math.cos(rad);
        double sideX = -dirZ;
        double sideZ = dirX;
        double x = dirX * along + sideX * (lane + sway);
        double z = dirZ * along + sideZ * (lane + sway);
        double spin = time * (8.0 + random.nextDouble() * 10.0) + random.nextDouble() * 360.0;
        if (Math.abs(along) > chord) {
            alpha = 0.0;
        }
        return new double[] { x, y, z, alpha, spin };
    }
}
