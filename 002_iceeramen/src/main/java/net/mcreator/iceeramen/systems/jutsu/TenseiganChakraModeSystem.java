/*
 * Runs a toggleable combat mode whose whole state is one NBT compound in each living entity's
 * persistent data: a well-formed compound means the mode is on. Players toggle it through a cast
 * context bound to the mode slot, and NPCs switch it through activateForNpc and deactivateForNpc;
 * both paths write the state in startMode and remove it in clearLocalState. While the mode is on,
 * the per-tick handlers repair a bad clock, keep the status visual, the orbs and the speed
 * modifier in place, charge chakra upkeep every 20 ticks and heal on a game-time schedule. Death,
 * logout, dimension travel, clone, respawn and login events clear or end the mode. Every read is
 * fail-closed: a malformed compound is treated as inactive and torn down.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ServerHealingService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TenseiganChakraModeSystem {
    /**
     * One id shared across several roles: the registry key, the identity string stored in the NBT
     * state, the StatusController key and the combat-slot assignment check.
     */
    public static final String REQUIREMENT_ID = "tenseigan_chakra_mode";
    public static final double ACTIVATION_COST = 0.0;
    /**
     * Charged once every 20 entity ticks, when tickCount % 20 == 0, in both tick handlers.
     */
    public static final double UPKEEP_PER_SECOND = 10.0;
    /**
     * 80 * 60 = 4800 ticks, which at Minecraft's 20 ticks per second is four minutes. It is
     * applied only by endActiveMode when applyCooldown is true.
     */
    public static final int END_COOLDOWN_TICKS = 80 * 60;
    /**
     * Used with MULTIPLY_TOTAL, so the movement speed is multiplied by 1 + 0.96 = 1.96.
     */
    public static final double MOVEMENT_SPEED_BONUS = 0.96d;
    public static final double DAMAGE_RESISTANCE_FRACTION = 0.08d;
    /**
     * Measured in world game-time ticks, not entity tickCount, so regeneration keeps to world
     * time.
     */
    public static final int REGEN_INTERVAL_TICKS = 100;
    /**
     * fromNbt rejects any stored version other than this one, which discards the state as
     * malformed.
     */
    public static final int STATE_SCHEMA_VERSION = 1;

    /**
     * Key of the state compound inside getPersistentData(); its presence together with a valid
     * shape is the only marker that the mode is active.
     */
    private static final String ACTIVE_STATE_KEY = "iceeramen_tenseigan_chakra_mode_state";
    private static final String VERSION_KEY = "version";
    private static final String REQUIREMENT_KEY = "requirement";
    private static final String ACTIVATION_TICK_KEY = "activation_tick";
    private static final String VISUAL_SEED_KEY = "visual_seed";
    private static final String SLOT_KEY = "slot";
    private static final String NEXT_REGEN_TICK_KEY = "next_regen_tick";
    /**
     * NBT tag type ids that the typed-contains checks use to confirm each field's type before it
     * is read.
     */
    private static final int TAG_INT = 3;
    private static final int TAG_LONG = 4;
    private static final int TAG_STRING = 8;
    private static final int TAG_COMPOUND = 10;
    /**
     * A fixed id, so the modifier can be found, compared and removed by id on any later tick or
     * after a reload.
     */
    private static final UUID MOVEMENT_SPEED_MODIFIER_ID = UUID.fromString("0939e22a-056c-48f1-9de0-f05d5fe8d846");

    private TenseiganChakraModeSystem() {
    }

    public static UUID getMovementSpeedModifierId() {
        return MOVEMENT_SPEED_MODIFIER_ID;
    }

    /**
     * Gives the factor that MULTIPLY_TOTAL applies for the bonus, e.g. 1.0 + 0.96 = 1.96.
     */
    static double movementSpeedMultiplier() {
        return 1.0d + MOVEMENT_SPEED_BONUS;
    }

    /**
     * Matches only a modifier with exactly this bonus amount (within 1e-7, to absorb
     * floating-point error) and the MULTIPLY_TOTAL operation. A modifier with the same id but any
     * other shape fails the match, so applyMovementSpeed replaces it.
     */
    static boolean isExactMovementSpeedModifier(AttributeModifier modifier) {
        return modifier != null
                && Math.abs(modifier.func_111164_d() - MOVEMENT_SPEED_BONUS) < 0.0000001d
                && modifier.func_220375_c() == AttributeModifier.Operation.MULTIPLY_TOTAL;
    }

    /**
     * Turns the mode on or off for a player cast. It returns true when the mode starts; when the
     * mode is already on, it returns endActiveMode's result. It returns false when a rule blocks
     * the cast or chakra can't be paid, and in that case it leaves no state behind.
     */
    public static boolean toggleMode(final JutsuCastContext context) {
        final JutsuCastContext castContext = JutsuCastContext.require(
                context, "Tenseigan Chakra Mode cast", REQUIREMENT_ID);
        final ServerPlayerEntity player = castContext.getPlayer();
        // A wrong slot is a caller error and throws, unlike the player-facing blocks below, which
        // send a message and return false.
        if (!ShinobiBuildSystem.isModeSlot(castContext.getSlot())) {
            throw new IllegalArgumentException("Tenseigan Chakra Mode must be assigned to the mode slot.");
        }
        // A second cast while active turns the mode off and always applies the end cooldown.
        if (isActive(player)) {
            return endActiveMode(player, true);
        }
        // Stage 5 is Perfect Susanoo, which cannot be combined with this mode.
        if (SusanooModeSystem.isActiveStage(player, 5)) {
            ShinobiUnlockService.message(player, "Tenseigan Chakra Mode cannot be used with Perfect Susanoo.");
            return false;
        }
        if (!hasRequiredUnlocks(player)) {
            ShinobiUnlockService.message(player,
                    "Tenseigan Chakra Mode requires Tenseigan and ten lifetime Hyuga rolls.");
            return false;
        }
        // Fetched before chakra is spent, so a missing or non-mode registry entry throws before
        // any chakra is taken.
        final JutsuRequirement requirement = requireRequirement();
        if (!castContext.spendChakra(requirement.getChakraCost()))
            return false;
        // Other active modes are cleared only after chakra has been paid, so a failed spend leaves
        // them running.
        JutsuCombatService.clearOtherActiveModes(player, REQUIREMENT_ID);
        startMode(player, castContext.getSlot());
        return true;
    }

    /**
     * Not a pure query: when the stored compound is malformed, readStateFailClosed clears the
     * whole local state, sends the inactive visual, and then this returns false.
     */
    public static boolean isActive(Entity entity) {
        return entity instanceof LivingEntity && readStateFailClosed((LivingEntity) entity) != null;
    }

    /**
     * Activates the mode for a server NPC. Unlike the player toggle, this helper does not require
     * a player unlock, chakra spend, or assigned slot.
     */
    public static boolean activateForNpc(final LivingEntity entity) {
        requireServerLiving(entity, "NPC Tenseigan Chakra Mode activation");
        if (entity instanceof ServerPlayerEntity) {
            throw new IllegalArgumentException("NPC Tenseigan Chakra Mode activation cannot be used for a player.");
        }
        // Clear any stale local mode state first, then activate through the shared start path.
        clearLocalState(entity, false);
        // Slot 7 is stored in the state and must pass ShinobiBuildSystem.isModeSlot on every later
        // read; otherwise fromNbt throws and the state is discarded.
        startMode(entity, 7);
        return true;
    }

    /** Ends the NPC mode and its local movement/rebirth/orb state. */
    public static boolean deactivateForNpc(final LivingEntity entity) {
        requireServerLiving(entity, "NPC Tenseigan Chakra Mode deactivation");
        if (entity instanceof ServerPlayerEntity) {
            throw new IllegalArgumentException("NPC Tenseigan Chakra Mode deactivation cannot be used for a player.");
        }
        // Returns false without touching anything when no valid state exists; a malformed state
        // has already been torn down by isActive.
        if (!isActive(entity))
            return false;
        // No cooldown is applied for NPCs.
        clearLocalState(entity, true);
        return true;
    }

    /**
     * Ends a player's mode and returns true only when valid state existed. The cooldown is keyed
     * to the slot stored in that state.
     */
    public static boolean endActiveMode(final ServerPlayerEntity player, final boolean applyCooldown) {
        requireServerPlayer(player, "Tenseigan Chakra Mode deactivation");
        // The state must be read before clearLocalState, because clearing deletes the compound
        // that holds the slot the cooldown needs.
        final ModeState state = readStateFailClosed(player);
        if (state == null) {
            // Even with no state, leftover speed modifier, orbs, rebirth casts and visual are
            // cleared, so this is also a cleanup call; later dimension-change and logout calls
            // rely on that.
            clearLocalState(player, true);
            return false;
        }
        clearLocalState(player, true);
        if (applyCooldown) {
            JutsuCombatService.setModernCooldownFixed(player, state.slot, requireRequirement(), END_COOLDOWN_TICKS);
        }
        return true;
    }

    /**
     * Returns true only when the mode was actually ended. It is a no-op when the allowed id is
     * this mode's own id, or when the player is not active.
     */
    public static boolean forceEndUnless(final ServerPlayerEntity player, final String allowedRequirementId) {
        return !REQUIREMENT_ID.equals(allowedRequirementId) && isActive(player) && endActiveMode(player, true);
    }

    /**
     * Delegates to the shared resistance formula with this mode's 0.08 fraction.
     */
    public static float applyResistance(final float incomingDamage) {
        return SageModeSystem.applyResistance(incomingDamage, DAMAGE_RESISTANCE_FRACTION);
    }

    @SubscribeEvent
    public static void onPlayerTick(final TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, and only on the server side.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayerEntity)
                || event.player.field_70170_p == null
                || event.player.field_70170_p.field_72995_K)
            return;
        final ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        final ModeState state = readStateFailClosed(player);
        // Perfect Susanoo starting while this mode is on ends this mode with the normal cooldown.
        if (state != null && SusanooModeSystem.isActiveStage(player, 5)) {
            endActiveMode(player, true);
            return;
        }
        // Inactive players are swept once a second for a leftover speed modifier, visual or orbs,
        // such as those left after a malformed state or an interrupted clear.
        if (state == null) {
            if (player.field_70173_aa % 20 == 0) {
                removeMovementSpeed(player);
                clearVisualStatus(player, true);
                if (TenseiganTruthSeekingOrbSystem.isActive(player)) {
                    TenseiganTruthSeekingOrbSystem.clear(player);
                }
            }
            return;
        }
        // Death, removal, spectator mode, lost unlocks, or the mode no longer being assigned to
        // slot 7 all end the mode with the cooldown.
        if (!player.func_70089_S() || player.field_70128_L || player.func_175149_v()
                || !hasRequiredUnlocks(player)
                || !ShinobiBuildSystem.hasCombatSlotAssignment(player, 7, REQUIREMENT_ID)) {
            endActiveMode(player, true);
            return;
        }

        // Clamped at zero because fromNbt rejects negative ticks, which would otherwise discard
        // the state on the next read.
        final long now = Math.max(0L, player.field_70170_p.func_82737_E());
        ModeState checkedState = state;
        // Repairs a clock that is ahead of world time, e.g. after time was set backwards. A stored
        // activation at 10000 with now = 500 becomes activation 500 and next regen 600; a next
        // regen more than one interval ahead is reset the same way.
        if (checkedState.activationTick > now || checkedState.nextRegenTick > now + REGEN_INTERVAL_TICKS) {
            checkedState = checkedState.withRepairedClock(now);
            writeState(player, checkedState);
        }
        // Re-applies the status, orbs and rebirth sweep every tick while active, so anything
        // cleared elsewhere comes back without a recast.
        if (!StatusController.isActive(player, REQUIREMENT_ID)) {
            activateVisualStatus(player);
        }
        if (!TenseiganTruthSeekingOrbSystem.isActive(player)) {
            TenseiganTruthSeekingOrbSystem.activate(player);
        }
        reconcileRebirthReservations(player);

        if (player.field_70173_aa % 20 == 0) {
            // On failed upkeep only a message is sent here, and the tick returns early, which also
            // skips the speed refresh and regeneration for this tick.
            if (!JutsuCombatService.spendModeUpkeep(player, UPKEEP_PER_SECOND, "Tenseigan Chakra Mode upkeep")) {
                ShinobiUnlockService.message(player, "Tenseigan Chakra Mode ended: not enough chakra for upkeep.");
                return;
            }
            // Refreshed once a second; it is a no-op while the exact modifier is already present.
            applyMovementSpeed(player);
        }
        if (now >= checkedState.nextRegenTick) {
            // Heals only a living, damaged entity: health above 0 and below maximum.
            if (player.func_110143_aJ() > 0.0f && player.func_110143_aJ() < player.func_110138_aP()) {
                ServerHealingService.healModeRegeneration(
                        player, ServerHealingService.Source.TENSEIGAN_CHAKRA_MODE_REGENERATION);
            }
            // The schedule advances whether or not healing happened, so a full-health entity does
            // not heal on the tick it first takes damage after a regen tick was skipped.
            writeState(player, checkedState.withNextRegenTick(
                    SageModeSystem.advanceNextRegenTick(checkedState.nextRegenTick, now, REGEN_INTERVAL_TICKS)));
        }
    }

    /**
     * Ticks the mode upkeep and regeneration loop for non-player server entities. The state is
     * stored in each entity's own persistent data.
     */
    @SubscribeEvent
    public static void onLivingUpdate(final LivingEvent.LivingUpdateEvent event) {
        // Handles only non-player server entities; players are driven by onPlayerTick.
        final LivingEntity living = event.getEntityLiving();
        if (living == null || living instanceof ServerPlayerEntity
                || living.field_70170_p == null || living.field_70170_p.field_72995_K)
            return;
        ModeState state = readStateFailClosed(living);
        if (state == null) {
            if (living.field_70173_aa % 20 == 0) {
                removeMovementSpeed(living);
                clearVisualStatus(living, true);
                if (TenseiganTruthSeekingOrbSystem.isActive(living)) {
                    TenseiganTruthSeekingOrbSystem.clear(living);
                }
            }
            return;
        }
        // Unlike players, NPCs are cleared without any cooldown when dead, removed or in spectator
        // mode.
        if (!living.func_70089_S() || living.field_70128_L || living.func_175149_v()) {
            clearLocalState(living, true);
            return;
        }
        final long now = Math.max(0L, living.field_70170_p.func_82737_E());
        if (state.activationTick > now || state.nextRegenTick > now + REGEN_INTERVAL_TICKS) {
            state = state.withRepairedClock(now);
            writeState(living, state);
        }
        if (!StatusController.isActive(living, REQUIREMENT_ID)) {
            activateVisualStatus(living);
        }
        if (!TenseiganTruthSeekingOrbSystem.isActive(living)) {
            TenseiganTruthSeekingOrbSystem.activate(living);
        }
        reconcileRebirthReservations(living);

        if (living.field_70173_aa % 20 == 0) {
            final String sourceId = "NPC Tenseigan Chakra Mode upkeep";
            // Ends the mode when the spend fails or leaves the pool empty. E.g. with exactly 10
            // chakra the spend succeeds and leaves 0, so the mode ends on that same tick.
            if (!JutsuCombatService.spendRawChakra(living, UPKEEP_PER_SECOND, sourceId)
                    || JutsuCombatService.getRawChakra(living, sourceId) <= 0.0) {
                clearLocalState(living, true);
                return;
            }
            applyMovementSpeed(living);
        }
        if (now >= state.nextRegenTick) {
            if (living.func_110143_aJ() > 0.0f && living.func_110143_aJ() < living.func_110138_aP()) {
                ServerHealingService.healModeRegeneration(
                        living, ServerHealingService.Source.TENSEIGAN_CHAKRA_MODE_REGENERATION);
            }
            writeState(living, state.withNextRegenTick(
                    SageModeSystem.advanceNextRegenTick(state.nextRegenTick, now, REGEN_INTERVAL_TICKS)));
        }
    }

    /**
     * Lowest priority, so the reduction applies to the amount left after the other handlers have
     * changed it. Only server players are reduced, so NPCs in this mode get no resistance from
     * this handler.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onLivingHurt(final LivingHurtEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity)
                || event.getEntityLiving().field_70170_p == null
                || event.getEntityLiving().field_70170_p.field_72995_K
                || event.isCanceled()
                || event.getAmount() <= 0.0f
                || !canReduceDamage(event.getSource()))
            return;
        if (isActive(event.getEntityLiving())) {
            event.setAmount(applyResistance(event.getAmount()));
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(final LivingDeathEvent event) {
        // Death clears state without a cooldown, players included, because clearLocalState is
        // called directly rather than through endActiveMode.
        if (event.getEntityLiving() != null && isActive(event.getEntityLiving())) {
            clearLocalState(event.getEntityLiving(), true);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            // Logging out ends the mode with the cooldown, so the mode does not carry over into
            // the next session.
            endActiveMode((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onEntityTravelToDimension(final EntityTravelToDimensionEvent event) {
        // Players end with the cooldown on the way out of a dimension; other living entities are
        // simply cleared.
        if (event.getEntity() instanceof ServerPlayerEntity) {
            endActiveMode((ServerPlayerEntity) event.getEntity(), true);
        } else if (event.getEntity() instanceof LivingEntity && isActive(event.getEntity())) {
            clearLocalState((LivingEntity) event.getEntity(), true);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
        // By this point the state is normally already gone from the travel event, so this call
        // usually only sweeps leftovers and returns false.
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            endActiveMode((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(final PlayerEvent.Clone event) {
        // Both the old and the new player entity are cleared, so no copied persistent data or
        // modifier keeps the mode alive after a clone.
        if (event.getOriginal() instanceof ServerPlayerEntity) {
            clearLocalState((ServerPlayerEntity) event.getOriginal(), true);
        }
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            clearLocalState((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(final PlayerEvent.PlayerRespawnEvent event) {
        // Respawn and login clear leftovers without a cooldown, since no valid active state is
        // expected at either point.
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            clearLocalState((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            clearLocalState((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(final PlayerEvent.StartTracking event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)
                || !(event.getTarget() instanceof LivingEntity))
            return;
        // Tells the newly tracking player the target's current on or off visual and syncs its
        // orbs, so late observers see the right state.
        IceeMenuNetwork.sendStatusVisualTo((ServerPlayerEntity) event.getPlayer(), event.getTarget(),
                REQUIREMENT_ID, isActive(event.getTarget()), 0);
        TenseiganTruthSeekingOrbSystem.syncTo((LivingEntity) event.getTarget(), (ServerPlayerEntity) event.getPlayer());
    }

    /**
     * Shared start path for players and NPCs. It writes a fresh state with activation at now and
     * the first regen one interval later, then brings up orbs, status, speed and the dojutsu speed
     * reconciliation.
     */
    private static void startMode(final LivingEntity entity, final int slot) {
        requireServerLiving(entity, "Tenseigan Chakra Mode activation");
        if (entity instanceof ServerPlayerEntity) {
            IceeMenuNetwork.sendTenseiganAppearance((ServerPlayerEntity) entity);
        }
        final long now = Math.max(0L, entity.field_70170_p.func_82737_E());
        // Writes the state first, so any code reached from the calls below already sees the mode
        // as active.
        writeState(entity, new ModeState(now, entity.func_70681_au().nextLong(), slot, now + REGEN_INTERVAL_TICKS));
        TenseiganTruthSeekingOrbSystem.activate(entity);
        activateVisualStatus(entity);
        applyMovementSpeed(entity);
        // Runs after this mode's modifier is added so the dojutsu speed is reconciled against it.
        ShinobiBuildSystem.reconcileDojutsuMovementSpeed(entity);
    }

    /**
     * Both unlock ids are required; lacking either one blocks the cast, and in onPlayerTick it
     * ends an active mode.
     */
    private static boolean hasRequiredUnlocks(ServerPlayerEntity player) {
        return ShinobiUnlockService.hasUnlock(player, "iceeramen:byakugan_evolved")
                && ShinobiUnlockService.hasUnlock(player, "iceeramen:tenseigan_chakra_mode_unlock");
    }

    /**
     * Excludes null sources, soul removal, frog punches, three fixed vanilla sources, and any
     * source for which func_76357_e() returns true, so those hits take full damage.
     */
    private static boolean canReduceDamage(final DamageSource source) {
        return source != null
                && !ElementalJutsuDamage.isSoulRemoval(source)
                && !FrogKumiteSystem.isPunch(source, null)
                && source != DamageSource.field_76380_i
                && source != DamageSource.field_76366_f
                && source != DamageSource.field_76369_e
                && !source.func_76357_e();
    }

    /**
     * Returns early for entities with no movement speed attribute. When a stale copy with the same
     * id exists, it is removed before the new one is added.
     */
    private static void applyMovementSpeed(final LivingEntity player) {
        final ModifiableAttributeInstance attribute = player.func_110148_a(Attributes.field_233821_d_);
        if (attribute == null)
            return;
        final AttributeModifier existing = attribute.func_111127_a(MOVEMENT_SPEED_MODIFIER_ID);
        if (isExactMovementSpeedModifier(existing))
            return;
        // Remove any stale copy of this system's modifier before adding the current one.
        attribute.func_188479_b(MOVEMENT_SPEED_MODIFIER_ID);
        attribute.func_233769_c_(new AttributeModifier(
                MOVEMENT_SPEED_MODIFIER_ID,
                "Tenseigan Chakra Mode Movement Speed",
                MOVEMENT_SPEED_BONUS,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Null-safe and idempotent; it removes only the modifier with this system's id.
     */
    private static void removeMovementSpeed(final LivingEntity player) {
        if (player == null)
            return;
        final ModifiableAttributeInstance attribute = player.func_110148_a(Attributes.field_233821_d_);
        if (attribute != null) {
            attribute.func_188479_b(MOVEMENT_SPEED_MODIFIER_ID);
        }
    }

    private static void activateVisualStatus(final LivingEntity player) {
        // Starts the status under REQUIREMENT_ID and sends the active visual right away.
        StatusController.activate(player, REQUIREMENT_ID, -1,
                0, REQUIREMENT_ID);
        sendVisual(player, true);
    }

    private static void clearVisualStatus(final LivingEntity player, final boolean syncVisual) {
        // The inactive visual is sent only when the status was actually on, so the once-a-second
        // sweep of inactive entities does not send packets on every pass.
        final boolean wasActive = StatusController.isActive(player, REQUIREMENT_ID);
        StatusController.clear(player, REQUIREMENT_ID);
        if (syncVisual && wasActive) {
            sendVisual(player, false);
        }
    }

    private static void sendVisual(final LivingEntity player, final boolean active) {
        // Skips the packet on the client side and for an entity whose id is not yet positive.
        if (player.field_70170_p != null && !player.field_70170_p.field_72995_K && player.func_145782_y() > 0) {
            IceeMenuNetwork.sendStatusVisual(player, REQUIREMENT_ID, active, 0);
        }
    }

    /**
     * Every 10 ticks, sweeps orphaned rebirth reservations while any orb is reserved.
     */
    private static void reconcileRebirthReservations(final LivingEntity owner) {
        if (owner.field_70173_aa % 10 == 0
                && TenseiganTruthSeekingOrbSystem.getReservedMask(owner) != 0) {
            TenseiganRebirthJutsuCastHelper.reconcileOrphanedReservations(owner);
        }
    }

    /**
     * Tears down everything this mode owns, in a fixed order: rebirth casts, the state compound,
     * orbs, the speed modifier, then dojutsu speed and the visual. It is null-safe and applies no
     * cooldown.
     */
    private static void clearLocalState(final LivingEntity player, final boolean syncVisual) {
        if (player == null)
            return;
        // Rebirth casts are only cancelled when the entity is in a server world.
        if (player.field_70170_p instanceof ServerWorld) {
            TenseiganRebirthJutsuCastHelper.cancelAllImmediately(player);
            GoldenWheelRebirthCastHelper.cancelGoldenWheelImmediately(player);
        }
        // Delete the stored mode state so a later activation starts from a fresh clock.
        player.getPersistentData().func_82580_o(ACTIVE_STATE_KEY);
        TenseiganTruthSeekingOrbSystem.clear(player);
        removeMovementSpeed(player);
        // Re-evaluate dojutsu movement speed now that this modifier is gone.
        ShinobiBuildSystem.reconcileDojutsuMovementSpeed(player);
        clearVisualStatus(player, syncVisual);
    }

    /**
     * Returns null when there is no state. Any shape error, including a wrong tag type or a
     * RuntimeException from fromNbt, triggers a full clearLocalState with a visual sync, then
     * returns null.
     */
    private static ModeState readStateFailClosed(final LivingEntity entity) {
        if (entity == null)
            return null;
        final CompoundNBT data = entity.getPersistentData();
        // A missing key is the normal inactive case and returns null without clearing anything.
        if (!data.func_74764_b(ACTIVE_STATE_KEY))
            return null;
        try {
            if (!data.func_150297_b(ACTIVE_STATE_KEY, TAG_COMPOUND)) {
                throw new IllegalStateException("Tenseigan Chakra Mode state must be a compound tag.");
            }
            return ModeState.fromNbt(data.func_74775_l(ACTIVE_STATE_KEY));
        } catch (RuntimeException malformedState) {
            clearLocalState(entity, true);
            return null;
        }
    }

    /**
     * Replaces the whole compound, so callers must pass a complete state built from the previous
     * one.
     */
    private static void writeState(final LivingEntity player, final ModeState state) {
        player.getPersistentData().func_218657_a(ACTIVE_STATE_KEY, state.toNbt());
    }

    /**
     * Throws unless the registry holds this id with slot type "mode"; both toggling and the
     * cooldown path depend on it.
     */
    private static JutsuRequirement requireRequirement() {
        final JutsuRequirement requirement = JutsuRequirementRegistry.get(REQUIREMENT_ID);
        if (requirement == null || !"mode".equals(requirement.getSlotType())) {
            throw new IllegalStateException("Missing live Tenseigan Chakra Mode requirement.");
        }
        return requirement;
    }

    /**
     * Throws IllegalArgumentException for a null player, a player with no world, or a client-side
     * world.
     */
    private static void requireServerPlayer(final ServerPlayerEntity player, final String source) {
        if (player == null
                || player.field_70170_p == null
                || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(source + " requires a server player with a world.");
        }
    }

    /**
     * Same guard as requireServerPlayer, for any living entity.
     */
    private static void requireServerLiving(final LivingEntity entity, final String source) {
        if (entity == null
                || entity.field_70170_p == null
                || entity.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(source + " requires a server living entity with a world.");
        }
    }

    /**
     * An immutable snapshot of the stored state; the with-methods return new copies, and the
     * caller must write them back.
     */
    private static final class ModeState {
        private final long activationTick;
        private final long visualSeed;
        private final int slot;
        private final long nextRegenTick;

        private ModeState(final long activationTick, final long visualSeed, final int slot,
                final long nextRegenTick) {
            this.activationTick = activationTick;
            this.visualSeed = visualSeed;
            this.slot = slot;
            this.nextRegenTick = nextRegenTick;
        }

        /**
         * Writes the version and requirement id along with the four data fields; fromNbt checks
         * all of them.
         */
        private CompoundNBT toNbt() {
            final CompoundNBT state = new CompoundNBT();
            state.func_74768_a(VERSION_KEY, STATE_SCHEMA_VERSION);
            state.func_74778_a(REQUIREMENT_KEY, REQUIREMENT_ID);
            state.func_74772_a(ACTIVATION_TICK_KEY, activationTick);
            state.func_74772_a(VISUAL_SEED_KEY, visualSeed);
            state.func_74768_a(SLOT_KEY, slot);
            state.func_74772_a(NEXT_REGEN_TICK_KEY, nextRegenTick);
            return state;
        }

        /**
         * Each field is checked for presence and type before it is read. The version and id must
         * match, both ticks must be non-negative and the slot must pass isModeSlot. Any failure
         * throws IllegalStateException, which readStateFailClosed turns into a full clear.
         */
        private static ModeState fromNbt(final CompoundNBT state) {
            requireTag(state, VERSION_KEY, TAG_INT);
            requireTag(state, REQUIREMENT_KEY, TAG_STRING);
            requireTag(state, ACTIVATION_TICK_KEY, TAG_LONG);
            requireTag(state, VISUAL_SEED_KEY, TAG_LONG);
            requireTag(state, SLOT_KEY, TAG_INT);
            requireTag(state, NEXT_REGEN_TICK_KEY, TAG_LONG);
            if (state.func_74762_e(VERSION_KEY) != STATE_SCHEMA_VERSION
                    || !REQUIREMENT_ID.equals(state.func_74779_i(REQUIREMENT_KEY))) {
                throw new IllegalStateException("Invalid Tenseigan Chakra Mode state identity.");
            }
            final long activationTick = state.func_74763_f(ACTIVATION_TICK_KEY);
            final long nextRegenTick = state.func_74763_f(NEXT_REGEN_TICK_KEY);
            if (activationTick < 0L || nextRegenTick < 0L) {
                throw new IllegalStateException("Tenseigan Chakra Mode state ticks cannot be negative.");
            }
            final int slot = state.func_74762_e(SLOT_KEY);
            if (!ShinobiBuildSystem.isModeSlot(slot)) {
                throw new IllegalStateException(
                        "Tenseigan Chakra Mode state contains invalid slot " + slot + ".");
            }
            return new ModeState(activationTick, state.func_74763_f(VISUAL_SEED_KEY), slot, nextRegenTick);
        }

        private ModeState withNextRegenTick(final long nextTick) {
            return new ModeState(activationTick, visualSeed, slot, nextTick);
        }

        /**
         * Restarts activation at now and schedules the next regen one interval later, keeping the
         * seed and slot; e.g. now 500 gives 500 and 600.
         */
        private ModeState withRepairedClock(final long now) {
            return new ModeState(now, visualSeed, slot, now + REGEN_INTERVAL_TICKS);
        }

        /**
         * A missing key or a key holding the wrong type both fail this check.
         */
        private static void requireTag(final CompoundNBT state, final String key, final int type) {
            if (!state.func_150297_b(key, type)) {
                throw new IllegalStateException(
                        "Tenseigan Chakra Mode state is missing typed field '" + key + "'.");
            }
        }
    }
}
