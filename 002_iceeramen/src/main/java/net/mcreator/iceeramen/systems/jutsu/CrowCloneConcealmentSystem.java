/*
 * Hides a player behind a Crow Clone by forcing the owner's invisible flag on and turning hostile
 * mobs toward the clone. begin records the flag's prior state and whether another system was
 * managing it, turns the flag on, redirects mobs within 48 blocks and refreshes
 * CrowConcealmentSyncSystem. Every server tick keeps the flag on while the clone lives in the
 * owner's world, and calls end otherwise. Dealing damage, logging out, changing dimension or dying
 * dismisses the clone. end restores the flag from the recorded state, and a pending-restore marker
 * clears it on a later tick once other invisibility sources have lapsed.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.entity.CrowCloneEntity;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingSetAttackTargetEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class CrowCloneConcealmentSystem {
    /**
     * All five keys live in the owner's persistent data: ACTIVE marks concealment, CLONE holds the
     * clone's UUID, the two PREVIOUS keys are the snapshot taken by the first begin, and
     * PENDING_RESTORE means end left the flag on for another source.
     */
    private static final String ACTIVE_KEY = "iceeramen_crow_clone_concealed";
    private static final String CLONE_KEY = "iceeramen_crow_clone_entity";
    private static final String PREVIOUS_INVISIBLE_KEY =
        "iceeramen_crow_clone_previous_invisible";
    private static final String PREVIOUS_MANAGED_KEY =
        "iceeramen_crow_clone_previous_managed_invisible";
    private static final String PENDING_RESTORE_KEY =
        "iceeramen_crow_clone_pending_restore";

    private CrowCloneConcealmentSystem() {
    }

    public static void begin(ServerPlayerEntity owner, CrowCloneEntity clone) {
        // Owner and clone must share one world, because redirectCurrentTargets and getClone look
        // the clone up only in the owner's world.
        if (owner == null
            || clone == null
            || owner.field_70170_p != clone.field_70170_p) {
            throw new IllegalArgumentException(
                "Crow Clone concealment requires a co-located owner and clone."
            );
        }
        beginVisibility(owner, clone.func_110124_au());
        redirectCurrentTargets(owner, clone);
        CrowConcealmentSyncSystem.refresh(owner);
    }

    private static void beginVisibility(
        ServerPlayerEntity owner,
        UUID cloneId
    ) {
        CompoundNBT data = owner.getPersistentData();
        // The snapshot is taken only when concealment is not already active, so a second begin
        // cannot record the forced-on flag as the player's own earlier state.
        if (!data.func_74767_n(ACTIVE_KEY)) {
            // A PENDING_RESTORE marker left by an earlier end also counts as managed, through
            // hasManagedInvisibility, since ACTIVE is false here.
            boolean previousManaged = hasOtherManagedInvisibility(owner)
                || StatusController.hasManagedStealthVisibility(owner)
                || YamatoWoodClonePassiveSystem.hasManagedProtectionVisibility(owner)
                || hasManagedInvisibility(owner);
            // When JutsuInvisibilityBaseline preserves the player's own invisibility, the snapshot
            // is treated as unmanaged, so end restores the flag instead of handing it to other
            // systems.
            previousManaged = previousManaged
                && !JutsuInvisibilityBaseline.isPreserved(owner);
            data.func_74757_a(
                PREVIOUS_INVISIBLE_KEY,
                owner.func_82150_aj()
            );
            data.func_74757_a(
                PREVIOUS_MANAGED_KEY,
                previousManaged
            );
        }
        data.func_74757_a(ACTIVE_KEY, true);
        data.func_186854_a(CLONE_KEY, cloneId);
        // A pending restore is dropped because concealment owns the flag again and the snapshot
        // already accounts for it.
        data.func_82580_o(PENDING_RESTORE_KEY);
        owner.func_82142_c(true);
    }

    public static boolean isConcealed(Entity entity) {
        return entity instanceof ServerPlayerEntity
            && entity.getPersistentData().func_74767_n(ACTIVE_KEY);
    }

    public static boolean hasManagedInvisibility(Entity entity) {
        return entity instanceof ServerPlayerEntity
            && (entity.getPersistentData().func_74767_n(ACTIVE_KEY)
                || entity.getPersistentData().func_74767_n(PENDING_RESTORE_KEY));
    }

    /**
     * True only while concealed, when the player was invisible before concealment and no managed
     * source caused it.
     */
    public static boolean preservesUnmanagedInvisibility(Entity entity) {
        if (!isConcealed(entity)) {
            return false;
        }
        CompoundNBT data = entity.getPersistentData();
        return data.func_74767_n(PREVIOUS_INVISIBLE_KEY)
            && !data.func_74767_n(PREVIOUS_MANAGED_KEY);
    }

    /**
     * Without active concealment, end only settles a pending restore, so dismissClone may call it
     * for any player.
     */
    public static void end(ServerPlayerEntity owner) {
        if (owner == null) {
            return;
        }
        CompoundNBT data = owner.getPersistentData();
        if (!data.func_74767_n(ACTIVE_KEY)) {
            reconcilePendingInvisibilityRestore(owner);
            return;
        }
        boolean previousInvisible = data.func_74767_n(
            PREVIOUS_INVISIBLE_KEY
        );
        boolean previousManaged = data.func_74767_n(
            PREVIOUS_MANAGED_KEY
        );
        data.func_82580_o(ACTIVE_KEY);
        data.func_82580_o(CLONE_KEY);
        data.func_82580_o(PREVIOUS_INVISIBLE_KEY);
        data.func_82580_o(PREVIOUS_MANAGED_KEY);
        // Example: invisible before concealment under stealth (previousInvisible true,
        // previousManaged true) with stealth still active, so managedNow is true and restoreRaw is
        // false; the flag stays on and PENDING_RESTORE is set. Once stealth lapses, a later tick's
        // reconcile turns the flag off. With previousInvisible true and previousManaged false, the
        // flag stays on and no marker is kept.
        boolean managedNow = hasOtherManagedInvisibility(owner);
        boolean restoreRawInvisibility = previousInvisible && !previousManaged;
        owner.func_82142_c(managedNow || restoreRawInvisibility);
        if (managedNow && !restoreRawInvisibility) {
            data.func_74757_a(PENDING_RESTORE_KEY, true);
        } else {
            data.func_82580_o(PENDING_RESTORE_KEY);
        }
        CrowConcealmentSyncSystem.refresh(owner);
    }

    private static void reconcilePendingInvisibilityRestore(
        ServerPlayerEntity owner
    ) {
        CompoundNBT data = owner.getPersistentData();
        // Waits while the owner is concealed again or any other managed source still holds the
        // flag, so the flag is cleared only when nothing else needs it.
        if (!data.func_74767_n(PENDING_RESTORE_KEY)
            || isConcealed(owner)
            || hasOtherManagedInvisibility(owner)) {
            return;
        }
        owner.func_82142_c(false);
        data.func_82580_o(PENDING_RESTORE_KEY);
    }

    /**
     * Covers stealth status, wood-clone protection, server-side demonic ice mirrors and an
     * invisibility effect with duration above zero; it excludes this system's own keys so end can
     * judge the other sources alone.
     */
    private static boolean hasOtherManagedInvisibility(
        ServerPlayerEntity owner
    ) {
        if (StatusController.isActive(owner, "stealth")
            || YamatoWoodClonePassiveSystem.isProtected(owner)) {
            return true;
        }
        if (owner.field_70170_p != null
            && !owner.field_70170_p.field_72995_K
            && IceJutsuCastHelper.hasActiveDemonicIceMirrors(owner)) {
            return true;
        }
        EffectInstance invisibility = owner.func_70660_b(
            Effects.field_76441_p
        );
        return invisibility != null
            && invisibility.func_76459_b() > 0;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
            || !(event.player instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity owner = (ServerPlayerEntity) event.player;
        CompoundNBT data = owner.getPersistentData();
        // Reconciling runs before the ACTIVE check, so a pending restore resolves even when
        // concealment has already ended.
        reconcilePendingInvisibilityRestore(owner);
        if (!data.func_74767_n(ACTIVE_KEY)) {
            return;
        }
        CrowCloneEntity clone = getClone(owner);
        // A missing clone, a clone that fails func_70089_S or is in another world, or an owner
        // that fails func_70089_S ends concealment on the same tick.
        if (clone == null
            || !clone.func_70089_S()
            || clone.field_70170_p != owner.field_70170_p
            || !owner.func_70089_S()) {
            end(owner);
            return;
        }
        // Reasserts the flag every tick in case some other code cleared it during concealment.
        if (!owner.func_82150_aj()) {
            owner.func_82142_c(true);
        }
    }

    /**
     * Runs at highest priority, so a mob aiming at a concealed owner is pointed at the live clone,
     * or at null when there is none.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMobTarget(LivingSetAttackTargetEvent event) {
        if (!(event.getEntityLiving() instanceof MobEntity)
            || !(event.getTarget() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity owner = (ServerPlayerEntity) event.getTarget();
        if (!isConcealed(owner)) {
            return;
        }
        CrowCloneEntity clone = getClone(owner);
        MobEntity mob = (MobEntity) event.getEntityLiving();
        mob.func_70624_b(
            clone != null && clone.func_70089_S() ? clone : null
        );
    }

    @SubscribeEvent
    public static void onSuccessfulOffense(LivingDamageEvent event) {
        if (!(event.getEntityLiving().field_70170_p instanceof ServerWorld)
            || event.getAmount() <= 0.0F
            || event.getSource() == null) {
            return;
        }
        Entity direct = event.getSource().func_76346_g();
        // When the concealed owner is hit, the clone takes the attacker as its target, using the
        // other source entity when the first one is not a LivingEntity, and only if
        // canTargetForOwner allows it.
        if (event.getEntityLiving() instanceof ServerPlayerEntity
            && isConcealed(event.getEntityLiving())) {
            Entity hostile = direct instanceof LivingEntity
                ? direct
                : event.getSource().func_76364_f();
            CrowCloneEntity clone =
                getClone((ServerPlayerEntity) event.getEntityLiving());
            if (clone != null
                && hostile instanceof LivingEntity
                && clone.canTargetForOwner((LivingEntity) hostile)) {
                clone.func_70624_b((LivingEntity) hostile);
            }
        }
        // Damage dealt by the clone itself never breaks concealment; any other damage that traces
        // back to a concealed player dismisses that player's clone.
        if (direct instanceof CrowCloneEntity
            || event.getSource().func_76364_f() instanceof CrowCloneEntity) {
            return;
        }
        ServerWorld world =
            (ServerWorld) event.getEntityLiving().field_70170_p;
        ServerPlayerEntity responsible =
            ShinobiPartyRelations.resolveResponsiblePlayer(direct, world);
        // Falls back to the other source entity; if neither resolves, responsible stays null and
        // isConcealed returns false.
        if (responsible == null) {
            responsible = ShinobiPartyRelations.resolveResponsiblePlayer(
                event.getSource().func_76364_f(),
                world
            );
        }
        if (isConcealed(responsible)) {
            dismissClone(responsible);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            dismissClone((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(
        PlayerEvent.PlayerChangedDimensionEvent event
    ) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            dismissClone((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onOwnerDeath(LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayerEntity) {
            dismissClone((ServerPlayerEntity) event.getEntityLiving());
        }
    }

    private static void redirectCurrentTargets(
        ServerPlayerEntity owner,
        CrowCloneEntity clone
    ) {
        // Checks only mobs whose current target is the owner, inside the owner's bounding box
        // grown by 48 blocks on each side.
        for (MobEntity mob : owner.field_70170_p.func_175647_a(
            MobEntity.class,
            owner.func_174813_aQ().func_186662_g(48.0D),
            candidate -> candidate.func_70638_az() == owner
        )) {
            mob.func_70624_b(clone);
        }
    }

    /**
     * The lookup uses the owner's current world only, so a clone in another world returns null,
     * and the tick handler then ends concealment.
     */
    private static CrowCloneEntity getClone(ServerPlayerEntity owner) {
        CompoundNBT data = owner.getPersistentData();
        if (!(owner.field_70170_p instanceof ServerWorld)
            || !data.func_186855_b(CLONE_KEY)) {
            return null;
        }
        UUID cloneId = data.func_186857_a(CLONE_KEY);
        Entity entity =
            ((ServerWorld) owner.field_70170_p).func_217461_a(cloneId);
        return entity instanceof CrowCloneEntity
            ? (CrowCloneEntity) entity
            : null;
    }

    private static void dismissClone(ServerPlayerEntity owner) {
        CompoundNBT data = owner.getPersistentData();
        // Searches every server world because the owner may already have left the clone's world,
        // then dismisses the first match.
        UUID cloneId = data.func_186855_b(CLONE_KEY)
            ? data.func_186857_a(CLONE_KEY)
            : null;
        if (cloneId != null && owner.func_184102_h() != null) {
            for (ServerWorld world
                : owner.func_184102_h().func_212370_w()) {
                Entity entity = world.func_217461_a(cloneId);
                if (entity instanceof CrowCloneEntity) {
                    ((CrowCloneEntity) entity).dismiss();
                    break;
                }
            }
        }
        // end runs even when no clone was found, so the flag and the keys are always settled.
        end(owner);
    }
}
