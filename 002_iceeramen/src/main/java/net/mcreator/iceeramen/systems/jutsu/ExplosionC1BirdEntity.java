/*
 * Drives one homing bird from takeoff to explosion. On the server, each tick removes the bird if
 * its owner is gone, detonates it at 120 ticks of age, and otherwise computes a velocity in steer.
 * It then sweeps that step against blocks and living targets, and either explodes at the first
 * contact or moves. steer has three phases: for the first 10 ticks, unless redirected, the bird
 * glides to a takeoff spot from fanSpot. After that it turns toward the target's chest plus a
 * per-slot offset, until committed locks its heading. spawnBirds calls configure before adding
 * each bird; on clients the tick only replays the synced motion.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.network.FMLPlayMessages;

/**
 * One homing C1 bird.  A cast launches a fan of them; each steers with
 * {@link ExplosionC1Math#turnToward} toward the target plus a per-bird offset, so the swarm
 * spreads out around the target instead of stacking on one point.
 */
public final class ExplosionC1BirdEntity extends ExplosionC1SwarmEntity implements RedirectableJutsuProjectile {

	/**
	 * Once true, steer stops turning the bird and only rescales its current heading to the
	 * age-based speed. It is set by steer or redirectJutsuProjectile, sent to clients through
	 * spawnFlag, and restored by applySpawnExtras.
	 */
	private boolean committed;

