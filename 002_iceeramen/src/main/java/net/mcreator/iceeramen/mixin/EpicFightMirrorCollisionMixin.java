/*
 * Rewrites the first list of collided entities stored in hurtCollidingEntities before Epic Fight
 * damages anyone. Part resolvers first replace or filter Susanoo body hitboxes, summon parts,
 * tailed-beast body parts and Kamui-phased targets. On the server, Susanoo shell hitboxes then
 * become their boss, and enemy ice mirror and wood wall parts are gathered. The nearest of those
 * parts is damaged directly, and the swing continues with an empty list. A per-attacker set of
 * barrier UUIDs limits this to one hit per barrier. The set is reset when a new attack window
 * opens or the animation ends.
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

import net.mcreator.iceeramen.compat.epicfight.EpicFightSusanooBodyHitboxes;
import net.mcreator.iceeramen.entity.EmsUchihaSusanooHitboxEntity;
import net.mcreator.iceeramen.systems.jutsu.DemonicIceMirrorPartEntity;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastBodySystem;
import net.mcreator.iceeramen.systems.jutsu.IceJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.KamuiPhasing;
import net.mcreator.iceeramen.systems.jutsu.SummonPartEntity;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotCombatOwnership;
import net.mcreator.iceeramen.systems.jutsu.WoodLockingWallPartEntity;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodLockingWallEntities;
import net.mcreator.iceeramen.systems.missions.EmsUchihaEpicFightGoalPolicy;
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

/**
 * Resolves part entities in Epic Fight's collided target list before damage is dealt.
 * Susanoo shells are replaced by their boss; when enemy ice mirrors or wood walls are hit,
 * only the nearest one takes damage, once per barrier per swing, and the swing hits nothing else.
 */
@Mixin(value = AttackAnimation.class, remap = false)
public abstract class EpicFightMirrorCollisionMixin
{
    /**
     * Created lazily and held on the AttackAnimation instance, so one map serves every attacker
     * that plays this animation. Each key is a resolved combat owner, and each value is the set of
     * barrier entity UUIDs already hit in that owner's current swing.
     */
    @Unique private Map<LivingEntity, Set<UUID>> iceeramen$barrierHits;

