/*
 * A short-lived, motionless entity that the server spawns to carry one of fifteen Kurama ability
 * effect modes. Every parameter is kept in synced entity data, so clients can draw the effect from
 * it. The static spawn helpers pass their inputs through configure, which checks them, writes
 * every parameter and places the entity at the origin. The removal and fade helpers search a box
 * around the owner and match carriers by owner UUID and, when given, by mode. On the server, each
 * tick first checks the owner's encounter epoch and then removes the carrier once its duration
 * plus two ticks, or its fade, has passed.
 */
package net.mcreator.iceeramen.entity.kurama;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Short-lived, invulnerable carrier for Kurama's ability effects.
 */
public final class KuramaBossVfxEntity extends Entity {
	/**
	 * validateMode accepts only the range from BOMB_IMPACT to ROAR_WARNING, so these ids must stay
	 * contiguous with ROAR_WARNING as the largest.
	 */
	public static final int BOMB_IMPACT = 0;
	public static final int TAILFALL_WARNING = 1;
	public static final int TAILFALL_IMPACT = 2;
	public static final int CATACLYSM_RING = 3;
	public static final int SKYFALL_SHOCKWAVE = 4;
	public static final int CHAKRA_DISSOLVE = 5;
	public static final int ROAR_WAVE = 6;
	public static final int CATACLYSM_RUPTURE = 7;
	public static final int POUNCE_LANDING_WARNING = 8;
	public static final int SKYFALL_LANDING_WARNING = 9;
	public static final int CYCLONE_BURST = 10;
	public static final int EXECUTION_CAPTURE = 11;
	public static final int EXECUTION_FINISH = 12;
	public static final int INTRO_EMERGENCE = 13;
	public static final int ROAR_WARNING = 14;

	/**
	 * Parameters are kept in synced entity data rather than plain fields, so the client copy sees
	 * what the server set in configure. Integers use the variable-length int serializer, while
	 * coordinates and radius use the float serializer.
	 */
	private static final DataParameter<Integer> MODE = EntityDataManager.func_187226_a(
		KuramaBossVfxEntity.class,
		DataSerializers.field_187192_b
	);
	private static final DataParameter<Integer> DURATION = EntityDataManager.func_187226_a(
		KuramaBossVfxEntity.class,
		DataSerializers.field_187192_b
	);
	private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(
		KuramaBossVfxEntity.class,
		DataSerializers.field_187192_b
	);
	/**
	 * Origin and end are stored as floats, so the double inputs are narrowed through checkedFloat
	 * and keep only float precision.
	 */
	private static final DataParameter<Float> ORIGIN_X = EntityDataManager.func_187226_a(
		KuramaBossVfxEntity.class,
		DataSerializers.field_187193_c
	);
	private static final DataParameter<Float> ORIGIN_Y = EntityDataManager.func_187226_a(
		KuramaBossVfxEntity.class,
		DataSerializers.field_187193_c
	);
	private static final DataParameter<Float> ORIGIN_Z = EntityDataManager.func_187226_a(
		KuramaBossVfxEntity.class,
		DataSerializers.field_187193_c
	);
	private static final DataParameter<Float> END_X = EntityDataManager.func_187226_a(
		KuramaBossVfxEntity.class,
		DataSerializers.field_187193_c
	);
	private static final DataParameter<Float> END_Y = EntityDataManager.func_187226_a(
		KuramaBossVfxEntity.class,
		DataSerializers.field_187193_c
	);
	private static final DataParameter<Float> END_Z = EntityDataManager.func_187226_a(
		KuramaBossVfxEntity.class,
		DataSerializers.field_187193_c
	);
	private static final DataParameter<Float> RADIUS = EntityDataManager.func_187226_a(
		KuramaBossVfxEntity.class,
		DataSerializers.field_187193_c
	);
	/**
	 * The owner UUID is stored as a string, where the empty string means no owner; parseUuid turns
	 * that back into null.
	 */
	private static final DataParameter<String> OWNER_UUID = EntityDataManager.func_187226_a(
		KuramaBossVfxEntity.class,
		DataSerializers.field_187194_d
	);
	/**
	 * A negative epoch disables the encounter check in validateOwnerEpoch.
	 */
	private static final DataParameter<Integer> OWNER_EPOCH = EntityDataManager.func_187226_a(
		KuramaBossVfxEntity.class,
		DataSerializers.field_187192_b
	);
	/**
	 * -1 means no fade has started; otherwise this holds the tick age at which beginFadeOut first
	 * ran.
	 */
	private static final DataParameter<Integer> FADE_START_AGE = EntityDataManager.func_187226_a(
		KuramaBossVfxEntity.class,
		DataSerializers.field_187192_b
	);
	private static final DataParameter<Integer> FADE_DURATION = EntityDataManager.func_187226_a(
		KuramaBossVfxEntity.class,
		DataSerializers.field_187192_b
	);

