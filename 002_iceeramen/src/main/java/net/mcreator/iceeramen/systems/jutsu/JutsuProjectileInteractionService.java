/*
 * Decides whether a field owner's jutsu can catch an incoming projectile, and then turns it back
 * or destroys it. isInteractionCandidate rejects removed or dead entities, walls, controllers,
 * transparent entities and jutsu that are still charging. interact runs only on the server and
 * ignores projectiles from another world or from the field owner. It aims back at the original
 * living shooter, or along a fallback direction, and chooses a boosted, clamped speed.
 * Redirectable projectiles steer themselves, arrows are re-owned and relaunched, and any other
 * candidate is removed.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/** Shared rules for jutsu that intercept incoming projectiles, redirecting or blocking them. */
public final class JutsuProjectileInteractionService {
	/**
	 * Redirect speed is the incoming speed raised to at least 0.90, multiplied by 1.10, then
	 * clamped to 0.90–3.80. For example, 0.5 becomes 0.99 and 4.0 becomes 3.80.
	 */
	private static final double MIN_REDIRECT_SPEED = 0.90D;
	private static final double MAX_REDIRECT_SPEED = 3.80D;
	private static final double REDIRECT_SPEED_MULTIPLIER = 1.10D;

	private JutsuProjectileInteractionService() {}

	/**
	 * IGNORED leaves the projectile untouched, REDIRECTED means it now flies for the field owner,
	 * and BLOCKED means it was removed.
	 */
	public enum Result {
		IGNORED,
		REDIRECTED,
		BLOCKED
	}

	public static boolean isInteractionCandidate(Entity entity) {
		if (entity == null || entity.field_70128_L || !entity.func_70089_S()) return false;
		if (entity instanceof YamatoWoodLockingWallEntities.WoodLockingWallEntity || entity instanceof JutsuCollisionTransparent) return false;
		if (entity instanceof BreakthroughProjectiles.BreakthroughController) return false;
		// Rending Slash only counts when it came from a jutsu cast.
		if (entity instanceof RendingSlashProjectiles.RendingSlashProjectile rending && !rending.hasJutsuCastSource()) return false;
		if (entity instanceof SilverWheelReincarnationExplosionProjectiles.SilverWheelReincarnationExplosionProjectile) return false;
		if (entity instanceof TenseiganRebirthEntities.SilverWheelControllerEntity
				|| entity instanceof TenseiganRebirthEntities.RebirthBarrageControllerEntity
				|| entity instanceof TenseiganRebirthEntities.RebirthImpactEntity) return false;
		// Great Fireball and Water Dragon are only intercepted once they have stopped charging.
		if (entity instanceof GreatFireballProjectiles.GreatFireballProjectile fireball && fireball.isCharging()) return false;
		if (entity instanceof WaterDragonProjectiles.WaterDragonProjectile waterDragon && waterDragon.isCharging()) return false;
		if (entity instanceof RedirectableJutsuProjectile) return true;
		// An arrow qualifies only if its class is in this jutsu package and it is moving, with
		// squared speed above 1.0E-5. Arrows from any other package are never caught.
		if (entity instanceof AbstractArrowEntity) {
			Package pkg = entity.getClass().getPackage();
			return pkg != null && "net.mcreator.iceeramen.systems.jutsu".equals(pkg.getName()) && entity.func_213322_ci().func_189985_c() > 1.0E-5D;
		}
		// An elemental jutsu entity also needs motion to qualify; every other entity type is
		// rejected.
		return entity instanceof ElementalJutsuEntity && entity.func_213322_ci().func_189985_c() > 1.0E-5D;
	}