    /**
     * With ordinal 0 at STORE, this modifies the first List of Entity local that
     * hurtCollidingEntities assigns. Whatever is returned here replaces that list for the rest of
     * the method.
     */
    @ModifyVariable(
            method = "hurtCollidingEntities(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
                    + "FFLyesman/epicfight/api/animation/types/EntityState;"
                    + "Lyesman/epicfight/api/animation/types/EntityState;"
                    + "Lyesman/epicfight/api/animation/types/AttackAnimation$Phase;)V",
            at = @At("STORE"), ordinal = 0, require = 1)
    private List<Entity> iceeramen$resolveMirrorShellBeforeEpicFight(
            List<Entity> candidates, LivingEntityPatch<?> entitypatch,
            float previousElapsedTime, float elapsedTime, EntityState previousState,
            EntityState currentState, AttackAnimation.Phase phase)
    {
        // The resolvers run in a fixed order, each taking the previous result. Susanoo hitboxes
        // come first and the Kamui filter comes last.
        candidates = EpicFightSusanooBodyHitboxes.resolveTargets(candidates,
                entitypatch == null ? null : entitypatch.getOriginal());
        candidates = SummonPartEntity.resolveCombatTargets(candidates);
        candidates = FullTailedBeastBodySystem.resolveCombatTargets(candidates,
                entitypatch == null ? null : entitypatch.getOriginal());
        candidates = KamuiPhasing.filterMeleeCandidates(candidates,
                entitypatch == null ? null : entitypatch.getOriginal());
        // Barrier handling is server-side only. An empty or null list, or a non-living swinger,
        // leaves the resolved list as it is.
        if (candidates == null || candidates.isEmpty() || entitypatch == null
                || !(entitypatch.getOriginal() instanceof LivingEntity)
                || entitypatch.getOriginal().field_70170_p.field_72995_K)
            return candidates;

        LivingEntity colliderOwner = (LivingEntity) entitypatch.getOriginal();
        LivingEntity attacker = SusanooPilotCombatOwnership.resolveCombatOwner(colliderOwner);
        // This stays null until the first Susanoo shell or barrier part appears. If none appears,
        // the original list is returned without being copied.
        List<Entity> safeCandidates = null;
        Entity nearestEnemyBarrier = null;
        UUID nearestEnemyBarrierId = null;
        double nearestEnemyBarrierDistance = Double.MAX_VALUE;
        for (Entity candidate : candidates)
        {
            if (candidate instanceof EmsUchihaSusanooHitboxEntity)
            {
                // On the first special entity, copy every candidate before it with identity
                // de-duplication. Later ordinary candidates are appended as the loop reaches them.
                if (safeCandidates == null)
                {
                    safeCandidates = new ArrayList<Entity>(candidates.size());
                    for (Entity preceding : candidates)
                    {
                        if (preceding == candidate) break;
                        iceeramen$addIdentityUnique(safeCandidates, preceding);
                    }
                }
                // The shell stands in for its boss, unless the attacker owns this Susanoo.
                EmsUchihaSusanooHitboxEntity shell = (EmsUchihaSusanooHitboxEntity) candidate;
                LivingEntity parent = shell.getBoss();
                // The boss replaces the shell only if the shell is collidable, the boss is alive
                // and not removed, and the attacker does not own that Susanoo. Otherwise the shell
                // is simply dropped from the list.
                if (shell.func_70067_L() && parent != null && parent.func_70089_S()
                        && !parent.field_70128_L
                        && !EmsUchihaEpicFightGoalPolicy.isOwnedSusanooShell(
                                attacker.func_110124_au(), parent.func_110124_au()))
                    iceeramen$addIdentityUnique(safeCandidates, parent);
                continue;
            }

            if (!(candidate instanceof DemonicIceMirrorPartEntity)
                    && !(candidate instanceof WoodLockingWallPartEntity))
            {
                // Before copying starts, ordinary candidates are skipped here because the prefix
                // copy above adds them later.
                if (safeCandidates != null) iceeramen$addIdentityUnique(safeCandidates, candidate);
                continue;
            }
            // Same prefix copy as for Susanoo shells. This runs only when a barrier part is the
            // first special entity.
            if (safeCandidates == null)
            {
                safeCandidates = new ArrayList<Entity>(candidates.size());
                for (Entity preceding : candidates)
                {
                    if (preceding == candidate) break;
                    iceeramen$addIdentityUnique(safeCandidates, preceding);
                }
            }

            UUID barrierId;
            if (candidate instanceof DemonicIceMirrorPartEntity)
            {
                DemonicIceMirrorPartEntity shell = (DemonicIceMirrorPartEntity) candidate;
                IceJutsuEntities.DemonicIceMirrorsEntity mirror =
                        shell.getParent();
                // The attacker's own mirrors, dead mirrors and mirrors with no health are skipped.
                // The part is then left out of the list and is not considered for damage.
                if (mirror == null || !mirror.func_70089_S() || mirror.getMirrorHealth() <= 0.0F
                        || attacker.func_110124_au().equals(mirror.getJutsuOwnerUuid()))
                    continue;
                // Keyed by the parent mirror's UUID, so all parts of one mirror share a single hit
                // slot.
                barrierId = mirror.func_110124_au();
            }
            else
            {
                WoodLockingWallPartEntity shell = (WoodLockingWallPartEntity) candidate;
                YamatoWoodLockingWallEntities.WoodLockingWallEntity wall =
                        shell.getParent();
                // Walls also require the part itself to be collidable, a check that mirrors do not
                // make.
                if (wall == null || !wall.func_70089_S() || wall.getWallHealth() <= 0.0F
                        || !shell.func_70067_L()
                        || attacker.func_110124_au().equals(wall.getJutsuOwnerUuid())) continue;
                barrierId = wall.func_110124_au();
            }

            AxisAlignedBB shellBounds = candidate.func_174813_aQ();
            // Distance is measured from the entity whose collider swung, not from the resolved
            // owner. This ranks barriers by how close they are to the striking body.
            double distance = iceeramen$distanceSquaredToBounds(colliderOwner.func_213303_ch(), shellBounds);
            if (distance < nearestEnemyBarrierDistance)
            {
                nearestEnemyBarrier = candidate;
                nearestEnemyBarrierId = barrierId;
                nearestEnemyBarrierDistance = distance;
            }
        }
        // No shell or barrier part was seen, so the already-resolved list passes through
        // unchanged.
        if (safeCandidates == null) return candidates;
        // Only shells, or only skipped barriers, were found. The swing continues against the
        // filtered list.
        if (nearestEnemyBarrier == null || nearestEnemyBarrierId == null) return safeCandidates;

        // A change from not attacking to attacking marks a new swing. It resets this attacker's
        // hit set even if end was never called between the two swings.
        boolean startsAttackWindow = previousState != null && currentState != null
                && !previousState.attacking() && currentState.attacking();
        // Returns true only the first time this barrier is recorded in the current swing. Later
        // passes in the same swing deal no damage.
        if (iceeramen$markBarrierHit(attacker, nearestEnemyBarrierId, startsAttackWindow))
        {
            // Uses the attacker's attack damage attribute. NaN, infinite, zero or negative values
            // deal no damage at all.
            float damage = (float) attacker.func_233637_b_(Attributes.field_233823_f_);
            if (!Float.isNaN(damage) && !Float.isInfinite(damage) && damage > 0.0F)
            {
                // Hit the barrier part directly with the attacker's attack damage.
                DamageSource source = attacker instanceof PlayerEntity
                        ? DamageSource.func_76365_a((PlayerEntity) attacker)
                        : DamageSource.func_76358_a(attacker);
                // Damage goes to the part entity itself, which is the nearest one found.
                nearestEnemyBarrier.func_70097_a(source, damage);
            }
        }
        // Once an enemy barrier is in reach, the barrier takes the blow and nothing else in this
        // pass is hurt by Epic Fight.
        return Collections.emptyList();
    }

