package net.mcreator.iceeramen.systems.jutsu;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.common.util.Constants;

/**
 * One Akamaru animation leg; every client derives the same pose from it over world time.
 * Stored and restored through {@link #toNbt} and {@link #fromNbt}.
 */
public final class AkamaruPupAnim {
	// Clip ids.
	public static final String IDLE = "idle";
	public static final String WALK = "walk";
	public static final String RUN = "run";
	public static final String BARK = "bark";
	public static final String HOP = "hop";
	public static final String RIDE = "ride";
	public static final String GROWL = "growl";
	public static final String TRANSFORM = "transform";

	public static final List<String> CLIPS = Collections
			.unmodifiableList(Arrays.asList(IDLE, WALK, RUN, BARK, HOP, RIDE, GROWL, TRANSFORM));

	/** Longest accepted clip in ticks (10 minutes). */
	public static final int MAX_DURATION_TICKS = 20 * 60 * 10;
	/**
	 * Caps shared by the constructor and the clamps in next and withRate.
	 */
	public static final int MAX_BLEND_TICKS = 10;
	public static final int MAX_HOLD_TICKS = 60;
	public static final float MAX_RATE = 4F;

	public final String clip;
	public final int sequence;
	/** World tick the leg began. */
	public final long start;
	public final boolean loop;
	public final int durationTicks;
	public final float rate;
	public final int blendTicks;
	/** Pin point in model seconds and how many ticks to hold it before playback resumes. */
	public final float holdAt;
	public final int holdTicks;

	/**
	 * Every field is validated here, so bad values passed in or read back by fromNbt throw instead
	 * of building a leg. holdAt is limited to 0–10 model seconds.
	 */
	private AkamaruPupAnim(String clip, int sequence, long start, boolean loop, int durationTicks, float rate,
			int blendTicks, float holdAt, int holdTicks) {
		if (!CLIPS.contains(clip))
			throw new IllegalArgumentException("Unknown Akamaru clip " + clip);
		if (sequence < 0)
			throw new IllegalArgumentException("Akamaru animation sequence must be positive");
		if (durationTicks < 1 || durationTicks > MAX_DURATION_TICKS)
			throw new IllegalArgumentException("Akamaru clip duration out of range: " + durationTicks);
		if (!Float.isFinite(rate) || rate < 0F || rate > MAX_RATE)
			throw new IllegalArgumentException("Akamaru clip rate out of range: " + rate);
		if (blendTicks < 0 || blendTicks > MAX_BLEND_TICKS)
			throw new IllegalArgumentException("Akamaru blend out of range: " + blendTicks);
		if (!Float.isFinite(holdAt) || holdAt < 0F || holdAt > 10F || holdTicks < 0 || holdTicks > MAX_HOLD_TICKS)
			throw new IllegalArgumentException(
					"Akamaru clip hold out of range: " + holdAt + " for " + holdTicks);
		this.clip = clip;
		this.sequence = sequence;
		this.start = start;
		this.loop = loop;
		this.durationTicks = durationTicks;
		this.rate = rate;
		this.blendTicks = blendTicks;
		this.holdAt = holdAt;
		this.holdTicks = holdTicks;
	}

	/**
	 * First leg: sequence 0, rate 1, no blend and no hold.
	 */
	public static AkamaruPupAnim initial(String clip, long start, boolean loop, int durationTicks) {
		return new AkamaruPupAnim(clip, 0, start, loop, durationTicks, 1F, 0, 0F, 0);
	}

	public AkamaruPupAnim next(String clip, long start, boolean loop, int durationTicks, float rate, int blendTicks,
			float holdAt, int holdTicks) {
		// Wraps from Integer.MAX_VALUE to 0 so the sequence never goes negative while still
		// changing on every new leg.
		int next = this.sequence == Integer.MAX_VALUE ? 0 : this.sequence + 1;
		// Rate, blend and hold ticks are clamped and duration raised to at least 1. holdAt and
		// durations above MAX_DURATION_TICKS are not clamped and still throw.
		return new AkamaruPupAnim(clip, next, start, loop, Math.max(1, durationTicks),
				Math.max(0F, Math.min(MAX_RATE, rate)), Math.max(0, Math.min(MAX_BLEND_TICKS, blendTicks)),
				holdAt, Math.max(0, Math.min(MAX_HOLD_TICKS, holdTicks)));
	}

	/**
	 * Mid-clip pace change WITHOUT a visible jump: re-anchor the start so the clip's CURRENT model
	 * position is continuous across the boundary (the raw, unheld model time every client's
	 * {@link #clipSeconds} starts from, so all observers agree), and advance the sequence so anyone still on
	 * the old leg swaps to the new one. No blend.
	 */
	public AkamaruPupAnim withRate(float newRate, long now, double clipSeconds1P) {
		newRate = Math.max(0F, Math.min(MAX_RATE, newRate));
		// Changes under 0.05 return this same leg, with no sequence bump.
		if (Math.abs(newRate - this.rate) < 0.05F)
			return this;
		double model = this.rate > 0.0001F ? Math.max(0D, now - this.start) / 20D * this.rate : this.holdAt;
		// Backdates start so the current model time is reached at the new rate: 1.5 s at rate 2
		// gives start = now − 15. At rate 0 the clock is frozen, so start is simply now and the
		// clip position shown now becomes the pin point, with no hold ticks.
		long start = newRate <= 0.0001F ? now : now - Math.round(model * 20D / newRate);
		int next = this.sequence == Integer.MAX_VALUE ? 0 : this.sequence + 1;
		return new AkamaruPupAnim(this.clip, next, start, this.loop, this.durationTicks, newRate, 0,
				newRate <= 0.0001F ? (float) clipSeconds(now, clipSeconds1P) : this.holdAt,
				newRate <= 0.0001F ? 0 : this.holdTicks);
	}

