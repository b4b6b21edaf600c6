/*
 * Runs Sage Mode for players and NPCs from a fixed table of five definitions, keeping each
 * entity's active mode as a versioned compound in its persistent data. Activation goes through
 * toggleMode for players or activateForNpc for other entities, and both call startMode, which
 * writes the state, turns on the visual status and adds the movement-speed modifier. Every read
 * goes through readStateFailClosed, which deletes malformed data and strips the speed and visual
 * side effects before reporting no mode. Server update ticks re-validate the mode, repair an
 * inconsistent clock, refresh speed and visuals and schedule regeneration, while hurt events scale
 * damage by the definition's resistance. Death, logout, dimension travel, cloning, respawn and
 * login each end or clear the mode.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Owns operational Sage Mode state, limits, and shutdown.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SageModeSystem {

    /**
     * Each requirement id is used in three places: as a key into BY_ID, as the id looked up in
     * JutsuRequirementRegistry, and as the StatusController status id for the mode's visual
     * effect.
     */
    public static final String IMPERFECT_TOAD_REQUIREMENT_ID
            = "sage_imperfect_toad";
    public static final String PERFECT_TOAD_REQUIREMENT_ID
            = "sage_perfect_toad";
    public static final String SNAKE_REQUIREMENT_ID = "sage_snake";
    public static final String HASHIRAMA_REQUIREMENT_ID = "sage_hashirama";
    public static final String DRAGON_REQUIREMENT_ID = "sage_dragon";

    public static final double ACTIVATION_COST = 0D;
    /**
     * Fixed cooldown put on the stored mode slot when a player's mode ends with applyCooldown set;
     * at 20 ticks per second this is four minutes.
     */
    public static final int END_COOLDOWN_TICKS = 4800;
    /**
     * fromNbt rejects any other version, so state written under a different schema is discarded
     * rather than reinterpreted.
     */
    public static final int STATE_SCHEMA_VERSION = 1;

    /**
     * Entity persistent-data key holding the whole state compound; the keys below name the fields
     * inside that compound.
     */
    private static final String ACTIVE_STATE_KEY = "iceeramen_sage_mode_state";
    private static final String VERSION_KEY = "version";
    private static final String REQUIREMENT_KEY = "requirement";
    private static final String ACTIVATION_TICK_KEY = "activation_tick";
    private static final String VISUAL_SEED_KEY = "visual_seed";
    private static final String SLOT_KEY = "slot";
    private static final String NEXT_REGEN_TICK_KEY = "next_regen_tick";
    /**
     * NBT type ids for int, long, string and compound, passed to the typed presence checks so that
     * a field with the wrong type counts as missing.
     */
    private static final int TAG_INT = 3;
    private static final int TAG_LONG = 4;
    private static final int TAG_STRING = 8;
    private static final int TAG_COMPOUND = 10;

    /**
     * A fixed UUID lets applyMovementSpeed and removeMovementSpeed find and replace the same
     * modifier across ticks, including after the entity is saved and reloaded.
     */
    private static final UUID MOVEMENT_SPEED_MODIFIER_ID
            = UUID.fromString("90875e63-032d-4d9a-bef5-8dff9154b9c1");

    /**
     * Insertion order is kept, so definitions(), the visual-clearing loop and the tracking sync
     * all run in the order of the static block below.
     */
    private static final Map<String, Definition> BY_ID
            = new LinkedHashMap<>();

    static {
        // Arguments in order: requirement id, display name, unlock id, speed bonus (a
        // MULTIPLY_TOTAL modifier), damage resistance fraction, and regeneration interval in
        // ticks. For example, the Dragon entry multiplies total speed by 2.5, scales damage by 0.9
        // and heals every 80 ticks.
        register(new Definition(
                IMPERFECT_TOAD_REQUIREMENT_ID,
                "Imperfect Toad Sage",
                "iceeramen:imperfect_toad_unlock",
                0.75D,
                0.04D,
                160));
        register(new Definition(
                PERFECT_TOAD_REQUIREMENT_ID,
                "Perfect Toad Sage",
                "iceeramen:toad_sage_mode_unlock",
                1D,
                0.06D,
                120));
        register(new Definition(
                SNAKE_REQUIREMENT_ID,
                "Snake Sage",
                "iceeramen:snake_sage_mode_unlock",
                0.85D,
                0.05D,
                140));
        register(new Definition(
                HASHIRAMA_REQUIREMENT_ID,
                "Hashirama Sage",
                "iceeramen:hashirama_sage_mode_unlock",
                1.25D,
                0.08D,
                100));
        register(new Definition(
                DRAGON_REQUIREMENT_ID,
                "Dragon Sage",
                "iceeramen:become_the_dragon",
                1.5D,
                0.1D,
                80));
    }

    private SageModeSystem() {
    }

    /**
     * Copies the values into a new list before wrapping it, so callers get an unmodifiable
     * snapshot and cannot change the registry.
     */
    public static List<Definition> definitions() {
        return Collections.unmodifiableList(new ArrayList<>(BY_ID.values()));
    }

    /**
     * Null-tolerant lookup: a null or unregistered id gives null, and isSageMode builds on this.
     */
    public static Definition getDefinition(String requirementId) {
        return requirementId == null ? null : BY_ID.get(requirementId);
    }

    /**
     * Throwing variant used wherever an unknown id is a programming error, including while parsing
     * stored state.
     */
    public static Definition requireDefinition(String requirementId) {
        Definition definition = getDefinition(requirementId);
        if (definition == null) {
            throw new IllegalArgumentException(
                    "Unknown Sage Mode requirement: " + requirementId + ".");
        }
        return definition;
    }

    public static boolean isSageMode(String requirementId) {
        return getDefinition(requirementId) != null;
    }

    public static UUID getMovementSpeedModifierId() {
        return MOVEMENT_SPEED_MODIFIER_ID;
    }

    /**
     * Player entry point. If this mode is already active it ends it with cooldown. Otherwise it
     * checks the unlock, pays the chakra cost of the live requirement, clears other active modes
     * and starts this one. It returns false with nothing changed when the unlock is missing or
     * chakra cannot be paid, and it throws for an unknown id or a slot other than the mode slot.
     */
    public static boolean toggleMode(JutsuCastContext context,
            String requirementId) {
        Definition definition = requireDefinition(requirementId);
        JutsuCastContext castContext = JutsuCastContext.require(
                context,
                definition.getDisplayName() + " cast",
                requirementId);
        ServerPlayerEntity player = castContext.getPlayer();
        if (!ShinobiBuildSystem.isModeSlot(castContext.getSlot())) {
            throw new IllegalArgumentException(
                    definition.getDisplayName()
                            + " must be assigned to the mode slot.");
        }

        // The active check comes before the unlock check, so a player can still switch a mode off
        // after losing its unlock.
        if (isActiveMode(player, requirementId)) {
            return endActiveMode(player, true);
        }
        if (!definition.isUnlockedFor(player)) {
            ShinobiUnlockService.message(
                    player,
                    definition.getDisplayName()
                            + " has not been earned from a Sage Mode Store roll or its hourly Sage boss's "
                            + "1%"
                            + " reward roll.");
            return false;
        }

        // Throws before any chakra is spent if the registry has no live requirement of slot type
        // "mode" for this id.
        JutsuRequirement requirement = requireModeRequirement(requirementId);
        if (!castContext.spendChakra(requirement.getChakraCost())) {
            return false;
        }

        // Other modes are cleared only after payment succeeds, so a failed payment leaves whatever
        // was running untouched.
        JutsuCombatService.clearOtherActiveModes(player, requirementId);
        startMode(player, definition, castContext.getSlot());
        return true;
    }

    /**
     * Starts Sage Mode for a non-player entity, using synthetic slot zero.
     */
    public static boolean activateForNpc(LivingEntity entity,
            String requirementId) {
        Definition definition = requireDefinition(requirementId);
        requireServerLiving(entity, "NPC Sage Mode activation");
        if (entity instanceof PlayerEntity) {
            throw new IllegalArgumentException(
                    "NPC Sage Mode activation cannot be used for a player.");
        }
        // Drops any previous state and modifier before starting. Visuals cleared here are
        // synced.
        clearActiveMode(entity, true);
        // Slot zero matches the non-player slot rule enforced both in startMode and when the state
        // is read back in fromNbt.
        startMode(entity, definition, 0);
        return true;
    }

    public static boolean isActive(LivingEntity entity) {
        return getActiveDefinition(entity) != null;
    }

    public static boolean isActiveMode(LivingEntity entity,
            String requirementId) {
        Definition active = getActiveDefinition(entity);
        return active != null && active.getRequirementId()
                .equals(requirementId);
    }

    /**
     * Even a read-only query goes through the fail-closed reader, so calling this on malformed
     * data deletes the data and removes the speed and visual side effects.
     */
    public static Definition getActiveDefinition(LivingEntity entity) {
        ModeState state = readStateFailClosed(entity);
        return state == null ? null : state.definition;
    }

    /**
     * With no stored state it returns false but still removes the speed modifier and every Sage
     * visual, which cleans up leftovers. The cooldown goes to the slot recorded at activation, not
     * to whatever slot the player has now.
     */
    public static boolean endActiveMode(ServerPlayerEntity player,
            boolean applyCooldown) {
        requireServerLiving(player, "Sage Mode deactivation");
        ModeState state = readStateFailClosed(player);
        if (state == null) {
            removeMovementSpeed(player);
            clearVisualStatuses(player, "");
            return false;
        }
        // The state was read before this clear, which keeps its slot and definition available for
        // the cooldown call below.
        clearActiveMode(player, true);
        if (applyCooldown) {
            JutsuCombatService.setModernCooldownFixed(
                    player,
                    state.slot,
                    requireModeRequirement(state.definition.requirementId),
                    END_COOLDOWN_TICKS);
        }
        return true;
    }

    /**
     * Ends any active mode other than the allowed one. A null allowed id never matches, so in that
     * case any active mode is ended with cooldown.
     */
    public static boolean forceEndUnless(ServerPlayerEntity player,
            String allowedRequirementId) {
        Definition active = getActiveDefinition(player);
        if (active == null || active.requirementId.equals(allowedRequirementId)) {
            return false;
        }
        return endActiveMode(player, true);
    }

    /**
     * Scales damage by one minus the fraction; for example, 10 damage with resistance 0.1 becomes
     * 9.0. It throws on negative or non-finite damage and on a fraction outside [0, 1).
     */
    public static float applyResistance(float incomingDamage,
            double resistanceFraction) {
        if (!Float.isFinite(incomingDamage) || incomingDamage < 0F) {
            throw new IllegalArgumentException(
                    "Sage Mode damage must be finite and non-negative: "
                            + incomingDamage + ".");
        }
        if (!Double.isFinite(resistanceFraction)
                || resistanceFraction < 0D || resistanceFraction >= 1D) {
            throw new IllegalArgumentException(
                    "Sage Mode resistance must be in [0, 1): "
                            + resistanceFraction + ".");
        }
        return (float) ((double) incomingDamage
                * (1D - resistanceFraction));
    }

    /**
     * Returns the first scheduled tick after {@code now}. Missed intervals are
     * skipped so a long tick stall cannot heal in a burst.
     */
    public static long advanceNextRegenTick(long previousTick, long now,
            int intervalTicks) {
        if (previousTick < 0L || now < 0L || intervalTicks <= 0) {
            throw new IllegalArgumentException(
                    "Sage Mode regeneration schedule requires non-negative ticks "
                            + "and a positive interval.");
        }
        // The next tick is still in the future, so the schedule is returned unchanged.
        if (previousTick > now) {
            return previousTick;
        }
        // Counts whole intervals passed, plus one, so the result lands strictly after now. For
        // example, previous 100, now 250 and interval 80 give (150 / 80) + 1 = 2 intervals and a
        // next tick of 260. When now equals previous, the result is previous + interval.
        long intervals
                = ((now - previousTick) / (long) intervalTicks) + 1L;
        long advanced = previousTick + intervals * (long) intervalTicks;
        // A sum that overflows past Long.MAX_VALUE wraps negative and is clamped back to the
        // largest long.
        return advanced < 0L ? Long.MAX_VALUE : advanced;
    }

    /**
     * Server-side per-tick upkeep for every living entity. Each step below can end the mode,
     * rewrite the stored state or heal.
     */
    @SubscribeEvent
    public static void onLivingUpdate(
            LivingEvent.LivingUpdateEvent event) {
        LivingEntity living = event.getEntityLiving();
        if (living == null || living.field_70170_p == null
                || living.field_70170_p.field_72995_K) {
            return;
        }
        ModeState state = readStateFailClosed(living);
        if (state == null) {
            // With no mode active, leftover modifiers and visuals are swept only when the entity's
            // tick count is a multiple of 20, which keeps this path cheap for the many entities
            // without Sage Mode.
            if (living.field_70173_aa % 20 == 0) {
                removeMovementSpeed(living);
                clearVisualStatuses(living, "");
            }
            return;
        }
        // If the entity fails any of these three status checks, the state is dropped without a
        // cooldown.
        if (!living.func_70089_S() || living.field_70128_L
                || living.func_175149_v()) {
            clearActiveMode(living, true);
            return;
        }
        // A player must still hold the unlock and still have this same mode in combat slot 7.
        // Otherwise the mode ends with the normal cooldown.
        if (living instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) living;
            if (!state.definition.isUnlockedFor(player)
                    || !state.definition.requirementId.equals(
                            ShinobiBuildSystem.getCombatSlot(player, 7))) {
                endActiveMode(player, true);
                return;
            }
        }

        // Clamping at zero keeps every tick value written below non-negative, which fromNbt
        // requires.
        long now = Math.max(0L, living.field_70170_p.func_82737_E());
        // Repairs a clock that disagrees with the world time: an activation tick in the future, or
        // a next-regen tick more than one interval ahead. For example, with interval 80, now 1000
        // and a stored next tick of 5000 (more than 1080), the state is rewritten with activation
        // 1000 and next regen 1080.
        if (state.activationTick > now
                || state.nextRegenTick
                        > now + (long) state.definition.regenIntervalTicks) {
            state = state.withRepairedClock(now);
            writeState(living, state);
        }
        // Turns the visual status back on if anything cleared it while the mode stayed active.
        if (!StatusController.isActive(living, state.definition.requirementId)) {
            activateVisualStatus(living, state.definition.requirementId);
        }

        // Re-asserts speed once every 20 ticks; applyMovementSpeed returns early when the right
        // modifier is already present.
        if (living.field_70173_aa % 20 == 0) {
            applyMovementSpeed(living, state.definition);
        }
        // Heals only a living, injured entity, but the schedule advances even at full health, so
        // regeneration cannot bank up while the entity is unhurt.
        if (now >= state.nextRegenTick) {
            if (living.func_110143_aJ() > 0F
                    && living.func_110143_aJ() < living.func_110138_aP()) {
                ServerHealingService.healModeRegeneration(
                        living,
                        ServerHealingService.Source.SAGE_MODE_REGENERATION);
            }
            writeState(living, state.withNextRegenTick(
                    advanceNextRegenTick(
                            state.nextRegenTick,
                            now,
                            state.definition.regenIntervalTicks)));
        }
    }

    /**
     * Lowest priority and no cancelled events means the resistance scales the amount left after
     * other handlers have run. Sources rejected by canReduceDamage pass through at full strength.
     */
    @SubscribeEvent(
            priority = EventPriority.LOWEST,
            receiveCanceled = false)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntityLiving();
        // Amounts of zero or below are skipped, which also keeps applyResistance from throwing on
        // a negative amount.
        if (victim == null || victim.field_70170_p == null
                || victim.field_70170_p.field_72995_K
                || event.isCanceled() || event.getAmount() <= 0F
                || !canReduceDamage(event.getSource())) {
            return;
        }
        Definition definition = getActiveDefinition(victim);
        if (definition != null) {
            event.setAmount(applyResistance(
                    event.getAmount(),
                    definition.resistanceFraction));
        }
    }

    /**
     * Death drops the state without a cooldown, on the server side only.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity living = event.getEntityLiving();
        if (living != null && living.field_70170_p != null
                && !living.field_70170_p.field_72995_K) {
            clearActiveMode(living, true);
        }
    }

    /**
     * Logging out ends the mode with the normal cooldown applied.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(
            PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            endActiveMode((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    /**
     * Players leaving a dimension end the mode with cooldown. Other living entities have it
     * cleared without one.
     */
    @SubscribeEvent(
            priority = EventPriority.LOWEST,
            receiveCanceled = false)
    public static void onEntityTravelToDimension(
            EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayerEntity) {
            endActiveMode((ServerPlayerEntity) event.getEntity(), true);
        } else if (event.getEntity() instanceof LivingEntity) {
            clearActiveMode((LivingEntity) event.getEntity(), true);
        }
    }

    /**
     * Fires after the travel event above; if the mode was already ended there, this call finds no
     * state, returns false and only sweeps leftovers.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            endActiveMode((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    /**
     * Clears both the old and the new player entity without cooldown, so neither carries Sage
     * state or side effects forward.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayerEntity) {
            clearActiveMode((ServerPlayerEntity) event.getOriginal(), true);
        }
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            clearActiveMode((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    /**
     * Respawn clears any state without cooldown.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(
            PlayerEvent.PlayerRespawnEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            clearActiveMode((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    /**
     * Clearing at login means state saved with the player never resumes after reconnecting.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(
            PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            clearActiveMode((ServerPlayerEntity) event.getPlayer(), true);
        }
    }

    /**
     * When a player starts tracking a living entity, it sends that viewer one visual packet per
     * definition: on for the active mode and off for all the others. This gives a newly tracking
     * client the full set of states.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)
                || !(event.getTarget() instanceof LivingEntity)) {
            return;
        }
        ServerPlayerEntity viewer = (ServerPlayerEntity) event.getPlayer();
        LivingEntity target = (LivingEntity) event.getTarget();
        Definition active = getActiveDefinition(target);
        for (Definition definition : BY_ID.values()) {
            IceeMenuNetwork.sendStatusVisualTo(
                    viewer,
                    target,
                    definition.requirementId,
                    active != null && active.requirementId
                            .equals(definition.requirementId),
                    0);
        }
    }

    /**
     * Checks the slot rules (mode slot for players, zero for everyone else), then stores the state
     * with a random visual seed and the first regeneration one interval after activation. After
     * writing the state, it clears other Sage visuals while keeping this one, so an existing
     * status for the same id is not switched off and back on. It then activates the visual and
     * applies speed.
     */
    private static void startMode(LivingEntity entity, Definition definition,
            int slot) {
        requireServerLiving(entity, "Sage Mode activation");
        if (entity instanceof ServerPlayerEntity
                && !ShinobiBuildSystem.isModeSlot(slot)) {
            throw new IllegalArgumentException(
                    "Player Sage Mode activation requires the mode slot.");
        }
        if (!(entity instanceof ServerPlayerEntity) && slot != 0) {
            throw new IllegalArgumentException(
                    "NPC Sage Mode activation uses synthetic slot zero.");
        }
        long now = Math.max(0L, entity.field_70170_p.func_82737_E());
        ModeState state = new ModeState(
                definition,
                now,
                entity.func_70681_au().nextLong(),
                slot,
                now + (long) definition.regenIntervalTicks);
        writeState(entity, state);
        clearVisualStatuses(entity, definition.requirementId);
        activateVisualStatus(entity, definition.requirementId);
        applyMovementSpeed(entity, definition);
    }

    /**
     * Null-tolerant teardown with no cooldown. It removes the stored state, the speed modifier and
     * every Sage visual, and syncVisuals decides whether off packets are sent.
     */
    private static void clearActiveMode(LivingEntity entity,
            boolean syncVisuals) {
        if (entity == null) {
            return;
        }
        entity.getPersistentData().func_82580_o(ACTIVE_STATE_KEY);
        removeMovementSpeed(entity);
        clearVisualStatuses(entity, "", syncVisuals);
    }

    /**
     * Damage is not reduced for a null source, for the three listed DamageSource constants, or for
     * any source on which func_76357_e returns true.
     */
    private static boolean canReduceDamage(DamageSource source) {
        return source != null
                && source != DamageSource.field_76380_i
                && source != DamageSource.field_76366_f
                && source != DamageSource.field_76369_e
                && !source.func_76357_e();
    }

    /**
     * Does nothing when a modifier with the same amount (within 1e-7) and the MULTIPLY_TOTAL
     * operation is already present. Otherwise it removes and re-adds the modifier, so switching
     * modes replaces the old bonus. For example, Snake's 0.85 multiplies total speed by 1.85.
     */
    private static void applyMovementSpeed(LivingEntity entity,
            Definition definition) {
        ModifiableAttributeInstance attribute = entity.func_110148_a(
                Attributes.field_233821_d_);
        if (attribute == null) {
            return;
        }
        AttributeModifier existing = attribute.func_111127_a(
                MOVEMENT_SPEED_MODIFIER_ID);
        if (existing != null
                && Math.abs(existing.func_111164_d() - definition.speedBonus)
                        < 0.0000001D
                && existing.func_220375_c()
                        == AttributeModifier.Operation.MULTIPLY_TOTAL) {
            return;
        }
        attribute.func_188479_b(MOVEMENT_SPEED_MODIFIER_ID);
        attribute.func_233769_c_(new AttributeModifier(
                MOVEMENT_SPEED_MODIFIER_ID,
                "Sage Mode Movement Speed",
                definition.speedBonus,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Null-tolerant; an entity without the movement-speed attribute is left as it is.
     */
    private static void removeMovementSpeed(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        ModifiableAttributeInstance attribute = entity.func_110148_a(
                Attributes.field_233821_d_);
        if (attribute != null) {
            attribute.func_188479_b(MOVEMENT_SPEED_MODIFIER_ID);
        }
    }

    /**
     * Registers the status with StatusController and then broadcasts an on packet for it.
     */
    private static void activateVisualStatus(LivingEntity entity,
            String requirementId) {
        StatusController.activate(
                entity,
                requirementId,
                -1,
                0,
                "sage_mode");
        sendStatusVisual(entity, requirementId, true);
    }

    /**
     * Default overload always sends packets for visuals it turns off.
     */
    private static void clearVisualStatuses(LivingEntity entity,
            String allowedRequirementId) {
        clearVisualStatuses(entity, allowedRequirementId, true);
    }

    /**
     * Clears every Sage status except allowedRequirementId. Since no definition id can be empty,
     * passing "" clears all of them. Off packets go only for statuses that were active, which
     * avoids redundant traffic.
     */
    private static void clearVisualStatuses(LivingEntity entity,
            String allowedRequirementId, boolean syncVisuals) {
        for (Definition definition : BY_ID.values()) {
            if (definition.requirementId.equals(allowedRequirementId)) {
                continue;
            }
            boolean wasActive = StatusController.isActive(
                    entity, definition.requirementId);
            StatusController.clear(entity, definition.requirementId);
            if (syncVisuals && wasActive) {
                sendStatusVisual(entity, definition.requirementId, false);
            }
        }
    }

    /**
     * Sends only from the server side and only for entities whose id is positive.
     */
    private static void sendStatusVisual(LivingEntity entity,
            String statusId, boolean active) {
        if (entity.field_70170_p != null && !entity.field_70170_p.field_72995_K
                && entity.func_145782_y() > 0) {
            IceeMenuNetwork.sendStatusVisual(
                    entity,
                    statusId,
                    active,
                    0);
        }
    }

    /**
     * The live registry must hold this id with slot type "mode". Otherwise an
     * IllegalStateException is thrown, which fails a cast or a cooldown call.
     */
    private static JutsuRequirement requireModeRequirement(
            String requirementId) {
        JutsuRequirement requirement = JutsuRequirementRegistry.get(
                requirementId);
        if (requirement == null
                || !"mode".equals(
                        requirement.getSlotType())) {
            throw new IllegalStateException(
                    "Missing live Sage Mode requirement: "
                            + requirementId + ".");
        }
        return requirement;
    }

    /**
     * No stored key means no mode and no side effects. A wrong tag type, missing field,
     * unsupported version, unknown id, negative tick or bad slot throws inside the try, and any
     * RuntimeException there deletes the key, strips speed and visuals and reports no mode.
     */
    private static ModeState readStateFailClosed(
            LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        CompoundNBT data = entity.getPersistentData();
        if (!data.func_74764_b(ACTIVE_STATE_KEY)) {
            return null;
        }
        try {
            if (!data.func_150297_b(ACTIVE_STATE_KEY, TAG_COMPOUND)) {
                throw new IllegalStateException(
                        "Sage Mode state must be a compound tag.");
            }
            return ModeState.fromNbt(
                    data.func_74775_l(ACTIVE_STATE_KEY),
                    entity instanceof ServerPlayerEntity);
        } catch (RuntimeException malformedState) {
            data.func_82580_o(ACTIVE_STATE_KEY);
            removeMovementSpeed(entity);
            clearVisualStatuses(entity, "");
            return null;
        }
    }

    /**
     * Replaces the whole stored compound each time, so every write must carry all the fields from
     * the ModeState.
     */
    private static void writeState(LivingEntity entity, ModeState state) {
        entity.getPersistentData().func_218657_a(ACTIVE_STATE_KEY, state.toNbt());
    }

    /**
     * Guard used by every path that changes state; it throws for a null entity, one without a
     * world, or a client-side world.
     */
    private static void requireServerLiving(LivingEntity entity,
            String source) {
        if (entity == null || entity.field_70170_p == null
                || entity.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(
                    source + " requires a server living entity with a world.");
        }
    }

    /**
     * A duplicate id throws inside the static initializer, and then the class fails to load.
     */
    private static void register(Definition definition) {
        if (BY_ID.put(definition.requirementId, definition) != null) {
            throw new IllegalStateException(
                    "Duplicate Sage Mode definition: "
                            + definition.requirementId + ".");
        }
    }

    /** Immutable trusted mode definition. */
    public static final class Definition {

        private final String requirementId;
        private final String displayName;
        private final String unlockId;
        /**
         * Amount of a MULTIPLY_TOTAL modifier, so total speed is multiplied by 1 + speedBonus.
         */
        private final double speedBonus;
        /**
         * Share of incoming damage removed, kept in [0, 1) by the constructor so that damage is
         * never fully negated.
         */
        private final double resistanceFraction;
        /**
         * Ticks between regeneration attempts, which must be positive because advanceNextRegenTick
         * divides by this value.
         */
        private final int regenIntervalTicks;

        /**
         * Rejects null or empty ids and names, negative or non-finite speed, resistance outside
         * [0, 1), and a non-positive interval.
         */
        private Definition(String requirementId, String displayName,
                String unlockId, double speedBonus,
                double resistanceFraction, int regenIntervalTicks) {
            if (requirementId == null || requirementId.isEmpty()
                    || displayName == null || displayName.isEmpty()
                    || unlockId == null || unlockId.isEmpty()) {
                throw new IllegalArgumentException(
                        "Sage Mode definition requires stable ids and a "
                                + "display name.");
            }
            if (!Double.isFinite(speedBonus) || speedBonus < 0D
                    || !Double.isFinite(resistanceFraction)
                    || resistanceFraction < 0D
                    || resistanceFraction >= 1D
                    || regenIntervalTicks <= 0) {
                throw new IllegalArgumentException(
                        "Sage Mode definition contains invalid balance values.");
            }
            this.requirementId = requirementId;
            this.displayName = displayName;
            this.unlockId = unlockId;
            this.speedBonus = speedBonus;
            this.resistanceFraction = resistanceFraction;
            this.regenIntervalTicks = regenIntervalTicks;
        }

        public String getRequirementId() {
            return requirementId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getUnlockId() {
            return unlockId;
        }

        public double getSpeedBonus() {
            return speedBonus;
        }

        public double getResistanceFraction() {
            return resistanceFraction;
        }

        public int getRegenIntervalTicks() {
            return regenIntervalTicks;
        }

        /**
         * Private, so callers outside this class check unlocks through toggleMode and the tick
         * handler instead of calling this directly.
         */
        private boolean isUnlockedFor(ServerPlayerEntity player) {
            return ShinobiUnlockService.hasUnlock(player, unlockId);
        }
    }

    /**
     * Immutable snapshot of one entity's active mode. Changes are made by building a new instance
     * and writing it back with writeState.
     */
    private static final class ModeState {

        private final Definition definition;
        private final long activationTick;
        /**
         * Drawn from the entity's random source at start, then persisted and carried through every
         * copy.
         */
        private final long visualSeed;
        /**
         * Mode slot for players and zero for other entities, the slot that later receives the end
         * cooldown.
         */
        private final int slot;
        private final long nextRegenTick;

        private ModeState(Definition definition, long activationTick,
                long visualSeed, int slot, long nextRegenTick) {
            this.definition = definition;
            this.activationTick = activationTick;
            this.visualSeed = visualSeed;
            this.slot = slot;
            this.nextRegenTick = nextRegenTick;
        }

        /**
         * Writes all six fields with their typed setters, which is the layout fromNbt checks field
         * by field.
         */
        private CompoundNBT toNbt() {
            CompoundNBT state = new CompoundNBT();
            state.func_74768_a(VERSION_KEY, STATE_SCHEMA_VERSION);
            state.func_74778_a(REQUIREMENT_KEY, definition.requirementId);
            state.func_74772_a(ACTIVATION_TICK_KEY, activationTick);
            state.func_74772_a(VISUAL_SEED_KEY, visualSeed);
            state.func_74768_a(SLOT_KEY, slot);
            state.func_74772_a(NEXT_REGEN_TICK_KEY, nextRegenTick);
            return state;
        }

        /**
         * Checks every field's presence and type first, then the version, the id, non-negative
         * ticks and the slot rule for the owner kind. Any failure throws, and readStateFailClosed
         * turns that into deleting the state.
         */
        private static ModeState fromNbt(CompoundNBT state,
                boolean playerOwned) {
            requireTag(state, VERSION_KEY, TAG_INT);
            requireTag(state, REQUIREMENT_KEY, TAG_STRING);
            requireTag(state, ACTIVATION_TICK_KEY, TAG_LONG);
            requireTag(state, VISUAL_SEED_KEY, TAG_LONG);
            requireTag(state, SLOT_KEY, TAG_INT);
            requireTag(state, NEXT_REGEN_TICK_KEY, TAG_LONG);
            int version = state.func_74762_e(VERSION_KEY);
            if (version != STATE_SCHEMA_VERSION) {
                throw new IllegalStateException(
                        "Unsupported Sage Mode state version: "
                                + version + ".");
            }
            Definition definition = requireDefinition(
                    state.func_74779_i(REQUIREMENT_KEY));
            long activationTick = state.func_74763_f(ACTIVATION_TICK_KEY);
            long nextRegenTick = state.func_74763_f(NEXT_REGEN_TICK_KEY);
            if (activationTick < 0L || nextRegenTick < 0L) {
                throw new IllegalStateException(
                        "Sage Mode state ticks cannot be negative.");
            }
            int slot = state.func_74762_e(SLOT_KEY);
            // Owner kind decides the slot rule: players need a mode slot and other entities need
            // exactly zero.
            if (playerOwned ? !ShinobiBuildSystem.isModeSlot(slot)
                    : slot != 0) {
                throw new IllegalStateException(
                        "Sage Mode state contains invalid combat slot "
                                + slot + ".");
            }
            return new ModeState(
                    definition,
                    activationTick,
                    state.func_74763_f(VISUAL_SEED_KEY),
                    slot,
                    nextRegenTick);
        }

        /**
         * Copies the state with only the next regeneration tick changed.
         */
        private ModeState withNextRegenTick(long nextTick) {
            return new ModeState(
                    definition,
                    activationTick,
                    visualSeed,
                    slot,
                    nextTick);
        }

        /**
         * Resets activation to now and schedules the next regeneration one interval later, keeping
         * the seed and slot.
         */
        private ModeState withRepairedClock(long now) {
            return new ModeState(
                    definition,
                    now,
                    visualSeed,
                    slot,
                    now + (long) definition.regenIntervalTicks);
        }

        /**
         * A key holding the wrong tag type fails this check just like a missing key.
         */
        private static void requireTag(CompoundNBT state, String key,
                int type) {
            if (!state.func_150297_b(key, type)) {
                throw new IllegalStateException(
                        "Sage Mode state is missing typed field '"
                                + key + "'.");
            }
        }
    }
}
