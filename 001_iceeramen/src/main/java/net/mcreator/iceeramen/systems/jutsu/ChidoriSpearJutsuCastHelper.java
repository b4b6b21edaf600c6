/*
 * Tracks a player's or NPC's single Chidori Spear controller entity by storing its entity id in
 * the owner's persistent data. For players, it also stores the combat slot. A cast checks its
 * inputs, spends chakra, spawns the spear and then binds it. getActiveSpear turns the stored id
 * back into a live spear that belongs to the owner, drops stale ids, and falls back to a world
 * scan when needed. The spear entity calls rebindActive, clearActive and finishPlayerChannel,
 * while event handlers turn melee hits into a release and end the spear on death, logout or
 * dimension change. When a player's spear ends with no live entity to finish it, the stored slot
 * still gets the full cooldown.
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
    /**
     * Requirement id used by the cast context, the exclusive hand-technique coordinator and every
     * cooldown call.
     */
    public static final String REQUIREMENT_ID = "sasuke_uchiha_chidori_spear";
    /**
     * Fixed damage for spears cast by players; NPC spears take their damage from the caller
     * instead.
     */
    public static final int PLAYER_DAMAGE = 5;
    /**
     * Cooldown for every player finish path; 400 ticks is 20 seconds at the standard 20 ticks per
     * second.
     */
    public static final int FULL_COOLDOWN_TICKS = 400;

    /**
     * Key for the active spear's entity id; if it is absent, no spear is recorded.
     */
    private static final String ACTIVE_SPEAR_KEY = "iceeramen_active_chidori_spear";
    /**
     * Key for players only, holding the combat slot; it can outlive the id so a detached spear can
     * still be put on cooldown.
     */
    private static final String ACTIVE_SPEAR_SLOT_KEY = "iceeramen_active_chidori_spear_slot";
    /**
     * Tag type passed to the presence checks so that any numeric tag counts as present.
     */
    private static final int TAG_ANY_NUMERIC = 99;

    private ChidoriSpearJutsuCastHelper() {
    }

    /**
     * Player cast that returns true only when a new spear is spawned and bound. A cast during an
     * active spear, or while leftover slot state exists, returns false and hides the failure
     * message.
     */
    public static boolean startChidoriSpear(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context,
                "Chidori Spear cast", REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        // Only one spear per owner is allowed, so repeat casts are dropped silently.
        if (getActiveSpear(player) != null) {
            castContext.suppressFailureMessage();
            return false;
        }
        // A slot key is left but getActiveSpear found no live spear even after scanning, so the
        // leftover state is finished with its cooldown instead of casting.
        if (player.getPersistentData().func_150297_b(
                ACTIVE_SPEAR_SLOT_KEY, TAG_ANY_NUMERIC)) {
            finishDetachedPlayerState(player);
            castContext.suppressFailureMessage();
            return false;
        }
        // The check runs before replaceFor so a player who cannot pay keeps their current hand
        // technique.
        if (!JutsuCombatService.hasMoveChakra(player,
                castContext.getRequirement().getChakraCost(),
                "Chidori Spear chakra affordability")) {
            return false;
        }
        ExclusiveHandTechniqueCoordinator.replaceFor(player, REQUIREMENT_ID);
        // The affordability check just passed on the same thread, so a failed spend is treated as
        // a broken invariant, not a normal failure.
        if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
            throw new IllegalStateException(
                    "Chidori Spear chakra changed after a same-thread affordability check.");
        }

        LightningJutsuEntities.ChidoriSpearEntity spear =
                new LightningJutsuEntities.ChidoriSpearEntity(
                        LightningJutsuEntities.CHIDORI_SPEAR_CONTROLLER,
                        player.field_70170_p);
        // Owner, slot, id and damage are set before spawning so the entity enters the world fully
        // configured.
        spear.configurePlayer(player, castContext.getSlot(),
                castContext.getRequirement().getId(), PLAYER_DAMAGE);
        // Chakra is already spent at this point, so a spawn the world rejects still puts the slot
        // on full cooldown.
        if (!player.field_70170_p.func_217376_c(spear)) {
            applyFullCooldown(player, castContext.getSlot());
            castContext.suppressFailureMessage();
            return false;
        }

        // setActive throws if binding fails, so returning true means the id and the slot are both
        // stored.
        setActive(player, spear);
        return true;
    }

    /**
     * NPC cast that returns false for missing, client-side or dead participants, and while the
     * caster has a spear, Chidori Current or Chidori active. Bad numbers throw: damage 6.0,
     * cooldown 100 and recovery 0 pass, while recovery -1 throws.
     */
    public static boolean startNpcSpear(LivingEntity caster, LivingEntity target,
            float damage, int cooldownTicks, int recoveryTicks) {
        if (caster == null || target == null || caster.field_70170_p == null
                || caster.field_70170_p.field_72995_K
                || !caster.func_70089_S() || !target.func_70089_S()) {
            return false;
        }
        // Float.isFinite also rejects NaN and infinite damage.
        if (!Float.isFinite(damage) || damage <= 0.0F
                || cooldownTicks <= 0 || recoveryTicks < 0) {
            throw new IllegalArgumentException(
                    "NPC Chidori Spear requires positive damage/cooldown "
                            + "and non-negative recovery.");
        }
        if (getActiveSpear(caster) != null
                || ChidoriCurrentJutsuCastHelper.getActiveCurrent(caster) != null
                || ChidoriJutsuCastHelper.getActiveChidori(caster) != null) {
            return false;
        }

        LightningJutsuEntities.ChidoriSpearEntity spear =
                new LightningJutsuEntities.ChidoriSpearEntity(
                        LightningJutsuEntities.CHIDORI_SPEAR_CONTROLLER,
                        caster.field_70170_p);
        spear.configureNpc(caster, target, REQUIREMENT_ID, damage,
                cooldownTicks, recoveryTicks);
        // NPC casts spend no chakra and take no cooldown here, so a failed spawn just returns
        // false.
        if (!caster.field_70170_p.func_217376_c(spear)) {
            return false;
        }
        setActive(caster, spear);
        return true;
    }

    public static boolean hasActiveSpear(LivingEntity owner) {
        return getActiveSpear(owner) != null;
    }

    /**
     * Removes only the id; players are skipped because their slot key and cooldown go through the
     * player finish paths.
     */
    public static void clearNpcActiveState(LivingEntity owner) {
        if (owner == null || owner instanceof ServerPlayerEntity) {
            return;
        }
        owner.getPersistentData().func_82580_o(ACTIVE_SPEAR_KEY);
    }

    /**
     * Returns the stored spear only if it is alive, owned by this owner and not finished. A stale
     * id is removed. A world scan then runs if an id had been stored, or if a player still has a
     * slot key. A spear found by the scan is bound again so later calls find it directly.
     */
    public static LightningJutsuEntities.ChidoriSpearEntity getActiveSpear(
            LivingEntity owner) {
        if (owner == null || owner.field_70170_p == null) {
            return null;
        }
        CompoundNBT data = owner.getPersistentData();
        boolean shouldRecover = false;
        if (data.func_150297_b(ACTIVE_SPEAR_KEY, TAG_ANY_NUMERIC)) {
            shouldRecover = true;
            int entityId = data.func_74762_e(ACTIVE_SPEAR_KEY);
            // An id of zero or less counts as no entity, so no world lookup is done.
            Entity entity = entityId > 0
                    ? owner.field_70170_p.func_73045_a(entityId) : null;
            if (entity instanceof LightningJutsuEntities.ChidoriSpearEntity
                    && entity.func_70089_S()) {
                LightningJutsuEntities.ChidoriSpearEntity spear =
                        (LightningJutsuEntities.ChidoriSpearEntity) entity;
                if (spear.isOwnedBy(owner) && !spear.isFinished()) {
                    return spear;
                }
            }
            // The stale id is removed before the scan, so a scan that finds nothing leaves no id
            // behind.
            data.func_82580_o(ACTIVE_SPEAR_KEY);
        }
        // Because && binds tighter than ||, recovery runs when an id was present, or when the
        // owner is a player with a slot key.
        shouldRecover = shouldRecover
                || owner instanceof ServerPlayerEntity
                        && data.func_150297_b(
                                ACTIVE_SPEAR_SLOT_KEY, TAG_ANY_NUMERIC);
        if (!shouldRecover) {
            return null;
        }

        LightningJutsuEntities.ChidoriSpearEntity recovered =
                findActiveForOwner(owner);
        if (recovered != null) {
            setActive(owner, recovered);
        }
        return recovered;
    }

    /**
     * Release needs a live, server-side player; the result then depends on whether the spear's
     * beginPlayerEmission accepts.
     */
    public static boolean tryRelease(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null
                || player.field_70170_p.field_72995_K || player.field_70128_L
                || !player.func_70089_S()) {
            return false;
        }
        LightningJutsuEntities.ChidoriSpearEntity active =
                getActiveSpear(player);
        return active != null && active.beginPlayerEmission(player);
    }

    /**
     * Ends the spear without firing it so another technique can take over; returns false if no
     * spear is active or the spear declines.
     */
    public static boolean consumeForReplacement(ServerPlayerEntity player) {
        LightningJutsuEntities.ChidoriSpearEntity active =
                getActiveSpear(player);
        return active != null && active.consumeWithoutEmission(player);
    }

    /**
     * First tries to consume the live spear; otherwise it clears detached state, which applies the
     * cooldown only if a slot key was stored.
     */
    public static boolean forceEndSpear(ServerPlayerEntity player) {
        LightningJutsuEntities.ChidoriSpearEntity active =
                getActiveSpear(player);
        if (active != null && active.consumeWithoutEmission(player)) {
            return true;
        }
        return finishDetachedPlayerState(player);
    }

    /**
     * Called when a player's channel ends: the binding is cleared only if the ids match, then the
     * spear's own slot gets the full cooldown.
     */
    static void finishPlayerChannel(ServerPlayerEntity player,
            ChidoriSpearControllerEntity spear) {
        if (player == null || spear == null) {
            throw new IllegalArgumentException(
                    "Chidori Spear finish requires a player and active entity.");
        }
        // Clearing comes before the cooldown so getActiveSpear no longer reports this spear once
        // the channel has ended.
        clearActive(player, spear);
        applyFullCooldown(player, spear.getSlot());
    }

    /**
     * Clears only when the stored id equals this spear's id, so an old spear that is finishing
     * cannot erase a newer spear's binding. Players also lose their slot key.
     */
    static void clearActive(LivingEntity owner,
            ChidoriSpearControllerEntity spear) {
        if (owner == null || spear == null) {
            return;
        }
        CompoundNBT data = owner.getPersistentData();
        if (data.func_150297_b(ACTIVE_SPEAR_KEY, TAG_ANY_NUMERIC)
                && data.func_74762_e(ACTIVE_SPEAR_KEY)
                        == spear.func_145782_y()) {
            data.func_82580_o(ACTIVE_SPEAR_KEY);
            if (owner instanceof ServerPlayerEntity) {
                data.func_82580_o(ACTIVE_SPEAR_SLOT_KEY);
            }
        }
    }

    /**
     * Stores the spear's id, plus its slot for players. It refuses when owner and spear are in
     * different worlds, the spear has no positive id, or the owner does not own it. It also
     * refuses when a different live, owned, unfinished spear is already stored, so a second spear
     * cannot take over the binding. Binding the same spear again succeeds.
     */
    static boolean rebindActive(LivingEntity owner,
            ChidoriSpearControllerEntity spear) {
        if (owner == null || spear == null
                || owner.field_70170_p != spear.field_70170_p
                || spear.func_145782_y() <= 0 || !spear.isOwnedBy(owner)) {
            return false;
        }

        CompoundNBT data = owner.getPersistentData();
        int storedId = data.func_150297_b(
                ACTIVE_SPEAR_KEY, TAG_ANY_NUMERIC)
                ? data.func_74762_e(ACTIVE_SPEAR_KEY) : 0;
        Entity stored = storedId > 0
                ? owner.field_70170_p.func_73045_a(storedId) : null;
        if (stored instanceof LightningJutsuEntities.ChidoriSpearEntity
                && stored != spear && stored.func_70089_S()
                && ((LightningJutsuEntities.ChidoriSpearEntity) stored)
                        .isOwnedBy(owner)
                && !((LightningJutsuEntities.ChidoriSpearEntity) stored)
                        .isFinished()) {
            return false;
        }
        data.func_74768_a(ACTIVE_SPEAR_KEY, spear.func_145782_y());
        if (owner instanceof ServerPlayerEntity) {
            data.func_74768_a(ACTIVE_SPEAR_SLOT_KEY, spear.getSlot());
        }
        return true;
    }

    /**
     * Highest priority and receiveCanceled mean that any attack on an entity by a player with an
     * active spear is cancelled and turned into a release attempt, even if another handler already
     * cancelled it.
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
        // Hits from the spear's own damage source are skipped, so they are neither cancelled nor
        // used to trigger another release.
        if (event == null || event.getSource() == null
                || "iceeramen_chidori_spear".equals(
                        event.getSource().func_76355_l())) {
            return;
        }
        ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event);
        ServerPlayerEntity attacker = melee == null
                ? null : melee.getPlayerAttacker();
        // Any other melee hit from a player with an active spear is cancelled and used to release
        // the spear instead.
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
            ServerPlayerEntity player =
                    (ServerPlayerEntity) event.getPlayer();
            forceEndSpear(player);
            // The Chidori input sequence is also cleared, so a half-entered sequence does not
            // carry over past logout.
            ChidoriInputNetwork.clearInputSequence(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            // The spear stays behind in the old world, so the lookup uses the world the player
            // came from.
            forceEndForDimensionChange(
                    (ServerPlayerEntity) event.getPlayer(), event.getFrom());
        }
    }

    /**
     * Scans every entity in the server world and keeps the closest live, unfinished spear the
     * owner owns, comparing squared distance. Returns null on a client world or when nothing
     * matches. Ties keep the first spear found because the comparison is strict.
     */
    private static LightningJutsuEntities.ChidoriSpearEntity findActiveForOwner(
            LivingEntity owner) {
        if (!(owner.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        Entity[] candidates = ((ServerWorld) owner.field_70170_p).getEntities()
                .filter(entity -> entity
                        instanceof LightningJutsuEntities.ChidoriSpearEntity)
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
     * A spear that was just spawned must take the binding; if it cannot, an exception is thrown.
     */
    private static void setActive(LivingEntity owner,
            LightningJutsuEntities.ChidoriSpearEntity spear) {
        if (spear.func_145782_y() <= 0 || !rebindActive(owner, spear)) {
            throw new IllegalStateException(
                    "Chidori Spear could not become the owner's active controller.");
        }
    }

    /**
     * Finds the stored id in the world the player left; if that spear is owned and accepts
     * consumeAfterOwnerTransfer, cleanup is done there. Otherwise it falls back to detached
     * cleanup.
     */
    private static boolean forceEndForDimensionChange(
            ServerPlayerEntity player, RegistryKey<World> fromWorld) {
        CompoundNBT data = player.getPersistentData();
        int entityId = data.func_150297_b(ACTIVE_SPEAR_KEY, TAG_ANY_NUMERIC)
                ? data.func_74762_e(ACTIVE_SPEAR_KEY) : 0;
        ServerWorld origin = player.func_184102_h() == null || fromWorld == null
                ? null : player.func_184102_h().func_71218_a(fromWorld);
        Entity entity = origin == null || entityId <= 0
                ? null : origin.func_73045_a(entityId);
        if (entity instanceof LightningJutsuEntities.ChidoriSpearEntity
                && ((LightningJutsuEntities.ChidoriSpearEntity) entity)
                        .isOwnedBy(player)
                && ((LightningJutsuEntities.ChidoriSpearEntity) entity)
                        .consumeAfterOwnerTransfer(player)) {
            return true;
        }
        return finishDetachedPlayerState(player);
    }

    /**
     * With no slot key, it drops any id and returns false without a cooldown. With a slot key,
     * both keys are removed before the cooldown, so a slot rejected by isNormalSlot throws after
     * the state is already gone.
     */
    private static boolean finishDetachedPlayerState(
            ServerPlayerEntity player) {
        if (player == null) {
            return false;
        }
        CompoundNBT data = player.getPersistentData();
        if (!data.func_150297_b(ACTIVE_SPEAR_SLOT_KEY,
                TAG_ANY_NUMERIC)) {
            data.func_82580_o(ACTIVE_SPEAR_KEY);
            return false;
        }
        int slot = data.func_74762_e(ACTIVE_SPEAR_SLOT_KEY);
        data.func_82580_o(ACTIVE_SPEAR_KEY);
        data.func_82580_o(ACTIVE_SPEAR_SLOT_KEY);
        if (!ShinobiBuildSystem.isNormalSlot(slot)) {
            throw new IllegalStateException(
                    "Detached Chidori Spear state has invalid combat slot "
                            + slot + ".");
        }
        applyFullCooldown(player, slot);
        return true;
    }

    private static void applyFullCooldown(ServerPlayerEntity player, int slot) {
        // Finishes the channel for this requirement and slot with the full 400 ticks.
        JutsuCombatService.finishModernChannel(player, REQUIREMENT_ID, slot,
                FULL_COOLDOWN_TICKS);
    }
}
