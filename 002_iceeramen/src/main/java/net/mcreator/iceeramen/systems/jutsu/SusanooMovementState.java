/*
 * Immutable, range-checked record of one proxy's movement, with its own wire format. The
 * constructor rejects any out-of-range field with IllegalArgumentException. read builds its result
 * through that constructor, so malformed packet data fails the decode instead of producing a
 * state. encode and read must list the fields in the same order. decode adds a check that nothing
 * follows, while read leaves the buffer positioned for more data, such as a following frame.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.vector.Vector3d;

/** Snapshot of a Susanoo proxy's movement state. */
public final class SusanooMovementState {
    /**
     * stage and teleportRevision must match the live proxy for an owner report to be accepted.
     */
    public final int entityId, stage, teleportRevision, inputSequence;
    public final UUID proxyId;
    /**
     * simulationTick may be -1 but never exceeds serverTick.
     */
    public final long serverTick, simulationTick, flightStartTick;
    public final Vector3d position, velocity;
    public final float yaw, pitch, bodyYaw, throttle, multiplier;
    public final double bank;
    public final boolean onGround, horizontalCollision, verticalCollision,
            crouching, previousJump, noGravity, flight, groundLaunch;

    public SusanooMovementState(int entityId, UUID proxyId, int stage,
            int teleportRevision, int inputSequence, long serverTick,
            long simulationTick, Vector3d position, Vector3d velocity,
            float yaw, float pitch,
            float bodyYaw, boolean onGround, boolean horizontalCollision,
            boolean verticalCollision, boolean crouching,
            boolean previousJump, boolean noGravity, boolean flight,
            boolean groundLaunch, long flightStartTick, float throttle,
            float multiplier, double bank) {
        // Limits: stage 4 or 5; sequence 0 to 1,000,000,000; simulationTick from -1 up to
        // serverTick; each position axis within ±30,000,000 and each velocity axis within ±1024;
        // pitch within ±90.0001; throttle and multiplier 0 to 100; bank within ±360; flight only
        // at stage 5. NaN and infinities fail the isFinite checks.
        if (entityId <= 0 || proxyId == null || stage < 4 || stage > 5
                || teleportRevision < 0 || inputSequence < 0
                || inputSequence > 1_000_000_000 || serverTick < 0
                || simulationTick < -1 || simulationTick > serverTick
                || flightStartTick < 0 || !validVector(position, 30_000_000.0)
                || !validVector(velocity, 1024.0) || !Float.isFinite(yaw)
                || !Float.isFinite(pitch) || !Float.isFinite(bodyYaw)
                || Math.abs(pitch) > 90.0001F || !Float.isFinite(throttle)
                || throttle < 0 || throttle > 100
                || !Float.isFinite(multiplier)
                || multiplier < 0 || multiplier > 100
                || !Double.isFinite(bank)
                || Math.abs(bank) > 360.0
                || (flight && stage != 5))
            throw new IllegalArgumentException("Invalid Susanoo movement authority");
        this.entityId = entityId; this.proxyId = proxyId;
        this.stage = stage; this.teleportRevision = teleportRevision;
        this.inputSequence = inputSequence;
        this.serverTick = serverTick; this.simulationTick = simulationTick;
        this.position = position; this.velocity = velocity;
        this.yaw = yaw; this.pitch = pitch; this.bodyYaw = bodyYaw;
        this.onGround = onGround; this.horizontalCollision = horizontalCollision;
        this.verticalCollision = verticalCollision; this.crouching = crouching;
        this.previousJump = previousJump; this.noGravity = noGravity;
        this.flight = flight; this.groundLaunch = groundLaunch;
        this.flightStartTick = flightStartTick; this.throttle = throttle;
        this.multiplier = multiplier; this.bank = bank;
    }

    private static boolean validVector(Vector3d value, double bound) {
        // A null vector fails, and each axis must be finite with magnitude at most bound.
        return value != null && Double.isFinite(value.field_72450_a)
                && Double.isFinite(value.field_72448_b)
                && Double.isFinite(value.field_72449_c)
                && Math.abs(value.field_72450_a) <= bound
                && Math.abs(value.field_72448_b) <= bound
                && Math.abs(value.field_72449_c) <= bound;
    }

    public void encode(PacketBuffer b) {
        // Wire order: varint id, UUID, stage byte, varint revision and sequence, two longs, six
        // doubles, three floats, flag byte, long, two floats, double. read must mirror it exactly.
        b.func_150787_b(entityId); b.func_179252_a(proxyId); b.writeByte(stage);
        b.func_150787_b(teleportRevision);
        b.func_150787_b(inputSequence);
        b.writeLong(serverTick); b.writeLong(simulationTick);
        writeVector(b, position); writeVector(b, velocity);
        b.writeFloat(yaw); b.writeFloat(pitch); b.writeFloat(bodyYaw);
        // Booleans are packed one bit each, with onGround as the lowest bit. onGround and flight
        // together give 1 | 64 = 65.
        b.writeByte((onGround ? 1 : 0) | (horizontalCollision ? 2 : 0)
                | (verticalCollision ? 4 : 0) | (crouching ? 8 : 0)
                | (previousJump ? 16 : 0) | (noGravity ? 32 : 0)
                | (flight ? 64 : 0) | (groundLaunch ? 128 : 0));
        b.writeLong(flightStartTick); b.writeFloat(throttle);
        b.writeFloat(multiplier); b.writeDouble(bank);
    }

    /** Reads a state and requires the buffer to end right after it. */
    public static SusanooMovementState decode(PacketBuffer b) {
        SusanooMovementState result = read(b);
        StrictPacketValidator.requireNoTrailingBytes(b,
                "Susanoo movement authority");
        return result;
    }

    /** Reads a state without checking for trailing bytes. */
    public static SusanooMovementState read(PacketBuffer b) {
        int id = b.func_150792_a(); UUID uuid = b.func_179253_g();
        int stage = b.readUnsignedByte(), rev = b.func_150792_a(),
                inputSequence = b.func_150792_a();
        long tick = b.readLong(), simulated = b.readLong();
        Vector3d pos = readVector(b), vel = readVector(b);
        float yaw = b.readFloat(), pitch = b.readFloat(), body = b.readFloat();
        // Flags are read unsigned so that bit 128 (groundLaunch) decodes correctly.
        int flags = b.readUnsignedByte();
        // The last four arguments read the buffer in left-to-right argument order, after the flag
        // byte. This matches encode's tail of flightStartTick, throttle, multiplier, bank.
        return new SusanooMovementState(id, uuid, stage, rev, inputSequence,
                tick, simulated, pos, vel, yaw, pitch, body,
                (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0,
                (flags & 8) != 0, (flags & 16) != 0, (flags & 32) != 0,
                (flags & 64) != 0, (flags & 128) != 0, b.readLong(),
                b.readFloat(), b.readFloat(), b.readDouble());
    }

    private static void writeVector(PacketBuffer b, Vector3d v) {
        // Writes x, y and z as three doubles, 24 bytes in all.
        b.writeDouble(v.field_72450_a); b.writeDouble(v.field_72448_b);
        b.writeDouble(v.field_72449_c);
    }

    private static Vector3d readVector(PacketBuffer b) {
        return new Vector3d(b.readDouble(), b.readDouble(), b.readDouble());
    }
}
