/*
 * Runs an explosion release on the server and reports how many entities it hit. detonate shows the
 * blast first, then runs a single damage pass through applyDamage inside
 * DurableJutsuBarrierDamageContext.runAreaImpact. applyDamage opens one sphere effect scope at the
 * impact point, collects radial targets within the profile radius, filters them with canHit and
 * applies distance-scaled damage to each. canHit rejects null targets, the owner itself, and
 * targets that fail the hostile-target or legal-impact checks.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Shared blast handling for explosion releases: presentation first, then one
 * area damage pass.
 */
public final class ExplosionBlasts {
    private ExplosionBlasts() {
    }

    public static int detonate(ServerWorld world, @Nullable Entity followEntity,
            LivingEntity explosionEntity, Vector3d impactPos, ExplosionBlastProfile profile,
            String releaseId, int visualSeed) {
        // A null world, explosion entity, position or profile returns 0 with nothing shown and no
        // damage; followEntity alone may be null.
        if (world == null || explosionEntity == null || impactPos == null || profile == null) {
            return 0;
        }
        // Show the blast before dealing damage.
        ExplosionBlastPresentation.present(world, explosionEntity, impactPos, profile, visualSeed);
        // A lambda cannot assign a local variable, so the count goes into a one-slot array; it
        // stays 0 unless the lambda actually runs.
        int[] hits = new int[1];
        // With no follow entity, the effect scope binds to the explosion entity instead.
        DurableJutsuBarrierDamageContext.runAreaImpact(() -> hits[0] = applyDamage(world,
                followEntity == null ? explosionEntity : followEntity, explosionEntity, impactPos, profile,
                releaseId));
        return hits[0];
    }

    public static int applyDamage(ServerWorld world, Entity bindEntity,
            LivingEntity explosionEntity, Vector3d impactPos, ExplosionBlastProfile profile, String releaseId) {
        int hits = 0;
        // One effect scope covers the whole blast.
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere(world, releaseId,
                bindEntity, impactPos, profile.radius)) {
            if (JutsuEffectContext.current().tryAbsorb()) {
                // The blast was absorbed; nothing is hit.
                return 0;
            }
            final DamageSource source = ElementalJutsuDamage.forRequirement(releaseId, explosionEntity);
            List<JutsuRadialCombat.PreparedRadialTarget> prepared = JutsuRadialCombat.collectPreparedRadialTargets(
                    world, explosionEntity, impactPos, profile.radius);
            for (JutsuRadialCombat.PreparedRadialTarget target : prepared) {
                LivingEntity entity = target.getTarget();
                if (!canHit(explosionEntity, entity)) {
                    continue;
                }
                // Damage depends on the target's distance from the impact; targets whose damage is
                // zero or below are skipped, not hit.
                float impact = profile.damageAt(target.getDistance());
                if (impact <= 0.0F) {
                    continue;
                }
                // A target counts toward the total only when this call returns true.
                if (JutsuRadialCombat.applyPreparedRadialHit(world, explosionEntity, impactPos, profile.radius, 0.0D,
                        entity, source, impact, profile.horizontalKnockback, profile.upwardKnockback)) {
                    ++hits;
                }
            }
        }
        return hits;
    }

    public static boolean canHit(LivingEntity owner, @Nullable LivingEntity target) {
        // The target must also pass func_70089_S.
        return target != null && target != owner && target.func_70089_S()
                && JutsuRadialCombat.canAffectHostileTarget(owner, target)
                && YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, target);
    }
}
