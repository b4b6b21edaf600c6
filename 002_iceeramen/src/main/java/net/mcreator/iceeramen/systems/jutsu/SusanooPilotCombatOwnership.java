package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.entity.SusanooBodyPartEntity;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.util.DamageSource;

/**
 * Ownership rules that let a Susanoo pilot proxy and its body parts be
 * treated as belonging to the player that owns the proxy.
 */
public final class SusanooPilotCombatOwnership {

    /**
     * Bounds the walk so a cycle of owners cannot loop forever; a projectile shot by a body part
     * needs three steps to reach the player.
     */
    private static final int MAX_OWNER_RESOLUTION_DEPTH = 4;

    private SusanooPilotCombatOwnership() {
    }

    /**
     * Returns the live owning player of a validly linked pilot proxy, otherwise
     * the given entity unchanged.
     */
    public static LivingEntity resolveCombatOwner(LivingEntity possibleColliderOwner) {
        if (!(possibleColliderOwner instanceof SusanooPilotEntity)) {
            return possibleColliderOwner;
        }
        SusanooPilotEntity proxy = (SusanooPilotEntity) possibleColliderOwner;
        PlayerEntity owner = proxy.getOwnerPlayer();
        // A dead or removed owner, or one whose UUID differs from the stored owner UUID, leaves
        // the proxy itself as the combat owner.
        if (owner == null || !owner.func_70089_S() || owner.field_70128_L
                || proxy.getOwnerUuid() == null
                || !proxy.getOwnerUuid().equals(owner.func_110124_au())) {
            return possibleColliderOwner;
        }
        return owner;
    }

    /**
     * Follows body parts to their parent, pilot proxies to their owner and
     * projectiles to their shooter, for a bounded number of steps. Stops at the
     * last entity when a chain has no further owner.
     */
    public static Entity resolveResponsibleEntity(Entity source) {
        Entity current = source;
        for (int depth = 0; current != null && depth < MAX_OWNER_RESOLUTION_DEPTH;
                depth++) {
            Entity next;
            if (current instanceof SusanooBodyPartEntity) {
                next = ((SusanooBodyPartEntity) current).getParent();
            } else if (current instanceof SusanooPilotEntity) {
                next = ((SusanooPilotEntity) current).getOwnerPlayer();
            } else if (current instanceof ProjectileEntity) {
                next = ((ProjectileEntity) current).func_234616_v_();
            } else {
                return current;
            }
            // A null or self-referencing owner ends the chain at the current entity.
            if (next == null || next == current) {
                return current;
            }
            current = next;
        }
        // When the limit is hit, the last entity reached is returned even if it has a further
        // owner.
        return current;
    }

    /**
     * Whether the responsible entity behind the source is the live owner of the
     * targeted pilot proxy, in the proxy's world.
     */
    public static boolean isOwnedPilotInteraction(Entity responsibleSource,
            Entity target) {
        // Hits on a body part are judged against its parent proxy.
        if (target instanceof SusanooBodyPartEntity) {
            target = ((SusanooBodyPartEntity) target).getParent();
        }
        if (!(target instanceof SusanooPilotEntity) || responsibleSource == null) {
            return false;
        }
        SusanooPilotEntity proxy = (SusanooPilotEntity) target;
        PlayerEntity owner = proxy.getOwnerPlayer();
        Entity responsible = resolveResponsibleEntity(responsibleSource);
        // Identity is compared by UUID, and the responsible entity must be alive and in the
        // proxy's world.
        return owner != null && owner.func_70089_S() && !owner.field_70128_L
                && responsible != null && responsible.func_70089_S()
                && !responsible.field_70128_L
                && responsible.field_70170_p == proxy.field_70170_p
                && proxy.getOwnerUuid() != null
                && proxy.getOwnerUuid().equals(owner.func_110124_au())
                && owner.func_110124_au().equals(responsible.func_110124_au());
    }

    /**
     * Convenience overload for damage sources. It accepts if either the
     * immediate source or the true source traces back to the pilot's owner.
     */
    public static boolean isOwnedPilotDamage(DamageSource source,
            SusanooPilotEntity target) {
        if (source == null || target == null) {
            return false;
        }
        Entity immediate = source.func_76364_f();
        Entity trueSource = source.func_76346_g();
        // Either source is enough, so both direct hits and projectile hits count.
        return isOwnedPilotInteraction(immediate, target)
                || isOwnedPilotInteraction(trueSource, target);
    }
}