	/**
	 * Counts consecutive server ticks in which the owner UUID did not resolve to a loaded boss. It
	 * is reset to zero whenever the boss is found, and it is not synced.
	 */
	private int unresolvedOwnerTicks;

	/**
	 * The packet itself is not read here; the parameters reach the client through synced entity
	 * data.
	 */
	public KuramaBossVfxEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(KuramaBossEntities.KURAMA_BOSS_VFX, world);
	}

	public KuramaBossVfxEntity(EntityType<? extends KuramaBossVfxEntity> type, World world) {
		super(type, world);
		// No-clip and no gravity keep the carrier fixed at its origin, and tick reasserts both
		// every tick.
		this.field_70145_X = true;
		this.field_70158_ak = false;
		this.func_189654_d(true);
	}

	/**
	 * Creates and registers one VFX carrier.
	 *
	 * @param owner optional boss whose UUID/epoch ties the effect to its current encounter.
	 */
	public static KuramaBossVfxEntity spawn(
			ServerWorld world,
			int mode,
			Vector3d origin,
			Vector3d end,
			float radius,
			int durationTicks,
			int visualSeed,
			@Nullable Entity owner
	) {
		// Only a null world is rejected here. configure does the rest of the validation and throws
		// before the entity is added to the world.
		if (world == null)
			throw new IllegalArgumentException("Kurama VFX requires a server world.");
		KuramaBossVfxEntity effect = new KuramaBossVfxEntity(KuramaBossEntities.KURAMA_BOSS_VFX, world);
		// The epoch is taken only from a KuramaBossEntity owner. Any other owner gets -1, which
		// turns off the epoch check while the UUID still links the carrier for removeOwned.
		int epoch = owner instanceof KuramaBossEntity ? ((KuramaBossEntity) owner).getEncounterEpoch() : -1;
		effect.configure(
			mode,
			origin,
			end,
			radius,
			durationTicks,
			visualSeed,
			owner == null ? null : owner.func_110124_au(),
			epoch
		);
		// The entity is added after configure, so it enters the world with all its parameters set.
		world.func_217376_c(effect);
		return effect;
	}

	/** Uses one block along the owner's look direction (or +Z) as the end point. */
	public static KuramaBossVfxEntity spawn(
			ServerWorld world,
			int mode,
			Vector3d origin,
			float radius,
			int durationTicks,
			int visualSeed,
			@Nullable Entity owner
	) {
		// Falls back to +Z when there is no owner or the look vector's squared length is under
		// 1e-8. For example, origin (0,64,0) with no owner gives end (0,64,1).
		Vector3d forward = owner == null ? new Vector3d(0d, 0d, 1d) : owner.func_70040_Z();
		if (forward.func_189985_c() < 1.0e-8d)
			forward = new Vector3d(0d, 0d, 1d);
		return spawn(
			world,
			mode,
			origin,
			origin.func_178787_e(forward.func_72432_b()),
			radius,
			durationTicks,
			visualSeed,
			owner
		);
	}

	/** Removes every live VFX carrier owned by the loaded boss nearby. */
	public static int removeOwned(ServerWorld world, Entity owner) {
		if (world == null || owner == null)
			return 0;
		// Only carriers inside the owner's bounding box grown by 192 blocks on each side are
		// found, so effects farther away are left alone.
		UUID ownerId = owner.func_110124_au();
		List<KuramaBossVfxEntity> effects = world.func_217357_a(
			KuramaBossVfxEntity.class,
			owner.func_174813_aQ().func_186662_g(192.0d)
		);
		int removed = 0;
		for (KuramaBossVfxEntity effect : effects) {
			// getOwnerId returns null for ownerless carriers; because equals is called on the
			// owner's UUID, those carriers simply fail the match.
			if (ownerId.equals(effect.getOwnerId())) {
				effect.func_70106_y();
				removed++;
			}
		}
		return removed;
	}

	/** Immediately removes only the requested mode, preserving concurrent telegraphs. */
	public static int removeOwnedMode(ServerWorld world, Entity owner, int mode) {
		if (world == null || owner == null)
			return 0;
		// An unknown mode throws before any search is made.
		validateMode(mode);
		UUID ownerId = owner.func_110124_au();
		List<KuramaBossVfxEntity> effects = world.func_217357_a(
			KuramaBossVfxEntity.class,
			owner.func_174813_aQ().func_186662_g(192.0d)
		);
		int removed = 0;
		for (KuramaBossVfxEntity effect : effects) {
			// Both mode and owner must match, so the same boss's other modes keep running.
			if (mode == effect.getMode() && ownerId.equals(effect.getOwnerId())) {
				effect.func_70106_y();
				removed++;
			}
		}
		return removed;
	}

	/** Starts a dissolve for the requested mode instead of removing it right away. */
	public static int fadeOwnedMode(ServerWorld world, Entity owner, int mode, int fadeTicks) {
		if (world == null || owner == null)
			return 0;
		validateMode(mode);
		UUID ownerId = owner.func_110124_au();
		List<KuramaBossVfxEntity> effects = world.func_217357_a(
			KuramaBossVfxEntity.class,
			owner.func_174813_aQ().func_186662_g(192.0d)
		);
		int fading = 0;
		for (KuramaBossVfxEntity effect : effects) {
			if (mode == effect.getMode() && ownerId.equals(effect.getOwnerId())) {
				// Carriers that are already fading ignore beginFadeOut but are still counted in
				// the result.
				effect.beginFadeOut(fadeTicks);
				fading++;
			}
		}
		return fading;
	}

	public void configure(
			int mode,
			Vector3d origin,
			Vector3d end,
			float radius,
			int durationTicks,
			int visualSeed,
			@Nullable UUID ownerId,
			int ownerEpoch
	) {
		// All checks run before any data is written, so a rejected argument leaves the entity's
		// data unchanged.
		validateMode(mode);
		validateVector(origin, "origin");
		validateVector(end, "end");
		if (!Float.isFinite(radius) || radius <= 0f)
			throw new IllegalArgumentException("Kurama VFX radius must be finite and positive.");
		// The bounds are inclusive; 1200 ticks is 60 seconds at 20 ticks per second.
		if (durationTicks < 1 || durationTicks > 1200)
			throw new IllegalArgumentException("Kurama VFX duration must be between 1 and 1200 ticks.");

		field_70180_af.func_187227_b(MODE, mode);
		field_70180_af.func_187227_b(DURATION, durationTicks);
		field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
		field_70180_af.func_187227_b(ORIGIN_X, checkedFloat(origin.field_72450_a));
		field_70180_af.func_187227_b(ORIGIN_Y, checkedFloat(origin.field_72448_b));
		field_70180_af.func_187227_b(ORIGIN_Z, checkedFloat(origin.field_72449_c));
		field_70180_af.func_187227_b(END_X, checkedFloat(end.field_72450_a));
		field_70180_af.func_187227_b(END_Y, checkedFloat(end.field_72448_b));
		field_70180_af.func_187227_b(END_Z, checkedFloat(end.field_72449_c));
		field_70180_af.func_187227_b(RADIUS, radius);
		// With no owner the epoch is forced to -1, so the epoch check never runs for ownerless
		// carriers.
		field_70180_af.func_187227_b(OWNER_UUID, ownerId == null ? "" : ownerId.toString());
		field_70180_af.func_187227_b(OWNER_EPOCH, ownerId == null ? -1 : ownerEpoch);
		// Reconfiguring clears any fade in progress.
		field_70180_af.func_187227_b(FADE_START_AGE, -1);
		field_70180_af.func_187227_b(FADE_DURATION, 0);
		this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
	}

	@Override
	protected void func_70088_a() {
		// The defaults describe an unconfigured carrier: mode 0, a 20-tick duration, radius 1, no
		// owner and no fade. configure overwrites all of them.
		field_70180_af.func_187214_a(MODE, 0);
		field_70180_af.func_187214_a(DURATION, 20);
		field_70180_af.func_187214_a(VISUAL_SEED, 0);
		field_70180_af.func_187214_a(ORIGIN_X, 0f);
		field_70180_af.func_187214_a(ORIGIN_Y, 0f);
		field_70180_af.func_187214_a(ORIGIN_Z, 0f);
		field_70180_af.func_187214_a(END_X, 0f);
		field_70180_af.func_187214_a(END_Y, 0f);
		field_70180_af.func_187214_a(END_Z, 0f);
		field_70180_af.func_187214_a(RADIUS, 1f);
		field_70180_af.func_187214_a(OWNER_UUID, "");
		field_70180_af.func_187214_a(OWNER_EPOCH, -1);
		field_70180_af.func_187214_a(FADE_START_AGE, -1);
		field_70180_af.func_187214_a(FADE_DURATION, 0);
	}

	@Override
	public void func_70071_h_() {
		// The epoch check runs only on the server and before the base tick, so a carrier removed
		// for a stale owner skips the rest of its tick.
		if (!field_70170_p.field_72995_K && !validateOwnerEpoch())
			return;
		super.func_70071_h_();
		this.field_70145_X = true;
		this.func_189654_d(true);
		// Motion and fall distance are zeroed every tick to keep the carrier pinned in place.
		this.func_213317_d(Vector3d.field_186680_a);
		this.field_70143_R = 0f;
		if (!field_70170_p.field_72995_K) {
			int fadeStart = field_70180_af.func_187225_a(FADE_START_AGE);
			int fadeDuration = field_70180_af.func_187225_a(FADE_DURATION);
			// An active fade replaces the normal lifetime. With fade start 30 and duration 10,
			// removal comes at age 41 even if the duration is 100. Without a fade, a 20-tick
			// duration leads to removal at age 23.
			if (fadeStart >= 0 && fadeDuration > 0) {
				if (this.field_70173_aa > fadeStart + fadeDuration)
					this.func_70106_y();
			} else if (this.field_70173_aa > getDurationTicks() + 2)
				this.func_70106_y();
		}
	}

	@Override
	protected void func_70037_a(CompoundNBT compound) {
		// Loading from saved data removes the carrier, so these effects never survive a world
		// reload and the values written below are never read back.
		this.func_70106_y();
	}

	@Override
	protected void func_213281_b(CompoundNBT compound) {
		// Writes the current parameters and the unresolved-owner counter under fixed keys;
		// coordinates are widened back to double from their float storage.
		Vector3d origin = getOrigin();
		Vector3d end = getEnd();
		compound.func_74768_a("Mode", getMode());
		compound.func_74768_a("Duration", getDurationTicks());
		compound.func_74768_a("VisualSeed", getVisualSeed());
		compound.func_74780_a("OriginX", origin.field_72450_a);
		compound.func_74780_a("OriginY", origin.field_72448_b);
		compound.func_74780_a("OriginZ", origin.field_72449_c);
		compound.func_74780_a("EndX", end.field_72450_a);
		compound.func_74780_a("EndY", end.field_72448_b);
		compound.func_74780_a("EndZ", end.field_72449_c);
		compound.func_74776_a("Radius", getRadius());
		compound.func_74778_a("Owner", field_70180_af.func_187225_a(OWNER_UUID));
		compound.func_74768_a("OwnerEpoch", getOwnerEpoch());
		compound.func_74768_a("UnresolvedOwnerTicks", unresolvedOwnerTicks);
	}

	@Override
	public IPacket<?> func_213297_N() {
		// Uses Forge's entity-spawn packet instead of the vanilla one.
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	public int getMode() {
		int mode = field_70180_af.func_187225_a(MODE);
		// The mode is checked on every read, so any caller, render code included, throws if the
		// synced mode is out of range.
		validateMode(mode);
		return mode;
	}

	public int getDurationTicks() {
		// Clamped to at least 1 so getProgress never divides by zero.
		return Math.max(1, field_70180_af.func_187225_a(DURATION));
	}

	public int getVisualSeed() {
		return field_70180_af.func_187225_a(VISUAL_SEED);
	}

	public Vector3d getOrigin() {
		return new Vector3d(
			field_70180_af.func_187225_a(ORIGIN_X),
			field_70180_af.func_187225_a(ORIGIN_Y),
			field_70180_af.func_187225_a(ORIGIN_Z)
		);
	}

	public Vector3d getEnd() {
		return new Vector3d(
			field_70180_af.func_187225_a(END_X),
			field_70180_af.func_187225_a(END_Y),
			field_70180_af.func_187225_a(END_Z)
		);
	}

	public float getRadius() {
		// Clamped to at least 0.01 so render bounds keep a positive size even if the synced value
		// is zero or negative.
		return Math.max(0.01f, field_70180_af.func_187225_a(RADIUS));
	}

	public int getOwnerEpoch() {
		return field_70180_af.func_187225_a(OWNER_EPOCH);
	}

	@Nullable
	public UUID getOwnerId() {
		return parseUuid(field_70180_af.func_187225_a(OWNER_UUID));
	}

	public float getProgress(float partialTicks) {
		// Linear progress through the lifetime, clamped to the range 0 to 1. For example, age 10
		// with partialTicks 0.5 and duration 21 gives 10.5 / 21 = 0.5.
		return MathHelper.func_76131_a(
			(this.field_70173_aa + partialTicks) / getDurationTicks(),
			0f,
			1f
		);
	}

	/**
	 * Starts a fade of 1 to 40 ticks. Once started, the server removes the
	 * carrier when the fade ends instead of when its duration runs out; later
	 * calls have no effect.
	 */
	public void beginFadeOut(int fadeTicks) {
		// fadeTicks is clamped first, so 0 becomes 1 and 100 becomes 40.
		int duration = MathHelper.func_76125_a(fadeTicks, 1, 40);
		if (field_70180_af.func_187225_a(FADE_START_AGE) < 0) {
			field_70180_af.func_187227_b(FADE_START_AGE, this.field_70173_aa);
			field_70180_af.func_187227_b(FADE_DURATION, duration);
		}
	}

	/** 1 while the mode is fully present, 0 once its dissolve completes. */
	public float getFadeOutVisibility(float partialTicks) {
		int start = field_70180_af.func_187225_a(FADE_START_AGE);
		int duration = field_70180_af.func_187225_a(FADE_DURATION);
		if (start < 0 || duration <= 0)
			return 1f;
		// For example, start 30, duration 10 and age 35 with partialTicks 0 give a progress of
		// 0.5.
		float progress = MathHelper.func_76131_a(
			(this.field_70173_aa + partialTicks - start) / duration,
			0f,
			1f
		);
		// Smoothstep (3p² − 2p³) eases both ends. At p = 0.25 it is 0.15625, which leaves a
		// visibility of 0.84375.
		float smooth = progress * progress * (3f - 2f * progress);
		return 1f - smooth;
	}

	@Override
	public AxisAlignedBB func_184177_bl() {
		Vector3d origin = getOrigin();
		Vector3d end = getEnd();
		double radius = getRadius();
		switch (getMode()) {
			case BOMB_IMPACT: {
				// The extent comes from KuramaBossTuning and is applied equally in every
				// direction.
				double bombExtent = KuramaBossTuning.bombImpactRenderExtent(radius);
				return horizontalBounds(origin, bombExtent, bombExtent, bombExtent);
			}
			case TAILFALL_WARNING:
				return horizontalBounds(origin, radius + 0.9d, 1.35d, 2.0d);
			case TAILFALL_IMPACT:
				return horizontalBounds(origin, radius + 3.0d, 1.35d, 11.75d);
			case CATACLYSM_RING:
				return horizontalBounds(origin, radius + 2.0d, 1.35d, 2.5d);
			case SKYFALL_SHOCKWAVE:
				// Pounce impacts stay low; other impacts reach higher with the radius.
				boolean pounceImpact = KuramaBossTuning.isPounceImpactVfx(getDurationTicks());
				double impactHeight = pounceImpact
				? 4.0d
				: radius * 1.5d + 2.0d;
				return horizontalBounds(origin, radius + 2.0d, 1.0d, impactHeight);
			case CHAKRA_DISSOLVE: {
				// Height follows the larger of 2.5 times the radius and the vertical gap from
				// origin to end. For example, radius 2 with a 10-block gap gives 10 × 1.6 + 3 = 19
				// above and 1.5 below.
				double dissolveHeight = Math.max(
					radius * 2.5d,
					Math.abs(end.field_72448_b - origin.field_72448_b)
				);
				return horizontalBounds(origin, radius + 3.25d, 1.5d, dissolveHeight * 1.6d + 3.0d);
			}
			case ROAR_WAVE: {
				double roarExtent = KuramaBossTuning.roarWaveRenderExtent(radius);
				return horizontalBounds(origin, roarExtent, roarExtent, roarExtent);
			}
			case CATACLYSM_RUPTURE:
				return horizontalBounds(origin, radius + 3.5d, 1.5d, 8.0d);
			case POUNCE_LANDING_WARNING:
				return horizontalBounds(origin, radius + 0.75d, 1.25d, 1.5d);
			case SKYFALL_LANDING_WARNING:
				return horizontalBounds(origin, radius + 0.75d, 1.25d, 2.0d);
			case CYCLONE_BURST:
				return horizontalBounds(origin, radius + 2.0d, 1.0d, 5.0d);
			case EXECUTION_CAPTURE:
				// Execution modes span the segment from origin to end, grown by the padded radius
				// in every direction.
				return segmentBounds(origin, end, radius + 1.5d);
			case EXECUTION_FINISH:
				return segmentBounds(origin, end, radius + 2.0d);
			case INTRO_EMERGENCE:
				return horizontalBounds(origin, radius + 3.0d, 9.600000000000001d, 12.75d);
			case ROAR_WARNING:
				return horizontalBounds(origin, radius + 0.9d, 1.25d, radius * 1.1d + 1.0d);
			default:
				return horizontalBounds(origin, radius + 3.0d, radius + 3.0d, radius + 3.0d);
		}
	}

	/**
	 * Square in X and Z around the center, with separate distances below and above. For example,
	 * radius 2, below 1 and above 5 at (0,64,0) give corners (-2,63,-2) and (2,69,2).
	 */
	private static AxisAlignedBB horizontalBounds(Vector3d center, double horizontalRadius, double below, double above) {
		return new AxisAlignedBB(
			center.field_72450_a - horizontalRadius,
			center.field_72448_b - below,
			center.field_72449_c - horizontalRadius,
			center.field_72450_a + horizontalRadius,
			center.field_72448_b + above,
			center.field_72449_c + horizontalRadius
		);
	}

	/**
	 * Taking the min and max per axis makes the box the same whichever endpoint comes first.
	 */
	private static AxisAlignedBB segmentBounds(Vector3d origin, Vector3d end, double grow) {
		return new AxisAlignedBB(
			Math.min(origin.field_72450_a, end.field_72450_a),
			Math.min(origin.field_72448_b, end.field_72448_b),
			Math.min(origin.field_72449_c, end.field_72449_c),
			Math.max(origin.field_72450_a, end.field_72450_a),
			Math.max(origin.field_72448_b, end.field_72448_b),
			Math.max(origin.field_72449_c, end.field_72449_c)
		).func_186662_g(grow);
	}

	@Override
	public boolean func_70112_a(double distance) {
		// Squared render distance of 256 blocks.
		return distance < 256d * 256d;
	}

	/**
	 * The carrier is neither collidable nor pushable, and damage never removes it; it ends only
	 * through its lifetime, a fade or the removal helpers.
	 */
	@Override
	public boolean func_70067_L() {
		return false;
	}

	@Override
	public boolean func_70104_M() {
		return false;
	}

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		return false;
	}

	/**
	 * Used by configure, the mode-filtered helpers and getMode.
	 */
	private static void validateMode(int mode) {
		if (mode < BOMB_IMPACT || mode > ROAR_WARNING)
			throw new IllegalArgumentException("Unknown Kurama VFX mode: " + mode);
	}

	/**
	 * Rejects null vectors and NaN or infinite components before any coordinate is stored.
	 */
	private static void validateVector(Vector3d value, String label) {
		if (value == null || !Double.isFinite(value.field_72450_a) || !Double.isFinite(value.field_72448_b) || !Double.isFinite(value.field_72449_c))
			throw new IllegalArgumentException("Kurama VFX " + label + " must be finite.");
	}

	/**
	 * The range is checked before narrowing, because a finite double beyond float range would
	 * become infinity.
	 */
	private static float checkedFloat(double value) {
		if (value < -Float.MAX_VALUE || value > Float.MAX_VALUE)
			throw new IllegalArgumentException("Kurama VFX coordinate is outside float range.");
		return (float) value;
	}

	/**
	 * Removes the carrier when its owner belongs to another encounter epoch or
	 * stays unresolved for more than 40 ticks; returns false once removed.
	 */
	private boolean validateOwnerEpoch() {
		UUID ownerId = getOwnerId();
		int epoch = getOwnerEpoch();
		// Ownerless carriers, negative epochs and client worlds skip the check entirely.
		if (ownerId == null || epoch < 0 || !(field_70170_p instanceof ServerWorld))
			return true;
		// A null or non-boss result counts as an unresolved tick.
		Entity owner = ((ServerWorld) field_70170_p).func_217461_a(ownerId);
		if (owner instanceof KuramaBossEntity) {
			unresolvedOwnerTicks = 0;
			if (((KuramaBossEntity) owner).getEncounterEpoch() != epoch) {
				this.func_70106_y();
				return false;
			}
			return true;
		}
		// Pre-increment means the 41st consecutive unresolved tick removes the carrier, about two
		// seconds after the owner disappears.
		if (++unresolvedOwnerTicks > 40) {
			this.func_70106_y();
			return false;
		}
		return true;
	}

	@Nullable
	private static UUID parseUuid(String value) {
		// The empty string is the stored marker for no owner; malformed text also maps to null
		// instead of throwing.
		if (value == null || value.isEmpty())
			return null;
		try {
			return UUID.fromString(value);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}
}
