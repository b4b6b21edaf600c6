/*
 * Immutable record of one tick of Susanoo pilot controls, carried through networking and local
 * prediction. The public constructor validates and quantizes the controls, the with/at/without
 * methods return modified copies, and encode with read or decode form the wire format. Only the
 * sequence, the two axes, yaw, pitch and four flags cross the wire. Displacement, tick, travel
 * step, ordinal, speed and scale are not encoded, so a decoded frame always carries their
 * defaults.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.vector.Vector3d;

public final class SusanooMovementFrame {
	public final int sequence;
	public final float strafe;
	public final float forward;
	public final float yaw;
	public final float pitch;
	public final boolean jump;
	public final boolean crouch;
	public final boolean sprint;
	public final boolean toggle;
	public final Vector3d actionDisplacement;
	/** Simulation tick of this frame; -1 when unset. */
	public final long simulationTick;
	/** Defaults to true; cleared by withoutTravelStep. */
	public final boolean travelStep;
	/** Movement order of this frame; -1 when unset. */
	public final long movementOrdinal;
	public final float movementSpeed;
	public final double movementScale;

	public SusanooMovementFrame(int sequence, float strafe, float forward, float yaw, float pitch, boolean jump,
			boolean crouch, boolean sprint, boolean toggle) {
		// Defaults are zero displacement, tick and ordinal -1, travel step on, and NaN speed and
		// scale, meaning no movement parameters yet.
		this(sequence, strafe, forward, yaw, pitch, jump, crouch, sprint, toggle, Vector3d.field_186680_a, -1L, true,
				-1L, Float.NaN, Double.NaN);
	}

	private SusanooMovementFrame(int sequence, float strafe, float forward, float yaw, float pitch, boolean jump,
			boolean crouch, boolean sprint, boolean toggle, Vector3d displacement, long simulationTick,
			boolean travelStep, long movementOrdinal, float movementSpeed, double movementScale) {
		// Sequence must lie in 1..1,000,000,000, axes in [-1, 1], yaw in [-180, 180] and pitch in
		// [-90, 90], each with a 0.0001 tolerance. Any NaN or infinity is rejected.
		if (sequence < 1 || sequence > 1_000_000_000 || !Float.isFinite(strafe) || Math.abs(strafe) > 1.0001F
				|| !Float.isFinite(forward) || Math.abs(forward) > 1.0001F || !Float.isFinite(yaw)
				|| Math.abs(yaw) > 180.0001F || !Float.isFinite(pitch) || Math.abs(pitch) > 90.0001F)
			throw new IllegalArgumentException("Invalid Susanoo movement frame");
		this.sequence = sequence;
		// Axes snap to steps of 1/127 to match the byte encoding, so a frame compares equal after
		// a round trip. For example, 0.5 becomes round(63.5) = 64 and is stored as 64/127 ≈ 0.504.
		this.strafe = Math.round(strafe * 127F) / 127F;
		this.forward = Math.round(forward * 127F) / 127F;
		this.yaw = yaw;
		this.pitch = pitch;
		this.jump = jump;
		this.crouch = crouch;
		this.sprint = sprint;
		this.toggle = toggle;
		this.actionDisplacement = displacement;
		this.simulationTick = simulationTick;
		this.travelStep = travelStep;
		this.movementOrdinal = movementOrdinal;
		this.movementSpeed = movementSpeed;
		this.movementScale = movementScale;
	}

	/** True once movement speed and scale have been set on this frame. */
	public boolean hasMovementParameters() {
		// Only speed is checked. withMovementParameters is the one method that supplies a new
		// value, and it sets scale at the same time.
		return !Float.isNaN(this.movementSpeed);
	}

	public SusanooMovementFrame withMovementParameters(float speed, double scale) {
		// Zero speed or scale is allowed; negative and non-finite values are not.
		if (!Float.isFinite(speed) || speed < 0.0F || !Double.isFinite(scale) || scale < 0.0D)
			throw new IllegalArgumentException("Invalid local movement parameters");
		return new SusanooMovementFrame(this.sequence, this.strafe, this.forward, this.yaw, this.pitch, this.jump,
				this.crouch, this.sprint, this.toggle, this.actionDisplacement, this.simulationTick, this.travelStep,
				this.movementOrdinal, speed, scale);
	}

	public SusanooMovementFrame withActionDisplacement(Vector3d value) {
		return new SusanooMovementFrame(this.sequence, this.strafe, this.forward, this.yaw, this.pitch, this.jump,
				this.crouch, this.sprint, this.toggle, value, this.simulationTick, this.travelStep,
				this.movementOrdinal, this.movementSpeed, this.movementScale);
	}

	public SusanooMovementFrame atSimulationTick(long tick) {
		return new SusanooMovementFrame(this.sequence, this.strafe, this.forward, this.yaw, this.pitch, this.jump,
				this.crouch, this.sprint, this.toggle, this.actionDisplacement, tick, this.travelStep,
				this.movementOrdinal, this.movementSpeed, this.movementScale);
	}

	public SusanooMovementFrame withoutTravelStep() {
		return new SusanooMovementFrame(this.sequence, this.strafe, this.forward, this.yaw, this.pitch, this.jump,
				this.crouch, this.sprint, this.toggle, this.actionDisplacement, this.simulationTick, false,
				this.movementOrdinal, this.movementSpeed, this.movementScale);
	}

	public SusanooMovementFrame atMovementOrdinal(long ordinal) {
		return new SusanooMovementFrame(this.sequence, this.strafe, this.forward, this.yaw, this.pitch, this.jump,
				this.crouch, this.sprint, this.toggle, this.actionDisplacement, this.simulationTick, this.travelStep,
				ordinal, this.movementSpeed, this.movementScale);
	}

	/** Copy of this frame with the flight toggle cleared. */
	public SusanooMovementFrame withoutFlightToggle() {
		return new SusanooMovementFrame(this.sequence, this.strafe, this.forward, this.yaw, this.pitch, this.jump,
				this.crouch, this.sprint, false, this.actionDisplacement, this.simulationTick, this.travelStep,
				this.movementOrdinal, this.movementSpeed, this.movementScale);
	}

	/**
	 * Full control equality, including the toggle. Sequence, timing and displacement are not
	 * compared.
	 */
	public boolean hasSameControls(SusanooMovementFrame other) {
		return hasSameHeldControls(other) && this.toggle == other.toggle;
	}

	/** Compares only held state; the flight toggle is ignored. */
	public boolean hasSameHeldControls(SusanooMovementFrame other) {
		// Floats are compared with ==. This is exact here because the axes are already quantized
		// and NaN cannot pass the constructor.
		return other != null && this.strafe == other.strafe && this.forward == other.forward
				&& this.yaw == other.yaw && this.pitch == other.pitch && this.jump == other.jump
				&& this.crouch == other.crouch && this.sprint == other.sprint;
	}

	/**
	 * Takes the held controls from the given frame and keeps this frame's sequence
	 * and timing, dropping the toggle and any action displacement.
	 */
	public SusanooMovementFrame forHeldPrediction(SusanooMovementFrame held) {
		// Example: this frame at sequence 12 with a held frame whose forward is 1 gives sequence
		// 12, forward 1, toggle off and zero displacement. The travel step is forced back on.
		return new SusanooMovementFrame(this.sequence, held.strafe, held.forward, held.yaw, held.pitch, held.jump,
				held.crouch, held.sprint, false, Vector3d.field_186680_a, this.simulationTick, true,
				this.movementOrdinal, this.movementSpeed, this.movementScale);
	}

	public void encode(PacketBuffer buf) {
		buf.func_150787_b(this.sequence);
		// Axes go out as signed bytes in -127..127.
		buf.writeByte(Math.round(this.strafe * 127F));
		buf.writeByte(Math.round(this.forward * 127F));
		buf.writeFloat(this.yaw);
		buf.writeFloat(this.pitch);
		// One flag byte: jump 1, crouch 2, sprint 4, toggle 8. Jump with sprint is 5.
		buf.writeByte((this.jump ? 1 : 0) | (this.crouch ? 2 : 0) | (this.sprint ? 4 : 0) | (this.toggle ? 8 : 0));
	}

	public static SusanooMovementFrame decode(PacketBuffer buf) {
		SusanooMovementFrame result = read(buf);
		// Rejects the packet if any bytes remain after the frame. read, by contrast, leaves the
		// rest of the buffer for a caller that reads more data after it.
		StrictPacketValidator.requireNoTrailingBytes(buf, "Susanoo movement frame");
		return result;
	}

	public static SusanooMovementFrame read(PacketBuffer buf) {
		int sequence = buf.func_150792_a();
		byte strafe = buf.readByte();
		byte forward = buf.readByte();
		float yaw = buf.readFloat();
		float pitch = buf.readFloat();
		int flags = buf.readUnsignedByte();
		// A byte of -128 would decode to about -1.008, outside the axis range, and any bit above
		// the low four has no meaning, so both are refused here. Sequence, yaw and pitch are then
		// checked by the constructor, which throws the same exception type.
		if (strafe == -128 || forward == -128 || (flags & ~15) != 0)
			throw new IllegalArgumentException("Invalid Susanoo control flags/axes");
		return new SusanooMovementFrame(sequence, strafe / 127F, forward / 127F, yaw, pitch, (flags & 1) != 0,
				(flags & 2) != 0, (flags & 4) != 0, (flags & 8) != 0);
	}
}
