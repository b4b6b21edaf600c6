/*
 * Starts, tracks and ends a channelled Chidori Spear for players and for NPC casters. It records
 * the active spear's entity id in the owner's persistent data, and for players also the combat
 * slot it was cast from. getActiveSpear turns that id back into a live, owned, unfinished spear,
 * drops stale ids and falls back to a world scan when a record existed; setActive and rebindActive
 * write the record, while clearActive and finishDetachedPlayerState remove it. Forge event
 * handlers cancel a spear holder's melee attack or hurt event and try a release instead, and
 * death, logout and dimension change force the spear to end. When a player's spear ends with no
 * entity left to consume, the stored slot alone is enough to charge the full cooldown.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.RegistryKey;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChidoriSpearJutsuCastHelper {
    public static final String REQUIREMENT_ID = "sasuke_uchiha_chidori_spear";
    public static final int PLAYER_DAMAGE = 7; // Three and a half hearts.
    /**
     * Charged through applyFullCooldown when a player channel finishes, when the spawn is refused,
     * or when a detached record is closed. At 20 ticks per second, 800 ticks is 40 seconds.
     */
    public static final int FULL_COOLDOWN_TICKS = 800;

    /**
     * Holds the active spear's entity id. An entity id only means something inside one world, so
     * readers look it up in the owner's world and discard it when it no longer resolves.
     */
    private static final String ACTIVE_SPEAR_KEY = "iceeramen_active_chidori_spear";
    /**
     * Player-only key holding the combat slot the spear was cast from. It can remain after the
     * spear entity is gone, so a cooldown can still be charged for the right slot.
     */
    private static final String ACTIVE_SPEAR_SLOT_KEY = "iceeramen_active_chidori_spear_slot";
    /**
     * NBT type id that makes the contains checks match a numeric tag of any width.
     */
    private static final int TAG_ANY_NUMERIC = 99;

    private ChidoriSpearJutsuCastHelper() {
    }

    /**
     * Player cast path. It returns false with the failure message suppressed when a spear is
     * already active, or when only a detached slot record remains, which also charges that pending
     * cooldown. Otherwise it checks chakra, displaces any other exclusive hand technique, spends
     * the cost, spawns the spear and records it as active.
     */
    public static boolean startChidoriSpear(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context,
                "Chidori Spear cast", REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();

        if (getActiveSpear(player) != null) {
            castContext.suppressFailureMessage();
            return false;
        }
        // Reached only when getActiveSpear found no live spear even though the slot key survives,
        // so an earlier channel ended without cleanup; this attempt closes it out.
        if (player.getPersistentData().func_150297_b(ACTIVE_SPEAR_SLOT_KEY, TAG_ANY_NUMERIC)) {
            finishDetachedPlayerState(player);
            castContext.suppressFailureMessage();
            return false;
        }
        if (!castContext.spendChakra(0.0)) {
            return false;
        }
        if (!JutsuCombatService.hasMoveChakra(player, castContext.getRequirement().getChakraCost(),
                "Chidori Spear chakra affordability")) {
            return false;
        }
        // Runs after the affordability check and before the spend, so a competing hand technique
        // is replaced only when the cast can be paid for.
        ExclusiveHandTechniqueCoordinator.replaceFor(player, REQUIREMENT_ID);
        // Affordability was confirmed just above on the same thread, so a failed spend here is
        // treated as a broken invariant and not as an ordinary failure.
        if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
            throw new IllegalStateException("Chidori Spear chakra changed after a same-thread "
                    + "affordability check.");
        }

        LightningJutsuEntities.ChidoriSpearEntity spear =
                new LightningJutsuEntities.ChidoriSpearEntity(
                        LightningJutsuEntities.CHIDORI_SPEAR_CONTROLLER, player.field_70170_p);
        spear.configurePlayer(player, castContext.getSlot(), castContext.getRequirement().getId(),
                PLAYER_DAMAGE);
        // The chakra has already been spent at this point, so a refused spawn still charges the
        // full cooldown on the cast slot.
        if (!player.field_70170_p.func_217376_c(spear)) {
            applyFullCooldown(player, castContext.getSlot());
            castContext.suppressFailureMessage();
            return false;
        }

        // setActive throws if the spear's id is not positive or a different live spear is still
        // recorded, so registration must succeed after a successful spawn.
        setActive(player, spear);
        JutsuSoundHelper.playChidoriCast(player);
        return true;
    }

    /**
     * NPC cast path with no chakra step. Damage, cooldown and recovery go straight to
     * configureNpc. It returns false for absent, dead or client-side participants, and it throws
     * on bad numbers, for example damage 0.0F, NaN damage, cooldownTicks 0 or recoveryTicks -1.
     */
    public static boolean startNpcSpear(LivingEntity caster, LivingEntity target, float damage,
                                        int cooldownTicks, int recoveryTicks) {
        if (caster == null || target == null || caster.field_70170_p == null
                || caster.field_70170_p.field_72995_K || !caster.func_70089_S()
                || !target.func_70089_S()) {
            return false;
        }
        if (!Float.isFinite(damage) || damage <= 0.0F || cooldownTicks <= 0
                || recoveryTicks < 0) {
            throw new IllegalArgumentException("NPC Chidori Spear requires positive damage/cooldown "
                    + "and non-negative recovery.");
        }
        // An NPC may hold only one of the spear, Chidori Current or Chidori at a time. Unlike the
        // player path, nothing is displaced and the cast is simply refused.
        if (getActiveSpear(caster) != null
                || ChidoriCurrentJutsuCastHelper.getActiveCurrent(caster) != null
                || ChidoriJutsuCastHelper.getActiveChidori(caster) != null) {
            return false;
        }
        LightningJutsuEntities.ChidoriSpearEntity spear =
                new LightningJutsuEntities.ChidoriSpearEntity(
                        LightningJutsuEntities.CHIDORI_SPEAR_CONTROLLER, caster.field_70170_p);
        spear.configureNpc(caster, target, REQUIREMENT_ID, damage, cooldownTicks, recoveryTicks);
        if (!caster.field_70170_p.func_217376_c(spear)) {
            return false;
        }
        setActive(caster, spear);
        JutsuSoundHelper.playChidoriCast(caster);
        return true;
    }

    public static boolean hasActiveSpear(LivingEntity owner) {
        return getActiveSpear(owner) != null;
    }

    /**
     * Removes only the id key and only for non-players. A player's record also has the slot key,
     * which the player paths remove while charging the cooldown.
     */
    public static void clearNpcActiveState(LivingEntity owner) {
        if (owner != null && !(owner instanceof ServerPlayerEntity)) {
            owner.getPersistentData().func_82580_o(ACTIVE_SPEAR_KEY);
        }
    }

    /**
     * An id is accepted only if it resolves in the owner's world to a live, owned, unfinished
     * spear; any other id is removed. The world scan runs only when an id was stored or a player
     * still has the slot key, so owners with no record skip it. A spear found by the scan is
     * recorded again.
     */
    public static LightningJutsuEntities.ChidoriSpearEntity getActiveSpear(LivingEntity owner) {
        if (owner == null || owner.field_70170_p == null) {
            return null;
        }

        CompoundNBT data = owner.getPersistentData();
        boolean shouldRecover = false;
        if (data.func_150297_b(ACTIVE_SPEAR_KEY, TAG_ANY_NUMERIC)) {
            shouldRecover = true;
            int entityId = data.func_74762_e(ACTIVE_SPEAR_KEY);
            // Ids of zero or less are never looked up.
            Entity entity = entityId > 0 ? owner.field_70170_p.func_73045_a(entityId) : null;
            if (entity instanceof LightningJutsuEntities.ChidoriSpearEntity
                    && entity.func_70089_S()) {
                LightningJutsuEntities.ChidoriSpearEntity spear =
                        (LightningJutsuEntities.ChidoriSpearEntity) entity;
                if (spear.isOwnedBy(owner) && !spear.isFinished()) {
                    return spear;
                }
            }
            data.func_82580_o(ACTIVE_SPEAR_KEY);
        }

        shouldRecover = shouldRecover || owner instanceof ServerPlayerEntity
                && data.func_150297_b(ACTIVE_SPEAR_SLOT_KEY, TAG_ANY_NUMERIC);
        if (!shouldRecover) {
            return null;
        }

        // The spear's id, and for players its slot, are written back, so the next call takes the
        // direct lookup path.
        LightningJutsuEntities.ChidoriSpearEntity recovered = findActiveForOwner(owner);
        if (recovered != null) {
            setActive(owner, recovered);
        }
        return recovered;
    }

    /**
     * Release is refused on the client side and for a removed or dead player. Otherwise the result
     * is whatever beginPlayerEmission reports for the resolved spear.
     */
    public static boolean tryRelease(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K
                || player.field_70128_L || !player.func_70089_S()) {
            return false;
        }
        LightningJutsuEntities.ChidoriSpearEntity spear = getActiveSpear(player);
        return spear != null && spear.beginPlayerEmission(player);
    }

    /**
     * Ends the active spear without emitting it. Returns false when there is no spear or the spear
     * declines.
     */
    public static boolean consumeForReplacement(ServerPlayerEntity player) {
        LightningJutsuEntities.ChidoriSpearEntity active = getActiveSpear(player);
        return active != null && active.consumeWithoutEmission(player);
    }

    /**
     * Tries the live spear first. If there is none, or it refuses, the detached record is closed
     * instead, which charges the cooldown only when a slot key is present. Returns true if either
     * path ended something.
     */
    public static boolean forceEndSpear(ServerPlayerEntity player) {
        LightningJutsuEntities.ChidoriSpearEntity active = getActiveSpear(player);
        if (active != null && active.consumeWithoutEmission(player)) {
            return true;
        }
        return finishDetachedPlayerState(player);
    }

    /**
     * Normal end of a player channel. The record is cleared only if it still names this spear, but
     * the full cooldown is charged on the spear's slot either way.
     */
    static void finishPlayerChannel(ServerPlayerEntity player,
                                    ChidoriSpearControllerEntity spear) {
        if (player == null || spear == null) {
            throw new IllegalArgumentException("Chidori Spear finish requires a player and active entity.");
        }
        clearActive(player, spear);
        applyFullCooldown(player, spear.getSlot());
    }

    /**
     * Clears only when the stored id equals this spear's id, so a spear that finishes late cannot
     * wipe a newer record. Example: the record holds 42 and spear 17 finishes, so nothing is
     * removed.
     */
    static void clearActive(LivingEntity owner, ChidoriSpearControllerEntity spear) {
        if (owner == null || spear == null) {
            return;
        }
        CompoundNBT data = owner.getPersistentData();
        if (data.func_150297_b(ACTIVE_SPEAR_KEY, TAG_ANY_NUMERIC)
                && data.func_74762_e(ACTIVE_SPEAR_KEY) == spear.func_145782_y()) {
            data.func_82580_o(ACTIVE_SPEAR_KEY);
            if (owner instanceof ServerPlayerEntity) {
                data.func_82580_o(ACTIVE_SPEAR_SLOT_KEY);
            }
        }
    }

    /**
     * Requires the same world, a positive id and ownership. It refuses only when the record names
     * a different spear that is still live, owned and unfinished; a stale record, or one for this
     * same spear, is overwritten.
     */
    static boolean rebindActive(LivingEntity owner,
                                ChidoriSpearControllerEntity spear) {
        if (owner == null || spear == null || owner.field_70170_p != spear.field_70170_p
                || spear.func_145782_y() <= 0 || !spear.isOwnedBy(owner)) {
            return false;
        }
        CompoundNBT data = owner.getPersistentData();
        int storedId = data.func_150297_b(ACTIVE_SPEAR_KEY, TAG_ANY_NUMERIC)
                ? data.func_74762_e(ACTIVE_SPEAR_KEY) : 0;
        Entity stored = storedId > 0 ? owner.field_70170_p.func_73045_a(storedId) : null;
        if (stored instanceof LightningJutsuEntities.ChidoriSpearEntity
                && stored != spear && stored.func_70089_S()
                && ((LightningJutsuEntities.ChidoriSpearEntity) stored).isOwnedBy(owner)
                && !((LightningJutsuEntities.ChidoriSpearEntity) stored).isFinished()) {
            return false; // Never advertise a different or second active controller.
        }
        data.func_74768_a(ACTIVE_SPEAR_KEY, spear.func_145782_y());
        if (owner instanceof ServerPlayerEntity) {
            data.func_74768_a(ACTIVE_SPEAR_SLOT_KEY, spear.getSlot());
        }
        return true;
    }

    /**
     * Highest priority with receiveCanceled lets this run before other handlers and even after one
     * of them cancelled the swing, so a spear holder's attack always becomes a release attempt.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity
                && hasActiveSpear(event.getPlayer())) {
            event.setCanceled(true);
            tryRelease((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingHurt(LivingHurtEvent event) {
        // Hurt events with the spear's own damage type are skipped, so the spear's hits are never
        // cancelled or turned into another release.
        if (event == null || event.getSource() == null
                || "iceeramen_chidori_spear".equals(event.getSource().func_76355_l())) {
            return;
        }
        // Only melee hits attributed to a player count here.
        ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event);
        ServerPlayerEntity attacker = melee == null ? null : melee.getPlayerAttacker();
        if (attacker != null && hasActiveSpear(attacker)) {
            event.setCanceled(true);
            tryRelease(attacker);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayerEntity) {
            forceEndSpear((ServerPlayerEntity) event.getEntityLiving());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
            forceEndSpear(player);
            ChidoriInputNetwork.clearInputSequence(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            // The world being left is passed along because the spear's id has to be resolved
            // there, not in the new world.
            forceEndForDimensionChange((ServerPlayerEntity) event.getPlayer(), event.getFrom());
        }
    }

    /**
     * Scans every entity in the owner's server world and returns the nearest live, unfinished,
     * owned spear by squared distance. Returns null on a client world or when nothing matches; on
     * equal distances the first spear seen is kept because the comparison is strict.
     */
    private static LightningJutsuEntities.ChidoriSpearEntity findActiveForOwner(
            LivingEntity owner) {
        if (!(owner.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        Entity[] candidates = ((ServerWorld) owner.field_70170_p).getEntities()
                .filter(entity -> entity instanceof LightningJutsuEntities.ChidoriSpearEntity)
                .toArray(Entity[]::new);
        LightningJutsuEntities.ChidoriSpearEntity closest = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : candidates) {
            LightningJutsuEntities.ChidoriSpearEntity candidate =
                    (LightningJutsuEntities.ChidoriSpearEntity) entity;
            if (!candidate.func_70089_S() || candidate.isFinished()
                    || !candidate.isOwnedBy(owner)) {
                continue;
            }
            double distance = candidate.func_70068_e(owner);
            if (distance < bestDistance) {
                closest = candidate;
                bestDistance = distance;
            }
        }
        return closest;
    }

    /**
     * Turns a refused registration into an exception instead of a false result.
     */
    private static void setActive(LivingEntity owner,
                                  LightningJutsuEntities.ChidoriSpearEntity spear) {
        if (spear.func_145782_y() <= 0 || !rebindActive(owner, spear)) {
            throw new IllegalStateException("Chidori Spear could not become the owner's active controller.");
        }
    }

    /**
     * The stored id is looked up in the world named by fromWorld, reached through the server. If
     * that entity is an owned spear that agrees to be consumed, the call is done; otherwise the
     * detached record is closed, charging the cooldown when a slot key exists.
     */
    private static boolean forceEndForDimensionChange(ServerPlayerEntity player,
                                                      RegistryKey<World> fromWorld) {
        CompoundNBT data = player.getPersistentData();
        int entityId = data.func_150297_b(ACTIVE_SPEAR_KEY, TAG_ANY_NUMERIC)
                ? data.func_74762_e(ACTIVE_SPEAR_KEY) : 0;
        ServerWorld origin = player.func_184102_h() != null && fromWorld != null
                ? player.func_184102_h().func_71218_a(fromWorld) : null;
        Entity entity = origin != null && entityId > 0
                ? origin.func_73045_a(entityId) : null;
        if (entity instanceof LightningJutsuEntities.ChidoriSpearEntity
                && ((LightningJutsuEntities.ChidoriSpearEntity) entity).isOwnedBy(player)
                && ((LightningJutsuEntities.ChidoriSpearEntity) entity)
                .consumeAfterOwnerTransfer(player)) {
            return true;
        }
        return finishDetachedPlayerState(player);
    }

    /**
     * Closes a record whose spear is gone. With no slot key it drops any id and returns false.
     * With a slot key, both keys are removed before the slot is validated, so even an invalid slot
     * that throws leaves no record behind; a valid slot is then charged the full cooldown.
     */
    private static boolean finishDetachedPlayerState(ServerPlayerEntity player) {
        if (player == null) {
            return false;
        }
        CompoundNBT data = player.getPersistentData();
        if (!data.func_150297_b(ACTIVE_SPEAR_SLOT_KEY, TAG_ANY_NUMERIC)) {
            data.func_82580_o(ACTIVE_SPEAR_KEY);
            return false;
        }
        int slot = data.func_74762_e(ACTIVE_SPEAR_SLOT_KEY);
        data.func_82580_o(ACTIVE_SPEAR_KEY);
        data.func_82580_o(ACTIVE_SPEAR_SLOT_KEY);
        if (!ShinobiBuildSystem.isNormalSlot(slot)) {
            throw new IllegalStateException("Detached Chidori Spear state has invalid combat slot "
                    + slot + ".");
        }
        applyFullCooldown(player, slot);
        return true;
    }

    /**
     * All three player cooldown paths in this class go through here, always with
     * FULL_COOLDOWN_TICKS.
     */
    private static void applyFullCooldown(ServerPlayerEntity player, int slot) {
        JutsuCombatService.finishModernChannel(player, REQUIREMENT_ID, slot,
                FULL_COOLDOWN_TICKS);
    }
}
