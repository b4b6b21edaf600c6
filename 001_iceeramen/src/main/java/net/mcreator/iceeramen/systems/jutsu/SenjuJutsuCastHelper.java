/*
 * Casts the Wood Arm Extension technique on the server for players and NPCs. Both paths call
 * resolveAim for a start point at the caster's hand and an end point a fixed range along the aim.
 * spawnWoodArm then builds a WoodArmExtensionEntity, configures it with those points and a random
 * seed, and adds it to the caster's world. The player path first passes JutsuCastContext.require,
 * spends chakra after aiming, and sets the cooldown only once the arm is spawned; the NPC path
 * skips chakra and cooldown.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

public final class SenjuJutsuCastHelper {
    public static final String WOOD_ARM_EXTENSION_REQUIREMENT_ID = "wood_arm_extension";

    public static final String WOOD_ARM_EXTENSION_UNLOCK_ID = "iceeramen:wood_arm_extension_unlock";

    // Cost and pacing values for the player activation path.
    public static final double WOOD_ARM_EXTENSION_CHAKRA_COST = 125.0;
    public static final int WOOD_ARM_EXTENSION_COOLDOWN_TICKS = 200;

    // Gameplay tuning for the Wood Arm effect.
    public static final double WOOD_ARM_EXTENSION_RANGE = 12.0;
    public static final float WOOD_ARM_EXTENSION_DAMAGE = 35.0F;
    public static final int WOOD_ARM_EXTENSION_STUN_TICKS = 40;

    private SenjuJutsuCastHelper() {
    }

    /**
     * Player activation path: validates the caller through the shared server
     * context, spends chakra, then spawns the same entity object used by the
     * NPC path and sets the cooldown.
     */
    public static boolean castWoodArmExtension(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Wood Arm Extension cast", WOOD_ARM_EXTENSION_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        // Aiming comes before spending chakra, so a caster that resolveAim rejects throws before
        // any chakra is taken.
        AimResult aim = resolveAim(player, null);
        // On a failed spend nothing is spawned and no cooldown is set.
        if (!castContext.spendChakra(WOOD_ARM_EXTENSION_CHAKRA_COST)) {
            return false;
        }

        spawnWoodArm(player, aim, player.func_70681_au().nextInt());
        castContext.setCooldown(WOOD_ARM_EXTENSION_COOLDOWN_TICKS);
        return true;
    }

    /**
     * NPC activation path: same target selection and entity spawn, but without
     * player identity resolution, chakra spending, unlock checks, or cooldown.
     */
    public static boolean castWoodArmExtensionNpc(LivingEntity caster, LivingEntity preferredTarget) {
        // An invalid NPC caster returns false instead of reaching the throwing checks in
        // resolveAim and spawnWoodArm.
        if (!isServerCaster(caster)) {
            return false;
        }

        AimResult aim = resolveAim(caster, preferredTarget);
        spawnWoodArm(caster, aim, caster.func_70681_au().nextInt());
        return true;
    }

    static SenjuJutsuEntities.WoodArmExtensionEntity spawnWoodArm(LivingEntity caster, AimResult aim, int seed) {
        // Callers must pass a live server caster and a non-null aim; there is no false or null
        // result here.
        if (!isServerCaster(caster) || aim == null) {
            throw new IllegalArgumentException("Wood Arm Extension requires a valid server cast.");
        }

        SenjuJutsuEntities.WoodArmExtensionEntity arm = new SenjuJutsuEntities.WoodArmExtensionEntity(
                SenjuJutsuEntities.WOOD_ARM_EXTENSION, caster.field_70170_p);
        // The seed comes from the caster's random source in both cast paths.
        arm.configure(caster, aim.start, aim.end, seed);
        caster.field_70170_p.func_217376_c(arm);
        return arm;
    }

    static AimResult resolveAim(LivingEntity caster, @Nullable LivingEntity preferredTarget) {
        if (!isServerCaster(caster)) {
            throw new IllegalArgumentException("Wood Arm aim requires a live server caster.");
        }

        Vector3d start = ChidoriTechniqueSupport.getHandCenter(caster, 1.0F);
        Vector3d direction;
        // Squared distances avoid a square root: the limit is 12 * 12 = 144, so a target 13 blocks
        // away (169) falls back to the look direction.
        if (isValidTarget(caster, preferredTarget) && caster.func_70068_e(preferredTarget) <= WOOD_ARM_EXTENSION_RANGE * WOOD_ARM_EXTENSION_RANGE) {
            // Aims at the target's mid-height; for a 1.8-tall target that is 0.9 above its
            // position.
            Vector3d targetCenter = preferredTarget.func_213303_ch()
                    .func_72441_c(0.0D, preferredTarget.func_213302_cg() * 0.5D, 0.0D);
            // The caster's look vector is passed as the fallback direction for safeNormalize.
            direction = ChidoriTechniqueSupport.safeNormalize(targetCenter.func_178788_d(start), caster.func_70040_Z());
        } else {
            preferredTarget = null;
            direction = ChidoriTechniqueSupport.safeNormalize(caster.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
        }

        // The end is always the full range from the start; a nearer target only sets the
        // direction, not the length.
        Vector3d maximumEnd = start.func_178787_e(direction.func_186678_a(WOOD_ARM_EXTENSION_RANGE));
        return new AimResult(start, maximumEnd);
    }

    static boolean isValidTarget(LivingEntity caster, LivingEntity target) {
        return ChidoriTechniqueSupport.isValidTarget(caster, target);
    }

    /**
     * Combines the Wood Arm target check with the combat control ownership check.
     */
    static boolean canPullTarget(LivingEntity caster, LivingEntity target) {
        // Both checks must pass; a valid target that combat control rejects cannot be pulled.
        return isValidTarget(caster, target) && CombatControlStatusSystem.canApplyControlFrom(caster, target);
    }

    static boolean hasLineOfEffect(World world, Entity source, Vector3d start, Vector3d end) {
        // Missing inputs count as blocked, not clear.
        if (world == null || start == null || end == null) {
            return false;
        }

        // Only block colliders can block the path; fluids are ignored, and source is passed to the
        // ray trace context.
        BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(start, end,
                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, source));
        // A null hit or a miss means no block lies between start and end.
        return hit == null || hit.func_216346_c() == RayTraceResult.Type.MISS;
    }

    private static boolean isServerCaster(LivingEntity caster) {
        // Requires a server-side world, a living entity that is not marked removed, and a caster
        // that is not a spectator.
        return caster != null && caster.field_70170_p != null && !caster.field_70170_p.field_72995_K
                && caster.func_70089_S() && !caster.field_70128_L && !caster.func_175149_v();
    }

    /**
     * Holds the start and end points from resolveAim; it has no setters, so both points stay fixed
     * after construction.
     */
    static final class AimResult {
        private final Vector3d start;
        private final Vector3d end;

        private AimResult(Vector3d start, Vector3d end) {
            this.start = start;
            this.end = end;
        }
    }
}
