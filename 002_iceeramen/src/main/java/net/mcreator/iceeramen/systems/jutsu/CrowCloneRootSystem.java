/*
 * Roots a living target in place for a number of ticks by storing an expiry tick, the caster's
 * UUID and anchor coordinates in the target's persistent NBT, then pinning it back to that anchor
 * every server tick. Tailed beast raid entities never use that NBT slot; their root goes through
 * CombatControlStatusSystem's root-and-silence under SOURCE_ID. A root is written only after
 * checks for Preta protection, target validity and control permission, and optionally after
 * Yamato's wood clone gets a chance to consume the attempt. onLivingUpdate keeps enforcing while
 * isActive holds and clears the slot once it does not; death, logout and dimension change clear it
 * too.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class CrowCloneRootSystem {
    /**
     * 100 ticks, which is five seconds at Minecraft's 20 ticks per second.
     */
    public static final int DURATION_TICKS = 5 * 20;
    /**
     * Passed to CombatControlStatusSystem and the wood clone, and compared by isActive to decide
     * whether a raid entity's root belongs to this system.
     */
    public static final String SOURCE_ID = "itachi_crow_clone_root";

    /**
     * Game-time tick at which the root ends; a missing key reads as 0, so the target counts as
     * already expired.
     */
    private static final String UNTIL_KEY = "iceeramen_crow_clone_root_until";
    /**
     * A call from the caster stored here while the root is still running counts as a
     * same-authority refresh.
     */
    private static final String CASTER_KEY = "iceeramen_crow_clone_root_caster";
    /**
     * Together with Y_KEY and Z_KEY, the position captured when the root was last written; enforce
     * pulls the target back to it.
     */
    private static final String X_KEY = "iceeramen_crow_clone_root_x";
    private static final String Y_KEY = "iceeramen_crow_clone_root_y";
    private static final String Z_KEY = "iceeramen_crow_clone_root_z";

    private CrowCloneRootSystem() {
    }

    /**
     * Roots the target at its current position, letting Yamato's wood clone
     * intercept the attempt first.
     */
    public static boolean apply(Entity caster, LivingEntity target, int ticks) {
        return apply(caster, target, ticks, true);
    }

    /**
     * Same as {@link #apply(Entity, LivingEntity, int)}, but skips the wood
     * clone interception because the caller has already handled it.
     */
    public static boolean applyAfterAcceptedHardControl(Entity caster, LivingEntity target, int ticks) {
        return apply(caster, target, ticks, false);
    }

    /**
     * Side-effect-free prediction of whether a root from this caster would newly take over the
     * slot; it uses the pre-wood-clone permission check and, unlike apply, does not consult Preta
     * protection.
     */
    public static boolean wouldAcquireBeforeWoodClone(Entity caster, LivingEntity target, int ticks) {
        if (target instanceof TailedBeastRaidEntity) {
            return ticks > 0
                    && CombatControlStatusSystem.canApplyRaidRootFrom(caster, target)
                    && UchihaJutsuCastHelper.isValidItachiCombatTarget(caster, target);
        }
        if (!(caster != null && target != null && ticks > 0
                && CombatControlStatusSystem.canApplyControlBeforeWoodClone(caster, target)
                && UchihaJutsuCastHelper.isValidItachiCombatTarget(caster, target))) {
            return false;
        }
        CompoundNBT data = target.getPersistentData();
        long now = target.field_70170_p.getGameTime();
        long currentUntil = data.getLong(UNTIL_KEY);
        // Example: now = 1000, stored until = 1050, ticks = 100. A different caster gets true
        // because 1100 > 1050, while the stored caster gets false because its call is only a
        // refresh.
        boolean sameAuthorityRefresh = currentUntil > now
                && data.hasUniqueId(CASTER_KEY)
                && caster.func_110124_au().equals(data.getUniqueId(CASTER_KEY));
        return !sameAuthorityRefresh && now + ticks > currentUntil;
    }

    /**
     * interceptWoodClone is false only on the applyAfterAcceptedHardControl path.
     */
    private static boolean apply(Entity caster, LivingEntity target, int ticks, boolean interceptWoodClone) {
        if (!(caster != null && target != null && ticks > 0
                && !PretaChakraAbsorptionSystem.tryProtectTarget(target, caster, "itachi_crow_clone")
                && UchihaJutsuCastHelper.isValidItachiCombatTarget(caster, target))) {
            return false;
        }
        // Raid entities are rooted at their current position by CombatControlStatusSystem and
        // return its result directly.
        if (target instanceof TailedBeastRaidEntity) {
            return CombatControlStatusSystem.tryRootAndSilenceFrom(
                    caster,
                    target,
                    ticks,
                    target.func_213303_ch(),
                    SOURCE_ID);
        }
        if (!CombatControlStatusSystem.canApplyControlFrom(caster, target)) {
            return false;
        }

        CompoundNBT data = target.getPersistentData();
        long now = target.field_70170_p.getGameTime();
        long requestedUntil = now + ticks;
        long currentUntil = data.getLong(UNTIL_KEY);
        boolean sameAuthorityRefresh = currentUntil > now
                && data.hasUniqueId(CASTER_KEY)
                && caster.func_110124_au().equals(data.getUniqueId(CASTER_KEY));
        // The stored caster may always rewrite the slot, even to a shorter expiry: a stored 1080
        // becomes 1050. A different caster must push the expiry later. When neither holds, the
        // stored state is kept, but the target is still pinned and true is returned.
        boolean updatesAuthority = sameAuthorityRefresh || requestedUntil > currentUntil;
        // The wood clone is consulted only when a different caster would take over the slot;
        // refreshes and calls that change nothing skip it.
        if (interceptWoodClone && !sameAuthorityRefresh && updatesAuthority
                && YamatoWoodClonePassiveSystem.tryInterceptHardControl(
                        caster, target, SOURCE_ID)
                        .consumesControlAttempt()) {
            return false;
        }
        if (updatesAuthority) {
            // The anchor is captured again on every write, so a refresh re-anchors the target
            // wherever it stands now.
            Vector3d anchor = target.func_213303_ch();
            data.putLong(UNTIL_KEY, requestedUntil);
            data.func_186854_a(CASTER_KEY, caster.func_110124_au());
            data.putDouble(X_KEY, anchor.x);
            data.putDouble(Y_KEY, anchor.y);
            data.putDouble(Z_KEY, anchor.z);
        }
        // Pins immediately so the root takes hold this tick rather than on the next update.
        enforce(target);
        return true;
    }

    public static boolean isActive(Entity target) {
        if (target instanceof TailedBeastRaidEntity) {
            TailedBeastRaidEntity raid = (TailedBeastRaidEntity) target;
            return raid.raidRooted()
                    && SOURCE_ID.equals(raid.raidRootSourceKey());
        }
        // This call can clear the slot, so isActive may remove a Preta-protected root before it
        // reports.
        if (target instanceof LivingEntity) {
            clearProtectedJutsuControl((LivingEntity) target);
        }
        return target instanceof LivingEntity
                && target.field_70170_p != null
                && target.getPersistentData().getLong(UNTIL_KEY) > target.field_70170_p.getGameTime();
    }

    static void clearForSubstitution(Entity target) {
        clear(target);
    }

    public static void clearForUnstoppable(Entity target) {
        clear(target);
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity target = event.getEntityLiving();
        // Runs on the server side only.
        if (target.field_70170_p == null || target.field_70170_p.field_72995_K) {
            return;
        }
        if (target instanceof TailedBeastRaidEntity) {
            // Raid roots live in CombatControlStatusSystem, so any NBT slot left on a raid entity
            // is removed and nothing is enforced.
            clearLegacySlot(target);
            return;
        }
        // An expired or protected root, or a target whose burst blocks incoming control, has its
        // slot wiped instead of enforced.
        if (CombatControlBurstSystem.blocksIncomingControl(target) || !isActive(target)) {
            clear(target);
            return;
        }
        enforce(target);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        clear(event.getEntityLiving());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getPlayer());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        clear(event.getPlayer());
    }

    /**
     * Drops an active root when Preta absorption protects the target from the
     * stored caster.
     */
    public static void clearProtectedJutsuControl(LivingEntity target) {
        if (target == null
                || !(target.field_70170_p instanceof ServerWorld)
                || !PretaChakraAbsorptionSystem.isProtected(target)) {
            return;
        }
        CompoundNBT data = target.getPersistentData();
        // Returns early unless a root with a stored caster is still running.
        if (!data.hasUniqueId(CASTER_KEY)
                || data.getLong(UNTIL_KEY) <= target.field_70170_p.getGameTime()) {
            return;
        }
        // The caster is looked up by UUID in the server world and may be null if it is not loaded.
        Entity caster = data.hasUniqueId(CASTER_KEY)
                ? ((ServerWorld) target.field_70170_p).getEntityByUuid(data.getUniqueId(CASTER_KEY))
                : null;
        if (PretaChakraAbsorptionSystem.tryProtectTarget(target, caster,
                "itachi_crow_clone")) {
            clear(target);
        }
    }

    /**
     * Reads the stored anchor; callers reach this only while a slot is active, so the anchor keys
     * are present.
     */
    private static void enforce(LivingEntity target) {
        CompoundNBT data = target.getPersistentData();
        Vector3d anchor = new Vector3d(
                data.getDouble(X_KEY),
                data.getDouble(Y_KEY),
                data.getDouble(Z_KEY));
        // Zeroes motion and marks the velocity as changed every tick so the target cannot build up
        // movement.
        target.func_213317_d(Vector3d.ZERO);
        target.field_70160_al = true;
        // A squared distance of 1.0e-4 means about 0.01 blocks of drift is tolerated before the
        // target is moved back to the anchor.
        if (target.func_213303_ch().func_72436_e(anchor) > 1.0e-4D) {
            target.func_70634_a(anchor.x, anchor.y, anchor.z);
        }
        // Mobs also have their current navigation path cleared, so their AI does not keep walking
        // against the root.
        if (target instanceof MobEntity) {
            ((MobEntity) target).func_70661_as().func_75499_g();
        }
    }

    private static void clear(Entity target) {
        if (target == null) {
            return;
        }
        // Raid entities also release the root held by CombatControlStatusSystem; every entity then
        // has its NBT slot removed.
        if (target instanceof TailedBeastRaidEntity) {
            CombatControlStatusSystem.clearRootAndSilenceFrom(
                    target, SOURCE_ID);
        }
        clearLegacySlot(target);
    }

    private static void clearLegacySlot(Entity target) {
        CompoundNBT data = target.getPersistentData();
        data.remove(UNTIL_KEY);
        data.remove(CASTER_KEY);
        data.remove(X_KEY);
        data.remove(Y_KEY);
        data.remove(Z_KEY);
    }
}
