package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;

/**
 * Server-side logic for the single Kikaichu bugs: the burst bugs a sphere leaves on a block hit
 * and the bug an NPC fires straight at its target. Setup and lifetime are the sphere's.
 */
public final class KikaichuSphereBugCastHelper {
    public static final float NPC_PROJECTILE_SPEED = 1.6f;
    public static final double NPC_PROJECTILE_DAMAGE = 5.0;
    public static final int NPC_PROJECTILE_KNOCKBACK = 1;
    public static final float NPC_INACCURACY = 6.0f;
    private static final double HIT_DRAIN_AMOUNT = 25.0;

    private KikaichuSphereBugCastHelper() {
    }

    /**
     * Fires one bug at the target. Returns false, spawning nothing, for a missing, dead or
     * spectating target, a dead caster, or a client world.
     */
    public static boolean castNpc(LivingEntity caster, LivingEntity target) {
        if (caster == null || target == null || caster == target || caster.field_70170_p == null
                || caster.field_70170_p.field_72995_K || !caster.func_70089_S() || !target.func_70089_S()
                || target.func_175149_v() || KikaichuSphereProjectiles.KIKAICHU_SPHERE_BUG == null) {
            return false;
        }
        KikaichuSphereProjectiles.KikaichuSphereBugProjectile bug = new KikaichuSphereProjectiles.KikaichuSphereBugProjectile(
                KikaichuSphereProjectiles.KIKAICHU_SPHERE_BUG, caster, caster.field_70170_p);
        configureProjectile(bug, NPC_PROJECTILE_DAMAGE, NPC_PROJECTILE_KNOCKBACK);
        KikaichuSphereCastHelper.aimAt(bug, caster, target, NPC_PROJECTILE_SPEED, NPC_INACCURACY);
        caster.field_70170_p.func_217376_c(bug);
        caster.field_70170_p.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226280_cw_(),
                caster.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.5f,
                1.6f + caster.func_70681_au().nextFloat() * 0.2f);
        return true;
    }

    public static void configureProjectile(
            KikaichuSphereProjectiles.KikaichuSphereBugProjectile bug, double damage, int knockback) {
        KikaichuSphereCastHelper.configureProjectile(bug, damage, knockback);
    }

    /**
     * A bug that landed its damage on a player eats up to 25 of that player's chakra. Server
     * only; a null target is ignored.
     */
    public static void applyEntityImpact(Entity target, boolean directDamageLanded) {
        if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) return;
        if (directDamageLanded && target instanceof ServerPlayerEntity) {
            JutsuCombatService.drainPlayerRawChakra((LivingEntity) target, HIT_DRAIN_AMOUNT,
                    "kikaichu_sphere_bug impact");
        }
    }

    public static void tickProjectile(KikaichuSphereProjectiles.KikaichuSphereBugProjectile bug) {
        KikaichuSphereCastHelper.tickProjectile(bug);
    }
}
