/*
 * Immutable description of one white snake animation channel: which clip plays, when it started,
 * how it loops, its speed and blend, plus NBT and packet encoding. Each change of clip goes
 * through next, which raises the sequence counter so two states with the same clip and start still
 * differ. The private constructor range-checks every value, so initial, next and fromNbt all
 * reject bad clips, durations, rates and blends the same way. SpawnPayload wraps one state with a
 * scale, a caster id and a trail, and its write and read must keep the same field order.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;

public final class WhiteSnakeAnim {
	public static final String IDLE = "idle";
	public static final String SLITHER = "slither";
	public static final String STRIKE = "strike";
	public static final String BITE_HOLD = "bite_hold";
	public static final String EMERGE = "emerge";
	public static final String DEATH = "death";

	/**
	 * Only the clips listed here pass the constructor check, so a new clip constant must also be
	 * added to this list.
	 */
	public static final List<String> CLIPS = Collections.unmodifiableList(
			Arrays.asList(IDLE, SLITHER, STRIKE, BITE_HOLD, EMERGE, DEATH));

	public static final int MAX_BLEND_TICKS = 20;
	/**
	 * Ten minutes at 20 ticks per second, which is 12000 ticks.
	 */
	public static final int MAX_DURATION_TICKS = 20 * 60 * 10;
	public static final float MAX_RATE = 8.0F;

	public final String clip;
	public final int sequence;
	public final long start;
	public final boolean loop;
	public final int durationTicks;
	public final float rate;
	public final int blendTicks;
	public final boolean reverse;
	public final boolean groundLocked;

	private WhiteSnakeAnim(String clip, int sequence, long start, boolean loop, int durationTicks, float rate,
			int blendTicks, boolean reverse, boolean groundLocked) {
		// Every creation path goes through these checks, including NBT coming from outside, so a
		// state that exists always holds in-range values; start is not checked and may be any
		// tick.
		if (!CLIPS.contains(clip))
			throw new IllegalArgumentException("Unknown white snake clip " + clip);
		if (sequence < 0)
			throw new IllegalArgumentException("White snake animation sequence must be positive");
		if (durationTicks < 1 || durationTicks > MAX_DURATION_TICKS)
			throw new IllegalArgumentException("White snake clip duration out of range: " + durationTicks);
		if (!Float.isFinite(rate) || rate < 0F || rate > MAX_RATE)
			throw new IllegalArgumentException("White snake clip rate out of range: " + rate);
		if (blendTicks < 0 || blendTicks > MAX_BLEND_TICKS)
			throw new IllegalArgumentException("White snake blend out of range: " + blendTicks);
		this.clip = clip;
		this.sequence = sequence;
		this.start = start;
		this.loop = loop;
		this.durationTicks = durationTicks;
		this.rate = rate;
		this.blendTicks = blendTicks;
		this.reverse = reverse;
		this.groundLocked = groundLocked;
	}

	/**
	 * A first state always has sequence 0 and no blend, since there is no earlier clip to blend
	 * from.
	 */
	public static WhiteSnakeAnim initial(String clip, long start, boolean loop, int durationTicks, float rate,
			boolean reverse, boolean groundLocked) {
		return new WhiteSnakeAnim(clip, 0, start, loop, durationTicks, rate, 0, reverse, groundLocked);
	}

	public WhiteSnakeAnim next(String nextClip, long nextStart, boolean nextLoop, int nextDuration, float nextRate,
			int blend, boolean nextReverse, boolean nextGroundLocked) {
		// Wraps to 0 instead of overflowing, because a negative sequence would fail the
		// constructor check.
		int nextSequence = sequence == Integer.MAX_VALUE ? 0 : sequence + 1;
		// Out-of-range blends are clamped rather than rejected here, for example 30 becomes 20 and
		// -5 becomes 0; all other values are still checked by the constructor.
		return new WhiteSnakeAnim(nextClip, nextSequence, nextStart, nextLoop, nextDuration, nextRate,
				Math.max(0, Math.min(MAX_BLEND_TICKS, blend)), nextReverse, nextGroundLocked);
	}

	public int age(long now) {
		long age = now - start;
		// Clamps a start in the future to 0 and a very large gap to Integer.MAX_VALUE, so callers
		// get a non-negative int.
		return age <= 0L ? 0 : age >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) age;
	}

	public boolean finished(long now) {
		// A looping clip never finishes; a one-shot clip finishes once durationTicks have passed
		// since start.
		return !loop && now - start >= durationTicks;
	}

	/**
	 * Chooses the sampled clip time. Ground-locked motion is derived from the
	 * travelled distance; other movement loops/clamps by elapsed time. Clips
	 * without a measured length fall back to the duration in ticks.
	 */
	public double clipSeconds(double now, double groundDistance, double strideBlocks, double clipLengthSeconds) {
		// With no usable measured length, for example 0, a 40-tick duration gives a 2.0 second
		// clip.
		double length = clipLengthSeconds > 1.0E-6D ? clipLengthSeconds : durationTicks / 20.0D;
		double time;
		if (groundLocked && strideBlocks > 1.0E-6D) {
			// For example, 5 blocks travelled with a 2-block stride on a 2 second clip at rate 1
			// gives 5.0 seconds, which the wrap below folds to 1.0.
			time = groundDistance / strideBlocks * length * Math.max(0F, rate);
			// The double modulo keeps the result in [0, length) even when the distance is
			// negative.
			time = ((time % length) + length) % length;
		} else {
			// Ticks are turned into seconds: 30 ticks at rate 1 gives 1.5 seconds, which a looping
			// 1 second clip samples at 0.5 and a one-shot clip holds at its end.
			double elapsed = Math.max(0.0D, now - start) / 20.0D * rate;
			time = loop ? elapsed % length : Math.min(elapsed, length);
		}
		// Reverse plays the same timeline mirrored, so time 0 maps to the clip's last frame.
		return reverse ? length - time : time;
	}

	public CompoundNBT toNbt() {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74778_a("a", clip);
		tag.func_74768_a("q", sequence);
		tag.func_74772_a("s", start);
		tag.func_74757_a("l", loop);
		tag.func_74768_a("d", durationTicks);
		tag.func_74776_a("r", rate);
		tag.func_74768_a("b", blendTicks);
		tag.func_74757_a("v", reverse);
		tag.func_74757_a("g", groundLocked);
		return tag;
	}

	public static WhiteSnakeAnim fromNbt(CompoundNBT tag) {
		// Loop, reverse and ground-lock flags are not required and default to false when absent;
		// any other missing field rejects the whole tag.
		if (tag == null || !tag.func_150297_b("a", 8) || !tag.func_150297_b("q", 3) || !tag.func_150297_b("s", 4)
				|| !tag.func_150297_b("d", 3) || !tag.func_150297_b("r", 5) || !tag.func_150297_b("b", 3)) {
			throw new IllegalArgumentException("Incomplete white snake animation state");
		}
		return new WhiteSnakeAnim(tag.func_74779_i("a"), tag.func_74762_e("q"), tag.func_74763_f("s"),
				tag.func_74767_n("l"), tag.func_74762_e("d"), tag.func_74760_g("r"), tag.func_74762_e("b"),
				tag.func_74767_n("v"), tag.func_74767_n("g"));
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof WhiteSnakeAnim))
			return false;
		WhiteSnakeAnim anim = (WhiteSnakeAnim) other;
		// Every field takes part in equality, and Float.compare treats rates bit by bit rather
		// than with ==.
		return sequence == anim.sequence && start == anim.start && loop == anim.loop
				&& durationTicks == anim.durationTicks && Float.compare(rate, anim.rate) == 0
				&& blendTicks == anim.blendTicks && reverse == anim.reverse && groundLocked == anim.groundLocked
				&& clip.equals(anim.clip);
	}

	@Override
	public int hashCode() {
		// Hashes only some of the fields that equals compares, so equal states still get equal
		// hashes.
		return ((clip.hashCode() * 31 + sequence) * 31 + Long.hashCode(start)) * 31 + durationTicks;
	}

	@Override
	public String toString() {
		// For example, a one-shot strike reads as strike#3@100 once 12t x1.0.
		return clip + "#" + sequence + "@" + start + (loop ? " loop" : " once") + " " + durationTicks + "t x" + rate
				+ (reverse ? " reverse" : "") + (groundLocked ? " ground-locked" : "");
	}

	/**
	 * Carries the state a client needs to set up a new snake, with the trail as flat x, y, z
	 * triples.
	 */
	public static final class SpawnPayload {
		public static final double MAX_TRAIL_OFFSET = 64.0D;

		public final WhiteSnakeAnim anim;
		public final float scale;
		public final int casterEntityId;
		public final float[] trail;

		public SpawnPayload(WhiteSnakeAnim anim, float scale, int casterEntityId, float[] trail) {
			if (anim == null)
				throw new IllegalArgumentException("White snake spawn payload needs an animation state");
			// The constructor checks only the trail's shape, at most 96 triples; scale and each
			// trail value are checked only in read.
			if (trail == null || trail.length % 3 != 0 || trail.length / 3 > 96)
				throw new IllegalArgumentException("Invalid white snake trail payload");
			this.anim = anim;
			this.scale = scale;
			this.casterEntityId = casterEntityId;
			this.trail = trail;
		}

		public void write(PacketBuffer buffer) {
			buffer.func_150786_a(anim.toNbt());
			buffer.writeFloat(scale);
			// The id is shifted by one so that -1, meaning no caster, goes out as 0; read
			// subtracts the one again.
			buffer.func_150787_b(casterEntityId + 1);
			buffer.func_150787_b(trail.length / 3);
			for (float value : trail)
				buffer.writeFloat(value);
		}

		public static SpawnPayload read(PacketBuffer buffer) {
			// Fields are read in the exact order write sends them, and any mismatch throws instead
			// of returning a partial payload.
			StrictPacketValidator.requirePayload(buffer, "White snake spawn data");
			CompoundNBT tag = buffer.func_150793_b();
			WhiteSnakeAnim anim = WhiteSnakeAnim.fromNbt(tag);
			float scale = buffer.readFloat();
			if (!Float.isFinite(scale) || scale < 0.75F || scale > 6.0F)
				throw new IllegalArgumentException("White snake spawn scale out of range: " + scale);
			// An encoded 0 comes back as -1, and anything lower is refused.
			int caster = buffer.func_150792_a() - 1;
			if (caster < -1)
				throw new IllegalArgumentException("Invalid white snake caster id");
			int points = buffer.func_150792_a();
			if (points < 0 || points > 96)
				throw new IllegalArgumentException("White snake trail too long: " + points);
			float[] trail = new float[points * 3];
			for (int i = 0; i < trail.length; i++) {
				float value = buffer.readFloat();
				// Each coordinate must stay within 64 blocks of the origin, whatever sign it has.
				if (!Float.isFinite(value) || Math.abs(value) > MAX_TRAIL_OFFSET)
					throw new IllegalArgumentException("White snake trail point out of range");
				trail[i] = value;
			}
			// Leftover bytes after the last trail value mean the payload does not match this
			// layout.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "White snake spawn data");
			return new SpawnPayload(anim, scale, caster, trail);
		}
	}
}