	public static Result interact(LivingEntity fieldOwner, Entity projectile, Vector3d fallbackDirection) {
		if (fieldOwner == null || fieldOwner.field_70170_p == null || fieldOwner.field_70170_p.field_72995_K) return Result.IGNORED;
		if (!isInteractionCandidate(projectile) || projectile.field_70170_p != fieldOwner.field_70170_p) return Result.IGNORED;
		Entity oldOwner = resolveOwner(projectile);
		// A projectile owned by the field owner, matched by instance or by UUID, passes through
		// untouched.
		if (sameOwner(fieldOwner, oldOwner, projectile)) return Result.IGNORED;

		// The fallback is the given direction, then the owner's look vector, then +Z, whichever is
		// first usable after normalizing.
		Vector3d fallback = safeNormalize(fallbackDirection, safeNormalize(fieldOwner.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D)));
		Vector3d aim = fallback;
		// The projectile aims back at the original shooter only while that shooter is alive, not
		// removed and in the same world; otherwise it keeps the fallback direction.
		if (oldOwner instanceof LivingEntity oldLiving && oldOwner.func_70089_S() && !oldOwner.field_70128_L && oldOwner.field_70170_p == fieldOwner.field_70170_p) {
			aim = safeNormalize(targetCenter(oldLiving).func_178788_d(projectile.func_213303_ch()), fallback);
		}
		double speed = MathHelper.func_151237_a(Math.max(MIN_REDIRECT_SPEED, projectile.func_213322_ci().func_72433_c()) * REDIRECT_SPEED_MULTIPLIER, MIN_REDIRECT_SPEED, MAX_REDIRECT_SPEED);
		// A redirectable projectile applies the new owner, aim and speed itself. If it refuses, it
		// is removed rather than left flying.
		if (projectile instanceof RedirectableJutsuProjectile redirectable) {
			boolean redirected = redirectable.redirectJutsuProjectile(fieldOwner, aim, speed);
			if (redirected) {
				orient(projectile, aim);
				return Result.REDIRECTED;
			}
			projectile.func_70106_y();
			return Result.BLOCKED;
		}
		if (projectile instanceof PhoenixFlowerProjectiles.PhoenixFlowerProjectile phoenix) phoenix.setPhoenixTarget(null);
		// The arrow becomes the field owner's, with gravity off and pickup disallowed. Its motion
		// is set to aim times speed, and the velocity-changed flag makes the new motion sync to
		// clients.
		if (projectile instanceof AbstractArrowEntity arrow) {
			arrow.func_212361_a(fieldOwner);
			arrow.func_189654_d(true);
			arrow.func_203045_n(false);
			arrow.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			arrow.func_213317_d(aim.func_186678_a(speed));
			arrow.field_70133_I = true;
			orient(arrow, aim);
			return Result.REDIRECTED;
		}
		// A candidate that is neither redirectable nor an arrow, such as a non-arrow elemental
		// entity, is destroyed.
		projectile.func_70106_y();
		return Result.BLOCKED;
	}

	/**
	 * Tries the jutsu owner, then the standard projectile shooter, then the elemental owner UUID
	 * looked up in the server world. The result is null if none of these resolves.
	 */
	private static Entity resolveOwner(Entity projectile) {
		if (projectile instanceof RedirectableJutsuProjectile redirectable) {
			Entity owner = redirectable.getJutsuProjectileOwner();
			if (owner != null) return owner;
		}
		if (projectile instanceof ProjectileEntity vanilla) {
			Entity owner = vanilla.func_234616_v_();
			if (owner != null) return owner;
		}
		if (projectile instanceof ElementalJutsuEntity elemental && projectile.field_70170_p instanceof ServerWorld world) {
			UUID ownerId = elemental.getJutsuOwnerUuid();
			if (ownerId != null) return world.func_217461_a(ownerId);
		}
		return null;
	}

	/**
	 * The final UUID check still matches when resolveOwner found no entity but the elemental's
	 * stored owner UUID belongs to the field owner.
	 */
	private static boolean sameOwner(LivingEntity fieldOwner, Entity projectileOwner, Entity projectile) {
		if (projectileOwner == fieldOwner) return true;
		if (projectileOwner != null && projectileOwner.func_110124_au().equals(fieldOwner.func_110124_au())) return true;
		return projectile instanceof ElementalJutsuEntity elemental && fieldOwner.func_110124_au().equals(elemental.getJutsuOwnerUuid());
	}

	/**
	 * Aims at 55% of the target's height, but at least 0.25 above its feet. A 1.8-tall target
	 * gives 0.99; a 0.3-tall target gives 0.25.
	 */
	private static Vector3d targetCenter(LivingEntity target) {
		return target.func_213303_ch().func_72441_c(0.0D, Math.max(0.25D, target.func_213302_cg() * 0.55D), 0.0D);
	}

	/**
	 * Always returns a unit vector. A null, non-finite or near-zero direction (squared length
	 * under 1.0E-6) uses the normalized fallback, and a bad fallback becomes +Z.
	 */
	private static Vector3d safeNormalize(Vector3d direction, Vector3d fallback) {
		if (direction == null || !isFinite(direction) || direction.func_189985_c() < 1.0E-6D) {
			return fallback != null && isFinite(fallback) && fallback.func_189985_c() >= 1.0E-6D ? fallback.func_72432_b() : new Vector3d(0.0D, 0.0D, 1.0D);
		}
		return direction.func_72432_b();
	}

	private static boolean isFinite(Vector3d vector) {
		return vector != null && Double.isFinite(vector.field_72450_a) && Double.isFinite(vector.field_72448_b) && Double.isFinite(vector.field_72449_c);
	}

	/**
	 * Converts the direction into yaw (atan2 of x and z) and pitch (atan2 of y and the horizontal
	 * length), in degrees. It first copies the current angles into the previous-rotation fields.
	 */
	private static void orient(Entity entity, Vector3d direction) {
		Vector3d normalized = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
		float yaw = (float) (MathHelper.func_181159_b(normalized.field_72450_a, normalized.field_72449_c) * (double) (180.0F / (float) Math.PI));
		float pitch = (float) (MathHelper.func_181159_b(normalized.field_72448_b, Math.sqrt(normalized.field_72450_a * normalized.field_72450_a + normalized.field_72449_c * normalized.field_72449_c)) * (double) (180.0F / (float) Math.PI));
		entity.field_70126_B = entity.field_70177_z; entity.field_70127_C = entity.field_70125_A;
		entity.field_70177_z = yaw; entity.field_70125_A = pitch;
	}
}