    /**
     * Clears the hit set when the animation ends, using the same owner resolution as
     * markBarrierHit so that the same map key is removed.
     */
    @Inject(method = "end(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Z)V",
            at = @At("HEAD"), require = 1)
    private void iceeramen$clearBarrierSwingHits(
            LivingEntityPatch<?> entitypatch, boolean expired, CallbackInfo callback)
    {
        if (entitypatch != null && entitypatch.getOriginal() instanceof LivingEntity
                && iceeramen$barrierHits != null)
            iceeramen$barrierHits.remove(SusanooPilotCombatOwnership.resolveCombatOwner(
                    (LivingEntity) entitypatch.getOriginal()));
    }

    /**
     * The WeakHashMap keys hold attackers weakly, so an entity that is no longer referenced
     * elsewhere stops keeping its hit set alive.
     */
    @Unique
    private boolean iceeramen$markBarrierHit(
            LivingEntity attacker, UUID barrierId, boolean startsAttackWindow)
    {
        if (iceeramen$barrierHits == null) iceeramen$barrierHits = new WeakHashMap<>();
        Set<UUID> hits = iceeramen$barrierHits.get(attacker);
        // A missing set, or the start of a new attack window, replaces the entry with an empty
        // set.
        if (hits == null || startsAttackWindow)
        {
            hits = new HashSet<>();
            iceeramen$barrierHits.put(attacker, hits);
        }
        // Several parts of the same barrier still produce one hit per swing.
        return hits.add(barrierId);
    }

    @Unique
    private static double iceeramen$distanceSquaredToBounds(Vector3d point, AxisAlignedBB box)
    {
        // Each coordinate is clamped into the box, giving the nearest point on it. For example, a
        // point at (0,0,0) and a box spanning x 2..3, y -1..1, z -1..1 clamp to (2,0,0), for a
        // squared distance of 4. A point inside the box gives 0.
        double x = MathHelper.func_151237_a(point.field_72450_a, box.field_72340_a, box.field_72336_d);
        double y = MathHelper.func_151237_a(point.field_72448_b, box.field_72338_b, box.field_72337_e);
        double z = MathHelper.func_151237_a(point.field_72449_c, box.field_72339_c, box.field_72334_f);
        return point.func_186679_c(x, y, z);
    }

    @Unique
    private static void iceeramen$addIdentityUnique(List<Entity> candidates, Entity candidate)
    {
        if (candidate == null) return;
        // Uses reference identity rather than equals, so only the very same entity object counts
        // as a duplicate. Null candidates are never added.
        for (Entity existing : candidates) if (existing == candidate) return;
        candidates.add(candidate);
    }
}
