/*
 * Runs a guided projectile that takes either a fist form or an arrow form, chosen once in
 * initialize. On each server tick it resolves its owner by UUID and steers. The fist steers toward
 * a tracked target, and the arrow steers toward a point that AsuraPathJutsu gives for its barrage.
 * It then ray-traces blocks and combat-valid living targets along that tick's motion and calls
 * explode at the nearest hit, while the client only advances position and draws a trail. explode
 * runs through a single-impact gate and always removes the entity, and the static LIVE set lets
 * removeOwned and clearRuntime discard projectiles in bulk.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class AsuraProjectile extends AbstractArrowEntity
		implements RedirectableJutsuProjectile, KamuiRiftRelocatable {
	/**
	 * Synced flag that is true for the fist form; requirement(), the impact kind, the splash
	 * radius, the sound volume and the steering arguments all read it on either side.
	 */
	private static final DataParameter<Boolean> FIST = EntityDataManager.func_187226_a(AsuraProjectile.class,
			DataSerializers.field_187198_h);
	/**
	 * Static registry shared across worlds, filled only by initialize and emptied on removal, so
	 * that removeOwned and clearRuntime can reach live server projectiles.
	 */
	private static final Set<AsuraProjectile> LIVE = new HashSet<>();
	private UUID ownerId, targetId, barrageId;
	private float baseDamage;
	/**
	 * explode goes on only when claim on this gate, passed the current removed flag, returns true.
	 */
	private final NamikazeSingleImpactGate impact = new NamikazeSingleImpactGate();

	@SuppressWarnings("unchecked")
	public AsuraProjectile(EntityType<? extends AsuraProjectile> type, World world) {
		super((EntityType<? extends AbstractArrowEntity>) type, world);
		// Gravity is off and the vanilla arrow damage is zero, because the tick method drives the
		// flight and all harm goes through damage() with baseDamage; players cannot pick the
		// projectile up.
		func_189654_d(true);
		func_70239_b(0);
		field_70251_a = PickupStatus.DISALLOWED;
	}

	public AsuraProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
		// Client spawn path: it builds a bare projectile, and the fist flag arrives through synced
		// data rather than initialize, so client copies never enter LIVE.
		this(AsuraEntities.PROJECTILE, world);
	}

	@Override
	protected void func_70088_a() {
		super.func_70088_a();
		// Registers FIST with the default false; a projectile is an arrow until initialize sets
		// the flag.
		field_70180_af.func_187214_a(FIST, false);
	}

	@Override
	protected ItemStack func_184550_j() {
		return ItemStack.field_190927_a;
	}

	@Override
	public boolean func_70112_a(double distance) {
		// Compares squared distances, so the projectile renders within 96 blocks; for example, 90
		// blocks gives 8100 < 9216.
		return distance < 96.0 * 96.0;
	}

	public boolean isFist() {
		return field_70180_af.func_187225_a(FIST);
	}

	public String requirement() {
		// The returned key selects both the effect scope in explode and the elemental damage
		// source in damage().
		return isFist() ? "rinnegan_bazooka_arm" : "rinnegan_flaming_arrow_warhead";
	}

	/**
	 * owner must not be null, and a null target leaves a fist unguided. The owner is kept both as
	 * the vanilla shooter and as ownerId, which each tick resolves again, and without this call
	 * the first server tick removes the projectile because ownerId is null.
	 */
	public void initialize(LivingEntity owner, boolean fist, Vector3d point, Vector3d motion, float damage, UUID barrage,
			LivingEntity target) {
		ownerId = owner.func_110124_au();
		func_212361_a(owner);
		field_70180_af.func_187227_b(FIST, fist);
		baseDamage = damage;
		barrageId = barrage;
		targetId = target == null ? null : target.func_110124_au();
		func_70107_b(point.field_72450_a, point.field_72448_b, point.field_72449_c);
		func_213317_d(motion);
		rotateToMotion();
		LIVE.add(this);
	}

	@Override
	public void func_70071_h_() {
		func_70030_z();
		// On the client the projectile only moves by its motion and turns to face it, with no
		// collision checks, and the trail is drawn from the position before the move.
		if (field_70170_p.field_72995_K) {
			Vector3d before = func_213303_ch();
			Vector3d end = before.func_178787_e(func_213322_ci());
			func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
			rotateToMotion();
			ClientOnlyExecutor.run("net.mcreator.iceeramen.client.render.asura.AsuraParticles", "trail",
					new Class<?>[] { AsuraProjectile.class, Vector3d.class }, this, before);
			return;
		}
		Entity resolvedOwner = ownerId == null ? null : ((ServerWorld) field_70170_p).func_217461_a(ownerId);
		LivingEntity owner = resolvedOwner instanceof LivingEntity ? (LivingEntity) resolvedOwner : null;
		// The projectile is discarded at once if its owner is missing, in another world, dead or
		// removed.
		if (owner == null || owner.field_70170_p != field_70170_p || !owner.func_70089_S() || owner.field_70128_L) {
			func_70106_y();
			return;
		}
		Vector3d guidance = null;
		if (isFist()) {
			// A fist aims at the middle of the target's height while the target stays combat-valid
			// and in line of effect; once either check fails, targetId is cleared for good and the
			// fist flies on unguided.
			if (targetId != null) {
				Entity target = ((ServerWorld) field_70170_p).func_217461_a(targetId);
				if (target instanceof LivingEntity
						&& RinneganJutsuEntities.isCombatValidTarget(owner, (LivingEntity) target)
						&& RinneganJutsuEntities.hasLineOfEffect(field_70170_p, this, func_213303_ch(),
								target.func_174824_e(1.0f))) {
					guidance = target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.5, 0.0);
				} else
					targetId = null;
			}
		} else {
			// Arrows ask for a point keyed by their barrage; a null point means no steering this
			// tick.
			guidance = AsuraPathJutsu.guidance(owner, barrageId);
		}
		// The fist passes the smaller steering arguments (6.0 and 1.8) and arrows pass 12.0 and
		// 3.0, with the offset from the current position to the guidance point.
		if (guidance != null)
			func_213317_d(AsuraFlightMath.steer(func_213322_ci(), guidance.func_178788_d(func_213303_ch()),
					isFist() ? 6.0 : 12.0, isFist() ? 1.8 : 3.0));
		Vector3d start = func_213303_ch(), end = start.func_178787_e(func_213322_ci());
		// The planned end point is checked before any ray trace, and the tick stops if the
		// lifecycle check removed the projectile.
		if (JutsuProjectileLifecycle.removeIfInvalid(this, owner, end))
			return;
		// Blocks are traced by their collision shapes and fluids are ignored; a block hit shortens
		// the segment that entities are then tested against.
		BlockRayTraceResult block = field_70170_p.func_217299_a(new RayTraceContext(start, end,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
		boolean hitBlock = block.func_216346_c() == RayTraceResult.Type.BLOCK;
		Vector3d destination = hitBlock ? block.func_216347_e() : end;
		LivingEntity victim = null;
		// Candidates come from the segment's box grown by 0.5. Each accepted hit moves destination
		// closer, so a later candidate must beat the nearest point so far; for example, hits at 3
		// and then 1.5 blocks leave the 1.5-block victim.
		for (LivingEntity candidate : MultipartCombatTargets.livingEntities(field_70170_p,
				new AxisAlignedBB(start, destination).func_186662_g(0.5),
				target -> RinneganJutsuEntities.isCombatValidTarget(owner, target))) {
			Vector3d point = MultipartCombatTargets.rayHit(candidate, start, destination, 0.125);
			if (point != null && point.func_72436_e(start) <= destination.func_72436_e(start)) {
				destination = point;
				victim = candidate;
			}
		}
		// The projectile snaps to the hit point, or to the full step when nothing was hit.
		func_70107_b(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c);
		if (victim == null && !hitBlock) {
			rotateToMotion();
			// With no hit the motion is flagged for resync. At age 200 ticks the projectile
			// expires through explode, which does nothing for a fist and splashes for an arrow.
			field_70133_I = true;
			if (field_70173_aa >= 200)
				explode(owner, func_213303_ch(), null, true);
			return;
		}
		// On a block hit the centre is pushed 0.02 along the struck face's normal, so that it sits
		// just outside the face rather than on it.
		Vector3d center = victim == null
				? destination.func_178787_e(Vector3d.func_237491_b_(block.func_216354_b().func_176730_m()).func_186678_a(0.02))
				: destination;
		explode(owner, center, victim, false);
	}

	enum ImpactKind {
		DIRECT, SPLASH, NONE
	}

	/**
	 * Fist: NONE when expired, DIRECT on an entity hit, SPLASH on a block hit. Arrows always
	 * splash, even on a direct entity hit or on expiry.
	 */
	static ImpactKind impactKind(boolean fist, boolean entityHit, boolean expired) {
		return fist ? expired ? ImpactKind.NONE : entityHit ? ImpactKind.DIRECT : ImpactKind.SPLASH
				: ImpactKind.SPLASH;
	}

	private void explode(LivingEntity owner, Vector3d center, LivingEntity direct, boolean expired) {
		if (!impact.claim(field_70128_L))
			return;
		try {
			ImpactKind kind = impactKind(isFist(), direct != null, expired);
			if (kind == ImpactKind.NONE)
				return;
			if (kind == ImpactKind.DIRECT) {
				// A direct hit damages only the struck victim, inside a direct effect scope.
				try (JutsuEffectContext.Scope scope = JutsuEffectContext.enterDirect(requirement(), func_110124_au(),
						owner)) {
					damage(owner, direct);
				}
			} else {
				// The splash radius is 5 for the fist and 2 for arrows. A target in the box is
				// damaged only if some part's bounds meet the sphere, it is not suppressed in the
				// current area, and there is line of effect from the centre to its aim point.
				double radius = isFist() ? 5.0 : 2.0;
				try (JutsuEffectContext.Scope scope = JutsuEffectContext.enterSphere((ServerWorld) field_70170_p,
						requirement(), this, center, radius)) {
					for (LivingEntity target : MultipartCombatTargets.livingEntities(field_70170_p,
							new AxisAlignedBB(center, center).func_186662_g(radius),
							candidate -> RinneganJutsuEntities.isCombatValidTarget(owner, candidate)))
						if (MultipartCombatTargets.anyBounds(target,
								bounds -> JutsuEffectContext.sphereIntersects(center, radius, bounds))
								&& !JutsuEffectContext.isCurrentAreaSuppressed(target) && RinneganJutsuEntities.hasLineOfEffect(field_70170_p,
										this, center, MultipartCombatTargets.aimPoint(target, center, 0.5)))
							damage(owner, target);
				}
			}
			// The fist plays at volume 1.0 and arrows at 0.45, with a random pitch from 0.9 to
			// 1.2.
			field_70170_p.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c,
					SoundEvents.field_187539_bB, SoundCategory.PLAYERS, isFist() ? 1.0f : 0.45f,
					0.9f + field_70146_Z.nextFloat() * 0.3f);
			// Status byte 61 makes clients play the impact particles, through func_70103_a.
			field_70170_p.func_72960_a(this, (byte) 61);
		} finally {
			// Removal sits in finally, so the projectile is gone after a NONE impact or an
			// exception as well.
			func_70106_y();
		}
	}

	/**
	 * Sets the hurt-resistance timer to zero so that the hit lands even on a target that was just
	 * hurt; if attack returns false, the old timer comes back so that a rejected hit does not
	 * strip protection.
	 */
	private void damage(LivingEntity owner, LivingEntity target) {
		int previous = target.field_70172_ad;
		target.field_70172_ad = 0;
		if (!ShinobiDamageFeedbackAttribution.attack(owner, target,
				ElementalJutsuDamage.forRequirement(requirement(), owner), baseDamage))
			target.field_70172_ad = previous;
	}

	private void rotateToMotion() {
		Vector3d m = func_213322_ci();
		// Yaw is atan2(-x, z) and pitch is atan2(y, horizontal length); for example, motion (1, 0,
		// 0) gives yaw -90 and pitch 0.
		field_70177_z = (float) Math.toDegrees(Math.atan2(-m.field_72450_a, m.field_72449_c));
		field_70125_A = (float) Math
				.toDegrees(Math.atan2(m.field_72448_b, Math.sqrt(m.field_72450_a * m.field_72450_a + m.field_72449_c * m.field_72449_c)));
	}

	@Override
	public void func_70103_a(byte id) {
		if (id == 61)
			ClientOnlyExecutor.run("net.mcreator.iceeramen.client.render.asura.AsuraParticles", "impact",
					new Class<?>[] { AsuraProjectile.class }, this);
		else
			super.func_70103_a(id);
	}

	@Override
	public void func_70106_y() {
		// Both removal paths leave LIVE, so the set lets go of the projectile however it leaves
		// the world.
		LIVE.remove(this);
		super.func_70106_y();
	}

	@Override
	public void onRemovedFromWorld() {
		LIVE.remove(this);
		super.onRemovedFromWorld();
	}

	public static void removeOwned(LivingEntity owner) {
		// Iterates over a copy because each removal takes the projectile out of LIVE during the
		// loop.
		for (AsuraProjectile projectile : new ArrayList<>(LIVE))
			if (owner.func_110124_au().equals(projectile.ownerId))
				projectile.func_70106_y();
	}

	public static void clearRuntime() {
		for (AsuraProjectile projectile : new ArrayList<>(LIVE))
			projectile.func_70106_y();
		LIVE.clear();
	}

	@Override
	public void func_70037_a(CompoundNBT tag) {
		// Projectiles are not persisted: reading saved data removes the entity, and writing stores
		// nothing.
		func_70106_y();
	}

	@Override
	public void func_213281_b(CompoundNBT tag) {
	}

	@Override
	public Entity getJutsuProjectileOwner() {
		// The vanilla shooter, which initialize, redirect and relocation keep in step with
		// ownerId.
		return func_234616_v_();
	}

	@Override
	public boolean redirectJutsuProjectile(LivingEntity newOwner, Vector3d direction, double speed) {
		// Only a server player in the same world can take over a projectile that has not been
		// removed.
		if (!(newOwner instanceof ServerPlayerEntity) || newOwner.field_70170_p != field_70170_p
				|| field_70128_L)
			return false;
		ownerId = newOwner.func_110124_au();
		func_212361_a(newOwner);
		// Clearing the target and the barrage stops all later steering, so the new motion holds.
		targetId = null;
		barrageId = null;
		func_213317_d(direction.func_72432_b().func_186678_a(speed));
		rotateToMotion();
		field_70133_I = true;
		return true;
	}

	@Override
	public boolean isKamuiRiftable() {
		// Riftable only while alive and moving faster than 0.001 per tick (squared speed above
		// 1e-6).
		return !field_70128_L && func_213322_ci().func_189985_c() > 1.0e-6;
	}

	@Override
	public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
		// Refuses client calls, a null or other-world caster, a removed projectile, a near-zero
		// direction (squared length under 1e-8), and a non-finite or non-positive speed.
		if (caster == null || caster.field_70170_p != field_70170_p || field_70170_p.field_72995_K
				|| field_70128_L || direction == null || direction.func_189985_c() < 1.0e-8
				|| !Double.isFinite(speed) || speed <= 0.0)
			return false;
		ownerId = caster.func_110124_au();
		func_212361_a(caster);
		targetId = null;
		barrageId = null;
		// Resetting the age restarts the 200-tick expiry after relocation.
		field_70173_aa = 0;
		func_213317_d(direction.func_72432_b().func_186678_a(speed));
		rotateToMotion();
		return true;
	}

	@Override
	public IPacket<?> func_213297_N() {
		// The Forge spawn packet routes client creation through the SpawnEntity constructor.
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
