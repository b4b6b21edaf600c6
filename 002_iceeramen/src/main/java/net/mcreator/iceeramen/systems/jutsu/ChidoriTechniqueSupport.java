/*
 * Shared helpers for Chidori techniques: deciding whether an owner may hit a target, checking a
 * bounding box against the world border, and placing a point at the caster's hand for a partial
 * tick. The vector helpers replace non-finite or near-zero vectors with a normalised fallback.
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
     * Checks run in order: the target itself (alive, not removed, not the owner, not a spectator,
     * not invulnerable, not a creative player), then collision and team rules, then same world and
     * border, then party hostility for player owners, and finally NPC friendly fire and
     * clan-mission rules. With a null owner, the team, world and border checks are skipped.
     */
    public static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
        if (target == null || !target.func_70089_S() || target.field_70128_L
                || target == owner || target.func_175149_v() || target.func_190530_aW()
                || target instanceof PlayerEntity && ((PlayerEntity) target).func_184812_l_()) {
            return false;
        }
        if (JutsuCollisionRules.shouldSkipDirectTarget(owner, target)
                || owner != null && owner.func_184191_r(target)) {
            return false;
        }

        // Targets in another world or whose bounding box is not fully inside
        // the world border are out of reach.
        if (owner != null && (owner.field_70170_p != target.field_70170_p
                || !isFullyInsideWorldBorder(owner.field_70170_p, target.func_174813_aQ()))) {
            return false;
        }

        // Only player owners go through the party check, and that check may also send a notice.
        if (owner instanceof ServerPlayerEntity
                && ShinobiPartyRelations.shouldBlockHostilePlayerInteractionAndNotify(
                owner, target)) {
            return false;
        }
        return !ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(owner, target)
                && ClanMissionSystem.canAffect(owner, target);
    }

    /**
     * Only X and Z are compared with the border, not Y. A box that lies exactly on the border edge
     * still counts as inside.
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
     * Interpolates the position between the last and current tick, raises it to 67% of the owner's
     * height (at least 0.55), then shifts it 0.20 along the body facing, 0.12 along the look and
     * 0.38 to the side, mirrored for left-handed players. Example: height 1.8 gives a lift of
     * 1.206.
     */
    public static Vector3d getHandCenter(LivingEntity owner, float partialTicks) {
        if (owner == null) {
            return Vector3d.field_186680_a;
        }

        double x = MathHelper.func_219803_d(partialTicks, owner.field_70142_S, owner.func_226277_ct_());
        double y = MathHelper.func_219803_d(partialTicks, owner.field_70137_T, owner.func_226278_cu_());
        double z = MathHelper.func_219803_d(partialTicks, owner.field_70136_U, owner.func_226281_cx_());

        Vector3d look = safeNormalize(owner.func_70676_i(partialTicks), new Vector3d(0.0, 0.0, 1.0));
        float bodyYaw = MathHelper.func_219799_g(partialTicks, owner.field_70760_ar, owner.field_70761_aq)
                * ((float) Math.PI / 180.0F);
        Vector3d forward = safeNormalize(new Vector3d(
                        -MathHelper.func_76126_a(bodyYaw),
                        0.0,
                        MathHelper.func_76134_b(bodyYaw)),
                new Vector3d(0.0, 0.0, 1.0));
        // A quarter turn of forward in the horizontal plane, so forward (0,0,1) gives right
        // (-1,0,0).
        Vector3d right = safeNormalize(new Vector3d(-forward.field_72449_c, 0.0, forward.field_72450_a),
                new Vector3d(1.0, 0.0, 0.0));

        double handSide = owner instanceof PlayerEntity
                ? ((PlayerEntity) owner).func_184591_cq() == HandSide.LEFT ? -1.0 : 1.0
                : 1.0;
        double height = Math.max(0.55, owner.func_213302_cg() * 0.67);
        return new Vector3d(x, y + height, z)
                .func_178787_e(forward.func_186678_a(0.20))
                .func_178787_e(look.func_186678_a(0.12))
                .func_178787_e(right.func_186678_a(0.38 * handSide));
    }

    /**
     * A squared length below 1.0E-6 means a length below 0.001, and such a vector uses the
     * fallback.
     */
    public static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
        if (vector == null || !isFinite(vector) || vector.func_189985_c() < 1.0E-6) {
            return fallback.func_72432_b();
        }
        return vector.func_72432_b();
    }

    public static boolean isFinite(Vector3d vector) {
        return vector != null
                && Double.isFinite(vector.field_72450_a)
                && Double.isFinite(vector.field_72448_b)
                && Double.isFinite(vector.field_72449_c);
    }
}
