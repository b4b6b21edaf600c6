package net.mcreator.iceeramen.systems.missions;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Aim helper for NPCs.
 *
 * Keeps body yaw, head pitch, and projectile direction consistent from an estimated eye point to a
 * point on the target's body. It works only with entities, world points, and immutable vectors.
 */
public final class NpcAimHelper {
    private NpcAimHelper() {
    }

    // Orient body, head, and vanilla look-control together without mutating the target.
    public static void aimAtTarget(LivingEntity caster, LivingEntity target) {
        if (caster == null || target == null) return;

        Vector3d targetPoint = targetPoint(target);
        Vector3d aim = targetPoint.func_178788_d(eyePoint(caster));
        double horizontal = Math.sqrt(aim.field_72450_a * aim.field_72450_a + aim.field_72449_c * aim.field_72449_c);
        // If the target point coincides with the eye point, the current orientation is kept
        // instead of taking an angle from a zero vector.
        if (horizontal < 0.001D && Math.abs(aim.field_72448_b) < 0.001D) return;

        // The constant converts radians to degrees. Subtracting 90 makes yaw 0 face +Z. For
        // example, aim (0, 0, 1) gives atan2(1, 0) = 90, so yaw = 0.
        float yaw = (float) (MathHelper.func_181159_b(aim.field_72449_c, aim.field_72450_a) * 57.2957763671875D) - 90.0F;
        // Negated so a target above gives negative pitch. For example, aim (0, 1, 1) gives -45.
        float pitch = (float) -(MathHelper.func_181159_b(aim.field_72448_b, horizontal) * 57.2957763671875D);
        // Every yaw field, and both pitch fields, receive the same values, so body, head and
        // projectile direction agree.
        caster.field_70177_z = yaw;
        caster.field_70126_B = yaw;
        caster.field_70759_as = yaw;
        caster.field_70758_at = yaw;
        caster.field_70761_aq = yaw;
        caster.field_70760_ar = yaw;
        caster.field_70125_A = pitch;
        caster.field_70127_C = pitch;
        if (caster instanceof MobEntity) {
            ((MobEntity) caster).func_70671_ap().func_75650_a(targetPoint.field_72450_a,
                targetPoint.field_72448_b, targetPoint.field_72449_c, 90.0F, 90.0F);
        }
    }

    // Eye-to-body direction. Falls back to the caster's look vector, then to +Z.
    public static Vector3d directionToTarget(LivingEntity caster, LivingEntity target) {
        if (caster == null || target == null) {
            // With no caster the result is +Z. With a caster but no target, it is the caster's
            // look vector.
            return safeNormalize(caster == null ? null : caster.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
        }
        return safeNormalize(targetPoint(target).func_178788_d(eyePoint(caster)), caster.func_70040_Z());
    }

    // Direction from a given origin point to the target's body.
    public static Vector3d directionFromOriginToTarget(Vector3d origin, LivingEntity caster, LivingEntity target) {
        // A null origin falls back to the eye-based direction.
        if (origin == null || target == null) return directionToTarget(caster, target);
        return safeNormalize(targetPoint(target).func_178788_d(origin),
            caster == null ? new Vector3d(0.0D, 0.0D, 1.0D) : caster.func_70040_Z());
    }

    /**
     * Converts caster-to-target aim into an arc. The vertical lift grows with horizontal distance and
     * height difference and is clamped to a fixed range.
     */
    public static Vector3d lobDirectionToTarget(LivingEntity caster, LivingEntity target) {
        if (caster == null || target == null) return directionToTarget(caster, target);
        // The launch origin sits at 0.76 of eye height, lower than the 0.82 used by eyePoint.
        Vector3d origin = caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e() * 0.76D, 0.0D);
        Vector3d targetPoint = targetPoint(target);
        Vector3d horizontal = new Vector3d(targetPoint.field_72450_a - origin.field_72450_a, 0.0D,
            targetPoint.field_72449_c - origin.field_72449_c);
        double distance = Math.sqrt(horizontal.func_189985_c());
        // A target straight above or below gives no horizontal heading, so a direct aim is used
        // instead.
        if (distance < 0.001D) return directionToTarget(caster, target);

        Vector3d planar = horizontal.func_186678_a(1.0D / distance);
        // Dividing by at least 1 keeps the slope bounded when the target is very close.
        double heightSlope = (targetPoint.field_72448_b - origin.field_72448_b) / Math.max(1.0D, distance);
        // For example, at distance 10 and equal height, lift = 0.07 + 0.12 = 0.19. After
        // normalizing, the vertical part is about 0.187. From distance 32.5 up, the lift clamps to
        // 0.46.
        double lift = MathHelper.func_151237_a(0.07D + distance * 0.012D + heightSlope, 0.12D, 0.46D);
        return safeNormalize(new Vector3d(planar.field_72450_a, lift, planar.field_72449_c),
            directionToTarget(caster, target));
    }

    private static Vector3d eyePoint(LivingEntity entity) {
        // A point somewhat below the entity's eye height.
        return entity.func_213303_ch().func_72441_c(0.0D, entity.func_70047_e() * 0.82D, 0.0D);
    }

    private static Vector3d targetPoint(LivingEntity entity) {
        // For example, a body 1.8 tall is aimed at about 1.04 above its feet.
        return entity.func_213303_ch().func_72441_c(0.0D, entity.func_213302_cg() * 0.58D, 0.0D);
    }

    private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
        // The threshold applies to squared length, so vectors shorter than 0.01 count as zero.
        if (vector != null && vector.func_189985_c() > 0.0001D) return vector.func_72432_b();
        if (fallback != null && fallback.func_189985_c() > 0.0001D) return fallback.func_72432_b();
        return new Vector3d(0.0D, 0.0D, 1.0D);
    }
}
