/*
 * Shared checks and geometry for Chidori techniques. It decides whether a living entity may be
 * struck, tests a bounding box against the world border, and computes an interpolated hand
 * position for effects. The vector helpers protect the hand calculation from zero-length or
 * non-finite directions.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcFriendlyFireSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.border.WorldBorder;

public final class ChidoriTechniqueSupport {
    private ChidoriTechniqueSupport() {
    }

    /**
     * Rejects targets that are null, dead, removed, the owner, spectators, invulnerable,
     * creative-mode players or on the owner's team. It also rejects targets in another world or
     * not fully inside the border. The party check applies only to server-player owners. A null
     * owner skips the team, world and party checks but still goes through the friendly-fire and
     * clan-mission systems.
     */
    public static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
        if (target == null || !target.func_70089_S() || target.field_70128_L || target == owner) {
            return false;
        }
        if (target.func_175149_v() || target.func_190530_aW()) {
            return false;
        }
        if (target instanceof PlayerEntity && ((PlayerEntity) target).func_184812_l_()) {
            return false;
        }
        if (owner != null && owner.func_184191_r(target)) {
            return false;
        }
        if (owner != null
                && (owner.field_70170_p != target.field_70170_p
                        || !isFullyInsideWorldBorder(owner.field_70170_p, target.func_174813_aQ()))) {
            return false;
        }
        if (owner instanceof ServerPlayerEntity
                && ShinobiPartyRelations.shouldBlockHostilePlayerInteraction(owner, target)) {
            return false;
        }
        return !ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(owner, target)
                && ClanMissionSystem.canAffect(owner, target);
    }

    /**
     * The whole box must lie within the border's minimum and maximum X and Z; height is not
     * tested. A null world or box counts as outside.
     */
    public static boolean isFullyInsideWorldBorder(World world, AxisAlignedBB bounds) {
        if (world == null || bounds == null) {
            return false;
        }
        WorldBorder border = world.func_175723_af();
        return bounds.field_72340_a >= border.func_177726_b()
                && bounds.field_72336_d <= border.func_177728_d()
                && bounds.field_72339_c >= border.func_177736_c()
                && bounds.field_72334_f <= border.func_177733_e();
    }

    /**
     * Interpolates between last tick's and this tick's position by partialTicks, then moves up by
     * max(0.55, 0.67 × height). It then shifts 0.20 forward along the body yaw, 0.12 along the
     * look vector, and 0.38 sideways, mirrored for left-handed players. For example, height 1.8
     * gives 1.206, while height 0.5 gives 0.335, so the 0.55 floor is used. A null owner returns
     * the origin.
     */
    public static Vector3d getHandCenter(LivingEntity owner, float partialTicks) {
        if (owner == null) {
            return Vector3d.field_186680_a;
        }
        double x = MathHelper.func_219803_d(partialTicks, owner.field_70142_S, owner.func_226277_ct_());
        double y = MathHelper.func_219803_d(partialTicks, owner.field_70137_T, owner.func_226278_cu_());
        double z = MathHelper.func_219803_d(partialTicks, owner.field_70136_U, owner.func_226281_cx_());
        Vector3d look = safeNormalize(owner.func_70676_i(partialTicks), new Vector3d(0.0D, 0.0D, 1.0D));
        // Body yaw is in degrees and is converted to radians for the sine and cosine below.
        float bodyYaw = MathHelper.func_219799_g(partialTicks, owner.field_70760_ar, owner.field_70761_aq)
                * ((float) Math.PI / 180.0F);
        Vector3d forward = safeNormalize(new Vector3d(-MathHelper.func_76126_a(bodyYaw), 0.0D,
                MathHelper.func_76134_b(bodyYaw)), new Vector3d(0.0D, 0.0D, 1.0D));
        // (-z, 0, x) turns the horizontal forward vector a quarter turn to point to the body's
        // side.
        Vector3d right = safeNormalize(new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a),
                new Vector3d(1.0D, 0.0D, 0.0D));
        double handSide = owner instanceof PlayerEntity
                && ((PlayerEntity) owner).func_184591_cq() == HandSide.LEFT ? -1.0D : 1.0D;
        double height = Math.max(0.55D, owner.func_213302_cg() * 0.67D);
        return new Vector3d(x, y + height, z)
                .func_178787_e(forward.func_186678_a(0.20D))
                .func_178787_e(look.func_186678_a(0.12D))
                .func_178787_e(right.func_186678_a(0.38D * handSide));
    }

    /**
     * A null or non-finite vector, or one with squared length under 1.0E-6, returns the normalized
     * fallback instead, so normalizing never divides by a near-zero length.
     */
    public static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
        return vector == null || !isFinite(vector) || vector.func_189985_c() < 1.0E-6D
                ? fallback.func_72432_b()
                : vector.func_72432_b();
    }

    public static boolean isFinite(Vector3d vector) {
        return vector != null && Double.isFinite(vector.field_72450_a) && Double.isFinite(vector.field_72448_b)
                && Double.isFinite(vector.field_72449_c);
    }
}
