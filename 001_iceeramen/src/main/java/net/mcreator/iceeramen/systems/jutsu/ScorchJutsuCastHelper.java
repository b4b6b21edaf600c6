/*
 * Starts the two Scorch casts for a server player and tears down the player's Scorch entities when
 * the player dies, logs out, changes dimension or is cloned. The player's active orb controller
 * and Great Steaming Blast are looked up first through ScorchJutsuEntities' tracked lookups, then
 * through entity ids kept in the player's persistent NBT under two keys. Every successful tracked
 * lookup rewrites the stored id. Each cast runs its checks that cost nothing before it spends
 * chakra. Hurt events on the server also emit steam near water or ice damage.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ScorchJutsuCastHelper {
    /**
     * Requirement ids passed to JutsuCastContext.require by the two cast entry points.
     */
    public static final String EXTREMELY_STEAMING_MURDER_REQUIREMENT_ID = "scorch_extremely_steaming_murder";
    public static final String GREAT_STEAMING_BLAST_REQUIREMENT_ID = "scorch_great_steaming_blast";
    public static final String EXTREMELY_STEAMING_MURDER_SELECTED_MOVE = "Extremely Steaming Murder";
    public static final String GREAT_STEAMING_BLAST_SELECTED_MOVE = "Great Steaming Blast";
    /**
     * Persistent NBT keys holding the entity id of the player's active controller and blast. A
     * stored id is only a fallback and may point at an entity that is gone, in which case the
     * getters delete it.
     */
    private static final String ACTIVE_CONTROLLER_KEY = "iceeramen_active_scorch_orb_controller";
    private static final String ACTIVE_GREAT_KEY = "iceeramen_active_great_steaming_blast";
    /**
     * Tag type passed to func_150297_b in getStoredActiveEntityId, so that any numeric NBT tag
     * passes the type check.
     */
    private static final int TAG_ANY_NUMERIC = 99;

    private ScorchJutsuCastHelper() {
    }

    /**
     * Either summons the full orb set or, when all ORB_COUNT (3) orbs are available, strikes a
     * latched target. Cooldown and slot animation 0 happen only if the controller reports the
     * action invoked. Example: a controller with 2 available orbs takes the summon branch (2 < 3),
     * as a freshly created controller would.
     */
    public static boolean castExtremelySteamingMurder(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Extremely Steaming Murder cast", EXTREMELY_STEAMING_MURDER_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        // No Orb cast while a Great Steaming Blast is active.
        if (getActiveGreat(player) != null)
            return false;
        // Returns null if a new controller could not be spawned or is not the tracked one, failing
        // the cast before any chakra is spent.
        ScorchJutsuEntities.ScorchOrbControllerEntity controller = getOrCreateController(player);
        if (controller == null)
            return false;
        // While the controller waits for orbs to relink, the cast returns false after
        // suppressFailureMessage, with no chakra spent.
        if (controller.isWaitingForOrbRelink()) {
            castContext.suppressFailureMessage();
            return false;
        }
        boolean invoked;
        if (controller.getAvailableOrbCount() < ScorchOrbSetAllocator.ORB_COUNT) {
            if (!castContext.spendChakra(castContext.getRequirement().getChakraCost()))
                return false;
            invoked = controller.summonFullOrbSet(player, castContext.getSlot(), castContext.getRequirement().getId());
        } else {
            net.minecraft.entity.LivingEntity target = controller.findLatchedAttackTarget(player);
            // Without a latched target there is nothing to strike, so the cast fails at no cost.
            if (target == null) {
                castContext.suppressFailureMessage();
                return false;
            }
            // Spend chakra only after runtime target validation, immediately before the committed hit.
            if (!castContext.spendChakra(castContext.getRequirement().getChakraCost()))
                return false;
            invoked = controller.triggerFocusedAttack(player, target, castContext.getSlot());
        }
        if (invoked) {
            castContext.setCooldown(castContext.getRequirement().getCooldownTicks());
            IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 0);
        }
        return invoked;
    }

    /**
     * Needs an existing controller with three available orbs and no active blast; unlike the orb
     * cast it never creates a controller. After chakra is spent, the blast is spawned, checked and
     * handed to the controller; any failure in that chain removes it with func_70106_y and returns
     * false.
     */
    public static boolean startGreatSteamingBlast(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Great Steaming Blast cast", GREAT_STEAMING_BLAST_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (getActiveGreat(player) != null)
            return false;
        ScorchJutsuEntities.ScorchOrbControllerEntity controller = getActiveController(player);
        if (controller == null || !controller.hasThreeAvailableOrbs())
            return false;
        if (!castContext.spendChakra(castContext.getRequirement().getChakraCost()))
            return false;
        ScorchJutsuEntities.GreatSteamingBlastEntity great = new ScorchJutsuEntities.GreatSteamingBlastEntity(
                ScorchJutsuEntities.GREAT_STEAMING_BLAST, player.field_70170_p);
        great.configure(player, controller, castContext.getSlot(), castContext.getRequirement().getId());
        if (!player.field_70170_p.func_217376_c(great)) {
            great.func_70106_y();
            return false;
        }
        // Keep the blast only if it is alive and tracked by the registry, before locking the controller's orbs.
        if (!great.func_70089_S() || ScorchJutsuEntities.findTrackedGreatSteamingBlast(player) != great) {
            great.func_70106_y();
            return false;
        }
        // If the controller refuses the blast, the blast is removed so it does not outlive a
        // refused start.
        if (!controller.beginGreatBlast(great)) {
            great.func_70106_y();
            return false;
        }
        // The blast id is stored only after full success, so a failed start leaves no stored id
        // behind.
        setActiveGreat(player, great);
        IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 1);
        return true;
    }

    /**
     * Cancels the blast before removing the controller with its orbs, then deletes both stored
     * keys and calls clearScorchCountdown. The fallback getters throw IllegalArgumentException for
     * a player without a world or with field_72995_K set, and IllegalStateException for a
     * malformed stored id. A null player is ignored.
     */
    public static void stopAllActiveScorch(ServerPlayerEntity player) {
        if (player == null)
            return;
        // Prefer world registries over saved IDs; fall back to the stored entity IDs.
        ScorchJutsuEntities.GreatSteamingBlastEntity great = ScorchJutsuEntities.findTrackedGreatSteamingBlast(player.func_110124_au());
        if (great == null)
            great = getActiveGreat(player);
        if (great != null)
            great.cancelForOwnerLifecycle();
        ScorchJutsuEntities.ScorchOrbControllerEntity controller = ScorchJutsuEntities.findTrackedScorchController(player.func_110124_au());
        if (controller == null)
            controller = getActiveController(player);
        if (controller != null)
            controller.removeWithOrbs();
        // Both keys are removed even when no entity was found, so stale ids do not survive death,
        // logout, dimension change or cloning.
        player.getPersistentData().func_82580_o(ACTIVE_CONTROLLER_KEY);
        player.getPersistentData().func_82580_o(ACTIVE_GREAT_KEY);
        IceeMenuNetwork.clearScorchCountdown(player);
    }

    /**
     * Removes the stored key only while it still holds this controller's id, so clearing an older
     * controller does not erase a newer one's id. Non-player owners and null controllers are
     * ignored.
     */
    static void clearController(LivingEntity owner, ScorchJutsuEntities.ScorchOrbControllerEntity controller) {
        if (!(owner instanceof ServerPlayerEntity) || controller == null)
            return;
        ServerPlayerEntity player = (ServerPlayerEntity) owner;
        if (getStoredActiveEntityId(player, ACTIVE_CONTROLLER_KEY,
                "Scorch Orb controller active state") == controller.func_145782_y())
            player.getPersistentData().func_82580_o(ACTIVE_CONTROLLER_KEY);
    }

    /**
     * Same id-match guard as clearController, applied to the blast key.
     */
    static void clearActiveGreat(LivingEntity owner, ScorchJutsuEntities.GreatSteamingBlastEntity great) {
        if (!(owner instanceof ServerPlayerEntity) || great == null)
            return;
        ServerPlayerEntity player = (ServerPlayerEntity) owner;
        if (getStoredActiveEntityId(player, ACTIVE_GREAT_KEY,
                "Great Steaming Blast active state") == great.func_145782_y())
            player.getPersistentData().func_82580_o(ACTIVE_GREAT_KEY);
    }

    /**
     * Returns early for a missing entity or world or when field_72995_K is set. Otherwise only
     * damage that ElementalJutsuDamage classes as water or ice emits steam near the hurt entity.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event == null || event.getEntityLiving() == null || event.getEntityLiving().field_70170_p == null
                || event.getEntityLiving().field_70170_p.field_72995_K)
            return;
        if (ElementalJutsuDamage.isWaterOrIce(event.getSource()))
            ScorchJutsuEntities.emitSteamNearElementalImpact(event.getEntityLiving(), event.getSource());
    }

    /**
     * Death, logout, dimension change and clone all run the same teardown through
     * stopAllActiveScorch.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayerEntity)
            stopAllActiveScorch((ServerPlayerEntity) event.getEntityLiving());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity)
            stopAllActiveScorch((ServerPlayerEntity) event.getPlayer());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity)
            stopAllActiveScorch((ServerPlayerEntity) event.getPlayer());
    }

    /**
     * For a clone, event.getPlayer() is the new player entity, so its stored keys and owner
     * lookups are what get cleared.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getPlayer() instanceof ServerPlayerEntity)
            stopAllActiveScorch((ServerPlayerEntity) event.getPlayer());
    }

    /**
     * Reuses the active controller if there is one; otherwise it spawns one configured for the
     * player. A spawn rejected by func_217376_c is discarded with func_70106_y. A spawned
     * controller that is dead or not the tracked one goes through removeWithOrbs instead. Both
     * failures return null, and the id is stored only on success.
     */
    private static ScorchJutsuEntities.ScorchOrbControllerEntity getOrCreateController(ServerPlayerEntity player) {
        ScorchJutsuEntities.ScorchOrbControllerEntity existing = getActiveController(player);
        if (existing != null)
            return existing;
        ScorchJutsuEntities.ScorchOrbControllerEntity controller = new ScorchJutsuEntities.ScorchOrbControllerEntity(
                ScorchJutsuEntities.SCORCH_ORB_CONTROLLER, player.field_70170_p);
        controller.configure(player);
        if (!player.field_70170_p.func_217376_c(controller)) {
            controller.func_70106_y();
            return null;
        }
        // Persist only a live controller that the registry tracks.
        if (!controller.func_70089_S() || ScorchJutsuEntities.findTrackedScorchController(player) != controller) {
            controller.removeWithOrbs();
            return null;
        }
        setActiveController(player, controller);
        return controller;
    }

    /**
     * A tracked controller wins and refreshes the stored id. A stored id is trusted only if
     * func_73045_a resolves it to a controller in the player's world that passes func_70089_S, is
     * not flagged field_70128_L, and is owned by this player's func_110124_au. Example: stored id
     * 57 now resolves to some other entity, so the key is deleted and null returned.
     */
    private static ScorchJutsuEntities.ScorchOrbControllerEntity getActiveController(ServerPlayerEntity player) {
        ScorchJutsuEntities.ScorchOrbControllerEntity tracked = ScorchJutsuEntities.findTrackedScorchController(player);
        if (tracked != null) {
            setActiveController(player, tracked);
            return tracked;
        }
        int entityId = getStoredActiveEntityId(player, ACTIVE_CONTROLLER_KEY, "Scorch Orb controller active lookup");
        // Zero means the key is absent; the reader throws instead of returning any other
        // non-positive id.
        if (entityId == 0)
            return null;
        Entity entity = player.field_70170_p.func_73045_a(entityId);
        if (entity instanceof ScorchJutsuEntities.ScorchOrbControllerEntity
                && entity.field_70170_p == player.field_70170_p && entity.func_70089_S() && !entity.field_70128_L
                && player.func_110124_au().equals(((ScorchJutsuEntities.ScorchOrbControllerEntity) entity).getJutsuOwnerUuid()))
            return (ScorchJutsuEntities.ScorchOrbControllerEntity) entity;
        player.getPersistentData().func_82580_o(ACTIVE_CONTROLLER_KEY);
        return null;
    }

    /**
     * Same resolution as getActiveController, applied to the blast key, including deletion of a
     * stale stored id.
     */
    private static ScorchJutsuEntities.GreatSteamingBlastEntity getActiveGreat(ServerPlayerEntity player) {
        ScorchJutsuEntities.GreatSteamingBlastEntity tracked = ScorchJutsuEntities.findTrackedGreatSteamingBlast(player);
        if (tracked != null) {
            setActiveGreat(player, tracked);
            return tracked;
        }
        int entityId = getStoredActiveEntityId(player, ACTIVE_GREAT_KEY, "Great Steaming Blast active lookup");
        if (entityId == 0)
            return null;
        Entity entity = player.field_70170_p.func_73045_a(entityId);
        if (entity instanceof ScorchJutsuEntities.GreatSteamingBlastEntity
                && entity.field_70170_p == player.field_70170_p && entity.func_70089_S() && !entity.field_70128_L
                && player.func_110124_au().equals(((ScorchJutsuEntities.GreatSteamingBlastEntity) entity).getJutsuOwnerUuid()))
            return (ScorchJutsuEntities.GreatSteamingBlastEntity) entity;
        player.getPersistentData().func_82580_o(ACTIVE_GREAT_KEY);
        return null;
    }

    /**
     * Both setters reject a null entity and a non-server player with IllegalArgumentException
     * rather than clearing the key.
     */
    private static void setActiveGreat(ServerPlayerEntity player, ScorchJutsuEntities.GreatSteamingBlastEntity great) {
        requireServerPlayer(player, "Great Steaming Blast active state");
        if (great == null)
            throw new IllegalArgumentException("Great Steaming Blast active state requires a Great Blast entity.");
        setStoredActiveEntityId(player, ACTIVE_GREAT_KEY, great.func_145782_y(), "Great Steaming Blast active state");
    }

    private static void setActiveController(ServerPlayerEntity player, ScorchJutsuEntities.ScorchOrbControllerEntity controller) {
        requireServerPlayer(player, "Scorch Orb controller active state");
        if (controller == null)
            throw new IllegalArgumentException("Scorch Orb controller active state requires a controller entity.");
        setStoredActiveEntityId(player, ACTIVE_CONTROLLER_KEY, controller.func_145782_y(),
                "Scorch Orb controller active state");
    }

    /**
     * Returns 0 only when the key is absent. A present key that fails the TAG_ANY_NUMERIC check,
     * or holds zero or less, throws IllegalStateException; nothing here catches it, so it escapes
     * the casts and the teardown. The source string only names the caller in messages.
     */
    private static int getStoredActiveEntityId(ServerPlayerEntity player, String key, String source) {
        requireServerPlayer(player, source);
        CompoundNBT data = player.getPersistentData();
        if (!data.func_74764_b(key))
            return 0;
        if (!data.func_150297_b(key, TAG_ANY_NUMERIC))
            throw new IllegalStateException(source + " must store a numeric entity id.");
        int entityId = data.func_74762_e(key);
        if (entityId <= 0)
            throw new IllegalStateException(source + " contains invalid entity id " + entityId + ".");
        return entityId;
    }

    /**
     * Overwrites any previous value. Ids of zero or less are rejected, so 0 keeps meaning "absent"
     * to the reader.
     */
    private static void setStoredActiveEntityId(ServerPlayerEntity player, String key, int entityId, String source) {
        requireServerPlayer(player, source);
        if (entityId <= 0)
            throw new IllegalArgumentException(source + " requires a positive entity id, received " + entityId + ".");
        player.getPersistentData().func_74768_a(key, entityId);
    }


    /**
     * Throws if the player is null, has no world, or the world has field_72995_K set; every NBT
     * read and write here passes through this check.
     */
    private static void requireServerPlayer(ServerPlayerEntity player, String source) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K)
            throw new IllegalArgumentException(source + " requires a server player with a world.");
    }
}