	public int age(long now) {
		long age = now - this.start;
		// Clamped to 0..Integer.MAX_VALUE; a future start reads as age 0.
		return age <= 0 ? 0 : age >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) age;
	}

	public boolean finished(long now) {
		// Looping legs never finish; the check uses raw ticks, not rate-scaled time.
		return !this.loop && now - this.start >= this.durationTicks;
	}

	/**
	 * Model-time seconds since the leg began. {@code Math.max(0, …)} treats a start in the future
	 * as "begun now"; looping clips wrap by the clip's own length, others clamp to it.
	 */
	public double clipSeconds(double now, double clipSeconds1P) {
		// Without a usable length, the duration is used instead, e.g. 40 ticks gives 2 s.
		double length = clipSeconds1P > 1.0E-6 ? clipSeconds1P : this.durationTicks / 20D;
		// E.g. 30 ticks at rate 2 gives 3 model seconds; at rate 0 the clock stands at holdAt.
		double model = this.rate > 0.0001F ? Math.max(0D, now - this.start) / 20D * this.rate : this.holdAt;
		model = held(model, this.holdAt, this.holdTicks / 20D);
		return this.loop ? model % length : Math.min(model, length);
	}

	/**
	 * Once the model clock crosses {@code holdAt} it stays there for {@code holdSeconds}, then
	 * resumes shifted back by the full hold so playback stays continuous.
	 */
	public static double held(double model, double holdAt, double holdSeconds) {
		if (holdSeconds <= 0D || model <= holdAt)
			return model;
		// With holdAt 1 and a 0.5 s hold, model 1.2 reads as 1 and model 2 reads as 1.5.
		return model < holdAt + holdSeconds ? holdAt : model - holdSeconds;
	}

	// ===== NBT =====

	public CompoundNBT toNbt() {
		CompoundNBT tag = new CompoundNBT();
		// Key letters must match those fromNbt reads.
		tag.func_74778_a("a", this.clip);
		tag.func_74768_a("q", this.sequence);
		tag.func_74772_a("s", this.start);
		tag.func_74757_a("l", this.loop);
		tag.func_74768_a("d", this.durationTicks);
		tag.func_74776_a("r", this.rate);
		tag.func_74768_a("b", this.blendTicks);
		tag.func_74776_a("h", this.holdAt);
		tag.func_74768_a("k", this.holdTicks);
		return tag;
	}

	public static AkamaruPupAnim fromNbt(CompoundNBT tag) {
		// The loop key is not required; a missing value reads as false.
		if (tag == null || !tag.func_150297_b("a", Constants.NBT.TAG_STRING)
				|| !tag.func_150297_b("q", Constants.NBT.TAG_INT) || !tag.func_150297_b("s", Constants.NBT.TAG_LONG)
				|| !tag.func_150297_b("d", Constants.NBT.TAG_INT) || !tag.func_150297_b("r", Constants.NBT.TAG_FLOAT)
				|| !tag.func_150297_b("b", Constants.NBT.TAG_INT) || !tag.func_150297_b("h", Constants.NBT.TAG_FLOAT)
				|| !tag.func_150297_b("k", Constants.NBT.TAG_INT))
			throw new IllegalArgumentException("Incomplete Akamaru animation state");
		return new AkamaruPupAnim(tag.func_74779_i("a"), tag.func_74762_e("q"), tag.func_74763_f("s"),
				tag.func_74767_n("l"), tag.func_74762_e("d"), tag.func_74760_g("r"), tag.func_74762_e("b"),
				tag.func_74760_g("h"), tag.func_74762_e("k"));
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof AkamaruPupAnim))
			return false;
		AkamaruPupAnim that = (AkamaruPupAnim) other;
		return this.sequence == that.sequence && this.start == that.start && this.loop == that.loop
				&& this.durationTicks == that.durationTicks && Float.compare(this.rate, that.rate) == 0
				&& this.blendTicks == that.blendTicks && Float.compare(this.holdAt, that.holdAt) == 0
				&& this.holdTicks == that.holdTicks && this.clip.equals(that.clip);
	}

	@Override
	public int hashCode() {
		// Hashes a subset of the fields equals compares, so equal legs still hash alike.
		return (((this.clip.hashCode() * 31 + this.sequence) * 31 + Long.hashCode(this.start)) * 31)
				+ this.durationTicks;
	}

	@Override
	public String toString() {
		return this.clip + "#" + this.sequence + "@" + this.start + (this.loop ? " loop" : " once") + " "
				+ this.durationTicks + "t x" + this.rate
				+ (this.holdTicks > 0 ? " hold " + this.holdAt + "s+" + this.holdTicks + "t" : "");
	}
}