	/**
	 * Client factory used when the spawn packet arrives; it always builds a BIRD type.
	 */
	public ExplosionC1BirdEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(ExplosionC1Entities.BIRD, world);
	}

	public ExplosionC1BirdEntity(EntityType<? extends ExplosionC1BirdEntity> type, World world) {
		super(type, world);
		// No-clip and no gravity: the tick moves the bird by setting its position directly, and
		// finds collisions with its own ray traces.
		this.field_70145_X = true;
		this.func_189654_d(true);
	}

	@Override
	public String requirementId() {
		return "explosion_c1_birds";
	}

	/**
	 * A direction whose squared length is under 1e-8 falls back to straight up, so the bird always
	 * starts moving at 0.42. swarmSize is clamped to at least 1, so a 0 still gives one slot.
	 */
	void configure(LivingEntity owner, @Nullable LivingEntity target, Vector3d origin, Vector3d initialDirection,
			int slot, int swarmSize, int visualSeed) {
		bindOwner(owner);
		bindTarget(target);
		this.slot = slot;
		this.swarmSize = Math.max(1, swarmSize);
		this.visualSeed = visualSeed;
		this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		this.func_213317_d(initialDirection.func_189985_c() < 1.0E-8 ? new Vector3d(0.0D, 0.42D, 0.0D)
				: initialDirection.func_72432_b().func_186678_a(0.42D));
		faceMotion();
		// Matching the previous-tick rotation to the current one keeps the first rendered frame
		// from interpolating from a stale rotation.
		this.field_70126_B = this.field_70177_z;
		this.field_70127_C = this.field_70125_A;
	}

	@Override
	public void func_70071_h_() {
		super.func_70071_h_();
		// Clients neither steer nor collide. They advance by the synced velocity plus any pending
		// correction from clientMotion, then ease their facing toward the motion.
		if (this.field_70170_p.field_72995_K) {
			Vector3d velocity = this.func_213322_ci();
			Vector3d correction = this.clientMotion.takeCorrection();
			Vector3d visualVelocity = velocity.func_178787_e(correction);
			this.func_70107_b(this.func_226277_ct_() + visualVelocity.field_72450_a,
					this.func_226278_cu_() + visualVelocity.field_72448_b,
					this.func_226281_cx_() + visualVelocity.field_72449_c);
			faceMotionSmoothly();
			return;
		}

		LivingEntity owner = this.liveOwner();
		// Without a live owner the bird is removed without exploding.
		if (owner == null) {
			this.func_70106_y();
			return;
		}
		// At 120 ticks the bird explodes where it is, whether or not it has a target.
		if (this.field_70173_aa >= 120) {
			detonate(owner, this.func_174813_aQ().func_189972_c(), ExplosionBlastProfile.C1_BIRD);
			return;
		}

		Vector3d velocity = steer(owner);
		Vector3d from = this.func_174813_aQ().func_189972_c();
		Vector3d to = from.func_178787_e(velocity);
		// The check is given the projected next position; when it reports removal, the tick ends
		// there.
		if (JutsuProjectileLifecycle.removeIfInvalid(this, owner,
				this.func_213303_ch().func_178787_e(velocity))) {
			return;
		}

		BlockRayTraceResult wallTrace = this.field_70170_p.func_217299_a(new RayTraceContext(from, to,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
		Vector3d blockEnd = to;
		boolean hitBlock = wallTrace.func_216346_c() != RayTraceResult.Type.MISS;
		// On a wall hit the sweep is cut 0.2 blocks short of the hit point, against the flight
		// direction, so the entity search and any blast point stay on the open side of the block.
		if (hitBlock) {
			blockEnd = wallTrace.func_216347_e().func_178788_d(velocity.func_72432_b().func_186678_a(0.2D));
		}
		// Entities are tested before the block result, so a target in front of the wall is hit
		// first. The blast goes to the ray hit on its bounds, or to the sweep end if that ray
		// finds none.
		LivingEntity contact = contactAlong(owner, from, blockEnd);
		if (contact != null) {
			Vector3d rayHit = MultipartCombatTargets.rayHit(contact, from, blockEnd, 0.35D);
			detonate(owner, rayHit != null ? rayHit : blockEnd, ExplosionBlastProfile.C1_BIRD);
			return;
		}
		if (hitBlock) {
			detonate(owner, blockEnd, ExplosionBlastProfile.C1_BIRD);
			return;
		}

		this.func_213317_d(velocity);
		// Because to was built as from + velocity, moved equals velocity, so the position advances
		// exactly one velocity step.
		Vector3d moved = to.func_178788_d(from);
		this.func_70107_b(this.func_226277_ct_() + moved.field_72450_a,
				this.func_226278_cu_() + moved.field_72448_b,
				this.func_226281_cx_() + moved.field_72449_c);
		faceMotion();
	}

	/**
	 * Returns this tick's velocity. During deployment its length comes from the remaining
	 * distance; after that it is scaled by ExplosionC1Math.birdSpeed(age).
	 */
	private Vector3d steer(LivingEntity owner) {
		int age = this.field_70173_aa;
		Vector3d velocity = this.func_213322_ci();

		if (age < 10 && !this.redirected) {
			Vector3d deploy = fanSpot(owner, this.slot, this.swarmSize, age);
			Vector3d toDeploy = deploy.func_178788_d(this.func_174813_aQ().func_189972_c());
			double remaining = toDeploy.func_72433_c();
			if (remaining < 0.001D) {
				return velocity.func_186678_a(0.5D);
			}
			// Speed eases off near the spot: 0.5 × remaining + 0.04, capped at 0.42. With 2 blocks
			// left the bird moves 0.42; with 0.2 left it moves 0.14; within 0.001 it keeps half
			// its old velocity.
			double speed = Math.min(0.42D, remaining * 0.5D + 0.04D);
			return toDeploy.func_186678_a(speed / remaining);
		}

		double speed = ExplosionC1Math.birdSpeed(age);
		// A squared length under 0.0025 means speed below 0.05. The bird then borrows the owner's
		// look vector, so normalizing has a usable direction.
		if (velocity.func_189985_c() < 0.0025D) {
			velocity = owner.func_70040_Z();
		}
		if (this.committed) {
			return velocity.func_72432_b().func_186678_a(speed);
		}

		LivingEntity target = liveTarget();
		// A target that can no longer be hit is dropped before retainOrReacquire decides whether
		// to keep it or pick another. The result is stored for the next tick.
		if (target != null && !ExplosionBlasts.canHit(owner, target)) {
			target = null;
		}
		target = StormReleaseCastHelper.retainOrReacquire(owner, target,
				this.func_174813_aQ().func_189972_c(), age);
		bindTarget(target);

		Vector3d origin = this.func_174813_aQ().func_189972_c();
		Vector3d aim;
		if (target != null) {
			aim = DaruiLaserCircus.chest(target);
			double distance = aim.func_72438_d(origin);
			// Once shouldCommit accepts the chest distance, the bird flies straight on its current
			// heading for the rest of its flight. The committed check above skips all target work
			// on later ticks.
			this.committed = ExplosionC1Math.shouldCommit(false, distance);
			if (this.committed) {
				return velocity.func_72432_b().func_186678_a(speed);
			}
			// The offset depends on slot, swarm size, age and distance, so each bird aims at its
			// own point around the chest.
			double[] offset = ExplosionC1Math.birdSwarmOffset(this.slot, this.swarmSize, age, distance);
			aim = aim.func_72441_c(offset[0], offset[1], offset[2]);
		} else if (owner instanceof ServerPlayerEntity && !this.redirected) {
			aim = StormReleaseCastHelper.lookPoint((ServerPlayerEntity) owner, 48.0D);
		} else {
			return velocity.func_72432_b().func_186678_a(speed);
		}

		Vector3d toAim = aim.func_178788_d(origin);
		if (toAim.func_189985_c() < 1.0E-6D) {
			return velocity.func_72432_b().func_186678_a(speed);
		}
		// turnToward limits how far the heading can swing toward the aim in one tick, which
		// produces the curving path. The turned vector is then multiplied by speed.
		double[] turned = ExplosionC1Math.turnToward(
				new double[] { velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c },
				new double[] { toAim.field_72450_a, toAim.field_72448_b, toAim.field_72449_c },
				ExplosionC1Math.birdMaxTurnRadians());
		return new Vector3d(turned[0], turned[1], turned[2]).func_186678_a(speed);
	}

	/** Takeoff spot: a fan in front of and around the owner's eye, with a small bob. */
	static Vector3d fanSpot(LivingEntity owner, int slot, int swarmSize, int age) {
		// Forward and right are horizontal, built from head yaw only, so the owner's pitch never
		// tilts the fan. The spot sits 1.1 blocks ahead of the eye, shifted by the slot's fan
		// weights. The bob is ±0.12; its phase advances 0.6 radians per tick and is offset by
		// slot, so the birds don't bob in step.
		float yaw = owner.field_70759_as * (float) (Math.PI / 180.0D);
		Vector3d forward = new Vector3d(-MathHelper.func_76126_a(yaw), 0.0D, MathHelper.func_76134_b(yaw));
		Vector3d right = new Vector3d(-MathHelper.func_76134_b(yaw), 0.0D, -MathHelper.func_76126_a(yaw));
		double[] weights = ExplosionC1Math.birdFanWeights(slot, swarmSize);
		double bob = Math.sin(age * 0.6D + slot) * 0.12D;
		return owner.func_174824_e(1.0F)
				.func_178787_e(forward.func_186678_a(1.10D))
				.func_178787_e(right.func_186678_a(weights[0]))
				.func_72441_c(0.0D, weights[1] + bob, 0.0D);
	}

	/**
	 * Returns the first hittable living entity, in the order livingEntities returns them, that has
	 * any part whose bounds (grown by 0.35) contain the sweep end or are crossed by the segment.
	 * The search box is grown by 0.95 so entities just touching the sweep are found.
	 */
	@Nullable
	private LivingEntity contactAlong(LivingEntity owner, Vector3d from, Vector3d to) {
		double reach = 0.35D;
		AxisAlignedBB searchBox = new AxisAlignedBB(from, to)
				.func_186662_g(reach + 0.6D);
		for (LivingEntity entity : MultipartCombatTargets.livingEntities(this.field_70170_p, searchBox,
				candidate -> candidate != owner && candidate.func_70089_S() && !candidate.func_175149_v())) {
			if (!ExplosionBlasts.canHit(owner, entity)) {
				continue;
			}
			for (AxisAlignedBB bounds : MultipartCombatTargets.bounds(entity)) {
				AxisAlignedBB fat = bounds.func_186662_g(reach);
				if (fat.func_72318_a(to) || fat.func_216365_b(from, to).isPresent()) {
					return entity;
				}
			}
		}
		return null;
	}

	/**
	 * Yaw is atan2(-x, z) in degrees: motion along +z gives 0 and along -x gives 90. Pitch is the
	 * climb angle, positive when rising. Motion slower than 0.001 keeps the old facing.
	 */
	private void faceMotion() {
		Vector3d velocity = this.func_213322_ci();
		if (velocity.func_189985_c() < 1.0E-6D) {
			return;
		}
		double horizontal = Math.sqrt(velocity.field_72450_a * velocity.field_72450_a
				+ velocity.field_72449_c * velocity.field_72449_c);
		this.field_70177_z = (float) Math.toDegrees(Math.atan2(-velocity.field_72450_a, velocity.field_72449_c));
		this.field_70125_A = (float) Math.toDegrees(Math.atan2(velocity.field_72448_b, horizontal));
	}

	/**
	 * Moves yaw and pitch halfway toward the motion's heading each client tick. For example, a
	 * pitch of 0 with a target of 20 becomes 10, then 15.
	 */
	private void faceMotionSmoothly() {
		Vector3d velocity = this.func_213322_ci();
		if (velocity.func_189985_c() < 1.0E-6D) {
			return;
		}
		float targetYaw = ExplosionClientMotion.yawOf(velocity.field_72450_a, velocity.field_72449_c);
		float alpha = 0.5F;
		this.field_70177_z = ExplosionClientMotion.lerpDegrees(this.field_70177_z, targetYaw, alpha);
		float targetPitch = ExplosionClientMotion.elevationOf(velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
		this.field_70125_A += (targetPitch - this.field_70125_A) * alpha;
	}

	public boolean isCommitted() {
		return this.committed;
	}

	@Override
	public Entity getJutsuProjectileOwner() {
		return this.cachedOwner;
	}

	@Override
	public boolean redirectJutsuProjectile(LivingEntity newOwner, Vector3d direction, double speed) {
		if (this.field_70128_L || newOwner == null || newOwner.field_70170_p != this.field_70170_p
				|| direction == null || direction.func_189985_c() < 1.0E-8 || !Double.isFinite(speed)
				|| speed <= 0.0D) {
			return false;
		}
		bindOwner(newOwner);
		// Drop the old target; a redirected bird flies straight along the new direction.
		bindTarget(null);
		this.redirected = true;
		this.committed = true;
		this.func_213317_d(direction.func_72432_b().func_186678_a(Math.min(1.5D, speed)));
		faceMotion();
		this.field_70133_I = true;
		return true;
	}

	@Override
	protected boolean spawnFlag() {
		return this.committed;
	}

	@Override
	protected void applySpawnExtras(boolean flag, float secondary) {
		this.committed = flag;
		faceMotion();
		this.field_70126_B = this.field_70177_z;
		this.field_70127_C = this.field_70125_A;
	}
}
