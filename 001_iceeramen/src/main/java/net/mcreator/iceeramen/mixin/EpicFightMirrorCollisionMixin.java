/*
 * Filters the candidate list that Epic Fight's hurtCollidingEntities stores for an attack tick. On
 * the server, mirror part entities are always removed from the list. If any of them belong to a
 * live enemy mirror, the part nearest the attacker takes damage equal to the attacker's
 * attack-damage attribute, at most once per mirror per attack window, and the list is then
 * replaced by an empty one so nothing else is hit that tick. A weak map keyed by attacker
 * remembers which mirrors were already hit; a set is replaced when a new attack window starts, and
 * the entry is dropped when the animation ends.
 */
package net.mcreator.iceeramen.mixin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.jutsu.DemonicIceMirrorPartEntity;
import net.mcreator.iceeramen.systems.jutsu.IceJutsuEntities;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@Mixin(value = AttackAnimation.class, remap = false)
public abstract class EpicFightMirrorCollisionMixin {
    /**
     * Maps each attacker to the UUIDs of the mirrors it has hit in its current swing; it is
     * created on first use, and the weak keys do not keep attackers alive.
     */
    @Unique
    private Map<LivingEntity, Set<UUID>> iceeramen$mirrorHits;

    /**
     * Replaces the value as it is stored into the first List<Entity> local of the method, so
     * everything after the store sees the filtered list.
     */
    @ModifyVariable(
            method = "hurtCollidingEntities(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;FFLyesman/epicfight/api/animation/types/EntityState;Lyesman/epicfight/api/animation/types/EntityState;Lyesman/epicfight/api/animation/types/AttackAnimation$Phase;)V",
            at = @At("STORE"),
            ordinal = 0,
            require = 1)
    private List<Entity> iceeramen$resolveMirrorShellBeforeEpicFight(List<Entity> candidates,
            LivingEntityPatch<?> entityPatch, float previousElapsedTime, float elapsedTime,
            EntityState previousState, EntityState currentState, AttackAnimation.Phase phase) {
        if (candidates == null || candidates.isEmpty() || entityPatch == null) {
            return candidates;
        }
        Entity original = entityPatch.getOriginal();
        // On the client the list passes through unchanged, so mirror damage is resolved only on
        // the server.
        if (!(original instanceof LivingEntity) || original.field_70170_p.field_72995_K) {
            return candidates;
        }

        LivingEntity attacker = (LivingEntity) original;
        // The copy is made lazily when the first part is found: the entries before it are copied
        // and the later non-part entries appended. For example, [A, part, B] becomes [A, B].
        List<Entity> safeCandidates = null;
        DemonicIceMirrorPartEntity nearestEnemyShell = null;
        double nearestEnemyShellDistance = Double.MAX_VALUE;
        for (Entity candidate : candidates) {
            if (!(candidate instanceof DemonicIceMirrorPartEntity)) {
                if (safeCandidates != null) {
                    safeCandidates.add(candidate);
                }
                continue;
            }

            if (safeCandidates == null) {
                safeCandidates = new ArrayList<>(candidates.size());
                for (Entity preceding : candidates) {
                    // Identity comparison stops the copy at the first part, so every copied entry
                    // is a non-part.
                    if (preceding == candidate)
                        break;
                    safeCandidates.add(preceding);
                }
            }

            DemonicIceMirrorPartEntity shell = (DemonicIceMirrorPartEntity) candidate;
            IceJutsuEntities.DemonicIceMirrorsEntity mirror = (IceJutsuEntities.DemonicIceMirrorsEntity) shell.getParent();
            // Parts of dead, zero-health or attacker-owned mirrors are skipped for damage but stay
            // out of the filtered list.
            if (mirror == null || !mirror.func_70089_S() || mirror.getMirrorHealth() <= 0.0F
                    || attacker.func_110124_au().equals(mirror.getJutsuOwnerUuid())) {
                continue;
            }
            // Nearness is measured from the attacker's position to the closest point of the part's
            // bounding box.
            double distance = iceeramen$distanceSquaredToBounds(attacker.func_213303_ch(),
                    shell.func_174813_aQ());
            if (distance < nearestEnemyShellDistance) {
                nearestEnemyShell = shell;
                nearestEnemyShellDistance = distance;
            }
        }

        // No mirror part among the candidates. Keep the original list object for the common path.
        if (safeCandidates == null) {
            return candidates;
        }
        // Only friendly or dead mirror parts were found, so the other candidates can still be hit
        // normally.
        if (nearestEnemyShell == null) {
            return safeCandidates;
        }

        // A new phase is beginning when the previous state was not attacking but this state is.
        // The hit set persists across animation ticks of the same swing.
        boolean startsAttackWindow = previousState != null && currentState != null
                && !previousState.attacking() && currentState.attacking();
        // Keyed by the parent mirror's UUID, so two parts of the same mirror count as a single
        // hit.
        UUID mirrorId = ((IceJutsuEntities.DemonicIceMirrorsEntity) nearestEnemyShell.getParent()).func_110124_au();
        if (iceeramen$markMirrorHit(attacker, mirrorId, startsAttackWindow)) {
            float damage = (float) attacker.func_233637_b_(Attributes.field_233823_f_);
            // NaN, infinite or non-positive damage is skipped, but the mirror is still recorded as
            // hit for this window.
            if (!Float.isNaN(damage) && !Float.isInfinite(damage) && damage > 0.0F) {
                DamageSource source = attacker instanceof PlayerEntity
                        ? DamageSource.func_76365_a((PlayerEntity) attacker)
                        : DamageSource.func_76358_a(attacker);
                nearestEnemyShell.func_70097_a(source, damage);
            }
        }

        // Give Epic Fight no attackable candidates for this tick; the shell hit has already been resolved.
        return Collections.emptyList();
    }

    /**
     * Dropping the attacker's entry when the animation ends means the next animation starts with
     * no recorded mirror hits.
     */
    @Inject(method = "end(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Z)V",
            at = @At("HEAD"),
            require = 1)
    private void iceeramen$clearMirrorSwingHits(LivingEntityPatch<?> entityPatch, boolean completed,
            CallbackInfo callback) {
        if (entityPatch != null && entityPatch.getOriginal() instanceof LivingEntity && iceeramen$mirrorHits != null) {
            iceeramen$mirrorHits.remove(entityPatch.getOriginal());
        }
    }

    @Unique
    private boolean iceeramen$markMirrorHit(LivingEntity attacker, UUID mirrorId, boolean startsAttackWindow) {
        if (iceeramen$mirrorHits == null) {
            iceeramen$mirrorHits = new WeakHashMap<>();
        }
        Set<UUID> hits = iceeramen$mirrorHits.get(attacker);
        if (hits == null || startsAttackWindow) {
            hits = new HashSet<>();
            iceeramen$mirrorHits.put(attacker, hits);
        }
        return hits.add(mirrorId);
    }

    @Unique
    private static double iceeramen$distanceSquaredToBounds(Vector3d point, AxisAlignedBB bounds) {
        double x = MathHelper.func_151237_a(point.field_72450_a, bounds.field_72340_a, bounds.field_72336_d);
        double y = MathHelper.func_151237_a(point.field_72448_b, bounds.field_72338_b, bounds.field_72337_e);
        double z = MathHelper.func_151237_a(point.field_72449_c, bounds.field_72339_c, bounds.field_72334_f);
        return point.func_186679_c(x, y, z);
    }
}
