/*
 * Entry points for the five Kage clan jutsu, one per clan, plus a boulder variant for non-player
 * casters. Each player cast first passes validateAccess for its own clan. It then either delegates
 * to the Chidori helper or KageClanRuntimeSystem, or spends chakra and applies the effect itself.
 * The two boulder paths share applyBoulder. It slows living targets within 8 blocks that are
 * valid, in range and in line of effect, registers a boulder attack slow for each, and spawns
 * block particles under them.
 */
package net.mcreator.iceeramen.systems.kage;

import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.ChidoriJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriTechniqueSupport;
import net.mcreator.iceeramen.systems.jutsu.JutsuRadialCombat;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.minecraft.entity.LivingEntity;
import net.minecraft.particles.BlockParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class KageClanJutsuCastHelper {
    /**
     * applyBoulder appends the caster's UUID, so each caster's slow is tracked under its own
     * source key.
     */
    public static final String BOULDER_SLOW_SOURCE = "kage_boulder";

    private KageClanJutsuCastHelper() {
    }

    public static boolean castPurpleLightningCutter(JutsuCastContext context) {
        if (!validateAccess(context, KageClanId.HOKAGE)) {
            return false;
        }
        return ChidoriJutsuCastHelper.startPurpleLightningCutter(context);
    }

    public static boolean toggleDesertSuspension(JutsuCastContext context) {
        if (!validateAccess(context, KageClanId.KAZEKAGE)) {
            return false;
        }
        return KageClanRuntimeSystem.toggleDesertSuspension(context.getPlayer(), context.getSlot());
    }

    public static boolean castWaterMirror(JutsuCastContext context) {
        if (!validateAccess(context, KageClanId.MIZUKAGE)) {
            return false;
        }
        // An active mirror makes the cast fail without a message and before any chakra is spent.
        if (KageClanRuntimeSystem.hasWaterMirror(context.getPlayer())) {
            context.suppressFailureMessage();
            return false;
        }
        // Chakra is spent before the mirror starts. If spending fails, nothing starts and false is
        // returned.
        if (!context.spendChakra(context.getRequirement().getChakraCost())) {
            return false;
        }
        KageClanRuntimeSystem.startWaterMirror(context.getPlayer(), context.getSlot());
        return true;
    }

    public static boolean toggleLightningChakraMode(JutsuCastContext context) {
        if (!validateAccess(context, KageClanId.RAIKAGE)) {
            return false;
        }
        return KageClanRuntimeSystem.toggleLightningChakraMode(context.getPlayer(), context.getSlot());
    }

    public static boolean castBoulderJutsu(JutsuCastContext context) {
        if (!validateAccess(context, KageClanId.TSUCHIKAGE)) {
            return false;
        }
        // Chakra is paid first. The cooldown is set only after the boulder has been applied.
        if (!context.spendChakra(context.getRequirement().getChakraCost())) {
            return false;
        }
        applyBoulder(context.getPlayer());
        context.setCooldown(800);
        return true;
    }

    /**
     * Skips the access check and chakra. It requires the server side, a living caster and target,
     * and a squared distance of at most 64 (8 blocks). It reports success only if at least one
     * entity was affected.
     */
    public static boolean castBoulderJutsuNpc(LivingEntity caster, LivingEntity target) {
        if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K
                || !caster.func_70089_S() || target == null || !target.func_70089_S()
                || caster.func_70068_e(target) > 64.0) {
            return false;
        }
        return applyBoulder(caster) > 0;
    }

    /**
     * The bounding box grown by 8 gives candidates, which are kept only if valid targets within
     * squared distance 64, a sphere inside the box. Each target that is also in line of effect
     * gets a 0.5 movement slow for 100, a boulder attack slow for 100, and particles. The return
     * value is the count of affected targets.
     */
    private static int applyBoulder(LivingEntity caster) {
        int affected = 0;
        AxisAlignedBB area = caster.func_174813_aQ().func_186662_g(8.0);
        List<LivingEntity> targets = caster.field_70170_p.func_175647_a(LivingEntity.class, area,
                candidate -> ChidoriTechniqueSupport.isValidTarget(caster, candidate)
                        && caster.func_70068_e(candidate) <= 64.0);
        String slowSource = BOULDER_SLOW_SOURCE + ":" + caster.func_110124_au();
        // Line of effect is traced from the caster's mid-height, not from its feet.
        Vector3d effectOrigin = caster.func_213303_ch()
                .func_72441_c(0.0, caster.func_213302_cg() * 0.5D, 0.0);
        for (LivingEntity target : targets) {
            if (!JutsuRadialCombat.hasAreaLineOfEffect(caster.field_70170_p, effectOrigin, target)) {
                continue;
            }
            MovementSlowCoordinator.apply(target, slowSource, 0.5D, 100);
            KageClanRuntimeSystem.applyBoulderAttackSlow(caster, target, 100);
            affected++;
            // Particles are sent only when the world is a ServerWorld. The slows are applied
            // either way.
            if (caster.field_70170_p instanceof ServerWorld) {
                ServerWorld world = (ServerWorld) caster.field_70170_p;
                world.func_195598_a(new BlockParticleData(ParticleTypes.field_197611_d,
                                world.func_180495_p(target.func_233580_cy_().func_177977_b())), target.func_226277_ct_(),
                        target.func_226278_cu_() + 0.5D, target.func_226281_cx_(), 18, target.func_213311_cf() * 0.6D,
                        target.func_213302_cg() * 0.35D, target.func_213311_cf() * 0.6D, 0.06D);
            }
        }
        return affected;
    }

    /**
     * Passes when the player holds the clan or when JutsuCopyAuthority grants this requirement's
     * id. On failure it suppresses the generic failure message and returns false.
     */
    private static boolean validateAccess(JutsuCastContext context, KageClanId clan) {
        JutsuCastContext checked = JutsuCastContext.require(context, "Kage clan cast");
        if (KageClanAccessService.hasAccess(checked.getPlayer(), clan)
                || JutsuCopyAuthority.grants(checked.getPlayer(), checked.getRequirement().getId())) {
            return true;
        }
        checked.suppressFailureMessage();
        return false;
    }
}
